/*
 * Map switch points that move the player to another stage. loadPoints builds them from a per-stage
 * config row; each row sets a kind, position, target and an optional state file of entry
 * conditions. Every frame onInteract advances the animation and tests contact: kinds 0 and 1 try
 * to enter on touch, while kind 2 only marks itself hovered and enters through onKey. canEnter
 * runs its checks in a fixed order; the first one that fails shows a message and pushes the player
 * back. On success the target is written to StageScene statics and the scene is refreshed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图切换点
 * <p>
 * 继承 AnimatedSprite2 的切换点实体。类型 0 使用点图片动画，
 * 类型 2 额外绘制框和文字，需按键进入。
 * <p>
 * 进入时检查前置条件：任务是否接收/完成、角色等级、当前动画、
 * 物品/装备要求、状态要求和游戏进度等；满足时设置目标地图与坐标，
 * 否则提示并把玩家推回。
 *
 * @see StageScene
 * @see GameManager
 */
public final class Monster extends AnimatedSprite2 implements Drawable2 {
    /** 类型 2 的框图片 */
    private static Image frameImage;
    /** 类型 2 玩家靠近时的文字图片 */
    private static Image wordsImage;
    /** 类型 2 默认的文字图片 */
    private static Image wordsImageAlt;
    /** 文字图片的帧序号，小于 0 时不绘制 */
    private int textFrame;
    /** 玩家是否接触到该点 */
    public boolean hovered;
    /** 进入后的目标朝向 */
    public int targetDir;
    /**
     * Gates both render and isVisible. In the shown code it is only ever set to true.
     */
    private boolean enabled = true;
    /** 切换点类型 */
    private int kind;
    /** 动画帧计数 */
    private int frameCounter;
    /** 位置 X */
    public int posX;
    /** 位置 Y */
    public int posY;
    /** 需要已接收的任务 */
    public int[] receivedMissions;
    /** 接收后需要已完成的任务 */
    public int[] completedMissions;
    /** 播放时不能进入的动画 */
    public int[] filmIds;
    /** 等级要求 */
    public int[] gradeRequirements;
    /** 物品要求 */
    public int[][] goodsRequirements;
    /** 装备要求 */
    public int[][] equipmentRequirements;
    /** 状态要求（id 与值成对） */
    public int[] stateRequirements;
    /** 目标地图 */
    public int targetStage;
    /** 目标 X 坐标 */
    public int targetX;
    /** 目标 Y 坐标 */
    public int targetY;
    /**
     * Read from the "byGame" key and compared with GameManager.difficulty in canEnter. It stays 0
     * when the key is absent.
     */
    private int minProgress;
    /** 不能进入的原因 */
    private String blockReason;
    private StageScene scene;
    public Monster(StageScene stage, Image sprImage, int kind, int originX, int originY, int targetStage, int targetX, int targetY, int targetDir, int stateId) {
        // Kind 0 cuts the image into 34x32 animation frames; other kinds use the whole image as
        // one frame.
        super(sprImage, kind == 0 ? 34 : sprImage.getWidth(), kind == 0 ? 32 : sprImage.getHeight());
        frameCounter = 0;
        hovered = false;
        // -1 keeps paintFrame from drawing; loadPoints sets a real text frame only for kind 2.
        textFrame = -1;
        enabled = true;
        scene = stage;
        posX = originX;
        posY = originY;
        this.targetStage = targetStage;
        this.targetX = targetX;
        this.targetY = targetY;
        this.targetDir = targetDir;
        setPosition(originX, originY);
        this.kind = kind;
        setVisible(true);
        // loadPoints passes -1 when the row has no state column, so no condition file is read and
        // every check passes.
        if (stateId > 0) {
            loadState(stateId);
        }
    }

