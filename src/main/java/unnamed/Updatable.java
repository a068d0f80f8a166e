/*
 * Declares a single no-argument update method for objects that can be updated.
 */
package unnamed;

public interface Updatable {
    public void update();
}
