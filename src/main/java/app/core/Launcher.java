/*
 * Acts as a static hub for the MIDlet: init may swap the default Launcher instance for a subclass
 * loaded by reflection, then sets up game state, screens and resources, and run does this once
 * before handing control to the midlet's startGame. Screens are managed with a stack and a depth
 * counter: pushScreen saves what is shown and raises the depth, popScreen restores the top entry
 * and lowers it, and showScreen displays directly only at depth zero, otherwise queuing on the
 * stack. Static wrappers delegate canvas, string and connection handling to the instance, and
 * Base64 helpers use tables built in the static initializer.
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

public class Launcher implements Runnable
{
    /**
     * Must be assigned before any screen method runs, since each one calls
     * Display.getDisplay(midlet); run also casts it to TownsmenRacing.
     */
    public static MIDlet midlet;
    public static int chunkSize=256;
    /**
     * Read by playMusic and playEffect, so it must be non-null before loadSound is reached.
     */
    public static Config config;
    /**
     * Keys are Integer wrappers because Hashtable holds only objects; registering an id again
     * replaces the earlier listener.
     */
    private static Hashtable handlers=new Hashtable();
    /**
     * Holds screens displaced by pushScreen and screens queued by showScreen while screenDepth is
     * above zero.
     */
    private static Stack screenStack=new Stack();
    /**
     * Starts as a plain Launcher from the static initializer; init may replace it.
     */
    public static Launcher instance;
    public static boolean started;
    private static Displayable currentScreen;
    /**
     * Count of pushScreen calls not yet matched by popScreen.
     */
    private static int screenDepth;
    private static boolean screenSet;
    private static final char[] base64Chars;
    private static final byte[] base64Values;
    
    /**
     * The subclass is chosen before GameState, ScreenManager and ResourceLoader are initialised;
     * any Throwable from the reflective load is swallowed, so the default instance stays in place.
     */
    public static void init()
    {
        String profiles = System.getProperty( "microedition.profiles" );
        // indexOf("2") accepts any profiles string containing the character 2, such as "MIDP-2.0".
        if (profiles != null && profiles.indexOf("2") >= 0) {
        		try {
        			// MIDP 2 devices get the extended implementation
        			Launcher.instance = (Launcher)Class.forName("a.a").newInstance();
        		} catch(Throwable e) {
        			
        		}
        }
        GameState.init();
        ScreenManager.init(10);
        ResourceLoader.init(8);
    }
    
    /**
     * GameState.start runs before playMusic(3), which reads config and calls SoundManager.
     */
    public static void loadSound()
    {
        GameState.start();
        playMusic(3);
    }

    public static void registerHandler(int id, Listener listener)
    {
        handlers.put(new Integer(id), listener );
    }

    public static Listener getHandler(int id)
    {
        return (Listener)handlers.get(new Integer(id));
    }

    /**
     * At depth zero the screen replaces the display; while pushed screens are outstanding it is
     * only stacked, so a later popScreen brings it up.
     */
    public static void showScreen(Displayable screen)
    {
        screenSet = true;
        if(screenDepth == 0) {
            currentScreen = screen;
            Display.getDisplay( midlet ).setCurrent( screen );
        } else {
            screenStack.push( screen );
        }
    }

    /**
     * Polls every 500 ms while an Alert is displayed, blocking the calling thread until it is
     * dismissed; a null current screen is not stacked but the depth still rises.
     */
    public static void pushScreen(Displayable screen)
    {
        Display display = Display.getDisplay( midlet );
        Displayable current;
        // wait until any alert on screen has been dismissed
        while( (current = display.getCurrent()) instanceof Alert) {
            try {
            	Thread.sleep(500);
            } catch(InterruptedException e) {
            	
            }
        }

        if( current != null ) {
            screenStack.push( current );
        }

        currentScreen = screen;
        display.setCurrent( screen );
        screenDepth = screenDepth + 1;
    }

    /**
     * When the popped entry is an Alert, a second entry is popped and shown behind it via
     * setCurrent(alert, next), so an Alert must always sit above another screen; the depth drops
     * whether or not anything was popped.
     */
    public static void popScreen()
    {
        Display display = Display.getDisplay( midlet );
        currentScreen = null;
        if( !screenStack.empty() ) {
            currentScreen = (Displayable)screenStack.pop();
            if( currentScreen instanceof Alert ) {
                Alert alert = (Alert)currentScreen;
                currentScreen = (Displayable)screenStack.pop();
                display.setCurrent( alert, currentScreen );
            } else {
                display.setCurrent( currentScreen );
            }
        }
        screenDepth = screenDepth - 1;
    }

    /**
     * These wrappers dispatch through instance so a subclass chosen in init can override the
     * instance methods.
     */
    public static boolean handleCanvas(Canvas canvas)
    {
        return instance.handleCanvasInstance( canvas );
    }

    public static boolean handleString(String text)
    {
        return instance.handleStringInstance( text );
    }

    /**
     * FOREVER makes the alert stay until the user dismisses it; it bypasses the screen stack and
     * depth counter.
     */
    public static void showError(String message, Throwable error)
    {
        Alert alert = new Alert("error", message, null, AlertType.ERROR );
        alert.setTimeout( Alert.FOREVER);
        Display.getDisplay( midlet ).setCurrent( alert );
    }

    public static DataInputStream createDataInput(byte[] data, int offset, int length)
    {
        return new DataInputStream( new ByteArrayInputStream( data, offset, length ) );
    }

    public static StreamConnection openConnection()
                                          throws IOException
    {
        return instance.openConnectionInstance();
    }

    /**
     * Default answer false; the subclass may return true for cases it handles.
     */
    public boolean handleCanvasInstance(Canvas canvas)
    {
        return false;
    }

    public boolean handleStringInstance(String text)
    {
        return false;
    }

    public StreamConnection openConnectionInstance()
                                             throws IOException
    {
        return new StreamConnectionImpl();
    }

    /**
     * Once started, run executes inline on the caller's thread; the first call uses a new thread
     * so init and loadSound do not block the caller.
     */
    public void start2()
    {
        if( started ) {
            run();
        } else {
            new Thread( this ).start();
        }
    }

    /**
     * The started flag makes init and loadSound happen only once; every call still ends in
     * startGame.
     */
    public void run()
    {
        if( !started ) {
            started = true;
            init();
            loadSound();
        }
        ( (TownsmenRacing)midlet ).startGame();
    }

    /**
     * Config lookups supply defaults of 1 and 3000; only the volume is passed on, with false as
     * the third SoundManager argument.
     */
    public static void playMusic(int id)
    {
        int volume = (int)config.getValue((short)1 , (short)200 , 1L , false );
        int delay = (int)config.getValue((short)1 , (short)201 , 3000L , false );
        SoundManager.play(id , volume , false );
    }

    /**
     * Same pattern as playMusic with key 300 and a default of 2, passing true to SoundManager.
     */
    public static void playEffect(int id)
    {
        int volume = (int)config.getValue((short)1 , (short)300 , 2L , false );
        int delay = (int)config.getValue((short)1 , (short)301 , 3000L , false );
        SoundManager.play(id , volume , true );
    }

    /**
     * Encodes 3 bytes into 4 characters per group and pads the last group with '='; for example
     * the single byte 'M' (0x4D) gives outLength 2, chars 19 and 16, then two pads, producing
     * "TQ==".
     */
    public static String encodeBase64(byte[] data, int offset, int length)
    {
        // ceil(4n/3) characters carry data; positions at or beyond this become '='. For n=2,
        // outLength is 3, so only the fourth character is a pad.
        int outLength = ( length * 4 + 2 ) / 3 ;
        char[] out = new char[( length + 2 ) / 3 * 4];
        int pos = 0;
        int end = length + offset;
        for( int index = offset; index < end; ) {
            // Masking with 0xff turns the signed byte into 0..255 before shifting.
            int byte0 = data[index++ ] & 0xff ;
            int byte1 = index < end ? data[index++ ] & 0xff : 0 ;
            int byte2 = index < end ? data[index++ ] & 0xff : 0 ;
            out[pos++ ] = base64Chars[byte0 >> 2] ;
            // The shift and mask move the low 2 bits of byte0 into the top of the 6-bit index,
            // combined with the high 4 bits of byte1.
            out[pos++ ] = base64Chars[ ( byte0 << 4 ) & 63 | byte1 >> 4] ;
            out[pos] = pos < outLength ? base64Chars[ ( byte1 << 2 ) & 63 | byte2 >> 6] : '=';
            pos++ ;
            out[pos] = pos < outLength ? base64Chars[byte2 & 63] : '=';
            pos++ ;
        }

        return new String(out);
    }

    /**
     * Input length must be a multiple of 4, or IllegalArgumentException is thrown; trailing '='
     * are stripped before sizing, so "TQ==" leaves length 2 and outLength 2*3/4 = 1, decoding back
     * to 0x4D. Characters at or above 128 index past base64Values and throw
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] decodeBase64(String text)
    {
        char[] chars = text.toCharArray();
        int length = chars.length;
        if( length % 4 != 0 ) {
            throw new IllegalArgumentException( "slen%4!=0." );
        }
        for( ; length > 0 && chars[length - 1] == '='; length-- ) {
        }

        int outLength = length * 3 / 4 ;
        byte[] out = new byte[outLength];
        int pos = 0;
        int outPos = 0;
        while( pos < length ) {
            byte value0 = base64Values[chars[pos++ ]];
            byte value1 = base64Values[chars[pos++ ]];
            // Past the stripped end, 'A' (value 0) stands in, so the last partial group decodes
            // with zero bits.
            byte value2 = base64Values[pos < length ? chars[pos++ ] : 'A'];
            byte value3 = base64Values[pos < length ? chars[pos++ ] : 'A'];
            out[outPos++ ] = (byte)( ( value0 << 2 ) | ( value1 >> 4 ) );
            // These checks stop writing once outLength bytes are produced, dropping bits that only
            // came from padding.
            if( outPos < outLength ) {
                out[outPos++ ] = (byte)( ( value1 << 4 ) | ( value2 >> 2 ) );
            }
            if( outPos < outLength ) {
                out[outPos++ ] = (byte)( ( value2 << 6 ) | value3 );
            }
        }
        return out;
    }

    /**
     * Builds the alphabet in index order: 'A'-'Z' are 0-25, 'a'-'z' 26-51, '0'-'9' 52-61, '+' 62
     * and '/' 63. The reverse table covers ASCII codes 0-127, with -1 for characters outside the
     * alphabet.
     */
    static 
    {
        instance = new Launcher();
        started = false;
        screenDepth = 0;
        base64Chars = new char[64];
        
        int count = 0;
        for( char c = 'A'; c <= 'Z'; c++) {
            base64Chars[count++] = c;
        }
        
        for( char c = 'a'; c <= 'z'; c++) {
            base64Chars[count++] = c;
        }
        for( char c = '0'; c <= '9'; c++) {
            base64Chars[count++] = c;
        }
        
        base64Chars[count++] = '+';
        base64Chars[count++] = '/';
        
        base64Values = new byte[128];
        for( int i = 0; i < base64Values.length; i++) {
            base64Values[i] = -1;
        }
        
        for( int i = 0; i < 64; i++) {
            base64Values[base64Chars[i]] = (byte)i;
        }
        
    }
}
