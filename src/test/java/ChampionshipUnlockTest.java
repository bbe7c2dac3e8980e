import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipUnlockTest extends ChampionshipDriver {
    @Test
    public void tenRacesOnTracksZeroToNineStoreTheUnlocksAndAPartChosenLaterIsSavedWithItsRace() throws Exception {
        startToMenu();
        newChampionship(); // car 0
        for (int race = 0; race < 10; race++) {
            page(4);
            startRace();
            assertArrayEquals("race " + race, track(race), game.tileTypes);
            finishRace(); // a win: 3 points
        }
        page(4); // championship over; 30 points unlock car 3 and part 0 for car 0
        key(53);
        page(6);
        key(53);
        page(7);
        key(53);
        waitFor(4);

        restartToMenu();
        assertEquals(1, game.enabledFlags[3]);
        assertEquals(1, game.partUnlocked[0]);
        select("Play");
        select("Championship");
        assertTrue(waitFor(18)); // the finished championship is no longer saved: a new one starts

        // The unlocked part (car 0's own, so taken with car 1) goes into the next championship's
        // save with its race, and its start page gives it back after a restart.
        select("Fixed tracks");
        page(3);
        key(-2); // down: car 1
        key(53);
        page(4);
        key(-4); // right: the forward button
        key(53);
        page(5);
        key(53); // takes the first part shown, the unlocked one, into slot 1
        key(53); // start
        page(1);
        key(-7);
        command("Yes");
        restartToMenu();
        select("Play");
        select("Championship");
        select("Continue");
        page(4);
        startRace();
        assertEquals(0, game.player.powers[1]);
    }
}
