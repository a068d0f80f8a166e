/*
 * Map objects that yield rewards, built from a config table by createBoxes; kinds 0 and 1 use a
 * still image, and kinds 10 and 11 use an animated sprite. Whether each box is opened is kept in a
 * static int array at the box index minus one, which loadState and saveState read and write.
 * Interaction is a small phase machine: activate sets phase 1, confirm key 19 in onKey moves it to
 * 2, and update in phase 2 shows the reward dialog and moves to 3. updateView sets inView from the
 * camera, and render draws only when the box is visible and in view.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TreasureBox extends AnimatedSprite2 implements Drawable2 {
    private StageScene stage;
    public int index;
    /**
     * Slot index - 1 holds 1 once a box is opened and 0 otherwise; the default 101 slots cover
     * indexes 1 to 101.
     */
    private static int[] openStates = new int[101];
    /**
     * 0 after deactivate, 1 after activate, 2 after the opening key, and 3 once the reward is
     * shown or the box is found already open.
     */
    private int phase;
    /**
     * true for the sprite-based constructor, which selects setSequence and tickForward instead of
     * setFrame.
     */
    private boolean useSequence;
    private boolean inView;
    private int kind;

    /**
     * Uses 16x16 frames of the still image; onAction(0) then picks the starting frame from the
     * saved open state.
     */
    public TreasureBox(StageScene stage, Image image, int x, int y, int index,
            int kind, int type) {
        super(image, 16, 16);
        this.stage = stage;
        setPosition(x, y);
        this.index = index;
        this.kind = kind;
        useSequence = false;
        setOverride(0, 6, 16, 4);
        // Recreates the array after clearCache set it to null; the new array starts with every box
        // closed.
        if (openStates == null)
            openStates = new int[101];
        onAction(0);
    }

    public TreasureBox(StageScene stage, AnimatedSprite2 sprite, int x, int y,
            int index, int kind, int type) {
        super(sprite);
        this.stage = stage;
        setPosition(x, y);
        this.index = index;
        this.kind = kind;
        useSequence = true;
        if (openStates == null)
            openStates = new int[101];
        onAction(0);
    }

    public final boolean onAction(int action) {
        // Kinds 1 and 11 ignore the saved state: on each call they show with a 30 percent chance
        // and, when shown, are marked closed again, so they can be collected repeatedly.
        if (kind == 1 || kind == 11) {
            rollAppearance();
            return true;
        }
        // An opened box starts in phase 3; activate still sets phase 1, where the confirm key then
        // only shows the already-opened message.
        switch (openStates[index - 1]) {
            case 0:
                if (useSequence)
                    setSequence(0);
                else
                    setFrame(0);
                break;
                
            case 1:
                phase = 3;
                if (useSequence)
                    setSequence(1);
                else
                    setFrame(1);
                break;
        }
        return false;
    }

    /**
     * Only key 19 opens the box, and true means the key was consumed. In phase 2 any key moves to
     * phase 3 without being consumed.
     */
    public final boolean onKey(int key) {
        switch (phase) {
            case 1:
                switch (key) {
                    case 19:
                        if (openStates[index - 1] == 1) {
                            stage.showMessage(new String[] { "此宝箱已打开" });
                            return true;
                        }
                        phase = 2;
                        // The box is marked opened here; the reward itself is delivered by the
                        // next update call in phase 2.
                        openStates[index - 1] = 1;
                        return true;
                    default:
                        return false;
                }
            case 2:
                phase = 3;
                break;
        }
        return false;
    }
    
    /**
     * Every phase except 1 clears stage.player.waiting; phase 2 shows the reward dialog once and
     * moves to 3.
     */
    public final void update(Character sprite) {
        switch (phase) {
            case 0:
                stage.player.waiting = false;
                break;
            case 1:
                break;
            case 2:
                stage.mainCanvas.dialogBox.title = "获得奖励";
                phase = 3;
                stage.player.waiting = false;
                stage.mainCanvas.dialogOpen = true;
                switch (kind) {
                    case 0:
                        setFrame(1);
                        break;
                    // Kinds 1 and 11 are hidden and give one item from rollHiddenBoxRewards with
                    // zeros for the other arguments, returning before the chest path.
                    case 1:
                    case 11:
                        setVisible(false);
                        stage.mainCanvas.dialogBox.showRewards(rollHiddenBoxRewards(), 0, 0);
                        stage.mainCanvas.dialogBox.dispose();
                        return;
                    case 10:
                        setSequence(1);
                        break;
                }
                // Other kinds get rollChestRewards, which may be null, plus a second argument
                // drawn by UiUtil.randomInRange(500, 1000).
                stage.mainCanvas.dialogBox.showRewards(rollChestRewards(), UiUtil.randomInRange(500, 1000), 0);
                stage.mainCanvas.dialogBox.dispose();
                phase = 3;
                stage.player.waiting = false;            
                break;
            case 3:
                stage.player.waiting = false;
                break;
        }
    }
    
    private final void rollAppearance() {
        if (UiUtil.chance(30)) {
            setVisible(true);
            openStates[index - 1] = 0;
        } else {
            setVisible(false);
        }
    }

    /**
     * Picks between two ranges of group 0 item ids, 6 to 9 or 1 to 4, through chance(50). Example:
     * if chance succeeds and the roll is 7, the result is findItem(0, 7).copy(1).
     */
    private final Item[] rollHiddenBoxRewards() {
        Item array[] = new Item[1];
        int count = 0;
        int type = -1;
        if (UiUtil.chance(50)) {
            type = UiUtil.randomInRange(6, 9);
        } else {
            type = UiUtil.randomInRange(1, 4);
        }
        array[count] = ItemManager.findItem(0, type).copy(1);
        return array;
    }

    /**
     * Tiered drop: chance(30) gives a group 3 item from 1 to 5; otherwise chance(30) gives a group
     * 2 item from 28 to 29; otherwise chance(5) gives group 0 item 12; otherwise null. If
     * chance(n) succeeds n percent of the time, group 2 drops 0.7 × 0.3 = 21 percent of the time
     * and item 12 about 0.7 × 0.7 × 0.05 ≈ 2.45 percent.
     */
    private final Item[] rollChestRewards() {
        int count = 0;
        
        Item[] array = new Item[1];
        
        if (UiUtil.chance(30)) {
            array[count++] = ItemManager.findItem(3, UiUtil.randomInRange(1,
                    5)).copy(1);            
        } else {
            if (UiUtil.chance(30)) {                
                array[count++] = ItemManager.findItem(2, UiUtil.randomInRange(
                        28, 29)).copy(1);
            } else {
                if (UiUtil.chance(5)) {
                    array[count++] = ItemManager.findItem(0, 12).copy(1);
                    return array;                    
                }
                return null;
            }
        }
        return array;
    }

    public final void activate() {
        phase = 1;
    }

    public final void deactivate() {
        phase = 0;
    }

    public static final void clearCache() {
        openStates = null;
    }

    /**
     * Replaces the whole array with what was read, so its length is whatever was saved.
     */
    public static final void loadState(DataInputStream stream) {
        openStates = DataStreams.readIntArray(stream);
    }

    public static final void saveState(DataOutputStream stream) {
        DataStreams.writeIntArray(stream, openStates);
    }

    public final void render(Graphics g) {
        // Drawing and tickForward both wait until the box is visible and in view, so an off-screen
        // animated box does not advance frames.
        if (!visible || !inView) {
            return;
        }
        super.render(g);
        if (useSequence)
            tickForward();
    }

    public final void updateView(Camera camera) {
        if (!visible) {
            inView = false;
            return;
        }
        // inView is recomputed from the camera rectangle and the box's current part size.
        inView = UiUtil.rectOverlapsBox(camera.viewBounds, x, y,
                getPartWidth(), getPartHeight());
    }

    public final AnimatedSprite2 getSprite() {
        return this;
    }

    public final int getLayer() {
        return 1;
    }

    /**
     * Uses the bottom edge, so a box lower on the map reports a larger depth.
     */
    public final int getDepth() {
        return y + getPartHeight();
    }

    /**
     * Key "m" plus mapId lists box indexes, and each index, used as a key, gives that box's
     * record; for example, "m3" holding [5, 9] builds boxes with indexes 5 and 9. Returns null if
     * the file cannot be opened or the list is missing. Kinds 0 and 1 load the image once per call
     * and share it; kinds 10 and 11 load the first sprite from files and build each later one from
     * the previous sprite. A record with any other kind leaves a null entry.
     */
    public static final TreasureBox[] createBoxes(int mapId, StageScene scene) {
        ConfigReader config = null;

        if ((config = ConfigReader.open("/res/data/box.bin")) == null) {
            return null;
        }
        
        int[] values = config.getArray(new StringBuffer().append("m")
                .append(mapId).toString());
        TreasureBox[] array = null;
        Image open = null;
        Image hidden = null;
        AnimatedSprite2 showOpen = null;
        AnimatedSprite2 herbSprite = null;
        
        if (values != null) {
            array = new TreasureBox[values.length];
            for (int n = 0; n < values.length; n++) {
                // per-box record: kind, x, y, type
                int[] boxData = config.getArray(new StringBuffer().append("")
                        .append(values[n]).toString());
                switch (boxData[0]) {
                    case 0:
                        if (open == null)
                            open = UiUtil.loadImage("/res/map/misc/box.png");
                        array[n] = new TreasureBox(scene, open, boxData[1],
                                boxData[2], values[n], boxData[0], boxData[3]);
                        break;
                        
                    case 1:
                        if (hidden == null)
                            hidden = UiUtil.loadImage("/res/map/misc/box.png");
                        array[n] = new TreasureBox(scene, hidden, boxData[1],
                                boxData[2], values[n], boxData[0], boxData[3]);
                        break;
                        
                    case 10:
                        if (showOpen == null)
                            showOpen = new AnimatedSprite2("/res/map/misc/box1.sprite", "/res/map/misc/box1.png");
                        else
                            showOpen = new AnimatedSprite2(showOpen);
                        array[n] = new TreasureBox(scene, showOpen, boxData[1],
                                boxData[2], values[n], boxData[0], boxData[3]);
                        break;
                        
                    case 11:
                        if (herbSprite == null)
                            herbSprite = new AnimatedSprite2("/res/map/misc/caoyao.sprite",
                                            "/res/map/misc/caoyao.png");
                        else
                            herbSprite = new AnimatedSprite2(herbSprite);
                        array[n] = new TreasureBox(scene, herbSprite, boxData[1],
                                boxData[2], values[n], boxData[0], boxData[3]);
                        break;
                }
            }
        }
        return array;
    }

    /**
     * Reports inView rather than the sprite's own visible flag, so a hidden box or one outside the
     * camera counts as not visible.
     */
    public final boolean isVisible() {
        return inView;
    }

}
