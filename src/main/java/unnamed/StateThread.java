/*
 * Applies a pending game state in the background: pending state 11 first resets subState and
 * selection, preloads sound for gameState and enters screen 0. Then loading is cleared, the state
 * loads, and pending resets to -1.
 */
package unnamed;

public class StateThread extends Thread {

    private final TownsmenRacing game;

    public StateThread(TownsmenRacing game) {
        this.game = game;
    }

    public void run() {
        this.game.loadStep = 1;
        switch (TownsmenRacing.pendingStateOf(this.game)) {
            case 11:
                TownsmenRacing.subState = -1;
                this.game.returning = true;
                this.game.selection = 0;
                TownsmenRacing.sound.preload(TownsmenRacing.gameState);
                this.game.enterScreen(0);
                break;
            default:
                break;
        }

        TownsmenRacing.setLoading(this.game, false);
        this.game.loadState(TownsmenRacing.pendingStateOf(this.game));
        TownsmenRacing.pendingStateOf(this.game);
        // Reset only after loadState returns, so the pending value stays readable while loading.
        TownsmenRacing.setPendingState(this.game, -1);
    }
}
