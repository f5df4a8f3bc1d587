/*
 * Gives indexed access to one shared Strip of 37 icons and their display names, which count from
 * 1, so icon 0 reads "Icon 1" and 36 reads "No icon".
 */
package unnamed;

/**
 * The 37 status icons; icon 36 is "no icon".
 */
final class Icons
{

    static Strip getSet()
    {
        return set;
    }

    static Sprite getIcon(int i)
    {
        return set.get(i);
    }

    static int maxIndex()
    {
        return 36;
    }

    static String getName(int i)
    {
        return i == 36 ? "No icon" : new StringBuffer().append("Icon ").append(i + 1).toString();
    }

    private static final Strip set = new Strip(37, 16);
}
