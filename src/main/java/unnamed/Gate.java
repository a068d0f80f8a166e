/*
 * A pickup on the map that stays at its home spot until the player comes within 50 units, then
 * moves toward them. On contact it sets its flagArray slot, drops loot once and opens the shop;
 * while StageScene.enemiesRetreat is set it walks back home. loadEnemies builds every instance for
 * a map from one config file and one shared image of four frames. updateAi runs each frame.
 * updateView must run before render, because render draws only after updateView marks the pickup
 * visible in the camera view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 场景中的掉落实体
 * <p>
 * 继承 AnimatedSprite2 与 Drawable2。
 * <p>
 * 状态机行为：
 * <ul>
 *   <li>0：待机（玩家距离在 50 以内时进入 1）</li>
 *   <li>1：向玩家移动，接触后设置 flagArray[index]=1 并掉落；撤退标志时进入 3</li>
 *   <li>2：已接触（保持掉落后的处理）</li>
 *   <li>3：返回原始位置，到达后回到待机</li>
 * </ul>
 * 掉落机制：
 * <ul>
 *   <li>普通道具掉落：页面栈深度小于 2 时掉 1 个，否则随机 1 到 3 个</li>
 *   <li>稀有道具掉落：30%概率触发，深度>=2时才生效</li>
 *   <li>首次掉落标记防止重复掉落</li>
 * </ul>
 *
 * @see StageScene
 * @see GameManager
 */
public final class Gate extends AnimatedSprite2 implements Drawable2 {
    /** 在 flagArray 中的下标 */
    public int index;
    /**
     * Counts calls so the animation advances every third call.
     */
    public int tick = 0;
    /** 普通道具 */
    private int[] dropItems;
    /**
     * 0 idle, 1 chasing, 2 touched, 3 returning home.
     */
    private int state;
    private int speed;
    private int homeX;
    private int homeY;
    /** 稀有道具 */
    private int[] rareDrops;
    /** 已经掉落道具 */
    private boolean dropped;
    /**
     * Stays false until updateView first finds the pickup in view, so nothing is drawn before
     * then.
     */
    private boolean onScreen;
    private StageScene scene;
    private Motion mover;
    public Gate(StageScene scene, int originX, int originY, int index, int[] dropItem, int[] equipIds, Image sprImage, int w, int h) {
        super(sprImage, w, h);
        dropped = false;
        this.scene = scene;
        mover = new Motion();
        setPosition(originX, originY);
        speed = 3;
        homeX = originX;
        homeY = originY;
        this.index = index;
        dropItems = dropItem;
        rareDrops = equipIds;
        // Collision uses only the lower half of the frame.
        setOverride(0, h >> 1, w, h >> 1);
    }

    public final void nextFrame() {
        if (tick++ > 1) {
            tick = 0;
            super.nextFrame();
        }
    }

    public final void updateAi() {
        nextFrame();
        switch(state) {
            case 0:
                // 检查玩家距离
                if (scene.player.active && Motion.distance(Math.abs(scene.player.boxLeft(0) - boxLeft(0)), Math.abs(scene.player.boxTop(0) - boxTop(0))) <= 50 && active) {
                    state = 1;
                }
                break;
            case 1:
                // 向玩家移动
                mover.setDestination(scene.player.boxLeft(0), scene.player.boxTop(0));
                mover.setStart(boxLeft(0), boxTop(0));
                mover.setLimit(speed, speed);
                mover.setStep(mover.computeStep());
                translate(mover.getDx(), mover.getDy());
                if (scene.player.intersects(this)) {
                    // The flag is set before dropLoot, so the saveState inside dropLoot records
                    // it.
                    scene.mainCanvas.flagArray[index] = 1;
                    state = 2;
                    dropLoot();
                    scene.mainCanvas.startBattle();
                }

                // The retreat check runs after the touch check, so in the same tick it can replace
                // state 2 with 3.
                if (StageScene.enemiesRetreat) {
                    state = 3;
                }
                break;
            case 2:
                // 已接触
                scene.mainCanvas.flagArray[index] = 1;
                dropLoot();
                scene.mainCanvas.startBattle();
                break;
            case 3:
                // 返回原位置
                if (Motion.distance(homeX - x, homeY - y) <= 10) {
                    setPosition(homeX, homeY);
                    state = 0;
                } else {
                    mover.setDestination(homeX, homeY);
                    mover.setStart(x, y);
                    mover.setLimit(speed + 2, speed + 2);
                    mover.setStep(mover.computeStep());
                    translate(mover.getDx(), mover.getDy());
                    // Touching the player on the way home also counts as a pickup.
                    if (scene.player.collidesWith(this, 0, 1, 1)) {
                        state = 2;
                    }
                }
        }

    }

