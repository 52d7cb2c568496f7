// Static holders for shared sprites.
public final class ResourceTable {
    /**
     * Every field is static and starts null, so one sprite is shared by all code that reads the
     * class, and a read before assignment returns null.
     */
    public static Sprite face = null;
    public static Sprite playerGuardWalk = null;
    public static Sprite playerAttack = null;
    public static Sprite playerWalk = null;
    public static Sprite playerHit = null;
    public static Sprite partnerFall = null;
    public static Sprite playerSkill = null;
    public static Sprite digits = null;
    public static Sprite props = null;
    public static Sprite dialogBox = null;
    public static Sprite pig = null;
    public static Sprite partnerWalk = null;
    public static Sprite glaveFlash = null;
    public static Sprite arrow = null;
    public static Sprite magicEffect = null;
    public static Sprite hypnosis = null;
    public static Sprite npc0 = null;
    public static Sprite npc1 = null;
    public static Sprite npc2 = null;
    public static Sprite menuFrame = null;
    public static Sprite emotes = null;
    public static Sprite mapTiles = null;
    /**
     * Enemy sprites come in two sets, suffixed 0 and 1, each with its own walk, attack and fall
     * sprite.
     */
    public static Sprite enemyWalk0 = null;
    public static Sprite enemyAttack0 = null;
    public static Sprite enemyFall0 = null;
    public static Sprite enemyWalk1 = null;
    public static Sprite enemyAttack1 = null;
    public static Sprite enemyFall1 = null;
    public static Sprite enemyBullet = null;
    /**
     * boss and bossAttack are single fields, so only one set of boss sprites can be held at a
     * time.
     */
    public static Sprite boss = null;
    public static Sprite levelUp = null;
    public static Sprite enemyDisappear = null;
    public static Sprite bossAttack = null;
    public static Sprite panel = null;
    public static Sprite pointer = null;
    public static Sprite picture = null;
    public static Sprite shopBackground = null;
}
