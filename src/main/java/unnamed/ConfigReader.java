package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Reader of the key=value data files: UTF-8 text, one key=value a line, lines ended by
 * "\r\n". List values are separated by ","; deeper levels use "&" and "|"
 * (UiUtil.parseArrayOrNull). Rows of a table are keyed 0 .. count-1.
 */
public final class ConfigReader {
    // the whole text of the file
    public String text;
    private Hashtable values;

    private ConfigReader(String text) {
        this.text = text;
        this.values = new Hashtable();
    }

    /** Reads a whole file; null if it is missing. */
    public static final ConfigReader open(String path) {
        ConfigReader reader = readText(path);
        if (reader != null) {
            reader.parse(null, null);
        }
        return reader;
    }

    /** Reads only the lines between the line start and the line end. */
    public static final ConfigReader read(String path, String start, String end) {
        ConfigReader reader = readText(path);
        if (reader != null) {
            reader.parse(start, end);
        }
        return reader;
    }

    private static final ConfigReader readText(String path) {
        byte[] bytes = UiUtil.readResource(path);
        if (bytes == null) {
            return null;
        }
        try {
            return new ConfigReader(new String(bytes, "UTF-8"));
        } catch (Exception ex) {
            return new ConfigReader(new String(bytes));
        }
    }

    private final void parse(String start, String end) {
        String[] lines = UiUtil.splitNonEmpty(this.text, "\r\n");
        if (lines == null) {
            return;
        }
        boolean inside = start == null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!inside) {
                inside = line.equals(start);
                continue;
            }
            if (end != null && line.equals(end)) {
                break;
            }
            int eq = line.indexOf('=');
            if (eq > 0) {
                this.values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
    }

    /** The raw value, or null for a missing key. */
    public final String getString(String key) {
        return (String) this.values.get(key);
    }

    public final int getInt(String key) {
        return UiUtil.parseIntSafe(getString(key));
    }

    /** The value split on ","; null for a missing key. */
    public final String[] getRow(String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        Vector parts = new Vector();
        int p = 0;
        for (int comma; (comma = value.indexOf(',', p)) != -1; p = comma + 1) {
            parts.addElement(value.substring(p, comma).trim());
        }
        parts.addElement(value.substring(p).trim());
        String[] row = new String[parts.size()];
        parts.copyInto(row);
        return row;
    }

    /** The value split on "," as ints; null for a missing key. */
    public final int[] getArray(String key) {
        String[] row = getRow(key);
        if (row == null) {
            return null;
        }
        int[] ints = new int[row.length];
        for (int i = 0; i < row.length; i++) {
            ints[i] = UiUtil.parseIntSafe(row[i]);
        }
        return ints;
    }

    public final void close() {
        this.values.clear();
        this.text = null;
    }
}
