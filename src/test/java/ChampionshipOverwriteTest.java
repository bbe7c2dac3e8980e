import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipOverwriteTest extends ChampionshipDriver {
    @Test
    public void newOverASavedChampionshipAsksAndDeletesIt() throws Exception {
        startToMenu();
        newChampionship();
        startRace(); // the race start saves the championship
        key(-7);     // right soft key: quit the race
        command("Yes");

        select("Play");
        select("Championship");
        select("New championship");
        command("No"); // it asks first; No keeps the saved one
        select("New championship");
        command("Yes");
        assertTrue(waitFor(18)); // the track kind list of a new championship
        command("Back");
        select("Championship");
        assertTrue(waitFor(18)); // no saved one left to continue
    }
}
