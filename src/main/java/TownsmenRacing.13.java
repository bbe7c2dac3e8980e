/*
 * Runs the MIDlet shell for the racing game. It stores settings, per-car flags and per-car totals
 * as byte records, builds text forms in the loaded language, and switches between numbered
 * screens. exitState saves and frees whatever the current screenId and the low nibble of currentId
 * hold. enterState builds or reuses the next Displayable, fills it for its screen number and makes
 * it current. paintList draws a framed, scrolling text box through the shared per-slot arrays
 * cellIndex, spriteX and spriteY that each drawTile call reads. The constructor must call
 * initLocale before any getText call.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener
{
    /**
     * Number of the screen being shown. It starts at -1, and enterState dispatches on it; with
     * hasFlag set, enterState forces it to 13.
     */
    public         static    int              screenId;
    private        Vector                     cachedItems;
    private        Vector                     activeSprites;
    private        int                        currentId;
    public         boolean                    paused;

    private        RaceCanvas                 loop;
    private        boolean                    hasFlag;
    private        int                        menuIndex;
    public  static int                        bestScore;
    /**
     * Shared with the selection list of screen 6: enterState copies it into the list, and
     * exitState reads it back and saves it. exitState stops all sounds when element 0 is false.
     */
    public  static boolean                    enabled            [];

    private        Displayable                currentScreen;
    private        List                       menuList;
    private        Vector                     listIds;
    private        Form                       infoForm;
    private        Vector                     entries;
                   /**
                    * exitState treats null here as a signal to call initLocale again on leaving
                    * screen 11.
                    */
                   static    byte             cachedData         [];
                   static    String           emptyText = "";

    /**
     * Rows of text ids for six entries. Column 0 is a title and column 1 a description on
     * mainForm; column 0 also names the car in the ranking of screen 5.
     */
    public         short                      group1Ids          [][];
    /**
     * Title and description text ids for the six blocks of driverForm.
     */
    public         short                      group2Ids          [][];
    /**
     * Title and description text ids for the six blocks of helpForm.
     */
    public         short                      boostTable         [][];
    /**
     * Title and description text ids for the six blocks of rankForm.
     */
    public         short                      crashTable         [][];
                   /**
                    * Parallel per-slot arrays with 60 slots. The caller writes a slot's cell and
                    * position here before drawTile(g, slot), so one slot can be drawn several
                    * times at different places in a frame.
                    */
                   byte                       cellIndex          [];
                   short                      spriteX            [], spriteY    [];

    public         String                     titleText;
    public         String                     messageText;
    public         String                     helpLabel;
    private        String                     aboutLabel;
    public         String                     labels             [];
    /**
     * paintList shows at most visibleRows labels, starting at labels[scrollOffset].
     */
    public         int                        visibleRows = 0, scrollOffset = 0;
    /**
     * When modal is set, paintList draws the frame and scenery once and then clears it. Later
     * calls repaint only the interior.
     */
    public         boolean                    scrollable = false, modal = false;

    public  static Form                       mainForm, driverForm, helpForm, rankForm;
    public  static Command                    backCommand;
    private        boolean                    isLoading = false;
                   byte                       chosenStage = -1;
                   byte                       brakeLevel = -1;
                   byte                       gearIndex = -1;

    private        boolean                    iconLoaded = false;
    public         Image                      backdrop = null;
    public         boolean                    altLayout = false;
    public         boolean                    careerSelected = false;
    public         byte                       optionIndex;
    public         byte                       carStates          [][] = new byte[4][2];
    /**
     * Six pairs of ints, one per car. Pair element 0 is the divisor and element 1 the dividend of
     * the ranking ratio on screen 5. They are saved as record 2.
     */
    public         int                        carStats           [][] = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * By default only the first three cars are enabled. The ranking skips any car whose flag is 0.
     * Both arrays are saved together as record 4.
     */
    public         byte                       enabledFlags       [] = {1, 1, 1, 0, 0, 0};
    public         byte                       hiddenFlags        [] = {0, 0, 0, 0, 0, 0};
    public         Font                       font;

    /**
     * Writes record 3 as 12 bytes: the career flag, optionIndex, brakeLevel, gearIndex, then the
     * 4x2 carStates row by row. loadSettings must read in exactly this order. Any failure is
     * swallowed, so nothing is written and no error reaches the caller.
     */
    public void saveSettings()
    {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream( byteStream );
            dataStream.writeByte( careerSelected ? 1 : 0 );
            dataStream.writeByte( optionIndex );
            dataStream.writeByte( brakeLevel );
            dataStream.writeByte( gearIndex );
            for( int i = 0 ; i < carStates.length ; i++ )
                for( int j = 0 ; j < carStates[i].length ; j++ )
                    dataStream.writeByte( carStates[i][j] );
            saveBytes( byteStream.toByteArray(), 3 );
        }
        catch(Exception exception0)
        {}
        finally
        {
            try
            {
                byteStream.close();
                dataStream.close();
            }
            catch(Exception exception0){}
        }
    }

    /**
     * Reads record 3 in the order saveSettings wrote it. Reads that fail or run short throw, and
     * the throw is swallowed. Fields read before the failure keep their new values, and the rest
     * keep their old ones.
     */
    public void loadSettings()
    {
        byte[] data = loadBytes( 3 );
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream( byteStream );
            // Only a stored 1 counts as true; any other byte clears the flag.
            careerSelected = dataStream.readByte() == 1;
            optionIndex = dataStream.readByte();
            brakeLevel = dataStream.readByte();
            gearIndex = dataStream.readByte();
            for( int i = 0 ; i < carStates.length ; i++ )
                for( int j = 0 ; j < carStates[i].length ; j++ )
                    carStates[i][j] = dataStream.readByte();
        }
        catch(Exception exception1){}
        finally
        {
            try{byteStream.close();dataStream.close();}catch(Exception exception1){}
        }
    }

    /**
     * Writes record 4 as six interleaved pairs (enabled, hidden), 12 bytes in all, in the order
     * loadFlags reads them.
     */
    public void saveFlags()
    {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream( byteStream );
            for( int i = 0 ; i < enabledFlags.length ; i++ )
            {
                dataStream.writeByte( enabledFlags[i] );
                dataStream.writeByte( hiddenFlags[i] );
            }
            saveBytes( byteStream.toByteArray(), 4 );
        }
        catch(Exception exception0)
        {}
        finally
        {
            try
            {
                byteStream.close();
                dataStream.close();
            }
            catch(Exception exception0){}
        }
    }

    /**
     * Restores both flag arrays from record 4, one pair per car. A short record leaves the later
     * cars at their current values.
     */
    public void loadFlags()
    {
        byte[] data = loadBytes( 4 );
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream( byteStream );
            for( int i = 0 ; i < enabledFlags.length ; i++ )
            {
                enabledFlags[i] = dataStream.readByte();
                hiddenFlags[i] = dataStream.readByte();
            }
        }
        catch(Exception exception1){}
        finally
        {
            try{byteStream.close();dataStream.close();}catch(Exception exception1){}
        }
    }

    /**
     * Writes record 2 as six pairs of 4-byte ints, 48 bytes, in the pair order loadTimes expects.
     */
    public void saveTimes()
    {
        ByteArrayOutputStream byteStream = null;
        DataOutputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayOutputStream();
            dataStream = new DataOutputStream( byteStream );
            for( int i = 0 ; i < carStats.length ; i++ )
            {
                dataStream.writeInt( carStats[i][0] );
                dataStream.writeInt( carStats[i][1] );
            }
            saveBytes( byteStream.toByteArray(), 2 );
        }
        catch(Exception exception0)
        {}
        finally
        {
            try
            {
                byteStream.close();
                dataStream.close();
            }
            catch(Exception exception0){}
        }
    }

    /**
     * Reloads carStats from record 2. Any read error is swallowed and leaves the remaining pairs
     * unchanged.
     */
    public void loadTimes()
    {
        byte[] data = loadBytes( 2 );
        ByteArrayInputStream byteStream = null;
        DataInputStream dataStream = null;
        try
        {
            byteStream = new ByteArrayInputStream(data);
            dataStream = new DataInputStream( byteStream );
            for( int i = 0 ; i < carStats.length ; i++ )
            {
                carStats[i][0] = dataStream.readInt();
                carStats[i][1] = dataStream.readInt();
            }
        }
        catch(Exception exception1){}
        finally
        {
            try{byteStream.close();dataStream.close();}catch(Exception exception1){}
        }
    }

    /**
     * Draws a white text box with cut corners and up to visibleRows labels. isMenu moves the rows
     * down three font heights to leave room for a header sprite. The caller must keep scrollOffset
     * + rows within labels.length, since labels[i + scrollOffset] is read without checks.
     */
    public void paintList( Graphics g, boolean isMenu )
    {
        int realRows = visibleRows;
        int k = 0;
        // fewer labels than rows: shrink the box from the top
        if( labels.length < visibleRows )
        {
            realRows = labels.length;
            // k moves the top edge down by the unused rows. Example: visibleRows 5, three labels
            // and a 14-pixel font give k = 28, so the box starts 28 pixels lower and draws three
            // rows.
            k = (visibleRows - labels.length) * font.getHeight();
        }
        if( modal )
        {
            if( isMenu )
            {
                // In menu mode the whole scene is repainted under the frame first, because the
                // frame is drawn only once per modal pass.
                paintPieces( g );
                drawCars( g );
                drawStatusPanel( g );
                drawRankIcon( g );
                drawItemSlot( g );
                drawProgressBar( g );
                drawLapCounter( g );
            }
            // frame corners
            cellIndex[27] = 0;
            // Slot 27 is rewritten before each drawTile call with a new cell index (0, 1, 3, 2)
            // and corner position, so one slot draws all four corners. The top corners follow k,
            // and the bottom ones stay at y 118.
            spriteX[27] = 5;
            spriteY[27] = (short)( 5 + k );
            drawTile( g, 27 );
            cellIndex[27] = 1;
            spriteX[27] = 164;
            spriteY[27] = (short)( 5 + k );
            drawTile( g, 27 );
            cellIndex[27] = 3;
            spriteX[27] = 5;
            spriteY[27] = 118;
            drawTile( g, 27 );
            cellIndex[27] = 2;
            spriteX[27] = 164;
            spriteY[27] = 118;
            drawTile( g, 27 );
            g.setColor( 0 );
            // These lines join the corner tiles into the box border. The top and side lines start
            // at k so they match the shortened box.
            g.drawLine( 12, 5 + k, 164, 5 + k );
            g.drawLine( 12, 124, 164, 124 );
            g.drawLine( 5, 12 + k, 5, 117 );
            g.drawLine( 170, 12 + k, 170, 117 );
            cellIndex[29] = 0;
            spriteX[29] = 91;
            spriteY[29] = 123;
            drawTile( g, 29 );
            // The tile of slot 35 uses chosenStage as its cell index. chosenStage starts at -1, so
            // it should be set before a modal paint.
            cellIndex[35] = chosenStage;
            spriteX[35] = 91;
            spriteY[35] = 123;
            drawTile( g, 35 );
            cellIndex[28] = 0;
            spriteX[28] = 111;
            spriteY[28] = 124;
            drawTile( g, 28 );
            // Clearing modal here makes later calls skip the frame and scenery and fill only the
            // interior.
            modal = false;
        }
        g.setColor( 0xffffff );
        // Two overlapping rectangles, one narrower and taller and one wider and shorter, fill the
        // interior while leaving the four corner tiles visible.
        g.fillRect( 12, 6 + k, 152, 118 - k );
        g.fillRect( 6, 12 + k, 164, 106 - k );
        g.setColor( 0 );
        if( isMenu )
        {
            // The header sprite is centred in a 32-pixel cell. Entries 1 and 2 of its five-value
            // trackData record are each subtracted from 32 and halved. Example: a value of 20
            // gives an offset of 6.
            int posX = (32 - trackData[carSpecs[0][2] * 5 + 1]) / 2;
            int posY = (32 - trackData[carSpecs[0][2] * 5 + 2]) / 2;
            cellIndex[carSpecs[0][2]] = (byte)carSpecs[0][3];
            spriteX[carSpecs[0][2]] = (short)( 12 + posX );
            spriteY[carSpecs[0][2]] = (short)( 12 + posY + k );
            drawTile( g, carSpecs[0][2] );
            g.drawString( null, 49, 12 + ((32 - font.getHeight()) / 2) + k, 20 );
        }
        // scroll arrows
        if( scrollable && scrollOffset > 0 )
        {
            // An up arrow is drawn as four stacked lines of widths 7, 5, 3 and 1 pixels. It shows
            // when rows are scrolled off the top.
            g.drawLine( 162, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) + 3, 168, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) + 3 );
            g.drawLine( 163, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) + 2, 167, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) + 2 );
            g.drawLine( 164, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) + 1, 166, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) + 1 );
            g.drawLine( 165, 12 + font.getHeight() * ( isMenu ? 3 : 0 ), 165, 12 + font.getHeight() * ( isMenu ? 3 : 0 ) );
        }
        if( scrollable && labels.length - scrollOffset > visibleRows )
        {
            // The matching down arrow sits at the bottom of the visible rows. It shows only when
            // labels.length - scrollOffset is greater than visibleRows, meaning more labels lie
            // below.
            g.drawLine( 162, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) - 3, 168, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) - 3 );
            g.drawLine( 163, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) - 2, 167, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) - 2 );
            g.drawLine( 164, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) - 1, 166, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) - 1 );
            g.drawLine( 165, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ), 165, 5 + font.getHeight() * ( ( isMenu ? 3 : 0 ) + visibleRows ) );
        }
        // realRows, not visibleRows, limits the loop, so a short label list never reads past its
        // end.
        for( int i = 0 ; i < realRows ; i++ )
            g.drawString( labels[i + scrollOffset], 12, 12 + font.getHeight() * ( i + ( isMenu ? 3 : 0 ) ) + k, Graphics.TOP | Graphics.LEFT );
    }

    public TownsmenRacing()
    {
        System.out.println( "Compiled on 05-04-2006" );
        // Each table holds one row per entry, and each form built below has exactly six blocks
        // from its table.
        group1Ids = new short[][]
        {
            {117, 118, 0},
            {151, 152, 1},
            {8, 9, 2},
            {30, 31, 3},
            {81, 82, 4},
            {76, 77, 5}
        };
        group2Ids = new short[][]
        {
            {160, 166},
            {161, 167},
            {162, 168},
            {163, 169},
            {164, 170},
            {165, 171}
        };
        boostTable = new short[][]
        {
            {136, 142},
            {137, 143},
            {138, 144},
            {139, 145},
            {140, 146},
            {141, 147}
        };
        crashTable = new short[][]
        {
            {87, 93},
            {88, 94},
            {89, 95},
            {90, 96},
            {91, 97},
            {92, 98}
        };
        // Shared tile slots for drawTile. Slot numbers such as 27, 28, 29 and 35 in paintList must
        // stay below 60.
        cellIndex = new byte[60];
        spriteX = new short[60];
        spriteY = new short[60];
        // The language must be loaded before any getText call that follows.
        initLocale();
        titleText = getText( 106 );
        messageText = getText( 121 ) + " " + getText( 59 );
        helpLabel = getText( 121 ) + " " + getText( 64 );
        aboutLabel = getText( 109 );
        screenId = -1;
        bestScore = -1;
        activeSprites = new Vector();
        cachedItems = new Vector();
        enabled = loadBooleans( 1, 2 );
        // Turns light 0 to level 0 through the Nokia DeviceControl API. A failure only prints a
        // stack trace and does not stop construction.
        try{DeviceControl.setLights( 0, 0 );}catch(Exception e){e.printStackTrace();}
        initSounds( screenId );

        // Each of the four forms is a heading text followed by six blocks. Every block holds a
        // blank-line spacer, a title and a description, taken from the matching table row.
        mainForm = new Form( getText( 107 ) );
        mainForm.append( getText( 40 ) );
        for( int i = 0 ; i < 6 ; i++ )
        {
            mainForm.append( " \n \n" );
            mainForm.append( getText( group1Ids[i][0] ) );
            mainForm.append( "\n" + getText( group1Ids[i][1] ) );
        }
        // One BACK command is shared by all four forms, and each form reports to this MIDlet as
        // its listener.
        backCommand = new Command( getText( 6 ), Command.BACK, 0 );
        mainForm.addCommand( backCommand );
        mainForm.setCommandListener( this );

        driverForm = new Form( getText( 159 ) );
        driverForm.append( getText( 45 ) );
        for( int i = 0 ; i < 6 ; i++ )
        {
            driverForm.append( " \n \n" );
            driverForm.append( getText( group2Ids[i][0] ) );
            driverForm.append( "\n" + getText( group2Ids[i][1] ) );
        }
        driverForm.addCommand( backCommand );
        driverForm.setCommandListener( this );

        helpForm = new Form( getText( 135 ) );
        helpForm.append( getText( 43 ) );
        for( int i = 0 ; i < 6 ; i++ )
        {
            helpForm.append( " \n \n" );
            helpForm.append( getText( boostTable[i][0] ) );
            helpForm.append( "\n" + getText( boostTable[i][1] ) );
        }
        helpForm.addCommand( backCommand );
        helpForm.setCommandListener( this );

        rankForm = new Form( getText( 86 ) );
        rankForm.append( getText( 38 ) );
        for( int i = 0 ; i < 6 ; i++ )
        {
            rankForm.append( " \n \n" );
            rankForm.append( getText( crashTable[i][0] ) );
            rankForm.append( "\n" + getText( crashTable[i][1] ) );
        }
        rankForm.addCommand( backCommand );
        rankForm.setCommandListener( this );
        font = Font.getDefaultFont();
        // Saved flags and totals replace the defaults only when their records exist. On a first
        // run the built-in defaults stay.
        if( storageExists( 4 ) )
            loadFlags();
        if( storageExists( 2 ) )
            loadTimes();
    }

    public void initLocale()
    {
        // The default language is loaded first, then the one picked from the uppercased device
        // locale. A null locale is passed on unchanged.
        loadLanguage( defaultLanguage() );
        String property = System.getProperty( "microedition.locale" );
        if( property != null )
            property = property.toUpperCase();
        loadLanguage( languageIndex( property ) );
    }

    /**
     * Builds or reuses the Displayable for screenId and fills it per screen. It then restores a
     * remembered list selection where wanted, shows the result, and starts any helper thread after
     * the display has switched.
     */
    private void enterState()
    {
        Object        stateObject = null;
        Thread        starter     = null;
        // With hasFlag set, the screen number is forced to 13. The single RaceCanvas is created
        // and started only once; later entries just mark it for redraw.
        if( hasFlag )
        {
            starter = new RaceStarter( this );
            screenId = 13;
            if( loop == null )
            {
                loop = (RaceCanvas)(Object)createScreen( screenId );
                loop.startLoop( true, true );
            }
            else
                loop.needsRedraw = true;
            stateObject = loop;
        }
        else
        {
            // Screen 11 is skipped here because its case below reuses loop and does not create a
            // new screen.
            if( screenId != 11 )
                stateObject = createScreen( screenId );
        }
        switch( screenId )
        {
            case 1:
                iconLoaded = true;
                try
                {
                    backdrop = Image.createImage( "/icon90.png" );
                }
                catch(Exception exception1){}
                ((RaceCanvas)stateObject).startLoop( true, true );
                break;
            case 2:
                iconLoaded = true;
                try
                {
                    backdrop = Image.createImage( "/icon91.png" );
                }
                catch(Exception exception4){}
                ((RaceCanvas)stateObject).startLoop( true, true );
                playSound( 0 );
                break;
            case 4:
                // Entering screen 4 resets carStates to a fresh 4x2 array of zeros and clears the
                // active sprite list.
                carStates = new byte[4][2];
                if(activeSprites != null)
                    activeSprites.removeAllElements();
                break;
            case 5:
                {
                    infoForm.append(" \n \n");
                    if( storageExists( 2 ) )
                    {
                        loadTimes();
                        // Each car's ratio is scaled into a four-digit value. Example: a dividend
                        // of 5 over a divisor of 2 gives 1000 + 500/2 = 1250. A zero divisor gives
                        // 1000, which is shown as 0,00 and avoids a division by zero.
                        int[] indexes = new int[6];
                        for( int i = 0 ; i < indexes.length ; i++ )
                            if( carStats[i][0] != 0 )
                                indexes[i] = 1000 + carStats[i][1] * 100 / carStats[i][0];
                            else
                                indexes[i] = 1000;
                        // indexList starts as 0..5 and is passed to sortIndexes along with the
                        // values. The loop below reads indexList[i] as the car behind indexes[i].
                        int[] indexList = new int[6];
                        for( int i = 0 ; i < indexList.length ; i++ )
                            indexList[i] = i;
                        sortIndexes( indexes, indexList );
                        int rank = 1;
                        // highest ratio first; digits 1..3 of the value give the ratio as x,xx
                        for( int i = indexes.length - 1 ; i >= 0 ; i-- )
                        {
                            if( enabledFlags[indexList[i]] == 0 )
                                continue;
                            String strVal = "" + indexes[i];
                            // The leading 1 of the four-digit value is dropped. Example: "1250"
                            // shows as 2,50.
                            char temparr[] = strVal.toCharArray();
                            infoForm.append( " " + ( rank ) + ". " + getText( group1Ids[indexList[i]][0] ) +
                                             "\n  " + getText( 116 ) + ": " + carStats[indexList[i]][1] +
                                             "\n  " + getText( 123 ) + ": " + carStats[indexList[i]][0] +
                                             "\n  " + getText( 5 ) + ": " +
                                             temparr[1] + "," + temparr[2] + temparr[3] + "\n\n" );
                            rank++;
                        }
                    }
                    else
                    {
                        // With no stored record, every enabled car is listed in table order with
                        // zero totals.
                        int rank = 1;
                        for( int i = 0 ; i < carStats.length ; i++ )
                        {
                            if( enabledFlags[i] == 0 )
                                continue;
                            infoForm.append( " " + ( rank ) + ". " + getText( group1Ids[i][0] ) +
                                             "\n  " + getText( 116 ) + ": 0" +
                                             "\n  " + getText( 123 ) + ": 0" +
                                             "\n  " + getText( 5 ) + ": 0,00\n\n" );
                            rank++;
                        }
                    }
                    break;
                }
            case 6:
                // The list's check marks start from the shared enabled array. exitState copies
                // them back.
                menuList.setSelectedFlags( enabled );
                break;
            case 8:
                {
                    char datearr[] = "05-04-2006".toCharArray();
                    StringItem aboutMsg = new StringItem(null, "(c) 20" + datearr[8] + datearr[9] + ",\n" + getText( 184 ) + "\n" + getText( 3 ) + "\n" + getAppProperty( "MIDlet-Version" ));
                    infoForm.append( aboutMsg );
                    break;
                }
            case 11:
                // Clearing cachedData here also makes exitState call initLocale when this screen
                // is left.
                if( bestScore == 1 || bestScore == 9 || bestScore == 2 )
                {
                    cachedData = null;
                    System.gc();
                }
                if( loop == null )
                {
                    loop = (RaceCanvas)(Object)createScreen( screenId );
                    loop.startLoop( true, true );
                }
                else
                {
                    paused = false;
                    loop.needsRedraw = true;
                }
                paused = false;
                stateObject = loop;
                if( bestScore != 2 ) {}
                break;
            case 18:
                if( !altLayout )
                {
                    carStates = new byte[4][2];
                    menuList.setTitle( getText( 157 ) );
                }
                break;
            case 21:
                for( int i = 0 ; i < 10 ; i++ )
                {
                    // Ten entries, text ids 18 to 27, are appended. Every entry records 18 in
                    // listIds.
                    menuList.append( getText( 18 + i ), null );
                    listIds.addElement( new Integer( 18 ) );
                }
                break;
            case 24:
                String text = getText( 123 ) + "\n" +
                              "\n" + getText( 54 ) + ", " + getText( 72 ) + ", " + getText( 64 ) + ": " + getText( 52 ) +
                              "\n" + getText( 60 ) + ", " + getText( 62 ) + ": " + getText( 153 ) +
                              "\n" + getText( 66 ) + ", " + getText( 68 ) + ": " + getText( 150 ) +
                              "\n" + getText( 59 ) + ": " + getText( 106 ) + " / " + getText( 15 ) +
                              "\n" + getText( 73 ) + ": " + getText( 14 ) +
                              "\n\n" +
                              "\n" + getText( 17 ) +
                              "\n" +
                              "\n" + getText( 56 ) + ", " + getText( 63 ) + ", " + getText( 57 ) + ", " + getText( 65 ) + ", " + getText( 58 ) + ", " + getText( 61 ) + ", " + getText( 55 ) + ", " + getText( 67 ) + ": " + getText( 28 ) +
                              "\n\n" +
                              "\n" + getText( 2 ) +
                              "\n" +
                              "\n" + getText( 56 ) + ", " + getText( 63 ) + ": " + getText( 79 ) +
                              "\n" + getText( 57 ) + ", " + getText( 65 ) + ": " + getText( 80 ) +
                              "\n" + getText( 58 ) + ", " + getText( 61 ) + ": " + getText( 1 ) +
                              "\n" + getText( 55 ) + ", " + getText( 67 ) + ": " + getText( 7 ) +
                              "\n\n" +
                              "\n" + getText( 78 ) +
                              "\n" +
                              "\n" + getText( 56 ) + ", " + getText( 63 ) + ": " + getText( 128 ) +
                              "\n" + getText( 57 ) + ", " + getText( 65 ) + ": " + getText( 129 ) +
                              "\n" + getText( 58 ) + ", " + getText( 61 ) + ": " + getText( 130 ) +
                              "\n" + getText( 55 ) + ", " + getText( 67 ) + ": " + getText( 127 ) +
                              "\n" + getText( 54 ) + ", " + getText( 72 ) + ", " + getText( 64 ) + ": " + getText( 126 ) +
                              "\n" + getText( 73 ) + ": " + getText( 14 );
                infoForm.append( text );
                break;
            case 26:
                // Cases 26 to 29 show the forms built in the constructor and do not build new
                // ones.
                stateObject = mainForm;
                break;
            case 27:
                stateObject = driverForm;
                break;
            case 28:
                stateObject = helpForm;
                break;
            case 29:
                stateObject = rankForm;
                break;
            case 31:
                String msg = getText( 30 ) + " - " + getText( 175 ) +
                             "\n" + getText( 81 ) + " - " + getText( 176 ) +
                             "\n" + getText( 76 ) + " - " + getText( 177 ) +
                             "\n" + getText( 160 ) + " - " + getText( 178 ) +
                             "\n" + getText( 161 ) + " - " + getText( 179 ) +
                             "\n" + getText( 162 ) + " - " + getText( 180 ) +
                             "\n" + getText( 163 ) + " - " + getText( 181 ) +
                             "\n" + getText( 164 ) + " - " + getText( 182 ) +
                             "\n" + getText( 165 ) + " - " + getText( 183 );
                infoForm.append( " \n \n" + msg);
                break;
            default:
                break;
        }
        if( stateObject != null )
        {
            // The upper nibble of currentId set to 1 marks a list whose selection is remembered.
            // The saved index is clamped to the last entry. Example: a saved 7 on a five-item list
            // selects 4.
            if( (stateObject instanceof List) && (( currentId >> 4 ) & 0xf) == 1 )
                if( ((List)stateObject).size() > 0 )
                {
                    int selected = readSlot( screenId );
                    if( selected >= ((List)stateObject).size() )
                        selected = ((List)stateObject).size() - 1;
                    try
                    {
                        ((List)stateObject).setSelectedIndex( selected, true );
                    }
                    catch(Exception exception7){}
                }
            Display.getDisplay( this ).setCurrent( (Displayable)stateObject );
            currentScreen = (Displayable)stateObject;
        }
        if( starter != null )
            starter.start();
        System.gc();
        // DelayedStart is started on entering screen 4. isLoading keeps this instance from
        // starting it a second time.
        if( !isLoading && screenId == 4 )
        {
            isLoading = true;
            (new DelayedStart( this )).start();
        }
    }

    /**
     * Tears down the current screen by its number, then frees the form or list kept for the low
     * nibble of currentId. That nibble is 1 for infoForm and 2 for menuList.
     */
    private void exitState()
    {
        switch( screenId )
        {
            case 1:
            case 2:
                System.gc();
                break;
            case 6:
                {
                    // The list's check marks are read into enabled and saved. Element 0 false
                    // stops every sound straight away.
                    menuList.getSelectedFlags( enabled );
                    if( !enabled[0] )
                        stopAllSounds();
                    saveBooleans( enabled, 1 );
                    break;
                }
            case 11:
                if( cachedData == null )
                    initLocale();
                stopAllSounds();
                break;
            default:
                break;
        }
        // Low nibble 1 empties infoForm and entries and drops them. Low nibble 2 drops the list,
        // first storing its selection when the upper nibble is 1, so enterState can restore it.
        switch( currentId & 15 )
        {
            case 1:
                if( entries != null )
                {
                    entries.removeAllElements();
                    entries.trimToSize();
                }
                if( infoForm != null )
                {
                    int  itemCount = infoForm.size();
                    // Deleting index 0 itemCount times removes every item, since the later items
                    // shift down after each delete.
                    for( int i = 0 ; i < itemCount ; i++ )
                        infoForm.delete( 0 );
                    infoForm.setTitle( null );
                }
                entries = null;
                infoForm = null;
                break;
            case 2:
                if( menuList != null && (( currentId >> 4 ) & 0xf) == 1 )
                    storeSlot( screenId, menuList.getSelectedIndex() );
                menuList = null;
                listIds = null;
                break;
            default:
                break;
        }
    }

}
