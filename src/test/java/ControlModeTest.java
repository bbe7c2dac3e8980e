import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlModeTest extends RaceDriver {
    @Test
    public void relativeSteeringTakesUpAsThrottleAndTurnsWithLeftAndRight() throws Exception {
        openCarChoice("No opponents", "Green Valley");
        TownsmenRacing.enabled[1] = true; // the options' second box
        startRace();
        for (int f = 0; f < 600 && game.player.byteHa == 0; f++) {
            frame(-1); // up: throttle, whatever the heading
        }
        assertTrue(game.player.byteHa > 0);
        // A tile's half allows a turn one way only, so one of the two arrows turns the car while
        // it is free to steer (not rolling, jumping, sliding or under an effect).
        boolean turned = false;
        for (int f = 0; f < 300 && !turned; f++) {
            RaceState p = game.player;
            if (p.intM == 0 && !p.flagJa && !p.flagN && !p.flagQ && p.byteFa == -1) {
                int heading = p.byteI;
                frame(-4);
                turned = p.byteI != heading;
                if (!turned) {
                    frame(-3);
                    turned = p.byteI != heading;
                }
            } else {
                frame(-1);
            }
        }
        assertTrue(turned);
    }
}
