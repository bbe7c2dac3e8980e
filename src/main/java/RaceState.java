/**
 * Holds one racer's race data as package-visible fields that other classes read and change
 * directly: position, jump, boost, crash and action timers, place and strength, and three power
 * bytes. A new instance marks unset car type, action, state and cells with -1.
 */
public class RaceState {
    boolean isPlayer;
    byte racerNumber;
    byte place;
    byte finishPlace;
    byte carType;
    int x;
    int y;
    int jumpHeight;
    byte direction;
    byte animStep;
    int speedTimer;
    byte effectFrame;
    int crashTimer;
    boolean controlsLocked;
    boolean changingLane;
    boolean bumped;
    boolean boosting;
    byte facingDirection;
    int boostTimer;
    byte strength;
    byte baseStrength;
    byte maxSpeed;
    byte speed;
    byte jumpPower;
    byte jumpProgress;
    byte landingProgress;
    byte powers[];
    byte action;
    int actionTimer;
    int actionCooldown;
    byte trapCell;
    byte state;
    int stateTimer;
    byte piece;
    byte furthestPiece;
    boolean jumping;
    boolean jumpExtended;
    boolean jumpStarting;
    byte takeoffCell;
    byte landingCell;
    
    /**
     * Fields that mean "not set" start at -1; powers always holds three entries, of which
     * RaceLoader reads indexes 1 and 2.
     */
    public RaceState() {
        carType = -1;
        // This line and the three jump flags below repeat Java's defaults, so dropping them
        // changes nothing.
        jumpHeight = 0;
        boostTimer = -1;
        powers = new byte[3];
        action = -1;
        actionCooldown = -1;
        trapCell = -1;
        state = -1;
        facingDirection = -1;
        jumping = false;
        jumpExtended = false;
        jumpStarting = false;
        takeoffCell = -1;
        landingCell = -1;
    }
}
