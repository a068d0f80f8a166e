package unnamed;

/*
 * One stage (map) record from /res/data/stage.txt, a row per stage keyed by its id:
 * <id>=name,map file,start x,start y. The map file is the binary map TileMap.load reads.
 */
public final class StageLoader {
    public String name;
    private String path;
    public int startX;
    public int startY;

    public static final StageLoader load(int id) {
        ConfigReader reader = ConfigReader.open("/res/data/stage.txt");
        if (reader == null) {
            return null;
        }
        String[] row = reader.getRow(String.valueOf(id));
        reader.close();
        if (row == null) {
            return null;
        }
        StageLoader stage = new StageLoader();
        stage.name = row[0];
        stage.path = row[1];
        stage.startX = UiUtil.parseIntSafe(row[2]);
        stage.startY = UiUtil.parseIntSafe(row[3]);
        return stage;
    }

    public final String getPath() {
        return path;
    }

    public static final TileCell createBounds() {
        return new TileCell(0, 0, 240, 320);
    }
}
