/**
 * On frames whose counter's low four bits equal 5, walks the list from last entry to first and
 * calls periodicUpdate on each entry whose data is flagged.
 */
public class EntityTicker
{
    public static int index;
    public static Entity current;

    public static final void tickEntities(EntityList list)
    {
        if ((Display.frameCounter & 15) == 5)
        {
            index = list.count;
            while (--index >= 0)
            {
                current = list.entries[index];
                if (current.data.flagged) { current.periodicUpdate(); }
            }
        }
    }
}
