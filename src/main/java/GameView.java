/*
 * Runs a MIDP game on a fixed 240 by 320 canvas. A worker thread forces a paced repaint, and each
 * paint hands the stored Graphics to the active Stage through currentScreen.exit(), which calls
 * back into the drawing helpers here. Key codes are first folded into shared values and then
 * passed, with pointer events, straight to that Stage. A pool of sixteen Sprite slots is filled by
 * addSprite and walked by nextSprite, and most helpers draw one rectangle of a Sprite image by
 * clipping. The battle, item and weather effects are frame-stepped: each call draws one frame,
 * advances a counter kept in a field, and returns true or sets a LevelScreen flag after its last
 * frame, so callers invoke them once per repaint until they finish.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Extends GameCanvas and supplies the Runnable that startGame hands to a new Thread; the thread's
 * body is run below.
 */
public final class GameView extends GameCanvas implements Runnable
{
  public static boolean initialized = false; 
  public static int frameCounter = 0;
  public static boolean loaded = false;
  public static boolean paused = false; 
  public static boolean pendingRedraw = false;
  public static int sceneIndex=0;
  public static int gold=0;
  /**
   * Identifies the running loop: run keeps going only while this field still refers to its own
   * thread, so clearing it (stopGameThread) or replacing it ends the old loop after its current
   * frame.
   */
  public Thread gameThread = null;
  public static int level = 0;
  public static int selection = 0;
  public static int menuIndex=0;
  // the camera's start offset in pixels, set when a stage is entered
  public static int cameraOffsetX = 0;
  public static int cameraOffsetY = 0;
  /**
   * Works together with pauseTime across startGame and stopGameThread; each of those methods
   * derives one of the two from the other and the current clock.
   */
  private long resumeTime;       
  private long pauseTime;

  private long lastFrameTime = -1L;           // 上一帧完成时的系统绝对时间
  private long fpsAccumulator = 0L;          // 经过的毫秒数累加
  private int fps = 0;                            // 帧数
  public LevelScreen titleScene = null; 
  public MenuCanvas gameScene = null;
  public LoadingScreen sceneManager = null;
    public Graphics graphics = null;
    public GameAppBase app;
    public short spriteCount = 0;
    public short cursor = 0;
    public Sprite[] sprites;
    public Stage currentScreen = null;
    /**
     * Target frame length in milliseconds for run; a frame that finishes early waits out the rest,
     * so 200 gives at most five ticks a second.
     */
    public static int frameDelay = 200;

    /**
     * Set to 240 and 320 by the constructor rather than read from the device, and used as the
     * full-screen clip and as the centre for text and effects.
     */
    public static int screenHeight;
    public static int screenWidth;

    public Font font;
    public PurchaseCanvas renderCanvas;
  /**
   * Seeded from the clock, so randomInt gives a different sequence on each run.
   */
  private Random random = new Random(System.currentTimeMillis());
  /**
   * Checked by tick after each repaint; requestExit sets it, and the next tick stops the loop and
   * destroys the MIDlet.
   */
  public boolean exitRequested = false;

  /**
   * Offsets of the six menu buttons in drawMenuScreen, added to a base of (30, 50); button n is
   * cut from the buttons strip at source y n * 19.
   */
  public int[] buttonX={14,66,124,14,66,127};
  public int[] buttonY={5,5,5,24,24,24};

  public static int menuState = 0;

  /**
   * optionX/optionY, itemX/itemY and toggleX/toggleY place the 18-pixel pointer on the deeper
   * levels of drawMenuScreen, all relative to the same (30, 50) base.
   */
  public int[] optionX={40,124};
  public int[] optionY={64,64};

  public int[] itemX={22,22,22};
  public int[] itemY={125,140,155};

  public int[] toggleX={38,83};
  public int[] toggleY={134,134};
  /**
   * Per-frame tables for animateSpriteParts, read at animStep 0 to 2: source rectangle in the
   * attack image, its size, and the shift of the destination from the caller's point.
   */
  public int[] spriteOffsetX={0,0,27};
  public int[] spriteOffsetY={0,15,0};
  public int[] spriteWidth={25,27,27};
  public int[] spriteHeight={15,25,40};
  public int[] spriteDx={0,0,1};
  public int[] spriteDy={0,-10,-25};
  /**
   * Frame counter shared by handleMenuSelect's animations and drawTransition; each resets it to 0
   * on its last frame, so starting a different animation before one has finished begins at the
   * leftover step.
   */
  public int animStep=0;
  /**
   * Three vertical strips for animateEffect, each the full 320-pixel height, with fixed screen
   * positions that do not depend on the caller's point.
   */
  public int[] effectSrcX={0,94,207};
  public int[] effectSrcY={0,0,0};
  public int[] effectWidth={94,113,38};
  public int[] effectHeight={320,320,320};
  public int[] effectX={74,65,103};
  public int[] effectY={0,0,0};
  /**
   * Position counter for the falling-item mode of drawTransition; it is multiplied by 4 on each
   * frame.
   */
  public int dropFrame=0;
  /**
   * Step counter for animateCardDeal, kept apart from animStep so the two can run in the same
   * frame.
   */
  public int itemStep=0;
  /**
   * Frame tables for animateCardDeal mode 0, indexed by itemStep - 1 (entries 0 to 6).
   */
  public int[] itemSrcX={0,27,62,94,0,35,27};
  public int[] itemSrcY={0,0,0,0,41,41,0};
  public int[] itemWidth={27,35,32,63,35,35,35};
  public int[] itemHeight={37,41,36,62,32,32,41};
  public int[] itemDx={0,-5,-5,-20,-7,-6,-4};
  public int[] itemDy={3,-10,-17,-31,-7,-1,3};
  /**
   * Frame tables for animateCardDeal mode 1, indexed by itemStep - 1.
   */
  public int[] altSrcX={0,27,0,61,27,0};
  public int[] altSrcY={0,0,37,0,0,0};
  public int[] altWidth={27,34,24,57,34,27};
  public int[] altHeight={37,42,44,81,42,37};
  public int[] altDx={0,-10,5,-16,-10,0};
  public int[] altDy={3,-12,-22,-34,-10,3};


  /**
   * Typewriter state for drawScrollingText: textCharCount is how many characters of the current
   * line are revealed, dialogIndex is the current line, and textWaitCount counts extra calls spent
   * on the finished last line.
   */
  public int textCharCount=0;
  public int dialogIndex=0;
  public boolean textDone=false;
  public int textWaitCount=0;

  /**
   * Twelve phases of sideways drift and downward fall per frame; each flake's snowPhase picks the
   * entry and steps through 0 to 11.
   */
  public int[] snowDriftX={-3,-2,-3,3,2,3,3,2,3,-3,-2,-3};
  public int[] snowFallY={5,4,5,5,4,5,5,4,5,5,4,5};
  /**
   * Room for 45 flakes; a slot whose snowX is 0 counts as free and receives the next spawned
   * flake.
   */
  public int[] snowX=new int[45];
  public int[] snowY=new int[45];
  public int[] snowPhase=new int[45];
  public boolean snowInitialized=false;
  public int snowFrame=0;

  public int rainFrame=0;
  /**
   * Six points each for drawDots, pathX/pathY for mode 0 and altPathX/altPathY for mode 1, shifted
   * by (32, 24) in drawDot.
   */
  public int[] pathX={85,110,110,85,60,60};
  public int[] pathY={82,97,125,140,125,97};
  public int[] altPathX={99,114,99,71,56,71};
  public int[] altPathY={86,111,136,136,111,86};

