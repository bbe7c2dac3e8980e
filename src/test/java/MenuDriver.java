import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/** GameDriver for the menu tests: the display switches screens on its own thread, so wait for it. */
public abstract class MenuDriver extends GameDriver {
    private static Displayable last;

    /** Starts the game and ends splash 1 with a key release, which jumps to the main menu. */
    protected static void startAtMenu() throws Exception {
        start();
        at(1);
        ((RaceCanvas) current()).keyReleased(-7);
        at(4);
        Thread.sleep(200); // DelayedStart enters screen 4 once more, 50 ms after the first time
        shows();
    }

    /** Waits until the game is on this screen and the display shows the new screen it made. */
    protected static void at(int screen) throws Exception {
        assertTrue(waitFor(screen));
        for (int i = 0; i < 200 && current() == last; i++) {
            Thread.sleep(20);
        }
        shows();
        assertEquals(screen, TownsmenRacing.screenId);
    }

    private static void shows() throws Exception {
        Field shown = TownsmenRacing.class.getDeclaredField("currentScreen");
        shown.setAccessible(true);
        for (int i = 0; i < 200 && current() != shown.get(game); i++) {
            Thread.sleep(20);
        }
        assertSame(shown.get(game), current());
        last = current();
    }

    /** The texts of the form shown, one after the other. */
    protected static String text() {
        Form form = (Form) current();
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            all.append(((StringItem) form.get(i)).getText());
        }
        return all.toString();
    }
}
