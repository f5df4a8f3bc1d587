/*
 * Grid picker that lays out smileys, icons or a 216-colour palette (mode 0, 1 or 2) in rows of
 * equal cells and tracks a cursor by row and column. The constructor sizes cells from the screen
 * width and places the cursor. paintItems draws one row and frames the cursor cell. handleKey
 * moves the cursor with wrap-around, and showSelected passes the current item's code, name or hex
 * colour to setStatus. All grid state is static and reached through instance, so only the most
 * recently built grid is served.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class PaletteGrid extends ListView
    implements ListListener
{

    /**
     * instance must be set first, because setRow and showSelected reach the grid through it.
     */
    public PaletteGrid(int content, int index)
    {
        super(null);
        instance = this;
        setListener(this);
        mode = content;
        int width = screenWidth() - margin;
        prepare();
        // Each mode fixes itemsSize and a first cellWidth: the image size plus a 2, 4 or 6 pixel
        // margin, or for colours a twelfth of the width (an eighth below 150 pixels), e.g. 176
        // gives 14.
        switch(mode)
        {
        case 0:
            cellWidth = (itemsSize = Smileys.images.cellSize()) + 2;
            break;

        case 1:
            cellWidth = (itemsSize = Icons.getSet().cellSize()) + (width <= 176 ? 4 : 6);
            break;

        case 2:
            cellWidth = itemsSize = width / (width >= 150 ? 12 : 8);
            break;
        }
        itemsPerRow = width / cellWidth;
        int count = itemCount();
        // Rows are rounded up, e.g. 216 colours at 12 per row give 18 rows; the start index splits
        // the same way, so index 30 becomes row 2, column 6.
        pageCount = (count + itemsPerRow - 1) / itemsPerRow;
        instance.setRow(index / itemsPerRow);
        cursorColumn = index % itemsPerRow;
        invalidate();
        // The leftover width is shared out after the row split, and lastCellWidth keeps the spare
        // pixels per cell; e.g. icons of 16 at width 176 give 20-pixel cells, 8 per row and 16
        // left over, so cells widen to 22 and lastCellWidth is 6.
        lastCellWidth = (cellWidth += (width - cellWidth * itemsPerRow) / itemsPerRow) - itemsSize;
        showSelected();
    }

    protected final void paintItems(Graphics g, int row, int left, int top, int right, int bottom, int selected)
    {
        int item = itemsPerRow * row;
        // itemTotal is re-read on every paint, and only items below it get an image, so cells
        // counted by itemCount beyond it stay blank.
        switch(mode)
        {
        case 0:
            itemTotal = Smileys.images.count();
            break;

        case 1:
            itemTotal = Icons.getSet().count();
            break;

        case 2:
            itemTotal = palette.length;
            break;
        }
        boolean currentRow = row == getRow();
        int count = itemCount();
        int x = left;
        for(int column = 0; column < itemsPerRow && item < count; item++)
        {
            if(currentRow && column == cursorColumn)
            {
                // Flag 129 turns off the gradient fill; the darker outline is drawn either way.
                if(!Settings.getFlag(129))
                    ListView.fillGradient(g, x + 1, top + 1, cellWidth - 2, bottom - top - 2, Settings.themeColor, 16, -32, 0);
                g.setColor(ListView.shade(Settings.themeColor, -48));
                g.drawRect(x, top, cellWidth - 1, bottom - top - 1);
            }
            if(item < itemTotal)
                switch(mode)
                {
                case 0:
                    Sprite sprite = Smileys.images.get(item);
                    int centerX = x + cellWidth / 2;
                    int centerY = (top + bottom) / 2;
                    sprite.draw(g, centerX - sprite.width / 2, centerY - sprite.height / 2);
                    break;

                case 1:
                    // The spare width is halved and rounded up to centre the icon, e.g. a
                    // lastCellWidth of 6 puts it 3 pixels in from the left and top.
                    int inset = lastCellWidth / 2 + lastCellWidth % 2;
                    // Cell 0 shows icon 36 and every other cell shows the icon one below its
                    // index, e.g. cell 5 shows icon 4; showSelected uses the same mapping.
                    Icons.getIcon(item != 0 ? item - 1 : 36).draw(g, x + inset, top + inset);
                    break;

                case 2:
                    g.setColor(palette[item]);
                    g.fillRect(x + 2, top + 2, cellWidth - 4, cellWidth - 4);
                    break;
                }
            x += cellWidth;
            column++;
        }

    }

    /**
     * An index past the smiley codes or past the icon range leaves the status unchanged; in mode 0
     * it also sets Smileys.selected.
     */
    private static void showSelected()
    {
        int index = getCursorIndex();
        switch(mode)
        {
        case 0:
            if(index >= Smileys.codes.length)
                break;
            Smileys.selected = Smileys.values[index];
            instance.setStatus(Smileys.codes[index]);
            break;

        case 1:
            if(index > Icons.maxIndex() + 1)
                break;
            int icon = index != 0 ? index - 1 : 36;
            instance.setStatus(Icons.getName(icon));
            break;

        case 2:
            // Padding with five zeros and keeping the last six characters gives fixed-width hex,
            // e.g. 0x33 becomes "000033".
            String hex = (new StringBuffer()).append("00000").append(Integer.toHexString(palette[index]).toUpperCase()).toString();
            instance.setStatus(hex.substring(hex.length() - 6));
            break;
        }
    }

    /**
     * Every row has the same height, cellWidth, whatever row is asked for.
     */
    public final int getCellSize(int row)
    {
        return cellWidth;
    }

    protected final int getPageCount()
    {
        return pageCount;
    }

    private static int itemCount()
    {
        switch(mode)
        {
        case 0:
            return Smileys.entries.length;

        case 1:
            return Icons.maxIndex() + 1;

        case 2:
            return palette.length;
        }
        // Any mode other than 0, 1 or 2 gives -1.
        return -1;
    }

    /**
     * Needs a built grid, since it goes through instance.
     */
    public static int getCursorIndex()
    {
        return instance.getRow() * itemsPerRow + cursorColumn;
    }

    /**
     * Linear search; an unknown colour maps to 0, which is also the index of black.
     */
    public static int paletteIndex(int color)
    {
        for(int i = 0; i < palette.length; i++)
            if(color == palette[i])
                return i;

        return 0;
    }

    protected final void handleCommand(int id, Action action)
    {
    }

    public final void handleKey(ListView view, int keyCode, int previousRow)
    {
        int oldColumn = cursorColumn;
        int row = getRow();
        switch(ListView.keyAction(keyCode))
        {
        case 2:
            if(cursorColumn != 0)
            {
                cursorColumn--;
            } else
            if(row != 0)
            {
                cursorColumn = itemsPerRow - 1;
                row--;
            } else
            {
                // Stepping back from the first cell wraps to the last item, e.g. 216 items at 12
                // per row land on row 17, column 11.
                cursorColumn = (itemCount() - 1) % itemsPerRow;
                row = pageCount - 1;
            }
            break;

        case 5:
            if(cursorColumn < itemsPerRow - 1)
                cursorColumn++;
            else
            if(row <= pageCount)
            {
                cursorColumn = 0;
                row++;
            }
            // Stepping past the last item wraps to the first cell.
            if(cursorColumn + row * itemsPerRow > itemCount() - 1)
            {
                cursorColumn = 0;
                row = 0;
            }
            break;
        }
        setRow(row);
        int index = cursorColumn + getRow() * itemsPerRow;
        int count = itemCount();
        // On a short last row the column is pulled back to the last item, e.g. 50 items at 12 per
        // row with column 7 on row 4 give index 55, so the column becomes 1.
        if(index >= count)
            cursorColumn = (count - 1) % itemsPerRow;
        // The repaint and status update happen only when the column changed.
        if(oldColumn != cursorColumn)
        {
            invalidate();
            showSelected();
        }
    }

    public final void refresh(ListView view)
    {
        showSelected();
    }

    public final void onShow(ListView view)
    {
    }

    /**
     * Rebuilds the palette as the static initialiser does, e.g. red 51, green 102 and blue 0 give
     * 0x336600.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bp");
        palette = new int[216];
        int i = 0;
        for(int red = 0; red < 256; red += 51)
        {
            for(int green = 0; green < 256; green += 51)
            {
                for(int blue = 0; blue < 256; blue += 51)
                    palette[i++] = (red << 16) + (green << 8) + blue;

            }

        }

    }

    /**
     * Resets all grid state and drops instance, so the static accessors need a new grid before
     * use; the palette is kept.
     */
    public static void staticSuperCleaningRoutine()
    {
        itemsPerRow = 0;
        pageCount = 0;
        itemsSize = 0;
        cellWidth = 0;
        lastCellWidth = 0;
        cursorColumn = 0;
        itemTotal = 0;
        mode = 0;
        instance = null;
    }

    private static int itemsPerRow = 0;
    private static int pageCount = 0;
    private static int itemsSize = 0;
    private static int cellWidth = 0;
    private static int lastCellWidth = 0;
    private static int cursorColumn = 0;
    private static int itemTotal = 0;
    /**
     * Picks the branch in every switch: 0 smileys, 1 icons, 2 colours.
     */
    private static int mode = 0;
    private static PaletteGrid instance = null;
    public static int palette[] = new int[216];

    static 
    {
        MultiME.classLoaded("bp");
        // 6x6x6 colour cube, six levels per channel
        int i = 0;
        for(int red = 0; red < 256; red += 51)
        {
            for(int green = 0; green < 256; green += 51)
            {
                for(int blue = 0; blue < 256; blue += 51)
                    palette[i++] = (red << 16) + (green << 8) + blue;

            }

        }

    }
}
