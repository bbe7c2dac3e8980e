import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import org.junit.Test;

public class StartTest extends GameDriver {
    @Test
    public void splashScreensLeadToTheMainMenu() throws Exception {
        start();
        assertEquals(1, TownsmenRacing.screenId);
        assertTrue(waitFor(2));
        assertTrue(waitFor(4));
        List menu = (List) current();
        assertEquals(6, menu.size());
        assertEquals("Play", menu.getString(0));
    }
}
