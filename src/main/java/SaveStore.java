/*
 * Saves and loads byte arrays in one named RMS record store, opening it on each call and closing
 * it before returning. Both methods use the same recordStore field and treat recordIndex as an RMS
 * record id, which starts at 1. save appends when the index exceeds the record count and otherwise
 * overwrites the matching record. load returns the matching record or null.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveStore {
    private RecordStore recordStore;
    String storeName;

    public SaveStore(String recordStoreID) {
        storeName = recordStoreID;
    }

    /**
     * Returns false when the store cannot be opened or the record cannot be written.
     */
    public boolean save(int recordIndex, byte[] data) {
        // Starts true; only a failed write clears it, and a failed close leaves it unchanged.
        boolean saved = true;
        try {
            recordStore = RecordStore.openRecordStore(storeName, true);
        } catch (RecordStoreException e) {
            recordStore = null;
        }

        if (recordStore == null) {
            return false;
        }

        try {
            int count = recordStore.getNumRecords();

            // addRecord lets the store choose the new id, which need not equal recordIndex.
            if (recordIndex > count) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                    if (i == recordIndex) {
                        recordStore.setRecord(i, data, 0, data.length);
                    }
                }
            }
        } catch (RecordStoreException e) {
            saved = false;
        }

        // The close runs whatever the write did; a close error is printed, not returned.
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException error) {
            error.printStackTrace();
        }

        return saved;
    }

    public byte[] load(int recordIndex) {
        boolean found = false;

        try {
            // Opened without create, so a missing store throws and load returns null.
            recordStore = RecordStore.openRecordStore(storeName, false);
        } catch (RecordStoreException e) {
        }

        if (recordStore == null) {
            return null;
        }

        byte[] record = null;
        try {
            for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                if (i == recordIndex) {
                    record = recordStore.getRecord(i);
                    found = true;
                }
            }
        } catch (RecordStoreException e) {
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (RecordStoreException error) {
            error.printStackTrace();
        }

        if (found) {
            return record;
        }

        return null;
    }
}
