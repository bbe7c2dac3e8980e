import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest extends MenuDriver {
    @Test
    public void aboutShowsTheAboutText() throws Exception {
        startAtMenu();
        choose("About");
        at(8);
        // then the version from the jar's manifest, which the headless host does not have
        assertTrue(text().startsWith("(c) 2006,\nAll rights reserved.\nRacing\n"));
    }
}
