/**
 * Holds the player's and follower's stats, equipment tables and screen and map positions, and
 * drives both each frame. update() reads Keys, and the move methods either shift the sprite
 * (posX/posY) or scroll the map through LevelScreen's camera fields and MapActor.scrollX/scrollY,
 * while pixelX/pixelY follow the world position. Edge and tile checks call exitStage or handleExit
 * to change LevelScreen.stageIndex. Each step goes into a history that updateFollower replays
 * twelve steps later, and updateFollower also adds the scroll amounts update last set. draw() and
 * drawFollower() render by battleState and actionState and also advance attacks, apply incoming
 * damage and change those states; much of this state is static and shared with LevelScreen,
 * GameView and TileMap.
 */
public final class PlayerCharacter extends MapActor {

   /**
    * When false, updateFollower and drawFollower return at once, so the follower neither moves nor
    * is drawn.
    */
   public static boolean hasPartner = true;
   /**
    * Follower's current hp: loadLevelStats fills it from maxHp, and drawFollower's hurt state
    * lowers it or, on healing, caps it at maxHp.
    */
   public static int hp = 0;
   /**
    * Follower's cap, loaded from levelMpTable by loadLevelStats.
    */
   public int maxHp = 0;
   /**
    * Loaded from levelStatC; loadLevelStats copies it into baseAttack.
    */
   public static int attack = 0;
   public int baseAttack = 0;
   /**
    * Loaded from levelExpTable; calcMagicDamage adds the staff's power to it.
    */
   public int magicAttack = 0;
   public int magicPower = 0;
   /**
    * Loaded from levelStatD; calcClothDefense adds the cloth's defence to it for the follower.
    */
   public int defense = 0;
   public int evasion = 0;
   /**
    * Player's current hp: applyLevel refills it to levelMaxHp and draw's hurt state lowers it;
    * when a hit would leave 0 or less it is set to 0 and LevelScreen.screenState to 7.
    */
   public static int displayedHp;
   /**
    * Player's cap from levelHpTable; healing in draw never leaves displayedHp above it.
    */
   public static int levelMaxHp;
   public static int gold;
   /**
    * From levelStatA; calcPlayerDamage adds the weapon's power to it.
    */
   public static int baseStrength;
   
   /**
    * From levelStatB; calcArmorDefense adds the armour's defence to it.
    */
   public static int baseDefense;
   public static int experience;
   public static int startMapId;
   public int armorBase = 0;
   
   /**
    * Each point cuts player damage by 10% in calcPlayerDamage; update puts it back to 0 once
    * hitCooldown has run down.
    */
   public int statusPenalty = 0;
   
   /**
    * Shared result slot: calcPlayerDamage and calcMagicDamage write outgoing damage here, and the
    * hurt states in draw and drawFollower read it as incoming damage and reset it to 0. When
    * GameView.loaded is set, a negative value is applied there as healing.
    */
   public static int damageResult = 0;
   
   public int[] hitChanceTable = new int[]{4, 2, 0, 1, 3};
   
   public int[] critTable = new int[]{3, 0, 4, 2, 1};
   
   /**
    * Counted down by GameView.frameDelay in each update; statusPenalty is kept only while this is
    * above 0.
    */
   public long hitCooldown = 0L;
   
   /**
    * Each point raises magic damage by 10% in calcMagicDamage; updateFollower clears it when
    * buffTimer is no longer positive.
    */
   public int statusBuff = 0;
   
   /**
    * Counted down by GameView.frameDelay in updateFollower while positive.
    */
   public long buffTimer;
   /**
    * Holds the defence value from calcArmorDefense or calcClothDefense, which the hurt states
    * subtract from damageResult.
    */
   public static int enemyDamage = 0;
   /**
    * Each point cuts the player's armour defence by 10% in calcArmorDefense.
    */
   public static int enemyDebuff = 0;
   /**
    * Each point cuts the follower's cloth defence by 10% in calcClothDefense.
    */
   public static int playerDebuff = 0;

   /**
    * Indexed by LevelScreen.stageIndex: the direction (a moveMode value) whose edge exit leads to
    * the stage in stateNextA. Entries of -1 never equal the 0 to 3 that exitStage receives.
    */
   public int[] stateTableA;
   /**
    * Destination stage for the first exit of each stage; handleExit also follows it for events 21
    * and 22.
    */
   public int[] stateNextA;
   public int[] stateTableB;
   /**
    * Second exit direction per stage, paired with stateNextB in exitStage; -1 again matches no
    * direction.
    */
   public int[] stateTableC;
   

   public int[] stateTableD;
   /**
    * Destination for the second exit, and for event 21 on most stages from 33 to 41 in handleExit.
    */
   public int[] stateNextB;
   
   /**
    * Tile set that MapActor.isTileIn checks at pixelX, pixelY before an edge exit fires.
    */
   public int[] solidTiles;

   public int[] idleFrameIndexA;
   public int[] idleFrameIndexB;
   public int[] idleFrameIndexC;
   public int[] idleFrameIndexD;
   public static int[] learnedSpells = {1, 1, 1, 1, 1};
   
   /**
    * Eighteen counters; the static block below starts slots 4 and 5 at 1, and moveLeft keeps the
    * stage 29 left exit shut while slot 13 is 0 or less.
    */
   public static int[] inventory = new int[18];
    
   public String[] spellNamesA;
   public String[] spellNamesB;
   
   public int[] itemCounts = new int[]{2, 1, 1, 1, 0, 0};
   
   /**
    * Ten names; only the first six line up with itemCounts, itemValues and itemPrices, and the
    * first seven with itemEffects.
    */
   public String[] itemNames = 
      {"糖葫芦", "野菜包子", "肉包子", 
       "药草", "人参", "胡萝卜", 
       "催眠花", "钥匙", "护身符", 
       "白玉"};
   
   public String[] itemEffects = 
      {"加HP   30", "加HP   60", "加HP   120", 
       "加MP   20", "加MP   40", "解除异常状态", 
       "改变对方状态"};
   
   public int[] itemValues = {30, 60, 120, 20, 40, -4};
   
   public int[] itemPrices = {4, 8, 16, 5, 8, 3};
   
   /**
    * Indexed by weaponIndex like weaponNames and weaponPowers, eight entries each.
    */
   public int[] weaponPrices = new int[]{5, 10, 16, 42, 58, 0, 0, 0};
   
   /**
    * calcPlayerDamage adds the weaponIndex entry to baseStrength.
    */
   public int[] weaponPowers = {2, 4, 7, 10, 12, 8, 8, 16};
   
   /**
    * calcArmorDefense adds the armorIndex entry; four entries, matching armorNames and
    * armorPrices.
    */
   public int[] armorDefenses = {4, 6, 12, 15};
   
   public int[] armorPrices = {8, 12, 35, 40};
   
   public int[] staffCounts = {1, 0, 0};
   
   /**
    * Indexed by staffIndex, with one entry per staffNames entry.
    */
   public int[] staffPowers = {8, 15, 25};
   
   public int[] staffPrices = {6, 32, 46};
   
   public int[] clothCounts = {1, 0, 0, 0};
   
   /**
    * calcClothDefense adds the clothIndex entry; four entries, matching clothNames.
    */
   public int[] clothDefenses = {3, 4, 8, 10};
   
   public int[] clothPrices = {5, 8, 31, 38};
   
   public int[] expThresholds = {100, 300, 600, 1000, 1500, 2100, 2800, 3600, 4500};
   
   /**
    * Preset fifteen-entry follower histories that resetPosition copies: this pair for stage 4,
    * idleFrames and backupFramesA when facing up or down, walkFramesA and walkFramesB otherwise.
    * The -3 entries make the follower's replayed steps on stage 4 start as 3-pixel moves to the
    * left.
    */
   public int[] currentFramesA;
   public int[] currentFramesB;
   
   public int[] idleFrames;
   public int[] backupFramesA;
   public int[] walkFramesA;
   public int[] walkFramesB;
   // Follower's movement history: horizontal and vertical steps, replayed 12 entries later
   public int[] walkFramesC;
   /**
    * Vertical counterpart of walkFramesC; pushHistory writes each step into exactly one of the two
    * arrays and 0 into the other.
    */
   public int[] walkFramesD;
   /**
    * Follower's screen position; updateFollower moves it with the map scroll and with each
    * replayed step.
    */
   public static int screenX;
   public static int screenY;
   /**
    * Player sprite's screen position; posY is the top of the walking frame.
    */
   public static int posX;
   public static int posY;
   /**
    * Player's world position in pixels: pixelX is the frame's left edge and pixelY its bottom, so
    * pixelY / 16 is the tile row under the feet.
    */
   public static int pixelX;
   public static int pixelY;
   
   /**
    * Pixels per move, half of a 16-pixel tile; when a full step is blocked the move methods snap
    * to the tile edge instead.
    */
   private static int stepSize = 8;
   /**
    * Follower walk column, advanced by advanceAttackFrame and drawn by drawFollower in actionState
    * 0.
    */
   public static int attackFrame;
   /**
    * Counts drawFollower calls in the follower's hurt state; damage is applied on the third.
    */
   public static int attackCount;
   /**
    * Player walk phase 0 to 3 in battleState 0; draw shows sheet columns 0, 1, 0, 2 for it.
    */
   public static int walkFrameA;
   /**
    * Same cycle for battleState 1; in battleState 2 a value of 0 lets the swing run in draw.
    */
   public static int walkFrameB;
   /**
    * Attack phase in draw's battleState 2, cycling 0, 1, 2, 0; drawSprite gets castFrame + 1, and
    * the hit is sent on the step from 1 to 2.
    */
   public static int castFrame;
   /**
    * glaveFlash row selector: draw shows row 0 then row 2, then clears effectActive.
    */
   public static int effectFrame;
   
    /* 0 向上
     1 向右
     2 向下
     3 向左
    */
   public static int moveMode = 0;
   
   /**
    * Follower's direction in moveMode numbering; updateFollower sets it from the sign of each
    * replayed step and drawFollower picks the sprite row from it.
    */
   public static int facing = 2;
   
   /**
    * Player frame widths indexed by battleState; entry 0, the walking frame, is the width every
    * move and collision check uses.
    */
   public static final int[] frameWidths = 
      {23, 28, 52, 54, 31, 24, 34, 48, 19, 28};
   
   
   /**
    * Heights by battleState; draw raises taller frames by their height above entry 0 so they share
    * the walking frame's bottom.
    */
   public static final int[] frameHeights = {42, 46, 55, 60, 44, 44, 40, 36, 47, 52};
   
   
   /**
    * Follower frame sizes indexed by actionState 0 to 3.
    */
   public static final int[] screenWidths = new int[]{29, 38, 38, 28};
   
