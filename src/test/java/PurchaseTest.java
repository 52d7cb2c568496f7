/*
 * Runs the game's purchase screen, PurchaseCanvas, both from the left soft key during play and at
 * the gate met on entering stage 4. start clears the record stores, writes a save in the game's
 * '#' layout and continues it, so every test shares one running game and the static player state.
 * The unpaid tests use the emulator's own sms connection; the paid ones swap in Play.paidSms and
 * unregister it in finally, so later tests are unpaid again. The tests follow the screen's pages
 * through menuState (2 is the item page, 3 the confirm page, 0 the gate) and through screenState,
 * where 10 shows a page and 20 is where an unpaid confirm ends up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * The trial gate on entering stage 4 and the SMS item shop. MicroEmulator's own
 * sms connection sends nothing, so every send fails (unpaid); the paid tests register a connection
 * whose sends succeed. The class continues a save at stage 3, so play starts on stage 2, one walk
 * and stage 3's scene away from the gate. One game runs for the whole class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    static Play play;
    static Emulator emu;
    static PurchaseCanvas shop;

    @BeforeClass
    public static void start() throws Exception {
        // Clearing first keeps records left by an earlier test class from being read by Continue.
        Emulator.clearRecordStores();
        // A save at level 2 on stage 3 makes Continue open stage 2.
        writeSave(2, 3);
        play = Play.toMenu();
        emu = play.emu;
        // renderCanvas is the Displayable the emulator shows during a purchase, so the tests
        // compare emu.current() against it.
        shop = play.view.renderCanvas;
        play.continueGame();
    }

    @Test
    public void a_itemPurchaseFailsUnpaidAndReturnsToTheGame() {
        // The bag is cloned so the later comparison sees it as it was before the attempt.
        int[] bag = PlayerCharacter.inventory.clone();
        // The key is held only until purchasing turns true; the switch of the display is awaited
        // on its own.
        play.pressUntil(Emulator.SOFT_LEFT, () -> PurchaseCanvas.purchasing);
        emu.waitFor(() -> emu.current() == shop, 3000);
        assertEquals(2, PurchaseCanvas.menuState);
        assertEquals(10, shop.screenState);
        // Two DOWN presses from the first item select item 2.
        emu.key(Emulator.DOWN);
        emu.key(Emulator.DOWN);
        assertEquals(2, shop.selectedItem);
        // The left soft key moves from the item page to the confirm page, and a second press sends
        // the message.
        emu.key(Emulator.SOFT_LEFT);
        assertEquals(3, PurchaseCanvas.menuState);
        emu.key(Emulator.SOFT_LEFT);
        emu.waitFor(() -> shop.screenState == 20, 3000);
        // A send that fails grants nothing.
        assertArrayEquals(bag, PlayerCharacter.inventory);
        // no: back to the item page; no again: back to the game
        emu.key(Emulator.SOFT_RIGHT);
        assertEquals(2, PurchaseCanvas.menuState);
        assertEquals(10, shop.screenState);
        emu.key(Emulator.SOFT_RIGHT);
        emu.waitFor(() -> !PurchaseCanvas.purchasing && emu.current() == play.view, 3000);
        play.waitForPlay();
        assertArrayEquals(bag, PlayerCharacter.inventory);
        // the soft key was let go on the purchase screen; the game must not see it still held
        Emulator.sleep(600);
        assertFalse(PurchaseCanvas.purchasing);
    }

    @Test
    public void b_cornerTapOpensTheItemPageAndDropsHeldKeys() {
        // The key is pressed by its character code, and Keys.key3 follows it while the game has
        // focus.
        emu.keyPress('3');
        try {
            assertTrue(Keys.key3);
            // A tap at the bottom-left corner opens the item page just as the left soft key does.
            emu.tap(10, 310);
            emu.waitFor(() -> emu.current() == shop, 3000);
            assertEquals(2, PurchaseCanvas.menuState);
            assertFalse("a key held into the purchase screen is let go", Keys.key3);
        } finally {
            emu.keyRelease('3');
        }
        // A tap at the bottom-right corner leaves the purchase screen.
        emu.tap(230, 310);
        emu.waitFor(() -> !PurchaseCanvas.purchasing, 3000);
        play.waitForPlay();
        // key3 stays false after the return, even though the key was let go while the purchase
        // screen was showing.
        assertFalse(Keys.key3);
    }

    @Test
    public void c_paidItemsGrantWhatTheyList() {
        int[] weapons = PlayerCharacter.weaponCounts.clone();
        int[] armour = PlayerCharacter.armorCounts.clone();
        int[] bag = PlayerCharacter.inventory.clone();
        // The paid connection stays registered for all five buys, and the finally unregisters it
        // even if a buy fails.
        ConnectorAdapter sms = Play.paidSms();
        try {
            // Items 0 to 4 are bought in page order, and each buy returns to free play before the
            // next one begins.
            for (int item = 0; item < 5; item++) {
                buy(item);
            }
        } finally {
            ImplFactory.unregistedGCF("sms", sms);
        }
        // Purchases add to the counts rather than set them, so the expected arrays are built on
        // the cloned counts.
        weapons[7] += 1; // 斩魔剑 X1
        armour[3] += 1; // 钢甲 X1
        bag[11] += 3; // 催眠花 X3
        bag[7] += 5; // 肉包子 X5
        bag[9] += 3; // 人参 X3
        assertArrayEquals(weapons, PlayerCharacter.weaponCounts);
        assertArrayEquals(armour, PlayerCharacter.armorCounts);
        assertArrayEquals(bag, PlayerCharacter.inventory);
        // There is one send per item bought.
        assertEquals(5, Play.sent.size());
        // The first entry is item 0's message, in sent's "address text" form.
        assertEquals("sms://1060000000 SMS_CODE_PLACEHOLDER", Play.sent.get(0));
        // Item purchases leave chargeCount at 0; only the gate adds to it, as f_ shows.
        assertEquals(0, PurchaseCanvas.chargeCount);
    }

    @Test
    public void d_trialGateFailsUnpaidAndDecliningResetsToTheTitle() throws Exception {
        // equipment the player put on before the gate (set here instead of through the menu)
        PlayerCharacter.weaponIndex = 7;
        PlayerCharacter.armorIndex = 3;
        // Holding right walks from stage 2 into stage 3.
        emu.keyPress(Emulator.RIGHT);
        try {
            emu.waitFor(() -> LevelScreen.stageIndex == 3, 15000);
        } finally {
            emu.keyRelease(Emulator.RIGHT);
        }
        // Fire reads stage 3's scene until the gate opens; by then stageIndex already reads 4.
        play.fireUntil(() -> PurchaseCanvas.purchasing, 80);
        assertEquals(4, LevelScreen.stageIndex);
        emu.waitFor(() -> emu.current() == shop, 3000);
        // The gate opens on page 0, not on the item page 2.
        assertEquals(0, PurchaseCanvas.menuState);
        assertEquals(10, shop.screenState);
        emu.key(Emulator.SOFT_LEFT);
        emu.waitFor(() -> shop.screenState == 20, 3000);
        // An unpaid gate counts nothing, either in memory or in record store "charge";
        // storedCharge needs that store to exist with a first record.
        assertEquals(0, PurchaseCanvas.chargeCount);
        assertEquals(0, storedCharge());

        // Declining the gate with the right soft key ends at the main menu, not back on stage 3.
        emu.key(Emulator.SOFT_RIGHT);
        emu.waitFor(() -> emu.current() == play.view && play.view.currentScreen == play.view.gameScene, 5000);
        assertFalse(PurchaseCanvas.purchasing);
        assertTrue(play.view.gameScene.inMenu);
        assertEquals(0, MenuCanvas.selected);
        assertEquals(0, GameView.level);
        assertEquals(0, PlayerCharacter.experience);
        // Of the first twelve bag entries, only 4 and 5 hold one each; the save's counts 1 to 12
        // are gone.
        for (int i = 0; i < 12; i++) {
            assertEquals("bag " + i, i == 4 || i == 5 ? 1 : 0, PlayerCharacter.inventory[i]);
        }
        assertEquals(0, PlayerCharacter.weaponIndex);
        assertEquals(0, PlayerCharacter.armorIndex);
        assertEquals(0, PlayerCharacter.staffIndex);
        assertEquals(0, PlayerCharacter.clothIndex);
        // the title image is drawn over the menu background
        emu.waitFor(() -> emu.pixel(120, 100) != emu.pixel(5, 5), 3000);
    }

    @Test
    public void f_paidTrialGateUnlocksStage4() throws Exception {
        // Continue from a save as the game writes it on stage 4: stage 3's scene, the way on,
        // starts afresh (no dialogue left open by d_'s declined gate) and leads to the gate again
        SaveStore.saveString("jian", SaveStore.buildStateString(0, 4, 77, 0, 0, 0, 0, 0, 0, 0, 30, 7, false,
                new int[18], new int[5], new boolean[44]));
        // Continue opens stage 3 from this stage-4 save, with no step left pending.
        play.pickContinue();
        assertEquals(3, LevelScreen.stageIndex);
        assertFalse(LevelScreen.stepPending);
        play.fireUntil(() -> PurchaseCanvas.purchasing, 80);
        emu.waitFor(() -> emu.current() == shop, 5000);
        assertEquals(0, PurchaseCanvas.menuState);
        // sent is cleared so the count below holds only the gate's message, not the five from c_.
        Play.sent.clear();
        ConnectorAdapter sms = Play.paidSms();
        try {
            emu.key(Emulator.SOFT_LEFT);
            emu.waitFor(() -> !PurchaseCanvas.purchasing, 3000);
        } finally {
            ImplFactory.unregistedGCF("sms", sms);
        }
        assertEquals(1, Play.sent.size());
        // A paid gate counts once, both in memory and in the stored record.
        assertEquals(1, PurchaseCanvas.chargeCount);
        assertEquals(1, storedCharge());
        // stage 4 plays: its opening dialogue, then free walking
        play.fireUntil(() -> LevelScreen.screenState == 0 && LevelScreen.gameState == 0, 40);
        assertEquals(4, LevelScreen.stageIndex);
        int x = PlayerCharacter.pixelX;
        // A 600 ms hold that moves the player shows stage 4 is playable, and purchasing stays
        // false, so the gate did not reopen.
        play.hold(Emulator.RIGHT, 600);
        assertNotEquals(x, PlayerCharacter.pixelX);
        assertFalse(PurchaseCanvas.purchasing);
    }

    /** Buys one item from the SMS item page opened by the left soft key. */
    private static void buy(int item) {
        // The key is released as soon as purchasing is true, so it is not held long enough to act
        // a second time.
        play.pressUntil(Emulator.SOFT_LEFT, () -> PurchaseCanvas.purchasing);
        emu.waitFor(() -> emu.current() == shop, 3000);
        assertEquals(2, PurchaseCanvas.menuState);
        while (shop.selectedItem != item) {
            emu.key(Emulator.DOWN);
        }
        emu.key(Emulator.SOFT_LEFT);
        assertEquals(3, PurchaseCanvas.menuState);
        emu.key(Emulator.SOFT_LEFT);
        // A successful send ends purchasing, and play resumes before the next buy.
        emu.waitFor(() -> !PurchaseCanvas.purchasing, 3000);
        play.waitForPlay();
    }

    /** Writes a save at that stage (Continue opens the stage before it), bag counts 1 to 18. */
    private static void writeSave(int level, int stage) throws Exception {
        // The fields run in the save's order joined by '#': level, stage, then fixed values for
        // the rest of the first 13, followed by 18 bag counts, five ones and 44 false flags, 80
        // fields in all.
        StringBuilder s = new StringBuilder(level + "#" + stage + "#77#123#64#222#0#0#0#0#30#7#false");
        for (int i = 1; i <= 18; i++) {
            s.append('#').append(i);
        }
        s.append("#1#1#1#1#1");
        for (int i = 0; i < 44; i++) {
            s.append("#false");
        }
        // The text is only ASCII digits, letters and '#', so the default charset gives the same
        // bytes on any common platform.
        byte[] bytes = s.toString().getBytes();
        // The stores were cleared just before, so this add creates record 1.
        RecordStore rs = RecordStore.openRecordStore("jian", true);
        rs.addRecord(bytes, 0, bytes.length);
        rs.closeRecordStore();
    }

    /** Leaves the game for the title through the in-game menu's last entry. */
    private static void toTitle() {
        play.pressUntil(Emulator.SOFT_RIGHT, () -> LevelScreen.screenState == 1);
        if (play.level().menuCursor != 5) {
            play.pressUntil(Emulator.LEFT, () -> play.level().menuCursor == 5);
        }
        play.pressUntil(Emulator.FIRE, () -> play.view.currentScreen == play.view.gameScene);
    }

    /** The count kept in record store "charge" (its first int). */
    private static int storedCharge() throws Exception {
        // readInt takes the first four bytes, big-endian, and throws if the record holds fewer.
        return new DataInputStream(new ByteArrayInputStream(record("charge"))).readInt();
    }

    private static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // Record id 1 is the first record ever added to a store.
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }
}
