/*
 * Hides the race canvas to pause the race, then checks that the car stays put and that key 0
 * resumes it. It also checks that quitting with the right soft key asks first: No returns to the
 * race, while Yes drops the race data and shows the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseAndQuitTest extends RaceDriver {
    @Test
    public void hidingPausesZeroResumesAndQuitAsksFirst() throws Exception {
        openCarChoice("1 opponent", "Green Valley");
        startRace();
        canvas.hideNotify();
        frame(0);
        assertEquals(2, TownsmenRacing.subMode);
        int y = game.player.y;
        frame(0);
        assertEquals(y, game.player.y);
        frame(48); // key 0
        assertEquals(1, TownsmenRacing.subMode);

        canvas.keyPressed(-7);
        assertTrue(waitFor(12));
        Thread.sleep(300);
        press("No");
        assertTrue(waitFor(11));
        assertEquals(1, TownsmenRacing.subMode);

        canvas.keyPressed(-7);
        assertTrue(waitFor(12));
        Thread.sleep(300);
        press("Yes");
        assertTrue(waitFor(4));
        assertNull(game.player);
        assertNull(game.tileTypes);
        assertNull(game.images[1]);
    }
}
