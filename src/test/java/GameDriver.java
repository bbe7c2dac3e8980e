import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Starts the game once per test class in MicroEmulator's headless host (each class runs in a
 * fresh JVM, see the pom) and drives it the way a player does: list selections and commands on
 * the screen it shows, keys on its canvas.
 */
public abstract class GameDriver {
    protected static TownsmenRacing game;

    protected static void start() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "TownsmenRacing"});
        game = (TownsmenRacing) org.microemu.MIDletBridge.getCurrentMIDlet();
    }

    /** Waits until the game shows the screen, at most ten seconds. */
    protected static boolean waitFor(int screen) throws InterruptedException {
        for (int i = 0; i < 200 && TownsmenRacing.screenId != screen; i++) {
            Thread.sleep(50);
        }
        return TownsmenRacing.screenId == screen;
    }

    protected static Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    /** Selects the list entry with this label, as the select key does. */
    protected static void choose(String label) {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                game.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    /** Presses the screen's command with this label, as a soft key does. */
    protected static void press(String label) throws Exception {
        Displayable shown = current();
        java.lang.reflect.Method getter = Displayable.class.getDeclaredMethod("getCommands");
        getter.setAccessible(true);
        java.util.Vector commands = (java.util.Vector) getter.invoke(shown);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                game.commandAction(c, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    protected static String title() {
        return current().getTitle();
    }
}
