/*
 * Simulates and draws top-down race cars, and the same class also stands for the drivers that
 * steer them, pickup items and scripted sliding gates. A driver instance (kind 0 player, 1 AI, 2
 * record replay, 4 assisted) is linked to its car through the car and owner fields. On a player,
 * AI or assisted driver, think() writes controlMode and steerInput into the car. The car's
 * update() turns those into speed, heading, wall sliding, jumps, layer changes and checkpoint
 * progress, and draw() renders the result. Items are placed by spawnItem and move only after hitBy
 * releases them; gates run a byte script through activate, advanceScript and updateMotion and push
 * cars aside in resolveCollision. Positions, speeds and angles are 16.16 fixed-point values with a
 * full turn of 0x1680000, and the countdowns drop by 83 per call.
 */
import javax.microedition.lcdui.Graphics;

final class Racer {
    /**
     * Transform codes picked by the heading's quarter turn in computeFrame, so one run of 8 frames
     * covers all four quarters.
     */
    protected static final int[] QUARTER_TRANSFORMS = { 0, 6, 3, 5 };
    /**
     * Role marker written by the setup methods: 255 for cars in setType, 224 for items, 254 for
     * gates; a replay driver reuses it as its record slot (spawn slot minus one).
     */
    protected int tag;
    /**
     * Bit field read through hasFlag: bit 2 marks an item still resting in place or a gate whose
     * script is running, and bit 16 is set for some item kinds in spawnItem.
     */
    private int flags;
    protected int kind;
    /**
     * For drivers, 0 is idle and 1 is racing (see start and stop); for gates it holds the script
     * opcode now being executed.
     */
    private int state;
    protected int posX;
    protected int posY;
    protected int altitude;
    protected int width;
    protected int height;
    /**
     * Gates reuse this as their scalar slide speed, passed to both axes of moveBy.
     */
    protected int velX;
    /**
     * Countdown until a released item is removed in advance(); gates reuse it as the speed cap
     * read from their script.
     */
    private int lifeTimer;
    protected int velY;
    private int spriteId;
    private int orientation;
    /**
     * One row per car model; setTuning feeds columns 0 to 6 into topSpeed, acceleration, turnRate,
     * lateralGrip, fuelMax, reverseSpeed and deceleration, so the last two, being negative, act as
     * limits and rates below zero.
     */
    public static final int[][] SPECS = {
        { 334233, 13107, 8388608, 31457, 0, -137625, -16384 },
        { 340787, 11796, 8323072, 32768, 0, -144179, -18350 },
        { 327680, 10485, 8519680, 34078, 0, -131072, -18350 },
        { 327680, 9175, 8454144, 35389, 0, -131072, -16384 },
        { 347340, 10485, 8060928, 30146, 196608, -131072, -16384 }
    };
    /**
     * Amount added per upgrade level to the matching SPECS column in setTuning.
     */
    private static int[] SPEC_SCALE;
    public static final int[] DEFAULT_LIMITS = { 262144, 6553, 7536640, 26214, 0 };
    private static final int RADIUS;
    private static final int COLLISION_DIST;
    /**
     * Three entries per car model, read at kind * 3 + variant in reset; -1 means the stock sprite
     * 46 + kind is used without loading a resource, as for every model's middle entry.
     */
    public static final int[] PAINT_RESOURCES = {
        52, -1, 51,
        53, -1, 54,
        56, -1, 55,
        58, -1, 57,
        60, -1, 59
    };
    private int topSpeed;
    private int reverseSpeed;
    private int acceleration;
    private int deceleration;
    private int turnRate;
    private int lateralGrip;
    private int gripLimit;
    public int fuelMax;
    /**
     * Surface factors sampled at the car's position on every grounded update: speedFactor scales
     * both speed limits, accelFactor the throttle and braking, gripFactor the steering and how
     * fast motion follows heading.
     */
    private int speedFactor;
    private int accelFactor;
    private int gripFactor;
    public int fuel;
    /**
     * 0 coasts, 1 accelerates, 2 brakes toward the reverse limit, 3 and 4 slow gently while
     * holding a floor of two thirds or three quarters of topSpeed.
     */
    private int controlMode;
    /**
     * Ranges from -2 to 2; negative values raise heading, and a magnitude of 1 turns at half the
     * rate of 2.
     */
    private int steerInput;
    protected boolean boosting;
    public int forwardSpeed;
    /**
     * Direction the velocity actually follows; it lags behind heading, which is what makes the car
     * slide.
     */
    private int motionHeading;
    private int climbRate;
    public int heading;
    /**
     * Slots 0 and 1 are the front corners and 2 and 3 the rear ones, in order around the body;
     * slots 4 and 5 keep the rear corners from the previous update for skid marks and surface
     * effects.
     */
    private int[] cornersX;
    private int[] cornersY;
    private boolean clearOfWalls;
    public int score;
    public int laps;
    /**
     * Last segment passed in order, -1 before the first one, so the first in-order pass is segment
     * 0.
     */
    public int checkpointIndex;
    public int bestTime;
    /**
     * Segment the car was last found in, -1 until one is found.
     */
    private int sector;
    protected int quarter;
    protected int pending;
    /**
     * 0 or 0x30000 depending on whether the current layer is 1; anything above it counts as
     * airborne.
     */
    private int floorAltitude;
    private int layer;
    public boolean active;
    public boolean alive;
    private int bonusTimer;
    public int timeLeft;
    /**
     * Driver controlling this car; update, toggleBoost and several others call owner.isPlayer(),
     * so it must be set before they run.
     */
    protected Racer owner;
    private int shapeId;
    protected int variant;
    private boolean underOverpass;
    private int animFrame;
    private boolean paused;
    protected Racer car;
    private int input;
    private int nextPassTime;
    private int recordResult;
    /**
     * Three-slot window of track segments for AI driving: slot 0 is the target and slots 1 and 2
     * the ones behind it; the six parallel arrays hold each slot's aim point and crossing line.
     */
    private int[] waySegments;
    private int[] aimXs;
    private int[] aimYs;
    private int[] lineX0s;
    private int[] lineY0s;
    private int[] lineX1s;
    private int[] lineY1s;
    /**
     * Time left before an AI driver toggles the boost again, counted down by 83 per steerAi call.
     */
    private int delay;
    private static final int[] GATE_ACCELERATIONS;
    /**
     * Four (x, y) vectors in 16.16 for the gate's top, right, bottom and left sides, used in that
     * order by resolveCollision.
     */
    private static final int[] WALL_EDGES;
    /**
     * Spawn x, y and orientation, kept so initObstacle can put the gate back when its script asks.
     */
    private int[] spawnPos;
    private int moveTimer;
    /**
     * True while a gate waits for its trigger; updateMotion moves it only while this is false.
     */
    private boolean running;
    /**
     * Pattern 0 starts at once and ignores events, 2 starts on any matching event, other values
     * need the event flag to be true.
     */
    private int pattern;
    private int triggerId;
    private int readPos;
    private byte[] script;
    private byte[] sequence;
    /**
     * +1 or -1 multiplier along dirX/dirY, set by opcodes 0 and 1 of the gate script.
     */
    private int direction;
    private int dirX;
    private int dirY;
    private int linkSpriteId;
    private int edgeRight;
    private int edgeBottom;
    /**
     * Arrays are allocated for every role, although only cars use the corners and only AI-style
     * drivers use the waypoint window.
     */
    public Racer()
    {
        cornersX = new int[6];
        cornersY = new int[6];
        waySegments = new int[3];
        aimXs = new int[3];
        aimYs = new int[3];
        lineX0s = new int[3];
        lineY0s = new int[3];
        lineX1s = new int[3];
        lineY1s = new int[3];
    }

    /**
     * Resets orientation to 0, so width and height come from the unturned sprite; the fixed-point
     * size is the pixel size divided by 16, e.g. 32 px gives (32 << 16) / 16 = 131072, which is
     * 2.0.
     */
    private void setSprite(int i)
    {
        spriteId = i;
        orientation = 0;
        int j = GameMidlet.ensureSpriteLoaded(spriteId);
        width = (GameMidlet.getTurnedWidth(j, orientation) << 16) / 16;
        height = (GameMidlet.getTurnedHeight(j, orientation) << 16) / 16;
    }

