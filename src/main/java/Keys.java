/**
 * Which keys and touch buttons are held. The current screen sets a flag when its key or button is
 * pressed and clears it when released; the game reads the flags once per frame.
 */
public final class Keys {
    /**
     * Every flag is static, so all screens share one set. A flag stays set until some screen
     * clears it, and the frame that reads it sees whatever the last press or release left.
     */
    public static boolean up;
    public static boolean down;
    public static boolean left;
    public static boolean right;
    public static boolean fire;
    public static boolean leftSoft;
    public static boolean rightSoft;
    // number keys 1, 3 and 7: item list, magic list and special attack
    public static boolean key1;
    public static boolean key3;
    /**
     * FightTest presses '7' until this flag reads false again, so that test depends on the flag
     * being cleared after the press is handled.
     */
    public static boolean key7;
    // touch buttons in the bottom corners of the in-game menu, the selection lists and the shop
    public static boolean menuOk;
    public static boolean menuBack;
    public static boolean menuItem0;
    public static boolean menuItem1;
    public static boolean menuItem2;
    public static boolean menuItem3;
    public static boolean menuItem4;
    public static boolean menuItem5;
    public static boolean selectOk;
    public static boolean selectBack;
    public static boolean shopOk;
    public static boolean shopBack;
}
