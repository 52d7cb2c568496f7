/*
 * Drives a stage-based game screen. attach() binds the sprites the canvas loaded from the
 * constructor's paths, builds the unit pool, tile map and player, restores a save or starts at
 * stage 0, then enterStage() loads that stage. Each call to exit() clears the screen and draws one
 * frame. It dispatches first on screenState (play, menu, stage loading, leaving, shop, death,
 * return to play) and, while playing, on gameState (roaming, scripted scene, selection, effect,
 * boss attack, level-up, popup menu). Scenes in runStageEvent advance per-stage counters against
 * canvas.dialogIndex and the static flags stepPending, actionDone, midPhase and dialogPending,
 * while triggerDialog turns pendingAction into dialog text; input handlers only set or clear Keys
 * flags that the frame code consumes.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Stage, which supplies screenWidth, screenHeight and the imagePaths vector. Most fields
 * are static and keep their values across instances, which is why attach clears the selection
 * flags through resetCombatFlags.
 */
public final class LevelScreen extends Stage {
   /**
    * One flag per stage index 0 to 43. A cleared stage skips its scripted scene (runStageEvent
    * returns to play at once) and its dialogs (triggerDialog returns early). Continuing a save
    * marks every stage up to the saved one.
    */
   public static boolean[] stageCleared = new boolean[44];
   /**
    * Morale for the special skill. canUseSkill needs at least 4 up to level index 4 and at least 5
    * above that, and landing the skill drops it to 0. drawHud shows it as the bar under the level
    * text; starting at 4 makes the skill ready from the start at low levels.
    */
   public static int morale = 4;
   /**
    * Highest camera tile row, the map's rows minus its visible rows; set in attach and handed to
    * setCamera as the starting row.
    */
   public static int scrollMaxY;
   public static int scrollX;
   /**
    * Sub-tile pixel shift of the view. Placement code resets both offsets to 0 whenever it moves
    * the camera to a whole tile.
    */
   public static int pixelOffsetX;
   public static int pixelOffsetY;
   /**
    * Tile column and row at the view's top-left. Screen positions throughout are (tile -
    * cameraTile) * 16; for example tile column 9 with cameraTileX 4 draws at x 80. The
    * partner-join scene on stage 26 also adds the pixel offsets.
    */
   public static int cameraTileX;
   public static int cameraTileY;
   /**
    * Drawn at the bottom-right with a one-pixel jitter by drawAvatar; screenState 3 drops it
    * together with menuImage.
    */
   public Image avatarImage = null;
   /**
    * Background of the popup menu. Its width and height place both the drawn menu and the touch
    * boxes in handlePointerPressed, 20 pixels in from the bottom-right corner.
    */
   public Image menuImage = null;
   public Image shopImage = null;
   public TileMap tileMap;
   public GameView canvas;
   public PlayerCharacter playerState;
   /**
    * Holds the enemy units. attach creates it before TileMap and PlayerCharacter because both
    * constructors take it.
    */
   public UnitPool enemyManager;
   public Random random;
   // dialog ids per stage, one table per trigger type
   public int[] actionTargets0 = new int[]{0, -1, 4, 5, 6, -1, -1, -1, -1, -1, 8, -1, -1, 10, 11, 12, -1, 13, 14, -1, -1, -1,
         -1, -1, -1, 16, 18, -1, -1, -1, -1, -1, 22, 24, -1, -1, -1, -1, -1, -1, -1, -1, 25, -1};
   /**
    * Tables 1 to 4 are read when pendingAction is 1 to 4, which scenes set to open a dialog
    * partway through. Stage 1 uses type 3 (id 3), stage 18 type 4 (id 15) and stage 25 type 3 (id
    * 17). Each table is indexed by stage and holds -1 where that stage has no dialog of that type.
    */
   public int[] actionTargets1 = new int[]{-1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 22, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public int[] actionTargets2 = new int[]{-1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   public int[] actionTargets3 = new int[]{-1, 3, -1, -1, -1, -1, -1, 7, -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
         -1, -1, -1, -1, 17, 20, -1, -1, -1, -1, -1, 23, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 26};
   public int[] actionTargets4 = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 15, -1,
         -1, -1, -1, -1, -1, -1, 19, -1, -1, 21, -1, -1, -1, -1, 24, -1, -1, -1, -1, -1, -1, 25, -1, -1};
   /**
    * Set together with stepPending from openDialog's result when a dialog opens. Scenes treat it
    * being false again, after dialogPending was set, as the point to move on or return to play.
    * The stage loader and stage 15's scene reset it.
    */
   public static boolean actionDone = false;
   /**
    * While true, every play frame draws the dialog box and dialogLines over the scene, at the end
    * of screenState 0 in exit. Scenes also set it to hold a figure still while the box shows.
    */
   public static boolean stepPending = false;
   /**
    * Lines of the open dialog, loaded by tileMap.laodStrings from a table value and cleared before
    * each load.
    */
   public String[] dialogLines;
   /**
    * Current stage, 0 to 43, indexing every per-stage table here. A continued save supplies it as
    * field 1 minus one.
    */
   public static int stageIndex = 0;
   /**
    * Maps a stage to a map layout index, which goes through setIds to tileMap.loadMap. Stages
    * share layouts: stages 0, 6 and 27 all use 0, and stages 20, 21, 35, 36, 38 and 43 all use 13.
    */
   public static final int[] stageSetIndex = new int[]{0, 1, 2, 3, 4, 5, 0, 6, 7, 8, 9, 8, 7, 2, 2, 10, 5, 1, 11, 12, 13,
         13, 12, 14, 11, 11, 15, 0, 16, 17, 3, 2, 18, 11, 12, 13, 13, 12, 13, 11, 14, 11, 19, 13};
   /**
    * Identity table: entry k holds k for all 21 entries, so the layout id passed on equals
    * stageSetIndex's value.
    */
   public static final int[] setIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
   /**
    * Copied from stageFlags when a stage is entered. Enemies are drawn only while it is above 0,
    * and the scenes of stages 10 and 25 and the puzzle spell wait for it to be below 1.
    */
   public static int stageFlag;
   // enemy count per stage
   public int[] stageFlags = new int[]{-1, 2, 3, -1, -1, 3, 3, 3, 3, 3, 1, 3, 3, -1, 3, 2, 3, -1, -1, 3, 3, 3, 3, 2, 2, 1,
         -1, 3, 3, 3, 2, 3, 1, -1, 3, 3, 3, 3, 3, 2, 2, -1, 1, 4};
   // enemy group per stage; values below -1 select a boss
   public int[] stageEnemyType = new int[]{-1, 10, 2, -1, -1, 0, 0, 0, 7, 7, -2, 7, 7, -1, 0, 0, 0, -1, -1, 2, 2, 2, 2, 2, 2,
         -3, -1, 2, 2, 2, 2, 2, -4, -1, 3, 3, 3, 3, 3, 3, 3, -1, -1, -5, 3};
   /**
    * Enemy kind pairs for loadEnemies, which copies the chosen pair into
    * enemyManager.targetIndices. Kinds 0 to 4 pick the enemyN sprite files, and -1 marks an unused
    * second slot. The ten two-kind pairs come first, then the single-kind ones.
    */
   public final int[] spriteSeqI = new int[]{0, 1};
   public final int[] spriteSeqJ = new int[]{0, 2};
   public final int[] spriteSeqK = new int[]{0, 3};
   public final int[] spriteSeqL = new int[]{0, 4};
   public final int[] spriteSeqM = new int[]{1, 2};
   public final int[] spriteSeqN = new int[]{1, 3};
   public final int[] spriteSeqO = new int[]{1, 4};
   public final int[] spriteSeqP = new int[]{2, 3};
   public final int[] spriteSeqQ = new int[]{2, 4};
   public final int[] spriteSeqR = new int[]{3, 4};
   /**
    * spriteSeqS to spriteSeqW serve groups 10 to 14 with one kind each. spriteSeqX to spriteSeqAa,
    * holding 5 to 8, are only copied for boss groups -2 to -5, whose sprites come from the boss
    * branch instead.
    */
   public final int[] spriteSeqS = new int[]{0, -1};
   public final int[] spriteSeqT = new int[]{1, -1};
   public final int[] spriteSeqU = new int[]{2, -1};
   public final int[] spriteSeqV = new int[]{3, -1};
   public final int[] spriteSeqW = new int[]{4, -1};
   public final int[] spriteSeqX = new int[]{5, -1};
   public final int[] spriteSeqY = new int[]{6, -1};
   public final int[] spriteSeqZ = new int[]{7, -1};
   public final int[] spriteSeqAa = new int[]{8, -1};
   /**
    * Map image per stage for loadMap: values 0 to 3 choose map0 to map3 together with their tiles
    * per row, scene index and solid tile set. Stage 4 has its own branch in loadMap, which sets
    * the same values as entry 2.
    */
   public static int[] mapIndexByStage = new int[]{0, 0, 0, 0, 2, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3,
         3, 3, 2, 0, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
   /**
    * Index into the stage's stepTriggers table. A scene advances it when canvas.dialogIndex
    * reaches the listed value, and the stage loader resets it to 0.
    */
   public int sceneStep;
   /**
    * Dialog indices that advance the stage 0 scene through steps 0 to 3. They are only read while
    * sceneStep is at most 3, which the four entries cover.
    */
   public int[] stepTriggersA = new int[]{16, 25, 28, 41};
   /**
    * Step triggers for stage 10 (B), stage 13 (C), stage 17 (D) and the third sub-scene of stage
    * 26 (E). Where a scene reads them by sceneStep, it checks the table length first.
    */
   public int[] stepTriggersB = new int[]{2, 13};
   public int[] stepTriggersC = new int[]{9, 12};
   public int[] stepTriggersD = new int[]{5, 11};
   public int[] stepTriggersE = new int[]{82, 112};
   /**
    * Scene animation counters. The stage loader zeroes frameIndex, animDone, slideOffset,
    * frameCounter, phaseCounter and tickCounter before each stage.
    */
   public int frameIndex;
   public boolean animDone;
   public int slideOffset;
   public int frameCounter;
   public static boolean midPhase = false;
   public int phaseCounter;
   /**
    * Set by openDialog; cleared by the stage loader and by stage 18's scene. Stages 4, 20, 29, 32
    * and 33 return to play once it is set and actionDone is false.
    */
   public static boolean dialogPending = false;
   public int tickCounter;
   /**
    * Not reset by the stage loader. placePlayer sets 62 and 77 for stage 26's unflipped entrance,
    * and the scenes reset them to 0 when they end.
    */
   public int yOffset;
   public int xOffset;
   public int animFrame;
   /**
    * Lets stage 18's falling figure set pendingAction 4 only once after it lands.
    */
   public boolean hasSpawned;
   /**
    * Chooses which of stage 26's three sub-scenes runs; continuing a save on stage 26 starts at 2.
    */
   public static int subState = 0;
   public Sprite[] stageSprites = null;
   public Sprite[] enemySprites = null;
   public Sprite[] enemyAttackSprites = null;
   public Sprite[] enemyFallSprites = null;
   public Sprite[] enemyBulletSprites = null;
   public Sprite mapImage = null;
   /**
    * Picks the second entrance for stages 5, 11, 26 and 27 in placePlayer.
    */
   public static boolean flipped = false;
   /**
    * Revealed width and height of the popup menu while it opens, grown by 16 and 30 pixels a frame
    * and reset to 0 once the menu is drawn fully open.
    */
   private int menuRevealX;
   private int menuRevealY;
   /**
    * Selects the touch layout in handlePointerPressed: 0 while roaming, 2 for the popup menu, 1
    * for lists and menus, and -1 for frames that react to no layout of their own. exit sets it at
    * the top of each state.
    */
   public static int inputMode = -1;
   /**
    * Top-level mode for exit: 0 play, 1 menu, 2 load the next stage, 3 leave, 4 open the menu, 5
    * open the shop, 6 shop, 7 death, 8 free menu or shop sprites and return to play.
    */
   public static int screenState = 0;
   public static boolean selectWaiting = false;
   public static boolean itemUseActive = false;
   public static boolean itemUseDone = false;
   public static boolean itemConfirmed = false;
   public boolean skillActive = false;
   public static boolean magicActive = false;
   public static boolean magicDone = false;
   public static int pendingSelection = -1;
   public boolean exitRequested = false;
   public static int pendingAction = -1;
   public boolean fadeIn = false;
   public int effectTimer;
   /**
    * Play sub-state under screenState 0: 0 roam, 1 scene, 2 choose an item or target, 3 effect
    * intro, 4 effect, 5 cleanup, 6 to 8 boss attack, 9 to 11 level-up, 12 and 13 popup menu, 14
    * back to roaming.
    */
   public static int gameState = 0;
   /**
    * In the menu the banner shows while messageTimer is 0 or more and counts down once a frame;
    * navigation waits for the timer to reach 0. A timer of 2 shows the banner for three frames,
    * and keys work again on the third.
    */
   public String messageText = null;
   public int messageTimer = -1;
   /**
    * Counts frames in gameState 3. Phase 1 loads the effect sprite and phase 8 moves on to
    * gameState 4, so the intro lasts eight frames.
    */
   public int effectPhase;
   /**
    * True while the fire key on stages 34 to 38 opened the spell list; confirming then checks the
    * puzzle answer instead of choosing a target.
    */
   public boolean targetSelectMode = false;
   /**
    * Set by the stage loader for stages 3, 7, 12, 15, 22, 27, 31, 34 and 38. The next roaming
    * frame calls saveGame once and clears it.
    */
   public boolean needsLoad = false;
   /**
    * Text of the loading line. It is set only on the first loading frame for stages outside the
    * list above, so those stages keep whatever label was there before.
    */
   public String loadingLabel;
   public int loadingTimer;
   /**
    * Counts calls to exit; every 51st call forces System.gc and restarts the count.
    */
   public static int gcCounter = 0;
   /**
    * Boss attack damage, indexed 2 * boss + phase. Boss 1 phase 1 reads entry 3, which is 164;
    * boss 3 phase 2 reads entry 8, the last one.
    */
   public int[] damageTable = new int[]{58, 78, 100, 164, 136, 161, 160, 182, 214};
   /**
    * One-shot choice of who a boss hit reaches, read and cleared by applyBossDamage. The attack
    * flag hits the player (battleState 6) and the defense flag hits the follower (actionState 2).
    */
   public static boolean dropAttackFlag = false;
   public static boolean dropDefenseFlag = false;
   public Sprite levelUpImage;
   public Sprite effectImage;
   /**
    * Counts frames on the death screen; after 21 the game restarts from level 0.
    */
   public int deathTimer;
   /**
    * 0 opens the item shop and any other value the equipment shop; loadShopSprites also picks the
    * portrait from it.
    */
   public static int shopKind = 0;
   public int shopPage;
   public int shopRow = 1;
   public int shopCol;
   public int shopSubRow;
   public int shopSubCol;
   /**
    * Ids offered by the open list: inventory slots, spells or shop stock, built by ownedIndices or
    * GameView.mergeIndices. itemCursor or the shop cursors index into it.
    */
   public int[] itemChoices = null;
   public int itemChoiceCount;
   /**
    * The two entries visible in a shop list, or a single entry when only one item remains.
    */
   public int[] selectedItems = new int[2];
   /**
    * Shop feedback: -1 none, 0 bought, 1 not enough gold. The equipment shop holds a result for 11
    * frames through purchaseTimer.
    */
   public int purchaseResult = -1;
   public int purchaseTimer;
   /**
    * Frames left on the trade banner; both shop updates ignore input while it is above 0. Set to
    * 5, the banner shows for five frames: the counter drops 5 to 4 to 3 to 2 to 1 with input
    * blocked, and keys work again on the frame it reaches 0.
    */
   public int purchaseCooldown = -1;
   /**
    * Resume point for selectTarget. targetSlot is the chosen slot (0 to 2 enemy units, 3 partner,
    * 4 player), and targetX and targetY hold its screen position.
    */
   public int targetIndex;
   public int targetSlot;
   public int targetX;
   public int targetY;
   /**
    * Reward banner from grantReward. The next key press only closes it and is not recorded as
    * input.
    */
   public boolean hasPopup = false;
   public int popupItem = -1;
   public String popupText = null;
   /**
    * Element labels shown over the spell list, indexed by the list cursor: five entries, one per
    * element.
    */
   public String[] elementNames = new String[]{"\u91d1:\u964d\u4f4e\u9632\u5fa1\u529b ",
         "\u6728:\u964d\u4f4e\u653b\u51fb\u529b ", "\u6c34:\u95ea\u7535\u653b\u51fb ",
         "\u706b:\u706b\u67f1\u653b\u51fb ", "\u571f:\u788e\u77f3\u653b\u51fb "};
   /**
    * Unit indices in drawing order, rebuilt by computeDrawOrder before each drawUnits call.
    */
   public int[] drawOrder = null;
   /**
    * Top menu entry, 0 to 5; key movement steps over 2.
    */
   public int menuCursor;
   public int itemCursor;
   public int shopItemCount;
   public int shopScroll;
   public int shopCursorCol;
   public int shopCategory;
   public int shopCursorRow;
   /**
    * Counts from 1 to 8 after a list cursor move; its parity drives the dots drawn by drawDots.
    */
   public int blinkTimer;
   public boolean itemListOpen = false;
   public boolean magicListOpen = false;
   public boolean cursorMoving = false;
   /**
    * The three owned equipment indices shown on menu page 3, -1 for an empty row; scrollSlots
    * shifts them.
    */
   public int[] shopSlots = new int[]{-1, -1, -1};
   /**
    * Menu page: 0 top, 1 sub-choice, 2 equipment category, 3 equipment list, 4 scrolling text.
    */
   public int menuPage;
   public Sprite[] shopSprites;
   /**
    * Portrait row drawn by drawHud, 0 to 3; scenes change it to switch the face during dialogs.
    */
   public int overlayType;

   /**
    * Paths are queued in the order attach reads them back by index from canvas.getSprite, from the
    * face at 0 to hypnosis at 15, so inserting a path shifts every later index.
    */
   public LevelScreen() {
      imagePaths = new Vector<>();
      random = new Random();
      imagePaths.addElement("/res/player_face.png");
      imagePaths.addElement("/res/player_walk.png");
      imagePaths.addElement("/res/player_guard_walk.png");
      imagePaths.addElement("/res/player_attack.png");
      imagePaths.addElement("/res/enemy_disappear.png");
      imagePaths.addElement("/res/player_hit.png");
      imagePaths.addElement("/res/ling_walk.png");
      imagePaths.addElement("/res/ling_fall.png");
      imagePaths.addElement("/res/shizi.png");
      imagePaths.addElement("/res/prop.png");
      imagePaths.addElement("/res/dialog.png");
      imagePaths.addElement("/res/pig.png");
      imagePaths.addElement("/res/glave_flash.png");
      imagePaths.addElement("/res/menu_kuan.png");
      imagePaths.addElement("/res/jian.png");
      imagePaths.addElement("/res/hypnosis.png");
      // These two are plain Images drawn through Graphics rather than Sprites, so the release
      // paths here do not touch them; screenState 3 drops them.
      try {
         avatarImage = Image.createImage("/res/menu_touxiang.png");
         menuImage = Image.createImage("/res/menu_menu.png");
      } catch (IOException e) {
         // the images stay null when they cannot be loaded
      }
   }

   /**
    * The selection flags are static and keep their values between instances, so attach clears them
    * before a stage starts.
    */
   private void resetCombatFlags() {
      itemUseActive = false;
      itemUseDone = false;
      itemConfirmed = false;
      skillActive = false;
      magicActive = false;
      magicDone = false;
      pendingSelection = -1;
   }

   /**
    * Sets up the screen. It fills ResourceTable from the canvas, builds the unit pool first
    * because the tile map and player both take it, restores or starts the game, and enters the
    * stage. exit and the scenes rely on canvas, playerState and enemyManager, which only this
    * method creates.
    */
   public final void attach(GameView canvas) {
      this.canvas = canvas;
      ResourceTable.face = this.canvas.getSprite(0);
      ResourceTable.playerWalk = this.canvas.getSprite(1);
      ResourceTable.playerGuardWalk = this.canvas.getSprite(2);
      ResourceTable.playerAttack = this.canvas.getSprite(3);
      ResourceTable.enemyDisappear = this.canvas.getSprite(4);
      ResourceTable.playerHit = this.canvas.getSprite(5);
      ResourceTable.partnerWalk = this.canvas.getSprite(6);
      ResourceTable.partnerFall = this.canvas.getSprite(7);
      ResourceTable.digits = this.canvas.getSprite(8);
      ResourceTable.props = this.canvas.getSprite(9);
      ResourceTable.dialogBox = this.canvas.getSprite(10);
      ResourceTable.pig = this.canvas.getSprite(11);
      ResourceTable.glaveFlash = this.canvas.getSprite(12);
      ResourceTable.menuFrame = this.canvas.getSprite(13);
      ResourceTable.arrow = this.canvas.getSprite(14);
      ResourceTable.hypnosis = this.canvas.getSprite(15);
      resetCombatFlags();
      enemyManager = new UnitPool(this.canvas, this);
      tileMap = new TileMap(this.canvas, enemyManager);
      playerState = new PlayerCharacter(this.canvas, enemyManager);
      // Shifts the map so its bottom row meets the screen bottom. With 19 visible rows of 16
      // pixels on a 320-pixel screen the offset is 16.
      GameView.cameraOffsetY = -TileMap.viewRows * tileMap.tileHeight + GameView.screenHeight;
      scrollMaxY = TileMap.rows - TileMap.viewRows;
      scrollX = 0;
      // MenuCanvas.selected 0 starts a new game at stage 0; 1 continues from the save kept under
      // "jian".
      if (MenuCanvas.selected == 0) {
         stageIndex = 0;
         playerState.applyLevel();
      } else if (MenuCanvas.selected == 1) {
         // The save is one string split at "#" in saveGame's argument order: 0 level, 1 stage
         // (read minus one), 2 shown hp, 3 experience, 4 to 9 positions and camera, 10 partner hp,
         // 11 MP, 12 partner flag, 13 onward inventory. Fields 4 to 9 are not read back;
         // placePlayer positions the player instead.
         if (SaveStore.splitString(SaveStore.loadString("jian"), "#").length > 5) {
            String[] fields = SaveStore.splitString(SaveStore.loadString("jian"), "#");
            GameView.level = Integer.parseInt(fields[0]);
            playerState.loadLevelStats();
            stageIndex = Integer.parseInt(fields[1]) - 1;
            PlayerCharacter.displayedHp = Integer.parseInt(fields[2]);
            PlayerCharacter.experience = Integer.parseInt(fields[3]);
            // hp is the partner's hit points (drawHud shows it beside the partner portrait), and
            // attack is the value the HUD labels "MP:".
            PlayerCharacter.hp = Integer.parseInt(fields[10]);
            PlayerCharacter.attack = Integer.parseInt(fields[11]);
            PlayerCharacter.hasPartner = fields[12].equals("true");
            // Twelve inventory counts follow from field 13, so a complete save has at least 25
            // fields.
            for (int i = 0; i < 12; i++) {
               PlayerCharacter.inventory[i] = Integer.parseInt(fields[13 + i]);
            }
            // Also marks the resumed stage itself as cleared, so its scene and entry dialog are
            // skipped; placePlayer re-opens stages 0 and 3.
            for (int i = 0; i < stageIndex + 1; i++) {
               stageCleared[i] = true;
            }
         } else {
            // A save with five fields or fewer falls back to a new game and resets selected, so
            // placePlayer takes the normal path.
            MenuCanvas.selected = 0;
            stageIndex = 0;
            playerState.applyLevel();
         }
      }
      // Seeds the camera at column 0 and the bottom row with the canvas offsets; placePlayer then
      // moves it for the stage.
      setCamera(scrollX, scrollMaxY, GameView.cameraOffsetX, GameView.cameraOffsetY);
      enterStage();
      screenState = 0;
   }

   /**
    * Opens the dialog registered for this stage under a trigger type: 0 on stage entry, 1 to 4
    * from scenes through pendingAction. With no entry it only clears stepPending. With one it
    * opens the text, switches play to scene mode (gameState 1) and resets pendingAction, so the
    * trigger that exit re-checks every frame fires once. Example: on stage 1, type 3 reads
    * actionTargets3[1] = 3 and loads text 3.
    */
   private void triggerDialog(int type) {
      // -1 is pendingAction's idle value, passed in every frame.
      if (type == -1) {
         return;
      }
      if (stageCleared[stageIndex]) {
         return;
      }
      switch (type) {
         case 0:
            if (actionTargets0[stageIndex] != -1) {
               stepPending = openDialog(actionTargets0, stageIndex);
               actionDone = stepPending;
               break;
            }
            // No dialog for this type: gameState and pendingAction stay as they are, so a scene's
            // trigger remains set.
            stepPending = false;
            return;
         case 1:
            if (actionTargets1[stageIndex] != -1) {
               stepPending = openDialog(actionTargets1, stageIndex);
               actionDone = stepPending;
               break;
            }
            stepPending = false;
            return;
         case 2:
            if (actionTargets2[stageIndex] != -1) {
               stepPending = openDialog(actionTargets2, stageIndex);
               actionDone = stepPending;
               break;
            }
            stepPending = false;
            return;
         case 3:
            if (actionTargets3[stageIndex] != -1) {
               stepPending = openDialog(actionTargets3, stageIndex);
               actionDone = stepPending;
               break;
            }
            stepPending = false;
            return;
         case 4:
            if (actionTargets4[stageIndex] != -1) {
               stepPending = openDialog(actionTargets4, stageIndex);
               actionDone = stepPending;
               break;
            }
            stepPending = false;
            return;
         default:
            break;
      }
      // Runs after openDialog, so its gameState 2 becomes 1 and the scene code keeps running under
      // the dialog. A type above 4 also reaches here and only changes the state.
      gameState = 1;
      pendingAction = -1;
   }

   /**
    * Loads the text for table[stage] after restarting the canvas text scroll, so it shows from the
    * top, and returns whether text was loaded. Stage 15 never loads text and returns false, yet
    * still marks the dialog pending and changes state. Example: entering stage 15 looks up id 12,
    * gets false, and stepPending and actionDone stay false.
    */
   private boolean openDialog(int[] table, int stage) {
      boolean opened = false;
      if (stage != 15) {
         canvas.resetTextScroll();
         dialogLines = null;
         stepPending = false;
         dialogLines = tileMap.laodStrings(table[stage]);
         opened = true;
      }
      dialogPending = true;
      gameState = 2;
      return opened;
   }

   /**
    * Must run before the enemy sprites load and before drawing, both of which read stageFlag.
    */
   private void loadEnemyCount() {
      stageFlag = stageFlags[stageIndex];
   }

   /**
    * Frees the NPC sprites and the map image and nulls both fields. loadMap reloads them on the
    * next enterStage; reloadMapImage restores only the map.
    */
   public final void releaseStageSprites() {
      if (stageSprites != null) {
         for (int i = 0; i < stageSprites.length; i++) {
            stageSprites[i].release();
         }
         stageSprites = null;
      }
      if (mapImage != null) {
         mapImage.release();
         mapImage = null;
      }
   }

   /**
    * Loads the NPC sprites a stage's scene draws and publishes them as ResourceTable.npc0 to npc2,
    * or as emotes on stages 5 and 7. Stages without a case keep stageSprites null after the
    * loader's release. Runs inside loadMap, before placePlayer.
    */
   private void loadStageSprites(int stage) {
      switch (stage) {
         case 0: {
            stageSprites = null;
            stageSprites = new Sprite[3];
            stageSprites[0] = new Sprite();
            for (int i = 0; i < 3; i++) {
               stageSprites[i] = new Sprite();
            }
            stageSprites[0].load("/res/NPC_lu_liao.png");
            stageSprites[1].load("/res/NPC_huan_zhong.png");
            stageSprites[2].load("/res/NPC-huan_zhong_attack.png");
            ResourceTable.npc0 = stageSprites[0];
            ResourceTable.npc1 = stageSprites[1];
            ResourceTable.npc2 = stageSprites[2];
            // Stage 0's start. placePlayer later overrides posY with the screen height minus 50
            // but keeps x 64.
            PlayerCharacter.posX = 64;
            PlayerCharacter.posY = Stage.screenHeight;
            return;
         }
         case 1:
         case 2:
         case 3: {
            stageSprites = new Sprite[1];
            stageSprites[0] = new Sprite();
            for (int i = 0; i < 1; i++) {
               stageSprites[0] = new Sprite();
            }
            stageSprites[0].load("/res/NPC_dog.png");
            ResourceTable.npc0 = stageSprites[0];
            return;
         }
         case 5:
         case 7: {
            stageSprites = new Sprite[1];
            stageSprites[0] = new Sprite();
            for (int i = 0; i < 1; i++) {
               stageSprites[0] = new Sprite();
            }
            stageSprites[0].load("/res/biaoqing.png");
            ResourceTable.emotes = stageSprites[0];
            return;
         }
         case 10: {
            stageSprites = new Sprite[2];
            stageSprites[0] = new Sprite();
            for (int i = 0; i < 2; i++) {
               stageSprites[i] = new Sprite();
            }
            stageSprites[0].load("/res/box_off.png");
            stageSprites[1].load("/res/NPC_mu.png");
            ResourceTable.npc0 = stageSprites[0];
            ResourceTable.npc1 = stageSprites[1];
            return;
         }
         case 13: {
            stageSprites = new Sprite[2];
            stageSprites[0] = new Sprite();
            for (int i = 0; i < 2; i++) {
               stageSprites[i] = new Sprite();
            }
            stageSprites[0].load("/res/enemy0.png");
            stageSprites[1].load("/res/NPC_mu.png");
            ResourceTable.npc0 = stageSprites[0];
            ResourceTable.npc1 = stageSprites[1];
            return;
         }
         case 14:
         case 15: {
            stageSprites = new Sprite[1];
            stageSprites[0] = new Sprite();
            for (int i = 0; i < 1; i++) {
               stageSprites[0] = new Sprite();
            }
            stageSprites[0].load("/res/NPC_dog.png");
            ResourceTable.npc0 = stageSprites[0];
            return;
         }
         case 17: {
            stageSprites = new Sprite[3];
            stageSprites[0] = new Sprite();
            for (int i = 0; i < 3; i++) {
               stageSprites[i] = new Sprite();
            }
            stageSprites[0].load("/res/enemy4.png");
            stageSprites[1].load("/res/dooly.png");
            stageSprites[2].load("/res/NPC_zeng.png");
            ResourceTable.npc0 = stageSprites[0];
            ResourceTable.npc1 = stageSprites[1];
            ResourceTable.npc2 = stageSprites[2];
            return;
         }
         case 18:
         case 25: {
            stageSprites = new Sprite[1];
            stageSprites[0] = new Sprite();
            for (int i = 0; i < 1; i++) {
               stageSprites[0] = new Sprite();
            }
            stageSprites[0].load("/res/NPC_zhao_yun.png");
            ResourceTable.npc0 = stageSprites[0];
            return;
         }
         case 26: {
            stageSprites = new Sprite[3];
            stageSprites[0] = new Sprite();
            for (int i = 0; i < 3; i++) {
               stageSprites[i] = new Sprite();
            }
            stageSprites[0].load("/res/NPC_zhao_yun.png");
            stageSprites[1].load("/res/NPC_mu.png");
            stageSprites[2].load("/res/NPC_zhang.png");
            ResourceTable.npc0 = stageSprites[0];
            ResourceTable.npc1 = stageSprites[1];
            ResourceTable.npc2 = stageSprites[2];
            return;
         }
         case 34:
            return;
         // Stage 41 registers both box images: the closed box as npc0 and the open one as npc1.
         case 41: {
            stageSprites = new Sprite[2];
            for (int i = 0; i < 2; i++) {
               stageSprites[i] = new Sprite();
            }
            stageSprites[0].load("/res/box_off.png");
            ResourceTable.npc0 = stageSprites[0];
            stageSprites[1].load("/res/box_on.png");
            ResourceTable.npc1 = stageSprites[1];
            return;
         }
         case 42: {
            stageSprites = new Sprite[1];
            for (int i = 0; i < 1; i++) {
               stageSprites[0] = new Sprite();
            }
            stageSprites[0].load("/res/NPC_zeng.png");
            ResourceTable.npc0 = stageSprites[0];
            break;
         }
         default:
            break;
      }
   }

   /**
    * Opening scene on stage 0, run every frame of gameState 1. Once actionDone is false it jumps
    * to stage 1 through the loader with the shown hp at 88. Otherwise npc0 stands at the left
    * while sceneStep walks the player up, lets an attacker strike twice, fades out, and finally
    * requests the exit.
    */
   private void runOpeningEvent() {
      if (!actionDone) {
         screenState = 2;
         gameState = 0;
         stageIndex = 1;
         PlayerCharacter.displayedHp = 88;
         return;
      }
      // npc0 is drawn first in every step, so later figures overlap it.
      canvas.drawSpriteRegion(31, 50, 20, 36, 0, 0, ResourceTable.npc0, true);
      switch (sceneStep) {
         case 0:
            canvas.drawSpriteRegion(144, 50, ResourceTable.npc1.width, 41, 0, 0, ResourceTable.npc1, true);
            break;
         // The player climbs 4 pixels a frame. Above y 48 it turns (moveMode 1) and shows the
         // dialog.
         case 1:
            canvas.drawSpriteRegion(144, 50, 32, 43, 0, 0, ResourceTable.npc2, true);
            if (PlayerCharacter.posY < 48) {
               PlayerCharacter.moveMode = 1;
               stepPending = true;
               break;
            }
            PlayerCharacter.advanceWalkFrame();
            PlayerCharacter.posY -= 4;
            break;
         // Steps 2 and 3 each play one strike. The attacker slides in 8 pixels a frame from x 144;
         // at frameIndex 9 its x would be 72, under 74, so the hit lands. Shown hp drops by 40
         // each time, from 88 to 48 and then to 8, and the 40 is drawn over the player while
         // battleState is 6.
         case 2:
         case 3:
            if (frameIndex == 0) {
               canvas.drawSpriteRegion(144, 50, 32, 43, 0, 0, ResourceTable.npc2, true);
            } else if (frameIndex == 1) {
               canvas.drawSpriteRegion(144, 50, 32, 43, 32, 0, ResourceTable.npc2, true);
            } else {
               canvas.drawSpriteRegion(144, 50, ResourceTable.npc1.width, 41, 0, 0, ResourceTable.npc1, true);
            }
            if (144 - frameIndex * 8 < 74) {
               if (PlayerCharacter.battleState == 0 && !stepPending) {
                  if (!animDone) {
                     // midPhase tells the second strike from the first. It is left true after
                     // either strike, so the next one takes the lower value.
                     if (!midPhase) {
                        PlayerCharacter.displayedHp = 48;
                        PlayerCharacter.battleState = 6;
                     } else {
                        PlayerCharacter.displayedHp = 8;
                        PlayerCharacter.battleState = 6;
                        midPhase = false;
                     }
                     animDone = true;
                     midPhase = true;
                  }
                  // Once battleState is back to 0, the dialog box reopens for the next step.
                  if (PlayerCharacter.battleState == 0) {
                     stepPending = true;
                     break;
                  }
                  canvas.drawNumber(PlayerCharacter.posX + 10, PlayerCharacter.posY - 5, 40, ResourceTable.digits, 1);
               }
               break;
            }
            canvas.drawSpriteRegion(144 - frameIndex * 8, 50, 30, 43, 66, 0, ResourceTable.npc2, true);
            frameIndex++;
            break;
         // Blacks out the screen for six frames through fadeIn (exit fills the screen after the
         // scene), then jumps to step 10.
         case 4:
            if (!animDone) {
               fadeIn = true;
               phaseCounter++;
               if (phaseCounter > 5) {
                  fadeIn = false;
                  animDone = true;
                  PlayerCharacter.moveMode = 3;
                  stepPending = true;
                  sceneStep = 10;
                  phaseCounter = 0;
               }
            }
            break;
         default:
            break;
      }
      // Steps 0 to 3 advance when the canvas reaches stepTriggersA[sceneStep]: 16, 25, 28 and 41.
      // Moving dialogIndex past the trigger stops it matching again on the next frame.
      if (sceneStep <= 3) {
         if (canvas.dialogIndex == stepTriggersA[sceneStep]) {
            canvas.dialogIndex++;
            stepPending = false;
            frameIndex = 0;
            animDone = false;
            sceneStep++;
            return;
         }
      } else if (sceneStep == 10 && !stepPending) {
         PlayerCharacter.displayedHp = 88;
         exitRequested = true;
      }
   }

   /**
    * Stage 1's scene, run while midPhase is set. npc0 slides in from the right edge 5 pixels a
    * frame up to 60 (12 frames), cycling frames 1 and 2, then stops and sets pendingAction 3,
    * which opens dialog id 3. When the canvas reaches dialog 4 it slides back out, and play
    * resumes once actionDone is false.
    */
   private void runStage1Event() {
      if (midPhase) {
         if (animDone) {
            if (slideOffset > 0) {
               slideOffset -= 5;
               frameIndex++;
               if (frameIndex > 2) {
                  frameIndex = 1;
               }
            } else if (actionDone) {
               frameIndex = 0;
               stepPending = true;
            } else {
               gameState = 0;
               overlayType = 0;
            }
            canvas.drawSpriteRegion(GameView.screenWidth - slideOffset, (8 - cameraTileY) * 16, 26, 25, 26 * frameIndex, 0,
                  ResourceTable.npc0, false);
            return;
         }
         // Setting frameIndex back to 0 also makes the pendingAction line run only once, since
         // later frames already see 0.
         if (slideOffset < 60) {
            stepPending = false;
            slideOffset += 5;
            frameIndex++;
            if (frameIndex > 2) {
               frameIndex = 1;
            }
         } else if (frameIndex != 0) {
            frameIndex = 0;
            pendingAction = 3;
         }
         // Dialog 4 reached: move past it and start the exit slide with face row 2.
         if (stepPending && canvas.dialogIndex == 4) {
            canvas.dialogIndex++;
            stepPending = false;
            animDone = true;
            overlayType = 2;
         }
         canvas.drawSpriteRegion(GameView.screenWidth - slideOffset, (8 - cameraTileY) * 16, 26, 25, 26 * frameIndex, 0,
               ResourceTable.npc0, true);
         return;
      }
      // Outside the slide, a finished dialog returns to play and resets the slide state.
      if (!actionDone) {
         gameState = 0;
         midPhase = false;
         animDone = false;
         slideOffset = 0;
      }
   }

   /**
    * Per-stage scene logic, called every frame of gameState 1 after the map and units are drawn
    * (stage 29 draws neither). A cleared stage returns straight to play. Most cases animate a
    * figure with per-frame counters, wait on canvas.dialogIndex or the dialog flags, and end by
    * setting gameState 0 or by choosing the next stage and setting screenState 2.
    */
   private void runStageEvent(int stage) {
      if (stageCleared[stage]) {
         gameState = 0;
         return;
      }
      switch (stage) {
         case 0:
            runOpeningEvent();
            return;
         case 1:
            runStage1Event();
            return;
         case 2:
            // npc0 blinks between sheet rows 0 and 75 for ten frames, then the dialog box opens.
            if (frameCounter < 10) {
               if (frameCounter % 2 == 0) {
                  canvas.drawSpriteRegion(GameView.screenWidth - 80, (11 - cameraTileY) * 16, 26, 25, 0, 0, ResourceTable.npc0, true);
               } else {
                  canvas.drawSpriteRegion(GameView.screenWidth - 80, (11 - cameraTileY) * 16, 26, 25, 0, 75, ResourceTable.npc0, true);
               }
               frameCounter++;
               if (frameCounter == 10) {
                  stepPending = true;
                  actionDone = stepPending;
                  slideOffset = 0;
                  return;
               }
               break;
            }
            // Once the box closes, npc0 walks right 5 pixels a frame; at 85 pixels (17 frames)
            // play resumes. exit keeps stage 2 in scene mode until this point.
            if (stepPending) {
               canvas.drawSpriteRegion(GameView.screenWidth - 80, (11 - cameraTileY) * 16, 26, 25, 0, 0, ResourceTable.npc0, true);
               return;
            }
            canvas.drawSpriteRegion(GameView.screenWidth - 80 + slideOffset, (11 - cameraTileY) * 16, 26, 25, 26 * frameIndex, 0,
                  ResourceTable.npc0, false);
            if (slideOffset < 85) {
               frameIndex++;
               if (frameIndex > 2) {
                  frameIndex = 1;
               }
               slideOffset += 5;
               return;
            }
            gameState = 0;
            slideOffset = 0;
            return;
         // Stage 3 removes the partner, walks the player right 5 pixels a frame to x 80 and then
         // up to y 80. One frame sets midPhase and the next sets pendingAction 0, opening dialog
         // id 5 (enterStage skips the usual entry dialog here). When actionDone is false again,
         // stage 4 loads.
         case 3:
            PlayerCharacter.hasPartner = false;
            canvas.drawSpriteRegion(80, 64, 26, 25, 0, 26, ResourceTable.npc0, true);
            // While the box shows, the player is moved to x 300 and the face switches to row 3.
            if (stepPending) {
               overlayType = 3;
               PlayerCharacter.posX = 300;
               canvas.drawSpriteRegion(70, 90, 48, 32, 0, 176, ResourceTable.mapTiles, true);
            }
            if (PlayerCharacter.posX < 80) {
               PlayerCharacter.advanceWalkFrame();
               PlayerCharacter.moveMode = 1;
               PlayerCharacter.posX += 5;
               return;
            }
            if (PlayerCharacter.posY > 80) {
               PlayerCharacter.advanceWalkFrame();
               PlayerCharacter.moveMode = 0;
               PlayerCharacter.posY -= 5;
               return;
            }
            if (!stepPending) {
               if (animDone && !actionDone) {
                  animDone = false;
                  overlayType = 0;
                  gameState = 0;
                  screenState = 2;
                  stageIndex = 4;
                  midPhase = false;
                  return;
               }
               if (midPhase) {
                  pendingAction = 0;
                  animDone = true;
                  canvas.drawSpriteRegion(70, 90, 48, 32, 0, 176, ResourceTable.mapTiles, true);
                  return;
               }
               midPhase = true;
               return;
            }
            break;
         // Stage 4 always gives the partner back; play resumes after its dialog.
         case 4:
            if (dialogPending && !actionDone) {
               gameState = 0;
               PlayerCharacter.hasPartner = true;
            }
            PlayerCharacter.hasPartner = true;
            return;
         // Stage 7: from dialog 3 the player alternates an emote and a walk frame for eight
         // frames. Then the face and scene reset, the dialog box reopens and TileMap.clearLevel7
         // changes the map.
         case 7:
            if (midPhase) {
               if (canvas.dialogIndex == 3) {
                  canvas.dialogIndex++;
                  stepPending = false;
               }
               if (canvas.dialogIndex >= 3) {
                  drawEmoteFrame(PlayerCharacter.posX, PlayerCharacter.posY, frameCounter);
                  overlayType = 2;
                  frameCounter++;
                  if (frameCounter > 10) {
                     frameCounter = 0;
                  }
                  if (frameCounter == 8) {
                     overlayType = 0;
                     frameCounter = 0;
                     midPhase = false;
                     stepPending = true;
                     gameState = 0;
                     TileMap.clearLevel7();
                     return;
                  }
               }
            }
            break;
         // Stage 10, once no enemies remain: dialogs 2 and 13 advance sceneStep. Step 0 shows npc0
         // and npc1, step 1 drops npc0 and sets face 3, and step 2 restores the face.
         case 10:
            if (dialogPending && !actionDone) {
               gameState = 0;
            }
            if (stageFlag < 1) {
               if (sceneStep < stepTriggersB.length && canvas.dialogIndex == stepTriggersB[sceneStep]) {
                  canvas.dialogIndex++;
                  sceneStep++;
               }
               switch (sceneStep) {
                  case 0:
                     canvas.drawSpriteRegion(78, 32, 32, 30, 0, 0, ResourceTable.npc0, true);
                     canvas.drawSpriteRegion(110, 16, 22, 39, 0, 0, ResourceTable.npc1, true);
                     return;
                  case 1:
                     overlayType = 3;
                     canvas.drawSpriteRegion(110, 16, 22, 39, 0, 0, ResourceTable.npc1, true);
                     return;
                  case 2:
                     overlayType = 0;
                     break;
                  default:
                     break;
               }
               return;
            }
            break;
         // Stage 13. Step 0 sinks npc1 3 pixels a frame, trimming its source rectangle, until 39
         // pixels (13 frames). Step 1 walks two npc0 figures left 4 pixels a frame for 92 pixels
         // (23 frames). Step 2 walks the follower off the right edge, removes the partner and
         // frees the stage sprites. Dialogs 9 and 12 release steps 0 and 1.
         case 13:
            if (animDone && sceneStep < stepTriggersC.length && canvas.dialogIndex == stepTriggersC[sceneStep]) {
               canvas.dialogIndex++;
               sceneStep++;
            }
            switch (sceneStep) {
               case 0:
                  if (canvas.dialogIndex == stepTriggersC[0]) {
                     canvas.dialogIndex++;
                     stepPending = false;
                  }
                  canvas.drawSpriteRegion(64, Stage.screenHeight - 100 - 64, 30, 41, 0, 41, ResourceTable.npc0, true);
                  canvas.drawSpriteRegion(64, Stage.screenHeight - 50 - 64, 30, 41, 0, 41, ResourceTable.npc0, true);
                  if (stepPending) {
                     canvas.drawSpriteRegion(112, Stage.screenHeight - 70 - 64, 22, 39, 44, 0, ResourceTable.npc1, false);
                     return;
                  }
                  tickCounter += 3;
                  canvas.drawSpriteRegion(112, Stage.screenHeight - 70 - 64 + tickCounter, 22, 39 - tickCounter, 44, tickCounter,
                        ResourceTable.npc1, false);
                  if (tickCounter > 36) {
                     stepPending = true;
                     tickCounter = 0;
                     sceneStep++;
                     return;
                  }
                  return;
               case 1:
                  if (canvas.dialogIndex == stepTriggersC[1]) {
                     canvas.dialogIndex++;
                     stepPending = false;
                  }
                  if (stepPending) {
                     canvas.drawSpriteRegion(64, Stage.screenHeight - 100 - 64, 30, 41, 0, 41, ResourceTable.npc0, true);
                     canvas.drawSpriteRegion(64, Stage.screenHeight - 50 - 64, 30, 41, 0, 41, ResourceTable.npc0, true);
                     return;
                  }
                  if (frameIndex == 2) {
                     frameIndex = 1;
                  } else {
                     frameIndex = 2;
                  }
                  canvas.drawSpriteRegion(64 - tickCounter, Stage.screenHeight - 130 - 64, 30, 41, 30 * frameIndex, 41,
                        ResourceTable.npc0, false);
                  canvas.drawSpriteRegion(64 - tickCounter, Stage.screenHeight - 50 - 64, 30, 41, 30 * frameIndex, 41,
                        ResourceTable.npc0, false);
                  tickCounter += 4;
                  if (tickCounter > 90) {
                     stepPending = true;
                     tickCounter = 0;
                     sceneStep++;
                     frameIndex = 0;
                     return;
                  }
                  return;
               // attackFrame flips between 1 and 2 each frame to animate the walk.
               case 2:
                  if (!actionDone) {
                     PlayerCharacter.facing = 1;
                     if (PlayerCharacter.attackFrame == 1) {
                        PlayerCharacter.attackFrame = 2;
                     } else {
                        PlayerCharacter.attackFrame = 1;
                     }
                     PlayerCharacter.screenX += 4;
                     if (PlayerCharacter.screenX > Stage.screenWidth) {
                        gameState = 0;
                        PlayerCharacter.hasPartner = false;
                        animDone = false;
                        if (stageSprites != null) {
                           for (int i = 0; i < stageSprites.length; i++) {
                              stageSprites[i].release();
                           }
                           stageSprites = null;
                        }
                        System.gc();
                        break;
                     }
                  }
                  return;
               default:
                  break;
            }
            return;
         // Stage 14: npc0 blinks for ten frames with the box hidden, waits still while the dialog
         // shows, then walks left 4 pixels a frame. At 100 pixels (25 frames) the sprites are
         // freed and play resumes; animDone keeps the scene from restarting.
         case 14:
            if (animDone) {
               return;
            }
            if (tickCounter < 10) {
               stepPending = false;
               tickCounter++;
               if (tickCounter % 2 == 0) {
                  canvas.drawSpriteRegion(80 - slideOffset - 10, 74, 26, 25, 0, 0, ResourceTable.npc0, false);
                  return;
               }
               canvas.drawSpriteRegion(80 - slideOffset - 10, 74, 26, 25, 0, 75, ResourceTable.npc0, false);
               return;
            }
            if (!actionDone) {
               frameIndex++;
               if (frameIndex > 2) {
                  frameIndex = 1;
               }
               canvas.drawSpriteRegion(80 - slideOffset - 10, 74, 26, 25, 26 * frameIndex, 0, ResourceTable.npc0, true);
               slideOffset += 4;
               if (slideOffset >= 100) {
                  tickCounter = 0;
                  animDone = true;
                  slideOffset = 0;
                  gameState = 0;
                  if (stageSprites != null) {
                     for (int i = 0; i < stageSprites.length; i++) {
                        stageSprites[i].release();
                     }
                     stageSprites = null;
                  }
                  System.gc();
                  return;
               }
               break;
            }
            if (!stepPending) {
               stepPending = true;
            }
            canvas.drawSpriteRegion(80 - slideOffset - 10, 74, 26, 25, 0, 0, ResourceTable.npc0, false);
            return;
         // Stage 15, whose dialog loads no text: npc0 blinks for ten frames, then walks left 4
         // pixels a frame. At 80 pixels (20 frames) the flags are cleared and play resumes.
         case 15:
            if (animDone) {
               return;
            }
            if (tickCounter < 10) {
               stepPending = false;
               tickCounter++;
               if (tickCounter % 2 == 0) {
                  canvas.drawSpriteRegion(50, 148, 26, 25, 0, 0, ResourceTable.npc0, false);
                  return;
               }
               canvas.drawSpriteRegion(50, 148, 26, 25, 0, 75, ResourceTable.npc0, false);
               return;
            }
            frameIndex++;
            if (frameIndex > 2) {
               frameIndex = 1;
            }
            canvas.drawSpriteRegion(50 - slideOffset, 148, 26, 25, 26 * frameIndex, 0, ResourceTable.npc0, true);
            slideOffset += 4;
            if (slideOffset >= 80) {
               tickCounter = 0;
               stepPending = false;
               actionDone = false;
               animDone = true;
               gameState = 0;
               return;
            }
            break;
         // Stage 17 keeps three figures drawn. Dialog 5 turns the player (step 1), and dialog 11
         // walks the follower right 5 pixels a frame to the screen width minus 35 (step 2). Once
         // the box closes, the follower walks on 4 pixels a frame off screen and stage 18 loads.
         case 17:
            if (animDone && sceneStep < stepTriggersD.length && canvas.dialogIndex == stepTriggersD[sceneStep]) {
               sceneStep++;
            }
            canvas.drawSpriteRegion(60, 25, 26, 36, 0, 72, ResourceTable.npc0, true);
            canvas.drawSpriteRegion(143, 25, 26, 36, 0, 72, ResourceTable.npc0, true);
            canvas.drawSpriteRegion(95, -4, 32, 80, 0, 0, ResourceTable.npc1, true);
            switch (sceneStep) {
               case 0:
                  if (canvas.dialogIndex == stepTriggersD[0]) {
                     stepPending = false;
                     stepPending = true;
                     sceneStep++;
                     PlayerCharacter.facing = 1;
                     return;
                  }
                  return;
               case 1:
                  if (canvas.dialogIndex == stepTriggersD[1]) {
                     stepPending = false;
                     PlayerCharacter.screenX += 5;
                     if (PlayerCharacter.screenX > Stage.screenWidth - 35) {
                        stepPending = true;
                        sceneStep++;
                        return;
                     }
                     PlayerCharacter.facing = 1;
                     return;
                  }
                  return;
               case 2:
                  if (!stepPending) {
                     PlayerCharacter.facing = 1;
                     if (PlayerCharacter.attackFrame == 1) {
                        PlayerCharacter.attackFrame = 2;
                     } else {
                        PlayerCharacter.attackFrame = 1;
                     }
                     PlayerCharacter.screenX += 4;
                     if (PlayerCharacter.screenX > Stage.screenWidth) {
                        stageIndex = 18;
                        screenState = 2;
                        break;
                     }
                  }
                  return;
               default:
                  break;
            }
            return;
         // Stage 18 while midPhase is set: npc0 falls in at tile column 9, lands and sets
         // pendingAction 4 (dialog id 15). At dialog 18 it walks left to -30. Once actionDone is
         // false it walks right until its x passes 176, which ends the scene.
         case 18:
            if (midPhase) {
               if (sceneStep < 1) {
                  if (canvas.dialogIndex == 18) {
                     sceneStep = 1;
                     canvas.dialogIndex++;
                     stepPending = false;
                  }
               } else if (!actionDone) {
                  sceneStep = 2;
               }
               switch (sceneStep) {
                  case 0:
                     // Falls 5 pixels a frame until its 37-pixel frame plus 5 would pass tile row
                     // 14. For example, with cameraTileY 4 the limit is 160 and the fall stops at
                     // yOffset 120.
                     if (yOffset + 37 + 5 < (14 - cameraTileY) * 16) {
                        canvas.drawSpriteRegion((9 - cameraTileX) * 16, yOffset, 29, 37, 87, 0, ResourceTable.npc0, true);
                        yOffset += 5;
                        return;
                     }
                     if (!hasSpawned) {
                        hasSpawned = true;
                        pendingAction = 4;
                        canvas.drawSpriteRegion((9 - cameraTileX) * 16, yOffset, 29, 37, 116, 0, ResourceTable.npc0, true);
                        return;
                     }
                     canvas.drawSpriteRegion((9 - cameraTileX) * 16, yOffset, 29, 37, 0, 0, ResourceTable.npc0, true);
                     return;
                  // animFrame 0 to 3 maps to source x 0, 29, 58 and 0, so the fourth frame repeats
                  // the first.
                  case 1:
                     if (!stepPending) {
                        if (animFrame == 2) {
                           canvas.drawSpriteRegion((9 - cameraTileX) * 16 + xOffset, yOffset, 29, 37, 58, 0, ResourceTable.npc0, true);
                        } else if (animFrame == 3) {
                           canvas.drawSpriteRegion((9 - cameraTileX) * 16 + xOffset, yOffset, 29, 37, 0, 0, ResourceTable.npc0, true);
                        } else {
                           canvas.drawSpriteRegion((9 - cameraTileX) * 16 + xOffset, yOffset, 29, 37, 29 * animFrame, 0,
                                 ResourceTable.npc0, true);
                        }
                        animFrame++;
                        if (animFrame > 3) {
                           animFrame = 0;
                        }
                        xOffset -= 5;
                        if (xOffset < -30) {
                           stepPending = true;
                           return;
                        }
                        return;
                     }
                     canvas.drawSpriteRegion((9 - cameraTileX) * 16 + xOffset, yOffset, 29, 37, 0, 0, ResourceTable.npc0, true);
                     return;
                  case 2:
                     if (!actionDone) {
                        if (animFrame == 2) {
                           canvas.drawSpriteRegion((9 - cameraTileX) * 16 + xOffset, yOffset, 29, 37, 58, 0, ResourceTable.npc0, false);
                        } else if (animFrame == 3) {
                           canvas.drawSpriteRegion((9 - cameraTileX) * 16 + xOffset, yOffset, 29, 37, 0, 0, ResourceTable.npc0, false);
                        } else {
                           canvas.drawSpriteRegion((9 - cameraTileX) * 16 + xOffset, yOffset, 29, 37, 29 * animFrame, 0,
                                 ResourceTable.npc0, false);
                        }
                        animFrame++;
                        if (animFrame > 3) {
                           animFrame = 0;
                        }
                        xOffset += 5;
                        if ((9 - cameraTileX) * 16 + xOffset > 176) {
                           gameState = 0;
                           dialogPending = false;
                           return;
                        }
                        return;
                     }
                     canvas.drawSpriteRegion((9 - cameraTileX) * 16 + xOffset, yOffset, 29, 37, 0, 0, ResourceTable.npc0, true);
                     break;
                  default:
                     break;
               }
               return;
            }
            // Without midPhase: once the entry dialog is over, play resumes, actionDone is set and
            // dialogPending cleared, so this branch runs once.
            if (dialogPending && !actionDone) {
               gameState = 0;
               dialogPending = false;
               actionDone = true;
               xOffset = 0;
               yOffset = 0;
               return;
            }
            break;
         // Stages 20, 29 and 33 only return to play once dialogPending is set and actionDone is
         // false.
         case 20:
            if (dialogPending && !actionDone) {
               gameState = 0;
               return;
            }
            break;
         // Stage 25, after the last enemy: npc0 walks right 5 pixels a frame. At 55 it sets
         // pendingAction 3 (dialog id 17) and jumps to 60 so the trigger fires once; when
         // actionDone is false again, stage 26 loads. The loader does not reset xOffset, so the
         // walk continues from its last value.
         case 25:
            if (stageFlag <= 0) {
               PlayerCharacter.moveMode = 3;
               if (animFrame == 2) {
                  canvas.drawSpriteRegion(xOffset, 128, 29, 37, 58, 0, ResourceTable.npc0, false);
               } else if (animFrame == 3) {
                  canvas.drawSpriteRegion(xOffset, 128, 29, 37, 0, 0, ResourceTable.npc0, false);
               } else {
                  canvas.drawSpriteRegion(xOffset, 128, 29, 37, 29 * animFrame, 0, ResourceTable.npc0, false);
               }
               if (xOffset > 50) {
                  if (!stepPending && xOffset == 55) {
                     pendingAction = 3;
                     xOffset = 60;
                     return;
                  }
                  if (!actionDone) {
                     gameState = 0;
                     screenState = 2;
                     stageIndex = 26;
                     return;
                  }
                  break;
               }
               animFrame++;
               if (animFrame > 3) {
                  animFrame = 0;
               }
               xOffset += 5;
               return;
            }
            if (!actionDone) {
               gameState = 0;
               return;
            }
            break;
         // Stage 26 runs one of three sub-scenes, chosen by subState, and only while dialogPending
         // is set.
         case 26:
            if (dialogPending) {
               switch (subState) {
                  // npc0 walks right from (62, 77), set by placePlayer, cycling frames 1 and 2,
                  // and the scene ends at the right edge.
                  case 0:
                     if (!actionDone) {
                        if (animFrame > 2) {
                           animFrame = 1;
                        }
                        canvas.drawSpriteRegion(xOffset, yOffset, 29, 37, 29 * animFrame, 0, ResourceTable.npc0, false);
                        if (xOffset > Stage.screenWidth) {
                           xOffset = 0;
                           yOffset = 0;
                           gameState = 0;
                           return;
                        }
                        xOffset += 5;
                        animFrame++;
                        return;
                     }
                     canvas.drawSpriteRegion(xOffset, yOffset, 29, 37, 0, 0, ResourceTable.npc0, true);
                     return;
                  // Partner join. The map object at row 10, column 28 is cleared if it holds 9.
                  // The partner walks left 5 pixels a frame from that tile to the player's x, then
                  // yOffset grows 3 a frame until the row-10 position plus yOffset reaches the
                  // player's y. There the partner joins at the player's position.
                  case 1:
                     if (!actionDone) {
                        if (TileMap.objects[10][28] == 9) {
                           TileMap.objects[10][28] = 0;
                        }
                        if (pixelOffsetX + (28 - cameraTileX) * 16 + xOffset > PlayerCharacter.posX) {
                           if (animFrame > 2) {
                              animFrame = 1;
                           }
                           canvas.drawSpriteRegion(pixelOffsetX + (28 - cameraTileX) * 16 + xOffset,
                                 pixelOffsetY + (10 - cameraTileY) * 16 - 41, 27, 41, 27 * animFrame, 41,
                                 ResourceTable.partnerWalk, false);
                           xOffset -= 5;
                           animFrame++;
                        } else {
                           if (pixelOffsetY + (10 - cameraTileY) * 16 + yOffset - 41 >= PlayerCharacter.posY) {
                              PlayerCharacter.hasPartner = true;
                              PlayerCharacter.screenX = PlayerCharacter.posX;
                              PlayerCharacter.screenY = PlayerCharacter.posY - 1;
                              // Copies the 15-entry walk frame tables into the current ones, so
                              // the follower starts in its walk set.
                              System.arraycopy(playerState.walkFramesA, 0, playerState.currentFramesA, 0, 15);
                              System.arraycopy(playerState.walkFramesB, 0, playerState.currentFramesB, 0, 15);
                              xOffset = 0;
                              yOffset = 0;
                              gameState = 0;
                              tickCounter = 0;
                              return;
                           }
                           animFrame = 1;
                           canvas.drawSpriteRegion(PlayerCharacter.posX, pixelOffsetY + (10 - cameraTileY) * 16 - 41, 27, 41,
                                 27 * animFrame, 82, ResourceTable.partnerWalk, false);
                           yOffset += 3;
                           animFrame++;
                        }
                        // For the first four frames the object at row 10, column 26 toggles
                        // between 10 and 0; after that it stays 0.
                        if (tickCounter < 4) {
                           tickCounter++;
                           if (TileMap.objects[10][26] == 0) {
                              TileMap.objects[10][26] = 10;
                              return;
                           }
                           TileMap.objects[10][26] = 0;
                           return;
                        }
                        TileMap.objects[10][26] = 0;
                        return;
                     }
                     return;
                  // Third sub-scene: dialogs 82 and 112 step npc2, standing on tile (45, 37),
                  // through its frames. Step 0 clears the map object at that tile.
                  case 2:
                     if (dialogPending && !actionDone) {
                        gameState = 0;
                        overlayType = 0;
                        return;
                     }
                     if (sceneStep < stepTriggersE.length && canvas.dialogIndex == stepTriggersE[sceneStep]) {
                        sceneStep++;
                        stepPending = false;
                     }
                     switch (sceneStep) {
                        case 0:
                           canvas.drawSpriteRegion(pixelOffsetX + (45 - cameraTileX) * 16,
                                 pixelOffsetY + (37 - cameraTileY) * 16 - 42, 27, 42, 0, 0, ResourceTable.npc2, true);
                           TileMap.objects[37][45] = 0;
                           return;
                        case 1:
                           canvas.drawSpriteRegion(pixelOffsetX + (45 - cameraTileX) * 16,
                                 pixelOffsetY + (37 - cameraTileY) * 16 - 42, 27, 42, 27, 0, ResourceTable.npc2, true);
                           stepPending = true;
                           return;
                        case 2:
                           canvas.drawSpriteRegion(pixelOffsetX + (45 - cameraTileX) * 16,
                                 pixelOffsetY + (37 - cameraTileY) * 16 - 42, 27, 42, 27, 0, ResourceTable.npc2, true);
                           overlayType = 3;
                           stepPending = true;
                           return;
                        default:
                           return;
                     }
                  default:
                     break;
               }
               return;
            }
            break;
         case 29:
            if (dialogPending && !actionDone) {
               gameState = 0;
               return;
            }
            break;
         // Stage 32: once its dialog is over and boss unit 0 has health below 0, the unit is set
         // to state 3 and any pending dialog trigger is dropped.
         case 32:
            if (dialogPending && !actionDone) {
               gameState = 0;
               if (enemyManager.units[0].health < 0) {
                  enemyManager.units[0].actState = 3;
                  pendingAction = -1;
                  return;
               }
            }
            break;
         case 33:
            if (dialogPending && !actionDone) {
               gameState = 0;
               return;
            }
            break;
         case 41:
            return;
         // Stage 42: npc0 stands on tile (9, 4), feet on the tile row. After the dialog, stage 43
         // loads.
         case 42:
            canvas.drawSpriteRegion(pixelOffsetX + (9 - cameraTileX) * 16, pixelOffsetY + (4 - cameraTileY) * 16 - 37, 26, 37,
                  26, 0, ResourceTable.npc0, true);
            if (dialogPending && !actionDone) {
               gameState = 0;
               screenState = 2;
               stageIndex = 43;
               return;
            }
            break;
         // Stage 43: after its dialog the game restarts from level 0, with an empty inventory
         // except one each in slots 4 and 5. The menu's restart entry and the death screen apply
         // the same reset.
         case 43:
            if (dialogPending && !actionDone) {
               menuPage = 0;
               shopCursorCol = 0;
               blinkTimer = 0;
               itemListOpen = false;
               GameView.menuState = 0;
               MenuCanvas.scrollS = 0;
               screenState = 0;
               gameState = 0;
               GameView.level = 0;
               PlayerCharacter.experience = 0;
               for (int i = 0; i < 12; i++) {
                  PlayerCharacter.inventory[i] = 0;
               }
               PlayerCharacter.inventory[4] = 1;
               PlayerCharacter.inventory[5] = 1;
               canvas.sceneManager.startLoad(this, canvas.gameScene, false);
               return;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Creates the map sprite for the stage and sets tiles per row, GameView.sceneIndex (which
    * enterStage uses as the music track) and the player's solid tile set, then loads the stage's
    * NPC sprites. The previous map sprite is released beforehand by the loader on its fifth frame.
    */
   private void loadMap() {
      mapImage = new Sprite();
      // Stage 4 bypasses the table and gets the same values as map entry 2.
      if (stageIndex == 4) {
         TileMap.tilesPerRow = 9;
         mapImage.load("/res/map2.png");
         ResourceTable.mapTiles = mapImage;
         GameView.sceneIndex = 2;
         playerState.solidTiles = playerState.idleFrameIndexD;
      } else {
         switch (mapIndexByStage[stageIndex]) {
            case 0: {
               mapImage.load("/res/map0.png");
               ResourceTable.mapTiles = mapImage;
               TileMap.tilesPerRow = 9;
               GameView.sceneIndex = 0;
               playerState.solidTiles = playerState.idleFrameIndexA;
               break;
            }
            case 1: {
               mapImage.load("/res/map1.png");
               ResourceTable.mapTiles = mapImage;
               TileMap.tilesPerRow = 8;
               GameView.sceneIndex = 1;
               playerState.solidTiles = playerState.idleFrameIndexB;
               break;
            }
            case 2: {
               mapImage.load("/res/map2.png");
               ResourceTable.mapTiles = mapImage;
               TileMap.tilesPerRow = 9;
               GameView.sceneIndex = 2;
               playerState.solidTiles = playerState.idleFrameIndexD;
               break;
            }
            case 3: {
               mapImage.load("/res/map3.png");
               ResourceTable.mapTiles = mapImage;
               TileMap.tilesPerRow = 10;
               GameView.sceneIndex = 3;
               playerState.solidTiles = playerState.idleFrameIndexC;
               break;
            }
            default:
               break;
         }
      }
      loadStageSprites(stageIndex);
   }

   /**
    * Reloads only the map image after a boss attack freed it in gameState 6, keeping the tile
    * settings loadMap made. Stage 43 is skipped because gameState 6 keeps its map.
    */
   private void reloadMapImage() {
      if (stageIndex > 42) {
         return;
      }
      mapImage = new Sprite();
      if (stageIndex == 4) {
         mapImage.load("/res/map2.png");
         ResourceTable.mapTiles = mapImage;
         return;
      }
      switch (mapIndexByStage[stageIndex]) {
         case 0: {
            mapImage.load("/res/map0.png");
            ResourceTable.mapTiles = mapImage;
            return;
         }
         case 1: {
            mapImage.load("/res/map1.png");
            ResourceTable.mapTiles = mapImage;
            return;
         }
         case 2: {
            mapImage.load("/res/map2.png");
            ResourceTable.mapTiles = mapImage;
            return;
         }
         case 3: {
            mapImage.load("/res/map3.png");
            ResourceTable.mapTiles = mapImage;
            break;
         }
         default:
            break;
      }
   }

   /**
    * Frees the four enemy sprite arrays and nulls them. Each array is checked for null first, so
    * this may run when some were never loaded.
    */
   public final void releaseEnemySprites() {
      if (enemySprites != null) {
         for (int i = 0; i < enemySprites.length; i++) {
            enemySprites[i].release();
         }
      }
      enemySprites = null;
      if (enemyAttackSprites != null) {
         for (int i = 0; i < enemyAttackSprites.length; i++) {
            enemyAttackSprites[i].release();
         }
      }
      enemyAttackSprites = null;
      if (enemyFallSprites != null) {
         for (int i = 0; i < enemyFallSprites.length; i++) {
            enemyFallSprites[i].release();
         }
      }
      enemyFallSprites = null;
      if (enemyBulletSprites != null) {
         for (int i = 0; i < enemyBulletSprites.length; i++) {
            enemyBulletSprites[i].release();
         }
      }
      enemyBulletSprites = null;
   }

   /**
    * Always loads the map first, then the sprites for an enemy group from stageEnemyType. Groups
    * -2 to -5 (stages 10, 25, 32 and 43) are bosses: they load one body and one attack sprite, set
    * GameView.selection to -group - 2 and set pendingRedraw, which makes enterStage play track 5.
    * Groups 0 to 14 copy a kind pair into enemyManager.targetIndices and load sprites per kind; -1
    * loads nothing more.
    */
   private void loadEnemies(int group) {
      loadMap();
      GameView.pendingRedraw = false;
      // Values below -5 stop after the map.
      if (group < -5) {
         return;
      }
      int[] members = null;
      switch (group) {
         case -5:
            GameView.pendingRedraw = true;
            members = spriteSeqAa;
            break;
         case -4:
            GameView.pendingRedraw = true;
            members = spriteSeqZ;
            break;
         case -3:
            GameView.pendingRedraw = true;
            members = spriteSeqY;
            break;
         case -2:
            GameView.pendingRedraw = true;
            members = spriteSeqX;
            break;
         case 0:
            members = spriteSeqI;
            break;
         case 1:
            members = spriteSeqJ;
            break;
         case 2:
            members = spriteSeqK;
            break;
         case 3:
            members = spriteSeqL;
            break;
         case 4:
            members = spriteSeqM;
            break;
         case 5:
            members = spriteSeqN;
            break;
         case 6:
            members = spriteSeqO;
            break;
         case 7:
            members = spriteSeqP;
            break;
         case 8:
            members = spriteSeqQ;
            break;
         case 9:
            members = spriteSeqR;
            break;
         case 10:
            members = spriteSeqS;
            break;
         case 11:
            members = spriteSeqT;
            break;
         case 12:
            members = spriteSeqU;
            break;
         case 13:
            members = spriteSeqV;
            break;
         case 14:
            members = spriteSeqW;
            break;
         default:
            break;
      }
      // Every pair has two entries, so the two-slot array is filled exactly.
      if (members != null) {
         enemyManager.targetIndices = new int[2];
         System.arraycopy(members, 0, enemyManager.targetIndices, 0, members.length);
      }
      if (GameView.pendingRedraw) {
         enemySprites = new Sprite[1];
         enemyBulletSprites = new Sprite[1];
         enemySprites[0] = new Sprite();
         for (int i = 0; i < 1; i++) {
            enemyBulletSprites[i] = new Sprite();
         }
         switch (group) {
            case -5: {
               GameView.selection = 3;
               enemySprites[0].load("/res/boss3.png");
               enemyBulletSprites[0].load("/res/boss3_attack0.png");
               break;
            }
            case -4: {
               GameView.selection = 2;
               enemySprites[0].load("/res/boss2.png");
               enemyBulletSprites[0].load("/res/boss2_attack0.png");
               break;
            }
            case -3: {
               GameView.selection = 1;
               enemySprites[0].load("/res/boss1.png");
               enemyBulletSprites[0].load("/res/boss1_attack0.png");
               break;
            }
            case -2: {
               GameView.selection = 0;
               enemySprites[0].load("/res/boss0.png");
               enemyBulletSprites[0].load("/res/enemy2_bullet.png");
               break;
            }
            default:
               break;
         }
         // Publishes the boss sprites. The attack and fall arrays are not allocated for boss
         // stages.
         ResourceTable.boss = enemySprites[0];
         ResourceTable.bossAttack = enemyBulletSprites[0];
         return;
      }
      if (members == null) {
         return;
      }
      int length;
      // Arrays are sized by the pair, two entries, including the -1 slot of single-kind groups;
      // that slot gets Sprite objects that are never loaded.
      if ((length = members.length) > 0) {
         enemySprites = new Sprite[length];
         enemyAttackSprites = new Sprite[length];
         enemyFallSprites = new Sprite[length];
         enemyBulletSprites = new Sprite[length];
      }
      for (int i = length - 1; i >= 0; i--) {
         enemySprites[i] = new Sprite();
         enemyAttackSprites[i] = new Sprite();
         enemyFallSprites[i] = new Sprite();
         enemyBulletSprites[i] = new Sprite();
      }
      // Slot 0's sprites become the enemyWalk0 set and slot 1's the enemyWalk1 set. Kinds 1 and 3
      // also load and publish a bullet sprite; kind 2 loads one without publishing it.
      for (int i = 0; i < members.length; i++) {
         switch (members[i]) {
            case 0: {
               enemySprites[i].load("/res/enemy0.png");
               enemyAttackSprites[i].load("/res/enemy0_attack.png");
               enemyFallSprites[i].load("/res/enemy0_fall.png");
               if (i == 0) {
                  ResourceTable.enemyWalk0 = enemySprites[i];
                  ResourceTable.enemyAttack0 = enemyAttackSprites[i];
                  ResourceTable.enemyFall0 = enemyFallSprites[i];
                  break;
               }
               if (i == 1) {
                  ResourceTable.enemyWalk1 = enemySprites[i];
                  ResourceTable.enemyAttack1 = enemyAttackSprites[i];
                  ResourceTable.enemyFall1 = enemyBulletSprites[i];
               }
               break;
            }
            case 1: {
               enemySprites[i].load("/res/enemy1.png");
               enemyAttackSprites[i].load("/res/enemy1_attack.png");
               enemyFallSprites[i].load("/res/enemy1_fall.png");
               enemyBulletSprites[i].load("/res/enemy3_bullet.png");
               if (i == 0) {
                  ResourceTable.enemyWalk0 = enemySprites[i];
                  ResourceTable.enemyAttack0 = enemyAttackSprites[i];
                  ResourceTable.enemyFall0 = enemyFallSprites[i];
                  ResourceTable.enemyBullet = enemyBulletSprites[i];
                  break;
               }
               if (i == 1) {
                  ResourceTable.enemyWalk1 = enemySprites[i];
                  ResourceTable.enemyAttack1 = enemyAttackSprites[i];
                  ResourceTable.enemyFall1 = enemyFallSprites[i];
                  ResourceTable.enemyBullet = enemyBulletSprites[i];
               }
               break;
            }
            case 2: {
               enemySprites[i].load("/res/enemy2.png");
               enemyAttackSprites[i].load("/res/enemy2_attack.png");
               enemyFallSprites[i].load("/res/enemy2_fall.png");
               enemyBulletSprites[i].load("/res/enemy2_bullet.png");
               if (i == 0) {
                  ResourceTable.enemyWalk0 = enemySprites[i];
                  ResourceTable.enemyAttack0 = enemyAttackSprites[i];
                  ResourceTable.enemyFall0 = enemyFallSprites[i];
                  break;
               }
               if (i == 1) {
                  ResourceTable.enemyWalk1 = enemySprites[i];
                  ResourceTable.enemyAttack1 = enemyAttackSprites[i];
                  ResourceTable.enemyFall1 = enemyFallSprites[i];
               }
               break;
            }
            case 3: {
               enemySprites[i].load("/res/enemy3.png");
               enemyAttackSprites[i].load("/res/enemy3_attack.png");
               enemyFallSprites[i].load("/res/enemy3_fall.png");
               enemyBulletSprites[i].load("/res/enemy3_bullet.png");
               if (i == 0) {
                  ResourceTable.enemyWalk0 = enemySprites[i];
                  ResourceTable.enemyAttack0 = enemyAttackSprites[i];
                  ResourceTable.enemyFall0 = enemyFallSprites[i];
                  ResourceTable.enemyBullet = enemyBulletSprites[i];
                  break;
               }
               if (i == 1) {
                  ResourceTable.enemyWalk1 = enemySprites[i];
                  ResourceTable.enemyAttack1 = enemyAttackSprites[i];
                  ResourceTable.enemyFall1 = enemyFallSprites[i];
                  ResourceTable.enemyBullet = enemyBulletSprites[i];
               }
               break;
            }
            case 4: {
               enemySprites[i].load("/res/enemy4.png");
               enemyAttackSprites[i].load("/res/enemy4_attack.png");
               enemyFallSprites[i].load("/res/enemy4_fall.png");
               if (i == 0) {
                  ResourceTable.enemyWalk0 = enemySprites[i];
                  ResourceTable.enemyAttack0 = enemyAttackSprites[i];
                  ResourceTable.enemyFall0 = enemyFallSprites[i];
                  break;
               }
               if (i == 1) {
                  ResourceTable.enemyWalk1 = enemySprites[i];
                  ResourceTable.enemyAttack1 = enemyAttackSprites[i];
                  ResourceTable.enemyFall1 = enemyFallSprites[i];
               }
               break;
            }
            default:
               break;
         }
      }
   }

   /**
    * Loads the current stage in dependency order: enemy count, fresh units, enemy and map sprites,
    * skill selection, tile layout, the boss attack on stage 43, player placement, the entry
    * dialog, then music. Placement comes after the layout load because it reads TileMap's row and
    * column counts.
    */
   private void enterStage() {
      loadEnemyCount();
      enemyManager.clearTargets();
      enemyManager.spawnUnits();
      loadEnemies(stageEnemyType[stageIndex]);
      enemyManager.selectSkill(stageIndex);
      tileMap.loadMap(setIds[stageSetIndex[stageIndex]]);
      // The last stage starts with unit 0 attacking.
      if (stageIndex == 43) {
         enemyManager.attackTarget(0, 0);
      }
      placePlayer();
      // Stage 3 opens its dialog from its own scene, through pendingAction 0.
      if (stageIndex != 3) {
         triggerDialog(0);
      }
      // Boss groups set pendingRedraw in loadEnemies and get track 5; other stages play the track
      // of their map.
      if (!GameView.pendingRedraw) {
         canvas.helper.playTrack(GameView.sceneIndex);
      } else {
         canvas.helper.playTrack(5);
      }
      // Entering stage 4 while PurchaseCanvas.chargeCount is 0 opens the purchase screen.
      if (stageIndex == 4 && PurchaseCanvas.chargeCount == 0) {
         PurchaseCanvas.menuState = 0;
         tileMap.canvas.renderCanvas.open();
      }
   }

   /**
    * Sets the camera tile, pixel offsets, player position and facing for the entered stage, then
    * passes them to playerState.resetPosition. Most stages use fixed spots or placeAtEntrance. The
    * default case uses moveMode (stage 3's walk sets 0 going up and 1 going right) to enter at the
    * bottom, left, top or right edge for 0 to 3. A continued save then applies per-stage
    * corrections.
    */
   private void placePlayer() {
      switch (stageIndex) {
         // A cameraTileY of rows minus viewRows puts the view on the lowest part of the map.
         case 0:
            cameraTileY = TileMap.rows - TileMap.viewRows;
            pixelOffsetY = 0;
            cameraTileX = 0;
            PlayerCharacter.posY = GameView.screenHeight - 50;
            PlayerCharacter.moveMode = 0;
            break;
         case 1:
            // Coming back onto stage 1 once it is cleared: enter at the right edge, shifting the
            // vertical position by a frame height and clamping the camera to the bottom rows.
            if (stageCleared[stageIndex]) {
               cameraTileX = TileMap.columns - TileMap.viewColumns;
               pixelOffsetX = 0;
               PlayerCharacter.posX = Stage.screenWidth - PlayerCharacter.frameWidths[0];
               PlayerCharacter.posY += PlayerCharacter.frameHeights[0];
               if (cameraTileY > TileMap.rows - TileMap.viewRows) {
                  PlayerCharacter.posY = PlayerCharacter.posY - (TileMap.rows - TileMap.viewRows - cameraTileY) * 16
                        + PlayerCharacter.frameHeights[0];
               }
               cameraTileY = TileMap.rows - TileMap.viewRows;
               break;
            }
            cameraTileY = TileMap.rows - TileMap.viewRows;
            cameraTileX = 0;
            pixelOffsetX = 0;
            pixelOffsetY = 0;
            PlayerCharacter.posX = 80;
            PlayerCharacter.posY = GameView.screenHeight;
            PlayerCharacter.moveMode = 0;
            break;
         case 2:
            cameraTileY = TileMap.rows - TileMap.viewRows;
            cameraTileX = 0;
            pixelOffsetX = 0;
            pixelOffsetY = 0;
            PlayerCharacter.posX = 0;
            PlayerCharacter.posY = 176;
            break;
         case 3:
            cameraTileY = TileMap.rows - TileMap.viewRows;
            cameraTileX = 0;
            pixelOffsetX = 0;
            pixelOffsetY = 0;
            PlayerCharacter.posX = 0;
            PlayerCharacter.posY = 180;
            break;
         case 4:
            if (stageCleared[stageIndex]) {
               cameraTileX = TileMap.columns - TileMap.viewColumns;
               pixelOffsetX = 0;
               PlayerCharacter.posX = Stage.screenWidth - PlayerCharacter.frameWidths[0];
               PlayerCharacter.posY += PlayerCharacter.frameHeights[0];
               if (cameraTileY > TileMap.rows - TileMap.viewRows) {
                  PlayerCharacter.posY = PlayerCharacter.posY - (TileMap.rows - TileMap.viewRows - cameraTileY) * 16
                        + PlayerCharacter.frameHeights[0];
                  cameraTileY = TileMap.rows - TileMap.viewRows;
               }
               break;
            }
            cameraTileY = TileMap.rows - TileMap.viewRows;
            cameraTileX = 5;
            pixelOffsetX = 0;
            pixelOffsetY = 0;
            PlayerCharacter.posX = 70;
            PlayerCharacter.posY = 252;
            PlayerCharacter.moveMode = 1;
            break;
         case 5:
            // flipped chooses the second entrance on stages 5, 11, 26 and 27.
            if (flipped) {
               cameraTileY = TileMap.rows - TileMap.viewRows;
               cameraTileX = 0;
               pixelOffsetX = 0;
               pixelOffsetY = 0;
               PlayerCharacter.posX = 0;
               PlayerCharacter.posY = 180;
               break;
            }
            cameraTileY = TileMap.rows - TileMap.viewRows;
            cameraTileX = 0;
            pixelOffsetX = 0;
            pixelOffsetY = 0;
            PlayerCharacter.posX = 80;
            PlayerCharacter.posY = 304;
            break;
         case 9:
            cameraTileY = 0;
            pixelOffsetY = 0;
            cameraTileX = 0;
            pixelOffsetX = 0;
            PlayerCharacter.posX = 0;
            PlayerCharacter.posY = 120;
            PlayerCharacter.moveMode = 1;
            break;
         case 10:
            cameraTileY = TileMap.rows - TileMap.viewRows;
            cameraTileX = 0;
            pixelOffsetX = 0;
            pixelOffsetY = 0;
            PlayerCharacter.posX = 112;
            PlayerCharacter.posY = GameView.screenHeight;
            PlayerCharacter.moveMode = 0;
            break;
         case 11:
            if (!flipped) {
               cameraTileY = 0;
               pixelOffsetY = 0;
               cameraTileX = 0;
               pixelOffsetX = 0;
               PlayerCharacter.posX = 0;
               PlayerCharacter.posY = 120;
               PlayerCharacter.moveMode = 1;
               break;
            }
            cameraTileY = 0;
            pixelOffsetY = 0;
            cameraTileX = 0;
            pixelOffsetX = 0;
            PlayerCharacter.posX = 120;
            PlayerCharacter.posY = 25;
            PlayerCharacter.moveMode = 2;
            break;
         case 12:
            cameraTileY = 0;
            pixelOffsetY = 0;
            cameraTileX = TileMap.columns - TileMap.viewColumns;
            pixelOffsetX = 0;
            // Tile column 18 in screen pixels: 80 when the camera column is 13.
            PlayerCharacter.posX = (18 - cameraTileX) * 16;
            PlayerCharacter.posY = 108;
            PlayerCharacter.moveMode = 3;
            break;
         // Stages that share a layout use placeAtEntrance, with GameView.frameCounter picking the
         // entrance side.
         case 18:
            if (GameView.frameCounter == 0) {
               placeAtEntrance(0, 1);
               break;
            }
            placeAtEntrance(0, 0);
            break;
         case 19:
            if (GameView.frameCounter == 0) {
               placeAtEntrance(1, 1);
               break;
            }
            if (GameView.frameCounter == 1) {
               placeAtEntrance(1, 2);
               break;
            }
            if (GameView.frameCounter == 2) {
               placeAtEntrance(1, 2);
            }
            break;
         case 20:
         case 21:
            if (GameView.frameCounter == 0) {
               placeAtEntrance(2, 1);
               break;
            }
            if (GameView.frameCounter == 1) {
               placeAtEntrance(2, 0);
            }
            break;
         case 22:
            if (GameView.frameCounter == 0) {
               placeAtEntrance(1, 1);
               break;
            }
            if (GameView.frameCounter == 1) {
               placeAtEntrance(1, 0);
               break;
            }
            if (GameView.frameCounter == 2) {
               placeAtEntrance(1, 2);
            }
            break;
         case 23:
            if (GameView.frameCounter == 1) {
               placeAtEntrance(3, 0);
               break;
            }
            if (GameView.frameCounter == 0) {
               placeAtEntrance(3, 1);
            }
            break;
         case 24:
         case 41:
            placeAtEntrance(0, 0);
            break;
         case 25:
         case 39:
            placeAtEntrance(0, 0);
            break;
         case 26:
            if (!flipped) {
               cameraTileY = 11;
               pixelOffsetY = 0;
               cameraTileX = 0;
               pixelOffsetX = 0;
               PlayerCharacter.posY = 100;
               PlayerCharacter.posX = 30;
               PlayerCharacter.hasPartner = false;
               PlayerCharacter.moveMode = 2;
               xOffset = 62;
               yOffset = 77;
               break;
            }
            cameraTileY = TileMap.rows - TileMap.viewRows;
            pixelOffsetY = 0;
            cameraTileX = 22;
            pixelOffsetX = 0;
            PlayerCharacter.posX = 90;
            PlayerCharacter.posY = GameView.screenHeight - 10;
            PlayerCharacter.moveMode = 0;
            break;
         case 27:
            if (flipped) {
               cameraTileY = 0;
               pixelOffsetY = 0;
               cameraTileX = 0;
               pixelOffsetX = 0;
               PlayerCharacter.posX = 80;
               PlayerCharacter.posY = 10;
               PlayerCharacter.moveMode = 2;
               break;
            }
            cameraTileY = TileMap.rows - TileMap.viewRows;
            pixelOffsetY = 0;
            cameraTileX = 0;
            pixelOffsetX = 0;
            PlayerCharacter.posX = 90;
            PlayerCharacter.posY = GameView.screenHeight - 10;
            PlayerCharacter.moveMode = 0;
            break;
         case 32:
            cameraTileY = TileMap.rows - TileMap.viewRows;
            cameraTileX = TileMap.columns - TileMap.viewColumns;
            pixelOffsetX = 0;
            pixelOffsetY = 0;
            PlayerCharacter.posY = 120;
            PlayerCharacter.posX = Stage.screenWidth - PlayerCharacter.frameWidths[0];
            PlayerCharacter.moveMode = 3;
            break;
         case 33:
            if (GameView.frameCounter == 1) {
               placeAtEntrance(0, 1);
               break;
            }
            placeAtEntrance(0, 0);
            break;
         case 34:
            if (GameView.frameCounter == 0) {
               placeAtEntrance(1, 1);
               break;
            }
            if (GameView.frameCounter == 1) {
               placeAtEntrance(1, 0);
               break;
            }
            if (GameView.frameCounter == 2) {
               placeAtEntrance(1, 2);
            }
            break;
         case 35:
         case 36:
         case 38:
            if (GameView.frameCounter == 0) {
               placeAtEntrance(2, 1);
               break;
            }
            if (GameView.frameCounter == 1) {
               placeAtEntrance(2, 0);
            }
            break;
         case 37:
            if (GameView.frameCounter == 0) {
               placeAtEntrance(1, 1);
               break;
            }
            if (GameView.frameCounter == 1) {
               placeAtEntrance(1, 0);
               break;
            }
            if (GameView.frameCounter == 2) {
               placeAtEntrance(1, 2);
            }
            break;
         case 40:
            if (GameView.frameCounter == 0) {
               placeAtEntrance(3, 1);
               break;
            }
            if (GameView.frameCounter == 1) {
               placeAtEntrance(3, 0);
            }
            break;
         case 42:
            cameraTileY = 0;
            pixelOffsetY = 0;
            cameraTileX = 0;
            pixelOffsetX = 0;
            PlayerCharacter.posX = 68;
            PlayerCharacter.posY = 264;
            PlayerCharacter.moveMode = 0;
            break;
         case 43:
            cameraTileY = 0;
            pixelOffsetY = 0;
            cameraTileX = 0;
            pixelOffsetX = 0;
            PlayerCharacter.posX = 112;
            PlayerCharacter.posY = 240;
            PlayerCharacter.moveMode = 0;
            break;
         default:
            // place the player at the edge matching the direction he left the previous stage
            switch (PlayerCharacter.moveMode) {
               case 0:
                  cameraTileY = TileMap.rows - TileMap.viewRows;
                  pixelOffsetY = 0;
                  PlayerCharacter.posY = GameView.screenHeight - 50;
                  // A camera column past this map's last is clamped, and the player moved right by
                  // the overshoot so that he keeps his map column, as cases 1 and 3 keep his row.
                  if (cameraTileX > TileMap.columns - TileMap.viewColumns) {
                     PlayerCharacter.posX -= (TileMap.columns - TileMap.viewColumns - cameraTileX) * 16;
                     cameraTileX = TileMap.columns - TileMap.viewColumns;
                  }
                  break;
               // Entered moving right: left edge, same row. If the old camera row lies below this
               // map's last row, y moves by the difference in 16-pixel rows minus a frame height;
               // camera row 12 against a last row of 8 adds 64 minus the frame height.
               case 1:
                  pixelOffsetX = 0;
                  cameraTileX = 0;
                  PlayerCharacter.posX = 0;
                  if (cameraTileY > TileMap.rows - TileMap.viewRows) {
                     PlayerCharacter.posY = PlayerCharacter.posY - (TileMap.rows - TileMap.viewRows - cameraTileY) * 16
                           - PlayerCharacter.frameHeights[0];
                     cameraTileY = TileMap.rows - TileMap.viewRows;
                     break;
                  }
                  PlayerCharacter.posY += PlayerCharacter.frameHeights[0];
                  break;
               // Entered moving down: top rows, feet one frame height down, with the column
               // clamped as in case 0.
               case 2:
                  pixelOffsetY = 0;
                  cameraTileY = 0;
                  PlayerCharacter.posY = PlayerCharacter.frameHeights[0];
                  if (cameraTileX > TileMap.columns - TileMap.viewColumns) {
                     PlayerCharacter.posX -= (TileMap.columns - TileMap.viewColumns - cameraTileX) * 16;
                     cameraTileX = TileMap.columns - TileMap.viewColumns;
                  }
                  break;
               // Entered moving left: right edge, with case 1's row clamp but adding the frame
               // height.
               case 3:
                  cameraTileX = TileMap.columns - TileMap.viewColumns;
                  pixelOffsetX = 0;
                  PlayerCharacter.posX = Stage.screenWidth - PlayerCharacter.frameWidths[0];
                  PlayerCharacter.posY += PlayerCharacter.frameHeights[0];
                  if (cameraTileY > TileMap.rows - TileMap.viewRows) {
                     PlayerCharacter.posY = PlayerCharacter.posY - (TileMap.rows - TileMap.viewRows - cameraTileY) * 16
                           + PlayerCharacter.frameHeights[0];
                     cameraTileY = TileMap.rows - TileMap.viewRows;
                  }
                  break;
               default:
                  break;
            }
            break;
      }
      // Only when continuing a save. It fixes spots the save does not supply, restores per-stage
      // state such as the level 7 tiles and the capsule flags, then resets selected so later stage
      // entries skip this block.
      if (MenuCanvas.selected == 1) {
         if (stageIndex == 8) {
            PlayerCharacter.posX = 0;
            PlayerCharacter.posY = 188;
         } else if (stageIndex == 7) {
            TileMap.clearLevel7();
            playerState.stairsLock = true;
         } else if (stageIndex == 10) {
            // Stages 10 and 32 reset their capsule flags, index 0 and index 2, on resume.
            Enemy.capsuleCaptured[0] = false;
         } else if (stageIndex != 5 && stageIndex != 16) {
            if (stageIndex != 13 && stageIndex != 14) {
               if (stageIndex == 15) {
                  PlayerCharacter.posX = 120;
               } else if (stageIndex == 26) {
                  subState = 2;
               } else if (stageIndex == 32) {
                  Enemy.capsuleCaptured[2] = false;
               }
            } else {
               PlayerCharacter.posX = 0;
               PlayerCharacter.posY = 176;
            }
         } else {
            PlayerCharacter.posX = 120;
         }
         // Stages 0 and 3 lead on only through their scenes, which a cleared stage skips, so they
         // play again; stage 3's starts as the stage loader starts it.
         if (stageIndex == 0 || stageIndex == 3) {
            stageCleared[stageIndex] = false;
            stepPending = false;
            gameState = 1;
            dialogPending = true;
         }
         // Stage 4's cleared entrance keeps the camera row and the row the player came by, which
         // a save does not hold: he enters as walking back from stage 5's entrance puts him.
         if (stageIndex == 4) {
            cameraTileY = TileMap.rows - TileMap.viewRows;
            pixelOffsetY = 0;
            PlayerCharacter.posY = 180;
         }
         MenuCanvas.selected = 0;
      }
      // The partner is absent on stages 0 to 3 and 18 to 25, whatever the save says.
      if (stageIndex >= 18 && stageIndex <= 25 || stageIndex < 4) {
         PlayerCharacter.hasPartner = false;
      }
      // The player object takes the final position, camera and facing in one call.
      playerState.resetPosition(PlayerCharacter.posX, PlayerCharacter.posY, cameraTileY, cameraTileX, pixelOffsetX, pixelOffsetY,
            PlayerCharacter.moveMode);
   }

   /**
    * Places the player at an entrance of one of four shared layouts: 0 for stages 18, 24, 25, 33,
    * 39 and 41; 1 for 19, 22, 34 and 37; 2 for 20, 21, 35, 36 and 38; 3 for 23 and 40. Each
    * entrance fixes the camera to a map corner and converts a tile position to screen pixels.
    * Layout 0 side 1 with a last camera column of 4 puts the player at x (11 - 4) * 16 = 112. A
    * side with no case changes nothing.
    */
   private static void placeAtEntrance(int layout, int side) {
      switch (layout) {
         case 0:
            if (side == 1) {
               cameraTileY = TileMap.rows - TileMap.viewRows;
               cameraTileX = TileMap.columns - TileMap.viewColumns;
               pixelOffsetX = 0;
               pixelOffsetY = 0;
               PlayerCharacter.posX = (11 - cameraTileX) * 16;
               PlayerCharacter.posY = (6 - cameraTileY) * 16;
               PlayerCharacter.moveMode = 0;
               return;
            }
            cameraTileY = TileMap.rows - TileMap.viewRows;
            cameraTileX = TileMap.columns - TileMap.viewColumns;
            pixelOffsetX = 0;
            pixelOffsetY = 0;
            PlayerCharacter.posX = (12 - cameraTileX) * 16;
            PlayerCharacter.posY = (14 - cameraTileY) * 16;
            PlayerCharacter.moveMode = 3;
            return;
         case 1:
            if (side == 0) {
               cameraTileY = 0;
               cameraTileX = TileMap.columns - TileMap.viewColumns;
               pixelOffsetX = 0;
               pixelOffsetY = 0;
               PlayerCharacter.posX = (13 - cameraTileX) * 16;
               PlayerCharacter.posY = (3 - cameraTileY) * 16;
               PlayerCharacter.moveMode = 2;
               return;
            }
            if (side == 2) {
               cameraTileY = TileMap.rows - TileMap.viewRows;
               cameraTileX = 0;
               pixelOffsetX = 0;
               pixelOffsetY = 0;
               PlayerCharacter.posX = (3 - cameraTileX) * 16;
               PlayerCharacter.posY = (14 - cameraTileY) * 16;
               PlayerCharacter.moveMode = 2;
               return;
            }
            if (side == 1) {
               cameraTileY = TileMap.rows - TileMap.viewRows;
               cameraTileX = TileMap.columns - TileMap.viewColumns;
               pixelOffsetX = 0;
               pixelOffsetY = 0;
               // This side subtracts 148 and 80 pixels from the tile position and keeps the
               // current moveMode.
               PlayerCharacter.posX = (12 - cameraTileX) * 16 - 148;
               PlayerCharacter.posY = (20 - cameraTileY) * 16 - 80;
               return;
            }
            break;
         case 2:
            if (side == 0) {
               cameraTileY = 0;
               cameraTileX = 0;
               pixelOffsetX = 0;
               pixelOffsetY = 0;
               PlayerCharacter.posX = (5 - cameraTileX) * 16;
               PlayerCharacter.posY = (2 - cameraTileY) * 16;
               PlayerCharacter.moveMode = 2;
               return;
            }
            if (side == 1) {
               cameraTileY = TileMap.rows - TileMap.viewRows;
               cameraTileX = TileMap.columns - TileMap.viewColumns;
               pixelOffsetX = 0;
               pixelOffsetY = 0;
               PlayerCharacter.posX = (10 - cameraTileX) * 16;
               PlayerCharacter.posY = (14 - cameraTileY) * 16;
               PlayerCharacter.moveMode = 2;
               return;
            }
            break;
         case 3:
            if (side == 0) {
               cameraTileY = 0;
               cameraTileX = TileMap.columns - TileMap.viewColumns;
               pixelOffsetX = 0;
               pixelOffsetY = 0;
               PlayerCharacter.posX = (10 - cameraTileX) * 16;
               PlayerCharacter.posY = (2 - cameraTileY) * 16;
               PlayerCharacter.moveMode = 2;
               return;
            }
            if (side == 1) {
               cameraTileY = TileMap.rows - TileMap.viewRows;
               cameraTileX = 0;
               pixelOffsetX = 0;
               pixelOffsetY = 0;
               // Tile (2, 14) shifted one tile left and one tile down, with moveMode 1.
               PlayerCharacter.posX = (2 - cameraTileX) * 16 - 16;
               PlayerCharacter.posY = (14 - cameraTileY) * 16 + 16;
               PlayerCharacter.moveMode = 1;
            }
            break;
         default:
            break;
      }
   }

   /**
    * Resets the canvas sprites when this screen is shown again after attach.
    */
   public final void enter() {
      if (canvas != null) {
         canvas.resetSprites();
      }
   }

   /**
    * Turns key codes into held Keys flags: -6 and -7 for the soft keys, 1, 2, 5 and 6 for
    * directions, 20 for fire, and the number keys 1, 3 and 7 (codes 49, 51 and 55) for items,
    * magic and the skill. The frame code clears most flags when it acts on them.
    */
   public final void handleKey(int keyCode) {
      System.out.println(keyCode);
      // A shown reward banner swallows the press that closes it.
      if (hasPopup) {
         hasPopup = false;
         return;
      }
      switch (keyCode) {
         case -7:
            Keys.rightSoft = true;
            return;
         case -6:
            Keys.leftSoft = true;
            return;
         case 1:
            Keys.up = true;
            return;
         case 2:
            Keys.left = true;
            return;
         case 5:
            Keys.right = true;
            return;
         case 6:
            Keys.down = true;
            return;
         case 20:
            Keys.fire = true;
            return;
         case 49:
            Keys.key1 = true;
            return;
         case 51:
            Keys.key3 = true;
            return;
         case 55:
            Keys.key7 = true;
            break;
         default:
            break;
      }
   }

   /**
    * Touch input by layout. While roaming (inputMode 0) the bottom-right 33-pixel corner opens the
    * popup menu and the 20-pixel square at (0, 300) opens the purchase screen. In the open popup
    * menu (inputMode 2, gameState 13) its rows map to menu keys. Otherwise the menu, dialog and
    * shop use a 33-pixel OK corner at bottom-left and a back corner at bottom-right.
    */
   public final void handlePointerPressed(int x, int y) {
      if (inputMode == 0) {
         if ((gameState != 12 || gameState != 13) && x > Stage.screenWidth - 33 && x < Stage.screenWidth
               && y > Stage.screenHeight - 33 && y < Stage.screenHeight) {
            gameState = 12;
         }
         // Covers the label drawn at the bottom-left while roaming, on a 320-pixel-high screen.
         if (x > 0 && x < 20 && y > 300 && y < 320) {
            screenState = 4;
            PurchaseCanvas.menuState = 2;
            GameAppBase.sharedState.renderCanvas.open();
            return;
         }
      } else if (inputMode == 2) {
         // The popup's top-left, 20 pixels in from the bottom-right corner, matching where exit
         // draws it.
         int menuX = Stage.screenWidth - 20 - menuImage.getWidth();
         int menuY = Stage.screenHeight - 20 - menuImage.getHeight();
         if (gameState == 13) {
            if (x > Stage.screenWidth - 33 && x < Stage.screenWidth && y > Stage.screenHeight - 33
                  && y < Stage.screenHeight) {
               gameState = 0;
               return;
            }
            // Rows are 18 pixels high and 40 wide, starting 5 pixels inside the menu: menu, items,
            // skill and magic. The last two accept a tap only in the states drawPopupMenu draws in
            // black.
            if (x > menuX + 5 && x < menuX + 5 + 40 && y > menuY + 5 && y < menuY + 5 + 18) {
               Keys.rightSoft = true;
               return;
            }
            if (x > menuX + 5 && x < menuX + 5 + 40 && y > menuY + 5 + 18 && y < menuY + 5 + 36) {
               gameState = 0;
               Keys.key1 = true;
               return;
            }
            if (x > menuX + 5 && x < menuX + 5 + 40 && y > menuY + 5 + 36 && y < menuY + 5 + 54
                  && PlayerCharacter.battleState == 1) {
               gameState = 0;
               Keys.key7 = true;
               return;
            }
            if (x > menuX + 5 && x < menuX + 5 + 40 && y > menuY + 5 + 54 && y < menuY + 5 + 72
                  && PlayerCharacter.hasPartner && stageIndex > 4 && PlayerCharacter.battleState == 1) {
               gameState = 0;
               Keys.key3 = true;
               return;
            }
         }
      } else if (screenState == 1) {
         // Menu screen: each box sets a flag that updateMenu consumes and that
         // handlePointerReleased clears over the same box.
         if (x > Stage.screenWidth - 33 && x < Stage.screenWidth && y > Stage.screenHeight - 33
               && y < Stage.screenHeight) {
            Keys.menuBack = true;
            return;
         }
         // the OK corner and the six menu buttons, the boxes handlePointerReleased clears
         if (x > 3 && x < 33 && y > Stage.screenHeight - 33 && y < Stage.screenHeight) {
            Keys.menuOk = true;
            return;
         }
         if (x > 29 && x < 88 && y > 49 && y < 75) {
            Keys.menuItem0 = true;
            return;
         }
         if (x > 88 && x < 145 && y > 49 && y < 75) {
            Keys.menuItem1 = true;
            return;
         }
         if (x > 145 && x < 214 && y > 49 && y < 75) {
            Keys.menuItem2 = true;
            return;
         }
         if (x > 29 && x < 88 && y > 75 && y < 96) {
            Keys.menuItem3 = true;
            return;
         }
         if (x > 88 && x < 145 && y > 75 && y < 96) {
            Keys.menuItem4 = true;
            return;
         }
         if (x > 145 && x < 214 && y > 75 && y < 96) {
            Keys.menuItem5 = true;
            return;
         }
      } else if (gameState == 2) {
         // Dialog or list selection: OK and back corners, read by handleTargetInput and
         // updateSelectionList.
         if (x > Stage.screenWidth - 33 && x < Stage.screenWidth && y > Stage.screenHeight - 33
               && y < Stage.screenHeight) {
            Keys.selectBack = true;
            return;
         }
         if (x > 3 && x < 33 && y > Stage.screenHeight - 33 && y < Stage.screenHeight) {
            Keys.selectOk = true;
            return;
         }
      } else if (screenState == 6 && x > Stage.screenWidth - 33 && x < Stage.screenWidth
            && y > Stage.screenHeight - 33 && y < Stage.screenHeight) {
         Keys.shopBack = true;
      } else if (screenState == 6 && x > 3 && x < 33 && y > Stage.screenHeight - 33 && y < Stage.screenHeight) {
         Keys.shopOk = true;
      }
   }

   /**
    * Draws the popup menu at (x, y). While opening, the visible area grows 16 pixels wider and 30
    * taller each frame with the clip anchored at the menu's bottom-right, so it unfolds from that
    * corner; reaching full width switches to gameState 13. An 80-pixel-wide image opens in five
    * frames. The skill and magic rows are gray when unavailable, by the same tests
    * handlePointerPressed uses.
    */
   private void drawPopupMenu(int x, int y, boolean opening) {
      if (opening) {
         menuRevealX += 16;
         if (menuRevealX >= menuImage.getWidth()) {
            gameState = 13;
            menuRevealX = menuImage.getWidth();
         }
         menuRevealY += 30;
         if (menuRevealY >= menuImage.getHeight()) {
            menuRevealY = menuImage.getHeight();
         }
         canvas.graphics.setClip(x + menuImage.getWidth() - menuRevealX, y + menuImage.getHeight() - menuRevealY,
               menuImage.getWidth(), menuImage.getHeight());
         canvas.graphics.drawImage(menuImage, x, y, 20);
         canvas.graphics.drawString("\u83dc\u5355", x + 8, y + 5, 20);
         canvas.graphics.drawString("\u9053\u5177", x + 8, y + 5 + 18, 20);
         if (PlayerCharacter.battleState == 1) {
            canvas.graphics.setColor(0);
            canvas.graphics.drawString("\u7279\u6280", x + 8, y + 5 + 36, 20);
         } else {
            canvas.graphics.setColor(160, 160, 160);
            canvas.graphics.drawString("\u7279\u6280", x + 8, y + 5 + 36, 20);
         }
         if (PlayerCharacter.battleState == 1 && PlayerCharacter.hasPartner && stageIndex > 4) {
            canvas.graphics.setColor(0);
            canvas.graphics.drawString("\u9b54\u6cd5", x + 8, y + 5 + 54, 20);
            return;
         }
         canvas.graphics.setColor(160, 160, 160);
         canvas.graphics.drawString("\u9b54\u6cd5", x + 8, y + 5 + 54, 20);
         return;
      }
      // Drawn fully open; the reveal is reset so the next opening starts from nothing.
      menuRevealX = 0;
      menuRevealY = 0;
      canvas.graphics.drawImage(menuImage, x, y, 20);
      canvas.graphics.drawString("\u83dc\u5355", x + 8, y + 5, 20);
      canvas.graphics.drawString("\u9053\u5177", x + 8, y + 5 + 18, 20);
      if (PlayerCharacter.battleState == 1) {
         canvas.graphics.setColor(0);
         canvas.graphics.drawString("\u7279\u6280", x + 8, y + 5 + 36, 20);
      } else {
         canvas.graphics.setColor(160, 160, 160);
         canvas.graphics.drawString("\u7279\u6280", x + 8, y + 5 + 36, 20);
      }
      if (PlayerCharacter.battleState == 1 && PlayerCharacter.hasPartner && stageIndex > 4) {
         canvas.graphics.setColor(0);
         canvas.graphics.drawString("\u9b54\u6cd5", x + 8, y + 5 + 54, 20);
         return;
      }
      canvas.graphics.setColor(160, 160, 160);
      canvas.graphics.drawString("\u9b54\u6cd5", x + 8, y + 5 + 54, 20);
   }

   /**
    * Clears the flag that handleKey set for each key code.
    */
   public final void handleKeyReleased(int keyCode) {
      switch (keyCode) {
         case -7:
            Keys.rightSoft = false;
            return;
         case -6:
            Keys.leftSoft = false;
            return;
         case 1:
            Keys.up = false;
            return;
         case 2:
            Keys.left = false;
            return;
         case 5:
            Keys.right = false;
            return;
         case 6:
            Keys.down = false;
            return;
         case 20:
            Keys.fire = false;
            return;
         case 49:
            Keys.key1 = false;
            return;
         case 51:
            Keys.key3 = false;
            return;
         case 55:
            Keys.key7 = false;
            break;
         default:
            break;
      }
   }

   /**
    * Clears the menu, dialog and shop touch flags over the same boxes handlePointerPressed uses.
    * Flags from the roaming and popup layouts are cleared by the code that consumes them.
    */
   public final void handlePointerReleased(int x, int y) {
      if (screenState == 1) {
         if (x > Stage.screenWidth - 33 && x < Stage.screenWidth && y > Stage.screenHeight - 33
               && y < Stage.screenHeight) {
            Keys.menuBack = false;
            return;
         }
         if (x > 3 && x < 33 && y > Stage.screenHeight - 33 && y < Stage.screenHeight) {
            Keys.menuOk = false;
            return;
         }
         if (x > 29 && x < 88 && y > 49 && y < 75) {
            Keys.menuItem0 = false;
            return;
         }
         if (x > 88 && x < 145 && y > 49 && y < 75) {
            Keys.menuItem1 = false;
            return;
         }
         if (x > 145 && x < 214 && y > 49 && y < 75) {
            Keys.menuItem2 = false;
            return;
         }
         if (x > 29 && x < 88 && y > 75 && y < 96) {
            Keys.menuItem3 = false;
            return;
         }
         if (x > 88 && x < 145 && y > 75 && y < 96) {
            Keys.menuItem4 = false;
            return;
         }
         if (x > 145 && x < 214 && y > 75 && y < 96) {
            Keys.menuItem5 = false;
            return;
         }
      } else if (gameState == 2) {
         if (x > Stage.screenWidth - 33 && x < Stage.screenWidth && y > Stage.screenHeight - 33
               && y < Stage.screenHeight) {
            Keys.selectBack = false;
            return;
         }
         if (x > 3 && x < 33 && y > Stage.screenHeight - 33 && y < Stage.screenHeight) {
            Keys.selectOk = false;
            return;
         }
      } else if (screenState == 6) {
         if (x > Stage.screenWidth - 33 && x < Stage.screenWidth && y > Stage.screenHeight - 33
               && y < Stage.screenHeight) {
            Keys.shopBack = false;
            return;
         }
         if (x > 3 && x < 33 && y > Stage.screenHeight - 33 && y < Stage.screenHeight) {
            Keys.shopOk = false;
         }
      }
   }

   /**
    * Decides whether the morale skill can start: up to level index 4 it needs morale 4, above that
    * 5. Against boss group -5 (GameView.selection 3) no target is needed. Otherwise a visible
    * active enemy must exist, and MapActor.paused holds the map while one is chosen. magicActive
    * takes the result, which routes gameState 2 to target input.
    */
   private boolean canUseSkill(int level, int moraleValue) {
      boolean usable = false;
      if (level <= 4) {
         if (moraleValue >= 4) {
            usable = true;
         }
      } else if (moraleValue >= 5) {
         usable = true;
      }
      if (GameView.pendingRedraw && GameView.selection == 3) {
         magicActive = usable;
         return usable;
      }
      if (usable && selectTarget(true, false, true)) {
         MapActor.paused = true;
         magicActive = true;
         // Restarts target cycling from the first slot for the arrow keys.
         targetIndex = 0;
      } else {
         MapActor.paused = false;
         magicActive = false;
         usable = false;
      }
      return usable;
   }

   /**
    * Multiplies the skill damage by level index: 6 or more triples it (40 becomes 120), and 5
    * doubles it. The HUD shows the level plus one, so these are LV 7 and LV 6.
    */
   private static void scaleSkillDamage() {
      if (GameView.level >= 6) {
         PlayerCharacter.damageResult *= 3;
         return;
      }
      if (GameView.level >= 5) {
         PlayerCharacter.damageResult *= 2;
         return;
      }
      PlayerCharacter.damageResult = PlayerCharacter.damageResult;
   }

   /**
    * Draws the avatar at (x, y) in the three input layouts. nextInt() % 2 is -1, 0 or 1 because
    * nextInt can be negative, so the image jitters by a pixel. Frames with inputMode -1 draw
    * nothing here.
    */
   private void drawAvatar(int x, int y) {
      int shakeX = random.nextInt() % 2;
      int shakeY = random.nextInt() % 2;
      if (inputMode == 0) {
         canvas.graphics.drawImage(avatarImage, x + shakeX, y + shakeY, 20);
         return;
      }
      if (inputMode == 1) {
         canvas.graphics.drawImage(avatarImage, x + shakeX, y + shakeY, 20);
         return;
      }
      if (inputMode == 2) {
         canvas.graphics.drawImage(avatarImage, x + shakeX, y + shakeY, 20);
      }
   }

   /**
    * Draws one frame and advances the state machines by one step. Work shared by all play states
    * runs after the gameState switch: dialog box, pending dialog trigger, exit request, reward
    * banner and HUD. The avatar and the periodic GC come after every screen.
    */
   public final void exit() {
      canvas.fillScreen(0, 0, 0);
      switch (screenState) {
         case 0:
            switch (gameState) {
               case 0: {
                  inputMode = 0;
                  // The right soft key opens the menu before anything in the world is updated or
                  // drawn this frame.
                  if (Keys.rightSoft) {
                     screenState = 4;
                     return;
                  }
                  if (Keys.leftSoft) {
                     screenState = 4;
                     PurchaseCanvas.menuState = 2;
                     GameAppBase.sharedState.renderCanvas.open();
                  }
                  // Update player, follower and every enemy, then the battle state, then draw the
                  // map, the units sorted by depth and the overlay layer above them.
                  playerState.update();
                  playerState.updateFollower();
                  for (int i = 0; i < UnitPool.unitCount; i++) {
                     this.enemyManager.units[i].updateOffscreen();
                     this.enemyManager.units[i].update();
                  }
                  this.enemyManager.updateBattleState();
                  drawMap();
                  drawUnits();
                  drawMapOverlay();
                  // Skill key, honoured only in battle (battleState 1); with too little morale a
                  // banner shows instead.
                  if (Keys.key7) {
                     Keys.key7 = false;
                     if (PlayerCharacter.battleState == 1) {
                        if (!canUseSkill(GameView.level, morale)) {
                           canvas.drawTitleBanner(40, ResourceTable.menuFrame, "\u58eb\u6c14\u4e0d\u8db3");
                        } else {
                           itemCursor = 0;
                           gameState = 2;
                        }
                     }
                  }
                  // Magic key: needs the partner, a stage after 4 and battle. Each spell costs
                  // magicPower from the MP kept in PlayerCharacter.attack, so MP must exceed the
                  // cost. With no learned spell the frame ends here, without the HUD.
                  if (Keys.key3 && PlayerCharacter.hasPartner && stageIndex > 4 && PlayerCharacter.battleState == 1) {
                     Keys.key3 = false;
                     if (PlayerCharacter.attack - playerState.magicPower > 0) {
                        int[] owned;
                        if ((owned = ownedIndices(PlayerCharacter.learnedSpells)) == null) {
                           return;
                        }
                        itemChoices = new int[owned.length];
                        for (int i = 0; i < owned.length; i++) {
                           itemChoices[i] = owned[i];
                        }
                        itemChoiceCount = 0;
                        itemChoiceCount = itemChoices.length;
                        if (itemChoiceCount > 0) {
                           itemListOpen = true;
                           gameState = 2;
                           itemCursor = 0;
                           targetIndex = 0;
                        }
                     } else {
                        canvas.drawTitleBanner(40, ResourceTable.menuFrame, "MP\u592a\u5c0f");
                     }
                  }
                  // Item key: lists every inventory slot with a count and opens it as the
                  // magicListOpen list, which handles items. With an empty inventory the frame
                  // ends here.
                  if (Keys.key1) {
                     Keys.key1 = false;
                     int[] owned;
                     if ((owned = ownedIndices(PlayerCharacter.inventory)) == null) {
                        return;
                     }
                     itemChoices = new int[owned.length];
                     for (int i = 0; i < owned.length; i++) {
                        itemChoices[i] = owned[i];
                     }
                     itemChoiceCount = itemChoices.length;
                     if (itemChoiceCount > 0) {
                        itemCursor = 0;
                        magicListOpen = true;
                        gameState = 2;
                     } else {
                        canvas.drawTitleBanner(40, ResourceTable.menuFrame, "\u4f60\u6ca1\u6709\u4efb\u4f55\u9053\u5177");
                     }
                  }
                  // Fire on an uncleared puzzle stage (34 to 38) with no enemies left, and with
                  // the tile test on the player's position passing, opens the spell list in puzzle
                  // mode.
                  if (Keys.fire && !stageCleared[stageIndex] && stageFlag < 1
                        && MapActor.isTileDifferent(PlayerCharacter.pixelX, PlayerCharacter.pixelY, 15) && stageIndex >= 34
                        && stageIndex <= 38) {
                     if (PlayerCharacter.attack - playerState.magicPower > 0) {
                        Keys.fire = false;
                        targetSelectMode = true;
                        int[] owned;
                        if ((owned = ownedIndices(PlayerCharacter.learnedSpells)) == null) {
                           return;
                        }
                        itemChoices = new int[owned.length];
                        for (int i = 0; i < owned.length; i++) {
                           itemChoices[i] = owned[i];
                        }
                        itemChoiceCount = 0;
                        itemChoiceCount = itemChoices.length;
                        if (itemChoiceCount > 0) {
                           itemListOpen = true;
                           gameState = 2;
                           itemCursor = 0;
                           targetIndex = 0;
                        }
                     } else {
                        canvas.drawTitleBanner(40, ResourceTable.menuFrame, "MP\u592a\u5c0f");
                     }
                  }
                  // Autosave requested by the stage loader; the result is not shown.
                  if (needsLoad) {
                     saveGame();
                     needsLoad = false;
                  }
                  // Resets the clip to the full 240 by 320, then draws the purchase label at the
                  // bottom-left (anchor 36 is BOTTOM | LEFT).
                  canvas.graphics.setColor(255, 0, 0);
                  canvas.graphics.setClip(0, 0, 240, 320);
                  Graphics graphics = canvas.graphics;
                  graphics.drawString("\u8d2d\u4e70", 0, 320, 36);
                  break;
               }
               // Scene mode: the stage's scene draws over the map and units, and play resumes at
               // once unless a dialog is pending. Stages 2, 18 and 26 end their scenes themselves.
               case 1:
                  inputMode = -1;
                  if (stageIndex != 29) {
                     drawMap();
                     drawUnits();
                  }
                  runStageEvent(stageIndex);
                  if (!dialogPending && stageIndex != 2 && stageIndex != 18 && stageIndex != 26) {
                     gameState = 0;
                  }
                  if (stageIndex != 29) {
                     drawMapOverlay();
                  }
                  // Stage 0's fade: a black fill over the whole frame.
                  if (fadeIn) {
                     canvas.fillScreen(0, 0, 0);
                  }
                  break;
               // Choosing. Target input for a spell (itemUseActive) or the skill (magicActive),
               // per-kind target input for an inventory item (skillActive), the puzzle animation
               // (selectWaiting), or else the open list.
               case 2:
                  inputMode = 1;
                  drawMap();
                  drawUnits();
                  drawMapOverlay();
                  if (itemUseActive) {
                     handleTargetInput(false, true);
                     drawTargetCursor();
                     break;
                  }
                  if (skillActive) {
                     // Item kinds 0 to 4 and 11 target enemies, and 5 to 9 target allies. Kinds
                     // 10, 12 and 13 take effect at once and return to play.
                     switch (itemChoices[itemCursor]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                           handleTargetInput(false, true);
                           drawTargetCursor();
                           break;
                        case 5:
                        case 6:
                        case 7:
                           handleTargetInput(true, false);
                           drawTargetCursor();
                           break;
                        case 8:
                        case 9:
                           handleTargetInput(true, false);
                           drawTargetCursor();
                           break;
                        case 10:
                           if (PlayerCharacter.battleState == 8) {
                              PlayerCharacter.battleState = 1;
                              gameState = 0;
                              itemUseActive = false;
                              skillActive = false;
                              magicActive = false;
                           }
                           break;
                        case 11:
                           handleTargetInput(false, true);
                           drawTargetCursor();
                           break;
                        case 12:
                        case 13:
                           PlayerCharacter.battleState = playerState.savedState;
                           gameState = 0;
                           itemUseActive = false;
                           skillActive = false;
                           magicActive = false;
                           break;
                        default:
                           break;
                     }
                     break;
                  }
                  if (magicActive) {
                     handleTargetInput(false, true);
                     drawTargetCursor();
                     break;
                  }
                  // The puzzle answer animates at the target. When it finishes, the stage counts
                  // as cleared and tileMap.patchLevel changes the map.
                  if (selectWaiting) {
                     if (canvas.animateRain(targetX, targetY, ResourceTable.glaveFlash, false)) {
                        stageCleared[stageIndex] = true;
                        tileMap.patchLevel();
                        selectWaiting = false;
                        gameState = 0;
                     }
                     break;
                  }
                  updateSelectionList();
                  break;
               // Effect intro: the spell or skill name shows as a banner for eight frames. On the
               // first frame the effect sprite loads: ling_mic plus the spell id for spells (id 3
               // reads /res/ling_mic3.png), or player_kill0 or player_kill1 by level for the
               // skill.
               case 3:
                  inputMode = -1;
                  if (itemUseActive) {
                     canvas.drawTitleBanner(40, ResourceTable.menuFrame, playerState.spellNamesB[itemChoices[itemCursor]]);
                  }
                  if (magicActive) {
                     String skillName;
                     if (GameView.level < 5) {
                        skillName = "\u80cc\u7a7a\u65a9";
                     } else {
                        skillName = "\u817e\u9f99\u7834";
                     }
                     canvas.drawTitleBanner(40, ResourceTable.menuFrame, skillName);
                  }
                  effectPhase++;
                  if (effectPhase == 1) {
                     effectImage = new Sprite();
                     if (itemUseActive) {
                        loadEffect("/res/ling_mic", itemChoices[itemCursor]);
                     }
                     if (magicActive) {
                        effectImage = new Sprite();
                        if (GameView.level < 5) {
                           playerState.pendingState = 0;
                        } else {
                           playerState.pendingState = 1;
                        }
                        effectImage.load(new StringBuffer("/res/player_kill")
                              .append(String.valueOf(playerState.pendingState)).append(".png").toString());
                        ResourceTable.playerSkill = effectImage;
                     }
                  }
                  if (effectPhase == 8) {
                     effectPhase = 0;
                     gameState = 4;
                     System.gc();
                  }
                  break;
               // Effect. A spell draws its target in the middle and plays until the canvas sets
               // itemUseDone, then charges magicPower, computes damage for list positions 2 to 4,
               // applies the element and hits. An item animates and then applies. The skill plays
               // until magicDone, empties morale and hits with scaled damage. Every path ends in
               // cleanup (5) or back in play.
               case 4:
                  inputMode = -1;
                  if (itemUseActive) {
                     if (!itemConfirmed) {
                        drawMap();
                     }
                     drawTargetCentered(targetSlot);
                     drawMagic();
                     if (itemUseDone) {
                        itemUseDone = false;
                        itemUseActive = false;
                        itemConfirmed = false;
                        if (GameView.pendingRedraw) {
                           GameView.initialized = true;
                           Enemy.soundTimer = 1800L;
                        }
                        PlayerCharacter.attack -= playerState.magicPower;
                        GameView.loaded = true;
                        // List positions 0 and 1 only change the target's element, with zero
                        // damage.
                        if (itemCursor > 1 && itemCursor <= 4) {
                           playerState.calcMagicDamage();
                           applyElement(itemCursor, targetSlot);
                           hitTarget();
                           gameState = 5;
                        } else {
                           gameState = 5;
                           PlayerCharacter.damageResult = 0;
                           applyElement(itemCursor, targetSlot);
                        }
                     }
                  } else if (skillActive) {
                     drawMap();
                     drawUnits();
                     // Item kinds 0 to 4 set the target's element to the kind: an enemy's
                     // scoreValue, the partner's partnerElement or the player's evasion, the
                     // fields elementOf reads back. The item tile blinks on even frames for eleven
                     // frames first.
                     switch (itemChoices[itemCursor]) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                           effectTimer++;
                           if (effectTimer % 2 == 0) {
                              if (GameView.pendingRedraw && GameView.selection == 3) {
                                 canvas.drawTile(Stage.screenWidth / 2 - 9, 110, ResourceTable.props, itemChoices,
                                       itemCursor);
                              } else {
                                 canvas.drawTile(targetX + this.enemyManager.units[targetSlot].bodyWidth / 2 - 12,
                                       targetY + this.enemyManager.units[targetSlot].bodyHeight / 2 - 12, ResourceTable.props,
                                       itemChoices, itemCursor);
                              }
                           }
                           if (effectTimer > 10) {
                              if (targetSlot < 3) {
                                 this.enemyManager.units[targetSlot].scoreValue = itemChoices[itemCursor];
                              } else if (targetSlot == 3) {
                                 PlayerCharacter.partnerElement = itemChoices[itemCursor];
                              } else if (targetSlot == 4) {
                                 playerState.evasion = itemChoices[itemCursor];
                              }
                              skillActive = false;
                              itemConfirmed = false;
                              effectTimer = 0;
                              gameState = 0;
                           }
                           break;
                        case 5:
                        case 6:
                        case 7:
                           effectTimer += 2;
                           // Heal items float their value up 2 pixels a frame for six frames,
                           // centred at 4 pixels per digit; a value of 150 has three digits, so x
                           // is targetX - 2. The player's shown hp is capped at levelMaxHp and the
                           // partner's hp at maxHp.
                           canvas.drawNumber(targetX + 10
                                 - 4 * String.valueOf(playerState.itemValues[itemChoices[itemCursor] - 5]).length(),
                                 targetY - 5 - effectTimer, playerState.itemValues[itemChoices[itemCursor] - 5],
                                 ResourceTable.digits, 2);
                           if (effectTimer > 10) {
                              skillActive = false;
                              itemConfirmed = false;
                              effectTimer = 0;
                              gameState = 0;
                              if (targetSlot == 4) {
                                 PlayerCharacter.displayedHp += playerState.itemValues[itemChoices[itemCursor] - 5];
                                 if (PlayerCharacter.levelMaxHp < PlayerCharacter.displayedHp) {
                                    PlayerCharacter.displayedHp = PlayerCharacter.levelMaxHp;
                                 }
                                 break;
                              }
                              if (targetSlot == 3) {
                                 PlayerCharacter.hp += playerState.itemValues[itemChoices[itemCursor] - 5];
                                 if (playerState.maxHp < PlayerCharacter.hp) {
                                    PlayerCharacter.hp = playerState.maxHp;
                                 }
                              }
                           }
                           break;
                        // Kinds 8 and 9 read itemValues[kind - 8], entries 0 and 1, and add it to
                        // the MP only when the partner is the target, capped at baseAttack.
                        case 8:
                        case 9:
                           effectTimer += 2;
                           canvas.drawNumber(targetX + 10
                                 - 4 * String.valueOf(playerState.itemValues[itemChoices[itemCursor] - 8]).length(),
                                 targetY - 5 - effectTimer, playerState.itemValues[itemChoices[itemCursor] - 8],
                                 ResourceTable.digits, 2);
                           if (effectTimer > 10) {
                              skillActive = false;
                              itemConfirmed = false;
                              effectTimer = 0;
                              gameState = 0;
                              if (targetSlot != 4 && targetSlot == 3) {
                                 PlayerCharacter.attack += playerState.itemValues[itemChoices[itemCursor] - 8];
                                 if (playerState.baseAttack < PlayerCharacter.attack) {
                                    PlayerCharacter.attack = playerState.baseAttack;
                                 }
                              }
                              itemCursor = 0;
                           }
                           break;
                        // Kind 10 ends a battleState or actionState of 8.
                        case 10:
                           if (PlayerCharacter.battleState == 8) {
                              PlayerCharacter.battleState = 1;
                           } else if (PlayerCharacter.actionState == 8) {
                              PlayerCharacter.actionState = 0;
                           }
                           gameState = 0;
                           break;
                        // Kind 11 puts an enemy target into state 7.
                        case 11:
                           if (targetSlot < 3) {
                              this.enemyManager.units[targetSlot].actState = 7;
                           }
                           skillActive = false;
                           itemConfirmed = false;
                           gameState = 0;
                           break;
                        default:
                           break;
                     }
                  }
                  if (magicActive) {
                     if (!itemConfirmed) {
                        drawMap();
                     }
                     drawTargetCentered(targetSlot);
                     drawSkill();
                     // Skill landed: back to battle, morale to 0, damage from calcPlayerDamage
                     // scaled by level, then the hit.
                     if (magicDone) {
                        PlayerCharacter.battleState = 1;
                        morale = 0;
                        magicDone = false;
                        magicActive = false;
                        itemConfirmed = false;
                        if (GameView.pendingRedraw) {
                           GameView.initialized = true;
                           Enemy.soundTimer = 1800L;
                        }
                        GameView.loaded = true;
                        playerState.calcPlayerDamage();
                        scaleSkillDamage();
                        hitTarget();
                        gameState = 5;
                     }
                  }
                  break;
               // Cleanup after any effect: all three selection flags off and the effect sprite
               // freed.
               case 5:
                  inputMode = -1;
                  itemUseActive = false;
                  skillActive = false;
                  magicActive = false;
                  if (effectImage != null) {
                     effectImage.release();
                     effectImage = null;
                  }
                  gameState = 0;
                  break;
               // Boss attack start. For phases after 0 the map image is freed, except on stage 43,
               // and the phase's attack sprite is loaded; loadBossAttack then picks state 0 or 7.
               case 6:
                  inputMode = -1;
                  if (pendingSelection != 0 && stageIndex != 43) {
                     mapImage.release();
                     mapImage = null;
                  }
                  loadBossAttack(GameView.selection, pendingSelection);
                  break;
               // Boss attack animation toward the player or the follower, whichever targetsPlayer
               // picks; the map is drawn only in phase 0, whose image stays loaded. When
               // handleMenuSelect reports the end, damage from damageTable applies and the boss
               // unit returns to state 0. Phases above 0 go on to state 8 with the phase reset to
               // 0.
               case 7:
                  inputMode = -1;
                  if (pendingSelection == 0) {
                     drawMap();
                  }
                  drawUnits();
                  if (targetsPlayer()) {
                     targetX = PlayerCharacter.posX;
                     targetY = PlayerCharacter.posY;
                  } else {
                     targetX = PlayerCharacter.screenX;
                     targetY = PlayerCharacter.screenY;
                  }
                  if (canvas.handleMenuSelect(targetX, targetY, GameView.selection, pendingSelection)) {
                     if (pendingSelection == 0) {
                        gameState = 0;
                        applyBossDamage(GameView.selection, pendingSelection);
                     } else {
                        // The other phases take their damage from the table here too.
                        applyBossDamage(GameView.selection, pendingSelection);
                        gameState = 8;
                        pendingSelection = 0;
                     }
                     this.enemyManager.units[0].actState = 0;
                  }
                  break;
               // After a later phase: restore the map image, reload the phase-0 attack sprite
               // (which returns play to state 0), and start the hit reaction of whoever was
               // targeted.
               case 8:
                  inputMode = -1;
                  reloadMapImage();
                  loadBossAttack(GameView.selection, pendingSelection);
                  if (targetsPlayer()) {
                     PlayerCharacter.battleState = 6;
                     break;
                  }
                  PlayerCharacter.actionState = 2;
                  break;
               // Level up, in one frame: load the level-up sprite, raise the level, apply its
               // stats and set the level-up states, then wait in state 11.
               case 9:
                  inputMode = -1;
                  drawMap();
                  drawUnits();
                  setLevelUpSprite(true);
                  gameState = 11;
                  GameView.level++;
                  playerState.applyLevel();
                  PlayerCharacter.battleState = 9;
                  PlayerCharacter.actionState = 3;
                  System.gc();
                  break;
               // Level-up done: free the sprite and restore the saved battle state, or no battle
               // when no enemies remain.
               case 10:
                  inputMode = -1;
                  drawMap();
                  drawUnits();
                  setLevelUpSprite(false);
                  gameState = 0;
                  PlayerCharacter.battleState = playerState.savedState;
                  PlayerCharacter.actionState = 0;
                  if (stageFlag <= 0) {
                     PlayerCharacter.battleState = 0;
                     playerState.savedState = 0;
                  }
                  System.gc();
                  break;
               // Holds the level-up banner until fire moves on to state 10.
               case 11:
                  inputMode = -1;
                  drawMap();
                  drawUnits();
                  canvas.drawTitleBanner(40, ResourceTable.menuFrame, "\u7b49\u7ea7\u63d0\u5347");
                  if (Keys.fire) {
                     gameState = 10;
                  }
                  break;
               // Popup menu opening (12) and open (13); the right soft key in state 13 opens the
               // full menu.
               case 12:
                  inputMode = 2;
                  drawMap();
                  drawUnits();
                  drawPopupMenu(Stage.screenWidth - 20 - this.menuImage.getWidth(),
                        Stage.screenHeight - 20 - this.menuImage.getHeight(), true);
                  break;
               case 13:
                  inputMode = 2;
                  drawMap();
                  drawUnits();
                  drawPopupMenu(Stage.screenWidth - 20 - this.menuImage.getWidth(),
                        Stage.screenHeight - 20 - this.menuImage.getHeight(), false);
                  if (Keys.rightSoft) {
                     Keys.rightSoft = false;
                     screenState = 4;
                     return;
                  }
                  break;
               case 14:
                  inputMode = -1;
                  gameState = 0;
                  break;
               default:
                  break;
            }
            // While stepPending is set, the dialog box is drawn over any play state.
            if (stepPending) {
               canvas.drawBottomBar(ResourceTable.dialogBox);
               canvas.showDialog(dialogLines, 20, 285);
            }
            // Stage 15 skips the trigger check here; its dialog has no text.
            if (stageIndex != 15) {
               triggerDialog(pendingAction);
            }
            if (exitRequested) {
               screenState = 2;
               exitRequested = false;
            }
            if (hasPopup) {
               canvas.drawTitleBanner(38, ResourceTable.menuFrame, popupText);
            }
            // The HUD is drawn last so nothing covers it.
            drawHud();
            break;
         // Menu screen; a banner from a save attempt shows while messageTimer counts down.
         case 1:
            inputMode = 1;
            updateMenu();
            if (messageTimer >= 0) {
               canvas.drawTitleBanner(40, ResourceTable.menuFrame, messageText);
               messageTimer--;
            }
            break;
         // Stage loader, eleven frames long. Frame 0 picks the label or, for the listed stages,
         // requests an autosave; frame 5 frees the stage and enemy sprites; the twelfth call
         // resets every scene counter and flag and enters stageIndex.
         case 2:
            inputMode = -1;
            if (loadingTimer > 10) {
               actionDone = false;
               stepPending = false;
               midPhase = false;
               dialogPending = false;
               sceneStep = 0;
               tickCounter = 0;
               phaseCounter = 0;
               frameIndex = 0;
               slideOffset = 0;
               frameCounter = 0;
               animDone = false;
               // Stage 3 starts in scene mode with the dialog marked pending, because enterStage
               // opens no dialog for it.
               if (stageIndex == 3) {
                  gameState = 1;
                  dialogPending = true;
               }
               enterStage();
               screenState = 0;
               loadingTimer = 0;
            } else {
               if (loadingTimer == 0) {
                  if (stageIndex != 3 && stageIndex != 7 && stageIndex != 12 && stageIndex != 15 && stageIndex != 22
                        && stageIndex != 27 && stageIndex != 31 && stageIndex != 34 && stageIndex != 38) {
                     loadingLabel = "\u8bfb\u53d6\u6570\u636e";
                  } else {
                     needsLoad = true;
                  }
               }
               if (loadingTimer == 5) {
                  releaseStageSprites();
                  releaseEnemySprites();
               }
               loadingTimer++;
            }
            canvas.graphics.setColor(255, 255, 255);
            // Up to three dots, cycling with the counter: loadingTimer 6 shows two.
            canvas.graphics.drawString(new StringBuffer(String.valueOf(loadingLabel))
                  .append("....".substring(0, loadingTimer % 4)).toString(), 160, 292, 20);
            System.gc();
            break;
         // Leaves: drops the two images and asks the canvas to exit.
         case 3:
            inputMode = -1;
            avatarImage = null;
            this.menuImage = null;
            canvas.requestExit();
            break;
         // Loads the menu sprites once; the menu shows from the next frame.
         case 4:
            inputMode = -1;
            screenState = 1;
            loadMenuSprites();
            break;
         // Loads the shop sprites and resets every shop cursor and result before the shop shows.
         case 5:
            inputMode = -1;
            loadShopSprites(shopKind);
            screenState = 6;
            shopPage = 0;
            shopRow = 1;
            shopCol = 0;
            shopSubRow = 0;
            shopSubCol = 0;
            itemChoices = null;
            purchaseResult = -1;
            purchaseTimer = 0;
            System.gc();
            break;
         // Shop frame: background, dialog bar, trade banner, then the shop's update. The item shop
         // returns at once if its update switched to leaving (state 8); the equipment shop then
         // skips only its list. The gold goes in the top-left corner.
         case 6:
            inputMode = 1;
            canvas.drawBackground(ResourceTable.picture, ResourceTable.shopBackground);
            canvas.drawBottomBar(ResourceTable.dialogBox);
            if (purchaseCooldown > 0) {
               purchaseCooldown--;
               canvas.drawTitleBanner(70, ResourceTable.menuFrame, "\u4e70\u5356\u6210\u529f");
            }
            if (shopKind == 0) {
               updateItemShop();
               if (screenState == 8) {
                  return;
               }
               canvas.drawListItems(ResourceTable.pointer, shopPage, shopRow, selectedItems, shopSubCol, playerState);
            } else {
               updateEquipmentShop();
               if (screenState != 8) {
                  canvas.drawShopItems(ResourceTable.pointer, shopPage, shopRow, shopCol, shopSubCol, selectedItems,
                        playerState, purchaseResult);
               }
            }
            canvas.graphics.setColor(255, 255, 0);
            canvas.graphics.drawString(new StringBuffer("\u91d1 ").append(String.valueOf(PlayerCharacter.gold)).toString(), 0,
                  0, 20);
            break;
         // Death screen: after 21 frames the same reset as the restart entry runs.
         case 7:
            inputMode = -1;
            deathTimer++;
            if (deathTimer > 20) {
               screenState = 0;
               gameState = 0;
               GameView.level = 0;
               PlayerCharacter.experience = 0;
               for (int i = 0; i < 12; i++) {
                  PlayerCharacter.inventory[i] = 0;
               }
               PlayerCharacter.inventory[4] = 1;
               PlayerCharacter.inventory[5] = 1;
               canvas.sceneManager.startLoad(this, canvas.gameScene, false);
               deathTimer = 0;
               return;
            }
            canvas.graphics.setColor(255, 255, 255);
            canvas.graphics.drawString("\u4e0d\u5e78\u6218\u6b7b", 82, 128, 20);
            break;
         // Return from the shop or menu: frees their shared sprites, shows a loading line for
         // eleven frames, then resumes play without reloading the stage.
         case 8:
            inputMode = -1;
            if (shopSprites != null) {
               for (int i = 0; i < shopSprites.length; i++) {
                  shopSprites[i].release();
               }
               shopSprites = null;
            }
            if (loadingTimer > 10) {
               loadingTimer = 0;
               screenState = 0;
               gameState = 0;
            } else {
               loadingTimer++;
            }
            canvas.graphics.setColor(255, 255, 255);
            canvas.graphics.drawString(new StringBuffer("\u8bfb\u53d6\u6570\u636e")
                  .append("....".substring(0, loadingTimer % 4)).toString(), 160, 292, 20);
            System.gc();
            break;
         default:
            break;
      }
      // Drawn last, on every screen.
      drawAvatar(GameView.screenWidth - 30, GameView.screenHeight - 30);
      gcCounter++;
      if (gcCounter > 50) {
         System.gc();
         gcCounter = 0;
      }
   }

   // element 0 lowers defence, element 4 lowers attack, the others change the damage dealt
   private void applyElement(int element, int slot) {
      // Applies a spell's element to the target in slot, matched against the target's own element
      // through hitChanceTable and critTable. Elements 0 and 4 change a stat modifier of the
      // slot's owner (player, partner or enemies) and start its 2000 timer; the other elements
      // change this hit's damage.
      int targetElement = elementOf(slot);
      GameView.paused = true;
      if (element == 0) {
         // A hitChanceTable match grows the modifier to (m + 1) * 2 while it is below 4: 0 becomes
         // 2, then 6, where it stops.
         if (playerState.hitChanceTable[targetElement] == element) {
            if (slot == 4) {
               if (PlayerCharacter.enemyDebuff < 4) {
                  PlayerCharacter.enemyDebuff = (PlayerCharacter.enemyDebuff + 1) * 2;
               }
               playerState.hitCooldown = 2000L;
               return;
            }
            if (slot == 3) {
               if (PlayerCharacter.playerDebuff < 4) {
                  PlayerCharacter.playerDebuff = (PlayerCharacter.playerDebuff + 1) * 2;
               }
               playerState.buffTimer = 2000L;
               return;
            }
            // Enemies share one static modifier, but each unit has its own timer.
            if (Enemy.damageStreak < 4) {
               Enemy.damageStreak = (Enemy.damageStreak + 1) * 2;
            }
            enemyManager.units[slot].damageTimer = 2000L;
            return;
         }
         if (playerState.critTable[targetElement] == element) {
            if (slot == 4) {
               if (PlayerCharacter.enemyDebuff > -4) {
                  PlayerCharacter.enemyDebuff = (PlayerCharacter.enemyDebuff - 1) * 2;
               }
               playerState.hitCooldown = 2000L;
               return;
            }
            if (slot == 3) {
               if (PlayerCharacter.playerDebuff > -4) {
                  PlayerCharacter.playerDebuff = (PlayerCharacter.playerDebuff - 1) * 2;
               }
               playerState.buffTimer = 2000L;
               return;
            }
            if (Enemy.damageStreak > -4) {
               Enemy.damageStreak = (Enemy.damageStreak - 1) * 2;
            }
            enemyManager.units[slot].damageTimer = 2000L;
            return;
         }
         if (slot == 4) {
            PlayerCharacter.enemyDebuff--;
            return;
         }
         if (slot == 3) {
            PlayerCharacter.playerDebuff--;
            return;
         }
         Enemy.damageStreak--;
         return;
      }
      if (element == 4) {
         if (playerState.hitChanceTable[targetElement] == element) {
            if (slot == 4) {
               if (playerState.statusPenalty < 4) {
                  playerState.statusPenalty = (playerState.statusPenalty + 1) * 2;
               }
               playerState.hitCooldown = 2000L;
               return;
            }
            if (slot == 3) {
               if (playerState.statusBuff < 4) {
                  playerState.statusBuff = (playerState.statusBuff + 1) * 2;
               }
               playerState.buffTimer = 2000L;
               return;
            }
            if (enemyManager.units[slot].idleTicks < 4) {
               enemyManager.units[slot].idleTicks = (enemyManager.units[slot].idleTicks + 1) * 2;
            }
            enemyManager.units[slot].damageTimer = 2000L;
            return;
         }
         if (playerState.critTable[targetElement] == element) {
            if (slot == 4) {
               if (playerState.statusPenalty > -4) {
                  playerState.statusPenalty = (playerState.statusPenalty - 1) * 2;
               }
               playerState.hitCooldown = 2000L;
               return;
            }
            if (slot == 3) {
               if (playerState.statusBuff > -4) {
                  playerState.statusBuff = (playerState.statusBuff - 1) * 2;
               }
               playerState.buffTimer = 2000L;
               return;
            }
            if (enemyManager.units[slot].idleTicks > -4) {
               enemyManager.units[slot].idleTicks = (enemyManager.units[slot].idleTicks - 1) * 2;
            }
            enemyManager.units[slot].damageTimer = 2000L;
            return;
         }
         if (slot == 4) {
            playerState.statusPenalty--;
            playerState.hitCooldown = 2000L;
            return;
         }
         if (slot == 3) {
            playerState.statusBuff--;
            playerState.buffTimer = 2000L;
            return;
         }
         enemyManager.units[slot].idleTicks--;
         enemyManager.units[slot].damageTimer = 2000L;
         return;
      }
      if (playerState.hitChanceTable[targetElement] == element) {
         PlayerCharacter.damageResult = -PlayerCharacter.damageResult;
         return;
      }
      if (playerState.critTable[targetElement] == element) {
         PlayerCharacter.damageResult *= 2;
      }
   }

   // slots 0-2 are enemies, 3 the partner, 4 the player
   private int elementOf(int slot) {
      int element = -1;
      if (slot < 3) {
         element = enemyManager.units[slot].scoreValue;
      } else if (slot < 4) {
         element = PlayerCharacter.partnerElement;
      } else if (slot < 5) {
         element = playerState.evasion;
      }
      return element;
   }

   private void applyBossDamage(int boss, int phase) {
      PlayerCharacter.damageResult = damageTable[2 * boss + phase];
      if (boss == 0 && phase == 1 || boss == 3 && phase == 2) {
         PlayerCharacter.battleState = 6;
         PlayerCharacter.actionState = 2;
         return;
      }
      if (dropAttackFlag) {
         dropAttackFlag = false;
         PlayerCharacter.battleState = 6;
         return;
      }
      if (dropDefenseFlag) {
         dropDefenseFlag = false;
         PlayerCharacter.actionState = 2;
      }
   }

   private void setLevelUpSprite(boolean load) {
      if (load) {
         levelUpImage = null;
         levelUpImage = new Sprite();
         levelUpImage.load("/res/levelup.png");
         ResourceTable.levelUp = levelUpImage;
         return;
      }
      levelUpImage.release();
      levelUpImage = null;
   }

   private void loadBossAttack(int boss, int phase) {
      if (enemyBulletSprites != null) {
         enemyBulletSprites[0].release();
         enemyBulletSprites = null;
      }
      enemyBulletSprites = new Sprite[1];
      enemyBulletSprites[0] = new Sprite();
      switch (boss) {
         case 0:
            if (phase == 0) {
               enemyBulletSprites[0].load("/res/enemy2_bullet.png");
               break;
            }
            if (phase == 1) {
               enemyBulletSprites[0].load("/res/snow.png");
            }
            break;
         case 1:
            if (phase == 0) {
               enemyBulletSprites[0].load("/res/boss1_attack0.png");
               break;
            }
            if (phase == 1) {
               enemyBulletSprites[0].load("/res/boss1_attack1.png");
            }
            break;
         case 2:
            if (phase == 0) {
               enemyBulletSprites[0].load("/res/boss2_attack0.png");
               break;
            }
            if (phase == 1) {
               enemyBulletSprites[0].load("/res/boss2_attack1.png");
            }
            break;
         case 3:
            if (phase == 0) {
               enemyBulletSprites[0].load("/res/boss3_attack0.png");
               break;
            }
            if (phase == 1) {
               enemyBulletSprites[0].load("/res/boss3_attack1.png");
               break;
            }
            if (phase == 2) {
               enemyBulletSprites[0].load("/res/boss3_attack2.png");
            }
            break;
         default:
            break;
      }
      ResourceTable.bossAttack = enemyBulletSprites[0];
      if (phase == 0) {
         gameState = 0;
         return;
      }
      gameState = 7;
   }

   private void loadEffect(String prefix, int index) {
      effectImage = new Sprite();
      effectImage.load(new StringBuffer(String.valueOf(prefix)).append(String.valueOf(index)).append(".png").toString());
      ResourceTable.magicEffect = effectImage;
   }

   private void hitTarget() {
      for (int i = 0; i < 3; i++) {
         if (i == targetSlot) {
            enemyManager.units[i].actState = 2;
            enemyManager.units[i].pendingDamage = PlayerCharacter.damageResult;
         }
      }
   }

   private void updateEquipmentShop() {
      if (purchaseCooldown > 0) {
         return;
      }
      switch (shopPage) {
         case 0:
            if (Keys.left) {
               shopRow--;
               if (shopRow < 1) {
                  shopRow = 3;
               }
            } else if (Keys.right) {
               shopRow++;
               if (shopRow > 3) {
                  shopRow = 1;
               }
            }
            if (!Keys.fire && !Keys.rightSoft && !Keys.shopOk) {
               break;
            }
            Keys.shopOk = false;
            shopPage = 1;
            if (shopRow == 2) {
               int[] owned;
               if ((owned = GameView.mergeIndices(PlayerCharacter.weaponCounts, PlayerCharacter.armorCounts,
                     playerState.staffCounts, playerState.clothCounts)) == null) {
                  shopPage--;
                  return;
               }
               itemChoices = new int[owned.length];
               for (int i = 0; i < owned.length; i++) {
                  itemChoices[i] = owned[i];
               }
               itemChoiceCount = itemChoices.length;
               this.shopSubRow = 0;
               shopSubCol = 0;
               if (itemChoiceCount > 1) {
                  selectedItems = new int[2];
                  selectedItems[0] = itemChoices[0];
                  selectedItems[1] = itemChoices[1];
                  return;
               }
               if (itemChoiceCount == 1) {
                  selectedItems = null;
                  selectedItems = new int[1];
                  selectedItems[0] = itemChoices[0];
                  return;
               }
               shopPage--;
               return;
            }
            if (shopRow == 3) {
               for (int i = 0; i < shopSprites.length; i++) {
                  shopSprites[i].release();
               }
               screenState = 8;
               PlayerCharacter.moveMode = 2;
               return;
            }
            break;
         case 1:
            if (shopRow == 1) {
               if (Keys.left) {
                  shopCol--;
                  if (shopCol < 0) {
                     shopCol = 3;
                  }
               } else if (Keys.right) {
                  shopCol++;
                  if (shopCol > 3) {
                     shopCol = 0;
                  }
               }
               if (Keys.fire || Keys.rightSoft || Keys.shopOk) {
                  Keys.shopOk = false;
                  shopPage = 2;
                  selectedItems = new int[2];
                  selectedItems[0] = 0;
                  selectedItems[1] = 1;
                  this.shopSubRow = 0;
               }
            } else if (shopRow == 2) {
               if (Keys.up) {
                  if (shopSubCol == 1) {
                     shopSubCol = 0;
                  } else if (this.shopSubRow > 0) {
                     this.shopSubRow--;
                     if (this.shopSubRow >= 0) {
                        selectedItems[0] = itemChoices[this.shopSubRow];
                        selectedItems[1] = itemChoices[this.shopSubRow + 1];
                     }
                  }
               } else if (Keys.down) {
                  if (shopSubCol == 0) {
                     if (itemChoiceCount > 1) {
                        shopSubCol = 1;
                     }
                  } else if (this.shopSubRow < itemChoices.length - 2) {
                     this.shopSubRow++;
                     selectedItems[0] = itemChoices[this.shopSubRow];
                     selectedItems[1] = itemChoices[this.shopSubRow + 1];
                  }
               }
               if (Keys.fire || Keys.rightSoft || Keys.shopOk) {
                  Keys.shopOk = false;
                  // The selected piece is the cursor's row of the list: the rows below read it
                  // from shopSubRow, and the list and cursor are reset after the sale anyway.
                  this.shopSubRow += shopSubCol;
                  shopSubCol = 0;
                  // sell the selected piece; ids 15+ partner armour, 12+ partner weapons, 8+ armour, rest weapons
                  if (itemChoices[this.shopSubRow] >= 15) {
                     purchaseCooldown = 5;
                     int row = this.shopSubRow;
                     PlayerCharacter.gold += playerState.clothPrices[itemChoices[row] - 15];
                     playerState.clothCounts[itemChoices[row] - 15]--;
                  } else if (itemChoices[this.shopSubRow] >= 12) {
                     purchaseCooldown = 5;
                     int row = this.shopSubRow;
                     PlayerCharacter.gold += playerState.staffPrices[itemChoices[row] - 12];
                     playerState.staffCounts[itemChoices[row] - 12]--;
                  } else if (itemChoices[this.shopSubRow] >= 8) {
                     purchaseCooldown = 5;
                     int row = this.shopSubRow;
                     PlayerCharacter.gold += playerState.armorPrices[itemChoices[row] - 8];
                     PlayerCharacter.armorCounts[itemChoices[row] - 8]--;
                  } else {
                     purchaseCooldown = 5;
                     int row = this.shopSubRow;
                     PlayerCharacter.gold += playerState.weaponPrices[itemChoices[row + shopSubCol]];
                     PlayerCharacter.weaponCounts[itemChoices[row + shopSubCol]]--;
                  }
                  int[] owned = GameView.mergeIndices(PlayerCharacter.weaponCounts, PlayerCharacter.armorCounts,
                        playerState.staffCounts, playerState.clothCounts);
                  itemChoices = new int[owned.length];
                  for (int i = 0; i < owned.length; i++) {
                     itemChoices[i] = owned[i];
                  }
                  itemChoiceCount = itemChoices.length;
                  if (itemChoiceCount > 1) {
                     selectedItems[0] = itemChoices[0];
                     selectedItems[1] = itemChoices[1];
                  } else if (itemChoiceCount == 1) {
                     selectedItems = new int[1];
                     selectedItems[0] = itemChoices[0];
                  } else {
                     shopPage--;
                  }
                  this.shopSubRow = 0;
                  shopSubCol = 0;
               }
            }
            if (!Keys.leftSoft && !Keys.shopBack) {
               break;
            }
            Keys.shopBack = false;
            shopPage = 0;
            return;
         case 2:
            if (purchaseResult != -1) {
               purchaseTimer++;
               if (purchaseTimer > 10) {
                  purchaseResult = -1;
                  purchaseTimer = 0;
               }
               return;
            }
            switch (shopCol) {
               case 0:
                  if (Keys.up) {
                     if (shopSubCol == 1) {
                        shopSubCol = 0;
                     } else if (this.shopSubRow > 0) {
                        this.shopSubRow--;
                        if (this.shopSubRow >= 0) {
                           selectedItems[0] = this.shopSubRow;
                           selectedItems[1] = this.shopSubRow + 1;
                        }
                     }
                  } else if (Keys.down) {
                     if (shopSubCol == 0) {
                        shopSubCol = 1;
                     } else if (this.shopSubRow < 3) {
                        this.shopSubRow++;
                        selectedItems[0] = this.shopSubRow;
                        selectedItems[1] = this.shopSubRow + 1;
                     }
                  }
                  if (!Keys.fire && !Keys.rightSoft && !Keys.shopOk) {
                     break;
                  }
                  Keys.shopOk = false;
                  if (PlayerCharacter.gold >= playerState.weaponPrices[this.shopSubRow + shopSubCol]) {
                     purchaseCooldown = 5;
                     purchaseResult = 0;
                     PlayerCharacter.gold -= playerState.weaponPrices[this.shopSubRow + shopSubCol];
                     PlayerCharacter.weaponCounts[this.shopSubRow + shopSubCol]++;
                     break;
                  }
                  purchaseResult = 1;
                  break;
               case 1:
                  if (Keys.up) {
                     if (shopSubCol == 1) {
                        shopSubCol = 0;
                     } else if (this.shopSubRow > 0 && this.shopSubRow > 0) {
                        this.shopSubRow--;
                        selectedItems[0] = this.shopSubRow;
                        selectedItems[1] = this.shopSubRow + 1;
                     }
                  } else if (Keys.down) {
                     if (shopSubCol == 0) {
                        shopSubCol = 1;
                     } else if (this.shopSubRow < 2) {
                        this.shopSubRow++;
                        selectedItems[0] = this.shopSubRow;
                        selectedItems[1] = this.shopSubRow + 1;
                     }
                  }
                  if (!Keys.fire && !Keys.rightSoft && !Keys.shopOk) {
                     break;
                  }
                  Keys.shopOk = false;
                  if (PlayerCharacter.gold >= playerState.armorPrices[this.shopSubRow + shopSubCol]) {
                     purchaseCooldown = 5;
                     purchaseResult = 0;
                     PlayerCharacter.gold -= playerState.armorPrices[this.shopSubRow + shopSubCol];
                     PlayerCharacter.armorCounts[this.shopSubRow + shopSubCol]++;
                     break;
                  }
                  purchaseResult = 1;
                  break;
               case 2:
                  if (Keys.up) {
                     if (shopSubCol == 1) {
                        shopSubCol = 0;
                     } else if (this.shopSubRow > 0 && this.shopSubRow > 0) {
                        this.shopSubRow--;
                        selectedItems[0] = this.shopSubRow;
                        selectedItems[1] = this.shopSubRow + 1;
                     }
                  } else if (Keys.down) {
                     if (shopSubCol == 0) {
                        shopSubCol = 1;
                     } else if (this.shopSubRow < 1) {
                        this.shopSubRow++;
                        selectedItems[0] = this.shopSubRow;
                        selectedItems[1] = this.shopSubRow + 1;
                     }
                  }
                  if (!Keys.fire && !Keys.rightSoft && !Keys.shopOk) {
                     break;
                  }
                  Keys.shopOk = false;
                  if (PlayerCharacter.gold >= playerState.staffPrices[this.shopSubRow + shopSubCol]) {
                     purchaseCooldown = 5;
                     purchaseResult = 0;
                     PlayerCharacter.gold -= playerState.staffPrices[this.shopSubRow + shopSubCol];
                     playerState.staffCounts[this.shopSubRow + shopSubCol]++;
                     break;
                  }
                  purchaseResult = 1;
                  break;
               case 3:
                  if (Keys.up) {
                     if (shopSubCol == 1) {
                        shopSubCol = 0;
                     } else if (this.shopSubRow > 0 && this.shopSubRow > 0) {
                        this.shopSubRow--;
                        selectedItems[0] = this.shopSubRow;
                        selectedItems[1] = this.shopSubRow + 1;
                     }
                  } else if (Keys.down) {
                     if (shopSubCol == 0) {
                        shopSubCol = 1;
                     } else if (this.shopSubRow < 2) {
                        this.shopSubRow++;
                        selectedItems[0] = this.shopSubRow;
                        selectedItems[1] = this.shopSubRow + 1;
                     }
                  }
                  if (!Keys.fire && !Keys.rightSoft && !Keys.shopOk) {
                     break;
                  }
                  Keys.shopOk = false;
                  if (PlayerCharacter.gold >= playerState.clothPrices[this.shopSubRow + shopSubCol]) {
                     purchaseCooldown = 5;
                     purchaseResult = 0;
                     PlayerCharacter.gold -= playerState.clothPrices[this.shopSubRow + shopSubCol];
                     playerState.clothCounts[this.shopSubRow + shopSubCol]++;
                     break;
                  }
                  purchaseResult = 1;
                  break;
               default:
                  break;
            }
            if (!Keys.leftSoft && !Keys.shopBack) {
               break;
            }
            Keys.shopBack = false;
            shopPage = 1;
            break;
         default:
            break;
      }
   }

   private void updateItemShop() {
      if (purchaseCooldown > 0) {
         return;
      }
      switch (shopPage) {
         case 0:
            if (Keys.left) {
               shopRow--;
               if (shopRow < 1) {
                  shopRow = 3;
               }
            } else if (Keys.right || Keys.shopBack) {
               Keys.shopBack = false;
               shopRow++;
               if (shopRow > 3) {
                  shopRow = 1;
               }
            }
            if (!Keys.fire && !Keys.rightSoft && !Keys.shopOk) {
               break;
            }
            Keys.shopOk = false;
            shopPage = 1;
            shopCol = 0;
            shopSubCol = 0;
            if (shopRow == 1) {
               selectedItems = new int[2];
               selectedItems[0] = 0;
               selectedItems[1] = 1;
               return;
            }
            if (shopRow == 2) {
               int[] owned;
               if ((owned = ownedIndices(playerState.itemCounts)) == null) {
                  shopPage--;
                  return;
               }
               itemChoices = new int[owned.length];
               for (int i = 0; i < owned.length; i++) {
                  itemChoices[i] = owned[i];
               }
               itemChoiceCount = itemChoices.length;
               if (itemChoiceCount > 1) {
                  selectedItems = new int[2];
                  selectedItems[0] = itemChoices[0];
                  selectedItems[1] = itemChoices[1];
                  return;
               }
               if (itemChoiceCount == 1) {
                  selectedItems = new int[1];
                  selectedItems[0] = itemChoices[0];
                  return;
               }
               shopPage--;
               return;
            }
            if (shopRow == 3) {
               screenState = 8;
               PlayerCharacter.moveMode = 2;
               for (int i = 0; i < shopSprites.length; i++) {
                  shopSprites[i].release();
               }
               return;
            }
            break;
         case 1:
            if (shopRow == 1) {
               if (Keys.up) {
                  if (shopSubCol == 1) {
                     shopSubCol = 0;
                  } else if (shopCol > 0) {
                     shopCol--;
                     if (shopCol >= 0) {
                        selectedItems[0] = shopCol;
                        selectedItems[1] = shopCol + 1;
                     }
                  }
               } else if (Keys.down) {
                  if (shopSubCol == 0) {
                     shopSubCol = 1;
                  } else if (shopCol < 4) {
                     shopCol++;
                     selectedItems[0] = shopCol;
                     selectedItems[1] = shopCol + 1;
                  }
               }
               if (Keys.fire || Keys.rightSoft || Keys.shopOk) {
                  Keys.shopOk = false;
                  if (PlayerCharacter.gold >= playerState.itemPrices[shopCol + shopSubCol]) {
                     purchaseResult = 0;
                     PlayerCharacter.gold -= playerState.itemPrices[shopCol + shopSubCol];
                     playerState.itemCounts[shopCol + shopSubCol]++;
                     PlayerCharacter.inventory[5 + shopCol + shopSubCol]++;
                     purchaseCooldown = 5;
                  } else {
                     purchaseResult = 1;
                  }
               }
               if (!Keys.leftSoft && !Keys.shopBack) {
                  break;
               }
               Keys.shopBack = false;
               shopPage--;
               return;
            }
            if (shopRow == 2) {
               if (Keys.up) {
                  if (shopSubCol == 1) {
                     shopSubCol = 0;
                  } else if (shopCol > 0 && shopCol > 0) {
                     shopCol--;
                     selectedItems[0] = itemChoices[shopCol];
                     selectedItems[1] = itemChoices[shopCol + 1];
                  }
               } else if (Keys.down) {
                  if (shopSubCol == 0) {
                     if (itemChoiceCount > 0 && itemChoices.length > 1) {
                        shopSubCol = 1;
                     }
                  } else if (shopCol < itemChoices.length - 2) {
                     shopCol++;
                     selectedItems[0] = itemChoices[shopCol];
                     selectedItems[1] = itemChoices[shopCol + 1];
                  }
               }
               if (Keys.fire || Keys.rightSoft || Keys.shopOk) {
                  Keys.shopOk = false;
                  purchaseCooldown = 5;
                  PlayerCharacter.gold += playerState.itemPrices[itemChoices[shopCol + shopSubCol]];
                  playerState.itemCounts[itemChoices[shopCol + shopSubCol]]--;
                  PlayerCharacter.inventory[5 + itemChoices[shopCol + shopSubCol]]--;
                  shopSubCol = 0;
                  shopCol = 0;
                  int[] owned;
                  if ((owned = ownedIndices(playerState.itemCounts)) == null) {
                     shopPage--;
                     return;
                  }
                  itemChoices = new int[owned.length];
                  for (int i = 0; i < owned.length; i++) {
                     itemChoices[i] = owned[i];
                  }
                  itemChoiceCount = itemChoices.length;
                  if (itemChoiceCount > 1) {
                     selectedItems[0] = itemChoices[0];
                     selectedItems[1] = itemChoices[1];
                  } else if (itemChoiceCount == 1) {
                     selectedItems = null;
                     selectedItems = new int[1];
                     selectedItems[0] = itemChoices[0];
                  } else {
                     shopPage--;
                  }
               }
               if (!Keys.leftSoft && !Keys.shopBack) {
                  break;
               }
               Keys.shopBack = false;
               shopPage--;
            }
            break;
         default:
            break;
      }
   }

   // indices (below 14) whose count is positive, or null when there are none
   private static int[] ownedIndices(int[] counts) {
      Vector vector = new Vector<>();
      for (int i = 0; i < counts.length && i < 14; i++) {
         if (counts[i] > 0) {
            vector.addElement(String.valueOf(i));
         }
      }
      if (vector.size() <= 0) {
         return null;
      }
      int[] indices = new int[vector.size()];
      for (int i = vector.size() - 1; i >= 0; i--) {
         indices[i] = Integer.parseInt(vector.elementAt(i).toString());
      }
      vector.removeAllElements();
      return indices;
   }

   private boolean selectTarget(boolean forward, boolean allies, boolean enemies) {
      if (forward) {
         if (enemies && targetIndex < 3 && enemyManager.units != null) {
            for (int i = targetIndex < 0 ? 0 : targetIndex; i < UnitPool.unitCount; i++) {
               if (enemyManager.units[i].active && !enemyManager.units[i].offscreen) {
                  targetIndex = i + 1;
                  targetSlot = i;
                  targetX = enemyManager.units[i].posX;
                  targetY = enemyManager.units[i].posY;
                  return true;
               }
            }
         }
         if (allies) {
            if (targetIndex <= 3 && PlayerCharacter.hasPartner) {
               targetX = PlayerCharacter.screenX;
               targetY = PlayerCharacter.screenY;
               targetIndex = 4;
               targetSlot = 3;
               return true;
            }
            if (targetIndex <= 4) {
               targetX = PlayerCharacter.posX;
               targetY = PlayerCharacter.posY;
               targetSlot = 4;
               targetIndex = 3;
               return true;
            }
         }
      } else {
         if (allies) {
            if (targetIndex >= 4) {
               targetX = PlayerCharacter.posX;
               targetY = PlayerCharacter.posY;
               targetSlot = 4;
               targetIndex = 3;
               return true;
            }
            if (targetIndex >= 3 && PlayerCharacter.hasPartner) {
               targetX = PlayerCharacter.screenX;
               targetY = PlayerCharacter.screenY;
               targetSlot = 3;
               targetIndex = 4;
               return true;
            }
         }
         if (enemies) {
            for (int i = targetIndex >= 3 ? 2 : targetIndex; i >= 0; i--) {
               if (i > UnitPool.unitCount - 1) {
                  i = UnitPool.unitCount - 1;
               }
               if (enemyManager.units[i].active && !enemyManager.units[i].offscreen) {
                  targetSlot = i;
                  targetIndex = i - 1;
                  if (targetIndex < 0) {
                     targetIndex = 0;
                  }
                  targetX = enemyManager.units[i].posX;
                  targetY = enemyManager.units[i].posY;
                  return true;
               }
            }
            return false;
         }
      }
      return false;
   }

   private void drawTargetCentered(int slot) {
      for (int i = 0; i < 3; i++) {
         if (slot == i) {
            enemyManager.units[i].drawAt(Stage.screenWidth / 2, Stage.screenHeight / 2 + 20);
         }
      }
      if (slot == 3) {
         playerState.drawFollowerAt(80, 100);
      }
   }

   private void handleTargetInput(boolean allies, boolean enemies) {
      if (Keys.left) {
         selectTarget(false, allies, enemies);
         Keys.left = false;
         return;
      }
      if (Keys.right) {
         Keys.right = false;
         selectTarget(true, allies, enemies);
         return;
      }
      if (!Keys.fire && !Keys.rightSoft && !Keys.selectOk) {
         if (Keys.leftSoft || Keys.selectBack) {
            Keys.selectBack = false;
            gameState = 0;
            itemUseActive = false;
            skillActive = false;
            magicActive = false;
         }
         return;
      }
      Keys.selectOk = false;
      itemConfirmed = true;
      if (skillActive) {
         gameState = 4;
         PlayerCharacter.inventory[itemChoices[itemCursor]]--;
         return;
      }
      gameState = 3;
   }

   private void drawTargetCursor() {
      int offset;
      if (targetSlot < 3) {
         offset = enemyManager.units[targetSlot].bodyWidth / 2 - ResourceTable.arrow.width / 2;
      } else {
         offset = 14 - ResourceTable.arrow.width / 2;
      }
      if (GameView.pendingRedraw && GameView.selection == 3) {
         canvas.drawCursor(Stage.screenWidth / 2 - 4, 14, ResourceTable.arrow, true);
         return;
      }
      if (targetY < 15) {
         if (targetSlot < 3) {
            canvas.drawCursor(targetX + offset, targetY + enemyManager.units[targetSlot].bodyHeight, ResourceTable.arrow, false);
            return;
         }
         canvas.drawCursor(targetX + offset, targetY + 42 + 5, ResourceTable.arrow, false);
         return;
      }
      canvas.drawCursor(targetX + offset, targetY - 16, ResourceTable.arrow, true);
   }

   public final void grantReward(int kind) {
      if (kind < 0) {
         if (canvas.randomInt(0, 100) > 60) {
            hasPopup = true;
            if (canvas.randomInt(0, 100) > 60) {
               popupItem = canvas.randomInt(0, 4);
               popupText = new StringBuffer("\u4f60\u5f97\u5230\u4e86\uff1a")
                     .append(playerState.spellNamesA[popupItem]).toString();
               PlayerCharacter.inventory[popupItem]++;
               return;
            }
            popupItem = canvas.randomInt(5, 10);
            popupText = new StringBuffer("\u4f60\u5f97\u5230\u4e86\uff1a")
                  .append(playerState.itemNames[popupItem - 5]).toString();
            PlayerCharacter.inventory[popupItem]++;
            return;
         }
      } else {
         if (kind == 0) {
            hasPopup = true;
            popupText = new StringBuffer("\u4f60\u5f97\u5230\u4e86\uff1a").append(PlayerCharacter.weaponNames[5]).toString();
            PlayerCharacter.weaponCounts[5]++;
            return;
         }
         if (kind == 1) {
            hasPopup = true;
            popupText = new StringBuffer("\u4f60\u5f97\u5230\u4e86\uff1a").append(PlayerCharacter.weaponNames[6])
                  .append("&&").append(playerState.itemNames[7]).toString();
            PlayerCharacter.weaponCounts[6]++;
            PlayerCharacter.inventory[12]++;
            return;
         }
         if (kind == 2) {
            hasPopup = true;
            popupText = new StringBuffer("\u4f60\u5f97\u5230\u4e86\uff1a").append(playerState.itemNames[8]).toString();
            PlayerCharacter.inventory[13]++;
         }
      }
   }

   private void drawSkill() {
      for (int i = 0; i < 3; i++) {
         if (enemyManager.units[i].active) {
            canvas.animateCardDeal(96, 132, playerState.pendingState);
            return;
         }
         canvas.animateCardDeal(96, 132, playerState.pendingState);
      }
   }

   // one frame of the spell a frame, whoever the target: the spell ends when its frames are done
   private void drawMagic() {
      canvas.drawTitleFrame(100, 100, itemCursor);
   }

   private void updateSelectionList() {
      if (itemListOpen) {
         messageText = null;
         messageText = elementNames[itemCursor];
         canvas.drawTitleBanner(40, ResourceTable.menuFrame, messageText);
         canvas.drawDots(blinkTimer % 2);
         canvas.drawTile(108, 124, ResourceTable.props, itemChoices, itemCursor);
         if (!Keys.leftSoft && !Keys.selectBack) {
            if (Keys.right) {
               itemCursor++;
               if (itemCursor >= itemChoiceCount) {
                  itemCursor = 0;
               }
               blinkTimer = 1;
               cursorMoving = true;
            } else if (Keys.left) {
               itemCursor--;
               if (itemCursor < 0) {
                  itemCursor = itemChoiceCount - 1;
               }
               blinkTimer = 1;
               cursorMoving = true;
            } else if (Keys.fire || Keys.rightSoft || Keys.selectOk) {
               Keys.selectOk = false;
               if (targetSelectMode) {
                  // the puzzle stages accept only the element that beats the one shown on the map
                  if (itemCursor == playerState.critTable[tileMap.levelOffByStage[stageIndex - 34]]) {
                     targetX = PlayerCharacter.posX;
                     targetY = PlayerCharacter.posY - 30;
                     selectWaiting = true;
                     targetSelectMode = false;
                     return;
                  }
                  itemListOpen = false;
                  targetSelectMode = false;
                  gameState = 0;
                  return;
               }
               if (itemChoices[itemCursor] <= 2) {
                  if (selectTarget(true, true, true)) {
                     targetIndex = 0;
                     itemListOpen = false;
                     itemUseActive = true;
                  } else {
                     gameState = 0;
                     itemListOpen = false;
                  }
               } else if (selectTarget(true, false, true)) {
                  targetIndex = 0;
                  itemListOpen = false;
                  itemUseActive = true;
               } else {
                  gameState = 0;
                  itemListOpen = false;
               }
            }
         } else {
            Keys.selectBack = false;
            itemListOpen = false;
            targetSelectMode = false;
            gameState = 0;
         }
         if (cursorMoving) {
            if (blinkTimer > 0 && blinkTimer < 8) {
               blinkTimer++;
            }
            if (blinkTimer == 8) {
               blinkTimer = 0;
               cursorMoving = false;
               return;
            }
         }
      } else if (magicListOpen) {
         canvas.drawDots(blinkTimer % 2);
         canvas.drawTile(108, 124, ResourceTable.props, itemChoices, itemCursor);
         if (!Keys.leftSoft && !Keys.selectBack) {
            if (Keys.right) {
               itemCursor++;
               if (itemCursor >= itemChoiceCount) {
                  itemCursor = 0;
               }
               blinkTimer = 1;
               cursorMoving = true;
            } else if (Keys.left) {
               itemCursor--;
               if (itemCursor < 0) {
                  itemCursor = itemChoiceCount - 1;
               }
               blinkTimer = 1;
               cursorMoving = true;
            } else if (Keys.fire || Keys.rightSoft || Keys.selectOk) {
               Keys.selectOk = false;
               magicListOpen = false;
               skillActive = true;
               targetIndex = 0;
               switch (itemChoices[itemCursor]) {
                  case 0:
                  case 1:
                  case 2:
                  case 3:
                  case 4: {
                     selectTarget(true, true, true);
                     break;
                  }
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9: {
                     selectTarget(true, true, false);
                     break;
                  }
                  case 11: {
                     selectTarget(false, false, true);
                     break;
                  }
                  default:
                     break;
               }
            }
         } else {
            Keys.selectBack = false;
            itemListOpen = false;
            gameState = 0;
            skillActive = false;
         }
         if (cursorMoving) {
            if (blinkTimer > 0 && blinkTimer < 8) {
               blinkTimer++;
            }
            if (blinkTimer == 8) {
               blinkTimer = 0;
               cursorMoving = false;
            }
         }
         switch (itemChoices[itemCursor]) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
               messageText = null;
               messageText = new StringBuffer(String.valueOf(playerState.spellNamesA[itemChoices[itemCursor]]))
                     .append(" *").append(String.valueOf(new StringBuffer(
                           String.valueOf(PlayerCharacter.inventory[itemChoices[itemCursor]]))
                           .append(" \u6539\u53d8\u76ee\u6807\u5c5e\u6027").toString())).toString();
               canvas.drawTitleBanner(40, ResourceTable.menuFrame, messageText);
               return;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
               messageText = null;
               messageText = new StringBuffer(String.valueOf(playerState.itemNames[itemChoices[itemCursor] - 5]))
                     .append(" *").append(String.valueOf(new StringBuffer(
                           String.valueOf(PlayerCharacter.inventory[itemChoices[itemCursor]])).append("  ")
                           .append(playerState.itemEffects[itemChoices[itemCursor] - 5]).toString())).toString();
               canvas.drawTitleBanner(40, ResourceTable.menuFrame, messageText);
               return;
            case 12:
               messageText = "\u795e\u79d8\u7684\u94a5\u5319";
               canvas.drawTitleBanner(40, ResourceTable.menuFrame, messageText);
               return;
            case 13:
               messageText = "\u7cbe\u81f4\u7684\u62a4\u8eab\u7b26";
               canvas.drawTitleBanner(40, ResourceTable.menuFrame, messageText);
               break;
            default:
               break;
         }
      }
   }

   // orders player, partner and enemies by their foot position so nearer units are drawn last
   private void computeDrawOrder() {
      int count;
      if (enemyManager.units != null) {
         count = 2 + enemyManager.units.length;
      } else {
         count = 2;
      }
      drawOrder = null;
      drawOrder = new int[count];
      for (int i = 0; i < count; i++) {
         drawOrder[i] = i;
      }
      int[] depths = new int[count];
      depths[0] = PlayerCharacter.posY + PlayerCharacter.frameHeights[0];
      depths[1] = PlayerCharacter.screenY + PlayerCharacter.screenHeights[0];
      if (count > 2) {
         for (int i = 2; i < count; i++) {
            depths[i] = enemyManager.units[i - 2].posY + enemyManager.units[i - 2].bodyHeight;
         }
      }
      sortDrawOrder(depths);
   }

   private static void swap(int[] values, int first, int second) {
      int temp = values[first];
      values[first] = values[second];
      values[second] = temp;
   }

   private void sortDrawOrder(int[] depths) {
      for (int i = 1; i < depths.length; i++) {
         for (int j = i; j > 0 && depths[j] < depths[j - 1]; j--) {
            swap(depths, j, j - 1);
            swap(drawOrder, j, j - 1);
         }
      }
   }

   private void drawUnits() {
      computeDrawOrder();
      for (int i = 0; i < drawOrder.length; i++) {
         drawUnit(drawOrder[i]);
      }
   }

   private void drawUnit(int unit) {
      switch (unit) {
         case 0:
            if (!magicActive) {
               playerState.draw();
               return;
            }
            break;
         case 1:
            if (stageIndex > 3 && !magicActive) {
               playerState.drawFollower();
               return;
            }
            break;
         case 2:
            if (stageFlag > 0) {
               enemyManager.units[0].render();
               return;
            }
            break;
         case 3:
            if (stageFlag > 0) {
               enemyManager.units[1].render();
               return;
            }
            break;
         case 4:
            if (stageFlag > 0) {
               enemyManager.units[2].render();
            }
            break;
         default:
            break;
      }
   }

   private void loadShopSprites(int kind) {
      shopSprites = null;
      shopSprites = new Sprite[3];
      for (int i = 0; i < 3; i++) {
         shopSprites[i] = new Sprite();
      }
      shopSprites[0].load("/res/shop.png");
      ResourceTable.panel = shopSprites[0];
      if (kind == 0) {
         shopSprites[1].load("/res/businessman.png");
      } else if (kind == 1) {
         shopSprites[1].load("/res/leechdom.png");
      }
      shopSprites[2].load("/res/menu_zhishi.png");
      ResourceTable.shopBackground = shopSprites[0];
      ResourceTable.picture = shopSprites[1];
      ResourceTable.pointer = shopSprites[2];
   }

   private void updateMenu() {
      canvas.graphics.drawImage(shopImage, 0, 0, 0);
      if (messageTimer <= 0) {
         switch (GameView.menuState) {
            case 0:
               if (Keys.left) {
                  menuCursor--;
                  if (menuCursor == 2) {
                     menuCursor--;
                     break;
                  }
                  if (menuCursor == -1) {
                     menuCursor = 5;
                  }
                  break;
               }
               if (Keys.right) {
                  menuCursor++;
                  if (menuCursor == 2) {
                     menuCursor++;
                     break;
                  }
                  if (menuCursor == 6) {
                     menuCursor = 0;
                  }
               }
               break;
            case 1:
               switch (menuPage) {
                  case 1:
                     if (Keys.left) {
                        if (PlayerCharacter.hasPartner) {
                           shopCursorCol--;
                           if (shopCursorCol == -1) {
                              shopCursorCol = 1;
                           }
                           break;
                        }
                        shopCursorCol = 0;
                        break;
                     }
                     if (Keys.right && PlayerCharacter.hasPartner) {
                        shopCursorCol++;
                        if (shopCursorCol == 2) {
                           shopCursorCol = 0;
                        }
                     }
                     break;
                  case 2:
                     if (Keys.up) {
                        shopCategory--;
                        if (shopCategory == -1) {
                           shopCategory = 1;
                        }
                        break;
                     }
                     if (Keys.down) {
                        shopCategory++;
                        if (shopCategory == 2) {
                           shopCategory = 0;
                        }
                     }
                     break;
                  case 3:
                     if (Keys.up) {
                        shopCursorRow--;
                        if (shopCursorRow == -1) {
                           shopCursorRow = 1;
                        }
                        shopScroll--;
                        if (shopScroll < 0) {
                           shopScroll = 0;
                           if (shopCategory == 0) {
                              scrollSlots(shopCursorCol == 0 ? PlayerCharacter.weaponCounts : playerState.staffCounts, false);
                           } else if (shopCategory == 1) {
                              scrollSlots(shopCursorCol == 0 ? PlayerCharacter.armorCounts : playerState.clothCounts, false);
                           }
                        }
                        break;
                     }
                     if (Keys.down) {
                        shopCursorRow++;
                        if (shopCursorRow == 3) {
                           shopCursorRow = 0;
                        }
                        shopScroll++;
                        if (shopScroll >= shopItemCount - 1) {
                           shopScroll = shopItemCount - 1;
                           if (shopCategory == 0) {
                              if (shopCursorCol == 0) {
                                 scrollSlots(PlayerCharacter.weaponCounts, true);
                              } else if (shopCursorCol == 1) {
                                 scrollSlots(playerState.staffCounts, true);
                              }
                           } else if (shopCategory == 1) {
                              if (shopCursorCol == 0) {
                                 scrollSlots(PlayerCharacter.armorCounts, true);
                              } else if (shopCursorCol == 1) {
                                 scrollSlots(playerState.clothCounts, true);
                              }
                           }
                        }
                     }
                     break;
                  default:
                     break;
               }
               break;
            case 2:
            case 3:
               if (Keys.left) {
                  shopCursorCol--;
                  if (shopCursorCol == -1) {
                     shopCursorCol = 1;
                  }
                  break;
               }
               if (Keys.right) {
                  shopCursorCol++;
                  if (shopCursorCol >= 2) {
                     shopCursorCol = 0;
                  }
               }
               break;
            default:
               break;
         }
      }
      if (Keys.fire || Keys.rightSoft || Keys.menuOk) {
         Keys.menuOk = false;
         Keys.fire = false;
         Keys.rightSoft = false;
         switch (menuPage) {
            case 0:
               GameView.menuState = menuCursor;
               if (menuCursor == 4) {
                  menuPage = 4;
                  break;
               }
               if (menuCursor != 1 && menuCursor != 2 && menuCursor != 3) {
                  break;
               }
               menuPage = 1;
               shopCursorCol = 0;
               break;
            case 1:
               if (GameView.menuState == 1) {
                  menuPage = 2;
                  break;
               }
               if (GameView.menuState == 2) {
                  if (shopCursorCol == 0) {
                     boolean saved = saveGame();
                     menuPage = 0;
                     shopCursorCol = 0;
                     GameView.menuState = 0;
                     messageText = saved ? "\u4fdd\u5b58\u6210\u529f" : "\u6ca1\u6709\u4fdd\u5b58\u6210\u529f";
                     messageTimer = 2;
                     break;
                  }
                  if (shopCursorCol == 1) {
                     menuPage = 0;
                     shopCursorCol = 0;
                     GameView.menuState = 0;
                     messageText = "\u6ca1\u6709\u4fdd\u5b58\u6210\u529f";
                     messageTimer = 2;
                  }
                  break;
               }
               if (GameView.menuState == 3) {
                  if (shopCursorCol == 0) {
                     MusicPlayer.resumeMusic();
                     break;
                  }
                  if (shopCursorCol == 1) {
                     MusicPlayer.stopMusic();
                  }
               }
               break;
            case 2:
               if (GameView.menuState == 1) {
                  for (int i = 0; i < 3; i++) {
                     shopSlots[i] = -1;
                  }
                  shopScroll = 0;
                  shopItemCount = 0;
                  if (shopCursorCol == 0) {
                     if (shopCategory == 0) {
                        for (int i = 0; i < PlayerCharacter.weaponCounts.length; i++) {
                           if (PlayerCharacter.weaponCounts[i] > 0) {
                              shopSlots[shopItemCount] = i;
                              shopItemCount++;
                              if (shopItemCount >= 3) {
                                 shopItemCount = 3;
                                 break;
                              }
                           }
                        }
                     } else {
                        for (int i = 0; i < PlayerCharacter.armorCounts.length; i++) {
                           if (PlayerCharacter.armorCounts[i] > 0) {
                              shopSlots[shopItemCount] = i;
                              shopItemCount++;
                              if (shopItemCount >= 3) {
                                 shopItemCount = 3;
                                 break;
                              }
                           }
                        }
                     }
                  } else if (shopCategory == 0) {
                     for (int i = 0; i < playerState.staffCounts.length; i++) {
                        if (playerState.staffCounts[i] > 0) {
                           shopSlots[shopItemCount] = i;
                           shopItemCount++;
                           if (shopItemCount >= 3) {
                              shopItemCount = 3;
                              break;
                           }
                        }
                     }
                  } else {
                     for (int i = 0; i < playerState.clothCounts.length; i++) {
                        if (playerState.clothCounts[i] > 0) {
                           shopSlots[shopItemCount] = i;
                           shopItemCount++;
                           if (shopItemCount >= 3) {
                              shopItemCount = 3;
                              break;
                           }
                        }
                     }
                  }
               }
               if (shopSlots[0] >= 0) {
                  menuPage = 3;
               }
               break;
            case 3:
               // equip the selected piece and put the old one back into the bag
               if (shopCursorCol == 0) {
                  if (shopCategory == 0) {
                     if (PlayerCharacter.weaponCounts[shopSlots[shopScroll]] > 0) {
                        PlayerCharacter.weaponCounts[PlayerCharacter.weaponIndex]++;
                        PlayerCharacter.weaponIndex = shopSlots[shopScroll];
                        PlayerCharacter.weaponCounts[shopSlots[shopScroll]]--;
                        shopCursorRow = 0;
                        shopScroll = 0;
                     }
                     break;
                  }
                  if (PlayerCharacter.armorCounts[shopSlots[shopScroll]] > 0) {
                     PlayerCharacter.armorCounts[PlayerCharacter.armorIndex]++;
                     PlayerCharacter.armorIndex = shopSlots[shopScroll];
                     PlayerCharacter.armorCounts[shopSlots[shopScroll]]--;
                     shopCursorRow = 0;
                     shopScroll = 0;
                  }
                  break;
               }
               if (shopCategory == 0) {
                  if (playerState.staffCounts[shopSlots[shopScroll]] > 0) {
                     playerState.staffCounts[PlayerCharacter.staffIndex]++;
                     PlayerCharacter.staffIndex = shopSlots[shopScroll];
                     playerState.staffCounts[shopSlots[shopScroll]]--;
                     shopCursorRow = 0;
                     shopScroll = 0;
                  }
                  break;
               }
               if (playerState.clothCounts[shopSlots[shopScroll]] > 0) {
                  playerState.clothCounts[PlayerCharacter.clothIndex]++;
                  PlayerCharacter.clothIndex = shopSlots[shopScroll];
                  playerState.clothCounts[shopSlots[shopScroll]]--;
                  shopCursorRow = 0;
                  shopScroll = 0;
               }
               break;
            default:
               break;
         }
         switch (menuCursor) {
            case 0:
               shopImage = null;
               menuPage = 0;
               shopCursorCol = 0;
               blinkTimer = 0;
               itemListOpen = false;
               GameView.menuState = 0;
               MenuCanvas.scrollS = 0;
               screenState = 8;
               break;
            case 5: {
               shopImage = null;
               menuPage = 0;
               shopCursorCol = 0;
               blinkTimer = 0;
               itemListOpen = false;
               GameView.menuState = 0;
               MenuCanvas.scrollS = 0;
               screenState = 0;
               gameState = 0;
               GameView.level = 0;
               PlayerCharacter.experience = 0;
               for (int i = 0; i < 12; i++) {
                  PlayerCharacter.inventory[i] = 0;
               }
               PlayerCharacter.inventory[4] = 1;
               PlayerCharacter.inventory[5] = 1;
               canvas.sceneManager.startLoad(this, canvas.gameScene, false);
               return;
            }
            default:
               break;
         }
      }
      if (menuCursor == 4) {
         if (Keys.up) {
            MenuCanvas.scrollS--;
         } else if (Keys.down) {
            MenuCanvas.scrollS++;
         }
      }
      if (Keys.leftSoft || Keys.menuBack) {
         Keys.menuBack = false;
         switch (menuPage) {
            case 1:
               menuPage = 0;
               shopCursorCol = 0;
               GameView.menuState = 0;
               break;
            case 2:
               menuPage = 1;
               GameView.menuState = 1;
               break;
            case 3:
               menuPage = 2;
               break;
            case 4:
               menuPage = 0;
               GameView.menuState = 0;
               break;
            default:
               break;
         }
      }
      if (shopCursorCol == 0) {
         if (shopCategory == 0) {
            if (menuCursor == 1) {
               canvas.drawMenuScreen(ResourceTable.panel, ResourceTable.menuFrame, ResourceTable.pointer, ResourceTable.picture, menuPage, menuCursor + 1,
                     shopCursorCol, PlayerCharacter.weaponCounts, PlayerCharacter.weaponNames, playerState.weaponPowers, shopSlots,
                     shopCategory, shopItemCount, shopScroll, "\u653b +");
            } else {
               canvas.drawMenuScreen(ResourceTable.panel, ResourceTable.menuFrame, ResourceTable.pointer, ResourceTable.picture, menuPage, menuCursor,
                     shopCursorCol, PlayerCharacter.weaponCounts, PlayerCharacter.weaponNames, playerState.weaponPowers, shopSlots,
                     shopCategory, shopItemCount, shopScroll, "\u653b +");
            }
         } else if (menuCursor == 1) {
            canvas.drawMenuScreen(ResourceTable.panel, ResourceTable.menuFrame, ResourceTable.pointer, ResourceTable.picture, menuPage, menuCursor + 1,
                  shopCursorCol, PlayerCharacter.armorCounts, PlayerCharacter.armorNames, playerState.armorDefenses, shopSlots,
                  shopCategory, shopItemCount, shopScroll, "\u9632 +");
         } else {
            canvas.drawMenuScreen(ResourceTable.panel, ResourceTable.menuFrame, ResourceTable.pointer, ResourceTable.picture, menuPage, menuCursor,
                  shopCursorCol, PlayerCharacter.armorCounts, PlayerCharacter.armorNames, playerState.armorDefenses, shopSlots,
                  shopCategory, shopItemCount, shopScroll, "\u9632 +");
         }
      } else if (shopCategory == 0) {
         if (menuCursor == 1) {
            canvas.drawMenuScreen(ResourceTable.panel, ResourceTable.menuFrame, ResourceTable.pointer, ResourceTable.picture, menuPage, menuCursor + 1,
                  shopCursorCol, playerState.staffCounts, PlayerCharacter.staffNames,
                  playerState.staffPowers, shopSlots, shopCategory, shopItemCount, shopScroll, "\u653b +");
         } else {
            canvas.drawMenuScreen(ResourceTable.panel, ResourceTable.menuFrame, ResourceTable.pointer, ResourceTable.picture, menuPage, menuCursor,
                  shopCursorCol, playerState.staffCounts, PlayerCharacter.staffNames,
                  playerState.staffPowers, shopSlots, shopCategory, shopItemCount, shopScroll, "\u653b +");
         }
      } else if (menuCursor == 1) {
         canvas.drawMenuScreen(ResourceTable.panel, ResourceTable.menuFrame, ResourceTable.pointer, ResourceTable.picture, menuPage, menuCursor + 1,
               shopCursorCol, playerState.clothCounts, PlayerCharacter.clothNames, playerState.clothDefenses,
               shopSlots, shopCategory, shopItemCount, shopScroll, "\u9632 +");
      } else {
         canvas.drawMenuScreen(ResourceTable.panel, ResourceTable.menuFrame, ResourceTable.pointer, ResourceTable.picture, menuPage, menuCursor,
               shopCursorCol, playerState.clothCounts, PlayerCharacter.clothNames, playerState.clothDefenses,
               shopSlots, shopCategory, shopItemCount, shopScroll, "\u9632 +");
      }
      if (menuPage == 2) {
         canvas.graphics.setColor(255, 0, 0);
         if (shopCursorCol == 0) {
            canvas.graphics.drawString(PlayerCharacter.weaponNames[PlayerCharacter.weaponIndex], 90, 175, 20);
            canvas.graphics.drawString(PlayerCharacter.armorNames[PlayerCharacter.armorIndex], 90, 195, 20);
         } else if (shopCursorCol == 1 && PlayerCharacter.hasPartner) {
            canvas.graphics.drawString(PlayerCharacter.staffNames[PlayerCharacter.staffIndex], 90, 175, 20);
            canvas.graphics.drawString(PlayerCharacter.clothNames[PlayerCharacter.clothIndex], 90, 195, 20);
         }
      }
      if (Keys.menuItem0) {
         Keys.menuItem0 = false;
         menuCursor = 0;
         return;
      }
      if (Keys.menuItem1) {
         Keys.menuItem1 = false;
         menuCursor = 1;
         return;
      }
      if (Keys.menuItem2) {
         Keys.menuItem2 = false;
         menuCursor = 2;
         return;
      }
      if (Keys.menuItem3) {
         Keys.menuItem3 = false;
         menuCursor = 3;
         return;
      }
      if (Keys.menuItem4) {
         Keys.menuItem4 = false;
         menuCursor = 4;
         return;
      }
      if (Keys.menuItem5) {
         Keys.menuItem5 = false;
         menuCursor = 5;
      }
   }

   // shifts the three visible equipment slots to the next or previous owned piece
   private void scrollSlots(int[] counts, boolean down) {
      if (shopItemCount != 3) {
         return;
      }
      if (down) {
         for (int i = shopSlots[2] + 1; i < counts.length; i++) {
            if (counts[i] > 0) {
               shopSlots[0] = shopSlots[1];
               shopSlots[1] = shopSlots[2];
               shopSlots[2] = i;
               return;
            }
         }
         return;
      }
      for (int i = shopSlots[0] - 1; i >= 0; i--) {
         if (counts[i] > 0) {
            shopSlots[2] = shopSlots[1];
            shopSlots[1] = shopSlots[0];
            shopSlots[0] = i;
            return;
         }
      }
   }

   private void loadMenuSprites() {
      shopSprites = new Sprite[3];
      for (int i = 0; i < 3; i++) {
         shopSprites[i] = new Sprite();
      }
      shopSprites[0].load("/res/font1.png");
      shopSprites[1].load("/res/menu_zhishi.png");
      shopSprites[2].load("/res/weapon.png");
      ResourceTable.panel = shopSprites[0];
      ResourceTable.pointer = shopSprites[1];
      ResourceTable.picture = shopSprites[2];
      try {
         shopImage = Image.createImage("/res/menu.png");
      } catch (IOException e) {
         // the menu background stays null when it cannot be loaded
      }
   }

   private void drawHud() {
      switch (overlayType) {
         case 0:
            canvas.drawSpriteRegion(0, 4, ResourceTable.face.width, ResourceTable.face.height / 5, 0, 0, ResourceTable.face, true);
            break;
         case 1:
            canvas.drawSpriteRegion(0, 4, ResourceTable.face.width, ResourceTable.face.height / 5, 0, ResourceTable.face.height / 5, ResourceTable.face,
                  true);
            break;
         case 2:
            canvas.drawSpriteRegion(0, 4, ResourceTable.face.width, ResourceTable.face.height / 5, 0, ResourceTable.face.height / 5 * 2,
                  ResourceTable.face, true);
            break;
         case 3:
            canvas.drawSpriteRegion(0, 4, ResourceTable.face.width, ResourceTable.face.height / 5, 0, ResourceTable.face.height / 5 * 3,
                  ResourceTable.face, true);
            break;
         default:
            break;
      }
      canvas.drawNumber(ResourceTable.face.width + 5, 4, PlayerCharacter.displayedHp, ResourceTable.digits, 0);
      canvas.graphics.setColor(0, 0, 0);
      canvas.graphics.drawString("/", ResourceTable.face.width + 6 + String.valueOf(PlayerCharacter.displayedHp).length() * 8, 2, 20);
      canvas.drawNumber(ResourceTable.face.width + 12 + String.valueOf(PlayerCharacter.displayedHp).length() * 8, 4,
            PlayerCharacter.levelHpTable[GameView.level], ResourceTable.digits, 0);
      canvas.graphics.setColor(0, 0, 0);
      canvas.drawLabelValue(34, 15, "L V : ", GameView.level + 1);
      canvas.drawLabelValue(36, 15, "L V : ", GameView.level + 1);
      canvas.drawLabelValue(35, 14, "L V : ", GameView.level + 1);
      canvas.drawLabelValue(35, 16, "L V : ", GameView.level + 1);
      canvas.graphics.setColor(255, 255, 255);
      canvas.drawLabelValue(35, 15, "L V : ", GameView.level + 1);
      canvas.drawHealthBar(35, 18, morale);
      if (stageIndex == 4 && actionDone) {
         return;
      }
      if (PlayerCharacter.hasPartner && stageIndex > 3) {
         canvas.drawSpriteRegion(Stage.screenWidth - 90, 4, ResourceTable.face.width, ResourceTable.face.height / 5, 0,
               ResourceTable.face.height / 5 * 4, ResourceTable.face, true);
         canvas.drawNumber(Stage.screenWidth - 56, 4, PlayerCharacter.hp, ResourceTable.digits, 0);
         canvas.graphics.setColor(0, 0, 0);
         canvas.graphics.drawString("/", Stage.screenWidth - 56 + String.valueOf(PlayerCharacter.hp).length() * 8, 2,
               20);
         canvas.drawNumber(Stage.screenWidth - 56 + String.valueOf(PlayerCharacter.hp).length() * 8 + 6, 4,
               PlayerCharacter.levelMpTable[GameView.level], ResourceTable.digits, 0);
         canvas.graphics.setColor(0, 0, 0);
         canvas.drawLabelValue(Stage.screenWidth - 56 - 1, 15, "L V : ", GameView.level + 1);
         canvas.drawLabelValue(Stage.screenWidth - 56 + 1, 15, "L V : ", GameView.level + 1);
         canvas.drawLabelValue(Stage.screenWidth - 56, 14, "L V : ", GameView.level + 1);
         canvas.drawLabelValue(Stage.screenWidth - 56, 16, "L V : ", GameView.level + 1);
         canvas.graphics.setColor(255, 255, 255);
         canvas.drawLabelValue(Stage.screenWidth - 56, 15, "L V : ", GameView.level + 1);
         canvas.graphics.setColor(0, 0, 0);
         canvas.graphics.drawString(new StringBuffer("MP: ").append(String.valueOf(PlayerCharacter.attack)).toString(),
               Stage.screenWidth - 56 - 1, 26, 20);
         canvas.graphics.drawString(new StringBuffer("MP: ").append(String.valueOf(PlayerCharacter.attack)).toString(),
               Stage.screenWidth - 56 + 1, 26, 20);
         canvas.graphics.drawString(new StringBuffer("MP: ").append(String.valueOf(PlayerCharacter.attack)).toString(),
               Stage.screenWidth - 56, 25, 20);
         canvas.graphics.drawString(new StringBuffer("MP: ").append(String.valueOf(PlayerCharacter.attack)).toString(),
               Stage.screenWidth - 56, 27, 20);
         canvas.graphics.setColor(255, 255, 255);
         canvas.graphics.drawString(new StringBuffer("MP: ").append(String.valueOf(PlayerCharacter.attack)).toString(),
               Stage.screenWidth - 56, 26, 20);
      }
   }

   private void drawMapOverlay() {
      tileMap.drawOverlay(cameraTileX, cameraTileY, pixelOffsetX, pixelOffsetY);
   }

   private static void setCamera(int tileX, int tileY, int offsetX, int offsetY) {
      cameraTileX = tileX;
      cameraTileY = tileY;
      pixelOffsetX = offsetX;
      pixelOffsetY = offsetY;
   }

   private void drawMap() {
      tileMap.drawMap(cameraTileX, cameraTileY, pixelOffsetX, pixelOffsetY);
   }

   private void drawEmoteFrame(int x, int y, int frame) {
      if (frame % 2 == 0) {
         canvas.drawSpriteRegion(x, y, 30, 39, 45, 0, ResourceTable.emotes, true);
         return;
      }
      canvas.drawSpriteRegion(x, y, 23, 42, 46, 42, ResourceTable.playerWalk, true);
   }

   public static void addGold(int amount) {
      PlayerCharacter.gold += amount;
   }

   public final boolean addExperience(int amount) {
      PlayerCharacter.experience += amount;
      if (GameView.level < playerState.expThresholds.length && PlayerCharacter.experience > playerState.expThresholds[GameView.level]) {
         gameState = 9;
         return true;
      }
      return false;
   }

   // the player is the target unless the partner has joined and has more hp
   public static boolean targetsPlayer() {
      if (stageIndex >= 4 && PlayerCharacter.hasPartner) {
         if (PlayerCharacter.displayedHp >= PlayerCharacter.hp) {
            return true;
         }
         return false;
      }
      return true;
   }

   private static boolean saveGame() {
      return SaveStore.saveString("jian", SaveStore.buildStateString(GameView.level, stageIndex, PlayerCharacter.displayedHp, PlayerCharacter.experience,
            PlayerCharacter.posX, PlayerCharacter.posY, cameraTileX, cameraTileY, pixelOffsetX, pixelOffsetY, PlayerCharacter.hp,
            PlayerCharacter.attack, PlayerCharacter.hasPartner, PlayerCharacter.inventory, PlayerCharacter.learnedSpells, stageCleared));
   }
}
