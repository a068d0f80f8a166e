/*
 * Draws a panel of item cells in two groups, each cell with its frame, icon and count, plus a
 * selection cursor, and pops up an info panel for the chosen item. Call layout for each non-null
 * group before paint, because paint reads the cell positions it stores. Call checkRequirements
 * before opening the info panel on a first-group item, because the status line reads hasEnough.
 * handleKey changes the cursor and confirm flags and selectedIndex, and paint reads them on the
 * next frame. Cells are numbered through the first group, then the second.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 物品格面板：
 * <p>
 * 分两组（{@code bagItems}/{@code otherItems}）绘制物品格、物品图标、数量和选择光标，
 * 光标确认后弹出所选物品的信息面板。
 *
 * @see Item
 */
public final class BagPanel {
    /** 数字图片，用于绘制物品数量 */
    private static Image digitImage = StageScene.numberImages[0];
    /** 第一组物品 */
    public Item[] bagItems;
    /** 第二组物品 */
    public Item[] otherItems;
    /** 面板左上角 X 坐标 */
    public int originX;
    /** 面板左上角 Y 坐标 */
    public int originY;
    /** 第一组物品是否全部足够 */
    public boolean canObtain = false;
    /** 面板宽度 */
    public int panelWidth;
    /** 面板高度 */
    public int panelHeight;
    /** 信息面板的滚动偏移 */
    private int scrollOffset;
    /** 物品图标精灵 */
    private AnimatedSprite2 cellSprite;
    /** 物品格框精灵 */
    private AnimatedSprite2 boxFrame;
    /** 选择光标动画 */
    private AnimatedSprite cursor;
    /** 第一组物品各自是否足够 */
    private boolean[] hasEnough;
    /** 第一组物品格坐标 */
    private int[][] bagCellPos;
    /** 第二组物品格坐标 */
    private int[][] otherCellPos;
    /** 当前选中的物品格（两组连续编号） */
    private int selectedIndex;
    /** 光标是否激活 */
    private boolean cursorActive;
    /** 是否显示所选物品的信息面板 */
    private boolean confirmPending;
    /** 物品格宽度（从 Sprite 读取） */
    private int cellWidth;
    /** 物品格高度（从 Sprite 读取） */
    private int cellHeight;
    /** 物品格水平间距 */
    private static int cellGapX = 10;
    /** 物品格垂直间距 */
    private static int cellGapY = 5;

    /**
     * 构造物品格面板实例。
     *
     * @param bs 物品格框精灵
     * @param is 物品图标精灵
     * @param px 面板左上角 X 坐标
     * @param py 面板左上角 Y 坐标
     * @param pw 面板宽度
     * @param ph 面板高度
     */
    public BagPanel(AnimatedSprite2 bs, AnimatedSprite2 is, int px, int py, int pw, int ph) {
        panelWidth = pw;
        originX = px;
        originY = py;
        panelHeight = ph;
        boxFrame = bs;
        cellSprite = is;
        // Cell size comes from the icon sprite's part size, so layout spacing and count placement
        // follow the icon frames rather than the frame sprite.
        cellWidth = is.getPartWidth();
        cellHeight = is.getPartHeight();
        // The cursor is the shared StageScene.animIcon, so setting its interval and starting it
        // here also affects every other user of that animation.
        cursor = StageScene.animIcon;
        cursor.interval = 100;
        cursor.start();
    }

    /**
     * 处理按键输入。
     *
     * @param key 按键 ID
     * @return 0=已处理 / -1=光标未激活 / -2=未处于确认状态
     */
    public final int handleKey(int key) {
        switch (key) {
            case 15:
                if (!cursorActive) {
                    return -1;
                }

                // The total counts both groups; a null group counts as zero. With 3 first-group
                // and 2 second-group items, stepping back from 0 wraps to 4. With both groups null
                // the total is 0, so the index becomes -1 and no cell matches.
                int total = (bagItems != null ? bagItems.length : 0) + (otherItems != null ? otherItems.length : 0);
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = total - 1;
                }

                break;
            case 16:
                if (!cursorActive) {
                    return -1;
                }

                total = (bagItems != null ? bagItems.length : 0) + (otherItems != null ? otherItems.length : 0);
                // Steps forward and wraps past the last cell back to 0; with 5 cells, index 4
                // becomes 0.
                selectedIndex++;
                if (selectedIndex > total - 1) {
                    selectedIndex = 0;
                }

                break;
            case 17:
                // 确认: 激活光标和选中
                cursorActive = true;
                confirmPending = true;
                break;
            case 18:
                // This key closes the cursor and info panel only while confirm is pending.
                // Otherwise it returns -2 so the caller can handle the key itself.
                if (confirmPending) {
                    cursorActive = false;
                    confirmPending = false;
                    return 0;
                }

                return -2;
        }

