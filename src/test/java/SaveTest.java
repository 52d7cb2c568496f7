/*
 * Checks the save round trip through the game's record store "jian" and the menus. start clears
 * the stores, writes a stage-3 save with writeRecord and continues it; each later test leaves for
 * the title with toTitle, rewrites "jian" if it needs to and continues again, so the tests depend
 * on their order and on one running game. Records are read back with record and split on '#'. The
 * field indices follow the layout that save builds: 13 leading fields, 18 bag counts from index
 * 13, five magic counts, and 44 cleared flags from index 36. The paid gate in a_ uses Play.paidSms
 * and unregisters it afterwards.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * The save point writes record store "jian", and Continue on the main menu reads it back.
 * The class starts from a save at stage 3 (as the game writes it: level, stage, HP, experience,
 * position, camera, partner HP, MP, partner flag, 18 bag counts, 5 magic counts, 44 cleared flags),
 * so Continue opens stage 2 and the save point (stage 3) is one walk away. One game runs for the
 * whole class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    static Play play;
    static Emulator emu;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.clearRecordStores();
        // The save is level 2, stage 3, 77 HP and 123 experience, with 30 and 7 in fields 10 and
        // 11 and no partner.
        writeRecord("jian", save(2, 3, 77, 123, 30, 7, false));
        play = Play.toMenu();
        emu = play.emu;
        continueGame();
        play.waitForPlay();
    }

    @Test
    public void a_savePointWritesTheGame() {
        // Continue reads the stage back one lower than stored: the save said 3, the game is on 2.
        assertEquals(2, LevelScreen.stageIndex);
        emu.keyPress(Emulator.RIGHT);
        try {
            // Holding right walks from stage 2 into stage 3; the finally releases the key even on
            // a timeout.
            emu.waitFor(() -> LevelScreen.stageIndex == 3, 15000);
        } finally {
            emu.keyRelease(Emulator.RIGHT);
        }
        // stage 3 is a save point, but its scene leaves no free play there: the save waits for
        // stage 4, behind the trial gate, which this class pays through its own sms connection
        play.fireUntil(() -> PurchaseCanvas.purchasing, 80);
        ConnectorAdapter sms = Play.paidSms();
        try {
            emu.key(Emulator.SOFT_LEFT);
            emu.waitFor(() -> !PurchaseCanvas.purchasing, 5000);
        } finally {
            ImplFactory.unregistedGCF("sms", sms);
        }
        // Fire reads stage 4's opening until free play.
        play.fireUntil(() -> LevelScreen.screenState == 0 && LevelScreen.gameState == 0, 40);
        // The record is polled until field 1 reads 4, which shows the save written on stage 4 has
        // landed.
        emu.waitFor(() -> field(record("jian"), 1).equals("4"), 5000);

        // A limit of -1 keeps trailing empty fields, so the length counts every field between
        // separators.
        String[] saved = record("jian").split("#", -1);
        // That makes 80 fields in all.
        assertEquals(13 + 18 + 5 + 44, saved.length);
        assertEquals("2", saved[0]);
        assertEquals("" + PlayerCharacter.displayedHp, saved[2]);
        assertEquals("123", saved[3]);
        // Field 5 holds posY + 42; for example, a posY of 100 is stored as 142.
        assertEquals("" + (PlayerCharacter.posY + 42), saved[5]);
        assertEquals("" + PlayerCharacter.hp, saved[10]);
        assertEquals("" + PlayerCharacter.attack, saved[11]);
        assertEquals("" + PlayerCharacter.hasPartner, saved[12]);
        for (int i = 0; i < 18; i++) {
            assertEquals("bag " + i, "" + PlayerCharacter.inventory[i], saved[13 + i]);
        }
        for (int i = 0; i < 44; i++) {
            // The cleared flags start at index 36, after 13 + 18 + 5 earlier fields.
            assertEquals("stage " + i, "" + LevelScreen.stageCleared[i], saved[36 + i]);
        }
    }

    @Test
    public void b_continueReadsTheSaveBack() {
        String[] saved = record("jian").split("#");
        // Going to the title resets level and experience to 0, as the next two assertions show.
        toTitle();
        assertEquals(0, GameView.level);
        assertEquals(0, PlayerCharacter.experience);
        continueGame();
        assertEquals(2, GameView.level);
        assertEquals(3, LevelScreen.stageIndex); // stored 4, read back one lower
        // HP comes back as the value stored in field 2 by a_.
        assertEquals(Integer.parseInt(saved[2]), PlayerCharacter.displayedHp);
        assertEquals(123, PlayerCharacter.experience);
        // The first twelve entries hold the counts 1 to 12 from start's save, which a_ wrote back
        // unchanged.
        for (int i = 0; i < 12; i++) {
            assertEquals("bag " + i, i + 1, PlayerCharacter.inventory[i]);
        }
        for (int i = 0; i < 3; i++) {
            assertTrue("stage " + i, LevelScreen.stageCleared[i]);
        }
        assertFalse(LevelScreen.stageCleared[4]);
        // the save had the partner, but stages 0 to 3 are always played alone
        assertEquals("true", saved[12]);
        assertFalse(PlayerCharacter.hasPartner);
        assertEquals(0, LevelScreen.screenState);
    }

    @Test
    public void c_continueOnStage3PlaysItsSceneOnToStage4() {
        // b_ continued the save written on stage 4: stage 3 has no way on but its scene, which
        // plays again and leads to stage 4 (paid in a_)
        assertEquals(1, LevelScreen.gameState);
        // No sms connection is registered here, yet stage 4 is reached without the purchase
        // screen, so the payment made in a_ still holds.
        play.fireUntil(() -> LevelScreen.stageIndex == 4 && LevelScreen.screenState == 0 && LevelScreen.gameState == 0, 80);
        assertTrue(PlayerCharacter.hasPartner);
    }

    @Test
    public void d_continueRestoresThePartner() {
        toTitle();
        // A save on stage 6 that has the partner opens stage 5.
        writeRecord("jian", save(2, 6, 77, 123, 30, 7, true));
        continueGame();
        assertEquals(5, LevelScreen.stageIndex);
        assertTrue(PlayerCharacter.hasPartner);
        // The values 30 and 7 are read from save fields 10 and 11.
        assertEquals(30, PlayerCharacter.hp);
        assertEquals(7, PlayerCharacter.attack);
    }

    @Test
    public void e_menuSaveEntryWritesTheGame() {
        toTitle();
        writeRecord("jian", save(2, 3, 77, 123, 30, 7, false));
        continueGame();
        play.waitForPlay();
        play.pressUntil(Emulator.SOFT_RIGHT, () -> LevelScreen.screenState == 1);
        emu.pointerPress(180, 60); // third button of the top row: save
        // Pressing at the button moves the cursor there before the release.
        emu.waitFor(() -> play.level().menuCursor == 2, 2000);
        emu.pointerRelease(180, 60);
        // The first fire leads to menu state 2, and the second returns the menu to state 0 once
        // the save has run.
        play.pressUntil(Emulator.FIRE, () -> GameView.menuState == 2);
        play.pressUntil(Emulator.FIRE, () -> GameView.menuState == 0);
        // The menu save stores the current stage, 2, in field 1.
        assertEquals("2", field(record("jian"), 1));
        assertEquals("\u4fdd\u5b58\u6210\u529f", play.level().messageText); // saved

        // with the phone's storage full the save fails, and the menu says so
        Emulator.setRecordStores(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        });
        try {
            play.pressUntil(Emulator.SOFT_RIGHT, () -> LevelScreen.screenState == 1);
            emu.pointerPress(180, 60);
            emu.waitFor(() -> play.level().menuCursor == 2, 2000);
            emu.pointerRelease(180, 60);
            play.pressUntil(Emulator.FIRE, () -> GameView.menuState == 2);
            play.pressUntil(Emulator.FIRE, () -> GameView.menuState == 0);
            assertEquals("\u6ca1\u6709\u4fdd\u5b58\u6210\u529f", play.level().messageText); // not saved
        } finally {
            // The stores are cleared even when an assertion above fails.
            Emulator.clearRecordStores();
        }
    }

    @Test
    public void f_saveStringLayoutAndShortRecords() {
        // fields joined by '#', field 5 stored as y + 42, arrays written without their lengths
        assertEquals("1#2#3#4#5#48#7#8#9#10#11#12#true#13#14#15#false#true",
                SaveStore.buildStateString(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, true,
                        new int[] {13, 14}, new int[] {15}, new boolean[] {false, true}));
        // splitString trims surrounding whitespace and keeps empty fields between separators, a
        // string without a separator gives one field, and null gives null.
        assertArrayEquals(new String[] {"a", "", "b"}, SaveStore.splitString(" a##b \n", "#"));
        assertArrayEquals(new String[] {"0"}, SaveStore.splitString("0", "#"));
        assertNull(SaveStore.splitString(null, "#"));
        // Loading from a store never written returns "0".
        assertEquals("0", SaveStore.loadString("never-saved"));

        // a record of five fields or fewer starts a new game
        toTitle();
        // A five-field record is treated as no save, so Continue starts a new game at stage 0 with
        // level 0 and the level-0 HP.
        writeRecord("jian", "2#9#50#10#0");
        continueGame();
        assertEquals(0, MenuCanvas.selected);
        assertEquals(0, LevelScreen.stageIndex);
        assertEquals(0, GameView.level);
        assertEquals(PlayerCharacter.levelHpTable[0], PlayerCharacter.displayedHp);
    }

    @Test
    public void g_continueOnStages0And4LeadsOnFromThere() {
        // a save on stage 1 opens stage 0, whose opening (its only way on) plays again
        toTitle();
        writeRecord("jian", save(2, 1, 77, 123, 30, 7, false));
        continueGame();
        // Stage 0's opening runs in gameState 1 with the same dialogue a new game shows.
        assertEquals(0, LevelScreen.stageIndex);
        assertEquals(1, LevelScreen.gameState);
        emu.waitFor(() -> LevelScreen.stepPending, 3000);
        assertArrayEquals(play.level().tileMap.laodStrings(play.level().actionTargets0[0]), play.level().dialogLines);

        // a save on stage 5 opens stage 4 at its right side, as walking back from stage 5 does,
        // with the camera inside the map
        toTitle();
        writeRecord("jian", save(2, 5, 77, 123, 30, 7, true));
        continueGame();
        play.waitForPlay();
        assertEquals(4, LevelScreen.stageIndex);
        // The camera sits at its bottom-right limit: rows - viewRows and columns - viewColumns
        // tiles.
        assertEquals(TileMap.rows - TileMap.viewRows, LevelScreen.cameraTileY);
        assertEquals(TileMap.columns - TileMap.viewColumns, LevelScreen.cameraTileX);
        // posX is the screen width minus the frame width, so the player stands at the right edge.
        assertEquals(MapActor.screenWidth - PlayerCharacter.frameWidths[0], PlayerCharacter.posX);
        assertEquals(180, PlayerCharacter.pixelY);
        int x = PlayerCharacter.pixelX;
        // A 600 ms hold to the left moves the player, so play is free at that spot.
        play.hold(Emulator.LEFT, 600);
        assertTrue(PlayerCharacter.pixelX < x);
    }

    /** A save as saveGame writes it, with bag counts 1 to 18 and no stage cleared. */
    private static String save(int level, int stage, int hp, int exp, int partnerHp, int mp, boolean partner) {
        StringBuilder s = new StringBuilder();
        s.append(level).append('#').append(stage).append('#').append(hp).append('#').append(exp);
        // Fields 4 to 9 are fixed, and the partner HP, MP and partner flag follow them.
        s.append("#64#222#0#0#0#0#").append(partnerHp).append('#').append(mp).append('#').append(partner);
        for (int i = 1; i <= 18; i++) {
            s.append('#').append(i);
        }
        s.append("#1#1#1#1#1");
        for (int i = 0; i < 44; i++) {
            s.append("#false");
        }
        return s.toString();
    }

    /** Picks Continue on the main menu and waits until the level scene is on. */
    private static void continueGame() {
        // Waiting on inMenu lets this follow a return to the title.
        emu.waitFor(() -> play.view.currentScreen == play.view.gameScene && play.view.gameScene.inMenu, 10000);
        emu.key(Emulator.DOWN);
        // One DOWN must select entry 1, Continue.
        assertEquals(1, MenuCanvas.selected);
        emu.key(Emulator.FIRE);
        emu.waitFor(() -> play.view.currentScreen == play.view.titleScene, 10000);
    }

    /** Leaves the game (or its menu) for the title through the in-game menu's last entry. */
    private static void toTitle() {
        // If the in-game menu is not open, up to 150 fire presses read any dialogue until free
        // play, then the right soft key opens the menu.
        if (LevelScreen.screenState != 1) {
            play.fireUntil(() -> LevelScreen.screenState == 0 && LevelScreen.gameState == 0, 150);
            play.pressUntil(Emulator.SOFT_RIGHT, () -> LevelScreen.screenState == 1);
        }
        if (play.level().menuCursor != 5) {
            // LEFT is held until the cursor reaches 5.
            play.pressUntil(Emulator.LEFT, () -> play.level().menuCursor == 5);
        }
        play.pressUntil(Emulator.FIRE, () -> play.view.currentScreen == play.view.gameScene);
    }

    private static void writeRecord(String store, String text) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            byte[] bytes = text.getBytes();
            // A new store has no records, so the add creates record 1; otherwise record 1 is
            // overwritten so that Continue reads the new text.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                rs.setRecord(1, bytes, 0, bytes.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // The checked RecordStore exceptions become AssertionError, so callers, lambdas
            // included, need no throws clause.
            throw new AssertionError(e);
        }
    }

    private static String record(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            // The bytes are decoded with the default charset, the same one getBytes used in
            // writeRecord.
            String text = new String(rs.getRecord(1));
            rs.closeRecordStore();
            return text;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static String field(String record, int index) {
        // split without a limit drops trailing empty fields, which does not affect the early index
        // asked for here.
        return record.split("#")[index];
    }
}
