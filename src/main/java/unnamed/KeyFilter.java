package unnamed;

/**
 * Sees each key before the game does (Tutorial); true means the key is used up.
 */
public interface KeyFilter
{
	boolean handleKey(int keyCode);
}
