package com.galvitor.fs.jni;

/**
 * What RowColDecoder reports while it walks one family of an encoded row.
 */
public interface RowColDecoderCallback {

    /** A column qualifier, at an absolute offset in the row buffer. */
    void foundField(int fieldOffset, int fieldLen);

    /** One version of the current column; isLast marks the column's last version. */
    void foundValue(int valueOffset, int valueLength, long version,
                    boolean isLast, int isDelete, int isDeleteExact);
}
