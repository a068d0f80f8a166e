package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TypewriterText
{
	public String text;
	private short[] lineEnds;
	private short[] lineStarts;
	private int lineIndex;
	private Font font;
	private int firstLine;
	private int lineHeight;
	private int x;
	private int y;
	private int width;
	private int height;
	private int revealed;
	private int length;

	public final void reset()
	{
		this.text = null;
		this.lineEnds = null;
		this.lineStarts = null;
		this.font = null;
		this.firstLine = (this.lineIndex = 0);
		this.lineHeight = (this.x = (this.y = (this.width = (this.height = (this.revealed = (this.length = 0))))));
	}

	public final void layout(final String text, final Font font, final int x, final int y, final int width, final int height)
	{
		this.text = text;
		this.font = font;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.length = text.length();
		this.lineHeight = UiUtil.cellHeight;
		final int cellWidth = UiUtil.cellWidth;
		int n = 0;
		final int n2 = width / cellWidth;
		n += this.length / n2;
		for (int i = 0; i < this.length; ++i)
		{
			if (text.charAt(i) == '\n' || text.charAt(i) == '\r')
			{
				++n;
			}
		}
		this.lineStarts = new short[n * 3 / 2 + 10];
		this.lineEnds = new short[n * 3 / 2 + 10];
		this.lineStarts[0] = 0;
		int n3 = 0;
		for (short n4 = 0; n4 < this.length; ++n4)
		{
			final char char1;
			if ((char1 = text.charAt(n4)) == '\n' || char1 == '\r')
			{
				this.lineEnds[n3++] = n4;
				this.lineStarts[n3] = (short) (n4 + 1);
			}
			else if (font.substringWidth(text, this.lineStarts[n3], n4 - this.lineStarts[n3]) + (n4 - this.lineStarts[n3]) * 5 > width)
			{
				this.lineEnds[n3++] = (short) (n4 - 1);
				this.lineStarts[n3] = (short) (n4 - 1);
			}
		}
		this.lineEnds[n3] = (short) this.length;
	}

	public final void drawAnimated(final Graphics graphics, final int n)
	{
		++this.revealed;
		if (this.revealed >= this.length)
		{
			this.revealed = this.length;
		}
		if (this.revealed > this.lineEnds[this.lineIndex])
		{
			++this.lineIndex;
			if (this.lineHeight * (this.lineIndex - this.firstLine + 1) > this.height)
			{
				++this.firstLine;
			}
		}
		graphics.setColor(n);
		graphics.setFont(this.font);
		for (int i = this.firstLine; i <= this.lineIndex; ++i)
		{
			UiUtil.drawMarkedText(graphics, this.text.substring(this.lineStarts[i], (this.lineEnds[i] < this.revealed) ? this.lineEnds[i] : this.revealed),
					this.x, this.y + this.lineHeight * (i - this.firstLine),
					this.width, this.height, n, 1, 0);
		}
	}
}
