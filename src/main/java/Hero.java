/*
 * Runs the player character as a per-tick state machine keyed on the byte field state. update
 * first lets updateInput turn the key masks reported by the GameCanvas into state, facing, speed
 * or frame changes. It then advances the current state's animation and movement and finally
 * combines animGroup and frame into spriteIndex for draw. Walking, jumping and falling move the
 * hero by writing game.velocityX and game.offsetY, while xPos and yPos change directly only in car
 * mode and a few rope, ledge and checkpoint transitions. The static loadImages must fill sprites
 * before draw runs, and GameCanvas.mode 2 turns the idle state into the single car state 28.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero {
    /**
     * Shared canvas whose key queries, flags and movement fields every method reads or writes; it
     * is set once in the constructor.
     */
    private GameCanvas game;
    /**
     * Draw position; update changes it directly only in car mode and in the rope, ledge and
     * checkpoint transitions, while ordinary walking goes through game.velocityX.
     */
    public int xPos;
    public int yPos;
    /**
     * Used by update to place game.cameraX: when facing is 1 the camera sits at half the screen
     * width minus this width.
     */
    public int width;
    /**
     * Subtracted from yPos when the state-24 climb finishes.
     */
    public int height;
    // the car's side margin left out of car hits
    public int widthInset;
    /**
     * Set to 1 or -1 by the shown code; it multiplies every horizontal velocity step and chooses
     * both the drawRegion transform and the offset table.
     */
    public byte facing = 1;
    /**
     * Frame within the current animation group; the jump and checkpoint entries set it to -1
     * because the state's update raises or resets it before spriteIndex is computed.
     */
    public byte frame;
    /**
     * Tick counter that several states use to hold a frame for a few updates before advancing it;
     * each such state restarts it at 0 when it advances.
     */
    public byte frameTimer;
    /**
     * Frame index draw uses, recomputed at the end of every update from groupBase and frame.
     */
    private byte spriteIndex;
    /**
     * Horizontal step multiplied by facing: 10 for jumps, 3 for steering while falling, and 4 or
     * -4 as the direct x step in car mode, where updateInput zeroes it every tick.
     */
    public byte speed;
    /**
     * Car-mode rise subtracted from yPos each update; the input code keeps it between 0 and 12.
     */
    public byte momentum;
    /**
     * Half-tile lifts already applied in the current jump or climb; every entry into a rising
     * state resets it to 0.
     */
    public int stepCount;
    /**
     * Lifts the rising state should take: 3 for a standing jump, 2 for state 3 and 4 for the ledge
     * climb; presses during a jump raise it to at most 4.
     */
    public int stepTarget;
    /**
     * Set once stepCount reaches stepTarget; the next update then turns the rising state into a
     * falling one.
     */
    public boolean done;
    /**
     * Set by the car-mode brake input when momentum was above zero.
     */
    public boolean braking;
    /**
     * Index into groupBase selecting which run of frames the current frame counts from.
     */
    private byte animGroup = 0;
    /**
     * Raised elsewhere; while true, update counts damageTimer up and clears the flag after sixteen
     * updates.
     */
    public boolean damaged = false;
    public boolean visible;
    /**
     * Counts the updates of one damage episode; draw skips odd values, which makes the sprite
     * blink.
     */
    private byte damageTimer = 0;
    /**
     * True while the state-20 ledge climb is still playing its lead-in frames 2 and 3 before the
     * lifts start.
     */
    private boolean repeating;
    /**
     * Car mode only: 10 on the two inputs that show frame 3, otherwise reset to 0 on every car
     * tick.
     */
    public int delay = 0;
    /**
     * Current behaviour; updateInput and update both switch on it, and a value without a case does
     * nothing in that method.
     */
    public byte state = 0;
    /**
     * Which entry of sprites draw cuts the current frame from.
     */
    private byte imageIndex;
    /**
     * drawRegion transform: 0 when facing is 1, otherwise 2, the horizontal mirror in the MIDP
     * Sprite constants.
     */
    private byte transform;
    private byte anchor;
    /**
     * Car-mode x bounds derived from the screen width; updateInput allows a sideways step only
     * while xPos is still inside them.
     */
    private int leftLimit;
    private int rightLimit;
    /**
     * Key masks indexed by game.keyIndex in state 29; index 0 holds mask 0.
     */
    private int[] keyMasks;
    /**
     * Shared by all Hero objects and filled by loadImages; slots that the current mode does not
     * load stay null.
     */
    public static Image[] sprites;
    // x, y, width and height of every sprite frame
    public short[] frameRects;
    /**
     * Two bytes per sprite frame, an x and a y added to xPos and yPos when facing is 1;
     * offsetsLeft holds the pair used for the mirrored image.
     */
    private byte[] offsetsRight;
    private byte[] offsetsLeft;
    // index of the first frame of each animation group
    private byte[] groupBase;

    /**
     * Fills the frame tables and the car limits and stores the start position, size and facing; it
     * loads no images. Example: a 240-pixel screen gives car limits 45 and 160.
     */
    public Hero(final int startX, final int startY, final int startWidth, final int startHeight, final int startFacing, final boolean flag, final GameCanvas game) {
        this.leftLimit = game.screenWidth / 2 - 75;
        this.rightLimit = game.screenWidth / 2 + 40;
        this.keyMasks = new int[] { 0, 128, 1, 2, 64, 256, 4, 32, 16, 8 };
        this.frameRects = new short[] { 0, 0, 18, 54, 18, 1, 19, 53, 37, 4, 34, 50, 71, 5, 27, 49, 98, 4, 16, 50, 114, 4, 24, 50, 138, 4, 28, 50, 166, 5, 17, 49, 183, 4, 26, 50, 0, 50, 48, 47, 48, 26, 32, 71, 80, 26, 29, 71, 109, 38, 45, 59, 154, 31, 59, 66, 213, 0, 60, 97, 274, 0, 60, 97, 334, 31, 59, 66, 0, 1, 20, 51, 20, 11, 23, 41, 43, 12, 27, 40, 70, 10, 23, 42, 93, 0, 26, 52, 119, 4, 19, 48, 0, 0, 13, 62, 13, 6, 19, 56, 32, 8, 19, 54, 51, 21, 25, 41, 76, 29, 26, 33, 0, 4, 21, 54, 21, 0, 22, 58, 43, 10, 20, 48, 63, 15, 21, 43, 84, 0, 22, 59, 106, 2, 23, 57, 129, 0, 22, 59, 151, 3, 23, 56, 174, 3, 23, 56, 0, 6, 33, 40, 33, 5, 25, 41, 58, 4, 29, 42, 87, 4, 26, 42, 113, 0, 32, 46, 145, 0, 26, 46, 171, 2, 26, 44, 197, 0, 31, 46, 0, 0, 27, 45, 27, 20, 33, 25, 60, 34, 40, 11, 68, 0, 36, 58, 0, 0, 30, 56, 31, 0, 36, 58, 104, 1, 27, 57, 0, 0, 26, 32, 26, 0, 24, 32 };
        this.offsetsRight = new byte[] { 0, 0, 0, 1, -5, 3, -2, 4, 7, 3, 3, 3, -2, 3, 6, 4, 3, 3, 0, 14, 2, -11, 7, -12, -1, -1, -7, -6, -8, -37, -8, -37, -9, -37, -5, 0, -6, 0, -2, -1, -2, -1, 2, -2, 3, 4, 15, -1, 11, -11, 12, -11, 6, -22, -1, -34, -1, 0, -2, -4, -1, -4, -1, -7, 3, -5, 1, -2, -1, -5, -1, -2, 0, -2, -1, 12, 7, 12, 3, 12, 6, 12, -7, 7, 0, 7, -1, 7, -6, 7, -3, 9, 2, 29, 2, 43, 0, 0, 0, 0, 0, 0, -4, -1, -2, 22, -2, 22 };
        this.offsetsLeft = new byte[] { 0, 0, -1, 1, -11, 3, -7, 4, -5, 3, -9, 3, -8, 3, -5, 4, -11, 3, -4, 14, 4, -11, 6, -12, 0, -1, -18, -6, -8, -37, -8, -37, -12, -37, 3, 0, 2, 0, -7, -1, -3, -1, -9, -2, -4, 4, -4, -1, -6, -11, -7, -11, -19, -22, -27, -34, -1, 0, -2, -4, -1, -4, -1, -7, 3, -5, 1, -2, -1, -5, -1, -2, 0, -2, -14, 12, -14, 12, -14, 12, -14, 12, -7, 7, -8, 7, -7, 7, -7, 7, -6, 9, -17, 29, -24, 43, 0, 0, 0, 0, 0, 0, -7, -1, -6, 22, -4, 22 };
        this.groupBase = new byte[] { 0, 2, 9, 17, 23, 28, 37, 45, 48, 52 };
        this.game = game;
        this.xPos = startX;
        this.yPos = startY;
        this.width = startWidth;
        this.height = startHeight;
        this.facing = (byte)startFacing;
    }

    /**
     * Must run before the first draw. Mode 2 loads only slot 8, and any other mode loads slots 0,
     * 2, 3, 5, 6, 7 and 9. All loads share one try, so a failure stops the loads after it, leaves
     * those slots null and is only printed.
     */
    public static void loadImages() {
        try {
            Hero.sprites = new Image[10];
            if (GameCanvas.mode == 2) {
                Hero.sprites[8] = Image.createImage("/hero_car.png");
            }
            else {
                Hero.sprites[0] = Image.createImage("/h_st_run.png");
                Hero.sprites[2] = Image.createImage("/h_longjump.png");
                Hero.sprites[3] = Image.createImage("/h_die.png");
                Hero.sprites[5] = Image.createImage("/h_eg_hang.png");
                Hero.sprites[6] = Image.createImage("/h_ropeMove.png");
                Hero.sprites[7] = Image.createImage("/h_pullandpush.png");
                Hero.sprites[9] = Image.createImage("/h_cruchwalk.png");
            }
        }
        catch (Exception e) {
            System.out.println("Error in Hero Image Creation :" + e.toString());
        }
    }

    /**
     * Reads this tick's key queries for the current state and may change state, facing, frame,
     * speed, position or the canvas offsets. Any exception is caught and printed, keeping whatever
     * changes were already made before it.
     */
    void updateInput() {
        try {
            switch (this.state) {
                case 0: {
                    // In car mode the idle state becomes the car state 28 at once, before any key
                    // is read.
                    if (GameCanvas.mode == 2) {
                        this.state = 28;
                        this.frame = 1;
                        break;
                    }
                    // Held masks are tested before pressed ones, so the run state 1 starts only
                    // when isPressed reports mask 4 or 64 and isHeld does not; a held key only
                    // sets facing.
                    if (this.game.isHeld(4)) {
                        this.facing = 1;
                    }
                    else if (this.game.isHeld(64)) {
                        this.facing = -1;
                    }
                    else if (this.game.isPressed(4)) {
                        this.state = 1;
                        this.facing = 1;
                    }
                    else if (this.game.isPressed(64)) {
                        this.state = 1;
                        this.facing = -1;
                    }
                    // Standing jump: three half-tile lifts, and frame -1 so that update begins the
                    // animation at frame 0.
                    if (this.game.isHeld(1)) {
                        this.state = 2;
                        this.frame = -1;
                        this.stepTarget = 3;
                        this.stepCount = 0;
                        this.done = false;
                    }
                    else if (this.game.isHeld(2)) {
                        if (this.facing == 1) {
                            this.state = 3;
                            this.frame = -1;
                            this.stepTarget = 2;
                            this.stepCount = 0;
                            this.done = false;
                            this.facing = (byte)(this.game.isHeld(2) ? 1 : -1);
                            this.speed = 10;
                        }
                        else {
                            this.facing = 1;
                        }
                    }
                    else if (this.game.isHeld(128)) {
                        if (this.facing == -1) {
                            this.state = 3;
                            this.frame = -1;
                            this.stepTarget = 2;
                            this.stepCount = 0;
                            this.done = false;
                            // Here facing becomes -1 unless mask 2 is also held.
                            this.facing = (byte)(this.game.isHeld(2) ? 1 : -1);
                            this.speed = 10;
                        }
                        else {
                            this.facing = -1;
                        }
                    }
                    // This second mask-1 test runs after the first and overrides it: on a rope
                    // that is not gripped, the hero snaps to game.savedX and starts climbing in
                    // state 21 at frame 7 instead of jumping.
                    if (this.game.isHeld(1)) {
                        if (GameCanvas.touchingRope && !GameCanvas.gripping) {
                            this.xPos = this.game.savedX;
                            this.state = 21;
                            this.frame = 7;
                        }
                        else {
                            this.state = 2;
                            this.frame = -1;
                            this.stepTarget = 3;
                            this.stepCount = 0;
                            this.done = false;
                        }
                    }
                    else if (this.game.isHeld(16)) {
                        if (GameCanvas.gripping) {
                            this.xPos = this.game.savedX;
                            this.game.offsetY += this.game.tileSize;
                            this.state = 21;
                            this.frame = 7;
                        }
                        else {
                            this.state = 30;
                            this.frame = 0;
                        }
                    }
                    // Tested last, so a held mask 256 together with GameCanvas.interactPressed
                    // overrides any state chosen above.
                    if (this.game.isHeld(256) && GameCanvas.interactPressed) {
                        this.state = 23;
                        this.frame = 0;
                    }
                    break;
                }
                // Shared by states 1 and 9.
                case 1:
                case 9: {
                    // Releasing either direction leads to state 9 unless the canvas reports a
                    // block on either side, in which case the hero goes straight to idle.
                    if (this.game.isReleased(4) || this.game.isReleased(64)) {
                        if (!GameCanvas.blockedLeft && !GameCanvas.blockedRight) {
                            this.state = 9;
                        }
                        else {
                            this.state = 0;
                        }
                        this.frame = 0;
                        this.frameTimer = 0;
                    }
                    if (this.game.isPressed(4)) {
                        this.state = 1;
                        this.facing = 1;
                    }
                    else if (this.game.isPressed(64)) {
                        this.state = 1;
                        this.facing = -1;
                    }
                    // Mask 1 during a run starts the two-lift state-3 jump with speed 10 rather
                    // than the three-lift standing jump.
                    if (this.game.isHeld(1)) {
                        this.state = 3;
                        this.frame = -1;
                        this.stepTarget = 2;
                        this.stepCount = 0;
                        this.done = false;
                        this.speed = 10;
                    }
                    break;
                }
                case 2: {
                    // Each new press of mask 1 adds a lift, capped at 4; example: pressed twice
                    // during a standing jump, 3 becomes 4, not 5.
                    if (this.game.isPressed(1) && this.stepTarget < 4) {
                        ++this.stepTarget;
                    }
                    // Steering in the air: a direction press sets facing and restores speed 10,
                    // which update multiplies into velocityX.
                    if (this.game.isPressed(4) || this.game.isPressed(2)) {
                        this.facing = 1;
                        this.speed = 10;
                        break;
                    }
                    if (this.game.isPressed(64) || this.game.isPressed(128)) {
                        this.facing = -1;
                        this.speed = 10;
                        break;
                    }
                    break;
                }
                case 3: {
                    // State 3 accepts masks 1, 2 or 128 to lengthen the jump, again capped at 4
                    // lifts.
                    if ((this.game.isPressed(1) || this.game.isPressed(2) || this.game.isPressed(128)) && this.stepTarget < 4) {
                        ++this.stepTarget;
                    }
                    if (this.game.isPressed(4)) {
                        this.facing = 1;
                        this.speed = 10;
                        break;
                    }
                    if (this.game.isPressed(64)) {
                        this.facing = -1;
                        this.speed = 10;
                        break;
                    }
                    break;
                }
                // While falling, speed is zeroed each tick and a direction press sets it to 3 for
                // this tick's drift; with GameCanvas.checkpointReached the press also moves the
                // hero to the checkpoint coordinates and enters state 8 at frame -1.
                case 6: {
                    this.speed = 0;
                    if (this.game.isPressed(4) || this.game.isPressed(2)) {
                        if (GameCanvas.checkpointReached) {
                            this.state = 8;
                            this.xPos = this.game.checkpointX;
                            this.yPos = this.game.checkpointY;
                            this.frame = -1;
                        }
                        this.facing = 1;
                        this.speed = 3;
                        break;
                    }
                    if (this.game.isPressed(64) || this.game.isPressed(128)) {
                        if (GameCanvas.checkpointReached) {
                            this.state = 8;
                            this.xPos = this.game.checkpointX;
                            this.yPos = this.game.checkpointY;
                            this.frame = -1;
                        }
                        this.facing = -1;
                        this.speed = 3;
                        break;
                    }
                    break;
                }
                // Same handling as state 6, applied to the state-7 fall.
                case 7: {
                    this.speed = 0;
                    if (this.game.isPressed(4) || this.game.isPressed(2)) {
                        if (GameCanvas.checkpointReached) {
                            this.state = 8;
                            this.xPos = this.game.checkpointX;
                            this.yPos = this.game.checkpointY;
                            this.frame = -1;
                        }
                        this.facing = 1;
                        this.speed = 3;
                        break;
                    }
                    if (this.game.isPressed(64) || this.game.isPressed(128)) {
                        if (GameCanvas.checkpointReached) {
                            this.state = 8;
                            this.xPos = this.game.checkpointX;
                            this.yPos = this.game.checkpointY;
                            this.frame = -1;
                        }
                        this.facing = -1;
                        this.speed = 3;
                        break;
                    }
                    break;
                }
                // At the checkpoint, a held mask 1 with checkpointReached still set starts the
                // state-24 climb from the checkpoint coordinates, and mask 16 drops back into the
                // state-6 fall a quarter tile lower.
                case 8: {
                    if (this.game.isHeld(1)) {
                        if (GameCanvas.checkpointReached) {
                            this.state = 24;
                            this.xPos = this.game.checkpointX;
                            this.yPos = this.game.checkpointY;
                        }
                        break;
                    }
                    if (this.game.isHeld(16)) {
                        this.state = 6;
                        this.yPos += this.game.tileSize >> 2;
                        break;
                    }
                    break;
                }
                // Rope climbing moves game.offsetY by 6 per press instead of changing yPos.
                case 21: {
                    if (this.game.isPressed(1)) {
                        // When gripping, a press of mask 1 lifts by game.carryStep and returns to
                        // idle.
                        if (GameCanvas.gripping) {
                            this.game.offsetY -= this.game.carryStep;
                            this.state = 0;
                            break;
                        }
                        this.game.offsetY -= 6;
                        ++this.frameTimer;
                        // frameTimer must pass 1 before a flip, so the frame changes only on every
                        // second press of mask 1, after which the timer restarts at 0.
                        if (this.frameTimer > 1) {
                            // alternate between climbing frames 7 and 8
                            if (this.frame == 7) {
                                ++this.frame;
                            }
                            else {
                                this.frame = 7;
                            }
                            this.frameTimer = 0;
                        }
                        break;
                    }
                    // Mask 16 leaves the rope only when standing on ground, still touching it and
                    // not gripping; otherwise it descends 6 and shows frame 7.
                    if (this.game.isPressed(16)) {
                        if (GameCanvas.onGround && GameCanvas.touchingRope && !GameCanvas.gripping) {
                            this.state = 0;
                            break;
                        }
                        this.game.offsetY += 6;
                        this.frame = 7;
                    }
                    break;
                }
                // Hanging on a ledge: mask 1 starts the four-lift climb of state 20 with its
                // lead-in frames, and mask 16 lets go one tile lower. A held direction is checked
                // after both and overrides them with state 27.
                case 22: {
                    if (this.game.isHeld(1)) {
                        this.state = 20;
                        this.stepTarget = 4;
                        this.stepCount = 0;
                        this.done = false;
                        this.frame = 1;
                        this.repeating = true;
                    }
                    else if (this.game.isHeld(16)) {
                        this.state = 26;
                        this.yPos += this.game.tileSize;
                    }
                    if (this.game.isHeld(4)) {
                        this.state = 27;
                        this.facing = 1;
                        break;
                    }
                    if (this.game.isHeld(64)) {
                        this.state = 27;
                        this.facing = -1;
                        break;
                    }
                    break;
                }
                // Releasing the direction returns to hanging at frame 1; a fresh press keeps state
                // 27 and updates facing.
                case 27: {
                    if (this.game.isReleased(4) || this.game.isReleased(64)) {
                        this.state = 22;
                        this.frame = 1;
                    }
                    if (this.game.isPressed(4)) {
                        this.state = 27;
                        this.facing = 1;
                        break;
                    }
                    if (this.game.isPressed(64)) {
                        this.state = 27;
                        this.facing = -1;
                        break;
                    }
                    break;
                }
                // Every car tick starts from frame 1, speed 0, delay 0 and facing 1, so sideways
                // motion and the frame-3 pose last only while a mask is reported. The branches are
                // exclusive, tested in the order 1, 16, 4, 64, 128, 2.
                case 28: {
                    this.frame = 1;
                    this.speed = 0;
                    this.delay = 0;
                    this.facing = 1;
                    if (this.game.isHeld(1) || this.game.isPressed(1)) {
                        // 24 >> 1 is 12, the momentum ceiling shared with the 128 and 2 branches.
                        if (this.momentum < 24 >> 1) {
                            ++this.momentum;
                        }
                    }
                    else if (this.game.isHeld(16) || this.game.isPressed(16)) {
                        // Braking takes 2 per tick and clamps at 0; example: momentum 1 becomes -1
                        // and is then reset to 0.
                        if (this.momentum > 0) {
                            this.momentum -= 2;
                            this.braking = true;
                        }
                        if (this.momentum < 0) {
                            this.momentum = 0;
                        }
                    }
                    else if (this.game.isHeld(4) || this.game.isPressed(4)) {
                        this.frame = 2;
                        System.out.println("car  xPosition..........." + this.xPos);
                        // The limit is checked before the step, so xPos can pass rightLimit by up
                        // to 3; example: with rightLimit 160, x 160 steps to 164 and then stops.
                        if (this.xPos <= this.rightLimit) {
                            this.speed = 4;
                        }
                    }
                    else if (this.game.isHeld(64) || this.game.isPressed(64)) {
                        this.frame = 0;
                        // Mirror of the check above: x can end up to 3 below leftLimit.
                        if (this.xPos >= this.leftLimit) {
                            this.speed = -4;
                        }
                    }
                    else if (this.game.isHeld(128) || this.game.isPressed(128)) {
                        System.out.println("in heeeeeeeeeee");
                        this.facing = 1;
                        this.frame = 3;
                        this.delay = 10;
                        if (this.momentum < 24 >> 1) {
                            ++this.momentum;
                        }
                    }
                    else if (this.game.isHeld(2) || this.game.isPressed(2)) {
                        this.facing = -1;
                        this.frame = 3;
                        this.delay = 10;
                        if (this.momentum < 24 >> 1) {
                            ++this.momentum;
                        }
                    }
                    // Releasing mask 1 costs one unit of momentum, whichever branch ran above.
                    if (this.game.isReleased(1) && this.momentum > 0) {
                        --this.momentum;
                    }
                    break;
                }
                // Waits for GameCanvas.isReady, then decides once: if the mask at
                // keyMasks[game.keyIndex] is held the four-lift climb starts, otherwise the hero
                // drops one tile into state 26. A keyIndex outside 0 to 9 throws, the catch prints
                // it, and the state stays 29 for that tick.
                case 29: {
                    if (!GameCanvas.isReady()) {
                        break;
                    }
                    if (this.game.isHeld(this.keyMasks[this.game.keyIndex])) {
                        this.state = 20;
                        this.stepTarget = 4;
                        this.stepCount = 0;
                        this.done = false;
                        this.frame = 1;
                        this.repeating = true;
                        break;
                    }
                    this.state = 26;
                    this.yPos += this.game.tileSize;
                    break;
                }
                // Each direction mask adds 4 times facing to velocityX and toggles frames 0 and 1
                // every second tick; if both apply in one tick, the two steps cancel and mask 64's
                // facing wins.
                case 30: {
                    if (this.game.isHeld(4) || this.game.isPressed(4)) {
                        this.facing = 1;
                        ++this.frameTimer;
                        if (this.frameTimer > 1) {
                            ++this.frame;
                            this.frameTimer = 0;
                        }
                        if (this.frame > 1) {
                            this.frame = 0;
                        }
                        this.game.velocityX += 4 * this.facing;
                    }
                    if (this.game.isHeld(64) || this.game.isPressed(64)) {
                        this.facing = -1;
                        ++this.frameTimer;
                        if (this.frameTimer > 1) {
                            ++this.frame;
                            this.frameTimer = 0;
                        }
                        if (this.frame > 1) {
                            this.frame = 0;
                        }
                        this.game.velocityX += 4 * this.facing;
                    }
                    // Mask 1 returns to idle; releasing a direction only resets the frame.
                    if (this.game.isPressed(1)) {
                        this.state = 0;
                    }
                    if (this.game.isReleased(4) || this.game.isReleased(64)) {
                        this.frame = 0;
                        break;
                    }
                    break;
                }
            }
        }
        catch (Exception e) {
            System.out.println("err in updateHero>>" + e);
        }
    }

    /**
     * Called once per tick. It runs input unless game.state is 18, sets camera and transform from
     * facing, advances the current state, then recomputes spriteIndex and handles damage, so a
     * state change made here shows in this tick's draw. Exceptions are caught and printed.
     */
    void update() {
        try {
            if (this.game.state != 18) {
                this.updateInput();
            }
            if (this.facing == 1) {
                this.transform = 0;
                // Example: screen width 240 and width 20 put cameraX at 100 when facing 1 and at
                // 120 when mirrored. State 21 forces facing to 1 later in this update, so its
                // camera change shows only from the next tick.
                this.game.cameraX = (this.game.screenWidth >> 1) - this.width;
            }
            else {
                this.transform = 2;
                this.game.cameraX = this.game.screenWidth >> 1;
            }
            switch (this.state) {
                // Idle: frames 0 and 1 swap every fourth tick, and losing both ground and rope
                // switches to the state-6 fall with the fall pose.
                case 0: {
                    this.speed = 0;
                    this.animGroup = 0;
                    ++this.frameTimer;
                    if (this.frameTimer > 3) {
                        ++this.frame;
                        this.frameTimer = 0;
                    }
                    this.imageIndex = 0;
                    if (this.frame > 1) {
                        this.frame = 0;
                    }
                    if (!GameCanvas.onGround && !GameCanvas.holdingRope) {
                        this.animGroup = 3;
                        this.imageIndex = 2;
                        this.frame = 4;
                        this.state = 6;
                    }
                    // In the shown code, idle is the only state that clears
                    // GameCanvas.inputLocked.
                    GameCanvas.inputLocked = false;
                    break;
                }
                // Running cycles frames 0 to 6, one per tick, and adds 8 times facing to
                // game.velocityX each tick.
                case 1: {
                    this.animGroup = 1;
                    ++this.frame;
                    this.imageIndex = 0;
                    if (this.frame > 6) {
                        this.frame = 0;
                    }
                    this.game.velocityX += 8 * this.facing;
                    if (!GameCanvas.onGround && !GameCanvas.holdingRope) {
                        this.imageIndex = 2;
                        this.frame = 4;
                        this.state = 6;
                        this.animGroup = 3;
                        break;
                    }
                    break;
                }
                // The frame climbs from -1 to 2, and lifts start only once the frame is non-zero,
                // so the first update after entry rises nothing. Example with stepTarget 3:
                // updates 2 to 4 each lift half a tile, done is set on update 4, and update 5
                // enters the state-6 fall a quarter tile lower.
                case 2: {
                    this.animGroup = 3;
                    this.imageIndex = 2;
                    // A standing jump leaves idle with speed 0, so it drifts only after a
                    // direction press sets speed to 10.
                    this.game.velocityX += this.speed * this.facing;
                    // Both done branches enter the fall; in the air the frame moves up by one
                    // toward 3, while on the ground it is set to 3.
                    if (this.done && !GameCanvas.onGround) {
                        if (this.frame < 3) {
                            ++this.frame;
                        }
                        this.state = 6;
                        this.game.offsetY += this.game.tileSize >> 2;
                        break;
                    }
                    if (this.done && GameCanvas.onGround) {
                        this.frame = 3;
                        this.state = 6;
                        this.game.offsetY += this.game.tileSize >> 2;
                        break;
                    }
                    if (this.stepCount < this.stepTarget) {
                        if (this.frame < 2) {
                            ++this.frame;
                        }
                        if (this.frame != 0) {
                            this.game.offsetY -= this.game.tileSize >> 1;
                            ++this.stepCount;
                        }
                        if (this.stepCount >= this.stepTarget) {
                            this.done = true;
                        }
                    }
                    break;
                }
                // Like state 2 but without the frame-0 pause, so lifts begin on the first update,
                // and it hands over to the state-7 fall only a sixteenth of a tile lower.
                case 3: {
                    this.animGroup = 3;
                    this.imageIndex = 2;
                    this.game.velocityX += this.speed * this.facing;
                    if (this.done && !GameCanvas.onGround) {
                        if (this.frame < 2) {
                            ++this.frame;
                        }
                        this.state = 7;
                        this.game.offsetY += this.game.tileSize >> 4;
                        break;
                    }
                    if (this.done && GameCanvas.onGround) {
                        this.frame = 2;
                        this.state = 7;
                        this.game.offsetY += this.game.tileSize >> 4;
                        break;
                    }
                    if (this.stepCount < this.stepTarget) {
                        if (this.frame < 1) {
                            ++this.frame;
                        }
                        this.game.offsetY -= this.game.tileSize >> 1;
                        ++this.stepCount;
                        if (this.stepCount >= this.stepTarget) {
                            this.done = true;
                        }
                    }
                    break;
                }
                // Each frame is held for nine updates while frameTimer counts to 8. When the frame
                // would pass 2 it is held at 2 and the game state becomes 9 with a 48-tick
                // animation; from frame 0 and timer 0 this takes 27 updates.
                case 5: {
                    this.imageIndex = 3;
                    this.animGroup = 7;
                    if (this.frameTimer < 8) {
                        ++this.frameTimer;
                    }
                    else {
                        ++this.frame;
                        this.frameTimer = 0;
                    }
                    if (this.frame > 2) {
                        this.frame = 2;
                        this.game.state = 9;
                        this.game.animFrame = 0;
                        this.game.animLength = 24 * 2;
                        break;
                    }
                    break;
                }
                // Each airborne update drops a quarter tile, adds speed times facing to velocityX
                // and counts one unit of game.fallHeight; landing resets everything to idle.
                case 6: {
                    this.animGroup = 3;
                    if (GameCanvas.onGround) {
                        ++this.frameTimer;
                        this.done = false;
                        this.speed = 0;
                        this.game.velocityX = 0;
                        this.frame = 0;
                        this.imageIndex = 0;
                        this.state = 0;
                        // a long fall costs health
                        if (this.game.fallHeight > 20) {
                            // Example: 25 airborne updates subtract 25 health, 20 or fewer
                            // subtract nothing, and fallHeight is cleared on every landing.
                            this.game.health -= this.game.fallHeight;
                        }
                        this.game.fallHeight = 0;
                        this.animGroup = 0;
                        this.frameTimer = 0;
                        // When the canvas reports death on landing, game.nextState is set to 6.
                        if (GameCanvas.isDead) {
                            this.game.nextState = 6;
                        }
                        break;
                    }
                    this.game.velocityX += this.speed * this.facing;
                    this.animGroup = 3;
                    this.imageIndex = 2;
                    this.frame = 4;
                    this.game.offsetY += this.game.tileSize >> 2;
                    ++this.game.fallHeight;
                    break;
                }
                // Fall after the state-3 jump: a fixed 6 times facing replaces speed, and
                // fallHeight is not counted, so this landing never costs health.
                case 7: {
                    this.game.velocityX += 6 * this.facing;
                    this.animGroup = 3;
                    this.imageIndex = 2;
                    if (GameCanvas.onGround) {
                        this.done = false;
                        this.speed = 0;
                        this.game.velocityX = 0;
                        this.frame = 0;
                        this.imageIndex = 0;
                        this.state = 0;
                        this.animGroup = 0;
                        break;
                    }
                    this.frame = 4;
                    this.game.offsetY += this.game.tileSize >> 2;
                    break;
                }
                // Holds frame 0 of group 4 at the checkpoint until updateInput moves on.
                case 8: {
                    this.animGroup = 4;
                    this.imageIndex = 5;
                    this.frame = 0;
                    break;
                }
                // Entered with frameTimer 0, it shows frame 3 of the run group for one update with
                // a 3-per-tick drift and returns to idle on the second.
                case 9: {
                    ++this.frameTimer;
                    this.frame = 3;
                    this.imageIndex = 0;
                    this.animGroup = 1;
                    if (this.frameTimer > 1) {
                        this.frame = 0;
                        this.frameTimer = 0;
                        this.state = 0;
                        this.animGroup = 0;
                        break;
                    }
                    this.game.velocityX += 3 * this.facing;
                    break;
                }
                // Ledge climb: with repeating set, frames 2 and 3 play first, the wrap back to 1
                // clears repeating, and after that every update lifts half a tile. Example with
                // stepTarget 4 from frame 1: updates 1 and 2 show frames 2 and 3, updates 3 to 6
                // lift, and update 7 starts the state-26 drop.
                case 20: {
                    this.animGroup = 5;
                    this.imageIndex = 6;
                    if (this.done && !GameCanvas.onGround) {
                        this.frame = 1;
                        this.state = 26;
                        this.game.offsetY += this.game.tileSize >> 2;
                        break;
                    }
                    if (this.done && GameCanvas.onGround) {
                        this.frame = 1;
                        this.state = 26;
                        this.game.offsetY += this.game.tileSize >> 2;
                        break;
                    }
                    if (this.stepCount < this.stepTarget) {
                        if (this.repeating) {
                            ++this.frame;
                            this.frame = (byte)((this.frame < 4) ? this.frame : 1);
                            this.repeating = (this.frame != 1);
                        }
                        if (this.frame == 1) {
                            this.game.offsetY -= this.game.tileSize >> 1;
                            ++this.stepCount;
                        }
                        if (this.stepCount >= this.stepTarget) {
                            this.done = true;
                        }
                    }
                    break;
                }
                // On the rope facing is forced to 1; leaving the rope while airborne starts the
                // state-6 fall.
                case 21: {
                    this.imageIndex = 6;
                    this.animGroup = 5;
                    this.facing = 1;
                    if (!GameCanvas.touchingRope && !GameCanvas.onGround) {
                        this.imageIndex = 2;
                        this.frame = 4;
                        this.state = 6;
                        this.animGroup = 3;
                        break;
                    }
                    break;
                }
                // Hanging; losing the ledge drops into state 26 at frame 2.
                case 22: {
                    this.imageIndex = 6;
                    this.animGroup = 5;
                    if (!GameCanvas.onLedge) {
                        this.frame = 2;
                        this.state = 26;
                        break;
                    }
                    break;
                }
                // Shows the group-6 frame set on entry from image 7; neither switch advances it.
                case 23: {
                    this.animGroup = 6;
                    this.imageIndex = 7;
                    break;
                }
                // From frame 0, updates 1 to 3 show frames 1 to 3; on update 4 the frame passes 3
                // and the hero returns to idle, raised by its height and moved one tile in the
                // facing direction.
                case 24: {
                    this.animGroup = 4;
                    this.imageIndex = 5;
                    ++this.frame;
                    if (this.frame > 3) {
                        this.animGroup = 0;
                        this.imageIndex = 0;
                        this.state = 0;
                        this.yPos -= this.height;
                        this.xPos += this.game.tileSize * this.facing;
                        break;
                    }
                    break;
                }
                // Counts the frame down while pinned to the checkpoint coordinates and settles
                // into state 8 once the frame drops below 2.
                case 25: {
                    this.animGroup = 4;
                    this.imageIndex = 5;
                    this.xPos = this.game.checkpointX;
                    this.yPos = this.game.checkpointY;
                    --this.frame;
                    if (this.frame < 2) {
                        this.state = 8;
                        break;
                    }
                    break;
                }
                // Landing resets to idle, but with no break the ledge test and the quarter-tile
                // step still run in the same update, leaving frame 2 unless a ledge is found.
                case 26: {
                    this.imageIndex = 6;
                    this.animGroup = 5;
                    if (GameCanvas.onGround) {
                        this.done = false;
                        this.speed = 0;
                        this.game.velocityX = 0;
                        this.frame = 0;
                        this.imageIndex = 0;
                        this.state = 0;
                        this.animGroup = 0;
                    }
                    if (GameCanvas.onLedge) {
                        this.frame = 1;
                        this.state = 22;
                        break;
                    }
                    this.frame = 2;
                    this.game.offsetY += this.game.tileSize >> 2;
                    break;
                }
                // Ledge shimmy: frames cycle 4, 5, 6, entering at 4 from any lower frame, while 6
                // times facing is added to velocityX each update.
                case 27: {
                    this.animGroup = 5;
                    ++this.frame;
                    this.imageIndex = 6;
                    this.frame = (byte)((this.frame < 4) ? 4 : this.frame);
                    if (this.frame > 6) {
                        this.frame = 4;
                    }
                    this.game.velocityX += 6 * this.facing;
                    if (!GameCanvas.onLedge) {
                        this.frame = 2;
                        this.state = 26;
                        break;
                    }
                    break;
                }
                // The only state that moves xPos and yPos directly on every update: speed comes
                // from the side masks and momentum from acceleration.
                case 28: {
                    this.imageIndex = 8;
                    this.animGroup = 8;
                    this.xPos += this.speed;
                    this.yPos -= this.momentum;
                    break;
                }
                // Waits in the image-6 group for updateInput's state-29 decision.
                case 29: {
                    this.imageIndex = 6;
                    this.animGroup = 5;
                    break;
                }
                // State 30 uses group 9 and falls into state 6 like idle when neither ground nor
                // rope is under the hero.
                case 30: {
                    this.animGroup = 9;
                    this.imageIndex = 9;
                    if (!GameCanvas.onGround && !GameCanvas.holdingRope) {
                        this.imageIndex = 2;
                        this.frame = 4;
                        this.state = 6;
                        this.animGroup = 3;
                        break;
                    }
                    break;
                }
            }
            // Example: group 3 starts at 17 in groupBase, so the fall pose frame 4 gives sprite
            // 21, which draw reads at frameRects 84 to 87 and at offsets 42 and 43.
            this.spriteIndex = (byte)(this.groupBase[this.animGroup] + this.frame);
            // One damage episode takes 5 health at most once, on its first update, and only if
            // game.safe is false and the hero is then in state 0, 1, 9 or 30.
            if (this.damaged) {
                if (!this.game.safe && (this.state == 0 || this.state == 9 || this.state == 1 || this.state == 30) && this.damageTimer == 0) {
                    this.game.health -= 5;
                }
                ++this.damageTimer;
                if (this.damageTimer > 15) {
                    this.damaged = false;
                    this.damageTimer = 0;
                }
            }
        }
        catch (Exception e) {
            System.out.println("err in hero update>>" + e);
        }
    }

    /**
     * Cuts the rectangle for spriteIndex out of sprites[imageIndex], applies the transform and the
     * offset pair for the current facing, and places it relative to xPos and yPos with the stored
     * anchor. Exceptions are caught and printed along with the frame.
     */
    public void draw(final Graphics graphics) {
        try {
            // blink while damaged, except during the death animation
            if (this.damageTimer % 2 == 0 || this.state == 5) {
                graphics.drawRegion(Hero.sprites[this.imageIndex], this.frameRects[this.spriteIndex * 4], this.frameRects[this.spriteIndex * 4 + 1], this.frameRects[this.spriteIndex * 4 + 2], this.frameRects[this.spriteIndex * 4 + 3], this.transform, this.xPos + ((this.facing == 1) ? this.offsetsRight[this.spriteIndex * 2] : this.offsetsLeft[this.spriteIndex * 2]), this.yPos + ((this.facing == 1) ? this.offsetsRight[this.spriteIndex * 2 + 1] : this.offsetsLeft[this.spriteIndex * 2 + 1]), this.anchor);
            }
        }
        catch (Exception e) {
            System.out.println("err in hero draw>>" + e + this.frame);
        }
    }
}
