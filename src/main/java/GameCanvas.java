/*
 * Runs the game on a full-screen MIDP canvas. A separate thread calls run, which aims at one frame
 * every 60 ms: tick updates the current screen and draws into an off-screen image, then paint
 * copies that image. Key events arrive on the platform's thread and are merged into bit masks
 * under a lock on DIGIT_BITS, and tick takes one snapshot of them per frame. loadLevel turns a
 * text map into the tile grid, the hero and the map elements. playFrame then moves the hero in map
 * pixels, derives the camera from his position, spawns enemies from map letters as they come near
 * the view, and checks whether the level ends. Hero state 23 on a '%' cell opens a pipe puzzle;
 * when runWater reports it solved, gateStopped is set and play resumes.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameCanvas extends Canvas implements Runnable, CommandListener {
    /**
     * Target length of one frame in milliseconds. run sleeps for whatever is left of it, and
     * stageTime turns frame counts into seconds with it.
     */
    static final int FRAME_MS = 60;
    /**
     * Once this level is finished, nextLevel shows the title instead of loading another level.
     */
    static final int LAST_LEVEL = 4;

    // screens: 0 title, 1 playing, 4 pipe puzzle, 6 hero dying, 9 dead, 18 level complete
    int state;
    /**
     * A value of 6 makes playFrame switch to the dying screen at its next check. It is cleared
     * there and on every level load.
     */
    int nextState;
    int animFrame;
    /**
     * Number of frames the dead screen (state 9) waits before tick restarts the level; it is set
     * to 48 in mode 2.
     */
    int animLength;
    boolean playing;
    boolean safe;
    int score;
    int health;
    /**
     * playFrame refreshes this from health every frame, so it is true whenever health is 0 or
     * below.
     */
    static boolean isDead;

    static int screenWidth;
    static int screenHeight;
    static int currentLevel;
    /**
     * Read from the first line of the level file. In mode 2 the hero stays on a fixed screen row
     * and the map scrolls vertically under him.
     */
    static int mode;
    static boolean soundEnabled;
    /**
     * While this is set, keyPressed ignores keys on every screen except the title and the puzzle.
     */
    static boolean inputLocked;
    /**
     * True on a play frame in which the camera moved along either axis.
     */
    static boolean scrolling;

    // keys as bits: down now, hit since the last frame, released since the last frame
    private static int keysDown, keysHit, keysUp, frameHit, frameUp;
    // the bit of each digit 1..9, as in Hero.keyMasks
    private static final int[] DIGIT_BITS = { 128, 1, 2, 64, 256, 4, 32, 16, 8 };
    /**
     * A random digit from 1 to 9, picked when the hero in state 2 or 3 reaches a '=' cell; drawHud
     * shows it above him during Hero state 29.
     */
    int keyIndex;

    // map and camera
    char[][] tileMap;
    /**
     * Side of one map cell in pixels. floorDiv, every grid lookup and every conversion between map
     * and screen positions depend on it.
     */
    int tileSize = 24;
    /**
     * Camera position: subtracting scrollX turns a map x into a screen x, and subtracting offsetY
     * turns a map y into a screen y.
     */
    int scrollX;
    int offsetY;
    /**
     * Screen x at which the hero is drawn outside mode 2. placeHero keeps him there and moves
     * scrollX instead.
     */
    int cameraX;
    /**
     * Screen y the hero is pinned to: screenHeight - 64 in mode 2, otherwise half the screen
     * height minus 30.
     */
    private int heroRow;
    /**
     * Top-left corner of the hero in map pixels, used outside mode 2. All collision and flag tests
     * work on these values, not on hero.xPos and hero.yPos.
     */
    private int heroWorldX, heroWorldY;
    /**
     * Horizontal move requested for this frame. moveHero clamps it to 5 pixels either way and
     * resets it to 0 after every move.
     */
    int velocityX;
    int playerSpeed;
    /**
     * Screen y of the bottom edge of the map, recomputed on every play frame.
     */
    int groundY;
    int fallHeight;
    Hero hero;
    SoundPlayer soundPlayer;

    // what the hero touches, worked out after each move
    static boolean onGround, blockedLeft, blockedRight, touchingRope, holdingRope, gripping, onLedge, checkpointReached, interactPressed;
    /**
     * Screen x that would center the hero on the column under his middle; findFlags sets it.
     */
    int savedX;
    /**
     * Distance from the top of the cell row at the hero's hands down to his feet, or 0 when his
     * feet stand on a rope top; findFlags sets it.
     */
    int carryStep;
    /**
     * Screen position of the hang point, converted by findFlags from hangX and hangY on every
     * frame.
     */
    int checkpointX;
    int checkpointY;
    /**
     * Map corner where the hero would hang from an edge. It is kept between frames so that the
     * hang point found earlier stays available during states 8, 24 and 25.
     */
    private int hangX, hangY;

    // hazards
    Vector elements = new Vector();
    Image coinSheet, elementSheet, hazardSheet, puffSheet;
    byte randomVariant;
    /**
     * Flipped by Hero state 23 on a '!' cell. drawMap draws that cell green while it is set and
     * red while it is not.
     */
    boolean trailHidden;
    boolean trailBlocked;
    /**
     * Counts only frames spent in state 1 since the level was loaded; stageTime converts it to
     * seconds.
     */
    private int playFrames;
    // hit width, hit height, speedX, fallSpeed of each Element type made from the map
    private static final byte[] ELEMENT_INFO = { 24, 4, 0, 0, 42, 38, 0, 0, 24, 24, 0, 0, 4, 24, 3, 0, 0, 0, 3, 0, 0, 0, 0, 0,
        2, 48, 0, 0, 2, 48, 0, 0, 2, 48, 0, 0, 15, 11, 0, 0, 15, 11, 4, 4, 0, 0, 0, 0, 12, 14, 0, 3 };

    // enemies: frames of each kind (ground, falling, water, lamp, bat, car things)
    Vector enemies = new Vector();
    static short[] frameRects = { 0, 0, 24, 40, 0, 0, 24, 32, 0, 0, 24, 24, 0, 0, 24, 16, 0, 0, 24, 8,
        0, 0, 24, 24, 0, 0, 24, 16, 0, 0, 24, 10, 0, 0, 24, 4,
        0, 98, 240, 8, 0, 98, 240, 8, 0, 98, 240, 8,
        0, 0, 16, 48, 0, 0, 16, 44, 0, 0, 16, 40, 0, 0, 16, 36, 0, 0, 16, 32,
        0, 0, 24, 16, 0, 0, 24, 16, 0, 0, 24, 16, 0, 0, 24, 16, 0, 0, 24, 16, 0, 0, 24, 16,
        0, 0, 28, 67, 0, 0, 30, 59, 0, 0, 28, 61, 0, 0, 38, 107, 0, 0, 27, 29, 0, 0, 42, 23,
        0, 0, 17, 17, 0, 0, 20, 20, 0, 0, 144, 20, 0, 0, 20, 20, 0, 0, 30, 40, 0, 0, 5, 16 };
    static byte[] frameOffsets = { 0, -16, 0, -8, 0, 0, 0, 8, 0, 16, 0, 0, 0, 8, 0, 14, 0, 20, 0, 0, 0, 0, 0, 0,
        4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4, 0, 4,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Both names refer to one and the same array, so a write through either name changes both.
     */
    static byte[] flippedFrameOffsets = frameOffsets;
    static byte[] kindFirstFrame = { 0, 5, 9, 12, 17, 23 };
    // width, height, image and kind of each Enemy type 'A'..'Q' (the water's width is the map's)
    private static final short[] ENEMY_INFO = { 24, 40, 0, 0, 24, 24, 0, 1, 24, 40, 0, 0, 5, 16, 1, 5, 28, 67, 1, 5,
        28, 61, 1, 5, 27, 29, 1, 5, 42, 23, 1, 5, 17, 17, 1, 5, 38, 107, 1, 5, 144, 20, 3, 5, 16, 48, 5, 3,
        0, 24, 0, 2, 24, 24, 0, 1, 30, 40, 1, 5, 30, 59, 1, 5, 24, 16, 6, 4 };
    /**
     * Vertical speed given at spawn time to enemy types 7, 8 and 10, that is the letters 'H', 'I'
     * and 'K'.
     */
    static final int ROAD_SPEED = 3;
    /**
     * Screen position of the '+' cell, recomputed every play frame from targetCol and targetRow.
     */
    int targetX;
    int targetY;
    /**
     * Cell of the '+' that loadLevel finds; if the map holds several, the last one in reading
     * order wins.
     */
    private int targetCol, targetRow;
    boolean gateReached;
    /**
     * Set once the pipe puzzle is solved. After that a '%' cell no longer opens the puzzle, and
     * drawMap draws it in another color.
     */
    boolean gateStopped;

    // pipe puzzle
    PipeNode[][] pipes;
    /**
     * Cursor cell of the puzzle; it keeps its value between openings of the puzzle.
     */
    private int markRow, markCol;
    // openings of each pipe type (1 up, 2 right, 4 down, 8 left) and the type a quarter turn makes
    private static final int[] PIPE_OPENINGS = { 0, 9, 3, 6, 12, 0, 0, 0, 5, 10 };
    /**
     * A turn cycles types 1, 2, 3, 4 and back to 1, each step moving the openings a quarter turn
     * clockwise, and swaps types 8 and 9. Types with no opening turn into 0.
     */
    private static final int[] PIPE_TURN = { 0, 2, 3, 4, 1, 0, 0, 0, 9, 8 };

    private Command exitCommand = new Command("Exit", Command.EXIT, 1);
    /**
     * Back buffer that each frame is drawn into. paint only copies it to the screen.
     */
    private Image buffer;
    private Graphics bg;
    private static final Random random = new Random();

    /**
     * Full-screen mode is switched on before the size is read, because it changes the area the
     * canvas reports. If an image fails to load, the error is logged and that sheet stays null.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        bg = buffer.getGraphics();
        addCommand(exitCommand);
        setCommandListener(this);
        try {
            coinSheet = Image.createImage("/coins.png");
            elementSheet = Image.createImage("/elements.png");
            hazardSheet = Image.createImage("/hazards.png");
            puffSheet = Image.createImage("/puff.png");
        }
        catch (Exception e) {
            System.out.println("err in GameCanvas images>>" + e);
        }
        // These key masks are static and outlive any single canvas, so a new canvas starts them
        // empty.
        keysDown = keysHit = keysUp = frameHit = frameUp = 0;
        inputLocked = false;
        // The sound player must exist before showTitle, which queues the menu sound on it.
        soundPlayer = new SoundPlayer(this);
        showTitle();
    }

    /**
     * Frame loop that never returns. After the update and the paint it sleeps for the rest of
     * FRAME_MS, but never less than 5 ms: a 40 ms frame sleeps 20 ms, and a 58 ms frame sleeps 5
     * ms instead of 2, so slow frames stretch game time rather than skip frames.
     */
    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            // Blocks until paint has copied the buffer, so the next tick does not draw into the
            // image while it is being shown.
            serviceRepaints();
            long rest = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            }
            catch (InterruptedException e) {
                System.out.println("err in run>>" + e);
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.EXIT) {
            AdventuresOfTinII.instance.destroyApp(true);
        }
    }

    // one frame: update and draw into the back buffer
    void tick() {
        // Key handlers change these masks on another thread. Copying and clearing under the same
        // lock ensures that a hit arriving in between is not lost.
        synchronized (DIGIT_BITS) {
            frameHit = keysHit;
            frameUp = keysUp;
            keysHit = 0;
            keysUp = 0;
        }
        // States 1, 6 and 18 all fall through to playFrame, which tells them apart itself.
        switch (state) {
            case 0:
                drawTitle(bg);
                // Fire or the 5 key starts the game at level 1.
                if (isHeld(256)) {
                    currentLevel = 1;
                    startLevel();
                }
                break;
            case 4:
                puzzleFrame(bg);
                break;
            case 9:
                // the last frame stays on screen while the death counts down
                animFrame++;
                if (animFrame >= animLength) {
                    startLevel();
                }
                break;
            default:
                playFrame(bg);
                break;
        }
    }

    // ---- keys ----

    protected void keyPressed(int keyCode) {
        // a full-screen canvas gets the soft keys as key codes, not as its command
        if (keyCode == -6 || keyCode == -7) {
            commandAction(exitCommand, this);
            return;
        }
        // The title and puzzle screens take keys even while input is locked.
        if (inputLocked && state != 0 && state != 4) {
            return;
        }
        int bit = keyBit(keyCode);
        // keysHit keeps the press even when the key is released before the next tick reads it.
        synchronized (DIGIT_BITS) {
            keysDown |= bit;
            keysHit |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        // The release clears the held bit and is also recorded, so a tap within a single frame
        // still counts as both a hit and a release.
        synchronized (DIGIT_BITS) {
            keysDown &= ~bit;
            keysUp |= bit;
        }
    }

    /**
     * Digit keys map through DIGIT_BITS by their offset from KEY_NUM1, since the MIDP digit codes
     * are consecutive; any other key goes through the device's game action. Keys without a mapping
     * give 0 and change no mask. getGameAction throws on a code the device does not know; that is
     * logged and also gives 0.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return DIGIT_BITS[keyCode - KEY_NUM1];
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case RIGHT:
                    return 4;
                case DOWN:
                    return 16;
                case LEFT:
                    return 64;
                case FIRE:
                    return 256;
            }
        }
        catch (Exception e) {
            System.out.println("err in keyBit>>" + e);
        }
        return 0;
    }

    // a key of the mask was hit since the last frame
    boolean isHeld(int mask) {
        // Reads the per-frame snapshot, so the result stays true for the whole of one tick and is
        // gone by the next.
        return (frameHit & mask) != 0;
    }

    // a key of the mask is down
    boolean isPressed(int mask) {
        // Reads the live mask, so a key held over many frames stays true on every one of them.
        return (keysDown & mask) != 0;
    }

    // a key of the mask was let go since the last frame
    boolean isReleased(int mask) {
        return (frameUp & mask) != 0;
    }

    static boolean isReady() {
        // True when any key at all was hit since the last frame.
        return frameHit != 0;
    }

    // a key still down from before is not taken as new; the car (Hero state 28) never clears the lock
    private void lockInput() {
        // Clearing every mask, including the snapshot the current tick is reading, makes isHeld
        // and isPressed false for the rest of this frame as well.
        inputLocked = mode != 2;
        synchronized (DIGIT_BITS) {
            keysDown = keysHit = keysUp = frameHit = frameUp = 0;
        }
    }

    // ---- screens and levels ----

    private void showTitle() {
        state = 0;
        soundPlayer.queueMenu();
    }

    private void drawTitle(Graphics g) {
        g.setColor(0, 0, 60);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.drawString("Adventures of Tin II", screenWidth / 2, screenHeight / 3, Graphics.TOP | Graphics.HCENTER);
        g.drawString("5 / FIRE: start", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Sounds are stopped before loading so that nothing plays on into the new level.
     */
    void startLevel() {
        soundPlayer.stopAll();
        // Level n is read from the resource /leveln.txt, for example /level2.txt.
        loadLevel(readText("/level" + currentLevel + ".txt"));
    }

    // first line the mode, then one line per map row
    void loadLevel(String text) {
        Vector lines = splitLines(text);
        // The first non-blank line must be an integer; parseInt throws on anything else.
        mode = Integer.parseInt((String) lines.elementAt(0));
        int cols = 0;
        for (int i = 1; i < lines.size(); i++) {
            // The widest row sets the width of the grid.
            cols = Math.max(cols, ((String) lines.elementAt(i)).length());
        }
        tileMap = new char[lines.size() - 1][cols];
        int startCol = 0, startRow = 0;
        for (int r = 0; r < tileMap.length; r++) {
            String line = (String) lines.elementAt(r + 1);
            for (int c = 0; c < cols; c++) {
                // Short rows are padded with '.' cells so that every row has the same length. cell
                // relies on this when it checks columns against the length of row 0.
                tileMap[r][c] = c < line.length() ? line.charAt(c) : '.';
                // The '@' start marker is replaced with '.' so it is neither drawn nor tested as a
                // tile.
                if (tileMap[r][c] == '@') {
                    startCol = c;
                    startRow = r;
                    tileMap[r][c] = '.';
                }
                else if (tileMap[r][c] == '+') {
                    targetCol = c;
                    targetRow = r;
                }
            }
        }
        Hero.loadImages();
        Enemy.loadImages();
        elements.removeAllElements();
        enemies.removeAllElements();
        health = 100;
        isDead = false;
        safe = false;
        nextState = 0;
        fallHeight = 0;
        velocityX = 0;
        playFrames = 0;
        trailHidden = false;
        gateReached = false;
        gateStopped = false;
        checkpointReached = false;
        // Dropping the puzzle grid makes openPuzzle read pipes.txt again in the new level.
        pipes = null;
        // Mode 2 starts the view at the bottom of the map: offsetY is the map height minus the
        // screen height, and the level is done once offsetY reaches 0.
        if (mode == 2) {
            heroRow = screenHeight - 64;
            scrollX = 0;
            offsetY = tileMap.length * tileSize - screenHeight;
            hero = new Hero(startCol * tileSize, heroRow, 30, 56, 1, true, this);
            hero.widthInset = 6;
        }
        else {
            // Outside mode 2 the hero is created at 0,0 and placed through his map position: 3
            // pixels into the start column, with his feet on the bottom of the start row. A start
            // in column 2 gives heroWorldX = 2*24+3 = 51.
            hero = new Hero(0, 0, 18, 54, 1, false, this);
            heroRow = screenHeight / 2 - 30;
            cameraX = (screenWidth >> 1) - hero.width;
            heroWorldX = startCol * tileSize + 3;
            heroWorldY = (startRow + 1) * tileSize - hero.height;
            placeHero();
        }
        // This runs after the camera is set, so the elements get screen positions that match the
        // first frame.
        for (int r = 0; r < tileMap.length; r++) {
            for (int c = 0; c < cols; c++) {
                char ch = tileMap[r][c];
                if (ch >= 'a' && ch <= 'm') {
                    // Letters 'a'..'m' become element types 0..12. The cell keeps its letter, so
                    // an 'a' cell stays solid for collisions.
                    addElement(makeElement(ch - 'a', c * tileSize - scrollX, r * tileSize - offsetY, c, r));
                }
            }
        }
        // Flags are worked out before play begins, and lockInput keeps a key still held from the
        // title out of the first frames.
        findFlags();
        state = 1;
        lockInput();
    }

    /**
     * Each type takes the four ELEMENT_INFO values starting at type*4; type 3, for example, reads
     * indexes 12 to 15.
     */
    private Element makeElement(int type, int x, int y, int col, int row) {
        return new Element(x, y, ELEMENT_INFO[type * 4], ELEMENT_INFO[type * 4 + 1], ELEMENT_INFO[type * 4 + 2],
            ELEMENT_INFO[type * 4 + 3], false, type, col, row, this);
    }

    /**
     * In state 18 playFrame counts 48 frames before it calls nextLevel.
     */
    private void levelComplete() {
        state = 18;
        safe = true;
        animFrame = 0;
        soundPlayer.queueLevelUp();
    }

    private void nextLevel() {
        if (currentLevel < LAST_LEVEL) {
            currentLevel++;
            startLevel();
        }
        else {
            showTitle();
        }
    }

    /**
     * Each byte becomes one char with the same code. If the resource is missing,
     * getResourceAsStream returns null; the exception that follows is logged and whatever was
     * read, possibly nothing, is returned.
     */
    private String readText(String name) {
        StringBuffer text = new StringBuffer();
        try {
            InputStream in = getClass().getResourceAsStream(name);
            int b;
            while ((b = in.read()) != -1) {
                text.append((char) b);
            }
            in.close();
        }
        catch (Exception e) {
            System.out.println("err in readText " + name + ">>" + e);
        }
        return text.toString();
    }

    private static Vector splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        // The loop runs to i == length so that a final line without a newline is still kept.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                // trim also strips the '\r' of CRLF files. Blank lines are skipped, so they never
                // count as map rows.
                String line = text.substring(start, i).trim();
                if (line.length() > 0) {
                    lines.addElement(line);
                }
                start = i + 1;
            }
        }
        return lines;
    }

    // ---- play ----

    private void playFrame(Graphics g) {
        playing = state == 1;
        int oldScrollX = scrollX, oldOffsetY = offsetY;
        // Kept so that heroActions can tell the first frame of Hero state 23 from the frames after
        // it.
        int oldHeroState = hero.state;
        hero.update();
        if (mode == 2) {
            // The hero's vertical move becomes a camera move: if update lifts him 3 pixels above
            // heroRow, offsetY drops by 3 and he is put back on his row.
            offsetY += hero.yPos - heroRow;
            hero.yPos = heroRow;
        }
        else {
            moveHero();
            heroActions(oldHeroState);
            findFlags();
        }
        // Camera change over this frame. Elements and enemies are moved against it so they stay
        // fixed on the map.
        int dx = scrollX - oldScrollX, dy = offsetY - oldOffsetY;
        scrolling = dx != 0 || dy != 0;
        groundY = tileMap.length * tileSize - offsetY;
        targetX = targetCol * tileSize - scrollX;
        targetY = targetRow * tileSize - offsetY;
        for (int i = 0; i < elements.size(); i++) {
            Element e = (Element) elements.elementAt(i);
            e.posX -= dx;
            e.posY -= dy;
        }
        // In mode 2 enemies are not shifted with the camera.
        if (mode != 2) {
            for (int i = 0; i < enemies.size(); i++) {
                Enemy e = (Enemy) enemies.elementAt(i);
                e.posX -= dx;
                e.posY -= dy;
            }
        }
        if (state == 1) {
            playFrames++;
        }
        // Spawning runs after the camera has settled, so new enemies get this frame's scroll.
        spawnEnemies();

        drawMap(g);
        for (int i = 0; i < elements.size(); i++) {
            ((Element) elements.elementAt(i)).drawElement(g);
        }
        // Drawing the enemies can change health; a rise in health queues the power-up sound.
        int healthBefore = health;
        for (int i = 0; i < enemies.size(); i++) {
            ((Enemy) enemies.elementAt(i)).render(g);
        }
        if (health > healthBefore) {
            soundPlayer.queuePowerUp();
        }
        // Walking backwards lets removal go on without skipping entries. Elements appended here
        // sit past the index and are not checked until the next frame.
        for (int i = elements.size() - 1; i >= 0; i--) {
            Element e = (Element) elements.elementAt(i);
            if (e.finished) {
                elements.removeElementAt(i);
                // A finished type 0 element is replaced by a type 1 element 9 pixels left and 14
                // up and a type 2 element on the same spot, both keeping its grid cell.
                if (e.elementType == 0) {
                    addElement(makeElement(1, e.posX - 9, e.posY - 14, e.gridCol, e.gridRow));
                    addElement(makeElement(2, e.posX, e.posY, e.gridCol, e.gridRow));
                }
            }
        }
        // Dead enemies are removed only after this frame has drawn them.
        for (int i = enemies.size() - 1; i >= 0; i--) {
            if (((Enemy) enemies.elementAt(i)).dead) {
                enemies.removeElementAt(i);
            }
        }
        hero.draw(g);
        drawHud(g);

        isDead = health <= 0;
        if (state == 1) {
            if (mode == 2) {
                if (isDead) {
                    state = 9;
                    animFrame = 0;
                    animLength = 48;
                }
                else if (offsetY <= 0) {
                    levelComplete();
                }
            }
            else if (nextState == 6 || (isDead && onGround)) {
                state = 6;
                nextState = 0;
                hero.state = 5;
                hero.frame = 0;
            }
            else if (cellAt(heroWorldX + hero.width / 2, heroWorldY + hero.height - 1) == '*') {
                levelComplete();
            }
        }
        else if (state == 18 && ++animFrame >= 48) {
            nextLevel();
        }
    }

    // the hero's moves become camera moves; he is pushed out of solid cells
    private void moveHero() {
        // The move is clamped to 5 pixels either way (8 becomes 5, -7 becomes -5) and dropped when
        // a wall is on that side.
        playerSpeed = velocityX < -5 ? -5 : velocityX > 5 ? 5 : velocityX;
        if ((playerSpeed < 0 && blockedLeft) || (playerSpeed > 0 && blockedRight)) {
            playerSpeed = 0;
        }
        // hero.update moved the hero in screen space away from cameraX and heroRow; adding the
        // camera turns that into a target in map pixels.
        int toX = scrollX + hero.xPos + playerSpeed, toY = offsetY + hero.yPos;
        int w = hero.width, h = hero.height;
        // across, then up or down, then across again for what a wall held back (climbing onto an edge)
        moveAcross(toX);
        // Vertical movement goes one pixel at a time and stops at the first pixel that would
        // overlap a solid cell.
        int step = toY > heroWorldY ? 1 : -1;
        while (heroWorldY != toY) {
            if (solidBox(heroWorldX, heroWorldY + step, w, h)) {
                break;
            }
            // feet onto the top of a bar or a rope, unless climbing the rope
            if (step > 0 && hero.state != 21 && onPlatform()) {
                break;
            }
            heroWorldY += step;
        }
        // The second pass lets a sideways move blocked at the old height finish at the new height.
        moveAcross(toX);
        velocityX = 0;
        placeHero();
    }

    /**
     * Moves one pixel at a time and stops at the last pixel before the box would overlap a solid
     * cell. When toX already equals heroWorldX, nothing happens.
     */
    private void moveAcross(int toX) {
        int step = toX > heroWorldX ? 1 : -1;
        while (heroWorldX != toX && !solidBox(heroWorldX + step, heroWorldY, hero.width, hero.height)) {
            heroWorldX += step;
        }
    }

    // the hero stays at his screen point, the camera follows his world position
    private void placeHero() {
        // The camera follows the hero: with heroWorldX 300 and cameraX 102, scrollX becomes 198.
        scrollX = heroWorldX - cameraX;
        offsetY = heroWorldY - heroRow;
        hero.xPos = cameraX;
        hero.yPos = heroRow;
    }

    // hero states that the map starts or ends
    private void heroActions(int oldHeroState) {
        int w = hero.width, cx = heroWorldX + w / 2, feet = heroWorldY + hero.height;
        // A '=' cell at hand height, 8 pixels below the top of the hero.
        if (cellAt(cx, heroWorldY + 8) == '=') {
            if (hero.state == 2 || hero.state == 3) {
                hero.state = 29;
                keyIndex = randomBetween(1, 9);
            }
            // Snaps the hands, 8 pixels below the top, onto the top of the bar's cell: heroWorldY
            // 100 gives floorDiv(108) = 4, so heroWorldY becomes 96 - 8 = 88.
            if (hero.state == 22 || hero.state == 27 || hero.state == 29) {
                // hands on the bar
                heroWorldY = floorDiv(heroWorldY + 8) * tileSize - 8;
            }
        }
        // This applies only in state 30 with nothing under the feet and no rope at the hands.
        if (hero.state == 30 && !solidBelow() && cellAt(cx, heroWorldY + 8) != '|') {
            // a crouching hero climbs down to hang from the edge he leaves
            int col = floorDiv(hero.facing > 0 ? heroWorldX - 4 : heroWorldX + w + 3), row = floorDiv(feet);
            // The cell beside the feet on the side the hero faces away from must be solid, with an
            // open cell above it.
            if (isEdge(col, row)) {
                // The hang point sits against the outer side of that cell, on its top row, and the
                // hero turns to face it.
                hangX = hero.facing > 0 ? (col + 1) * tileSize : col * tileSize - w;
                hangY = row * tileSize;
                hero.facing = (byte) -hero.facing;
                checkpointReached = true;
                hero.state = 25;
                hero.frame = 4;
            }
        }
        // Hero state 23 acts on the cell under his feet only on its first frame, and lasts while
        // fire is held.
        if (hero.state == 23) {
            char c = cellAt(cx, feet - 1);
            if (oldHeroState != 23) {
                if (c == '!') {
                    trailHidden = !trailHidden;
                }
                else if (c == '%' && !gateStopped) {
                    openPuzzle();
                }
            }
            else if (!isPressed(256)) {
                hero.state = 0;
            }
        }
        placeHero();
    }

    /**
     * Checks the cells one pixel below both bottom corners of the hero, or a platform under his
     * feet.
     */
    private boolean solidBelow() {
        int feet = heroWorldY + hero.height;
        return isSolid(cellAt(heroWorldX, feet)) || isSolid(cellAt(heroWorldX + hero.width - 1, feet)) || onPlatform();
    }

    // the feet stand on the top of a bar or of a rope
    private boolean onPlatform() {
        // The feet must lie exactly on a cell boundary, so a hero between rows is never standing
        // on a bar or rope.
        int feet = heroWorldY + hero.height;
        return feet % tileSize == 0 && (isPlatform(heroWorldX, feet) || isPlatform(heroWorldX + hero.width - 1, feet));
    }

    // the hero's flags, from his world box
    private void findFlags() {
        // Mode 2 uses no map collisions, so the flags keep their last values.
        if (mode == 2) {
            return;
        }
        int w = hero.width, h = hero.height, cx = heroWorldX + w / 2, feet = heroWorldY + h, hands = heroWorldY + 8;
        onGround = solidBelow();
        blockedLeft = solidBox(heroWorldX - 1, heroWorldY, 1, h);
        blockedRight = solidBox(heroWorldX + w, heroWorldY, 1, h);
        // The rope test samples the middle column every 8 pixels from the head down, plus the
        // pixel just above the feet.
        touchingRope = cellAt(cx, feet - 1) == '|';
        for (int y = heroWorldY; y < feet; y += 8) {
            touchingRope |= cellAt(cx, y) == '|';
        }
        holdingRope = cellAt(cx, hands) == '|';
        // With cx 110, column 4 gives 96 + 12 - w/2, a map x whose box is centered on that column,
        // less scrollX.
        savedX = floorDiv(cx) * tileSize + tileSize / 2 - w / 2 - scrollX;
        boolean standsOnRope = feet % tileSize == 0 && isRopeTop(cx, feet);
        gripping = standsOnRope || isRopeTop(cx, hands);
        // With hands at y 100 (row 4, top at 96) and feet at 146, carryStep is 50.
        carryStep = standsOnRope ? 0 : feet - floorDiv(hands) * tileSize;
        onLedge = cellAt(cx, hands) == '=';
        char c = cellAt(cx, feet - 1);
        interactPressed = c == '!' || c == '%';
        // In states 6 and 7 the direction comes from the right bits 4 or 2, then the left bits 64
        // or 128, then the facing; an edge is looked for at y + 12, just past the hero's side.
        if (hero.state == 6 || hero.state == 7) {
            // an edge in front within reach of the hands
            int dir = isPressed(4 | 2) ? 1 : isPressed(64 | 128) ? -1 : hero.facing;
            int col = floorDiv(dir > 0 ? heroWorldX + w + 3 : heroWorldX - 4), row = floorDiv(heroWorldY + 12);
            checkpointReached = isEdge(col, row);
            hangX = dir > 0 ? col * tileSize - w : (col + 1) * tileSize;
            hangY = row * tileSize;
        }
        else if (hero.state != 8 && hero.state != 24 && hero.state != 25) {
            checkpointReached = false;
        }
        checkpointX = hangX - scrollX;
        checkpointY = hangY - offsetY;
    }

    /**
     * A solid cell with an open cell above it, that is an edge the hero can hang from or step off.
     */
    private boolean isEdge(int col, int row) {
        return isSolid(cell(col, row)) && !isSolid(cell(col, row - 1));
    }

    /**
     * The top cell of a rope, so a rope can be stood on only at its top.
     */
    private boolean isRopeTop(int x, int y) {
        return cellAt(x, y) == '|' && cellAt(x, y - tileSize) != '|';
    }

    private boolean isPlatform(int x, int y) {
        return cellAt(x, y) == '=' || isRopeTop(x, y);
    }

    /**
     * Tests every cell the box touches, with the right and bottom edges inclusive: x 23 with w 2
     * covers columns 0 and 1.
     */
    private boolean solidBox(int x, int y, int w, int h) {
        for (int r = floorDiv(y); r <= floorDiv(y + h - 1); r++) {
            for (int c = floorDiv(x); c <= floorDiv(x + w - 1); c++) {
                if (isSolid(cell(c, r))) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean isSolid(char c) {
        return c == '#' || c == 'a';
    }

    // cells outside the map count as solid
    char cell(int col, int row) {
        // Cells outside the map count as '#', so the hero can never move off the map. The width
        // test uses row 0, which loadLevel pads every row to match.
        if (row < 0 || row >= tileMap.length || col < 0 || col >= tileMap[0].length) {
            return '#';
        }
        return tileMap[row][col];
    }

    char cellAt(int x, int y) {
        return cell(floorDiv(x), floorDiv(y));
    }

    /**
     * Rounds toward minus infinity so that negative pixels fall in negative cells: -1 and -24 give
     * -1, and -25 gives -2.
     */
    private int floorDiv(int v) {
        return v >= 0 ? v / tileSize : (v + 1) / tileSize - 1;
    }

    // every A..Q cell inside the view becomes its Enemy
    private void spawnEnemies() {
        // The scan reaches one cell past each edge of the view, so enemies appear just before they
        // scroll in.
        int c1 = Math.min(tileMap[0].length - 1, floorDiv(scrollX + screenWidth) + 1);
        int r1 = Math.min(tileMap.length - 1, floorDiv(offsetY + screenHeight) + 1);
        for (int r = Math.max(0, floorDiv(offsetY) - 1); r <= r1; r++) {
            for (int c = Math.max(0, floorDiv(scrollX) - 1); c <= c1; c++) {
                char ch = tileMap[r][c];
                if (ch >= 'A' && ch <= 'Q') {
                    int type = ch - 'A';
                    // Type 12 ('M') spans the whole map width starting at the map's left edge; its
                    // table width is unused.
                    int x = type == 12 ? -scrollX : c * tileSize - scrollX;
                    int w = type == 12 ? tileMap[0].length * tileSize : ENEMY_INFO[type * 4];
                    Enemy e = new Enemy(x, r * tileSize - offsetY, w, ENEMY_INFO[type * 4 + 1], -1, 1, type,
                        ENEMY_INFO[type * 4 + 2], ENEMY_INFO[type * 4 + 3], this, c, r, ch);
                    if (type == 7 || type == 8 || type == 10) {
                        e.speedY = ROAD_SPEED;
                    }
                    enemies.addElement(e);
                    // Clearing the cell means each letter spawns its enemy only once.
                    tileMap[r][c] = '.';
                }
            }
        }
    }

    // a falling enemy breaks on a solid cell
    void handleEnemy(Enemy e) {
        // Tests the map cell just below the middle of the enemy's bottom edge.
        if (isSolid(cellAt(e.posX + scrollX + e.width / 2, e.posY + offsetY + e.height))) {
            e.hit = true;
        }
    }

    void addElement(Element e) {
        elements.addElement(e);
    }

    // seconds of play since the level (re)started
    int stageTime() {
        // 500 frames give 500*60/1000 = 30 seconds.
        return playFrames * FRAME_MS / 1000;
    }

    static int randomBetween(int a, int b) {
        // Both ends are included: randomBetween(1, 9) returns 1 + nextInt(9), a value from 1 to 9.
        return a + random.nextInt(b - a + 1);
    }

    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Boxes that only touch along an edge do not count as intersecting.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // the box overlaps the screen widened by one tile on each side
    boolean inView(int x, int y, int w, int h) {
        return intersects(x, y, w, h, -tileSize, -tileSize, screenWidth + 2 * tileSize, screenHeight + 2 * tileSize);
    }

    void drawSprite(Graphics g, int x, int y, Image image, int sx, int sy, int w, int h) {
        g.drawRegion(image, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The background color depends on the mode; only the cells inside the view are drawn.
     */
    private void drawMap(Graphics g) {
        if (mode == 2) {
            g.setColor(90, 90, 90);
        }
        else {
            g.setColor(20, 20, 40);
        }
        g.fillRect(0, 0, screenWidth, screenHeight);
        int c1 = Math.min(tileMap[0].length - 1, floorDiv(scrollX + screenWidth));
        int r1 = Math.min(tileMap.length - 1, floorDiv(offsetY + screenHeight));
        for (int r = Math.max(0, floorDiv(offsetY)); r <= r1; r++) {
            for (int c = Math.max(0, floorDiv(scrollX)); c <= c1; c++) {
                int x = c * tileSize - scrollX, y = r * tileSize - offsetY;
                switch (tileMap[r][c]) {
                    case '#':
                        if (mode == 2) {
                            g.setColor(40, 130, 40);
                        }
                        else {
                            g.setColor(120, 100, 80);
                        }
                        g.fillRect(x, y, tileSize, tileSize);
                        break;
                    case '|':
                        g.setColor(200, 180, 120);
                        g.fillRect(x + tileSize / 2 - 1, y, 3, tileSize);
                        break;
                    case '=':
                        g.setColor(180, 180, 200);
                        g.fillRect(x, y, tileSize, 3);
                        break;
                    case '*':
                        g.setColor(0, 200, 0);
                        // The '*' marker is drawn two cells tall, starting one cell above its own
                        // cell.
                        g.fillRect(x + 2, y - tileSize, tileSize - 4, 2 * tileSize);
                        break;
                    case '!':
                        g.setColor(trailHidden ? 0 : 255, trailHidden ? 255 : 0, 0);
                        g.fillRect(x + 10, y + 8, 4, 16);
                        break;
                    case '%':
                        g.setColor(gateStopped ? 0 : 255, 160, 255);
                        g.fillArc(x + 4, y + 4, 16, 16, 0, 360);
                        break;
                }
            }
        }
    }

    private void drawHud(Graphics g) {
        g.setColor(255, 255, 255);
        // Health below 0 is shown as 0.
        g.drawString("HP " + Math.max(0, health) + "  LV " + currentLevel, 2, 2, Graphics.TOP | Graphics.LEFT);
        if (hero.state == 29) {
            g.setColor(255, 255, 0);
            g.drawString("" + keyIndex, hero.xPos + hero.width / 2, hero.yPos - 20, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---- pipe puzzle ----

    private void openPuzzle() {
        // The grid is built from pipes.txt once per level, so rotations stay in place if the
        // puzzle is opened again.
        PipeNode.loadImages();
        if (pipes == null) {
            Vector lines = splitLines(readText("/pipes.txt"));
            // Each row of pipes.txt is a string of digit pipe types; the first row sets the column
            // count.
            int rows = lines.size(), cols = ((String) lines.elementAt(0)).length();
            pipes = new PipeNode[rows][cols];
            // The 28-pixel cells are centered on the screen: 5 columns on a 240-pixel screen start
            // at x (240-140)/2 = 50.
            int x0 = (screenWidth - cols * 28) / 2, y0 = (screenHeight - rows * 28) / 2;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    pipes[r][c] = new PipeNode(x0 + c * 28, y0 + r * 28, ((String) lines.elementAt(r)).charAt(c) - '0');
                }
            }
        }
        state = 4;
        pipes[markRow][markCol].marked = true;
        // Water is traced once straight away, so the current flow shows on the first puzzle frame.
        runWater();
    }

    private void puzzleFrame(Graphics g) {
        int row = markRow, col = markCol;
        // At most one cursor move per frame, with up, then down, then left, then right taking
        // priority; a move that would leave the grid is ignored.
        if (isHeld(1)) {
            row--;
        }
        else if (isHeld(16)) {
            row++;
        }
        else if (isHeld(64)) {
            col--;
        }
        else if (isHeld(4)) {
            col++;
        }
        if (row >= 0 && row < pipes.length && col >= 0 && col < pipes[0].length) {
            pipes[markRow][markCol].marked = false;
            markRow = row;
            markCol = col;
            pipes[row][col].marked = true;
        }
        if (isHeld(256)) {
            PipeNode node = pipes[markRow][markCol];
            // Fire turns the pipe under the cursor a quarter turn, and the water is traced again
            // at once.
            node.pipeType = PIPE_TURN[node.pipeType];
            // On success play resumes with the hero back in state 0, and lockInput keeps the fire
            // key from acting again in the level.
            if (runWater()) {
                gateStopped = true;
                state = 1;
                hero.state = 0;
                lockInput();
            }
        }
        g.drawImage(PipeNode.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int r = 0; r < pipes.length; r++) {
            for (int c = 0; c < pipes[0].length; c++) {
                PipeNode node = pipes[r][c];
                node.drawNode(g);
                if (node.marked) {
                    g.setColor(255, 255, 0);
                    g.drawRect(node.posX, node.posY, 27, 27);
                }
            }
        }
    }

    // water runs from the left edge into the top-left cell and on through every pipe whose openings meet;
    // true when it leaves the bottom-right cell through its right edge
    boolean runWater() {
        // Every trace starts from dry cells, so water from an older layout never lingers.
        for (int r = 0; r < pipes.length; r++) {
            for (int c = 0; c < pipes[0].length; c++) {
                PipeNode node = pipes[r][c];
                node.watered = false;
                node.fromRow = node.fromCol = node.toRow = node.toCol = -1;
            }
        }
        // Water enters cell (0,0) through its left side (bit 8), coming from the column before the
        // grid.
        int r = 0, c = 0, fromRow = 0, fromCol = -1, in = 8;
        while (r >= 0 && r < pipes.length && c >= 0 && c < pipes[0].length) {
            PipeNode node = pipes[r][c];
            int open = PIPE_OPENINGS[node.pipeType];
            // The trace stops when the cell has no opening on the entry side, or when it loops
            // back into a cell it already filled.
            if ((open & in) == 0 || node.watered) {
                return false;
            }
            // The exit is the other opening. The next cell is then entered from the opposite side:
            // an exit up (1) enters the next cell from below (4), and an exit right (2) enters it
            // from the left (8).
            int out = open & ~in;
            node.watered = true;
            node.fromRow = fromRow;
            node.fromCol = fromCol;
            node.toRow = r + (out == 4 ? 1 : out == 1 ? -1 : 0);
            node.toCol = c + (out == 2 ? 1 : out == 8 ? -1 : 0);
            fromRow = r;
            fromCol = c;
            r = node.toRow;
            c = node.toCol;
            in = out == 1 ? 4 : out == 4 ? 1 : out == 2 ? 8 : 2;
        }
        // In a 1x2 grid of two type 9 pipes, water leaves (0,1) to the right, c becomes 2, the
        // number of columns, and the result is true.
        return r == pipes.length - 1 && c == pipes[0].length;
    }
}
