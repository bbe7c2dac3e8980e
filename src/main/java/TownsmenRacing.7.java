/*
 * Moves one car a step along one of eight directions and, where its track cell calls for it, snaps
 * it onto a fixed line inside the cell before calling rotateLeft or rotateRight. moveCar turns
 * carSpeed into a pixel step and applies it to the car along carDirection. A boosting car also
 * shifts the shared scroll offsets and every opponent the opposite way. The floor type of the
 * car's reference cell then picks the threshold checks, after which advanceRacer runs and the
 * car's 32-pixel sub-cell is worked out again to update its diagonal-alignment state. The scroll
 * offsets and the scratch fields relX, relY, cellX, cellY and currentIndexCell are single instance
 * fields shared by every car passed in, so they only describe the car most recently moved.
 */
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the track scroll state and the per-car movement logic; the cars themselves are RaceState
 * objects passed into moveCar, while the offsets and sub-cell scratch values live here and are
 * overwritten by each call.
 */
public class TownsmenRacing extends MIDlet implements CommandListener, ItemCommandListener {
    private int i;
    /**
     * Added to cellOffsets[id][0] to give a track cell's on-screen left edge; a boosting car
     * pushes it opposite to its own X motion.
     */
    int offsetX; /**< Track scroll X offset. */
    /**
     * Added to cellOffsets[id][1] to give a track cell's on-screen top edge; a boosting car pushes
     * it opposite to its own Y motion.
     */
    int offsetY; /**< Track scroll Y offset. */
    /**
     * Indexed by a car's byteReferenceCellID; the two entries only become screen positions once
     * offsetX and offsetY are added, which every threshold in moveCar does.
     */
    int[][] cellOffsets; /**< Per track cell: [0] is the X offset, [1] the Y offset. */
    /**
     * Indexed by byteReferenceCellID; moveCar switches on it to choose which threshold checks
     * apply for the car's direction, and a type not listed for that direction leaves the car's
     * position and heading alone.
     */
    public byte[] floorTypesIDs;
    /**
     * Shifted together with the scroll offsets whenever the moved car boosts; moveCar touches the
     * first playerCount entries, so the array must hold at least that many.
     */
    public RaceState[] opponents;
    /**
     * Car X minus its reference cell's screen left edge, last written after advanceRacer; 0 to 127
     * means inside the cell's four 32-pixel columns.
     */
    public int relX;
    /**
     * Car Y minus the cell's screen top edge, with the same range as relX.
     */
    public int relY;
    /**
     * relX / 32, with values above 3 forced to 0.
     */
    public byte cellX;
    /**
     * relY / 32, with values above 3 forced to 0.
     */
    public byte cellY;
    /**
     * Row-major sub-cell index cellY * 4 + cellX, 0 to 15 for a car inside its cell; compared with
     * the car's byteMaxCell and settledCell.
     */
    public byte currentIndexCell;
    /**
     * Number of opponents entries moved along with the scroll during a boost.
     */
    public int playerCount;

