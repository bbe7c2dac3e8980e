/*
 * Runs the load-and-start step of SoundManager.play on its own thread, reading currentIndex only
 * when it runs, so an intervening play call changes the row.
 */
package unnamed;

public class SoundStartThread extends Thread {

    private final SoundManager soundManager;

    public SoundStartThread(SoundManager manager) {
        this.soundManager = manager;
    }

    public void run() {
        if (SoundManager.getTable()[this.soundManager.currentIndex][2] == 1) {
            SoundManager.startPlayerOf(this.soundManager, this.soundManager.currentIndex);
        } else {
            SoundManager.loadPlayerOf(this.soundManager, this.soundManager.currentIndex);
            SoundManager.startPlayerOf(this.soundManager, this.soundManager.currentIndex);
        }

    }
}
