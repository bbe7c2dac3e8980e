/*
 * Turns keypad input into racer control and menu navigation for a tile-based racing MIDlet. Every
 * handler reads the pending key from the keyCode field. handleHeldKey treats the arrows as fixed
 * compass directions that accelerate, brake or turn the player depending on its heading and tile.
 * handleKeyRepeat treats up and down as throttle and left and right as steering. handleKeyPress
 * drives the menu screens through hudStep, actionCursor and the help-text scroll fields. The
 * racing handlers share the tile geometry in offsetX2, offsetY and cellOffsets and the speed cap
 * chosen by boostActive, and only handleKeyPress clears keyCode when it finishes.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * A caller stores the key in keyCode and then calls one handler; the handlers take no parameters
 * and return nothing, so every effect lands in these fields, in player, or in the helper calls
 * they make.
 */
public class TownsmenRacing extends MIDlet
      implements CommandListener, ItemCommandListener {

  /**
   * Touched here only when the last menu page is confirmed with optionIndex at 10 or more, where
   * its needsRedraw flag is cleared before the state change.
   */
  private RaceCanvas game;
  private boolean isRunning;
  private int menuIndex;
  /**
   * Compared with 4 and 5 by the confirm button: 4 also copies brakeLevel and gearIndex into the
   * racer's action slots before setSubMode(1), 5 goes straight to setSubMode(1), and any other
   * value only plays the sound.
   */
  public static int bestScore;

  /**
   * offsetX2 and offsetY are added to a tile's entry in cellOffsets to get that tile's corner in
   * the same coordinates as player.x and player.y; the handlers use that corner plus 64 as the
   * tile's midline when deciding whether a turn is allowed.
   */
  int offsetX2;
  int offsetY;
  /**
   * Indexed by player.tileIndex; element 0 is the tile's x offset and element 1 its y offset.
   */
  int[][] cellOffsets;
  /**
   * Chooses which entry of player.actionSlots keys 7 and 9 start.
   */
  byte slotIndex;

  /**
   * While -1, a successful forward step on a value page also plays the confirm sound; any other
   * value keeps that step silent.
   */
  private int activeTimer = -1;
  /**
   * Each entry is the action of one on-screen button: 0 goes back, 1 or 6 goes forward, 2 toggles
   * help, 3 and 4 replay the down and up keys, and 5 confirms; hudStep selects the entry and wraps
   * at both ends.
   */
  public int[] hudPositions = null;
  public int hudStep = 0;
  /**
   * Read from actionCursor, which moves in steps of two, so each page takes two bytes and the even
   * byte holds the page code (3 to 7) passed to setSubMode and used to pick the help text.
   */
  public byte[] actionCodes = null;
  public int actionCursor = 0;
  /**
   * True while a help page is shown; up and down then scroll it, and left and right are ignored.
   */
  public boolean hudVisible = false;
  /**
   * Help text lines; scrolling stops once the lines after scrollOffset fit in visibleRows, so 10
   * lines with 4 visible rows let scrollOffset reach 6.
   */
  public String[] labels;
  public int visibleRows = 0;
  public int scrollOffset = 0;
  public boolean scrollable = false;
  /**
   * brakeLevel and gearIndex are copied into player.actionSlots[1] and [2] on confirm when
   * bestScore is 4.
   */
  byte brakeLevel = -1;
  byte gearIndex = -1;
  /**
   * The key being handled: negative values are the handset's arrow, fire and soft keys, and
   * positive ones are the character codes of the digit keys, from '2' (50) to '9' (57).
   */
  public int keyCode;
  /**
   * Per-tile type codes indexed by player.tileIndex; types 4 to 11 stop jumps on diagonal
   * headings, and types 4 to 11 also mark the tiles where an arrow only accelerates.
   */
  public byte[] tileTypes;

  /**
   * The racer all three handlers act on; its direction is tested against headings 0 to 7, and
   * speed is kept between 0 and the current cap.
   */
  public RaceState player;
  /**
   * Scratch values of the last jump-cell calculation; cellIndex2 ends up in player.jumpCell.
   */
  public int relX;
  public int relY;
  public byte cellX;
  public byte cellY;
  public byte cellIndex2;
  /**
   * Selects help page 42 instead of 39 for page code 4.
   */
  public boolean altLayout = false;
  /**
   * Checked on the last page: 10 or more clears storage 3 and switches to state 4 instead of
   * returning to sub-mode 1.
   */
  public byte optionIndex;
  /**
   * While true, acceleration is capped at 4 instead of player.maxSpeed, whether maxSpeed is lower
   * or higher than 4.
   */
  public boolean boostActive = false;

  /**
   * The arrows act as compass keys. Each one speeds the racer up when the heading is within one
   * step of that arrow's side: right for 1 to 3, down for 3 to 5, left for 5 to 7, and up for 7, 0
   * and 1. It slows the racer when the heading points the other way. At the two headings across it
   * (0 and 4 for left and right, 2 and 6 for up and down) it tries a turn instead.
   */
  public void handleHeldKey() {
    switch (this.keyCode) {
      case -6:
      case -5:
      case 53:
        // Fire / key 5: start a jump from the current cell
        if (player.direction != 0 && player.direction != 2
              && player.direction != 4 && player.direction != 6
              && tileTypes[player.tileIndex] >= 4 && tileTypes[player.tileIndex] <= 11
              || player.blocked || player.effect == 11) {
          // The jump is refused on an odd (diagonal) heading over tile types 4 to 11, while
          // blocked, or during effect 11; on headings 0, 2, 4 and 6 it is allowed over any tile.
          break;
        }
        // Every accepted action writes 0x4B (75) to inputTimer; only braking to a standstill sets
        // it back to 0.
        player.inputTimer = 0x4B;
        player.jumping = true;
        player.jumpQueued = true;
        // The position is taken relative to the tile's corner and split into 32-pixel cells of a 4
        // by 4 grid; for example, relX 70 and relY 100 give cellX 2, cellY 3 and jumpCell 3*4+2 =
        // 14.
        relX = player.x - (cellOffsets[player.tileIndex][0] + offsetX2);
        relY = player.y - (cellOffsets[player.tileIndex][1] + offsetY);
        cellX = (byte) (relX / 32);
        cellY = (byte) (relY / 32);
        // A column past 3 (relX of 128 or more) falls back to column 0 rather than being held at
        // 3; rows are treated the same way.
        if (cellX > 3) {
          cellX = 0;
        }
        if (cellY > 3) {
          cellY = 0;
        }
        cellIndex2 = (byte) (cellY * 4 + cellX);
        player.jumpCell = cellIndex2;
        player.jumpPhase = 0x01;
        break;

      // Right arrow. Tile 11 with heading 0 or 7, and tile 9 with heading 4 or 5, skip turning and
      // braking, so the arrow only accelerates there (the two blocks near the end of this case).
      case -4:
      case 54:
        // Right arrow / key 6
        if (player.direction != 0 && player.direction != 7
              || tileTypes[player.tileIndex] != 11) {
          if (player.direction != 4 && player.direction != 5
                || tileTypes[player.tileIndex] != 9) {
            if (player.direction == 0) {
              // A turn from heading 0 is allowed only while player.x is before the tile's midline
              // (corner + 64); otherwise the key does nothing. turned is set only if rotateRight
              // left player.blocked false, so a rotation that ends blocked is not recorded as a
              // turn.
              if (player.x < offsetX2 + cellOffsets[player.tileIndex][0] + 64) {
                rotateRight(player);
                if (!player.blocked) {
                  player.turned = true;
                }
              }
              break;
            }
            // From heading 4 the right arrow rotates the other way, with rotateLeft, under the
            // same midline test.
            if (player.direction == 4) {
              if (player.x < offsetX2 + cellOffsets[player.tileIndex][0] + 64) {
                rotateLeft(player);
                if (!player.blocked) {
                  player.turned = true;
                }
              }
              break;
            }
            // Headings 1 to 3 reach the acceleration block; 5 to 7 fall through to braking.
            if (player.direction != 6 && player.direction != 5
                  && player.direction != 7) {
              // Acceleration is refused while moving during action 0, 2, 3 or 5 or effect 0, 1, 4,
              // 5 or 11; a racer with no motion can always speed up.
              if (player.direction != 2 && player.direction != 3
                    && player.direction != 1
                    || (player.motionX != 0 || player.motionY != 0)
                        && (player.action == 5 || player.effect == 4
                            || player.action == 0 || player.action == 3
                            || player.action == 2 || player.effect == 11
                            || player.effect == 0 || player.effect == 1
                            || player.effect == 5)) {
                break;
              }
              player.inputTimer = 0x4B;
              player.speed++;
              // Without boost the cap is maxSpeed, and with boost it is 4. For example, with
              // maxSpeed 3 and no boost, speed 3 becomes 4 and is cut back to 3. With boost, 3
              // becomes 4, and then 4 becomes 5 and is cut back to 4.
              if (player.speed > player.maxSpeed && !boostActive
                  || player.speed > 4 && boostActive) {
                if (player == player && boostActive) {
                  player.speed = 4;
                  break;
                }
                player.speed = player.maxSpeed;
              }
              break;
            }
            // Facing away: slow down
            if ((player.motionX == 0 && player.motionY == 0
                  || player.action != 5 && player.effect != 4
                      && player.action != 0 && player.action != 3
                      && player.action != 2 && player.effect != 1
                      && player.effect != 5) && !player.blocked) {
              // Braking checks a shorter list than accelerating (effects 0 and 11 are missing), so
              // the racer can slow down during those effects, but never while blocked. Reaching 0
              // also clears inputTimer.
              player.inputTimer = 0x4B;
              player.speed--;
              if (player.speed <= 0) {
                player.speed = 0;
                player.inputTimer = 0;
              }
            }
            break;
          }
          // Reached on tile 9 with heading 4 or 5: the arrow accelerates under the usual action
          // and effect rule, with no braking or turning.
          if (player.motionX == 0 && player.motionY == 0
                || player.action != 5 && player.effect != 4
                    && player.action != 0 && player.action != 3
                    && player.action != 2 && player.effect != 11
                    && player.effect != 0 && player.effect != 1
                    && player.effect != 5) {
            player.inputTimer = 0x4B;
            player.speed++;
            if (player.speed > player.maxSpeed && !boostActive
                || player.speed > 4 && boostActive) {
              if (player == player && boostActive) {
                player.speed = 4;
                break;
              }
              player.speed = player.maxSpeed;
            }
          }
          break;
        }
        // Reached on tile 11 with heading 0 or 7; the same acceleration as above.
        if (player.motionX == 0 && player.motionY == 0
              || player.action != 5 && player.effect != 4
                  && player.action != 0 && player.action != 3
                  && player.action != 2 && player.effect != 11
                  && player.effect != 0 && player.effect != 1
                  && player.effect != 5) {
          player.inputTimer = 0x4B;
          player.speed++;
          if (player.speed > player.maxSpeed && !boostActive
              || player.speed > 4 && boostActive) {
            if (player == player && boostActive) {
              player.speed = 4;
              break;
            }
            player.speed = player.maxSpeed;
          }
        }
        break;

      // Left arrow, mirroring the right arrow: it speeds up for headings 5 to 7, brakes for 1 to
      // 3, and at headings 0 and 4 turns only while player.x is past the midline; tile 7 with
      // heading 0 or 1 and tile 5 with heading 3 or 4 only accelerate.
      case -3:
      case 52:
        // Left arrow / key 4
        if (player.direction != 0 && player.direction != 1
              || tileTypes[player.tileIndex] != 7) {
          if (player.direction != 4 && player.direction != 3
                || tileTypes[player.tileIndex] != 5) {
            if (player.direction == 0) {
              if (player.x > offsetX2 + cellOffsets[player.tileIndex][0] + 64) {
                rotateLeft(player);
                if (!player.blocked) {
                  player.turned = true;
                }
              }
              break;
            }
            if (player.direction == 4) {
              if (player.x > offsetX2 + cellOffsets[player.tileIndex][0] + 64) {
                rotateRight(player);
                if (!player.blocked) {
                  player.turned = true;
                }
              }
              break;
            }
            if (player.direction != 6 && player.direction != 5
                  && player.direction != 7) {
              // This braking refusal includes blocked and leaves effects 0 and 11 out, so the
              // racer can brake during those effects.
              if (player.direction != 2 && player.direction != 3
                    && player.direction != 1
                    || (player.motionX != 0 || player.motionY != 0)
                        && (player.action == 5 || player.effect == 4
                            || player.action == 0 || player.action == 3
                            || player.action == 2 || player.effect == 1
                            || player.effect == 5)
                    || player.blocked) {
                break;
              }
              player.inputTimer = 0x4B;
              player.speed--;
              if (player.speed <= 0) {
                player.speed = 0;
                player.inputTimer = 0;
              }
              break;
            }
            // Headings 5 to 7 accelerate, refused while moving under the same action and effect
            // list as the right arrow.
            if (player.motionX == 0 && player.motionY == 0
                  || player.action != 5 && player.effect != 4
                      && player.action != 0 && player.action != 3
                      && player.action != 2 && player.effect != 11
                      && player.effect != 0 && player.effect != 1
                      && player.effect != 5) {
              player.inputTimer = 0x4B;
              player.speed++;
              if (player.speed > player.maxSpeed && !boostActive
                  || player.speed > 4 && boostActive) {
                if (player == player && boostActive) {
                  player.speed = 4;
                  break;
                }
                player.speed = player.maxSpeed;
              }
            }
            break;
          }
          // Reached on tile 5 with heading 3 or 4.
          if (player.motionX == 0 && player.motionY == 0
                || player.action != 5 && player.effect != 4
                    && player.action != 0 && player.action != 3
                    && player.action != 2 && player.effect != 11
                    && player.effect != 0 && player.effect != 1
                    && player.effect != 5) {
            player.inputTimer = 0x4B;
            player.speed++;
            if (player.speed > player.maxSpeed && !boostActive
                || player.speed > 4 && boostActive) {
              if (player == player && boostActive) {
                player.speed = 4;
                break;
              }
              player.speed = player.maxSpeed;
            }
          }
          break;
        }
        // Reached on tile 7 with heading 0 or 1.
        if (player.motionX == 0 && player.motionY == 0
              || player.action != 5 && player.effect != 4
                  && player.action != 0 && player.action != 3
                  && player.action != 2 && player.effect != 11
                  && player.effect != 0 && player.effect != 1
                  && player.effect != 5) {
          player.inputTimer = 0x4B;
          player.speed++;
          if (player.speed > player.maxSpeed && !boostActive
              || player.speed > 4 && boostActive) {
            if (player == player && boostActive) {
              player.speed = 4;
              break;
            }
            player.speed = player.maxSpeed;
          }
        }
        break;

      // Down arrow: it accelerates for headings 3 to 5 and brakes for 0, 1 and 7. At headings 2
      // and 6 it turns only while player.y is below the corner y + 64. Tile 10 with heading 6 or
      // 7, or tile 6 with heading 1 or 2, only accelerates.
      case -2:
      case 56:
        // Down arrow / key 8
        if (player.direction != 6 && player.direction != 7
              || tileTypes[player.tileIndex] != 10) {
          if (player.direction != 2 && player.direction != 1
                || tileTypes[player.tileIndex] != 6) {
            if (player.direction == 2) {
              if (player.y < offsetY + cellOffsets[player.tileIndex][1] + 64) {
                rotateRight(player);
                if (!player.blocked) {
                  player.turned = true;
                }
              }
              break;
            }
            if (player.direction == 6) {
              if (player.y < offsetY + cellOffsets[player.tileIndex][1] + 64) {
                rotateLeft(player);
                if (!player.blocked) {
                  player.turned = true;
                }
              }
              break;
            }
            if (player.direction != 0 && player.direction != 1
                  && player.direction != 7) {
              if (player.direction != 4 && player.direction != 3
                    && player.direction != 5
                    || (player.motionX != 0 || player.motionY != 0)
                        && (player.action == 5 || player.effect == 4
                            || player.action == 0 || player.action == 3
                            || player.action == 2 || player.effect == 11
                            || player.effect == 0 || player.effect == 1
                            || player.effect == 5)) {
                break;
              }
              player.inputTimer = 0x4B;
              player.speed++;
              if (player.speed > player.maxSpeed && !boostActive
                  || player.speed > 4 && boostActive) {
                if (player == player && boostActive) {
                  player.speed = 4;
                  break;
                }
                player.speed = player.maxSpeed;
              }
              break;
            }
            // Braking for headings 0, 1 and 7 follows the same rule as the right arrow's braking.
            if ((player.motionX == 0 && player.motionY == 0
                  || player.action != 5 && player.effect != 4
                      && player.action != 0 && player.action != 3
                      && player.action != 2 && player.effect != 1
                      && player.effect != 5) && !player.blocked) {
              player.inputTimer = 0x4B;
              player.speed--;
              if (player.speed <= 0) {
                player.speed = 0;
                player.inputTimer = 0;
              }
            }
            break;
          }
          // Reached on tile 6 with heading 1 or 2.
          if (player.motionX == 0 && player.motionY == 0
                || player.action != 5 && player.effect != 4
                    && player.action != 0 && player.action != 3
                    && player.action != 2 && player.effect != 11
                    && player.effect != 0 && player.effect != 1
                    && player.effect != 5) {
            player.inputTimer = 0x4B;
            player.speed++;
            if (player.speed > player.maxSpeed && !boostActive
                || player.speed > 4 && boostActive) {
              if (player == player && boostActive) {
                player.speed = 4;
                break;
              }
              player.speed = player.maxSpeed;
            }
          }
          break;
        }
        // Reached on tile 10 with heading 6 or 7.
        if (player.motionX == 0 && player.motionY == 0
              || player.action != 5 && player.effect != 4
                  && player.action != 0 && player.action != 3
                  && player.action != 2 && player.effect != 11
                  && player.effect != 0 && player.effect != 1
                  && player.effect != 5) {
          player.inputTimer = 0x4B;
          player.speed++;
          if (player.speed > player.maxSpeed && !boostActive
              || player.speed > 4 && boostActive) {
            if (player == player && boostActive) {
              player.speed = 4;
              break;
            }
            player.speed = player.maxSpeed;
          }
        }
        break;

      // Up arrow: it accelerates for headings 7, 0 and 1 and brakes for 3 to 5. At headings 2 and
      // 6 it turns only while player.y is past the corner y + 64. It only accelerates on tile 8
      // with heading 5 or 6, or tile 4 with heading 2 or 3.
      case -1:
      case 50:
        // Up arrow / key 2
        if (player.direction != 6 && player.direction != 5
              || tileTypes[player.tileIndex] != 8) {
          if (player.direction != 2 && player.direction != 3
                || tileTypes[player.tileIndex] != 4) {
            if (player.direction == 2) {
              if (player.y > offsetY + cellOffsets[player.tileIndex][1] + 64) {
                rotateLeft(player);
                if (!player.blocked) {
                  player.turned = true;
                }
              }
              break;
            }
            if (player.direction == 6) {
              if (player.y > offsetY + cellOffsets[player.tileIndex][1] + 64) {
                rotateRight(player);
                if (!player.blocked) {
                  player.turned = true;
                }
              }
              break;
            }
            if (player.direction != 0 && player.direction != 1
                  && player.direction != 7) {
              // As with the left arrow, this braking refusal includes blocked.
              if (player.direction != 4 && player.direction != 3
                    && player.direction != 5
                    || (player.motionX != 0 || player.motionY != 0)
                        && (player.action == 5 || player.effect == 4
                            || player.action == 0 || player.action == 3
                            || player.action == 2 || player.effect == 1
                            || player.effect == 5)
                    || player.blocked) {
                break;
              }
              player.inputTimer = 0x4B;
              player.speed--;
              if (player.speed <= 0) {
                player.speed = 0;
                player.inputTimer = 0;
              }
              break;
            }
            if (player.motionX == 0 && player.motionY == 0
                  || player.action != 5 && player.effect != 4
                      && player.action != 0 && player.action != 3
                      && player.action != 2 && player.effect != 11
                      && player.effect != 0 && player.effect != 1
                      && player.effect != 5) {
              player.inputTimer = 0x4B;
              player.speed++;
              if (player.speed > player.maxSpeed && !boostActive
                  || player.speed > 4 && boostActive) {
                if (player == player && boostActive) {
                  player.speed = 4;
                  break;
                }
                player.speed = player.maxSpeed;
              }
            }
            break;
          }
          // Reached on tile 4 with heading 2 or 3.
          if (player.motionX == 0 && player.motionY == 0
                || player.action != 5 && player.effect != 4
                    && player.action != 0 && player.action != 3
                    && player.action != 2 && player.effect != 11
                    && player.effect != 0 && player.effect != 1
                    && player.effect != 5) {
            player.inputTimer = 0x4B;
            player.speed++;
            if (player.speed > player.maxSpeed && !boostActive
                || player.speed > 4 && boostActive) {
              if (player == player && boostActive) {
                player.speed = 4;
                break;
              }
              player.speed = player.maxSpeed;
            }
          }
          break;
        }
        // Reached on tile 8 with heading 5 or 6.
        if (player.motionX == 0 && player.motionY == 0
              || player.action != 5 && player.effect != 4
                  && player.action != 0 && player.action != 3
                  && player.action != 2 && player.effect != 11
                  && player.effect != 0 && player.effect != 1
                  && player.effect != 5) {
          player.inputTimer = 0x4B;
          player.speed++;
          if (player.speed > player.maxSpeed && !boostActive
              || player.speed > 4 && boostActive) {
            if (player == player && boostActive) {
              player.speed = 4;
              break;
            }
            player.speed = player.maxSpeed;
          }
        }
        break;

      case 55:
      case 57:
        // Keys 7 / 9: use the selected action
        if (player.action == -1 && player.actionCooldown <= 0
                && player.effect == -1) {
          // Runs only when no action or effect is active (both -1) and the cooldown has run out;
          // the slot at slotIndex decides which action starts.
          setRacerAction(player, player.actionSlots[slotIndex], true);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Relative controls. Up always tries to accelerate and down to brake, whatever the heading. Left
   * always calls rotateLeft and right always calls rotateRight, each gated by which side of the
   * tile midline the racer is on for its heading. On diagonal headings left and right do nothing.
   * Keys 7, 9 and fire behave as in handleHeldKey.
   */
  public void handleKeyRepeat() {
    switch (this.keyCode) {
      case 50:
      case -1:
        // Up arrow / key 2: speed up
        if (player.motionX == 0 && player.motionY == 0
              || player.action != 5 && player.effect != 4
                  && player.action != 0 && player.action != 3
                  && player.action != 2 && player.effect != 11
                  && player.effect != 0 && player.effect != 1
                  && player.effect != 5) {
          // The cap rule is the same as in handleHeldKey: maxSpeed without boost, 4 with it.
          player.inputTimer = 0x4B;
          player.speed++;
          if (player.speed > player.maxSpeed && !boostActive
              || player.speed > 4 && boostActive) {
            if (player == player && boostActive) {
              player.speed = 4;
            } else {
              player.speed = player.maxSpeed;
            }
          }
        }
        return;

      case 56:
      case -2:
        // Down arrow / key 8: slow down
        if ((player.motionX == 0 && player.motionY == 0
              || player.action != 5 && player.effect != 4
                  && player.action != 0 && player.action != 3
                  && player.action != 2 && player.effect != 1
                  && player.effect != 5) && !player.blocked) {
          // Braking is refused while blocked, stops at 0 and clears inputTimer there.
          player.inputTimer = 0x4B;
          player.speed--;
          if (player.speed <= 0) {
            player.speed = 0;
            player.inputTimer = 0;
          }
        }
        return;

      case -3:
      case 52:
        // Left arrow / key 4
        if (player.direction == 2) {
          // Heading 2 needs player.y past the midline and heading 6 needs it before the midline.
          // The right arrow uses the opposite tests, so each half of a tile allows a turn in one
          // direction only.
          if (player.y > offsetY + cellOffsets[player.tileIndex][1] + 64) {
            rotateLeft(player);
            if (!player.blocked) {
              player.turned = true;
            }
          }
        } else if (player.direction == 6) {
          if (player.y < offsetY + cellOffsets[player.tileIndex][1] + 64) {
            rotateLeft(player);
            if (!player.blocked) {
              player.turned = true;
            }
          }
        } else if (player.direction == 0) {
          if (player.x > offsetX2 + cellOffsets[player.tileIndex][0] + 64) {
            rotateLeft(player);
            if (!player.blocked) {
              player.turned = true;
            }
          }
        } else if (player.direction == 4) {
          if (player.x < offsetX2 + cellOffsets[player.tileIndex][0] + 64) {
            rotateLeft(player);
            if (!player.blocked) {
              player.turned = true;
            }
          }
        }
        return;

      case -4:
      case 54:
        // Right arrow / key 6
        if (player.direction == 6) {
          // The tests are mirrored from the left arrow: heading 6 needs player.y past the midline,
          // heading 4 needs player.x past it, and headings 2 and 0 need them before it.
          if (player.y > offsetY + cellOffsets[player.tileIndex][1] + 64) {
            rotateRight(player);
            if (!player.blocked) {
              player.turned = true;
            }
          }
        } else if (player.direction == 2) {
          if (player.y < offsetY + cellOffsets[player.tileIndex][1] + 64) {
            rotateRight(player);
            if (!player.blocked) {
              player.turned = true;
            }
          }
        } else if (player.direction == 4) {
          if (player.x > offsetX2 + cellOffsets[player.tileIndex][0] + 64) {
            rotateRight(player);
            if (!player.blocked) {
              player.turned = true;
            }
          }
        } else if (player.direction == 0) {
          if (player.x < offsetX2 + cellOffsets[player.tileIndex][0] + 64) {
            rotateRight(player);
            if (!player.blocked) {
              player.turned = true;
            }
          }
        }
        return;

      case 55:
      case 57:
        // Keys 7 / 9: use the selected action
        if (player.action == -1 && player.actionCooldown <= 0
                && player.effect == -1) {
          setRacerAction(player, player.actionSlots[slotIndex], true);
        }
        return;

      // The same jump start as in handleHeldKey; as the last case it needs no break.
      case 53:
      case -5:
      case -6:
        // Fire / key 5: start a jump from the current cell
        if (player.direction != 0 && player.direction != 2
              && player.direction != 4 && player.direction != 6
              && tileTypes[player.tileIndex] >= 4 && tileTypes[player.tileIndex] <= 11
              || player.blocked || player.effect == 11) {
          return;
        }
        player.inputTimer = 0x4B;
        player.jumping = true;
        player.jumpQueued = true;
        relX = player.x - (cellOffsets[player.tileIndex][0] + offsetX2);
        relY = player.y - (cellOffsets[player.tileIndex][1] + offsetY);
        cellX = (byte) (relX / 32);
        cellY = (byte) (relY / 32);
        if (cellX > 3) {
          cellX = 0;
        }
        if (cellY > 3) {
          cellY = 0;
        }
        cellIndex2 = (byte) (cellY * 4 + cellX);
        player.jumpCell = cellIndex2;
        player.jumpPhase = 0x01;
    }
  }

  /**
   * Menu input. Up and down scroll the help text, or step the current page (code 3) or value (code
   * 5). Left and right move hudStep around hudPositions with wrap-around. Fire runs the action of
   * the selected button.
   */
  public void handleKeyPress() {
    switch (this.keyCode) {
      case 56:
      case -2:
        // Scroll the help text, or change the value of the current page
        if (hudVisible) {
          // Scrolls only while more lines remain than fit; 10 labels and 4 visible rows stop at
          // scrollOffset 6.
          if (scrollable && labels.length - scrollOffset > visibleRows) {
            scrollOffset++;
          }
        } else if (actionCodes[actionCursor] == 3) {
          shiftPage(1);
        } else if (actionCodes[actionCursor] == 5) {
          shiftValue(1);
        }
        break;

      case 50:
      case -1:
        if (hudVisible) {
          if (scrollable && scrollOffset > 0) {
            scrollOffset--;
          }
        } else if (actionCodes[actionCursor] == 3) {
          shiftPage(-1);
        } else if (actionCodes[actionCursor] == 5) {
          shiftValue(-1);
        }
        break;

      case 52:
      case -3:
        if (hudVisible) {
          return;
        }
        // Stepping left from entry 0 wraps to the last entry of hudPositions; the right arrow
        // wraps the other way.
        if (hudStep <= 0) {
          hudStep = hudPositions.length - 1;
        } else {
          hudStep--;
        }
        playSound(7);
        break;

      case 54:
      case -4:
        if (hudVisible) {
          return;
        }
        if (hudStep >= hudPositions.length - 1) {
          hudStep = 0;
        } else {
          hudStep++;
        }
        playSound(7);
        break;

      case 53:
      case -5:
      case -6:
        // Confirm button (action 5); what it does depends on bestScore.
        if (hudPositions[hudStep] == 5) {
          if (bestScore == 4) {
            player.actionSlots[1] = brakeLevel;
            player.actionSlots[2] = gearIndex;
            setSubMode(1);
          } else if (bestScore == 5) {
            setSubMode(1);
          }
          playSound(8);
        } else if (hudPositions[hudStep] == 1
              || hudPositions[hudStep] == 6) {
          // Forward button (1 or 6), before the last page pair. A value page (code 5) moves on
          // only if moveSelection(1) succeeds, and plays the sound only while activeTimer is -1.
          // Other pages play it unless their code is 3. Then the cursor moves two bytes on and
          // setSubMode gets the new page code.
          if (actionCursor < actionCodes.length - 2) {
            if (actionCodes[actionCursor] == 5) {
              if (!moveSelection(1)) {
                return;
              }
              if (activeTimer == -1) {
                playSound(8);
              }
            } else if (actionCodes[actionCursor] != 3) {
              playSound(8);
            }
            actionCursor += 2;
            setSubMode(actionCodes[actionCursor]);
          } else if (actionCodes[actionCursor] == 5) {
            moveSelection(1);
            return;
          } else {
            playSound(8);
            if (optionIndex >= 10) {
              deleteStorage(3);
              game.needsRedraw = false;
              setState(4);
            } else {
              setSubMode(1);
            }
          }
        } else if (hudPositions[hudStep] == 0) {
          // Back button (0). From any page after the first, the cursor steps back two bytes, first
          // calling moveSelection(-1) when leaving a value page at cursor 4 or more. From the
          // first page, it switches to state 12.
          if (actionCursor > 1) {
            if (actionCursor >= 4
                  && actionCodes[actionCursor] == 5) {
              moveSelection(-1);
            }
            actionCursor -= 2;
            setSubMode(actionCodes[actionCursor]);
          } else {
            setState(12);
          }
          playSound(8);
        } else if (hudPositions[hudStep] == 2) {
          // Help button (2) toggles the text. On showing, the page code picks text 41, 39 or 42,
          // 44, 47 or 48; other codes show no text.
          hudVisible = !hudVisible;
          if (hudVisible) {
            switch (actionCodes[actionCursor]) {
              case 3:
                setTextPage(41);
                break;
              case 4:
                if (!altLayout) {
                  setTextPage(39);
                } else {
                  setTextPage(42);
                }
                break;
              case 5:
                setTextPage(44);
                break;
              case 6:
                setTextPage(47);
                break;
              case 7:
                setTextPage(48);
                break;
            }
          }
          playSound(8);
        } else if (hudPositions[hudStep] == 3) {
          // Act as if the down key was pressed
          int savedKeyCode = this.keyCode;
          // Buttons 3 and 4 replay this method as the down or up key. The nested call takes the
          // scroll branch, so it cannot recurse further. It zeroes keyCode itself, so the saved
          // code is put back before the final clear below.
          this.keyCode = 56;
          handleKeyPress();
          this.keyCode = savedKeyCode;
        } else if (hudPositions[hudStep] == 4) {
          // Act as if the up key was pressed
          int savedKeyCode = this.keyCode;
          this.keyCode = 50;
          handleKeyPress();
          this.keyCode = savedKeyCode;
        }
    }

    // Paths that return early skip this clear and leave keyCode set: left or right while help
    // shows, a refused forward step, and the last value page.
    this.keyCode = 0;
  }
}
