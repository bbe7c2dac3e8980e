/*
 * Runs the per-frame race logic of a MIDlet racing game. Timers end powers and effects, a catch-up
 * rule rolls random states and changes top speeds by how far a racer leads the last-placed one,
 * and opponent steering speeds up, checks the road tile ahead and starts turns near tile edges.
 * Racers are ranked by segment and then by coordinate. Track positions are measured against
 * segments that are 4x4 grids of 32-pixel tiles, each placed at tileOffsets plus totalXOffset and
 * yoffset. The fields relX, relY, x, y and z are shared scratch values that each tile lookup
 * overwrites. Finishing racers get a place, and when flag1 is set their points can unlock entries
 * of chosen2B and chosen2C.
 */
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener {
   public static int globalValue;
   private int stepIndex;
   /**
    * Rows are indexed by a racer's carType; updateCatchUp reads column 1 as that car's base top
    * speed.
    */
   public byte[][] carStats = {{2, 2, 2, 0, 0, 10}, {1, 3, 2, 1, 0, 12}, {3, 1, 2, 2, 13, 14}, {1, 2, 3, 3, 0, 15},
         {2, 3, 1, 4, 0, 16}, {3, 3, 3, 5, 0, 17}};
   /**
    * Per-cell frame and screen position, indexed by the cell number passed to drawCell; drawDots
    * reuses slot 34.
    */
   byte[] cellFrame = new byte[60];
   short[] cellX = new short[60];
   short[] cellY = new short[60];
   int totalXOffset;
   int yoffset;
   int[][] tileOffsets;
   /**
    * Indexed by activePower; when a power's timer runs out, its entry becomes the racer's
    * powerCooldown.
    */
   int[] powerCooldowns = {150, 100, 75, 150, 100, 150};
   /**
    * After updatePlacings, holds racer ids ordered from last place to first, where 0 is the player
    * and k is opponents[k - 1].
    */
   static int[] placings;
   public byte chosenA = -1;
   public byte chosenC = -1;
   public static Random random = new Random();
   /**
    * The array that sort, quickSort and swap work on; it is static, so swap always touches the
    * array last passed to sort.
    */
   private static int[] scoreHistory;
   /**
    * Selected index into chosen; changeScreen keeps it in the range 0 to unlockedCount - 1.
    */
   public int target = 0;
   public int unlockedCount = 0;
   public byte[] chosen;
   int auxIndex = 0;
   byte idx = -1;
   public byte raceState = 0;
   public byte[] ttypes;
   public byte[][] level;
   public Racer player;
   public Racer[] opponents;
   /**
    * updateCatchUp sets this and rushMode to true; no method here sets them back to false.
    */
   public boolean playerAhead = false;
   public boolean rushMode = false;
   public int difficulty = 0;
   public int relX;
   public int relY;
   public byte x;
   public byte y;
   public byte z;
   public int numOpps;
   public boolean flag1 = false;
   public byte counter;
   /**
    * Rows are indexed by racer id (0 is the player); column 1 adds up the gears points earned at
    * each finish while flag1 is set.
    */
   public byte[][] optionsC = new byte[4][2];
   /**
    * Per carType: column 0 counts races ended with flag1 set, and column 1 adds the player's gears
    * points for those races.
    */
   public int[][] levels = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
   public byte[] chosen2B = {1, 1, 1, 0, 0, 0};
   public byte[] chosen2C = {0, 0, 0, 0, 0, 0};
   public byte boostTimer = -1;
   /**
    * Points by finish place, read with finishPosition - 1: first gets 3, second 2, third 1, fourth
    * 0.
    */
   public byte[] gears = {3, 2, 1, 0};
   public Font font;
   /**
    * View bounds moved when the player finishes: 44 pixels per horizontal step and 52 per vertical
    * step.
    */
   int left = 44;
   int right = 132;
   int top = 104;
   int bottom = 208;

   /**
    * powerCooldown counts down to 0 and becomes -1 on the following call, so a cooldown of 2 reads
    * 1, 0, -1 across three calls.
    */
   public void updateTimers(Racer racer) {
      if (racer.powerCooldown > 0)
         racer.powerCooldown--;
      else
         racer.powerCooldown = -1;
      if (racer.powerTimer > 0) {
         racer.powerTimer--;
      } else if (racer.activePower != -1) {
         // The cooldown must be read before resetState, because resetState sets activePower to -1
         // and the index would be lost.
         racer.powerCooldown = powerCooldowns[racer.activePower];
         resetState(racer, true);
      }
   }

   /**
    * Ends a power (oppState true) or an effect (false). It clamps speed and handling back to their
    * maxima, drops the pending target direction and clears braking.
    */
   public void resetState(Racer racer, boolean oppState) {
      if (racer.targetDirection > -1) {
         racer.targetDirection = -1;
      }
      if (racer.speed > racer.maxSpeed) {
         racer.speed = racer.maxSpeed;
      }
      if (racer.handling > racer.maxHandling) {
         racer.handling = racer.maxHandling;
      }
      racer.braking = false;
      if (oppState) {
         racer.activePower = -1;
      } else {
         racer.activeEffect = -1;
      }
   }

   // Adjusts the racer's top speed relative to the last-placed racer and may trigger a random action
   public void updateCatchUp(Racer racer) {
      // gap is how many segments this racer leads the last-placed racer: a racer on segment 10
      // with the last one on segment 7 has gap 3.
      int gap = 0;
      // Restored to the base value on every call, so the cuts to 1 or 4 below only last until the
      // next call.
      racer.maxSpeed = carStats[racer.carType][1];
      if (racer.activePower != 5 && racer.activeEffect != 4) {
         if (numOpps == 0) {
            gap = 0;
         } else if (player.position == numOpps + 1) {
            gap = racer.segment - player.segment;
         } else {
            // If several opponents report last place, the highest index wins.
            for (int i = 0; i < opponents.length; i++) {
               if (opponents[i].position == numOpps + 1) {
                  gap = racer.segment - opponents[i].segment;
               }
            }
         }
      } else {
         // Racers in power 5 or effect 4 are treated as leading by 4 segments.
         gap = 4;
      }
      int chance;
      // The roll is possible only off the final segment, when the racer is not last (unless racing
      // alone), and for opponents only until playerAhead is set.
      if (racer.segment != ttypes.length - 1 && (racer.position != numOpps + 1 || numOpps <= 0) && (racer == player || !playerAhead)) {
         if (gap < 4 && !rushMode) {
            if (racer == player) {
               chance = 5 + 5 * difficulty;
            } else {
               chance = 5;
            }
         } else if (racer == player && racer.activePower != 5 && racer.activeEffect != 4) {
            chance = 5 + 5 * difficulty;
            playerAhead = true;
         } else {
            // An opponent leading by 4 or more segments is certain to roll and is held to top
            // speed 1 for this frame.
            chance = 100;
            if (racer.maxSpeed == carStats[racer.carType][1]) {
               racer.maxSpeed = 1;
            }
         }
      } else if (racer == player) {
         chance = 5 + 5 * difficulty;
         rushMode = true;
      } else {
         chance = 0;
         if (racer.maxSpeed == carStats[racer.carType][1]) {
            racer.maxSpeed = 4;
         }
      }
      // With difficulty 2 the player's chance is 15, so randomInt(1, 100) succeeds about 15 times
      // in 100. Idle racers need no power, no effect and hitTimer 0; racers already in power 5 or
      // effect 4 may roll anyway.
      if (randomInt(1, 100) <= chance && (racer.activeEffect == -1 && racer.activePower == -1 && racer.hitTimer == 0 || racer.activePower == 5 || racer.activeEffect == 4)) {
         if (racer.activePower != 5 && racer.activeEffect != 4) {
            // randomInt is inclusive, so this picks one of five states, 6 to 10.
            switch (randomInt(0, 4)) {
               case 0:
                  setState(racer, (byte) 6);
                  break;
               case 1:
                  setState(racer, (byte) 7);
                  break;
               case 2:
                  setState(racer, (byte) 8);
                  break;
               case 3:
                  setState(racer, (byte) 9);
                  break;
               case 4:
                  setState(racer, (byte) 10);
                  break;
               default:
                  break;
            }
         } else {
            // Racers already in power 5 or effect 4 steer toward the lane centre instead of taking
            // a new state.
            turnOpponents(racer);
         }
      }
   }

   /**
    * When spinTimer reaches 0, the spin ends and the racer is rotated right until it faces
    * targetDirection. spinTimer then becomes -1 so this runs only once. The loop ends only if
    * repeated rotateRight calls reach targetDirection.
    */
   public void slowDownOpponents(Racer racer) {
      if (racer.spinTimer > 0) {
         racer.spinTimer--;
      } else if (racer.spinTimer == 0) {
         racer.spinning = false;
         if (racer.targetDirection != -1) {
            while (racer.direction != racer.targetDirection) {
               rotateRight(racer);
            }
            racer.targetDirection = -1;
         }
         racer.spinTimer = -1;
      }
   }

   /**
    * Visits the player first and then each opponent, numOpps + 1 passes in all; racer is advanced
    * at the bottom of each pass.
    */
   public void turnOpponents() {
      Racer racer = this.player;
      int i = 0;
      do {
         // The player is skipped, so only opponents act, and only while raceState is 0 and before
         // the final segment.
         if (racer != player && raceState == 0 && racer.hitTimer == 0 && !racer.turning && !racer.braking && racer.segment != ttypes.length - 1 && racer.activePower != 1) {
            // Adds one speed, capped at maxSpeed, and restarts speedTimer at 75. This needs either
            // an expired speedTimer or a speed under the cap, and it is blocked while one of the
            // listed powers or effects still has time left.
            if ((racer.speedTimer <= 0 || racer.speed < racer.maxSpeed) && (racer.effectTimer == 0 && racer.powerTimer == 0 || racer.activePower != 5 && racer.activeEffect != 4 && racer.activePower != 0 && racer.activePower != 3 && racer.activePower != 2 && racer.activeEffect != 11 && racer.activeEffect != 0 && racer.activeEffect != 1 && racer.activeEffect != 5)) {
               racer.speedTimer = 75;
               racer.speed++;
               if (racer.speed > racer.maxSpeed) {
                  racer.speed = racer.maxSpeed;
               }
            }
            // With the road ahead clear, the opponent changes lane 10% of the time and otherwise
            // checks whether to start a turn.
            if (isOnRoad(racer) && racer.activePower != 3) {
               if (randomInt(1, 100) <= 10) {
                  turnOpponents(racer);
               } else {
                  // relX 100 and relY 40 give column 3 and row 1, so z = 1 * 4 + 3 = 7; values
                  // past 3 wrap to 0.
                  relX = racer.posX - (tileOffsets[racer.segment][0] + totalXOffset);
                  relY = racer.posY - (tileOffsets[racer.segment][1] + yoffset);
                  x = (byte) (relX / 32);
                  y = (byte) (relY / 32);
                  if (x > 3) {
                     x = 0;
                  }
                  if (y > 3) {
                     y = 0;
                  }
                  z = (byte) (y * 4 + x);
                  // edge is the left x of the current tile column. With edge 64 and turnMargin 1,
                  // direction 2 turns once posX >= 64 + 32 - 8 = 88, and direction 6 turns once
                  // posX <= 72.
                  if (racer.direction == 2 || racer.direction == 6) {
                     int edge = totalXOffset + tileOffsets[racer.segment][0] + z % 4 * 32;
                     // A spinning racer, or one in effect 11, does not start a turn.
                     if (((racer.posX >= edge + 32 - racer.turnMargin * 32 / 4) && racer.direction == 2 || (racer.posX <= edge + racer.turnMargin * 32 / 4) && racer.direction == 6) && (racer.direction == 0 || racer.direction == 2 || racer.direction == 4 || racer.direction == 6 || !(ttypes[racer.segment] >= 4) || !(ttypes[racer.segment] <= 11)) && !racer.spinning && racer.activeEffect != 11) {
                        racer.speedTimer = 75;
                        racer.turning = true;
                        racer.turnStarted = true;
                        relX = racer.posX - (tileOffsets[racer.segment][0] + totalXOffset);
                        relY = racer.posY - (tileOffsets[racer.segment][1] + yoffset);
                        x = (byte) (relX / 32);
                        y = (byte) (relY / 32);
                        if (x > 3) {
                           x = 0;
                        }
                        if (y > 3) {
                           y = 0;
                        }
                        z = (byte) (y * 4 + x);
                        // Records the tile where the turn began and marks it as step 1.
                        racer.turnTile = z;
                        racer.turnStep = 1;
                     }
                  } else if (racer.direction == 0 || racer.direction == 4) {
                     // The vertical case uses the tile row, z / 4, and its top y instead.
                     int edge = yoffset + tileOffsets[racer.segment][1] + z / 4 * 32;
                     if (((racer.posY >= edge + 32 - racer.turnMargin * 32 / 4) && racer.direction == 4 || (racer.posY <= edge + racer.turnMargin * 32 / 4) && racer.direction == 0) && (racer.direction == 0 || racer.direction == 2 || racer.direction == 4 || racer.direction == 6 || !(ttypes[racer.segment] >= 4) || !(ttypes[racer.segment] <= 11)) && !racer.spinning && racer.activeEffect != 11) {
                        racer.speedTimer = 75;
                        racer.turning = true;
                        racer.turnStarted = true;
                        relX = racer.posX - (tileOffsets[racer.segment][0] + totalXOffset);
                        relY = racer.posY - (tileOffsets[racer.segment][1] + yoffset);
                        x = (byte) (relX / 32);
                        y = (byte) (relY / 32);
                        if (x > 3) {
                           x = 0;
                        }
                        if (y > 3) {
                           y = 0;
                        }
                        z = (byte) (y * 4 + x);
                        racer.turnTile = z;
                        racer.turnStep = 1;
                     }
                  }
               }
            } else if (randomInt(1, 100) <= 4 || racer.mustSteer) {
               racer.mustSteer = false;
               turnOpponents(racer);
            }
            // Half the time an idle racer with no cooldown left takes one of its first three
            // powers.
            if (randomInt(0, 1) == 1 && racer.activePower == -1 && racer.powerCooldown <= 0 && racer.activeEffect == -1) {
               byte b3 = racer.powers[randomInt(0, 2)];
               // Powers 1 and 4 are held back while the racer is in last place.
               if ((b3 != 1 && b3 != 4) || racer.position != numOpps + 1 || racer.position != numOpps + 1) {
                  setState(racer, b3, true);
               }
            }
         }
         if (i < numOpps) {
            racer = opponents[i];
         }
         i++;
      } while (i < numOpps + 1);
   }

   /**
    * Returns whether the tile one step ahead in the racer's direction is drivable. Diagonal
    * directions test the racer's own tile.
    */
   public boolean isOnRoad(Racer racer) {
      relX = racer.posX - (tileOffsets[racer.segment][0] + totalXOffset);
      relY = racer.posY - (tileOffsets[racer.segment][1] + yoffset);
      x = (byte) (relX / 32);
      y = (byte) (relY / 32);
      if (x > 3) {
         x = 0;
      }
      if (y > 3) {
         y = 0;
      }
      z = (byte) (y * 4 + x);
      // the tile ahead may lie in the next segment
      byte[] tiles;
      switch (racer.direction) {
         case 0:
            // Moving up from the top row wraps into the next segment: z = 2 becomes -2 and then
            // tile 14 of level[segment + 1].
            z = (byte) (z - 4);
            if (z < 0) {
               z = (byte) (16 + z);
               tiles = level[racer.segment + 1];
            } else {
               tiles = level[racer.segment];
            }
            break;
         case 2:
            // Moving right from the right column wraps to the left column of the next segment:
            // tile 7 becomes 4. This and the other wraps read level[segment + 1], so that entry
            // must exist.
            if (z == 3 || z == 7 || z == 11 || z == 15) {
               z = (byte) (z - 3);
               tiles = level[racer.segment + 1];
            } else {
               z = (byte) (z + 1);
               tiles = level[racer.segment];
            }
            break;
         case 4:
            z = (byte) (z + 4);
            if (z > 15) {
               z = (byte) (z - 16);
               tiles = level[racer.segment + 1];
            } else {
               tiles = level[racer.segment];
            }
            break;
         case 6:
            if (z == 0 || z == 4 || z == 8 || z == 12) {
               z = (byte) (z + 3);
               tiles = level[racer.segment + 1];
            } else {
               z = (byte) (z - 1);
               tiles = level[racer.segment];
            }
            break;
         default:
            tiles = level[racer.segment];
            break;
      }
      byte tile = tiles[z];
      // A -1 tile counts as off road. Other codes are halved, so only 0, 1 and 4 to 11 pass; 2 and
      // 3 halve to 1 and fail.
      if (tile > -1)
         tile = (byte) (tile / 2);
      if (tile < 6 && tile != 1 && tile != -1) {
         return true;
      }
      return false;
   }

   public void updatePlacings() {
      byte place;
      // When racing alone the player is always first, and finishing means reaching the final
      // segment.
      if (numOpps == 0) {
         player.position = 1;
         if (player.segment == ttypes.length - 1 && player.finishPosition == 0) {
            player.finishPosition = 1;
            player.braking = true;
            // Finishers brake for longer the better they place: 20 ticks for first, 15 for second,
            // 10 for third, 5 for fourth.
            player.speedTimer = 20 - 5 * (player.finishPosition - 1);
            player.speed = 1;
            // Zeroing the timers first lets updateTimers end any active power within this same
            // call.
            player.effectTimer = 0;
            updateStateTimer(player);
            player.powerTimer = 0;
            updateTimers(player);
            // cases fall through to shift the view by the direction of travel
            switch (player.direction) {
               case 7:
                  left -= 44;
                  right -= 44;
                  left -= 44;
                  right -= 44;
               case 1:
                  left += 44;
                  right += 44;
               case 0:
                  top -= 52;
                  bottom -= 52;
                  break;
               case 2:
                  left += 44;
                  right += 44;
                  break;
               case 5:
                  left -= 44;
                  right -= 44;
                  left -= 44;
                  right -= 44;
               case 3:
                  left += 44;
                  right += 44;
               case 4:
                  top += 52;
                  bottom += 52;
                  break;
               case 6:
                  left -= 44;
                  right -= 44;
                  break;
               default:
                  break;
            }
            // boostTimer is set when the race is over.
            boostTimer = 30;
            playSound(2);
         }
      } else {
         // Index 0 is the player's segment and index i is opponent i - 1's, matching the ids
         // stored in placings.
         int[] a = new int[opponents.length + 1];
         a[0] = player.segment;
         for (int i = 1; i < a.length; i++) {
            a[i] = opponents[i - 1].segment;
         }
         placings = new int[opponents.length + 1];
         for (int i = 0; i < placings.length; i++)
            placings[i] = i;
         // Sorts segments ascending while moving the ids alongside, so the leader ends up at the
         // highest index.
         sort(a, placings);
         // racers on the same segment are ordered by their position along the tile's direction
         for (int i = a.length; i > 1; i--) {
            for (int j = 1; j < i; j++) {
               // Both tied entries hold the same segment, so swap exchanging them inside the
               // sorted array as well as in placings keeps both arrays in step.
               if (a[j - 1] == a[j]) {
                  Racer first;
                  Racer second;
                  if (placings[j - 1] != 0 && placings[j] != 0) {
                     first = opponents[placings[j - 1] - 1];
                     second = opponents[placings[j] - 1];
                  } else if (placings[j - 1] == 0) {
                     first = player;
                     second = opponents[placings[j] - 1];
                  } else {
                     first = opponents[placings[j - 1] - 1];
                     second = player;
                  }
                  switch (ttypes[a[j]]) {
                     case 0:
                     case 4:
                     case 8:
                     case 12:
                     case 16:
                     case 20:
                        // For these segment shapes, a smaller posY ranks ahead, so that racer is
                        // moved to the higher index.
                        if (first.posY < second.posY) {
                           swap(j - 1, j, placings);
                        }
                        break;
                     case 1:
                     case 6:
                     case 10:
                     case 14:
                     case 17:
                     case 21:
                        if (first.posY > second.posY) {
                           swap(j - 1, j, placings);
                        }
                        break;
                     case 2:
                     case 5:
                     case 7:
                     case 15:
                     case 18:
                     case 22:
                        if (first.posX < second.posX) {
                           swap(j - 1, j, placings);
                        }
                        break;
                     case 3:
                     case 9:
                     case 11:
                     case 13:
                     case 19:
                     case 23:
                        if (first.posX > second.posX) {
                           swap(j - 1, j, placings);
                        }
                        break;
                     default:
                        break;
                  }
               }
            }
         }
         for (int j = 0; j < a.length; j++) {
            place = 0;
            if (placings[j] == 0) {
               // The entry at the last index is first: with four racers, j = 3 gives position 1.
               player.position = (byte) (a.length - j);
               if (player.segment == ttypes.length - 1 && player.finishPosition == 0) {
                  player.finishPosition = (byte) (a.length - j);
                  place = player.finishPosition;
                  player.braking = true;
                  player.speedTimer = 20 - 5 * (player.finishPosition - 1);
                  player.speed = 1;
                  player.effectTimer = 0;
                  updateStateTimer(player);
                  player.powerTimer = 0;
                  updateTimers(player);
                  switch (player.direction) {
                     case 7:
                        left -= 44;
                        right -= 44;
                        left -= 44;
                        right -= 44;
                     case 1:
                        left += 44;
                        right += 44;
                     case 0:
                        top -= 52;
                        bottom -= 52;
                        break;
                     case 2:
                        left += 44;
                        right += 44;
                        break;
                     case 5:
                        left -= 44;
                        right -= 44;
                        left -= 44;
                        right -= 44;
                     case 3:
                        left += 44;
                        right += 44;
                     case 4:
                        top += 52;
                        bottom += 52;
                        break;
                     case 6:
                        left -= 44;
                        right -= 44;
                        break;
                     default:
                        break;
                  }
                  if (flag1) {
                     // The finisher's optionsC row is placings[j], which is 0 for the player.
                     optionsC[placings[j]][1] += gears[player.finishPosition - 1];
                  }
                  playSound(2);
               }
               // If an opponent that has already finished holds this place, the player's place
               // goes up by one for each such clash; 2 becomes 3.
               for (int k = 0; k < opponents.length; k++) {
                  if (opponents[k].finishPosition != 0 && player != opponents[k] && player.finishPosition == opponents[k].finishPosition) {
                     player.finishPosition = (byte) (player.finishPosition + 1);
                  }
               }
            } else {
               opponents[placings[j] - 1].position = (byte) (a.length - j);
               if (opponents[placings[j] - 1].segment == ttypes.length - 1 && opponents[placings[j] - 1].finishPosition == 0) {
                  opponents[placings[j] - 1].finishPosition = (byte) (a.length - j);
                  place = opponents[placings[j] - 1].finishPosition;
                  opponents[placings[j] - 1].braking = true;
                  opponents[placings[j] - 1].speedTimer = 20 - 5 * (opponents[placings[j] - 1].finishPosition - 1);
                  opponents[placings[j] - 1].speed = 1;
                  opponents[placings[j] - 1].effectTimer = 0;
                  updateStateTimer(opponents[placings[j] - 1]);
                  opponents[placings[j] - 1].powerTimer = 0;
                  updateTimers(opponents[placings[j] - 1]);
                  if (flag1) {
                     optionsC[placings[j]][1] += gears[opponents[placings[j] - 1].finishPosition - 1];
                  }
               }
               for (int k = 0; k < opponents.length; k++) {
                  if (opponents[k].finishPosition != 0 && opponents[placings[j] - 1] != opponents[k] && opponents[placings[j] - 1].finishPosition == opponents[k].finishPosition) {
                     opponents[placings[j] - 1].finishPosition = (byte) (opponents[placings[j] - 1].finishPosition + 1);
                  }
               }
               // Opponents also step past a place the player has already taken.
               if (player.finishPosition != 0 && opponents[placings[j] - 1].finishPosition == player.finishPosition) {
                  opponents[placings[j] - 1].finishPosition = (byte) (opponents[placings[j] - 1].finishPosition + 1);
               }
            }
            // place is set only for a racer finishing in this call; it equals numOpps + 1 when
            // that racer takes last place, which ends the race.
            if (place == numOpps + 1) {
               boostTimer = 30;
               if (flag1) {
                  // These use the player's finishPosition after any clash bump, not the place that
                  // was first assigned.
                  levels[player.carType][0]++;
                  levels[player.carType][1] += gears[player.finishPosition - 1];
                  saveTimes();
                  counter++;
                  saveSettings();
                  // After 10 counted races, optionsB checks for unlocks every time.
                  if (counter >= 10) {
                     optionsB();
                  }
               }
            }
         }
      }
   }

   /**
    * Compares the player's points (optionsC[0][1]) with per-car thresholds and unlocks at most one
    * entry in each of chosen2B and chosen2C. For car 0, entry 3 of chosen2B unlocks at 10 points
    * and chosen2C[0] at 15. The newest unlocks are recorded in chosenA and chosenC.
    */
   public void optionsB() {
      switch (player.carType) {
         case 0:
            if (chosen2B[3] != 1 && optionsC[0][1] >= 10) {
               chosen2B[3] = 1;
               chosenA = 3;
            }
            if (chosen2C[0] != 1 && optionsC[0][1] >= 15) {
               chosen2C[0] = 1;
               chosenC = 0;
            }
            break;
         case 1:
            if (chosen2B[4] != 1 && optionsC[0][1] >= 15) {
               chosen2B[4] = 1;
               chosenA = 4;
            }
            if (chosen2C[1] != 1 && optionsC[0][1] >= 20) {
               chosen2C[1] = 1;
               chosenC = 1;
            }
            break;
         case 2:
            if (chosen2B[5] != 1 && optionsC[0][1] >= 30) {
               chosen2B[5] = 1;
               chosenA = 5;
            }
            if (chosen2C[2] != 1 && optionsC[0][1] >= 20) {
               chosen2C[2] = 1;
               chosenC = 2;
            }
            break;
         case 3:
            if (chosen2C[3] != 1 && optionsC[0][1] >= 20) {
               chosen2C[3] = 1;
               chosenC = 3;
            }
            break;
         case 4:
            if (chosen2C[4] != 1 && optionsC[0][1] >= 25) {
               chosen2C[4] = 1;
               chosenC = 4;
            }
            break;
         case 5:
            if (chosen2C[5] != 1 && optionsC[0][1] >= 30) {
               chosen2C[5] = 1;
               chosenC = 5;
            }
            break;
         default:
            break;
      }
      saveFlags();
   }

   /**
    * Steers toward the lane centre, 64 pixels (two tiles) from the segment origin across the
    * direction of travel. A racer exactly on the centre, or moving diagonally, is left alone, and
    * steered is set only when the racer is not spinning.
    */
   public void turnOpponents(Racer racer) {
      if (racer.direction == 2) {
         if (racer.posY > yoffset + tileOffsets[racer.segment][1] + 64) {
            rotateLeft(racer);
            if (!racer.spinning) {
               racer.steered = true;
            }
         } else if (racer.posY < yoffset + tileOffsets[racer.segment][1] + 64) {
            rotateRight(racer);
            if (!racer.spinning) {
               racer.steered = true;
            }
         }
      } else if (racer.direction == 6) {
         if (racer.posY < yoffset + tileOffsets[racer.segment][1] + 64) {
            rotateLeft(racer);
            if (!racer.spinning) {
               racer.steered = true;
            }
         } else if (racer.posY > yoffset + tileOffsets[racer.segment][1] + 64) {
            rotateRight(racer);
            if (!racer.spinning) {
               racer.steered = true;
            }
         }
      } else if (racer.direction == 0) {
         if (racer.posX > totalXOffset + tileOffsets[racer.segment][0] + 64) {
            rotateLeft(racer);
            if (!racer.spinning) {
               racer.steered = true;
            }
         } else if (racer.posX < totalXOffset + tileOffsets[racer.segment][0] + 64) {
            rotateRight(racer);
            if (!racer.spinning) {
               racer.steered = true;
            }
         }
      } else if (racer.direction == 4) {
         if (racer.posX < totalXOffset + tileOffsets[racer.segment][0] + 64) {
            rotateLeft(racer);
            if (!racer.spinning) {
               racer.steered = true;
            }
         } else if (racer.posX > totalXOffset + tileOffsets[racer.segment][0] + 64) {
            rotateRight(racer);
            if (!racer.spinning) {
               racer.steered = true;
            }
         }
      }
   }

   /**
    * Both bounds are inclusive and may be given in either order: randomInt(100, 1) and
    * randomInt(1, 100) both return 1 to 100.
    */
   public static int randomInt(int i, int i2) {
      if (i2 < i) {
         int j = i;
         i = i2;
         i2 = j;
      }
      int range = Math.abs(i2 - i + 1);
      if (range == 0) {
         return 0;
      }
      return i + (Math.abs(random.nextInt()) % range);
   }

   // Sorts a ascending, applying the same swaps to b
   public static void sort(int[] a, int[] b) {
      scoreHistory = a;
      quickSort(0, scoreHistory.length - 1, b);
   }

   /**
    * Partitions around the middle element's value and recurses on each side. Every exchange goes
    * through swap, so b is reordered exactly like scoreHistory.
    */
   private static void quickSort(int first, int last, int[] b) {
      int median, filledLow, filledHigh;
      filledLow = first;
      filledHigh = last;
      median = scoreHistory[(first + last) / 2];
      while (filledLow <= filledHigh) {
         while (scoreHistory[filledLow] < median)
            filledLow++;
         while (scoreHistory[filledHigh] > median)
            filledHigh--;
         if (filledLow <= filledHigh) {
            swap(filledLow, filledHigh, b);
            filledLow++;
            filledHigh--;
         }
      }
      if (first < filledHigh)
         quickSort(first, filledHigh, b);
      if (filledLow < last)
         quickSort(filledLow, last, b);
   }

   public static void swap(int one, int two, int[] b) {
      int tmp = scoreHistory[one];
      scoreHistory[one] = scoreHistory[two];
      scoreHistory[two] = tmp;
      // A null b sorts scoreHistory alone.
      if (b != null) {
         int tmp2 = b[one];
         b[one] = b[two];
         b[two] = tmp2;
      }
   }

   /**
    * Resets the selection to the first entry and rebuilds chosen from chosen2B.
    */
   private void optionsLevel() {
      idx = 0;
      resetCells(108);
      saveSelections();
      if (target == 0 || target != chosen.length - 1) {
      }
   }

   // Collects the indices of the unlocked entries of chosen2B
   private void saveSelections() {
      // Counts first so chosen can be sized exactly: chosen2B {1,1,1,0,0,0} gives unlockedCount 3
      // and chosen {0,1,2}.
      unlockedCount = 0;
      int idx2 = 0;
      for (int i = 0; i < chosen2B.length; i++) {
         if (chosen2B[i] == 1)
            unlockedCount++;
      }
      chosen = new byte[unlockedCount];
      for (int i = 0; i < chosen2B.length; i++) {
         if (chosen2B[i] == 1) {
            chosen[idx2] = (byte) i;
            idx2++;
         }
      }
   }

   /**
    * n = 1 moves down and n = -1 moves up, clamped to 0 and unlockedCount - 1; the sound plays
    * only when the move is not already at the limit. With 3 entries and target 2, n = 1 plays
    * nothing and leaves target at 2.
    */
   public void changeScreen(int n) {
      int screendown = target;
      if (n == 1) {
         if (screendown <= unlockedCount - 2)
            playSound(7);
         screendown += 1;
         if (screendown > unlockedCount - 2) {
            target = unlockedCount - 1;
         } else {
            target = screendown;
         }
      }
      if (n == -1) {
         if (screendown >= 1)
            playSound(7);
         screendown -= 1;
         if (screendown < 1) {
            target = 0;
         } else {
            target = screendown;
         }
      }
      // idx mirrors target so both always name the same entry.
      idx = (byte) target;
   }

   /**
    * Tiles cell 34 with frame 0 in 8-pixel steps across 23 columns (x 0 to 176), placed at and
    * above the font-height line.
    */
   private void drawDots(Graphics g) {
      cellFrame[34] = 0;
      // For a font height of 16, rows = 20 / 8 + 2 = 4, so i runs 1 to 3 and y is 12, 4 and -4.
      int rows = (font.getHeight() + 4) / 8 + 2;
      for (int i = 1; i < rows; i++)
         for (int j = 0; j < 23; j++) {
            cellX[34] = (short) (8 * j);
            cellY[34] = (short) (font.getHeight() + 4 - 8 * i);
            drawCell(g, 34);
         }
   }

}
