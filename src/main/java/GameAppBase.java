/*
 * Entry point of the app. The constructor builds one GameView and keeps it in a static field, so
 * later instances reuse it. On first start, startApp shows a SplashCanvas that leads into that
 * view; on later starts it re-shows whatever screen was current. Any command ends the app.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameAppBase extends MIDlet implements CommandListener{	
	public SplashCanvas gameCanvas;
	public Display display;
	public static GameView sharedState;
	
	public GameAppBase() {
		// sharedState is static, so it is built only once per class load. display is assigned for
		// every instance.
		display = Display.getDisplay(this);
		if (sharedState == null) {
			try {
				sharedState = new GameView(this);
			} catch (Exception e) {
				throw new RuntimeException(e.toString());
			}
		}
	}
	
	public void pauseApp() {

	}

	public void startApp() throws MIDletStateChangeException {
		Display disp = Display.getDisplay(this);
		Displayable d = disp.getCurrent();
		// Nothing is current only on the first start; on a resume after a pause the existing
		// screen is kept rather than replaying the splash.
		if (d == null) {
			gameCanvas = new SplashCanvas(this, sharedState);
			display.setCurrent(gameCanvas);
		}else
			Display.getDisplay(this).setCurrent(d);
	}
    
    public void commandAction(Command c, Displayable d) {
			// The command and its screen are ignored, so every command ends the app at once.
			notifyDestroyed();
	}

	public void destroyApp(boolean arg0) throws MIDletStateChangeException {

	}
}
