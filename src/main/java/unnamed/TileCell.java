package unnamed;

public final class TileCell extends BasePoint
{
	public int col, row;

	public TileCell()
	{
	}

	public TileCell(int pixelX, int pixelY, int colIdx, int rowIdx)
	{
		setCell(pixelX, pixelY, colIdx, rowIdx);
	}

	public final void setCell(int pixelX, int pixelY, int colIdx, int rowIdx)
	{
		setPosition(pixelX,pixelY);
		col = colIdx;
		row = rowIdx;
	}
}
