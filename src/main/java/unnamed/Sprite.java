/*
 * Draws one cell of a shared image: draw copies the width-by-height region that starts at column
 * left and row 0, untransformed, with its top-left corner at x, y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One cell of an image strip.
 */
final class Sprite
{

    Sprite(Image img, int x, int w, int h)
    {
        image = img;
        left = x;
        width = w;
        height = h;
    }

    void draw(Graphics g, int x, int y)
    {
        g.drawRegion(image, left, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private final Image image;
    private final int left;
    final int width;
    final int height;
}
