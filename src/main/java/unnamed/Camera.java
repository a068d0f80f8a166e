/*
 * Tracks the visible rectangle over a tile map and mirrors its corner into the static
 * StageScene.cameraX and cameraY, which every setter updates together with viewBounds. moveCamera
 * either scrolls by deltas and clamps to the map's pixel size, or, when given a sprite, centres on
 * it and clamps to the width and height passed in. In the delta path, a map smaller than the view
 * is centred.
 */
package unnamed;

public final class Camera {
    /**
     * moveCamera handles only mode 1, centring on the sprite; any other mode leaves the camera
     * unchanged.
     */
    private int mode = 1;
    public TileCell viewBounds;
    public TileMap map;

    public Camera(TileMap map) {
        viewBounds = StageLoader.createBounds();
        this.map = map;
    }

    public final int getViewX() {
        return viewBounds.x;
    }

    public final int getViewY() {
        return viewBounds.y;
    }

    public final int getViewWidth() {
        return viewBounds.width;
    }

    public final int getViewHeight() {
        return viewBounds.height;
    }

    public final void setViewPosition(int x, int y) {
        viewBounds.x = StageScene.cameraX = x;
        viewBounds.y = StageScene.cameraY = y;
    }

    /**
     * Shifts the static coordinates rather than viewBounds, then copies them back so both agree.
     */
    public final void setOffset(int dx, int dy) {
        StageScene.cameraX += dx;
        StageScene.cameraY += dy;
        
        viewBounds.x = StageScene.cameraX;
        viewBounds.y = StageScene.cameraY;
    }

    public final void moveCamera(
            Character sprite, 
            int mapWidth, int mapHeight) {        
        
        int targetX = 0;
        int targetY = 0;
        
        int viewWidth = viewBounds.width;
        int viewHeight = viewBounds.height;
        
        if (sprite == null) {
            // without a target the two values are scroll deltas
            StageScene.cameraX += mapWidth;
            StageScene.cameraY += mapHeight;

            // The left and top clamps run first, then the right and bottom ones, so on a map
            // smaller than the view the second pair can push the position negative until the
            // centring below overrides it.
            if (StageScene.cameraX < 0) {
                StageScene.cameraX = 0;
            }
            
            if (StageScene.cameraY < 0) {
                StageScene.cameraY = 0;
            }            
            
            if (StageScene.cameraX + viewWidth > map.pixelWidth) {
                StageScene.cameraX = map.pixelWidth - viewWidth;
            }
            
            if (StageScene.cameraY +  viewHeight > map.pixelHeight) {
                StageScene.cameraY = 
                    map.pixelHeight - viewHeight;
            }
            
            if (map.pixelWidth < viewBounds.width) {
                StageScene.cameraX = (viewBounds.width - map.pixelWidth) / 2;
            }
            
            if (map.pixelHeight < viewBounds.height) {
                StageScene.cameraY = (viewBounds.height - map.pixelHeight) / 2;
            }
            
            this.viewBounds.x = StageScene.cameraX;
            this.viewBounds.y = StageScene.cameraY;
        } else {
            switch (mode) {
                case 1:
                    // Example: a sprite at x 500 with a 240-wide view gives targetX 380; on a
                    // 600-wide map, 380 + 240 exceeds 600, so it becomes 360.
                    targetX = sprite.x - viewWidth / 2;
                    targetY = sprite.y - viewHeight / 2;
                    
                    // Unlike the delta path, a map narrower than the view is pinned to 0 here
                    // rather than centred.
                    if (targetX < 0)
                        targetX = 0;
                    else if (targetX + viewWidth > mapWidth)
                        targetX = (mapWidth < viewWidth) ? 0 : 
                            (mapWidth - viewWidth);
                    
                    if (targetY < 0)
                        targetY = 0;                    
                    else if (targetY + viewHeight > mapHeight)
                        targetY = (mapHeight < viewHeight) ? 
                            0 : (mapHeight - viewHeight);

                    StageScene.cameraX = targetX;
                    StageScene.cameraY = targetY;
                    
                    viewBounds.x = targetX;
                    viewBounds.y = targetY;
                    
                    break;
            }
        }
    }
}
