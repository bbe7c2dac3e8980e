/*
 * Drives up the Green Valley track for 42 frames, fires to jump, lets the car fly with no key held
 * until it lands, and checks that it ended further up the map.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JumpTest extends RaceDriver {
    @Test
    public void fireJumpsFromTheCurrentCellAndTheCarLands() throws Exception {
        openCarChoice("No opponents", "Green Valley");
        startRace();
        for (int f = 0; f < 42; f++) {
            frame(-1);
        }
        frame(-5);
        assertTrue(game.player.jumping);
        int y = game.player.y - game.mapOffsetY;
        for (int f = 0; f < 100 && game.player.jumping; f++) {
            frame(0);
        }
        assertFalse(game.player.jumping);
        assertTrue(game.player.y - game.mapOffsetY < y); // it flew on up the track
    }
}