    /**
     * Moves the car, applies the floor-type snapping for its direction, calls advanceRacer and
     * then updates diagonal help. A car with carSpeed 0 or below is not moved at all; it can only
     * have carSpeed raised to 1.
     */
    public void moveCar(RaceState car) {
        // A speed of 0 or below skips movement, the floor-type checks, advanceRacer and the
        // sub-cell update alike.
        if (car.carSpeed > 0) {
            // The step is carSpeed + 1. For carSpeed 3 it is 4, doubled below to 8 when the car is
            // not boosting.
            int step = car.carSpeed + 2 - 1;
            // Relative to the track both cases cover 2 * step. Without boost the car alone moves 2
            // * step; with boost it moves step and the track scrolls step the other way. Example:
            // carSpeed 3, north, boosting: carY drops 4 and offsetY rises 4, so relY drops 8, the
            // same as a non-boosting car moving 8.
            if (!car.boosting) {
                step *= 2;
            }
            // Diagonal moves use half the step on each axis, rounded: (step * 10 / 2 + 5) / 10
            switch (car.carDirection) {
                // carDirection 0 to 7 runs clockwise from north; any other value moves nothing but
                // still reaches advanceRacer and the sub-cell update below.
                case 0: // north
                    car.carY -= step;
                    // offsetY and each opponent's carY rise by the same step the car rose, so
                    // opponents keep their place relative to the track while the view follows the
                    // car.
                    if (car.boosting) {
                        offsetY += step;
                        for (int racer = 0; racer < playerCount; racer++) {
                            opponents[racer].carY += step;
                        }
                    }
                    // frameCounter cycles 0, 1, 2, 0 once per moving call; every direction repeats
                    // this.
                    car.frameCounter++;
                    if (car.frameCounter >= 3) {
                        car.frameCounter = 0;
                    }
                    // These sub-cell values come from the moved position, but the floor-type
                    // checks below compare carX and carY against absolute thresholds instead; all
                    // five fields are overwritten after advanceRacer.
                    relX = car.carX - (cellOffsets[car.byteReferenceCellID][0] + offsetX);
                    relY = car.carY - (cellOffsets[car.byteReferenceCellID][1] + offsetY);
                    // Integer division truncates toward zero, so relX from -31 to 31 gives 0, and
                    // relX 130 gives 4, which the next check resets to 0.
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    // Example: relX 70 and relY 40 give cellX 2 and cellY 1, so the index is 6.
                    currentIndexCell = (byte) (cellY * 4 + cellX);
                    // Thresholds are measured from the cell's screen origin (offsetX +
                    // cellOffsets[id][0], offsetY + cellOffsets[id][1]) at 16, 48, 64, 80, 96 or
                    // 112 pixels. Corrections move the car to 48 or 80, the centres of sub-cell
                    // columns or rows 1 and 2.
                    switch (floorTypesIDs[car.byteReferenceCellID]) {
                        case 7:
                            // A car right of origin + 64 is caught once carY reaches origin + 80
                            // or less, and its X is pulled onto origin + 80 first. Example: origin
                            // X 200 and carX 283 give correction -3, so carX becomes 280.
                            if (car.carY <= offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 && car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 64) {
                                // With referenceCellChanged set, the X snap is skipped and only
                                // rotateLeft runs.
                                if (!car.referenceCellChanged) {
                                    int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                    car.carX += correction;
                                }
                                rotateLeft(car);
                                // This break leaves the floor-type switch, so the left-half check
                                // below is skipped once the right half has matched.
                                break;
                            }
                            // A car left of origin + 64 is caught later, at carY origin + 112 or
                            // less, and is moved to X origin + 48. A carX of exactly origin + 64
                            // matches neither half.
                            if (car.carY <= offsetY + cellOffsets[car.byteReferenceCellID][1] + 96 + 16 && car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                    car.carX += correction;
                                }
                                rotateLeft(car);
                            }
                            break;
                        case 11:
                            // Mirror of case 7 with rotateRight: the left half is caught at origin
                            // + 80 and moved to X 48, the right half at origin + 112 and moved to
                            // X 80.
                            if (car.carY <= offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 && car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                    car.carX += correction;
                                }
                                rotateRight(car);
                                break;
                            }
                            if (car.carY <= offsetY + cellOffsets[car.byteReferenceCellID][1] + 96 + 16 && car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                    car.carX += correction;
                                }
                                rotateRight(car);
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 1: // north-east
                    // For step 8 each axis moves (40 + 5) / 10 = 4, and step 5 gives 3, rounding
                    // 2.5 up. Because X and Y change by the same amount in opposite senses, relX +
                    // relY stays fixed along the path.
                    car.carY -= (step * 10 / 2 + 5) / 10;
                    car.carX += (step * 10 / 2 + 5) / 10;
                    // The scroll goes opposite on both axes: offsetY up and offsetX down, matched
                    // by each opponent.
                    if (car.boosting) {
                        offsetY += (step * 10 / 2 + 5) / 10;
                        offsetX -= (step * 10 / 2 + 5) / 10;
                        for (int racer = 0; racer < playerCount; racer++) {
                            opponents[racer].carY += (step * 10 / 2 + 5) / 10;
                            opponents[racer].carX -= (step * 10 / 2 + 5) / 10;
                        }
                    }
                    car.frameCounter++;
                    if (car.frameCounter >= 3) {
                        car.frameCounter = 0;
                    }
                    relX = car.carX - (cellOffsets[car.byteReferenceCellID][0] + offsetX);
                    relY = car.carY - (cellOffsets[car.byteReferenceCellID][1] + offsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    currentIndexCell = (byte) (cellY * 4 + cellX);
                    // Each diagonal direction groups floor types that share one check. The car's X
                    // or Y is held to origin + 80 or 48, and the threshold is wider once
                    // referenceCellChanged is set.
                    switch (floorTypesIDs[car.byteReferenceCellID]) {
                        case 0:
                        case 7:
                        case 12:
                        case 16:
                        case 20:
                            // Without referenceCellChanged the car is caught as soon as carX
                            // passes origin + 80; with it set, only at origin + 96 or beyond.
                            // Either way carX goes back to origin + 80. Example: origin 200 and
                            // carX 297 give correction -17.
                            if (car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 && !car.referenceCellChanged
                                    || car.carX >= offsetX + cellOffsets[car.byteReferenceCellID][0] + 96 && car.referenceCellChanged) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                car.carX += correction;
                                // This clears referenceCellChanged and resets motion: carSpeed 0,
                                // stepCount 0, turnPhase 0, collisionState 0 and diagonalMoveHelp
                                // off, with maximumDirection and hoveredFloorTypeVer at -1 and
                                // playerState1 at 12. With carSpeed 0 the next moveCar call moves
                                // nothing. Because diagonalMoveHelp is now false, that call does
                                // not restore speed 1 either.
                                if (car.referenceCellChanged) {
                                    car.referenceCellChanged = false;
                                    car.maximumDirection = -1;
                                    car.hoveredFloorTypeVer = -1;
                                    // carPixelSpeedRules is zeroed and accelSet called only when
                                    // floorTypeIs is neither 2 nor 12; for those two values both
                                    // are left untouched.
                                    if (car.floorTypeIs != 2 && car.floorTypeIs != 12) {
                                        car.carPixelSpeedRules = 0;
                                        accelSet(car);
                                    }
                                    car.collisionState = 0;
                                    resetMotion(car);
                                    car.diagonalMoveHelp = false;
                                    car.stepCount = 0;
                                    car.carSpeed = 0;
                                    car.playerState1 = 12;
                                    car.turnPhase = 0;
                                    car.maximumDirection = -1;
                                }
                                // rotateLeft runs after the snap and after any reset, so it sees
                                // referenceCellChanged false and carSpeed 0 when the reset
                                // happened; isOvertaking is cleared in both cases.
                                rotateLeft(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 3:
                        case 6:
                        case 13:
                        case 19:
                        case 23:
                            // These types call rotateRight on a Y test. A car above origin + 48 is
                            // caught, or only above origin + 32 once referenceCellChanged is set,
                            // and is pushed down to origin + 48. Example: origin Y 100 and carY
                            // 140 give correction 8, so carY becomes 148.
                            if (car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 && !car.referenceCellChanged
                                    || car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 && car.referenceCellChanged) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                car.carY += correction;
                                // Same reset as the group above, again before the rotation call.
                                if (car.referenceCellChanged) {
                                    car.referenceCellChanged = false;
                                    car.maximumDirection = -1;
                                    car.hoveredFloorTypeVer = -1;
                                    if (car.floorTypeIs != 2 && car.floorTypeIs != 12) {
                                        car.carPixelSpeedRules = 0;
                                        accelSet(car);
                                    }
                                    car.collisionState = 0;
                                    resetMotion(car);
                                    car.diagonalMoveHelp = false;
                                    car.stepCount = 0;
                                    car.carSpeed = 0;
                                    car.playerState1 = 12;
                                    car.turnPhase = 0;
                                    car.maximumDirection = -1;
                                }
                                rotateRight(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 4:
                            // The first branch catches a car near the top (carY at most origin +
                            // 16) with X strictly between origin + 48 and 64. It moves that car to
                            // X 48, clears referenceCellChanged and isOvertaking, and sets
                            // maximumDirection and hoveredFloorTypeVer to -1. The else-if catches
                            // any car past X origin + 80 and moves it back to 80. Neither branch
                            // changes carY.
                            if (car.carY <= offsetY + cellOffsets[car.byteReferenceCellID][1] + 16
                                    && car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 64
                                    && car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                car.carX += correction;
                                car.referenceCellChanged = false;
                                rotateLeft(car);
                                car.isOvertaking = false;
                                car.maximumDirection = -1;
                                car.hoveredFloorTypeVer = -1;
                            } else if (car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                car.carX += correction;
                                rotateLeft(car);
                            }
                            // Runs whatever the branches above did. The first branch already
                            // cleared isOvertaking, so this check can only follow the else-if or
                            // no branch. It moves an overtaking car to X origin + 48.
                            if (car.isOvertaking && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16
                                    && car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                car.carX += correction;
                                rotateLeft(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 8:
                            // Only a car both past X origin + 80 and above Y origin + 16 is
                            // caught; carX goes back to origin + 80 before rotateLeft.
                            if (car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16
                                    && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                car.carX += correction;
                                rotateLeft(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 9:
                            // The test includes X, but the correction is on Y. A car past X origin
                            // + 112 and above Y origin + 48 is pushed down to Y origin + 48 before
                            // rotateRight.
                            if (car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 96 + 16
                                    && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                car.carY += correction;
                                rotateRight(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 11:
                            // The first branch has no X condition: any car above origin + 48 is
                            // pushed to Y 48 and rotateRight runs, with isOvertaking left as is.
                            // The else-if catches a car at or right of X origin + 64 with Y
                            // strictly between 64 and 80. It moves that car to Y origin + 80 and
                            // clears the same fields as case 4's first branch.
                            if (car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                car.carY += correction;
                                rotateRight(car);
                            } else if (car.carX >= offsetX + cellOffsets[car.byteReferenceCellID][0] + 64
                                    && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 64
                                    && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                car.carY += correction;
                                car.referenceCellChanged = false;
                                rotateRight(car);
                                car.isOvertaking = false;
                                car.maximumDirection = -1;
                                car.hoveredFloorTypeVer = -1;
                            }
                            // Follows the same pattern as case 4's overtaking check, but the car
                            // is moved to Y origin + 80 rather than X 48.
                            if (car.isOvertaking && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16
                                    && car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                car.carY += correction;
                                rotateRight(car);
                                car.isOvertaking = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 2: // east
                    // A boosting car moves offsetX and each opponent's carX left by the same step.
                    car.carX += step;
                    if (car.boosting) {
                        offsetX -= step;
                        for (int racer = 0; racer < playerCount; racer++) {
                            opponents[racer].carX -= step;
                        }
                    }
                    car.frameCounter++;
                    if (car.frameCounter >= 3) {
                        car.frameCounter = 0;
                    }
                    relX = car.carX - (cellOffsets[car.byteReferenceCellID][0] + offsetX);
                    relY = car.carY - (cellOffsets[car.byteReferenceCellID][1] + offsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    currentIndexCell = (byte) (cellY * 4 + cellX);
                    switch (floorTypesIDs[car.byteReferenceCellID]) {
                        // The upper half (Y below origin + 64) is caught once carX reaches origin
                        // + 16 and moved to Y 48. The lower half (Y above 64) is caught at origin
                        // + 48 and moved to Y 80. The upper check runs first, and its break skips
                        // the lower one.
                        case 4:
                            if (car.carX >= offsetX + cellOffsets[car.byteReferenceCellID][0] + 16
                                    && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                    car.carY += correction;
                                }
                                rotateLeft(car);
                                break;
                            }
                            if (car.carX >= offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16
                                    && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                    car.carY += correction;
                                }
                                rotateLeft(car);
                            }
                            break;
                        // Mirror of case 4 with rotateRight and swapped timing: the upper half
                        // waits for X origin + 48 and the lower half is caught at origin + 16. A
                        // car at exactly Y origin + 64 matches neither.
                        case 6:
                            if (car.carX >= offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16
                                    && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                    car.carY += correction;
                                }
                                rotateRight(car);
                                break;
                            }
                            if (car.carX >= offsetX + cellOffsets[car.byteReferenceCellID][0] + 16
                                    && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                    car.carY += correction;
                                }
                                rotateRight(car);
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 3: // south-east
                    // Both coordinates grow by the rounded half step, so relX - relY stays fixed
                    // along the path; a boost scrolls offsets and opponents up and left.
                    car.carY += (step * 10 / 2 + 5) / 10;
                    car.carX += (step * 10 / 2 + 5) / 10;
                    if (car.boosting) {
                        offsetY -= (step * 10 / 2 + 5) / 10;
                        offsetX -= (step * 10 / 2 + 5) / 10;
                        for (int racer = 0; racer < playerCount; racer++) {
                            opponents[racer].carY -= (step * 10 / 2 + 5) / 10;
                            opponents[racer].carX -= (step * 10 / 2 + 5) / 10;
                        }
                    }
                    car.frameCounter++;
                    if (car.frameCounter >= 3) {
                        car.frameCounter = 0;
                    }
                    relX = car.carX - (cellOffsets[car.byteReferenceCellID][0] + offsetX);
                    relY = car.carY - (cellOffsets[car.byteReferenceCellID][1] + offsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    currentIndexCell = (byte) (cellY * 4 + cellX);
                    switch (floorTypesIDs[car.byteReferenceCellID]) {
                        case 1:
                        case 5:
                        case 14:
                        case 17:
                        case 21:
                            // Same X test and reset as the north-east group with rotateLeft, but
                            // this group calls rotateRight.
                            if (car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 && !car.referenceCellChanged
                                    || car.carX >= offsetX + cellOffsets[car.byteReferenceCellID][0] + 96 && car.referenceCellChanged) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                car.carX += correction;
                                if (car.referenceCellChanged) {
                                    car.referenceCellChanged = false;
                                    car.maximumDirection = -1;
                                    car.hoveredFloorTypeVer = -1;
                                    if (car.floorTypeIs != 2 && car.floorTypeIs != 12) {
                                        car.carPixelSpeedRules = 0;
                                        accelSet(car);
                                    }
                                    car.collisionState = 0;
                                    resetMotion(car);
                                    car.diagonalMoveHelp = false;
                                    car.stepCount = 0;
                                    car.carSpeed = 0;
                                    car.playerState1 = 12;
                                    car.turnPhase = 0;
                                    car.maximumDirection = -1;
                                }
                                rotateRight(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 3:
                        case 4:
                        case 13:
                        case 19:
                        case 23:
                            // Y test: beyond origin + 80 before referenceCellChanged, or at origin
                            // + 96 and beyond after; carY always goes to origin + 80. Example:
                            // origin Y 100 and carY 197 with the flag set give correction -17.
                            if (car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 && !car.referenceCellChanged
                                    || car.carY >= offsetY + cellOffsets[car.byteReferenceCellID][1] + 96 && car.referenceCellChanged) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                car.carY += correction;
                                if (car.referenceCellChanged) {
                                    car.referenceCellChanged = false;
                                    car.maximumDirection = -1;
                                    car.hoveredFloorTypeVer = -1;
                                    if (car.floorTypeIs != 2 && car.floorTypeIs != 12) {
                                        car.carPixelSpeedRules = 0;
                                        accelSet(car);
                                    }
                                    car.collisionState = 0;
                                    resetMotion(car);
                                    car.diagonalMoveHelp = false;
                                    car.stepCount = 0;
                                    car.carSpeed = 0;
                                    car.playerState1 = 12;
                                    car.turnPhase = 0;
                                    car.maximumDirection = -1;
                                }
                                rotateLeft(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 6:
                            // Counterpart of north-east case 4 at the bottom edge. A car with carY
                            // at least origin + 112 and X strictly between 48 and 64 is moved to X
                            // 48, with the same fields cleared. Otherwise a car past X origin + 80
                            // goes back to 80. Both branches call rotateRight.
                            if (car.carY >= offsetY + cellOffsets[car.byteReferenceCellID][1] + 96 + 16
                                    && car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 64
                                    && car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                car.carX += correction;
                                car.referenceCellChanged = false;
                                rotateRight(car);
                                car.isOvertaking = false;
                                car.maximumDirection = -1;
                                car.hoveredFloorTypeVer = -1;
                            } else if (car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                car.carX += correction;
                                rotateRight(car);
                            }
                            // An overtaking car below Y origin + 48 and right of X origin + 48 is
                            // moved to X origin + 48 and has isOvertaking cleared.
                            if (car.isOvertaking && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16
                                    && car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                car.carX += correction;
                                rotateRight(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 9:
                            // At the right edge (carX at least origin + 112) with Y strictly
                            // between 48 and 64, the car moves to Y 48 with the fields cleared.
                            // Otherwise a car below Y origin + 80 goes back to 80. Both branches
                            // call rotateLeft.
                            if (car.carX >= offsetX + cellOffsets[car.byteReferenceCellID][0] + 96 + 16
                                    && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 64
                                    && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                car.carY += correction;
                                car.referenceCellChanged = false;
                                rotateLeft(car);
                                car.isOvertaking = false;
                                car.maximumDirection = -1;
                                car.hoveredFloorTypeVer = -1;
                            } else if (car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                car.carY += correction;
                                rotateLeft(car);
                            }
                            // An overtaking car below Y origin + 48 and right of X origin + 48 is
                            // moved to Y origin + 48.
                            if (car.isOvertaking && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16
                                    && car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                car.carY += correction;
                                rotateLeft(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 10:
                            // Only a car past X origin + 80 and below Y origin + 112 is caught;
                            // its X goes back to origin + 80.
                            if (car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16
                                    && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 96 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                car.carX += correction;
                                rotateRight(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 11:
                            // A car past X origin + 112 and below Y origin + 80 has its Y pulled
                            // back to origin + 80 before rotateLeft.
                            if (car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 96 + 16
                                    && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                car.carY += correction;
                                rotateLeft(car);
                                car.isOvertaking = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 4: // south
                    // A boosting car moves offsetY and each opponent's carY up by the same step.
                    car.carY += step;
                    if (car.boosting) {
                        offsetY -= step;
                        for (int racer = 0; racer < playerCount; racer++) {
                            opponents[racer].carY -= step;
                        }
                    }
                    car.frameCounter++;
                    if (car.frameCounter >= 3) {
                        car.frameCounter = 0;
                    }
                    relX = car.carX - (cellOffsets[car.byteReferenceCellID][0] + offsetX);
                    relY = car.carY - (cellOffsets[car.byteReferenceCellID][1] + offsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    currentIndexCell = (byte) (cellY * 4 + cellX);
                    switch (floorTypesIDs[car.byteReferenceCellID]) {
                        // The right half (X past origin + 64) is caught once carY reaches origin +
                        // 48 and moved to X 80. The left half is caught at origin + 16 and moved
                        // to X 48. The right-half break skips the left check.
                        case 5:
                            if (car.carY >= offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16
                                    && car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                    car.carX += correction;
                                }
                                rotateRight(car);
                                break;
                            }
                            if (car.carY >= offsetY + cellOffsets[car.byteReferenceCellID][1] + 16
                                    && car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                    car.carX += correction;
                                }
                                rotateRight(car);
                            }
                            break;
                        // The left half is caught first here, at Y origin + 48, and moved to X 48;
                        // the right half is caught at origin + 16 and moved to X 80. Both call
                        // rotateLeft.
                        case 9:
                            if (car.carY >= offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16
                                    && car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                    car.carX += correction;
                                }
                                rotateLeft(car);
                                break;
                            }
                            if (car.carY >= offsetY + cellOffsets[car.byteReferenceCellID][1] + 16
                                    && car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                    car.carX += correction;
                                }
                                rotateLeft(car);
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 5: // south-west
                    // Y grows and X shrinks by the rounded half step, so relX + relY stays fixed
                    // as in north-east.
                    car.carY += (step * 10 / 2 + 5) / 10;
                    car.carX -= (step * 10 / 2 + 5) / 10;
                    if (car.boosting) {
                        offsetY -= (step * 10 / 2 + 5) / 10;
                        offsetX += (step * 10 / 2 + 5) / 10;
                        for (int racer = 0; racer < playerCount; racer++) {
                            opponents[racer].carY -= (step * 10 / 2 + 5) / 10;
                            opponents[racer].carX += (step * 10 / 2 + 5) / 10;
                        }
                    }
                    car.frameCounter++;
                    if (car.frameCounter >= 3) {
                        car.frameCounter = 0;
                    }
                    relX = car.carX - (cellOffsets[car.byteReferenceCellID][0] + offsetX);
                    relY = car.carY - (cellOffsets[car.byteReferenceCellID][1] + offsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    currentIndexCell = (byte) (cellY * 4 + cellX);
                    switch (floorTypesIDs[car.byteReferenceCellID]) {
                        case 1:
                        case 9:
                        case 14:
                        case 17:
                        case 21:
                            // X test: left of origin + 48 before referenceCellChanged, or left of
                            // origin + 32 after; carX is pushed right to origin + 48. Example:
                            // origin 200 and carX 245 give correction 3.
                            if (car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 && !car.referenceCellChanged
                                    || car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 && car.referenceCellChanged) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                car.carX += correction;
                                if (car.referenceCellChanged) {
                                    car.referenceCellChanged = false;
                                    car.maximumDirection = -1;
                                    car.hoveredFloorTypeVer = -1;
                                    if (car.floorTypeIs != 2 && car.floorTypeIs != 12) {
                                        car.carPixelSpeedRules = 0;
                                        accelSet(car);
                                    }
                                    car.collisionState = 0;
                                    resetMotion(car);
                                    car.diagonalMoveHelp = false;
                                    car.stepCount = 0;
                                    car.carSpeed = 0;
                                    car.playerState1 = 12;
                                    car.turnPhase = 0;
                                    car.maximumDirection = -1;
                                }
                                rotateLeft(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 2:
                        case 8:
                        case 15:
                        case 18:
                        case 22:
                            // Same Y test and reset as the south-east Y group, but with
                            // rotateRight.
                            if (car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 && !car.referenceCellChanged
                                    || car.carY >= offsetY + cellOffsets[car.byteReferenceCellID][1] + 96 && car.referenceCellChanged) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                car.carY += correction;
                                if (car.referenceCellChanged) {
                                    car.referenceCellChanged = false;
                                    car.maximumDirection = -1;
                                    car.hoveredFloorTypeVer = -1;
                                    if (car.floorTypeIs != 2 && car.floorTypeIs != 12) {
                                        car.carPixelSpeedRules = 0;
                                        accelSet(car);
                                    }
                                    car.collisionState = 0;
                                    resetMotion(car);
                                    car.diagonalMoveHelp = false;
                                    car.stepCount = 0;
                                    car.carSpeed = 0;
                                    car.playerState1 = 12;
                                    car.turnPhase = 0;
                                    car.maximumDirection = -1;
                                }
                                rotateRight(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 5:
                            // At the left edge (carX at most origin + 16) with Y strictly between
                            // 48 and 64, the car moves to Y 48, the same fields are cleared and
                            // rotateRight runs. Otherwise a car below Y origin + 80 goes back to
                            // 80.
                            if (car.carX <= offsetX + cellOffsets[car.byteReferenceCellID][0] + 16
                                    && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 64
                                    && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                car.carY += correction;
                                car.referenceCellChanged = false;
                                rotateRight(car);
                                car.isOvertaking = false;
                                car.maximumDirection = -1;
                                car.hoveredFloorTypeVer = -1;
                            } else if (car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                car.carY += correction;
                                rotateRight(car);
                            }
                            // An overtaking car below Y origin + 48 and left of X origin + 80 is
                            // moved to Y origin + 48.
                            if (car.isOvertaking && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16
                                    && car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                car.carY += correction;
                                rotateRight(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 6:
                            // A car left of X origin + 48 and below Y origin + 112 is pushed to X
                            // origin + 48 before rotateLeft.
                            if (car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16
                                    && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 96 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                car.carX += correction;
                                rotateLeft(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 7:
                            // A car left of X origin + 16 and below Y origin + 80 has its Y pulled
                            // back to origin + 80 before rotateRight.
                            if (car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 16
                                    && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                car.carY += correction;
                                rotateRight(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 10:
                            // Any car left of X origin + 48 is pushed to 48 before rotateLeft.
                            // Otherwise, a car at the bottom (Y at least origin + 112) with X
                            // strictly between 64 and 80 is moved to X 80, and
                            // referenceCellChanged, isOvertaking, maximumDirection and
                            // hoveredFloorTypeVer are cleared.
                            if (car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                car.carX += correction;
                                rotateLeft(car);
                            } else if (car.carY >= offsetY + cellOffsets[car.byteReferenceCellID][1] + 96 + 16
                                    && car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 64
                                    && car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                car.carX += correction;
                                car.referenceCellChanged = false;
                                rotateLeft(car);
                                car.isOvertaking = false;
                                car.maximumDirection = -1;
                                car.hoveredFloorTypeVer = -1;
                            }
                            // An overtaking car below Y origin + 48 and left of X origin + 80 is
                            // moved to X origin + 80.
                            if (car.isOvertaking && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16
                                    && car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                car.carX += correction;
                                rotateLeft(car);
                                car.isOvertaking = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 6: // west
                    // A boosting car moves offsetX and each opponent's carX right by the same
                    // step.
                    car.carX -= step;
                    if (car.boosting) {
                        offsetX += step;
                        for (int racer = 0; racer < playerCount; racer++) {
                            opponents[racer].carX += step;
                        }
                    }
                    car.frameCounter++;
                    if (car.frameCounter >= 3) {
                        car.frameCounter = 0;
                    }
                    relX = car.carX - (cellOffsets[car.byteReferenceCellID][0] + offsetX);
                    relY = car.carY - (cellOffsets[car.byteReferenceCellID][1] + offsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    currentIndexCell = (byte) (cellY * 4 + cellX);
                    switch (floorTypesIDs[car.byteReferenceCellID]) {
                        // The upper half (Y below origin + 64) is caught once carX falls to origin
                        // + 112 and moved to Y 48. The lower half is caught at origin + 80 and
                        // moved to Y 80. Both call rotateRight.
                        case 8:
                            if (car.carX <= offsetX + cellOffsets[car.byteReferenceCellID][0] + 96 + 16
                                    && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                    car.carY += correction;
                                }
                                rotateRight(car);
                                break;
                            }
                            if (car.carX <= offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16
                                    && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                    car.carY += correction;
                                }
                                rotateRight(car);
                            }
                            break;
                        case 10:
                            // Reverse timing with rotateLeft: the upper half is caught at X origin
                            // + 80, the lower half at origin + 112.
                            if (car.carX <= offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16
                                    && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                    car.carY += correction;
                                }
                                rotateLeft(car);
                                break;
                            }
                            if (car.carX <= offsetX + cellOffsets[car.byteReferenceCellID][0] + 96 + 16
                                    && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 64) {
                                if (!car.referenceCellChanged) {
                                    int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                    car.carY += correction;
                                }
                                rotateLeft(car);
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 7: // north-west
                    // Both coordinates shrink by the rounded half step, so relX - relY, and with
                    // it the 128 - relX + relY term used after advanceRacer, stays fixed along the
                    // path.
                    car.carY -= (step * 10 / 2 + 5) / 10;
                    car.carX -= (step * 10 / 2 + 5) / 10;
                    if (car.boosting) {
                        offsetY += (step * 10 / 2 + 5) / 10;
                        offsetX += (step * 10 / 2 + 5) / 10;
                        for (int racer = 0; racer < playerCount; racer++) {
                            opponents[racer].carY += (step * 10 / 2 + 5) / 10;
                            opponents[racer].carX += (step * 10 / 2 + 5) / 10;
                        }
                    }
                    car.frameCounter++;
                    if (car.frameCounter >= 3) {
                        car.frameCounter = 0;
                    }
                    relX = car.carX - (cellOffsets[car.byteReferenceCellID][0] + offsetX);
                    relY = car.carY - (cellOffsets[car.byteReferenceCellID][1] + offsetY);
                    cellX = (byte) (relX / 32);
                    cellY = (byte) (relY / 32);
                    if (cellX > 3) {
                        cellX = 0;
                    }
                    if (cellY > 3) {
                        cellY = 0;
                    }
                    currentIndexCell = (byte) (cellY * 4 + cellX);
                    switch (floorTypesIDs[car.byteReferenceCellID]) {
                        case 0:
                        case 11:
                        case 12:
                        case 16:
                        case 20:
                            // Same X test as the south-west group (left of 48, or left of 32 once
                            // referenceCellChanged is set), but with rotateRight.
                            if (car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 && !car.referenceCellChanged
                                    || car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 && car.referenceCellChanged) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                car.carX += correction;
                                if (car.referenceCellChanged) {
                                    car.referenceCellChanged = false;
                                    car.maximumDirection = -1;
                                    car.hoveredFloorTypeVer = -1;
                                    if (car.floorTypeIs != 2 && car.floorTypeIs != 12) {
                                        car.carPixelSpeedRules = 0;
                                        accelSet(car);
                                    }
                                    car.collisionState = 0;
                                    resetMotion(car);
                                    car.diagonalMoveHelp = false;
                                    car.stepCount = 0;
                                    car.carSpeed = 0;
                                    car.playerState1 = 12;
                                    car.turnPhase = 0;
                                    car.maximumDirection = -1;
                                }
                                rotateRight(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 2:
                        case 10:
                        case 15:
                        case 18:
                        case 22:
                            // Y test: above origin + 48, or above origin + 32 once
                            // referenceCellChanged is set. carY is pushed down to origin + 48, the
                            // reset runs if the flag was set, and then rotateLeft.
                            if (car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 && !car.referenceCellChanged
                                    || car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 && car.referenceCellChanged) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                car.carY += correction;
                                if (car.referenceCellChanged) {
                                    car.referenceCellChanged = false;
                                    car.maximumDirection = -1;
                                    car.hoveredFloorTypeVer = -1;
                                    if (car.floorTypeIs != 2 && car.floorTypeIs != 12) {
                                        car.carPixelSpeedRules = 0;
                                        accelSet(car);
                                    }
                                    car.collisionState = 0;
                                    resetMotion(car);
                                    car.diagonalMoveHelp = false;
                                    car.stepCount = 0;
                                    car.carSpeed = 0;
                                    car.playerState1 = 12;
                                    car.turnPhase = 0;
                                    car.maximumDirection = -1;
                                }
                                rotateLeft(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 4:
                            // A car left of X origin + 48 and above Y origin + 16 is pushed to X
                            // origin + 48 before rotateRight.
                            if (car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16
                                    && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                car.carX += correction;
                                rotateRight(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 5:
                            // A car left of X origin + 16 and above Y origin + 48 is pushed to Y
                            // origin + 48 before rotateLeft.
                            if (car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 16
                                    && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                car.carY += correction;
                                rotateLeft(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 7:
                            // At the left edge (X at most origin + 16) with Y strictly between 64
                            // and 80, the car moves to Y 80 and the same fields are cleared.
                            // Otherwise a car above Y origin + 48 is pushed to 48.
                            if (car.carX <= offsetX + cellOffsets[car.byteReferenceCellID][0] + 16
                                    && car.carY > offsetY + cellOffsets[car.byteReferenceCellID][1] + 64
                                    && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                car.carY += correction;
                                car.referenceCellChanged = false;
                                rotateLeft(car);
                                car.isOvertaking = false;
                                car.maximumDirection = -1;
                                car.hoveredFloorTypeVer = -1;
                            } else if (car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 32 + 16 - car.carY;
                                car.carY += correction;
                                rotateLeft(car);
                            }
                            // An overtaking car above Y origin + 80 and left of X origin + 80 is
                            // moved to Y origin + 80.
                            if (car.isOvertaking && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16
                                    && car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16) {
                                int correction = offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16 - car.carY;
                                car.carY += correction;
                                rotateLeft(car);
                                car.isOvertaking = false;
                            }
                            break;
                        case 8:
                            // Any car left of X origin + 48 goes to 48 before rotateRight.
                            // Otherwise, a car at the top (Y at most origin + 16) with X strictly
                            // between 64 and 80 goes to X 80, with referenceCellChanged,
                            // isOvertaking, maximumDirection and hoveredFloorTypeVer cleared.
                            if (car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 32 + 16 - car.carX;
                                car.carX += correction;
                                rotateRight(car);
                            } else if (car.carY <= offsetY + cellOffsets[car.byteReferenceCellID][1] + 16
                                    && car.carX > offsetX + cellOffsets[car.byteReferenceCellID][0] + 64
                                    && car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                car.carX += correction;
                                car.referenceCellChanged = false;
                                rotateRight(car);
                                car.isOvertaking = false;
                                car.maximumDirection = -1;
                                car.hoveredFloorTypeVer = -1;
                            }
                            // An overtaking car above Y origin + 80 and left of X origin + 80 is
                            // moved to X origin + 80.
                            if (car.isOvertaking && car.carY < offsetY + cellOffsets[car.byteReferenceCellID][1] + 64 + 16
                                    && car.carX < offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16) {
                                int correction = offsetX + cellOffsets[car.byteReferenceCellID][0] + 64 + 16 - car.carX;
                                car.carX += correction;
                                rotateRight(car);
                                car.isOvertaking = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            // advanceRacer runs after any snap and rotation and before the sub-cell update, so the
            // values computed next describe the car as it stands once advanceRacer returns.
            advanceRacer(car);
            // Index of the 32-pixel sub-cell (4x4 grid) the car is in within its track cell
            relX = car.carX - (cellOffsets[car.byteReferenceCellID][0] + offsetX);
            relY = car.carY - (cellOffsets[car.byteReferenceCellID][1] + offsetY);
            cellX = (byte) (relX / 32);
            cellY = (byte) (relY / 32);
            // Only the upper bound is clamped. A relX below -31 gives a negative column, and so a
            // currentIndexCell outside 0 to 15.
            if (cellX > 3) {
                cellX = 0;
            }
            if (cellY > 3) {
                cellY = 0;
            }
            currentIndexCell = (byte) (cellY * 4 + cellX);
            // Runs only while diagonalMoveHelp is set and byteMaxCell holds a sub-cell the car has
            // just left; -1 in byteMaxCell means the car has already settled.
            if (car.diagonalMoveHelp && car.byteMaxCell != currentIndexCell && car.byteMaxCell != -1) {
                // Along directions 1 and 5 relX + relY is constant, and along 3 and 7 so is 128 -
                // relX + relY. The test asks whether (relX + relY + 2) / 2 or (128 - relX + relY +
                // 1) / 2 is a multiple of 8, which only happens on diagonals spaced 16 pixels
                // apart. Example: direction 1, relX 40 and relY 70 give 112 / 2 = 56 and 56 % 8 =
                // 0, so the car settles. relX 44 gives 58, and 58 % 8 = 2.
                if (!car.directionLenthier && ((car.carDirection == 1 || car.carDirection == 5) && (relX + 1 + relY + 1) / 2 % 8 != 0
                        || (car.carDirection == 3 || car.carDirection == 7) && (128 - relX + relY + 1) / 2 % 8 != 0)) {
                    // Off the 16-pixel diagonal on the first sub-cell change: directionLenthier
                    // stops this from happening twice, and byteMaxCell moves to the new sub-cell
                    // so the next change is judged again.
                    car.directionLenthier = true;
                    car.byteMaxCell = currentIndexCell;
                } else {
                    // On a matching diagonal, or on the second sub-cell change, byteMaxCell
                    // becomes -1 and the current sub-cell is recorded in settledCell. The check
                    // below cannot fire in this same call, because settledCell now equals
                    // currentIndexCell.
                    car.byteMaxCell = -1;
                    car.settledCell = currentIndexCell;
                }
            }
            // Once settled, moving into any other sub-cell ends diagonal help: settledCell goes to
            // -1 and diagonalMoveHelp, turnPhase and directionLenthier are reset. While
            // byteMaxCell stays -1 this runs on each later call whose sub-cell differs, clearing
            // the same fields again.
            if (car.byteMaxCell == -1 && car.settledCell != currentIndexCell) {
                car.settledCell = -1;
                car.diagonalMoveHelp = false;
                car.turnPhase = 0;
                car.directionLenthier = false;
            }
        } else if (car.diagonalMoveHelp) {
            // A stopped car still in diagonal help gets carSpeed 1 but does not move in this call.
            // On the next call its step is 2, doubled to 4 without boost, or 2 per axis when the
            // direction is diagonal.
            car.carSpeed = 1;
        }
    }
}
