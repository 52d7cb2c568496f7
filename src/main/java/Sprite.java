/*
 * Holds one image with its width and height: load fills all three from a named resource, and
 * release, also run when loading throws IOException, sets the image to null and both sizes to
 * zero.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * One loaded image and its size. GameView keeps a pool of these, and the screens load their own
 * and release them when they leave. A sprite whose image could not be loaded stays empty, and the
 * draw helpers skip it.
 */
public final class Sprite {
    public Image image = null;
    public int width;
    public int height;

    public final void load(String name) {
        try {
            image = Image.createImage(name);
            width = image.getWidth();
            height = image.getHeight();
        } catch (IOException e) {
            release();
        }
    }

    public final void release() {
        image = null;
        width = 0;
        height = 0;
    }
}
