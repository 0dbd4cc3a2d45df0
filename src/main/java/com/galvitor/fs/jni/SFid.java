package com.galvitor.fs.jni;

/**
 * Scratch area of one reader for the native read calls; only native code reads or fills it.
 */
public class SFid
{
}