    private void setPosition(int i, int j)
    {
        posX = i;
        posY = j;
    }

    /**
     * Moves from the stored center to the top-left corner before converting to pixels.
     */
    public final int getScreenX()
    {
        return GameMidlet.toPixels(posX - width / 2);
    }

    public final int getScreenY()
    {
        return GameMidlet.toPixels(posY - height / 2);
    }

    public final boolean hasFlag(int i)
    {
        if((flags & i) != 0)
            return true;
        else
            return false;
    }

    private void setFlag(int i, boolean flag)
    {
        if(flag)
            flags |= i;
        else
            flags &= ~i;
    }

    /**
     * Marks the instance as a car with a model and paint variant, which reset later uses to pick
     * from PAINT_RESOURCES.
     */
    public final void setType(int i, int j)
    {
        tag = 255;
        kind = i;
        variant = j;
    }

    public final void draw(Graphics graphics)
    {
        if(!active)
            return;
        // The current clip is saved because it is narrowed for overpasses below and must be
        // restored at the end.
        int i = graphics.getClipX();
        int j = graphics.getClipY();
        int k = graphics.getClipWidth();
        int l = graphics.getClipHeight();
        int i1 = GameMidlet.cameraOffsetY;
        // j1 starts as a clip height of 220 and i1 as the camera's top; an overlapping overpass
        // box below moves one or both of them.
        int j1 = 220;
        int k1 = getScreenX();
        int l1 = getScreenY();
        int i2 = GameMidlet.toPixels(width);
        int j2 = GameMidlet.toPixels(height);
        int boxes[];
        // Boxes are x, y, w, h groups walked from last to first; only cars at altitude 0 are
        // clipped, and the first overlapping box ends the loop.
        int k6 = (boxes = GameMidlet.overpasses).length;
        for(int k2 = boxes.length / 4; --k2 >= 0;) {
            k6 -= 4;
            if(altitude == 0)
                if(!GameMidlet.rectsOverlap(boxes[k6 + 0], boxes[k6 + 1], boxes[k6 + 2], boxes[k6 + 3], k1, l1, i2, j2)) {
                    underOverpass = false;
                } else {
                    underOverpass = true;
                    // The box starts below the car's top, so the clip ends at the box's top and
                    // the part underneath is hidden.
                    if(boxes[k6 + 1] > l1) {
                        j1 = boxes[k6 + 1] - i1;
                        break;
                    }
                    // The box also covers the car's bottom edge, so the car is wholly hidden;
                    // returning here is fine because the clip has not been changed yet.
                    if(boxes[k6 + 1] + boxes[k6 + 3] >= l1 + j2)
                        return;
                    // Otherwise the car sticks out below the box: the clip starts at the box's
                    // bottom and its height shrinks by the same amount.
                    j1 = (i1 + 220) - (boxes[k6 + 1] + boxes[k6 + 3]);
                    i1 = boxes[k6 + 1] + boxes[k6 + 3];
                    break;
                }
        }

        int i3 = GameMidlet.cameraOffsetX;
        int j3 = GameMidlet.cameraOffsetY;
        int k3 = k1 - i3;
        int l3 = l1 - j3;
        // Clip y is measured from the camera, so i1 minus cameraOffsetY is 0 unless an overpass
        // moved i1.
        graphics.setClip(i, i1 - j3, k, j1);
        int l6 = 0;
        int i7 = 0;
        // The offset grows linearly with altitude up to 0x4000, reached at altitude 0xf0000; e.g.
        // altitude 0x78000, halfway, gives 0x2000 on both axes, pushing sprite 45 down and right.
        if(isAirborne()) {
            l6 = i7 = GameMidlet.min(0x4000, GameMidlet.fixedLerp(0, 0x4000, GameMidlet.fixedDivide(altitude, 0xf0000)));
        }
        // computeFrame() is evaluated before the orientation argument, so the transform it sets is
        // the one passed in the same call.
        GameMidlet.drawSpriteFrame(GameMidlet.ensureSpriteLoaded(45), graphics, computeFrame(), (k3 - 1) + GameMidlet.toPixels(l6), (l3 + 1) + GameMidlet.toPixels(i7), orientation);
        int j7 = GameMidlet.ensureSpriteLoaded(37);
        int k7 = GameMidlet.getSpriteHeight(j7) / 2;
        // Heading is rounded down to a multiple of 0xb0000 before placing the effect anchors.
        int l7 = (heading - heading % 0xb0000);
        int i8 = GameMidlet.fixedSin(l7);
        int l4 = GameMidlet.fixedCos(l7);
        // Anchors sit 0.6875 behind the center, the same half-length as updateCorners, and 0.21875
        // to each side; the two points are then shifted by half of sprite 37's height to center
        // the effect.
        int k8 = -45056;
        int l8 = GameMidlet.fixedMultiply(14336, l4);
        int i9 = GameMidlet.fixedMultiply(14336, i8);
        int j9 = GameMidlet.fixedMultiply(k8, i8);
        int k9 = GameMidlet.fixedMultiply(k8, l4);
        int l9 = (GameMidlet.toCameraX((posX - j9) - l8) - k7);
        int i10 = (GameMidlet.toCameraY((posY + i9) - k9) - k7);
        int j10 = (GameMidlet.toCameraX((posX + l8) - j9) - k7);
        int k10 = (GameMidlet.toCameraY((posY - k9) - i9) - k7);
        int l10;
        // Surface effects need the car grounded at two thirds of its top speed or more, on a tile
        // under the previous rear midpoint that is not 6 or 7; those two tiles give front-corner
        // particles in update instead.
        if(!isAirborne() && forwardSpeed >= (2 * getMaxSpeed()) / 3 && (l10 = GameMidlet.getTileValue((cornersX[5] + cornersX[4]) / 2, (cornersY[5] + cornersY[4]) / 2)) != 6 && l10 != 7) {
            byte effect;
            // Frames come in groups of three per effect, cycled by animFrame / 2; effect 2 is
            // drawn at both rear anchors, the others once behind the center, closer in for effects
            // 1 and 3.
            if((effect = GameMidlet.surfaceEffects[l10]) == 2) {
                GameMidlet.drawSprite(j7, graphics, (effect - 1) * 3 + animFrame / 2, l9, i10);
                GameMidlet.drawSprite(j7, graphics, (effect - 1) * 3 + animFrame / 2, j10, k10);
            } else {
                int i11 = -72089;
                if(effect == 1 || effect == 3)
                    i11 = -60074;
                int l11 = GameMidlet.toCameraX(posX - GameMidlet.fixedMultiply(i11, GameMidlet.fixedSin(l7))) - k7;
                int j11 = GameMidlet.toCameraY(posY - GameMidlet.fixedMultiply(i11, GameMidlet.fixedCos(l7))) - k7;
                GameMidlet.drawSprite(j7, graphics, (effect - 1) * 3 + animFrame / 2, l11, j11);
            }
        }
        // Boost flames use frames 30 to 32 at both rear anchors.
        if(boosting) {
            GameMidlet.drawSprite(j7, graphics, 30 + animFrame / 2, l9, i10);
            GameMidlet.drawSprite(j7, graphics, 30 + animFrame / 2, j10, k10);
        }
        GameMidlet.drawSpriteFrame(shapeId, graphics, computeFrame(), k3, l3, orientation);
        // Shows a "+" label while the bonusTimer set in hitBy counts down.
        if(bonusTimer > 0) {
            GameMidlet.drawString(GameMidlet.loadFont(61), graphics, (new StringBuffer()).append("+").append(GameMidlet.formatSeconds(2000)).toString(), k3 + i2 / 2, l3 + j2 / 2, 3);
        }
        graphics.setClip(i, j, k, l);
    }

