/*
 * Races a random track with three opponents and checks its first and last piece codes. It drives
 * to the finish, then generates more tracks to show that the piece before the finish is not always
 * a crossing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RandomTrackTest extends RaceDriver {
    @Test
    public void aRandomTrackRunsFromItsStartPieceToItsFinish() throws Exception {
        openCarChoice("3 opponents", "Random track");
        startRace();
        assertEquals(1, TownsmenRacing.subMode);
        int last = game.tileTypes.length - 1;
        assertTrue(game.tileTypes[0] >= 16 && game.tileTypes[0] <= 19);
        assertTrue(game.tileTypes[last] >= 20 && game.tileTypes[last] <= 23);
        driveToFinish(6000);
        assertEquals(last, game.player.piece);
        assertTrue(game.player.finishPlace >= 1 && game.player.finishPlace <= 4);

        // Any piece may lead into the finish, not only a crossing that fills the slot before it.
        boolean plain = false;
        for (int i = 0; i < 20 && !plain; i++) {
            byte[] track = game.generateLevel(40);
            // Index 38 is the slot before the last of a 40-piece track, and codes 12 to 15 are
            // taken as crossings.
            plain = track[38] < 12 || track[38] > 15;
        }
        assertTrue(plain);
    }
}
