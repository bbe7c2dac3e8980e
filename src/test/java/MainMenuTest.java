/*
 * Visits each main menu entry, checks its screen id and that Back returns to the menu (screen 4),
 * then brings up a list over the Records form.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import org.junit.Test;

public class MainMenuTest extends MenuDriver {
    @Test
    public void eachEntryReachesItsScreenAndBackReturns() throws Exception {
        startAtMenu();
        String[] entries = {"Play", "Records", "Options", "Help", "About"};
        int[] screens = {16, 5, 6, 7, 8};
        for (int i = 0; i < entries.length; i++) {
            choose(entries[i]);
            at(screens[i]);
            press("Back");
            at(4);
        }
        // A list shown over a form (a HIDE command) gets its own entries.
        choose("Records");
        at(5);
        game.handleCommand(0x800 | 4, false);
        // The list appears on the display thread, so this polls for up to four seconds.
        for (int i = 0; i < 200 && !(current() instanceof List); i++) Thread.sleep(20);
        assertEquals(6, ((List) current()).size());
    }
}
