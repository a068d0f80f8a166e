/*
 * Mutable integer x/y pair; set assigns both coordinates at once.
 */
package unnamed;

public class BasePoint {
	public int x;
	public int y;

	public final void set(int x, int y) {
		this.x = x;this.y = y;
	}
}