    /**
     * 从状态文件读取进入条件。
     */
    public final void loadState(int stateId) {
        // Nothing is read while GameManager.skipEntryConditions is set, so all conditions stay null and impose
        // no limit.
        if (!GameManager.skipEntryConditions) {
            ConfigReader config = ConfigReader.open(new StringBuffer().append("/res/data/switchPoint/state").append(stateId).append(".txt").toString());
            if (config == null) {
                return;
            }
            String[] lines;
            // Each non-empty line is matched by prefix, then the whole key is read again from the
            // config. A repeated key therefore yields the same value each time.
            if ((lines = UiUtil.splitNonEmpty(config.text.toString(), "\r\n")) != null) {
                for (int i = 0; i < lines.length; ++i) {
                    if (lines[i].startsWith("completeMission")) {
                        completedMissions = config.getArray("completeMission");
                    } else if (lines[i].startsWith("getMission")) {
                        receivedMissions = config.getArray("getMission");
                    } else if (lines[i].startsWith("film")) {
                        filmIds = config.getArray("film");
                    } else if (lines[i].startsWith("goods")) {
                        // Goods rows are parsed into a 2D int array, or null if parsing gives
                        // nothing.
                        goodsRequirements = (int[][]) UiUtil.parseArrayOrNull(config.getString("goods"));
                    } else if (lines[i].startsWith("equipment")) {
                        equipmentRequirements = (int[][]) UiUtil.parseArrayOrNull(config.getString("equipment"));
                    } else if (lines[i].startsWith("grade")) {
                        gradeRequirements = config.getArray("grade");
                    } else if (lines[i].startsWith("byGame")) {
                        minProgress = config.getInt("byGame");
                    }
                }

            }
        }
    }

    public final void nextFrame() {
        // The counter is set to 1 and then immediately reset, so kind 0 advances one frame on
        // every call.
        if (kind == 0) {
            ++frameCounter;
            if (frameCounter > 0) {
                frameCounter = 0;
                super.nextFrame();
            }

        } else {
            super.nextFrame();
        }
    }

    public final void paintFrame(Graphics g) {
        if (textFrame < 0) {
            return;
        }

        // Kind 2 draws the frame image twice, 20 pixels apart, then one text frame centred over
        // them. wordsImage is cut into 15 rows and textFrame picks the row. Sizes come from
        // wordsImage even when the alternate image is drawn.
        if (kind == 2) {
            Image txt = wordsImageAlt;
            if (hovered) {
                txt = wordsImage;
            }

            g.drawImage(frameImage, posX, posY, 0);
            g.drawImage(frameImage, posX + 20, posY, 0);
            UiUtil.drawImageVariant(g, txt, posX + (frameImage.getWidth() - wordsImage.getWidth()) / 2 + 10, posY + (frameImage.getHeight() - wordsImage.getHeight() / 15) / 2, wordsImage.getWidth(), wordsImage.getHeight() / 15, textFrame, 0);
        }

    }

    public final boolean onKey(int keyCode, Character player) {
        // Returns true whenever key 19 hits a touched kind-2 point, even if entry is refused, so
        // the caller treats the key as used.
        if (keyCode == 19 && kind == 2 && player.intersects(this)) {
            if (canEnter(player)) {
                // Input is disabled before the target is written, so no further keys act during
                // the stage change.
                MainCanvas.setInputEnabled(false);
                applyTarget(player);
                scene.refreshGame();
            }

            return true;
        } else {
            return false;
        }
    }

    public final boolean onInteract(Character player) {
        nextFrame();
        if (player.intersects(this)) {
            // Touching a kind-2 point only highlights its text; entry needs key 19 through onKey.
            if (kind == 2) {
                hovered = true;
                return false;
            }

            if (canEnter(player)) {
                MainCanvas.setInputEnabled(false);
                applyTarget(player);

                // Entry by touch clears every flag in scene.mainCanvas.flagArray; entry by key through
                // onKey leaves the flags as they are.
                for (int i = 0; i < scene.mainCanvas.flagArray.length; ++i) {
                    scene.mainCanvas.flagArray[i] = 0;
                }

                scene.refreshGame();
                return true;
            }
        } else {
            // Hover is cleared as soon as contact ends, so the text switches back to the alternate
            // image.
            hovered = false;
        }

        return false;
    }