   public static final int[] screenHeights = new int[]{41, 60, 37, 52};
   
   
   /**
    * Scroll margins. Moving left, the camera takes over at posX == stopXLimit, and moving right at
    * screenWidth - stopXLimit - frameWidths[0]; moving up at posY == stopYLimit, and moving down
    * at screenHeight - stopYLimit - 50.
    */
   public int stopXLimit;
   public int stopYLimit;
   
   /**
    * Player state read by draw: 0 walking, 1 walking with the guard sheet, 2 attacking, 6 hurt, 7
    * the hypnosis animation, 8 the pig sprite until bounceTimer runs out, 9 the levelUp sprite.
    * update moves the player and reads input only in 0 and 1.
    */
   public static int battleState;
   /**
    * Follower state read by drawFollower: 0 walking, 1 magicEffect, 2 hurt, 3 levelUp, 8 pig. A
    * bullet landing on the follower sets 2.
    */
   public static int actionState;
   // the player's state to return to after a hurt, a hypnosis or a level-up
   public int savedState;
   /**
    * Receives the player's damage through applyAttack on the hit frame of an attack.
    */
   public UnitPool stageController;
   
   /**
    * Tile values findExitTile looks for; handleExit takes the value found as event 21, 22 or 23.
    */
   public int[] blockedDirs = new int[]{21, 22, 23};
   
   /**
    * Stage 26 door sequence: 0 before the upward trigger in update, 1 after it, which enables the
    * rightward trigger.
    */
   public int doorUsed = 0;
   /**
    * Set by the stage 7 stairs action in update; moveRight's right exit on stage 7 needs it and
    * clears it.
    */
   public boolean stairsLock = false;
   /**
    * World pixels moved this update, reset to 0 at the start of update and pushed into the
    * follower history at its end.
    */
   public int lastDx = 0;
   public int lastDy = 0;
   /**
    * Set to 5000 when the hypnosis animation finishes; update counts it down by
    * GameView.frameDelay in battleState 8 and returns to battleState 1 once it drops below 0.
    */
   public int bounceTimer = -1;
   
   /**
    * Passed with the frame size to stageController.applyAttack on the hit frame.
    */
   public int[] offsetTableA = new int[]{-21, 0, -17, -24};
   
   public int[] offsetTableB = new int[]{-11, -11, -14, -11};
   
   /**
    * glaveFlash offsets from posX and posY, indexed by moveMode.
    */
   public int[] offsetTableE = new int[]{19, -4, -5, 18};
   
   public int[] offsetTableF = new int[]{-3, -5, -6, -10};
   
   public int pendingState = -1;
   
   /**
    * Timing of the enemyBullet animation in draw: animStep is the sheet column, advanced every 250
    * ms of System.currentTimeMillis.
    */
   public long animStartTime;
   public int animStep = 0;
   
   public static boolean effectActive;
   /**
    * 0 draws an enemyBullet aimed at effectTarget, 1 for the player or 2 for the follower; -1
    * draws nothing. Both return to -1 when the bullet lands.
    */
   public static int effectType = -1;
   public static int effectTarget = -1;
   /**
    * When a bullet lands, 8 becomes 10 and 18 becomes 20; other values stay.
    */
   public static int effectCounter = -1;
   
   /**
    * drawSprite tables, indexed by frame 1 to 3; drawSprite never reads entry 0. Each direction
    * uses one letter pair: A/B for moveMode 0, C/D for 1, E/F for 2, G/H for 3. The first letter
    * gives x offset, width and source x, the second y offset, height and source y.
    */
   public int[] spriteOffsetA = new int[]{0, -11, -12, -11};
   
   public int[] spriteOffsetB = new int[]{0, -1, -15, -1};
   
   public int[] spriteSizeA = new int[]{0, 35, 44, 35};
   
   public int[] spriteSizeB = new int[]{0, 41, 28, 41};
   
   public int[] spriteStepA = new int[]{0, 0, 40, 0};
   
   public int[] spriteStepB = new int[]{0, 0, 1, 0};
   
   public int[] spriteOffsetC = new int[]{0, 0, 2, 0};
   
   public int[] spriteOffsetD = new int[]{0, 2, -6, 2};
   
   public int[] spriteSizeC = new int[]{0, 40, 44, 40};
   
   public int[] spriteSizeD = new int[]{0, 39, 37, 39};
   
   public int[] spriteStepC = new int[]{0, 0, 40, 0};
   
   public int[] spriteStepD = new int[]{0, 41, 29, 41};
   
   public int[] spriteOffsetE = new int[]{0, 4, -12, 4};
   
   public int[] spriteOffsetF = new int[]{0, 1, 2, 1};
   
   public int[] spriteSizeE = new int[]{0, 35, 51, 35};
   
   public int[] spriteSizeF = new int[]{0, 39, 39, 39};
   
   public int[] spriteStepE = new int[]{0, 0, 40, 0};
   
   public int[] spriteStepF = new int[]{0, 80, 66, 80};
   
   public int[] spriteOffsetG = new int[]{0, -18, -23, -18};
   
   public int[] spriteOffsetH = new int[]{0, 2, -6, 2};
   
   public int[] spriteSizeG = new int[]{0, 40, 44, 40};
   
   public int[] spriteSizeH = new int[]{0, 39, 37, 39};
   
   public int[] spriteStepG = new int[]{0, 0, 40, 0};
   
   public int[] spriteStepH = new int[]{0, 41, 29, 41};
   
   /**
    * Physical damage is base strength plus the weapon's weaponPowers value, cut 10% per
    * statusPenalty point with integer division. Example: strength 32 and weapon 0 give 34; penalty
    * 2 gives 34 * 80 / 100 = 27. A penalty of 10 or more yields 0 or less.
    */
   public final void calcPlayerDamage() {
	   damageResult = baseStrength + weaponPowers[weaponIndex];
	   damageResult = (damageResult * (100 - statusPenalty * 10)) / 100;
   }

   /**
    * Magic damage is magicAttack plus the staffPowers entry for staffIndex, raised 10% per
    * statusBuff point. Example: 70 + 8 = 78; buff 1 gives 78 * 110 / 100 = 85. statusBuff is
    * cleared in updateFollower when buffTimer runs out.
    */
   public final void calcMagicDamage() {
	   damageResult = magicAttack + staffPowers[staffIndex];
	   damageResult = (damageResult * (100 + statusBuff * 10)) / 100;
   }
   
   /**
    * Defence for the player's hurt state is baseDefense plus the armorIndex entry of armorDefenses,
    * cut 10% per enemyDebuff point. Example: 10 + 4 at debuff 1 gives 12. draw subtracts it from damageResult.
    */
   private void calcArmorDefense() {
	   enemyDamage = baseDefense + armorDefenses[armorIndex];
	   enemyDamage = (enemyDamage * (100 - 10 * enemyDebuff)) / 100;
   }
	
   /**
    * Defence for the follower's hurt state is defense plus the clothIndex entry of clothDefenses,
    * cut 10% per playerDebuff point. Example: 11 + 3 = 14 with no debuff.
    */
   private void calcClothDefense() {
	   enemyDamage = defense + clothDefenses[clothIndex];  
	   enemyDamage = (enemyDamage * (100 - playerDebuff * 10)) / 100;
   }

   
   static {
      inventory[4] = 1;
      inventory[5] = 1;
      
   }
   
   public static int[] weaponCounts = new int[8];
   
   static {
      // The player starts with a count of 1 for weapon 0, the one weaponIndex selects at start.
      weaponCounts[0]++;
   }
   
   public static String[] weaponNames = 
      {"木剑", "铁剑", "钢剑", 
       "精钢剑", "玄铁剑", "水文剑", 
       "火灵剑", "斩魔剑"};
   
   /**
    * Selects the weaponPowers entry calcPlayerDamage uses.
    */
   public static int weaponIndex = 0;
   
   public static int[] armorCounts = new int[4];

   static {
      armorCounts[0]++;
   }
   
   public static String[] armorNames = {"皮甲", "铜甲", "铁甲", "钢甲"};
   
   /**
    * Selects the armorDefenses entry calcArmorDefense uses.
    */
   public static int armorIndex = 0;
   
   public static String[] staffNames = 
      {"木杖", "橡木杖", "玄木杖"};
   /**
    * Selects the staffPowers entry calcMagicDamage uses.
    */
   public static int staffIndex = 0;
   
   public static String[] clothNames = 
      {"亚麻衣", "棉长袍", "皮外衣", "符文袍"};
   
   /**
    * Selects the clothDefenses entry calcClothDefense uses.
    */
   public static int clothIndex = 0;
   
   // the element a talisman gave the follower, 0 to 4
   public static int partnerElement = 0;
   
   /**
    * Level tables are indexed by GameView.level and have ten entries (0 to 9). applyLevel
    * stops at level 9 or above, so through it only 0 to 8 are loaded.
    */
   public static final int[] levelHpTable = 
      {88, 112, 136, 160, 184, 208, 232, 256, 280, 304};
   
   
   public static final int[] levelStatA = 
      {32, 43, 56, 76, 101, 121, 133, 145, 164, 180};
   
   
   public static final int[] levelStatB = 
      {10, 10, 11, 11, 12, 12, 13, 13, 14, 14};
   
   public static final int[] levelMpTable = 
      {64, 80, 96, 112, 128, 144, 160, 176, 192, 208};
   
   
   public static final int[] levelStatC = 
      {22, 22, 34, 46, 58, 70, 82, 94, 106, 118};
   
   
   public static final int[] levelStatD = 
      {11, 23, 38, 51, 62, 73, 84, 96, 106, 119};
   
   public static final int[] levelExpTable = 
      {70, 90, 110, 150, 200, 250, 300, 330, 360, 400};
   
   
   public static final int[] levelStatE = 
      {6, 8, 12, 15, 18, 22, 26, 30, 34, 38};