  /**
   * Shop top menu labels; entry i is drawn at menuLabelX[i], menuLabelY[i], and the pointer sits
   * 18 pixels to the left of the chosen one.
   */
  public String[] menuLabels={"欢迎来到商店","买","卖","闪"};
  public int[] menuLabelX={20,30,80,130};
  public int[] menuLabelY={283,298,298,298};
  /**
   * Four equipment categories in the same order as the subSelected cases of drawShopItems page 2,
   * which read weaponNames, armorNames, staffNames and clothNames.
   */
  public String[] subMenuLabels={"剑","甲","仗","衣"};
  public int[] subMenuX={20,80,20,80};
  public int[] subMenuY={283,283,298,298};
  /**
   * Only two list rows exist, at y 283 and 298; the shop and item lists place row j at listY[j].
   */
  public int[] listY={283,298};
  public MusicPlayer helper;

  /**
   * Sets up the font, the sprite pool and the three screens, then asks sceneManager to load
   * gameScene; the frame loop only begins when startGame is called.
   */
  public GameView(GameAppBase app)
  {
    // false keeps normal key events flowing to keyPressed and keyReleased instead of suppressing
    // them for the GameCanvas key-state API.
    super(false);
    setFullScreenMode(true);
    helper = new MusicPlayer();
    this.app=app;
    this.renderCanvas =new PurchaseCanvas(app,app.display);
    // Fixed logical size; all drawing below assumes 240 by 320 whatever the display reports.
    screenWidth = 240;
    screenHeight = 320;
    // In MIDP Font constants this is FACE_MONOSPACE (32), STYLE_PLAIN (0) and SIZE_SMALL (8).
    font=Font.getFont(32, 0, 8);
    sprites=new Sprite[16];
    // Every slot gets a Sprite object up front, so addSprite, nextSprite and resetSprites can use
    // any of the 16 without null checks.
    for (int i = 15; i >=0; i--)
    {
      sprites[i] = new Sprite();
    }

    this.titleScene =new LevelScreen();
    this.gameScene =new MenuCanvas();
    this.sceneManager =new LoadingScreen();
    sceneManager.attach(this);  //创建加载界面，并将GameView和加载界面绑定
    sceneManager.startLoad(null,gameScene, false);   //加载游戏主界面

  }

  /**
   * Key codes pass through mapKeyCode before reaching the Stage, so screens see one value for an
   * arrow key and its digit twin; currentScreen must already be set.
   */
  public final void keyPressed(int i)
  {
    currentScreen.handleKey(mapKeyCode(i));
  }

  public final void keyReleased(int i) {
    currentScreen.handleKeyReleased(mapKeyCode(i));
  }

  /**
   * Pointer coordinates go to the Stage unchanged, in canvas pixels.
   */
  public final void pointerPressed(int x,int y)
  {
    currentScreen.handlePointerPressed(x, y);
  }
  public final void pointerReleased(int x,int y) {
    currentScreen.handlePointerReleased(x, y);
  }

  /**
   * Only the title screen is reset when the canvas is shown again; other screens keep their state.
   */
  public final void showNotify()
  {
    if (this.currentScreen.equals(titleScene)) {
      titleScene.screenState = 0;
    }
  }
  /**
   * Runs when the canvas leaves the display: LevelScreen is forced to state 4 and the direction
   * and fire flags are cleared, so a key held at that moment does not stay pressed when the canvas
   * returns.
   */
  public final void hideNotify()
  {
    LevelScreen.screenState=4;
    Keys.fire=false;
    Keys.up=false;
    Keys.left=false;
    Keys.right=false;
    Keys.down=false;
  }

  /**
   * 键盘事件映射，将方向键和对应的数字键映射为统一的键值，其它键值原样返回
   * @param i 事件触发的键盘
   * @return 映射后的键值
   */
  private static int mapKeyCode(int i)
  {
    // Prints each raw key code to standard output before mapping.
    System.out.println(i);
    // The arrow results 1, 2, 5 and 6 equal Canvas.UP, LEFT, RIGHT and DOWN; 50, 52, 54 and 56 are
    // Canvas.KEY_NUM2, 4, 6 and 8, and 53 is KEY_NUM5, which maps together with -5 to 20.
    switch (i) {
      case -5:
      case 53:
        return 20;
      case -4:
      case 54:
        return 5;
      case -3:
      case 52:
        return 2;
      case -2:
      case 56:
        return 6;
      case -1:
      case 50:
        return 1;
    }
    // Any other code, such as KEY_NUM1 (49), reaches the Stage unchanged.
    return i;
  }

  public final void run()
  {
    // Captured once so the loop can tell whether gameThread has been replaced or cleared since
    // this thread started.
    Thread thread = Thread.currentThread();
    // An interrupt during the wait ends the loop quietly through the empty catch, with the same
    // result as clearing gameThread.
    try
    {
      while (thread == gameThread) {
          long currentTime = System.currentTimeMillis();

          // While PurchaseCanvas.purchasing is set, frames go to the purchase canvas and tick is
          // skipped, so the Stage is not painted and the exit flag is not checked.
          if(PurchaseCanvas.purchasing)
          {
          renderCanvas.repaint();
          }
          else
          {
          tick();
          }
        //本帧耗时小于frameDelay时，等待剩余的时间
        long time;

        // Example: with frameDelay 200 and a frame that took 50 ms the thread waits 150 ms; a
        // frame of 200 ms or more only yields.
        if ((time = System.currentTimeMillis() - currentTime) < frameDelay)
        {
          // Object.wait needs the monitor of this object, hence the synchronized block; a notify
          // on this object would end the wait early.
          synchronized (this)
          {
            this.wait(frameDelay - time);
          }
        }
        else
        {
          Thread.yield();
        }
      }
    }
    catch (InterruptedException ex)
    {

    }
  }

  /**
   * One frame: paint synchronously, then check for exit, then update the frame counter.
   */
  private void tick()
  {
    // Until a Stage is assigned, frames are skipped entirely.
    if (currentScreen == null)
    {
      return;
    }
    // repaint only queues the paint; serviceRepaints blocks until paint has run, so the drawing is
    // finished before run measures the frame's time.
    this.repaint(0, 0, screenWidth, screenHeight);
    this.serviceRepaints();

    // The exit check follows the repaint, so the frame in which requestExit was called is still
    // drawn.
    if (exitRequested)
    {
      stopGameThread();
      app.notifyDestroyed();
    }
    // fps counts frames in the current one-second window and is zeroed when the window closes.
    this.fps++;
    // lastFrameTime starts at -1, so the first tick adds the whole clock value, passes 1000 and
    // resets both counters at once.
    this.fpsAccumulator += System.currentTimeMillis() - this.lastFrameTime;
    if (this.fpsAccumulator >= 1000L)
    {
      this.fps = 0;
      this.fpsAccumulator = 0L;
    }
    this.lastFrameTime = System.currentTimeMillis();

  }

/**
 * Releases all 16 slots, not only the loaded ones, and rewinds both counters so the next addSprite
 * fills slot 0 again.
 */
public final void resetSprites()
{
  for (int i =sprites.length - 1; i>= 0; i--) {
    sprites[i].release();
  }
  spriteCount = 0;
  cursor = 0;
}

  /**
   * Fills slots in order starting at spriteCount; at most 16 loads fit between calls to
   * resetSprites, because a 17th would index past the array.
   */
  public final Sprite addSprite(String name)
  {
    this.sprites[spriteCount].load(name);
    spriteCount++;
    return this.sprites[spriteCount-1];
  }



  public final Sprite nextSprite()
  {
    // cursor cycles through 1..spriteCount and indexes one below it. With two sprites loaded,
    // successive calls return slots 0, 1, then 0 again.
    if (++cursor> spriteCount)
    {
      cursor = 1;
    }
    // With spriteCount 0 the cursor still lands on 1, so slot 0 is returned even though nothing
    // has been loaded.
    return sprites[cursor-1];
  }

  /**
   * Indexes outside 0 to 15 give null instead of throwing.
   */
  public final Sprite getSprite(int i)
  {
    if ((i >= 0)&&(i <16)) {
      return sprites[i];
    }
    return null;
  }
  /**
   * Takes nextInt, negates a negative draw, then adds a to the remainder modulo b + 1 - a.
   * Example: randomInt(0, 11) works modulo 12, so a draw of 29 gives 5.
   */
  public final int randomInt(int a, int b)
  {
    int j;
    if ((j = this.random.nextInt()) < 0)
    {
      j = -j;
    }

    int k = j % (b + 1 - a) + a;

    return k;
  }

