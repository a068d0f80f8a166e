/*
 * Shows a paid SMS prompt for one purchasable item, sends the SMS and grants the item's effect
 * once enough messages have gone through. Everything runs on the `state` field: 0 shows the price
 * text, -2 waits for the sender, -1 and -3 show failure or success for one second, and -4 shows a
 * reward popup. The order is: `loadItem` prepares counts, text and the `SmsSender`; one key press
 * sends; `tick` polls the sender; the sender calls back into `purchase`; `tick` then moves on to
 * the popup or back to the prompt. Purchase counts live in the static `GameManager.scores` and
 * `GameManager.timers` arrays, so they outlive this scene.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PurchaseDialog implements Scene, EventListener
{
	public final boolean load(int p)
	{
		return true;
	}

	/**
	 * While the reward popup is open in state -4, every key goes to the popup and the method
	 * returns true; otherwise keys act only in state 0 and the method returns false.
	 */
	public final boolean onKeyPressed(int p)
	{
		if(popupOpen && state == -4)
		{
			popup.onKeyPressed(p);
			return true;
		}

		if (state == 0)
		{
			switch (p)
			{
			case 18:
				tracker.goBack();
				exitScreen();
				break;
			case 17:
				// Sending is only allowed once the text is scrolled so its last line is in view,
				// the same test `render` uses to show the 发送 label; keys stay disabled until
				// `tick` turns them back on.
				if(this.scrollOffset + this.viewHeight >= this.contentHeight)
				{
					MainCanvas.setKeysEnabled(false);
					MainCanvas.setKeyPressEnabled(false);

					sender.send(itemId);
					// State -2 makes `tick` call `sender.flushResult()` on every frame until
					// `purchase` is called back.
					state = -2;
				}
				break;
			case 15:
				if(maxPage > 1)
				{
					// Paging back wraps from 1 to 10 whatever `maxPage` is.
					if (--page < 1)
					{
						page = 10;
					}
					refreshPage(true);
				}
				break;
			case 16:
				if(maxPage > 1)
				{
					// A `maxPage` of 100 makes pages cycle from 1 to 10; otherwise the page only
					// grows while page plus purchases made is below `maxPage`, e.g. maxPage 5 with
					// 2 purchases stops at page 3.
					if(maxPage == 100)
					{
						if (++page > 10)
						{
							page = 1;
						}
						refreshPage(true);
					}
					else if (this.page + GameManager.timers[itemId] < maxPage)
					{
						page++;
						refreshPage(true);
					}
				}
				break;
			case 13:
				// `contentHeight` is greater than 0 only after `paintLines` has measured text;
				// each scroll step is one font line.
				if(this.contentHeight > 0 && this.scrollOffset - UiUtil.fontHeight >= 0)
				{
					this.scrollOffset -= UiUtil.fontHeight;
				}
				break;
			case 14:
				if(this.contentHeight > 0 && this.scrollOffset + this.viewHeight < this.contentHeight)
				{
					this.scrollOffset += UiUtil.fontHeight;
				}
				break;
			}
		}
		return false;
	}

	public final boolean onKeyHeld(int btn)
	{
		return false;
	}

	private SmsSender sender;

	// 短信发送结果回调，-1 表示发送失败
	public final void purchase(int result)
	{
		switch (result)
		{
		case -1:
			state = -1;
			break;
		default:
			state = -3;
			GameManager.scores[result]++;
			recalcTotal();
			if (this.sentCount >= this.totalCount)
			{
				GameManager.timers[result]++;
				tracker.onItemBought(result);
				applyReward(result);
				// Any item but index 0 also saves the game to slot 0 and writes the current date
				// and time into the first save-name record.
				if (result != 0)
				{
					game.saveGame(0);
					UiUtil.currentDateTime();
					String[] record = SaveStore.loadSaveNames();
					record[0] = UiUtil.currentDateTime();
					SaveStore.saveSaveNames(record);
				}
			}
			// Settings are saved on every success, so message counts persist even before the
			// reward is granted.
			GameManager.saveSettings();
			break;
		}
		// Starts the one-second display delay that `tick` waits for in states -1 and -3.
		this.lastTickTime = System.currentTimeMillis();
		MainCanvas.setUpdateEnabled(true);
	}

	/**
	 * After more than 1000 ms in state -1 or -3, a success with all messages sent builds the
	 * reward text and moves to -4; anything else, including a failure, goes back to state 0 with
	 * the scroll reset and the page rebuilt. Either way input is enabled again.
	 */
	public final void tick()
	{
		switch (state)
		{
		case -3:
		case -1:
			if(System.currentTimeMillis() - this.lastTickTime > 1000)
			{
				this.lastTickTime = System.currentTimeMillis();

				if(this.sentCount >= this.totalCount)
				{
					sendDone = true;
				}
				
				// `sendDone` stays set until the -4 branch or `reset` clears it.
				if (sendDone && state == -3)
				{
					collectExtraRewards();//领取额外奖励

					state = -4;
					sendDone = false;
				}
				else
				{
					state = 0;

					this.scrollOffset = 0;
					refreshPage(true);
				}

				MainCanvas.setKeyPressEnabled(true);
				MainCanvas.setKeysEnabled(true);
			}
			break;
		case -2:
			sender.flushResult();
			break;
		}
	}

	/**
	 * Input is turned off before the scene is reset and the previous screen comes back.
	 */
	private void exitScreen()
	{
		MainCanvas.setInputEnabled(false);
		this.reset();
		MainCanvas.restoreScreen();
	}

	/**
	 * Drops the text lines and clears the static `active` flag along with the state.
	 */
	public void reset()
	{
		this.state = 0;
		this.lines = null;
		this.sendDone = false;
		PurchaseDialog.active = false;
	}

	public final void render(Graphics g)
	{
		GameManager.frameRenderer.drawFrame(g, 0, 0, 240, 320);
		g.setColor(0xffffff);
		String text;
		switch (state)
		{
		case 0:
		case -4:
			g.setColor(0xffffff);
			text = "资费提示";
			// Centres the title, e.g. a width of 80 gives x = (240 - 80) >> 1 = 80.
			int x = (240 - g.getFont().stringWidth(text)) >> 1;

			int bottomScreenLimit = 310 - g.getFont().getHeight();
			g.drawString(text, x, 5, 0);

			// The purchase-count banner is drawn only for items that `isBulkItem` accepts and that
			// have more than one page.
			if (this.maxPage > 1 && isBulkItem(this.itemId))
			{
				switch (this.itemId)
				{
				case 5:
					text = "已购买金钱" + GameManager.timers[this.itemId] + "次，拥有金钱" + GameManager.getPlayerData().points + "。";
					break;
				case 6:
					text = "已购买" + GameManager.timers[this.itemId]
							+ "次，拥有" + GameManager.defaultLevel
							+ "倍经验";
					break;
				case 7:
					text = "已购买" + GameManager.timers[this.itemId]
							+ "次，拥有" + GameManager.defaultLevel
							+ "倍金钱掉落";
					break;
				case 8:
					text = "已购买" + GameManager.timers[this.itemId]
							+ "次，拥有" + GameManager.defaultLevel
							+ "倍装备掉落";
					break;
				} 
				this.textScroll = UiUtil.drawScrollingText(g, 240 - UiUtil.cjkCharWidth*4-20, UiUtil.cjkCharWidth*2+10, bottomScreenLimit, text,
									 UiUtil.colorRed, this.textScroll, false);
			}

			this.paintLines(g, this.lines, this.lineColors);

			if (state == 0)
			{
				// With `false`, the page is rebuilt only while `lines` still holds the
				// single-entry array set by `loadItem`, so the first frame expands it to the full
				// text.
				this.refreshPage(false);
				if(this.scrollOffset + this.viewHeight >= this.contentHeight)
				g.drawString("发送", 5, 310, Graphics.BOTTOM | Graphics.LEFT);

				g.drawString("返回", 235, 310, Graphics.BOTTOM | Graphics.RIGHT);
			}
			break;
		case -1:
			this.paintLines(g, new String[]{"发送失败！请重试。。。"}, new int[]{0xffffff});
			break;
		case -2:
			this.paintLines(g, new String[]{"正在发送中，请稍后。。。。"}, new int[]{0xffffff});
			break;
		case -3:
			this.paintLines(g, new String[]{"发送成功！正在返回请稍后。。。"}, new int[]{0xffffff});
			break;
		}
		if(popupOpen && state == -4)
		{
			popup.render(g);
		}
	}

	/**
	 * Lays the page out as the header first, any reward lines next, then the price line, the
	 * progress line, and `GameConfig.smsMsg` last. With no rewards that makes 4 lines; with 2
	 * reward strings it makes 6: header, two rewards, price, progress, message.
	 */
	private void refreshPage(boolean reset)
	{
		if (this.lines.length == 1 || reset)// 仅当初次进入/按键浏览时刷新。
		{
			String[] arr = getRewards(this.itemId, this.page);
			String[] $lines;
			int[] $lineColors;
			if (arr != null)//特殊奖励。
			{
				$lines = new String[1 + arr.length + 3];
				$lineColors = new int[1 + arr.length + 3];
				for (int i = 0; i < arr.length; i ++)
				{
					$lines[i + 1] = arr[i];
					$lineColors[i+1] = UiUtil.colorRed;
				}
			}
			else
			{
				$lines = new String[4];
				$lineColors = new int[4];
			}

			$lines[0] = this.headerText;//提示引导语。
			$lineColors[0] = 0xffffff;
			$lines[$lines.length - 1] = GameConfig.smsMsg;
			$lineColors[$lines.length - 1] = 0xffffff;
			$lines[$lines.length - 2] = "已成功发送" + this.sentCount + "条，" + "还需发送" + (this.totalCount - this.sentCount) + "条。";
			$lineColors[$lines.length - 2] = 0xffffff;
			// Total price is `unitPrice` times `totalCount`, e.g. 2 per message times 3 messages
			// shows 6 元.
			$lines[$lines.length - 3] = "本次购买需支付信息费" + this.unitPrice * this.totalCount + "元，需发送" + this.totalCount + "条短信，" + this.unitPrice + "元/条（不含通信费），是否购买？";
			$lineColors[$lines.length - 3] = 0xffcc00;

			this.lines = null;
			this.lines = $lines;
			this.lineColors = null;
			this.lineColors = $lineColors;
		}
	}

	/**
	 * Maps an item index to its effect and opens a popup with a level-7 stage through
	 * `runCommand`; an unlisted index returns with no popup.
	 */
	private final void applyReward(int idx)
	{
		switch (idx)
		{
		case 1:
		case 2:
		case 3:
		runCommand(new String[]
		{
			"功能购买成功，谢谢支持！（重新开始游戏不再重复收取。）"
		},
		(byte) 7);
		// An empty `message` makes `collectExtraRewards` show an empty first line, while null
		// keeps the header; the cases that do not set it keep whatever value came before.
		this.message = "";
		break;
		case 10:
		GameManager.itemsUnlocked = true;

		runCommand(new String[]
		{
			"提示：开通成功！"
		},
		(byte) 7);
		break;
		case 11:
		GameManager.playerLevel += 5;
		
		runCommand(new String[]
		{
			"提示：共有消除装备等级限制" + GameManager.playerLevel + "机会。"
		},
		(byte) 7);
		break;
		case 5:
		GameManager.getPlayerData().addPoints(50000);
		runCommand(new String[]
		{
			"购买成功，已保存到第一个记录存储，谢谢支持！"
		},
		(byte) 7);
		this.message = "已获得金钱5万";
		break;

		case 6:
		GameManager.autoSave = true;
		runCommand(new String[]
		{
			"功能购买成功，谢谢支持！（重新开始游戏不再重复收取。）"
		},
		(byte) 7);
		this.message = "";
		break;

		case 7:
		Role.maxLevel = 60;
		runCommand(new String[]
		{
			"提示：开通成功！等级上限为：" + Role.maxLevel + "。"
		},
		(byte) 7);
		break;
		case 8:
		GameManager.defaultLevel *= 2;
		runCommand(new String[]
		{
			"提示：获得" + GameManager.maxSlots + "倍掉物率。"
		},
		(byte) 7);
		break;
		case 9:
		GameManager.defaultSlot *= 2;
		runCommand(new String[]
		{
			"提示：获得" + GameManager.defaultSlot + "倍金钱掉率。"
		},
		(byte) 7);
		break;
		case 0:
		runCommand(new String[]
		{
			"购买成功，请及时存档，谢谢支持！"
		},
		(byte) 7);
		this.message = "所有角色已经原地满状态复活。";
		break;
		default:
		return;
		}
	}

	private String[] lines = new String[]    //每行显示的文字
	{
		null
	};
	private int[] lineColors = new int[]    //每行的文字颜色
	{
		0
	};
	private String address;
	/**
	 * Reads row `itemId` of note.txt, where column 1 is the header, 2 and 3 build the SMS text, 4
	 * is `maxPage`, and an optional column 5 letter A–D picks the header colour. Items 1 to 3 use
	 * `GameConfig.needCount` as the message count and all others use `GameConfig.sendTimes`.
	 */
	public void loadItem(int itemIdx, int scores)    //读取短信索引
	{
		itemId = itemIdx;    //加载短信计费后所要执行的内容的索引

		String[] rs=ConfigReader.open("/res/data/note.txt").getRow(itemId+"" );//获得购买内容等信息

		if(itemId>0 && itemId <4)
		{
			totalCount = GameConfig.needCount;
		}
		else
		{
			totalCount = GameConfig.sendTimes;
		}
		unitPrice = GameConfig.price;
		headerText = rs[1];

		lines[0] = headerText;
		
		if(rs.length > 5)
		{
		if (rs[5].equals("A"))
			{
				lineColors[0]=UiUtil.colorWhite;
			}
			else if (rs[5].equals("B"))
			{
				lineColors[0]=UiUtil.colorRed;
			}
			else if (rs[5].equals("C"))
			{
				lineColors[0]=UiUtil.colorGreen;
			}
			else if (rs[5].equals("D"))
			{
				lineColors[0]=UiUtil.colorOrange;
			}
		}
		// `Integer.parseInt` throws NumberFormatException if column 4 is not a whole number.
		maxPage=Integer.parseInt(rs[4]);
					this.page = 1;

		Runtime.getRuntime().gc();
		sender = new SmsSender(this);

		sender.message = GameConfig.buildSmsCommand((byte)Integer.parseInt(rs[2]),rs[3]);

		sender.address=GameConfig.smsPhoneNum;//加载短信发送号码。

		// Carries over messages already sent in the current round, e.g. 7 sent with a total of 3
		// gives 1; a `totalCount` of 0 throws ArithmeticException.
		sentCount = scores%this.totalCount;

		MainCanvas.setInputEnabled(true);

	}

	private int itemId; //读取短信计费后所要执行的内容的 索引

	private final boolean isBulkItem(int itemIdx)
	{
		switch (itemIdx)
		{
		case 5:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Items 6–9 count as unlocked after one purchase recorded in `timers`, item 10 follows
	 * `GameManager.itemsUnlocked`, and every other index returns false.
	 */
	public static final boolean isUnlocked(int itemIdx)
	{
		switch (itemIdx)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			if (GameManager.timers[itemIdx] >= 1)
			{
				return true;
			}
			break;
		case 10:
			return GameManager.itemsUnlocked;
		case 11:
			break;
		case 5:
			break;
		}
		return false;
	}

	/**
	 * Money spent is all message counts times the unit price, e.g. scores {1, 2, 0} at price 2
	 * gives 6.
	 */
	public static final void recalcTotal()
	{
		int send = 0;
		for (int i = 0; i < GameManager.scores.length; i++)
		{
			send += GameManager.scores[i];
		}
		GameManager.coinCount = send * GameConfig.price;
	}

	private String message;
	private String headerText;
	public int unitPrice;

	public int textScroll = 0;
	public int scrollOffset=0,contentHeight=0,viewHeight;

	/**
	 * Closes any popup first. Leaving state -4, a bulk item still under `maxPage` purchases (or
	 * with `maxPage` 100) starts a new round from zero sent messages; every other item leaves the
	 * screen.
	 */
	public final void onShow()
	{
		onHide();
		switch (this.state)
		{
		case -4:
			if (isBulkItem(this.itemId) && (GameManager.timers[this.itemId] < this.maxPage || maxPage == 100))
			{
				state = 0;
				sentCount = 0;
				this.refreshPage(true);
			}
			else
			{
				exitScreen();
			}

			break;
		}

	}

	public final void onHide()
	{
		if(popup != null)
		{
			popup.reset();
		}
		this.popupOpen = false;
	}

	//奖励列表。
	public String[] getRewards(int itemIdx, int repeats)
	{
		return null;
	}

	private Image arrowImage;
	public int frameCounter;

	public final void onPress(int x, int y)
	{

	}

	private long lastTickTime;//最后一次状态更新时间

	//支付相关
	public int sentCount = 0;   //已发送信息数
	public int totalCount = 0;//总需发送次数
	private int page;
	private int maxPage;

	/**
	 * Caps the repeat count at 10 before it looks up rewards. A reward array of length n gives n +
	 * 1 lines: the first line, a heading, then `arr[1]` onward, because `arr[0]` is skipped.
	 */
	private void collectExtraRewards()
	{
		int repeatTimes=GameManager.timers[this.itemId] > 10?10:GameManager.timers[this.itemId];

		int newSize;
		String[] newLines;

		int[] newColor;
		String[] arr = getRewards(this.itemId, repeatTimes);
		if (arr != null)
		{
			newSize=2 + arr.length - 1;
			newLines = new String[newSize];
			newColor = new int[newSize];
			if (this.maxPage > 1 && isBulkItem(this.itemId))
			{
				newLines[1]="另外已获得“购买" + repeatTimes + "次" + 
						(GameManager.timers[this.itemId] >= 10?"(及以上)":"") + "”的奖励如下：";
			}
			else{
				newLines[1]="另外已获得奖励如下：";
			}
			newColor[1]=UiUtil.colorRed;

			for (int i = 1; i < arr.length; i ++)
			{
				newLines[i + 1]=arr[i];
				newColor[i+1]=UiUtil.colorRed;
			}

		}
		else
		{
			newSize=1;
			newLines = new String[newSize];
			newColor = new int[newSize];
		}

		// A null `message` keeps the current first line and its colour.
		newLines[0] = message == null ? this.lines[0] : this.message;
		newColor[0] = message == null ? this.lineColors[0] : 0xffcc00;

		this.lines = null;//释放资源
		this.lines = newLines;
		this.lineColors=null;//释放资源
		this.lineColors=newColor;
	}
	private boolean sendDone;

	private int state;

	private void paintLines(Graphics g, String[] arr, final int[] arr2)
	{
		// With a 16-pixel font, the view is 320 - 30 - 32 - 20 = 238 pixels high and the text
		// starts at y = 26.
		viewHeight = 320 - 30 - 2*g.getFont().getHeight() - 20;
		int offY = g.getFont().getHeight() + 10;
		contentHeight = UiUtil.drawTextBlocks(g, arr, 10, offY, 220, viewHeight, arr2, this.scrollOffset);

		if(contentHeight > 0)
		{
			if(this.scrollOffset + this.viewHeight < this.contentHeight)
			{
				// Each arrow frame is a quarter of the image's width, and the frame index
				// alternates every five paints because it tests `frameCounter % 10 < 5`.
				UiUtil.drawImageVariant(g, this.arrowImage, 110, offY + viewHeight + 5, (this.arrowImage.getWidth()>>2), this.arrowImage.getHeight(), frameCounter % 10 < 5?2:3, 1);
			}
			if(this.scrollOffset - UiUtil.fontHeight >= 0)
			{
				UiUtil.drawImageVariant(g, this.arrowImage, 130, offY + viewHeight + 5, (this.arrowImage.getWidth()>>2), this.arrowImage.getHeight(), frameCounter % 10 < 5?0:1, 1);
			}
			frameCounter ++;
		}
		else
		{
			// With nothing measured, the scroll goes back to the top.
			this.scrollOffset = 0;
		}
	}

	public PurchaseDialog(GameManager MIDlet)
	{
		// `StageScene.uiImages` must be loaded before this constructor runs, because the arrow
		// image is taken from it here.
		this.arrowImage = StageScene.uiImages[9];
		this.game=MIDlet;
	}

	public boolean popupOpen = false;

	public DialogPanel popup;

	/**
	 * `popupOpen` gates both key routing and popup drawing in state -4, and `menu` links the popup
	 * back to this scene.
	 */
	public void openPopup(NpcConfig stage)
	{
		popup = new DialogPanel();
		popup.setStage(stage);
		popup.menu = this;
		popupOpen = true;
	}
	
	public final void runCommand(final String[] lines, final byte level)
	{
		NpcConfig stage=new NpcConfig();
		stage.labels=lines;
		stage.level=level;

		openPopup(stage);
	}
	
	private GameManager game;
	public KeyHandler tracker;

	public static boolean active;
	
}