    /**
     * Checks run in order: grade, received missions, completed missions, film, equipment, goods,
     * states, then progress. The grade message always quotes gradeRequirements[0], whichever entry
     * failed. The mission checks set blockReason before their messages read it.
     */
    private boolean canEnter(Character player) {
        if (!checkGrade()) {
            scene.showMessage(new String[]{new StringBuffer().append("等级未达到").append(gradeRequirements[0]).append(" 不能进入").toString()});
            repelPlayer(player);
            return false;
        } else if (!checkReceivedMissions()) {
            scene.showMessage(new String[]{new StringBuffer().append(blockReason).append(" 不能进入").toString()});
            repelPlayer(player);
            return false;
        } else if (!checkCompletedMissions()) {
            scene.showMessage(new String[]{new StringBuffer().append(blockReason).append(" 不能进入").toString()});
            repelPlayer(player);
            return false;
        } else if (!checkNotPlayingFilm()) {
            scene.showMessage(new String[]{"暂时不能进入"});
            repelPlayer(player);
            return false;
        } else if (!checkEquipment()) {
            scene.showMessage(new String[]{"不能进入"});
            repelPlayer(player);
            return false;
        } else if (!checkGoods()) {
            scene.showMessage(new String[]{"不能进入"});
            repelPlayer(player);
            return false;
        } else if (!checkStates()) {
            scene.showMessage(new String[]{"不能进入!"});
            repelPlayer(player);
            return false;
        } else if (!GameManager.useDefaults && GameManager.difficulty < minProgress && CharacterSprite.sharedSprite.filmId == 41) {
            repelPlayer(player);
            scene.runCommand(new String[]{"访烟究竟遇到了什么危险？邓忠有什么不为人知的秘密？神秘白衣人究竟是正是邪？到底谁才是幕后黑手？您只需支付两元，就可以开通后续剧情，揭开惊天秘密。（注：剧情收费仅此一处，重新游戏无需重复购买）。"}, (byte) 6);
            scene.dialogPanel.setChoices(new int[]{5});
            return false;
        } else {
            return true;
        }
    }

    /**
     * 已接收的任务必须已完成
     */
    private boolean checkCompletedMissions() {
        if (completedMissions == null) {
            return true;
        } else {
            for (int i = 0; i < completedMissions.length; ++i) {
                // Only a mission that has been received but not completed blocks entry; a mission
                // never received passes.
                if (GameManager.questLog.isAccepted(completedMissions[i]) && !GameManager.questLog.isCompleted(completedMissions[i])) {
                    blockReason = new StringBuffer().append("未完成任务：").append(GameManager.questLog.getQuest(completedMissions[i]).name).toString();
                    return false;
                }
            }

            return true;
        }
    }

    private boolean checkReceivedMissions() {
        if (receivedMissions == null) {
            return true;
        } else {
            for (int i = 0; i < receivedMissions.length; ++i) {
                // Any listed mission not yet received blocks entry, and its name goes into
                // blockReason.
                if (!GameManager.questLog.isAccepted(receivedMissions[i])) {
                    blockReason = new StringBuffer().append("未获得任务：").append(GameManager.questLog.getQuest(receivedMissions[i]).name).toString();
                    return false;
                }
            }

            return true;
        }
    }

    private boolean checkNotPlayingFilm() {
        if (filmIds == null) {
            return true;
        } else if (CharacterSprite.sharedSprite == null) {
            return true;
        } else {
            for (int i = 0; i < filmIds.length; ++i) {
                if (CharacterSprite.sharedSprite.filmId == filmIds[i]) {
                    return false;
                }
            }

            return true;
        }
    }

    private boolean checkGrade() {
        if (gradeRequirements == null) {
            return true;
        } else {
            for (int i = 0; i < gradeRequirements.length; ++i) {
                // Every listed grade must be met by the hero's level, so in effect the
                // largest entry decides.
                if (GameManager.party.getLeader().owner.getLevel() < gradeRequirements[i]) {
                    return false;
                }
            }

            return true;
        }
    }

    private boolean checkStates() {
        if (stateRequirements == null) {
            return true;
        } else {
            // Entries are read as id/value pairs, and an odd last element is ignored. For example,
            // [3,1,7,0] requires entry 3 to have setIndex 1 and entry 7 to have setIndex 0.
            for (int i = 0; i < stateRequirements.length >> 1; ++i) {
                Role role = GameManager.party.findRole(stateRequirements[i * 2]);
                if (role.setIndex != stateRequirements[i * 2 + 1]) {
                    return false;
                }
            }

            return true;
        }
    }

    private boolean checkGoods() {
        if (goodsRequirements == null) {
            return true;
        } else {
            ItemManager data = GameManager.getPlayerData();

            for (int i = 0; i < goodsRequirements.length; ++i) {
                // Each row is kind, id and minimum count, checked against the player's stock.
                if (data.getCount(goodsRequirements[i][0], goodsRequirements[i][1]) < goodsRequirements[i][2]) {
                    return false;
                }
            }

            return true;
        }
    }

