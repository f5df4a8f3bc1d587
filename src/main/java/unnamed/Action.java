package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A command with the number its list hands to handleCommand.
 */
final class Action extends Command
{

    Action(String label, int type, int i)
    {
        super(label, type, i);
        // The priority passed to Command doubles as this action's id.
        id = i;
    }

    final int id;
}
