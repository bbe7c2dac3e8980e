/**
 * Takes the game from the main menu through the pages before a race to the race itself, and
 * drives the player's car with the arrow keys, one frame and one painted picture at a time (the
 * crash roll counts down in the drawing code, as on the phone).
 */
public abstract class RaceDriver extends PageDriver {
    /** From the car choice page: fire, then the grid page's start button. */
    protected static void startRace() throws Exception {
        key(-5);
        while (game.buttonActions[game.buttonIndex] != 5) {
            key(-4);
        }
        key(-5);
        for (int i = 0; i < 400 && TownsmenRacing.subMode != 1; i++) {
            Thread.sleep(50);
        }
    }

    /** The arrow on the side the car is heading to, as a player keeps the car going. */
    protected static int arrowAhead() {
        int heading = game.player.direction;
        return heading == 7 || heading <= 1 ? -1 : heading <= 3 ? -4 : heading <= 5 ? -2 : -3;
    }

    /** Holds the arrow ahead until the player finishes or the frames run out. */
    protected static void driveToFinish(int frames) {
        for (int f = 0; f < frames && game.player.finishPlace == 0; f++) {
            frame(arrowAhead());
        }
    }

    protected static void frame(int keyHeld) {
        canvas.keyPressed(keyHeld);
        game.updateFrame();
        paint();
    }
}
