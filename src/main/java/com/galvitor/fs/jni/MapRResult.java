/*
 * Holds one table row from a native read and unpacks its raw cell buffer into per-column and
 * per-value arrays. The JNI side sets bufBytes and bufSize; DecodeByteBuf also reads cfIds and
 * familyOffsets, which nothing in this class assigns, so they must be set before it runs. It
 * decodes each family's slice of bufBytes with a RowColDecoder whose callback records columns and
 * values into a ParsedRow, then copies those arrays into the public fields. The getters just
 * return fields, so decoded arrays exist only after DecodeByteBuf has run on a non-empty,
 * non-delete row.
 */
package com.galvitor.fs.jni;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MapRResult
{
  private ByteBuffer bbuf = null;
  public byte[] bufBytes = null; //Set by JNI. DO NOT CHANGE.
  public int bufSize = 0;  //Set by JNI. DO NOT CHANGE.

  public int keyLength;
  public boolean isDelete;

  public int[] familyOffsets;

  public int[] columnOffsets = null;
  public int[] columnLengths;
  public long[] timestamps;
  public int[] valueOffsets;
  public int[] valueLengths;
  public int[] isColDelete;
  public int[] isColDeleteExact;

  public int[] cfIds;
  public int[] cellsPerFamily;
  public int[] versions;

  public MapRResult()
  {
    this.keyLength = 0;
    this.isDelete = false;
    this.columnLengths = null;
    this.timestamps = null;
    this.valueOffsets = null;
    this.valueLengths = null;
    this.isColDelete = null;
    this.isColDeleteExact = null;
    this.cfIds = null;
    this.cellsPerFamily = null;
    this.versions = null;
  }

  public void DecodeByteBuf(ParsedRow prow) throws IOException {
    // An empty row (bufSize 0) or a deleted row returns at once, leaving every array as it was.
    if((isEmpty()) || (isDelete))
    {
      return;
    }

    // wrap shares bufBytes without copying, and its limit is the array length rather than bufSize,
    // so the last family below runs to the end of the array.
    bbuf = ByteBuffer.wrap(bufBytes);

    // Cleared first because the column and value counts read afterwards are taken as totals for
    // this row alone.
    prow.Clear();

    MapRResultDecoderCallback cbs = new MapRResultDecoderCallback(prow);
    RowColDecoder dec = new RowColDecoder(cbs);

    int nfamilies = cfIds.length;

    if(nfamilies == 0)
      throw new IOException("Number of familes for non-empty Result is 0");

    cellsPerFamily = new int[nfamilies];

    // Family f spans familyOffsets[f] up to familyOffsets[f+1], and the last family runs to the
    // buffer limit: with offsets {0, 40} in a 100-byte array, family 0 decodes bytes 0 to 40 and
    // family 1 bytes 40 to 100.
    for(int f=0 , lastNumCols=0; f<nfamilies; ++f)
    {
      // Reset per family so a family whose values arrive with no field before them records its
      // column as offset 0, length 0.
      prow.parseColumnCalled = false;

      if(f!=(nfamilies-1))
      {
        dec.Decode(bbuf, familyOffsets[f], familyOffsets[f+1]);
      }
      else
      {
        dec.Decode(bbuf, familyOffsets[f], bbuf.limit());
      }

      // Columns per family are the growth in the running total: 3 columns after family 0 and 5
      // after family 1 give cellsPerFamily {3, 2}.
      cellsPerFamily[f] = prow.getNumColumns()-lastNumCols;
      lastNumCols = prow.getNumColumns();
    }

    int numCols = prow.getNumColumns();
    int numVals = prow.getNumValues();

    // Fresh arrays sized to the counts; arraycopy takes only that many leading entries from the
    // ParsedRow arrays.
    columnOffsets = new int[numCols];
    columnLengths = new int[numCols];
    versions = new int[numCols];

    System.arraycopy(prow.coff, 0, columnOffsets, 0, numCols);
    System.arraycopy(prow.clen, 0, columnLengths, 0, numCols);
    System.arraycopy(prow.nval, 0, versions, 0, numCols);

    valueOffsets = new int[numVals];
    valueLengths = new int[numVals];
    timestamps = new long[numVals];
    isColDelete = new int[numVals];
    isColDeleteExact = new int[numVals];

    System.arraycopy(prow.valoff, 0, valueOffsets, 0, numVals);
    System.arraycopy(prow.vallen, 0, valueLengths, 0, numVals);
    System.arraycopy(prow.ts, 0, timestamps, 0, numVals);
    System.arraycopy(prow.isDelete, 0, isColDelete, 0, numVals);
    System.arraycopy(prow.isDeleteExact, 0, isColDeleteExact, 0, numVals);
  }

  public int getBufSize()
  {
    return bufSize;
  }

  public int getKeyLength()
  {
    return keyLength;
  }

  public boolean getIsDelete()
  {
    return isDelete;
  }

  public int[] getColumnOffsets()
  {
    return columnOffsets;
  }

  public int[] getColumnLengths()
  {
    return columnLengths;
  }

  public int[] getValueOffsets()
  {
    return valueOffsets;
  }

  public int[] getValueLengths()
  {
    return valueLengths;
  }

  public int[] getIsColDelete()
  {
    return isColDelete;
  }

  public int[] getIsColDeleteExact()
  {
    return isColDeleteExact;
  }

  public long[] getTimeStamps()
  {
    return timestamps;
  }

  public int[] getCfids()
  {
    return cfIds;
  }

  public int[] getCellsPerFamily()
  {
    return cellsPerFamily;
  }

  public int[] versions()
  {
    return versions;
  }

  /**
   * Only bufSize is consulted; bufBytes is not checked.
   */
  public boolean isEmpty()
  {
    if(this.bufSize == 0)
    {
     return true;
    }
    else
     return false;
  }

  /**
   * Builds columns from the decoder's events: foundField stores a pending column and zeroes its
   * value count, each foundValue adds a value and bumps the count, and the value flagged isLast
   * closes the column. A field followed by three values, the third marked last, yields
   * addColumn(offset, length, 3).
   */
  private class MapRResultDecoderCallback implements RowColDecoderCallback {
        private ParsedRow prow;
        public MapRResultDecoderCallback(ParsedRow prow) {
            this.prow = prow;
        }

        @Override
        public void foundField(int fieldOffset,
                               int fieldLen) {

            this.prow.curCoff = fieldOffset;
            this.prow.curClen = fieldLen;
            this.prow.curNVal = 0;
            this.prow.parseColumnCalled = true;
        }

        @Override
        public void foundValue(int valueOffset,
                               int valueLength,
                               long version, boolean isLast, int isDelete, int isDeleteExact) {
            this.prow.addValue(valueOffset,
                               valueLength,
                               version,
                               isDelete,
                               isDeleteExact);
            this.prow.curNVal++;
            if (isLast) {
              if (this.prow.parseColumnCalled)
                this.prow.addColumn(this.prow.curCoff,
                                    this.prow.curClen,
                                    this.prow.curNVal);
              else
                this.prow.addColumn(0, 0, this.prow.curNVal);
            }
        }
    }
}
