/*
 * Wraps an LCDUI Graphics to draw whole images with a transform, doing nothing while no Graphics
 * is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsWrapper {

    public Graphics graphics;

    public GraphicsWrapper(Graphics g) {
        this.graphics = g;
    }

    public final void drawImageTransformed(Image img, int x, int y, int anchor, int transform) {
        if (this.graphics != null) {
            // The region spans the full image, so the transform turns or mirrors the whole picture
            // about the anchor.
            this.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    /**
     * Needs graphics to be non-null, unlike drawImageTransformed.
     */
    public final void setColor(int color) {
        graphics.setColor(color);
    }
}
