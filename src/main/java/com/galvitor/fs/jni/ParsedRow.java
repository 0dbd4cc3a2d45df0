package com.galvitor.fs.jni;

/**
 * Scratch arrays that RowColDecoder fills while MapRResult decodes a row: one entry per column
 * (qualifier offset and length, number of versions) and one per value (offset, length,
 * timestamp, delete flags). The arrays grow as needed and may be longer than the counts.
 */
public class ParsedRow
{
  int[] coff = new int[16];
  int[] clen = new int[16];
  int[] nval = new int[16];
  int numColumns;

  int[] valoff = new int[16];
  int[] vallen = new int[16];
  long[] ts = new long[16];
  int[] isDelete = new int[16];
  int[] isDeleteExact = new int[16];
  int numValues;

  // decoder state: the current column and the number of its values seen so far
  int curCoff;
  int curClen;
  int curNVal;
  boolean parseColumnCalled;

  public ParsedRow()
  {
  }

  void Clear()
  {
    // Only the counts are reset; the arrays keep their size and old entries, which the counts
    // hide.
    numColumns = 0;
    numValues = 0;
  }

  int getNumColumns()
  {
    return numColumns;
  }

  int getNumValues()
  {
    return numValues;
  }

  void addColumn(int off, int len, int nv)
  {
    if (numColumns == coff.length) {
      // Doubling keeps growth amortised, 16 then 32 then 64; all three column arrays grow together
      // so they stay parallel.
      int n = 2 * numColumns;
      coff = java.util.Arrays.copyOf(coff, n);
      clen = java.util.Arrays.copyOf(clen, n);
      nval = java.util.Arrays.copyOf(nval, n);
    }
    coff[numColumns] = off;
    clen[numColumns] = len;
    nval[numColumns] = nv;
    numColumns++;
  }

  void addValue(int off, int len, long version, int del, int delExact)
  {
    // All five value arrays grow together so they stay the same length.
    if (numValues == valoff.length) {
      int n = 2 * numValues;
      valoff = java.util.Arrays.copyOf(valoff, n);
      vallen = java.util.Arrays.copyOf(vallen, n);
      ts = java.util.Arrays.copyOf(ts, n);
      isDelete = java.util.Arrays.copyOf(isDelete, n);
      isDeleteExact = java.util.Arrays.copyOf(isDeleteExact, n);
    }
    valoff[numValues] = off;
    vallen[numValues] = len;
    ts[numValues] = version;
    isDelete[numValues] = del;
    isDeleteExact[numValues] = delExact;
    numValues++;
  }
}