   /**
    * Loads the stage tables and the follower's seed histories, keeps the view and stageController,
    * and clears the map scroll and moveMode so the first update starts facing up with no pending
    * shift.
    */
   public PlayerCharacter(GameView view, UnitPool stageController) {
      int[] tileTable = {8, 1, 4, 8, 1, 4, 4, 4, 1, 4, 2, 4, 4, 3, 4, 
          5, 4, 8, 1, 7, 6, 6, 7, 7, 1, 1, 2, 4, 5, 4, 
          4, 4, 1, 1, 7, 6, 6, 7, 6, 1, 7, 1, 2};
      this.stateTableA = new int[]{-1, 1, 1, -1, 1, 2, 2, 0, 1, 3, 2, 3, 3, 3, 3, 0, 3, -1, 1, 2, 0, 0, 2, 3, 1, 1, 2, 0, 0, 3, 0, 3, 1, 1, 2, 0, 0, 2, 0, 1, 3, 1, -1};
      this.stateNextA = new int[]{1, 2, 3, 4, 5, 6, 7, 6, 9, 8, 11, 12, 13, 14, 15, 16, 15, 18, 19, 20, 21, 22, 23, 24, 23, 22, 27, 26, 27, 33, 28, 32, 31, 34, 35, 36, 37, 38, 42, 37, 34, 40, 38};
      this.stateTableB = new int[]{1, 2, 3, 4, 5, 0, 6, 0, 8, 7, 8, 7, 2, 2, 10, 10, 10, 11, 12, 13, 12, 13, 13, 11, 14, 12, 0, 15, 0, 11, 16, 18, 2, 12, 14, 13, 12, 13, 19, 12, 11, 14, 13};
      this.stateTableC = new int[]{-1, -1, 3, -1, -1, 3, 0, 1, -1, 0, -1, 0, 1, -1, 1, 1, 2, -1, -1, 0, 0, 0, 0, 0, -1, -1, -1, 2, 2, 1, 3, 1, -1, -1, 0, 0, 0, 0, 0, -1, 0, -1, -1};
      this.stateTableD = new int[]{-1, -1, 1, -1, -1, 4, 5, 7, -1, 9, -1, 9, 8, -1, 2, 2, 10, -1, -1, 11, 13, 12, 11, 12, -1, -1, -1, 16, 3, 16, 2, 3, -1, -1, 11, 12, 13, 11, 12, -1, 12, -1, -1};
      this.stateNextB = new int[]{-1, -1, 1, -1, -1, 4, 5, 8, -1, 10, -1, 10, 11, -1, 13, 14, 15, -1, -1, -1, -1, -1, -1, 22, 23, -1, -1, 28, 30, 28, 31, 30, -1, -1, 40, 34, 35, 36, 37, -1, 34, -1, -1};
      this.idleFrameIndexA = new int[]{10, 11, 12, 19, 20, 21, 28, 29, 30};
      this.idleFrameIndexB = new int[]{46, 47, 48, 54, 55, 56, 62, 63, 64};
      this.idleFrameIndexC = new int[]{101};
      this.idleFrameIndexD = new int[]{10, 11, 12, 19, 20, 21, 28, 29, 30};
      this.spellNamesA = new String[]{"金符咒", "木符咒", "水符咒", "火符咒", "土符咒"};
      this.spellNamesB = new String[]{"金魔法", "木魔法", "水魔法", "火魔法", "土魔法"};
      String[] itemNamesA = {"酒葫芦", "酒", "蜡烛", "钥匙", "护身符", "白玉"};
      int[] equipSlots = {-1, -1, -1, -1, -1, 2, 3, -1};
      int[] equipFlags = {0, 1, 1, 1, 1, 0};
      int[] equipDeltas = {-1, -1, -1, -1, 3, 2};
      int[] expSteps = {100, 300, 600, 1000, 1500, 2100, 2800, 3600, 4500};
      int[] frameDeltaA = {16, 14, 14, 12, 14, 6, 0, 6, -6};
      int[] frameDeltaB = {0, 6, -6, 14, 6, 14, 16, 14, 14};
      this.currentFramesA = new int[]{-3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3};
      this.currentFramesB = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.idleFrames = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.backupFramesA = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.walkFramesA = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.walkFramesB = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      this.stopXLimit = 60;
      this.stopYLimit = 50;
      int[] offsetTableC = {0, 0, 3, -30};
      int[] offsetTableD = {-18, -18, -6, -18};
      int[] offsetTableG = {-12, 0, -12, -21};
      int[] offsetTableH = {-12, -10, -8, -11};
      int[] fightTimerA = {28, 21};
      int[] fightTimerB = {18, 13};
      this.stageController = stageController;
      this.display = view;
      MapActor.scrollX = 0;
      MapActor.scrollY = 0;
      moveMode = 0;
      startMapId = 6;
   }

   /**
    * Places the player and follower for a new stage. x and y are the player's screen position with
    * y at the feet; row, col, offsetX and offsetY give the camera tile and pixel offset used to
    * rebuild pixelX and pixelY. It also resets every animation phase and refills the follower's
    * history from a preset chosen by stage and mode.
    */
   public final void resetPosition(int x, int y, int row, int col, int offsetX, int offsetY, int mode) {
    
	   moveMode = mode;
	   savedState = 0;
	   battleState = 0;
	   walkFrameA = 0;
	   walkFrameB = 0;
	   castFrame = 0;
	   attackFrame = 0;
	   attackCount = 0;
	   facing = mode;
	   posX = x;
	   posY = y - frameHeights[0];
	   // Fresh history arrays on each call; pushHistory and updateFollower use only indices 0 to
	   // 12.
	   walkFramesC = new int[15];
	   walkFramesD = new int[15];
      
      // Stage 17 ignores x and y: the player starts at the right edge, row decides posY, and the
      // follower stands 45 pixels to the left. The history stays all zeros, so the follower stays
      // still through the player's first twelve steps.
      if(LevelScreen.stageIndex == 17) {
         posX = MapActor.screenWidth - frameWidths[0];
         posY = (9 - row) * 16;
         facing = 0;
         screenX = posX - 45;
         screenY = posY;

      } else if(LevelScreen.stageIndex == 4) {
         // Stage 4 puts the follower 45 pixels right of the player, facing left, with the -3 seed
         // history.
         System.arraycopy(currentFramesA, 0, walkFramesC, 0, 15);
         System.arraycopy(currentFramesB, 0, walkFramesD, 0, 15);
         screenX = x + 45;
         screenY = y - screenHeights[0];
         facing = 3;

      } else if(mode == 0 || mode == 2) {
         System.arraycopy(idleFrames, 0, walkFramesC, 0, 15);
         System.arraycopy(backupFramesA, 0, walkFramesD, 0, 15);
         screenX = x;
         screenY = y - screenHeights[0];
      } else {
         // Facing left or right, the follower starts one pixel higher than when facing up or down.
         System.arraycopy(walkFramesA, 0, walkFramesC, 0, 15);
         System.arraycopy(walkFramesB, 0, walkFramesD, 0, 15);
         screenX = x;
         screenY = y - screenHeights[0] - 1;
      }
      
      // World position is camera plus screen position: with col 2, posX 40 and offsetX -8, pixelX
      // is 32 + 40 + 8 = 80. pixelY adds the frame height back so it marks the feet.
      pixelX = col * 16 + posX - offsetX;
      pixelY = row * 16 + posY - offsetY + frameHeights[0];
   }

   public final void applyLevel() {
      // The level tables have ten entries. This guard keeps loadLevelStats within them and
      // leaves stats unchanged above level 9.
      if(GameView.level >= levelHpTable.length) {
         return;
      }
      loadLevelStats();
      // Refills the player's hp to the new level's cap.
      displayedHp = levelMaxHp;
      
   }

   /**
    * Copies one row of the level tables into the stats: levelHpTable to levelMaxHp, levelStatA to
    * baseStrength, levelStatB to baseDefense, levelMpTable to maxHp and hp, levelStatC to attack
    * and baseAttack, levelExpTable to magicAttack, levelStatE to magicPower, levelStatD to
    * defense. Called directly, it needs GameView.level from 0 to 9, and unlike applyLevel it does
    * not refill displayedHp.
    */
   public final void loadLevelStats() {
      levelMaxHp = levelHpTable[GameView.level];
      baseStrength = levelStatA[GameView.level];
      baseDefense = levelStatB[GameView.level];
      maxHp = levelMpTable[GameView.level];
      hp = maxHp;
      attack = levelStatC[GameView.level];
      baseAttack = attack;
      magicAttack = levelExpTable[GameView.level];
      magicPower = levelStatE[GameView.level];
      defense = levelStatD[GameView.level];
      
   }

   // Records the player's step so the follower repeats it later
   private void pushHistory(int dx, int dy) {
      int idx;
      // Both arrays shift entries 0 to 11 up to 1 to 12 and the new step goes in at 0, so a step
      // reaches index 12, where updateFollower consumes it, after twelve more steps. A horizontal
      // step wins: with dx nonzero, dy is stored as 0. Example: a right step of 8 sits in
      // walkFramesC[0] and reaches walkFramesC[12] twelve steps later. With no movement nothing
      // shifts, so the follower pauses with the player.
      if(dx != 0) {
         for(idx = 12; idx > 0; --idx) {
            walkFramesC[idx] = walkFramesC[idx - 1];
         }

         for(idx = 12; idx > 0; --idx) {
            walkFramesD[idx] = walkFramesD[idx - 1];
         }

         walkFramesD[0] = 0;
         walkFramesC[0] = dx;
      } else if(dy != 0) {
         for(idx = 12; idx > 0; --idx) {
            walkFramesC[idx] = walkFramesC[idx - 1];
         }

         for(idx = 12; idx > 0; --idx) {
            walkFramesD[idx] = walkFramesD[idx - 1];
         }

         walkFramesD[0] = dy;
         walkFramesC[0] = 0;
      }

   }

   /**
    * Handles an edge exit in direction key, a moveMode value. It marks the current stage cleared,
    * then takes the first route if stateTableA matches, else the second if stateTableC matches;
    * stages 15 and 28 have extra left exits to 17 and 29, used only when neither table matches.
    * Example: stage 1 with key 1 matches stateTableA[1] = 1 and moves to stateNextA[1] = 2 with
    * flipped set.
    */
   private void exitStage(int key) {
      LevelScreen.stageCleared[LevelScreen.stageIndex] = true;
      if(this.stateTableA[LevelScreen.stageIndex] == key) {
         LevelScreen.screenState = 2;
         // The index is read before the increment, and the assignment then overwrites the
         // incremented value, so the stage becomes exactly stateNextA's entry.
         LevelScreen.stageIndex = this.stateNextA[LevelScreen.stageIndex++];
         // Reaching stage 33 this way also sets GameView.frameCounter to 1.
         if(LevelScreen.stageIndex == 33) {
            GameView.frameCounter = 1;
         }

         LevelScreen.flipped = true;
      } else if(this.stateTableC[LevelScreen.stageIndex] == key) {
         LevelScreen.flipped = false;
         LevelScreen.screenState = 2;
         LevelScreen.stageIndex = this.stateNextB[LevelScreen.stageIndex++];
      } else if(LevelScreen.stageIndex == 15) {
         if(moveMode == 3) {
            LevelScreen.screenState = 2;
            LevelScreen.stageIndex = 17;
         }
      } else if(LevelScreen.stageIndex == 28 && moveMode == 3) {
         LevelScreen.screenState = 2;
         LevelScreen.stageIndex = 29;
      }

   }

