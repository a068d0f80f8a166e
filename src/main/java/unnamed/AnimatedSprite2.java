/*
 * Loads and draws an animated sprite from packed binary data, or drives a grid of equally sized
 * cells cut from one image. loadFromBytes unpacks the data into three flat short arrays: clipRects
 * holds source rectangles in the atlas, parts holds per-frame clip placements, hit boxes and
 * points, and sequences lists which part each animation step shows. Ticking moves frameIndex
 * through the current sequence, the box and bounds queries read the current part, and render or
 * drawWithCamera draw that part's clip entries. The field mode selects the layout, 0 for loaded
 * data and 1 for the grid, and most methods branch on it first.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite2 extends Drawable {
    /**
     * Once true, most queries return 0 or a default and the setters and tick methods return early;
     * within this class only copyFrom assigns it.
     */
    public boolean disposed;
    /**
     * 0 for data loaded by loadFromBytes, 1 for the image grid; render draws nothing for any other
     * value.
     */
    private byte mode = 0;
    /**
     * In mode 0 there is one array per sequence: [0] its own length, [1] frame count, [2] type (1
     * means timed), [3] orientation, and the frames from index 4. In mode 1 there are exactly
     * three slots: [0] an optional cursor-to-cell order, [1] optional per-cursor delays and [2] an
     * optional box {x, y, width, height} set by setOverride.
     */
    public short[][] sequences;
    /**
     * One array per part: an 8-short header, then clip entries {clip index, dx, dy, transform},
     * then boxes {x, y, width, height}, then points {x, y}, all relative to the sprite position.
     */
    public short[][] parts;
    /**
     * Four shorts per atlas clip, {srcX, srcY, width, height}; it stays null when loading got no
     * atlas, and drawSequence then uses a 1x1 source.
     */
    public short[] clipRects;
    public Image image;
    /**
     * Position within sequences[0] and sequences[1] in grid mode; frameIndex then holds the cell
     * stored at this position.
     */
    private int cursor;
    /**
     * In mode 0 the step within the current sequence, in mode 1 the grid cell that is drawn.
     */
    public int frameIndex;
    /**
     * timerArmed and lastFrameTime drive timed playback in advance; clearing the flag makes the
     * next advance restart the wait from that call's time.
     */
    public boolean timerArmed;
    public long lastFrameTime;
    public boolean paused;
    /**
     * Draw transform for grid mode; in mode 0 drawSequence overwrites it with each clip's
     * transform, so there it only holds a working value.
     */
    private int transform;
    public int sequenceIndex;
    public int partCount;
    public int sequenceCount;
    /**
     * Graphics.TOP | Graphics.LEFT (16 | 4), the anchor for grid-mode drawing.
     */
    private int anchor = 20;
    public String name;
    /**
     * Selects what drawSequence draws per clip: 1 passes drawParam to UiUtil.drawNumberAligned, 2
     * draws grid cell gridFrame, and any other value draws the clip region.
     */
    public int drawMode;
    public int drawParam;
    /**
     * Cell passed to UiUtil.drawImageFrame when drawMode is 2; only setGrid assigns it.
     */
    private int gridFrame;
    /**
     * Set by setOrientationAll and never cleared; getAnchorX adds 30 pixels while it is true.
     */
    private boolean elevated;

    /**
     * Reads the raw bytes through UiUtil.readResource and hands them to loadFromBytes with the
     * atlas.
     */
    public AnimatedSprite2(String path, Image atlas) {
        this(UiUtil.readResource(path), atlas);
    }

    public AnimatedSprite2(byte[] data, Image atlas) {
        loadFromBytes(data, atlas);
    }

    public AnimatedSprite2(String path, Image atlas, int drawMode) {
        this(path, atlas);
        this.drawMode = drawMode;
    }

    public AnimatedSprite2() {
    }

    /**
     * The first argument is used as the resource path, and atlasPath is loaded with
     * UiUtil.loadImage before the data is unpacked.
     */
    public AnimatedSprite2(String name, String atlasPath) {
        this(name, UiUtil.loadImage(atlasPath));
    }

    public AnimatedSprite2(AnimatedSprite2 source) {
        copyFrom(source);
    }

    /**
     * clipRects, parts and image are shared with source by reference, but each sequence array is
     * copied, sized by its own length header at [0]. Because setOrientation writes slot 3 of a
     * sequence, the copy can change orientation without affecting source. The loop needs source to
     * hold sequenceCount non-null sequences. transform, cursor, anchor, gridFrame, elevated and
     * showShadow keep this instance's current values.
     */
    public final void copyFrom(AnimatedSprite2 source) {
        sequenceCount = source.sequenceCount;
        partCount = source.partCount;
        clipRects = source.clipRects;
        parts = source.parts;
        image = source.image;
        sequences = new short[sequenceCount][];
        for (int i = 0; i < sequenceCount; i++) {
            short length = source.sequences[i][0];
            sequences[i] = new short[length];
            System.arraycopy(source.sequences[i], 0, sequences[i], 0, length);
        }
        sequenceIndex = source.sequenceIndex;
        frameIndex = source.frameIndex;
        x = source.x;
        mode = source.mode;
        y = source.y;
        visible = source.visible;
        collidable = source.collidable;
        width = source.width;
        disposed = source.disposed;
        drawMode = source.drawMode;
        drawParam = source.drawParam;
        height = source.height;
        lastFrameTime = source.lastFrameTime;
        timerArmed = source.timerArmed;
        paused = source.paused;
    }

    /**
     * Loaded once when the class is initialised and shared by every instance.
     */
    private static Image shadowImage = UiUtil.loadImage("/res/npc/shadow.png");
    public boolean showShadow;

    /**
     * Draws only for a visible mode-0 sprite with showShadow set, centred on point 0 of the
     * current frame, so that frame needs at least one point.
     */
    private final void drawShadow(Graphics graphics) {
        if (!visible || !showShadow || mode != 0)
            return;
        graphics.drawImage(shadowImage, getPixelX(0), getPixelY(0), Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Stream order: an int and two bytes that are skipped, the clip count and its rectangles, the
     * part count and each part, then the sequence count and each sequence. Counts are stored as
     * ints but narrowed. Any exception, such as running out of data or a negative array size after
     * a count wraps, is caught and printed; fields already assigned keep their new values and
     * visible is not set. visible becomes true only after a complete read, and null data returns
     * at once.
     */
    public final void loadFromBytes(byte[] data, Image atlas) {
        try {
            if (data == null) return;
            DataInputStream in = UiUtil.openDataInput(data);
            in.readInt();
            in.readByte();
            in.readByte();
            short clipCount = (short) in.readInt();
            if (atlas != null) {
                image = atlas;
                clipRects = new short[clipCount * 4];
                int offset = 0;
                for (short i = 0; i < clipCount; i++) {
                    clipRects[offset + 0] = in.readShort();
                    clipRects[offset + 1] = in.readShort();
                    clipRects[offset + 2] = in.readShort();
                    clipRects[offset + 3] = in.readShort();
                    offset += 4;
                }
            } else {
                // Without an atlas the rectangles are still read so the stream stays aligned, but
                // image and clipRects keep their previous values.
                for (short i = 0; i < clipCount; i++) {
                    in.readShort();
                    in.readShort();
                    in.readShort();
                    in.readShort();
                }
            }
            // Narrowed to byte, so a stored count of 128 becomes -128 and the allocation below
            // throws.
            partCount = (byte) in.readInt();
            parts = new short[partCount][];
            for (short i = 0; i < partCount; i++) {
                short clipLen = (short) in.readInt();
                short boxLen = (short) in.readInt();
                short pointLen = (short) in.readInt();
                // header: total length, the three group sizes, then top, bottom, left, right bounds
                short packedLen = (short) (8 + clipLen * 4 + boxLen * 4 + pointLen * 2);
                // For clipLen 2, boxLen 1 and pointLen 3 this gives 8 + 8 + 4 + 6 = 26 shorts:
                // clips at 8 to 15, the box at 16 to 19 and points at 20 to 25.
                parts[i] = new short[packedLen];
                parts[i][0] = packedLen;
                parts[i][1] = clipLen;
                parts[i][2] = boxLen;
                parts[i][3] = pointLen;
                // Slots 4 to 7 are later read by getPartTop, getPartBottom, getPartLeft and
                // getPartRight in that order.
                parts[i][4] = in.readShort();
                parts[i][5] = in.readShort();
                parts[i][6] = in.readShort();
                parts[i][7] = in.readShort();
                // The groups follow the header back to back, in the order the accessors use to
                // compute their offsets.
                short off = 8;
                for (short j = 0; j < clipLen; j++) {
                    parts[i][0 + off] = in.readShort();
                    parts[i][1 + off] = in.readShort();
                    parts[i][2 + off] = in.readShort();
                    parts[i][3 + off] = in.readShort();
                    off += 4;
                }
                for (short j = 0; j < boxLen; j++) {
                    parts[i][0 + off] = in.readShort();
                    parts[i][1 + off] = in.readShort();
                    parts[i][2 + off] = in.readShort();
                    parts[i][3 + off] = in.readShort();
                    off += 4;
                }
                for (short j = 0; j < pointLen; j++) {
                    parts[i][0 + off] = in.readShort();
                    parts[i][1 + off] = in.readShort();
                    off += 2;
                }
            }
            sequenceCount = (byte) in.readInt();
            sequences = new short[sequenceCount][];
            for (short i = 0; i < sequenceCount; i++) {
                // The frame count is narrowed to byte; the type is a single byte.
                byte count = (byte) in.readInt();
                byte seqType = in.readByte();
                short seqLen;
                // timed sequences store three shorts per frame (frame, and two delay parts)
                if (seqType == 1)
                    seqLen = (short) (4 + count * 3);
                else
                    seqLen = (short) (4 + count);
                // A timed sequence of 3 frames takes 4 + 9 = 13 shorts with frame j at 4 + 3j; an
                // untimed one of 5 frames takes 4 + 5 = 9 shorts.
                sequences[i] = new short[seqLen];
                sequences[i][0] = seqLen;
                sequences[i][1] = (short) count;
                sequences[i][2] = (short) seqType;
                // Starting orientation, narrowed to byte; setOrientation and setOrientationAll
                // overwrite this slot.
                sequences[i][3] = (short) (byte) in.readInt();
                short off = 4;
                // Only the frame and the first delay short are read per step; the slot at off + 2
                // stays 0, so the sum in currentFrameDelay equals the stored delay unless that
                // slot is written elsewhere.
                if (seqType == 1) {
                    for (short j = 0; j < count; j++) {
                        sequences[i][off] = in.readShort();
                        sequences[i][off + 1] = in.readShort();
                        off += 3;
                    }
                } else {
                    for (short j = 0; j < count; j++) {
                        // Untimed frames are stored as shorts but narrowed to byte, which limits
                        // them to -128..127.
                        sequences[i][off] = (short) (byte) in.readShort();
                        off++;
                    }
                }
            }
            visible = true;
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Splits the image into whole cells and drops any partial column or row; a 96x32 image with
     * 32x32 cells gives 3 columns, 1 row and partCount 3. A zero cell size throws
     * ArithmeticException. All three sequences slots start null, so each tick steps to the next
     * cell in order, with no delay.
     */
    public AnimatedSprite2(Image image, int frameWidth, int frameHeight) {
        mode = 1;
        this.image = image;
        width = frameWidth;
        height = frameHeight;
        int cols = image.getWidth() / width;
        int rows = image.getHeight() / height;
        partCount = rows * cols;
        sequences = new short[3][];
    }

    /**
     * Recounts cells from the current width and height. Any exception, such as division by zero
     * for a zero cell size or a null image, is swallowed and leaves partCount as it was, while
     * image is still replaced.
     */
    public final void setImage(Image image) {
        this.image = image;
        try {
            int cols = image.getWidth() / width;
            int rows = image.getHeight() / height;
            partCount = rows * cols;
        } catch (Exception ignore) {
        }
    }

    /**
     * Leaves partCount unchanged; the cell number is used only by drawSequence when drawMode is 2.
     */
    public final void setGrid(Image image, int cellWidth, int cellHeight, int frame) {
        this.image = image;
        width = cellWidth;
        height = cellHeight;
        gridFrame = frame;
    }

    private final boolean isPlaying() {
        return !paused;
    }

    /**
     * Ignored in grid mode. Selecting the sequence already playing keeps its frame and timer; a
     * different one restarts at frame 0 with the timer disarmed.
     */
    public final void setSequence(int index) {
        if (mode != 0 || disposed) return;
        if (index < 0 || index >= sequenceCount) {
            throw new IndexOutOfBoundsException();
        }
        if (index != sequenceIndex) {
            sequenceIndex = index;
            frameIndex = 0;
            timerArmed = false;
        }
    }

    /**
     * The range comes from getFrameCount: the current sequence's frame count in mode 0, partCount
     * in mode 1. Resetting cursor only matters in grid mode.
     */
    public final void setFrame(int index) {
        if (index < 0 || index >= getFrameCount()) {
            throw new IndexOutOfBoundsException();
        }
        frameIndex = index;
        cursor = 0;
        timerArmed = false;
    }

    /**
     * In mode 0 the value goes into slot 3 of the current sequence, so each sequence keeps its own
     * orientation and switching sequences picks up the stored value. In grid mode it becomes the
     * draw transform. Values 0 to 7 are the transform codes that Graphics.drawRegion accepts.
     */
    public final void setOrientation(int orientation) {
        if (disposed) return;
        if (orientation < 0 || orientation > 7) {
            throw new IllegalArgumentException();
        }
        if (mode != 0)
            transform = orientation;
        else
            sequences[sequenceIndex][3] = (short) orientation;
    }

    /**
     * Works like setOrientation but writes every sequence in mode 0. elevated is set before the
     * disposed and range checks, so it is set even when they reject the call.
     */
    public final void setOrientationAll(int orientation) {
        this.elevated = true;
        if (disposed) return;
        if (orientation < 0 || orientation > 7) {
            throw new IllegalArgumentException();
        }
        if (mode != 0) {
            transform = orientation;
            return;
        }
        for (int i = 0; i < sequences.length; i++) {
            sequences[i][3] = (short) orientation;
        }
    }

    /**
     * Returns the value written by the orientation setters or loaded with the sequence.
     */
    private final int getOrientation() {
        if (disposed) return 0;
        return sequences[sequenceIndex][3];
    }

    /**
     * Wraps to 0 after the last frame; with 4 frames, frameIndex 3 becomes 0. In grid mode with an
     * order array, cursor wraps over partCount entries and frameIndex takes the cell stored there,
     * so sequences[0] needs at least partCount entries. Otherwise frameIndex itself wraps over
     * getFrameCount.
     */
    public void nextFrame() {
        if (mode != 0 && sequences[0] != null) {
            cursor = (cursor + 1) % getFrameCount();
            frameIndex = sequences[0][cursor];
            timerArmed = false;
        } else {
            frameIndex = (frameIndex + 1) % getFrameCount();
            timerArmed = false;
        }
    }

    /**
     * Reverse of nextFrame: position 0 wraps to the last one, so with 4 frames 0 becomes 3.
     */
    public final void previousFrame() {
        if (disposed) return;
        if (mode != 0 && sequences[0] != null) {
            if (cursor == 0)
                cursor = getFrameCount() - 1;
            else
                cursor--;
            frameIndex = sequences[0][cursor];
            timerArmed = false;
        } else {
            if (frameIndex == 0)
                frameIndex = getFrameCount() - 1;
            else
                frameIndex--;
            timerArmed = false;
        }
    }

    /**
     * Timed sequences, and grid mode with a delay array, change frame only once the delay has
     * passed since lastFrameTime; other sequences step on every call. The first call after the
     * timer is disarmed only records the time. For example, with a delay of 100 armed at 1000,
     * nothing happens at 1099 and the frame steps at 1100. Stepping disarms the timer, so the next
     * call re-arms it and the following wait counts from that call. direction 0 steps forward; any
     * other value steps back.
     */
    private final void advance(long currentTime, int direction) {
        if (!isPlaying() || disposed) return;
        if (isMultiFrame()) {
            if (!timerArmed) {
                timerArmed = true;
                lastFrameTime = currentTime;
            }
            int delay = currentFrameDelay();
            if (currentTime - lastFrameTime >= delay) {
                if (direction == 0)
                    nextFrame();
                else
                    previousFrame();
                lastFrameTime = currentTime;
            }
        } else {
            if (direction == 0)
                nextFrame();
            else
                previousFrame();
        }
    }

    /**
     * System.currentTimeMillis supplies the millisecond time base for advance.
     */
    public final void tickForward() {
        if (!isPlaying() || disposed) return;
        advance(System.currentTimeMillis(), 0);
    }

    public final void tickBackward() {
        if (!isPlaying() || disposed) return;
        advance(System.currentTimeMillis(), 1);
    }

    /**
     * Returns the part index stored for one step of the given sequence, or -1 in grid mode or when
     * disposed; the stride, 3 or 1, follows isMultiFrame.
     */
    private final int frameAt(int seqIndex, int frameIndex) {
        if (mode != 0 || disposed) return -1;
        if (isMultiFrame()) {
            return sequences[seqIndex][(4 + (frameIndex * 3))];
        } else {
            return sequences[seqIndex][(4 + frameIndex)];
        }
    }

    /**
     * Timed sequences keep the part index at 4 + 3 * frameIndex and untimed ones at 4 +
     * frameIndex, so step 2 of a timed sequence reads index 10. -1 marks grid mode or a disposed
     * sprite.
     */
    private final int currentFrame() {
        if (mode != 0 || disposed) return -1;
        if (isMultiFrame())
            return sequences[sequenceIndex][(4 + (frameIndex * 3))];
        return sequences[sequenceIndex][(4 + frameIndex)];
    }

    /**
     * Grid mode and disposed sprites report partCount, the number of cells.
     */
    public final int getFrameCount() {
        if (mode != 0 || disposed) return partCount;
        return sequences[sequenceIndex][1];
    }

    /**
     * In grid mode timing is on whenever a delay array is in sequences[1]; in mode 0 it is on when
     * the current sequence's type is 1.
     */
    private final boolean isMultiFrame() {
        if (mode != 0) return sequences[1] != null;
        return sequences[sequenceIndex][2] == 1;
    }

    /**
     * Grid mode reads the delay at the current cursor; mode 0 adds the two delay shorts of the
     * current step, indices 8 and 9 at step 1.
     */
    private final int currentFrameDelay() {
        if (mode != 0)
            return sequences[1][cursor];

        return sequences[sequenceIndex][(4 + frameIndex * 3 + 1)] + sequences[sequenceIndex][(4 + frameIndex * 3 + 2)];
    }

    /**
     * Points follow the header, the clips and the boxes, so in a frame with 2 clips and 1 box
     * point p starts at 8 + 8 + 4 + 2p, which is index 22 for p = 1. The offset goes through
     * transformX for the current orientation and is then added to x; getPixelY does the same with
     * transformY and y.
     */
    public final int getPixelX(int partIndex) {
        if (disposed) return 0;
        int frame = currentFrame();

        int headerSize = 8;
        int offset = headerSize + parts[frame][1] * 4;
        int pointStart = offset + parts[frame][2] * 4 + partIndex * 2;
        return transformX(parts[frame][pointStart], parts[frame][1 + pointStart], getOrientation()) + x;
    }

    public final int getPixelY(int partIndex) {
        if (disposed) return 0;
        int frame = currentFrame();

        int headerSize = 8;
        int offset = headerSize + parts[frame][1] * 4;
        int pointStart = offset + parts[frame][2] * 4 + partIndex * 2;
        return transformY(parts[frame][pointStart], parts[frame][1 + pointStart], getOrientation()) + y;
    }

    /**
     * Orientation 2 negates the x offset, mirroring it about the sprite position; 0 keeps it.
     */
    public final int transformX(int x, int y, int orientation) {
        int result = 0;
        switch (orientation) {
            case 0:
                result = x;
                break;
            case 2:
                result = -x;
                break;
        }
        return result;
    }

    /**
     * Both handled orientations keep the y offset, because a horizontal mirror does not move
     * points vertically.
     */
    public final int transformY(int x, int y, int orientation) {
        int result = 0;
        switch (orientation) {
            case 0:
                result = y;
                break;
            case 2:
                result = y;
                break;
        }
        return result;
    }

    /**
     * Reads box partIndex of the given part at 8 + 4 * clip count + 4 * partIndex as {x, y, width,
     * height}; with 2 clips, box 1 starts at 20. An index outside the box count returns 0, not x.
     * partY, partWidth and partHeight read the next three shorts, and only the first two add the
     * sprite position.
     */
    private final int partX(int frameIndex, int partIndex) {
        if (disposed) return 0;
        if (partIndex < 0 || partIndex >= parts[frameIndex][2])
            return 0;
        int headerSize = 8;
        int clipBytes = 0 + parts[frameIndex][1] * 4;
        int boxStart = headerSize + clipBytes + partIndex * 4;
        return parts[frameIndex][boxStart] + x;
    }

    private final int partY(int frameIndex, int partIndex) {
        if (disposed) return 0;
        if (partIndex < 0 || partIndex >= parts[frameIndex][2])
            return 0;
        int headerSize = 8;
        int clipBytes = 0 + parts[frameIndex][1] * 4;
        int boxStart = headerSize + clipBytes + partIndex * 4;
        return parts[frameIndex][1 + boxStart] + y;
    }

    private final int partWidth(int frameIndex, int partIndex) {
        if (disposed) return 0;
        if (partIndex < 0 || partIndex >= parts[frameIndex][2])
            return 0;
        int headerSize = 8;
        int clipBytes = 0 + parts[frameIndex][1] * 4;
        int boxStart = headerSize + clipBytes + partIndex * 4;
        return parts[frameIndex][2 + boxStart];
    }

    private final int partHeight(int frameIndex, int partIndex) {
        if (disposed) return 0;
        if (partIndex < 0 || partIndex >= parts[frameIndex][2])
            return 0;
        int headerSize = 8;
        int clipBytes = 0 + parts[frameIndex][1] * 4;
        int boxStart = headerSize + clipBytes + partIndex * 4;
        return parts[frameIndex][3 + boxStart];
    }

    /**
     * Stores the box in sequences[2], which the box queries return in grid mode in place of the
     * plain position and size.
     */
    public final void setOverride(int x, int y, int width, int height) {
        if (disposed) return;
        short[] entry = {(short) x, (short) y, (short) width, (short) height};
        sequences[2] = entry;
    }

    /**
     * In grid mode the override's x and y are offsets added to the sprite position, while its
     * width and height are used as they are; mode 0 reads the current frame's box.
     */
    public final int boxLeft(int partIndex) {
        if (disposed) return 0;
        if (mode != 0) {
            if (sequences[2] != null)
                return x + sequences[2][0];
            return x;
        }
        return partX(currentFrame(), partIndex);
    }

    /**
     * Uses the part of the first step of seqIndex instead of the current frame, so the result does
     * not change while the animation plays.
     */
    public final int boxLeftFor(int seqIndex, int partIndex) {
        if (disposed) return 0;
        if (mode != 0) {
            if (sequences[2] != null)
                return x + sequences[2][0];
            return x;
        }
        return partX(frameAt(seqIndex, 0), partIndex);
    }

    public final int boxTop(int partIndex) {
        if (disposed) return 0;
        if (mode != 0) {
            if (sequences[2] != null)
                return y + sequences[2][1];
            return y;
        }
        return partY(currentFrame(), partIndex);
    }

    public final int boxTopFor(int seqIndex, int partIndex) {
        if (disposed) return 0;
        if (mode != 0) {
            if (sequences[2] != null)
                return y + sequences[2][1];
            return y;
        }
        return partY(frameAt(seqIndex, 0), partIndex);
    }

    public final int boxWidth(int partIndex) {
        if (disposed) return 0;
        if (mode != 0) {
            if (sequences[2] != null)
                return sequences[2][2];
            return width;
        }
        return partWidth(currentFrame(), partIndex);
    }

    public final int boxWidthFor(int seqIndex, int partIndex) {
        if (disposed) return 0;
        if (mode != 0) {
            if (sequences[2] != null)
                return sequences[2][2];
            return width;
        }
        return partWidth(frameAt(seqIndex, 0), partIndex);
    }

    public final int boxHeight(int partIndex) {
        if (disposed) return 0;
        if (mode != 0) {
            if (sequences[2] != null)
                return sequences[2][3];
            return height;
        }
        return partHeight(currentFrame(), partIndex);
    }

    /**
     * Number of boxes in the current frame; grid mode counts as one box.
     */
    public final int getPartCount() {
        if (mode != 0 || disposed) return 1;
        return parts[currentFrame()][2];
    }

    /**
     * Tests other's box partA against this sprite's box partB. other must be visible and not
     * disposed, and this sprite must be collidable and not disposed.
     */
    public final boolean collidesWith(AnimatedSprite2 other, int partA, int partB, int timing) {
        if (!other.visible || other.disposed) return false;
        return overlapsBox(other.boxLeft(partA), other.boxTop(partA), other.boxWidth(partA), other.boxHeight(partA), partB, timing);
    }

    /**
     * Only timing 1 is accepted; it compares the two rectangles with UiUtil.rectsOverlap, and any
     * other value throws ArithmeticException.
     */
    private final boolean overlapsBox(int bx, int by, int bw, int bh, int partIndex, int timing) {
        if (!collidable || disposed) return false;
        int ax = boxLeft(partIndex);
        int ay = boxTop(partIndex);
        int aw = boxWidth(partIndex);
        int ah = boxHeight(partIndex);
        if (timing == 1)
            return UiUtil.rectsOverlap(ax, ay, aw, ah, bx, by, bw, bh);
        throw new ArithmeticException();
    }

    /**
     * A frame with no boxes returns false early, so partX's 0 result for a missing box never
     * reaches the overlap test.
     */
    public boolean intersects(AnimatedSprite2 other) {
        if (getPartCount() == 0 || other.getPartCount() == 0)
            return false;
        return collidesWith(other, 0, 0, 1);
    }

    public final boolean intersectsRect(int x, int y, int width, int height) {
        if (getPartCount() == 0)
            return false;
        return overlapsBox(x, y, width, height, 0, 1);
    }

    /**
     * In mode 0 this is the left bound plus half the bounds width: x 100 with bounds left -10 and
     * right 30 gives 90 + 20 = 110. In grid mode currentFrame is -1 and the result is x plus half
     * of width.
     */
    public final int getCenterX() {
        if (disposed) return 0;
        int frame = currentFrame();
        return (frame == -1 ? x : getPartLeft()) + (getPartWidth() >> 1);
    }

    public final int getCenterY() {
        if (disposed) return 0;
        int frame = currentFrame();
        return (frame == -1 ? y : getPartTop()) + (getPartHeight() >> 1);
    }

    /**
     * Measures the first step of sequence 0 rather than the current frame, so it stays fixed
     * during playback.
     */
    public final int getBoundsCenterX() {
        if (disposed) return 0;
        int frame = frameAt(0, 0);
        return (frame == -1 ? x : cellLeft(0, 0)) + (cellWidth(0, 0) >> 1);
    }

    /**
     * Takes its vertical bounds from cellTop(0, 0) and cellHeight(0, 0), the first step of
     * sequence 0.
     */
    public final int getBoundsCenterY() {
        if (disposed) return 0;
        int frame = currentFrame();
        return (frame == -1 ? y : cellTop(0, 0)) + (cellHeight(0, 0) >> 1);
    }

    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
     * Horizontal centre of box 0 in the first step of sequence 0, shifted right by 30 once
     * elevated is set; getAnchorY returns that box's top.
     */
    public final int getAnchorX() {
        return boxLeftFor(0, 0) + (getBoundsWidth() / 2) + (this.elevated ? 30 : 0);
    }

    public final int getAnchorY() {
        return boxTopFor(0, 0);
    }

    public final int getBoundsWidth() {
        return boxWidthFor(0, 0);
    }

    /**
     * Passes cursor as the step index of the current sequence; cursor only moves in grid mode,
     * where cellHeight returns height.
     */
    public final int getSequenceHeight() {
        return cellHeight(sequenceIndex, cursor);
    }

    /**
     * getPartTop through getPartHeight add header slots 4 to 7 of the current part to the sprite
     * position; grid mode uses x, y, width and height directly.
     */
    public final int getPartTop() {
        if (mode != 0 || disposed) return y;
        return y + parts[currentFrame()][4];
    }

    public final int getPartBottom() {
        if (mode != 0 || disposed) return y + height;
        return y + parts[currentFrame()][5];
    }

    public final int getPartRight() {
        if (mode != 0 || disposed) return x + width;
        return x + parts[currentFrame()][7];
    }

    public final int getPartLeft() {
        if (mode != 0 || disposed) return x;
        return x + parts[currentFrame()][6];
    }

    public final int getPartWidth() {
        if (mode != 0 || disposed) return width;
        return getPartRight() - getPartLeft();
    }

    public final int getPartHeight() {
        if (mode != 0 || disposed) return height;
        return getPartBottom() - getPartTop();
    }

    /**
     * cellTop through cellRight read the same bounds slots as getPartTop and the others, but for a
     * chosen step of a chosen sequence, and they do not check mode.
     */
    private final int cellTop(int seqIndex, int frameIndex) {
        return y + parts[frameAt(seqIndex, frameIndex)][4];
    }

    private final int cellBottom(int seqIndex, int frameIndex) {
        return y + parts[frameAt(seqIndex, frameIndex)][5];
    }

    private final int cellLeft(int seqIndex, int frameIndex) {
        return x + parts[frameAt(seqIndex, frameIndex)][6];
    }

    private final int cellRight(int seqIndex, int frameIndex) {
        return x + parts[frameAt(seqIndex, frameIndex)][7];
    }

    public final int cellWidth(int seqIndex, int frameIndex) {
        if (mode != 0 || disposed) return width;
        return cellRight(seqIndex, frameIndex) - cellLeft(seqIndex, frameIndex);
    }

    public final int cellHeight(int seqIndex, int frameIndex) {
        if (mode != 0 || disposed) return height;
        return cellBottom(seqIndex, frameIndex) - cellTop(seqIndex, frameIndex);
    }

    /**
     * Draws each clip entry of the current part; an entry names a clip in clipRects, an offset
     * from the given origin and its own transform. With a non-zero orientation, the clip's
     * transform is combined through transformTable and its corner is moved to where the flipped or
     * rotated rectangle lands.
     */
    private final void drawSequence(Graphics graphics, int x, int y) {
        short sx = 0, sy = 0, sw = 1, sh = 1;
        int frame = currentFrame();
        short clipCount = parts[frame][1];
        int offset = 8;
        int orientation = getOrientation();
        for (int i = 0; i < clipCount; i++) {
            short clipIndex = parts[frame][0 + offset];
            int partX = parts[frame][1 + offset] + x;
            int partY = parts[frame][2 + offset] + y;
            transform = parts[frame][3 + offset];
            if (clipRects != null) {
                int clipBase = clipIndex * 4;
                sx = clipRects[clipBase];
                sy = clipRects[clipBase + 1];
                sw = clipRects[clipBase + 2];
                sh = clipRects[clipBase + 3];
            }
            // ox and oy are the negated clip offsets. With orientation 2, a clip at dx 5 and width
            // 20 covers x+5 to x+25; partX becomes x - (20 + 5) = x - 25, so it covers x-25 to
            // x-5, the mirror image. Orientations 4 to 7 swap the offsets between the axes, so sh
            // sets the horizontal extent and sw the vertical one.
            if (orientation != 0) {
                int ox = x - partX;
                int oy = y - partY;
                transform = transformTable[transform][orientation];
                switch (orientation) {
                    case 1:
                        partY = y - (sh - oy);
                        break;
                    case 2:
                        partX = x - (sw - ox);
                        break;
                    case 3:
                        partX = x - (sw - ox);
                        partY = y - (sh - oy);
                        break;
                    case 4:
                        partX = x - oy;
                        partY = y - ox;
                        break;
                    case 5:
                        partX = x - (sh - oy);
                        partY = y - ox;
                        break;
                    case 6:
                        partX = x - oy;
                        partY = y - (sw - ox);
                        break;
                    case 7:
                        partX = x - (sh - oy);
                        partY = y - (sw - ox);
                        break;
                }
            }
            // Every mode draws at the computed corner; only the default path uses the clip source
            // rectangle, with anchor 0, which MIDP treats as TOP | LEFT.
            switch (drawMode) {
                case 1 -> {
                    UiUtil.drawNumberAligned(graphics, image, drawParam, partX, partY, Graphics.RIGHT | Graphics.VCENTER, 3);
                }
                case 2 -> {
                    UiUtil.drawImageFrame(graphics, image, partX, partY, width, height, transform, gridFrame, 3);
                }
                default -> {
                    drawRegion(graphics, image, sx, sy, sw, sh, transform, partX, partY, 0);
                }
            }
            offset += 4;
        }
    }

    /**
     * Draws at the sprite's own coordinates with no camera offset, then the shadow, which
     * drawShadow limits to mode 0.
     */
    @Override
    public void render(Graphics graphics) {
        if (!visible)
            return;

        switch (mode) {
            case 0 -> {
                drawSequence(graphics, x, y);
            }
            case 1 -> {
                drawSingleImage(graphics);
            }
        }

        drawShadow(graphics);
    }

    /**
     * Same drawing as render, with StageScene.cameraX and cameraY subtracted from the position; no
     * shadow is drawn on this path.
     */
    public final void drawWithCamera(Graphics graphics) {
        if (!visible)
            return;
        switch (mode) {
            case 0 -> {
                drawSequence(graphics, x - StageScene.cameraX, y - StageScene.cameraY);
                break;
            }
            case 1 -> {
                UiUtil.drawImageFrame(graphics, image, x - StageScene.cameraX, y - StageScene.cameraY, width, height, transform, frameIndex, anchor);
            }
        }
    }

    /**
     * Draws grid cell frameIndex with the grid-mode transform and anchor.
     */
    private final void drawSingleImage(Graphics graphics) {
        UiUtil.drawImageFrame(graphics, image, x, y, width, height, transform, frameIndex, anchor);
    }

    /**
     * Static wrapper over Graphics.drawRegion, used for the default clip drawing in drawSequence.
     */
    public static final void drawRegion(Graphics graphics, Image image, int srcX, int srcY, int srcWidth, int srcHeight,
                                        int transform, int destX, int destY, int anchor) {
        graphics.drawRegion(image, srcX, srcY, srcWidth, srcHeight, transform, destX, destY, anchor);
    }

    // combined transform: transformTable[partTransform][spriteOrientation]
    public static final int[][] transformTable = new int[][]{
            {0, 1, 2, 3, 4, 5, 6, 7},
            {1, 0, 3, 2, 5, 4, 7, 6},
            {2, 3, 0, 1, 6, 7, 4, 5},
            {3, 2, 1, 0, 7, 6, 5, 4},
            {4, 6, 5, 7, 0, 2, 1, 3},
            {5, 7, 4, 6, 1, 3, 0, 2},
            {6, 4, 7, 5, 2, 0, 3, 1},
            {7, 5, 6, 4, 3, 1, 2, 0}
    };
}
