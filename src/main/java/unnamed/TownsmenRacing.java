/*
 * Holds the game's MIDlet-wide state in static fields and supplies helpers for record-store
 * persistence, text measurement and resource loading. Bytes are kept as record 1 of a store named
 * "ByteStorage" plus an id. Flags are kept as record 1 of "BooleanStorage" plus an id, one byte per
 * flag. The existence check storeExists(int) guards the delete deleteStore(int), and the byte save
 * calls deleteStore(int) to drop a store it created but could not fill. The /ldf loader needs
 * resourceClass set first and leaves its results in languageMode, defaultLanguage and
 * languageFiles, and every helper catches its own exceptions and reports failure through a return
 * value or a default.
 */
package unnamed;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every member in this file but started is static, so the helpers and tables can be used without an
 * instance.
 */
public class TownsmenRacing extends MIDlet implements CommandListener
{
    private static int[] screenTable = {49152032, 1025, 49152064, 1026, 786, 4, -16512683, 1028, -16301275, 4, -16677259, 1028,
            -16661963, 1028, -16646139, 1028, -16758875, 4, 801, 5, -16776395, 5, 16842851, 1029, 33718483, 1029, 209,
            10, -16777147, 10, 33672099, 10, 16860483, 1034, 26418, 6, -16775099, 6, -16777179, 6, -16774747, 6,
            16842851, 1030, 8978, 7, -16449483, 7, -16432875, 7, -16416235, 7, -16398667, 7, -16383835, 7, -16365067, 7,
            -16349067, 7, -16333467, 7, -16315707, 7, 16842851, 1031, 49, 23, -16776635, 23, 311763, 23, 16892003, 1047,
            273, 24, 311763, 24, 16892003, 1048, 529, 25, -16776619, 25, 311763, 25, 16892003, 1049, 1713, 26,
            -16776571, 26, 311763, 26, 16892003, 1050, 161, 30, -16776427, 30, 311763, 30, 16892003, 1054, 2545, 27,
            -16776491, 27, 311763, 27, 16892003, 1051, 2161, 28, -16776523, 28, 311763, 28, 16892003, 1052, 1377, 29,
            -16776603, 29, 311763, 29, 16892003, 1053, 2753, 31, -16776475, 31, 311763, 31, 16892003, 1055, 1, 8,
            311763, 8, 16842851, 1032, 0, 4107, 225, 12, -16777147, 12, 33688483, 12, 16958787, 1036, 0, 4109, 8722, 16,
            -16528971, 16, -16463403, 1040, 16842851, 1040, 39698, 17, -16695051, 17, -16448203, 1041, 17039459, 1041,
            1329, 20, -16775547, 20, 33819555, 20, 17057091, 1044, 3090, 19, -16546475, 19, -16546235, 19, -16546219,
            19, -16546203, 19, 17039459, 1043, 39698, 18, -16742523, 18, -16742459, 18, 17055843, 18, 40210, 21,
            17072227, 1045, 241, 22, -16776955, 22, 33868707, 1046, 16909635, 22};
    public static int gameState;
    private static Vector selections;
    private static Vector screenStack;
    private static int screenItem;
    public static boolean paused;
    private static E gameCanvas;
    private static boolean busy;
    private static int nextState;
    public static int subState;
    public static boolean[] options;
    public static G soundManager;
    private static Displayable currentScreen;
    private static List list;
    private static Vector listTargets;
    private static Form form;
    public static byte[] languageData;
    /**
     * These are the defaults until readLanguageHeader() reads /ldf: languageMode then takes the
     * second byte, defaultLanguage the title, and languageFiles stays null unless that byte is 3.
     */
    public static byte languageMode = 0;
    public static String defaultLanguage = "";
    public static String[][] languageFiles = null;
    /**
     * Six rows of six bytes, matching the six-row shape of racerInfo, itemTexts, c_2 and d.
     */
    public static byte[][] racerData = {{2, 2, 2, 0, 0, 10}, {1, 3, 2, 1, 0, 10}, {3, 1, 2, 2, 0, 10}, {1, 2, 3, 3, 0, 10},
            {2, 3, 1, 4, 0, 10}, {3, 3, 3, 5, 0, 10}};
    public static short[][] racerInfo = {{117, 118, 0}, {151, 152, 1}, {8, 9, 2}, {30, 31, 3}, {81, 82, 4}, {76, 77, 5}};
    public static short[][] itemTexts = {{160, 166}, {161, 167}, {162, 168}, {163, 169}, {164, 170}, {165, 171}};
    public static short[][] c_2 = {{136, 142}, {137, 143}, {138, 144}, {139, 145}, {140, 146}, {141, 147}};
    public static short[][] d = {{87, 93}, {88, 94}, {89, 95}, {90, 96}, {91, 97}, {92, 98}};
    public static byte[] spriteTable = {0, 16, 16, 0, -16, 1, 32, 32, 0, 0, 2, 16, 16, 0, 0, 3, 16, 16, 0, 0, 4, 12, 12, -6, -6,
            5, 12, 12, 0, 0, 7, 12, 12, -6, -6, 8, 8, 9, 0, 0, 9, 1, 9, 0, 0, 10, 8, 9, 0, 0, 14, 16, 16, 0, -16, 15,
            12, 12, -1, -26, 16, 16, 16, 0, -16, 17, 16, 16, 0, -16, 18, 16, 16, 0, -16, 19, 16, 16, 0, -16, 20, 16, 16,
            0, -16, 21, 16, 16, 0, -16, 31, 32, 32, 0, 0, 32, 32, 32, 0, 0, 36, 16, 16, 0, 0, 37, 16, 16, 0, 0, 44, 16,
            12, -8, 0, 45, 16, 16, 0, 0, 46, 16, 16, 0, 0, 47, 11, 11, 0, 0, 48, 16, 18, 0, 0, 38, 4, 4, 0, 0, 39, 4, 7,
            0, 0, 58, 40, 40, 0, 0, 6, 12, 12, 0, 0, 59, 18, 18, 0, 0, 55, 12, 12, 0, 0, 12, 10, 10, 0, 0, 34, 4, 4, 0,
            0, 13, 40, 40, 0, 0, 11, 10, 10, 0, 0, 22, 5, 5, 0, 0, 23, 40, 40, 0, 0, 24, 11, 5, 0, 0, 25, 5, 3, 0, 0,
            26, 9, 8, 0, 0, 27, 16, 9, 0, 0, 28, 27, 30, 0, 0, 29, 6, 7, 0, 0, 30, 8, 9, 0, 0, 33, 7, 7, 0, 0, 35, 88,
            80, 0, 0, 40, 1, 66, 0, 0, 41, 25, 10, 0, 0, 42, 25, 10, 0, 0, 43, 9, 9, 0, 0, 49, 12, 12, 0, 0, 50, 4, 12,
            0, 0, 51, 33, 12, 0, 0, 52, 14, 10, 0, 0, 53, 10, 8, 0, 0, 54, 40, 40, 0, 0, 56, 16, 12, 0, 0, 57, 6, 9, 0,
            0};
    /**
     * These six arrays all have 60 slots, so one index addresses the same slot in images,
     * imageNeeded, spriteNeeded, spriteFrame, spriteX and spriteY.
     */
    public static Image[] images = new Image[60];
    public static boolean[] imageNeeded = new boolean[60];
    private static boolean[] spriteNeeded = new boolean[60];
    public static byte[] spriteFrame = new byte[60];
    public static short[] spriteX = new short[60];
    public static short[] spriteY = new short[60];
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
    public static int visibleLeft = -64;
    public static int visibleRight = 192;
    public static int visibleTop = -64;
    public static int visibleBottom = 191;
    public static boolean scrollStarted = false;
    public static String d_4;
    public static byte selectedItem;
    public static int indicatorBlink = 4;
    private static String loadingText;
    public static byte[][] crossings;
    private static int gridX;
    private static int gridY;
    private static int buildIndex;
    private static byte[] buildTiles;
    private static byte[][][] buildGrid;
    public static byte[][] c_8 = {{1, -9, 0, -12, 0, -11, 6, -7, 6, -10, 5, -9, 10, -4, 9, -7, 8, -5, 7, 0, 5, -2, 7,
            -4, 1, 1, 0, 1, 0, -1, -8, 0, -3, -2, -3, -4, -11, -4, -7, -7, -3, -5, -7, -7, -2, -10, 0, -9},
            {1, -9, 0, -12, 0, -11, 6, -7, 6, -10, 5, -9, 10, -4, 9, -7, 8, -5, 7, 0, 5, -2, 7, -4, 1, 1, 0, 1, 0, -1,
            -8, 0, -3, -2, -3, -4, -11, -4, -7, -7, -3, -5, -7, -7, -2, -10, 0, -9},
            {1, -9, 0, -12, 0, -11, 6, -7, 6, -10, 5, -9, 10, -4, 9, -7, 8, -5, 7, 0, 5, -2, 7, -4, 1, 1, 0, 1, 0, -1,
            -8, 0, -3, -2, -3, -4, -11, -4, -7, -7, -3, -5, -7, -7, -2, -10, 0, -9},
            {1, -9, 0, -12, 0, -11, 6, -7, 6, -10, 5, -9, 10, -4, 9, -7, 8, -5, 7, 0, 5, -2, 7, -4, 1, 1, 0, 1, 0, -1,
            -8, 0, -3, -2, -3, -4, -11, -4, -7, -7, -3, -5, -7, -7, -2, -10, 0, -9},
            {1, -9, 0, -12, 0, -11, 6, -7, 6, -10, 5, -9, 10, -4, 9, -7, 8, -5, 7, 0, 5, -2, 7, -4, 1, 1, 0, 1, 0, -1,
            -8, 0, -3, -2, -3, -4, -11, -4, -7, -7, -3, -5, -7, -7, -2, -10, 0, -9},
            {1, -9, 0, -12, 0, -11, 6, -7, 6, -10, 5, -9, 10, -4, 9, -7, 8, -5, 7, 0, 5, -2, 7, -4, 1, 1, 0, 1, 0, -1,
            -8, 0, -3, -2, -3, -4, -11, -4, -7, -7, -3, -5, -7, -7, -2, -10, 0, -9}};
    public static byte[][] d_5 = {{-6, 8, -5, 7, -5, 8, -4, 8, -4, 7, -7, 8, -6, 7, -6, 7, -7, 8, -5, 8, -4, 9, -8, 8,
            -6, 7, -5, 8, -5, 7, -5, 8, -8, 8, -7, 8, -4, 7, -7, 7, -8, 7, -5, 8, -9, 7, -8, 8},
            {-6, 8, -5, 7, -5, 8, -5, 8, -5, 7, -7, 8, -6, 7, -5, 7, -7, 8, -5, 8, -5, 9, -8, 8, -6, 7, -5, 8, -5, 7,
            -5, 8, -8, 9, -7, 8, -4, 7, -7, 7, -8, 8, -5, 8, -9, 7, -8, 8}};
    public static byte[] partSlots = {39, 40, 42, 43, 44, 45};
    public static byte[][] partOffsets = {{56, 44, 23, 46, 29, 52, 14, 3, 62, 52, 29, 1, 36, 36},
            {55, 33, 14, 48, 29, 52, 12, 2, 63, 44, 28, 5, 34, 36},
            {56, 41, 12, 36, 29, 52, 12, 2, 61, 49, 29, 6, 36, 34},
            {58, 43, 17, 42, 29, 52, 17, 4, 66, 52, 34, 3, 39, 32},
            {55, 36, 9, 43, 29, 52, 12, 3, 63, 46, 27, 4, 40, 33},
            {56, 29, 12, 42, 29, 52, 13, 2, 63, 40, 20, 3, 40, 32}};
    /**
     * One generator shared by the whole program, seeded by the default Random constructor.
     */
    public static Random randomGenerator = new Random();
    private static int[] sortKeys;
    public static int racerCursor = 0;
    public static int racerCount = 0;
    public static byte[] availableRacers;
    public static byte racerArrows = 1;
    public static byte stepsMode = 0;
    public static int labelWidth = 0;
    public static int listCursor = 0;
    public static int listSize = 0;
    public static byte[] listItems;
    public static byte listArrows = 1;
    private static int messageX1 = 0;
    private static int messageX2 = 0;
    private static int titleX1 = 0;
    private static int titleX2 = 0;
    public static String message;
    public static int listTop = 0;
    public static int listRow = 0;
    private static int blinkTimer = -1;
    private static int blinkSlot = -1;
    public static byte animCounter = 0;
    public static byte animFrame = 0;
    public static int headerLines = 0;
    public static int fittingRows = 0;
    public static int rowGap = 0;
    public static int headerGap = 0;
    public static int tableTop = 0;
    public static int[] barActions = null;
    public static int barCursor = 0;
    public static byte[] steps = null;
    public static int stepIndex = 0;
    public static String[] wrappedLines;
    public static int lineCount;
    public static int fittingLines;
    public static boolean helpShown = false;
    public static String tipTitle;
    public static String[] tipLines;
    public static int linesPerPage = 0;
    public static int scrollOffset = 0;
    public static boolean scrollable = false;
    public static int G = 0;
    public static int[][] b_13 = {{107, 40, 33, 0}, {160, 166, 30, 0}, {161, 167, 30, 1}, {162, 168, 30, 2},
            {163, 169, 30, 3}, {164, 170, 30, 4}, {165, 171, 30, 5}, {136, 142, 5, 0}, {137, 143, 5, 1},
            {138, 144, 5, 2}, {139, 145, 5, 3}, {140, 146, 5, 4}, {141, 147, 5, 5}, {87, 93, 3, 0}, {88, 94, 3, 1},
            {89, 95, 3, 2}, {90, 96, 3, 3}, {91, 97, 3, 4}, {92, 98, 3, 5}, {172, 46, 37, 0}};
    public static boolean needsRedraw = false;
    /**
     * Must be assigned before readLanguageHeader() runs, since readLanguageHeader() calls
     * getResourceAsStream on it; a null here throws inside a try, so readLanguageHeader() returns
     * -1.
     */
    public static Class resourceClass;
    public static TownsmenRacing instance;
    public static B a_27;
    /**
     * Both commands carry a one-space label, with priorities 0 and 1.
     */
    private static Command selectCommand = new Command(" ", Command.SCREEN, 0);
    private static Command backCommand = new Command(" ", Command.BACK, 1);
    public static boolean pausedFromTips = false;
    public static boolean j_3 = true;
    public static boolean k_2 = false;
    public static byte selectedRacer = -1;
    public static byte heldItem1 = -1;
    public static byte heldItem2 = -1;
    public static byte savedItem1 = -1;
    public static byte savedItem2 = -1;
    private static boolean showSplash = false;
    public static Image splashImage = null;
    public static int pendingKey;
    public static byte startCountdown = 0;
    public static byte[] trackTiles;
    public static byte[][] cellItems;
    public static byte theme = 0;
    public static int[][] themes = {{1, 3, 2, 2, 30532, 4980593}, {18, 20, 23, 0, 11970149, 16763786},
            {19, 21, 24, 0, 42239, 9109502}};
    public static byte[] i_4 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static A playerCar;
    public static A[] opponents;
    public static boolean l_3 = false;
    public static boolean m_3 = false;
    public static int I = 0;
    public static int J;
    public static int K;
    public static byte o_2;
    public static byte p_2;
    public static byte q_3;
    public static int opponentCount;
    public static boolean championship = false;
    public static boolean o_3 = false;
    public static byte raceNumber;
    public static byte[][] standings = new byte[4][2];
    public static int[][] racerStats = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    public static byte[] racerUnlocked = {1, 1, 1, 0, 0, 0};
    public static byte[] k_4 = {0, 0, 0, 0, 0, 0};
    public static byte[] l_4 = {4, 4, 3, 5, 5, 6};
    /**
     * Sized from l_4, so its length is 6 and follows any change to that table; o_4 and q_4 are
     * built the same way from n_4 and p_4.
     */
    public static byte[] m_4 = new byte[l_4.length];
    public static boolean p_3 = false;
    public static byte[] n_4 = {3, 2, 7, 8, 2, 2};
    public static byte[] o_4 = new byte[n_4.length];
    public static byte[] p_4 = {2, 8, 7, 8, 3, 7};
    public static byte[] q_4 = new byte[p_4.length];
    public static byte digitCount = 0;
    public static byte finishCountdown = -1;
    public static byte[] placePoints = {3, 2, 1, 0};
    public static byte[] s_3 = {0, 0, 0, 1, 0, 0, 1, 2, 1};
    public static Font font;
    public static int boxLeft = 32;
    public static int boxRight = 96;
    public static int boxTop = 62;
    public static int boxBottom = 127;
    /**
     * This is the midpoint of boxLeft and boxRight in integer arithmetic: 32 + (96 - 32) / 2 = 64.
     * boxCentreY below does the same for boxTop and boxBottom: 62 + 65 / 2 = 62 + 32 = 94, with the
     * half rounded down.
     */
    public static int boxCentreX = boxLeft + (boxRight - boxLeft) / 2;
    public static int boxCentreY = boxTop + (boxBottom - boxTop) / 2;
    public static int S = 0;
    private boolean started;

