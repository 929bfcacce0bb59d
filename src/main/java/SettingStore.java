/*
 * Persists a Vector of Strings in the RMS record store named at construction, one UTF-8 record per
 * element. save deletes the whole store and rewrites it in Vector order, so record IDs restart at
 * 1; load walks IDs from 1 upward to rebuild the same order. Both methods are synchronized on the
 * instance, and each opens and closes the store within the call.
 */
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/*
 * Keeps a Vector of strings in a record store, one record each, in order.
 */
final class SettingStore {

    private String name;

    // The second argument is null at every caller
    public SettingStore(String name, Object unused) {
        this.name = name;
    }

    public synchronized Vector load() {
        Vector list = new Vector();
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            int nextId = store.getNextRecordID();
            // IDs run from 1 to getNextRecordID() - 1; an ID with no record throws
            // InvalidRecordIDException and is skipped, so gaps shorten the list rather than
            // leaving holes.
            for (int id = 1; id < nextId; id++) {
                try {
                    byte[] data = store.getRecord(id);
                    // A record written from an empty string can come back as null, which is read
                    // back as "".
                    list.addElement(data == null ? "" : new String(data, "UTF-8"));
                } catch (InvalidRecordIDException e) {
                }
            }
        } catch (Exception e) {
            // On failure the list holds whatever was read before it, possibly nothing.
            System.out.println("Unable to load " + name + " " + e);
        }
        close(store);
        return list;
    }

    public synchronized void save(Vector list) {
        RecordStore store = null;
        try {
            // Deleting first makes the new store number its records from 1, so element i becomes
            // record i + 1; a store that does not exist yet throws here and is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
        try {
            store = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < list.size(); i++) {
                // Each element must be a String; a failed cast or write stops the loop, and the
                // records already added stay saved.
                byte[] data = ((String) list.elementAt(i)).getBytes("UTF-8");
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            System.out.println("Unable to save " + name + " " + e);
        }
        close(store);
    }

    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }
    }
}
