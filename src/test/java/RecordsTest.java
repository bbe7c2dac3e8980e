/*
 * Drives the game from its menu to the records screen (screen 5). It checks that saved car totals
 * are listed by average points per race and that declining the reset prompt (screen 10) changes
 * nothing. It also checks that confirming the reset zeroes every car and leaves no record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class RecordsTest extends MenuDriver {
    @Test
    public void recordsListHighestAverageFirstAndResetClearsThem() throws Exception {
        startAtMenu();
        // stored as a championship race stores them: {races, points} per car; car 3 is locked
        game.carStats = new int[][]{{2, 3}, {1, 3}, {0, 0}, {5, 15}, {0, 0}, {0, 0}};
        game.saveRecords();
        // The in-memory stats are zeroed after saving, so the nonzero figures on screen must come
        // from what saveRecords stored.
        game.carStats = new int[6][2];
        choose("Records");
        at(5);
        String shown = text();
        // The average is points over races, shown with a comma decimal: Roadster 3/1 = 3,00 ranks
        // above Buggy 3/2 = 1,50, and Truck, with no races, shows 0,00 last.
        int buggy = shown.indexOf(" 2. Buggy\n  Points: 3\n  Race: 2\n  Average: 1,50");
        assertTrue(shown, shown.indexOf(" 1. Roadster\n  Points: 3\n  Race: 1\n  Average: 3,00") > 0
                && buggy > 0 && shown.indexOf(" 3. Truck\n  Points: 0\n  Race: 0\n  Average: 0,00") > buggy);
        assertEquals(-1, shown.indexOf("Pickup"));

        press("Reset records");
        at(10);
        press("No");
        at(5);
        // Answering No returns to the records screen with exactly the text shown before.
        assertEquals(shown, text());

        press("Reset records");
        at(10);
        press("Yes");
        at(5);
        // With every total at zero, the list falls back to Buggy, Roadster, Truck.
        assertTrue(text().endsWith(" 1. Buggy\n  Points: 0\n  Race: 0\n  Average: 0,00\n\n"
                + " 2. Roadster\n  Points: 0\n  Race: 0\n  Average: 0,00\n\n"
                + " 3. Truck\n  Points: 0\n  Race: 0\n  Average: 0,00\n\n"));
        assertNull(RecordStore.listRecordStores()); // ByteStorage2 was the only store
    }
}