    private final int computeFrame()
    {
        // Splits the heading into 32 steps of 11.25 degrees: e.g. 100 degrees (6553600) gives
        // (52428800 / 90) >> 16 = 8, so the transform is QUARTER_TRANSFORMS[1] and the frame is 0;
        // the orientation field is set as a side effect.
        int i = ((heading << 3) / 90) >> 16;
        orientation = QUARTER_TRANSFORMS[i / 8];
        return i % 8;
    }

    private void toggleBoost()
    {
        // Boost cannot change in the air, and switching it on needs fuel left.
        if(isAirborne())
            return;
        if(boosting) {
            boosting = false;
        } else if(fuel > 0) {
            boosting = true;
            if(owner.isPlayer())
                GameMidlet.vibrate();
        }
    }

    public final void update()
    {
        // Boost burns 5439 fuel per call and switches itself off when the tank reaches zero.
        if(boosting)
            if((fuel = GameMidlet.max(0, fuel - 5439)) == 0)
                toggleBoost();
        animFrame = GameMidlet.wrapIndex(animFrame + 1, 0, 6);
        int i = posX;
        int j = posY;
        // The rear corners are saved before this update moves the car, so the skid marks below
        // join last position to new position.
        cornersX[4] = cornersX[2];
        cornersY[4] = cornersY[2];
        cornersX[5] = cornersX[3];
        cornersY[5] = cornersY[3];
        // In the air there is no throttle or steering; heading eases toward motionHeading by half
        // of gripLimit per call and snaps to it once closer than that.
        if(isAirborne()) {
            if(!GameMidlet.isNear(motionHeading, heading)) {
                int j4 = GameMidlet.angleDelta(motionHeading, heading);
                int i5 = gripLimit / 2;
                if(j4 > 0)
                    heading = j4 < i5 ? motionHeading : GameMidlet.wrapAngle(heading + i5);
                else
                    heading = GameMidlet.abs(j4) < i5 ? motionHeading : GameMidlet.wrapAngle(heading - i5);
            }
        }
        else {
            speedFactor = GameMidlet.getSpeedFactor(posX, posY);
            gripFactor = GameMidlet.getGripFactor(posX, posY);
            if(!GameMidlet.isNear(motionHeading, heading)) {
                // motionHeading follows heading by at most gripFactor * gripLimit per call; the
                // branches treat k1 as how far heading is ahead of motionHeading.
                int j1 = GameMidlet.fixedMultiply(gripFactor, gripLimit);
                int k1;
                // Lag beyond 100 degrees is cut back to exactly 100 when one step is not enough:
                // e.g. lag 130 with a step of 10 gives 120 > 100, so motionHeading jumps 30 and
                // the lag becomes 100.
                if((k1 = GameMidlet.angleDelta(heading, motionHeading)) > 6553600) {
                    if(k1 - j1 > 6553600)
                        motionHeading = GameMidlet.wrapAngle((motionHeading + k1) - 6553600);
                    else
                        motionHeading = GameMidlet.wrapAngle(motionHeading + j1);
                } else if(k1 < -6553600) {
                    if(k1 + j1 < -6553600)
                        motionHeading = GameMidlet.wrapAngle((motionHeading + k1) + 6553600);
                    else
                        motionHeading = GameMidlet.wrapAngle(motionHeading - j1);
                } else if(k1 >= 0) {
                    motionHeading = k1 < j1 ? heading : GameMidlet.wrapAngle(motionHeading + j1);
                } else {
                    motionHeading = GameMidlet.abs(k1) < j1 ? heading : GameMidlet.wrapAngle(motionHeading - j1);
                }
            }
            accelFactor = GameMidlet.getAccelFactor(posX, posY);
            // deceleration is negative, so coasting slows at 1.5 times that rate and the floor at
            // 0 keeps a coasting car from rolling backward.
            if(controlMode == 0) {
                forwardSpeed = GameMidlet.max(0, forwardSpeed + GameMidlet.fixedMultiply((3 * deceleration) / 2, accelFactor));
            } else if(controlMode == 1) {
                int k2 = GameMidlet.fixedMultiply(acceleration, accelFactor);
                // 98304 is 1.5 in 16.16, so boosting strengthens both throttle and braking by
                // half.
                if(boosting)
                    k2 = GameMidlet.fixedMultiply(k2, 98304);
                clampSpeed(k2);
            } else if(controlMode == 2) {
                int l2 = GameMidlet.fixedMultiply(deceleration, accelFactor);
                if(boosting)
                    l2 = GameMidlet.fixedMultiply(l2, 98304);
                clampSpeed(l2);
            } else if(controlMode == 3) {
                // Modes 3 and 4 add a quarter of the deceleration but never leave forwardSpeed
                // below two thirds or three quarters of topSpeed.
                forwardSpeed = GameMidlet.max((2 * topSpeed) / 3, forwardSpeed + GameMidlet.fixedMultiply(deceleration, accelFactor) / 4);
            } else if(controlMode == 4) {
                forwardSpeed = GameMidlet.max((3 * topSpeed) / 4, forwardSpeed + GameMidlet.fixedMultiply(deceleration, accelFactor) / 4);
            }
            // Steering strength scales with the speed ratio and grip, so a stopped car cannot turn
            // and a reversing car, with negative speed, turns the other way.
            int i3 = GameMidlet.fixedMultiply(GameMidlet.fixedMultiply(turnRate, GameMidlet.fixedDivide(forwardSpeed, topSpeed)), gripFactor);
            if(steerInput < 0) {
                turn(steerInput != -1 ? i3 : i3 / 2);
            } else if(steerInput > 0) {
                turn(steerInput != 1 ? -i3 : -i3 / 2);
            }
        }
        // Velocity follows motionHeading rather than heading; heading 0 moves toward negative Y.
        velX = -GameMidlet.fixedMultiply(forwardSpeed, GameMidlet.fixedSin(motionHeading));
        velY = -GameMidlet.fixedMultiply(forwardSpeed, GameMidlet.fixedCos(motionHeading));
        int ramp[];
        // A ramp is searched at the half-step point; if its direction lies within 25 degrees of
        // heading the car is launched: motion aligns with the ramp, climbRate comes from speed and
        // ramp[2], and altitude jumps to 0x30000.
        if((ramp = GameMidlet.findRampAt(posX + velX / 2, posY + velY / 2, GameMidlet.fixedSquare(velX / 2) + GameMidlet.fixedSquare(velY / 2))) != null) {
            int rampHeading;
            if(GameMidlet.abs(GameMidlet.angleDelta(rampHeading = GameMidlet.directionAngle(ramp[0], ramp[1]), heading)) <= 0x190000) {
                motionHeading = rampHeading;
                climbRate = GameMidlet.fixedMultiply(forwardSpeed * 10, ramp[2]);
                altitude = 0x30000;
            }
        }
        // Gravity of 27197 per call applies while above the floor; landing clamps to the floor,
        // never below 0, and stops the climb.
        altitude += climbRate;
        if(altitude > floorAltitude)
            climbRate -= 27197;
        if(altitude < floorAltitude) {
            altitude = GameMidlet.max(0, floorAltitude);
            climbRate = 0;
        }
        int step[] = {
            velX, velY
        };
        // Gates may trim the step before walls are tested.
        GameMidlet.collideWithGates(this, step);
        // Wall mask bit 1 applies below altitude 0x30000 and bit 2 at or above it; each wall is
        // seven ints: segment x0, y0, x1, y1, a vector in slots 4 and 5, and a mask in slot 6.
        int l5 = altitude < 0x30000 ? 1 : 2;
        short nearWalls[];
        int j6 = (nearWalls = GameMidlet.getCellList(posX + step[0], posY + step[1])).length;
        // Facing vector, not motion, decides whether a hit counts as head-on.
        int k6 = -GameMidlet.fixedMultiply(forwardSpeed, GameMidlet.fixedSin(heading));
        int i7 = -GameMidlet.fixedMultiply(forwardSpeed, GameMidlet.fixedCos(heading));
        int j7 = 0;
        // Slide the movement vector along every wall segment it would cross
        while(--j6 >= 0)
            if((l5 & GameMidlet.walls[nearWalls[j6] * 7 + 6]) != 0) {
                int k7 = GameMidlet.walls[nearWalls[j6] * 7 + 3];
                int l7 = GameMidlet.walls[nearWalls[j6] * 7 + 2];
                int i8 = GameMidlet.walls[nearWalls[j6] * 7 + 1];
                if(GameMidlet.isWithinRadius(GameMidlet.walls[nearWalls[j6] * 7 + 0], i8, l7, k7, posX + step[0], posY + step[1], 30976)) {
                    int j8 = GameMidlet.walls[nearWalls[j6] * 7 + 5];
                    int k8 = GameMidlet.walls[nearWalls[j6] * 7 + 4];
                    int l8;
                    // Only the component of the step that points into the wall is removed, so the
                    // car slides along it.
                    if((l8 = GameMidlet.dotProduct(step[0], step[1], k8, j8)) < 0) {
                        // When the car also faces into the wall, the sign of the cross product of
                        // step and wall vector chooses which way it is turned.
                        if(GameMidlet.dotProduct(k6, i7, k8, j8) < 0)
                            j7 = (GameMidlet.fixedMultiply(step[0], j8) - GameMidlet.fixedMultiply(step[1], k8)) <= 0 ? 2 : 1;
                        step[0] -= GameMidlet.fixedMultiply(l8, k8);
                        step[1] -= GameMidlet.fixedMultiply(l8, j8);
                    }
                }
            }

        // After a head-on hit the car turns 15 degrees, motion snaps to heading and speed drops by
        // 30%, e.g. 10.0 to 7.0; corners are refreshed because heading changed.
        if(j7 == 0) {
            clearOfWalls = true;
        } else {
            clearOfWalls = false;
            turn(j7 != 1 ? 983040 : -983040);
            motionHeading = heading;
            forwardSpeed = (7 * forwardSpeed) / 10;
            updateCorners();
        }
        move(step[0], step[1]);
        // Skid marks and particles are made only for visible, grounded cars that are not under an
        // overpass.
        if(!underOverpass && GameMidlet.isOnScreen(this) && !isAirborne()) {
            int i12 = GameMidlet.getTileValue(cornersX[2], cornersY[2]);
            int j12 = GameMidlet.getTileValue(cornersX[3], cornersY[3]);
            int l12;
            // A slide angle between 15 and 345 degrees leaves skid marks from the previous rear
            // corners to the new ones, colored by the tile under each.
            if((l12 = GameMidlet.wrapDistance(motionHeading, heading)) > 983040 && l12 < 22609920) {
                GameMidlet.addSkidMark(cornersX[2], cornersY[2], cornersX[4], cornersY[4], GameMidlet.skidColors[i12]);
                GameMidlet.addSkidMark(cornersX[3], cornersY[3], cornersX[5], cornersY[5], GameMidlet.skidColors[j12]);
            }
            if(forwardSpeed >= (2 * getMaxSpeed()) / 3) {
                // Particle flags: 4 or 8 by which front corner lies further right, 2 for tile 7,
                // otherwise 16 or 32 by comparing the y of corners 1 and 3.
                int k12 = cornersY[1] <= cornersY[3] ? 16 : 32;
                int k13;
                if((k13 = GameMidlet.getTileValue(cornersX[0], cornersY[0])) == 7 || k13 == 6)
                    GameMidlet.spawnParticles(GameMidlet.surfaceEffects[k13], cornersX[0], cornersY[0], (cornersX[0] >= cornersX[1] ? 4 : 8) | (k13 != 7 ? k12 : 2));
                int l13;
                if((l13 = GameMidlet.getTileValue(cornersX[1], cornersY[1])) == 7 || l13 == 6)
                    GameMidlet.spawnParticles(GameMidlet.surfaceEffects[l13], cornersX[1], cornersY[1], (cornersX[0] <= cornersX[1] ? 4 : 8) | (l13 != 7 ? k12 : 2));
            }
        }
        // Half the displacement this call; when it is zero the layer and checkpoint lookups are
        // skipped.
        int j3 = (posX - i) / 2;
        int k4 = (posY - j) / 2;
        if(GameMidlet.fixedSquare(j3) + GameMidlet.fixedSquare(k4) > 0) {
            int l4 = GameMidlet.findLayerAt(posX, posY, 0x7900);
            // The first layer found is only recorded; a later change sets the floor and snaps a
            // grounded car onto it so it neither floats nor sinks.
            if(l4 != -1)
                if(layer != -1) {
                    if(layer != l4) {
                        boolean flag1 = !isAirborne();
                        if(l4 == 1)
                            floorAltitude = 0x30000;
                        else
                            floorAltitude = 0;
                        if(flag1)
                            altitude = floorAltitude;
                        layer = l4;
                    }
                } else {
                    layer = l4;
                }
            // Checkpoints count only while the owning driver is racing.
            if(owner.state == 1)
                onCheckpoint(GameMidlet.findSegmentAt(posX, posY, 0x7900, sector), GameMidlet.raceClock);
        }
        if(bonusTimer > 0)
            bonusTimer--;
        // In game mode 1 from race phase 5, the time budget drains by 83 per call and the owner
        // stops when it hits zero.
        if(GameMidlet.gameMode == 1 && GameMidlet.racePhase >= 5) {
            if(timeLeft > 0)
                if((timeLeft = GameMidlet.max(0, timeLeft - 83)) == 0)
                    owner.stop();
        }
    }

