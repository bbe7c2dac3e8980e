/*
 * Moves racers along a track made of 128-pixel square pieces, with trackIndex indexing tileTypes,
 * cellOffsets and carSprites. advanceRacer is the step for one racer: it compares the racer's x
 * and y with the current piece's bounds, moves trackIndex forward, back or to a linked piece, and
 * refreshes that racer's cellRules row through updateLaneRules. In control mode 0 it then forces
 * the heading into the range the new piece allows. rotateRight and rotateLeft change the heading
 * one of eight steps at a time, queue the turn while the direction is locked, and for the racer
 * with tracksView slide the shared left, maxX, minY and bottom bounds. Each forward step by the
 * player lowers the shared finishedCount.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener {
	private int menuIndex;

	/**
	 * Origin for position tests. Every piece's bounds are this value plus its cellOffsets entry,
	 * with x paired with offsetX2 and y with offsetY.
	 */
	int offsetX2;
	int offsetY;
	/**
	 * Per track piece, [0] is its x offset and [1] its y offset from the origin. A piece spans 128
	 * pixels from there, so its last pixel inside is offset + 127.
	 */
	int[][] cellOffsets;
	/**
	 * Used only for crossing tiles 12 to 15: [0] and [1] hold the two track indices a racer may
	 * jump to. Which one is taken depends on the type of the piece right after entry [0].
	 */
	byte[][] carSprites;

	/**
	 * One row per racer slot, rewritten by updateLaneRules whenever that racer changes piece. -1
	 * marks an entry with no rule.
	 */
	byte[][] cellRules;
	/**
	 * Tile type of each piece, indexed by trackIndex. While a racer is on the last index, its
	 * turns no longer move the view bounds.
	 */
	public byte[] tileTypes;

	public RaceState player;
	/**
	 * Lowered by one on each forward step the player makes and never left below zero.
	 */
	public int finishedCount = 0;
	/**
	 * The view bounds start 88 wide (132 - 44) and 104 high (208 - 104). Turns move both edges of
	 * a pair together by 44 horizontally or 52 vertically, so this size is kept.
	 */
	int left = 44;
	int maxX = 132;
	int minY = 104;
	int bottom = 208;
	/**
	 * Adds one to direction, wrapping 7 to 0. If the direction is locked, the new heading goes to
	 * pendingDirection and direction is put back: for example, a locked racer heading 3 keeps 3
	 * and gets pendingDirection 4.
	 */
	public void rotateRight(RaceState racer) {
		byte previousDir = racer.direction;
		racer.direction++;
		if (racer.direction > 7) {
			racer.direction = 0;
		}
		// Any current target is dropped: both target cells set to -1, the timer to 0 and the
		// reached flag to false.
		if (racer.hasTarget) {
			racer.targetColumn = (byte)-1;
			racer.targetRow = (byte)-1;
			racer.hasTarget = false;
			racer.targetTimer = 0;
			racer.targetReached = false;
		}
		// While the direction is locked, the turn is only queued.
		if (racer.directionLocked) {
			racer.pendingDirection = racer.direction;
			racer.direction = previousDir;
		} else if (racer.tracksView && racer.trackIndex != tileTypes.length - 1) {
			// Shift the view bounds for the followed racer.
			switch (racer.direction) {
				// The shift is chosen by the new heading: 0 or 1 lowers left and maxX by 44, 2 or
				// 3 lowers minY and bottom by 52, 4 or 5 raises the x pair, and 6 or 7 raises the
				// y pair.
				case 0:
				case 1:
					left -= 44;
					maxX -= 44;
					break;
				case 2:
				case 3:
					minY -= 52;
					bottom -= 52;
					break;
				case 4:
				case 5:
					left += 44;
					maxX += 44;
					break;
				case 6:
				case 7:
					minY += 52;
					bottom += 52;
					break;
			}
		}
	}

	/**
	 * Mirror of rotateRight. It subtracts one with 0 wrapping to 7, clears any target and queues
	 * the heading while the direction is locked.
	 */
	public void rotateLeft(RaceState racer) {
		byte previousDir = racer.direction;
		racer.direction--;
		if (racer.direction < 0) {
			racer.direction = 7;
		}
		if (racer.hasTarget) {
			racer.targetColumn = (byte)-1;
			racer.targetRow = (byte)-1;
			racer.hasTarget = false;
			racer.targetTimer = 0;
			racer.targetReached = false;
		}
		if (racer.directionLocked) {
			racer.pendingDirection = racer.direction;
			racer.direction = previousDir;
		} else if (racer.tracksView && racer.trackIndex != tileTypes.length - 1) {
			// Cases are grouped one step behind rotateRight's, so each shift here reverses the one
			// rotateRight made when turning into the heading just clockwise. Turning right from 0
			// to 1 lowers left by 44; turning left from 1 back to 0 raises it by 44, which leaves
			// the bounds unchanged.
			switch (racer.direction) {
				case 0:
				case 7:
					left += 44;
					maxX += 44;
					break;
				case 1:
				case 2:
					minY += 52;
					bottom += 52;
					break;
				case 3:
				case 4:
					left -= 44;
					maxX -= 44;
					break;
				case 5:
				case 6:
					minY -= 52;
					bottom -= 52;
					break;
			}
		}
	}

	/**
	 * Finds which edge of the current 128-pixel piece the racer has left. The piece's exit edge
	 * steps forward; any other edge steps back one piece, clamped at 0. Staying inside changes
	 * nothing except the heading check at the end.
	 */
	public void advanceRacer(RaceState racer) {
		// Types 0, 4, 8 and 20 exit through the top: the racer advances once y is above the
		// piece's top edge.
		switch (tileTypes[racer.trackIndex]) {
		case 0:
		case 4:
		case 8:
		case 20:
			if (racer.y < offsetY + cellOffsets[racer.trackIndex][1]) {
				racer.trackIndex++;
				// bestTrackIndex only grows when the racer reaches the piece just past it. With
				// best 5, moving from 4 to 5 leaves it at 5; moving from 5 to 6 raises it to 6.
				if (racer.bestTrackIndex + 1 == racer.trackIndex) {
					racer.bestTrackIndex = racer.trackIndex;
				}
				updateLaneRules(racer);
				// Every piece change clears waypoint to -1, alongside refreshing the lane rules.
				racer.waypoint = (byte)-1;
				finishRacer(racer);
				// Only the player's forward steps lower finishedCount, and from 0 it stays 0.
				if (racer == player) {
					finishedCount--;
					if (finishedCount < 0) {
						finishedCount = 0;
					}
				}
			} else {
				// Leaving by the bottom, left or right edge counts as going back. This path calls
				// no finishRacer and never touches bestTrackIndex.
				if (
					racer.y > offsetY + cellOffsets[racer.trackIndex][1] + 128 - 1 ||
					racer.x < offsetX2 + cellOffsets[racer.trackIndex][0] ||
					racer.x > offsetX2 + cellOffsets[racer.trackIndex][0] + 128 - 1
				) {
					racer.trackIndex--;
					if (racer.trackIndex < 0) {
						racer.trackIndex = 0;
					}
					updateLaneRules(racer);
					racer.waypoint = (byte)-1;
				}
			}
			break;
		// Types 1, 6, 10 and 21 exit through the bottom. For example, with offsetY and the piece's
		// y offset both 0, the racer advances once y passes 127.
		case 1:
		case 6:
		case 10:
		case 21:
			if (racer.y > offsetY + cellOffsets[racer.trackIndex][1] + 128 - 1) {
				racer.trackIndex++;
				if (racer.bestTrackIndex + 1 == racer.trackIndex) {
					racer.bestTrackIndex = racer.trackIndex;
				}
				updateLaneRules(racer);
				racer.waypoint = (byte)-1;
				finishRacer(racer);
				if (racer == player) {
					finishedCount--;
					if (finishedCount < 0) {
						finishedCount = 0;
					}
				}
			} else {
				if (
					racer.y < offsetY + cellOffsets[racer.trackIndex][1] ||
					racer.x < offsetX2 + cellOffsets[racer.trackIndex][0] ||
					racer.x > offsetX2 + cellOffsets[racer.trackIndex][0] + 128 - 1
				) {
					racer.trackIndex--;
					if (racer.trackIndex < 0) {
						racer.trackIndex = 0;
					}
					updateLaneRules(racer);
					racer.waypoint = (byte)-1;
				}
			}
			break;
		// Types 2, 5, 7 and 22 exit through the left edge; leaving by the right, top or bottom
		// steps back.
		case 2:
		case 5:
		case 7:
		case 22:
			if (racer.x < offsetX2 + cellOffsets[racer.trackIndex][0]) {
				racer.trackIndex++;
				if (racer.bestTrackIndex + 1 == racer.trackIndex) {
					racer.bestTrackIndex = racer.trackIndex;
				}
				updateLaneRules(racer);
				racer.waypoint = (byte)-1;
				finishRacer(racer);
				if (racer == player) {
					finishedCount--;
					if (finishedCount < 0) {
						finishedCount = 0;
					}
				}
			} else {
				if (
					racer.x > offsetX2 + cellOffsets[racer.trackIndex][0] + 128 - 1 ||
					racer.y < offsetY + cellOffsets[racer.trackIndex][1] ||
					racer.y > offsetY + cellOffsets[racer.trackIndex][1] + 128 - 1
				) {
					racer.trackIndex--;
					if (racer.trackIndex < 0) {
						racer.trackIndex = 0;
					}
					updateLaneRules(racer);
					racer.waypoint = (byte)-1;
				}
			}
			break;
		// Types 3, 9, 11 and 23 exit through the right edge; leaving by the left, top or bottom
		// steps back.
		case 3:
		case 9:
		case 11:
		case 23:
			if (racer.x > offsetX2 + cellOffsets[racer.trackIndex][0] + 128 - 1) {
				racer.trackIndex++;
				if (racer.bestTrackIndex + 1 == racer.trackIndex) {
					racer.bestTrackIndex = racer.trackIndex;
				}
				updateLaneRules(racer);
				racer.waypoint = (byte)-1;
				finishRacer(racer);
				if (racer == player) {
					finishedCount--;
					if (finishedCount < 0) {
						finishedCount = 0;
					}
				}
			} else {
				if (
					racer.x < offsetX2 + cellOffsets[racer.trackIndex][0] ||
					racer.y < offsetY + cellOffsets[racer.trackIndex][1] ||
					racer.y > offsetY + cellOffsets[racer.trackIndex][1] + 128 - 1
				) {
					racer.trackIndex--;
					if (racer.trackIndex < 0) {
						racer.trackIndex = 0;
					}
					updateLaneRules(racer);
					racer.waypoint = (byte)-1;
				}
			}
			break;
		case 15:
		case 14:
		case 13:
		case 12:
			// Crossing tiles: the exit side decides whether to advance, go back or jump to the linked piece.
			if (racer.y < offsetY + cellOffsets[racer.trackIndex][1]) {
				// Going up advances on type 12 and steps back on type 14, while types 13 and 15
				// jump to a linked piece.
				switch (tileTypes[racer.trackIndex]) {
					case 12:
						racer.trackIndex++;
						if (racer.bestTrackIndex + 1 == racer.trackIndex) {
							racer.bestTrackIndex = racer.trackIndex;
						}
						updateLaneRules(racer);
						racer.waypoint = (byte)-1;
						finishRacer(racer);
						if (racer == player) {
							finishedCount--;
							if (finishedCount < 0) {
								finishedCount = 0;
							}
						}
						break;
					case 14:
						racer.trackIndex--;
						if (racer.trackIndex < 0) {
							racer.trackIndex = 0;
						}
						updateLaneRules(racer);
						racer.waypoint = (byte)-1;
						break;
					case 13:
					case 15:
						// The jump picks carSprites entry [0] when the piece after entry [0] is
						// type 14, and entry [1] otherwise. Unlike the other steps, a jump leaves
						// waypoint, bestTrackIndex and finishedCount unchanged and calls no
						// finishRacer.
						if (tileTypes[carSprites[racer.trackIndex][0] + 1] == 14) {
							racer.trackIndex = carSprites[racer.trackIndex][0];
							updateLaneRules(racer);
						} else {
							racer.trackIndex = carSprites[racer.trackIndex][1];
							updateLaneRules(racer);
						}
						break;
				}
			} else {
				// Going down mirrors the top exit: 12 steps back, 14 advances, and 13 or 15 take
				// the other link from the one the top exit would pick.
				if (racer.y > offsetY + cellOffsets[racer.trackIndex][1] + 128 - 1) {
					switch(tileTypes[racer.trackIndex]) {
						case 12:
							racer.trackIndex--;
							if (racer.trackIndex < 0) {
								racer.trackIndex = 0;
							}
							updateLaneRules(racer);
							racer.waypoint = (byte)-1;
							break;
						case 14:
							racer.trackIndex++;
							if (racer.bestTrackIndex + 1 == racer.trackIndex) {
								racer.bestTrackIndex = racer.trackIndex;
							}
							updateLaneRules(racer);
							racer.waypoint = (byte)-1;
							finishRacer(racer);
							if (racer == player) {
								finishedCount--;
								if (finishedCount < 0) {
									finishedCount = 0;
								}
							}
							break;
						case 13:
						case 15:
							if (tileTypes[carSprites[racer.trackIndex][0] + 1] == 14) {
								racer.trackIndex = carSprites[racer.trackIndex][1];
								updateLaneRules(racer);
							} else {
								racer.trackIndex = carSprites[racer.trackIndex][0];
								updateLaneRules(racer);
							}
							break;
					}
				} else {
					// Sideways exits swap the roles: 13 and 15 step along the track, while 12 and
					// 14 jump. The jump chooses by whether the piece after link [0] is type 13.
					if (racer.x < offsetX2 + cellOffsets[racer.trackIndex][0]) {
						switch (tileTypes[racer.trackIndex]) {
							case 12:
							case 14:
								if (tileTypes[carSprites[racer.trackIndex][0] + 1] == 13) {
									racer.trackIndex = carSprites[racer.trackIndex][0];
									updateLaneRules(racer);
								} else {
									racer.trackIndex = carSprites[racer.trackIndex][1];
									updateLaneRules(racer);
								}
								break;
							case 13:
								racer.trackIndex--;
								if (racer.trackIndex < 0) {
									racer.trackIndex = 0;
								}
								updateLaneRules(racer);
								racer.waypoint = (byte)-1;
								break;
							case 15:
								racer.trackIndex++;
								if (racer.bestTrackIndex + 1 == racer.trackIndex) {
									racer.bestTrackIndex = racer.trackIndex;
								}
								updateLaneRules(racer);
								racer.waypoint = (byte)-1;
								finishRacer(racer);
								if (racer == player) {
									finishedCount--;
									if (finishedCount < 0) {
										finishedCount = 0;
									}
								}
								break;
						}
					} else {
						// Going right, 13 advances and 15 steps back. Types 12 and 14 take the
						// opposite link to the one the left exit picks.
						if (racer.x > offsetX2 + cellOffsets[racer.trackIndex][0] + 128 - 1) {
							switch (tileTypes[racer.trackIndex]) {
								case 12:
								case 14:
									if (tileTypes[carSprites[racer.trackIndex][0] + 1] == 13) {
										racer.trackIndex = carSprites[racer.trackIndex][1];
										updateLaneRules(racer);
									} else {
										racer.trackIndex = carSprites[racer.trackIndex][0];
										updateLaneRules(racer);
									}
									break;
								case 13:
									racer.trackIndex++;
									if (racer.bestTrackIndex + 1 == racer.trackIndex) {
										racer.bestTrackIndex = racer.trackIndex;
									}
									updateLaneRules(racer);
									racer.waypoint = (byte)-1;
									finishRacer(racer);
									if (racer == player) {
										finishedCount--;
										if (finishedCount < 0) {
											finishedCount = 0;
										}
									}
									break;
								case 15:
									racer.trackIndex--;
									if (racer.trackIndex < 0) {
										racer.trackIndex = 0;
									}
									updateLaneRules(racer);
									racer.waypoint = (byte)-1;
									break;
							}

						}

					}
				}
			}
			break;
		// Types 16 to 19 only test their advancing edge, and measure it from offsetY or offsetX2
		// alone, without the piece's cellOffsets entry. They have no backward step.
		case 16:
			if (racer.y < offsetY) {
				racer.trackIndex++;
				if (racer.bestTrackIndex + 1 == racer.trackIndex) {
					racer.bestTrackIndex = racer.trackIndex;
				}
				updateLaneRules(racer);
				racer.waypoint = (byte)-1;
				finishRacer(racer);
				if (racer == player) {
					finishedCount--;
					if (finishedCount < 0) {
						finishedCount = 0;
					}
				}
			}
			break;
		case 17:
			// Types 17 and 19 compare against origin + 128, one pixel past the + 127 used for the
			// other types.
			if (racer.y > offsetY + 128) {
				racer.trackIndex++;
				if (racer.bestTrackIndex + 1 == racer.trackIndex) {
					racer.bestTrackIndex = racer.trackIndex;
				}
				updateLaneRules(racer);
				racer.waypoint = (byte)-1;
				finishRacer(racer);
				if (racer == player) {
					finishedCount--;
					if (finishedCount < 0) {
						finishedCount = 0;
					}
				}
			}
			break;
		case 18:
			if (racer.x < offsetX2) {
				racer.trackIndex++;
				if (racer.bestTrackIndex + 1 == racer.trackIndex) {
					racer.bestTrackIndex = racer.trackIndex;
				}
				updateLaneRules(racer);
				racer.waypoint = (byte)-1;
				finishRacer(racer);
				if (racer == player) {
					finishedCount--;
					if (finishedCount < 0) {
						finishedCount = 0;
					}
				}
			}
			break;
		case 19:
			if (racer.x > offsetX2 + 128) {
				racer.trackIndex++;
				if (racer.bestTrackIndex + 1 == racer.trackIndex) {
					racer.bestTrackIndex = racer.trackIndex;
				}
				updateLaneRules(racer);
				racer.waypoint = (byte)-1;
				finishRacer(racer);
				if (racer == player) {
					finishedCount--;
					if (finishedCount < 0) {
						finishedCount = 0;
					}
				}
			}
			break;
		}


		// Keep the direction within the ones the current tile allows.
		if (racer.controlMode == 0) {
			switch (tileTypes[racer.trackIndex]) {
				case 0:
				case 16:
				case 20:
				case 12:
					if (racer.direction != 0 && racer.direction != 7 && racer.direction != 1) {
						racer.direction = 1;
					}
					break;
				case 1:
				case 17:
				case 21:
				case 14:
					if (racer.direction != 4 && racer.direction != 5 && racer.direction != 3) {
						racer.direction = 3;
					}
					break;
				case 2:
				case 15:
				case 18:
				case 22:
					if (racer.direction != 6 && racer.direction != 7 && racer.direction != 5) {
						racer.direction = 5;
					}
					break;
				case 3:
				case 13:
				case 19:
				case 23:
					if (racer.direction != 2 && racer.direction != 1 && racer.direction != 3) {
						racer.direction = 3;
					}
					break;
				// Corner types 4 to 11 work the other way: only the three listed headings are
				// replaced. For example, on type 4 a heading of 5 becomes 7, while 2 is kept.
				case 4:
					if (racer.direction == 6 || racer.direction == 4 || racer.direction == 5) {
						racer.direction = 7;
					}
					break;
				case 5:
					if (racer.direction == 2 || racer.direction == 0 || racer.direction == 1) {
						racer.direction = 7;
					}
					break;
				case 6:
					if (racer.direction == 6 || racer.direction == 0 || racer.direction == 7) {
						racer.direction = 5;
					}
					break;
				case 7:
					if (racer.direction == 2 || racer.direction == 4 || racer.direction == 3) {
						racer.direction = 5;
					}
					break;
				case 8:
					if (racer.direction == 2 || racer.direction == 4 || racer.direction == 3) {
						racer.direction = 1;
					}
					break;
				case 9:
					if (racer.direction == 6 || racer.direction == 0 || racer.direction == 7) {
						racer.direction = 1;
					}
					break;
				case 10:
					if (racer.direction == 2 || racer.direction == 0 || racer.direction == 1) {
						racer.direction = 3;
					}
					break;
				case 11:
					if (racer.direction == 6 || racer.direction == 4 || racer.direction == 5) {
						racer.direction = 3;
					}
					break;
			}
		}

	}

	/**
	 * Rebuilds the cellRules row for the racer's slot from the type of its current piece. The
	 * whole row is first set to -1, so only the 16 entries written below carry values, and a type
	 * with no case leaves the row all -1. Types that share a case get identical rows: for example,
	 * 0 and 1, whose exits in advanceRacer are the top and the bottom.
	 */
	public void updateLaneRules(RaceState racer) {
		// The clearing loop runs over the row's full length, so any entries past index 15 are
		// reset to -1 as well.
		for (int i=0; i < cellRules[racer.slot].length; i++) {
			cellRules[racer.slot][i] = (byte)-1;
		}
		switch (tileTypes[racer.trackIndex]) {
		case 0:
		case 1:
			cellRules[racer.slot][0] = 3;   cellRules[racer.slot][1] = (byte)-1; cellRules[racer.slot][2] = (byte)-1; cellRules[racer.slot][3] = 3;
			cellRules[racer.slot][4] = 3;   cellRules[racer.slot][5] = (byte)-1; cellRules[racer.slot][6] = (byte)-1; cellRules[racer.slot][7] = 3;
			cellRules[racer.slot][8] = 3;   cellRules[racer.slot][9] = (byte)-1; cellRules[racer.slot][10] = (byte)-1; cellRules[racer.slot][11] = 3;
			cellRules[racer.slot][12] = 3;  cellRules[racer.slot][13] = (byte)-1; cellRules[racer.slot][14] = (byte)-1; cellRules[racer.slot][15] = 3;
			break;
		case 2:
		case 3:
			cellRules[racer.slot][0] = 1;   cellRules[racer.slot][1] = 1; cellRules[racer.slot][2] = 1; cellRules[racer.slot][3] = 1;
			cellRules[racer.slot][4] = (byte)-1;   cellRules[racer.slot][5] = (byte)-1; cellRules[racer.slot][6] = (byte)-1; cellRules[racer.slot][7] = (byte)-1;
			cellRules[racer.slot][8] = (byte)-1;   cellRules[racer.slot][9] = (byte)-1; cellRules[racer.slot][10] = (byte)-1; cellRules[racer.slot][11] = (byte)-1;
			cellRules[racer.slot][12] = 1;  cellRules[racer.slot][13] = 1; cellRules[racer.slot][14] = 1; cellRules[racer.slot][15] = 1;
			break;
		case 4:
		case 5:
			cellRules[racer.slot][0] = 0;   cellRules[racer.slot][1] = (byte)-1; cellRules[racer.slot][2] = (byte)-1; cellRules[racer.slot][3] = 3;
			cellRules[racer.slot][4] = (byte)-1;   cellRules[racer.slot][5] = (byte)-1; cellRules[racer.slot][6] = (byte)-1; cellRules[racer.slot][7] = 3;
			cellRules[racer.slot][8] = (byte)-1;   cellRules[racer.slot][9] = (byte)-1; cellRules[racer.slot][10] = (byte)-1; cellRules[racer.slot][11] = 4;
			cellRules[racer.slot][12] = 1;  cellRules[racer.slot][13] = 1; cellRules[racer.slot][14] = 4; cellRules[racer.slot][15] = (byte)-1;
			break;
		case 6:
		case 7:
			cellRules[racer.slot][0] = 1;   cellRules[racer.slot][1] = 1; cellRules[racer.slot][2] = 2; cellRules[racer.slot][3] = (byte)-1;
			cellRules[racer.slot][4] = (byte)-1;   cellRules[racer.slot][5] = (byte)-1; cellRules[racer.slot][6] = (byte)-1; cellRules[racer.slot][7] = 2;
			cellRules[racer.slot][8] = (byte)-1;   cellRules[racer.slot][9] = (byte)-1; cellRules[racer.slot][10] = (byte)-1; cellRules[racer.slot][11] = 3;
			cellRules[racer.slot][12] = 0;  cellRules[racer.slot][13] = (byte)-1; cellRules[racer.slot][14] = (byte)-1; cellRules[racer.slot][15] = 3;
			break;
		case 8:
		case 9:
			cellRules[racer.slot][0] = 3;   cellRules[racer.slot][1] = (byte)-1; cellRules[racer.slot][2] = (byte)-1; cellRules[racer.slot][3] = 0;
			cellRules[racer.slot][4] = 3;   cellRules[racer.slot][5] = (byte)-1; cellRules[racer.slot][6] = (byte)-1; cellRules[racer.slot][7] = (byte)-1;
			cellRules[racer.slot][8] = 2;   cellRules[racer.slot][9] = (byte)-1; cellRules[racer.slot][10] = (byte)-1; cellRules[racer.slot][11] = (byte)-1;
			cellRules[racer.slot][12] = (byte)-1;  cellRules[racer.slot][13] = 2; cellRules[racer.slot][14] = 1; cellRules[racer.slot][15] = 1;
			break;
		case 10:
		case 11:
			cellRules[racer.slot][0] = (byte)-1;   cellRules[racer.slot][1] = 4; cellRules[racer.slot][2] = 1; cellRules[racer.slot][3] = 1;
			cellRules[racer.slot][4] = 4;   cellRules[racer.slot][5] = (byte)-1; cellRules[racer.slot][6] = (byte)-1; cellRules[racer.slot][7] = (byte)-1;
			cellRules[racer.slot][8] = 3;   cellRules[racer.slot][9] = (byte)-1; cellRules[racer.slot][10] = (byte)-1; cellRules[racer.slot][11] = (byte)-1;
			cellRules[racer.slot][12] = 3;  cellRules[racer.slot][13] = (byte)-1; cellRules[racer.slot][14] = (byte)-1; cellRules[racer.slot][15] = 0;
			break;
		// All four crossing types share one row, which sets only entries 0, 3, 12 and 15, each to
		// 0.
		case 12:
		case 13:
		case 14:
		case 15:
			cellRules[racer.slot][0] = 0;   cellRules[racer.slot][1] = (byte)-1; cellRules[racer.slot][2] = (byte)-1; cellRules[racer.slot][3] = 0;
			cellRules[racer.slot][4] = (byte)-1;   cellRules[racer.slot][5] = (byte)-1; cellRules[racer.slot][6] = (byte)-1; cellRules[racer.slot][7] = (byte)-1;
			cellRules[racer.slot][8] = (byte)-1;   cellRules[racer.slot][9] = (byte)-1; cellRules[racer.slot][10] = (byte)-1; cellRules[racer.slot][11] = (byte)-1;
			cellRules[racer.slot][12] = 0;  cellRules[racer.slot][13] = (byte)-1; cellRules[racer.slot][14] = (byte)-1; cellRules[racer.slot][15] = 0;
			break;
		// Types 16 to 23 pair across their groups (16 with 21, 17 with 20, 18 with 23, 19 with
		// 22), unlike the neighbouring pairs used for types 0 to 11.
		case 16:
		case 21:
			cellRules[racer.slot][0] = 3;   cellRules[racer.slot][1] = (byte)-1; cellRules[racer.slot][2] = (byte)-1; cellRules[racer.slot][3] = 3;
			cellRules[racer.slot][4] = 3;   cellRules[racer.slot][5] = (byte)-1; cellRules[racer.slot][6] = (byte)-1; cellRules[racer.slot][7] = 3;
			cellRules[racer.slot][8] = 2;   cellRules[racer.slot][9] = (byte)-1; cellRules[racer.slot][10] = (byte)-1; cellRules[racer.slot][11] = 4;
			cellRules[racer.slot][12] = (byte)-1;  cellRules[racer.slot][13] = 2; cellRules[racer.slot][14] = 4; cellRules[racer.slot][15] = (byte)-1;
			break;
		case 17:
		case 20:
			cellRules[racer.slot][0] = (byte)-1;   cellRules[racer.slot][1] = 4; cellRules[racer.slot][2] = 2; cellRules[racer.slot][3] = (byte)-1;
			cellRules[racer.slot][4] = 4;   cellRules[racer.slot][5] = (byte)-1; cellRules[racer.slot][6] = (byte)-1; cellRules[racer.slot][7] = 2;
			cellRules[racer.slot][8] = 3;   cellRules[racer.slot][9] = (byte)-1; cellRules[racer.slot][10] = (byte)-1; cellRules[racer.slot][11] = 3;
			cellRules[racer.slot][12] = 3;  cellRules[racer.slot][13] = (byte)-1; cellRules[racer.slot][14] = (byte)-1; cellRules[racer.slot][15] = 3;
			break;
		case 18:
		case 23:
			cellRules[racer.slot][0] = 1;   cellRules[racer.slot][1] = 1; cellRules[racer.slot][2] = 2; cellRules[racer.slot][3] = (byte)-1;
			cellRules[racer.slot][4] = (byte)-1;   cellRules[racer.slot][5] = (byte)-1; cellRules[racer.slot][6] = (byte)-1; cellRules[racer.slot][7] = 2;
			cellRules[racer.slot][8] = (byte)-1;   cellRules[racer.slot][9] = (byte)-1; cellRules[racer.slot][10] = (byte)-1; cellRules[racer.slot][11] = 4;
			cellRules[racer.slot][12] = 1;  cellRules[racer.slot][13] = 1; cellRules[racer.slot][14] = 4; cellRules[racer.slot][15] = (byte)-1;
			break;
		case 19:
		case 22:
			cellRules[racer.slot][0] = (byte)-1;   cellRules[racer.slot][1] = 4; cellRules[racer.slot][2] = 1; cellRules[racer.slot][3] = 1;
			cellRules[racer.slot][4] = 4;   cellRules[racer.slot][5] = (byte)-1; cellRules[racer.slot][6] = (byte)-1; cellRules[racer.slot][7] = (byte)-1;
			cellRules[racer.slot][8] = 2;   cellRules[racer.slot][9] = (byte)-1; cellRules[racer.slot][10] = (byte)-1; cellRules[racer.slot][11] = (byte)-1;
			cellRules[racer.slot][12] = (byte)-1;  cellRules[racer.slot][13] = 2; cellRules[racer.slot][14] = 1; cellRules[racer.slot][15] = 1;
			break;
		}
	}

}
