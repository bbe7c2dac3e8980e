/*
 * Opens the starting grid of a three-opponent race and checks that no text lies off screen. Each
 * car name drawn must sit left-aligned at the Buggy's x and fit within the 176-pixel width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class RankingTest extends PageDriver {
    @Test
    public void theGridListsEveryRacerInOneColumnOnScreen() throws Exception {
        openCarChoice("3 opponents", "Green Valley");
        key(-5);
        Screen page = paint();
        assertTrue(page.texts.contains("Starting grid"));
        assertEquals("[]", page.outside.toString());

        // The player's Buggy and three different opponents, left-aligned in one column.
        String[] cars = {"Buggy", "Roadster", "Truck", "Pickup", "Sports car", "Monster"};
        Set<String> shown = new HashSet<String>();
        int x = page.xOf("Buggy");
        for (String car : cars) {
            // Names that are not drawn are skipped, so the set ends with exactly four: the player
            // plus three distinct opponents.
            if (!page.texts.contains(car)) continue;
            shown.add(car);
            assertEquals(car, x, page.xOf(car));
            assertTrue(car, x + page.getFont().stringWidth(car) <= 176);
        }
        assertEquals(4, shown.size());
    }
}