        // Keys not listed above also return 0, so callers cannot tell them apart from handled
        // keys.
        return 0;
    }

    /**
     * 绘制面板。
     * <p>
     * 遍历两组物品格，绘制格框、物品图标、数量文本和选中光标，
     * 如有确认选中的物品则弹出物品信息面板。
     *
     * @param g 图形上下文
     */
    public final void paint(Graphics g) {
        // curIdx runs across both loops, so it uses the same continuous numbering as
        // selectedIndex.
        int curIdx = 0;
        // -1 means the selected cell was not drawn this frame; the info panel below opens only
        // when a real cell y was recorded.
        int panelY = -1;
        if (bagItems != null) {
            for (int i = 0; i < bagItems.length; ++i) {
                // 绘制物品背景
                UiUtil.drawSpriteAt(g, boxFrame, bagCellPos[i][0], bagCellPos[i][1], 8);
                // 绘制物品图标
                if (bagItems[i] != null) {
                    cellSprite.setPosition(bagCellPos[i][0] + 2, bagCellPos[i][1] + 2);
                    cellSprite.setFrame(bagItems[i].iconId);
                    cellSprite.render(g);
                    // 绘制数量
                    UiUtil.drawNumberLeft(g, digitImage, bagItems[i].count, bagCellPos[i][0] + 2 + cellWidth - digitImage.getWidth() / 11 * Integer.toString(bagItems[i].count).length() - 3, bagCellPos[i][1] + 2 + cellHeight - 7, 11);
                    // hasEnough stays null until checkRequirements runs, so no black mask is drawn
                    // before then.
                    if (hasEnough != null && !hasEnough[i]) {
                        GameManager.frameRenderer.fillBlackMask(g, bagCellPos[i][0] + 2, bagCellPos[i][1] + 2, cellWidth, cellHeight);
                    }
                }

                if (curIdx == selectedIndex) {
                    if (cursorActive) {
                        cursor.paintAt(g, bagCellPos[i][0], bagCellPos[i][1]);
                    }

                    // The selected cell's y is recorded even when the cursor is hidden, so the
                    // info panel anchors to that row.
                    panelY = bagCellPos[i][1];
                }

                ++curIdx;
            }
        }

        if (otherItems != null) {
            for (int i = 0; i < otherItems.length; ++i) {
                // Second-group cells get no shortage mask; only the first group has hasEnough
                // entries.
                UiUtil.drawSpriteAt(g, boxFrame, otherCellPos[i][0], otherCellPos[i][1], 8);
                if (otherItems[i] != null) {
                    cellSprite.setPosition(otherCellPos[i][0] + 2, otherCellPos[i][1] + 2);
                    cellSprite.setFrame(otherItems[i].iconId);
                    cellSprite.render(g);
                    UiUtil.drawNumberLeft(g, digitImage, otherItems[i].count, otherCellPos[i][0] + 2 + cellWidth - digitImage.getWidth() / 11 * Integer.toString(otherItems[i].count).length() - 3, otherCellPos[i][1] + 2 + cellHeight - 7, 11);
                }

                if (curIdx == selectedIndex) {
                    if (cursorActive) {
                        cursor.paintAt(g, otherCellPos[i][0], otherCellPos[i][1]);
                    }

                    panelY = otherCellPos[i][1];
                }

                ++curIdx;
            }
        }

        // 绘制物品面板
        if (confirmPending && panelY >= 0) {
            Item selected;
            // The continuous index is mapped back to its group. With a first group of 3, index 4
            // selects otherItems[1].
            if (bagItems == null) {
                selected = otherItems[selectedIndex];
            } else {
                selected = selectedIndex <= bagItems.length - 1 ? bagItems[selectedIndex] : otherItems[selectedIndex - bagItems.length];
            }

            if (bagItems == null) {
                // 只有第二组物品时使用简单信息卡
                // With only a second group, a simple info card is drawn with no extra lines; its
                // returned scroll offset is kept for the next frame.
                scrollOffset = UiUtil.drawInfoCard(g, null, selected, cellSprite, originX, panelY, panelWidth, scrollOffset);
            } else {
                String[] desc = null;
                int[] descColors = null;
                // For kind 1 the item is cast to Equipment. Its tooltip lines and colors are
                // shifted down by one so slot 0 can hold the status line filled in below.
                if (selected.kind == 1) {
                    Equipment eq = (Equipment)selected;
                    desc = new String[eq.tooltipLines.length + 1];
                    for (int i = 1; i < desc.length; ++i) {
                        desc[i] = eq.tooltipLines[i - 1];
                    }

                    descColors = new int[eq.attributeColors.length + 1];
                    for (int i = 1; i < descColors.length; ++i) {
                        descColors[i] = eq.attributeColors[i - 1];
                    }

                    descColors[0] = UiUtil.colorRed;
                } else {
                    // Other kinds get an empty slot 0 for the status line, followed by the item
                    // description.
                    desc = new String[]{"", selected.description};
                    descColors = new int[]{UiUtil.colorRed, UiUtil.colorWhite};
                }

                // An index inside the first group shows that item's own stock status, which needs
                // hasEnough from checkRequirements. A second-group index shows whether the whole
                // set can be obtained, from canObtain.
                if (bagItems != null && selectedIndex < bagItems.length) {
                    if (!hasEnough[selectedIndex]) {
                        desc[0] = "背包中无足够的此种物品！";
                    } else {
                        desc[0] = "背包中有足够的此种物品！";
                        descColors[0] = UiUtil.colorGreen;
                    }
                } else {
                    if (canObtain) {
                        desc[0] = "可以获得，按中键获得！";
                        descColors[0] = UiUtil.colorGreen;
                    } else {
                        desc[0] = "不可获得";
                    }
                }

                // The panel returns the updated scroll offset, which is stored so scrolling
                // persists between frames.
                scrollOffset = UiUtil.drawInfoPanel(g, selected, cellSprite, originX, panelY, panelWidth, desc, descColors, scrollOffset);
            }
        }

    }

    /**
     * 检查背包中是否有足够的第一组物品，并据此设置 {@link #canObtain}。
     */
    public final void checkRequirements(ItemManager data) {
        // Starts true and any single shortfall clears it, so an empty first group gives canObtain
        // true.
        canObtain = true;
        // bagItems and each of its entries must be non-null here, because every entry is
        // dereferenced.
        hasEnough = new boolean[bagItems.length];

        for (int i = 0; i < hasEnough.length; ++i) {
            if (bagItems[i].kind == 1) {
                // Kind 1 entries are counted with countEquipment on the Equipment. All other kinds are
                // counted by kind and id. An entry is enough when the player owns at least its
                // count.
                hasEnough[i] = data.countEquipment((Equipment)bagItems[i]) >= bagItems[i].count;
            } else {
                hasEnough[i] = data.getCount(bagItems[i].kind, bagItems[i].id) >= bagItems[i].count;
            }

            if (!hasEnough[i]) {
                canObtain = false;
            }
        }

    }

    /**
     * 计算物品格布局。
     *
     * @param startX    相对面板的起始 X 偏移
     * @param startY    相对面板的起始 Y 偏移
     * @param mode      0=按行排列（其他值不计算坐标）
     * @param targetBag 2=第二组，其他=第一组
     */
    public final void layout(int startX, int startY, int mode, int targetBag) {
        Item[] items;
        // Picks the group to lay out; a null group leaves its stored positions unchanged.
        if ((items = targetBag == 2 ? otherItems : bagItems) == null) {
            return;
        }

        int[][] pos = new int[items.length][2];

        for (int i = 0; i < pos.length; ++i) {
            int line = 0;
            int col = 0;
            // For any mode other than 0, every position stays (0, 0).
            if (mode == 0) {
                // Columns are the usable width divided by the cell stride. For example, panelWidth
                // 200, startX 10, cellWidth 30 give 180 / 40 = 4 columns, so i = 5 goes to row 1,
                // column 1. If not even one cell fits, col is 0 and the division throws
                // ArithmeticException.
                col = (panelWidth - 2 * startX) / (cellWidth + cellGapX);
                line = i / col * (cellHeight + cellGapY);
                pos[i][0] = originX + startX + i % col * (cellWidth + cellGapX);
                pos[i][1] = originY + startY + line;
            }
        }

        if (targetBag == 2) {
            otherCellPos = pos;
        } else {
            bagCellPos = pos;
        }
    }

    /**
     * 计算物品格占用的高度（最下方物品格底边相对面板顶部的距离）。
     *
     * @param part 2=第二组（没有时取第一组），其他=第一组
     * @return 高度（像素）
     */
    public final int measureHeight(int part) {
        // Asking for the second group falls back to the first when the second has no layout.
        int[][] cellPos = part == 2 ? otherCellPos : bagCellPos;
        if (part == 2 && cellPos == null) {
            cellPos = bagCellPos;
        }

        int last = 0;
        if (cellPos != null) {
            for (int i = 0; i < cellPos.length; ++i) {
                if (cellPos[i][1] > last) {
                    last = cellPos[i][1];
                }
            }

            // Height is the lowest cell top plus the cell height, relative to the panel top. Cells
            // at originY + 5 and originY + 40 with height 30 give 70. With no layout the result is
            // 0.
            last += cellHeight;
            last = last - originY;
        }

        return last;
    }

    /**
     * 获取第二组首个物品格的 Y 坐标（没有时为 -1）。
     */
    public final int getSecondRowY() {
        // The second group must have been laid out with at least one item, because element 0 is
        // read.
        return otherCellPos != null ? otherCellPos[0][1] : -1;
    }

    /**
     * 设置是否显示信息面板；光标未激活时始终关闭。
     */
    public final void setConfirmPending(boolean enable) {
        // Showing the panel is refused while the cursor is inactive, so it can only open after key
        // 17 has activated the cursor.
        confirmPending = enable;
        if (!cursorActive) {
            confirmPending = false;
        }

    }
}
