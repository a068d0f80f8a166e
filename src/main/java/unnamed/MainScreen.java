/*
 * Runs the title menu and its sub-screens as a state machine: state selects what tick, render and
 * onKeyPressed do, and resetToMenu goes back to the title menu. handleMenuKey moves selectedIndex
 * through the menu items, and activateMenuItem turns the chosen item into a state change, a canvas
 * state switch or exit. The images, cursor sprite, dialog and help screen are created only in load
 * step 8. Drawing or key handling that uses them therefore depends on loading having passed that
 * step. The settings view toggles GameManager's shared music flag.
 */
package unnamed;

import com.MainMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen implements Scene {

	/**
	 * Holds one of the STATE_ constants, or -1 after a key press in the transition state; no case
	 * here handles -1.
	 */
	public int state = MainScreen.STATE_TITLE_MENU;

	private boolean showLogo = true;
	private final static byte STATE_TITLE_MENU = 1;
	private final static byte STATE_TRANSITION = -2;
	public final static byte STATE_MENU = 2;
	private final static byte STATE_HELP = 4;
	private final static byte STATE_ABOUT = 3;
	private final static byte STATE_SETTINGS = 5;
	private final static byte STATE_LOAD = 6;
	
	private final static byte STATE_EXIT_CONFIRM = 10;
	private final static byte STATE_MORE_GAMES = 11;
	private final static byte STATE_QUIT_CONFIRM = 12;

	private HelpScreen helpScreen;

	private GameManager gameData;

	private Dialog dialog;
	
	private Image background;

	private Image wordImage;// 菜单文字纹理
	private Image logoImage;

	private AnimatedSprite2 cursorSprite;
	private final static String spriteDefine = "/res/menu/f.sprite";
	private final static String spriteImage = "/res/menu/f.png";

	private int selectedIndex; // selected menu item
	/**
	 * Used both to wrap the selection and to split wordImage into equal-width label frames.
	 */
	private int itemCount = 8; // 序列数量


	public MainScreen(GameManager gameData) {
		this.gameData = gameData; // link to parent GameManager
	}

	/**
	 * Only the title menu animates; in the other states tick does nothing.
	 */
	public final void tick() {
		switch (state) {
		case STATE_TITLE_MENU:
			updateSprite();
			break;
		case STATE_MENU:
			break;
		case STATE_SETTINGS:
			break;
		case STATE_LOAD:
			break;
		}
	}

	public final void render(Graphics g) {
		UiUtil.fillScreen(g, 0);
		
		switch (state) {
		case STATE_TITLE_MENU:
			renderTitleMenu(g);
			break;

		case STATE_TRANSITION:
			// 背景
			renderBackground(g);

			if (showLogo) {
				g.drawImage(logoImage, 76, 275, 0);
			}
			break;

		case STATE_QUIT_CONFIRM:
			this.renderQuitConfirm(g);
			break;

		case STATE_SETTINGS:
			// render Settings menu
			renderSettings(g);
			break;

		case STATE_LOAD:
			// 背景
			renderBackground(g);

			// 菜单页脚
			renderFooter(g);

			// the save slots
			if (dialog != null) {
				dialog.paint(g);
			}
			break;
		case STATE_EXIT_CONFIRM:
			this.renderExitConfirm(g);
			break;

		case STATE_MORE_GAMES:
			this.renderMoreGames(g);

			break;


		case STATE_HELP:
			renderBackground(g);

			// 菜单页脚
			renderFooter(g);
			helpScreen.paint(g);
		case STATE_ABOUT:
			renderBackground(g);
			// 菜单页脚
			renderFooter(g);
			helpScreen.paint(g);
			break;
		}
	}

	public final void renderTitleMenu(Graphics g) {
		g.setColor(0x00ffffff);
		g.fillRect(0, 0, 240, 320);

		// Subtraction binds tighter than the shift, so this is (240 - width) / 2; a 200 px wide
		// image gets x = 20.
		int bgX = 240 - background.getWidth() >> 1;
		int bgY = 320 - background.getHeight() >> 1;
		g.drawImage(background, bgX, bgY, 0);
		// The cursor sprite is placed relative to the centred background, so it stays aligned for
		// any image size.
		cursorSprite.setPosition(bgX + 17, bgY + 119);
		cursorSprite.render(g);
		// Draws frame selectedIndex of wordImage, with each frame wordImage.getWidth() / itemCount
		// pixels wide.
		UiUtil.drawImageVariant(g, wordImage, 190, 240, wordImage.getWidth() / itemCount, wordImage.getHeight(), selectedIndex, 1);
	}

	/* Draws the background
	 */
	private final void renderBackground(Graphics g) {
		GameManager.frameRenderer.drawFrame(g, 0, 0, 240, 320);
	}

	public final boolean onKeyPressed(int action) {

		switch (state) {
		case STATE_TITLE_MENU:
			// handle input on main menu
			handleMenuKey(action);
			break;
		case STATE_TRANSITION:
			state = -1;
			break;
		case STATE_ABOUT:
			// A result of -2 from the help screen means leave; any other result keeps the page
			// open.
			if (helpScreen.handleKey(action) == -2) {
				resetToMenu();
			}
			break;
		case STATE_HELP:
			if (helpScreen.handleKey(action) == -2) {
				resetToMenu();
			}
			break;
		case STATE_SETTINGS:
			// Both soft keys return to the menu; every other key goes to handleSettingKey.
			if (action == 18) {
				resetToMenu();
			} else if (action == 17) {
				resetToMenu();
			} else {
				// handle settings input
				handleSettingKey(action);
			}
			break;
		case STATE_LOAD:
			// The dialog returns 1 to close the save-slot list.
			if (dialog.handleKey(action) == 1) {
				resetToMenu();

			}
			break;
		case STATE_EXIT_CONFIRM:
			switch (action) {
			case 18: // right soft key
				resetToMenu();
				break;
			case 17: // left soft key
				state = STATE_MORE_GAMES;
				break;
			default:
				break;
			}
			break;

		case STATE_MORE_GAMES:

			switch (action) {
			case 18: // right soft key
				// Both soft keys exit here; the left key also asks the platform to open a web page
				// after exit has been requested.
				MainCanvas.exitGame();
				break;
			case 17: // left soft key
				try {
					MainCanvas.exitGame();
					MainMIDlet.midlet.platformRequest("http://portal.example/gamecms/go/jpgd"); //要连接的URL
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				} 
				break;
			default:
				break;
			}
			break;



		case STATE_QUIT_CONFIRM:
			switch (action) {
			case 18: // right soft key
				resetToMenu();
				break;
			case 17: // left soft key
				try {
					// The page request comes before exit, and a failed request is only printed, so
					// the game still exits.
					MainMIDlet.midlet.platformRequest("http://portal.example/gamecms/go/jpgd"); //要连接的URL
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
				MainCanvas.exitGame();
				break;
			default:
				break;
			}
			break;





		}
		return false;

	}

	private final void renderExitConfirm(Graphics g) {
		int oldColor = g.getColor();

		// background
		g.setColor(0x00000000);
		g.fillRect(0, 0, 240, 320);

		g.setColor(0x00ffffff);

		// Centred as if the label were four characters of the width of "是".
		g.drawString("确认退出", 3 + (240 - UiUtil.smallFont.stringWidth("是") * 4) / 2, 320 / 2, 0);

		g.drawString("是", 6, 320 - UiUtil.fontHeight, 0);
		g.drawString("否", 240 - UiUtil.smallFont.stringWidth("否") - 3 - 3, 320
				- UiUtil.fontHeight, 0);
		g.drawRect(0, 320 - UiUtil.fontHeight - 2, UiUtil.smallFont.stringWidth("否否")
				+ 1, UiUtil.fontHeight + 1);
		g.drawRect(240 - UiUtil.smallFont.stringWidth("否否") - 3, 320
				- UiUtil.fontHeight - 2, UiUtil.smallFont.stringWidth("否否")
				+ 1, UiUtil.fontHeight + 1);

		g.setColor(oldColor);
	}

	private final void renderMoreGames(Graphics g) {
		int oldColor = g.getColor();

		// background
		g.setColor(0x00040404);
		g.fillRect(0, 0, 240, 320);
		// The image is drawn centred on the 240x320 screen, using its own width and height.
		g.drawImage(UiUtil.loadImage("/bin/last.png"),(240-UiUtil.loadImage("/bin/last.png").getWidth())/2 ,(320-UiUtil.loadImage("/bin/last.png").getHeight())/2, 0);

		g.setColor(0x00ffffff);
		int charWidth = UiUtil.smallFont.stringWidth("更");
		g.drawString("更多精彩游戏", 3 + (240 - charWidth * 6) / 2, 130, 0);
		g.drawString("尽在游戏频道", 3 + (240 - charWidth * 6) / 2, 145, 0);
		g.drawString("wap.portal.example", 0 + (240 - charWidth * 6) / 2, 175, 0);
		g.drawString("确认", 12, 320 - UiUtil.fontHeight, 0);
		g.drawString("退出", 240 - UiUtil.smallFont.stringWidth("退出") - 3 - 3 - 3 - 3, 320
				- UiUtil.fontHeight, 0);
		g.drawRect(0, 320 - UiUtil.fontHeight - 2, UiUtil.smallFont.stringWidth("否否否否")
				+ 1, UiUtil.fontHeight + 1);
		g.drawRect(240 - UiUtil.smallFont.stringWidth("否否否否") - 3, 320
				- UiUtil.fontHeight - 2, UiUtil.smallFont.stringWidth("否否否否")
				+ 1, UiUtil.fontHeight + 1);

		g.setColor(oldColor);
	}

	private final void renderQuitConfirm(Graphics g) {
		int oldColor = g.getColor();

		// background
		g.setColor(0x00000000);
		g.fillRect(0, 0, 240, 320);

		g.setColor(0x00ffffff);
		int charWidth = UiUtil.smallFont.stringWidth("链");
		g.drawString("是否退出游戏", 0 + (240 - charWidth * 6) / 2, 115, 0);
		g.drawString("并激活联网", (240 - charWidth * 5) / 2-2, 160, 0);

		g.drawString("是", 6, 320 - UiUtil.fontHeight, 0);
		g.drawString("否", 240 - UiUtil.smallFont.stringWidth("否") - 3 - 3, 320
				- UiUtil.fontHeight, 0);
		g.drawRect(0, 320 - UiUtil.fontHeight - 2, UiUtil.smallFont.stringWidth("否否")
				+ 1, UiUtil.fontHeight + 1);
		g.drawRect(240 - UiUtil.smallFont.stringWidth("否否") - 3, 320
				- UiUtil.fontHeight - 2, UiUtil.smallFont.stringWidth("否否")
				+ 1, UiUtil.fontHeight + 1);

		g.setColor(oldColor);
	}

	private final void resetToMenu() {
		state = STATE_TITLE_MENU;
	}

	public final boolean onKeyHeld(int action) {
		return false;
	}
	private final void updateSprite() {
		if (cursorSprite != null) {
			cursorSprite.nextFrame();
		}
	}

	private static final int MAIN_SCREEN_START_GAME = 0;
	private static final int MAIN_SCREEN_LOAD_GAME = 1;
	private static final int MAIN_SCREEN_ACTIVE_ONLINE = 2;
	private static final int MAIN_SCREEN_HELP = 3;
	private static final int MAIN_SCREEN_ABOUT = 4;
	private static final int MAIN_SCREEN_GAME_SETTING = 5;
	private static final int MAIN_SCREEN_EXIT_CONFIRM = 6;
	public static final int MAIN_SCREEN_GAME_EXIT = 7;

	private final void handleMenuKey(int action) {
		switch (action) {
		case 13:
		case 15: // previous item
			// Wraps from 0 to 7, but 7 is the exit item and is remapped to 6, so the keys can
			// never select item 7.
			if(--selectedIndex < 0){
				selectedIndex = itemCount - 1;
			}
			if(selectedIndex==MAIN_SCREEN_GAME_EXIT){
				selectedIndex = 6;
			}
			break;

		case 14:
		case 16: // next item
			// Going forward from 6 lands on 7, which is remapped to 0, so the list wraps past the
			// exit item.
			if(++selectedIndex > itemCount - 1){
				selectedIndex = 0;	
			}
			if (selectedIndex==MAIN_SCREEN_GAME_EXIT){
				selectedIndex = 0;
			}
			break;
		case 19:
			activateMenuItem(selectedIndex);
			break;
		}
	}

	private final void activateMenuItem(int action) {
		switch (action) {
		case MAIN_SCREEN_START_GAME:
			// Clearing initialized and setting subState 1 makes LoadingScreen.load zero progress;
			// canvas state 2 then starts the game load.
			GameManager.initialized = false;
			MainCanvas.subState = 1;
			MainCanvas.setState(2);
			state = STATE_TITLE_MENU;
			break;

		case MAIN_SCREEN_LOAD_GAME:
			dialog.setMode(1);
			state = STATE_LOAD;
			break;

		case MAIN_SCREEN_ACTIVE_ONLINE:
			state = STATE_QUIT_CONFIRM;
			break;

		case MAIN_SCREEN_GAME_SETTING:
			state = STATE_SETTINGS;
			// soundOption indexes settingItems[0]: 0 selects the music-on label and 1 the
			// music-off label.
			soundOption = (GameManager.musicPlaying ? 0 : 1);
			break;

		case MAIN_SCREEN_HELP:
			state = STATE_HELP;
			// The help view opens on page 1 and the about view on page 0 of the same HelpScreen.
			helpScreen.setPage(1);
			break;

		case MAIN_SCREEN_ABOUT:
			state = STATE_ABOUT;
			helpScreen.setPage(0);
			break;

		case MAIN_SCREEN_EXIT_CONFIRM:
			state = STATE_EXIT_CONFIRM;
			break;

		case MAIN_SCREEN_GAME_EXIT:
			MainCanvas.exitGame();
			break;
		}

	}

	/**
	 * Under LoadingScreen this receives steps 1 to 9. Steps 1 to 6 load shared resources 0 to 5,
	 * step 7 resets the game data, and step 8 creates the menu assets. It returns false in every
	 * case.
	 */
	public final boolean load(int step) {
		switch (step) {
		case 0:
		case 9:
			break;
		case 7:
			gameData.clearEffects();
			gameData.load(0);
			return false;
		case 8:
			background = UiUtil.loadImage("/res/menu/menu.png");
			wordImage = UiUtil.loadImage("/res/menu/word.png");

			cursorSprite = new AnimatedSprite2(spriteDefine, spriteImage);

			dialog = new Dialog(gameData, 0, 0, 240, 320);

			helpScreen = new HelpScreen(5, 10, 230, 280);
			break;
		default:
			GameManager.loadSharedResources(step - 1);
			break;
		}
		return false;
	}

	public final void reset() {
	}

	/* Draws the soft key labels at the bottom of the screen
	 */
	public final void renderFooter(Graphics g) {
		int w = UiUtil.cjkCharWidth;
		int h = UiUtil.fontHeight + 4;

		// The right frame is two CJK characters wide plus 10 px of padding and sits flush with the
		// bottom-right corner.
		GameManager.frameRenderer.drawCornerFrame(g, 240 - w * 2 - 10, 320 - h, w * 2 + 10, h);

		g.setColor(0x00ffffff);
		g.drawString("返回", 240 - w * 2 - 5, 320 - h + 2, 0);

		// A confirm label is shown only where the left soft key does something, in the load and
		// settings views.
		if (state == STATE_LOAD || state == STATE_SETTINGS) {
			GameManager.frameRenderer.drawCornerFrame(g, 0, 320 - h, w * 2 + 10, h);
			g.setColor(0x00ffffff);
			g.drawString("确定", 5, 320 - h + 2, 0);
		}
	}

	private int soundOption;

	private String[][] settingItems;

	private final void renderSettings(Graphics g) {

		// Built on first draw; it holds one setting with an on label and an off label.
		if (settingItems == null) {
			settingItems = new String[][]{
					new String[] {"音乐：开", "音乐：关"},
			};
		}

		int oldColor;

		// background
		this.renderBackground(g);

		int w = UiUtil.smallFont.stringWidth("啊");
		int h = UiUtil.fontHeight + 10 + 10;
		int i = 0;

		int x = 0;
		int y = 0;

		GameManager.frameRenderer.drawCornerFrame(g, 60, 140, 120, h);
		this.renderFooter(g);

		g.drawString("游戏设置", 120 - (2 * w), 10, 0);

		// Centres the current label on x = 120, the middle of the screen.
		x = 120 - UiUtil.smallFont.stringWidth(settingItems[0][soundOption]) / 2;
		y = 150;
		i = 0;

		// draw hightlighted option
		oldColor = g.getColor();
		g.setColor(0xffffffff);
		g.drawString(settingItems[i][soundOption], x, y, 0);
		g.setColor(oldColor);
	}

	// handles user input in the Options menu
	private final void handleSettingKey(int action) {
		switch (action) {
		case 19:
			// Toggles the flag, starts or stops the music to match, then resyncs soundOption so
			// the next render shows the new label.
			GameManager.musicPlaying = !GameManager.musicPlaying;
			if (GameManager.musicPlaying) {
				GameManager.resumeMusic();
			} else {
				GameManager.stopMusic();
			}
			soundOption = (GameManager.musicPlaying ? 0 : 1);
			break;

		default:
			// No interest for the others... 
			break;
		}
	}




}
