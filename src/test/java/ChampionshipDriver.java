import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Plays championship races: menus through their lists and commands, the race screen's pages and
 * the race through its canvas keys and game.updateFrame(). The canvas's own frame thread is
 * stopped once the race screen shows, so every frame and key is the test's own.
 */
public abstract class ChampionshipDriver extends GameDriver {

    /** Starts the game and skips the splash with a key. */
    protected static void startToMenu() throws Exception {
        start();
        skipSplash();
    }

    /** Starts the program anew: a new TownsmenRacing in this JVM, on the same memory RMS. */
    protected static void restartToMenu() throws Exception {
        game = new TownsmenRacing();
        game.startApp();
        skipSplash();
    }

    private static void skipSplash() throws Exception {
        waitFor(1);
        canvas().keyReleased(-7);
        waitFor(4);
        Thread.sleep(300); // DelayedStart shows the menu once more 50 ms after it is first entered
    }

    protected static RaceCanvas canvas() throws Exception {
        return (RaceCanvas) shown(RaceCanvas.class);
    }

    /** Waits until the display shows a screen of this kind. */
    protected static Object shown(Class kind) throws Exception {
        for (int i = 0; i < 200 && !kind.isInstance(current()); i++) {
            Thread.sleep(50);
        }
        return kind.cast(current());
    }

    /** Waits for a list holding the entry, then selects it. */
    protected static void select(String label) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable shown = current();
            if (shown instanceof List) {
                List list = (List) shown;
                for (int j = 0; j < list.size(); j++) {
                    if (list.getString(j).equals(label)) {
                        choose(label);
                        return;
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no list with " + label + ", shown: " + title());
    }

    /** Waits for a screen with the command, then presses it. */
    protected static void command(String label) throws Exception {
        java.lang.reflect.Method getter = Displayable.class.getDeclaredMethod("getCommands");
        getter.setAccessible(true);
        for (int i = 0; i < 200; i++) {
            java.util.Vector commands = (java.util.Vector) getter.invoke(current());
            for (int j = 0; j < commands.size(); j++) {
                if (((Command) commands.elementAt(j)).getLabel().equals(label)) {
                    press(label);
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no command " + label + ", shown: " + title());
    }

    /** Track n as the track file /m holds it (a count of lengths, the lengths, then per track a count and the piece codes). */
    protected static byte[] track(int n) throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(TownsmenRacing.class.getResourceAsStream("/m"));
        short[] lengths = new short[in.readShort()];
        for (int i = 0; i < lengths.length; i++) {
            lengths[i] = in.readShort();
        }
        for (int i = 0; i < n; i++) {
            in.skipBytes(lengths[i]);
        }
        byte[] pieces = new byte[in.readByte()];
        in.readFully(pieces);
        return pieces;
    }

    /** Waits for the race screen's page (sub-mode) and stops the canvas's frame thread. */
    protected static void page(int subMode) throws Exception {
        waitFor(11);
        canvas().running = false;
        for (int i = 0; i < 200 && TownsmenRacing.subMode != subMode; i++) {
            Thread.sleep(50);
        }
        joinLoaders();
        org.junit.Assert.assertEquals(subMode, TownsmenRacing.subMode);
    }

    /** Presses a key on the race screen and runs one frame. */
    protected static void key(int keyCode) throws Exception {
        canvas().keyPressed(keyCode);
        game.updateFrame();
    }

    /** Waits until the game's loader threads (race and menu images) are done. */
    protected static void joinLoaders() throws InterruptedException {
        Thread.sleep(100);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof RaceLoader || t instanceof BackgroundLoader || t instanceof RaceStarter) {
                t.join(20000);
            }
        }
    }

    /** Play, championship, fixed tracks (with no saved championship), the first car: the start page. */
    protected static void newChampionship() throws Exception {
        select("Play");
        select("Championship");
        select("Fixed tracks");
        page(3);
        key(53);
        page(4);
    }

    /** Presses start on the standings page (its first button) and waits for the race. */
    protected static void startRace() throws Exception {
        key(53);
        page(1);
    }

    /**
     * Ends the race: the player is put on the last track piece, where the race code itself gives
     * the place, then presses 5, which closes the race, and the end-of-race countdown runs out.
     */
    protected static void finishRace() throws Exception {
        int last = game.tileTypes.length - 1;
        game.player.piece = (byte) last;
        game.player.x = game.mapOffsetX + game.cellOffsets[last][0] + 64;
        game.player.y = game.mapOffsetY + game.cellOffsets[last][1] + 64;
        game.updateFrame();
        org.junit.Assert.assertEquals(1, game.player.finishPlace);
        key(53);
        for (int i = 0; i < 31; i++) {
            game.updateFrame();
        }
        joinLoaders();
    }
}