    private boolean isAirborne()
    {
        if(altitude > floorAltitude)
            return true;
        else
            return false;
    }

    /**
     * The bonus shrinks by 5% per completed lap, e.g. 10000 on lap 2 gives 90 * 10000 / 100 =
     * 9000, and from lap 20 on nothing is added; quarter counts checkpoints since segment 0.
     */
    private void awardBonus(int i)
    {
        if(GameMidlet.gameMode != 1)
            return;
        if(sector != -1) {
            int j = GameMidlet.getBonusTime(i);
            int k = ((100 - laps * 5) * j) / 100;
            if(k > 0) {
                if(i == 0)
                    quarter = 0;
                else
                    quarter++;
                timeLeft += k;
                if(owner.isPlayer()) {
                    GameMidlet.setFlash(300, 13419008);
                    GameMidlet.setMessage(3000, "Checkpoint!");
                }
            }
        }
    }

    private void onCheckpoint(int i, int j)
    {
        // A value of -1 or the segment already occupied changes nothing; every other value updates
        // sector and notifies the gates, even when out of order.
        if(i != -1 && i != sector) {
            // Only the very next segment advances progress and records the clock value in
            // bestTime.
            if(i == checkpointIndex + 1) {
                checkpointIndex++;
                bestTime = j;
                GameMidlet.sortRacers();
                awardBonus(i);
            } else if(i == 0 && checkpointIndex == GameMidlet.lastSegment && sector == GameMidlet.lastSegment) {
                checkpointIndex = 0;
                bestTime = j;
                GameMidlet.completeLap(this);
                GameMidlet.sortRacers();
                awardBonus(i);
            } else if(i != checkpointIndex && (sector != GameMidlet.lastSegment && i != sector + 1 || sector == GameMidlet.lastSegment && i != 0)) {
                // Checkpoint reached out of order
                if(owner.isPlayer())
                    GameMidlet.setWarning(3);
            }
            sector = i;
            GameMidlet.triggerGates(i, owner.isPlayer());
        }
    }

    /**
     * Body is 0.875 wide (2 × 28672) and 1.375 long (2 × 45056); at heading 0, corner 0 lies at (x
     * + 28672, y - 45056), and since forward is (-sin, -cos) corners 0 and 1 are the front.
     */
    private final void updateCorners()
    {
        int i = GameMidlet.fixedSin(heading);
        int j = GameMidlet.fixedCos(heading);
        int k = GameMidlet.fixedMultiply(28672, j);
        int l = GameMidlet.fixedMultiply(28672, i);
        int i1 = GameMidlet.fixedMultiply(-45056, i);
        int j1 = GameMidlet.fixedMultiply(-45056, j);
        cornersX[0] = posX + i1 + k;
        cornersY[0] = (posY + j1) - l;
        cornersX[2] = posX - i1 - k;
        cornersY[2] = (posY + l) - j1;
        cornersX[1] = (posX + i1) - k;
        cornersY[1] = posY + j1 + l;
        cornersX[3] = (posX + k) - i1;
        cornersY[3] = (posY - j1) - l;
    }

