// Static holders for shared sprites.
public final class ResourceTable {
    /**
     * Every slot starts null and is shared by all screens for the whole run. Code reading a slot
     * has to cope with null until it has been assigned.
     */
    public static Sprite slotA = null;
    public static Sprite slotB = null;
    public static Sprite slotC = null;
    public static Sprite slotD = null;
    public static Sprite slotE = null;
    public static Sprite slotF = null;
    public static Sprite slotG = null;
    public static Sprite slotH = null;
    public static Sprite slotI = null;
    public static Sprite slotJ = null;
    public static Sprite slotK = null;
    public static Sprite slotL = null;
    public static Sprite slotM = null;
    public static Sprite slotN = null;
    public static Sprite slotO = null;
    public static Sprite slotP = null;
    public static Sprite slotQ = null;
    public static Sprite slotR = null;
    public static Sprite slotS = null;
    public static Sprite slotT = null;
    public static Sprite slotU = null;
    public static Sprite slotV = null;
    public static Sprite slotW = null;
    public static Sprite slotX = null;
    public static Sprite slotY = null;
    public static Sprite slotZ = null;
    public static Sprite slotAa = null;
    public static Sprite slotAb = null;
    public static Sprite slotAc = null;
    public static Sprite slotAd = null;
    public static Sprite slotAe = null;
    public static Sprite slotAf = null;
    public static Sprite slotAg = null;
    public static Sprite slotAh = null;
    public static Sprite slotAi = null;
    public static Sprite slotAj = null;
    public static Sprite slotAk = null;
    public static Sprite slotAl = null;
}
