/*
 * Runs the in-game pause menu as a state machine keyed by the integer `state`. `enterState` is the
 * one place that changes `state` and builds that screen's widgets (`itemList`, `formView`,
 * `listView`, `pagePanel`, `helpScreen`). `handleKeyPress`, `onKeyHeld` and `drawScreen` then
 * switch on `state` to route keys and pick a draw routine. Messages and option menus are modal:
 * `runCommand` opens a `DialogPanel` that takes every key press, and `onShow` acts on the chosen
 * option for the current state. The fields `subIndex`, `listIndex`, `pendingSlot`,
 * `pendingAction`, `detailMode` and `focusActive` are shared by many screens, so their meaning
 * depends on the current state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements EventListener{
	/**
	 * Static, so it is computed when the class is first initialised; StageScene.uiSprites must
	 * already be loaded by then.
	 */
	public static final int panelWidth = StageScene.uiSprites.cellWidth(0, 0);
	/**
	 * Centres the panel on the 240-pixel-wide screen, for example a 200-wide panel starts at
	 * (240-200)>>1 = 20.
	 */
	public static final int panelX = (240-panelWidth)>>1;
	private GameManager game;
	private ItemManager catalog;
	/**
	 * Current screen code. It is read by every dispatcher and set mostly through enterState.
	 * handleFusionChoice, handleSystemMenuKey and clearSelection also write it directly, which
	 * skips enterState's setup.
	 */
	public int state;
	/**
	 * Holds the state to come back to from a nested screen. Fusion pickers return to 33 or 13;
	 * shop pages opened from the buy page store 42. -1 means there is none.
	 */
	public int pendingAction = -1;
	private PagedList scrollList;
	private SwapConfig exchangeTask;
	private StageScene host;
	private boolean hasMessage;
	private String messageText;
	private int messageOffset;
	/**
	 * Scroll offset of the item info card, fed back into UiUtil.drawInfoCard each frame and reset
	 * to 0 on every key press.
	 */
	private int cardOffset;
	private int arrowTick;
	private DialogPanel dialog;
	/**
	 * While true, handleKeyPress sends every key to the dialog and drawScreen paints it on top of
	 * the current screen.
	 */
	private boolean dialogOpen;
	/**
	 * Three fusion slots: 0 and 1 hold inputs taken out of the inventory, and 2 holds the result
	 * computed by ChanceRules.
	 */
	private Item[] fusionSlots;
	private HelpScreen helpScreen;
	private Dialog pagePanel;
	private BagPanel listView;
	/**
	 * When false, the next enterState keeps the current itemList instead of clearing it;
	 * enterState sets it back to true afterwards.
	 */
	private boolean inputEnabled = true;
	private ItemGrid itemList;
	private ItemList formView;
	private AnimatedSprite2 uiSprite = StageScene.uiSprites,iconSprite = StageScene.iconSprite;
	private Image[] digitImages = StageScene.numberImages,uiImages = StageScene.uiImages,wordImages = StageScene.wordImages;
	/**
	 * Row of the main menu under the cursor, an index into menuItems.
	 */
	private int selected = 0;
	// frames left of the main menu slide-in
	private int cooldown;
	/**
	 * listIndex is the party member shown on member screens and the row on the system menu.
	 * subIndex is the tab, slot or stat under the cursor on the current screen.
	 */
	private int listIndex,subIndex;
	/**
	 * Fusion slot under the cursor (0 to 2); on the quest screen it also keeps the list position
	 * so it can be restored after a task detail is closed.
	 */
	private int pendingSlot;
	/**
	 * detailMode means left and right switch party members; focusActive means the cursor is in the
	 * tab column or panel body.
	 */
	public boolean detailMode;
	public boolean focusActive;
	public boolean fusionMode;
	public boolean itemSelected;
	private static AnimatedSprite cursorSprite,selectCursor;
	/**
	 * Entry ids in display order; each id selects a row in the word strips and a target state in
	 * handleMenuKey.
	 */
	public static int[] menuItems = {0, 1, 2, 3, 4, 5, 6};
	/**
	 * Quantity being bought or sold in the trade box; it never goes below 0.
	 */
	private int sellCount;
	/**
	 * Counts key-held repeats since the last press; onKeyHeld acts only once it reaches 20.
	 */
	public long holdTicks;
	public int[] memberIds;
	public Role player;
	// equipment slot offsets inside the equipment panel
	public static int[][] slotPositions = { { 55, 2 }, { 58, 30 }, { 2, 35 },
			{ 55, 55 }, { 4, 65 } };
	/**
	 * Cleared by runCommand and set again by onShow, so info cards stay hidden while a dialog is
	 * open.
	 */
	public boolean drawInfo = true;
	/**
	 * Glow animations for equipment sets, created lazily by refreshGems for setIndex values 0 to
	 * 3.
	 */
	private AnimatedSprite2[] gemSprites = null;
	/**
	 * Ids of the five system menu rows; handleSystemMenuKey maps each id to an action, and
	 * listIndex wraps modulo 5 to match.
	 */
	public int[] menuOrder = {2, 3, 0, 4, 5};
	/**
	 * Once set by a successful exchange, closeDialog leaves the menu after the confirmation
	 * message.
	 */
	private boolean exchanged;
	public Task task;
	public int descriptionHeight;
	private RewardScreen2 storyView;
	public Image fusionTabLabels,fusionSlotLabels;
	/**
	 * True after setFusionSlot has computed a result that has not yet been fused; the result icon
	 * is masked black while it is set.
	 */
	public boolean fusionReady;
	/**
	 * When set, closeDialog calls disableInput after a message, so the next enterState keeps the
	 * current item list.
	 */
	public boolean lockAfterDialog;

	/**
	 * Six frames of slide-in; drawMenuItems shifts the list left by one sixth of the button width
	 * per remaining frame.
	 */
	private void resetCooldown() {
		cooldown = 6;
	}

	/**
	 * Returns to the main menu without enterState, so the slide-in is not replayed and the current
	 * widgets stay alive.
	 */
	private void clearSelection() {
		state = 0;
		hasMessage = false;
	}
	
	private final void drawMenuItems(Graphics g) {
		// Shift binds looser than subtraction, so this is (320 - count*(h+6))>>1; with 7 entries
		// and h=30, (320-252)>>1 = 34 centres the list vertically.
		int listStartY = 320 - menuItems.length*(uiSprite.cellHeight(30, 0)+6)>>1;
		// With cooldown 6 the list starts a full button width off the left edge; for a 120-wide
		// button it moves 20 px per frame until it reaches x=0.
		int listStartX = -(uiSprite.cellWidth(30, 0)/6)*cooldown;
		for (int i = 0; i <menuItems.length; i++) {
			// The highlighted cell 31 is drawn only after the slide has finished, so no row looks
			// selected while the list is moving.
			if(i==selected && cooldown==0)
			{
			UiUtil.drawSpriteAt(g, uiSprite,listStartX, listStartY+ i * (uiSprite.cellHeight(30, 0) + 6)-2, 31);
			// The word image is a strip of 9 rows; the row index is the entry id, and it is
			// centred vertically inside the button cell.
			UiUtil.drawImageVariant(g, wordImages[2],listStartX+(uiSprite.cellWidth(31, 0)-wordImages[2].getWidth())/2, listStartY
						+ i * (uiSprite.cellHeight(30, 0) + 6)-2+(uiSprite.cellHeight(31, 0)-wordImages[2].getHeight()/9>>1), wordImages[2].getWidth(), wordImages[2].getHeight()/9, menuItems[i], 0);
			}
			else
			{
			UiUtil.drawSpriteAt(g,uiSprite,listStartX, listStartY + i * (uiSprite.cellHeight(30, 0) + 6), 30);
			UiUtil.drawImageVariant(g,wordImages[1],listStartX+(uiSprite.cellWidth(30, 0)-wordImages[1].getWidth())/2, listStartY
								+ i * (uiSprite.cellHeight(30, 0) + 6)+(uiSprite.cellHeight(30, 0)-wordImages[1].getHeight()/9>>1), wordImages[1].getWidth(), wordImages[1].getHeight()/9,menuItems[i], 0);
			}
		}
		// The soft-key labels are set only when the slide completes, not on every frame.
		if (cooldown > 0) {
			cooldown--;
			if(cooldown==0)
			{
			GameManager.setLeftSoftLabel(0);
			GameManager.setRightSoftLabel(1);
			}
		}
	}

	/**
	 * Keys 13 and 14 move up and down with wraparound, confirm opens the state mapped to the entry
	 * id (for example entry 0 opens the stat screen, state 3), and key 18 leaves the menu. Keys
	 * are ignored while the list is still sliding in.
	 */
	private final void handleMenuKey(int keyCode) {
		if (cooldown > 0) {
			return;
		}
		switch (keyCode) {
		case 13:
			selected--;
			if (selected < 0) {
				selected = menuItems.length - 1;
				return;
			}
			break;
		case 14:
			selected++;
			if (selected >= menuItems.length) {
				selected = 0;
				return;
			}
			break;
		case 17:
		case 19:
			switch (menuItems[selected]) {
			case 0:
				switchTo(3);
				break;
			case 1:
				switchTo(1);
				break;
			case 2:
				switchTo(4);
				break;
			case 3:
				switchTo(14);
				break;
			case 4:
				switchTo(13);
				break;
			case 5:
				switchTo(5);
				break;
			case 6:
				switchTo(15);
				break;
			default:
				break;
			}
			return;
		case 18:
			this.exitToHost();
			break;
		default:
			break;
		}
	}

	/**
	 * A null text clears the message; otherwise the scrolling text restarts from offset 0.
	 */
	private final void setMessage(String s) {
		messageText = s;
		if (messageText == null) {
			hasMessage = false;
			return;
		}
		hasMessage = true;
		messageText = s;
		messageOffset = 0;
	}
	
	public MenuScreen(StageScene host) {
		this.game = host.mainCanvas;
		this.host = host;
		catalog = GameManager.getPlayerData();
		// The select cursor is a shared static, so starting it here affects every screen that
		// paints it.
		selectCursor = StageScene.animIcon;
		selectCursor.interval = 100;
		selectCursor.start();
	}
	
	/**
	 * Returns the effect description of a consumable for the given role.
	 */
	public static final String describeItemEffect(Role role,Item item) {
		// The item must be a Consumable, because the cast fails for any other item.
		Consumable product = (Consumable)item;
		if(product.useScene==1)
		{
		return "只能在战斗场景中使用！";
		}
		switch (product.scope) {
		case 0:
			switch (product.type) {
			case 0:
				if(role.getHp()>=role.getMaxHp())
				return "血已满，不能使用！";
				// Heal = min(missing HP, maxHp*effectValue/100 + extraValue); for example maxHp
				// 500, hp 100, effect 20, extra 50 gives min(400, 150) = 150, while at hp 450 it
				// gives min(50, 150) = 50.
				int plusHp = (role.getMaxHp()-role.getHp())>(role.getMaxHp()*product.effectValue/100+product.extraValue)?(role.getMaxHp()*product.effectValue/100+product.extraValue):(role.getMaxHp()-role.getHp());
				return "使用后加血："+plusHp;

			case 1:
				if(role.getMp()>=role.getMaxMp())
				return "灵力已满，不能使用！";
				// Same capped formula as the HP case, applied to MP.
				int plusMp = (role.getMaxMp()-role.getMp())>(role.getMaxMp()*product.effectValue/100+product.extraValue)?(role.getMaxMp()*product.effectValue/100+product.extraValue):(role.getMaxMp()-role.getMp());
				return "使用后加灵力："+plusMp;

			case 5:
				return "使用后，属性重置！";
				case 3:
				// For type 3 the text depends on extraValue alone; values other than 1 and 2
				// report that the item cannot be used.
				switch(product.extraValue)
			{
				case 1:
				return "使用后：增加1点金丹修为";
				case 2:
				return "使用后：增加2点属性值";
				default:
				return "不能使用！";
			}
				case 12:
				return  "使用后加"+product.effectValue+"点属性值！";
				case 16:
							// Type 16 restores HP and MP with the same effectValue and extraValue,
							// each capped by its own missing amount.
							int plusHp1 = (role.getMaxHp()-role.getHp())>(role.getMaxHp()*product.effectValue/100+product.extraValue)?(role.getMaxHp()*product.effectValue/100+product.extraValue):(role.getMaxHp()-role.getHp());
							int plusMp2 = (role.getMaxMp()-role.getMp())>(role.getMaxMp()*product.effectValue/100+product.extraValue)?(role.getMaxMp()*product.effectValue/100+product.extraValue):(role.getMaxMp()-role.getMp());
				return "使用后加血："+plusHp1+" 加灵力："+plusMp2;
			default:
				return "不能使用！";
			}
		// Scope 1 items only describe a percentage for the whole party; for type 16, extraValue is
		// shown as the MP percentage.
		case 1:
			switch (product.type){
				case 0:
				return "使用后，全体可增加 "+product.effectValue+"%的生命值";
				case 16:
				return "使用后，全体可增加 "+product.effectValue +"%的生命值， " + product.extraValue +"%的灵力值";
			default:
				return "不能使用！";
			}

		default: 
			break;
		}
		return "不能使用！";
	}

	/**
	 * Stat screen routing: in member selection the keys change the member, with focus they edit
	 * stats, and with neither flag set they are dropped.
	 */
	private final void handleDetailKey(int keyCode) {
		if (detailMode) {
			handleMemberKey(keyCode);
		} else if (focusActive) {
			handleStatKey(keyCode);
		}
	}

	/**
	 * With focusActive the cursor is on the two category tabs: up and down toggle subIndex between
	 * 0 and 1 and reload the list, confirm moves into the list if it has entries, and back returns
	 * to the main menu. Without focus the list handles the key.
	 */
	private final void handleTaskKey(int keyCode) {
		if (focusActive) {
			switch (keyCode) {
			case 13:
				subIndex--;
				if (subIndex < 0) {
					subIndex = 1;
				}
				formView.setItems(GameManager.questLog.getQuests(subIndex), state, null, null);
				formView.setFocused(false);
				return;
			case 14:
				subIndex++;
				if (subIndex > 1) {
					subIndex = 0;
				}
				formView.setItems(GameManager.questLog.getQuests(subIndex), state, null, null);
				formView.setFocused(false);
				return;
			case 17:
			case 19:
				if (!formView.enabled) {
					runCommand(new String[] { "没有接受的任务" }, (byte) 1);
					return;
				}
				formView.setFocused(true);
				focusActive = false;
				return;
			case 18:
				focusActive = false;
				subIndex = 0;
				clearSelection();
				break;
			default:
				break;
			}
			return;
		}
		int ret = formView.handleKey(keyCode);
		// -2 from the list means the user left it, so focus goes back to the tabs.
		if (ret == -2) {
			focusActive = true;
			formView.setFocused(false);
			return;
		}
		if (ret >= 0) {
			// The list position is kept in pendingSlot so handleTaskChoice can reopen the list at
			// the same row.
			pendingSlot = formView.state;
			// The quest id travels as the page argument, which enterState passes to openTask.
			enterState(48, formView.getSelected().id, 0);
			GameManager.setLeftSoftLabel(4);
		}
	}
	
	/**
	 * Works on three levels: choosing a member (detailMode), choosing one of five tabs
	 * (focusActive), and choosing an item in the grid.
	 */
	private final void handleInventoryKey(int keyCode) {
		if (detailMode) {
			// A result of 1 means a different member was chosen, so the grid is reloaded with tab
			// 0.
			if (handleMemberKey(keyCode) == 1) {
				showTab(0);
			}
			return;
		}
		if (focusActive) {
			switch (keyCode) {
			case 13:
				subIndex--;
				if (subIndex < 0) {
					subIndex = 4;
				}
				showTab(subIndex);
				return;
			case 14:
				subIndex++;
				if (subIndex > 4) {
					subIndex = 0;
				}
				showTab(subIndex);
				return;
			case 17:
			case 19:
				// An empty tab keeps focus on the tabs and only shows a message.
				if (itemList.items == null) {
					runCommand(new String[] { "没有物品" }, (byte) 1);
					return;
				}
				focusActive = false;
				itemList.setFocused(true);
				return;
			// Back from the tabs resets to tab 0 and returns to member selection instead of
			// leaving the screen.
			case 18:
				focusActive = false;
				subIndex = 0;
				showTab(subIndex);
				detailMode = true;
				return;
			default:
				return;
			}
		}
		int ret = itemList.handleKey(keyCode);
		if (ret == -2) {
			itemList.setFocused(false);
			focusActive = true;
			return;
		}
		if (ret >= 0) {
			Item product=(Item) itemList.getSelectedItem();
			// Only kind 0 gets a Use option. With three options the dialog cursor reads 0 use, 1
			// cancel, 2 discard; with two it reads 0 cancel, 1 discard, as handleBagDialog
			// expects.
			switch (product.kind) {
			case 0:
				runCommand(new String[] { "使用", "取消", "丢弃" }, (byte) 2);
				return;
			case 1:
				runCommand(new String[] {  "取消", "丢弃" }, (byte) 2);
				return;
			case 3:
				runCommand(new String[] {  "取消", "丢弃" }, (byte) 2);
				return;
			default:
				runCommand(new String[] {"取消", "丢弃" }, (byte) 2);
				return;
			}
		}
	}
 
	/**
	 * Picker for a fusion input (states 24 and 31). Both a pick and back return to the fusion
	 * state saved in pendingAction with the 100 sentinel, which resumes slot editing. fusionSlots
	 * is not reset on the way, so the other slot keeps its item.
	 */
	private final void handleFusionPick(int keyCode) {
		int ret = itemList.handleKey(keyCode);
		if (ret == -2) {
			enterState(pendingAction, 0,100);
		} else if (ret >= 0) {
			// Fusion state 33 computes the result with mode 0 (makeSpread); state 13 uses mode 1
			// (makeAdvanced).
			setFusionSlot(pendingSlot,(Item)itemList.getSelectedItem(), pendingAction == 33?0:1);
			enterState(pendingAction, 0,100);
		}
	}

	private final void handleSkillUpgrade(int keyCode) {
		if (detailMode) {
			// A result of 2 means confirm, so focus moves into the skill list; 1 means the member
			// changed, so the list is rebuilt for the new player.
			int r = handleMemberKey(keyCode);
			if (r == 2) {
				formView.selected = true;
				formView.setFocused(true);
			} else if (r == 1) {
				formView.role =player;
				formView.setItems(Skill.createSkills(player), state,iconSprite,selectCursor);
				formView.setFocused(false);
			}
			return;
		}
		if (focusActive) {
			int ret = formView.handleKey(keyCode);
			if (ret == -2) {
				detailMode = true;
				formView.selected = false;
				formView.setFocused(false);
				focusActive = false;
			} else {
				if (ret >= 0) {
					// Upgrading requires that the skill is learned, that the player has a skill
					// point, and that nextId is positive.
					if (!player.hasSkillChain(formView.getSelected().id)) {
						runCommand(new String[] { "该技能尚未学会" }, (byte) 1);
						return;
					}
					if (player.getSkillPoints() > 0) {
						if (((Skill)formView.getSelected()).nextId > 0) {
							// When advanceSkill reports a level-up the list is rebuilt, then the
							// old selection and scroll offset are restored so the cursor does not
							// jump.
							if (player.advanceSkill((Skill)formView.getSelected(),1)) {
								runCommand(new String[] { "加点成功 技能已升级" }, (byte) 1);
								int selection = formView.state;
								int offset = formView.scrollOffset;
								formView.setItems(Skill.createSkills(player),state,iconSprite,selectCursor);
								formView.setSelection(selection, offset);
							} else {
								runCommand(new String[] { "加点成功" }, (byte) 1);
							}
						} else {
							runCommand(new String[] { "已到顶级" }, (byte) 1);
						}
					} else
						runCommand(new String[] { "技能点不够" }, (byte) 1);
				}
			}
		}
	}

	public final boolean handleKeyPress(int keyCode) {
		// Each fresh press restarts long-press counting in onKeyHeld.
		holdTicks = 0;
		if (dialogOpen) {
			dialog.onKeyPressed(keyCode);
			return true;
		}
		// The info card scrolls back to its top after any key press.
		cardOffset = 0;
		switch (state) {
		case 0:
			handleMenuKey(keyCode);
			break;
		case 1:
			handleInventoryKey(keyCode);
			return false;
		case 3:
			handleDetailKey(keyCode);
			return true;
		case 4:
			if (detailMode) {
				// Any change of member reloads the set glow sprite, because the new member may
				// wear a different set.
				if (handleMemberKey(keyCode) > 0) {
					refreshGems();
				}
				return false;
			}
			if (focusActive) {
				handleEquipKey(keyCode);
			}
			return false;
		case 5:
			handleTaskKey(keyCode);
			return false;
		case 6:
		case 8:
		case 10:
			// States 6, 8 and 10 are sell pages. The first confirm picks an item and opens the
			// quantity box at 0; after that handleItemTrade owns the keys. Back from the list
			// leaves the menu.
			if(!itemSelected){
				int p = itemList.handleKey(keyCode);
				if (p >= 0 ) {
					itemSelected = true;
					sellCount = 0;
					itemList.selected = false;
				}else if(p== -2){
					exitToHost();
				}
			}else{
				handleItemTrade(keyCode,true,false);
			}
			return false;
		case 7:
		case 9:
		case 11:
		case 43:
		case 44:
		case 45:
		case 66:
		case 67:
			// Buy pages. Back returns to the buy page (state 42) when the shop was opened from it,
			// and leaves the menu otherwise.
			if(!itemSelected){
				int p = itemList.handleKey(keyCode);
				if (p >= 0 ) {
					itemSelected = true;
					sellCount = 0;
					itemList.selected = false;
				}else if(p== -2){
					if(pendingAction==42){
						this.switchTo(42);
						pendingAction = -1;
					}else{
						exitToHost();
					}
				}
				return true;
			}
			handleItemTrade(keyCode,false,false);
			return false;
		case 13:
		case 33:
			handleFusionChoice(keyCode);
			return false;
		case 14:
			handleSkillUpgrade(keyCode);
			return true;
		case 15:
			handleSystemMenuKey(keyCode);
			return true;
		case 16:
			handleListKey(keyCode);
			return false;
		case 17:
			// Back from help returns to the system menu without resetting listIndex, so the same
			// row stays selected; the help screen is then released.
			if(helpScreen!=null && helpScreen.handleKey(keyCode)==-2){
				this.enterState(15, listIndex, 0);
				helpScreen.release();
				helpScreen = null;
			}
			break;
		case 18:
			// Quit prompt: key 17 goes back to the title screen and key 18 returns to the system
			// menu.
			switch (keyCode) {
			case 17:
				MainCanvas.returnToTitle();
				return true;
			case 18:
				switchTo(15);
				return true;
			default:
				break;
			}
			break;
		case 20:
			handleEquip(keyCode);
			break;
		case 21:
			{
				if (keyCode == 18) {
					exitToHost();
					return true;
				}
				// pendingAction is set to 21 before switching, so nested pages know where they
				// came from. Row 0 opens the notes (41) and row 1 opens the story (46).
				int result = formView.handleKey(keyCode);
				this.pendingAction = 21;
				switch (result) {
				case 0:
					switchTo(41);
					break;
				case 1:
					switchTo(46);
					break;
				default:
					break;
				}
				break;
			}
		case 24:
		case 31:
			handleFusionPick(keyCode);
			return false;
		case 41:
			if (keyCode == 18) {
				switchTo(21);
				return true;
			}
			formView.handleKey(keyCode);
			break;
		case 42:
			{
				if (keyCode == 18) {
					switchTo(21);
					return true;
				}
				// The four rows of the buy page open the shops 43, 44, 7 and 45, each with
				// pendingAction 42 so back returns here.
				switch (formView.handleKey(keyCode)) {
				case 0:
					pendingAction = 42;
					switchTo(43);
					break;
				case 1:
					pendingAction = 42;
					switchTo(44);
					break;
				case 2:
					pendingAction = 42;
					switchTo(7);
					break;
				case 3:
					pendingAction = 42;
					switchTo(45);
					break;
				default:
					break;
				}
				break;
			}
		case 46:
			// The story screen hands control back to the service page (21) once it reports that it
			// is finished.
			if (this.isStoryDone(keyCode)) {
				switchTo(21);
			}
			break;
		case 48:
			handleTaskChoice(keyCode);
			break;
		case 49:
			handleExchangeKey(keyCode);
			break;
		default:
			break;
		}
		return false;
	}
 
	/**
	 * Buying can always go up. Selling can go up while the count is below the owned amount, and a
	 * kind 1 item may also go from 0 to 1 whatever its count field says.
	 */
	public static final boolean canRaiseCount(boolean selling,int count,Item item){
		if(selling){
			if(count<item.count){
				return true;
			}
			if(item.kind==1 && count==0){
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Left lowers the quantity (not below 0), right raises it when canRaiseCount allows, confirm
	 * trades when the quantity is positive, and back returns to the list. When longPress is set,
	 * confirm and back are ignored so a held key cannot repeat a trade.
	 */
	private final void handleItemTrade(int keyCode, boolean selling, boolean longPress) {
		switch (keyCode) {
		case 15:
			if (sellCount > 0) {
				sellCount--;
			}
			return;
		case 16:
			if(canRaiseCount(selling, sellCount,(Item)itemList.getSelectedItem()))
			{
				sellCount++;
				return;
			}
			break;
		case 17:
		case 19:
			if (longPress)
			{
				return;
			}
			if (sellCount > 0) {
				if (selling) {
					if (Purchase.sell((Item)itemList.getSelectedItem(), sellCount, catalog, 0) == 0) {
						// switchTo rebuilds the shop list with fresh counts and zeroes sellCount,
						// so the quantity and item name are saved first for the message.
						int sellCount = this.sellCount;
						String s = ((Item)itemList.getSelectedItem()).name;
						switchTo(state);
						this.sellCount = sellCount;
						runCommand(new String[] { "成功卖出 " + s + "X" + sellCount }, (byte) 1);
					} else {
						runCommand(new String[] { "操作失败" }, (byte) 1);
					}
				} else {
					// Buy result codes: 0 means bought, 2 means not enough money, 1 means the bag
					// is full.
					byte rs=Purchase.buy(((Item)itemList.getSelectedItem()), sellCount, catalog, 0, 100);
					if (rs== 0) {
						runCommand(new String[] { "成功购买 " + ((Item)itemList.getSelectedItem()).name + "X" + sellCount }, (byte) 1);
					} else if (rs == 2) {
						if(GameManager.useDefaults){
							runCommand(new String[] { "金钱不够" }, (byte) 1);
						}else{
							// With useDefaults off, a choice dialog of mode 6 is shown instead of
							// a plain message.
							runCommand(new String[] { "金钱不够 是否便捷购买金钱"}, (byte) 6); 
							dialog.setChoices(new int[]{0});
						}
					} else if (rs == 1) {
						runCommand(new String[] { "操作失败 背包已满" }, (byte) 1);
					}
				}
				// After any trade attempt the box closes and the quantity resets, so the next item
				// starts at 0.
				itemSelected = false;
				sellCount = 0;
				return;
			}
			break;
		case 18:
			if (longPress)
			{
				return;
			}
			itemSelected = false;
			sellCount = 0;
			itemList.selected = true;
			break;
		default:
			break;
		}
	}

	/**
	 * Draws the quantity box 120 px wide at x=60, so it sits centred on the 240-pixel screen, and
	 * centres it vertically above a 20-pixel strip; with a 16-pixel font, h = 10 + 6*18 = 118 and
	 * y = (320-118-20)>>1 = 91. The rows are unit price, quantity with arrows, total, the player's
	 * money, a warning row and the two action labels.
	 */
	public static final void drawItemDetail(Graphics g, int sellCount,boolean selling,Item item) {
		int w = 120;
		int h = 10 + 6 * (UiUtil.fontHeight + 2);
		int x = 0;
		int y = (320 - h - 20) >> 1;
		int unitPrice=item.price;
		GameManager.frameRenderer.drawFrame(g, 60, y, w, h);
		x += 60;
		y += 10;
		g.setColor(0xffffff);
		
		g.drawString("单价:  " + Purchase.computePrice(unitPrice, selling, 0,100), x + 10, y, 0);
		y += UiUtil.fontHeight + 2;
		g.drawString("数量:  ", x + 10, y, 0);
		int countX = x + 10 + UiUtil.smallFont.stringWidth("数量:  ");

		// The first half of uiImages[8] is shown only when the count can go down, and it pushes
		// the number right by its width plus 5.
		if (sellCount > 0) {
			UiUtil.drawImageVariant(g, StageScene.uiImages[8],
					countX, y + (UiUtil.fontHeight - StageScene.uiImages[8].getHeight()) / 2,
					StageScene.uiImages[8].getWidth() / 2, StageScene.uiImages[8].getHeight(), 0, 1);
			countX += StageScene.uiImages[8].getWidth() / 2 + 5;
		}
		g.drawString("" + sellCount, countX, y, 0);
		// The second arrow frame is drawn only when the quantity can still be raised.
		if (canRaiseCount(selling,sellCount,item)) {
			UiUtil.drawImageVariant(g,
					StageScene.uiImages[8], countX
							+ UiUtil.smallFont.stringWidth("" + sellCount)
							+ 5,
					y + (UiUtil.fontHeight - StageScene.uiImages[8].getHeight()) / 2, 
					StageScene.uiImages[8].getWidth() / 2, StageScene.uiImages[8].getHeight(), 1, 1);
		}
		y += UiUtil.fontHeight + 2;
		// The total is the per-unit trade price for this direction multiplied by the quantity.
		g.drawString("总价:  " + Purchase.multiply(Purchase.computePrice(unitPrice, selling, 0, 100),sellCount), x + 10, y, 0);
		y += UiUtil.fontHeight + 2;
		drawIconValue(g, x+10, y, GameManager.getPlayerData().points,StageScene.iconSprite,StageScene.numberImages[2]);
		y += UiUtil.fontHeight + 2;
		if (!selling && !canRaiseCount(selling, sellCount, item)
				&& sellCount == 0) {
			g.setColor(0xff0000);
			g.drawString("余额不足！", x + 10
					+ (w - g.getFont().stringWidth("余额不足！")) / 2, y, 0);
		}
		y += UiUtil.fontHeight + 2;
		g.setColor(0xffffff);
		g.drawString("确定", x + 5, y, 0);
		g.drawString("返回", x + w - UiUtil.smallFont.stringWidth("取消") - 5,
				y, 0);
	}

	/**
	 * Left and right step through memberIds with wraparound and look up the role; on the stat
	 * screen the new member's stats are snapshotted. It returns 1 when the member changed, 2 when
	 * focus moved into the panel, and 0 otherwise, including back, which returns to the main menu.
	 */
	public final int handleMemberKey(int keyCode) {
		switch (keyCode) {
		case 15:
			listIndex--;
			if (listIndex < 0) {
				listIndex = memberIds.length - 1;
			}
			player = GameManager.party
					.findRole(memberIds[listIndex]);
			if (state == 3) {
				refreshPlayer();
			}
			subIndex = 0;
			return 1;
		case 16:
			listIndex++;
			if (listIndex >= memberIds.length) {
				listIndex = 0;
			}
			player = GameManager.party
					.findRole(memberIds[listIndex]);
			subIndex = 0;
			if (state == 3) {
				refreshPlayer();
			}
			return 1;
		case 17:
		case 19:
			// On the stat screen, entering the panel is refused while the member has no points to
			// spend.
			if (state == 3 && player.getStatPoints() <= 0) {
				runCommand(new String[] { "抱歉，没有可分配的点" }, (byte) 1);
				return 0;
			}
			detailMode = false;
			focusActive = true;
			subIndex = 0;
			return 2;
		case 18:
			detailMode = false;
			clearSelection();
			break;
		default:
			break;
		}

		return 0;
	}

	/**
	 * Finalizes point allocation and notifies player.
	 */
	private final void allocatePoint() {
		// Commits only when the snapshot delta is positive. Clearing and retaking the snapshot
		// makes the new values the baseline, so a later back cannot undo them.
		if (player.snapshotDelta > 0) {
			player.clearSnapshot();
			runCommand(new String[] { "加点成功!" }, (byte) 1);
			player.snapshotStats();
			// With no points left, focus goes back to member selection.
			if (player.getStatPoints() <= 0) {
				detailMode = true;
				focusActive = false;
			}
		}
	}

	/**
	 * subIndex picks one of the five editable stats; the change is made only while the panel has
	 * focus.
	 */
	private final void increaseStat() {if (focusActive) player.adjustStat(subIndex, 1);}
	private final void decreaseStat() {if (focusActive ) player.adjustStat(subIndex, -1);}

	/**
	 * Up and down move among the five stats, but only while points remain. Left and right adjust
	 * the stat, and confirm commits. Back restores the snapshot, which throws away unconfirmed
	 * changes, and returns to member selection.
	 */
	private final int handleStatKey(int keyCode) {
		
		switch (keyCode) {
		
		case 13:
			if (player.getStatPoints() <= 0) {
				return 0;
			}
			subIndex--;
			if (subIndex < 0) {
				subIndex = 4;
			}
			return 1;
		case 14:
			if (player.getStatPoints() <= 0) {
				return 0;
			}
			subIndex++;
			if (subIndex > 4) {
				subIndex = 0;
			}
			return 1;
		case 15:
			decreaseStat();
			return 2;
		case 16:
			increaseStat();
			return 2;
		case 17:
		case 19:
			allocatePoint();
			return 3;
		case 18:
			detailMode = true;
			subIndex = 0;
			focusActive = false;
			player.restoreSnapshot();
			refreshPlayer();
			break;
		default:
			break;
		}
		return 0;
	}

	/**
	 * Candidate list for one equipment slot (state 20). Result 2 from castSkill means the item was
	 * equipped, and 0, 1 and 3 are refusals shown as messages. Both a successful equip and back
	 * return to the equipment screen with the 100 sentinel, so the cursor stays on the slots.
	 */
	private final void handleEquip(int keyCode) {
		if (itemList != null) {
			int r = itemList.handleKey(keyCode);
			if (r >= 0) {
				Equipment equipment = (Equipment)itemList.getSelectedItem();
				switch(catalog.castSkill(equipment,player,false))
				{
				case 0:
					// roleLimit may be negative, so its absolute value is used to index nameTable.
					runCommand(new String[]{"只有"+ScriptPlayer.nameTable[Math.abs(equipment.roleLimit)]+"能装备！"},(byte)1);
					return;
				case 1:
					runCommand(new String[]{"等级不够，不能装备！"},(byte)1);
					return;
				case 2:
					enterState(4,0,100);
					break;
				case 3:
					runCommand(new String[]{ScriptPlayer.nameTable[Math.abs(equipment.roleLimit)]+"不能装备!"},(byte)1);
					return;
				default:
					break;
				}
				return;
			}
			switch (keyCode) {
			case 18:
				enterState(4,0,100);
				break;
			default:
				break;
			}
		}
	}

	public final void handleListKey(int keyCode) {
		// A positive result closes the page list and returns to the system menu. listIndex is left
		// unchanged, so the same row stays selected.
		if (pagePanel != null && pagePanel.handleKey(keyCode) > 0) {
			pagePanel.release();
			enterState(15, listIndex, 0);
		}
	}

	/**
	 * Type 0 and type 1 differ only in their message labels and in the extra failure line. The
	 * fusion needs money above ChanceRules' threshold and all three slots filled (the result slot
	 * too) before resolveChance is called.
	 */
	private final void handleFuse(int type) {
		if(fusionSlots!=null){
		String t = "附魔";
		if(type==1){
		t = "注魂";
		}
		if (!ChanceRules.isOverThreshold(catalog)) {
			runCommand(new String[] { "余额不足！" }, (byte) 1);
			return;
		}
		if (fusionSlots[2] == null || fusionSlots[0]==null ||fusionSlots[1]==null	) {
			runCommand(new String[] { "不能" + t + "!" }, (byte) 1);
			return;
		}

		if (ChanceRules.resolveChance((Equipment)fusionSlots[2], catalog,type,
				(Equipment)fusionSlots[0], (ComboGoodsData)fusionSlots[1])) {
			// On success slots 0 and 1 are emptied without returning their items to the inventory,
			// so the inputs are consumed. Slot 2 keeps the result, and the cursor moves onto it.
			runCommand(new String[] { t + "成功!"+"失去金钱" +ChanceRules.threshold}, (byte) 1);
			fusionReady = false;
			pendingSlot = 2;
			int i = 0;
			for (; i < fusionSlots.length - 1; i++) {
				fusionSlots[i] = null;
			}
			return;
		}else{
		String[] strings;
		if(type==0){
		 strings= new String[] { t + "失败!","失去金钱" +ChanceRules.threshold,"失去"+fusionSlots[1].name+"X1"};
		 }else{
		 strings= new String[] { t + "失败!","失去金钱" +ChanceRules.threshold,"失去"+fusionSlots[1].name+"X1","装备注魂为零"};
		 }
		// On failure one of the slot 1 item is added back to the catalog, all three slots are
		// emptied, and the cursor returns to slot 0.
		catalog.addItem(fusionSlots[1], 1);
		runCommand(strings, (byte) 1);
		int i = 0;
		for (; i < fusionSlots.length; i++) {
			fusionSlots[i] = null;
		}
		}
			fusionReady = false;
			pendingSlot = 0;
			
		}
	}

	/**
	 * Placing an item in slot 0 or 1 gives any previous occupant back to the inventory and removes
	 * one of the new item, so each held input is taken from the inventory exactly once. The result
	 * slot is recomputed on every call, even when item is null.
	 */
	private final void setFusionSlot(int slot, Item item,int r){
		if(fusionSlots==null){
			fusionSlots = new Item[3];
		}
		if (item != null) {
		pendingSlot = slot;
		if(slot!=2){
		if(fusionSlots[pendingSlot]!=null){
			catalog.addItem(fusionSlots[pendingSlot], 1);
		}
		}
		fusionSlots[slot] = item;
		if (slot != 2) {
			catalog.removeItem(item,1);
		}
	}
	if(r==1){
	// Mode 1 builds the result with makeAdvanced and any other mode with makeSpread; fusionReady
	// becomes true when a result exists.
	fusionSlots[2] = ChanceRules.makeAdvanced(fusionSlots[0], fusionSlots[1]);
	}else{
	fusionSlots[2] = ChanceRules.makeSpread(fusionSlots[0], fusionSlots[1]);
	}
	if(fusionSlots[2]!=null){
	fusionReady = true;
	}
	}

	/**
	 * States 13 and 33 share this handler. With focusActive the cursor is on two tabs, where
	 * subIndex 0 selects state 33 and 1 selects 13; state is written directly, so the slots
	 * survive a tab change. In fusionMode the cursor moves over the three slots.
	 */
	public final void handleFusionChoice(int keyCode) {
		if (focusActive) {
			switch (keyCode) {
			case 13:
				subIndex--;
				if (subIndex < 0) {
					subIndex = 1;
				}
				state = subIndex==0?33:13;
				return;
			case 14:
				subIndex++;
				if (subIndex > 1) {
					subIndex = 0;
				}
				state = subIndex==0?33:13;
				return;
			case 17:
			case 19:
				// Confirm on a tab starts slot editing at slot 0.
				focusActive = false;
				fusionMode = true;
				pendingSlot = 0;
				return;
			case 18:
				focusActive = false;
				clearSelection();
				break;
			default:
				break;
			}
			return ;
		}
		if (fusionMode) {
			switch (keyCode) {
			case 15:
				pendingSlot--;
				if (pendingSlot < 0) {
					pendingSlot = 2;
					return;
				}
				break;
			case 16:
				pendingSlot++;
				if (pendingSlot > 2) {
					pendingSlot = 0;
					return;
				}
				break;
			// In slot editing, keys 17 and 19 do different things: 17 tries the fusion, and 19
			// opens a picker for the slot under the cursor.
			case 17:
				handleFuse(state==33?0:1);
				break;
			case 18:
				// Back hands every filled input slot back to the inventory, skipping the result
				// slot because it was never taken from it, then empties all slots and returns to
				// the tabs.
				int i = 0;
				for (; i<fusionSlots.length; i++) {
					if(fusionSlots[i]!=null){
					if(i!=fusionSlots.length-1){
					catalog.addItem(fusionSlots[i], 1);
					}
					fusionSlots[i] = null;
					}
				}
				focusActive = true;
				fusionMode = false;
				return;
			case 19:
				// The result slot cannot be picked into.
				if (pendingSlot == 2 ) {
					return;
				}	
				// The current fusion state is remembered so handleFusionPick can come back to it.
				// Slot 0 picks from category 1 (state 31) and slot 1 from category 3 (state 24).
				pendingAction = state;
				if(pendingSlot==0){
				enterState(31, 0,0);
				}else{
				enterState(24, 0,0);
				}
				hasMessage = false;
				messageText = null;
				return;
			default:
				break;
			}
		}
	}

	public final void handleSystemMenuKey(int key) {
		switch (key) {
		case 13:
			// Wraps upward through five rows: from 0 it first becomes 5, so (5-1)%5 gives 4, while
			// row 3 gives 2.
			if(listIndex==0){
				listIndex = 5;
			}
			listIndex = (listIndex-1)%5;
			return;
		case 14:
			listIndex =  (listIndex+1)%5;
			return;
		case 15:
		case 16:
			return;
		case 18:
			clearSelection();
			return;
		case 19:
			// Only key 19 activates a row here. Ids 0 and 1 toggle music, 2 and 3 open the page
			// list with pages 1 and 0 (dialog modes 0 and -1), 4 opens help, and 5 shows the quit
			// prompt by setting state directly.
			switch(menuOrder[listIndex]){
			case 0:
			case 1:
				GameManager.musicPlaying = !GameManager.musicPlaying;
				if(GameManager.musicPlaying){
					GameManager.resumeMusic();
					return;
				}
				GameManager.stopMusic();
				return;
			case 2:
				this.enterState(16,1,0);
				return;
			case 3:
				this.enterState(16,0,0);
				return;
			case 4:
				switchTo(17);
				return;
			case 5:
				state = 18;
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Counts repeats since the last press: calls 1 to 19 do nothing, and from the 20th on, held
	 * left and right repeat stat changes, the trade quantity or list scrolling.
	 */
	public final boolean onKeyHeld(int keyCode) {
		holdTicks++;
		if (holdTicks < 20) {
			return false;
		}
		switch (state) {
		case 3:
			if (focusActive) {
				switch (keyCode) {
				case 15:
					decreaseStat();
					return true;
				case 16:
					increaseStat();
					return true;
				default:
					break;
				}
			}
			break;
		case 6:
		case 8:
		case 10:
			if(itemSelected){
				// longPress=true means a held confirm or back cannot trigger trades; only quantity
				// changes repeat.
				handleItemTrade(keyCode,true,true);
			}else{
				itemList.handleKey(keyCode);
			}
			return false;
		case 7:
		case 9:
		case 11:
		case 43:
		case 44:
		case 45:
		case 66:
		case 67:
			if(itemSelected){
				handleItemTrade(keyCode,false,true);
			}else{
				itemList.handleKey(keyCode);
			}
			return false;
		default:
			break;
		}
		// States with no special handling, and stat screens without focus, fall through here and
		// scroll any open item list.
		if (itemList != null) {
			itemList.handleKey(keyCode);
			return true;
		}
		return false;
	}

	private final void drawPageList(Graphics g) {
		if (pagePanel != null) {
			// Panel frame 12 is used for page mode 0 and frame 11 for every other mode.
			StageScene.drawPanel(g, panelX,50,panelWidth,220,pagePanel.mode==0?12:11);
			pagePanel.paint(g);
		}
	}

	/**
	 * Converts a 1-based role number to a 0-based frame index.
	 */
	public static final int toZeroBased(int row) {
		return row - 1;
	}

	/**
	 * Refreshes the current player snapshot and re-enables key input.
	 */
	private final void refreshPlayer() {
		// The snapshot taken here is the baseline that restoreSnapshot returns to when stat
		// editing is cancelled.
		player.snapshotStats();
		MainCanvas.setKeysEnabled(true);
	}

	private final void loadMembers() {
		memberIds = GameManager.party.memberIds;
		
		// The party may have shrunk since the last visit, so a stale index falls back to the first
		// member.
		if (listIndex >= memberIds.length) {
			listIndex = 0;
		}
		player = GameManager.party.findRole(memberIds[listIndex]);
		detailMode = true;
	}

	/**
	 * Draws two framed columns. On the left are the five editable stats, with a decrease arrow
	 * when the stat was raised and an increase arrow while points remain. On the right are seven
	 * derived stats, read from the snapshot.
	 */
	private final void drawStatBars(Graphics g, int x, int y) {
		int rowY = y + 5;
		int rowX = x + 5;
		// For a 200-wide panel the left column is 80 and the right 90, leaving 30 for margins. At
		// y=150 the height is 220-100-25 = 95.
		int leftW = panelWidth / 2 - 20;
		int rightW = panelWidth - leftW - 30;
		int panelH = 220 - (y - 50) - 20 - 5;
		GameManager.frameRenderer.drawFrame(g, x, y, leftW, panelH);
		GameManager.frameRenderer.drawFrame(g, x + leftW, y, rightW, panelH);
		// wordImages[6] is a strip of 12 label rows: rows 0 to 4 label the editable stats and rows
		// 5 to 11 the derived ones.
		int rowH = wordImages[6].getHeight() / 12;
		for (int i = 0; i < 5; i++) {
			UiUtil.drawImageVariant(g, wordImages[6], rowX, rowY, wordImages[6].getWidth(), rowH, i, 0);
			// The editable values come from stats[1] to stats[5]; row i shows stats[i+1][0].
			int endX = UiUtil.drawNumberLeft(g, digitImages[2], player.stats[i + 1][0], rowX + wordImages[6].getWidth() + 10 + 1,
					rowY + (rowH - digitImages[2].getHeight()) / 2, 11);
			if (subIndex == i && focusActive) {
				if (player.getStatDelta(i) > 0) {
					UiUtil.drawImageVariant(g, uiImages[7], rowX + wordImages[6].getWidth() + 5, rowY + (rowH - uiImages[7].getHeight()) / 2,
							uiImages[7].getWidth() >> 1, uiImages[7].getHeight(), 0, 1);
				}
				if (player.getStatPoints() > 0) {
					UiUtil.drawImageVariant(g, uiImages[7], endX + 2, rowY + (rowH - uiImages[7].getHeight()) / 2, uiImages[7].getWidth() >> 1,
							uiImages[7].getHeight(), 1, 1);
				}
			}
			rowY += rowH + 5;
		}
		int statX = x + leftW + 5;
		int statY = y + 5;
		for (int row = 5; row < 12; row++) {
			UiUtil.drawImageVariant(g, wordImages[6], statX, statY, wordImages[6].getWidth(), rowH, row, 0);
			int total = 0;
			int base = 0;
			switch (row) {
			case 5:
				total = player.getAttack();
				base = player.getSnapshotAttack();
				break;
			case 6:
				total = player.getDefense();
				base = player.getBaseDefense();
				break;
			case 7:
				total = player.getMagicAttack();
				base = player.getSnapshotMagicAttackBase();
				break;
			case 8:
				total = player.getDodge();
				base = player.getSnapshotDodge();
				break;
			case 9:
				total = player.getCrit();
				base = player.getSnapshotCrit();
				break;
			case 10:
				total = player.getSpeed();
				base = player.getSnapshotSpeed();
				break;
			case 11:
				total = player.getMagicDefense();
				base = player.getSnapshotMagicDefenseBase();
				break;
			default:
				break;
			}
			int endX = UiUtil.drawNumberLeft(g, digitImages[2], base, statX + wordImages[6].getWidth() + 3, statY + (rowH - digitImages[2].getHeight()) / 2, 11);
			// bonus from equipment is shown as "+n" after the base value
			if (total - base > 0) {
				endX++;
				// The sign glyph is frame 10 of the 11-frame digit strip in digitImages[3].
				UiUtil.drawImageVariant(g, digitImages[3], endX, statY + (rowH - digitImages[3].getHeight()) / 2, digitImages[3].getWidth() / 11,
						digitImages[3].getHeight(), 10, 1);
				UiUtil.drawNumberLeft(g, digitImages[3], total - base, endX + digitImages[3].getWidth() / 11 - 1, statY + (rowH - digitImages[3].getHeight()) / 2,
						11);
			}
			statY += rowH + 1;
		}
	}

	/**
	 * Draws the shared header, then a left frame with the set emblem and five slots at
	 * slotPositions, and a right frame with the current derived stats. When the panel has focus
	 * the cursor and an info card for the chosen slot are added.
	 */
	private final void drawEquipmentPanel(Graphics g, int x, int y) {
		StageScene.drawPanel(g, panelX, 50, panelWidth, 220, 0);
		drawPlayerHeader(g, panelX + 15, 80);
		int leftW = panelWidth / 2;
		int rightW = panelWidth - leftW - 30;
		int panelH = 220 - (y - 50) - 20 - 5;
		GameManager.frameRenderer.drawFrame(g, x, y, leftW, panelH);
		GameManager.frameRenderer.drawFrame(g, x + leftW, y, rightW, panelH);
		int innerY = y + 5;
		int innerX = x + 5;
		int setX = innerX + (leftW - 10 - uiSprite.cellWidth(13, 0)) / 2;
		int setY = innerY + (panelH - 10 - uiSprite.cellHeight(13, 0)) / 2;
		// Cell 12 marks a member wearing a set (setIndex >= 0) and cell 13 one without.
		UiUtil.drawSpriteAt(g, uiSprite, setX, setY, player.setIndex >= 0 ? 12 : 13);
		if (player.setIndex >= 0 && gemSprites[player.setIndex] != null) {
			gemSprites[player.setIndex].setPosition(setX, setY);
			gemSprites[player.setIndex].render(g);
			// The glow advances one frame per paint, so its speed follows the paint rate.
			gemSprites[player.setIndex].nextFrame();
		}
		if (player.setIndex >= 0) {
			// wordImages[8] holds four set names side by side, chosen by setIndex.
			UiUtil.drawImageVariant(g, wordImages[8], innerX + 8, y + 10, wordImages[8].getWidth() >> 2, wordImages[8].getHeight(), player.setIndex, 1);
		}
		for (int i = 0; i < slotPositions.length; i++) {
			UiUtil.drawSpriteAt(g, uiSprite, innerX + slotPositions[i][0], innerY + slotPositions[i][1], 8);
			if (player.getEquipment(i) != null) {
				UiUtil.drawSpriteFrame(g, iconSprite, innerX + slotPositions[i][0] + 2, innerY + slotPositions[i][1] + 2,
						player.getEquipment(i).iconId);
			}
		}
		if (focusActive) {
			selectCursor.paintAt(g, innerX + slotPositions[subIndex][0], innerY + slotPositions[subIndex][1]);
		}
		int statX = x + leftW + 5;
		int statY = y + 5;
		int rowH = wordImages[6].getHeight() / 12;
		for (int row = 5; row < 12; row++) {
			UiUtil.drawImageVariant(g, wordImages[6], statX, statY, wordImages[6].getWidth(), rowH, row, 0);
			int value = 0;
			switch (row) {
			case 5:
				value = player.getAttack();
				break;
			case 6:
				value = player.getDefense();
				break;
			case 7:
				value = player.getMagicAttack();
				break;
			case 8:
				value = player.getDodge();
				break;
			case 9:
				value = player.getCrit();
				break;
			case 10:
				value = player.getSpeed();
				break;
			case 11:
				value = player.getMagicDefense();
				break;
			default:
				break;
			}
			UiUtil.drawNumberLeft(g, digitImages[2], value, statX + wordImages[6].getWidth() + 1, statY + (rowH - digitImages[2].getHeight()) / 2, 11);
			statY += rowH + 1;
		}
		if (focusActive && drawInfo && player.getEquipment(subIndex) != null) {
			// The card is placed at the height of the chosen slot, and its returned scroll offset
			// is kept for the next frame.
			cardOffset = UiUtil.drawInfoCard(g, null, player.getEquipment(subIndex), iconSprite, panelX + 15, y + 2 + slotPositions[subIndex][1],
					panelWidth - 30, cardOffset);
		}
	}

	/**
	 * Returns the incremented tick, which the caller must store. Within each 12-tick cycle the
	 * arrows sit at their base x for ticks 0 to 5 and 3 px further out for 6 to 11; for example a
	 * stored 5 becomes 6 and draws them outward.
	 */
	public static final int drawBlinkArrows(Graphics g, int leftX, int rightX, int y, Image image, int tick) {
		tick++;
		if (tick % 12 < 6) {
			UiUtil.drawImageVariant(g, image, leftX, y, image.getWidth() >> 1, image.getHeight(), 0, 1);
			UiUtil.drawImageVariant(g, image, rightX, y, image.getWidth() >> 1, image.getHeight(), 1, 1);
		} else {
			UiUtil.drawImageVariant(g, image, leftX - 3, y, image.getWidth() >> 1, image.getHeight(), 0, 1);
			UiUtil.drawImageVariant(g, image, rightX + 3, y, image.getWidth() >> 1, image.getHeight(), 1, 1);
		}
		return tick;
	}

	/**
	 * Draws the portrait, name, HP, MP and EXP bars, then an info strip showing the level and a
	 * value that depends on the state. Blinking arrows appear only while left and right switch
	 * members.
	 */
	private final void drawPlayerHeader(Graphics g, int x, int y) {
		int iconX = x;
		y++;
		int iconY = y;
		UiUtil.drawSpriteAt(g, uiSprite,iconX, iconY, 7);
		// Both the portrait strip (three columns) and the name strip (three rows) are indexed by
		// roleId minus 1, so roleId is expected to be 1 to 3.
		UiUtil.drawImageVariant(g, uiImages[1], iconX+(uiSprite.cellWidth(7, 0)-uiImages[1].getWidth()/3)/2, iconY+2, uiImages[1].getWidth()/3,
				uiImages[1].getHeight(), toZeroBased(player.roleId), 1);
		UiUtil.drawImageVariant(g, uiImages[5],
				iconX+(uiSprite.cellWidth(7, 0)-uiImages[5].getWidth())/2,
				iconY + 4+uiImages[1].getHeight(), uiImages[5].getWidth(), uiImages[5].getHeight()/3, toZeroBased(player.roleId),
				0);
		if (detailMode) {
			arrowTick = drawBlinkArrows(g, iconX, iconX + uiSprite.cellWidth(7, 0)-3, iconY +7+ (uiImages[1].getHeight()-uiImages[0].getHeight())/2,
					uiImages[0], arrowTick);
		}
		int iconW=panelWidth/2-5;
		iconY += 5;
		iconX += uiSprite.cellWidth(7, 0)+5;
		UiUtil.drawImageVariant(g, uiImages[2], iconX, iconY, uiImages[2].getWidth(), uiImages[2].getHeight()>>1, 0, 0);
		UiUtil.drawProgressBar(g, iconX + uiImages[2].getWidth() + 2, iconY - 1, iconW, 17, 18, 19, 14, 15, 16, uiSprite,
				digitImages[0], player.getMaxHp(), player.getHp());
		iconY += uiSprite.cellHeight(14,0) + 3;
		UiUtil.drawImageVariant(g, uiImages[2], iconX, iconY, uiImages[2].getWidth(), uiImages[2].getHeight()>>1, 1, 0);
		UiUtil.drawProgressBar(g, iconX + uiImages[2].getWidth() + 2, iconY - 1, iconW, 23, 24, 25, 20, 21, 22, uiSprite,
				digitImages[0], player.getMaxMp(), player.getMp());
		iconY += uiSprite.cellHeight(21,0) + 3;
		g.drawImage(uiImages[6], iconX, iconY, 0);
		UiUtil.drawProgressBar(g, iconX + (2 + uiImages[6].getWidth()), iconY, iconW, -1, 29, -1, 26, 27, 28, uiSprite,
				digitImages[0], player.getExp(), player.getNextLevelExp());
		int infoY = y + uiSprite.cellHeight(7, 0) + 2;
		GameManager.frameRenderer.drawFrame(g, panelX + 15, infoY, panelWidth - 30, 16);
		x += 5;
		g.drawImage(uiImages[3], x, infoY + (16 - uiImages[3].getHeight()) / 2, 0);
		int valueX = UiUtil.drawNumberLeft(g, digitImages[0], player.getLevel(), x + uiImages[3].getWidth(),
				infoY + (16 - digitImages[0].getHeight()) / 2 + 1, 11) + 5;
		valueX += 10;
		// The strip shows free stat points on the stat screen, skill points on the skill screen,
		// and money everywhere else.
		switch(state){
		case 3:
			g.drawImage(uiImages[4], valueX, infoY + (16 - uiImages[4].getHeight()) / 2, 0);
			UiUtil.drawNumberLeft(g, digitImages[2], player.getStatPoints(), valueX + uiImages[4].getWidth() + 5, infoY + (16 - digitImages[2].getHeight()) / 2, 11);
			return;
		case 14:
			g.drawImage(uiImages[4], valueX, infoY + (16 - uiImages[4].getHeight()) / 2, 0);
			UiUtil.drawNumberLeft(g, digitImages[2], player.getSkillPoints(), valueX + uiImages[4].getWidth() + 5, infoY + (16 - digitImages[2].getHeight()) / 2, 11);
			return;
		default:
			drawIconValue(g, valueX, infoY - 1, catalog.points, iconSprite, digitImages[2]);
			return;
		}
	}

	/**
	 * Draws icon frame 59 and the value 15 px to its right, centred in a 16-pixel row, and returns
	 * the x where the number ends.
	 */
	public static final int drawIconValue(Graphics g, int x, int y, int value, AnimatedSprite2 sprite, Image fontImage) {
		UiUtil.drawSpriteFrame(g, sprite, x, y, 59);
		return UiUtil.drawNumberLeft(g, fontImage, value, x + 15, y + (16 - fontImage.getHeight()) / 2, 11);
	}

	private final void drawMenuOrder(Graphics g) {
		StageScene.drawPanel(g, panelX,50,panelWidth,220,3);
		// Rows are 60% of the panel width and 30 px apart from y=95; each label is centred in a
		// 20-pixel frame.
		int orderW = panelWidth*6/10;
		int orderY =(20-wordImages[3].getHeight()/6)/2;
		int orderX = panelX+(panelWidth-orderW)/2;
		for (int i = 0; i < menuOrder.length; i++) {
			GameManager.frameRenderer.drawFrame(g,orderX, 95+ 30*i,orderW, 20);
			UiUtil.drawImageVariant(g, wordImages[3], orderX+(orderW-wordImages[3].getWidth())/2,95+ 30*i+orderY, wordImages[3].getWidth(),
					wordImages[3].getHeight()/6,menuOrder[i]==0?(GameManager.musicPlaying?0:1):menuOrder[i], 0);
		}
		UiUtil.drawImageVariant(g, uiImages[8], orderX+10, 95+ 30*listIndex+(20-uiImages[8].getHeight())/2,  uiImages[8].getWidth()>>1,
				uiImages[8].getHeight(), 1, 1);
	}
		
	/**
	 * Loads the exchange for taskId and shows its needs and prizes in a BagPanel. For type 1 or 2
	 * it adds a list of boss or map names below. checkRequirements compares the needs with the
	 * inventory and leaves canObtain for handleExchangeKey to read.
	 */
	private final void openExchange(int taskId){
		exchangeTask = SwapConfig.load(taskId);
		listView = new BagPanel(StageScene.uiSprites,StageScene.iconSprite, panelX+15,85,panelWidth-30,160);
		listView.bagItems = exchangeTask.needs;
		listView.otherItems = exchangeTask.prizes;
		listView.	layout(5,UiUtil.fontHeight+5+5, 0, 0);
		int tenth = listView.  panelHeight/10;
		// This is four tenths of the panel height plus 10 plus the font height; for a 160-high
		// panel and a 16-pixel font, 16*4+10+16 = 90, leaving 70 for the name list.
		int sy =2*tenth+(tenth<<1)+10+UiUtil.fontHeight;
		int listHeight = listView.panelHeight-sy;
		listView.	layout(5,sy+5, 0, 2);
		// The offset so far is relative to the panel; adding originY turns it into a screen y for
		// the list.
		sy += listView.originY;
		listView.	checkRequirements(catalog);
		formView = null;
		switch(exchangeTask.type){
		case 1:
		formView = new ItemList();
		formView.setAutoScroll(false);
		formView.  setBounds(listView.originX, sy, listView.panelWidth,listHeight);
		String[][] rows =  new String[exchangeTask.bossIds.length][1];
		int i2=0;
		for(;i2<rows.length;i2++){
		rows[i2][0] = ScriptPlayer.nameTable[exchangeTask.bossIds[i2]];
		}
		formView.setTextRows(rows, state);
		if(!listView.canObtain){
		// When the requirements are not met, the names are tinted.
		formView.textColor = 0xccff00;
		}
		break;
		case 2:
		formView =new ItemList();
		formView.setAutoScroll(false);
		formView.  setBounds(listView.originX, sy, listView.panelWidth,listHeight);
		String[][] rows1 =  new String[exchangeTask.mapIds.length][1];
		int i1=0;
		for(;i1<rows1.length;i1++){
		rows1[i1][0] = StageLoader.load(exchangeTask.mapIds[i1]).name;
		}
		formView.setTextRows(rows1, state);
		if(!listView.canObtain){
		formView.textColor = 0xccff00;
		}
		break;
		default:
		break;
		}
		
		GameManager.setLeftSoftLabel(4);
	}

	private final void drawExchangePanel(Graphics g){
		// The frame for the exchange type is chosen by type + 8. The top box covers four tenths of
		// the panel; the lower box starts just above the name list, or above the second item row
		// when there is none.
		StageScene.drawPanel(g,panelX, 50,panelWidth,220,exchangeTask.type+8);
		GameManager.frameRenderer.drawFrame(g,listView.originX,listView.originY,listView.panelWidth,listView.panelHeight*4/10);
		g.setColor(0xff0000);
		g.drawString("需要物品", listView.originX+5, listView.originY+5, 0);
		int x,y;
		if(formView!=null){
		formView.showBackground = false;
		x = formView.x+5;
		y = formView.y-5-UiUtil.fontHeight;
		}else{
		x = listView.originX+5;
		y = listView.getSecondRowY()-5-UiUtil.fontHeight;
		}
		GameManager.frameRenderer.drawFrame(g,listView.originX,y,listView.panelWidth,listView.panelHeight-(y-listView.originY)-5);
		if(formView!=null){
		formView.paint(g);
		}
			g.setColor(0xff0000);
			if(exchangeTask.type == 0){
			g.drawString("给与物品", x, y+5, 0);
			}else if(exchangeTask.type == 1){
			g.drawString("挑战Boss", x, y+5, 0);
			}else if(exchangeTask.type == 2){
			g.drawString("跳转地图", x, y+5, 0);
			}
		listView.paint(g);
	}

	/**
	 * Every key goes to both the item panel and the name list. Key 19 attempts the exchange,
	 * passing the chosen row (0 when there is no list). Success sets exchanged so the menu closes
	 * after the message.
	 */
	private final void handleExchangeKey(int keyCode){
		int ret;
		if(listView !=null){
			ret= listView.handleKey(keyCode);
			if(ret==-2){
				exitToHost();
			}
		}
		if(formView!=null){
			formView.handleKey(keyCode);
		}
		if(keyCode ==19){
			if(listView.canObtain){
				exchangeTask.apply(catalog,host, formView==null?0:formView.state);
				runCommand(new String[]{"交换成功"},(byte)1);
				exchanged = true;
			}else{
				runCommand(new String[]{"需要的物品不足"},(byte)1);
			}
		}
	}

	private final void drawFormPanel(Graphics g) {
		StageScene.drawPanel(g,panelX,50,panelWidth,220,5);
		drawPlayerHeader(g, panelX+15,80);
		formView.paint(g);
	}

	private final void drawStatPanel(Graphics g) {
		StageScene.drawPanel(g,panelX,50,panelWidth,220,1);
		drawPlayerHeader(g, panelX+15,80);
		drawStatBars(g, panelX+15,150);
	}
	
	private final void drawQuitPrompt(Graphics g) {
		// The previous colour is restored at the end so later drawing is not tinted.
		int oldColor = g.getColor();
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(UiUtil.colorWhite);
		g.drawString("是否返回主菜单", (240 - UiUtil.smallFont
				.stringWidth("是否返回主菜单")) / 2+3, 160, 0);
		g.drawString("是", 3+3, 320 - UiUtil.fontHeight, 0);
		g.drawString("否", 240
				- UiUtil.smallFont.stringWidth("否") - 3-3, 320 - UiUtil.fontHeight, 0);
		g.setColor(oldColor);
	}

	public final void drawScreen(Graphics g) {
		// The screen is darkened first; the scrolling message and then the dialog are painted last
		// so they sit above every screen.
		FrameRenderer.fillScreenWithBlackMask(g);
		switch (state){
		case 0:
			drawMenuItems(g);
			break;
		case 1:
			drawInventoryPanel(g);
			break;
		case 3:
			drawStatPanel(g);
			break;
		case 4:
			drawEquipmentPanel(g, panelX+15,150);
			break;
		case 5:
			drawQuestListPanel(g);
			break;
		case 6:
		case 8:
		case 10:
			itemList.paint(g);
			if(itemSelected){
			drawItemDetail(g,sellCount,true,(Item)itemList.getSelectedItem());
			}
			break;
		case 7:
		case 9:
		case 11:
		case 43:
		case 44:
		case 45:
		case 66:
		case 67:
			itemList.paint(g);
			if(itemSelected){
			drawItemDetail(g,sellCount,false,(Item)itemList.getSelectedItem());
			}
			break;
		case 13:
		case 33:
			drawFusionPanel(g);
			break;
		case 14:
			drawFormPanel(g);
			break;
		case 15:
			drawMenuOrder(g);
			break;
		case 16:
			drawPageList(g);
			break;
		case 17:
			StageScene.drawPanel(g,panelX, 50,panelWidth,220,13);
			helpScreen.paint(g);
			break; 
		case 18:
			drawQuitPrompt(g);
			break;
		case 20:
		case 24:
		case 31:
			itemList.paint(g);
			break;
		case 21:
		case 41:
		case 42:
			StageScene.drawFrame(g,panelX,50,panelWidth,220);
			formView.paint(g);
			break;
		case 46:
			this.drawStory(g);
			break;
		case 48:
			drawTaskPanel(g);
			break;
		case 49:
			drawExchangePanel(g);
			break;
		default:
			break;
		}

		if (hasMessage) {
			// The returned offset is stored so the text keeps scrolling across frames.
			messageOffset = UiUtil.drawScrollingText(g,
					140, 50, 318 - UiUtil.fontHeight, messageText, 0xFFFFFF,
					messageOffset,false);
		}
		if(dialogOpen){
			dialog.render(g);
		}
	}

	public final void closeForm(){
		if (formView != null) {
			formView.  clear();
			formView = null;
		}
		hasMessage = false;
		messageText = null;
	}

	private void disableInput(){
		// The next enterState will keep the current itemList instead of clearing it.
		inputEnabled = false;
	}

	private final void drawTaskPanel(Graphics g) {
		StageScene.drawFrame(g, panelX,50,panelWidth,220);
		// The description frame is sized to the list's content height, not its bounds.
		GameManager.frameRenderer.drawFrame(g,scrollList.x-5,scrollList.y-5,scrollList.width+10,scrollList.contentHeight+10);
		scrollList.paint(g);
		int x = panelX+15;
		int y = 80+descriptionHeight+5;
		GameManager.frameRenderer.drawFrame(g,scrollList.x-5,y,scrollList.width+10,220-(y-50)-25);
		y+=2;
		g.setColor(0xf3f958);
		x+=5;
		g.drawString("任务奖励", x, y, 0);
		y += UiUtil.fontHeight + 2;

		// Shows no reward only when there are no prize items, gold or experience.
		if (listView==null&&task.prizeGold <= 0 && task.prizeExp<= 0) {
			g.setColor(0xffffff);
			g.drawString("无奖励", x, y, 0);
			return;
		}
		if(listView!=null){
			// With prize items, the gold and experience rows are moved below the items' measured
			// height.
			y=listView.originY+listView.measureHeight(2);
			y+=5;
		}
		x+=5;
		if (task.prizeGold > 0) {
			UiUtil.drawSpriteFrame(g, iconSprite, x, y, 59);
			UiUtil.drawNumberLeft(g, digitImages[0],
					task.prizeGold, x + 16, y
							+ (16 - digitImages[0].getHeight()) / 2, 11);
			y += 16;
		}
		if (task.prizeExp > 0) {
			UiUtil.drawSpriteFrame(g, iconSprite, x, y, 60);
			UiUtil.drawNumberLeft(g, digitImages[0],
					task.prizeExp, x + 16, y
							+ (16 - digitImages[0].getHeight()) / 2, 11);
		}
		if(listView!=null){
			listView.paint(g);
		}
	}

	private final void handleTaskChoice(int keyCode){
		// Back from the prize panel or the description reopens the quest list in the same category
		// and at the saved row, with focus on the category tabs.
		if(listView !=null && listView.handleKey(keyCode)==-2){
			enterState(5, subIndex, pendingSlot);
			detailMode = false;
			focusActive= true;
			return;
		}
		if(scrollList != null && scrollList.handleKey(keyCode)==-2){
			enterState(5, subIndex, pendingSlot);
			detailMode = false;
			focusActive= true;
			return;
		}
	}

	/**
	 * Builds the task detail: the description lines go into a 73-pixel scrolling list, and a prize
	 * panel is created only when the prize table has items for this task.
	 */
	private final void openTask(int id){
		task =    GameManager.questLog.getQuest(id);
		task.buildDescription(	GameManager.questLog,catalog);
		descriptionHeight = 73;
		scrollList = new PagedList();
		scrollList.setBounds(panelX+15+5,82,panelWidth-30-10, descriptionHeight);
		scrollList.setTexts(task.descriptionLines, task.lineColors);
		listView = null;
		Item[] rows = GameManager.prizeTable.getItems(task.prizeId);
		if(rows!=null&&rows.length>0){
			listView =new BagPanel(StageScene.uiSprites,StageScene.iconSprite, panelX+5, 80+descriptionHeight+5+UiUtil.fontHeight,panelWidth,220);
			listView.otherItems = rows;
			listView.layout(20,5,0, 2);
			GameManager.setLeftSoftLabel(4);
			return;
		}
	}

	/**
	 * The tab cursor is a shared static built on first use from a 3-frame image; it animates only
	 * while the tab column has focus.
	 */
	private final void updateCursor(){
		if(cursorSprite==null){
			cursorSprite = new AnimatedSprite(StageScene.uiImages[13], 3, 0, -1);
			cursorSprite.interval = 100;
		}
		if (focusActive) {
			cursorSprite.start();
			return;
		}
		cursorSprite.stop();
	}

	private final void drawQuestListPanel(Graphics g) {
		updateCursor();
		StageScene.drawPanel(g, panelX,50,panelWidth,220,4);
		formView.paint(g);
		int iconX ;
		int iconY ;
		int iconW = wordImages[7].getWidth();
		int iconH = wordImages[7].getHeight()/2;
		iconY=formView.y+5;
		for(int i = 0;i<2;i++){
			iconX=panelX+15;
			UiUtil.drawSpriteAt(g, uiSprite,iconX,iconY,9);
			UiUtil.drawImageVariant(g, wordImages[7],iconX+(uiSprite.cellWidth(9, 0)-iconW)/2,iconY+ (uiSprite.cellHeight(9, 0)-iconH)/2, iconW, iconH, i, 0);
			if (subIndex ==i) {
				cursorSprite.paintAt(g, iconX,iconY);
			}
			iconY+=1+uiSprite.cellHeight(9,0);
		}
	}

	/**
	 * The five tab cells are placed relative to itemList.y, so itemList must exist, which showTab
	 * ensures when entering state 1.
	 */
	private final void drawInventoryPanel(Graphics g) {
		updateCursor();
		StageScene.drawPanel(g,panelX,50,panelWidth,220,2);
		drawPlayerHeader(g,panelX+15,80);
		int iconX = 0;
		int iconY = 0;
		int iconW = wordImages[5].getWidth();
		int iconH = wordImages[5].getHeight()/5;
		for(int i = 0;i<5;i++){
			iconX = panelX+15;
			iconY =itemList.y+5+ (1+uiSprite.cellHeight(9, 0))*i;
			UiUtil.drawSpriteAt(g, uiSprite,iconX,iconY,9);
			UiUtil.drawImageVariant(g, wordImages[5],iconX+(uiSprite.cellWidth(9, 0)-iconW)/2,iconY+ (uiSprite.cellHeight(9, 0)-iconH)/2, iconW, iconH, i, 0);
			if (subIndex ==i) {
				cursorSprite.paintAt(g, iconX, iconY);
			}
		}
		itemList.paint(g);
	}

	/**
	 * The grid is created once and reused afterwards, with only its items replaced; its left edge
	 * leaves 35 px for the tab column.
	 */
	private void showTab(int subCategory) {
		subIndex = subCategory;
		if (itemList == null) {
			itemList = new ItemGrid(state);
			itemList.setBounds(panelX+15 +35,150, panelWidth-30 -35, 95);
			itemList.setItems(catalog.listItems(subIndex));
		} else {
			itemList.setItems(catalog.listItems(subIndex));
		}
		itemList.setFocused(false);
		itemList.role = player;
	}

	private final void openSkillList() {
		formView = new ItemList();
		formView.setBounds(panelX+15,150, panelWidth-30,95);
		formView.role =player;
		formView.setItems(Skill.createSkills(player),state,iconSprite,selectCursor);
		formView.selected  = false;
		formView.setFocused(false);
		focusActive = false;
		detailMode = true;
	}

	/**
	 * For a nonzero type the list is loaded from subIndex as it stood before this call, which
	 * matches type when handleTaskChoice passes subIndex back in. The saved row is then restored.
	 */
	private void showSubList(int type, int curSelection) {
		formView = new ItemList();
		formView.setBounds(panelX+15+34, 85,	panelWidth-30-35,155);
		if (type == 0) {
			formView.setItems(GameManager.questLog.getQuests(0),state,null,null);
		} else {
			formView.setItems(GameManager.questLog.getQuests(subIndex),state,null,null);
		}
		// The list row is restored before focus returns to the category tabs.
		formView.state = curSelection;
		subIndex = type;
		detailMode = false;
		focusActive = true;
		formView.setFocused(false);
	}

	private void openStory() {
		// Both soft-key labels are hidden while the story runs.
		storyView = new RewardScreen2(game);
		GameManager.setLeftSoftLabel(-1);
		GameManager.setRightSoftLabel(-1);
	}

	private final void drawStory(Graphics g) {
		storyView.render(g);
	}

	private final boolean isStoryDone(int keyCode) {
		return storyView.onKeyPressed(keyCode);
	}

	private void openServiceInfo() {
		formView = new ItemList(host);
		formView.setBounds(panelX+15, 80,	panelWidth-30,165);
		String[][] info = {
				{"超值服务","游戏难度太大，享受超值服务带来的特殊快感吧",},
				{"领取奖励","为了感谢您对本游戏的大力支持，发送短信金额满一定值元即免费赠送优惠大礼包一份。"},
		};
		
		// Each row is a title and a body; the state code 21 is passed with the rows.
		formView.setTextRows(info, 21);
	}

	private void openBuyInfo() {
		formView = new ItemList(host);
		formView.setBounds(panelX+15, 80,	panelWidth-30,165);
		String[][] info = {
				{"购买神秘装备","（便捷,购买之后，请自行存档，以免丢失。）购买神秘装备"},
				{"购买锻造材料","（便捷,购买之后，请自行存档，以免丢失。）购买锻造材料"},
				{"购买绝世药品","（便捷,购买之后，请自行存档，以免丢失。）购买珍贵药品"},
				{"购买任务道具","（便捷,购买之后，请自行存档，以免丢失。）购买任务道具"},
		};
		
		// The four rows match, in order, the shops that handleKeyPress opens from state 42.
		formView.setTextRows(info, 42);
	}

	private void openNoteList() {
		ConfigReader reader = ConfigReader.open("/res/data/note.txt");
		// Each id is a row key in the note file, whose first two values become a title and a body;
		// the ids are kept on the list.
		int[] noteIds = new int[]{5,6,7,8,9,10};
		String[][] rows = new String[noteIds.length][2];
		for (int i = 0; i < rows.length; i++) {
			String[] values = reader.getRow(
					"" + noteIds[i]);
			rows[i][0] = values[0];
			rows[i][1] = values[1];
		}
		formView = new ItemList(host);
		formView.setBounds(panelX+15, 80,panelWidth-30, 165);
		formView.setTextRows(rows, 41);
		formView.itemIds = noteIds;
	}

	/**
	 * Performs every full state change. Key presses are disabled during setup and re-enabled at
	 * the end, and the message, soft keys and info card flag are reset. The page and selected
	 * arguments mean different things per state, and selected = 100 in states 4, 13 and 33 resumes
	 * focus inside the panel.
	 */
	public final void enterState(int nextState, int page,int selected){
		MainCanvas.setKeyPressEnabled(false);
		state = nextState;
		hasMessage = false;
		messageText = null;
		// The old grid is cleared unless disableInput asked to keep it.
		if(inputEnabled && itemList != null){
			itemList.  clearItems();
			itemList = null;
		}
		GameManager.setLeftSoftLabel(0);
		GameManager.setRightSoftLabel(1);
		inputEnabled = true;
		drawInfo=true;
		switch (nextState) {
		case 0:
			resetCooldown();
			break;
		case 1:
			loadMembers();
			// On the inventory screen the selected argument is the tab to open.
			showTab(selected);
			break;
		case 3:
			loadMembers();
			refreshPlayer();
			setMessage("左右选择人物，确定或中键选择进入加点。按返回键返回主菜单；上下选择加点的项，左右进行加点操作（按住不动快速加点），只有按中键或确认键才确定进行加点。按返回键选择人物。");
			break;
		case 4:
			loadMembers();
			refreshGems();
			if(selected==100){
				focusActive = true;
				detailMode = false;
			}
			break;
		case 5:
			showSubList(page, selected);
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 43:
		case 44:
		case 45:
		case 66:
		case 67:
			sellCount = 0;
			itemSelected = false;
			openShopPage();
			break;
		case 13:
			if(selected==100){
				fusionMode = true;
				focusActive = false;
			}else{
				enterListMode(1);
			}
			setMessage("左右键选择注魂的位置，中键确定进入物品界面选择物品。当两个格子都放满物品时，按确定键进行注魂。");
			break;
		case 14:
			loadMembers();
			openSkillList();
			break;
		case 16:
			pagePanel = new Dialog(game,this,panelX+15+5,85,panelWidth-30-10, 160);
			// The dialog mode is page minus 1, so page 1 gives mode 0.
			pagePanel.setMode(page-1);
			break;
		case 17:
			helpScreen = new HelpScreen(panelX+15,85,panelWidth-30,160);
			helpScreen.setPage(1);
			break;
		case 20:
			openFromMenu(page);
			break;
		case 21:
			openServiceInfo();
			break;
		case 24:
			openCatalog();
			break;
		case 31:
			openCatalogEquip();
			break;
		case 33:
			setMessage("左右键选择附魔的位置，中键确定进入物品界面选择附魔物品。当两个格子都放满同样物品时，按确定键进行附魔。");
			if(selected==100){
				fusionMode = true;
				focusActive = false;
				break;
			}
			enterListMode(0);
			break;
		case 41:
			openNoteList();
			break;
		case 42:
			openBuyInfo();
			break;
		case 46:
			openStory();
			break;
		case 48:
			openTask(page);
			break;
		case 49:
			openExchange(page);
			break;
		default:
			break;
		}
		MainCanvas.setKeyPressEnabled(true);
	}
 
	/**
	 * Loads the fusion label images once, puts focus on tab r, and allocates the slots only if
	 * they do not exist yet, so existing slot contents are kept.
	 */
	private final void enterListMode(int r)
	{
		if(fusionTabLabels==null){ 
			fusionTabLabels = StageScene.uiImages[14];
			fusionSlotLabels = StageScene.uiImages[15];
		}
		detailMode = false;
		fusionMode = false;
		focusActive = true;
		subIndex=r;
		pendingSlot = 0;
		if(fusionSlots==null){
			fusionSlots=new Item[3];
		}
	}

	private final void drawFusionPanel(Graphics g)
	{
		updateCursor();
		StageScene.drawPanel(g, panelX,50,panelWidth,220,state==33?7:6);
		int startx = panelX+15+34;
		int w = panelWidth-30-35;
		int selX = 0,selY=0;
		GameManager.frameRenderer.drawFrame(g, startx, 85, w, 160);
		// Splits the free width around two 20-pixel slots; with w=130, xoffset is 30, the slots
		// start at +30 and +80, and the result slot at +55 sits between them.
		int xoffset =(w-40)/3;
		for(int i = 0;i<2;i++){
			UiUtil.drawSpriteAt(g, uiSprite,startx+xoffset+(xoffset+20)*i, 95, 8);
			if(fusionSlots[i]!=null){
				UiUtil.drawSpriteFrame(g,iconSprite,startx+xoffset+(xoffset+20)*i+2, 97, fusionSlots[i].iconId);
			}
			UiUtil.drawImageVariant(g,fusionSlotLabels,startx+xoffset+(xoffset+20)*i+(20-fusionSlotLabels.getWidth())/2, 120, fusionSlotLabels.getWidth(), fusionSlotLabels.getHeight()/3, i, 0);
			if(i==pendingSlot){
				selX=startx+xoffset+(xoffset+20)*i;
				selY=95;
			}
		}
		int resultX = startx+xoffset+(xoffset+20)/2;
		UiUtil.drawSpriteAt(g, uiSprite,resultX, 145, 8);
		if(fusionSlots[2]!=null){
			UiUtil.drawSpriteFrame(g,iconSprite,resultX+2, 147, fusionSlots[2].iconId);
			if(fusionReady){
				// The result icon stays masked while a result is computed but not yet fused.
				GameManager.frameRenderer.fillBlackMask(g, resultX+2, 147, iconSprite.getPartWidth(), iconSprite.getPartHeight());
			}
		}
		UiUtil.drawImageVariant(g, fusionSlotLabels, resultX+(20-fusionSlotLabels.getWidth())/2, 170, fusionSlotLabels.getWidth(), fusionSlotLabels.getHeight()/3, 2, 0);
		if(2==pendingSlot){
			selX=resultX;
			selY=145;
		}
		int offset=panelX+15+34+(w-panelWidth/2)/2;
		int dw = panelWidth/2;
		GameManager.frameRenderer.drawFrameWithFill(g, offset, 197, dw, 40,0,null);
		offset+=5;
		g.setColor(0xffcc00);
		g.drawString("需:", offset, 197+(20-UiUtil.fontHeight)/2, 0);
		// Shows the cost (ChanceRules.threshold) and, below it, the player's money, both aligned
		// after the width of the same label.
		drawIconValue(g,	offset+g.getFont().stringWidth("需:")+5,199, ChanceRules.threshold,iconSprite,digitImages[0]);
		g.setColor(0xffcc00);
		g.drawString("共:", offset, 217+(20-UiUtil.fontHeight)/2, 0);
		drawIconValue(g,	offset+g.getFont().stringWidth("需:")+5,219, catalog.points,iconSprite,digitImages[2]);
		
		int tabW = fusionTabLabels.getWidth();
		int tabH =fusionTabLabels.getHeight()>>1;
		int tabX = panelX+15;
		int tabY = 90;
		// Tab 1 is drawn at the top and tab 0 below it.
		for (int i = 1; i >= 0; i--) {
			UiUtil.drawSpriteAt(g, uiSprite,tabX, tabY, 9);
			UiUtil.drawImageVariant(g, fusionTabLabels, tabX+(uiSprite.cellWidth(9, 0)-tabW)/2, tabY+ (uiSprite.cellHeight(9, 0)-tabH)/2, tabW, tabH, i, 0);
			if (subIndex ==i) {
				cursorSprite.paintAt(g, tabX, tabY);
			}
			tabY += 1 + uiSprite.cellHeight(9, 0);
		}
		// The slot cursor and the info card appear only in slot editing, and only after a slot
		// position was recorded.
		if(fusionMode && selX>0 && selY>0){
			selectCursor.paintAt(g, selX,selY);
			if(drawInfo && fusionSlots[pendingSlot]!=null){
				cardOffset=UiUtil.drawInfoCard(g, null, fusionSlots[pendingSlot],iconSprite,panelX+15+35, selY,panelWidth-30-35,cardOffset);
			}
		}
	}

	public final void switchTo(int nextState) {
		// Resets listIndex before the change, unlike a direct call to enterState.
		listIndex = 0;
		enterState(nextState, 0, 0);
	}

	/**
	 * Up and down cycle the five slots. Confirm offers Equip and Cancel, plus Unequip when the
	 * slot is occupied; handleEquipDialog reads options 0 and 2. Back returns to member selection.
	 */
	private final int handleEquipKey(int keyCode) {
		switch (keyCode) {
		case 13:
			subIndex--;
			if (subIndex < 0) {
				subIndex = 4;
			}
			return 1;
		case 14:
			subIndex++;
			if (subIndex >= 5) {
				subIndex = 0;
			}
			return 1;
		case 17:
		case 19:
			if (player.equipment[subIndex] != null) {
				runCommand(new String[] { "装备", "取消", "卸载" }, (byte) 2);
			} else {
				runCommand(new String[] { "装备", "取消" }, (byte) 2);
			}
			return 2;
		case 18:
			detailMode = true;
			focusActive = false;
			subIndex = 0;
			return 1;
		default:
			return 0;
		}
	}
	
	private final void openItemList(int state,Item[] items){
		itemList = new ItemGrid(state);
		itemList.setBounds(panelX+15,80, panelWidth-30,160);
		itemList.setItems(items);
		itemList.setFocused(true);
	}

	private final void openFromMenu(int idx){
		// Lists the owned equipment that fits slot idx for the current member.
		openItemList(state, catalog.getEquipment(idx));
		itemList.role = player;
	}

	private final void openCatalog(){
		openItemList(state, catalog.listItems(3));
	}

	private final void openCatalogEquip(){
		openItemList(state, catalog.listItems(1));
	}

	/**
	 * Sell pages (6, 8, 10) list owned items, and buy pages list catalogue items by kind or
	 * equipment type. States 66 and 67 build fixed lists of copies, and any other state leaves the
	 * list null.
	 */
	private final void openShopPage() {
		Item[] items = null;
		switch (state) {
		case 6:
			items=catalog.listItems(0);
			break;
		case 7:
			items = catalog.getItemsByKind(0);
			break;
		case 8:
			items = catalog.getOwnedEquipmentByTypes(new int[]{2});
			break;
		case 9:
			items = catalog.getEquipmentOfTypes(new int[]{2});
			break;
		case 10:
			items = catalog.getOwnedEquipmentByTypes(new int[]{0, 1, 3, 4});
			break;
		case 11:
			items = catalog.getEquipmentOfTypes(new int[]{0, 1, 3, 4});
			break;
		case 43:
			items = catalog.getDefaultEquipment();
			break;
		case 44:
			items = catalog.getItemsByKind(3);
			break;
		case 45:
			items = catalog.getItemsByKind(2);
			break;
		case 66:
			items = new Item[]{
			ItemManager.consumables[11].copy(0)};
			break;
		case 67:
			items = new Item[]{
			ItemManager.allMissionGoods[12].copy(0),
			ItemManager.allMissionGoods[11].copy(0),
			ItemManager.allMissionGoods[10].copy(0),
			ItemManager.allMissionGoods[6].copy(0),
			ItemManager.allComboGoods[0].copy(0),
			ItemManager.allComboGoods[1].copy(0),
			ItemManager.allComboGoods[2].copy(0),
			ItemManager.allComboGoods[3].copy(0),
			ItemManager.allComboGoods[4].copy(0),
			};
			break;
		default:
			break;
		}
		openItemList(state, items);
	}

	/**
	 * Loads the glow sprite of the current player's equipment set.
	 */
	private final void refreshGems() {
		if (gemSprites == null) {
			gemSprites = new AnimatedSprite2[4];
		}
		if (player.setIndex >= 0
				&& gemSprites[player.setIndex] == null) {
			// The set's glow is created once and reused on later visits.
			gemSprites[player.setIndex] = new AnimatedSprite2(
					"/res/ui/guang.sprite", StageScene.uiImages[16
							+ player.setIndex]);
		}
		// subIndex is shared with other screens, so a value above 5 is reset to 0 here.
		if(subIndex>5){
			subIndex = 0;
		}
	}
	
	public void exitToHost(){
		host.resetState();
	}

	public void showDialog(NpcConfig stage){
		// Any dialog already open is torn down first, so only one is open at a time; key input to
		// MainCanvas is switched off while it is shown.
		onHide();
		dialog = new DialogPanel();
		dialog.setStage(stage);
		dialog.menu=this;
		dialogOpen = true;
		MainCanvas.setKeysEnabled(false);
	}

	public void onPress(int n, int n2) {
	}

	public void onHide() {
		if(dialog!=null){
			dialog.reset();
			dialog = null;
		}
		dialogOpen = false;
		// Key input is switched back on once the dialog is gone.
		MainCanvas.setKeysEnabled(true);
	}

	public void runCommand(String[] content,byte action){
		NpcConfig command = new NpcConfig();
		command.labels = content;
		// The action is stored as the config level. Messages here use 1, option menus 2 and the
		// money prompt 6, the same values onShow and its helpers test on dialog.mode.
		command.level = action;
		showDialog(command);
		drawInfo=false;
		// The widgets are deselected so no cursor shows behind the dialog; onShow selects them
		// again.
		if(listView !=null){
			listView.setConfirmPending(false);
		}
		if(formView!=null){
			formView.selected = false;
		}
		if(itemList!=null){
			itemList.selected = false;
		}
	}

	private final void closeDialog() {
		onHide();
		// A successful exchange leaves the menu as soon as its confirmation is dismissed.
		if (exchanged) {
			exitToHost();
			return;
		}
		if (lockAfterDialog) {
			disableInput();
		}
	}

	/**
	 * Handles the inventory option menu and returns true when onShow should close the dialog. It
	 * returns false after runCommand, because that already replaced the dialog with a message that
	 * must stay open.
	 */
	private final boolean handleBagDialog() {
		// On non-consumable tabs cursor 0 is Cancel.
		if (dialog.cursor == 0 && subIndex != 0) {
			return true;
		}
		switch (subIndex) {
		case 0:
			switch (dialog.cursor) {
			case 0:
				{
					String s = catalog.useItem(player, (Item) itemList.getSelectedItem());
					if (s == null) {
						runCommand(new String[] { "使用失败！" }, (byte) 1);
					} else {
						runCommand(new String[] { s }, (byte) 1);
						// The list is refreshed only when the returned text starts with the
						// success phrase.
						if (s.startsWith("使用成功")) {
							itemList.refreshItems(catalog.listItems(0));
						}
					}
					return false;
				}
			case 1:
				return true;
			case 2:
				if (catalog.discardItem((Item) itemList.getSelectedItem(), 1)) {
					runCommand(new String[] { "丢弃成功！" }, (byte) 1);
					itemList.refreshItems(catalog.listItems(0));
				} else {
					runCommand(new String[] { "不能丢弃！" }, (byte) 1);
				}
				return false;
			default:
				return true;
			}
		case 1:
			if (dialog.itemCount == 3) {
				switch (dialog.cursor) {
				case 1:
					if (catalog.discardItem((Item) itemList.getSelectedItem(), 1)) {
						runCommand(new String[] { "丢弃成功！" }, (byte) 1);
						itemList.refreshItems(catalog.listItems(1));
					} else {
						runCommand(new String[] { "丢弃失败！" }, (byte) 1);
					}
					return false;
				default:
					return true;
				}
			}
			if (dialog.itemCount == 2) {
				switch (dialog.cursor) {
				case 0:
					return true;
				case 1:
					if (catalog.discardItem((Item) itemList.getSelectedItem(), 1)) {
						runCommand(new String[] { "丢弃成功！" }, (byte) 1);
						itemList.refreshItems(catalog.listItems(1));
					} else {
						runCommand(new String[] { "丢弃失败！" }, (byte) 1);
					}
					return false;
				default:
					break;
				}
			}
			break;
		case 3:
			if (dialog.itemCount == 3) {
				switch (dialog.cursor) {
				case 1:
					// Outside a fusion flow, option 1 falls through to the discard below, like
					// option 2.
					if (pendingAction != 33 && pendingAction != 13) {
						break;
					}
					// In a fusion flow the item goes into fusionSlots[listIndex], and any item
					// already there is handed back to the inventory.
					if (fusionSlots[listIndex] != null) {
						catalog.addItem(fusionSlots[listIndex], 1);
					}
					fusionSlots[listIndex] = (Item) itemList.getSelectedItem();
					catalog.removeItem((Item) itemList.getSelectedItem(), 1);
					return true;
				case 2:
					break;
				default:
					return true;
				}
				if (catalog.discardItem((Item) itemList.getSelectedItem(), 1)) {
					runCommand(new String[] { "丢弃成功！" }, (byte) 1);
					itemList.refreshItems(catalog.listItems(3));
				} else {
					runCommand(new String[] { "不能丢弃！" }, (byte) 1);
				}
				return false;
			}
			if (dialog.itemCount == 2) {
				switch (dialog.cursor) {
				case 1:
					if (catalog.discardItem((Item) itemList.getSelectedItem(), 1)) {
						runCommand(new String[] { "丢弃成功！" }, (byte) 1);
						itemList.refreshItems(catalog.listItems(3));
					} else {
						runCommand(new String[] { "不能丢弃！" }, (byte) 1);
					}
					return false;
				default:
					break;
				}
			}
			break;
		default:
			switch (dialog.cursor) {
			case 1:
				if (catalog.discardItem((Item) itemList.getSelectedItem(), 1)) {
					runCommand(new String[] { "丢弃成功！" }, (byte) 1);
					itemList.refreshItems(catalog.listItems(subIndex));
				} else {
					runCommand(new String[] { "不能丢弃！" }, (byte) 1);
				}
				return false;
			default:
				return true;
			}
		}
		return true;
	}

	private final boolean handleEquipDialog() {
		// For the equipment option menu, cursor 0 opens the candidate list for the slot under the
		// cursor and 2 unequips it; other choices just close.
		if (dialog.mode == 2) {
			switch (dialog.cursor) {
			case 0:
				enterState(20, subIndex, 0);
				cardOffset = 0;
				break;
			case 2:
				if (catalog.unequip(subIndex, player)) {
					runCommand(new String[] { "卸载成功" }, (byte) 1);
				} else {
					runCommand(new String[] { "卸载失败" }, (byte) 1);
				}
				return false;
			default:
				break;
			}
		}
		return true;
	}

	private final boolean handleEquipConfirm() {
		if (dialog.mode == 6) {
			// This dialog mode runs castSkill with true. Result 2 returns to the equipment screen,
			// decrements GameManager.playerLevel and saves the settings.
			switch (catalog.castSkill((Equipment) (Item) itemList.getSelectedItem(), player, true)) {
			case 0:
				runCommand(new String[] { "不能装备！" }, (byte) 1);
				break;
			case 1:
				runCommand(new String[] { "等级不够,不能装备！" }, (byte) 1);
				break;
			case 2:
				enterState(4, 0, 100);
				GameManager.playerLevel--;
				GameManager.saveSettings();
				break;
			default:
				break;
			}
			return true;
		}
		return true;
	}

	public final void onShow() {
		// Undoes the deselection done by runCommand before any handler runs.
		drawInfo = true;
		if (formView != null) {
			formView.selected = true;
		}
		if (listView != null) {
			listView.setConfirmPending(true);
		}
		if (itemList != null) {
			itemList.selected = true;
		}
		// Mode 1 dialogs are plain messages, so they only close, which may leave the menu or lock
		// input.
		if (dialog.mode == 1) {
			closeDialog();
			return;
		}
		boolean close = true;
		switch (state) {
		case 1:
			close = handleBagDialog();
			break;
		case 4:
			close = handleEquipDialog();
			break;
		case 20:
			close = handleEquipConfirm();
			break;
		case 24:
			// In the fusion picker's three-option menu, cursor 0 places the item in the current
			// slot and closes, and cursor 1 discards it and returns to the inventory screen.
			if (dialog.itemCount == 3) {
				if (pendingAction != 33 && pendingAction != 13) {
					break;
				}
				switch (dialog.cursor) {
				case 0:
					setFusionSlot(pendingSlot, (Item) itemList.getSelectedItem(), pendingAction == 33 ? 0 : 1);
					onHide();
					return;
				case 1:
					if (catalog.discardItem((Item) itemList.getSelectedItem(), 1)) {
						runCommand(new String[] { "丢弃成功！" }, (byte) 1);
						enterState(1, subIndex, 0);
						return;
					}
					runCommand(new String[] { "不能丢弃！" }, (byte) 1);
					return;
				default:
					break;
				}
				break;
			}
			// In the two-option menu, cursor 0 discards the item.
			if (dialog.itemCount == 2) {
				switch (dialog.cursor) {
				case 0:
					if (catalog.discardItem((Item) itemList.getSelectedItem(), 1)) {
						runCommand(new String[] { "丢弃成功！" }, (byte) 1);
						enterState(1, subIndex, 0);
						return;
					}
					runCommand(new String[] { "不能丢弃！" }, (byte) 1);
					return;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
		// Handlers that opened a follow-up message returned false, so that message stays open.
		if (close) {
			onHide();
		}
	}

	public final void onPointerPressed(int x, int y) {}
}
