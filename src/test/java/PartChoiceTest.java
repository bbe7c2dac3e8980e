import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PartChoiceTest extends PageDriver {
    @Test
    public void onlyAnUnlockedPartGoesIntoTheFreeSlot() throws Exception {
        openCarChoice("No opponents", "Green Valley");
        game.partUnlocked[3] = 1; // item 3 unlocked, as a championship records it
        key(-5);                 // Buggy, to the grid page
        key(-4);
        key(-5);                 // its second button leads to the first part page
        assertEquals(5, TownsmenRacing.subMode);
        assertEquals(4, game.pageCursor);
        assertTrue(paint().texts.contains("Extra items"));
        assertTrue(game.longMessage.startsWith("Oil:"));

        key(-5); // a locked part: the page stays
        assertEquals(4, game.pageCursor);
        assertEquals(-1, game.player.powers[1]);

        key(-2);
        key(-2);
        assertTrue(game.longMessage.startsWith("Ghost:"));
        key(-5);
        assertEquals(3, game.player.powers[1]);
        assertEquals(6, game.pageCursor);
        assertTrue(game.longMessage.startsWith("Oil:"));
        assertEquals("[]", paint().outside.toString());

        key(-4);
        key(-4);
        key(-4);
        key(-5); // back: the part is taken out again
        assertEquals(4, game.pageCursor);
        assertEquals(-1, game.player.powers[1]);
    }
}