    private boolean checkEquipment() {
        if (equipmentRequirements == null) {
            return true;
        } else {
            ItemManager data = GameManager.getPlayerData();

            for (int i = 0; i < equipmentRequirements.length; ++i) {
                // Columns 0 to 3 select the entries to count and column 6 is the minimum; columns
                // 4 and 5 are not read here.
                if (data.countEntries(equipmentRequirements[i][0], equipmentRequirements[i][1], equipmentRequirements[i][2], equipmentRequirements[i][3]) < equipmentRequirements[i][6]) {
                    return false;
                }
            }

            return true;
        }
    }

    private void applyTarget(Character player) {
        // The target goes into StageScene statics that are read when the scene refreshes;
        // targetDir is stored as the facing direction.
        StageScene.savedX = targetX;
        StageScene.savedY = targetY;
        StageScene.savedDir = targetDir;
        StageScene.mapId = targetStage;
    }

    public static final Monster[] loadPoints(StageScene scene, int stage) {
        try {
            Monster[] points;
            Monster point;
            Image blankImage;
            int[] data;
            // The stage file gives "count" and one row per point, keyed by its index as "0", "1",
            // and so on; data[0] is the kind.
            ConfigReader config = ConfigReader.open("/res/data/switchPoint/" + stage + ".txt");
            points = new Monster[config.getInt("count")];
            Image imgNormal = null;

            for (int i = 0; i < points.length; ++i) {
                data = config.getArray(new StringBuffer().append("").append(i).toString());
                // Kind 0 points share one point image, loaded the first time it is needed; column
                // 7 is the optional state id.
                if (data[0] == 0) {
                    if (imgNormal == null) {
                        imgNormal = UiUtil.loadImage("/res/map/misc/point.png");
                    }

                    point = new Monster(scene, imgNormal, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data.length > 7 ? data[7] : -1);
                    points[i] = point;
                } else if (data[0] == 1) {
                    // Kinds 1 and 2 get a blank image of width data[7] and height data[8]. Kind 1
                    // reads its state id from column 9. Kind 2 reads its text frame from column 9
                    // and its state id from column 10.
                    blankImage = Image.createImage(data[7], data[8]);
                    point = new Monster(scene, blankImage, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data.length > 9 ? data[9] : -1);
                    points[i] = point;
                } else if (data[0] == 2) {
                    blankImage = Image.createImage(data[7], data[8]);
                    point = new Monster(scene, blankImage, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data.length > 10 ? data[10] : -1);
                    point.textFrame = data[9];
                    points[i] = point;
                    // The kind-2 frame and text images are static, loaded once and shared by every
                    // point in every stage.
                    if (frameImage == null) {
                        frameImage = UiUtil.loadImage("/res/map/frame.png");
                        wordsImage = UiUtil.loadImage("/res/map/words.png");
                        wordsImageAlt = UiUtil.loadImage("/res/map/words1.png");
                    }
                }
            }

            config.close();
            return points;
        } catch (Exception e) {
            return null;
        }
    }

    private void repelPlayer(Character player) {
        // Pushes the player 8 pixels, in a direction chosen by player.animIndex, so the player no
        // longer touches the point and it does not retrigger at once.
        switch(player.animIndex) {
            case 0:
                player.translate(0, -8);
                player.setState((byte) 4);
                break;
            case 1:
                player.translate(0, 8);
                player.setState((byte) 4);
                break;
            case 2:
                player.translate(8, 0);
                player.setState((byte) 4);
                break;
            case 3:
                player.translate(-8, 0);
                player.setState((byte) 4);
        }

    }

    /**
     * Only kind 0 draws the sprite itself. paintFrame draws only for kind 2, so kind 1 points are
     * drawn with nothing.
     */
    public final void render(Graphics g) {
        if (active && enabled) {
            if (kind == 0) {
                super.render(g);
            }

            paintFrame(g);
        }
    }

    public final void updateView(Camera cam) {
    }

    public final AnimatedSprite2 getSprite() {
        return this;
    }

    /**
     * Switch points report type 0, while Gate reports 1.
     */
    public final int getLayer() {
        return 0;
    }

    public final int getDepth() {
        // Adds getPartHeight to y.
        return y + getPartHeight();
    }

    public final boolean isVisible() {
        return enabled;
    }
}
