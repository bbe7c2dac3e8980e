/*
 * Holds static state for a Java ME MIDlet, with helpers that paint one screen, build small id
 * lists, wrap text into lines and save or load settings. buildSteps(mode) fills steps with (value,
 * -1) pairs chosen by how many indices playerCar.a_5 uses, with buildItemList() building listItems
 * from the unused ones. setBarActions(screen) picks the id list barActions, and setHelpText(textId)
 * wraps text into wrappedLines and tipLines with wrapText(String,Font,int) and works out how many
 * lines fit. The pairs saveChampionship/loadChampionship, saveUnlocks/loadUnlocks and
 * saveStats/loadStats write and read fixed-order records for slots 3, 4 and 2, so each reader must
 * take fields in exactly the order its writer wrote them.
 */
package unnamed;

import a.j;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The members here are static, so every helper reads and writes the same shared fields whatever
 * instance is running.
 */
public class TownsmenRacing extends MIDlet implements CommandListener {
    //Vectors
    private static Vector selections;
    private static Vector screenStack;
    private static Vector listTargets;
    /**
     * Six rows of six bytes whose column 3 runs 0 to 5, one per entry of the six-entry arrays
     * racerUnlocked and k_4; d() and setBarActions(5) read column 3 of row selectedRacer.
     */
    public static byte racerData[][] = {{2,2,2,0,0,10}, {1,3,2,1,0,10}, {3,1,2,2,0,10}, {1,2,3,3,0,10}, {2,3,1,4,0,10}, {3,3,3,5,0,10}};
    public static short d[][] = {{87,93}, {88,94}, {89,95}, {90,96}, {91,97}, {92,98}};
    /**
     * spriteFrame, spriteX and spriteY are parallel 60-entry arrays indexed by the same slot; d()
     * fills slots 58 and 30 with a byte, an x and a y before passing the slot number to
     * drawSprite(g,slot).
     */
    public static byte spriteFrame[] = new byte[60];
    public static short spriteX[] = new short[60];
    public static short spriteY[] = new short[60];
    public static int trackLength;
    public static int tick=0;
    public static int visibleRight = 192;
    public static int visibleTop = -64;
    public static int visibleBottom = 191;
    public static int indicatorBlink = 4;
    private static String loadingText;
    public static int racerCursor = 0;
    public static byte stepsMode = 0;
    public static int listSize = 0;
    /**
     * Built by buildItemList(): the indices 0 to 5 absent from playerCar.a_5, with 20 added where
     * k_4 flags the index, so any value above 19 marks a flagged entry; its length is listSize.
     */
    public static byte listItems[];
    private static int messageX1 = 0;
    private static int messageX2 = 0;
    public static String message;
    /**
     * Rebuilt by setBarActions(int), which also resets barCursor to 0.
     */
    public static int barActions[] = null;
    public static int barCursor = 0;
    /**
     * Holds (value, -1) pairs set by setDefaultSteps(int) and buildSteps(int), with stepIndex set
     * alongside.
     */
    public static byte steps[] = null;
    public static int stepIndex = 0;
    public static String wrappedLines[];
    public static int lineCount;
    public static int fittingLines;
    public static boolean helpShown = false;
    public static String tipLines[];
    public static int linesPerPage = 0;
    public static int scrollOffset = 0;
    public static boolean scrollable = false;
    public static int G = 0;
    public static boolean needsRedraw = false;
    /**
     * These start at -1 for unset; selectedRacer must be 0 to 5 before d() or setBarActions(5)
     * index racerData with it, or an ArrayIndexOutOfBoundsException follows.
     */
    public static byte selectedRacer = -1;
    public static byte heldItem1 = -1;
    public static byte heldItem2 = -1;
    public static byte savedItem1 = -1;
    public static byte savedItem2 = -1;
    public static A playerCar;
    public static boolean o_3 = false;
    public static byte raceNumber;
    //Save data
    public static byte standings[][] = new byte[4][2];
    /**
     * Six int pairs; saveStats() writes them as 12 ints, 48 bytes.
     */
    public static int racerStats[][] = {{0,0}, {0,0}, {0,0}, {0,0,}, {0,0}, {0,0}};
    /**
     * racerUnlocked and k_4 are saved interleaved by saveUnlocks(), racerUnlocked[i] then k_4[i],
     * giving 12 bytes.
     */
    public static byte racerUnlocked[] = {1,1,1,0,0,0};
    public static byte k_4[] = {0,0,0,0,0,0};
    //UI resources
    public static Font font;
//-------------------------------------------------------------------
    public static void d(Graphics g, int first, int second, int color, int unused) {
        drawHeader(g,first,second);
        g.setColor(color);
        // The fill runs from y = font height + 4, 128 wide and 127 high, over whatever
        // drawHeader(g,first,second) drew.
        g.fillRect(0,font.getHeight()+4,128,127);
        // Integer division throughout; for a 12-pixel font it gives (87-16-10)/2 = 30, then 30 +
        // 16 + 6 - 17/2 = 44.
        int y = (87-(font.getHeight()+4)-10)/2 + (font.getHeight()+4) + 6 - (font.getHeight()+5)/2;
        drawRacerCar(g,35,playerCar.d,0,y);
        drawParts(g,0,y);
        // Together the two steps move y down by 14, e.g. 44 to 58, the row that slots 58 and 30
        // share.
        y -= 8;
        y+=22;
        spriteFrame[58] = 0;
        spriteX[58] = 76;
        spriteY[58] = (short)y;
        drawSprite(g,58);
        // Slot 30 carries column 3 of row selectedRacer, so selectedRacer must already be valid
        // here.
        spriteFrame[30] = racerData[selectedRacer][3];
        spriteX[30] = 78;
        spriteY[30] = (short)y;
        drawSprite(g,30);
        drawBar(g);
        g.setColor(0xffffff);
        // The text row is 117 minus font height minus 2, e.g. 103 for a 12-pixel font.
        drawScrollingText (g, message, messageX1, messageX2, 117-font.getHeight()-2, 1, true);
        // helpShown is cleared by setBarActions(int) each time a new list is built, so this branch
        // runs only after other code sets it again.
        if (helpShown) {
            needsRedraw = true;
            drawTextList(g,false);
        }
    }
//-------------------------------------------------------------------
    //Utility functions
    //Counts entries of listItems stored with the +20 offset
    private static int countFlaggedItems() {
        // listItems must have been built by buildItemList() first, or this throws
        // NullPointerException; the result is 0 to listItems.length.
        int count=0;
        for (int i=0; i<listItems.length; i++) {
            if (listItems[i]>19) {
                count++;
            }
        }
        return count;
    }
//-------------------------------------------------------------------
    //Counts entries of playerCar.a_5 that are set
    private static int countHeldItems() {
        // Entries of -1 count as unset.
        int count=0;
        for (int i=0; i<playerCar.a_5.length; i++) {
            if (playerCar.a_5[i]!=-1) {
                count++;
            }
        }
        return count;
    }
//-------------------------------------------------------------------
    //Fills listItems with the indices not used in playerCar.a_5 (+20 where k_4 is set)
    private static void buildItemList() {
        int index=0;
        // Each entry of playerCar.a_5 that isn't -1 must be 0 to 5 to index used; listSize drops by
        // one per set entry.
        byte used[] = {0,0,0,0,0,0};
        listSize = 6;
        for (int i=0; i<playerCar.a_5.length; i++) {
            if (playerCar.a_5[i]!=-1) {
                used[playerCar.a_5[i]]=1;
                listSize--;
            }
        }
        listItems = new byte[listSize];
        for (int i=0; i<used.length; i++) {
            if (used[i]!=1) {
                // Example: a_5 = {2,-1,4} with k_4[3] = 1 gives listSize = 4 and listItems =
                // {0,1,23,5}.
                if (k_4[i]==1) {
                    listItems[index]=(byte)(i+20);
                } else {
                    listItems[index]=(byte)i;
                }
                index++;
            }
        }
    }
//-------------------------------------------------------------------
    public static void setDefaultSteps(int mode) {
        // The mode argument is not read; the result is always {3,-1,4,-1} with stepIndex at 0.
        steps = new byte[4];
        steps[0] = 3;
        steps[1] = -1;
        steps[2] = 4;
        steps[3] = -1;
        stepIndex=0;
    }
//-------------------------------------------------------------------
    public static void buildSteps(int mode) {
        int count,firstCount;
        steps = null;
        // stepsMode keeps the mode so setBarActions(4) can later choose its list from it.
        stepsMode = (byte)mode;
        if (mode==1) {
            buildItemList();
            // The size depends on buildItemList() having just run, since countFlaggedItems() reads
            // its output; e.g. one set entry and two unflagged-or-flagged listItems values over 19
            // give 10.
            if (countHeldItems()<2 && countFlaggedItems()>1) {
                count=10;
            } else if (countHeldItems()<3 && countFlaggedItems()<=1) {
                count=8;
            } else {
                count=4;
            }
            steps = new byte[count];
            // Even slots 0, 2 and 4 get 3, 4 and 5, later even slots get 5, odd slots get -1; a
            // count of 10 yields {3,-1,4,-1,5,-1,5,-1,5,-1} and 4 yields {3,-1,4,-1}.
            for (int i=0; i<steps.length-1; i+=2) {
                if (i<5) {
                    steps[i] = (byte)(3+i/2);
                    steps[i+1] = -1;
                } else {
                    steps[i]=5;
                    steps[i+1] = -1;
                }
            }
            stepIndex=2;
        } else if (mode==3 || mode==2) {
            firstCount=0;
            count=0;
            if (mode==2) {
                buildItemList();
                if (countHeldItems()<2 && countFlaggedItems()>1) {
                    firstCount+=6;
                } else if (countHeldItems()<3 && countFlaggedItems()<=1) {
                     firstCount+=4;
                }
            } else {
                // Example: with B.a_5 and B.c set but B.b_3 at -1, the array has length 6 and
                // holds {4,-1,6,-1,7,-1}.
                if (B.a_5!=-1) firstCount+=2;
                if (B.b_3!=-1) firstCount+=2;
                if (B.c!=-1) count+=2;
            }
            steps = new byte[2+(firstCount+count)];
            steps[0] = 4;
            steps[1] = -1;
            for (int i=2; i<2+firstCount; i+=2) {
                if (mode==3)
                    steps[i] = 6;
                else
                    steps[i] = 5;
                steps[i+1] = -1;
            }
            if (mode==3) {
                for (int i=2+firstCount; i<2+firstCount+count; i+=2) {
                    steps[i] = 7;
                    steps[i+1] = -1;
                }
            }
            stepIndex = 0;
        }
    }
//-------------------------------------------------------------------
    public static void setBarActions(int screen) {
        // Any screen outside 3 to 7, or screen 4 with stepsMode not 1, 2 or 3, leaves barActions
        // null, and barCursor is still reset.
        helpShown = false;
        barActions = null;
        switch (screen) {
            case 3:
                barActions = new int[5];
                barActions[0] = 1;
                barActions[1] = 3;
                barActions[2] = 4;
                barActions[3] = 0;
                barActions[4] = 2;
            break;
            case 4:
                if (stepsMode==1 || stepsMode==2) {
                    barActions = new int[4];
                    barActions[0] = 5;
                    barActions[1] = 6;
                    barActions[2] = 0;
                    barActions[3] = 2;
                } else if (stepsMode==3) {
                    barActions = new int[2];
                    barActions[0] = 1;
                    barActions[1] = 2;
                }
            break;
            case 5:
                // Counts flagged k_4 entries other than the index in racerData[selectedRacer][3].
                int count = 0;
                for (int i=0; i<k_4.length; i++) {
                    if (k_4[i]==1 && racerData[selectedRacer][3]!=i) {
                        count++;
                    }
                }
                // The five-entry list is used when heldItem1 and heldItem2 are both set, when
                // nothing is flagged and heldItem1 is unset, or when one is flagged with only
                // heldItem1 set; otherwise id 1 is put in front, e.g. two flagged with heldItem2
                // unset gives six entries.
                if ((heldItem1!=-1 && heldItem2!=-1) || (count==0 && heldItem1==-1) || (count==1 && heldItem1!=-1 && heldItem2==-1)) {
                    barActions = new int[5];
                    barActions[0] = 5;
                    barActions[1] = 3;
                    barActions[2] = 4;
                    barActions[3] = 0;
                    barActions[4] = 2;
                } else {
                    barActions = new int[6];
                    barActions[0] = 1;
                    barActions[1] = 5;
                    barActions[2] = 3;
                    barActions[3] = 4;
                    barActions[4] = 0;
                    barActions[5] = 2;
                }
            break;
            case 6:
                barActions = new int[2];
                barActions[0] = 1;
                barActions[1] = 2;
            break;
            case 7:
                barActions = new int[2];
                barActions[0] = 1;
                barActions[1] = 2;
            break;
        }
        barCursor = 0;
    }
//-------------------------------------------------------------------
    //Text
    public static void setHelpText(int textId) {
        // Text 41 joins nine "a - b" lines with '\n' so the wrapper ends a line at each.
        if (textId==41) {
            wrappedLines = wrapText(getText(textId) + "\n\n" +
            getText(30) + " - " + getText(175) + "\n" + getText(81) + " - " + getText(176)+ "\n" + getText(76) 
            + " - " + getText(177)+ "\n" + getText(160)+ " - " + getText(178)+ "\n" + getText(161)+ " - " + getText(179)+ "\n" + getText(162)+ " - " + getText(180)+ "\n"
            + getText(163)+ " - " + getText(181)+ "\n" + getText(164)+ " - " + getText(182)+ "\n" + getText(165)+ " - " + getText(183), font, 110);
        } else {
            wrappedLines = wrapText(getText(textId),font,110);
        }
        tipLines = wrappedLines;
        // linesPerPage is how many lines fit in 118 pixels, 9 for a 12-pixel font; scrollable marks
        // text longer than that, and scrollOffset restarts at 0.
        linesPerPage = 118/font.getHeight();
        scrollOffset = 0;
        scrollable = false;
        if (tipLines.length>linesPerPage) {
            scrollable = true;
        }
        // For a 12-pixel font fittingLines = (127 - 16 - 10 - 6)/12 = 7; lineCount is the wrapped
        // line count.
        fittingLines = ((127-(font.getHeight()+4)-10)-6)/(font.getHeight()+0);
        font.getHeight();
        font.getHeight();
        lineCount = wrappedLines.length;
        if (lineCount>fittingLines) {
        }
    }
//-------------------------------------------------------------------
    //Wraps text into lines no wider than maxWidth
    public static String[] wrapText(String text, Font font, int maxWidth) {
        // A first pass sums all character widths and finds the widest one; null text leaves both
        // at 0.
        int totalWidth=0;
        int maxCharWidth=0;
        int widthSinceBreak=0;
        if (text==null) {
            totalWidth=0;
            maxCharWidth=0;
        } else {
            for (int i=0; i<text.length(); i++) {
                totalWidth+=font.charWidth(text.charAt(i));
                if (maxCharWidth<font.charWidth(text.charAt(i))) {
                    maxCharWidth=font.charWidth(text.charAt(i));
                }
            }
        }
        // Wrapping runs only if the widest character fits maxWidth and the text has width;
        // otherwise a one-element array holding a space comes back.
        if (maxWidth>=maxCharWidth && totalWidth!=0) {
            char breakChars[] = {'\n',' ',',','?','-',':',';','/','.','"','!'};
            // result collects the output with '\n' after each line and lines counts them, so the
            // final pass knows the array size.
            String result = "";
            int width = 0;
            // lastBreak is the newest break character that still fit (-1 for none), overflowAt a
            // break or final character met after overflowing, lastFitSpace the last index that
            // fit, and widthSinceBreak the width since lastBreak.
            int lastBreak = -1;
            int start = 0;
            int lines = 0;
            int end=0;
            int overflowAt=-1;
            int lastFitSpace=0;
            for (int i=0; i<text.length(); i++) {
                char ch = text.charAt(i);
                // A newline before the last character, on a line still within width, ends the line
                // there; a space right after it is skipped too.
                if (ch=='\n' && i!=text.length()-1 && width<=maxWidth) {
                    //Unconditional newline escape character
                    result = result + text.substring(start, i);
                    result = result + "\n";
                    lines++;
                    lastBreak=-1;
                    start=i+1;
                    if (text.charAt(i+1)==' ' && i+1!=text.length()-1) {
                        i+=2;
                        start=i;
                    }
                    // Width restarts with the first character of the new line.
                    width = font.charWidth(text.charAt(i));
                    if (width<=maxWidth && overflowAt==-1) {
                        lastFitSpace = i;
                    }
                } else {
                    width += font.charWidth(ch);
                    if (overflowAt==-1) {
                        widthSinceBreak += font.charWidth(text.charAt(i));
                    }
                    if (width<=maxWidth && overflowAt==-1) {
                        lastFitSpace = i;
                    }
                    if (width>maxWidth && i==text.length()-1) {
                        overflowAt = i;
                    }
                    // Example with 6-pixel characters, maxWidth 30 and "ab cdef": the space
                    // becomes lastBreak, width passes 30 at 'e' without a cut, then 'f' as last
                    // character sets overflowAt; widthSinceBreak is 24, so the cut falls after the
                    // space and the result is {"ab ", "cdef"}.
                    if (width>maxWidth*2 || (width>maxWidth && lastBreak==-1) || overflowAt!=-1) {
                        if (lastBreak!=-1) {
                            // A line that began at its break character is cut hard after the last
                            // index that fit.
                            if (start==lastBreak) {
                                end=lastFitSpace+1;
                                result = result + text.substring(start, end);
                                start=end;
                                i=end;
                            } else if (lastBreak<start) {
                                result = result + text.substring(lastBreak, start);
                                lastBreak++;
                            } else {
                                // A space at the overflow point need not fit, so its width is
                                // taken off.
                                if (overflowAt!=-1 && text.charAt(overflowAt)==' ' && widthSinceBreak-font.charWidth(' ')<=maxWidth)
                                    widthSinceBreak-=font.charWidth(' ');
                                // If the run since the break fits, the cut goes just after the
                                // break character so that run starts the next line; otherwise the
                                // run is cut at the last index that fit.
                                if (widthSinceBreak<=maxWidth) {
                                    end=lastBreak+1;
                                    result = result + text.substring(start, end);
                                    start=end;
                                    i=start;
                                } else {
                                    end=lastFitSpace+1;
                                    result = result + text.substring(start, end);
                                    start=end;
                                    i=start;
                                }
                            }
                            lastBreak=-1;
                            overflowAt=-1;
                            lastFitSpace=0;
                            widthSinceBreak=0;
                        } else {
                            // With no break character, the line ends before the current character,
                            // which opens the next line.
                            result = result + text.substring(start, i);
                            start=i;
                        }
                        // A space at the cut is dropped by starting the next line after it.
                        if (text.charAt(i)==' ' && i!=text.length()-1) {
                            start=i+1;
                            i++;
                        }
                        width = font.charWidth(text.charAt(i));
                        if (width<=maxWidth && overflowAt==-1) {
                            lastFitSpace = i;
                        }
                        result = result + "\n";
                        lines++;
                    }
                }
                if (i!=text.length()-1)
                    for (int j=0; j<breakChars.length; j++) if (text.charAt(i)==breakChars[j]) if(width<=maxWidth) {
                        if (text.charAt(i)=='\n')
                            lastBreak=i+1;
                        else
                            lastBreak=i;
                        widthSinceBreak=0;
                        overflowAt=-1;
                    } else if (lastBreak!=-1) {
                        overflowAt=i;
                    }
                // The last character closes the final line, so result always ends with '\n' and
                // lines counts that line.
                if (i==text.length()-1) {
                    result = result + text.substring(start, i+1);
                    lines++;
                    result = result + "\n";
                }
            }
            String wrapped[] = new String[lines];
            start=0;
            lines=0;
            for (int i=0; i<result.length(); i++) {
                // The bound check keeps any extra '\n' from writing past the array.
                if (result.charAt(i)=='\n' && lines<wrapped.length) {
                    wrapped[lines] = result.substring(start, i);
                    start=i+1;
                    lines++;
                }
            }
            return wrapped;
        } else {
            return new String[] {" "};
        }
    }
//-------------------------------------------------------------------
    public static void saveChampionship() {
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        try {
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            // The record is the flag as 1 or 0, raceNumber, savedItem1, savedItem2, then standings
            // row by row; any exception is swallowed, so a failed save reports nothing.
            out.writeByte(o_3 ? 1 : 0);
            out.writeByte(raceNumber);
            out.writeByte(savedItem1);
            out.writeByte(savedItem2);
            for (int i=0; i<standings.length; i++) {
                for (int j=0; j<standings[i].length; j++) {
                    out.writeByte(standings[i][j]);
                }
            }
            saveBytes(bytes.toByteArray(), 3);
        } catch (Exception e) {}
        finally {
            try {
                bytes.close();
                out.close();
            } catch (Exception e) {}
        }
    }
//-------------------------------------------------------------------
    public static void loadChampionship() {
        byte data[] = loadBytes(3);
        ByteArrayInputStream bytes = null;
        DataInputStream in = null;
        try {
            bytes = new ByteArrayInputStream(data);
            in = new DataInputStream(bytes);
            // Only a stored 1 gives true; if the record is short or missing, the caught exception
            // leaves fields read before it updated and the rest unchanged.
            o_3 = (in.readByte()==1);
            raceNumber = in.readByte();
            savedItem1 = in.readByte();
            savedItem2 = in.readByte();
            for (int j=0; j<standings.length; j++) {
                for (int k=0; k<standings[j].length; k++) {
                    standings[j][k] = in.readByte();
                }
            }
        } catch (Exception e) {}
        finally {
            try {
                bytes.close();
                in.close();
            } catch (Exception e) {}
        }
    }
//-------------------------------------------------------------------
    public static void saveUnlocks() {
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        try {
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            // Pairs are interleaved per index, so k_4[0] is the second byte.
            for (int i=0; i<racerUnlocked.length; i++) {
                out.writeByte(racerUnlocked[i]);
                out.writeByte(k_4[i]);
            }
            saveBytes(bytes.toByteArray(), 4);
        } catch (Exception e) {}
        finally {
            try {
                bytes.close();
                out.close();
            } catch (Exception e) {}
        }
    }
//-------------------------------------------------------------------
    public static void loadUnlocks() {
        byte data[] = loadBytes(4);
        ByteArrayInputStream bytes = null;
        DataInputStream in = null;
        try {
            bytes = new ByteArrayInputStream(data);
            in = new DataInputStream(bytes);
            // Must read in the same interleaved order saveUnlocks() wrote.
            for (int j=0; j<racerUnlocked.length; j++) {
                racerUnlocked[j] = in.readByte();
                k_4[j] = in.readByte();
            }
        } catch (Exception e) {}
        finally {
            try {
                bytes.close();
                in.close();
            } catch (Exception e) {}
        }
    }
//-------------------------------------------------------------------
    public static void saveStats() {
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        try {
            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            for (int i=0; i<racerStats.length; i++) {
                // writeInt stores each value as four big-endian bytes, so index i starts at byte
                // 8*i.
                out.writeInt(racerStats[i][0]);
                out.writeInt(racerStats[i][1]);
            }
            saveBytes(bytes.toByteArray(), 2);
        } catch (Exception e) {}
        finally {
            try {
                bytes.close();
                out.close();
            } catch (Exception e) {}
        }
    }
//-------------------------------------------------------------------
    public static void loadStats() {
        byte data[] = loadBytes(2);
        ByteArrayInputStream bytes = null;
        DataInputStream in = null;
        try {
            bytes = new ByteArrayInputStream(data);
            in = new DataInputStream(bytes);
            for (int j=0; j<racerStats.length; j++) {
                // A record shorter than 48 bytes stops at the caught exception, leaving the
                // remaining pairs as they were.
                racerStats[j][0] = in.readInt();
                racerStats[j][1] = in.readInt();
            }
        } catch (Exception e) {}
        finally {
            try {
                bytes.close();
                in.close();
            } catch (Exception e) {}
        }
    }
}
