/*
 * Loads a level on a background thread for the game it is given. When options[3] is set, it first
 * picks a random tip, wraps the tip text to width 110 and sets up the scroll state. It then calls
 * loadLevel and advances the game with two tick calls under subState 1. If the game is restoring,
 * it finally copies the saved coordinates and calls restore.
 */
package unnamed;

public class LevelLoader extends Thread {
   private final TownsmenRacing game;

   public LevelLoader(TownsmenRacing game) {
      this.game = game;
   }

   public void run() {
      if(TownsmenRacing.options[3]) {
         this.game.tipCounter = 0;
         this.game.tipIndex = TownsmenRacing.random(0, this.game.tips.length - 1);
         // Tip text id 46 is extended with nine "label - value" lines built from fixed text ids.
         if(this.game.tips[this.game.tipIndex][1] == 46) {
            this.game.tipLines = this.game.wrapText((new StringBuffer()).append(TownsmenRacing.getText(this.game.tips[this.game.tipIndex][1])).append("\n\n").append(TownsmenRacing.getText(30)).append(" - ").append(TownsmenRacing.getText(175)).append("\n").append(TownsmenRacing.getText(81)).append(" - ").append(TownsmenRacing.getText(176)).append("\n").append(TownsmenRacing.getText(76)).append(" - ").append(TownsmenRacing.getText(177)).append("\n").append(TownsmenRacing.getText(160)).append(" - ").append(TownsmenRacing.getText(178)).append("\n").append(TownsmenRacing.getText(161)).append(" - ").append(TownsmenRacing.getText(179)).append("\n").append(TownsmenRacing.getText(162)).append(" - ").append(TownsmenRacing.getText(180)).append("\n").append(TownsmenRacing.getText(163)).append(" - ").append(TownsmenRacing.getText(181)).append("\n").append(TownsmenRacing.getText(164)).append(" - ").append(TownsmenRacing.getText(182)).append("\n").append(TownsmenRacing.getText(165)).append(" - ").append(TownsmenRacing.getText(183)).toString(), this.game.font, 110);
         } else {
            this.game.tipLines = this.game.wrapText(TownsmenRacing.getText(this.game.tips[this.game.tipIndex][1]), this.game.font, 110);
         }

         this.game.tipTitle = TownsmenRacing.getText(this.game.tips[this.game.tipIndex][0]);
         // With a 15-pixel font, 127/15 = 8, so 6 lines are visible, and scrolling is enabled only
         // when the tip has more lines than that.
         this.game.visibleLines = 127 / this.game.font.getHeight() - 2;
         this.game.scrollOffset = 0;
         this.game.scrollable = false;
         if(this.game.tipLines.length > this.game.visibleLines) {
            this.game.scrollable = true;
         }

         this.game.needsRedraw = true;
      }

      this.game.loadLevel();
      // When tips are shown, loading also ends in subState 9 and clears the paused flag; otherwise
      // it stops after the two ticks.
      if(TownsmenRacing.options[3]) {
         TownsmenRacing.subState = 1;
         this.game.tick();
         this.game.tick();
         System.gc();
         TownsmenRacing.subState = 9;
         this.game.loadFinished = true;
         this.game.paused = false;
      } else {
         TownsmenRacing.subState = 1;
         this.game.tick();
         this.game.tick();
      }

      if(this.game.restoring) {
         this.game.restoreX = this.game.savedState.values[1];
         this.game.restoreY = this.game.savedState.values[2];
         this.game.restore();
      }
   }
}
