package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class PaletteGrid extends ListView
    implements ListListener
{

    /**
     * The first argument picks the content (0 smileys, 1 icons, 2 colours) and the second is the
     * item index to place the cursor on.
     */
    public PaletteGrid(int i, int j)
    {
        super(null);
        instance = this;
        setListener((ListListener)this);
        mode = i;
        int k = screenWidth() - margin;
        prepare();
        switch(mode)
        {
        case 0: // '\0'
            cellWidth = (itemsSize = Smileys.images.cellSize()) + 2;
            break;

        case 1: // '\001'
            cellWidth = (itemsSize = Icons.getSet().cellSize()) + (k <= 176 ? 4 : 6);
            break;

        case 2: // '\002'
            // Colour cells are sized from the width alone: twelve per row from 150 pixels up,
            // otherwise eight.
            cellWidth = itemsSize = k / (k >= 150 ? 12 : 8);
            break;
        }
        itemsPerRow = k / cellWidth;
        int l = itemCount();
        // Ceiling division, e.g. 216 colours at 12 per row give 18 rows.
        pageCount = (l + itemsPerRow - 1) / itemsPerRow;
        instance.setRow(j / itemsPerRow);
        cursorColumn = j % itemsPerRow;
        invalidate();
        // Spreads the leftover width evenly over the cells, e.g. width 170 with 14-pixel cells
        // gives 12 per row and 2 spare pixels; lastCellWidth keeps the gap beside the item.
        lastCellWidth = (cellWidth += (k - cellWidth * itemsPerRow) / itemsPerRow) - itemsSize;
        showSelected();
    }

    protected final void paintItems(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        int k1 = itemsPerRow * i;
        switch(mode)
        {
        case 0: // '\0'
            itemTotal = Smileys.images.count();
            break;

        case 1: // '\001'
            itemTotal = Icons.getSet().count();
            break;

        case 2: // '\002'
            itemTotal = palette.length;
            break;
        }
        // Only the current row draws the highlight for the cursor column.
        boolean flag = i == getRow();
        int l1 = itemCount();
        int i2 = j;
        for(int j2 = 0; j2 < itemsPerRow && k1 < l1; k1++)
        {
            int k2 = i2 + cellWidth;
            if(flag && j2 == cursorColumn)
            {
                if(!Settings.getFlag(129))
                    ListView.fillGradient(g, i2 + 1, k + 1, cellWidth - 2, i1 - k - 2, Settings.themeColor, 16, -32, 0);
                g.setColor(ListView.shade(Settings.themeColor, -48));
                g.drawRect(i2, k, cellWidth - 1, i1 - k - 1);
            }
            // Cells past the number of loaded items keep their highlight but draw nothing.
            if(k1 < itemTotal)
                switch(mode)
                {
                case 0: // '\0'
                    Sprite sprite = Smileys.images.get(k1);
                    int i3 = i2 + cellWidth / 2;
                    int k3 = (k + i1) / 2;
                    int i4 = i3;
                    Graphics g1 = g;
                    Sprite drawn = sprite;
                    sprite.draw(g1, i4 - drawn.width / 2, k3 - drawn.height / 2);
                    break;

                case 1: // '\001'
                    int j3 = lastCellWidth / 2 + lastCellWidth % 2;
                    // Cell 0 shows icon 36 and cell n shows icon n-1; showSelected uses the same
                    // mapping.
                    Icons.getIcon(k1 != 0 ? k1 - 1 : 36).draw(g, i2 + j3, k + j3);
                    break;

                case 2: // '\002'
                    g.setColor(palette[k1]);
                    g.fillRect(i2 + 2, k + 2, cellWidth - 4, cellWidth - 4);
                    break;
                }
            i2 = k2;
            j2++;
        }

    }

    private static void showSelected()
    {
        int i = instance.getRow() * itemsPerRow + cursorColumn;
        switch(mode)
        {
        case 0: // '\0'
            if(i >= Smileys.codes.length)
                break;
            Smileys.selected = Smileys.values[i];
            instance.setStatus(Smileys.codes[i]);
            break;

        case 1: // '\001'
            if(i > Icons.maxIndex() + 1)
                break;
            int j = i != 0 ? i - 1 : 36;
            instance.setStatus(Icons.getName(j));
            break;

        case 2: // '\002'
            // Left-pads with zeros and keeps the last six hex digits, e.g. 0x33 gives "000033".
            String s = (new StringBuffer()).append("00000").append(Integer.toHexString(palette[i]).toUpperCase()).toString();
            instance.setStatus(s.substring(s.length() - 6));
            break;
        }
    }

    public final int getCellSize(int i)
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
        case 0: // '\0'
            return Smileys.entries.length;

        case 1: // '\001'
            return Icons.maxIndex() + 1;

        case 2: // '\002'
            return palette.length;
        }
        return -1;
    }

    public static int getCursorIndex()
    {
        return instance.getRow() * itemsPerRow + cursorColumn;
    }

    public static int paletteIndex(int i)
    {
        for(int j = 0; j < palette.length; j++)
            if(i == palette[j])
                return j;

        return 0;
    }

    protected final void handleCommand(int i, Action action)
    {
    }

    /**
     * Steps the cursor left or right, wrapping between rows and around from the last item to the
     * first and back.
     */
    public final void handleKey(ListView view, int i, int j)
    {
        int k = cursorColumn;
        int l = getRow();
        Object obj = null;
        int i1 = pageCount;
        switch(ListView.keyAction(i))
        {
        case 2: // '\002'
            if(cursorColumn != 0)
            {
                cursorColumn--;
            } else
            if(l != 0)
            {
                cursorColumn = itemsPerRow - 1;
                l--;
            } else
            {
                // Moving left from the first item jumps to the last item on the last row.
                cursorColumn = (itemCount() - 1) % itemsPerRow;
                l = i1 - 1;
            }
            break;

        case 5: // '\005'
            if(cursorColumn < itemsPerRow - 1)
                cursorColumn++;
            else
            if(l <= i1)
            {
                cursorColumn = 0;
                l++;
            }
            // Moving right past the last item wraps to the first.
            if(cursorColumn + l * itemsPerRow > itemCount() - 1)
            {
                cursorColumn = 0;
                l = 0;
            }
            break;
        }
        setRow(l);
        int j1 = cursorColumn + getRow() * itemsPerRow;
        int k1 = itemCount();
        // Keeps the cursor on an existing item when the row reached is only partly filled.
        if(j1 >= k1)
            cursorColumn = (k1 - 1) % itemsPerRow;
        // Only a column change repaints and updates the status.
        if(k != cursorColumn)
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

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bp");
        // Builds 216 colours: each channel takes 0, 51, 102, 153, 204 and 255, six levels cubed.
        palette = new int[216];
        int i = 0;
        for(int j = 0; j < 256; j += 51)
        {
            for(int k = 0; k < 256; k += 51)
            {
                for(int l = 0; l < 256; l += 51)
                    palette[i++] = (j << 16) + (k << 8) + l;

            }

        }

    }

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

    /**
     * All grid state is static and shared, so only one grid can be in use at a time.
     */
    private static int itemsPerRow = 0;
    private static int pageCount = 0;
    private static int itemsSize = 0;
    private static int cellWidth = 0;
    private static int lastCellWidth = 0;
    private static int cursorColumn = 0;
    private static int itemTotal = 0;
    private static int mode = 0;
    private static PaletteGrid instance = null;
    public static int palette[] = new int[216];

    static 
    {
        MultiME.classLoaded("bp");
        // 6x6x6 colour cube, six levels per channel
        int i = 0;
        for(int j = 0; j < 256; j += 51)
        {
            for(int k = 0; k < 256; k += 51)
            {
                for(int l = 0; l < 256; l += 51)
                    palette[i++] = (j << 16) + (k << 8) + l;

            }

        }

    }
}
