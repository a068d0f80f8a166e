/*
 * Base for map characters that walk on a StageScene's map, play a per-direction animation and can
 * show a face sprite above their heads. Subclasses supply stepMovement, stepToward and isBlocked.
 * tick calls stepMovement while active, and the tryMove methods shift the sprite by moveStep and
 * undo the shift when isBlocked reports a hit. approachTarget walks toward a point one axis at a
 * time and, on arrival, locks movement and returns to state 4. Face images sit in a static cache
 * shared by every instance, which initFaceCache must create first, and updateView must set
 * onScreen before render draws anything.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Character extends AnimatedSprite2 implements Scene, Drawable2
{
    private boolean collisionEnabled;
    public int animIndex;
    /**
     * Behaviour code handled by setState: 4 and 5 hide the face, 6 and 7 show face 0, and 8 is a
     * timed face that render counts down.
     */
    public byte state;
    /**
     * Pixels moved per step; every constructor leaves it at 6.
     */
    public int moveStep;
    public int value;
    /**
     * One row per direction index 0 to 3: column 0 picks sequences (0) or frames (1), and columns
     * 1 and 2 hold the value used by playAnim offsets 1 and 2.
     */
    private int[][] animTable;
    /**
     * While true, approachTarget returns true at once without moving.
     */
    private boolean frozen;
    public boolean hasFace;
    public StageScene stage;
    private AnimatedSprite faceSprite;
    /**
     * Shared by all characters, with one slot per face number 0 to 7, filled lazily by setFace and
     * setFaceTimed.
     */
    private static AnimatedSprite[] faceCache;
    /**
     * Step saved when movement is unlocked and restored when it is locked; it starts at 0.
     */
    private int savedStep;
    public int frameRows;
    /**
     * Renders left before a state-8 face reverts to state 7.
     */
    public int faceTimer;
    public boolean useAltCoords;
    public int frameColumns;
    public boolean onScreen;
    public boolean blocked;

    /**
     * Uses the offset-1 entry of the direction's row, e.g. index 3 gives sequence 6 on the default
     * table.
     */
    public final void faceDirection(int index)
    {
        playAnim(index, (byte) 1);
    }

    /**
     * With column 0 equal to 0, plays the sequence stored in the offset column, e.g. playAnim(2,
     * 2) on the default table calls setSequence(5). Otherwise it sets a frame only when column 1
     * is 1, so the all -1 table of the tile constructor leaves the sprite as it is.
     */
    public final void playAnim(int index, byte offset)
    {
        animIndex = index;
        if (animTable[index][0] == 0)
        {
            setSequence(animTable[index][offset]);
            return;
        }
        if ((animTable[index][1] != 1) || (animTable[index][1] == -1))
        {
            return;
        }
        setFrame(animTable[index][offset]);
    }

    public Character(StageScene stage, String name, String resource)
    {
        super(name, resource);
        collisionEnabled = true;
        state = 4;
        moveStep = 0;
        showShadow = true;
        this.stage = stage;
        animTable = new int[][]
        {
            {0, 0, 1},
            {0, 2, 3},
            {0, 4, 5},
            {0, 6, 7}
        };
        moveStep = 6;
    }

    public Character(StageScene stage, String name, Image image)
    {
        super(name, image);
        collisionEnabled = true;
        state = 4;
        moveStep = 0;
        showShadow = true;
        this.stage = stage;
        animTable = new int[][]
        {
            {0, 0, 1},
            {0, 2, 3},
            {0, 4, 5},
            {0, 6, 7}
        };
        moveStep = 6;
    }

    public Character(StageScene stage, Image image, int partsW, int partsH)
    {
        super(image, partsW, partsH);
        collisionEnabled = true;
        state = 4;
        moveStep = 0;
        showShadow = true;
        animTable = (new int[][]
        {
            {1, -1, -1},
            {1, -1, -1},
            {1, -1, -1},
            {1, -1, -1}
        });
        this.stage = stage;
        moveStep = 6;
    }

    public Character(Character template)
    {
        super(template);
        collisionEnabled = true;
        state = 4;
        moveStep = 0;
        showShadow = true;
        // Shares the template's table array by reference, so both characters read the same rows.
        animTable = template.animTable;
        stage = template.stage;
        moveStep = 6;
    }

    public final void activate()
    {
        setActive(true);
        setEnabled(true);
    }

    public final void deactivate()
    {
        setEnabled(false);
    }

    /**
     * Cases 6 and 7 call setFace(true, 0), which skips the timed branch because face is not above
     * 0, so face 0 stays until the state changes. State 8 returns early so a face set by
     * setFaceTimed survives; unknown values only hide the face.
     */
    public final void setState(byte newState)
    {
        state = newState;
        switch (state)
        {
            case 4:
                faceDirection(animIndex);
                setFace(false, -1);
                return;

            case 6:
                faceDirection(animIndex);
                setFace(true, 0);
                return;

            case 7:
                faceDirection(animIndex);
                setFace(true, 0);
                return;

            case 5:
                playAnim(animIndex, (byte) 2);
                setFace(false, -1);
                return;

            case 8:
                return;
        }
        setFace(false, -1);
    }

    /**
     * target holds x, y and a tolerance. The x axis is closed first, then y, with one stepToward
     * per call. For example, x 10 toward {40, 20, 4} gives |10-40| = 30 > 4 and x < 40, so
     * direction 3 is played and stepped. Callers repeat until it returns true.
     */
    public final boolean approachTarget(int target[])
    {
        if (frozen)
        {
            return true;
        }
        if (Math.abs(x - target[0]) > target[2])
        {
            if (x < target[0])
            {
                playAnim(3, (byte) 2);
                stepToward(3);
                return false;
            } else
            {
                playAnim(2, (byte) 2);
                stepToward(2);
                return false;
            }
        } else
        if (Math.abs(y - target[1]) > target[2])
        {
            if (y < target[1])
            {
                playAnim(0, (byte) 2);
                stepToward(0);
                return false;
            } else
            {
                playAnim(1, (byte) 2);
                stepToward(1);
                return false;
            }
        }
        if (Math.abs(x - target[0]) <= target[2] && Math.abs(y - target[1]) <= target[2])
        {
            // On arrival movement is locked again: frozen turns on, moveStep is restored from
            // savedStep and collisions are enabled.
            setMovementLock(true, 0);
            setState((byte) 4);
            return true;
        } else
        {
            return false;
        }
    }

    public final int getX()
    {
        if (useAltCoords)
        {
            return getAnchorX();
        } else
        {
            return x;
        }
    }

    public final int getY()
    {
        if (useAltCoords)
        {
            return getAnchorY();
        } else
        {
            return y;
        }
    }

    /**
     * In normal mode y is the bottom edge, so the top is y minus the part height.
     */
    public final int getTop()
    {
        if (useAltCoords)
        {
            return getAnchorY();
        } else
        {
            return y - getPartHeight();
        }
    }

    public final int getWidth()
    {
        if (useAltCoords)
        {
            return getBoundsWidth();
        } else
        {
            return getPartWidth();
        }
    }

    public final int getHeight()
    {
        if (useAltCoords)
        {
            return getSequenceHeight();
        } else
        {
            return getPartHeight();
        }
    }

    public abstract void stepToward(int i);

    public abstract void stepMovement();

    public final void tick()
    {
        if (!active)
        {
            return;
        } else
        {
            stepMovement();
            return;
        }
    }

    /**
     * Each move helper takes the edge coordinate being tested. It returns true when that edge is
     * at the map limit or the step hits something, and in the second case the step is undone so
     * the position is unchanged.
     */
    private final boolean moveDownBlocked(int y)
    {
        if (y < stage.getMapHeight())
        {
            translate(0, moveStep);
            if (collisionEnabled && isBlocked())
            {
                translate(0, -moveStep);
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return true;
        }
    }

    private final boolean moveUpBlocked(int y)
    {
        if (y > 0)
        {
            translate(0, -moveStep);
            if (collisionEnabled && isBlocked())
            {
                translate(0, moveStep);
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return true;
        }
    }

    private final boolean moveLeftBlocked(int x)
    {
        if (x > 0)
        {
            translate(-moveStep, 0);
            if (collisionEnabled && isBlocked())
            {
                translate(moveStep, 0);
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return true;
        }
    }

    private final boolean moveRightBlocked(int x)
    {
        int left = boxLeft(0);
        int width = boxWidth(0);
        // distance from the anchor to the right edge of the collision box
        int offset = (left + width) - this.x;
        // Past the right edge the sprite is clamped so the box's right edge equals the map width.
        // For example, box left 100, width 20 and x 105 give offset 15, so on a 320-wide map x
        // becomes 305. Unlike the other helpers, reaching the edge alone returns false.
        if (x >= stage.getMapWidth())
        {
            setPosition(stage.getMapWidth() - offset, y);
        } else
        {
            translate(moveStep, 0);
        }
        if (collisionEnabled && isBlocked())
        {
            translate(-moveStep, 0);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Direction 0 is down, 1 up, 2 left and 3 right, matching approachTarget. Down tests the
     * anchor y and up tests 10 pixels above the box top; unknown directions return false without
     * moving.
     */
    public final boolean tryMove(int dir)
    {
        switch (dir)
        {
            case 0:
                return moveDownBlocked(y);

            case 1:
                return moveUpBlocked(boxTop(0) - 10);

            case 2:
                return moveLeftBlocked(boxLeft(0));

            case 3:
                return moveRightBlocked(boxLeft(0) + boxWidth(0));
        }
        return false;
    }

    /**
     * Same as tryMove, but down and up test the box's bottom and top edges exactly.
     */
    public final boolean tryMoveWithOffset(int dir)
    {
        switch (dir)
        {
            case 0:
                return moveDownBlocked(boxTop(0) + boxHeight(0));

            case 1:
                return moveUpBlocked(boxTop(0));

            case 2:
                return moveLeftBlocked(boxLeft(0));

            case 3:
                return moveRightBlocked(boxLeft(0) + boxWidth(0));
        }
        return false;
    }

    /**
     * Must run before any setFace or setFaceTimed call with a face of 0 or more, since those index
     * faceCache directly and would throw on a null array. Later calls keep the existing cache.
     */
    public static final void initFaceCache()
    {
        if (faceCache != null)
        {
            return;
        } else
        {
            faceCache = new AnimatedSprite[8];
            return;
        }
    }

    public abstract boolean isBlocked();

    /**
     * A negative face hides the face without clearing faceSprite, and render skips it through
     * hasFace. Faces 8 and above become 0. With blink set and a face above 0 the timed path is
     * taken: setFace(true, 3) shows face 3 for a few renders, while setFace(true, 9) shows face 0
     * until it is changed.
     */
    public final void setFace(boolean blink, int face)
    {
        boolean faceShown = false;
        if (face < 0)
        {
            faceShown = false;
        } else
        {
            faceShown = true;
        }
        hasFace = faceShown;
        if (face >= 8)
        {
            face = 0;
        }
        if (blink && face > 0)
        {
            setFaceTimed(face);
            return;
        }
        if (hasFace)
        {
            if (faceCache[face] == null)
            {
                faceCache[face] = new AnimatedSprite(UiUtil.loadImage((new StringBuffer()).append("/res/npc/face/").append(face).append(".png").toString()), 3, 0, -1);
            }
            faceSprite = faceCache[face];
            faceSprite.interval = 50;
            faceSprite.start();
            return;
        }
    }

    /**
     * Enters state 8 and pauses the stage's talk auto-advance; render turns it back on when the
     * timer runs out. It does not set hasFace itself, so the face only draws when hasFace is
     * already true, as it is when reached through setFace.
     */
    public final void setFaceTimed(int face)
    {
        setState((byte) 8);
        faceTimer = 6;
        if (faceCache[face] == null)
        {
            faceCache[face] = new AnimatedSprite(UiUtil.loadImage((new StringBuffer()).append("/res/npc/face/").append(face).append(".png").toString()), 3, 0, -1);
        }
        faceSprite = faceCache[face];
        faceSprite.interval = 50;
        faceSprite.start();
        stage.setTalkAutoAdvance(false);
    }

    /**
     * Alt mode uses three quarters of the sequence height below the anchor, e.g. height 40 gives
     * anchorY + 30. Normal mode uses the box's vertical middle, e.g. top 50 and height 20 give 60.
     */
    public final int getDepth()
    {
        if (useAltCoords)
        {
            return getAnchorY() + (getSequenceHeight() >> 2) * 3;
        } else
        {
            return boxTop(0) + (boxHeight(0) >> 1);
        }
    }

    /**
     * render draws nothing unless this has set onScreen, so it must run with the current camera
     * before each render.
     */
    public final void updateView(Camera cam)
    {
        if (!visible)
        {
            onScreen = false;
            return;
        }
        int left = getPartLeft();
        int top = getPartTop();
        int width = getPartWidth();
        int height = getPartHeight();
        onScreen = UiUtil.rectOverlapsBox(cam.viewBounds, left, top, width, height);
    }

    public void render(Graphics grx)
    {
        if (!visible || !onScreen)
        {
            return;
        }
        // tickForward only runs while the character is visible and on screen.
        tickForward();
        super.render(grx);
label0:
        {
            if (faceSprite == null || !hasFace)
            {
                break label0;
            }
            // Centres the face horizontally on getX and sits its bottom on getTop.
            faceSprite.setPosition(getX() - faceSprite.getWidth() / 2, getTop() - faceSprite.getHeight());
            faceSprite.paint(grx);
            if (state != 8)
            {
                break label0;
            }
            // Counted per drawn frame, so the timer pauses while offscreen. From 6 it reaches -1
            // on the seventh render, then the state becomes 7 with face 0 and talk auto-advance
            // resumes.
            faceTimer--;
            if (faceTimer < 0)
            {
                setState((byte) 7);
                stage.setTalkAutoAdvance(true);
            }
        }
    }

    public final AnimatedSprite2 getSprite()
    {
        return this;
    }

    public int getLayer()
    {
        return 1;
    }

    /**
     * Locking restores savedStep and enables collisions. Unlocking saves the current step, moves
     * at speed and disables collisions, so movement driven by approachTarget ignores isBlocked. A
     * lock before any unlock sets moveStep to 0, since savedStep starts at 0.
     */
    public final void setMovementLock(boolean lock, int speed)
    {
        frozen = lock;
        if (frozen)
        {
            moveStep = savedStep;
        } else
        {
            savedStep = moveStep;
            moveStep = speed;
        }
        collisionEnabled = lock;
    }
}
