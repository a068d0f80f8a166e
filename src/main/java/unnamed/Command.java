package unnamed;

public final class Command
{
    public String labels[];
    public int counts[];
    public byte kind;
    public int maxValue;
    public byte level;

    public Command()
    {
        kind = 2;
        maxValue = 1000;
        level = 1;
    }
}
