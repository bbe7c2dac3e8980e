/*
 * Runs a MIDP game as one MIDlet whose state sits almost entirely in static fields. Strings come
 * from a language resource that is loaded into languageData and sliced by index. Screens are built
 * from a packed integer table, and their commands are routed back through commandAction. A 60-slot
 * image cache is filled in two steps: callers first mark the slots they need through markSprite or
 * markSprites, then loadImages() frees the unmarked images and loads the marked ones from resource
 * "i". Drawing is chosen by state gameState and substate subState, and every change to these goes
 * through changeState, a(int,boolean) or setSubState so that leaveState/enterState or
 * leaveSubState/enterSubState run around the assignment.
 */
package unnamed;

import a.j;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener
{
	public static int gameState;
	/**
	 * Key/value store: each Integer holds id << 8 | value and is handled only through
	 * findSelection, setSelection and getSelection.
	 */
	private static Vector selections;
	/**
	 * Integer stack: pushScreen pushes onto it and popScreen pops from it.
	 */
	private static Vector screenStack;
	private static int screenItem;
	public static boolean paused;
	private static E gameCanvas;
	private static boolean busy;
	private static int nextState;
	public static int subState;
	public static boolean[] options;
	private static Displayable currentScreen;
	private static List list;
	private static Vector listTargets;
	private static Form form;
	public static byte[] languageData;
	/**
	 * Language mode read by loadLanguage(String) and getText(int): 0 means no language file, 1 the
	 * default name defaultLanguage, 2 the requested name, 3 a lookup in languageFiles.
	 */
	public static byte languageMode = 0;
	public static String defaultLanguage = "";
	/**
	 * Mode-3 rows of {requested name, file name}.
	 */
	public static String[][] languageFiles = null;
	public static short[][] itemTexts = { { 160, 166 }, { 161, 167 }, { 162, 168 }, { 163, 169 }, { 164, 170 }, { 165, 171 } };
	public static short[][] c_2 = { { 136, 142 }, { 137, 143 }, { 138, 144 }, { 139, 145 }, { 140, 146 }, { 141, 147 } };
	public static short[][] d = { { 87, 93 }, { 88, 94 }, { 89, 95 }, { 90, 96 }, { 91, 97 }, { 92, 98 } };
	/**
	 * Per-slot tables, all indexed 0..59: images holds the loaded images, imageNeeded marks the
	 * slots loadImages() must keep or load, and spriteFrame, spriteX and spriteY give the frame, x
	 * and y that drawSprite(Graphics,int) uses for each sprite.
	 */
	public static Image[] images = new Image[60];
	public static boolean[] imageNeeded = new boolean[60];
	private static boolean[] spriteNeeded = new boolean[60];
	public static byte[] spriteFrame = new byte[60];
	public static short[] spriteX = new short[60];
	public static short[] spriteY = new short[60];
	public static boolean loading = true;
	public static int loadProgress = 0;
	public static boolean drawn = false;
	public static int refreshMode = 1;
	public static String b_9;
	public static String c_7;
	public static int trackLength;
	public static int cellsPerPiece;
	public static int scrollX;
	public static int scrollY;
	public static int tick = 0;
	public static int visibleRight = 192;
	public static boolean scrollStarted = false;
	public static int indicatorBlink = 4;
	public static int racerCursor = 0;
	public static int racerCount = 0;
	public static int listSize = 0;
	private static int messageX1 = 0;
	private static int messageX2 = 0;
	public static String message;
	public static byte animCounter = 0;
	public static byte animFrame = 0;
	public static int stepIndex = 0;
	public static int linesPerPage = 0;
	public static boolean needsRedraw = false;
	public static Class resourceClass;
	public static TownsmenRacing instance;
	/**
	 * commandAction maps these two commands to onKeyPressed(120) and onKeyPressed(125).
	 */
	private static Command selectCommand = new Command(" ", Command.SCREEN, 0);
	private static Command backCommand = new Command(" ", Command.BACK, 1);
	/**
	 * When set, states 1 and 2 draw splashImage exactly once, then clear this flag and drop the
	 * image.
	 */
	private static boolean showSplash = false;
	public static Image splashImage = null;
	public static int pendingKey;
	public static A playerCar;
	public static int I = 0;
	public static int J;
	public static int K;
	public static boolean championship = false;
	public static byte finishCountdown = -1;
	public static Font font;
	/**
	 * Guards a_4 so that init() runs only on its first call.
	 */
	private boolean started;

	// Loads the language file selected by the language mode; returns -1 on failure.
	private static int loadLanguage(String name)
	{
		int result = 0;
		try
		{
			String langName = null;
			// In mode 3, a name not found in languageFiles leaves langName null, so the default
			// defaultLanguage is used.
			switch (languageMode)
			{
				case 0:
					result = -1;
					break;
				case 1:
					langName = defaultLanguage;
					break;
				case 2:
					langName = name;
					break;
				case 3:
					boolean searching = true;
					for (int row = 0; row < languageFiles.length && searching; row++)
					{
						if (languageFiles[row][0].compareTo(name) != 0)
							continue;
						langName = languageFiles[row][1];
						searching = false;
					}
					break;
				default:
					break;
			}
			if (result == -1)
				return result;
			if (langName == null)
				langName = defaultLanguage;
			InputStream resourceAsStream = resourceClass.getResourceAsStream("/" + langName + "." + "lng");
			// A missing named file falls back to the default file; if that is also missing, -1 is
			// returned.
			if (resourceAsStream == null && langName.compareTo(defaultLanguage) != 0)
				resourceAsStream = resourceClass.getResourceAsStream("/" + defaultLanguage + "." + "lng");
			if (resourceAsStream == null)
				return -1;
			byte[] header = new byte[2];
			resourceAsStream.read(header, 0, 2);
			// The header is a 16-bit little-endian total length that includes its own two bytes;
			// (b+256)%256 turns a signed byte into 0..255. Example: bytes 0x10,0x01 give 272, so
			// 270 data bytes follow.
			int size = ((header[1] + 256) % 256 << 8 | (header[0] + 256) % 256) - 2;
			if (size < 0)
				return -1;
			byte[] data = new byte[size];
			resourceAsStream.read(data);
			// languageData is the table that getText(int) slices; its byte 0 selects the text
			// encoding.
			languageData = data;
			try
			{
				resourceAsStream.close();
				return result;
			}
			catch (Exception e) {}
			// Reached only if close throws, and languageData has already been replaced by then.
			return -1;
		}
		catch (Exception e)
		{
			// Any earlier exception returns the current result, which is 0 unless mode 0 had set
			// it.
			return result;
		}
	}

	public static void a(int index)
	{
	}

	public static String getText(int index)
	{
		String result = null;
		// Mode 0 never touches languageData and returns a fixed marker string.
		if (languageMode == 0)
			return "BAADFOOD";
		// Entry n reads its start from bytes (n+1)*2+1..+2 and its end from the next pair, both
		// little-endian, so each string ends where the next one starts. Example: n=0 gives offset
		// 2, start from bytes 3-4 and end from bytes 5-6.
		index++;
		int offset = index * 2;
		if (offset >= 0 && offset < languageData.length)
		{
			int end = (languageData[offset + 4] + 256) % 256 << 8 | (languageData[offset + 3] + 256) % 256;
			int start = (languageData[offset + 2] + 256) % 256 << 8 | (languageData[offset + 1] + 256) % 256;
			byte[] raw = new byte[end - start];
			System.arraycopy(languageData, start, raw, 0, raw.length);
			// Encoding byte: 0 uses the platform default charset, 1 UTF-16LE, 2 modified UTF-8;
			// any other value returns null. CR becomes LF in every case.
			switch (languageData[0])
			{
				case 0:
					result = new String(raw, 0, raw.length).replace('\r', '\n');
					break;
				case 1:
					// UTF-16 little endian
					StringBuffer buffer = new StringBuffer(raw.length / 2);
					for (int pos = 0; pos < raw.length - 1; pos += 2)
						buffer.append((char)((raw[pos + 1] + 256) % 256 << 8 | (raw[pos] + 256) % 256));
					result = buffer.toString().replace('\r', '\n');
					break;
				case 2:
					// modified UTF-8, prefixed with its length for readUTF
					byte[] prefixed = new byte[raw.length + 2];
					// readUTF needs a 2-byte big-endian length in front of the data, so one is
					// added here.
					prefixed[0] = (byte)(raw.length >>> 8);
					prefixed[1] = (byte)raw.length;
					System.arraycopy(raw, 0, prefixed, 2, raw.length);
					try
					{
						result = new DataInputStream(new ByteArrayInputStream(prefixed)).readUTF().replace('\r', '\n');
					}
					catch (Exception e) {}
					break;
				default:
					break;
			}
			return result;
		}
		else
		{
			return "";
		}
	}

	/**
	 * init() runs once, on the first call; a state of -1 then moves to state 1 through changeState.
	 */
	public void a_4()
	{
		if (!started)
		{
			started = true;
			init();
		}
		if (gameState == -1)
		{
			changeState(1);
		}
	}

	public void pauseApp()
	{
		// The flag is raised only when pausing during state 11, substate 1.
		if (gameState == 11 && subState == 1)
			paused = true;
	}

	public void destroyApp(boolean unconditional)
	{
		j.c();
		j.c();
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == selectCommand)
		{
			onKeyPressed(120);
			return;
		}
		if (command == backCommand)
		{
			onKeyPressed(125);
			return;
		}
		// Commands from any screen other than currentScreen are ignored.
		if (displayable != currentScreen)
			return;
		if (command == List.SELECT_COMMAND)
		{
			if (list.getSelectedIndex() > -1)
				handleEvent(((Integer)listTargets.elementAt(list.getSelectedIndex())).intValue() & 0x3fff, false);
		}
		else
		{
			// The target id travels in the command priority that buildScreen packs; the low 14 bits
			// keep it, and the BACK type sets the second argument.
			handleEvent(command.getPriority() & 0x3fff, command.getCommandType() == Command.BACK);
		}
	}

	// Builds the screen with the given id from the packed item table.
	private static Displayable buildScreen(int id)
	{
		Displayable displayable = null;
		// screenTable holds pairs of (packed, extra). A pair belongs to the screen whose id is the
		// low 10 bits of extra, and the low 4 bits of packed choose the item kind. A pair of kind 3
		// adds its command to the displayable made by an earlier pair with the same id.
		for (int pos = 0; pos < screenTable.length; pos += 2)
		{
			int packed = screenTable[pos];
			int extra = screenTable[pos + 1];
			if (id != (extra & 0x3ff))
				continue;
			switch (packed & 0xf)
			{
				case 0:
					displayable = new E(instance, packed >>> 14, extra & 0x3c00 | packed >> 4 & 0x3ff);
					displayable.setCommandListener(instance);
					screenItem = packed;
					break;
				case 1:
					form = new Form(getText(packed >> 4 & 0x3ff));
					displayable = form;
					displayable.setCommandListener(instance);
					new Vector();
					screenItem = packed;
					break;
				case 2:
					int listStyle;
					// Bits 4-7 map 1 to IMPLICIT, 2 to EXCLUSIVE and 3 to MULTIPLE; anything else
					// gives 0.
					switch (packed >> 4 & 0xf)
					{
						case 1:
							listStyle = Choice.IMPLICIT;
							break;
						case 2:
							listStyle = Choice.EXCLUSIVE;
							break;
						case 3:
							listStyle = Choice.MULTIPLE;
							break;
						default:
							listStyle = 0;
							break;
					}
					list = new List(getText(packed >> 8 & 0x3ff), listStyle);
					listTargets = new Vector();
					form = null;
					displayable = list;
					displayable.setCommandListener(instance);
					screenItem = packed;
					break;
				case 3:
					// The label string index is in bits 4-13, and bit 24 picks BACK over SCREEN.
					// The priority is packed bits 25+ shifted to bit 13, extra bits 10-13, and
					// packed bits 14-23. Example: bits 14-23 = 5 and extra & 0x3c00 = 0x400 give
					// 0x405, which commandAction masks back to 0x405.
					displayable.addCommand(new Command(getText(packed >> 4 & 0x3ff), (packed >> 24 & 1) == 1 ? Command.BACK : Command.SCREEN, packed >>> 25 << 13 | extra & 0x3c00 | packed >> 14 & 0x3ff));
					break;
				case 5:
					Image image = null;
					// A top byte of 255 means the item has no image; otherwise it is a slot of
					// images.
					if (packed >>> 24 != 255)
						image = images[packed >>> 24];
					// Items go to form if one exists, else to list, where the row's target id is
					// also recorded in listTargets.
					if (form != null)
					{
						if (image != null)
						{
							form.append(image);
							break;
						}
						form.append(getText(packed >> 4 & 0x3ff));
						break;
					}
					if (list != null)
					{
						list.append(getText(packed >> 4 & 0x3ff), image);
						listTargets.addElement(new Integer(packed >> 14 & 0x3ff | extra & 0x3c00));
					}
					break;
				case 6:
					Alert alert = new Alert(getText(packed >> 4 & 0x3ff));
					if (id == 8)
					{
						char[] cs = "13-04-2006".toCharArray();
						alert.setString("(c) 20" + cs[8] + cs[9] + " " + getText(packed >> 14 & 0x3ff) + "\n" + instance.getAppProperty("MIDlet-Version"));
					}
					else
					{
						alert.setString(getText(packed >> 14 & 0x3ff));
					}
					// The top byte counts 50 ms units; 0 becomes Alert.FOREVER. Example: 40
					// gives 2000 ms.
					int timeoutMs = (packed >>> 24) * 50;
					alert.setTimeout(timeoutMs == 0 ? Alert.FOREVER : timeoutMs);
					displayable = alert;
					break;
				default:
					break;
			}
		}
		return displayable;
	}

	private void showScreen(int id)
	{
		// The display and the screen built for id are passed to j.a.
		j.a(Display.getDisplay(this), buildScreen(id));
	}

	private static int findSelection(int id)
	{
		for (int pos = 0; pos < selections.size(); pos++)
		{
			// The id sits in bits 8 and above; a linear scan returns the first matching index, or
			// -1.
			if (((Integer)selections.elementAt(pos)).intValue() >>> 8 == id)
				return pos;
		}
		return -1;
	}

	private static void setSelection(int id, int value)
	{
		// value must fit in 0..255, because getSelection returns only the low 8 bits. Example:
		// setSelection(3, 7) stores 0x307 and getSelection(3) gives 7.
		int packed = value | id << 8;
		int index = findSelection(id);
		if (index == -1)
		{
			selections.addElement(new Integer(packed));
		}
		else
		{
			selections.setElementAt(new Integer(packed), index);
		}
	}

	private static int getSelection(int id)
	{
		int index = findSelection(id);
		// An id never stored reads as 0.
		if (index == -1)
			return 0;
		return ((Integer)selections.elementAt(index)).intValue() & 0xff;
	}

	public static void pushScreen(int value)
	{
		screenStack.addElement(new Integer(value));
	}

	private static int popScreen()
	{
		// The stack must not be empty: lastElement throws NoSuchElementException on an empty
		// Vector.
		int intValue = ((Integer)screenStack.lastElement()).intValue();
		screenStack.removeElementAt(screenStack.size() - 1);
		return intValue;
	}

	public static void changeState(int newState)
	{
		leaveState();
		TownsmenRacing.gameState = newState;
		enterState();
	}

	public static void a(int newState, boolean busy)
	{
		leaveState();
		TownsmenRacing.busy = busy;
		nextState = newState;
		gameState = newState;
		enterState();
	}

	public static void setSubState(int newSubState)
	{
		leaveSubState();
		TownsmenRacing.subState = newSubState;
		// drawn is cleared here and set again at the end of renderGame(Graphics), once a frame of
		// the new substate has been drawn.
		drawn = false;
		enterSubState();
	}

	public static short[] readSizeTable(InputStream stream) throws Exception
	{
		byte[] buf = new byte[2];
		stream.read(buf, 0, 2);
		// The count and every value are 16-bit big-endian. Example: bytes 00 02 00 10 01 00 give
		// {16, 256}.
		short count = (short)(buf[0] << 8 & 0xff00 | buf[1] & 0xff);
		short[] values = new short[count];
		for (int index = 0; index < count; index++)
		{
			stream.read(buf, 0, 2);
			values[index] = (short)(buf[0] << 8 & 0xff00 | buf[1] & 0xff);
		}
		return values;
	}

	public static void clearImageNeeds()
	{
		for (int index = 0; index < 60; index++)
		{
			imageNeeded[index] = false;
		}
	}

	// Frees unused images and loads the needed ones from the packed resource "i".
	public static void loadImages()
	{
		loading = true;
		loadProgress = 0;
		InputStream stream = null;
		int lastNeeded = -1;
		// Images no longer marked are released, and lastNeeded becomes the highest marked slot
		// still empty, so reading stops there.
		for (int idx = 0; idx < 60; idx++)
		{
			if (!imageNeeded[idx])
			{
				images[idx] = null;
				System.gc();
			}
			else if (images[idx] == null)
			{
				lastNeeded = idx;
			}
		}
		System.gc();
		try
		{
			if (lastNeeded >= 0)
			{
				// The resource is a size table followed by the image data in slot order, so every
				// entry up to lastNeeded must be read or skipped to stay aligned.
				stream = resourceClass.getResourceAsStream("i");
				if (stream != null)
				{
					short[] values = readSizeTable(stream);
					for (int idx = 0; idx <= lastNeeded && idx < values.length; idx++)
					{
						if (imageNeeded[idx] && images[idx] == null)
						{
							short size = values[idx];
							// A size of 0 or less leaves the slot null.
							if (size > 0)
							{
								byte[] bs = new byte[size];
								stream.read(bs, 0, size);
								images[idx] = Image.createImage(bs, 0, size);
							}
						}
						else
						{
							stream.skip(values[idx]);
						}
						System.gc();
						// loadProgress counts the entries handled so far.
						loadProgress++;
					}
				}
			}
		}
		catch (Exception e) {}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception e) {}
			}
		}
	}

	public static void freeImages()
	{
		int length = images.length;
		// The pre-decrement clears slots 59 down to 1; slot 0 is kept.
		while (--length > 0)
		{
			images[length] = null;
		}
	}

	public static void drawSprite(Graphics graphics, int index)
	{
		// spriteTable gives five bytes per sprite: image slot, cell width, cell height, x offset
		// and y offset.
		int base = index * 5;
		Image image = images[spriteTable[base + 0]];
		if (image != null)
		{
			byte cellW = spriteTable[base + 1];
			byte cellH = spriteTable[base + 2];
			int cols = image.getWidth() / cellW;
			if (cols < 1)
				cols = 1;
			int rows = image.getHeight() / cellH;
			if (rows < 1)
				rows = 1;
			int x = spriteX[index] + spriteTable[base + 3];
			int y = spriteY[index] + spriteTable[base + 4];
			// Frame spriteFrame picks one cell of a grid. Example: a 48-pixel-wide image with
			// 16-pixel cells has 3 columns, so frame 4 is column 1, row 1, and the image is drawn
			// shifted left 16 and up one cell height.
			int col = spriteFrame[index] % cols;
			int row = spriteFrame[index] / cols % rows;
			graphics.setClip(x, y, cellW, cellH);
			// The clip shows only that one cell, and afterwards the clip is reset to the full
			// 128x127 screen.
			graphics.drawImage(image, x - col * cellW, y - row * cellH, Graphics.TOP | Graphics.LEFT);
			graphics.setClip(0, 0, 128, 127);
		}
	}

	public static void e_2()
	{
	}

	public static void markSprite(int index)
	{
		if (index >= 0 && index < 60)
		{
			// Marks the sprite's image slot for the next loadImages() and records the sprite in
			// spriteNeeded.
			byte imageSlot = spriteTable[index * 5 + 0];
			imageNeeded[imageSlot] = true;
			spriteNeeded[index] = true;
		}
	}

	public static void markSprites(int from, int to)
	{
		// The range is inclusive and is marked only when from < to, so from == to marks nothing.
		if (from < to)
		{
			for (; from <= to; from++)
			{
				markSprite(from);
			}
		}
	}

	public static void render(Graphics graphics)
	{
		graphics.setFont(font);
		switch (gameState)
		{
			case 1:
			case 2:
				if (showSplash)
				{
					switch (gameState)
					{
						case 1:
							graphics.setColor(0xffffff);
							graphics.fillRect(0, 0, 128, 127);
							break;
						case 2:
							graphics.setColor(0x76a);
							graphics.fillRect(0, 0, 128, 127);
							break;
						default:
							break;
					}
					// The HCENTER|VCENTER anchor centres splashImage on the screen.
					graphics.drawImage(splashImage, 64, 63, Graphics.HCENTER | Graphics.VCENTER);
					showSplash = false;
					splashImage = null;
				}
				break;
			case 11:
				// In state 11, drawing is skipped while needsRedraw is set unless the substate
				// is 9.
				if (!needsRedraw || subState == 9)
					renderGame(graphics);
				break;
			case 13:
				drawLoading(graphics);
				break;
			default:
				break;
		}
	}

	public static void renderGame(Graphics graphics)
	{
		switch (gameState)
		{
			case 11:
				switch (subState)
				{
					case 1:
						drawTrack(graphics);
						drawCars(graphics);
						drawPlace(graphics);
						if (playerCar.c == 0)
						{
							drawSelectedItem(graphics);
							h(graphics);
							drawProgressBar(graphics);
							drawStartCountdown(graphics);
						}
						break;
					case 2:
						// The scene is redrawn while refreshMode is nonzero, and a positive
						// refreshMode counts down, so refreshMode = 2 gives two more redraws; a
						// negative refreshMode keeps redrawing.
						if (refreshMode != 0)
						{
							drawTrack(graphics);
							drawCars(graphics);
							drawPlace(graphics);
							if (playerCar.c == 0)
							{
								drawSelectedItem(graphics);
								h(graphics);
								drawProgressBar(graphics);
								drawStartCountdown(graphics);
							}
							if (refreshMode > 0)
								refreshMode--;
						}
						String msg = TownsmenRacing.b_9;
						graphics.setColor(0x000000);
						// The box is black, with a 0xd73fff fill inset by 1 and a white outline,
						// all around text centred on (64,63). Example: width 40 and height 12 give
						// a black rectangle at (34,47) sized 59x31.
						graphics.fillRect(64 - font.stringWidth(msg) / 2 - 10, 63 - font.getHeight() / 2 - 10, font.stringWidth(msg) + 19, font.getHeight() + 19);
						graphics.setColor(0xd73fff);
						graphics.fillRect(64 - font.stringWidth(msg) / 2 - 10 + 1, 63 - font.getHeight() / 2 - 10 + 1, font.stringWidth(msg) + 17, font.getHeight() + 17);
						graphics.setColor(0xffffff);
						graphics.drawRect(64 - font.stringWidth(msg) / 2 - 9, 63 - font.getHeight() / 2 - 9, font.stringWidth(msg) + 16, font.getHeight() + 16);
						drawOutlined(graphics, msg, 64 - font.stringWidth(msg) / 2, 63 - font.getHeight() / 2 + 0, 0, 0xffffff, Graphics.TOP | Graphics.LEFT);
						String subMsg = TownsmenRacing.c_7;
						if (font.stringWidth(subMsg) > 128 || finishCountdown == -1)
						{
							graphics.setColor(0x000000);
							graphics.fillRect(0, 127 - font.getHeight() - font.getHeight() / 2 - 8 - 2, 128, font.getHeight() + 4);
						}
						// A sub-message wider than the screen scrolls: resetMessageScroll() runs
						// once, guarded by scrollStarted, and the text is then drawn from the
						// messageX1 and messageX2 positions.
						if (font.stringWidth(subMsg) > 128)
						{
							// too wide for the screen: scroll it
							message = subMsg;
							if (!scrollStarted)
							{
								resetMessageScroll();
								scrollStarted = true;
							}
							drawScrollingText(graphics, message, messageX1, messageX2, 127 - font.getHeight() - font.getHeight() / 2 - 8, 1, true);
						}
						else
						{
							drawOutlined(graphics, subMsg, 64 - font.stringWidth(subMsg) / 2, 127 - font.getHeight() - font.getHeight() / 2 - 8, 0, 0xffffff, Graphics.TOP | Graphics.LEFT);
						}
						break;
					case 3:
						drawRacerSelect(graphics, 108, 23009, 23009, racerCursor);
						break;
					case 4:
						if (championship)
						{
							drawTableScreen(graphics, 125, 254208, 254208);
						}
						else
						{
							drawTableScreen(graphics, 105, 254208, 254208);
						}
						break;
					case 5:
						drawItemScreen(graphics, 158, 23009, 23009);
						// animFrame toggles between 0 and 1 every second frame, because animCounter
						// counts to 2 before it advances.
						animCounter++;
						if (animCounter >= 2)
						{
							animCounter = 0;
							animFrame++;
							if (animFrame >= 2)
								animFrame = 0;
						}
						System.gc();
						break;
					case 6:
						if (stepIndex == 2)
						{
							drawRacerSelect(graphics, 173, 23009, 23009, B.a_5);
						}
						else if (stepIndex == 4)
						{
							drawRacerSelect(graphics, 173, 23009, 23009, B.b_3);
						}
						break;
					case 7:
						if (B.c != -1)
						{
							d(graphics, 174, 23009, 23009, B.c);
							animCounter++;
							if (animCounter >= 2)
							{
								animCounter = 0;
								animFrame++;
								if (animFrame >= 2)
									animFrame = 0;
							}
						}
						System.gc();
						break;
					case 8:
						drawLoading(graphics);
						break;
					case 9:
						drawTextList(graphics, true);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		drawn = true;
	}
}