   /**
    * Returns the first of blockedDirs for which MapActor.isTileDifferent reports false at (x, y),
    * provided the player's screen position and direction fit one of the listed cases: near the top
    * moving up, near the bottom moving down, near the left moving left, moving up in the middle
    * band, or moving right past posX 196. Otherwise it returns -1, which handleExit ignores.
    */
   private int findExitTile(int x, int y) {
      for(int dirIndex = 0; dirIndex < this.blockedDirs.length; ++dirIndex) {
         if(!MapActor.isTileDifferent(x, y, this.blockedDirs[dirIndex])) {
            if(posY < 35 && moveMode == 0) {
               return this.blockedDirs[dirIndex];
            }

            if(posY + 42 > MapActor.screenHeight - 35 && moveMode == 2) {
               return this.blockedDirs[dirIndex];
            }

            if(posX < 25 && moveMode == 3) {
               return this.blockedDirs[dirIndex];
            }

            if(moveMode == 0 && posY > 35 && posY < MapActor.screenHeight - 75) {
               return this.blockedDirs[dirIndex];
            }

            if(moveMode == 1 && posX > 196) {
               return this.blockedDirs[dirIndex];
            }
         }
      }

      return -1;
   }

   /**
    * Turns an exit tile event into a stage change on stages 18 to 25 and 33 to 41, setting
    * LevelScreen.screenState to 2 and a GameView.frameCounter value per destination. An event that
    * matches no case for the current stage leaves the stage as it is.
    */
   private void handleExit(int event) {
      if(event == -1) {
         return;
      }
      // In this band the stage is marked cleared on any event, even one that leads nowhere.
      if(LevelScreen.stageIndex >= 18 && LevelScreen.stageIndex <= 25) {
         LevelScreen.stageCleared[LevelScreen.stageIndex] = true;
         // Event 22 walks the chain 25 to 26, 24 to 23 and 23 to 22; on the other stages in the
         // band it changes nothing.
         if(22 == event) {
            if(LevelScreen.stageIndex == 25) {
               LevelScreen.screenState = 2;
               GameView.frameCounter = 1;
               LevelScreen.stageIndex = 26;    
               return;
            }
            if(LevelScreen.stageIndex == 24) {
               LevelScreen.screenState = 2;
               GameView.frameCounter = 1;
               LevelScreen.stageIndex = 23;
               return;
            }
            if(LevelScreen.stageIndex == 23) {
               LevelScreen.screenState = 2;
               GameView.frameCounter = 0;
               LevelScreen.stageIndex = 22;
               return;
            }
         } else {
            // Event 21 follows stateNextA only where the entry is positive; stageIndex++ has the
            // same read-then-overwrite effect as in exitStage.
            if(21 == event && this.stateNextA[LevelScreen.stageIndex] > 0) {
               LevelScreen.screenState = 2;
               if(LevelScreen.stageIndex == 24) {
                  GameView.frameCounter = 0;
               } else if(LevelScreen.stageIndex == 18) {
                  GameView.frameCounter = 2;
               } else {
                  GameView.frameCounter = 1;
               }

               LevelScreen.stageIndex = this.stateNextA[LevelScreen.stageIndex++];
               return;
            }

            // Event 23 sets frameCounter 3 and screenState 2 before the switch, so both change
            // even on stages the switch does not move.
            if(23 == event) {
               GameView.frameCounter = 3;
               LevelScreen.screenState = 2;
               switch(LevelScreen.stageIndex) {
               case 19:
                  LevelScreen.stageIndex = 18;
                  return;
               case 22:
                  LevelScreen.stageIndex = 25;
                  return;
               case 23:
                  LevelScreen.stageIndex = 24;
                  return;
               case 34:
                  LevelScreen.stageIndex = 40;
                  return;
               case 37:
                  LevelScreen.stageIndex = 39;
                  break;
               default:
                  break;
               }
               
               return;
            }
         }
      } else if(LevelScreen.stageIndex >= 33 && LevelScreen.stageIndex <= 41) {
         // Stages 33 to 41 are not marked cleared here. Event 21 sends stages 33, 39, 40 and 41 to
         // fixed targets, and any other stage in the band to stateNextB.
         if(21 == event) {
            if(LevelScreen.stageIndex == 33) {
               LevelScreen.screenState = 2;
               GameView.frameCounter = 2;
               LevelScreen.stageIndex = 34;
               return;
            }

            if(LevelScreen.stageIndex == 41) {
               LevelScreen.screenState = 2;
               GameView.frameCounter = 0;
               LevelScreen.stageIndex = 40;
               return;
            }
            
            if(LevelScreen.stageIndex == 39) {
               LevelScreen.screenState = 2;
               GameView.frameCounter = 2;
               LevelScreen.stageIndex = 37;
               return;
            }

            if(LevelScreen.stageIndex == 40) {
               LevelScreen.screenState = 2;
               GameView.frameCounter = 0;
               LevelScreen.stageIndex = 41;
               return;
            }

            if(moveMode != 0) {
               LevelScreen.screenState = 2;
               GameView.frameCounter = 1;
               if(LevelScreen.stageIndex == 40) {
                  GameView.frameCounter = 2;
               }

               LevelScreen.stageIndex = this.stateNextB[LevelScreen.stageIndex++];
               return;
            }

            LevelScreen.screenState = 2;
            GameView.frameCounter = 1;
            LevelScreen.stageIndex = this.stateNextB[LevelScreen.stageIndex++];
            return;
         }

         // Event 22 goes to stateNextA at once outside 34 to 38, and inside that range only once
         // stageCleared is set, which exitStage does.
         if(22 == event) {
            if(LevelScreen.stageIndex < 34 || LevelScreen.stageIndex > 38) {
               LevelScreen.screenState = 2;
               GameView.frameCounter = 0;
               LevelScreen.stageIndex = this.stateNextA[LevelScreen.stageIndex++];
               return;
            }

            if(LevelScreen.stageCleared[LevelScreen.stageIndex]) {
               LevelScreen.screenState = 2;
               GameView.frameCounter = 0;
               LevelScreen.stageIndex = this.stateNextA[LevelScreen.stageIndex++];
               return;
            }
         } else if(23 == event) {
            // Event 23 sends 34 back to 33, and 37 to 39 with frameCounter 1.
            GameView.frameCounter = 3;
            LevelScreen.screenState = 2;
            switch(LevelScreen.stageIndex) {
            case 22:
               LevelScreen.stageIndex = 25;
               return;
            case 34:
               LevelScreen.stageIndex = 33;
               return;
            case 37:
               GameView.frameCounter = 1;
               LevelScreen.stageIndex = 39;
            default:
               return;
            }

            
         }
      }

   }

   /**
    * The first press while facing another way only turns right and resets the walk phases; later
    * calls advance the phase and move. The sprite moves on screen until posX reaches limitX, then
    * the map scrolls instead until cameraTileX reaches maxScroll, after which the sprite moves on
    * toward the right edge, where an exit is tried. A blocked step, where either canMoveRight
    * check (last argument 1 or 3) fails, snaps pixelX up to the next multiple of 16.
    */
   private void moveRight() {
      if(moveMode != 1) {
         moveMode = 1;
         walkFrameA = 0;
         walkFrameB = 0;
      } else {
         if(battleState == 0) {
            if(walkFrameA == 0) {
               walkFrameA = 1;
            } else if(walkFrameA == 1) {
               walkFrameA = 2;
            } else if(walkFrameA == 2) {
               walkFrameA = 3;
            } else {
               walkFrameA = 0;
            }
         } else if(battleState == 1) {
            if(walkFrameB == 0) {
               walkFrameB = 1;
            } else if(walkFrameB == 1) {
               walkFrameB = 2;
            } else if(walkFrameB == 2) {
               walkFrameB = 3;
            } else {
               walkFrameB = 0;
            }
         }

         // On stages 18 to 25 and 33 to 41 exit tiles are checked first; a stage change made here
         // does not stop this move.
         if(LevelScreen.stageIndex >= 18 && LevelScreen.stageIndex <= 25 || LevelScreen.stageIndex >= 33 && LevelScreen.stageIndex <= 41) {
            handleExit(findExitTile(pixelX, pixelY));
         }

         int limitX;
         // Within 5 pixels of the right edge the sprite no longer moves; an exit fires only on a
         // solidTiles tile, and on stage 7 only once stairsLock is set, which the exit then
         // clears.
         if(posX > MapActor.screenWidth - frameWidths[0] - 5) {
        	 if(MapActor.isTileIn(solidTiles, pixelX, pixelY)){
                 if(LevelScreen.stageIndex == 7) {
                    if(stairsLock) {
                       exitStage(1);
                       stairsLock = false;
                    }
                 } else {
                    exitStage(1);
                 	}
             	}
         } else {
            // With stopXLimit 60 and a 23-pixel walking frame, limitX is screenWidth - 83.
            limitX = MapActor.screenWidth - stopXLimit - frameWidths[0];
            int maxScroll = TileMap.columns - TileMap.viewColumns;
            int align;
            int shift;
            // At the margin the map scrolls: scrollX holds the negative shift, and pixelOffsetX
            // goes 0, -8, then reaches -16 and wraps to 0 while cameraTileX rises by one.
            if(posX == limitX) {
            	
               if(canMoveRight(pixelX, pixelY, frameWidths[0], stepSize, 1)
                     && canMoveRight(pixelX, pixelY, frameWidths[0], stepSize, 3)) {
                  pixelX += stepSize;
                  lastDx = stepSize;
                  if(LevelScreen.cameraTileX < maxScroll) {
                     MapActor.scrollX = -stepSize;
                     LevelScreen.pixelOffsetX -= stepSize;
                     if(LevelScreen.pixelOffsetX <= -16) {
                        LevelScreen.pixelOffsetX += 16;
                        ++LevelScreen.cameraTileX;
                     }
                  } else if(LevelScreen.cameraTileX == maxScroll) {
                     posX += stepSize;
                  }
               } else {
                  // Snap to the next tile edge: pixelX 83 gives (16 - 3) % 16 = 13 and lands on
                  // 96; at 96 the result is 0 and the player stays put.
                  align = (16 - pixelX % 16) % 16;
                  pixelX += align;
                  lastDx = align;
                  if(LevelScreen.cameraTileX >= maxScroll) {
                     posX += align;
                  } else {
                     MapActor.scrollX = -align;
                     LevelScreen.pixelOffsetX -= align;
                     if(LevelScreen.pixelOffsetX <= -16) {
                        LevelScreen.pixelOffsetX += 16;
                        ++LevelScreen.cameraTileX;
                     }
                  }
               }
            } else if(posX > limitX) {
               if(canMoveRight(pixelX, pixelY, frameWidths[0], stepSize, 1)
                     && canMoveRight(pixelX, pixelY, frameWidths[0], stepSize, 3)) {
                  pixelX += stepSize;
                  posX += stepSize;
                  lastDx = stepSize;
               } else {
                  align = (16 - pixelX % 16) % 16;
                  pixelX += align;
                  posX += align;
                  lastDx = align;
               }
            } else if(posX + stepSize > limitX) {
               // A full step would cross limitX: the sprite moves up to the limit and the camera
               // scrolls the rest; posX 3 short of the limit moves 3 and scrolls 5.
               if(canMoveRight(pixelX, pixelY, frameWidths[0], stepSize, 1)
                     && canMoveRight(pixelX, pixelY, frameWidths[0], stepSize, 3)) {
                  pixelX += stepSize;
                  lastDx = stepSize;
                  if(LevelScreen.cameraTileX >= maxScroll) {
                     posX += stepSize;
                  } else {
                     align = limitX - posX;
                     shift = stepSize - align;
                     posX += align;
                     MapActor.scrollX = -shift;
                     LevelScreen.pixelOffsetX -= shift;
                     if(LevelScreen.pixelOffsetX <= -16) {
                        LevelScreen.pixelOffsetX += 16;
                        ++LevelScreen.cameraTileX;
                     }
                  }
               } else {
                  align = (16 - pixelX % 16) % 16;
                  pixelX += align;
                  lastDx = align;
                  // The same split for a snap: the part up to limitX moves the sprite and the
                  // remainder scrolls the map.
                  if(posX + align <= limitX) {
                     posX += align;
                  } else if(LevelScreen.cameraTileX >= maxScroll) {
                     posX += align;
                  } else {
                     int back = limitX - posX;
                     shift = align - back;
                     posX += back;
                     MapActor.scrollX = -shift;
                     LevelScreen.pixelOffsetX -= shift;
                     if(LevelScreen.pixelOffsetX <= -16) {
                        LevelScreen.pixelOffsetX += 16;
                        ++LevelScreen.cameraTileX;
                     }
                  }
               }
            } else if(canMoveRight(pixelX, pixelY, frameWidths[0], stepSize, 1)
                  && canMoveRight(pixelX, pixelY, frameWidths[0], stepSize, 3)) {
               // Left of the margin the sprite and world position move together.
               pixelX += stepSize;
               posX += stepSize;
               lastDx = stepSize;
            } else {
               align = (16 - pixelX % 16) % 16;
               pixelX += align;
               posX += align;
               lastDx = align;
            }
         }
      }
   }

