/*
 * A point with a width and height; setCell moves the point through set and stores the size.
 */
package unnamed;

public final class TileCell extends BasePoint
{
	public int width, height;

	public TileCell()
	{
	}

	public TileCell(int pixelX, int pixelY, int width, int height)
	{
		setCell(pixelX, pixelY, width, height);
	}

	public final void setCell(int pixelX, int pixelY, int width, int height)
	{
		set(pixelX,pixelY);
		this.width = width;
		this.height = height;
	}
}
