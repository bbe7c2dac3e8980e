/*
 * Flips both option boxes and leaves the page with Back. It then builds a new TownsmenRacing and
 * checks that its constructor reads the flipped values back from the record store.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.List;
import org.junit.Test;

public class OptionsTest extends MenuDriver {
    @Test
    public void optionsAreSavedOnLeavingAndRestoredAtTheNextStart() throws Exception {
        startAtMenu();
        choose("Options");
        at(6);
        List options = (List) current();
        boolean[] marks = new boolean[2];
        options.getSelectedFlags(marks);
        assertArrayEquals(new boolean[]{true, false}, marks); // first start: sound on, steering off
        options.setSelectedIndex(0, false);
        options.setSelectedIndex(1, true);
        press("Back");
        at(4);

        // Cleared first, so the assertion passes only if the constructor sets the options again.
        TownsmenRacing.options = null;
        new TownsmenRacing(); // a new start, reading the same record stores
        assertArrayEquals(new boolean[]{false, true}, TownsmenRacing.options);
    }
}