  /**
   * Starts a fresh loop thread; pauseTime becomes the time since resumeTime. Calling it while a
   * loop is running replaces gameThread, and the old loop stops at its next check.
   */
  public final void startGame()
  {
    pauseTime = System.currentTimeMillis() - resumeTime;
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Clearing gameThread ends run after the current frame; it does not interrupt a wait already in
   * progress.
   */
  private void stopGameThread()
  {
    resumeTime =System.currentTimeMillis() - pauseTime;
    gameThread = null;
  }

  public final void requestExit()
  {
    exitRequested = true;
  }



  /**
   * Stores the Graphics for the helpers, which all draw through this field, then lets the current
   * Stage draw through currentScreen.exit(); the helpers belong inside that call, where MIDP keeps
   * the Graphics valid.
   */
  public final void paint(Graphics g)
  {
    graphics = g;
    graphics.setFont(font);
    currentScreen.exit();
  }

  /**
   * flag true clips to the destination and draws the whole image shifted by (srcX, srcY), so only
   * the source rectangle shows; flag false copies the same rectangle with transform 2
   * (Sprite.TRANS_MIRROR), flipped left to right. Anchor 20 is Graphics.TOP | LEFT. The clip is
   * reset to the full screen afterwards, and nothing is drawn before paint has stored a Graphics
   * or while the image is null.
   */
  public final void drawSpriteRegion(int x, int y, int width, int height, int srcX, int srcY, Sprite sprite, boolean flag)
  {
    if ((sprite.image != null) && (graphics != null))
    {
      if (flag)
      {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(sprite.image, x - srcX, y - srcY, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
      }
      else
      {
        graphics.setClip(x, y, width, height);
        graphics.drawRegion(sprite.image, srcX, srcY, width, height, 2, x, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
      }
    }
  }

  /**
   * transform 0 uses the clip-and-shift path; 1, 2 and 3 use drawRegion with TRANS_ROT90 (5),
   * TRANS_ROT180 (3) and TRANS_ROT270 (6) from javax.microedition.lcdui.game.Sprite. Other values
   * draw nothing but still reset the clip.
   */
  private void drawSpriteFrame(int x, int y, int width, int height, int srcX, int srcY, Sprite sprite, int transform)
  {
    if ((sprite.image != null) && (graphics != null))
    {
      if (transform == 0)
      {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(sprite.image, x - srcX, y - srcY, 20);
      }
      else if (transform == 1)
      {
        graphics.drawRegion(sprite.image, srcX, srcY, width, height, 5, x, y, 20);
      }
      else if (transform == 2)
      {
        graphics.drawRegion(sprite.image, srcX, srcY, width, height, 3, x, y, 20);
      }
      else if (transform == 3)
      {
        graphics.drawRegion(sprite.image, srcX, srcY, width, height, 6, x, y, 20);
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  /**
   * Draws six buttons, a panel layout chosen by the static menuState, then the content for the
   * current depth, all offset by (30, 50). depth 0 points at button buttonIndex; deeper levels use
   * optionIndex, iconIndex and cursorRow, and counts, names, values and indices feed the item list
   * at depth 3.
   */
  public final void drawMenuScreen(Sprite buttons, Sprite panel, Sprite pointer, Sprite icons, int depth,int buttonIndex, int optionIndex, int[] counts, String[] names, int[] values, int[] indices, int iconIndex, int extra,int cursorRow, String separator)
  {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    // Each button is 47 by 19, cut from the buttons strip at source y btn * 19.
    for (int btn = 0; btn < 6; btn++)
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawSpriteRegion(30 + buttonX[btn], 50 + buttonY[btn], 47, 19, 0, btn * 19, buttons, true);
    }
    if (depth == 0)
    {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // The pointer x is buttonX - 18 + 5, so it sits just left of the button and overlaps it by 5
      // pixels.
      drawSpriteRegion(30 + (buttonX[buttonIndex] - 18 + 5), 50 + buttonY[buttonIndex], 18, 18, 0, 0, pointer, true);
    }
    graphics.setFont(font);
    // This first switch draws only panels, portraits, names and equipment; the second switch below
    // adds the content for each state.
    switch (menuState)
    {
      case 0:
        // The 88-wide panel pieces tile two columns at x 30 and 118; the lower row uses source y
        // 14 to take the bottom part of the panel image.
        drawSpriteRegion(30, 93, 88, 58, 0, 0, panel, true);
        drawSpriteRegion(118, 93, 88, 58, 0, 0, panel, true);
        drawSpriteRegion(30, 151, 88, 44, 0, 0, panel, true);
        drawSpriteRegion(30, 195, 88, 44, 0, 14, panel, true);
        drawSpriteRegion(118, 151, 88, 44, 0, 0, panel, true);
        drawSpriteRegion(118, 195, 88, 44, 0, 14, panel, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // hasPartner gates every second-character element: portrait, name, level and both
        // equipment slots.
        drawSpriteRegion(90, 104, 23, 42, 0, 84, ResourceTable.playerWalk, true);
        if (PlayerCharacter.hasPartner)
        {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          drawSpriteRegion(174, 104, 29, 41, 0, 82, ResourceTable.partnerWalk, true);
        }
        graphics.setColor(19, 25, 66);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString("张飞", 40, 100, 20);
        // level is stored from 0, so level 0 shows as LV: 1; both characters show the same level.
        graphics.drawString("LV: " + String.valueOf(level + 1), 40, 116, 20);
        if (PlayerCharacter.hasPartner)
        {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.drawString("铃", 127, 100, 20);
          graphics.drawString("LV: " + String.valueOf(level + 1), 127, 116, 20);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Equipment icons come from a 2 by 2 grid of 16-pixel cells: left column for the first
        // character's weapon and armor, right column for the partner's staff and cloth.
        drawSpriteRegion(40, 165, 16, 16, 0, 0, icons, true);
        graphics.drawString(PlayerCharacter.weaponNames[PlayerCharacter.weaponIndex], 60, 165, 20);
        drawSpriteRegion(40, 195, 16, 16, 0, 16, icons, true);
        graphics.drawString(PlayerCharacter.armorNames[PlayerCharacter.armorIndex], 60, 195, 20);
        if (PlayerCharacter.hasPartner)
        {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          drawSpriteRegion(125, 165, 16, 16, 16, 0, icons, true);
          graphics.drawString(PlayerCharacter.staffNames[PlayerCharacter.staffIndex], 145, 165, 20);
          drawSpriteRegion(125, 195, 16, 16, 16, 16, icons, true);
          graphics.drawString(PlayerCharacter.clothNames[PlayerCharacter.clothIndex], 145, 195, 20);
        }
        break;
      case 1:
      case 2:
        drawSpriteRegion(30, 93, 88, 58, 0, 0, panel, true);
        drawSpriteRegion(118, 93, 88, 58, 0, 0, panel, true);
        // States 1 and 2 split the lower panels into left, right and a 28-pixel middle piece, then
        // overlay an inner frame cut from source (13, 6).
        drawSpriteRegion(30, 151, 74, 44, 0, 0, panel, true);
        drawSpriteRegion(132, 151, 74, 44, 14, 0, panel, true);
        drawSpriteRegion(104, 151, 28, 8, 14, 0, panel, true);
        drawSpriteRegion(30, 195, 74, 44, 0, 14, panel, true);
        drawSpriteRegion(132, 195, 74, 44, 14, 14, panel, true);
        drawSpriteRegion(104, 195, 28, 44, 14, 14, panel, true);
        drawSpriteRegion(102, 159, 63, 46, 13, 6, panel, true);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSpriteRegion(90, 104, 23, 42, 0, 84, ResourceTable.playerWalk, true);
        if (PlayerCharacter.hasPartner)
        {
          drawSpriteRegion(174, 104, 29, 41, 0, 82, ResourceTable.partnerWalk, true);
        }
        graphics.setColor(49, 75, 66);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString("张飞", 40, 100, 20);
        if (PlayerCharacter.hasPartner)
        {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.drawString("铃", 127, 100, 20);
        }
        break;
        case 3:
        case 4:
        case 5:
          // States 3 to 5 add narrow 10-pixel side strips and several inner frames to build one
          // larger framed area.
          drawSpriteRegion(30, 93, 74, 44, 0, 0, panel, true);
          drawSpriteRegion(132, 93, 74, 44, 14, 0, panel, true);
          drawSpriteRegion(104, 93, 28, 8, 14, 0, panel, true);
          drawSpriteRegion(30, 137, 10, 30, 0, 14, panel, true);
          drawSpriteRegion(30, 167, 10, 30, 0, 14, panel, true);
          drawSpriteRegion(196, 137, 10, 30, 78, 14, panel, true);
          drawSpriteRegion(196, 167, 10, 30, 78, 14, panel, true);
          drawSpriteRegion(30, 195, 74, 44, 0, 14, panel, true);
          drawSpriteRegion(132, 195, 74, 44, 14, 14, panel, true);
          drawSpriteRegion(104, 195, 28, 44, 14, 14, panel, true);
          drawSpriteRegion(40, 110, 63, 46, 13, 6, panel, true);
          drawSpriteRegion(40, 150, 63, 46, 13, 6, panel, true);
          drawSpriteRegion(100, 101, 63, 46, 13, 6, panel, true);
          drawSpriteRegion(100, 141, 63, 46, 13, 6, panel, true);
          drawSpriteRegion(100, 161, 63, 46, 13, 6, panel, true);
          drawSpriteRegion(135, 131, 63, 46, 13, 6, panel, true);
          drawSpriteRegion(135, 161, 63, 46, 13, 6, panel, true);
          break;
    default:
      break;
    }
    // State 0 adds nothing; in state 1 depth picks the layer; states 2 and 3 draw a two-choice
    // prompt; state 4 draws the story text.
    switch(menuState)
    {
      case 0:
        return;
      case 1:
        switch(depth)
        {
    case 1:
      // Only two option positions exist, so an optionIndex of 2 or more is drawn at the first.
      if (optionIndex >= 2)
        optionIndex = 0;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawSpriteRegion(30 + optionX[optionIndex], 50 + optionY[optionIndex], 18, 18, 0, 0, pointer, true);
      return;
    case 2:
      // optionIndex 0 shows the first character's weapon and armor icons, any other value the
      // partner's staff and cloth icons, in rows itemY[0] and itemY[1].
      if (optionIndex == 0)
      {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSpriteRegion(30 + itemX[optionIndex] + 10, 50 + itemY[0], 16, 16, 0, 0, icons, true);
        drawSpriteRegion(30 + itemX[optionIndex] + 10, 50 + itemY[1], 16, 16, 0, 16, icons, true);
      }
      else
      {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSpriteRegion(30 + itemX[optionIndex] + 10, 50 + itemY[0], 16, 16, 16, 0, icons, true);
        drawSpriteRegion(30 + itemX[optionIndex] + 10, 50 + itemY[1], 16, 16, 16, 16, icons, true);
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawSpriteRegion(30 + (itemX[iconIndex] - 18), 50 + itemY[iconIndex], 18, 18, 0, 0, pointer, true);
      return;
    case 3:
      int row = 0;
      graphics.setColor(19, 25, 66);
    // Lists at most three rows; indices holds item numbers and -1 ends the list early. Example:
    // indices {4, 7, -1} draws rows for items 4 and 7, 15 pixels apart, then the pointer at row
    // cursorRow.
    while(true)
    {
      if ((row >= 3) || (indices[row] == -1))
      {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawSpriteRegion(30 + (itemX[optionIndex] - 18), 50 + itemY[cursorRow], 18, 18, 0, 0, pointer, true);
        return;
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Each row reads names[n] + " * " + counts[n] + separator + values[n], with n =
      // indices[row].
      graphics.drawString(names[indices[row]] + " * " + counts[indices[row]] + separator + values[indices[row]], 30 + itemX[optionIndex] + 10, 50 + itemY[0] + 15 * row, 20);
      row++;
    }
        default:
          break;
        }
        return;
      case 2:
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // toggleX/toggleY mark the two choices, and the pointer appears only at depth 1.
        drawYesNoOptions("保存游戏", "是", "否", 165, optionIndex);
        if (depth == 1)
        {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          drawSpriteRegion(30 + toggleX[optionIndex], 50 + toggleY[optionIndex], 18, 18, 0, 0, pointer, true);
          optionIndex++;
          if (optionIndex== 2) {
            return;
          }
        }
        break;
      case 3:
        drawYesNoOptions("背景音乐", "开", "关", 155, optionIndex);
        if (depth == 1)
        {
          drawSpriteRegion(30 + toggleX[optionIndex], 50 + toggleY[optionIndex], 18, 18, 0, 0, pointer, true);
          optionIndex++;
          if (optionIndex == 2) {
            break;
          }
        }
        break;
      case 4:
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The story text goes through gameScene.drawText starting at y 104.
        gameScene.drawText(104, TextTables.storyText, 8, false, 0);
        break;
      default:
        break;
    }
  }

  /**
   * Centres the title; the two choices sit 30 pixels below it, the first ending 15 pixels left of
   * centre and the second starting 15 pixels right, with the selected one in red. A selected value
   * other than 0 or 1 leaves both in the title colour.
   */
  private void drawYesNoOptions(String title, String yes, String no, int y, int selected)
  {
    graphics.setFont(font);
    graphics.setColor(19, 25, 66);
    graphics.drawString(title, screenWidth / 2 - font.stringWidth(title) / 2, y, 20);
    if (selected == 0)
    {
      graphics.setColor(255, 0, 0);
    }
    else if (selected == 1)
    {
      graphics.setColor(19, 25, 66);
    }
    graphics.drawString(yes, screenWidth / 2 - font.stringWidth(yes) - 15, y + 30, 20);
    if (selected == 0)
    {
      graphics.setColor(19, 25, 66);
    }
    else if (selected == 1)
    {
      graphics.setColor(255, 0, 0);
    }
    graphics.drawString(no, screenWidth / 2 + 15, y + 30, 20);
  }

  /**
   * Draws the 42-pixel bar along the bottom: a filled body, end caps from the left and right
   * 21-pixel halves of sprite, and three differently coloured lines just inside the top and bottom
   * edges.
   */
  public final void drawBottomBar(Sprite sprite)
  {
    graphics.setColor(108, 91, 47);
    graphics.fillRect(3, screenHeight - 42 + 5, screenWidth - 6, 32);
    drawSpriteRegion(0, screenHeight - 42, 21, 42, 0, 0, sprite, true);
    drawSpriteRegion(screenWidth - 21, screenHeight - 42, 21, 42, 21, 0, sprite, true);
    graphics.setColor(197, 136, 28);
    graphics.drawLine(21, screenHeight - 42 + 2, screenWidth - 21, screenHeight - 42 + 2);
    graphics.drawLine(21, screenHeight - 3, screenWidth - 21, screenHeight - 3);
    graphics.setColor(253, 179, 37);
    graphics.drawLine(21, screenHeight - 42 + 3, screenWidth - 21, screenHeight - 42 + 3);
    graphics.drawLine(21, screenHeight - 4, screenWidth - 21, screenHeight - 4);
    graphics.setColor(149, 106, 30);
    graphics.drawLine(21, screenHeight - 42 + 4, screenWidth - 21, screenHeight - 42 + 4);
    graphics.drawLine(21, screenHeight - 5, screenWidth - 21, screenHeight - 5);
  }
 //根据菜单命令的值进行了不同的分类，处理了绘制各种动画效果，并在动画完成后返回真值。
  public final boolean handleMenuSelect(int i, int j, int k, int l)
  {
    boolean flag = false;
    // k picks the attack family and l the variant, while i and j place the drawing. Each branch
    // writes a fixed PlayerCharacter.damageResult on every call, not only when the animation
    // finishes; a k outside 0 to 3 draws nothing and returns false.
    switch (k)
    {
      case 0:
        if (l == 0)
        {
          // Example: animateFrames returns false on the first call and true on the second, after
          // drawing both 18-pixel frames.
          flag = animateFrames(i, j, ResourceTable.bossAttack);
          PlayerCharacter.damageResult = 58;
        }
        else
        {
          // animateSnow ignores i and j and covers the whole screen.
          flag = animateSnow(ResourceTable.bossAttack);
          PlayerCharacter.damageResult = 88;
        }
        break;
      case 1:
        if (l == 0)
        {
          flag = animateTwoStep(i, j, ResourceTable.bossAttack);
          PlayerCharacter.damageResult = 100;
        }
        else
        {
          flag = animateThreeStep(i, j, ResourceTable.bossAttack);
          PlayerCharacter.damageResult = 164;
        }
        break;
      case 2:
        if (l == 0)
        {
          // Both variants draw the whole attack image at once and finish on the first call; only
          // damageResult differs.
          flag = drawStill(i, j, ResourceTable.bossAttack);
          PlayerCharacter.damageResult = 136;
        }
        else
        {
          flag = drawStill(i, j, ResourceTable.bossAttack);
          PlayerCharacter.damageResult = 161;
        }
        break;
      case 3:
        if (l == 0)
        {
          flag = animateSpriteParts(i, j, ResourceTable.bossAttack);
          PlayerCharacter.damageResult = 160;
        }
        else if (l == 1)
        {
          flag = animateFourFrames(i, j, ResourceTable.bossAttack);
          PlayerCharacter.damageResult = 182;
        }
        else
        {
          // animateEffect uses fixed screen positions, so i and j have no effect here.
          flag = animateEffect(ResourceTable.bossAttack);
          PlayerCharacter.damageResult = 214;
        }
        break;
    }
    return flag;
  }

  /**
   * Two 18 by 13 frames side by side, chosen by animStep * 18; finished after the second.
   */
  private boolean animateFrames(int i, int j, Sprite sprite)
  {
      drawSpriteRegion(i, j, 18, 13, 18 * animStep, 0, sprite, true);
      animStep++;
      if(animStep==2)
      {
          animStep=0;
          return true;
      }

    return false;
  }

  /**
   * Two steps: a 40 by 28 piece with a 40 by 13 piece beside it, then a 32 by 41 piece from source
   * y 41.
   */
  private boolean animateTwoStep(int i, int j, Sprite sprite)
  {
      if(animStep==0)
      {
          drawSpriteRegion(i, j, 40, 28, 0, 0, sprite, true);
          drawSpriteRegion(i + 38, j + 2, 40, 13, 0, 28, sprite, true);
          animStep=1;
      }
      else if(animStep==1)
      {
          drawSpriteRegion(i + 1, j + 6, 32, 41, 0, 41, sprite, true);
          animStep=0;
          return true;
      }

    return false;
  }

  /**
   * Three 63 by 33 frames in a row; finished on the third call.
   */
  private boolean animateThreeStep(int i, int j, Sprite sprite)
  {
      drawSpriteRegion(i, j, 63, 33, 63 * animStep, 0, sprite, true);
      animStep++;
      if(animStep==3)
      {
          animStep=0;
          return true;
      }

    return false;
  }

  /**
   * Draws in one call and clears animStep, so any partly run animation starts over.
   */
  private boolean drawStill(int i, int j, Sprite sprite)
  {
      drawSpriteRegion(i, j, sprite.width, sprite.height, 0, 0, sprite, true);
      animStep=0;
      return true;
  }

  private boolean animateSpriteParts(int i, int j, Sprite sprite)
  {
     // The extra 24 pixels lowers every frame; frame 2, for example, lands 1 pixel right of i and
     // at j - 25 + 24 = j - 1.
     drawSpriteRegion(i + spriteDx[animStep], j + spriteDy[animStep]+24, spriteWidth[animStep], spriteHeight[animStep], spriteOffsetX[animStep], spriteOffsetY[animStep], sprite, true);
      animStep++;
      if(animStep==3)
      {
          animStep=0;
          return true;
      }
    return false;
  }

  private boolean animateFourFrames(int i, int j, Sprite sprite)
  {
     // The same 77 by 87 image is drawn unrotated, then turned 90, 180 and 270 degrees on the next
     // three calls, because animStep is passed as the transform selector.
     drawSpriteFrame(i - 25, j - 21, 77, 87, 0, 0, sprite, animStep);
      animStep++;
      if(animStep==4)
      {
          animStep=0;
          return true;
      }

    return false;
  }

  public final boolean animateEffect(Sprite sprite)
  {
      if(animStep==0||animStep==1);
      // Frame n shows strip n of the image (source x 0, 94, 207) at its own screen x; finished
      // after the third strip.
      drawSpriteRegion(effectX[animStep], effectY[animStep], effectWidth[animStep], effectHeight[animStep], effectSrcX[animStep], effectSrcY[animStep], sprite, true);
      animStep++;
      if(animStep==3)
      {
          animStep=0;
          return true;
      }
    return false;
  }

  /**
   * Item-use effect in three styles chosen by i; each sets LevelScreen.itemUseDone when complete
   * instead of returning a value.
   */
  private void drawTransition(Sprite sprite, int i)
  {
    if ((i == 0) || (i == 1) || (i == 3))
    {
      // Example: a 400-wide sheet gives 100-pixel frames, and x is the centre minus width / 8,
      // which is half a frame left of centre.
      int frameWidth = sprite.width / 4;
      int frameHeight = sprite.height;
      drawSpriteRegion(screenWidth/2-sprite.width/8, screenHeight / 2 - sprite.height+20, frameWidth, frameHeight, animStep * frameWidth, 0, sprite, true);
      animStep++;
      if(animStep==4)
      {
          animStep=0;
          LevelScreen.itemUseDone=true;
          return;
      }
    }
    else if (i == 2)
    {
      if (animStep == 0)
      {
        drawSpriteRegion(screenWidth / 2 - sprite.width / 4+12, screenHeight / 2 - sprite.height, 124, 119, 0, 0, sprite, true);
        animStep++;
    }
      else if (animStep == 1)
      {
        // 16777215 is 0xFFFFFF, so the middle step flashes the whole screen white.
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        animStep++;
      }
      else if (animStep == 2)
      {
          drawSpriteRegion(screenWidth / 2 - sprite.width / 4+12, screenHeight / 2 - sprite.height, 124, 119, 124, 0, sprite, true);
          animStep=0;
          LevelScreen.itemUseDone=true;
          return;
      }
    } else if (i == 4) {
      // dropFrame goes 1, 4, 16 over three calls, moving the 29-pixel image down; on the fourth
      // call it is 64, which passes 17, so the landing frame from source x 29 is drawn and all
      // counters reset.
      if (dropFrame <= 0)
         dropFrame = 1;
      if (dropFrame >= 17)
      {
        drawSpriteRegion(screenWidth / 2 - 19, 96 + 32 + 24, 38, 23, 29, 0, sprite, true);
        dropFrame = 0;
          animStep=0;
          LevelScreen.itemUseDone=true;
        return;
      }
      drawSpriteRegion(screenWidth / 2 - 14, 96 + dropFrame + 20, 29, 29, 0, 0, sprite, true);
      dropFrame *= 4;
    }
  }

  /**
   * Passes modes 0 to 4 on to drawTransition with ResourceTable.magicEffect; any other mode draws
   * nothing.
   */
  public final void drawTitleFrame(int alpha, int trans, int mode) {
    switch (mode) {
        case 0:
            drawTransition(ResourceTable.magicEffect, 0);
            break;
        case 1:
            drawTransition(ResourceTable.magicEffect, 1);
            break;
        case 2:
            drawTransition(ResourceTable.magicEffect, 2);
            break;
        case 3:
            drawTransition(ResourceTable.magicEffect, 3);
            break;
        case 4:
            drawTransition(ResourceTable.magicEffect, 4);
            break;
      default:
          break;
    }
  }

  /**
   * i and j place the figure; a k other than 0 or 1 draws nothing and leaves itemStep as it is.
   */
  public final void animateCardDeal(int i, int j, int k)
  {
    switch (k)
    {
      case 0:
        switch (itemStep)
        {
          case 0:
            drawSpriteRegion(i, j, 23, 42, 0, 0, ResourceTable.playerWalk, true);
            break;
          default:
            // Step 0 draws the base figure from playerWalk; later steps read the tables at itemStep -
            // 1. Mode 0 uses entries 0..6 and ends at 8; mode 1 ends at 6. Completion sets
            // LevelScreen.magicDone.
            drawSpriteRegion(i + itemDx[itemStep - 1], j + itemDy[itemStep - 1], itemWidth[itemStep - 1], itemHeight[itemStep - 1], itemSrcX[itemStep - 1], itemSrcY[itemStep - 1], ResourceTable.playerSkill, true);
        }
        itemStep++;
        if (itemStep == 8)
        {
          itemStep = 0;
          LevelScreen.magicDone = true;
        }
        break;
      // Mode 1 ends when itemStep reaches 6, so it draws the base figure and then alt entries 0 to
      // 4.
      case 1:
        switch (itemStep)
        {
          case 0:
            drawSpriteRegion(i, j, 23, 42, 0, 0, ResourceTable.playerWalk, true);
            break;
          default:
            drawSpriteRegion(i + altDx[itemStep - 1], j + altDy[itemStep - 1], altWidth[itemStep - 1], altHeight[itemStep - 1], altSrcX[itemStep - 1], altSrcY[itemStep - 1], ResourceTable.playerSkill, true);
        }
        itemStep++;
        if (itemStep == 6)
        {
          itemStep = 0;
          LevelScreen.magicDone = true;
        }
        break;
    }
  }

  /**
   * Typewriter display: draws lines k to targetY, the last cut to targetX characters, and reveals
   * 3 more per call; up to maxLine earlier lines stay above the current one, 15 pixels apart.
   */
  private void drawScrollingText(String[] array, int x, int y, int targetX, int targetY, int maxLine)
  {
      graphics.setFont(font);
      int k = 0;
      if (targetY >= maxLine)
          k = targetY - maxLine;
      graphics.setColor(255, 255, 255);
      for (int i = k; i <= targetY; i++)
      {
          if (i == targetY)
              graphics.drawString(array[i].substring(0, targetX > array[i].length() ? array[i].length() : targetX), x, y + (i - k) * 15, 20);
          else
              graphics.drawString(array[i], x, y + (i - k) * 15, 20);
      }
      // targetX is the count before this increment, so a line grows in steps of 0, 3, 6
      // characters. A 7-character line shows 0, 3 and 6, and on the third call the count reaches
      // 9, so the line is complete; the trimmed length is used, so trailing spaces do not delay
      // it.
      textCharCount += 3;
      if (array[targetY].trim().length() <= textCharCount)
      {
          // Not the last line: wait for fire or selectBack, then clear both flags and advance.
          // While waiting, the count is held at the line length and a small triangle in the
          // bottom-right corner blinks at random.
          if (array.length - 1 > dialogIndex)
          {
              if (Keys.fire|| Keys.selectBack)
              {
                  textCharCount = 0;
                  dialogIndex++;
                  Keys.fire= false;
                 Keys.selectBack = false;
              }
              else
              {
                  textCharCount = array[targetY].trim().length();
                  if (randomInt(0, 1) == 0)
                      graphics.fillTriangle(screenWidth - 10, screenHeight - 10, screenWidth - 4, screenHeight - 10, screenWidth - 7, screenHeight - 5);
              }
          }
          else
          {
              // Last line: after more than five further calls the text state resets and
              // LevelScreen.stepPending and actionDone are cleared, ending the dialogue without a
              // key press.
              if (textCharCount >= array[targetY].trim().length())
              {
                  textCharCount = array[targetY].trim().length();
                  textWaitCount++;
                  if (textWaitCount > 5)
                  {
                      LevelScreen.stepPending = false;
                      LevelScreen.actionDone = false;
                      textWaitCount = 0;
                      textCharCount = 0;
                      dialogIndex = 0;
                      textDone = false;
                  }
              }

          }
      }
  }

  /**
   * Returns the typewriter to the first line with nothing revealed.
   */
  public final void resetTextScroll()
  {
    textCharCount = 0;
    dialogIndex = 0;
    textDone = false;
  }

  /**
   * Called once per frame to show lines at (x, y) with one line of history; inputMode is set to -1
   * on every call.
   */
  public final void showDialog(String[] lines, int x, int y)
  {
    LevelScreen.inputMode = -1;
    if (textDone)
     {
      resetTextScroll();
     }
     else
      drawScrollingText(lines, x, y, textCharCount, dialogIndex, 1);

  }


  /**
   * The first call scatters 35 flakes over the screen; each call then spawns one flake at the top
   * in the highest-numbered free slot, moves every live flake by its phase, and draws all 45
   * slots. Returns true on the 26th call.
   */
  private boolean animateSnow(Sprite sprite)
  {
      if (!snowInitialized)
      {
          // Seeds 35 of the 45 slots; the other 10 stay at x 0, so they are the first to be filled
          // by spawns.
          for (int i = 0; i < 35; i++)
          {
              snowX[i] = randomInt(0, screenWidth - 1);
              snowY[i] = randomInt(0, screenHeight - 1);
              snowPhase[i] = randomInt(0, 11);
          }

          snowInitialized = true;
      }
      graphics.setColor(0, 0, 0);
      int idx;
      int newX = randomInt(0, screenWidth - 1);
      for (idx = 44; idx >= 0; idx--)
      {
          if (snowX[idx] == 0)
          {
              snowX[idx] = newX;
              snowY[idx] = 0;
              snowPhase[idx] = randomInt(0, 11);
              break;
          }
      }
      for (idx = 44; idx >= 0; idx--)
      {
          if (snowX[idx] != 0)
          {
              // A flake below the bottom restarts at y 0 with its current x.
              if (snowY[idx] > screenHeight)
              {
                  snowY[idx] = 0;
              } else
              {
                  snowX[idx] += snowDriftX[snowPhase[idx]];
                  snowY[idx] += snowFallY[snowPhase[idx]];
              }
          }
          // Draws every slot, free ones at x 0 included.
          graphics.drawImage(sprite.image, snowX[idx], snowY[idx], 20);
          (snowPhase)[idx]++;
          if (snowPhase[idx] > 11)
          {
              snowPhase[idx] = 0;
          }
      }
      (snowFrame)++;
      // snowFrame counts calls; it passes 25 on the 26th and the effect ends.
      if (snowFrame > 25)
      {
          snowFrame = 0;
          return true;
      }

      return false;
  }

  /**
   * Draws 15 drops 5 pixels apart down from startY, each with a random x jitter; flag picks a 6 by
   * 6 drop with up to 38 pixels of jitter, otherwise a 15 by 17 drop from source y 17 with up to
   * 30. Returns true on the fifth call.
   */
  public final boolean animateRain(int startX, int startY, Sprite sprite, boolean flag)
  {
      int i;
    if (flag)
    {
        for (i = 0; i < 15; i++)
        {
            drawSpriteRegion(startX + randomInt(0, 38), startY + i * 5, 6, 6, 0, 0, sprite, true);
        }

    }
    else
    {
        for (i = 0; i < 15; i++)
            drawSpriteRegion(startX + randomInt(0, 30), startY + i * 5, 15, 17, 0, 17, sprite, true);

    }
      (rainFrame)++;
      if(rainFrame>4)
      {
          rainFrame=0;
          return true;
      }
    return false;
  }

  /**
   * Draws the decimal digits of number from a sheet of 10 columns and 3 rows, with offset picking
   * the row. Example: on a 100 by 30 sheet, 305 draws 10 by 10 cells from source x 30, 0 and 50;
   * zero and negative numbers draw nothing.
   */
  public final void drawNumber(int x, int y, int number, Sprite sprite, int offset)
  {
      int num1w = sprite.width / 10;
      int num1h = sprite.height / 3;
      if (number > 0)
        for (int i = 0; i < String.valueOf(number).length(); i++)
        {
            drawSpriteRegion(x + i * num1w, y, num1w, num1h, Integer.parseInt(String.valueOf(number).substring(i, i + 1)) * num1w, num1h * offset, sprite, true);
        }
  }

  /**
   * Draws a 6 by 6 white square at (i, j) shifted by (32, 24); the translate is undone afterwards
   * so later drawing is unaffected.
   */
  private void drawDot(int i, int j)
  {
    graphics.translate(32, 24);
    graphics.setColor(255, 255, 255);
    graphics.fillRect(i, j, 6, 6);
    graphics.translate(-32, -24);
  }

  /**
   * i 0 uses the pathX/pathY points and i 1 the altPath points; other values draw nothing.
   */
  public final void drawDots(int i)
  {
    if (i == 0)
    {
      for (int j = 0; j < 6; j++) {
        drawDot(pathX[j], pathY[j]);
      }
    }
    else if (i == 1)
    {
      for (int k = 0; k < 6; k++) {
        drawDot(altPathX[k], altPathY[k]);
      }
    }
  }

  /**
   * Tiles are 24 by 24 in rows of 5; tileIndices, when given, maps k to a tile number, otherwise k
   * is the tile number. Example: tile 7 is column 2, row 1, source (48, 24).
   */
  public final void drawTile(int i, int j, Sprite sprite, int[] tileIndices, int k)
  {
    int col = 0;
    int row = 0;
    if (tileIndices != null)
    {
      col = tileIndices[k] % 5;
      row = tileIndices[k] / 5;
    }
    else
    {
      col = k % 5;
      row = k / 5;
    }
    drawSpriteRegion(i, j, 24, 24, col * 24, 24 * row, sprite, true);
  }


  /**
   * Builds a band from x 0 to 239, two 18-pixel rows high, from 74-pixel end caps and overlapping
   * 28-pixel middle pieces; the second row takes source y 40.
   */
  private void drawGrid(int y, Sprite sprite)
  {
      drawSpriteRegion(0, y, 74, 18, 0, 0, sprite, true);
      drawSpriteRegion(165, y, 74, 18, 14, 0, sprite, true);
      drawSpriteRegion(137, y, 28, 18, 14, 0, sprite, true);
      drawSpriteRegion(67, y, 28, 18, 14, 0, sprite, true);
      drawSpriteRegion(82, y, 28, 18, 14, 0, sprite, true);
      drawSpriteRegion(97, y, 28, 18, 14, 0, sprite, true);

      drawSpriteRegion(115, y, 28, 18, 14, 0, sprite, true);
      drawSpriteRegion(0, y + 18, 74, 18, 0, 40, sprite, true);
      drawSpriteRegion(165, y + 18, 74, 18, 14, 40, sprite, true);
      drawSpriteRegion(137, y + 18, 28, 18, 14, 40, sprite, true);
      drawSpriteRegion(67, y + 18, 28, 18, 14, 40, sprite, true);
      drawSpriteRegion(82, y + 18, 28, 18, 14, 40, sprite, true);
      drawSpriteRegion(97, y + 18, 28, 18, 14, 40, sprite, true);
      drawSpriteRegion(115, y + 18, 28, 18, 14, 40, sprite, true);
  }


  /**
   * Draws the band, then centres text in red with its top 9 pixels below y.
   */
  public final void drawTitleBanner(int y, Sprite sprite, String text)
  {
      drawGrid(y, sprite);
      graphics.setFont(font);
      graphics.setColor(255, 0, 0);
      graphics.drawString(text, screenWidth / 2 - font.stringWidth(text) / 2, y + 9, 20);
  }

  /**
   * background spans the screen width from the top; sprite sits at x 54 with its bottom 30 pixels
   * above the 42-pixel bottom bar (y = 320 - 42 - height - 30).
   */
  public final void drawBackground(Sprite sprite, Sprite background)
  {
    drawSpriteRegion(0, 0, screenWidth, background.height, 0, 0, background, true);
    drawSpriteRegion(54, screenHeight - 42 - sprite.height-14-16, sprite.width, sprite.height, 0, 0, sprite, true);
  }

  public final void fillScreen(int r, int g, int b)
  {
    graphics.setColor(r, g, b);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
  }

  /**
   * flag true draws the 12 by 16 cursor mirrored through drawSpriteRegion; false draws it rotated
   * 180 degrees.
   */
  public final void drawCursor(int x, int y, Sprite sprite, boolean flag)
  {
      if (flag)
        drawSpriteRegion(x, y, 12, 16, 0, 0, sprite, false);
      else
      {
          drawSpriteFrame(x, y, 12, 16, 0, 0, sprite, 2);
      }
  }

  public final void drawLabelValue(int x, int y, String label, int value)
  {

    graphics.drawString(label + String.valueOf(value), x, y, 20);
  }

  /**
   * One 6 by 5 pip per count, side by side, 15 pixels below y.
   */
  public final void drawHealthBar(int x, int y, int count)
  {
      graphics.setColor(0, 0, 0);
      for (int i = 0; i < count; i++)
        drawSpriteRegion(x + i * 6, y + 15, 6, 5, 0, 6, ResourceTable.hypnosis, true);

  }

  /**
   * Numbers every slot of the four arrays in one sequence (first from 0, second from first.length,
   * and so on) and returns, in ascending order, the numbers of slots holding a positive value.
   * Example: {0, 2}, {1, 0, 0}, {} and {3} give {1, 2, 5}.
   */
  public static int[] mergeIndices(int[] first, int[] second,int[] third,int[] fourth)
  {
      Vector vector = new Vector();
      int k = 0;
      for (int l = 0; l < first.length; l++)
      {
          if (first[l] > 0)
              vector.addElement(String.valueOf(l));
      }
      k += first.length;
      for (int l = 0; l < second.length; l++)
      {
          if (second[l] > 0)
              vector.addElement(String.valueOf(k+l));
      }
      k+=second.length;
      for (int l = 0; l < third.length; l++)
      {
          if (third[l] > 0)
              vector.addElement(String.valueOf(k+l));
      }
      k+=third.length;
      for (int l = 0; l < fourth.length; l++)
      {
          if (fourth[l] > 0)
              vector.addElement(String.valueOf(k+l));
      }
      // Values go through the Vector as strings and are parsed back into the result array.
      int[] finalArray = new int[vector.size()];
      for (int i = vector.size() - 1; i >= 0; i--)
      {
          finalArray[i] = Integer.parseInt(vector.elementAt(i).toString());
      }
      vector.removeAllElements();
      return finalArray;
  }



  /**
   * Equipment shop drawing chosen by page: 0 the top menu, 1 the category menu or the sell list, 2
   * the buy list with a purchase message.
   */
  public final void drawShopItems(Sprite sprite, int page, int selected, int subSelected,int itemIndex,int[] board,PlayerCharacter state,int status)
  {

      switch(page)
      {
          case 0:
              for (int i = 0; i < 4; i++)
              {
                  if (selected == i)
                      graphics.setColor(255, 0, 0);
                  else
                      graphics.setColor(255, 255, 0);
                  graphics.drawString(menuLabels[i], menuLabelX[i], menuLabelY[i], 20);
              }
            drawSpriteRegion(menuLabelX[selected] - 18, menuLabelY[selected], 18, 18, 0, 0, sprite, true);
            break;
          case 1:
              if (selected == 1)
              {
                  for (int l = 0; l < 4; l++)
                  {
                      if (subSelected == l)
                          graphics.setColor(255, 0, 0);
                      else
                          graphics.setColor(255, 255, 0);
                      graphics.drawString(subMenuLabels[l], subMenuX[l], subMenuY[l], 20);
                  }
                  drawSpriteRegion(subMenuX[subSelected] - 18, subMenuY[subSelected], 18, 18, 0, 0, sprite, true);
              }
              else if (selected == 2)
              {
                  // Sell list: each board value is a combined number, where 15 and up is cloth, 12
                  // and up staff, 8 and up armor and the rest weapons, and subtracting the
                  // threshold gives the index in that group. These match mergeIndices numbering
                  // when weapons, armor and staves have 8, 4 and 3 entries; for example 13 is
                  // staff 1.
                  drawGrid(30, ResourceTable.menuFrame);
                  String detailText = null;
                  String itemName = null;
                  for (int j = 0; j < board.length; j++)
                  {
                      if (itemIndex == j)
                          graphics.setColor(255, 0, 0);
                      else
                          graphics.setColor(255, 255, 0);
                      if (board[j] >= 15)
                      {
                          itemName = PlayerCharacter.clothNames[board[j]-15];
                          itemName = itemName + "*" + state.clothCounts[board[j]-15] + "   金 " + state.clothPrices[board[j]-15];
                          detailText = "防御力  " + state.clothDefenses[board[j]-15];
                          graphics.drawString(PlayerCharacter.clothNames[board[j]-15], 40, listY[j], 20);
                      }
                      else if (board[j] >= 12)
                      {
                          itemName = PlayerCharacter.staffNames[board[j]-12];
                          itemName = itemName + "*" + state.staffCounts[board[j]-12] + "   金 " + state.staffPrices[board[j]-12];
                          detailText = "攻击力  " + state.staffPowers[board[j]-12];
                      }
                      else if (board[j] >= 8)
                      {
                          itemName = PlayerCharacter.armorNames[board[j]-8];
                          itemName = itemName + "*" + PlayerCharacter.armorCounts[board[j]-8] + "   金 " + state.armorPrices[board[j]-8];
                          detailText = "防御力  " + state.armorDefenses[board[j]-8];
                      }
                      else
                      {
                          itemName = PlayerCharacter.weaponNames[board[j]];
                          itemName = itemName + "*" + PlayerCharacter.weaponCounts[board[j]] + "   金 " + state.weaponPrices[board[j]];
                          detailText = "攻击力  " + state.weaponPowers[board[j]];
                      }
                      // Each row shows name, count and price; the highlighted row's stat line goes
                      // at (55, 40).
                      graphics.drawString(itemName, 40, listY[j], 20);

                      graphics.setColor(255, 0, 0);
                      if (itemIndex == j)
                        graphics.drawString(detailText, 55, 40, 20);

                  }
                  drawSpriteRegion(22, listY[itemIndex], 18, 18, 0, 0, sprite, true);
              }
            break;
          // Buy list for category subSelected (0 weapon, 1 armor, 2 staff, 3 cloth), where board
          // holds indices within that category; itemName2 keeps the highlighted row's name for the
          // message.
          case 2:
              drawGrid(30, ResourceTable.menuFrame);
              String itemName2 = null;
              String itemName = "";
              String detailText= null;
              String statText = null;
              for (int m = 0; m < board.length; m++)
              {
                  if (itemIndex == m)
                      graphics.setColor(255, 0, 0);
                  else
                      graphics.setColor(255, 255, 0);

                  detailText = null;
                  statText = null;
                  switch(subSelected)
                  {
                      case 0:
                          itemName = PlayerCharacter.weaponNames[board[m]];
                          if(itemIndex==m)
                          itemName2 = itemName;
                          detailText = itemName + "   金 " + state.weaponPrices[board[m]];
                          statText = "攻击力  " + state.weaponPowers[board[m]];
                          break;
                      case 1:
                          itemName = PlayerCharacter.armorNames[board[m]];
                          if(itemIndex==m)
                          itemName2 = itemName;
                          detailText = itemName + "   金 " + state.armorPrices[board[m]];
                          statText = "防御力  " + state.armorDefenses[board[m]];
                          break;
                      case 2:
                          itemName = PlayerCharacter.staffNames[board[m]];
                          if(itemIndex==m)
                          itemName2 = itemName;
                          detailText = itemName + "   金 " + state.staffPrices[board[m]];
                          statText = "攻击力  " + state.staffPowers[board[m]];
                          break;
                      case 3:
                          itemName = PlayerCharacter.clothNames[board[m]];
                          if(itemIndex==m)
                          itemName2 = itemName;
                          detailText = itemName + "   金 " + state.clothPrices[board[m]];
                          statText = "防御力  " + state.clothDefenses[board[m]];
                          break;
                  }
                  graphics.drawString(detailText, 40, listY[m], 20);
                  graphics.setColor(255, 0, 0);
                 if (itemIndex == m)
                graphics.drawString(statText, 55, 40, 20);
              }
              drawSpriteRegion(22, listY[itemIndex], 18, 18, 0, 0, sprite, true);
              graphics.setColor(255, 0, 0);
              // status 0 or 1 selects one of two purchase messages ending with the highlighted
              // item's name; any other value shows none.
              if(status==0)
                graphics.drawString("你已经购买装备" + itemName2, 0, 150, 20);
              else if(status==1)
                graphics.drawString("余额不足购买装备" + itemName2, 0, 150, 20);
              break;
      }
  }

  /**
   * Item shop: menuLevel 0 draws the top labels with itemIndex as the choice; at menuLevel 1,
   * itemIndex 1 lists prices and 2 lists owned counts, itemCount marks the row, and that row's
   * effect text is drawn at (30, 40).
   */
  public final void drawListItems(Sprite sprite, int menuLevel, int itemIndex,int[] items,int itemCount,PlayerCharacter state)
  {
      switch(menuLevel)
      {
          case 0:
              for (int i = 0; i < 4; i++)
              {
                  if (itemIndex == i)
                      graphics.setColor(255, 0, 0);
                  else
                      graphics.setColor(255, 255, 0);
                  graphics.drawString(menuLabels[i], menuLabelX[i], menuLabelY[i], 20);
              }
              drawSpriteRegion(menuLabelX[itemIndex] - 18, menuLabelY[itemIndex] - 2, 18, 18, 0, 0, sprite, true);
            break;
          case 1:
            drawGrid(30, ResourceTable.menuFrame);
              if (itemIndex == 1)
              {
                  for (int j = 0; j < items.length; j++)
                  {
                      if (itemCount == j)
                      {
                          graphics.setColor(255, 0, 0);
                          graphics.drawString(state.itemEffects[items[j]], 30, 40, 20);
                      }
                      else
                          graphics.setColor(255, 255, 0);
                      graphics.drawString(state.itemNames[items[j]] + "  金  " + state.itemPrices[items[j]], 40, listY[j], 20);
                  }
                  drawSpriteRegion(22, listY[itemCount], 18, 18, 0, 0, sprite, true);
              }
              else if (itemIndex == 2)
              {
                  for (int k = 0; k < items.length; k++)
                  {
                      if (itemCount == k)
                      {
                          graphics.setColor(255, 0, 0);
                          graphics.drawString(state.itemEffects[items[k]], 30, 40, 20);
                      }
                      else
                          graphics.setColor(255, 255, 0);

                      graphics.drawString(state.itemNames[items[k]] + "  *  " + state.itemCounts[items[k]], 40, listY[k], 20);
                  }
                  drawSpriteRegion(22, listY[itemCount] - 2, 18, 18, 0, 0, sprite, true);
              }
            break;
      }
  }


}
