/*
 * Map NPCs are built from per-map config rows by loadNpcs, updated each tick by stepMovement and
 * drawn by render with quest markers above them. stepMovement picks a behaviour by aiMode: stand
 * still, patrol between the two moveBox points, or wander, turning randomly when blocked. It also
 * records playerNear whenever the player overlaps the NPC. onKeyPressed uses playerNear to either
 * open a task choice through offerTasks or start a talk chosen by pickTalkId, with quest state
 * read from GameManager.questLog. setActive decides visibility from filmRanges and, for markState
 * 100, from the current film id.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Npc extends Character {

    /**
     * A six-frame strip; drawMarkers draws frame markState - 1 of it.
     */
    public static Image startIcon = UiUtil.loadImage("/res/map/misc/qi.png");
    /**
     * A two-frame strip: frame 0 marks a task ready to turn in here, frame 1 a task this NPC can
     * give.
     */
    public static Image questionIcon = UiUtil.loadImage("/res/map/misc/wenhao.png");
    /**
     * -1 draws no mark, 1 to 6 pick a startIcon frame, and 100 marks a film NPC whose active flag
     * follows filmId in setActive.
     */
    public int markState = -1;

    /**
     * Compared with the shared sprite's and image's film id only when markState is 100.
     */
    private int filmId;
    private int npcId;
    /**
     * 0 stands, 1 patrols moveBox, 2 wanders; stepMovement does nothing else for other values.
     */
    public int aiMode = 0;
    /**
     * Two {x, y} waypoints; when blocked, index 0 is treated as the top-left and index 1 as the
     * bottom-right corner. Must be non-null when aiMode is 1.
     */
    public int[][] moveBox = null;
    /**
     * Countdown used by waitElapsed; from 60 it takes 61 calls before movement resumes.
     */
    private int waitTimer = 60;
    private int tickCount = 0;
    /**
     * Which moveBox waypoint is the current target, alternating between 0 and 1.
     */
    private int moveIndex = 0;
    /**
     * Set by stepMovement on overlap with the player; onKeyPressed acts only while it is true.
     */
    private boolean playerNear;
    /**
     * Parallel to talkIds: talkIds[i] is the dialog for taskIds[i], and a 0 entry is an empty slot
     * skipped everywhere.
     */
    private int[] taskIds;
    private int[] talkIds;
    /**
     * Four flags in direction order 0 down, 1 up, 2 left, 3 right; set only by loadNpcs for long
     * rows and read by turnToward for blocked NPCs.
     */
    public boolean[] dirFlags;
    /**
     * Flat inclusive pairs of film ids, low then high, during which setActive hides the NPC.
     */
    public int[] filmRanges;

    public Npc(StageScene scene, int npcId, int posX, int posY, int direction, int aiMode, Image image, String path, int[] talkIds, int[] taskIds, int[] filmRanges) {
        super(scene, "/res" + path, image);
        this.x = posX;
        this.y = posY;
        this.npcId = npcId;
        this.setPosition(this.x, this.y);
        this.faceDirection(direction);
        this.filmRanges = filmRanges;
        // Paths under "/fight" switch intersects to the horizontally centred hit rectangle.
        if (path.startsWith("/fight")) {
            this.useAltCoords = true;
        }

        // Runs after filmRanges is set so a matching film range hides the NPC at once.
        this.setActive(true);
        this.blocked = true;
        this.aiMode = aiMode;
        this.talkIds = talkIds;
        this.taskIds = taskIds;
        this.moveStep = 4;
    }

    public Npc(StageScene scene, int npcId, int posX, int posY, int direction, int aiMode, String path, String altPath, int[] talkIds, int[] taskIds, int[] filmRanges) {
        // altPath goes to the superclass first and path second; both get the "/res" prefix.
        super(scene, "/res" + altPath, "/res" + path);
        this.x = posX;
        this.y = posY;
        this.npcId = npcId;
        this.setPosition(this.x, this.y);
        this.faceDirection(direction);
        this.filmRanges = filmRanges;
        if (altPath.startsWith("/fight")) {
            this.useAltCoords = true;
        }

        this.setActive(true);
        this.blocked = true;
        this.aiMode = aiMode;
        this.talkIds = talkIds;
        this.taskIds = taskIds;
        this.moveStep = 4;
    }

    public Npc(StageScene scene, int npcId, int posX, int posY, int direction, String path, String altPath) {
        // Paths are used as given without the "/res" prefix, and with no talk or task ids
        // onKeyPressed never reacts.
        super(scene, altPath, path);
        this.x = posX;
        this.y = posY;
        this.npcId = npcId;
        this.setPosition(this.x, this.y);
        this.blocked = true;
        this.faceDirection(direction);
        this.setActive(true);
        this.moveStep = 4;
    }

    /**
     * No facing direction or moveStep is set here, and the centred hit rectangle is always used.
     */
    public Npc(StageScene scene, int npcId, int posX, int posY, String path, String altPath) {
        super(scene, altPath, path);
        this.x = posX;
        this.y = posY;
        this.npcId = npcId;
        this.setPosition(this.x, this.y);
        this.blocked = true;
        this.useAltCoords = true;
        this.setActive(true);
    }

    /**
     * Frame size comes from cutting the image into sliceX columns and sliceY rows, e.g. 96x128
     * with 3 and 4 gives 32x32 frames. With blocked false, turnToward picks frame rows instead of
     * calling faceDirection.
     */
    public Npc(StageScene scene, int npcId, int posX, int posY, int frame, int aiMode, Image image, int sliceX, int sliceY, int[] talkIds, int[] taskIds, int[] filmRanges) {
        super(scene, image, image.getWidth() / sliceX, image.getHeight() / sliceY);
        this.x = posX;
        this.y = posY;
        this.npcId = npcId;
        this.setPosition(this.x, this.y);
        this.blocked = false;
        this.frameColumns = sliceX;
        this.frameRows = sliceY;
        this.setFrame(frame);
        this.filmRanges = filmRanges;
        this.setActive(true);
        this.aiMode = aiMode;
        this.talkIds = talkIds;
        this.taskIds = taskIds;
        this.moveStep = 4;
    }

    /**
     * moveStep 0 makes every step move it by nothing, and markState 100, set before setActive,
     * makes it visible only while the current film id equals filmId.
     */
    public Npc(StageScene scene, Image image, String path, int npcId, int posX, int posY, int filmId) {
        super(scene, "/res" + path, image);
        this.npcId = npcId;
        this.moveStep = 0;
        this.blocked = true;
        this.setPosition(posX, posY);
        this.filmId = filmId;
        this.markState = 100;
        System.out.println("NPC_FILMA");
        this.setActive(true);
    }

    /**
     * Copies sprite data from another NPC and assigns a new id; talk, task and film data stay
     * unset.
     */
    public Npc(Npc src, int npcId) {
        super(src);
        this.npcId = npcId;
        this.moveStep = 4;
        this.blocked = true;
        this.setActive(true);
    }

    public final boolean load(int param) {
        return false;
    }

    /**
     * Reads /res/data/npc/<mapId>.txt and builds one NPC per numbered row; returns null when the
     * file is missing, count is 0, or any row fails to parse or load.
     */
    public static final Npc[] loadNpcs(StageScene scene, int mapId) {
        try {
            ConfigReader reader = ConfigReader.open("/res/data/npc/" + mapId + ".txt");
            // Shared so rows naming the same image path load it once; it is cleared again before
            // returning the array or after an exception.
            imageCache = new Hashtable<>();
            if (reader == null) {
                return null;
            }
            if (reader.getInt("count") == 0) {
                return null;
            }
            Npc[] sprites = new Npc[reader.getInt("count")];
            String[] rangeParts = null;
            String[] dirRow = null;
            for (int j = 0; j < sprites.length; j++) {
                String[] row;
                int[] tasks = null;
                int[] values;
                Image img;
                // Rows under 8 fields describe film NPCs: id, image path, sprite path, x, y, film
                // id.
                if ((row = reader.getRow("" + j)).length < 8) {
                    if (imageCache.get(row[1]) == null) {
                        img = UiUtil.loadImage("/res" + row[1]);
                        imageCache.put(row[1], img);
                    } else {
                        img = (Image) imageCache.get(row[1]);
                    }
                    sprites[j] = new Npc(scene, img, row[2], Integer.parseInt(row[0]), Integer.parseInt(row[3]), Integer.parseInt(row[4]), Integer.parseInt(row[5]));
                } else {
                    // Long rows hold id, x, y, direction, aiMode, image, sprite path, markState at
                    // 9 and film ranges at 10; the keys talk<j>, task<j>, dir<j> and move<j> read
                    // "false" when absent.
                    values = null;
                    tasks = null;
                    if (!reader.getString("talk" + j).equals("false")) {
                        values = reader.getArray("talk" + j);
                    }
                    if (!reader.getString("task" + j).equals("false")) {
                        tasks = reader.getArray("task" + j);
                    }
                    int[] ranges = null;
                    // "10|20|35|40" becomes {10, 20, 35, 40}, two hidden ranges.
                    if (!row[10].equals("null")) {
                        rangeParts = UiUtil.splitNonEmpty(row[10], "|");
                        ranges = new int[rangeParts.length];
                        for (int k = 0; k < ranges.length; k++) {
                            ranges[k] = Integer.parseInt(rangeParts[k]);
                        }
                    }

                    if (imageCache.get(row[5]) == null) {
                        img = UiUtil.loadImage("/res" + row[5]);
                        imageCache.put(row[5], img);
                    } else {
                        img = (Image) imageCache.get(row[5]);
                    }
                    sprites[j] = new Npc(scene, Integer.parseInt(row[0]), Integer.parseInt(row[1]), Integer.parseInt(row[2]), Integer.parseInt(row[3]), Integer.parseInt(row[4]), img, row[6], values, tasks, ranges);

                    if (!row[8].equals("false")) {
                        Integer.parseInt(row[8]);
                    }
                    // Assigned after construction, so the setActive call below is repeated to
                    // apply a markState of 100.
                    sprites[j].markState = Integer.parseInt(row[9]);

                    // Every long row gets four flags, all false unless a dir row exists; only "t"
                    // entries set a flag.
                    sprites[j].dirFlags = new boolean[4];
                    if (!reader.getString("dir" + j).equals("false")) {
                        dirRow = reader.getRow("dir" + j);
                        for (int k = 0; k < 4; k++) {
                            sprites[j].dirFlags[k] = dirRow[k].equals("t");
                        }
                    }

                    // Four ints such as 10,20,90,60 become the waypoints {10,20} and {90,60}.
                    values = reader.getString("move" + j).equals("false") ? null : reader.getArray("move" + j);

                    if (values != null) {
                        sprites[j].moveBox = new int[][]{{values[0], values[1]}, {values[2], values[3]}};
                    }
                    sprites[j].setActive(true);
                    // Ids of 1001 and above are drawn without a shadow.
                    if (sprites[j].npcId >= 1001) {
                        sprites[j].showShadow = false;
                    }
                }
            }
            imageCache = null;
            return sprites;
        } catch (Exception e) {
            imageCache = null;
            return null;
        }

    }

    /**
     * Opens a dialog listing the tasks this NPC can give now and returns true; returns false with
     * no dialog when there are no tasks, none is startable, or any listed task is already taken
     * but not finished.
     */
    public final boolean offerTasks() {
        if (this.taskIds == null) {
            return false;
        }
        int validCount = 0;
        // 1. 初始化数组，长度为总任务数
        Task[] townTasks = new Task[this.taskIds.length];
        boolean[] isRemoved = new boolean[this.taskIds.length];

        // 2. 遍历所有任务ID，进行分类
        for (int i = 0; i < this.taskIds.length; i++) {
            if (this.taskIds[i] != 0) {
                // 获取任务对象
                townTasks[i] = GameManager.questLog.getQuest(this.taskIds[i]);

                // 分支 A: 任务正在进行中
                if (GameManager.questLog.hasStatus(this.taskIds[i], 1) && !GameManager.questLog.isCompleted(this.taskIds[i])) {
                    System.out.println("有未完成的对话 不出现任务选择");
                    return false;
                }
                // 分支 B: 任务可接受且是该 NPC 发布的
                else if (!GameManager.questLog.hasStatus(this.taskIds[i], 1) && townTasks[i].npcId == this.npcId && GameManager.questLog.canStart(this.taskIds[i])) {
                    validCount++;
                    continue;
                }
                // 分支 C: 任务不能接受或发任务的 NPC 不对
                else {
                    System.out.println(this.taskIds[i] + "  该任务不能接受或者发任务NpcID不对，不出现选择");
                    isRemoved[i] = true; // 标记该任务不显示在对话选项中
                }
            }
        }

        // 3. 处理可接受的任务
        if (validCount > 0) {
            // Example: taskIds {5, 0, 7} with only 5 startable gives one option, the name of task
            // 5, leading to talkIds[0].
            String[] textOptions = new String[validCount];
            int[] targetIds = new int[validCount];
            int optionIndex = 0;

            // 将可接受的任务信息提取出来用于显示和跳转
            for (int i = 0; i < townTasks.length; i++) {
                // talkIds is indexed with the same i, so it must be at least as long as taskIds.
                if (this.taskIds[i] != 0 && !isRemoved[i]) {
                    // 使用任务标题作为对话选项文本
                    textOptions[optionIndex] = townTasks[i].name;
                    // 使用预配置的对话ID作为跳转对话ID
                    targetIds[optionIndex] = this.talkIds[i];
                    optionIndex++;
                }
            }

            // 显示任务选择对话框
            NpcConfig data;
            (data = new NpcConfig()).labels = textOptions;
            data.choices = targetIds;
            data.level = 4;
            data.kind = 2;
            this.stage.startDialog(data);
            return true;
        }

        // 4. 无可接受任务
        return false;
    }

    /**
     * Turns the NPC to face a player heading in player.animIndex: blocked NPCs use faceDirection
     * when dirFlags allows the opposite direction, others jump to that direction's frame row.
     * State 4 is set even when the NPC is inactive.
     */
    public static final void turnToward(CharacterSprite player, Npc npc) {

        //如果活动
        if (npc.active) {
            //如果是可阻挡的npc
            if (npc.blocked) {
                //player.animIndex是方向  0是下 1是上 2是左 3是右
                switch (player.animIndex) {
                    case 0:
                        //如果有朝上的贴图  1为上
                        if (npc.dirFlags[1]) {
                            npc.faceDirection(1);
                        } else {
                            npc.faceDirection(npc.animIndex);
                        }
                        break;
                    case 1:
                        //有朝下的贴图
                        if (npc.dirFlags[0]) {
                            npc.faceDirection(0);
                        } else {
                            npc.faceDirection(npc.animIndex);
                        }
                        break;
                    case 2:
                        //有朝右的贴图
                        if (npc.dirFlags[3]) {
                            npc.faceDirection(3);
                        } else {
                            npc.faceDirection(npc.animIndex);
                        }
                        break;
                    case 3:
                        //有朝左的贴图
                        if (npc.dirFlags[2]) {
                            npc.faceDirection(2);
                        } else {
                            npc.faceDirection(npc.animIndex);
                        }
                }
                //如果是不可阻挡的npc
            } else {
                switch (player.animIndex) {
                    case 0:
                        //有朝上的帧行
                        if (npc.frameRows > 1) {
                            // Rows start at direction times frameColumns, e.g. 4 columns put the
                            // upward row at frame 4; sheets without that row fall back to frame 0.
                            npc.setFrame(1 * npc.frameColumns);
                        } else {
                            npc.setFrame(0);
                        }
                        break;
                    case 1:
                        //朝下的帧行
                        npc.setFrame(0 * npc.frameColumns);
                        break;
                    case 2:
                        //有朝右的帧行
                        if (npc.frameRows > 3) {
                            npc.setFrame(3 * npc.frameColumns);
                        } else {
                            npc.setFrame(0);
                        }
                        break;
                    case 3:
                        //有朝左的帧行
                        if (npc.frameRows > 2) {
                            npc.setFrame(2 * npc.frameColumns);
                        } else {
                            npc.setFrame(0);
                        }
                }
            }
        }
        npc.setState((byte) 4);
    }

    /**
     * With tasks, the first non-empty slot whose task is ready to turn in and not yet completed
     * picks its paired talk id; in every other case talkIds[0] is used, so talkIds must be
     * non-empty.
     */
    private final int pickTalkId() {

        // 没有关联任务
        if (this.taskIds == null) {
            if (this.talkIds.length == 1) {
                return this.talkIds[0];
            }

            if (CharacterSprite.sharedSprite == null) {
                return this.talkIds[0];
            }
        } else {
            // 有关联任务：遍历所有关联任务
            for (int i = 0; i < this.taskIds.length; i++) {
                if (this.taskIds[i] == 0) {
                    continue;
                }

                // 任务已可提交但尚未完成时，返回该任务对应的对话
                if (GameManager.questLog.isReadyToTurnIn(this.taskIds[i]) && !GameManager.questLog.isCompleted(this.taskIds[i])) {
                    System.out.println("有位完成的对话，返回该对话");
                    return this.talkIds[i];
                }
            }
        }

        // 默认返回第一个对话
        System.out.println("返回第一个对话");
        return this.talkIds[0];
    }

    public final boolean onKeyPressed(int param) {
        switch (param) {
            // Only key code 19 is handled; other keys return false.
            case 19:
                if (this.playerNear) {
                    // A task choice takes priority over the ordinary talk.
                    if (offerTasks()) {
                        this.setFace(false, -1);
                        this.setState((byte) 4);
                        return true;
                    }

                    if (this.talkIds != null) {
                        // Turning first makes the NPC face the player; state 8 then hides the
                        // markers in render while the talk runs.
                        turnToward(this.stage.player, this);
                        this.setState((byte) 8);
                        this.stage.onPress(pickTalkId(), 0);
                        return true;
                    }
                }
        }
        return false;
    }

    /**
     * Steps in direction after a pause: a turn while the timer has run out restarts the 60-tick
     * wait, during which the NPC stays in state 4 and only then faces the new way and moves.
     */
    public final void turnAndStep(int direction) {
        // waitElapsed is only consumed here when the direction differs, so straight movement is
        // not delayed.
        if (direction != this.animIndex && this.waitElapsed()) {
            this.waitTimer = 60;
        }

        if (!this.waitElapsed()) {
            this.setState((byte) 4);
        } else {
            if (direction != this.animIndex) {
                this.faceDirection(direction);
            }

            this.stepToward(this.animIndex);
        }
    }

    /**
     * Moves toward moveBox[moveIndex], fixing y first and then x, both within moveStep. Example:
     * at (100, 50) with target (140, 80) and step 4, dy is 30 so it moves down; once dy is 4 or
     * less, dx of 40 sends it right.
     */
    private final void moveToTarget() {
        int direction = 0;
        // On a block, the box edge on that side is pulled in to the current position and the
        // direction reversed, so later patrols stop short of the obstacle.
        if (this.isBlocked()) {
            switch (this.animIndex) {
                case 0:
                    // 向下移动受阻时，把下边界设为当前 Y 坐标，并掉头
                    this.moveBox[1][1] = this.y;
                    direction = 1;
                    break;
                case 1:
                    this.moveBox[0][1] = this.y;
                    direction = 0;
                    break;
                case 2:
                    this.moveBox[0][0] = this.x;
                    direction = 3;
                    break;
                case 3:
                    this.moveBox[1][0] = this.x;
                    direction = 2;
                    break;
            }

            this.turnAndStep(direction);
        } else {
            if (Math.abs(this.x - this.moveBox[this.moveIndex][0]) > this.moveStep && Math.abs(this.y - this.moveBox[this.moveIndex][1]) <= this.moveStep) {
                if (this.x < this.moveBox[this.moveIndex][0]) {
                    this.turnAndStep(3);
                } else {
                    this.turnAndStep(2);
                }
            } else if (Math.abs(this.x - this.moveBox[this.moveIndex][0]) <= this.moveStep && Math.abs(this.y - this.moveBox[this.moveIndex][1]) <= this.moveStep) {
                // On arrival it waits for the timer, then resets it and targets the other
                // waypoint.
                if (!this.waitElapsed()) {
                    this.setState((byte) 4);
                } else {
                    this.setState((byte) 5);
                    this.waitTimer = 60;
                    ++this.moveIndex;
                    if (this.moveIndex > 1) {
                        this.moveIndex = 0;
                    }
                }
            } else if (this.y < this.moveBox[this.moveIndex][1]) {
                this.turnAndStep(0);
            } else {
                this.turnAndStep(1);
            }

        }
    }

    /**
     * Moves one step per tick in the current heading, pausing while waitTimer runs; the NPC is
     * only held inside the map by changing its animation at an edge.
     */
    private final void wander() {
        if (this.isStuck()) {
            this.faceDirection(this.animIndex);
        } else {
            int dx;
            int dy;
            // A blocked NPC steps back one step against its old heading, takes a direction from
            // randomInRange(0, 3) and pauses for 50 ticks.
            if (this.isBlocked()) {
                switch (this.animIndex) {
                    case 0:
                        this.faceDirection(UiUtil.randomInRange(0, 3));
                        dy = -this.moveStep;
                        this.translate(0, dy);
                        break;
                    case 1:
                        this.faceDirection(UiUtil.randomInRange(0, 3));
                        dy = this.moveStep;
                        this.translate(0, dy);
                        break;
                    case 2:
                        this.faceDirection(UiUtil.randomInRange(0, 3));
                        dx = this.moveStep;
                        this.translate(dx, 0);
                        break;
                    case 3:
                        this.faceDirection(UiUtil.randomInRange(0, 3));
                        dx = -this.moveStep;
                        this.translate(dx, 0);
                }

                this.playAnim(1, (byte) 2);
                this.waitTimer = 50;
            }

            if (!this.waitElapsed()) {
                return;
            }

            switch (this.animIndex) {
                case 0:
                    if (Math.abs(this.y - this.y) == 0) {
                        this.playAnim(this.animIndex, (byte) 1);
                    }

                    dy = this.moveStep;
                    this.translate(0, dy);
                    break;
                case 1:
                    if (Math.abs(this.y - this.y) == 0) {
                        this.playAnim(this.animIndex, (byte) 1);
                    }

                    dy = -this.moveStep;
                    this.translate(0, dy);
                    break;
                case 2:
                    if (Math.abs(this.x - this.x) == 0) {
                        this.playAnim(this.animIndex, (byte) 1);
                    }

                    dx = -this.moveStep;
                    this.translate(dx, 0);
                    break;
                case 3:
                    if (Math.abs(this.x - this.x) == 0) {
                        this.playAnim(this.animIndex, (byte) 1);
                    }

                    dx = this.moveStep;
                    this.translate(dx, 0);
            }

            // Past an edge the animation is turned back toward the map: beyond width gives 2, at
            // or below -moveStep gives 3, beyond height gives 1, above 0 gives 0; only the first
            // matching edge counts.
            if (this.x > this.stage.getMapWidth()) {
                this.playAnim(2, (byte) 1);
            } else if (this.x <= 0 - this.moveStep) {
                this.playAnim(3, (byte) 1);
            } else if (this.y > this.stage.getMapHeight()) {
                this.playAnim(1, (byte) 1);
            } else if (this.y < 0) {
                this.playAnim(0, (byte) 1);
            }

        }
    }

    public final void reset() {
    }

    /**
     * Decrements and reports true only once the count drops below 0, clamping it to 0; from 60 the
     * first 60 calls return false, and after that every call returns true until the timer is set
     * again.
     */
    private final boolean waitElapsed() {
        --this.waitTimer;
        if (this.waitTimer < 0) {
            this.waitTimer = 0;
        } else {
            return false;
        }

        return true;
    }


    private final boolean isStuck() {
        return false;
    }

    /**
     * Direction codes: 0 adds moveStep to y, 1 subtracts it, 2 subtracts it from x, 3 adds it.
     */
    public final void stepToward(int direction) {
        switch (direction) {
            case 0:
                this.translate(0, this.moveStep);
                return;
            case 1:
                this.translate(0, -this.moveStep);
                return;
            case 2:
                this.translate(-this.moveStep, 0);
                return;
            case 3:
                this.translate(this.moveStep, 0);
        }

    }


    public final boolean isBlocked() {
        return false;
    }

    /**
     * With alt coordinates the box is centred on getX, e.g. getX 100 and bounds width 32 give a
     * left edge of 84, with its top at getTop.
     */
    public final boolean intersects(AnimatedSprite2 other) {
        if (!this.useAltCoords) {
            return super.intersects(other);
        } else {
            return other.intersectsRect(this.getX() - this.getBoundsWidth() / 2, this.getTop(), this.getWidth(), this.getHeight());
        }
    }


    //更新npc帧，更新npc状态，状态包括是否对话，是否移动
    public final void stepMovement() {
        // Counts every update call. Mode 0 only tracks the player, while modes 1 and 2 stop moving
        // during overlap and otherwise set state 5 and move. State 6 is set only when the NPC has
        // talk ids and the stage is not already talking.
        ++this.tickCount;
        switch (this.aiMode) {

            case 0:
                //如果和玩家相交
                if (this.intersects(this.stage.player)) {
                    this.playerNear = true;
                    if (this.talkIds != null) {
                        if (!this.stage.isTalk) {
                            this.setState((byte) 6);
                        }
                    }
                } else {
                    // While the stage is in STATE_FORCE the state is left unchanged.
                    if (this.stage.state != StageScene.STATE_FORCE) {
                        this.setState((byte) 4);
                    }

                    this.playerNear = false;
                }
                break;
            case 1:
                if (this.intersects(this.stage.player)) {
                    this.playerNear = true;
                    if (this.talkIds != null) {
                        if (!this.stage.isTalk) {
                            this.setState((byte) 6);
                        }
                    }
                    return;
                }

                this.playerNear = false;
                this.setState((byte) 5);
                this.moveToTarget();
                break;
            case 2:
                if (this.intersects(this.stage.player)) {
                    this.playerNear = true;
                    if (this.talkIds != null) {
                        if (!this.stage.isTalk) {
                            this.setState((byte) 6);
                        }
                    }
                    return;
                }
                this.playerNear = false;
                this.setState((byte) 5);
                this.wander();
        }

    }

    //更新npc是否启用
    public final void setActive(boolean b) {
        // Sets the flag, then clears it if the shared sprite's film id lies within any inclusive
        // range pair. For film NPCs being activated, that result is replaced by a film id match.
        this.active = b;
        if (this.active && this.filmRanges != null) {
            System.out.println("bbbbbbbbbbbbbbbbbbb");
            for (int i = 0; i < this.filmRanges.length; i++) {
                System.out.println("jjjjjjjjjjjjjjjj" + this.filmRanges[i]);
            }
            // Pairs are read two at a time, so with {10, 20} a film id of 15 hides the NPC and 21
            // leaves it shown; an odd last value is ignored.
            for (int i = 0; i < this.filmRanges.length / 2; i++) {
                System.out.println("aaaaaaaaaaaaaaa");
                if (CharacterSprite.sharedSprite == null) {
                } else if (CharacterSprite.sharedSprite.filmId < this.filmRanges[i * 2]) {
                } else if (CharacterSprite.sharedSprite.filmId > this.filmRanges[i * 2 + 1]) {
                } else {
                    System.out.println("---------------------------");
                    System.out.println("film.id:" + CharacterSprite.sharedSprite.filmId);
                    System.out.println(this.filmRanges[i * 2]);
                    System.out.println(this.filmRanges[i * 2 + 1]);
                    System.out.println("---------------------------");
                    this.active = false;
                    break;
                }
            }
        }
        // Only film NPCs being activated continue past here.
        if (this.markState != 100) {
            return;
        }
        if (!b) {
            return;
        }
        // Visible when either the shared image's or the shared sprite's film id equals filmId,
        // otherwise hidden.
        if (CharacterSprite.sharedImage != null && CharacterSprite.sharedImage.filmId == this.filmId) {
            this.active = true;
        } else {
            this.active = false;
            if (CharacterSprite.sharedSprite == null) {
                return;
            }

            if (CharacterSprite.sharedSprite.filmId != this.filmId) {
                return;
            }

            this.active = true;
        }

    }


    public final int getId() {
        return this.npcId;
    }


    /**
     * Draws at most one marker above the head: nothing if a task is in state 3, else the question
     * icon for the first task ready to turn in here or startable here, else the startIcon frame
     * picked by markState.
     */
    private final void drawMarkers(Graphics g) {
        if (this.taskIds != null) {
            int i;
            for (i = 0; i < this.taskIds.length; ++i) {
                // Any positive task in state 3 hides all markers for this NPC.
                if (this.taskIds[i] > 0 && GameManager.questLog.getState(this.taskIds[i]) == 3) {
                    return;
                }
            }

            for (i = 0; i < this.taskIds.length; ++i) {
                if (this.taskIds[i] != 0) {
                    if (GameManager.questLog.getState(this.taskIds[i]) == 3) {
                        return;
                    }

                    // Turn-in is matched against the quest's npcIndex, while giving a task below
                    // is matched against npcId.
                    if (GameManager.questLog.isReadyToTurnIn(this.taskIds[i]) && !GameManager.questLog.isCompleted(this.taskIds[i]) && GameManager.questLog.getQuest(this.taskIds[i]).npcIndex == this.npcId) {
                        // Each frame is half the icon's width, centred on getX and drawn right
                        // above getTop; a 64-wide icon gives 32-wide frames offset 16 left.
                        UiUtil.drawImageVariant(g, questionIcon, this.getX() - questionIcon.getWidth() / 2 / 2, this.getTop() - questionIcon.getHeight(), questionIcon.getWidth() / 2, questionIcon.getHeight(), 0, 1);
                        return;
                    }

                    if (!GameManager.questLog.hasStatus(this.taskIds[i], 1) && GameManager.questLog.getQuest(this.taskIds[i]).npcId == this.npcId && GameManager.questLog.canStart(this.taskIds[i])) {
                        UiUtil.drawImageVariant(g, questionIcon, this.getX() - questionIcon.getWidth() / 2 / 2, this.getTop() - questionIcon.getHeight(), questionIcon.getWidth() / 2, questionIcon.getHeight(), 1, 1);
                        return;
                    }
                }
            }
        }

        // Reached when no task marker was drawn; markState 100 draws nothing.
        if (this.markState > 0 && this.markState != 100) {
            UiUtil.drawImageVariant(g, startIcon, this.getX() - startIcon.getWidth() / 6 / 2, this.getTop() - startIcon.getHeight(), startIcon.getWidth() / 6, startIcon.getHeight(), this.markState - 1, 1);
        }

    }


    /**
     * Draws only while active and on screen; markers are skipped during stage dialog or in states
     * 6, 7 and 8.
     */
    public final void render(Graphics graphics) {
        if (this.active && this.onScreen) {
            super.render(graphics);
            if (this.stage.state == StageScene.STATE_DIALOG || this.state == 8 || this.state == 7 || this.state == 6) {
                return;
            }

            this.drawMarkers(graphics);
        }

    }

    public final boolean isVisible() {
        return this.onScreen;
    }

    public final boolean onKeyHeld(int param) {
        return true;
    }

    /**
     * Non-null only while loadNpcs runs.
     */
    private static Hashtable imageCache;

}
