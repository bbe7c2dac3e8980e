/*
 * Wins the first race of a new championship and restarts the game on the same in-memory record
 * store. It then checks that Records shows the saved points, and that Continue resumes the
 * championship with those standings at race 1 on track 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.Test;

public class ChampionshipContinueTest extends ChampionshipDriver {
    @Test
    public void continueAfterARestartResumesAtTheNextRace() throws Exception {
        startToMenu();
        newChampionship();
        startRace();
        finishRace(); // the player wins race 1: 3 points
        page(4);

        restartToMenu();
        select("Records");
        Form records = (Form) shown(Form.class);
        // Joins every item of the records form, so the check holds whichever item carries the
        // points.
        String text = "";
        for (int i = 0; i < records.size(); i++) {
            text += ((StringItem) records.get(i)).getText();
        }
        assertTrue(text, text.contains("Points: 3\n  Race: 1\n"));
        command("Back");
        select("Play");
        select("Championship");
        select("Continue");
        page(4);
        assertEquals(3, game.standings[0][1]);
        startRace();
        assertEquals(1, game.levelIndex);
        assertArrayEquals(track(1), game.tileTypes);
    }
}