    /**
     * Always vibrates for a player, but moves only when not paused and not touching a wall, by
     * 0x3333 (0.2) along angle i's forward direction, or backward when flag is true.
     */
    public final void nudge(int i, boolean flag)
    {
        vibrate();
        if(paused || !clearOfWalls)
            return;
        int j = (0 - GameMidlet.fixedMultiply(GameMidlet.fixedSin(i), 0x3333));
        int k = (0 - GameMidlet.fixedMultiply(GameMidlet.fixedCos(i), 0x3333));
        if(flag) {
            j = -j;
            k = -k;
        }
        move(j, k);
    }

    private final void move(int i, int j)
    {
        posX += i;
        posY += j;
        updateCorners();
    }

    /**
     * Requires both cars alive, altitudes within 1.0 of each other and centers closer than
     * COLLISION_DIST before testing the 16 edge pairs.
     */
    public final boolean collidesWith(Racer other)
    {
        if(alive && other.alive) {
            if(GameMidlet.rangesOverlap(altitude, 0x10000, other.altitude, 0x10000) && (GameMidlet.fixedSquare(posX - other.posX) + GameMidlet.fixedSquare(posY - other.posY)) < COLLISION_DIST) {
                // Test every edge of this body against every edge of the other
                for(int i = 4; --i >= 0;) {
                    // j is the previous corner, wrapping from 0 to 3, so each pair (i, j) is one
                    // side of the body.
                    int j = i == 0 ? 3 : i - 1;
                    for(int k = 4; --k >= 0;) {
                        int l = k == 0 ? 3 : k - 1;
                        if(GameMidlet.linesIntersect(cornersX[i], cornersY[i], cornersX[j], cornersY[j], other.cornersX[k], other.cornersY[k], other.cornersX[l], other.cornersY[l]))
                            return true;
                    }

                }

            }
            return false;
        }
        return false;
    }

    public final boolean isNear(Racer item)
    {
        if(GameMidlet.rangesOverlap(altitude, 0x10000, item.altitude, 0x10000)) {
            // Longs are used because raw squares of 16.16 differences overflow int; 3774873600 is
            // 61440 squared, so the test is a distance under 0.9375.
            long l = posX - item.posX;
            long l1 = posY - item.posY;
            if(l * l + l1 * l1 < 3774873600L)
                return true;
        }
        return false;
    }

    public final void hitBy(Racer item)
    {
        item.setFlag(2, false);
        // Called on a car with the item it touched: the item is freed and thrown 45 degrees to
        // either side of the car's heading at 21757 per call.
        int j = heading + (GameMidlet.randomBool() ? 2949120 : -2949120);
        item.velX = -GameMidlet.fixedMultiply(21757, GameMidlet.fixedSin(j));
        item.velY = -GameMidlet.fixedMultiply(21757, GameMidlet.fixedCos(j));
        // advance() subtracts 83 per call, so 1000 lasts 13 calls: 1000 - 12 × 83 = 4, and the
        // 13th goes below zero.
        item.lifeTimer = 1000;
        // Kind 8 items also show the "+" label for 12 updates and add 2000 to the bonus.
        if(item.kind == 8) {
            bonusTimer = 12;
            GameMidlet.addBonus(2000);
            if(owner.isPlayer())
                GameMidlet.setFlash(150, 14031136);
        }
    }

    public final void setPaused(boolean flag)
    {
        paused = flag;
        if(paused)
            vibrate();
    }

    private void vibrate()
    {
        if(owner.isPlayer())
            GameMidlet.vibrate();
    }

    /**
     * Excess beyond a limit bleeds off instead of being cut: within 6553 (0.1) it is removed,
     * otherwise a third goes per call, e.g. max 5.0 and speed 5.6 gives excess 0.6, so speed
     * becomes 5.4.
     */
    private void clampSpeed(int i)
    {
        forwardSpeed += i;
        if(i >= 0) {
            int j;
            if((j = forwardSpeed - getMaxSpeed()) > 0)
                if(j <= 6553)
                    forwardSpeed -= j;
                else
                    forwardSpeed -= j / 3;
        } else {
            // The reverse limit is negative; boost widens it by 85196 (about 1.3).
            int i1 = GameMidlet.fixedMultiply(reverseSpeed, speedFactor);
            if(boosting)
                i1 = GameMidlet.fixedMultiply(i1, 85196);
            int l;
            if((l = forwardSpeed - i1) < 0)
                if(l >= -6553)
                    forwardSpeed -= l;
                else
                    forwardSpeed -= l / 3;
        }
    }

    private final int getMaxSpeed()
    {
        int i = GameMidlet.fixedMultiply(topSpeed, speedFactor);
        if(boosting)
            i = GameMidlet.fixedMultiply(i, 85196);
        return i;
    }

    private void turn(int i)
    {
        heading = GameMidlet.wrapIndex(heading + i, 0, 0x1680000);
    }

    /**
     * kind must be 0 to 4 here; e.g. model 0 at level 0 gets topSpeed 83 × 334233 / 1000 = 27741,
     * while grip and fuel are not scaled by 83/1000.
     */
    public final void setTuning(int levels[])
    {
        topSpeed = (83 * (SPECS[kind][0] + levels[0] * SPEC_SCALE[0])) / 1000;
        reverseSpeed = (83 * SPECS[kind][5]) / 1000;
        acceleration = (83 * (SPECS[kind][1] + levels[1] * SPEC_SCALE[1])) / 1000;
        deceleration = (83 * SPECS[kind][6]) / 1000;
        turnRate = (83 * (SPECS[kind][2] + levels[2] * SPEC_SCALE[2])) / 1000;
        lateralGrip = SPECS[kind][3] + levels[3] * SPEC_SCALE[3];
        gripLimit = GameMidlet.fixedMultiply(turnRate, lateralGrip);
        fuelMax = SPECS[kind][4] + levels[4] * SPEC_SCALE[4];
    }

    public static final String getModelName(int i)
    {
        String names[] = {
            "COUGAR Pouncer", "NICORA Diavolo", "MATSUDA Nimble", "ATC Wolverine", "ARCHON Blinker"
        };
        return names[i];
    }

    public static final String getMakerName(int i)
    {
        String names[] = {
            "COUGAR", "NICORA", "MATSUDA", "ATC", "ARCHON"
        };
        return names[i];
    }

    public static final String getTierName(int i)
    {
        String names[] = {
            "Classic", "Hot", "Icy"
        };
        return names[i];
    }

    public final int getSpriteLength()
    {
        return GameMidlet.getSpriteHeight(shapeId);
    }

    /**
     * kind here is the driver role; the new car is linked back through owner, which its own
     * methods need.
     */
    public final void initDriver(int i)
    {
        kind = i;
        car = new Racer();
        car.owner = this;
    }

    public final void attachCar(Racer racer)
    {
        car = racer;
        racer.owner = this;
    }

