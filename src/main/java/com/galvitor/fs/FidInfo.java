/*
 * Holds a file id made of cid, cinum and uniq plus packed server addresses, and writes and reads
 * it in Hadoop variable-length encoding. Equality and hashing cover all four fields, comparing the
 * address arrays by content.
 */
package com.galvitor.fs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.WritableUtils;

public final class FidInfo {
	public int cid;
	public int cinum;
	public int uniq;
	
	public long[] ips = new long[0];
	String fidStr;
	
	/**
	 * Fields start at -1 and ips starts empty rather than null, so writeFields works on a fresh
	 * object.
	 */
	public FidInfo() {
		uniq = -1;
		cinum = -1;
		cid = -1;
	}

	public FidInfo(int cid, int cinum, int uniq, long[] ips) {
		this.cid = cid;
		this.cinum = cinum;
		this.uniq = uniq;
		// The array is cloned, so later changes by the caller do not reach this id.
		this.ips = ips.clone();
	}

	/**
	 * Writes cid, cinum, uniq, the array length and then each address; readFields must read them
	 * back in this exact order.
	 */
	public void writeFields(DataOutput out) throws IOException {	
		WritableUtils.writeVInt(out,cid);
		WritableUtils.writeVInt(out,cinum);
		WritableUtils.writeVInt(out,uniq);
		WritableUtils.writeVInt(out,ips.length);
		for(long l: ips)
			WritableUtils.writeVLong(out,l);
	}

	public void readFields(DataInput in) throws IOException {
		cid = WritableUtils.readVInt(in);
		cinum = WritableUtils.readVInt(in);
		uniq = WritableUtils.readVInt(in);
		// The array is sized from the stream, so a zero length gives an empty array.
		ips = new long[WritableUtils.readVInt(in)];
		for (int i=0; i<ips.length; i++)
			ips[i] = WritableUtils.readVLong(in);
		// Clears the cached string so getFidStr rebuilds it from the new fields.
		fidStr = null;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof FidInfo)) 
			return false;
		FidInfo otherFileId = (FidInfo) other;
		return ((otherFileId.cid == cid) &&
				(otherFileId.cinum == cinum) && (otherFileId.uniq == uniq) && Arrays.equals(otherFileId.ips, ips));
	}

	@Override
	public int hashCode() {
		return ((cid * 31 + cinum) * 31 + uniq) * 31 + Arrays.hashCode(ips);
	}

	@Override
	public String toString() {
		return this.getClass() + "[ fid: " + cid + "." + cinum + "." + uniq +
		", ipaddrs: " + Arrays.toString(ips) + " ]";
	}

	/**
	 * Cached on first call. readFields clears it; other changes to the fields afterwards do not.
	 */
	public String getFidStr() {
		if (fidStr == null) 
			fidStr = cid + "." + cinum + "." + uniq;
		return fidStr;
	}
}
