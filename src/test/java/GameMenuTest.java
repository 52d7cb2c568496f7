/*
 * Drives one running game through the in-game menu, the avatar pop-up, bag items used on a chosen
 * target, magic and the special attack. After each simulated key press or touch, it asserts on the
 * fields of the level, player and view. Tests run in name order and share one game. The setup
 * continues a save to paid stage 4 with a given bag, a_ to d_ work there out of battle, and e_ to
 * h_ walk into the stage 5 battle, which later tests find already reached. Helpers wait on game
 * counters and flags rather than fixed delays, so each step goes on only after the game has read
 * its input.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (right soft key, or the pop-up menu of the avatar), its status and
 * equipment pages, items used on a target, magic and the special attack. One game runs for the
 * whole class: it goes on from a save to stage 4, where the partner joins, and then fights on
 * stage 5, where magic is allowed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMenuTest {
    /**
     * Number keys are sent as their character codes: the tests use 1 to open the bag, 3 for magic
     * and 7 for the special attack.
     */
    static final int KEY_1 = '1', KEY_3 = '3', KEY_7 = '7';

    /**
     * Set once in start and shared by every test, so each test begins where the one before left
     * the game.
     */
    static Play play;
    static Emulator emu;
    static LevelScreen level;

    @BeforeClass
    public static void start() throws Exception {
        play = Play.toMenu();
        emu = play.emu;
        level = play.level();
        // bag: a talisman, two candied haws (+30 HP), a meat bun, a herb (+20 MP), a carrot (cure)
        int[] bag = new int[18];
        bag[4] = 1;
        bag[5] = 2;
        bag[7] = 1;
        bag[8] = 1;
        bag[10] = 1;
        // The bag is given before the save is continued, so stage 4 is reached with it; the
        // asserts check that the partner has joined and that the purchase screen is closed.
        play.continueToPaidStage4(bag);
        assertTrue(PlayerCharacter.hasPartner);
        assertFalse(PurchaseCanvas.purchasing);
    }

    @Test
    public void a_softKeyOpensStatusPageAndEquipmentChangesTheWeapon() {
        // A count in slot 2 makes the steel sword appear in the weapons list asserted below.
        PlayerCharacter.weaponCounts[2] = 1; // a steel sword found on the way
        openMenu();
        assertEquals(0, GameView.menuState); // the status page
        assertEquals(0, level.menuCursor);
        // the joined partner's portrait is drawn on the status page, over the panel
        assertNotEquals(emu.pixel(160, 140), emu.pixel(188, 125));

        // Each pressUntil repeats the key until its condition holds; cursor 1 is equipment, and
        // each fire goes one page deeper, from 0 to 3.
        play.pressUntil(Emulator.RIGHT, () -> level.menuCursor == 1);
        play.pressUntil(Emulator.FIRE, () -> level.menuPage == 1); // player or partner
        play.pressUntil(Emulator.FIRE, () -> level.menuPage == 2); // weapons or armour
        play.pressUntil(Emulator.FIRE, () -> level.menuPage == 3); // the weapons in the bag
        // The bag's weapon indexes are the wooden sword 0 and the steel sword 2, with -1 in the
        // unused third slot.
        assertArrayEquals(new int[] {0, 2, -1}, level.shopSlots);
        // Row 1 is the steel sword, so fire then equips weapon 2.
        play.pressUntil(Emulator.DOWN, () -> level.shopScroll == 1);
        play.pressUntil(Emulator.FIRE, () -> PlayerCharacter.weaponIndex == 2);
        // the wooden sword taken off joins the spare one in the bag, the steel sword leaves it
        assertEquals(2, PlayerCharacter.weaponCounts[0]);
        assertEquals(0, PlayerCharacter.weaponCounts[2]);

        // Soft left backs out one page at a time, from 3 to 2 to 1 to 0, because closeMenu needs
        // page 0.
        play.pressUntil(Emulator.SOFT_LEFT, () -> level.menuPage == 2);
        play.pressUntil(Emulator.SOFT_LEFT, () -> level.menuPage == 1);
        play.pressUntil(Emulator.SOFT_LEFT, () -> level.menuPage == 0);
        closeMenu();
        assertEquals(2, PlayerCharacter.weaponIndex);
    }

    @Test
    public void b_avatarPopUpOpensBagAndMenuWhereKeysSkipSaveButTouchPicksIt() {
        // no enemies on stage 4, so no battle stance: keys 7 and 3 do nothing
        assertEquals(0, PlayerCharacter.battleState);
        // pressNumber waits until the key is read and then one more frame; gameState 0 means no
        // bag, magic or attack screen has opened.
        pressNumber(KEY_7);
        assertEquals(0, LevelScreen.gameState);
        play.press(KEY_3);
        waitFrames(1);
        assertEquals(0, LevelScreen.gameState);

        // rows: menu, items, special attack, magic; out of battle stance the last two do nothing
        openPopup();
        // Taps the special attack row and then the magic row; neither changes anything out of
        // stance, so the pop-up is still open in state 13 for the items row.
        emu.tap(190, 270);
        emu.tap(190, 288);
        waitFrames(2);
        assertEquals(13, LevelScreen.gameState);
        emu.tap(190, 252); // items
        // Items chosen from the pop-up open the list screen, state 2, with magicListOpen set.
        emu.waitFor(() -> LevelScreen.gameState == 2 && level.magicListOpen, 2000);
        play.pressUntil(Emulator.SOFT_LEFT, () -> LevelScreen.gameState == 0);

        openPopup();
        emu.tap(190, 234); // menu
        // screenState 1 is the in-game menu, the same state openMenu waits for.
        emu.waitFor(() -> LevelScreen.screenState == 1, 2000);
        // the arrow keys pass over entry 2 (save) and wrap around; a touch picks any entry
        play.pressUntil(Emulator.RIGHT, () -> level.menuCursor != 0);
        assertEquals(1, level.menuCursor);
        play.pressUntil(Emulator.RIGHT, () -> level.menuCursor != 1);
        assertEquals(3, level.menuCursor);
        play.pressUntil(Emulator.LEFT, () -> level.menuCursor != 3);
        assertEquals(1, level.menuCursor);
        play.pressUntil(Emulator.LEFT, () -> level.menuCursor != 1);
        play.pressUntil(Emulator.LEFT, () -> level.menuCursor != 0);
        assertEquals(5, level.menuCursor);
        play.pressUntil(Emulator.RIGHT, () -> level.menuCursor != 5);
        assertEquals(0, level.menuCursor);
        // A touch selects entry 2, which the keys skip.
        touchUntil(170, 60, () -> level.menuCursor == 2); // upper row, right
        touchUntil(18, 305, () -> level.menuPage == 1); // OK, bottom left
        assertEquals(2, GameView.menuState); // the save page
        touchUntil(225, 305, () -> level.menuPage == 0); // back, bottom right
        closeMenu();
    }

    @Test
    public void c_potionHealsTheChosenTargetUpToItsMaximum() {
        // The player's displayed HP is set to 70 and hp to 50; the asserts expect 70 + 30 and 50 +
        // 30 to reach each maximum and be held there.
        PlayerCharacter.displayedHp = 70;
        PlayerCharacter.hp = 50;
        int maxHp = PlayerCharacter.levelMaxHp;
        int partnerMaxHp = level.playerState.maxHp;

        openBagOnCandiedHaws();
        // Target slots in this choice are 3 for the partner and 4 for the player.
        assertEquals(3, level.targetSlot); // the partner comes first
        play.pressUntil(Emulator.RIGHT, () -> level.targetSlot == 4); // then the player
        // The count drops as soon as state 4 begins, before the healing has played out, so HP is
        // read only after waitForPlay.
        play.pressUntil(Emulator.FIRE, () -> LevelScreen.gameState == 4);
        assertEquals(1, PlayerCharacter.inventory[5]);
        play.waitForPlay();
        assertEquals(maxHp, PlayerCharacter.displayedHp); // 70 + 30, held at the maximum

        // backing out of the target choice uses nothing
        openBagOnCandiedHaws();
        play.pressUntil(Emulator.SOFT_LEFT, () -> LevelScreen.gameState == 0);
        assertEquals(1, PlayerCharacter.inventory[5]);

        openBagOnCandiedHaws();
        // Fire without moving keeps the default target, slot 3, the partner.
        play.pressUntil(Emulator.FIRE, () -> LevelScreen.gameState == 4);
        play.waitForPlay();
        assertEquals(partnerMaxHp, PlayerCharacter.hp); // 50 + 30, held at the partner's maximum
        assertEquals(0, PlayerCharacter.inventory[5]);

        // the last one used, the item leaves the list
        play.pressUntil(KEY_1, () -> LevelScreen.gameState == 2);
        // Index 5 has left the choices, and the other items keep their order.
        assertArrayEquals(new int[] {4, 7, 8, 10}, level.itemChoices);
        play.pressUntil(Emulator.SOFT_LEFT, () -> LevelScreen.gameState == 0);
    }

    @Test
    public void d_elementItemGivesTheTargetTheItemsOwnElement() {
        // the bag's first entry is the talisman, element item 4
        emu.waitFor(() -> LevelScreen.inputMode == 0, 2000);
        play.pressUntil(KEY_1, () -> LevelScreen.gameState == 2);
        assertEquals(4, level.itemChoices[level.itemCursor]);
        // skillActive marks the target choice that opens after an item is picked.
        play.pressUntil(Emulator.FIRE, () -> level.skillActive);
        assertEquals(3, level.targetSlot);
        play.pressUntil(Emulator.FIRE, () -> LevelScreen.gameState == 4);
        play.waitForPlay();
        // The partner takes element 4, the talisman's index, and the only talisman is used up.
        assertEquals(4, PlayerCharacter.partnerElement);
        assertEquals(0, PlayerCharacter.inventory[4]);
    }

    @Test
    public void e_magicOnTheLastOfThreeEnemiesReturnsToPlay() {
        // Returns at once when the battle has already been reached, so f_ to h_ reuse the same
        // fight.
        walkToStage5Battle();
        assertEquals(3, activeEnemies());
        // Read as MP: the final assert expects the cast to take magicPower from it.
        int mp = PlayerCharacter.attack;
        awaitStance();
        play.pressUntil(KEY_3, () -> LevelScreen.gameState == 2);
        // Fire on the first element opens the choice of an enemy target, itemUseActive.
        play.pressUntil(Emulator.FIRE, () -> LevelScreen.itemUseActive);
        // At most three steps right until slot 2; each press waits for the slot or index to
        // change, so the loop counts one step per move.
        for (int i = 0; i < 3 && level.targetSlot != 2; i++) {
            int slot = level.targetSlot, index = level.targetIndex;
            play.pressUntil(Emulator.RIGHT, () -> level.targetSlot != slot || level.targetIndex != index);
        }
        assertEquals(2, level.targetSlot);
        // State 3 is the cast, and play resumes after it.
        play.pressUntil(Emulator.FIRE, () -> LevelScreen.gameState == 3);
        play.waitForPlay();
        assertEquals(mp - level.playerState.magicPower, PlayerCharacter.attack);
    }

    @Test
    public void f_magicAndSpecialAttackAreRefusedWithoutMpOrMorale() {
        walkToStage5Battle();
        int cost = level.playerState.magicPower;
        // With MP equal to the cost, paying would leave zero, so key 3 is refused and MP stays
        // unchanged.
        PlayerCharacter.attack = cost; // the MP left must stay above zero after paying
        awaitStance();
        pressNumber(KEY_3);
        assertEquals(0, LevelScreen.gameState);
        assertEquals(cost, PlayerCharacter.attack);
        // Gives MP back from baseAttack so that g_ can cast.
        PlayerCharacter.attack = level.playerState.baseAttack;

        // Morale 3 is refused at the current level.
        LevelScreen.morale = 3;
        awaitStance();
        pressNumber(KEY_7);
        assertEquals(0, LevelScreen.gameState);
        GameView.level = 5; // above level 4 it needs morale 5
        LevelScreen.morale = 4;
        awaitStance();
        pressNumber(KEY_7);
        assertEquals(0, LevelScreen.gameState);
        // A refused attack keeps the morale.
        assertEquals(4, LevelScreen.morale);
        // Level 0 again, so h_ with morale 4 is allowed.
        GameView.level = 0;
    }

    @Test
    public void g_magicCostsMpAndHitsAnEnemy() {
        walkToStage5Battle();
        int mp = PlayerCharacter.attack;
        awaitStance();
        play.pressUntil(KEY_3, () -> LevelScreen.gameState == 2);
        // Magic lists the five elements instead of bag items; pressing left reaches entry 4.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, level.itemChoices); // the five elements
        play.pressUntil(Emulator.LEFT, () -> level.itemCursor == 4); // earth: damage whatever the target
        play.pressUntil(Emulator.FIRE, () -> LevelScreen.itemUseActive);
        // The enemy under the target cursor is captured before the cast, so its health can be
        // compared afterwards.
        Enemy target = level.enemyManager.units[level.targetSlot];
        int health = target.health;
        play.pressUntil(Emulator.FIRE, () -> LevelScreen.gameState == 3);
        play.waitForPlay();
        assertEquals(mp - level.playerState.magicPower, PlayerCharacter.attack);
        // The damage can land after play resumes, so health is polled for up to three seconds.
        emu.waitFor(() -> target.health < health, 3000);
    }

    @Test
    public void h_specialAttackSpendsTheMoraleOnAnEnemy() {
        walkToStage5Battle();
        LevelScreen.morale = 4;
        // Up to three tries; the loop stops once state 2 shows that the target choice opened.
        for (int i = 0; i < 3 && LevelScreen.gameState != 2; i++) {
            awaitStance();
            pressNumber(KEY_7); // lost if an enemy's blow breaks the stance just then
        }
        assertTrue(LevelScreen.magicActive);
        Enemy target = level.enemyManager.units[level.targetSlot];
        int health = target.health;
        play.pressUntil(Emulator.FIRE, () -> LevelScreen.gameState == 3);
        play.waitForPlay();
        // The attack leaves the morale at 0.
        assertEquals(0, LevelScreen.morale);
        emu.waitFor(() -> target.health < health, 3000);
    }

    /**
     * Waits for input mode 0 before soft right, as the other openers do.
     */
    private static void openMenu() {
        emu.waitFor(() -> LevelScreen.inputMode == 0, 2000);
        play.pressUntil(Emulator.SOFT_RIGHT, () -> LevelScreen.screenState == 1);
        waitFrames(2); // the menu's first frames are painted
    }

    /** Entry 0 returns to play. */
    private static void closeMenu() {
        // Left brings the cursor back to entry 0 on page 0; fire on it leads to screenState 8 and
        // then play.
        play.pressUntil(Emulator.LEFT, () -> level.menuPage == 0 && level.menuCursor == 0);
        play.pressUntil(Emulator.FIRE, () -> LevelScreen.screenState == 8);
        play.waitForPlay();
    }

    /** Holds a touch until the game, which reads touches once a frame like keys, has reacted. */
    private static void touchUntil(int x, int y, BooleanSupplier reacted) {
        emu.pointerPress(x, y);
        try {
            emu.waitFor(reacted, 2000);
        } finally {
            emu.pointerRelease(x, y);
        }
    }

    private static void openPopup() {
        emu.waitFor(() -> LevelScreen.inputMode == 0, 2000);
        // During play a tap at the bottom right opens the avatar pop-up, state 13; inside the menu
        // the same spot is back.
        emu.tap(225, 305);
        emu.waitFor(() -> LevelScreen.gameState == 13, 2000);
    }

    /** Key 1 opens the bag, the second entry is the candied haws, fire picks them. */
    private static void openBagOnCandiedHaws() {
        emu.waitFor(() -> LevelScreen.inputMode == 0, 2000);
        play.pressUntil(KEY_1, () -> LevelScreen.gameState == 2);
        play.pressUntil(Emulator.RIGHT, () -> level.itemCursor == 1);
        // Checks that the cursor is on item 5 before fire, since the entries shift once items run
        // out.
        assertEquals(5, level.itemChoices[level.itemCursor]);
        play.pressUntil(Emulator.FIRE, () -> level.skillActive);
    }

    /** Presses a number key until the game has read it, then waits a frame for what it did. */
    private static void pressNumber(int key) {
        emu.waitFor(() -> LevelScreen.gameState == 0, 2000);
        // The game clears Keys.key7 or Keys.key3 when it reads the key, and pressUntil waits for
        // that.
        play.pressUntil(key, () -> !(key == KEY_7 ? Keys.key7 : Keys.key3));
        waitFrames(1);
    }

    /** Walks right out of stage 4 and on into stage 5 until the enemies there put the player on guard. */
    private static void walkToStage5Battle() {
        if (LevelScreen.stageIndex == 5) {
            return;
        }
        // Right is held for up to 20 seconds, through the stage change, until battleState 1; it is
        // released in finally.
        emu.keyPress(Emulator.RIGHT);
        try {
            emu.waitFor(() -> LevelScreen.stageIndex == 5 && LevelScreen.screenState == 0
                    && PlayerCharacter.battleState == 1, 20000);
        } finally {
            emu.keyRelease(Emulator.RIGHT);
        }
    }

    /** Waits out an enemy's blow or spell until the player stands on guard again. */
    private static void awaitStance() {
        // gameState 0 together with battleState 1 means no screen is open and the stance is up.
        emu.waitFor(() -> LevelScreen.gameState == 0 && PlayerCharacter.battleState == 1, 10000);
    }

    private static int activeEnemies() {
        int count = 0;
        // Only the first unitCount units are checked, and each active one adds 1.
        for (int i = 0; i < UnitPool.unitCount; i++) {
            count += level.enemyManager.units[i].active ? 1 : 0;
        }
        return count;
    }

    private static void waitFrames(int frames) {
        for (int i = 0; i < frames; i++) {
            // gcCounter changes once per frame, so each pass waits for one change; waitFrames(2)
            // waits out two frames.
            int frame = LevelScreen.gcCounter;
            emu.waitFor(() -> LevelScreen.gcCounter != frame, 2000);
        }
    }
}
