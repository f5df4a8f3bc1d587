package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A row of square images cut into sprites. Placeholder art: the product's own strips are not
 * available, so the strip is made in code, each cell a light outline on a transparent ground.
 */
final class Strip
{

    Strip(int n, int size)
    {
        int w = n * size;
        int argb[] = new int[w * size];
        for(int i = 0; i < argb.length; i++)
        {
            // i % w is the column in the whole strip and % size the column within the cell. With
            // size 14, i = 20 gives x = 6 in cell 1.
            int x = i % w % size;
            int y = i / w;
            // Only cell borders are painted. Every other pixel stays 0, which is fully transparent
            // with alpha on.
            if(x == 0 || y == 0 || x == size - 1 || y == size - 1)
                argb[i] = 0xffc0c0c0;
        }
        Image img = Image.createRGBImage(argb, w, size, true);
        sprites = new Sprite[n];
        for(int i = 0; i < n; i++)
            sprites[i] = new Sprite(img, i * size, size, size);
        cell = size;
    }

    int cellSize()
    {
        return cell;
    }

    int count()
    {
        return sprites.length;
    }

    Sprite get(int i)
    {
        return sprites[i];
    }

    final Sprite sprites[];
    private final int cell;
}
