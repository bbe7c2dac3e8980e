/*
 * Chooses Exit from the main menu and waits up to two seconds for the emulator to stop reporting
 * the game as its current MIDlet.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MenuDriver {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        startAtMenu();
        choose("Exit");
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == game; i++) {
            Thread.sleep(20);
        }
        assertNotSame(game, MIDletBridge.getCurrentMIDlet()); // the host's launcher again
    }
}