   /**
    * Mirror of moveRight with the margin at posX == stopXLimit and scrolling back down to
    * cameraTileX 0. A blocked step snaps pixelX down to its tile's start by pixelX % 16, so 83
    * becomes 80.
    */
   private void moveLeft() {
      if(moveMode != 3) {
         moveMode = 3;
         walkFrameA = 0;
         walkFrameB = 0;
      } else {
         if(battleState == 0) {
            if(walkFrameA == 0) {
               walkFrameA = 1;
            } else if(walkFrameA == 1) {
               walkFrameA = 2;
            } else if(walkFrameA == 2) {
               walkFrameA = 3;
            } else {
               walkFrameA = 0;
            }
         } else if(battleState == 1) {
            if(walkFrameB == 0) {
               walkFrameB = 1;
            } else if(walkFrameB == 1) {
               walkFrameB = 2;
            } else if(walkFrameB == 2) {
               walkFrameB = 3;
            } else {
               walkFrameB = 0;
            }
         }

         if(LevelScreen.stageIndex >= 18 && LevelScreen.stageIndex <= 25 || LevelScreen.stageIndex >= 33 && LevelScreen.stageIndex <= 41) {
            handleExit(findExitTile(pixelX, pixelY));
         }

         // Within 5 pixels of the left edge only an exit is tried, and only on a solidTiles tile.
         if(posX < 5) {
        	 if(MapActor.isTileIn(solidTiles, pixelX, pixelY)) {
                 // On stage 29 the left exit stays closed until inventory[13] is positive.
                 // Before that it enables input and queues action 4 instead.
                 if(LevelScreen.stageIndex == 29 && inventory[13] <= 0) {
                    LevelScreen.dialogPending = true;
                    LevelScreen.pendingAction = 4;
                 } else {
                    exitStage(3);
                 }
              }
         } else if(posX == stopXLimit) {
            if(canMoveLeft(pixelX, pixelY, stepSize, 1)
                  && canMoveLeft(pixelX, pixelY, stepSize, 3)) {
               pixelX -= stepSize;
               lastDx = -stepSize;
               // Scrolling left raises pixelOffsetX toward 0; on reaching 0 it drops by 16 and
               // cameraTileX falls by one.
               if(LevelScreen.cameraTileX > 0) {
                  MapActor.scrollX = stepSize;
                  LevelScreen.pixelOffsetX += stepSize;
                  if(LevelScreen.pixelOffsetX >= 0) {
                     LevelScreen.pixelOffsetX -= 16;
                     --LevelScreen.cameraTileX;
                  }
               } else if(LevelScreen.cameraTileX == 0) {
                  // At cameraTileX 0 any leftover pixel offset is scrolled out first. Example:
                  // pixelOffsetX -5 gives shift 3, so the map scrolls 5 to offset 0 and the sprite
                  // moves the other 3.
                  if(LevelScreen.pixelOffsetX == 0) {
                     posX -= stepSize;
                  } else if(LevelScreen.pixelOffsetX + stepSize > 0) {
                     int shift = stepSize + LevelScreen.pixelOffsetX;
                     MapActor.scrollX = -LevelScreen.pixelOffsetX;
                     posX -= shift;
                     LevelScreen.pixelOffsetX = 0;
                  } else {
                     MapActor.scrollX = stepSize;
                     LevelScreen.pixelOffsetX += stepSize;
                  }
               }
            } else {
               int rem = pixelX % 16;
               pixelX -= rem;
               lastDx = -rem;
               if(LevelScreen.cameraTileX <= 0) {
                  posX -= rem;
               } else {
                  MapActor.scrollX = rem;
                  LevelScreen.pixelOffsetX += rem;
                  if(LevelScreen.pixelOffsetX >= 0) {
                     LevelScreen.pixelOffsetX -= 16;
                     --LevelScreen.cameraTileX;
                  }
               }
            }
         } else if(posX < stopXLimit) {
            if(canMoveLeft(pixelX, pixelY, stepSize, 1)
                  && canMoveLeft(pixelX, pixelY, stepSize, 3)) {
               pixelX -= stepSize;
               posX -= stepSize;
               lastDx = -stepSize;
            } else {
               int rem = pixelX % 16;
               pixelX -= rem;
               posX -= rem;
               lastDx = -rem;
            }
         } else if(posX - stepSize < stopXLimit) {
            // Crossing stopXLimit: the sprite moves down to the margin and the map scrolls the
            // rest of the step.
            if(canMoveLeft(pixelX, pixelY, stepSize, 1)
                  && canMoveLeft(pixelX, pixelY, stepSize, 3)) {
               pixelX -= stepSize;
               lastDx = -stepSize;
               if(LevelScreen.cameraTileX <= 0) {
                  posX -= stepSize;
               } else {
                  int rem = posX - stopXLimit;
                  int rest = stepSize - rem;
                  posX -= rem;
                  MapActor.scrollX = rest;
                  LevelScreen.pixelOffsetX += rest;
                  if(LevelScreen.pixelOffsetX >= 0) {
                     LevelScreen.pixelOffsetX -= 16;
                     --LevelScreen.cameraTileX;
                  }
               }
            } else {
               int rem = pixelX % 16;
               if(posX - rem >= stopXLimit) {
                  pixelX -= rem;
                  posX -= rem;
                  lastDx = -rem;
               } else {
                  pixelX -= rem;
                  lastDx = -rem;
                  if(LevelScreen.cameraTileX <= 0) {
                     posX -= rem;
                  } else {
                     int rest = posX - stopXLimit;
                     int rest2 = rem - rest;
                     posX -= rest;
                     MapActor.scrollX = rest2;
                     LevelScreen.pixelOffsetX += rest2;
                     if(LevelScreen.pixelOffsetX >= 0) {
                        LevelScreen.pixelOffsetX -= 16;
                        --LevelScreen.cameraTileX;
                     }
                  }
               }
            }
         } else if(canMoveLeft(pixelX, pixelY, stepSize, 1)
               && canMoveLeft(pixelX, pixelY, stepSize, 3)) {
            pixelX -= stepSize;
            posX -= stepSize;
            lastDx = -stepSize;
         } else {
            int rem = pixelX % 16;
            pixelX -= rem;
            posX -= rem;
            lastDx = -rem;
         }
      }

   }

   /**
    * Steps walkFrameA through 0 to 3 and back to 0, only in battleState 0; walkFrameB is left
    * alone.
    */
   public static void advanceWalkFrame() {
      if(battleState == 0) {
         if(walkFrameA == 0) {
            walkFrameA = 1;
         } else if(walkFrameA == 1) {
            walkFrameA = 2;
         } else if(walkFrameA == 2) {
            walkFrameA = 3;
         } else {
            walkFrameA = 0;
         }
      }

   }

