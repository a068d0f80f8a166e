/*
 * Full-screen canvas that owns the game loop and screen switching. A background thread repeatedly
 * repaints and waits, and paint ticks the current Scene, polls held keys and renders it, so all
 * game updates run inside the paint callback. State changes go through setState, which shows
 * loadingScreen; initScreen builds nextScreen from gameState and subState, and leaveScreen
 * installs it, so nextScreen must be built before leaveScreen runs. Key and pointer events are
 * turned into small action codes before reaching the Scene, and static enable flags freeze input
 * and updates during transitions.
 */
package unnamed;

import com.MainMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class MainCanvas extends GameCanvas implements Runnable {
    /**
     * Target milliseconds per loop pass; run sleeps for whatever part of it the repaint did not
     * use.
     */
    public static int frameDelay = 70;
    private long frameTime;
    private static int keyStates;
    /**
     * 0 repaints on each pass and 2 ends the loop; any other value makes the loop idle.
     */
    private static byte loopState;
    private static boolean running = true;
    private static boolean keyPressEnabled = true;
    private static boolean updateEnabled = true;
    private static boolean keysEnabled = true;
    
    public static int gameState;
    public static int subState;    
    public static Scene currentScreen;
    public static Scene previousScreen;
    public static Scene nextScreen;
    
    public static Scene loadingScreen;
    public static GameManager gameData;
    public static PurchaseDialog purchaseDialog;
    /**
     * soundClips gets one slot per file name, so adding a name also grows it.
     */
    public static String[] musicFiles = { "caodi.mid", "fight.mid" };
    public static SoundPlayer[] soundClips = new SoundPlayer[musicFiles.length];
    public static boolean paused;
    
    /**
     * Order matters: the config loads before any screen is made, and the thread starts last, after
     * currentScreen exists, because paint renders currentScreen.
     */
    public MainCanvas() {
        super(false);
        GameConfig.load("/bin/sms.txt");
        setFullScreenMode(true);

        currentScreen = new IntroScreen();
        currentScreen.load(0);
        loadingScreen = new LoadingScreen();
        ensureGameData();
        
        startThread();
    }
    
    /**
     * Opens the purchase dialog over the current screen. The old screen is kept in previousScreen
     * so restoreScreen can return to it, and the dialog is reused until restoreScreen clears it.
     * Input is left disabled here; restoreScreen turns it back on.
     */
    public static final void switchScreen(KeyHandler handler, int itemId,
            int count) {
        setInputEnabled(false);
        if (purchaseDialog == null) {
            purchaseDialog = new PurchaseDialog(gameData);
        }
        previousScreen = null;
        previousScreen = currentScreen;
        currentScreen = null;
        purchaseDialog.loadItem(itemId, count);
        purchaseDialog.tracker = handler;
        currentScreen = purchaseDialog;
    }

    public static final void enterMap() {
        subState = 3;
        setState(2);
    }
    
    public static final void returnToTitle() {
        subState = 2;
        setState(1);
    }
    
    public static final void ensureGameData() {
        if (gameData == null) {
            gameData = new GameManager();
        }
    }
    
    /**
     * Builds nextScreen for gameState 1 (MainScreen), 2 (StageScene) or 3 (Battle). For state 2,
     * subStates 3 and 5 differ in which sub-scene is held in previousScreen and which gameData
     * reference is cleared. Any other subState leaves nextScreen unchanged.
     */
    public static final void initScreen() {
        switch (gameState) {
            case 1:
                nextScreen = new MainScreen(gameData);
                break;
            case 2:
                switch (subState) {
                    case 1:
                        nextScreen = new StageScene(gameData);
                        break;
                    case 3:
                        previousScreen = gameData.getSubScene(2);
                        gameData.scene = null;
                        nextScreen = new StageScene(gameData);
                        gameData.clearEffects();
                        break;
                    case 5:
                        previousScreen = gameData.getSubScene(3);
                        gameData.battle = null;
                        nextScreen = new StageScene(gameData);
                        break;
                }
                break;
            case 3:
                if (gameData == null) {
                    gameData = new GameManager();
                } else {
                    previousScreen = gameData.getSubScene(2);
                    gameData.scene = null;
                }
                nextScreen = new Battle(gameData);
                break;
        }
    }

    /**
     * Disables all input, then re-enables only updates so the loading screen can tick while keys
     * stay ignored.
     */
    public static final void setState(int state) {
        setInputEnabled(false);
        gameState = state;
        setUpdateEnabled(true);
        loadingScreen.load(0);
        currentScreen = loadingScreen;
    }

    /**
     * In states 2 and 3, gameData becomes the current screen and hosts nextScreen as its
     * sub-scene. Both scene references are cleared before gc so the old scene is no longer held
     * here, and input is re-enabled last.
     */
    public static final void leaveScreen() {
        setInputEnabled(false);
        switch (gameState) {
            case 1:
                GameManager.playMusic(0, -1, true);
                currentScreen = nextScreen;
                break;
            case 2:
                GameManager.playMusic(0, -1, true);
                currentScreen = gameData;
                gameData.setSubScene(nextScreen);
                if (!GameManager.skipFade) {
                    GameManager.startFade(false, true);
                }
                GameManager.fadeActive = true;
                // Resetting skipFade means one set value suppresses only the next fade.
                GameManager.skipFade = false;
                break;
            case 3:
                currentScreen = gameData;
                gameData.setSubScene(nextScreen);
                GameManager.playMusic(1, -1, true);
                break;
        }
        previousScreen = null;
        nextScreen = null;
        GameManager.resumeMusic();
        Runtime.getRuntime().gc();
        setInputEnabled(true);
    }

    /**
     * Returns to the screen saved by switchScreen; because purchaseDialog is dropped, the next
     * switchScreen builds a new one.
     */
    public static final void restoreScreen() {
        setInputEnabled(false);
        purchaseDialog = null;
        currentScreen = null;
        currentScreen = previousScreen;
        Runtime.getRuntime().gc();
        setInputEnabled(true);
    }

    /**
     * Repaints a fixed 240x320 area and waits for paint to finish, so each loop pass runs one full
     * tick and render.
     */
    public final void flushGraphics() {
        repaint(0, 0, 240, 320);
        serviceRepaints();
    }

    public final void updateScreen() {
        if (updateEnabled && currentScreen != null) {
            currentScreen.tick();
        }
    }

    public final void paint(Graphics graphics) {
        graphics.setFont(UiUtil.smallFont);

        // While paused, nothing ticks; only the pause text and the bottom-left label are drawn on
        // black.
        if (paused) {
            String content = "游戏暂停中...";
            int width = graphics.getFont().stringWidth(content);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            // 240 - width >> 1 parses as (240 - width) >> 1, which centres the text horizontally.
            graphics.drawString(content, 240 - width >> 1, 160, 0);
            graphics.drawString("继续", 5, 320
                    - graphics.getFont().getHeight() - 5, 0);
        } else {
            updateScreen();
            pollKeys();

            currentScreen.render(graphics);
        }
    }

    /**
     * Checks digit, star and pound keys and several raw codes first, then game actions. Both key 5
     * and FIRE give 19, and any unknown key gives -1.
     */
    private final int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM3:
                return 4;
            case Canvas.KEY_NUM7:
                return 8;
            case Canvas.KEY_NUM9:
                return 10;
            case Canvas.KEY_NUM5:
                return 19;
            case Canvas.KEY_STAR:
                return 12;
            case Canvas.KEY_POUND:
                return 11;
            case -22:
            case -7:
            case 22:
                return 18;
            case -21:
            case -6:
            case 21:
                return 17;
        }
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 13;
            case Canvas.LEFT:
                return 15;
            case Canvas.RIGHT:
                return 16;
            case Canvas.DOWN:
                return 14;
            case Canvas.FIRE:
                return 19;
        }
        return -1;
    }

    /**
     * While paused, only code 17, which the bottom-left touch area also sends, resumes; every
     * other key is ignored. With key presses disabled, the screen still receives -1 instead of the
     * mapped code.
     */
    public final void keyPressed(int keyCode) {
        if (paused) {
            switch (mapKeyCode(keyCode)) {
                case 1:
                case 2:
                case 4:
                case 8:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 18:
                case 19:
                default:
                    break;

                case 17:
                    resumeGame();
                    break;
            }
        } else {
            if (keyPressEnabled) {
                currentScreen.onKeyPressed(mapKeyCode(keyCode));
                UiUtil.resetScrollState();
            } else {
                currentScreen.onKeyPressed(-1);
            }
        }
    }

    /**
     * Reports at most one held key per frame, in the priority up, down, left, right, fire. -2
     * means nothing is held, and -1 means polling is disabled.
     */
    public final void pollKeys() {
        if (keysEnabled) {
            keyStates = getKeyStates();
            if ((keyStates & UP_PRESSED) != 0) {
                currentScreen.onKeyHeld(13);
            } else if ((keyStates & DOWN_PRESSED) != 0) {
                currentScreen.onKeyHeld(14);
            } else if ((keyStates & LEFT_PRESSED) != 0) {
                currentScreen.onKeyHeld(15);
            } else if ((keyStates & RIGHT_PRESSED) != 0) {
                currentScreen.onKeyHeld(16);
            } else if ((keyStates & FIRE_PRESSED) != 0) {
                currentScreen.onKeyHeld(19);
            } else {
                currentScreen.onKeyHeld(-2);
            }
        } else {
            keyStates = 0;
            currentScreen.onKeyHeld(-1);
        }
    }

    /**
     * Touch areas in the 240x320 layout: the bottom-left corner (x up to 40, y from 280) resumes
     * or sends 17, the bottom-right sends 18, and the top-left 50x50 square sends 12 only when
     * showStarButton and autoSave are both set.
     */
    public final void pointerPressed(int x, int y) {
        if (x <= 40 && y >= 280) {
            if (paused) {
                resumeGame();
            } else {
                if (keyPressEnabled)
                    currentScreen.onKeyPressed(17);
            }
        } else if (x >= 200 && y >= 280) {
            if (keyPressEnabled) {
                currentScreen.onKeyPressed(18);
            }
        } else if (x <= 50 && y <= 50 && GameManager.showStarButton && keyPressEnabled
                && GameManager.autoSave) {
            currentScreen.onKeyPressed(12);
        }
    }

    /**
     * Fixed-rate loop: elapsed time is subtracted from frameDelay, so with the default of 70 a 30
     * ms repaint sleeps 40 ms, and a pass longer than frameDelay does not sleep.
     */
    public final void run() {
        while (running) {
            long startTime = System.currentTimeMillis();
            switch (loopState) {
                case 0:
                    flushGraphics();
                    break;

                case 2:
                    // Clearing running ends the while loop after this pass's sleep.
                    running = false;
                    break;
            }
            frameTime = System.currentTimeMillis() - startTime;
            if (frameTime < frameDelay) {
                try {
                    Thread.sleep(frameDelay - frameTime);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
    }

    private final void startThread() {
        (new Thread(this)).start();
    }

    /**
     * While the purchase dialog is active, the game is not marked paused, but music still stops.
     */
    public static final void pauseGame() {
        if (!PurchaseDialog.active)
            paused = true;
        GameManager.stopMusic();
    }

    public static final void resumeGame() {
        paused = false;
        GameManager.resumeMusic();
    }
    
    public static final void resumeFromBackground() {
        GameManager.resumeMusic();
        paused = false;
    }

    /**
     * Setting loopState to 2 makes the loop thread stop on its next pass; the MIDlet is then asked
     * to destroy itself.
     */
    public static final void exitGame() {
        setInputEnabled(false);
        loopState = 2;
        MainMIDlet.midlet.destroyApp(false);
    }

    public static final void setKeyPressEnabled(boolean enabled) {
        keyPressEnabled = enabled;
    }

    public static final void setUpdateEnabled(boolean enabled) {
        updateEnabled = enabled;
    }

    public static final void setKeysEnabled(boolean enabled) {
        keysEnabled = enabled;
    }

    /**
     * One chained assignment gives all three flags the same value.
     */
    public static final void setInputEnabled(boolean enabled) {
        keyPressEnabled = keysEnabled = updateEnabled = enabled;
    }

    public final void hideNotify() {
        pauseGame();
    }

    /**
     * Resumes on return only while a purchase is active; otherwise the game stays paused until
     * code 17 arrives.
     */
    public final void showNotify() {
        if (PurchaseDialog.active)
            resumeFromBackground();
    }
}
