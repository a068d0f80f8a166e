/*
 * Contract for objects that draw onto an LCDUI Graphics and report completion.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Attackable {
   public void render(Graphics g);
   public boolean isDone();
}
