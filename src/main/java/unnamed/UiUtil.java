/*
 * Static helpers for the game's screens: random draws, resource and image loading, string
 * splitting and number parsing, rectangle tests, and drawing of wrapped, scrolling, colour-marked
 * and outlined text, digit-strip numbers, sprite tiles, progress bars and item cards. Drawing
 * routines that set a clip restore the full 240x320 clip before returning, either through
 * resetClip or a literal setClip. drawInfoCard and drawInfoPanel build on the text and sprite
 * helpers and share the static scrollTick and scrollOffset with drawScrollingText.
 * resetScrollState puts that state back to its start, so the next card again skips two calls
 * before it draws.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil
{


	/**
	 * System face, plain style, small size; the wrap, scroll and card routines use it for width
	 * and line-height measurement.
	 */
	public static final Font smallFont = Font.getFont(0, 0, 8);

	public static final int fontHeight = smallFont.getHeight();

	/**
	 * Width of one CJK glyph in smallFont.
	 */
	public static final int cjkCharWidth = smallFont.stringWidth("阿");
	
	public static int alphaMask = 0xff;
	public static int colorRed = 0xff0000;
	public static int colorWhite = 0xffffff;
	public static int colorGreen = 0xff00;
	public static int colorOrange = 0xff6600;
	public static int colorPaleGreen = 0xc1ffd1;
	/**
	 * Outline colour that drawMarkedText passes to drawOutlinedText.
	 */
	public static int shadowColor = 0;


	/**
	 * Font that drawOutlinedText always draws with, whatever font g currently holds.
	 */
	public static Font font = Font.getFont(0, 0, 8);
	/**
	 * Fixed grid cell used by drawMarkedText and textWidth: one CJK glyph of font plus 5 pixels,
	 * applied to every character whatever its real width. It is computed once at class load, so
	 * assigning a new font later does not change it.
	 */
	public static final int cellWidth = UiUtil.font.stringWidth("阿") + 5;

	public static final int cellHeight = UiUtil.font.getHeight() + 2;

	private static final Random random = new Random();

	/**
	 * Sheet with two side-by-side halves used for the six slots on equipment cards; it must be set
	 * before drawInfoCard shows an item of kind 1.
	 */
	public static Image soulImage;

	/**
	 * Shared counter. It starts at -2 so the card routines skip two calls; drawScrollingText uses
	 * it as a delay before the title starts moving; the card routines count it up to 8 before the
	 * body starts scrolling.
	 */
	private static int scrollTick = -2;
	/**
	 * Title marquee offset that the card routines keep between frames. It is separate from the
	 * scrollOffset parameter those methods take and return for the body text.
	 */
	private static int scrollOffset = 0;

	/// \brief 按百分比概率判定是否发生
	/// \param p 发生的概率（百分比）
	/// \return 是否发生
	public static final boolean chance(int p)
	{
		// r is drawn from 1..100 and the second draw is uniform over 0..r*100-1, so the test
		// passes for r*p+1 of the r*100 values. Example: p=30, r=4 gives a draw in 0..399 that
		// passes when it is at most 120.
		int r = randomInRange(1, 100);
		if (nextRandom(r * 100) <= r * p)
			return true;
		return false;
	}

	public static final int nextRandom(int r)
	{
		// Reseeds the shared generator from its own next long before every draw.
		random.setSeed(random.nextLong());
		// Masking the sign bit keeps the remainder in 0..r-1; r must be positive, since r of 0
		// throws ArithmeticException.
		return (random.nextInt() & 0x7fffffff) % r;
	}

	public static final int randomInRange(int min, int max)
	{
		// Both ends inclusive: (1, 100) becomes nextRandom(100) in 0..99, plus 1.
		return nextRandom(max - min + 1) + min;
	}

	public static final int randomElement(int[] a)
	{
		// An empty array leads to nextRandom(0), which throws.
		return a[ randomInRange(0, a.length - 1) ];
	}


	/// \brief 根据图片路径创建一个图像对象
	/// \param path 指定的图片路径
	/// \return 创建的图像对象
	/// \remarks 捕捉异常
	public static final Image loadImage(String path)
	{
		try
		{
			// Any IOException is printed and turned into a null result.
			return Image.createImage(path);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	/// \brief 读取资源文件的全部字节
	/// \param source 文件的路径
	/// \return 文件内容的字节数组
	/// \remarks 捕捉异常
	public static final byte[] readResource(String source)
	{
		return readResourceBytes(source, false);
	}

	/// \brief 读取资源文件的字节
	/// \param skipData 为真时只读完文件而不保存内容
	/// \return 文件内容的字节数组
	/// \remarks 捕捉异常
	public static final byte[] readResourceBytes(String source, boolean skipData)
	{
		try
		{
			// Resolved relative to this class; a path with a leading slash is looked up from the
			// root of the class path.
			InputStream in = UiUtil.class.getResourceAsStream(source);
			if (in == null)
			{
				// A missing resource goes down the same path as a read failure, so the caller gets
				// null.
				throw new IOException(source + "文件找不到！");
			}
			ByteArrayOutputStream dst = new ByteArrayOutputStream();
			// Reads one byte at a time until end of stream.
			for (int ch = -1; ((ch = in.read()) != -1);)
			{
				// With skipData the whole stream is still consumed, and the result is an empty
				// array rather than null.
				if (skipData)
					continue;
				dst.write(ch);
			}

			in.close();
			return dst.toByteArray();
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			return null;
		}
	}


	/// \brief 判断两个矩形是否有交错
	/// \param x 第一个矩形中的坐标（x, y）
	/// \param y 第一个矩形中的坐标（x, y）
	/// \param w 第一个矩形的宽
	/// \param h 第一个矩形的高
	/// \param bx 第二个矩形中的坐标（bx, by）
	/// \param by 第二个矩形中的坐标（bx, by）
	/// \param bw 第二个矩形的宽
	/// \param bh 第二个矩形的高
	/// \return 布尔值
	public static final boolean rectsOverlap(int x, int y, int w, int h, int bx, int by, int bw, int bh)
	{
		// Strict comparisons, so rectangles that only share an edge do not overlap: (0,0,10,10)
		// and (10,0,5,5) fail at 10 < 10.
		return by + bh > y && by < y + h && bx + bw > x && bx < x + w;
	}

	public static final DataInputStream openDataInput(byte[] bin)
	{
		return new DataInputStream(new ByteArrayInputStream(bin));
	}

	public static final boolean rectOverlapsBox(TileCell rc, int x, int y, int w, int h)
	{
		return rectsOverlap(rc.x, rc.y, rc.width, rc.height, x, y, w, h);
	}

	/**
	 * Builds "M/D  H:M" in the default time zone, with no zero padding, for example "3/7  9:5".
	 */
	public static final String currentDateTime()
	{
		TimeZone tz = TimeZone.getDefault();
		Calendar c = Calendar.getInstance(tz);
		StringBuffer buffer = new StringBuffer();
		// Calendar.MONTH is zero-based, hence the +1.
		buffer.append(c.get(Calendar.MONTH) + 1);
		buffer.append("/");
		buffer.append(c.get(Calendar.DAY_OF_MONTH) + "  ");
		buffer.append(c.get(Calendar.HOUR_OF_DAY));
		buffer.append(":");
		buffer.append(c.get(Calendar.MINUTE));
		return buffer.toString();
	}

	public static final void fillScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
	}

	public static final void resetClip(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * The fill happens before the clip is reset, so it is still limited by whatever clip g had on
	 * entry.
	 */
	public static final void clearScreen(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(0, 0, 240, 320);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Mode 0 steps back and wraps 0 to splen-1, or gives -1 when splen is not positive. Mode 1
	 * steps forward modulo splen, and splen 0 throws. Any other mode returns 0. Example: splen 5,
	 * index 0, mode 0 gives 4; index 4, mode 1 gives 0.
	 */
	public static final int cycleIndex(int index, int splen, int cycleMode)
	{
		switch (cycleMode)
		{
			case 0 : // previous
				index = ((index - 1 >= 0) ? (index - 1) : ((splen > 0) ? (splen - 1) : (index - 1)));
				break;
			case 1 : // next
				index = (index + 1) % splen;
				break;
			default :
				index = 0;
				break;
		}
		return index;
	}


	/// \brief 向上取整
	/// \param a 被除数
	/// \param b 除数
	/// \return 整数
	/// \remarks 根据余数的大小调整结果取值
	public static final int ceilDiv(int a, int b)
	{
		// For positive operands this rounds up: (7,3) gives 2+1=3 and (6,3) gives 2.
		if (a % b != 0)
			return (a / b + 1);
		else
			return a / b;
	}

	/**
	 * Wraps by character count, not by measured width. Each line holds lineWidth divided by the
	 * width of one CJK glyph in g's font. Returns rows plus the number of lines drawn. Example:
	 * lineWidth 100 and glyph 12 give 8 per line; 20 chars make 3 lines (8, 8, 4) and 16 chars
	 * make 2. An empty string draws nothing, and a lineWidth narrower than one glyph divides by
	 * zero.
	 */
	public static final int drawTextLines(Graphics g, String s, int x, int y, int lineWidth, int height, int rows)
	{
		int h = g.getFont().getHeight();
		int w = g.getFont().stringWidth("阿");

		int strlen = s.length();
		int perLinelen = lineWidth / w;
		int len = strlen / perLinelen + 1;
		if (strlen % perLinelen == 0)
		{
			len--;
		}

		for (int i = 0; i < len; i++)
		{
			// The last line takes only the characters that remain.
			g.drawSubstring(s, perLinelen * i, (perLinelen + perLinelen * i) <= strlen ? perLinelen
					: strlen - perLinelen * i, x, y + h * i, Graphics.TOP | Graphics.LEFT);
		}
		rows += len;

		return rows;
	}

	/**
	 * Wraps by measured smallFont width and breaks at '\n'; offset shifts the text up for
	 * scrolling. Returns 0 when the rows fit in height, otherwise the total text height.
	 */
	public static final int drawClippedText(Graphics g, String s, int dx, int dy, int width, int height, int color, int offset)
	{
		g.setClip(dx, dy, width, height);
		g.setColor(color);

		boolean overflows = false;
		int len = s.length();

		int p = 0;
		int j = 0;
		int row = 0;
		int overflowHeight = 0;
		char c;
		while (p < len)
		{
			// Extends the line while the next character is not a newline and the measured
			// substring stays narrower than width.
			while ((c = s.charAt(p + j)) != '\n'
					&& smallFont.substringWidth(s, p, j + 1) < width)
			{
				j++;
				if (p + j >= len)
				{
					break;
				}
			}

			g.drawSubstring(s, p, j, dx, dy + fontHeight * row - offset, Graphics.TOP | Graphics.LEFT);
			// A newline that ended the line is skipped, so it starts no empty row of its own.
			p += c == '\n' ? j + 1 : j;

			j = 0;

			if (++row > height / fontHeight)
			{
				overflows = true;
			}
		}

		if (overflows == true)
		{
			// Reduces to row*fontHeight. Example: height 40, fontHeight 13 gives 3 visible rows; 5
			// rows return 39+26=65.
			overflowHeight = height / fontHeight * fontHeight + (row - height / fontHeight) * fontHeight;
		}

		resetClip(g);
		return overflowHeight;
	}

	/**
	 * Stacks the blocks so that each one continues at the row where the previous one ended. Block
	 * i takes colour i, and any block past the end of colors uses the last colour. Returns the
	 * total height when the rows overflow, otherwise 0.
	 */
	public static final int drawTextBlocks(Graphics g, String[] blocks, int dx, int dy, int width, int height, int[] colors, int offset)
	{
		int blockLen = blocks.length;
		g.setClip(dx, dy, width, height);

		int rows = 0;
		boolean overflows = false;
		int blocks_height = 0;
		for (int i = 0; i < blockLen; i++)
		{
			g.setColor(colors[i > colors.length - 1 ? colors.length - 1 : i]);
			// Rows are spaced by g's font height, but the overflow check below uses smallFont's
			// height, so the two agree only while g holds a font of that height.
			rows = drawTextLines(g, blocks[i], dx, dy + rows * g.getFont().getHeight() - offset,
					width, height, rows);
		}
		if (rows > height / fontHeight)
		{
			overflows = true;
		}
		if (overflows == true)
		{
			blocks_height = height / fontHeight * fontHeight + (rows - height / fontHeight) * fontHeight;
		}
		resetClip(g);
		return blocks_height;
	}

	/**
	 * Counts the characters other than the markers A, B, C, D, '#' and '$'; for example, "#火$AB"
	 * counts 1.
	 */
	public static final int countVisibleChars(String text)
	{
		int p = 0;
		for (int i = 0; i < text.length(); i++)
		{
			if (!(text.substring(i, i + 1).equals("A") || text.substring(i, i + 1).equals("B")
					|| text.substring(i, i + 1).equals("C") || text.substring(i, i + 1).equals("D")
					|| text.substring(i, i + 1).equals("#") || text.substring(i, i + 1).equals("#") || text.substring(i, i + 1).equals("$")))
			{
				p++;
			}
		}
		return p;
	}

	/**
	 * Counts every character, markers included, at the fixed cellWidth.
	 */
	public static final int textWidth(String s)
	{
		return cellWidth * s.length();
	}

	/**
	 * Lays text out on the cellWidth by cellHeight grid, one character per cell. '#' switches to
	 * red and '$' back to pale green, and neither takes a cell. Page curPage starts after
	 * curPage*linesPerPage full lines of visible characters. Each call draws height/cellHeight
	 * rows.
	 */
	public static final void drawMarkedText(Graphics g, String text, int dx, int dy, int width, int height, int color, int linesPerPage, int curPage)
	{
		g.setClip(dx, dy, width, height);
		g.setColor(color);
		boolean isRedFont = false;
		int len = text.length();

		int perLinelen = width / cellWidth;
		int lineRows = height / cellHeight;
		int curCharIndex = 0;
		int offset = 0;
		String ch = null;
		int i;
		// 跳过前面各页的字符，颜色标记不计入字数
		for (i = 0; i < len; i++, curCharIndex++)
		{
			// Markers decrement curCharIndex so they do not count toward the skip, while the
			// colour they set carries into the page. Example: 10 per line, 4 lines per page, page
			// 1 skips 40 visible characters.
			if (curCharIndex == curPage * linesPerPage * perLinelen)
			{
				break;
			}

			ch = text.substring(i, i + 1);
			if (ch.equals("#"))
			{
				isRedFont = true;
				curCharIndex--;
			}
			else if (ch.equals("$"))
			{
				isRedFont = false;
				curCharIndex--;
			}
		}
		// offset becomes the string index where the page starts.
		offset = i;

		for (int row = 0; row < lineRows; row++)
		{
			// After the first row, offset moves on by one line's worth. Each marker in a row bumps
			// offset, which stretches the loop bound by one and keeps the drawn column (j -
			// offset) packed. Example: for "#ab", '#' sets offset to 1, so 'a' at j=1 lands in
			// column 0.
			for (int j = offset += row == 0 ? 0 : perLinelen; j < offset + perLinelen; j++)
			{
				String st = null;
				// Running out of text ends drawing early, and the clip is restored on this path
				// too.
				if (j + 1 > text.length())
				{
					resetClip(g);
					return;
				}
				if ((st = text.substring(j, j + 1)).equals("#"))
				{
					isRedFont = true;
					offset++;
				}
				else if (st.equals("$"))
				{
					isRedFont = false;
					offset++;
				}
				else
				{
					drawOutlinedText(g, isRedFont ? colorRed : colorPaleGreen, shadowColor, text.substring(j, j + 1), dx + (j - offset) * cellWidth, dy
							+ cellHeight * row, 0);
				}
			}
		}

		resetClip(g);
	}


	/**
	 * Line count of the visible characters, rounded up. Example: 25 visible, lineWidth 100,
	 * charWidth 12 gives 8 per line, so 3+1=4 lines; 24 gives 3; empty text gives 0.
	 */
	public static final int countLines(String text, int lineWidth, int charWidth)
	{
		int len = countVisibleChars(text);
		int charsPerLine = lineWidth / charWidth;
		int lines = len / charsPerLine + 1;
		if (len % charsPerLine == 0)
		{
			lines--;
		}
		return lines;
	}

	/// \brief 把字符串解析为整数，支持以0x开头的十六进制
	/// \return 解析失败或字符串为空时返回0
	public static final int parseIntSafe(String s)
	{
		if (s == null || s.equals(""))
		{
			return 0;
		}

		int value = 0;
		try
		{
			// "0x1F" parses as 31. A sign before the prefix, as in "-0x10", goes to the decimal
			// branch, fails, and yields 0.
			if (s.startsWith("0x") || s.startsWith("0X"))
			{
				value = Integer.parseInt(s.substring(2), 16);
			}
			else
			{
				value = Integer.parseInt(s);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return value;
	}

	public static final int[] splitToInts(String s, String token)
	{
		// Empty pieces are dropped, so "3,,0x10" split on "," gives [3, 16]. The result is null
		// when the input is null or has no non-empty piece.
		String[] parts = splitNonEmpty(s, token);
		int[] values = null;

		if (parts != null)
		{
			values = new int[parts.length];
			for (int i = 0; i < parts.length; i++)
			{
				values[i] = parseIntSafe(parts[i]);
			}
		}
		return values;
	}

	/**
	 * Frames are numbered row-major across a sheet of equal cells, with lineFrameCount per row.
	 */
	public static final void drawImageFrame(Graphics g, Image image, int x, int y, int cellwidth, int cellheight, int transform, int frameIndex, int anchor)
	{
		int lineFrameCount = image.getWidth() / cellwidth;

		// Equals frameIndex / lineFrameCount for non-negative indices. With 5 per row, frame 4
		// gives 5/5-1 = 0 and frame 5 gives 6/5 = 1.
		int lineIndex = (frameIndex + 1) % (lineFrameCount) == 0 ? (frameIndex + 1) / (lineFrameCount) - 1 : (frameIndex + 1) / (lineFrameCount);

		int i = frameIndex - lineIndex * lineFrameCount;

		g.drawRegion(image, i * cellwidth, lineIndex * cellheight, cellwidth, cellheight, transform, x, y, anchor);

	}

	/**
	 * varFrame selects a cell down column 0 (type 0), along row 0 (type 1) or along the diagonal
	 * (type 2); any other type draws nothing.
	 */
	public static final void drawImageVariant(Graphics g, Image image, int x, int y, int cellwidth, int cellheight, int varFrame, int varType)
	{
		switch (varType)
		{
			case 0 : // 直竖排
			{

				g.drawRegion(image, 0, cellheight * varFrame, cellwidth, cellheight, 0, x, y, 0);
				break;
			}
			case 1 : // 横排
			{
				g.drawRegion(image, cellwidth * varFrame, 0, cellwidth, cellheight, 0, x, y, 0);
				break;
			}
			case 2 : // 斜排
			{
				g.drawRegion(image, cellwidth * varFrame, cellheight * varFrame, cellwidth, cellheight, 0, x, y, 0);
				break;
			}
			default  :
			{
				// do nothing
			}
		}
	}


	/**
	 * Draws the decimal digits of a non-negative number from a strip of digitCount equal frames,
	 * using the digit value as frame index. Starts 2 pixels right of x and returns the x just past
	 * the last digit.
	 */
	public static final int drawNumberLeft(Graphics g, Image imageDigit, int number, int x, int y, int digitCount)
	{
		int len = Integer.toString(number).length();

		x += 2;
		for (int i = len; i > 0; --i)
		{
			// Digit i from the left is (number mod 10^i) / 10^(i-1). For 352: 352%1000/100=3,
			// 52/10=5, 2/1=2.
			drawImageFrame(g, imageDigit, x, y, imageDigit.getWidth() / digitCount, imageDigit.getHeight(), 0, (number % powInt(10, i)) / (i - 1 >= 1 ? powInt(10, i - 1) : 1), 0);
			x += imageDigit.getWidth() / digitCount;
		}

		return x;
	}

	public static final int drawNumberAligned(Graphics g, Image imageDigit, int number, int dx, int dy, int digitCount, int anchor)
	{
		int len = Integer.toString(number).length();
		// The minus sign is not counted and is never drawn; only the magnitude's digits are.
		int width = imageDigit.getWidth() / digitCount * (number < 0 ? len - 1 : len);
		int gx = dx;
		int gy = dy;
		int height = imageDigit.getHeight();
		// 40 is Graphics.BOTTOM|RIGHT and 3 is HCENTER|VCENTER; any other anchor draws from the
		// top-left at (dx, dy).
		switch (anchor)
		{
			case 40 :
			{
				gx = dx - width;
				gy = dy - height;
				break;
			}
			case 3 :
			{
				gx = dx - width / 2 + 1;
				gy = dy - (height >> 1);
				break;
			}
			default :
		}
		int magnitude = Math.abs(number);

		int range = number < 0 ? len - 1 : len;

		for (int i = range; i > 0; --i)
		{
			drawImageFrame(g, imageDigit, gx, gy, imageDigit.getWidth() / digitCount, imageDigit.getHeight(), 0, (magnitude % powInt(10, i)) / (i - 1 >= 1 ? powInt(10, i - 1) : 1), 0);

			gx += imageDigit.getWidth() / digitCount;
		}
		// Returns the x just past the last digit plus half the number's width.
		return gx + (width >> 1);
	}

	public static final int drawNumberPair(Graphics g, Image imageDigit, int num1, int num2, int drawX, int dy, int digitCount, int separatorFrame)
	{

		int gx = drawNumberLeft(g, imageDigit, num1, drawX, dy, digitCount);
		drawImageFrame(g, imageDigit, gx, dy, imageDigit.getWidth() / digitCount, imageDigit.getHeight(), 0, separatorFrame, 0);
		// The 2-pixel trim cancels the 2 pixels that drawNumberLeft adds before num2, so the
		// separator and num2 abut.
		gx += imageDigit.getWidth() / digitCount - 2;
		gx = drawNumberLeft(g, imageDigit, num2, gx, dy, digitCount);
		return gx;
	}

	/**
	 * With count -1, copies every row but the last into an array one shorter. With count of 0 or
	 * more, appends count null rows. Row arrays are shared, not copied.
	 */
	public static final int[][] resizeMatrix(int[][] a, int count)
	{
		int[][] tmp = new int[a.length + count][];
		System.arraycopy(a, 0, tmp, 0, (count == -1 ? a.length - 1 : a.length));
		return tmp;
	}

	/**
	 * With count -1, drops the last element; with count of 0 or more, appends count zeros.
	 */
	public static final int[] resizeArray(int[] a, int count)
	{
		int[] tmp = new int[a.length + count];
		System.arraycopy(a, 0, tmp, 0, (count == -1 ? a.length - 1 : a.length));
		return tmp;
	}


	/**
	 * Splits on the exact token string and keeps only non-empty pieces, growing the result by one
	 * slot per piece. "a||b|" on "|" gives ["a","b"], and input with no non-empty piece gives
	 * null.
	 */
	public static final String[] splitNonEmpty(String src, String token)
	{
		if (src == null || token == null)
		{
			return null;
		}

		String[] str = null;

		for (int p = 0; p < src.length();)
		{
			int index = src.indexOf(token, p);

			if (index != -1)
			{

				if (!src.substring(p, index).equals(""))
				{

					if (str == null)
					{
						str = new String[1];
					}
					else
					{
						String[] tmp = new String[str.length + 1];
						System.arraycopy(str, 0, tmp, 0, str.length);
						str = tmp;
					}
					str[str.length - 1] = src.substring(p, index);
				}

				p = index + token.length();

			}
			else
			{

				if (!src.substring(p).equals(""))
				{

					if (str == null)
					{
						str = new String[1];
					}
					else
					{
						String[] tmp = new String[str.length + 1];
						System.arraycopy(str, 0, tmp, 0, str.length);
						str = tmp;
					}
					str[str.length - 1] = src.substring(p);
				}

				break;
			}
		}
		return str;
	}

	public static final Object parseArrayOrNull(String s)
	{

		Object result = null;

		// "n" means no value.
		if (s.equals("n"))
			return null;

		String[] rows;

		if ((rows = splitNonEmpty(s, "&")) != null)
		{

			// A single '&' piece gives int[] from the '|' pieces of s, so "5" gives [5]. Several
			// pieces give one int[] row each, so "1|2&3" gives [[1,2],[3]]. A non-numeric cell
			// throws NumberFormatException, which is not caught here.
			if (rows.length == 1)
			{

				String[] cells = splitNonEmpty(s, "|");

				int[] a = new int[cells.length];

				for (int i = 0; i < a.length; ++i)
					a[i] = Integer.parseInt(cells[i]);

				result = a;
			}
			else
			{

				int[][] matrix = new int[rows.length][];
				for (int i = 0; i < rows.length; ++i)
				{

					String[] cells = splitNonEmpty(rows[i], "|");
					matrix[i] = new int[cells.length];

					for (int t = 0; t < cells.length; ++t)
						matrix[i][t] = Integer.parseInt(cells[t]);
				}

				result = matrix;
			}
		}

		return result;
	}


	public static final void drawProgressBar(Graphics g, int x, int y, int width, int fillLeft, int fillMiddle, int fillRight, int trackLeft, int trackMiddle, int trackRight, AnimatedSprite2 imageProgress, Image imageDigit, int maximum, int current)
	{

		// Nothing is drawn when maximum is not positive or current is negative.
		if (maximum <= 0 || current < 0)
			return;

		//画进度条两端边框
		drawSpriteAt(g, imageProgress, x, y, trackLeft);
		drawSpriteAt(g, imageProgress, x + width - imageProgress.cellWidth(trackRight, 0), y, trackRight);

		//画进度条背景
		g.setClip(x + imageProgress.cellWidth(trackLeft, 0), y, width - imageProgress.cellWidth(trackLeft, 0) - imageProgress.cellWidth(trackRight, 0), imageProgress.cellHeight(trackMiddle, 0));
		// One extra tile covers the partial tile at the end; the clip trims it.
		int wLen = (width - imageProgress.cellWidth(trackLeft, 0) - imageProgress.cellWidth(trackRight, 0)) / imageProgress.cellWidth(trackMiddle, 0) + 1;
		for (int i = 0; i < wLen; i++)
		{
			drawSpriteAt(g, imageProgress, x + imageProgress.cellWidth(trackLeft, 0) + imageProgress.cellWidth(trackMiddle, 0) * i, y, trackMiddle);
		}

		// With both fill caps -1, the fill is middle tiles only, set inside the track caps.
		// Otherwise the fill spans the whole bar, inset 1 pixel on each side. Both fills sit 2
		// pixels lower.
		if (fillLeft == -1 && fillRight == -1)
		{
			x = x + imageProgress.cellWidth(trackLeft, 0);
			y += 2;
			width = width - imageProgress.cellWidth(trackLeft, 0) - imageProgress.cellWidth(trackRight, 0);
		}
		else
		{
			width -= 2;
			x += 1;
			y += 2;
		}
		int pgFinalWidth;
		if (current >= maximum)
		{
			pgFinalWidth = width;
		}
		else if (maximum - current < 2)
		{
			pgFinalWidth = width * 9 / 10;
		}
		else
		{
			pgFinalWidth = width * current / maximum;
		}
		// Any positive progress shows at least 1 pixel: current 1 of 1000 across 100 pixels would
		// round to 0.
		if (current > 0 && pgFinalWidth < 1)
		{
			pgFinalWidth = 1;
		}


		if (fillLeft == -1 && fillRight == -1)
		{
			int monolen = pgFinalWidth / imageProgress.cellWidth(fillMiddle, 0) + 1;
			g.setClip(x, y, pgFinalWidth, imageProgress.cellHeight(fillMiddle, 0));
			for (int i = 0; i < monolen; i++)
			{
				drawSpriteAt(g, imageProgress, x + imageProgress.cellWidth(fillMiddle, 0) * i, y, fillMiddle);
			}
		}
		else
		{
			// The whole capped fill is drawn, and the clip to pgFinalWidth cuts it at the progress
			// point.
			g.setClip(x, y, pgFinalWidth, imageProgress.cellHeight(fillLeft, 0));
			drawSpriteAt(g, imageProgress, x, y, fillLeft);

			wLen = (width - imageProgress.cellWidth(fillLeft, 0) - imageProgress.cellWidth(fillRight, 0)) / imageProgress.cellWidth(fillMiddle, 0) + 1;
			for (int i = 0; i < wLen; i++)
			{
				drawSpriteAt(g, imageProgress, x + imageProgress.cellWidth(fillLeft, 0) + imageProgress.cellWidth(fillMiddle, 0) * i, y, fillMiddle);
			}

			drawSpriteAt(g, imageProgress, x + width - imageProgress.cellWidth(fillRight, 0), y, fillRight);
		}
		g.setClip(0, 0, 240, 320);
		//进度条上显示数字
		int gx = x + (width - (Integer.toString(maximum).length() + Integer.toString(current).length() + 1) *
				(imageDigit.getWidth() / 11)) / 2;
		// The -2 undoes the earlier y+=2, so the digits are centred on the track's middle tile.
		int gy = y - 2 + (imageProgress.cellHeight(trackMiddle, 0) - imageDigit.getHeight()) / 2;
		drawNumberPair(g, imageDigit, current, maximum, gx, gy, 11, 10);
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Repeated multiplication with no overflow check. (10,3) gives 10*10*10=1000. Any negative
	 * exponent returns a.
	 */
	public static final int powInt(int a, int b)
	{

		if (b == 0)
			return 1;
		if (b == 1)
			return a;

		int t = a;

		if (b > 1)
			for (int i = 0; i < b - 1; ++i)
				a *= t;

		return a;
	}

	public static final void drawSpriteTiled(Graphics g, AnimatedSprite2 sprite, int tileIndex, int x, int y, int width, int height)
	{

		g.setClip(x, y, width, height);
		sprite.setSequence(tileIndex);
		// Tiles one extra column and row so partial edge tiles are covered; the clip trims them.
		for (int i = 0, tw = width / sprite.getPartWidth(), th = height / sprite.getPartHeight(); i < tw + 1; ++i)
		{
			for (int t = 0; t < th + 1; ++t)
			{
				sprite.setPosition(x + i * sprite.getPartWidth(), y + t * sprite.getPartHeight());
				sprite.render(g);
			}
		}

		g.setClip(0, 0, 240, 320);
	}

	public static final void drawSpriteAt(Graphics g, AnimatedSprite2 sprite, int x, int y, int tileIndex)
	{
		sprite.setSequence(tileIndex);
		sprite.setPosition(x, y);
		sprite.render(g);
	}

	public static final void drawSpriteFrame(Graphics g, AnimatedSprite2 sprite, int x, int y, int frameIndex)
	{

		sprite.setFrame(frameIndex);
		sprite.setPosition(x, y);
		sprite.render(g);
	}

	/**
	 * Draws s in `font` in shadowColor at the eight 1-pixel neighbours, then in textColor on top.
	 * g's font is restored afterwards, but its colour stays textColor.
	 */
	public static final void drawOutlinedText(Graphics g, int textColor, int shadowColor, String s, int x, int y, int anchor)
	{
		Font f = g.getFont();
		g.setFont(font);
		g.setColor(shadowColor);
		// Shifting by (1,1) keeps the outline's left and top pixels at or beyond the requested x
		// and y.
		++x;
		++y;
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x, y - 1, anchor);

		g.drawString(s, x + 1, y - 1, anchor);

		g.drawString(s, x - 1, y - 1, anchor);

		g.drawString(s, x + 1, y + 1, anchor);

		g.drawString(s, x - 1, y + 1, anchor);

		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
		g.setFont(f);
	}

	public static final int drawScrollingText(Graphics g, int dWidth, int dx, int dy, String text, int textColor, int offset, boolean alignLeft)
	{

		g.setColor(textColor);
		// Text that fits is drawn once and returns offset 0. Fitting is measured with g's font,
		// but centring uses smallFont.
		if (g.getFont().stringWidth(text) <= dWidth)
		{

			if (alignLeft == false)
				g.drawString(text, dx + (dWidth - smallFont.stringWidth(text)) / 2, dy, Graphics.TOP | Graphics.LEFT);
			else
				g.drawString(text, dx, dy, Graphics.TOP | Graphics.LEFT);

			return 0;
		}
		else
		{

			// Offset 0 is the resting position. Movement begins only once scrollTick has reached
			// 2, which also resets it to 0. After that each call moves the text 2 pixels.
			if (offset == 0)
			{
				if (scrollTick >= 2)
				{
					offset = offset + 2;
					scrollTick = 0;
				}
				else
				{
					++scrollTick;
				}
			}
			else
			{
				offset = offset + 2;
			}

			//画字符串
			g.setClip(dx, dy, dWidth, smallFont.getHeight());
			g.drawString(text, dx - offset, dy, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, 240, 320);

			// Once the text has scrolled fully out, it restarts at -dWidth and re-enters from the
			// right. With an even dWidth such as 100, it reaches 0 again after 50 calls and
			// pauses.
			if (offset > smallFont.stringWidth(text))
			{
				offset = -dWidth;
			}
		}


		return offset;
	}

	public static final int indexOfPrefix(String[] a, String sub)
	{
		int result = -1;

		for (int i = 0; i < a.length; ++i)
		{
			if (a[i].startsWith(sub))
			{
				result = i;
				break;
			}
		}

		return result;
	}

	public static final void resetScrollState()
	{
		scrollTick = -2;
		scrollOffset = 0;
	}

	public static final int drawInfoCard(Graphics g, Role role, Item item, AnimatedSprite2 iconSprite, int dx, int dy, int width, int scrollOffset)
	{
		//开始的几帧不绘制
		if (scrollTick < 0)
		{
			scrollTick++;
			return scrollOffset;
		}

		String[] attributes = null;
		int[] attrColors = null;
		String itemName = null;


		switch (item.kind)
		{
			case 1 :
				attributes = ((Equipment) item).tooltipLines;
				attrColors = ((Equipment) item).attributeColors;
				itemName = ((Equipment) item).getName();
				// When the role is under the required level, tooltipLines must contain a line
				// starting with "需要等级", because an index of -1 here would throw.
				if (role != null && role.getLevel() < ((Equipment) item).requiredLevel)
				{
					// a copy: the item's own colors stay as they are for the next card
					int[] shown = new int[attrColors.length];
					System.arraycopy(attrColors, 0, shown, 0, shown.length);
					attrColors = shown;
					attrColors[indexOfPrefix(attributes, "需要等级")] = 0xff0000;
				}

				break;
			default :
				attributes = new String[]{item.description};
				attrColors = new int[]{0xffffff};
				itemName = item.name;
		}

		int lines = 0;
		int cardWidth = width - 5 * 2;
		for (int i = 0; i < attributes.length; ++i)
		{
			lines += countLines(attributes[i], cardWidth, smallFont.stringWidth("啊"));
		}

		// Body lines, plus the icon row and its 5-pixel gap, plus 5-pixel padding at top and
		// bottom.
		int cardHeight = lines * fontHeight + iconSprite.getPartHeight() + 5 + 5 * 2;

		if (item.kind == 1)
		{
			cardHeight += 20;
		}
		int cardY = dy + iconSprite.getPartHeight() + 5;
		// Past a bottom limit of 290, the card moves above dy if it fits there, or else shrinks to
		// span y 5..dy so the body scrolls. Example: dy 200, icon 16, height 120 gives cardY 221
		// and a bottom of 341, which is too low; 5+120 ≤ 200, so cardY becomes 80.
		if (cardY + cardHeight > 290)
		{
			cardY = 5;
			if (cardY + cardHeight <= dy)
			{
				cardY = dy - cardHeight;
			}
			else
				cardHeight = dy - cardY;
		}
		GameManager.frameRenderer.drawCornerFrame(g, dx, cardY, width, cardHeight);

		iconSprite.setPosition(dx + 5, cardY + 5);
		iconSprite.setFrame(item.iconId);
		iconSprite.render(g);

		g.setColor(item.textColor);

		// The title marquee fills the width to the right of the icon and keeps its offset in the
		// static field between calls.
		UiUtil.scrollOffset = drawScrollingText(g, width - (5 + iconSprite.getPartWidth() + 5) - 5,
				dx + 5 + iconSprite.getPartWidth() + 5,
				cardY + 5 + (iconSprite.getPartHeight() - UiUtil.fontHeight) / 2, itemName,
				item.textColor, UiUtil.scrollOffset, true);

		if (item.kind == 1)
		{
			// Six slots, drawn from the two halves of soulImage: slots before position use frame 1
			// and the rest use frame 0. For example, position 2 puts frame 1 in slots 0–1 and
			// frame 0 in slots 2–5.
			int pos = ((Equipment) item).position;
			int gx = dx + 5;
			int gy = cardY + 5 + (iconSprite.getPartHeight() + 5);
			g.setColor(0xffcc00);
			g.drawString("魂", gx, gy, 0);
			for (int j = pos; j < 6; ++j)
			{
				Image imageParts = UiUtil.soulImage;
				drawImageVariant(g, imageParts, gx + g.getFont().stringWidth("魂") + 5 + j * imageParts.getWidth() / 2, gy + (g.getFont().getHeight() - imageParts.getHeight()) / 2, imageParts.getWidth() >> 1, imageParts.getHeight(), 0, 1);
			}

			for (int j = 0; j < pos; ++j)
			{
				Image imageParts = UiUtil.soulImage;
				drawImageVariant(g, imageParts, gx + g.getFont().stringWidth("魂") + 5 + j * imageParts.getWidth() / 2, gy + (g.getFont().getHeight() - imageParts.getHeight()) / 2, imageParts.getWidth() >> 1, imageParts.getHeight(), 1, 1);
			}
		}

		int extraScroll;
		// The body sits below the icon row, and below the soul row for equipment; the returned
		// value is its overflow height, or 0.
		if ((extraScroll = drawTextBlocks(g, attributes, dx + 5, cardY + 5 + iconSprite.getPartHeight() + 5 + (item.kind == 1 ? 20 : 0),
				width - 5 * 2, cardHeight - 5 * 2 - iconSprite.getPartHeight() - 5
				- (item.kind == 1 ? 20 : 0), attrColors, scrollOffset))
				> 0)
		{
			// After 8 counted calls, the body moves up 1 pixel per call. Past the overflow height
			// it jumps to minus the visible body height, so the text re-enters from the bottom. A
			// body that fits stays at offset 0.
			if (scrollTick == 8)
			{
				if (++scrollOffset >= extraScroll)
				{
					scrollOffset = -(cardHeight - 5 * 2 - iconSprite.getPartHeight() - 5);
				}
			}
			else
				++scrollTick;
		}
		else
			scrollOffset = 0;
		return scrollOffset;
	}

	/**
	 * Same layout and scrolling as drawInfoCard, but the caller supplies the body lines and
	 * colours, the title is item.name, and there is no soul row.
	 */
	public static final int drawInfoPanel(Graphics g, Item item, AnimatedSprite2 iconSprite, int dx, int dy, int width, String[] attributes, int[] attrColors, int scrollOffset)
	{
		//开始的几帧不绘制
		if (scrollTick < 0)
		{
			scrollTick++;
			return scrollOffset;
		}

		int lines = 0;
		int cardWidth = width - 5 * 2;
		for (int i = 0; i < attributes.length; ++i)
		{
			lines += countLines(attributes[i], cardWidth, smallFont.stringWidth("啊"));
		}

		int cardHeight = lines * fontHeight + iconSprite.getPartHeight() + 5 + 5 * 2;

		int cardY = dy + iconSprite.getPartHeight() + 5;
		if (cardY + cardHeight > 290)
		{
			cardY = 5;
			if (cardY + cardHeight <= dy)
			{
				cardY = dy - cardHeight;
			}
			else
				cardHeight = dy - cardY;
		}
		GameManager.frameRenderer.drawCornerFrame(g, dx, cardY, width, cardHeight);

		iconSprite.setPosition(dx + 5, cardY + 5);
		iconSprite.setFrame(item.iconId);
		iconSprite.render(g);
		g.setColor(item.textColor);

		UiUtil.scrollOffset = drawScrollingText(g, width - (5 + iconSprite.getPartWidth() + 5) - 5,
				dx + 5 + iconSprite.getPartWidth() + 5,
				cardY + 5 + (iconSprite.getPartHeight() - UiUtil.fontHeight) / 2,
				item.name,
				item.textColor, UiUtil.scrollOffset, true);

		int extraScroll;
		if ((extraScroll = drawTextBlocks(g, attributes, dx + 5, cardY + 5 + iconSprite.getPartHeight() + 5,
				width - 5 * 2, cardHeight - 5 * 2 - iconSprite.getPartHeight() - 5, attrColors, scrollOffset))
				> 0)
		{
			if (scrollTick >= 8)
			{
				if (++scrollOffset >= extraScroll)
				{
					scrollOffset = -(cardHeight - 5 * 2 - iconSprite.getPartHeight() - 5);
				}
			}
			else
				++scrollTick;
		}
		else
			scrollOffset = 0;

		return scrollOffset;
	}




}
