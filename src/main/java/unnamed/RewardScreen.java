/*
 * Shows a reward popup and pays it out; showRewards must run first. It stores items and money,
 * disables keys, centres a 160 by 200 frame and builds the PagedList panel below the title, saving
 * and replacing the left soft label when items exist. paint and handleKey go through that panel.
 * dispose credits items and money to the player data, while exp reaches only the panel. exit drops
 * the panel, restores any saved label and re-enables keys.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RewardScreen extends Component
{
	private PagedList panel;
	private int x2;
	private int y2;
	private int width2;
	private int height2;
	public String title;
	private Item[] items;
	private int money;
	/**
	 * -2 means no soft label was saved, so exit leaves the label alone.
	 */
	public int savedState;

	public RewardScreen()
	{
		this.savedState = -2;
	}

	public final void paint(final Graphics graphics)
	{
		GameManager.frameRenderer.drawFrame(graphics, this.x2, this.y2, this.width2, this.height2);
		graphics.setColor(4625719);
		graphics.drawString("\u6309\u4e2d\u952e\u7ee7\u7eed",
				this.x2 + (this.width2 - UiUtil.smallFont.stringWidth("\u6309\u4e2d\u952e\u9886\u53d6") >> 1),
				this.y2 + this.height2 - UiUtil.fontHeight - 5,
				0);
		graphics.setColor(8707311);
		graphics.drawString(this.title, this.x2 + (this.width2 - UiUtil.smallFont.stringWidth(this.title) >> 1), this.y2 + 5, 0);
		this.panel.paint(graphics);
	}

	public final int handleKey(final int n)
	{
		return this.panel.handleKey(n);
	}

	public final void dispose()
	{
		if (this.items != null)
		{
			for (int i = 0; i < this.items.length; ++i)
			{
				GameManager.getPlayerData().addItem(this.items[i], this.items[i].count);
			}
		}
		GameManager.getPlayerData().addPoints(this.money);
	}

	public final void showRewards(final Item[] items, final int money, final int exp)
	{
		this.items = items;
		this.money = money;
		MainCanvas.setKeysEnabled(false);
		this.width2 = 160;
		this.height2 = 200;
		// Subtraction binds before the shift: (240 - 160) >> 1 = 40 and (320 - 200) >> 1 = 60.
		this.x2 = 240 - this.width2 >> 1;
		this.y2 = 320 - this.height2 >> 1;
		(this.panel = new PagedList()).setBounds(this.x2 + 5, this.y2 + 10 + UiUtil.fontHeight, this.width2 - 10, this.height2 - 2 * UiUtil.fontHeight - 20);
		this.panel.setItems(items, money, exp, StageScene.uiSprites, StageScene.iconSprite);
		if (this.items != null)
		{
			this.savedState = GameManager.leftSoftLabel;
			GameManager.setLeftSoftLabel(4);
		}
	}

	public final void exit()
	{
		this.panel = null;
		if (this.savedState != -2)
		{
			GameManager.setLeftSoftLabel(this.savedState);
		}
		MainCanvas.setKeysEnabled(true);
	}
}