   /**
    * Vertical form of moveLeft: the sprite moves until posY reaches stopYLimit, then the map
    * scrolls until cameraTileY is 0. Above posY -20 only the top exit is tried. A blocked step
    * snaps pixelY down by pixelY % 16 to the tile edge.
    */
   private void moveUp() {
      if(moveMode != 0) {
         moveMode = 0;
         walkFrameA = 0;
         walkFrameB = 0;
      } else {
         if(battleState == 0) {
            if(walkFrameA == 0) {
               walkFrameA = 1;
            } else if(walkFrameA == 1) {
               walkFrameA = 2;
            } else if(walkFrameA == 2) {
               walkFrameA = 3;
            } else {
               walkFrameA = 0;
            }
         } else if(battleState == 1) {
            if(walkFrameB == 0) {
               walkFrameB = 1;
            } else if(walkFrameB == 1) {
               walkFrameB = 2;
            } else if(walkFrameB == 2) {
               walkFrameB = 3;
            } else {
               walkFrameB = 0;
            }
         }

         if(LevelScreen.stageIndex >= 18 && LevelScreen.stageIndex <= 25 || LevelScreen.stageIndex >= 33 && LevelScreen.stageIndex <= 41) {
            handleExit(findExitTile(pixelX, pixelY));
         }

         int limitY;
         if(posY < -20) {
            if(MapActor.isTileIn(solidTiles, pixelX, pixelY)) {
               exitStage(0);
            }
         } else if(posY == stopYLimit) {
            if(canMoveUp(pixelX, pixelY, frameWidths[0], stepSize, 1)
                  && canMoveUp(pixelX, pixelY, frameWidths[0], stepSize, 3)) {
               pixelY -= stepSize;
               lastDy = -stepSize;
               if(LevelScreen.cameraTileY > 0) {
                  MapActor.scrollY = stepSize;
                  LevelScreen.pixelOffsetY += stepSize;
                  if(LevelScreen.pixelOffsetY >= 0) {
                     LevelScreen.pixelOffsetY -= 16;
                     --LevelScreen.cameraTileY;
                  }
               } else if(LevelScreen.cameraTileY == 0) {
                  // With the tile offset at 0 and a partial pixel offset, only the remainder is
                  // scrolled and the sprite moves the rest of the step.
                  if(LevelScreen.pixelOffsetY == 0) {
                     posY -= stepSize;
                  } else if(LevelScreen.pixelOffsetY + stepSize > 0) {
                     MapActor.scrollY = -LevelScreen.pixelOffsetY;
                     posY -= stepSize + LevelScreen.pixelOffsetY;
                     LevelScreen.pixelOffsetY = 0;
                  } else {
                     MapActor.scrollY = stepSize;
                     LevelScreen.pixelOffsetY += stepSize;
                  }
               }
            } else {
               limitY = pixelY % 16;
               pixelY -= limitY;
               lastDy = -limitY;
               if(LevelScreen.cameraTileY <= 0) {
                  posY -= limitY;
               } else {
                  MapActor.scrollY = limitY;
                  LevelScreen.pixelOffsetY += limitY;
                  if(LevelScreen.pixelOffsetY >= 0) {
                     LevelScreen.pixelOffsetY -= 16;
                     --LevelScreen.cameraTileY;
                  }
               }
            }
         } else if(posY < stopYLimit) {
            if(canMoveUp(pixelX, pixelY, frameWidths[0], stepSize, 1)
                  && canMoveUp(pixelX, pixelY, frameWidths[0], stepSize, 3)) {
               pixelY -= stepSize;
               posY -= stepSize;
               lastDy = -stepSize;
            } else {
               int rem = pixelY % 16;
               pixelY -= rem;
               posY -= rem;
               lastDy = -rem;
            }
         } else if(posY - stepSize < stopYLimit) {
            // Crossing stopYLimit: the sprite stops at the margin and the map scrolls what is left
            // of the step.
            if(canMoveUp(pixelX, pixelY, frameWidths[0], stepSize, 1)
                  && canMoveUp(pixelX, pixelY, frameWidths[0], stepSize, 3)) {
               pixelY -= stepSize;
               lastDy = -stepSize;
               if(LevelScreen.cameraTileY <= 0) {
                  posY -= stepSize;
               } else {
                  limitY = posY - stopYLimit;
                  int rest = stepSize - limitY;
                  posY -= limitY;
                  MapActor.scrollY = rest;
                  LevelScreen.pixelOffsetY += rest;
                  if(LevelScreen.pixelOffsetY >= 0) {
                     LevelScreen.pixelOffsetY -= 16;
                     --LevelScreen.cameraTileY;
                  }
               }
            } else {
               int rem = pixelY % 16;
               pixelY -= rem;
               lastDy = -rem;
               if(posY - rem >= stopYLimit) {
                  posY -= rem;
               } else if(LevelScreen.cameraTileY <= 0) {
                  posY -= rem;
               } else {
                  limitY = posY - stopYLimit;
                  int rem2 = rem - limitY;
                  posY -= limitY;
                  MapActor.scrollY = rem2;
                  LevelScreen.pixelOffsetY += rem2;
                  if(LevelScreen.pixelOffsetY >= 0) {
                     LevelScreen.pixelOffsetY -= 16;
                     --LevelScreen.cameraTileY;
                  }
               }
            }
         } else if(canMoveUp(pixelX, pixelY, frameWidths[0], stepSize, 1)
               && canMoveUp(pixelX, pixelY, frameWidths[0], stepSize, 3)) {
            pixelY -= stepSize;
            posY -= stepSize;
            lastDy = -stepSize;
         } else {
            limitY = pixelY % 16;
            pixelY -= limitY;
            posY -= limitY;
            lastDy = -limitY;
         }
      }

   }

   /**
    * Vertical form of moveRight, with the margin at screenHeight - stopYLimit - 50 and scrolling
    * until cameraTileY reaches TileMap.rows - TileMap.viewRows. A blocked step snaps pixelY up to
    * the next multiple of 16.
    */
   private void moveDown() {
      if(moveMode != 2) {
         moveMode = 2;
         walkFrameA = 0;
         walkFrameB = 0;
      } else {
         if(battleState == 0) {
            if(walkFrameA == 0) {
               walkFrameA = 1;
            } else if(walkFrameA == 1) {
               walkFrameA = 2;
            } else if(walkFrameA == 2) {
               walkFrameA = 3;
            } else {
               walkFrameA = 0;
            }
         } else if(battleState == 1) {
            if(walkFrameB == 0) {
               walkFrameB = 1;
            } else if(walkFrameB == 1) {
               walkFrameB = 2;
            } else if(walkFrameB == 2) {
               walkFrameB = 3;
            } else {
               walkFrameB = 0;
            }
         }

         if(LevelScreen.stageIndex >= 18 && LevelScreen.stageIndex <= 25 || LevelScreen.stageIndex >= 33 && LevelScreen.stageIndex <= 41) {
            // The exit tile is probed 10 pixels below the feet, ahead of the move.
            handleExit(findExitTile(pixelX, pixelY + 10));
         }

         int limitY;
         // The bottom limit uses the height of the current battleState frame. Stages 18 to 25
         // never exit here, since handleExit covers them. On stage 26 the exit needs
         // LevelScreen.subState 2, set by update's second door trigger, and sets it to -1
         // afterward.
         if(posY > MapActor.screenHeight - frameHeights[battleState] - 5) {
            if(MapActor.isTileIn(solidTiles, pixelX, pixelY) && (LevelScreen.stageIndex < 18 || LevelScreen.stageIndex > 25)) {
               if(LevelScreen.stageIndex == 26) {
                  if(LevelScreen.subState == 2) {
                     exitStage(2);
                     LevelScreen.subState = -1;
                  }
               } else {
                  exitStage(2);
               }
            }
         } else {
            limitY = MapActor.screenHeight - stopYLimit - 50;
            int maxScroll = TileMap.rows - TileMap.viewRows;
            int align;
            int shift;
            if(posY == limitY) {
               if(canMoveDown(pixelX, pixelY, frameWidths[0], stepSize, 1)
                     && canMoveDown(pixelX, pixelY, frameWidths[0], stepSize, 3)) {
                  pixelY += stepSize;
                  lastDy = stepSize;
                  if(LevelScreen.cameraTileY < maxScroll) {
                     MapActor.scrollY = -stepSize;
                     System.out.println(LevelScreen.pixelOffsetY);
                     LevelScreen.pixelOffsetY -= stepSize;
                     System.out.println(LevelScreen.pixelOffsetY);
                     if(LevelScreen.pixelOffsetY <= -16) {
                        LevelScreen.pixelOffsetY += 16;
                        ++LevelScreen.cameraTileY;
                     }
                  } else if(LevelScreen.cameraTileY == maxScroll) {
                     posY += stepSize;
                  }
               } else {
                  align = (16 - pixelY % 16) % 16;
                  pixelY += align;
                  lastDy = align;
                  if(LevelScreen.cameraTileY >= maxScroll) {
                     posY += align;
                  } else {
                     MapActor.scrollY = -align;
                     LevelScreen.pixelOffsetY -= align;
                     if(LevelScreen.pixelOffsetY <= -16) {
                        LevelScreen.pixelOffsetY += 16;
                        ++LevelScreen.cameraTileY;
                     }
                  }
               }
            } else if(posY > limitY) {
               if(canMoveDown(pixelX, pixelY, frameWidths[0], stepSize, 1)
                     && canMoveDown(pixelX, pixelY, frameWidths[0], stepSize, 3)) {
                  pixelY += stepSize;
                  posY += stepSize;
                  lastDy = stepSize;
               } else {
                  align = (16 - pixelY % 16) % 16;
                  pixelY += align;
                  posY += align;
                  lastDy = align;
               }
            } else if(posY + stepSize > limitY) {
               // The same split as in moveRight: the sprite reaches limitY and the map scrolls the
               // remainder.
               if(canMoveDown(pixelX, pixelY, frameWidths[0], stepSize, 1)
                     && canMoveDown(pixelX, pixelY, frameWidths[0], stepSize, 3)) {
                  pixelY += stepSize;
                  lastDy = stepSize;
                  if(LevelScreen.cameraTileY >= maxScroll) {
                     posY += stepSize;
                  } else {
                     align = limitY - posY;
                     shift = stepSize - align;
                     posY += align;
                     MapActor.scrollY = -shift;
                     LevelScreen.pixelOffsetY -= shift;
                     if(LevelScreen.pixelOffsetY <= -16) {
                        LevelScreen.pixelOffsetY += 16;
                        ++LevelScreen.cameraTileY;
                     }
                  }
               } else {
                  align = (16 - pixelY % 16) % 16;
                  pixelY += align;
                  lastDy = align;
                  if(posY + align <= limitY) {
                     posY += align;
                  } else if(LevelScreen.cameraTileY >= maxScroll) {
                     posY += align;
                  } else {
                     int back = limitY - posY;
                     shift = align - back;
                     posY += back;
                     MapActor.scrollY = -shift;
                     LevelScreen.pixelOffsetY -= shift;
                     if(LevelScreen.pixelOffsetY <= -16) {
                        LevelScreen.pixelOffsetY += 16;
                        ++LevelScreen.cameraTileY;
                     }
                  }
               }
            } else if(canMoveDown(pixelX, pixelY, frameWidths[0], stepSize, 1)
                  && canMoveDown(pixelX, pixelY, frameWidths[0], stepSize, 3)) {
               pixelY += stepSize;
               posY += stepSize;
               lastDy = stepSize;
            } else {
               align = (16 - pixelY % 16) % 16;
               pixelY += align;
               posY += align;
               lastDy = align;
            }
         }
      }

   }

