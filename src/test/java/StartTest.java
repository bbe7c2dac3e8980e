import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import org.junit.Test;

public class StartTest extends MenuDriver {
    @Test
    public void splashScreensLeadToTheMainMenu() throws Exception {
        start();
        assertEquals(1, TownsmenRacing.screenId);
        at(1);
        at(2);
        at(4); // the display shows the menu a moment after the game enters screen 4
        List menu = (List) current();
        assertEquals(6, menu.size());
        assertEquals("Play", menu.getString(0));
    }
}
