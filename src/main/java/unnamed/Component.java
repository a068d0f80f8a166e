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

	public void setBounds(final int n, final int n2, final int n3, final int n4)
	{
		final Component component = (Component) this;
		component.x = n;
		final Component component2 = component;
		component2.y = n2;
		final Component component3 = component2;
		component3.width = n3;
		final Component component4 = component3;
		component4.height = n4;
	}

	public int getHeight2()
	{
		return this.height;
	}
}
