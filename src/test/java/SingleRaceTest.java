/*
 * Plays a single race against one opponent on a fixed track and drives the player to the last
 * track piece. It then steps frames until the opponent also finishes, closes the race and accepts
 * the race-again prompt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingleRaceTest extends RaceDriver {
    @Test
    public void aRaceOnAFixedTrackEndsWithPlacingsAndRaceAgain() throws Exception {
        openCarChoice("1 opponent", "Green Valley");
        startRace();
        assertEquals(1, TownsmenRacing.subMode);
        int last = game.tileTypes.length - 1;
        driveToFinish(3000);
        assertEquals(last, game.player.piece);
        // The opponent may still be racing when the player finishes, so frames are stepped until
        // it takes a place, capped at 3000.
        for (int f = 0; f < 3000 && game.opponents[0].finishPlace == 0; f++) {
            frame(0);
        }
        assertEquals(last, game.opponents[0].piece);
        assertEquals(3, game.player.finishPlace + game.opponents[0].finishPlace); // places 1 and 2

        key(53); // 5 closes the race; the results come after the end countdown
        // Frames are advanced by hand, at most 40 times, while screen 11 stays up, so the end
        // countdown can run out.
        for (int f = 0; f < 40 && TownsmenRacing.screenId == 11; f++) {
            game.updateFrame();
        }
        assertTrue(waitFor(22));
        Thread.sleep(300);
        press("Yes");
        assertTrue(waitFor(19)); // race again: the opponents list
    }
}
