/*
 * A full-screen canvas that runs in one of two modes chosen by bit 4096 of keyFlags. With the bit
 * set, keys go to the game, and the thread started by startLoop calls update and repaints, pacing
 * frames to at least 100 ms; paint delegates to render. Without it, the thread waits up to
 * frameDelay ms or until a key is released, then reports once through handleEvent. hideNotify
 * pauses the game and showNotify resumes it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

    private TownsmenRacing game;
    private int frameDelay;
    /**
     * In waiting mode a key release overwrites this with 4, which the thread then reports.
     */
    private int keyFlags;
    /**
     * Checked after each frame; clearing it stops the loop once the current frame ends.
     */
    public boolean looping;
    /**
     * When false, the loop keeps its timing but skips update and repaint.
     */
    public boolean repaintRequested;
    /**
     * Starts at zero, so the first frame never sleeps.
     */
    private long lastFrameTime;

    public GameCanvas(TownsmenRacing game, int frameDelay, int keyFlags) {
        setFullScreenMode(true);
        this.game = game;
        this.frameDelay = frameDelay;
        this.keyFlags = keyFlags;
    }

    public void startLoop(boolean looping, boolean repaintRequested) {
        this.looping = looping;
        this.repaintRequested = repaintRequested;
        (new Thread(this)).start();
    }

    public void paint(Graphics graphics) {
        this.game.render(graphics);
    }

    // flag 4096 marks an interactive canvas; without it the canvas only waits for a key or the delay
    public void keyPressed(int keyCode) {
        if ((this.keyFlags & 4096) != 0) {
            this.game.onKeyPressed(keyCode);
        }

    }

    public void keyRepeated(int keyCode) {
        if ((this.keyFlags & 4096) != 0 && TownsmenRacing.gameState == 11 && TownsmenRacing.subState == 1) {
            this.game.onKeyPressed(keyCode);
        }

    }

    public void keyReleased(int keyCode) {
        if ((this.keyFlags & 4096) != 0) {
            this.game.onKeyReleased(keyCode);
        } else {
            // The thread then reports 4 | 1024 = 1028; on a timeout it reports the original flags
            // plus 1024, so flags 2 give 1026.
            this.keyFlags = 4;
            synchronized (this) {
                this.notifyAll();
            }
        }

    }

    public void run() {
        if ((this.keyFlags & 4096) != 0) {
            do {
                System.gc();
                if (this.repaintRequested) {
                    this.game.update();
                    this.repaint();
                    this.repaint();
                    // Forces the pending paint to finish before the frame timing check.
                    this.serviceRepaints();
                }

                long elapsed;
                // Sleeps the rest of 100 ms since the last frame ended: 30 ms of work gives a 70
                // ms sleep, capping the loop near ten frames per second.
                if ((elapsed = System.currentTimeMillis() - this.lastFrameTime) < 100L) {
                    try {
                        Thread.sleep(100L - elapsed);
                    } catch (Exception e) {
                    }
                }

                this.lastFrameTime = System.currentTimeMillis();
            } while (this.looping);
        } else {
            synchronized (this) {
                try {
                    // A frameDelay of 0 waits until keyReleased notifies.
                    this.wait(this.frameDelay);
                } catch (Exception e) {
                }
            }

            this.game.handleEvent(this.keyFlags | 1024, false);
        }

    }

    public void hideNotify() {
        this.game.pauseApp();
    }

    /**
     * Clears the paused flag, sets refreshMode to 1 and repaints; subState 9 also requests a full
     * redraw.
     */
    public void showNotify() {
        if (TownsmenRacing.subState == 9) {
            this.game.needsRedraw = true;
        }

        this.game.refreshMode = 1;
        this.game.paused = false;
        this.repaint();
    }
}
