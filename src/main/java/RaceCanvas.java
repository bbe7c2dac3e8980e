/*
 * Full-screen canvas that hands painting to the midlet and works in one of two ways chosen by bit
 * 0x1000 of mode. With the bit set, it forwards keys and runs the frame loop, which updates and
 * repaints the midlet at most once every 100 ms while running is true. Without it, run waits up to
 * delay ms. A key release cuts that wait short and replaces mode with 4, and then handleCommand
 * gets mode plus 0x400.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class RaceCanvas extends FullCanvas implements Runnable
{
    private TownsmenRacing midlet;
    private int delay;
    private int mode;
    public boolean running;
    public boolean active;
    private long lastFrameTime;
    
    
    public RaceCanvas(TownsmenRacing midlet, int delay, int mode)
    {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.delay = delay;
        this.mode = mode;
    }

    public void startLoop(boolean running, boolean active)
    {
        this.running = running;
        this.active = active;
        (new Thread(this)).start();
    }

    public void paint(Graphics graphics)
    {
        midlet.paint(graphics);
    }

    protected void keyPressed(int keyCode)
    {
        if((mode & 0x1000) != 0)
            midlet.onKeyInput(keyCode);
    }

    protected void keyRepeated(int keyCode)
    {
        // Repeats are forwarded only while screenId is 11 and subMode is 1.
        if((mode & 0x1000) != 0 && (TownsmenRacing.screenId == 11 && TownsmenRacing.subMode == 1))
            midlet.onKeyInput(keyCode);
    }

    protected void keyReleased(int keyCode)
    {
        if((mode & 0x1000) != 0)
        {
            midlet.onKeyReleased(keyCode);
        } else
        {
            // any key ends the timed wait in run()
            mode = 4;
            synchronized(this)
            {
                notifyAll();
            }
        }
    }

    public void run()
    {
        if((mode & 0x1000) != 0)
        {
            // frame loop, at most one frame every 100 ms
            do
            {
                System.gc();
                if(active)
                {
                    midlet.updateFrame();
                    // serviceRepaints returns only once the queued paint has run, so the next
                    // updateFrame waits for it.
                    repaint();
                    repaint();
                    serviceRepaints();
                }
                // lastFrameTime starts at 0, so the first pass never sleeps; after that, a frame
                // taking 30 ms sleeps 70.
                long elapsed = System.currentTimeMillis() - lastFrameTime;
                if(elapsed < 100L)
                    try
                    {
                        Thread.sleep(100L - elapsed);
                    }
                    catch(Exception exception) { }
                lastFrameTime = System.currentTimeMillis();
            } while(running);
        } else
        {
            synchronized(this)
            {
                try
                {
                    wait(delay);
                }
                catch(Exception exception1) { }
            }
            // A timeout sends the original mode with 0x400 added; after a key release this is 4 |
            // 0x400, which is 0x404.
            midlet.handleCommand(mode | 0x400, false);
        }
    }

    public void hideNotify()
    {
        midlet.pauseApp();
    }

    public void showNotify()
    {
    }
}
