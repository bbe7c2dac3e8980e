/*
 * Lays out and paints the ranking list and garage screens, builds the menu action lists and list
 * orders that depend on which parts are equipped or hidden, and wraps text into pixel-limited
 * lines for scrolling pages. Drawing goes through shared parallel slot arrays: a caller writes an
 * image index and position into one slot of cellIndex, spriteX and spriteY, then passes that slot
 * number to drawTile. layoutScreen must run before drawPartList, because it sets highlight,
 * lineGap, fadeAlpha and bottomY, which fix every row position. setMenuMode calls
 * buildAvailableParts first so that the part counts it tests are current, and setTextPage relies
 * on wrapText to split its text.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener
{
    /**
     * Six rows indexed by chosenStage; only column 3 is read here, as the tile index for slot 30
     * in drawGarageScreen.
     */
    public byte[][] carLayouts = {
            {2, 2, 2, 0, 0, 10},
            {1, 3, 2, 1, 0, 12},
            {3, 1, 2, 2, 13, 14},
            {1, 2, 3, 3, 0, 15},
            {2, 3, 1, 4, 0, 16},
            {3, 3, 3, 5, 0, 17}};

    /**
     * Indexed by finishOrder[rank][0]; column 0 is the text id of the name shown in each ranking
     * row.
     */
    public short[][] group1Ids = {
            {117, 118, 0},
            {151, 152, 1},
            {8, 9, 2},
            {30, 31, 3},
            {81, 82, 4},
            {76, 77, 5}};

    // Text ids shown as "title: description"
    public short[][] group2Ids = {{160, 166}, {161, 167}, {162, 168}, {163, 169}, {164, 170}, {165, 171}};

    /**
     * Parallel slot arrays of 60 entries; this code uses slots 1, 30, 33, 55, 56 and 58, and each
     * write replaces what the slot held before.
     */
    byte[] cellIndex = new byte[60];
    short[] spriteX = new short[60];
    short[] spriteY = new short[60];
    /**
     * Rows of {id, value}: the id selects the name and sprite and is compared with chosenStage,
     * and the value is printed as a number in the alternate layout.
     */
    byte[][] finishOrder;
    /**
     * chosenA, chosenB and chosenC use -1 for no choice; setMenuMode mode 3 adds menu entries only
     * for those that are set.
     */
    public byte chosenA = -1;
    public byte chosenB = -1;
    public byte chosenC = -1;
    public byte menuMode = 0;
    Image backgroundImage;
    /**
     * Despite its name, holds the count of unequipped parts computed by buildAvailableParts, which
     * also sizes availableParts.
     */
    public int bestTime = 0;
    /**
     * Part ids 0..5 not currently equipped; an id stored as id + 20 marks a part whose hiddenFlags
     * entry is 1.
     */
    public byte[] availableParts;
    private int textX = 0;
    private int textY = 0;
    public String longMessage;
    public int highlight = 0;
    public int lineGap = 0;
    public int fadeAlpha = 0;
    public int bottomY = 0;
    Image arrowImage;
    /**
     * Ordering chosen by buildListOrder; stays null for modes that have no case there.
     */
    public int[] hudPositions = null;
    public int hudStep = 0;
    /**
     * Stored as pairs {code, -1}, so the length is always even and the codes sit at even indexes.
     */
    public byte[] actionCodes = null;
    public int actionCursor = 0;
    public String[] hudLabels;
    public int hudWidth;
    public int hudHeight;
    public boolean hudVisible = false;
    public String[] labels;
    public int visibleRows = 0;
    public int scrollOffset = 0;
    public boolean scrollable = false;
    public boolean modal = false;
    byte chosenStage = -1;
    byte partA = -1;
    byte lastPick = -1;
    byte colorIndex = 0;
    public Player player;
    public int opponentCount;
    public boolean altLayout = false;
    public boolean careerSelected = false;
    public byte optionIndex;
    /**
     * One flag per part id 0..5; a value of 1 makes buildAvailableParts add 20 to the id and is
     * counted by buildListOrder mode 5.
     */
    public byte[] hiddenFlags = {0, 0, 0, 0, 0, 0};
    public Font font;

    /**
     * Computes bottomY, the top edge of the list that drawPartList draws. Example, not alternate
     * layout, font height 14: rowStep = 20 + 4 = 24, highlight drops to 1, bottomY = (208 + 18 -
     * 20 - 21*1 - 96 + 4 - 4 - 7 - 2) / 2 + (13 / 4) * 3 = 40 + 9 = 49.
     */
    public void layoutScreen()
    {
        int rowStep;
        int fontHeight = font.getHeight();
        setTextId(125);
        // List order mode 4 depends on menuMode, so setMenuMode must already have run for a
        // non-null order.
        buildListOrder(4);
        highlight = 2;
        lineGap = 4;
        fadeAlpha = 7;
        // The row step is the larger of the font height and 20, plus the gap.
        if (font.getHeight() - 20 > 0)
            rowStep = fontHeight + lineGap;
        else
            rowStep = 20 + lineGap;
        // In the normal layout only one header row is reserved, which moves the first ranking row
        // up by one lineHeight in drawPartList.
        if (highlight > 0 && altLayout == false)
            highlight--;
        // Two formulas because in the tall-font branch rowStep already holds the font height; the
        // "+ lineGap - lineGap" terms cancel.
        if (font.getHeight() - 20 > 0) {
            bottomY = (208 + (font.getHeight() + 4) - 20 - fadeAlpha * highlight - (4 + highlight) * rowStep
                    + lineGap - lineGap - fadeAlpha) / 2 + (lineGap + fadeAlpha) / 4 * 3;
        } else {
            bottomY = (208 + (font.getHeight() + 4) - 20 - (fadeAlpha + fontHeight) * highlight - 4 * rowStep
                    + lineGap - lineGap - fadeAlpha - 2) / 2 + (lineGap + fadeAlpha + 2) / 4 * 3;
        }
    }
    /**
     * When the list overlay is showing, the method marks it modal and paints only the list;
     * otherwise it fills the area below the header strip (which is font height + 4 tall) and tiles
     * it.
     */
    public void drawMainScreen(Graphics g, int backX, int backY, int panelColor)
    {
        drawBackground(g, backX, backY);

        if (hudVisible)
        {
            modal = true;
            paintList(g, false);
            return;
        }
        g.setColor(panelColor);
        g.fillRect(0, font.getHeight() + 4, 176, 208);

        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 3; j++)
            {
                // Tiles are 64 px squares at y 104 and 168; the image index alternates 0, 1, 0
                // across the three columns.
                cellIndex[1] = (byte) (j % 2);
                spriteX[1] = (short) (64 * j);
                spriteY[1] = (short) (104 + 64 * i);
                drawTile(g, 1);
            }

        // carPartIdx is 5 when colorIndex is 0 and 4 otherwise, so the corner pieces use images 6
        // and 7, or 5 and 6.
        byte carPartIdx = ((byte) (3 + (colorIndex == 0 ? 2 : 1)));
        cellIndex[1] = (byte) (carPartIdx + 1);
        spriteX[1] = 0;
        spriteY[1] = 154;
        drawTile(g, 1);

        cellIndex[1] = (byte) (carPartIdx + 2);
        spriteX[1] = 144;
        spriteY[1] = 154;
        drawTile(g, 1);

        drawGrid(g);
        drawPartList(g);
        drawPanel(g);
    }
    /**
     * Uses slot 33 as scratch, so each call replaces the previous sprite in that slot.
     */
    private void drawSprite(Graphics g, byte spriteIdx, int spriteX, int spriteY)
    {
        cellIndex[33] = spriteIdx;
        this.spriteX[33] = (short) spriteX;
        this.spriteY[33] = (short) spriteY;
        drawTile(g, 33);
    }
    /**
     * Draws an optional header row, then one row per ranking entry with a sprite and a name (plus
     * a number in the alternate layout), and end pieces below the last row; all positions come
     * from bottomY and the spacing fields set by layoutScreen.
     */
    public void drawPartList(Graphics g)
    {
        int labelX = 0;
        String label1 = null;
        int columnOffsetForText = 0, columnOffsetForIcons = 0;
        int fontHeight = font.getHeight();
        // Used only as a width when centering the name column.
        int totalBoxWidth = getCount();
        int bottom = bottomY;
        int lineSpacing;
        // With a font taller than 20 px, rows follow the font and sprites move down by half the
        // excess; otherwise rows are 20 px and the text is centered. Example: font 14, gap 4 gives
        // lineSpacing 24 and a text offset of (24 - 14) / 2 = 5.
        if (font.getHeight() - 20 > 0)
        {
            lineSpacing = fontHeight + lineGap;
            columnOffsetForIcons = (fontHeight - 20) / 2 + 0;
        }
        else
        {
            lineSpacing = 20 + lineGap;
            columnOffsetForText = (lineSpacing - fontHeight) / 2 + 0;
        }
        // Vertical step between the header rows above the ranking rows.
        int lineHeight = fontHeight + fadeAlpha;
        // A header row is drawn only when highlight is 1 or 2; for other values the band above the
        // list is filled and edged with lines.
        if (highlight == 2 || highlight == 1)
        {
            int fadeOffset = 0;
            String str;
            if (altLayout)
            {
                // Option 10 shows text 32; any other option is numbered from 1, e.g. optionIndex 2
                // with careerSelected gives "3. " followed by text 20.
                if (optionIndex != 10)
                {
                    if (careerSelected)
                        str = optionIndex + 1 + ". " + getText(18 + optionIndex);
                    else
                        str = optionIndex + 1 + ". " + getText(123);
                    label1 = "";
                }
                else
                {
                    str = getText(32);
                    label1 = "";
                }
                fadeOffset = font.stringWidth("");
            }
            else
                str = getText(157);
            int strWidth = font.stringWidth(str) + 0;
            // Centers the header across the 176 px screen width; anchor 20 is TOP|LEFT.
            labelX = (176 - strWidth - fadeOffset) / 2 + 0;
            g.drawImage(arrowImage, 0, bottom - 7, 20);
            drawOutlinedString(g, str, labelX, bottom + 0, 0, 16777215, 20);
            if (altLayout)
                drawOutlinedString(g, label1,
                        labelX + strWidth, bottom, 0, 16777215, 20);
        }
        else
        {
            g.setColor(45056);
            g.fillRect(0, font.getHeight() + 4, 176, bottom - (font.getHeight() + 4) - 2);
            g.setColor(0);
            g.drawLine(0, font.getHeight() + 4, 176, font.getHeight() + 4);
            g.drawLine(0, bottom - 2 - 1, 176, bottom - 2 - 1);
        }
        if (altLayout)
        {
            // Alternate layout with two header rows adds a column title and a score label on the
            // second row.
            if (highlight == 2)
            {
                String str = getText(107);
                int titleWidth = font.stringWidth(str);
                int boxWidth = 40 + totalBoxWidth;
                int titleX;
                int columnEnd;
                // The title is centered over a box 40 + totalBoxWidth wide starting at x 14,
                // unless the title is wider. Example: totalBoxWidth 60 and title 50 wide give
                // titleX 39 and columnEnd 114; a 30 px score label then goes at 114 + (176 - 114 -
                // 30) / 2 = 130.
                if (boxWidth < titleWidth)
                {
                    titleX = 14;
                    columnEnd = 14 + titleWidth;
                }
                else
                {
                    titleX = 14 + (40 + totalBoxWidth - titleWidth) / 2;
                    columnEnd = 14 + boxWidth;
                }
                g.drawImage(arrowImage, 0, bottom + lineHeight - 6, 20);
                drawOutlinedString(g, str, titleX,
                        bottom + lineHeight + 0, 0, 16777215, 20);
                String scoreLabel = getText(116);
                int scoreWidth = font.stringWidth(scoreLabel);
                int scoreX = columnEnd + (176 - columnEnd - scoreWidth) / 2 + 0;
                drawOutlinedString(g, scoreLabel, scoreX, bottom + lineHeight + 0, 0, 16777215, 20);
                // labelX becomes the center of the score label, and the numbers below are drawn
                // centered on it.
                labelX = scoreX + scoreWidth / 2;
            }
            else
                labelX = (190 + totalBoxWidth) / 2 + 0;
        }
        // Ranking rows start below the header rows that highlight reserves.
        int rowY = bottom + lineHeight * highlight;
        int rankingEnd;
        // The normal layout always draws four rows, so finishOrder must then hold at least four
        // entries.
        if (altLayout)
            rankingEnd = finishOrder.length;
        else
            rankingEnd = 4;
        // Centers the sprite-and-name group in the normal layout; names sit 40 px right of the
        // sprite.
        if (altLayout == false)
            labelX = (136 - totalBoxWidth) / 2;
        rowY -= 2;
        for (int rank = 0; rank < rankingEnd; rank++)
        {
            // rowY shrinks by 2 on every pass while lineSpacing * rank grows, so rows end up
            // lineSpacing - 2 apart; e.g. 24 px spacing gives rows 22 px apart.
            rowY -= 2;
            g.drawImage(arrowImage, 0, rowY + lineSpacing * rank - 2, 20);
            String status;
            if (altLayout)
                status = getText(group1Ids[finishOrder[rank][0]][0]);
            else
            {
                // Only ranks 0 through opponentCount are real entries; later rows get sprite 6 and
                // a "---" placeholder.
                if (rank <= opponentCount)
                    status = getText(group1Ids[finishOrder[rank][0]][0]);
                else
                    status = null;
            }
            if (altLayout)
            {
                drawSprite(g, finishOrder[rank][0], 14, rowY + columnOffsetForIcons + lineSpacing * rank);
            }
            else
            {
                if (rank <= opponentCount)
                    drawSprite(g, finishOrder[rank][0], labelX, rowY + columnOffsetForIcons + lineSpacing * rank);
                else
                    drawSprite(g, (byte) 6, labelX, rowY + columnOffsetForIcons + lineSpacing * rank);
            }
            int textColor;
            // The entry whose id equals chosenStage is drawn in a different text color.
            if (finishOrder[rank][0] == chosenStage)
                textColor = 16735653;
            else
                textColor = 0;
            if (altLayout)
            {
                drawOutlinedString(g, status, 54,
                        rowY + columnOffsetForText + lineSpacing * rank, textColor, 16777215, 20);
                // Anchor 17 is TOP|HCENTER, which centers each number under the score label.
                drawOutlinedString(g, "" + finishOrder[rank][1],
                        labelX, rowY + columnOffsetForText + lineSpacing * rank, textColor, 16777215, 17);
            }
            else
            {
                if (rank <= opponentCount)
                    drawOutlinedString(g, status, labelX + 20 + 20, rowY + columnOffsetForText + lineSpacing * rank, textColor, 16777215, 20);
                else
                    drawOutlinedString(g, "---", labelX + 20 + 20, rowY + columnOffsetForText + lineSpacing * rank, 7023108, 13131306, 20);
            }
        }
        // The end pieces at x 2 and x 150 are placed from the final, already reduced rowY, using
        // finishOrder.length rows rather than rankingEnd.
        cellIndex[55] = 0;
        this.spriteX[55] = 2;
        this.spriteY[55] = (short) (rowY + lineSpacing * finishOrder.length - 2 - 1);
        drawTile(g, 55);
        cellIndex[56] = 0;
        this.spriteX[56] = 150;
        this.spriteY[56] = (short) (rowY + lineSpacing * finishOrder.length - 2 - 1);
        drawTile(g, 56);
    }
    /**
     * Builds "title: description" from the two text ids in group2Ids row chosenC, then calls
     * refreshLabel.
     */
    private void updateSelectedLabel()
    {
        longMessage = getText(group2Ids[chosenC][0]) + ": " + getText(group2Ids[chosenC][1]);
        refreshLabel();
    }
    private void showSelection()
    {
        // The label is rebuilt only when a choice exists; text id 174 is set in either case.
        if (chosenC != -1)
            updateSelectedLabel();
        setTextId(174);
    }
    /**
     * Both size arguments are passed straight to drawBackground; like drawMainScreen, the list
     * overlay takes over when it is visible.
     */
    public void drawGarageScreen(Graphics g, int screenW, int screenH, int bgColor, int fadeColor)
    {
        int clipH = 208;
        int clipTop = font.getHeight() + 4;
        int clipBottom = 208 + (font.getHeight() + 4);

        drawBackground(g, screenW, screenH);

        if (hudVisible)
        {
            modal = true;
            paintList(g, false);
            return;
        }
        g.setColor(bgColor);
        g.fillRect(0, clipTop, 176, clipH);

        // Centers the background image vertically. Example, font 14: clipTop 18, clipBottom 226,
        // yOffset (226 - 179) / 2 = 23, so the strip above it is 5 px tall.
        int yOffset = (clipBottom - 159 - 20) / 2 + 0;
        int iconSize = (font.getHeight() + 5) / 2;
        int panelH = yOffset - clipTop;

        g.setColor(21998);
        g.fillRect(0, clipTop, 176, panelH);

        // Unlike the main screen, every background tile here uses image 0.
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 3; j++)
            {
                cellIndex[1] = 0;
                spriteX[1] = (short) (64 * j);
                spriteY[1] = (short) (104 + 64 * i);
                drawTile(g, 1);
            }

        g.drawImage(backgroundImage, 0, yOffset, 20);
        drawGrid(g);

        drawSpriteAt(g, 47, 35, chosenStage, 0, yOffset);

        drawIcon(g, 0, yOffset);

        // With font 14 and yOffset 23: iconSize 9, iconY 91 and iconTopY 91 - 9 + 25 = 107.
        int iconY = 68 + yOffset;

        int iconTopY = iconY - iconSize + 25;

        cellIndex[58] = 0;
        spriteX[58] = 121;
        spriteY[58] = (short) iconTopY;
        drawTile(g, 58);

        // chosenStage must be 0..5 here; the tile is drawn 4 px right of the slot 58 piece at the
        // same height.
        cellIndex[30] = carLayouts[chosenStage][3];
        spriteX[30] = 125;
        spriteY[30] = (short) iconTopY;
        drawTile(g, 30);

        drawPanel(g);

        g.setColor(16777215);
        drawTextBox(g, longMessage, textX, textY,
                188 - font.getHeight() - 2 - 0, 1, true);
    }
    /**
     * Counts ids above 19, which buildAvailableParts stores for hidden parts.
     */
    private int countSpecialParts()
    {
        int count = 0;
        for (int i = 0; i < availableParts.length; i++)
            if (availableParts[i] > 19)
                count++;
        return count;
    }
    /**
     * -1 marks an empty equipment slot.
     */
    private int countEquippedParts()
    {
        int count = 0;
        for (int i = 0; i < player.equippedParts.length; i++)
            if (player.equippedParts[i] != -1)
                count++;
        return count;
    }
    /**
     * Marks each equipped id (which must be 0..5) as used and counts down from 6, so the array
     * holds exactly the unequipped ids in ascending order. Example: equipped {2, -1, 4} with
     * hiddenFlags[3] = 1 gives {0, 1, 23, 5}.
     */
    private void buildAvailableParts()
    {
        int index = 0;
        byte[] used = {0, 0, 0, 0, 0, 0};
        bestTime = 6;

        for (int i = 0; i < player.equippedParts.length; i++)
            if (player.equippedParts[i] != -1)
            {
                used[player.equippedParts[i]] = 1;
                bestTime--;
            }

        availableParts = new byte[bestTime];

        for (int i = 0; i < used.length; i++)
        {
            if (used[i] == 1)
                continue;
            if (hiddenFlags[i] == 1)
                availableParts[index] = (byte) (i + 20);
            else
                availableParts[index] = (byte) i;
            index++;
        }
    }
    /**
     * Fixed list of codes 3 and 4, each followed by -1, with the cursor on the first entry.
     */
    public void initEntryMenu(int context)
    {
        actionCodes = new byte[4];
        actionCodes[0] = 3;
        actionCodes[1] = -1;
        actionCodes[2] = 4;
        actionCodes[3] = -1;
        actionCursor = 0;
    }
    /**
     * Rebuilds actionCodes for the mode; any mode other than 1, 2 or 3 leaves it null.
     */
    public void setMenuMode(int mode)
    {
        actionCodes = null;
        menuMode = (byte) mode;

        if (mode == 1)
        {
            int totalSlots;

            buildAvailableParts();

            // Fewer than two equipped parts with several hidden ones gives five entries; fewer
            // than three with at most one hidden gives four; otherwise two.
            if (countEquippedParts() < 2 && countSpecialParts() > 1)
                totalSlots = 10;
            else if (countEquippedParts() < 3 && countSpecialParts() <= 1)
                totalSlots = 8;
            else
                totalSlots = 4;

            actionCodes = new byte[totalSlots];

            // Pair i gets code 3 + i / 2 for i below 5, then 5. Example with 8 slots: {3, -1, 4,
            // -1, 5, -1, 5, -1}. The cursor then starts on the second entry.
            for (int i = 0; i < actionCodes.length - 1; i += 2)
            {
                if (i < 5)
                {
                    actionCodes[i] = (byte) (3 + i / 2);
                    actionCodes[i + 1] = -1;
                }
                else
                {
                    actionCodes[i] = 5;
                    actionCodes[i + 1] = -1;
                }
            }

            actionCursor = 2;
        }
        else if (mode == 3 || mode == 2)
        {
            // Mode 2 sizes its list from equipped and hidden parts and mode 3 from which choices
            // are set; each unit of 2 adds one entry after the leading code 4.
            int partsCount = 0;
            int specialCount = 0;

            if (mode == 2)
            {
                buildAvailableParts();
                if (countEquippedParts() < 2 && countSpecialParts() > 1)
                    partsCount += 6;
                else if (countEquippedParts() < 3 && countSpecialParts() <= 1)
                    partsCount += 4;
            }
            else
            {
                if (chosenA != -1)
                    partsCount += 2;
                if (chosenB != -1)
                    partsCount += 2;
                if (chosenC != -1)
                    specialCount += 2;
            }

            actionCodes = new byte[2 + (partsCount + specialCount)];
            actionCodes[0] = 4;
            actionCodes[1] = -1;
            // Mode 3 fills these entries with code 6 and mode 2 with code 5; the code 7 entries
            // for chosenC follow only in mode 3. Example, mode 3 with chosenA and chosenC set: {4,
            // -1, 6, -1, 7, -1}.
            for (int i = 2; i < 2 + partsCount; i += 2)
            {
                if (mode == 3)
                    actionCodes[i] = 6;
                else
                    actionCodes[i] = 5;
                actionCodes[i + 1] = -1;
            }

            if (mode == 3)
            {
                for (int i = 2 + partsCount; i < 2 + partsCount + specialCount; i += 2)
                {
                    actionCodes[i] = 7;
                    actionCodes[i + 1] = -1;
                }
            }
            actionCursor = 0;
        }
    }
    /**
     * Clears the overlay and picks the order for the mode; modes without a case, or mode 4 with
     * menuMode 0, leave hudPositions null.
     */
    public void buildListOrder(int mode)
    {
        hudVisible = false;
        hudPositions = null;
        switch (mode)
        {
            default:
                break;

            case 5:
            {
                int specialCount = 0;
                for (int i = 0; i < hiddenFlags.length; i++)
                    if (hiddenFlags[i] == 1)
                        specialCount++;

                // The five-entry order without the leading 1 is used when partA and lastPick are
                // both set, when nothing is hidden and partA is unset, or when exactly one part is
                // hidden, partA is set and lastPick is not; every other case adds the leading 1.
                if ((partA != -1 && lastPick != -1) || (specialCount == 0 && partA == -1) || (specialCount == 1 && partA != -1 && lastPick == -1))
                {
                    hudPositions = new int[5];
                    hudPositions[0] = 5;
                    hudPositions[1] = 3;
                    hudPositions[2] = 4;
                    hudPositions[3] = 0;
                    hudPositions[4] = 2;
                }
                else
                {
                    hudPositions = new int[6];
                    hudPositions[0] = 1;
                    hudPositions[1] = 5;
                    hudPositions[2] = 3;
                    hudPositions[3] = 4;
                    hudPositions[4] = 0;
                    hudPositions[5] = 2;
                }
                break;
            }

            case 3:
                hudPositions = new int[5];
                hudPositions[0] = 1;
                hudPositions[1] = 3;
                hudPositions[2] = 4;
                hudPositions[3] = 0;
                hudPositions[4] = 2;
                break;

            case 4:
            {
                if (menuMode == 1 || menuMode == 2)
                {
                    hudPositions = new int[4];
                    hudPositions[0] = 5;
                    hudPositions[1] = 6;
                    hudPositions[2] = 0;
                    hudPositions[3] = 2;
                }
                else if (menuMode == 3)
                {
                    hudPositions = new int[2];
                    hudPositions[0] = 1;
                    hudPositions[1] = 2;
                }
                break;
            }

            case 7:
                hudPositions = new int[2];
                hudPositions[0] = 1;
                hudPositions[1] = 2;
                break;

            case 6:
                hudPositions = new int[2];
                hudPositions[0] = 1;
                hudPositions[1] = 2;
                break;
        }
        hudStep = 0;
    }
    /**
     * Id 41 builds a combined page of title lines, each paired with a description as "name -
     * description"; any other id wraps its text alone, in both cases to 152 px.
     */
    public void setTextPage(int id)
    {
        String disp = "";
        if (id == 41)
        {
            disp += getText(id) + "\n\n";
            disp += getText(30) + " - " + getText(175) + "\n";
            disp += getText(81) + " - " + getText(176) + "\n";
            disp += getText(76) + " - " + getText(177) + "\n";
            disp += getText(160) + " - " + getText(178) + "\n";
            disp += getText(161) + " - " + getText(179) + "\n";
            disp += getText(162) + " - " + getText(180) + "\n";
            disp += getText(163) + " - " + getText(181) + "\n";
            disp += getText(164) + " - " + getText(182) + "\n";
            disp += getText(165) + " - " + getText(183);
            hudLabels = wrapText(disp, font, 152);
        }
        else
            hudLabels = wrapText(getText(id), font, 152);
        labels = hudLabels;
        int tempFont = 119;

        // With font height 14, 119 / 14 gives 8 visible rows, and scrolling turns on when the text
        // wraps to more lines than that.
        visibleRows = tempFont / font.getHeight();
        scrollOffset = 0;
        scrollable = false;

        if (labels.length > visibleRows)
            scrollable = true;
        // With font 14: (208 - 18 - 26) / 14 = 11.
        hudHeight = (208 - (4 + font.getHeight()) - 20 - 6) / (0 + font.getHeight());

        font.getHeight();

        font.getHeight();

        hudWidth = hudLabels.length;
        if (hudWidth > hudHeight)
        {
        }
    }
    /**
     * Splits text into lines no wider than cellWidth pixels, preferring to break after a space or
     * punctuation mark and cutting mid-word only when none fits. A first pass measures the text, a
     * second builds one string with '\n' after each line and counts the lines, and a third splits
     * that string into the returned array.
     */
    public String[] wrapText(String input, Font currentFont, int cellWidth)
    {
        char[] breakers = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};

        int accWidth = 0;
        int charWidth = 0;
        int strIndex = 0;
        int lineCount = 0;
        int lastPauseIndex = -1;
        int lineStart = 0;
        int lineLen = 0;
        int lineAcc = 0;
        int lineBreak = -1;
        int canCutAt = 0;

        if (input == null)
        {
            accWidth = 0;
            charWidth = 0;
        }
        else
            for (strIndex = 0; strIndex < input.length(); strIndex++)
            {
                accWidth += currentFont.charWidth(input.charAt(strIndex));
                if (charWidth < currentFont.charWidth(input.charAt(strIndex)))
                    charWidth = currentFont.charWidth(input.charAt(strIndex));
            }

        // Null or empty input, or any character wider than the cell, yields the single line " ".
        if (cellWidth < charWidth || accWidth == 0)
            return new String[]{" "};

        String disp = "";
        for (strIndex = 0; strIndex < input.length(); strIndex++)
        {
            char next = input.charAt(strIndex);
            // An explicit newline that is not the last character, met while the line still fits,
            // ends the line at once.
            if (next == '\n' && strIndex != input.length() - 1 && lineAcc <= cellWidth)
            {
                String temp = disp + input.substring(lineStart, strIndex);
                disp = temp + "\n";
                lineCount++;
                lineStart = strIndex + 1;

                // One space right after the newline is skipped, and both lineStart and strIndex
                // move past it.
                if (input.charAt(strIndex + 1) == ' ' && strIndex + 1 != input.length() - 1)
                {
                    lineStart = strIndex = lineStart + 1;
                }

                lastPauseIndex = -1;
                lineAcc = currentFont.charWidth(input.charAt(strIndex));
                if (lineAcc <= cellWidth && lineBreak == -1)
                    canCutAt = strIndex;
            }
            else
            {
                // lineLen stops growing once an overflow break is pending, so it measures the text
                // up to that break.
                lineAcc += currentFont.charWidth(next);

                if (lineBreak == -1)
                    lineLen += currentFont.charWidth(next);

                // canCutAt tracks the last index that still fits and serves as the hard cut point.
                if (lineAcc <= cellWidth && lineBreak == -1)
                    canCutAt = strIndex;

                if (lineAcc > cellWidth && strIndex == input.length() - 1)
                    lineBreak = strIndex;

                // A break happens when the line exceeds twice the cell width, exceeds it with no
                // pause point recorded, or has a pending break.
                if (lineAcc > cellWidth * 2 || (lineAcc > cellWidth && lastPauseIndex == -1) || lineBreak != -1)
                {
                    if (lastPauseIndex != -1)
                    {
                        // A pause at the line start means no usable break point, so the line is
                        // cut at canCutAt.
                        if (lineStart == lastPauseIndex)
                        {
                            String temp = disp + input.substring(lineStart, canCutAt + 1);
                            lineStart = canCutAt + 1;
                            disp = temp;
                            strIndex = lineStart;
                        }
                        else if (lastPauseIndex < lineStart)
                        {
                            String temp = disp + input.substring(lastPauseIndex, lineStart);
                            disp = temp;
                            lastPauseIndex += 1;
                        }
                        else
                        {
                            // A space at the pending break is not counted against the width.
                            if (lineBreak != -1 && input.charAt(lineBreak) == ' ' && lineLen - currentFont.charWidth(' ') <= cellWidth)
                                lineLen -= currentFont.charWidth(' ');

                            // If the text up to and including the pause fits, the line ends after
                            // the pause character; otherwise it is cut at canCutAt.
                            if (lineLen <= cellWidth)
                            {
                                String temp = disp + input.substring(lineStart, lastPauseIndex + 1);
                                disp = temp;

                                lastPauseIndex += 1;
                                lineStart = lastPauseIndex;
                                strIndex = lineStart;
                            }
                            else
                            {
                                String temp = disp + input.substring(lineStart, canCutAt + 1);
                                disp = temp;
                                lineStart = canCutAt + 1;
                                strIndex = lineStart;
                            }
                        }
                        lastPauseIndex = -1;
                        lineBreak = -1;
                        canCutAt = 0;
                        lineLen = 0;
                    }
                    else
                    {
                        // With no pause point the line ends just before the current character.
                        String temp = disp + input.substring(lineStart, strIndex);
                        disp = temp;
                        lineStart = strIndex;
                    }

                    // A space that would start the new line is dropped, unless it is the last
                    // character.
                    if (input.charAt(strIndex) == ' ' && strIndex != input.length() - 1)
                    {
                        strIndex++;
                        lineStart = strIndex;
                    }

                    // The new line's width starts with the current character.
                    lineAcc = currentFont.charWidth(input.charAt(strIndex));

                    if (lineAcc <= cellWidth && lineBreak == -1)
                        canCutAt = strIndex;

                    String temp = disp + "\n";
                    disp = temp;
                    lineCount++;
                }
            }

            // Breaker characters that still fit become pause points; after a newline the pause is
            // the next index. A breaker met after an overflow, when a pause exists, marks the
            // pending break. The last character is never checked.
            for (int j = 0; strIndex != input.length() - 1 && j < breakers.length; j++)
            {
                if (input.charAt(strIndex) == breakers[j])
                    if (lineAcc <= cellWidth)
                    {
                        if (input.charAt(strIndex) == '\n')
                            lastPauseIndex = strIndex + 1;
                        else
                            lastPauseIndex = strIndex;

                        lineLen = 0;
                        lineBreak = -1;
                    }
                    else if (lastPauseIndex != -1)
                        lineBreak = strIndex;
            }

            // The last character flushes the rest of the text as the final line.
            if (strIndex == input.length() - 1)
            {
                String temp = disp + input.substring(lineStart, strIndex + 1);
                lineCount++;
                disp = temp + "\n";
            }
        }
        // Example: a built string of "one\ntwo\n" with lineCount 2 gives {"one", "two"}; the n <
        // pages.length test ignores any extra newlines.
        String[] pages = new String[lineCount];

        int n = 0;
        lineAcc = 0;
        for (strIndex = 0; strIndex < disp.length(); strIndex++)
            if (disp.charAt(strIndex) == '\n' && n < pages.length)
            {
                pages[n] = disp.substring(lineAcc, strIndex);
                lineAcc = strIndex + 1;
                n++;
            }

        return pages;
    }
}
