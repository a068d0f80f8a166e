package unnamed;

public final class NpcConfig
{
    public String labels[];
    public int counts[];
    public byte kind;
    public int maxValue;
    public byte level;

    public NpcConfig()
    {
        kind = 2;
        maxValue = 1000;
        level = 1;
    }
}
