/*
 * Checks which track MusicPlayer plays in each place, and how the game pauses when the display
 * shows another screen. The record stores are cleared and a save is written before the game
 * starts, so Continue starts from it. Tests run in name order on one game, and b_ and c_ walk on
 * from where a_ left the player. c_ pays the purchase screen with the SMS connection from
 * Play.paidSms, registered only for that step, because d_ goes on to a boss stage beyond it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Each area's music (the map theme on stage entry, the boss track on boss stages, track 4
 * on the main menu) and the pause when another screen hides the game. The class continues a save
 * at stage 3, so play starts on stage 2. One game runs for the whole class.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    static Play play;
    static Emulator emu;
    static Display display;

    @BeforeClass
    public static void start() throws Exception {
        // Cleared first so that writeSave adds record 1 to an empty store.
        Emulator.clearRecordStores();
        writeSave(3);
        play = Play.toMenu();
        emu = play.emu;
        // The display lets b_ put another screen in front of the game.
        display = Display.getDisplay(emu.midlet());
    }

    @Test
    public void a_menuAndFirstAreaPlayTheirTracks() {
        assertEquals(4, MusicPlayer.currentTrack);
        assertEquals(Player.STARTED, MusicPlayer.player.getState());
        play.continueGame();
        assertEquals(2, LevelScreen.stageIndex);
        assertEquals(0, GameView.sceneIndex);
        assertEquals(0, MusicPlayer.currentTrack);
        assertEquals(Player.STARTED, MusicPlayer.player.getState());
    }

    @Test
    public void b_hidingPausesTheGameAndShowingResumes() {
        emu.keyPress(Emulator.RIGHT);
        int x0 = PlayerCharacter.pixelX;
        emu.waitFor(() -> PlayerCharacter.pixelX > x0, 2000);
        // Showing a Form hides the game, which must then enter screenState 4 and let go of held
        // keys.
        display.setCurrent(new Form("call"));
        try {
            emu.waitFor(() -> LevelScreen.screenState == 4, 2000);
            assertFalse("held keys are let go", Keys.right);
            int x = PlayerCharacter.pixelX;
            Emulator.sleep(600);
            assertEquals("nothing moves while hidden", x, PlayerCharacter.pixelX);
        } finally {
            // Released in finally so a failed wait does not leave right held.
            emu.keyRelease(Emulator.RIGHT);
        }
        display.setCurrent(play.view);
        emu.waitFor(() -> LevelScreen.screenState == 0, 2000);
        int x = PlayerCharacter.pixelX;
        Emulator.sleep(600);
        // Right was released while the game was hidden, so after it shows again the player stays
        // still until a key is pressed.
        assertEquals("the walk does not go on by itself", x, PlayerCharacter.pixelX);
        play.hold(Emulator.RIGHT, 600);
        assertTrue("the game plays again", PlayerCharacter.pixelX > x);
    }

    @Test
    public void c_newAreaChangesTrackAndTheSameThemeKeepsPlaying() {
        // Kept so c_ can check that the same Player object goes on playing and is later closed.
        Player forest = MusicPlayer.player;
        emu.keyPress(Emulator.RIGHT);
        try {
            emu.waitFor(() -> LevelScreen.stageIndex == 3, 15000);
        } finally {
            emu.keyRelease(Emulator.RIGHT);
        }
        // stage 3 has the same theme: its loader ends by starting the scene, the music plays on
        emu.waitFor(() -> LevelScreen.screenState == 0 && LevelScreen.gameState == 1, 5000);
        assertEquals(0, MusicPlayer.currentTrack);
        // The same object shows that no new player was made for the same theme.
        assertSame(forest, MusicPlayer.player);
        assertEquals(Player.STARTED, forest.getState());
        // Fires through dialogue up to 80 times until the purchase screen opens on stage 4, with
        // track 2 playing and the earlier player closed.
        play.fireUntil(() -> PurchaseCanvas.purchasing, 80);
        assertEquals(4, LevelScreen.stageIndex);
        assertEquals(2, GameView.sceneIndex);
        assertEquals(2, MusicPlayer.currentTrack);
        assertEquals(Player.STARTED, MusicPlayer.player.getState());
        assertEquals(Player.CLOSED, forest.getState());
        // pay the trial gate (for the boss stage in d_)
        ConnectorAdapter sms = Play.paidSms();
        try {
            // Waits for the render canvas, then soft left confirms the purchase.
            emu.waitFor(() -> emu.current() == play.view.renderCanvas, 3000);
            emu.key(Emulator.SOFT_LEFT);
            emu.waitFor(() -> !PurchaseCanvas.purchasing, 3000);
        } finally {
            // Unregistered even on failure, so the paid connection is not left in place.
            ImplFactory.unregistedGCF("sms", sms);
        }
    }

    @Test
    public void d_bossStagePlaysTheBossTrack() throws Exception {
        toTitle();
        assertEquals(4, MusicPlayer.currentTrack);
        // A save at 11 makes Continue open stage 10, which the asserts expect to use scene 1 and
        // track 5.
        writeSave(11);
        play.continueGame();
        assertEquals(10, LevelScreen.stageIndex);
        assertTrue(GameView.pendingRedraw);
        assertEquals(1, GameView.sceneIndex);
        assertEquals(5, MusicPlayer.currentTrack);
        assertEquals(Player.STARTED, MusicPlayer.player.getState());
    }

    /** Writes a save at that stage (Continue opens the stage before it). */
    private static void writeSave(int stage) throws Exception {
        // Builds the record as #-separated fields with the stage second, then 18 and 5 ones and 44
        // false flags.
        StringBuilder s = new StringBuilder("2#" + stage + "#77#123#64#222#0#0#0#0#30#7#false");
        for (int i = 1; i <= 18; i++) {
            s.append("#1");
        }
        s.append("#1#1#1#1#1");
        for (int i = 0; i < 44; i++) {
            s.append("#false");
        }
        byte[] bytes = s.toString().getBytes();
        RecordStore rs = RecordStore.openRecordStore("jian", true);
        // Record 1 is replaced when the store already has a record, so repeated saves keep one
        // record.
        if (rs.getNumRecords() == 0) {
            rs.addRecord(bytes, 0, bytes.length);
        } else {
            rs.setRecord(1, bytes, 0, bytes.length);
        }
        rs.closeRecordStore();
    }

    /** Leaves the game for the title through the in-game menu's last entry. */
    private static void toTitle() {
        // Fires up to 40 times through any dialogue until play is idle, so soft right can open the
        // menu.
        play.fireUntil(() -> LevelScreen.screenState == 0 && LevelScreen.gameState == 0, 40);
        play.pressUntil(Emulator.SOFT_RIGHT, () -> LevelScreen.screenState == 1);
        // Entry 5 leaves for the title; left is pressed only when the cursor is somewhere else.
        if (play.level().menuCursor != 5) {
            play.pressUntil(Emulator.LEFT, () -> play.level().menuCursor == 5);
        }
        play.pressUntil(Emulator.FIRE, () -> play.view.currentScreen == play.view.gameScene);
    }
}
