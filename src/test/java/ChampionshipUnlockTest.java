import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipUnlockTest extends ChampionshipDriver {
    @Test
    public void tenRacesOnTracksZeroToNineThenTheUnlocksAreStored() throws Exception {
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
        assertEquals(1, game.hiddenFlags[0]);
        select("Play");
        select("Championship");
        assertTrue(waitFor(18)); // the finished championship is no longer saved: a new one starts
    }
}
