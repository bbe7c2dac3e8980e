/*
 * A MIDlet class that keeps the game's lookup tables and running state in fields, and persists
 * data between sessions through the record management store. Byte arrays go to stores named
 * "ByteStorage" plus a slot number, and boolean flags go to "BooleanStorage" plus a slot number.
 * Each store holds its data as one record with id 1, the first id the record store hands out.
 * storeExists guards deleteStore, loadBytes and loadBooleans read that single record, and saveBytes
 * and saveBooleans create it on first use and then overwrite it. stringWidth is a standalone helper
 * that measures text with a given font.
 */
import com.nokia.mid.ui.DeviceControl;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

   /**
 * Serves as the application entry point and as the listener for both screen-level and item-level
 * commands, so one object receives every command event.
    */
public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener {
   private int[] screenTable = new int[]{49152032, 1025, 49152064, 1026, 786, 4, -16512683, 1028, -16301275, 4, -16677259, 1028, -16661963, 1028, -16646139, 1028, -16758875, 4, 801, 5, -16776395, 5, 65635, 1049605, 16941267, 1029, 209, 10, -16777147, 10, 16894883, 10, 83267, 1049610, 26418, 6, -16775099, 6, -16777179, 6, 65635, 1049606, 8978, 7, -16449483, 7, -16432875, 7, -16416235, 7, -16398667, 7, -16383835, 7, -16365067, 7, -16349067, 7, -16333467, 7, -16315707, 7, 65635, 1049607, 49, 23, -16776635, 23, 114787, 1049623, 273, 24, 114787, 1049624, 529, 25, -16776619, 25, 114787, 1049625, 1713, 26, -16776571, 26, 114787, 1049626, 161, 30, -16776427, 30, 114787, 1049630, 2545, 27, -16776491, 27, 114787, 1049627, 2161, 28, -16776523, 28, 114787, 1049628, 1377, 29, -16776603, 29, 114787, 1049629, 2753, 31, -16776475, 31, 114787, 1049631, 1, 8, 65635, 1049608, 0, 4107, 225, 12, -16777147, 12, 16911267, 12, 181571, 1049612, 0, 4109, 8722, 16, -16528971, 16, -16463403, 1040, 65635, 1049616, 39698, 17, -16695051, 17, -16448203, 1041, 262243, 1049617, 1329, 20, -16775547, 20, 17042339, 20, 279875, 1049620, 3090, 19, -16546475, 19, -16546235, 19, -16546219, 19, -16546203, 19, 262243, 1049619, 39698, 18, -16742523, 18, -16742459, 18, 278627, 1048594, 40210, 21, 295011, 1049621, 241, 22, -16776955, 22, 17091491, 1046, 132419, 1048598};
   /**
    * Outer view selector; only the value 11 paints anything here, and every other value leaves
    * the screen untouched.
    *
    * Number of the screen being shown. It starts at -1, and enterState dispatches on it; with
    * loading set, enterState forces it to 13.
    *
    * updateFrame and onKeyInput act only when this is 11; handleCommand pushes it before a SHIFT
    * jump and passes it to storeSelection when going back.
    */
   public static int screenId;
   /**
    * Records packed as (id << 8) | value; findSelection, storeSelection and readSelection treat this as a small
    * id-to-byte map.
    */
   private Vector listSelections;
   /**
    * Used as a stack: pushScreen appends and popScreen takes from the end.
    */
   private Vector screenStack;
   /**
    * Going back clears bits 4 to 7 and keeps the rest, so 0x5A becomes 0x0A.
    */
   private int screenSpec;
   public boolean paused;
   /**
    * Touched here only when the last menu page is confirmed with levelIndex at 10 or more, where
    * its active flag is cleared before the state change.
    */
   private RaceCanvas loop;
   private boolean loading;
   private int pendingScreen;
   /**
    * Inside view 11 this value picks the sub-view: 1 is the race with its HUD,
    * 2 is the title and message dialog, 3 to 7 are drawn by helper methods, 8 is the loading
    * screen, and anything else draws nothing.
    *
    * Used as the sub-mode inside screen 11; it is set to 8 while a loader thread runs, and
    * onKeyInput ignores keys in that state.
    *
    * Compared with 4 and 5 by the confirm button: 4 also copies savedFirstPart and savedSecondPart
    * into the racer's action slots before setSubMode(1), 5 goes straight to setSubMode(1), and any
    * other value only plays the sound.
    */
   public static int subMode;
   /**
    * Element 0 is the sound option: playSound does nothing while it is false.
    *
    * Shared with the selection list of screen 6: enterState copies it into the list, and
    * exitState reads it back and saves it. exitState stops all sounds when element 0 is false.
    *
    * handleCarInput uses options[1] to choose between handleRelativeKeys and handleFixedKeys.
    */
   public static boolean[] options;
   private Displayable currentScreen;
   private List menuList;
   private Vector listIds;
   private Form infoForm;
   private Vector entries;
   /**
    * Language body without its 2-byte length prefix: byte 0 picks the text encoding and a table
    * of 16-bit little-endian offsets follows, which getText reads.
    *
    * exitState treats null here as a signal to call initLocale again on leaving
    * screen 11.
    *
    * enterSubMode's case 3 calls initLocale only while this is still null.
    */
   static byte[] langData;
   /**
    * Set by loadHeader: 0 means no language data, 1 always uses the default name, 2 uses the
    * requested tag as the file name, and 3 looks the tag up in langTable.
    */
   static byte langFormat = 0;
   static String defaultLangName = "";
   /**
    * Rows of {tag, file base name}, filled only when langFormat is 3.
    */
   static String[][] langTable = null;
   /**
    * One row per sound: [0] event number, [1] resource number, [2] preload flag, [3] keep flag (0
    * drops the player after it starts), [4] format code (6 MIDI, 7 iMelody, 10 AMR), [5] extra
    * repeats (negative loops forever), [8] priority. The single row gives "/00.amr", preloaded
    * and kept, played once at priority 1.
    */
   private static byte[][] soundTable = new byte[][]{{0, 0, 1, 1, 10, 0, 0, 0, 1}};
   /**
    * Holds one Player per soundTable row, or null until preparePlayer creates one;
    * initSounds(-1) must allocate it before any other sound call.
    */
   Object[] soundPlayers;
   public int currentSound;
   private int playingSound;
   /**
    * Rows are indexed by RaceState.carType. Only columns 4 and 5 are read in this class, as slot
    * numbers into images, cellIndex, spriteX, spriteY and the five-entry spriteInfo records.
    */
   // [4]: body sprite, [5]: wheel sprite
   /**
    * One row per car type: columns 0 to 3 are passed to addRacer as strength, top speed, jump
    * power and own power. The power in column 3 is also the value that random gadgets
    * must avoid.
    *
    * Rows are indexed by a racer's carType; updateCatchUp reads column 1 as that car's base top
    * speed.
    *
    * Six rows indexed by chosenCar; only column 3 is read here, as the tile index for slot 30
    * in drawUnlockedPartPage.
    *
    * One row per car id; enterSubMode's case 0 passes only the first four columns of the row
    * chosen by chosenCar to addRacer.
    */
   public byte[][] carTypes = new byte[][]{{2, 2, 2, 0, 0, 10}, {1, 3, 2, 1, 0, 12}, {3, 1, 2, 2, 13, 14}, {1, 2, 3, 3, 0, 15}, {2, 3, 1, 4, 0, 16}, {3, 3, 3, 5, 0, 17}};
   /**
    * Indexed by finishOrder[rank][0]; column 0 is the text id of the name shown in each ranking
    * row.
    *
    * Rows of text ids for six entries. Column 0 is a title and column 1 a description on
    * carForm; column 0 also names the car in the ranking of screen 5.
    */
   public short[][] carTextIds = new short[][]{{117, 118, 0}, {151, 152, 1}, {8, 9, 2}, {30, 31, 3}, {81, 82, 4}, {76, 77, 5}};
   // Text ids shown as "title: description"
   /**
    * Title and description text ids for the six blocks of partForm.
    */
   public short[][] partTextIds = new short[][]{{160, 166}, {161, 167}, {162, 168}, {163, 169}, {164, 170}, {165, 171}};
   /**
    * Title and description text ids for the six blocks of helpForm.
    */
   public short[][] helpFormTextIds = new short[][]{{136, 142}, {137, 143}, {138, 144}, {139, 145}, {140, 146}, {141, 147}};
   /**
    * Title and description text ids for the six blocks of rankForm.
    */
   public short[][] rankFormTextIds = new short[][]{{87, 93}, {88, 94}, {89, 95}, {90, 96}, {91, 97}, {92, 98}};
   static short[] spriteInfo = new short[]{0, 32, 32, 0, -32, 1, 64, 64, 0, 0, 2, 32, 32, 0, 0, 3, 32, 32, 0, 0, 4, 24, 24, -12, -12, 5, 24, 24, 0, 0, 7, 24, 24, -12, -12, 8, 8, 9, 0, 0, 9, 1, 9, 0, 0, 10, 8, 9, 0, 0, 14, 32, 32, 0, -32, 15, 24, 24, -2, -52, 16, 32, 32, 0, -32, 17, 32, 32, 0, -32, 18, 32, 32, 0, -32, 19, 32, 32, 0, -32, 20, 32, 32, 0, -32, 21, 32, 32, 0, -32, 31, 64, 64, 0, 0, 32, 64, 64, 0, 0, 36, 32, 32, 0, 0, 37, 32, 32, 0, 0, 44, 32, 24, -16, 0, 45, 32, 32, 0, 0, 46, 32, 32, 0, 0, 47, 22, 22, 0, 0, 48, 31, 35, 0, 0, 38, 7, 7, 0, 0, 39, 7, 14, 0, 0, 58, 80, 80, 0, 0, 6, 24, 24, 0, 0, 59, 18, 18, 0, 0, 55, 24, 24, 0, 0, 12, 20, 20, 0, 0, 34, 8, 8, 0, 0, 13, 80, 80, 0, 0, 11, 20, 20, 0, 0, 22, 10, 10, 0, 0, 23, 80, 80, 0, 0, 24, 22, 10, 0, 0, 25, 10, 6, 0, 0, 26, 18, 16, 0, 0, 27, 32, 18, 0, 0, 28, 54, 60, 0, 0, 29, 11, 14, 0, 0, 30, 16, 18, 0, 0, 33, 14, 14, 0, 0, 35, 175, 159, 0, 0, 40, 1, 131, 0, 0, 41, 50, 22, 0, 0, 42, 50, 22, 0, 0, 43, 18, 18, 0, 0, 49, 24, 24, 0, 0, 50, 7, 23, 0, 0, 51, 66, 23, 0, 0, 52, 27, 19, 0, 0, 53, 19, 16, 0, 0, 54, 80, 80, 0, 0, 56, 32, 24, 0, 0, 57, 11, 18, 0, 0};
   /**
    * images, imageUsed, imageLoaded, cellIndex, spriteX and spriteY all have 60 entries, so one
    * index addresses the same image slot in each of them.
    *
    * images is indexed by image number and imageUsed marks the images the next loadImages call
    * must keep or load; cellIndex, spriteX and spriteY are indexed by sprite number and read by
    * drawTile.
    *
    * Parallel tables indexed by sprite id (60 entries): the image, the frame cell to show, and
    * the x and y of the next draw; the drawing code writes a sprite's slots just before drawing
    * it.
    *
    * The images, cellIndex, spriteX and spriteY arrays are parallel and indexed by sprite slot.
    * Slot n describes its sheet in spriteInfo[n*5] to spriteInfo[n*5+4], so slot 22 uses entries
    * 110 to 114.
    *
    * Image slots; the start banner is built from slots 8, 9 and 10.
    */
   public Image[] images = new Image[60];
   public boolean[] imageUsed = new boolean[60];
   private boolean[] imageLoaded = new boolean[60];
   /**
    * Per-cell frame and screen position, indexed by the cell number passed to drawTile; drawDots
    * reuses slot 34.
    *
    * Parallel slot arrays of 60 entries; this code uses slots 1, 30, 33, 55, 56 and 58, and each
    * write replaces what the slot held before.
    *
    * Parallel per-slot arrays with 60 slots. The caller writes a slot's cell and
    * position here before drawTile(g, slot), so one slot can be drawn several
    * times at different places in a frame.
    */
   byte[] cellIndex = new byte[60];
   short[] spriteX = new short[60];
   short[] spriteY = new short[60];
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
   int progressValue = 0;
   /**
    * Progress denominator for the loading bar; the bouncing mode overwrites it with 117, the
    * bar's inner width.
    */
   int progressMax = 1;
   /**
    * Per-frame movement of the bouncing block: 0 at first, then +11 or -11 once the block reaches
    * an end.
    */
   int barStep = 0;
   public String titleText;
   public String messageText;
   /**
    * Number of track pieces walked in the second pass; each step reads the following row of
    * cellOffsets, so cellOffsets needs cellCount + 1 rows.
    */
   // LEVEL ARRAYS
   int cellCount;
   /**
    * Slots per piece; the layout code writes slot indices up to 15 and only moves to the next
    * piece at slot 15, so this must be at least 16.
    *
    * Cells in one tile, set to 16 by buildLevelTables; every per-tile table is indexed 0 to
    * cellsPerTile - 1.
    */
   int cellsPerTile;
   /**
    * Scroll offset added to every cellOffsets row to get on-screen piece origins; piece 0 sits at
    * this offset itself.
    *
    * Added to cellOffsets[piece] to get the screen position of a track cell, which is how
    * drawCars finds a jumping racer's place inside its piece.
    */
   //used to shift map..
   /**
    * Base position used instead of the previous entry when a start tile (16 to 19) is laid out in
    * cellOffsets.
    *
    * Added to cellOffsets[id][0] to give a track cell's on-screen left edge; the player's car
    * pushes it opposite to its own X motion.
    */
   /**< Track scroll X offset. */
   /**
    * Origin for position tests. Every piece's bounds are this value plus its cellOffsets entry,
    * with x paired with mapOffsetX and y with mapOffsetY.
    *
    * Added to the x entry of cellOffsets for the current tile to get the tile's left edge in the
    * same coordinates as state.x.
    *
    * mapOffsetX and mapOffsetY are added to a tile's entry in cellOffsets to get that tile's corner in
    * the same coordinates as player.x and player.y; the handlers use that corner plus 64 as the
    * tile's midline when deciding whether a turn is allowed.
    */
   int mapOffsetX;
   /**
    * Added to cellOffsets[id][1] to give a track cell's on-screen top edge; the player's car pushes
    * it opposite to its own Y motion.
    */
   /**< Track scroll Y offset. */
   /**
    * Added to the y entry of cellOffsets for the current tile to get the tile's top edge in the
    * same coordinates as state.y.
    */
   int mapOffsetY;
   /**
    * One {x, y} row per piece, relative to the scroll offset; row k gives the origin of piece k
    * for k of 1 or more, and row 0 is never read by the track pass.
    *
    * Indexed by racer.piece. Entry [0] is the cell's x and entry [1] its y, both before the map
    * shift is added.
    *
    * Position per path index plus one entry for the point after the last tile; index 0 follows
    * the grid's row axis and index 1 its column axis, in 128-unit steps.
    *
    * Indexed by a car's piece; the two entries only become screen positions once
    * mapOffsetX and mapOffsetY are added, which every threshold in moveCar does.
    */
   /**< Per track cell: [0] is the X offset, [1] the Y offset. */
   /**
    * Per track piece, [0] is its x offset and [1] its y offset from the origin. A piece spans 128
    * pixels from there, so its last pixel inside is offset + 127.
    *
    * Indexed by state.piece; entry [0] is the tile's x offset and [1] its y offset, before
    * mapOffsetX and mapOffsetY are added.
    *
    * Per-tile origin: [tile][0] is the x offset and [tile][1] the y offset. Each is added to
    * mapOffsetX or mapOffsetY before a racer position is made tile-relative.
    *
    * Indexed by player.piece; element 0 is the tile's x offset and element 1 its y offset.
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
    * Becomes true on the first paint that shows a message wider than the screen, so resetMessageTicker
    * runs once; nothing in this painting code sets it back to false.
    */
   public boolean tickerStarted = false;
   public String helpLabel;
   /**
    * Chooses which entry of player.powers keys 7 and 9 start.
    */
   byte slotIndex;
   /**
    * Blink counter for the item icons. It counts down 4 to 0 and wraps back to 4, and an icon
    * shows only while it is 2 or more.
    *
    * Reset to 4 whenever the player's state or action is set.
    */
   int cycle = 4;
   Image banner;
   private String aboutLabel;
   /**
    * For each path index that is one pass through a crossing, the lower and higher path indices
    * on either side of the other pass; all other entries stay 0.
    *
    * Used only for crossing tiles 12 to 15: [0] and [1] hold the two track indices a racer may
    * jump to. Which one is taken depends on the type of the piece right after entry [0].
    *
    * Only element [tile][0] is read here. When it is non-negative on tile types 12 to 15, that
    * value plus one selects the bonusLayout row checked as a second layout.
    */
   byte[][] crossingLinks;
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
   private byte[][][] tileGrid;
   /**
    * Rows of {id, value}: the id selects the name and sprite and is compared with chosenCar,
    * and the value is printed as a number in the alternate layout.
    */
   byte[][] finishOrder;
   /**
    * Four rows of cellsPerTile entries, all set to -1 by buildLevelTables.
    *
    * One row per racer slot, rewritten by updateLaneRules whenever that racer changes piece. -1
    * marks an entry with no rule.
    *
    * One row per state.racerNumber, one byte per cell index 0..15. The code acts on 1 or 3 in any cell
    * for straight walls, and on 4 at cell 1 or 11, or 2 at cell 2 or 8, for the diagonal walls
    * spanning the three cells next to a corner.
    */
   byte[][] cellRules;
   /**
    * Indexed by action; when a power's timer runs out, its entry becomes the racer's
    * actionCooldown.
    */
   int[] powerCooldowns = new int[]{150, 100, 75, 150, 100, 150};
   /**
    * After updatePlacings, holds racer ids ordered from last place to first, where 0 is the player
    * and k is opponents[k - 1].
    */
   static int[] placings;
   /**
    * Selections handed to the view drawers, where -1 means none; view 7 draws nothing while
    * unlockedPart is -1.
    *
    * unlockedCar, codeUnlockedCar and unlockedPart use -1 for no choice; setMenuMode mode 3 adds menu entries only
    * for those that are set.
    *
    * -1 means nothing is chosen; enterSubMode's case 0 resets all three, and unlocking car 5 sets
    * codeUnlockedCar to 5.
    */
   public byte unlockedCar = -1;
   public byte codeUnlockedCar = -1;
   public byte unlockedPart = -1;
   public byte[][] wheelOffsets = new byte[][]{{3, -19, 0, -25, 1, -22, 0, -21, 0, -24, 0, -24, 13, -14, 12, -20, 11, -18, 12, -19, 15, -20, 10, -18, 20, -9, 19, -14, 16, -10, 20, -9, 19, -11, 17, -15, 14, -1, 11, -5, 15, -9, 13, -1, 18, -4, 10, -7, 3, 3, 1, 2, 1, -3, 2, 3, 0, 1, 1, -7, -16, -1, -7, -5, -6, -9, -9, -4, -12, -4, -12, -7, -22, -9, -14, -14, -7, -10, -15, -9, -12, -11, -18, -14, -14, -14, -5, -20, -1, -18, -5, -19, -5, -20, -13, -17}, {3, -19, 0, -25, 1, -22, 0, -21, 0, -24, 0, -24, 13, -14, 12, -20, 11, -18, 12, -19, 15, -20, 10, -18, 20, -9, 19, -14, 16, -10, 20, -9, 19, -11, 17, -15, 14, -1, 11, -5, 15, -9, 13, -1, 18, -4, 10, -7, 3, 3, 1, 2, 1, -3, 2, 3, 0, 1, 1, -7, -16, -1, -7, -5, -6, -9, -9, -4, -12, -4, -12, -7, -22, -9, -14, -14, -7, -10, -15, -9, -12, -11, -18, -14, -14, -14, -5, -20, -1, -18, -5, -19, -5, -20, -13, -17}, {4, -18, 1, -23, 2, -23, 0, -20, 1, -23, 1, -23, 12, -18, 11, -22, 13, -20, 10, -18, 11, -21, 11, -16, 17, -8, 13, -15, 15, -13, 15, -8, 16, -10, 12, -14, 12, -4, 12, -9, 16, -10, 11, -5, 16, -6, 8, -8, 1, 6, -1, 4, -1, -2, 0, 3, -2, -5, -1, -3, -15, -4, -8, -9, -8, -10, -7, -3, -8, -6, -11, -8, -19, -8, -11, -15, -7, -13, -13, -8, -8, -10, -14, -14, -12, -18, -3, -22, -2, -21, -2, -18, -2, -21, -11, -16}, {3, -19, 0, -25, 1, -22, 0, -21, 0, -24, 0, -24, 13, -14, 12, -20, 11, -18, 12, -19, 15, -20, 10, -18, 20, -9, 19, -14, 16, -10, 20, -9, 19, -11, 17, -15, 14, -1, 11, -5, 15, -9, 13, -1, 18, -4, 10, -7, 3, 3, 1, 2, 1, -3, 2, 3, 0, 1, 1, -7, -16, -1, -7, -5, -6, -9, -9, -4, -12, -4, -12, -7, -22, -9, -14, -14, -7, -10, -15, -9, -12, -11, -18, -14, -14, -14, -5, -20, -1, -18, -5, -19, -5, -20, -13, -17}, {3, -19, 0, -25, 1, -22, 0, -21, 0, -24, 0, -24, 13, -14, 12, -20, 11, -18, 12, -19, 15, -20, 10, -18, 20, -9, 19, -14, 16, -10, 20, -9, 19, -11, 17, -15, 14, -1, 11, -5, 15, -9, 13, -1, 18, -4, 10, -7, 3, 3, 1, 2, 1, -3, 2, 3, 0, 1, 1, -7, -16, -1, -7, -5, -6, -9, -9, -4, -12, -4, -12, -7, -22, -9, -14, -14, -7, -10, -15, -9, -12, -11, -18, -14, -14, -14, -5, -20, -1, -18, -5, -19, -5, -20, -13, -17}, {3, -19, 0, -25, 1, -22, 0, -21, 0, -24, 0, -24, 13, -14, 12, -20, 11, -18, 12, -19, 15, -20, 10, -18, 20, -9, 19, -14, 16, -10, 20, -9, 19, -11, 17, -15, 14, -1, 11, -5, 15, -9, 13, -1, 18, -4, 10, -7, 3, 3, 1, 2, 1, -3, 2, 3, 0, 1, 1, -7, -16, -1, -7, -5, -6, -9, -9, -4, -12, -4, -12, -7, -22, -9, -14, -14, -7, -10, -15, -9, -12, -11, -18, -14, -14, -14, -5, -20, -1, -18, -5, -19, -5, -20, -13, -17}};
   public byte[][] bodyOffsets = new byte[][]{{-13, 17, -10, 15, -11, 17, -10, 13, -10, 16, -10, 15, -9, 16, -9, 15, -14, 17, -12, 12, -15, 15, -9, 15, -12, 15, -13, 15, -15, 16, -16, 14, -14, 20, -13, 15, -10, 16, -9, 18, -16, 17, -13, 17, -15, 18, -10, 15, -12, 14, -10, 17, -10, 15, -11, 13, -9, 15, -10, 15, -10, 16, -17, 17, -15, 17, -15, 17, -16, 17, -9, 15, -9, 15, -14, 15, -16, 15, -11, 15, -16, 20, -10, 15, -10, 16, -18, 14, -16, 17, -14, 12, -15, 15, -10, 15}, {-13, 17, -10, 15, -11, 17, -10, 13, -11, 16, -10, 15, -10, 16, -10, 15, -14, 17, -13, 12, -15, 15, -10, 15, -13, 15, -11, 15, -15, 16, -14, 14, -14, 20, -11, 15, -10, 16, -10, 18, -16, 17, -14, 14, -14, 18, -10, 15, -12, 14, -10, 17, -10, 15, -11, 13, -9, 15, -10, 15, -10, 16, -17, 18, -15, 17, -13, 16, -17, 17, -10, 14, -8, 15, -14, 15, -16, 16, -11, 14, -17, 21, -10, 15, -10, 16, -18, 15, -16, 17, -15, 12, -15, 15, -9, 14}};
   public byte[] partSprites = new byte[]{39, 40, 42, 43, 44, 45};
   public byte[][] partOffsets = new byte[][]{{56, 44, 23, 46, 29, 52, 14, 3, 62, 52, 29, 1, 36, 36}, {55, 33, 14, 48, 29, 52, 12, 2, 63, 44, 28, 5, 34, 36}, {56, 41, 12, 36, 29, 52, 12, 2, 61, 49, 29, 6, 36, 34}, {58, 43, 17, 42, 29, 52, 17, 4, 66, 52, 34, 3, 39, 32}, {55, 36, 9, 43, 29, 52, 12, 3, 63, 46, 27, 4, 40, 33}, {56, 29, 12, 42, 29, 52, 13, 2, 63, 40, 20, 3, 40, 32}};
   /**
    * Static, so every instance and every static method draws from this single generator.
    */
   public static Random random = new Random();
   /**
    * The array that sort, quickSort and swap work on; it is static, so swap always touches the
    * array last passed to sort.
    */
   private static int[] sortKeys;
   /**
    * Selected index into unlockedCarIds; moveCarCursor keeps it in the range 0 to
    * unlockedCarCount - 1.
    *
    * exitSubMode's case 3 reads it as an index into unlockedCarIds; exit cases 0 and 1 reset it to 0.
    */
   public int carCursor = 0;
   public int unlockedCarCount = 0;
   public byte[] unlockedCarIds;
   public byte menuMode = 0;
   public int widestLabelWidth = 0;
   Image backgroundImage;
   /**
    * These view and effect values are restored to exactly these starting numbers on entry to
    * sub-modes 3 to 6, so their defaults must be kept in step.
    */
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
   public int partCursor = 0;
   /**
    * Holds the count of unequipped parts computed by buildAvailableParts, which
    * also sizes availableParts.
    */
   public int availablePartCount = 0;
   /**
    * Part ids 0..5 not currently equipped; an id stored as id + 20 marks a part whose partUnlocked
    * entry is 1.
    */
   public byte[] availableParts;
   /**
    * Scroll position passed to drawTicker for the long message; this painting code only
    * reads these two fields.
    */
   private int tickerFirstX = 0;
   private int tickerSecondX = 0;
   private int titleFirstX = 0;
   private int titleSecondX = 0;
   public String longMessage;
   public int partListTop = 0;
   public int partListRow = 0;
   /**
    * Counts down once per tick in sub-mode 5; when it drops below 0, blinkSlot goes back to -1.
    */
   private int blinkTimer = -1;
   /**
    * While -1, a successful forward step on a value page also plays the confirm sound; any other
    * value keeps that step silent.
    */
   private int blinkSlot = -1;
   /**
    * paintCount counts paints, and frame toggles between 0 and 1 on every second paint of views 5
    * and 7.
    */
   byte paintCount = 0;
   byte frame = 0;
   public int headerRows = 0;
   public int lineGap = 0;
   public int headerGap = 0;
   public int listTopY = 0;
   Image arrowImage;
   /**
    * Ordering chosen by buildButtonBar; stays null for modes that have no case there.
    *
    * Each entry is the action of one on-screen button: 0 goes back, 1 or 6 goes forward, 2 toggles
    * help, 3 and 4 replay the down and up keys, and 5 confirms; buttonIndex selects the entry and wraps
    * at both ends.
    */
   public int[] buttonActions = null;
   public int buttonIndex = 0;
   /**
    * Stored as pairs {code, -1}, so the length is always even and the codes sit at even indexes.
    *
    * Starts null; enterSubMode's case 0 indexes it with pageCursor after initEntryMenu or
    * setMenuMode, so an array must be in place by then.
    *
    * Read from pageCursor, which moves in steps of two, so each page takes two bytes and the even
    * byte holds the page code (3 to 7) passed to setSubMode and used to pick the help text.
    */
   public byte[] pageCodes = null;
   /**
    * Chooses what view 6 shows: 2 shows unlockedCar, 4 shows codeUnlockedCar, and any other value draws
    * nothing.
    */
   public int pageCursor = 0;
   public String[] helpLines;
   public int helpLineCount;
   public int helpMaxRows;
   /**
    * True while a help page is shown; up and down then scroll it, and left and right are ignored.
    */
   public boolean helpShown = false;
   /**
    * Help text lines; scrolling stops once the lines after scrollOffset fit in visibleRows, so 10
    * lines with 4 visible rows let scrollOffset reach 6.
    */
   public String[] labels;
   /**
    * paintHelpText shows at most visibleRows labels, starting at labels[scrollOffset].
    */
   public int visibleRows = 0;
   public int scrollOffset = 0;
   public boolean scrollable = false;
   public int[][] helpEntries = new int[][]{{107, 40, 33, 0}, {160, 166, 30, 0}, {161, 167, 30, 1}, {162, 168, 30, 2}, {163, 169, 30, 3}, {164, 170, 30, 4}, {165, 171, 30, 5}, {136, 142, 5, 0}, {137, 143, 5, 1}, {138, 144, 5, 2}, {139, 145, 5, 3}, {140, 146, 5, 4}, {141, 147, 5, 5}, {87, 93, 3, 0}, {88, 94, 3, 1}, {89, 95, 3, 2}, {90, 96, 3, 3}, {91, 97, 3, 4}, {92, 98, 3, 5}, {172, 46, 37, 0}};
   /**
    * When modal is set, paintHelpText draws the frame and scenery once and then clears it. Later
    * calls repaint only the interior.
    */
   public boolean modal = false;
   public static Form carForm;
   public static Form partForm;
   public static Form helpForm;
   public static Form rankForm;
   public static Command backCommand;
   private boolean started = false;
   boolean raceLoadPending = true;
   boolean freshOpponents = false;
   /**
    * -1 means unset.
    */
   byte chosenCar = -1;
   /**
    * firstPart and secondPart mirror player.powers[1] and [2] while page 5 fills them;
    * savedFirstPart and savedSecondPart keep the parts for the next race (race end, record 3) and go
    * back into those slots on confirm when subMode is 4.
    */
   byte firstPart = -1;
   byte secondPart = -1;
   byte savedFirstPart = -1;
   byte savedSecondPart = -1;
   private boolean iconLoaded = false;
   public Image backdrop = null;
   /**
    * Written by onKeyInput and consumed by the tick code, which resets it to 0 so one press acts
    * only once.
    *
    * The key being handled: negative values are the handset's arrow, fire and soft keys, and
    * positive ones are the character codes of the digit keys, from '2' (50) to '9' (57).
    */
   public int keyCode;
   /**
    * Counts down to 0 in race sub-mode 1 and plays sound 1 when it reaches 40; driving input and
    * advanceTurn wait until it is 0.
    */
   public byte startCountdown = 0;
   /**
    * Shape code for each piece; pairs of codes share one edge-sprite layout, and codes 12 to 15
    * can also borrow overlays from another piece.
    *
    * Tile code for each piece of the track; buildLevelTables and placeBonuses read it by path
    * index.
    *
    * Indexed by piece; moveCar switches on it to choose which threshold checks
    * apply for the car's direction, and a type not listed for that direction leaves the car's
    * position and heading alone.
    *
    * Tile type of each piece, indexed by piece. While a racer is on the last index, its
    * turns no longer move the view bounds.
    *
    * Indexed by state.piece like cellOffsets. Values 4/5, 8/9, 6/7 and 10/11 enable the corner
    * diagonals in cells 0, 3, 12 and 15, and some values pick the turn taken when boosting is set.
    * Its last index is the one tile on which the bounds pairs are never shifted.
    *
    * Indexed by tile, and its length is also used as the tile count: the tile at length-1 is
    * excluded from collisions. Types 4 to 11 get trap-cell correction, and 12 to 15 use a second
    * bonus row.
    *
    * A player piece equal to tileTypes.length - 1 marks the last tile; there, slot cycling and
    * driving input are ignored.
    *
    * Per-tile type codes indexed by player.piece; types 4 to 11 stop jumps on diagonal
    * headings, and types 4 to 11 also mark the tiles where an arrow only accelerates.
    */
   public byte[] tileTypes;
   /**
    * Frame of the base sprite for each piece and slot; a value of 3 or more also triggers extra
    * draws at some slots.
    *
    * Per tile and cell: a random value, or for turn, start and closing tiles a marker value at
    * cell 0, 3, 12 or 15.
    */
   public byte[][] cellValues;
   /**
    * Overlay value for each piece and slot, negative for none; the range of the value picks which
    * sprite draws it.
    *
    * Per tile and cell: -1 for no bonus, otherwise an even bonus code from 0 to 10.
    *
    * One row per tile with 16 cells indexed cellY*4+cellX, where -1 means empty. A value of 12+n is
    * an item that grants state n, and 23+action is a dropped trap.
    */
   public byte[][] bonusLayout;
   /**
    * Row of colorPalette in use, and also a factor in the length of the animation cycle.
    *
    * Selects the marker base in cellValues: 5 when 0, otherwise 4.
    */
   byte colorIndex = 0;
   /**
    * Each row lists the base sprite id, overlay sprite id, edge sprite id and the divisor for the
    * background animation, where 0 means a still frame; row 0 has divisor 2 and animates, while
    * rows 1 and 2 stay still.
    *
    * Each row is chosen by colorIndex. Entries 4 and 5 are the fill and border colours of the
    * finish panel, and the first four entries are not read here.
    *
    * Three rows, selected through colorIndex, which takes themeOrder values 0 to 2 or a random
    * value from 0 to length-1.
    */
   int[][] colorPalette = new int[][]{{1, 3, 2, 2, 30532, 4980593}, {18, 20, 23, 0, 11970149, 16763786}, {19, 21, 24, 0, 42239, 9109502}};
   /**
    * Maps a career option index to a colorPalette row, so levelIndex must stay below 10.
    */
   byte[] themeOrder = new byte[]{0, 1, 2, 1, 0, 2, 1, 0, 2, 0};
   /**
    * The racer all three handlers act on; its direction is tested against headings 0 to 7, and
    * speed is kept between 0 and the current cap.
    */
   public RaceState player;
   /**
    * Shifted together with the scroll offsets whenever the moved car boosts; moveCar touches the
    * first opponentCount entries, so the array must hold at least that many.
    */
   public RaceState[] opponents;
   /**
    * updateCatchUp sets this and playerLast to true; no method here sets them back to false.
    *
    * updateCars only ever clears these two, once the player is no longer first or no longer last.
    */
   public boolean playerFarAhead = false;
   public boolean playerLast = false;
   /**
    * Lowered by one on each forward step the player makes and never left below zero.
    *
    * Incremented only in the crash branch of the obstacle cases in applyCellEffect, and only for
    * the player.
    */
   public int crashCount = 0;
   /**
    * Scratch values written by drawCars for each jumping racer: the offset inside its piece,
    * the 32-pixel cell column and row, and the cell number row*4+column.
    *
    * Car X minus its reference cell's screen left edge, last written after advanceRacer; 0 to 127
    * means inside the cell's four 32-pixel columns.
    *
    * Scratch offsets of the racer from the tile's top-left corner, set at the start of
    * applyCellRules and not refreshed when the racer is moved during the call.
    *
    * relX, relY, cellX, cellY and subCell are shared scratch results of the last cell lookup.
    * They are overwritten by applyCellEffect, by setRacerState for state 10 and by setRacerAction
    * for trap drops.
    *
    * Scratch values of the last jump-cell calculation; subCell ends up in player.takeoffCell.
    */
   public int relX;
   /**
    * Car Y minus the cell's screen top edge, with the same range as relX.
    */
   public int relY;
   /**
    * relX / 32, with values above 3 forced to 0.
    *
    * Scratch cell column and row, each 0..3 for offsets 0..127; an offset of 40 gives 1.
    */
   public byte cellX;
   /**
    * relY / 32, with values above 3 forced to 0.
    */
   public byte cellY;
   /**
    * Row-major sub-cell index cellY * 4 + cellX, 0 to 15 for a car inside its cell; compared with
    * the car's takeoffCell and landingCell.
    *
    * Scratch row-major cell index; relX 70 and relY 40 give column 2, row 1, index 6.
    */
   public byte subCell;
   /**
    * Number of opponents entries moved along with the scroll during a boost.
    *
    * Upper bound of the collision loop; opponents at or past this index are never compared.
    */
   public int opponentCount;
   /**
    * Makes view 4 pass 125 instead of 105 as the second argument to drawGridPage.
    *
    * Selects help page 42 instead of 39 for page code 4.
    */
   public boolean championship = false;
   public boolean fixedTracks = false;
   /**
    * In career play this counts finished races: handleCarInput increments it and calls awardUnlocks
    * at 10, and onKeyInput then refuses exit in sub-mode 4.
    *
    * Checked on the last page: 10 or more clears storage 3 and switches to state 4 instead of
    * returning to sub-mode 1.
    */
   public byte levelIndex;
   /**
    * Row 0 is the player, rows 1 to 3 are opponents; column 0 holds the car type and column 1 the
    * value that sortGrid orders by. Because it has four rows, opponentCount can be at most 3.
    *
    * Rows are indexed by racer id (0 is the player); column 1 adds up the gears points earned at
    * each finish while championship is set.
    *
    * Row per racer slot: [0] holds a car id and [1] the points added from placePoints; four rows
    * fit the player plus the three opponents that case 15 sets.
    */
   public byte[][] standings = new byte[4][2];
   /**
    * Per carType: column 0 counts races ended with championship set, and column 1 adds the player's gears
    * points for those races.
    *
    * Six pairs of ints, one per car. Pair element 0 is the divisor and element 1 the dividend of
    * the ranking ratio on screen 5. They are saved as record 2.
    *
    * Indexed by car id: [0] counts finished career races and [1] sums points.
    */
   public int[][] carStats = new int[][]{{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
   /**
    * Entry 5 decides whether random opponents may take car type 5 or only types 0 to 4.
    *
    * By default only the first three cars are enabled. The ranking skips any car whose flag is 0.
    * Both arrays are saved together as record 4.
    *
    * 1 marks a car as available; index 5 is unlocked by the typed sequence in sub-mode 2.
    */
   public byte[] enabledFlags = new byte[]{1, 1, 1, 0, 0, 0};
   /**
    * The number of entries equal to 1 sets how many gadgets a random racer gets: none, one, or
    * two when two or more entries are set.
    *
    * One flag per part id 0..5; a value of 1 makes buildAvailableParts add 20 to the id and is
    * counted by buildButtonBar mode 5.
    */
   public byte[] partUnlocked = new byte[]{0, 0, 0, 0, 0, 0};
   /**
    * These three digit sequences are compared, digit by digit, with the digits typed in sub-mode
    * 2; each has its own input buffer of the same length.
    */
   public byte[] carUnlockCode = new byte[]{4, 4, 3, 5, 5, 6};
   /**
    * Sized from carUnlockCode, which gives 6 entries, one for each entry of that table.
    */
   public byte[] carUnlockInput = new byte[carUnlockCode.length];
   /**
    * While true, acceleration is capped at 4 instead of player.maxSpeed, whether maxSpeed is lower
    * or higher than 4.
    */
   public boolean speedCapActive = false;
   public byte[] speedCapCode = new byte[]{3, 2, 7, 8, 2, 2};
   /**
    * Sized from speedCapCode, which gives 6 entries.
    */
   public byte[] speedCapInput = new byte[speedCapCode.length];
   public byte[] unlockAllCode = new byte[]{2, 8, 7, 8, 3, 7};
   /**
    * Sized from unlockAllCode, which gives 6 entries.
    */
   public byte[] unlockAllInput = new byte[unlockAllCode.length];
   /**
    * One shared index for all three buffers, so the three sequences are always compared over the
    * same prefix length.
    */
   public byte inputLength = 0;
   /**
    * The help label under the finish panel is drawn only while this is -1.
    *
    * -1 means idle; handleCarInput sets it to 30 when the race ends, and updateFrame counts it
    * down before leaving the race.
    */
   public byte raceEndTimer = -1;
   /**
    * Points by finish place, read with finishPlace - 1: first gets 3, second 2, third 1, fourth
    * 0.
    *
    * Points by finishing place: place 1 earns placePoints[0] = 3 and place 4 earns 0, so places
    * must be 1 to 4.
    */
   public byte[] placePoints = new byte[]{3, 2, 1, 0};
   /**
    * Frame sequence for the effect overlay. racer.effectFrame steps through these nine entries
    * and wraps back to 0.
    */
   public byte[] animFrames = new byte[]{0, 0, 0, 1, 0, 0, 1, 2, 1};
   public Font font;
   /**
    * Window bounds that startRace restores to these defaults before each race and then shifts
    * according to the start tile.
    *
    * The view bounds start 88 wide (132 - 44) and 104 high (208 - 104). Turns move both edges of
    * a pair together by 44 horizontally or 52 vertically, so this size is kept.
    *
    * Every change adds or subtracts 44 from left and maxX together, so maxX - left stays 88,
    * starting from 44 and 132.
    *
    * View bounds moved when the player finishes: 44 pixels per horizontal step and 52 per vertical
    * step.
    *
    * Box the player's screen position is kept inside; the center is 44 + 88/2 = 88 across and 104
    * + 104/2 = 156 down.
    */
   int left = 44;
   int maxX = 132;
   /**
    * Always shifted by 52 together, so bottom - minY stays 104, starting from 104 and 208.
    */
   int minY = 104;
   int bottom = 208;
   /**
    * Midpoint between left and maxX: 44 + (132 - 44) / 2 = 44 + 44 = 88.
    *
    * With the defaults this gives 88 and 156, but startRace recomputes these only before the
    * start-tile shift.
    */
   int centerX = left + (maxX - left) / 2;
   /**
    * Midpoint between minY and bottom: 104 + (208 - 104) / 2 = 104 + 52 = 156.
    */
   int centerY = minY + (bottom - minY) / 2;
   /**
    * advanceTurn uses this to call driveOpponents only every other tick.
    */
   int turnTick = 0;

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
         if (e.getMessage() != null && e.getMessage().compareTo("javax/microeditions/rms/RecordStoreNotFoundException") == 0) {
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
   private boolean[] loadBooleans(int slot, int count) {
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
   private void saveBooleans(boolean[] flags, int slot) {
      byte[] data = new byte[flags.length];
      for (int index = 0; index < flags.length; index++) {
         // The encoding is inverted to match loadBooleans: true is stored as 0 and false as 1. For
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

/*
 * Runs the game as a MIDP application: it loads localized text from packed language resources,
 * builds menus, forms, alerts and a race canvas from a packed table of integer pairs, and plays
 * sounds through MMAPI players. State changes go through setState, setStateAfterLoading or setSubMode,
 * which run the exit hook before the id changes and the enter hook after it. Text is fetched by
 * number with getText, which needs loadHeader and then loadLanguage to have filled langFormat and
 * langData. Images live in 60 shared slots: callers mark the slots they need, loadImages decodes
 * them from one packed resource, and drawTile draws single cells of them.
 */


    /**
     * Reads the header resource "/ldf": a format byte is skipped, then come langFormat and a
     * length-prefixed default file name, and for format 3 a count followed by length-prefixed tag
     * and name pairs. Lengths are read as signed bytes, so they must be 0 to 127; a larger value
     * or end of stream (-1) makes a negative array size, which the catch turns into -1. Returns 0
     * on success and -1 on any failure.
     */
    public int loadHeader() {
        InputStream byteStream;

        try {
            byteStream = getClass().getResourceAsStream("/ldf");
        } catch (Exception e) {
            return -1;
        }

        if (byteStream == null) {
            return -1;
        }

        try {
            // Read only to move past the first byte.
            int headerTypeByte = byteStream.read();
            langFormat = (byte) byteStream.read();

            byte[] emptyTextBuf = new byte[(byte) byteStream.read()];
            byteStream.read(emptyTextBuf);

            defaultLangName = new String(emptyTextBuf);
            if (langFormat == 3) {
                byte elementNum = (byte) byteStream.read();
                langTable = new String[elementNum][2];

                for (int i = 0; i < elementNum; i++) {
                    byte[] buf = new byte[(byte) byteStream.read()];
                    byteStream.read(buf);
                    langTable[i][0] = new String(buf);

                    buf = new byte[(byte) byteStream.read()];
                    byteStream.read(buf);
                    langTable[i][1] = new String(buf);
                }
            }
        } catch (Exception e) {
            try {
                byteStream.close();
            } catch (Exception x) {
            }
            return -1;
        }

        try {
            byteStream.close();
        } catch (Exception e) {
            return -1;
        }

        System.gc();

        return 0;
    }

    /**
     * Picks a file base name from langFormat and the tag, loads "/<name>.lng" and stores its body
     * in langData. Format 0 returns -1 at once; with format 3 a tag missing from langTable falls
     * back to defaultLangName. Needs loadHeader to have run first, because format 3 reads langTable.
     */
    private int loadLanguage(String languageTag) {

        int result = 0;
        String currentEmpty = null;

        try {
            switch (langFormat) {
                case 0:
                    result = -1;
                    break;
                case 1:
                    currentEmpty = defaultLangName;
                    break;
                case 2:
                    currentEmpty = languageTag;
                    break;
                case 3:

                    boolean notFound = true;
                    // Stops at the first exact match, so with duplicate tags the earliest row
                    // wins.
                    for (int i = 0; i < langTable.length && notFound; i++) {
                        if (langTable[i][0].compareTo(languageTag) == 0) {
                            currentEmpty = langTable[i][1];
                            notFound = false;
                        }
                    }
                    break;
            }

            if (result < 0) {
                return result;
            }

            if (currentEmpty == null) {
                currentEmpty = defaultLangName;
            }

            InputStream byteStream = null;

            byteStream = getClass().getResourceAsStream(
                    "/"
                    + currentEmpty
                    + "."
                    + "lng");

            // Retries with the default name only when it differs from the name just tried, so the
            // same missing resource is not opened twice.
            if (byteStream == null && currentEmpty.compareTo(defaultLangName) != 0) {
                byteStream = getClass().getResourceAsStream(
                        "/"
                        + defaultLangName
                        + "."
                        + "lng");
            }
            if (byteStream == null) {
                return -1;
            }

            // The first two bytes give the whole file length, including themselves, in
            // little-endian order; for bytes 0x34 0x12 the length is 0x1234 = 4660, leaving a
            // 4658-byte body.
            byte[] firstByte = new byte[2];
            byteStream.read(firstByte, 0, 2);

            // Adding 256 and taking the remainder turns a signed byte into 0..255 before it is
            // shifted.
            int len = ((firstByte[0 + 1] + 256) % 256) << 8;

            len |= ((firstByte[0] + 256) % 256);

            len -= 2;
            // A stated length below 2 cannot even cover the prefix, so the file is rejected.
            if (len < 0) {
                return -1;
            }

            byte[] langBuffer = new byte[len];
            new DataInputStream(byteStream).readFully(langBuffer);

            langData = langBuffer;

            try {
                byteStream.close();
            } catch (Exception e) {
                return -1;
            }

            return result;
        } catch (Exception e) {
            return -1;
        }
    }

    public void onTick(int remainingSec) {
    }

    // looks up a text string by number in the loaded language data
    public static String getText(int stringNumber) {
        // Without language data a fixed marker string is returned, so langData, which may still
        // be null, is never read.
        if (langFormat == 0) {
            return "BAADFOOD";
        }

        String theString = null;
        stringNumber++;

        byte[] textBytes = null;
        int startChar;
        int endChar;
        int len;

        // For string n the index becomes 2n+2, so the start offset comes from bytes 2n+3 and 2n+4
        // and the end offset from bytes 2n+5 and 2n+6; string 0 uses bytes 3-4 and 5-6, and each
        // string ends where the next one starts.
        stringNumber = stringNumber * 2;
        // A negative n below -1, or an index past the buffer, gives an empty string instead of
        // reading out of range.
        if (stringNumber < 0 || stringNumber >= langData.length) {
            return "";
        } else {
            endChar = ((langData[stringNumber + 4] + 256) % 256) << 8;
            endChar |= ((langData[stringNumber + 3] + 256) % 256);

            startChar = ((langData[stringNumber + 2] + 256) % 256) << 8;
            startChar |= ((langData[stringNumber + 1] + 256) % 256);

            len = endChar - startChar;

            textBytes = new byte[len];
            System.arraycopy(langData, startChar, textBytes, 0, textBytes.length);
        }

        // Byte 0 of the language body chooses the decoding: 0 uses the platform default charset, 1
        // reads UTF-16 little-endian pairs (an odd trailing byte is dropped), and 2 reads modified
        // UTF-8. Every branch turns carriage returns into newlines, and any other value returns
        // null.
        switch (langData[0]) {
            case 0:
                theString = new String(textBytes, 0, textBytes.length).replace('\r', '\n');
                break;
            case 1:
                StringBuffer tmpString = new StringBuffer(textBytes.length / 2);
                for (int i = 0; i < textBytes.length - 1; i += 2) {
                    int tmp = ((textBytes[i + 1] + 256) % 256) << 8;
                    tmp |= ((textBytes[i] + 256) % 256);

                    tmpString.append((char) tmp);
                }

                theString = tmpString.toString().replace('\r', '\n');

                break;
            case 2:

                // readUTF expects a 2-byte big-endian length before the data, so one is built in
                // front of the raw bytes.
                byte[] utfBytes = new byte[textBytes.length + 2];

                utfBytes[0] = (byte) (textBytes.length >>> 8);
                utfBytes[1] = (byte) textBytes.length;
                System.arraycopy(textBytes, 0, utfBytes, 2, textBytes.length);

                try {
                    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(utfBytes));
                    theString = dataInput.readUTF().replace('\r', '\n');
                } catch (Exception e) {
                }

        }

        return theString;
    }

    /**
     * Only a screenId of -1 moves to state 1; any other value leaves the current state, so
     * resuming after pauseApp does not restart the flow.
     */
    protected void startApp() {

        switch (screenId) {
            case -1:
                setState(1);
                break;
        }
    }

    protected void pauseApp() {
        // Sets paused only on screen 11 while subMode is 1; on every other screen pausing
        // changes nothing here.
        if (screenId == 11 && subMode == 1) {
            paused = true;

        }
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void commandAction(Command c, Displayable s) {

        // The shared back command goes to state 7 whichever screen sent it; other commands count
        // only when they come from currentScreen.
        if (c == backCommand) {
            setState(7);

            return;
        } else if (s != currentScreen)
            return;

        // A list selection is mapped through listIds, which createScreen fills in the same order
        // as the list entries, so the selected index gives the action id.
        if (c == List.SELECT_COMMAND) {
            if (menuList.getSelectedIndex() > -1)
                handleCommand(
                        0x3fff & ((Integer) listIds.elementAt(menuList.getSelectedIndex())).intValue(),
                        false);
        } else
            handleCommand(
                    0x3fff & c.getPriority(),
                    (c.getCommandType()) == Command.BACK);

    }

    // builds the screen whose id matches entries of the packed UI table
    private Displayable createScreen(int screenId) {
        // Scans every pair in screenTable in order: the low 10 bits of val2 pick the screen id and
        // the low 4 bits of val1 pick the row kind. A screen row must come before its command and
        // item rows, because those rows add to curScreen, infoForm, menuList or lastItem as built
        // so far.
        Displayable curScreen = null;
        Command tmpCmd;
        Item lastItem = null;
        for (int i = 0; i < screenTable.length; i += 2) {
            int val1 = screenTable[i];
            int val2 = screenTable[i + 1];
            if (screenId == (val2 & 0x3ff)) {
                switch (val1 & 0xf) {
                    case 0:
                        // The canvas gets val1 >>> 14 and an id built from bits 10-13 of val2 and
                        // bits 4-13 of val1.
                        curScreen = new RaceCanvas(
                                this,
                                val1 >>> 14,
                                (val2 & 0x3c00) | ((val1 >> 4) & 0x3ff));
                        screenSpec = val1;
                        break;
                    case 1:
                        infoForm = new Form(
                                getText((val1 >> 4) & 0x3ff));
                        curScreen = infoForm;
                        curScreen.setCommandListener(this);
                        entries = new Vector();
                        screenSpec = val1;
                        break;
                    case 2: {
                        int lmType;
                        // Bits 4-7 give the list type (1 implicit, 2 exclusive, 3 multiple), while
                        // the title number is taken from bits 8-17.
                        switch ((val1 >> 4) & 0xf) {
                            case 1:
                                lmType = List.IMPLICIT;
                                break;
                            case 2:
                                lmType = List.EXCLUSIVE;
                                break;
                            case 3:
                                lmType = List.MULTIPLE;
                                break;
                            default:
                                lmType = 0;
                        }

                        menuList = new List(
                                getText((val1 >> 8) & 0x3ff),
                                lmType);
                        listIds = new Vector();
                        infoForm = null;
                        curScreen = menuList;
                        curScreen.setCommandListener(this);
                        screenSpec = val1;
                        break;
                    }
                    case 3: {
                        int commandType;
                        // Bits 20 and up of val2 give the command type: 1 is BACK and any other
                        // value is SCREEN.
                        switch (val2 >>> 20) {
                            case 1:
                                commandType = Command.BACK;
                                break;
                            default:
                                commandType = Command.SCREEN;
                        }
                        // The priority field carries the action id that commandAction recovers:
                        // the 10-bit target from val1 bits 14-23, the four val2 bits 10-13, and
                        // the top byte of val1 moved up to bit 13.
                        tmpCmd = new Command(
                                getText((val1 >> 4) & 0x3ff),
                                commandType,
                                ((val1 >>> 24) << 13)
                                        | (val2 & 0x3c00)
                                        | ((val1 >> 14) & 0x3ff));
                        curScreen.addCommand(tmpCmd);
                        break;
                    }
                    case 5: {
                        Image listIcon = null;

                        // The top byte of val1 is an image slot, and 0xFF means no image.
                        if ((val1 >>> 24) != 0xFF) {
                            listIcon = images[val1 >>> 24];
                        }

                        // Forms take either the image or the text; lists take both, and the action
                        // id is stored in listIds so a selection can be turned back into an
                        // action.
                        if (infoForm != null) {
                            if (listIcon != null) {
                                infoForm.append(listIcon);
                            } else {
                                infoForm.append(getText((val1 >> 4) & 0x3ff));
                            }
                        } else {
                            if (menuList != null) {
                                menuList.append(
                                        getText((val1 >> 4) & 0x3ff),
                                        listIcon);
                                listIds.addElement(new Integer(
                                        ((val1 >> 14) & 0x3ff) | (val2 & 0x3c00)));
                            }
                        }
                        break;
                    }
                    case 6: {
                        Alert curAlert = new Alert(getText((val1 >> 4) & 0x3ff));
                        if (screenId == 8) {
                            char[] buildDate = "05-04-2006".toCharArray();

                            curAlert.setString("(c) 20" +
                                    buildDate[8] + buildDate[9] +
                                    " " +
                                    getText((val1 >> 14) & 0x3ff) +
                                    "\n" +
                                    getAppProperty("MIDlet-Version"));
                        } else {
                            curAlert.setString(
                                    getText((val1 >> 14) & 0x3ff));
                        }
                        // The top byte counts steps of 50 ms: 40 gives 2000 ms and 0 keeps the
                        // alert up until dismissed.
                        int timeout = (val1 >>> 24) * 50;

                        curAlert.setTimeout(timeout == 0
                                ? Alert.FOREVER
                                : timeout);
                        curScreen = curAlert;
                        break;
                    }
                    case 7: {
                        Image listIcon = null;
                        if ((val1 >>> 24) != 0xFF) {
                            listIcon = images[val1 >>> 24];
                        }
                        if (infoForm != null) {
                            switch ((val1 >> 14) & 0x3ff) {
                                default:
                                    // The label is text (val1 >> 4) & 0x3ff and the alternate text
                                    // is (val2 >> 14) & 0x3ff; nothing is added unless a form has
                                    // been built.
                                    lastItem = new ImageItem(getText((val1 >> 4) & 0x3ff),
                                            listIcon,
                                            Item.LAYOUT_DEFAULT,
                                            getText((val2 >> 14) & 0x3ff));
                                    infoForm.append(lastItem);
                                    break;
                            }
                        }
                        break;
                    }
                    case 8:
                        if (infoForm != null) {
                            lastItem = new StringItem(
                                    getText((val1 >> 4) & 0x3ff),
                                    getText((val2 >> 14) & 0x3ff),
                                    Item.PLAIN);
                            infoForm.append(lastItem);
                        }
                        break;
                    case 9:
                        // Attaches the command to the most recently added form item; the type
                        // comes from bits 20 and up of val2 (1 BACK, 2 OK, otherwise SCREEN).
                        if (lastItem != null) {
                            int commandType;
                            switch (val2 >>> 20) {
                                case 1:
                                    commandType = Command.BACK;
                                    break;
                                case 2:
                                    commandType = Command.OK;
                                    break;
                                default:
                                    commandType = Command.SCREEN;
                            }
                            tmpCmd = new Command(
                                    getText((val1 >> 4) & 0x3ff),
                                    commandType,
                                    ((val1 >>> 24) << 13)
                                            | (val2 & 0x3c00)
                                            | ((val1 >> 14) & 0x3ff));
                            lastItem.addCommand(tmpCmd);
                        }
                        break;
                }

                // Runs after every matching row once an item exists, so item commands reach
                // commandAction(Command, Item).
                if (lastItem != null) {
                    lastItem.setItemCommandListener(this);
                }
            }
        }

        return curScreen;
    }

    /**
     * Shows the screen without updating currentScreen, and commandAction ignores screens that
     * differ from currentScreen.
     */
    private void showScreen(int id) {
        Display.getDisplay(this).setCurrent(createScreen(id));
    }

    public void commandAction(Command c, Item item) {
        // Item commands are handled only while the current screen is the platform Form or a vendor
        // Form class, compared by class name.
        if (!currentScreen.getClass().getName().equals("javax.microedition.lcdui.Form") &&
                !currentScreen.getClass().getName().equals("com.siemens.mp.lcdui.Form"))
            return;
        handleCommand(0x3fff & c.getPriority(), false);
    }

    /**
     * Linear search that compares only the id part (bits 8 and up) of each record and returns the
     * first match or -1.
     */
    private int findSelection(int id) {
        for (int i = 0; i < listSelections.size(); i++) {
            if ((((Integer) listSelections.elementAt(i)).intValue() >>> 8) == id)
                return i;
        }

        return -1;
    }

    private void storeSelection(int id, int value) {
        // The value must fit in 0..255, since higher bits would merge into the id; id 3 with value
        // 7 is stored as 0x307 = 775. An existing record for the id is replaced rather than
        // duplicated.
        int dataField = (value | (id << 8));
        int index = findSelection(id);

        if (index == -1) {
            listSelections.addElement(new Integer(dataField));
        } else
            listSelections.setElementAt(new Integer(dataField), index);
    }

    private int readSelection(int id) {
        int index = findSelection(id);

        // A missing id reads as 0, the same as a stored 0.
        if (index == -1)
            return 0;
        else
            return ((Integer) listSelections.elementAt(index)).intValue() & 0xFF;
    }

    public void pushScreen(int value) {
        screenStack.addElement(new Integer(value));
    }

    private int popScreen() {

        // An empty stack makes lastElement throw, so each pop needs a matching push.
        int result = ((Integer) screenStack.lastElement()).intValue();

        screenStack.removeElementAt(screenStack.size() - 1);

        return result;
    }

    public void setState(int newState) {
        // exitState runs while screenId still holds the old id and enterState runs after it holds
        // the new one.
        exitState();
        screenId = newState;
        enterState();
    }

    public void setStateAfterLoading(int newState, boolean loading) {

        // Also records the new id in pendingScreen and keeps the flag before entering the state.
        exitState();
        this.loading = loading;
        pendingScreen = newState;
        screenId = newState;
        enterState();
    }

    public void setSubMode(int newSubmode) {

        // The same exit-change-enter order as setState, but it changes subMode and uses the
        // exitSubMode and enterSubMode hooks.
        exitSubMode();
        subMode = newSubmode;
        enterSubMode();
    }

    public void initSounds(int mode) {
        // Mode -1 allocates one player slot per config row and preloads row 0 if flagged; any
        // other mode preloads every flagged row not yet loaded.
        if (mode == -1) {
            soundPlayers = new Object[soundTable.length];
            if (soundTable[0][2] == 1)
                preparePlayer(0);
        } else {
            for (int i = 0; i < soundTable.length; i++) {
                if (soundTable[i][2] == 1) {
                    if (soundPlayers[i] == null)
                        preparePlayer(i);
                }
            }
        }
    }

    public void playSound(int event) {

        currentSound = findSoundIndex(event);

        if (currentSound < 0)
            return;

        // Rows 28 to 30 never play.
        if (currentSound >= 28 && currentSound <= 30)
            return;

        if (currentSound <= 0 || currentSound >= 28)
            ;
        else if (!options[0])
            return;

        if (!options[0])
            return;

        // Stops every row whose priority is at or below the new sound's. Each row index i is
        // passed to stopSound, which treats it as an event number and resolves it through
        // findSoundIndex.
        for (int i = 0; i < soundPlayers.length; i++)
            if (soundTable[i][8] <= soundTable[currentSound][8])
                stopSound(i);

        // Preloaded rows start directly; others are prepared first so startPlayback finds a
        // prefetched player.
        if (soundTable[currentSound][2] == 1) {

            startPlayback(currentSound);
        } else {

            preparePlayer(currentSound);

            startPlayback(currentSound);
        }
    }

    public void stopSound(int event) {
        int sndId = findSoundIndex(event);
        if (sndId < 0)
            return;

        stopPlayer(sndId);
    }

    public void stopAllSounds() {

        int i = soundTable.length;
        while (--i >= 0)
            stopPlayer(i);
    }

    private void stopPlayer(int i) {
        // Only formats 6, 7 and 10 ever get a Player, so other rows have nothing to stop; a stop
        // failure is ignored.
        switch (soundTable[i][4]) {
            case 6:
            case 7:
            case 10:
             if (soundPlayers[i] != null) {
                Player player = ((Player) soundPlayers[i]);

                try {
                       player.stop();
                } catch (Exception e) {
                }
            }
            break;
        }
    }

    /**
     * Builds "/" plus the resource number padded to two digits plus the format's extension, so row
     * 0 loads "/00.amr" while number 12 gives "/12.mid" for MIDI. The player is prefetched so
     * startPlayback's PREFETCHED check can pass; on any exception the slot stays null and the next
     * call tries again.
     */
    private void preparePlayer(int id) {

        if (soundPlayers[id] != null) {
            return;
        }
        String postfix = null;
        String MIME = null;

        switch (soundTable[id][4]) {
            case 6:
                postfix = ".mid";
                MIME = "audio/midi";
                break;
            case 7:
                postfix = ".iml";
                MIME = "audio/imelody";
                break;
            case 10:
                postfix = ".amr";
                MIME = "audio/amr";
                break;
        }

        if (soundPlayers[id] == null && postfix != null && MIME != null) {
            InputStream byteStream = getClass().getResourceAsStream("/"
                    + (soundTable[id][1] < 10 ? "0" : "")
                    + (soundTable[id][1])
                    + postfix);

            try {
                soundPlayers[id] = Manager.createPlayer(byteStream, MIME);

                if (soundPlayers[id] != null) {
                    ((Player) soundPlayers[id]).prefetch();
                }
            } catch (Exception e) {
            }
        } else
            return;
    }

    private void startPlayback(int i) {
        switch (soundTable[i][4]) {
            case 6:
            case 7:
            case 10:
                if (soundPlayers[i] != null) {
                    Player player = ((Player) soundPlayers[i]);

                    // Plays only a prefetched player, and leaves it alone while the last started
                    // player is still running, so a running sound is not cut off.
                    if (player.getState() == Player.PREFETCHED) {

                        if (soundPlayers[playingSound] != null) {
                            if (((Player) soundPlayers[playingSound])
                                    .getState() == Player.STARTED) {

                                break;
                            }
                        }

                        // A negative [5] loops forever; otherwise the sound plays [5] + 1 times,
                        // once for the config's 0.
                        if (soundTable[i][5] < 0)
                            player.setLoopCount(-1);
                        else
                            player.setLoopCount(soundTable[i][5] + 1);

                        try {
                            try {
                                // Rewinds to the start; a rewind failure is ignored and start is
                                // still tried.
                                player.setMediaTime(0);
                            } catch (Exception e) {
                            }
                            player.start();
                            playingSound = i;
                        } catch (Exception e) {
                        }

                        // With the keep flag at 0 the reference is dropped after starting, so the
                        // next play loads a new player.
                        if (soundTable[i][3] == 0)
                            soundPlayers[i] = null;
                    }
                }
                break;
        }
    }

    /**
     * Returns the first row for the event, or -1 when none matches.
     */
    private int findSoundIndex(int event) {
        for (int i = 0; i < soundTable.length; i++)
            if (soundTable[i][0] == event)
                return i;
        return -1;
    }

    public short[] readShortArray(InputStream byteStream) throws Exception {
        byte[] intBuffer = new byte[2];

        byteStream.read(intBuffer, 0, 2);

        // The count and each value are big-endian 16-bit numbers; bytes 0x00 0x03 give three
        // entries. A count of 0x8000 or more becomes a negative short and the array cannot be
        // created.
        short arrayLength = (short) (((intBuffer[0] << 8) & 65280) | (intBuffer[1] & 255));
        short[] resultArray = new short[arrayLength];
        for (int i = 0; i < arrayLength; i++) {

            byteStream.read(intBuffer, 0, 2);
            resultArray[i] = (short) (((intBuffer[0] << 8) & 65280) | (intBuffer[1] & 255));
        }

        return resultArray;
    }
    
    public void clearImageFlags() {
        for (int i = 0; i < 60; i++) {
            imageUsed[i] = false;
        }
    }

    /**
     * Frees every unmarked slot and finds the highest marked slot still empty. Resource "i" begins
     * with a table of image lengths, followed by the image bytes in slot order. Each entry up to
     * that slot is decoded if it is marked and empty and skipped otherwise, so entries must stay
     * in table order. progressValue counts the entries processed. Any exception ends loading quietly,
     * leaving the remaining slots null.
     */
    public void loadImages() {

        animating = true;
        imagesLoading = true;
        progressValue = 0;
        progressMax = 60;
        InputStream byteStream = null;

        int lastImage = -1;
        for (int i = 0; i < 60; i++) {
            if (!imageUsed[i]) {
                images[i] = null;
                System.gc();
            } else if (images[i] == null)
                lastImage = i;
        }

        System.gc();

        try {
            if (lastImage >= 0) {

                byteStream = getClass().getResourceAsStream("i");

                if (byteStream != null) {
                    short[] imageLengths = readShortArray(byteStream);
                    for (int i = 0; i <= lastImage && i < imageLengths.length; i++) {
                        if (imageUsed[i] && images[i] == null) {
                            short length = imageLengths[i];

                            // A zero length leaves the slot empty without reading anything.
                            if (length > 0) {
                                byte[] imageBuffer = new byte[length];

                                byteStream.read(imageBuffer, 0, length);
                                images[i] = Image.createImage(imageBuffer, 0, length);
                            }
                        } else
                            byteStream.skip(imageLengths[i]);

                        System.gc();
                        progressValue++;

                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (byteStream != null) {
                try {
                    byteStream.close();
                } catch (Exception e2) {
                }
            }
        }
    }

    public void clearImages() {
        // Counts down to 1, so slot 0 keeps its image.
        for (int i = images.length; --i > 0;) {
            images[i] = null;
        }
    }

    void drawTile(Graphics g, int sprite) {
        // Each sprite uses five spriteInfo shorts: image number, cell width, cell height, x offset
        // and y offset.
        int infoIndex = sprite * 5;
        Image img = images[spriteInfo[infoIndex + 0]];

        if (img == null)
            ;
        else {
            short sx = spriteInfo[infoIndex + 1];
            short sy = spriteInfo[infoIndex + 2];
            // Works out how many cells fit across and down, at least 1 each. For a 64x32 image
            // with 16x16 cells this gives 4 by 2, so cell 5 is column 1, row 1, and the image is
            // drawn 16 pixels left and 16 up inside a clip the size of one cell; indexes past the
            // grid wrap around.
            int cx = img.getWidth() / sx;
            cx = cx < 1 ? 1 : cx;
            int cy = img.getHeight() / sy;
            cy = cy < 1 ? 1 : cy;
            int x = spriteX[sprite] + spriteInfo[infoIndex + 3];
            int y = spriteY[sprite] + spriteInfo[infoIndex + 4];
            int c = cellIndex[sprite] % cx;
            int r = ((cellIndex[sprite] / cx) % cy);
            g.setClip(x, y, sx, sy);
            g.drawImage(img, (x - (c * sx)), (y - (r * sy)), Graphics.TOP | Graphics.LEFT);
            // Restores the clip to the full 176x208 screen so later drawing is not cut to the
            // cell.
            g.setClip(0, 0, 176, 208);
        }
    }

    public void refresh() {
    }

    public void markImageUsed(int cellNum) {
        // cellNum is a sprite number, from 0 to 59, and its image number is marked for loadImages.
        if (cellNum >= 0 && cellNum < 60) {
            int cellIndex = cellNum * 5;
            short imgNum = spriteInfo[cellIndex + 0];
            imageUsed[imgNum] = true;
            imageLoaded[cellNum] = true;
        }
    }

    public void markImageRange(int start, int end) {
        // Marks start through end inclusive, but only when start < end, so a single-sprite range
        // marks nothing.
        if (start < end) {
            while (start <= end) {
                markImageUsed(start++);
            }
        }
    }

    public void paint(Graphics g) {
        g.setFont(font);
        switch (screenId) {
            case 1:
            case 2:
             // Screens 1 and 2 draw the backdrop centred once, then clear iconLoaded and backdrop,
             // so later paints draw nothing until both are set again.
             if (iconLoaded) {

                switch (screenId) {
                    case 1:
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, 176, 208);
                        break;
                    case 2:
                        g.setColor(1898);
                        g.fillRect(0, 0, 176, 208);
                        break;
                }
                g.drawImage(backdrop, 88, 104, Graphics.VCENTER | Graphics.HCENTER);

                iconLoaded = false;
                backdrop = null;
            }
            break;
        case 11:
         // While modal, screen 11 is left unpainted unless subMode is 9.
         if (modal && subMode != 9) {
                break;
            }
            paintCurrentScreen(g);

            break;
        case 13:
            drawLoadingScreen(g);
            break;
        }
    }

/*
 * Paints the racing game's views onto a MIDP Graphics for a 176 by 208 pixel screen. Two static
 * selectors choose the view, and most views are handed to helper draw methods. The race view draws
 * the track in two passes: first a grid of 64-pixel background tiles, then each 128-pixel track
 * piece as a 4 by 4 block of 32-pixel cells carrying base, marker, overlay and edge sprites. Every
 * sprite goes through the shared per-sprite frame and position arrays and through spriteInfo, which
 * holds five entries per sprite: image index, cell width, cell height, and x and y draw offsets.
 * The track pass restores the full-screen clip only at its very end, so it must finish before the
 * cars and status panel are drawn.
 */

/*
 * Holds all drawing state as plain fields that the paint methods read and overwrite during each
 * paint, so the values in the per-sprite tables only describe the most recent draw.
 */

    /**
     * Called once per repaint; views 5 and 7 advance their frame counters on every call, so the
     * repaint rate sets how fast they toggle.
     */
    public void paintCurrentScreen(Graphics graphics) {
        switch (screenId) {
            case 11:
                switch (subMode) {
                    case 1:

                        paintPieces(graphics);
                        drawCars(graphics);
                        drawStatusPanel(graphics);
                        // The rank, item, progress and lap elements show only while player.finishPlace
                        // is 0; any other value leaves just the track, cars and status panel.
                        if (player.finishPlace == 0) {
                            drawPowerIcon(graphics);
                            drawEffectIcon(graphics);
                            drawProgressBar(graphics);
                            drawStartCountdown(graphics);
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
                                Graphics.TOP | Graphics.LEFT);

                        String dialogMessage = messageText;
                        // A message wider than the 176-pixel screen scrolls in a strip near the
                        // bottom; a shorter one is centred at the same height.
                        if (font.stringWidth(dialogMessage) > 176) {
                            longMessage = dialogMessage;
                            if (!tickerStarted) {
                                // Scroll setup happens before the flag is set, so it runs on the
                                // first long-message paint and is skipped on later ones.
                                resetMessageTicker();
                                tickerStarted = true;
                            }

                            // Black strip behind the scrolling line with 2 pixels of margin above
                            // and below; with a 12-pixel font it starts at 208 - 12 - 6 - 2 = 188
                            // and is 16 high.
                            graphics.setColor(0);
                            graphics.fillRect(0,
                                    208 - font.getHeight() - font.getHeight() / 2 - 2,
                                    176,
                                    font.getHeight() + 2 * 2);

                            drawTicker(graphics,
                                    longMessage,
                                    tickerFirstX,
                                    tickerSecondX,
                                    208 - font.getHeight() - font.getHeight() / 2,
                                    1,
                                    true);
                        } else {

                            // Uses the same y as the scroll strip, centred horizontally on x 88.
                            drawOutlinedString(graphics,
                                    dialogMessage,
                                    88 - font.stringWidth(dialogMessage) / 2,
                                    208 - font.getHeight() - font.getHeight() / 2,
                                    0,
                                    0xffffff,
                                    Graphics.TOP | Graphics.LEFT);
                        }

                        break;
                    case 3:

                        drawCarPage(graphics,
                                108,
                                0x59E1,
                                0x59E1,
                                carCursor);

                        break;
                    case 4:

                        if (championship) {
                            drawGridPage(graphics, 125, 0x59E1, 0x59E1);
                        } else {
                            drawGridPage(graphics, 105, 0x59E1, 0x59E1);
                        }

                        break;
                    case 5:

                        drawPartPage(graphics,
                                158,
                                0x59E1,
                                0x59E1);

                        // Starting from 0, the first paint makes paintCount 1, and the second
                        // resets it and flips frame to 1; the fourth paint flips frame back to 0.
                        paintCount++;
                        if (paintCount >= 2) {
                            paintCount = 0;
                            frame++;
                            if (frame >= 2) {
                                frame = 0;
                            }
                        }

                        // Asks for garbage collection on every paint of this view.
                        System.gc();
                        break;
                    case 6:

                        if (pageCursor == 2) {
                            drawCarPage(graphics,
                                    173,
                                    0x59E1,
                                    0x59E1,
                                    unlockedCar);

                        } else if (pageCursor == 4) {
                            drawCarPage(graphics,
                                    173,
                                    0x59E1,
                                    0x59E1,
                                    codeUnlockedCar);
                        }

                        break;
                    case 7:

                        // The counters advance only while a selection exists, so the animation
                        // pauses while unlockedPart is -1.
                        if (unlockedPart != -1) {
                            drawUnlockedPartPage(graphics, 174, 0x59E1, 0x59E1, unlockedPart);
                            paintCount++;
                            if (paintCount >= 2) {
                                paintCount = 0;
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
        int x = mapOffsetX;
        int y = mapOffsetY;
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
                    culledX = x;
                    culledY = y;
                    for (int j = 0; j < cellCount - 1; j++) {
                        drawX = culledX;
                        drawY = culledY;
                        int nextDrawX = cellOffsets[j + 1][0] + mapOffsetX;
                        int nextDrawY = cellOffsets[j + 1][1] + mapOffsetY;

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
                        int cellW = spriteInfo[sprIdx * 5 + 1];
                        int cellH = spriteInfo[sprIdx * 5 + 2];
                        int imgCols = images[spriteInfo[sprIdx * 5 + 0]].getWidth() / cellW;
                        int imgRows = images[spriteInfo[sprIdx * 5 + 0]].getHeight() / cellH;

                        int destX = spriteX[sprIdx] + spriteInfo[sprIdx * 5 + 3];
                        int destY = spriteY[sprIdx] + spriteInfo[sprIdx * 5 + 4];
                        // Frame n maps to column n % imgCols and row n / imgCols, wrapped by
                        // imgRows; the clip shows one cell and the sheet is shifted so that cell
                        // lands at the destination, so frame 5 in a sheet 4 cells wide draws the
                        // sheet cellW left and cellH up.
                        int fc = cellIndex[sprIdx] % imgCols;
                        int fr = (cellIndex[sprIdx] / imgCols) % imgRows;
                        graphics.setClip(destX, destY, cellW, cellH);
                        graphics.drawImage(
                                images[spriteInfo[sprIdx * 5 + 0]],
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
            int nextDrawX = cellOffsets[idx + 1][0] + mapOffsetX;
            int nextDrawY = cellOffsets[idx + 1][1] + mapOffsetY;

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
                            int cellW = spriteInfo[sprIdx * 5 + 1];
                            int cellH = spriteInfo[sprIdx * 5 + 2];
                            int imgCols = images[spriteInfo[sprIdx * 5 + 0]].getWidth() / cellW;
                            int imgRows = images[spriteInfo[sprIdx * 5 + 0]].getHeight() / cellH;

                            // At slot 0 only, a value of 3 or more first draws frame 0 of the base
                            // sprite underneath; the other quadrants get no such underlay.
                            if (slot == 0 && cellValues[idx][slot] >= 3) {
                                cellIndex[colorPalette[colorIndex][0]] = 0;
                                spriteX[colorPalette[colorIndex][0]] = (short) drawX;
                                spriteY[colorPalette[colorIndex][0]] = (short) drawY;
                                int dx = spriteX[sprIdx] + spriteInfo[sprIdx * 5 + 3];
                                int dy = spriteY[sprIdx] + spriteInfo[sprIdx * 5 + 4];
                                int fc = cellIndex[sprIdx] % imgCols;
                                int fr = (cellIndex[sprIdx] / imgCols) % imgRows;
                                graphics.setClip(dx, dy, cellW, cellH);
                                graphics.drawImage(
                                        images[spriteInfo[sprIdx * 5 + 0]],
                                        dx - fc * cellW,
                                        dy - fr * cellH,
                                        Graphics.TOP | Graphics.LEFT
                                );
                            }

                            cellIndex[colorPalette[colorIndex][0]] = cellValues[idx][slot];
                            spriteX[colorPalette[colorIndex][0]] = (short) drawX;
                            spriteY[colorPalette[colorIndex][0]] = (short) drawY;

                            int dx = spriteX[sprIdx] + spriteInfo[sprIdx * 5 + 3];
                            int dy = spriteY[sprIdx] + spriteInfo[sprIdx * 5 + 4];
                            int fc = cellIndex[sprIdx] % imgCols;
                            int fr = (cellIndex[sprIdx] / imgCols) % imgRows;
                            graphics.setClip(dx, dy, cellW, cellH);
                            graphics.drawImage(
                                    images[spriteInfo[sprIdx * 5 + 0]],
                                    dx - fc * cellW,
                                    dy - fr * cellH,
                                    Graphics.TOP | Graphics.LEFT
                            );
                        }
                        // Corners 3, 12 and 15 draw the base sprite at their own 32-pixel cell,
                        // but only for values of 3 or more.
                        if ((slot == 3 || slot == 12 || slot == 15) && cellValues[idx][slot] >= 3) {
                            int sprIdx = colorPalette[colorIndex][0];
                            int cellW = spriteInfo[sprIdx * 5 + 1];
                            int cellH = spriteInfo[sprIdx * 5 + 2];
                            int imgCols = images[spriteInfo[sprIdx * 5 + 0]].getWidth() / cellW;
                            int imgRows = images[spriteInfo[sprIdx * 5 + 0]].getHeight() / cellH;

                            cellIndex[colorPalette[colorIndex][0]] = cellValues[idx][slot];
                            spriteX[colorPalette[colorIndex][0]] = (short) drawX;
                            spriteY[colorPalette[colorIndex][0]] = (short) drawY;

                            int dx = spriteX[sprIdx] + spriteInfo[sprIdx * 5 + 3];
                            int dy = spriteY[sprIdx] + spriteInfo[sprIdx * 5 + 4];
                            int fc = cellIndex[sprIdx] % imgCols;
                            int fr = (cellIndex[sprIdx] / imgCols) % imgRows;
                            graphics.setClip(dx, dy, cellW, cellH);
                            graphics.drawImage(
                                    images[spriteInfo[sprIdx * 5 + 0]],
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
                        // For types 12 to 15 whose crossingLinks[idx][0] is 0 or more, a slot with no
                        // overlay of its own uses piece crossingLinks[idx][0] + 1 instead; the
                        // piece's own entry always takes precedence.
                        if (tileTypes[idx] >= 12 && tileTypes[idx] <= 15 && crossingLinks[idx][0] >= 0) {
                            botIdx = crossingLinks[idx][0] + 1;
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
                            int cellW = spriteInfo[sprIdx * 5 + 1];
                            int cellH = spriteInfo[sprIdx * 5 + 2];
                            int imgCols = images[spriteInfo[sprIdx * 5 + 0]].getWidth() / cellW;
                            int imgRows = images[spriteInfo[sprIdx * 5 + 0]].getHeight() / cellH;
                            cellIndex[sprIdx] = (byte) overlayFrame;
                            spriteX[sprIdx] = (short) (drawX + oooX);
                            spriteY[sprIdx] = (short) (drawY + oooY);
                            int dx = spriteX[sprIdx] + spriteInfo[sprIdx * 5 + 3];
                            int dy = spriteY[sprIdx] + spriteInfo[sprIdx * 5 + 4];
                            int fc = cellIndex[sprIdx] % imgCols;
                            int fr = (cellIndex[sprIdx] / imgCols) % imgRows;
                            graphics.setClip(dx, dy, cellW, cellH);
                            graphics.drawImage(
                                    images[spriteInfo[sprIdx * 5 + 0]],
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
                            int cellW = spriteInfo[oIdx * 5 + 1];
                            int cellH = spriteInfo[oIdx * 5 + 2];
                            int imgCols = images[spriteInfo[oIdx * 5 + 0]].getWidth() / cellW;
                            int imgRows = images[spriteInfo[oIdx * 5 + 0]].getHeight() / cellH;

                            cellIndex[colorPalette[colorIndex][2]] = bonusIndices[slot];
                            spriteX[colorPalette[colorIndex][2]] = (short) (drawX + offsetX);
                            spriteY[colorPalette[colorIndex][2]] = (short) (drawY + offsetY);
                            int dx = spriteX[oIdx] + spriteInfo[oIdx * 5 + 3];
                            int dy = spriteY[oIdx] + spriteInfo[oIdx * 5 + 4];
                            int fc = cellIndex[oIdx] % imgCols;
                            int fr = (cellIndex[oIdx] / imgCols) % imgRows;
                            graphics.setClip(dx, dy, cellW, cellH);
                            graphics.drawImage(
                                    images[spriteInfo[oIdx * 5 + 0]],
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

/*
 * Draws the race screen for a J2ME MIDlet: the cars and their effects, the position and finish
 * panels, the item icons, the progress bar along the bottom and a countdown digit. Every sprite
 * goes through the same path. A slot number picks a five-entry record in spriteInfo, which holds
 * the image index, the frame width and height, and the x and y offsets. The parallel cellIndex,
 * spriteX and spriteY arrays hold that slot's current frame and position. The frame is cut from a
 * grid sheet by clipping to one cell, and the clip is reset to 0,0,176,208 afterwards so later
 * drawing is not cut off.
 */

/*
 * The MIDlet also listens for commands. The drawing methods share the slot arrays, the racer
 * states and the blink counter cycle, so what one method writes into a slot stays there until
 * another method overwrites it.
 */
    
    /**
     * Each racer's frame is built as direction*6 + step, so there are six frames per direction.
     * facingDirection overrides direction whenever it is 0 or more.
     */
    private void drawCars(Graphics graphics) {   	
        // Racers are sorted by y position and drawn in that order.
            final int[] keys = new int[opponentCount + 1];
            // Index 0 of keys and order stands for the player and index k for opponents[k-1]. The
            // same mapping is used to read the sorted order back.
            keys[0] = this.player.y;
            for(int i = 1; i < keys.length; i++)
                keys[i] = opponents[i - 1].y;
                
            final int[] order = new int[opponentCount + 1];
            for(int i = 0; i < order.length; i++)
                order[i] = i;

            // The loop below draws racers in the sequence sort leaves in order, so each racer
            // painted later covers the ones before it.
            sort(keys, order);

            int i = 0;
            RaceState racer;
            if(order[0] == 0)
                racer = player;
            else
                racer = opponents[order[0] - 1];
            // A do-while fits because order always holds at least the player, so the first racer
            // is fetched before the loop starts.
            do {    
            	
            	byte frame = (byte)((racer.facingDirection > -1 ? racer.facingDirection : racer.direction) * 6 + racer.animStep);
                
                if(racer.crashTimer > 0)
                {
                    // A spinning racer uses frames 48 to 50, stepping animStep 0, 1, 2 and back to
                    // 0. crashTimer drops by one on every draw, so the spin lasts that many drawn
                    // frames.
                    frame = (byte)(48 + racer.animStep);
                    racer.crashTimer--;
                    racer.animStep++;
                    if(racer.animStep >= 3)
                        racer.animStep = 0;
                    }
                else
                	
                	if(racer.jumping)
                    {
                		
                		// position inside the piece
                		this.relX = (racer.x - (cellOffsets[racer.piece][0] + mapOffsetX));
                		this.relY = (racer.y - (cellOffsets[racer.piece][1] + mapOffsetY));
                		// The cell column and row are 32-pixel units inside the 4x4 piece. Only
                		// values above 3 are folded back to 0.
                		this.cellX = (byte)(relX / 32);
                		this.cellY = (byte)(relY / 32);
                		
                		// values outside the 4x4 cell are reset
                		if(cellX > 3)
                			cellX = 0; //reset..
                		if(cellY > 3)
                			cellY = 0; //reset..
                		
                		this.subCell = (byte)(cellY * 4 + cellX);

                        // jumpStarting makes this block run once per jump. It plays the sound only
                        // when the racer is within 16 pixels of the 176x208 area, then clears
                        // jumpProgress and landingProgress.
                        if(racer.jumpStarting)
                        {
                        	// the sound plays only while the racer is near the screen
                        	if(racer.x > -16 && racer.x < 192 && racer.y > -16 && racer.y < 224)
                        		playSound(9);
                			racer.jumpStarting = false;
                			racer.jumpProgress = 0;
                			racer.landingProgress = -1;
                        }
                        frame = (byte)(racer.direction * 6 + 3);
                        // dropFrame is half the jump length. For example jumpPower 4 gives (4*32/4
                        // + 32)/2 = 32, and the full length is 64.
                        int dropFrame = (racer.jumpPower * 32 / 4 + 32) / 2;
                        
                        // Once the racer reaches landingCell, the progress at that moment is latched
                        // in landingProgress, a single time while it is -1. The turn-over point then
                        // moves to 16 past it.
                        if(this.subCell == racer.landingCell) {
                        	
                        	if(racer.landingProgress == -1)
                        		racer.landingProgress = racer.jumpProgress;
                        	
                        	dropFrame = racer.landingProgress + 16;
                        }
                        
                        // Until the turn-over point, jumpHeight shrinks, and since it is added to y
                        // the sprite moves up. After it, the next frame is used and jumpHeight grows
                        // again.
                        if(racer.jumpProgress <= (racer.jumpPower * 32 / 4 + 32) / 2 && racer.jumpProgress <= dropFrame) 
                        	racer.jumpHeight -= racer.speed * 2;
                        else
                        {
                            frame++;
                            racer.jumpHeight += racer.speed * 2;
                        }
                        // At full length the jump ends and jumping, landingCell, jumpHeight and jumpExtended are
                        // reset together. The check happens before progress advances, so one more
                        // frame is drawn at the final lift.
                        if(racer.jumpProgress >= racer.jumpPower * 32 / 4 + 32) {
                            racer.landingCell = -1;
                            racer.jumping = false;
                            racer.jumpHeight = 0;
                            racer.jumpExtended = false;
                        }
                        // Progress advances by speed*4 per draw. At speed 2 it reaches a length of
                        // 64 after 8 draws.
                        racer.jumpProgress += racer.speed * 2 * 2;
                    } else 
                    	if(racer.speed == 0) {
                    		// A stopped racer shows frame 5 of its direction and restarts its step
                    		// at 0.
                    		frame = (byte)((racer.facingDirection > -1 ? racer.facingDirection : racer.direction) * 6 + 5);
                    		racer.animStep = 0;
                    	}
                
                final int arraysX;//relative position of racer, including jump height
                final int arraysY;
                // while rolling, x and y are worked out differently
                if(racer.crashTimer > 0) {
                	// While spinning, the sprite uses a fixed offset of -16 and +8 plus lift
                	// instead of the per-frame table offsets.
                	arraysX = racer.x - 16;
                	arraysY = racer.y + 16 + racer.jumpHeight - 8;
            	}
                else {
                    // bodyOffsets row 1 serves carType 2 and row 0 every other type. Each direction
                    // takes 12 entries, an x,y pair per frame. For example direction 1 with frame
                    // 9 reads x at 12 + 3*2 = 18 and y at 19.
                    arraysX = racer.x + bodyOffsets[racer.carType == 2 ? 1 : 0][(racer.facingDirection > -1 ? racer.facingDirection : racer.direction) * 6 * 2 + frame % 6 * 2];
                    arraysY = (racer.y + (bodyOffsets[racer.carType == 2 ? 1 : 0][(racer.facingDirection > -1 ? racer.facingDirection : racer.direction) * 6 * 2 + frame % 6 * 2 + 1] + racer.jumpHeight)) - 8;
                }
                
                //special effects for player position..

                if(racer == player) { 
                                
                final short wb = spriteInfo[111];
                final short hb = spriteInfo[112];
                final int  cb2 = images[spriteInfo[110]].getWidth() / wb;
                final int rb = images[spriteInfo[110]].getHeight() / hb;

                // Slot 22 is drawn only for the player, 8 pixels above its position and before the
                // car, so the car covers it. Its frame advances at half the rate of animFrame.
                cellIndex[22] = (byte)(animFrame / 2);
                spriteX[22] = (short)racer.x;
                spriteY[22] = (short)(racer.y - 8);
                
                final int drawX = (spriteX[22] + spriteInfo[113]);
                final int drawY =  (spriteY[22] + spriteInfo[114]);
                final int tileX = cellIndex[22] % cb2;
                final int tileY = cellIndex[22] / cb2 % rb;
                
                graphics.setClip(drawX, drawY, wb, hb);
                // Anchor 20 is TOP|LEFT. Shifting the sheet left by the column*width and up by the
                // row*height puts the chosen cell inside the clip rectangle, so only that cell
                // shows.
                graphics.drawImage(images[spriteInfo[110]], drawX - tileX * wb, drawY - tileY * hb, Graphics.TOP | Graphics.LEFT);
                
                }
               
                final byte carIndex = carTypes[racer.carType][4];
                
                int o = carIndex * 5;
                final short w = spriteInfo[o + 1];
                final short h = spriteInfo[o + 2];
                final int column = (images[spriteInfo[o + 0]]).getWidth() / w;
                final int row = (images[spriteInfo[o + 0]]).getHeight() / h;

                // The body frame and position are written into the car type's slot, so racers
                // sharing a car type reuse one slot, and the values from the last racer drawn stay
                // in it.
                cellIndex[carTypes[racer.carType][4]] = frame;
                spriteX[carTypes[racer.carType][4]] = (short)arraysX;
                spriteY[carTypes[racer.carType][4]] = (short)arraysY;
               
                final int drawX = spriteX[carIndex] + spriteInfo[o + 3];
                final int drawY =  (spriteY[carIndex] + spriteInfo[o + 4]);
                final int tileX = cellIndex[carIndex] % column;
                final int tileY = cellIndex[carIndex] / column % row;
                
                graphics.setClip(drawX, drawY, w, h);
                graphics.drawImage(images[spriteInfo[o + 0]], drawX - tileX * w, drawY - tileY * h, Graphics.TOP | Graphics.LEFT);

                // not drawn while rolling
                if(racer.crashTimer == 0) {
                final byte wheelIndex = carTypes[racer.carType][5];

                o = wheelIndex * 5;
                final short wb2 = spriteInfo[o + 1];
                final short hb2 = spriteInfo[o + 2];
                final int cb = (images[spriteInfo[o + 0]]).getWidth() / wb2;
                final int rb = (images[spriteInfo[o + 0]]).getHeight() / hb2;

                // The wheel frame is just the direction. It is placed by wheelOffsets[carType],
                // using the same direction*12 + frame%6*2 pair index as the body.
                cellIndex[carTypes[racer.carType][5]] = (racer.facingDirection > -1 ? racer.facingDirection : racer.direction);
                    spriteX[carTypes[racer.carType][5]] = (short)(arraysX + wheelOffsets[racer.carType][(racer.facingDirection > -1 ? racer.facingDirection : racer.direction) * 6 * 2 + frame % 6 * 2]);
                    spriteY[carTypes[racer.carType][5]] = (short)(arraysY + wheelOffsets[racer.carType][(racer.facingDirection > -1 ? racer.facingDirection : racer.direction) * 6 * 2 + frame % 6 * 2 + 1]);
                
                final int drawX2 = spriteX[wheelIndex] + spriteInfo[o + 3];
                final int drawY2 =  (spriteY[wheelIndex] + spriteInfo[o + 4]);
                final int tb = cellIndex[wheelIndex] % cb;
                final int tb2 = cellIndex[wheelIndex] / cb % rb;
                                        
                graphics.setClip(drawX2, drawY2, wb2, hb2);
                graphics.drawImage(images[spriteInfo[o + 0]], drawX2 - tb * wb2, drawY2 - tb2 * hb2, Graphics.TOP | Graphics.LEFT);
                
                // The overlay shows only for state 6 to 10 and when item is not 5. It is
                // drawn with slot 11, whose record is spriteInfo[55] to [59], at the wheel
                // position.
                if(racer.state >= 6 && racer.state < 11 && racer.action != 5 && racer.state != 4)
                {
                	o = 11 * 5;
                	
                	final short nw = spriteInfo[o + 1];
                	final short nh = spriteInfo[o + 2];
                	final int ncolumn = (images[spriteInfo[o + 0]]).getWidth() / nw;
                	final int nrow = (images[spriteInfo[o + 0]]).getHeight() / nh;

                    cellIndex[11] = animFrames[racer.effectFrame];
                    spriteX[11] = (short)(arraysX + wheelOffsets[racer.carType][(racer.facingDirection > -1 ? racer.facingDirection : racer.direction) * 6 * 2 + frame % 6 * 2]);
                    spriteY[11] = (short)(arraysY + wheelOffsets[racer.carType][(racer.facingDirection > -1 ? racer.facingDirection : racer.direction) * 6 * 2 + frame % 6 * 2 + 1]);
            
                    final int drawX4 = spriteX[11] + spriteInfo[o + 3];
                    final int drawY4 =  (spriteY[11] + spriteInfo[o + 4]);
                    final int tcolumn = cellIndex[11] % ncolumn;
                    final int trow = cellIndex[11] / ncolumn % nrow;

                    graphics.setClip(drawX4, drawY4, nw, nh);
                    graphics.drawImage(images[spriteInfo[o + 0]], drawX4 - tcolumn * nw, drawY4 - trow * nh, Graphics.TOP | Graphics.LEFT);
                    	
                    // efekt animasyonu
                    racer.effectFrame++;
                    // Wraps after the ninth entry so the index always stays inside animFrames.
                    if(racer.effectFrame > animFrames.length - 1)
                    	racer.effectFrame = 0;
                }
                }
                
              i++;
              // The next racer is fetched only while i is in range, which keeps order[i] from
              // being read past its end on the last pass.
              if(i < opponentCount + 1)
              {
                if(order[i] == 0)
                    racer = player;
                 else
                    racer = opponents[order[i] - 1];
              }
            } while(i < opponentCount + 1);
            
            // the clip goes back to the whole screen
            graphics.setClip(0, 0, 176, 208);           
    }
    /**
     * While the player's finishPlace is 0 this draws three tiles from the slot 25 sheet across the
     * top-left corner. Otherwise it draws the finish panel, with one row per finishing position,
     * and the help label below it.
     */
    private void drawStatusPanel(Graphics graphics) {
    	// while the race runs, the current place
        if(player.finishPlace == 0) {
        	
        final short tw = spriteInfo[126];
        final short th = spriteInfo[127];
        final int tColumn = (images[spriteInfo[125]]).getWidth() / tw;
        final int tRow = (images[spriteInfo[125]]).getHeight() / th;
        
        // Tile rank-1 goes at x 2, so first place shows tile 0. Because this branch runs only when
        // finishPlace is 0, the current rank is always the value used here.
        cellIndex[25] = (byte)((player.finishPlace > 0 ? player.finishPlace : player.place) - 1);
        spriteX[25] = 2;
        spriteY[25] = 2;
     
        int drawX = spriteX[25] + spriteInfo[128];
        int drawY =  (spriteY[25] + spriteInfo[129]);
        int tileX = cellIndex[25] % tColumn;
        int tileY = cellIndex[25] / tColumn % tRow;
         
        graphics.setClip(drawX, drawY, tw, th);
        graphics.drawImage(images[spriteInfo[125]], drawX - tileX * tw, drawY - tileY * th, Graphics.TOP | Graphics.LEFT);
        
        // Slot 25 is rewritten three times with a new frame and x before each draw. Only the final
        // values stay in the arrays afterwards.
        cellIndex[25] = 4;
        spriteX[25] = 24;
        spriteY[25] = 2;

        drawX = spriteX[25] + spriteInfo[128];
        drawY =  (spriteY[25] + spriteInfo[129]);
        tileX = cellIndex[25] % tColumn;
        tileY = cellIndex[25] / tColumn % tRow;

        graphics.setClip(drawX, drawY, tw, th);
        graphics.drawImage(images[spriteInfo[125]], drawX - tileX * tw, drawY - tileY * th, Graphics.TOP | Graphics.LEFT);
        
        // The third tile is picked directly by the number of opponents, for example tile 3 with
        // three opponents.
        cellIndex[25] = (byte)opponentCount;
        spriteX[25] = 46;
        spriteY[25] = 2;
  
        drawX = spriteX[25] + spriteInfo[128];
        drawY =  (spriteY[25] + spriteInfo[129]);
        tileX = cellIndex[25] % tColumn;
        tileY = cellIndex[25] / tColumn % tRow;
     
        graphics.setClip(drawX, drawY, tw, th);
        graphics.drawImage(images[spriteInfo[125]], drawX - tileX * tw, drawY - tileY * th, Graphics.TOP | Graphics.LEFT);
        } 
   	
    	else {
           // finishing order panel
           graphics.setColor(colorPalette[colorIndex][4]);
           // The panel is a filled rectangle with a border drawn one pixel inside it, in the two
           // colours of the current palette row.
           graphics.fillRect(52, 4, 72, 199);
           graphics.setColor(colorPalette[colorIndex][5]);
           graphics.drawRect(53, 5, 69, 196);

           final short iw = spriteInfo[131];
           final short ih = spriteInfo[132];
           final int iColumn = (images[spriteInfo[130]]).getWidth() / iw;
           final int iRow = (images[spriteInfo[130]]).getHeight() / ih;

           final byte gy = 52;
           
           cellIndex[26] = (byte)(player.finishPlace - 1);
           spriteX[26] = 57;
           // Rows are 52 pixels apart. The position icon is at 9 + 52*(rank-1) and the car icon at
           // 16 + 52*(rank-1), so third place is drawn at y 113 and 120.
           spriteY[26] = (short)(9 + gy * (player.finishPlace - 1));
          
   	       int drawX = spriteX[26] + spriteInfo[133];
           int drawY =  (spriteY[26] + spriteInfo[134]);
           int tileX = cellIndex[26] % iColumn;
           int tileY = cellIndex[26] / iColumn % iRow;
           
           graphics.setClip(drawX, drawY, iw, ih);
           graphics.drawImage(images[spriteInfo[130]], drawX - tileX * iw, drawY - tileY * ih, Graphics.TOP | Graphics.LEFT);

           final short iw2 = spriteInfo[166];
           final short ih2 = spriteInfo[167];
           final int iColumn2 = (images[spriteInfo[165]]).getWidth() / iw2;
           final int iRow2 = (images[spriteInfo[165]]).getHeight() / ih2;

           cellIndex[33] = player.carType;
           spriteX[33] = 98;
           spriteY[33] = (short)(16 + gy * (player.finishPlace - 1));
     
           drawX = spriteX[33] + spriteInfo[168];
           drawY =  (spriteY[33] + spriteInfo[169]);
           tileX = cellIndex[33] % iColumn2;
           tileY = cellIndex[33] / iColumn2 % iRow2;
           
           graphics.setClip(drawX, drawY, iw2, ih2);
           graphics.drawImage(images[spriteInfo[165]], drawX - tileX * iw2, drawY - tileY * ih2, Graphics.TOP | Graphics.LEFT);
           
           	for (int k = 0; k < opponentCount; k++) {
           		// Only opponents that have finished get a row, placed at their own finishPlace.
           		// Racers still running leave their rows empty.
           		if(opponents[k].finishPlace > 0) {
               
           		final short iwb = spriteInfo[131];
                final short ihb = spriteInfo[132];
                final int iColumnb = (images[spriteInfo[130]]).getWidth() / iwb;
                final int iRowb = (images[spriteInfo[130]]).getHeight() / ihb;

           		cellIndex[26] = (byte)(opponents[k].finishPlace - 1);
           		spriteX[26] = 57;
           		spriteY[26] = (short)(9 + gy * (opponents[k].finishPlace - 1));
           		
           		drawX = spriteX[26] + spriteInfo[133];
           		drawY =  (spriteY[26] + spriteInfo[134]);
           		tileX = cellIndex[26] % iColumnb;
           		tileY = cellIndex[26] / iColumnb % iRowb;
               	
           		graphics.setClip(drawX, drawY, iwb, ihb);
           		graphics.drawImage(images[spriteInfo[130]], drawX - tileX * iwb, drawY - tileY * ihb, Graphics.TOP | Graphics.LEFT);
               		
           		final short iw2b = spriteInfo[166];
           		final short ih2b = spriteInfo[167];
           		final int iColumn2b = (images[spriteInfo[165]]).getWidth() / iw2b;
           		final int iRow2b = (images[spriteInfo[165]]).getHeight() / ih2b;
               		       	
                cellIndex[33] = opponents[k].carType;
                spriteX[33] = 98;
                spriteY[33] = (short)(16 + gy * (opponents[k].finishPlace - 1));
                      
                drawX = spriteX[33] + spriteInfo[168];
                drawY =  (spriteY[33] + spriteInfo[169]);
                tileX = cellIndex[33] % iColumn2b;
                tileY = cellIndex[33] / iColumn2b % iRow2b;
                    		
                graphics.setClip(drawX, drawY, iw2b, ih2b);
                graphics.drawImage(images[spriteInfo[165]], drawX - tileX * iw2b, drawY - tileY * ih2b, Graphics.TOP | Graphics.LEFT);
                            		 
                        	}
                    	        
                    }
                    
                    if(raceEndTimer == -1)
                    {
                        graphics.setClip(0, 0, 176, 208);
                        String s = helpLabel;
                        // text wider than the screen scrolls
                        if(font.stringWidth(s) > 176)
                        {
                            longMessage = s;
                            // tickerStarted is set after the first call, so resetMessageTicker runs only
                            // once even though this is reached on every frame.
                            if(!tickerStarted) {
                            	resetMessageTicker();
                            	tickerStarted = true;
                            }
                            graphics.setColor(0);
                            // The strip is one font height plus 4 pixels tall. It starts 2 pixels
                            // above the text line at 208 minus 1.5 font heights.
                            graphics.fillRect(0, 208 - font.getHeight() - font.getHeight() / 2 - 2, 176, font.getHeight() + 4);
                            drawTicker(graphics, longMessage, tickerFirstX, tickerSecondX, 208 - font.getHeight() - font.getHeight() / 2, 1, true);
                            
                        } else
                         drawOutlinedString(graphics, s, 88 - font.stringWidth(s) / 2, 208 - font.getHeight() - font.getHeight() / 2, 0, 0xffffff, Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphics.setClip(0, 0, 176, 208);
	}
	
    /**
     * Draws the string in outlineColor at the eight neighbouring one-pixel offsets, then in textColor on
     * top. This leaves a one-pixel outline for any anchor.
     */
    public void drawOutlinedString(Graphics graphics, String s, int x, int y, int outlineColor, int textColor, int anchor) {
        graphics.setColor(outlineColor);
        graphics.drawString(s, x - 1, y - 1, anchor);
        graphics.drawString(s, x, y - 1, anchor);
        graphics.drawString(s, x + 1, y - 1, anchor);
        graphics.drawString(s, x + 1, y, anchor);
        graphics.drawString(s, x + 1, y + 1, anchor);
        graphics.drawString(s, x, y + 1, anchor);
        graphics.drawString(s, x - 1, y + 1, anchor);
        graphics.drawString(s, x - 1, y, anchor);
        graphics.setColor(textColor);
        graphics.drawString(s, x, y, anchor);
    }

    /**
     * Both sprites are drawn at (150,2). The slot 32 frame is drawn first as the background and
     * the slot 30 icon goes on top.
     */
    private void drawPowerIcon(Graphics graphics) {
        final short w2 = spriteInfo[161];
        final short h2 = spriteInfo[162];
        final int column2 = (images[spriteInfo[160]]).getWidth() / w2;
        final int row2 = (images[spriteInfo[160]]).getHeight() / h2;

        // Frame 0 is used only when nothing is active, held, running as an effect or spinning. Any
        // of these switches it to frame 1.
        cellIndex[32] = (byte)(player.actionCooldown == -1 && player.action < 0 && player.state < 0 && player.crashTimer == 0 ? 0 : 1);
        spriteX[32] = 150;
        spriteY[32] = 2;
  
        final int drawX2 = spriteX[32] + spriteInfo[163];
        final int drawY2 =  (spriteY[32] + spriteInfo[164]);
        final int tileX2 = cellIndex[32] % column2;
        final int tileY2 = cellIndex[32] / column2 % row2;
              
        graphics.setClip(drawX2, drawY2, w2, h2);
        graphics.drawImage(images[spriteInfo[160]], drawX2 - tileX2 * w2, drawY2 - tileY2 * h2, Graphics.TOP | Graphics.LEFT);
              
        final short w3 = spriteInfo[151];
        final short h3 = spriteInfo[152];
        final int column3 = (images[spriteInfo[150]]).getWidth() / w3;
        final int row3 = (images[spriteInfo[150]]).getHeight() / h3;

        // Picks the icon of the selected item slot and adds 6 to reach the second set of icons
        // while an item is active or held. For example slot item 2 becomes frame 8.
        cellIndex[30] = (byte)(player.powers[slotIndex] + (player.actionCooldown == -1 && player.action < 0 ? 0 : 6));
        spriteX[30] = 150;
        spriteY[30] = 2;
  
        final int drawX3 = spriteX[30] + spriteInfo[153];
        final int drawY3 =  (spriteY[30] + spriteInfo[154]);
        final int tileX3 = cellIndex[30] % column3;
        final int tileY3 = cellIndex[30] / column3 % row3;
          
        graphics.setClip(drawX3, drawY3, w3, h3);
        graphics.drawImage(images[spriteInfo[150]], drawX3 - tileX3 * w3, drawY3 - tileY3 * h3, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }
  
	/**
	 * Draws a status icon at (124,2) from one of two sources. A state of 0 to 5 has its own
	 * sheet in slot 5. A held item, or state 11 or 12, uses the slot 32 background with the
	 * slot 30 icon over it.
	 */
	private void drawEffectIcon(Graphics graphics) {
        if(player.state >= 0 && player.state <= 5) {
        	// the icon blinks as its time runs out
        	if(cycle >= 2) {
        		cellIndex[5] = player.state;
        		spriteX[5] = 124;
        		spriteY[5] = 2;
        		drawTile(graphics, 5);
        	}

        	// Under 28 ticks left, cycle steps down each call. The icon is then shown on 3 of
        	// every 5 frames, while cycle is 4, 3 or 2, and hidden on the other 2.
        	if(player.stateTimer < 28) {
        		cycle--;
        		if(cycle < 0)
        			cycle = 4;
        	}
        }
        else if(player.action != -1 || player.state == 11 || player.state == 12) {
        	// timer is filled in only while the icon is visible. While cycle is below 2 it stays
        	// 0, so the countdown keeps running and the icon comes back.
        	int timer = 0;
            if(cycle >= 2) {
            	int opacity = 0;
            	timer = player.stateTimer;
            	byte icon;
               	// state 11 shows icon 1 and state 12 shows icon 4, both timed by
               	// stateTimer. Otherwise the held item's own icon is timed by actionTimer.
               	if(player.state == 11)
                   icon = 1;
            	else 
            		if(player.state == 12)
            			icon = 4;
            		else {
            			icon = player.action;
            			timer = player.actionTimer;
            		}
            	// Frame 1 of the slot 32 background is used during the last 28 ticks.
            	if(timer < 28)
            		opacity = 1;
                	
                cellIndex[32] = (byte)opacity;
                spriteX[32] = 124;
                spriteY[32] = 2;
                drawTile(graphics, 32);

                cellIndex[30] = icon;
                spriteX[30] = 124;
                spriteY[30] = 2;
                drawTile(graphics, 30);
            }
            if(timer < 28)
            {
                cycle--;
                if(cycle < 0)
                    cycle = 4;
            }
        }
    }
    
    /**
     * The bar is capped at 160 pixels and scaled by progress/(cellCount-1), so cellCount must be
     * above 1. For example, progress 20 of 41 cells gives 160*20/40 = 80 pixels.
     */
    private void drawProgressBar(Graphics graphics) {
    graphics.drawImage(banner, 0, 208 - banner.getHeight(), Graphics.TOP | Graphics.LEFT);
 
    final int widthQuad = 160 < 160 * player.furthestPiece / (cellCount - 1) ? 160 : 160 * player.furthestPiece / (cellCount - 1);
    
    graphics.setColor(15859500);
    graphics.fillRect(8, 201, widthQuad, 5);
    graphics.setColor(12695808);
    // The darker colour over-paints the top and bottom pixel rows of the 5-pixel bar, which leaves
    // the lighter colour only in the middle three rows.
    graphics.fillRect(8, 201, widthQuad, 1);
    graphics.fillRect(8, 205, widthQuad, 1);
    graphics.setColor(16720896);
    
    final short w3 = spriteInfo[166];
    final short h3 = spriteInfo[167];
    final int column3 = (images[spriteInfo[165]]).getWidth() / w3;
    final int row3 = (images[spriteInfo[165]]).getHeight() / h3;
    
    for(int i = 0; i < opponentCount; i++) {
    	 // Each opponent gets a one-pixel mark at its capped position, plus a car icon 10 pixels
    	 // to the left and 20 pixels higher, at y 181.
    	 graphics.fillRect(8 + (160 < 160 * opponents[i].furthestPiece / (cellCount - 1) ? 160 : 160 * opponents[i].furthestPiece / (cellCount - 1)), 201, 1, 5);
         cellIndex[33] = opponents[i].carType;
         spriteX[33] = (short)(8 + (160 < 160 * opponents[i].furthestPiece / (cellCount - 1) ? 160 : 160 * opponents[i].furthestPiece / (cellCount - 1)) - 10);
         spriteY[33] = 181;
        
         final int drawX = spriteX[33] + spriteInfo[168];
         final int drawY =  (spriteY[33] + spriteInfo[169]);
         final int tileX= cellIndex[33] % column3;
         final int tileY = cellIndex[33] / column3 % row3;
         	
         graphics.setClip(drawX, drawY, w3, h3);
         graphics.drawImage(images[spriteInfo[165]], drawX - tileX * w3, drawY - tileY * h3, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, 176, 208);
    }
    
    // The player's icon is drawn after every opponent's, so it always sits on top where their
    // positions overlap.
    cellIndex[33] = player.carType;
    spriteX[33] = (short)(8 + (160 < 160 * player.furthestPiece / (cellCount - 1) ? 160 : 160 * player.furthestPiece / (cellCount - 1)) - 10);
    spriteY[33] = 181;

    final int drawX = spriteX[33] + spriteInfo[168];
    final int drawY =  (spriteY[33] + spriteInfo[169]);
    final int tileX= cellIndex[33] % column3;
    final int tileY = cellIndex[33] / column3 % row3;
     
    graphics.setClip(drawX, drawY, w3, h3);
    graphics.drawImage(images[spriteInfo[165]], drawX - tileX * w3, drawY - tileY * h3, Graphics.TOP | Graphics.LEFT);
    graphics.setClip(0, 0, 176, 208);
	}
	
    /**
     * Draws nothing while startCountdown is 0 or below. Otherwise one frame is shown at (88,104) plus
     * the sheet offsets.
     */
    private void drawStartCountdown(Graphics graphics) {
        if(startCountdown > 0){
        	
    	final short cw = spriteInfo[31];
    	final short ch = spriteInfo[32];
    	final int cColumn = (images[spriteInfo[30]]).getWidth() / cw;
    	final int cRow = (images[spriteInfo[30]]).getHeight() / ch;
    	
    	// Each frame covers 13 ticks of startCountdown: 1 to 12 show frame 0, 13 to 25 show frame 1,
    	// and 40 shows frame 3.
    	cellIndex[6] = (byte)(startCountdown / 13);
    	spriteX[6] = 88;
    	spriteY[6] = 104;
        
    	final int drawX = spriteX[6] + spriteInfo[33];
        final int drawY =  (spriteY[6] + spriteInfo[34]);
        final int tileX = cellIndex[6] % cColumn;
        final int tileY = cellIndex[6] / cColumn % cRow;
        
        graphics.setClip(drawX, drawY, cw, ch);
        graphics.drawImage(images[spriteInfo[30]], drawX - tileX * cw, drawY - tileY * ch, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
        }
    }

/*
 * Builds race-track layouts and paints a loading screen. A track is a path of tile codes laid on a
 * square grid, either generated at random by generateLevel through tryExtendPath and recordStep,
 * or read from the /m resource by loadLevel, which replays the codes through recordStep. Both fill
 * the shared path, cursor and grid fields, which buildLevelTables then needs: it links the two
 * passes through each crossing, lays out tile positions in 128-unit steps and fills per-cell
 * values, then drops the grid. placeBonuses scatters bonus codes over the same tiles, and
 * drawLoadingScreen paints a progress bar or a bouncing bar.
 */

/*
 * Every method shares the level fields below, so one instance builds one layout at a time.
 */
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
                0xFFFFFF, Graphics.TOP | Graphics.LEFT);

        // The bar's frame spans x 27 to 147 around a black 119-pixel interior, half a text line
        // tall, one line below the name.
        if (animating) {
            graphics.setColor(0x000000);
            graphics.fillRect(28, 104 + (2 * font.getHeight() / 2) - 1, 119, font.getHeight() / 2 + 2);
            graphics.setColor(0xFF3ED4);
            graphics.drawRect(27, 104 + (2 * font.getHeight() / 2) - 2, 120, font.getHeight() / 2 + 3);
            graphics.setColor(0xFF83E3);

            if (imagesLoading) {
                // Fill width scales progressValue / progressMax onto 176 * 2 / 3, about 117 pixels;
                // progressValue 5 and progressMax 10 give 1760 / 3 = 586, then / 10 = 58 pixels, and the
                // label reads 50%.
                graphics.fillRect(29, 104 + (2 * font.getHeight() / 2),
                        (progressValue * 176 * 2 / 3) / progressMax, font.getHeight() / 2);

                String percentLoaded = ((progressValue * 100) / progressMax) + "%";
                drawOutlinedString(graphics, percentLoaded,
                        88 - (font.stringWidth(percentLoaded) / 2),
                        104 + (4 * font.getHeight() / 2), 0,
                        0xFFFFFF, Graphics.TOP | Graphics.LEFT);
            } else {
                // With no known total, the bar becomes a 44-pixel block sliding along a 117-pixel
                // track, and progressMax is reused as that width.
                progressMax = 117;

                // Bounce a block back and forth inside the bar
                graphics.fillRect(29 + progressValue, 104 + (2 * font.getHeight() / 2),
                        44, font.getHeight() / 2);
                // Trace: barStep is 0 on the first frame, so the progressValue <= 0 test sets it to 11;
                // the block then moves 11, 22, ... 77, where 77 + 44 >= 117 clamps it to 73 and
                // reverses it.
                progressValue += barStep;

                if ((progressValue + 44) >= progressMax) {
                    progressValue = progressMax - 44;
                    barStep = -11;
                } else if (progressValue <= 0) {
                    progressValue = 0;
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
            dataIS.skipBytes(levelLengths[l]);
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
        tileGrid = new byte[tileTypes.length / 2][tileTypes.length / 2][2];
        cursorRow = tileTypes.length / 4;
        cursorCol = tileTypes.length / 4;

        for (int t = 0; t < path.length; t++) {
            path[t] = -1;
        }

        // -1 marks an empty grid cell in both the code slot and the index slot.
        for (int r = 0; r < tileGrid.length; r++) {
            for (int c = 0; c < tileGrid[r].length; c++) {
                tileGrid[c][r][0] = -1;
                tileGrid[c][r][1] = -1;
            }
        }

        // Tile 0 sits in the middle cell with path index 0, as the generator's start tile does.
        path[0] = tileTypes[0];
        tileGrid[cursorRow][cursorCol][0] = tileTypes[0];
        tileGrid[cursorRow][cursorCol][1] = 0;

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

        crossingLinks = new byte[cellCount][2];

        // Link the path pieces on both sides of each bridge
        for (int r = 0; r < tileGrid.length; r++) {
            for (int c = 0; c < tileGrid[r].length; c++) {
                switch (tileGrid[r][c][0]) {
                    case 12:
                    case 14:
                        // Codes 12 and 14 change the column, so the crossed pass runs across rows
                        // with its pieces above and below; the lower neighbour index plus one is
                        // the crossed piece's own index.
                        if (tileGrid[r - 1][c][1] < tileGrid[r + 1][c][1]) {
                            crossingLinks[tileGrid[r][c][1]][0] = tileGrid[r - 1][c][1];
                            crossingLinks[tileGrid[r][c][1]][1] = tileGrid[r + 1][c][1];
                            crossingLinks[tileGrid[r - 1][c][1] + 1][0] = (byte) (tileGrid[r][c][1] - 1);
                            crossingLinks[tileGrid[r - 1][c][1] + 1][1] = (byte) (tileGrid[r][c][1] + 1);
                        } else {
                            crossingLinks[tileGrid[r][c][1]][0] = tileGrid[r + 1][c][1];
                            crossingLinks[tileGrid[r][c][1]][1] = tileGrid[r - 1][c][1];
                            crossingLinks[tileGrid[r - 1][c][1] - 1][0] = (byte) (tileGrid[r][c][1] - 1);
                            crossingLinks[tileGrid[r - 1][c][1] - 1][1] = (byte) (tileGrid[r][c][1] + 1);
                        }
                        break;
                    case 13:
                    case 15:
                        // Codes 13 and 15 change the row, so the crossed pass runs across columns
                        // with its pieces left and right; the linking matches the branch above.
                        if (tileGrid[r][c - 1][1] < tileGrid[r][c + 1][1]) {
                            crossingLinks[tileGrid[r][c][1]][0] = tileGrid[r][c - 1][1];
                            crossingLinks[tileGrid[r][c][1]][1] = tileGrid[r][c + 1][1];
                            crossingLinks[tileGrid[r][c - 1][1] + 1][0] = (byte) (tileGrid[r][c][1] - 1);
                            crossingLinks[tileGrid[r][c - 1][1] + 1][1] = (byte) (tileGrid[r][c][1] + 1);
                        } else {
                            crossingLinks[tileGrid[r][c][1]][0] = tileGrid[r][c + 1][1];
                            crossingLinks[tileGrid[r][c][1]][1] = tileGrid[r][c - 1][1];
                            crossingLinks[tileGrid[r][c - 1][1] - 1][0] = (byte) (tileGrid[r][c][1] - 1);
                            crossingLinks[tileGrid[r][c - 1][1] - 1][1] = (byte) (tileGrid[r][c][1] + 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // The grid is dropped here; only crossingLinks keeps the crossing links.
        tileGrid = null;

        cellRules = new byte[4][cellsPerTile];

        for (int t = 0; t < cellRules.length; t++) {
            for (int c = 0; c < cellRules[t].length; c++) {
                cellRules[t][c] = -1;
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
                // Start tiles are measured from mapOffsetX and mapOffsetY rather than from the previous
                // entry.
                case 16:
                    cellOffsets[t][0] = mapOffsetX;
                    cellOffsets[t][1] = mapOffsetY - 128;
                    break;
                case 17:
                    cellOffsets[t][0] = mapOffsetX;
                    cellOffsets[t][1] = mapOffsetY + 128;
                    break;
                case 18:
                    cellOffsets[t][0] = mapOffsetX - 128;
                    cellOffsets[t][1] = mapOffsetY;
                    break;
                case 19:
                    cellOffsets[t][0] = mapOffsetX + 128;
                    cellOffsets[t][1] = mapOffsetY;
                    break;
                default:
                    break;
            }
        }

        cellValues = new byte[cellCount][cellsPerTile];

        for (int t = 0; t < cellCount; t++) {
            for (int c = 0; c < cellsPerTile; c++) {
                cellValues[t][c] = (byte) randomInt(0, 2);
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
                bonusLayout[t][c] = -1;
            }
        }

        for (int t = 0; t < cellCount; t++) {
            // Per-tile budget; each eligible cell also needs a coin flip, so fewer bonuses may be
            // placed, and a turn has only two eligible cells.
            byte bonusesLeft = (byte) randomInt(2, 6);

            for (int c = 0; c < cellsPerTile; c++) {
                // After the reroll below, kinds 3 and 4 come up more often; the stored value is
                // bonus * 2, so kind 3 is saved as 6.
                int bonus = randomInt(0, 5);

                // Favour bonus kinds 3 and 4
                if ((bonus != 3) && (bonus != 4)
                        && (randomInt(0, 1) == 1)) {
                    bonus = randomInt(3, 4);
                }

                switch (this.tileTypes[t]) {
                    case 0:
                    case 1:
                        // Straights along the column axis accept cells 1, 2, 5, 6, 9, 10, 13 and
                        // 14; straights along the row axis accept cells 4 to 11.
                        if ((c == 1) || (c == 2) || (c == 5) || (c == 6) ||
                                (c == 9) || (c == 10) || (c == 13) || (c == 14)) {
                            if ((bonusesLeft > 0) && (randomInt(0, 1) == 0)) {
                                bonusLayout[t][c] = (byte) (bonus * 2);
                                bonusesLeft--;
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        if ((c >= 4) && (c <= 11)) {
                            if ((bonusesLeft > 0) && (randomInt(0, 1) == 0)) {
                                bonusLayout[t][c] = (byte) (bonus * 2);
                                bonusesLeft--;
                            }
                        }
                        break;
                    case 4:
                    case 5:
                        // Each pair of turn codes accepts just two cell indices.
                        if ((c == 2) || (c == 8)) {
                            if ((bonusesLeft > 0) && (randomInt(0, 1) == 0)) {
                                bonusLayout[t][c] = (byte) (bonus * 2);
                                bonusesLeft--;
                            }
                        }
                        break;
                    case 6:
                    case 7:
                        if ((c == 4) || (c == 14)) {
                            if ((bonusesLeft > 0) && (randomInt(0, 1) == 0)) {
                                bonusLayout[t][c] = (byte) (bonus * 2);
                                bonusesLeft--;
                            }
                        }

                        break;
                    case 8:
                    case 9:
                        if ((c == 1) || (c == 11)) {
                            if ((bonusesLeft > 0) && (randomInt(0, 1) == 0)) {
                                bonusLayout[t][c] = (byte) (bonus * 2);
                                bonusesLeft--;
                            }
                        }
                        break;
                    case 10:
                    case 11:
                        if ((c == 7) || (c == 13)) {
                            if ((bonusesLeft > 0) && (randomInt(0, 1) == 0)) {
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
     * grid's middle, slots 1 to tileCount - 2 are filled by tryExtendPath, and then a closing tile
     * is requested for the last slot, unless a crossing already took it. The whole layout is
     * rebuilt from scratch while any step failed or no closing code (20 to 23) has been seen.
     */
    public byte[] generateLevel(int tileCount) {
        int attempts = 0;

        try {
            boolean foundMerge = false;
            boolean gotThoughOK;

            do {
                attempts++;
                gotThoughOK = true;
                foundMerge = false;

                path = new byte[tileCount];
                // Grid side tileCount / 2 with the start at tileCount / 4 leaves a quarter of the
                // tile count of room each way; a path that runs past an edge throws out of
                // tryExtendPath.
                tileGrid = new byte[tileCount / 2][tileCount / 2][2];
                cursorRow = tileCount / 4;
                cursorCol = tileCount / 4;

                for (int t = 0; t < path.length; t++) {
                    path[t] = -1;
                }

                for (int r = 0; r < tileGrid.length; r++) {
                    for (int c = 0; c < tileGrid[r].length; c++) {
                        tileGrid[c][r][0] = -1;
                        tileGrid[c][r][1] = -1;
                    }
                }

                //Start off with a random starting tile
                path[0] = (byte) randomInt(16, 19);
                tileGrid[cursorRow][cursorCol][0] = path[0];
                tileGrid[cursorRow][cursorCol][1] = 0;

                // The loop counter is the stepIndex field, so a crossing written by tryExtendPath
                // moves it past the extra slot the crossing used.
                for (stepIndex = 1; stepIndex < path.length - 1; stepIndex++) {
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
                if (stepIndex < path.length)
                    tryExtendPath(path.length - 1, true);

                // The closing call just above sits outside the inner try: if it throws, the outer
                // catch ends generation and path is returned as built so far. Any code 20 to 23
                // sets foundMerge, which each attempt clears first.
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
                switch (randomInt(probability, probabilityDistance)) {
                    case 0:
                        if (tileGrid[cursorRow - 1][cursorCol - 1][0] < 0) {
                            toReturn = recordStep(7, stepIndex);
                        }
                        break;
                    case 1:
                        // If the cell after the straight holds a straight across rows (2 or 3) and
                        // the cell beyond is free, the path crosses it. The old piece is recoded
                        // 15 or 13, which keeps its exit, and a straight plus a crossing 12 fill
                        // two slots, the crossing overwriting the grid cell as buildLevelTables
                        // expects.
                        if (tileGrid[cursorRow][cursorCol - 2][0] == 2) {
                            if (tileGrid[cursorRow][cursorCol - 3][0] < 0) {
                                path[tileGrid[cursorRow][cursorCol - 2][1]] = 15;

                                recordStep(0, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(12, stepIndex);

                                // Moves the generator's loop counter onto the crossing's slot so
                                // its next pass starts after it.
                                this.stepIndex = stepIndex;
                            }
                        } else if (tileGrid[cursorRow][cursorCol - 2][0] == 3) {
                            if (tileGrid[cursorRow][cursorCol - 3][0] < 0) {
                                path[tileGrid[cursorRow][cursorCol - 2][1]] = 13;

                                recordStep(0, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(12, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (tileGrid[cursorRow][cursorCol - 2][0] < 0) {
                            toReturn = recordStep(0, stepIndex);
                        }
                        break;
                    case 2:
                        if (tileGrid[cursorRow + 1][cursorCol - 1][0] < 0) {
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
                switch (randomInt(probability, probabilityDistance)) {
                    case 0:
                        if (tileGrid[cursorRow - 1][cursorCol + 1][0] < 0) {
                            toReturn = recordStep(5, stepIndex);
                        }
                        break;
                    case 1:
                        if (tileGrid[cursorRow][cursorCol + 2][0] == 2) {
                            if (tileGrid[cursorRow][cursorCol + 3][0] < 0) {
                                path[tileGrid[cursorRow][cursorCol + 2][1]] = 15;

                                recordStep(1, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(14, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (tileGrid[cursorRow][cursorCol + 2][0] == 3) {
                            if (tileGrid[cursorRow][cursorCol + 3][0] < 0) {
                                path[tileGrid[cursorRow][cursorCol + 2][1]] = 13;

                                recordStep(1, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(14, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (tileGrid[cursorRow][cursorCol + 2][0] < 0) {
                            toReturn = recordStep(1, stepIndex);
                        }
                        break;
                    case 2:
                        if (tileGrid[cursorRow + 1][cursorCol + 1][0] < 0) {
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
                switch (randomInt(probability, probabilityDistance)) {
                    case 0:
                        if (tileGrid[cursorRow - 1][cursorCol - 1][0] < 0) {
                            toReturn = recordStep(8, stepIndex);
                        }
                        break;
                    case 1:
                        if (tileGrid[cursorRow - 2][cursorCol][0] == 0) {
                            if (tileGrid[cursorRow - 3][cursorCol][0] < 0) {
                                path[tileGrid[cursorRow - 2][cursorCol][1]] = 12;

                                recordStep(2, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(15, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (tileGrid[cursorRow - 2][cursorCol][0] == 1) {
                            if (tileGrid[cursorRow - 3][cursorCol][0] < 0) {
                                path[tileGrid[cursorRow - 2][cursorCol][1]] = 14;

                                recordStep(2, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(15, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (tileGrid[cursorRow - 2][cursorCol][0] < 0) {
                            toReturn = recordStep(2, stepIndex);
                        }
                        break;
                    case 2:
                        if (tileGrid[cursorRow - 1][cursorCol + 1][0] < 0) {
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
                switch (randomInt(probability, probabilityDistance)) {
                    case 0:
                        if (tileGrid[cursorRow + 1][cursorCol - 1][0] < 0) {
                            toReturn = recordStep(4, stepIndex);
                        }
                        break;
                    case 1:
                        if (tileGrid[cursorRow + 2][cursorCol][0] == 0) {
                            if (tileGrid[cursorRow + 3][cursorCol][0] < 0) {
                                path[tileGrid[cursorRow + 2][cursorCol][1]] = 12;

                                recordStep(3, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(13, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (tileGrid[cursorRow + 2][cursorCol][0] == 1) {
                            if (tileGrid[cursorRow + 3][cursorCol][0] < 0) {
                                path[tileGrid[cursorRow + 2][cursorCol][1]] = 14;

                                recordStep(3, stepIndex);

                                stepIndex = stepIndex + 1;
                                toReturn = recordStep(13, stepIndex);

                                this.stepIndex = stepIndex;
                            }
                        } else if (tileGrid[cursorRow + 2][cursorCol][0] < 0) {
                            toReturn = recordStep(3, stepIndex);
                        }
                        break;
                    case 2:
                        if (tileGrid[cursorRow + 1][cursorCol + 1][0] < 0) {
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
        tileGrid[cursorRow][cursorCol][0] = (byte) dir;
        tileGrid[cursorRow][cursorCol][1] = (byte) stepIndex;

        return dir;
    }

/*
 * Sets up and runs one race: it builds the player and opponent RaceState records from rows of
 * carTypes, loads a career track or generates a random one, and places every racer on a
 * four-slot starting grid. standings is the shared table of car type and result per grid row;
 * initPlayers fills its car types, and sortGrid turns it into finishOrder. startRace reads
 * finishOrder, so sortGrid must run before it, and initPlayers must run first so that player and
 * opponents exist. During the race, updateRacer is called for each racer to let its speed decay
 * with speedTimer and then move the car.
 */

    /**
     * The player gets car type chosenCar with firstPart and secondPart as gadgets. Opponents are
     * either drawn fresh or rebuilt from the car types already stored in standings.
     */
    public void initPlayers() {
        addRacer(chosenCar, true, 0, carTypes[chosenCar][0], carTypes[chosenCar][1], carTypes[chosenCar][2], carTypes[chosenCar][3], firstPart, secondPart, 0);
        // The fresh draw records the player's car in row 0 so that the grid and results table
        // match the new field.
        if (freshOpponents) {
            standings[0][0] = chosenCar;
            addOpponents();
        } else {
            // This rebuild always adds three opponents, numbered 1 to 3, using the types stored in
            // rows 1 to 3.
            rebuildOpponent(standings[1][0], 0);
            rebuildOpponent(standings[2][0], 1);
            rebuildOpponent(standings[3][0], 2);
        }
        // Clearing the flag makes the next call reuse the same opponents unless it is set again.
        freshOpponents = false;
    }

    /**
     * Resets objects for individual cases of race beginnings
     */
    public void startRace() {
        // Images are released and the heap collected before the level loads, which keeps peak
        // memory down.
        clearImages();
        System.gc();
        //Reset basic parameters
        left = 44;
        maxX = 132;
        minY = 104;
        bottom = 208;
        centerX = left + (maxX - left) / 2;
        centerY = minY + (bottom - minY) / 2;
        mapOffsetX = 0;
        mapOffsetY = 0;
        // A failed load or generation is swallowed, so tileTypes keeps whatever it held before and
        // the setup below runs anyway.
        try {
            if (fixedTracks) {

                loadLevel(levelIndex);
                colorIndex=themeOrder[levelIndex];
            } else {
                this.tileTypes = generateLevel(randomInt(20,60));
                colorIndex=(byte)randomInt(0, colorPalette.length-1);
            }
        } catch (Exception e) {
        }
        buildLevelTables();
        placeBonuses();

        System.gc();
        resetRacers();

        //Set player and opponents' positions
        //depending on the starting tile
        mapOffsetX = 0 + 24;
        // Drawing offsets are set after resetRacers, and they are the same for every start tile.
        mapOffsetY = 16 + 24;
        // The start tile sets the heading that every opponent later copies, and it moves the
        // window bounds. For example, tile 18 shifts the bounds 44 right and 52 up.
        switch (tileTypes[0]) {
            case 16:
                player.direction = 0;
                break;
            case 17:
                player.direction = 4;
                // Both pairs of subtractions apply, so for this tile the vertical bounds move up
                // by 104 in total.
                minY -= 52;
                bottom -= 52;
                minY -= 52;
                bottom -= 52;
                break;
            case 18:
                player.direction = 6;
                left += 44;
                maxX += 44;
                minY -= 52;
                bottom -= 52;
                break;
            case 19:
                player.direction = 2;
                left -= 44;
                maxX -= 44;
                minY -= 52;
                bottom -= 52;
                break;
        }
        updateLaneRules(player);

        // Without championship the random slot is always 0.
        int start = randomInt(0, championship ? 3 : 0);
        int plain = 0;
        // If the first two results are zero there is no earlier race to order by, so the grid uses
        // consecutive slots.
        if (finishOrder[0][1] == 0 && finishOrder[1][1] == 0) {
            plain = 1;
        }
        // When a previous order exists, the racer starts in the finishOrder row that holds its car
        // type; if the type appears more than once, the last matching row wins.
        for (int j = 0; j < finishOrder.length; j++) {
            if (player.carType == finishOrder[j][0] && plain == 0) {
                start = j;
            }
        }
        placeRacer(player, start);
        // Each opponent takes the slot after the previous racer's unless finishOrder names its car
        // type. The % 4 wraps the grid: with championship and a random start of 3, the player takes
        // slot 3 and the opponents take 0, 1 and 2.
        for (int j = 0; j < opponentCount; j++) {
            opponents[j].direction = player.direction;
            updateLaneRules(opponents[j]);
            start++;
            for (int k = 0; k < finishOrder.length; k++) {
                if (opponents[j].carType == finishOrder[k][0] && plain == 0) {
                    start = k;
                }
            }
            placeRacer(opponents[j], start % 4);
        }
        resetCatchUp();
        raceLoadPending = false;
        // raceLoadPending stays false from here on, and startCountdown starts at 40 for the new race.
        startCountdown = 40;

        turnTick = 0;
        System.gc();
        loadRaceImages();
        // The banner is built only once and kept across races even though clearImages runs each
        // time. A failed draw still leaves it non-null, so it is not rebuilt.
        if (banner == null) {
            banner = Image.createImage(176, 9);
            Graphics graphics = banner.getGraphics();
            try {
                graphics.drawImage(images[8], 0, 0, Graphics.TOP | Graphics.LEFT);
                // The 8-pixel caps sit at x = 0 and x = 168 of the 176-wide image. The middle
                // piece is drawn at every x from 8 to 167, one pixel apart, to fill the gap.
                for (int j = 8; j < banner.getWidth() - 8; j++) {
                    graphics.drawImage(images[9], j, 0, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(images[10], banner.getWidth() - 8, 0, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
            }

        }

        System.gc();

    }

    /**
     * Clears only the per-race motion, timer and pickup fields and sets the tile and checkpoint
     * markers to -1. Strength, jump power, powers and car type keep the values addRacer gave them.
     */
    public void resetRacers() {
        player.finishPlace = 0;
        player.x = 0;
        player.y = 0;
        player.jumpHeight = 0;
        player.animStep = 0;
        player.speedTimer = 0;
        player.crashTimer = 0;
        player.controlsLocked = false;
        player.changingLane = false;
        player.boosting = false;
        player.facingDirection = -1;
        player.boostTimer = -1;
        player.actionCooldown = -1;
        player.trapCell = -1;
        player.piece = 0;
        player.furthestPiece = 0;
        player.jumping = false;
        player.jumpExtended = false;
        player.takeoffCell = -1;
        player.landingCell = -1;
        for (int i = 0; i < opponentCount; i++) {
            opponents[i].finishPlace = 0;
            opponents[i].x = 0;
            opponents[i].y = 0;
            opponents[i].jumpHeight = 0;
            opponents[i].animStep = 0;
            opponents[i].speedTimer = 0;
            opponents[i].crashTimer = 0;
            opponents[i].controlsLocked = false;
            opponents[i].changingLane = false;
            opponents[i].boosting = false;
            opponents[i].facingDirection = -1;
            opponents[i].boostTimer = -1;
            opponents[i].actionCooldown = -1;
            opponents[i].trapCell = -1;
            opponents[i].piece = 0;
            opponents[i].furthestPiece = 0;
            opponents[i].jumping = false;
            opponents[i].jumpExtended = false;
            opponents[i].takeoffCell = -1;
            opponents[i].landingCell = -1;
        }
    }

    /**
     * Creates one racer. The player replaces the current player; an opponent is appended by
     * copying opponents into an array one longer. The photo argument is not stored here.
     */
    public void addRacer(int carType, boolean isPlayer, int racerNumber, int strength, int maxSpeed, int jumpPower, int ownPower, int gadget0, int gadget1, int photo) {
        RaceState racer = new RaceState();
        int index = 0;

        if (isPlayer) {
            player = new RaceState();
        } else {
            // The first opponent leaves index at 0; later ones go into the new last slot.
            if (opponents == null) {
                opponents = new RaceState[1];
            } else {
                RaceState[] old = opponents;
                opponents = new RaceState[opponents.length + 1];
                for (int i = 0; i < old.length; i++) {
                    opponents[i] = old[i];
                }
                index = opponents.length - 1;
            }
        }


        racer.carType = (byte) carType;
        racer.isPlayer = isPlayer;
        racer.racerNumber = (byte) racerNumber;
        racer.finishPlace = 0;
        racer.direction = 0;
        racer.animStep = 0;
        racer.strength = (byte) strength;
        racer.baseStrength = (byte) strength;
        racer.maxSpeed = (byte) maxSpeed;
        racer.speed = 0;
        racer.jumpPower = (byte) jumpPower;
        racer.piece = 0;
        racer.furthestPiece = 0;
        racer.powers[0] = (byte) ownPower;
        racer.powers[1] = (byte) gadget0;
        racer.powers[2] = (byte) gadget1;
        racer.actionTimer = 0;
        if (isPlayer) {
            player = racer;
        } else {
            opponents[index] = racer;
        }


    }

    /**
     * Rebuilds an opponent of car type index. Any gadget not drawn stays 0; a drawn gadget is
     * redrawn until it differs from the car's weapon type and, for the second, from the first
     * gadget.
     */
    public void rebuildOpponent(int carType, int opponentIndex) {
        // count unlocked extras to decide how many gadgets the racer gets
        int counter = 0;
        for (int i = 0; i < partUnlocked.length; i++) {
            if (partUnlocked[i] == 1) {
                counter++;
            }
        }
        int gadget0;
        int gadget1;

        gadget0 = 0;
        if (counter > 0) {
            do {
                gadget0 = randomInt(-1, 5);
            } while (gadget0 == carTypes[carType][3]);
        }
        gadget1 = 0;
        if (counter > 1) {
            do {
                gadget1 = randomInt(-1, 5);
            } while (gadget1 == carTypes[carType][3] || gadget1 == gadget0);
        }
        // Racer number and photo are both num + 1, so opponents never share number 0 with the
        // player.
        addRacer(carType, false, opponentIndex + 1, carTypes[carType][0], carTypes[carType][1], carTypes[carType][2], carTypes[carType][3], gadget0, gadget1, 1 + opponentIndex);

    }

    /**
     * Draws opponentCount opponents with distinct car types, none equal to the player's, and
     * records each type in standings. The retry loop ends only once an unused type is drawn, so
     * enough types must be allowed for the whole field.
     */
    public void addOpponents() {
        for (int i = 0; i < opponentCount; i++) {

            // pick a car type not used by the player or an earlier opponent
            int random;
            do {
                random = randomInt(0, enabledFlags[5] == 0 ? 4 : 5);
                // A draw that matches an existing opponent is replaced with the player's type,
                // which forces the while condition to retry.
                if (opponentCount > 1 && i > 0) {

                    for (int j = 0; j < opponents.length; j++) {
                        if (random == opponents[j].carType) {
                            random = player.carType;
                        }
                    }
                }
            } while (random == player.carType);
            int counter = 0;
            for (int j = 0; j < partUnlocked.length; j++) {
                if (partUnlocked[j] == 1) {
                    counter++;
                }
            }
            // Here an undrawn gadget stays -1, unlike rebuildOpponent, where it stays 0.
            int gadget0 = -1;
            int gadget1 = -1;
            if (counter > 0) {
                do {
                    gadget0 = randomInt(-1, 5);
                } while (gadget0 == carTypes[random][3]);
            }
            if (counter > 1) {
                do {
                    gadget1 = randomInt(-1, 5);
                } while (gadget1 == carTypes[random][3] || gadget1 == gadget0);
            }
            addRacer(random, false, i + 1, carTypes[random][0], carTypes[random][1], carTypes[random][2], carTypes[random][3], gadget0, gadget1, 1 + i);
            standings[i + 1][0] = (byte) random;
        }
    }

    /**
     * Builds finishOrder, the grid order startRace uses. Row 0 takes the car that placed best, as
     * long as the values in standings column 1 are filled.
     */
    public void sortGrid() {
        if (standings[0][1] == 0 && standings[1][1] == 0) {
            // finishOrder becomes the same array as standings, so the -1 marks below are written
            // into standings too.
            finishOrder = standings;
            if (opponentCount < 3) {
                // Only rows beyond opponentCount are marked empty; for example, with one opponent,
                // rows 2 and 3 get type -1.
                for (int k = 0; k < finishOrder.length; k++) {
                    if (k > opponentCount) {
                        finishOrder[k][0] = -1;
                    }
                }
            }
        }

        else {

            // Here a new array is filled, so standings keeps its own row order.
            finishOrder = new byte[4][2];
            int[] values = new int[standings.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = standings[i][1];

            }
            int[] indexes = new int[standings.length];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = i;
            }
            sort(values, indexes);
            // fill the order from the highest value down
            int j = 0;
            for (int i = values.length - 1; i >= 0; i--) {
                finishOrder[j][0] = standings[indexes[i]][0];
                finishOrder[j][1] = standings[indexes[i]][1];
                j++;
            }
        }
    }

    /**
     * Sets the start coordinates of a racer for the given grid position,
     * depending on the starting tile.
     */
    public void placeRacer(RaceState racer, int position) {
        // A start tile other than 16 to 19, or a position outside 0 to 3, leaves posX and posY
        // unchanged, which is 0 after resetRacers. On tile 16, positions 0 and 1 share y = 72 and
        // positions 2 and 3 share y = 120.
        switch (tileTypes[0]){
            case 16: {
            switch (position) {
                case 0: {
                    racer.x = 72;
                    racer.y = 72;
                    break;
                }
                case 1: {
                    racer.x = 104;
                    racer.y = 72;
                    break;
                }
                case 2: {
                    racer.x = 72;
                    racer.y = 120;
                    break;
                }
                case 3: {
                    racer.x = 104;
                    racer.y = 120;
                    break;
                }
            }
            break;
        }
        case 17: {
            switch (position) {
                case 0: {
                    racer.x = 104;
                    racer.y = 137;
                    break;
                }
                case 1: {
                    racer.x = 72;
                    racer.y = 137;
                    break;
                }
                case 2: {
                    racer.x = 104;
                    racer.y = 88;
                    break;
                }
                case 3: {
                    racer.x = 72;
                    racer.y = 88;
                    break;
                }
            }
            break;
        }
        case 18: {
            switch (position) {
                case 0: {
                    racer.x = 56;
                    racer.y = 120;
                    break;
                }
                case 1: {
                    racer.x = 56;
                    racer.y = 88;
                    break;
                }
                case 2: {
                    racer.x = 104;
                    racer.y = 120;
                    break;
                }
                case 3: {
                    racer.x = 104;
                    racer.y = 88;
                    break;
                }
            }
            break;
        }
        case 19: {
            switch (position) {
                case 0: {
                    racer.x = 121;
                    racer.y = 88;
                    break;
                }
                case 1: {
                    racer.x = 121;
                    racer.y = 120;
                    break;
                }
                case 2: {
                    racer.x = 72;
                    racer.y = 88;
                    break;
                }
                case 3: {
                    racer.x = 72;
                    racer.y = 120;
                    break;
                }
            }
            break;
        }
        }
    }

    /**
     * moveCar runs on every call. speedTimer counts down by one per call and is only re-armed
     * when it reaches 0.
     */
    public void updateRacer(RaceState racer) {
        if (racer.speedTimer == 0) {
            // Speed drops if no state or action timer is running, or if neither the action nor
            // the state is one of the listed values, and in either case only if the racer is not
            // boosting.
            if (((racer.stateTimer == 0 && racer.actionTimer == 0)
                    || (racer.action != 5 && racer.state != 4 && racer.action != 0 && racer.action != 3 && racer.action != 2 && racer.state != 1 && racer.state != 5))
                    && !racer.boosting) {
                racer.speedTimer = 75;
                racer.speed--;
                // Reaching 0 clamps speed at 0 and clears speedTimer, so a stopped racer is
                // checked again on the next call instead of waiting 75 calls. For example, speed 1
                // drops to 0 and speedTimer goes back to 0.
                if (racer.speed <= 0) {
                    racer.speed = 0;
                    racer.speedTimer = 0;
                }
            }
            moveCar(racer);
        } else {
            moveCar(racer);
            racer.speedTimer--;
        }

    }

/*
 * Moves one car a step along one of eight directions and, where its track cell calls for it, snaps
 * it onto a fixed line inside the cell before calling rotateLeft or rotateRight. moveCar turns
 * speed into a pixel step and applies it to the car along direction. The player's car also
 * shifts the shared scroll offsets and every opponent the opposite way. The floor type of the
 * car's reference cell then picks the threshold checks, after which advanceRacer runs and the
 * car's 32-pixel sub-cell is worked out again to update its diagonal-alignment state. The scroll
 * offsets and the scratch fields relX, relY, cellX, cellY and subCell are single instance
 * fields shared by every car passed in, so they only describe the car most recently moved.
 */

/*
 * Holds the track scroll state and the per-car movement logic; the cars themselves are RaceState
 * objects passed into moveCar, while the offsets and sub-cell scratch values live here and are
 * overwritten by each call.
 */

    /**
     * Moves the car, applies the floor-type snapping for its direction, calls advanceRacer and
     * then updates diagonal help. A car with speed 0 or below is not moved at all; it can only
     * have speed raised to 1.
     */
    public void moveCar(RaceState car) {
        // A speed of 0 or below skips movement, the floor-type checks, advanceRacer and the
        // sub-cell update alike.
        if (car.speed > 0) {
            // The step is speed + 1. For speed 3 it is 4, doubled below to 8 when the car is
            // not the player's.
            int step = car.speed + 2 - 1;
            // Relative to the track both cases cover 2 * step. An opponent alone moves 2 * step;
            // the player moves step and the track scrolls step the other way. Example: speed 3,
            // north, the player: y drops 4 and mapOffsetY rises 4, so relY drops 8, the same as
            // an opponent moving 8.
            if (!car.isPlayer) {
                step *= 2;
            }
            // Diagonal moves use half the step on each axis, rounded: (step * 10 / 2 + 5) / 10
            switch (car.direction) {
                // direction 0 to 7 runs clockwise from north; any other value moves nothing but
                // still reaches advanceRacer and the sub-cell update below.
                case 0: // north
                    car.y -= step;
                    // mapOffsetY and each opponent's y rise by the same step the car rose, so
                    // opponents keep their place relative to the track while the view follows the
                    // car.
                    if (car.isPlayer) {
                        mapOffsetY += step;
                        for (int racer = 0; racer < opponentCount; racer++) {
                            opponents[racer].y += step;
                        }
                    }
                    // animStep cycles 0, 1, 2, 0 once per moving call; every direction repeats
                    // this.
                    car.animStep++;
                    if (car.animStep >= 3) {
                        car.animStep = 0;
                    }
                    // These sub-cell values come from the moved position, but the floor-type
                    // checks below compare x and y against absolute thresholds instead; all
                    // five fields are overwritten after advanceRacer.
                    relX = car.x - (cellOffsets[car.piece][0] + mapOffsetX);
                    relY = car.y - (cellOffsets[car.piece][1] + mapOffsetY);
                    // Integer division truncates toward zero, so relX from -31 to 31 gives 0, and
                    // relX 130 gives 4, which the next check resets to 0.
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    // Example: relX 70 and relY 40 give cellX 2 and cellY 1, so the index is 6.
                    subCell = (byte) (cellY * 4 + cellX);
                    // Thresholds are measured from the cell's screen origin (mapOffsetX +
                    // cellOffsets[id][0], mapOffsetY + cellOffsets[id][1]) at 16, 48, 64, 80, 96 or
                    // 112 pixels. Corrections move the car to 48 or 80, the centres of sub-cell
                    // columns or rows 1 and 2.
                    switch (tileTypes[car.piece]) {
                        case 7:
                            // A car right of origin + 64 is caught once y reaches origin + 80
                            // or less, and its X is pulled onto origin + 80 first. Example: origin
                            // X 200 and x 283 give correction -3, so x becomes 280.
                            if (car.y <= mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 && car.x > mapOffsetX + cellOffsets[car.piece][0] + 64) {
                                // With boosting set, the X snap is skipped and only
                                // rotateLeft runs.
                                if (!car.boosting) {
                                    int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                    car.x += correction;
                                }
                                rotateLeft(car);
                                // This break leaves the floor-type switch, so the left-half check
                                // below is skipped once the right half has matched.
                                break;
                            }
                            // A car left of origin + 64 is caught later, at y origin + 112 or
                            // less, and is moved to X origin + 48. A x of exactly origin + 64
                            // matches neither half.
                            if (car.y <= mapOffsetY + cellOffsets[car.piece][1] + 96 + 16 && car.x < mapOffsetX + cellOffsets[car.piece][0] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                    car.x += correction;
                                }
                                rotateLeft(car);
                            }
                            break;
                        case 11:
                            // Mirror of case 7 with rotateRight: the left half is caught at origin
                            // + 80 and moved to X 48, the right half at origin + 112 and moved to
                            // X 80.
                            if (car.y <= mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 && car.x < mapOffsetX + cellOffsets[car.piece][0] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                    car.x += correction;
                                }
                                rotateRight(car);
                                break;
                            }
                            if (car.y <= mapOffsetY + cellOffsets[car.piece][1] + 96 + 16 && car.x > mapOffsetX + cellOffsets[car.piece][0] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                    car.x += correction;
                                }
                                rotateRight(car);
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 1: // north-east
                    // For step 8 each axis moves (40 + 5) / 10 = 4, and step 5 gives 3, rounding
                    // 2.5 up. Because X and Y change by the same amount in opposite senses, relX +
                    // relY stays fixed along the path.
                    car.y -= (step * 10 / 2 + 5) / 10;
                    car.x += (step * 10 / 2 + 5) / 10;
                    // The scroll goes opposite on both axes: mapOffsetY up and mapOffsetX down, matched
                    // by each opponent.
                    if (car.isPlayer) {
                        mapOffsetY += (step * 10 / 2 + 5) / 10;
                        mapOffsetX -= (step * 10 / 2 + 5) / 10;
                        for (int racer = 0; racer < opponentCount; racer++) {
                            opponents[racer].y += (step * 10 / 2 + 5) / 10;
                            opponents[racer].x -= (step * 10 / 2 + 5) / 10;
                        }
                    }
                    car.animStep++;
                    if (car.animStep >= 3) {
                        car.animStep = 0;
                    }
                    relX = car.x - (cellOffsets[car.piece][0] + mapOffsetX);
                    relY = car.y - (cellOffsets[car.piece][1] + mapOffsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    subCell = (byte) (cellY * 4 + cellX);
                    // Each diagonal direction groups floor types that share one check. The car's X
                    // or Y is held to origin + 80 or 48, and the threshold is wider once
                    // boosting is set.
                    switch (tileTypes[car.piece]) {
                        case 0:
                        case 7:
                        case 12:
                        case 16:
                        case 20:
                            // Without boosting the car is caught as soon as x
                            // passes origin + 80; with it set, only at origin + 96 or beyond.
                            // Either way x goes back to origin + 80. Example: origin 200 and
                            // x 297 give correction -17.
                            if (car.x > mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 && !car.boosting
                                    || car.x >= mapOffsetX + cellOffsets[car.piece][0] + 96 && car.boosting) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                car.x += correction;
                                // This clears boosting and resets motion: speed 0,
                                // speedTimer 0, jumpHeight 0, actionTimer 0 and jumping
                                // off, with facingDirection and boostTimer at -1 and
                                // crashTimer at 12. With speed 0 the next moveCar call moves
                                // nothing. Because jumping is now false, that call does
                                // not restore speed 1 either.
                                if (car.boosting) {
                                    car.boosting = false;
                                    car.facingDirection = -1;
                                    car.boostTimer = -1;
                                    // stateTimer is zeroed and updateStateTimer called only when
                                    // state is neither 2 nor 12; for those two values both
                                    // are left untouched.
                                    if (car.state != 2 && car.state != 12) {
                                        car.stateTimer = 0;
                                        updateStateTimer(car);
                                    }
                                    car.actionTimer = 0;
                                    updateTimers(car);
                                    car.jumping = false;
                                    car.speedTimer = 0;
                                    car.speed = 0;
                                    car.crashTimer = 12;
                                    car.jumpHeight = 0;
                                    car.facingDirection = -1;
                                }
                                // rotateLeft runs after the snap and after any reset, so it sees
                                // boosting false and speed 0 when the reset
                                // happened; changingLane is cleared in both cases.
                                rotateLeft(car);
                                car.changingLane = false;
                            }
                            break;
                        case 3:
                        case 6:
                        case 13:
                        case 19:
                        case 23:
                            // These types call rotateRight on a Y test. A car above origin + 48 is
                            // caught, or only above origin + 32 once boosting is set,
                            // and is pushed down to origin + 48. Example: origin Y 100 and y
                            // 140 give correction 8, so y becomes 148.
                            if (car.y < mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 && !car.boosting
                                    || car.y < mapOffsetY + cellOffsets[car.piece][1] + 32 && car.boosting) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                car.y += correction;
                                // Same reset as the group above, again before the rotation call.
                                if (car.boosting) {
                                    car.boosting = false;
                                    car.facingDirection = -1;
                                    car.boostTimer = -1;
                                    if (car.state != 2 && car.state != 12) {
                                        car.stateTimer = 0;
                                        updateStateTimer(car);
                                    }
                                    car.actionTimer = 0;
                                    updateTimers(car);
                                    car.jumping = false;
                                    car.speedTimer = 0;
                                    car.speed = 0;
                                    car.crashTimer = 12;
                                    car.jumpHeight = 0;
                                    car.facingDirection = -1;
                                }
                                rotateRight(car);
                                car.changingLane = false;
                            }
                            break;
                        case 4:
                            // The first branch catches a car near the top (y at most origin +
                            // 16) with X strictly between origin + 48 and 64. It moves that car to
                            // X 48, clears boosting and changingLane, and sets
                            // facingDirection and boostTimer to -1. The else-if catches
                            // any car past X origin + 80 and moves it back to 80. Neither branch
                            // changes y.
                            if (car.y <= mapOffsetY + cellOffsets[car.piece][1] + 16
                                    && car.x < mapOffsetX + cellOffsets[car.piece][0] + 64
                                    && car.x > mapOffsetX + cellOffsets[car.piece][0] + 32 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                car.x += correction;
                                car.boosting = false;
                                rotateLeft(car);
                                car.changingLane = false;
                                car.facingDirection = -1;
                                car.boostTimer = -1;
                            } else if (car.x > mapOffsetX + cellOffsets[car.piece][0] + 64 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                car.x += correction;
                                rotateLeft(car);
                            }
                            // Runs whatever the branches above did. The first branch already
                            // cleared changingLane, so this check can only follow the else-if or
                            // no branch. It moves an overtaking car to X origin + 48.
                            if (car.changingLane && car.y < mapOffsetY + cellOffsets[car.piece][1] + 64 + 16
                                    && car.x > mapOffsetX + cellOffsets[car.piece][0] + 32 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                car.x += correction;
                                rotateLeft(car);
                                car.changingLane = false;
                            }
                            break;
                        case 8:
                            // Only a car both past X origin + 80 and above Y origin + 16 is
                            // caught; x goes back to origin + 80 before rotateLeft.
                            if (car.x > mapOffsetX + cellOffsets[car.piece][0] + 64 + 16
                                    && car.y < mapOffsetY + cellOffsets[car.piece][1] + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                car.x += correction;
                                rotateLeft(car);
                                car.changingLane = false;
                            }
                            break;
                        case 9:
                            // The test includes X, but the correction is on Y. A car past X origin
                            // + 112 and above Y origin + 48 is pushed down to Y origin + 48 before
                            // rotateRight.
                            if (car.x > mapOffsetX + cellOffsets[car.piece][0] + 96 + 16
                                    && car.y < mapOffsetY + cellOffsets[car.piece][1] + 32 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                car.y += correction;
                                rotateRight(car);
                                car.changingLane = false;
                            }
                            break;
                        case 11:
                            // The first branch has no X condition: any car above origin + 48 is
                            // pushed to Y 48 and rotateRight runs, with changingLane left as is.
                            // The else-if catches a car at or right of X origin + 64 with Y
                            // strictly between 64 and 80. It moves that car to Y origin + 80 and
                            // clears the same fields as case 4's first branch.
                            if (car.y < mapOffsetY + cellOffsets[car.piece][1] + 32 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                car.y += correction;
                                rotateRight(car);
                            } else if (car.x >= mapOffsetX + cellOffsets[car.piece][0] + 64
                                    && car.y > mapOffsetY + cellOffsets[car.piece][1] + 64
                                    && car.y < mapOffsetY + cellOffsets[car.piece][1] + 64 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                car.y += correction;
                                car.boosting = false;
                                rotateRight(car);
                                car.changingLane = false;
                                car.facingDirection = -1;
                                car.boostTimer = -1;
                            }
                            // Follows the same pattern as case 4's overtaking check, but the car
                            // is moved to Y origin + 80 rather than X 48.
                            if (car.changingLane && car.y < mapOffsetY + cellOffsets[car.piece][1] + 64 + 16
                                    && car.x > mapOffsetX + cellOffsets[car.piece][0] + 32 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                car.y += correction;
                                rotateRight(car);
                                car.changingLane = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 2: // east
                    // The player's car moves mapOffsetX and each opponent's x left by the same step.
                    car.x += step;
                    if (car.isPlayer) {
                        mapOffsetX -= step;
                        for (int racer = 0; racer < opponentCount; racer++) {
                            opponents[racer].x -= step;
                        }
                    }
                    car.animStep++;
                    if (car.animStep >= 3) {
                        car.animStep = 0;
                    }
                    relX = car.x - (cellOffsets[car.piece][0] + mapOffsetX);
                    relY = car.y - (cellOffsets[car.piece][1] + mapOffsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    subCell = (byte) (cellY * 4 + cellX);
                    switch (tileTypes[car.piece]) {
                        // The upper half (Y below origin + 64) is caught once x reaches origin
                        // + 16 and moved to Y 48. The lower half (Y above 64) is caught at origin
                        // + 48 and moved to Y 80. The upper check runs first, and its break skips
                        // the lower one.
                        case 4:
                            if (car.x >= mapOffsetX + cellOffsets[car.piece][0] + 16
                                    && car.y < mapOffsetY + cellOffsets[car.piece][1] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                    car.y += correction;
                                }
                                rotateLeft(car);
                                break;
                            }
                            if (car.x >= mapOffsetX + cellOffsets[car.piece][0] + 32 + 16
                                    && car.y > mapOffsetY + cellOffsets[car.piece][1] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                    car.y += correction;
                                }
                                rotateLeft(car);
                            }
                            break;
                        // Mirror of case 4 with rotateRight and swapped timing: the upper half
                        // waits for X origin + 48 and the lower half is caught at origin + 16. A
                        // car at exactly Y origin + 64 matches neither.
                        case 6:
                            if (car.x >= mapOffsetX + cellOffsets[car.piece][0] + 32 + 16
                                    && car.y < mapOffsetY + cellOffsets[car.piece][1] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                    car.y += correction;
                                }
                                rotateRight(car);
                                break;
                            }
                            if (car.x >= mapOffsetX + cellOffsets[car.piece][0] + 16
                                    && car.y > mapOffsetY + cellOffsets[car.piece][1] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                    car.y += correction;
                                }
                                rotateRight(car);
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 3: // south-east
                    // Both coordinates grow by the rounded half step, so relX - relY stays fixed
                    // along the path; the player's car scrolls offsets and opponents up and left.
                    car.y += (step * 10 / 2 + 5) / 10;
                    car.x += (step * 10 / 2 + 5) / 10;
                    if (car.isPlayer) {
                        mapOffsetY -= (step * 10 / 2 + 5) / 10;
                        mapOffsetX -= (step * 10 / 2 + 5) / 10;
                        for (int racer = 0; racer < opponentCount; racer++) {
                            opponents[racer].y -= (step * 10 / 2 + 5) / 10;
                            opponents[racer].x -= (step * 10 / 2 + 5) / 10;
                        }
                    }
                    car.animStep++;
                    if (car.animStep >= 3) {
                        car.animStep = 0;
                    }
                    relX = car.x - (cellOffsets[car.piece][0] + mapOffsetX);
                    relY = car.y - (cellOffsets[car.piece][1] + mapOffsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    subCell = (byte) (cellY * 4 + cellX);
                    switch (tileTypes[car.piece]) {
                        case 1:
                        case 5:
                        case 14:
                        case 17:
                        case 21:
                            // Same X test and reset as the north-east group with rotateLeft, but
                            // this group calls rotateRight.
                            if (car.x > mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 && !car.boosting
                                    || car.x >= mapOffsetX + cellOffsets[car.piece][0] + 96 && car.boosting) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                car.x += correction;
                                if (car.boosting) {
                                    car.boosting = false;
                                    car.facingDirection = -1;
                                    car.boostTimer = -1;
                                    if (car.state != 2 && car.state != 12) {
                                        car.stateTimer = 0;
                                        updateStateTimer(car);
                                    }
                                    car.actionTimer = 0;
                                    updateTimers(car);
                                    car.jumping = false;
                                    car.speedTimer = 0;
                                    car.speed = 0;
                                    car.crashTimer = 12;
                                    car.jumpHeight = 0;
                                    car.facingDirection = -1;
                                }
                                rotateRight(car);
                                car.changingLane = false;
                            }
                            break;
                        case 3:
                        case 4:
                        case 13:
                        case 19:
                        case 23:
                            // Y test: beyond origin + 80 before boosting, or at origin
                            // + 96 and beyond after; y always goes to origin + 80. Example:
                            // origin Y 100 and y 197 with the flag set give correction -17.
                            if (car.y > mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 && !car.boosting
                                    || car.y >= mapOffsetY + cellOffsets[car.piece][1] + 96 && car.boosting) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                car.y += correction;
                                if (car.boosting) {
                                    car.boosting = false;
                                    car.facingDirection = -1;
                                    car.boostTimer = -1;
                                    if (car.state != 2 && car.state != 12) {
                                        car.stateTimer = 0;
                                        updateStateTimer(car);
                                    }
                                    car.actionTimer = 0;
                                    updateTimers(car);
                                    car.jumping = false;
                                    car.speedTimer = 0;
                                    car.speed = 0;
                                    car.crashTimer = 12;
                                    car.jumpHeight = 0;
                                    car.facingDirection = -1;
                                }
                                rotateLeft(car);
                                car.changingLane = false;
                            }
                            break;
                        case 6:
                            // Counterpart of north-east case 4 at the bottom edge. A car with y
                            // at least origin + 112 and X strictly between 48 and 64 is moved to X
                            // 48, with the same fields cleared. Otherwise a car past X origin + 80
                            // goes back to 80. Both branches call rotateRight.
                            if (car.y >= mapOffsetY + cellOffsets[car.piece][1] + 96 + 16
                                    && car.x < mapOffsetX + cellOffsets[car.piece][0] + 64
                                    && car.x > mapOffsetX + cellOffsets[car.piece][0] + 32 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                car.x += correction;
                                car.boosting = false;
                                rotateRight(car);
                                car.changingLane = false;
                                car.facingDirection = -1;
                                car.boostTimer = -1;
                            } else if (car.x > mapOffsetX + cellOffsets[car.piece][0] + 64 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                car.x += correction;
                                rotateRight(car);
                            }
                            // An overtaking car below Y origin + 48 and right of X origin + 48 is
                            // moved to X origin + 48 and has changingLane cleared.
                            if (car.changingLane && car.y > mapOffsetY + cellOffsets[car.piece][1] + 32 + 16
                                    && car.x > mapOffsetX + cellOffsets[car.piece][0] + 32 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                car.x += correction;
                                rotateRight(car);
                                car.changingLane = false;
                            }
                            break;
                        case 9:
                            // At the right edge (x at least origin + 112) with Y strictly
                            // between 48 and 64, the car moves to Y 48 with the fields cleared.
                            // Otherwise a car below Y origin + 80 goes back to 80. Both branches
                            // call rotateLeft.
                            if (car.x >= mapOffsetX + cellOffsets[car.piece][0] + 96 + 16
                                    && car.y < mapOffsetY + cellOffsets[car.piece][1] + 64
                                    && car.y > mapOffsetY + cellOffsets[car.piece][1] + 32 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                car.y += correction;
                                car.boosting = false;
                                rotateLeft(car);
                                car.changingLane = false;
                                car.facingDirection = -1;
                                car.boostTimer = -1;
                            } else if (car.y > mapOffsetY + cellOffsets[car.piece][1] + 64 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                car.y += correction;
                                rotateLeft(car);
                            }
                            // An overtaking car below Y origin + 48 and right of X origin + 48 is
                            // moved to Y origin + 48.
                            if (car.changingLane && car.y > mapOffsetY + cellOffsets[car.piece][1] + 32 + 16
                                    && car.x > mapOffsetX + cellOffsets[car.piece][0] + 32 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                car.y += correction;
                                rotateLeft(car);
                                car.changingLane = false;
                            }
                            break;
                        case 10:
                            // Only a car past X origin + 80 and below Y origin + 112 is caught;
                            // its X goes back to origin + 80.
                            if (car.x > mapOffsetX + cellOffsets[car.piece][0] + 64 + 16
                                    && car.y > mapOffsetY + cellOffsets[car.piece][1] + 96 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                car.x += correction;
                                rotateRight(car);
                                car.changingLane = false;
                            }
                            break;
                        case 11:
                            // A car past X origin + 112 and below Y origin + 80 has its Y pulled
                            // back to origin + 80 before rotateLeft.
                            if (car.x > mapOffsetX + cellOffsets[car.piece][0] + 96 + 16
                                    && car.y > mapOffsetY + cellOffsets[car.piece][1] + 64 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                car.y += correction;
                                rotateLeft(car);
                                car.changingLane = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 4: // south
                    // The player's car moves mapOffsetY and each opponent's y up by the same step.
                    car.y += step;
                    if (car.isPlayer) {
                        mapOffsetY -= step;
                        for (int racer = 0; racer < opponentCount; racer++) {
                            opponents[racer].y -= step;
                        }
                    }
                    car.animStep++;
                    if (car.animStep >= 3) {
                        car.animStep = 0;
                    }
                    relX = car.x - (cellOffsets[car.piece][0] + mapOffsetX);
                    relY = car.y - (cellOffsets[car.piece][1] + mapOffsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    subCell = (byte) (cellY * 4 + cellX);
                    switch (tileTypes[car.piece]) {
                        // The right half (X past origin + 64) is caught once y reaches origin +
                        // 48 and moved to X 80. The left half is caught at origin + 16 and moved
                        // to X 48. The right-half break skips the left check.
                        case 5:
                            if (car.y >= mapOffsetY + cellOffsets[car.piece][1] + 32 + 16
                                    && car.x > mapOffsetX + cellOffsets[car.piece][0] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                    car.x += correction;
                                }
                                rotateRight(car);
                                break;
                            }
                            if (car.y >= mapOffsetY + cellOffsets[car.piece][1] + 16
                                    && car.x < mapOffsetX + cellOffsets[car.piece][0] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                    car.x += correction;
                                }
                                rotateRight(car);
                            }
                            break;
                        // The left half is caught first here, at Y origin + 48, and moved to X 48;
                        // the right half is caught at origin + 16 and moved to X 80. Both call
                        // rotateLeft.
                        case 9:
                            if (car.y >= mapOffsetY + cellOffsets[car.piece][1] + 32 + 16
                                    && car.x < mapOffsetX + cellOffsets[car.piece][0] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                    car.x += correction;
                                }
                                rotateLeft(car);
                                break;
                            }
                            if (car.y >= mapOffsetY + cellOffsets[car.piece][1] + 16
                                    && car.x > mapOffsetX + cellOffsets[car.piece][0] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                    car.x += correction;
                                }
                                rotateLeft(car);
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 5: // south-west
                    // Y grows and X shrinks by the rounded half step, so relX + relY stays fixed
                    // as in north-east.
                    car.y += (step * 10 / 2 + 5) / 10;
                    car.x -= (step * 10 / 2 + 5) / 10;
                    if (car.isPlayer) {
                        mapOffsetY -= (step * 10 / 2 + 5) / 10;
                        mapOffsetX += (step * 10 / 2 + 5) / 10;
                        for (int racer = 0; racer < opponentCount; racer++) {
                            opponents[racer].y -= (step * 10 / 2 + 5) / 10;
                            opponents[racer].x += (step * 10 / 2 + 5) / 10;
                        }
                    }
                    car.animStep++;
                    if (car.animStep >= 3) {
                        car.animStep = 0;
                    }
                    relX = car.x - (cellOffsets[car.piece][0] + mapOffsetX);
                    relY = car.y - (cellOffsets[car.piece][1] + mapOffsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    subCell = (byte) (cellY * 4 + cellX);
                    switch (tileTypes[car.piece]) {
                        case 1:
                        case 9:
                        case 14:
                        case 17:
                        case 21:
                            // X test: left of origin + 48 before boosting, or left of
                            // origin + 32 after; x is pushed right to origin + 48. Example:
                            // origin 200 and x 245 give correction 3.
                            if (car.x < mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 && !car.boosting
                                    || car.x < mapOffsetX + cellOffsets[car.piece][0] + 32 && car.boosting) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                car.x += correction;
                                if (car.boosting) {
                                    car.boosting = false;
                                    car.facingDirection = -1;
                                    car.boostTimer = -1;
                                    if (car.state != 2 && car.state != 12) {
                                        car.stateTimer = 0;
                                        updateStateTimer(car);
                                    }
                                    car.actionTimer = 0;
                                    updateTimers(car);
                                    car.jumping = false;
                                    car.speedTimer = 0;
                                    car.speed = 0;
                                    car.crashTimer = 12;
                                    car.jumpHeight = 0;
                                    car.facingDirection = -1;
                                }
                                rotateLeft(car);
                                car.changingLane = false;
                            }
                            break;
                        case 2:
                        case 8:
                        case 15:
                        case 18:
                        case 22:
                            // Same Y test and reset as the south-east Y group, but with
                            // rotateRight.
                            if (car.y > mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 && !car.boosting
                                    || car.y >= mapOffsetY + cellOffsets[car.piece][1] + 96 && car.boosting) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                car.y += correction;
                                if (car.boosting) {
                                    car.boosting = false;
                                    car.facingDirection = -1;
                                    car.boostTimer = -1;
                                    if (car.state != 2 && car.state != 12) {
                                        car.stateTimer = 0;
                                        updateStateTimer(car);
                                    }
                                    car.actionTimer = 0;
                                    updateTimers(car);
                                    car.jumping = false;
                                    car.speedTimer = 0;
                                    car.speed = 0;
                                    car.crashTimer = 12;
                                    car.jumpHeight = 0;
                                    car.facingDirection = -1;
                                }
                                rotateRight(car);
                                car.changingLane = false;
                            }
                            break;
                        case 5:
                            // At the left edge (x at most origin + 16) with Y strictly between
                            // 48 and 64, the car moves to Y 48, the same fields are cleared and
                            // rotateRight runs. Otherwise a car below Y origin + 80 goes back to
                            // 80.
                            if (car.x <= mapOffsetX + cellOffsets[car.piece][0] + 16
                                    && car.y < mapOffsetY + cellOffsets[car.piece][1] + 64
                                    && car.y > mapOffsetY + cellOffsets[car.piece][1] + 32 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                car.y += correction;
                                car.boosting = false;
                                rotateRight(car);
                                car.changingLane = false;
                                car.facingDirection = -1;
                                car.boostTimer = -1;
                            } else if (car.y > mapOffsetY + cellOffsets[car.piece][1] + 64 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                car.y += correction;
                                rotateRight(car);
                            }
                            // An overtaking car below Y origin + 48 and left of X origin + 80 is
                            // moved to Y origin + 48.
                            if (car.changingLane && car.y > mapOffsetY + cellOffsets[car.piece][1] + 32 + 16
                                    && car.x < mapOffsetX + cellOffsets[car.piece][0] + 64 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                car.y += correction;
                                rotateRight(car);
                                car.changingLane = false;
                            }
                            break;
                        case 6:
                            // A car left of X origin + 48 and below Y origin + 112 is pushed to X
                            // origin + 48 before rotateLeft.
                            if (car.x < mapOffsetX + cellOffsets[car.piece][0] + 32 + 16
                                    && car.y > mapOffsetY + cellOffsets[car.piece][1] + 96 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                car.x += correction;
                                rotateLeft(car);
                                car.changingLane = false;
                            }
                            break;
                        case 7:
                            // A car left of X origin + 16 and below Y origin + 80 has its Y pulled
                            // back to origin + 80 before rotateRight.
                            if (car.x < mapOffsetX + cellOffsets[car.piece][0] + 16
                                    && car.y > mapOffsetY + cellOffsets[car.piece][1] + 64 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                car.y += correction;
                                rotateRight(car);
                                car.changingLane = false;
                            }
                            break;
                        case 10:
                            // Any car left of X origin + 48 is pushed to 48 before rotateLeft.
                            // Otherwise, a car at the bottom (Y at least origin + 112) with X
                            // strictly between 64 and 80 is moved to X 80, and
                            // boosting, changingLane, facingDirection and
                            // boostTimer are cleared.
                            if (car.x < mapOffsetX + cellOffsets[car.piece][0] + 32 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                car.x += correction;
                                rotateLeft(car);
                            } else if (car.y >= mapOffsetY + cellOffsets[car.piece][1] + 96 + 16
                                    && car.x > mapOffsetX + cellOffsets[car.piece][0] + 64
                                    && car.x < mapOffsetX + cellOffsets[car.piece][0] + 64 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                car.x += correction;
                                car.boosting = false;
                                rotateLeft(car);
                                car.changingLane = false;
                                car.facingDirection = -1;
                                car.boostTimer = -1;
                            }
                            // An overtaking car below Y origin + 48 and left of X origin + 80 is
                            // moved to X origin + 80.
                            if (car.changingLane && car.y > mapOffsetY + cellOffsets[car.piece][1] + 32 + 16
                                    && car.x < mapOffsetX + cellOffsets[car.piece][0] + 64 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                car.x += correction;
                                rotateLeft(car);
                                car.changingLane = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 6: // west
                    // The player's car moves mapOffsetX and each opponent's x right by the same
                    // step.
                    car.x -= step;
                    if (car.isPlayer) {
                        mapOffsetX += step;
                        for (int racer = 0; racer < opponentCount; racer++) {
                            opponents[racer].x += step;
                        }
                    }
                    car.animStep++;
                    if (car.animStep >= 3) {
                        car.animStep = 0;
                    }
                    relX = car.x - (cellOffsets[car.piece][0] + mapOffsetX);
                    relY = car.y - (cellOffsets[car.piece][1] + mapOffsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    subCell = (byte) (cellY * 4 + cellX);
                    switch (tileTypes[car.piece]) {
                        // The upper half (Y below origin + 64) is caught once x falls to origin
                        // + 112 and moved to Y 48. The lower half is caught at origin + 80 and
                        // moved to Y 80. Both call rotateRight.
                        case 8:
                            if (car.x <= mapOffsetX + cellOffsets[car.piece][0] + 96 + 16
                                    && car.y < mapOffsetY + cellOffsets[car.piece][1] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                    car.y += correction;
                                }
                                rotateRight(car);
                                break;
                            }
                            if (car.x <= mapOffsetX + cellOffsets[car.piece][0] + 64 + 16
                                    && car.y > mapOffsetY + cellOffsets[car.piece][1] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                    car.y += correction;
                                }
                                rotateRight(car);
                            }
                            break;
                        case 10:
                            // Reverse timing with rotateLeft: the upper half is caught at X origin
                            // + 80, the lower half at origin + 112.
                            if (car.x <= mapOffsetX + cellOffsets[car.piece][0] + 64 + 16
                                    && car.y < mapOffsetY + cellOffsets[car.piece][1] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                    car.y += correction;
                                }
                                rotateLeft(car);
                                break;
                            }
                            if (car.x <= mapOffsetX + cellOffsets[car.piece][0] + 96 + 16
                                    && car.y > mapOffsetY + cellOffsets[car.piece][1] + 64) {
                                if (!car.boosting) {
                                    int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                    car.y += correction;
                                }
                                rotateLeft(car);
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 7: // north-west
                    // Both coordinates shrink by the rounded half step, so relX - relY, and with
                    // it the 128 - relX + relY term used after advanceRacer, stays fixed along the
                    // path.
                    car.y -= (step * 10 / 2 + 5) / 10;
                    car.x -= (step * 10 / 2 + 5) / 10;
                    if (car.isPlayer) {
                        mapOffsetY += (step * 10 / 2 + 5) / 10;
                        mapOffsetX += (step * 10 / 2 + 5) / 10;
                        for (int racer = 0; racer < opponentCount; racer++) {
                            opponents[racer].y += (step * 10 / 2 + 5) / 10;
                            opponents[racer].x += (step * 10 / 2 + 5) / 10;
                        }
                    }
                    car.animStep++;
                    if (car.animStep >= 3) {
                        car.animStep = 0;
                    }
                    relX = car.x - (cellOffsets[car.piece][0] + mapOffsetX);
                    relY = car.y - (cellOffsets[car.piece][1] + mapOffsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    subCell = (byte) (cellY * 4 + cellX);
                    switch (tileTypes[car.piece]) {
                        case 0:
                        case 11:
                        case 12:
                        case 16:
                        case 20:
                            // Same X test as the south-west group (left of 48, or left of 32 once
                            // boosting is set), but with rotateRight.
                            if (car.x < mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 && !car.boosting
                                    || car.x < mapOffsetX + cellOffsets[car.piece][0] + 32 && car.boosting) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                car.x += correction;
                                if (car.boosting) {
                                    car.boosting = false;
                                    car.facingDirection = -1;
                                    car.boostTimer = -1;
                                    if (car.state != 2 && car.state != 12) {
                                        car.stateTimer = 0;
                                        updateStateTimer(car);
                                    }
                                    car.actionTimer = 0;
                                    updateTimers(car);
                                    car.jumping = false;
                                    car.speedTimer = 0;
                                    car.speed = 0;
                                    car.crashTimer = 12;
                                    car.jumpHeight = 0;
                                    car.facingDirection = -1;
                                }
                                rotateRight(car);
                                car.changingLane = false;
                            }
                            break;
                        case 2:
                        case 10:
                        case 15:
                        case 18:
                        case 22:
                            // Y test: above origin + 48, or above origin + 32 once
                            // boosting is set. y is pushed down to origin + 48, the
                            // reset runs if the flag was set, and then rotateLeft.
                            if (car.y < mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 && !car.boosting
                                    || car.y < mapOffsetY + cellOffsets[car.piece][1] + 32 && car.boosting) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                car.y += correction;
                                if (car.boosting) {
                                    car.boosting = false;
                                    car.facingDirection = -1;
                                    car.boostTimer = -1;
                                    if (car.state != 2 && car.state != 12) {
                                        car.stateTimer = 0;
                                        updateStateTimer(car);
                                    }
                                    car.actionTimer = 0;
                                    updateTimers(car);
                                    car.jumping = false;
                                    car.speedTimer = 0;
                                    car.speed = 0;
                                    car.crashTimer = 12;
                                    car.jumpHeight = 0;
                                    car.facingDirection = -1;
                                }
                                rotateLeft(car);
                                car.changingLane = false;
                            }
                            break;
                        case 4:
                            // A car left of X origin + 48 and above Y origin + 16 is pushed to X
                            // origin + 48 before rotateRight.
                            if (car.x < mapOffsetX + cellOffsets[car.piece][0] + 32 + 16
                                    && car.y < mapOffsetY + cellOffsets[car.piece][1] + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                car.x += correction;
                                rotateRight(car);
                                car.changingLane = false;
                            }
                            break;
                        case 5:
                            // A car left of X origin + 16 and above Y origin + 48 is pushed to Y
                            // origin + 48 before rotateLeft.
                            if (car.x < mapOffsetX + cellOffsets[car.piece][0] + 16
                                    && car.y < mapOffsetY + cellOffsets[car.piece][1] + 32 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                car.y += correction;
                                rotateLeft(car);
                                car.changingLane = false;
                            }
                            break;
                        case 7:
                            // At the left edge (X at most origin + 16) with Y strictly between 64
                            // and 80, the car moves to Y 80 and the same fields are cleared.
                            // Otherwise a car above Y origin + 48 is pushed to 48.
                            if (car.x <= mapOffsetX + cellOffsets[car.piece][0] + 16
                                    && car.y > mapOffsetY + cellOffsets[car.piece][1] + 64
                                    && car.y < mapOffsetY + cellOffsets[car.piece][1] + 64 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                car.y += correction;
                                car.boosting = false;
                                rotateLeft(car);
                                car.changingLane = false;
                                car.facingDirection = -1;
                                car.boostTimer = -1;
                            } else if (car.y < mapOffsetY + cellOffsets[car.piece][1] + 32 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 32 + 16 - car.y;
                                car.y += correction;
                                rotateLeft(car);
                            }
                            // An overtaking car above Y origin + 80 and left of X origin + 80 is
                            // moved to Y origin + 80.
                            if (car.changingLane && car.y < mapOffsetY + cellOffsets[car.piece][1] + 64 + 16
                                    && car.x < mapOffsetX + cellOffsets[car.piece][0] + 64 + 16) {
                                int correction = mapOffsetY + cellOffsets[car.piece][1] + 64 + 16 - car.y;
                                car.y += correction;
                                rotateLeft(car);
                                car.changingLane = false;
                            }
                            break;
                        case 8:
                            // Any car left of X origin + 48 goes to 48 before rotateRight.
                            // Otherwise, a car at the top (Y at most origin + 16) with X strictly
                            // between 64 and 80 goes to X 80, with boosting,
                            // changingLane, facingDirection and boostTimer cleared.
                            if (car.x < mapOffsetX + cellOffsets[car.piece][0] + 32 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 32 + 16 - car.x;
                                car.x += correction;
                                rotateRight(car);
                            } else if (car.y <= mapOffsetY + cellOffsets[car.piece][1] + 16
                                    && car.x > mapOffsetX + cellOffsets[car.piece][0] + 64
                                    && car.x < mapOffsetX + cellOffsets[car.piece][0] + 64 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                car.x += correction;
                                car.boosting = false;
                                rotateRight(car);
                                car.changingLane = false;
                                car.facingDirection = -1;
                                car.boostTimer = -1;
                            }
                            // An overtaking car above Y origin + 80 and left of X origin + 80 is
                            // moved to X origin + 80.
                            if (car.changingLane && car.y < mapOffsetY + cellOffsets[car.piece][1] + 64 + 16
                                    && car.x < mapOffsetX + cellOffsets[car.piece][0] + 64 + 16) {
                                int correction = mapOffsetX + cellOffsets[car.piece][0] + 64 + 16 - car.x;
                                car.x += correction;
                                rotateRight(car);
                                car.changingLane = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // advanceRacer runs after any snap and rotation and before the sub-cell update, so the
            // values computed next describe the car as it stands once advanceRacer returns.
            advanceRacer(car);
            // Index of the 32-pixel sub-cell (4x4 grid) the car is in within its track cell
            relX = car.x - (cellOffsets[car.piece][0] + mapOffsetX);
            relY = car.y - (cellOffsets[car.piece][1] + mapOffsetY);
            cellX = (byte) (relX / 32);
            cellY = (byte) (relY / 32);
            // Only the upper bound is clamped. A relX below -31 gives a negative column, and so a
            // subCell outside 0 to 15.
            if (cellX > 3) {
                cellX = 0;
            }
            if (cellY > 3) {
                cellY = 0;
            }
            subCell = (byte) (cellY * 4 + cellX);
            // Runs only while jumping is set and takeoffCell holds a sub-cell the car has
            // just left; -1 in takeoffCell means the car has already settled.
            if (car.jumping && car.takeoffCell != subCell && car.takeoffCell != -1) {
                // Along directions 1 and 5 relX + relY is constant, and along 3 and 7 so is 128 -
                // relX + relY. The test asks whether (relX + relY + 2) / 2 or (128 - relX + relY +
                // 1) / 2 is a multiple of 8, which only happens on diagonals spaced 16 pixels
                // apart. Example: direction 1, relX 40 and relY 70 give 112 / 2 = 56 and 56 % 8 =
                // 0, so the car settles. relX 44 gives 58, and 58 % 8 = 2.
                if (!car.jumpExtended && ((car.direction == 1 || car.direction == 5) && (relX + 1 + relY + 1) / 2 % 8 != 0
                        || (car.direction == 3 || car.direction == 7) && (128 - relX + relY + 1) / 2 % 8 != 0)) {
                    // Off the 16-pixel diagonal on the first sub-cell change: jumpExtended
                    // stops this from happening twice, and takeoffCell moves to the new sub-cell
                    // so the next change is judged again.
                    car.jumpExtended = true;
                    car.takeoffCell = subCell;
                } else {
                    // On a matching diagonal, or on the second sub-cell change, takeoffCell
                    // becomes -1 and the current sub-cell is recorded in landingCell. The check
                    // below cannot fire in this same call, because landingCell now equals
                    // subCell.
                    car.takeoffCell = -1;
                    car.landingCell = subCell;
                }
            }
            // Once settled, moving into any other sub-cell ends diagonal help: landingCell goes to
            // -1 and jumping, jumpHeight and jumpExtended are reset. While
            // takeoffCell stays -1 this runs on each later call whose sub-cell differs, clearing
            // the same fields again.
            if (car.takeoffCell == -1 && car.landingCell != subCell) {
                car.landingCell = -1;
                car.jumping = false;
                car.jumpHeight = 0;
                car.jumpExtended = false;
            }
        } else if (car.jumping) {
            // A stopped car still in diagonal help gets speed 1 but does not move in this call.
            // On the next call its step is 2, doubled to 4 for an opponent, or 2 per axis when the
            // direction is diagonal.
            car.speed = 1;
        }
    }

/*
 * Moves racers along a track made of 128-pixel square pieces, with piece indexing tileTypes,
 * cellOffsets and crossingLinks. advanceRacer is the step for one racer: it compares the racer's x
 * and y with the current piece's bounds, moves piece forward, back or to a linked piece, and
 * refreshes that racer's cellRules row through updateLaneRules. In control mode 0 it then forces
 * the heading into the range the new piece allows. rotateRight and rotateLeft change the heading
 * one of eight steps at a time, queue the turn while the direction is locked, and for the racer
 * with isPlayer slide the shared left, maxX, minY and bottom bounds. Each forward step by the
 * player lowers the shared crashCount.
 */

	/**
	 * Adds one to direction, wrapping 7 to 0. If the direction is locked, the new heading goes to
	 * facingDirection and direction is put back: for example, a locked racer heading 3 keeps 3
	 * and gets facingDirection 4.
	 */
	public void rotateRight(RaceState racer) {
		byte previousDir = racer.direction;
		racer.direction++;
		if (racer.direction > 7) {
			racer.direction = 0;
		}
		// Any current target is dropped: both target cells set to -1, the timer to 0 and the
		// reached flag to false.
		if (racer.jumping) {
			racer.takeoffCell = -1;
			racer.landingCell = -1;
			racer.jumping = false;
			racer.jumpHeight = 0;
			racer.jumpExtended = false;
		}
		// While the direction is locked, the turn is only queued.
		if (racer.boosting) {
			racer.facingDirection = racer.direction;
			racer.direction = previousDir;
		} else if (racer.isPlayer && racer.piece != tileTypes.length - 1) {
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
		if (racer.jumping) {
			racer.takeoffCell = -1;
			racer.landingCell = -1;
			racer.jumping = false;
			racer.jumpHeight = 0;
			racer.jumpExtended = false;
		}
		if (racer.boosting) {
			racer.facingDirection = racer.direction;
			racer.direction = previousDir;
		} else if (racer.isPlayer && racer.piece != tileTypes.length - 1) {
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
		switch (tileTypes[racer.piece]) {
		case 0:
		case 4:
		case 8:
		case 20:
			if (racer.y < mapOffsetY + cellOffsets[racer.piece][1]) {
				racer.piece++;
				// furthestPiece only grows when the racer reaches the piece just past it. With
				// best 5, moving from 4 to 5 leaves it at 5; moving from 5 to 6 raises it to 6.
				if (racer.furthestPiece + 1 == racer.piece) {
					racer.furthestPiece = racer.piece;
				}
				updateLaneRules(racer);
				// Every piece change clears trapCell to -1, alongside refreshing the lane rules.
				racer.trapCell = -1;
				updateCatchUp(racer);
				// Only the player's forward steps lower crashCount, and from 0 it stays 0.
				if (racer == player) {
					crashCount--;
					if (crashCount < 0) {
						crashCount = 0;
					}
				}
			} else {
				// Leaving by the bottom, left or right edge counts as going back. This path calls
				// no updateCatchUp and never touches furthestPiece.
				if (
					racer.y > mapOffsetY + cellOffsets[racer.piece][1] + 128 - 1 ||
					racer.x < mapOffsetX + cellOffsets[racer.piece][0] ||
					racer.x > mapOffsetX + cellOffsets[racer.piece][0] + 128 - 1
				) {
					racer.piece--;
					if (racer.piece < 0) {
						racer.piece = 0;
					}
					updateLaneRules(racer);
					racer.trapCell = -1;
				}
			}
			break;
		// Types 1, 6, 10 and 21 exit through the bottom. For example, with mapOffsetY and the piece's
		// y offset both 0, the racer advances once y passes 127.
		case 1:
		case 6:
		case 10:
		case 21:
			if (racer.y > mapOffsetY + cellOffsets[racer.piece][1] + 128 - 1) {
				racer.piece++;
				if (racer.furthestPiece + 1 == racer.piece) {
					racer.furthestPiece = racer.piece;
				}
				updateLaneRules(racer);
				racer.trapCell = -1;
				updateCatchUp(racer);
				if (racer == player) {
					crashCount--;
					if (crashCount < 0) {
						crashCount = 0;
					}
				}
			} else {
				if (
					racer.y < mapOffsetY + cellOffsets[racer.piece][1] ||
					racer.x < mapOffsetX + cellOffsets[racer.piece][0] ||
					racer.x > mapOffsetX + cellOffsets[racer.piece][0] + 128 - 1
				) {
					racer.piece--;
					if (racer.piece < 0) {
						racer.piece = 0;
					}
					updateLaneRules(racer);
					racer.trapCell = -1;
				}
			}
			break;
		// Types 2, 5, 7 and 22 exit through the left edge; leaving by the right, top or bottom
		// steps back.
		case 2:
		case 5:
		case 7:
		case 22:
			if (racer.x < mapOffsetX + cellOffsets[racer.piece][0]) {
				racer.piece++;
				if (racer.furthestPiece + 1 == racer.piece) {
					racer.furthestPiece = racer.piece;
				}
				updateLaneRules(racer);
				racer.trapCell = -1;
				updateCatchUp(racer);
				if (racer == player) {
					crashCount--;
					if (crashCount < 0) {
						crashCount = 0;
					}
				}
			} else {
				if (
					racer.x > mapOffsetX + cellOffsets[racer.piece][0] + 128 - 1 ||
					racer.y < mapOffsetY + cellOffsets[racer.piece][1] ||
					racer.y > mapOffsetY + cellOffsets[racer.piece][1] + 128 - 1
				) {
					racer.piece--;
					if (racer.piece < 0) {
						racer.piece = 0;
					}
					updateLaneRules(racer);
					racer.trapCell = -1;
				}
			}
			break;
		// Types 3, 9, 11 and 23 exit through the right edge; leaving by the left, top or bottom
		// steps back.
		case 3:
		case 9:
		case 11:
		case 23:
			if (racer.x > mapOffsetX + cellOffsets[racer.piece][0] + 128 - 1) {
				racer.piece++;
				if (racer.furthestPiece + 1 == racer.piece) {
					racer.furthestPiece = racer.piece;
				}
				updateLaneRules(racer);
				racer.trapCell = -1;
				updateCatchUp(racer);
				if (racer == player) {
					crashCount--;
					if (crashCount < 0) {
						crashCount = 0;
					}
				}
			} else {
				if (
					racer.x < mapOffsetX + cellOffsets[racer.piece][0] ||
					racer.y < mapOffsetY + cellOffsets[racer.piece][1] ||
					racer.y > mapOffsetY + cellOffsets[racer.piece][1] + 128 - 1
				) {
					racer.piece--;
					if (racer.piece < 0) {
						racer.piece = 0;
					}
					updateLaneRules(racer);
					racer.trapCell = -1;
				}
			}
			break;
		case 15:
		case 14:
		case 13:
		case 12:
			// Crossing tiles: the exit side decides whether to advance, go back or jump to the linked piece.
			if (racer.y < mapOffsetY + cellOffsets[racer.piece][1]) {
				// Going up advances on type 12 and steps back on type 14, while types 13 and 15
				// jump to a linked piece.
				switch (tileTypes[racer.piece]) {
					case 12:
						racer.piece++;
						if (racer.furthestPiece + 1 == racer.piece) {
							racer.furthestPiece = racer.piece;
						}
						updateLaneRules(racer);
						racer.trapCell = -1;
						updateCatchUp(racer);
						if (racer == player) {
							crashCount--;
							if (crashCount < 0) {
								crashCount = 0;
							}
						}
						break;
					case 14:
						racer.piece--;
						if (racer.piece < 0) {
							racer.piece = 0;
						}
						updateLaneRules(racer);
						racer.trapCell = -1;
						break;
					case 13:
					case 15:
						// The jump picks crossingLinks entry [0] when the piece after entry [0] is
						// type 14, and entry [1] otherwise. Unlike the other steps, a jump leaves
						// trapCell, furthestPiece and crashCount unchanged and calls no
						// updateCatchUp.
						if (tileTypes[crossingLinks[racer.piece][0] + 1] == 14) {
							racer.piece = crossingLinks[racer.piece][0];
							updateLaneRules(racer);
						} else {
							racer.piece = crossingLinks[racer.piece][1];
							updateLaneRules(racer);
						}
						break;
				}
			} else {
				// Going down mirrors the top exit: 12 steps back, 14 advances, and 13 or 15 take
				// the other link from the one the top exit would pick.
				if (racer.y > mapOffsetY + cellOffsets[racer.piece][1] + 128 - 1) {
					switch(tileTypes[racer.piece]) {
						case 12:
							racer.piece--;
							if (racer.piece < 0) {
								racer.piece = 0;
							}
							updateLaneRules(racer);
							racer.trapCell = -1;
							break;
						case 14:
							racer.piece++;
							if (racer.furthestPiece + 1 == racer.piece) {
								racer.furthestPiece = racer.piece;
							}
							updateLaneRules(racer);
							racer.trapCell = -1;
							updateCatchUp(racer);
							if (racer == player) {
								crashCount--;
								if (crashCount < 0) {
									crashCount = 0;
								}
							}
							break;
						case 13:
						case 15:
							if (tileTypes[crossingLinks[racer.piece][0] + 1] == 14) {
								racer.piece = crossingLinks[racer.piece][1];
								updateLaneRules(racer);
							} else {
								racer.piece = crossingLinks[racer.piece][0];
								updateLaneRules(racer);
							}
							break;
					}
				} else {
					// Sideways exits swap the roles: 13 and 15 step along the track, while 12 and
					// 14 jump. The jump chooses by whether the piece after link [0] is type 13.
					if (racer.x < mapOffsetX + cellOffsets[racer.piece][0]) {
						switch (tileTypes[racer.piece]) {
							case 12:
							case 14:
								if (tileTypes[crossingLinks[racer.piece][0] + 1] == 13) {
									racer.piece = crossingLinks[racer.piece][0];
									updateLaneRules(racer);
								} else {
									racer.piece = crossingLinks[racer.piece][1];
									updateLaneRules(racer);
								}
								break;
							case 13:
								racer.piece--;
								if (racer.piece < 0) {
									racer.piece = 0;
								}
								updateLaneRules(racer);
								racer.trapCell = -1;
								break;
							case 15:
								racer.piece++;
								if (racer.furthestPiece + 1 == racer.piece) {
									racer.furthestPiece = racer.piece;
								}
								updateLaneRules(racer);
								racer.trapCell = -1;
								updateCatchUp(racer);
								if (racer == player) {
									crashCount--;
									if (crashCount < 0) {
										crashCount = 0;
									}
								}
								break;
						}
					} else {
						// Going right, 13 advances and 15 steps back. Types 12 and 14 take the
						// opposite link to the one the left exit picks.
						if (racer.x > mapOffsetX + cellOffsets[racer.piece][0] + 128 - 1) {
							switch (tileTypes[racer.piece]) {
								case 12:
								case 14:
									if (tileTypes[crossingLinks[racer.piece][0] + 1] == 13) {
										racer.piece = crossingLinks[racer.piece][1];
										updateLaneRules(racer);
									} else {
										racer.piece = crossingLinks[racer.piece][0];
										updateLaneRules(racer);
									}
									break;
								case 13:
									racer.piece++;
									if (racer.furthestPiece + 1 == racer.piece) {
										racer.furthestPiece = racer.piece;
									}
									updateLaneRules(racer);
									racer.trapCell = -1;
									updateCatchUp(racer);
									if (racer == player) {
										crashCount--;
										if (crashCount < 0) {
											crashCount = 0;
										}
									}
									break;
								case 15:
									racer.piece--;
									if (racer.piece < 0) {
										racer.piece = 0;
									}
									updateLaneRules(racer);
									racer.trapCell = -1;
									break;
							}

						}

					}
				}
			}
			break;
		// Types 16 to 19 only test their advancing edge, and measure it from mapOffsetY or mapOffsetX
		// alone, without the piece's cellOffsets entry. They have no backward step.
		case 16:
			if (racer.y < mapOffsetY) {
				racer.piece++;
				if (racer.furthestPiece + 1 == racer.piece) {
					racer.furthestPiece = racer.piece;
				}
				updateLaneRules(racer);
				racer.trapCell = -1;
				updateCatchUp(racer);
				if (racer == player) {
					crashCount--;
					if (crashCount < 0) {
						crashCount = 0;
					}
				}
			}
			break;
		case 17:
			// Types 17 and 19 compare against origin + 128, one pixel past the + 127 used for the
			// other types.
			if (racer.y > mapOffsetY + 128) {
				racer.piece++;
				if (racer.furthestPiece + 1 == racer.piece) {
					racer.furthestPiece = racer.piece;
				}
				updateLaneRules(racer);
				racer.trapCell = -1;
				updateCatchUp(racer);
				if (racer == player) {
					crashCount--;
					if (crashCount < 0) {
						crashCount = 0;
					}
				}
			}
			break;
		case 18:
			if (racer.x < mapOffsetX) {
				racer.piece++;
				if (racer.furthestPiece + 1 == racer.piece) {
					racer.furthestPiece = racer.piece;
				}
				updateLaneRules(racer);
				racer.trapCell = -1;
				updateCatchUp(racer);
				if (racer == player) {
					crashCount--;
					if (crashCount < 0) {
						crashCount = 0;
					}
				}
			}
			break;
		case 19:
			if (racer.x > mapOffsetX + 128) {
				racer.piece++;
				if (racer.furthestPiece + 1 == racer.piece) {
					racer.furthestPiece = racer.piece;
				}
				updateLaneRules(racer);
				racer.trapCell = -1;
				updateCatchUp(racer);
				if (racer == player) {
					crashCount--;
					if (crashCount < 0) {
						crashCount = 0;
					}
				}
			}
			break;
		}


		// Keep the direction within the ones the current tile allows.
		if (racer.finishPlace == 0) {
			switch (tileTypes[racer.piece]) {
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
		for (int i=0; i < cellRules[racer.racerNumber].length; i++) {
			cellRules[racer.racerNumber][i] = -1;
		}
		switch (tileTypes[racer.piece]) {
		case 0:
		case 1:
			cellRules[racer.racerNumber][0] = 3;   cellRules[racer.racerNumber][1] = -1; cellRules[racer.racerNumber][2] = (byte)-1; cellRules[racer.racerNumber][3] = 3;
			cellRules[racer.racerNumber][4] = 3;   cellRules[racer.racerNumber][5] = -1; cellRules[racer.racerNumber][6] = (byte)-1; cellRules[racer.racerNumber][7] = 3;
			cellRules[racer.racerNumber][8] = 3;   cellRules[racer.racerNumber][9] = -1; cellRules[racer.racerNumber][10] = (byte)-1; cellRules[racer.racerNumber][11] = 3;
			cellRules[racer.racerNumber][12] = 3;  cellRules[racer.racerNumber][13] = -1; cellRules[racer.racerNumber][14] = (byte)-1; cellRules[racer.racerNumber][15] = 3;
			break;
		case 2:
		case 3:
			cellRules[racer.racerNumber][0] = 1;   cellRules[racer.racerNumber][1] = 1; cellRules[racer.racerNumber][2] = 1; cellRules[racer.racerNumber][3] = 1;
			cellRules[racer.racerNumber][4] = -1;   cellRules[racer.racerNumber][5] = (byte)-1; cellRules[racer.racerNumber][6] = (byte)-1; cellRules[racer.racerNumber][7] = (byte)-1;
			cellRules[racer.racerNumber][8] = -1;   cellRules[racer.racerNumber][9] = (byte)-1; cellRules[racer.racerNumber][10] = (byte)-1; cellRules[racer.racerNumber][11] = (byte)-1;
			cellRules[racer.racerNumber][12] = 1;  cellRules[racer.racerNumber][13] = 1; cellRules[racer.racerNumber][14] = 1; cellRules[racer.racerNumber][15] = 1;
			break;
		case 4:
		case 5:
			cellRules[racer.racerNumber][0] = 0;   cellRules[racer.racerNumber][1] = -1; cellRules[racer.racerNumber][2] = (byte)-1; cellRules[racer.racerNumber][3] = 3;
			cellRules[racer.racerNumber][4] = -1;   cellRules[racer.racerNumber][5] = (byte)-1; cellRules[racer.racerNumber][6] = (byte)-1; cellRules[racer.racerNumber][7] = 3;
			cellRules[racer.racerNumber][8] = -1;   cellRules[racer.racerNumber][9] = (byte)-1; cellRules[racer.racerNumber][10] = (byte)-1; cellRules[racer.racerNumber][11] = 4;
			cellRules[racer.racerNumber][12] = 1;  cellRules[racer.racerNumber][13] = 1; cellRules[racer.racerNumber][14] = 4; cellRules[racer.racerNumber][15] = -1;
			break;
		case 6:
		case 7:
			cellRules[racer.racerNumber][0] = 1;   cellRules[racer.racerNumber][1] = 1; cellRules[racer.racerNumber][2] = 2; cellRules[racer.racerNumber][3] = -1;
			cellRules[racer.racerNumber][4] = -1;   cellRules[racer.racerNumber][5] = (byte)-1; cellRules[racer.racerNumber][6] = (byte)-1; cellRules[racer.racerNumber][7] = 2;
			cellRules[racer.racerNumber][8] = -1;   cellRules[racer.racerNumber][9] = (byte)-1; cellRules[racer.racerNumber][10] = (byte)-1; cellRules[racer.racerNumber][11] = 3;
			cellRules[racer.racerNumber][12] = 0;  cellRules[racer.racerNumber][13] = -1; cellRules[racer.racerNumber][14] = (byte)-1; cellRules[racer.racerNumber][15] = 3;
			break;
		case 8:
		case 9:
			cellRules[racer.racerNumber][0] = 3;   cellRules[racer.racerNumber][1] = -1; cellRules[racer.racerNumber][2] = (byte)-1; cellRules[racer.racerNumber][3] = 0;
			cellRules[racer.racerNumber][4] = 3;   cellRules[racer.racerNumber][5] = -1; cellRules[racer.racerNumber][6] = (byte)-1; cellRules[racer.racerNumber][7] = (byte)-1;
			cellRules[racer.racerNumber][8] = 2;   cellRules[racer.racerNumber][9] = -1; cellRules[racer.racerNumber][10] = (byte)-1; cellRules[racer.racerNumber][11] = (byte)-1;
			cellRules[racer.racerNumber][12] = -1;  cellRules[racer.racerNumber][13] = 2; cellRules[racer.racerNumber][14] = 1; cellRules[racer.racerNumber][15] = 1;
			break;
		case 10:
		case 11:
			cellRules[racer.racerNumber][0] = -1;   cellRules[racer.racerNumber][1] = 4; cellRules[racer.racerNumber][2] = 1; cellRules[racer.racerNumber][3] = 1;
			cellRules[racer.racerNumber][4] = 4;   cellRules[racer.racerNumber][5] = -1; cellRules[racer.racerNumber][6] = (byte)-1; cellRules[racer.racerNumber][7] = (byte)-1;
			cellRules[racer.racerNumber][8] = 3;   cellRules[racer.racerNumber][9] = -1; cellRules[racer.racerNumber][10] = (byte)-1; cellRules[racer.racerNumber][11] = (byte)-1;
			cellRules[racer.racerNumber][12] = 3;  cellRules[racer.racerNumber][13] = -1; cellRules[racer.racerNumber][14] = (byte)-1; cellRules[racer.racerNumber][15] = 0;
			break;
		// All four crossing types share one row, which sets only entries 0, 3, 12 and 15, each to
		// 0.
		case 12:
		case 13:
		case 14:
		case 15:
			cellRules[racer.racerNumber][0] = 0;   cellRules[racer.racerNumber][1] = -1; cellRules[racer.racerNumber][2] = (byte)-1; cellRules[racer.racerNumber][3] = 0;
			cellRules[racer.racerNumber][4] = -1;   cellRules[racer.racerNumber][5] = (byte)-1; cellRules[racer.racerNumber][6] = (byte)-1; cellRules[racer.racerNumber][7] = (byte)-1;
			cellRules[racer.racerNumber][8] = -1;   cellRules[racer.racerNumber][9] = (byte)-1; cellRules[racer.racerNumber][10] = (byte)-1; cellRules[racer.racerNumber][11] = (byte)-1;
			cellRules[racer.racerNumber][12] = 0;  cellRules[racer.racerNumber][13] = -1; cellRules[racer.racerNumber][14] = (byte)-1; cellRules[racer.racerNumber][15] = 0;
			break;
		// Types 16 to 23 pair across their groups (16 with 21, 17 with 20, 18 with 23, 19 with
		// 22), unlike the neighbouring pairs used for types 0 to 11.
		case 16:
		case 21:
			cellRules[racer.racerNumber][0] = 3;   cellRules[racer.racerNumber][1] = -1; cellRules[racer.racerNumber][2] = (byte)-1; cellRules[racer.racerNumber][3] = 3;
			cellRules[racer.racerNumber][4] = 3;   cellRules[racer.racerNumber][5] = -1; cellRules[racer.racerNumber][6] = (byte)-1; cellRules[racer.racerNumber][7] = 3;
			cellRules[racer.racerNumber][8] = 2;   cellRules[racer.racerNumber][9] = -1; cellRules[racer.racerNumber][10] = (byte)-1; cellRules[racer.racerNumber][11] = 4;
			cellRules[racer.racerNumber][12] = -1;  cellRules[racer.racerNumber][13] = 2; cellRules[racer.racerNumber][14] = 4; cellRules[racer.racerNumber][15] = (byte)-1;
			break;
		case 17:
		case 20:
			cellRules[racer.racerNumber][0] = -1;   cellRules[racer.racerNumber][1] = 4; cellRules[racer.racerNumber][2] = 2; cellRules[racer.racerNumber][3] = (byte)-1;
			cellRules[racer.racerNumber][4] = 4;   cellRules[racer.racerNumber][5] = -1; cellRules[racer.racerNumber][6] = (byte)-1; cellRules[racer.racerNumber][7] = 2;
			cellRules[racer.racerNumber][8] = 3;   cellRules[racer.racerNumber][9] = -1; cellRules[racer.racerNumber][10] = (byte)-1; cellRules[racer.racerNumber][11] = 3;
			cellRules[racer.racerNumber][12] = 3;  cellRules[racer.racerNumber][13] = -1; cellRules[racer.racerNumber][14] = (byte)-1; cellRules[racer.racerNumber][15] = 3;
			break;
		case 18:
		case 23:
			cellRules[racer.racerNumber][0] = 1;   cellRules[racer.racerNumber][1] = 1; cellRules[racer.racerNumber][2] = 2; cellRules[racer.racerNumber][3] = -1;
			cellRules[racer.racerNumber][4] = -1;   cellRules[racer.racerNumber][5] = (byte)-1; cellRules[racer.racerNumber][6] = (byte)-1; cellRules[racer.racerNumber][7] = 2;
			cellRules[racer.racerNumber][8] = -1;   cellRules[racer.racerNumber][9] = (byte)-1; cellRules[racer.racerNumber][10] = (byte)-1; cellRules[racer.racerNumber][11] = 4;
			cellRules[racer.racerNumber][12] = 1;  cellRules[racer.racerNumber][13] = 1; cellRules[racer.racerNumber][14] = 4; cellRules[racer.racerNumber][15] = -1;
			break;
		case 19:
		case 22:
			cellRules[racer.racerNumber][0] = -1;   cellRules[racer.racerNumber][1] = 4; cellRules[racer.racerNumber][2] = 1; cellRules[racer.racerNumber][3] = 1;
			cellRules[racer.racerNumber][4] = 4;   cellRules[racer.racerNumber][5] = -1; cellRules[racer.racerNumber][6] = (byte)-1; cellRules[racer.racerNumber][7] = (byte)-1;
			cellRules[racer.racerNumber][8] = 2;   cellRules[racer.racerNumber][9] = -1; cellRules[racer.racerNumber][10] = (byte)-1; cellRules[racer.racerNumber][11] = (byte)-1;
			cellRules[racer.racerNumber][12] = -1;  cellRules[racer.racerNumber][13] = 2; cellRules[racer.racerNumber][14] = 1; cellRules[racer.racerNumber][15] = 1;
			break;
		}
	}

/*
 * Resolves a racer's collisions with the walls of its current track tile and changes the racer's
 * state to match. applyCellRules turns the position in RaceState (x, y) into an offset from
 * the tile's top-left corner, which is cellOffsets[piece] plus mapOffsetX and mapOffsetY. That offset
 * picks one of 16 cells of 32 pixels each in a 128-pixel square. Two passes follow: a diagonal
 * pass keyed by the cell index and gated by tileTypes or cellRules, then a straight-wall pass
 * keyed by the cellRules value of that cell. Both passes read relX, relY and subCell, which are
 * computed once at the start, so the second pass does not see moves made by the first. A hit can
 * change the direction code direction, reset fields through updateStateTimer and updateTimers,
 * rotate the racer, and shift the left/maxX and minY/bottom pairs.
 */

/*
 * The tile tables and bounds pairs are instance state, and so are the scratch values relX, relY,
 * cellX, cellY and subCell, which every call overwrites whichever RaceState is passed in.
 */

	/**
	 * state.piece must be a valid index into cellOffsets and tileTypes, and state.racerNumber into
	 * cellRules, or an ArrayIndexOutOfBoundsException is thrown. The method mutates state in place
	 * and returns nothing. Its results are the new x/y, the direction code direction, and the
	 * fields cleared by a hit.
	 */
	public void applyCellRules(RaceState state)
	{

    //calculate position relative to the tile's top left corner
		relX = state.x - (cellOffsets[state.piece][0] + this.mapOffsetX);
		// Example: if the tile corner after adding mapOffsetX and mapOffsetY is (100, 50) and the racer
		// is at (150, 70), then relX is 50 and relY is 20.
		relY = state.y - (cellOffsets[state.piece][1] + this.mapOffsetY);

		// Integer division truncates toward zero, so offsets 0..31 give 0, 32..63 give 1 and
		// 96..127 give 3. An offset of 128 or more gives 4 or higher, which the next checks
		// handle.
		cellX = (byte)(relX/32);
		cellY = (byte)(relY/32);

    //cells outside the 4x4 grid wrap to 0
		if(cellX > 3)
		{	cellX = 0;}
		// As with cellX, a y offset of 130 gives row 4, which becomes row 0, so the top-row rules
		// are applied to it.
		if(cellY > 3)
		{	cellY = 0;}
    //the final 4x4 array slot position index
		subCell = (byte)(cellY*4 + cellX);

    //corner and diagonal cells: push the racer back across the edge and turn it
		  switch(subCell)
		  {
			  // Top-left corner cell. Its diagonal wall exists only on tile types 4 or 5 and
			  // covers the triangle where relX + relY is at most 31, since the integer average
			  // must stay below 16.
			  case 0:
			  {

				  if(
					  (
						  ((relX + relY)/2) < 16 
						  && 
						  (
							  tileTypes[state.piece] == 4 ||
							  tileTypes[state.piece] == 5)))
				  {
					  // For direction 7 the direction is kept. Only the running fields are reset and
					  // the racer is slid back along the diagonal.
					  if(state.direction == 7)
					  {
						  // updateStateTimer is skipped when state is 2 or 12, so stateTimer keeps its
						  // value in those cases. updateTimers runs every time, after actionTimer
						  // is zeroed.
						  if(state.state != 2 && state.state != 12)
						  {state.stateTimer = 0; this.updateStateTimer(state);}
						  state.actionTimer = 0; this.updateTimers(state);
						  
						  // This group is the full reset used by every hit that keeps the
						  // direction; note that crashTimer goes to 12, not 0, and facingDirection goes to -1.
						  state.jumping = false;
						  state.speedTimer = 0;
						  state.speed = 0;
						  state.crashTimer = 12;
						  state.jumpHeight = 0;
						  state.facingDirection = -1;
						  
						  // Each step adds 1 to both coordinates, which raises the average offset
						  // by exactly 1, and the loop stops once the average exceeds 16. Example:
						  // relX 10 and relY 12 average 11, so six steps run and the racer ends at
						  // 16, 18 (average 17). The condition recomputes the offset from x and
						  // y because the relX and relY fields are now stale.
						  do
						  {
							  ++state.x;
							  ++state.y;
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) 
						  + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) <= 16);
						  
					  }
					  else if(state.direction == 0)
					  {
						  // The speedTimer/speed update applies only when jumping and boosting are both
						  // false, and either stateTimer and actionTimer are both 0 or action and state
						  // avoid every listed value.
						  if(state.jumping == false && 
						  (
						  (state.stateTimer == 0 && state.actionTimer == 0) || 
						  (state.action != 5 && state.state != 4 
						  && state.action != 0 && state.action != 3 
						  && state.action != 2 
						  && state.state != 1 && state.state != 5)) 
						  && state.boosting == false)
						  {
							  // speedTimer is set to 75 and speed is decremented. If speed reaches 0 or
							  // less, both are zeroed. So speed 1 ends at 0 with speedTimer 0, while
							  // speed 3 ends at 2 with speedTimer 75.
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  // Direction 0 turns to 1 whether or not the speedTimer/speed update ran.
						  state.direction = 1;
						  
						  // Same slide-out as for direction 7; it stops once the average offset
						  // passes 16.
						  do
						  {
							  ++state.x;
							  ++state.y;
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) 
						  + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) <= 16);
						  
						  // The horizontal pair moves by -44 (44/132 becomes 0/88), but only when
						  // isPlayer is set and piece is not the last tile index.
						  if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						  {
							  left -= 44;
							  maxX -= 44;
						  }
					  }
					  else if(state.direction == 6)
					  {
						  // Same speedTimer/speed test as for direction 0.
						  if(
                (state.jumping == false && 
							  (
                (state.stateTimer == 0 && state.actionTimer == 0) || 
                (state.action != 5 && state.state != 4 
                && state.action != 0 && state.action != 3 
                && state.action != 2 
                && state.state != 1 && state.state != 5))) 
                && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  // Direction 6 turns to 5.
						  state.direction = 5;
						  
						  do
						  {
							  ++state.x;
							  ++state.y;
							  
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) 
						  + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) <= 16);
						  
						
              // Under the same isPlayer and last-tile condition, the vertical pair moves by -52
              // (104/208 becomes 52/156).
              if(
                state.isPlayer == true && 
                state.piece != (tileTypes.length - 1))
						  {
							  minY -= 52;
							  bottom -= 52;
						  }
						  
					  }
				  }
			  
			  // Any other direction, or a position outside the triangle, leaves the racer
			  // unchanged in this pass.
			  break;
			  }
           
			  // Cell 5 is the inner end of the diagonal through cells 1 and 4. Its offsets average
			  // 32..63, so only positions averaging below 48 (relX + relY under 96) fall through
			  // to the shared wall code. The rest break out.
			  case 5:if((relX + relY)/2 >= 48){break;}
			  case 1:
			  case 4:
			  {
				  // This diagonal is enabled by the rule stored for cell 1 in row racerNumber, whichever
				  // of cells 1, 4 or 5 the racer is in.
				  if(cellRules[state.racerNumber][1] == 4)
				  {
					  // Same three responses as the corner (7 reset in place, 0 and 6 turned), but
					  // the slide-out goes to an average of 48.
					  if(state.direction == 7)
					  {

						  if(state.state != 2 && state.state != 12)
						  {state.stateTimer = 0; this.updateStateTimer(state);}
						  state.actionTimer = 0; this.updateTimers(state);
						  
						  state.jumping = false;
						  state.speedTimer = 0;
						  state.speed = 0;
						  state.crashTimer = 12;
						  state.jumpHeight = 0;
						  state.facingDirection = -1;
						  
						  // Example: relX 20 and relY 60 in cell 1 average 40, so nine steps bring
						  // the racer to 29, 69 (average 49).
						  do
						  {
							
							  ++state.x;
							  ++state.y;
							  
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) 
						  + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) <= 48);
						  
					  }
					  else if(state.direction == 0)
					  {
						  // The same speedTimer/speed condition is evaluated separately in every branch,
						  // so a maintainer changing it must change every copy.
						  if(state.jumping == false && 
						  (
						  (state.stateTimer == 0 && state.actionTimer == 0) || 
						  (state.action != 5 && state.state != 4 
						  && state.action != 0 && state.action != 3 
						  && state.action != 2 
						  && state.state != 1 && state.state != 5)) 
						  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 1;
						  
						  do
						  {
							
							  ++state.x;
							  ++state.y;
							  
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) 
						  + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) <= 48);
						  
						  if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						  {
							  left -= 44;
							  maxX -= 44;
						  }
						
					  }
					  else if(state.direction == 6)
					  {
						  if(state.jumping == false && 
						  (
						  (state.stateTimer == 0 && state.actionTimer == 0) || 
						  (state.action != 5 && state.state != 4 
						  && state.action != 0 && state.action != 3 
						  && state.action != 2 
						  && state.state != 1 && state.state != 5)) 
						  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 5;
						  
						  do
						  {
							  ++state.x;
							  ++state.y;
							  
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) 
						  + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) <= 48);
						  
						
              if(
                state.isPlayer == true && 
                state.piece != (tileTypes.length - 1))
						  {
							  minY -= 52;
							  bottom -= 52;
						  }
						  
					  }
           				 			
					  // boosting is checked only after the direction handling, and that handling
					  // skips the speedTimer/speed update while boosting is set. So direction has already been
					  // turned without that update.
					  if(state.boosting == true)
					  {
						  state.boosting = false;
						
						
						  // Tile type 11 snaps y to the tile top + 48, the middle of row 1, and
						  // turns right. Every other type snaps x to the tile left + 48 and turns
						  // left. The form y += target - y simply assigns the target.
						  if(tileTypes[state.piece] == 11)
						  {
							  //move to the edge of the arrow bounds
							  state.y += (this.mapOffsetY + cellOffsets[state.piece][1] + 32 + 16) - state.y;
						
							  rotateRight(state);
						  }
						  else
						  {
							  //move to the edge of the arrow bounds
							  state.x += (this.mapOffsetX + cellOffsets[state.piece][0] + 32 + 16) - state.x;
						
							  rotateLeft(state);
						  }
						
						  // facingDirection and boostTimer are both set to -1, and the full reset that follows
						  // sets facingDirection to -1 again.
						  state.facingDirection = -1;
						  state.boostTimer = -1;
						   					
						  // Unlike the straight-wall boosting handling further down, the diagonal
						  // boosting path also applies the full reset.
						  if(state.state != 2 && state.state != 12)
						  {state.stateTimer = 0; this.updateStateTimer(state);}
						  state.actionTimer = 0; this.updateTimers(state);
						  
						  state.jumping = false;
						  state.speedTimer = 0;
						  state.speed = 0;
						  state.crashTimer = 12;
						  state.jumpHeight = 0;
						  state.facingDirection = -1;
					 					
					  }
					
					
				  }

			  
			  break;
			  }
			  // Mirror of case 5 for the top-right diagonal; 128 - relX flips x so the same
			  // average test applies. Cell 6 spans relX 64..95 and relY 32..63, giving averages
			  // 32..63, and only those below 48 fall through.
			  case 6:if((128 - relX + relY)/2 >= 48){break;}
			  case 2:
			  case 7:
			  {
				  // Enabled by the rule stored for cell 2 being 2.
				  if(cellRules[state.racerNumber][2] == 2)
				  {
					  // In this mirrored diagonal, direction 1 is reset in place, while 0 and 2
					  // turn to 7 and 3.
					  if(state.direction == 1)
					  {
						  if(state.state != 2 && state.state != 12)
						  {state.stateTimer = 0; this.updateStateTimer(state);}
						  state.actionTimer = 0; this.updateTimers(state);
						  
						  state.jumping = false;
						  state.speedTimer = 0;
						  state.speed = 0;
						  state.crashTimer = 12;
						  state.jumpHeight = 0;
						  state.facingDirection = -1;
						  
						  // Slides down and to the left one pixel per axis per step, so the
						  // mirrored average rises by 1 each step until it passes 48. Example:
						  // relX 90 and relY 20 give (38 + 20)/2 = 29, so twenty steps end at relX
						  // 70, relY 40 with a mirrored average of 49.
						  do
						  {
							
							  --state.x;
							  ++state.y;
							  
							
						  }while(
						  (((128 - (state.x - (cellOffsets[state.piece][0] + this.mapOffsetX))) 
						  + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) <= 48);
						  
					  }
					  else if(state.direction == 0)
					  {
						  if(state.jumping == false && 
						  (
						  (state.stateTimer == 0 && state.actionTimer == 0) || 
						  (state.action != 5 && state.state != 4 
						  && state.action != 0 && state.action != 3 
						  && state.action != 2 
						  && state.state != 1 && state.state != 5)) 
						  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 7;
						  
						  do
						  {
							  --state.x;
							  ++state.y;
							  
						  }while(
						  (((128 - (state.x - (cellOffsets[state.piece][0] + this.mapOffsetX))) 
						  + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) <= 48);
						  
						  // Turning 0 to 7 moves the horizontal pair the opposite way from the
						  // top-left diagonal: +44, so 44/132 becomes 88/176.
						  if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						  {
							  left += 44;
							  maxX += 44;
						  }
					  }
					  else if(state.direction == 2)
					  {
						  if(state.jumping == false && 
                (
                (state.stateTimer == 0 && state.actionTimer == 0) || 
                  (state.action != 5 && state.state != 4 
                  && state.action != 0 && state.action != 3 
                  && state.action != 2 
                  && state.state != 1 && state.state != 5)) 
                  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 3;
						  
						  do
						  {
							
							  --state.x;
							  ++state.y;
							  
							
						  }while(
						  (((128 - (state.x - (cellOffsets[state.piece][0] + this.mapOffsetX))) 
						  + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) <= 48);
						  
						
              // The vertical pair drops by 52, as in the top-left diagonal.
              if(
                state.isPlayer == true && 
                state.piece != (
                tileTypes.length - 1))
						  {
							  minY -= 52;
							  bottom -= 52;
						  }
						  
					  }
           
					  if(state.boosting == true)
					  {
						  state.boosting = false;
						
						
						  // Tile type 7 snaps y to the tile top + 48 and turns left. Other types
						  // snap x to the tile left + 80, the middle of column 2, and turn right.
						  if(tileTypes[state.piece] == 7)
						  {
							  //move to the edge of the arrow bounds
							  state.y += (this.mapOffsetY + cellOffsets[state.piece][1] + 32 + 16) - state.y;
						
							  rotateLeft(state);
						  }
						  else
						  {
							  //move to the edge of the arrow bounds
							  state.x += (this.mapOffsetX + cellOffsets[state.piece][0] + 64 + 16) - state.x;
						
							  rotateRight(state);
						  }
						
						  state.facingDirection = -1;
						  state.boostTimer = -1;
						   					
						  // Full reset as in the other diagonal boosting paths, skipping
						  // updateStateTimer only for state 2 or 12.
						  if(state.state != 2 && state.state != 12)
						  {state.stateTimer = 0; this.updateStateTimer(state);}
						  state.actionTimer = 0; this.updateTimers(state);
						  
						  state.jumping = false;
						  state.speedTimer = 0;
						  state.speed = 0;
						  state.crashTimer = 12;
						  state.jumpHeight = 0;
						  state.facingDirection = -1;
					 					
					  }					 	
				  }

			  
			  break;
			  }
			  // Top-right corner cell, the mirror of cell 0. The wall exists only on tile types 8
			  // or 9, where (128 - relX + relY)/2 is below 16. Example: relX 120 and relY 4 give
			  // (8 + 4)/2 = 6, which is a hit.
			  case 3:
			  {
				  if(
					  (
						  ((128 - relX + relY)/2) < 16 && 
						  (
							  tileTypes[state.piece] == 8 || 
							  tileTypes[state.piece] == 9)))
				  {
					  // Corner cells, unlike the long diagonals, have no boosting handling.
					  if(state.direction == 1)
					  {
						  if(state.state != 2 && state.state != 12)
						  {state.stateTimer = 0; this.updateStateTimer(state);}
						  state.actionTimer = 0; this.updateTimers(state);
						  
						  state.jumping = false;
						  state.speedTimer = 0;
						  state.speed = 0;
						  state.crashTimer = 12;
						  state.jumpHeight = 0;
						  state.facingDirection = -1;
						  
						  // Stops as soon as the mirrored average passes 16. From the example
						  // above, eleven steps reach relX 109, relY 15, with an average of 17.
						  do
						  {
							
							  --state.x;
							  ++state.y;
							  
							
						  }while(
						  (((128 - (state.x - (cellOffsets[state.piece][0] + this.mapOffsetX))) 
						  + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) <= 16);
						
					  }
					  else if(state.direction == 0)
					  {
						  if(state.jumping == false && 
						  (
						  (state.stateTimer == 0 && state.actionTimer == 0) || 
						  (state.action != 5 && state.state != 4 
						  && state.action != 0 && state.action != 3 
						  && state.action != 2 
						  && state.state != 1 && state.state != 5)) 
						  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 7;
						  
						  do
						  {
							  --state.x;
							  ++state.y;
							  
						  }while(
						  (((128 - (state.x - (cellOffsets[state.piece][0] + this.mapOffsetX))) 
						  + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) <= 16);
						  
						  // Turning 0 to 7 in this corner moves the horizontal pair +44, matching
						  // the top-right diagonal.
						  if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						  {
							  left += 44;
							  maxX += 44;
						  }
						
					  }
					  else if(state.direction == 2)
					  {
						  if(state.jumping == false && 
                (
                (state.stateTimer == 0 && state.actionTimer == 0) || 
                  (state.action != 5 && state.state != 4 
                  && state.action != 0 && state.action != 3 
                  && state.action != 2 
                  && state.state != 1 && state.state != 5)) 
                  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 3;
						  
						  do
						  {
							
							  --state.x;
							  ++state.y;
							  
							
						  }while(
						  (((128 - (state.x - (cellOffsets[state.piece][0] + this.mapOffsetX))) 
						  + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) <= 16);
						  
						
              if(
                state.isPlayer == true && 
                state.piece != (
                tileTypes.length - 1))
						  {
							  minY -= 52;
							  bottom -= 52;
						  }
						
					  }
				  }			
			  
			  break;
			  }
			  // Bottom-left diagonal through cells 8, 13 and 9; 128 - relY flips y. Cell 9 spans
			  // relX 32..63 and relY 64..95, so its flipped average is 32..63, and only values
			  // under 48 reach the wall code.
			  case 9:if((relX + 128 - relY)/2 >= 48){break;}
			  case 8:
			  case 13:
			  {
				  // Enabled by the rule stored for cell 8 being 2.
				  if(cellRules[state.racerNumber][8] == 2)
				  {
					  // Here direction 5 is reset in place, 4 turns to 3, and 6 turns to 7.
					  if(state.direction == 5)
					  {
						  if(state.state != 2 && state.state != 12)
						  {state.stateTimer = 0; this.updateStateTimer(state);}
						  state.actionTimer = 0; this.updateTimers(state);
						  
						  state.jumping = false;
						  state.speedTimer = 0;
						  state.speed = 0;
						  state.crashTimer = 12;
						  state.jumpHeight = 0;
						  state.facingDirection = -1;
						  
						  // Moves right and up until the flipped average passes 48. Example: relX
						  // 10 and relY 100 give (10 + 28)/2 = 19, so thirty steps end at 40, 70
						  // with an average of 49.
						  do
						  {
							
							  ++state.x;
							  --state.y;
							 
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) + 
						  (128 - (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY))))/2) <= 48);
						  
					  }
			  		else if(state.direction == 4)
					  {
						  if(state.jumping == false && 
						  (
						  (state.stateTimer == 0 && state.actionTimer == 0) || 
						  (state.action != 5 && state.state != 4 
						  && state.action != 0 && state.action != 3 
						  && state.action != 2 
						  && state.state != 1 && state.state != 5)) 
						  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 3;
						  
      				  do
						  {
							
							  ++state.x;
							  --state.y;
							  					
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) + 
						  (128 - (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY))))/2) <= 48);
						  
						 
              if(
                state.isPlayer == true && 
                state.piece != (tileTypes.length - 1))
						  {
							  // Turning 4 to 3 moves the horizontal pair by -44.
							  left -= 44;
							  maxX -= 44;
						  }
						  
					  }
					  else if(state.direction == 6)
					  {
						  if(state.jumping == false && 
						  (
						  (state.stateTimer == 0 && state.actionTimer == 0) || 
						  (state.action != 5 && state.state != 4 
						  && state.action != 0 && state.action != 3 
						  && state.action != 2 
						  && state.state != 1 && state.state != 5)) 
						  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 7;
						  
					  
						  do
						  {
							
							  ++state.x;
							  --state.y;
							  					
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) + 
						  (128 - (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY))))/2) <= 48);
						  
						  // Turning 6 to 7 here raises the vertical pair by 52, the reverse of the
						  // top diagonals.
						  if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						  {
							  minY += 52;
							  bottom += 52;
						  }
						
					  }			
	  			 
					  if(state.boosting == true)
					  {
						  state.boosting = false;
						
						  // Tile type 9 snaps y to the tile top + 80 and turns left. Other types
						  // snap x to the tile left + 48 and turn right.
						  if(tileTypes[state.piece] == 9)
						  {
							  //move to the edge of the arrow bounds
							  state.y += (this.mapOffsetY + cellOffsets[state.piece][1] + 64 + 16) - state.y;
						
							  rotateLeft(state);
						  }
						  else
						  {
							  //move to the edge of the arrow bounds
							  state.x += (this.mapOffsetX + cellOffsets[state.piece][0] + 32 + 16) - state.x;
						
							  rotateRight(state);
							  
						  }
						
						  state.facingDirection = -1;
						  state.boostTimer = -1;
						   					
						  if(state.state != 2 && state.state != 12)
						  {state.stateTimer = 0; this.updateStateTimer(state);}
						  state.actionTimer = 0; this.updateTimers(state);
						  
						  state.jumping = false;
						  state.speedTimer = 0;
						  state.speed = 0;
						  state.crashTimer = 12;
						  state.jumpHeight = 0;
						  state.facingDirection = -1;
					 					
					  }					
		
					
				  }			
			  
			  break;
			  }
			  // Bottom-right diagonal through cells 11, 14 and 10; the wall lies where the plain
			  // average is above 80. Cell 10 averages 64..95, so it breaks out when its average is
			  // 80 or less.
			  case 10:if((relX + relY)/2 <= 80){break;}		
			  case 11:
			  case 14:
			  {
				  // Enabled by the rule stored for cell 11 being 4.
				  if(cellRules[state.racerNumber][11] == 4)
				  {			
					  // Direction 3 is reset in place, 4 turns to 5, and 2 turns to 1.
					  if(state.direction == 3)
					  {
						  if(state.state != 2 && state.state != 12)
						  {state.stateTimer = 0; this.updateStateTimer(state);}
						  state.actionTimer = 0; this.updateTimers(state);
						  
						  state.jumping = false;
						  state.speedTimer = 0;
						  state.speed = 0;
						  state.crashTimer = 12;
						  state.jumpHeight = 0;
						  state.facingDirection = -1;
						  
						  // Moves up and left while the average is still 80 or more, so it ends at
						  // 79. Example: relX 110 and relY 70 average 90, and eleven steps give
						  // 99, 59 with an average of 79.
						  do
						  {
							
							  --state.x;
							  --state.y;
							  
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) >= 80);
						  
					  }
			  		else if(state.direction == 4)
					  {
						  if(state.jumping == false && 
						  (
						  (state.stateTimer == 0 && state.actionTimer == 0) || 
						  (state.action != 5 && state.state != 4 
						  && state.action != 0 && state.action != 3 
						  && state.action != 2 
						  && state.state != 1 && state.state != 5)) 
						  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
        			  state.direction = 5;
						  
						  do
						  {
							
							  --state.x;
							  --state.y;
							  					
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) >= 80);
						  
						  // Turning 4 to 5 moves the horizontal pair +44.
						  if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						  {
							  left += 44;
							  maxX += 44;
						  }
						  
					  }
					  else if(state.direction == 2)
					  {
						  if(state.jumping == false && 
                (
                (state.stateTimer == 0 && state.actionTimer == 0) || 
                  (state.action != 5 && state.state != 4 
                  && state.action != 0 && state.action != 3 
                  && state.action != 2 
                  && state.state != 1 && state.state != 5)) 
                  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 1;
						  
						  do
						  {
							
							  --state.x;
							  --state.y;
							
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) >= 80);
						  
						
              if(
                state.isPlayer == true && 
                state.piece != (
                tileTypes.length - 1))
						  {
							  // Turning 2 to 1 here moves the vertical pair +52.
							  minY += 52;
							  bottom += 52;
						  }
						  
					  }		

					  if(state.boosting == true)
					  {
						  state.boosting = false;
						
						  // Tile type 5 snaps y to the tile top + 80 and turns right. Other types
						  // snap x to the tile left + 80 and turn left.
						  if(tileTypes[state.piece] == 5)
						  {
							  //move to the edge of the arrow bounds
							  state.y += (this.mapOffsetY + cellOffsets[state.piece][1] + 64 + 16) - state.y;
						
							  rotateRight(state);
						  }
						  else
						  {
							  //move to the edge of the arrow bounds
							  state.x += (this.mapOffsetX + cellOffsets[state.piece][0] + 64 + 16) - state.x;
						
							  rotateLeft(state);
							  
						  }
						
						  state.facingDirection = -1;
						  state.boostTimer = -1;
						   					
						  if(state.state != 2 && state.state != 12)
						  {state.stateTimer = 0; this.updateStateTimer(state);}
						  state.actionTimer = 0; this.updateTimers(state);
						  
						  state.jumping = false;
						  state.speedTimer = 0;
						  state.speed = 0;
						  state.crashTimer = 12;
						  state.jumpHeight = 0;
						  state.facingDirection = -1;
					 					
					  }				
				  }

			  
			  break;
			  }			
			  // Bottom-left corner cell, enabled on tile types 6 or 7, using the flipped-y average
			  // below 16. Example: relX 5 and relY 120 give (5 + 8)/2 = 6, which is a hit.
			  case 12:
			  {
				  if(
					  (
						  ((relX + 128 - relY)/2) < 16 && 
						  (
							  tileTypes[state.piece] == 6 || 
							  tileTypes[state.piece] == 7)))
				  {
					  if(state.direction == 5)
					  {
						  if(state.state != 2 && state.state != 12)
						  {state.stateTimer = 0; this.updateStateTimer(state);}
						  state.actionTimer = 0; this.updateTimers(state);
						  
						  state.jumping = false;
						  state.speedTimer = 0;
						  state.speed = 0;
						  state.crashTimer = 12;
						  state.jumpHeight = 0;
						  state.facingDirection = -1;
						  
						  // Up-and-right slide that ends once the flipped average passes 16; the
						  // example above needs eleven steps, to 16, 109.
						  do
						  {
							
							  ++state.x;
							  --state.y;
							 
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) + 
						  (128 - (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY))))/2) <= 16);
						  
					  }
			  		else if(state.direction == 4)
					  {
						  if(state.jumping == false && 
                (
                (state.stateTimer == 0 && state.actionTimer == 0) || 
                  (state.action != 5 && state.state != 4 
                  && state.action != 0 && state.action != 3 
                  && state.action != 2 
                  && state.state != 1 && state.state != 5)) 
                  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 3;
						  
						  do
						  {
							
							  ++state.x;
							  --state.y;
							  					
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) + 
						  (128 - (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY))))/2) <= 16);
						  
						  if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						  {
							  left -= 44;
							  maxX -= 44;
						  }
						  
					  }
					  else if(state.direction == 6)
					  {
						  if(state.jumping == false && 
						  (
						  (state.stateTimer == 0 && state.actionTimer == 0) || 
						  (state.action != 5 && state.state != 4 
						  && state.action != 0 && state.action != 3 
						  && state.action != 2 
						  && state.state != 1 && state.state != 5)) 
						  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 7;
						  					
						  do
						  {
							
							  ++state.x;
							  --state.y;
							  					
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) + 
						  (128 - (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY))))/2) <= 16);
						  
						  // Turning 6 to 7 in this corner raises the vertical pair by 52 (104/208
						  // becomes 156/260).
						  if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						  {
							  minY += 52;
							  bottom += 52;
						  }
						
					  }
				  }			
			  
			  break;
			  }
			    			
			  // Bottom-right corner cell, enabled on tile types 10 or 11. The wall is where the
			  // plain average exceeds 112, which means relX + relY is 226 or more.
			  case 15:
			  {
				  if(
					  (
						  ((relX + relY)/2) > 112 && 
						  (
							  tileTypes[state.piece] == 10 || 
							  tileTypes[state.piece] == 11)))
				  {
					  if(state.direction == 3)
					  {
						  if(state.state != 2 && state.state != 12)
						  {state.stateTimer = 0; this.updateStateTimer(state);}
						  state.actionTimer = 0; this.updateTimers(state);
						  
						  state.jumping = false;
						  state.speedTimer = 0;
						  state.speed = 0;
						  state.crashTimer = 12;
						  state.jumpHeight = 0;
						  state.facingDirection = -1;
						  
						  // Up-and-left slide while the average is 112 or more, ending at 111.
						  // Example: relX 120 and relY 110 average 115, and four steps give 116,
						  // 106 with an average of 111.
						  do
						  {
							
							  --state.x;
							  --state.y;
							  
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) >= 112);
						  
					  }
			  		else if(state.direction == 4)
					  {
						  if(state.jumping == false && 
                (
                (state.stateTimer == 0 && state.actionTimer == 0) || 
                  (state.action != 5 && state.state != 4 
                  && state.action != 0 && state.action != 3 
                  && state.action != 2 
                  && state.state != 1 && state.state != 5)) 
                  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 5;
						  
						  do
						  {
							
							  --state.x;
							  --state.y;
							  					
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) >= 112);
						  
						  // Turning 4 to 5 moves the horizontal pair +44.
						  if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						  {
							  left += 44;
							  maxX += 44;
						  }
						  
					  }
					  else if(state.direction == 2)
					  {
						  if(state.jumping == false && 
                (
                (state.stateTimer == 0 && state.actionTimer == 0) || 
                  (state.action != 5 && state.state != 4 
                  && state.action != 0 && state.action != 3 
                  && state.action != 2 
                  && state.state != 1 && state.state != 5)) 
                  && state.boosting == false)
						  {
							  state.speedTimer = 75;
							  --state.speed;
							  if(state.speed <= 0)
							  {
								  state.speed = 0;
								  state.speedTimer = 0;
							  }
						  }
						  
						  state.direction = 1;
						  
						  do
						  {
							
							  --state.x;
							  --state.y;
							  					
						  }while(
						  (((state.x - (cellOffsets[state.piece][0] + this.mapOffsetX)) + 
						  (state.y - (cellOffsets[state.piece][1] + this.mapOffsetY)))/2) >= 112);
						  
						  if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						  {
							  // Turning 2 to 1 moves the vertical pair +52.
							  minY += 52;
							  bottom += 52;
						  }
						
					  }
				  }			
			  
			  break;
			  }	
					
		  }
		
		//straight walls: 1 blocks vertical movement, 3 blocks horizontal movement
		switch(cellRules[state.racerNumber][subCell])
		{
			// Value 1 is treated as the top edge when the racer is in row 0 (cells 0..3) and as
			// the bottom edge in any other row. This switch runs after the diagonal one with the
			// same, possibly stale, relX, relY and subCell, so one cell can be handled by both
			// passes.
			case 1:
			{
				if(
					subCell >= 0 && 
					subCell <= 3)
				{
					// Direction 0 is reset in place; 1 and 7 turn to 2 and 6.
					if(state.direction == 0)
					{
						if(state.state != 2 && state.state != 12)
						{state.stateTimer = 0; this.updateStateTimer(state);}
						state.actionTimer = 0; this.updateTimers(state);
					
						state.jumping = false;
						state.speedTimer = 0;
						state.speed = 0;
						state.crashTimer = 12;
						state.jumpHeight = 0;
						state.facingDirection = -1;
					
					}
					else if(state.direction == 1)
					{
						if(state.jumping == false && 
            (
              (state.stateTimer == 0 && state.actionTimer == 0) || 
              (state.action != 5 && state.state != 4 
              && state.action != 0 && state.action != 3 
              && state.action != 2 
              && state.state != 1 && state.state != 5)) 
              && state.boosting == false)
						{
							state.speedTimer = 75;
							--state.speed;
							if(state.speed <= 0)
							{
								state.speed = 0;
								state.speedTimer = 0;
							}
						}
						
						state.direction = 2;
						
						// Both turns against the top edge move the vertical pair by -52.
						if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						{
							minY -= 52;
							bottom -= 52;
						}
					
					}
					else if(state.direction == 7)
					{
						if(state.jumping == false && 
            (
              (state.stateTimer == 0 && state.actionTimer == 0) || 
              (state.action != 5 && state.state != 4 
              && state.action != 0 && state.action != 3 
              && state.action != 2 
              && state.state != 1 && state.state != 5)) 
              && state.boosting == false)
						{
							state.speedTimer = 75;
							--state.speed;
							if(state.speed <= 0)
							{
								state.speed = 0;
								state.speedTimer = 0;
							}
						}
						
						state.direction = 6;
						
						if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						{
							minY -= 52;
							bottom -= 52;
						}
					
					}
					
					// Puts relY at exactly 32, the top of row 1. Example: relY 20 adds 12 to y.
					state.y += 32 - relY;
					
					// With boosting set, y is instead snapped to the tile top + 48. Tile type 11 gets
					// two right rotations, type 7 gets two left rotations, and other types get
					// none. The diagonal paths' full reset is not applied here.
					if(state.boosting == true)
					{
						state.boosting = false;
						
						//move to the edge of the arrow bounds
						state.y += (this.mapOffsetY + cellOffsets[state.piece][1] + 32 + 16) - state.y;
						
						if(tileTypes[state.piece] == 11)
						{
							rotateRight(state);
							rotateRight(state);
							
						}
						else if(tileTypes[state.piece] == 7)
						{
							rotateLeft(state);
							rotateLeft(state);
							
						}
						
						state.facingDirection = -1;
						state.boostTimer = -1;
					
					}
				
				}
				else
				{
					// Bottom-edge case: direction 4 is reset in place, 3 and 5 turn to 2 and 6,
					// and the vertical pair moves +52.
					if(state.direction == 4)
					{
						if(state.state != 2 && state.state != 12)
						{state.stateTimer = 0; this.updateStateTimer(state);}
						state.actionTimer = 0; this.updateTimers(state);
					
						state.jumping = false;
						state.speedTimer = 0;
						state.speed = 0;
						state.crashTimer = 12;
						state.jumpHeight = 0;
						state.facingDirection = -1;
					
					}
					else if(state.direction == 3)
					{
						if(state.jumping == false && 
            (
              (state.stateTimer == 0 && state.actionTimer == 0) || 
              (state.action != 5 && state.state != 4 
              && state.action != 0 && state.action != 3 
              && state.action != 2 
              && state.state != 1 && state.state != 5)) 
              && state.boosting == false)
						{
							state.speedTimer = 75;
							--state.speed;
							if(state.speed <= 0)
							{
								state.speed = 0;
								state.speedTimer = 0;
							}
						}
						
						state.direction = 2;
						
						if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						{
							minY += 52;
							bottom += 52;
						}
					
					}
					else if(state.direction == 5)
					{
						if(state.jumping == false && 
						(
              (state.stateTimer == 0 && state.actionTimer == 0) || 
              (state.action != 5 && state.state != 4 
              && state.action != 0 && state.action != 3 
              && state.action != 2 
              && state.state != 1 && state.state != 5)) 
              && state.boosting == false)
						{
							state.speedTimer = 75;
							--state.speed;
							if(state.speed <= 0)
							{
								state.speed = 0;
								state.speedTimer = 0;
							}
						}
						
						state.direction = 6;
						
						if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						{
							minY += 52;
							bottom += 52;
						}
					
					}
					
					// Puts relY at exactly 95, the last pixel of row 2. Example: relY 100
					// subtracts 5 from y.
					state.y -= (relY - 96) + 1;
					
					// boosting snaps y to the tile top + 80; type 5 turns right twice and type 9
					// turns left twice.
					if(state.boosting == true)
					{
						state.boosting = false;

            //move to the edge of the arrow bounds
            state.y += (this.mapOffsetY + cellOffsets[state.piece][1] + 64 + 16) - state.y;
						
						if(tileTypes[state.piece] == 5)
						{
							rotateRight(state);
							rotateRight(state);
							
						}
						else if(tileTypes[state.piece] == 9)
						{
							rotateLeft(state);
							rotateLeft(state);
							
						}
						
						state.facingDirection = -1;
						state.boostTimer = -1;
					
					}
				
				}
			
			break;		
			}
			// Value 3 is treated as a left edge when the racer is in column 0 (cells 0, 4, 8, 12)
			// and as a right edge otherwise.
			case 3:
			{
				if(
					subCell == 0 || 
					subCell == 4 ||
					subCell == 8 ||
					subCell == 12)
				{
					// Direction 6 is reset in place; 7 and 5 turn to 0 and 4, and the horizontal
					// pair moves by -44.
					if(state.direction == 6)
					{
						if(state.state != 2 && state.state != 12)
						{state.stateTimer = 0; this.updateStateTimer(state);}
						state.actionTimer = 0; this.updateTimers(state);
					
						state.jumping = false;
						state.speedTimer = 0;
						state.speed = 0;
						state.crashTimer = 12;
						state.jumpHeight = 0;
						state.facingDirection = -1;						
					}
					else if(state.direction == 7)
					{
						if(state.jumping == false && 
						(
              (state.stateTimer == 0 && state.actionTimer == 0) || 
              (state.action != 5 && state.state != 4 
              && state.action != 0 && state.action != 3 
              && state.action != 2 
              && state.state != 1 && state.state != 5)) 
              && state.boosting == false)
						{
							state.speedTimer = 75;
							--state.speed;
							if(state.speed <= 0)
							{
								state.speed = 0;
								state.speedTimer = 0;
							}
						}
						
						state.direction = 0;
						
						if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						{
							left -= 44;
							maxX -= 44;
						}
					
					}
					else if(state.direction == 5)
					{
						if(state.jumping == false && 
						(
              (state.stateTimer == 0 && state.actionTimer == 0) || 
              (state.action != 5 && state.state != 4 
              && state.action != 0 && state.action != 3 
              && state.action != 2 
              && state.state != 1 && state.state != 5)) 
              && state.boosting == false)
						{
							state.speedTimer = 75;
							--state.speed;
							if(state.speed <= 0)
							{
								state.speed = 0;
								state.speedTimer = 0;
							}
						}
						
						state.direction = 4;
						
						if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						{
							left -= 44;
							maxX -= 44;
						}
					
					}
					
					// Puts relX at exactly 32. Example: relX 25 adds 7 to x.
					state.x += 32 - relX;
										
					// boosting snaps x to the tile left + 48; type 8 turns right twice and type 10
					// turns left twice.
					if(state.boosting == true)
					{
						state.boosting = false;
						
						//move to the edge of the arrow bounds
						state.x += (this.mapOffsetX + cellOffsets[state.piece][0] + 32 + 16) - state.x;
						
						if(tileTypes[state.piece] == 8)
						{
							rotateRight(state);
							rotateRight(state);
							
						}
						
						else if(tileTypes[state.piece] == 10)
						{
							rotateLeft(state);
							rotateLeft(state);
							
						}
						
						state.facingDirection = -1;
						state.boostTimer = -1;
					
					}
					
				}
				else
				{
					// Right-edge case: direction 2 is reset in place, 1 and 3 turn to 0 and 4, and
					// the horizontal pair moves +44.
					if(state.direction == 2)
					{
						if(state.state != 2 && state.state != 12)
						{state.stateTimer = 0; this.updateStateTimer(state);}
						state.actionTimer = 0; this.updateTimers(state);
					
						state.jumping = false;
						state.speedTimer = 0;
						state.speed = 0;
						state.crashTimer = 12;
						state.jumpHeight = 0;
						state.facingDirection = -1;						
					}
					else if(state.direction == 1)
					{
						if(state.jumping == false && 
						(
              (state.stateTimer == 0 && state.actionTimer == 0) || 
              (state.action != 5 && state.state != 4 
              && state.action != 0 && state.action != 3 
              && state.action != 2 
              && state.state != 1 && state.state != 5)) 
              && state.boosting == false)
						{
							state.speedTimer = 75;
							--state.speed;
							if(state.speed <= 0)
							{
								state.speed = 0;
								state.speedTimer = 0;
							}
						}
						
						state.direction = 0;
						
						if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						{
							left += 44;
							maxX += 44;
						}
					
					}
					else if(state.direction == 3)
					{
						if(state.jumping == false && 
            (
              (state.stateTimer == 0 && state.actionTimer == 0) || 
              (state.action != 5 && state.state != 4 
              && state.action != 0 && state.action != 3 
              && state.action != 2 
              && state.state != 1 && state.state != 5)) 
              && state.boosting == false)
						{
							state.speedTimer = 75;
							--state.speed;
							if(state.speed <= 0)
							{
								state.speed = 0;
								state.speedTimer = 0;
							}
						}
						
						state.direction = 4;
						
						if(state.isPlayer == true && state.piece != (tileTypes.length - 1))
						{
							left += 44;
							maxX += 44;
						}
					
					}
					
					// Puts relX at exactly 95. Example: relX 110 subtracts (110 - 96) + 1 = 15
					// from x.
					state.x -= (relX - 96) + 1;
										
					// boosting snaps x to the tile left + 80; type 6 turns right twice and type 4
					// turns left twice.
					if(state.boosting == true)
					{
						state.boosting = false;
						
						//move to the edge of the arrow bounds
						state.x += (this.mapOffsetX + cellOffsets[state.piece][0] + 64 + 16) - state.x;
						
						if(tileTypes[state.piece] == 6)
						{
							rotateRight(state);
							rotateRight(state);
							
						}
						
						else if(tileTypes[state.piece] == 4)
						{
							rotateLeft(state);
							rotateLeft(state);
							
						}
						
						state.facingDirection = -1;
						state.boostTimer = -1;
					
					}
					
				}
			
				// Any other rule value, including the 2 and 4 used by the diagonals, makes no
				// straight-wall change.
				break;
			}
		}
	}

/*
 * Runs the per-racer rules of a tile-based track. It finds which of the 16 cells (4x4) of its tile
 * a racer stands on and applies the pickup, boost, obstacle, item or trap stored there, and it
 * also resolves bumps between cars. A position becomes a cell index by subtracting the tile origin
 * (cellOffsets plus mapOffsetX/mapOffsetY) and dividing by the 32-pixel cell size. Cell hits and
 * collisions lead into setRacerState and setRacerAction, which set speed, power and the state,
 * effect, action and invincibility timers. updateStateTimer counts a state down on each call and
 * hands over to endActionOrState when it runs out. Many effects share one crash sequence: clear the state,
 * stop the action and revive, set speed to zero, grant 12 ticks of invincibility and reset the
 * guide.
 */

/*
 * The methods below change RaceState objects and the bonusLayout grid in place, so their effects carry
 * over between calls and between racers.
 */

  /**
   * Applies the bonus of the cell a racer is on.
   */
  public void applyCellEffect(RaceState racer) {
    // Holds a random item, a cell code minus 12, or a trap code turned into a state, depending on
    // the branch.
    byte rndPick;

    // Racers in action 3 are skipped
    if (racer.action != 3) {
      // Cell of the racer within its tile
      relX = racer.x - (cellOffsets[racer.piece][0] + mapOffsetX);
      relY = racer.y - (cellOffsets[racer.piece][1] + mapOffsetY);
      // Example with 32-pixel cells: relX 70 and relY 100 give cellX 2 and cellY 3, so subCell
      // is 14.
      cellX = (byte) (relX / 32);
      cellY = (byte) (relY / 32);

      // Safety check
      if (cellX > 3) cellX = 0;
      if (cellY > 3) cellY = 0;
      subCell = (byte) (cellY * 4 + cellX);

      // Tile types 12 to 15 also use the bonuses of a second layout
      int altIndex = racer.piece;
      if (tileTypes[racer.piece] >= 12 && tileTypes[racer.piece] <= 15 && crossingLinks[racer.piece][0] >= 0) {
        // Otherwise altIndex stays equal to the racer's own tile, so the second-layout checks read
        // the same row.
        altIndex = crossingLinks[racer.piece][0] + 1;
      }

      // Check the cell bonus and apply it
      if (!racer.jumping && racer.crashTimer == 0 &&
          (bonusLayout[racer.piece][subCell] > -1 || bonusLayout[altIndex][subCell] > -1)) {
        // Integer division groups the codes in pairs. 0-1 slows, 2-3 gives a random item and 4-5
        // boosts. 6-7, 8-9 and 10-11 are obstacles of rising strength, and 12 and above are items
        // and traps handled in default.
        switch (bonusLayout[racer.piece][subCell] / 2) {
          case -1:
            break;
          case 0:
            // Speed drops to 1 when no state or action timer is running, or when the racer is in
            // none of the listed boosted or special actions and states. Otherwise a boosted racer
            // keeps its speed.
            if ((racer.stateTimer == 0 && racer.actionTimer == 0) ||
                (racer.action != 5 && racer.state != 4 && racer.action != 0 &&
                racer.action != 3 && racer.action != 2 && racer.state != 1 && racer.state != 5)) {
              racer.speed = 1;
            }

            break;
          case 1:
            // Random item
            rndPick = (byte) randomInt(0, 5);

            // Racers already in a state keep the item on the cell
            if ((racer.state != -1 || racer.action != -1) &&
                rndPick != 0 && rndPick != 2) {
              // A busy racer does not get the pick; the cell is rewritten as item code 12+pick,
              // and the default branch later gives it to a free racer. Picks 0 and 2 are applied
              // even to a busy racer.
              bonusLayout[racer.piece][subCell] = (byte) (12 + rndPick);

              // Only when the racer is on screen
              if (racer.x > -16 &&
                  racer.x < 192 &&
                  racer.y > -16 &&
                  racer.y < 224) {
                // Sounds play only when the position lies inside -16..192 horizontally and
                // -16..224 vertically; this window is used for every sound in the document.
                playSound(5);
              }

              break;
            }

            // Apply
            setRacerState(racer, rndPick);
            // The cell is emptied only after the pick is applied, so a second racer on the same
            // cell gets nothing.
            bonusLayout[racer.piece][subCell] = -1;

            // A hit stops the running action
            if (racer.action != -1) {
              racer.actionTimer = 0;
              // Clearing actionTimer and the icon ends any running item action at once when a new
              // state lands.
              updateTimers(racer);
            }

            break;
          case 2:
            // Apply
            racer.boosting = true;
            // boostTimer scales with the racer's current speed; for example, speed 3 gives 15.
            racer.boostTimer = 5 * racer.speed;

            break;
          case 4:
            // Power 2 or more clears a code 8-9 obstacle unharmed. Otherwise control falls into
            // case 3 and, since power is then below 3, on into the crash in case 5.
            if (racer.strength >= 2) {
              // Only when the racer is on screen
              if (racer.x > -16 &&
                  racer.x < 192 &&
                  racer.y > -16 &&
                  racer.y < 224) {
                playSound(4);
              }

              bonusLayout[racer.piece][subCell] = -1;

              break;
            }
            // falls through
          case 3:
            // Power 3 or more clears a code 6-7 obstacle. Lower power falls through into the crash
            // in case 5.
            if (racer.strength >= 3) {
              // Only when the racer is on screen
              if (racer.x > -16 &&
                  racer.x < 192 &&
                  racer.y > -16 &&
                  racer.y < 224) {
                playSound(4);
              }

              bonusLayout[racer.piece][subCell] = -1;

              break;
            }
            // falls through
          case 5:
            // Below power 4 the racer crashes. Power 4 or more (set by states 3 and 5 and actions
            // 2 and 5) skips to the code after this block, which only removes the obstacle.
            if (racer.strength < 4) {
              // Remove the negative state
              if (racer.state != 2 && racer.state != 12) {
                racer.stateTimer = 0;
                // With stateTimer at zero, updateStateTimer goes straight to endActionOrState for any
                // active state.
                updateStateTimer(racer);
              }

              // Stop the action and the revive
              racer.actionTimer = 0;
              // From here on is the common crash sequence: the action and revive stop, speed
              // becomes 0, and crashTimer becomes 12. While that timer is non-zero,
              // applyCellEffect and resolveCollisions ignore the racer, and then the guide is
              // reset.
              updateTimers(racer);
              racer.jumping = false;
              racer.speedTimer = 0;

              // Stop the racer
              racer.speed = 0;

              // Place invincibility
              racer.crashTimer = 12;

              // Reset guide
              racer.jumpHeight = 0;
              racer.facingDirection = -1;

              if (racer == player) {
                // Counts only the player's crashes here; opponents leave crashCount unchanged.
                ++crashCount;
              }

              // Only when the racer is on screen
              if (racer.x > -16 &&
                  racer.x < 192 &&
                  racer.y > -16 &&
                  racer.y < 224) {
                playSound(4);
              }

              // Step direction from the racer's direction
              int stepX = 0;
              int stepY = 0;
              // Directions 0 to 7 step around clockwise in 45-degree steps, as the unit steps
              // show: 0 is -y, 2 is +x, 4 is +y, 6 is -x and odd values are diagonals.
              switch (racer.direction) {
                case 0:
                  stepY = -1;
                  break;
                case 1:
                  stepX = 1;
                  stepY = -1;
                  break;
                case 2:
                  stepX = 1;
                  break;
                case 3:
                  stepX = 1;
                  stepY = 1;
                  break;
                case 4:
                  stepY = 1;
                  break;
                case 5:
                  stepX = -1;
                  stepY = 1;
                  break;
                case 6:
                  stepX = -1;
                  break;
                case 7:
                  stepX = -1;
                  stepY = -1;
                  break;
                default:
                  break;
              }

              // Move the racer out of the cell, turning along the road
              while (true) {
                // Moves the racer one unit per pass until it leaves the crashed cell. For a
                // straight heading the exit is the matching cell edge: moving +y from cell 14 (row
                // 3), it stops once tile-relative y exceeds 32+32*3=128.
                racer.x += stepX;
                racer.y += stepY;
                if (stepX == 0 && stepY == 1 &&
                    racer.y - (cellOffsets[racer.piece][1] + mapOffsetY) >
                    ((32) + ((32) * (subCell / 4)))) {
                  break;
                }
                if (stepX == -1 && stepY == 0 &&
                    racer.x - (cellOffsets[racer.piece][0] + mapOffsetX) <
                    ((32) * (subCell % 4))) {
                  break;
                }
                if (stepX == 0 && stepY == -1 &&
                    racer.y - (cellOffsets[racer.piece][1] + mapOffsetY) <
                    ((32) * (subCell / 4))) {
                  break;
                }
                if (stepX == 1 && stepY == 0 &&
                    racer.x - (cellOffsets[racer.piece][0] + mapOffsetX) >
                    ((32) + ((32) * (subCell % 4)))) {
                  break;
                }

                // On a diagonal heading, a corner tile type with the cell in the matching half
                // turns the racer when it reaches the cell's midline, 16 pixels in. One step
                // component is zeroed so the rest of the motion is straight. Otherwise the racer
                // keeps stepping while inside the cell and stops once outside.
                if (stepX == -1 && stepY == 1) {
                  if ((tileTypes[racer.piece] == 2 || tileTypes[racer.piece] == 15 ||
                      tileTypes[racer.piece] == 8) &&
                      subCell / 4 >= 2 &&
                      racer.y - (cellOffsets[racer.piece][1] + mapOffsetY) >=
                      ((32) + ((32) * (subCell / 4)) - 16)
                      ) {
                    // Example: tile type 2, cell 9 (row 2), heading -x+y. When relative y reaches
                    // 32+64-16=80 the racer is rotated right and then moves in -x only.
                    rotateRight(racer);

                    stepY = 0;
                    racer.changingLane = false;

                  } else if ((tileTypes[racer.piece] == 1 || tileTypes[racer.piece] == 14 ||
                      tileTypes[racer.piece] == 9) &&
                      subCell % 4 < 2 &&
                      racer.x - (cellOffsets[racer.piece][0] + mapOffsetX) <=
                      ((32) * (subCell % 4) + 16)
                      ) {
                    // Here the x step is dropped instead, leaving a pure +y motion after the left
                    // rotation.
                    rotateLeft(racer);

                    stepX = 0;
                    racer.changingLane = false;

                  } else if (racer.x - (cellOffsets[racer.piece][0] + mapOffsetX)
                      >= ((32) * (subCell % 4)) &&
                      racer.y - (cellOffsets[racer.piece][1] + mapOffsetY)
                          <= ((32) + ((32) * (subCell / 4)))
                      ) {
                    continue;

                  } else {
                    break;
                  }

                } else if (stepX == -1 && stepY == -1) {
                  if ((tileTypes[racer.piece] == 2 || tileTypes[racer.piece] == 15 ||
                      tileTypes[racer.piece] == 10) &&
                      subCell / 4 < 2 &&
                      racer.y - (cellOffsets[racer.piece][1] + mapOffsetY) <=
                      ((32) * (subCell / 4) + 16)
                      ) {
                    // The same midline rule for the -x-y heading: upper-half cells turn left into
                    // pure -x motion, left-half cells turn right into pure -y motion.
                    rotateLeft(racer);

                    stepY = 0;
                    racer.changingLane = false;

                  } else if ((tileTypes[racer.piece] == 0 || tileTypes[racer.piece] == 12 ||
                      tileTypes[racer.piece] == 11) &&
                      subCell % 4 < 2 &&
                      racer.x - (cellOffsets[racer.piece][0] + mapOffsetX) <=
                      ((32) * (subCell % 4) + 16)
                      ) {
                    rotateRight(racer);

                    stepX = 0;
                    racer.changingLane = false;

                  } else if (racer.x - (cellOffsets[racer.piece][0] + mapOffsetX)
                      >= ((32) * (subCell % 4)) &&
                      racer.y - (cellOffsets[racer.piece][1] + mapOffsetY)
                          >= ((32) * (subCell / 4))
                      ) {
                    continue;

                  } else {
                    break;
                  }

                } else if (stepX == 1 && stepY == -1) {
                  if ((tileTypes[racer.piece] == 3 || tileTypes[racer.piece] == 13 ||
                      tileTypes[racer.piece] == 6) &&
                      subCell / 4 < 2 &&
                      racer.y - (cellOffsets[racer.piece][1] + mapOffsetY)
                          <= ((32) * (subCell / 4) + 16)
                      ) {
                    // The same midline rule for the +x-y heading, using the upper half or the
                    // right half of the tile.
                    rotateRight(racer);

                    stepY = 0;
                    racer.changingLane = false;

                  } else if ((tileTypes[racer.piece] == 0 || tileTypes[racer.piece] == 12 ||
                      tileTypes[racer.piece] == 7) &&
                      subCell % 4 >= 2 &&
                      racer.x - (cellOffsets[racer.piece][0] + mapOffsetX) >=
                      ((32) + ((32) * (subCell % 4)) - 16)
                      ) {
                    rotateLeft(racer);

                    stepX = 0;
                    racer.changingLane = false;

                  } else if (racer.x - (cellOffsets[racer.piece][0] + mapOffsetX)
                      <= ((32) + ((32) * (subCell % 4))) &&
                      racer.y - (cellOffsets[racer.piece][1] + mapOffsetY)
                          >= ((32) * (subCell / 4))
                      ) {
                    continue;

                  } else {
                    break;
                  }

                } else if (stepX == 1 && stepY == 1) {
                  if ((tileTypes[racer.piece] == 3 || tileTypes[racer.piece] == 13 ||
                      tileTypes[racer.piece] == 4) &&
                      subCell / 4 >= 2 &&
                      racer.y - (cellOffsets[racer.piece][1] + mapOffsetY)
                          >= ((32) + ((32) * (subCell / 4)) - 16)
                      ) {
                    // The same midline rule for the +x+y heading, using the lower half or the
                    // right half of the tile.
                    rotateLeft(racer);

                    stepY = 0;
                    racer.changingLane = false;

                  } else if ((tileTypes[racer.piece] == 1 || tileTypes[racer.piece] == 14 ||
                      tileTypes[racer.piece] == 5) &&
                      subCell % 4 >= 2 &&
                      racer.x - (cellOffsets[racer.piece][0] + mapOffsetX) >=
                      ((32) + ((32) * (subCell % 4)) - 16)
                      ) {
                    rotateRight(racer);

                    stepX = 0;
                    racer.changingLane = false;

                  } else if (racer.x - (cellOffsets[racer.piece][0] + mapOffsetX) <=
                      ((32) + ((32) * (subCell % 4))) &&
                      racer.y - (cellOffsets[racer.piece][1] + mapOffsetY) <=
                          ((32) + ((32) * (subCell / 4)))
                      ) {
                    continue;

                  } else {
                    break;
                  }

                } else {
                  continue;
                }
              }

              // Runs once the racer is clear of the cell. The break below skips the removal, so
              // the obstacle stays on the cell for other racers.
              advanceRacer(racer);

              break;
            }

            // Only when the racer is on screen
            if (racer.x > -16 &&
                racer.x < 192 &&
                racer.y > -16 &&
                racer.y < 224) {
              playSound(4);
            }

            // Remove the bonus from the cell
            bonusLayout[racer.piece][subCell] = -1;

            break;
          default:
            // Dropped traps
            if (bonusLayout[racer.piece][subCell] >= 23) {
              // A racer's own trap does not hit it
              if (racer.trapCell == subCell) {
                // trapCell is the cell index where this racer last dropped a trap.
                break;
              }

              // Trap codes are 23+action: code 24 (action 1) becomes state 11 and code 27 (action
              // 4) becomes state 12. Any other value passes through as value-23.
              rndPick = (byte) (bonusLayout[racer.piece][subCell] - 12 - 11);
              switch (rndPick) {
                case 1:
                  rndPick = 11;
                  break;
                case 4:
                  rndPick = 12;
                  break;
                default:
                  break;
              }
              setRacerState(racer, rndPick);
              bonusLayout[racer.piece][subCell] = -1;

              // A hit stops the running action
              if (racer.action != -1) {
                racer.actionTimer = 0;
                updateTimers(racer);
              }

              break;
            }

            // Item left on the cell
            rndPick = (byte) (bonusLayout[racer.piece][subCell] - 12);

            // Racers already in a state keep the item on the cell
            if ((racer.state != -1 || racer.action != -1) &&
                rndPick != 0 && rndPick != 2) {
              // A busy racer leaves the item on the cell unless it is item 0 or 2.
              break;
            }

            // Apply
            setRacerState(racer, rndPick);
            bonusLayout[racer.piece][subCell] = -1;

            // A hit stops the running action
            if (racer.action != -1) {
              racer.actionTimer = 0;
              updateTimers(racer);
            }

            break;
        }

        // Traps in the second layout of tile types 12 to 15
        if (tileTypes[racer.piece] >= 12 && tileTypes[racer.piece] <= 15 &&
            bonusLayout[altIndex][subCell] >= 23) {
          // A racer's own trap does not hit it
          if (racer.trapCell != subCell) {
            rndPick = (byte) (bonusLayout[altIndex][subCell] - 12 - 11);
            switch (rndPick) {
              case 1:
                rndPick = 11;
                break;
              case 4:
                rndPick = 12;
                break;
              default:
                break;
            }
            setRacerState(racer, rndPick);
            bonusLayout[altIndex][subCell] = -1;

            // A hit stops the running action
            if (racer.action != -1) {
              racer.actionTimer = 0;
              updateTimers(racer);
            }
          }
        }
      }
    }
  }

  /**
   * Checks collisions between racers and pushes them apart.
   */
  public void resolveCollisions(RaceState currentCar, int startIndex) {
    // Racers on the last tile are skipped
    if (currentCar.piece != tileTypes.length - 1) {
      // Each car has a 24-pixel box (centre ±12). Because both boxes are the same size, it is
      // enough per axis to check whether either edge of currentCar lies within the other's span.
      // Example: x 100 against 118 overlaps, since 100+12=112 lies in 106..130.
      for (int j = startIndex; j < opponentCount; j++) {
        // Neither is invincible or in action 3, and their boxes overlap
        if (currentCar.crashTimer == 0 && opponents[j].crashTimer == 0 &&
            currentCar.action != 3 && opponents[j].action != 3 &&
            (
            currentCar.x - 16 + 4
                >= opponents[j].x - 16 + 4 &&
            currentCar.x - 16 + 4
                <= opponents[j].x + 16 - 4 ||
            currentCar.x + 16 - 4
                >= opponents[j].x - 16 + 4 &&
            currentCar.x + 16 - 4
                <= opponents[j].x + 16 - 4) &&
            (
            currentCar.y - 16 + 4
                >= opponents[j].y - 16 + 4 &&
            currentCar.y - 16 + 4
                <= opponents[j].y + 16 - 4 ||
            currentCar.y + 16 - 4
                >= opponents[j].y - 16 + 4 &&
            currentCar.y + 16 - 4
                <= opponents[j].y + 16 - 4)) {
          // loser is the car that will crash. bothLose cancels the crash when each car would beat
          // the other.
          RaceState loser = null;
          int bothLose = 0;

          // A car wins the bump if it is in attacking action 0, 2 or 5, in state 1, 4 or 5, or if
          // the other car is in state 11.
          if (currentCar.action == 0 ||
              currentCar.action == 2 ||
              currentCar.action == 5 ||
              currentCar.state == 1 ||
              currentCar.state == 4 ||
              currentCar.state == 5 ||
              opponents[j].state == 11) {
            loser = opponents[j];
          }
          if (opponents[j].action == 0 ||
              opponents[j].action == 2 ||
              opponents[j].action == 5 ||
              opponents[j].state == 1 ||
              opponents[j].state == 4 ||
              opponents[j].state == 5 ||
              currentCar.state == 11) {
            // When both would lose, neither does
            if (loser != null) {
              // If both cars qualify as winners, bothLose stays 1 and no crash happens below, even
              // if loser is reassigned later.
              bothLose = 1;
            }
            loser = currentCar;
          }

          // Difference in ranking
          if (currentCar.place < opponents[j].place) {
            // The car with the lower rank value is nudged by five moveCar calls at speed 1. The
            // other is moved by five calls at speed -3, and both speeds are restored afterwards. A
            // stopped lower-rank car is braked and made the loser.
            if (currentCar.speed == 0) {
              brake(currentCar);
              loser = currentCar;
            }

            // Move forward
            byte savedSpeed = currentCar.speed;
            currentCar.speed = 1;
            for (int step = 0; step < 5; step++) {
              moveCar(currentCar);
            }
            currentCar.speed = savedSpeed;

            // Push the opponent back
            byte otherSpeed = opponents[j].speed;
            opponents[j].speed = -3;
            for (int step = 0; step < 5; step++) {
              moveCar(opponents[j]);
            }
            opponents[j].bumped = true;
            opponents[j].speed = otherSpeed;

            // Slow the pushed racer down
            if (opponents[j].action != 0 &&
                opponents[j].action != 2 &&
                opponents[j].action != 5 &&
                opponents[j].action != 3 &&
                opponents[j].state != 1 &&
                opponents[j].state != 4 &&
                opponents[j].state != 5) {
              // Lowers the pushed racer's restored speed by one unless it was 1, so 3 becomes 2.
              // Racers in the boosted or special actions and states keep their speed.
              opponents[j].speed -= otherSpeed == 1 ? 0 : 1;
            }

          } else if (currentCar.place > opponents[j].place) {
            if (opponents[j].speed == 0) {
              brake(opponents[j]);
              loser = opponents[j];
            }

            // Move forward
            byte savedSpeed = opponents[j].speed;
            opponents[j].speed = 1;
            for (int step = 0; step < 5; step++) {
              moveCar(opponents[j]);
            }
            opponents[j].speed = savedSpeed;

            // Push the current racer back
            byte otherSpeed = currentCar.speed;
            currentCar.speed = -3;
            for (int step = 0; step < 5; step++) {
              moveCar(currentCar);
            }
            currentCar.bumped = true;
            currentCar.speed = otherSpeed;

            // Slow the pushed racer down
            if (currentCar.action != 0 &&
                currentCar.action != 2 &&
                currentCar.action != 5 &&
                currentCar.action != 3 &&
                currentCar.state != 1 &&
                currentCar.state != 4 &&
                currentCar.state != 5) {
              currentCar.speed -= otherSpeed == 1 ? 0 : 1;
            }
          }

          // The loser goes through the same crash sequence as in applyCellEffect, but with sound
          // 3.
          if (loser != null && bothLose == 0) {
            // Remove the negative state
            if (loser.state != 2 && loser.state != 12) {
              loser.stateTimer = 0;
              updateStateTimer(loser);
            }

            // Stop the action and the revive
            loser.actionTimer = 0;
            updateTimers(loser);
            loser.jumping = false;
            loser.speedTimer = 0;

            // Stop the racer
            loser.speed = 0;

            // Place invincibility
            loser.crashTimer = 12;

            // Reset guide
            loser.jumpHeight = 0;
            loser.facingDirection = -1;

            // Only when the racer is on screen
            if (loser.x > -16 &&
                loser.x < 192 &&
                loser.y > -16 &&
                loser.y < 224) {
              playSound(3);
            }
          }
        }
      }
    }
  }

  /**
   * Puts a racer into the given state and plays its sound.
   */
  public void setRacerState(RaceState currentCar, byte newState) {
    // Only the player's calls reset cycle.
    if (currentCar == player) {
      cycle = 4;
    }

    // State 2 plays its own sound instead of sound 4
    boolean zSound;
    // Case 2 falls through into case 12 with this flag cleared, so only case 12 plays sound 4.
    zSound = true;

    // The state is stored before the switch, so any check on currentCar.state inside the cases
    // sees newState.
    currentCar.state = newState;
    switch (newState) {
      default:
        break;
      case 0:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(16);
        }

        // State setting
        currentCar.speed = 1;
        // State 0 holds the racer at speed 1 for 20 ticks of the state timer.
        currentCar.stateTimer = 20;
        break;
      case 1:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(17);
        }

        // State setting
        currentCar.speed = 4;
        // State 1 gives speed 4 with matching 40-tick state and effect timers.
        currentCar.stateTimer = 40;
        currentCar.speedTimer = 40;
        break;
      case 2:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(18);
        }

        zSound = false;

      // States 2 and 12 crash the racer and then keep the state for 12 ticks.
      case 12:
        if (zSound == true) {
          // Only when the racer is on screen
          if (currentCar.x > -16 &&
              currentCar.x < 192 &&
              currentCar.y > -16 &&
              currentCar.y < 224) {
            playSound(4);
          }
        }

        // Remove the negative state
        if (currentCar.state != 2 && currentCar.state != 12) {
          currentCar.stateTimer = 0;
          updateStateTimer(currentCar);
        }

        // Stop the action and the revive
        currentCar.actionTimer = 0;
        updateTimers(currentCar);
        currentCar.jumping = false;
        currentCar.speedTimer = 0;

        // Stop the racer
        currentCar.speed = 0;

        // Place invincibility
        currentCar.crashTimer = 12;

        // Reset guide
        currentCar.jumpHeight = 0;
        currentCar.facingDirection = -1;

        // State setting
        currentCar.stateTimer = 12;
        break;
      case 3:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(19);
        }

        // State setting
        currentCar.strength = 4;
        // State 3 gives power 4, which clears every obstacle in applyCellEffect, for 80 ticks.
        currentCar.stateTimer = 80;
        break;
      case 4:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(20);
        }
        // State setting
        currentCar.stateTimer = 40;

        // Also start action 5 without storing it
        setRacerAction(currentCar, (byte) 5, false);
        break;
      case 5:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(21);
        }

        // State setting
        currentCar.speed = 4;
        // State 5 combines speed 4 and power 4 for 40 ticks and marks the racer as affected.
        currentCar.strength = 4;
        currentCar.stateTimer = 40;
        currentCar.speedTimer = 40;
        currentCar.controlsLocked = true;
        break;
      case 6:
      case 7:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          // States 6 to 10 pick their sound by offsetting 22 by the racer's voice.
          playSound(22 + currentCar.carType);
        }

        // State setting
        currentCar.stateTimer = 40;
        currentCar.controlsLocked = true;
        break;
      case 8:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(22 + currentCar.carType);
        }

        // State setting
        currentCar.stateTimer = 10;
        // State 8 lasts 10 ticks and brakes the racer at once.
        brake(currentCar);
        currentCar.controlsLocked = true;
        break;
      case 9:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(22 + currentCar.carType);
        }

        // State setting
        currentCar.stateTimer = 40;
        currentCar.controlsLocked = true;
        break;
      case 10:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(22 + currentCar.carType);
        }

        // State setting
        currentCar.stateTimer = 10;

        // Revive only when
        // first, the car faces a straight direction
        if ((
            currentCar.direction == 0 ||
            currentCar.direction == 2 ||
            currentCar.direction == 4 ||
            currentCar.direction == 6 ||
                // or the tile type is not 4 to 11,
            tileTypes[currentCar.piece] < 4 || tileTypes[currentCar.piece] > 11) &&

            // second, it is not boosting,
            !currentCar.boosting &&

            // third, it is not in state 11
            currentCar.state != 11) {
          // A revive starts only on a straight heading or on tile types outside 4 to 11, and only
          // when the racer is not boosting. It runs for 75 ticks of speedTimer and records the
          // cell it started from.
          currentCar.speedTimer = 75;
          currentCar.jumping = true;
          currentCar.jumpStarting = true;

          // Cell of the racer within its tile
          relX = currentCar.x - (cellOffsets[currentCar.piece][0] + mapOffsetX);
          relY = currentCar.y - (cellOffsets[currentCar.piece][1] + mapOffsetY);
          cellX = (byte) (relX / 32);
          cellY = (byte) (relY / 32);

          // Safety check
          if (cellX > 3) cellX = 0;
          if (cellY > 3) cellY = 0;
          subCell = (byte) (cellY * 4 + cellX);
          // takeoffCell uses the same 32-pixel lookup as applyCellEffect and overwrites the shared
          // scratch fields.
          currentCar.takeoffCell = subCell;

          currentCar.jumpProgress = 1;
        }

        // State setting
        currentCar.controlsLocked = true;
        break;
      case 11:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(11);
        }

        // State setting
        currentCar.speed = 0;
        currentCar.stateTimer = 20;
        // State 11 stops the racer for 20 ticks and copies its heading into facingDirection.
        currentCar.facingDirection = currentCar.direction;
        break;
    }
  }

  /**
   * Counts down the state timer of a racer and ends the state when it runs out.
   */
  public void updateStateTimer(RaceState currentCar) {
    if (currentCar.stateTimer > 0) {
      // The timer is decremented first, so a timer set to 40 gives 40 calls before the else branch
      // is reached.
      --currentCar.stateTimer;

      // States 6 and 7 lose speed every 10 ticks
      if ((currentCar.state == 6 || currentCar.state == 7) && (currentCar.stateTimer % 10) == 0) {
        // Example: starting at 40, the decrements reach 30, 20, 10 and 0, each costing one speed.
        // A racer at speed 2 reaches 0 at the 20 mark, and the state ends early.
        --currentCar.speed;
        if (currentCar.speed < 1) {
          currentCar.speed = 0;
          // Zeroing the timer here means the next call does not decrement again.
          currentCar.stateTimer = 0;

          if (currentCar.state == 7) {
            // Remove the negative state
            if (currentCar.state != 2 && currentCar.state != 12) {
              currentCar.stateTimer = 0;
              // With the timer already zero, this nested call goes straight to endActionOrState, since the
              // state is still 7.
              updateStateTimer(currentCar);
            }

            // Stop the action and the revive
            currentCar.actionTimer = 0;
            updateTimers(currentCar);
            currentCar.jumping = false;
            currentCar.speedTimer = 0;

            // Stop the racer
            currentCar.speed = 0;

            // Place invincibility
            currentCar.crashTimer = 12;

            // Reset guide
            currentCar.jumpHeight = 0;
            currentCar.facingDirection = -1;
          }
          // The state is cleared directly here; for state 6 endActionOrState is not called on this path.
          currentCar.controlsLocked = false;
          currentCar.state = -1;
        }
      }
    } else if (currentCar.state != -1) {
      // A timer that reaches zero by decrement ends its state only on the following call.
      endActionOrState(currentCar, false);
    }
  }

  /**
   * Starts an action of a racer and applies its effects.
   */
  public void setRacerAction(RaceState currentCar, byte newAction, boolean store) {
    if (currentCar == player) {
      cycle = 4;
    }

    // Action 1 plays its own sound instead of sound 14
    boolean zSound = true;

    // Store the action
    if (store && newAction != -1) {
      // Action -1 is never stored. With store false, as from state 4, the action field keeps its
      // previous value.
      currentCar.action = newAction;
    }
    switch (newAction) {
      default:
        break;

      case 0:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(10);
        }

        // State setting
        currentCar.speed = 4;
        currentCar.speedTimer = 40;
        currentCar.actionTimer = 40;
        break;

      case 1:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(11);
        }

        // Action 1 falls through into the trap drop of action 4 without sound 14.
        zSound = false;

      case 4:
        if (zSound == true) {
          // Only when the racer is on screen
          if (currentCar.x > -16 &&
              currentCar.x < 192 &&
              currentCar.y > -16 &&
              currentCar.y < 224) {
            playSound(14);
          }
        }

        // Drop a trap on the racer's cell
        relX = currentCar.x - (cellOffsets[currentCar.piece][0] + mapOffsetX);
        relY = currentCar.y - (cellOffsets[currentCar.piece][1] + mapOffsetY);
        // Same 32-pixel cell lookup as applyCellEffect, written into the shared scratch fields.
        cellX = (byte) (relX / 32);
        cellY = (byte) (relY / 32);

        // Safety check
        if (cellX > 3) cellX = 0;
        if (cellY > 3) cellY = 0;
        subCell = (byte) (cellY * 4 + cellX);

        // Position correction on tile types 4 to 11
        if (tileTypes[currentCar.piece] >= 4 && tileTypes[currentCar.piece] <= 11) {
          // On tile types 4 to 11, a trap on one of the two middle cells is moved to a
          // neighbouring cell: type 5 moves cell 10 to 6, and type 7 moves cell 6 to 10.
          switch (tileTypes[currentCar.piece]) {
            default:
              break;
            case 4:
              if (subCell == 5 || subCell == 10) --subCell;
              break;
            case 5:
              if (subCell == 5 || subCell == 10) subCell -= 4;
              break;
            case 6:
              if (subCell == 6 || subCell == 9) --subCell;
              break;
            case 7:
              if (subCell == 6 || subCell == 9) subCell += 4;
              break;
            case 8:
              if (subCell == 6 || subCell == 9) ++subCell;
              break;
            case 9:
              if (subCell == 6 || subCell == 9) subCell -= 4;
              break;
            case 10:
              if (subCell == 5 || subCell == 10) ++subCell;
              break;
            case 11:
              if (subCell == 5 || subCell == 10) subCell += 4;
              break;
          }
        }
        // Recorded so applyCellEffect skips a trap on this cell index when this racer drives over
        // it.
        currentCar.trapCell = subCell;
        // The stored code is 23+action, so action 1 writes 24 and action 4 writes 27.
        // applyCellEffect maps these back to states 11 and 12.
        bonusLayout[currentCar.piece][subCell] = (byte) (23 + newAction);

        // Dropping a trap is instant, so no action time is left running.
        currentCar.actionTimer = 0;
        break;

      case 5:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(15);
        }

        // State setting
        currentCar.speed = 4;
        currentCar.strength = 4;
        currentCar.speedTimer = 40;
        currentCar.controlsLocked = true;

        // actionTimer is set only when the action was stored, matching the flag check at the top.
        if (store) {
          currentCar.actionTimer = 40;
        }
        break;

      case 2:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(12);
        }

        // State setting
        currentCar.speed = 4;
        // Action 2 gives the same speed, power and timers as action 5, but always sets
        // actionTimer.
        currentCar.strength = 4;
        currentCar.speedTimer = 40;
        currentCar.actionTimer = 40;
        currentCar.controlsLocked = true;
        break;

      case 3:
        // Only when the racer is on screen
        if (currentCar.x > -16 &&
            currentCar.x < 192 &&
            currentCar.y > -16 &&
            currentCar.y < 224) {
          playSound(13);
        }

        // State setting
        currentCar.speed = 3;
        currentCar.speedTimer = 80;
        currentCar.actionTimer = 80;
        break;
    }
  }

/*
 * Runs the per-frame race logic of a MIDlet racing game. Timers end powers and effects, a catch-up
 * rule rolls random states and changes top speeds by how far a racer leads the last-placed one,
 * and opponent steering speeds up, checks the road tile ahead and starts turns near tile edges.
 * Racers are ranked by segment and then by coordinate. Track positions are measured against
 * segments that are 4x4 grids of 32-pixel tiles, each placed at cellOffsets plus mapOffsetX and
 * mapOffsetY. The fields relX, relY, cellX, cellY and subCell are shared scratch values that each tile lookup
 * overwrites. Finishing racers get a place, and when championship is set their points can unlock entries
 * of enabledFlags and partUnlocked.
 */

   /**
    * actionCooldown counts down to 0 and becomes -1 on the following call, so a cooldown of 2 reads
    * 1, 0, -1 across three calls.
    */
   public void updateTimers(RaceState racer) {
      if (racer.actionCooldown > 0)
         racer.actionCooldown--;
      else
         racer.actionCooldown = -1;
      if (racer.actionTimer > 0) {
         racer.actionTimer--;
      } else if (racer.action != -1) {
         // The cooldown must be read before endActionOrState, because endActionOrState sets action to -1
         // and the index would be lost.
         racer.actionCooldown = powerCooldowns[racer.action];
         endActionOrState(racer, true);
      }
   }

   /**
    * Ends a power (isAction true) or an effect (false). It clamps speed and handling back to their
    * maxima, drops the pending target direction and clears braking.
    */
   public void endActionOrState(RaceState racer, boolean isAction) {
      if (racer.facingDirection > -1) {
         racer.facingDirection = -1;
      }
      if (racer.speed > racer.maxSpeed) {
         racer.speed = racer.maxSpeed;
      }
      if (racer.strength > racer.baseStrength) {
         racer.strength = racer.baseStrength;
      }
      racer.controlsLocked = false;
      if (isAction) {
         racer.action = -1;
      } else {
         racer.state = -1;
      }
   }

   // Adjusts the racer's top speed relative to the last-placed racer and may trigger a random action
   public void updateCatchUp(RaceState racer) {
      // gap is how many segments this racer leads the last-placed racer: a racer on segment 10
      // with the last one on segment 7 has gap 3.
      int gap = 0;
      // Restored to the base value on every call, so the cuts to 1 or 4 below only last until the
      // next call.
      racer.maxSpeed = carTypes[racer.carType][1];
      if (racer.action != 5 && racer.state != 4) {
         if (opponentCount == 0) {
            gap = 0;
         } else if (player.place == opponentCount + 1) {
            gap = racer.piece - player.piece;
         } else {
            // If several opponents report last place, the highest index wins.
            for (int i = 0; i < opponents.length; i++) {
               if (opponents[i].place == opponentCount + 1) {
                  gap = racer.piece - opponents[i].piece;
               }
            }
         }
      } else {
         // Racers in power 5 or effect 4 are treated as leading by 4 segments.
         gap = 4;
      }
      int chance;
      // The roll is possible only off the final segment, when the racer is not last (unless racing
      // alone), and for opponents only until playerFarAhead is set.
      if (racer.piece != tileTypes.length - 1 && (racer.place != opponentCount + 1 || opponentCount <= 0) && (racer == player || !playerFarAhead)) {
         if (gap < 4 && !playerLast) {
            if (racer == player) {
               chance = 5 + 5 * crashCount;
            } else {
               chance = 5;
            }
         } else if (racer == player && racer.action != 5 && racer.state != 4) {
            chance = 5 + 5 * crashCount;
            playerFarAhead = true;
         } else {
            // An opponent leading by 4 or more segments is certain to roll and is held to top
            // speed 1 for this frame.
            chance = 100;
            if (racer.maxSpeed == carTypes[racer.carType][1]) {
               racer.maxSpeed = 1;
            }
         }
      } else if (racer == player) {
         chance = 5 + 5 * crashCount;
         playerLast = true;
      } else {
         chance = 0;
         if (racer.maxSpeed == carTypes[racer.carType][1]) {
            racer.maxSpeed = 4;
         }
      }
      // With crashCount 2 the player's chance is 15, so randomInt(1, 100) succeeds about 15 times
      // in 100. Idle racers need no power, no effect and crashTimer 0; racers already in power 5 or
      // effect 4 may roll anyway.
      if (randomInt(1, 100) <= chance && (racer.state == -1 && racer.action == -1 && racer.crashTimer == 0 || racer.action == 5 || racer.state == 4)) {
         if (racer.action != 5 && racer.state != 4) {
            // randomInt is inclusive, so this picks one of five states, 6 to 10.
            switch (randomInt(0, 4)) {
               case 0:
                  setRacerState(racer, (byte) 6);
                  break;
               case 1:
                  setRacerState(racer, (byte) 7);
                  break;
               case 2:
                  setRacerState(racer, (byte) 8);
                  break;
               case 3:
                  setRacerState(racer, (byte) 9);
                  break;
               case 4:
                  setRacerState(racer, (byte) 10);
                  break;
               default:
                  break;
            }
         } else {
            // Racers already in power 5 or effect 4 steer toward the lane centre instead of taking
            // a new state.
            steerToLaneCentre(racer);
         }
      }
   }

   /**
    * When boostTimer reaches 0, boosting ends and the racer is rotated right until it faces
    * facingDirection. boostTimer then becomes -1 so this runs only once. The loop ends only if
    * repeated rotateRight calls reach facingDirection.
    */
   public void updateBoost(RaceState racer) {
      if (racer.boostTimer > 0) {
         racer.boostTimer--;
      } else if (racer.boostTimer == 0) {
         racer.boosting = false;
         if (racer.facingDirection != -1) {
            while (racer.direction != racer.facingDirection) {
               rotateRight(racer);
            }
            racer.facingDirection = -1;
         }
         racer.boostTimer = -1;
      }
   }

   /**
    * Visits the player first and then each opponent, opponentCount + 1 passes in all; racer is advanced
    * at the bottom of each pass.
    */
   public void driveOpponents() {
      RaceState racer = this.player;
      int i = 0;
      do {
         // The player is skipped, so only opponents act, and only while startCountdown is 0 and before
         // the final segment.
         if (racer != player && startCountdown == 0 && racer.crashTimer == 0 && !racer.jumping && !racer.controlsLocked && racer.piece != tileTypes.length - 1 && racer.action != 1) {
            // Adds one speed, capped at maxSpeed, and restarts speedTimer at 75. This needs either
            // an expired speedTimer or a speed under the cap, and it is blocked while one of the
            // listed powers or effects still has time left.
            if ((racer.speedTimer <= 0 || racer.speed < racer.maxSpeed) && (racer.stateTimer == 0 && racer.actionTimer == 0 || racer.action != 5 && racer.state != 4 && racer.action != 0 && racer.action != 3 && racer.action != 2 && racer.state != 11 && racer.state != 0 && racer.state != 1 && racer.state != 5)) {
               racer.speedTimer = 75;
               racer.speed++;
               if (racer.speed > racer.maxSpeed) {
                  racer.speed = racer.maxSpeed;
               }
            }
            // With the road ahead clear, the opponent changes lane 10% of the time and otherwise
            // checks whether to start a turn.
            if (isRoadAhead(racer) && racer.action != 3) {
               if (randomInt(1, 100) <= 10) {
                  steerToLaneCentre(racer);
               } else {
                  // relX 100 and relY 40 give column 3 and row 1, so subCell = 1 * 4 + 3 = 7; values
                  // past 3 wrap to 0.
                  relX = racer.x - (cellOffsets[racer.piece][0] + mapOffsetX);
                  relY = racer.y - (cellOffsets[racer.piece][1] + mapOffsetY);
                  cellX = (byte) (relX / 32);
                  cellY = (byte) (relY / 32);
                  if (cellX > 3) {
                     cellX = 0;
                  }
                  if (cellY > 3) {
                     cellY = 0;
                  }
                  subCell = (byte) (cellY * 4 + cellX);
                  // edge is the left x of the current tile column. With edge 64,
                  // direction 2 turns once posX >= 64 + 32 - 8 = 88, and direction 6 turns once
                  // posX <= 72.
                  if (racer.direction == 2 || racer.direction == 6) {
                     int edge = mapOffsetX + cellOffsets[racer.piece][0] + subCell % 4 * 32;
                     // A spinning racer, or one in effect 11, does not start a turn.
                     if (((racer.x >= edge + 32 - racer.jumpPower * 32 / 4) && racer.direction == 2 || (racer.x <= edge + racer.jumpPower * 32 / 4) && racer.direction == 6) && (racer.direction == 0 || racer.direction == 2 || racer.direction == 4 || racer.direction == 6 || !(tileTypes[racer.piece] >= 4) || !(tileTypes[racer.piece] <= 11)) && !racer.boosting && racer.state != 11) {
                        racer.speedTimer = 75;
                        racer.jumping = true;
                        racer.jumpStarting = true;
                        relX = racer.x - (cellOffsets[racer.piece][0] + mapOffsetX);
                        relY = racer.y - (cellOffsets[racer.piece][1] + mapOffsetY);
                        cellX = (byte) (relX / 32);
                        cellY = (byte) (relY / 32);
                        if (cellX > 3) {
                           cellX = 0;
                        }
                        if (cellY > 3) {
                           cellY = 0;
                        }
                        subCell = (byte) (cellY * 4 + cellX);
                        // Records the tile where the turn began and marks it as step 1.
                        racer.takeoffCell = subCell;
                        racer.jumpProgress = 1;
                     }
                  } else if (racer.direction == 0 || racer.direction == 4) {
                     // The vertical case uses the tile row, subCell / 4, and its top y instead.
                     int edge = mapOffsetY + cellOffsets[racer.piece][1] + subCell / 4 * 32;
                     if (((racer.y >= edge + 32 - racer.jumpPower * 32 / 4) && racer.direction == 4 || (racer.y <= edge + racer.jumpPower * 32 / 4) && racer.direction == 0) && (racer.direction == 0 || racer.direction == 2 || racer.direction == 4 || racer.direction == 6 || !(tileTypes[racer.piece] >= 4) || !(tileTypes[racer.piece] <= 11)) && !racer.boosting && racer.state != 11) {
                        racer.speedTimer = 75;
                        racer.jumping = true;
                        racer.jumpStarting = true;
                        relX = racer.x - (cellOffsets[racer.piece][0] + mapOffsetX);
                        relY = racer.y - (cellOffsets[racer.piece][1] + mapOffsetY);
                        cellX = (byte) (relX / 32);
                        cellY = (byte) (relY / 32);
                        if (cellX > 3) {
                           cellX = 0;
                        }
                        if (cellY > 3) {
                           cellY = 0;
                        }
                        subCell = (byte) (cellY * 4 + cellX);
                        racer.takeoffCell = subCell;
                        racer.jumpProgress = 1;
                     }
                  }
               }
            } else if (randomInt(1, 100) <= 4 || racer.bumped) {
               racer.bumped = false;
               steerToLaneCentre(racer);
            }
            // Half the time an idle racer with no cooldown left takes one of its first three
            // powers.
            if (randomInt(0, 1) == 1 && racer.action == -1 && racer.actionCooldown <= 0 && racer.state == -1) {
               byte b3 = racer.powers[randomInt(0, 2)];
               // Powers 1 and 4 are held back while the racer is in last place.
               if ((b3 != 1 && b3 != 4) || racer.place != opponentCount + 1 || racer.place != opponentCount + 1) {
                  setRacerAction(racer, b3, true);
               }
            }
         }
         if (i < opponentCount) {
            racer = opponents[i];
         }
         i++;
      } while (i < opponentCount + 1);
   }

   /**
    * Returns whether the tile one step ahead in the racer's direction is drivable. Diagonal
    * directions test the racer's own tile.
    */
   public boolean isRoadAhead(RaceState racer) {
      relX = racer.x - (cellOffsets[racer.piece][0] + mapOffsetX);
      relY = racer.y - (cellOffsets[racer.piece][1] + mapOffsetY);
      cellX = (byte) (relX / 32);
      cellY = (byte) (relY / 32);
      if (cellX > 3) {
         cellX = 0;
      }
      if (cellY > 3) {
         cellY = 0;
      }
      subCell = (byte) (cellY * 4 + cellX);
      // the tile ahead may lie in the next segment
      byte[] tiles;
      switch (racer.direction) {
         case 0:
            // Moving up from the top row wraps into the next segment: subCell = 2 becomes -2 and then
            // tile 14 of bonusLayout[segment + 1].
            subCell = (byte) (subCell - 4);
            if (subCell < 0) {
               subCell = (byte) (16 + subCell);
               tiles = bonusLayout[racer.piece + 1];
            } else {
               tiles = bonusLayout[racer.piece];
            }
            break;
         case 2:
            // Moving right from the right column wraps to the left column of the next segment:
            // tile 7 becomes 4. This and the other wraps read bonusLayout[segment + 1], so that entry
            // must exist.
            if (subCell == 3 || subCell == 7 || subCell == 11 || subCell == 15) {
               subCell = (byte) (subCell - 3);
               tiles = bonusLayout[racer.piece + 1];
            } else {
               subCell = (byte) (subCell + 1);
               tiles = bonusLayout[racer.piece];
            }
            break;
         case 4:
            subCell = (byte) (subCell + 4);
            if (subCell > 15) {
               subCell = (byte) (subCell - 16);
               tiles = bonusLayout[racer.piece + 1];
            } else {
               tiles = bonusLayout[racer.piece];
            }
            break;
         case 6:
            if (subCell == 0 || subCell == 4 || subCell == 8 || subCell == 12) {
               subCell = (byte) (subCell + 3);
               tiles = bonusLayout[racer.piece + 1];
            } else {
               subCell = (byte) (subCell - 1);
               tiles = bonusLayout[racer.piece];
            }
            break;
         default:
            tiles = bonusLayout[racer.piece];
            break;
      }
      byte tile = tiles[subCell];
      // A -1 tile counts as off road. Other codes are halved, so only 0, 1 and 4 to 11 pass; 2 and
      // 3 halve to 1 and fail.
      if (tile > -1)
         tile = (byte) (tile / 2);
      if (tile < 6 && tile != 1 && tile != -1) {
         return true;
      }
      return false;
   }

   public void updatePlacings() {
      byte place;
      // When racing alone the player is always first, and finishing means reaching the final
      // segment.
      if (opponentCount == 0) {
         player.place = 1;
         if (player.piece == tileTypes.length - 1 && player.finishPlace == 0) {
            player.finishPlace = 1;
            player.controlsLocked = true;
            // Finishers brake for longer the better they place: 20 ticks for first, 15 for second,
            // 10 for third, 5 for fourth.
            player.speedTimer = 20 - 5 * (player.finishPlace - 1);
            player.speed = 1;
            // Zeroing the timers first lets updateTimers end any active power within this same
            // call.
            player.stateTimer = 0;
            updateStateTimer(player);
            player.actionTimer = 0;
            updateTimers(player);
            // cases fall through to shift the view by the direction of travel
            switch (player.direction) {
               case 7:
                  left -= 44;
                  maxX -= 44;
                  left -= 44;
                  maxX -= 44;
               case 1:
                  left += 44;
                  maxX += 44;
               case 0:
                  minY -= 52;
                  bottom -= 52;
                  break;
               case 2:
                  left += 44;
                  maxX += 44;
                  break;
               case 5:
                  left -= 44;
                  maxX -= 44;
                  left -= 44;
                  maxX -= 44;
               case 3:
                  left += 44;
                  maxX += 44;
               case 4:
                  minY += 52;
                  bottom += 52;
                  break;
               case 6:
                  left -= 44;
                  maxX -= 44;
                  break;
               default:
                  break;
            }
            // raceEndTimer is set when the race is over.
            raceEndTimer = 30;
            playSound(2);
         }
      } else {
         // Index 0 is the player's segment and index i is opponent i - 1's, matching the ids
         // stored in placings.
         int[] a = new int[opponents.length + 1];
         a[0] = player.piece;
         for (int i = 1; i < a.length; i++) {
            a[i] = opponents[i - 1].piece;
         }
         placings = new int[opponents.length + 1];
         for (int i = 0; i < placings.length; i++)
            placings[i] = i;
         // Sorts segments ascending while moving the ids alongside, so the leader ends up at the
         // highest index.
         sort(a, placings);
         // racers on the same segment are ordered by their position along the tile's direction
         for (int i = a.length; i > 1; i--) {
            for (int j = 1; j < i; j++) {
               // Both tied entries hold the same segment, so swap exchanging them inside the
               // sorted array as well as in placings keeps both arrays in step.
               if (a[j - 1] == a[j]) {
                  RaceState first;
                  RaceState second;
                  if (placings[j - 1] != 0 && placings[j] != 0) {
                     first = opponents[placings[j - 1] - 1];
                     second = opponents[placings[j] - 1];
                  } else if (placings[j - 1] == 0) {
                     first = player;
                     second = opponents[placings[j] - 1];
                  } else {
                     first = opponents[placings[j - 1] - 1];
                     second = player;
                  }
                  switch (tileTypes[a[j]]) {
                     case 0:
                     case 4:
                     case 8:
                     case 12:
                     case 16:
                     case 20:
                        // For these segment shapes, a smaller posY ranks ahead, so that racer is
                        // moved to the higher index.
                        if (first.y < second.y) {
                           swap(j - 1, j, placings);
                        }
                        break;
                     case 1:
                     case 6:
                     case 10:
                     case 14:
                     case 17:
                     case 21:
                        if (first.y > second.y) {
                           swap(j - 1, j, placings);
                        }
                        break;
                     case 2:
                     case 5:
                     case 7:
                     case 15:
                     case 18:
                     case 22:
                        if (first.x < second.x) {
                           swap(j - 1, j, placings);
                        }
                        break;
                     case 3:
                     case 9:
                     case 11:
                     case 13:
                     case 19:
                     case 23:
                        if (first.x > second.x) {
                           swap(j - 1, j, placings);
                        }
                        break;
                     default:
                        break;
                  }
               }
            }
         }
         for (int j = 0; j < a.length; j++) {
            place = 0;
            if (placings[j] == 0) {
               // The entry at the last index is first: with four racers, j = 3 gives position 1.
               player.place = (byte) (a.length - j);
               if (player.piece == tileTypes.length - 1 && player.finishPlace == 0) {
                  player.finishPlace = (byte) (a.length - j);
                  place = player.finishPlace;
                  player.controlsLocked = true;
                  player.speedTimer = 20 - 5 * (player.finishPlace - 1);
                  player.speed = 1;
                  player.stateTimer = 0;
                  updateStateTimer(player);
                  player.actionTimer = 0;
                  updateTimers(player);
                  switch (player.direction) {
                     case 7:
                        left -= 44;
                        maxX -= 44;
                        left -= 44;
                        maxX -= 44;
                     case 1:
                        left += 44;
                        maxX += 44;
                     case 0:
                        minY -= 52;
                        bottom -= 52;
                        break;
                     case 2:
                        left += 44;
                        maxX += 44;
                        break;
                     case 5:
                        left -= 44;
                        maxX -= 44;
                        left -= 44;
                        maxX -= 44;
                     case 3:
                        left += 44;
                        maxX += 44;
                     case 4:
                        minY += 52;
                        bottom += 52;
                        break;
                     case 6:
                        left -= 44;
                        maxX -= 44;
                        break;
                     default:
                        break;
                  }
                  if (championship) {
                     // The finisher's standings row is placings[j], which is 0 for the player.
                     standings[placings[j]][1] += placePoints[player.finishPlace - 1];
                  }
                  playSound(2);
               }
               // If an opponent that has already finished holds this place, the player's place
               // goes up by one for each such clash; 2 becomes 3.
               for (int k = 0; k < opponents.length; k++) {
                  if (opponents[k].finishPlace != 0 && player != opponents[k] && player.finishPlace == opponents[k].finishPlace) {
                     player.finishPlace = (byte) (player.finishPlace + 1);
                  }
               }
            } else {
               opponents[placings[j] - 1].place = (byte) (a.length - j);
               if (opponents[placings[j] - 1].piece == tileTypes.length - 1 && opponents[placings[j] - 1].finishPlace == 0) {
                  opponents[placings[j] - 1].finishPlace = (byte) (a.length - j);
                  place = opponents[placings[j] - 1].finishPlace;
                  opponents[placings[j] - 1].controlsLocked = true;
                  opponents[placings[j] - 1].speedTimer = 20 - 5 * (opponents[placings[j] - 1].finishPlace - 1);
                  opponents[placings[j] - 1].speed = 1;
                  opponents[placings[j] - 1].stateTimer = 0;
                  updateStateTimer(opponents[placings[j] - 1]);
                  opponents[placings[j] - 1].actionTimer = 0;
                  updateTimers(opponents[placings[j] - 1]);
                  if (championship) {
                     standings[placings[j]][1] += placePoints[opponents[placings[j] - 1].finishPlace - 1];
                  }
               }
               for (int k = 0; k < opponents.length; k++) {
                  if (opponents[k].finishPlace != 0 && opponents[placings[j] - 1] != opponents[k] && opponents[placings[j] - 1].finishPlace == opponents[k].finishPlace) {
                     opponents[placings[j] - 1].finishPlace = (byte) (opponents[placings[j] - 1].finishPlace + 1);
                  }
               }
               // Opponents also step past a place the player has already taken.
               if (player.finishPlace != 0 && opponents[placings[j] - 1].finishPlace == player.finishPlace) {
                  opponents[placings[j] - 1].finishPlace = (byte) (opponents[placings[j] - 1].finishPlace + 1);
               }
            }
            // place is set only for a racer finishing in this call; it equals opponentCount + 1 when
            // that racer takes last place, which ends the race.
            if (place == opponentCount + 1) {
               raceEndTimer = 30;
               if (championship) {
                  // These use the player's finishPlace after any clash bump, not the place that
                  // was first assigned.
                  carStats[player.carType][0]++;
                  carStats[player.carType][1] += placePoints[player.finishPlace - 1];
                  saveRecords();
                  levelIndex++;
                  saveChampionship();
                  // After 10 counted races, awardUnlocks checks for unlocks every time.
                  if (levelIndex >= 10) {
                     awardUnlocks();
                  }
               }
            }
         }
      }
   }

   /**
    * Compares the player's points (standings[0][1]) with per-car thresholds and unlocks at most one
    * entry in each of enabledFlags and partUnlocked. For car 0, entry 3 of enabledFlags unlocks at 10 points
    * and partUnlocked[0] at 15. The newest unlocks are recorded in unlockedCar and unlockedPart.
    */
   public void awardUnlocks() {
      switch (player.carType) {
         case 0:
            if (enabledFlags[3] != 1 && standings[0][1] >= 10) {
               enabledFlags[3] = 1;
               unlockedCar = 3;
            }
            if (partUnlocked[0] != 1 && standings[0][1] >= 15) {
               partUnlocked[0] = 1;
               unlockedPart = 0;
            }
            break;
         case 1:
            if (enabledFlags[4] != 1 && standings[0][1] >= 15) {
               enabledFlags[4] = 1;
               unlockedCar = 4;
            }
            if (partUnlocked[1] != 1 && standings[0][1] >= 20) {
               partUnlocked[1] = 1;
               unlockedPart = 1;
            }
            break;
         case 2:
            if (enabledFlags[5] != 1 && standings[0][1] >= 30) {
               enabledFlags[5] = 1;
               unlockedCar = 5;
            }
            if (partUnlocked[2] != 1 && standings[0][1] >= 20) {
               partUnlocked[2] = 1;
               unlockedPart = 2;
            }
            break;
         case 3:
            if (partUnlocked[3] != 1 && standings[0][1] >= 20) {
               partUnlocked[3] = 1;
               unlockedPart = 3;
            }
            break;
         case 4:
            if (partUnlocked[4] != 1 && standings[0][1] >= 25) {
               partUnlocked[4] = 1;
               unlockedPart = 4;
            }
            break;
         case 5:
            if (partUnlocked[5] != 1 && standings[0][1] >= 30) {
               partUnlocked[5] = 1;
               unlockedPart = 5;
            }
            break;
         default:
            break;
      }
      saveUnlocks();
   }

   /**
    * Steers toward the lane centre, 64 pixels (two tiles) from the segment origin across the
    * direction of travel. A racer exactly on the centre, or moving diagonally, is left alone, and
    * steered is set only when the racer is not spinning.
    */
   public void steerToLaneCentre(RaceState racer) {
      if (racer.direction == 2) {
         if (racer.y > mapOffsetY + cellOffsets[racer.piece][1] + 64) {
            rotateLeft(racer);
            if (!racer.boosting) {
               racer.changingLane = true;
            }
         } else if (racer.y < mapOffsetY + cellOffsets[racer.piece][1] + 64) {
            rotateRight(racer);
            if (!racer.boosting) {
               racer.changingLane = true;
            }
         }
      } else if (racer.direction == 6) {
         if (racer.y < mapOffsetY + cellOffsets[racer.piece][1] + 64) {
            rotateLeft(racer);
            if (!racer.boosting) {
               racer.changingLane = true;
            }
         } else if (racer.y > mapOffsetY + cellOffsets[racer.piece][1] + 64) {
            rotateRight(racer);
            if (!racer.boosting) {
               racer.changingLane = true;
            }
         }
      } else if (racer.direction == 0) {
         if (racer.x > mapOffsetX + cellOffsets[racer.piece][0] + 64) {
            rotateLeft(racer);
            if (!racer.boosting) {
               racer.changingLane = true;
            }
         } else if (racer.x < mapOffsetX + cellOffsets[racer.piece][0] + 64) {
            rotateRight(racer);
            if (!racer.boosting) {
               racer.changingLane = true;
            }
         }
      } else if (racer.direction == 4) {
         if (racer.x < mapOffsetX + cellOffsets[racer.piece][0] + 64) {
            rotateLeft(racer);
            if (!racer.boosting) {
               racer.changingLane = true;
            }
         } else if (racer.x > mapOffsetX + cellOffsets[racer.piece][0] + 64) {
            rotateRight(racer);
            if (!racer.boosting) {
               racer.changingLane = true;
            }
         }
      }
   }

   /**
    * Both bounds are inclusive and may be given in either order: randomInt(100, 1) and
    * randomInt(1, 100) both return 1 to 100.
    */
   public static int randomInt(int low, int high) {
      if (high < low) {
         int j = low;
         low = high;
         high = j;
      }
      int range = Math.abs(high - low + 1);
      if (range == 0) {
         return 0;
      }
      return low + (Math.abs(random.nextInt()) % range);
   }

   // Sorts a ascending, applying the same swaps to b
   public static void sort(int[] a, int[] b) {
      sortKeys = a;
      quickSort(0, sortKeys.length - 1, b);
   }

   /**
    * Partitions around the middle element's value and recurses on each side. Every exchange goes
    * through swap, so b is reordered exactly like sortKeys.
    */
   private static void quickSort(int first, int last, int[] b) {
      int median, filledLow, filledHigh;
      filledLow = first;
      filledHigh = last;
      median = sortKeys[(first + last) / 2];
      while (filledLow <= filledHigh) {
         while (sortKeys[filledLow] < median)
            filledLow++;
         while (sortKeys[filledHigh] > median)
            filledHigh--;
         if (filledLow <= filledHigh) {
            swap(filledLow, filledHigh, b);
            filledLow++;
            filledHigh--;
         }
      }
      if (first < filledHigh)
         quickSort(first, filledHigh, b);
      if (filledLow < last)
         quickSort(filledLow, last, b);
   }

   public static void swap(int first, int second, int[] b) {
      int tmp = sortKeys[first];
      sortKeys[first] = sortKeys[second];
      sortKeys[second] = tmp;
      // A null b sorts sortKeys alone.
      if (b != null) {
         int tmp2 = b[first];
         b[first] = b[second];
         b[second] = tmp2;
      }
   }

   /**
    * Resets the selection to the first entry and rebuilds unlockedCarIds from enabledFlags.
    */
   private void initCarPage() {
      chosenCar = 0;
      resetTitleTicker(108);
      collectUnlockedCars();
      if (carCursor == 0 || carCursor != unlockedCarIds.length - 1) {
      }
   }

   // Collects the indices of the unlocked entries of enabledFlags
   private void collectUnlockedCars() {
      // Counts first so unlockedCarIds can be sized exactly: enabledFlags {1,1,1,0,0,0} gives unlockedCarCount 3
      // and unlockedCarIds {0,1,2}.
      unlockedCarCount = 0;
      int idx2 = 0;
      for (int i = 0; i < enabledFlags.length; i++) {
         if (enabledFlags[i] == 1)
            unlockedCarCount++;
      }
      unlockedCarIds = new byte[unlockedCarCount];
      for (int i = 0; i < enabledFlags.length; i++) {
         if (enabledFlags[i] == 1) {
            unlockedCarIds[idx2] = (byte) i;
            idx2++;
         }
      }
   }

   /**
    * n = 1 moves down and n = -1 moves up, clamped to 0 and unlockedCarCount - 1; the sound plays
    * only when the move is not already at the limit. With 3 entries and carCursor 2, n = 1 plays
    * nothing and leaves carCursor at 2.
    */
   public void moveCarCursor(int direction) {
      int cursor = carCursor;
      if (direction == 1) {
         if (cursor <= unlockedCarCount - 2)
            playSound(7);
         cursor += 1;
         if (cursor > unlockedCarCount - 2) {
            carCursor = unlockedCarCount - 1;
         } else {
            carCursor = cursor;
         }
      }
      if (direction == -1) {
         if (cursor >= 1)
            playSound(7);
         cursor -= 1;
         if (cursor < 1) {
            carCursor = 0;
         } else {
            carCursor = cursor;
         }
      }
      // chosenCar mirrors carCursor so both always name the same entry.
      chosenCar = (byte) carCursor;
   }

   /**
    * Tiles cell 34 with frame 0 in 8-pixel steps across 23 columns (x 0 to 176), placed at and
    * above the font-height line.
    */
   private void drawDots(Graphics g) {
      cellIndex[34] = 0;
      // For a font height of 16, rows = 20 / 8 + 2 = 4, so i runs 1 to 3 and y is 12, 4 and -4.
      int rows = (font.getHeight() + 4) / 8 + 2;
      for (int i = 1; i < rows; i++)
         for (int j = 0; j < 23; j++) {
            spriteX[34] = (short) (8 * j);
            spriteY[34] = (short) (font.getHeight() + 4 - 8 * i);
            drawTile(g, 34);
         }
   }

/*
 * Lays out and paints the ranking list and garage screens, builds the menu action lists and list
 * orders that depend on which parts are equipped or hidden, and wraps text into pixel-limited
 * lines for scrolling pages. Drawing goes through shared parallel slot arrays: a caller writes an
 * image index and position into one slot of cellIndex, spriteX and spriteY, then passes that slot
 * number to drawTile. initGridPage must run before drawGridList, because it sets headerRows,
 * lineGap, headerGap and listTopY, which fix every row position. setMenuMode calls
 * buildAvailableParts first so that the part counts it tests are current, and setTextPage relies
 * on wrapText to split its text.
 */

    /**
     * Computes listTopY, the top edge of the list that drawGridList draws. Example, not alternate
     * layout, font height 14: rowStep = 20 + 4 = 24, headerRows drops to 1, listTopY = (208 + 18 -
     * 20 - 21*1 - 96 + 4 - 4 - 7 - 2) / 2 + (13 / 4) * 3 = 40 + 9 = 49.
     */
    public void initGridPage()
    {
        int rowStep;
        int fontHeight = font.getHeight();
        resetTitleTicker(125);
        // List order mode 4 depends on menuMode, so setMenuMode must already have run for a
        // non-null order.
        buildButtonBar(4);
        headerRows = 2;
        lineGap = 4;
        headerGap = 7;
        // The row step is the larger of the font height and 20, plus the gap.
        if (font.getHeight() - 20 > 0)
            rowStep = fontHeight + lineGap;
        else
            rowStep = 20 + lineGap;
        // In the normal layout only one header row is reserved, which moves the first ranking row
        // up by one lineHeight in drawGridList.
        if (headerRows > 0 && championship == false)
            headerRows--;
        // Two formulas because in the tall-font branch rowStep already holds the font height; the
        // "+ lineGap - lineGap" terms cancel.
        if (font.getHeight() - 20 > 0) {
            listTopY = (208 + (font.getHeight() + 4) - 20 - headerGap * headerRows - (4 + headerRows) * rowStep
                    + lineGap - lineGap - headerGap) / 2 + (lineGap + headerGap) / 4 * 3;
        } else {
            listTopY = (208 + (font.getHeight() + 4) - 20 - (headerGap + fontHeight) * headerRows - 4 * rowStep
                    + lineGap - lineGap - headerGap - 2) / 2 + (lineGap + headerGap + 2) / 4 * 3;
        }
    }
    /**
     * When the list overlay is showing, the method marks it modal and paints only the list;
     * otherwise it fills the area below the header strip (which is font height + 4 tall) and tiles
     * it.
     */
    public void drawGridPage(Graphics g, int titleId, int titleColor, int bgColor)
    {
        drawPageHeader(g, titleId, titleColor);

        if (helpShown)
        {
            modal = true;
            paintHelpText(g, false);
            return;
        }
        g.setColor(bgColor);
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
        drawGridList(g);
        drawButtonBar(g);
    }
    /**
     * Uses slot 33 as scratch, so each call replaces the previous sprite in that slot.
     */
    private void drawCarIcon(Graphics g, byte car, int x, int y)
    {
        cellIndex[33] = car;
        this.spriteX[33] = (short) x;
        this.spriteY[33] = (short) y;
        drawTile(g, 33);
    }
    /**
     * Draws an optional header row, then one row per ranking entry with a sprite and a name (plus
     * a number in the alternate layout), and end pieces below the last row; all positions come
     * from listTopY and the spacing fields set by initGridPage.
     */
    public void drawGridList(Graphics g)
    {
        int labelX = 0;
        String label1 = null;
        int columnOffsetForText = 0, columnOffsetForIcons = 0;
        int fontHeight = font.getHeight();
        // Used only as a width when centering the name column.
        int totalBoxWidth = measureWidestCarName();
        int bottom = listTopY;
        int lineSpacing;
        // With a font taller than 20 px, rows follow the font and sprites move down by half the
        // excess; otherwise rows are 20 px and the text is centered. Example: font 14, gap 4 gives
        // lineSpacing 24 and a text offset of (24 - 14) / 2 = 5.
        if (font.getHeight() - 20 > 0)
        {
            lineSpacing = fontHeight + lineGap;
            columnOffsetForIcons = (fontHeight - 20) / 2;
        }
        else
        {
            lineSpacing = 20 + lineGap;
            columnOffsetForText = (lineSpacing - fontHeight) / 2;
        }
        // Vertical step between the header rows above the ranking rows.
        int lineHeight = fontHeight + headerGap;
        // A header row is drawn only when headerRows is 1 or 2; for other values the band above the
        // list is filled and edged with lines.
        if (headerRows == 2 || headerRows == 1)
        {
            int fadeOffset = 0;
            String str;
            if (championship)
            {
                // Option 10 shows text 32; any other option is numbered from 1, e.g. levelIndex 2
                // with fixedTracks gives "3. " followed by text 20.
                if (levelIndex != 10)
                {
                    if (fixedTracks)
                        str = levelIndex + 1 + ". " + getText(18 + levelIndex);
                    else
                        str = levelIndex + 1 + ". " + getText(123);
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
            int strWidth = font.stringWidth(str);
            // Centers the header across the 176 px screen width; anchor 20 is TOP|LEFT.
            labelX = (176 - strWidth - fadeOffset) / 2;
            g.drawImage(arrowImage, 0, bottom - 7, Graphics.TOP | Graphics.LEFT);
            drawOutlinedString(g, str, labelX, bottom, 0, 16777215, Graphics.TOP | Graphics.LEFT);
            if (championship)
                drawOutlinedString(g, label1,
                        labelX + strWidth, bottom, 0, 16777215, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setColor(45056);
            g.fillRect(0, font.getHeight() + 4, 176, bottom - (font.getHeight() + 4) - 2);
            g.setColor(0);
            g.drawLine(0, font.getHeight() + 4, 176, font.getHeight() + 4);
            g.drawLine(0, bottom - 2 - 1, 176, bottom - 2 - 1);
        }
        if (championship)
        {
            // Alternate layout with two header rows adds a column title and a score label on the
            // second row.
            if (headerRows == 2)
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
                g.drawImage(arrowImage, 0, bottom + lineHeight - 6, Graphics.TOP | Graphics.LEFT);
                drawOutlinedString(g, str, titleX,
                        bottom + lineHeight, 0, 16777215, Graphics.TOP | Graphics.LEFT);
                String scoreLabel = getText(116);
                int scoreWidth = font.stringWidth(scoreLabel);
                int scoreX = columnEnd + (176 - columnEnd - scoreWidth) / 2;
                drawOutlinedString(g, scoreLabel, scoreX, bottom + lineHeight, 0, 16777215, Graphics.TOP | Graphics.LEFT);
                // labelX becomes the center of the score label, and the numbers below are drawn
                // centered on it.
                labelX = scoreX + scoreWidth / 2;
            }
            else
                labelX = (190 + totalBoxWidth) / 2;
        }
        // Ranking rows start below the header rows that headerRows reserves.
        int rowY = bottom + lineHeight * headerRows;
        int rankingEnd;
        // The normal layout always draws four rows, so finishOrder must then hold at least four
        // entries.
        if (championship)
            rankingEnd = finishOrder.length;
        else
            rankingEnd = 4;
        // Centers the sprite-and-name group in the normal layout; names sit 40 px right of the
        // sprite.
        if (championship == false)
            labelX = (136 - totalBoxWidth) / 2;
        rowY -= 2;
        for (int rank = 0; rank < rankingEnd; rank++)
        {
            // rowY shrinks by 2 on every pass while lineSpacing * rank grows, so rows end up
            // lineSpacing - 2 apart; e.g. 24 px spacing gives rows 22 px apart.
            rowY -= 2;
            g.drawImage(arrowImage, 0, rowY + lineSpacing * rank - 2, Graphics.TOP | Graphics.LEFT);
            String status;
            if (championship)
                status = getText(carTextIds[finishOrder[rank][0]][0]);
            else
            {
                // Only ranks 0 through opponentCount are real entries; later rows get sprite 6 and
                // a "---" placeholder.
                if (rank <= opponentCount)
                    status = getText(carTextIds[finishOrder[rank][0]][0]);
                else
                    status = null;
            }
            if (championship)
            {
                drawCarIcon(g, finishOrder[rank][0], 14, rowY + columnOffsetForIcons + lineSpacing * rank);
            }
            else
            {
                if (rank <= opponentCount)
                    drawCarIcon(g, finishOrder[rank][0], labelX, rowY + columnOffsetForIcons + lineSpacing * rank);
                else
                    drawCarIcon(g, (byte) 6, labelX, rowY + columnOffsetForIcons + lineSpacing * rank);
            }
            int textColor;
            // The entry whose id equals chosenCar is drawn in a different text color.
            if (finishOrder[rank][0] == chosenCar)
                textColor = 16735653;
            else
                textColor = 0;
            if (championship)
            {
                drawOutlinedString(g, status, 54,
                        rowY + columnOffsetForText + lineSpacing * rank, textColor, 16777215, Graphics.TOP | Graphics.LEFT);
                // Anchor 17 is TOP|HCENTER, which centers each number under the score label.
                drawOutlinedString(g, "" + finishOrder[rank][1],
                        labelX, rowY + columnOffsetForText + lineSpacing * rank, textColor, 16777215, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                if (rank <= opponentCount)
                    drawOutlinedString(g, status, labelX + 20 + 20, rowY + columnOffsetForText + lineSpacing * rank, textColor, 16777215, Graphics.TOP | Graphics.LEFT);
                else
                    drawOutlinedString(g, "---", labelX + 20 + 20, rowY + columnOffsetForText + lineSpacing * rank, 7023108, 13131306, Graphics.TOP | Graphics.LEFT);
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
     * Builds "title: description" from the two text ids in partTextIds row unlockedPart, then calls
     * resetMessageTicker.
     */
    private void updateSelectedLabel()
    {
        longMessage = getText(partTextIds[unlockedPart][0]) + ": " + getText(partTextIds[unlockedPart][1]);
        resetMessageTicker();
    }
    private void initUnlockedPartPage()
    {
        // The label is rebuilt only when a choice exists; text id 174 is set in either case.
        if (unlockedPart != -1)
            updateSelectedLabel();
        resetTitleTicker(174);
    }
    /**
     * Both size arguments are passed straight to drawPageHeader; like drawGridPage, the list
     * overlay takes over when it is visible.
     */
    public void drawUnlockedPartPage(Graphics g, int titleId, int titleColor, int bgColor, int fadeColor)
    {
        int clipH = 208;
        int clipTop = font.getHeight() + 4;
        int clipBottom = 208 + (font.getHeight() + 4);

        drawPageHeader(g, titleId, titleColor);

        if (helpShown)
        {
            modal = true;
            paintHelpText(g, false);
            return;
        }
        g.setColor(bgColor);
        g.fillRect(0, clipTop, 176, clipH);

        // Centers the background image vertically. Example, font 14: clipTop 18, clipBottom 226,
        // yOffset (226 - 179) / 2 = 23, so the strip above it is 5 px tall.
        int yOffset = (clipBottom - 159 - 20) / 2;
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

        g.drawImage(backgroundImage, 0, yOffset, Graphics.TOP | Graphics.LEFT);
        drawGrid(g);

        drawCarPicture(g, 47, 35, chosenCar, 0, yOffset);

        drawFittedParts(g, 0, yOffset);

        // With font 14 and yOffset 23: iconSize 9, iconY 91 and iconTopY 91 - 9 + 25 = 107.
        int iconY = 68 + yOffset;

        int iconTopY = iconY - iconSize + 25;

        cellIndex[58] = 0;
        spriteX[58] = 121;
        spriteY[58] = (short) iconTopY;
        drawTile(g, 58);

        // chosenCar must be 0..5 here; the tile is drawn 4 px right of the slot 58 piece at the
        // same height.
        cellIndex[30] = carTypes[chosenCar][3];
        spriteX[30] = 125;
        spriteY[30] = (short) iconTopY;
        drawTile(g, 30);

        drawButtonBar(g);

        g.setColor(16777215);
        drawTicker(g, longMessage, tickerFirstX, tickerSecondX,
                188 - font.getHeight() - 2, 1, true);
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
        for (int i = 0; i < player.powers.length; i++)
            if (player.powers[i] != -1)
                count++;
        return count;
    }
    /**
     * Marks each equipped id (which must be 0..5) as used and counts down from 6, so the array
     * holds exactly the unequipped ids in ascending order. Example: equipped {2, -1, 4} with
     * partUnlocked[3] = 1 gives {0, 1, 23, 5}.
     */
    private void buildAvailableParts()
    {
        int index = 0;
        byte[] used = {0, 0, 0, 0, 0, 0};
        availablePartCount = 6;

        for (int i = 0; i < player.powers.length; i++)
            if (player.powers[i] != -1)
            {
                used[player.powers[i]] = 1;
                availablePartCount--;
            }

        availableParts = new byte[availablePartCount];

        for (int i = 0; i < used.length; i++)
        {
            if (used[i] == 1)
                continue;
            if (partUnlocked[i] == 1)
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
        pageCodes = new byte[4];
        pageCodes[0] = 3;
        pageCodes[1] = -1;
        pageCodes[2] = 4;
        pageCodes[3] = -1;
        pageCursor = 0;
    }
    /**
     * Rebuilds pageCodes for the mode; any mode other than 1, 2 or 3 leaves it null.
     */
    public void setMenuMode(int mode)
    {
        pageCodes = null;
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

            pageCodes = new byte[totalSlots];

            // Pair i gets code 3 + i / 2 for i below 5, then 5. Example with 8 slots: {3, -1, 4,
            // -1, 5, -1, 5, -1}. The cursor then starts on the second entry.
            for (int i = 0; i < pageCodes.length - 1; i += 2)
            {
                if (i < 5)
                {
                    pageCodes[i] = (byte) (3 + i / 2);
                    pageCodes[i + 1] = -1;
                }
                else
                {
                    pageCodes[i] = 5;
                    pageCodes[i + 1] = -1;
                }
            }

            pageCursor = 2;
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
                if (unlockedCar != -1)
                    partsCount += 2;
                if (codeUnlockedCar != -1)
                    partsCount += 2;
                if (unlockedPart != -1)
                    specialCount += 2;
            }

            pageCodes = new byte[2 + (partsCount + specialCount)];
            pageCodes[0] = 4;
            pageCodes[1] = -1;
            // Mode 3 fills these entries with code 6 and mode 2 with code 5; the code 7 entries
            // for unlockedPart follow only in mode 3. Example, mode 3 with unlockedCar and unlockedPart set: {4,
            // -1, 6, -1, 7, -1}.
            for (int i = 2; i < 2 + partsCount; i += 2)
            {
                if (mode == 3)
                    pageCodes[i] = 6;
                else
                    pageCodes[i] = 5;
                pageCodes[i + 1] = -1;
            }

            if (mode == 3)
            {
                for (int i = 2 + partsCount; i < 2 + partsCount + specialCount; i += 2)
                {
                    pageCodes[i] = 7;
                    pageCodes[i + 1] = -1;
                }
            }
            pageCursor = 0;
        }
    }
    /**
     * Clears the overlay and picks the order for the mode; modes without a case, or mode 4 with
     * menuMode 0, leave buttonActions null.
     */
    public void buildButtonBar(int page)
    {
        helpShown = false;
        buttonActions = null;
        switch (page)
        {
            default:
                break;

            case 5:
            {
                int specialCount = 0;
                for (int i = 0; i < partUnlocked.length; i++)
                    if (partUnlocked[i] == 1)
                        specialCount++;

                // The five-entry order without the leading 1 is used when firstPart and secondPart are
                // both set, when nothing is hidden and firstPart is unset, or when exactly one part is
                // hidden, firstPart is set and secondPart is not; every other case adds the leading 1.
                if ((firstPart != -1 && secondPart != -1) || (specialCount == 0 && firstPart == -1) || (specialCount == 1 && firstPart != -1 && secondPart == -1))
                {
                    buttonActions = new int[5];
                    buttonActions[0] = 5;
                    buttonActions[1] = 3;
                    buttonActions[2] = 4;
                    buttonActions[3] = 0;
                    buttonActions[4] = 2;
                }
                else
                {
                    buttonActions = new int[6];
                    buttonActions[0] = 1;
                    buttonActions[1] = 5;
                    buttonActions[2] = 3;
                    buttonActions[3] = 4;
                    buttonActions[4] = 0;
                    buttonActions[5] = 2;
                }
                break;
            }

            case 3:
                buttonActions = new int[5];
                buttonActions[0] = 1;
                buttonActions[1] = 3;
                buttonActions[2] = 4;
                buttonActions[3] = 0;
                buttonActions[4] = 2;
                break;

            case 4:
            {
                if (menuMode == 1 || menuMode == 2)
                {
                    buttonActions = new int[4];
                    buttonActions[0] = 5;
                    buttonActions[1] = 6;
                    buttonActions[2] = 0;
                    buttonActions[3] = 2;
                }
                else if (menuMode == 3)
                {
                    buttonActions = new int[2];
                    buttonActions[0] = 1;
                    buttonActions[1] = 2;
                }
                break;
            }

            case 7:
                buttonActions = new int[2];
                buttonActions[0] = 1;
                buttonActions[1] = 2;
                break;

            case 6:
                buttonActions = new int[2];
                buttonActions[0] = 1;
                buttonActions[1] = 2;
                break;
        }
        buttonIndex = 0;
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
            helpLines = wrapText(disp, font, 152);
        }
        else
            helpLines = wrapText(getText(id), font, 152);
        labels = helpLines;
        int tempFont = 119;

        // With font height 14, 119 / 14 gives 8 visible rows, and scrolling turns on when the text
        // wraps to more lines than that.
        visibleRows = tempFont / font.getHeight();
        scrollOffset = 0;
        scrollable = false;

        if (labels.length > visibleRows)
            scrollable = true;
        // With font 14: (208 - 18 - 26) / 14 = 11.
        helpMaxRows = (208 - (4 + font.getHeight()) - 20 - 6) / (0 + font.getHeight());

        font.getHeight();

        font.getHeight();

        helpLineCount = helpLines.length;
        if (helpLineCount > helpMaxRows)
        {
        }
    }
    /**
     * Splits text into lines no wider than maxWidth pixels, preferring to break after a space or
     * punctuation mark and cutting mid-word only when none fits. A first pass measures the text, a
     * second builds one string with '\n' after each line and counts the lines, and a third splits
     * that string into the returned array.
     */
    public String[] wrapText(String input, Font currentFont, int maxWidth)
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
        if (maxWidth < charWidth || accWidth == 0)
            return new String[]{" "};

        String disp = "";
        for (strIndex = 0; strIndex < input.length(); strIndex++)
        {
            char next = input.charAt(strIndex);
            // An explicit newline that is not the last character, met while the line still fits,
            // ends the line at once.
            if (next == '\n' && strIndex != input.length() - 1 && lineAcc <= maxWidth)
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
                if (lineAcc <= maxWidth && lineBreak == -1)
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
                if (lineAcc <= maxWidth && lineBreak == -1)
                    canCutAt = strIndex;

                if (lineAcc > maxWidth && strIndex == input.length() - 1)
                    lineBreak = strIndex;

                // A break happens when the line exceeds twice the cell width, exceeds it with no
                // pause point recorded, or has a pending break.
                if (lineAcc > maxWidth * 2 || (lineAcc > maxWidth && lastPauseIndex == -1) || lineBreak != -1)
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
                            if (lineBreak != -1 && input.charAt(lineBreak) == ' ' && lineLen - currentFont.charWidth(' ') <= maxWidth)
                                lineLen -= currentFont.charWidth(' ');

                            // If the text up to and including the pause fits, the line ends after
                            // the pause character; otherwise it is cut at canCutAt.
                            if (lineLen <= maxWidth)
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

                    if (lineAcc <= maxWidth && lineBreak == -1)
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
                    if (lineAcc <= maxWidth)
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

/*
 * Runs the MIDlet shell for the racing game. It stores settings, per-car flags and per-car totals
 * as byte records, builds text forms in the loaded language, and switches between numbered
 * screens. exitState saves and frees whatever the current screenId and the low nibble of screenSpec
 * hold. enterState builds or reuses the next Displayable, fills it for its screen number and makes
 * it current. paintHelpText draws a framed, scrolling text box through the shared per-slot arrays
 * cellIndex, spriteX and spriteY that each drawTile call reads. The constructor must call
 * initLocale before any getText call.
 */


    /**
     * Writes record 3 as 12 bytes: the career flag, levelIndex, savedFirstPart, savedSecondPart, then
     * the 4x2 standings row by row. loadChampionship must read in exactly this order. Any failure is
     * swallowed, so nothing is written and no error reaches the caller.
     */
    public void saveChampionship()
    {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream( byteStream );
            dataStream.writeByte( fixedTracks ? 1 : 0 );
            dataStream.writeByte( levelIndex );
            dataStream.writeByte( savedFirstPart );
            dataStream.writeByte( savedSecondPart );
            for( int i = 0 ; i < standings.length ; i++ )
                for( int j = 0 ; j < standings[i].length ; j++ )
                    dataStream.writeByte( standings[i][j] );
            saveBytes( byteStream.toByteArray(), 3 );
        }
        catch(Exception exception0)
        {}
        finally
        {
            try
            {
                byteStream.close();
                dataStream.close();
            }
            catch(Exception exception0){}
        }
    }

    /**
     * Reads record 3 in the order saveChampionship wrote it. Reads that fail or run short throw, and
     * the throw is swallowed. Fields read before the failure keep their new values, and the rest
     * keep their old ones.
     */
    public void loadChampionship()
    {
        byte[] data = loadBytes( 3 );
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream( byteStream );
            // Only a stored 1 counts as true; any other byte clears the flag.
            fixedTracks = dataStream.readByte() == 1;
            levelIndex = dataStream.readByte();
            savedFirstPart = dataStream.readByte();
            savedSecondPart = dataStream.readByte();
            for( int i = 0 ; i < standings.length ; i++ )
                for( int j = 0 ; j < standings[i].length ; j++ )
                    standings[i][j] = dataStream.readByte();
        }
        catch(Exception exception1){}
        finally
        {
            try{byteStream.close();dataStream.close();}catch(Exception exception1){}
        }
    }

    /**
     * Writes record 4 as six interleaved pairs (enabled, hidden), 12 bytes in all, in the order
     * loadUnlocks reads them.
     */
    public void saveUnlocks()
    {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream( byteStream );
            for( int i = 0 ; i < enabledFlags.length ; i++ )
            {
                dataStream.writeByte( enabledFlags[i] );
                dataStream.writeByte( partUnlocked[i] );
            }
            saveBytes( byteStream.toByteArray(), 4 );
        }
        catch(Exception exception0)
        {}
        finally
        {
            try
            {
                byteStream.close();
                dataStream.close();
            }
            catch(Exception exception0){}
        }
    }

    /**
     * Restores both flag arrays from record 4, one pair per car. A short record leaves the later
     * cars at their current values.
     */
    public void loadUnlocks()
    {
        byte[] data = loadBytes( 4 );
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream( byteStream );
            for( int i = 0 ; i < enabledFlags.length ; i++ )
            {
                enabledFlags[i] = dataStream.readByte();
                partUnlocked[i] = dataStream.readByte();
            }
        }
        catch(Exception exception1){}
        finally
        {
            try{byteStream.close();dataStream.close();}catch(Exception exception1){}
        }
    }

    /**
     * Writes record 2 as six pairs of 4-byte ints, 48 bytes, in the pair order loadRecords expects.
     */
    public void saveRecords()
    {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream( byteStream );
            for( int i = 0 ; i < carStats.length ; i++ )
            {
                dataStream.writeInt( carStats[i][0] );
                dataStream.writeInt( carStats[i][1] );
            }
            saveBytes( byteStream.toByteArray(), 2 );
        }
        catch(Exception exception0)
        {}
        finally
        {
            try
            {
                byteStream.close();
                dataStream.close();
            }
            catch(Exception exception0){}
        }
    }

    /**
     * Reloads carStats from record 2. Any read error is swallowed and leaves the remaining pairs
     * unchanged.
     */
    public void loadRecords()
    {
        byte[] data = loadBytes( 2 );
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream( byteStream );
            for( int i = 0 ; i < carStats.length ; i++ )
            {
                carStats[i][0] = dataStream.readInt();
                carStats[i][1] = dataStream.readInt();
            }
        }
        catch(Exception exception1){}
        finally
        {
            try{byteStream.close();dataStream.close();}catch(Exception exception1){}
        }
    }

    /**
     * Draws a white text box with cut corners and up to visibleRows labels. isMenu moves the rows
     * down three font heights to leave room for a header sprite. The caller must keep scrollOffset
     * + rows within labels.length, since labels[i + scrollOffset] is read without checks.
     */
    public void paintHelpText( Graphics g, boolean isMenu )
    {
        int realRows = visibleRows;
        int k = 0;
        // fewer labels than rows: shrink the box from the top
        if( labels.length < visibleRows )
        {
            realRows = labels.length;
            // k moves the top edge down by the unused rows. Example: visibleRows 5, three labels
            // and a 14-pixel font give k = 28, so the box starts 28 pixels lower and draws three
            // rows.
            k = (visibleRows - labels.length) * font.getHeight();
        }
        if( modal )
        {
            if( isMenu )
            {
                // In menu mode the whole scene is repainted under the frame first, because the
                // frame is drawn only once per modal pass.
                paintPieces( g );
                drawCars( g );
                drawStatusPanel( g );
                drawPowerIcon( g );
                drawEffectIcon( g );
                drawProgressBar( g );
                drawStartCountdown( g );
            }
            // frame corners
            cellIndex[27] = 0;
            // Slot 27 is rewritten before each drawTile call with a new cell index (0, 1, 3, 2)
            // and corner position, so one slot draws all four corners. The top corners follow k,
            // and the bottom ones stay at y 118.
            spriteX[27] = 5;
            spriteY[27] = (short)( 5 + k );
            drawTile( g, 27 );
            cellIndex[27] = 1;
            spriteX[27] = 164;
            spriteY[27] = (short)( 5 + k );
            drawTile( g, 27 );
            cellIndex[27] = 3;
            spriteX[27] = 5;
            spriteY[27] = 118;
            drawTile( g, 27 );
            cellIndex[27] = 2;
            spriteX[27] = 164;
            spriteY[27] = 118;
            drawTile( g, 27 );
            g.setColor( 0 );
            // These lines join the corner tiles into the box border. The top and side lines start
            // at k so they match the shortened box.
            g.drawLine( 12, 5 + k, 164, 5 + k );
            g.drawLine( 12, 124, 164, 124 );
            g.drawLine( 5, 12 + k, 5, 117 );
            g.drawLine( 170, 12 + k, 170, 117 );
            cellIndex[29] = 0;
            spriteX[29] = 91;
            spriteY[29] = 123;
            drawTile( g, 29 );
            // The tile of slot 35 uses chosenCar as its cell index. chosenCar starts at -1, so
            // it should be set before a modal paint.
            cellIndex[35] = chosenCar;
            spriteX[35] = 91;
            spriteY[35] = 123;
            drawTile( g, 35 );
            cellIndex[28] = 0;
            spriteX[28] = 111;
            spriteY[28] = 124;
            drawTile( g, 28 );
            // Clearing modal here makes later calls skip the frame and scenery and fill only the
            // interior.
            modal = false;
        }
        g.setColor( 0xffffff );
        // Two overlapping rectangles, one narrower and taller and one wider and shorter, fill the
        // interior while leaving the four corner tiles visible.
        g.fillRect( 12, 6 + k, 152, 118 - k );
        g.fillRect( 6, 12 + k, 164, 106 - k );
        g.setColor( 0 );
        if( isMenu )
        {
            // The header sprite is centred in a 32-pixel cell. Entries 1 and 2 of its five-value
            // spriteInfo record are each subtracted from 32 and halved. Example: a value of 20
            // gives an offset of 6.
            int posX = (32 - spriteInfo[helpEntries[0][2] * 5 + 1]) / 2;
            int posY = (32 - spriteInfo[helpEntries[0][2] * 5 + 2]) / 2;
            cellIndex[helpEntries[0][2]] = (byte)helpEntries[0][3];
            spriteX[helpEntries[0][2]] = (short)( 12 + posX );
            spriteY[helpEntries[0][2]] = (short)( 12 + posY + k );
            drawTile( g, helpEntries[0][2] );
            g.drawString( getText( helpEntries[0][0] ), 49, 12 + ((32 - font.getHeight()) / 2) + k, Graphics.TOP | Graphics.LEFT );
        }
        // scroll arrows
        if( scrollable && scrollOffset > 0 )
        {
            // An up arrow is drawn as four stacked lines of widths 7, 5, 3 and 1 pixels. It shows
            // when rows are scrolled off the top.
            g.drawLine( 162, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) + 3, 168, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) + 3 );
            g.drawLine( 163, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) + 2, 167, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) + 2 );
            g.drawLine( 164, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) + 1, 166, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) + 1 );
            g.drawLine( 165, 12 + font.getHeight() * ( isMenu ? 3 : 0 ), 165, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) );
        }
        if( scrollable && labels.length - scrollOffset > visibleRows )
        {
            // The matching down arrow sits at the bottom of the visible rows. It shows only when
            // labels.length - scrollOffset is greater than visibleRows, meaning more labels lie
            // below.
            g.drawLine( 162, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) - 3, 168, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) - 3 );
            g.drawLine( 163, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) - 2, 167, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) - 2 );
            g.drawLine( 164, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) - 1, 166, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) - 1 );
            g.drawLine( 165, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ), 165, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) );
        }
        // realRows, not visibleRows, limits the loop, so a short label list never reads past its
        // end.
        for( int i = 0 ; i < realRows ; i++ )
            g.drawString( labels[i + scrollOffset], 12, 12 + font.getHeight() * ( i + ( isMenu ? 3 : 0 ) ) + k, Graphics.TOP | Graphics.LEFT );
    }

    public TownsmenRacing()
    {
        System.out.println( "Compiled on 05-04-2006" );
        // Each table holds one row per entry, and each form built below has exactly six blocks
        // from its table.
        carTextIds = new short[][]
        {
            {117, 118, 0},
            {151, 152, 1},
            {8, 9, 2},
            {30, 31, 3},
            {81, 82, 4},
            {76, 77, 5}
        };
        partTextIds = new short[][]
        {
            {160, 166},
            {161, 167},
            {162, 168},
            {163, 169},
            {164, 170},
            {165, 171}
        };
        helpFormTextIds = new short[][]
        {
            {136, 142},
            {137, 143},
            {138, 144},
            {139, 145},
            {140, 146},
            {141, 147}
        };
        rankFormTextIds = new short[][]
        {
            {87, 93},
            {88, 94},
            {89, 95},
            {90, 96},
            {91, 97},
            {92, 98}
        };
        // Shared tile slots for drawTile. Slot numbers such as 27, 28, 29 and 35 in paintHelpText must
        // stay below 60.
        cellIndex = new byte[60];
        spriteX = new short[60];
        spriteY = new short[60];
        // The language must be loaded before any getText call that follows.
        initLocale();
        titleText = getText( 106 );
        messageText = getText( 121 ) + " " + getText( 59 );
        helpLabel = getText( 121 ) + " " + getText( 64 );
        aboutLabel = getText( 109 );
        screenId = -1;
        subMode = -1;
        screenStack = new Vector();
        listSelections = new Vector();
        options = loadBooleans( 1, 2 );
        // Turns light 0 to level 0 through the Nokia DeviceControl API. A failure only prints a
        // stack trace and does not stop construction.
        try{DeviceControl.setLights( 0, 0 );}catch(Exception e){e.printStackTrace();}
        initSounds( screenId );

        // Each of the four forms is a heading text followed by six blocks. Every block holds a
        // blank-line spacer, a title and a description, taken from the matching table row.
        carForm = new Form( getText( 107 ) );
        carForm.append( getText( 40 ) );
        for( int i = 0 ; i < 6 ; i++ )
        {
            carForm.append( " \n \n" );
            carForm.append( getText( carTextIds[i][0] ) );
            carForm.append( "\n" + getText( carTextIds[i][1] ) );
        }
        // One BACK command is shared by all four forms, and each form reports to this MIDlet as
        // its listener.
        backCommand = new Command( getText( 6 ), Command.BACK, 0 );
        carForm.addCommand( backCommand );
        carForm.setCommandListener( this );

        partForm = new Form( getText( 159 ) );
        partForm.append( getText( 45 ) );
        for( int i = 0 ; i < 6 ; i++ )
        {
            partForm.append( " \n \n" );
            partForm.append( getText( partTextIds[i][0] ) );
            partForm.append( "\n" + getText( partTextIds[i][1] ) );
        }
        partForm.addCommand( backCommand );
        partForm.setCommandListener( this );

        helpForm = new Form( getText( 135 ) );
        helpForm.append( getText( 43 ) );
        for( int i = 0 ; i < 6 ; i++ )
        {
            helpForm.append( " \n \n" );
            helpForm.append( getText( helpFormTextIds[i][0] ) );
            helpForm.append( "\n" + getText( helpFormTextIds[i][1] ) );
        }
        helpForm.addCommand( backCommand );
        helpForm.setCommandListener( this );

        rankForm = new Form( getText( 86 ) );
        rankForm.append( getText( 38 ) );
        for( int i = 0 ; i < 6 ; i++ )
        {
            rankForm.append( " \n \n" );
            rankForm.append( getText( rankFormTextIds[i][0] ) );
            rankForm.append( "\n" + getText( rankFormTextIds[i][1] ) );
        }
        rankForm.addCommand( backCommand );
        rankForm.setCommandListener( this );
        font = Font.getDefaultFont();
        // Saved flags and totals replace the defaults only when their records exist. On a first
        // run the built-in defaults stay.
        if( storeExists( 4 ) )
            loadUnlocks();
        if( storeExists( 2 ) )
            loadRecords();
    }

    public void initLocale()
    {
        // The default language is loaded first, then the one picked from the uppercased device
        // locale. A null locale is passed on unchanged.
        loadLanguage( defaultLanguage() );
        String property = System.getProperty( "microedition.locale" );
        if( property != null )
            property = property.toUpperCase();
        loadLanguage( languageTag( property ) );
    }

    /**
     * Builds or reuses the Displayable for screenId and fills it per screen. It then restores a
     * remembered list selection where wanted, shows the result, and starts any helper thread after
     * the display has switched.
     */
    private void enterState()
    {
        Object        stateObject = null;
        Thread        starter     = null;
        // With loading set, the screen number is forced to 13. The single RaceCanvas is created
        // and started only once; later entries just mark it for redraw.
        if( loading )
        {
            starter = new RaceStarter( this );
            screenId = 13;
            if( loop == null )
            {
                loop = (RaceCanvas)(Object)createScreen( screenId );
                loop.startLoop( true, true );
            }
            else
                loop.active = true;
            stateObject = loop;
        }
        else
        {
            // Screen 11 is skipped here because its case below reuses loop and does not create a
            // new screen.
            if( screenId != 11 )
                stateObject = createScreen( screenId );
        }
        switch( screenId )
        {
            case 1:
                iconLoaded = true;
                try
                {
                    backdrop = Image.createImage( "/icon90.png" );
                }
                catch(Exception exception1){}
                ((RaceCanvas)stateObject).startLoop( true, true );
                break;
            case 2:
                iconLoaded = true;
                try
                {
                    backdrop = Image.createImage( "/icon91.png" );
                }
                catch(Exception exception4){}
                ((RaceCanvas)stateObject).startLoop( true, true );
                playSound( 0 );
                break;
            case 4:
                // Entering screen 4 resets standings to a fresh 4x2 array of zeros and clears the
                // active sprite list.
                standings = new byte[4][2];
                if(screenStack != null)
                    screenStack.removeAllElements();
                break;
            case 5:
                {
                    infoForm.append(" \n \n");
                    if( storeExists( 2 ) )
                    {
                        loadRecords();
                        // Each car's ratio is scaled into a four-digit value. Example: a dividend
                        // of 5 over a divisor of 2 gives 1000 + 500/2 = 1250. A zero divisor gives
                        // 1000, which is shown as 0,00 and avoids a division by zero.
                        int[] indexes = new int[6];
                        for( int i = 0 ; i < indexes.length ; i++ )
                            if( carStats[i][0] != 0 )
                                indexes[i] = 1000 + carStats[i][1] * 100 / carStats[i][0];
                            else
                                indexes[i] = 1000;
                        // indexList starts as 0..5 and is passed to sort along with the
                        // values. The loop below reads indexList[i] as the car behind indexes[i].
                        int[] indexList = new int[6];
                        for( int i = 0 ; i < indexList.length ; i++ )
                            indexList[i] = i;
                        sort( indexes, indexList );
                        int rank = 1;
                        // highest ratio first; digits 1..3 of the value give the ratio as x,xx
                        for( int i = indexes.length - 1 ; i >= 0 ; i-- )
                        {
                            if( enabledFlags[indexList[i]] == 0 )
                                continue;
                            String strVal = "" + indexes[i];
                            // The leading 1 of the four-digit value is dropped. Example: "1250"
                            // shows as 2,50.
                            char temparr[] = strVal.toCharArray();
                            infoForm.append( " " + ( rank ) + ". " + getText( carTextIds[indexList[i]][0] ) +
                                             "\n  " + getText( 116 ) + ": " + carStats[indexList[i]][1] +
                                             "\n  " + getText( 123 ) + ": " + carStats[indexList[i]][0] +
                                             "\n  " + getText( 5 ) + ": " +
                                             temparr[1] + "," + temparr[2] + temparr[3] + "\n\n" );
                            rank++;
                        }
                    }
                    else
                    {
                        // With no stored record, every enabled car is listed in table order with
                        // zero totals.
                        int rank = 1;
                        for( int i = 0 ; i < carStats.length ; i++ )
                        {
                            if( enabledFlags[i] == 0 )
                                continue;
                            infoForm.append( " " + ( rank ) + ". " + getText( carTextIds[i][0] ) +
                                             "\n  " + getText( 116 ) + ": 0" +
                                             "\n  " + getText( 123 ) + ": 0" +
                                             "\n  " + getText( 5 ) + ": 0,00\n\n" );
                            rank++;
                        }
                    }
                    break;
                }
            case 6:
                // The list's check marks start from the shared options array. exitState copies
                // them back.
                menuList.setSelectedFlags( options );
                break;
            case 8:
                {
                    char buildDate[] = "05-04-2006".toCharArray();
                    StringItem aboutMsg = new StringItem(null, "(c) 20" + buildDate[8] + buildDate[9] + ",\n" + getText( 184 ) + "\n" + getText( 3 ) + "\n" + getAppProperty( "MIDlet-Version" ));
                    infoForm.append( aboutMsg );
                    break;
                }
            case 11:
                // Clearing langData here also makes exitState call initLocale when this screen
                // is left.
                if( subMode == 1 || subMode == 9 || subMode == 2 )
                {
                    langData = null;
                    System.gc();
                }
                if( loop == null )
                {
                    loop = (RaceCanvas)(Object)createScreen( screenId );
                    loop.startLoop( true, true );
                }
                else
                {
                    paused = false;
                    loop.active = true;
                }
                paused = false;
                stateObject = loop;
                if( subMode != 2 ) {}
                break;
            case 18:
                if( !championship )
                {
                    standings = new byte[4][2];
                    menuList.setTitle( getText( 157 ) );
                }
                break;
            case 21:
                for( int i = 0 ; i < 10 ; i++ )
                {
                    // Ten entries, text ids 18 to 27, are appended. Every entry records 18 in
                    // listIds.
                    menuList.append( getText( 18 + i ), null );
                    listIds.addElement( new Integer( 18 ) );
                }
                break;
            case 24:
                String text = getText( 123 ) + "\n" +
                              "\n" + getText( 54 ) + ", " + getText( 72 ) + ", " + getText( 64 ) + ": " + getText( 52 ) +
                              "\n" + getText( 60 ) + ", " + getText( 62 ) + ": " + getText( 153 ) +
                              "\n" + getText( 66 ) + ", " + getText( 68 ) + ": " + getText( 150 ) +
                              "\n" + getText( 59 ) + ": " + getText( 106 ) + " / " + getText( 15 ) +
                              "\n" + getText( 73 ) + ": " + getText( 14 ) +
                              "\n\n" +
                              "\n" + getText( 17 ) +
                              "\n" +
                              "\n" + getText( 56 ) + ", " + getText( 63 ) + ", " + getText( 57 ) + ", " + getText( 65 ) + ", " + getText( 58 ) + ", " + getText( 61 ) + ", " + getText( 55 ) + ", " + getText( 67 ) + ": " + getText( 28 ) +
                              "\n\n" +
                              "\n" + getText( 2 ) +
                              "\n" +
                              "\n" + getText( 56 ) + ", " + getText( 63 ) + ": " + getText( 79 ) +
                              "\n" + getText( 57 ) + ", " + getText( 65 ) + ": " + getText( 80 ) +
                              "\n" + getText( 58 ) + ", " + getText( 61 ) + ": " + getText( 1 ) +
                              "\n" + getText( 55 ) + ", " + getText( 67 ) + ": " + getText( 7 ) +
                              "\n\n" +
                              "\n" + getText( 78 ) +
                              "\n" +
                              "\n" + getText( 56 ) + ", " + getText( 63 ) + ": " + getText( 128 ) +
                              "\n" + getText( 57 ) + ", " + getText( 65 ) + ": " + getText( 129 ) +
                              "\n" + getText( 58 ) + ", " + getText( 61 ) + ": " + getText( 130 ) +
                              "\n" + getText( 55 ) + ", " + getText( 67 ) + ": " + getText( 127 ) +
                              "\n" + getText( 54 ) + ", " + getText( 72 ) + ", " + getText( 64 ) + ": " + getText( 126 ) +
                              "\n" + getText( 73 ) + ": " + getText( 14 );
                infoForm.append( text );
                break;
            case 26:
                // Cases 26 to 29 show the forms built in the constructor and do not build new
                // ones.
                stateObject = carForm;
                break;
            case 27:
                stateObject = partForm;
                break;
            case 28:
                stateObject = helpForm;
                break;
            case 29:
                stateObject = rankForm;
                break;
            case 31:
                String msg = getText( 30 ) + " - " + getText( 175 ) +
                             "\n" + getText( 81 ) + " - " + getText( 176 ) +
                             "\n" + getText( 76 ) + " - " + getText( 177 ) +
                             "\n" + getText( 160 ) + " - " + getText( 178 ) +
                             "\n" + getText( 161 ) + " - " + getText( 179 ) +
                             "\n" + getText( 162 ) + " - " + getText( 180 ) +
                             "\n" + getText( 163 ) + " - " + getText( 181 ) +
                             "\n" + getText( 164 ) + " - " + getText( 182 ) +
                             "\n" + getText( 165 ) + " - " + getText( 183 );
                infoForm.append( " \n \n" + msg);
                break;
            default:
                break;
        }
        if( stateObject != null )
        {
            // The upper nibble of screenSpec set to 1 marks a list whose selection is remembered.
            // The saved index is clamped to the last entry. Example: a saved 7 on a five-item list
            // selects 4.
            if( (stateObject instanceof List) && (( screenSpec >> 4 ) & 0xf) == 1 )
                if( ((List)stateObject).size() > 0 )
                {
                    int selected = readSelection( screenId );
                    if( selected >= ((List)stateObject).size() )
                        selected = ((List)stateObject).size() - 1;
                    try
                    {
                        ((List)stateObject).setSelectedIndex( selected, true );
                    }
                    catch(Exception exception7){}
                }
            Display.getDisplay( this ).setCurrent( (Displayable)stateObject );
            currentScreen = (Displayable)stateObject;
        }
        if( starter != null )
            starter.start();
        System.gc();
        // DelayedStart is started on entering screen 4. started keeps this instance from
        // starting it a second time.
        if( !started && screenId == 4 )
        {
            started = true;
            (new DelayedStart( this )).start();
        }
    }

    /**
     * Tears down the current screen by its number, then frees the form or list kept for the low
     * nibble of screenSpec. That nibble is 1 for infoForm and 2 for menuList.
     */
    private void exitState()
    {
        switch( screenId )
        {
            case 1:
            case 2:
                System.gc();
                break;
            case 6:
                {
                    // The list's check marks are read into options and saved. Element 0 false
                    // stops every sound straight away.
                    menuList.getSelectedFlags( options );
                    if( !options[0] )
                        stopAllSounds();
                    saveBooleans( options, 1 );
                    break;
                }
            case 11:
                if( langData == null )
                    initLocale();
                stopAllSounds();
                break;
            default:
                break;
        }
        // Low nibble 1 empties infoForm and entries and drops them. Low nibble 2 drops the list,
        // first storing its selection when the upper nibble is 1, so enterState can restore it.
        switch( screenSpec & 15 )
        {
            case 1:
                if( entries != null )
                {
                    entries.removeAllElements();
                    entries.trimToSize();
                }
                if( infoForm != null )
                {
                    int  itemCount = infoForm.size();
                    // Deleting index 0 itemCount times removes every item, since the later items
                    // shift down after each delete.
                    for( int i = 0 ; i < itemCount ; i++ )
                        infoForm.delete( 0 );
                    infoForm.setTitle( null );
                }
                entries = null;
                infoForm = null;
                break;
            case 2:
                if( menuList != null && (( screenSpec >> 4 ) & 0xf) == 1 )
                    storeSelection( screenId, menuList.getSelectedIndex() );
                menuList = null;
                listIds = null;
                break;
            default:
                break;
        }
    }

/*
 * Runs a racing game as a MIDlet: menu commands select screens, a per-tick update drives the race,
 * and key presses steer the cars. Within screen 11, the static subMode works as a sub-mode;
 * enterSubMode and exitSubMode switch on it to set up and tear down each phase. onKeyInput only
 * stores the pressed key in keyCode. The per-tick code reads that key once and resets it to 0.
 * Each race tick handles input, then resolves collisions, then advances turns, then updates every
 * car, and only then moves the camera, so the view follows positions that have already been
 * updated.
 */

    final static int CMD_BACK = 6;

    /**
     * Flag bits on a command id; the low 10 bits (0x3FF) hold the target, so 0x405 means push the
     * current screen and go to 5.
     */
    private static final int SHIFT = 0x400;
    private static final int HIDE = 0x800;

	/**
	 * Decodes a command: a SHIFT id remembers the current screen before moving, a HIDE id shows a
	 * screen without remembering it, and other ids run the switch below; the boolean is not read.
	 */
	public void handleCommand(int cmd, boolean flag) {
		if ((cmd & SHIFT) != 0) {
			pushScreen(screenId);
			setState(cmd & 0x3FF);
			return;
		}
		if ((cmd & HIDE) != 0) {
			showScreen(cmd & 0x3FF);
			return;
		}
		// Going back saves the slot for the screen being left and returns to the screen pushed
		// last.
		if ((cmd & 0x3FF) == CMD_BACK) { // go back
			storeSelection(screenId, 0);
			screenSpec &= 0xFFFFFF0F;
			setState(popScreen());
			return;
		}
		switch (cmd & 0x3FF) {
			case 1:
				destroyApp(true);
				break;
			// Row 0 of the list means career; a career choice goes to screen 21 only outside the
			// alternate layout, and every other case starts screen 11 with levelIndex reset.
			case 2:
				if (menuList.getSelectedIndex() == 0) {
					fixedTracks = true;
				} else {
					fixedTracks = false;
				}

				if (!championship && fixedTracks) {
					setState(21);
				} else {
					levelIndex = 0;
					setStateAfterLoading(11, true);
				}
				break;
			// Reloads saved settings and takes the player's car from the first standings row
			// before starting the race screen.
			case 5:
				loadChampionship();
				chosenCar = standings[0][0];
				setStateAfterLoading(11, true);
				break;
			case 7:
				deleteStore(2);
				carStats = new int[6][2];
				setState(5);
				break;
			// Drops every race reference before System.gc so the collector can reclaim the images
			// and track arrays.
			case 8:
				raceEndTimer = -1;
				clearImages();
				banner = null;
				player = null;
				opponents = null;
				tileTypes = null;
				cellValues = null;
				bonusLayout = null;
				cellOffsets = null;
				raceLoadPending = true;
				loop.active = false;
				System.gc();
				setState(4);
				break;
			// The selected row index becomes the opponent count, so row 0 gives no opponents.
			case 14:
				opponentCount = menuList.getSelectedIndex();
				championship = false;
				setState(18);
				break;
			// The alternate layout always uses three opponents and goes to screen 17 only when
			// record 3 exists.
			case 15:
				opponentCount = 3;
				championship = true;
				if (storeExists(3)) {
					setState(17);
				} else {
					setState(18);
				}
				break;
			case 16:
				deleteStore(3);
				standings = new byte[4][2]; // reset
				setState(18);
				break;
			case 17:
				if (championship) {
					setState(16);
				} else {
					setState(19);
				}
				break;
			case 18:
				levelIndex = (byte) menuList.getSelectedIndex();
				setStateAfterLoading(11, true);
				break;
			// Cases 20 to 29 each move to one fixed screen.
			case 20:
				setState(23);
				break;
			case 21:
				setState(24);
				break;
			case 22:
				setState(25);
				break;
			case 23:
				setState(26);
				break;
			case 24:
				setState(30);
				break;
			case 25:
				setState(27);
				break;
			case 26:
				setState(28);
				break;
			case 27:
				setState(29);
				break;
			case 28:
				setState(31);
				break;
			case 29:
				setState(5);
				break;
			default:
				break;
		}
	}

    /**
     * Frees current images, then marks images 27 to 59 and image 1 and loads only those.
     */
    public void loadMenuImages() {
        clearImages();
        System.gc();
        clearImageFlags();
        refresh();
        markImageRange(27, 59);
        markImageUsed(1);
        loadImages();
    }

    /**
     * Drops the two prebuilt strips so they can be collected, then loads images 0 to 35.
     */
    public void loadRaceImages() {
        backgroundImage = null;
        arrowImage = null;

        clearImages();
        System.gc();
        clearImageFlags();
        refresh();
        markImageRange(0, 35);
        loadImages();
    }

    /**
     * Sets up the sub-mode that subMode names; images and strips it builds are reused across
     * later entries while they are not null.
     */
    private void enterSubMode() {
        switch (subMode) {
            // Adds car 0 as the player and clears every selection for a fresh menu.
            case 0:
                chosenCar = 0;
                addRacer(chosenCar, true, 0, carTypes[chosenCar][0], carTypes[chosenCar][1], carTypes[chosenCar][2], carTypes[chosenCar][3], firstPart, secondPart, 0);
                chosenCar = -1;
                firstPart = -1;
                secondPart = -1;
                unlockedCar = -1;
                codeUnlockedCar = -1;
                unlockedPart = -1;

                finishOrder = null;
                loadMenuImages();
                // Builds the strip once by drawing images[40] at every x from 0 to 175; an
                // exception leaves the strip partly drawn instead of failing.
                if (backgroundImage == null) {
                    backgroundImage = Image.createImage(176, 131);
                    Graphics tiled = backgroundImage.getGraphics();
                    try {
                        for (int i = 0; i < 176; i++) {
                            tiled.drawImage(images[40], i, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    } catch (Exception e) {
                    }
                }
                if (arrowImage == null) {
                    arrowImage = Image.createImage(176, 23);
                    Graphics tiled = arrowImage.getGraphics();
                    try {

                        tiled.drawImage(images[50], 0, 0, Graphics.TOP | Graphics.LEFT);
                        tiled.drawImage(images[50], 162, 0, Graphics.TOP | Graphics.LEFT);

                        // Draws at x = 7, 73 and 139; the last is clamped to 103, which keeps the
                        // piece off the right end piece at 162.
                        for (int i = 7; i < 176; i += 66) {
                            tiled.drawImage(images[51], (i < 103 ? i : 103), 0, Graphics.TOP | Graphics.LEFT);
                        }

                    } catch (Exception e) {
                    }
                }
                keyCode = 0;
                // Sets subMode to 3 for a moment so exitSubMode runs its case 3 and restores the
                // saved racers, then returns to 0.
                if (championship && storeExists(3)) {
                    subMode = 3;
                    exitSubMode();
                    subMode = 0;

                    setMenuMode(2);
                } else {
                    initEntryMenu(1);
                }
                setSubMode(pageCodes[pageCursor]);
                break;

            case 1:
                // Switches to 8 before starting RaceLoader, so keys are ignored while the loader
                // thread works.
                if (raceLoadPending) {
                    animating = true;
                    imagesLoading = false;
                    progressValue = 0;
                    barStep = 11;
                    subMode = 8;
                    new RaceLoader(this).start();
                }
                break;
            case 2:
                stopAllSounds();
                break;
            case 3:
                if (langData == null) {
                    initLocale();
                }

                horizonY = -51;
                offsetX = 0;
                smokeLevel = 0;
                clipWidth = 177;
                nitroCount = 0;
                accel = 0;
                clipHeight = 177;
                drift = 0;
                bumpX = 0;
                bumpY = 0;
                damage = 0;
                // The new checkpoint is drawn by randomInt with 10 and 50 as its bounds.
                checkpoint = randomInt(10, 50);

                initCarPage();
                buildButtonBar(3);
                break;
            case 4:
                horizonY = -51;
                offsetX = 0;
                smokeLevel = 0;
                clipWidth = 177;
                nitroCount = 0;
                accel = 0;
                clipHeight = 177;
                drift = 0;
                bumpX = 0;
                bumpY = 0;
                damage = 0;
                checkpoint = randomInt(10, 50);

                firstPart = -1;
                secondPart = -1;
                raceLoadPending = true;
                initGridPage();
                break;
            case 5:
                horizonY = -51;
                offsetX = 0;
                smokeLevel = 0;
                clipWidth = 177;
                nitroCount = 0;
                accel = 0;
                clipHeight = 177;
                drift = 0;
                bumpX = 0;
                bumpY = 0;
                damage = 0;
                checkpoint = randomInt(10, 50);

                initPartPage();
                buildButtonBar(5);
                if (blinkSlot != -1) {
                    playSound(6);
                }
                break;
            case 6:
                horizonY = -51;
                offsetX = 0;
                smokeLevel = 0;
                clipWidth = 177;
                nitroCount = 0;
                accel = 0;
                clipHeight = 177;
                drift = 0;
                bumpX = 0;
                bumpY = 0;
                damage = 0;
                checkpoint = randomInt(10, 50);

                resetTitleTicker(173);
                buildButtonBar(6);
                break;
            case 7:
                initUnlockedPartPage();
                buildButtonBar(7);
                break;
            default:
                break;
        }
    }

    /**
     * Tears down the sub-mode that subMode names.
     */
    private void exitSubMode() {
        switch (subMode) {
            case 0:
                carCursor = 0;
                widestLabelWidth = measureWidestLabel();
                break;
            case 1:
                sortGrid();
                carCursor = 0;
                break;
            case 3:
                // With a saved career the car comes from standings; otherwise it comes from
                // unlockedCarIds at carCursor, and freshOpponents is set.
                if (championship && storeExists(3)) {
                    chosenCar = standings[0][0];
                } else {
                    freshOpponents = true;
                    chosenCar = unlockedCarIds[carCursor];
                }
                opponents = null;
                finishOrder = null;
                initPlayers();

                setMenuMode(1);

                // initPlayers may fill finishOrder; sortGrid builds it only when it stays null.
                if (finishOrder == null) {
                    sortGrid();
                }
                // The sound id follows the car, so car 0 plays 22.
                playSound(22 + chosenCar);
                break;
            case 4:
                blinkSlot = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Advances one tick of the race screen; the other sub-modes only poll keys, and sub-mode 5
     * also runs its countdown.
     */
    public void updateFrame() {
        switch (screenId) {
            case 11:
                switch (subMode) {
                    case 1:
                        if (startCountdown == 40) {
                            playSound(1);
                        }
                        if (startCountdown > 0) {
                            startCountdown--;
                        }

                        handleCarInput();

                        // While the end-of-race countdown runs, car physics stop and only the
                        // camera keeps easing.
                        if (raceEndTimer == -1) {
                            resolveCollisions(player, 0);
                            for (int i = 0; i < opponentCount - 1; i++) {
                                resolveCollisions(opponents[i], i + 1);
                            }
                            if (startCountdown == 0) {
                                advanceTurn();
                            }

                            updateCars();
                        }
                        moveCamera();

                        if (raceEndTimer > 0) {
                            raceEndTimer--;
                        } else if (raceEndTimer != -1) {
                            savedFirstPart = player.powers[1];
                            savedSecondPart = player.powers[2];
                            player.powers[1] = -1;
                            player.powers[2] = -1;

                            slotIndex = 0;
                            if (championship) {
                                animating = true;
                                imagesLoading = false;
                                progressValue = 0;
                                barStep = 11;
                                subMode = 8;
                                clearImages();
                                System.gc();
                                sortGrid();
                                carCursor = 0;
                                initLocale();
                                new BackgroundLoader(this).start();
                            } else {
                                loop.active = false;
                                setState(22);
                            }
                            raceEndTimer = -1;
                            tickerStarted = false;
                        }
                        if (paused) {
                            tickerStarted = false;
                            setSubMode(2);
                        }
                        break;
                    case 2:
                        // Key 0 resumes the race and drops any partly typed digits.
                        if (keyCode == Canvas.KEY_NUM0) {
                            carUnlockInput = new byte[carUnlockCode.length];
                            inputLength = 0; // target array length

                            paused = false;
                            keyCode = 0;

                            setSubMode(1);
                        } else if (championship) {
                            boolean exact = true;
                            boolean afirm = true;
                            boolean cancl = true;

                            // B and C are written without advancing, so the digit lands at the
                            // same index in all three buffers before A's commit advances
                            // inputLength and clears keyCode.
                            readKeyIntoBuffer(speedCapInput, false);
                            readKeyIntoBuffer(unlockAllInput, false);
                            readKeyIntoBuffer(carUnlockInput, true);
                            for (int i = 0; i < inputLength; i++) {
                                if (carUnlockCode[i] != carUnlockInput[i]) {
                                    exact = false;
                                }
                                if (speedCapCode[i] != speedCapInput[i]) {
                                    afirm = false;
                                }
                                if (unlockAllCode[i] != unlockAllInput[i]) {
                                    cancl = false;
                                }
                            }

                            // A full match on the first sequence unlocks car 5 only once, selects
                            // it and saves.
                            if (exact && inputLength == carUnlockCode.length && enabledFlags[5] != 1) {
                                enabledFlags[5] = 1;
                                codeUnlockedCar = 5;

                                saveUnlocks();
                                playSound(27);
                            } else if (afirm && inputLength == speedCapCode.length) {
                                speedCapActive = true;
                            } else if (cancl && inputLength == unlockAllCode.length) {
                                for (int i = 0; i < enabledFlags.length; i++) {
                                    enabledFlags[i] = 1;
                                    partUnlocked[i] = 1;
                                }
                                saveUnlocks();
                            }

                            // Resets typing once no sequence can still match: each one has either
                            // failed or been fully typed, for example after a digit that fits no
                            // prefix, or after six digits.
                            if ((inputLength > carUnlockCode.length - 1 || !exact)
                                    && (inputLength > speedCapCode.length - 1 || !afirm)
                                    && (inputLength > unlockAllCode.length - 1 || !cancl)) {
                                carUnlockInput = new byte[carUnlockCode.length];
                                inputLength = 0; // target array length
                            }
                        }
                        break;
                    case 3:
                        handlePageKey();
                        break;
                    case 4:
                        handlePageKey();
                        break;
                    case 5:
                        handlePageKey();
                        if (blinkTimer > -1) {
                            blinkTimer--;
                            if (blinkTimer < 0) {
                                blinkSlot = -1;
                            }
                        }
                        break;
                    case 6:
                        handlePageKey();
                        break;
                    case 7:
                        handlePageKey();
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
     * Key code -7 leaves for screen 12 except in sub-modes 6, 7 and 8, and in sub-mode 4 once ten
     * career races are done; other keys are stored unless loading.
     */
    public void onKeyInput(int keycode) {
        switch (screenId) {
            case 11:
                if (keycode == -7) {
                    if (subMode != 8
                            && subMode != 6
                            && subMode != 7
                            && (subMode != 4 || levelIndex < 10)) {
                        loop.active = false;
                        setState(12);
                    }
                } else {
                    switch (subMode) {
                        case 8:
                            break;
                        default:
                            keyCode = keycode;
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onKeyReleased(int id) {
    }

    // Keeps the player's car inside the view area and scrolls everything else along with it
    public void moveCamera() {
        centerX = left + (maxX - left) / 2;
        centerY = minY + (bottom - minY) / 2;
        if (player.x < left) {
            mapOffsetX += left - player.x;

            for (int i = 0; i < opponentCount; i++) {
                opponents[i].x += left - player.x;
            }
            player.x = left;
        } else if (player.x > maxX) {
            mapOffsetX -= player.x - maxX;

            for (int i = 0; i < opponentCount; i++) {
                opponents[i].x -= player.x - maxX;
            }
            player.x = maxX;
        }
        if (player.y < minY) {
            mapOffsetY += minY - player.y;

            for (int i = 0; i < opponentCount; i++) {
                opponents[i].y += minY - player.y;
            }
            player.y = minY;
        } else if (player.y > bottom) {
            mapOffsetY -= player.y - bottom;

            for (int i = 0; i < opponentCount; i++) {
                opponents[i].y -= player.y - bottom;
            }
            player.y = bottom;
        }

        int changeX = 2 * player.speed;
        switch (player.direction) {
            case 0:
                changeX = (1 > changeX / 2 ? 1 : changeX / 2);
                break;
            case 1:
                changeX = (1 > changeX / 2 / 2 ? 1 : changeX / 2 / 2);
                break;
            case 2:
                changeX = (1 > changeX / 2 ? 1 : changeX / 2);
                break;
            case 3:
                changeX = (1 > changeX / 2 / 2 ? 1 : changeX / 2 / 2);
                break;
            case 4:
                changeX = (1 > changeX / 2 ? 1 : changeX / 2);
                break;
            case 5:
                changeX = (1 > changeX / 2 / 2 ? 1 : changeX / 2 / 2);
                break;
            case 6:
                changeX = (1 > changeX / 2 ? 1 : changeX / 2);
                break;
            case 7:
                changeX = (1 > changeX / 2 / 2 ? 1 : changeX / 2 / 2);
                break;
            default:
                break;
        }
        // The step is capped so the player lands on the center instead of passing it; opponents
        // and mapOffsetX move by the same amount.
        if (player.x < centerX) {
            if (changeX > centerX - player.x) {
                changeX = centerX - player.x;
            }
            player.x += changeX;
            for (int i = 0; i < opponentCount; i++) {
                opponents[i].x += changeX;
            }
            mapOffsetX += changeX;
        } else if (player.x > centerX) {
            if (changeX > player.x - centerX) {
                changeX = player.x - centerX;
            }
            player.x -= changeX;
            for (int i = 0; i < opponentCount; i++) {
                opponents[i].x -= changeX;
            }
            mapOffsetX -= changeX;
        }

        // The vertical pass reuses the step that the horizontal pass may already have capped, so
        // when x is 2 from center, y also moves at most 2.
        if (player.y < centerY) {
            if (changeX > centerY - player.y) {
                changeX = centerY - player.y;
            }
            player.y += changeX;
            for (int i = 0; i < opponentCount; i++) {
                opponents[i].y += changeX;
            }
            mapOffsetY += changeX;
        } else if (player.y > centerY) {
            if (changeX > player.y - centerY) {
                changeX = player.y - centerY;
            }
            player.y -= changeX;
            for (int i = 0; i < opponentCount; i++) {
                opponents[i].y -= changeX;
            }
            mapOffsetY -= changeX;
        }
    }

    // Updates the player's car and then every opponent
    public void updateCars() {
        RaceState car = player;
        int i = 0;
        do {
            updateRacer(car);
            updateStateTimer(car);
            updateTimers(car);
            applyCellRules(car);
            applyCellEffect(car);
            updateBoost(car);

            // While a car is in state 11, its spin frame cycles through 0 to 7.
            if (car.state == 11) {
                car.facingDirection++;
                if (car.facingDirection > 7) {
                    car.facingDirection = 0;
                }
            }

            if (i < opponentCount) {
                car = opponents[i];
            }
            i++;
        } while (i < opponentCount + 1);

        updatePlacings();

        if (player.place != 1) {
            playerFarAhead = false;
        }

        if (player.place != opponentCount + 1) {
            playerLast = false;
        }
    }

    /**
     * With the counter at 1, one tick brings it to 0 and the next calls driveOpponents and sets it
     * back to 1, so laps advance every second tick.
     */
    public void advanceTurn() {
        if (turnTick > 0) {
            turnTick--;
        } else {
            driveOpponents();
            turnTick = 1;
        }
    }

    // Stores the digit of the pressed number key (1-9) into the sequence
    public void readKeyIntoBuffer(byte[] inputSeq, boolean commit) {
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                inputSeq[inputLength] = 1;
                if (commit) {
                    inputLength++;
                }
                break;
            case Canvas.KEY_NUM2:
                inputSeq[inputLength] = 2;
                if (commit) {
                    inputLength++;
                }
                break;
            case Canvas.KEY_NUM3:
                inputSeq[inputLength] = 3;
                if (commit) {
                    inputLength++;
                }
                break;
            case Canvas.KEY_NUM4:
                inputSeq[inputLength] = 4;
                if (commit) {
                    inputLength++;
                }
                break;
            case Canvas.KEY_NUM5:
                inputSeq[inputLength] = 5;
                if (commit) {
                    inputLength++;
                }
                break;
            case Canvas.KEY_NUM6:
                inputSeq[inputLength] = 6;
                if (commit) {
                    inputLength++;
                }
                break;
            case Canvas.KEY_NUM7:
                inputSeq[inputLength] = 7;
                if (commit) {
                    inputLength++;
                }
                break;
            case Canvas.KEY_NUM8:
                inputSeq[inputLength] = 8;
                if (commit) {
                    inputLength++;
                }
                break;
            case Canvas.KEY_NUM9:
                inputSeq[inputLength] = 9;
                if (commit) {
                    inputLength++;
                }
                break;
            default:
                break;
        }
        // Only the committing call clears the key, so non-committing buffers must be read before
        // it.
        if (commit) {
            keyCode = 0; // must reset keyCode
        }
    }

    /**
     * Reads the stored key once per tick: key 5 after the player finishes closes the race, key 0
     * pauses, 1 or 3 cycles the part slot, and any other key drives when the car is free.
     */
    public void handleCarInput() {
        if (keyCode == Canvas.KEY_NUM5
                && player.finishPlace != 0
                && raceEndTimer == -1) {
            // Unfinished opponents take their current rank as place and score 20 - 5*(place - 1):
            // place 1 scores 20 and place 4 scores 5.
            for (int i = 0; i < opponentCount; i++) {
                if (opponents[i].finishPlace == 0) {
                    opponents[i].finishPlace = opponents[i].place;
                    opponents[i].controlsLocked = true;
                    opponents[i].speedTimer = (20 - 5 * (opponents[i].finishPlace - 1));
                    opponents[i].speed = 1;
                    opponents[i].stateTimer = 0;
                    updateStateTimer(opponents[i]);
                    opponents[i].actionTimer = 0;
                    updateTimers(opponents[i]);

                    if (championship) {
                        for (int j = 0; j < opponentCount + 1; j++) {
                            if (standings[j][0] == opponents[i].carType) {
                                standings[j][1] += placePoints[opponents[i].finishPlace - 1];
                            }
                        }
                    }
                }
            }
            // Starts the 30-tick end-of-race countdown that updateFrame runs; the -1 check above
            // stops a second press from closing the race again.
            raceEndTimer = 30;

            if (championship) {
                carStats[player.carType][0]++;
                carStats[player.carType][1] += placePoints[player.finishPlace - 1];

                saveRecords();
                levelIndex++;
                saveChampionship();
                if (levelIndex >= 10) {
                    awardUnlocks();
                }
            }
        } else if (keyCode == Canvas.KEY_NUM0) { // pause
            paused = true;
        } else if ((keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3)
                && player.piece != tileTypes.length - 1) {
            // Moves to the next part slot and wraps to 0 at the end or at the first -1; with parts
            // {a, b, -1} the slot goes 0, 1, 0.
            slotIndex++;
            if (slotIndex >= player.powers.length
                    || player.powers[slotIndex] == -1) {
                slotIndex = 0;
            }
        } else if (startCountdown == 0
                && player.crashTimer == 0
                && !player.jumping
                && !player.controlsLocked
                && player.piece != tileTypes.length - 1
                && player.state != 11) {
            if (options[1]) {
                handleRelativeKeys();
            } else {
                handleFixedKeys();
            }
        }
        keyCode = 0; // must reset keyCode
    }

/*
 * Turns keypad input into racer control and menu navigation for a tile-based racing MIDlet. Every
 * handler reads the pending key from the keyCode field. handleFixedKeys treats the arrows as fixed
 * compass directions that accelerate, brake or turn the player depending on its heading and tile.
 * handleRelativeKeys treats up and down as throttle and left and right as steering. handlePageKey
 * drives the menu screens through buttonIndex, pageCursor and the help-text scroll fields. The
 * racing handlers share the tile geometry in mapOffsetX, mapOffsetY and cellOffsets and the speed cap
 * chosen by speedCapActive, and only handlePageKey clears keyCode when it finishes.
 */

/*
 * A caller stores the key in keyCode and then calls one handler; the handlers take no parameters
 * and return nothing, so every effect lands in these fields, in player, or in the helper calls
 * they make.
 */
  /**
   * The arrows act as compass keys. Each one speeds the racer up when the heading is within one
   * step of that arrow's side: right for 1 to 3, down for 3 to 5, left for 5 to 7, and up for 7, 0
   * and 1. It slows the racer when the heading points the other way. At the two headings across it
   * (0 and 4 for left and right, 2 and 6 for up and down) it tries a turn instead.
   */
  public void handleFixedKeys() {
    switch (this.keyCode) {
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        // Fire / key 5: start a jump from the current cell
        if (player.direction != 0 && player.direction != 2
              && player.direction != 4 && player.direction != 6
              && tileTypes[player.piece] >= 4 && tileTypes[player.piece] <= 11
              || player.boosting || player.state == 11) {
          // The jump is refused on an odd (diagonal) heading over tile types 4 to 11, while
          // blocked, or during effect 11; on headings 0, 2, 4 and 6 it is allowed over any tile.
          break;
        }
        // Every accepted action writes 0x4B (75) to speedTimer; only braking to a standstill sets
        // it back to 0.
        player.speedTimer = 0x4B;
        player.jumping = true;
        player.jumpStarting = true;
        // The position is taken relative to the tile's corner and split into 32-pixel cells of a 4
        // by 4 grid; for example, relX 70 and relY 100 give cellX 2, cellY 3 and takeoffCell 3*4+2 =
        // 14.
        relX = player.x - (cellOffsets[player.piece][0] + mapOffsetX);
        relY = player.y - (cellOffsets[player.piece][1] + mapOffsetY);
        cellX = (byte) (relX / 32);
        cellY = (byte) (relY / 32);
        // A column past 3 (relX of 128 or more) falls back to column 0 rather than being held at
        // 3; rows are treated the same way.
        if (cellX > 3) {
          cellX = 0;
        }
        if (cellY > 3) {
          cellY = 0;
        }
        subCell = (byte) (cellY * 4 + cellX);
        player.takeoffCell = subCell;
        player.jumpProgress = 0x01;
        break;

      // Right arrow. Tile 11 with heading 0 or 7, and tile 9 with heading 4 or 5, skip turning and
      // braking, so the arrow only accelerates there (the two blocks near the end of this case).
      case -4:
      case Canvas.KEY_NUM6:
        // Right arrow / key 6
        if (player.direction != 0 && player.direction != 7
              || tileTypes[player.piece] != 11) {
          if (player.direction != 4 && player.direction != 5
                || tileTypes[player.piece] != 9) {
            if (player.direction == 0) {
              // A turn from heading 0 is allowed only while player.x is before the tile's midline
              // (corner + 64); otherwise the key does nothing. turned is set only if rotateRight
              // left player.boosting false, so a rotation that ends blocked is not recorded as a
              // turn.
              if (player.x < mapOffsetX + cellOffsets[player.piece][0] + 64) {
                rotateRight(player);
                if (!player.boosting) {
                  player.changingLane = true;
                }
              }
              break;
            }
            // From heading 4 the right arrow rotates the other way, with rotateLeft, under the
            // same midline test.
            if (player.direction == 4) {
              if (player.x < mapOffsetX + cellOffsets[player.piece][0] + 64) {
                rotateLeft(player);
                if (!player.boosting) {
                  player.changingLane = true;
                }
              }
              break;
            }
            // Headings 1 to 3 reach the acceleration block; 5 to 7 fall through to braking.
            if (player.direction != 6 && player.direction != 5
                  && player.direction != 7) {
              // Acceleration is refused while moving during action 0, 2, 3 or 5 or effect 0, 1, 4,
              // 5 or 11; a racer with no motion can always speed up.
              if (player.direction != 2 && player.direction != 3
                    && player.direction != 1
                    || (player.stateTimer != 0 || player.actionTimer != 0)
                        && (player.action == 5 || player.state == 4
                            || player.action == 0 || player.action == 3
                            || player.action == 2 || player.state == 11
                            || player.state == 0 || player.state == 1
                            || player.state == 5)) {
                break;
              }
              player.speedTimer = 0x4B;
              player.speed++;
              // Without speedCapActive the cap is maxSpeed, and with it the cap is 4. For example,
              // with maxSpeed 3 and no cap, speed 3 becomes 4 and is cut back to 3. With it, 3
              // becomes 4, and then 4 becomes 5 and is cut back to 4.
              if (player.speed > player.maxSpeed && !speedCapActive
                  || player.speed > 4 && speedCapActive) {
                if (player == player && speedCapActive) {
                  player.speed = 4;
                  break;
                }
                player.speed = player.maxSpeed;
              }
              break;
            }
            // Facing away: slow down
            if ((player.stateTimer == 0 && player.actionTimer == 0
                  || player.action != 5 && player.state != 4
                      && player.action != 0 && player.action != 3
                      && player.action != 2 && player.state != 1
                      && player.state != 5) && !player.boosting) {
              // Braking checks a shorter list than accelerating (effects 0 and 11 are missing), so
              // the racer can slow down during those effects, but never while blocked. Reaching 0
              // also clears speedTimer.
              player.speedTimer = 0x4B;
              player.speed--;
              if (player.speed <= 0) {
                player.speed = 0;
                player.speedTimer = 0;
              }
            }
            break;
          }
          // Reached on tile 9 with heading 4 or 5: the arrow accelerates under the usual action
          // and effect rule, with no braking or turning.
          if (player.stateTimer == 0 && player.actionTimer == 0
                || player.action != 5 && player.state != 4
                    && player.action != 0 && player.action != 3
                    && player.action != 2 && player.state != 11
                    && player.state != 0 && player.state != 1
                    && player.state != 5) {
            player.speedTimer = 0x4B;
            player.speed++;
            if (player.speed > player.maxSpeed && !speedCapActive
                || player.speed > 4 && speedCapActive) {
              if (player == player && speedCapActive) {
                player.speed = 4;
                break;
              }
              player.speed = player.maxSpeed;
            }
          }
          break;
        }
        // Reached on tile 11 with heading 0 or 7; the same acceleration as above.
        if (player.stateTimer == 0 && player.actionTimer == 0
              || player.action != 5 && player.state != 4
                  && player.action != 0 && player.action != 3
                  && player.action != 2 && player.state != 11
                  && player.state != 0 && player.state != 1
                  && player.state != 5) {
          player.speedTimer = 0x4B;
          player.speed++;
          if (player.speed > player.maxSpeed && !speedCapActive
              || player.speed > 4 && speedCapActive) {
            if (player == player && speedCapActive) {
              player.speed = 4;
              break;
            }
            player.speed = player.maxSpeed;
          }
        }
        break;

      // Left arrow, mirroring the right arrow: it speeds up for headings 5 to 7, brakes for 1 to
      // 3, and at headings 0 and 4 turns only while player.x is past the midline; tile 7 with
      // heading 0 or 1 and tile 5 with heading 3 or 4 only accelerate.
      case -3:
      case Canvas.KEY_NUM4:
        // Left arrow / key 4
        if (player.direction != 0 && player.direction != 1
              || tileTypes[player.piece] != 7) {
          if (player.direction != 4 && player.direction != 3
                || tileTypes[player.piece] != 5) {
            if (player.direction == 0) {
              if (player.x > mapOffsetX + cellOffsets[player.piece][0] + 64) {
                rotateLeft(player);
                if (!player.boosting) {
                  player.changingLane = true;
                }
              }
              break;
            }
            if (player.direction == 4) {
              if (player.x > mapOffsetX + cellOffsets[player.piece][0] + 64) {
                rotateRight(player);
                if (!player.boosting) {
                  player.changingLane = true;
                }
              }
              break;
            }
            if (player.direction != 6 && player.direction != 5
                  && player.direction != 7) {
              // This braking refusal includes blocked and leaves effects 0 and 11 out, so the
              // racer can brake during those effects.
              if (player.direction != 2 && player.direction != 3
                    && player.direction != 1
                    || (player.stateTimer != 0 || player.actionTimer != 0)
                        && (player.action == 5 || player.state == 4
                            || player.action == 0 || player.action == 3
                            || player.action == 2 || player.state == 1
                            || player.state == 5)
                    || player.boosting) {
                break;
              }
              player.speedTimer = 0x4B;
              player.speed--;
              if (player.speed <= 0) {
                player.speed = 0;
                player.speedTimer = 0;
              }
              break;
            }
            // Headings 5 to 7 accelerate, refused while moving under the same action and effect
            // list as the right arrow.
            if (player.stateTimer == 0 && player.actionTimer == 0
                  || player.action != 5 && player.state != 4
                      && player.action != 0 && player.action != 3
                      && player.action != 2 && player.state != 11
                      && player.state != 0 && player.state != 1
                      && player.state != 5) {
              player.speedTimer = 0x4B;
              player.speed++;
              if (player.speed > player.maxSpeed && !speedCapActive
                  || player.speed > 4 && speedCapActive) {
                if (player == player && speedCapActive) {
                  player.speed = 4;
                  break;
                }
                player.speed = player.maxSpeed;
              }
            }
            break;
          }
          // Reached on tile 5 with heading 3 or 4.
          if (player.stateTimer == 0 && player.actionTimer == 0
                || player.action != 5 && player.state != 4
                    && player.action != 0 && player.action != 3
                    && player.action != 2 && player.state != 11
                    && player.state != 0 && player.state != 1
                    && player.state != 5) {
            player.speedTimer = 0x4B;
            player.speed++;
            if (player.speed > player.maxSpeed && !speedCapActive
                || player.speed > 4 && speedCapActive) {
              if (player == player && speedCapActive) {
                player.speed = 4;
                break;
              }
              player.speed = player.maxSpeed;
            }
          }
          break;
        }
        // Reached on tile 7 with heading 0 or 1.
        if (player.stateTimer == 0 && player.actionTimer == 0
              || player.action != 5 && player.state != 4
                  && player.action != 0 && player.action != 3
                  && player.action != 2 && player.state != 11
                  && player.state != 0 && player.state != 1
                  && player.state != 5) {
          player.speedTimer = 0x4B;
          player.speed++;
          if (player.speed > player.maxSpeed && !speedCapActive
              || player.speed > 4 && speedCapActive) {
            if (player == player && speedCapActive) {
              player.speed = 4;
              break;
            }
            player.speed = player.maxSpeed;
          }
        }
        break;

      // Down arrow: it accelerates for headings 3 to 5 and brakes for 0, 1 and 7. At headings 2
      // and 6 it turns only while player.y is below the corner y + 64. Tile 10 with heading 6 or
      // 7, or tile 6 with heading 1 or 2, only accelerates.
      case -2:
      case Canvas.KEY_NUM8:
        // Down arrow / key 8
        if (player.direction != 6 && player.direction != 7
              || tileTypes[player.piece] != 10) {
          if (player.direction != 2 && player.direction != 1
                || tileTypes[player.piece] != 6) {
            if (player.direction == 2) {
              if (player.y < mapOffsetY + cellOffsets[player.piece][1] + 64) {
                rotateRight(player);
                if (!player.boosting) {
                  player.changingLane = true;
                }
              }
              break;
            }
            if (player.direction == 6) {
              if (player.y < mapOffsetY + cellOffsets[player.piece][1] + 64) {
                rotateLeft(player);
                if (!player.boosting) {
                  player.changingLane = true;
                }
              }
              break;
            }
            if (player.direction != 0 && player.direction != 1
                  && player.direction != 7) {
              if (player.direction != 4 && player.direction != 3
                    && player.direction != 5
                    || (player.stateTimer != 0 || player.actionTimer != 0)
                        && (player.action == 5 || player.state == 4
                            || player.action == 0 || player.action == 3
                            || player.action == 2 || player.state == 11
                            || player.state == 0 || player.state == 1
                            || player.state == 5)) {
                break;
              }
              player.speedTimer = 0x4B;
              player.speed++;
              if (player.speed > player.maxSpeed && !speedCapActive
                  || player.speed > 4 && speedCapActive) {
                if (player == player && speedCapActive) {
                  player.speed = 4;
                  break;
                }
                player.speed = player.maxSpeed;
              }
              break;
            }
            // Braking for headings 0, 1 and 7 follows the same rule as the right arrow's braking.
            if ((player.stateTimer == 0 && player.actionTimer == 0
                  || player.action != 5 && player.state != 4
                      && player.action != 0 && player.action != 3
                      && player.action != 2 && player.state != 1
                      && player.state != 5) && !player.boosting) {
              player.speedTimer = 0x4B;
              player.speed--;
              if (player.speed <= 0) {
                player.speed = 0;
                player.speedTimer = 0;
              }
            }
            break;
          }
          // Reached on tile 6 with heading 1 or 2.
          if (player.stateTimer == 0 && player.actionTimer == 0
                || player.action != 5 && player.state != 4
                    && player.action != 0 && player.action != 3
                    && player.action != 2 && player.state != 11
                    && player.state != 0 && player.state != 1
                    && player.state != 5) {
            player.speedTimer = 0x4B;
            player.speed++;
            if (player.speed > player.maxSpeed && !speedCapActive
                || player.speed > 4 && speedCapActive) {
              if (player == player && speedCapActive) {
                player.speed = 4;
                break;
              }
              player.speed = player.maxSpeed;
            }
          }
          break;
        }
        // Reached on tile 10 with heading 6 or 7.
        if (player.stateTimer == 0 && player.actionTimer == 0
              || player.action != 5 && player.state != 4
                  && player.action != 0 && player.action != 3
                  && player.action != 2 && player.state != 11
                  && player.state != 0 && player.state != 1
                  && player.state != 5) {
          player.speedTimer = 0x4B;
          player.speed++;
          if (player.speed > player.maxSpeed && !speedCapActive
              || player.speed > 4 && speedCapActive) {
            if (player == player && speedCapActive) {
              player.speed = 4;
              break;
            }
            player.speed = player.maxSpeed;
          }
        }
        break;

      // Up arrow: it accelerates for headings 7, 0 and 1 and brakes for 3 to 5. At headings 2 and
      // 6 it turns only while player.y is past the corner y + 64. It only accelerates on tile 8
      // with heading 5 or 6, or tile 4 with heading 2 or 3.
      case -1:
      case Canvas.KEY_NUM2:
        // Up arrow / key 2
        if (player.direction != 6 && player.direction != 5
              || tileTypes[player.piece] != 8) {
          if (player.direction != 2 && player.direction != 3
                || tileTypes[player.piece] != 4) {
            if (player.direction == 2) {
              if (player.y > mapOffsetY + cellOffsets[player.piece][1] + 64) {
                rotateLeft(player);
                if (!player.boosting) {
                  player.changingLane = true;
                }
              }
              break;
            }
            if (player.direction == 6) {
              if (player.y > mapOffsetY + cellOffsets[player.piece][1] + 64) {
                rotateRight(player);
                if (!player.boosting) {
                  player.changingLane = true;
                }
              }
              break;
            }
            if (player.direction != 0 && player.direction != 1
                  && player.direction != 7) {
              // As with the left arrow, this braking refusal includes blocked.
              if (player.direction != 4 && player.direction != 3
                    && player.direction != 5
                    || (player.stateTimer != 0 || player.actionTimer != 0)
                        && (player.action == 5 || player.state == 4
                            || player.action == 0 || player.action == 3
                            || player.action == 2 || player.state == 1
                            || player.state == 5)
                    || player.boosting) {
                break;
              }
              player.speedTimer = 0x4B;
              player.speed--;
              if (player.speed <= 0) {
                player.speed = 0;
                player.speedTimer = 0;
              }
              break;
            }
            if (player.stateTimer == 0 && player.actionTimer == 0
                  || player.action != 5 && player.state != 4
                      && player.action != 0 && player.action != 3
                      && player.action != 2 && player.state != 11
                      && player.state != 0 && player.state != 1
                      && player.state != 5) {
              player.speedTimer = 0x4B;
              player.speed++;
              if (player.speed > player.maxSpeed && !speedCapActive
                  || player.speed > 4 && speedCapActive) {
                if (player == player && speedCapActive) {
                  player.speed = 4;
                  break;
                }
                player.speed = player.maxSpeed;
              }
            }
            break;
          }
          // Reached on tile 4 with heading 2 or 3.
          if (player.stateTimer == 0 && player.actionTimer == 0
                || player.action != 5 && player.state != 4
                    && player.action != 0 && player.action != 3
                    && player.action != 2 && player.state != 11
                    && player.state != 0 && player.state != 1
                    && player.state != 5) {
            player.speedTimer = 0x4B;
            player.speed++;
            if (player.speed > player.maxSpeed && !speedCapActive
                || player.speed > 4 && speedCapActive) {
              if (player == player && speedCapActive) {
                player.speed = 4;
                break;
              }
              player.speed = player.maxSpeed;
            }
          }
          break;
        }
        // Reached on tile 8 with heading 5 or 6.
        if (player.stateTimer == 0 && player.actionTimer == 0
              || player.action != 5 && player.state != 4
                  && player.action != 0 && player.action != 3
                  && player.action != 2 && player.state != 11
                  && player.state != 0 && player.state != 1
                  && player.state != 5) {
          player.speedTimer = 0x4B;
          player.speed++;
          if (player.speed > player.maxSpeed && !speedCapActive
              || player.speed > 4 && speedCapActive) {
            if (player == player && speedCapActive) {
              player.speed = 4;
              break;
            }
            player.speed = player.maxSpeed;
          }
        }
        break;

      case Canvas.KEY_NUM7:
      case Canvas.KEY_NUM9:
        // Keys 7 / 9: use the selected action
        if (player.action == -1 && player.actionCooldown <= 0
                && player.state == -1) {
          // Runs only when no action or effect is active (both -1) and the cooldown has run out;
          // the slot at slotIndex decides which action starts.
          setRacerAction(player, player.powers[slotIndex], true);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Relative controls. Up always tries to accelerate and down to brake, whatever the heading. Left
   * always calls rotateLeft and right always calls rotateRight, each gated by which side of the
   * tile midline the racer is on for its heading. On diagonal headings left and right do nothing.
   * Keys 7, 9 and fire behave as in handleFixedKeys.
   */
  public void handleRelativeKeys() {
    switch (this.keyCode) {
      case Canvas.KEY_NUM2:
      case -1:
        // Up arrow / key 2: speed up
        if (player.stateTimer == 0 && player.actionTimer == 0
              || player.action != 5 && player.state != 4
                  && player.action != 0 && player.action != 3
                  && player.action != 2 && player.state != 11
                  && player.state != 0 && player.state != 1
                  && player.state != 5) {
          // The cap rule is the same as in handleFixedKeys: maxSpeed, or 4 with speedCapActive.
          player.speedTimer = 0x4B;
          player.speed++;
          if (player.speed > player.maxSpeed && !speedCapActive
              || player.speed > 4 && speedCapActive) {
            if (player == player && speedCapActive) {
              player.speed = 4;
            } else {
              player.speed = player.maxSpeed;
            }
          }
        }
        return;

      case Canvas.KEY_NUM8:
      case -2:
        // Down arrow / key 8: slow down
        if ((player.stateTimer == 0 && player.actionTimer == 0
              || player.action != 5 && player.state != 4
                  && player.action != 0 && player.action != 3
                  && player.action != 2 && player.state != 1
                  && player.state != 5) && !player.boosting) {
          // Braking is refused while blocked, stops at 0 and clears speedTimer there.
          player.speedTimer = 0x4B;
          player.speed--;
          if (player.speed <= 0) {
            player.speed = 0;
            player.speedTimer = 0;
          }
        }
        return;

      case -3:
      case Canvas.KEY_NUM4:
        // Left arrow / key 4
        if (player.direction == 2) {
          // Heading 2 needs player.y past the midline and heading 6 needs it before the midline.
          // The right arrow uses the opposite tests, so each half of a tile allows a turn in one
          // direction only.
          if (player.y > mapOffsetY + cellOffsets[player.piece][1] + 64) {
            rotateLeft(player);
            if (!player.boosting) {
              player.changingLane = true;
            }
          }
        } else if (player.direction == 6) {
          if (player.y < mapOffsetY + cellOffsets[player.piece][1] + 64) {
            rotateLeft(player);
            if (!player.boosting) {
              player.changingLane = true;
            }
          }
        } else if (player.direction == 0) {
          if (player.x > mapOffsetX + cellOffsets[player.piece][0] + 64) {
            rotateLeft(player);
            if (!player.boosting) {
              player.changingLane = true;
            }
          }
        } else if (player.direction == 4) {
          if (player.x < mapOffsetX + cellOffsets[player.piece][0] + 64) {
            rotateLeft(player);
            if (!player.boosting) {
              player.changingLane = true;
            }
          }
        }
        return;

      case -4:
      case Canvas.KEY_NUM6:
        // Right arrow / key 6
        if (player.direction == 6) {
          // The tests are mirrored from the left arrow: heading 6 needs player.y past the midline,
          // heading 4 needs player.x past it, and headings 2 and 0 need them before it.
          if (player.y > mapOffsetY + cellOffsets[player.piece][1] + 64) {
            rotateRight(player);
            if (!player.boosting) {
              player.changingLane = true;
            }
          }
        } else if (player.direction == 2) {
          if (player.y < mapOffsetY + cellOffsets[player.piece][1] + 64) {
            rotateRight(player);
            if (!player.boosting) {
              player.changingLane = true;
            }
          }
        } else if (player.direction == 4) {
          if (player.x > mapOffsetX + cellOffsets[player.piece][0] + 64) {
            rotateRight(player);
            if (!player.boosting) {
              player.changingLane = true;
            }
          }
        } else if (player.direction == 0) {
          if (player.x < mapOffsetX + cellOffsets[player.piece][0] + 64) {
            rotateRight(player);
            if (!player.boosting) {
              player.changingLane = true;
            }
          }
        }
        return;

      case Canvas.KEY_NUM7:
      case Canvas.KEY_NUM9:
        // Keys 7 / 9: use the selected action
        if (player.action == -1 && player.actionCooldown <= 0
                && player.state == -1) {
          setRacerAction(player, player.powers[slotIndex], true);
        }
        return;

      // The same jump start as in handleFixedKeys; as the last case it needs no break.
      case Canvas.KEY_NUM5:
      case -5:
      case -6:
        // Fire / key 5: start a jump from the current cell
        if (player.direction != 0 && player.direction != 2
              && player.direction != 4 && player.direction != 6
              && tileTypes[player.piece] >= 4 && tileTypes[player.piece] <= 11
              || player.boosting || player.state == 11) {
          return;
        }
        player.speedTimer = 0x4B;
        player.jumping = true;
        player.jumpStarting = true;
        relX = player.x - (cellOffsets[player.piece][0] + mapOffsetX);
        relY = player.y - (cellOffsets[player.piece][1] + mapOffsetY);
        cellX = (byte) (relX / 32);
        cellY = (byte) (relY / 32);
        if (cellX > 3) {
          cellX = 0;
        }
        if (cellY > 3) {
          cellY = 0;
        }
        subCell = (byte) (cellY * 4 + cellX);
        player.takeoffCell = subCell;
        player.jumpProgress = 0x01;
    }
  }

  /**
   * Menu input. Up and down scroll the help text, or step the current page (code 3) or value (code
   * 5). Left and right move buttonIndex around buttonActions with wrap-around. Fire runs the action of
   * the selected button.
   */
  public void handlePageKey() {
    switch (this.keyCode) {
      case Canvas.KEY_NUM8:
      case -2:
        // Scroll the help text, or change the value of the current page
        if (helpShown) {
          // Scrolls only while more lines remain than fit; 10 labels and 4 visible rows stop at
          // scrollOffset 6.
          if (scrollable && labels.length - scrollOffset > visibleRows) {
            scrollOffset++;
          }
        } else if (pageCodes[pageCursor] == 3) {
          moveCarCursor(1);
        } else if (pageCodes[pageCursor] == 5) {
          movePartCursor(1);
        }
        break;

      case Canvas.KEY_NUM2:
      case -1:
        if (helpShown) {
          if (scrollable && scrollOffset > 0) {
            scrollOffset--;
          }
        } else if (pageCodes[pageCursor] == 3) {
          moveCarCursor(-1);
        } else if (pageCodes[pageCursor] == 5) {
          movePartCursor(-1);
        }
        break;

      case Canvas.KEY_NUM4:
      case -3:
        if (helpShown) {
          return;
        }
        // Stepping left from entry 0 wraps to the last entry of buttonActions; the right arrow
        // wraps the other way.
        if (buttonIndex <= 0) {
          buttonIndex = buttonActions.length - 1;
        } else {
          buttonIndex--;
        }
        playSound(7);
        break;

      case Canvas.KEY_NUM6:
      case -4:
        if (helpShown) {
          return;
        }
        if (buttonIndex >= buttonActions.length - 1) {
          buttonIndex = 0;
        } else {
          buttonIndex++;
        }
        playSound(7);
        break;

      case Canvas.KEY_NUM5:
      case -5:
      case -6:
        // Confirm button (action 5); what it does depends on subMode.
        if (buttonActions[buttonIndex] == 5) {
          if (subMode == 4) {
            player.powers[1] = savedFirstPart;
            player.powers[2] = savedSecondPart;
            setSubMode(1);
          } else if (subMode == 5) {
            setSubMode(1);
          }
          playSound(8);
        } else if (buttonActions[buttonIndex] == 1
              || buttonActions[buttonIndex] == 6) {
          // Forward button (1 or 6), before the last page pair. A value page (code 5) moves on
          // only if takeOrReturnPart(1) succeeds, and plays the sound only while blinkSlot is -1.
          // Other pages play it unless their code is 3. Then the cursor moves two bytes on and
          // setSubMode gets the new page code.
          if (pageCursor < pageCodes.length - 2) {
            if (pageCodes[pageCursor] == 5) {
              if (!takeOrReturnPart(1)) {
                return;
              }
              if (blinkSlot == -1) {
                playSound(8);
              }
            } else if (pageCodes[pageCursor] != 3) {
              playSound(8);
            }
            pageCursor += 2;
            setSubMode(pageCodes[pageCursor]);
          } else if (pageCodes[pageCursor] == 5) {
            takeOrReturnPart(1);
            return;
          } else {
            playSound(8);
            if (levelIndex >= 10) {
              deleteStore(3);
              loop.active = false;
              setState(4);
            } else {
              setSubMode(1);
            }
          }
        } else if (buttonActions[buttonIndex] == 0) {
          // Back button (0). From any page after the first, the cursor steps back two bytes, first
          // calling takeOrReturnPart(-1) when leaving a value page at cursor 4 or more. From the
          // first page, it switches to state 12.
          if (pageCursor > 1) {
            if (pageCursor >= 4
                  && pageCodes[pageCursor] == 5) {
              takeOrReturnPart(-1);
            }
            pageCursor -= 2;
            setSubMode(pageCodes[pageCursor]);
          } else {
            setState(12);
          }
          playSound(8);
        } else if (buttonActions[buttonIndex] == 2) {
          // Help button (2) toggles the text. On showing, the page code picks text 41, 39 or 42,
          // 44, 47 or 48; other codes show no text.
          helpShown = !helpShown;
          if (helpShown) {
            switch (pageCodes[pageCursor]) {
              case 3:
                setTextPage(41);
                break;
              case 4:
                if (!championship) {
                  setTextPage(39);
                } else {
                  setTextPage(42);
                }
                break;
              case 5:
                setTextPage(44);
                break;
              case 6:
                setTextPage(47);
                break;
              case 7:
                setTextPage(48);
                break;
            }
          }
          playSound(8);
        } else if (buttonActions[buttonIndex] == 3) {
          // Act as if the down key was pressed
          int savedKeyCode = this.keyCode;
          // Buttons 3 and 4 replay this method as the down or up key. The nested call takes the
          // scroll branch, so it cannot recurse further. It zeroes keyCode itself, so the saved
          // code is put back before the final clear below.
          this.keyCode = 56;
          handlePageKey();
          this.keyCode = savedKeyCode;
        } else if (buttonActions[buttonIndex] == 4) {
          // Act as if the up key was pressed
          int savedKeyCode = this.keyCode;
          this.keyCode = 50;
          handlePageKey();
          this.keyCode = savedKeyCode;
        }
    }

    // Paths that return early skip this clear and leave keyCode set: left or right while help
    // shows, a refused forward step, and the last value page.
    this.keyCode = 0;
  }

    /**
     * Reads the language header /ldf (langFormat, defaultLangName and, for format 3, langTable) and
     * returns the default language name it gives. initLocale passes the result to loadLanguage, so
     * the header is always read before the first language file. With format 1 the name is used as
     * is, with format 2 it is the file name, and with format 3 a name that is not a tag of
     * langTable makes loadLanguage fall back to the same default. When /ldf is missing, langFormat
     * stays 0 and loadLanguage loads nothing.
     */
    private String defaultLanguage()
    {
        loadHeader();
        return defaultLangName;
    }

    /**
     * Turns the upper-cased device locale (for example "EN-US", "DE_DE" or "FI") into the tag
     * loadLanguage expects. A null locale gives the default name, so the default language stays
     * loaded. With format 3 the whole locale is returned when langTable holds it as a tag;
     * otherwise, and with the other formats, the language part before the first '-' or '_' is
     * returned ("EN-US" gives "EN"). A tag with no matching row or file makes loadLanguage load the
     * default language again.
     */
    private String languageTag( String locale )
    {
        if( locale == null )
            return defaultLangName;
        if( langFormat == 3 && langTable != null )
            for( int i = 0 ; i < langTable.length ; i++ )
                if( langTable[i][0].compareTo( locale ) == 0 )
                    return locale;
        int end = locale.length();
        int dash = locale.indexOf( '-' );
        int underscore = locale.indexOf( '_' );
        if( dash >= 0 && dash < end )
            end = dash;
        if( underscore >= 0 && underscore < end )
            end = underscore;
        return locale.substring( 0, end );
    }

    /**
     * The screen that setStateAfterLoading stored in pendingScreen; RaceStarter shows it once loading ends.
     */
    static int getPendingScreen( TownsmenRacing midlet )
    {
        return midlet.pendingScreen;
    }

    /**
     * RaceStarter resets the pending screen to -1 after showing it.
     */
    static void setPendingScreen( TownsmenRacing midlet, int screen )
    {
        midlet.pendingScreen = screen;
    }

    /**
     * Sets or clears loading, which makes enterState show the loading screen 13 and start
     * RaceStarter; RaceStarter clears it before it shows the pending screen.
     */
    static void setLoading( TownsmenRacing midlet, boolean loading )
    {
        midlet.loading = loading;
    }

    /**
     * Resets the message ticker for a new longMessage; it runs once each time the text changes.
     * The two copies that drawTicker moves start half a cycle apart: the first at 88, the
     * middle of the screen, and the second at 176 + the text width, just off the right edge once
     * the whole text has passed. So a text 300 wide starts its copies at 88 and 476.
     */
    public void resetMessageTicker() {
        int textWidth = stringWidth(longMessage, font);
        tickerFirstX = 88;
        tickerSecondX = 176 + textWidth;
    }

    /**
     * Draws one line of text at y (anchor TOP|LEFT) in white and leaves the colour at 0. A text
     * no wider than 176 with scroll false is centred. Otherwise the text runs as a ticker: two
     * copies start at firstX and secondX and move 8 pixels left on each call. The first copy jumps
     * back to 176 once it has gone twice its width past the left edge, the second to width + 88
     * once it is width + 88 past it, so with resetMessageTicker's start values the copies stay half
     * a cycle (width + 88 pixels) apart. Ticker 1 stores the new positions in tickerFirstX and
     * tickerSecondX (the message ticker); ticker 0 stores them in titleFirstX and titleSecondX (the
     * title ticker of the page header). A null
     * text draws nothing and stores nothing.
     */
    public void drawTicker(Graphics g, String text, int firstX, int secondX, int y, int ticker, boolean scroll) {
        if (text != null) {
            int firstStart = firstX;
            int secondStart = secondX;
            int textWidth = stringWidth(text, font);
            g.setColor(0xFFFFFF);
            if (textWidth <= 176 && !scroll) {
                g.drawString(text, (176 - textWidth) / 2, y, Graphics.TOP | Graphics.LEFT);
            } else {
                if (firstStart <= 0 - textWidth * 2) {
                    firstStart = 176;
                } else {
                    firstStart -= 8;
                }
                if (secondStart <= 0 - textWidth - 88) {
                    secondStart = textWidth + 88;
                } else {
                    secondStart -= 8;
                }
                // Characters are placed at their running widths and drawn only when their left
                // edge lies between -15 and 191, just around the 176-pixel screen.
                int k = 0;
                for (int i = 0; i < text.length(); k += font.charWidth(text.charAt(i)), i++) {
                    if (firstStart + k > -15 && firstStart + k < 191) {
                        g.drawString("" + text.charAt(i), firstStart + k, y, Graphics.TOP | Graphics.LEFT);
                    }
                    if (secondStart + k > -15 && secondStart + k < 191) {
                        g.drawString("" + text.charAt(i), secondStart + k, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            if (ticker == 0) {
                titleFirstX = firstStart;
                titleSecondX = secondStart;
            }
            if (ticker == 1) {
                tickerFirstX = firstStart;
                tickerSecondX = secondStart;
            }
            g.setColor(0);
        }
    }

    /**
     * Pages 3 (car choice) and 6 (car unlocked): the header with the title text, the garage
     * backdrop of drawUnlockedPartPage with one car on it, the car's name and its three stat bars
     * (carTypes columns 0 to 2, each 1 to 3 points), then the bottom bar. On page 3 selected is a
     * position in unlockedCarIds, the list of unlocked cars; on page 6 it is the car itself. Like
     * drawGridPage, the list overlay takes over when it is visible.
     */
    public void drawCarPage(Graphics g, int titleId, int titleColor, int bgColor, int selected) {
        int car = 0;
        if (subMode == 3) {
            car = unlockedCarIds[selected];
        } else if (subMode == 6) {
            car = selected;
        }

        drawPageHeader(g, titleId, titleColor);

        if (helpShown) {
            modal = true;
            paintHelpText(g, false);
            return;
        }
        int clipTop = font.getHeight() + 4;
        g.setColor(bgColor);
        g.fillRect(0, clipTop, 176, 208);

        // The same backdrop as drawUnlockedPartPage: the 159-pixel picture centred between the header
        // and the 20-pixel bottom bar, with the strip above it, the tiles and the grid.
        int yOffset = (208 + clipTop - 159 - 20) / 2;
        g.setColor(21998);
        g.fillRect(0, clipTop, 176, yOffset - clipTop);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                cellIndex[1] = 0;
                spriteX[1] = (short) (64 * j);
                spriteY[1] = (short) (104 + 64 * i);
                drawTile(g, 1);
            }
        }
        g.drawImage(backgroundImage, 0, yOffset, Graphics.TOP | Graphics.LEFT);
        drawGrid(g);

        drawCarPicture(g, 47, 35, (byte) car, 0, yOffset);

        // Name and stats sit in the 88-pixel column right of the 80-pixel car picture, as a block
        // centred between the header and the bottom bar. Example, font 14: rows 21 apart, name at
        // y 64, stat rows at 85, 106 and 127.
        int rowHeight = font.getHeight() > 14 ? font.getHeight() : 14;
        int rowStep = rowHeight + 7;
        int nameY = (188 + clipTop - 3 * rowStep - rowStep + 7) / 2;
        String label = getText(carTextIds[car][0]);
        drawOutlinedString(g, label, 88 + (88 - font.stringWidth(label)) / 2, nameY, 0, 0xFFFFFF, Graphics.TOP | Graphics.LEFT);
        int rowY = nameY + rowStep;
        for (int i = 0; i < 3; i++) {
            // Stat icon i from slot 46, then a bar 66 wide: an orange frame, a black inside and a
            // green fill of a third per point, or the whole inside at 3 points.
            cellIndex[46] = (byte) i;
            spriteX[46] = 88;
            spriteY[46] = (short) (rowY + rowStep * i);
            drawTile(g, 46);

            int value = carTypes[car][i];
            int fill;
            if (value == 3) {
                fill = 66 - 2;
            } else {
                fill = (66 / 3) * value;
            }
            int barY = rowY + rowStep * i + 1;
            g.setColor(0xE57930);
            g.fillRect(106, barY, 66, 11);
            g.setColor(0);
            g.fillRect(107, barY + 1, 64, 9);
            g.setColor(0x56FF00);
            g.fillRect(108, barY + 2, fill - 2, 7);
        }

        drawButtonBar(g);
    }

    /**
     * Page 5 (gadget choice): the header with the title text, the garage backdrop with the chosen
     * car and its parts, three rows of the part list from row partListTop on with row partListRow
     * highlighted, the equipped parts of the player, the bottom bar and the description ticker of
     * longMessage. availableParts holds ids 0 to 5, plus 20 for a part that can be picked; the
     * others show the second icon set and a marker. The equipped part at index blinkSlot
     * blinks while blinkTimer runs. Like drawGridPage, the list overlay takes over when it is
     * visible.
     */
    public void drawPartPage(Graphics g, int titleId, int titleColor, int bgColor) {
        drawPageHeader(g, titleId, titleColor);

        if (helpShown) {
            modal = true;
            paintHelpText(g, false);
            return;
        }
        int clipTop = font.getHeight() + 4;
        g.setColor(bgColor);
        g.fillRect(0, clipTop, 176, 208);

        // Backdrop and the row of the gadget box as in drawUnlockedPartPage. Example, font 14:
        // yOffset 23 and iconTopY 107.
        int yOffset = (208 + clipTop - 159 - 20) / 2;
        int iconTopY = 68 + yOffset - (font.getHeight() + 5) / 2 + 25;
        g.setColor(21998);
        g.fillRect(0, clipTop, 176, yOffset - clipTop);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 3; j++) {
                cellIndex[1] = 0;
                spriteX[1] = (short) (64 * j);
                spriteY[1] = (short) (104 + 64 * i);
                drawTile(g, 1);
            }
        }
        g.drawImage(backgroundImage, 0, yOffset, Graphics.TOP | Graphics.LEFT);
        drawGrid(g);

        drawCarPicture(g, 47, 35, chosenCar, 0, yOffset);
        drawFittedParts(g, 0, yOffset);

        // The list: three rows 26 apart at x 121, the middle one on the gadget box row of
        // drawUnlockedPartPage. Slot 58 is the row frame (frame 0 highlighted, 1 not) and slot 30 the
        // part icon; a part below 20 gets icon id + 6 and the slot 37 marker at its right edge.
        for (int i = partListTop; i < partListTop + 3 && i < availableParts.length; i++) {
            int rowY = iconTopY - 26 + 26 * (i - partListTop);

            cellIndex[58] = (byte) (partListRow == i - partListTop ? 0 : 1);
            spriteX[58] = 121;
            spriteY[58] = (short) rowY;
            drawTile(g, 58);

            cellIndex[30] = (byte) (availableParts[i] % 20 + (availableParts[i] < 20 ? 6 : 0));
            spriteX[30] = 125;
            spriteY[30] = (short) rowY;
            drawTile(g, 30);

            if (availableParts[i] < 20) {
                cellIndex[37] = 0;
                spriteX[37] = 139;
                spriteY[37] = (short) rowY;
                drawTile(g, 37);
            }
        }

        // Equipped parts, left to right below the car, 26 apart with no gap for empty (-1)
        // entries: slot 32 frame 0 behind the slot 30 icon. The entry at blinkSlot is left out
        // on every fourth blinkTimer value, which makes it blink.
        int shown = 0;
        for (int i = 0; i < player.powers.length; i++) {
            if (player.powers[i] != -1) {
                if (i != blinkSlot || blinkTimer % 4 != 0) {
                    cellIndex[32] = 0;
                    spriteX[32] = (short) (4 + 26 * shown);
                    spriteY[32] = (short) (iconTopY + 26);
                    drawTile(g, 32);

                    cellIndex[30] = player.powers[i];
                    spriteX[30] = (short) (4 + 26 * shown);
                    spriteY[30] = (short) (iconTopY + 26);
                    drawTile(g, 30);
                }
                shown++;
            }
        }

        drawButtonBar(g);

        drawTicker(g, longMessage, tickerFirstX, tickerSecondX, 188 - font.getHeight() - 2, 1, true);
    }

    /**
     * Restarts the title ticker of an in-race page (sub-modes 3 to 7) for text id: the first copy
     * of the title starts at the middle of the 176-pixel screen and the second one at 176 plus the
     * title width, in titleFirstX and titleSecondX, which drawPageHeader hands to drawTicker as
     * its slot 0. It must run whenever a page's title text changes.
     */
    public void resetTitleTicker(int titleId)
    {
        int titleWidth = stringWidth(getText(titleId), font);
        titleFirstX = 88;
        titleSecondX = 176 + titleWidth;
    }
    /**
     * Draws the header of an in-race page: the dotted band (drawDots), then a box in color behind
     * text id, centred on the screen and padded by an eighth of the free width on each side, then
     * the title through drawTicker slot 0 (centred, or scrolling when wider than the screen).
     * Example: a title 96 wide gives x 40, padding 10 and a box from 30 to 146, font height + 4
     * tall. An id outside 0..186 draws text 187 in the middle of the screen instead.
     */
    public void drawPageHeader(Graphics g, int textId, int boxColor)
    {
        String title = getText(textId);
        int titleWidth = stringWidth(title, font);
        int titleX = (176 - titleWidth) / 2;

        drawDots(g);

        int padding = (176 - titleWidth) / 8;
        g.setColor(boxColor);
        g.fillRect(titleX - padding, 0, titleWidth + padding * 2, font.getHeight() + 4);

        if (textId > -1 && textId < 187)
            drawTicker(g, title, titleFirstX, titleSecondX, 2, 0, false);
        else
            g.drawString(getText(187), titleX, 104, Graphics.TOP | Graphics.LEFT);
    }
    /**
     * Layer between a page's background (fill, ground tiles, garage strip) and its content. The
     * other version of the game has no such layer, and nothing in this class says what it draws:
     * the only candidates are the fields enterSubMode resets for pages 3 to 6 and nothing reads
     * (horizonY -51, clipWidth 177, clipHeight 177, checkpoint = randomInt(10, 50), ...), with the
     * menu sprites no code draws (49, 50, 51, 52, 31). Their use cannot be recovered, so the layer
     * draws nothing.
     */
    public void drawGrid(Graphics g)
    {
    }
    /**
     * Bottom bar of an in-race page: a black line at y 186, a dark strip from 187 to the bottom,
     * one 20-pixel icon (slot 36, frame = the entry's code) per buttonActions entry from x 0, and a
     * yellow frame around the icon at buttonIndex. A null buttonActions leaves the strip empty.
     */
    public void drawButtonBar(Graphics g)
    {
        g.setColor(0);
        g.drawLine(0, 186, 176, 186);
        g.setColor(0x171f0e);
        g.fillRect(0, 187, 176, 21);
        if (buttonActions != null)
        {
            for (int i = 0; i < buttonActions.length; i++)
            {
                cellIndex[36] = (byte) buttonActions[i];
                spriteX[36] = (short) (20 * i);
                spriteY[36] = 188;
                drawTile(g, 36);
            }
        }
        g.setColor(0xffc600);
        g.drawRect(20 * buttonIndex, 187, 20, 20);
    }
    /**
     * Draws backSlot with frame 0 and then slot with the car's picture frame carTextIds[car][2],
     * both at (x, y); car must be 0..5. On the car choice page (subMode 3) it adds the lock
     * sprite (slot 59, frame 0 when set, 1 when not) for the car's hidden part (partUnlocked) and,
     * for cars 0 to 2, a second one for the car three places on (enabledFlags[car + 3]); car 2
     * shows that second lock only when its hidden part is set.
     */
    public void drawCarPicture(Graphics g, int backSlot, int slot, byte car, int x, int y)
    {
        short frame = carTextIds[car][2];

        cellIndex[backSlot] = 0;
        spriteX[backSlot] = (short) x;
        spriteY[backSlot] = (short) y;
        drawTile(g, backSlot);

        cellIndex[slot] = (byte) frame;
        spriteX[slot] = (short) x;
        spriteY[slot] = (short) y;
        drawTile(g, slot);

        if (subMode == 3)
        {
            cellIndex[59] = (byte) (partUnlocked[car] == 1 ? 0 : 1);
            spriteX[59] = (short) (x + 10);
            spriteY[59] = (short) (y + 2);
            drawTile(g, 59);

            if (car <= 2 && (car != 2 || partUnlocked[car] != 0))
            {
                cellIndex[59] = (byte) (enabledFlags[car + 3] == 1 ? 0 : 1);
                spriteX[59] = (short) (x + 10 + 12);
                spriteY[59] = (short) (y + 2);
                drawTile(g, 59);
            }
        }
    }
    /**
     * Draws the parts fitted to car chosenCar over its picture at (x, y): the car's own part
     * (carTypes column 3) and the two chosen gadgets firstPart and secondPart. Parts -1, 0 and 2
     * have no picture. Part p uses sprite partSprites[p] at the offset in columns 2p and 2p + 1 of
     * the car's partOffsets row; part 1 also draws sprite 41 at columns 12 and 13. Every part uses
     * frame, which the page paint toggles.
     */
    public void drawFittedParts(Graphics g, int x, int y)
    {
        byte[] parts = {carTypes[chosenCar][3], firstPart, secondPart};

        for (int i = 0; i < parts.length; i++)
        {
            byte part = parts[i];
            if (part == -1 || part == 0 || part == 2)
                continue;

            byte partSlot = partSprites[part];
            cellIndex[partSlot] = frame;
            spriteX[partSlot] = (short) (x + partOffsets[chosenCar][part * 2]);
            spriteY[partSlot] = (short) (y + partOffsets[chosenCar][part * 2 + 1]);
            drawTile(g, partSlot);

            if (part == 1)
            {
                cellIndex[41] = frame;
                spriteX[41] = (short) (x + partOffsets[chosenCar][12]);
                spriteY[41] = (short) (y + partOffsets[chosenCar][13]);
                drawTile(g, 41);
            }
        }
    }
    /**
     * Width in pixels of the widest car name (column 0 of carTextIds), which sets the width of the
     * name column in drawGridList.
     */
    public int measureWidestCarName()
    {
        int widest = 0;
        for (int i = 0; i < carTextIds.length; i++)
        {
            int nameWidth = font.stringWidth(getText(carTextIds[i][0]));
            if (nameWidth > widest)
                widest = nameWidth;
        }
        return widest;
    }

    /**
     * Last step of startRace, run once every racer is on the grid. playerFarAhead and playerLast are
     * the two catch-up flags: updateCatchUp sets playerFarAhead when the player leads the last
     * racer by 4 or more pieces (opponents then stop rolling random states) and playerLast when the
     * player is last (every opponent ahead is then slowed), and updateCars only clears them while
     * the player's rank says so. crashCount is the player's crash count that raises the
     * player's own roll chance (5 + 5 * crashCount). None of the three may carry over from the
     * previous race, so they go back to the values they are declared with.
     */
    public void resetCatchUp() {
        playerFarAhead = false;
        playerLast = false;
        crashCount = 0;
    }

  /**
   * Brakes a racer by one speed step. This is the same step as the brake key and the
   * per-tick speed decay (updateRacer). It is refused while the racer slides (boosting). While a state
   * or action timer runs, it is also refused in the boosting actions 0, 2, 3 and 5 and in states 1,
   * 4 and 5. Each step re-arms the 75-tick speed hold (speedTimer); reaching a standstill clears the hold.
   * State 8 calls it once, so the racer loses one speed step at once. For a stopped car in a
   * collision it only clears the speed hold.
   */
  public void brake(RaceState racer) {
    if ((racer.stateTimer == 0 && racer.actionTimer == 0 ||
        racer.action != 5 && racer.state != 4 && racer.action != 0 &&
        racer.action != 3 && racer.action != 2 && racer.state != 1 && racer.state != 5) &&
        !racer.boosting) {
      racer.speedTimer = 75;
      --racer.speed;
      if (racer.speed <= 0) {
        racer.speed = 0;
        racer.speedTimer = 0;
      }
    }
  }

    /**
     * Width in pixels of the widest of texts 119, 148 and 10, each measured character by character
     * with stringWidth; exitSubMode's case 0 keeps the result in widestLabelWidth.
     */
    public int measureWidestLabel() {
        int first = stringWidth(getText(119), font);
        int second = stringWidth(getText(148), font);
        int third = stringWidth(getText(10), font);
        int widest = first > second ? first : second;
        return widest > third ? widest : third;
    }

    /**
     * Sets up page 5 (gadget choice) before buildButtonBar(5): title text 158, availableParts
     * rebuilt from the parts the player does not carry yet (availablePartCount entries), and the cursor
     * partCursor, the first shown row partListTop and the highlighted row partListRow all back on the first
     * entry, whose text then goes into longMessage.
     */
    public void initPartPage() {
        resetTitleTicker(158);
        partCursor = 0;
        availablePartCount = 0;
        partListTop = 0;
        partListRow = 0;
        buildAvailableParts();

        showPartText(partCursor);
    }

    /**
     * Builds "title: description" for availableParts[index] from its partTextIds row (ids of 20 and
     * more are the same part, unlocked), then calls resetMessageTicker so the ticker starts again.
     */
    private void showPartText(int index) {
        longMessage = getText(partTextIds[availableParts[index] % 20][0]) + ": " + getText(partTextIds[availableParts[index] % 20][1]);
        resetMessageTicker();
    }

    /**
     * Down (1) or up (-1) on page 5. partCursor moves within 0 to availablePartCount - 1 and always equals
     * partListTop + partListRow: partListRow is the highlighted one of three visible rows and partListTop the
     * entry shown in the top row. For example, with 5 entries and partCursor 0, down gives partListRow
     * 1, then 2, then partListTop 1 (partCursor 3), then partListTop 2 (partCursor 4). Sound 7 plays only
     * when the cursor can still move that way, and the part text is rebuilt only when it moved.
     */
    public void movePartCursor(int direction) {
        int next = partCursor;
        int before = partCursor;

        if (direction == 1) {
            if (next <= availablePartCount - 2) {
                playSound(7);
            }
            next++;

            if (next > availablePartCount - 2) {
                partCursor = availablePartCount - 1;
            } else {
                partCursor = next;
            }
            // The rows scroll down only once the highlight is on the bottom row and more entries
            // lie below it.
            if (partCursor > 2) {
                if (partListRow < 2) {
                    partListRow++;
                } else if (partListTop < availablePartCount - 3) {
                    partListTop++;
                }
            } else if (partListRow < 2) {
                partListRow++;
            }
        } else if (direction == -1) {
            if (next >= 1) {
                playSound(7);
            }
            next--;

            if (next < 1) {
                partCursor = 0;
            } else {
                partCursor = next;
            }
            // Going up, the rows scroll back only when the highlight is already on the top row.
            if (partCursor < availablePartCount - 3) {
                if (partListTop > 0 && partListRow == 0) {
                    partListTop--;
                    partListRow = 0;
                } else if (partListRow > 0) {
                    partListRow--;
                }
            } else if (partListRow > 0) {
                partListRow--;
            }
        }

        if (before != partCursor) {
            showPartText(partCursor);
        }
    }

    /**
     * Page 5's forward (1) and back (-1) step. Forward puts an unlocked highlighted part (id 20 or
     * more) into the first empty (-1) slot of player.powers as id % 20; slot 1 is mirrored in
     * firstPart and slot 2 in secondPart, and either starts a 30-tick blink of that slot
     * (blinkTimer, blinkSlot), which also makes the next page 5 play sound 6. A locked part is
     * not put in; it refuses the step (false) only on the page at pageCodes.length - 4.
     * Back clears the part taken last: secondPart and slot 2 if set, otherwise firstPart and
     * slot 1.
     */
    public boolean takeOrReturnPart(int direction) {
        if (direction > 0) {
            if (availableParts[partCursor] > 19) {
                for (int i = 0; i < player.powers.length; i++) {
                    if (player.powers[i] == -1) {
                        player.powers[i] = (byte) (availableParts[partCursor] % 20);

                        if (i == 1) {
                            firstPart = player.powers[i];
                            blinkTimer = 30;
                            blinkSlot = 1;
                        } else if (i == 2) {
                            secondPart = player.powers[i];
                            blinkTimer = 30;
                            blinkSlot = 2;
                        }
                        return true;
                    }
                }
                return true;
            } else if (pageCursor == pageCodes.length - 4) {
                return false;
            } else {
                return true;
            }
        } else {
            if (secondPart != -1) {
                secondPart = -1;
                player.powers[2] = -1;
            } else {
                firstPart = -1;
                player.powers[1] = -1;
            }
            return true;
        }
    }
}
