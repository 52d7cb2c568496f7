import static org.junit.Assert.assertTrue;

/**
 * Test helper: plays the game the way a player does, through the emulator's keys and taps. The
 * game reads held keys once a frame (200 ms), so a press is held over a frame.
 */
public final class Play {
    public final Emulator emu;
    public final GameView view;

    private Play(Emulator emu) {
        this.emu = emu;
        this.view = GameAppBase.sharedState;
    }

    /** Starts the MIDlet and waits for the main menu. */
    public static Play toMenu() throws Exception {
        Emulator emu = Emulator.start("GameAppBase");
        emu.waitFor(() -> emu.current() instanceof GameView, 10000);
        Play play = new Play(emu);
        emu.waitFor(() -> play.view.gameScene.iflogo && play.view.currentScreen == play.view.gameScene, 10000);
        return play;
    }

    /** Picks a main menu entry (0 new game, 1 continue) and waits until the level scene runs. */
    public static Play newGame(int entry) throws Exception {
        Play play = toMenu();
        for (int i = 0; i < entry; i++) {
            play.emu.key(Emulator.DOWN);
        }
        play.emu.key(Emulator.FIRE);
        play.emu.waitFor(() -> play.view.currentScreen == play.view.titleScene, 10000);
        return play;
    }

    public LevelScreen level() {
        return view.titleScene;
    }

    /** Holds a key for one frame and more. */
    public void hold(int keyCode, long ms) {
        emu.keyPress(keyCode);
        Emulator.sleep(ms);
        emu.keyRelease(keyCode);
        Emulator.sleep(60);
    }

    public void press(int keyCode) {
        hold(keyCode, 260);
    }

    /** Holds a key until the game has reacted, so that a key read once a frame acts once. */
    public void pressUntil(int keyCode, java.util.function.BooleanSupplier reacted) {
        emu.keyPress(keyCode);
        try {
            emu.waitFor(reacted, 3000);
        } finally {
            emu.keyRelease(keyCode);
            Emulator.sleep(60);
        }
    }

    /** Presses fire until the condition holds, as a player reading through a dialogue. */
    public void fireUntil(java.util.function.BooleanSupplier done, int maxPresses) {
        for (int i = 0; i < maxPresses && !done.getAsBoolean(); i++) {
            press(Emulator.FIRE);
        }
        assertTrue("gave up after " + maxPresses + " presses", done.getAsBoolean());
    }

    /** Waits until the level scene plays freely (no dialogue, no event, no loading). */
    public void waitForPlay() {
        emu.waitFor(() -> LevelScreen.screenState == 0 && LevelScreen.gameState == 0, 10000);
    }
}
