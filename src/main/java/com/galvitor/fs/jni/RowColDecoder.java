/*
 * Walks a little-endian byte range of a row buffer with a RowColParser and reports each column
 * field through foundField and each value through foundValue of the callback given at
 * construction. Every Decode call makes its own parser, so calls share no parser state.
 */
package com.galvitor.fs.jni;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RowColDecoder {

    private RowColDecoderCallback cbs;

    RowColDecoder(RowColDecoderCallback cbs) {
        this.cbs = cbs;
    }

    public void Decode(ByteBuffer buf, int startOffset, int endOffset)
            throws IOException {

        // Rejects a null or empty buffer, a start at or past the limit, or an end past it: with
        // limit 100, start 100 fails while end 100 is accepted.
        if (buf == null ||
            buf.limit() == 0 ||
            buf.limit() <= startOffset ||
            buf.limit() < endOffset) {
            throw new IOException("Invalid rowcol buffer");
        }

        RowColParser parser = new RowColParser();

        // Changes the caller's buffer order and position as a side effect.
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(startOffset);
        parser.Init(buf, endOffset);

        for (;;) {
            parser.RowColParserNext();
            switch (parser.getState()) {
            case kInit:
                throw new IOException("Invalid Parser State");
            case kFoundField:
                cbs.foundField(parser.getFieldOffset(), parser.getFieldLen());
                break;
            case kFinished:
                return;
            case kFoundValue:
                switch (parser.getValType()) {
                // Delete markers carry no data, so offset and length are 0 and only the isDelete
                // or isDeleteExact flag is 1.
                case kRowColDeleteAll:
                    cbs.foundValue(0, 0, parser.getVersion(), parser.getIsLast(), 1, 0);
                    break;
                case kRowColDeleteExact:
                    cbs.foundValue(0, 0, parser.getVersion(), parser.getIsLast(), 0, 1);
                    break;
                // Drops the first byte of the data: dataOffset 20 with dataLen 6 reports a value
                // at 21 of 5 bytes; the 16- and 32-bit cases below drop 2 and 4 bytes the same
                // way.
                case kRowColBinary8:
                    cbs.foundValue(parser.getDataOffset() + 1,
                                   parser.getDataLen() - 1,
                                   parser.getVersion(),
                                   parser.getIsLast(), 0, 0);
                    break;
                case kRowColBinary16:
                    cbs.foundValue(parser.getDataOffset() + 2,
                                   parser.getDataLen() - 2,
                                   parser.getVersion(),
                                   parser.getIsLast(), 0, 0);
                    break;
                case kRowColBinary32:
                   cbs.foundValue(parser.getDataOffset() + 4,
                                   parser.getDataLen() - 4,
                                   parser.getVersion(),
                                   parser.getIsLast(), 0, 0);
                    break;
                // Base timestamp and map entries produce no callback.
                case kRowColBaseTS:
                    break;
                case kRowColMap:
                    break;
                default:
                    throw new IOException("Unrecognised data type");
                }
                break;
            default:
                break;
            }
        }
    }
}
