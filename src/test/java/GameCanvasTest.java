/*
 * Exercises GameCanvas through its public fields and key callbacks, without checking any drawing.
 * Each test loads a level (a leading digit line, then rows of map characters with '#' walls and
 * '@' the hero), feeds MIDP digit keys, and advances frames by calling tick directly. The helpers
 * turn digits into key codes and screen positions into map pixels, measured in 24-pixel cells. A
 * fresh canvas is built for every test, but fields read through the class name are static and
 * outlive it, so tests that depend on the level number set currentLevel first. Time is counted in
 * frames, and 48 frames is the wait the tests use for a level transition to finish.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Drives GameCanvas frame by frame with phone keys, on MicroEmulator's headless device (176x220).
public class GameCanvasTest {
    GameCanvas game;

    @BeforeClass
    public static void phone() {
        // Runs once for the whole class, before any GameCanvas is built, so the Canvas subclass
        // has an emulated device behind it.
        org.microemu.app.Headless.main(new String[0]);
    }

    @Before
    public void canvas() {
        game = new GameCanvas();
    }

    void play(String map) {
        game.loadLevel(map);
        // The extra tick clears the input lock that loadLevel leaves on (see the locked-input
        // test); without it the first key pressed after play would be dropped.
        game.tick();
    }

    void down(int digit) {
        // KEY_NUM0 to KEY_NUM9 are consecutive codes in MIDP, so adding the digit gives that key:
        // 6 gives KEY_NUM6.
        game.keyPressed(Canvas.KEY_NUM0 + digit);
    }

    void up(int digit) {
        game.keyReleased(Canvas.KEY_NUM0 + digit);
    }

    void tap(int digit) {
        // Press and release both land before the same tick, so the frame sees a key that is
        // already up; the tests rely on the game still acting on it, as tap(5) does on the title.
        down(digit);
        up(digit);
        game.tick();
    }

    void ticks(int n) {
        for (int i = 0; i < n; i++) {
            game.tick();
        }
    }

    int heroX() {
        // hero.xPos is a screen position; adding scrollX gives the map x, comparable with
        // multiples of 24.
        return game.scrollX + game.hero.xPos;
    }

    int feet() {
        // Bottom edge of the hero in map pixels, with y growing downward: when he stands on cell
        // row k, feet() equals k*24.
        return game.offsetY + game.hero.yPos + game.hero.height;
    }

    // ---- keys, run, jump, fall, crouch ----

    @Test
    public void titleStartsLevelOneWhereHoldingRightRunsUpToTheStep() {
        // State 0 is the title; tapping 5 starts play (state 1) on level 1.
        assertEquals(0, game.state);
        tap(5);
        assertEquals(1, game.state);
        assertEquals(1, GameCanvas.currentLevel);
        game.tick();
        int x = heroX();
        // Holding 6 for a single frame changes only his facing, so his x stays the same.
        down(6);
        game.tick();
        assertEquals("a tap only turns", x, heroX());
        ticks(30);
        assertTrue(GameCanvas.blockedRight);
        // After 30 frames his right edge rests on the left side of column 7: 7*24 = 168 pixels.
        assertEquals("the step stops him", 7 * 24, heroX() + game.hero.width);
        assertTrue(game.scrollX > 0);
        // Tapping 2 while 6 is still held gives the long jump that clears the step.
        tap(2);
        ticks(6);
        assertTrue("up while running long-jumps onto the step", heroX() > 7 * 24);
    }

    @Test
    public void keysAreHitHeldAndReleasedOnFrameEdges() {
        game.tick();
        down(6);
        game.tick();
        // Digit 6 sets bit 4. isHeld and isReady are true only on the frame right after the press,
        // isPressed while the key is down, and isReleased only on the frame after the release.
        assertTrue(game.isHeld(4) && game.isPressed(4) && GameCanvas.isReady());
        game.tick();
        assertTrue(!game.isHeld(4) && game.isPressed(4) && !GameCanvas.isReady());
        up(6);
        game.tick();
        assertTrue(game.isReleased(4) && !game.isPressed(4));
        game.tick();
        assertFalse(game.isReleased(4));
        // The key code for the LEFT game action sets bit 64, so arrow keys work beside the digits.
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        assertTrue("arrows come through game actions", game.isPressed(64));
    }

    @Test
    public void inPlayAKeyIsIgnoredWhileInputIsLocked() {
        // loadLevel with no tick after it: a key pressed now is dropped until the first frame
        // unlocks input.
        game.loadLevel("1\n#####\n#@..#\n#####");
        down(6);
        assertFalse(game.isPressed(4));
        game.tick();
        assertFalse(GameCanvas.inputLocked);
        down(6);
        assertTrue(game.isPressed(4));
    }

    @Test
    public void upJumpsHigherWhenHeldAndLandsAgain() {
        play("1\n######\n#....#\n#....#\n#....#\n#....#\n#.@..#\n######");
        // The hero stands on row 5, so the floor is row 6 and feet() starts at 144.
        int ground = feet();
        tap(2);
        int tapped = jumpTop();
        assertEquals(ground, feet());
        assertTrue(GameCanvas.onGround);
        assertEquals(0, game.hero.state);
        down(2);
        int held = jumpTop();
        // Smaller y is higher: a tap must lift the feet at least one cell, and holding 2 lifts
        // them further still.
        assertTrue(tapped <= ground - 24);
        assertTrue(held < tapped);
    }

    // the highest point of the feet until he stands again
    int jumpTop() {
        // Math.min keeps the peak because y grows downward; 30 frames is the budget the tests give
        // a jump to land.
        int top = feet();
        for (int i = 0; i < 30; i++) {
            game.tick();
            top = Math.min(top, feet());
        }
        return top;
    }

    @Test
    public void aLongFallCostsHealthAShortOneDoesNot() {
        // The hero starts on a one-cell ledge at row 4, with seven '##....#' shaft rows below it,
        // so walking right drops him seven cells to the floor.
        String drop = "1\n#######\n#.....#\n#.....#\n#.....#\n#@....#\n##....#\n##....#\n##....#\n##....#\n##....#\n##....#\n##....#\n#######";
        // Removing five of the seven shaft rows leaves a drop of two cells, which must cost no
        // health.
        play(drop.replace("##....#\n##....#\n##....#\n##....#\n##....#\n", ""));
        down(6);
        ticks(20);
        assertEquals("a fall of two cells", 100, game.health);
        play(drop);
        down(6);
        ticks(50);
        assertTrue(GameCanvas.onGround);
        assertTrue("a fall of seven cells", game.health < 100);
    }

    @Test
    public void eightCrouchesAndCrouchWalks() {
        play("1\n######\n#....#\n#....#\n#....#\n#@...#\n######");
        tap(8);
        // Tapping 8 puts the hero in state 30, and walking with 6 keeps that state while x grows.
        assertEquals(30, game.hero.state);
        int x = heroX();
        down(6);
        ticks(3);
        assertTrue(heroX() > x);
        assertEquals(30, game.hero.state);
    }

    @Test
    public void threeLongJumpsForward() {
        play("1\n#########\n#.......#\n#.......#\n#.......#\n#@......#\n#########");
        int x = heroX(), ground = feet();
        // Tapping 3 leaves the ground within two frames, then lands on the same floor within 15
        // more and more than one cell further on.
        tap(3);
        ticks(2);
        assertTrue(feet() < ground);
        ticks(15);
        assertEquals(ground, feet());
        assertTrue(heroX() > x + 24);
    }

    // ---- ropes, bars, edges ----

    @Test
    public void upAtARopeClimbsItOntoTheLedgeAndDownClimbsBack() {
        // Column 3 holds a rope on rows 4 to 6, beside a block filling columns 4 and 5 on those
        // rows, whose top is at 4*24 = 96.
        play("1\n######\n#....#\n#....#\n#....#\n#..|##\n#..|##\n#@.|##\n######");
        down(6);
        // Walks right until the rope flag is set; the loop has no frame limit.
        while (!GameCanvas.touchingRope) {
            game.tick();
        }
        up(6);
        ticks(3);
        // Holding 2 at the rope gives state 21; after 30 frames he stands (state 0) on the rope's
        // top.
        down(2);
        ticks(2);
        assertEquals(21, game.hero.state);
        ticks(30);
        assertEquals(0, game.hero.state);
        assertEquals("stands on the rope's top", 4 * 24, feet());
        up(2);
        // Releasing 2 and walking right for 10 frames carries him onto the block.
        down(6);
        ticks(10);
        up(6);
        assertTrue(GameCanvas.onGround);
        assertEquals("on the ledge", 4 * 24, feet());
        assertTrue(heroX() >= 4 * 24);
    }

    @Test
    public void aJumpUnderABarHangsAndTheShownDigitClimbsOnIt() {
        String map = "1\n######\n#....#\n#....#\n#....#\n#....#\n#....#\n#.=..#\n#....#\n#.@..#\n######";
        // The bar '=' is on row 6 above the hero on row 8; a jump under it ends in state 29.
        play(map);
        tap(2);
        ticks(3);
        assertEquals(29, game.hero.state);
        // keyIndex is the digit the game shows; tapping it leaves him standing with his feet at
        // the bar row's top, 6*24.
        tap(game.keyIndex);
        ticks(20);
        assertEquals(0, game.hero.state);
        assertEquals("stands on the bar", 6 * 24, feet());

        play(map);
        tap(2);
        ticks(3);
        assertEquals(29, game.hero.state);
        // A digit other than the shown one: one more, with 9 wrapping to 1, so 0 is never chosen.
        // He then lands on the floor, whose top is 9*24.
        tap(game.keyIndex == 9 ? 1 : game.keyIndex + 1);
        ticks(20);
        assertEquals("a wrong digit drops him", 9 * 24, feet());
    }

    @Test
    public void climbingFromABarCatchesTheNextAndItsEndDropsHim() {
        // Bars on row 4 span columns 2 to 4, and one on row 6 sits at column 2.
        play("1\n#########\n#.......#\n#.......#\n#.......#\n#.===...#\n#.......#\n#.=.....#\n#.......#\n#.@.....#\n#########");
        tap(2);
        ticks(3);
        tap(game.keyIndex);
        ticks(12);
        assertEquals(22, game.hero.state);
        // feet() minus height is the hero's top; that top plus 8 pixels sits on row 4's top edge,
        // 96.
        assertEquals("hands on the upper bar", 4 * 24, feet() - game.hero.height + 8);
        // Holding 6 on the upper bar gives state 27; after 30 frames he passes the bar's right end
        // at 5*24 and drops to the floor at 9*24.
        down(6);
        ticks(3);
        assertEquals(27, game.hero.state);
        ticks(30);
        up(6);
        assertEquals("off its end, down to the floor", 9 * 24, feet());
        assertTrue(heroX() > 5 * 24);
    }

    @Test
    public void fallingTowardAnEdgeHangsFromItAndUpClimbsOnIt() {
        // Column 5 is solid on rows 6 to 8, so its top is 6*24 and its left face 5*24; the hero
        // starts on row 8, column 3.
        play("1\n#######\n#.....#\n#.....#\n#.....#\n#.....#\n#.....#\n#....##\n#....##\n#..@.##\n#######");
        // A jump with 2 held for three frames, then a drift right into the wall's face, leaves him
        // hanging in state 8; a tap of 2 climbs onto the top.
        tap(2);
        down(2);
        ticks(3);
        up(2);
        down(6);
        ticks(10);
        assertEquals(8, game.hero.state);
        up(6);
        tap(2);
        ticks(6);
        assertEquals(0, game.hero.state);
        assertEquals("on the edge's top", 6 * 24, feet());
        assertTrue(heroX() >= 5 * 24);
    }

    @Test
    public void crouchingOffAnEdgeHangsFromIt() {
        // The floor under the hero's row 3 ends after column 2; crouch-walking right goes past it
        // into state 25, then he hangs in state 8 facing -1, toward the edge on his left.
        play("1\n#######\n#.....#\n#.....#\n#@....#\n###...#\n#.....#\n#.....#\n#.....#\n#######");
        tap(8);
        down(6);
        ticks(12);
        up(6);
        assertEquals(25, game.hero.state);
        ticks(4);
        assertEquals(8, game.hero.state);
        assertEquals(-1, game.hero.facing);
        tap(2);
        ticks(6);
        assertEquals("back on the edge", 4 * 24, feet());
    }

    // ---- hazards ----

    @Test
    public void aSwingingBarrelHurtsButNotACrouchingHero() {
        // A barrel 'e' hangs on row 3 above the hero. Crouched, 60 frames cost nothing once health
        // is read; after a one-frame press of 2, another 60 frames cost health.
        play("1\n########\n#......#\n#......#\n#e.....#\n#@.....#\n########");
        tap(8);
        ticks(20);
        int health = game.health;
        ticks(60);
        assertEquals("crouching under it", health, game.health);
        down(2);
        game.tick();
        up(2);
        ticks(60);
        assertTrue(game.health < health);
    }

    @Test
    public void aDescendingSpiderHurtsOnceWhileItOverlapsTheHero() {
        play("1\n#####\n#...#\n#j..#\n#...#\n#...#\n#...#\n#@..#\n#####");
        // Ticks until the first loss, for at most 40 frames. Over the next 8 frames the further
        // loss must stay within 5, so contact does not drain health every frame.
        for (int i = 0; i < 40 && game.health == 100; i++) {
            game.tick();
        }
        int health = game.health;
        assertTrue("the spider reached him", health < 100);
        ticks(8);
        assertTrue("lost " + (health - game.health) + " more", health - game.health <= 5);
    }

    @Test
    public void theLeverTurnsTheSweepingBeamOff() {
        // The beam 'd' on row 2 kills the hero within 60 frames unless the lever '!' beside him is
        // used.
        String map = "1\n#####\n#...#\n#.d.#\n#...#\n#...#\n#...#\n#...#\n#@!.#\n#####";
        play(map);
        ticks(60);
        assertTrue(GameCanvas.isDead);
        play(map);
        down(6);
        // Walks right until the interact flag rises, then holds 5: state 23 and trailHidden show
        // the beam is off while FIRE is held.
        while (!GameCanvas.interactPressed) {
            game.tick();
        }
        up(6);
        ticks(3);
        down(5);
        game.tick();
        assertEquals(23, game.hero.state);
        assertTrue(game.trailHidden);
        ticks(60);
        assertFalse(GameCanvas.isDead);
        up(5);
        game.tick();
        assertEquals("stands again when FIRE is let go", 0, game.hero.state);
    }

    @Test
    public void aCrumblingPlatformFallsUnderARunningHeroAndLeavesAGap() {
        // tileMap is indexed [row][column], and columns 3 and 4 of row 5 are crumbling cells. The
        // loop waits at most 30 frames for column 3 to become '.', then looks for an element of
        // type 1.
        play("1\n#########\n#.......#\n#.......#\n#.......#\n#@......#\n###aa####\n#.......#\n#########");
        down(6);
        for (int i = 0; i < 30 && game.tileMap[5][3] == 'a'; i++) {
            game.tick();
        }
        assertEquals('.', game.tileMap[5][3]);
        boolean puff = false;
        for (int i = 0; i < game.elements.size(); i++) {
            puff |= ((Element) game.elements.elementAt(i)).elementType == 1;
        }
        assertTrue("a puff where it stood", puff);
    }

    @Test
    public void theColouredBeamsKillOnlyInTheirTimeWindows() {
        // red 6..24 s, green 12..30 s, blue from 18 s
        int[][] kills = { { 6, 6, 0 }, { 6, 7, 1 }, { 6, 23, 1 }, { 6, 24, 0 }, { 7, 12, 0 }, { 7, 13, 1 }, { 7, 29, 1 },
            { 7, 30, 0 }, { 8, 18, 0 }, { 8, 19, 1 } };
        // Each row is {element type, seconds, expected death}, at 17 frames a second. play ticks
        // once, ticks adds seconds*17 - 2, and the tick after addElement adds one, so for 6 s the
        // check falls on frame 102. Each window edge is tested from both sides.
        for (int i = 0; i < kills.length; i++) {
            play("1\n#####\n#...#\n#...#\n#@..#\n#####");
            ticks(kills[i][1] * 17 - 2);
            // The beam element is placed 96 pixels (four cells) above the hero and 10 pixels to
            // his left.
            game.addElement(new Element(game.hero.xPos - 10, game.hero.yPos - 96, 2, 48, 0, 0, false, kills[i][0], 0, 0, game));
            game.tick();
            assertEquals("type " + kills[i][0] + " at " + kills[i][1] + " s", kills[i][2] == 1, GameCanvas.isDead);
        }
    }

    // ---- enemies and water ----

    @Test
    public void aGroundEnemySpawnsInViewHurtsAndComesBackAfterLeavingIt() {
        // Builds a 41-character row: '#', hero, a gap, 'A', dots up to 40 characters, then '#'.
        // The map turns every cell of it to '#' for the top and bottom rows, and '@' and 'A' to
        // '.' for the two open rows.
        StringBuffer row = new StringBuffer("#@.A");
        while (row.length() < 40) {
            row.append('.');
        }
        String wide = row.append('#').toString();
        play("1\n" + wide.replace('@', '#').replace('A', '#').replace('.', '#') + "\n" + wide.replace('@', '.').replace('A', '.') + "\n"
            + wide.replace('@', '.').replace('A', '.') + "\n" + wide + "\n" + wide.replace('@', '#').replace('A', '#').replace('.', '#'));
        // Loading spawns the in-view 'A' as an enemy and clears its cell to '.'.
        assertEquals('.', game.tileMap[3][3]);
        assertEquals(1, game.enemies.size());
        down(6);
        // Walks until his right edge is 6 pixels into column 3; the loop has no frame limit.
        while (heroX() + game.hero.width < 3 * 24 + 6) {
            game.tick();
        }
        up(6);
        ticks(60);
        assertTrue("it hurts", game.health < 100);
        // Running right for 40 more frames leaves the spawn point behind: the enemy is dropped and
        // 'A' is written back.
        down(6);
        ticks(40);
        assertEquals("back in its cell", 'A', game.tileMap[3][3]);
        assertEquals(0, game.enemies.size());
    }

    @Test
    public void aFallingThingBreaksOnTheFloorAndFallsAgain() {
        // 'B' on row 1 falls to the floor at 6*24. Once hit is set its bottom is at or below that,
        // and 5 frames later it is reset above the screen (posY below 0), not dead.
        play("1\n#######\n#...B.#\n#.....#\n#.....#\n#.....#\n#@....#\n#######");
        Enemy thing = (Enemy) game.enemies.elementAt(0);
        while (!thing.hit) {
            game.tick();
        }
        assertTrue(thing.posY + game.offsetY + thing.height >= 6 * 24);
        ticks(5);
        assertFalse(thing.hit);
        assertTrue("from the top again", thing.posY < 0);
        assertFalse(thing.dead);
    }

    static final String WATER = "1\n##########\n#........#\n#..N.....#\n#........#\n#.@.%....#\n##########\n####+#####\n##########\n#M########\n##########";

    @Test
    public void theWaterRisesDropsTheGateAndDrownsTheHero() {
        play(WATER);
        // Element 1 of enemies is the water, type 12.
        Enemy water = (Enemy) game.enemies.elementAt(1);
        assertEquals(12, water.type);
        int top = water.posY;
        ticks(12);
        assertTrue(water.posY < top);
        // Within 12 frames the water rises and gateReached is set; 10 frames later enemies holds a
        // single item.
        assertTrue(game.gateReached);
        ticks(10);
        assertEquals("the gate fell and broke", 1, game.enemies.size());
        // Play runs until the state becomes 9; currentLevel is pinned so the restart after 48
        // frames has a known level, and health is full again.
        while (game.state == 1) {
            game.tick();
        }
        assertEquals(9, game.state);
        GameCanvas.currentLevel = 1;
        ticks(48);
        assertEquals("the level starts again", 1, game.state);
        assertEquals(100, game.health);
    }

    // the turns that solve pipes.txt: marker moves (2 up, 4 left, 6 right, 8 down) and 5 to turn
    static final int[] SOLUTION = { 5, 6, 5, 8, 5, 6, 5, 5, 5, 8, 5, 8, 5, 5, 5, 6, 5 };

    @Test
    public void theValveOpensThePuzzleWhoseSolutionStopsTheWater() {
        play(WATER);
        // Walks right to the interact point, then tapping 5 opens the puzzle (state 4) with the
        // first pipe dry.
        down(6);
        while (!GameCanvas.interactPressed) {
            game.tick();
        }
        up(6);
        ticks(3);
        tap(5);
        assertEquals(4, game.state);
        assertFalse(game.pipes[0][0].watered);
        // Every move but the last keeps the puzzle open. The last returns to play, sets
        // gateStopped and waters pipes[3][3], and the water's posY then stays put.
        for (int i = 0; i < SOLUTION.length; i++) {
            assertEquals(4, game.state);
            tap(SOLUTION[i]);
        }
        assertEquals(1, game.state);
        assertTrue(game.gateStopped);
        assertTrue(game.pipes[3][3].watered);
        assertEquals(0, game.hero.state);
        Enemy water = (Enemy) game.enemies.elementAt(game.enemies.size() - 1);
        int top = water.posY;
        ticks(10);
        assertEquals(top, water.posY);
    }

    @Test
    public void waterFlowsOnlyThroughMatchingJoints() {
        game.loadLevel(WATER);
        // Replaces the grid with a 2x2 one indexed [row][column]. Water reaches [0][1] (type 4),
        // which sends it down (toRow 1). A type 9 at [1][1] does not take it, so runWater returns
        // false; with type 2 it returns true. Setting [0][1] to type 1 turns the flow away, and
        // the rerun clears watered on [1][1].
        game.pipes = new PipeNode[][] { { new PipeNode(0, 0, 9), new PipeNode(0, 0, 4) }, { new PipeNode(0, 0, 9), new PipeNode(0, 0, 9) } };
        assertFalse(game.runWater());
        assertTrue(game.pipes[0][1].watered);
        assertEquals(1, game.pipes[0][1].toRow);
        assertFalse("a straight pipe takes no water from above", game.pipes[1][1].watered);
        game.pipes[1][1].pipeType = 2;
        assertTrue("it leaves the bottom-right cell through its right edge", game.runWater());
        assertEquals(0, game.pipes[1][1].fromRow);
        game.pipes[0][1].pipeType = 1;
        assertFalse(game.runWater());
        assertFalse("turning back dries what follows", game.pipes[1][1].watered);
    }

    // ---- car level ----

    static final String ROAD = "2\n##......##\n##......##\n##......##\n##......##\n##......##\n##......##\n##......##\n##......##\n##......##\n##......##\n##......##\n##..I...##\n##..@...##";

    @Test
    public void theCarDrivesUpTheRoadPicksUpHealthAndFinishesTheLevel() {
        GameCanvas.currentLevel = 2;
        game.loadLevel(ROAD);
        game.health = 90;
        game.tick();
        // On level 2 the hero is in state 28, and the 'I' cell just above him restores health to
        // 100 on the first frame.
        assertEquals(28, game.hero.state);
        assertEquals("the pickup", 100, game.health);
        int y = game.offsetY;
        // Holding 2 moves the view up (offsetY falls) with scrolling set. Play runs to state 18,
        // and after 48 frames level 3 has started with mode 3.
        down(2);
        ticks(3);
        assertTrue(game.offsetY < y);
        assertTrue(GameCanvas.scrolling);
        while (game.state == 1) {
            game.tick();
        }
        assertEquals(18, game.state);
        ticks(48);
        assertEquals(3, GameCanvas.currentLevel);
        assertEquals(3, GameCanvas.mode);
    }

    @Test
    public void hittingTheTruckCrashesTheCarAndRestartsTheLevel() {
        GameCanvas.currentLevel = 2;
        // 'J' in place of 'I' puts the truck in his path: within 10 frames the state is 9, and the
        // restart reloads level 2's own road, far longer than this 13-row map.
        play(ROAD.replace('I', 'J'));
        down(2);
        ticks(10);
        assertEquals(9, game.state);
        ticks(48);
        assertEquals(1, game.state);
        assertEquals(100, game.health);
        assertTrue("the road of level2.txt", game.tileMap.length > 100);
    }

    // ---- health, death, progression ----

    @Test
    public void noHealthLeftPlaysTheDeathAndRestartsTheLevel() {
        GameCanvas.currentLevel = 1;
        game.startLevel();
        game.tick();
        // Zero health moves play to state 6 with hero state 5, until the death ends in state 9 and
        // the level restarts.
        game.health = 0;
        game.tick();
        assertEquals(6, game.state);
        assertEquals(5, game.hero.state);
        while (game.state == 6) {
            game.tick();
        }
        assertEquals(9, game.state);
        ticks(48);
        assertEquals(1, game.state);
        assertEquals(100, game.health);
    }

    @Test
    public void theExitLeadsToTheNextLevelAndTheLastToTheTitle() {
        GameCanvas.currentLevel = 3;
        // The exit '*' is beside the hero: reaching it gives state 18 with safe set, then level 4
        // in play after 48 frames; the exit of level 4 goes back to the title, state 0.
        play("1\n#####\n#...#\n#...#\n#...#\n#@*.#\n#####");
        down(6);
        ticks(8);
        assertEquals(18, game.state);
        assertTrue(game.safe);
        ticks(48);
        assertEquals(4, GameCanvas.currentLevel);
        assertEquals(1, game.state);
        play("1\n#####\n#...#\n#...#\n#...#\n#@*.#\n#####");
        down(6);
        ticks(60);
        assertEquals(0, game.state);
    }

    @Test
    public void theSoundCuesComeAtTheirMoments() {
        final StringBuffer cues = new StringBuffer();
        // Overrides the four cue methods to record the order in which the game calls them.
        game.soundPlayer = new SoundPlayer(game) {
            public synchronized void queueMenu() {
                cues.append("menu ");
            }

            public synchronized void queueLevelUp() {
                cues.append("levelup ");
            }

            public synchronized void queuePowerUp() {
                cues.append("powerup ");
            }

            public synchronized void stopAll() {
                cues.append("stop ");
            }
        };
        GameCanvas.currentLevel = GameCanvas.LAST_LEVEL;
        play("1\n#####\n#...#\n#...#\n#...#\n#@*.#\n#####");
        down(6);
        ticks(60);
        up(6);
        tap(5);
        GameCanvas.currentLevel = 2;
        game.loadLevel(ROAD);
        game.health = 90;
        game.tick();
        // levelup and menu come from the last level's exit and the title, stop from tapping 5 to
        // start play, and powerup from the road pickup.
        assertEquals("levelup menu stop powerup ", cues.toString());
    }
}
