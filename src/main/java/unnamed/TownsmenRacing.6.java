/*
 * Keeps the static state for a MIDlet's menu screens and draws two of them on a 128-pixel-wide
 * canvas: a three-row item list with a strip of picked items, and a table of B.a_3 rows. Every
 * sprite is drawn the same way: a frame goes into spriteFrame, an x into spriteX and a y into
 * spriteY at one slot number, and then drawSprite(graphics, slot) is called.
 * moveListCursor(direction) moves the list cursor listCursor, its window top listTop and its row
 * listRow, which the drawing methods then read. Text too wide to centre scrolls as two copies whose
 * positions persist in titleX1/titleX2 (slot 0) and messageX1/messageX2 (slot 1), so
 * resetTitleScroll(int) or resetMessageScroll() must reset them whenever that text changes.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener {

	private static Vector selections;

	public static G soundManager;
	private static Vector listTargets;
	private static Form form;
	/**
	 * In every row, column 3 equals the row index; drawParts(Graphics, int, int) reads it for row
	 * selectedRacer as a part number.
	 */
	public static byte[][] racerData = {{2, 2, 2, 0, 0, 10},
			{1, 3, 2, 1, 0, 10},
			{3, 1, 2, 2, 0, 10},
			{1, 2, 3, 3, 0, 10},
			{2, 3, 1, 4, 0, 10},
			{3, 3, 3, 5, 0, 10}};
	/**
	 * Column 0 holds text ids used as row names, the same ids widestRacerName measures; column 2
	 * holds the frame that drawRacerCar draws for that row.
	 */
	public static short[][] racerInfo = {{117, 118, 0}, {151, 152, 1}, {8, 9, 2}, {30, 31, 3}, {81, 82, 4}, {76, 77, 5}};
	/**
	 * Pairs of text ids that E() joins as "first: second" for row B.c.
	 */
	public static short[][] itemTexts = {{160, 166},
			{161, 167},
			{162, 168},
			{163, 169},
			{164, 170},
			{165, 171}};

	private static boolean[] spriteNeeded = new boolean[60];
	/**
	 * Per-slot arrays of 60 entries: spriteFrame holds the frame, spriteX the x and spriteY the y,
	 * all written just before drawSprite(graphics, slot).
	 */
	public static byte[] spriteFrame = new byte[60];
	public static short[] spriteX = new short[60];
	public static short[] spriteY = new short[60];
	public static boolean c_6 = false;
	public static boolean drawn = false;
	public static int trackLength;
	public static int scrollY;
	public static int tick = 0;
	public static int visibleTop = -64;
	public static int visibleBottom = 128 + 63;
	public static int indicatorBlink = 4;
	/**
	 * Maps part numbers 0 to 5 onto their sprite slot; 41 is absent because part 1 draws it as a
	 * second sprite.
	 */
	public static byte[] partSlots = {39, 40, 42, 43, 44, 45};
	public static int listCursor = 0;
	public static int listSize = 0;
	public static byte[] listItems;
	/**
	 * Arrow state for the list: 1 at the first entry, 0 at the last, 2 in between, and -1 when
	 * every entry fits in the three visible rows.
	 */
	public static byte listArrows = 1;
	/**
	 * Positions of the two copies of message, read and written back by the text drawer when called
	 * with slot 1.
	 */
	private static int messageX1 = 0;
	private static int messageX2 = 0;
	/**
	 * The same pair for slot 0.
	 */
	private static int titleX1 = 0;
	private static int titleX2 = 0;
	public static String message;
	public static int listTop = 0;
	public static int listRow = 0;
	/**
	 * blinkTimer is a blink counter and blinkSlot the playerCar.a_5 index that blinks in
	 * drawHeldItems(Graphics, int); -1 means none.
	 */
	private static int blinkTimer = -1;
	private static int blinkSlot = -1;
	public static byte animFrame = 0;
	public static int headerLines = 0;
	public static int fittingRows = 0;
	public static int rowGap = 0;
	public static int headerGap = 0;
	public static int tableTop = 0;
	public static byte[] steps = null;
	public static int stepIndex = 0;
	public static int fittingLines;
	public static boolean helpShown = false;
	public static int linesPerPage = 0;
	public static int scrollOffset = 0;
	public static int G = 0;
	public static boolean needsRedraw = false;
	public static byte selectedRacer = -1;
	public static byte heldItem1 = -1;
	public static byte heldItem2 = -1;
	public static A playerCar;
	public static int opponentCount;
	public static boolean championship = false;
	public static boolean o_3 = false;
	public static byte raceNumber;
	public static Font font;

	private static void showItemMessage(int index) {
		setItemMessage(index);
		resetMessageScroll();
	}

	/**
	 * With a positive index, a listItems[listCursor] above 19 goes into the first -1 slot of
	 * playerCar.a_5 as listItems[listCursor] % 20 (23 becomes 3); slots 1 and 2 are mirrored into
	 * heldItem1 and heldItem2 and start a 30-count blink. It returns true even when no slot is
	 * free.
	 */
	public static boolean takeItem(int index) {
		if (index > 0) {
			if (listItems[listCursor] > 19) {
				for (int i = 0; i < playerCar.a_5.length; i++) {
					if (playerCar.a_5[i] == -1) {
						playerCar.a_5[i] = (byte) (listItems[listCursor] % 20);

						if (i == 1) {
							heldItem1 = playerCar.a_5[i];
							blinkTimer = 30;
							blinkSlot = 1;
						} else if (i == 2) {
							heldItem2 = playerCar.a_5[i];
							blinkTimer = 30;
							blinkSlot = 2;
						}
						return true;
					}
				}
				return true;
			} else if (stepIndex == steps.length - 4) {
				return false;
			} else {
				return true;
			}
		} else {
			// A zero or negative index removes slot 2 if it is set, otherwise slot 1.
			if (heldItem2 != -1) {
				heldItem2 = -1;
				playerCar.a_5[2] = -1;
			} else {
				heldItem1 = -1;
				playerCar.a_5[1] = -1;
			}
			return true;
		}
	}

	/**
	 * Puts the list back on its first entry with no scrolling and runs buildItemList() before
	 * showItemMessage(0); the arrow state is 1 only when more than three entries exist.
	 */
	private static void setupItemList() {
		resetTitleScroll(158);
		listCursor = 0;
		listSize = 0;
		listTop = 0;
		listRow = 0;
		buildItemList();

		showItemMessage(listCursor);

		if (listSize > 3) {
			listArrows = 1;
		} else {
			listArrows = -1;
		}
	}

	/**
	 * The first copy starts at 64 and the second at 128 plus the text width, so the second copy
	 * enters from the right edge after the first has moved that far.
	 */
	public static void resetTitleScroll(int index) {
		int textWidth = textWidth(getText(index), font);
		titleX1 = 64;
		titleX2 = 128 + textWidth;
	}

	/**
	 * Same reset as resetTitleScroll(int), applied to message and messageX1/messageX2; it must run
	 * whenever message changes.
	 */
	public static void resetMessageScroll() {
		int textWidth = textWidth(message, font);
		messageX1 = 64;
		messageX2 = 128 + textWidth;
	}

	// Draws the text centred, or as two copies scrolling left when it is too wide (or scrolling is forced).
	public static void drawScrollingText(Graphics graphics, String text, int x, int y, int baseY, int slot, boolean wrap) {
		// Null text draws nothing and leaves the stored positions as they were.
		if (text != null) {
			String str = "";
			int startX = x;
			int startY = y;
			int textWidth = textWidth(text, font);
			graphics.setColor(16777215);
			// Text no wider than 128 is centred and its positions are stored back unmoved; wrap
			// forces scrolling.
			if (textWidth <= 128 && !wrap) {
				graphics.drawString(text, (128 - textWidth) / 2, baseY, Graphics.TOP | Graphics.LEFT);
			} else {
				// Each call moves both copies 8 pixels left. At width 100, startX falls from 64
				// and jumps to 128 once it reaches -200, while startY jumps to 164 once it reaches
				// -164, which keeps the copies apart.
				if (startX <= 0 - textWidth * 2) {
					startX = 128;
				} else {
					startX -= 8;
				}
				if (startY <= 0 - textWidth - 64) {
					startY = textWidth + 64;
				} else {
					startY -= 8;
				}
				int k = 0;
				// Characters are placed at their running widths and drawn only when their left
				// edge lies between -15 and 143, just around the screen.
				for (int i = 0; i < text.length(); k += font.charWidth(text.charAt(i)), i++) {
					if (startX + k > -15 && startX + k < 143) {
						graphics.drawString(str + text.charAt(i), startX + k, baseY, Graphics.TOP | Graphics.LEFT);
					}
					if (startY + k > -15 && startY + k < 143) {
						graphics.drawString(str + text.charAt(i), startY + k, baseY, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
			// Only slots 0 and 1 store positions; with any other slot the text restarts from the
			// given x and y on every call.
			if (slot == 0) {
				titleX1 = startX;
				titleX2 = startY;
			}
			if (slot == 1) {
				messageX1 = startX;
				messageX2 = startY;
			}
			graphics.setColor(0);
		}
	}

	/**
	 * Keeps listCursor equal to listTop + listRow, with listRow in 0..2. With listSize = 5 and
	 * listCursor = 0, pressing down gives listRow = 1, then listRow = 2, then listTop = 1
	 * (listCursor = 3), then listTop = 2 (listCursor = 4); another press leaves everything at
	 * listCursor = 4.
	 */
	public static void moveListCursor(int direction) {
		int next = listCursor;
		int cursorBefore = listCursor;

		// soundManager.b(7) is called only when the cursor can still move that way.
		if (direction == 1) {
			if (next <= listSize - 2) {
				soundManager.b(7);
			}
			next++;

			if (next > listSize - 2) {
				listArrows = 0;
				listCursor = listSize - 1;
			} else {
				listCursor = next;
				listArrows = 2;
			}
			// The window scrolls down only once listRow is on the bottom row and more entries lie
			// below.
			if (listCursor > 2) {
				if (listRow < 2) {
					listRow++;
				} else if (listTop < listSize - 3) {
					listTop++;
				}
			} else if (listRow < listCursor) {
				listRow++;
			}
		} else if (direction == -1) {
			if (next >= 1) {
				soundManager.b(7);
			}
			next--;

			if (next < 1) {
				listArrows = 1;
				listCursor = 0;
			} else {
				listArrows = 2;
				listCursor = next;
			}
			// Going up, the window scrolls back only when listRow is already on the top row.
			if (listCursor < listSize - 3) {
				if (listTop > 0 && listRow == 0) {
					listTop--;
					listRow = 0;
				} else if (listRow > 0) {
					listRow--;
				}
			} else if (listRow > 0) {
				listRow--;
			}
		}

		if (listSize <= 3) {
			listArrows = -1;
		}

		// showItemMessage(listCursor) runs only on a real move, so pressing at either end leaves
		// the message scroll where it is.
		if (cursorBefore != listCursor) {
			showItemMessage(listCursor);
		}
	}

	/**
	 * Draws each filled playerCar.a_5 entry at 12-pixel steps, skipping -1 entries without leaving
	 * a gap: slot 32 with frame 0 sits behind slot 30 with the stored frame.
	 */
	private static void drawHeldItems(Graphics graphics, int offset) {
		int i, slotIndex = 0;
		for (i = 0; i < playerCar.a_5.length; i++) {
			if (playerCar.a_5[i] != -1) {
				// the slot that was just filled blinks while its timer runs
				if (i != blinkSlot || i == blinkSlot && blinkTimer % 4 != 0) {

					// With font height 12, (87 - 26) / 2 = 30, plus 22 gives 52, minus 12 gives a
					// y of 40 before the offset.
					spriteX[32] = (short) (0 + 12 * slotIndex);
					spriteY[32] = (short) (((87 - TownsmenRacing.font.getHeight() - 4 - 10) / 2 + TownsmenRacing.font.getHeight() + 4 + 6) - 12 + 0 - offset);
					spriteFrame[32] = 0;
					drawSprite(graphics, 32);

					spriteX[30] = (short) (0 + 12 * slotIndex);
					spriteY[30] = (short) (((87 - TownsmenRacing.font.getHeight() - 4 - 10) / 2 + TownsmenRacing.font.getHeight() + 4 + 6) - 12 + 0 - offset);
					spriteFrame[30] = playerCar.a_5[i];
					drawSprite(graphics, 30);

				}

				slotIndex++;
			}
		}
	}

	/**
	 * Draws rows listItems[listTop] to listItems[listTop + 2], 22 pixels apart at x 76; row listRow
	 * gets highlight frame 0 and the others frame 1. Three entries are read whatever listSize is,
	 * so listItems needs at least listTop + 3 entries.
	 */
	private static void drawItemList(Graphics graphics, int offset) {
		int i;
		int slotIndex = 0;

		for (i = listTop; i < 3 + listTop; i++) {
			int rowY = (87 - TownsmenRacing.font.getHeight() - 4 - 10) / 2 + TownsmenRacing.font.getHeight() + 4 + 6 - 8 + 0 - offset + 22 * slotIndex;

			spriteFrame[58] = (byte) ((listRow == i - listTop) ? 0 : 1);
			spriteX[58] = 76;
			spriteY[58] = (short) rowY;
			drawSprite(graphics, 58);

			// Values of 20 and above draw frame value % 20. Values below 20 add 6 and get slot 37
			// on top, so 3 draws frame 9 and 23 draws frame 3.
			spriteFrame[30] = (byte) ((listItems[i] % 20) + (listItems[i] < 20 ? 6 : 0));
			spriteX[30] = 76 + 2;
			spriteY[30] = (short) rowY;
			drawSprite(graphics, 30);

			if (listItems[i] < 20) {
				spriteFrame[37] = 0;
				spriteX[37] = 76 + 13;
				spriteY[37] = (short) rowY;
				drawSprite(graphics, 37);
				slotIndex++;
			} else {
				slotIndex++;
			}
		}

		// Passes listArrows with y values 5 above the first row and 61 below it, which is three
		// 22-pixel rows plus 5, minus 10.
		drawArrows(graphics, listArrows, 79, (87 - TownsmenRacing.font.getHeight() - 4 - 10) / 2 + TownsmenRacing.font.getHeight() + 4 + 6 - 8 + 0 - 5 - offset,
				(87 - TownsmenRacing.font.getHeight() - 4 - 10) / 2 + TownsmenRacing.font.getHeight() + 4 + 6 - 8 + 0 + 66 + 5 - 10 - offset, 9, 5);
	}

	/**
	 * Draws slot 38 and then slot 57 with frame 0, then slot index on top with
	 * racerInfo[slotIndex][2] as its frame, so slotIndex must be 0..5.
	 */
	private static void drawRacerCar(Graphics graphics, int index, int slotIndex, int x, int y) {
		short frame = racerInfo[slotIndex][2];

		spriteFrame[38] = 0;
		spriteX[38] = (short) x;
		spriteY[38] = (short) y;
		drawSprite(graphics, 38);

		spriteFrame[57] = 0;
		spriteX[57] = (short) x;
		spriteY[57] = (short) y;
		drawSprite(graphics, 57);

		spriteFrame[index] = (byte) frame;
		spriteX[index] = (short) x;
		spriteY[index] = (short) y;
		drawSprite(graphics, index);
	}

	public static void drawItemScreen(Graphics graphics, int heading, int colour, int backgroundColor) {
		drawHeader(graphics, heading, colour);

		graphics.setColor(backgroundColor);
		graphics.fillRect(0, TownsmenRacing.font.getHeight() + 4, 128, 127);

		// Half the font height lifts the playerCar.d sprite and its parts, and the same half shifts
		// the list and the strip.
		int half = (TownsmenRacing.font.getHeight() + 0) / 2;
		drawRacerCar(graphics, 35, playerCar.d, 0, (87 - TownsmenRacing.font.getHeight() - 4 - 10) / 2 + TownsmenRacing.font.getHeight() + 4 + 6 - half);

		drawParts(graphics, 0, (87 - TownsmenRacing.font.getHeight() - 4 - 10) / 2 + TownsmenRacing.font.getHeight() + 4 + 6 - half);

		drawBar(graphics);
		drawItemList(graphics, half);
		drawHeldItems(graphics, half);

		if (listItems[listCursor] < 20) {
			graphics.setColor(255, 0, 0);
		} else {
			graphics.setColor(16777215);
		}

		// Passing true makes message scroll even when it would fit.
		drawScrollingText(graphics, message, messageX1, messageX2, 127 - font.getHeight() - 2 - 10, 1, true);
		drawBarCursor(graphics);

		// When helpShown is set, needsRedraw is set before drawTextList(graphics, false) is called
		// last.
		if (helpShown) {
			needsRedraw = true;
			drawTextList(graphics, false);
		}
	}

	/**
	 * Draws the part from row selectedRacer of racerData and the parts in heldItem1 and heldItem2,
	 * skipping -1, 0 and 2. selectedRacer must be 0..5 because it indexes racerData.
	 */
	public static void drawParts(Graphics graphics, int x, int y) {
		if (racerData[selectedRacer][3] != 0 && racerData[selectedRacer][3] != 2) {
			drawPart(graphics, selectedRacer, racerData[selectedRacer][3], x, y);
		}
		if (heldItem1 != -1 && heldItem1 != 0 && heldItem1 != 2) {
			drawPart(graphics, selectedRacer, heldItem1, x, y);
		}
		if (heldItem2 != -1 && heldItem2 != 0 && heldItem2 != 2) {
			drawPart(graphics, selectedRacer, heldItem2, x, y);
		}
	}

	/**
	 * Part p is offset by partOffsets[car][2p] and partOffsets[car][2p + 1], so part 3 uses columns
	 * 6 and 7. Part 1 also draws slot 41 from columns 12 and 13, and every sprite here uses frame
	 * animFrame.
	 */
	public static void drawPart(Graphics graphics, int car, int part, int x, int y) {
		spriteFrame[partSlots[part]] = animFrame;
		spriteX[partSlots[part]] = (short) (x + 0 + partOffsets[car][part * 2 + 0]);
		spriteY[partSlots[part]] = (short) (y + 0 + partOffsets[car][part * 2 + 1]);
		drawSprite(graphics, partSlots[part]);

		if (part == 1) {
			spriteFrame[41] = animFrame;
			spriteX[41] = (short) (x + 0 + partOffsets[car][12]);
			spriteY[41] = (short) (y + 0 + partOffsets[car][12 + 1]);
			drawSprite(graphics, 41);
		}
	}

	// Widest of the six car names.
	public static int widestRacerName() {
		// These ids are column 0 of racerInfo, so the result sets the width of the name column in
		// drawTable(Graphics).
		String label = getText(117);
		int widest = font.stringWidth(label);
		label = getText(151);
		widest = widest > font.stringWidth(label) ? widest : font.stringWidth(label);
		label = getText(30);
		widest = widest > font.stringWidth(label) ? widest : font.stringWidth(label);
		label = getText(8);
		widest = widest > font.stringWidth(label) ? widest : font.stringWidth(label);
		label = getText(81);
		widest = widest > font.stringWidth(label) ? widest : font.stringWidth(label);
		label = getText(76);
		return widest > font.stringWidth(label) ? widest : font.stringWidth(label);
	}

	/**
	 * Lays out the table for drawTable(Graphics) in a band of 127 - (height + 4) - 10. With font
	 * height 12 the band is 101 and fittingRows = 8 rows fit, so headerLines = 2,
	 * rowGap = 29 / 6 = 4 and headerGap = 4.
	 */
	public static void layoutTable() {
		int b1 = font.getHeight();
		resetTitleScroll(125);
		setBarActions(4);
		rowGap = 0;

		int cursorSpacing;

		if (font.getHeight() - 0 > 0) {
			cursorSpacing = font.getHeight();
			fittingRows = (127 - (font.getHeight() + 4) - 10) / cursorSpacing;
		} else {
			cursorSpacing = 0;
			fittingRows = (127 - (font.getHeight() + 4) - 10) / 0;
		}

		// headerLines counts header lines: 0 when fittingRows is 4, 1 above 4, 2 above 5. A
		// fittingRows below 4 leaves headerLines as it was.
		if (fittingRows == 4) {
			headerLines = 0;
		}
		if (fittingRows > 4) {
			headerLines = 1;
		}
		if (fittingRows > 5) {
			headerLines = 2;
		}

		rowGap = (127 - (font.getHeight() + 4) - 10 - (4 + headerLines) * cursorSpacing) / (4 + headerLines);

		// The row gap rowGap is capped at 4; any surplus becomes a header gap headerGap of 5 or 6.
		if (rowGap > 4) {
			headerGap = 4 + (rowGap - 4 > 4 ? 2 : 1);
			rowGap = 4;
		} else {
			headerGap = rowGap;
		}

		int rowSpacing = cursorSpacing + rowGap;

		// Without championship there is one header line fewer. In the font-height-12 example
		// headerLines becomes 1 and tableTop = 45 / 2 + 6 = 28.
		if (headerLines > 0 && !championship) {
			headerLines--;
		}
		if (font.getHeight() - 0 > 0) {
			tableTop = ((127 + (font.getHeight() + 4) - 10) - (headerGap * headerLines) - (4 + headerLines) * rowSpacing + rowGap - rowGap - headerGap) / 2
					+ (rowGap + headerGap) / 4 * 3;
		} else {
			tableTop = ((127 + (font.getHeight() + 4) - 10) - (headerGap + b1) * headerLines - 4 * rowSpacing + rowGap - rowGap - headerGap - 2) / 2
					+ (rowGap + headerGap + 2) / 4 * 3;
		}
	}

	/**
	 * Rows sit i2 (font height + rowGap) apart, header bands are i3 = i2 + headerGap tall, and the
	 * first row starts at tableTop + i3 * headerLines. With championship every B.a_3 row is shown
	 * along with B.a_3[row][1]; otherwise four rows are shown, and rows past opponentCount read
	 * "---".
	 */
	public static void drawTable(Graphics graphics) {

		int i = 0;
		String str = null;
		int i1 = -1;

		int smallFontHeight = TownsmenRacing.font.getHeight();
		int maxLabelW = widestRacerName();
		int baseY = tableTop;

		int i2;
		if (font.getHeight() - 0 > 0) {
			i2 = smallFontHeight + rowGap;
		} else {
			i2 = 0 + rowGap;
			i1 = (i2 - smallFontHeight) / 2 + 0;
		}

		int i3 = i2 + headerGap;

		if (headerLines != 2 && headerLines != 1) {
			graphics.setColor(45056);
			graphics.fillRect(0, TownsmenRacing.font.getHeight() + 4, 128, baseY - (TownsmenRacing.font.getHeight() + 4) - 2);
			graphics.setColor(0);
			graphics.drawLine(0, TownsmenRacing.font.getHeight() + 4, 128, TownsmenRacing.font.getHeight() + 4);
			graphics.drawLine(0, baseY - 2 - 1, 128, baseY - 2 - 1);
		} else {
			int unknownWidth2 = 0;
			String itemText;

			if (championship) {
				// Any raceNumber other than 10 gives "(raceNumber + 1). " followed by text 18 +
				// raceNumber or text 123, depending on o_3, so raceNumber = 2 starts with "3. ".
				if (raceNumber != 10) {
					if (o_3) {
						itemText = (raceNumber + 1) + ". " + getText(18 + raceNumber);
					} else {
						itemText = (raceNumber + 1) + ". " + getText(123);
					}
					str = "";
				} else {
					itemText = getText(32);
					str = "";
				}
				unknownWidth2 = font.stringWidth("");
			} else {
				itemText = getText(157);
			}

			int i5 = font.stringWidth(itemText) + 5;
			i = (128 - i5 - unknownWidth2) / 2 + 0;

			graphics.setColor(45056);
			graphics.fillRect(0, TownsmenRacing.font.getHeight() + 4, 128, baseY - (TownsmenRacing.font.getHeight() + 4) - 2);
			graphics.setColor(0);
			graphics.drawLine(0, TownsmenRacing.font.getHeight() + 4, 128, TownsmenRacing.font.getHeight() + 4);

			int barY;
			// The bar sits headerGap above baseY unless that would reach the top bar.
			if (baseY - 2 - headerGap - (TownsmenRacing.font.getHeight() + 4) > 0) {
				barY = baseY - headerGap;
			} else {
				barY = TownsmenRacing.font.getHeight() + 4;
			}

			graphics.setColor(3407616);
			graphics.fillRect(0, barY, 128, i3 + headerGap - 2);
			graphics.setColor(0);
			graphics.drawLine(0, barY - 1, 128, barY - 1);
			if (headerLines == 1) {
				graphics.setColor(0);
				graphics.drawLine(0, baseY + i3 - 2 - 1, 128, baseY + i3 - 2 - 1);
			}

			graphics.setColor(16777215);
			graphics.drawString(itemText, i, baseY + 0, Graphics.TOP | Graphics.LEFT);

			if (championship) {
				graphics.drawString(str, i + i5, baseY, Graphics.TOP | Graphics.LEFT);
			}
		}

		if (championship) {
			// Text 107 is centred over the widest name, or left-aligned at 4 when it is wider.
			// Text 116 is centred in the remaining space, and i becomes its centre, so values
			// drawn with a TOP | HCENTER anchor line up under it.
			if (headerLines == 2) {
				String str1 = getText(107);
				int labelWidth = font.stringWidth(str1);
				int span = 0 + maxLabelW;
				int labelX;
				int columnEnd;
				if (span < labelWidth) {
					labelX = 4;
					columnEnd = 4 + labelWidth;
				} else {
					labelX = 4 + (0 + maxLabelW - labelWidth) / 2;
					columnEnd = 4 + span;
				}

				graphics.setColor(3407616);
				graphics.fillRect(0, baseY + i3 - 2, 128, i3);
				graphics.setColor(0);
				graphics.drawLine(0, baseY + i3 * 2 - 2 - 1, 128, baseY + i3 * 2 - 2 - 1);
				graphics.setColor(16777215);
				graphics.drawString(str1, labelX, baseY + i3 + 0, Graphics.TOP | Graphics.LEFT);

				String str2 = getText(116);
				int i4 = font.stringWidth(str2);

				int i5 = columnEnd + (128 - columnEnd - i4) / 2 + 0;
				graphics.drawString(str2, i5, baseY + i3 + 0, Graphics.TOP | Graphics.LEFT);
				i = i5 + i4 / 2;
			} else {
				i = (132 + maxLabelW) / 2 + 0;
			}
		}

		int i2a = baseY + i3 * headerLines;
		// Every odd row gets a stripe.
		for (int index = 0; index < B.a_3.length; index++) {
			if (index % 2 != 0) {
				graphics.setColor(3407616);
				graphics.fillRect(0, i2a - 2 + i2 * index, 128, i2);
			}
		}

		int b;
		if (championship) {
			b = B.a_3.length;
		} else {
			b = 4;
		}
		if (!championship) {
			i = (128 - maxLabelW) / 2;
		}

		for (int row = 0; row < b; row++) {
			String itemText;
			if (championship) {
				itemText = getText(racerInfo[B.a_3[row][0]][0]);
			} else {
				if (row <= opponentCount) {
					itemText = getText(racerInfo[B.a_3[row][0]][0]);
				} else {
					itemText = null;
				}
			}
			int color;
			// The row whose B.a_3[row][0] equals selectedRacer is drawn in 16735653, all others in
			// black.
			if (B.a_3[row][0] == selectedRacer) {
				color = 16735653;
			} else {
				color = 0;
			}
			if (championship) {
				graphics.setColor(color);
				graphics.drawString(itemText, 4, i2a + i1 + i2 * row, Graphics.TOP | Graphics.LEFT);
				graphics.setColor(color);
				graphics.drawString("" + B.a_3[row][1], i, i2a + i1 + i2 * row, Graphics.TOP | Graphics.HCENTER);
			} else {
				if (row <= opponentCount) {
					graphics.setColor(color);
					graphics.drawString(itemText, i + 0 + 0, i2a + i1 + i2 * row, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.setColor(color);
					graphics.drawString("---", i + 0 + 0, i2a + i1 + i2 * row, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// Fills from the end of the table down to 11 pixels above the bottom and closes the area
		// with lines.
		graphics.setColor(45056);
		graphics.fillRect(0, i2a + i2 * B.a_3.length - 2, 128,
				127 - (i2a + i2 * B.a_3.length - 2 + 10) - 1);
		graphics.setColor(0);
		graphics.drawLine(0, i2a + i2 * B.a_3.length - 2, 128, i2a + i2 * B.a_3.length - 2);
		graphics.drawLine(0, 127 - 12, 128, 127 - 12);
	}

	public static void drawTableScreen(Graphics graphics, int heading, int colour, int backgroundColor) {

		drawHeader(graphics, heading, colour);

		// When c_6 and drawn are both set, only drawHeader(graphics, heading, colour) is drawn.
		if (c_6 && drawn) {
			return;
		}

		graphics.setColor(backgroundColor);
		graphics.fillRect(0, font.getHeight() + 4, 128, 127);
		drawTable(graphics);

		drawBar(graphics);

		if (helpShown) {
			needsRedraw = true;
			drawTextList(graphics, false);
		}
	}

	private static void E() {
		// B.c must be 0..5 because it indexes itemTexts.
		message = getText(itemTexts[B.c][0]) + ": " + getText(itemTexts[B.c][1]);
		resetMessageScroll();
	}

	private static void F() {
		// A B.c of -1 leaves message unchanged; the slot-0 scroll always restarts for text 174.
		if (B.c != -1) {
			E();
		}

		resetTitleScroll(174);
	}

}
