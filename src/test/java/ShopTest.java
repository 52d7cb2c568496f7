/*
 * Drives one emulated game through the two stage-4 shops by pressing keys and reading the game's
 * static state, then checks what each purchase and sale does to gold, bag slots and stock counts.
 * The class setup loads a save with a prepared bag and continues to stage 4. After that, each test
 * depends on the gold, bag and position the previous test left, so the name-ordered run matters.
 * Each test enters a shop with enterShop, moves between pages with pressUntil and back, and ends
 * with leaveShop so the next one starts in normal play. The helpers sell, buy, sellTopRow and
 * sellShownPiece each wrap one transaction and wait for the shop's cooldown or result flag to
 * clear before the next key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The two shops of stage 4, reached by pressing up under their marks. The item shop
 * (mark 5) sells potions, the equipment shop (mark 6) weapons and armour for the player and the
 * partner; both buy back at the full price. One game runs for the whole class: it goes on from a
 * save to stage 4 and pays the trial gate on the way in. Each test leaves the shop.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    /**
     * These values are passed to enterShop and compared there with LevelScreen.shopKind, so they
     * must match what the game stores for each shop.
     */
    static final int ITEM_SHOP = 0, EQUIPMENT_SHOP = 1;

    /**
     * These are set once in start and shared by every test, because the same game keeps running
     * from test to test.
     */
    static Play play;
    static Emulator emu;
    static LevelScreen level;
    static PlayerCharacter player;

    @BeforeClass
    public static void start() throws Exception {
        play = Play.toMenu();
        emu = play.emu;
        level = play.level();
        // bag: a talisman, two candied haws, a meat bun, a herb; no vegetable bun (slot 6)
        int[] bag = new int[18];
        bag[4] = 1;
        bag[5] = 2;
        bag[7] = 1;
        bag[8] = 1;
        play.continueToPaidStage4(bag);
        // The player is read only after the stage is loaded, from the level's playerState.
        player = level.playerState;
    }

    @Test
    public void a_itemShopSellsPotionsAndBuysThemBack() {
        // Gold is a static field, so the tests set it directly. With 20, the 4-gold haws leave 20
        // - 4 = 16.
        PlayerCharacter.gold = 20; // earned in the fights before
        enterShop(ITEM_SHOP);
        // itemCounts is indexed by the shop's item list (0 haws, 2 meat bun), while inventory is
        // indexed by bag slot (5, 7). A purchase has to raise both.
        int stock = player.itemCounts[0];

        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1); // buy
        // The buy list shows two rows at a time and opens on items 0 and 1.
        assertArrayEquals(new int[] {0, 1}, level.selectedItems);
        // A positive purchaseCooldown shows that the shop took the press. Waiting for it keeps a
        // second FIRE from buying twice.
        play.pressUntil(Emulator.FIRE, () -> level.purchaseCooldown > 0); // candied haws, 4 gold
        assertEquals(16, PlayerCharacter.gold);
        assertEquals(3, PlayerCharacter.inventory[5]);
        assertEquals(stock + 1, player.itemCounts[0]);

        back(0);
        // After back(0) the cursor is on row 1, buy, and one RIGHT moves it to row 2, sell.
        play.pressUntil(Emulator.RIGHT, () -> level.shopRow == 2);
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1); // sell
        // itemChoices lists the item numbers the bag can sell, and the haws come first.
        assertEquals(0, level.itemChoices[0]);
        play.pressUntil(Emulator.FIRE, () -> level.purchaseCooldown > 0); // the top row: candied haws
        // Selling pays back the full price: 16 + 4 = 20.
        assertEquals(20, PlayerCharacter.gold);
        assertEquals(2, PlayerCharacter.inventory[5]);
        assertEquals(stock, player.itemCounts[0]);

        leaveShop();
        assertEquals(2, PlayerCharacter.moveMode); // facing down, away from the counter
    }

    @Test
    public void b_buyingNeedsGoldForTheWholePrice() {
        enterShop(ITEM_SHOP);
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1);
        play.pressUntil(Emulator.DOWN, () -> level.shopSubCol == 1);
        // The first DOWN moves the cursor to the lower shown row. The next one scrolls, so shopCol
        // becomes the index of the first item shown.
        play.pressUntil(Emulator.DOWN, () -> level.shopCol == 1); // rows 1 and 2, cursor on 2
        assertArrayEquals(new int[] {1, 2}, level.selectedItems);
        int price = player.itemPrices[2]; // meat bun, 16 gold
        int bag = PlayerCharacter.inventory[7];
        int stock = player.itemCounts[2];

        // One gold short, for example 15 for the 16-gold bun. purchaseResult 1 is the refusal, and
        // it must leave gold, bag and stock unchanged.
        PlayerCharacter.gold = price - 1;
        play.pressUntil(Emulator.FIRE, () -> level.purchaseResult == 1);
        assertEquals(price - 1, PlayerCharacter.gold);
        assertEquals(bag, PlayerCharacter.inventory[7]);
        assertEquals(stock, player.itemCounts[2]);

        // Exactly the price is enough: 16 - 16 = 0. So the purchase rule is gold at least the
        // price, not more than it.
        PlayerCharacter.gold = price;
        play.pressUntil(Emulator.FIRE, () -> level.purchaseResult == 0);
        assertEquals(0, PlayerCharacter.gold);
        assertEquals(bag + 1, PlayerCharacter.inventory[7]);
        assertEquals(stock + 1, player.itemCounts[2]);
        leaveShop();
    }

    @Test
    public void c_equipmentShopSellsEachKindAndBuysItBackByItsNumber() {
        enterShop(EQUIPMENT_SHOP);
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1); // buy: swords, armour, staffs, robes
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 2); // swords
        play.pressUntil(Emulator.DOWN, () -> level.shopSubCol == 1); // the iron sword, 10 gold
        // Nine gold is one short of the 10-gold iron sword.
        PlayerCharacter.gold = 9;
        play.pressUntil(Emulator.FIRE, () -> level.purchaseResult == 1);
        assertEquals(0, PlayerCharacter.weaponCounts[1]);
        // Waiting for purchaseResult to return to -1 keeps the next pressUntil from being
        // satisfied by a stale result.
        emu.waitFor(() -> level.purchaseResult == -1, 4000);
        PlayerCharacter.gold = 10;
        play.pressUntil(Emulator.FIRE, () -> level.purchaseResult == 0);
        assertEquals(0, PlayerCharacter.gold);
        assertEquals(1, PlayerCharacter.weaponCounts[1]);
        emu.waitFor(() -> level.purchaseResult == -1, 4000);
        // Page 2 is the category's list and page 1 the category page, so two backs are needed to
        // reach the first page.
        back(1);
        back(0);

        // the sell list numbers swords 0-7, armour 8-11, staffs 12-14, robes 15-18; besides the
        // iron sword the bag holds one spare of each starting piece
        play.pressUntil(Emulator.RIGHT, () -> level.shopRow == 2);
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1);
        // By that numbering the list is the wooden sword 0, the iron sword 1, the leather armour
        // 8, the wooden staff 12 and the linen robe 15.
        assertArrayEquals(new int[] {0, 1, 8, 12, 15}, level.itemChoices);
        sellTopRow(player.weaponPrices[0], () -> PlayerCharacter.weaponCounts[0]); // 0 wooden sword
        // A piece whose count reaches zero leaves the sell list, so the list shifts up by one.
        assertArrayEquals(new int[] {1, 8, 12, 15}, level.itemChoices);
        // the cursor on the second row sells that row's piece: the armour, and the sword stays
        play.pressUntil(Emulator.DOWN, () -> level.shopSubCol == 1);
        // The gold is read before the sale, so the check below sees only this sale's payment.
        int gold = PlayerCharacter.gold;
        sell();
        assertEquals(gold + player.armorPrices[0], PlayerCharacter.gold);
        assertEquals(0, PlayerCharacter.armorCounts[0]); // 8 leather armour
        assertEquals(1, PlayerCharacter.weaponCounts[1]);
        assertArrayEquals(new int[] {1, 12, 15}, level.itemChoices);
        sellTopRow(player.weaponPrices[1], () -> PlayerCharacter.weaponCounts[1]); // 1 iron sword
        sellTopRow(player.staffPrices[0], () -> player.staffCounts[0]); // 12 wooden staff
        sellTopRow(player.clothPrices[0], () -> player.clothCounts[0]); // 15 linen robe
        // Selling the last piece closes the sell list and returns to page 0 without a key.
        assertEquals(0, level.shopPage); // nothing left to sell
        leaveShop();
    }

    @Test
    public void d_listsAfterAOneRowListShowTwoRowsAgain() {
        // With 500 gold, none of the purchases below can be refused.
        PlayerCharacter.gold = 500;
        enterShop(ITEM_SHOP);
        play.pressUntil(Emulator.RIGHT, () -> level.shopRow == 2);
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1); // sell down to one kind
        // itemChoiceCount counts the sellable kinds. Each sell() empties the top row one unit at a
        // time until only one kind is left.
        while (level.itemChoiceCount > 1) {
            sell();
        }
        assertEquals(1, level.selectedItems.length);
        back(0);
        play.pressUntil(Emulator.LEFT, () -> level.shopRow == 1);
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1); // buy
        // This is the point of the test: after a one-row list, the buy list must again show two
        // rows.
        assertArrayEquals(new int[] {0, 1}, level.selectedItems);
        back(0);
        play.pressUntil(Emulator.RIGHT, () -> level.shopRow == 2);
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1); // the one kind's list, one row
        assertEquals(1, level.selectedItems.length);
        back(0);
        play.pressUntil(Emulator.LEFT, () -> level.shopRow == 1);
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1);
        play.pressUntil(Emulator.DOWN, () -> level.shopSubCol == 1);
        // Item 1 in the shop's list is the vegetable bun.
        int buns = player.itemCounts[1]; // the vegetable bun, 8 gold
        play.pressUntil(Emulator.FIRE, () -> level.purchaseCooldown > 0);
        assertEquals(buns + 1, player.itemCounts[1]);
        leaveShop();

        // the equipment shop's pages: a wooden sword, leather armour and a wooden staff
        enterShop(EQUIPMENT_SHOP);
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1);
        // This runs once for each of three categories, swords, armour and staffs, with shopCol
        // picking the category. RIGHT is pressed only when the cursor is not already on it,
        // because pressUntil would otherwise step past it.
        for (int kind = 0; kind < 3; kind++) {
            // The lambdas need an effectively final copy of the loop variable.
            int k = kind;
            if (level.shopCol != k) {
                play.pressUntil(Emulator.RIGHT, () -> level.shopCol == k);
            }
            play.pressUntil(Emulator.FIRE, () -> level.shopPage == 2);
            assertArrayEquals(new int[] {0, 1}, level.selectedItems);
            // The cursor goes back to the top row so item 0 of each category is bought.
            play.pressUntil(Emulator.UP, () -> level.shopSubCol == 0);
            buy();
            back(1);
        }
        back(0);
        play.pressUntil(Emulator.RIGHT, () -> level.shopRow == 2);
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1); // sell
        // Test c sold every spare piece, so the bag holds only the three bought here: 0, 8 and 12.
        // The two shown rows are 0 and 8.
        assertArrayEquals(new int[] {0, 8, 12}, level.itemChoices);
        assertArrayEquals(new int[] {0, 8}, level.selectedItems);
        sellShownPiece();
        leaveShop();
    }

    @Test
    public void e_equipmentSellListSellsThePieceShownUnderTheCursor() {
        PlayerCharacter.gold = 500;
        enterShop(EQUIPMENT_SHOP);
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1);
        if (level.shopCol != 0) {
            play.pressUntil(Emulator.LEFT, () -> level.shopCol == 0);
        }
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 2); // swords, scrolled to the fourth
        // The first DOWN moves the cursor to the lower row, and each further DOWN scrolls one row,
        // so two scrolls leave the cursor on sword 3.
        play.pressUntil(Emulator.DOWN, () -> level.shopSubCol == 1);
        play.pressUntil(Emulator.DOWN, () -> level.shopSubRow == 1);
        play.pressUntil(Emulator.DOWN, () -> level.shopSubRow == 2);
        // Sword 3 is bought twice, so a copy is still owned after the first sale below.
        buy();
        buy();
        back(1);
        back(0);

        // the sell list opens at its top, not on the buy page's row
        play.pressUntil(Emulator.RIGHT, () -> level.shopRow == 2);
        play.pressUntil(Emulator.FIRE, () -> level.shopPage == 1);
        // The list holds sword 3 and the armour 8 and staff 12 left by test d.
        assertArrayEquals(new int[] {3, 8, 12}, level.itemChoices);
        // Both cursor values are zero: the sell list starts at its top row.
        assertEquals(0, level.shopSubRow + level.shopSubCol);
        sellShownPiece();
        // scrolled one row down, the cursor's row is the list's last piece
        play.pressUntil(Emulator.DOWN, () -> level.shopSubCol == 1);
        play.pressUntil(Emulator.DOWN, () -> level.shopSubRow == 1);
        // With the cursor on the second row and the list scrolled by one, the shown rows are 8 and
        // 12.
        assertArrayEquals(new int[] {8, 12}, level.selectedItems);
        sellShownPiece();
        sellShownPiece(); // the sword, and the armour is left on one row
        assertEquals(1, level.selectedItems.length);
        leaveShop();
    }

    /** Walks along the row under the shop marks to the shop's mark and presses up into the shop. */
    private static void enterShop(int kind) {
        // Each shop's mark spans two tile columns: 9 and 10 for the item shop, 12 and 13 for the
        // equipment shop.
        int first = kind == ITEM_SHOP ? 9 : 12; // the mark's columns: first and first + 1
        // This is the tile column of the sprite's centre. For example, pixelX 140 with a 16-pixel
        // frame gives (140 + 8) / 16 = 9.
        int column = (PlayerCharacter.pixelX + PlayerCharacter.frameWidths[0] / 2) / 16;
        // The player walks only when the centre is outside both of the mark's columns. Otherwise
        // pressing up enters at once.
        if (column < first) {
            hold(Emulator.RIGHT, () -> (PlayerCharacter.pixelX + PlayerCharacter.frameWidths[0] / 2) / 16 >= first);
        } else if (column > first + 1) {
            hold(Emulator.LEFT, () -> (PlayerCharacter.pixelX + PlayerCharacter.frameWidths[0] / 2) / 16 <= first + 1);
        }
        // Screen state 6 is the shop. The shop must open on page 0 with the cursor on the buy row.
        hold(Emulator.UP, () -> LevelScreen.screenState == 6);
        assertEquals(kind, LevelScreen.shopKind);
        assertEquals(0, level.shopPage);
        assertEquals(1, level.shopRow); // buy
    }

    /** Back to the shop's first page, whose last row leaves; play goes on after a short load. */
    private static void leaveShop() {
        // A key pressed during the cooldown may be ignored, so the loop waits for it to end before
        // going back.
        emu.waitFor(() -> level.purchaseCooldown <= 0, 3000);
        // Each back lowers the page by one until the first page is reached.
        while (level.shopPage > 0) {
            back(level.shopPage - 1);
        }
        // Row 3 is the leave row. FIRE on it moves the screen state to 8 before play resumes.
        play.pressUntil(Emulator.LEFT, () -> level.shopRow == 3);
        play.pressUntil(Emulator.FIRE, () -> LevelScreen.screenState == 8);
        play.waitForPlay();
    }

    private static void back(int page) {
        // SOFT_LEFT is repeated until the shop reaches the wanted page.
        play.pressUntil(Emulator.SOFT_LEFT, () -> level.shopPage == page);
    }

    /** Sells the piece under the cursor and waits until the shop takes keys again. */
    private static void sell() {
        // This waits for the cooldown to start and then end, so the next call's FIRE is not lost
        // to it.
        play.pressUntil(Emulator.FIRE, () -> level.purchaseCooldown > 0);
        emu.waitFor(() -> level.purchaseCooldown <= 0, 3000);
    }

    /** On the equipment buy page: buys the piece under the cursor, and waits for the result to go. */
    private static void buy() {
        // purchaseResult 0 means the purchase succeeded. The wait for -1 clears it for the next
        // buy.
        play.pressUntil(Emulator.FIRE, () -> level.purchaseResult == 0);
        emu.waitFor(() -> level.purchaseResult == -1, 4000);
    }

    /** Sells the equipment piece shown on the cursor's row: its full price is paid, its count drops. */
    private static void sellShownPiece() {
        // The shown rows are selectedItems, and shopSubCol picks the row under the cursor. The
        // count is read before the sale.
        int piece = level.selectedItems[level.shopSubCol];
        int gold = PlayerCharacter.gold;
        int count = owned(piece);
        sell();
        // The number is mapped back to a price list by the same ranges owned uses. For example,
        // piece 12 gives staffPrices[0] and piece 9 gives armorPrices[1].
        int price = piece >= 15 ? player.clothPrices[piece - 15] : piece >= 12 ? player.staffPrices[piece - 12]
                : piece >= 8 ? player.armorPrices[piece - 8] : player.weaponPrices[piece];
        assertEquals(gold + price, PlayerCharacter.gold);
        assertEquals(count - 1, owned(piece));
    }

    /** The count of an equipment piece numbered as in the sell list. */
    private static int owned(int piece) {
        // Weapon and armour counts are read from static fields, while staff and robe counts are
        // read from the player instance.
        return piece >= 15 ? player.clothCounts[piece - 15] : piece >= 12 ? player.staffCounts[piece - 12]
                : piece >= 8 ? PlayerCharacter.armorCounts[piece - 8] : PlayerCharacter.weaponCounts[piece];
    }

    /** Sells the top row: the gold rises by the full price, the piece's count drops by one. */
    private static void sellTopRow(int price, IntSupplier count) {
        // This sells only from the top row, with no scroll and the cursor on the first row.
        assertEquals(0, level.shopSubRow + level.shopSubCol);
        int gold = PlayerCharacter.gold;
        int before = count.getAsInt();
        sell();
        assertEquals(gold + price, PlayerCharacter.gold);
        assertEquals(before - 1, count.getAsInt());
    }

    private static void hold(int key, BooleanSupplier until) {
        // The key is held for as long as the condition takes, up to 10 seconds. It is released in
        // finally so a failed wait does not leave it down for later tests.
        emu.keyPress(key);
        try {
            emu.waitFor(until, 10000);
        } finally {
            emu.keyRelease(key);
        }
    }
}
