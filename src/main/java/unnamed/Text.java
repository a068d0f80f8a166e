/*
 * Callable wrapper that stores a string and returns it unchanged.
 */
package unnamed;

public final class Text extends Callable {

    public String text = null;

    public Text(String text) {
        this.text = text;
    }

    public final String getText() {
        return this.text;
    }
}