    // Whether the byte record store with this id can be opened.
    private static boolean storeExists(int id)
    {
        RecordStore store;
        try
        {
            // The store is opened with createIfNecessary false, so a missing store throws and
            // yields false rather than being created as a side effect.
            store = RecordStore.openRecordStore("ByteStorage" + id, false);
        } catch (Exception ex)
        {
            return false;
        }
        if (store != null)
        {
            try
            {
                // Only existence matters here, so the store is closed at once; a failing close is
                // ignored and the store still counts as present.
                store.closeRecordStore();
            } catch (Exception ex) {}
        }
        return true;
    }

    // Deletes the byte record store with this id, if it exists.
    private static void deleteStore(int id)
    {
        // Returns at once for a missing store, so the delete steps below only run on a store that
        // could be opened.
        if (!storeExists(id))
        {
            return;
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore("ByteStorage" + id, false);
            // Record 1 is removed only when it is the sole record; the whole store is deleted
            // below either way.
            if (store.getNumRecords() == 1)
            {
                store.deleteRecord(1);
            }
            store.closeRecordStore();
            // This comes after the close because MIDP refuses to delete a record store that is
            // still open.
            RecordStore.deleteRecordStore("ByteStorage" + id);
        } catch (Exception ex) {}
    }

    // Loads the first record of the byte store; a single zero byte if it can't be read.
    private static byte[] loadBytes(int id)
    {
        RecordStore store = null;
        byte[] record;
        try
        {
            store = RecordStore.openRecordStore("ByteStorage" + id, false);
            // Record ids in a store start at 1, so this is the first record ever added.
            record = store.getRecord(1);
        } catch (Exception ex)
        {
            // Any failure, including a missing store, gives {0}, so callers always get a non-null
            // array but cannot tell a stored single zero from no data.
            record = new byte[1];
            record[0] = 0;
        }
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            } catch (Exception ex) {}
        }
        return record;
    }

    // Saves the data as the first record of the byte store; a freshly created store
    // is removed again when there was not room for twice the data.
    private static void saveBytes(byte[] data, int id)
    {
        RecordStore store = null;
        boolean deleteAfter = false;
        try
        {
            // Opened with creation allowed, so the first save for an id creates the store.
            store = RecordStore.openRecordStore("ByteStorage" + id, true);
            if (store.getNumRecords() < 1)
            {
                // A new store gets a one-byte placeholder so that record 1 exists for setRecord;
                // the store stays marked for deletion until the real data is written.
                store.addRecord(data, 0, 1);
                deleteAfter = true;
            }
            // The data is written only when there is room for twice its length; for 100 bytes that
            // means 200 free bytes. With less room, an existing record keeps its old contents and
            // a new store is removed.
            if (store.getSizeAvailable() >= data.length * 2)
            {
                store.setRecord(1, data, 0, data.length);
                deleteAfter = false;
            }
        } catch (Exception ex)
        {
            String message = ex.getMessage();
            if (message != null && message.compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {}
        }
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
                // A store created in this call but never written is deleted through deleteStore(id)
                // after it is closed, so no store holding only the placeholder remains.
                if (deleteAfter)
                {
                    deleteStore(id);
                }
            } catch (Exception ex) {}
        }
    }

    // Loads count flags from the boolean store, a stored 0 meaning true;
    // without a store all flags are true except the one at index 1.
    private static boolean[] loadFlags(int id, int count)
    {
        // Every flag starts false, so any stored byte other than 0 leaves its flag false.
        boolean[] flags = new boolean[count];
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("BooleanStorage" + id, false);
            byte[] record = store.getRecord(1);
            // Reads count bytes from the record; a record shorter than count throws here and falls
            // into the default branch, discarding any flags already read.
            for (int index = 0; index < count; index++)
            {
                if (record[index] == 0)
                {
                    flags[index] = true;
                }
            }
        } catch (Exception ex)
        {
            // These defaults apply when the store is missing or unreadable: every flag is true
            // except index 1, so count must be at least 2 on this path. With count 4 the result is
            // true, false, true, true.
            for (int index = 0; index < count; index++)
            {
                flags[index] = true;
            }
            flags[1] = false;
        }
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            } catch (Exception ex) {}
        }
        return flags;
    }

    // Saves the flags to the boolean store, true as 0 and false as 1.
    private static void saveFlags(boolean[] flags, int id)
    {
        byte[] data = new byte[flags.length];
        for (int index = 0; index < flags.length; index++)
        {
            // This is the inverse of the loader's rule: {true, false, true} is stored as {0, 1, 0}
            // and reads back unchanged.
            data[index] = (byte) (flags[index] ? 0 : 1);
        }
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("BooleanStorage" + id, true);
            // Makes sure record 1 exists in a new store by adding a one-byte placeholder, which
            // setRecord then replaces with the full data.
            while (store.getNumRecords() < 1)
            {
                store.addRecord(data, 0, 1);
            }
            // Unlike the byte save, this writes without checking free space; a failure is
            // swallowed and the store is still closed below.
            store.setRecord(1, data, 0, data.length);
        } catch (Exception ex) {}
        if (store != null)
        {
            try
            {
                store.closeRecordStore();
            } catch (Exception ex) {}
        }
    }

    // Width of the text in the given font, summed char by char.
    public static int textWidth(String text, Font font)
    {
        int width = 0;
        // A null string measures 0 instead of throwing.
        if (text == null)
        {
            return 0;
        }
        for (int index = 0; index < text.length(); index++)
        {
            // The width is a sum over single characters: for "ab" with character widths 5 and 6,
            // the result is 11.
            width += font.charWidth(text.charAt(index));
        }
        return width;
    }

    // Reads the descriptor resource /ldf: type, title and, for type 3, a list of string pairs.
    public static int readLanguageHeader()
    {
        InputStream in;
        // A null resourceClass throws inside this try and makes the method return -1, the same
        // result as a missing resource.
        try
        {
            in = resourceClass.getResourceAsStream("/ldf");
        } catch (Exception ex)
        {
            return -1;
        }
        // getResourceAsStream returns null rather than throwing when /ldf is absent.
        if (in == null)
        {
            return -1;
        }
        try
        {
            // The first byte is skipped; the second is the type, which decides whether pairs
            // follow.
            in.read();
            languageMode = (byte) in.read();
            // Each length is a single byte cast to byte, so a value above 127, or -1 at the end of
            // the stream, gives a negative size; that throws and makes the method return -1.
            byte[] title = new byte[(byte) in.read()];
            in.read(title);
            // new String(byte[]) decodes the title with the platform's default character encoding.
            defaultLanguage = new String(title);
            // Only type 3 has a pair list; for other types languageFiles keeps its previous value,
            // which is null unless an earlier call set it.
            if (languageMode == 3)
            {
                // The count comes first, then for each pair a length-prefixed first string and a
                // length-prefixed second string.
                byte count = (byte) in.read();
                languageFiles = new String[count][2];
                for (int index = 0; index < count; index++)
                {
                    byte[] first = new byte[(byte) in.read()];
                    in.read(first);
                    languageFiles[index][0] = new String(first);
                    byte[] second = new byte[(byte) in.read()];
                    in.read(second);
                    languageFiles[index][1] = new String(second);
                }
            }
        } catch (Exception ex)
        {
            // A failure partway through still leaves languageMode and defaultLanguage updated while
            // -1 is returned.
            return -1;
        }
        try
        {
            // A failing close also counts as failure, even when every field was read.
            in.close();
        } catch (Exception ex)
        {
            return -1;
        }
        // Asks for a garbage collection now that the title and pair buffers are no longer
        // referenced.
        System.gc();
        // 0 means success; -1 means any failure.
        return 0;
    }
}
