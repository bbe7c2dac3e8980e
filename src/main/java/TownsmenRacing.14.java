/*
 * Runs a racing game as a MIDlet: menu commands select screens, a per-tick update drives the race,
 * and key presses steer the cars. Within screen 11, the static bestScore works as a sub-mode;
 * onEnterState and onExitState switch on it to set up and tear down each phase. onKeyInput only
 * stores the pressed key in keyCode. The per-tick code reads that key once and resets it to 0.
 * Each race tick handles input, then resolves collisions, then advances turns, then updates every
 * car, and only then moves the camera, so the view follows positions that have already been
 * updated.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener {
	/**
	 * onEnterState's case 3 calls initLocale only while this is still null.
	 */
	static byte[] cachedData;
    /**
     * updateFrame and onKeyInput act only when this is 11; handleCommand pushes it before a SHIFT
     * jump and passes it to storeSlot when going back.
     */
    public static int screenId;
    private RaceCanvas loop;
    final static int CMD_BACK = 6;

    /**
     * One row per car id; onEnterState's case 0 passes only the first four columns of the row
     * chosen by partA to addRacer.
     */
    public byte[][] carLayouts = {
            {2, 2, 2, 0, 0, 10},
            {1, 3, 2, 1, 0, 12},
            {3, 1, 2, 2, 13, 14},
            {1, 2, 3, 3, 0, 15},
            {2, 3, 1, 4, 0, 16},
            {3, 3, 3, 5, 0, 17}
    };
    private int menuIndex;
    /**
     * Going back clears bits 4 to 7 and keeps the rest, so 0x5A becomes 0x0A.
     */
    private int currentId;
    /**
     * Used as the sub-mode inside screen 11; it is set to 8 while a loader thread runs, and
     * onKeyInput ignores keys in that state.
     */
    public static int bestScore;
    /**
     * handleCarInput uses enabled[1] to choose between handleKeyRepeat and handleHeldKey.
     */
    public static boolean[] enabled;
    private List menuList;
    public boolean paused;
    public Image[] images = new Image[60];
    Image banner;
    public boolean debugMode = false;

    boolean imagesLoading = false;
    boolean animating = true;
    int fadeStep = 0;
    int barStep = 0;
    int xCoord;
    int yCoord;
    int[][] pathPoints;
    byte slotIndex;
    byte[][] finishOrder;
    /**
     * -1 means nothing is chosen; onEnterState's case 0 resets all three, and unlocking car 5 sets
     * chosenB to 5.
     */
    public byte chosenA = -1;
    public byte chosenB = -1;
    public byte chosenC = -1;
    /**
     * onExitState's case 3 reads it as an index into saveData; exit cases 0 and 1 reset it to 0.
     */
    public int coinCount = 0;
    public byte[] saveData;
    public int penaltyCount = 0;
    Image backgroundImage;
    /**
     * These view and effect values are restored to exactly these starting numbers on entry to
     * sub-modes 3 to 6, so their defaults must be kept in step.
     */
    int horizonY = -51;
    int offsetX = 0;
    int smokeLevel = 0;
    int clipWidth = 177;
    int nitroCount = 0;
    int accel = 0;
    int clipHeight = 177;
    int drift = 0;
    int bumpX = 0;
    int bumpY = 0;
    int damage = 0;
    int checkpoint = 0;
    /**
     * Counts down once per tick in sub-mode 5; when it drops below 0, activeTimer goes back to -1.
     */
    private int countdown = -1;
    private int activeTimer = -1;
    Image arrowImage;
    /**
     * Starts null; onEnterState's case 0 indexes it with actionCursor after initEntryMenu or
     * setMenuMode, so an array must be in place by then.
     */
    public byte[] actionCodes = null;
    public int actionCursor = 0;
    boolean canRestart = true;
    boolean dirty = false;
    /**
     * -1 means unset; lastBrake and lastGear keep player.parts[1] and [2] from when the
     * end-of-race countdown ran out.
     */
    byte partA = -1;
    byte brakeLevel = -1;
    byte gearIndex = -1;
    byte lastBrake = -1;
    byte lastGear = -1;
    /**
     * Written by onKeyInput and consumed by the tick code, which resets it to 0 so one press acts
     * only once.
     */
    public int keyCode;
    /**
     * Counts down to 0 in race sub-mode 1 and plays sound 1 when it reaches 40; driving input and
     * advanceTurn wait until it is 0.
     */
    public byte startDelay = 0;
    /**
     * A player trackPos equal to tileTypes.length - 1 marks the last tile; there, slot cycling and
     * driving input are ignored.
     */
    public byte[] tileTypes;
    public byte[][] trackMap;
    public byte[][] trackProps;
    public RaceState player;
    public RaceState[] opponents;
    /**
     * updateCars only ever clears these two, once the player is no longer first or no longer last.
     */
    public boolean raceStarted = false;
    public boolean finished = false;
    public int numOpponent;
    public boolean altLayout = false;
    public boolean careerSelected = false;
    /**
     * In career play this counts finished races: handleCarInput increments it and calls finishGame
     * at 10, and onKeyInput then refuses exit in sub-mode 4.
     */
    public byte optionIndex;
    /**
     * Row per racer slot: [0] holds a car id and [1] the points added from gearRatios; four rows
     * fit the player plus the three opponents that case 15 sets.
     */
    public byte[][] carStates = new byte[4][2];
    /**
     * Indexed by car id: [0] counts finished career races and [1] sums points.
     */
    public int[][] carStats = {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * 1 marks a car as available; index 5 is unlocked by the typed sequence in sub-mode 2.
     */
    public byte[] unlockedCars = {1, 1, 1, 0, 0, 0};
    public byte[] hiddenFlags = {0, 0, 0, 0, 0, 0};
    /**
     * These three digit sequences are compared, digit by digit, with the digits typed in sub-mode
     * 2; each has its own input buffer of the same length.
     */
    public byte[] sectorLengths = {4, 4, 3, 5, 5, 6};
    public byte[] inputSeqA = new byte[sectorLengths.length];
    public boolean boostActive = false;
    public byte[] pitCost = {3, 2, 7, 8, 2, 2};
    public byte[] inputSeqB = new byte[pitCost.length];
    public byte[] repairCost = {2, 8, 7, 8, 3, 7};
    public byte[] inputSeqC = new byte[repairCost.length];
    /**
     * One shared index for all three buffers, so the three sequences are always compared over the
     * same prefix length.
     */
    public byte inputLength = 0;
    /**
     * -1 means idle; handleCarInput sets it to 30 when the race ends, and updateFrame counts it
     * down before leaving the race.
     */
    public byte boostTimer = -1;
    /**
     * Points by finishing place: place 1 earns gearRatios[0] = 3 and place 4 earns 0, so places
     * must be 1 to 4.
     */
    public byte[] gearRatios = {3, 2, 1, 0};
    /**
     * Box the player's screen position is kept inside; the center is 44 + 88/2 = 88 across and 104
     * + 104/2 = 156 down.
     */
    int left = 44;
    int maxX = 132;
    int minY = 104;
    int bottom = 208;
    int centerX = left + (maxX - left) / 2;
    int centerY = minY + (bottom - minY) / 2;
    /**
     * advanceTurn uses this to call advanceLap only every other tick.
     */
    int offsetCounter = 0;
    
    /**
     * Flag bits on a command id; the low 10 bits (0x3FF) hold the target, so 0x405 means push the
     * current screen and go to 5.
     */
    private static final int SHIFT = 0x400;
    private static final int HIDE = 0x800;
	/**
	 * Decodes a command: a SHIFT id remembers the current screen before moving, a HIDE id shows a
	 * screen without remembering it, and other ids run the switch below; the boolean is not read.
	 */
	public void handleCommand(int cmd, boolean flag) {
		if ((cmd & SHIFT) != 0) {
			pushValue(screenId);
			setState(cmd & 0x3FF);
			return;
		}
		if ((cmd & HIDE) != 0) {
			showScreen(cmd & 0x3FF);
			return;
		}
		// Going back saves the slot for the screen being left and returns to the screen pushed
		// last.
		if ((cmd & 0x3FF) == CMD_BACK) { // go back
			storeSlot(screenId, 0);
			currentId &= 0xFFFFFF0F;
			setState(popValue());
			return;
		}
		switch (cmd & 0x3FF) {
			case 1:
				destroyApp(true);
				break;
			// Row 0 of the list means career; a career choice goes to screen 21 only outside the
			// alternate layout, and every other case starts screen 11 with optionIndex reset.
			case 2:
				if (menuList.getSelectedIndex() == 0) {
					careerSelected = true;
				} else {
					careerSelected = false;
				}

				if (!altLayout && careerSelected) {
					setState(21);
				} else {
					optionIndex = 0;
					setStateFlag(11, true);
				}
				break;
			// Reloads saved settings and takes the player's car from the first carStates row
			// before starting the race screen.
			case 5:
				loadSettings();
				partA = carStates[0][0];
				setStateFlag(11, true);
				break;
			case 7:
				clearRecord(2);
				carStats = new int[6][2];
				setState(5);
				break;
			// Drops every race reference before System.gc so the collector can reclaim the images
			// and track arrays.
			case 8:
				boostTimer = -1;
				clearImages();
				banner = null;
				player = null;
				opponents = null;
				tileTypes = null;
				trackMap = null;
				trackProps = null;
				pathPoints = null;
				canRestart = true;
				loop.needsRedraw = false;
				System.gc();
				setState(4);
				break;
			// The selected row index becomes the opponent count, so row 0 gives no opponents.
			case 14:
				numOpponent = menuList.getSelectedIndex();
				altLayout = false;
				setState(18);
				break;
			// The alternate layout always uses three opponents and goes to screen 17 only when
			// record 3 exists.
			case 15:
				numOpponent = 3;
				altLayout = true;
				if (storageExists(3)) {
					setState(17);
				} else {
					setState(18);
				}
				break;
			case 16:
				clearRecord(3);
				carStates = new byte[4][2]; // reset
				setState(18);
				break;
			case 17:
				if (altLayout) {
					setState(16);
				} else {
					setState(19);
				}
				break;
			case 18:
				optionIndex = (byte) menuList.getSelectedIndex();
				setStateFlag(11, true);
				break;
			// Cases 20 to 29 each move to one fixed screen.
			case 20:
				setState(23);
				break;
			case 21:
				setState(24);
				break;
			case 22:
				setState(25);
				break;
			case 23:
				setState(26);
				break;
			case 24:
				setState(30);
				break;
			case 25:
				setState(27);
				break;
			case 26:
				setState(28);
				break;
			case 27:
				setState(29);
				break;
			case 28:
				setState(31);
				break;
			case 29:
				setState(5);
				break;
			default:
				break;
		}
	}

    /**
     * Frees current images, then marks images 27 to 59 and image 1 and loads only those.
     */
    public void showMenuScreen() {
        clearImages();
        System.gc();
        clearImageFlags();
        refresh();
        markImageRange(27, 59);
        markImageUsed(1);
        loadImages();
    }

    /**
     * Drops the two prebuilt strips so they can be collected, then loads images 0 to 35.
     */
    public void showIntroScreen() {
        backgroundImage = null;
        arrowImage = null;

        clearImages();
        System.gc();
        clearImageFlags();
        refresh();
        markImageRange(0, 35);
        loadImages();
    }

    /**
     * Sets up the sub-mode that bestScore names; images and strips it builds are reused across
     * later entries while they are not null.
     */
    private void onEnterState() {
        switch (bestScore) {
            // Adds car 0 as the player and clears every selection for a fresh menu.
            case 0:
                partA = 0;
                addRacer(partA, true, 0, carLayouts[partA][0], carLayouts[partA][1], carLayouts[partA][2], carLayouts[partA][3], brakeLevel, gearIndex, 0);
                partA = -1;
                brakeLevel = -1;
                gearIndex = -1;
                chosenA = -1;
                chosenB = -1;
                chosenC = -1;

                finishOrder = null;
                showMenuScreen();
                // Builds the strip once by drawing images[40] at every x from 0 to 175; an
                // exception leaves the strip partly drawn instead of failing.
                if (backgroundImage == null) {
                    backgroundImage = Image.createImage(176, 131);
                    Graphics tiled = backgroundImage.getGraphics();
                    try {
                        for (int i = 0; i < 176; i++) {
                            tiled.drawImage(images[40], i, 0, Graphics.TOP | Graphics.LEFT);
                        }
                    } catch (Exception e) {
                    }
                }
                if (arrowImage == null) {
                    arrowImage = Image.createImage(176, 23);
                    Graphics tiled = arrowImage.getGraphics();
                    try {

                        tiled.drawImage(images[50], 0, 0, Graphics.TOP | Graphics.LEFT);
                        tiled.drawImage(images[50], 162, 0, Graphics.TOP | Graphics.LEFT);

                        // Draws at x = 7, 73 and 139; the last is clamped to 103, which keeps the
                        // piece off the right end piece at 162.
                        for (int i = 7; i < 176; i += 66) {
                            tiled.drawImage(images[51], (i < 103 ? i : 103), 0, Graphics.TOP | Graphics.LEFT);
                        }

                    } catch (Exception e) {
                    }
                }
                keyCode = 0;
                // Sets bestScore to 3 for a moment so onExitState runs its case 3 and restores the
                // saved racers, then returns to 0.
                if (altLayout && storageExists(3)) {
                    bestScore = 3;
                    onExitState();
                    bestScore = 0;

                    setMenuMode(2);
                } else {
                    initEntryMenu(1);
                }
                setSubMode(actionCodes[actionCursor]);
                break;

            case 1:
                // Switches to 8 before starting RaceLoader, so keys are ignored while the loader
                // thread works.
                if (canRestart) {
                    animating = true;
                    imagesLoading = false;
                    fadeStep = 0;
                    barStep = 11;
                    bestScore = 8;
                    new RaceLoader(this).start();
                }
                break;
            case 2:
                stopAllSounds();
                break;
            case 3:
                if (cachedData == null) {
                    initLocale();
                }

                horizonY = -51;
                offsetX = 0;
                smokeLevel = 0;
                clipWidth = 177;
                nitroCount = 0;
                accel = 0;
                clipHeight = 177;
                drift = 0;
                bumpX = 0;
                bumpY = 0;
                damage = 0;
                // The new checkpoint is drawn by pickRandom with 10 and 50 as its bounds.
                checkpoint = pickRandom(10, 50);

                resetLayout();
                buildListOrder(3);
                break;
            case 4:
                horizonY = -51;
                offsetX = 0;
                smokeLevel = 0;
                clipWidth = 177;
                nitroCount = 0;
                accel = 0;
                clipHeight = 177;
                drift = 0;
                bumpX = 0;
                bumpY = 0;
                damage = 0;
                checkpoint = pickRandom(10, 50);

                brakeLevel = -1;
                gearIndex = -1;
                canRestart = true;
                layoutScreen();
                break;
            case 5:
                horizonY = -51;
                offsetX = 0;
                smokeLevel = 0;
                clipWidth = 177;
                nitroCount = 0;
                accel = 0;
                clipHeight = 177;
                drift = 0;
                bumpX = 0;
                bumpY = 0;
                damage = 0;
                checkpoint = pickRandom(10, 50);

                prepareTrack();
                buildListOrder(5);
                if (activeTimer != -1) {
                    playSound(6);
                }
                break;
            case 6:
                horizonY = -51;
                offsetX = 0;
                smokeLevel = 0;
                clipWidth = 177;
                nitroCount = 0;
                accel = 0;
                clipHeight = 177;
                drift = 0;
                bumpX = 0;
                bumpY = 0;
                damage = 0;
                checkpoint = pickRandom(10, 50);

                setProgress(173);
                buildListOrder(6);
                break;
            case 7:
                showSelection();
                buildListOrder(7);
                break;
            default:
                break;
        }
    }

    /**
     * Tears down the sub-mode that bestScore names.
     */
    private void onExitState() {
        switch (bestScore) {
            case 0:
                coinCount = 0;
                penaltyCount = countPenalties();
                break;
            case 1:
                stopMusic();
                coinCount = 0;
                break;
            case 3:
                // With a saved career the car comes from carStates; otherwise it comes from
                // saveData at coinCount, and dirty is set.
                if (altLayout && storageExists(3)) {
                    partA = carStates[0][0];
                } else {
                    dirty = true;
                    partA = saveData[coinCount];
                }
                opponents = null;
                finishOrder = null;
                initPlayers();

                setMenuMode(1);

                // initPlayers may fill finishOrder; music is stopped only when it stays null.
                if (finishOrder == null) {
                    stopMusic();
                }
                // The sound id follows the car, so car 0 plays 22.
                playSound(22 + partA);
                break;
            case 4:
                activeTimer = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Advances one tick of the race screen; the other sub-modes only poll keys, and sub-mode 5
     * also runs its countdown.
     */
    public void updateFrame() {
        switch (screenId) {
            case 11:
                switch (bestScore) {
                    case 1:
                        if (startDelay == 40) {
                            playSound(1);
                        }
                        if (startDelay > 0) {
                            startDelay--;
                        }

                        handleCarInput();

                        // While the end-of-race countdown runs, car physics stop and only the
                        // camera keeps easing.
                        if (boostTimer == -1) {
                            resolveCollisions(player, 0);
                            for (int i = 0; i < numOpponent - 1; i++) {
                                resolveCollisions(opponents[i], i + 1);
                            }
                            if (startDelay == 0) {
                                advanceTurn();
                            }

                            updateCars();
                        }
                        moveCamera();

                        if (boostTimer > 0) {
                            boostTimer--;
                        } else if (boostTimer != -1) {
                            lastBrake = player.parts[1];
                            lastGear = player.parts[2];
                            player.parts[1] = -1;
                            player.parts[2] = -1;

                            slotIndex = 0;
                            if (altLayout) {
                                animating = true;
                                imagesLoading = false;
                                fadeStep = 0;
                                barStep = 11;
                                bestScore = 8;
                                clearImages();
                                System.gc();
                                stopMusic();
                                coinCount = 0;
                                initLocale();
                                new BackgroundLoader(this).start();
                            } else {
                                loop.needsRedraw = false;
                                setState(22);
                            }
                            boostTimer = -1;
                            debugMode = false;
                        }
                        if (paused) {
                            debugMode = false;
                            setSubMode(2);
                        }
                        break;
                    case 2:
                        // Key 0 resumes the race and drops any partly typed digits.
                        if (keyCode == Canvas.KEY_NUM0) {
                            inputSeqA = new byte[sectorLengths.length];
                            inputLength = 0; // target array length

                            paused = false;
                            keyCode = 0;

                            setSubMode(1);
                        } else if (altLayout) {
                            boolean exact = true;
                            boolean afirm = true;
                            boolean cancl = true;

                            // B and C are written without advancing, so the digit lands at the
                            // same index in all three buffers before A's commit advances
                            // inputLength and clears keyCode.
                            readKeyIntoBuffer(inputSeqB, false);
                            readKeyIntoBuffer(inputSeqC, false);
                            readKeyIntoBuffer(inputSeqA, true);
                            for (int i = 0; i < inputLength; i++) {
                                if (sectorLengths[i] != inputSeqA[i]) {
                                    exact = false;
                                }
                                if (pitCost[i] != inputSeqB[i]) {
                                    afirm = false;
                                }
                                if (repairCost[i] != inputSeqC[i]) {
                                    cancl = false;
                                }
                            }

                            // A full match on the first sequence unlocks car 5 only once, selects
                            // it and saves.
                            if (exact && inputLength == sectorLengths.length && unlockedCars[5] != 1) {
                                unlockedCars[5] = 1;
                                chosenB = 5;

                                saveFlags();
                                playSound(27);
                            } else if (afirm && inputLength == pitCost.length) {
                                boostActive = true;
                            } else if (cancl && inputLength == repairCost.length) {
                                for (int i = 0; i < unlockedCars.length; i++) {
                                    unlockedCars[i] = 1;
                                    hiddenFlags[i] = 1;
                                }
                                saveFlags();
                            }

                            // Resets typing once no sequence can still match: each one has either
                            // failed or been fully typed, for example after a digit that fits no
                            // prefix, or after six digits.
                            if ((inputLength > sectorLengths.length - 1 || !exact)
                                    && (inputLength > pitCost.length - 1 || !afirm)
                                    && (inputLength > repairCost.length - 1 || !cancl)) {
                                inputSeqA = new byte[sectorLengths.length];
                                inputLength = 0; // target array length
                            }
                        }
                        break;
                    case 3:
                        handleKeyPress();
                        break;
                    case 4:
                        handleKeyPress();
                        break;
                    case 5:
                        handleKeyPress();
                        if (countdown > -1) {
                            countdown--;
                            if (countdown < 0) {
                                activeTimer = -1;
                            }
                        }
                        break;
                    case 6:
                        handleKeyPress();
                        break;
                    case 7:
                        handleKeyPress();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Key code -7 leaves for screen 12 except in sub-modes 6, 7 and 8, and in sub-mode 4 once ten
     * career races are done; other keys are stored unless loading.
     */
    public void onKeyInput(int keycode) {
        switch (screenId) {
            case 11:
                if (keycode == -7) {
                    if (bestScore != 8
                            && bestScore != 6
                            && bestScore != 7
                            && (bestScore != 4 || optionIndex < 10)) {
                        loop.needsRedraw = false;
                        setState(12);
                    }
                } else {
                    switch (bestScore) {
                        case 8:
                            break;
                        default:
                            keyCode = keycode;
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    public void onSoundEvent(int id) {
    }

    // Keeps the player's car inside the view area and scrolls everything else along with it
    public void moveCamera() {
        centerX = left + (maxX - left) / 2;
        centerY = minY + (bottom - minY) / 2;
        if (player.x < left) {
            xCoord += left - player.x;

            for (int i = 0; i < numOpponent; i++) {
                opponents[i].x += left - player.x;
            }
            player.x = left;
        } else if (player.x > maxX) {
            xCoord -= player.x - maxX;

            for (int i = 0; i < numOpponent; i++) {
                opponents[i].x -= player.x - maxX;
            }
            player.x = maxX;
        }
        if (player.y < minY) {
            yCoord += minY - player.y;

            for (int i = 0; i < numOpponent; i++) {
                opponents[i].y += minY - player.y;
            }
            player.y = minY;
        } else if (player.y > bottom) {
            yCoord -= player.y - bottom;

            for (int i = 0; i < numOpponent; i++) {
                opponents[i].y -= player.y - bottom;
            }
            player.y = bottom;
        }

        int changeX = 2 * player.speed;
        switch (player.direction) {
            case 0:
                changeX = (1 > changeX / 2 ? 1 : changeX / 2);
                break;
            case 1:
                changeX = (1 > changeX / 2 / 2 ? 1 : changeX / 2 / 2);
                break;
            case 2:
                changeX = (1 > changeX / 2 ? 1 : changeX / 2);
                break;
            case 3:
                changeX = (1 > changeX / 2 / 2 ? 1 : changeX / 2 / 2);
                break;
            case 4:
                changeX = (1 > changeX / 2 ? 1 : changeX / 2);
                break;
            case 5:
                changeX = (1 > changeX / 2 / 2 ? 1 : changeX / 2 / 2);
                break;
            case 6:
                changeX = (1 > changeX / 2 ? 1 : changeX / 2);
                break;
            case 7:
                changeX = (1 > changeX / 2 / 2 ? 1 : changeX / 2 / 2);
                break;
            default:
                break;
        }
        // The step is capped so the player lands on the center instead of passing it; opponents
        // and xCoord move by the same amount.
        if (player.x < centerX) {
            if (changeX > centerX - player.x) {
                changeX = centerX - player.x;
            }
            player.x += changeX;
            for (int i = 0; i < numOpponent; i++) {
                opponents[i].x += changeX;
            }
            xCoord += changeX;
        } else if (player.x > centerX) {
            if (changeX > player.x - centerX) {
                changeX = player.x - centerX;
            }
            player.x -= changeX;
            for (int i = 0; i < numOpponent; i++) {
                opponents[i].x -= changeX;
            }
            xCoord -= changeX;
        }

        // The vertical pass reuses the step that the horizontal pass may already have capped, so
        // when x is 2 from center, y also moves at most 2.
        if (player.y < centerY) {
            if (changeX > centerY - player.y) {
                changeX = centerY - player.y;
            }
            player.y += changeX;
            for (int i = 0; i < numOpponent; i++) {
                opponents[i].y += changeX;
            }
            yCoord += changeX;
        } else if (player.y > centerY) {
            if (changeX > player.y - centerY) {
                changeX = player.y - centerY;
            }
            player.y -= changeX;
            for (int i = 0; i < numOpponent; i++) {
                opponents[i].y -= changeX;
            }
            yCoord -= changeX;
        }
    }

    // Updates the player's car and then every opponent
    public void updateCars() {
        RaceState car = player;
        int i = 0;
        do {
            updateRacer(car);
            updateStateTimer(car);
            updateRacerSpeed(car);
            applyCellRules(car);
            applyCellEffect(car);
            updateRacerPosition(car);

            // While a car is in state 11, its spin frame cycles through 0 to 7.
            if (car.state == 11) {
                car.spinFrame++;
                if (car.spinFrame > 7) {
                    car.spinFrame = 0;
                }
            }

            if (i < numOpponent) {
                car = opponents[i];
            }
            i++;
        } while (i < numOpponent + 1);

        updateRanking();

        if (player.rank != 1) {
            raceStarted = false;
        }

        if (player.rank != numOpponent + 1) {
            finished = false;
        }
    }

    /**
     * With the counter at 1, one tick brings it to 0 and the next calls advanceLap and sets it
     * back to 1, so laps advance every second tick.
     */
    public void advanceTurn() {
        if (offsetCounter > 0) {
            offsetCounter--;
        } else {
            advanceLap();
            offsetCounter = 1;
        }
    }

    // Stores the digit of the pressed number key (1-9) into the sequence
    public void readKeyIntoBuffer(byte[] inputSeq, boolean commit) {
        switch (keyCode) {
            case 49:
                inputSeq[inputLength] = 1;
                if (commit) {
                    inputLength++;
                }
                break;
            case 50:
                inputSeq[inputLength] = 2;
                if (commit) {
                    inputLength++;
                }
                break;
            case 51:
                inputSeq[inputLength] = 3;
                if (commit) {
                    inputLength++;
                }
                break;
            case 52:
                inputSeq[inputLength] = 4;
                if (commit) {
                    inputLength++;
                }
                break;
            case 53:
                inputSeq[inputLength] = 5;
                if (commit) {
                    inputLength++;
                }
                break;
            case 54:
                inputSeq[inputLength] = 6;
                if (commit) {
                    inputLength++;
                }
                break;
            case 55:
                inputSeq[inputLength] = 7;
                if (commit) {
                    inputLength++;
                }
                break;
            case 56:
                inputSeq[inputLength] = 8;
                if (commit) {
                    inputLength++;
                }
                break;
            case 57:
                inputSeq[inputLength] = 9;
                if (commit) {
                    inputLength++;
                }
                break;
            default:
                break;
        }
        // Only the committing call clears the key, so non-committing buffers must be read before
        // it.
        if (commit) {
            keyCode = 0; // must reset keyCode
        }
    }

    /**
     * Reads the stored key once per tick: key 5 after the player finishes closes the race, key 0
     * pauses, 1 or 3 cycles the part slot, and any other key drives when the car is free.
     */
    public void handleCarInput() {
        if (keyCode == Canvas.KEY_NUM5
                && player.finishPlace != 0
                && boostTimer == -1) {
            // Unfinished opponents take their current rank as place and score 20 - 5*(place - 1):
            // place 1 scores 20 and place 4 scores 5.
            for (int i = 0; i < numOpponent; i++) {
                if (opponents[i].finishPlace == 0) {
                    opponents[i].finishPlace = opponents[i].rank;
                    opponents[i].done = true;
                    opponents[i].points = (20 - 5 * (opponents[i].finishPlace - 1));
                    opponents[i].speed = 1;
                    opponents[i].stateTick = 0;
                    updateStateTimer(opponents[i]);
                    opponents[i].speedTick = 0;
                    updateRacerSpeed(opponents[i]);

                    if (altLayout) {
                        for (int j = 0; j < numOpponent + 1; j++) {
                            if (carStates[j][0] == opponents[i].carId) {
                                carStates[j][1] += gearRatios[opponents[i].finishPlace - 1];
                            }
                        }
                    }
                }
            }
            // Starts the 30-tick end-of-race countdown that updateFrame runs; the -1 check above
            // stops a second press from closing the race again.
            boostTimer = 30;

            if (altLayout) {
                carStats[player.carId][0]++;
                carStats[player.carId][1] += gearRatios[player.finishPlace - 1];

                saveCarStats();
                optionIndex++;
                saveSettings();
                if (optionIndex >= 10) {
                    finishGame();
                }
            }
        } else if (keyCode == Canvas.KEY_NUM0) { // pause
            paused = true;
        } else if ((keyCode == Canvas.KEY_NUM1 || keyCode == Canvas.KEY_NUM3)
                && player.trackPos != tileTypes.length - 1) {
            // Moves to the next part slot and wraps to 0 at the end or at the first -1; with parts
            // {a, b, -1} the slot goes 0, 1, 0.
            slotIndex++;
            if (slotIndex >= player.parts.length
                    || player.parts[slotIndex] == -1) {
                slotIndex = 0;
            }
        } else if (startDelay == 0
                && player.busyTime == 0
                && !player.blocked
                && !player.done
                && player.trackPos != tileTypes.length - 1
                && player.state != 11) {
            if (enabled[1]) {
                handleKeyRepeat();
            } else {
                handleHeldKey();
            }
        }
        keyCode = 0; // must reset keyCode
    }

}
