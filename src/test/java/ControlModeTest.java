import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlModeTest extends RaceDriver {
    @Test
    public void relativeSteeringTakesUpAsThrottleAndTurnsWithLeftAndRight() throws Exception {
        openCarChoice("No opponents", "Green Valley");
        TownsmenRacing.options[1] = true; // the options' second box
        startRace();
        for (int f = 0; f < 600 && game.player.piece == 0; f++) {
            frame(-1); // up: throttle, whatever the heading
        }
        assertTrue(game.player.piece > 0);
        // A tile's half allows a turn one way only, so one of the two arrows turns the car while
        // it is free to steer (not rolling, jumping, sliding or under an effect).
        boolean turned = false;
        for (int f = 0; f < 300 && !turned; f++) {
            RaceState p = game.player;
            if (p.crashTimer == 0 && !p.jumping && !p.controlsLocked && !p.boosting && p.state == -1) {
                int heading = p.direction;
                frame(-4);
                turned = p.direction != heading;
                if (!turned) {
                    frame(-3);
                    turned = p.direction != heading;
                }
            } else {
                frame(-1);
            }
        }
        assertTrue(turned);
    }
}
