import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the canvas pages shown before a race: opens them from the main menu, stops the canvas's
 * own frame loop so that each key press is handled by exactly one game.updateFrame(), and paints
 * a frame into a 176x208 image while recording the texts drawn and anything placed off screen.
 */
public abstract class PageDriver extends GameDriver {
    protected static RaceCanvas canvas;

    /**
     * Play, Single race, the opponents entry, Fixed tracks and the track (or Random track): the
     * car choice page.
     */
    protected static void openCarChoice(String opponents, String track) throws Exception {
        start();
        waitFor(4);
        Thread.sleep(500); // DelayedStart shows the main menu once more 50 ms after the first
        String[] path = track.equals("Random track")
                ? new String[]{"Play", "Single race", opponents, track}
                : new String[]{"Play", "Single race", opponents, "Fixed tracks", track};
        for (String label : path) {
            for (int i = 0; i < 200 && !shows(label); i++) Thread.sleep(50);
            choose(label);
        }
        // The loading screen comes first; RaceStarter then opens sub-mode 0 (page 3), shows the
        // canvas (which restarts its frame loop) and clears the pending screen last.
        for (int i = 0; i < 200 && TownsmenRacing.getPendingScreen(game) != -1; i++) Thread.sleep(50);
        canvas = (RaceCanvas) current();
        canvas.active = false;
        Thread.sleep(300); // a frame under way ends
    }

    private static boolean shows(String label) {
        if (!(current() instanceof javax.microedition.lcdui.List)) return false;
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        for (int i = 0; i < list.size(); i++) if (list.getString(i).equals(label)) return true;
        return false;
    }

    /** One key press and release on the canvas, handled by one frame. */
    protected static void key(int code) {
        canvas.keyPressed(code);
        game.updateFrame();
        canvas.keyReleased(code);
    }

    /** Paints one frame; an outlined text is recorded nine times, its inner copy last. */
    protected static Screen paint() {
        Image image = Image.createImage(176, 208);
        Screen screen = new Screen(image.getGraphics());
        canvas.paint(screen);
        return screen;
    }

    protected static class Screen extends Graphics {
        final Graphics g;
        final List<String> texts = new ArrayList<String>();
        final List<int[]> places = new ArrayList<int[]>();
        final List<String> outside = new ArrayList<String>();

        Screen(Graphics g) { this.g = g; }

        int xOf(String text) {
            int i = texts.lastIndexOf(text);
            if (i < 0) throw new AssertionError("not drawn: " + text + " in " + texts);
            return places.get(i)[0];
        }

        // Ticker characters (single chars), the 8x8 dots of the header band and the 64x64 ground
        // tiles run past the edges by design; every other string and tile must lie on the screen.
        void check(String what, int x, int y, int w, int h) {
            if (x < -1 || y < -1 || x + w > 177 || y + h > 209) outside.add(what + "@" + x + "," + y);
        }

        public void drawString(String s, int x, int y, int anchor) {
            texts.add(s);
            places.add(new int[]{x, y});
            if (s.length() > 1) check(s, x, y, g.getFont().stringWidth(s), g.getFont().getHeight());
            g.drawString(s, x, y, anchor);
        }
        public void setClip(int x, int y, int w, int h) {
            if (w != h || w != 8 && w != 64) check("tile " + w + "x" + h, x, y, w, h);
            g.setClip(x, y, w, h);
        }
        public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void drawLine(int x, int y, int x2, int y2) { g.drawLine(x, y, x2, y2); }
        public void setColor(int c) { g.setColor(c); }
        public int getColor() { return g.getColor(); }
        public void setFont(Font f) { g.setFont(f); }
        public Font getFont() { return g.getFont(); }
    }
}