    public final void reset(int i)
    {
        state = 0;
        delay = 0;
        // Replay drivers keep the car where it is and only reset its race counters.
        if(kind == 2) {
            car.timeLeft = GameMidlet.gameMode != 1 ? 0 : GameMidlet.startTime;
            car.laps = 0;
            car.quarter = 0;
            car.sector = -1;
            car.checkpointIndex = -1;
        } else {
            int k;
            // A -1 entry uses the stock sprite; otherwise the paint resource is loaded and built
            // into a sprite under the same id.
            if((k = PAINT_RESOURCES[car.kind * 3 + car.variant]) == -1) {
                car.shapeId = GameMidlet.ensureSpriteLoaded(46 + car.kind);
            } else {
                int l = GameMidlet.loadResource(k);
                car.shapeId = GameMidlet.loadSprite(46 + car.kind, GameMidlet.getResourceData(l));
            }
            car.orientation = 0;
            car.width = (GameMidlet.getTurnedWidth(car.shapeId, car.orientation) << 16) / 16;
            car.height = (GameMidlet.getTurnedHeight(car.shapeId, car.orientation) << 16) / 16;
            car.controlMode = 0;
            car.steerInput = 0;
            car.sector = -1;
            car.checkpointIndex = -1;
            car.velY = 0;
            car.velX = 0;
            car.forwardSpeed = 0;
            car.score = 0;
            car.climbRate = 0;
            car.floorAltitude = 0;
            car.altitude = 0;
            car.quarter = 0;
            car.laps = 0;
            car.bestTime = 0x7fffffff;
            car.pending = 0;
            car.bonusTimer = 0;
            car.fuel = car.fuelMax;
            car.boosting = false;
            car.heading = car.motionHeading = GameMidlet.getSlotHeading(i);
            car.setPosition(GameMidlet.getSlotX(i), GameMidlet.getSlotY(i));
            car.updateCorners();
            car.alive = true;
            car.active = true;
            // -1 makes the first layer lookup in update only record the layer without snapping
            // altitude.
            car.layer = -1;
            car.timeLeft = GameMidlet.gameMode != 1 ? 0 : GameMidlet.startTime;
            car.animFrame = 0;
        }
        // After nextWaypoint, slot 0 holds the segment after 0, slot 1 segment 0, and slot 2 stays
        // -1, which keeps the backtracking check in steerAi off until it is filled.
        if(kind == 1) {
            waySegments[0] = 0;
            waySegments[1] = -1;
            waySegments[2] = -1;
            nextWaypoint();
        } else if(kind == 4) {
            waySegments[0] = 0;
            waySegments[1] = -1;
            waySegments[2] = -1;
            nextWaypoint();
        } else if(kind == 2) {
            tag = i - 1;
            recordResult = GameMidlet.getRecordResult(GameMidlet.trackIndex, tag);
            if(GameMidlet.gameMode == 1) {
                // Four quarters make a lap, e.g. recordResult 9 gives 2 laps and quarter 1.
                car.laps = recordResult / 4;
                car.quarter = recordResult % 4;
                car.checkpointIndex = GameMidlet.getQuarterSegment(car.quarter);
            } else {
                car.checkpointIndex = -1;
                nextPassTime = GameMidlet.getRecordClock(0, tag);
            }
        }
    }

    public final void start()
    {
        state = 1;
        setMode(1);
    }

    public final void stop()
    {
        setMode(0);
        state = 0;
        GameMidlet.checkCarFinish(car);
    }

    public final void saveBest()
    {
        car.bestTime = recordResult;
        car.pending = recordResult;
        if(GameMidlet.gameMode == 1) {
            car.laps = recordResult / 4;
            car.checkpointIndex = GameMidlet.getQuarterSegment(recordResult % 4);
        } else {
            car.laps = GameMidlet.raceLaps;
            car.checkpointIndex = 0;
        }
    }

    public final void think()
    {
        if(state != 1)
            return;
        if(kind == 0) {
            applyInput();
            return;
        }
        if(kind == 1) {
            steerAi();
            return;
        }
        if(kind == 2) {
            if(GameMidlet.gameMode == 1 || state == 0)
                return;
            // When the clock reaches the stored pass time, the next pass time is fetched, its
            // index capped at lastSegment + 1, and the car is credited the next segment, wrapping
            // after lastSegment.
            if(GameMidlet.raceClock >= nextPassTime) {
                nextPassTime = GameMidlet.getRecordClock(GameMidlet.min(car.checkpointIndex + 2, GameMidlet.lastSegment + 1), tag);
                car.onCheckpoint(GameMidlet.wrapIndex(car.checkpointIndex + 1, 0, GameMidlet.lastSegment + 1), nextPassTime);
            }
        } else if(kind == 4) {
            // Assisted drivers use queued input for one call, since applyInput resets it to -1,
            // and drive by AI otherwise.
            if(input == -1)
                steerAi();
            else
                applyInput();
        }
    }

    private void steerAi()
    {
        // Angle from the car's motion to the target point; within 10 degrees either side the car
        // goes straight.
        int i = GameMidlet.wrapDistance(car.motionHeading, GameMidlet.directionAngle(aimXs[0] - car.posX, aimYs[0] - car.posY));
        setMode(1);
        // From 10 to 180 degrees it steers with -2, or -1 up to 20 degrees, and beyond 60 also
        // eases off (mode 3); e.g. 90 degrees gives steer -2 and mode 3.
        if(i > 0xa0000 && i <= 0xb40000)
            if(i > 0x3c0000) {
                setSteer(-2);
                setMode(3);
            } else if(i > 0x140000) {
                setSteer(-2);
            } else {
                setSteer(-1);
            }
        else if(i > 0xb40000 && i < 22937600) {
            if(i < 0x12c0000) {
                setSteer(2);
                setMode(3);
            } else if(i < 22282240) {
                setSteer(2);
            } else {
                setSteer(1);
            }
        } else {
            setSteer(0);
        }
        // When the countdown ends the boost is toggled again.
        if(delay > 0) {
            delay = GameMidlet.max(delay - 83, 0);
            if(delay == 0)
                car.toggleBoost();
        }
        // Reaching the target line may start a boost, with the chance set per segment, and the
        // window moves on.
        if(GameMidlet.isWithinRadius(lineX0s[0], lineY0s[0], lineX1s[0], lineY1s[0], car.posX, car.posY, 0x48000)) {
            if(GameMidlet.percentChance(GameMidlet.getBoostChance(waySegments[0]))) {
                car.toggleBoost();
                delay = GameMidlet.randomInt(1, 4) * 1000;
            }
            nextWaypoint();
        } else {
            // Near the line of slot 2 the car has gone backward, so the window shifts back one
            // segment and slot 2 loads the segment before it.
            if(waySegments[2] != -1) {
                int j = waySegments[2];
                if(GameMidlet.isWithinRadius(lineX0s[2], lineY0s[2], lineX1s[2], lineY1s[2], car.posX, car.posY, 0x48000)) {
                    int k = GameMidlet.previousSegment(j);
                    for(int l = 0; l < 2; l++) {
                        waySegments[l] = waySegments[l + 1];
                        aimXs[l] = aimXs[l + 1];
                        aimYs[l] = aimYs[l + 1];
                        lineX0s[l] = lineX0s[l + 1];
                        lineY0s[l] = lineY0s[l + 1];
                        lineX1s[l] = lineX1s[l + 1];
                        lineY1s[l] = lineY1s[l + 1];
                    }

                    waySegments[2] = k;
                    aimXs[2] = GameMidlet.getSegmentAimX(k);
                    aimYs[2] = GameMidlet.getSegmentAimY(k);
                    lineX0s[2] = GameMidlet.getSegmentX0(k);
                    lineY0s[2] = GameMidlet.getSegmentY0(k);
                    lineX1s[2] = GameMidlet.getSegmentX1(k);
                    lineY1s[2] = GameMidlet.getSegmentY1(k);
                }
            }
        }
    }

    private final void nextWaypoint()
    {
        int i = waySegments[0];
        int j = GameMidlet.nextSegment(i);
        // k runs 2 then 1, so slot 2 copies slot 1 before slot 1 is overwritten by slot 0.
        for(int k = 3; --k > 0;) {
            waySegments[k] = waySegments[k - 1];
            aimXs[k] = aimXs[k - 1];
            aimYs[k] = aimYs[k - 1];
            lineX0s[k] = lineX0s[k - 1];
            lineY0s[k] = lineY0s[k - 1];
            lineX1s[k] = lineX1s[k - 1];
            lineY1s[k] = lineY1s[k - 1];
        }

        waySegments[0] = j;
        aimXs[0] = GameMidlet.getSegmentAimX(j);
        aimYs[0] = GameMidlet.getSegmentAimY(j);
        lineX0s[0] = GameMidlet.getSegmentX0(j);
        lineY0s[0] = GameMidlet.getSegmentY0(j);
        lineX1s[0] = GameMidlet.getSegmentX1(j);
        lineY1s[0] = GameMidlet.getSegmentY1(j);
    }

