/*
 * Emulator: test helper that runs a MIDlet inside MicroEmulator 2.0.4 in this JVM, with no window
 * (java.awt.headless=true), so that tests run on CI without an X server.
 *
 * The device is MicroEmulator's resizable device set to a 240x320 touch screen; every Canvas gets
 * the whole screen, full-screen mode or not. RecordStores live in memory for the whole JVM (see
 * clearRecordStores). Key events go to the DisplayAccess of the MIDlet on screen and pointer events
 * to the device's InputMethod, where MicroEmulator's window sends them too, so keyPressed,
 * pointerPressed and so on run on that MIDlet's "event-thread" (and a GameCanvas's getKeyStates
 * sees the keys); each call here returns only after the event has been handled. screenshot() copies,
 * on the event thread, the last frame that MicroEmulator painted.
 *
 * One emulator per JVM: start() destroys a MIDlet left running by an earlier start(). The game keeps
 * static state, so surefire runs each test class in a fresh JVM (pom.xml: reuseForks=false).
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.InputMethodImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.util.MemoryRecordStoreManager;

public final class Emulator {

    /**
     * One screen size serves as the --resizableDevice size, as the paintable rectangle set in init
     * and as the size of every screenshot; the tests' pixel indexing assumes rows WIDTH long.
     */
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    /** Key codes of MicroEmulator's default buttons; digits are '0'..'9' (48..57), '*' 42, '#' 35. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    /**
     * Tests also pass characters such as '7', whose value 55 is that digit's key code.
     */
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** How long any wait in this class may take before the test fails. */
    public static final long TIMEOUT_MS = 10000;

    /**
     * Set once by init and never cleared: non-null means device, display and RecordStore manager
     * are ready for the rest of the JVM.
     */
    private static Common common;
    /**
     * The component MicroEmulator paints frames into; screenshot reads its display image.
     */
    private static DisplayComponent screen;
    /**
     * The emulator from the last start, stopped by the next one, so only one MIDlet runs at a
     * time.
     */
    private static Emulator running;

    private final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet class of that name (loaded by the test's class loader). */
    public static Emulator start(String midletClassName) throws Exception {
        return start(Class.forName(midletClassName).asSubclass(MIDlet.class));
    }

    /**
     * Creates the MIDlet and calls startApp on this thread, as MicroEmulator's own launcher does,
     * then waits until it has put a Displayable on the screen.
     */
    public static synchronized Emulator start(Class<? extends MIDlet> type) throws Exception {
        // init comes first, so the device exists before the previous MIDlet is stopped and the new
        // one is built.
        init();
        if (running != null) {
            running.stop();
        }
        MIDlet midlet;
        // The MIDlet constructor binds itself to the context set for this thread.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            // Needs a no-argument constructor. A failure here or in startApp leaves start with an
            // exception, after the finally below has run.
            midlet = type.getDeclaredConstructor().newInstance();
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } finally {
            // Cleared even when construction or startApp fails, so the context does not stay bound
            // to this thread for a later start.
            MIDletBridge.setThreadMIDletContext(null);
        }
        running = new Emulator(midlet);
        // startApp can return before a Displayable is set; the wait fails the test after
        // TIMEOUT_MS if none appears.
        running.waitFor(() -> running.current() != null, TIMEOUT_MS);
        return running;
    }

    /** Empties the in-memory RecordStores (they outlive stop() and start()). */
    public static synchronized void clearRecordStores() {
        // A fresh MemoryRecordStoreManager holds no stores, so the next MIDlet sees nothing
        // earlier ones saved.
        setRecordStores(new MemoryRecordStoreManager());
    }

    /** Puts new, empty RecordStores of that kind in place. */
    public static synchronized void setRecordStores(RecordStoreManager stores) {
        init();
        common.setRecordStoreManager(stores);
    }

    private static synchronized void init() {
        // A second call returns here, so the device and display are built only once per JVM.
        if (common != null) {
            return;
        }
        // Set before the J2SE display, font and input classes below are created.
        System.setProperty("java.awt.headless", "true");
        Logger.setLocationEnabled(false);
        HeadlessContext context = new HeadlessContext();
        screen = context.displayComponent;
        common = new Common(context);
        // --rms memory keeps RecordStores in memory, and --resizableDevice gives the 240x320 size.
        List<String> params = new ArrayList<>(Arrays.asList(
                "--rms", "memory", "--resizableDevice", "" + WIDTH, "" + HEIGHT));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        // --resizableDevice sets only the full-screen size; give a normal Canvas the whole screen too.
        DeviceDisplayImpl display = (DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay();
        display.setDisplayPaintable(new Rectangle(0, 0, WIDTH, HEIGHT));
    }

    public MIDlet midlet() {
        return midlet;
    }

    /** The Displayable on the screen, or null once the MIDlet is destroyed. */
    public Displayable current() {
        return isDestroyed() ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** True after notifyDestroyed() or stop(). */
    public boolean isDestroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Destroys the MIDlet (destroyApp(true)) unless it already is. Threads of its own go on. */
    public void stop() throws Exception {
        // A null context means the MIDlet is already destroyed, so a second stop does nothing.
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        if (context != null) {
            // Nothing on screen from now on, so a repaint still queued does not paint a dead display.
            MIDletBridge.setCurrentMIDlet(null);
            context.getMIDletAccess().destroyApp(true);
        }
    }

    public void keyPress(int keyCode) {
        // Because sync follows the event, keyPressed has run before this returns, and a test can
        // read the game's state at once.
        displayAccess().keyPressed(keyCode);
        sync();
    }

    public void keyRelease(int keyCode) {
        displayAccess().keyReleased(keyCode);
        sync();
    }

    /** keyPress then keyRelease. */
    public void key(int keyCode) {
        keyPress(keyCode);
        keyRelease(keyCode);
    }

    public void pointerPress(int x, int y) {
        // Pointer events go through the input method, the same route MicroEmulator's window uses,
        // rather than straight to the Canvas.
        inputMethod().pointerPressed(x, y);
        sync();
    }

    public void pointerDrag(int x, int y) {
        inputMethod().pointerDragged(x, y);
        sync();
    }

    public void pointerRelease(int x, int y) {
        inputMethod().pointerReleased(x, y);
        sync();
    }

    /** pointerPress then pointerRelease at the same point. */
    public void tap(int x, int y) {
        pointerPress(x, y);
        pointerRelease(x, y);
    }

    /** Waits until the event thread has handled every event queued so far (keys, repaints, setCurrent). */
    public void sync() {
        // An empty task is enough: callSerially runs it after the events queued before it, so its
        // completion shows they are done.
        onEventThread(() -> { });
    }

    /** A copy of the last frame painted on the 240x320 screen (white before the first paint). */
    public BufferedImage screenshot() {
        // Filled white first, so a missing frame leaves a white image. The copy is drawn on the
        // event thread, so a frame is not read while it is being painted.
        BufferedImage copy = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics g = copy.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, HEIGHT);
        onEventThread(() -> {
            J2SEMutableImage frame = (J2SEMutableImage) screen.getDisplayImage();
            if (frame != null) {
                g.drawImage(frame.getImage(), 0, 0, null);
            }
        });
        return copy;
    }

    /** The screen as 0xRRGGBB values, row by row. */
    public int[] pixels() {
        int[] rgb = screenshot().getRGB(0, 0, WIDTH, HEIGHT, null, 0, WIDTH);
        for (int i = 0; i < rgb.length; i++) {
            // getRGB gives ARGB with alpha 0xFF; masking it off makes black 0, which FightTest's
            // lit compares against.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** The colour at (x, y) as 0xRRGGBB. */
    public int pixel(int x, int y) {
        return screenshot().getRGB(x, y) & 0xFFFFFF;
    }

    /** Polls the condition every 10 ms; fails the test if it is still false after timeoutMs. */
    public void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The condition is checked before the deadline, so one already true returns at once; with
        // 2000 ms it is polled about 200 times before the test fails.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition still false after " + timeoutMs + " ms");
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt is not thrown but recorded again, so the caller still sees the flag.
            Thread.currentThread().interrupt();
        }
    }

    /** The display of the MIDlet now on screen (after notifyDestroyed, MicroEmulator's launcher). */
    private static DisplayAccess displayAccess() {
        // Fails instead of dropping the event when no MIDlet is on screen.
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access == null || access.getDisplayAccess() == null) {
            throw new IllegalStateException("no MIDlet on screen");
        }
        return access.getDisplayAccess();
    }

    private static InputMethodImpl inputMethod() {
        return (InputMethodImpl) DeviceFactory.getDevice().getInputMethod();
    }

    /**
     * Runs the task on the event thread of the display on screen, after the events queued before it.
     * If that display goes away meanwhile (notifyDestroyed, stop), the task goes to the next one, or
     * runs here when nothing is on screen. Tasks must not mind running twice.
     */
    private static void onEventThread(Runnable task) {
        // Trace: the first pass waits 0 ms, finds display A and posts the task there; later passes
        // wait 10 ms each. If B replaces A before A ran the task, it is posted to B too, so it can
        // run twice. With nothing on screen it runs on this thread. The deadline counts only while
        // one display holds the task.
        CountDownLatch done = new CountDownLatch(1);
        Runnable counted = () -> {
            try {
                task.run();
            } finally {
                done.countDown();
            }
        };
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        DisplayAccess posted = null;
        try {
            // posted stays null until the first post, so the first await does not wait at all.
            while (!done.await(posted == null ? 0 : 10, TimeUnit.MILLISECONDS)) {
                MIDletAccess access = MIDletBridge.getMIDletAccess();
                DisplayAccess onScreen = access == null ? null : access.getDisplayAccess();
                if (onScreen == null) {
                    counted.run();
                } else if (onScreen != posted) {
                    posted = onScreen;
                    posted.getDisplay().callSerially(counted);
                } else if (System.currentTimeMillis() > end) {
                    throw new AssertionError("event thread busy for " + TIMEOUT_MS + " ms");
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** What org.microemu.app.Headless sets up: no window, frames painted into an image. */
    private static final class HeadlessContext implements EmulatorContext {
        /**
         * One instance of each, handed out by the getters for as long as the JVM runs.
         */
        final DisplayComponent displayComponent = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
            return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
            return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
            return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
            return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
            // Resources are read through the current MIDlet's class, so a name resolves as
            // Class.getResourceAsStream resolves it for that class.
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            // Nothing is opened for any url.
            return false;
        }
    }
}
