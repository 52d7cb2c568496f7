/*
 * Plays fights through the emulator's keys in one game shared by every test, checking HP, health,
 * experience, gold, drops and state codes as frames change them. The tests run in name order and
 * build on one another: a_ fights on stage 1, the first c_ pays for stage 4 and raises the level
 * before stage 10, and the second c_ and d_ use stage 43. State is set directly through onGame,
 * between frames, and stages are entered with jumpTo. Results are awaited with polling waits,
 * because the game applies them in later frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fighting. Stage 1's two enemies: dialogue 1 and the battle stance, the enemy's hit, the
 * player's blows, the defeat with its experience, gold, drop and level-up. Then, past the trial
 * gate paid through the purchase screen, the boss of stage 10, and under the boss of stage 43 the
 * special refused for too little morale and the player's death. One game runs for the whole class;
 * stages are loaded the way a stage exit loads them, and the player's level is set where a long way
 * of play would have raised it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    static Play play;
    static Emulator emu;
    static LevelScreen level;

    @BeforeClass
    public static void start() throws Exception {
        play = Play.newGame(0);
        emu = play.emu;
        level = play.level();
        // the opening scene is NewGameTest's: take its own way out (no opening dialogue -> stage 1)
        emu.waitFor(() -> LevelScreen.stageIndex == 0 && LevelScreen.gameState == 1, 5000);
        onGame(() -> LevelScreen.actionDone = false);
        emu.waitFor(() -> LevelScreen.stageIndex == 1 && LevelScreen.screenState == 0, 10000);
    }

    @Test
    public void a_enemyIsDamagedAndDefeatedForExperienceGoldAndALevelUp() {
        // stageFlag falls by one per defeat here: 2 before, 1 after this enemy, and the lone
        // stage-10 boss leaves 0.
        assertEquals(2, LevelScreen.stageFlag);
        Enemy enemy = level.enemyManager.units[0];
        // walking up towards the enemies: the first one in range opens dialogue 1 on stage 1
        holdUntil(Emulator.UP, () -> LevelScreen.stepPending, 5000);
        assertTrue(level.dialogLines[0].startsWith("D1 "));
        assertEquals(0, PlayerCharacter.battleState);
        // Fires through the dialogue until battleState 1, the battle stance.
        play.fireUntil(() -> PlayerCharacter.battleState == 1, 15);

        // the enemy comes down and hits: its attack 20 minus the player's defence, at least 1
        emu.waitFor(() -> PlayerCharacter.displayedHp < 88, 10000);
        int lost = 88 - PlayerCharacter.displayedHp;
        assertTrue("lost " + lost, lost >= 1 && lost <= 20 - PlayerCharacter.baseDefense);

        // the first blow: 34 (strength 32, wooden sword 2) minus the enemy's defence 6, +-2
        play.pressUntil(Emulator.FIRE, () -> enemy.health < 82);
        int dealt = 82 - enemy.health;
        assertTrue("dealt " + dealt, dealt >= 26 && dealt <= 30);

        // experience near the first threshold (100), as after four more such fights
        onGame(() -> PlayerCharacter.experience = 90);
        int items = bagTotal();
        play.fireUntil(() -> !enemy.active, 20);
        assertEquals(1, LevelScreen.stageFlag);
        // The enemy is worth 20 experience: 90 + 20 = 110, which passes the threshold of 100.
        assertEquals(110, PlayerCharacter.experience);
        assertEquals(7, PlayerCharacter.gold);
        assertEquals(items + (level.hasPopup ? 1 : 0), bagTotal()); // a drop shows what it gave
        // 110 passes 100: the level-up shows its banner with the new level's full HP
        emu.waitFor(() -> LevelScreen.gameState == 11, 2000);
        if (level.hasPopup) {
            play.press(Emulator.FIRE); // the first key only closes the drop's pop-up
        }
        assertEquals(1, GameView.level);
        assertEquals(9, PlayerCharacter.battleState);
        // The level-up fills HP to level 2's maximum: 88 at level 1 becomes 112.
        assertEquals(112, PlayerCharacter.displayedHp);
        assertEquals(112, PlayerCharacter.levelMaxHp);
        // gameState 10 follows the banner before play returns to 0.
        play.pressUntil(Emulator.FIRE, () -> LevelScreen.gameState == 10);
        emu.waitFor(() -> LevelScreen.gameState == 0, 1000);
        assertEquals("one enemy left: back in the stance", 1, PlayerCharacter.battleState);
    }

    @Test
    public void c_bossOfStage10IsFoughtAndDefeated() {
        // stage 4 opens the trial-end page; sending pays (the test's SMS connection succeeds)
        jumpTo(4);
        emu.waitFor(() -> emu.current() instanceof PurchaseCanvas, 10000);
        Play.paidSms();
        emu.key(Emulator.SOFT_LEFT);
        emu.waitFor(() -> emu.current() == play.view, 5000);
        assertEquals(1, PurchaseCanvas.chargeCount);

        // a player who gets to stage 10 has grown: level 9 (index 8), strength 164, defence 14
        onGame(() -> {
            GameView.level = 8;
            // applyLevel gives index 8's stats and full HP, 280, which the strike below is
            // measured from.
            level.playerState.applyLevel();
        });
        jumpTo(10);
        emu.waitFor(() -> LevelScreen.stageIndex == 10 && LevelScreen.screenState == 0, 10000);
        assertTrue(GameView.pendingRedraw);
        assertEquals(0, GameView.selection);
        play.fireUntil(() -> !LevelScreen.stepPending, 10); // dialogue 8
        Enemy boss = level.enemyManager.units[0];
        assertTrue(boss.active);
        assertEquals(600, boss.health);
        assertEquals(1, TileMap.objects[3][3]); // a barrier before the way on

        // up to the boss, which strikes at once (58) and every 6 s
        emu.keyPress(Emulator.UP);
        int lost;
        try {
            emu.waitFor(() -> PlayerCharacter.displayedHp < 280, 5000);
            lost = 280 - PlayerCharacter.displayedHp;
            assertTrue("lost " + lost, lost >= 1 && lost <= 58 - PlayerCharacter.baseDefense);
            emu.waitFor(() -> PlayerCharacter.posY < 80, 10000);
        } finally {
            emu.keyRelease(Emulator.UP);
        }
        // each blow is 166 (strength 164, wooden sword 2) minus the boss's flat defence 28
        play.pressUntil(Emulator.FIRE, () -> boss.health < 600);
        // 166 - 28 = 138 with no roll, so the health is exactly 600 - 138 = 462.
        assertEquals(462, boss.health);
        int experience = PlayerCharacter.experience;
        // below half its HP the boss answers with its second attack, the snow
        play.fireUntil(() -> LevelScreen.gameState == 7 && LevelScreen.pendingSelection == 1, 15);
        // the snow's 78 from the table against the same defence as the first strike's 58
        emu.waitFor(() -> PlayerCharacter.battleState != 6, 2000);
        int hp = PlayerCharacter.displayedHp;
        emu.waitFor(() -> PlayerCharacter.displayedHp < hp, 10000); // 26 frames of snow
        // 78 - 58 = 20: against the same defence, the snow takes exactly 20 more than the first
        // strike did.
        assertEquals(lost + 20, hp - PlayerCharacter.displayedHp);
        play.fireUntil(() -> !boss.active, 40);
        assertEquals(0, LevelScreen.stageFlag);
        // The boss is worth 200 experience, and stageFlag 0 leaves no enemy on the stage.
        assertEquals(experience + 200, PlayerCharacter.experience);
        // the boss leaves the water sword, and the pop-up says so
        assertEquals(1, PlayerCharacter.weaponCounts[5]);
        assertTrue(level.hasPopup);
        assertTrue(level.popupText.endsWith(PlayerCharacter.weaponNames[5]));
        assertFalse(Enemy.capsuleCaptured[0]);
        assertEquals(0, TileMap.objects[3][3]); // the barrier in front of the way on is gone
        emu.waitFor(() -> LevelScreen.stepPending, 3000);
        assertTrue(level.dialogLines[0].startsWith("D9 "));
    }

    @Test
    public void c_specialOnTheLastBossIsRefusedForTooLittleMorale() {
        // at full HP and MP the player and partner outlive the strike the last boss opens with
        onGame(() -> level.playerState.applyLevel());
        jumpTo(43);
        emu.waitFor(() -> LevelScreen.stageIndex == 43 && LevelScreen.screenState == 0, 10000);
        if (level.hasPopup) {
            play.press(Emulator.FIRE); // the first key only closes the water sword's pop-up
        }
        emu.waitFor(() -> LevelScreen.gameState == 7, 5000); // wait out that strike
        emu.waitFor(() -> LevelScreen.gameState == 0 && PlayerCharacter.battleState == 1, 5000);
        // above level 4 the special needs morale 5: with 4, key 7 only shows "士气不足"
        onGame(() -> LevelScreen.morale = 4);
        // '7' is 55, the digit's key code; pressing goes on until key7 reads false, the sign that
        // the game has handled the key.
        play.pressUntil('7', () -> !Keys.key7);
        assertFalse("the player and partner are no longer drawn", LevelScreen.magicActive);
        assertEquals(0, LevelScreen.gameState);
        // morale is still 4, so the refused special cost nothing.
        assertEquals(4, LevelScreen.morale);
    }

    @Test
    public void d_playerDiesWhenABlowTakesTheLastHp() {
        // badly wounded on the last stage, where the boss strikes as soon as the stage is loaded;
        // it aims at whoever has more HP, here the player
        onGame(() -> {
            PlayerCharacter.displayedHp = 30;
            PlayerCharacter.hp = 20;
        });
        jumpTo(43);
        emu.waitFor(() -> LevelScreen.stageIndex == 43 && LevelScreen.screenState == 0, 10000);
        assertEquals(3, GameView.selection);
        // its first attack (160 minus defence) takes more than 30: the death screen
        emu.waitFor(() -> LevelScreen.screenState == 7, 5000);
        assertEquals(0, PlayerCharacter.displayedHp);
        // "不幸战死" in grey-white on a black screen
        emu.waitFor(() -> lit(82, 128, 60, 16) > 20 && lit(0, 150, 240, 100) == 0, 2000);
    }

    /** How many pixels of the screen's rectangle are not black. */
    private static int lit(int x, int y, int w, int h) {
        // Reads the screen once and indexes row by row, so x + w and y + h must stay within
        // 240x320.
        int[] pixels = emu.pixels();
        int count = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (pixels[j * Emulator.WIDTH + i] != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Loads a stage as a stage exit does (StagesTest covers the stage flow). */
    private static void jumpTo(int stage) {
        // Marks the stage being left as cleared; screenState 2 is the loading state that the waits
        // after a jump expect to change to 0.
        onGame(() -> {
            LevelScreen.stageCleared[LevelScreen.stageIndex] = true;
            LevelScreen.stageIndex = stage;
            LevelScreen.screenState = 2;
        });
    }

    /**
     * The key is released in finally, so a failed wait does not leave it held for later tests; the
     * 60 ms pause follows the release.
     */
    private static void holdUntil(int key, BooleanSupplier done, long ms) {
        emu.keyPress(key);
        try {
            emu.waitFor(done, ms);
        } finally {
            emu.keyRelease(key);
            Emulator.sleep(60);
        }
    }

    /**
     * Sum of every inventory count; in a_ a drop raises it by exactly 1.
     */
    private static int bagTotal() {
        int total = 0;
        for (int count : PlayerCharacter.inventory) {
            total += count;
        }
        return total;
    }

    /** Runs the task between two frames: the game's frames are painted on the event thread. */
    private static void onGame(Runnable task) {
        // Unlike BattleRulesTest's onGame, an exception in the task is not passed back: the latch
        // is still counted down and the test goes on. Only a task unfinished after 5 s fails here.
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(emu.midlet()).callSerially(() -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
