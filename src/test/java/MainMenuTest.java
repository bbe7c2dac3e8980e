import org.junit.Test;

public class MainMenuTest extends MenuDriver {
    @Test
    public void eachEntryReachesItsScreenAndBackReturns() throws Exception {
        startAtMenu();
        String[] entries = {"Play", "Records", "Options", "Help", "About"};
        int[] screens = {16, 5, 6, 7, 8};
        for (int i = 0; i < entries.length; i++) {
            choose(entries[i]);
            at(screens[i]);
            press("Back");
            at(4);
        }
    }
}
