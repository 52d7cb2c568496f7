import java.util.Vector;

/**
 * Base for screens. stageWidth and stageHeight are copied from GameView once, when the class
 * initializes, so later size changes are not seen here.
 */
public abstract class Stage {
    public static int stageWidth = GameView.screenWidth;
    public static int stageHeight = GameView.screenHeight;

    public GameView owner;
    public Vector listeners;
    public int index;

    public abstract void enter();
    public abstract void exit();

    public abstract void attach(GameView owner);

    public abstract void keyPressed(int keyCode);

    public abstract void keyReleased(int keyCode);

    public abstract void pointerPressed(int x, int y);

    public abstract void pointerReleased(int x, int y);

}
