/*
 * Holds the static startup and screen services for the MIDlet. run() performs one-time
 * initialisation (init, then finish) and then hands control to the game's startGame. show,
 * pushScreen and popScreen share screenStack, currentScreen and screenDepth: show displays a
 * screen directly only when nothing has been pushed, and otherwise stacks it. Canvas, text and
 * connection hooks go to the shared instance, which init may replace depending on the device
 * profiles. Base64 encoding and decoding use tables built in the class initialiser.
 */
package core;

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

public class GameBootstrap implements Runnable {
   public static MIDlet midlet;
   public static int unitSize;
   public static DataStore dataLoader;
   /**
    * Maps Integer ids to Screen objects; register overwrites an existing id, and lookup returns
    * null for an id never registered.
    */
   private static Hashtable registry;
   private static Stack screenStack;
   public static GameBootstrap instance;
   public static boolean started;
   private static Displayable currentScreen;
   /**
    * Counts pushScreen calls not yet matched by popScreen; show uses it to decide whether to
    * display now or stack the screen.
    */
   private static int screenDepth;
   private static boolean screenSet;
   private static final char[] base64Chars;
   private static final byte[] base64Lookup;

   /**
    * run calls this before finish, so Config.init always precedes Config.finish.
    */
   public static void init() {
      String profiles = System.getProperty("microedition.profiles");
      if(profiles != null && profiles.indexOf("2") >= 0) {
         // profiles containing "2" get the extended implementation
         try {
            // If the class is missing, cannot be created or is not a GameBootstrap, the Throwable
            // is swallowed and the default instance from the static block stays.
            instance = (GameBootstrap)Class.forName("a.a").newInstance();
         } catch (Throwable e) {
         }
      }

      Config.init();
      ResourceLoader.init(10);
      AudioLoader.init(8);
   }

   public static void finish() {
      Config.finish();
      initSounds(3);
   }

   public static void register(int id, Screen screen) {
      registry.put(new Integer(id), screen);
   }

   public static Screen lookup(int id) {
      return (Screen)registry.get(new Integer(id));
   }

   /**
    * While pushed screens are active, the screen is stacked, so the next popScreen reveals it
    * instead of the screen saved by pushScreen.
    */
   public static void show(Displayable screen) {
      screenSet = true;
      if(screenDepth == 0) {
         currentScreen = screen;
         Display.getDisplay(midlet).setCurrent(screen);
      } else {
         screenStack.push(screen);
      }
   }

   public static void pushScreen(Displayable screen) {
      Display display = Display.getDisplay(midlet);

      Displayable current;
      // wait until a showing alert has been dismissed
      while((current = display.getCurrent()) instanceof Alert) {
         try {
            Thread.sleep(500L);
         } catch (InterruptedException e) {
         }
      }

      // A null display has nothing to return to, so nothing is saved.
      if(current != null) {
         screenStack.push(current);
      }

      currentScreen = screen;
      display.setCurrent(screen);
      ++screenDepth;
   }

   /**
    * If the saved entry is an Alert, the entry beneath it is popped too and the alert is shown
    * over that screen; this relies on a non-Alert entry beneath it, because Stack.pop throws
    * EmptyStackException on an empty stack.
    */
   public static void popScreen() {
      Display display = Display.getDisplay(midlet);
      currentScreen = null;
      if(!screenStack.empty()) {
         currentScreen = (Displayable)screenStack.pop();
         if(currentScreen instanceof Alert) {
            Alert alert = (Alert)currentScreen;
            currentScreen = (Displayable)screenStack.pop();
            display.setCurrent(alert, currentScreen);
         } else {
            display.setCurrent(currentScreen);
         }
      }

      // The depth drops even when nothing was popped, so calls must pair with pushScreen to keep
      // show's depth-zero check meaningful.
      --screenDepth;
   }

   public static boolean handleCanvas(Canvas canvas) {
      return instance.onCanvas(canvas);
   }

   public static boolean handleText(String text) {
      return instance.onText(text);
   }

   /**
    * The alert has no timeout, so it stays until the user dismisses it; the Throwable is not
    * shown.
    */
   public static void showError(String message, Throwable error) {
      Alert alert = new Alert("error", message, null, AlertType.ERROR);
      alert.setTimeout(Alert.FOREVER);
      Display.getDisplay(midlet).setCurrent(alert);
   }

   public static DataInputStream wrapBytes(byte[] data, int offset, int length) {
      return new DataInputStream(new ByteArrayInputStream(data, offset, length));
   }

   /**
    * Default hooks report the input as not handled; an instance chosen in init can override them.
    */
   public boolean onCanvas(Canvas canvas) {
      return false;
   }

   public boolean onText(String text) {
      return false;
   }

   public static StreamConnection openConnection() throws IOException {
      return instance.createConnection();
   }

