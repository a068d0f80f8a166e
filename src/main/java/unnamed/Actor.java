/*
 * Pairs a sprite with its own position and sequence index. syncSprite writes these into the sprite
 * before every size, bounds or sprite query, so results always match the actor's state. updateView
 * sets inView from overlap with the camera bounds, and render draws only visible actors that are
 * in view, advancing multi-frame sprites once per call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps an {@link AnimatedSprite2} with position, animation frame and
 * visibility state.
 */
public final class Actor implements Drawable2 {
    /**
     * Set only by updateView; it starts false, so render draws nothing before the first updateView
     * call.
     */
    private boolean inView;
    public byte kind;
    public int layer = 1;
    public AnimatedSprite2 sprite;
    public boolean visible = true;
    private int posX;
    public int posY;
    /**
     * Applied as the sprite sequence only when the sprite has more than one sequence.
     */
    public int sequence;

    /**
     * 设置自身的(x,y)坐标
     * @param x int
     * @param y int
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }


    public final int getWidth() {
        syncSprite();
        return sprite.getPartWidth();
    }


    public final int getHeight() {
        syncSprite();
        return sprite.getPartHeight();
    }


    public final int getLayer() {
        return layer;
    }

    public final void render(Graphics g) {
        if (!visible || !inView) return;
        if (sprite.sequenceCount > 1) {
            syncSprite();
        }
        if (sprite.getFrameCount() > 1) {
            // Animation advances once per render call, so frame rate follows draw rate.
            sprite.tickForward();
        }
        sprite.render(g);
    }

    /**
     * 根据相机区域更新自身的显示状态
     * @param camera Camera
     */
    public final void updateView(Camera camera) {
        // Hidden actors are marked out of view without touching the sprite.
        if (!visible) {
            inView = false;
            return;
        }
        syncSprite();
        int left = getMinX();
        int top = getMinY();
        int width = getWidth();
        int height = getHeight();
        inView = UiUtil.rectOverlapsBox(camera.viewBounds, left, top, width, height);
    }

    /**
     * 同步自身sprite的坐标值（按自身坐标和sprite帧序列匹配）
     */
    public final void syncSprite() {
        if (sprite.sequenceCount > 1) {
            sprite.setSequence(sequence);
        }
        sprite.setPosition(posX, posY);
    }


    /**
     * 获得自身的图像精灵数据
     * @return AnimatedSprite2
     */
    public final AnimatedSprite2 getSprite() {
        syncSprite();
        return sprite;
    }


    public final boolean isActive() {
        return visible;
    }

    /**
     * 获取自身当前的显示状态
     * @return boolean
     */
    public final boolean isVisible() {
        return inView;
    }


    private int getMinX() {
        syncSprite();
        return sprite.getPartLeft();
    }


    private int getMinY() {
        syncSprite();
        return sprite.getPartTop();
    }


    public final int getDepth() {
        // Returns the stored y coordinate exactly as given to setPosition.
        return posY;
    }


}
