package unnamed;

/* A true/false script value: the result of a comparison, and of the library tests. */
public final class BoolResult extends Callable {
    public boolean value;

    public BoolResult(boolean value) {
        this.value = value;
    }

    /** @param s "true" gives true, any other text false */
    public BoolResult(String s) {
        this.value = "true".equals(s);
    }

    public String toString() {
        return value ? "true" : "false";
    }
}