    private void setMode(int i)
    {
        car.controlMode = i;
    }

    private void setSteer(int i)
    {
        car.steerInput = i;
    }

    public final boolean isPlayer()
    {
        if(kind == 0)
            return true;
        else
            return false;
    }

    public final boolean isAssisted()
    {
        if(kind == 4)
            return true;
        else
            return false;
    }

    public final boolean isAiDriver()
    {
        if(kind == 1 || kind == 2)
            return true;
        else
            return false;
    }

    public final void setInput(int i)
    {
        input = i;
    }

    private void applyInput()
    {
        // Bit 4 steers with -2 and bit 8 with 2, with bit 4 winning when both are set.
        if((input & 4) != 0)
            setSteer(-2);
        else if((input & 8) != 0)
            setSteer(2);
        else
            setSteer(0);
        // Bit 2 brakes; otherwise the car accelerates, except at difficulty 0 with a slide over 60
        // degrees, where mode 4 holds at least three quarters of topSpeed.
        if((input & 2) != 0)
            setMode(2);
        else if(GameMidlet.difficulty != 0 || GameMidlet.abs(GameMidlet.angleDelta(car.motionHeading, car.heading)) <= 0x3c0000)
            setMode(1);
        else
            setMode(4);
        if((input & 0x10) != 0)
            car.toggleBoost();
        // Marks the input as used; for assisted drivers this hands control back to steerAi.
        input = -1;
    }

    public final void queueInput(int i)
    {
        input = i;
    }

    public final void spawnItem(int i, int j, int k, int l)
    {
        tag = 224;
        kind = i;
        // Kinds 8 and 9 start at rest with bit 2 set; hitBy clears it so advance() moves them.
        setFlag(2, i == 8 || i == 9);
        if(i >= 14) {
            setSprite(41);
            setFlag(16, true);
        } else {
            setSprite(i >= 11 ? (38 + i) - 11 : 36);
            setFlag(16, i == 6 || i == 7 || i == 12);
        }
        // For kind 6 and up, the integer part of l is the orientation and altitude is 0;
        // orientation is set after setSprite because setSprite zeroes it.
        if(i >= 6) {
            orientation = l >> 16;
            l = 0;
        }
        setPosition(j, k);
        altitude = l;
    }

    public final void drawIcon(Graphics graphics)
    {
        int i = GameMidlet.ensureSpriteLoaded(spriteId);
        // Kinds up to 4 draw frame kind / 2 centered, with a shadow 9 px left and down first.
        if(kind <= 4) {
            int j = GameMidlet.toCameraX(posX) - GameMidlet.getSpriteWidth(i) / 2;
            int l = GameMidlet.toCameraY(posY) - GameMidlet.getSpriteHeight(i) / 2;
            GameMidlet.drawShadow(kind / 2, j - 9, l + 9);
            GameMidlet.drawSprite(i, graphics, kind / 2, j, l);
            return;
        }
        // Kinds 5 to 9 use frame kind - 3, with kind 9 sharing frame 5 with kind 8; kinds 14 and
        // up use frame kind - 14 and 10 to 13 frame 0, both placed at their top-left corner.
        if(kind <= 9)
            GameMidlet.drawSpriteFrame(i, graphics, (kind == 9 ? 8 : kind) - 3, GameMidlet.toCameraX(posX) - GameMidlet.getSpriteWidth(i) / 2, GameMidlet.toCameraY(posY) - GameMidlet.getSpriteHeight(i) / 2, orientation);
        else if(kind >= 14)
            GameMidlet.drawSpriteFrame(i, graphics, kind - 14, GameMidlet.toCameraX(posX), GameMidlet.toCameraY(posY), orientation);
        else
            GameMidlet.drawSpriteFrame(i, graphics, 0, GameMidlet.toCameraX(posX), GameMidlet.toCameraY(posY), orientation);
    }

    public final void advance()
    {
        // Only released items of kinds 8 and 9 move, and they are removed once lifeTimer runs out.
        if((kind == 8 || kind == 9) && !hasFlag(2)) {
            posX += velX;
            posY += velY;
            if((lifeTimer -= 83) <= 0) {
                GameMidlet.removeObject(this);
                GameMidlet.removeActive(this);
            }
        }
    }

    public final void setupObstacle(int i, int j, int k, int l, int i1, int j1, 
            int k1, byte linkFrames[], byte scriptBytes[])
    {
        tag = 254;
        kind = i;
        script = scriptBytes;
        sequence = linkFrames;
        spawnPos = new int[] {
            j, k, l
        };
        pattern = i1;
        triggerId = j1;
        // Kind 0 uses sprite 44 for both head and links; other kinds use 42 for the head and 43
        // for the links.
        if(i == 0) {
            spriteId = 44;
            linkSpriteId = 44;
        } else {
            spriteId = 42;
            linkSpriteId = 43;
        }
        altitude = k1;
        initObstacle();
    }

    private final void initObstacle()
    {
        flags &= -3;
        setPosition(spawnPos[0], spawnPos[1]);
        orientation = spawnPos[2];
        int i = GameMidlet.ensureSpriteLoaded(linkSpriteId);
        int j = GameMidlet.ensureSpriteLoaded(spriteId);
        // Width is links × link width plus head width, e.g. 3 links of 8 px and a 16 px head give
        // (40 << 16) / 16 = 163840.
        width = (int)(((long)(sequence.length * GameMidlet.getSpriteWidth(i) + GameMidlet.getSpriteWidth(j)) << 16) / 16L);
        height = (int)(((long)GameMidlet.getSpriteHeight(j) << 16) / 16L);
        int k = height;
        // Orientations 5 and 6 run vertically, so width and height swap
        if(orientation == 5) {
            // Orientations 5 and 3 also shift the anchor back by the full length, and the four
            // orientations set the slide axis to down, right, up or left in turn.
            height = width;
            width = k;
            posY -= height;
            dirX = 0;
            dirY = 1;
        } else if(orientation == 3) {
            posX -= width;
            dirX = 1;
            dirY = 0;
        } else if(orientation == 6) {
            height = width;
            width = k;
            dirX = 0;
            dirY = -1;
        } else {
            dirX = -1;
            dirY = 0;
        }
        velX = 0;
        // A zero move recomputes the right and bottom edges for the new size.
        moveBy(0, 0);
        running = true;
        // Pattern 0 gates start their script at once instead of waiting for onEvent.
        if(pattern == 0)
            activate();
    }

