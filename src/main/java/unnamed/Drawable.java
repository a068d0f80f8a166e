package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * Base of everything placed on a screen or a map: a position, a size and the switches that
 * decide whether it is drawn, collides and takes part in updates.
 */
public class Drawable {
    public int x;
    public int y;
    public int width;
    public int height;
    public boolean visible = true;
    public boolean collidable = true;
    public boolean active = true;
    public boolean enabled = true;

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    // Taking a sprite in or out of play also shows or hides it: the film commands bring the
    // hidden player back through setActive(true).
    public void setActive(boolean active) {
        this.active = active;
        this.visible = active;
    }

    public boolean isActive() {
        return active;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void render(Graphics g) {
    }
}
