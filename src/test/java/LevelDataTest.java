/*
 * Checks the level's shared resources in one game. Every one of the 44 stages must load a map and
 * the dialogue that its trigger tables name. After fire on the main menu, the sprites the level
 * loads must be the same objects GameView hands out. Tests run by name, so a_ loads every map
 * while the main menu shows, and then puts stageIndex back to 0 before b_ moves on to the title
 * scene.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level scene's shared images and data: the sprites a stage loads sit in the slots GameView
 * draws from, and every stage's map and dialogue load with what the stage code counts on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelDataTest {
    static Play play;

    @BeforeClass
    public static void start() throws Exception {
        play = Play.toMenu();
    }

    @Test
    public void b_stageSpritesAreInTheSlotsGameViewDrawsFrom() throws Exception {
        GameView view = play.view;
        // Fire on the main menu leads to the title scene, by which time the level's images are in
        // the pool.
        play.emu.key(Emulator.FIRE);
        play.emu.waitFor(() -> view.currentScreen == view.titleScene, 10000);
        // LevelScreen's image list is loaded into GameView's pool in order, then into the slots
        assertSame(view.getSprite(1), ResourceTable.playerWalk);
        assertSame(view.getSprite(6), ResourceTable.partnerWalk);
        assertSame(view.getSprite(13), ResourceTable.menuFrame);
        assertSame(view.getSprite(15), ResourceTable.hypnosis);
        assertEquals(69, ResourceTable.playerWalk.width);   // player_walk.png: 3 frames of 23x42
        assertEquals(87, ResourceTable.partnerWalk.width);   // ling_walk.png: 3 frames of 29x41
        assertEquals(88, ResourceTable.menuFrame.width);   // menu_kuan.png
        assertEquals(12, ResourceTable.hypnosis.height);  // hypnosis.png
        // the stage's own map sheet is loaded into the tile slot TileMap draws from
        play.emu.waitFor(() -> ResourceTable.mapTiles != null && ResourceTable.mapTiles.image != null, 5000);
        assertSame(play.level().mapImage, ResourceTable.mapTiles);
    }

    @Test
    public void a_everyStageLoadsItsMapAndDialogue() {
        // loaded as the level scene loads them, while the main menu shows and no map is drawn
        LevelScreen level = play.level();
        // A map loader built apart from the running scene, with null as its second argument.
        TileMap tileMap = new TileMap(play.view, null);
        // Five per-stage tables; an entry below 0 means that stage has no such dialogue.
        int[][] triggers = {level.actionTargets0, level.actionTargets1, level.actionTargets2,
                level.actionTargets3, level.actionTargets4};
        for (int s = 0; s < 44; s++) {
            LevelScreen.stageIndex = s;
            // Stage s finds its map set through stageSetIndex and then setIds.
            tileMap.loadMap(LevelScreen.setIds[LevelScreen.stageSetIndex[s]]);
            assertNotNull("stage " + s, TileMap.objects);
            // Every stage but 43 must be at least one view high and wide.
            if (s < 43) {
                assertTrue("stage " + s, TileMap.rows >= TileMap.viewRows && TileMap.columns >= TileMap.viewColumns);
            }
            for (int[] table : triggers) {
                if (table[s] >= 0) {
                    String[] lines = tileMap.laodStrings(table[s]);
                    // A named dialogue must load as a non-empty array whose last line is set.
                    assertTrue("stage " + s, lines.length > 0 && lines[lines.length - 1] != null);
                }
            }
        }
        LevelScreen.stageIndex = 0;
        // the scripted scenes advance at these dialogue lines, so the dialogues must reach them
        assertTrue(tileMap.laodStrings(0).length > level.stepTriggersA[3]);
        assertTrue(tileMap.laodStrings(9).length > level.stepTriggersB[1]);
        assertTrue(tileMap.laodStrings(10).length > level.stepTriggersC[1]);
        assertTrue(tileMap.laodStrings(13).length > level.stepTriggersD[1]);
        assertTrue(tileMap.laodStrings(20).length > level.stepTriggersE[1]);
    }
}
