/*
 * Builds race-track layouts and paints a loading screen. A track is a path of tile codes laid on a
 * square grid, either generated at random by generateLevel through tryExtendPath and recordStep,
 * or read from the /m resource by loadLevel, which replays the codes through recordStep. Both fill
 * the shared path, cursor and grid fields, which buildLevelTables then needs: it links the two
 * passes through each crossing, lays out tile positions in 128-unit steps and fills per-cell
 * values, then drops the grid. placeBonuses scatters bonus codes over the same tiles, and
 * drawLoadingScreen paints a progress bar or a bouncing bar.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * Every method shares the level fields below, so one instance builds one layout at a time.
 */
public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener {

    public static int screenId;
    private int counter;

    /**
     * Number of dots after the app name, cycling 0, 1, 2, 3 and back to 0 once per animated frame.
     */
    int dotCount = 0;

    boolean imagesLoading = false;
    boolean animating = true;
    /**
     * Progress numerator while images load; in the bouncing mode it is instead the block's x
     * offset inside the bar, from 0 to 73.
     */
    int fadeStep = 0;
    /**
     * Progress denominator for the loading bar; the bouncing mode overwrites it with 117, the
     * bar's inner width.
     */
    int difficulty = 1;

    /**
     * Per-frame movement of the bouncing block: 0 at first, then +11 or -11 once the block reaches
     * an end.
     */
    int barStep = 0;

    // LEVEL ARRAYS
    int cellCount;
    /**
     * Cells in one tile, set to 16 by buildLevelTables; every per-tile table is indexed 0 to
     * cellsPerTile - 1.
     */
    int cellsPerTile;
    /**
     * Base position used instead of the previous entry when a start tile (16 to 19) is laid out in
     * cellOffsets.
     */
    int offsetX2;
    int offsetY;

    /**
     * Position per path index plus one entry for the point after the last tile; index 0 follows
     * the grid's row axis and index 1 its column axis, in 128-unit steps.
     */
    int[][] cellOffsets;
    private String aboutLabel;
    /**
     * For each path index that is one pass through a crossing, the lower and higher path indices
     * on either side of the other pass; all other entries stay 0.
     */
    byte[][] carSprites;
    /**
     * Grid cell the next recorded tile moves on from; both start at the middle of the grid, a
     * quarter of the tile count.
     */
    private int cursorRow;
    private int cursorCol;
    /**
     * Generator loop counter kept in a field so tryExtendPath can push it one slot further after a
     * crossing fills two path slots.
     */
    private int stepIndex;
    /**
     * Tile codes in path order while a layout is built; unfilled slots hold -1, and recordStep
     * reads the slot before the one it writes.
     */
    private byte[] path;
    // Grid of placed tiles: [row][col] -> {tile type, index in the path}
    private byte[][][] animFrames2;
    /**
     * Four rows of cellsPerTile entries, all set to -1 by buildLevelTables.
     */
    byte[][] cellRules;
    /**
     * Tile code for each piece of the track; buildLevelTables and placeBonuses read it by path
     * index.
     */
    public byte[] tileTypes;
    /**
     * Per tile and cell: a random value, or for turn, start and closing tiles a marker value at
     * cell 0, 3, 12 or 15.
     */
    public byte[][] cellValues;
    /**
     * Per tile and cell: -1 for no bonus, otherwise an even bonus code from 0 to 10.
     */
    public byte[][] bonusLayout;
    /**
     * Selects the marker base in cellValues: 5 when 0, otherwise 4.
     */
    byte colorIndex = 0;

    public Font font;

    /**
     * Paints a 176 by 208 screen with the name centred on (88, 104); the centring uses the name's
     * width only, so the dots grow to the right without moving the text.
     */
    private void drawLoadingScreen(Graphics graphics) {
        String appName = aboutLabel;
        String loadingPercent = "";

        if (animating) {
            for (int i = 0; i < dotCount; i++) {
                loadingPercent = loadingPercent + ".";
            }
        }

        graphics.setColor(0x190014);
        graphics.fillRect(0, 0, 176, 208);

        drawOutlinedString(graphics, appName + loadingPercent,
                88 - (font.stringWidth(appName) / 2),
                104 - (font.getHeight() / 2), 0,
                0xFFFFFF, 20);

        // The bar's frame spans x 27 to 147 around a black 119-pixel interior, half a text line
        // tall, one line below the name.
        if (animating) {
            graphics.setColor(0x000000);
            graphics.fillRect(28, 104 + (2 * font.getHeight() / 2) - 1, 119, font.getHeight() / 2 + 2);
            graphics.setColor(0xFF3ED4);
            graphics.drawRect(27, 104 + (2 * font.getHeight() / 2) - 2, 120, font.getHeight() / 2 + 3);
            graphics.setColor(0xFF83E3);

            if (imagesLoading) {
                // Fill width scales fadeStep / difficulty onto 176 * 2 / 3, about 117 pixels;
                // fadeStep 5 and difficulty 10 give 1760 / 3 = 586, then / 10 = 58 pixels, and the
                // label reads 50%.
                graphics.fillRect(29, 104 + (2 * font.getHeight() / 2),
                        (fadeStep * 176 * 2 / 3) / difficulty, font.getHeight() / 2);

                String percentLoaded = ((fadeStep * 100) / difficulty) + "%";
                drawOutlinedString(graphics, percentLoaded,
                        88 - (font.stringWidth(percentLoaded) / 2),
                        104 + (4 * font.getHeight() / 2), 0,
                        0xFFFFFF, 20);
            } else {
                // With no known total, the bar becomes a 44-pixel block sliding along a 117-pixel
                // track, and difficulty is reused as that width.
                difficulty = 117;

                // Bounce a block back and forth inside the bar
                graphics.fillRect(29 + fadeStep, 104 + (2 * font.getHeight() / 2),
                        44, font.getHeight() / 2);
                // Trace: barStep is 0 on the first frame, so the fadeStep <= 0 test sets it to 11;
                // the block then moves 11, 22, ... 77, where 77 + 44 >= 117 clamps it to 73 and
                // reverses it.
                fadeStep += barStep;

                if ((fadeStep + 44) >= difficulty) {
                    fadeStep = difficulty - 44;
                    barStep = -11;
                } else if (fadeStep <= 0) {
                    fadeStep = 0;
                    barStep = 11;
                }
            }

            // Dots advance only while animating; after 3 they wrap back to none.
            dotCount++;

            if (dotCount > 3) {
                dotCount = 0;
            }
        }
    }

    /**
     * Reads level number level from /m, which holds a table of per-level byte lengths and then,
     * for each level, a count byte followed by that many tile codes.
     */
    public void loadLevel(int level) throws Exception {
        InputStream levelStream = this.getClass().getResourceAsStream("/m");
        DataInputStream dataIS = new DataInputStream(levelStream);

        //Read level lengths
        short[] levelLengths = readShortArray(dataIS);

        //Skip the data of all preceding levels
        for (int l = 0; l < level; l++) {
            // Skipping the lengths of levels 0 to level - 1 leaves the stream on this level's
            // count byte; level 2 with lengths {9, 12, ...} skips 9 and then 12 bytes.
            dataIS.skip(levelLengths[l]);
        }

        //Read level data
        cellCount = dataIS.readByte();
        // The count was read as a signed byte, so a level holds at most 127 tile codes.
        tileTypes = new byte[cellCount];

        for (int t = 0; t < cellCount; t++) {
            tileTypes[t] = dataIS.readByte();
        }

        dataIS.close();

        if (tileTypes == null) {
            return;
        }

        path = new byte[tileTypes.length];
        // Grid side is half the tile count and the start cell is its middle, the same sizing
        // generateLevel uses, so replayed moves land on matching cells.
        animFrames2 = new byte[tileTypes.length / 2][tileTypes.length / 2][2];
        cursorRow = tileTypes.length / 4;
        cursorCol = tileTypes.length / 4;

        for (int t = 0; t < path.length; t++) {
            path[t] = -1;
        }

        // -1 marks an empty grid cell in both the code slot and the index slot.
        for (int r = 0; r < animFrames2.length; r++) {
            for (int c = 0; c < animFrames2[r].length; c++) {
                animFrames2[c][r][0] = -1;
                animFrames2[c][r][1] = -1;
            }
        }

        // Tile 0 sits in the middle cell with path index 0, as the generator's start tile does.
        animFrames2[cursorRow][cursorCol][0] = tileTypes[0];
        animFrames2[cursorRow][cursorCol][1] = 0;

        // Replay the stored tiles to rebuild the grid
        for (int t = 1; t < tileTypes.length; t++) {
            // recordStep moves the cursor by the exit of the code already in path[t - 1], then
            // writes tileTypes[t] into path and into the grid, so each code lands where the one
            // before it leads.
            recordStep(tileTypes[t], t);
        }
    }

    /**
     * Needs tileTypes and the grid of the same layout, so it runs after loadLevel or after
     * generation; it frees path and the grid, so it cannot run twice on one layout.
     */
    public void buildLevelTables() {
        cellsPerTile = 16;
        cellCount = this.tileTypes.length;
        path = null;

        carSprites = new byte[cellCount][2];

        // Link the path pieces on both sides of each bridge
        for (int r = 0; r < animFrames2.length; r++) {
            for (int c = 0; c < animFrames2[r].length; c++) {
                switch (animFrames2[r][c][0]) {
                    case 12:
                    case 14:
                        // Codes 12 and 14 change the column, so the crossed pass runs across rows
                        // with its pieces above and below; the lower neighbour index plus one is
                        // the crossed piece's own index.
                        if (animFrames2[r - 1][c][1] < animFrames2[r + 1][c][1]) {
                            carSprites[animFrames2[r][c][1]][0] = animFrames2[r - 1][c][1];
                            carSprites[animFrames2[r][c][1]][1] = animFrames2[r + 1][c][1];
                            carSprites[animFrames2[r - 1][c][1] + 1][0] = (byte) (animFrames2[r][c][1] - 1);
                            carSprites[animFrames2[r - 1][c][1] + 1][1] = (byte) (animFrames2[r][c][1] + 1);
                        } else {
                            carSprites[animFrames2[r][c][1]][0] = animFrames2[r + 1][c][1];
                            carSprites[animFrames2[r][c][1]][1] = animFrames2[r - 1][c][1];
                            carSprites[animFrames2[r - 1][c][1] - 1][0] = (byte) (animFrames2[r][c][1] - 1);
                            carSprites[animFrames2[r - 1][c][1] - 1][1] = (byte) (animFrames2[r][c][1] + 1);
                        }
                        break;
                    case 13:
                    case 15:
                        // Codes 13 and 15 change the row, so the crossed pass runs across columns
                        // with its pieces left and right; the linking matches the branch above.
                        if (animFrames2[r][c - 1][1] < animFrames2[r][c + 1][1]) {
                            carSprites[animFrames2[r][c][1]][0] = animFrames2[r][c - 1][1];
                            carSprites[animFrames2[r][c][1]][1] = animFrames2[r][c + 1][1];
                            carSprites[animFrames2[r][c - 1][1] + 1][0] = (byte) (animFrames2[r][c][1] - 1);
                            carSprites[animFrames2[r][c - 1][1] + 1][1] = (byte) (animFrames2[r][c][1] + 1);
                        } else {
                            carSprites[animFrames2[r][c][1]][0] = animFrames2[r][c + 1][1];
                            carSprites[animFrames2[r][c][1]][1] = animFrames2[r][c - 1][1];
                            carSprites[animFrames2[r][c - 1][1] - 1][0] = (byte) (animFrames2[r][c][1] - 1);
                            carSprites[animFrames2[r][c - 1][1] - 1][1] = (byte) (animFrames2[r][c][1] + 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // The grid is dropped here; only carSprites keeps the crossing links.
        animFrames2 = null;

        cellRules = new byte[4][cellsPerTile];

        for (int t = 0; t < cellRules.length; t++) {
            for (int c = 0; c < cellRules[t].length; c++) {
                cellRules[t][c] = (byte) -1;
            }
        }

        // Position of each tile, advancing 128 units per step
        cellOffsets = new int[cellCount + 1][2];
        cellOffsets[0][0] = 0;
        cellOffsets[0][1] = 0;

        for (int t = 1; t < cellCount + 1; t++) {
            // The cases follow the exit directions recordStep uses: the column axis falls for 0,
            // 4, 8, 12, 16, 20 and rises for 1, 6, 10, 14, 17, 21; the row axis falls for 2, 5, 7,
            // 15, 18, 22 and rises for 3, 9, 11, 13, 19, 23.
            switch (this.tileTypes[t - 1]) {
                case 0:
                case 20:
                    cellOffsets[t][0] = cellOffsets[t - 1][0];
                    cellOffsets[t][1] = cellOffsets[t - 1][1] - 128;
                    break;
                case 1:
                case 21:
                    cellOffsets[t][0] = cellOffsets[t - 1][0];
                    cellOffsets[t][1] = cellOffsets[t - 1][1] + 128;
                    break;
                case 2:
                case 22:
                    cellOffsets[t][0] = cellOffsets[t - 1][0] - 128;
                    cellOffsets[t][1] = cellOffsets[t - 1][1];
                    break;
                case 3:
                case 23:
                    cellOffsets[t][0] = cellOffsets[t - 1][0] + 128;
                    cellOffsets[t][1] = cellOffsets[t - 1][1];
                    break;
                case 4:
                    cellOffsets[t][0] = cellOffsets[t - 1][0];
                    cellOffsets[t][1] = cellOffsets[t - 1][1] - 128;
                    break;
                case 5:
                    cellOffsets[t][0] = cellOffsets[t - 1][0] - 128;
                    cellOffsets[t][1] = cellOffsets[t - 1][1];
                    break;
                case 6:
                    cellOffsets[t][0] = cellOffsets[t - 1][0];
                    cellOffsets[t][1] = cellOffsets[t - 1][1] + 128;
                    break;
                case 7:
                    cellOffsets[t][0] = cellOffsets[t - 1][0] - 128;
                    cellOffsets[t][1] = cellOffsets[t - 1][1];
                    break;
                case 8:
                    cellOffsets[t][0] = cellOffsets[t - 1][0];
                    cellOffsets[t][1] = cellOffsets[t - 1][1] - 128;
                    break;
                case 9:
                    cellOffsets[t][0] = cellOffsets[t - 1][0] + 128;
                    cellOffsets[t][1] = cellOffsets[t - 1][1];
                    break;
                case 10:
                    cellOffsets[t][0] = cellOffsets[t - 1][0];
                    cellOffsets[t][1] = cellOffsets[t - 1][1] + 128;
                    break;
                case 11:
                    cellOffsets[t][0] = cellOffsets[t - 1][0] + 128;
                    cellOffsets[t][1] = cellOffsets[t - 1][1];
                    break;
                case 12:
                    cellOffsets[t][0] = cellOffsets[t - 1][0];
                    cellOffsets[t][1] = cellOffsets[t - 1][1] - 128;
                    break;
                case 13:
                    cellOffsets[t][0] = cellOffsets[t - 1][0] + 128;
                    cellOffsets[t][1] = cellOffsets[t - 1][1];
                    break;
                case 14:
                    cellOffsets[t][0] = cellOffsets[t - 1][0];
                    cellOffsets[t][1] = cellOffsets[t - 1][1] + 128;
                    break;
                case 15:
                    cellOffsets[t][0] = cellOffsets[t - 1][0] - 128;
                    cellOffsets[t][1] = cellOffsets[t - 1][1];
                    break;
                // Start tiles are measured from offsetX2 and offsetY rather than from the previous
                // entry.
                case 16:
                    cellOffsets[t][0] = offsetX2;
                    cellOffsets[t][1] = offsetY - 128;
                    break;
                case 17:
                    cellOffsets[t][0] = offsetX2;
                    cellOffsets[t][1] = offsetY + 128;
                    break;
                case 18:
                    cellOffsets[t][0] = offsetX2 - 128;
                    cellOffsets[t][1] = offsetY;
                    break;
                case 19:
                    cellOffsets[t][0] = offsetX2 + 128;
                    cellOffsets[t][1] = offsetY;
                    break;
                default:
                    break;
            }
        }

        cellValues = new byte[cellCount][cellsPerTile];

        for (int t = 0; t < cellCount; t++) {
            for (int c = 0; c < cellsPerTile; c++) {
                cellValues[t][c] = (byte) randomBetween(0, 2);
            }

            // Turn, start and closing tiles mark set cells on top of the random fill. With
            // colorIndex 0 the base is 3 + 2 = 5, so cell 0 gets 5, cell 12 gets 6, cell 15 gets 7
            // and cell 3 gets 8; any other colorIndex lowers each value by one.
            switch (this.tileTypes[t]) {
                case 4:
                case 5:
                    cellValues[t][15] = (byte) (3 + ((colorIndex == 0) ? 2 : 1) + 2);
                    break;
                case 6:
                case 7:
                    cellValues[t][3] = (byte) (3 + ((colorIndex == 0) ? 2 : 1) + 3);
                    break;
                case 8:
                case 9:
                    cellValues[t][12] = (byte) (3 + ((colorIndex == 0) ? 2 : 1) + 1);
                    break;
                case 10:
                case 11:
                    cellValues[t][0] = (byte) (3 + ((colorIndex == 0) ? 2 : 1));
                    break;
                // Start and closing tiles mark two cells each, pairing the cell indices of two of
                // the turn groups.
                case 16:
                case 21:
                    cellValues[t][12] = (byte) (3 + ((colorIndex == 0) ? 2 : 1) + 1);
                    cellValues[t][15] = (byte) (3 + ((colorIndex == 0) ? 2 : 1) + 2);
                    break;
                case 17:
                case 20:
                    cellValues[t][0] = (byte) (3 + ((colorIndex == 0) ? 2 : 1));
                    cellValues[t][3] = (byte) (3 + ((colorIndex == 0) ? 2 : 1) + 3);
                    break;
                case 18:
                case 23:
                    cellValues[t][3] = (byte) (3 + ((colorIndex == 0) ? 2 : 1) + 3);
                    cellValues[t][15] = (byte) (3 + ((colorIndex == 0) ? 2 : 1) + 2);
                    break;
                case 19:
                case 22:
                    cellValues[t][0] = (byte) (3 + ((colorIndex == 0) ? 2 : 1));
                    cellValues[t][12] = (byte) (3 + ((colorIndex == 0) ? 2 : 1) + 1);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Needs cellCount, cellsPerTile and tileTypes as buildLevelTables leaves them; only codes 0 to
     * 11 ever receive a bonus.
     */
    public void placeBonuses() {
        bonusLayout = new byte[cellCount][cellsPerTile];

        for (int t = 0; t < cellCount; t++) {
            for (int c = 0; c < cellsPerTile; c++) {
                bonusLayout[t][c] = (byte) -1;
            }
        }

        for (int t = 0; t < cellCount; t++) {
            // Per-tile budget; each eligible cell also needs a coin flip, so fewer bonuses may be
            // placed, and a turn has only two eligible cells.
            byte bonusesLeft = (byte) randomBetween(2, 6);

            for (int c = 0; c < cellsPerTile; c++) {
                // After the reroll below, kinds 3 and 4 come up more often; the stored value is
                // bonus * 2, so kind 3 is saved as 6.
                int bonus = randomBetween(0, 5);

                // Favour bonus kinds 3 and 4
                if ((bonus != 3) && (bonus != 4)
                        && (randomBetween(0, 1) == 1)) {
                    bonus = randomBetween(3, 4);
                }

                switch (this.tileTypes[t]) {
                    case 0:
                    case 1:
                        // Straights along the column axis accept cells 1, 2, 5, 6, 9, 10, 13 and
                        // 14; straights along the row axis accept cells 4 to 11.
                        if ((c == 1) || (c == 2) || (c == 5) || (c == 6) ||
                                (c == 9) || (c == 10) || (c == 13) || (c == 14)) {
                            if ((bonusesLeft > 0) && (randomBetween(0, 1) == 0)) {
                                bonusLayout[t][c] = (byte) (bonus * 2);
                                bonusesLeft--;
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        if ((c >= 4) && (c <= 11)) {
                            if ((bonusesLeft > 0) && (randomBetween(0, 1) == 0)) {
                                bonusLayout[t][c] = (byte) (bonus * 2);
                                bonusesLeft--;
                            }
                        }
                        break;
                    case 4:
                    case 5:
                        // Each pair of turn codes accepts just two cell indices.
                        if ((c == 2) || (c == 8)) {
                            if ((bonusesLeft > 0) && (randomBetween(0, 1) == 0)) {
                                bonusLayout[t][c] = (byte) (bonus * 2);
                                bonusesLeft--;
                            }
                        }
                        break;
                    case 6:
                    case 7:
                        if ((c == 4) || (c == 14)) {
                            if ((bonusesLeft > 0) && (randomBetween(0, 1) == 0)) {
                                bonusLayout[t][c] = (byte) (bonus * 2);
                                bonusesLeft--;
                            }
                        }

                        break;
                    case 8:
                    case 9:
                        if ((c == 1) || (c == 11)) {
                            if ((bonusesLeft > 0) && (randomBetween(0, 1) == 0)) {
                                bonusLayout[t][c] = (byte) (bonus * 2);
                                bonusesLeft--;
                            }
                        }
                        break;
                    case 10:
                    case 11:
                        if ((c == 7) || (c == 13)) {
                            if ((bonusesLeft > 0) && (randomBetween(0, 1) == 0)) {
                                bonusLayout[t][c] = (byte) (bonus * 2);
                                bonusesLeft--;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a random path of tileCount codes and returns it. A start tile (16 to 19) sits in the
     * grid's middle, slots 1 to tileCount - 3 are filled by tryExtendPath, and then a closing tile
     * is requested for the last slot. The whole layout is rebuilt from scratch while any step
     * failed or no closing code (20 to 23) has been seen.
     */
    public byte[] generateLevel(int tileCount) {
        int attempts = 0;

        try {
            boolean foundMerge = false;
            boolean gotThoughOK;

            do {
                attempts++;
                gotThoughOK = true;

                path = new byte[tileCount];
                // Grid side tileCount / 2 with the start at tileCount / 4 leaves a quarter of the
                // tile count of room each way; a path that runs past an edge throws out of
                // tryExtendPath.
                animFrames2 = new byte[tileCount / 2][tileCount / 2][2];
                cursorRow = tileCount / 4;
                cursorCol = tileCount / 4;

                for (int t = 0; t < path.length; t++) {
                    path[t] = -1;
                }

                for (int r = 0; r < animFrames2.length; r++) {
                    for (int c = 0; c < animFrames2[r].length; c++) {
                        animFrames2[c][r][0] = -1;
                        animFrames2[c][r][1] = -1;
                    }
                }

                //Start off with a random starting tile
                path[0] = (byte) randomBetween(16, 19);
                animFrames2[cursorRow][cursorCol][0] = path[0];
                animFrames2[cursorRow][cursorCol][1] = 0;

                // The loop counter is the stepIndex field, so a crossing written by tryExtendPath
                // moves it past the extra slot the crossing used.
                for (stepIndex = 1; stepIndex < path.length - 2; stepIndex++) {
                    //keep looking for possible choices until we have at least 1
                    int toReturn = -1;
                    int maxAttempts = 0;

                    // A -1 result means the random choice met an occupied cell and nothing was
                    // recorded, so another choice is drawn, up to about 100 times.
                    while (toReturn < 0) {
                        try {
                            toReturn = tryExtendPath(stepIndex, false);
                            maxAttempts++;

                            if (maxAttempts > 100) {
                                gotThoughOK = false;
                                break;
                            }
                        } catch (Exception e) {
                            toReturn = -1;//dead-end..try again
                            break;
                        }

                    }

                    if (toReturn < 0) {
                        gotThoughOK = false;
                        break;
                    }
                }

                //Finish the path with a closing tile
                tryExtendPath(path.length - 1, true);

                // The closing call just above sits outside the inner try: if it throws, the outer
                // catch ends generation and path is returned as built so far. Any code 20 to 23
                // sets foundMerge, which is declared outside the loop and never reset.
                for (int t = 0; t < path.length; t++) {
                    if ((path[t] == 20) || (path[t] == 21) ||
                            (path[t] == 22) || (path[t] == 23)) {
                        foundMerge = true;
                    }
                }
                System.gc();
            } while (!gotThoughOK || !foundMerge);
        } catch (Exception e) {
        }

        return path;
    }

    /**
     * Picks and records the tile for slot stepIndex from the exit of path[stepIndex - 1]. Returns
     * the recorded code, or -1 when the chosen move leads into an occupied cell, in which case
     * nothing changes; with finishing set it records the closing code for the current heading
     * instead.
     */
    private int tryExtendPath(int stepIndex, boolean finishing) throws Exception {
        int toReturn = -1;

        // Range of the random choice: 0 = turn one way, 1 = straight on, 2 = turn the other way
        int probability = 0;
        int probabilityDistance = 2;

        // Slot 0 has no previous tile to follow, so it is rejected.
        if (stepIndex < 1) {
            throw new Exception("Position " + stepIndex + " invalid");
        }

        if (stepIndex > path.length) {
            throw new Exception("Position " + stepIndex + " invalid");
        }

        // Each group holds the codes that share one exit direction; turn and crossing codes narrow
        // the choice range and fall through into their group, so a turn or crossing can't be
        // followed by another turn.
        switch (path[stepIndex - 1]) {
            case 4:
            case 8:
            case 12:
                // after these tiles only choice 1 is allowed
                probability = 1;
                probabilityDistance = 1;
            case 0:
            case 16:
                if (finishing) {
                    toReturn = recordStep(20, stepIndex);
                    break;
                }

                // The new tile lands one column lower; each choice tests the cell the new tile
                // leads into, one row off for the turns and two columns over for the straight.
                switch (randomBetween(probability, probabilityDistance)) {
                    case 0:
                        if (animFrames2[cursorRow - 1][cursorCol - 1][0] < 0) {
                            toReturn = recordStep(7, stepIndex);
                        }
                        break;
                    case 1:
                        // If the cell after the straight holds a straight across rows (2 or 3) and
                        // the cell beyond is free, the path crosses it. The old piece is recoded
                        // 15 or 13, which keeps its exit, and a straight plus a crossing 12 fill
                        // two slots, the crossing overwriting the grid cell as buildLevelTables
                        // expects.
                        if (animFrames2[cursorRow][cursorCol - 2][0] == 2) {
                            if (animFrames2[cursorRow][cursorCol - 3][0] < 0) {
                                path[animFrames2[cursorRow][cursorCol - 2][1]] = 15;

                                recordStep(0, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(12, stepIndex);

                                // Moves the generator's loop counter onto the crossing's slot so
                                // its next pass starts after it.
                                this.stepIndex = stepIndex;
                            }
                        } else if (animFrames2[cursorRow][cursorCol - 2][0] == 3) {
                            if (animFrames2[cursorRow][cursorCol - 3][0] < 0) {
                                path[animFrames2[cursorRow][cursorCol - 2][1]] = 13;

                                recordStep(0, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(12, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (animFrames2[cursorRow][cursorCol - 2][0] < 0) {
                            toReturn = recordStep(0, stepIndex);
                        }
                        break;
                    case 2:
                        if (animFrames2[cursorRow + 1][cursorCol - 1][0] < 0) {
                            toReturn = recordStep(11, stepIndex);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
            case 10:
            case 14:
                // after these tiles only choice 1 is allowed
                probability = 1;
                probabilityDistance = 1;
            case 1:
            case 17:
                if (finishing) {
                    toReturn = recordStep(21, stepIndex);
                    break;
                }

                // Same scheme heading towards higher columns: turns 5 and 9, straight 1, and a
                // crossing recorded as 14.
                switch (randomBetween(probability, probabilityDistance)) {
                    case 0:
                        if (animFrames2[cursorRow - 1][cursorCol + 1][0] < 0) {
                            toReturn = recordStep(5, stepIndex);
                        }
                        break;
                    case 1:
                        if (animFrames2[cursorRow][cursorCol + 2][0] == 2) {
                            if (animFrames2[cursorRow][cursorCol + 3][0] < 0) {
                                path[animFrames2[cursorRow][cursorCol + 2][1]] = 15;

                                recordStep(1, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(14, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (animFrames2[cursorRow][cursorCol + 2][0] == 3) {
                            if (animFrames2[cursorRow][cursorCol + 3][0] < 0) {
                                path[animFrames2[cursorRow][cursorCol + 2][1]] = 13;

                                recordStep(1, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(14, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (animFrames2[cursorRow][cursorCol + 2][0] < 0) {
                            toReturn = recordStep(1, stepIndex);
                        }
                        break;
                    case 2:
                        if (animFrames2[cursorRow + 1][cursorCol + 1][0] < 0) {
                            toReturn = recordStep(9, stepIndex);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
            case 7:
            case 15:
                // after these tiles only choice 1 is allowed
                probability = 1;
                probabilityDistance = 1;
            case 2:
            case 18:
                if (finishing) {
                    toReturn = recordStep(22, stepIndex);
                    break;
                }

                // Heading towards lower rows: turns 8 and 10, straight 2; a straight across
                // columns (0 or 1) two rows up is recoded 12 or 14 and crossed by 15.
                switch (randomBetween(probability, probabilityDistance)) {
                    case 0:
                        if (animFrames2[cursorRow - 1][cursorCol - 1][0] < 0) {
                            toReturn = recordStep(8, stepIndex);
                        }
                        break;
                    case 1:
                        if (animFrames2[cursorRow - 2][cursorCol][0] == 0) {
                            if (animFrames2[cursorRow - 3][cursorCol][0] < 0) {
                                path[animFrames2[cursorRow - 2][cursorCol][1]] = 12;

                                recordStep(2, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(15, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (animFrames2[cursorRow - 2][cursorCol][0] == 1) {
                            if (animFrames2[cursorRow - 3][cursorCol][0] < 0) {
                                path[animFrames2[cursorRow - 2][cursorCol][1]] = 14;

                                recordStep(2, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(15, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (animFrames2[cursorRow - 2][cursorCol][0] < 0) {
                            toReturn = recordStep(2, stepIndex);
                        }
                        break;
                    case 2:
                        if (animFrames2[cursorRow - 1][cursorCol + 1][0] < 0) {
                            toReturn = recordStep(10, stepIndex);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 9:
            case 11:
            case 13:
                // after these tiles only choice 1 is allowed
                probability = 1;
                probabilityDistance = 1;
            case 3:
            case 19:
                if (finishing) {
                    toReturn = recordStep(23, stepIndex);
                    break;
                }

                // Heading towards higher rows: turns 4 and 6, straight 3; a crossed 0 or 1 becomes
                // 12 or 14 and the new pass is 13.
                switch (randomBetween(probability, probabilityDistance)) {
                    case 0:
                        if (animFrames2[cursorRow + 1][cursorCol - 1][0] < 0) {
                            toReturn = recordStep(4, stepIndex);
                        }
                        break;
                    case 1:
                        if (animFrames2[cursorRow + 2][cursorCol][0] == 0) {
                            if (animFrames2[cursorRow + 3][cursorCol][0] < 0) {
                                path[animFrames2[cursorRow + 2][cursorCol][1]] = 12;

                                recordStep(3, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(13, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (animFrames2[cursorRow + 2][cursorCol][0] == 1) {
                            if (animFrames2[cursorRow + 3][cursorCol][0] < 0) {
                                path[animFrames2[cursorRow + 2][cursorCol][1]] = 14;

                                recordStep(3, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(13, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (animFrames2[cursorRow + 2][cursorCol][0] < 0) {
                            toReturn = recordStep(3, stepIndex);
                        }
                        break;
                    case 2:
                        if (animFrames2[cursorRow + 1][cursorCol + 1][0] < 0) {
                            toReturn = recordStep(6, stepIndex);
                        }
                        break;
                    default:
                        break;
                }
                break;
            // A previous slot of -1 or a code outside these groups matches nothing and -1 is
            // returned.
            default:
                break;
        }

        return toReturn;
    }

    // Moves the cursor according to the previous tile, then stores the new tile there
    private int recordStep(int dir, int stepIndex) {
        // The exit of the previous slot decides the move, so previous code 9 raises cursorRow by
        // one, from 5 to 6; a -1 previous slot matches no case and the cursor stays put.
        byte lastDir = path[stepIndex - 1];

        switch (lastDir) {
            case 0:
            case 4:
            case 8:
            case 12:
            case 16:
            case 20:

                this.cursorCol--;

                break;

            case 1:
            case 6:
            case 10:
            case 14:
            case 17:
            case 21:

                this.cursorCol++;

                break;

            case 2:
            case 5:
            case 7:
            case 15:
            case 18:
            case 22:

                this.cursorRow--;

                break;
            case 3:
            case 9:
            case 11:
            case 13:
            case 19:
            case 23:

                this.cursorRow++;

                break;
            default:
                break;
        }

        // Stores the code in path and, with its index, in the grid cell, replacing whatever that
        // cell held; the returned dir is what tryExtendPath passes back as its success value.
        path[stepIndex] = (byte) dir;
        animFrames2[cursorRow][cursorCol][0] = (byte) dir;
        animFrames2[cursorRow][cursorCol][1] = (byte) stepIndex;

        return dir;
    }
}
