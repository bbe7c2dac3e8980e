/*
 * Loads a track from the resource "/m" as a sequence of tile codes and lays it onto a square grid.
 * From that grid it derives crossing links, 64-pixel waypoints and per-tile item slots, while
 * static draw routines paint HUD pieces onto a 128 by 127 screen. The calls must run in order:
 * loadTrack(int) fills trackTiles and the grid buildGrid, layoutTrack() reads the grid and then
 * drops it, and placeItems() needs the trackLength and cellsPerPiece that layoutTrack() sets.
 * Drawing goes through shared sprite-slot tables: slot s picks entries spriteTable[5*s] to
 * spriteTable[5*s+4] (sheet index, frame width, frame height, x offset, y offset) and one entry
 * each in spriteFrame, spriteX and spriteY. Most draw routines narrow the clip to one frame and
 * restore the full-screen clip afterward.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * All state is static, so the draw routines and the track builders share it without instances; the
 * tables sized 60 are indexed by sprite slot.
 */
public class TownsmenRacing extends MIDlet implements CommandListener {
    private static List list;
    private static Vector listTargets;
    /**
     * Sheet images, picked through spriteTable[5*s] rather than by slot number; spriteFrame holds
     * each slot's frame, and spriteX and spriteY hold its x and y before the spriteTable offsets
     * are added.
     */
    public static Image[] images = new Image[60];
    public static byte[] spriteFrame = new byte[60];
    public static short[] spriteX = new short[60];
    public static short[] spriteY = new short[60];
    public static boolean loading = true;
    public static int trackLength;
    public static int cellsPerPiece;
    public static int scrollX;
    public static int scrollY;
    /**
     * Waypoint per track position, trackLength+1 entries of {x, y}, built by layoutTrack() starting
     * at (0, 0).
     */
    public static int[][] pieceOrigins;
    public static int tick = 0;
    public static int visibleRight = 192;
    public static boolean scrollStarted = false;
    public static String d_4;
    public static byte selectedItem;
    /**
     * Blink counter cycled 4, 3, 2, 1, 0 by h(Graphics); the indicator shows only while it is 2 or
     * more, so on three of every five steps.
     */
    public static int indicatorBlink = 4;
    private static String loadingText;
    /**
     * For each track position that lies on a crossing, the two positions of the other pass through
     * that cell; filled by layoutTrack().
     */
    public static byte[][] crossings;
    private static int gridX;
    private static int gridY;
    private static byte[] buildTiles;
    /**
     * Build grid of cells {tile code, track position}, with -1 for an empty cell; it exists only
     * between loadTrack(int) and layoutTrack().
     */
    private static byte[][][] buildGrid;
    private static int messageX1 = 0;
    private static int messageX2 = 0;
    public static String message;
    public static Class resourceClass;
    public static byte startCountdown = 0;
    /**
     * Tile codes of the loaded track, one byte per track position.
     */
    public static byte[] trackTiles;
    /**
     * Item per track position and per slot: -1 for none, otherwise the even code itemId * 2.
     */
    public static byte[][] cellItems;
    public static A playerCar;
    public static A[] opponents;
    /**
     * Number of entries of opponents that drawProgressBar(Graphics) marks; drawPlace(Graphics) also
     * shows it as a frame number.
     */
    public static int opponentCount;
    public static byte finishCountdown = -1;
    public static Font font;

