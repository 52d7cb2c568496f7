/*
 * Starts the game, waits for the menu to set iflogo, chooses the exit entry with UP and FIRE, and
 * checks that the MIDlet is destroyed with exitRequested set; a second start in the same JVM must
 * open on the splash.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu's last entry ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEntryEndsTheMidlet() throws Exception {
        Emulator emu = Emulator.start("GameAppBase");
        emu.waitFor(() -> emu.current() instanceof GameView, 10000);
        MenuCanvas menu = GameAppBase.sharedState.gameScene;
        emu.waitFor(() -> menu.iflogo, 10000);
        emu.key(Emulator.UP);
        emu.key(Emulator.FIRE);
        emu.waitFor(emu::isDestroyed, 3000);
        assertTrue(GameAppBase.sharedState.exitRequested);

        // started again while the class stays loaded, as the emulator's restart does: the splash
        Emulator again = Emulator.start("GameAppBase");
        assertTrue(again.current() instanceof SplashCanvas);
    }
}
