/*
 * Loads a stage map from a binary resource and draws it through a Camera. load reads the map size,
 * the tile images and the element definitions, then sections holding tile layers, actors and a
 * solidity grid. paint translates to world coordinates and draws visible tiles, then background
 * objects, then depth-sorted middle-layer pieces, then foreground objects. drawTiles stores the
 * visible cell range, and collidesAtFrame reuses it, so collisions are tested only against cells
 * covered by the last paint. Pieces are grouped by getLayer(): 0 background, 1 the sorted array, 2
 * and 3 foreground.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Indexed [row][col]; filled only by a type-2 section.
     */
    private boolean[][] solid;
    private Image[] tileImages;
    /**
     * Indexed [layer][row * cols + col]. Value 0 means no tile; any other value is the image frame
     * plus one.
     */
    private short[][] tileIds;
    /**
     * Per-cell index into tileImages, laid out like tileIds.
     */
    private byte[][] tileSlots;
    private int cols;
    private int rows;
    public int pixelWidth;
    public int pixelHeight;
    public Camera camera;
    public String name;
    /**
     * Visible cell range from the last drawTiles call. Start is inclusive, end exclusive, and both
     * are clamped to the map.
     */
    private int startCol;
    private int startRow;
    private int endCol;
    private int endRow;
    private int layers;
    private int cellCount;
    private Hashtable resourceCache;
    /**
     * Middle-layer pieces; only the first pieceCount slots are live.
     */
    private Drawable2[] pieces;
    private Vector foregroundObjects;
    private Vector backgroundObjects;
    private Vector mapEntries;
    private Character viewport;
    private int pieceCount;
    /**
     * When set, paint only clears the screen to black.
     */
    public static boolean blank;

    /**
     * Instances are created only through load().
     */
    private TileMap() {
        this.pieces = new Drawable2[10];
        this.foregroundObjects = new Vector();
        this.backgroundObjects = new Vector();
        this.mapEntries = new Vector(5);
        this.camera = new Camera(this);
    }

    public final boolean collides(Drawable2 piece) {
        return this.collidesAtFrame(piece, 0);
    }

    /**
     * Tests the sprite's box for the given frame against each solid 16x16 cell in the last drawn
     * range.
     */
    public final boolean collidesAtFrame(Drawable2 piece, int frame) {
        AnimatedSprite2 sprite = piece.getSprite();
        int left = sprite.boxLeft(frame);
        int top = sprite.boxTop(frame);
        int width = sprite.boxWidth(frame);
        int height = sprite.boxHeight(frame);

        for(int row = this.startRow; row < this.endRow; ++row) {
            for(int col = this.startCol; col < this.endCol; ++col) {
                if (this.solid[row][col]) {
                    if (UiUtil.rectsOverlap(left, top, width, height, col * 16, row * 16, 16, 16)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private final void drawTile(Graphics graphics, int row, int col, int x, int y) {
        // Layers are drawn in order, so later layers cover earlier ones. A stored id of 5 draws
        // frame 4.
        for(int layer = 0; layer < this.layers; ++layer) {
            int cell = row * this.cols + col;
            if (this.tileIds[layer][cell] != 0) {
                UiUtil.drawImageFrame(graphics, this.tileImages[this.tileSlots[layer][cell]], x, y, 16, 16, 0, this.tileIds[layer][cell] - 1, 0);
            }
        }

    }

    public final void paint(Graphics graphics) {
        if (blank) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else {
            // Shifts drawing into world coordinates; the matching translate at the end restores
            // screen coordinates for later drawing.
            graphics.translate(-this.camera.getViewX(), -this.camera.getViewY());
            this.drawTiles(graphics);

            Drawable2 object;
            for(int i = 0; i < this.backgroundObjects.size(); ++i) {
                (object = (Drawable2)this.backgroundObjects.elementAt(i)).updateView(this.camera);
                object.render(graphics);
            }

            // Re-sorted on every paint, because pieces can change depth between frames.
            this.sortByDepth();

            int i;
            for(i = 0; i < this.pieceCount; ++i) {
                this.pieces[i].render(graphics);
            }


            for(i = 0; i < this.foregroundObjects.size(); ++i) {
                (object = (Drawable2)this.foregroundObjects.elementAt(i)).updateView(this.camera);
                object.render(graphics);
            }

            graphics.translate(this.camera.getViewX(), this.camera.getViewY());
        }
    }

    /**
     * Orders the array by ascending depth, so deeper values are drawn later and appear on top.
     * Inactive or invisible pieces are never swapped. Every piece's view is still updated.
     */
    private final void sortByDepth() {
        for(int i = 0; i < this.pieceCount; ++i) {
            this.pieces[i].updateView(this.camera);
            if (this.pieces[i].isActive() && this.pieces[i].isVisible()) {
                for(int j = this.pieceCount - 1; j > i; --j) {
                    if (this.pieces[j].isActive() && this.pieces[j].isVisible() && this.pieces[i].getDepth() > this.pieces[j].getDepth()) {
                        Drawable2 swap = this.pieces[i];
                        this.pieces[i] = this.pieces[j];
                        this.pieces[j] = swap;
                    }
                }
            }
        }

    }

    private final void drawTiles(Graphics graphics) {
        int viewX = this.camera.getViewX();
        int viewY = this.camera.getViewY();
        int viewWidth = this.camera.getViewWidth();
        int viewHeight = this.camera.getViewHeight();
        // Clears the visible area with the current color before drawing tiles.
        graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
        this.startCol = viewX / 16;
        this.startRow = viewY / 16;
        if (this.startRow < 0) {
            this.startRow = 0;
        }

        if (this.startCol < 0) {
            this.startCol = 0;
        }

        // One extra cell covers a partly shown cell at the edge, and another covers a view size
        // that isn't a multiple of 16. Example: width 240 gives 16 columns, width 250 gives 15 + 1
        // + 1 = 17.
        int colCount = viewWidth / 16 + 1;
        int rowCount = viewHeight / 16 + 1;
        if (viewWidth % 16 != 0) {
            ++colCount;
        }

        if (viewHeight % 16 != 0) {
            ++rowCount;
        }

        this.endRow = this.startRow + rowCount;
        this.endCol = this.startCol + colCount;
        if (this.endRow > this.rows) {
            this.endRow = this.rows;
        }

        if (this.endCol > this.cols) {
            this.endCol = this.cols;
        }

        // Shifting left by 4 multiplies by 16, giving the pixel position of the first visible
        // cell.
        int x = this.startCol << 4;
        int y = this.startRow << 4;

        for(int row = this.startRow; row < this.endRow; ++row) {
            for(int col = this.startCol; col < this.endCol; ++col) {
                this.drawTile(graphics, row, col, x, y);
                x += 16;
            }

            x = this.startCol << 4;
            y += 16;
        }

        // Objects drawn after the tiles are clipped to the view rectangle.
        graphics.setClip(viewX, viewY, viewWidth, viewHeight);
    }

    /**
     * Returns null if any read fails. Images and element definitions must be read before the
     * sections, because actor sections look up those definitions.
     */
    public static final TileMap load(int stageId) {
        try {
            StageLoader stage = StageLoader.load(stageId);
            DataInputStream stream = UiUtil.openDataInput(UiUtil.readResource(stage.getPath()));
            TileMap map;
            (map = new TileMap()).name = stage.name;
            short mapCols = stream.readShort();
            short mapRows = stream.readShort();
            map.cellCount = mapCols * mapRows;
            map.loadTileImages(stream);
            map.loadEntries(stream);
            byte sectionCount = stream.readByte();
            map.layers = stream.readByte();
            map.tileIds = new short[map.layers][map.cellCount];
            map.tileSlots = new byte[map.layers][map.cellCount];
            // Tile sections fill layers in the order they appear in the file.
            int layer = 0;

            for(int section = 0; section < sectionCount; ++section) {
                switch(stream.readByte()) {
                case 0:
                    // Low 11 bits hold the tile frame, the bits above it the image slot
                    for(int cell = 0; cell < map.cellCount; ++cell) {
                        short value = stream.readShort();
                        // Example: the stored value 2053 gives tile id 5 and image slot 1.
                        map.tileIds[layer][cell] = (short)(value & 2047);
                        map.tileSlots[layer][cell] = (byte)(value >>> 11 & 255);
                    }

                    ++layer;
                    break;
                case 1:
                    short actorCount = stream.readShort();

                    for(int n = 0; n < actorCount; ++n) {
                        // Looks up the element definition by the id byte that comes first in each
                        // actor record.
                        Actor actor = map.findEntry(stream.readByte()).createActor();
                        // One short field per actor is read and discarded.
                        stream.readShort();
                        actor.layer = stream.readByte();
                        byte actorType;
                        // Type-2 actors carry extra fields that are read only to keep the stream
                        // aligned.
                        switch(actorType = actor.kind) {
                        case 2:
                            stream.readShort();
                            stream.readShort();
                            stream.readByte();
                            stream.readShort();
                            stream.readShort();
                            stream.readByte();
                            stream.readBoolean();
                            break;
                        default:
                            break;
                        }

                        // Stored coordinates are offset by 500
                        if (actor != null) {
                            // Example: a stored x of 520 places the actor at 20.
                            actor.setPosition(stream.readShort() - 500, stream.readShort() - 500);
                        }

                        // Type-2 actors are read but never added to the map.
                        if (actorType != 2) {
                            map.addPiece(actor);
                        }
                    }
                    break;
                case 2:
                    // The solidity grid is stored row by row, one boolean per cell.
                    map.solid = new boolean[mapRows][mapCols];

                    for(int row = 0; row < mapRows; ++row) {
                        for(int col = 0; col < mapCols; ++col) {
                            map.solid[row][col] = stream.readBoolean();
                        }
                    }
                    break;
                default:
                    break;
                }
            }

            // cols and rows are set only after all sections are read; drawing and collision bounds
            // depend on them.
            map.cols = mapCols;
            map.rows = mapRows;
            map.pixelWidth = mapCols * 16;
            map.pixelHeight = mapRows * 16;
            stream.close();
            Runtime.getRuntime().gc();
            return map;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On a fresh map tileImages is null, so images are loaded. If it were already set, the names
     * would still be read so the stream stays aligned.
     */
    private final void loadTileImages(DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        String basePath = "/res/map/resource/";
        String fileName;
        if (this.tileImages != null) {
            for (int i = 0; i < count; ++i) {
                stream.readUTF();
            }
        } else {
            this.tileImages = new Image[count];

            for (int i = 0; i < count; ++i) {
                fileName = stream.readUTF();
                this.tileImages[i] = UiUtil.loadImage(basePath + fileName);
                // Logs each tile image name as it loads; the label reads "tile image:".
                System.out.println("图素：" + fileName);
            }
        }

    }

    /**
     * The middle-layer array grows by five slots when full. Layer values other than 0 to 3 are
     * ignored.
     */
    public final void addPiece(Drawable2 piece) {
        switch(piece.getLayer()) {
        case 0:
            this.backgroundObjects.addElement(piece);
            break;
        case 1:
            if (this.pieceCount == this.pieces.length) {
                Drawable2[] grown = new Drawable2[this.pieceCount + 5];
                System.arraycopy(this.pieces, 0, grown, 0, this.pieceCount);
                this.pieces = grown;
            }

            this.pieces[this.pieceCount++] = piece;
            break;
        case 2:
        case 3:
            this.foregroundObjects.addElement(piece);
        }

    }

    /**
     * Removes only the first piece equal to the argument. Example: [A, B, C] minus B shifts C left
     * and nulls the old last slot, giving [A, C]. The count is lowered inside the loop, so the
     * shifting stops at the new end.
     */
    public final void removePiece(Drawable2 piece) {
        if (piece == null) {
            return;
        }

        switch(piece.getLayer()) {
        case 0:
            this.backgroundObjects.removeElement(piece);
            break;
        case 1:
            Drawable2[] list = this.pieces;
            boolean removed = false;

            for(int i = 0; i < this.pieceCount; ++i) {
                Drawable2 current = list[i];
                if (removed) {
                    list[i] = list[i + 1];
                } else if (current.equals(piece)) {
                    removed = true;
                    --this.pieceCount;
                    if (i != this.pieceCount) {
                        list[i] = list[i + 1];
                    }
                }
            }

            if (removed) {
                list[this.pieceCount] = null;
            }
            break;
        case 2:
        case 3:
            this.foregroundObjects.removeElement(piece);
        }

    }

    /**
     * The camera follows the new target immediately.
     */
    public final void setViewport(Character target) {
        this.viewport = target;
        this.updateCamera();
    }

    public final void updateCamera() {
        // Passes the map's pixel size to the camera; both are zero until load has finished.
        this.camera.moveCamera(this.viewport, this.pixelWidth, this.pixelHeight);
    }

    /**
     * Each type-0 element reads a definition name, an image name and a sequence byte. Other types
     * carry only an id and a type. Sprites are shared by the combined name pair through a cache
     * rebuilt on every call.
     */
    public final void loadEntries(DataInputStream stream) throws IOException {
        byte count = stream.readByte();
        String basePath = "/res/map/resource/";
        String definitionName;
        AnimatedSprite2 sprite;
        MapEntry entry;
        this.resourceCache = new Hashtable();

        for(int i = 0; i < count; ++i) {
            entry = new MapEntry();
            entry.typeId = stream.readShort();
            entry.type = stream.readByte();
            if (entry.type == 0) {
                definitionName = stream.readUTF();
                String imageName = stream.readUTF();
                if ((sprite = (AnimatedSprite2)this.resourceCache.get(definitionName + imageName)) == null) {
                    // Logs each new sprite as it is created; the label reads "element:".
                    System.out.println("元素：" + definitionName + imageName);
                    sprite = new AnimatedSprite2(basePath + definitionName, basePath + imageName);
                    this.resourceCache.put(definitionName + imageName, sprite);
                }

                sprite = (AnimatedSprite2)this.resourceCache.get(definitionName + imageName);
                entry.index = stream.readByte();
                entry.sprite = sprite;
            }

            this.mapEntries.addElement(entry);
        }

    }

    /**
     * Returns the first definition with the given id, or null if none has it.
     */
    private final MapEntry findEntry(int typeId) {
        for(int i = 0; i < this.mapEntries.size(); ++i) {
            MapEntry entry;
            if ((entry = (MapEntry)this.mapEntries.elementAt(i)).typeId == typeId) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Drops the map's data. Paint, addPiece and entry lookups would afterwards hit null fields, so
     * the map must not be used again.
     */
    public final void release() {
        this.pieces = null;
        this.resourceCache = null;
        this.mapEntries.removeAllElements();
        this.mapEntries = null;
        this.solid = null;
        this.tileIds = null;
        this.tileImages = null;
        System.gc();
    }
}
