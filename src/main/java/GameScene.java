import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields here are set once per class load, not per instance. A new GameScene starts with
 * whatever values they hold; onEnter clears only the cast and boss flags through resetFlags, and
 * gameMode 2 clears the script counters at each stage load.
 */
public final class GameScene extends BaseScene {
    /**
     * One flag per stage index 0 to 43, matching the length of the per-stage tables. A true entry
     * makes triggerDialog ignore that stage's dialogs, makes updateState drop straight back to
     * free play, and stops the fire key in update from opening the gate spell picker. It is set
     * when a gate unlock flash finishes and, when a save is loaded, for every stage up to and
     * including the saved one.
     */
    public static boolean[] levelDone = new boolean[44];
    /**
     * Value shown by drawMorale in the status bar. canUseSpecial compares it with a level
     * threshold: 4 up to level index 4 and 5 above. It is set to 0 once a special move resolves in
     * subMode 4, and nothing in this class raises it.
     */
    public static int attackBonus = 4;
    /**
     * Bottom-most tile row the camera can start on, mapHeight minus viewRows. onEnter computes it
     * from the map loaded at that moment and hands it to setCamera as the first vertical tile
     * offset.
     */
    public static int scrollMaxY;
    public static int scrollX;
    /**
     * Camera position shared with the tile map and the player. tileOffsetX and tileOffsetY count
     * whole 16-pixel tiles, and pixelOffsetX and pixelOffsetY add a sub-tile shift. Scripts turn a
     * map cell into a screen position as pixelOffset + (cell - tileOffset) * 16; for example,
     * column 28 with tileOffsetX 22 and pixelOffsetX 0 lands at x 96.
     */
    public static int pixelOffsetX;
    public static int pixelOffsetY;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public TileMap tileMap;
    public PlayerCharacter player;
    public BattleScreen battleScreen;
    /**
     * Five dialog key tables, one per trigger number 0 to 4, each with one entry per stage.
     * triggerDialog reads table[trigger][stage] and passes it to tileMap.loadStrings, and -1 means
     * that trigger has no dialog on that stage. For stage 1, trigger 0 finds -1, while triggers 1,
     * 2 and 3 open keys 1, 2 and 3.
     */
    public int[] keyTableA;
    public int[] keyTableB;
    public int[] keyTableC;
    public int[] keyTableD;
    public int[] keyTableE;
    /**
     * Becomes true when a dialog opens, because triggerDialog copies openDialog's result into it.
     * Stage scripts treat it as text still running and move on only once it reads false. In this
     * class it is cleared only by the stage-load reset in gameMode 2 and at the end of stage 15's
     * script, and the stage 2 and stage 18 scripts set it directly.
     */
    public static boolean pendingAction = false;
    /**
     * While true, update draws the border bar and advances the typewriter over messages at (20,
     * 183) every frame. Scripts also set it to hold a line on screen and clear it to let the next
     * line through.
     */
    public static boolean waitFlag = false;
    /**
     * Dialog lines loaded for the current trigger; openDialog replaces them each time a dialog
     * opens.
     */
    public String[] messages;
    /**
     * Current stage index, 0 to 43, the key into every per-stage table here. A stage change is
     * requested by writing the new index and setting gameMode to 2. onEnter restores it from a
     * save as one less than the stored field.
     */
    public static int stage = 0;
    /**
     * Per-stage index into mapIdTable, so several stages share one map: stages 1 and 17 both
     * resolve to map 1, and stages 13, 14 and 31 all resolve to map 2. enterStage loads
     * mapIdTable[stageMapTable[stage]].
     */
    public static final int[] stageMapTable;
    /**
     * Identity mapping from 0 to 20, so the map id always equals the value taken from
     * stageMapTable.
     */
    public static final int[] mapIdTable;
    /**
     * Copy of stageLayerTable[stage], made by loadStageConfig at every stage entry. A value above
     * 0 lets drawActor draw the three enemy slots. The fire-key gate check in update requires a
     * value below 1, and the scripts for stages 10 and 25 and the level-up return in subMode 10
     * also test it.
     */
    public static int stageDifficulty;
    /**
     * Per-stage source for stageDifficulty: -1 marks stages whose enemy slots are never drawn, and
     * 1 to 4 marks stages whose enemy slots are drawn.
     */
    public int[] stageLayerTable;
    /**
     * Per-stage enemy set for loadEnemySprites. -1 loads no enemy sheets; -2 to -5 select boss
     * types 0 to 3, used on stages 10, 25, 32 and 43; and 0 to 14 pick one of the two-entry spawn
     * lists tileSetE to tileSetS.
     */
    public int[] stageEnemyTypes;
    /**
     * Two-entry spawn lists copied into battleScreen.spawnPoints. Sets E to S hold enemy sheet
     * numbers 0 to 4 understood by loadEnemySprites, and a -1 second entry loads nothing for that
     * slot. Sets T to W are chosen only for bosses, whose sheets are picked by bossType instead.
     */
    public final int[] tileSetE;
    public final int[] tileSetF;
    public final int[] tileSetG;
    public final int[] tileSetH;
    public final int[] tileSetI;
    public final int[] tileSetJ;
    public final int[] tileSetK;
    public final int[] tileSetL;
    public final int[] tileSetM;
    public final int[] tileSetN;
    public final int[] tileSetO;
    public final int[] tileSetP;
    public final int[] tileSetQ;
    public final int[] tileSetR;
    public final int[] tileSetS;
    public final int[] tileSetT;
    public final int[] tileSetU;
    public final int[] tileSetV;
    public final int[] tileSetW;
    /**
     * Per-stage map sheet type 0 to 3, read by loadMapImage and reloadMapImage. The type also
     * fixes the tiles per sheet row (9, 8, 9 or 10), the music track and which terrain frame set
     * the player uses.
     */
    public static int[] mapTypeTable;
    /**
     * Step counter for the multi-step scripts of stages 0, 10, 13, 17, 18 and 26; reset to 0
     * whenever a stage loads.
     */
    public int phase;
    /**
     * Dialog line numbers at which a script advances its phase: phaseTriggers for stage 0, B for
     * stage 10, C for stage 13, D for stage 17 and E for part 2 of stage 26. When
     * gameView.lineIndex equals the entry for the current phase, the script usually bumps
     * lineIndex past it as it moves on, so each trigger fires only once.
     */
    public int[] phaseTriggers;
    public int[] phaseTriggersB;
    public int[] phaseTriggersC;
    public int[] phaseTriggersD;
    public int[] phaseTriggersE;
    /**
     * Walk-cycle frame for script sprites. Most scripts step it 1, 2, 1, 2, so frame 0 stays the
     * standing pose.
     */
    public int animFrame;
    /**
     * Marks that the current phase's one-time work is done; reset on each phase change and at
     * stage load.
     */
    public boolean phaseDone;
    /**
     * Horizontal distance in pixels that a script NPC has travelled from its start, grown or
     * shrunk in steps of 4 or 5.
     */
    public int offsetShake;
    /**
     * Frame counter for the blinking in the stage 2 script and the flashing in the stage 7 script;
     * reset at stage load.
     */
    public int hitCount;
    /**
     * Static script latch whose meaning depends on the stage; cleared at stage load.
     */
    public static boolean entryDone;
    /**
     * Frames of the blank screen in stage 0's phase 4.
     */
    public int waitCounter;
    /**
     * Set by openDialog. Scripts test inputEnabled && !pendingAction to see that an opened dialog
     * has run out. After any frame in which it is false, subMode 1 drops back to free play, except
     * on stages 2, 18 and 26.
     */
    public static boolean inputEnabled;
    /**
     * Frame or pixel counter for several scripts; reset at stage load.
     */
    public int timer;
    /**
     * Offsets of the script NPC for stages 18, 25 and 26. They are not reset at stage load,
     * although setPlayerPosition seeds them for stage 26.
     */
    public int moveY;
    public int moveX;
    /**
     * Four-step walk frame for the stage 18, 25 and 26 scripts; frames 0 to 3 map to sheet columns
     * 0, 29, 58 and 0.
     */
    public int frameIndex;
    /**
     * Lets stage 18's NPC queue its dialog only once after it lands.
     */
    public boolean spawned;
    /**
     * Selects which of the three parts of stage 26's script runs; this class only initialises it.
     */
    public static int subState;
    /**
     * Stage NPC sheets filled by loadStageSprites; released and nulled by releaseSprites.
     */
    public ImageFrame[] spriteArray;
    /**
     * Enemy sheets per spawn slot (idle, attack, fall and bullet), filled by loadEnemySprites. For
     * bosses only idleSprites and bulletSprites are filled, with one sheet each, and startAttack
     * swaps bulletSprites[0] for each attack phase.
     */
    public ImageFrame[] idleSprites;
    public ImageFrame[] attackSprites;
    public ImageFrame[] fallSprites;
    public ImageFrame[] bulletSprites;
    /**
     * Map tile sheet for the current stage, also published as Images.mapImage.
     */
    public ImageFrame mapImage;
    /**
     * Chooses the alternate start for stages 5, 11, 26 and 27 in setPlayerPosition; not set in
     * this class.
     */
    public static boolean reverseEntry;
    /**
     * Top-level mode for update: 0 play, 1 pause menu, 2 stage loading, 3 quit, 4 open the menu, 5
     * open the shop, 6 shop, 7 death screen, 8 leave the shop or menu, 9 notice followed by quit.
     */
    public static int gameMode;
    /**
     * True while a gate unlock flash plays in subMode 2. When gameView.playFlash reports the flash
     * done, the stage is marked done, tileMap.removeBarrier runs and play resumes.
     */
    public static boolean unlockAnimActive;
    /**
     * Spell flags. magicActive is true while a spell is being targeted or shown. magicDone is set
     * outside this class when the effect finishes, so that subMode 4 can apply it. magicReady is
     * set by handleSelect once any target is confirmed, and while it is true subMode 4 draws no
     * map under the close-up.
     */
    public static boolean magicActive;
    public static boolean magicDone;
    public static boolean magicReady;
    /**
     * True while a confirmed item plays its effect in subModes 2 and 4.
     */
    public boolean itemInUse;
    /**
     * Special move flags, mirroring the spell flags; specialDone is set outside this class.
     */
    public static boolean specialActive;
    public static boolean specialDone;
    /**
     * Current boss attack: -1 for none, 0 for the basic attack and higher values for the special
     * attacks. Together with GameView.bossType it indexes attackDamageTable and selects the sheet
     * in startAttack.
     */
    public static int bossAttackPhase;
    /**
     * Set by stage 0's script to request a pass through gameMode 2 at the end of the current
     * frame.
     */
    public boolean levelExitFlag;
    /**
     * Dialog trigger 0 to 4 queued by a script, where -1 means nothing is queued. update passes it
     * to triggerDialog after each play frame, and triggerDialog resets it to -1 only after it
     * opens a dialog.
     */
    public static int queuedAction;
    /**
     * Blanks the screen after the script has drawn; used by stage 0's phase 4.
     */
    public boolean flashActive;
    /**
     * Frame counter for item effects in subMode 4.
     */
    public int castFrame;
    /**
     * Sub-state for gameMode 0: 0 free movement, 1 scripted event, 2 picker and target selection,
     * 3 cast intro, 4 effect resolution, 5 cleanup, 6 to 8 boss attack, 9 to 11 level-up, and 14
     * an immediate return to 0.
     */
    public static int subMode;
    /**
     * Header text for the pause menu and pickers. In gameMode 1 it is drawn while messageTimer is
     * 0 or more; setting messageTimer to 2 keeps it on screen for three frames (2, 1 and 0).
     */
    public String message;
    public int messageTimer;
    /**
     * Counts the frames of the cast intro in subMode 3: frame 1 loads the effect sheet and frame 8
     * moves on to subMode 4.
     */
    public int animTick;
    /**
     * True when the spell picker was opened by the fire key at a gate on stages 34 to 38.
     * Confirming then tests the chosen spell against the gate instead of picking a target.
     */
    public boolean targetingMode;
    /**
     * Set while loading stages 7, 12, 15, 22, 28, 31, 34 and 38. The first free-movement frame
     * afterwards calls saveGame and clears it.
     */
    public boolean autoSavePending;
    public String loadingText;
    /**
     * Frame count of the loading screen in gameModes 2 and 8.
     */
    public int loadingTick;
    public int noticeTick;
    /**
     * Advanced once per update and wrapped from 51 back to 0.
     */
    public static int frameCounter;
    /**
     * Boss damage indexed by 2 * bossType + attackPhase: boss 0 phase 1 reads index 1, which is
     * 78, and boss 3 phase 2 reads index 8, which is 214. In startAttack only boss 3 has a phase
     * 2.
     */
    public int[] attackDamageTable;
    /**
     * Set outside this class to mark which hero a boss attack hits; applyBossAttack consumes one
     * flag per call, checking the hero first.
     */
    public static boolean heroHitPending;
    public static boolean allyHitPending;
    public ImageFrame levelUpSprite;
    public ImageFrame effectSprite;
    /**
     * Frames spent on the death screen in gameMode 7.
     */
    public int deathTimer;
    /**
     * 0 selects the item shop in gameMode 6 and any other value the equipment shop;
     * loadShopSprites loads one of two pictures for types 0 and 1.
     */
    public static int shopType;
    /**
     * Shop depth: 0 is the top row, 1 a category or sell list, and 2 the equipment buy list.
     */
    public int shopMenuState;
    /**
     * Top-row choice from 1 to 3, wrapping at both ends: 1 buys, 2 sells from what the player
     * owns, and 3 leaves.
     */
    public int shopCursor;
    /**
     * In the equipment shop, the category 0 to 3: hero weapons, hero armour, ally weapons and ally
     * armour. In the item shop, the top row of the two-row buy or sell window.
     */
    public int shopCursorB;
    /**
     * Top row of the two-row window in the equipment lists. shopSubIndex, 0 or 1, says which row
     * the cursor is on, so the chosen entry is shopPage + shopSubIndex.
     */
    public int shopPage;
    public int shopSubIndex;
    /**
     * Ids listed in a sell list or a picker, built by collectPositive or collectEquipment.
     */
    public int[] shopItems;
    public int itemCount;
    /**
     * Ids shown in the two visible rows, or a single element when only one entry exists.
     */
    public int[] selectedItems;
    /**
     * Result of the last equipment purchase attempt: -1 none, 0 bought, 1 not enough gold. While
     * it is not -1, the buy list ignores input for 11 frames.
     */
    public int purchaseResult;
    public int purchaseTimer;
    /**
     * While above 0 the shop shows its success header and ignores input; starting from 5, the
     * header is drawn on five frames.
     */
    public int purchaseMsgTimer;
    /**
     * Cursor position used by findTarget, not the slot itself. After a forward enemy pick it holds
     * the slot plus 1, and the hero and ally store 3 and 4, swapped relative to their slots.
     */
    public int targetIndex;
    /**
     * Chosen target: slots 0 to 2 are enemies, 3 the ally and 4 the hero. targetX and targetY hold
     * its screen position for the cursor and the effects.
     */
    public int targetSlot;
    public int targetX;
    public int targetY;
    /**
     * True while a reward header is shown; the next key press only clears it.
     */
    public boolean rewardShown;
    public int rewardIndex;
    public String rewardText;
    /**
     * Picker descriptions for spells 0 to 4, indexed by spell id.
     */
    public String[] spellDescriptions;
    /**
     * Actor ids in drawing order: 0 the hero, 1 the ally, 2 and up the enemy slots, re-sorted by
     * foot position every frame.
     */
    public int[] drawOrder;
    /**
     * Pause menu top row, 0 to 5; entry 2 is skipped when moving.
     */
    public int menuCursor;
    public int itemCursor;
    public int gridCount;
    public int gridCursor;
    /**
     * In the pause menu, the hero or the ally (0 or 1) on the equipment pages, or one of the two
     * answers on the save and sound pages.
     */
    public int subCursor;
    /**
     * On the equipment page, 0 is the weapon column and 1 the armour column.
     */
    public int columnCursor;
    public int rowCursor;
    public int blinkPhase;
    public boolean itemPickerOpen;
    public boolean itemUsePending;
    public boolean blinkActive;
    /**
     * Up to three equipment ids shown in the equip grid, with -1 for an empty slot; gridCount
     * counts the filled slots and gridCursor selects one of them.
     */
    public int[] gridSlots;
    /**
     * Pause menu depth: 0 top row, 1 page, 2 weapon or armour column, 3 equip grid, 4 the page
     * opened by entry 4.
     */
    public int menuLevel;
    public ImageFrame[] shopSprites;
    /**
     * Row 0 to 3 of the HUD sheet drawn behind the hero's numbers; scripts switch it to 2 or 3
     * during events and back to 0 afterwards.
     */
    public int hudIconState;

