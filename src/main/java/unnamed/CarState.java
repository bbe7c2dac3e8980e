/*
 * Mutable per-car record whose public fields other classes read and write directly, with no
 * behaviour of its own.
 */
package unnamed;

public class CarState
{

/**
 * Several byte and int fields start at -1 instead of Java's default 0. Fields not set here keep 0,
 * false or null, and colors gets a fresh three-byte array.
 */
public CarState()
{
targetIndex = -1;
lapCount = 0;
place = -1;
bestTime = -1;
colors = new byte[3];
aiTarget = -1;
startFrame = -1;
rank = -1;
laneGroup = -1;
raining = false;
paused = false;
ready = false;
boostLevel = -1;
spinCount = -1;
}

public byte group;
public int positionX;
public int positionY;
public boolean active;
public byte speedLevel;
public byte gear;
public byte lane;
public byte facing;
public byte weather;
public byte targetIndex;
public byte turnState;
public byte brakeState;
public boolean visible;
public boolean boosting;
public boolean crashed;
public boolean finished;
public int score;
public int lapCount;
public int timer;
public byte place;
public int bestTime;
public byte tyreWear;

public byte steerState;
public byte damage;
public byte fuel;
public byte nitro;
public byte colors[];
public byte aiTarget;

public byte boostLevel;
public boolean paused;
public boolean ready;
public int distance;
public int startFrame;
public byte rank;
public byte laneGroup;
public int elapsed;
public byte pitStops;
public byte ghostFlag;
public byte spinCount;
public boolean raining;
public byte pad;
}
