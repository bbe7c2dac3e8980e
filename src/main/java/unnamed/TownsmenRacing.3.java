/*
 * Draws one frame of a top-down track scene: drawTrack fills the background and walks the track
 * pieces in pieceOrigins, drawing each visible 4x4 piece cell by cell, and drawCars draws every car
 * with its effects in an order read back from carPlacing. Both share one per-slot sprite state:
 * spriteFrame holds a frame number, spriteX and spriteY a position, and spriteTable supplies five
 * bytes per slot (image index into images, cell width, cell height, x offset, y offset) from which
 * each draw derives its clip and source shift. scrollX and scrollY are added to all track
 * coordinates as a scroll offset. The tick is advanced once per drawTrack call and read by
 * drawCars for the animation under playerCar.
 */
package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener {

	private static Vector screenStack;
	public static boolean paused;
	public static G soundManager;
	/**
	 * Rows are indexed by a car's d; column 4 is the sprite slot for the car body and column 5 the
	 * slot for its second layer.
	 */
	public static byte[][] racerData = { { 2, 2, 2, 0, 0, 10 }, { 1, 3, 2, 1, 0, 10 }, { 3, 1, 2, 2, 0, 10 }, { 1, 2, 3, 3, 0, 10 }, { 2, 3, 1, 4, 0, 10 }, { 3, 3, 3, 5, 0, 10 } };
	public static short[][] c_2 = { { 136, 142 }, { 137, 143 }, { 138, 144 }, { 139, 145 }, { 140, 146 }, { 141, 147 } };
	public static short[][] d = { { 87, 93 }, { 88, 94 }, { 89, 95 }, { 90, 96 }, { 91, 97 }, { 92, 98 } };
	/**
	 * Sixty images, selected through the first byte of a slot's spriteTable entry; spriteFrame,
	 * spriteX and spriteY hold the frame and x, y for the same sixty slots.
	 */
	public static Image[] images = new Image[60];
	public static byte[] spriteFrame = new byte[60];
	public static short[] spriteX = new short[60];
	public static short[] spriteY = new short[60];
	/**
	 * trackLength is the number of pieces drawTrack walks, and cellsPerPiece the number of cells
	 * per piece; the cell layouts write up to index 15, so cellsPerPiece must be at least 16.
	 */
	public static int trackLength;
	public static int cellsPerPiece;
	public static int scrollX;
	public static int scrollY;
	/**
	 * Per-piece origin before the scrollX, scrollY offset; drawTrack reads pieceOrigins[piece + 1],
	 * so it needs trackLength + 1 rows.
	 */
	public static int[][] pieceOrigins;
	/**
	 * Animation tick, advanced and wrapped in drawTrack and halved in drawCars to pick a frame.
	 */
	public static int tick = 0;
	/**
	 * Exclusive visible window for piece and cell origins: -64 < x < 192 and -64 < y < 191, which
	 * reaches one 64-pixel piece beyond each edge of the 128 by 127 area.
	 */
	public static int visibleLeft = -64;
	public static int visibleRight = 192;
	public static int visibleTop = -64;
	public static int visibleBottom = 191;
	public static boolean scrollStarted = false;
	public static int indicatorBlink = 4;
	/**
	 * For pieces of type 12 to 15, a non-negative crossings[piece][0] plus one names the piece
	 * whose tile codes fill this piece's empty cells.
	 */
	public static byte[][] crossings;
	public static int racerCursor = 0;
	public static int racerCount = 0;
	public static int listCursor = 0;
	public static int listSize = 0;
	public static byte animCounter = 0;
	public static byte animFrame = 0;
	public static int headerLines = 0;
	public static int barCursor = 0;
	public static byte selectedRacer = -1;
	/**
	 * Type of each piece, 0 to 23 in the switches of drawTrack; its length also marks which piece
	 * is last for the guardrails.
	 */
	public static byte[] trackTiles;
	/**
	 * Tile code per piece and cell; a negative value means no tile in that cell.
	 */
	public static byte[][] cellItems;
	/**
	 * Row of themes in use: column 1 is the track tile slot, column 2 the border slot, column 3 the
	 * tick divisor (0 counts as 2).
	 */
	public static byte theme = 0;
	public static int[][] themes = { { 1, 3, 2, 2, 30532, 4980593 }, { 18, 20, 23, 0, 11970149, 16763786 }, { 19, 21, 24, 0, 42239, 9109502 } };
	public static A playerCar;
	public static A[] opponents;
	/**
	 * Scratch values from e's drift step: offset inside the piece, cell column and row, and the
	 * combined cell index.
	 */
	public static int J;
	public static int K;
	public static byte o_2;
	public static byte p_2;
	public static byte q_3;
	public static int opponentCount;
	/**
	 * Frame sequence for the overlay in drawCars, stepped by each car's g.
	 */
	public static byte[] s_3 = { 0, 0, 0, 1, 0, 0, 1, 2, 1 };

	private static void drawTrack(Graphics graphics) {
		// green background
		graphics.setColor(306432);
		graphics.fillRect(0, 0, 128, 127);

		TownsmenRacing.tick++;
		// Wrap length is the divisor times 2 when theme is 0; with themes[0][3] = 2 the tick runs
		// 0..3, so drawCars shows frames 0,0,1,1; with theme = 1 the 0 divisor becomes 2 and the
		// tick runs 0..1.
		if (TownsmenRacing.tick >= (theme == 0 ? 2 : 1) * (themes[theme][3] == 0 ? 2 : themes[theme][3])) TownsmenRacing.tick = 0;

		// draw track pieces
		int baseX = scrollX;
		int baseY = scrollY;
		int startX = baseX;
		int startY = baseY;
		int piece = 0;
		byte[] cellFrames = new byte[cellsPerPiece];
		while (piece < trackLength) {
			int endX = pieceOrigins[piece + 1][0] + scrollX;
			int endY = pieceOrigins[piece + 1][1] + scrollY;
			// The visibility test uses only the piece's origin; a piece that fails it skips all
			// drawing and only moves the cursor to the next origin.
			if ((startX > visibleLeft) && (startX < visibleRight) && (startY > visibleTop) && (startY < visibleBottom)) {
				
				// border frame for each cell of the 4x4 piece, -1 = none
				for (int i = 0; i < cellFrames.length; i++) cellFrames[i] = -1;
				switch (trackTiles[piece]) {

					case 0:
					case 1:
						cellFrames[0] = 3;
						cellFrames[3] = 3;
						cellFrames[4] = 3;
						cellFrames[7] = 3;
						cellFrames[8] = 3;
						cellFrames[11] = 3;
						cellFrames[12] = 3;
						cellFrames[15] = 3;
						break;

					case 2:
					case 3:
						cellFrames[0] = 1;
						cellFrames[1] = 1;
						cellFrames[2] = 1;
						cellFrames[3] = 1;
						cellFrames[12] = 1;
						cellFrames[13] = 1;
						cellFrames[14] = 1;
						cellFrames[15] = 1;
						break;

					case 4:
					case 5:
						cellFrames[0] = 0;
						cellFrames[3] = 3;
						cellFrames[7] = 3;
						cellFrames[11] = 4;
						cellFrames[12] = 1;
						cellFrames[13] = 1;
						cellFrames[14] = 4;
						break;

					case 6:
					case 7:
						cellFrames[0] = 1;
						cellFrames[1] = 1;
						cellFrames[2] = 2;
						cellFrames[7] = 2;
						cellFrames[11] = 3;
						cellFrames[12] = 0;
						cellFrames[15] = 3;
						break;

					case 8:
					case 9:
						cellFrames[0] = 3;
						cellFrames[3] = 0;
						cellFrames[4] = 3;
						cellFrames[8] = 2;
						cellFrames[13] = 2;
						cellFrames[14] = 1;
						cellFrames[15] = 1;
						break;

					case 10:
					case 11:
						cellFrames[1] = 4;
						cellFrames[2] = 1;
						cellFrames[3] = 1;
						cellFrames[4] = 4;
						cellFrames[8] = 3;
						cellFrames[12] = 3;
						cellFrames[15] = 0;
						break;

					case 12:
					case 13:
					case 14:
					case 15:
						cellFrames[0] = 0;
						cellFrames[3] = 0;
						cellFrames[12] = 0;
						cellFrames[15] = 0;
						break;

					case 16:
					case 21:
						cellFrames[0] = 3;
						cellFrames[3] = 3;
						cellFrames[4] = 3;
						cellFrames[7] = 3;
						cellFrames[8] = 2;
						cellFrames[11] = 4;
						cellFrames[13] = 2;
						cellFrames[14] = 4;
						break;

					case 17:
					case 20:
						cellFrames[1] = 4;
						cellFrames[2] = 2;
						cellFrames[4] = 4;
						cellFrames[7] = 2;
						cellFrames[8] = 3;
						cellFrames[11] = 3;
						cellFrames[12] = 3;
						cellFrames[15] = 3;
						break;

					case 18:
					case 23:
						cellFrames[0] = 1;
						cellFrames[1] = 1;
						cellFrames[2] = 2;
						cellFrames[7] = 2;
						cellFrames[11] = 4;
						cellFrames[12] = 1;
						cellFrames[13] = 1;
						cellFrames[14] = 4;
						break;

					case 19:
					case 22:
						cellFrames[1] = 4;
						cellFrames[2] = 1;
						cellFrames[3] = 1;
						cellFrames[4] = 4;
						cellFrames[8] = 2;
						cellFrames[13] = 2;
						cellFrames[14] = 1;
						cellFrames[15] = 1;
						break;
					default:
						break;
				}

				// baseX and baseY track the top-left of the current 16-pixel cell, and each cell
				// is tested for visibility on its own.
				for (int i = 0; i < cellsPerPiece; i++) {
					if ((baseX > visibleLeft) && (baseX < visibleRight) && (baseY > visibleTop) && (baseY < visibleBottom)) {
						// guardrails on the first and last piece only
						if ((piece == 0) || ((piece == (trackTiles.length - 1)))) {

							int xOffset = 0;
							int yOffset = 0;
							int xChange = 0;
							int yChange = 0;
							boolean goForIt = false;

							switch (trackTiles[piece]) {

								case 16:
								case 21:
									xOffset = 0;
									yOffset = 0;
									xChange = 4;
									yChange = 0;
									if ((i >= 0) && (i <= 3)) goForIt = true;
									break;

								case 17:
								case 20:
									xOffset = 0;
									yOffset = 12;
									xChange = 4;
									yChange = 0;
									if ((i >= 12) && (i <= 15)) goForIt = true;
									break;

								case 18:
								case 23:
									xOffset = 0;
									yOffset = 0;
									xChange = 0;
									yChange = 4;
									if ((i == 0) || (i == 4) || (i == 8) || (i == 12)) goForIt = true;
									break;

								case 19:
								case 22:
									xOffset = 12;
									yOffset = 0;
									xChange = 0;
									yChange = 4;
									if ((i == 3) || (i == 7) || (i == 11) || (i == 15)) goForIt = true;
									break;
								default:
									break;
							}

							if (goForIt) {
								// Slot 34 is reused for all four posts, so frame and position are
								// rewritten before each call to drawSprite.
								spriteFrame[34] = 0;
								spriteX[34] = (short) (baseX + xOffset);
								spriteY[34] = (short) (baseY + yOffset);
								drawSprite(graphics, 34);

								spriteFrame[34] = 0;
								spriteX[34] = (short) (baseX + xOffset + xChange);
								spriteY[34] = (short) (baseY + yOffset + yChange);
								drawSprite(graphics, 34);

								spriteFrame[34] = 0;
								spriteX[34] = (short) (baseX + xOffset + (2 * xChange));
								spriteY[34] = (short) (baseY + yOffset + (2 * yChange));
								drawSprite(graphics, 34);

								spriteFrame[34] = 0;
								spriteX[34] = (short) (baseX + xOffset + (3 * xChange));
								spriteY[34] = (short) (baseY + yOffset + (3 * yChange));
								drawSprite(graphics, 34);
							}
						}

						// draw normal track
						int fillPiece = piece;
						// For types 12 to 15, a cell with no tile of its own takes the tile code
						// from the piece that crossings names.
						if ((trackTiles[piece] >= 12) && (trackTiles[piece] <= 15) && (crossings[piece][0] >= 0)) {
							fillPiece = crossings[piece][0] + 1;
						}

						if ((cellItems[piece][i] >= 0) || (cellItems[fillPiece][i] >= 0)) {
							
							int frameID = themes[theme][1];
							int where = 0;
							if (cellItems[piece][i] >= 0) {
								where = cellItems[piece][i];
							} else {
								where = cellItems[fillPiece][i];
							}
							int offsetX = 0;
							int offsetY = 0;
							
							// Codes 23 and up select slot 30 with frame code - 23, codes 12 to 22
							// select slot 5 with frame code - 12, and both are shifted 2 pixels;
							// lower codes use the theme slot and are halved by the next step. For
							// example, 25 gives slot 30 frame 2, 14 gives slot 5 frame 2, and 7
							// gives the theme slot frame 3.
							if (where >= 23) {
								frameID = 30;
								if (cellItems[piece][i] >= 0) {
									where = cellItems[piece][i] - 12 - 11;
								} else {
									where = cellItems[fillPiece][i] - 12 - 11;
								}
								offsetX = 2;
								offsetY = 2;
							} else if (where >= 12) {
								frameID = 5;
								if (cellItems[piece][i] >= 0) {
									where = cellItems[piece][i] - 12;
								} else {
									where = cellItems[fillPiece][i] - 12;
								}
								offsetX = 2;
								offsetY = 2;
							}
							if (frameID == themes[theme][1]) where /= 2;

							int frameBase = frameID * 5;
							byte cellWidth = spriteTable[frameBase + 1];
							byte cellHeight = spriteTable[frameBase + 2];
							// Frames are laid out row by row on the sheet; with an image 64 wide
							// and cells 16 wide, frame 6 is column 2, row 1, and the row is taken
							// modulo the rows on the sheet.
							int tilesPerRow = images[spriteTable[frameBase + 0]].getWidth() / cellWidth;
							int tilesPerCol = images[spriteTable[frameBase + 0]].getHeight() / cellHeight;
							spriteFrame[frameID] = (byte) where;
							spriteX[frameID] = (short) (baseX + offsetX);
							spriteY[frameID] = (short) (baseY + offsetY);
							int drawX = spriteX[frameID] + spriteTable[frameBase + 3];
							int drawY = spriteY[frameID] + spriteTable[frameBase + 4];
							int tileCol = spriteFrame[frameID] % tilesPerRow;
							int tileRow = (spriteFrame[frameID] / tilesPerRow) % tilesPerCol;

							// The clip exposes one cell, and the whole image is shifted so that
							// the chosen cell lands at drawX, drawY.
							graphics.setClip(drawX, drawY, cellWidth, cellHeight);
							graphics.drawImage(images[spriteTable[frameBase + 0]], drawX - tileCol * cellWidth, drawY - tileRow * cellHeight, Graphics.TOP | Graphics.LEFT);
						}

						// draw the border of this cell
						if (cellFrames[i] > -1) {
							// Border sprites are nudged by their frame and cell: frame 1 on the
							// bottom row moves down 8, frame 3 moves 7 right on the right column
							// and 1 left elsewhere, and frame 0 shifts to whichever corner it sits
							// in.
							int borderOffX = 0;
							int borderOffY = 0;
							if (cellFrames[i] == 1) {
								if ((i == 12) || (i == 13) || (i == 14) || (i == 15)) {
									borderOffY = 8;
								}
							} else if (cellFrames[i] == 3) {
								if ((i == 3) || (i == 7) || (i == 11) || (i == 15)) {
									borderOffX = 7;
								} else {
									borderOffX = -1;
								}
							} else if (cellFrames[i] == 0) {
								if (i == 3) {
									borderOffX = 8;
								} else if (i == 12) {
									borderOffY = 8;
								} else if (i == 15) {
									borderOffX = 8;
									borderOffY = 8;
								}
							}
							
							int borderFrame = themes[theme][2];
							int borderBase = borderFrame * 5;
							byte borderWidth = spriteTable[borderBase + 1];
							byte borderHeight = spriteTable[borderBase + 2];
							int borderTilesX = images[spriteTable[borderBase + 0]].getWidth() / borderWidth;
							int borderTilesY = images[spriteTable[borderBase + 0]].getHeight() / borderHeight;

							spriteFrame[themes[theme][2]] = cellFrames[i];
							spriteX[themes[theme][2]] = (short) (baseX + borderOffX);
							spriteY[themes[theme][2]] = (short) (baseY + borderOffY);
							int borderDrawX = spriteX[borderFrame] + spriteTable[borderBase + 3];
							int borderDrawY = spriteY[borderFrame] + spriteTable[borderBase + 4];
							int borderTileCol = spriteFrame[borderFrame] % borderTilesX;
							int borderTileRow = (spriteFrame[borderFrame] / borderTilesX) % borderTilesY;
							
							graphics.setClip(borderDrawX, borderDrawY, borderWidth, borderHeight);
							graphics.drawImage(images[spriteTable[borderBase + 0]], borderDrawX - borderTileCol * borderWidth, borderDrawY - borderTileRow * borderHeight, Graphics.TOP | Graphics.LEFT);
						}
					}

					// move to next cell in piece
					baseX += 16;
					// After cells 3, 7 and 11, adding 16 and then removing 64 returns the cursor
					// to column 0 of the next row.
					if ((i == 3) || (i == 7) || (i == 11)) {
						baseX -= 64;
						baseY += 16;
					} else if (i == 15) {
						// after the last cell move to the start of the next piece
						baseX = endX;
						baseY = endY;
						startX = endX;
						startY = endY;
					}
				}
			} else {
				// Skipped pieces still advance the cursor, so the pieces after them are placed
				// correctly.
				baseX = endX;
				baseY = endY;
				startX = endX;
				startY = endY;
			}
			piece += 1;
		}

		// Reset the clip to the full area so later drawing is not confined to the last cell.
		graphics.setClip(0, 0, 128, 127);
	}
	
	private static void drawCars(Graphics graphics) {
		// Index 0 stands for playerCar and index k for opponents[k - 1]; carY collects each car's
		// y, b_2.
		int len = (opponentCount + 1);
		int[] carY = new int[len];
		for (int i = 0; i < len; i++) {
			carY[i] = (i == 0) ? playerCar.b_2 : opponents[i - 1].b_2;
		}

		// order in which the cars are drawn
		int[] carPlacing = new int[len];
		for (int i = 0; i < carPlacing.length; i++) {
			carPlacing[i] = i;
		}

		// carPlacing starts as 0..L, and after this call its entries are read as car indices in
		// drawing order.
		sort(carY, carPlacing);
		
		int index = 0;
		A e1 = null;
		if (carPlacing[0] == 0) {
			e1 = playerCar;
		} else {
			e1 = opponents[carPlacing[0] - 1];
		}
		
		do {
			// Each direction (h when non-negative, otherwise e) owns three consecutive frames, and
			// f picks one of them.
			byte direction = (byte) ((e1.h > -1) ? e1.h : e1.e);
			byte frame = (byte) (direction * 3 + e1.f);

			// dying?
			if (e1.e_2 > 0) {
				// While e_2 counts down, the car uses frames 24 to 26, with f cycling through
				// them.
				frame = (byte) (24 + e1.f);
				// max of 3 death frames
				e1.e_2--;
				e1.f++;
				if (e1.f >= 3) {
					e1.f = 0;
				}
			} else if (e1.f_3) {// drifting
				// Position relative to the origin of piece s, divided into 16-pixel cells; values
				// above 3 fold to 0. For example, J = 37 and K = 20 give column 2, row 1, q_3 = 6.
				J = e1.a_4 - ((pieceOrigins[e1.s][0]) + (scrollX));
				K = e1.b_2 - ((pieceOrigins[e1.s][1]) + (scrollY));
				o_2 = (byte) (J / 16);
				p_2 = (byte) (K / 16);
				if (o_2 > 3) {
					o_2 = 0;
				}
				if (p_2 > 3) {
					p_2 = 0;
				}
				q_3 = (byte) (p_2 * 4 + o_2);

				if (e1.h_3) {
					// The call to soundManager.b(9) happens only when the car is within -8..136 by
					// -8..135, and the one-shot h_3 also clears n and marks o unset.
					if ((e1.a_4 > -8) && (e1.a_4 < 136) && (e1.b_2 > -8) && (e1.b_2 < 135)) {
						soundManager.b(9);
					}
					e1.h_3 = false;
					e1.n = 0;
					e1.o = -1;
				}

				frame = (byte) (e1.e * 3 + 0);
				// The arc lasts until n reaches 4m + 16 and turns at half that; with m = 2 it ends
				// at n = 24 and turns after n passes 12. While n is below the turn, c_2 drops by
				// l, raising the sprite, and then it climbs back by l.
				int val1 = ((((e1.m * 16) / 4) + 16) / 2);
				int val2 = val1;
				// On entering cell v, o records n once, so the turn can come sooner, at o + 8; the
				// test below fires on the smaller of the two bounds.
				if (q_3 == e1.v) {
					if (e1.o == -1) {
						e1.o = e1.n;
					}
					val2 = (e1.o + 8);
				}
				if ((e1.n > val1) || (e1.n > val2)) {
					++frame;
					e1.c_2 += e1.l;
				} else {
					e1.c_2 -= e1.l;
				}
				// Ending the arc clears v, f_3, g_3 and the c_2 lift, so the next frame draws the
				// car on the ground.
				if (e1.n >= ((((e1.m * 16) / 4) + 16))) {
					e1.v = -1;
					e1.f_3 = false;
					e1.c_2 = 0;
					e1.g_3 = false;
				}
				e1.n += e1.l * 2;
			} else if (e1.l == 0) {
				// A car with zero l shows the first frame of its direction, and f is reset.
				frame = (byte) ((e1.h > -1) ? e1.h : e1.e);
				frame = (byte) (frame * 3 + 0);
				e1.f = 0;
			}
			
			int offsetXTemp = 0;
			int offsetYTemp = 0;
			// Dying cars use a fixed shift; otherwise d_5 (row 1 when d is 2, else row 0) holds an
			// x, y pair at direction * 6 + (frame % 3) * 2, and the c_2 lift and a 4-pixel raise
			// are added.
			if (e1.e_2 > 0) {
				offsetXTemp = e1.a_4 - 8;
				offsetYTemp = e1.b_2 + 8 + e1.c_2 - 4;
			} else {
				offsetXTemp = e1.a_4
						+ d_5[e1.d == 2 ? 1 : 0][((((e1.h > -1) ? e1.h : e1.e) * 3 * 2) + (frame % 3) * 2)];
				offsetYTemp = e1.b_2
						+ d_5[e1.d == 2 ? 1 : 0][((((e1.h > -1) ? e1.h : e1.e) * 3 * 2) + ((frame % 3) * 2) + 1)] + e1.c_2 - 4;
			}

			// drawn only for the player, before the car
			if (e1 == playerCar) {
				// Slot 22's frame follows the tick, tick / 2.
				int mgnFrame = 22;
				int mgnBase = mgnFrame * 5;
				byte cellWidth = spriteTable[mgnBase + 1];
				byte cellHeight = spriteTable[mgnBase + 2];
				int tilesPerRow = images[spriteTable[mgnBase + 0]].getWidth() / cellWidth;
				int tilesPerCol = images[spriteTable[mgnBase + 0]].getHeight() / cellHeight;

				spriteFrame[22] = (byte) (TownsmenRacing.tick / 2);
				spriteX[22] = (short) e1.a_4;
				spriteY[22] = (short) (e1.b_2 - 4);
				int drawX = spriteX[22] + spriteTable[mgnBase + 3];
				int drawY = spriteY[22] + spriteTable[mgnBase + 4];
				int tileCol = spriteFrame[22] % tilesPerRow;
				int tileRow = (spriteFrame[22] / tilesPerRow) % tilesPerCol;

				graphics.setClip(drawX, drawY, cellWidth, cellHeight);
				graphics.drawImage(images[spriteTable[mgnBase + 0]], drawX - tileCol * cellWidth, drawY - tileRow * cellHeight, Graphics.TOP | Graphics.LEFT);
			}

			// draw car
			byte carFrame = racerData[e1.d][4];
			int carBase = carFrame * 5;
			byte cellWidth = spriteTable[carBase + 1];
			byte cellHeight = spriteTable[carBase + 2];
			int tilesPerRow = images[spriteTable[carBase + 0]].getWidth() / cellWidth;
			int tilesPerCol = images[spriteTable[carBase + 0]].getHeight() / cellHeight;

			// The car body's frame is the direction frame computed above, drawn at the offset
			// position.
			spriteFrame[racerData[e1.d][4]] = frame;
			spriteX[racerData[e1.d][4]] = (short) offsetXTemp;
			spriteY[racerData[e1.d][4]] = (short) offsetYTemp;
			int drawX = spriteX[carFrame] + spriteTable[carBase + 3];
			int drawY = spriteY[carFrame] + spriteTable[carBase + 4];
			int tileCol = spriteFrame[carFrame] % tilesPerRow;
			int tileRow = (spriteFrame[carFrame] / tilesPerRow) % tilesPerCol;
			
			graphics.setClip(drawX, drawY, cellWidth, cellHeight);
			graphics.drawImage(images[spriteTable[carBase + 0]], drawX - tileCol * cellWidth, drawY - tileRow * cellHeight, Graphics.TOP | Graphics.LEFT);
			
			// if not dying, draw the second layer
			if (e1.e_2 == 0) {
				byte shadowFrame = racerData[e1.d][5];
				int shadowBase = shadowFrame * 5;
				byte sCellWidth = spriteTable[shadowBase + 1];
				byte sCellHeight = spriteTable[shadowBase + 2];
				int sTilesPerRow = images[spriteTable[shadowBase + 0]].getWidth() / sCellWidth;
				int sTilesPerCol = images[spriteTable[shadowBase + 0]].getHeight() / sCellHeight;
				int spriteIdx = (e1.h > -1) ? e1.h : e1.e;

				spriteFrame[racerData[e1.d][5]] = (byte) spriteIdx;
				spriteX[racerData[e1.d][5]] = (short) (offsetXTemp + c_8[e1.d][((spriteIdx * 3 * 2) + (frame % 3) * 2)]);
				spriteY[racerData[e1.d][5]] = (short) (offsetYTemp + c_8[e1.d][((spriteIdx * 3 * 2) + ((frame % 3) * 2) + 1)]);
				int shadowDrawX = spriteX[shadowFrame] + spriteTable[shadowBase + 3];
				int shadowDrawY = spriteY[shadowFrame] + spriteTable[shadowBase + 4];
				int shadowTileCol = spriteFrame[shadowFrame] % sTilesPerRow;
				int shadowTileRow = (spriteFrame[shadowFrame] / sTilesPerRow) % sTilesPerCol;

				graphics.setClip(shadowDrawX, shadowDrawY, sCellWidth, sCellHeight);
				graphics.drawImage(images[spriteTable[shadowBase + 0]], shadowDrawX - shadowTileCol * sCellWidth, 
						shadowDrawY - shadowTileRow * sCellHeight, Graphics.TOP | Graphics.LEFT);

				// animated overlay cycling through s_3
				if (e1.r >= 6 && e1.r < 11 && e1.p != 5 && e1.r != 4) {
					byte boostFrame = 11;
					int boostBase = boostFrame * 5;
					byte bCellWidth = spriteTable[boostBase + 1];
					byte bCellHeight = spriteTable[boostBase + 2];
					int bTilesPerRow = images[spriteTable[boostBase + 0]].getWidth() / bCellWidth;
					int bTilesPerCol = images[spriteTable[boostBase + 0]].getHeight() / bCellHeight;

					spriteFrame[11] = s_3[e1.g];
					spriteX[11] = (short) (offsetXTemp + c_8[e1.d][((spriteIdx * 3 * 2) + (frame % 3) * 2)]);
					spriteY[11] = (short) (offsetYTemp + c_8[e1.d][((spriteIdx * 3 * 2) + ((frame % 3) * 2) + 1)]);
					int bDrawX = spriteX[boostFrame] + spriteTable[boostBase + 3];
					int bDrawY = spriteY[boostFrame] + spriteTable[boostBase + 4];
					int bTileCol = spriteFrame[boostFrame] % bTilesPerRow;
					int bTileRow = (spriteFrame[boostFrame] / bTilesPerRow) % bTilesPerCol;

					graphics.setClip(bDrawX, bDrawY, bCellWidth, bCellHeight);
					graphics.drawImage(images[spriteTable[boostBase + 0]], bDrawX - bTileCol * bCellWidth, 
							bDrawY - bTileRow * bCellHeight, Graphics.TOP | Graphics.LEFT);

					e1.g++;
					if (e1.g > (s_3.length - 1)) {
						e1.g = 0;
					}
				}

			}

			// The do-while draws at least playerCar or the first placed car, and it stops after
			// opponentCount + 1 cars.
			index++;
			if (index < (opponentCount + 1)) {
				if (carPlacing[index] == 0) {
					e1 = playerCar;
				} else {
					e1 = opponents[carPlacing[index] - 1];
				}
			}

		} while (index < (opponentCount + 1));
		
		// Restore the full clip after the last sprite.
		graphics.setClip(0, 0, 128, 127);
	}

}
