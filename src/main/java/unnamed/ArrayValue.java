package unnamed;

/* A script array literal [a, b, ...]; its items may be arrays themselves. */
public final class ArrayValue extends Callable {
    public Callable[] items;

    public ArrayValue(Callable[] items) {
        this.items = items;
    }
}