   public StreamConnection createConnection() throws IOException {
      return new ConnectionImpl();
   }

   /**
    * After the first startup, run executes on the caller's thread and only restarts the game; the
    * first call runs initialisation on a new thread.
    */
   public void start2() {
      if(started) {
         this.run();
      } else {
         new Thread(this).start();
      }

   }

   public void run() {
      if(!started) {
         started = true;
         init();
         finish();
      }

      ((TownsmenRacing)midlet).startGame();
   }

   /**
    * Reads key 200 of group 1 (default 1) and passes it with the id to SoundSetup.apply with the
    * flag false; playEffect does the same with key 300, default 2 and the flag true.
    */
   public static void initSounds(int id) {
      int value = (int)dataLoader.readValue((short)1, (short)200, 1L, false);
      int delay = (int)dataLoader.readValue((short)1, (short)201, 3000L, false);
      SoundSetup.apply(id, value, false);
   }

   public static String encodeBase64(byte[] data, int offset, int length) {
      // Counts the meaningful characters. For length 4, (16+2)/3 = 6, while the array holds
      // (4+2)/3*4 = 8, so the last two characters become '='.
      int outputLength = (length * 4 + 2) / 3;
      char[] out = new char[(length + 2) / 3 * 4];
      int outPos = 0;

      // end is fixed from the original offset, because offset itself advances as bytes are
      // consumed.
      for(int end = length + offset; offset < end; ) {
         int b0 = data[offset++] & 255;
         // Missing bytes of the final group read as zero; the '=' checks below keep them from
         // producing characters.
         int b1 = offset < end?data[offset++] & 255:0;
         int b2 = offset < end?data[offset++] & 255:0;
         out[outPos++] = base64Chars[b0 >> 2];
         out[outPos++] = base64Chars[b0 << 4 & 63 | b1 >> 4];
         out[outPos] = outPos < outputLength?base64Chars[b1 << 2 & 63 | b2 >> 6]:'=';
         ++outPos;
         out[outPos] = outPos < outputLength?base64Chars[b2 & 63]:'=';
         ++outPos;
      }

      return new String(out);
   }

   public static byte[] decodeBase64(String text) {
      char[] chars = text.toCharArray();
      int length = chars.length;
      // Only padded input is accepted; trailing '=' are stripped before decoding.
      if(length % 4 != 0) {
         throw new IllegalArgumentException("slen%4!=0.");
      } else {
         while(length > 0 && chars[length - 1] == '=') {
            --length;
         }

         // Gives the decoded size. Eight characters ending in "==" leave 6, and 6*3/4 = 4 bytes.
         byte[] out = new byte[length * 3 / 4];
         int outPos = 0;

         for(int pos = 0; pos < length; ) {
            byte b0 = base64Lookup[chars[pos++]];
            byte b1 = base64Lookup[chars[pos++]];
            // Absent characters of the final group are read as 'A', which maps to 0, and the
            // outPos checks stop writes past out.length.
            byte b2 = base64Lookup[pos < length?chars[pos++]:'A'];
            byte b3 = base64Lookup[pos < length?chars[pos++]:'A'];
            out[outPos++] = (byte)(b0 << 2 | b1 >> 4);
            if(outPos < out.length) {
               out[outPos++] = (byte)(b1 << 4 | b2 >> 2);
            }

            if(outPos < out.length) {
               out[outPos++] = (byte)(b2 << 6 | b3);
            }
         }

         return out;
      }
   }

   public static void playEffect(int id) {
      int value = (int)dataLoader.readValue((short)1, (short)300, 2L, false);
      int delay = (int)dataLoader.readValue((short)1, (short)301, 3000L, false);
      SoundSetup.apply(id, value, true);
   }

   static {
      // Builds the alphabet A-Z, a-z, 0-9, '+', '/' and its inverse. base64Lookup covers the 128
      // ASCII codes, with -1 for characters outside the alphabet.
      unitSize = 225;
      registry = new Hashtable();
      screenStack = new Stack();
      instance = new GameBootstrap();
      started = false;
      base64Chars = new char[64];
      int index = 0;

      char c;
      for(c = 'A'; c <= 'Z'; ++index) {
         base64Chars[index] = c;
         ++c;
      }

      for(c = 'a'; c <= 'z'; ++index) {
         base64Chars[index] = c;
         ++c;
      }

      for(c = '0'; c <= '9'; ++index) {
         base64Chars[index] = c;
         ++c;
      }

      base64Chars[index++] = '+';
      base64Chars[index++] = '/';
      base64Lookup = new byte[128];

      for(index = 0; index < base64Lookup.length; ++index) {
         base64Lookup[index] = -1;
      }

      for(index = 0; index < 64; ++index) {
         base64Lookup[base64Chars[index]] = (byte)index;
      }

   }
}
