/*
 * Reads one table resource laid out as a header followed by packed records. The constructor reads
 * the header once: a field count, one type byte per field, a record count and one int offset per
 * record. Each call to getRecord reopens the resource, skips to that record and decodes each field
 * by its type into the flat arrays of a DataRecord. After loadAll has decoded every record into
 * cache, getRecord serves records from cache and no longer reads the resource.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reader for a binary table resource made of typed records.
 */
public class DataFile {
    private int recordCount;
    private int[] recordOffsets;
    private String resourcePath;
    private int dataStart;
    private byte fieldCount;
    private byte[] fieldTypes;
    private boolean loaded = false;
    private Vector cache = new Vector();

    public DataFile(String path) {
        this.resourcePath = path;
        DataInputStream reader = null;

        try {
            reader = new DataInputStream(this.getClass().getResourceAsStream(path));
            fieldCount = reader.readByte();
            fieldTypes = new byte[this.fieldCount];

            for (int index = 0; index < this.fieldCount; ++index) {
                fieldTypes[index] = reader.readByte();
            }

            recordCount = reader.readInt();
            recordOffsets = new int[recordCount];

            for (int index = 0; index < this.recordCount; ++index) {
                this.recordOffsets[index] = reader.readInt();
            }

            // Header size is 1 count byte, fieldCount type bytes, a 4-byte record count and 4
            // bytes per offset. For example, 3 fields and 10 records give 1 + 3 + 4 + 40 = 48, so
            // the offsets count from the first byte after the header.
            dataStart = (fieldCount + 5) + (4 * recordCount);
        } catch (Exception exception) {
            // On a read failure the error is printed and the object keeps whatever was read; any
            // count not yet read stays 0.
            exception.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception exception) {
            }

        }
    }

    /**
     * Cache positions match record indices because every record is decoded in index order while
     * loaded is still false.
     */
    public void loadAll() {
        for (int index = 0; index < recordCount; ++index) {
            DataRecord record = this.getRecord(index);
            cache.addElement(record);
        }

        loaded = true;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public DataRecord getRecord(int recordIndex) {
        if (loaded) {
            return (DataRecord) cache.elementAt(recordIndex);
        }
        DataRecord record = new DataRecord();
        record.recordIndex = recordIndex;
        Vector entryIndexes = new Vector();
        Vector stringValues = new Vector();
        Vector indexValues = new Vector();
        Vector offsetValues = new Vector();
        Vector numericValues = new Vector();

        try {
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(this.resourcePath));
            // A new stream is opened per record and skipped past the header and the earlier
            // records' bytes.
            stream.skipBytes(dataStart + recordOffsets[recordIndex]);

            for (int index = 0; index < fieldCount; ++index) {
                byte type = fieldTypes[index];

                // Types 1 and 4 store their int directly in entryIndex. The other types store a
                // position into one of the side arrays.
                if(type==1) {
                    entryIndexes.addElement(new Integer(stream.readInt()));
                }
                if (type == 2) {
                    int stringIndex = stringValues.size();
                    entryIndexes.addElement(new Integer(stringIndex));
                    stringValues.addElement(stream.readUTF());
                }
                // Type 3 appends the pair (first string index, string count) to indexes and
                // records where that pair starts. For example, field types 2, 3, 1 reading "a",
                // then 2 strings "b" and "c", then 7 give strings [a, b, c], indexes [1, 2] and
                // entryIndex [0, 0, 7].
                if (type == 3) {
                    int currentIndexCount = indexValues.size();
                    entryIndexes.addElement(new Integer(currentIndexCount));

                    int indexCount = stream.readInt();

                    int targetStringIndex = stringValues.size();
                    indexValues.addElement(new Integer(targetStringIndex));
                    indexValues.addElement(new Integer(indexCount));

                    for (int j = 0; j < indexCount; ++j) {
                        stringValues.addElement(stream.readUTF());
                    }
                }
                if (type == 4) {
                    entryIndexes.addElement(new Integer(stream.readInt()));
                }

                // Type 5 works like type 3 but with ints: offsets gets the pair (first position in
                // values, count) and values gets the ints.
                if (type == 5) {
                    int startOffset = offsetValues.size();
                    entryIndexes.addElement(new Integer(startOffset));
                    int numValues = stream.readInt();
                    int startValue = numericValues.size();
                    offsetValues.addElement(new Integer(startValue));
                    offsetValues.addElement(new Integer(numValues));

                    for (int j = 0; j < numValues; ++j) {
                        numericValues.addElement(new Integer(stream.readInt()));
                    }
                }
            }

            stream.close();
        } catch (IOException exception) {
        }
        // An IOException stops decoding silently, so the arrays hold only the fields read before
        // it. A type byte outside 1 to 5 reads nothing and adds no entry.
        record.entryIndex = this.toIntArray(entryIndexes);
        record.indexes = this.toIntArray(indexValues);
        record.strings = this.toStringArray(stringValues);
        record.offsets = this.toIntArray(offsetValues);
        record.values = this.toIntArray(numericValues);
        return record;
    }

    private int[] toIntArray(Vector vector) {
        int[] array = new int[vector.size()];

        for (int index = 0; index < array.length; ++index) {
            array[index] = ((Integer) vector.elementAt(index)).intValue();
        }

        return array;
    }

    private String[] toStringArray(Vector vector) {
        String[] array = new String[vector.size()];

        for (int index = 0; index < array.length; ++index) {
            array[index] = (String) vector.elementAt(index);
        }

        return array;
    }
}
