/*
 * Stores byte arrays in MIDP RecordStores: store "record1" holds general data, with record 2 used
 * for the save-slot name list, and store "game11" holds one record per game slot at index + 1.
 * writeRecord and readRecord open the store on each call and close it again. Exceptions are caught
 * and printed, and reads then give null. Missing earlier record ids are filled with one-byte
 * placeholders on write, and any one-byte record reads as null.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
    private static final void writeRecord(byte[] data, String storeName, int recordId) {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(storeName, true);
            // RMS record ids start at 1, so gaps are filled first; on an empty store with recordId
            // 3, placeholders become records 1 and 2 and the data is added after them.
            if (rms.getNumRecords() < recordId) {
                for (int i = 1; i < recordId; i++) {
                    byte[] tmp = null;
                    try {
                        tmp = rms.getRecord(i);
                    } catch (Exception e) {
                    }
                    if (tmp == null) {
                        rms.addRecord(new byte[]{0}, 0, 1);
                    }
                }
                rms.addRecord(data, 0, data.length);
            } else {
                // An existing record is overwritten in place.
                rms.setRecord(recordId, data, 0, data.length);
            }

            rms.closeRecordStore();
            rms = null;
        } catch (Exception e) {
            // The store is closed and the error printed; nothing is rethrown.
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    private static final byte[] readRecord(String storeName, int recordId) {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore(storeName, true);
            if (RecordStore.listRecordStores() == null && rms.getNumRecords() < recordId) {

                return null;
            }
            byte[] data = null;
            try {
                data = rms.getRecord(recordId);
            } catch (Exception e) {
            }
            rms.closeRecordStore();
            if (data == null) {
                return null;
            }
            // One-byte records are the placeholders written by writeRecord and read as absent, as
            // does any real one-byte data.
            if (data.length == 1) {
                data = null;
                return null;
            }
            return data;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return null;
    }

    public static final void saveData(byte[] backUpData, int index) {
        try {
            writeRecord(backUpData, "record1", index);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final byte[] loadData(int index) {
        try {
            return readRecord("record1", index);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final String[] loadSaveNames() {
        // Names live in record 2 of "record1"; without it three "没有存档" (no save) entries are
        // returned.
        byte[] data = SaveStore.loadData(2);
        String[] names = null;
        if (data == null) {
            names = new String[3];
            for (int i = 0; i < names.length; i++) {
                names[i] = "没有存档";
            }
        } else {
            names = DataStreams.readStrings(data);
        }
        return names;
    }

    public static final void saveSaveNames(String[] saveNames) {
        SaveStore.saveData(DataStreams.writeStrings(saveNames), 2);
    }

    public static final void saveGame(byte[] data, int gameIndex) {
        try {
            // Slot 0 maps to record 1 since RMS ids start at 1.
            writeRecord(data, "game11", gameIndex + 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final byte[] loadGame(int index) {
        try {
            return readRecord("game11", index + 1);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
