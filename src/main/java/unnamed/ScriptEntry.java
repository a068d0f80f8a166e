package unnamed;

/*
 * One script of an Actor2: its &-joined conditions, the step it waits for and the argument
 * handed to the listener when it fires.
 */
public final class ScriptEntry {
    public String condition;
    public int step;
    public int arg;
}
