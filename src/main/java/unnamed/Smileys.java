package unnamed;

/**
 * The smileys: their text codes, their numbers, the images of the grid, and the one picked.
 */
final class Smileys
{

    static final String codes[] = {
        ":)", ":(", ";)", ":D", ":P", ":O", ":|", ":/", ":*", "8)",
        ":'(", ">:(", ":$", "O:)", ":@", "xD", "^_^", "<3", ":S", "B)",
        "|-)", ":-#", "=)"
    };
    /**
     * values[i] is the number of codes[i]. Both hold 23 entries, and numbering starts at 1 because
     * 0 means none.
     */
    static final int values[] = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23
    };
    /**
     * One 14-pixel cell per code, in the same order.
     */
    static final Strip images = new Strip(codes.length, 14);
    static final Sprite entries[] = images.sprites;
    /** The number of the smiley picked last, 0 for none. */
    static int selected;
}
