/*
 * Runs the player's command phase of a battle: a six-entry command menu (state 10), list windows
 * for skills (1), consumables (2) and a kind-0 item list with buying (4), and a target picker
 * (11). Keys arrive through handleKey, which dispatches on state. Each choice records an
 * int[]{menuState, choice, slot} entry in a history Vector so the back key can undo it.
 * finishAction hands the chosen target and the history to the acting fighter, moves to the next
 * player unit and reopens the menu. paint draws the window for the current state, plus a hand
 * cursor over activeFighters[selected] and that unit's HP, MP and buff panel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen {

	private Battle battle;

	private BattleNavigator navigator;

	private ItemManager inventory;

	/**
	 * Shared sprites and images are taken from StageScene when the screen is built; this class
	 * only draws with them.
	 */
	private AnimatedSprite2 uiSprites = StageScene.uiSprites,
			iconSprite = StageScene.iconSprite;

	private Image[] uiImages = StageScene.uiImages,
			numberImages = StageScene.numberImages;

	private AnimatedSprite2 selectSprite;

	/**
	 * 10 is the command menu, 1 skills, 2 consumables, 4 the item list and 11 target picking; any
	 * other value draws nothing, and the only key it reacts to is back.
	 */
	public int state;

	private ItemList itemList;

	public Fighter[] enemies;

	private static Image buffIcon, buffFrame = UiUtil
			.loadImage("/res/fight/buff1.png");

	/**
	 * Stack of int[]{menuState, choice, slot} entries, created by pushHistory on first use; the
	 * newest entry is the last element.
	 */
	private Vector history;

	/**
	 * Highlighted command row, kept within 0..5 and also used as the select sprite's sequence.
	 */
	public int menuIndex;

	/**
	 * Set while the quantity panel of state 4 is open; keys then go to handleItemKey, and key 18
	 * cancels the panel instead of undoing.
	 */
	private boolean itemSelecting;

	private int itemQuantity;

	private AnimatedSprite handCursor;

	/**
	 * Index into activeFighters of the unit under the hand cursor; between turns it holds the
	 * position of the acting player unit.
	 */
	public int selected;

	private Image sideIcon, defaultHead = UiUtil
			.loadImage("/res/fight/enemyHead.png");

	public Fighter currentFighter;

	/**
	 * activeFighters is the array the cursor indexes: the player group, or enemies while a hostile
	 * target is picked.
	 */
	private Fighter[] activeFighters, fighterList;

	/**
	 * Group 1 from the navigator is the player side and group 2 the enemies; the first player unit
	 * is the actor until setState looks up the unit at position selected.
	 */
	public BattleScreen(Battle battle, int mode) {
		this.battle = battle;
		navigator = battle.navigator;
		inventory = GameManager.getPlayerData();

		fighterList = navigator.getUnitsByGroup(1);

		enemies = navigator.getUnitsByGroup(2);

		currentFighter = fighterList[0];

		activeFighters = fighterList;

		setState(mode, selected);
	}

	/**
	 * Opens on the command menu.
	 */
	public BattleScreen(Battle battle) {
		this(battle, 10);
	}

	/**
	 * A new list is built on every call, so the earlier position comes back only through saved,
	 * laid out as {state, selection, scroll}.
	 */
	private final void setupItemWindow(Item[] items, int[] saved) {
		itemList = new ItemList();
		itemList.setBounds(48, 60, 144, 160);
		itemList.setItems(items, 100 + state, StageScene.iconSprite,
				StageScene.animIcon);

		// restore the last selection only if it was saved for this state
		itemList
				.setSelection(
						(saved != null) && (saved[0] == state) ? saved[1] : 0,
						(saved != null) && (saved[0] == state) ? saved[2] : 0);
	}

	public final void setState(int newState, int slot) {
		state = newState;
		// Every state change points targeting back at the player group.
		activeFighters = fighterList;
		switch (newState) {
		case 1:
			setupItemWindow(currentFighter.stats.skills, null);
			battle.mode = 1;
			break;
		case 2:
			setupItemWindow(inventory.getConsumables(), null);
			battle.mode = 1;
			break;
		case 4:
			// Only this window restores the position kept in the fighter's slots, and only when
			// slots[0] is 4, which executeCommand writes when the last command was this item list.
			setupItemWindow(inventory.getItemsByKind(0), currentFighter.slots);

			battle.mode = 1;
			break;
		case 10:
			currentFighter = navigator.findUnitByPosition(1, selected);

			// The menu sprite is built once, centred on x 120 and 40 px above y 160.
			if (selectSprite == null) {
				selectSprite = new AnimatedSprite2("/res/fight/menuSelect.sprite",
						"/res/fight/menuSelect.png");
				selectSprite.setPosition(120 - selectSprite.getPartWidth() / 2,
						160 - selectSprite.getPartHeight() / 2 - 40);
			}

			// slots[0] holds the command executeCommand last recorded for this unit, so the menu
			// reopens on it.
			int savedState = currentFighter.slots[0];
			System.out.println(new StringBuffer().append("init menu read last state")
					.append(currentFighter.stats.name).append(savedState).toString());

			selectSprite.setSequence(savedState);

			menuIndex = savedState;

			battle.mode = 1;
		}
	}

	/**
	 * Pops the newest entry. The unit at its slot loses its pending action and buffs 33 and 42,
	 * which command 5 adds. Any consumable reserved in state 2 goes back to the inventory before
	 * the recorded menu state reopens.
	 */
	private final void undoLastAction() {
		if ((history != null) && (history.size() > 0)) {
			int[] entry = (int[]) history.elementAt(history.size() - 1);

			selected = entry[2];
			fighterList[selected].canAct = false;
			fighterList[selected].actionState = null;
			fighterList[selected].removeBuff(fighterList[selected].findBuff(33));
			fighterList[selected].removeBuff(fighterList[selected].findBuff(42));

			if (fighterList[selected].reservedItem != null) {
				inventory.addItem(fighterList[selected].reservedItem, 1);
				fighterList[selected].reservedItem = null;
			}

			// selected is set first, so reopening state 10 finds currentFighter at the undone
			// unit's position.
			setState(entry[0], entry[1]);
			history.removeElement(entry);
		}
	}

	private final void pushHistory(int menuState, int choice, int slot) {
		if (history == null) {
			history = new Vector(1, 1);
			history.addElement(new int[] { menuState, choice, slot });
		} else {
			history.addElement(new int[] { menuState, choice, slot });
		}
	}

	/**
	 * Keys 13 and 15 move up and 14 and 16 move down through six commands with wraparound, so up
	 * from 0 gives 5; key 19 runs the highlighted command.
	 */
	private final void handleMenuKey(int key) {
		switch (key) {
		case 13:
		case 15:
			menuIndex -= 1;
			if (menuIndex < 0)
				menuIndex = 5;
			if (selectSprite != null)
				selectSprite.setSequence(menuIndex);
			break;
		case 14:
		case 16:
			menuIndex += 1;
			if (menuIndex > 5)
				menuIndex = 0;
			if (selectSprite != null)
				selectSprite.setSequence(menuIndex);
			break;
		case 19:
			executeCommand(menuIndex);
		}
	}

	/**
	 * Key 18 outside the quantity panel always means back: it clears the fallen-target flag and
	 * undoes the newest choice. The method returns false on every path.
	 */
	public final boolean handleKey(int key) {
		if ((!itemSelecting) && (key == 18)) {
			currentFighter.targetsFallen = false;
			undoLastAction();
			return false;
		}
		switch (state) {
		case 1:
		case 2:
		case 4:
			if (!itemSelecting)
				confirmItemChoice(key);
			else
				handleItemKey(key);
			break;
		case 10:
			handleMenuKey(key);
			break;
		case 11:
			handleTargetKey(key);
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		}
		return false;
	}

	/**
	 * Key 15 lowers the count but not below 0; key 16 raises it when MenuScreen.canRaiseCount
	 * allows; key 18 cancels; keys 17 and 19 buy. Confirming or cancelling always closes the panel
	 * and zeroes the count, and a zero count closes it without buying.
	 */
	private final void handleItemKey(int key) {
		switch (key) {
		case 15:
			if (itemQuantity > 0)
				itemQuantity -= 1;
			break;
		case 16:
			if (MenuScreen.canRaiseCount(false, itemQuantity, itemList
					.getSelected()))
				itemQuantity += 1;
			break;
		case 18:
			itemSelecting = false;
			itemQuantity = 0;
			break;
		case 17:
		case 19:
			if (itemQuantity > 0) {
				byte st = Purchase
						.buy(itemList.getSelected(), itemQuantity, inventory,
								0, 100);

				// Judging by the messages, status 0 is a purchase, 1 a full bag and 2 too little
				// money.
				if (st == 0) {
					String[] s = { "成功购买 " };
					battle.showMessage(s);
				} else if (st == 2) {
					String[] s = { "操作失败！金额不足！" };
					battle.showMessage(s);
				} else if (st == 1) {
					String[] s = { "操作失败！背包已满！" };
					battle.showMessage(s);
				}
			}
			itemSelecting = false;
			itemQuantity = 0;
		}
	}

	/**
	 * Keys 13 and 14 step through activeFighters with direction 0 or 1, and fallen units count
	 * only when targetsFallen is set; key 19 confirms the unit under the cursor.
	 */
	private final void handleTargetKey(int key) {
		switch (key) {
		case 13:
			selected = navigator.findNextTarget(activeFighters, selected, 0,
					!currentFighter.targetsFallen);
			break;
		case 14:
			selected = navigator.findNextTarget(activeFighters, selected, 1,
					!currentFighter.targetsFallen);
			break;
		case 19:
			finishAction(selected);
		case 15:
		case 16:
		case 17:
		case 18:
		}
	}

	private final void confirmItemChoice(int key) {

		// A non-negative result means an entry was confirmed.
		int slot = itemList.handleKey(key);

		if (slot >= 0) {
			switch (state) {
			case 1:
				Skill skill = (Skill) itemList.getSelected();
				if (skill.manaCost > currentFighter.stats.getMp()) {
					String[] s = { "灵力值不足！" };
					battle.showMessage(s);
					return;
				}
				// The skill's MP is only checked here and not taken; the entry records the list
				// position and the actor's slot.
				pushHistory(1, itemList.state, currentFighter.slotIndex);
				applyItem(skill, 1);
				break;
			case 2:
				Consumable item = (Consumable) itemList.getSelected();
				// The consumable leaves the inventory at once and is held in reservedItem so an
				// undo can return it; type 9 items may target fallen units.
				currentFighter.reservedItem = item;
				inventory.removeItem(item, 1);
				item.count -= 1;
				if (item.type == 9)
					currentFighter.targetsFallen = true;
				pushHistory(2, itemList.state, currentFighter.slotIndex);
				applyItem(ItemManager.findSkill(item.id), item.effectValue);
				break;
			case 4:
				itemSelecting = true;
			}
			System.out.println(new StringBuffer().append("record last index")
					.append(currentFighter.stats.name).append(itemList.state)
					.toString());

			// Keeps the list position in slots 1 and 2 for setupItemWindow; the consumable list
			// always reopens at the top because both are zeroed.
			currentFighter.slots[1] = itemList.state;
			currentFighter.slots[2] = itemList.scrollOffset;

			if (state == 2) {
				currentFighter.slots[2] = (currentFighter.slots[1] = 0);
			}
		}
	}

	/**
	 * Kind 1 targets enemies and kinds 2 and 3 the party. Range 2 skips target picking and
	 * finishes at once with index 0; any other range enters state 11 with the cursor on the first
	 * eligible unit. amount goes into actionState[3].
	 */
	private final void applyItem(Skill skill, int amount) {
		switch (skill.kind) {
		case 2:
		case 3:
			activeFighters = fighterList;
			break;
		case 1:
			activeFighters = enemies;
		}

		if (skill.range == 2) {
			currentFighter.setState(0, skill.kind, skill.id);
			currentFighter.actionState[3] = amount;
			finishAction(0);
		} else {
			selected = 0;
			selected = navigator.findNextAlive(activeFighters, selected,
					!currentFighter.targetsFallen);
			currentFighter.setState(0, skill.kind, skill.id);
			currentFighter.actionState[3] = amount;
			state = 11;
		}
	}

	/**
	 * After a skill, history holds {10,1,pos} from the menu and {1,listPos,pos} from the list. The
	 * second entry is dropped, so a later back press undoes that unit's whole choice from the
	 * menu. selected then moves to the next player unit after the actor, or to 0 when nextUnit
	 * returns -1.
	 */
	private final void finishAction(int index) {
		currentFighter.setTarget(index);
		selected = currentFighter.slotIndex;
		currentFighter.setEffects(history);
		int[] lastEntry = (int[]) history.elementAt(history.size() - 1);

		if (lastEntry[0] != 10)
			history.removeElement(lastEntry);

		activeFighters = fighterList;
		state = 10;
		selected = navigator.nextUnit(fighterList, selected);
		if (selected == -1)
			selected = 0;
		setState(state, 0);
	}

	/**
	 * The menu sprite moves one frame forward on each paint.
	 */
	public final void paint(Graphics graphics) {
		switch (state) {
		case 1:
		case 2:
		case 4:
			paintHand(graphics);
			itemList.paint(graphics);

			if (itemSelecting)
				MenuScreen.drawItemDetail(graphics, itemQuantity, false, itemList
						.getSelected());
			break;
		case 10:
			paintHand(graphics);
			if (selectSprite != null) {
				selectSprite.render(graphics);
				selectSprite.tickForward();
			}
			break;
		case 11:
			paintHand(graphics);
		case 3:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		}
	}

	/**
	 * The cursor sits 5 px above the unit's top. Its x is getCenterX plus half the difference
	 * between the unit's bounds width and the cursor width. The sprite is made on first use with
	 * an interval of 100.
	 */
	private final void paintHand(Graphics graphics) {
		paintFighterInfo(graphics, 0, 265, activeFighters[selected]);

		if (handCursor == null) {
			handCursor = new AnimatedSprite(UiUtil
					.loadImage("/res/fight/hand1.png"), 4, 0, -1);
			handCursor.interval = 100;
			handCursor.start();
		}

		int x = activeFighters[selected].getCenterX()
				+ (activeFighters[selected].getBoundsWidth() - handCursor
						.getWidth()) / 2;
		handCursor.setPosition(x, activeFighters[selected].getTop()
				- handCursor.getHeight() - 5);
		handCursor.paint(graphics);
	}

	/**
	 * Draws a portrait at the bottom-left: the role head for heroType 1, otherwise the generic
	 * enemy head. Beside it go the name and level, the HP and MP bars from uiSprites cells 14 to
	 * 19 and 20 to 25, and above them five buff frames holding up to five icons.
	 */
	private final void paintFighterInfo(Graphics graphics, int x, int y,
			Fighter fighter) {
		x += 5;
		y += 2;
		int a = 0, b = 0;

		if (fighter.heroType == 1) {
			sideIcon = GameManager.headImages[MenuScreen
					.toZeroBased(fighter.stats.roleId)];
			graphics.drawImage(sideIcon, 2, 320 - sideIcon
					.getHeight() - 2, 0);
			a = sideIcon.getWidth() + 5;
		} else {
			graphics.drawImage(defaultHead, 2, 320 - defaultHead
					.getHeight() - 2, 0);
			a = defaultHead.getWidth() + 20;
		}

		x += a;
		// The bars stop 25 px short of the 240 px right edge; a 40 px hero head gives x = 50 and a
		// bar width of 165.
		a = 240 - x - 30 + 5;
		b = y + 1;

		UiUtil.drawOutlinedText(graphics, 16762968, 0,
				fighter.stats.name,
				x + uiImages[2].getWidth() + 10, b, 0);
		UiUtil.drawOutlinedText(graphics, 16748896, 0,
				new StringBuffer().append(fighter.stats.getLevel()).append("级")
						.toString(),
				x + uiImages[2].getWidth() + 10
						+ UiUtil.cjkCharWidth * fighter.stats.name.length()
						+ 5, b, 0);

		b += UiUtil.fontHeight + 1;
		UiUtil.drawImageVariant(graphics, uiImages[2], x, b,
				uiImages[2].getWidth(), uiImages[2].getHeight() >> 1, 0, 0);
		UiUtil.drawProgressBar(graphics, x + uiImages[2].getWidth() + 2,
				b - 1, a, 17, 18, 19, 14, 15, 16, uiSprites, numberImages[0], fighter.stats
						.getMaxHp(), fighter.stats.getHp());

		b += uiSprites.cellHeight(14, 0) + 1;
		UiUtil.drawImageVariant(graphics, uiImages[2], x, b,
				uiImages[2].getWidth(), uiImages[2].getHeight() >> 1, 1, 0);
		UiUtil.drawProgressBar(graphics, x + uiImages[2].getWidth() + 2,
				b - 1, a, 23, 24, 25, 20, 21, 22, uiSprites, numberImages[0], fighter.stats
						.getMaxMp(), fighter.stats.getMp());

		y = y - buffFrame.getHeight() - 2;
		x -= 20;

		graphics.drawImage(buffIcon, x, y + 3, 0);
		b = 0;

		a = 0;
		a = 0;
		b = x + (buffIcon.getWidth() + 3);
		for (int i = 0; i < 5; i++) {
			graphics
					.drawImage(
							buffFrame,
							b + (buffFrame.getWidth() + 2) * i,
							y, 0);
		}
		y += 3;
		if (fighter.buffs != null) {
			// a counts only the icons drawn, so buffs with iconIndex -1 take no frame and at most
			// five icons show.
			for (int i = 0; (i < fighter.buffs.size()) && (a < 5); i++) {
				if (fighter.buffs != null) {
					Buff buff = ((Buff) fighter.buffs.elementAt(i));
					if (buff.iconIndex != -1) {

						UiUtil
								.drawSpriteAt(
										graphics,
										iconSprite,
										b + (buffFrame.getWidth() + 2)
												* a + 3, y,
										buff.iconIndex);
						a++;
					}
				}
			}
		}
	}

	/**
	 * Drops references to the battle data so they can be collected; any later call that reaches
	 * them fails.
	 */
	public final void release() {
		inventory = null;
		navigator = null;
		inventory = null;
		enemies = null;
		fighterList = null;
		currentFighter = null;
		activeFighters = null;
		battle = null;
		System.gc();
	}

	/**
	 * Key presses are off while a command runs and are turned back on at both exits. Command 0
	 * picks among enemies, 1 opens skills, 2 consumables and 4 the item list, 3 tries to escape,
	 * and 5 buffs the actor and ends its choice at once. Each one stores itself in slots[0].
	 */
	public final void executeCommand(int command) {
		MainCanvas.setKeyPressEnabled(false);
		System.out.println(new StringBuffer().append("record last state")
				.append(currentFighter.stats.name).append(command).toString());

		switch (command) {
		case 0:
			pushHistory(state, command, selected);
			currentFighter.setState(0, 0, 0);
			activeFighters = enemies;
			// Starting from -1 gives the first eligible enemy.
			selected = navigator.nextUnit(activeFighters, -1);
			state = 11;
			currentFighter.slots[0] = command;
			break;

		case 1:
			pushHistory(state, command, selected);
			setState(1, 0);
			currentFighter.slots[0] = command;
			break;
		case 2:
			pushHistory(state, command, selected);
			setState(2, 0);
			currentFighter.slots[0] = command;
			break;

		case 3:
			// Escape is refused in scripted battles, otherwise it works half the time. It records
			// no history entry, so it cannot be undone.
			if (Battle.scriptName != null) {
				String[] s = { "不能逃跑！" };
				battle.showMessage(s);
				MainCanvas.setKeyPressEnabled(true);

				return;
			}

			if (!UiUtil.chance(50)) {
				String[] s = { "逃跑失败！" };
				battle.showMessage(s);
				battle.pendingAction = 1;
			} else {
				String[] s = { "逃跑成功！" };
				battle.showMessage(s);
				battle.pendingAction = 3;
			}
			currentFighter.slots[0] = command;
			break;

		case 4:
			pushHistory(state, command, selected);
			setState(4, 0);
			currentFighter.slots[0] = command;
			break;

		case 5:
			currentFighter.slots[0] = command;
			pushHistory(state, command, selected);
			// Buffs 33 and 42 take the actor's attack and defence values; undoLastAction removes
			// both.
			currentFighter.addBuff(Battle.findTemplate(33).copyWith(1,
					currentFighter.stats.getAttack()));

			currentFighter.addBuff(Battle.findTemplate(42).copyWith(1,
					currentFighter.stats.getDefense()));

			currentFighter.setState(0, -1, 0);
			currentFighter.canAct = true;
			finishAction(0);
		}

		MainCanvas.setKeyPressEnabled(true);
	}

	/**
	 * When the actor is the last player unit, or no later unit is eligible, the navigator resets
	 * the battle instead of reopening the menu.
	 */
	public final void nextTurn() {
		currentFighter.setState(0, -1, 0);
		currentFighter.setTarget(0);
		if (selected < fighterList.length - 1) {
			selected = navigator.nextUnit(fighterList, selected);
			if (selected != -1) {
				currentFighter = fighterList[selected];
				setState(10, 0);
			} else {
				navigator.resetBattle();
			}
		} else {
			navigator.resetBattle();
		}
	}

	/**
	 * State 0 makes paint draw nothing, and battle.mode 0 matches the 1 that setState sets.
	 */
	public final void reset() {
		if (history != null)
			history.removeAllElements();
		history = null;
		selected = 0;
		state = 0;
		battle.mode = 0;
	}

	static {
		buffIcon = UiUtil.loadImage("/res/fight/buff.png");
	}
}
