/*
 * Pulls named binary entries out of a packed resource and turns them into Images. openStream wraps
 * the bytes from UiUtil.readResource and returns null when none are found. readEntries fills a
 * grid shaped like the requested names. loadImages decodes each entry that was found into the
 * matching slot, and slots whose names were absent stay null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceReader {
    public static final DataInputStream openStream(String path) {
        byte[] data = null;
        return (data = UiUtil.readResource(path)) == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    // Archive layout: entry count, then per entry its name, data length and data; only the requested names are kept
    public static final byte[][][] readEntries(DataInputStream stream, String[][] names) {
        byte found = 0;
        int total = 0;

        try {
            // Each group row is sized to its names; slots never matched stay null.
            byte[][][] entries = new byte[names.length][][];

            for(int group = 0; group < names.length; ++group) {
                entries[group] = new byte[names[group].length][];
                total += names[group].length;
            }

            // The count is a signed byte, so a stored value above 127 reads as negative and no
            // entries are scanned.
            int entryCount = stream.readByte();
            boolean matched = false;

            for(int entry = 0; entry < entryCount; ++entry) {
                String entryName = stream.readUTF();
                found = 0;
                long length = stream.readLong();
                matched = false;

                for(int group = 0; group < names.length; ++group) {
                    for(int slot = 0; slot < names[group].length; ++slot) {
                        // The first slot whose name matches takes the data. A name requested twice
                        // fills only its first slot.
                        if (names[group][slot].equals(entryName)) {
                            entries[group][slot] = new byte[(int)length];
                            stream.read(entries[group][slot], 0, entries[group][slot].length);
                            matched = true;
                            found++;
                            break;
                        }
                    }

                    if (matched) {
                        break;
                    }
                }

                if (found >= total) {
                    break;
                }

                // Unrequested entries are skipped by their stored length, so the next readUTF
                // starts at the following entry's name.
                if (!matched) {
                    stream.skip(length);
                }
            }

            stream.close();
            return entries;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The finally block closes the stream again on every path, including after the
            // explicit close above.
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The image grid is allocated from names, not from the entries, so its shape matches the
     * request exactly.
     */
    public static final Image[][] loadImages(String[][] names, String path) {
        Image[][] images = new Image[names.length][];

        for(int group = 0; group < images.length; ++group) {
            images[group] = new Image[names[group].length];
        }

        byte[][][] entries = readEntries(openStream(path), names);

        for(int group = 0; group < entries.length; ++group) {
            if (entries[group] != null) {
                for(int slot = 0; slot < entries[group].length; ++slot) {
                    if (entries[group][slot] != null) {
                        images[group][slot] = Image.createImage(entries[group][slot], 0, entries[group][slot].length);
                    }
                }
            }
        }

        return images;
    }
}
