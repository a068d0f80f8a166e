/*
 * Vertical scrollbar drawn from three images shared by all instances, taken from
 * StageScene.uiImages on first construction. setLayout must run before setValue or paint. It fixes
 * the track height, thumb column and tile count, and setValue turns a number against maxValue into
 * the thumb's offset down the track.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scrollbar extends Component {
	private int trackHeight;
	private int thumbOffset;
	private int tileCount;
	private static Image thumbImage;
	private static Image trackImage;
	private static Image endImage;
	private int thumbX;
	private int trackY;
	public int maxValue;

	public Scrollbar() {
		if (endImage == null) {
			endImage = StageScene.uiImages[10];
			thumbImage = StageScene.uiImages[11];
			trackImage = StageScene.uiImages[12];
		}

		width = endImage.getWidth();
	}

	public final void setLayout(int x, int y, int height) {
		this.x = x;
		this.y = y;
		// The end image's height is split between the caps above and below the track, so trackY
		// starts half of it below y.
		trackHeight = height - endImage.getHeight();
		thumbX = x
				- ((trackImage.getWidth() - thumbImage.getWidth()) >> 1)
				- thumbImage.getWidth() - endImage.getWidth() / 2;
		trackY = y + endImage.getHeight() / 2;

		// One extra tile beyond the ceiling covers any remainder, and the clip in paintTrack trims
		// the excess.
		tileCount = UiUtil.ceilDiv(trackHeight, trackImage.getHeight()) + 1;
	}

	/**
	 * Integer percentage of maxValue times the free travel: 3 of 10 on a 100-pixel track with a
	 * 20-pixel thumb gives 30 * 80 / 100 = 24. A maxValue of 0 throws ArithmeticException.
	 */
	public final void setValue(final int number) {
		thumbOffset = number * 100 / maxValue
		* (trackHeight - thumbImage.getHeight()) / 100;
		// A positive number that rounds to 0 still moves the thumb one pixel off the top.
		if (thumbOffset <= 0 && number > 0) {
			thumbOffset = 1;
		}
	}

	private final void paintTrack(final Graphics graphics, int unused) {
		graphics.setClip(x - trackImage.getWidth() - endImage.getWidth() / 2, trackY, trackImage.getWidth(), trackHeight);
		for (int i = 0; i < tileCount; ++i) {
			graphics.drawImage(trackImage, x - trackImage.getWidth() - endImage.getWidth() / 2, trackY + trackImage.getHeight() * i, 20);
		}

		UiUtil.resetClip(graphics);
		// Both caps come from halves of endImage; only the variant argument differs.
		UiUtil.drawImageVariant(graphics, endImage, x - endImage.getWidth(), trackY - endImage.getHeight() / 2, endImage.getWidth(), endImage.getHeight() >> 1, 0, 0);
		UiUtil.drawImageVariant(graphics, endImage, x - endImage.getWidth(), trackY + trackHeight, endImage.getWidth(), endImage.getHeight() >> 1, 1, 0);
		graphics.drawImage(thumbImage, thumbX, trackY + thumbOffset, 20);
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(final boolean b) {
		visible = b;
	}

	public final void paint(final Graphics graphics) {
		if (visible) {
			paintTrack(graphics, 0);
		}
	}
}
