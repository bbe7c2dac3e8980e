import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest extends GameDriver {
    @Test
    public void aLocaleWithNoFileOfItsOwnGetsTheHeadersDefault() throws Exception {
        start();
        System.setProperty("microedition.locale", "de-DE");
        TownsmenRacing.langFormat = 0;
        TownsmenRacing.cachedData = null;
        game.initLocale();
        assertEquals(1, TownsmenRacing.langFormat); // /ldf read again: format 1, default "en"
        assertEquals("Choose car", TownsmenRacing.getText(108));
    }
}
