package unnamed;

public final class TileCell extends BasePoint
{
	public int width, height;

	public TileCell()
	{
	}

	public TileCell(int pixelX, int pixelY, int colIdx, int rowIdx)
	{
		setCell(pixelX, pixelY, colIdx, rowIdx);
	}

	public final void setCell(int pixelX, int pixelY, int colIdx, int rowIdx)
	{
		set(pixelX,pixelY);
		width = colIdx;
		height = rowIdx;
	}
}
