/*
 * Screen contract: load by id, key presses and holds, per-frame tick, drawing and reset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Scene {

    boolean load(int id);

    boolean onKeyPressed(int id);

    boolean onKeyHeld(int id);

    void tick();

    void render(Graphics g);

    void reset();
}
