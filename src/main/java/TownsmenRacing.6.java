/*
 * Sets up and runs one race: it builds the player and opponent RaceState records from rows of
 * carLayouts, loads a career track or generates a random one, and places every racer on a
 * four-slot starting grid. carStates is the shared table of car type and result per grid row;
 * initPlayers fills its car types, and sortGrid turns it into finishOrder. startRace reads
 * finishOrder, so sortGrid must run before it, and initPlayers must run first so that player and
 * opponents exist. During the race, updateRacer is called for each racer to handle ammo and
 * cooldown and then move the car.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener {

    private int menuIndex;
    /**
     * One row per car type: columns 0 to 3 are passed to addRacer as health, top speed, ammo
     * capacity and weapon type. The weapon type in column 3 is also the value that random gadgets
     * must avoid.
     */
    public byte[][] carLayouts = {
        {2, 2, 2, 0, 0, 10},
        {1, 3, 2, 1, 0, 12},
        {3, 1, 2, 2, 13, 14},
        {1, 2, 3, 3, 0, 15},
        {2, 3, 1, 4, 0, 16},
        {3, 3, 3, 5, 0, 17}
    };
    /**
     * Image slots; the start banner is built from slots 8, 9 and 10.
     */
    public Image[] images = new Image[60];
    int offsetX2;
    int offsetY;
    Image banner;
    byte[][] finishOrder;
    boolean canRestart = true;
    boolean dirty = false;
    byte chosenStage = -1;
    byte partA = -1;
    byte lastPick = -1;
    public byte countdown2 = 0;
    public byte[] tileTypes;
    byte colorIndex = 0;
    /**
     * Three rows, selected through colorIndex, which takes trackSequence values 0 to 2 or a random
     * value from 0 to length-1.
     */
    int[][] colorPalette = {{1, 3, 2, 2, 30532, 4980593}, {18, 20, 23, 0, 11970149, 16763786}, {19, 21, 24, 0, 42239, 9109502}};
    /**
     * Maps a career option index to a colorPalette row, so optionIndex must stay below 10.
     */
    byte[] trackSequence = {0, 1, 2, 1, 0, 2, 1, 0, 2, 0};
    public RaceState player;
    public RaceState[] opponents;
    public int opponentCount;
    public boolean altLayout = false;
    public boolean careerSelected = false;
    public byte optionIndex;
    /**
     * Row 0 is the player, rows 1 to 3 are opponents; column 0 holds the car type and column 1 the
     * value that sortGrid orders by. Because it has four rows, opponentCount can be at most 3.
     */
    public byte[][] carStates = new byte[4][2];
    /**
     * Entry 5 decides whether random opponents may take car type 5 or only types 0 to 4.
     */
    public byte[] enabledFlags = {1, 1, 1, 0, 0, 0};
    /**
     * The number of entries equal to 1 sets how many gadgets a random racer gets: none, one, or
     * two when two or more entries are set.
     */
    public byte[] hiddenFlags = {0, 0, 0, 0, 0, 0};
    /**
     * Window bounds that startRace restores to these defaults before each race and then shifts
     * according to the start tile.
     */
    int left = 44;
    int maxX = 132;
    int minY = 104;
    int bottom = 208;
    /**
     * With the defaults this gives 88 and 156, but startRace recomputes these only before the
     * start-tile shift.
     */
    int centerX = left + (maxX - left) / 2;
    int centerY = minY + (bottom - minY) / 2;
    int offsetCounter = 0;

    /**
     * The player gets car type chosenStage with partA and lastPick as gadgets. Opponents are
     * either drawn fresh or rebuilt from the car types already stored in carStates.
     */
    public void initPlayers() {
        addRacer(chosenStage, true, 0, carLayouts[chosenStage][0], carLayouts[chosenStage][1], carLayouts[chosenStage][2], carLayouts[chosenStage][3], partA, lastPick, 0);
        // The fresh draw records the player's car in row 0 so that the grid and results table
        // match the new field.
        if (dirty) {
            carStates[0][0] = chosenStage;
            addOpponents();
        } else {
            // This rebuild always adds three opponents, numbered 1 to 3, using the types stored in
            // rows 1 to 3.
            addRandomRacer(carStates[1][0], 0);
            addRandomRacer(carStates[2][0], 1);
            addRandomRacer(carStates[3][0], 2);
        }
        // Clearing the flag makes the next call reuse the same opponents unless it is set again.
        dirty = false;
    }

    /**
     * Resets objects for individual cases of race beginnings
     */
    public void startRace() {
        // Images are released and the heap collected before the level loads, which keeps peak
        // memory down.
        clearImages();
        System.gc();
        //Reset basic parameters
        left = 44;
        maxX = 132;
        minY = 104;
        bottom = 208;
        centerX = left + (maxX - left) / 2;
        centerY = minY + (bottom - minY) / 2;
        offsetX2 = 0;
        offsetY = 0;
        // A failed load or generation is swallowed, so tileTypes keeps whatever it held before and
        // the setup below runs anyway.
        try {
            if (careerSelected) {

                loadLevel(optionIndex);
                colorIndex=trackSequence[optionIndex];
            } else {
                this.tileTypes = generateLevel(randomInt(20,60));
                colorIndex=(byte)randomInt(0, colorPalette.length-1);
            }
        } catch (Exception e) {
        }
        buildLevelTables();
        placeBonuses();

        System.gc();
        resetRacers();

        //Set player and opponents' positions
        //depending on the starting tile
        offsetX2 = 0 + 24;
        // Drawing offsets are set after resetRacers, and they are the same for every start tile.
        offsetY = 16 + 24;
        // The start tile sets the heading that every opponent later copies, and it moves the
        // window bounds. For example, tile 18 shifts the bounds 44 right and 52 up.
        switch (tileTypes[0]) {
            case 16:
                player.direction = 0;
                break;
            case 17:
                player.direction = 4;
                // Both pairs of subtractions apply, so for this tile the vertical bounds move up
                // by 104 in total.
                minY -= 52;
                bottom -= 52;
                minY -= 52;
                bottom -= 52;
                break;
            case 18:
                player.direction = 6;
                left += 44;
                maxX += 44;
                minY -= 52;
                bottom -= 52;
                break;
            case 19:
                player.direction = 2;
                left -= 44;
                maxX -= 44;
                minY -= 52;
                bottom -= 52;
                break;
        }
        updateLaneRules(player);

        // Without altLayout the random slot is always 0.
        int start = randomInt(0, altLayout ? 3 : 0);
        int plain = 0;
        // If the first two results are zero there is no earlier race to order by, so the grid uses
        // consecutive slots.
        if (finishOrder[0][1] == 0 && finishOrder[1][1] == 0) {
            plain = 1;
        }
        // When a previous order exists, the racer starts in the finishOrder row that holds its car
        // type; if the type appears more than once, the last matching row wins.
        for (int j = 0; j < finishOrder.length; j++) {
            if (player.carType == finishOrder[j][0] && plain == 0) {
                start = j;
            }
        }
        placeRacer(player, start);
        // Each opponent takes the slot after the previous racer's unless finishOrder names its car
        // type. The % 4 wraps the grid: with altLayout and a random start of 3, the player takes
        // slot 3 and the opponents take 0, 1 and 2.
        for (int j = 0; j < opponentCount; j++) {
            opponents[j].direction = player.direction;
            updateLaneRules(opponents[j]);
            start++;
            for (int k = 0; k < finishOrder.length; k++) {
                if (opponents[j].carType == finishOrder[k][0] && plain == 0) {
                    start = k;
                }
            }
            placeRacer(opponents[j], start % 4);
        }
        finishSetup();
        canRestart = false;
        // canRestart stays false from here on, and countdown2 starts at 40 for the new race.
        countdown2 = 40;

        offsetCounter = 0;
        System.gc();
        showIntroScreen();
        // The banner is built only once and kept across races even though clearImages runs each
        // time. A failed draw still leaves it non-null, so it is not rebuilt.
        if (banner == null) {
            banner = Image.createImage(176, 9);
            Graphics graphics = banner.getGraphics();
            try {
                graphics.drawImage(images[8], 0, 0, Graphics.TOP | Graphics.LEFT);
                // The 8-pixel caps sit at x = 0 and x = 168 of the 176-wide image. The middle
                // piece is drawn at every x from 8 to 167, one pixel apart, to fill the gap.
                for (int j = 8; j < banner.getWidth() - 8; j++) {
                    graphics.drawImage(images[9], j, 0, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawImage(images[10], banner.getWidth() - 8, 0, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
            }

        }

        System.gc();

    }

    /**
     * Clears only the per-race motion, timer and pickup fields and sets the tile and checkpoint
     * markers to -1. Health, ammo, weapons and car type keep the values addRacer gave them.
     */
    public void resetRacers() {
        player.lap = 0;
        player.posX = 0;
        player.posY = 0;
        player.speed = 0;
        player.steering = 0;
        player.weaponCooldown = 0;
        player.distance = 0;
        player.crashed = false;
        player.spinning = false;
        player.disabled = false;
        player.lastTile = -1;
        player.checkpoint = -1;
        player.lastCheckpoint = -1;
        player.hitBy = -1;
        player.hitTimer = 0;
        player.bonusTimer = 0;
        player.boosting = false;
        player.jumping = false;
        player.pickup = -1;
        player.pickupSlot = -1;
        for (int i = 0; i < opponentCount; i++) {
            opponents[i].lap = 0;
            opponents[i].posX = 0;
            opponents[i].posY = 0;
            opponents[i].speed = 0;
            opponents[i].steering = 0;
            opponents[i].weaponCooldown = 0;
            opponents[i].distance = 0;
            opponents[i].crashed = false;
            opponents[i].spinning = false;
            opponents[i].disabled = false;
            opponents[i].lastTile = -1;
            opponents[i].checkpoint = -1;
            opponents[i].lastCheckpoint = -1;
            opponents[i].hitBy = -1;
            opponents[i].hitTimer = 0;
            opponents[i].bonusTimer = 0;
            opponents[i].boosting = false;
            opponents[i].jumping = false;
            opponents[i].pickup = -1;
            opponents[i].pickupSlot = -1;
        }
    }

    /**
     * Creates one racer. The player replaces the current player; an opponent is appended by
     * copying opponents into an array one longer. The photo argument is not stored here.
     */
    public void addRacer(int type, boolean isStudent, int num, int health, int maxSpeed, int ammoCnt, int weapType, int gadget0, int gadget1, int photo) {
        RaceState racer = new RaceState();
        int index = 0;

        if (isStudent) {
            player = new RaceState();
        } else {
            // The first opponent leaves index at 0; later ones go into the new last slot.
            if (opponents == null) {
                opponents = new RaceState[1];
            } else {
                RaceState[] old = opponents;
                opponents = new RaceState[opponents.length + 1];
                for (int i = 0; i < old.length; i++) {
                    opponents[i] = old[i];
                }
                index = opponents.length - 1;
            }
        }


        racer.carType = (byte) type;
        racer.isStudent = isStudent;
        racer.number = (byte) num;
        racer.lap = 0;
        racer.direction = 0;
        racer.steering = 0;
        racer.health = (byte) health;
        racer.maxHealth = (byte) health;
        racer.maxSpeed = (byte) maxSpeed;
        racer.ammo = 0;
        racer.ammoCapacity = (byte) ammoCnt;
        racer.hitTimer = 0;
        racer.bonusTimer = 0;
        racer.weapons[0] = (byte) weapType;
        racer.weapons[1] = (byte) gadget0;
        racer.weapons[2] = (byte) gadget1;
        racer.shieldTimer = 0;
        if (isStudent) {
            player = racer;
        } else {
            opponents[index] = racer;
        }


    }

    /**
     * Rebuilds an opponent of car type index. Any gadget not drawn stays 0; a drawn gadget is
     * redrawn until it differs from the car's weapon type and, for the second, from the first
     * gadget.
     */
    public void addRandomRacer(int index, int num) {
        // count unlocked extras to decide how many gadgets the racer gets
        int counter = 0;
        for (int i = 0; i < hiddenFlags.length; i++) {
            if (hiddenFlags[i] == 1) {
                counter++;
            }
        }
        int gadget0;
        int gadget1;

        gadget0 = 0;
        if (counter > 0) {
            do {
                gadget0 = randomInt(-1, 5);
            } while (gadget0 == carLayouts[index][3]);
        }
        gadget1 = 0;
        if (counter > 1) {
            do {
                gadget1 = randomInt(-1, 5);
            } while (gadget1 == carLayouts[index][3] || gadget1 == gadget0);
        }
        // Racer number and photo are both num + 1, so opponents never share number 0 with the
        // player.
        addRacer(index, false, num + 1, carLayouts[index][0], carLayouts[index][1], carLayouts[index][2], carLayouts[index][3], gadget0, gadget1, 1 + num);

    }

    /**
     * Draws opponentCount opponents with distinct car types, none equal to the player's, and
     * records each type in carStates. The retry loop ends only once an unused type is drawn, so
     * enough types must be allowed for the whole field.
     */
    public void addOpponents() {
        for (int i = 0; i < opponentCount; i++) {

            // pick a car type not used by the player or an earlier opponent
            int random;
            do {
                random = randomInt(0, enabledFlags[5] == 0 ? 4 : 5);
                // A draw that matches an existing opponent is replaced with the player's type,
                // which forces the while condition to retry.
                if (opponentCount > 1 && i > 0) {

                    for (int j = 0; j < opponents.length; j++) {
                        if (random == opponents[j].carType) {
                            random = player.carType;
                        }
                    }
                }
            } while (random == player.carType);
            int counter = 0;
            for (int j = 0; j < hiddenFlags.length; j++) {
                if (hiddenFlags[j] == 1) {
                    counter++;
                }
            }
            // Here an undrawn gadget stays -1, unlike addRandomRacer, where it stays 0.
            int gadget0 = -1;
            int gadget1 = -1;
            if (counter > 0) {
                do {
                    gadget0 = randomInt(-1, 5);
                } while (gadget0 == carLayouts[random][3]);
            }
            if (counter > 1) {
                do {
                    gadget1 = randomInt(-1, 5);
                } while (gadget1 == carLayouts[random][3] || gadget1 == gadget0);
            }
            addRacer(random, false, i + 1, carLayouts[random][0], carLayouts[random][1], carLayouts[random][2], carLayouts[random][3], gadget0, gadget1, 1 + i);
            carStates[i + 1][0] = (byte) random;
        }
    }

    /**
     * Builds finishOrder, the grid order startRace uses. Row 0 takes the car that placed best, as
     * long as the values in carStates column 1 are filled.
     */
    public void sortGrid() {
        if (carStates[0][1] == 0 && carStates[1][1] == 0) {
            // finishOrder becomes the same array as carStates, so the -1 marks below are written
            // into carStates too.
            finishOrder = carStates;
            if (opponentCount < 3) {
                // Only rows beyond opponentCount are marked empty; for example, with one opponent,
                // rows 2 and 3 get type -1.
                for (int k = 0; k < finishOrder.length; k++) {
                    if (k > opponentCount) {
                        finishOrder[k][0] = -1;
                    }
                }
            }
        }

        else {

            // Here a new array is filled, so carStates keeps its own row order.
            finishOrder = new byte[4][2];
            int[] values = new int[carStates.length];
            for (int i = 0; i < values.length; i++) {
                values[i] = carStates[i][1];

            }
            int[] indexes = new int[carStates.length];
            for (int i = 0; i < indexes.length; i++) {
                indexes[i] = i;
            }
            sortByValue(values, indexes);
            // fill the order from the highest value down
            int j = 0;
            for (int i = values.length - 1; i >= 0; i--) {
                finishOrder[j][0] = carStates[indexes[i]][0];
                finishOrder[j][1] = carStates[indexes[i]][1];
                j++;
            }
        }
    }

    /**
     * Sets the start coordinates of a racer for the given grid position,
     * depending on the starting tile.
     */
    public void placeRacer(RaceState racer, int position) {
        // A start tile other than 16 to 19, or a position outside 0 to 3, leaves posX and posY
        // unchanged, which is 0 after resetRacers. On tile 16, positions 0 and 1 share y = 72 and
        // positions 2 and 3 share y = 120.
        switch (tileTypes[0]){
            case 16: {
            switch (position) {
                case 0: {
                    racer.posX = 72;
                    racer.posY = 72;
                    break;
                }
                case 1: {
                    racer.posX = 104;
                    racer.posY = 72;
                    break;
                }
                case 2: {
                    racer.posX = 72;
                    racer.posY = 120;
                    break;
                }
                case 3: {
                    racer.posX = 104;
                    racer.posY = 120;
                    break;
                }
            }
            break;
        }
        case 17: {
            switch (position) {
                case 0: {
                    racer.posX = 104;
                    racer.posY = 137;
                    break;
                }
                case 1: {
                    racer.posX = 72;
                    racer.posY = 137;
                    break;
                }
                case 2: {
                    racer.posX = 104;
                    racer.posY = 88;
                    break;
                }
                case 3: {
                    racer.posX = 72;
                    racer.posY = 88;
                    break;
                }
            }
            break;
        }
        case 18: {
            switch (position) {
                case 0: {
                    racer.posX = 56;
                    racer.posY = 120;
                    break;
                }
                case 1: {
                    racer.posX = 56;
                    racer.posY = 88;
                    break;
                }
                case 2: {
                    racer.posX = 104;
                    racer.posY = 120;
                    break;
                }
                case 3: {
                    racer.posX = 104;
                    racer.posY = 88;
                    break;
                }
            }
            break;
        }
        case 19: {
            switch (position) {
                case 0: {
                    racer.posX = 121;
                    racer.posY = 88;
                    break;
                }
                case 1: {
                    racer.posX = 121;
                    racer.posY = 120;
                    break;
                }
                case 2: {
                    racer.posX = 72;
                    racer.posY = 88;
                    break;
                }
                case 3: {
                    racer.posX = 72;
                    racer.posY = 120;
                    break;
                }
            }
            break;
        }
        }
    }

    /**
     * moveCar runs on every call. The cooldown counts down by one per call and is only re-armed
     * when it reaches 0.
     */
    public void updateRacer(RaceState racer) {
        if (racer.weaponCooldown == 0) {
            // Ammo is used if no freeze or shield timer is running, or if neither the tile type
            // nor the item type is one of the listed values, and in either case only if the racer
            // is not disabled.
            if (((racer.freezeTimer == 0 && racer.shieldTimer == 0)
                    || (racer.tileType != 5 && racer.itemType != 4 && racer.tileType != 0 && racer.tileType != 3 && racer.tileType != 2 && racer.itemType != 1 && racer.itemType != 5))
                    && !racer.disabled) {
                racer.weaponCooldown = 75;
                racer.ammo--;
                // Running out clamps ammo at 0 and clears the cooldown, so an empty racer is
                // checked again on the next call instead of waiting 75 calls. For example, with
                // ammo 1, ammo drops to 0 and the cooldown goes back to 0.
                if (racer.ammo <= 0) {
                    racer.ammo = 0;
                    racer.weaponCooldown = 0;
                }
            }
            moveCar(racer);
        } else {
            moveCar(racer);
            racer.weaponCooldown--;
        }

    }
}
