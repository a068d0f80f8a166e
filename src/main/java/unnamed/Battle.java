/*
 * Runs one battle scene. load prepares it in steps keyed by cmdId: 1 creates the BattleNavigator,
 * 2 runs its two phases, 3 builds the sprite layer, 4 sets the background and 5 loads resources; 6
 * or any unknown value reports completion. The navigator owns the fighters and the turn logic.
 * This class routes keys to the open dialog, then the level-up panel, then the fighters, then the
 * BattleScreen. It draws floating numbers and hit effects queued by showNumber, addFloatNumberAt
 * and addEffect. setReward starts a step counter that walks party members through experience
 * messages before the item reward dialog, after which done sends the player back to the map.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle implements Scene, EventListener, KeyHandler, GameListener {
	public GameManager game;

	public BattleScreen battleScreen;

	/**
	 * Mode 0 draws the scene and advances the navigator each frame. Mode 1 draws the BattleScreen
	 * and forwards unclaimed keys to it. Mode 2 makes the next tick leave the battle.
	 */
	public int mode = 1;
	public static int[] savedPosition;

	public static final int[] columnX = {60, 180};
	public static final int[] positions = { 145, 190, 235 };

	public SpriteLayer spriteLayer;
	private static Buff[] buffData;
	private static SpecialData[] specialData;
	/**
	 * Two parallel rows, monster ids in row 0 and levels in row 1, filled by spawn and cleared by
	 * clearState and reset.
	 */
	public static int[][] spawnPlan;
	public static String scriptName;
	public BattleNavigator navigator;
	private static Image jiangImage =
	UiUtil.loadImage("/res/fight/jiang.png");

	private static Image[] dataImages;
	private static Image[] numberImages = {
			UiUtil.loadImage("/res/fight/num.png"),
			UiUtil.loadImage("/res/fight/num1.png"),
			UiUtil.loadImage("/res/fight/num2.png"),
			UiUtil.loadImage("/res/fight/num3.png"),
			UiUtil.loadImage("/res/fight/word.png") };

	/**
	 * The first call creates two one-element rows. Later calls resize each row through resizeArray
	 * and write the new pair into the last slot, so the id and level at the same index belong
	 * together.
	 */
	public static final void spawn(int monsterId, int level) {
		if (spawnPlan == null) {
			spawnPlan = new int[][] { { monsterId }, { level } };
		} else {
			spawnPlan[0] = UiUtil.resizeArray(spawnPlan[0], 1);
			spawnPlan[1] = UiUtil.resizeArray(spawnPlan[1], 1);
			spawnPlan[0][spawnPlan[0].length - 1] = monsterId;
			spawnPlan[1][spawnPlan[1].length - 1] = level;
		}
	}

	public static final void setScriptName(final String name) {
		scriptName = name;
	}

	private Image background;
	public boolean rewarding;
	private GameCommands reward;
	/**
	 * Reward progress uses two steps per party member, even for the experience message and odd for
	 * the level-up stats. Reaching stepCount moves on to item and money rewards.
	 */
	private int step = 0;
	private int stepCount;
	private Role role;

	private boolean done;
	private boolean showLevels;
	public String[] levelTexts;

	public boolean inDialog;
	public boolean finished;
	public boolean showPanel;

	private static AnimatedSprite2 effectSprite = new AnimatedSprite2(
	"/res/fight/miao.sprite", "/res/fight/miao.png");
	private Vector effects;

	public Vector floatTexts;
	private AnimatedSprite2 floatSprite;

	public DialogPanel dialog;

	/**
	 * Action run by onShow after a dialog closes: 1 next turn, 2 leave the battle, 3 return to the
	 * map. It is reset to 0 afterwards.
	 */
	public int pendingAction;
	public int phaseCount;

	public final Fighter[] listFighters(int perspective, int relation) {
		return navigator.getUnitsForSide(perspective, relation);
	}

	public final Fighter[] pickTargets(int perspective, int relation, int slot, int mode) {
		return navigator.pickTargets(perspective, relation, slot, mode);
	}

	public final Fighter[] listLivingFighters(int perspective, int relation) {
		return navigator.getSideUnits(perspective, relation);
	}

	public Battle(GameManager game) {
		effects = new Vector();
		MainCanvas.setKeysEnabled(false);
		this.game = game;
	}

	/**
	 * The specialData check makes repeat calls return at once. This must precede load step 4,
	 * getSpecialData and findTemplate, which read these arrays.
	 */
	public static final void loadStaticData() {
		if (specialData != null) {
			return;
		}
		specialData = SpecialData.loadAll();
		buffData = DataLoader.loadBuffs();
		dataImages = new Image[] { UiUtil
		.loadImage("/res/fight/data/1.png") };
	}

	public final boolean load(int cmdId) {
		boolean result;
		switch (cmdId) {
		case 0:
			result = false;
			break;
		case 1:
			GameManager.setLeftSoftLabel(-1);
			GameManager.setRightSoftLabel(-1);
			navigator = new BattleNavigator(this);
			result = false;
			break;
		case 2:
			navigator.beginPhase((byte) 1);
			// Team power is averaged between the two phases with integer division, e.g. 350 over
			// three members gives 116.
			navigator.totalPower = navigator.totalPower
			/ GameManager.party.teamIds.length;
			navigator.beginPhase((byte) 2);
			result = false;
			break;
		case 3:
			Fighter[] fighters = navigator.fighters;
			spriteLayer = new SpriteLayer();

			for (int i = 0; i < fighters.length; ++i) {
				spriteLayer.add(fighters[i]);
			}

			setView(10, 0);
			MainCanvas.setKeysEnabled(false);
			result = false;
			break;
		case 4:
			background = dataImages[0];
			result = false;
			break;
		case 5:
			navigator.loadResources();
			result = false;
			break;
		case 6:
			result = true;
			break;
		default:
			result = true;
		}

		return result;
	}

	/**
	 * Creates the BattleScreen on first use and always forces mode 1, so a mode 0 or 2 set earlier
	 * is dropped.
	 */
	public final void setView(int mode, int param) {
		if (battleScreen == null) {
			battleScreen = new BattleScreen(this);
		}

		battleScreen.setState(mode, param);
		this.mode = 1;
	}

	/**
	 * An open dialog takes every key. The level-up panel swallows all keys and closes only on 19,
	 * advancing step. When winKeyEnabled is set, key 2 wins the battle outright.
	 */
	public final boolean onKeyPressed(int keyCode) {
		if (inDialog) {
			return dialog.onKeyPressed(keyCode);
		} else if (showLevels) {
			if (keyCode == 19) {
				showLevels = false;
				++step;
			}

			return true;
		} else {
			if (GameManager.winKeyEnabled && keyCode == 2) {
				navigator.winBattle();
				return true;
			} else {
				int i = 0;

				// Each fighter is offered the key in order, and the first that claims it ends the
				// search with false. Only when none claims it does mode 1 pass it to the
				// BattleScreen, and the fall-through still returns false.
				while (true) {
					if (i >= navigator.fighters.length) {
						switch (mode) {
						case 1:
							battleScreen.handleKey(keyCode);
						default:
							return false;
						}
					}

					if (navigator.fighters[i].handleTurnInput(keyCode)) {
						break;
					}

					++i;
				}

				return false;
			}
		}
	}

	public final boolean onKeyHeld(int keyCode) {
		return false;
	}

	private final void drawLevelUp(Graphics graphics) {
		int left = 60;
		int titleAnchor = 0;
		int anchor = 0;
		// Height fits a title row plus one row per text, each row being the font height plus 5,
		// with 10 pixels of margin. The shift applies after the subtraction, centring the box on a
		// 320-pixel screen: font height 15 and three texts give 90 and top (320-90)>>1 = 115.
		int height = (graphics.getFont().getHeight() + 5) * (levelTexts.length + 1)
		+ 10;
		int top = 320 - height >> 1;
		GameManager.frameRenderer.drawFrame(graphics, left, top, 120, height);
		graphics.setColor(16763904);
		String title = "属性上升";
		int boxWidth = 120;
		// Centring measures with smallFont inside the 120-pixel box at x 60, while row spacing
		// uses the current graphics font.
		int textWidth = UiUtil.smallFont.stringWidth(title);
		graphics.drawString(title, left + (boxWidth - textWidth) / 2, top + 5, titleAnchor);
		graphics.setColor(16777215);

		for (int i = 0; i < levelTexts.length; ++i) {
			textWidth = UiUtil.smallFont
			.stringWidth(levelTexts[i]);
			graphics.drawString(levelTexts[i], 60
			+ (boxWidth - textWidth) / 2, top + 5
			+ (graphics.getFont().getHeight() + 5)
			* (i + 1), anchor);
		}
	}

	/**
	 * Starts with the first team member. When expEach is zero, step jumps straight to stepCount so
	 * only items and money are shown.
	 */
	public final void setReward(GameCommands commands) {
		reward = commands;
		step = 0;
		rewarding = true;
		role = GameManager.party.findRole(GameManager.party.teamIds[0]);
		stepCount = GameManager.party.teamIds.length * 2;
		if (reward.expEach == 0) {
			step = stepCount;
		}
	}

	public final void tick() {
		String message;
		if (mode == 2) {
			MainCanvas.subState = 2;
			MainCanvas.setState(1);
		} else if (inDialog) {
			dialog.tick();
		} else if (done) {
			navigator.prepareUnits();
			game.returnToMap();
		} else {
			// While the level-up panel is open nothing advances here; onKeyPressed closes it.
			if (!showLevels) {
				if (!rewarding) {
					return;
				}

				// After all members, the items are copied out of the reward Vector. With no items
				// and no money the battle ends at once. Otherwise the reward dialog opens with
				// this as listener, and onDialogClosed then sets done.
				if (step >= stepCount) {
					Item[] rewardItems = null;
					if (reward.items.size() > 0) {
						rewardItems = new Item[reward.items.size()];

						for (int i = 0; i < rewardItems.length; ++i) {
							rewardItems[i] = (Item) reward.items.elementAt(i);
						}
					}

					if (rewardItems == null && reward.money <= 0) {
						rewarding = false;
						done = true;
						return;
					}

					game.dialogBox.title = "获得奖励";
					game.dialogBox.showRewards(rewardItems, reward.money, 0);
					game.gameListener = this;
					game.dialogOpen = true;
					return;
				}

				// even steps show the experience gain of one party member, odd steps its level-up stats
				if (step % 2 == 0) {
					message = "";
					int prevLevel = 0;
					// At the level cap no experience is granted, and levelTexts is cleared so the
					// odd step skips the panel. The extra hint appears only below level 60 with
					// useDefaults off.
					if (role.getLevel() >= Role.maxLevel) {
						String hint = "提示：" + role.name + "已经到达等级极限，未能获得经验。";
						if (Role.maxLevel < 60 && role.getLevel() < 60 && !GameManager.useDefaults) {
							hint = hint + "在商城内开通等级限制后才能继续升级。";
						}

						// Step 0 opens the sequence, so only it carries the victory line.
						if (step == 0) {
							this.showMessage(new String[] { "战斗胜利", hint });
						} else {
							this.showMessage(new String[] { hint });
						}
						levelTexts = null;
					} else {
						prevLevel = role.getLevel();
						if (step == 0) {
							message = message + "战斗胜利\n";
						}

						message = message + role.name + "获得经验:"
						+ String.valueOf(reward.expEach) + "\n";
						// A true result from addExp means a level was gained. Any growth log on
						// the role is appended once and then emptied so it is not shown again.
						if (role.addExp(reward.expEach)) {
							message = message + role.name + "升级到:"
							+ role.getLevel() + "级\n";
							if (role.messageLog != null) {
								message = message + role.messageLog;
							}

							role.messageLog = "";
						}

						// Counts every level crossed by this award, e.g. 9 to 11 gives 2, which
						// describeGrowth turns into panel texts.
						int levelGain = role.getLevel() - prevLevel;
						this.showMessage(UiUtil.splitNonEmpty(
										message, "\n"));
						if (levelGain > 0) {
							levelTexts = Role.describeGrowth(role, levelGain);
						} else {
							levelTexts = null;
						}
					}

					// With three members stepCount is 6, so steps 0 and 2 load members 1 and 2,
					// and step 4 keeps the last.
					if (step + 2 < stepCount) {
						role = GameManager.party.findRole(GameManager.party.teamIds[step / 2 + 1]);
					}
				} else if (levelTexts != null) {
					showLevels = true;
				} else {
					++step;
				}
			}
		}
	}

	private final void drawRoundInfo(Graphics graphics) {
		int x = 20;
		int y = 0;
		int width = 200;
		String text = "回合：" + navigator.round;
		int height = UiUtil.fontHeight + 4;
		GameManager.frameRenderer.drawCornerFrame(graphics, x, y, width, height);
		graphics.setColor(16763904);
		graphics.drawString(text, 90, y + 2, 0);
	}

	/**
	 * Mode 0 calls navigator.stepBattle between the scene and its overlays, so battle progress is
	 * tied to render frames. Round info, then the dialog or level panel, are drawn on top in every
	 * mode.
	 */
	public final void render(Graphics graphics) {
		switch (mode) {
		case 0:
			drawScene(graphics);
			navigator.stepBattle();
			drawFloatTexts(graphics);
			drawEffects(graphics);
			break;
		case 1:
			drawScene(graphics);
			drawBattleScreen(graphics);
		}

		drawRoundInfo(graphics);
		if (inDialog) {
			dialog.render(graphics);
		} else if (showLevels) {
			drawLevelUp(graphics);
		}

	}

	private final void drawBattleScreen(Graphics graphics) {
		battleScreen.paint(graphics);
	}

	private final void drawScene(Graphics graphics) {
		int i;
		// Backgrounds narrower than 240 pixels are tiled: a 100-pixel image is drawn 240/100+1 = 3
		// times, covering 0 to 300.
		if (background.getWidth() >= 240) {
			graphics.drawImage(background, 0, 0, 0);
		} else {
			for (i = 0; i < 240 / background.getWidth() + 1; ++i) {
				graphics.drawImage(background,
						i * background.getWidth(), 0, 0);
			}
		}

		// Rank 1 and rank 2 fighters get a marker from half of jiangImage, centred over the
		// sprite's first cell. The two ranks differ only in the variant argument.
		for (i = 0; i < navigator.fighters.length; ++i) {
			if (navigator.fighters[i].rank == 1) {
				UiUtil
				.drawImageVariant(graphics,
						jiangImage, navigator.fighters[i].posX
						+ navigator.fighters[i].sprite.cellWidth(0, 0)
						/ 2
						- (jiangImage.getWidth() >> 2),
						navigator.fighters[i].posY
						- jiangImage.getHeight() / 2,
						jiangImage.getWidth() >> 1, jiangImage
						.getHeight(), 1, 1);
			} else if (navigator.fighters[i].rank == 2) {
				UiUtil
				.drawImageVariant(graphics,
						jiangImage, navigator.fighters[i].posX
						+ navigator.fighters[i].sprite.cellWidth(0, 0)
						/ 2
						- (jiangImage.getWidth() >> 2),
						navigator.fighters[i].posY
						- jiangImage.getHeight() / 2,
						jiangImage.getWidth() >> 1, jiangImage
						.getHeight(), 0, 1);
			}
		}

		if (spriteLayer != null) {
			spriteLayer.drawChildren(graphics);
		}

		game.drawEffects(graphics);

		// Turn overlays come after sprites and effects so they stay on top.
		for (i = 0; i < navigator.fighters.length; ++i) {
			if (navigator.fighters[i] != null
					&& navigator.fighters[i].inTurn) {
				navigator.fighters[i].turn.render(graphics);
			}
		}

		if (showPanel && mode == 1) {
			GameManager.frameRenderer.drawTalkFrame(
					graphics, 0, 265, 240, 55);
		}

	}

	/**
	 * Queues an effect as {x, y, frame}, which drawEffects plays one frame per render.
	 */
	public final void addEffect(final int x, final int y) {
		this.effects.addElement(new int[] { x, y, 0 });
	}

	private final void drawEffects(final Graphics g) {
		if (this.effects.size() > 0) {
			for (int i = 0; i < this.effects.size(); ++i) {
				final int[] effect = (int[])this.effects.elementAt(i);
				this.effectSprite.setPosition(effect[0], effect[1]);
				this.effectSprite.setFrame(effect[2]);
				this.effectSprite.render(g);
				// Once an effect reaches the sprite's last frame it is dropped, and decrementing i
				// keeps the loop on the element that shifts into its slot.
				if (this.effectSprite.frameIndex >= this.effectSprite.getFrameCount() - 1) {
					this.effects.removeElementAt(i);
					--i;
				}
				else {
					++effect[2];
				}
			}
		}
	}

	/**
	 * Entries are {value, frame, x or fighter index, y or -1, orientation, image index}. Each
	 * advances one frame per render, but waits until the one before it reaches frame 3, so numbers
	 * appear staggered and the pass stops at a waiting entry.
	 */
	private final void drawFloatTexts(Graphics graphics) {
		if (floatTexts == null) {
			return;
		}
		for (int i = 0; i < floatTexts.size(); ++i) {
			int[] floatData = (int[]) floatTexts.elementAt(i);
			if (floatTexts.size() > 1 && i != 0) {
				int[] prevData = (int[]) floatTexts.elementAt(i - 1);
				if (prevData[1] < 3) {
					return;
				}
			}

			// When the last remaining entry finishes, the Vector itself is dropped so the next
			// render returns early. Otherwise the finished entry is removed and the pass restarts
			// on the shorter list.
			if (floatData[1] >= floatSprite.getFrameCount()) {
				if (floatTexts.size() == 1) {
					floatTexts.removeAllElements();
					floatTexts = null;
				} else {
					floatTexts.removeElement(floatData);
					this.drawFloatTexts(graphics);
				}

				return;
			}

			floatSprite.setFrame(floatData[1]);
			// A y of -1 marks an entry from addFloatNumberAt, which follows its fighter 20 pixels
			// left of the hitbox's right edge.
			if (floatData[3] == -1) {
				Fighter target = navigator.fighters[floatData[2]];
				floatSprite.setPosition(target.getHitboxRight() - 20,
						target.getY());
			} else {
				floatSprite.setPosition(floatData[2], floatData[3]);
			}

			// Image index 4 (word.png) is cut into three equal cells and the value picks the cell.
			// Lower indices pass the value as drawParam.
			if (floatData[5] > 3) {
				floatSprite.drawMode = 2;
				floatSprite.setGrid(numberImages[floatData[5]],
						numberImages[floatData[5]].getWidth() / 3,
						numberImages[floatData[5]].getHeight(),
						floatData[0]);
			} else {
				floatSprite.drawMode = 1;
				floatSprite.drawParam = floatData[0];
				floatSprite.setImage(numberImages[floatData[5]]);
			}

			floatSprite.setOrientation(floatData[4]);
			floatSprite.render(graphics);
			floatData[1] = floatData[1] + 1;
		}

	}

	public final void showNumber(int value, int x, int y, int orientation,
			int imageIndex) {
		if (floatTexts == null) {
			floatTexts = new Vector(1, 1);
		}

		if (floatSprite == null) {
			floatSprite = new AnimatedSprite2("/res/fight/number.a",
					numberImages[1], 1);
		}

		String displayed = Integer.toString(value);
		// Centres the text at an assumed 10 pixels per character, a minus sign included. Value
		// 1234 at x 100 starts at 80, and a negative start is clamped to 5.
		int startX = x - displayed.length() * 10 / 2;
		if (startX < 0) {
			startX = 5;
		}

		floatTexts.addElement(new int[] { value, 0, startX, y, orientation,
				imageIndex });
	}

	public final void addFloatNumberAt(int value, int fighterIndex, int imageIndex) {
		if (floatTexts == null) {
			floatTexts = new Vector(1, 1);
		}

		if (floatSprite == null) {
			floatSprite = new AnimatedSprite2("/res/fight/number.a",
					numberImages[1], 1);
		}

		// Stores -1 as y so the third slot is read as a fighter index, tracking that fighter each
		// frame.
		floatTexts.addElement(new int[] { value, 0, fighterIndex, -1, 0, imageIndex });
	}

	public final void clearState() {
		spawnPlan = null;
		background = null;
		scriptName = null;
	}

	/**
	 * Requires navigator, since releaseUnits is called on it. Keys are re-enabled only after the
	 * collection.
	 */
	public final void reset() {
		spawnPlan = null;
		background = null;
		scriptName = null;
		game = null;
		if (floatTexts != null) {
			floatTexts.removeAllElements();
		}

		floatTexts = null;
		floatSprite = null;
		navigator.releaseUnits();
		navigator = null;
		if (battleScreen != null) {
			battleScreen.release();
			battleScreen = null;
		}

		spriteLayer = null;
		System.gc();
		MainCanvas.setKeysEnabled(true);
	}

	/**
	 * Only one dialog is open at a time; while one is open a new config is ignored, though keys
	 * are still disabled.
	 */
	public final void startDialog(NpcConfig dialogdata) {
		if (dialog == null) {
			dialog = new DialogPanel();
			dialog.setStage(dialogdata);
			dialog.menu = this;
			inDialog = true;
		}

		MainCanvas.setKeysEnabled(false);
	}

	public final void showMessage(String[] texts) {
		NpcConfig config;
		(config = new NpcConfig()).labels = texts;
		this.startDialog(config);
	}

	/**
	 * Closes the dialog via onHide first, then runs pendingAction. Case 2 leaves by goBack under
	 * useDefaults and switches screen otherwise.
	 */
	public final void onShow() {
		this.onHide();
		switch (pendingAction) {
		case 1:
			battleScreen.nextTurn();
			break;
		case 2:
			if (GameManager.useDefaults) {
				this.goBack();
			} else {
				MainCanvas.switchScreen(this, 0, 0);
			}
			break;
		case 3:
			navigator.prepareUnits();
			game.returnToMap();
		}

		pendingAction = 0;
	}

	/**
	 * Dereferences dialog, so a dialog must be open. While rewarding, closing a message advances
	 * step, which is how an even step reaches its odd step.
	 */
	public final void onHide() {
		this.inDialog = false;
		this.dialog.reset();
		this.dialog = null;
		Runtime.getRuntime().gc();
		MainCanvas.setKeysEnabled(true);
		if (rewarding) {
			++step;
		}
	}

	/**
	 * Linear search over the data from loadStaticData; returns null when no id matches.
	 */
	public static final SpecialData getSpecialData(int id) {
		for (int i = 0; i < specialData.length; ++i) {
			if (specialData[i].id == id) {
				return specialData[i];
			}
		}

		return null;
	}

	/**
	 * Matches the id against each buff's priority field; null when none matches.
	 */
	public static final Buff findTemplate(int id) {
		for (int i = 0; i < buffData.length; ++i) {
			if (buffData[i].priority == id) {
				return buffData[i];
			}
		}

		return null;
	}

	public final void runCommand(String[] command, byte param) {
		
	}

	/**
	 * Case 0 cancels the action of every fighter in group 1, starts the next round and returns to
	 * mode 1. Other values do nothing.
	 */
	public final void onItemBought(final int n) {
		switch (n) {
		case 0:
			for (final Fighter fighter : this.navigator.getUnitsByGroup(1)) {
				fighter.cancelAction(true);
			}
			this.navigator.nextRound();
			this.mode = 1;
			break;
		}
	}

	/**
	 * Mode 2 makes the next tick switch MainCanvas to state 1 with sub-state 2.
	 */
	public final void goBack() {
		mode = 2;
		this.clearState();
	}

	public final void onPress(int x, int y) {
	}

	/**
	 * After the last step, closing the reward dialog ends the battle through done; before that it
	 * only advances step.
	 */
	public final void onDialogClosed() {
		if (this.rewarding) {
			if (this.step >= this.stepCount) {
				this.done = true;
				return;
			}
			++this.step;
		}
	}
}
