/*
 * Full-screen splash that runs its own thread. It shows the first image centred on white, switches
 * to the logo after 1.5 s, and after another 1.5 s makes the GameView current and calls its
 * startGame. It then drops its references so the images can be reclaimed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class SplashCanvas extends GameCanvas implements Runnable {
	public Image monternetImage = null;
	public Image logoImage = null;
	public Image currentImage = null;
	public GameView nextScreen;
	public GameAppBase midlet;
	public Thread thread;
	public int width = 240;
	/**
	 * Drawing uses this fixed 240×320 area rather than the canvas's reported size.
	 */
	public int height = 320;

	public SplashCanvas(GameAppBase owner, GameView next) {
		super(false);

		setFullScreenMode(true);

		nextScreen = next;
		midlet = owner;

		thread = new Thread(this);

		loadImages();

		currentImage = monternetImage;

		// Images load and currentImage is set before the thread starts, so the first frame already
		// has an image to show.
		thread.start();
	}

	public final void paint(Graphics g) {
		drawSplash(g);
	}

	private void loadImages() {
		try {
			monternetImage = Image.createImage("/res/monternet.png");
			logoImage = Image.createImage("/res/logo.png");
		} catch (IOException _e) {
			;
		}
	}

	public final void run() {
		try {
			Thread.sleep(1500);

			currentImage = logoImage;
			repaint();

			Thread.sleep(1500);

			// The view is made current before startGame runs; an interrupt during either sleep
			// skips the hand-off entirely.
			midlet.display.setCurrent(nextScreen);

			nextScreen.startGame();

			clearResources();
		} catch (InterruptedException ie) {
		}
	}

	private void drawSplash(Graphics g) {
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, width, height);
		g.drawImage(currentImage, (width >> 1), (height >> 1), Graphics.VCENTER
				| Graphics.HCENTER);
	}

	private void clearResources() {
		monternetImage = null;
		logoImage = null;
		currentImage = null;

		thread = null;
		midlet = null;
		nextScreen = null;

		System.gc();
	}
}