    static {
        stageMapTable = new int[]{0, 1, 2, 3, 4, 5, 0, 6, 7, 8, 9, 8, 7, 2, 2, 10, 5, 1, 11, 12, 13, 13, 12, 14, 11, 11,
                15, 0, 16, 17, 3, 2, 18, 11, 12, 13, 13, 12, 13, 11, 14, 11, 19, 13};
        mapIdTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
        mapTypeTable = new int[]{0, 0, 0, 0, 2, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 2, 0, 0,
                0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
        // These static flags are set here only when the class loads; gameMode 2 and the three
        // return-to-title blocks clear the script ones again by hand.
        entryDone = false;
        inputEnabled = false;
        subState = 0;
        reverseEntry = false;
        gameMode = 0;
        unlockAnimActive = false;
        magicActive = false;
        magicDone = false;
        magicReady = false;
        specialActive = false;
        specialDone = false;
        bossAttackPhase = -1;
        queuedAction = -1;
        subMode = 0;
        frameCounter = 0;
        heroHitPending = false;
        allyHitPending = false;
        shopType = 0;
    }

    /**
     * Fills the per-instance lookup tables and queues sixteen resource paths on resourceList,
     * which is declared outside this class. The sprites each stage needs are loaded later, by
     * enterStage.
     */
    public GameScene() {
        keyTableA = new int[]{0, -1, 4, 5, 6, -1, -1, -1, -1, -1, 8, -1, -1, 10, 11, 12, -1, 13, 14, -1, -1, -1, -1,
                -1, -1, 16, 18, -1, -1, -1, -1, -1, 22, 24, -1, -1, -1, -1, -1, -1, -1, -1, 25, -1};
        keyTableB = new int[]{-1, 1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 22, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        keyTableC = new int[]{-1, 2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        keyTableD = new int[]{-1, 3, -1, -1, -1, -1, -1, 7, -1, -1, 9, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
                -1, -1, -1, 17, 20, -1, -1, -1, -1, -1, 23, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 26};
        keyTableE = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 15, -1, -1, -1,
                -1, -1, -1, -1, 19, -1, -1, 21, -1, -1, -1, -1, 24, -1, -1, -1, -1, -1, -1, 25, -1, -1};
        stageLayerTable = new int[]{-1, 2, 3, -1, -1, 3, 3, 3, 3, 3, 1, 3, 3, -1, 3, 2, 3, -1, -1, 3, 3, 3, 3, 2, 2,
                1, -1, 3, 3, 3, 2, 3, 1, -1, 3, 3, 3, 3, 3, 2, 2, -1, 1, 4};
        stageEnemyTypes = new int[]{-1, 10, 2, -1, -1, 0, 0, 0, 7, 7, -2, 7, 7, -1, 0, 0, 0, -1, -1, 2, 2, 2, 2, 2,
                2, -3, -1, 2, 2, 2, 2, 2, -4, -1, 3, 3, 3, 3, 3, 3, 3, -1, -1, -5, 3};
        tileSetE = new int[]{0, 1};
        tileSetF = new int[]{0, 2};
        tileSetG = new int[]{0, 3};
        tileSetH = new int[]{0, 4};
        tileSetI = new int[]{1, 2};
        tileSetJ = new int[]{1, 3};
        tileSetK = new int[]{1, 4};
        tileSetL = new int[]{2, 3};
        tileSetM = new int[]{2, 4};
        tileSetN = new int[]{3, 4};
        tileSetO = new int[]{0, -1};
        tileSetP = new int[]{1, -1};
        tileSetQ = new int[]{2, -1};
        tileSetR = new int[]{3, -1};
        tileSetS = new int[]{4, -1};
        tileSetT = new int[]{5, -1};
        tileSetU = new int[]{6, -1};
        tileSetV = new int[]{7, -1};
        tileSetW = new int[]{8, -1};
        phase = 0;
        phaseTriggers = new int[]{10, 14, 17, 24};
        phaseTriggersB = new int[]{2, 13};
        phaseTriggersC = new int[]{9, 12};
        phaseTriggersD = new int[]{5, 11};
        phaseTriggersE = new int[]{82, 112};
        phaseDone = false;
        offsetShake = 0;
        hitCount = 0;
        waitCounter = 0;
        timer = 0;
        moveY = 0;
        moveX = 0;
        frameIndex = 0;
        spawned = false;
        spriteArray = null;
        idleSprites = null;
        attackSprites = null;
        fallSprites = null;
        bulletSprites = null;
        mapImage = null;
        itemInUse = false;
        levelExitFlag = false;
        flashActive = false;
        castFrame = 0;
        message = null;
        messageTimer = -1;
        animTick = 0;
        targetingMode = false;
        autoSavePending = false;
        loadingTick = 0;
        noticeTick = 0;
        attackDamageTable = new int[]{58, 78, 100, 164, 136, 161, 160, 182, 214};
        deathTimer = 0;
        shopMenuState = 0;
        shopCursor = 1;
        shopCursorB = 0;
        shopPage = 0;
        shopSubIndex = 0;
        shopItems = null;
        selectedItems = new int[2];
        purchaseResult = -1;
        purchaseTimer = 0;
        purchaseMsgTimer = -1;
        targetIndex = 0;
        targetSlot = 0;
        rewardShown = false;
        rewardIndex = -1;
        rewardText = null;
        spellDescriptions = new String[]{"\u91d1:\u964d\u4f4e\u9632\u5fa1\u529b ", "\u6728:\u964d\u4f4e\u653b\u51fb\u529b ",
                "\u6c34:\u95ea\u7535\u653b\u51fb ", "\u706b:\u706b\u67f1\u653b\u51fb ",
                "\u571f:\u788e\u77f3\u653b\u51fb "};
        drawOrder = null;
        menuCursor = 0;
        itemCursor = 0;
        gridCount = 0;
        gridCursor = 0;
        subCursor = 0;
        columnCursor = 0;
        rowCursor = 0;
        blinkPhase = 0;
        itemPickerOpen = false;
        itemUsePending = false;
        blinkActive = false;
        // -1 marks an empty grid slot; the menu opens the grid only when slot 0 is filled.
        gridSlots = new int[]{-1, -1, -1};
        menuLevel = 0;
        hudIconState = 0;
        resourceList = new Vector<>();
        new Random();
        resourceList.addElement("/res/player_face.png");
        resourceList.addElement("/res/player_walk.png");
        resourceList.addElement("/res/player_guard_walk.png");
        resourceList.addElement("/res/player_attack.png");
        resourceList.addElement("/res/enemy_disappear.png");
        resourceList.addElement("/res/player_hit.png");
        resourceList.addElement("/res/ling_walk.png");
        resourceList.addElement("/res/ling_fall.png");
        resourceList.addElement("/res/shizi.png");
        resourceList.addElement("/res/prop.png");
        resourceList.addElement("/res/dialog.png");
        resourceList.addElement("/res/pig.png");
        resourceList.addElement("/res/glave_flash.png");
        resourceList.addElement("/res/menu_kuan.png");
        resourceList.addElement("/res/jian.png");
        resourceList.addElement("/res/hypnosis.png");
        try {
            Image.createImage("/res/menu_touxiang.png");
            Image.createImage("/res/menu_menu.png");
        } catch (IOException e) {
            // a missing menu image is ignored
        }
    }

    /**
     * Clears the spell, item and special flags and the boss attack phase. These are static, so
     * without this a new scene could inherit an action left half-finished by an earlier one.
     */
    private void resetFlags() {
        magicActive = false;
        magicDone = false;
        magicReady = false;
        itemInUse = false;
        specialActive = false;
        specialDone = false;
        bossAttackPhase = -1;
    }

    /**
     * Called when the scene is shown. Images come first, then the battle screen, since the tile
     * map and the player are both built around it; a save, when continuing, then sets the stage
     * and stats before enterStage loads that stage and play begins in gameMode 0.
     */
    public final void onEnter(GameView gameView) {
        this.gameView = gameView;
        Images.hudBar = this.gameView.getImage(0);
        Images.heroWalk = this.gameView.getImage(1);
        Images.guardWalk = this.gameView.getImage(2);
        Images.heroAttack = this.gameView.getImage(3);
        Images.enemyDisappear = this.gameView.getImage(4);
        Images.heroHit = this.gameView.getImage(5);
        Images.lingWalk = this.gameView.getImage(6);
        Images.lingFall = this.gameView.getImage(7);
        Images.numberImage = this.gameView.getImage(8);
        Images.itemIcons = this.gameView.getImage(9);
        Images.borderBar = this.gameView.getImage(10);
        Images.pigSprite = this.gameView.getImage(11);
        Images.glaveFlash = this.gameView.getImage(12);
        Images.messageBox = this.gameView.getImage(13);
        Images.cursorImage = this.gameView.getImage(14);
        Images.hypnosisSprite = this.gameView.getImage(15);
        resetFlags();
        battleScreen = new BattleScreen(this.gameView, this);
        tileMap = new TileMap(this.gameView, battleScreen);
        player = new PlayerCharacter(this.gameView, battleScreen);
        // Vertical pixel scroll that lines up the bottom of the tile view with the bottom of the
        // screen; with 14 view rows of 16 pixels and a 208-pixel view, it is -224 + 208 = -16.
        GameView.scrollPixelY = -TileMap.viewRows * tileMap.tileHeight + GameView.viewHeight;
        scrollMaxY = TileMap.mapHeight - TileMap.viewRows;
        scrollX = 0;
        // menuState 0 starts a new game at stage 0. menuState 1 continues from the "jian" record
        // when it splits into more than five "#"-separated fields, and otherwise falls back to a
        // new game.
        if (MenuScreen.menuState == 0) {
            stage = 0;
            player.initLevelStats();
        } else if (MenuScreen.menuState == 1) {
            if (SaveStore.split(SaveStore.read("jian"), "#").length > 5) {
                String[] parts = SaveStore.split(SaveStore.read("jian"), "#");
                // Fields are read by position: 0 level, 1 stage, 2 hero HP, 3 experience, 10 ally
                // HP, 11 MP, 12 ally joined, and 13 to 24 the twelve item counts. saveGame writes
                // the record these positions are read from.
                GameView.playerLevel = Integer.parseInt(parts[0]);
                // The stored stage field is one higher than the stage index used here.
                stage = Integer.parseInt(parts[1]) - 1;
                PlayerCharacter.hp = Integer.parseInt(parts[2]);
                PlayerCharacter.exp = Integer.parseInt(parts[3]);
                PlayerCharacter.allyHp = Integer.parseInt(parts[10]);
                PlayerCharacter.mp = Integer.parseInt(parts[11]);
                PlayerCharacter.allyJoined = parts[12].equals("true");
                for (int i = 0; i < 12; i++) {
                    PlayerCharacter.itemCounts[i] = Integer.parseInt(parts[13 + i]);
                }
                // Every stage up to and including the loaded one counts as done, so their opening
                // dialogs and scripted events do not replay.
                for (int i = 0; i < stage + 1; i++) {
                    levelDone[i] = true;
                }
                // loadSavedStats runs only after all the restored values are in place.
                player.loadSavedStats();
            } else {
                MenuScreen.menuState = 0;
                stage = 0;
                player.initLevelStats();
            }
        }
        // Starts the camera at column 0 and on the bottom row; for most stages setPlayerPosition,
        // called from enterStage, overwrites these offsets.
        setCamera(scrollX, scrollMaxY, GameView.scrollPixelX, GameView.scrollPixelY);
        System.out.println("ssssssssssssssssssssssssssssssssssssssss");
        enterStage();
        // Forced to 0 whatever an earlier session left in this static field, so the first update
        // runs play.
        gameMode = 0;
    }

    /**
     * Opens the dialog for a trigger number 0 to 4 on the current stage. It returns at once for -1
     * or a stage marked done, and otherwise picks the key table for the trigger. A -1 key clears
     * waitFlag and returns without touching subMode or queuedAction; a found key switches play
     * into script mode (subMode 1) and clears the queued trigger.
     */
    private void triggerDialog(int trigger) {
        if (trigger == -1) {
            return;
        }
        if (levelDone[stage]) {
            return;
        }
        switch (trigger) {
            case 0:
                if (keyTableA[stage] != -1) {
                    // openDialog returns false only on stage 15, so there pendingAction and
                    // waitFlag stay false and no text shows, yet subMode still becomes 1.
                    waitFlag = openDialog(keyTableA, stage);
                    pendingAction = waitFlag;
                    break;
                }
                waitFlag = false;
                return;
            case 1:
                if (keyTableB[stage] != -1) {
                    waitFlag = openDialog(keyTableB, stage);
                    pendingAction = waitFlag;
                    break;
                }
                waitFlag = false;
                return;
            case 2:
                if (keyTableC[stage] != -1) {
                    waitFlag = openDialog(keyTableC, stage);
                    pendingAction = waitFlag;
                    break;
                }
                waitFlag = false;
                return;
            case 3:
                if (keyTableD[stage] != -1) {
                    waitFlag = openDialog(keyTableD, stage);
                    pendingAction = waitFlag;
                    break;
                }
                waitFlag = false;
                return;
            case 4:
                if (keyTableE[stage] != -1) {
                    waitFlag = openDialog(keyTableE, stage);
                    pendingAction = waitFlag;
                    break;
                }
                waitFlag = false;
                return;
            default:
                break;
        }
        // Reached only after a dialog was opened, which hands the frame to updateState through
        // subMode 1.
        subMode = 1;
        queuedAction = -1;
    }

    /**
     * Loads the text for keyTable[index] and restarts the typewriter, except for index 15, where
     * nothing is loaded and false is returned. inputEnabled is set either way, so scripts can see
     * the end of the dialog. triggerDialog, the only caller, overwrites the subMode 2 set here
     * with 1.
     */
    private boolean openDialog(int[] keyTable, int index) {
        boolean opened = false;
        if (index != 15) {
            gameView.resetTypewriter();
            messages = null;
            waitFlag = false;
            messages = tileMap.loadStrings(keyTable[index]);
            opened = true;
        }
        inputEnabled = true;
        subMode = 2;
        return opened;
    }

    private void loadStageConfig() {
        stageDifficulty = stageLayerTable[stage];
    }

    /**
     * Frees the stage NPC sheets and the map sheet and nulls both fields. It runs at loading tick
     * 5 and before returning to the title, and loadMapImage builds fresh sheets afterwards.
     */
    public final void releaseSprites() {
        if (spriteArray != null) {
            for (int i = 0; i < spriteArray.length; i++) {
                spriteArray[i].release();
            }
            spriteArray = null;
        }
        if (mapImage != null) {
            mapImage.release();
            mapImage = null;
        }
    }

    /**
     * Loads the NPC sheets a stage's script draws and publishes them as Images.mainSprite,
     * subSprite, thirdSprite or faceSprite. Stages without a case load nothing and leave
     * spriteArray as it was, which after releaseSprites is null. Called from loadMapImage, after
     * the map sheet.
     */
    private void loadStageSprites(int index) {
        switch (index) {
            case 0:
                spriteArray = null;
                spriteArray = new ImageFrame[3];
                spriteArray[0] = new ImageFrame();
                for (int i = 0; i < 3; i++) {
                    spriteArray[i] = new ImageFrame();
                }
                spriteArray[0].load("/res/NPC_lu_liao.png");
                spriteArray[1].load("/res/NPC_huan_zhong.png");
                spriteArray[2].load("/res/NPC-huan_zhong_attack.png");
                Images.mainSprite = spriteArray[0];
                Images.subSprite = spriteArray[1];
                Images.thirdSprite = spriteArray[2];
                // Stage 0 also sets the hero's start here; setPlayerPosition later replaces posY
                // but keeps this posX of 64.
                PlayerCharacter.posX = 64;
                PlayerCharacter.posY = screenHeight;
                return;
            case 1:
            case 2:
            case 3:
                spriteArray = new ImageFrame[1];
                spriteArray[0] = new ImageFrame();
                for (int i = 0; i < 1; i++) {
                    spriteArray[0] = new ImageFrame();
                }
                spriteArray[0].load("/res/NPC_dog.png");
                Images.mainSprite = spriteArray[0];
                return;
            case 5:
            case 7:
                spriteArray = new ImageFrame[1];
                spriteArray[0] = new ImageFrame();
                for (int i = 0; i < 1; i++) {
                    spriteArray[0] = new ImageFrame();
                }
                spriteArray[0].load("/res/biaoqing.png");
                Images.faceSprite = spriteArray[0];
                return;
            case 10:
                spriteArray = new ImageFrame[2];
                spriteArray[0] = new ImageFrame();
                for (int i = 0; i < 2; i++) {
                    spriteArray[i] = new ImageFrame();
                }
                spriteArray[0].load("/res/box_off.png");
                spriteArray[1].load("/res/NPC_mu.png");
                Images.mainSprite = spriteArray[0];
                Images.subSprite = spriteArray[1];
                return;
            case 13:
                spriteArray = new ImageFrame[2];
                spriteArray[0] = new ImageFrame();
                for (int i = 0; i < 2; i++) {
                    spriteArray[i] = new ImageFrame();
                }
                spriteArray[0].load("/res/enemy0.png");
                spriteArray[1].load("/res/NPC_mu.png");
                Images.mainSprite = spriteArray[0];
                Images.subSprite = spriteArray[1];
                return;
            case 14:
            case 15:
                spriteArray = new ImageFrame[1];
                spriteArray[0] = new ImageFrame();
                for (int i = 0; i < 1; i++) {
                    spriteArray[0] = new ImageFrame();
                }
                spriteArray[0].load("/res/NPC_dog.png");
                Images.mainSprite = spriteArray[0];
                return;
            case 17:
                spriteArray = new ImageFrame[3];
                spriteArray[0] = new ImageFrame();
                for (int i = 0; i < 3; i++) {
                    spriteArray[i] = new ImageFrame();
                }
                spriteArray[0].load("/res/enemy4.png");
                spriteArray[1].load("/res/dooly.png");
                spriteArray[2].load("/res/NPC_zeng.png");
                Images.mainSprite = spriteArray[0];
                Images.subSprite = spriteArray[1];
                Images.thirdSprite = spriteArray[2];
                return;
            case 18:
            case 25:
                spriteArray = new ImageFrame[1];
                spriteArray[0] = new ImageFrame();
                for (int i = 0; i < 1; i++) {
                    spriteArray[0] = new ImageFrame();
                }
                spriteArray[0].load("/res/NPC_zhao_yun.png");
                Images.mainSprite = spriteArray[0];
                return;
            case 26:
                spriteArray = new ImageFrame[3];
                spriteArray[0] = new ImageFrame();
                for (int i = 0; i < 3; i++) {
                    spriteArray[i] = new ImageFrame();
                }
                spriteArray[0].load("/res/NPC_zhao_yun.png");
                spriteArray[1].load("/res/NPC_mu.png");
                spriteArray[2].load("/res/NPC_zhang.png");
                Images.mainSprite = spriteArray[0];
                Images.subSprite = spriteArray[1];
                Images.thirdSprite = spriteArray[2];
                return;
            case 34:
                return;
            // Stage 41 loads two frames of the same object, one as mainSprite and one as
            // subSprite.
            case 41:
                spriteArray = new ImageFrame[2];
                for (int i = 0; i < 2; i++) {
                    spriteArray[i] = new ImageFrame();
                }
                spriteArray[0].load("/res/box_off.png");
                Images.mainSprite = spriteArray[0];
                spriteArray[1].load("/res/box_on.png");
                Images.subSprite = spriteArray[1];
                return;
            case 42:
                spriteArray = new ImageFrame[1];
                for (int i = 0; i < 1; i++) {
                    spriteArray[0] = new ImageFrame();
                }
                spriteArray[0].load("/res/NPC_zeng.png");
                Images.mainSprite = spriteArray[0];
                break;
            default:
                break;
        }
    }

    /**
     * Stage 0's script. Without a running dialog it sends the game to stage 1 with 88 HP through
     * gameMode 2. Otherwise it draws the scene and steps phase 0 to 4 as gameView.lineIndex
     * reaches 10, 14, 17 and 24; phase 4 blanks the screen for six frames and jumps to phase 10,
     * where the end of the text restores 88 HP and requests a pass through gameMode 2.
     */
    private void runEntryAnim() {
        if (!pendingAction) {
            gameMode = 2;
            subMode = 0;
            stage = 1;
            PlayerCharacter.hp = 88;
            return;
        }
        gameView.drawRegion(31, 50, 20, 36, 0, 0, Images.mainSprite, true);
        switch (phase) {
            case 0:
                gameView.drawRegion(144, 50, Images.subSprite.width, 41, 0, 0, Images.subSprite, true);
                break;
            case 1:
                gameView.drawRegion(144, 50, 32, 43, 0, 0, Images.thirdSprite, true);
                // Phase 1: the hero walks up 4 pixels per frame until posY drops below 48, then
                // turns to direction 1 and holds the text.
                if (PlayerCharacter.posY < 48) {
                    PlayerCharacter.direction = 1;
                    waitFlag = true;
                    break;
                }
                PlayerCharacter.advanceWalkFrame();
                PlayerCharacter.posY -= 4;
                break;
            case 2:
            case 3:
                if (animFrame == 0) {
                    gameView.drawRegion(144, 50, 32, 43, 0, 0, Images.thirdSprite, true);
                } else if (animFrame == 1) {
                    gameView.drawRegion(144, 50, 32, 43, 32, 0, Images.thirdSprite, true);
                } else {
                    gameView.drawRegion(144, 50, Images.subSprite.width, 41, 0, 0, Images.subSprite, true);
                }
                // Phases 2 and 3: the attacker slides left 8 pixels per frame from x 144; at
                // animFrame 9 it reaches 72, under 74, and the hit lands. The first hit (entryDone
                // false) leaves 48 HP and the second 8. actionState 6 plays the hero's hit, and
                // the number 40 is drawn until that ends.
                if (144 - animFrame * 8 < 74) {
                    if (PlayerCharacter.actionState == 0 && !waitFlag) {
                        if (!phaseDone) {
                            if (!entryDone) {
                                PlayerCharacter.hp = 48;
                                PlayerCharacter.actionState = 6;
                            } else {
                                PlayerCharacter.hp = 8;
                                PlayerCharacter.actionState = 6;
                                entryDone = false;
                            }
                            phaseDone = true;
                            entryDone = true;
                        }
                        // Once the hit animation returns actionState to 0, the text resumes and
                        // the phase waits for its trigger line.
                        if (PlayerCharacter.actionState == 0) {
                            waitFlag = true;
                            break;
                        }
                        gameView.drawNumber(PlayerCharacter.posX + 10, PlayerCharacter.posY - 5, 40, Images.numberImage, 1);
                    }
                    break;
                }
                gameView.drawRegion(144 - animFrame * 8, 50, 30, 43, 66, 0, Images.thirdSprite, true);
                animFrame++;
                break;
            case 4:
                if (!phaseDone) {
                    flashActive = true;
                    waitCounter++;
                    // waitCounter passes 5 on the sixth frame, ending the blank.
                    if (waitCounter > 5) {
                        flashActive = false;
                        phaseDone = true;
                        PlayerCharacter.direction = 3;
                        waitFlag = true;
                        phase = 10;
                        waitCounter = 0;
                    }
                }
                break;
            default:
                break;
        }
        // Phase advance: the trigger line is used up by bumping lineIndex past it, and the
        // per-phase state is reset for the next phase.
        if (phase <= 3) {
            if (gameView.lineIndex == phaseTriggers[phase]) {
                gameView.lineIndex++;
                waitFlag = false;
                animFrame = 0;
                phaseDone = false;
                phase++;
                return;
            }
        } else if (phase == 10 && !waitFlag) {
            PlayerCharacter.hp = 88;
            levelExitFlag = true;
        }
    }

    private void runDogEvent() {
        if (entryDone) {
            if (phaseDone) {
                if (offsetShake > 0) {
                    offsetShake -= 5;
                    animFrame++;
                    if (animFrame > 2) {
                        animFrame = 1;
                    }
                } else if (pendingAction) {
                    animFrame = 0;
                    waitFlag = true;
                } else {
                    subMode = 0;
                    hudIconState = 0;
                }
                // Map row 8 shifted by the camera: with tileOffsetY 2 the dog is drawn at y 96.
                // The frame column is 26 pixels times animFrame.
                gameView.drawRegion(GameView.viewWidth - offsetShake, (8 - tileOffsetY) * 16, 26, 25, 26 * animFrame, 0,
                        Images.mainSprite, false);
                return;
            }
            if (offsetShake < 60) {
                waitFlag = false;
                offsetShake += 5;
                animFrame++;
                if (animFrame > 2) {
                    animFrame = 1;
                }
            } else if (animFrame != 0) {
                animFrame = 0;
                // The queued trigger is handed to triggerDialog at the end of this frame.
                queuedAction = 3;
            }
            if (waitFlag && gameView.lineIndex == 4) {
                gameView.lineIndex++;
                waitFlag = false;
                phaseDone = true;
                // The HUD row switches to 2 until the dog has left.
                hudIconState = 2;
            }
            gameView.drawRegion(GameView.viewWidth - offsetShake, (8 - tileOffsetY) * 16, 26, 25, 26 * animFrame, 0,
                    Images.mainSprite, true);
            return;
        }
        if (!pendingAction) {
            subMode = 0;
            entryDone = false;
            phaseDone = false;
            offsetShake = 0;
        }
    }

    /**
     * Per-stage scripts, called every frame in subMode 1. A stage marked done returns to free play
     * at once. Stages without a case do nothing here, and update then drops back to subMode 0
     * unless input is enabled.
     */
    private void updateState(int stageId) {
        if (levelDone[stageId]) {
            subMode = 0;
            return;
        }
        switch (stageId) {
            case 0:
                runEntryAnim();
                return;
            case 1:
                runDogEvent();
                return;
            case 2:
                // Stage 2: ten frames alternating between two sheet rows (y 0 and 75), then a
                // dialog opens. After it, the NPC runs right 5 pixels a frame and leaves after 85
                // pixels, which takes 17 frames.
                if (hitCount < 10) {
                    if (hitCount % 2 == 0) {
                        gameView.drawRegion(GameView.viewWidth - 80, (10 - tileOffsetY) * 16, 26, 25, 0, 0, Images.mainSprite, true);
                    } else {
                        gameView.drawRegion(GameView.viewWidth - 80, (10 - tileOffsetY) * 16, 26, 25, 0, 75, Images.mainSprite, true);
                    }
                    hitCount++;
                    if (hitCount == 10) {
                        // This dialog hold is started by setting the flags directly, not through
                        // triggerDialog.
                        waitFlag = true;
                        pendingAction = waitFlag;
                        offsetShake = 0;
                        return;
                    }
                    break;
                }
                if (waitFlag) {
                    gameView.drawRegion(GameView.viewWidth - 80, (10 - tileOffsetY) * 16, 26, 25, 0, 0, Images.mainSprite, true);
                    return;
                }
                gameView.drawRegion(GameView.viewWidth - 80 + offsetShake, (10 - tileOffsetY) * 16, 26, 25, 26 * animFrame, 0,
                        Images.mainSprite, false);
                if (offsetShake < 85) {
                    animFrame++;
                    if (animFrame > 2) {
                        animFrame = 1;
                    }
                    offsetShake += 5;
                    return;
                }
                subMode = 0;
                offsetShake = 0;
                return;
            case 3:
                // The ally is kept out of the party for the whole of stage 3's event.
                PlayerCharacter.allyJoined = false;
                gameView.drawRegion(80, 64, 26, 25, 0, 26, Images.mainSprite, true);
                if (waitFlag) {
                    hudIconState = 3;
                    // While text shows, posX is pinned at 300, which keeps the walk-right step
                    // below from running.
                    PlayerCharacter.posX = 300;
                    gameView.drawRegion(70, 90, 48, 32, 0, 176, Images.mapImage, true);
                }
                // The hero walks right to x 80 and then up to y 80, 5 pixels a frame, before the
                // event goes on.
                if (PlayerCharacter.posX < 80) {
                    PlayerCharacter.advanceWalkFrame();
                    PlayerCharacter.direction = 1;
                    PlayerCharacter.posX += 5;
                    return;
                }
                if (PlayerCharacter.posY > 80) {
                    PlayerCharacter.advanceWalkFrame();
                    PlayerCharacter.direction = 0;
                    PlayerCharacter.posY -= 5;
                    return;
                }
                // After arriving, the first frame sets entryDone and the next queues trigger 0 and
                // sets phaseDone; once that dialog is over, with waitFlag and pendingAction both
                // false, the game moves on to stage 4.
                if (!waitFlag) {
                    if (phaseDone && !pendingAction) {
                        phaseDone = false;
                        hudIconState = 0;
                        subMode = 0;
                        gameMode = 2;
                        stage = 4;
                        entryDone = false;
                        return;
                    }
                    if (entryDone) {
                        queuedAction = 0;
                        phaseDone = true;
                        gameView.drawRegion(70, 90, 48, 32, 0, 176, Images.mapImage, true);
                        return;
                    }
                    entryDone = true;
                    return;
                }
                break;
            case 4:
                // Stage 4: the ally joins, and the event ends when the dialog does.
                if (inputEnabled && !pendingAction) {
                    subMode = 0;
                    PlayerCharacter.allyJoined = true;
                }
                PlayerCharacter.allyJoined = true;
                return;
            case 7:
                if (entryDone) {
                    if (gameView.lineIndex == 3) {
                        gameView.lineIndex++;
                        waitFlag = false;
                    }
                    if (gameView.lineIndex >= 3) {
                        drawFlash(PlayerCharacter.posX, PlayerCharacter.posY, hitCount);
                        hudIconState = 2;
                        hitCount++;
                        if (hitCount > 10) {
                            hitCount = 0;
                        }
                        if (hitCount == 8) {
                            hudIconState = 0;
                            hitCount = 0;
                            entryDone = false;
                            waitFlag = true;
                            subMode = 0;
                            TileMap.clearLevel7();
                            return;
                        }
                    }
                }
                break;
            case 10:
                if (inputEnabled && !pendingAction) {
                    subMode = 0;
                }
                if (stageDifficulty < 1) {
                    if (phase < phaseTriggersB.length && gameView.lineIndex == phaseTriggersB[phase]) {
                        gameView.lineIndex++;
                        phase++;
                    }
                    switch (phase) {
                        case 0:
                            gameView.drawRegion(46, 20, 32, 30, 0, 0, Images.mainSprite, true);
                            gameView.drawRegion(78, 4, 22, 39, 0, 0, Images.subSprite, true);
                            return;
                        case 1:
                            hudIconState = 3;
                            gameView.drawRegion(78, 4, 22, 39, 0, 0, Images.subSprite, true);
                            return;
                        case 2:
                            hudIconState = 0;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            case 13:
                // Stage 13: phase 0 sinks one NPC out of sight, phase 1 walks a pair of figures
                // off to the left, and phase 2 sends the ally away.
                if (phaseDone && phase < phaseTriggersC.length && gameView.lineIndex == phaseTriggersC[phase]) {
                    gameView.lineIndex++;
                    phase++;
                }
                switch (phase) {
                    case 0:
                        if (gameView.lineIndex == phaseTriggersC[0]) {
                            gameView.lineIndex++;
                            waitFlag = false;
                        }
                        gameView.drawRegion(64, screenHeight - 100 - 64, 30, 41, 0, 41, Images.mainSprite, true);
                        gameView.drawRegion(64, screenHeight - 50 - 64, 30, 41, 0, 41, Images.mainSprite, true);
                        if (waitFlag) {
                            gameView.drawRegion(112, screenHeight - 70 - 64, 22, 39, 44, 0, Images.subSprite, false);
                            return;
                        }
                        // The sprite moves down 3 pixels a frame while its drawn height and source
                        // row shrink by the same amount, so it sinks out of sight; timer 39 passes
                        // 36 after 13 frames.
                        timer += 3;
                        gameView.drawRegion(112, screenHeight - 70 - 64 + timer, 22, 39 - timer, 44, timer, Images.subSprite, false);
                        if (timer > 36) {
                            waitFlag = true;
                            timer = 0;
                            phase++;
                        }
                        return;
                    case 1:
                        if (gameView.lineIndex == phaseTriggersC[1]) {
                            gameView.lineIndex++;
                            waitFlag = false;
                        }
                        if (waitFlag) {
                            gameView.drawRegion(64, screenHeight - 100 - 64, 30, 41, 0, 41, Images.mainSprite, true);
                            gameView.drawRegion(64, screenHeight - 50 - 64, 30, 41, 0, 41, Images.mainSprite, true);
                            return;
                        }
                        if (animFrame == 2) {
                            animFrame = 1;
                        } else {
                            animFrame = 2;
                        }
                        // Both figures walk left 4 pixels a frame with frames 1 and 2 alternating;
                        // timer 92 passes 90 after 23 frames.
                        gameView.drawRegion(64 - timer, screenHeight - 130 - 64, 30, 41, 30 * animFrame, 41, Images.mainSprite, false);
                        gameView.drawRegion(64 - timer, screenHeight - 50 - 64, 30, 41, 30 * animFrame, 41, Images.mainSprite, false);
                        timer += 4;
                        if (timer > 90) {
                            waitFlag = true;
                            timer = 0;
                            phase++;
                            animFrame = 0;
                        }
                        return;
                    case 2:
                        // Phase 2: once the dialog is over, the ally walks right 4 pixels a frame,
                        // leaves the party past the screen edge, and the stage sheets are freed.
                        if (!pendingAction) {
                            PlayerCharacter.allyMoveState = 1;
                            if (PlayerCharacter.allyFrame == 1) {
                                PlayerCharacter.allyFrame = 2;
                            } else {
                                PlayerCharacter.allyFrame = 1;
                            }
                            PlayerCharacter.allyX += 4;
                            if (PlayerCharacter.allyX > screenWidth) {
                                subMode = 0;
                                PlayerCharacter.allyJoined = false;
                                phaseDone = false;
                                if (spriteArray != null) {
                                    for (int i = 0; i < spriteArray.length; i++) {
                                        spriteArray[i].release();
                                    }
                                    spriteArray = null;
                                }
                            }
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 14:
                // Stage 14: after ten blinking frames the NPC waits for its dialog, then runs left
                // 4 pixels a frame. After 100 pixels (25 frames) play resumes and the sheets are
                // freed; phaseDone keeps the event from replaying until the next stage load.
                if (phaseDone) {
                    return;
                }
                if (timer < 10) {
                    waitFlag = false;
                    timer++;
                    if (timer % 2 == 0) {
                        gameView.drawRegion(80 - offsetShake - 10, 74, 26, 25, 0, 0, Images.mainSprite, false);
                        return;
                    }
                    gameView.drawRegion(80 - offsetShake - 10, 74, 26, 25, 0, 75, Images.mainSprite, false);
                    return;
                }
                if (!pendingAction) {
                    animFrame++;
                    if (animFrame > 2) {
                        animFrame = 1;
                    }
                    gameView.drawRegion(80 - offsetShake - 10, 74, 26, 25, 26 * animFrame, 0, Images.mainSprite, true);
                    offsetShake += 4;
                    if (offsetShake >= 100) {
                        timer = 0;
                        phaseDone = true;
                        offsetShake = 0;
                        subMode = 0;
                        if (spriteArray != null) {
                            for (int i = 0; i < spriteArray.length; i++) {
                                spriteArray[i].release();
                            }
                            spriteArray = null;
                            return;
                        }
                    }
                    break;
                }
                if (!waitFlag) {
                    waitFlag = true;
                }
                gameView.drawRegion(80 - offsetShake - 10, 74, 26, 25, 0, 0, Images.mainSprite, false);
                return;
            // Stage 15 follows the same pattern without a dialog, since openDialog skips this
            // stage and update never passes triggers here. After 80 pixels (20 frames) the script
            // clears pendingAction and waitFlag itself.
            case 15:
                if (phaseDone) {
                    return;
                }
                if (timer < 10) {
                    waitFlag = false;
                    timer++;
                    if (timer % 2 == 0) {
                        gameView.drawRegion(50, 148, 26, 25, 0, 0, Images.mainSprite, false);
                        return;
                    }
                    gameView.drawRegion(50, 148, 26, 25, 0, 75, Images.mainSprite, false);
                    return;
                }
                animFrame++;
                if (animFrame > 2) {
                    animFrame = 1;
                }
                gameView.drawRegion(50 - offsetShake, 148, 26, 25, 26 * animFrame, 0, Images.mainSprite, true);
                offsetShake += 4;
                if (offsetShake >= 80) {
                    timer = 0;
                    waitFlag = false;
                    pendingAction = false;
                    phaseDone = true;
                    subMode = 0;
                    return;
                }
                break;
            case 17:
                if (phaseDone && phase < phaseTriggersD.length && gameView.lineIndex == phaseTriggersD[phase]) {
                    phase++;
                }
                gameView.drawRegion(60, 25, 26, 36, 0, 72, Images.mainSprite, true);
                gameView.drawRegion(143, 25, 26, 36, 0, 72, Images.mainSprite, true);
                gameView.drawRegion(95, -4, 32, 80, 0, 0, Images.subSprite, true);
                switch (phase) {
                    case 0:
                        if (gameView.lineIndex == phaseTriggersD[0]) {
                            waitFlag = false;
                            waitFlag = true;
                            phase++;
                            PlayerCharacter.allyMoveState = 1;
                        }
                        return;
                    case 1:
                        if (gameView.lineIndex == phaseTriggersD[1]) {
                            waitFlag = false;
                            PlayerCharacter.allyX += 5;
                            if (PlayerCharacter.allyX > screenWidth - 35) {
                                waitFlag = true;
                                phase++;
                                return;
                            }
                            PlayerCharacter.allyMoveState = 1;
                        }
                        return;
                    case 2:
                        if (!waitFlag) {
                            PlayerCharacter.allyMoveState = 1;
                            if (PlayerCharacter.allyFrame == 1) {
                                PlayerCharacter.allyFrame = 2;
                            } else {
                                PlayerCharacter.allyFrame = 1;
                            }
                            PlayerCharacter.allyX += 4;
                            if (PlayerCharacter.allyX > screenWidth) {
                                stage = 18;
                                gameMode = 2;
                            }
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 18:
                if (entryDone) {
                    if (phase < 1) {
                        if (gameView.lineIndex == 18) {
                            phase = 1;
                            gameView.lineIndex++;
                            waitFlag = false;
                        }
                    } else if (!pendingAction) {
                        phase = 2;
                    }
                    switch (phase) {
                        case 0:
                            // Landing test: the 37-pixel sprite plus the next 5-pixel step must
                            // stay above the top of tile row 14 in screen space.
                            if (moveY + 37 + 5 < (14 - tileOffsetY) * 16) {
                                gameView.drawRegion((9 - tileOffsetX) * 16, moveY, 29, 37, 87, 0, Images.mainSprite, true);
                                moveY += 5;
                                return;
                            }
                            if (!spawned) {
                                spawned = true;
                                queuedAction = 4;
                                gameView.drawRegion((9 - tileOffsetX) * 16, moveY, 29, 37, 116, 0, Images.mainSprite, true);
                                return;
                            }
                            gameView.drawRegion((9 - tileOffsetX) * 16, moveY, 29, 37, 0, 0, Images.mainSprite, true);
                            return;
                        case 1:
                            if (!waitFlag) {
                                if (frameIndex == 2) {
                                    gameView.drawRegion((9 - tileOffsetX) * 16 + moveX, moveY, 29, 37, 58, 0, Images.mainSprite, true);
                                } else if (frameIndex == 3) {
                                    gameView.drawRegion((9 - tileOffsetX) * 16 + moveX, moveY, 29, 37, 0, 0, Images.mainSprite, true);
                                } else {
                                    gameView.drawRegion((9 - tileOffsetX) * 16 + moveX, moveY, 29, 37, 29 * frameIndex, 0,
                                            Images.mainSprite, true);
                                }
                                frameIndex++;
                                if (frameIndex > 3) {
                                    frameIndex = 0;
                                }
                                moveX -= 5;
                                // After seven frames moveX is -35, the first value below -30.
                                if (moveX < -30) {
                                    waitFlag = true;
                                }
                                return;
                            }
                            gameView.drawRegion((9 - tileOffsetX) * 16 + moveX, moveY, 29, 37, 0, 0, Images.mainSprite, true);
                            return;
                        case 2:
                            if (!pendingAction) {
                                if (frameIndex == 2) {
                                    gameView.drawRegion((9 - tileOffsetX) * 16 + moveX, moveY, 29, 37, 58, 0, Images.mainSprite, false);
                                } else if (frameIndex == 3) {
                                    gameView.drawRegion((9 - tileOffsetX) * 16 + moveX, moveY, 29, 37, 0, 0, Images.mainSprite, false);
                                } else {
                                    gameView.drawRegion((9 - tileOffsetX) * 16 + moveX, moveY, 29, 37, 29 * frameIndex, 0,
                                            Images.mainSprite, false);
                                }
                                frameIndex++;
                                if (frameIndex > 3) {
                                    frameIndex = 0;
                                }
                                moveX += 5;
                                if ((9 - tileOffsetX) * 16 + moveX > 176) {
                                    subMode = 0;
                                    inputEnabled = false;
                                }
                                return;
                            }
                            gameView.drawRegion((9 - tileOffsetX) * 16 + moveX, moveY, 29, 37, 0, 0, Images.mainSprite, true);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // Without entryDone: the first time the dialog has run out, the offsets are reset
                // and pendingAction is set back to true.
                if (inputEnabled && !pendingAction) {
                    subMode = 0;
                    inputEnabled = false;
                    pendingAction = true;
                    moveX = 0;
                    moveY = 0;
                    return;
                }
                break;
            case 20:
                if (inputEnabled && !pendingAction) {
                    subMode = 0;
                    return;
                }
                break;
            case 25:
                // Stage 25: the NPC walks right 5 pixels a frame to x 55, where trigger 3 is
                // queued once and moveX jumps to 60 so that check cannot fire again. When that
                // dialog is over, stage 26 is loaded.
                if (stageDifficulty <= 0) {
                    PlayerCharacter.direction = 3;
                    if (frameIndex == 2) {
                        gameView.drawRegion(moveX, 128, 29, 37, 58, 0, Images.mainSprite, false);
                    } else if (frameIndex == 3) {
                        gameView.drawRegion(moveX, 128, 29, 37, 0, 0, Images.mainSprite, false);
                    } else {
                        gameView.drawRegion(moveX, 128, 29, 37, 29 * frameIndex, 0, Images.mainSprite, false);
                    }
                    if (moveX > 50) {
                        if (!waitFlag && moveX == 55) {
                            queuedAction = 3;
                            moveX = 60;
                            return;
                        }
                        if (!pendingAction) {
                            subMode = 0;
                            gameMode = 2;
                            stage = 26;
                            return;
                        }
                        break;
                    }
                    frameIndex++;
                    if (frameIndex > 3) {
                        frameIndex = 0;
                    }
                    moveX += 5;
                    return;
                }
                if (!pendingAction) {
                    subMode = 0;
                    return;
                }
                break;
            case 26:
                if (inputEnabled) {
                    // subState 0: once the dialog is over, the NPC walks right off screen and play
                    // resumes.
                    switch (subState) {
                        case 0:
                            if (!pendingAction) {
                                if (frameIndex > 2) {
                                    frameIndex = 1;
                                }
                                gameView.drawRegion(moveX, moveY, 29, 37, 29 * frameIndex, 0, Images.mainSprite, false);
                                if (moveX > screenWidth) {
                                    moveX = 0;
                                    moveY = 0;
                                    subMode = 0;
                                    return;
                                }
                                moveX += 5;
                                frameIndex++;
                                return;
                            }
                            gameView.drawRegion(moveX, moveY, 29, 37, 0, 0, Images.mainSprite, true);
                            return;
                        case 1:
                            if (!pendingAction) {
                                // subState 1: the ally walks from map cell (28, 10) left to the
                                // hero's x, then down 3 pixels a frame to his y, and joins the
                                // party; joining copies 15 walk frames into the frames the player
                                // draws. Meanwhile map object [10][26] toggles between 0 and 10
                                // for four frames and is then cleared.
                                if (TileMap.objects[10][28] == 9) {
                                    TileMap.objects[10][28] = 0;
                                }
                                // Screen x of cell column 28: with tileOffsetX 22 and pixelOffsetX
                                // 0, the ally starts at 96 + moveX.
                                if (pixelOffsetX + (28 - tileOffsetX) * 16 + moveX > PlayerCharacter.posX) {
                                    if (frameIndex > 2) {
                                        frameIndex = 1;
                                    }
                                    gameView.drawRegion(pixelOffsetX + (28 - tileOffsetX) * 16 + moveX,
                                            pixelOffsetY + (10 - tileOffsetY) * 16 - 41, 27, 41, 27 * frameIndex, 41,
                                            Images.lingWalk, false);
                                    moveX -= 5;
                                    frameIndex++;
                                } else {
                                    if (pixelOffsetY + (10 - tileOffsetY) * 16 + moveY - 41 >= PlayerCharacter.posY) {
                                        PlayerCharacter.allyJoined = true;
                                        PlayerCharacter.allyX = PlayerCharacter.posX;
                                        PlayerCharacter.allyY = PlayerCharacter.posY - 1;
                                        System.arraycopy(player.walkFramesA, 0, player.currentFramesA, 0, 15);
                                        System.arraycopy(player.walkFramesB, 0, player.currentFramesB, 0, 15);
                                        moveX = 0;
                                        moveY = 0;
                                        subMode = 0;
                                        timer = 0;
                                        return;
                                    }
                                    frameIndex = 1;
                                    gameView.drawRegion(PlayerCharacter.posX, pixelOffsetY + (10 - tileOffsetY) * 16 - 41, 27,
                                            41, 27 * frameIndex, 82, Images.lingWalk, false);
                                    moveY += 3;
                                    frameIndex++;
                                }
                                if (timer < 4) {
                                    timer++;
                                    if (TileMap.objects[10][26] == 0) {
                                        TileMap.objects[10][26] = 10;
                                        return;
                                    }
                                    TileMap.objects[10][26] = 0;
                                    return;
                                }
                                TileMap.objects[10][26] = 0;
                            }
                            return;
                        case 2:
                            if (inputEnabled && !pendingAction) {
                                subMode = 0;
                                hudIconState = 0;
                                return;
                            }
                            if (phase < phaseTriggersE.length && gameView.lineIndex == phaseTriggersE[phase]) {
                                phase++;
                                waitFlag = false;
                            }
                            switch (phase) {
                                case 0:
                                    gameView.drawRegion(pixelOffsetX + (45 - tileOffsetX) * 16,
                                            pixelOffsetY + (37 - tileOffsetY) * 16 - 42, 27, 42, 0, 0, Images.thirdSprite, true);
                                    TileMap.objects[37][45] = 0;
                                    return;
                                case 1:
                                    gameView.drawRegion(pixelOffsetX + (45 - tileOffsetX) * 16,
                                            pixelOffsetY + (37 - tileOffsetY) * 16 - 42, 27, 42, 27, 0, Images.thirdSprite, true);
                                    waitFlag = true;
                                    return;
                                case 2:
                                    gameView.drawRegion(pixelOffsetX + (45 - tileOffsetX) * 16,
                                            pixelOffsetY + (37 - tileOffsetY) * 16 - 42, 27, 42, 27, 0, Images.thirdSprite, true);
                                    hudIconState = 3;
                                    waitFlag = true;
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
                if (inputEnabled && !pendingAction) {
                    subMode = 0;
                    return;
                }
                break;
            case 32:
                if (inputEnabled && !pendingAction) {
                    subMode = 0;
                    // Stage 32: after the dialog, an enemy in slot 0 whose health is below 0 is
                    // put into state 3.
                    if (battleScreen.enemies[0].health < 0) {
                        battleScreen.enemies[0].enemyState = 3;
                        queuedAction = -1;
                        return;
                    }
                }
                break;
            case 33:
                if (inputEnabled && !pendingAction) {
                    subMode = 0;
                    return;
                }
                break;
            case 41:
                return;
            case 42:
                // Stage 42: after the dialog the game moves on to stage 43.
                gameView.drawRegion(pixelOffsetX + (9 - tileOffsetX) * 16, pixelOffsetY + (4 - tileOffsetY) * 16 - 37, 26, 37,
                        26, 0, Images.mainSprite, true);
                if (inputEnabled && !pendingAction) {
                    subMode = 0;
                    gameMode = 2;
                    stage = 43;
                    return;
                }
                break;
            case 43:
                // Stage 43: after the dialog, progress is reset and the title menu is shown. The
                // same reset appears on the death screen and in the menu's entry 5, so the three
                // blocks must stay in step.
                if (inputEnabled && !pendingAction) {
                    menuLevel = 0;
                    subCursor = 0;
                    blinkPhase = 0;
                    itemPickerOpen = false;
                    GameView.menuPage = 0;
                    MenuScreen.cursorIndex = 0;
                    gameMode = 0;
                    subMode = 0;
                    GameView.playerLevel = 0;
                    PlayerCharacter.exp = 0;
                    for (int i = 0; i < 12; i++) {
                        PlayerCharacter.itemCounts[i] = 0;
                    }
                    // All twelve item counts are cleared, then items 4 and 5 are set back to one
                    // each.
                    PlayerCharacter.itemCounts[4] = 1;
                    PlayerCharacter.itemCounts[5] = 1;
                    PlayerCharacter.weaponIndex = 0;
                    PlayerCharacter.armorIndex = 0;
                    PlayerCharacter.allyWeaponIndex = 0;
                    PlayerCharacter.allyArmorIndex = 0;
                    releaseSprites();
                    releaseEnemySprites();
                    gameView.sceneManager.show(this, gameView.menuScene, false);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the map sheet for the stage's map type and sets the tiles per row, music track and
     * terrain frames to match, then loads the stage's NPC sheets. It runs from loadEnemySprites,
     * before any enemy sheet.
     */
    private void loadMapImage() {
        mapImage = new ImageFrame();
        System.out.println("dddddddddddddddddddddddddd");
        if (stage == 4) {
            TileMap.tilesPerRow = 9;
            mapImage.load("/res/map2.png");
            Images.mapImage = mapImage;
            GameView.musicTrack = 2;
            player.terrainFrames = player.terrainFrames2;
        } else {
            switch (mapTypeTable[stage]) {
                case 0:
                    mapImage.load("/res/map0.png");
                    Images.mapImage = mapImage;
                    TileMap.tilesPerRow = 9;
                    GameView.musicTrack = 0;
                    player.terrainFrames = player.terrainFrames0;
                    break;
                case 1:
                    mapImage.load("/res/map1.png");
                    Images.mapImage = mapImage;
                    TileMap.tilesPerRow = 8;
                    GameView.musicTrack = 1;
                    player.terrainFrames = player.terrainFrames1;
                    break;
                case 2:
                    mapImage.load("/res/map2.png");
                    Images.mapImage = mapImage;
                    TileMap.tilesPerRow = 9;
                    GameView.musicTrack = 2;
                    player.terrainFrames = player.terrainFrames2;
                    break;
                case 3:
                    mapImage.load("/res/map3.png");
                    Images.mapImage = mapImage;
                    TileMap.tilesPerRow = 10;
                    GameView.musicTrack = 3;
                    player.terrainFrames = player.terrainFrames3;
                    break;
                default:
                    break;
            }
        }
        loadStageSprites(stage);
        System.out.println("dddddddddddddddddddddddddd");
        System.out.println("dddddddddddddddddddddddddd");
    }

    /**
     * Reloads only the map sheet after subMode 6 released it for a boss special attack. Stage 43
     * is skipped because subMode 6 does not release the map there, and music and tile settings are
     * left as they were.
     */
    private void reloadMapImage() {
        if (stage > 42) {
            return;
        }
        mapImage = new ImageFrame();
        if (stage == 4) {
            mapImage.load("/res/map2.png");
            Images.mapImage = mapImage;
            return;
        }
        switch (mapTypeTable[stage]) {
            case 0:
                mapImage.load("/res/map0.png");
                Images.mapImage = mapImage;
                return;
            case 1:
                mapImage.load("/res/map1.png");
                Images.mapImage = mapImage;
                return;
            case 2:
                mapImage.load("/res/map2.png");
                Images.mapImage = mapImage;
                return;
            case 3:
                mapImage.load("/res/map3.png");
                Images.mapImage = mapImage;
                break;
            default:
                break;
        }
    }

    /**
     * Frees all four enemy sheet arrays and nulls each one, even when it was already null.
     */
    public final void releaseEnemySprites() {
        if (idleSprites != null) {
            for (int i = 0; i < idleSprites.length; i++) {
                idleSprites[i].release();
            }
        }
        idleSprites = null;
        if (attackSprites != null) {
            for (int i = 0; i < attackSprites.length; i++) {
                attackSprites[i].release();
            }
        }
        attackSprites = null;
        if (fallSprites != null) {
            for (int i = 0; i < fallSprites.length; i++) {
                fallSprites[i].release();
            }
        }
        fallSprites = null;
        if (bulletSprites != null) {
            for (int i = 0; i < bulletSprites.length; i++) {
                bulletSprites[i].release();
            }
        }
        bulletSprites = null;
    }

    /**
     * Loads the map and NPC sheets, then the enemy sheets for the stage's enemy set. Types -2 to
     * -5 set GameView.bossStage and bossType = -enemyType - 2, so -5 gives 3, and load one body
     * sheet and one attack sheet. Other sets copy their two-entry spawn list into
     * battleScreen.spawnPoints and load up to four sheets per slot; -1 loads no enemy sheets.
     */
    private void loadEnemySprites(int enemyType) {
        loadMapImage();
        GameView.bossStage = false;
        if (enemyType < -5) {
            return;
        }
        int[] spawnList = null;
        switch (enemyType) {
            case -5:
                GameView.bossStage = true;
                spawnList = tileSetW;
                break;
            case -4:
                GameView.bossStage = true;
                spawnList = tileSetV;
                break;
            case -3:
                GameView.bossStage = true;
                spawnList = tileSetU;
                break;
            case -2:
                GameView.bossStage = true;
                spawnList = tileSetT;
                break;
            case 0:
                spawnList = tileSetE;
                break;
            case 1:
                spawnList = tileSetF;
                break;
            case 2:
                spawnList = tileSetG;
                break;
            case 3:
                spawnList = tileSetH;
                break;
            case 4:
                spawnList = tileSetI;
                break;
            case 5:
                spawnList = tileSetJ;
                break;
            case 6:
                spawnList = tileSetK;
                break;
            case 7:
                spawnList = tileSetL;
                break;
            case 8:
                spawnList = tileSetM;
                break;
            case 9:
                spawnList = tileSetN;
                break;
            case 10:
                spawnList = tileSetO;
                break;
            case 11:
                spawnList = tileSetP;
                break;
            case 12:
                spawnList = tileSetQ;
                break;
            case 13:
                spawnList = tileSetR;
                break;
            case 14:
                spawnList = tileSetS;
                break;
            default:
                break;
        }
        if (spawnList != null) {
            // spawnPoints always has two entries, the length of every tileSet array.
            battleScreen.spawnPoints = new int[2];
            System.arraycopy(spawnList, 0, battleScreen.spawnPoints, 0, spawnList.length);
        }
        if (GameView.bossStage) {
            idleSprites = new ImageFrame[1];
            bulletSprites = new ImageFrame[1];
            idleSprites[0] = new ImageFrame();
            for (int i = 0; i < 1; i++) {
                bulletSprites[i] = new ImageFrame();
            }
            switch (enemyType) {
                case -5:
                    GameView.bossType = 3;
                    idleSprites[0].load("/res/boss3.png");
                    bulletSprites[0].load("/res/boss3_attack0.png");
                    break;
                case -4:
                    GameView.bossType = 2;
                    idleSprites[0].load("/res/boss2.png");
                    bulletSprites[0].load("/res/boss2_attack0.png");
                    break;
                case -3:
                    GameView.bossType = 1;
                    idleSprites[0].load("/res/boss1.png");
                    bulletSprites[0].load("/res/boss1_attack0.png");
                    break;
                case -2:
                    GameView.bossType = 0;
                    idleSprites[0].load("/res/boss0.png");
                    bulletSprites[0].load("/res/enemy2_bullet.png");
                    break;
                default:
                    break;
            }
            Images.bossSprite = idleSprites[0];
            Images.bossAttack = bulletSprites[0];
            return;
        }
        if (spawnList == null) {
            return;
        }
        int count;
        if ((count = spawnList.length) > 0) {
            idleSprites = new ImageFrame[count];
            attackSprites = new ImageFrame[count];
            fallSprites = new ImageFrame[count];
            bulletSprites = new ImageFrame[count];
        }
        // Every slot gets four empty frames first, so a -1 entry still leaves frames that
        // releaseEnemySprites can release.
        for (int i = count - 1; i >= 0; i--) {
            idleSprites[i] = new ImageFrame();
            attackSprites[i] = new ImageFrame();
            fallSprites[i] = new ImageFrame();
            bulletSprites[i] = new ImageFrame();
        }
        for (int i = 0; i < spawnList.length; i++) {
            switch (spawnList[i]) {
                case 0:
                    idleSprites[i].load("/res/enemy0.png");
                    attackSprites[i].load("/res/enemy0_attack.png");
                    fallSprites[i].load("/res/enemy0_fall.png");
                    // Slot 0 feeds the Images.enemy0 fields and slot 1 the enemy1 fields. Types 1
                    // and 3 also publish a bullet sheet, and when both slots have one, slot 1's
                    // replaces slot 0's.
                    if (i == 0) {
                        Images.enemy0Sprite = idleSprites[i];
                        Images.enemy0Attack = attackSprites[i];
                        Images.enemy0Fall = fallSprites[i];
                        break;
                    }
                    if (i == 1) {
                        Images.enemy1Sprite = idleSprites[i];
                        Images.enemy1Attack = attackSprites[i];
                        Images.enemy1Fall = bulletSprites[i];
                    }
                    break;
                case 1:
                    idleSprites[i].load("/res/enemy1.png");
                    attackSprites[i].load("/res/enemy1_attack.png");
                    fallSprites[i].load("/res/enemy1_fall.png");
                    bulletSprites[i].load("/res/enemy3_bullet.png");
                    if (i == 0) {
                        Images.enemy0Sprite = idleSprites[i];
                        Images.enemy0Attack = attackSprites[i];
                        Images.enemy0Fall = fallSprites[i];
                        Images.enemyBullet = bulletSprites[i];
                        break;
                    }
                    if (i == 1) {
                        Images.enemy1Sprite = idleSprites[i];
                        Images.enemy1Attack = attackSprites[i];
                        Images.enemy1Fall = fallSprites[i];
                        Images.enemyBullet = bulletSprites[i];
                    }
                    break;
                case 2:
                    idleSprites[i].load("/res/enemy2.png");
                    attackSprites[i].load("/res/enemy2_attack.png");
                    fallSprites[i].load("/res/enemy2_fall.png");
                    bulletSprites[i].load("/res/enemy2_bullet.png");
                    if (i == 0) {
                        Images.enemy0Sprite = idleSprites[i];
                        Images.enemy0Attack = attackSprites[i];
                        Images.enemy0Fall = fallSprites[i];
                        break;
                    }
                    if (i == 1) {
                        Images.enemy1Sprite = idleSprites[i];
                        Images.enemy1Attack = attackSprites[i];
                        Images.enemy1Fall = fallSprites[i];
                    }
                    break;
                case 3:
                    idleSprites[i].load("/res/enemy3.png");
                    attackSprites[i].load("/res/enemy3_attack.png");
                    fallSprites[i].load("/res/enemy3_fall.png");
                    bulletSprites[i].load("/res/enemy3_bullet.png");
                    if (i == 0) {
                        Images.enemy0Sprite = idleSprites[i];
                        Images.enemy0Attack = attackSprites[i];
                        Images.enemy0Fall = fallSprites[i];
                        Images.enemyBullet = bulletSprites[i];
                        break;
                    }
                    if (i == 1) {
                        Images.enemy1Sprite = idleSprites[i];
                        Images.enemy1Attack = attackSprites[i];
                        Images.enemy1Fall = fallSprites[i];
                        Images.enemyBullet = bulletSprites[i];
                    }
                    break;
                case 4:
                    idleSprites[i].load("/res/enemy4.png");
                    attackSprites[i].load("/res/enemy4_attack.png");
                    fallSprites[i].load("/res/enemy4_fall.png");
                    if (i == 0) {
                        Images.enemy0Sprite = idleSprites[i];
                        Images.enemy0Attack = attackSprites[i];
                        Images.enemy0Fall = fallSprites[i];
                        break;
                    }
                    if (i == 1) {
                        Images.enemy1Sprite = idleSprites[i];
                        Images.enemy1Attack = attackSprites[i];
                        Images.enemy1Fall = fallSprites[i];
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts the current stage, from onEnter or after the loading countdown. Stage 3 skips the
     * entry dialog because gameMode 2 already starts it in script mode with input enabled. Boss
     * stages play track 5 instead of the map's track.
     */
    private void enterStage() {
        loadStageConfig();
        battleScreen.reset();
        battleScreen.spawnEnemies();
        loadEnemySprites(stageEnemyTypes[stage]);
        battleScreen.setStage(stage);
        tileMap.loadMap(mapIdTable[stageMapTable[stage]]);
        if (stage == 43) {
            battleScreen.setOffset(0, 0);
        }
        setPlayerPosition();
        if (stage != 3) {
            triggerDialog(0);
        }
        if (!GameView.bossStage) {
            gameView.soundManager.playTrack(GameView.musicTrack);
        } else {
            gameView.soundManager.playTrack(5);
        }
        // On stage 4, when ChargeCanvas.chargeCount is 0, the charge canvas is shown in mode 0.
        if (stage == 4 && ChargeCanvas.chargeCount == 0) {
            ChargeCanvas.mode = 0;
            tileMap.app.chargeCanvas.show();
        }
    }

    /**
     * Sets the camera offsets, the hero's position and his facing for the stage. Stages with fixed
     * layouts set them directly or through setTileAnchor, keyed on GameView.entryDoor; other
     * stages use the default case, which places the hero by his current facing. Continuing from a
     * save then applies one-off corrections, and the result is passed to player.setPosition.
     */
    private void setPlayerPosition() {
        switch (stage) {
            case 0:
                tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                pixelOffsetY = 0;
                tileOffsetX = 0;
                PlayerCharacter.posY = GameView.viewHeight - 50;
                PlayerCharacter.direction = 0;
                break;
            case 1:
                if (levelDone[stage]) {
                    // Revisiting stage 1 puts the hero at the right edge with the camera at the
                    // right end. If the old vertical offset lies past the last row, it is clamped
                    // and posY is moved by the rows removed: with a last row of 10 and tileOffsetY
                    // 12, posY gains 32 pixels plus one frame height.
                    tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                    pixelOffsetX = 0;
                    PlayerCharacter.posX = screenWidth - PlayerCharacter.frameWidths[0];
                    PlayerCharacter.posY = PlayerCharacter.posY + PlayerCharacter.frameHeights[0] - 64;
                    if (tileOffsetY > TileMap.mapHeight - TileMap.viewRows) {
                        PlayerCharacter.posY = PlayerCharacter.posY - (TileMap.mapHeight - TileMap.viewRows - tileOffsetY) * 16
                                + PlayerCharacter.frameHeights[0];
                    }
                    tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                    break;
                }
                tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                tileOffsetX = 0;
                pixelOffsetX = 0;
                pixelOffsetY = 0;
                PlayerCharacter.posX = 80;
                PlayerCharacter.posY = GameView.viewHeight;
                PlayerCharacter.direction = 0;
                break;
            case 2:
                tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                tileOffsetX = 0;
                pixelOffsetX = 0;
                pixelOffsetY = 0;
                PlayerCharacter.posX = 0;
                PlayerCharacter.posY = 108;
                break;
            case 4:
                if (levelDone[stage]) {
                    tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                    pixelOffsetX = 0;
                    PlayerCharacter.posX = screenWidth - PlayerCharacter.frameWidths[0];
                    PlayerCharacter.posY += PlayerCharacter.frameHeights[0];
                    if (tileOffsetY > TileMap.mapHeight - TileMap.viewRows) {
                        PlayerCharacter.posY = PlayerCharacter.posY - (TileMap.mapHeight - TileMap.viewRows - tileOffsetY) * 16
                                + PlayerCharacter.frameHeights[0];
                        tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                    }
                    break;
                }
                tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                tileOffsetX = 5;
                pixelOffsetX = 0;
                pixelOffsetY = 0;
                PlayerCharacter.posX = 70;
                PlayerCharacter.posY = 145;
                PlayerCharacter.direction = 1;
                break;
            case 5:
                if (reverseEntry) {
                    tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                    tileOffsetX = 0;
                    pixelOffsetX = 0;
                    pixelOffsetY = 0;
                    PlayerCharacter.posX = 0;
                    PlayerCharacter.posY = 72;
                    break;
                }
                tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                tileOffsetX = 0;
                pixelOffsetX = 0;
                pixelOffsetY = 0;
                PlayerCharacter.posX = 70;
                PlayerCharacter.posY = 190;
                break;
            case 9:
                tileOffsetY = 0;
                pixelOffsetY = 0;
                tileOffsetX = 0;
                pixelOffsetX = 0;
                PlayerCharacter.posX = 0;
                PlayerCharacter.posY = 120;
                PlayerCharacter.direction = 1;
                break;
            case 10:
                tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                tileOffsetX = 0;
                pixelOffsetX = 0;
                pixelOffsetY = 0;
                PlayerCharacter.posX = 112;
                PlayerCharacter.posY = GameView.viewHeight;
                PlayerCharacter.direction = 0;
                break;
            case 11:
                if (!reverseEntry) {
                    tileOffsetY = 0;
                    pixelOffsetY = 0;
                    tileOffsetX = 0;
                    pixelOffsetX = 0;
                    PlayerCharacter.posX = 0;
                    PlayerCharacter.posY = 120;
                    PlayerCharacter.direction = 1;
                    break;
                }
                tileOffsetY = 0;
                pixelOffsetY = 0;
                tileOffsetX = 2;
                pixelOffsetX = 0;
                PlayerCharacter.posX = 60;
                PlayerCharacter.posY = 25;
                PlayerCharacter.direction = 2;
                break;
            case 12:
                tileOffsetY = 3;
                pixelOffsetY = 0;
                tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                pixelOffsetX = 0;
                PlayerCharacter.posX = (18 - tileOffsetX) * 16;
                PlayerCharacter.posY = 60;
                PlayerCharacter.direction = 3;
                break;
            case 18:
                if (GameView.entryDoor == 0) {
                    setTileAnchor(0, 1);
                    break;
                }
                setTileAnchor(0, 0);
                break;
            case 19:
                if (GameView.entryDoor == 0) {
                    setTileAnchor(1, 1);
                    break;
                }
                if (GameView.entryDoor == 1) {
                    setTileAnchor(1, 2);
                    break;
                }
                if (GameView.entryDoor == 2) {
                    setTileAnchor(1, 2);
                }
                break;
            case 20:
            case 21:
                if (GameView.entryDoor == 0) {
                    setTileAnchor(2, 1);
                    break;
                }
                if (GameView.entryDoor == 1) {
                    setTileAnchor(2, 0);
                }
                break;
            case 22:
                if (GameView.entryDoor == 0) {
                    setTileAnchor(1, 1);
                    break;
                }
                if (GameView.entryDoor == 1) {
                    setTileAnchor(1, 0);
                    break;
                }
                if (GameView.entryDoor == 2) {
                    setTileAnchor(1, 2);
                }
                break;
            case 23:
                if (GameView.entryDoor == 1) {
                    setTileAnchor(3, 0);
                    break;
                }
                if (GameView.entryDoor == 0) {
                    setTileAnchor(3, 1);
                }
                break;
            case 24:
            case 41:
                setTileAnchor(0, 0);
                break;
            case 25:
            case 39:
                setTileAnchor(0, 0);
                break;
            case 26:
                if (!reverseEntry) {
                    tileOffsetY = 11;
                    pixelOffsetY = 0;
                    tileOffsetX = 0;
                    pixelOffsetX = 0;
                    PlayerCharacter.posY = 100;
                    PlayerCharacter.posX = 30;
                    PlayerCharacter.allyJoined = false;
                    PlayerCharacter.direction = 2;
                    moveX = 62;
                    moveY = 77;
                    break;
                }
                tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                pixelOffsetY = 0;
                tileOffsetX = 22;
                pixelOffsetX = 0;
                PlayerCharacter.posX = 90;
                PlayerCharacter.posY = GameView.viewHeight - 10;
                PlayerCharacter.direction = 0;
                break;
            case 27:
                if (reverseEntry) {
                    tileOffsetY = 0;
                    pixelOffsetY = 0;
                    tileOffsetX = 0;
                    pixelOffsetX = 0;
                    PlayerCharacter.posX = 80;
                    PlayerCharacter.posY = 10;
                    PlayerCharacter.direction = 2;
                    break;
                }
                tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                pixelOffsetY = 0;
                tileOffsetX = 2;
                pixelOffsetX = 0;
                PlayerCharacter.posX = 90;
                PlayerCharacter.posY = GameView.viewHeight - 10;
                PlayerCharacter.direction = 0;
                break;
            case 32:
                tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                pixelOffsetX = 0;
                pixelOffsetY = 0;
                PlayerCharacter.posY = 120;
                PlayerCharacter.posX = screenWidth - PlayerCharacter.frameWidths[0];
                PlayerCharacter.direction = 3;
                break;
            case 33:
                if (GameView.entryDoor == 1) {
                    setTileAnchor(0, 1);
                    break;
                }
                setTileAnchor(0, 0);
                break;
            case 34:
                if (GameView.entryDoor == 0) {
                    setTileAnchor(1, 1);
                    break;
                }
                if (GameView.entryDoor == 1) {
                    setTileAnchor(1, 0);
                    break;
                }
                if (GameView.entryDoor == 2) {
                    setTileAnchor(1, 2);
                }
                break;
            case 35:
            case 36:
            case 38:
                if (GameView.entryDoor == 0) {
                    setTileAnchor(2, 1);
                    break;
                }
                if (GameView.entryDoor == 1) {
                    setTileAnchor(2, 0);
                }
                break;
            case 37:
                if (GameView.entryDoor == 0) {
                    setTileAnchor(1, 1);
                    break;
                }
                if (GameView.entryDoor == 1) {
                    setTileAnchor(1, 0);
                    break;
                }
                if (GameView.entryDoor == 2) {
                    setTileAnchor(1, 2);
                }
                break;
            case 40:
                if (GameView.entryDoor == 0) {
                    setTileAnchor(3, 1);
                    break;
                }
                if (GameView.entryDoor == 1) {
                    setTileAnchor(3, 0);
                }
                break;
            case 42:
                tileOffsetY = 0;
                pixelOffsetY = 0;
                tileOffsetX = 0;
                pixelOffsetX = 0;
                PlayerCharacter.posX = 68;
                PlayerCharacter.posY = 160;
                PlayerCharacter.direction = 0;
                break;
            case 43:
                tileOffsetY = 0;
                pixelOffsetY = 0;
                tileOffsetX = 0;
                pixelOffsetX = 0;
                PlayerCharacter.posX = 80;
                PlayerCharacter.posY = 160;
                PlayerCharacter.direction = 0;
                break;
            default:
                // place the hero at the edge he entered from
                switch (PlayerCharacter.direction) {
                    case 0:
                        // Facing 0: camera at the bottom, hero 50 pixels above the view's bottom.
                        // A horizontal offset past the last column is clamped and posX shifted by
                        // the difference: with a last column of 20 and tileOffsetX 23, posX gains
                        // 48.
                        tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                        pixelOffsetY = 0;
                        PlayerCharacter.posY = GameView.viewHeight - 50;
                        if (tileOffsetX > TileMap.mapWidth - TileMap.viewCols) {
                            PlayerCharacter.posX -= (TileMap.mapWidth - TileMap.viewCols - tileOffsetX) * 16;
                            tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                        }
                        break;
                    case 1:
                        // Facing 1: the hero starts at the left edge. The vertical clamp works as
                        // on revisits, but here a frame height is subtracted after a clamp and
                        // added when no clamp is needed.
                        pixelOffsetX = 0;
                        tileOffsetX = 0;
                        PlayerCharacter.posX = 0;
                        if (tileOffsetY > TileMap.mapHeight - TileMap.viewRows) {
                            PlayerCharacter.posY = PlayerCharacter.posY - (TileMap.mapHeight - TileMap.viewRows - tileOffsetY) * 16
                                    - PlayerCharacter.frameHeights[0];
                            tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                            break;
                        }
                        PlayerCharacter.posY += PlayerCharacter.frameHeights[0];
                        break;
                    case 2:
                        // Facing 2: the camera goes to the top row with the hero one frame height
                        // down, and the same horizontal clamp as facing 0 applies.
                        pixelOffsetY = 0;
                        tileOffsetY = 0;
                        PlayerCharacter.posY = PlayerCharacter.frameHeights[0];
                        if (tileOffsetX > TileMap.mapWidth - TileMap.viewCols) {
                            PlayerCharacter.posX -= (TileMap.mapWidth - TileMap.viewCols - tileOffsetX) * 16;
                            tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                        }
                        break;
                    case 3:
                        // Facing 3: the hero starts at the right edge, with the same vertical
                        // clamp as a revisit.
                        tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                        pixelOffsetX = 0;
                        PlayerCharacter.posX = screenWidth - PlayerCharacter.frameWidths[0];
                        PlayerCharacter.posY += PlayerCharacter.frameHeights[0];
                        if (tileOffsetY > TileMap.mapHeight - TileMap.viewRows) {
                            PlayerCharacter.posY = PlayerCharacter.posY - (TileMap.mapHeight - TileMap.viewRows - tileOffsetY) * 16
                                    + PlayerCharacter.frameHeights[0];
                            tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                        }
                        break;
                    default:
                        break;
                }
                break;
        }
        // Continuing from a save applies these per-stage corrections once; menuState then goes
        // back to 0, so later stage loads skip them.
        if (MenuScreen.menuState == 1) {
            if (stage == 8) {
                PlayerCharacter.posX = 0;
                PlayerCharacter.posY = 160;
            } else if (stage == 7) {
                TileMap.clearLevel7();
                player.stairsLock = true;
            } else if (stage == 10) {
                Enemy.defeated[0] = false;
            } else if (stage == 5 || stage == 16) {
                PlayerCharacter.posX = 120;
            } else if (stage == 13 || stage == 14) {
                PlayerCharacter.posX = 0;
                PlayerCharacter.posY = 108;
            } else if (stage == 15) {
                PlayerCharacter.posX = 120;
            } else if (stage == 32) {
                Enemy.defeated[2] = false;
            } else if (stage == 37) {
                PlayerCharacter.posX = 88;
            }
            MenuScreen.menuState = 0;
        }
        // The ally is out of the party on stages 0 to 3 and 18 to 25, whatever the script or save
        // said.
        if (stage >= 18 && stage <= 25 || stage < 4) {
            PlayerCharacter.allyJoined = false;
        }
        player.setPosition(PlayerCharacter.posX, PlayerCharacter.posY, tileOffsetY, tileOffsetX, pixelOffsetX, pixelOffsetY,
                PlayerCharacter.direction);
    }

    /**
     * Places the hero on a fixed map cell for one of four layouts (tileType) and an entry
     * (subType). The camera goes to the top or bottom and the left or right end, and cell (cx, cy)
     * becomes screen position ((cx - tileOffsetX) * 16, (cy - tileOffsetY) * 16). For type 0,
     * subType 1, with a last column of 8 and a last row of 0, cell (11, 6) lands at (48, 96).
     * Unknown pairs change nothing.
     */
    private static void setTileAnchor(int tileType, int subType) {
        switch (tileType) {
            case 0:
                if (subType == 1) {
                    tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                    tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                    pixelOffsetX = 0;
                    pixelOffsetY = 0;
                    PlayerCharacter.posX = (11 - tileOffsetX) * 16;
                    PlayerCharacter.posY = (6 - tileOffsetY) * 16;
                    PlayerCharacter.direction = 0;
                    return;
                }
                tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                pixelOffsetX = 0;
                pixelOffsetY = 0;
                PlayerCharacter.posX = (12 - tileOffsetX) * 16;
                PlayerCharacter.posY = (14 - tileOffsetY) * 16;
                PlayerCharacter.direction = 3;
                return;
            case 1:
                if (subType == 0) {
                    tileOffsetY = 0;
                    tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                    pixelOffsetX = 0;
                    pixelOffsetY = 0;
                    PlayerCharacter.posX = (13 - tileOffsetX) * 16;
                    PlayerCharacter.posY = (3 - tileOffsetY) * 16;
                    PlayerCharacter.direction = 2;
                    return;
                }
                if (subType == 2) {
                    tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                    tileOffsetX = 0;
                    pixelOffsetX = 0;
                    pixelOffsetY = 0;
                    PlayerCharacter.posX = (3 - tileOffsetX) * 16;
                    PlayerCharacter.posY = (14 - tileOffsetY) * 16;
                    PlayerCharacter.direction = 2;
                    return;
                }
                if (subType == 1) {
                    tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                    tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                    pixelOffsetX = 0;
                    pixelOffsetY = 0;
                    PlayerCharacter.posX = (12 - tileOffsetX) * 16 - 148;
                    PlayerCharacter.posY = (20 - tileOffsetY) * 16 - 80;
                    return;
                }
                break;
            case 2:
                if (subType == 0) {
                    tileOffsetY = 0;
                    tileOffsetX = 0;
                    pixelOffsetX = 0;
                    pixelOffsetY = 0;
                    PlayerCharacter.posX = (5 - tileOffsetX) * 16;
                    PlayerCharacter.posY = (2 - tileOffsetY) * 16;
                    PlayerCharacter.direction = 2;
                    return;
                }
                if (subType == 1) {
                    tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                    tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                    pixelOffsetX = 0;
                    pixelOffsetY = 0;
                    PlayerCharacter.posX = (10 - tileOffsetX) * 16;
                    PlayerCharacter.posY = (14 - tileOffsetY) * 16;
                    PlayerCharacter.direction = 2;
                    return;
                }
                break;
            case 3:
                if (subType == 0) {
                    tileOffsetY = 0;
                    tileOffsetX = TileMap.mapWidth - TileMap.viewCols;
                    pixelOffsetX = 0;
                    pixelOffsetY = 0;
                    PlayerCharacter.posX = (10 - tileOffsetX) * 16;
                    PlayerCharacter.posY = (2 - tileOffsetY) * 16;
                    PlayerCharacter.direction = 2;
                    return;
                }
                if (subType == 1) {
                    tileOffsetY = TileMap.mapHeight - TileMap.viewRows;
                    tileOffsetX = 0;
                    pixelOffsetX = 0;
                    pixelOffsetY = 0;
                    PlayerCharacter.posX = (2 - tileOffsetX) * 16 - 16;
                    PlayerCharacter.posY = (14 - tileOffsetY) * 16 + 16;
                    PlayerCharacter.direction = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lets gameView drop its sprites when the scene closes; stage and enemy sheets are freed
     * separately, on the paths that leave for the title.
     */
    public final void onExit() {
        if (gameView != null) {
            gameView.resetSprites();
        }
    }

    /**
     * Turns key codes into KeyState flags, which update reads and mostly clears itself. While a
     * reward header shows, the first key press only dismisses it and sets no flag; its release
     * still clears the flag.
     */
    public final void onKeyPressed(int keyCode) {
        System.out.println(keyCode);
        if (rewardShown) {
            rewardShown = false;
            return;
        }
        switch (keyCode) {
            case -7:
                KeyState.cancel = true;
                return;
            case -6:
                KeyState.select = true;
                return;
            case -5:
                KeyState.fire = true;
                return;
            case -4:
                KeyState.right = true;
                return;
            case -3:
                KeyState.left = true;
                return;
            case -2:
                KeyState.down = true;
                return;
            case -1:
                KeyState.up = true;
                return;
            case 49:
                KeyState.itemKey = true;
                return;
            case 51:
                KeyState.magicKey = true;
                return;
            case 55:
                KeyState.skillKey = true;
                break;
            default:
                break;
        }
    }

    /**
     * Mirrors onKeyPressed, clearing the flag for each released key.
     */
    public final void onKeyReleased(int keyCode) {
        switch (keyCode) {
            case -7:
                KeyState.cancel = false;
                return;
            case -6:
                KeyState.select = false;
                return;
            case -5:
                KeyState.fire = false;
                return;
            case -4:
                KeyState.right = false;
                return;
            case -3:
                KeyState.left = false;
                return;
            case -2:
                KeyState.down = false;
                return;
            case -1:
                KeyState.up = false;
                return;
            case 49:
                KeyState.itemKey = false;
                return;
            case 51:
                KeyState.magicKey = false;
                return;
            case 55:
                KeyState.skillKey = false;
                break;
            default:
                break;
        }
    }

    /**
     * Morale must reach 4 up to level index 4 and 5 above, so morale 4 passes at level 4 and fails
     * at level 5. Against boss 3 no target is needed. Otherwise a live enemy must exist:
     * Collision.hit mirrors the outcome, and the target cursor is reset to 0 so left and right
     * start from the first enemy.
     */
    private boolean canUseSpecial(int playerLevel, int morale) {
        boolean ready = false;
        if (playerLevel <= 4) {
            if (morale >= 4) {
                ready = true;
            }
        } else if (morale >= 5) {
            ready = true;
        }
        if (GameView.bossStage && GameView.bossType == 3) {
            specialActive = ready;
            return ready;
        }
        if (ready && findTarget(true, false, true)) {
            Collision.hit = true;
            specialActive = true;
            targetIndex = 0;
        } else {
            Collision.hit = false;
            specialActive = false;
            ready = false;
        }
        return ready;
    }

    /**
     * Triples special damage from level index 6 and doubles it at level 5, so 30 becomes 90 or 60;
     * lower levels keep the computed value.
     */
    private static void scaleDamage() {
        if (GameView.playerLevel >= 6) {
            PlayerCharacter.damageResult *= 3;
            return;
        }
        if (GameView.playerLevel >= 5) {
            PlayerCharacter.damageResult *= 2;
            return;
        }
        PlayerCharacter.damageResult = PlayerCharacter.damageResult;
    }

    /**
     * One frame of the scene. Every mode draws onto a screen freshly filled with black.
     */
    public final void update() {
        gameView.fillScreen(0, 0, 0);
        switch (gameMode) {
            case 0:
                switch (subMode) {
                    case 0: {
                        // Free play. Cancel opens the menu through gameMode 4; select does the
                        // same and also shows the charge canvas in mode 2.
                        if (KeyState.cancel) {
                            gameMode = 4;
                            return;
                        }
                        if (KeyState.select) {
                            gameMode = 4;
                            ChargeCanvas.mode = 2;
                            GameAppBase.instance.chargeCanvas.show();
                        }
                        // Movement first, then the enemies, then the frame is drawn: map, actors
                        // sorted by depth, and the map's top layer over them.
                        player.updateMovement();
                        player.applyPendingOffset();
                        for (int i = 0; i < BattleScreen.enemyCount; i++) {
                            battleScreen.enemies[i].updateOffscreen();
                            battleScreen.enemies[i].update();
                        }
                        battleScreen.updateEnemies();
                        drawMap();
                        drawActors();
                        drawMapOverlay();
                        // The special move key is accepted only in action state 1, and only when
                        // canUseSpecial finds it ready.
                        if (KeyState.skillKey) {
                            KeyState.skillKey = false;
                            if (PlayerCharacter.actionState == 1) {
                                if (!canUseSpecial(GameView.playerLevel, attackBonus)) {
                                    gameView.drawTitledHeader(40, Images.messageBox, "\u58eb\u6c14\u4e0d\u8db3");
                                } else {
                                    itemCursor = 0;
                                    subMode = 2;
                                }
                            }
                        }
                        // The spell key needs the ally in the party, a stage above 4, action state
                        // 1 and MP strictly above the cost: MP 10 against a cost of 10 is refused.
                        if (KeyState.magicKey && PlayerCharacter.allyJoined && stage > 4 && PlayerCharacter.actionState == 1) {
                            KeyState.magicKey = false;
                            if (PlayerCharacter.mp - player.mpCost > 0) {
                                int[] owned;
                                // With no spells owned, update returns early, so the status bar
                                // and dialog are skipped for this frame.
                                if ((owned = collectPositive(PlayerCharacter.spellCounts)) == null) {
                                    return;
                                }
                                shopItems = new int[owned.length];
                                for (int i = 0; i < owned.length; i++) {
                                    shopItems[i] = owned[i];
                                }
                                itemCount = 0;
                                itemCount = shopItems.length;
                                if (itemCount > 0) {
                                    itemPickerOpen = true;
                                    subMode = 2;
                                    itemCursor = 0;
                                    targetIndex = 0;
                                }
                            } else {
                                gameView.drawTitledHeader(40, Images.messageBox, "MP\u592a\u5c0f");
                            }
                        }
                        if (KeyState.itemKey) {
                            KeyState.itemKey = false;
                            int[] owned;
                            if ((owned = collectPositive(PlayerCharacter.itemCounts)) == null) {
                                return;
                            }
                            shopItems = new int[owned.length];
                            for (int i = 0; i < owned.length; i++) {
                                shopItems[i] = owned[i];
                            }
                            itemCount = shopItems.length;
                            if (itemCount > 0) {
                                itemCursor = 0;
                                itemUsePending = true;
                                subMode = 2;
                            } else {
                                gameView.drawTitledHeader(40, Images.messageBox, "\u4f60\u6ca1\u6709\u4efb\u4f55\u9053\u5177");
                            }
                        }
                        // The fire key on stages 34 to 38, with the stage not yet done,
                        // stageDifficulty below 1 and the hero's tile not blocked for code 15,
                        // opens the spell picker in gate mode under the same MP rule.
                        if (KeyState.fire && !levelDone[stage] && stageDifficulty < 1
                                && !Collision.isBlocked(PlayerCharacter.tileX, PlayerCharacter.tileY, 15) && stage >= 34
                                && stage <= 38) {
                            if (PlayerCharacter.mp - player.mpCost > 0) {
                                KeyState.fire = false;
                                targetingMode = true;
                                int[] owned;
                                if ((owned = collectPositive(PlayerCharacter.spellCounts)) == null) {
                                    return;
                                }
                                shopItems = new int[owned.length];
                                for (int i = 0; i < owned.length; i++) {
                                    shopItems[i] = owned[i];
                                }
                                itemCount = 0;
                                itemCount = shopItems.length;
                                if (itemCount > 0) {
                                    itemPickerOpen = true;
                                    subMode = 2;
                                    itemCursor = 0;
                                    targetIndex = 0;
                                }
                            } else {
                                gameView.drawTitledHeader(40, Images.messageBox, "MP\u592a\u5c0f");
                            }
                        }
                        if (autoSavePending) {
                            saveGame();
                            autoSavePending = false;
                        }
                        // Draws a fixed label at the lower left; the clip is reset to 240 by 320
                        // first so earlier clipping cannot cut it.
                        gameView.graphics.setColor(255, 0, 0);
                        gameView.graphics.setClip(0, 0, 240, 320);
                        gameView.graphics.drawString("\u8d2d\u4e70", 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                        break;
                    }
                    case 1:
                        // Script mode: stage 29's script runs without the map or actors being
                        // drawn.
                        if (stage != 29) {
                            drawMap();
                            drawActors();
                        }
                        updateState(stage);
                        // Stages 2, 18 and 26 run their scripts before any dialog sets
                        // inputEnabled, so they stay in subMode 1; other stages drop back to free
                        // play.
                        if (!inputEnabled && stage != 2 && stage != 18 && stage != 26) {
                            subMode = 0;
                        }
                        if (stage != 29) {
                            drawMapOverlay();
                        }
                        if (flashActive) {
                            gameView.fillScreen(0, 0, 0);
                        }
                        break;
                    // Picks what to resolve, in priority order: spell targeting, item use, special
                    // targeting, gate unlock, and finally the pickers themselves.
                    case 2:
                        drawMap();
                        drawActors();
                        drawMapOverlay();
                        if (magicActive) {
                            handleSelect(false, true);
                            drawTargetPrompt();
                            break;
                        }
                        if (itemInUse) {
                            // Item ids: 0 to 4 are aimed at anyone while the action state is not
                            // 0, and otherwise send the player back to the picker; 5 to 9 are
                            // aimed at the heroes; 10 clears action state 8; 11 is aimed at
                            // enemies except on boss stages; 12 and 13 return straight to play.
                            switch (shopItems[itemCursor]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    if (PlayerCharacter.actionState != 0) {
                                        handleSelect(false, true);
                                        if (GameView.bossStage && GameView.bossType == 3) {
                                            gameView.drawCursor(screenWidth / 2 - 4, 14, Images.cursorImage, true);
                                            break;
                                        }
                                        drawTargetPrompt();
                                        break;
                                    }
                                    itemUsePending = true;
                                    itemInUse = false;
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                    handleSelect(true, false);
                                    drawTargetPrompt();
                                    break;
                                case 8:
                                case 9:
                                    handleSelect(true, false);
                                    drawTargetPrompt();
                                    break;
                                case 10:
                                    if (PlayerCharacter.actionState == 8) {
                                        PlayerCharacter.actionState = 1;
                                        subMode = 0;
                                        magicActive = false;
                                        itemInUse = false;
                                        specialActive = false;
                                    }
                                    break;
                                case 11:
                                    if (GameView.bossStage) {
                                        PlayerCharacter.actionState = player.savedActionState;
                                        subMode = 0;
                                        magicActive = false;
                                        itemInUse = false;
                                        specialActive = false;
                                        break;
                                    }
                                    if (PlayerCharacter.actionState != 0) {
                                        handleSelect(false, true);
                                        drawTargetPrompt();
                                        break;
                                    }
                                    itemUsePending = true;
                                    itemInUse = false;
                                    break;
                                case 12:
                                case 13:
                                    PlayerCharacter.actionState = player.savedActionState;
                                    subMode = 0;
                                    magicActive = false;
                                    itemInUse = false;
                                    specialActive = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if (specialActive) {
                            handleSelect(false, true);
                            drawTargetPrompt();
                            break;
                        }
                        if (unlockAnimActive) {
                            // When the unlock flash finishes, the stage is marked done and its
                            // barrier removed.
                            if (gameView.playFlash(targetX, targetY, Images.glaveFlash, false)) {
                                levelDone[stage] = true;
                                tileMap.removeBarrier();
                                unlockAnimActive = false;
                                subMode = 0;
                            }
                            break;
                        }
                        updateItemPicker();
                        break;
                    // Cast intro for spells and specials: the move name shows for 8 frames, and
                    // frame 1 loads the effect sheet. A spell sheet path is the prefix plus the
                    // spell id, so spell 3 loads "/res/ling_mic3.png"; the special loads
                    // player_kill0 below level index 5 and player_kill1 from there on.
                    case 3:
                        if (magicActive) {
                            gameView.drawTitledHeader(40, Images.messageBox, player.spellNames[shopItems[itemCursor]]);
                        }
                        if (specialActive) {
                            String skillName;
                            if (GameView.playerLevel < 5) {
                                skillName = "\u80cc\u7a7a\u65a9";
                            } else {
                                skillName = "\u817e\u9f99\u7834";
                            }
                            gameView.drawTitledHeader(40, Images.messageBox, skillName);
                        }
                        animTick++;
                        if (animTick == 1) {
                            effectSprite = new ImageFrame();
                            if (magicActive) {
                                loadEffectSprite("/res/ling_mic", shopItems[itemCursor]);
                            }
                            if (specialActive) {
                                effectSprite = new ImageFrame();
                                if (GameView.playerLevel < 5) {
                                    player.killMoveIndex = 0;
                                } else {
                                    player.killMoveIndex = 1;
                                }
                                effectSprite.load("/res/player_kill" + String.valueOf(player.killMoveIndex) + ".png");
                                Images.effectImage = effectSprite;
                            }
                        }
                        if (animTick == 8) {
                            animTick = 0;
                            subMode = 4;
                        }
                        break;
                    // Resolves the confirmed action once its animation reports done.
                    case 4:
                        if (magicActive) {
                            if (!magicReady) {
                                drawMap();
                            }
                            drawTargetCloseup(targetSlot);
                            drawMagicEffect();
                            if (magicDone) {
                                magicDone = false;
                                magicActive = false;
                                magicReady = false;
                                // A spell on a boss stage stuns the boss and sets the global enemy
                                // cooldown to 1800.
                                if (GameView.bossStage) {
                                    GameView.bossStunned = true;
                                    Enemy.globalCooldown = 1800L;
                                }
                                PlayerCharacter.mp -= player.mpCost;
                                GameView.attackUsed = true;
                                // Spells 2 to 4 deal element-scaled damage. 0 and 1 only
                                // change modifiers, with damage set to 0.
                                if (shopItems[itemCursor] > 1 && shopItems[itemCursor] <= 4) {
                                    player.computeMagicDamage();
                                    applyElement(shopItems[itemCursor], targetSlot);
                                    applyDamageToTarget();
                                    subMode = 5;
                                } else {
                                    subMode = 5;
                                    PlayerCharacter.damageResult = 0;
                                    applyElement(shopItems[itemCursor], targetSlot);
                                }
                            }
                        } else if (itemInUse) {
                            drawMap();
                            drawActors();
                            switch (shopItems[itemCursor]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    // Element items: the icon blinks on even frames over the
                                    // target, or over the screen centre for boss 3. When castFrame
                                    // passes 10, on the eleventh frame, the target's element
                                    // becomes the item's id.
                                    castFrame++;
                                    if (castFrame % 2 == 0) {
                                        if (GameView.bossStage && GameView.bossType == 3) {
                                            gameView.drawGridSprite(screenWidth / 2 - 9, 80, Images.itemIcons, shopItems, itemCursor);
                                        } else {
                                            gameView.drawGridSprite(targetX + battleScreen.enemies[targetSlot].width / 2 - 12,
                                                    targetY + battleScreen.enemies[targetSlot].height / 2 - 12, Images.itemIcons,
                                                    shopItems, itemCursor);
                                        }
                                    }
                                    if (castFrame > 10) {
                                        if (targetSlot < 3) {
                                            battleScreen.enemies[targetSlot].element = shopItems[itemCursor];
                                        } else if (targetSlot == 3) {
                                            PlayerCharacter.allyElement = shopItems[itemCursor];
                                        } else if (targetSlot == 4) {
                                            player.element = shopItems[itemCursor];
                                        }
                                        itemInUse = false;
                                        magicReady = false;
                                        castFrame = 0;
                                        subMode = 0;
                                    }
                                    break;
                                case 5:
                                case 6:
                                case 7:
                                    // Restoratives: the number rises 2 pixels a frame and is
                                    // centred by digit count, so a value of 100 starts at targetX
                                    // - 2. After six frames (castFrame 12) the value is added to
                                    // the hero's or ally's HP and capped at the maximum.
                                    castFrame += 2;
                                    gameView.drawNumber(
                                            targetX + 10 - 4 * String.valueOf(player.itemEffectValues[shopItems[itemCursor] - 5]).length(),
                                            targetY - 5 - castFrame, player.itemEffectValues[shopItems[itemCursor] - 5],
                                            Images.numberImage, 2);
                                    if (castFrame > 10) {
                                        itemInUse = false;
                                        magicReady = false;
                                        castFrame = 0;
                                        subMode = 0;
                                        if (targetSlot == 4) {
                                            PlayerCharacter.hp += player.itemEffectValues[shopItems[itemCursor] - 5];
                                            if (PlayerCharacter.maxHp < PlayerCharacter.hp) {
                                                PlayerCharacter.hp = PlayerCharacter.maxHp;
                                            }
                                            break;
                                        }
                                        if (targetSlot == 3) {
                                            PlayerCharacter.allyHp += player.itemEffectValues[shopItems[itemCursor] - 5];
                                            if (player.allyMaxHp < PlayerCharacter.allyHp) {
                                                PlayerCharacter.allyHp = player.allyMaxHp;
                                            }
                                        }
                                    }
                                    break;
                                case 8:
                                case 9:
                                    // MP items take their value from the same table at id - 8, and
                                    // only the ally (slot 3) gains MP.
                                    castFrame += 2;
                                    gameView.drawNumber(
                                            targetX + 10 - 4 * String.valueOf(player.itemEffectValues[shopItems[itemCursor] - 8]).length(),
                                            targetY - 5 - castFrame, player.itemEffectValues[shopItems[itemCursor] - 8],
                                            Images.numberImage, 2);
                                    if (castFrame > 10) {
                                        itemInUse = false;
                                        magicReady = false;
                                        castFrame = 0;
                                        subMode = 0;
                                        if (targetSlot != 4 && targetSlot == 3) {
                                            PlayerCharacter.mp += player.itemEffectValues[shopItems[itemCursor] - 8];
                                            if (player.maxMp < PlayerCharacter.mp) {
                                                PlayerCharacter.mp = player.maxMp;
                                            }
                                        }
                                        itemCursor = 0;
                                    }
                                    break;
                                case 10:
                                    if (PlayerCharacter.actionState == 8) {
                                        PlayerCharacter.actionState = 1;
                                    } else if (PlayerCharacter.allyActionState == 8) {
                                        PlayerCharacter.allyActionState = 0;
                                    }
                                    subMode = 0;
                                    break;
                                case 11:
                                    if (targetSlot < 3) {
                                        battleScreen.enemies[targetSlot].enemyState = 7;
                                    }
                                    itemInUse = false;
                                    magicReady = false;
                                    subMode = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // After a special, morale goes to 0 and the damage is computed, scaled by
                        // level and dealt to the target slot.
                        if (specialActive) {
                            if (!magicReady) {
                                drawMap();
                            }
                            drawTargetCloseup(targetSlot);
                            drawSpecialEffect();
                            if (specialDone) {
                                PlayerCharacter.actionState = 1;
                                attackBonus = 0;
                                specialDone = false;
                                specialActive = false;
                                magicReady = false;
                                if (GameView.bossStage) {
                                    GameView.bossStunned = true;
                                    Enemy.globalCooldown = 1800L;
                                }
                                GameView.attackUsed = true;
                                player.computeSpecialDamage();
                                scaleDamage();
                                applyDamageToTarget();
                                subMode = 5;
                            }
                        }
                        break;
                    // Clears the action flags, frees the effect sheet and returns to free play.
                    case 5:
                        magicActive = false;
                        itemInUse = false;
                        specialActive = false;
                        if (effectSprite != null) {
                            effectSprite.release();
                            effectSprite = null;
                        }
                        subMode = 0;
                        break;
                    // Starts a boss attack. Special phases release the map sheet, except on stage
                    // 43, and subMode 8 loads it back.
                    case 6:
                        if (bossAttackPhase != 0 && stage != 43) {
                            mapImage.release();
                            mapImage = null;
                        }
                        startAttack(GameView.bossType, bossAttackPhase);
                        break;
                    // Plays a special boss attack at whichever hero isPlayerAlive picks. When it
                    // finishes, the damage is set from attackDamageTable and the boss returns to
                    // state 0; later phases go on to subMode 8 with the phase reset to 0.
                    case 7:
                        if (bossAttackPhase == 0) {
                            drawMap();
                        }
                        drawActors();
                        if (isPlayerAlive()) {
                            targetX = PlayerCharacter.posX;
                            targetY = PlayerCharacter.posY;
                        } else {
                            targetX = PlayerCharacter.allyX;
                            targetY = PlayerCharacter.allyY;
                        }
                        if (gameView.playBossAttack(targetX, targetY, GameView.bossType, bossAttackPhase)) {
                            if (bossAttackPhase == 0) {
                                subMode = 0;
                                applyBossAttack(GameView.bossType, bossAttackPhase);
                            } else {
                                // The later phases take their damage from the table here too.
                                applyBossAttack(GameView.bossType, bossAttackPhase);
                                subMode = 8;
                                bossAttackPhase = 0;
                            }
                            battleScreen.enemies[0].enemyState = 0;
                        }
                        break;
                    // Reloads the map and the phase 0 sheet (startAttack returns to subMode 0) and
                    // plays the hit on the hero that was attacked.
                    case 8:
                        reloadMapImage();
                        startAttack(GameView.bossType, bossAttackPhase);
                        if (isPlayerAlive()) {
                            PlayerCharacter.actionState = 6;
                            break;
                        }
                        PlayerCharacter.allyActionState = 2;
                        break;
                    // Level-up: 9 loads the banner, raises the level and refreshes stats; 11 shows
                    // the header until fire; 10 frees the banner and restores the action states,
                    // forcing 0 on stages whose stageDifficulty is 0 or less.
                    case 9:
                        drawMap();
                        drawActors();
                        loadLevelUpSprite(true);
                        subMode = 11;
                        GameView.playerLevel++;
                        player.initLevelStats();
                        PlayerCharacter.actionState = 9;
                        PlayerCharacter.allyActionState = 3;
                        break;
                    case 10:
                        drawMap();
                        drawActors();
                        loadLevelUpSprite(false);
                        subMode = 0;
                        PlayerCharacter.actionState = player.savedActionState;
                        PlayerCharacter.allyActionState = 0;
                        if (stageDifficulty <= 0) {
                            PlayerCharacter.actionState = 0;
                            player.savedActionState = 0;
                        }
                        break;
                    case 11:
                        drawMap();
                        drawActors();
                        gameView.drawTitledHeader(40, Images.messageBox, "\u7b49\u7ea7\u63d0\u5347");
                        if (KeyState.fire) {
                            subMode = 10;
                        }
                        break;
                    case 14:
                        subMode = 0;
                        break;
                    default:
                        break;
                }
                // After any subMode, in this order: dialog text, the queued trigger (never on
                // stage 15), a pending reload, the reward header and the HUD, so text and HUD draw
                // over the scene.
                if (waitFlag) {
                    gameView.drawBorderBar(Images.borderBar);
                    gameView.updateTypewriter(messages, 20, 183);
                }
                if (stage != 15) {
                    triggerDialog(queuedAction);
                }
                if (levelExitFlag) {
                    gameMode = 2;
                    levelExitFlag = false;
                }
                if (rewardShown) {
                    gameView.drawTitledHeader(38, Images.messageBox, rewardText);
                }
                drawStatusBar();
                break;
            // Pause menu; its header shows while messageTimer is 0 or more.
            case 1:
                updateMenuStatus();
                if (messageTimer >= 0) {
                    gameView.drawTitledHeader(40, Images.messageBox, message);
                    messageTimer--;
                }
                break;
            // Loading: ticks 0 to 10 show the loading text. Tick 0 picks the text or, on autosave
            // stages, sets autoSavePending; tick 5 frees the stage and enemy sheets. The eleventh
            // frame resets the script state and calls enterStage.
            case 2:
                if (loadingTick > 10) {
                    pendingAction = false;
                    waitFlag = false;
                    entryDone = false;
                    inputEnabled = false;
                    phase = 0;
                    timer = 0;
                    waitCounter = 0;
                    animFrame = 0;
                    offsetShake = 0;
                    hitCount = 0;
                    phaseDone = false;
                    // Stage 3 starts directly in its script with input enabled, which is why
                    // enterStage skips its entry dialog.
                    if (stage == 3) {
                        subMode = 1;
                        inputEnabled = true;
                    }
                    enterStage();
                    gameMode = 0;
                    loadingTick = 0;
                } else {
                    if (loadingTick == 0) {
                        if (stage != 7 && stage != 12 && stage != 15 && stage != 22 && stage != 28 && stage != 31
                                && stage != 34 && stage != 38) {
                            loadingText = "\u8bfb\u53d6\u6570\u636e";
                        } else {
                            autoSavePending = true;
                        }
                    }
                    if (loadingTick == 5) {
                        releaseSprites();
                        releaseEnemySprites();
                    }
                    loadingTick++;
                }
                gameView.graphics.setColor(255, 255, 255);
                // The number of dots cycles with the tick: tick 6 shows two dots, tick 8 none.
                gameView.graphics.drawString(String.valueOf(loadingText) + "....".substring(0, loadingTick % 4), 96, 180, 20);
                break;
            case 3:
                gameView.quit();
                break;
            // Loads the menu sheets once on the way into the pause menu.
            case 4:
                gameMode = 1;
                loadMenuSprites();
                break;
            // Loads the shop sheets and resets all shop state, then shows the shop from the next
            // frame.
            case 5:
                loadShopSprites(shopType);
                gameMode = 6;
                shopMenuState = 0;
                shopCursor = 1;
                shopCursorB = 0;
                shopPage = 0;
                shopSubIndex = 0;
                shopItems = null;
                purchaseResult = -1;
                purchaseTimer = 0;
                break;
            case 6:
                gameView.drawShopBackground(Images.menuPicture, Images.shopSheet);
                gameView.drawBorderBar(Images.borderBar);
                if (purchaseMsgTimer > 0) {
                    purchaseMsgTimer--;
                    gameView.drawTitledHeader(70, Images.messageBox, "\u4e70\u5356\u6210\u529f");
                }
                // updateItemShop and updateEquipShop can switch to gameMode 8 after freeing the
                // shop sheets, in which case drawing is skipped for the frame.
                if (shopType == 0) {
                    updateItemShop();
                    if (gameMode == 8) {
                        return;
                    }
                    gameView.drawItemShop(Images.menuPointer, shopMenuState, shopCursor, selectedItems, shopSubIndex, player);
                } else {
                    updateEquipShop();
                    if (gameMode != 8) {
                        gameView.drawEquipShop(Images.menuPointer, shopMenuState, shopCursor, shopCursorB, shopSubIndex,
                                selectedItems, player, purchaseResult);
                    }
                }
                gameView.graphics.setColor(255, 255, 0);
                gameView.graphics.drawString("\u91d1 " + String.valueOf(PlayerCharacter.gold), 0, 0, 20);
                break;
            // Death screen: its text shows for 20 frames, then the same reset as stage 43 returns
            // to the title.
            case 7:
                deathTimer++;
                if (deathTimer > 20) {
                    menuLevel = 0;
                    subCursor = 0;
                    blinkPhase = 0;
                    itemPickerOpen = false;
                    GameView.menuPage = 0;
                    MenuScreen.cursorIndex = 0;
                    gameMode = 0;
                    subMode = 0;
                    GameView.playerLevel = 0;
                    PlayerCharacter.exp = 0;
                    for (int i = 0; i < 12; i++) {
                        PlayerCharacter.itemCounts[i] = 0;
                    }
                    PlayerCharacter.itemCounts[4] = 1;
                    PlayerCharacter.itemCounts[5] = 1;
                    PlayerCharacter.weaponIndex = 0;
                    PlayerCharacter.armorIndex = 0;
                    PlayerCharacter.allyWeaponIndex = 0;
                    PlayerCharacter.allyArmorIndex = 0;
                    releaseSprites();
                    releaseEnemySprites();
                    gameView.sceneManager.show(this, gameView.menuScene, false);
                    deathTimer = 0;
                    return;
                }
                gameView.graphics.setColor(255, 255, 255);
                gameView.graphics.drawString("\u4e0d\u5e78\u6218\u6b7b", 68, 72, 20);
                break;
            // Leaving the shop or menu: frees their sheets, shows the loading text for 11 frames
            // and returns to free play.
            case 8:
                if (shopSprites != null) {
                    for (int i = 0; i < shopSprites.length; i++) {
                        shopSprites[i].release();
                    }
                    shopSprites = null;
                }
                if (loadingTick > 10) {
                    loadingTick = 0;
                    gameMode = 0;
                    subMode = 0;
                } else {
                    loadingTick++;
                }
                gameView.graphics.setColor(255, 255, 255);
                gameView.graphics.drawString("\u8bfb\u53d6\u6570\u636e" + "....".substring(0, loadingTick % 4), 96, 180, 20);
                break;
            // Draws fixed text on a 176 by 220 black rectangle and quits once noticeTick passes
            // 30.
            case 9:
                gameView.graphics.setColor(0);
                gameView.graphics.fillRect(0, 0, 176, 220);
                gameView.graphics.setColor(255, 255, 255);
                gameView.graphics.drawString("\u8bf7\u8d2d\u4e70\u6b63\u7248", 48, 100, 20);
                if (noticeTick > 30) {
                    gameView.quit();
                }
                noticeTick++;
                break;
            default:
                break;
        }
        // Wraps on the frame after it reaches 51.
        frameCounter++;
        if (frameCounter > 50) {
            frameCounter = 0;
        }
    }

    /**
     * Element 0 changes defence modifiers, element 4 attack modifiers, and other elements the
     * pending damage. The target's own element selects the case through player.strongElements and
     * weakElements. A strong match grows the modifier as (m + 1) * 2 while it is below 4 (0, 2,
     * 6), and a weak match as (m - 1) * 2 while above -4 (0, -2, -6). Slot 4 is the hero, 3 the
     * ally and 0 to 2 enemies, which share one static defence modifier.
     */
    private void applyElement(int element, int slot) {
        int targetElement = elementOf(slot);
        GameView.elementApplied = true;
        if (element == 0) {
            if (player.strongElements[targetElement] == element) {
                if (slot == 4) {
                    if (PlayerCharacter.heroDefenseMod < 4) {
                        PlayerCharacter.heroDefenseMod = (PlayerCharacter.heroDefenseMod + 1) * 2;
                    }
                    player.heroModTimer = 2000L;
                    return;
                }
                if (slot == 3) {
                    if (PlayerCharacter.allyDefenseMod < 4) {
                        PlayerCharacter.allyDefenseMod = (PlayerCharacter.allyDefenseMod + 1) * 2;
                    }
                    player.allyModTimer = 2000L;
                    return;
                }
                if (Enemy.defenseMod < 4) {
                    Enemy.defenseMod = (Enemy.defenseMod + 1) * 2;
                }
                battleScreen.enemies[slot].modTimer = 2000L;
                return;
            }
            if (player.weakElements[targetElement] == element) {
                if (slot == 4) {
                    if (PlayerCharacter.heroDefenseMod > -4) {
                        PlayerCharacter.heroDefenseMod = (PlayerCharacter.heroDefenseMod - 1) * 2;
                    }
                    player.heroModTimer = 2000L;
                    return;
                }
                if (slot == 3) {
                    if (PlayerCharacter.allyDefenseMod > -4) {
                        PlayerCharacter.allyDefenseMod = (PlayerCharacter.allyDefenseMod - 1) * 2;
                    }
                    player.allyModTimer = 2000L;
                    return;
                }
                if (Enemy.defenseMod > -4) {
                    Enemy.defenseMod = (Enemy.defenseMod - 1) * 2;
                }
                battleScreen.enemies[slot].modTimer = 2000L;
                return;
            }
            if (slot == 4) {
                PlayerCharacter.heroDefenseMod--;
                return;
            }
            if (slot == 3) {
                PlayerCharacter.allyDefenseMod--;
                return;
            }
            Enemy.defenseMod--;
            return;
        }
        if (element == 4) {
            if (player.strongElements[targetElement] == element) {
                if (slot == 4) {
                    if (player.heroAttackMod < 4) {
                        player.heroAttackMod = (player.heroAttackMod + 1) * 2;
                    }
                    player.heroModTimer = 2000L;
                    return;
                }
                if (slot == 3) {
                    if (player.allyAttackMod < 4) {
                        player.allyAttackMod = (player.allyAttackMod + 1) * 2;
                    }
                    player.allyModTimer = 2000L;
                    return;
                }
                if (battleScreen.enemies[slot].attackMod < 4) {
                    battleScreen.enemies[slot].attackMod = (battleScreen.enemies[slot].attackMod + 1) * 2;
                }
                battleScreen.enemies[slot].modTimer = 2000L;
                return;
            }
            if (player.weakElements[targetElement] == element) {
                if (slot == 4) {
                    if (player.heroAttackMod > -4) {
                        player.heroAttackMod = (player.heroAttackMod - 1) * 2;
                    }
                    player.heroModTimer = 2000L;
                    return;
                }
                if (slot == 3) {
                    if (player.allyAttackMod > -4) {
                        player.allyAttackMod = (player.allyAttackMod - 1) * 2;
                    }
                    player.allyModTimer = 2000L;
                    return;
                }
                if (battleScreen.enemies[slot].attackMod > -4) {
                    battleScreen.enemies[slot].attackMod = (battleScreen.enemies[slot].attackMod - 1) * 2;
                }
                battleScreen.enemies[slot].modTimer = 2000L;
                return;
            }
            if (slot == 4) {
                player.heroAttackMod--;
                player.heroModTimer = 2000L;
                return;
            }
            if (slot == 3) {
                player.allyAttackMod--;
                player.allyModTimer = 2000L;
                return;
            }
            battleScreen.enemies[slot].attackMod--;
            battleScreen.enemies[slot].modTimer = 2000L;
            return;
        }
        // Other elements: a strong match negates the damage, so 40 becomes -40, and a weak match
        // doubles it, so 40 becomes 80.
        if (player.strongElements[targetElement] == element) {
            PlayerCharacter.damageResult = -PlayerCharacter.damageResult;
            return;
        }
        if (player.weakElements[targetElement] == element) {
            PlayerCharacter.damageResult *= 2;
        }
    }

    /**
     * Slots 0 to 2 map to enemies, 3 to the ally and 4 to the hero; any other slot gives -1.
     */
    private int elementOf(int slot) {
        int element = -1;
        if (slot < 3) {
            element = battleScreen.enemies[slot].element;
        } else if (slot < 4) {
            element = PlayerCharacter.allyElement;
        } else if (slot < 5) {
            element = player.element;
        }
        return element;
    }

    /**
     * Damage comes from attackDamageTable[2 * bossType + attackPhase]. Boss 0 phase 1 and boss 3
     * phase 2 hit both heroes; other attacks hit whichever pending flag is set, checking the hero
     * first.
     */
    private void applyBossAttack(int bossType, int attackPhase) {
        PlayerCharacter.damageResult = attackDamageTable[2 * bossType + attackPhase];
        if (bossType == 0 && attackPhase == 1 || bossType == 3 && attackPhase == 2) {
            PlayerCharacter.actionState = 6;
            PlayerCharacter.allyActionState = 2;
            return;
        }
        if (heroHitPending) {
            heroHitPending = false;
            PlayerCharacter.actionState = 6;
            return;
        }
        if (allyHitPending) {
            allyHitPending = false;
            PlayerCharacter.allyActionState = 2;
        }
    }

    /**
     * true loads the level-up banner; false frees it, so calls must alternate true then false.
     */
    private void loadLevelUpSprite(boolean load) {
        if (load) {
            levelUpSprite = null;
            levelUpSprite = new ImageFrame();
            levelUpSprite.load("/res/levelup.png");
            Images.levelUpImage = levelUpSprite;
            return;
        }
        levelUpSprite.release();
        levelUpSprite = null;
    }

    /**
     * Replaces the boss attack sheet with the one for this type and phase and publishes it. Phase
     * 0 returns to free play; any other phase enters subMode 7.
     */
    private void startAttack(int bossType, int attackPhase) {
        if (bulletSprites != null) {
            bulletSprites[0].release();
            bulletSprites = null;
        }
        bulletSprites = new ImageFrame[1];
        bulletSprites[0] = new ImageFrame();
        switch (bossType) {
            case 0:
                if (attackPhase == 0) {
                    bulletSprites[0].load("/res/enemy2_bullet.png");
                    break;
                }
                if (attackPhase == 1) {
                    bulletSprites[0].load("/res/snow.png");
                }
                break;
            case 1:
                if (attackPhase == 0) {
                    bulletSprites[0].load("/res/boss1_attack0.png");
                    break;
                }
                if (attackPhase == 1) {
                    bulletSprites[0].load("/res/boss1_attack1.png");
                }
                break;
            case 2:
                if (attackPhase == 0) {
                    bulletSprites[0].load("/res/boss2_attack0.png");
                    break;
                }
                if (attackPhase == 1) {
                    bulletSprites[0].load("/res/boss2_attack1.png");
                }
                break;
            case 3:
                if (attackPhase == 0) {
                    bulletSprites[0].load("/res/boss3_attack0.png");
                    break;
                }
                if (attackPhase == 1) {
                    bulletSprites[0].load("/res/boss3_attack1.png");
                    break;
                }
                if (attackPhase == 2) {
                    bulletSprites[0].load("/res/boss3_attack2.png");
                }
                break;
            default:
                break;
        }
        Images.bossAttack = bulletSprites[0];
        if (attackPhase == 0) {
            subMode = 0;
            return;
        }
        subMode = 7;
    }

    /**
     * Builds the path as prefix + index + ".png" and publishes the sheet as Images.magicEffect.
     */
    private void loadEffectSprite(String prefix, int index) {
        effectSprite = new ImageFrame();
        effectSprite.load(String.valueOf(prefix) + String.valueOf(index) + ".png");
        Images.magicEffect = effectSprite;
    }

    /**
     * Only enemy slots take damage here; a hero or ally slot (3 or 4) leaves every enemy
     * untouched.
     */
    private void applyDamageToTarget() {
        for (int i = 0; i < 3; i++) {
            if (i == targetSlot) {
                battleScreen.enemies[i].enemyState = 2;
                battleScreen.enemies[i].pendingDamage = PlayerCharacter.damageResult;
            }
        }
    }

    /**
     * Runs once per frame while the equipment shop is open; all input is ignored while the success
     * header shows.
     */
    private void updateEquipShop() {
        if (purchaseMsgTimer > 0) {
            return;
        }
        switch (shopMenuState) {
            case 0:
                if (KeyState.left) {
                    shopCursor--;
                    if (shopCursor < 1) {
                        shopCursor = 3;
                    }
                } else if (KeyState.right) {
                    shopCursor++;
                    if (shopCursor > 3) {
                        shopCursor = 1;
                    }
                }
                if (!KeyState.fire && !KeyState.select) {
                    break;
                }
                shopMenuState = 1;
                if (shopCursor == 2) {
                    int[] owned;
                    // An empty sell list goes back to the top row; two or more entries fill both
                    // rows, and a single entry fills one.
                    if ((owned = GameView.collectEquipment(PlayerCharacter.weaponCounts, PlayerCharacter.armorCounts,
                            player.allyWeaponCounts, player.allyArmorCounts)) == null) {
                        shopMenuState--;
                        return;
                    }
                    shopItems = new int[owned.length];
                    for (int i = 0; i < owned.length; i++) {
                        shopItems[i] = owned[i];
                    }
                    itemCount = shopItems.length;
                    shopPage = 0;
                    shopSubIndex = 0;
                    if (itemCount > 1) {
                        selectedItems = new int[2];
                        selectedItems[0] = shopItems[0];
                        selectedItems[1] = shopItems[1];
                        return;
                    }
                    if (itemCount == 1) {
                        selectedItems = null;
                        selectedItems = new int[1];
                        selectedItems[0] = shopItems[0];
                        return;
                    }
                    shopMenuState--;
                    return;
                }
                if (shopCursor == 3) {
                    // Leaving frees the shop sheets before gameMode 8 takes over.
                    for (int i = 0; i < shopSprites.length; i++) {
                        shopSprites[i].release();
                    }
                    gameMode = 8;
                    PlayerCharacter.direction = 2;
                    return;
                }
                break;
            case 1:
                // Category selection wraps from 0 to 3; confirming opens that category's buy list
                // at the top.
                if (shopCursor == 1) {
                    if (KeyState.left) {
                        shopCursorB--;
                        if (shopCursorB < 0) {
                            shopCursorB = 3;
                        }
                    } else if (KeyState.right) {
                        shopCursorB++;
                        if (shopCursorB > 3) {
                            shopCursorB = 0;
                        }
                    }
                    if (KeyState.fire || KeyState.select) {
                        shopMenuState = 2;
                        selectedItems = new int[2];
                        selectedItems[0] = 0;
                        selectedItems[1] = 1;
                        shopPage = 0;
                    }
                } else if (shopCursor == 2) {
                    // Up first moves the cursor from row 1 to row 0 and then scrolls the window;
                    // down does the reverse, scrolling while shopPage is below length - 2.
                    if (KeyState.up) {
                        if (shopSubIndex == 1) {
                            shopSubIndex = 0;
                        } else if (shopPage > 0) {
                            shopPage--;
                            if (shopPage >= 0) {
                                selectedItems[0] = shopItems[shopPage];
                                selectedItems[1] = shopItems[shopPage + 1];
                            }
                        }
                    } else if (KeyState.down) {
                        if (shopSubIndex == 0) {
                            if (itemCount > 1) {
                                shopSubIndex = 1;
                            }
                        } else if (shopPage < shopItems.length - 2) {
                            shopPage++;
                            selectedItems[0] = shopItems[shopPage];
                            selectedItems[1] = shopItems[shopPage + 1];
                        }
                    }
                    if (KeyState.fire || KeyState.select) {
                        // The piece sold is the cursor's row of the list: the branches below read
                        // it from shopPage, and the list and cursor are reset after the sale anyway.
                        shopPage += shopSubIndex;
                        shopSubIndex = 0;
                        // ids from 15 are ally armour, from 12 ally weapons, from 8 armour, below that weapons
                        if (shopItems[shopPage] >= 15) {
                            purchaseMsgTimer = 5;
                            int page = shopPage;
                            PlayerCharacter.gold += player.allyArmorPrices[shopItems[page] - 15];
                            player.allyArmorCounts[shopItems[page] - 15]--;
                        } else if (shopItems[shopPage] >= 12) {
                            purchaseMsgTimer = 5;
                            int page = shopPage;
                            PlayerCharacter.gold += player.allyWeaponPrices[shopItems[page] - 12];
                            player.allyWeaponCounts[shopItems[page] - 12]--;
                        } else if (shopItems[shopPage] >= 8) {
                            purchaseMsgTimer = 5;
                            int page = shopPage;
                            PlayerCharacter.gold += player.armorPrices[shopItems[page] - 8];
                            PlayerCharacter.armorCounts[shopItems[page] - 8]--;
                        } else {
                            purchaseMsgTimer = 5;
                            int page = shopPage;
                            PlayerCharacter.gold += player.weaponPrices[shopItems[page + shopSubIndex]];
                            PlayerCharacter.weaponCounts[shopItems[page + shopSubIndex]]--;
                        }
                        // After a sale the list is rebuilt and the window returns to the top; an
                        // empty list goes back one level.
                        int[] owned = GameView.collectEquipment(PlayerCharacter.weaponCounts, PlayerCharacter.armorCounts,
                                player.allyWeaponCounts, player.allyArmorCounts);
                        shopItems = new int[owned.length];
                        for (int i = 0; i < owned.length; i++) {
                            shopItems[i] = owned[i];
                        }
                        itemCount = shopItems.length;
                        if (itemCount > 1) {
                            selectedItems[0] = shopItems[0];
                            selectedItems[1] = shopItems[1];
                        } else if (itemCount == 1) {
                            selectedItems = new int[1];
                            selectedItems[0] = shopItems[0];
                        } else {
                            shopMenuState--;
                        }
                        shopPage = 0;
                        shopSubIndex = 0;
                    }
                }
                if (KeyState.cancel) {
                    shopMenuState = 0;
                    return;
                }
                break;
            case 2:
                // While a result is pending the list ignores input, and the result clears on the
                // eleventh frame.
                if (purchaseResult != -1) {
                    purchaseTimer++;
                    if (purchaseTimer > 10) {
                        purchaseResult = -1;
                        purchaseTimer = 0;
                    }
                    return;
                }
                // Each category's scroll limit fixes its length: hero weapons stop at page 3
                // (indices 0 to 4), hero and ally armour at page 2, ally weapons at page 1.
                switch (shopCursorB) {
                    case 0:
                        if (KeyState.up) {
                            if (shopSubIndex == 1) {
                                shopSubIndex = 0;
                            } else if (shopPage > 0) {
                                shopPage--;
                                if (shopPage >= 0) {
                                    selectedItems[0] = shopPage;
                                    selectedItems[1] = shopPage + 1;
                                }
                            }
                        } else if (KeyState.down) {
                            if (shopSubIndex == 0) {
                                shopSubIndex = 1;
                            } else if (shopPage < 3) {
                                shopPage++;
                                selectedItems[0] = shopPage;
                                selectedItems[1] = shopPage + 1;
                            }
                        }
                        if (!KeyState.fire && !KeyState.select) {
                            break;
                        }
                        // Buying needs gold at least equal to the price, so 100 gold buys a
                        // 100-gold piece and leaves 0.
                        if (PlayerCharacter.gold >= player.weaponPrices[shopPage + shopSubIndex]) {
                            purchaseMsgTimer = 5;
                            purchaseResult = 0;
                            PlayerCharacter.gold -= player.weaponPrices[shopPage + shopSubIndex];
                            PlayerCharacter.weaponCounts[shopPage + shopSubIndex]++;
                            break;
                        }
                        purchaseResult = 1;
                        break;
                    case 1:
                        if (KeyState.up) {
                            if (shopSubIndex == 1) {
                                shopSubIndex = 0;
                            } else if (shopPage > 0) {
                                shopPage--;
                                selectedItems[0] = shopPage;
                                selectedItems[1] = shopPage + 1;
                            }
                        } else if (KeyState.down) {
                            if (shopSubIndex == 0) {
                                shopSubIndex = 1;
                            } else if (shopPage < 2) {
                                shopPage++;
                                selectedItems[0] = shopPage;
                                selectedItems[1] = shopPage + 1;
                            }
                        }
                        if (!KeyState.fire && !KeyState.select) {
                            break;
                        }
                        if (PlayerCharacter.gold >= player.armorPrices[shopPage + shopSubIndex]) {
                            purchaseMsgTimer = 5;
                            purchaseResult = 0;
                            PlayerCharacter.gold -= player.armorPrices[shopPage + shopSubIndex];
                            PlayerCharacter.armorCounts[shopPage + shopSubIndex]++;
                            break;
                        }
                        purchaseResult = 1;
                        break;
                    case 2:
                        if (KeyState.up) {
                            if (shopSubIndex == 1) {
                                shopSubIndex = 0;
                            } else if (shopPage > 0) {
                                shopPage--;
                                selectedItems[0] = shopPage;
                                selectedItems[1] = shopPage + 1;
                            }
                        } else if (KeyState.down) {
                            if (shopSubIndex == 0) {
                                shopSubIndex = 1;
                            } else if (shopPage < 1) {
                                shopPage++;
                                selectedItems[0] = shopPage;
                                selectedItems[1] = shopPage + 1;
                            }
                        }
                        if (!KeyState.fire && !KeyState.select) {
                            break;
                        }
                        if (PlayerCharacter.gold >= player.allyWeaponPrices[shopPage + shopSubIndex]) {
                            purchaseMsgTimer = 5;
                            purchaseResult = 0;
                            PlayerCharacter.gold -= player.allyWeaponPrices[shopPage + shopSubIndex];
                            player.allyWeaponCounts[shopPage + shopSubIndex]++;
                            break;
                        }
                        purchaseResult = 1;
                        break;
                    case 3:
                        if (KeyState.up) {
                            if (shopSubIndex == 1) {
                                shopSubIndex = 0;
                            } else if (shopPage > 0) {
                                shopPage--;
                                selectedItems[0] = shopPage;
                                selectedItems[1] = shopPage + 1;
                            }
                        } else if (KeyState.down) {
                            if (shopSubIndex == 0) {
                                shopSubIndex = 1;
                            } else if (shopPage < 2) {
                                shopPage++;
                                selectedItems[0] = shopPage;
                                selectedItems[1] = shopPage + 1;
                            }
                        }
                        if (!KeyState.fire && !KeyState.select) {
                            break;
                        }
                        if (PlayerCharacter.gold >= player.allyArmorPrices[shopPage + shopSubIndex]) {
                            purchaseMsgTimer = 5;
                            purchaseResult = 0;
                            PlayerCharacter.gold -= player.allyArmorPrices[shopPage + shopSubIndex];
                            player.allyArmorCounts[shopPage + shopSubIndex]++;
                            break;
                        }
                        purchaseResult = 1;
                        break;
                    default:
                        break;
                }
                if (KeyState.cancel) {
                    shopMenuState = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Item shop, with the same top row as the equipment shop. The buy list scrolls shopCursorB up
     * to 4, reaching shop item 5 on the second row, and shop item i is bag item 5 + i.
     */
    private void updateItemShop() {
        if (purchaseMsgTimer > 0) {
            return;
        }
        switch (shopMenuState) {
            case 0:
                if (KeyState.left) {
                    shopCursor--;
                    if (shopCursor < 1) {
                        shopCursor = 3;
                    }
                } else if (KeyState.right) {
                    shopCursor++;
                    if (shopCursor > 3) {
                        shopCursor = 1;
                    }
                }
                if (!KeyState.fire && !KeyState.select) {
                    break;
                }
                shopMenuState = 1;
                shopCursorB = 0;
                shopSubIndex = 0;
                if (shopCursor == 1) {
                    selectedItems = new int[2];
                    selectedItems[0] = 0;
                    selectedItems[1] = 1;
                    return;
                }
                if (shopCursor == 2) {
                    int[] owned;
                    if ((owned = collectPositive(player.shopItemCounts)) == null) {
                        shopMenuState--;
                        return;
                    }
                    shopItems = new int[owned.length];
                    for (int i = 0; i < owned.length; i++) {
                        shopItems[i] = owned[i];
                    }
                    itemCount = shopItems.length;
                    if (itemCount > 1) {
                        selectedItems = new int[2];
                        selectedItems[0] = shopItems[0];
                        selectedItems[1] = shopItems[1];
                        return;
                    }
                    if (itemCount == 1) {
                        selectedItems = new int[1];
                        selectedItems[0] = shopItems[0];
                        return;
                    }
                    shopMenuState--;
                    return;
                }
                if (shopCursor == 3) {
                    gameMode = 8;
                    PlayerCharacter.direction = 2;
                    System.out.println("kdljfs");
                    for (int i = 0; i < shopSprites.length; i++) {
                        shopSprites[i].release();
                    }
                    return;
                }
                break;
            case 1:
                if (shopCursor == 1) {
                    if (KeyState.up) {
                        if (shopSubIndex == 1) {
                            shopSubIndex = 0;
                        } else if (shopCursorB > 0) {
                            shopCursorB--;
                            if (shopCursorB >= 0) {
                                selectedItems[0] = shopCursorB;
                                selectedItems[1] = shopCursorB + 1;
                            }
                        }
                    } else if (KeyState.down) {
                        if (shopSubIndex == 0) {
                            shopSubIndex = 1;
                        } else if (shopCursorB < 4) {
                            shopCursorB++;
                            selectedItems[0] = shopCursorB;
                            selectedItems[1] = shopCursorB + 1;
                        }
                    }
                    if (KeyState.fire || KeyState.select) {
                        if (PlayerCharacter.gold >= player.itemPrices[shopCursorB + shopSubIndex]) {
                            purchaseResult = 0;
                            PlayerCharacter.gold -= player.itemPrices[shopCursorB + shopSubIndex];
                            player.shopItemCounts[shopCursorB + shopSubIndex]++;
                            // Buying shop item 0 adds one to bag item 5 as well as to the shop's
                            // own count.
                            PlayerCharacter.itemCounts[5 + shopCursorB + shopSubIndex]++;
                            purchaseMsgTimer = 5;
                        } else {
                            purchaseResult = 1;
                        }
                    }
                    if (KeyState.cancel) {
                        shopMenuState--;
                        return;
                    }
                    break;
                }
                if (shopCursor == 2) {
                    if (KeyState.up) {
                        if (shopSubIndex == 1) {
                            shopSubIndex = 0;
                        } else if (shopCursorB > 0) {
                            shopCursorB--;
                            selectedItems[0] = shopItems[shopCursorB];
                            selectedItems[1] = shopItems[shopCursorB + 1];
                        }
                    } else if (KeyState.down) {
                        if (shopSubIndex == 0) {
                            if (itemCount > 0 && shopItems.length > 1) {
                                shopSubIndex = 1;
                            }
                        } else if (shopCursorB < shopItems.length - 2) {
                            shopCursorB++;
                            selectedItems[0] = shopItems[shopCursorB];
                            selectedItems[1] = shopItems[shopCursorB + 1];
                        }
                    }
                    if (KeyState.fire || KeyState.select) {
                        purchaseMsgTimer = 5;
                        // Selling refunds the full price and takes the item out of both counts.
                        PlayerCharacter.gold += player.itemPrices[shopItems[shopCursorB + shopSubIndex]];
                        player.shopItemCounts[shopItems[shopCursorB + shopSubIndex]]--;
                        PlayerCharacter.itemCounts[5 + shopItems[shopCursorB + shopSubIndex]]--;
                        shopSubIndex = 0;
                        shopCursorB = 0;
                        int[] owned;
                        if ((owned = collectPositive(player.shopItemCounts)) == null) {
                            shopMenuState--;
                            return;
                        }
                        shopItems = new int[owned.length];
                        for (int i = 0; i < owned.length; i++) {
                            shopItems[i] = owned[i];
                        }
                        itemCount = shopItems.length;
                        if (itemCount > 1) {
                            selectedItems[0] = shopItems[0];
                            selectedItems[1] = shopItems[1];
                        } else if (itemCount == 1) {
                            selectedItems = null;
                            selectedItems = new int[1];
                            selectedItems[0] = shopItems[0];
                        } else {
                            shopMenuState--;
                        }
                    }
                    if (KeyState.cancel) {
                        shopMenuState--;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the indices of positive counts among the first 14, in ascending order: {0, 2, 0, 1}
     * gives {1, 3}. Returns null when none is positive, which callers treat as nothing to list.
     */
    private static int[] collectPositive(int[] counts) {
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

    /**
     * Moves the target cursor. Forward scans enemies upward from targetIndex, then the ally, then
     * the hero; backward goes hero, ally, then enemies downward. With enemies 0 and 2 alive and
     * the ally present, forward calls from 0 pick slot 0, slot 2, the ally, the hero, then the
     * ally again. Sets targetSlot, targetX and targetY, and returns false when nothing fits.
     */
    private boolean findTarget(boolean forward, boolean includeHeroes, boolean includeEnemies) {
        if (forward) {
            if (includeEnemies && targetIndex < 3 && battleScreen.enemies != null) {
                for (int i = targetIndex < 0 ? 0 : targetIndex; i < BattleScreen.enemyCount; i++) {
                    if (battleScreen.enemies[i].active && !battleScreen.enemies[i].dying) {
                        targetIndex = i + 1;
                        targetSlot = i;
                        targetX = battleScreen.enemies[i].x;
                        targetY = battleScreen.enemies[i].y;
                        return true;
                    }
                }
            }
            if (includeHeroes) {
                if (targetIndex <= 3 && PlayerCharacter.allyJoined) {
                    targetX = PlayerCharacter.allyX;
                    targetY = PlayerCharacter.allyY;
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
            if (includeHeroes) {
                if (targetIndex >= 4) {
                    targetX = PlayerCharacter.posX;
                    targetY = PlayerCharacter.posY;
                    targetSlot = 4;
                    targetIndex = 3;
                    return true;
                }
                if (targetIndex >= 3 && PlayerCharacter.allyJoined) {
                    targetX = PlayerCharacter.allyX;
                    targetY = PlayerCharacter.allyY;
                    targetSlot = 3;
                    targetIndex = 4;
                    return true;
                }
            }
            if (includeEnemies) {
                // Backward search starts at slot 2 from a hero position and otherwise at
                // targetIndex, clamped to the last enemy; targetIndex becomes one below the chosen
                // slot, but never below 0.
                for (int i = targetIndex >= 3 ? 2 : targetIndex; i >= 0; i--) {
                    if (i > BattleScreen.enemyCount - 1) {
                        i = BattleScreen.enemyCount - 1;
                    }
                    if (battleScreen.enemies[i].active && !battleScreen.enemies[i].dying) {
                        targetSlot = i;
                        targetIndex = i - 1;
                        if (targetIndex < 0) {
                            targetIndex = 0;
                        }
                        targetX = battleScreen.enemies[i].x;
                        targetY = battleScreen.enemies[i].y;
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Enemy slots draw their close-up around the screen centre, 20 pixels low; slot 3 draws the
     * player close-up at (80, 100), and slot 4 draws nothing.
     */
    private void drawTargetCloseup(int slot) {
        for (int i = 0; i < 3; i++) {
            if (slot == i) {
                battleScreen.enemies[i].drawCloseup(screenWidth / 2, screenHeight / 2 + 20);
            }
        }
        if (slot == 3) {
            player.drawCloseup(80, 100);
        }
    }

    /**
     * Left and right move the target and use up the key. Fire or select confirms: items go
     * straight to subMode 4 and spend one of the item, while spells and specials go to the intro
     * in subMode 3. Cancel drops all three actions.
     */
    private void handleSelect(boolean includeHeroes, boolean includeEnemies) {
        if (KeyState.left) {
            findTarget(false, includeHeroes, includeEnemies);
            KeyState.left = false;
            return;
        }
        if (KeyState.right) {
            KeyState.right = false;
            findTarget(true, includeHeroes, includeEnemies);
            return;
        }
        if (!KeyState.fire && !KeyState.select) {
            if (KeyState.cancel) {
                subMode = 0;
                magicActive = false;
                itemInUse = false;
                specialActive = false;
            }
            return;
        }
        magicReady = true;
        if (itemInUse) {
            subMode = 4;
            PlayerCharacter.itemCounts[shopItems[itemCursor]]--;
            return;
        }
        subMode = 3;
    }

    /**
     * The cursor is centred over the target and drawn above it, or below it when the target's y is
     * under 15. For an enemy 30 pixels wide and a cursor 8 wide, the offset is 15 - 4 = 11.
     */
    private void drawTargetPrompt() {
        int offsetX;
        if (targetSlot < 3) {
            offsetX = battleScreen.enemies[targetSlot].width / 2 - Images.cursorImage.width / 2;
        } else {
            offsetX = 14 - Images.cursorImage.width / 2;
        }
        if (targetY < 15) {
            if (targetSlot < 3) {
                gameView.drawCursor(targetX + offsetX, targetY + battleScreen.enemies[targetSlot].height, Images.cursorImage, false);
                return;
            }
            gameView.drawCursor(targetX + offsetX, targetY + 42 + 5, Images.cursorImage, false);
            return;
        }
        gameView.drawCursor(targetX + offsetX, targetY - 16, Images.cursorImage, true);
    }

    /**
     * A negative type rolls gameView.random(0, 100) and gives a reward only above 60; a second
     * roll picks an element item 0 to 4 or an item from 5 to 10. Types 0 to 2 give fixed pieces.
     * itemNames is offset by 5, so name 7 belongs to item 12 and name 8 to item 13.
     */
    public final void grantReward(int rewardType) {
        if (rewardType < 0) {
            if (gameView.random(0, 100) > 60) {
                rewardShown = true;
                if (gameView.random(0, 100) > 60) {
                    rewardIndex = gameView.random(0, 4);
                    rewardText = "\u4f60\u5f97\u5230\u4e86\uff1a" + player.elementItemNames[rewardIndex];
                    PlayerCharacter.itemCounts[rewardIndex]++;
                    return;
                }
                rewardIndex = gameView.random(5, 10);
                rewardText = "\u4f60\u5f97\u5230\u4e86\uff1a" + player.itemNames[rewardIndex - 5];
                PlayerCharacter.itemCounts[rewardIndex]++;
                return;
            }
        } else {
            if (rewardType == 0) {
                rewardShown = true;
                rewardText = "\u4f60\u5f97\u5230\u4e86\uff1a" + PlayerCharacter.weaponNames[5];
                PlayerCharacter.weaponCounts[5]++;
                return;
            }
            if (rewardType == 1) {
                rewardShown = true;
                rewardText = "\u4f60\u5f97\u5230\u4e86\uff1a" + PlayerCharacter.weaponNames[6] + "&&" + player.itemNames[7];
                PlayerCharacter.weaponCounts[6]++;
                PlayerCharacter.itemCounts[12]++;
                return;
            }
            if (rewardType == 2) {
                rewardShown = true;
                rewardText = "\u4f60\u5f97\u5230\u4e86\uff1a" + player.itemNames[8];
                PlayerCharacter.itemCounts[13]++;
            }
        }
    }

    /**
     * Draws the special at (64, 76) once for each inactive enemy slot before the first active one,
     * plus once for that active slot.
     */
    private void drawSpecialEffect() {
        for (int i = 0; i < 3; i++) {
            if (battleScreen.enemies[i].active) {
                gameView.drawSpecial(64, 76, player.killMoveIndex);
                return;
            }
            gameView.drawSpecial(64, 76, player.killMoveIndex);
        }
    }

    private void drawMagicEffect() {
        for (int i = 0; i < 3; i++) {
            if (battleScreen.enemies[i].active) {
                if (itemCursor <= 4 && targetIndex == i) {
                    gameView.drawMagic(100, 100, shopItems[itemCursor]);
                    return;
                }
            } else {
                gameView.drawMagic(100, 100, shopItems[itemCursor]);
            }
        }
    }

    /**
     * Runs the spell picker (itemPickerOpen) or the item picker (itemUsePending). Left and right
     * wrap the cursor within itemCount and start a short blink; cancel closes the picker.
     * Confirming a spell chooses a target, or tests a gate in targeting mode; confirming an item
     * chooses its first target by item class.
     */
    private void updateItemPicker() {
        if (itemPickerOpen) {
            message = null;
            message = spellDescriptions[shopItems[itemCursor]];
            gameView.drawTitledHeader(40, Images.messageBox, message);
            gameView.drawPickerFrame(blinkPhase % 2);
            gameView.drawGridSprite(76, 100, Images.itemIcons, shopItems, itemCursor);
            if (KeyState.cancel) {
                itemPickerOpen = false;
                targetingMode = false;
                subMode = 0;
            } else if (KeyState.right) {
                itemCursor++;
                if (itemCursor >= itemCount) {
                    itemCursor = 0;
                }
                blinkPhase = 1;
                blinkActive = true;
            } else if (KeyState.left) {
                itemCursor--;
                if (itemCursor < 0) {
                    itemCursor = itemCount - 1;
                }
                blinkPhase = 1;
                blinkActive = true;
            } else if (KeyState.fire || KeyState.select) {
                if (targetingMode) {
                    // the right element opens the stage's gate
                    if (shopItems[itemCursor] == player.weakElements[tileMap.gateElements[stage - 34]]) {
                        targetX = PlayerCharacter.posX;
                        targetY = PlayerCharacter.posY - 30;
                        unlockAnimActive = true;
                        targetingMode = false;
                        return;
                    }
                    itemPickerOpen = false;
                    targetingMode = false;
                    subMode = 0;
                    return;
                }
                // Spells 0 to 2 may target heroes as well as enemies, while 3 and 4 target only
                // enemies; with no target found the picker closes and play resumes.
                if (shopItems[itemCursor] <= 2) {
                    if (findTarget(true, true, true)) {
                        targetIndex = 0;
                        itemPickerOpen = false;
                        magicActive = true;
                    } else {
                        subMode = 0;
                        itemPickerOpen = false;
                    }
                } else if (findTarget(true, false, true)) {
                    targetIndex = 0;
                    itemPickerOpen = false;
                    magicActive = true;
                } else {
                    subMode = 0;
                    itemPickerOpen = false;
                }
            }
            // After a move, blinkPhase counts 1 to 8 and stops at 0, so drawPickerFrame(blinkPhase
            // % 2) alternates for seven frames.
            if (blinkActive) {
                if (blinkPhase > 0 && blinkPhase < 8) {
                    blinkPhase++;
                }
                if (blinkPhase == 8) {
                    blinkPhase = 0;
                    blinkActive = false;
                }
            }
        } else if (itemUsePending) {
            gameView.drawPickerFrame(blinkPhase % 2);
            gameView.drawGridSprite(76, 100, Images.itemIcons, shopItems, itemCursor);
            if (KeyState.cancel) {
                itemPickerOpen = false;
                subMode = 0;
                itemInUse = false;
            } else if (KeyState.right) {
                itemCursor++;
                if (itemCursor >= itemCount) {
                    itemCursor = 0;
                }
                blinkPhase = 1;
                blinkActive = true;
            } else if (KeyState.left) {
                itemCursor--;
                if (itemCursor < 0) {
                    itemCursor = itemCount - 1;
                }
                blinkPhase = 1;
                blinkActive = true;
            } else if (KeyState.fire || KeyState.select) {
                itemUsePending = false;
                itemInUse = true;
                targetIndex = 0;
                // The first target depends on the item class: 0 to 4 anyone, 5 to 9 heroes only,
                // 11 enemies searched backward; other ids keep the current target.
                switch (shopItems[itemCursor]) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        findTarget(true, true, true);
                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                        findTarget(true, true, false);
                        break;
                    case 11:
                        findTarget(false, false, true);
                        break;
                    default:
                        break;
                }
            }
            if (blinkActive) {
                if (blinkPhase > 0 && blinkPhase < 8) {
                    blinkPhase++;
                }
                if (blinkPhase == 8) {
                    blinkPhase = 0;
                    blinkActive = false;
                }
            }
            // The header shows the item's name, count and description; ids 12 and 13 have fixed
            // texts.
            switch (shopItems[itemCursor]) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    message = null;
                    message = String.valueOf(player.elementItemNames[shopItems[itemCursor]]) + " *"
                            + PlayerCharacter.itemCounts[shopItems[itemCursor]] + " \u6539\u53d8\u76ee\u6807\u5c5e\u6027";
                    gameView.drawTitledHeader(40, Images.messageBox, message);
                    return;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    message = null;
                    message = String.valueOf(player.itemNames[shopItems[itemCursor] - 5]) + " *"
                            + PlayerCharacter.itemCounts[shopItems[itemCursor]] + "  "
                            + player.itemDescriptions[shopItems[itemCursor] - 5];
                    gameView.drawTitledHeader(40, Images.messageBox, message);
                    return;
                case 12:
                    message = "\u795e\u79d8\u7684\u94a5\u5319";
                    gameView.drawTitledHeader(40, Images.messageBox, message);
                    return;
                case 13:
                    message = "\u7cbe\u81f4\u7684\u62a4\u8eab\u7b26";
                    gameView.drawTitledHeader(40, Images.messageBox, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each actor's depth is the y of its feet: position plus the first frame's height. The ally's
     * depth is used even when the ally is absent.
     */
    private void buildDrawOrder() {
        int count;
        if (battleScreen.enemies != null) {
            count = 2 + battleScreen.enemies.length;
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
        depths[1] = PlayerCharacter.allyY + PlayerCharacter.allyFrameHeights[0];
        if (count > 2) {
            for (int i = 2; i < count; i++) {
                depths[i] = battleScreen.enemies[i - 2].y + battleScreen.enemies[i - 2].height;
            }
        }
        sortDrawOrder(depths);
    }

    private static void swap(int[] values, int first, int second) {
        int temp = values[first];
        values[first] = values[second];
        values[second] = temp;
    }

    // insertion sort by depth, keeping drawOrder in step
    private void sortDrawOrder(int[] depths) {
        for (int i = 1; i < depths.length; i++) {
            // Ties are never swapped, so on equal depth the hero stays before the ally. Depths
            // {120, 90, 100} for ids 0, 1 and 2 give the drawing order {1, 2, 0}.
            for (int j = i; j > 0 && depths[j] < depths[j - 1]; j--) {
                swap(depths, j, j - 1);
                swap(drawOrder, j, j - 1);
            }
        }
    }

    private void drawActors() {
        buildDrawOrder();
        for (int i = 0; i < drawOrder.length; i++) {
            drawActor(drawOrder[i]);
        }
    }

    /**
     * The hero is hidden during a special; the ally is drawn only after stage 3; enemy slots are
     * drawn only when stageDifficulty is above 0.
     */
    private void drawActor(int actor) {
        switch (actor) {
            case 0:
                if (!specialActive) {
                    player.drawHero();
                    return;
                }
                break;
            case 1:
                if (stage > 3 && !specialActive) {
                    player.drawAlly();
                    return;
                }
                break;
            case 2:
                if (stageDifficulty > 0) {
                    battleScreen.enemies[0].draw();
                    return;
                }
                break;
            case 3:
                if (stageDifficulty > 0) {
                    battleScreen.enemies[1].draw();
                    return;
                }
                break;
            case 4:
                if (stageDifficulty > 0) {
                    battleScreen.enemies[2].draw();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the shop sheet, the picture for this shop type and the pointer; Images.menuSheet and
     * Images.shopSheet both point at the shop sheet.
     */
    private void loadShopSprites(int type) {
        shopSprites = null;
        shopSprites = new ImageFrame[3];
        for (int i = 0; i < 3; i++) {
            shopSprites[i] = new ImageFrame();
        }
        shopSprites[0].load("/res/shop.png");
        Images.menuSheet = shopSprites[0];
        if (type == 0) {
            shopSprites[1].load("/res/businessman.png");
        } else if (type == 1) {
            shopSprites[1].load("/res/leechdom.png");
        }
        shopSprites[2].load("/res/menu_zhishi.png");
        Images.shopSheet = shopSprites[0];
        Images.menuPicture = shopSprites[1];
        Images.menuPointer = shopSprites[2];
    }

    /**
     * Pause menu logic. Navigation runs only when messageTimer is 0 or less; then, in order,
     * confirm, the entry 4 list, cancel, and drawing the page for the current hero and column.
     */
    private void updateMenuStatus() {
        if (messageTimer <= 0) {
            switch (GameView.menuPage) {
                case 0:
                    if (KeyState.left) {
                        menuCursor--;
                        // Moving skips entry 2: left from 3 lands on 1, right from 1 lands on 3,
                        // and both ends wrap between 0 and 5.
                        if (menuCursor == 2) {
                            menuCursor--;
                            break;
                        }
                        if (menuCursor == -1) {
                            menuCursor = 5;
                        }
                        break;
                    }
                    if (KeyState.right) {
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
                    switch (menuLevel) {
                        case 1:
                            // Switching between hero and ally needs the ally in the party; without
                            // one, left pins the choice to 0.
                            if (KeyState.left) {
                                if (PlayerCharacter.allyJoined) {
                                    subCursor--;
                                    if (subCursor == -1) {
                                        subCursor = 1;
                                    }
                                    break;
                                }
                                subCursor = 0;
                                break;
                            }
                            if (KeyState.right && PlayerCharacter.allyJoined) {
                                subCursor++;
                                if (subCursor == 2) {
                                    subCursor = 0;
                                }
                            }
                            break;
                        case 2:
                            if (KeyState.up) {
                                columnCursor--;
                                if (columnCursor == -1) {
                                    columnCursor = 1;
                                }
                                break;
                            }
                            if (KeyState.down) {
                                columnCursor++;
                                if (columnCursor == 2) {
                                    columnCursor = 0;
                                }
                            }
                            break;
                        case 3:
                            // The grid cursor stays within the filled slots, and pushing past
                            // either end scrolls the grid through scrollGrid.
                            if (KeyState.up) {
                                rowCursor--;
                                if (rowCursor == -1) {
                                    rowCursor = 1;
                                }
                                gridCursor--;
                                if (gridCursor < 0) {
                                    gridCursor = 0;
                                    if (columnCursor == 0) {
                                        scrollGrid(PlayerCharacter.weaponCounts, false);
                                    } else if (columnCursor == 1) {
                                        scrollGrid(PlayerCharacter.armorCounts, false);
                                    }
                                }
                                break;
                            }
                            if (KeyState.down) {
                                rowCursor++;
                                if (rowCursor == 3) {
                                    rowCursor = 0;
                                }
                                gridCursor++;
                                if (gridCursor >= gridCount - 1) {
                                    gridCursor = gridCount - 1;
                                    if (columnCursor == 0) {
                                        if (subCursor == 0) {
                                            scrollGrid(PlayerCharacter.weaponCounts, true);
                                        } else if (subCursor == 1) {
                                            scrollGrid(player.allyWeaponCounts, true);
                                        }
                                    } else if (columnCursor == 1) {
                                        if (subCursor == 0) {
                                            scrollGrid(PlayerCharacter.armorCounts, true);
                                        } else if (subCursor == 1) {
                                            scrollGrid(player.allyArmorCounts, true);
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
                    if (KeyState.left) {
                        subCursor--;
                        if (subCursor == -1) {
                            subCursor = 1;
                        }
                        break;
                    }
                    if (KeyState.right) {
                        subCursor++;
                        if (subCursor >= 2) {
                            subCursor = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Confirm clears fire and select itself, so one press acts only once.
        if (KeyState.fire || KeyState.select) {
            KeyState.fire = false;
            KeyState.select = false;
            switch (menuLevel) {
                case 0:
                    // Entry 4 opens level 4, and entries 1 to 3 open level 1; entries 0 and 5 are
                    // handled after this switch.
                    GameView.menuPage = menuCursor;
                    if (menuCursor == 4) {
                        menuLevel = 4;
                        break;
                    }
                    if (menuCursor != 1 && menuCursor != 2 && menuCursor != 3) {
                        break;
                    }
                    menuLevel = 1;
                    subCursor = 0;
                    break;
                case 1:
                    if (GameView.menuPage == 1) {
                        menuLevel = 2;
                        break;
                    }
                    if (GameView.menuPage == 2) {
                        if (subCursor == 0) {
                            // Saving shows one of two messages for three frames and returns to the
                            // top row.
                            boolean saved = saveGame();
                            menuLevel = 0;
                            subCursor = 0;
                            GameView.menuPage = 0;
                            message = saved ? "\u4fdd\u5b58\u6210\u529f" : "\u6ca1\u6709\u4fdd\u5b58\u6210\u529f";
                            messageTimer = 2;
                            break;
                        }
                        if (subCursor == 1) {
                            menuLevel = 0;
                            subCursor = 0;
                            GameView.menuPage = 0;
                            message = "\u6ca1\u6709\u4fdd\u5b58\u6210\u529f";
                            messageTimer = 2;
                        }
                        break;
                    }
                    if (GameView.menuPage == 3) {
                        if (subCursor == 0) {
                            SoundControl.enable();
                            break;
                        }
                        if (subCursor == 1) {
                            SoundControl.disable();
                        }
                    }
                    break;
                case 2:
                    // Confirming a column fills the grid with up to three owned pieces of that
                    // kind for the hero or the ally; level 3 opens only when at least one piece is
                    // owned.
                    if (GameView.menuPage == 1) {
                        for (int i = 0; i < 3; i++) {
                            gridSlots[i] = -1;
                        }
                        gridCursor = 0;
                        gridCount = 0;
                        if (subCursor == 0) {
                            if (columnCursor == 0) {
                                for (int i = 0; i < PlayerCharacter.weaponCounts.length; i++) {
                                    if (PlayerCharacter.weaponCounts[i] > 0) {
                                        gridSlots[gridCount] = i;
                                        gridCount++;
                                        if (gridCount >= 3) {
                                            gridCount = 3;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                for (int i = 0; i < PlayerCharacter.armorCounts.length; i++) {
                                    if (PlayerCharacter.armorCounts[i] > 0) {
                                        gridSlots[gridCount] = i;
                                        gridCount++;
                                        if (gridCount >= 3) {
                                            gridCount = 3;
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (columnCursor == 0) {
                            for (int i = 0; i < player.allyWeaponCounts.length; i++) {
                                if (player.allyWeaponCounts[i] > 0) {
                                    gridSlots[gridCount] = i;
                                    gridCount++;
                                    if (gridCount >= 3) {
                                        gridCount = 3;
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (int i = 0; i < player.allyArmorCounts.length; i++) {
                                if (player.allyArmorCounts[i] > 0) {
                                    gridSlots[gridCount] = i;
                                    gridCount++;
                                    if (gridCount >= 3) {
                                        gridCount = 3;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (gridSlots[0] >= 0) {
                        menuLevel = 3;
                    }
                    break;
                case 3:
                    // equip the selected piece and put the old one back into the bag
                    if (subCursor == 0) {
                        if (columnCursor == 0) {
                            // Equipping adds one to the worn piece's count and takes one from the
                            // new piece: wearing weapon 0 with counts {0, 0, 1} and choosing
                            // weapon 2 gives {1, 0, 0}.
                            if (PlayerCharacter.weaponCounts[gridSlots[gridCursor]] > 0) {
                                PlayerCharacter.weaponCounts[PlayerCharacter.weaponIndex]++;
                                PlayerCharacter.weaponIndex = gridSlots[gridCursor];
                                PlayerCharacter.weaponCounts[gridSlots[gridCursor]]--;
                                rowCursor = 0;
                                gridCursor = 0;
                            }
                            break;
                        }
                        if (PlayerCharacter.armorCounts[gridSlots[gridCursor]] > 0) {
                            PlayerCharacter.armorCounts[PlayerCharacter.armorIndex]++;
                            PlayerCharacter.armorIndex = gridSlots[gridCursor];
                            PlayerCharacter.armorCounts[gridSlots[gridCursor]]--;
                            rowCursor = 0;
                            gridCursor = 0;
                        }
                        break;
                    }
                    if (columnCursor == 0) {
                        if (player.allyWeaponCounts[gridSlots[gridCursor]] > 0) {
                            player.allyWeaponCounts[PlayerCharacter.allyWeaponIndex]++;
                            PlayerCharacter.allyWeaponIndex = gridSlots[gridCursor];
                            player.allyWeaponCounts[gridSlots[gridCursor]]--;
                            rowCursor = 0;
                            gridCursor = 0;
                        }
                        break;
                    }
                    if (player.allyArmorCounts[gridSlots[gridCursor]] > 0) {
                        player.allyArmorCounts[PlayerCharacter.allyArmorIndex]++;
                        PlayerCharacter.allyArmorIndex = gridSlots[gridCursor];
                        player.allyArmorCounts[gridSlots[gridCursor]]--;
                        rowCursor = 0;
                        gridCursor = 0;
                    }
                    break;
                default:
                    break;
            }
            // Checked after every confirm, whatever the level: entry 0 resumes play through
            // gameMode 8, and entry 5 resets progress and returns to the title.
            switch (menuCursor) {
                case 0:
                    menuLevel = 0;
                    subCursor = 0;
                    blinkPhase = 0;
                    itemPickerOpen = false;
                    GameView.menuPage = 0;
                    MenuScreen.cursorIndex = 0;
                    gameMode = 8;
                    break;
                case 5:
                    menuLevel = 0;
                    subCursor = 0;
                    blinkPhase = 0;
                    itemPickerOpen = false;
                    GameView.menuPage = 0;
                    MenuScreen.cursorIndex = 0;
                    gameMode = 0;
                    subMode = 0;
                    GameView.playerLevel = 0;
                    PlayerCharacter.exp = 0;
                    for (int i = 0; i < 12; i++) {
                        PlayerCharacter.itemCounts[i] = 0;
                    }
                    PlayerCharacter.itemCounts[4] = 1;
                    PlayerCharacter.itemCounts[5] = 1;
                    PlayerCharacter.weaponIndex = 0;
                    PlayerCharacter.armorIndex = 0;
                    PlayerCharacter.allyWeaponIndex = 0;
                    PlayerCharacter.allyArmorIndex = 0;
                    releaseSprites();
                    releaseEnemySprites();
                    gameView.sceneManager.show(this, gameView.menuScene, false);
                    return;
                default:
                    break;
            }
        }
        // On entry 4, up and down move MenuScreen.cursorIndex with no bounds check here.
        if (menuCursor == 4) {
            if (KeyState.up) {
                MenuScreen.cursorIndex--;
            } else if (KeyState.down) {
                MenuScreen.cursorIndex++;
            }
        }
        // Cancel backs out one level; level 4 returns straight to the top row.
        if (KeyState.cancel) {
            switch (menuLevel) {
                case 1:
                    menuLevel = 0;
                    subCursor = 0;
                    GameView.menuPage = 0;
                    break;
                case 2:
                    menuLevel = 1;
                    GameView.menuPage = 1;
                    break;
                case 3:
                    menuLevel = 2;
                    break;
                case 4:
                    menuLevel = 0;
                    GameView.menuPage = 0;
                    break;
                default:
                    break;
            }
        }
        // The page is drawn for the hero or the ally and for weapons or armour; entry 1 passes its
        // page number as 2.
        if (subCursor == 0) {
            if (columnCursor == 0) {
                if (menuCursor == 1) {
                    gameView.drawStatusMenu(Images.menuSheet, Images.messageBox, Images.menuPointer, Images.menuPicture, menuLevel,
                            menuCursor + 1, subCursor, PlayerCharacter.weaponCounts, PlayerCharacter.weaponNames,
                            player.weaponStats, gridSlots, columnCursor, gridCount, gridCursor, "\u653b +");
                } else {
                    gameView.drawStatusMenu(Images.menuSheet, Images.messageBox, Images.menuPointer, Images.menuPicture, menuLevel,
                            menuCursor, subCursor, PlayerCharacter.weaponCounts, PlayerCharacter.weaponNames,
                            player.weaponStats, gridSlots, columnCursor, gridCount, gridCursor, "\u653b +");
                }
            } else if (menuCursor == 1) {
                gameView.drawStatusMenu(Images.menuSheet, Images.messageBox, Images.menuPointer, Images.menuPicture, menuLevel,
                        menuCursor + 1, subCursor, PlayerCharacter.armorCounts, PlayerCharacter.armorNames, player.armorStats,
                        gridSlots, columnCursor, gridCount, gridCursor, "\u9632 +");
            } else {
                gameView.drawStatusMenu(Images.menuSheet, Images.messageBox, Images.menuPointer, Images.menuPicture, menuLevel,
                        menuCursor, subCursor, PlayerCharacter.armorCounts, PlayerCharacter.armorNames, player.armorStats,
                        gridSlots, columnCursor, gridCount, gridCursor, "\u9632 +");
            }
        } else if (columnCursor == 0) {
            if (menuCursor == 1) {
                gameView.drawStatusMenu(Images.menuSheet, Images.messageBox, Images.menuPointer, Images.menuPicture, menuLevel,
                        menuCursor + 1, subCursor, player.allyWeaponCounts, PlayerCharacter.allyWeaponNames,
                        player.allyWeaponPrices, gridSlots, columnCursor, gridCount, gridCursor, "\u653b +");
            } else {
                gameView.drawStatusMenu(Images.menuSheet, Images.messageBox, Images.menuPointer, Images.menuPicture, menuLevel,
                        menuCursor, subCursor, player.allyWeaponCounts, PlayerCharacter.allyWeaponNames,
                        player.allyWeaponPrices, gridSlots, columnCursor, gridCount, gridCursor, "\u653b +");
            }
        } else if (menuCursor == 1) {
            gameView.drawStatusMenu(Images.menuSheet, Images.messageBox, Images.menuPointer, Images.menuPicture, menuLevel,
                    menuCursor + 1, subCursor, player.allyArmorCounts, PlayerCharacter.allyArmorNames, player.allyArmorStats,
                    gridSlots, columnCursor, gridCount, gridCursor, "\u9632 +");
        } else {
            gameView.drawStatusMenu(Images.menuSheet, Images.messageBox, Images.menuPointer, Images.menuPicture, menuLevel,
                    menuCursor, subCursor, player.allyArmorCounts, PlayerCharacter.allyArmorNames, player.allyArmorStats,
                    gridSlots, columnCursor, gridCount, gridCursor, "\u9632 +");
        }
        // The column level also names the pieces currently worn by the chosen hero.
        if (menuLevel == 2) {
            gameView.graphics.setColor(255, 0, 0);
            if (subCursor == 0) {
                gameView.graphics.drawString(PlayerCharacter.weaponNames[PlayerCharacter.weaponIndex], 60, 125, 20);
                gameView.graphics.drawString(PlayerCharacter.armorNames[PlayerCharacter.armorIndex], 60, 145, 20);
                return;
            }
            if (subCursor == 1 && PlayerCharacter.allyJoined) {
                gameView.graphics.drawString(PlayerCharacter.allyWeaponNames[PlayerCharacter.allyWeaponIndex], 60, 125, 20);
                gameView.graphics.drawString(PlayerCharacter.allyArmorNames[PlayerCharacter.allyArmorIndex], 60, 145, 20);
            }
        }
    }

    /**
     * Slides the three-slot window to the next or previous owned piece, and only when all three
     * slots are filled: slots {1, 3, 4} with piece 6 owned scroll forward to {3, 4, 6}.
     */
    private void scrollGrid(int[] counts, boolean forward) {
        if (gridCount != 3) {
            return;
        }
        if (forward) {
            for (int i = gridSlots[2] + 1; i < counts.length; i++) {
                if (counts[i] > 0) {
                    gridSlots[0] = gridSlots[1];
                    gridSlots[1] = gridSlots[2];
                    gridSlots[2] = i;
                    return;
                }
            }
            return;
        }
        for (int i = gridSlots[0] - 1; i >= 0; i--) {
            if (counts[i] > 0) {
                gridSlots[2] = gridSlots[1];
                gridSlots[1] = gridSlots[0];
                gridSlots[0] = i;
                return;
            }
        }
    }

    /**
     * Loads the menu's font, pointer and picture sheets into shopSprites, which gameMode 8 frees
     * on the way out.
     */
    private void loadMenuSprites() {
        shopSprites = new ImageFrame[3];
        for (int i = 0; i < 3; i++) {
            shopSprites[i] = new ImageFrame();
        }
        shopSprites[0].load("/res/font1.png");
        shopSprites[1].load("/res/menu_zhishi.png");
        shopSprites[2].load("/res/weapon.png");
        Images.menuSheet = shopSprites[0];
        Images.menuPointer = shopSprites[1];
        Images.menuPicture = shopSprites[2];
    }

    /**
     * The HUD sheet holds five equal rows: rows 0 to 3 back the hero's numbers and row 4 the
     * ally's. HP text moves right 8 pixels per digit, so with 120 HP the slash sits at width + 27.
     */
    private void drawStatusBar() {
        switch (hudIconState) {
            case 0:
                gameView.drawRegion(0, 4, Images.hudBar.width, Images.hudBar.height / 5, 0, 0, Images.hudBar, true);
                break;
            case 1:
                gameView.drawRegion(0, 4, Images.hudBar.width, Images.hudBar.height / 5, 0, Images.hudBar.height / 5,
                        Images.hudBar, true);
                break;
            case 2:
                gameView.drawRegion(0, 4, Images.hudBar.width, Images.hudBar.height / 5, 0, Images.hudBar.height / 5 * 2,
                        Images.hudBar, true);
                break;
            case 3:
                gameView.drawRegion(0, 4, Images.hudBar.width, Images.hudBar.height / 5, 0, Images.hudBar.height / 5 * 3,
                        Images.hudBar, true);
                break;
            default:
                break;
        }
        // HP, a slash and the level's maximum HP are drawn side by side, placed by the digit count
        // of the current HP.
        gameView.drawNumber(Images.hudBar.width + 2, 4, PlayerCharacter.hp, Images.numberImage, 0);
        gameView.graphics.setColor(0, 0, 0);
        gameView.graphics.drawString("/", Images.hudBar.width + 3 + String.valueOf(PlayerCharacter.hp).length() * 8, 2, 20);
        gameView.drawNumber(Images.hudBar.width + 9 + String.valueOf(PlayerCharacter.hp).length() * 8, 4,
                PlayerCharacter.maxHpTable[GameView.playerLevel], Images.numberImage, 0);
        gameView.graphics.setColor(0, 0, 0);
        // outlined level label: four dark copies around a white one
        gameView.drawLabelNumber(34, 15, "L V : ", GameView.playerLevel + 1);
        gameView.drawLabelNumber(36, 15, "L V : ", GameView.playerLevel + 1);
        gameView.drawLabelNumber(35, 14, "L V : ", GameView.playerLevel + 1);
        gameView.drawLabelNumber(35, 16, "L V : ", GameView.playerLevel + 1);
        gameView.graphics.setColor(255, 255, 255);
        gameView.drawLabelNumber(35, 15, "L V : ", GameView.playerLevel + 1);
        gameView.drawMorale(35, 18, attackBonus);
        // On stage 4, while a dialog is running, the ally panel is left out.
        if (stage == 4 && pendingAction) {
            return;
        }
        if (PlayerCharacter.allyJoined && stage > 3) {
            gameView.drawRegion(screenWidth - 86, 4, Images.hudBar.width, Images.hudBar.height / 5, 0,
                    Images.hudBar.height / 5 * 4, Images.hudBar, true);
            gameView.drawNumber(screenWidth - 52, 4, PlayerCharacter.allyHp, Images.numberImage, 0);
            gameView.graphics.setColor(0, 0, 0);
            gameView.graphics.drawString("/", screenWidth - 52 + String.valueOf(PlayerCharacter.allyHp).length() * 8, 2, 20);
            gameView.drawNumber(screenWidth - 52 + String.valueOf(PlayerCharacter.allyHp).length() * 8 + 6, 4,
                    PlayerCharacter.allyMaxHpTable[GameView.playerLevel], Images.numberImage, 0);
            gameView.graphics.setColor(0, 0, 0);
            gameView.drawLabelNumber(screenWidth - 52 - 1, 15, "L V : ", GameView.playerLevel + 1);
            gameView.drawLabelNumber(screenWidth - 52 + 1, 15, "L V : ", GameView.playerLevel + 1);
            gameView.drawLabelNumber(screenWidth - 52, 14, "L V : ", GameView.playerLevel + 1);
            gameView.drawLabelNumber(screenWidth - 52, 16, "L V : ", GameView.playerLevel + 1);
            gameView.graphics.setColor(255, 255, 255);
            gameView.drawLabelNumber(screenWidth - 52, 15, "L V : ", GameView.playerLevel + 1);
            gameView.graphics.setColor(0, 0, 0);
            gameView.graphics.drawString("MP: " + String.valueOf(PlayerCharacter.mp), screenWidth - 52 - 1, 29, 20);
            gameView.graphics.drawString("MP: " + String.valueOf(PlayerCharacter.mp), screenWidth - 52 + 1, 29, 20);
            gameView.graphics.drawString("MP: " + String.valueOf(PlayerCharacter.mp), screenWidth - 52, 28, 20);
            gameView.graphics.drawString("MP: " + String.valueOf(PlayerCharacter.mp), screenWidth - 52, 30, 20);
            gameView.graphics.setColor(255, 255, 255);
            gameView.graphics.drawString("MP: " + String.valueOf(PlayerCharacter.mp), screenWidth - 52, 29, 20);
        }
    }

    private void drawMapOverlay() {
        tileMap.drawTop(tileOffsetX, tileOffsetY, pixelOffsetX, pixelOffsetY);
    }

    /**
     * Sets all four camera offsets together.
     */
    private static void setCamera(int tileX, int tileY, int pixelX, int pixelY) {
        tileOffsetX = tileX;
        tileOffsetY = tileY;
        pixelOffsetX = pixelX;
        pixelOffsetY = pixelY;
    }

    private void drawMap() {
        tileMap.draw(tileOffsetX, tileOffsetY, pixelOffsetX, pixelOffsetY);
    }

    /**
     * Even frames draw a face sprite region and odd frames a hero walk frame, producing a flash.
     */
    private void drawFlash(int x, int y, int frame) {
        if (frame % 2 == 0) {
            gameView.drawRegion(x, y, 30, 39, 45, 0, Images.faceSprite, true);
            return;
        }
        gameView.drawRegion(x, y, 23, 42, 46, 42, Images.heroWalk, true);
    }

    public static void addGold(int amount) {
        PlayerCharacter.gold += amount;
    }

    /**
     * Levels up only when experience exceeds, not just meets, the current level's threshold, and
     * only below level index 10; it then switches to subMode 9 and returns true.
     */
    public final boolean addExperience(int amount) {
        PlayerCharacter.exp += amount;
        if (PlayerCharacter.exp > player.expTable[GameView.playerLevel] && GameView.playerLevel < 10) {
            subMode = 9;
            return true;
        }
        return false;
    }

    /**
     * Despite its name, returns whether the hero should take the boss attack. From stage 4 with
     * the ally present, that means hero HP at least equal to ally HP, so 50 against 60 sends the
     * attack to the ally; otherwise it always returns true.
     */
    public static boolean isPlayerAlive() {
        if (stage >= 4 && PlayerCharacter.allyJoined) {
            if (PlayerCharacter.hp >= PlayerCharacter.allyHp) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Writes the "jian" record with the level, stage, stats, position, camera, items, spells and
     * stage flags; onEnter reads it back by field position.
     */
    private static boolean saveGame() {
        return SaveStore.write("jian", SaveStore.serialize(GameView.playerLevel, stage, PlayerCharacter.hp, PlayerCharacter.exp,
                PlayerCharacter.posX, PlayerCharacter.posY, tileOffsetX, tileOffsetY, pixelOffsetX, pixelOffsetY,
                PlayerCharacter.allyHp, PlayerCharacter.mp, PlayerCharacter.allyJoined, PlayerCharacter.itemCounts,
                PlayerCharacter.spellCounts, levelDone));
    }
}