   /**
    * Per-frame player logic: clears this frame's scroll and step, runs the timers and stage
    * triggers, acts on the first held key, and records the step for the follower. The stage 18
    * trigger and the shop check return early, so that frame records no step.
    */
   public final void update() {
      MapActor.scrollX = 0;
      MapActor.scrollY = 0;
      lastDx = 0;
      lastDy = 0;
      // statusPenalty is cleared only in an update where hitCooldown is already 0 or less.
      if(hitCooldown > 0L) {
         hitCooldown -= GameView.frameDelay;
      } else {
         statusPenalty = 0;
      }

      if(battleState == 8) {
         bounceTimer -= GameView.frameDelay;
         if(bounceTimer < 0) {
            battleState = 1;
         }
      }

      int i;
      // On stage 18, when canMoveLeft fails for a probe 5 pixels left of the player (step -4, last
      // argument 3), the objects in column 7, rows 7 to 9, are cleared and a dialog is queued; the
      // rest of the update is skipped.
      if(LevelScreen.stageIndex == 18) {
         if(!canMoveLeft(pixelX - 5, pixelY, -4, 3)) {
            LevelScreen.midPhase = true;

            for(i = 0; i < 3; ++i) {
               TileMap.objects[7 + i][7] = 0;
            }

            LevelScreen.gameState = 1;
            LevelScreen.dialogPending = true;
            return;
         }
      } else if(LevelScreen.stageIndex == 26) {
         // Stage 26 door sequence: facing up against a blocked tile (last argument 83) with
         // doorUsed 0 starts action 4 and subState 1; then facing right against a blocked tile
         // (84) with doorUsed 1 starts action 3 and subState 2, which opens moveDown's exit.
         if(moveMode == 0) {
            if(!canMoveUp(pixelX, pixelY, frameWidths[0], 0, 83) && doorUsed == 0) {
               LevelScreen.pendingAction = 4;
               LevelScreen.midPhase = true;
               LevelScreen.gameState = 1;
               LevelScreen.subState = 1;
               doorUsed = 1;
               TileMap.clearLevel26(0);
            }
         } else if(moveMode == 1) {
            if(!canMoveRight(pixelX, pixelY, frameWidths[0] / 2, 0, 84) && doorUsed == 1) {
               LevelScreen.pendingAction = 3;
               LevelScreen.midPhase = true;
               LevelScreen.gameState = 1;
               LevelScreen.subState = 2;
               LevelScreen.subState = 2;
               TileMap.clearLevel26(1);
            }
         }
      }

      // Keys are checked in a fixed order, up, down, left, right, then fire or the left soft key,
      // so only the first held key is acted on.
      if(battleState == 0 || battleState == 1) {
         if(Keys.up) {
            // On stages 4 and 26, pressing up on a tile of value 5 or 6 opens a shop screen
            // instead of moving.
            if(LevelScreen.stageIndex == 4 || LevelScreen.stageIndex == 26) {
               if(checkTileEvent()) {
                  return;
               }
            }
            moveUp();
         } else if(Keys.down) {
            moveDown();
         } else if(Keys.left) {
            moveLeft();
         } else if(Keys.right) {
            moveRight();
         } else if(Keys.fire || Keys.leftSoft) {
            if(LevelScreen.stageIndex == 7) {
               // The stairs action needs stairsLock clear, LevelScreen.stageFlag below 1, facing
               // right, and a failed checkSideC just left of the player. It sets stairsLock so the
               // right exit in moveRight can fire once.
               if(!stairsLock && LevelScreen.stageFlag < 1 && moveMode == 1 && !canMoveRight(pixelX - 5, pixelY, frameWidths[0], 0, 4)) {
                  LevelScreen.midPhase = true;
                  stairsLock = true;
                  LevelScreen.pendingAction = 3;
                  return;
               }
            } else if(LevelScreen.stageIndex == 41) {
               // On stage 41, facing up inside tile columns 13 to 14 and rows 3 to 4 sets
               // TileMap.dialogStatus and adds one to weaponCounts[6].
               if(moveMode == 0 && pixelX / 16 > 12 && pixelX / 16 < 15 && pixelY / 16 >= 3 && pixelY / 16 < 5) {
                  TileMap.dialogStatus = 1;
                  ++weaponCounts[6];
               }
            } else if(LevelScreen.stageIndex == 42 && moveMode == 0 && !canMoveDown(pixelX, pixelY, frameWidths[0], 0, 3)) {
               // On stage 42, facing up where canMoveDown fails with no step (last argument 3)
               // starts action 4.
               LevelScreen.pendingAction = 4;
               LevelScreen.midPhase = true;
               LevelScreen.gameState = 1;
            }

            // An attack starts only in battleState 1 while LevelScreen.actionDone is false.
            // Clearing the fire keys makes one press start one swing, and MapActor.paused stays
            // set until draw finishes the swing.
            if(!LevelScreen.actionDone && battleState == 1) {
               savedState = battleState;
               battleState = 2;
               MapActor.paused = true;
               Keys.fire = false;
               Keys.leftSoft = false;
            }
         } else if(battleState == 0 || battleState == 1) {
            // With no key held, every walk phase returns to 0, so the next step starts from the
            // standing frame.
            walkFrameA = 0;
            walkFrameB = 0;
            attackFrame = 0;
         }
      }

      // Runs after all moves, so lastDx and lastDy hold this frame's world movement; zero in both
      // adds no history entry.
      pushHistory(lastDx, lastDy);
   }

