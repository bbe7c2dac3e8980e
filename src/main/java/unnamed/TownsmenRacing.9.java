/*
 * Runs the game's main state machine while gameState is 11. onKeyPressed(int) stores key codes in
 * pendingKey, and update() reads and clears them on each call. update() switches on the sub-state
 * subState to run the race update, a digit-sequence entry screen, a scrolling list, or the screens
 * handled by handleMenuKey(). During a race, handleRaceKey() acts on the stored key, B.b and
 * updateCars() advance every car, w() calls B.f() on every other call, and scrollView() scrolls the
 * view toward a fixed box, moving playerCar, every car of opponents and the offsets scrollX and
 * scrollY by the same amount. enterSubState() and leaveSubState() also switch on the current
 * subState, so callers must set subState first. All state is in static fields shared with B, A and
 * the other classes.
 */
package unnamed;

import a.j;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener {
    /**
     * update() and onKeyPressed(int) do nothing unless this equals 11.
     */
    public static int gameState;
    public static boolean paused;
    private static E gameCanvas;
    private static boolean busy;
    /**
     * Sub-state read by update(), onKeyPressed(int), enterSubState() and leaveSubState(). Some
     * branches assign it directly, others go through setSubState(...).
     */
    public static int subState;
    public static boolean[] options;
    public static G soundManager;
    public static byte[] languageData;
    /**
     * Six rows of six values. enterSubState() passes columns 0 to 3 of row selectedRacer to B.a, so
     * selectedRacer must index a row from 0 to 5.
     */
    public static byte[][] racerData = new byte[][]{
        {2, 2, 2, 0, 0, 10}, {1, 3, 2, 1, 0, 10}, {3, 1, 2, 2, 0, 10}, {1, 2, 3, 3, 0, 10}, {2, 3, 1, 4, 0, 10}, {3, 3, 3, 5, 0, 10}};

    public static short[][] c_2 = new short[][] {
        {136, 142}, {137, 143}, {138, 144}, {139, 145}, {140, 146}, {141, 147}};

    public static short[][] d = new short[][] {
        {87, 93}, {88, 94}, {89, 95}, {90, 96}, {91, 97}, {92, 98}};

    public static boolean[] imageNeeded = new boolean[60];
    public static boolean loading = true;
    public static int loadProgress = 0;
    public static boolean c_6 = false;
    public static boolean drawn = false;
    public static int scrollX;
    public static int scrollY;
    public static int tick = 0;
    public static int visibleRight = 192;
    public static int visibleTop = -64;
    public static boolean scrollStarted = false;
    public static byte selectedItem;
    public static int indicatorBlink = 4;
    private static byte[] buildTiles;
    public static int racerCursor = 0;
    public static byte[] availableRacers;
    public static int labelWidth = 0;
    public static int listCursor = 0;
    public static int listRow = 0;
    private static int blinkTimer = -1;
    private static int blinkSlot = -1;
    public static int headerLines = 0;
    public static int fittingRows = 0;
    public static int rowGap = 0;
    public static int headerGap = 0;
    public static int tableTop = 0;
    public static int barCursor = 0;
    public static byte[] steps = null;
    public static int stepIndex = 0;
    public static int fittingLines;
    public static String[] tipLines;
    public static int linesPerPage = 0;
    public static int scrollOffset = 0;
    public static boolean scrollable = false;
    public static boolean needsRedraw = false;
    public static boolean pausedFromTips = false;
    public static boolean j_3 = true;
    public static boolean k_2 = false;
    public static byte selectedRacer = -1;
    public static byte heldItem1 = -1;
    public static byte heldItem2 = -1;
    public static byte savedItem1 = -1;
    public static byte savedItem2 = -1;
    /**
     * Last key code from onKeyPressed(int), kept until update() or a helper resets it to 0. Only
     * the newest key between two calls of update() takes effect, because each new key overwrites
     * pendingKey.
     */
    public static int pendingKey;
    /**
     * Countdown that update() lowers by one per race update. soundManager.b(1) runs when it reads
     * 40, and w() and the AI calls in handleRaceKey() only run once it reaches 0.
     */
    public static byte startCountdown = 0;
    public static byte[] trackTiles;
    public static A playerCar;
    public static A[] opponents;
    public static boolean l_3 = false;
    public static boolean m_3 = false;
    public static int J;
    public static int K;
    public static int opponentCount;
    public static boolean championship = false;
    public static byte raceNumber;
    /**
     * One row per racer. handleRaceKey() compares column 0 with a car's d and adds place points to
     * column 1. Its loop runs to opponentCount + 1, so opponentCount + 1 must not exceed 4.
     */
    public static byte[][] standings = new byte[4][2];
    /**
     * Indexed by playerCar.d. handleRaceKey() adds one to column 0 and the player's place points to
     * column 1 each time the finish branch runs with championship set.
     */
    public static int[][] racerStats = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    public static byte[] racerUnlocked = {1, 1, 1, 0, 0, 0};
    public static byte[] k_4 = {0, 0, 0, 0, 0, 0};
    /**
     * Target for the first digit sequence. l_4, n_4 and p_4 all have six entries, so the buffer
     * reset in update() case 2 fires as soon as digitCount reaches 6.
     */
    public static byte[] l_4 = {4, 4, 3, 5, 5, 6};
    public static byte[] m_4 = new byte[TownsmenRacing.l_4.length];
    public static boolean p_3 = false;
    public static byte[] n_4 = {3, 2, 7, 8, 2, 2};
    public static byte[] o_4 = new byte[TownsmenRacing.n_4.length];
    public static byte[] p_4 = {2, 8, 7, 8, 3, 7};
    public static byte[] q_4 = new byte[TownsmenRacing.p_4.length];
    /**
     * Number of digits entered so far in the sequence screen. It indexes m_4, o_4 and q_4.
     */
    public static byte digitCount = 0;
    /**
     * Finish countdown. It is -1 when idle, handleRaceKey() sets it to 5, and update() counts it
     * down and does the end-of-race work when it hits 0.
     */
    public static byte finishCountdown = -1;
    /**
     * Points by place: placePoints[c - 1] gives 3 for place 1 and 0 for place 4.
     */
    public static byte[] placePoints = {3, 2, 1, 0};
    /**
     * boxLeft to boxRight and boxTop to boxBottom form the box that scrollView() keeps playerCar
     * inside.
     */
    public static int boxLeft = 32;
    public static int boxRight = 96;
    public static int boxTop = 62;
    public static int boxBottom = 127;
    /**
     * Centre of the box: with the defaults, boxCentreX = 32 + 64 / 2 = 64 and
     * boxCentreY = 62 + 65 / 2 = 94 in integer division. scrollView() recomputes both on every call.
     */
    public static int boxCentreX = TownsmenRacing.M + (TownsmenRacing.N - TownsmenRacing.M) / 2;
    public static int boxCentreY = TownsmenRacing.O + (TownsmenRacing.P - TownsmenRacing.O) / 2;
    /**
     * Alternates between 1 and 0 so that w() calls B.f() on every second call.
     */
    public static int S = 0;

    /**
     * Runs the work for the current subState. Case 0 resets the selection bytes and B's fields,
     * then picks a follow-up through leaveSubState() and buildSteps(2), or through
     * setDefaultSteps(1). Cases 1 and 5 may start a thread or a sound, and cases 3 to 7 clear c_6
     * before calling their setBarActions(...) setup.
     */
    private static void enterSubState() {
        switch (subState) {
            case 0:
                selectedRacer = 0;
                B.a(selectedRacer, true, 0, racerData[selectedRacer][0], racerData[selectedRacer][1], racerData[selectedRacer][2], racerData[selectedRacer][3], heldItem1, heldItem2, 0);
                selectedRacer = -1;
                heldItem1 = -1;
                heldItem2 = -1;
                B.a_5 = -1;
                B.b_3 = -1;
                B.c = -1;
                B.a_3 = null;
                r();
                pendingKey = 0;
                // leaveSubState() switches on subState, so subState is set to 3 just for that call
                // to reach its race-setup branch, then put back to 0 before buildSteps(2) runs.
                if (championship && storeExists(3)) {
                    subState = 3;
                    leaveSubState();
                    subState = 0;
                    buildSteps(2);
                } else {
                    setDefaultSteps(1);
                }
                setSubState(steps[stepIndex]);
                break;
            case 1:
                // State 8 is entered only when j_3 is set. loading and loadProgress are set before
                // the D thread starts, so the thread begins with fresh values.
                if (j_3) {
                    loading = true;
                    loadProgress = 0;
                    subState = 8;
                    new D().start();
                }
                break;
            case 2:
                soundManager.a();
                break;
            case 3:
                if (languageData == null) {
                    loadLanguages();
                }
                c_6 = false;
                setupRacerSelect();
                setBarActions(3);
                break;
            case 4:
                c_6 = false;
                heldItem1 = -1;
                heldItem2 = -1;
                j_3 = true;
                layoutTable();
                break;
            case 5:
                c_6 = false;
                c_6 = false;
                setupItemList();
                setBarActions(5);
                if (blinkSlot != -1) {
                    soundManager.b(6);
                }
                break;
            case 6:
                c_6 = false;
                resetTitleScroll(173);
                setBarActions(6);
                break;
            case 7:
                c_6 = false;
                F();
                setBarActions(7);
                break;
            default:
                break;
        }
    }

    /**
     * Does per-state work for the current subState. Case 3 chooses the racer selectedRacer, from
     * standings[0][0] when championship and storeExists(3) hold and otherwise from
     * availableRacers[racerCursor], then clears opponents and B.a_3 so that B.a() and buildSteps(1)
     * rebuild them.
     */
    private static void leaveSubState() {
        switch (subState) {
            case 0:
                racerCursor = 0;
                labelWidth = widestLabel();
                break;
            case 1:
                B.e();
                racerCursor = 0;
                break;
            case 3:
                if (championship && storeExists(3)) {
                    selectedRacer = standings[0][0];
                } else {
                    k_2 = true;
                    selectedRacer = availableRacers[racerCursor];
                }
                opponents = null;
                B.a_3 = null;
                B.a();
                buildSteps(1);
                // If B.a() left B.a_3 null, B.e() runs before the call to soundManager.b.
                if (B.a_3 == null) {
                    B.e();
                }
                // The argument is offset by the chosen racer, so selectedRacer from 0 to 5 gives 22
                // to 27.
                soundManager.b(22 + selectedRacer);
                break;
            case 4:
                blinkSlot = -1;
                break;
        }
    }

    /**
     * Called once per update. Each subState branch uses the key in pendingKey and usually clears
     * it. Branches 3 to 7 delegate to handleMenuKey().
     */
    public static void update() {
        switch (gameState) {
            case 11:
                switch (subState) {
                    case 1:
                        // soundManager.b(1) fires once, on the call where the countdown still reads
                        // 40, before it drops to 39.
                        if (startCountdown == 40) {
                            soundManager.b(1);
                        }
                        if (startCountdown > 0) {
                            startCountdown--;
                        }
                        handleRaceKey();
                        // Car updates are frozen while the finish countdown runs (finishCountdown
                        // not -1). The camera in scrollView() still runs.
                        if (finishCountdown == -1) {
                            B.b(playerCar, 0);
                            // playerCar takes index 0 and opponents[i2] takes index i2 + 1.
                            for (int i2 = 0; i2 < opponentCount; i2++) {
                                B.b(opponents[i2], i2 + 1);
                            }
                            if (startCountdown == 0) {
                                w();
                            }
                            updateCars();
                        }
                        scrollView();
                        // When finishCountdown is set to 5, the end work runs five calls later,
                        // once the value has reached 0.
                        if (finishCountdown > 0) {
                            finishCountdown--;
                        } else if (finishCountdown != -1) {
                            // savedItem1 and savedItem2 keep the player's a_5 entries 1 and 2, and
                            // the entries themselves are then cleared to -1. selectedItem returns
                            // to 0 so the handleRaceKey() selection restarts.
                            savedItem1 = playerCar.a_5[1];
                            savedItem2 = playerCar.a_5[2];
                            playerCar.a_5[1] = -1;
                            playerCar.a_5[2] = -1;
                            selectedItem = 0;
                            // With championship, play moves to loading state 8 directly (which
                            // onKeyPressed(int) shields from keys) and the F thread is started
                            // after cleanup. Otherwise changeState(22) is called.
                            if (championship) {
                                loading = true;
                                loadProgress = 0;
                                subState = 8;
                                freeImages();
                                System.gc();
                                B.e();
                                racerCursor = 0;
                                loadLanguages();
                                new F().start();
                            } else {
                                gameCanvas.b_2 = false;
                                changeState(22);
                            }
                            finishCountdown = -1;
                            scrollStarted = false;
                        }
                        // paused is set by key 48 in handleRaceKey() and makes update() switch to
                        // state 2 through setSubState(2).
                        if (paused) {
                            scrollStarted = false;
                            setSubState(2);
                        }
                        break;
                    case 2:
                        // Key 48 leaves the sequence screen and clears the buffer. If state 9 sent
                        // us here (pausedFromTips), we go back to 9 with needsRedraw set; otherwise
                        // we go to 1.
                        if (pendingKey == Canvas.KEY_NUM0) {
                            m_4 = new byte[l_4.length];
                            digitCount = 0;
                            paused = false;
                            pendingKey = 0;
                            if (pausedFromTips) {
                                pausedFromTips = false;
                                needsRedraw = true;
                                setSubState(9);
                            } else {
                                setSubState(1);
                            }
                        } else if (championship) {
                            // Compare the digits typed so far with the three stored key sequences
                            boolean seqAMatch = true;
                            boolean seqBMatch = true;
                            // o_4 and q_4 are written at the current digitCount without advancing.
                            // m_4 is written last and moves digitCount forward, so all three
                            // buffers hold the same digit at the same index. A non-digit pendingKey
                            // writes nothing but is still cleared.
                            readDigit(o_4, false);
                            readDigit(q_4, false);
                            boolean goalMatch = true;
                            readDigit(m_4, true);
                            // Compares only the first digitCount entries, so a partial entry still
                            // counts as a match while it is a prefix, for example entering 4 then 4
                            // matches l_4 but not n_4.
                            for (int i4 = 0; i4 < digitCount; i4++) {
                                if (l_4[i4] != m_4[i4]) {
                                    goalMatch = false;
                                }
                                if (n_4[i4] != o_4[i4]) {
                                    seqAMatch = false;
                                }
                                if (p_4[i4] != q_4[i4]) {
                                    seqBMatch = false;
                                }
                            }
                            // Each action needs all six digits. The l_4 action is skipped once
                            // racerUnlocked[5] is already 1.
                            if (goalMatch && digitCount == l_4.length && racerUnlocked[5] != 1) {
                                racerUnlocked[5] = 1;
                                B.b_3 = 5;
                                saveUnlocks();
                                soundManager.b(27);
                            } else if (seqAMatch && digitCount == n_4.length) {
                                p_3 = true;
                            } else if (seqBMatch && digitCount == p_4.length) {
                                for (int i4 = 0; i4 < racerUnlocked.length; i4++) {
                                    racerUnlocked[i4] = 1;
                                    k_4[i4] = 1;
                                }
                                saveUnlocks();
                            }
                            // The buffer is cleared only when none of the three sequences is still
                            // an unfinished matching prefix. With all lengths at 6, this always
                            // clears it once digitCount reaches 6.
                            if (digitCount > l_4.length - 1 || !goalMatch) {
                                if (digitCount > n_4.length - 1 || !seqAMatch) {
                                    if (digitCount > p_4.length - 1 || !seqBMatch) {
                                        m_4 = new byte[l_4.length];
                                        digitCount = 0;
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        handleMenuKey();
                        break;
                    case 4:
                        handleMenuKey();
                        break;
                    case 5:
                        handleMenuKey();
                        // blinkTimer counts down on each call in state 5. When it drops from 0 to
                        // -1, blinkSlot is cleared, and enterSubState() case 5 checks blinkSlot.
                        if (blinkTimer > -1) {
                            blinkTimer--;
                            if (blinkTimer < 0) {
                                blinkSlot = -1;
                            }
                        }
                        break;
                    case 6:
                        handleMenuKey();
                        break;
                    case 7:
                        handleMenuKey();
                        break;
                    case 9:
                        // Both a negative code and a digit key lead to each action. Key 53 or -5
                        // or 120 sets subState to 1 directly, without setSubState(...).
                        switch (pendingKey) {
                            case -5:
                            case Canvas.KEY_NUM5:
                            case 120:
                                subState = 1;
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                if (scrollable && scrollOffset > 0) {
                                    scrollOffset--;
                                    drawn = false;
                                }
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                // scrollOffset scrolls only while scrollable is set. scrollOffset
                                // can grow while more than linesPerPage entries of tipLines remain
                                // past it, so scrollOffset never passes tipLines.length -
                                // linesPerPage.
                                if (scrollable && tipLines.length - scrollOffset > linesPerPage) {
                                    scrollOffset++;
                                    drawn = false;
                                }
                                break;
                            // pausedFromTips marks that state 2 was entered from here, so that key
                            // 48 there returns to state 9.
                            case Canvas.KEY_NUM0:
                                pausedFromTips = true;
                                setSubState(2);
                                break;
                        }
                        pendingKey = 0;
                        break;
                }
                break;
        }
    }

    /**
     * Stores key codes for update(). Key 125 calls changeState(12) at once instead, unless the game
     * is loading, in states 6 or 7, in state 4 after ten rounds, or while the finish countdown
     * runs.
     */
    public void onKeyPressed(int keyCode) {
        switch (gameState) {
            case 11:
                if (keyCode == 125) {
                    if (subState == 8 || subState == 6 || subState == 7 || (subState == 4 && raceNumber >= 10) || finishCountdown != -1) {
                        return;
                    }
                    gameCanvas.b_2 = false;
                    changeState(12);
                    return;
                }
                // State 8 drops every key, so keys pressed while loading are never replayed.
                switch (subState) {
                    case 8:
                        return;
                    default:
                        pendingKey = keyCode;
                        return;
                }
        }
    }

    public static void onKeyReleased(int keyCode) {}

    /**
     * Moves the view. playerCar is first clamped into the box, and then moved toward (boxCentreX,
     * boxCentreY) by a limited step. Every car of opponents gets the same shift, and scrollX and
     * scrollY add it up, so only playerCar's screen position changes relative to the others.
     */
    public static void scrollView() {
        boxCentreX = boxLeft + (boxRight - boxLeft) / 2;
        boxCentreY = boxTop + (boxBottom - boxTop) / 2;
        // For example, if playerCar.a_4 is 20 with boxLeft at 32, every car moves right by 12,
        // scrollX grows by 12 and playerCar ends at 32.
        if (playerCar.a_4 < boxLeft) {
            int shift = boxLeft - playerCar.a_4;
            scrollX += shift;
            for (int c1 = 0; c1 < opponentCount; c1++) {
                opponents[c1].a_4 += boxLeft - playerCar.a_4;
            }
            playerCar.a_4 = boxLeft;
        } else if (playerCar.a_4 > boxRight) {
            int shift = playerCar.a_4 - boxRight;
            scrollX -= shift;
            for (int c2 = 0; c2 < opponentCount; c2++) {
                opponents[c2].a_4 -= playerCar.a_4 - boxRight;
            }
            playerCar.a_4 = boxRight;
        }
        if (playerCar.b_2 < boxTop) {
            int shift = boxTop - playerCar.b_2;
            scrollY += shift;
            for (int c3 = 0; c3 < opponentCount; c3++) {
                opponents[c3].b_2 += boxTop - playerCar.b_2;
            }
            playerCar.b_2 = boxTop;
        } else if (playerCar.b_2 > boxBottom) {
            int shift = playerCar.b_2 - boxBottom;
            scrollY -= shift;
            for (int c4 = 0; c4 < opponentCount; c4++) {
                opponents[c4].b_2 -= playerCar.b_2 - boxBottom;
            }
            playerCar.b_2 = boxBottom;
        }
        // The step comes from playerCar.l: an even direction e halves it and an odd e quarters it,
        // with a minimum of 1. So l = 6 gives 3 or 1, and l = 2 gives 1 either way. An e outside 0
        // to 7 keeps the full l.
        int maxSpeed = playerCar.l * 1;
        switch (playerCar.e) {
            case 0:
                if (1 > maxSpeed / 2) {
                    maxSpeed = 1;
                    break;
                } else {
                    maxSpeed /= 2;
                    break;
                }
            case 1:
                if (1 > (maxSpeed / 2) / 2) {
                    maxSpeed = 1;
                    break;
                } else {
                    maxSpeed = (maxSpeed / 2) / 2;
                    break;
                }
            case 2:
                if (1 > maxSpeed / 2) {
                    maxSpeed = 1;
                    break;
                } else {
                    maxSpeed /= 2;
                    break;
                }
            case 3:
                if (1 > (maxSpeed / 2) / 2) {
                    maxSpeed = 1;
                    break;
                } else {
                    maxSpeed = (maxSpeed / 2) / 2;
                    break;
                }
            case 4:
                if (1 > maxSpeed / 2) {
                    maxSpeed = 1;
                    break;
                } else {
                    maxSpeed /= 2;
                    break;
                }
            case 5:
                if (1 > (maxSpeed / 2) / 2) {
                    maxSpeed = 1;
                    break;
                } else {
                    maxSpeed = (maxSpeed / 2) / 2;
                    break;
                }
            case 6:
                if (1 > maxSpeed / 2) {
                    maxSpeed = 1;
                    break;
                } else {
                    maxSpeed /= 2;
                    break;
                }
            case 7:
                if (1 > (maxSpeed / 2) / 2) {
                    maxSpeed = 1;
                    break;
                } else {
                    maxSpeed = (maxSpeed / 2) / 2;
                    break;
                }
        }
        // The horizontal move can shrink maxSpeed. If playerCar was 2 pixels from boxCentreX, the
        // vertical step below is also at most 2.
        if (playerCar.a_4 < boxCentreX) {
            if (maxSpeed > boxCentreX - playerCar.a_4) {
                maxSpeed = boxCentreX - playerCar.a_4;
            }
            playerCar.a_4 += maxSpeed;
            for (int c5 = 0; c5 < opponentCount; c5++) {
                opponents[c5].a_4 += maxSpeed;
            }
            scrollX += maxSpeed;
        } else if (playerCar.a_4 > boxCentreX) {
            if (maxSpeed > playerCar.a_4 - boxCentreX) {
                maxSpeed = playerCar.a_4 - boxCentreX;
            }
            playerCar.a_4 -= maxSpeed;
            for (int c6 = 0; c6 < opponentCount; c6++) {
                opponents[c6].a_4 -= maxSpeed;
            }
            scrollX -= maxSpeed;
        }
        // Returns early after moving down, so the next block runs only when b_2 is already at or
        // above boxCentreY.
        if (playerCar.b_2 < boxCentreY) {
            if (maxSpeed > boxCentreY - playerCar.b_2) {
                maxSpeed = boxCentreY - playerCar.b_2;
            }
            playerCar.b_2 += maxSpeed;
            for (int c7 = 0; c7 < opponentCount; c7++) {
                opponents[c7].b_2 += maxSpeed;
            }
            scrollY += maxSpeed;
            return;
        }
        if (playerCar.b_2 > boxCentreY) {
            if (maxSpeed > playerCar.b_2 - boxCentreY) {
                maxSpeed = playerCar.b_2 - boxCentreY;
            }
            playerCar.b_2 -= maxSpeed;
            for (int c8 = 0; c8 < opponentCount; c8++) {
                opponents[c8].b_2 -= maxSpeed;
            }
            scrollY -= maxSpeed;
        }
    }

    /**
     * Runs B's per-car steps in a fixed order on playerCar and then on opponents[0] to
     * opponents[opponentCount - 1], opponentCount + 1 cars in all, then calls B.g() once.
     */
    public static void updateCars() {
        A car = playerCar;
        int idx = 0;
        do {
            B.a(car);
            B.i(car);
            B.j(car);
            B.g(car);
            B.h(car);
            B.l(car);
            // While car.r is 11, h cycles 0 to 7 and wraps on every call.
            if (car.r == 11) {
                car.h++;
                if (car.h > 7) {
                    car.h = 0;
                }
            }
            // The next car is loaded at the end of each pass. The last pass does not reload,
            // because idx then equals opponentCount.
            if (idx < opponentCount) {
                car = opponents[idx];
            }
            idx++;
        } while (idx < opponentCount + 1);
        B.g();
        // l_3 and m_3 can only be cleared here. Each stays true only while playerCar.b is 1 (for
        // l_3) or opponentCount + 1 (for m_3).
        if (playerCar.b != 1) {
            l_3 = false;
        }
        if (playerCar.b != opponentCount + 1) {
            m_3 = false;
        }
    }

    /**
     * Starting from S = 0, calls alternate between calling B.f() and setting S back to 1, and just
     * lowering S to 0.
     */
    public static void w() {
        if (S > 0) {
            S--;
        } else {
            B.f();
            S = 1;
        }
    }

    /**
     * Maps key codes 49 to 57 to digits 1 to 9 at index digitCount of digits. Any other pendingKey,
     * including 48, writes nothing. digitCount is not bounds-checked here, so it relies on the
     * reset in update() to stay below six.
     */
    public static void readDigit(byte[] digits, boolean advance) {
        switch (pendingKey) {
            case Canvas.KEY_NUM1:
                digits[digitCount] = 1;
                if (advance) {
                    digitCount++;
                    break;
                }
                break;
            case Canvas.KEY_NUM2:
                digits[digitCount] = 2;
                if (advance) {
                    digitCount++;
                    break;
                }
                break;
            case Canvas.KEY_NUM3:
                digits[digitCount] = 3;
                if (advance) {
                    digitCount++;
                    break;
                }
                break;
            case Canvas.KEY_NUM4:
                digits[digitCount] = 4;
                if (advance) {
                    digitCount++;
                    break;
                }
                break;
            case Canvas.KEY_NUM5:
                digits[digitCount] = 5;
                if (advance) {
                    digitCount++;
                    break;
                }
                break;
            case Canvas.KEY_NUM6:
                digits[digitCount] = 6;
                if (advance) {
                    digitCount++;
                    break;
                }
                break;
            case Canvas.KEY_NUM7:
                digits[digitCount] = 7;
                if (advance) {
                    digitCount++;
                    break;
                }
                break;
            case Canvas.KEY_NUM8:
                digits[digitCount] = 8;
                if (advance) {
                    digitCount++;
                    break;
                }
                break;
            case Canvas.KEY_NUM9:
                digits[digitCount] = 9;
                if (advance) {
                    digitCount++;
                    break;
                }
                break;
        }
        // Clearing pendingKey only on the advancing call lets the non-advancing calls before it
        // read the same key.
        if (advance) {
            pendingKey = 0;
        }
    }

    /**
     * Acts on the stored key during a race. Key 53 after the player's c is set closes the race, 48
     * requests state 2, 49 or 51 cycle selectedItem, and other keys allow the AI step. pendingKey
     * is always cleared at the end.
     */
    public static void handleRaceKey() {
        if (pendingKey == Canvas.KEY_NUM5 && playerCar.c != 0 && finishCountdown == -1) {
            for (int i2 = 0; i2 < opponentCount; i2++) {
                if (opponents[i2].c == 0) {
                    opponents[i2].c = opponents[i2].b;
                    opponents[i2].b_3 = true;
                    // Gives a car with no c its current b as c. d_2 becomes 20 for c = 1, 15 for
                    // 2, 10 for 3 and 5 for 4.
                    opponents[i2].d_2 = 20 - 5 * (opponents[i2].c - 1);
                    opponents[i2].l = 1;
                    opponents[i2].i_2 = 0;
                    B.i(opponents[i2]);
                    opponents[i2].g_2 = 0;
                    B.j(opponents[i2]);
                    if (championship) {
                        // Adds the car's place points to the standings row whose column 0 equals
                        // the car's d, for example 3 points for a place-1 car.
                        for (int rank = 0; rank < opponentCount + 1; rank++) {
                            if (standings[rank][0] == opponents[i2].d) {
                                standings[rank][1] = (byte) (standings[rank][1] + placePoints[opponents[i2].c - 1]);
                            }
                        }
                    }
                }
            }
            // Starts the five-call countdown in update(), which blocks further car updates and key
            // 125.
            finishCountdown = 5;
            if (championship) {
                racerStats[playerCar.d][0] = racerStats[playerCar.d][0] + 1;
                racerStats[playerCar.d][1] = racerStats[playerCar.d][1] + placePoints[playerCar.c - 1];
                saveStats();
                raceNumber = (byte) (raceNumber + 1);
                saveChampionship();
                // Once ten rounds have been counted in raceNumber, B.h() runs after each further
                // finish.
                if (raceNumber >= 10) {
                    B.h();
                }
            }
        } else if (pendingKey == Canvas.KEY_NUM0) {
            paused = true;
        } else if (pendingKey != Canvas.KEY_NUM1 && pendingKey != Canvas.KEY_NUM3 || playerCar.s == trackTiles.length - 1) {
            if (startCountdown == 0) {
                if (playerCar.e_2 == 0 && !playerCar.f_3 && !playerCar.b_3 && playerCar.s != trackTiles.length - 1 && playerCar.r != 11) {
                    if (options[1]) {
                        z();
                    } else {
                        y();
                    }
                }
            }
        } else {
            // selectedItem returns to 0 at the end of playerCar.a_5 or at its first -1 entry, so
            // only the entries before that gap are cycled.
            selectedItem++;
            if (selectedItem >= playerCar.a_5.length || playerCar.a_5[selectedItem] == -1) {
                selectedItem = 0;
            }
        }
        pendingKey = 0;
    }
}
