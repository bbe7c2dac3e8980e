/*
 * Runs a Java ME game's top-level screen flow and keeps the game-wide state in static fields that
 * the other classes read and write. init() loads the language and core objects. enterState() then
 * builds and shows the screen whose id is in gameState, and leaveState() tidies up after the screen
 * being left. handleEvent(int, boolean) decodes command codes into screen changes, state resets or
 * calls to a(int, boolean). drawTextList(Graphics, boolean) paints the scrollable text list
 * tipLines inside a frame. The low nibble of screenItem and bits 4 to 7 of screenItem decide which
 * list or form is released on leaving a screen and whether its selection is remembered.
 */
package unnamed;

import a.j;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener {

    public static int gameState;
    private static Vector selections;
    private static Vector screenStack;
    private static int screenItem;
    public static boolean paused;
    private static E gameCanvas;
    private static boolean busy;
    public static int subState;
    public static boolean[] options;
    public static G soundManager;
    private static Displayable currentScreen;
    private static List list;
    private static Vector listTargets;
    private static Form form;
    public static byte[] languageData;
    /**
     * Six rows, one per entry. Columns 0 and 1 are indices passed to getText by screen 26 and by
     * the ranking on screen 5. Column 2 equals the row number and is not read here.
     */
    public static short[][] racerInfo = {{117, 118, 0}, {151, 152, 1}, {8, 9, 2}, {30, 31, 3}, {81, 82, 4}, {76, 77, 5}};
    /**
     * Six pairs of getText indices. Screen 27 appends each pair as a heading and body. c_2 and d
     * have the same shape for screens 28 and 29.
     */
    public static short[][] itemTexts = {{160, 166}, {161, 167}, {162, 168}, {163, 169}, {164, 170}, {165, 171}};
    public static short[][] c_2 = {{136, 142}, {137, 143}, {138, 144}, {139, 145}, {140, 146}, {141, 147}};
    public static short[][] d = {{87, 93}, {88, 94}, {89, 95}, {90, 96}, {91, 97}, {92, 98}};
    public static boolean loading = true;
    public static int loadProgress = 0;
    public static boolean c_6 = false;
    public static boolean drawn = false;
    public static int refreshMode = 1;
    public static String b_9;
    public static String c_7;
    public static int trackLength;
    public static int cellsPerPiece;
    public static int scrollX;
    public static int scrollY;
    public static int[][] pieceOrigins;
    public static int tick = 0;
    public static int visibleRight = 192;
    public static int visibleBottom = 191;
    public static boolean scrollStarted = false;
    public static String d_4;
    public static byte selectedItem;
    private static String loadingText;
    public static int racerCursor = 0;
    public static int racerCount = 0;
    public static int listCursor = 0;
    public static int listSize = 0;
    public static int lineCount;
    public static String tipTitle;
    public static String[] tipLines;
    public static int linesPerPage = 0;
    public static int scrollOffset = 0;
    public static boolean scrollable = false;
    public static int G = 0;
    public static boolean needsRedraw = false;
    public static Class resourceClass;
    public static TownsmenRacing instance;
    public static B a_27;
    private static Command selectCommand = new Command(" ", Command.SCREEN, 0);
    private static Command backCommand = new Command(" ", Command.BACK, 1);
    public static boolean j_3 = true;
    public static byte selectedRacer = -1;
    public static byte savedItem1 = -1;
    public static byte savedItem2 = -1;
    private static boolean showSplash = false;
    public static Image splashImage = null;
    public static int pendingKey;
    public static byte[] trackTiles;
    public static byte[][] cellItems;
    public static A playerCar;
    public static A[] opponents;
    public static int I = 0;
    public static int opponentCount;
    public static boolean championship = false;
    public static boolean o_3 = false;
    public static byte raceNumber;
    /**
     * A 4 x 2 byte table that screens 4 and 18 and command 16 reset to zeros. Command 5 copies
     * standings[0][0] into selectedRacer.
     */
    public static byte[][] standings = new byte[4][2];
    /**
     * Six rows of two counters. On screen 5, column 1 is the numerator and column 0 the divisor of
     * the shown ratio. Command 7 replaces the table with zeros.
     */
    public static int[][] racerStats = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Only rows whose flag is nonzero are listed or counted in ranks on screen 5.
     */
    public static byte[] racerUnlocked = {1, 1, 1, 0, 0, 0};
    public static byte finishCountdown = -1;
    public static Font font;

    /**
     * Draws at most linesPerPage lines of tipLines starting at index scrollOffset, plus the title
     * tipTitle when title is set. drawn is set at the end, so once c_6 is also true later calls
     * return at once until drawn is cleared.
     */
    public static void drawTextList(Graphics g1, boolean title) {
        // nothing to do once the list has been drawn
        if (c_6 && drawn) {
            return;
        }

        // With fewer lines than linesPerPage, the frame shrinks from the top so it stays
        // bottom-aligned. For example, linesPerPage = 6, 4 lines and a 12 px font give startY = 24
        // and height = 4.
        int startY = tipLines.length < linesPerPage ? (linesPerPage - tipLines.length) * font.getHeight() : 0;
        int height = tipLines.length < linesPerPage ? tipLines.length : linesPerPage;

        // redraw the background once when requested
        if (needsRedraw) {
            // The background helpers run only for titled lists. needsRedraw is cleared either way,
            // so a request is served once.
            if (title) {
                drawTrack(g1);
                drawCars(g1);
                drawPlace(g1);
                drawSelectedItem(g1);
                h(g1);
                drawProgressBar(g1);
                drawStartCountdown(g1);
            }
            needsRedraw = false;
        }
        // list frame
        g1.setColor(0xFFFFFF);
        // The top edge moves down by startY and the height shrinks by the same amount, so the
        // bottom edge always stays at y = 126.
        g1.fillRect(3, 5 + startY, 121, 117 - startY + 4);
        g1.setColor(0x0);
        g1.drawRect(3, 5 + startY, 121, 117 - startY + 4);
        g1.setColor(0x0);
        if (title) {
            g1.drawString(tipTitle, 10, 9 + startY, Graphics.LEFT | Graphics.TOP);
        }

        // scrolling indicators when needed
        if (scrollable && scrollOffset > 0) {
            g1.drawLine(117, 9 + font.getHeight() * (title ? 2 : 0) + 3,
                    123, 9 + font.getHeight() * (title ? 2 : 0) + 3);
            g1.drawLine(118, 9 + font.getHeight() * (title ? 2 : 0) + 2,
                    122, 9 + font.getHeight() * (title ? 2 : 0) + 2);
            g1.drawLine(119, 9 + font.getHeight() * (title ? 2 : 0) + 1,
                    121, 9 + font.getHeight() * (title ? 2 : 0) + 1);
            g1.drawLine(120, 9 + font.getHeight() * (title ? 2 : 0),
                    120, 9 + font.getHeight() * (title ? 2 : 0));
        }
        // The down arrow appears when more than linesPerPage lines remain from scrollOffset onward.
        // For example, 10 lines with scrollOffset = 3 and linesPerPage = 6 leave 7 > 6, so the
        // arrow is drawn.
        if (scrollable && tipLines.length - scrollOffset > linesPerPage) {
            g1.drawLine(117, 9 + font.getHeight()
                    * ((title ? 2 : 0) + linesPerPage) - 3,
                    123, 9 + font.getHeight()
                    * ((title ? 2 : 0) + linesPerPage) - 3);
            g1.drawLine(118, 9 + font.getHeight()
                    * ((title ? 2 : 0) + linesPerPage) - 2,
                    122, 9 + font.getHeight()
                    * ((title ? 2 : 0) + linesPerPage) - 2);
            g1.drawLine(119, 9 + font.getHeight()
                    * ((title ? 2 : 0) + linesPerPage) - 1,
                    121, 9 + font.getHeight()
                    * ((title ? 2 : 0) + linesPerPage) - 1);
            g1.drawLine(120, 9 + font.getHeight()
                    * ((title ? 2 : 0) + linesPerPage),
                    120, 9 + font.getHeight()
                    * ((title ? 2 : 0) + linesPerPage));
        }
        // draw text lines
        for (int i2 = 0; i2 < height; i2++) {
            // Reads tipLines[scrollOffset + i2], so callers must keep scrollOffset + height within
            // tipLines.length. Titled lists start two text rows lower.
            g1.drawString(tipLines[i2 + scrollOffset],
                    9,
                    9 + font.getHeight() * (i2 + (title ? 2 : 0)) + startY,
                    Graphics.LEFT | Graphics.TOP);
        }
        drawn = true;
    }

    /**
     * Sets up the MIDlet. instance and resourceClass are stored first, then loadLanguages() loads
     * the language before any getText lookups. The screen ids gameState and subState are set to -1
     * before G is created and handed gameState. The optional loads loadUnlocks() and loadStats()
     * run only when storeExists(4) and storeExists(2) return true.
     */
    public void init() {
        resourceClass = getClass();
        instance = this;
        System.out.println("Compiled on 13-04-2006");
        loadLanguages();
        // These strings are built after loadLanguages(), so they come from the language just
        // loaded.
        b_9 = getText(106);
        c_7 = getText(121) + " " + getText(59);
        d_4 = getText(121) + " " + getText(64);
        loadingText = getText(109);

        gameState = -1;
        subState = -1;
        screenStack = new Vector();
        selections = new Vector();
        options = loadFlags(1, 3);

        soundManager = new G();
        soundManager.a(gameState);
        a_27 = new B(instance);
        font = Font.getDefaultFont();

        if (storeExists(4)) {
            loadUnlocks();
        }
        if (storeExists(2)) {
            loadStats();
        }
    }

    /**
     * Reads the language header /ldf first, then loads the language file chosen for the device
     * locale, or the default one. When the property is absent, loadLanguage receives null.
     */
    public static void loadLanguages() {
        // the header first, then the language matching the device locale
        a(readLanguageHeader());

        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            locale = locale.toUpperCase();
        }
        a(loadLanguage(locale));
    }

    /**
     * Builds the screen for gameState, applies screen-specific setup, preselects a remembered list
     * entry, shows the screen through j.a and records it in currentScreen. Any thread created for
     * the busy path starts only after the screen is shown.
     */
    private static void enterState() {
        Displayable displayable = null;
        Thread thread = null;

        // When busy is set, screen 13 is shown. The single E instance gameCanvas is created once
        // with both commands and reused after that by setting its b_2 flag.
        if (busy) {
            thread = new C();
            gameState = 13;
            if (gameCanvas == null) {
                // The object returned by buildScreen for this id must be both an E and a
                // Displayable, or the casts fail.
                gameCanvas = (E) buildScreen(gameState);
                ((Displayable) gameCanvas).addCommand(selectCommand);
                ((Displayable) gameCanvas).addCommand(backCommand);
                gameCanvas.a(true, true);
            } else {
                gameCanvas.b_2 = true;
            }
            displayable = gameCanvas;
        } else if (gameState != 11) {
            displayable = buildScreen(gameState);
        }

        // apply screen-specific adjustments
        switch (gameState) {
        // Screens 1 and 2 load an icon into splashImage. A failed load is swallowed and leaves
        // splashImage unchanged, null by default. Both casts assume the screen is an E.
        case 2:
            showSplash = true;
            try {
                splashImage = Image.createImage("/icon91.png");
            } catch (Exception ex) {
                // ignore
            }
            ((E) displayable).a(true, true);
            soundManager.b(0);
            break;
        case 1:
            showSplash = true;
            try {
                splashImage = Image.createImage("/icon90.png");
            } catch (Exception ex) {
                // ignore
            }
            ((E) displayable).a(true, true);
            break;
        case 11:
            // Coming from screen 1, 9 or 2 drops the languageData buffer. leaveState() reloads it
            // through loadLanguages() when screen 11 is left with languageData still null.
            if (subState == 1 || subState == 9 || subState == 2) {
                languageData = null;
                System.gc();
            }
            needsRedraw = false;
            // From 9, the list is marked undrawn and a background redraw is requested. From 2,
            // refreshMode returns to 1 and only the list is redrawn.
            if (subState == 9) {
                drawn = false;
                needsRedraw = true;
            }
            if (subState == 2) {
                refreshMode = 1;
                drawn = false;
            }
            if (gameCanvas == null) {
                gameCanvas = (E) buildScreen(gameState);
                ((Displayable) gameCanvas).addCommand(selectCommand);
                ((Displayable) gameCanvas).addCommand(backCommand);
                gameCanvas.a(true, true);
            } else {
                paused = false;
                gameCanvas.b_2 = true;
            }
            paused = false;
            displayable = gameCanvas;

            if (subState != 2) {
            }
            break;
        case 4:
            standings = new byte[4][2];
            if (screenStack != null) {
                screenStack.removeAllElements();
            }
            break;
        case 18:
            // The reset and retitle happen only when championship is false. Command 15 sets
            // championship and command 14 clears it.
            if (!championship) {
                standings = new byte[4][2];
                list
                        .setTitle(getText(157));
            }
            break;
        case 21:
            // Appends the texts at indices 18 to 27 and records an Integer 18 for each entry in
            // the parallel vector listTargets. list and listTargets must already exist.
            for (int idx = 0; idx < 10; idx++) {
                list.append(getText(18 + idx),
                        null);
                listTargets.addElement(new Integer(18));
            }
            break;
        case 6:
            // Restores the saved flags. leaveState() reads them back when screen 6 is left.
            list.setSelectedFlags(options);
            break;
        case 5: {
            form.append("\n\n");
            if (storeExists(2)) {
                loadStats();
                // ratio times 100, offset by 1000 so it always has four digits
                int[] scores = new int[6];
                for (int idx = 0; idx < scores.length; idx++) {
                    if (racerStats[idx][0] != 0) {
                        scores[idx] = 1000 + racerStats[idx][1] * 100 / racerStats[idx][0];
                    } else {
                        scores[idx] = 1000;
                    }
                }
                // order records each score's original row, so sort(scores, order) must reorder both
                // arrays in step.
                int[] order = new int[6];
                for (int idx = 0; idx < order.length; idx++) {
                    order[idx] = idx;
                }
                sort(scores, order);
                int rank = 1;
                // The rank counts only flagged rows, so hidden rows leave no gaps in the
                // numbering.
                for (int pos = scores.length - 1; pos >= 0; pos--) {
                    if (racerUnlocked[order[pos]] != 0) {
                        // Digits 1 to 3 skip the leading digit that comes from the 1000 offset.
                        char[] digits = ("" + scores[pos]).toCharArray();
                        form.append(new StringBuffer().append(" ").append(rank).append(". ")
                                .append(getText(racerInfo[order[pos]][0])).append("\n  ").append(getText(116)).append(": ")
                                .append(racerStats[order[pos]][1]).append("\n  ").append(getText(123)).append(": ")
                                .append(racerStats[order[pos]][0]).append("\n  ").append(getText(5)).append(": ")
                                .append(digits[1]).append(",").append(digits[2]).append(digits[3])
                                .append("\n\n").toString());
                        rank++;
                    }
                }
                // This break keeps the zero-valued listing below from running after the computed
                // one.
                break;
            }
            // Without storeExists(2), every flagged row is listed in table order with zero values.
            int rank = 1;
            for (int idx = 0; idx < racerStats.length; idx++) {
                if (racerUnlocked[idx] != 0) {
                    form.append(new StringBuffer().append(" ").append(rank).append(". ").append(getText(racerInfo[idx][0]))
                            .append("\n  ").append(getText(116)).append(": 0\n  ").append(getText(123))
                            .append(": 0\n  ").append(getText(5)).append(": 0,00\n\n").toString());
                    rank++;
                }
            }
            break;
        }
        case 8: {
            // year digits are taken from the build date
            char[] date = "13-04-2006".toCharArray();
            // getAppProperty reads the version from the application descriptor. If it is absent,
            // StringBuffer appends the text "null".
            form.append(new StringItem(null,
                    new StringBuffer().append("(c) 20").append(date[8]).append(date[9]).append(",\n")
                            .append(getText(184)).append("\n").append(getText(3)).append("\n")
                            .append(instance.getAppProperty("MIDlet-Version")).toString()));
            break;
        }
        case 24:
            // A single text block built only from looked-up strings. The order of the appends
            // fixes the layout of the screen.
            form.append(new StringBuffer().append(getText(123)).append("\n").append("\n").append(getText(54))
                    .append(", ").append(getText(72)).append(", ").append(getText(64)).append(": ").append(getText(52))
                    .append("\n").append(getText(60)).append(", ").append(getText(62)).append(": ").append(getText(153))
                    .append("\n").append(getText(66)).append(", ").append(getText(68)).append(": ").append(getText(150))
                    .append("\n").append(getText(59)).append(": ").append(getText(106)).append(" / ").append(getText(15))
                    .append("\n").append(getText(73)).append(": ").append(getText(14)).append("\n\n\n").append(getText(17))
                    .append("\n").append("\n").append(getText(56)).append(", ").append(getText(63)).append(", ")
                    .append(getText(57)).append(", ").append(getText(65)).append(", ").append(getText(58)).append(", ")
                    .append(getText(61)).append(", ").append(getText(55)).append(", ").append(getText(67)).append(": ")
                    .append(getText(28)).append("\n\n\n").append(getText(2)).append("\n").append("\n").append(getText(56))
                    .append(", ").append(getText(63)).append(": ").append(getText(79)).append("\n").append(getText(57))
                    .append(", ").append(getText(65)).append(": ").append(getText(80)).append("\n").append(getText(58))
                    .append(", ").append(getText(61)).append(": ").append(getText(1)).append("\n").append(getText(55))
                    .append(", ").append(getText(67)).append(": ").append(getText(7)).append("\n\n\n").append(getText(78))
                    .append("\n").append("\n").append(getText(56)).append(", ").append(getText(63)).append(": ")
                    .append(getText(128)).append("\n").append(getText(57)).append(", ").append(getText(65)).append(": ")
                    .append(getText(129)).append("\n").append(getText(58)).append(", ").append(getText(61)).append(": ")
                    .append(getText(130)).append("\n").append(getText(55)).append(", ").append(getText(67)).append(": ")
                    .append(getText(127)).append("\n").append(getText(54)).append(", ").append(getText(72)).append(", ")
                    .append(getText(64)).append(": ").append(getText(126)).append("\n").append(getText(73)).append(": ")
                    .append(getText(14)).toString());
            break;
        case 26:
            // Cases 26 to 29 follow the same pattern: for each of six rows, a blank gap, then
            // column 0 as a heading and column 1 on the next line.
            for (int idx = 0; idx < 6; idx++) {
                form.append("\n\n");
                form.append(getText(racerInfo[idx][0]));
                form.append(new StringBuffer().append("\n").append(getText(racerInfo[idx][1])).toString());
            }
            break;
        case 27:
            for (int idx = 0; idx < 6; idx++) {
                form.append("\n\n");
                form.append(getText(itemTexts[idx][0]));
                form.append(new StringBuffer().append("\n").append(getText(itemTexts[idx][1])).toString());
            }
            break;
        case 28:
            for (int idx = 0; idx < 6; idx++) {
                form.append("\n\n");
                form.append(getText(c_2[idx][0]));
                form.append(new StringBuffer().append("\n").append(getText(c_2[idx][1])).toString());
            }
            break;
        case 29:
            for (int idx = 0; idx < 6; idx++) {
                form.append("\n\n");
                form.append(getText(d[idx][0]));
                form.append(new StringBuffer().append("\n").append(getText(d[idx][1])).toString());
            }
            break;
        case 31:
            // Nine pairs of strings, each pair joined by " - " on its own line.
            form.append(new StringBuffer().append("\n\n").append(getText(30)).append(" - ").append(getText(175))
                    .append("\n").append(getText(81)).append(" - ").append(getText(176)).append("\n").append(getText(76))
                    .append(" - ").append(getText(177)).append("\n").append(getText(160)).append(" - ").append(getText(178))
                    .append("\n").append(getText(161)).append(" - ").append(getText(179)).append("\n").append(getText(162))
                    .append(" - ").append(getText(180)).append("\n").append(getText(163)).append(" - ").append(getText(181))
                    .append("\n").append(getText(164)).append(" - ").append(getText(182)).append("\n").append(getText(165))
                    .append(" - ").append(getText(183)).toString());
            break;
        default:
            break;
        }

        // preselect the remembered entry on list screens
        if (displayable != null) {
            // Preselection happens only when bits 4 to 7 of screenItem equal 1. The stored index is
            // clamped, so 7 on a 5-entry list becomes 4. Exceptions from setSelectedIndex are
            // ignored.
            if (displayable instanceof List && ((screenItem >> 4) & 0xF) == 1 && ((List) displayable).size() > 0) {
                int index = getSelection(gameState);
                if (index >= ((List) displayable).size()) {
                    index = ((List) displayable).size() - 1;
                }
                try {
                    ((List) displayable).setSelectedIndex(index,
                            true);
                } catch (Exception ex) {
                    // ignore
                }
            }
            // The screen is shown first and recorded in currentScreen afterward.
            j.a(Display.getDisplay(instance), displayable);
            currentScreen = displayable;
        }
        if (thread != null) {
            thread.start();
        }
        // Requests garbage collection after the objects of the old screen have been dropped.
        System.gc();
    }

    /**
     * Runs when leaving screen gameState. It saves or reloads state for screens 6 and 11, then
     * releases the form or list named by the low nibble of screenItem.
     */
    private static void leaveState() {
        switch (gameState) {
        case 1:
        case 2:
            System.gc();
            break;
        case 6:
            // Reads the list's check flags into options. soundManager.a() is called when the first
            // flag is off, and saveFlags(options, 1) is called every time.
            list.getSelectedFlags(options);
            if (!options[0]) {
                soundManager.a();
            }
            saveFlags(options, 1);
            break;
        case 11:
            // Reloads the language when enterState() dropped languageData for this screen.
            if (languageData == null) {
                loadLanguages();
            }
            soundManager.a();
            break;
        default:
            break;
        }

        // release the screen objects of the screen being left
        switch (screenItem & 0xF) {
        case 1:
            form = null;
            break;
        case 2:
            // Stores the selection through setSelection(gameState, index) so that enterState() can
            // restore it via getSelection(gameState). This happens only when bits 4 to 7 of
            // screenItem equal 1.
            if (list != null && ((screenItem >> 4) & 0xF) == 1) {
                setSelection(gameState, list.getSelectedIndex());
            }
            list = null;
            listTargets = null;
            break;
        default:
            break;
        }
    }

    /**
     * Bit 0x400 remembers the current screen and switches to the id in the low 10 bits. For
     * example, 0x400 | 18 = 1042 calls changeState(18). Bit 0x800 passes the id to showScreen(int)
     * instead. Any other value is matched by its low 10 bits.
     */
    public void handleEvent(int command, boolean flag) {
        // 0x400: remember the current screen and switch to the given one
        if ((command & 0x400) != 0) {
            pushScreen(gameState);
            changeState(command & 0x3ff);
            return;
        }

        if ((command & 0x800) != 0) {
            showScreen(command & 0x3ff);
            return;
        }

        // back command
        if ((command & 0x3ff) == 6) {
            // Going back resets the stored selection to 0 and clears bits 4 to 7 of screenItem. The
            // next list therefore neither restores nor stores a selection before popScreen()
            // supplies the previous screen.
            setSelection(gameState, 0);
            screenItem &= 0xffffff0F;
            changeState(popScreen());
            return;
        }

        switch (command & 0x3ff) {
        case 1:
            destroyApp(true);
            break;
        case 2:
            // Entry 0 sets o_3. Screen 21 follows only when championship is false and o_3 is true;
            // every other combination sets raceNumber to 0 and calls a(11, true).
            if (list.getSelectedIndex() == 0) {
                o_3 = true;
            } else {
                o_3 = false;
            }
            if (!championship && o_3) {
                changeState(21);
            } else {
                raceNumber = 0;
                a(11, true);
            }
            break;
        case 7:
            // racerStats is replaced with zeros before screen 5 is built, so its ranking starts
            // from fresh counters.
            deleteStore(2);
            racerStats = new int[6][2];
            changeState(5);
            break;
        // This and the following cases clear loading and loadProgress, then call a(int, true) with
        // a target that differs from the case id. For example, 29 goes to 5, 24 to 30 and 20 to 23.
        case 29:
            loading = false;
            loadProgress = 0;
            a(5, true);
            break;
        case 18:
            // The list index is narrowed to a byte.
            raceNumber = (byte) list.getSelectedIndex();
            a(11, true);
            break;
        case 24:
            loading = false;
            loadProgress = 0;
            a(30, true);
            break;
        case 20:
            loading = false;
            loadProgress = 0;
            a(23, true);
            break;
        case 21:
            loading = false;
            loadProgress = 0;
            a(24, true);
            break;
        case 22:
            loading = false;
            loadProgress = 0;
            a(25, true);
            break;
        case 23:
            loading = false;
            loadProgress = 0;
            a(26, true);
            break;
        case 28:
            loading = false;
            loadProgress = 0;
            a(31, true);
            break;
        case 25:
            loading = false;
            loadProgress = 0;
            a(27, true);
            break;
        case 26:
            loading = false;
            loadProgress = 0;
            a(28, true);
            break;
        case 27:
            loading = false;
            loadProgress = 0;
            a(29, true);
            break;
        case 5:
            loadChampionship();
            selectedRacer = standings[0][0];
            a(11, true);
            break;
        // Clears the per-game state and arrays, then returns to screen 4. gameCanvas must already
        // exist here, because its b_2 flag is written.
        case 8:
            selectedItem = 0;
            finishCountdown = -1;
            freeImages();
            playerCar = null;
            opponents = null;
            trackTiles = null;
            cellItems = null;
            pieceOrigins = null;
            j_3 = true;
            gameCanvas.b_2 = false;
            System.gc();
            changeState(4);
            break;
        case 15:
            // opponentCount = 3 and championship is set. The next screen is 17 when storeExists(3)
            // returns true, and 18 otherwise.
            opponentCount = 3;
            championship = true;
            if (storeExists(3)) {
                changeState(17);
            } else {
                changeState(18);
            }
            break;
        case 16:
            // Clears savedItem1, savedItem2 and standings and calls deleteStore(3) before screen 18
            // is shown.
            savedItem1 = -1;
            savedItem2 = -1;
            deleteStore(3);
            standings = new byte[4][2];
            changeState(18);
            break;
        case 14:
            // Takes opponentCount from the list and clears championship, so screen 18 will reset
            // standings and its title.
            opponentCount = list.getSelectedIndex();
            championship = false;
            changeState(18);
            break;
        case 17:
            // championship selects screen 16 when set and screen 19 otherwise.
            if (championship) {
                changeState(16);
            } else {
                changeState(19);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Calls freeImages(), collects garbage, then runs clearImageNeeds(), e_2(),
     * markSprites over 27 to 59, and loadImages(), in that order. s() differs only in using the
     * range 0 to 34.
     */
    public static void r() {
        freeImages();
        System.gc();

        clearImageNeeds();
        e_2();

        markSprites(27, 59);
        loadImages();
    }

    public static void s() {
        freeImages();
        System.gc();

        clearImageNeeds();
        e_2();

        markSprites(0, 34);
        loadImages();
    }
}