   /**
    * Reads the object tile 5 pixels above the feet at the frame's horizontal center. Example:
    * pixelX 40 and pixelY 85 read row 80 / 16 = 5 and column 51 / 16 = 3. Value 5 opens
    * screenState 5 with shopKind 0, value 6 with shopKind 1; it returns true when a screen opened,
    * so update skips the move.
    */
   private static boolean checkTileEvent() {
      int tile;
      if((tile = TileMap.objects[(pixelY - 5) / 16][(pixelX + frameWidths[0] / 2) / 16]) == 5) {
         LevelScreen.screenState = 5;
         LevelScreen.shopKind = 0;
         return true;
      } else if(tile == 6) {
         LevelScreen.screenState = 5;
         LevelScreen.shopKind = 1;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Follower walk columns run 0, 1, 2, 1, 2 and onward; 0 comes back only after update resets
    * attackFrame. Nothing changes outside actionState 0.
    */
   private static void advanceAttackFrame() {
      if(actionState == 0) {
         if(attackFrame == 0) {
            attackFrame = 1;
         } else if(attackFrame == 1) {
            attackFrame = 2;
         } else if(attackFrame == 2) {
            attackFrame = 1;
         }
      }

   }

   /**
    * Moves the follower: adds this frame's map scroll so it keeps its map spot, then applies the
    * step at history index 12, horizontal first, and zeroes it so it is used once; facing follows
    * the step's sign. Any held direction key advances the follower's walk column, even when the
    * player is blocked.
    */
   public final void updateFollower() {
      if(!hasPartner) {
         return;
      }
      // statusBuff runs out here rather than in update, so its timer only runs while hasPartner is
      // true.
      if(buffTimer > 0L) {
         buffTimer -= GameView.frameDelay;
      } else {
         statusBuff = 0;
      }

      screenX += MapActor.scrollX;
      screenY += MapActor.scrollY;
      
      if(walkFramesC[12] != 0) {
         if(walkFramesC[12] > 0) {
            facing = 1;
         } else {
            facing = 3;
         }
         screenX += walkFramesC[12];
         walkFramesC[12] = 0;
      } else if(walkFramesD[12] != 0) {
         if(walkFramesD[12] > 0) {
            facing = 2;
         } else {
            facing = 0;
         }
         screenY += walkFramesD[12];
         walkFramesD[12] = 0;
      }
      

      if(Keys.up) {
         advanceAttackFrame();
      } else if(Keys.down) {
         advanceAttackFrame();
      } else if(Keys.left) {
         advanceAttackFrame();
      } else if(Keys.right) {
         advanceAttackFrame();
      }


   }

   /**
    * Draws the player for battleState and advances its state machines: the attack swing, hurt
    * damage, and the hypnosis and pig phases, then the glaveFlash and enemyBullet overlays. Each
    * call is one animation step, so timing follows how often it is called.
    */
   public final void draw() {
      int frameW = frameWidths[battleState];
      int frameH = frameHeights[battleState];
      // Taller frames are raised by this much so their bottom stays at the walking frame's bottom.
      int yOffset = frameHeights[battleState] - frameHeights[0];
      int rowMode = moveMode;
      boolean mirror = true;
      // Facing left reuses row 1 of the sheet with the last flag false; the other directions pass
      // true.
      if(moveMode == 3) {
         rowMode = 1;
         mirror = false;
      }
      switch(battleState) {
      	//行走
      case 0:
         // Phases 0 to 3 show columns 0, 1, 0, 2.
         int frame = walkFrameA;
         if(walkFrameA == 2) {
            frame = 0;
         } else if(walkFrameA == 3) {
            frame = 2;
         }
         display.drawSpriteRegion(posX, posY, frameW, frameH,
               frameW * frame, frameH * rowMode,ResourceTable.playerWalk,  mirror);

         break;
      
      case 1:
         frame = walkFrameB;
         if(walkFrameB == 2) {
            frame = 0;
         } else if(walkFrameB == 3) {
            frame = 2;
         }
         display.drawSpriteRegion(posX, posY - yOffset, frameW, frameH,
               frameW * frame, frameH * rowMode,ResourceTable.playerGuardWalk, mirror);
               
         break;
      case 2:
         // The swing runs over three calls: castFrame 0 draws frame 1; castFrame 1 draws frame 2
         // and hits; castFrame 2 draws frame 3, unpauses and returns to battleState 1.
         if(walkFrameB == 0) {
            drawSprite(posX, posY, moveMode, castFrame + 1, ResourceTable.playerAttack);
            if(castFrame == 0) {
               castFrame = 1;
            } else if(castFrame == 1) {
               System.currentTimeMillis();
               castFrame = 2;
               // Damage is computed and sent to stageController on the middle frame, with the
               // current frame size and offsetTableA and offsetTableB.
               calcPlayerDamage();
               stageController.applyAttack(damageResult, frameW, frameH, 
            		   offsetTableA, offsetTableB);
            } else if(castFrame == 2) {
               castFrame = 0;
               MapActor.paused = false;
               battleState = 1;
               walkFrameB = 1;
            }
         } else {
            // With walkFrameB not 0 the guard frame is drawn and both phases reset, so the swing
            // starts on the next call.
            display.drawSpriteRegion(posX, posY - 4,
                  frameWidths[1],
                  frameHeights[1], 0,
                  frameHeights[1] * rowMode, ResourceTable.playerGuardWalk, mirror);
            System.currentTimeMillis();
            castFrame = 0;
            walkFrameB = 0;
         }
         break;
      case 6://受伤
         display.drawSpriteRegion(posX, posY - yOffset, frameW,
               frameH, 0, frameH * rowMode, ResourceTable.playerHit, mirror);
         
         int shownDamage = 0;
         
         // While LevelScreen.gameState is 1 no damage is taken. Otherwise a set GameView.loaded
         // takes damageResult as it is, once, and the normal path subtracts the armour defence
         // with a floor of 1. Example: damageResult 30 against defence 10 + 4 leaves 16, so
         // displayedHp 88 becomes 72.
         if(LevelScreen.gameState != 1) {
            if(GameView.loaded) {
               shownDamage = damageResult;
               GameView.loaded = false;
            } else {
               this.calcArmorDefense();
               shownDamage = damageResult - enemyDamage;
               
               if(shownDamage <= 0) {
                  shownDamage = 1;
               }
            }
         }

         // The player survives only if hp stays above 0: with displayedHp 16 and damage 16 it
         // drops to 0 and screenState becomes 7. Positive damage is drawn with digit style 1, zero
         // or negative with style 2, centered at 4 pixels per digit.
         if(displayedHp - shownDamage > 0) {
            if(shownDamage > 0) {
               displayedHp -= shownDamage;

               display.drawNumber(
                     posX + frameW / 2 - 4 * String.valueOf(shownDamage).length(),
                     posY - 5, shownDamage, ResourceTable.digits,  1);
            } else {
               displayedHp -= shownDamage;

               display.drawNumber(
                     posX + frameW / 2 - 4 * String.valueOf(shownDamage).length(),
                     posY - 5, shownDamage, ResourceTable.digits,  2);
            }

            if(damageResult < 0 && displayedHp > levelMaxHp) {
               displayedHp = levelMaxHp;
            }

            damageResult = 0;
            // Returns to the state saved before the hurt.
            battleState = savedState;
         } else {
            displayedHp = 0;
            LevelScreen.screenState = 7;
         }
         
         break;
      case 7://死亡
         // animateRain returns true when the hypnosis animation ends; the pig phase then lasts
         // until update has counted bounceTimer's 5000 down by frameDelay.
         if(display.animateRain(posX - (19 - frameW / 2), 
               posY - (75 - frameH), ResourceTable.hypnosis, true)) {
            bounceTimer = 5000;
            battleState = 8;
         }
         
         break;
      
      case 8://死亡之后的状态
         display.drawSpriteRegion(posX, posY, 26, 39, 0, 0, ResourceTable.pig, true);
         // Saving 8 means a hurt during the pig phase returns to it.
         savedState = battleState;
         break;
      case 9:
         display.drawSpriteRegion(posX, posY - yOffset, frameW, frameH,
               0, 0, ResourceTable.levelUp, true);
         break;
      default:
         break;
      }
      
      
      // glaveFlash shows for two draw calls, row 0 then row 2.
      if(effectActive) {
         
         display.drawSpriteRegion(posX + offsetTableE[moveMode],
               posY + offsetTableF[moveMode], 15, 17, 0,
               17 * effectFrame, ResourceTable.glaveFlash, true);
               
         if(effectFrame == 0) {
            effectFrame = 2;
         } else if(effectFrame == 2) {
            effectFrame = 0;
            effectActive = false;
         }
      }

      switch(effectType) {
      case 0:
         int effectX = 0;
         int effectY = 0;

         // The bullet is drawn with its bottom at the target frame's bottom, using the player's
         // frame height for both targets.
         if(effectTarget == 1) {
            effectX = posX;
            effectY = posY + frameH - ResourceTable.enemyBullet.height;
         } else if(effectTarget == 2) {
            effectX = screenX;
            effectY = screenY + frameH - ResourceTable.enemyBullet.height;
         }

         display.drawSpriteRegion(effectX, effectY, ResourceTable.enemyBullet.width / 2,
               ResourceTable.enemyBullet.height,
               ResourceTable.enemyBullet.width / 2 * animStep, 0,
         		 ResourceTable.enemyBullet, true);

         // A gap over 10 seconds, as on the first call after animStartTime's initial 0, only
         // restarts the clock; otherwise the column advances every 250 ms.
         if(System.currentTimeMillis() - animStartTime > 10000L) {
            animStartTime = System.currentTimeMillis();
         } else if(System.currentTimeMillis() - animStartTime > 250L) {
            ++animStep;
            animStartTime = System.currentTimeMillis();
         }

         // After two columns the bullet lands: the player enters hurt state 6 or the follower
         // actionState 2, and the effect fields reset.
         if(animStep == 2) {
            if(effectTarget == 1) {
               battleState = 6;
            } else if(effectTarget == 2) {
               actionState = 2;
            }

            if(effectCounter == 8) {
               effectCounter = 10;
            } else if(effectCounter == 18) {
               effectCounter = 20;
            }
            animStep = 0;
            effectType = -1;
            effectTarget = -1;
         }
      
         break;
      default:
       	break;
      }
   }

   /**
    * Draws the follower's first walking frame at any given point, whatever its state.
    */
   public final void drawFollowerAt(int x, int y) {
	   display.drawSpriteRegion(x, y, screenWidths[0], screenHeights[0],
            0, 0, ResourceTable.partnerWalk, true);
	}
   
   /**
    * Draws the follower by actionState, with facing choosing the row as moveMode does in draw;
    * actionState 8 draws the pig sprite at a fixed size. The hurt state also applies the incoming
    * damage.
    */
   public final void drawFollower() {
	   if(!hasPartner) return;
	   if(actionState == 8) {
		   display.drawSpriteRegion(screenX, screenY, 26, 39, 0, 0,
				   ResourceTable.pig, true);
	   }else {
		   // screenWidths and screenHeights have four entries, so actionState must be 0 to 3 here.
		   int frameW = screenWidths[actionState];
		   int frameH = screenHeights[actionState];
		   int yOffset = screenHeights[actionState] - screenHeights[0];
		   int rowMode = facing;
		   boolean mirror = true;
		   if(facing == 3) {
	            rowMode = 1;
	            mirror = false;
	          }
		   
		   switch(actionState)
		   {
		   case 0:
			   display.drawSpriteRegion(screenX, screenY, frameW, frameH,
		               frameW * attackFrame, frameH * rowMode, 
		               ResourceTable.partnerWalk, mirror);
			   
			   break;
		   case 1:
			   display.drawSpriteRegion(screenX, screenY - yOffset, frameW, frameH, 
					   0, 0, ResourceTable.magicEffect, true);
			   break;
		   // The fall frame is held for three calls and damage is applied on the third. Example:
		   // damageResult 20 against defence 11 + 3 leaves 6.
		   case 2: //受伤
			   display.drawSpriteRegion(screenX, screenY - yOffset, 28, 37, 0, 0,
					   ResourceTable.partnerFall, mirror);
			   ++attackCount;
		 
			   if(attackCount == 3) {
				   attackCount = 0;
				   actionState = 0;
				   int shownDamage = 0;
				   if(GameView.loaded) {
					   shownDamage = damageResult;
					   GameView.loaded = false;
				   }else {
					   this.calcClothDefense();
					   shownDamage = damageResult - enemyDamage;
			            if(shownDamage <= 0) {
			            	shownDamage = 1;
			            }
				   }
			      
			      
			      // The follower survives only if hp stays above 0; otherwise hp is lowered by the
			      // raw damageResult and screenState becomes 7. Healing is capped at maxHp.
			      if(hp - shownDamage > 0) {
			          if(shownDamage > 0) {
			             hp -= shownDamage;
			          
			             display.drawNumber(screenX + 14 - 4 * String.valueOf(shownDamage).length(), 
			            		 screenY - 6, shownDamage, ResourceTable.digits,  1);
			         } else {
			             hp -= shownDamage;
			             if(hp > maxHp) {
			                hp = maxHp;
			             }
			          
			             display.drawNumber(screenX + 14 - 4 * String.valueOf(shownDamage).length(),
			                      screenY - 6, shownDamage, ResourceTable.digits, 2);
			      }
			      
			          if(damageResult < 0 && hp > maxHp) {
	                  hp = maxHp;
			          }
	
			              damageResult = 0;
	
               actionState = 0;
           } else {
               hp -= damageResult;
               damageResult = 0;
               actionState = 0;
               LevelScreen.screenState = 7;
           }
		   }
		   
		   break;
		   // Level-up frame taken from x 31 of the levelUp sheet.
		   case 3:
			   display.drawSpriteRegion(screenX, screenY - yOffset,
	                   frameW, frameH,31, 0, ResourceTable.levelUp, true);
			   break;
		   default:
			   break;
		   }
	   }
   }

   /**
    * Draws one attack frame for direction type from the lettered tables, with frame being
    * castFrame + 1 (1 to 3). Frame 2 first draws frame 1's region beneath it. Example: type 2,
    * frame 2 draws a 35 x 39 region from source (0, 80) at x + 4, y + 1, then a 51 x 39 region
    * from (40, 66) at x - 12, y + 2. Type 3 passes false as the last flag.
    */
   private void drawSprite(int x, int y, int type, int frame, Sprite image) {
      switch(type) {
         case 0:
            if(frame == 2) {
               display.drawSpriteRegion(x + this.spriteOffsetA[1],
                     y + this.spriteOffsetB[1], this.spriteSizeA[1],
                     this.spriteSizeB[1], this.spriteStepA[1],
                     this.spriteStepB[1], image, true);
            }

            display.drawSpriteRegion(x + this.spriteOffsetA[frame],
                  y + this.spriteOffsetB[frame], this.spriteSizeA[frame],
                  this.spriteSizeB[frame], this.spriteStepA[frame],
                  this.spriteStepB[frame], image, true);
            break;
         case 1:
            if(frame == 2) {
               display.drawSpriteRegion(x + this.spriteOffsetC[1],
                     y + this.spriteOffsetD[1], this.spriteSizeC[1],
                     this.spriteSizeD[1], this.spriteStepC[1],
                     this.spriteStepD[1], image, true);
            }

            display.drawSpriteRegion(x + this.spriteOffsetC[frame],
                  y + this.spriteOffsetD[frame], this.spriteSizeC[frame],
                  this.spriteSizeD[frame], this.spriteStepC[frame],
                  this.spriteStepD[frame], image, true);
            break;
         case 2:
            if(frame == 2) {
               display.drawSpriteRegion(x + this.spriteOffsetE[1],
                     y + this.spriteOffsetF[1], this.spriteSizeE[1],
                     this.spriteSizeF[1], this.spriteStepE[1],
                     this.spriteStepF[1], image, true);
            }

            display.drawSpriteRegion(x + this.spriteOffsetE[frame],
                  y + this.spriteOffsetF[frame], this.spriteSizeE[frame],
                  this.spriteSizeF[frame], this.spriteStepE[frame],
                  this.spriteStepF[frame], image, true);
            break;
         case 3:
            if(frame == 2) {
               display.drawSpriteRegion(x + this.spriteOffsetG[1],
                     y + this.spriteOffsetH[1], this.spriteSizeG[1],
                     this.spriteSizeH[1], this.spriteStepG[1],
                     this.spriteStepH[1], image, false);
            }

            display.drawSpriteRegion(x + this.spriteOffsetG[frame],
                  y + this.spriteOffsetH[frame], this.spriteSizeG[frame],
                  this.spriteSizeH[frame], this.spriteStepG[frame],
                  this.spriteStepH[frame], image, false);
            break;
         default:
            break;
      }

   }

}
