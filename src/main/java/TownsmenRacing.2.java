/*
 * Runs the game as a MIDP application: it loads localized text from packed language resources,
 * builds menus, forms, alerts and a race canvas from a packed table of integer pairs, and plays
 * sounds through MMAPI players. State changes go through setState, setStateFlag or setSubMode,
 * which run the exit hook before the id changes and the enter hook after it. Text is fetched by
 * number with getText, which needs loadHeader and then loadLanguage to have filled langFormat and
 * cachedData. Images live in 60 shared slots: callers mark the slots they need, loadImages decodes
 * them from one packed resource, and drawTile draws single cells of them.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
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

public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener {

    public static int screenId;
    
    /**
     * Records packed as (id << 8) | value; findSlot, storeSlot and readSlot treat this as a small
     * id-to-byte map.
     */
    private Vector cachedItems;
    /**
     * Used as a stack: pushValue appends and popValue takes from the end.
     */
    private Vector activeSprites;
    private int currentId;
    public boolean paused;
    private boolean hasFlag;
    private int menuIndex;
    public static int bestScore;

    /**
     * Only element 0 is read in the shown code, and playSound does nothing while it is false.
     */
    public static boolean[] enabled;
    private Displayable currentScreen;
    private List menuList;
    private Vector listIds;
    private Form infoForm;
    
    
    private Vector entries;
    /**
     * Language body without its 2-byte length prefix: byte 0 picks the text encoding and a table
     * of 16-bit little-endian offsets follows, which getText reads.
     */
    static byte[] cachedData;
    /**
     * Set by loadHeader: 0 means no language data, 1 always uses the default name, 2 uses the
     * requested tag as the file name, and 3 looks the tag up in langTable.
     */
    static byte langFormat = 0;
    static String emptyText = "";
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
    private static byte[][] defaultConfig = {{0, 0, 1, 1, 10, 0, 0, 0, 1}};

    /**
     * Holds one Player per defaultConfig row, or null until preparePlayer creates one;
     * initSounds(-1) must allocate it before any other sound call.
     */
    Object[] cachedObjects;
    public int currentSound;
    private int playingSound;

    /**
     * images is indexed by image number and imageUsed marks the images the next loadImages call
     * must keep or load; cellIndex, spriteX and spriteY are indexed by sprite number and read by
     * drawTile.
     */
    public Image[] images = new Image[60];
    public boolean[] imageUsed = new boolean[60];
    private boolean[] imageLoaded = new boolean[60];
    byte[] cellIndex = new byte[60];
    short[] spriteX = new short[60];
    short[] spriteY = new short[60];
    boolean imagesLoading = false;
    boolean animating = true;
    int fadeStep = 0;
    int difficulty = 1;

    public boolean modal = false;
    public static Command backCommand;
    private boolean iconLoaded = false;
    public Image backdrop = null;
    public Font font;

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

            emptyText = new String(emptyTextBuf);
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
     * in cachedData. Format 0 returns -1 at once; with format 3 a tag missing from langTable falls
     * back to emptyText. Needs loadHeader to have run first, because format 3 reads langTable.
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
                    currentEmpty = emptyText;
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
                currentEmpty = emptyText;
            }

            InputStream byteStream = null;

            byteStream = getClass().getResourceAsStream(
                    "/"
                    + currentEmpty
                    + "."
                    + "lng");

            // Retries with the default name only when it differs from the name just tried, so the
            // same missing resource is not opened twice.
            if (byteStream == null && currentEmpty.compareTo(emptyText) != 0) {
                byteStream = getClass().getResourceAsStream(
                        "/"
                        + emptyText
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
            byteStream.read(langBuffer);

            cachedData = langBuffer;

            try {
                byteStream.close();
            } catch (Exception e) {
                return -1;
            }

            return result;
        } catch (Exception e) {
            return result;
        }
    }

    public void onTick(int remainingSec) {
    }

    // looks up a text string by number in the loaded language data
    public static String getText(int stringNumber) {
        // Without language data a fixed marker string is returned, so cachedData, which may still
        // be null, is never read.
        if (langFormat == 0) {
            return "BAADFOOD";
        }

        String theString = null;
        stringNumber++;

        byte[] fnt = null;
        int startChar;
        int endChar;
        int len;

        // For string n the index becomes 2n+2, so the start offset comes from bytes 2n+3 and 2n+4
        // and the end offset from bytes 2n+5 and 2n+6; string 0 uses bytes 3-4 and 5-6, and each
        // string ends where the next one starts.
        stringNumber = stringNumber * 2;
        // A negative n below -1, or an index past the buffer, gives an empty string instead of
        // reading out of range.
        if (stringNumber < 0 || stringNumber >= cachedData.length) {
            return "";
        } else {
            endChar = ((cachedData[stringNumber + 4] + 256) % 256) << 8;
            endChar |= ((cachedData[stringNumber + 3] + 256) % 256);

            startChar = ((cachedData[stringNumber + 2] + 256) % 256) << 8;
            startChar |= ((cachedData[stringNumber + 1] + 256) % 256);

            len = endChar - startChar;

            fnt = new byte[len];
            System.arraycopy(cachedData, startChar, fnt, 0, fnt.length);
        }

        // Byte 0 of the language body chooses the decoding: 0 uses the platform default charset, 1
        // reads UTF-16 little-endian pairs (an odd trailing byte is dropped), and 2 reads modified
        // UTF-8. Every branch turns carriage returns into newlines, and any other value returns
        // null.
        switch (cachedData[0]) {
            case 0:
                theString = new String(fnt, 0, fnt.length).replace('\r', '\n');
                break;
            case 1:
                StringBuffer tmpString = new StringBuffer(fnt.length / 2);
                for (int i = 0; i < fnt.length - 1; i += 2) {
                    int tmp = ((fnt[i + 1] + 256) % 256) << 8;
                    tmp |= ((fnt[i] + 256) % 256);

                    tmpString.append((char) tmp);
                }

                theString = tmpString.toString().replace('\r', '\n');

                break;
            case 2:

                // readUTF expects a 2-byte big-endian length before the data, so one is built in
                // front of the raw bytes.
                byte[] sfnt = new byte[fnt.length + 2];

                sfnt[0] = (byte) (fnt.length >>> 8);
                sfnt[1] = (byte) fnt.length;
                System.arraycopy(fnt, 0, sfnt, 2, fnt.length);

                try {
                    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(sfnt));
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
        // Sets paused only on screen 11 while bestScore is 1; on every other screen pausing
        // changes nothing here.
        if (screenId == 11 && bestScore == 1) {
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
        // Scans every pair in spriteTable in order: the low 10 bits of val2 pick the screen id and
        // the low 4 bits of val1 pick the row kind. A screen row must come before its command and
        // item rows, because those rows add to curScreen, infoForm, menuList or lastItem as built
        // so far.
        Displayable curScreen = null;
        Command tmpCmd;
        Item lastItem = null;
        for (int i = 0; i < spriteTable.length; i += 2) {
            int val1 = spriteTable[i];
            int val2 = spriteTable[i + 1];
            if (screenId == (val2 & 0x3ff)) {
                switch (val1 & 0xf) {
                    case 0:
                        // The canvas gets val1 >>> 14 and an id built from bits 10-13 of val2 and
                        // bits 4-13 of val1.
                        curScreen = new RaceCanvas(
                                this,
                                val1 >>> 14,
                                (val2 & 0x3c00) | ((val1 >> 4) & 0x3ff));
                        currentId = val1;
                        break;
                    case 1:
                        infoForm = new Form(
                                getText((val1 >> 4) & 0x3ff));
                        curScreen = infoForm;
                        curScreen.setCommandListener(this);
                        entries = new Vector();
                        currentId = val1;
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
                        curScreen = menuList;
                        curScreen.setCommandListener(this);
                        currentId = val1;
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
                                String tmp = getText((val1 >> 4) & 0x3ff);
                                infoForm.append(tmp);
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
                            char[] buildArray = new String("05-04-2006").toCharArray();

                            curAlert.setString("(c) 20" +
                                    buildArray[6] + buildArray[7] +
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
                        int _timeout = (val1 >>> 24) * 50;

                        curAlert.setTimeout(_timeout == 0
                                ? Alert.FOREVER
                                : _timeout);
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
    private int findSlot(int id) {
        for (int i = 0; i < cachedItems.size(); i++) {
            if ((((Integer) cachedItems.elementAt(i)).intValue() >>> 8) == id)
                return i;
        }

        return -1;
    }

    private void storeSlot(int id, int value) {
        // The value must fit in 0..255, since higher bits would merge into the id; id 3 with value
        // 7 is stored as 0x307 = 775. An existing record for the id is replaced rather than
        // duplicated.
        int dataField = (value | (id << 8));
        int index = findSlot(id);

        if (index == -1) {
            cachedItems.addElement(new Integer(dataField));
        } else
            cachedItems.setElementAt(new Integer(dataField), index);
    }

    private int readSlot(int id) {
        int index = findSlot(id);

        // A missing id reads as 0, the same as a stored 0.
        if (index == -1)
            return 0;
        else
            return ((Integer) cachedItems.elementAt(index)).intValue() & 0xFF;
    }

    public void pushValue(int value) {
        activeSprites.addElement(new Integer(value));
    }

    private int popValue() {

        // An empty stack makes lastElement throw, so each pop needs a matching push.
        int result = ((Integer) activeSprites.lastElement()).intValue();

        activeSprites.removeElement(activeSprites.lastElement());

        return result;
    }

    public void setState(int newState) {
        // exitState runs while screenId still holds the old id and enterState runs after it holds
        // the new one.
        exitState();
        screenId = newState;
        enterState();
    }

    public void setStateFlag(int newState, boolean flag) {

        // Also records the new id in menuIndex and keeps the flag before entering the state.
        exitState();
        hasFlag = flag;
        menuIndex = newState;
        screenId = newState;
        enterState();
    }

    public void setSubMode(int newSubmode) {

        // The same exit-change-enter order as setState, but it changes bestScore and uses the
        // onExitState and onEnterState hooks.
        onExitState();
        bestScore = newSubmode;
        onEnterState();
    }

    public void initSounds(int mode) {
        // Mode -1 allocates one player slot per config row and preloads row 0 if flagged; any
        // other mode preloads every flagged row not yet loaded.
        if (mode == -1) {
            cachedObjects = new Object[defaultConfig.length];
            if (defaultConfig[0][2] == 1)
                preparePlayer(0);
        } else {
            for (int i = 0; i < defaultConfig.length; i++) {
                if (defaultConfig[i][2] == 1) {
                    if (cachedObjects[i] == null)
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
        else if (!enabled[0])
            return;

        if (!enabled[0])
            return;

        // Stops every row whose priority is at or below the new sound's. Each row index i is
        // passed to stopSound, which treats it as an event number and resolves it through
        // findSoundIndex.
        for (int i = 0; i < cachedObjects.length; i++)
            if (defaultConfig[i][8] <= defaultConfig[currentSound][8])
                stopSound(i);

        // Preloaded rows start directly; others are prepared first so startPlayback finds a
        // prefetched player.
        if (defaultConfig[currentSound][2] == 1) {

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

        int i = defaultConfig.length;
        while (--i >= 0)
            stopPlayer(i);
    }

    private void stopPlayer(int i) {
        // Only formats 6, 7 and 10 ever get a Player, so other rows have nothing to stop; a stop
        // failure is ignored.
        switch (defaultConfig[i][4]) {
            case 6:
            case 7:
            case 10:
             if (cachedObjects[i] != null) {
                Player player = ((Player) cachedObjects[i]);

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

        if (cachedObjects[id] != null) {
            return;
        }
        String postfix = null;
        String MIME = null;

        switch (defaultConfig[id][4]) {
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

        if (cachedObjects[id] == null && postfix != null && MIME != null) {
            InputStream byteStream = getClass().getResourceAsStream("/"
                    + (defaultConfig[id][1] < 10 ? "0" : "")
                    + (defaultConfig[id][1])
                    + postfix);

            try {
                cachedObjects[id] = Manager.createPlayer(byteStream, MIME);

                if (cachedObjects[id] != null) {
                    ((Player) cachedObjects[id]).prefetch();
                }
            } catch (Exception e) {
            }
        } else
            return;
    }

    private void startPlayback(int i) {
        switch (defaultConfig[i][4]) {
            case 6:
            case 7:
            case 10:
                if (cachedObjects[i] != null) {
                    Player player = ((Player) cachedObjects[i]);

                    // Plays only a prefetched player, and leaves it alone while the last started
                    // player is still running, so a running sound is not cut off.
                    if (player.getState() == Player.PREFETCHED) {

                        if (cachedObjects[playingSound] != null) {
                            if (((Player) cachedObjects[playingSound])
                                    .getState() == Player.STARTED) {

                                break;
                            }
                        }

                        // A negative [5] loops forever; otherwise the sound plays [5] + 1 times,
                        // once for the config's 0.
                        if (defaultConfig[i][5] < 0)
                            player.setLoopCount(-1);
                        else
                            player.setLoopCount(defaultConfig[i][5] + 1);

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
                        if (defaultConfig[i][3] == 0)
                            cachedObjects[i] = null;
                    }
                }
                break;
        }
    }

    /**
     * Returns the first row for the event, or -1 when none matches.
     */
    private int findSoundIndex(int event) {
        for (int i = 0; i < defaultConfig.length; i++)
            if (defaultConfig[i][0] == event)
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
     * in table order. fadeStep counts the entries processed. Any exception ends loading quietly,
     * leaving the remaining slots null.
     */
    public void loadImages() {

        animating = true;
        imagesLoading = true;
        fadeStep = 0;
        difficulty = 60;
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
                        fadeStep++;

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
        // Each sprite uses five trackData shorts: image number, cell width, cell height, x offset
        // and y offset.
        int infoIndex = sprite * 5;
        Image img = images[trackData[infoIndex + 0]];

        if (img == null)
            ;
        else {
            short sx = trackData[infoIndex + 1];
            short sy = trackData[infoIndex + 2];
            // Works out how many cells fit across and down, at least 1 each. For a 64x32 image
            // with 16x16 cells this gives 4 by 2, so cell 5 is column 1, row 1, and the image is
            // drawn 16 pixels left and 16 up inside a clip the size of one cell; indexes past the
            // grid wrap around.
            int cx = img.getWidth() / sx;
            cx = cx < 1 ? 1 : cx;
            int cy = img.getHeight() / sy;
            cy = cy < 1 ? 1 : cy;
            int x = spriteX[sprite] + trackData[infoIndex + 3];
            int y = spriteY[sprite] + trackData[infoIndex + 4];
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
            short imgNum = trackData[cellIndex + 0];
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
         // While modal, screen 11 is left unpainted unless bestScore is 9.
         if (modal && bestScore != 9) {
                break;
            }
            paintCurrentScreen(g);

            break;
        case 13:
            drawLoadingScreen(g);
            break;
        }
    }

}
