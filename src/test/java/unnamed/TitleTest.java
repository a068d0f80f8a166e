/*
 * Drives the title screen through Boot helpers: before each test the game is put on the title
 * screen, then a test picks a menu entry, sends key codes, and checks the screen's state field,
 * the help list's selected index, the music flag or the pause flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class TitleTest {

    private MainScreen title;

    @Before
    public void toTitle() {
        // Runs before every test, so each starts from the title screen; the cast fails if the
        // current screen is then not a MainScreen.
        Boot.toTitle();
        title = (MainScreen) MainCanvas.currentScreen;
    }

    private int storyLine() {
        // The three lookups go by field name, so renaming helpScreen, list or selectedIndex breaks
        // this at run time, not compile time.
        return ((Integer) Boot.field(Boot.field(Boot.field(title, "helpScreen"), "list"), "selectedIndex")).intValue();
    }

    @Test
    public void storyPageScrollsAndReturns() {
        Boot.choose(3);
        assertEquals(4, title.state);
        Boot.key(14);
        assertEquals(1, storyLine());
        Boot.key(13);
        assertEquals(0, storyLine());
        Boot.key(18);
        assertEquals(1, title.state);
    }

    @Test
    public void aboutPageReturns() {
        Boot.choose(4);
        assertEquals(3, title.state);
        assertEquals(1, ((HelpScreen) Boot.field(title, "helpScreen")).mode);
        Boot.key(18);
        assertEquals(1, title.state);
    }

    @Test
    public void musicSettingToggles() {
        // Read first so the test holds whichever way the flag starts; two presses of key 19 must
        // bring it back.
        boolean before = GameManager.musicPlaying;
        Boot.choose(5);
        assertEquals(5, title.state);
        Boot.key(19);
        assertEquals(!before, GameManager.musicPlaying);
        Boot.key(19);
        assertEquals(before, GameManager.musicPlaying);
        Boot.key(18);
        assertEquals(1, title.state);
    }

    @Test
    public void hiddenGamePausesAndLeftSoftResumes() {
        Boot.canvas.hideNotify();
        assertTrue(MainCanvas.paused);
        // Key 19 leaves the pause in place; only key 17 clears it here.
        Boot.key(19);
        assertTrue(MainCanvas.paused);
        Boot.key(17);
        assertFalse(MainCanvas.paused);
    }
}
