/*
 * Runs one NPC dialog as a scene and key handler, driven by an NpcConfig given to setStage. The
 * config's level becomes the display mode, which selects how render draws the labels. When
 * config.kind is 2, onKeyPressed moves a cursor or confirms and cancels. When kind is 1, tick
 * turns pages on a timer and keeps keys disabled until the last page. Results go to the menu
 * listener (onShow, onHide, onPress), to MainCanvas.switchScreen, or to GameManager.difficulty.
 * setStage must run before tick, render or any key call, because each of them reads config.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DialogPanel implements Scene, KeyHandler {
    /**
     * Index into config.labels and config.choices for the menu modes. It is only moved by keys 13
     * and 14, and only while hasCursor is set.
     */
    public int cursor;
    private NpcConfig config;
    /**
     * Page currently shown from config.labels; advance() moves it forward.
     */
    private int index;
    public int itemCount;
    public int mode;
    private long lastTick;
    /**
     * Together with repeatStep, this lets advance() hold the same page for extra steps when
     * repeatCount is greater than 1. Both are zeroed whenever a page is left.
     */
    private int repeatCount;
    private int repeatStep;
    public EventListener menu;
    private boolean hasCursor;

    /**
     * Writes into the NpcConfig object itself, so setStage must have been called first.
     */
    public final void setChoices(int[] choices) {
        this.config.choices = choices;
    }

    public final void setStage(NpcConfig config) {
        this.config = config;
        this.itemCount = config.labels.length;
        this.mode = config.level;
        // Only mode 2 (option list) and mode 4 (task list) let keys 13 and 14 move the cursor.
        // hasCursor is never cleared here, only in reset(), so reset() should run between stages.
        switch(this.mode) {
        case 2:
            this.hasCursor = true;
            break;
        case 4:
            this.hasCursor = true;
            break;
        default:
            break;
        }

        // Starts the page timer that tick() compares against config.pageDelay.
        this.lastTick = System.currentTimeMillis();
    }

    public final boolean load(int key) {
        return false;
    }

    /**
     * For kind 2 every key is reported as consumed, even keys with no action; any other kind
     * consumes nothing.
     */
    public final boolean onKeyPressed(int key) {
        if (this.config.kind == 2) {
            switch(key) {
                case 13:
                    if (this.hasCursor) {
                        this.cursor = UiUtil.cycleIndex(this.cursor, this.itemCount, 0);
                    }
                    break;
                case 14:
                    if (this.hasCursor) {
                        this.cursor = UiUtil.cycleIndex(this.cursor, this.itemCount, 1);
                    }
                    break;
                // Confirm only acts in mode 6, where choices[cursor] selects the screen to switch
                // to, or for choice 2 shows the menu instead. Mode 6 has no cursor movement, so
                // cursor keeps whatever value it was given through the public field (0 after
                // reset).
                case 17:
                    switch(this.mode) {
                    case 6:
                        switch(this.config.choices[this.cursor]) {
                        case 0:
                            MainCanvas.switchScreen(this, 5, GameManager.scores[5]);
                            break;
                        case 1:
                            MainCanvas.switchScreen(this, 7, GameManager.scores[7]);
                            break;
                        case 2:
                            this.menu.onShow();
                            break;
                        case 3:
                            MainCanvas.switchScreen(this, 11, GameManager.scores[11]);
                            break;
                        case 4:
                            MainCanvas.switchScreen(this, 6, GameManager.scores[9]);
                            break;
                        case 5:
                            MainCanvas.switchScreen(this, 2, GameManager.scores[0]);
                            break;
                        default:
                            break;
                        }
                        break;
                    default:
                        break;
                    }
                    break;
                // Cancel hides the menu in modes 2, 4 and 6 and does nothing in the others.
                case 18:
                    switch(this.mode) {
                    case 2:
                        this.menu.onHide();
                        break;
                    case 4:
                        this.menu.onHide();
                        break;
                    case 6:
                        String.valueOf(String.valueOf((new StringBuffer("end index:")).append(this.cursor)));
                        this.menu.onHide();
                        break;
                    default:
                        break;
                    }
                    break;
                // In the text modes 1, 5 and 7 this turns the page, and shows the menu once the
                // last label has been passed. In mode 4 the chosen choice value is reported
                // through onPress.
                case 19:
                    switch(this.mode) {
                    case 1:
                    case 5:
                    case 7:
                        if (this.advance()) {
                            this.menu.onShow();
                        }
                        break;
                    case 2:
                        this.menu.onShow();
                        break;
                    case 4:
                        this.menu.onPress(this.config.choices[this.cursor], 0);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    break;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the page index reaches itemCount. Example: with three labels and
     * index 2, the index becomes 3 and true is returned. While repeatCount > 1 and repeatStep + 1
     * < repeatCount, the call only counts a step and stays on the page.
     */
    private final boolean advance() {
        if (this.repeatCount > 1 && this.repeatStep + 1 < this.repeatCount) {
            ++this.repeatStep;
            return false;
        } else {
            this.repeatCount = 0;
            this.repeatStep = 0;
            ++this.index;
            if (this.index >= this.itemCount) {
                return true;
            } else {
                return false;
            }

        }
    }

    public final boolean onKeyHeld(int key) {
        return false;
    }

    public final void tick() {
        // Auto-paging runs only for kind 1. Input is disabled again on every tick and re-enabled
        // only when advance() reports the end.
        if (this.config.kind == 1) {
            MainCanvas.setKeyPressEnabled(false);
            MainCanvas.setKeysEnabled(false);
            // With a pageDelay of 2000, a page turns on the first tick more than 2000 ms after the
            // previous turn. The timestamp is then refreshed.
            if (System.currentTimeMillis() - this.lastTick > this.config.pageDelay) {
                this.lastTick = System.currentTimeMillis();
                if (this.advance()) {
                    this.menu.onShow();
                    MainCanvas.setKeyPressEnabled(true);
                    MainCanvas.setKeysEnabled(true);
                }
            }

        }
    }

    public final void render(Graphics graphics) {
        // Mode 3 and unknown modes draw nothing. Mode 5 frames the full 240x320 screen and wraps
        // the text in a 220x270 box at (10, 30).
        switch(this.mode) {
        case 1:
            this.drawCenteredText(graphics);
            break;
        case 2:
            this.drawOptions(graphics);
            break;
        case 4:
            this.drawTaskList(graphics);
            break;
        case 5:
            GameManager.frameRenderer.drawFrame(graphics, 0, 0, 240, 320);
            UiUtil.drawMarkedText(graphics, this.config.labels[this.index], 10, 30, 220, 270, 16777215, 1, 0);
            break;
        case 6:
            this.drawYesNoDialog(graphics);
            break;
        case 7:
            this.drawContinueDialog(graphics);
        }

    }

    private final void drawCenteredText(Graphics graphics) {
        GameManager.frameRenderer.drawWrappedText(graphics, this.config.labels[this.index], 120, 160, 200, 16777215);
    }

    private final void drawYesNoDialog(Graphics graphics) {
        String text = this.config.labels[this.index];
        // Computes the line count as the width rounded up to 190-pixel lines. Example: width 380
        // gives 380/190+1 = 3, and the zero remainder lowers it to 2.
        int lines = UiUtil.textWidth(text) / 190 + 1;
        if (UiUtil.textWidth(text) % 190 == 0) {
            --lines;
        }

        // One extra line is reserved for the yes/no labels
        int height = (lines + 1) * UiUtil.cellHeight + 6 + UiUtil.fontHeight + 5;
        // Centers the box vertically around y = 160.
        int top = 160 - (height >> 1);
        int textX;
        if (lines == 1) {
            // The shift binds after the subtraction, so this is (200 - width) / 2. A 100-pixel
            // line therefore starts at 20 + 50 = 70, centered in the 200-wide box at x = 20.
            textX = 20 + (200 - UiUtil.textWidth(text) >> 1);
        } else {
            textX = 25;
        }

        int textY = top + 3;
        GameManager.frameRenderer.drawFrame(graphics, 20, top, 200, height);
        UiUtil.drawMarkedText(graphics, text, textX, textY, 190, height, 16777215, 1, 0);
        graphics.setColor(16777215);
        // Both answer labels sit on the box's last line: one at x = 40, the other ending one CJK
        // character before x = 200.
        graphics.drawString("\u662f", 40, textY + height - UiUtil.fontHeight - 5, 0);
        graphics.drawString("\u5426", 200 - UiUtil.cjkCharWidth, textY + height - UiUtil.fontHeight - 5, 0);
    }

    private final void drawContinueDialog(Graphics graphics) {
        // Uses the same geometry as the yes/no dialog, but without the extra line. The prompt is
        // drawn in red, centered in the 200-wide box.
        String text = this.config.labels[this.index];
        int lines = UiUtil.textWidth(text) / 190 + 1;
        if (UiUtil.textWidth(text) % 190 == 0) {
            --lines;
        }

        int height = lines * UiUtil.cellHeight + 6 + UiUtil.fontHeight + 5;
        int top = 160 - (height >> 1);
        int textX;
        if (lines == 1) {
            textX = 20 + (200 - UiUtil.textWidth(text) >> 1);
        } else {
            textX = 25;
        }

        int textY = top + 3;
        GameManager.frameRenderer.drawFrame(graphics, 20, top, 200, height);
        UiUtil.drawMarkedText(graphics, text, textX, textY, 190, height, 16777215, 1, 0);
        graphics.setColor(UiUtil.colorRed);
        graphics.drawString("按确定键继续", 20 + (200 - graphics.getFont().stringWidth("按确定键继续")) / 2, textY + height - UiUtil.fontHeight - 5, 0);
    }

    private final void drawOptions(Graphics graphics) {
        // Both menu modes draw through drawMenu centered at (120, 160), 130 wide, with the cursor
        // row highlighted. The task list adds a title.
        GameManager.frameRenderer.drawMenu(graphics, null, this.config.labels, 120, 160, 130, UiUtil.colorPaleGreen, this.cursor);
    }

    private final void drawTaskList(Graphics graphics) {
        GameManager.frameRenderer.drawMenu(graphics, "选择任务 ", this.config.labels, 120, 160, 130, UiUtil.colorPaleGreen, this.cursor);
    }

    /**
     * mode, itemCount, lastTick and menu are left as they are; setStage sets the first three
     * again.
     */
    public final void reset() {
        this.config = null;
        this.index = 0;
        this.repeatStep = 0;
        this.repeatCount = 0;
        this.hasCursor = false;
        this.cursor = 0;
    }

    public final void onItemBought(int result) {
        this.menu.onHide();
        // Results 1 to 3 fall through together and raise GameManager.difficulty by one. Any other
        // result only hides the menu.
        switch(result) {
        case 1:
        case 2:
        case 3:
            ++GameManager.difficulty;
        default:
        }
    }

    public final void goBack() {
        this.menu.onHide();
    }
}
