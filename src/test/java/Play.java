/*
 * Wraps a started emulator together with the game's shared view and offers the moves the tests
 * make: reaching the main menu, starting or continuing a game, holding keys across the game's
 * frame, and pressing fire through dialogues. Most helpers poll a condition with emu.waitFor
 * instead of sleeping a fixed time, and they release keys in finally so that a failed wait leaves
 * nothing held. It also supplies a replacement sms connection that records each send in the static
 * list sent and lets the game's sends succeed. That list and the registration are global and last
 * beyond a single test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Test helper: plays the game the way a player does, through the emulator's keys and taps. The
 * game reads held keys once a frame (200 ms), so a press is held over a frame.
 */
public final class Play {
    public final Emulator emu;
    public final GameView view;

    private Play(Emulator emu) {
        this.emu = emu;
        // sharedState is static on GameAppBase, so it is read only once toMenu has seen a GameView
        // on the display.
        this.view = GameAppBase.sharedState;
    }

    /** Starts the MIDlet and waits for the main menu. */
    public static Play toMenu() throws Exception {
        Emulator emu = Emulator.start("GameAppBase");
        // The MIDlet's Displayable becomes a GameView only after startup, so the Play is built
        // after this wait.
        emu.waitFor(() -> emu.current() instanceof GameView, 10000);
        Play play = new Play(emu);
        // Waits for the gameScene's iflogo flag while gameScene is the current screen, the state
        // that newGame and pickContinue start from.
        emu.waitFor(() -> play.view.gameScene.iflogo && play.view.currentScreen == play.view.gameScene, 10000);
        return play;
    }

    /** Picks a main menu entry (0 new game, 1 continue) and waits until the level scene runs. */
    public static Play newGame(int entry) throws Exception {
        Play play = toMenu();
        // Each DOWN moves the selection one entry, so entry 1 takes one press.
        for (int i = 0; i < entry; i++) {
            play.emu.key(Emulator.DOWN);
        }
        play.emu.key(Emulator.FIRE);
        // The level scene is the view's titleScene, which level() also returns.
        play.emu.waitFor(() -> play.view.currentScreen == play.view.titleScene, 10000);
        return play;
    }

    /** Picks Continue on the main menu and waits for free play. */
    public void continueGame() {
        pickContinue();
        waitForPlay();
    }

    /** Picks Continue on the main menu and waits until the level scene runs. */
    public void pickContinue() {
        // It waits on inMenu rather than the logo, so it can be called again after a game has gone
        // back to the title.
        emu.waitFor(() -> view.currentScreen == view.gameScene && view.gameScene.inMenu, 10000);
        // DOWN then FIRE selects entry 1, Continue.
        emu.key(Emulator.DOWN);
        emu.key(Emulator.FIRE);
        emu.waitFor(() -> view.currentScreen == view.titleScene, 10000);
    }

    public LevelScreen level() {
        return view.titleScene;
    }

    /** Holds a key for one frame and more. */
    public void hold(int keyCode, long ms) {
        emu.keyPress(keyCode);
        Emulator.sleep(ms);
        emu.keyRelease(keyCode);
        // The pause after release keeps the next key action from joining onto this one.
        Emulator.sleep(60);
    }

    public void press(int keyCode) {
        // 260 ms is longer than one 200 ms frame, so the game reads the key at least once.
        hold(keyCode, 260);
    }

    /** Holds a key until the game has reacted, so that a key read once a frame acts once. */
    public void pressUntil(int keyCode, java.util.function.BooleanSupplier reacted) {
        emu.keyPress(keyCode);
        try {
            // If the game never reacts, the wait fails after 3 s and the finally still releases
            // the key.
            emu.waitFor(reacted, 3000);
        } finally {
            emu.keyRelease(keyCode);
            Emulator.sleep(60);
        }
    }

