/*
 * Dialog settings: text labels, choices, and defaults kind 2, page delay 1000, level 1.
 */
package unnamed;

public final class NpcConfig
{
    public String labels[];
    public int choices[];
    public byte kind;
    public int pageDelay;
    public byte level;

    public NpcConfig()
    {
        kind = 2;
        pageDelay = 1000;
        level = 1;
    }
}
