/*
 * Drives one started game through its fighting formulas and checks the numbers each one gives.
 * Every change to game state goes through onGame, which runs it on the MIDlet's event thread
 * between two frames and passes any failure back to the test thread. Results that a frame must
 * apply are then awaited with the emulator's polling waits. The tests share one game and its
 * static state and run in name order, and each puts back what it changed, so the next test starts
 * from known values. The hurt and death checks call toTown, which enters stage 4 once and
 * afterwards only restores level 1 and full HP.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fighting rules, run inside the started game: the player's blow and magic, the weapons' element
 * rules, the enemy's defence roll and its strike, the experience threshold, the armour and robe
 * defence and the death. The enemy rules use stage 1's two enemies; the hurt and death rules run
 * in the town of stage 4 (no enemies, the partner at hand). Each change is made between two
 * frames and each result read after the frame that applies it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleRulesTest {
    static Play play;
    static Emulator emu;
    static LevelScreen level;
    static PlayerCharacter player;

    @BeforeClass
    public static void start() throws Exception {
        play = Play.newGame(0);
        emu = play.emu;
        level = play.level();
        player = level.playerState;
        // skip the opening scene by its own way out (no opening dialogue -> stage 1)
        emu.waitFor(() -> LevelScreen.stageIndex == 0 && LevelScreen.gameState == 1, 5000);
        onGame(() -> LevelScreen.actionDone = false);
        emu.waitFor(() -> LevelScreen.stageIndex == 1 && LevelScreen.screenState == 0, 10000);
        // b_, c_, e_ and g_ all read units[1], so setup does not return until that enemy is
        // active.
        emu.waitFor(() -> level.enemyManager.units[1].active, 2000);
    }

    @Test
    public void a_playerBlowAndMagicWithTheirTenPercentModifiers() {
        int[] results = new int[6];
        // A positive statusPenalty lowers the physical blow, but a positive statusBuff raises the
        // magic: the same value 2 gives 80% of 48 for the blow and 120% of 95 for the magic.
        onGame(() -> {
            // level 1 (index 0): strength 32, magic 70
            player.calcPlayerDamage(); // wooden sword +2
            results[0] = PlayerCharacter.damageResult;
            PlayerCharacter.weaponIndex = 7; // +16
            player.statusPenalty = 2;
            player.calcPlayerDamage();
            results[1] = PlayerCharacter.damageResult;
            player.statusPenalty = -2;
            player.calcPlayerDamage();
            results[2] = PlayerCharacter.damageResult;
            player.calcMagicDamage(); // wooden staff +8
            results[3] = PlayerCharacter.damageResult;
            PlayerCharacter.staffIndex = 2; // +25
            player.statusBuff = 2;
            player.calcMagicDamage();
            results[4] = PlayerCharacter.damageResult;
            player.statusBuff = -2;
            player.calcMagicDamage();
            results[5] = PlayerCharacter.damageResult;
            // Put back inside the same task, so no frame ever runs with the test's weapon, staff
            // or modifiers, and later tests start from the level-1 defaults.
            PlayerCharacter.weaponIndex = 0;
            PlayerCharacter.staffIndex = 0;
            player.statusPenalty = 0;
            player.statusBuff = 0;
            PlayerCharacter.damageResult = 0;
        });
        assertEquals(34, results[0]);
        assertEquals(38, results[1]); // 48 * 80 / 100
        assertEquals(57, results[2]); // 48 * 120 / 100
        assertEquals(78, results[3]);
        assertEquals(114, results[4]); // 95 * 120 / 100
        assertEquals(76, results[5]); // 95 * 80 / 100
    }

    @Test
    public void b_weaponsFiveAndSixHealOrDoubleByTheEnemysElement() {
        // the first enemy is of element 2, which neither weapon minds; the second one is tested
        assertEquals(-30, blow(5, 1));
        assertTrue("a heal is flagged for the hurt enemy to show", GameView.paused);
        // Weapon 5 heals element 1 and doubles element 3, and weapon 6 heals element 4 and doubles
        // element 0; every other pairing, and weapon 0 with any element, leaves the 30 as it is.
        assertEquals(60, blow(5, 3));
        assertEquals(30, blow(5, 0));
        assertEquals(-30, blow(6, 4));
        assertEquals(60, blow(6, 0));
        assertEquals(30, blow(6, 3));
        assertEquals(30, blow(0, 1));
        assertEquals(30, blow(0, 3));
    }

    @Test
    public void c_oneEnemysElementRuleDoesNotCarryToTheNext() {
        Enemy[] units = level.enemyManager.units;
        int[] dealt = new int[2];
        onGame(() -> {
            // Both enemies are hit by one applyAttack call, so a doubling chosen for units[0]
            // would still be in force when units[1] is reached if the rule carried over.
            PlayerCharacter.weaponIndex = 5;
            units[0].scoreValue = 3; // doubled
            units[1].scoreValue = 2; // neither
            level.enemyManager.applyAttack(30, 240, 320, screenOffsets(PlayerCharacter.posX),
                    screenOffsets(PlayerCharacter.posY));
            dealt[0] = units[0].pendingDamage;
            dealt[1] = units[1].pendingDamage;
            calmDown(units);
            PlayerCharacter.weaponIndex = 0;
        });
        assertEquals(60, dealt[0]);
        assertEquals(30, dealt[1]);
    }

    @Test
    public void e_enemyDefenceRollWithTheSharedModifier() {
        Enemy enemy = level.enemyManager.units[1];
        onGame(() -> {
            // These values are not put back, so later tests on units[1] meet defence 50.
            enemy.damageBase = 50;
            enemy.maxHealth = 1000;
        });
        // defence 50 +-2 taken from a blow of 100
        assertBetween(48, 52, lossFrom(enemy, 100, 0, false));
        // the shared modifier cuts or raises the defence of every enemy 10% a point
        assertBetween(58, 62, lossFrom(enemy, 100, 2, false));
        assertBetween(38, 42, lossFrom(enemy, 100, -2, false));
        // a blow the defence takes whole still takes 1
        assertEquals(1, lossFrom(enemy, 10, 0, false));
        // magic and the special attack (GameView.loaded) go past the defence
        assertEquals(100, lossFrom(enemy, 100, 0, true));
        // The game has cleared loaded after applying the last blow, so it does not carry past the
        // blow that used it.
        assertFalse(GameView.loaded);
    }

    @Test
    public void f_experienceMustPassTheThresholdNotReachIt() {
        int[] states = new int[5]; // gameState before, then after each addExperience
        boolean[] levelUps = new boolean[4];
        onGame(() -> {
            states[0] = LevelScreen.gameState;
            PlayerCharacter.experience = 99;
            levelUps[0] = level.addExperience(1); // 100: reaches the first threshold, 100
            states[1] = LevelScreen.gameState;
            levelUps[1] = level.addExperience(1); // 101: passes it
            states[2] = LevelScreen.gameState;
            // gameState is restored inside the task, so no frame ever runs the level-up that the
            // call scheduled.
            LevelScreen.gameState = states[0];
            GameView.level = 3; // threshold 1000
            PlayerCharacter.experience = 990;
            // 990 + 10 = 1000 only reaches this threshold; the next point, 1001, passes it.
            levelUps[2] = level.addExperience(10);
            states[3] = LevelScreen.gameState;
            levelUps[3] = level.addExperience(1);
            states[4] = LevelScreen.gameState;
            LevelScreen.gameState = states[0];
            GameView.level = 0;
            PlayerCharacter.experience = 0;
        });
        assertFalse(levelUps[0]);
        assertEquals(states[0], states[1]);
        assertTrue(levelUps[1]);
        assertEquals("the level-up runs next", 9, states[2]);
        assertFalse(levelUps[2]);
        assertEquals(states[0], states[3]);
        assertTrue(levelUps[3]);
        assertEquals(9, states[4]);
    }

    @Test
    public void g_anEnemyBesideThePlayerTurnsToItAndItsStrikeLands() {
        Enemy[] units = level.enemyManager.units;
        onGame(() -> {
            units[0].attackCooldown = 60000; // the other one keeps away
            // the second enemy has come up on the player's right, level with it
            units[1].posX = PlayerCharacter.posX + PlayerCharacter.frameWidths[0];
            units[1].posY = PlayerCharacter.posY;
            units[1].direction = 0;
            // Because the cooldown starts below zero, the wait for a positive value can only pass
            // once a strike has reset it.
            units[1].attackCooldown = -1;
            PlayerCharacter.displayedHp = 88;
            // savedState 1 and battleState 1 put the player in the battle stance, and HP 88, level
            // 1's maximum, gives the strike a known starting point.
            player.savedState = 1;
            PlayerCharacter.battleState = 1;
        });
        emu.waitFor(() -> units[1].attackCooldown > 0, 2000); // it has struck
        assertEquals("faces left", 3, units[1].direction);
        assertTrue(PlayerCharacter.displayedHp < 88);
    }

    @Test
    public void h_lastLevelGetsItsStatsAndEndsTheLevelUps() {
        toTown();
        onGame(() -> {
            // From index 8, 4501 experience is enough for a level-up to index 9, the last level.
            GameView.level = 8;
            PlayerCharacter.experience = 4500;
            // This assert runs on the event thread; onGame catches its failure there and rethrows
            // it on the test thread.
            assertTrue(level.addExperience(1));
        });
        emu.waitFor(() -> LevelScreen.gameState == 11, 2000);
        assertEquals(9, GameView.level);
        // Both read 304 because the level-up fills HP to the new level's maximum.
        assertEquals(304, PlayerCharacter.levelMaxHp);
        assertEquals(304, PlayerCharacter.displayedHp);
        play.pressUntil(Emulator.FIRE, () -> LevelScreen.gameState == 0);
        boolean[] levelUp = {true};
        // At the last level even 100000 points bring no level-up, so addExperience returns false.
        onGame(() -> levelUp[0] = level.addExperience(100000));
        assertFalse(levelUp[0]);
    }

    @Test
    public void i_armourDefenceIsTakenFromTheBlowWithItsModifier() {
        toTown();
        // iron armour 12 and the level's defence 10
        onGame(() -> PlayerCharacter.armorIndex = 2);
        // enemyDebuff scales the player's defence, not the blow: 2 turns 22 into 22 * 80 / 100 =
        // 17 (integer division drops the .6), so the loss rises from 18 to 23.
        assertEquals(40 - 22, playerLoss(100, 40, false));
        onGame(() -> PlayerCharacter.enemyDebuff = 2);
        assertEquals(40 - 17, playerLoss(100, 40, false)); // 22 * 80 / 100
        onGame(() -> {
            PlayerCharacter.enemyDebuff = 0;
            PlayerCharacter.armorIndex = 0;
        });
    }

    @Test
    public void j_robeDefenceWithItsModifierAtLeastOneAndHealsUpToTheMaximum() {
        toTown();
        // the partner: the level's defence 11 and the linen robe 3, then the rune robe 10
        assertEquals(40 - 14, partnerLoss(100, 40));
        onGame(() -> {
            PlayerCharacter.clothIndex = 3;
            // playerDebuff scales the partner's defence the way enemyDebuff scales the player's:
            // 21 * 80 / 100 = 16.8 becomes 16, and 21 * 120 / 100 = 25.2 becomes 25.
            PlayerCharacter.playerDebuff = 2;
        });
        assertEquals(40 - 16, partnerLoss(100, 40)); // 21 * 80 / 100
        onGame(() -> PlayerCharacter.playerDebuff = -2);
        assertEquals(40 - 25, partnerLoss(100, 40)); // 21 * 120 / 100
        onGame(() -> {
            PlayerCharacter.playerDebuff = 0;
            PlayerCharacter.clothIndex = 0;
        });
        // a blow weaker than the defence still takes 1, from either of them
        assertEquals(1, partnerLoss(100, 5));
        assertEquals(1, playerLoss(50, 5, false));
        // a heal (a negative blow past the defence) stops at the player's maximum HP, 88
        assertEquals(-8, playerLoss(80, -50, true));
    }

    @Test
    public void k_deathWhenTheBlowLeavesNoHp() {
        toTown();
        // 2 HP and a blow of 1 leave 1: both live on
        assertEquals(1, partnerLoss(2, 5));
        // partnerLoss leaves the partner's HP in PlayerCharacter.hp, and playerLoss leaves the
        // player's in displayedHp.
        assertEquals(1, PlayerCharacter.hp);
        assertEquals(1, playerLoss(2, 5, false));
        assertEquals(1, PlayerCharacter.displayedHp);
        // Still on stage 4 and in screenState 0: a blow that leaves some HP does not start the
        // death sequence.
        assertEquals(4, LevelScreen.stageIndex);
        assertEquals(0, LevelScreen.screenState);
        // 1 HP and a blow of 1: death, and back to the title with the level, experience and bag reset
        onGame(() -> {
            GameView.level = 2;
            PlayerCharacter.experience = 500;
            PlayerCharacter.inventory[7] = 3;
        });
        // hurtPlayer alone, not playerLoss, because the wait that follows is for the death screen,
        // screenState 7, not for battleState to leave 6.
        hurtPlayer(1, 5, false);
        emu.waitFor(() -> LevelScreen.screenState == 7, 1000);
        assertEquals(0, PlayerCharacter.displayedHp);
        // After the death screen the title, gameScene, must come up within 10 s, and the reset
        // must leave one of item 5 in the bag.
        emu.waitFor(() -> play.view.currentScreen == play.view.gameScene, 10000);
        assertEquals(0, GameView.level);
        assertEquals(0, PlayerCharacter.experience);
        assertEquals(0, PlayerCharacter.inventory[7]);
        assertEquals(1, PlayerCharacter.inventory[5]);
    }

    /** The damage the second enemy gets from a blow of 30 with that weapon, against that element. */
    private static int blow(int weapon, int element) {
        Enemy[] units = level.enemyManager.units;
        int[] dealt = new int[1];
        onGame(() -> {
            PlayerCharacter.weaponIndex = weapon;
            GameView.paused = false;
            // The element rule reads scoreValue. units[0] gets 2, which neither weapon minds, so
            // only units[1]'s element is in play.
            units[0].scoreValue = 2;
            units[1].scoreValue = element;
            // a blow reaching over the whole screen
            level.enemyManager.applyAttack(30, 240, 320, screenOffsets(PlayerCharacter.posX),
                    screenOffsets(PlayerCharacter.posY));
            dealt[0] = units[1].pendingDamage;
            // Called before the task ends, so the blow is taken back before any frame applies it.
            calmDown(units);
            PlayerCharacter.weaponIndex = 0;
        });
        return dealt[0];
    }

    /**
     * Four copies of the negated coordinate, the form of offset array applyAttack takes for each
     * axis.
     */
    private static int[] screenOffsets(int position) {
        return new int[]{-position, -position, -position, -position};
    }

    /** Takes the blows back before a frame applies them. */
    private static void calmDown(Enemy[] units) {
        // With both fields cleared, the enemies keep the health they had, which later tests rely
        // on.
        for (Enemy unit : units) {
            unit.actState = 0;
            unit.pendingDamage = 0;
        }
    }

    /** Health the enemy loses to a blow, with that shared defence modifier. */
    private static int lossFrom(Enemy enemy, int damage, int modifier, boolean pastDefence) {
        // Health is set to 500 each time, so the loss is read as 500 minus what is left.
        onGame(() -> {
            enemy.health = 500;
            Enemy.damageStreak = modifier;
            GameView.loaded = pastDefence;
            GameView.paused = false; // no heal pending (see d_)
            // The 1x1 attack sits on the enemy's own position with zero offsets, so the hit lands
            // on that enemy.
            enemy.collideAttack(enemy.posX, enemy.posY, 1, 1, 0, new int[]{0}, new int[]{0}, damage);
        });
        // When actState leaves 2, a frame has applied the blow and health holds the result.
        emu.waitFor(() -> enemy.actState != 2, 2000);
        // Reset only after that frame, because the frame that applied the blow had to read it.
        onGame(() -> Enemy.damageStreak = 0);
        return 500 - enemy.health;
    }

    /**
     * damageResult, the same field a_ reads the player's own blow from, carries the incoming blow
     * here. battleState 6 has a frame apply it to displayedHp, and loaded true sends it past the
     * defence. The caller does the waiting.
     */
    private static void hurtPlayer(int hp, int damage, boolean pastDefence) {
        onGame(() -> {
            PlayerCharacter.displayedHp = hp;
            PlayerCharacter.damageResult = damage;
            GameView.loaded = pastDefence;
            player.savedState = 0;
            PlayerCharacter.battleState = 6;
        });
    }

    /**
     * Returns the HP the player lost, negative for a heal, once battleState has left 6.
     */
    private static int playerLoss(int hp, int damage, boolean pastDefence) {
        hurtPlayer(hp, damage, pastDefence);
        emu.waitFor(() -> PlayerCharacter.battleState != 6, 2000);
        return hp - PlayerCharacter.displayedHp;
    }

    /**
     * Same scheme for the partner: actionState 2 has a frame apply damageResult to
     * PlayerCharacter.hp, and the wait ends when actionState moves on. loaded is cleared, so the
     * robe defence takes part.
     */
    private static int partnerLoss(int hp, int damage) {
        onGame(() -> {
            PlayerCharacter.hp = hp;
            PlayerCharacter.damageResult = damage;
            GameView.loaded = false;
            PlayerCharacter.actionState = 2;
        });
        emu.waitFor(() -> PlayerCharacter.actionState != 2, 2000);
        return hp - PlayerCharacter.hp;
    }

    /**
     * Both bounds are inclusive, and a failure message shows the value that missed.
     */
    private static void assertBetween(int low, int high, int value) {
        assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
    }

    /**
     * Stage 4, past its trial-end page (paid) and its opening dialogue: a town without enemies. The
     * player is at level 1 (index 0) with full HP.
     */
    private static void toTown() {
        // Runs on every call, even when already in town, so each hurt test starts at level 1 with
        // full HP.
        onGame(() -> {
            GameView.level = 0;
            player.applyLevel();
        });
        // Stage 4 is entered once; later calls skip the purchase and the dialogue.
        if (LevelScreen.stageIndex == 4) {
            return;
        }
        // paidSms makes the send on the purchase screen succeed, so play goes on past the
        // trial-end page that stage 4 opens.
        Play.paidSms();
        onGame(() -> {
            // screenState 2 loads the stage named by stageIndex, as FightTest's jumpTo does.
            LevelScreen.stageIndex = 4;
            LevelScreen.screenState = 2;
        });
        emu.waitFor(() -> emu.current() instanceof PurchaseCanvas, 10000);
        emu.key(Emulator.SOFT_LEFT);
        emu.waitFor(() -> emu.current() == play.view && LevelScreen.screenState == 0, 5000);
        // Fires until the stage's opening dialogue is passed, then waits for plain play, gameState
        // 0.
        play.fireUntil(() -> !LevelScreen.stepPending, 10);
        emu.waitFor(() -> LevelScreen.gameState == 0, 2000);
    }

    /** Runs the task between two frames: the game's frames are painted on the event thread. */
    private static void onGame(Runnable task) {
        // Waits up to 5 s. A failure in the task is caught on the event thread and rethrown here,
        // which is what lets h_ assert inside a task.
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] thrown = new Throwable[1];
        Display.getDisplay(emu.midlet()).callSerially(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                thrown[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            assertTrue(done.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }
}
