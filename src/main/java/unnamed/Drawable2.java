/*
 * Contract for stage objects: render draws to a Graphics, updateView receives the Camera, and
 * getters report activity, visibility, sprite, layer and depth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract interface Drawable2 {

    public abstract void render(Graphics g);
    
    public abstract boolean isActive();
    
    public abstract AnimatedSprite2 getSprite();
    
    public abstract int getLayer();
    
    public abstract int getDepth();
    
    public abstract boolean isVisible();
    
    public void updateView(Camera camera);
    
}
