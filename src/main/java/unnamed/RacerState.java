/*
 * A mutable per-racer record whose public fields other game code reads and writes directly; it has
 * no behaviour of its own. targetLane, slot, checkpoint, aiTarget, bestLap, startSlot, endSlot,
 * colorIndex and teamIndex start at -1 rather than zero, and sectorTimes always has three entries.
 */
package unnamed;

public class RacerState {

    public boolean active;
    public byte direction;
    public byte lane;
    public byte laneOffset;
    public byte targetLane = -1;
    public int speed;
    public int lapProgress;
    public int distance = 0;
    public byte gear;
    public byte phase;
    public int timer;
    public byte state;
    public int score;
    public boolean braking;
    public boolean boosted;
    public boolean crashed;
    public boolean finished;
    public byte slot = -1;
    public int checkpoint = -1;
    public byte tireWear;
    public byte fuel;
    public byte damage;
    public byte rank;
    public byte lapCount;
    public byte pitStops;
    public byte penalty;
    public byte[] sectorTimes = new byte[3];
    public byte aiTarget = -1;
    public int elapsedTicks;
    public int bestLap = -1;
    public byte startSlot = -1;
    public byte endSlot = -1;
    public int totalTime;
    public byte positionX;
    public byte positionY;
    public boolean ready = false;
    public boolean paused = false;
    public boolean visible = false;
    public byte colorIndex = -1;
    public byte teamIndex = -1;
    public byte modelId;
}
