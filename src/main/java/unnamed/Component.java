/*
 * Base for screen elements: stores position, size, a state code and visible, enabled and selected
 * flags; a new one starts visible, enabled, state 0.
 */
package unnamed;

public abstract class Component
{
	public int x;
	public int y;
	public int width;
	public int height;
	public int state;
	public boolean visible;
	public boolean enabled;
	public boolean selected;

	public Component()
	{
		this.state = 0;
		this.visible = true;
		this.enabled = true;
	}

	public void setBounds(final int x, final int y, final int width, final int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getHeight()
	{
		return this.height;
	}
}
