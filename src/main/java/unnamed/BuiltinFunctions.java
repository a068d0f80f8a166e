/*
 * Implements a table of built-in script functions. The constructor fills names, and dispatch maps
 * a position in that array to a handler. Each handler pops its arguments from the shared Vector
 * through VectorUtil.pop and wraps the result in an IntValue or BoolResult, or returns null for
 * the two print functions. In two-argument functions, i is always the first value popped.
 */
package unnamed;

import java.util.Vector;

public final class BuiltinFunctions extends Command {

    public BuiltinFunctions() {
        // Each entry's position is the case number used by dispatch, so this array and the switch
        // must stay in step; "print" is 0 and "getRand" is 10.
        names = new String[] { "print", "min", "max", "asize", "abs", "random",
                "mod", "println", "ssize", "probability", "getRand" };
    }

    /**
     * Any index outside 0 to 10 falls through to null.
     */
    public final Reply dispatch(Vector vector, int i) {
        switch (i) {
            case 0:
                return print(vector);

            case 1:
                return min(vector);

            case 2:
                return max(vector);

            case 3:
                return arraySize(vector);

            case 4:
                return abs(vector);

            case 5:
                return random(vector);

            case 6:
                return mod(vector);

            case 7:
                return println(vector);
            case 8:
                return stringSize(vector);
            case 9:
                return probability(vector);
            case 10:
                return getRand(vector);
        }

        return null;
    }
    
    /**
     * Copies every element of the popped array as an int, so each item must be an IntValue; the
     * result comes from UiUtil.randomElement over that copy.
     */
    public final IntValue getRand(Vector args) {
        ArrayValue value = (ArrayValue)VectorUtil.pop(args);
        int rand[] = new int[value.items.length];
        for (int i = 0; i < rand.length; i++) {
            rand[i] = ((IntValue)value.items[i]).value;
        }
        return new IntValue(UiUtil.randomElement(rand));
    }

    /**
     * println checks the popped value for null before printing; print calls print on it directly.
     */
    private final Callable print(Vector vector) {
        ((Callable) VectorUtil.pop(vector)).print();

        return null;
    }

    private final Callable println(Vector vector) {
        Callable value = (Callable) VectorUtil.pop(vector);
        if (value != null) {
            value.print();
        }

        return null;
    }

    /**
     * Example: popping 3 and then 7 gives 3; with equal values either one is returned.
     */
    private final IntValue min(Vector vector) {
        int i = ((IntValue) VectorUtil.pop(vector)).value;
        int j = ((IntValue) VectorUtil.pop(vector)).value;

        return new IntValue(i <= j ? i : j);
    }

    private final IntValue max(Vector vector) {
        int i = ((IntValue) VectorUtil.pop(vector)).value;
        int j = ((IntValue) VectorUtil.pop(vector)).value;

        return new IntValue(i <= j ? j : i);
    }

    private final IntValue arraySize(Vector vector) {
        ArrayValue array = (ArrayValue) VectorUtil.pop(vector);
        return new IntValue(array.items.length);
    }

    private final IntValue abs(Vector vector) {
        int i = ((IntValue) VectorUtil.pop(vector)).value;

        return new IntValue(Math.abs(i));
    }

    /**
     * The second argument is optional. If pop yields null, or the value is 0, the one-argument
     * UiUtil.nextRandom(i) is used; otherwise UiUtil.randomInRange(i, j). Example: popping 5 and
     * then nothing calls nextRandom(5).
     */
    public static final Callable random(Vector vector) {
        int i = ((IntValue) VectorUtil.pop(vector)).value;

        Object next = VectorUtil.pop(vector);
        int j = next != null ? ((IntValue) next).value : 0;

        return new IntValue(j != 0 ? UiUtil.randomInRange(i, j) : UiUtil
                .nextRandom(i));
    }

    /**
     * Uses Java's remainder, so the sign follows i; for example, -7 % 3 is -1. A j of zero throws
     * ArithmeticException.
     */
    private final IntValue mod(Vector vector) {
        int i = ((IntValue) VectorUtil.pop(vector)).value;
        int j = ((IntValue) VectorUtil.pop(vector)).value;

        return new IntValue(i % j);
    }

    /**
     * Measures the length of the popped object's toString text, so any value type is accepted.
     */
    private final IntValue stringSize(Vector vector) {
        String s = VectorUtil.pop(vector).toString();

        return new IntValue(s.length());
    }
    
    /**
     * i is passed to UiUtil.chance, and its boolean result is wrapped.
     */
    private final BoolResult probability(Vector vector) {
        int i = ((IntValue) VectorUtil.pop(vector)).value;
        return new BoolResult(UiUtil.chance(i));
    }
}
