/*
 * With a Finnish locale set before the start, the menu title and its second entry must still be
 * the default texts.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;
import org.junit.Test;

public class LanguageTest extends MenuDriver {
    @Test
    public void aLocaleWithoutItsOwnTextsGetsTheDefaultLanguage() throws Exception {
        System.setProperty("microedition.locale", "fi-FI");
        startAtMenu();
        assertEquals("Racing", title());
        assertEquals("Records", ((List) current()).getString(1));
    }
}
