/*
 * With no saved championship, a new one must start its first race at level 0 with the pieces of
 * track 0 from the track file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipNewTest extends ChampionshipDriver {
    @Test
    public void withNoSavedChampionshipANewOneStartsAtTrackZero() throws Exception {
        startToMenu();
        select("Play");
        select("Championship");
        assertTrue(waitFor(18)); // the track kind list, not continue or new
        select("Fixed tracks");
        page(3); // car
        // 53 is the 5 key's code; it takes the car under the cursor, the first one here.
        key(53);
        page(4); // standings and start
        startRace();
        assertEquals(0, game.levelIndex);
        assertArrayEquals(track(0), game.tileTypes);
    }
}