    /**
     * Paints a three-glyph readout at the top left when playerCar.c is 0; otherwise it paints a
     * frame of slot 26 plus the caption d_4.
     */
    private static void drawPlace(Graphics g) {
        if (playerCar.c == 0) {
            byte frameWidth = spriteTable[126];
            byte frameHeight = spriteTable[127];
            int columns = images[spriteTable[125]].getWidth() / frameWidth;
            int rows = images[spriteTable[125]].getHeight() / frameHeight;
            // playerCar.c is 0 in this branch, so the test always picks playerCar.b; frames count
            // from 0, hence the - 1.
            spriteFrame[25] = (byte) ((playerCar.c > 0 ? playerCar.c : playerCar.b) - 1);
            spriteX[25] = 2;
            spriteY[25] = 2;
            int px = spriteX[25] + spriteTable[128];
            int py = spriteY[25] + spriteTable[129];
            // Frames are laid out row by row: with 4 columns, frame 6 is column 2, row 1; the
            // modulo by rows wraps frame numbers past the end of the sheet.
            int col = spriteFrame[25] % columns;
            int row = spriteFrame[25] / columns % rows;
            // Clipping to one frame and shifting the whole sheet left and up by col and row frame
            // sizes leaves only the wanted frame visible.
            g.setClip(px, py, frameWidth, frameHeight);
            g.drawImage(images[spriteTable[125]], px - col * frameWidth, py - row * frameHeight, Graphics.TOP | Graphics.LEFT);

            // The same slot is reused for a second glyph, fixed frame 4, drawn 11 pixels further
            // right.
            spriteFrame[25] = 4;
            spriteX[25] = 13;
            spriteY[25] = 2;
            px = spriteX[25] + spriteTable[128];
            py = spriteY[25] + spriteTable[129];
            col = spriteFrame[25] % columns;
            row = spriteFrame[25] / columns % rows;
            g.setClip(px, py, frameWidth, frameHeight);
            g.drawImage(images[spriteTable[125]], px - col * frameWidth, py - row * frameHeight, Graphics.TOP | Graphics.LEFT);

            // The third glyph shows frame opponentCount at x 24.
            spriteFrame[25] = (byte) opponentCount;
            spriteX[25] = 24;
            spriteY[25] = 2;
            px = spriteX[25] + spriteTable[128];
            py = spriteY[25] + spriteTable[129];
            col = spriteFrame[25] % columns;
            row = spriteFrame[25] / columns % rows;
            g.setClip(px, py, frameWidth, frameHeight);
            g.drawImage(images[spriteTable[125]], px - col * frameWidth, py - row * frameHeight, Graphics.TOP | Graphics.LEFT);
        } else {
            byte frameWidth = spriteTable[131];
            byte frameHeight = spriteTable[132];
            int columns = images[spriteTable[130]].getWidth() / frameWidth;
            int rows = images[spriteTable[130]].getHeight() / frameHeight;
            spriteFrame[26] = (byte) (playerCar.c - 1);
            spriteX[26] = 56;
            spriteY[26] = 36;
            int px = spriteX[26] + spriteTable[133];
            int py = spriteY[26] + spriteTable[134];
            int col = spriteFrame[26] % columns;
            int row = spriteFrame[26] / columns % rows;
            g.setClip(px, py, frameWidth, frameHeight);
            g.drawImage(images[spriteTable[130]], px - col * frameWidth, py - row * frameHeight, Graphics.TOP | Graphics.LEFT);

            // The caption is drawn only while finishCountdown is -1.
            if (finishCountdown == -1) {
                g.setClip(0, 0, 128, 127);
                String text = d_4;
                if (font.stringWidth(text) > 128) {
                    // too wide for the screen: scroll it
                    message = text;
                    // Once resetMessageScroll() has run, scrollStarted keeps it from being called
                    // again on later frames for as long as the flag stays true.
                    if (!scrollStarted) {
                        resetMessageScroll();
                        scrollStarted = true;
                    }
                    g.setColor(0);
                    // The text y is 127 - H - H/2 - 8; with a 12-pixel font that is 101, and the
                    // black band starts 2 pixels above it and is 16 pixels high.
                    g.fillRect(0, 127 - font.getHeight() - font.getHeight() / 2 - 8 - 2, 128, font.getHeight() + 4);
                    drawScrollingText(g, message, messageX1, messageX2, 127 - font.getHeight() - font.getHeight() / 2 - 8, 1, true);
                } else {
                    // Centred on x 64: a 40-pixel-wide text starts at 64 - 20 = 44, drawn white
                    // with a black outline.
                    drawOutlined(g, text, 64 - font.stringWidth(text) / 2, 127 - font.getHeight() - font.getHeight() / 2 - 8, 0, 16777215, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Restores the full 128 by 127 clip for whatever is drawn next.
        g.setClip(0, 0, 128, 127);
    }

    /**
     * Draws text with a one-pixel outline: eight copies in outlineColor at every neighbouring
     * offset, then the text in textColor on top, so it stays readable on any background at the
     * cost of nine drawString calls.
     */
    public static void drawOutlined(Graphics g, String text, int x, int y, int outlineColor, int textColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws two overlaid frames at (114, 2): slot 32 as a backdrop chosen by playerCar's state, and
     * slot 30 as an icon taken from playerCar.a_5 at index selectedItem.
     */
    private static void drawSelectedItem(Graphics g) {
        byte frameWidth = spriteTable[161];
        byte frameHeight = spriteTable[162];
        int columns = images[spriteTable[160]].getWidth() / frameWidth;
        int rows = images[spriteTable[160]].getHeight() / frameHeight;
        // Frame 0 appears only when playerCar.h_2 is -1, playerCar.p and playerCar.r are negative
        // and playerCar.e_2 is 0; any other state gives frame 1.
        spriteFrame[32] = (byte) (playerCar.h_2 == -1 && playerCar.p < 0 && playerCar.r < 0 && playerCar.e_2 == 0 ? 0 : 1);
        spriteX[32] = 114;
        spriteY[32] = 2;
        int px = spriteX[32] + spriteTable[163];
        int py = spriteY[32] + spriteTable[164];
        int col = spriteFrame[32] % columns;
        int row = spriteFrame[32] / columns % rows;
        g.setClip(px, py, frameWidth, frameHeight);
        g.drawImage(images[spriteTable[160]], px - col * frameWidth, py - row * frameHeight, Graphics.TOP | Graphics.LEFT);

        frameWidth = spriteTable[151];
        frameHeight = spriteTable[152];
        columns = images[spriteTable[150]].getWidth() / frameWidth;
        rows = images[spriteTable[150]].getHeight() / frameHeight;
        // Adding 6 selects the matching frame of the second set whenever playerCar.h_2 is not -1 or
        // playerCar.p is not negative; for example, an a_5[selectedItem] of 2 becomes frame 8.
        spriteFrame[30] = (byte) (playerCar.a_5[selectedItem] + (playerCar.h_2 == -1 && playerCar.p < 0 ? 0 : 6));
        spriteX[30] = 114;
        spriteY[30] = 2;
        px = spriteX[30] + spriteTable[153];
        py = spriteY[30] + spriteTable[154];
        col = spriteFrame[30] % columns;
        row = spriteFrame[30] / columns % rows;
        g.setClip(px, py, frameWidth, frameHeight);
        g.drawImage(images[spriteTable[150]], px - col * frameWidth, py - row * frameHeight, Graphics.TOP | Graphics.LEFT);

        g.setClip(0, 0, 128, 127);
    }

    /**
     * Draws a blinking indicator at (100, 2) through the slot-drawing overload drawSprite(g, slot)
     * and advances the counter indicatorBlink.
     */
    private static void h(Graphics g) {
        // When playerCar.r is 0 to 5, it is itself the frame shown for slot 5.
        if (playerCar.r >= 0 && playerCar.r <= 5) {
            if (indicatorBlink >= 2) {
                spriteFrame[5] = playerCar.r;
                spriteX[5] = 100;
                spriteY[5] = 2;
                drawSprite(g, 5);
            }
            // indicatorBlink moves only while playerCar.i_2 is under 28; otherwise indicatorBlink
            // keeps its value, so the icon stays in whatever phase it was in.
            if (playerCar.i_2 < 28) {
                indicatorBlink--;
                if (indicatorBlink < 0) {
                    indicatorBlink = 4;
                }
            }
        } else if (playerCar.p != -1 || playerCar.r == 11 || playerCar.r == 12) {
            // stat stays 0 when indicatorBlink is below 2, so the counter keeps running through the
            // hidden steps and the icon comes back.
            int stat = 0;
            if (indicatorBlink >= 2) {
                boolean blink = false;
                int statFrame;
                stat = playerCar.i_2;
                // r values 11 and 12 map to fixed frames 1 and 4 and measure i_2; otherwise frame
                // playerCar.p is shown and g_2 is measured.
                if (playerCar.r == 11) {
                    statFrame = 1;
                } else if (playerCar.r == 12) {
                    statFrame = 4;
                } else {
                    statFrame = playerCar.p;
                    stat = playerCar.g_2;
                }
                if (stat < 28) {
                    blink = true;
                }
                // Backdrop slot 32 shows frame 1 while the measured value is under 28, and frame 0
                // otherwise.
                spriteFrame[32] = (byte) (blink ? 1 : 0);
                spriteX[32] = 100;
                spriteY[32] = 2;
                drawSprite(g, 32);
                spriteFrame[30] = (byte) statFrame;
                spriteX[30] = 100;
                spriteY[30] = 2;
                drawSprite(g, 30);
            }
            if (stat < 28) {
                indicatorBlink--;
                if (indicatorBlink < 0) {
                    indicatorBlink = 4;
                }
            }
        }
    }

    /**
     * Draws a progress bar along the bottom: a filled span for playerCar and a one-pixel marker for
     * each of the first opponentCount entries of opponents.
     */
    private static void drawProgressBar(Graphics g) {
        int barLeft = 8;
        int barTop = 120;
        int barWidth = 112;
        int barHeight = 5;
        g.setColor(8925184);
        g.fillRect(0, 118, 128, 9);
        g.setColor(0);
        g.fillRect(barLeft, barTop, barWidth, barHeight);
        g.setColor(15859500);
        // Scales position t from 0..trackLength-1 onto 112 pixels: with trackLength 33 and t 16,
        // 112*16/32 = 56. Multiplying first keeps integer division precise, and trackLength must
        // exceed 1 or the division throws ArithmeticException.
        int playerFill = (barWidth * playerCar.t) / (trackLength - 1);
        // Values of t past the last position are clamped to the width of the bar.
        if (playerFill > barWidth) {
            playerFill = barWidth;
        }
        g.fillRect(barLeft, barTop, playerFill, barHeight);
        g.setColor(12695808);
        // One-pixel lines in a second colour trace the top and bottom edges of the filled span.
        g.fillRect(barLeft, barTop, playerFill, 1);
        g.fillRect(barLeft, barTop + barHeight - 1, playerFill, 1);
        g.setColor(16720896);
        for (int j = 0; j < opponentCount; j++) {
            int racerFill = (barWidth * opponents[j].t) / (trackLength - 1);
            if (racerFill > barWidth) {
                racerFill = barWidth;
            }
            // Markers sit at the bar's left edge plus their own fill, drawn over the player's
            // span.
            g.fillRect(barLeft + racerFill, barTop, 1, barHeight);
        }
        g.setClip(0, 0, 128, 127);
    }

    /**
     * Draws slot 6 around the screen centre (64, 63) while startCountdown is positive; every 13
     * units of startCountdown advance one frame, so 27 shows frame 2 and the byte maximum 127 shows
     * frame 9.
     */
    private static void drawStartCountdown(Graphics g) {
        if (startCountdown > 0) {
            byte frameWidth = spriteTable[31];
            byte frameHeight = spriteTable[32];
            int columns = images[spriteTable[30]].getWidth() / frameWidth;
            int rows = images[spriteTable[30]].getHeight() / frameHeight;
            spriteFrame[6] = (byte) (startCountdown / 13);
            spriteX[6] = 64;
            spriteY[6] = 63;
            int px = spriteX[6] + spriteTable[33];
            int py = spriteY[6] + spriteTable[34];
            int col = spriteFrame[6] % columns;
            int row = spriteFrame[6] / columns % rows;
            g.setClip(px, py, frameWidth, frameHeight);
            g.drawImage(images[spriteTable[30]], px - col * frameWidth, py - row * frameHeight, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 128, 127);
        }
    }

    /**
     * Fills the whole screen with one colour and centres loadingText in outlined white text; with a
     * 12-pixel font the y is 63 - 6 = 57.
     */
    private static void drawLoading(Graphics g) {
        String text = loadingText;
        if (loading) {
        }
        g.setColor(1638420);
        g.fillRect(0, 0, 128, 127);
        drawOutlined(g, text + "", 64 - font.stringWidth(text) / 2, 63 - font.getHeight() / 2, 0, 16777215, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads the track numbered index from resource /m into trackTiles and seeds the build grid with
     * it.
     */
    public static void loadTrack(int index) throws Exception {
        DataInputStream data = new DataInputStream(resourceClass.getResourceAsStream("/m"));
        // readSizeTable(data) yields byte lengths of the stored records; skipping the first index
        // of them lands on the wanted record, so index 2 skips indexes[0] plus indexes[1] bytes.
        short[] indexes = readSizeTable(data);

        for (int k = 0; k < index; k++) {
            data.skipBytes(indexes[k]);
        }

        // A record is a count byte followed by that many tile codes; readByte is signed, so a
        // count above 127 arrives negative and the array allocation throws.
        trackLength = data.readByte();
        trackTiles = new byte[trackLength];
        for (int k = 0; k < trackLength; k++) {
            trackTiles[k] = data.readByte();
        }

        data.close();

        if (trackTiles == null) {
            return;
        }

        buildTiles = new byte[trackTiles.length];
        // n tiles get an n/2 square grid whose start cell is (n/4, n/4); for example, 32 tiles
        // give a 16 by 16 grid starting at (8, 8).
        buildGrid = new byte[trackTiles.length / 2][trackTiles.length / 2][2];
        gridX = trackTiles.length / 4;
        gridY = trackTiles.length / 4;

        for (int k = 0; k < buildTiles.length; k++) {
            buildTiles[k] = -1;
        }

        // The grid is square, so the swapped [y][x] indexing still clears every cell.
        for (int x = 0; x < buildGrid.length; x++) {
            for (int y = 0; y < buildGrid[x].length; y++) {
                buildGrid[y][x][0] = -1;
                buildGrid[y][x][1] = -1;
            }
        }

        // the first tile sits in the middle of the grid
        buildTiles[0] = trackTiles[0];
        buildGrid[gridX][gridY][0] = trackTiles[0];
        // The start cell records track position 0.
        buildGrid[gridX][gridY][1] = 0;

        // Each later tile goes to placeTile together with its track position, in track order.
        for (int k = 1; k < trackTiles.length; k++) {
            placeTile(trackTiles[k], k);
        }
    }

    /**
     * Turns the build grid into crossing links in crossings, resets B.b and lays out waypoints in
     * pieceOrigins. It reads trackTiles and buildGrid, so loadTrack(int) must run first, and it
     * nulls buildGrid, so it can run only once per load.
     */
    public static void layoutTrack() {
        // Sixteen item slots per tile: the width that placeItems() and B.b use.
        cellsPerPiece = 16;
        trackLength = trackTiles.length;
        buildTiles = null;
        crossings = new byte[trackLength][2];

        for (int row = 0; row < buildGrid.length; row++) {
            for (int col = 0; col < buildGrid[row].length; col++) {
                // Codes 12 and 14 are crossed vertically and 13 and 15 horizontally. The cell
                // keeps only one pass's position, and its neighbours on the crossing axis belong
                // to the other pass; they are read without bounds checks, so a crossing must not
                // touch the grid edge.
                switch (buildGrid[row][col][0]) {
                    case 12:
                    case 14:
                        // If the upper neighbour's position is lower, the other pass runs downward
                        // and is at this cell at upper+1; otherwise it runs upward and is here at
                        // upper-1. For example, cell position 5 with 9 above and 11 below gives
                        // crossings[5] = {9, 11} and crossings[10] = {4, 6}.
                        if (buildGrid[row - 1][col][1] < buildGrid[row + 1][col][1]) {
                            crossings[buildGrid[row][col][1]][0] = buildGrid[row - 1][col][1];
                            crossings[buildGrid[row][col][1]][1] = buildGrid[row + 1][col][1];
                            crossings[buildGrid[row - 1][col][1] + 1][0] = (byte) (buildGrid[row][col][1] - 1);
                            crossings[buildGrid[row - 1][col][1] + 1][1] = (byte) (buildGrid[row][col][1] + 1);
                        } else {
                            crossings[buildGrid[row][col][1]][0] = buildGrid[row + 1][col][1];
                            crossings[buildGrid[row][col][1]][1] = buildGrid[row - 1][col][1];
                            crossings[buildGrid[row - 1][col][1] - 1][0] = (byte) (buildGrid[row][col][1] - 1);
                            crossings[buildGrid[row - 1][col][1] - 1][1] = (byte) (buildGrid[row][col][1] + 1);
                        }
                        break;
                    case 13:
                    case 15:
                        // Horizontal crossings follow the same rule, using the left and right
                        // neighbours.
                        if (buildGrid[row][col - 1][1] < buildGrid[row][col + 1][1]) {
                            crossings[buildGrid[row][col][1]][0] = buildGrid[row][col - 1][1];
                            crossings[buildGrid[row][col][1]][1] = buildGrid[row][col + 1][1];
                            crossings[buildGrid[row][col - 1][1] + 1][0] = (byte) (buildGrid[row][col][1] - 1);
                            crossings[buildGrid[row][col - 1][1] + 1][1] = (byte) (buildGrid[row][col][1] + 1);
                        } else {
                            crossings[buildGrid[row][col][1]][0] = buildGrid[row][col + 1][1];
                            crossings[buildGrid[row][col][1]][1] = buildGrid[row][col - 1][1];
                            crossings[buildGrid[row][col - 1][1] - 1][0] = (byte) (buildGrid[row][col][1] - 1);
                            crossings[buildGrid[row][col - 1][1] - 1][1] = (byte) (buildGrid[row][col][1] + 1);
                        }
                        break;
                }
            }
        }

        buildGrid = null;
        // Four rows of cellsPerPiece entries, all set to -1 below.
        B.b = new byte[4][cellsPerPiece];

        for (int sprite = 0; sprite < B.b.length; sprite++) {
            for (int frameIdx = 0; frameIdx < B.b[sprite].length; frameIdx++) {
                B.b[sprite][frameIdx] = -1;
            }
        }

        // each tile moves the next waypoint one 64-pixel step
        pieceOrigins = new int[trackLength + 1][2];
        pieceOrigins[0][0] = 0;
        pieceOrigins[0][1] = 0;

        // Position i's waypoint is the previous one moved by tile i-1's direction; for example,
        // tiles 3, 3, 0 give (0,0), (64,0), (128,0), (128,-64).
        for (int i = 1; i < trackLength + 1; i++) {
            // Codes not listed here leave the waypoint at {0, 0}.
            switch (trackTiles[i - 1]) {
                case 0:
                case 20:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0];
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1] - 64;
                    break;
                case 1:
                case 21:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0];
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1] + 64;
                    break;
                case 2:
                case 22:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0] - 64;
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1];
                    break;
                case 3:
                case 23:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0] + 64;
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1];
                    break;
                case 4:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0];
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1] - 64;
                    break;
                case 5:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0] - 64;
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1];
                    break;
                case 6:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0];
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1] + 64;
                    break;
                case 7:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0] - 64;
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1];
                    break;
                case 8:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0];
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1] - 64;
                    break;
                case 9:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0] + 64;
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1];
                    break;
                case 10:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0];
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1] + 64;
                    break;
                case 11:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0] + 64;
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1];
                    break;
                case 12:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0];
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1] - 64;
                    break;
                case 13:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0] + 64;
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1];
                    break;
                case 14:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0];
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1] + 64;
                    break;
                case 15:
                    pieceOrigins[i][0] = pieceOrigins[i - 1][0] - 64;
                    pieceOrigins[i][1] = pieceOrigins[i - 1][1];
                    break;
                // Codes 16 to 19 step from (scrollX, scrollY) instead of from the previous
                // waypoint.
                case 16:
                    pieceOrigins[i][0] = scrollX;
                    pieceOrigins[i][1] = scrollY - 64;
                    break;
                case 17:
                    pieceOrigins[i][0] = scrollX;
                    pieceOrigins[i][1] = scrollY + 64;
                    break;
                case 18:
                    pieceOrigins[i][0] = scrollX - 64;
                    pieceOrigins[i][1] = scrollY;
                    break;
                case 19:
                    pieceOrigins[i][0] = scrollX + 64;
                    pieceOrigins[i][1] = scrollY;
                    break;
            }
        }
    }

    /**
     * Fills cellItems with item placements: each tile gets a budget from random(2, 6), and only the
     * slots its tile code allows can take an item.
     */
    public static void placeItems() {
        cellItems = new byte[trackLength][cellsPerPiece];
        for (int i = 0; i < trackLength; i++) {
            for (int j = 0; j < cellsPerPiece; j++) {
                cellItems[i][j] = -1;
            }
        }

        for (int i = 0; i < trackLength; i++) {
            int availItemCount = random(2, 6);
            for (int j = 0; j < cellsPerPiece; j++) {
                int itemId = random(0, 5);
                // An itemId other than 3 or 4 is replaced by random(3, 4) when random(0, 1) returns
                // 1.
                if (itemId != 3 && itemId != 4 && random(0, 1) == 1) {
                    itemId = random(3, 4);
                }

                // Codes 0-1 allow slots 1, 2, 5, 6, 9, 10, 13 and 14; codes 2-3 allow the middle
                // eight, 4 to 11; 4-5 allow 2 and 8; 6-7 allow 4 and 14; 8-9 allow 1 and 11; 10-11
                // allow 7 and 13; other codes get no items.
                switch (trackTiles[i]) {
                    case 0:
                    case 1:
                        if (j != 1 && j != 2 && j != 5 && j != 6 && j != 9 && j != 10 && j != 13 && j != 14) {
                            continue;
                        }
                        // An allowed slot is filled only when budget remains and random(0, 1)
                        // returns 0, so the budget is an upper bound and not an exact count.
                        if (availItemCount > 0 && random(0, 1) == 0) {
                            cellItems[i][j] = (byte) (itemId * 2);
                            availItemCount--;
                        }
                        continue;
                    case 2:
                    case 3:
                        if (j < 4 || j > 11) {
                            continue;
                        }
                        if (availItemCount > 0 && random(0, 1) == 0) {
                            cellItems[i][j] = (byte) (itemId * 2);
                            availItemCount--;
                        }
                        continue;
                    case 4:
                    case 5:
                        if (j != 2 && j != 8) {
                            continue;
                        }
                        if (availItemCount > 0 && random(0, 1) == 0) {
                            cellItems[i][j] = (byte) (itemId * 2);
                            availItemCount--;
                        }
                        continue;
                    case 6:
                    case 7:
                        if (j != 4 && j != 14) {
                            continue;
                        }
                        if (availItemCount > 0 && random(0, 1) == 0) {
                            cellItems[i][j] = (byte) (itemId * 2);
                            availItemCount--;
                        }
                        continue;
                    case 8:
                    case 9:
                        if (j != 1 && j != 11) {
                            continue;
                        }
                        if (availItemCount > 0 && random(0, 1) == 0) {
                            cellItems[i][j] = (byte) (itemId * 2);
                            availItemCount--;
                        }
                        continue;
                    case 10:
                    case 11:
                        if (j != 7 && j != 13) {
                            continue;
                        }
                        if (availItemCount > 0 && random(0, 1) == 0) {
                            cellItems[i][j] = (byte) (itemId * 2);
                            availItemCount--;
                        }
                        continue;
                    default:
                        continue;
                }
            }
        }
    }
}
