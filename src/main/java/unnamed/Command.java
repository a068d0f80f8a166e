package unnamed;

import java.util.Vector;

/*
 * A library of script functions for VectorUtil. A call of names[i] in a script is handed to
 * dispatch with its evaluated arguments and the index i.
 */
public abstract class Command {
    public String[] names;

    /** Runs function number index; the arguments are read in order with VectorUtil.pop. */
    public abstract Reply dispatch(Vector args, int index);
}
