/*
 * Reveals text one character per draw call inside a box. layout must run first: it splits the text
 * into line ranges in lineStarts and lineEnds, breaking on newlines and on width. Each
 * drawAnimated call advances revealed, moves lineIndex past a finished line, scrolls firstLine
 * once the lines overflow the height, and draws the revealed part of each visible line.
 */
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
		int lineCount = 0;
		// Rough line count for sizing the arrays; a width below UiUtil.cellWidth makes
		// charsPerLine 0 and the division throw. Example: 10 chars per line and 45 chars with 2
		// newlines give 6 lines, so 19 slots.
		final int charsPerLine = width / cellWidth;
		lineCount += this.length / charsPerLine;
		for (int i = 0; i < this.length; ++i)
		{
			if (text.charAt(i) == '\n' || text.charAt(i) == '\r')
			{
				++lineCount;
			}
		}
		this.lineStarts = new short[lineCount * 3 / 2 + 10];
		this.lineEnds = new short[lineCount * 3 / 2 + 10];
		this.lineStarts[0] = 0;
		int line = 0;
		for (short pos = 0; pos < this.length; ++pos)
		{
			final char c;
			if ((c = text.charAt(pos)) == '\n' || c == '\r')
			{
				this.lineEnds[line++] = pos;
				this.lineStarts[line] = (short) (pos + 1);
			}
			else if (font.substringWidth(text, this.lineStarts[line], pos - this.lineStarts[line]) + (pos - this.lineStarts[line]) * 5 > width)
			{
				this.lineEnds[line++] = (short) (pos - 1);
				this.lineStarts[line] = (short) (pos - 1);
			}
		}
		this.lineEnds[line] = (short) this.length;
	}

	public final void drawAnimated(final Graphics graphics, final int color)
	{
		++this.revealed;
		if (this.revealed >= this.length)
		{
			this.revealed = this.length;
		}
		// At most one line is advanced per call.
		if (this.revealed > this.lineEnds[this.lineIndex])
		{
			++this.lineIndex;
			if (this.lineHeight * (this.lineIndex - this.firstLine + 1) > this.height)
			{
				++this.firstLine;
			}
		}
		graphics.setColor(color);
		graphics.setFont(this.font);
		for (int i = this.firstLine; i <= this.lineIndex; ++i)
		{
			UiUtil.drawMarkedText(graphics, this.text.substring(this.lineStarts[i], (this.lineEnds[i] < this.revealed) ? this.lineEnds[i] : this.revealed),
					this.x, this.y + this.lineHeight * (i - this.firstLine),
					this.width, this.height, color, 1, 0);
		}
	}
}
