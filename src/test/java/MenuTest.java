/*
 * Starts the app from GameAppBase and checks the splash, then the main menu held by the shared
 * GameView. Tests run in name order on one game, and each leaves it in the main menu. Keys and
 * taps go through the emulator, and the asserts read MenuCanvas's static selection and scroll
 * fields. Tap positions follow the menu layout that the tests assume: rows 28 pixels high from y
 * 53, a hit column centred on the width of sprite 1, and the back spot at the bottom right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start up to the main menu, the menu by keys and by touch, and its story and
 * help, sound and info pages. One game runs for the whole class; each test leaves it in the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static Emulator emu;
    static GameView view;
    static MenuCanvas menu;

    @BeforeClass
    public static void start() throws Exception {
        emu = Emulator.start("GameAppBase");
        // The splash must be current straight after start, before the GameView replaces it.
        assertTrue("the splash comes first", emu.current() instanceof SplashCanvas);
        emu.waitFor(() -> emu.current() instanceof GameView, 10000);
        view = GameAppBase.sharedState;
        menu = view.gameScene;
    }

    static void backToMenu() {
        emu.tap(225, 305);
        emu.waitFor(() -> menu.inMenu, 2000);
    }

    @Test
    public void a_startShowsIntroThenMenu() {
        emu.waitFor(() -> menu.iflogo, 10000);
        assertSame(menu, view.currentScreen);
        assertTrue(menu.inMenu);
        // A 240 by 320 screen, which all the tap coordinates assume.
        assertEquals(240, view.getWidth());
        assertEquals(320, view.getHeight());
        // the title image is drawn over the background once the intro is over
        emu.waitFor(() -> emu.pixel(120, 100) != emu.pixel(5, 5), 2000);
        // the menu takes its sprites from the pool in turn, which hands out loaded ones only
        for (int i = 0; i <= view.spriteCount; i++) {
            assertTrue(view.nextSprite().image != null);
        }
    }

    @Test
    public void b_menuByKeysWrapsAround() {
        // Six entries, 0 to 5: two downs from 0 give 2, three ups wrap to 5, right wraps 5 to 0,
        // and left wraps back to 5.
        MenuCanvas.selected = 0;
        emu.key(Emulator.DOWN);
        emu.key(Emulator.DOWN);
        assertEquals(2, MenuCanvas.selected);
        emu.key(Emulator.UP);
        emu.key(Emulator.UP);
        emu.key(Emulator.UP);
        assertEquals(5, MenuCanvas.selected);
        emu.key(Emulator.RIGHT);
        assertEquals(0, MenuCanvas.selected);
        emu.key(Emulator.LEFT);
        assertEquals(5, MenuCanvas.selected);
    }

    @Test
    public void c_menuByTouchSelectsThenOpens() {
        // With title width w, x = (240 - w) / 2 + 5 lies 5 pixels inside the column's left edge.
        int x = (240 - titleWidth()) / 2 + 5; // inside the hit column, left of the title's middle
        // Row 4 starts at 53 + 112 = 165, so y 175 is 10 pixels into it; the first tap selects it
        // and a second tap on the same row opens it.
        emu.tap(x, 53 + 28 * 4 + 10); // row 4: info
        assertEquals(4, MenuCanvas.selected);
        assertTrue(menu.inMenu);
        emu.tap(x, 53 + 28 * 4 + 10);
        assertFalse(menu.inMenu);
        backToMenu();
        // y 81 = 53 + 28 is the edge between rows 0 and 1 and hits neither, so the selection stays
        // 4.
        emu.tap(x, 53 + 28); // exactly on a row edge: nothing
        assertEquals(4, MenuCanvas.selected);
    }

    @Test
    public void d_storyScrollsByKeysByItselfAndByDragging() {
        MenuCanvas.selected = 2;
        emu.key(Emulator.FIRE);
        assertFalse(menu.inMenu);
        assertEquals(0, MenuCanvas.scrollS);
        // The story scrolls by itself, so scrollS rises with no input.
        emu.waitFor(() -> MenuCanvas.scrollS >= 2, 3000);
        int before = MenuCanvas.scrollS;
        emu.key(Emulator.DOWN);
        assertTrue(MenuCanvas.scrollS > before);
        // a press sets the drag anchor and stops the auto-scroll; a press below it scrolls on
        emu.tap(100, 150);
        int anchored = MenuCanvas.scrollS;
        // An unchanged value after 1.2 seconds shows that the auto-scroll has stopped.
        Emulator.sleep(1200);
        assertEquals(anchored, MenuCanvas.scrollS);
        emu.tap(100, 180);
        assertEquals(anchored + 1, MenuCanvas.scrollS);
        emu.tap(100, 120);
        assertEquals(anchored, MenuCanvas.scrollS);
        backToMenu();
        // Going back to the menu resets scrollS to 0.
        assertEquals(0, MenuCanvas.scrollS);
    }

    @Test
    public void e_soundPageTurnsMusicOffAndOn() {
        MenuCanvas.selected = 3;
        emu.key(Emulator.FIRE);
        assertFalse(menu.inMenu);
        // Right sets helpmenu to 1; fire applies it, stops the music and returns to the menu.
        emu.key(Emulator.RIGHT);
        assertEquals(1, menu.helpmenu);
        emu.key(Emulator.FIRE);
        assertTrue(menu.inMenu);
        assertTrue(MusicPlayer.stopped);
        // Fire reopens the sound page, left sets helpmenu to 0, and fire starts the music again.
        emu.key(Emulator.FIRE);
        emu.key(Emulator.LEFT);
        assertEquals(0, menu.helpmenu);
        emu.key(Emulator.FIRE);
        assertFalse(MusicPlayer.stopped);
    }

    @Test
    public void f_infoPageShowsAndReturns() {
        MenuCanvas.selected = 4;
        emu.key(Emulator.FIRE);
        assertFalse(menu.inMenu);
        assertEquals(4, MenuCanvas.selected);
        emu.key(Emulator.SOFT_RIGHT);
        assertTrue(menu.inMenu);
    }

    static int titleWidth() {
        // Width of sprite slot 1, which c_ uses to place its taps.
        return view.sprites[1].width;
    }
}
