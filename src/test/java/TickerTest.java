/*
 * Checks the scrolling ticker on the part page. The long message must be wider than the 176-pixel
 * screen. Through a full scroll cycle, each painted frame must show some single letter on screen,
 * and at least one letter from the previous frame must reappear 8 pixels further left.
 */
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class TickerTest extends PageDriver {
    @Test
    public void aLongTextScrollsLeftAndNeverLeavesTheLineEmpty() throws Exception {
        openCarChoice("No opponents", "Green Valley");
        key(-5);
        key(-4);
        key(-5); // the part page, whose ticker shows the part's text
        int width = paint().getFont().stringWidth(game.longMessage);
        assertTrue(width > 176);

        List<String> before = visibleLetters(paint());
        // The text moves 8 pixels per paint and must travel the width of both copies plus the
        // screen: a 400-pixel message gives (800 + 176) / 8 + 2 = 124 frames.
        for (int i = 0; i < (2 * width + 176) / 8 + 2; i++) { // a whole cycle of both copies
            List<String> now = visibleLetters(paint());
            assertTrue("frame " + i, !now.isEmpty());
            boolean moved = false;
            for (String letter : before) {
                String[] p = letter.split("@");
                moved |= now.contains(p[0] + "@" + (Integer.parseInt(p[1]) - 8));
            }
            assertTrue("frame " + i, moved);
            before = now;
        }
    }

    /**
     * Keeps painted texts of one character whose x lies in 0..175, encoded as letter@x so that
     * shifts can be matched by string.
     */
    private static List<String> visibleLetters(Screen s) {
        List<String> letters = new ArrayList<String>();
        for (int i = 0; i < s.texts.size(); i++) {
            int x = s.places.get(i)[0];
            if (s.texts.get(i).length() == 1 && x >= 0 && x < 176) letters.add(s.texts.get(i) + "@" + x);
        }
        return letters;
    }
}
