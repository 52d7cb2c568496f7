/*
 * Shows a loading stage that adds the next stage's images as sprites before handing control to it.
 * startLoad records both stages, calls enter on the previous one, and either finishes at once when
 * there are no images or makes itself the owner's current screen. Each exit call then redraws a
 * progress bar and loads one image, or loads all images in one call when incremental is false.
 * finish attaches the next stage, makes it current and clears both stage references.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Stage {
  private Image loadingImage = null;
  public int itemCount;
  public boolean incremental = true;
  public Stage next;
  public Stage previous;
  public int width;
  public int height;

  public LoadingScreen() {
    try {
      loadingImage = Image.createImage("/res/loading.png");
    } catch (IOException e) {
      loadingImage = null;
    }
  }

  public final void attach(GameView display2) {
    owner = display2;
    // Screen size is copied here because drawProgress fills this width and height with black
    // before drawing the bar.
    width = GameView.screenWidth;
    height = GameView.screenHeight;
  }

  public final boolean startLoad(Stage t, Stage nextStage, boolean inc) {
    // With no stage to load it returns false without touching any state; every other path returns
    // true.
    if (nextStage == null)
      return false;
    previous = t;
    next = nextStage;
    incremental = inc;
    if (previous != null)
      previous.enter();
    itemCount = nextStage.imagePaths.size();
    // With no images, finish runs at once and this screen never becomes current; index is reset
    // only on the path that shows the bar.
    if (itemCount <= 0) {
      finish();
    } else {
      owner.currentScreen = this;
      index = 0;
    }
    return true;
  }

  private boolean loadNext() {
    // index counts the sprites already added; each call adds one path from next.imagePaths and
    // returns false once all itemCount paths are done.
    if (index < itemCount) {
      owner.addSprite((String) next.imagePaths.elementAt(index));
      index++;
      return true;
    }
    return false;
  }

  public final void exit() {
    if (!incremental) {
      for (int i = 0; i < itemCount; i++) {
        loadNext();
      }
      finish();
    } else {
      // Progress is drawn before the load, so with four images successive calls show 0/4, 1/4, 2/4
      // and 3/4, and the fifth call finds nothing left and finishes.
      drawProgress(index, itemCount);
      if (!loadNext())
        finish();
    }
  }

  public final void enter() {
    previous = null;
    next = null;
  }

  public final void handleKey(int keyCode) {
  }

  public final void handleKeyReleased(int keyCode) {
  }

  public final void handlePointerPressed(int x, int y) {
  }

  public final void handlePointerReleased(int x, int y) {
  }

  // Draws the empty bar (top half of the image), then the filled part (bottom half) clipped to the progress.
  private void drawProgress(int i, int total) {
    owner.graphics.setColor(0);
    owner.graphics.fillRect(0, 0, width, height);
    owner.graphics.setColor(0xffffff);
    owner.graphics.setFont(owner.font);
    owner.graphics.drawString("读取...", (GameView.screenWidth - loadingImage.getWidth())/2+3, 135, Graphics.BOTTOM | Graphics.LEFT);
    owner.graphics.setClip((GameView.screenWidth - loadingImage.getWidth())/2, 140, (loadingImage.getWidth()), loadingImage.getHeight() / 2);
    owner.graphics.drawImage(loadingImage, (GameView.screenWidth - loadingImage.getWidth())/2, 140, Graphics.TOP | Graphics.LEFT);
    // Clip width scales with progress, e.g. a 100-pixel image at 3 of 4 gives 75; drawing the
    // image half its height higher puts its bottom half in the clipped row at y 140.
    owner.graphics.setClip((GameView.screenWidth - loadingImage.getWidth())/2, 140, (loadingImage.getWidth() * i / total), loadingImage.getHeight());
    owner.graphics.drawImage(loadingImage, (GameView.screenWidth - loadingImage.getWidth())/2, 140 - loadingImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
  }

  private void finish() {
    if (next != null) {
      next.attach(owner);
      owner.currentScreen = next;
      // enter clears next and previous, so a repeated finish does nothing.
      enter();
    }
  }
}
