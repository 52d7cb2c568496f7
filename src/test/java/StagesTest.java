/*
 * Runs one emulated game from stage to stage, checking where the player lands, when the partner
 * joins or stays behind, and that scrolling keeps the player's map pixel equal to screen position
 * plus camera. Setup prepares the SMS answer and starts a new game. The tests then run in name
 * order, each from where the previous one left the player. enterStage forces a load by writing the
 * stage index and the loading state. walkWhile and step move the player with keys while
 * checkCamera and checkSideways check every polled state. standAt and placeAt move the player and
 * camera directly to set up a case.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Moving from stage to stage, stage events and the partner joining, with the scrolling and
 * edge-exit rules they rest on. One game runs for the whole class, in order: it starts a new game
 * and loads stage 3 (NewGameTest plays the opening), pays the trial gate on stage 4 through an SMS
 * connection of this test's own, then loads the later stages the tests need.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest {
    static Play play;
    static Emulator emu;
    static GameView view;
    static LevelScreen level;

    @BeforeClass
    public static void start() throws Exception {
        // This is set up before the game starts. Test a then expects exactly one message in
        // Play.sent.
        Play.paidSms();
        play = Play.newGame(0);
        emu = play.emu;
        view = play.view;
        level = play.level();
    }

    @Test
    public void a_stage3SceneLeadsToStage4WhereThePaidGameGivesThePartner() {
        enterStage(3);
        assertEquals(1, LevelScreen.gameState);
        assertFalse(PlayerCharacter.hasPartner);
        // The start row is kept to show that the scene moves the player up before its dialogue.
        int startY = PlayerCharacter.posY;
        // the scene walks the player in, then opens its dialogue; reading it ends the stage
        emu.waitFor(() -> LevelScreen.stepPending, 15000);
        assertTrue(PlayerCharacter.posY < startY);
        assertFalse(PlayerCharacter.hasPartner);
        // The scene's lines are the strings of action target 3 of actionTargets0, as loaded by
        // laodStrings.
        assertArrayEquals(level.tileMap.laodStrings(level.actionTargets0[3]), level.dialogLines);
        skipDialogue();
        // stage 4 is behind the trial gate: the purchase screen opens; sending pays
        emu.waitFor(() -> emu.current() instanceof PurchaseCanvas, 10000);
        assertEquals(4, LevelScreen.stageIndex);
        assertEquals(0, PurchaseCanvas.menuState);
        assertEquals(0, PurchaseCanvas.chargeCount);
        // On the purchase screen SOFT_LEFT sends. Sending must raise chargeCount from 0 to 1 and
        // return to the game view.
        emu.key(Emulator.SOFT_LEFT);
        emu.waitFor(() -> emu.current() == view, 5000);
        assertEquals(1, Play.sent.size());
        assertEquals(1, PurchaseCanvas.chargeCount);
        // stage 4's event brings the partner; its dialogue then gives play back
        emu.waitFor(() -> PlayerCharacter.hasPartner, 3000);
        skipDialogue();
        play.waitForPlay();
        assertEquals(4, LevelScreen.stageIndex);
        assertTrue(PlayerCharacter.hasPartner);
    }

    @Test
    public void b_scrollingKeepsMapAndScreenPositionsTogetherAcrossTheMargins() {
        PlayerCharacter player = level.playerState;
        // This is the camera's last tile column, where the right edge of the view meets the map's
        // end.
        int lastCamera = TileMap.columns - TileMap.viewColumns;
        // This is the screen x beyond which the map scrolls instead of the sprite. It mirrors
        // stopXLimit on the left, measured from the sprite's right edge.
        int rightMargin = MapActor.screenWidth - player.stopXLimit - PlayerCharacter.frameWidths[0];
        assertEquals(lastCamera, LevelScreen.cameraTileX);
        assertTrue(PlayerCharacter.posX > player.stopXLimit);
        // left: the sprite walks to the margin, then the map scrolls by under it
        walkWhile(Emulator.LEFT, () -> LevelScreen.cameraTileX == lastCamera);
        assertEquals(player.stopXLimit, PlayerCharacter.posX);
        // right, a step at a time, until the next step would cross the other margin
        play.pressUntil(Emulator.RIGHT, () -> PlayerCharacter.moveMode == 1);
        // A step is 8 pixels. Stepping stops while one more step would pass the right margin.
        while (PlayerCharacter.posX + 8 <= rightMargin) {
            step(Emulator.RIGHT);
        }
        // setup: a wall right ahead. Blocked, the player snaps forward to the tile edge, and that
        // move is split at the margin between the sprite and the map the same way
        assertTrue(PlayerCharacter.posX < rightMargin && PlayerCharacter.pixelX % 16 != 0);
        // The wall column is the tile the next 8-pixel step would reach past the sprite's right
        // edge.
        stepAgainstWall(Emulator.RIGHT, (PlayerCharacter.pixelX + PlayerCharacter.frameWidths[0] + 8) / 16);
        assertEquals(0, PlayerCharacter.pixelX % 16);
        assertEquals(rightMargin, PlayerCharacter.posX);
        // then the map scrolls on to its end
        walkWhile(Emulator.RIGHT, () -> LevelScreen.cameraTileX < lastCamera);
        assertTrue(PlayerCharacter.posX >= rightMargin);

        // a step across a margin is split the same way, and the map's part moves the partner and
        // the enemies sideways only (checkSideways): right, left, and left against a wall
        int feet = PlayerCharacter.posY + PlayerCharacter.frameHeights[0];
        // Three pixels short of the margin, an 8-pixel step must move the sprite 3 and the map 5,
        // ending with posX at the margin.
        placeAt(rightMargin - 3, lastCamera - 1, 0, feet);
        step(Emulator.RIGHT);
        assertEquals(rightMargin, PlayerCharacter.posX);
        placeAt(player.stopXLimit + 3, lastCamera, 0, feet);
        step(Emulator.LEFT);
        assertEquals(player.stopXLimit, PlayerCharacter.posX);
        // An offset of -9 starts the map part-way through a tile, so the snap left crosses a tile
        // boundary while scrolling.
        placeAt(player.stopXLimit + 2, lastCamera, -9, feet);
        // The wall is the tile one 8-pixel step to the left of pixelX.
        stepAgainstWall(Emulator.LEFT, (PlayerCharacter.pixelX - 8) / 16);
        assertEquals(0, PlayerCharacter.pixelX % 16);
        assertEquals(player.stopXLimit, PlayerCharacter.posX);
    }

    @Test
    public void c_rightEdgeLeadsToStage5AndItsLeftEdgeBackToStage4() {
        // Walking right leaves the stage, so the loop ends when the stage index changes.
        walkWhile(Emulator.RIGHT, () -> LevelScreen.stageIndex == 4);
        waitLoaded(5);
        // LevelScreen.placePlayer: from stage 4 the player enters at the left side, feet at y 180
        assertEquals(0, PlayerCharacter.posX);
        assertEquals(0, PlayerCharacter.pixelX);
        assertEquals(180, PlayerCharacter.pixelY);
        assertEquals(1, PlayerCharacter.moveMode);
        assertTrue(PlayerCharacter.hasPartner);
        // going back: stage 4 is entered at its right side, on the same row, the map at its end
        walkWhile(Emulator.LEFT, () -> LevelScreen.stageIndex == 5);
        waitLoaded(4);
        // Entry at the right side puts the sprite flush with the screen's right edge.
        assertEquals(MapActor.screenWidth - PlayerCharacter.frameWidths[0], PlayerCharacter.posX);
        assertEquals(TileMap.columns - TileMap.viewColumns, LevelScreen.cameraTileX);
        assertEquals(180, PlayerCharacter.pixelY);
        assertTrue(PlayerCharacter.hasPartner);
    }

    @Test
    public void d_screenEdgeExitNeedsARoadTileUnderTheFeet() {
        // the player stands in stage 4's right-edge zone, on the road that led to stage 5
        assertTrue(PlayerCharacter.posX > MapActor.screenWidth - PlayerCharacter.frameWidths[0] - 5);
        int row = PlayerCharacter.pixelY / 16;
        int col = PlayerCharacter.pixelX / 16;
        int road = TileMap.overlayTiles[row][col];
        // The player's tile is one of the player's solidTiles before it is cleared.
        assertTrue(MapActor.isTileIn(level.playerState.solidTiles, PlayerCharacter.pixelX, PlayerCharacter.pixelY));
        // With the tile cleared, holding right for 600 ms must load nothing: the stage stays 4 and
        // the screen state 0. The finally block restores the tile for the later tests.
        TileMap.overlayTiles[row][col] = 0;
        try {
            play.hold(Emulator.RIGHT, 600);
            assertEquals(4, LevelScreen.stageIndex);
            assertEquals(0, LevelScreen.screenState);
        } finally {
            TileMap.overlayTiles[row][col] = road;
        }
    }

    @Test
    public void e_doorMarkLeadsFromStage19ToStage20AndThePartnerStaysOutside() {
        assertTrue(PlayerCharacter.hasPartner);
        GameView.frameCounter = 2; // as stage 18's mark 21 leaves it (PlayerCharacter.handleExit)
        enterStage(19);
        assertFalse(PlayerCharacter.hasPartner);
        // LevelScreen.placeAtEntrance(1, 2): tile (3, 14), facing down
        assertEquals(3, PlayerCharacter.pixelX / 16);
        assertEquals(14, PlayerCharacter.pixelY / 16);
        assertEquals(2, PlayerCharacter.moveMode);
        // setup: the first mark 21 (objects) straight up; stand right below it, then step onto it
        int col = PlayerCharacter.pixelX / 16;
        int row = PlayerCharacter.pixelY / 16;
        // The scan goes up the player's column from the feet row to the nearest object 21.
        while (TileMap.objects[row][col] != 21) {
            row--;
        }
        // The player stands one tile below the mark, so walking up steps onto it.
        standAt(col * 16, (row + 1) * 16);
        walkWhile(Emulator.UP, () -> LevelScreen.stageIndex == 19);
        waitLoaded(20);
        // the mark leaves by door 1: LevelScreen.placeAtEntrance(2, 0), tile (5, 2), facing down
        assertEquals(1, GameView.frameCounter);
        assertEquals(5, PlayerCharacter.pixelX / 16);
        assertEquals(2, PlayerCharacter.pixelY / 16);
        assertEquals(2, PlayerCharacter.moveMode);
        assertFalse(PlayerCharacter.hasPartner);
    }

    @Test
    public void f_stage26TriggerMarksBringThePartnerBack() {
        LevelScreen.flipped = false; // as from stage 25: the top-left entry, without the partner
        enterStage(26);
        assertFalse(PlayerCharacter.hasPartner);
        assertEquals(1, PlayerCharacter.pixelX / 16);
        assertEquals(17, PlayerCharacter.pixelY / 16);
        skipDialogue();
        play.waitForPlay();
        // This HUD pixel is sampled before the partner joins. The last line of the test waits for
        // it to change.
        int noPanel = emu.pixel(MapActor.screenWidth - 85, 12); // where her face shows in the HUD
        // setup: stand below the trigger marks' bottom-right cell (objects 83), facing up
        int col = -1;
        int row = -1;
        // The scan runs in row-major order and keeps the last match, which is the bottom-right 83
        // cell.
        for (int r = 0; r < TileMap.rows; r++) {
            for (int c = 0; c < TileMap.columns; c++) {
                if (TileMap.objects[r][c] == 83) {
                    col = c;
                    row = r;
                }
            }
        }
        // The feet are placed half a tile below the marks' bottom row, so one step up reaches
        // them.
        standAt(col * 16, (row + 1) * 16 + 8);
        // one step up onto the marks: their dialogue, then the partner walks over and joins
        play.pressUntil(Emulator.UP, () -> LevelScreen.stepPending);
        assertEquals(1, LevelScreen.subState);
        assertArrayEquals(level.tileMap.laodStrings(level.actionTargets4[26]), level.dialogLines);
        // The mark is zeroed when it fires, which is what keeps it from firing a second time.
        assertEquals(0, TileMap.objects[row][col]); // the marks are cleared: they fire once
        skipDialogue();
        emu.waitFor(() -> PlayerCharacter.hasPartner, 10000);
        play.waitForPlay();
        assertEquals(26, LevelScreen.stageIndex);
        emu.waitFor(() -> emu.pixel(MapActor.screenWidth - 85, 12) != noPanel, 2000);
    }

    @Test
    public void g_scrollingUpKeepsMapAndScreenPositionsTogetherAcrossTheTopMargin() {
        // stage 26's map is the only one taller than the view; the player stands mid-screen
        PlayerCharacter player = level.playerState;
        assertTrue(LevelScreen.cameraTileY > 0);
        assertTrue(PlayerCharacter.posY > player.stopYLimit);
        // the sprite walks to the margin, the map scrolls down to its top, then the sprite walks on
        walkWhile(Emulator.UP, () -> LevelScreen.cameraTileY > 0 || LevelScreen.pixelOffsetY != 0
                || PlayerCharacter.posY >= player.stopYLimit);
        assertEquals(0, LevelScreen.cameraTileY);
        assertEquals(0, LevelScreen.pixelOffsetY);

        // the gate in column 47 (rows 34 to 37) changes when the player steps on a switch, not
        // while it is on screen
        standAt(44 * 16, 35 * 16);
        // Six samples over about 600 ms check that the gate tile stays 89 while it is on screen.
        for (int i = 0; i < 6; i++) {
            Emulator.sleep(100);
            assertEquals(89, TileMap.overlayTiles[34][47]);
        }
    }

    @Test
    public void h_goingUpIntoANarrowerMapKeepsThePlayersMapColumn() {
        enterStage(7);
        // setup: on the top road at column 10 with the camera at its last column, 2; stage 6 has none
        standAt(10 * 16, 3 * 16);
        assertEquals(2, LevelScreen.cameraTileX);
        walkWhile(Emulator.UP, () -> LevelScreen.stageIndex == 7);
        waitLoaded(6);
        // Stage 6's camera stays at 0, and the player's map x is kept at 160 rather than his
        // screen x.
        assertEquals(0, LevelScreen.cameraTileX);
        assertEquals(10 * 16, PlayerCharacter.pixelX);
        checkCamera();
    }

    /** Setup: loads a stage the way an exit does (LevelScreen's loading state). */
    static void enterStage(int stage) {
        // The index is written first because the loading state reads it.
        LevelScreen.stageIndex = stage;
        LevelScreen.screenState = 2;
        waitLoaded(stage);
    }

    static void waitLoaded(int stage) {
        // A load is done only when both the stage index and the normal play state are reached.
        emu.waitFor(() -> LevelScreen.stageIndex == stage && LevelScreen.screenState == 0, 10000);
    }

    /**
     * Setup: skips a dialogue's lines (NewGameTest reads dialogues line by line) to the last one,
     * which closes by itself.
     */
    static void skipDialogue() {
        emu.waitFor(() -> LevelScreen.stepPending, 3000);
        // Jumping the dialogue index to the last line ends it without reading each line.
        view.dialogIndex = level.dialogLines.length - 1;
        emu.waitFor(() -> !LevelScreen.stepPending, 3000);
    }

    /**
     * Holds a direction while the condition holds. Every settled state seen meanwhile keeps the
     * map position equal to the screen position plus the camera's: pixelX - posX is the camera's
     * x, and pixelY - (posY + frame height) its y.
     */
    static void walkWhile(int key, BooleanSupplier condition) {
        emu.keyPress(key);
        try {
            // The loop fails after 15 seconds instead of hanging if the condition never turns
            // false.
            long end = System.currentTimeMillis() + 15000;
            while (condition.getAsBoolean()) {
                assertTrue("still walking after 15 s", System.currentTimeMillis() < end);
                // Every poll is checked, so a frame that breaks the camera relation in mid-walk is
                // caught.
                checkCamera();
                checkSideways(key);
                Emulator.sleep(20);
            }
        } finally {
            emu.keyRelease(key);
        }
        // This runs after the key is released, to check the state the walk settled in.
        checkCamera();
    }

    /** One step with a wall in column col at the player's feet and head, taken away afterwards. */
    static void stepAgainstWall(int key, int col) {
        // These are the feet row and the row 15 pixels up. Both are walled, so the step is blocked
        // at the feet and at the head.
        int[] rows = {PlayerCharacter.pixelY / 16, (PlayerCharacter.pixelY - 15) / 16};
        int[] saved = {TileMap.objects[rows[0]][col], TileMap.objects[rows[1]][col]};
        // Object 1 is the wall used here. The saved values are put back in finally even if the
        // step fails.
        TileMap.objects[rows[0]][col] = 1;
        TileMap.objects[rows[1]][col] = 1;
        try {
            step(key);
        } finally {
            TileMap.objects[rows[0]][col] = saved[0];
            TileMap.objects[rows[1]][col] = saved[1];
        }
    }

    /** One step: holds the key until the player has moved, then checks the camera. */
    static void step(int key) {
        int x = PlayerCharacter.pixelX;
        int y = PlayerCharacter.pixelY;
        // A step is any change of map pixel, in either direction.
        play.pressUntil(key, () -> PlayerCharacter.pixelX != x || PlayerCharacter.pixelY != y);
        checkCamera();
        checkSideways(key);
    }

    /** A step left or right scrolls the partner and the enemies sideways only. */
    static void checkSideways(int key) {
        if (key == Emulator.LEFT || key == Emulator.RIGHT) {
            // MapActor.scrollY must stay 0 on a sideways step, so the partner and enemies move
            // sideways only.
            assertEquals("scrollY", 0, MapActor.scrollY);
        }
    }

    static void checkCamera() {
        int[] seen;
        int[] now = cameraState();
        // The state is read every 3 ms until two reads agree, so no half-updated frame is checked.
        do { // between two frames: nothing changes for a few milliseconds
            seen = now;
            Emulator.sleep(3);
            now = cameraState();
        } while (!java.util.Arrays.equals(seen, now));
        int screenState = now[0], pixelX = now[1], posX = now[2], pixelY = now[3], posY = now[4];
        int cameraX = now[5], cameraY = now[6], offsetX = now[7], offsetY = now[8];
        // The relation holds only in play, state 0. Loading and other states are skipped.
        if (screenState == 0) {
            // For example, camera 5 with offset -4 gives 5 * 16 + 4 = 84 = pixelX - posX.
            assertEquals("pixelX - posX", cameraX * 16 - offsetX, pixelX - posX);
            assertEquals("pixelY - feet", cameraY * 16 - offsetY, pixelY - posY - PlayerCharacter.frameHeights[0]);
            // The pixel offset must stay in the range -15 to 0, a part of one tile.
            assertTrue("pixelOffsetX " + offsetX, offsetX <= 0 && offsetX > -16);
            assertTrue("pixelOffsetY " + offsetY, offsetY <= 0 && offsetY > -16);
        }
    }

    static int[] cameraState() {
        // The order of the snapshot must match the unpacking in checkCamera.
        return new int[] {LevelScreen.screenState, PlayerCharacter.pixelX, PlayerCharacter.posX, PlayerCharacter.pixelY,
                PlayerCharacter.posY, LevelScreen.cameraTileX, LevelScreen.cameraTileY, LevelScreen.pixelOffsetX,
                LevelScreen.pixelOffsetY};
    }

    /** Setup: places the player's feet at a map pixel, facing up, with the camera around him. */
    /** Setup: the player's feet on screen row feet, at posX, with the camera at cameraX, offsetX. */
    static void placeAt(int posX, int cameraX, int offsetX, int feet) {
        // The camera fields are set first, and resetPosition also receives them.
        LevelScreen.cameraTileX = cameraX;
        LevelScreen.pixelOffsetX = offsetX;
        level.playerState.resetPosition(posX, feet, LevelScreen.cameraTileY, cameraX, offsetX, LevelScreen.pixelOffsetY,
                PlayerCharacter.moveMode);
    }

    static void standAt(int x, int y) {
        // The camera is placed 7 columns left of and 11 rows above the player, then clamped
        // between 0 and the map's last camera position.
        int cameraX = Math.max(0, Math.min(x / 16 - 7, TileMap.columns - TileMap.viewColumns));
        int cameraY = Math.max(0, Math.min(y / 16 - 11, TileMap.rows - TileMap.viewRows));
        LevelScreen.cameraTileX = cameraX;
        LevelScreen.cameraTileY = cameraY;
        LevelScreen.pixelOffsetX = 0;
        LevelScreen.pixelOffsetY = 0;
        // The screen coordinates are the map pixel minus the camera's, with no pixel offsets.
        level.playerState.resetPosition(x - cameraX * 16, y - cameraY * 16, cameraY, cameraX, 0, 0, 0);
        // These checks confirm that the position set up maps back to the requested map pixel.
        assertEquals(x, PlayerCharacter.pixelX);
        assertEquals(y, PlayerCharacter.pixelY);
    }
}
