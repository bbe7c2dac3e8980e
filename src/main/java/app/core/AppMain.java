/*
 * Holds the application's shared services: the MIDlet reference, a registry of handlers keyed by
 * integer id, a stack-based screen navigator over the MIDP Display, and Base64 encoding and
 * decoding. start2 and run perform one-time startup (initialize, then reloadAll) before handing
 * control to the game's startGame, guarded by the shared started flag. pushScreen and popScreen
 * must be paired, because screenDepth decides whether showScreen displays a screen at once or
 * stores it on the stack. The static instance receives dispatchCanvas, dispatchCommand and
 * openConnection, so replacing it in initialize changes how those calls are handled.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.TownsmenRacing;

public class AppMain implements Runnable {
    public static MIDlet midlet;
    public static int limit = 252;
    public static Settings settings;
    /**
     * Keys are boxed Integer objects because Hashtable needs object keys.
     */
    private static Hashtable registry = new Hashtable();
    /**
     * Holds screens saved by pushScreen or stored by showScreen while a pushed screen is active;
     * popScreen restores from the top.
     */
    private static Stack screenStack = new Stack();
    /**
     * Receives the dispatch and connection calls; initialize may replace it.
     */
    public static AppMain instance = new AppMain();
    /**
     * Set by the first run, so later start2 calls skip initialization and run in the caller's
     * thread.
     */
    public static boolean started = false;
    private static Displayable currentScreen;
    /**
     * Count of pushScreen calls not yet matched by popScreen; zero means showScreen switches the
     * display directly.
     */
    private static int screenDepth;
    private static boolean screenSet;
    private static final char[] base64Alphabet = new char[64];
    private static final byte[] base64Decode;

    public static void initialize() {
        String profiles = System.getProperty("microedition.profiles");
        // Any Throwable from the class lookup, instantiation or cast is swallowed, so the base
        // instance stays in place.
        if (profiles != null && profiles.indexOf("2") >= 0) {
            try {
                // devices reporting a version 2 profile use the a.a subclass when it is present
                instance = (AppMain)Class.forName("a.a").newInstance();
            } catch (Throwable e) {
            }
        }

        // On the startup path run calls this before reloadAll, so Loader.init precedes
        // Loader.load.
        Loader.init();
        ResourceCache.init(10);
        DataPool.init(8);
    }

    public static void reloadAll() {
        Loader.load();
        loadSettings(3);
    }

    /**
     * A second registration under the same id replaces the earlier handler.
     */
    public static void register(int id, Handler handler) {
        registry.put(new Integer(id), handler);
    }

    /**
     * Returns null for an id that was never registered.
     */
    public static Handler lookup(int id) {
        return (Handler)registry.get(new Integer(id));
    }

    /**
     * Inside a pushed screen the new screen is stored instead, and appears when popScreen unwinds
     * back to it.
     */
    public static void showScreen(Displayable screen) {
        screenSet = true;
        if (screenDepth == 0) {
            currentScreen = screen;
            Display.getDisplay(midlet).setCurrent(screen);
        } else {
            screenStack.push(screen);
        }

    }

    /**
     * Polls every 500 ms while an Alert is on display, so an Alert is never the screen saved for
     * return.
     */
    public static void pushScreen(Displayable screen) {
        Display display = Display.getDisplay(midlet);

        Displayable current;
        for(current = display.getCurrent(); current instanceof Alert; current = display.getCurrent()) {
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
            }
        }

        if (current != null) {
            screenStack.push(current);
        }

        currentScreen = screen;
        display.setCurrent(screen);
        ++screenDepth;
    }

    /**
     * An Alert on top is shown with the entry beneath it as its follow-up, so an Alert on the
     * stack needs another entry below it. With an empty stack nothing is shown, but screenDepth
     * still drops by one.
     */
    public static void popScreen() {
        Display display = Display.getDisplay(midlet);
        currentScreen = null;
        if (!screenStack.empty()) {
            currentScreen = (Displayable)screenStack.pop();
            if (currentScreen instanceof Alert) {
                Alert alert = (Alert)currentScreen;
                currentScreen = (Displayable)screenStack.pop();
                display.setCurrent(alert, currentScreen);
            } else {
                display.setCurrent(currentScreen);
            }
        }

        --screenDepth;
    }

    /**
     * The base versions of these handlers return false and a DefaultConnection, so only a
     * replacing subclass instance changes the result.
     */
    public static boolean dispatchCanvas(Canvas canvas) {
        return instance.handleCanvas(canvas);
    }

    public static boolean dispatchCommand(String command) {
        return instance.handleCommand(command);
    }

    /**
     * No timeout: the alert stays until dismissed, and the screen stack is left untouched.
     */
    public static void showError(String message, Throwable error) {
        Alert alert = new Alert("error", message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert);
    }

    /**
     * The stream reads from the given array starting at offset, for at most length bytes.
     */
    public static DataInputStream toDataStream(byte[] data, int offset, int length) {
        return new DataInputStream(new ByteArrayInputStream(data, offset, length));
    }

    public static StreamConnection openConnection() throws IOException {
        return instance.createConnection();
    }

    public boolean handleCanvas(Canvas canvas) {
        return false;
    }

    public boolean handleCommand(String command) {
        return false;
    }

    public StreamConnection createConnection() throws IOException {
        return new DefaultConnection();
    }

    /**
     * The first call starts a new thread; once started is set, run executes in the caller's
     * thread.
     */
    public void start2() {
        if (started) {
            this.run();
        } else {
            (new Thread(this)).start();
        }
    }

    public void run() {
        if (!started) {
            // Set before initialization so a later start2 does not repeat it; every run still ends
            // with startGame.
            started = true;
            initialize();
            reloadAll();
        }

        ((TownsmenRacing)midlet).startGame();
    }

    /**
     * Reads setting (1, 200) with default 1 and applies it for the given id with flag false.
     */
    public static void loadSettings(int id) {
        int value = (int)settings.read((short)1, (short)200, 1L, false);
        int timeout = (int)settings.read((short)1, (short)201, 3000L, false);
        Options.apply(id, value, false);
    }

    public static String encodeBase64(byte[] data, int offset, int length) {
        // Number of significant output characters; later positions become '='. Length 1 gives
        // (2+4)/3 = 2, so two characters then "=="; length 2 gives 3, one '='; length 3 gives 4,
        // no padding.
        int dataLength = (2 + 4 * length) / 3;
        // Rounds up to whole 4-character groups: 1 to 3 bytes give 4 characters, 4 bytes give 8.
        int outLength = (length + 2) / 3 * 4;
        char[] out = new char[outLength];
        int outPos = 0;
        int end = length + offset;

        int pos = offset;
        while (pos < end) {
            int b0 = data[pos++] & 255;
            // Missing bytes of the last group read as zero; the padding check below replaces the
            // characters they produce.
            int b1 = pos < end ? data[pos++] & 255 : 0;
            int b2 = pos < end ? data[pos++] & 255 : 0;
            out[outPos++] = base64Alphabet[b0 >> 2];
            // The low 2 bits of b0 sit above the top 4 bits of b1.
            out[outPos++] = base64Alphabet[(b0 << 4 & 63) | b1 >> 4];
            out[outPos] = outPos < dataLength ? base64Alphabet[(b1 << 2 & 63) | b2 >> 6] : '=';
            outPos++;
            out[outPos] = outPos < dataLength ? base64Alphabet[b2 & 63] : '=';
            outPos++;
        }

        return new String(out);
    }

    public static byte[] decodeBase64(String text) {
        char[] chars = text.toCharArray();
        int length = chars.length;
        // Input must hold whole 4-character groups, padding included.
        if (length % 4 != 0) {
            throw new IllegalArgumentException("slen%4!=0.");
        } else {
            // Trailing '=' are dropped before sizing: "QQ==" leaves 2 characters, so outLength is
            // 2*3/4 = 1 byte; "QUI=" leaves 3, giving 2 bytes.
            while(length > 0 && chars[length - 1] == '=') {
                --length;
            }

            int outLength = length * 3 / 4;
            byte[] out = new byte[outLength];
            int outPos = 0;
            int pos = 0;

            while(pos < length) {
                byte b0 = base64Decode[chars[pos++]];
                byte b1 = base64Decode[chars[pos++]];
                // Absent third or fourth characters of the last group count as 'A', value 0.
                byte b2 = base64Decode[pos < length ? chars[pos++] : 'A'];
                byte b3 = base64Decode[pos < length ? chars[pos++] : 'A'];
                out[outPos++] = (byte)(b0 << 2 | b1 >> 4);
                // These checks keep a partial last group from writing past outLength.
                if (outPos < outLength) {
                    out[outPos++] = (byte)(b1 << 4 | b2 >> 2);
                }

                if (outPos < outLength) {
                    out[outPos++] = (byte)(b2 << 6 | b3);
                }
            }

            return out;
        }
    }

    /**
     * Same pattern as loadSettings with setting (1, 300), default 2, and flag true.
     */
    public static void loadExtras(int id) {
        int value = (int)settings.read((short)1, (short)300, 2L, false);
        int timeout = (int)settings.read((short)1, (short)301, 3000L, false);
        Options.apply(id, value, true);
    }

    static {
        // Builds the standard alphabet A-Z, a-z, 0-9, '+', '/' in index order.
        int index = 0;

        char c;
        for(c = 'A'; c <= 'Z'; ++c) {
            base64Alphabet[index++] = c;
        }

        for(c = 'a'; c <= 'z'; ++c) {
            base64Alphabet[index++] = c;
        }

        for(c = '0'; c <= '9'; ++c) {
            base64Alphabet[index++] = c;
        }

        base64Alphabet[index++] = '+';
        base64Alphabet[index++] = '/';
        // The reverse table covers 7-bit characters; those outside the alphabet map to -1.
        base64Decode = new byte[128];

        for(index = 0; index < base64Decode.length; ++index) {
            base64Decode[index] = -1;
        }

        for(index = 0; index < 64; ++index) {
            base64Decode[base64Alphabet[index]] = (byte)index;
        }

    }
}
