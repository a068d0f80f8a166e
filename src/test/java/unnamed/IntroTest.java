/*
 * Answers the intro's sound prompt both ways and checks that each answer sets the music flag to
 * match and that the intro then moves on to the title menu.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroTest {

    @Test
    public void soundPromptAnsweredBothWaysLeadsThroughLoadingToTheTitle() {
        Boot.start();
        IntroScreen intro = (IntroScreen) MainCanvas.currentScreen;
        assertTrue(intro.askingSound);
        Boot.key(17);
        assertTrue(GameManager.musicPlaying);
        Boot.waitFor("the logo animation", () -> intro.animating);
        Boot.waitFor("the loading screen", () -> MainCanvas.currentScreen instanceof LoadingScreen);
        Boot.waitFor("the title menu", () -> MainCanvas.currentScreen instanceof MainScreen);

        // The booted intro is gone by now, so a second one is built, loaded and put on screen by
        // hand for the "no" answer.
        IntroScreen again = new IntroScreen();
        again.load(0);
        MainCanvas.currentScreen = again;
        Boot.key(18);
        assertFalse(GameManager.musicPlaying);
        assertTrue(again.animating);
        Boot.waitFor("the title menu", () -> MainCanvas.currentScreen instanceof MainScreen);
    }
}
