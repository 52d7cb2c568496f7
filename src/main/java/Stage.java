import java.util.Vector;

/**
 * Base for screens. screenWidth and screenHeight are copied from GameView once, when the class
 * initializes, so later size changes are not seen here.
 */
public abstract class Stage {
    public static int screenWidth = GameView.screenWidth;
    public static int screenHeight = GameView.screenHeight;

    public GameView owner;
    public Vector imagePaths;
    public int index;

    public abstract void enter();
    public abstract void exit();

    public abstract void attach(GameView owner);

    public abstract void handleKey(int keyCode);

    public abstract void handleKeyReleased(int keyCode);

    public abstract void handlePointerPressed(int x, int y);

    public abstract void handlePointerReleased(int x, int y);

}
