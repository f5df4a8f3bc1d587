/*
 * Tests PaletteGrid, the picker the contact list opens for smileys (mode 0), icons (1) and colours
 * (2), driven by key codes and read through its status text. The first test walks each mode,
 * applies a choice with OK and drops one with Back. The other tests build grids directly to check
 * the 216-colour table, the icon cells and the cursor on a short last row.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MessengerRun.*;

import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class MessengerPickerTest
{
    @BeforeClass
    public static void started() throws Exception
    {
        start("");
    }

    /** Opens picker mode 0/1/2 from the contact list's command. */
    static PaletteGrid open(int mode) throws Exception
    {
        // Contact-list commands 2, 3 and 4 open modes 0, 1 and 2.
        Roster.instance.handleCommand(mode + 2, null);
        until(() -> current() instanceof PaletteGrid);
        return (PaletteGrid)current();
    }

    static String keys(PaletteGrid g, int... codes)
    {
        for(int k : codes)
            g.keyPressed(k);
        return g.status;
    }

    /** OK (5) or Back (6) in the picker, back to the contact list. */
    static void close(int command) throws Exception
    {
        Roster.instance.handleCommand(command, null);
        until(() -> current() == Roster.instance);
    }

    @Test
    public void pickersWalkWrapAndApplyTheChoice() throws Exception
    {
        Roster r = Roster.instance;
        PaletteGrid g = open(0);
        assertEquals(":)", g.status);
        assertEquals("=)", keys(g, -3));
        assertEquals(":)", keys(g, -4));
        assertEquals(":'(", keys(g, -2));
        close(5);
        // The smiley shown as ":'(" is cell 11, and the contact list's status shows it once
        // applied.
        assertEquals(11, Smileys.selected);
        assertEquals(":'(", r.status);

        g = open(1);
        assertEquals("Icon 1", keys(g, -4));
        close(5);
        // Cell 1 is applied as icon 0 in setting 242.
        assertEquals(0, Settings.getInt(242));

        g = open(2);
        // The colour grid opens on the current theme colour; one key -4 moves to 3366CC, which
        // then becomes themeColor.
        assertEquals("336699", g.status);
        assertEquals("3366CC", keys(g, -4));
        close(5);
        assertEquals(0x3366cc, Settings.themeColor);

        g = open(0);
        // Mode 0 reopens on the applied smiley, and Back keeps Smileys.selected at 11.
        assertEquals(":'(", g.status);
        keys(g, -4);
        close(6);
        assertEquals(11, Smileys.selected);
    }

    @Test
    public void coloursAreTheSixLevelCubeShownAsSixHexDigits() throws Exception
    {
        // Index = red level * 36 + green level * 6 + blue level, each level a step of 0x33. For
        // 0x3366cc that is 1*36 + 2*6 + 4 = 52, and a colour off the cube gives 0.
        int p[] = PaletteGrid.palette;
        assertEquals(0, p[0]);
        assertEquals(0x000033, p[1]);
        assertEquals(0x003300, p[6]);
        assertEquals(0x330000, p[36]);
        assertEquals(0xffffff, p[215]);
        HashSet<Integer> all = new HashSet<>();
        for(int c : p)
            all.add(c);
        assertEquals(216, all.size());
        assertEquals(52, PaletteGrid.paletteIndex(0x3366cc));
        assertEquals(0, PaletteGrid.paletteIndex(0x123456));
        assertEquals("000033", new PaletteGrid(2, 1).status);
    }

    @Test
    public void iconCellZeroIsNoIconAndCellNIsIconNMinusOne() throws Exception
    {
        assertEquals("No icon", new PaletteGrid(1, 0).status);
        assertEquals("Icon 1", new PaletteGrid(1, 1).status);
        // Key -3 from cell 0 goes to the last icon cell, 36, so there are 37 cells with cell 0
        // empty.
        assertEquals("Icon 36", keys(new PaletteGrid(1, 0), -3));
    }

    @Test
    public void aPartlyFilledLastRowKeepsTheCursorOnAnItem() throws Exception
    {
        // From cell 19, key -2 ends on 22, the last smiley ("=)" as in the first test), and -4
        // then goes on to ":)". From icon cell 31 it ends on 36, the last icon cell.
        PaletteGrid g = new PaletteGrid(0, 19);
        assertEquals("=)", keys(g, -2));
        assertEquals(22, PaletteGrid.getCursorIndex());
        assertEquals(":)", keys(g, -4));
        g = new PaletteGrid(1, 31);
        keys(g, -2);
        assertEquals(36, PaletteGrid.getCursorIndex());
    }
}
