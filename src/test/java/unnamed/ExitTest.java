/*
 * Goes from the title's exit item through its states 10 and 11 with the two soft keys until the
 * running MIDlet ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitConfirmsThenShowsMoreGamesThenEnds() {
        Boot.toTitle();
        MainScreen title = (MainScreen) MainCanvas.currentScreen;
        Object running = MIDletBridge.getMIDletContext();
        Boot.choose(6);
        assertEquals(10, title.state);
        Boot.key(17);
        assertEquals(11, title.state);
        Boot.key(18);
        // The end shows only as the bridge holding a context other than the one taken before the
        // exit item was chosen.
        Boot.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext() != running);
        assertNotSame(running, MIDletBridge.getMIDletContext());
    }
}
