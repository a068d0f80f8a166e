/*
 * Draws framed UI pieces onto an MIDP Graphics: bordered panels, talk boxes, menus, speech
 * bubbles, labels and paged text, all built from a set of frame images. setImages must run before
 * any drawing method, because the constructor only builds the fade tiles. The masks and talk frame
 * that setImages stores are static, so all instances share them. Most drawing goes through
 * drawFramePanel, which paints fill, then edges, then corners, each under its own clip. Methods
 * that set a clip end by resetting it to the full 240×320 screen, so a clip set by the caller does
 * not survive.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameRenderer {

    /**
     * Strip of four equal-width corner cells, which drawFramePanel slices at a quarter of the
     * image width.
     */
    private Image cornerImage;
    /**
     * Edge tiles for drawFramePanel. Slots 0-3 are the plain top, bottom, left and right edges;
     * slots 4-5 are the alternate top and bottom used by labels and menus.
     */
    private Image[] borderLines;
    /**
     * Top, bottom, left and right line tiles used by drawCornerFrame.
     */
    private Image[] cornerLines;
    private Image roundFrame;
    private Image roundFrameCorner;
    private Image topLine;
    public static Image blackMask;
    public static Image blackFill;
    /**
     * Four-frame corner sprite for drawCornerFrame; its frame and position are overwritten on
     * every call.
     */
    private AnimatedSprite cornerDrawer;
    private Image cursorImage;
    public static Image talkFrame;
    public Image[] fadeImages;
    /**
     * The order lines up with the slots setImages reads: entry 8 goes to cornerImage, and entries
     * 15 and 16 go to the black mask and black fill.
     */
    public static String[] imageNames = {
        "connerC.png",
        "toplineC.png",
        "bottomlineC.png",
        "leftlineC.png",
        "rightlineC.png",
        "roundFrame.png",
        "roundFrameConner.png",
        "talkFrame.png",
        "conner.png",
        "topline.png",
        "bottomline.png",
        "leftline.png",
        "rightline.png",
        "topline1.png",
        "bottomline1.png",
        "black_mask.png",
        "black1.png"
    };

    /**
     * Tile 0 is the opaque mutable image. Tiles 1-3 are RGB copies whose alpha byte is cut to
     * 255/(i+1), giving 255, 127 and 85.
     */
    private final void buildFadeImages() {
        // Build fade sprite frames: black tiles with decreasing alpha
        fadeImages = new Image[4];
        Image blank;
        Graphics g;

        blank = Image.createImage(4, 4);
        g = blank.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, blank.getWidth(), blank.getHeight());

        fadeImages[0] = blank;

        int rgb[] = new int[blank.getWidth() * blank.getHeight()];
        int alpha;
        for (int i = 0; i < fadeImages.length - 1; i++) {
            // Division binds before the shift, so this is (255 / (i + 1)) << 24. For i = 0 the
            // value reaches the sign bit, which the bitwise mask does not care about.
            alpha = 255 / (i + 1) << 24;
            int mask = alpha | 0xFFFFFF;
            // Pixels are re-read from the unchanged black tile on each pass, so each mask applies
            // to the original pixels, not to the previous result.
            blank.getRGB(rgb, 0, blank.getWidth(), 0, 0, blank.getWidth(), blank.getHeight());
            for (int j = 0; j < rgb.length; j++) {
                rgb[j] &= mask;
            }
            fadeImages[i + 1] = Image.createRGBImage(rgb, blank.getWidth(), blank.getHeight(), true);
        }


    }

    /**
     * Expects at least 17 images in imageNames order. It writes the static fields through this, so
     * the last instance configured sets them for all instances.
     */
    public final void setImages(Image[] images) {
        this.cornerDrawer = new AnimatedSprite(images[0], 4, 1, 0);
        this.cornerLines = new Image[]{images[1], images[2], images[3], images[4]};
        this.roundFrame = images[5];
        this.roundFrameCorner = images[6];
        this.talkFrame = images[7];
        this.borderLines = new Image[6];
        this.cornerImage = images[8];
        this.borderLines[0] = images[9];
        this.borderLines[1] = images[10];
        this.borderLines[2] = images[11];
        this.borderLines[3] = images[12];
        this.borderLines[4] = images[13];
        this.borderLines[5] = images[14];
        this.topLine = this.borderLines[0];
        this.blackMask = images[15];
        this.blackFill = images[16];
        // drawMenu draws the second of this image's two half-width cells as its selection cursor.
        this.cursorImage = StageScene.uiImages[8];
    }

    /**
     * Only the fade tiles are built here; the frame images stay null until setImages is called.
     */
    public FrameRenderer() {
        buildFadeImages();
    }

    public final void tileImage(Graphics g, Image img, int x, int y, int w, int h) {
        // One extra tile per axis covers the remainder, and the clip trims the overdraw. For
        // example, w = 50 with 16-pixel tiles draws 4 columns (64 pixels), cut back to 50.
        int repX = w / img.getWidth() + 1;
        int repY = h / img.getHeight() + 1;
        g.setClip(x, y, w, h);
        for (int index_x = 0; index_x < repX; index_x++) {
            for (int index_y = 0; index_y < repY; index_y++) {
                g.drawImage(img, x + img.getWidth() * index_x, y + img.getHeight() * index_y, 0);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Fills with 0x1F5F7B and the plain border set, then adds the talkFrame ornament in two
     * opposite corners.
     */
    public final void drawTalkFrame(Graphics g, int x, int y, int w, int h) {
        drawFramePanel(g, x, y, w, h,
                0x1F5F7B,
                null,
                cornerImage,
                true, true, true, true,
                borderLines[0], borderLines[1], borderLines[2], borderLines[3]);

        g.setClip(x, y, w, h);
        // Bottom-left ornament, inset 2 pixels; the clip keeps both ornaments inside the panel.
        g.drawImage(talkFrame, x + 2, y + h - talkFrame.getHeight() - 2, 0);
        // transform 3: rotated by 180 degrees
        g.drawRegion(talkFrame, 0, 0, talkFrame.getWidth(), talkFrame.getHeight(), 3, x + w - talkFrame.getWidth() - 2, y + 2, 0);
        g.setClip(0, 0, 240, 320);
    }

    public final void drawTiledBackground(Graphics g, int x, int y, int w, int h) {
        tileImage(g, this.topLine, x, y, w, h);
    }

    /**
     * A non-null fillImage is tiled instead of fillRgb being used.
     */
    public final void drawFrameWithFill(Graphics g, int x, int y, int w, int h, int fillRgb, Image fillImage) {
        drawFramePanel(g, x, y, w, h, fillRgb, fillImage, cornerImage,
                true, true, true, true,
                borderLines[0], borderLines[1], borderLines[2], borderLines[3]);
    }

    public final void drawFrame(Graphics g, int x, int y, int w, int h) {
        drawFramePanel(g, x, y, w, h,
                0x012C3E,
                null,
                cornerImage,
                true, true, true, true,
                borderLines[0], borderLines[1], borderLines[2], borderLines[3]);
    }

    /**
     * Sizes the panel to the text: width is text width + 10 and height is cellHeight + 2. The text
     * is drawn 5 pixels in and 1 pixel down, with the alternate top and bottom edges.
     */
    public final void drawLabel(Graphics g, String text, int x, int y, int color) {
        int lw = UiUtil.textWidth(text);
        drawFramePanel(g, x, y, lw + 10, UiUtil.cellHeight + 2, 0, blackFill, cornerImage,
                true, true, true, true, borderLines[4], borderLines[5], borderLines[2], borderLines[3]);
        UiUtil.drawOutlinedText(g, UiUtil.colorPaleGreen, UiUtil.shadowColor, text, x + 5, y + 1, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Paint order matters: fill first, then edges, then corners. This way the corners cover the
     * ends of the edges, and the edges cover the rim of the fill. A missing bottom or right edge
     * reuses the top or left image on that side.
     */
    private final void drawFramePanel(Graphics g,
            int x, int y, int w, int h,
            int fillRgb, Image fillImage,
            Image cornerImg,
            boolean tl, boolean tr, boolean bl, boolean br,
            Image edgeTop, Image edgeBottom, Image edgeLeft, Image edgeRight) {
        int repX = 0;
        int repY = 0;
        int c = 0;
        // The fill is clipped 2 pixels inside the box, leaving the rim for the edges.
        g.setClip(x + 2, y + 2, w - 4, h - 4);
        if (fillImage != null) {
            repX = w / fillImage.getWidth() + 1;
            repY = h / fillImage.getHeight() + 1;
            for (int index_x = 0; index_x < repX; index_x++) {
                for (int index_y = 0; index_y < repY; index_y++) {
                    g.drawImage(fillImage, x + index_x * fillImage.getWidth(), y + index_y * fillImage.getHeight(), 0);
                }
            }
        } else {
            g.setColor(fillRgb);
            g.fillRect(x, y, w, h);
        }

        // Horizontal edges skip 2 pixels at each end; those columns are left to the corners and
        // side edges.
        g.setClip(x + 2, y, w - 4, h);
        if (edgeTop != null) {
            // An edge image at least as wide as the box is drawn once, centred. A 100-pixel edge
            // on a 60-pixel box starts 20 pixels left of x.
            if (edgeTop.getWidth() >= w) {
                g.drawImage(edgeTop, x - (edgeTop.getWidth() - w) / 2, y, 0);
            } else {
                repX = w / edgeTop.getWidth() + 1;
                for (int index_x = 0; index_x < repX; index_x++) {
                    g.drawImage(edgeTop, x + index_x * edgeTop.getWidth(), y, 0);
                }
            }
        }

        if (edgeBottom != null) {
            if (edgeBottom.getWidth() >= w) {
                g.drawImage(edgeBottom, x - (edgeBottom.getWidth() - w) / 2, y + h - edgeBottom.getHeight(), 0);
            } else {
                repX = w / edgeBottom.getWidth() + 1;
                for (int index_x = 0; index_x < repX; index_x++) {
                    g.drawImage(edgeBottom, x + index_x * edgeBottom.getWidth(), y + h - edgeBottom.getHeight(), 0);
                }
            }
        } else if (edgeTop != null) {
            if (edgeTop.getWidth() >= w) {
                g.drawImage(edgeTop, x - (edgeTop.getWidth() - w) / 2, y + h - edgeTop.getHeight(), 0);
            } else {
                repX = w / edgeTop.getWidth() + 1;
                for (int index_x = 0; index_x < repX; index_x++) {
                    g.drawImage(edgeTop, x + index_x * edgeTop.getWidth(), y + h - edgeTop.getHeight(), 0);
                }
            }
        }

        // Vertical edges skip 2 pixels at the top and bottom.
        g.setClip(x, y + 2, w, h - 4);
        if (edgeLeft != null) {
            repY = h / edgeLeft.getHeight() + 1;
            for (int index_y = 0; index_y < repY; index_y++) {
                g.drawImage(edgeLeft, x, y + index_y * edgeLeft.getHeight(), 0);
            }
        }
        if (edgeRight != null) {
            c = h / edgeRight.getHeight() + 1;
            for (int index_y = 0; index_y < c; index_y++) {
                g.drawImage(edgeRight, x - edgeRight.getWidth() + w, y + index_y * edgeRight.getHeight(), 0);
            }
        } else if (edgeLeft != null) {
            // Reuses the repY computed for the left edge, since the same image is being tiled.
            for (int index_y = 0; index_y < repY; index_y++) {
                g.drawImage(edgeLeft, x - edgeLeft.getWidth() + w, y + index_y * edgeLeft.getHeight(), 0);
            }
        }
        g.setClip(x, y, w, h);
        if (cornerImg != null) {
            // Each corner cell is a quarter of the strip width. The cell arguments are 1 for
            // top-left, 0 for top-right, 3 for bottom-left and 2 for bottom-right.
            int cw = cornerImg.getWidth() >> 2;
            int ch = cornerImg.getHeight();
            if (tl) {
                UiUtil.drawImageVariant(g, cornerImg, x, y, cw, ch, 1, 1);
            }
            if (bl) {
                UiUtil.drawImageVariant(g, cornerImg, x, y + h - ch, cw, ch, 3, 1);
            }
            if (tr) {
                UiUtil.drawImageVariant(g, cornerImg, x + w - cw, y, cw, ch, 0, 1);
            }
            if (br) {
                UiUtil.drawImageVariant(g, cornerImg, x + w - cw, y + h - ch, cw, ch, 2, 1);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Needs blackMask to be loaded already, either by setImages or by fillBlackMask. It covers the
     * whole screen without setting a clip.
     */
    public final static void fillScreenWithBlackMask(Graphics g) {
        int img_count_x = 240 / blackMask.getWidth() + 1;
        int img_count_y = 320 / blackMask.getHeight() + 1;
        for (int x = 0; x < img_count_x; x++) {
            for (int y = 0; y < img_count_y; y++) {
                g.drawImage(blackMask, x * blackMask.getWidth(), y * blackMask.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    public final static void tileImageRegion(Graphics g, Image tile, int x, int y, int w, int h) {
        // A null tile loads the black mask resource again on every call; the result is not stored.
        Image one = tile != null ? tile : UiUtil.loadImage("/res/ui/frame/black_mask.png");
        g.setClip(x, y, w, h);
        int img_count_x = w / one.getWidth() + 1;
        int img_count_y = h / one.getHeight() + 1;
        for (int px = 0; px < img_count_x; px++) {
            for (int py = 0; py < img_count_y; py++) {
                g.drawImage(one, x + px * one.getWidth(), y + py * one.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    public final void fillBlackMask(Graphics g, int x, int y, int width, int height) {
        // Loads the shared mask on first use, so this method works even before setImages.
        if (blackMask == null) {
            blackMask = UiUtil.loadImage("/res/ui/frame/black_mask.png");
        }
        g.setClip(x, y, width, height);
        int img_count_x = width / blackMask.getWidth() + 1;
        int img_count_y = height / blackMask.getHeight() + 1;
        for (int index_x = 0; index_x < img_count_x; index_x++) {
            for (int index_y = 0; index_y < img_count_y; index_y++) {
                g.drawImage(blackMask, x + index_x * blackMask.getWidth(), y + index_y * blackMask.getHeight(),
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    public final void drawCornerFrame(Graphics g, int x, int y, int w, int h) {

        // The fill is inset 1 pixel. If blackFill is null, tileImageRegion falls back to the mask
        // resource.
        tileImageRegion(g, blackFill, x + 1, y + 1, w - 2, h - 2);

        g.setClip(x + cornerDrawer.getWidth(), y, w - 2 * cornerDrawer.getWidth(), h);
        // Top and bottom lines step by the top line's width and fill only the span between the
        // corner sprites. The sides step by the left line's height.
        int img_count_x = (w - 2 * cornerDrawer.getWidth()) / cornerLines[0].getWidth() + 1;
        for (int index_x = 0; index_x < img_count_x; index_x++) {
            g.drawImage(cornerLines[0], x + cornerDrawer.getWidth() + cornerLines[0].getWidth() * index_x, y, 0);
            g.drawImage(cornerLines[1], x + cornerDrawer.getWidth() + cornerLines[0].getWidth() * index_x, y + h - cornerLines[1].getHeight(), 0);
        }
        g.setClip(x, y + cornerDrawer.getHeight(), w, h - 2 * cornerDrawer.getHeight());
        int img_count_y = (h - 2 * cornerDrawer.getHeight()) / cornerLines[2].getHeight() + 1;
        for (int index_y = 0; index_y < img_count_y; index_y++) {
            g.drawImage(cornerLines[2], x, y + cornerDrawer.getHeight() + cornerLines[2].getHeight() * index_y, 0);
            g.drawImage(cornerLines[3], x + w - cornerLines[3].getWidth(), y + cornerDrawer.getHeight() + cornerLines[2].getHeight() * index_y, 0);
        }
        g.setClip(0, 0, 240, 320);
        // Corners are drawn last and without a clip, using frames 0-3 for top-left, top-right,
        // bottom-left and bottom-right. The shared sprite is left on frame 3.
        this.cornerDrawer.frame = 0;
        this.cornerDrawer.setPosition(x, y);
        this.cornerDrawer.paint(g);
        this.cornerDrawer.frame = 1;
        this.cornerDrawer.setPosition(x + w - cornerDrawer.getWidth(), y);
        this.cornerDrawer.paint(g);
        this.cornerDrawer.frame = 2;
        this.cornerDrawer.setPosition(x, y + h - cornerDrawer.getHeight());
        this.cornerDrawer.paint(g);
        this.cornerDrawer.frame = 3;
        this.cornerDrawer.setPosition(x + w - cornerDrawer.getWidth(), y + h - cornerDrawer.getHeight());
        this.cornerDrawer.paint(g);
    }

    /**
     * (x, y) is the centre of the item panel. Each row is fontHeight + 8 high, and the panel adds
     * 8. With fontHeight 12 and 3 items, rows are 20 high, the panel is 68, and its top is at y -
     * 34.
     */
    public final void drawMenu(Graphics g, String menuTitle, String[] menuItems, int x, int y, int width, int unselColor, int selectedIndex) {
        int px = 0;
        int py = 0;
        int itemGap = UiUtil.fontHeight + 8;
        int pheight = menuItems.length * itemGap + 8;
        int ttx = x - (width >> 1);
        int tty = y - (pheight >> 1);
        if (menuTitle != null) {
            // The title panel sits directly above the item panel, one row high, with its text in
            // yellow and centred.
            drawFramePanel(g, ttx, tty - itemGap, width, itemGap, 0, blackFill, cornerImage,
                    true, true, true, true, borderLines[4], borderLines[5], borderLines[2], borderLines[3]);
            g.setColor(0xFFcc00);
            g.drawString(menuTitle, ttx + (width - UiUtil.smallFont.stringWidth(menuTitle)) / 2, tty - itemGap + 4, 0);
        }

        drawFramePanel(g, ttx, tty, width, pheight, 0, blackFill, cornerImage,
                true, true, true, true, borderLines[4], borderLines[5], borderLines[2], borderLines[3]);

        px = ttx;

        py = tty;

        for (int index = 0; index < menuItems.length; index++) {
            // Centring measures with smallFont, while drawString uses the current font of the
            // Graphics.
            int tx = px + (width - UiUtil.smallFont.stringWidth(menuItems[index])) / 2;
            int ty = py + 4;
            if (selectedIndex == index) {
                g.setColor(0xFFcc00);
                // The selected row gets yellow text and the cursor cell 8 pixels to its left,
                // centred on the font height.
                UiUtil.drawImageVariant(g, cursorImage, tx - 8,
                        ty + (UiUtil.fontHeight - cursorImage.getHeight()) / 2,
                        cursorImage.getWidth() >> 1, cursorImage.getHeight(), 1, 1);
            } else {
                g.setColor(unselColor);
            }
            g.drawString(menuItems[index], tx, ty, 0);
            py += itemGap;
        }
    }

    /**
     * Speech bubble pointing at (tx, ty). The pointer image hangs from the bottom of the box at
     * tx, so the box sits the frame height plus the pointer height above ty.
     */
    public final void drawBubble(Graphics g, String content, int tx, int ty, int clip_x, int fontColor) {
        int boxWidth = +10 + g.getFont().stringWidth(content);
        int box_x = tx - boxWidth / 2;
        // Keeps 10 pixels clear of the left side and of clip_x. The right check runs last, so it
        // wins when the text is too wide to satisfy both.
        if (box_x < 10) {
            box_x = 10;
        }
        if (box_x + boxWidth + 10 > clip_x) {
            box_x = clip_x - boxWidth - 10;
        }
        int box_y = ty - this.roundFrame.getHeight() - this.roundFrameCorner.getHeight();
        UiUtil.drawImageVariant(g, this.roundFrame,
                box_x, box_y, this.roundFrame.getWidth() / 3, this.roundFrame.getHeight(), 0, 1);
        // roundFrame has three cells: left cap, tiled middle and right cap. With 8-pixel cells and
        // a 50-pixel box, (50 - 16) / 8 + 1 = 5 middle cells are drawn from box_x + 8 and clipped
        // to the box. The right cap is then drawn over the last 8 pixels.
        int repCount = (boxWidth - 2 * this.roundFrame.getWidth() / 3) / (this.roundFrame.getWidth() / 3) + 1;
        g.setClip(box_x, box_y, boxWidth, this.roundFrame.getHeight());
        for (int index_x = 0; index_x < repCount; index_x++) {
            UiUtil.drawImageVariant(g, this.roundFrame,
                    box_x + this.roundFrame.getWidth() / 3 * (index_x + 1), box_y, this.roundFrame.getWidth() / 3,
                    this.roundFrame.getHeight(), 1, 1);
        }
        g.setClip(0, 0, 240, 320);
        UiUtil.drawImageVariant(g, this.roundFrame,
                box_x + boxWidth - this.roundFrame.getWidth() / 3, box_y, this.roundFrame.getWidth() / 3,
                this.roundFrame.getHeight(), 2, 1);
        // The pointer overlaps the bottom of the frame by 1 pixel so no gap shows.
        g.drawImage(this.roundFrameCorner, tx, box_y + this.roundFrame.getHeight() - 1, 0);
        g.setColor(fontColor);
        g.drawString(content, box_x + 5, box_y + (this.roundFrame.getHeight() - g.getFont().getHeight()) / 2,
                0);
    }

    public final void drawCenteredText(Graphics g, String info, int x, int y, int width, int height) {
        // Subtraction binds before the shift, so these are half the leftover width and height: the
        // offset of the text inside the box.
        int tx = width - g.getFont().stringWidth(info) >> 1;
        int ty = height - UiUtil.fontHeight >> 1;
        drawFramePanel(g, x, y, width, height,
                0x154A62,
                null,
                cornerImage,
                true, true, true, true,
                borderLines[0], borderLines[1], borderLines[2], borderLines[3]);
        g.setClip(x, y, width, height);
        UiUtil.drawOutlinedText(g, UiUtil.colorPaleGreen, UiUtil.shadowColor, info, x + tx, y + ty,
                Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
    }

    public final void drawWrappedText(Graphics g, String info, int x, int y, int width, int color) {
        int lineWidth = width - 10;
        // Line count is the text width divided by lineWidth, rounded up. Width 110 gives lineWidth
        // 100, so 250 pixels of text makes 3 lines, exactly 200 makes 2, and empty text makes 0.
        int lines = UiUtil.textWidth(info) / lineWidth + 1 - (UiUtil.textWidth(info) % lineWidth == 0 ? 1 : 0);
        // (x, y) is the centre of the box, whose height is lines × cellHeight + 6.
        int tx = x - (width >> 1);
        int ty = y - ((lines * UiUtil.cellHeight + 6) >> 1);
        // A single line is centred; wrapped text starts 5 pixels in.
        tx = lines == 1 ? tx + (width - UiUtil.textWidth(info) >> 1) : tx + 5;
        ty += + 3;
        drawFramePanel(g, x - (width >> 1), y - ((lines * UiUtil.cellHeight + 6) >> 1), width, lines * UiUtil.cellHeight + 6, 0x154A62,
                blackFill, cornerImage,
                true, true, true, true,
                borderLines[0], borderLines[1], borderLines[2], borderLines[3]);
        UiUtil.drawMarkedText(g, info, tx, ty, lineWidth, lines * UiUtil.cellHeight + 6, color, 1, 0);
    }

    /**
     * Same sizing as drawWrappedText, but with 8 pixels of vertical padding and the corner-sprite
     * frame.
     */
    public final void drawWrappedFrameText(Graphics g, String info, int x, int y, int width, int color) {
        int lineWidth = width - 10;
        int lines = UiUtil.textWidth(info) / lineWidth + 1 - (UiUtil.textWidth(info) % lineWidth == 0 ? 1 : 0);
        int tx = x - (width >> 1);
        int ty = y - ((lines * UiUtil.cellHeight + 8) >> 1);
        tx = lines == 1 ? tx + (width - UiUtil.textWidth(info) >> 1) : tx + 5;
        ty += + 2;
        drawCornerFrame(g, x - (width >> 1), y - ((lines * UiUtil.cellHeight + 8) >> 1), width, lines * UiUtil.cellHeight + 8);
        UiUtil.drawMarkedText(g, info, tx, ty, lineWidth, lines * UiUtil.cellHeight + 8, color, 1, 0);
    }

    public final int drawTextBox(Graphics g, String text, int x, int y, int width, int height, int color, int page) {
        int textAreaWidth = width - 16;
        int textHeight = height - 10;
        int textX = x + 8;
        int textY = y + 5;
        drawTalkFrame(g, x, y, width, height);
        // Text sits 8 pixels in from the sides and 5 pixels in from the top and bottom. page
        // selects which screenful drawMarkedText draws.
        int totalLines = UiUtil.countLines(text, textAreaWidth, UiUtil.cellWidth);
        int linesPerScreen = UiUtil.ceilDiv(textHeight, UiUtil.cellHeight);
        int maxPage = UiUtil.ceilDiv(totalLines, linesPerScreen) - 1;
        UiUtil.drawMarkedText(g, text, textX, textY, textAreaWidth, textHeight, color, linesPerScreen, page);
        // The -1 and +1 cancel, so this returns ceilDiv(totalLines, linesPerScreen) as the page
        // count for the caller's paging.
        return maxPage + 1;
    }

    public final int[] drawItemGrid(Graphics g, String[] items, int x, int y, int width, int height, int titleColor, int selectedIndex, int pageIndex, Image cursorIcon) {
        int itemCount = items.length;
        int rowCount = 3;
        // Items are paged in threes: 7 items give 3 pages, 6 give 2, and none give 0.
        int pageCount = itemCount / 3 + 1 - (itemCount % 3 == 0 ? 1 : 0);
        if (pageCount > 1) {
            rowCount = 3;
        } else {
            // On a single page, one row is shown per item.
            rowCount = itemCount;
        }
        int rowHeight = UiUtil.cellHeight + 2;
        drawTalkFrame(g, x, y, width, height);
        g.setColor(0xFFFFFF);
        y += 2;
        x += 3;
        for (int i = 0; i < rowCount; i++) {
            // The item on row i of page p is at index p × rowCount + i. Rows past the end stay
            // empty, so the last page of 7 items shows only item 6.
            if (i + rowCount * pageIndex <= items.length - 1) {
                UiUtil.drawOutlinedText(g, UiUtil.colorPaleGreen, UiUtil.shadowColor, items[i + rowCount * pageIndex], x + (cursorIcon != null ? cursorIcon.getWidth() : 0) + 5, y + i * rowHeight,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        if (cursorIcon != null) {
            // selectedIndex is a row within the current page, not an index into items.
            g.drawImage(cursorIcon, x + 3, y + selectedIndex * rowHeight,
                    Graphics.LEFT | Graphics.TOP);
        }
        // The caller reads page count, rows per page and item count in this order.
        return new int[]{pageCount, rowCount, itemCount};
    }
}
