/*
 * A three-slot save and load menu. setMode reads slot names from SaveStore and relabels slots 1
 * and 2 from GameManager.stats. paint draws framed rows with the cursor row highlighted. handleKey
 * moves the cursor; in mode 0 it saves to the selected slot, and otherwise it loads the selected
 * slot and moves on to the title flow or the main menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Dialog implements KeyHandler {
	public String[] slotNames;
	public int mode;
	private GameManager gameState;
	private EventListener listener;
	private int cursor;

	private int x;
	private int y;
	private int width;
	private int height;

	private boolean fromTitle;

	/**
	 * This constructor leaves gameState null and marks fromTitle, so loading goes through
	 * MainCanvas.setState(2) rather than gameState.enterMap.
	 */
	public Dialog() {
		this.fromTitle = true;
	}

	public Dialog(GameManager gameState, EventListener listener, int x, int y,
			int w, int h) {
		this.gameState = gameState;
		this.listener = listener;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;

	}

	public Dialog(GameManager gameState, int x, int y, int w, int h) {
		this.gameState = gameState;
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;

	}

	public final void setMode(int mode) {
		this.mode = mode;
		this.slotNames = SaveStore.loadSaveNames();
		this.refreshSlots();
	}

	private void refreshSlots() {
		// Slot 0 is never relabelled. Slots 1 and 2 are forced open when defaults are in use or
		// the game is paused.
		for (int i = 1; i < 3; i++) {
			if (GameManager.useDefaults || GameManager.paused)
				GameManager.stats[i] = 1;
			// Slots with stats of zero or less get the locked label. An opened slot that still
			// carries the locked label is turned into the empty-slot label.
			if (GameManager.stats[i] <= 0)
				this.slotNames[i] = "尚未开启";
			else if (this.slotNames[i].equals("尚未开启"))
				this.slotNames[i] = "没有存档";
		}
	}

	public final void paint(Graphics g) {
		g.setFont(UiUtil.smallFont);
		int bw = 10;
		int spacing = UiUtil.fontHeight + bw + 5;
		int startX = this.x + bw;
		// The block of rows is centred vertically. Each row is spacing tall and rows are
		// spacing+20 apart, so three rows need 3*spacing+40. For example, if fontHeight were 16,
		// then spacing would be 31, and with a height of 200 startY would be y+33.
		int startY = this.y + (this.height - 3 * spacing - 40) / 2;
		for (int i = 0; i < this.slotNames.length; i++) {

			GameManager.frameRenderer.drawCornerFrame(g, startX, startY + i
					* (spacing + 20), this.width - bw * 2, spacing);

			if (i == this.cursor)
				g.setColor(15851107);
			else
				g.setColor(0xFFFFFF);
			// This centres the text across the full width. bw is subtracted because startX already
			// includes it.
			int offsetX = (this.width - UiUtil.smallFont
					.stringWidth(this.slotNames[i])) / 2;
			g.drawString(this.slotNames[i], startX + offsetX - bw, startY + i
					* (spacing + 20) + 10, 0);
		}
	}

	/**
	 * After release, setMode must run again before paint or handleKey, since both read slotNames.
	 */
	public final void release() {

		this.slotNames = null;
		System.gc();
	}

	public final int handleKey(int keyCode) {
		switch (keyCode) {
		case 13:
			// Moving up wraps around: a cursor at 0 becomes 3, and (3-1)%3 gives 2. Moving down
			// wraps from 2 back to 0.
			if (this.cursor == 0)
				this.cursor = 3;
			this.cursor = (this.cursor - 1) % 3;
			break;
		case 14:
			this.cursor = (this.cursor + 1) % 3;
			break;

		case 18:
			// Key 18 returns 1. Every other handled key falls through to return -1.
			return 1;
		case 17:
		case 19:
			if (this.mode == 0) {
				// Choosing a locked slot while saving opens the unlock screen with scores[4]
				// instead of saving.
				if (!GameManager.useDefaults && !GameManager.paused
						&& this.slotNames[this.cursor].equals("尚未开启")) {
					MainCanvas.switchScreen(this, 4,
							GameManager.scores[4]);
					break;
				}
				this.gameState.saveGame(this.cursor);
				// The saved slot is named with the current date and time, and the names are
				// written back so later loads see them.
				this.slotNames[this.cursor] = UiUtil.currentDateTime();
				SaveStore.saveSaveNames(this.slotNames);
				if (this.listener != null)
					this.listener.runCommand(new String[] { "保存成功" } , (byte)1);
				break;
			}
			// Empty or locked slots cannot be loaded, so the key is ignored and the dialog stays
			// put.
			if ((this.slotNames[this.cursor].equals("没有存档"))
					|| (this.slotNames[this.cursor].equals("尚未开启"))){
				break;}
			else {
				GameManager.loadPending = true;
				GameManager.saveSlot = this.cursor;
				if (this.fromTitle){
					MainCanvas.subState = 1;
					MainCanvas.setState(2);
				}else
					this.gameState.enterMap();
				break;
			}
		}
		return -1;
	}

	/**
	 * Slots 1 and 2 are opened unconditionally, then the labels are refreshed to match.
	 */
	public final void onItemBought(int mode) {
		GameManager.stats[1] = 1;
		GameManager.stats[2] = 1;
		this.refreshSlots();
	}

	public final void goBack() {
	}

}
