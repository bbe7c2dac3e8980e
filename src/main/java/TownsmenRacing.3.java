/*
 * Paints the racing game's views onto a MIDP Graphics for a 176 by 208 pixel screen. Two static
 * selectors choose the view, and most views are handed to helper draw methods. The race view draws
 * the track in two passes: first a grid of 64-pixel background tiles, then each 128-pixel track
 * piece as a 4 by 4 block of 32-pixel cells carrying base, marker, overlay and edge sprites. Every
 * sprite goes through the shared per-sprite frame and position arrays and through trackData, which
 * holds five entries per sprite: image index, cell width, cell height, and x and y draw offsets.
 * The track pass restores the full-screen clip only at its very end, so it must finish before the
 * cars and status panel are drawn.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * Holds all drawing state as plain fields that the paint methods read and overwrite during each
 * paint, so the values in the per-sprite tables only describe the most recent draw.
 */
public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener {
    /**
     * Outer view selector; only the value 11 paints anything here, and every other value leaves
     * the screen untouched.
     */
    public static int screenId;
    /**
     * Despite its name, inside view 11 this value picks the sub-view: 1 is the race with its HUD,
     * 2 is the title and message dialog, 3 to 7 are drawn by helper methods, 8 is the loading
     * screen, and anything else draws nothing.
     */
    public static int bestScore;
    /**
     * Parallel tables indexed by sprite id (60 entries): the image, the frame cell to show, and
     * the x and y of the next draw; the drawing code writes a sprite's slots just before drawing
     * it.
     */
    public Image[] images = new Image[60];
    byte[] cellIndex = new byte[60];
    short[] spriteX = new short[60];
    short[] spriteY = new short[60];
    public String titleText;
    public String messageText;
    /**
     * Number of track pieces walked in the second pass; each step reads the following row of
     * cellOffsets, so cellOffsets needs cellCount + 1 rows.
     */
    int cellCount;
    /**
     * Slots per piece; the layout code writes slot indices up to 15 and only moves to the next
     * piece at slot 15, so this must be at least 16.
     */
    int cellsPerTile;
    /**
     * Scroll offset added to every cellOffsets row to get on-screen piece origins; piece 0 sits at
     * this offset itself.
     */
    int offsetX2;
    int offsetY;
    /**
     * One {x, y} row per piece, relative to the scroll offset; row k gives the origin of piece k
     * for k of 1 or more, and row 0 is never read by the track pass.
     */
    int[][] cellOffsets;
    /**
     * Paint counter for the background animation; it advances once per race paint and wraps at a
     * length set by the palette row.
     */
    int animFrame = 0;
    /**
     * A piece or background tile is drawn only when its origin lies strictly inside these bounds,
     * which reach 128 pixels past every edge of the 176 by 208 screen, so a 128-pixel piece that
     * is only partly visible still draws.
     */
    int clipLeft = -128;
    int clipRight = 304;
    int clipTop = -128;
    int clipBottom = 336;
    /**
     * Becomes true on the first paint that shows a message wider than the screen, so initScroll
     * runs once; nothing in this painting code sets it back to false.
     */
    public boolean debugMode = false;
    byte[][] carSprites;
    /**
     * Selections handed to the view drawers, where -1 means none; view 7 draws nothing while
     * chosenC is -1.
     */
    public byte chosenA = -1;
    public byte chosenB = -1;
    public byte chosenC = -1;
    public int coinCount = 0;
    /**
     * Scroll position passed to drawWrappedText for the long message; this painting code only
     * reads these two fields.
     */
    private int textX = 0;
    private int textY = 0;
    public String longMessage;
    /**
     * menuState counts paints, and frame toggles between 0 and 1 on every second paint of views 5
     * and 7.
     */
    byte menuState = 0;
    byte frame = 0;
    /**
     * Chooses what view 6 shows: 2 shows chosenA, 4 shows chosenB, and any other value draws
     * nothing.
     */
    public int actionCursor = 0;
    /**
     * Shape code for each piece; pairs of codes share one edge-sprite layout, and codes 12 to 15
     * can also borrow overlays from another piece.
     */
    public byte[] tileTypes;
    /**
     * Frame of the base sprite for each piece and slot; a value of 3 or more also triggers extra
     * draws at some slots.
     */
    public byte[][] cellValues;
    /**
     * Overlay value for each piece and slot, negative for none; the range of the value picks which
     * sprite draws it.
     */
    public byte[][] bonusLayout;
    /**
     * Row of colorPalette in use, and also a factor in the length of the animation cycle.
     */
    byte colorIndex = 0;
    /**
     * Each row lists the base sprite id, overlay sprite id, edge sprite id and the divisor for the
     * background animation, where 0 means a still frame; row 0 has divisor 2 and animates, while
     * rows 1 and 2 stay still.
     */
    int[][] colorPalette = {{1, 3, 2, 2, 30532, 4980593}, {18, 20, 23, 0, 11970149, 16763786}, {19, 21, 24, 0, 42239, 9109502}};
    public RaceState player;
    /**
     * Makes view 4 pass 125 instead of 105 as the second argument to drawMainScreen.
     */
    public boolean altLayout = false;
    public Font font;

    /**
     * Called once per repaint; views 5 and 7 advance their frame counters on every call, so the
     * repaint rate sets how fast they toggle.
     */
    public void paintCurrentScreen(Graphics graphics) {
        switch (screenId) {
            case 11:
                switch (bestScore) {
                    case 1:

                        paintPieces(graphics);
                        drawCars(graphics);
                        drawStatusPanel(graphics);
                        // The rank, item, progress and lap elements show only while player.byteD
                        // is 0; any other value leaves just the track, cars and status panel.
                        if (player.byteD == 0) {
                            drawRankIcon(graphics);
                            drawItemSlot(graphics);
                            drawProgressBar(graphics);
                            drawLapCounter(graphics);
                        }

                        break;
                    case 2:

                        // The dialog box is centred on (88, 104), the middle of the screen, with
                        // about 10 pixels of padding around the title; for a title 100 wide and a
                        // font 12 high it starts at x 28, y 88 and is 119 by 31.
                        String dialogTitle = titleText;
                        graphics.setColor(0);
                        graphics.fillRect(88 - font.stringWidth(dialogTitle) / 2 - 10,
                                104 - font.getHeight() / 2 - 10,
                                font.stringWidth(dialogTitle) + 19,
                                font.getHeight() + 19);

                        graphics.setColor(0xD73FFF);
                        // Filling one pixel inside the black rectangle leaves that black as a
                        // one-pixel border.
                        graphics.fillRect((88 - font.stringWidth(dialogTitle) / 2 - 10) + 1,
                                (104 - font.getHeight() / 2 - 10) + 1,
                                font.stringWidth(dialogTitle) + 19 - 2,
                                font.getHeight() + 19 - 2);

                        graphics.setColor(0xFFFFFF);
                        // drawRect covers width + 1 by height + 1 pixels, so subtracting 3 keeps
                        // the white outline inside the filled area.
                        graphics.drawRect(88 - font.stringWidth(dialogTitle) / 2 - 10 + 1,
                                104 - font.getHeight() / 2 - 10 + 1,
                                font.stringWidth(dialogTitle) + 19 - 3,
                                font.getHeight() + 19 - 3);

                        // Anchor 20 is TOP | LEFT, so the x and y computed here are the top-left
                        // corner of the text.
                        drawOutlinedString(graphics,
                                dialogTitle,
                                88 - font.stringWidth(dialogTitle) / 2,
                                104 - font.getHeight() / 2,
                                0,
                                0xffffff,
                                20);

                        String dialogMessage = messageText;
                        // A message wider than the 176-pixel screen scrolls in a strip near the
                        // bottom; a shorter one is centred at the same height.
                        if (font.stringWidth(dialogMessage) > 176) {
                            longMessage = dialogMessage;
                            if (!debugMode) {
                                // Scroll setup happens before the flag is set, so it runs on the
                                // first long-message paint and is skipped on later ones.
                                initScroll();
                                debugMode = true;
                            }

                            // Black strip behind the scrolling line with 2 pixels of margin above
                            // and below; with a 12-pixel font it starts at 208 - 12 - 6 - 2 = 188
                            // and is 16 high.
                            graphics.setColor(0);
                            graphics.fillRect(0,
                                    208 - font.getHeight() - font.getHeight() / 2 + 0 - 2,
                                    176,
                                    font.getHeight() + 2 * 2);

                            drawWrappedText(graphics,
                                    longMessage,
                                    textX,
                                    textY,
                                    208 - font.getHeight() - font.getHeight() / 2 + 0,
                                    1,
                                    true);
                        } else {

                            // Uses the same y as the scroll strip, centred horizontally on x 88.
                            drawOutlinedString(graphics,
                                    dialogMessage,
                                    88 - font.stringWidth(dialogMessage) / 2,
                                    208 - font.getHeight() - font.getHeight() / 2 + 0,
                                    0,
                                    0xffffff,
                                    20);
                        }

                        break;
                    case 3:

                        drawMenuItem(graphics,
                                108,
                                0x59E1,
                                0x59E1,
                                coinCount);

                        break;
                    case 4:

                        if (altLayout) {
                            drawMainScreen(graphics, 125, 0x59E1, 0x59E1);
                        } else {
                            drawMainScreen(graphics, 105, 0x59E1, 0x59E1);
                        }

                        break;
                    case 5:

                        drawSelector(graphics,
                                158,
                                0x59E1,
                                0x59E1);

                        // Starting from 0, the first paint makes menuState 1, and the second
                        // resets it and flips frame to 1; the fourth paint flips frame back to 0.
                        menuState++;
                        if (menuState >= 2) {
                            menuState = 0;
                            frame++;
                            if (frame >= 2) {
                                frame = 0;
                            }
                        }

                        // Asks for garbage collection on every paint of this view.
                        System.gc();
                        break;
                    case 6:

                        if (actionCursor == 2) {
                            drawMenuItem(graphics,
                                    173,
                                    0x59E1,
                                    0x59E1,
                                    chosenA);

                        } else if (actionCursor == 4) {
                            drawMenuItem(graphics,
                                    173,
                                    0x59E1,
                                    0x59E1,
                                    chosenB);
                        }

                        break;
                    case 7:

                        // The counters advance only while a selection exists, so the animation
                        // pauses while chosenC is -1.
                        if (chosenC != -1) {
                            drawGarageScreen(graphics, 174, 0x59E1, 0x59E1, chosenC);
                            menuState++;
                            if (menuState >= 2) {
                                menuState = 0;
                                frame++;
                                if (frame >= 2) {
                                    frame = 0;
                                }
                            }
                        }

                        System.gc();
                        break;
                    case 8:

                        drawLoadingScreen(graphics);

                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the background and then every visible track piece, using the scroll offset,
     * cellOffsets, tileTypes, cellValues and bonusLayout, and leaves the clip reset to the full
     * screen.
     */
    private void paintPieces(Graphics graphics) {
        int x = offsetX2;
        int y = offsetY;
        int drawX = 0;
        int drawY = 0;
        int culledX = x;
        int culledY = y;
        // Taking the offset modulo 64 aligns the background grid with the scroll; Java's % keeps
        // the sign, so x = 70 gives 6 and x = -70 gives -6.
        int horizontalOffset = x % 64;
        int verticalOffset = y % 64;
        // The background frame is 3 plus animFrame divided by the palette divisor; row 0 (divisor
        // 2) yields 3, 3, 4, 4 over its four-paint cycle, and a divisor of 0 keeps frame 3.
        int waterFrame = 3;
        if (colorPalette[colorIndex][3] != 0) {
            waterFrame += animFrame / colorPalette[colorIndex][3];
        }
        waterFrame = (byte) waterFrame;

        // Background tiles, skipped where a track piece already covers them
        for (int row = 0; row < 10; row += 2) {
            for (int col = 0; col < 11; col++) {
                if (col % 2 == 0) {
                    boolean visible = true;
                    for (int j = 0; j < cellCount - 1; j++) {
                        drawX = culledX;
                        drawY = culledY;
                        int nextDrawX = cellOffsets[j + 1][0] + offsetX2;
                        int nextDrawY = cellOffsets[j + 1][1] + offsetY;

                        if (drawX > clipLeft && drawX < clipRight && drawY > clipTop && drawY < clipBottom) {
                            int pieceX = (row - 2) * 32 + horizontalOffset;
                            int pieceY = (col - 2) * 32 + verticalOffset;
                            // A tile is hidden when its corner equals one of the four 64-pixel
                            // quadrant corners of a 128-pixel piece whose origin lies inside the
                            // clip bounds.
                            if ((pieceX == drawX && pieceY == drawY)
                                    || (pieceX == drawX + 64 && pieceY == drawY)
                                    || (pieceX == drawX && pieceY == drawY + 64)
                                    || (pieceX == drawX + 64 && pieceY == drawY + 64)) {
                                visible = false;
                            }
                        }
                        culledX = nextDrawX;
                        culledY = nextDrawY;
                    }

                    if (visible) {
                        // The base sprite slot is written and then read straight back for the
                        // draw.
                        cellIndex[colorPalette[colorIndex][0]] = (byte) waterFrame;
                        spriteX[colorPalette[colorIndex][0]] = (short) ((row - 2) * 32 + horizontalOffset);
                        spriteY[colorPalette[colorIndex][0]] = (short) ((col - 2) * 32 + verticalOffset);

                        int sprIdx = colorPalette[colorIndex][0];
                        int cellW = trackData[sprIdx * 5 + 1];
                        int cellH = trackData[sprIdx * 5 + 2];
                        int imgCols = images[trackData[sprIdx * 5 + 0]].getWidth() / cellW;
                        int imgRows = images[trackData[sprIdx * 5 + 0]].getHeight() / cellH;

                        int destX = spriteX[sprIdx] + trackData[sprIdx * 5 + 3];
                        int destY = spriteY[sprIdx] + trackData[sprIdx * 5 + 4];
                        // Frame n maps to column n % imgCols and row n / imgCols, wrapped by
                        // imgRows; the clip shows one cell and the sheet is shifted so that cell
                        // lands at the destination, so frame 5 in a sheet 4 cells wide draws the
                        // sheet cellW left and cellH up.
                        int fc = cellIndex[sprIdx] % imgCols;
                        int fr = (cellIndex[sprIdx] / imgCols) % imgRows;
                        graphics.setClip(destX, destY, cellW, cellH);
                        graphics.drawImage(
                                images[trackData[sprIdx * 5 + 0]],
                                destX - fc * cellW,
                                destY - fr * cellH,
                                Graphics.TOP | Graphics.LEFT
                        );
                    }
                }
            }
        }

        animFrame++;
        // The cycle length is the divisor (2 when it is 0) times 2 for palette row 0, else times
        // 1; this gives 4 paints for row 0 and 2 paints for rows 1 and 2.
        int totalSpeedFrames = colorPalette[colorIndex][3] == 0 ? 2 : colorPalette[colorIndex][3];
        int totalColorFrames = colorIndex == 0 ? 2 : 1;
        if (animFrame >= (totalSpeedFrames * totalColorFrames)) {
            animFrame = 0;
        }

        // The second pass restarts at the scroll offset, where piece 0 is drawn.
        drawX = culledX = x;
        drawY = culledY = y;

        // Edge frame for each slot of the current piece, -1 for none; allocated once per paint and
        // refilled for each visible piece.
        byte[] bonusIndices = new byte[cellsPerTile];
        for (int idx = 0; idx < cellCount; idx++) {
            int nextDrawX = cellOffsets[idx + 1][0] + offsetX2;
            int nextDrawY = cellOffsets[idx + 1][1] + offsetY;

            // A piece whose origin is out of bounds is skipped as a whole; the else branch just
            // moves both cursors to the next origin.
            if (culledX > clipLeft && culledX < clipRight && culledY > clipTop && culledY < clipBottom) {
                // The reset is needed because each layout sets only some slots, and values left
                // from the previous piece would otherwise draw.
                for (int slot = 0; slot < bonusIndices.length; slot++) {
                    bonusIndices[slot] = -1;
                }

                // Slots run row by row, four per row: 0 to 3 is the top row, 0, 4, 8, 12 the left
                // column, 3, 7, 11, 15 the right column, and 0, 3, 12, 15 the corners; types 0 and
                // 1 put frame 3 down both side columns.
                if (tileTypes[idx] == 0 || tileTypes[idx] == 1) {
                    bonusIndices[0] = 3;
                    bonusIndices[3] = 3;
                    bonusIndices[4] = 3;
                    bonusIndices[7] = 3;
                    bonusIndices[8] = 3;
                    bonusIndices[11] = 3;
                    bonusIndices[12] = 3;
                    bonusIndices[15] = 3;
                } else if (tileTypes[idx] == 2 || tileTypes[idx] == 3) {
                    // Types 2 and 3 put frame 1 along the whole top and bottom rows.
                    bonusIndices[0] = 1;
                    bonusIndices[1] = 1;
                    bonusIndices[2] = 1;
                    bonusIndices[3] = 1;
                    bonusIndices[12] = 1;
                    bonusIndices[13] = 1;
                    bonusIndices[14] = 1;
                    bonusIndices[15] = 1;
                } else if (tileTypes[idx] == 4 || tileTypes[idx] == 5) {
                    bonusIndices[0] = 0;
                    bonusIndices[3] = 3;
                    bonusIndices[7] = 3;
                    bonusIndices[11] = 4;
                    bonusIndices[12] = 1;
                    bonusIndices[13] = 1;
                    bonusIndices[14] = 4;
                } else if (tileTypes[idx] == 6 || tileTypes[idx] == 7) {
                    bonusIndices[0] = 1;
                    bonusIndices[1] = 1;
                    bonusIndices[2] = 2;
                    bonusIndices[7] = 2;
                    bonusIndices[11] = 3;
                    bonusIndices[12] = 0;
                    bonusIndices[15] = 3;
                } else if (tileTypes[idx] == 8 || tileTypes[idx] == 9) {
                    bonusIndices[0] = 3;
                    bonusIndices[3] = 0;
                    bonusIndices[4] = 3;
                    bonusIndices[8] = 2;
                    bonusIndices[13] = 2;
                    bonusIndices[14] = 1;
                    bonusIndices[15] = 1;
                } else if (tileTypes[idx] == 10 || tileTypes[idx] == 11) {
                    bonusIndices[1] = 4;
                    bonusIndices[2] = 1;
                    bonusIndices[3] = 1;
                    bonusIndices[4] = 4;
                    bonusIndices[8] = 3;
                    bonusIndices[12] = 3;
                    bonusIndices[15] = 0;
                } else if (tileTypes[idx] == 12 || tileTypes[idx] == 13 || tileTypes[idx] == 14 || tileTypes[idx] == 15) {
                    // Types 12 to 15 mark only the four corner slots, each with frame 0.
                    bonusIndices[0] = 0;
                    bonusIndices[3] = 0;
                    bonusIndices[12] = 0;
                    bonusIndices[15] = 0;
                } else if (tileTypes[idx] == 16 || tileTypes[idx] == 21) {
                    bonusIndices[0] = 3;
                    bonusIndices[3] = 3;
                    bonusIndices[4] = 3;
                    bonusIndices[7] = 3;
                    bonusIndices[8] = 2;
                    bonusIndices[11] = 4;
                    bonusIndices[13] = 2;
                    bonusIndices[14] = 4;
                } else if (tileTypes[idx] == 17 || tileTypes[idx] == 20) {
                    bonusIndices[1] = 4;
                    bonusIndices[2] = 2;
                    bonusIndices[4] = 4;
                    bonusIndices[7] = 2;
                    bonusIndices[8] = 3;
                    bonusIndices[11] = 3;
                    bonusIndices[12] = 3;
                    bonusIndices[15] = 3;
                } else if (tileTypes[idx] == 18 || tileTypes[idx] == 23) {
                    bonusIndices[0] = 1;
                    bonusIndices[1] = 1;
                    bonusIndices[2] = 2;
                    bonusIndices[7] = 2;
                    bonusIndices[11] = 4;
                    bonusIndices[12] = 1;
                    bonusIndices[13] = 1;
                    bonusIndices[14] = 4;
                } else if (tileTypes[idx] == 19 || tileTypes[idx] == 22) {
                    bonusIndices[1] = 4;
                    bonusIndices[2] = 1;
                    bonusIndices[3] = 1;
                    bonusIndices[4] = 4;
                    bonusIndices[8] = 2;
                    bonusIndices[13] = 2;
                    bonusIndices[14] = 1;
                    bonusIndices[15] = 1;
                }

                for (int slot = 0; slot < cellsPerTile; slot++) {
                    // This bound test uses the position of the current cell, not the piece origin,
                    // so cells of a partly visible piece are dropped one by one.
                    if (drawX > clipLeft && drawX < clipRight && drawY > clipTop && drawY < clipBottom) {
                        // The base sprite draws only at slots 0, 2, 8 and 10, the top-left cells
                        // of the four 64-pixel quadrants, using the cellValues entry for that slot
                        // as its frame.
                        if (slot == 0 || slot == 2 || slot == 8 || slot == 10) {
                            int sprIdx = colorPalette[colorIndex][0];
                            int cellW = trackData[sprIdx * 5 + 1];
                            int cellH = trackData[sprIdx * 5 + 2];
                            int imgCols = images[trackData[sprIdx * 5 + 0]].getWidth() / cellW;
                            int imgRows = images[trackData[sprIdx * 5 + 0]].getHeight() / cellH;

                            // At slot 0 only, a value of 3 or more first draws frame 0 of the base
                            // sprite underneath; the other quadrants get no such underlay.
                            if (slot == 0 && cellValues[idx][slot] >= 3) {
                                cellIndex[colorPalette[colorIndex][0]] = 0;
                                spriteX[colorPalette[colorIndex][0]] = (short) drawX;
                                spriteY[colorPalette[colorIndex][0]] = (short) drawY;
                                int dx = spriteX[sprIdx] + trackData[sprIdx * 5 + 3];
                                int dy = spriteY[sprIdx] + trackData[sprIdx * 5 + 4];
                                int fc = cellIndex[sprIdx] % imgCols;
                                int fr = (cellIndex[sprIdx] / imgCols) % imgRows;
                                graphics.setClip(dx, dy, cellW, cellH);
                                graphics.drawImage(
                                        images[trackData[sprIdx * 5 + 0]],
                                        dx - fc * cellW,
                                        dy - fr * cellH,
                                        Graphics.TOP | Graphics.LEFT
                                );
                            }

                            cellIndex[colorPalette[colorIndex][0]] = cellValues[idx][slot];
                            spriteX[colorPalette[colorIndex][0]] = (short) drawX;
                            spriteY[colorPalette[colorIndex][0]] = (short) drawY;

                            int dx = spriteX[sprIdx] + trackData[sprIdx * 5 + 3];
                            int dy = spriteY[sprIdx] + trackData[sprIdx * 5 + 4];
                            int fc = cellIndex[sprIdx] % imgCols;
                            int fr = (cellIndex[sprIdx] / imgCols) % imgRows;
                            graphics.setClip(dx, dy, cellW, cellH);
                            graphics.drawImage(
                                    images[trackData[sprIdx * 5 + 0]],
                                    dx - fc * cellW,
                                    dy - fr * cellH,
                                    Graphics.TOP | Graphics.LEFT
                            );
                        }
                        // Corners 3, 12 and 15 draw the base sprite at their own 32-pixel cell,
                        // but only for values of 3 or more.
                        if ((slot == 3 || slot == 12 || slot == 15) && cellValues[idx][slot] >= 3) {
                            int sprIdx = colorPalette[colorIndex][0];
                            int cellW = trackData[sprIdx * 5 + 1];
                            int cellH = trackData[sprIdx * 5 + 2];
                            int imgCols = images[trackData[sprIdx * 5 + 0]].getWidth() / cellW;
                            int imgRows = images[trackData[sprIdx * 5 + 0]].getHeight() / cellH;

                            cellIndex[colorPalette[colorIndex][0]] = cellValues[idx][slot];
                            spriteX[colorPalette[colorIndex][0]] = (short) drawX;
                            spriteY[colorPalette[colorIndex][0]] = (short) drawY;

                            int dx = spriteX[sprIdx] + trackData[sprIdx * 5 + 3];
                            int dy = spriteY[sprIdx] + trackData[sprIdx * 5 + 4];
                            int fc = cellIndex[sprIdx] % imgCols;
                            int fr = (cellIndex[sprIdx] / imgCols) % imgRows;
                            graphics.setClip(dx, dy, cellW, cellH);
                            graphics.drawImage(
                                    images[trackData[sprIdx * 5 + 0]],
                                    dx - fc * cellW,
                                    dy - fr * cellH,
                                    Graphics.TOP | Graphics.LEFT
                            );
                        }

                        // Row of four marker sprites along one edge of the first and last piece
                        if (idx == 0 || idx == tileTypes.length - 1) {
                            int dx = 0;
                            int dy = 0;
                            int stepX = 0;
                            int stepY = 0;
                            boolean draw = false;

                            // Types 19 and 22 mark the right column at x + 24, stepping 8 down; 18
                            // and 23 mark the left column; 17 and 20 mark the bottom row at y +
                            // 24, stepping 8 right; 16 and 21 mark the top row. For type 19, a
                            // cell at (96, 0) gets markers at (120, 0), (120, 8), (120, 16) and
                            // (120, 24).
                            if (tileTypes[idx] == 19 || tileTypes[idx] == 22) {
                                dx = 24;
                                stepY = 8;
                                if (slot == 3 || slot == 7 || slot == 11 || slot == 15) {
                                    draw = true;
                                }
                            } else if (tileTypes[idx] == 18 || tileTypes[idx] == 23) {
                                stepY = 8;
                                if (slot == 0 || slot == 4 || slot == 8 || slot == 12) {
                                    draw = true;
                                }
                            } else if (tileTypes[idx] == 17 || tileTypes[idx] == 20) {
                                dy = 24;
                                stepX = 8;
                                if (slot >= 12 && slot <= 15) {
                                    draw = true;
                                }
                            } else if (tileTypes[idx] == 16 || tileTypes[idx] == 21) {
                                stepX = 8;
                                if (slot >= 0 && slot <= 3) {
                                    draw = true;
                                }
                            }

                            if (draw) {
                                // Sprite 34's frame is set to 0 before every call, because
                                // drawTile reads the shared slots.
                                cellIndex[34] = 0;
                                spriteX[34] = (short) (drawX + dx);
                                spriteY[34] = (short) (drawY + dy);
                                drawTile(graphics, 34);

                                cellIndex[34] = 0;
                                spriteX[34] = (short) (drawX + dx + stepX);
                                spriteY[34] = (short) (drawY + dy + stepY);
                                drawTile(graphics, 34);

                                cellIndex[34] = 0;
                                spriteX[34] = (short) (drawX + dx + stepX * 2);
                                spriteY[34] = (short) (drawY + dy + stepY * 2);
                                drawTile(graphics, 34);

                                cellIndex[34] = 0;
                                spriteX[34] = (short) (drawX + dx + stepX * 3);
                                spriteY[34] = (short) (drawY + dy + stepY * 3);
                                drawTile(graphics, 34);
                            }
                        }

                        int botIdx = idx;
                        // For types 12 to 15 whose carSprites[idx][0] is 0 or more, a slot with no
                        // overlay of its own uses piece carSprites[idx][0] + 1 instead; the
                        // piece's own entry always takes precedence.
                        if (tileTypes[idx] >= 12 && tileTypes[idx] <= 15 && carSprites[idx][0] >= 0) {
                            botIdx = carSprites[idx][0] + 1;
                        }
                        if (bonusLayout[idx][slot] >= 0 || bonusLayout[botIdx][slot] >= 0) {
                            int oIdx = colorPalette[colorIndex][1];
                            int overlayFrame;
                            if (bonusLayout[idx][slot] >= 0) {
                                overlayFrame = bonusLayout[idx][slot];
                            } else {
                                overlayFrame = bonusLayout[botIdx][slot];
                            }

                            int oooX = 0;
                            int oooY = 0;
                            // The overlay value picks the sprite: 23 and up use sprite 30 with
                            // frame value - 23, and 12 to 22 use sprite 5 with frame value - 12,
                            // both shifted 4 pixels right and down; below 12 the palette overlay
                            // sprite uses half the value. So 25 gives sprite 30 frame 2, 15 gives
                            // sprite 5 frame 3, and 7 gives frame 3.
                            if (overlayFrame >= 12 + 11) {
                                oIdx = 30;
                                if (bonusLayout[idx][slot] >= 0) {
                                    overlayFrame = bonusLayout[idx][slot] - 12 - 11;
                                } else {
                                    overlayFrame = bonusLayout[botIdx][slot] - 12 - 11;
                                }
                                oooX = 4;
                                oooY = 4;
                            } else if (overlayFrame >= 12) {
                                oIdx = 5;
                                if (bonusLayout[idx][slot] >= 0) {
                                    overlayFrame = bonusLayout[idx][slot] - 12;
                                } else {
                                    overlayFrame = bonusLayout[botIdx][slot] - 12;
                                }
                                oooX = 4;
                                oooY = 4;
                            }

                            if (oIdx == colorPalette[colorIndex][1]) {
                                overlayFrame /= 2;
                            }

                            int sprIdx = oIdx;
                            int cellW = trackData[sprIdx * 5 + 1];
                            int cellH = trackData[sprIdx * 5 + 2];
                            int imgCols = images[trackData[sprIdx * 5 + 0]].getWidth() / cellW;
                            int imgRows = images[trackData[sprIdx * 5 + 0]].getHeight() / cellH;
                            cellIndex[sprIdx] = (byte) overlayFrame;
                            spriteX[sprIdx] = (short) (drawX + oooX);
                            spriteY[sprIdx] = (short) (drawY + oooY);
                            int dx = spriteX[sprIdx] + trackData[sprIdx * 5 + 3];
                            int dy = spriteY[sprIdx] + trackData[sprIdx * 5 + 4];
                            int fc = cellIndex[sprIdx] % imgCols;
                            int fr = (cellIndex[sprIdx] / imgCols) % imgRows;
                            graphics.setClip(dx, dy, cellW, cellH);
                            graphics.drawImage(
                                    images[trackData[sprIdx * 5 + 0]],
                                    dx - fc * cellW,
                                    dy - fr * cellH,
                                    Graphics.TOP | Graphics.LEFT
                            );
                        }

                        // Edge sprites draw last, so they sit on top of the cell's base, marker
                        // and overlay sprites.
                        if (bonusIndices[slot] > -1) {
                            int offsetX = 0;
                            int offsetY = 0;

                            // Frame 1 in the bottom row shifts down 16; frame 3 shifts right 13 in
                            // the right column and left 3 elsewhere; frame 0 moves to the outer
                            // corner of its cell (slot 3 right 16, slot 12 down 16, slot 15 both);
                            // frames 2 and 4 draw at the cell origin.
                            if (bonusIndices[slot] == 1 && (slot == 12 || slot == 13 || slot == 14 || slot == 15)) {
                                offsetY = 16;
                            } else if (bonusIndices[slot] == 3) {
                                if (slot == 3 || slot == 7 || slot == 11 || slot == 15) {
                                    offsetX = 13;
                                } else {
                                    offsetX = -3;
                                }
                            } else if (bonusIndices[slot] == 0) {
                                if (slot == 3) {
                                    offsetX = 16;
                                } else if (slot == 12) {
                                    offsetY = 16;
                                } else if (slot == 15) {
                                    offsetX = 16;
                                    offsetY = 16;
                                }
                            }

                            int oIdx = colorPalette[colorIndex][2];
                            int cellW = trackData[oIdx * 5 + 1];
                            int cellH = trackData[oIdx * 5 + 2];
                            int imgCols = images[trackData[oIdx * 5 + 0]].getWidth() / cellW;
                            int imgRows = images[trackData[oIdx * 5 + 0]].getHeight() / cellH;

                            cellIndex[colorPalette[colorIndex][2]] = bonusIndices[slot];
                            spriteX[colorPalette[colorIndex][2]] = (short) (drawX + offsetX);
                            spriteY[colorPalette[colorIndex][2]] = (short) (drawY + offsetY);
                            int dx = spriteX[oIdx] + trackData[oIdx * 5 + 3];
                            int dy = spriteY[oIdx] + trackData[oIdx * 5 + 4];
                            int fc = cellIndex[oIdx] % imgCols;
                            int fr = (cellIndex[oIdx] / imgCols) % imgRows;
                            graphics.setClip(dx, dy, cellW, cellH);
                            graphics.drawImage(
                                    images[trackData[oIdx * 5 + 0]],
                                    dx - fc * cellW,
                                    dy - fr * cellH,
                                    Graphics.TOP | Graphics.LEFT
                            );
                        }
                    }

                    // Cells are laid out four per row
                    drawX += 32;
                    // After slots 3, 7 and 11 the cursor returns to the left column one row down,
                    // so a piece at (0, 0) puts slot 5 at (32, 32) and slot 15 at (96, 96).
                    if (slot == 3 || slot == 7 || slot == 11) {
                        drawX -= 128;
                        drawY += 32;
                    }
                    // Only the last slot moves both cursors to the next piece's origin, so the
                    // loop must reach slot 15 for the following pieces to be placed correctly.
                    if (slot == 15) {
                        drawX = nextDrawX;
                        drawY = nextDrawY;
                        culledX = nextDrawX;
                        culledY = nextDrawY;
                    }
                }
            } else {
                drawX = nextDrawX;
                drawY = nextDrawY;
                culledX = nextDrawX;
                culledY = nextDrawY;
            }
        }

        // Restores the full-screen clip; without it, the cars and HUD drawn next would be clipped
        // to the last sprite cell drawn here.
        graphics.setClip(0, 0, 176, 208);
    }
}
