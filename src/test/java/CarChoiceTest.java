/*
 * Opens the car choice page of a one-opponent race, checks its texts and that nothing lies off
 * screen, steps the choice with the down and up keys, then fires to race the chosen car.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CarChoiceTest extends PageDriver {
    @Test
    public void upAndDownPickAnUnlockedCarAndFireRacesIt() throws Exception {
        openCarChoice("1 opponent", "Green Valley");
        Screen page = paint();
        assertTrue(page.texts.contains("Choose car"));
        assertTrue(page.texts.contains("Buggy"));
        assertEquals("[]", page.outside.toString());

        key(-2);
        key(-2);
        key(-2); // three cars are unlocked at first: the third stays
        assertTrue(paint().texts.contains("Truck"));
        key(-1);
        assertTrue(paint().texts.contains("Roadster"));

        // Fire takes the car under the cursor, here the Roadster, which is car type 1.
        key(-5);
        assertEquals(4, TownsmenRacing.subMode);
        assertEquals(1, game.player.carType);
    }
}
