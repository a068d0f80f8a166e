package unnamed;

/*
 * A value that can be passed to a script function as an argument: IntValue, Text, BoolResult,
 * ArrayValue and NestedArray.
 */
public abstract class Callable extends Reply {
}