    public final boolean resolveCollision(Racer racer, int step[])
    {
        boolean flag = false;
        // Project the movement vector off each of the four sides of the box
        if(GameMidlet.rangesOverlap(altitude, 0x10000, racer.altitude, 0x10000) && GameMidlet.rectsOverlap(posX, posY - 32768, width, height + 65536, (racer.posX - 22528), (racer.posY - 22528), 45056, 45056)) {
            // The racer is treated as a 0.6875 square and the box is extended by 0.5 above and
            // below; each side removes the inward component of the step, checked top, right,
            // bottom, left on the already trimmed step.
            int i2 = WALL_EDGES[0];
            int j2 = WALL_EDGES[1];
            int k2;
            if(GameMidlet.isWithinRadius(posX, posY - 32768, edgeRight, posY - 32768, racer.posX + step[0], racer.posY + step[1], 30976) && (k2 = GameMidlet.dotProduct(step[0], step[1], i2, j2)) < 0) {
                step[0] -= GameMidlet.fixedMultiply(k2, i2);
                step[1] -= GameMidlet.fixedMultiply(k2, j2);
                flag = true;
            }
            int l2 = WALL_EDGES[2];
            int i3 = WALL_EDGES[3];
            if(GameMidlet.isWithinRadius(edgeRight, posY - 32768, edgeRight, edgeBottom + 32768, racer.posX + step[0], racer.posY + step[1], 30976) && (k2 = GameMidlet.dotProduct(step[0], step[1], l2, i3)) < 0) {
                step[0] -= GameMidlet.fixedMultiply(k2, l2);
                step[1] -= GameMidlet.fixedMultiply(k2, i3);
                flag = true;
            }
            int j3 = WALL_EDGES[4];
            int k3 = WALL_EDGES[5];
            if(GameMidlet.isWithinRadius(edgeRight, edgeBottom + 32768, posX, edgeBottom + 32768, racer.posX + step[0], racer.posY + step[1], 30976) && (k2 = GameMidlet.dotProduct(step[0], step[1], j3, k3)) < 0) {
                step[0] -= GameMidlet.fixedMultiply(k2, j3);
                step[1] -= GameMidlet.fixedMultiply(k2, k3);
                flag = true;
            }
            int l3 = WALL_EDGES[6];
            int i4 = WALL_EDGES[7];
            if(GameMidlet.isWithinRadius(posX, edgeBottom + 32768, posX, posY - 32768, racer.posX + step[0], racer.posY + step[1], 30976) && (k2 = GameMidlet.dotProduct(step[0], step[1], l3, i4)) < 0) {
                step[0] -= GameMidlet.fixedMultiply(k2, l3);
                step[1] -= GameMidlet.fixedMultiply(k2, i4);
                flag = true;
            }
        }
        return flag;
    }

    public final void onEvent(int i, boolean flag)
    {
        if(!running || pattern == 0)
            return;
        // Pattern 2 starts on any matching event; other patterns need flag to be true.
        if(i == triggerId) {
            if(pattern == 2)
                activate();
            else if(flag)
                activate();
        }
    }

    private final void activate()
    {
        // readPos -1 makes advanceScript read from the first script byte.
        flags |= 2;
        running = false;
        readPos = -1;
        advanceScript();
    }

    public final void drawObstacle(Graphics graphics)
    {
        int i = GameMidlet.toCameraX(posX);
        int j = GameMidlet.toCameraY(posY);
        int k = sequence.length;
        int l = GameMidlet.ensureSpriteLoaded(linkSpriteId);
        int i1 = GameMidlet.ensureSpriteLoaded(spriteId);
        // Orientations 0 and 3 lay links horizontally: 0 puts the head at the anchor with links to
        // its right, 3 puts it at the far right with links filling back to the left.
        if(orientation == 0 || orientation == 3) {
            int j1 = GameMidlet.getTurnedWidth(i1, orientation);
            int k1 = GameMidlet.getTurnedWidth(l, orientation);
            if(orientation == 3) {
                int j2 = i + k * k1;
                GameMidlet.drawSpriteFrame(i1, graphics, 0, j2, j, orientation);
                for(int k2 = 0; k2 < k; k2++) {
                    j2 -= k1;
                    GameMidlet.drawSpriteFrame(l, graphics, sequence[k2], j2, j, orientation);
                }

            } else {
                GameMidlet.drawSpriteFrame(i1, graphics, 0, i, j, orientation);
                int l1 = i + j1;
                for(int l2 = 0; l2 < k; l2++) {
                    GameMidlet.drawSpriteFrame(l, graphics, sequence[l2], l1, j, orientation);
                    l1 += k1;
                }

            }
        } else {
            // Vertical layouts: 5 puts the head on top with links below, anything else puts it at
            // the bottom with links stacked upward.
            int i2 = GameMidlet.getTurnedHeight(i1, orientation);
            int l2 = GameMidlet.getTurnedHeight(l, orientation);
            if(orientation == 5) {
                GameMidlet.drawSpriteFrame(i1, graphics, 0, i, j, orientation);
                int i3 = j + i2;
                for(int k3 = 0; k3 < k; k3++) {
                    GameMidlet.drawSpriteFrame(l, graphics, sequence[k3], i, i3, orientation);
                    i3 += l2;
                }

            } else {
                int j3 = j + k * l2;
                GameMidlet.drawSpriteFrame(i1, graphics, 0, i, j3, orientation);
                for(int k4 = 0; k4 < k; k4++) {
                    j3 -= l2;
                    GameMidlet.drawSpriteFrame(l, graphics, sequence[k4], i, j3, orientation);
                }

            }
        }
    }

    public final void updateMotion()
    {
        // The timer drops even while the gate waits, but only the script opcodes that set it read
        // it afterward.
        moveTimer -= 83;
        if(!running) {
            boolean flag = false;
            if(state == 0 || state == 1) {
                // Opcodes 0 and 1 speed up by the kind's acceleration up to the script's cap; velX
                // feeds both axes because one of dirX and dirY is always zero.
                velX = GameMidlet.clamp(velX + GATE_ACCELERATIONS[kind], 0, lifeTimer);
                moveBy(velX, velX);
                flag = moveTimer <= 0;
            } else if(state == 3) {
                flag = moveTimer <= 0;
            } else if(state == 2) {
                // Opcode 2 slows at a fifth of the acceleration and moves to the next opcode once
                // stopped.
                velX = GameMidlet.max(0, velX - GATE_ACCELERATIONS[kind] / 5);
                moveBy(velX, velX);
                flag = velX == 0;
            }
            if(flag)
                advanceScript();
        }
    }

    private final void moveBy(int i, int j)
    {
        posX += (i * dirX) * direction;
        posY += (j * dirY) * direction;
        edgeRight = posX + width;
        edgeBottom = posY + height;
    }

    // Reads a big-endian 16-bit value from the script, in units of 100
    private final int readDuration()
    {
        // The two ++readPos run left to right, so the high byte is read first, e.g. bytes 0x01
        // 0x2C give 300 × 100 = 30000.
        return 100 * (((script[++readPos] & 0xff) << 8) + (script[++readPos] & 0xff));
    }

    private final int readAmount()
    {
        // Turns one byte into a 16.16 per-call speed, e.g. 120 gives (9960 << 16) / 10000 = 65273,
        // just under 1.0.
        return (int)(((long)(83 * (script[++readPos] & 0xff)) << 16) / 10000L);
    }

    private final void advanceScript()
    {
        // Opcodes 0 and 1 read a duration and a speed cap; 2 reads nothing; 3 reads a wait; other
        // values leave the gate stalled, since updateMotion handles only 0 to 3.
        state = script[++readPos] & 0xff;
        if(state == 0) {
            moveTimer = readDuration();
            lifeTimer = readAmount();
            direction = 1;
        } else if(state == 1) {
            moveTimer = readDuration();
            lifeTimer = readAmount();
            direction = -1;
        } else if(state == 3) {
            moveTimer = readDuration();
        } else if(state == 4) {
            // Opcode 4 restarts the script from its first byte, and 5 puts the gate back at its
            // spawn to wait for a trigger again.
            activate();
        } else if(state == 5)
            initObstacle();
    }

    static
    {
        SPEC_SCALE = (new int[] {
            8519, 655, 91750, 1310, 0x20000
        });
        // 174080 is 0.875² + 1.375² in 16.16, the squared diagonal of the body in updateCorners,
        // so with fixedSqrt taking the fixed-point root, RADIUS is half that diagonal.
        RADIUS = GameMidlet.fixedSqrt(174080) / 2;
        // (2 × RADIUS)² in 16.16, about the squared diagonal again: two bodies whose centers are
        // farther apart than that cannot touch.
        COLLISION_DIST = (int)((long)(2 * RADIUS) * (2 * RADIUS) >> 16);
        // Per-call speed increase for gate kinds 0 and 1; updateMotion indexes it by kind.
        GATE_ACCELERATIONS = (new int[] {
            5439, 5439
        });
        // Pairs for the gate's top (0, -1), right (1, 0), bottom (0, 1) and left (-1, 0) sides, in
        // the order resolveCollision reads them.
        WALL_EDGES = (new int[] {
            0, -65536, 65536, 0, 0, 65536, -65536, 0
        });
    }
}
