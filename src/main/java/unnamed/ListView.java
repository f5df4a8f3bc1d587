package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of rows with an optional title bar and status line. Up/down move between rows; every
 * key then goes to the listener; commands go to handleCommand with their number.
 */
abstract class ListView extends Canvas
    implements CommandListener
{

    ListView(String s)
    {
        title = s;
        setCommandListener(this);
    }

    final void setListener(ListListener l)
    {
        listener = l;
    }

    final int screenWidth()
    {
        return getWidth();
    }

    /** Sets up the line height from the font and puts the list on its first row. */
    final void prepare()
    {
        // Each row gets two pixels of spacing on top of the font height.
        lineHeight = FONT.getHeight() + 2;
        row = 0;
        top = 0;
    }

    /** Moves to row r (kept within the rows) and scrolls it into view. */
    final void setRow(int r)
    {
        int n = getPageCount();
        // Clamps to the last row first and then to 0, so an empty list ends on row 0.
        row = r >= n ? n - 1 : r;
        if(row < 0)
            row = 0;
        if(row < top)
            top = row;
        // Space left for rows: one line is always kept for the status, plus one more when there is
        // a title.
        int area = getHeight() - (title != null ? 2 : 1) * lineHeight;
        // Walks up from the row adding cell heights; once they overflow the space, the row below
        // becomes top, so the row ends up at the bottom.
        for(int y = 0, i = row; i >= top; i--)
            if((y += getCellSize(i)) > area)
            {
                top = i + 1;
                break;
            }
    }

    final int getRow()
    {
        return row;
    }

    final void invalidate()
    {
        repaint();
    }

    final void setStatus(String s)
    {
        status = s;
        repaint();
    }

    /** The game action of a key: arrows and 2/4/6/8/5. */
    static int keyAction(int k)
    {
        switch(k)
        {
        case -1: case '2': return UP;
        case -2: case '8': return DOWN;
        case -3: case '4': return LEFT;
        case -4: case '6': return RIGHT;
        case -5: case '5': return FIRE;
        }
        // Any other key gives 0, which matches no game action.
        return 0;
    }

    /** Fills from shade(c, from) to shade(c, to), top to bottom (axis 0) or left to right. */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int c, int from, int to, int axis)
    {
        int n = axis == 0 ? h : w;
        for(int i = 0; i < n; i++)
        {
            // Steps evenly from "from" to "to"; max(n - 1, 1) keeps a one-pixel band from dividing
            // by zero. E.g. n = 5, 32 to -32 gives 32, 16, 0, -16, -32.
            g.setColor(shade(c, from + (to - from) * i / Math.max(n - 1, 1)));
            if(axis == 0)
                g.drawLine(x, y + i, x + w - 1, y + i);
            else
                g.drawLine(x + i, y, x + i, y + h - 1);
        }
    }

    /** Adds d to each channel of colour c, kept within 0..255. */
    static int shade(int c, int d)
    {
        int r = 0;
        // Blue, green and red are each shifted and clamped on their own, and the top byte is
        // dropped. E.g. shade(0x80ff00, 32) = 0xa0ff20.
        for(int s = 0; s < 24; s += 8)
            r |= Math.min(255, Math.max(0, (c >> s & 0xff) + d)) << s;
        return r;
    }

    protected abstract void paintItems(Graphics g, int row, int left, int top, int right, int bottom, int selected);

    public abstract int getCellSize(int row);

    protected abstract int getPageCount();

    protected abstract void handleCommand(int id, Action action);

    public void commandAction(Command c, Displayable d)
    {
        // Every command added to a list must be an Action, or this cast fails.
        handleCommand(((Action)c).id, (Action)c);
    }

    protected void keyPressed(int k)
    {
        // The row before the move is kept for the listener and to see whether it changed.
        int r = row;
        int a = keyAction(k);
        if(a == UP || a == DOWN)
            setRow(row + (a == UP ? -1 : 1));
        if(listener != null)
        {
            listener.handleKey(this, k, r);
            // refresh follows whenever the row changed, whether by the move or inside handleKey.
            if(row != r)
                listener.refresh(this);
        }
        repaint();
    }

    protected void keyRepeated(int k)
    {
        keyPressed(k);
    }

    protected void showNotify()
    {
        if(listener != null)
            listener.onShow(this);
    }

    protected void paint(Graphics g)
    {
        int w = getWidth();
        int h = getHeight();
        int y = 0;
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.setFont(FONT);
        if(title != null)
        {
            // Title bar runs from 32 lighter to 32 darker than the theme colour.
            fillGradient(g, 0, 0, w, lineHeight, Settings.themeColor, 32, -32, 0);
            g.setColor(0xffffff);
            g.drawString(title, w / 2, 1, Graphics.TOP | Graphics.HCENTER);
            y = lineHeight;
        }
        int bottom = h - (status != null ? lineHeight : 0);
        for(int r = top; r < getPageCount() && y < bottom; r++)
        {
            int c = getCellSize(r);
            // Each row is clipped to its cell and kept above the status line.
            g.setClip(0, y, w, Math.min(c, bottom - y));
            // Rows are inset by half the margin on each side; selected is 1 only for the current
            // row.
            paintItems(g, r, margin / 2, y, w - margin / 2, y + c, r == row ? 1 : 0);
            y += c;
        }
        // Clip is reset so the status line can be drawn.
        g.setClip(0, 0, w, h);
        if(status != null)
        {
            g.setColor(0xe0e0e0);
            g.fillRect(0, bottom, w, h - bottom);
            g.setColor(0);
            g.drawString(status, 2, bottom + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Pixels left free across the width, half on each side. */
    static final int margin = 4;
    String title;
    String status;
    int lineHeight;
    private int row;
    private int top;
    private ListListener listener;
}
