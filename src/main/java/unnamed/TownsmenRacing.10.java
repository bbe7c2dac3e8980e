/*
 * Serves as the MIDlet entry point and holds static state that a key handler reads and changes. A()
 * takes the pending key code in pendingKey and acts on it. It moves the selection A around the
 * actions in a_23, or steps B_2 through two-byte entries of g_4. It can also toggle the view flag
 * f_4 and scroll the offset F over b_12. Every field is public or private static, so the handler's
 * state is shared across all callers. The constructor stores the instance in j.a_6, and startApp
 * hands control to j.a_7.f().
 */
package unnamed;

import a.j;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener
{
    //<editor-fold defaultstate="collapsed" desc="Private Locals">
    private static E gameCanvas;
    private static boolean busy;
    private static int nextState;
    private static Form form;
    /**
     * Starts at -1; the forward action calls soundManager.b(8) after a successful a_11(1) only
     * while ad is still -1.
     */
    private static int ad = -1;
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="Public Locals">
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
    public static int p = 0;
    /**
     * Action ids for the selectable items, indexed by A; 0 goes back, 1 and 6 go forward, 2
     * toggles f_4, 3 and 4 act as scroll keys, 5 runs the subState-dependent step.
     */
    public static int [] a_23 = null;
    public static int A = 0;
    /**
     * Read in pairs: B_2 always moves by 2, and g_4[B_2] is the type that picks scrolling, help
     * text and step checks.
     */
    public static byte [] g_4 = null;
    public static int B_2 = 0;
    public static boolean f_4 = false;
    public static String[] b_12;
    public static int E = 0;
    public static int F = 0;
    public static boolean g_5 = false;
    public static byte savedItem1 = -1;
    public static byte savedItem2 = -1;
    public static int pendingKey;
    public static A playerCar;
    public static boolean championship = false;
    public static byte raceNumber;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Actions">
    public static void A()
    {
        // Several key codes map to each branch; the case labels list them.
        switch (pendingKey)
        {
            // activate the highlighted menu item
            case -5:
            case 53:
            case 120:
                if (a_23[A] == 5)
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
                else if (a_23[A] == 1 || a_23[A] == 6)
                {
                    // True while another pair follows; with length 6, B_2 = 2 advances to 4, but
                    // B_2 = 4 is the last pair and goes to the else branch.
                    if (B_2 < g_4.length - 2)
                    {
                        if (g_4[B_2] == 5)
                        {
                            // A type-5 entry may block the step: if a_11(1) fails, the method
                            // returns before drawn and pendingKey are cleared.
                            if (a_11(1))
                            {
                                if (ad == -1)
                                {
                                    soundManager.b(8);
                                }
                            }
                            else
                            {
                                return;
                            }
                        }
                        else if (g_4[B_2] != 3)
                        {
                            soundManager.b(8);
                        }
                        B_2 += 2;

                        // setSubState receives the type byte of the entry just reached.
                        setSubState(g_4[B_2]);
                    }
                    else
                    {
                        if (g_4[B_2] == 5)
                        {
                            a_11(1);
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
                else if (a_23[A] == 0)
                {
                    // B_2 is even, so this means the current entry is not the first pair; on the
                    // first pair, changeState(12) runs instead.
                    if (B_2 > 1)
                    {
                        // The a_11(-1) call for a type-5 entry is skipped when B_2 is 2.
                        if (B_2 >= 4 && g_4[B_2] == 5)
                        {
                            a_11(-1);
                        }
                        B_2 -= 2;

                        setSubState(g_4[B_2]);
                    }
                    else
                    {
                        changeState(12);
                    }
                    soundManager.b(8);
                }
                else if (a_23[A] == 2)
                {
                    // The text is chosen only when f_4 turns on; turning it off just toggles back.
                    f_4 = !f_4;
                    if (f_4)
                    {
                        switch (g_4[B_2])
                        {
                            case 3:
                                m(41);
                                break;
                            case 4:
                                // Type 4 picks between two m codes using championship.
                                if (!championship)
                                {
                                    m(39);
                                }
                                else
                                {
                                    m(42);
                                }
                                break;
                            case 5:
                                m(44);
                                break;
                            case 6:
                                m(47);
                                break;
                            case 7:
                                m(48);
                                break;
                            default:
                                break;
                        }
                    }
                    soundManager.b(8);
                }
                else if (a_23[A] == 3)
                {
                    // handle as the scroll-down key, then restore the pending key
                    int savedKey = pendingKey;
                    pendingKey = 56;
                    A();
                    pendingKey = savedKey;
                }
                else if (a_23[A] == 4)
                {
                    // handle as the scroll-up key, then restore the pending key
                    int savedKey = pendingKey;
                    pendingKey = 50;
                    A();
                    pendingKey = savedKey;
                }

                drawn = false;
                break;

            // next menu item
            case -4:
            case 54:
                // While f_4 is set, left and right keys are ignored, and the early return also
                // leaves pendingKey unreset.
                if (f_4)
                {
                    return;
                }
                // Wraps around: with three items, A = 2 becomes 0.
                if (A >= a_23.length - 1)
                {
                    A = 0;
                }
                else
                {
                    ++A;
                }

                soundManager.b(7);
                drawn = false;
                break;

            // previous menu item
            case -3:
            case 52:
                if (f_4)
                {
                    return;
                }
                // Wraps the other way: with three items, A = 0 becomes 2.
                if (A <= 0)
                {
                    A = a_23.length -1;
                }
                else
                {
                    --A;
                }
                soundManager.b(7);
                drawn = false;
                break;

            // scroll down / increase
            case -2:
            case 56:
                if (f_4)
                {
                    if (g_5)
                    {
                        // Caps F at b_12.length - E; with 10 lines and E = 4, F stops at 6.
                        if (b_12.length - F > E)
                        {
                            ++F;
                            drawn = false;
                        }
                    }
                }
                else
                {
                    // Outside f_4, up and down adjust a value only on entries of type 3 (through
                    // g) or type 5 (through i); other types ignore them.
                    if (g_4[B_2] == 3)
                        g(1);
                    else if (g_4[B_2] == 5)
                        i(1);
                }
                drawn = false;
                break;

            // scroll up / decrease
            case -1:
            case 50:
                if (f_4)
                {
                    if (g_5)
                    {
                        if (F > 0)
                        {
                            --F;
                            drawn = false;
                        }
                    }
                }
                else
                {   if (g_4[B_2] == 3)
                        g(-1);
                    else if (g_4[B_2] == 5)
                        i(-1);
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
     *Getters and Setters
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
