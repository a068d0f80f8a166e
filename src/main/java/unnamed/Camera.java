package unnamed;

public final class Camera {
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
        viewBounds.x = StageScene.savedGold = x;
        viewBounds.y = StageScene.savedLevel = y;
    }

    public final void setOffset(int dx, int dy) {
        StageScene.savedGold += dx;
        StageScene.savedLevel += dy;
        
        viewBounds.x = StageScene.savedGold;
        viewBounds.y = StageScene.savedLevel;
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
            StageScene.savedGold += mapWidth;
            StageScene.savedLevel += mapHeight;

            if (StageScene.savedGold < 0) {
                StageScene.savedGold = 0;
            }
            
            if (StageScene.savedLevel < 0) {
                StageScene.savedLevel = 0;
            }            
            
            if (StageScene.savedGold + viewWidth > map.pixelWidth) {
                StageScene.savedGold = map.pixelWidth - viewWidth;
            }
            
            if (StageScene.savedLevel +  viewHeight > map.pixelHeight) {
                StageScene.savedLevel = 
                    map.pixelHeight - viewHeight;
            }
            
            if (map.pixelWidth < viewBounds.width) {
                StageScene.savedGold = (viewBounds.width - map.pixelWidth) / 2;
            }
            
            if (map.pixelHeight < viewBounds.height) {
                StageScene.savedLevel = (viewBounds.height - map.pixelHeight) / 2;
            }
            
            this.viewBounds.x = StageScene.savedGold;
            this.viewBounds.y = StageScene.savedLevel;
        } else {
            switch (mode) {
                case 1:
                    targetX = sprite.x - viewWidth / 2;
                    targetY = sprite.y - viewHeight / 2;
                    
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

                    StageScene.savedGold = targetX;
                    StageScene.savedLevel = targetY;
                    
                    viewBounds.x = targetX;
                    viewBounds.y = targetY;
                    
                    break;
            }
        }
    }
}
