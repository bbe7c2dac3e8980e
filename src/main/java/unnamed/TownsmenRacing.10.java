/*
 * Serves as the MIDlet entry point and holds static state that a key handler reads and changes.
 * handleMenuKey() takes the pending key code in pendingKey and acts on it. It moves the selection
 * barCursor around the actions in barActions, or steps stepIndex through two-byte entries of steps.
 * It can also toggle the view flag helpShown and scroll the offset scrollOffset over tipLines.
 * Every field is public or private static, so the handler's state is shared across all callers. The
 * constructor stores the instance in j.a_6, and startApp hands control to j.a_7.f().
 */
package unnamed;

import a.j;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener
{
    //<editor-fold defaultstate="collapsed" desc="Private fields">
    private static E gameCanvas;
    private static boolean busy;
    private static int nextState;
    private static Form form;
    /**
     * Starts at -1; the forward action calls soundManager.b(8) after a successful takeItem(1) only
     * while blinkSlot is still -1.
     */
    private static int blinkSlot = -1;
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Public fields">
    public static int gameState;
    public static int subState;
    public static G soundManager;
    public static byte[] languageData;
    /**
     * Six rows of two values; in each row the second value is the first plus 6, and the same holds
     * for d below.
     */
    public static short[][] c_2 = { {0x88,0x8E}, {0x89,0x8F}, {0x8A,0x90}, {0x8B,0x91}, {0x8C,0x92}, {0x8D,0x93}};
    public static short[][] d = { {0x57,0x5D}, {0x58,0x5E}, {0x59,0x5F}, {0x5A,0x60}, {0x5B,0x61}, {0x5C,0x62}};
    public static boolean drawn = false;
    public static int scrollX;
    public static int tick = 0;
    public static int visibleBottom = 191;
    public static int racerCount = 0;
    /**
     * Action ids for the selectable items, indexed by barCursor; 0 goes back, 1 and 6 go forward, 2
     * toggles helpShown, 3 and 4 act as scroll keys, 5 runs the subState-dependent step.
     */
    public static int [] barActions = null;
    public static int barCursor = 0;
    /**
     * Read in pairs: stepIndex always moves by 2, and steps[stepIndex] is the type that picks
     * scrolling, help text and step checks.
     */
    public static byte [] steps = null;
    public static int stepIndex = 0;
    public static boolean helpShown = false;
    public static String[] tipLines;
    public static int linesPerPage = 0;
    public static int scrollOffset = 0;
    public static boolean scrollable = false;
    public static byte savedItem1 = -1;
    public static byte savedItem2 = -1;
    public static int pendingKey;
    public static A playerCar;
    public static boolean championship = false;
    public static byte raceNumber;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Actions">
    public static void handleMenuKey()
    {
        // Several key codes map to each branch; the case labels list them.
        switch (pendingKey)
        {
            // activate the highlighted menu item
            case -5:
            case Canvas.KEY_NUM5:
            case 120:
                if (barActions[barCursor] == 5)
                {
                    // When subState is 4, savedItem1 and savedItem2 are copied into slots 1 and 2
                    // of playerCar.a_5 before setSubState(1) runs.
                    if (subState == 4)
                    {
                        playerCar.a_5[1] = savedItem1;
                        playerCar.a_5[2] = savedItem2;
                        setSubState(1);
                    }
                    else if (subState == 5)
                    {
                        setSubState(1);
                    }
                    soundManager.b(8);
                }
                else if (barActions[barCursor] == 1 || barActions[barCursor] == 6)
                {
                    // True while another pair follows; with length 6, stepIndex = 2 advances to 4,
                    // but stepIndex = 4 is the last pair and goes to the else branch.
                    if (stepIndex < steps.length - 2)
                    {
                        if (steps[stepIndex] == 5)
                        {
                            // A type-5 entry may block the step: if takeItem(1) fails, the method
                            // returns before drawn and pendingKey are cleared.
                            if (takeItem(1))
                            {
                                if (blinkSlot == -1)
                                {
                                    soundManager.b(8);
                                }
                            }
                            else
                            {
                                return;
                            }
                        }
                        else if (steps[stepIndex] != 3)
                        {
                            soundManager.b(8);
                        }
                        stepIndex += 2;

                        // setSubState receives the type byte of the entry just reached.
                        setSubState(steps[stepIndex]);
                    }
                    else
                    {
                        if (steps[stepIndex] == 5)
                        {
                            takeItem(1);
                            return;
                        }
                        soundManager.b(8);
                        // On the last entry, a raceNumber of 10 or more takes the deleteStore(3) /
                        // changeState(4) path; otherwise setSubState(1) runs.
                        if (raceNumber >= 10)
                        {
                            deleteStore(3);
                            gameCanvas.b_2 = false;
                            changeState(4);
                        }
                        else
                        {
                            setSubState(1);
                        }
                    }
                }
                else if (barActions[barCursor] == 0)
                {
                    // stepIndex is even, so this means the current entry is not the first pair; on
                    // the first pair, changeState(12) runs instead.
                    if (stepIndex > 1)
                    {
                        // The takeItem(-1) call for a type-5 entry is skipped when stepIndex is 2.
                        if (stepIndex >= 4 && steps[stepIndex] == 5)
                        {
                            takeItem(-1);
                        }
                        stepIndex -= 2;

                        setSubState(steps[stepIndex]);
                    }
                    else
                    {
                        changeState(12);
                    }
                    soundManager.b(8);
                }
                else if (barActions[barCursor] == 2)
                {
                    // The text is chosen only when helpShown turns on; turning it off just toggles
                    // back.
                    helpShown = !helpShown;
                    if (helpShown)
                    {
                        switch (steps[stepIndex])
                        {
                            case 3:
                                setHelpText(41);
                                break;
                            case 4:
                                // Type 4 picks between two m codes using championship.
                                if (!championship)
                                {
                                    setHelpText(39);
                                }
                                else
                                {
                                    setHelpText(42);
                                }
                                break;
                            case 5:
                                setHelpText(44);
                                break;
                            case 6:
                                setHelpText(47);
                                break;
                            case 7:
                                setHelpText(48);
                                break;
                            default:
                                break;
                        }
                    }
                    soundManager.b(8);
                }
                else if (barActions[barCursor] == 3)
                {
                    // handle as the scroll-down key, then restore the pending key
                    int savedKey = pendingKey;
                    pendingKey = Canvas.KEY_NUM8;
                    handleMenuKey();
                    pendingKey = savedKey;
                }
                else if (barActions[barCursor] == 4)
                {
                    // handle as the scroll-up key, then restore the pending key
                    int savedKey = pendingKey;
                    pendingKey = Canvas.KEY_NUM2;
                    handleMenuKey();
                    pendingKey = savedKey;
                }

                drawn = false;
                break;

            // next menu item
            case -4:
            case Canvas.KEY_NUM6:
                // While helpShown is set, left and right keys are ignored, and the early return
                // also leaves pendingKey unreset.
                if (helpShown)
                {
                    return;
                }
                // Wraps around: with three items, barCursor = 2 becomes 0.
                if (barCursor >= barActions.length - 1)
                {
                    barCursor = 0;
                }
                else
                {
                    ++barCursor;
                }

                soundManager.b(7);
                drawn = false;
                break;

            // previous menu item
            case -3:
            case Canvas.KEY_NUM4:
                if (helpShown)
                {
                    return;
                }
                // Wraps the other way: with three items, barCursor = 0 becomes 2.
                if (barCursor <= 0)
                {
                    barCursor = barActions.length -1;
                }
                else
                {
                    --barCursor;
                }
                soundManager.b(7);
                drawn = false;
                break;

            // scroll down / increase
            case -2:
            case Canvas.KEY_NUM8:
                if (helpShown)
                {
                    if (scrollable)
                    {
                        // Caps scrollOffset at tipLines.length - linesPerPage; with 10 lines and
                        // linesPerPage = 4, scrollOffset stops at 6.
                        if (tipLines.length - scrollOffset > linesPerPage)
                        {
                            ++scrollOffset;
                            drawn = false;
                        }
                    }
                }
                else
                {
                    // Outside helpShown, up and down adjust a value only on entries of type 3
                    // (through moveRacerCursor) or type 5 (through moveListCursor); other types
                    // ignore them.
                    if (steps[stepIndex] == 3)
                        moveRacerCursor(1);
                    else if (steps[stepIndex] == 5)
                        moveListCursor(1);
                }
                drawn = false;
                break;

            // scroll up / decrease
            case -1:
            case Canvas.KEY_NUM2:
                if (helpShown)
                {
                    if (scrollable)
                    {
                        if (scrollOffset > 0)
                        {
                            --scrollOffset;
                            drawn = false;
                        }
                    }
                }
                else
                {   if (steps[stepIndex] == 3)
                        moveRacerCursor(-1);
                    else if (steps[stepIndex] == 5)
                        moveListCursor(-1);
                }
                drawn = false;
                break;

            default:
                break;
        }
        // Marks the key as consumed, so later calls do nothing until pendingKey is set again.
        pendingKey = 0;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Standard Methods">
    /**
     * Accessors of nextState and busy.
     */
    public static int getNextState()
    {
        return nextState;
    }

    public static boolean setBusy(boolean flag)
    {
        // Stores the flag in busy and returns the same value.
        busy = flag;
        return busy;
    }

    public static int setNextState(int state)
    {
        nextState = state;
        return nextState;
    }

    /**
     * Called when MIDlet is started.
     */
    public void startApp()
    {
        j.a_7.f();
    }

    public TownsmenRacing()
    {
        // Publishes this MIDlet through the static field j.a_6 so code in other classes can reach
        // it.
        j.a_6 = this;
    }
    //</editor-fold>
}
