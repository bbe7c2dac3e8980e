/*
 * Opens each of the nine help entries in list order and checks its screen id and one text it
 * shows. For four pages it also checks the shared form they reuse, then goes back each time. Last
 * it checks the order of the back stack.
 */
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import org.junit.Test;

public class HelpTest extends MenuDriver {
    @Test
    public void eachHelpEntryOpensItsPageAndBackReturnsToTheList() throws Exception {
        startAtMenu();
        choose("Help");
        at(7);
        int[] screens = {23, 24, 25, 26, 30, 27, 28, 29, 31};
        int[] texts = {36, 52, 37, 40, 49, 45, 43, 38, 175}; // one text each page shows
        Object[] forms = {null, null, null, TownsmenRacing.carForm, null, TownsmenRacing.partForm,
                TownsmenRacing.helpForm, TownsmenRacing.rankForm, null};
        for (int i = 0; i < screens.length; i++) {
            choose(((List) current()).getString(i));
            at(screens[i]);
            assertTrue(text().indexOf(TownsmenRacing.getText(texts[i])) >= 0);
            if (forms[i] != null) {
                assertSame(forms[i], current());
            }
            press("Back");
            at(7);
        }
        // Going back takes the screens pushed last first, also when one was pushed twice.
        game.pushScreen(23);
        game.handleCommand(6, false);
        at(23);
        game.handleCommand(6, false);
        at(31);
    }
}
