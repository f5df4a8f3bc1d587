/*
 * Abstract base for a listed entry carrying an id, a label, an index, a visibility flag and an
 * owning contact, with a title that falls back to the owner's text.
 */
package unnamed;

import multime.MultiME;

public abstract class Listing
{

    protected Listing(long id, String title, String label, int index)
    {
        this.id = id;
        this.title = title;
        this.label = label;
        this.index = index;
    }

    public final String getTitle()
    {
        if(title != null)
            return title;
        else
            return owner.getText(0);
    }

    public final Contact getOwner()
    {
        return owner;
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bl");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    int index;
    protected boolean visible;
    public long id;
    public String label;
    private String title;
    /**
     * Only subclasses assign this; getTitle dereferences it whenever title is null.
     */
    protected Contact owner;

    static 
    {
        MultiME.classLoaded("bl");
    }
}
