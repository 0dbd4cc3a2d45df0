package com.galvitor.fs.jni;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Walks the cells of one column family in an encoded row. The family is a little-endian
 * sequence of records, each starting with a tag byte:
 * <ul>
 * <li>FIELD (1): a 2-byte length and the column qualifier; the values that follow belong to it.
 * <li>a value: the value type (ValType ordinal + 2) in the low 7 bits and, in the high bit, the
 * flag that marks the column's last version; then the 8-byte version (timestamp); then, for the
 * binary types, a 1, 2 or 4-byte length and the data, and for a map, a 4-byte length and the
 * data. Deletes and base timestamps carry no data.
 * </ul>
 * Offsets are absolute positions in the buffer; a value's data offset and length include its
 * length prefix.
 */
public class RowColParser {

    /**
     * kInit until the first record; each call of RowColParserNext then sets one of the other
     * three.
     */
    public enum State { kInit, kFoundField, kFoundValue, kFinished }

    public enum ValType {
        kRowColDeleteAll, kRowColDeleteExact, kRowColBinary8, kRowColBinary16,
        kRowColBinary32, kRowColBaseTS, kRowColMap
    }

    public static final int FIELD_TAG = 1;
    public static final int LAST_FLAG = 0x80;

    private ByteBuffer buf;
    private int end;
    private State state = State.kInit;
    private ValType valType;
    private int fieldOffset;
    private int fieldLen;
    private int dataOffset;
    private int dataLen;
    private long version;
    private boolean isLast;

    public RowColParser() {
    }

    /** Parses from the buffer's position up to endOffset. */
    public void Init(ByteBuffer buf, int endOffset) {
        // Init does not move the position; parsing starts wherever the caller left it.
        this.buf = buf;
        this.end = endOffset;
        this.state = State.kInit;
    }

    public void RowColParserNext() throws IOException {
        int pos = buf.position();
        // At or past end the state stays kFinished until Init is called again.
        if (pos >= end) {
            state = State.kFinished;
            return;
        }
        // Reads use absolute gets; the position only moves once a whole record has been checked
        // against end.
        int tag = buf.get(pos) & 0xff;
        pos++;
        if (tag == FIELD_TAG) {
            need(pos, 2);
            // The buffer's byte order must be little-endian, set by the caller; the mask reads the
            // length as unsigned, 0 to 65535.
            fieldLen = buf.getShort(pos) & 0xffff;
            fieldOffset = pos + 2;
            need(fieldOffset, fieldLen);
            buf.position(fieldOffset + fieldLen);
            state = State.kFoundField;
            return;
        }
        // Example: tag 0x84 is the last version of a Binary8 value: 0x84 without the flag is 4,
        // minus 2 is ordinal 2.
        int type = (tag & ~LAST_FLAG) - 2;
        // Tags 0, 0x80 and 0x81 give a negative type and are rejected, as is any type past
        // kRowColMap.
        if (type < 0 || type >= ValType.values().length) {
            throw new IOException("Unrecognised data type");
        }
        valType = ValType.values()[type];
        isLast = (tag & LAST_FLAG) != 0;
        need(pos, 8);
        version = buf.getLong(pos);
        pos += 8;
        // dataOffset points at the length prefix, and dataLen counts it.
        dataOffset = pos;
        switch (valType) {
        case kRowColBinary8:
            need(pos, 1);
            // Example: a length byte of 5 gives dataLen 6.
            dataLen = 1 + (buf.get(pos) & 0xff);
            break;
        case kRowColBinary16:
            need(pos, 2);
            dataLen = 2 + (buf.getShort(pos) & 0xffff);
            break;
        case kRowColBinary32:
        case kRowColMap:
            need(pos, 4);
            dataLen = 4 + buf.getInt(pos);
            break;
        default:
            dataLen = 0;
            break;
        }
        // Checked before the position moves, so a truncated record leaves the position at its tag.
        need(pos, dataLen);
        buf.position(pos + dataLen);
        state = State.kFoundValue;
    }

    /** Fails when len bytes from pos run past the end. */
    private void need(int pos, int len) throws IOException {
        // A negative len is rejected along with one that runs past end.
        if (len < 0 || pos + len > end) {
            throw new IOException("Truncated rowcol buffer");
        }
    }

    public State getState() { return state; }

    public ValType getValType() { return valType; }

    public int getFieldOffset() { return fieldOffset; }

    public int getFieldLen() { return fieldLen; }

    public int getDataOffset() { return dataOffset; }

    public int getDataLen() { return dataLen; }

    public long getVersion() { return version; }

    public boolean getIsLast() { return isLast; }
}