    /** Presses fire until the condition holds, as a player reading through a dialogue. */
    public void fireUntil(java.util.function.BooleanSupplier done, int maxPresses) {
        // The condition is checked before each press, so a state that is already done takes no
        // presses; the assertion reports when maxPresses ran out first.
        for (int i = 0; i < maxPresses && !done.getAsBoolean(); i++) {
            press(Emulator.FIRE);
        }
        assertTrue("gave up after " + maxPresses + " presses", done.getAsBoolean());
    }

    /** Waits until the level scene plays freely (no dialogue, no event, no loading). */
    public void waitForPlay() {
        // The tests treat both states at 0 as free play.
        emu.waitFor(() -> LevelScreen.screenState == 0 && LevelScreen.gameState == 0, 10000);
    }

    /**
     * Continues a save from stage 4 (Continue opens stage 3), plays stage 3's scene on to stage 4,
     * and pays the trial gate there through the test's own sms connection.
     */
    public void continueToPaidStage4(int[] bag) {
        // saved on stage 4 at level 0 with full HP and MP
        SaveStore.saveString("jian", SaveStore.buildStateString(0, 4, PlayerCharacter.levelHpTable[0], 0, 0, 0, 0, 0,
                0, 0, PlayerCharacter.levelMpTable[0], PlayerCharacter.levelStatC[0], false, bag, PlayerCharacter.learnedSpells,
                new boolean[44]));
        // The save just written is on stage 4, and Continue opens the stage before it, which the
        // next assertion checks.
        pickContinue();
        assertEquals(3, LevelScreen.stageIndex);
        // Up to 80 fire presses read through stage 3's scene until the game opens the purchase
        // screen at the gate.
        fireUntil(() -> PurchaseCanvas.purchasing, 80);
        // The paid connection is registered before the confirm key, so the gate's send succeeds.
        paidSms();
        emu.key(Emulator.SOFT_LEFT);
        emu.waitFor(() -> !PurchaseCanvas.purchasing, 5000);
        // Fire then reads stage 4's opening dialogue until free play with no pending step.
        fireUntil(() -> LevelScreen.gameState == 0 && !LevelScreen.stepPending, 20);
        assertEquals(4, LevelScreen.stageIndex);
    }

    /** What the test's own sms connection has sent: "address text", one entry a message. */
    public static final List<String> sent = new ArrayList<>();

    /**
     * Registers an sms connection whose sends succeed, as a paying player's phone's would; the
     * served one sends nothing. Unregister the returned adapter to be unpaid again.
     */
    public static ConnectorAdapter paidSms() {
        // The adapter ignores mode and timeouts and returns a new SentBox for every open, named by
        // the full connection string.
        ConnectorAdapter adapter = new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) {
                return new SentBox(name);
            }
        };
        // Registered for the "sms" scheme, so the game's sms connections open through this adapter
        // instead of the emulator's own.
        ImplFactory.registerGCF("sms", adapter);
        return adapter;
    }

    /** A MessageConnection that sends every text message, listing it in sent. */
    private static final class SentBox implements MessageConnection {
        /**
         * The name given to open becomes the default address of every message made without one.
         */
        final String address;

        SentBox(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to) {
            // A text message that keeps its payload and address in plain fields, with no length
            // limit.
            return new TextMessage() {
                String text;
                String addr = to;

                public String getPayloadText() {
                    return text;
                }

                public void setPayloadText(String t) {
                    text = t;
                }

                public String getAddress() {
                    return addr;
                }

                public void setAddress(String a) {
                    addr = a;
                }

                public Date getTimestamp() {
                    return null;
                }
            };
        }

        public void send(Message message) {
            // The cast assumes a text message, so any other message type throws
            // ClassCastException; the entry joins address and text with one space.
            sent.add(message.getAddress() + " " + ((TextMessage) message).getPayloadText());
        }

        public int numberOfSegments(Message message) {
            // Every message counts as one segment, whatever its length.
            return 1;
        }

        public Message receive() {
            // Nothing ever arrives on this connection, and the listener and close calls below do
            // nothing.
            return null;
        }

        public void setMessageListener(MessageListener listener) {
        }

        public void close() {
        }
    }
}
