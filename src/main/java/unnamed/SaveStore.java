/*
 * Keeps a 200-byte save image in memory and mirrors it to record 1 of one RMS record store. The
 * constructor reads that record, or adds a zeroed one when the store is empty. Reads and writes
 * touch only the buffer, and nothing reaches storage until save is called. Fields are addressed by
 * packed int descriptors: the low 16 bits give a byte offset and bits 28-30 a byte width, with
 * multi-byte values stored little-endian. Storage errors are caught and ignored, leaving the
 * buffer as it was.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

// Manages save slots using RecordStore.
public final class SaveStore {

    /**
     * Stays 1: in RMS the first record added to an empty store gets ID 1.
     */
    private int recordId;
    private byte[] data;

    public SaveStore() {
        this.data = new byte[200];
        this.recordId = 1;
        this.load();
    }

    /**
     * Overwrites the whole record with the buffer. If the store cannot be opened, the method
     * returns without writing.
     */
    public final void save() {
        
        RecordStore rs = null;
        
        try {
            rs = RecordStore.openRecordStore("jokesango2_v4", true);
        } catch (Exception e) {
        }
        if (rs == null) {
            return;
        }
        
        try {
            rs.setRecord(this.recordId, this.data, 0,  // Offset
                    this.data.length); // Length
        } catch (Exception e) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Reads the save record, creating an empty one if the store has none.
    private void load() {
        
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("jokesango2_v4", true);
        } catch (Exception e) {
        }
        if (rs == null) {
            return;
        }
        
        try {
            if (rs.getNumRecords() == 0) {
                // Free old data
                this.data = null;
                this.data = new byte[200];
                
                // First run: the zeroed record added here becomes record 1, which later getRecord
                // and setRecord calls use.
                rs.addRecord(this.data, 0, 200);
            } else {
                // Free old data
                this.data = null;
                // The buffer takes on whatever length the stored record has.
                this.data = rs.getRecord(this.recordId);
            }
        } catch (Exception e) {
        }
        
        
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Bitfield layout: [width:3 at bit 28][size:12 at bit 16][offset:16]
    public static int extractSize(int bitfield) {
        return bitfield >> 16 & 0xfff;
    }

    private static int extractWidth(int bitfield) {
        return bitfield >> 28 & 7;
    }

    private static int extractOffset(int bitfield) {
        return bitfield & 0xffff;
    }

    public final byte readByte(int bitfield) {
        int offset = extractOffset(bitfield);
        
        // An offset past the buffer reads as 0 instead of throwing.
        if (offset < this.data.length) {
            return this.data[offset];
        }
         
        return 0;
    }

    public final int readValue(int bitfield, int index) {
        
        int result = 0;
        
        // Width of one value in bytes, stored little-endian
        int width = extractWidth(bitfield);
        // The element index steps by the width: width 2, offset 10 and index 3 give address 16.
        int address = extractOffset(bitfield) + index * width;
        
        if (address >= 200) {
            return 0;
        }
        
        for ( int pos = 0; address < 200 && pos < width; pos++, address++ ){
            // Masking turns a signed byte into 0..255, so byte -1 adds 255. Bytes 0x34 then 0x12
            // give 0x1234. Bytes at 200 or beyond are not read, which cuts the value short.
            result = result + ( ( this.data[address] + 256 & 0xFF ) << ( pos << 3 ) );
        }
        
        return result;
    }

    public final void writeByte(byte value, int bitfield) {
        
        int offset = extractOffset(bitfield);
        
        if (offset < 200) {
            this.data[offset] = value;
        }
    }

    public final void writeValue(int value, int bitfield, int index) {
        
        int width = extractWidth(bitfield);
        int offset = extractOffset(bitfield) + index * width;
        
        if (offset >= 200) {
            return;
        }
        
        // Writes the low byte first and shifts right by 8, so 0x1234 at width 2 stores 0x34 then
        // 0x12. Bits beyond the width are dropped.
        for ( int pos = 0; offset < 200 && pos < width;
              pos++, offset++) {
            this.data[offset] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }
}
