package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

import com.MainMIDlet;

/** Boots the real MIDlet in MicroEmulator, once per test JVM, and presses the game's keys. */
final class Boot {

    static MainCanvas canvas;

    static synchronized void start() {
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "com.MainMIDlet" });
        canvas = MainMIDlet.midlet.game;
    }

    /** Boots and answers the sound prompt with "no", then waits for the title menu. */
    static void toTitle() {
        start();
        if (MainCanvas.currentScreen instanceof IntroScreen) {
            key(18);
        }
        waitFor("the title menu", () -> MainCanvas.currentScreen instanceof MainScreen
                && ((Boolean) field(MainCanvas.class, "keyPressEnabled")).booleanValue());
    }

    /** Presses a key by the game's own code (17/18 soft keys, 19 FIRE, 13-16 arrows, 12 *, 11 #). */
    static void key(int code) {
        // a key pressed while the game has input off (mid screen change) is lost: give it up to 3 s
        for (int i = 0; i < 60 && !MainCanvas.paused && !((Boolean) field(MainCanvas.class, "keyPressEnabled")).booleanValue(); i++) {
            sleep(50);
        }
        // as the device does: keys arrive on the display's event thread, between paints
        serially(() -> canvas.keyPressed(raw(code)));
        sleep(150);
    }

    /** The device's key code for a game key code. */
    static int raw(int code) {
        switch (code) {
            case 17: return -6;
            case 18: return -7;
            case 19: return Canvas.KEY_NUM5;
            case 12: return Canvas.KEY_STAR;
            case 11: return Canvas.KEY_POUND;
            case 13: return canvas.getKeyCode(Canvas.UP);
            case 14: return canvas.getKeyCode(Canvas.DOWN);
            case 15: return canvas.getKeyCode(Canvas.LEFT);
            case 16: return canvas.getKeyCode(Canvas.RIGHT);
            default: return Canvas.KEY_NUM0 + code - 1;
        }
    }

    /** Runs what the game would run on its display's event thread there, and waits for it. */
    static void serially(Runnable r) {
        final boolean[] done = new boolean[1];
        MainMIDlet.display.callSerially(() -> {
            try {
                r.run();
            } finally {
                done[0] = true;
            }
        });
        waitFor("the event thread", () -> done[0]);
    }

    /** Holds the keys of a GameCanvas key-state mask (UP 2, DOWN 0x40, LEFT 4, RIGHT 0x20, FIRE 0x100) for ms. */
    static void hold(int keyStates, long ms) {
        try {
            java.lang.reflect.Field latched = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("latchedKeyState");
            java.lang.reflect.Field actual = javax.microedition.lcdui.game.GameCanvas.class.getDeclaredField("actualKeyState");
            latched.setAccessible(true);
            actual.setAccessible(true);
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(20)) {
                actual.setInt(canvas, keyStates);
                latched.setInt(canvas, keyStates);
            }
            actual.setInt(canvas, 0);
            latched.setInt(canvas, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        sleep(200);
    }

    /** From the title: a new game, on its start map. */
    static StageScene newGame() {
        toTitle();
        choose(0);
        waitFor("the start map", () -> MainCanvas.currentScreen == MainCanvas.gameData && MainCanvas.gameData.scene != null);
        return MainCanvas.gameData.scene;
    }

    /** Waits until the map takes keys, held ones too: loaded, faded in, input on. */
    static void mapReady() {
        waitFor("the map to take keys", () -> MainCanvas.currentScreen == MainCanvas.gameData && MainCanvas.gameData.scene != null
                && GameManager.sceneReady && !GameManager.fadeActive && ((Boolean) field(MainCanvas.class, "keyPressEnabled")).booleanValue());
    }

    /** Opens title menu item idx with FIRE, moving the cursor down to it. */
    static void choose(int idx) {
        Object title = MainCanvas.currentScreen;
        for (int i = 0; ((Integer) field(title, "selectedIndex")).intValue() != idx; i++) {
            assertTrue("no title menu item " + idx, i < 8);
            key(14);
        }
        key(19);
    }

    /** Reads a field of the game's own state, private ones too (static ones with the class as owner). */
    static Object field(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(50);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
