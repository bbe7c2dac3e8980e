/*
 * Prepares a turn in the background, records outcome 3 when progress reaches 10 and 2 otherwise,
 * then enters screen screenIds[screenIndex].
 */
package unnamed;

public class TurnThread extends Thread {

    private final TownsmenRacing game;

    public TurnThread(TownsmenRacing game) {
        this.game = game;
    }

    public void run() {
        game.prepareTurn();
        if (game.progress >= 10) {
            game.setOutcome(3);
            game.enterScreen(game.screenIds[game.screenIndex]);
        } else {
            game.setOutcome(2);
            game.enterScreen(game.screenIds[game.screenIndex]);
        }
    }
}