    /**
     * 掉落战利品
     * <p>
     * 随机掉落道具物品，根据页面栈深度决定掉落数量。
     * 包含稀有道具的概率掉落机制。
     */
    public final void dropLoot() {
        // The dropped flag limits drops to once per instance.
        if (!dropped) {
            dropped = true;
            int dropCount;
            // With fewer than two members in the team one item drops; otherwise between 1 and 3.
            if (GameManager.party.getTeamSize() < 2) {
                if (UiUtil.chance(10)) {
                    dropCount = 1;
                } else {
                    dropCount = 1;
                }
            } else {
                dropCount = UiUtil.randomInRange(1, 3);
            }

            int rareCount = 0;
            // Rare drops need a 30% roll and a team of at least 2. They give 2 items when a
            // further chance(1) roll succeeds, otherwise 1.
            if (UiUtil.chance(30) && GameManager.party.getTeamSize() >= 2) {
                if (UiUtil.chance(1)) {
                    rareCount = 2;
                } else {
                    rareCount = 1;
                }

                for (int i = 0; i < rareCount; ++i) {
                    Battle.spawn(rareDrops[UiUtil.nextRandom(rareDrops.length)], 0);
                }
            }

            // Rare drops count against the total. Total 3 with 1 rare gives 2 ordinary items;
            // total 1 with 2 rare gives -1, so the loop below spawns nothing.
            int ordCount = dropCount - rareCount;

            for (int i = 0; i < ordCount; ++i) {
                Battle.spawn(dropItems[UiUtil.randomInRange(0, dropItems.length - 1)], 0);
            }

            // Scene state is saved only after all spawns, once per drop.
            scene.saveState();
        }
    }

    /**
     * 加载实体数据
     * <p>
     * 从配置文件读取实体定义，创建 Gate 实例数组。
     *
     * @param scene 场景引用
     * @param mapId 地图 ID
     * @return 生成的 Gate 数组（数量为 0 或读取失败时为 null）
     */
    public static final Gate[] loadEnemies(StageScene scene, int mapId) {
        try {
            // The map file gives "count", the shared "id" and "l" lists, and one row "e<i>" per
            // pickup holding x, y and flag index.
            ConfigReader config = ConfigReader.open("/res/emeny/" + mapId + ".txt");
            int count;
            // A count of 0 returns null rather than an empty array.
            if ((count = config.getInt("count")) == 0) {
                return null;
            }

            Gate[] gates = new Gate[count];
            int[] commonIds = config.getArray("id");
            int[] rareIds = config.getArray("l");
            Image img = UiUtil.loadImage("/res/map/eff/effect2.png");

            for (int i = 0; i < gates.length; ++i) {
                int[] data = config.getArray("e" + i);
                // Each frame is a quarter of the image width, and every pickup shares the same
                // drop lists and image.
                gates[i] = new Gate(scene, data[0], data[1], data[2], commonIds, rareIds, img, img.getWidth() >> 2, img.getHeight());
            }

            return gates;
        } catch (NullPointerException e) {
            return null;
        }
    }

    public final void render(Graphics g) {
        if (active && onScreen) {
            super.render(g);
        }

    }

    public final void updateView(Camera cam) {
        if (!active) {
            onScreen = false;
        } else {
            // The visibility box starts at x and y and uses the part size.
            int rx = x;
            int ry = y;
            int rw = getPartWidth();
            int rh = getPartHeight();
            onScreen = UiUtil.rectOverlapsBox(cam.viewBounds, rx, ry, rw, rh);
        }
    }

    public final AnimatedSprite2 getSprite() {
        return this;
    }

    public final int getLayer() {
        return 1;
    }

    /**
     * Always 0 for pickups.
     */
    public final int getDepth() {
        return 0;
    }

    public final boolean isVisible() {
        return onScreen;
    }
}
