/*
 * Callbacks for show, hide, a two-int press, and text commands.
 */
package unnamed;

public interface EventListener
{
	void onShow();

	void onPress(int n, int n2);

	void onHide();

	void runCommand(String[] lines, byte type);
}
