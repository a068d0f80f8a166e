/*
 * Shows a loading screen with a random tip and a progress bar while a worker thread calls load on
 * MainCanvas.nextScreen once per step. The first tick after progress is zeroed sets progress to 1
 * and starts the thread with 10 steps. The thread advances the shared static progress counter, and
 * tick then counts two more frames before leaving the screen. reset zeroes the counters and picks
 * a new tip for the next use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen implements Scene {
	
	private String tips[] = {
							"挑战BOSS，将有更高的几率获得高品质装备",
							"装备的属性可以通过“注魂”、“附魔”来提升",
							"挑战之前请先存档。",
							"每个BOSS都有自己的弱点",
							"合理运用技能是取胜的关键",
							"每个BOSS会掉落不同的装备",
							"挑战BOSS需要不同的物品，注意收集"
							};
	/**
	 * Starting tip is chosen at random; reset later picks a new one with nextRandom(7), which
	 * matches the seven tips.
	 */
	private int tipIndex = UiUtil.randomInRange(0, tips.length - 1);
	
	/**
	 * Static and shared: the worker thread writes progress, while tick and renderProgress read it
	 * on the canvas side.
	 */
	public static int progress, total;
	
	private boolean loading;
	
	public LoadingScreen() {
	}

	/**
	 * Releases the previous screen and requests garbage collection before loading; when subState
	 * is 1, progress is zeroed so the next tick starts a fresh load.
	 */
	public final boolean load(int step) {
		MainCanvas.initScreen();
		if (MainCanvas.previousScreen != null) {
			MainCanvas.previousScreen.reset();
		}
		MainCanvas.previousScreen = null;
		System.gc();
		switch (MainCanvas.subState) {
			case 1:
				progress = 0;
				break;
		}
		return true;
	}
	
	public final void startLoading(int stepCount) {
		total = stepCount;
		new Thread() {
			public final void run() {
				// Steps run in order from the current progress up to total-1; after tick sets
				// progress to 1, nextScreen.load receives 1 through 9.
				while(progress < total) {
					MainCanvas.nextScreen.load(progress);
					++progress;
				}
				loading = false;
			}
		}.start();
	}

	public final void tick() {
		// Progress 0 marks an idle loader, so setting it to 1 first keeps later ticks from
		// starting a second thread.
		if (progress == 0) {
			progress = 1;
			loading = true;
			startLoading(10);
		}else if(!loading) {
			// Once the thread clears loading, progress goes from 10 to 11 (total+1) and then the
			// screen is left, so the full bar shows for about one more frame.
			if(progress < total + 1) {
				++progress;
			} else {
				MainCanvas.leaveScreen();
				reset();
			}
		}
	}
	
	private final void renderProgress(Graphics g) {
		if (total > 0) {
			int width = 0;
			// With 5 of 10 steps the bar is 240*5/10 = 120 px; at progress 11 it would be 264, so
			// it is capped at the 240 px screen width.
			if ((width = 240 * progress / total) > 240) {
				width = 240;
			}
			g.setColor(12713937);
			g.fillRect(0, 290, width, 3);
			g.setColor(605727);
			g.fillRect(width, 290, 240 - width, 3);
			g.setColor(12713937);
			g.drawString("加载中...", (240 - g.getFont().stringWidth("记载中...")) >> 1, 270, 0);
		}
	}
	
	public final void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		renderProgress(g);
		UiUtil.drawMarkedText(g, tips[tipIndex], 10, 50, 230, 320, 0x00ffffff, 1, 0);
	}

	public final void reset() {
		tipIndex = UiUtil.nextRandom(7);
		loading = false;
		// With total at 0, renderProgress draws no bar until loading starts again.
		progress = total = 0;
	}

	public final boolean onKeyPressed(int action) {
		return false;
	}

	public final boolean onKeyHeld(int action) {
		return false;
	}

}
