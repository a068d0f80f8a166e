/*
 * Checks that the title's choice 2 opens page 12, and that key 17 there makes the MIDlet issue a
 * platform request and then end. The emulator's Message listener collects the texts shown, and a
 * MIDlet context different from the one saved at the start shows that the MIDlet has ended.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

public class OnlineTest {

    @Test
    public void activationOpensTheGameCentreAndEnds() {
        Boot.toTitle();
        Vector shown = new Vector();
        Message.addListener((level, title, text, e) -> shown.addElement(text));
        MainScreen title = (MainScreen) MainCanvas.currentScreen;
        Object running = MIDletBridge.getMIDletContext();
        Boot.choose(2);
        assertEquals(12, title.state);
        Boot.key(17);
        Boot.waitFor("the platform request", () -> shown.toString().contains("http://portal.example/gamecms/go/jpgd"));
        Boot.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext() != running);
        assertTrue(shown.size() > 0);
    }
}
