/*
 * Loads the menu images on its own thread, builds the background and arrow-bar buffers from them
 * once each, then sets the menu mode and sub mode for the current page.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BackgroundLoader extends Thread
{

    BackgroundLoader(TownsmenRacing townsmenracing)
    {
        midlet = townsmenracing;
    }

    public void run()
    {
        midlet.loadMenuImages();
        if(midlet.backgroundImage == null)
        {
            midlet.backgroundImage = Image.createImage(176, 131);
            Graphics graphics = midlet.backgroundImage.getGraphics();
            try
            {
                // Each draw shifts one pixel right and covers the one before, so every column ends
                // up showing the image's leftmost column.
                for(int i = 0; i < 176; i++)
                    graphics.drawImage(midlet.images[40], i, 0, Graphics.TOP | Graphics.LEFT);

            }
            catch(Exception exception) { }
        }
        if(midlet.arrowImage == null)
        {
            midlet.arrowImage = Image.createImage(176, 23);
            Graphics graphics1 = midlet.arrowImage.getGraphics();
            try
            {
                graphics1.drawImage(midlet.images[50], 0, 0, Graphics.TOP | Graphics.LEFT);
                graphics1.drawImage(midlet.images[50], 162, 0, Graphics.TOP | Graphics.LEFT);
                // j takes 7, 73 and 139; 139 is clamped to 103, so the piece lands at x 7, 73 and
                // 103.
                for(int j = 7; j < 176; j += 66)
                {
                    int x = j;
                    if(j >= 103)
                        x = 103;
                    graphics1.drawImage(midlet.images[51], x, 0, Graphics.TOP | Graphics.LEFT);
                }

            }
            catch(Exception exception1) { }
        }
        // A levelIndex of 10 or more picks menu mode 3, otherwise 2.
        if(midlet.levelIndex >= 10)
        {
            midlet.setMenuMode(3);
            midlet.setSubMode(midlet.pageCodes[midlet.pageCursor]);
        } else
        {
            midlet.setMenuMode(2);
            midlet.setSubMode(midlet.pageCodes[midlet.pageCursor]);
        }
    }

    private final TownsmenRacing midlet;
}
