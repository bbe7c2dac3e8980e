/*
 * Runs the per-racer rules of a tile-based track. It finds which of the 16 cells (4x4) of its tile
 * a racer stands on and applies the pickup, boost, obstacle, item or trap stored there, and it
 * also resolves bumps between cars. A position becomes a cell index by subtracting the tile origin
 * (cellOffsets plus offsetX2/offsetY) and dividing by the 32-pixel cell size. Cell hits and
 * collisions lead into setRacerState and setRacerAction, which set speed, power and the state,
 * effect, action and invincibility timers. updateStateTimer counts a state down on each call and
 * hands over to endState when it runs out. Many effects share one crash sequence: clear the state,
 * stop the action and revive, set speed to zero, grant 12 ticks of invincibility and reset the
 * guide.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * The methods below change Racer objects and the bonusLayout grid in place, so their effects carry
 * over between calls and between racers.
 */
public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener {

  public static int screenId;
  private int menuIndex;
  public int currentSound;
  int offsetX2;
  int offsetY;
  /**
   * Per-tile origin: [tile][0] is the x offset and [tile][1] the y offset. Each is added to
   * offsetX2 or offsetY before a racer position is made tile-relative.
   */
  int[][] cellOffsets;
  /**
   * Reset to 4 whenever the player's state or action is set.
   */
  int cycle = 4;
  /**
   * Only element [tile][0] is read here. When it is non-negative on tile types 12 to 15, that
   * value plus one selects the bonusLayout row checked as a second layout.
   */
  byte[][] carSprites;
  /**
   * Indexed by tile, and its length is also used as the tile count: the tile at length-1 is
   * excluded from collisions. Types 4 to 11 get trap-cell correction, and 12 to 15 use a second
   * bonus row.
   */
  public byte[] tileTypes;
  /**
   * One row per tile with 16 cells indexed cellY*4+cellX, where -1 means empty. A value of 12+n is
   * an item that grants state n, and 23+action is a dropped trap.
   */
  public byte[][] bonusLayout;
  public Racer player;
  public Racer[] opponents;
  /**
   * Incremented only in the crash branch of the obstacle cases in applyCellEffect, and only for
   * the player.
   */
  public int finishedCount = 0;
  /**
   * relX, relY, cellX, cellY and cellIndex2 are shared scratch results of the last cell lookup.
   * They are overwritten by applyCellEffect, by setRacerState for state 10 and by setRacerAction
   * for trap drops.
   */
  public int relX;
  public int relY;
  public byte cellX;
  public byte cellY;
  public byte cellIndex2;
  /**
   * Upper bound of the collision loop; opponents at or past this index are never compared.
   */
  public int opponentCount;

  /**
   * Applies the bonus of the cell a racer is on.
   */
  public void applyCellEffect(Racer racer) {
    // Holds a random item, a cell code minus 12, or a trap code turned into a state, depending on
    // the branch.
    byte rndPick;

    // Racers in action 3 are skipped
    if (racer.action != 3) {
      // Cell of the racer within its tile
      relX = racer.x - (cellOffsets[racer.tile][0] + offsetX2);
      relY = racer.y - (cellOffsets[racer.tile][1] + offsetY);
      // Example with 32-pixel cells: relX 70 and relY 100 give cellX 2 and cellY 3, so cellIndex2
      // is 14.
      cellX = (byte) (relX / 32);
      cellY = (byte) (relY / 32);

      // Safety check
      if (cellX > 3) cellX = 0;
      if (cellY > 3) cellY = 0;
      cellIndex2 = (byte) (cellY * 4 + cellX);

      // Tile types 12 to 15 also use the bonuses of a second layout
      int altIndex = racer.tile;
      if (tileTypes[racer.tile] >= 12 && tileTypes[racer.tile] <= 15 && carSprites[racer.tile][0] >= 0) {
        // Otherwise altIndex stays equal to the racer's own tile, so the second-layout checks read
        // the same row.
        altIndex = carSprites[racer.tile][0] + 1;
      }

      // Check the cell bonus and apply it
      if (!racer.reviving && racer.invincibleTimer == 0 &&
          (bonusLayout[racer.tile][cellIndex2] > -1 || bonusLayout[altIndex][cellIndex2] > -1)) {
        // Integer division groups the codes in pairs. 0-1 slows, 2-3 gives a random item and 4-5
        // boosts. 6-7, 8-9 and 10-11 are obstacles of rising strength, and 12 and above are items
        // and traps handled in default.
        switch (bonusLayout[racer.tile][cellIndex2] / 2) {
          case -1:
            break;
          case 0:
            // Speed drops to 1 when no state or action timer is running, or when the racer is in
            // none of the listed boosted or special actions and states. Otherwise a boosted racer
            // keeps its speed.
            if ((racer.stateTimer == 0 && racer.actionTimer == 0) ||
                (racer.action != 5 && racer.state != 4 && racer.action != 0 &&
                racer.action != 3 && racer.action != 2 && racer.state != 1 && racer.state != 5)) {
              racer.speed = 1;
            }

            break;
          case 1:
            // Random item
            rndPick = (byte) randomInt(0, 5);

            // Racers already in a state keep the item on the cell
            if ((racer.state != -1 || racer.action != -1) &&
                rndPick != 0 && rndPick != 2) {
              // A busy racer does not get the pick; the cell is rewritten as item code 12+pick,
              // and the default branch later gives it to a free racer. Picks 0 and 2 are applied
              // even to a busy racer.
              bonusLayout[racer.tile][cellIndex2] = (byte) (12 + rndPick);

              // Only when the racer is on screen
              if (racer.x > -16 &&
                  racer.x < 192 &&
                  racer.y > -16 &&
                  racer.y < 224) {
                // Sounds play only when the position lies inside -16..192 horizontally and
                // -16..224 vertically; this window is used for every sound in the document.
                playSound(5);
              }

              break;
            }

            // Apply
            setRacerState(racer, rndPick);
            // The cell is emptied only after the pick is applied, so a second racer on the same
            // cell gets nothing.
            bonusLayout[racer.tile][cellIndex2] = -1;

            // A hit stops the running action
            if (racer.action != -1) {
              racer.actionTimer = 0;
              // Clearing actionTimer and the icon ends any running item action at once when a new
              // state lands.
              hideItemIcon(racer);
            }

            break;
          case 2:
            // Apply
            racer.boosting = true;
            // boostDistance scales with the racer's current speed; for example, speed 3 gives 15.
            racer.boostDistance = 5 * racer.speed;

            break;
          case 4:
            // Power 2 or more clears a code 8-9 obstacle unharmed. Otherwise control falls into
            // case 3 and, since power is then below 3, on into the crash in case 5.
            if (racer.power >= 2) {
              // Only when the racer is on screen
              if (racer.x > -16 &&
                  racer.x < 192 &&
                  racer.y > -16 &&
                  racer.y < 224) {
                playSound(4);
              }

              bonusLayout[racer.tile][cellIndex2] = -1;

              break;
            }
            // falls through
          case 3:
            // Power 3 or more clears a code 6-7 obstacle. Lower power falls through into the crash
            // in case 5.
            if (racer.power >= 3) {
              // Only when the racer is on screen
              if (racer.x > -16 &&
                  racer.x < 192 &&
                  racer.y > -16 &&
                  racer.y < 224) {
                playSound(4);
              }

              bonusLayout[racer.tile][cellIndex2] = -1;

              break;
            }
            // falls through
          case 5:
            // Below power 4 the racer crashes. Power 4 or more (set by states 3 and 5 and actions
            // 2 and 5) skips to the code after this block, which only removes the obstacle.
            if (racer.power < 4) {
              // Remove the negative state
              if (racer.state != 2 && racer.state != 12) {
                racer.stateTimer = 0;
                // With stateTimer at zero, updateStateTimer goes straight to endState for any
                // active state.
                updateStateTimer(racer);
              }

              // Stop the action and the revive
              racer.actionTimer = 0;
              // From here on is the common crash sequence: the action and revive stop, speed
              // becomes 0, and invincibleTimer becomes 12. While that timer is non-zero,
              // applyCellEffect and resolveCollisions ignore the racer, and then the guide is
              // reset.
              hideItemIcon(racer);
              racer.reviving = false;
              racer.effectTimer = 0;

              // Stop the racer
              racer.speed = 0;

              // Place invincibility
              racer.invincibleTimer = 12;

              // Reset guide
              racer.guideStep = 0;
              racer.guideDirection = -1;

              if (racer == player) {
                // Counts only the player's crashes here; opponents leave finishedCount unchanged.
                ++finishedCount;
              }

              // Only when the racer is on screen
              if (racer.x > -16 &&
                  racer.x < 192 &&
                  racer.y > -16 &&
                  racer.y < 224) {
                playSound(4);
              }

              // Step direction from the racer's direction
              int cxa = 0;
              int cya = 0;
              // Directions 0 to 7 step around clockwise in 45-degree steps, as the unit steps
              // show: 0 is -y, 2 is +x, 4 is +y, 6 is -x and odd values are diagonals.
              switch (racer.direction) {
                case 0:
                  cya = -1;
                  break;
                case 1:
                  cxa = 1;
                  cya = -1;
                  break;
                case 2:
                  cxa = 1;
                  break;
                case 3:
                  cxa = 1;
                  cya = 1;
                  break;
                case 4:
                  cya = 1;
                  break;
                case 5:
                  cxa = -1;
                  cya = 1;
                  break;
                case 6:
                  cxa = -1;
                  break;
                case 7:
                  cxa = -1;
                  cya = -1;
                  break;
                default:
                  break;
              }

              // Move the racer out of the cell, turning along the road
              while (true) {
                // Moves the racer one unit per pass until it leaves the crashed cell. For a
                // straight heading the exit is the matching cell edge: moving +y from cell 14 (row
                // 3), it stops once tile-relative y exceeds 32+32*3=128.
                racer.x += cxa;
                racer.y += cya;
                if (cxa == 0 && cya == 1 &&
                    racer.y - (cellOffsets[racer.tile][1] + offsetY) >
                    ((32) + ((32) * (cellIndex2 / 4)))) {
                  break;
                }
                if (cxa == -1 && cya == 0 &&
                    racer.x - (cellOffsets[racer.tile][0] + offsetX2) <
                    ((32) * (cellIndex2 % 4))) {
                  break;
                }
                if (cxa == 0 && cya == -1 &&
                    racer.y - (cellOffsets[racer.tile][1] + offsetY) <
                    ((32) * (cellIndex2 / 4))) {
                  break;
                }
                if (cxa == 1 && cya == 0 &&
                    racer.x - (cellOffsets[racer.tile][0] + offsetX2) >
                    ((32) + ((32) * (cellIndex2 % 4)))) {
                  break;
                }

                // On a diagonal heading, a corner tile type with the cell in the matching half
                // turns the racer when it reaches the cell's midline, 16 pixels in. One step
                // component is zeroed so the rest of the motion is straight. Otherwise the racer
                // keeps stepping while inside the cell and stops once outside.
                if (cxa == -1 && cya == 1) {
                  if ((tileTypes[racer.tile] == 2 || tileTypes[racer.tile] == 15 ||
                      tileTypes[racer.tile] == 8) &&
                      cellIndex2 / 4 >= 2 &&
                      racer.y - (cellOffsets[racer.tile][1] + offsetY) >=
                      ((32) + ((32) * (cellIndex2 / 4)) - 16)
                      ) {
                    // Example: tile type 2, cell 9 (row 2), heading -x+y. When relative y reaches
                    // 32+64-16=80 the racer is rotated right and then moves in -x only.
                    rotateRight(racer);

                    cya = 0;
                    racer.turning = false;

                  } else if ((tileTypes[racer.tile] == 1 || tileTypes[racer.tile] == 14 ||
                      tileTypes[racer.tile] == 9) &&
                      cellIndex2 % 4 < 2 &&
                      racer.x - (cellOffsets[racer.tile][0] + offsetX2) <=
                      ((32) * (cellIndex2 % 4) + 16)
                      ) {
                    // Here the x step is dropped instead, leaving a pure +y motion after the left
                    // rotation.
                    rotateLeft(racer);

                    cxa = 0;
                    racer.turning = false;

                  } else if (racer.x - (cellOffsets[racer.tile][0] + offsetX2)
                      >= ((32) * (cellIndex2 % 4)) &&
                      racer.y - (cellOffsets[racer.tile][1] + offsetY)
                          <= ((32) + ((32) * (cellIndex2 / 4)))
                      ) {
                    continue;

                  } else {
                    break;
                  }

                } else if (cxa == -1 && cya == -1) {
                  if ((tileTypes[racer.tile] == 2 || tileTypes[racer.tile] == 15 ||
                      tileTypes[racer.tile] == 10) &&
                      cellIndex2 / 4 < 2 &&
                      racer.y - (cellOffsets[racer.tile][1] + offsetY) <=
                      ((32) * (cellIndex2 / 4) + 16)
                      ) {
                    // The same midline rule for the -x-y heading: upper-half cells turn left into
                    // pure -x motion, left-half cells turn right into pure -y motion.
                    rotateLeft(racer);

                    cya = 0;
                    racer.turning = false;

                  } else if ((tileTypes[racer.tile] == 0 || tileTypes[racer.tile] == 12 ||
                      tileTypes[racer.tile] == 11) &&
                      cellIndex2 % 4 < 2 &&
                      racer.x - (cellOffsets[racer.tile][0] + offsetX2) <=
                      ((32) * (cellIndex2 % 4) + 16)
                      ) {
                    rotateRight(racer);

                    cxa = 0;
                    racer.turning = false;

                  } else if (racer.x - (cellOffsets[racer.tile][0] + offsetX2)
                      >= ((32) * (cellIndex2 % 4)) &&
                      racer.y - (cellOffsets[racer.tile][1] + offsetY)
                          >= ((32) * (cellIndex2 / 4))
                      ) {
                    continue;

                  } else {
                    break;
                  }

                } else if (cxa == 1 && cya == -1) {
                  if ((tileTypes[racer.tile] == 3 || tileTypes[racer.tile] == 13 ||
                      tileTypes[racer.tile] == 6) &&
                      cellIndex2 / 4 < 2 &&
                      racer.y - (cellOffsets[racer.tile][1] + offsetY)
                          <= ((32) * (cellIndex2 / 4) + 16)
                      ) {
                    // The same midline rule for the +x-y heading, using the upper half or the
                    // right half of the tile.
                    rotateRight(racer);

                    cya = 0;
                    racer.turning = false;

                  } else if ((tileTypes[racer.tile] == 0 || tileTypes[racer.tile] == 12 ||
                      tileTypes[racer.tile] == 7) &&
                      cellIndex2 % 4 >= 2 &&
                      racer.x - (cellOffsets[racer.tile][0] + offsetX2) >=
                      ((32) + ((32) * (cellIndex2 % 4)) - 16)
                      ) {
                    rotateLeft(racer);

                    cxa = 0;
                    racer.turning = false;

                  } else if (racer.x - (cellOffsets[racer.tile][0] + offsetX2)
                      <= ((32) + ((32) * (cellIndex2 % 4))) &&
                      racer.y - (cellOffsets[racer.tile][1] + offsetY)
                          >= ((32) * (cellIndex2 / 4))
                      ) {
                    continue;

                  } else {
                    break;
                  }

                } else if (cxa == 1 && cya == 1) {
                  if ((tileTypes[racer.tile] == 3 || tileTypes[racer.tile] == 13 ||
                      tileTypes[racer.tile] == 4) &&
                      cellIndex2 / 4 >= 2 &&
                      racer.y - (cellOffsets[racer.tile][1] + offsetY)
                          >= ((32) + ((32) * (cellIndex2 / 4)) - 16)
                      ) {
                    // The same midline rule for the +x+y heading, using the lower half or the
                    // right half of the tile.
                    rotateLeft(racer);

                    cya = 0;
                    racer.turning = false;

                  } else if ((tileTypes[racer.tile] == 1 || tileTypes[racer.tile] == 14 ||
                      tileTypes[racer.tile] == 5) &&
                      cellIndex2 % 4 >= 2 &&
                      racer.x - (cellOffsets[racer.tile][0] + offsetX2) >=
                      ((32) + ((32) * (cellIndex2 % 4)) - 16)
                      ) {
                    rotateRight(racer);

                    cxa = 0;
                    racer.turning = false;

                  } else if (racer.x - (cellOffsets[racer.tile][0] + offsetX2) <=
                      ((32) + ((32) * (cellIndex2 % 4))) &&
                      racer.y - (cellOffsets[racer.tile][1] + offsetY) <=
                          ((32) + ((32) * (cellIndex2 / 4)))
                      ) {
                    continue;

                  } else {
                    break;
                  }

                } else {
                  continue;
                }
              }

              // Runs once the racer is clear of the cell. The break below skips the removal, so
              // the obstacle stays on the cell for other racers.
              advanceRacer(racer);

              break;
            }

            // Only when the racer is on screen
            if (racer.x > -16 &&
                racer.x < 192 &&
                racer.y > -16 &&
                racer.y < 224) {
              playSound(4);
            }

            // Remove the bonus from the cell
            bonusLayout[racer.tile][cellIndex2] = -1;

            break;
          default:
            // Dropped traps
            if (bonusLayout[racer.tile][cellIndex2] >= 23) {
              // A racer's own trap does not hit it
              if (racer.trapCell == cellIndex2) {
                // trapCell is the cell index where this racer last dropped a trap.
                break;
              }

              // Trap codes are 23+action: code 24 (action 1) becomes state 11 and code 27 (action
              // 4) becomes state 12. Any other value passes through as value-23.
              rndPick = (byte) (bonusLayout[racer.tile][cellIndex2] - 12 - 11);
              switch (rndPick) {
                case 1:
                  rndPick = 11;
                  break;
                case 4:
                  rndPick = 12;
                  break;
                default:
                  break;
              }
              setRacerState(racer, rndPick);
              bonusLayout[racer.tile][cellIndex2] = -1;

              // A hit stops the running action
              if (racer.action != -1) {
                racer.actionTimer = 0;
                hideItemIcon(racer);
              }

              break;
            }

            // Item left on the cell
            rndPick = (byte) (bonusLayout[racer.tile][cellIndex2] - 12);

            // Racers already in a state keep the item on the cell
            if ((racer.state != -1 || racer.action != -1) &&
                rndPick != 0 && rndPick != 2) {
              // A busy racer leaves the item on the cell unless it is item 0 or 2.
              break;
            }

            // Apply
            setRacerState(racer, rndPick);
            bonusLayout[racer.tile][cellIndex2] = -1;

            // A hit stops the running action
            if (racer.action != -1) {
              racer.actionTimer = 0;
              hideItemIcon(racer);
            }

            break;
        }

        // Traps in the second layout of tile types 12 to 15
        if (tileTypes[racer.tile] >= 12 && tileTypes[racer.tile] <= 15 &&
            bonusLayout[altIndex][cellIndex2] >= 23) {
          // A racer's own trap does not hit it
          if (racer.trapCell != cellIndex2) {
            rndPick = (byte) (bonusLayout[altIndex][cellIndex2] - 12 - 11);
            switch (rndPick) {
              case 1:
                rndPick = 11;
                break;
              case 4:
                rndPick = 12;
                break;
              default:
                break;
            }
            setRacerState(racer, rndPick);
            bonusLayout[altIndex][cellIndex2] = -1;

            // A hit stops the running action
            if (racer.action != -1) {
              racer.actionTimer = 0;
              hideItemIcon(racer);
            }
          }
        }
      }
    }
  }

  /**
   * Checks collisions between racers and pushes them apart.
   */
  public void resolveCollisions(Racer currentCar, int startIndex) {
    // Racers on the last tile are skipped
    if (currentCar.tile != tileTypes.length - 1) {
      // Each car has a 24-pixel box (centre ±12). Because both boxes are the same size, it is
      // enough per axis to check whether either edge of currentCar lies within the other's span.
      // Example: x 100 against 118 overlaps, since 100+12=112 lies in 106..130.
      for (int j = startIndex; j < opponentCount; j++) {
        // Neither is invincible or in action 3, and their boxes overlap
        if (currentCar.invincibleTimer == 0 && opponents[j].invincibleTimer == 0 &&
            currentCar.action != 3 && opponents[j].action != 3 &&
            (
            currentCar.x - 16 + 4
                >= opponents[j].x - 16 + 4 &&
            currentCar.x - 16 + 4
                <= opponents[j].x + 16 - 4 ||
            currentCar.x + 16 - 4
                >= opponents[j].x - 16 + 4 &&
            currentCar.x + 16 - 4
                <= opponents[j].x + 16 - 4) &&
            (
            currentCar.y - 16 + 4
                >= opponents[j].y - 16 + 4 &&
            currentCar.y - 16 + 4
                <= opponents[j].y + 16 - 4 ||
            currentCar.y + 16 - 4
                >= opponents[j].y - 16 + 4 &&
            currentCar.y + 16 - 4
                <= opponents[j].y + 16 - 4)) {
          // loser is the car that will crash. bothLose cancels the crash when each car would beat
          // the other.
          Racer loser = null;
          int bothLose = 0;

          // A car wins the bump if it is in attacking action 0, 2 or 5, in state 1, 4 or 5, or if
          // the other car is in state 11.
          if (currentCar.action == 0 ||
              currentCar.action == 2 ||
              currentCar.action == 5 ||
              currentCar.state == 1 ||
              currentCar.state == 4 ||
              currentCar.state == 5 ||
              opponents[j].state == 11) {
            loser = opponents[j];
          }
          if (opponents[j].action == 0 ||
              opponents[j].action == 2 ||
              opponents[j].action == 5 ||
              opponents[j].state == 1 ||
              opponents[j].state == 4 ||
              opponents[j].state == 5 ||
              currentCar.state == 11) {
            // When both would lose, neither does
            if (loser != null) {
              // If both cars qualify as winners, bothLose stays 1 and no crash happens below, even
              // if loser is reassigned later.
              bothLose = 1;
            }
            loser = currentCar;
          }

          // Difference in ranking
          if (currentCar.rank < opponents[j].rank) {
            // The car with the lower rank value is nudged by five moveCar calls at speed 1. The
            // other is moved by five calls at speed -3, and both speeds are restored afterwards. A
            // stopped lower-rank car is braked and made the loser.
            if (currentCar.speed == 0) {
              brake(currentCar);
              loser = currentCar;
            }

            // Move forward
            byte savedSpeed = currentCar.speed;
            currentCar.speed = 1;
            for (int step = 0; step < 5; step++) {
              moveCar(currentCar);
            }
            currentCar.speed = savedSpeed;

            // Push the opponent back
            byte otherSpeed = opponents[j].speed;
            opponents[j].speed = -3;
            for (int step = 0; step < 5; step++) {
              moveCar(opponents[j]);
            }
            opponents[j].pushed = true;
            opponents[j].speed = otherSpeed;

            // Slow the pushed racer down
            if (opponents[j].action != 0 &&
                opponents[j].action != 2 &&
                opponents[j].action != 5 &&
                opponents[j].action != 3 &&
                opponents[j].state != 1 &&
                opponents[j].state != 4 &&
                opponents[j].state != 5) {
              // Lowers the pushed racer's restored speed by one unless it was 1, so 3 becomes 2.
              // Racers in the boosted or special actions and states keep their speed.
              opponents[j].speed -= otherSpeed == 1 ? 0 : 1;
            }

          } else if (currentCar.rank > opponents[j].rank) {
            if (opponents[j].speed == 0) {
              brake(opponents[j]);
              loser = opponents[j];
            }

            // Move forward
            byte savedSpeed = opponents[j].speed;
            opponents[j].speed = 1;
            for (int step = 0; step < 5; step++) {
              moveCar(opponents[j]);
            }
            opponents[j].speed = savedSpeed;

            // Push the current racer back
            byte otherSpeed = currentCar.speed;
            currentCar.speed = -3;
            for (int step = 0; step < 5; step++) {
              moveCar(currentCar);
            }
            currentCar.pushed = true;
            currentCar.speed = otherSpeed;

            // Slow the pushed racer down
            if (currentCar.action != 0 &&
                currentCar.action != 2 &&
                currentCar.action != 5 &&
                currentCar.action != 3 &&
                currentCar.state != 1 &&
                currentCar.state != 4 &&
                currentCar.state != 5) {
              currentCar.speed -= otherSpeed == 1 ? 0 : 1;
            }
          }

          // The loser goes through the same crash sequence as in applyCellEffect, but with sound
          // 3.
          if (loser != null && bothLose == 0) {
            // Remove the negative state
            if (loser.state != 2 && loser.state != 12) {
              loser.stateTimer = 0;
              updateStateTimer(loser);
            }

            // Stop the action and the revive
            loser.actionTimer = 0;
            hideItemIcon(loser);
            loser.reviving = false;
            loser.effectTimer = 0;

            // Stop the racer
            loser.speed = 0;

            // Place invincibility
            loser.invincibleTimer = 12;

            // Reset guide
            loser.guideStep = 0;
            loser.guideDirection = -1;

            // Only when the racer is on screen
            if (loser.x > -16 &&
                loser.x < 192 &&
                loser.y > -16 &&
                loser.y < 224) {
              playSound(3);
            }
          }
        }
      }
    }
  }

  /**
   * Puts a racer into the given state and plays its sound.
   */
  public void setRacerState(Racer currentCar, byte newState) {
    // Only the player's calls reset cycle.
    if (currentCar == player) {
      cycle = 4;
    }

    // State 2 plays its own sound instead of sound 4
    boolean zSound;
    // Case 2 falls through into case 12 with this flag cleared, so only case 12 plays sound 4.
    zSound = true;

    // The state is stored before the switch, so any check on currentCar.state inside the cases
    // sees newState.
    currentCar.state = newState;
    switch (newState) {
      default:
        break;
      case 0:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(16);
        }

        // State setting
        currentCar.speed = 1;
        // State 0 holds the racer at speed 1 for 20 ticks of the state timer.
        currentCar.stateTimer = 20;
        break;
      case 1:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(17);
        }

        // State setting
        currentCar.speed = 4;
        // State 1 gives speed 4 with matching 40-tick state and effect timers.
        currentCar.stateTimer = 40;
        currentCar.effectTimer = 40;
        break;
      case 2:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(18);
        }

        zSound = false;

      // States 2 and 12 crash the racer and then keep the state for 12 ticks.
      case 12:
        if (zSound == true) {
          // Only when the racer is on screen
          if (currentCar.x > -16 &&
              currentCar.x < 192 &&
              currentCar.y > -16 &&
              currentCar.y < 224) {
            playSound(4);
          }
        }

        // Remove the negative state
        if (currentCar.state != 2 && currentCar.state != 12) {
          currentCar.stateTimer = 0;
          updateStateTimer(currentCar);
        }

        // Stop the action and the revive
        currentCar.actionTimer = 0;
        hideItemIcon(currentCar);
        currentCar.reviving = false;
        currentCar.effectTimer = 0;

        // Stop the racer
        currentCar.speed = 0;

        // Place invincibility
        currentCar.invincibleTimer = 12;

        // Reset guide
        currentCar.guideStep = 0;
        currentCar.guideDirection = -1;

        // State setting
        currentCar.stateTimer = 12;
        break;
      case 3:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(19);
        }

        // State setting
        currentCar.power = 4;
        // State 3 gives power 4, which clears every obstacle in applyCellEffect, for 80 ticks.
        currentCar.stateTimer = 80;
        break;
      case 4:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(20);
        }
        // State setting
        currentCar.stateTimer = 40;

        // Also start action 5 without storing it
        setRacerAction(currentCar, (byte) 5, false);
        break;
      case 5:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(21);
        }

        // State setting
        currentCar.speed = 4;
        // State 5 combines speed 4 and power 4 for 40 ticks and marks the racer as affected.
        currentCar.power = 4;
        currentCar.stateTimer = 40;
        currentCar.effectTimer = 40;
        currentCar.affected = true;
        break;
      case 6:
      case 7:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          // States 6 to 10 pick their sound by offsetting 22 by the racer's voice.
          playSound(22 + currentCar.voice);
        }

        // State setting
        currentCar.stateTimer = 40;
        currentCar.affected = true;
        break;
      case 8:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(22 + currentCar.voice);
        }

        // State setting
        currentCar.stateTimer = 10;
        // State 8 lasts 10 ticks and brakes the racer at once.
        brake(currentCar);
        currentCar.affected = true;
        break;
      case 9:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(22 + currentCar.voice);
        }

        // State setting
        currentCar.stateTimer = 40;
        currentCar.affected = true;
        break;
      case 10:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(22 + currentCar.voice);
        }

        // State setting
        currentCar.stateTimer = 10;

        // Revive only when
        // first, the car faces a straight direction
        if ((
            currentCar.direction == 0 ||
            currentCar.direction == 2 ||
            currentCar.direction == 4 ||
            currentCar.direction == 6 ||
                // or the tile type is not 4 to 11,
            tileTypes[currentCar.tile] < 4 || tileTypes[currentCar.tile] > 11) &&

            // second, it is not boosting,
            !currentCar.boosting &&

            // third, it is not in state 11
            currentCar.state != 11) {
          // A revive starts only on a straight heading or on tile types outside 4 to 11, and only
          // when the racer is not boosting. It runs for 75 ticks of effectTimer and records the
          // cell it started from.
          currentCar.effectTimer = 75;
          currentCar.reviving = true;
          currentCar.reviveShown = true;

          // Cell of the racer within its tile
          relX = currentCar.x - (cellOffsets[currentCar.tile][0] + offsetX2);
          relY = currentCar.y - (cellOffsets[currentCar.tile][1] + offsetY);
          cellX = (byte) (relX / 32);
          cellY = (byte) (relY / 32);

          // Safety check
          if (cellX > 3) cellX = 0;
          if (cellY > 3) cellY = 0;
          cellIndex2 = (byte) (cellY * 4 + cellX);
          // reviveCell uses the same 32-pixel lookup as applyCellEffect and overwrites the shared
          // scratch fields.
          currentCar.reviveCell = cellIndex2;

          currentCar.reviveMode = 1;
        }

        // State setting
        currentCar.affected = true;
        break;
      case 11:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(11);
        }

        // State setting
        currentCar.speed = 0;
        currentCar.stateTimer = 20;
        // State 11 stops the racer for 20 ticks and copies its heading into guideDirection.
        currentCar.guideDirection = currentCar.direction;
        break;
    }
  }

  /**
   * Counts down the state timer of a racer and ends the state when it runs out.
   */
  public void updateStateTimer(Racer currentCar) {
    if (currentCar.stateTimer > 0) {
      // The timer is decremented first, so a timer set to 40 gives 40 calls before the else branch
      // is reached.
      --currentCar.stateTimer;

      // States 6 and 7 lose speed every 10 ticks
      if ((currentCar.state == 6 || currentCar.state == 7) && (currentCar.stateTimer % 10) == 0) {
        // Example: starting at 40, the decrements reach 30, 20, 10 and 0, each costing one speed.
        // A racer at speed 2 reaches 0 at the 20 mark, and the state ends early.
        --currentCar.speed;
        if (currentCar.speed < 1) {
          currentCar.speed = 0;
          // Zeroing the timer here means the next call does not decrement again.
          currentCar.stateTimer = 0;

          if (currentCar.state == 7) {
            // Remove the negative state
            if (currentCar.state != 2 && currentCar.state != 12) {
              currentCar.stateTimer = 0;
              // With the timer already zero, this nested call goes straight to endState, since the
              // state is still 7.
              updateStateTimer(currentCar);
            }

            // Stop the action and the revive
            currentCar.actionTimer = 0;
            hideItemIcon(currentCar);
            currentCar.reviving = false;
            currentCar.effectTimer = 0;

            // Stop the racer
            currentCar.speed = 0;

            // Place invincibility
            currentCar.invincibleTimer = 12;

            // Reset guide
            currentCar.guideStep = 0;
            currentCar.guideDirection = -1;
          }
          // The state is cleared directly here; for state 6 endState is not called on this path.
          currentCar.affected = false;
          currentCar.state = -1;
        }
      }
    } else if (currentCar.state != -1) {
      // A timer that reaches zero by decrement ends its state only on the following call.
      endState(currentCar, false);
    }
  }

  /**
   * Starts an action of a racer and applies its effects.
   */
  public void setRacerAction(Racer currentCar, byte newAction, boolean flag) {
    if (currentCar == player) {
      cycle = 4;
    }

    // Action 1 plays its own sound instead of sound 14
    boolean zSound = true;

    // Store the action
    if (flag && newAction != -1) {
      // Action -1 is never stored. With flag false, as from state 4, the action field keeps its
      // previous value.
      currentCar.action = newAction;
    }
    switch (newAction) {
      default:
        break;

      case 0:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(10);
        }

        // State setting
        currentCar.speed = 4;
        currentCar.effectTimer = 40;
        currentCar.actionTimer = 40;
        break;

      case 1:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(11);
        }

        // Action 1 falls through into the trap drop of action 4 without sound 14.
        zSound = false;

      case 4:
        if (zSound == true) {
          // Only when the racer is on screen
          if (currentCar.x > -16 &&
              currentCar.x < 192 &&
              currentCar.y > -16 &&
              currentCar.y < 224) {
            playSound(14);
          }
        }

        // Drop a trap on the racer's cell
        relX = currentCar.x - (cellOffsets[currentCar.tile][0] + offsetX2);
        relY = currentCar.y - (cellOffsets[currentCar.tile][1] + offsetY);
        // Same 32-pixel cell lookup as applyCellEffect, written into the shared scratch fields.
        cellX = (byte) (relX / 32);
        cellY = (byte) (relY / 32);

        // Safety check
        if (cellX > 3) cellX = 0;
        if (cellY > 3) cellY = 0;
        cellIndex2 = (byte) (cellY * 4 + cellX);

        // Position correction on tile types 4 to 11
        if (tileTypes[currentCar.tile] >= 4 && tileTypes[currentCar.tile] <= 11) {
          // On tile types 4 to 11, a trap on one of the two middle cells is moved to a
          // neighbouring cell: type 5 moves cell 10 to 6, and type 7 moves cell 6 to 10.
          switch (tileTypes[currentCar.tile]) {
            default:
              break;
            case 4:
              if (cellIndex2 == 5 || cellIndex2 == 10) --cellIndex2;
              break;
            case 5:
              if (cellIndex2 == 5 || cellIndex2 == 10) cellIndex2 -= 4;
              break;
            case 6:
              if (cellIndex2 == 6 || cellIndex2 == 9) --cellIndex2;
              break;
            case 7:
              if (cellIndex2 == 6 || cellIndex2 == 9) cellIndex2 += 4;
              break;
            case 8:
              if (cellIndex2 == 6 || cellIndex2 == 9) ++cellIndex2;
              break;
            case 9:
              if (cellIndex2 == 6 || cellIndex2 == 9) cellIndex2 -= 4;
              break;
            case 10:
              if (cellIndex2 == 5 || cellIndex2 == 10) ++cellIndex2;
              break;
            case 11:
              if (cellIndex2 == 5 || cellIndex2 == 10) cellIndex2 += 4;
              break;
          }
        }
        // Recorded so applyCellEffect skips a trap on this cell index when this racer drives over
        // it.
        currentCar.trapCell = cellIndex2;
        // The stored code is 23+action, so action 1 writes 24 and action 4 writes 27.
        // applyCellEffect maps these back to states 11 and 12.
        bonusLayout[currentCar.tile][cellIndex2] = (byte) (23 + newAction);

        // Dropping a trap is instant, so no action time is left running.
        currentCar.actionTimer = 0;
        break;

      case 5:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(15);
        }

        // State setting
        currentCar.speed = 4;
        currentCar.power = 4;
        currentCar.effectTimer = 40;
        currentCar.affected = true;

        // actionTimer is set only when the action was stored, matching the flag check at the top.
        if (flag) {
          currentCar.actionTimer = 40;
        }
        break;

      case 2:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(12);
        }

        // State setting
        currentCar.speed = 4;
        // Action 2 gives the same speed, power and timers as action 5, but always sets
        // actionTimer.
        currentCar.power = 4;
        currentCar.effectTimer = 40;
        currentCar.actionTimer = 40;
        currentCar.affected = true;
        break;

      case 3:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(13);
        }

        // State setting
        currentCar.speed = 3;
        currentCar.effectTimer = 80;
        currentCar.actionTimer = 80;
        break;
    }
  }
}
