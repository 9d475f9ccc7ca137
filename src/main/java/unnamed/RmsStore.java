package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * One record store holding one record per key. Each record starts with its key as UTF, then the
 * bytes written under it. Output is kept in memory until close(key) writes the record.
 */
public class RmsStore {
    private RecordStore store;
    private String storeName;
    private String outputKey;
    private ByteArrayOutputStream output;

    public void open(String name) throws Exception {
        this.store = RecordStore.openRecordStore(name, true);
        this.storeName = name;
    }

    /**
     * Callers always pass false for append: the record under key is replaced on close(key).
     */
    public DataOutputStream openOutput(String key, boolean append) throws Exception {
        this.outputKey = key;
        this.output = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(this.output);
        out.writeUTF(key);
        return out;
    }

    /**
     * A key with no record throws, so callers read nothing.
     */
    public DataInputStream openInput(String key) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.store.getRecord(find(key))));
        in.readUTF();
        return in;
    }

    /**
     * The output key writes its record; the store name closes the store.
     */
    public void close(String name) throws Exception {
        if (name.equals(this.outputKey)) {
            byte[] data = this.output.toByteArray();
            int id = find(name);
            if (id == 0) {
                this.store.addRecord(data, 0, data.length);
            } else {
                this.store.setRecord(id, data, 0, data.length);
            }
            this.outputKey = null;
        } else if (name.equals(this.storeName)) {
            this.store.closeRecordStore();
        }
    }

    /**
     * The id of the record under key, or 0 (no record has id 0).
     */
    private int find(String key) throws Exception {
        RecordEnumeration records = this.store.enumerateRecords(null, null, false);
        while (records.hasNextElement()) {
            int id = records.nextRecordId();
            if (new DataInputStream(new ByteArrayInputStream(this.store.getRecord(id))).readUTF().equals(key)) {
                return id;
            }
        }
        return 0;
    }
}
