/*
 * Drives one running game through its first minutes in a fixed order, with each test starting
 * where the previous one left the player. start fills the static fields once with the emulator,
 * view and level screen that every test reads. Test a plays the opening scene by pressing fire
 * line by line while it watches sceneStep, stepPending and a pixel of the dialogue box. Test b
 * computes the wall stop positions from TileMap.objects and walks into them; test c walks right
 * into the enemies' dialogue; test d calls the collision checks directly. Renaming or reordering
 * the tests breaks the later ones.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game plays the opening stage's scene on dialogue 0 and goes on to stage 1, where
 * the player walks on open tiles, stops at walls and meets the first enemies in a dialogue. Then
 * the collision rules that walking rests on. One game runs for the whole class, in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    /**
     * These are set once in start and never reset, because the whole class plays a single game.
     */
    static Play play;
    static Emulator emu;
    static GameView view;
    static LevelScreen level;

    @BeforeClass
    public static void start() throws Exception {
        // Menu entry 0 starts a new game; newGame returns as soon as the level scene is the
        // current screen, so the opening dialogue is waited for separately below.
        play = Play.newGame(0);
        emu = play.emu;
        view = play.view;
        level = play.level();
    }

    @Test
    public void a_openingSceneFollowsItsDialogueThenStage1StartsWithHp88() {
        assertEquals(0, LevelScreen.stageIndex);
        assertEquals(1, LevelScreen.gameState);
        // The dialogue is compared only once stepPending is true, which is when the scene waits
        // for the player to read.
        emu.waitFor(() -> LevelScreen.stepPending, 3000);
        // The loaded lines must be the strings laodStrings yields for the first entry of
        // actionTargets0.
        assertArrayEquals(level.tileMap.laodStrings(level.actionTargets0[0]), level.dialogLines);
        // stepTriggersA holds the dialogue indices at which the scene moves on a step; this scene
        // uses the first four.
        int[] trigger = level.stepTriggersA;

        // step 0: each fire press shows the next line; at the first trigger the dialogue hides
        for (int line = 1; line <= 3; line++) {
            nextLine();
            assertEquals(line, view.dialogIndex);
            assertEquals(0, level.sceneStep);
        }
        // The pixel at (120, 300) lies in the dialogue box, so its colour while the box shows lets
        // the box hiding and coming back be seen by comparing against it.
        int box = emu.pixel(120, 300);
        // readUpTo places the index just before the trigger and presses fire, so the game itself
        // steps onto the trigger line.
        readUpTo(trigger[0]);
        emu.waitFor(() -> level.sceneStep == 1, 2000);
        // The index ends one past the trigger; for example, a trigger at 4 leaves dialogIndex at
        // 5.
        assertEquals(trigger[0] + 1, view.dialogIndex);
        assertFalse(LevelScreen.stepPending);
        emu.waitFor(() -> emu.pixel(120, 300) != box, 2000);

        // step 1: the player walks up by himself, then the dialogue goes on
        int startY = PlayerCharacter.posY;
        // The walk is scripted and no key is pressed, so the long timeout has to cover the whole
        // walk until the scene asks to read again.
        emu.waitFor(() -> LevelScreen.stepPending, 15000);
        // A smaller posY means the player has moved up the screen.
        assertTrue(PlayerCharacter.posY < startY);
        emu.waitFor(() -> emu.pixel(120, 300) == box, 2000);

        // steps 2 and 3: each trigger brings the NPC, whose hit leaves 48 and then 8 HP
        readUpTo(trigger[1]);
        // The step and the HP are polled together, so the check passes once both have changed,
        // however many frames apart they change.
        emu.waitFor(() -> level.sceneStep == 2 && PlayerCharacter.displayedHp == 48, 5000);
        emu.waitFor(() -> LevelScreen.stepPending, 5000);
        readUpTo(trigger[2]);
        emu.waitFor(() -> level.sceneStep == 3 && PlayerCharacter.displayedHp == 8, 5000);
        emu.waitFor(() -> LevelScreen.stepPending, 5000);

        // the last trigger fades out; the dialogue's last lines close it and stage 1 loads
        readUpTo(trigger[3]);
        // In this scene step 10 follows step 3, and the wait also covers the dialogue becoming
        // ready to read again.
        emu.waitFor(() -> level.sceneStep == 10 && LevelScreen.stepPending, 5000);
        // Every remaining line is read with fire; the scene ends only after the last index.
        while (view.dialogIndex < level.dialogLines.length - 1) {
            nextLine();
        }
        // The stage is still 0 right after the last line because the change lands on a later
        // frame, which is why the wait follows.
        assertEquals(0, LevelScreen.stageIndex);
        emu.waitFor(() -> LevelScreen.stageIndex == 1 && LevelScreen.screenState == 0, 10000);
        // Stage 1 starts at 88 HP, not at the 8 that the scene's second hit left.
        assertEquals(88, PlayerCharacter.displayedHp);
        assertEquals(0, LevelScreen.gameState);
        assertFalse(PlayerCharacter.hasPartner);
    }

    @Test
    public void b_playerWalksOnOpenTilesAndStopsAtWalls() {
        // left: the feet stop in the column next to the first wall (objects 1) of the rows the
        // body covers
        int startX = PlayerCharacter.pixelX;
        // Tiles are 16 pixels square, so dividing a pixel coordinate by 16 gives its tile.
        int col = startX / 16;
        // Both the feet row pixelY / 16 and the head row (pixelY - 15) / 16 must be open, since
        // the body can span two rows; for example, pixelY 40 covers rows 2 and 1.
        while (open(col - 1, PlayerCharacter.pixelY / 16) && open(col - 1, (PlayerCharacter.pixelY - 15) / 16)) {
            col--;
        }
        // The stop is the left edge of the last open column; for example, column 3 gives pixel 48.
        int stopX = col * 16;
        assertTrue("open tiles to walk on first", stopX < startX);
        // walkInto keeps pushing for 600 ms after arrival, so the position asserted next also
        // proves that the wall holds.
        walkInto(Emulator.LEFT, () -> PlayerCharacter.pixelX == stopX);
        assertEquals(stopX, PlayerCharacter.pixelX);
        assertEquals(stopX, PlayerCharacter.posX); // no scrolling on a map as wide as the view

        // up: the body is one tile tall, so the feet stop a tile below the first wall row of the
        // columns the body covers
        int x = PlayerCharacter.pixelX;
        int row = PlayerCharacter.pixelY / 16;
        // The columns under the left edge and under x + frameWidths[0] must both be open for the
        // body to pass upward.
        while (open(x / 16, row - 1) && open((x + PlayerCharacter.frameWidths[0]) / 16, row - 1)) {
            row--;
        }
        // row ends as the highest open row, and feet at (row + 1) * 16 keep the head 15 pixels
        // higher inside it; for example, row 2 gives pixelY 48 and a head at 33, which is tile 2.
        int stopY = (row + 1) * 16;
        assertTrue("open tiles to walk on first", stopY < PlayerCharacter.pixelY);
        walkInto(Emulator.UP, () -> PlayerCharacter.pixelY == stopY);
        assertEquals(stopY, PlayerCharacter.pixelY);
        // Walking up must not move the player sideways.
        assertEquals(x, PlayerCharacter.pixelX);
    }

    @Test
    public void c_meetingTheEnemiesOpensADialogueThatFreezesPlayUntilRead() {
        // Right is held by hand so the test can check that it does nothing while the dialogue is
        // open; the finally releases it even when an assertion fails, so the next test does not
        // inherit a held key.
        emu.keyPress(Emulator.RIGHT);
        try {
            emu.waitFor(() -> LevelScreen.stepPending, 10000);
            assertEquals(1, LevelScreen.gameState);
            assertArrayEquals(level.tileMap.laodStrings(level.actionTargets1[1]), level.dialogLines);
            // the right key is still held for two more frames, but the player stays put
            int x = PlayerCharacter.pixelX;
            // 400 ms covers two 200 ms frames in which the key is still down.
            Emulator.sleep(400);
            assertEquals(x, PlayerCharacter.pixelX);
        } finally {
            emu.keyRelease(Emulator.RIGHT);
        }
        int box = emu.pixel(120, 300);
        while (view.dialogIndex < level.dialogLines.length - 1) {
            nextLine();
        }
        // gameState 0 with no pending step means play is free again.
        emu.waitFor(() -> !LevelScreen.stepPending && LevelScreen.gameState == 0, 3000);
        emu.waitFor(() -> emu.pixel(120, 300) != box, 2000);
        // The encounter happens within stage 1 and does not change the stage.
        assertEquals(1, LevelScreen.stageIndex);
    }

    @Test
    public void d_outsideTheMapCountsAsBlockedAndOnlyTheGivenTileBlocks() {
        PlayerCharacter player = level.playerState;
        // These are the map's size in pixels, from its tile counts times 16.
        int w = TileMap.columns * 16;
        int h = TileMap.rows * 16;
        int none = 99; // no tile holds it: only the map's edge can block
        // the corner pixels inside are read; one pixel outside is blocked, and -1 is not column 0
        assertFalse(MapActor.isTileDifferent(0, 0, TileMap.objects[0][0]));
        assertTrue(MapActor.isTileDifferent(0, 0, none));
        assertFalse(MapActor.isTileDifferent(w - 1, h - 1, TileMap.objects[TileMap.rows - 1][TileMap.columns - 1]));
        assertTrue(MapActor.isTileDifferent(w - 1, h - 1, none));
        // A coordinate of -1 is off the map and is not folded into column 0, so it reads as
        // blocked even for a value no tile holds.
        assertFalse(MapActor.isTileDifferent(-1, 40, none));
        assertFalse(MapActor.isTileDifferent(40, -1, none));
        assertFalse(MapActor.isTileDifferent(w, 40, none));
        assertFalse(MapActor.isTileDifferent(40, h, none));
        // a probe one pixel off the map blocks that direction; one pixel further in does not
        int x = w / 2;
        int y = h / 2;
        // With y 22 the probe is 22 - 8 - 15 = -1, off the map; with y 23 it is 0, the top row.
        assertFalse(player.canMoveUp(x, 22, 23, 8, none)); // probes y - 8 - 15
        assertTrue(player.canMoveUp(x, 23, 23, 8, none));
        // h - 8 + 8 probes row pixel h, one past the map, while h - 9 + 8 probes h - 1, the last
        // pixel row.
        assertFalse(player.canMoveDown(x, h - 8, 23, 8, none)); // probes y + 8
        assertTrue(player.canMoveDown(x, h - 9, 23, 8, none));
        // 7 - 8 = -1 is off the map, while 8 - 8 = 0 is column 0.
        assertFalse(player.canMoveLeft(7, y, 8, none)); // probes x - 8
        assertTrue(player.canMoveLeft(8, y, 8, none));
        // w - 31 + 23 + 8 = w lies off the map, while w - 32 gives w - 1, the last pixel column.
        assertFalse(player.canMoveRight(w - 31, y, 23, 8, none)); // probes x + 23 + 8
        assertTrue(player.canMoveRight(w - 32, y, 23, 8, none));
        // a wall cell blocks the value asked for only
        int[] wall = findCell(1);
        int rightOfWall = (wall[0] + 1) * 16;
        // From the open cell's left edge, a left probe of 8 lands 8 pixels into the wall cell, on
        // its row's bottom pixel line; value 1 blocks there, and value 3 is not in that cell, so
        // it does not.
        assertFalse(player.canMoveLeft(rightOfWall, wall[1] * 16 + 15, 8, 1));
        assertTrue(player.canMoveLeft(rightOfWall, wall[1] * 16 + 15, 8, 3));
    }

    /** Holds fire until the next dialogue line shows. */
    static void nextLine() {
        // The index is captured before pressing, so the wait is for a change rather than for a
        // particular line.
        int line = view.dialogIndex;
        play.pressUntil(Emulator.FIRE, () -> view.dialogIndex != line);
    }

    /** Setup: skips the lines before a trigger line, then reads on to the trigger with fire. */
    static void readUpTo(int trigger) {
        // Writing dialogIndex directly skips the game's handling of the earlier lines, and the
        // trigger must be at least 1 so that the index stays non-negative.
        view.dialogIndex = trigger - 1;
        nextLine();
    }

    /** Holds a direction until the condition holds, then pushes on for three more frames. */
    static void walkInto(int key, java.util.function.BooleanSupplier reached) {
        emu.keyPress(key);
        try {
            emu.waitFor(reached, 8000);
            Emulator.sleep(600);
        } finally {
            // The key is released even when the wait times out, so a failed walk leaves no key
            // held.
            emu.keyRelease(key);
        }
    }

    static boolean open(int col, int row) {
        // Only the value 1 counts as a wall here; every other object value is open.
        return TileMap.objects[row][col] != 1;
    }

    /** The first cell holding the value that has an open cell to its right, as {col, row}. */
    static int[] findCell(int value) {
        for (int r = 0; r < TileMap.rows; r++) {
            // The bound c + 1 < columns keeps the neighbour checked to the right inside the row.
            for (int c = 0; c + 1 < TileMap.columns; c++) {
                if (TileMap.objects[r][c] == value && TileMap.objects[r][c + 1] == 0) {
                    return new int[] {c, r};
                }
            }
        }
        // A map with no such cell fails the test instead of returning a value the caller would
        // index.
        throw new AssertionError("no cell holds " + value);
    }
}
