/*
 * Runs a menu scene that first shows an intro image for a few frames and then a six-entry main
 * menu with a selector sprite. It also shows three sub-pages: two scrolling text pages and a
 * two-option page. handleKey moves the static menuState and cursorIndex and flips inMenu, and
 * paint reads the same fields to choose what to draw. onEnter has to run before paint, because it
 * fetches the four sprites from the view that every drawing method uses. Key codes -1 to -6 are
 * the only keys handled, and all of them are ignored until the intro finishes.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScene
{

    private ImageFrame backgroundImage;
    private ImageFrame titleImage;
    private ImageFrame selectorImage;
    private ImageFrame introImage;
    /**
     * Static and shared across instances: in the main menu it is the highlighted entry (0 to 5),
     * and outside it, it is the page that is open.
     */
    public static int menuState;
    private static int titleY = 53;
    private static int soundTitleY;
    public boolean inMenu;
    /**
     * Index of the first text line shown on a scrolling page, clamped by drawText before drawing.
     */
    public static int cursorIndex = 0;
    public int introTicks;
    public boolean introDone;
    public int soundIndex;
    /**
     * X positions of the two options on the menuState 3 page, indexed by soundIndex.
     */
    public int soundColumnX[];

    public MenuScreen()
    {
        backgroundImage = null;
        titleImage = null;
        selectorImage = null;
        introImage = null;
        inMenu = true;
        introTicks = 0;
        introDone = false;
        soundIndex = 0;
        soundColumnX = new int[] {
            50, 100
        };
        resourcePaths = new Vector();
        resourcePaths.addElement("/res/menu.png");//主界面png
        resourcePaths.addElement("/res/font0.png");//字体
        resourcePaths.addElement("/res/menu_touxiang.png");
        resourcePaths.addElement("/res/zhang2.png");
        try
        {
            // The loaded image is discarded, and a missing resource is silently ignored.
            Image.createImage("/res/menu_touxiang.png");
        }
        catch(IOException e) { }
    }

    public final void onEnter(GameView view)
    {
        this.view = view;
        new Random();
        MenuScreen.menuState = 0;
        inMenu = true;
        // The four sprites are taken in this order from the view's sequence, so swapping these
        // lines swaps which image each field holds.
        backgroundImage = this.view.nextSprite();
        titleImage =this.view.nextSprite();
        selectorImage = this.view.nextSprite();
        introImage = this.view.nextSprite();
        this.view.soundManager.playTrack(4);
    }

    public final void refresh()
    {
        if(view != null)
            view.resetSprites();
    }

    public final void handleKey(int key)
    {
        // Keys are dropped while the intro is still on screen, so the first press cannot skip or
        // change the menu.
        if(!introDone)
            return;
        switch (key)
        {
        case -5:
        case -6:
            if(!inMenu)
            {
                // Confirming on the menuState 3 page calls buy for option 0 and sell for option 1,
                // then returns to the main menu.
                if(menuState == 3)
                    if(soundIndex == 0)
                        BaseScene.shopUi.buy();
                    else
                    if(soundIndex == 1)
                        BaseScene.shopUi.sell();
                inMenu = true;
            } else
            {
                switch (menuState)
                {
                default:
                    break;

                // Entries 0 and 1 both switch to view.menuScene; the only difference is the
                // menuState value they leave in the shared static field.
                case 0:
                    MenuScreen.menuState = 0;
                    view.sceneManager.switchScene(this, view.menuScene, true);
                    break;
                case 1:
                    MenuScreen.menuState = 1;
                    view.sceneManager.switchScene(this, view.menuScene, true);
                    break;

                case 2:
                    cursorIndex = 0;
                    MenuScreen.menuState = 2;
                    inMenu = false;
                    break;

                case 3:
                    inMenu = false;
                    MenuScreen.menuState = 3;
                    break;

                case 4:
                    MenuScreen.menuState = 4;
                    cursorIndex = 0;
                    inMenu = false;
                    break;

                case 5:
                    MenuScreen.menuState = 5;
                    view.requestExit();
                    break;
                }
            }
            break;

        case -4:
            if(inMenu)
            {
                // Next entry with wrap-around: from 5 it goes back to 0.
                MenuScreen.menuState++;
                if(MenuScreen.menuState > 5)
                    MenuScreen.menuState = 0;
                break;
            }
            if(MenuScreen.menuState == 2)
            {
                cursorIndex--;
                if(cursorIndex <= 0)
                    cursorIndex = 0;
            } else
            if(MenuScreen.menuState == 3)
            {
                soundIndex++;
                if(soundIndex > 1)
                    soundIndex = 0;
            }
            // falls through to the -1 handling

        case -1:
            if(inMenu)
            {
                MenuScreen.menuState--;
                if(MenuScreen.menuState < 0)
                    MenuScreen.menuState = 5;
            } else
            if(MenuScreen.menuState == 2)
            {
                cursorIndex--;
                if(cursorIndex < 0)
                    cursorIndex = 0;
            }
            break;

        case -3:
            if(inMenu)
            {
                MenuScreen.menuState--;
                if(MenuScreen.menuState < 0)
                    MenuScreen.menuState = 5;
            } else
            if(MenuScreen.menuState == 2)
            {
                cursorIndex--;
                if(cursorIndex <= 0)
                    cursorIndex = 0;
            } else
            if(MenuScreen.menuState == 3)
            {
                soundIndex--;
                if(soundIndex < 0)
                    soundIndex = 1;
            }
            break;

        case -2:
            if(inMenu)
            {
                MenuScreen.menuState++;
                if(MenuScreen.menuState > 5)
                    MenuScreen.menuState = 0;
            } else
            if(MenuScreen.menuState == 2)
            {
                // Scrolls down one line, wrapping to the top after the last line; with 10 lines,
                // index 9 moves to 0.
                cursorIndex++;
                if(cursorIndex > Layout.pageOneLines.length - 1)
                    cursorIndex = 0;
            }
            break;
        }
    }

    public final void handlePointer(int value)
    {
    }

    public final void paint()
    {
        view.fillScreen(0, 0, 0);
        if(introDone)
        {
            if(inMenu)
                drawMainMenu();
            else
            if(MenuScreen.menuState == 2)
                drawMenuPage(true);
            else
            if(MenuScreen.menuState == 3)
                drawSoundOptions(soundIndex);
            else
            if(MenuScreen.menuState == 4)
                drawMenuPage(false);
        } else
        {
            drawIntro();
        }
    }

    public final void drawText(int startY, String text[], int visibleRows, boolean drawBg, int yOffset)
    {
        view.graphics.setFont(view.font);
        if(drawBg)
        {
            view.graphics.setColor(0);
            view.graphics.fillRect(0, 0, BaseScene.screenWidth, BaseScene.screenHeight);
            view.graphics.setColor(0xffffff);
        } else
        {
            view.graphics.setColor(0);
        }
        view.getHeight();
        int j = view.font.getHeight();
        if(cursorIndex < 0)
            cursorIndex = 0;
        // A cursorIndex equal to text.length is not reset, and in that case the loop draws
        // nothing.
        if(cursorIndex > text.length)
            cursorIndex = 0;
        for(int k = cursorIndex; k < text.length && k - cursorIndex <= 6; k++)
            if(k < cursorIndex + visibleRows)
            {
                view.graphics.drawString(text[k], BaseScene.screenWidth / 2 - view.font.stringWidth(text[k]) / 2, startY + (k - cursorIndex) * j + yOffset, 20);
            }
    }

    private void drawMenuPage(boolean isMainMenu)
    {
        view.graphics.setColor(0xffffff);
        view.graphics.fillRect(0, 0, BaseScene.screenWidth, BaseScene.screenHeight);
        // menuState 2 shows Layout.pageOneLines and menuState 4 shows Layout.pageTwoLines; both
        // use a 50-pixel downward offset and a black background.
        if(isMainMenu)
            drawText(0, Layout.pageOneLines, 14, true, 50);
        else
            drawText(soundTitleY, Layout.pageTwoLines, 12, true, 50);
    }

    private void drawIntro()
    {
        view.drawRegion(0, 0, introImage.width, introImage.height, 0, 0, introImage, true);
        // paint advances this counter once per call. The 11th call pushes it past 10 and ends the
        // intro. Only the constructor sets introDone false, so onEnter does not replay the intro.
        introTicks += 1;
        if(introTicks > 10)
        {
            introDone = true;
            introTicks = 0;
        }
    }

    private void drawMainMenu()
    {
        view.drawRegion(0, 0, backgroundImage.width, backgroundImage.height, 0, 0, backgroundImage, true);
        drawTitle();
    }

    private void drawTitle()
    {
        view.drawRegion((GameView.screenWidth - titleImage.width) / 2, titleY, titleImage.width, titleImage.height, 0, 0, titleImage, true);
        // The selector sits 25 pixels left of the title and 19 pixels lower for each entry; for
        // example, menuState 3 gives y = 53 + 57 = 110.
        int i = (GameView.screenWidth - titleImage.width) / 2 - 25;
        int j = titleY + 19 * menuState;
        view.drawRegion(i, j, selectorImage.width, selectorImage.height, 0, 0, selectorImage, true);
    }

    private void drawSoundOptions(int index)
    {
        view.graphics.setColor(0);
        view.graphics.fillRect(0, 0, BaseScene.screenWidth, BaseScene.screenHeight);
        view.graphics.setColor(0xffffff);
        view.graphics.drawString("声音控制", 20, 50, 20);
        view.graphics.drawString("开", soundColumnX[0], 80, 20);
        view.graphics.drawString("关", soundColumnX[1], 80, 20);
        // The 18×18 selector is drawn 30 pixels left of the chosen label, so index 1 puts it at x
        // 70, y 75.
        view.drawRegion(soundColumnX[index] - 30, 75, 18, 18, 0, 0, selectorImage, true);
    }
}
