/*
 * Callbacks for unlock and hide events. Dialog implements both, and its onUnlock opens save slots
 * 1 and 2.
 */
package unnamed;

public interface KeyHandler {
	void onUnlock( int mode );

	void onHide();
}
