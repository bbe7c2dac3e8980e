/*
 * Bootstraps the game on a worker thread and provides shared services: a screen stack for nested
 * menus, a listener registry, error alerts and a Base64 codec. handleCanvas and
 * openDefaultConnection dispatch through instance. initPlatform may replace instance with a MIDP
 * 2.0 subclass loaded by name. midlet must be set before launch, since run casts it to the game
 * class to start it.
 */
package app;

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

	public Launcher()
	{
	}

	public static void initPlatform()
	{
		String profiles = System.getProperty("microedition.profiles");
		// use the MIDP 2.0 wrapper when the device supports it
		if(profiles != null && profiles.indexOf("2") >= 0)
			try
			{
				instance = (Launcher)Class.forName("com.greystripe.wrap.client.WrapSysMidp20").newInstance();
			}
			catch(Throwable ignored) { }
		Engine.initPlatform();
		Startup.init(8);
	}

	public static void initResources()
	{
		Engine.initResources();
		loadScreen(3);
	}

	public static void registerHandler(int id, Listener listener)
	{
		handlers.put(new Integer(id), listener);
	}

	public static Listener getHandler(int id)
	{
		return (Listener)handlers.get(new Integer(id));
	}

	public static void setScreen(Displayable d)
	{
		screenSet = true;
		// While a menu is open the new screen is queued on the stack instead of shown, and it
		// appears when popScreen pops it.
		if(menuDepth == 0)
		{
			screen = d;
			Display.getDisplay(midlet).setCurrent(d);
		} else
		{
			screenStack.push(d);
		}
	}

	public static void pushScreen(Displayable d)
	{
		Display disp = Display.getDisplay(midlet);
		Displayable cur;
		// Polls every 500 ms until no Alert is current, so the screen saved for return is the one
		// beneath the alert, not the alert itself.
		while((cur = disp.getCurrent()) instanceof Alert)
			try
			{
				Thread.sleep(500L);
			}
			catch(InterruptedException e) { }
		if(cur != null)
			screenStack.push(cur);
		screen = d;
		disp.setCurrent(d);
		menuDepth++;
	}

	public static void popScreen()
	{
		Display disp = Display.getDisplay(midlet);
		screen = null;
		if(! screenStack.empty())
		{
			screen = (Displayable)screenStack.pop();
			// An Alert needs a screen to fall back to, so the entry below it is popped too and
			// shown after the alert. An Alert must therefore never be the bottom entry, or the
			// second pop throws EmptyStackException.
			if(!(screen instanceof Alert)) { disp.setCurrent(screen); }
			else
			{
				Alert a = (Alert)screen;
				screen = (Displayable)screenStack.pop();
				disp.setCurrent(a, screen);
			}
		}
		menuDepth--;
	}

	public static boolean handleCanvas(Canvas canvas)
	{
		return instance.processCanvas(canvas);
	}

	public static void showError(String text, Throwable throwable)
	{
		Alert error = new Alert("error", text, null, AlertType.ERROR);
		error.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(error);
	}

	public static DataInputStream wrapStream(byte buf[], int off, int len)
	{
		return new DataInputStream(new ByteArrayInputStream(buf, off, len));
	}

	public boolean processCanvas(Canvas canvas)
	{
		return false;
	}

	public static StreamConnection openDefaultConnection()
		throws IOException
	{
		return instance.openConnection();
	}

	public StreamConnection openConnection()
		throws IOException
	{
		return new DefaultConnection();
	}

	public void launch()
	{
		// The first call starts a worker thread that runs the one-time setup. Later calls run
		// startGame directly on the caller's thread.
		if(started)
		{
			run();
		} else
		{
			new Thread(this).start();
		}
	}

	public void run()
	{
		if(! started)
		{
			started = true;
			initPlatform();
			initResources();
		}
		((TownsmenRacing)midlet).startGame();
	}

	public static void loadScreen(int page)
	{
		int key = (int)store.get((short)1, (short)200, 1L, false);
		int timeout = (int)store.get((short)1, (short)201, 3000L, false);
		LevelLoader.load(page, key, false);
	}

	public static String encodeBase64(byte data[], int off, int len)
	{
		// olen counts the characters that carry data, ceil(4*len/3), and the array is rounded up
		// to whole four-character groups. For len 1, olen is 2 and the array is 4, giving two '='
		// pads; len 2 gives one pad and len 3 none.
		int olen = ((len << 2) + 2) / 3;
		char out[] = new char[(len + 2) / 3 << 2];
		int ip = off, op = 0;
		int endOff = off + len;
		while(ip < endOff) 
		{
			int i0 = data[ip++] & 0xff;
			// Bytes past the end of the input read as 0, so the last group splits the same way as
			// a full one.
			int i1 = ip < endOff ? data[ip++] & 0xff : 0;
			int i2 = ip < endOff ? data[ip++] & 0xff : 0;
			int o0 = i0 >>> 2;
			int o1 = (i0 & 3) << 4 | i1 >>> 4;
			int o2 = (i1 & 0xf) << 2 | i2 >>> 6;
			int o3 = i2 & 0x3f;
			out[op++] = BASE64_CHARS[o0];
			out[op++] = BASE64_CHARS[o1];
			out[op] = op < olen ? BASE64_CHARS[o2] : '=';
			op++;
			out[op] = op < olen ? BASE64_CHARS[o3] : '=';
			op++;
		}
		return new String(out);
	}

	public static byte[] decodeBase64(String s)
	{
		char cs[] = s.toCharArray();
		int slen = cs.length;
		// Only input padded to whole groups is accepted. Trailing '=' are then dropped and plen
		// counts the data characters: a four-character input ending in "==" gives plen 2 and olen
		// 2*3>>>2 = 1 byte.
		if(slen % 4 != 0)
			throw new IllegalArgumentException("slen%4!=0.");

		int plen;
		for(plen = slen; plen > 0 && cs[plen - 1] == '='; plen--);

		int olen = plen * 3 >>> 2;
		byte out[] = new byte[olen];
		int ip = 0, op = 0;
		while(ip < plen) 
		{
			int i0 = cs[ip++];
			int i1 = cs[ip++];
			// 'A' maps to 0, so a short final group decodes as if zero-filled.
			int i2 = ip >= plen ? 'A' : cs[ip++];
			int i3 = ip >= plen ? 'A' : cs[ip++];
			int b0 = BASE64_INDEX[i0];
			int b1 = BASE64_INDEX[i1];
			int b2 = BASE64_INDEX[i2];
			int b3 = BASE64_INDEX[i3];
			int o0 = b0 << 2 | b1 >>> 4;
			int o1 = (b1 & 0xf) << 4 | b2 >>> 2;
			int o2 = (b2 & 3) << 6 | b3;
			out[op++] = (byte)o0;
			// The olen checks drop the filler bytes that a zero-filled final group yields.
			if(op < olen)
				out[op++] = (byte)o1;
			if(op < olen)
				out[op++] = (byte)o2;
		}
		return out;
	}

	public static void loadScreenAlt(int page)
	{
		int key = (int)store.get((short)1, (short)300, 2L, false);
		int timeout = (int)store.get((short)1, (short)301, 3000L, false);
		LevelLoader.load(page, key, true);
	}

	public static MIDlet midlet;
	public static int platformCode = 227;
	public static Store store;
	private static Hashtable handlers = new Hashtable();
	private static Stack screenStack = new Stack();
	public static Launcher instance = new Launcher();
	public static boolean started = false;
	private static Displayable screen;
	/**
	 * Number of pushScreen calls not yet matched by popScreen. While it is above zero, setScreen
	 * queues instead of showing.
	 */
	private static int menuDepth;
	private static boolean screenSet;
	private static final char BASE64_CHARS[] = new char[64];
	private static final byte BASE64_INDEX[];

	static 
	{
		int i = 0;
		for(char c = 'A'; c <= 'Z'; c++)
			BASE64_CHARS[i++] = c;

		for(char c = 'a'; c <= 'z'; c++)
			BASE64_CHARS[i++] = c;

		for(char c = '0'; c <= '9'; c++)
			BASE64_CHARS[i++] = c;

		BASE64_CHARS[i++] = '+';
		BASE64_CHARS[i++] = '/';
		// Covers character codes 0 to 127, and every code outside the 64-character alphabet maps
		// to -1.
		BASE64_INDEX = new byte[128];
		for(i = 0; i < BASE64_INDEX.length; i++)
			BASE64_INDEX[i] = -1;

		for(i = 0; i < 64; i++)
			BASE64_INDEX[BASE64_CHARS[i]] = (byte)i;

	}

}
