/*
 * Prepares a loading screen and loads game resources on a background thread. When options[3] is
 * on, it first picks a random tip, wraps its text to 158 pixels and sets the paging fields. After
 * loadResources it runs two updates in subState 1; with tips on it then leaves subState at 9 with
 * tipShown set and the game unpaused. When restoring, it finally takes restore coordinates from
 * the player and calls restorePosition.
 */
package unnamed;

public class StoryLoadThread extends Thread {

    private final TownsmenRacing game;

    public StoryLoadThread(TownsmenRacing game) {
        this.game = game;
    }

    public void run() {
        if (TownsmenRacing.options[3]) {
            this.game.tipTimer = 0;
            this.game.tipIndex = TownsmenRacing.random(0, this.game.tips.length - 1);
            // Tip text id 46 gets nine extra "label - value" lines, pairing text ids 30 with 175
            // through 165 with 183.
            if (this.game.tips[this.game.tipIndex][1] == 46) {
                this.game.tipLines = this.game.wrapText(new StringBuffer().append(TownsmenRacing.getText(this.game.tips[this.game.tipIndex][1]))
                        .append("\n\n")
                        .append(TownsmenRacing.getText(30))
                        .append(" - ")
                        .append(TownsmenRacing.getText(175))
                        .append("\n")
                        .append(TownsmenRacing.getText(81))
                        .append(" - ")
                        .append(TownsmenRacing.getText(176))
                        .append("\n")
                        .append(TownsmenRacing.getText(76))
                        .append(" - ")
                        .append(TownsmenRacing.getText(177))
                        .append("\n")
                        .append(TownsmenRacing.getText(160))
                        .append(" - ")
                        .append(TownsmenRacing.getText(178))
                        .append("\n")
                        .append(TownsmenRacing.getText(161))
                        .append(" - ")
                        .append(TownsmenRacing.getText(179))
                        .append("\n")
                        .append(TownsmenRacing.getText(162))
                        .append(" - ")
                        .append(TownsmenRacing.getText(180))
                        .append("\n")
                        .append(TownsmenRacing.getText(163))
                        .append(" - ")
                        .append(TownsmenRacing.getText(181))
                        .append("\n")
                        .append(TownsmenRacing.getText(164))
                        .append(" - ")
                        .append(TownsmenRacing.getText(182))
                        .append("\n")
                        .append(TownsmenRacing.getText(165))
                        .append(" - ")
                        .append(TownsmenRacing.getText(183))
                        .toString(), this.game.font, 158);
            } else {
                this.game.tipLines = this.game.wrapText(TownsmenRacing.getText(this.game.tips[this.game.tipIndex][1]), this.game.font, 158);
            }

            this.game.tipTitle = TownsmenRacing.getText(this.game.tips[this.game.tipIndex][0]);
            // Two lines of a 154-pixel area are reserved: a 14-pixel font gives 154/14 - 2 = 9
            // lines, and more wrapped lines than that enable scrolling.
            this.game.linesPerPage = 154 / this.game.font.getHeight() - 2;
            this.game.scrollOffset = 0;
            this.game.scrollable = false;
            if (this.game.tipLines.length > this.game.linesPerPage) {
                this.game.scrollable = true;
            }

            this.game.needsRedraw = true;
            // Frees memory before loadResources runs.
            TownsmenRacing.tempResource = null;
            System.gc();
        }

        this.game.loadStep = 1;
        this.game.loadResources();
        if (TownsmenRacing.options[3]) {
            TownsmenRacing.subState = 1;
            this.game.update();
            this.game.update();
            System.gc();
            // subState 9 is the value GameCanvas.showNotify treats as needing a redraw.
            TownsmenRacing.subState = 9;
            this.game.tipShown = true;
            this.game.paused = false;
        } else {
            TownsmenRacing.subState = 1;
            this.game.update();
            this.game.update();
        }

        if (this.game.restoring) {
            // Entries 1 and 2 of the player's sectorTimes become restoredX and restoredY.
            this.game.restoredX = this.game.player.sectorTimes[1];
            this.game.restoredY = this.game.player.sectorTimes[2];
            this.game.restorePosition();
        }

    }
}
