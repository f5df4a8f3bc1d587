package unnamed;

/**
 * Told by a ListView of its keys, of a move to another row, and of being shown.
 */
interface ListListener
{

    /**
     * previousRow is the row before an up/down move; getRow() gives the row after it.
     */
    void handleKey(ListView view, int keyCode, int previousRow);

    void refresh(ListView view);

    void onShow(ListView view);
}
