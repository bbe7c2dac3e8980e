/*
 * A MIDlet class that keeps the game's lookup tables and running state in fields, and persists
 * data between sessions through the record management store. Byte arrays go to stores named
 * "ByteStorage" plus a slot number, and boolean flags go to "BooleanStorage" plus a slot number.
 * Each store holds its data as one record with id 1, the first id the record store hands out.
 * storeExists guards deleteStore, loadBytes and loadFlags read that single record, and saveBytes
 * and saveFlags create it on first use and then overwrite it. stringWidth is a standalone helper
 * that measures text with a given font.
 */
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Serves as the application entry point and as the listener for both screen-level and item-level
 * commands, so one object receives every command event.
 */
public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener {
   private int[] spriteTable = new int[]{49152032, 1025, 49152064, 1026, 786, 4, -16512683, 1028, -16301275, 4, -16677259, 1028, -16661963, 1028, -16646139, 1028, -16758875, 4, 801, 5, -16776395, 5, 65635, 1049605, 16941267, 1029, 209, 10, -16777147, 10, 16894883, 10, 83267, 1049610, 26418, 6, -16775099, 6, -16777179, 6, 65635, 1049606, 8978, 7, -16449483, 7, -16432875, 7, -16416235, 7, -16398667, 7, -16383835, 7, -16365067, 7, -16349067, 7, -16333467, 7, -16315707, 7, 65635, 1049607, 49, 23, -16776635, 23, 114787, 1049623, 273, 24, 114787, 1049624, 529, 25, -16776619, 25, 114787, 1049625, 1713, 26, -16776571, 26, 114787, 1049626, 161, 30, -16776427, 30, 114787, 1049630, 2545, 27, -16776491, 27, 114787, 1049627, 2161, 28, -16776523, 28, 114787, 1049628, 1377, 29, -16776603, 29, 114787, 1049629, 2753, 31, -16776475, 31, 114787, 1049631, 1, 8, 65635, 1049608, 0, 4107, 225, 12, -16777147, 12, 16911267, 12, 181571, 1049612, 0, 4109, 8722, 16, -16528971, 16, -16463403, 1040, 65635, 1049616, 39698, 17, -16695051, 17, -16448203, 1041, 262243, 1049617, 1329, 20, -16775547, 20, 17042339, 20, 279875, 1049620, 3090, 19, -16546475, 19, -16546235, 19, -16546219, 19, -16546203, 19, 262243, 1049619, 39698, 18, -16742523, 18, -16742459, 18, 278627, 1048594, 40210, 21, 295011, 1049621, 241, 22, -16776955, 22, 17091491, 1046, 132419, 1048598};
   public static int screenId;
   private Vector cachedItems;
   private Vector activeSprites;
   private int currentId;
   public boolean paused;
   private RaceCanvas loop;
   private boolean hasFlag;
   private int menuIndex;
   public static int bestScore;
   public static boolean[] enabled;
   private Displayable currentScreen;
   private List menuList;
   private Vector listIds;
   private Form infoForm;
   private Vector entries;
   static byte[] cachedData;
   static byte langFormat = 0;
   static String emptyText = "";
   static String[][] langTable = (String[][])null;
   private static byte[][] defaultConfig = new byte[][]{{0, 0, 1, 1, 10, 0, 0, 0, 1}};
   Object[] cachedObjects;
   public int currentSound;
   private int playingSound;
   public byte[][] carLayouts = new byte[][]{{2, 2, 2, 0, 0, 10}, {1, 3, 2, 1, 0, 12}, {3, 1, 2, 2, 13, 14}, {1, 2, 3, 3, 0, 15}, {2, 3, 1, 4, 0, 16}, {3, 3, 3, 5, 0, 17}};
   public short[][] group1Ids = new short[][]{{117, 118, 0}, {151, 152, 1}, {8, 9, 2}, {30, 31, 3}, {81, 82, 4}, {76, 77, 5}};
   public short[][] group2Ids = new short[][]{{160, 166}, {161, 167}, {162, 168}, {163, 169}, {164, 170}, {165, 171}};
   public short[][] boostTable = new short[][]{{136, 142}, {137, 143}, {138, 144}, {139, 145}, {140, 146}, {141, 147}};
   public short[][] crashTable = new short[][]{{87, 93}, {88, 94}, {89, 95}, {90, 96}, {91, 97}, {92, 98}};
   static short[] trackData = new short[]{0, 32, 32, 0, -32, 1, 64, 64, 0, 0, 2, 32, 32, 0, 0, 3, 32, 32, 0, 0, 4, 24, 24, -12, -12, 5, 24, 24, 0, 0, 7, 24, 24, -12, -12, 8, 8, 9, 0, 0, 9, 1, 9, 0, 0, 10, 8, 9, 0, 0, 14, 32, 32, 0, -32, 15, 24, 24, -2, -52, 16, 32, 32, 0, -32, 17, 32, 32, 0, -32, 18, 32, 32, 0, -32, 19, 32, 32, 0, -32, 20, 32, 32, 0, -32, 21, 32, 32, 0, -32, 31, 64, 64, 0, 0, 32, 64, 64, 0, 0, 36, 32, 32, 0, 0, 37, 32, 32, 0, 0, 44, 32, 24, -16, 0, 45, 32, 32, 0, 0, 46, 32, 32, 0, 0, 47, 22, 22, 0, 0, 48, 31, 35, 0, 0, 38, 7, 7, 0, 0, 39, 7, 14, 0, 0, 58, 80, 80, 0, 0, 6, 24, 24, 0, 0, 59, 18, 18, 0, 0, 55, 24, 24, 0, 0, 12, 20, 20, 0, 0, 34, 8, 8, 0, 0, 13, 80, 80, 0, 0, 11, 20, 20, 0, 0, 22, 10, 10, 0, 0, 23, 80, 80, 0, 0, 24, 22, 10, 0, 0, 25, 10, 6, 0, 0, 26, 18, 16, 0, 0, 27, 32, 18, 0, 0, 28, 54, 60, 0, 0, 29, 11, 14, 0, 0, 30, 16, 18, 0, 0, 33, 14, 14, 0, 0, 35, 175, 159, 0, 0, 40, 1, 131, 0, 0, 41, 50, 22, 0, 0, 42, 50, 22, 0, 0, 43, 18, 18, 0, 0, 49, 24, 24, 0, 0, 50, 7, 23, 0, 0, 51, 66, 23, 0, 0, 52, 27, 19, 0, 0, 53, 19, 16, 0, 0, 54, 80, 80, 0, 0, 56, 32, 24, 0, 0, 57, 11, 18, 0, 0};
   /**
    * images, imageUsed, imageLoaded, cellIndex, spriteX and spriteY all have 60 entries, so one
    * index addresses the same image slot in each of them.
    */
   public Image[] images = new Image[60];
   public boolean[] imageUsed = new boolean[60];
   private boolean[] imageLoaded = new boolean[60];
   byte[] cellIndex = new byte[60];
   short[] spriteX = new short[60];
   short[] spriteY = new short[60];
   int dotCount = 0;
   boolean imagesLoading = false;
   boolean animating = true;
   int fadeStep = 0;
   int difficulty = 1;
   int barStep = 0;
   public String titleText;
   public String messageText;
   int cellCount;
   int cellsPerTile;
   int offsetX2;
   int offsetY;
   int[][] cellOffsets;
   int animFrame = 0;
   int clipLeft = -128;
   int clipRight = 304;
   int clipTop = -128;
   int clipBottom = 336;
   public boolean debugMode = false;
   public String helpLabel;
   byte slotIndex;
   int cycle = 4;
   Image banner;
   private String aboutLabel;
   byte[][] carSprites;
   private int cursorRow;
   private int cursorCol;
   private int stepIndex;
   private byte[] path;
   private byte[][][] animFrames2;
   byte[][] finishOrder;
   byte[][] cellRules;
   int[] lapTimes = new int[]{150, 100, 75, 150, 100, 150};
   static int[] placings;
   public byte chosenA = -1;
   public byte chosenB = -1;
   public byte chosenC = -1;
   public byte[][] steerTable = new byte[][]{{3, -19, 0, -25, 1, -22, 0, -21, 0, -24, 0, -24, 13, -14, 12, -20, 11, -18, 12, -19, 15, -20, 10, -18, 20, -9, 19, -14, 16, -10, 20, -9, 19, -11, 17, -15, 14, -1, 11, -5, 15, -9, 13, -1, 18, -4, 10, -7, 3, 3, 1, 2, 1, -3, 2, 3, 0, 1, 1, -7, -16, -1, -7, -5, -6, -9, -9, -4, -12, -4, -12, -7, -22, -9, -14, -14, -7, -10, -15, -9, -12, -11, -18, -14, -14, -14, -5, -20, -1, -18, -5, -19, -5, -20, -13, -17}, {3, -19, 0, -25, 1, -22, 0, -21, 0, -24, 0, -24, 13, -14, 12, -20, 11, -18, 12, -19, 15, -20, 10, -18, 20, -9, 19, -14, 16, -10, 20, -9, 19, -11, 17, -15, 14, -1, 11, -5, 15, -9, 13, -1, 18, -4, 10, -7, 3, 3, 1, 2, 1, -3, 2, 3, 0, 1, 1, -7, -16, -1, -7, -5, -6, -9, -9, -4, -12, -4, -12, -7, -22, -9, -14, -14, -7, -10, -15, -9, -12, -11, -18, -14, -14, -14, -5, -20, -1, -18, -5, -19, -5, -20, -13, -17}, {4, -18, 1, -23, 2, -23, 0, -20, 1, -23, 1, -23, 12, -18, 11, -22, 13, -20, 10, -18, 11, -21, 11, -16, 17, -8, 13, -15, 15, -13, 15, -8, 16, -10, 12, -14, 12, -4, 12, -9, 16, -10, 11, -5, 16, -6, 8, -8, 1, 6, -1, 4, -1, -2, 0, 3, -2, -5, -1, -3, -15, -4, -8, -9, -8, -10, -7, -3, -8, -6, -11, -8, -19, -8, -11, -15, -7, -13, -13, -8, -8, -10, -14, -14, -12, -18, -3, -22, -2, -21, -2, -18, -2, -21, -11, -16}, {3, -19, 0, -25, 1, -22, 0, -21, 0, -24, 0, -24, 13, -14, 12, -20, 11, -18, 12, -19, 15, -20, 10, -18, 20, -9, 19, -14, 16, -10, 20, -9, 19, -11, 17, -15, 14, -1, 11, -5, 15, -9, 13, -1, 18, -4, 10, -7, 3, 3, 1, 2, 1, -3, 2, 3, 0, 1, 1, -7, -16, -1, -7, -5, -6, -9, -9, -4, -12, -4, -12, -7, -22, -9, -14, -14, -7, -10, -15, -9, -12, -11, -18, -14, -14, -14, -5, -20, -1, -18, -5, -19, -5, -20, -13, -17}, {3, -19, 0, -25, 1, -22, 0, -21, 0, -24, 0, -24, 13, -14, 12, -20, 11, -18, 12, -19, 15, -20, 10, -18, 20, -9, 19, -14, 16, -10, 20, -9, 19, -11, 17, -15, 14, -1, 11, -5, 15, -9, 13, -1, 18, -4, 10, -7, 3, 3, 1, 2, 1, -3, 2, 3, 0, 1, 1, -7, -16, -1, -7, -5, -6, -9, -9, -4, -12, -4, -12, -7, -22, -9, -14, -14, -7, -10, -15, -9, -12, -11, -18, -14, -14, -14, -5, -20, -1, -18, -5, -19, -5, -20, -13, -17}, {3, -19, 0, -25, 1, -22, 0, -21, 0, -24, 0, -24, 13, -14, 12, -20, 11, -18, 12, -19, 15, -20, 10, -18, 20, -9, 19, -14, 16, -10, 20, -9, 19, -11, 17, -15, 14, -1, 11, -5, 15, -9, 13, -1, 18, -4, 10, -7, 3, 3, 1, 2, 1, -3, 2, 3, 0, 1, 1, -7, -16, -1, -7, -5, -6, -9, -9, -4, -12, -4, -12, -7, -22, -9, -14, -14, -7, -10, -15, -9, -12, -11, -18, -14, -14, -14, -5, -20, -1, -18, -5, -19, -5, -20, -13, -17}};
   public byte[][] accelTable = new byte[][]{{-13, 17, -10, 15, -11, 17, -10, 13, -10, 16, -10, 15, -9, 16, -9, 15, -14, 17, -12, 12, -15, 15, -9, 15, -12, 15, -13, 15, -15, 16, -16, 14, -14, 20, -13, 15, -10, 16, -9, 18, -16, 17, -13, 17, -15, 18, -10, 15, -12, 14, -10, 17, -10, 15, -11, 13, -9, 15, -10, 15, -10, 16, -17, 17, -15, 17, -15, 17, -16, 17, -9, 15, -9, 15, -14, 15, -16, 15, -11, 15, -16, 20, -10, 15, -10, 16, -18, 14, -16, 17, -14, 12, -15, 15, -10, 15}, {-13, 17, -10, 15, -11, 17, -10, 13, -11, 16, -10, 15, -10, 16, -10, 15, -14, 17, -13, 12, -15, 15, -10, 15, -13, 15, -11, 15, -15, 16, -14, 14, -14, 20, -11, 15, -10, 16, -10, 18, -16, 17, -14, 14, -14, 18, -10, 15, -12, 14, -10, 17, -10, 15, -11, 13, -9, 15, -10, 15, -10, 16, -17, 18, -15, 17, -13, 16, -17, 17, -10, 14, -8, 15, -14, 15, -16, 16, -11, 14, -17, 21, -10, 15, -10, 16, -18, 15, -16, 17, -15, 12, -15, 15, -9, 14}};
   public byte[] trackIndices = new byte[]{39, 40, 42, 43, 44, 45};
   public byte[][] trackNames = new byte[][]{{56, 44, 23, 46, 29, 52, 14, 3, 62, 52, 29, 1, 36, 36}, {55, 33, 14, 48, 29, 52, 12, 2, 63, 44, 28, 5, 34, 36}, {56, 41, 12, 36, 29, 52, 12, 2, 61, 49, 29, 6, 36, 34}, {58, 43, 17, 42, 29, 52, 17, 4, 66, 52, 34, 3, 39, 32}, {55, 36, 9, 43, 29, 52, 12, 3, 63, 46, 27, 4, 40, 33}, {56, 29, 12, 42, 29, 52, 13, 2, 63, 40, 20, 3, 40, 32}};
   /**
    * Static, so every instance and every static method draws from this single generator.
    */
   public static Random random = new Random();
   private static int[] scoreHistory;
   public int coinCount = 0;
   public int bonusCount = 0;
   public byte[] saveData;
   public byte menuMode = 0;
   public int penaltyCount = 0;
   Image backgroundImage;
   int horizonY = -51;
   int offsetX = 0;
   int smokeLevel = 0;
   int clipWidth = 177;
   int nitroCount = 0;
   int accel = 0;
   int clipHeight = 177;
   int drift = 0;
   int bumpX = 0;
   int bumpY = 0;
   int damage = 0;
   int checkpoint = 0;
   int lapsDone = 0;
   int penaltyTime = 0;
   int startGrid = 0;
   public int totalTime = 0;
   public int bestTime = 0;
   public byte[] availableParts;
   private int textX = 0;
   private int textY = 0;
   private int ghostFrame = 0;
   private int ghostSpeed = 0;
   public String longMessage;
   public int scrollX = 0;
   public int scrollY = 0;
   private int countdown = -1;
   private int activeTimer = -1;
   byte menuState = 0;
   byte frame = 0;
   public int highlight = 0;
   public int lineGap = 0;
   public int fadeAlpha = 0;
   public int bottomY = 0;
   Image arrowImage;
   public int[] hudPositions = null;
   public int hudStep = 0;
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
   public int[][] carSpecs = new int[][]{{107, 40, 33, 0}, {160, 166, 30, 0}, {161, 167, 30, 1}, {162, 168, 30, 2}, {163, 169, 30, 3}, {164, 170, 30, 4}, {165, 171, 30, 5}, {136, 142, 5, 0}, {137, 143, 5, 1}, {138, 144, 5, 2}, {139, 145, 5, 3}, {140, 146, 5, 4}, {141, 147, 5, 5}, {87, 93, 3, 0}, {88, 94, 3, 1}, {89, 95, 3, 2}, {90, 96, 3, 3}, {91, 97, 3, 4}, {92, 98, 3, 5}, {172, 46, 37, 0}};
   public boolean modal = false;
   public static Form mainForm;
   public static Form driverForm;
   public static Form helpForm;
   public static Form rankForm;
   public static Command backCommand;
   private boolean started = false;
   boolean canRestart = true;
   boolean dirty = false;
   byte chosenStage = -1;
   byte brakeLevel = -1;
   byte gearIndex = -1;
   byte selectedMode = -1;
   byte selectedOption = -1;
   private boolean iconLoaded = false;
   public Image backdrop = null;
   public int keyCode;
   public byte countdown2 = 0;
   public byte[] tileTypes;
   public byte[][] cellValues;
   public byte[][] bonusLayout;
   byte colorIndex = 0;
   int[][] colorPalette = new int[][]{{1, 3, 2, 2, 30532, 4980593}, {18, 20, 23, 0, 11970149, 16763786}, {19, 21, 24, 0, 42239, 9109502}};
   byte[] themeOrder = new byte[]{0, 1, 2, 1, 0, 2, 1, 0, 2, 0};
   public RaceState player;
   public RaceState[] opponents;
   public boolean raceStarted = false;
   public boolean finished = false;
   public int finishedCount = 0;
   public int relX;
   public int relY;
   public byte cellX;
   public byte cellY;
   public byte cellIndex2;
   public int opponentCount;
   public boolean altLayout = false;
   public boolean careerSelected = false;
   public byte optionIndex;
   public byte[][] carStates = new byte[4][2];
   public int[][] carStats = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
   public byte[] enabledFlags = new byte[]{1, 1, 1, 0, 0, 0};
   public byte[] hiddenFlags = new byte[]{0, 0, 0, 0, 0, 0};
   public byte[] sectorLengths2 = new byte[]{4, 4, 3, 5, 5, 6};
   /**
    * Sized from sectorLengths2, which gives 6 entries, one for each entry of that table.
    */
   public byte[] inputSeqA = new byte[sectorLengths2.length];
   public boolean boostActive = false;
   public byte[] pitCost = new byte[]{3, 2, 7, 8, 2, 2};
   /**
    * Sized from pitCost, which gives 6 entries.
    */
   public byte[] inputSeqB = new byte[pitCost.length];
   public byte[] repairCost = new byte[]{2, 8, 7, 8, 3, 7};
   /**
    * Sized from repairCost, which gives 6 entries.
    */
   public byte[] inputSeqC = new byte[repairCost.length];
   public byte inputLength = 0;
   public byte boostTimer = -1;
   public byte[] gearRatios = new byte[]{3, 2, 1, 0};
   public byte[] animFrames = new byte[]{0, 0, 0, 1, 0, 0, 1, 2, 1};
   public Font font;
   int left = 44;
   int maxX = 132;
   int minY = 104;
   int bottom = 208;
   /**
    * Midpoint between left and maxX: 44 + (132 - 44) / 2 = 44 + 44 = 88.
    */
   int centerX = left + (maxX - left) / 2;
   /**
    * Midpoint between minY and bottom: 104 + (208 - 104) / 2 = 104 + 52 = 156.
    */
   int centerY = minY + (bottom - minY) / 2;
   int offsetCounter = 0;

   /**
    * Tests for a byte store by opening it with creation turned off, so the probe never creates a
    * store as a side effect.
    */
   private boolean storeExists(int slot) {
      RecordStore store;
      try {
         // If no store of this name exists, opening with false throws, and that is how the method
         // detects absence.
         store = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(slot).toString(), false);
      } catch (Exception e) {
         // Every failure to open counts as "does not exist", not only the not-found case.
         return false;
      }
      if (store != null) {
         try {
            // The store is closed straight away so this probe leaves no open handle behind;
            // failures on close are ignored and the store still counts as existing.
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
      return true;
   }

   /**
    * Removes a slot's byte store entirely. The existence check comes first so that a missing store
    * returns quietly instead of going through the open-and-fail path.
    */
   private void deleteStore(int slot) {
      if (!storeExists(slot)) {
         return;
      }
      try {
         RecordStore store = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(slot).toString(), false);
         // Only the expected layout of exactly one record gets its record deleted explicitly; any
         // other record count goes straight to deleting the whole store.
         if (store.getNumRecords() == 1) {
            store.deleteRecord(1);
         }
         // The store must be closed before deleteRecordStore, because the record store API refuses
         // to delete a store that this MIDlet still has open.
         store.closeRecordStore();
         RecordStore.deleteRecordStore(new StringBuffer().append("ByteStorage").append(slot).toString());
      } catch (Exception e) {
      }
   }

   // Returns a single zero byte when the store cannot be read.
   private byte[] loadBytes(int slot) {
      RecordStore store = null;
      byte[] record;
      try {
         store = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(slot).toString(), false);
         // Reads record id 1, which is the single record that saveBytes keeps per store.
         record = store.getRecord(1);
      } catch (Exception e) {
         // Reached both when the store is missing and when record 1 cannot be read, so callers
         // cannot tell "never saved" apart from a saved single zero byte.
         record = new byte[1];
         record[0] = 0;
      }
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
      return record;
   }

   /**
    * Writes data as record 1 of the slot's byte store and creates the store if needed. data must
    * hold at least one byte, because the first write always copies one byte.
    */
   private void saveBytes(byte[] data, int slot) {
      RecordStore store = null;
      // set while only the one-byte placeholder record has been written
      int placeholderOnly = 0;
      try {
         store = RecordStore.openRecordStore(new StringBuffer().append("ByteStorage").append(slot).toString(), true);
         // A fresh store has no record 1 yet, and setRecord needs an existing id, so a one-byte
         // record is added first to claim id 1.
         if (store.getNumRecords() < 1) {
            store.addRecord(data, 0, 1);
            placeholderOnly = 1;
         }
         // The full write happens only when at least twice the data length is free. For 100 bytes,
         // 200 bytes must be available. If less is free, an existing store keeps its previous
         // record unchanged.
         if (store.getSizeAvailable() >= data.length * 2) {
            store.setRecord(1, data, 0, data.length);
            // The full data is now in place, so the store is no longer a placeholder and must be
            // kept.
            placeholderOnly = 0;
         }
      } catch (Exception e) {
         if (e.getMessage().compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {
         }
      }
      if (store != null) {
         try {
            store.closeRecordStore();
            // A store that was created in this call but got only the one-byte placeholder because
            // space was short is removed, so later loads find no store instead of a truncated one.
            if (placeholderOnly != 0) {
               deleteStore(slot);
            }
         } catch (Exception e) {
         }
      }
   }

   // Flags are stored one byte each, 0 meaning true; if the store cannot be read,
   // all flags are true except the second.
   private boolean[] loadFlags(int slot, int count) {
      // Java starts every entry as false, so on the success path only bytes equal to 0 turn a flag
      // true.
      boolean[] flags = new boolean[count];
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(new StringBuffer().append("BooleanStorage").append(slot).toString(), false);
         byte[] record = store.getRecord(1);
         // If the record is shorter than count, reading past its end throws and control jumps to
         // the default-filling catch block, discarding any flags already decoded.
         for (int index = 0; index < count; index++) {
            if (record[index] == 0) {
               flags[index] = true;
            }
         }
      } catch (Exception e) {
         // The fallback sets every flag true first; the next steps then clear flag 1.
         for (int index = 0; index < count; index++) {
            flags[index] = true;
         }
         int index = 0;
         index++;
         flags[1] = false;
      }
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
      return flags;
   }

   /**
    * Writes the flags as one byte each into record 1 of the slot's boolean store and creates the
    * store when it is absent.
    */
   private void saveFlags(boolean[] flags, int slot) {
      byte[] data = new byte[flags.length];
      for (int index = 0; index < flags.length; index++) {
         // The encoding is inverted to match loadFlags: true is stored as 0 and false as 1. For
         // example, {true, false} is stored as {0, 1}.
         data[index] = (byte)(flags[index] ? 0 : 1);
      }
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(new StringBuffer().append("BooleanStorage").append(slot).toString(), true);
         // A new store has no records, so a one-byte record is added to create id 1 before the
         // full overwrite; an existing store skips this loop.
         while (store.getNumRecords() < 1) {
            store.addRecord(data, 0, 1);
         }
         // Overwrites record 1 with the complete flag array, replacing the one-byte seed or the
         // previous save of any length.
         store.setRecord(1, data, 0, data.length);
      } catch (Exception e) {
      }
      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Adds up the width the font reports for each character in turn. For example, three characters
    * of widths 5, 6 and 5 give 16.
    */
   public static int stringWidth(String text, Font font) {
      int width = 0;
      // A null string measures 0, the same as an empty string, which never enters the loop.
      if (text == null) {
         return 0;
      }
      for (int index = 0; index < text.length(); index++) {
         width += font.charWidth(text.charAt(index));
      }
      return width;
   }
}
