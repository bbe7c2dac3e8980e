/*
 * Does the work for a pending state change on a background thread. For next state 11 it resets
 * loading progress, preloads sound for gameState and calls prepare(0). It then clears the busy
 * flag, enters the pending state and resets it to -1.
 */
package unnamed;

public class StartupThread extends Thread {

   private final TownsmenRacing game;


   public StartupThread(TownsmenRacing game) {
      this.game = game;
   }

   public void run() {
      switch(TownsmenRacing.getNextState(this.game)) {
      case 3:
      case 4:
      default:
         break;
      case 11:
         TownsmenRacing.subState = -1;
         this.game.loading = true;
         this.game.loadProgress = 0;
         TownsmenRacing.soundManager.preload(TownsmenRacing.gameState);
         this.game.prepare(0);
      }

      TownsmenRacing.setBusy(this.game, false);
      this.game.enterState(TownsmenRacing.getNextState(this.game));
      TownsmenRacing.getNextState(this.game);
      TownsmenRacing.setNextState(this.game, -1);
   }
}
