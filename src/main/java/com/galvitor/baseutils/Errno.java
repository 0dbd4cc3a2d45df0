package com.galvitor.baseutils;

/**
 * Readable text for an errno number; the same table as the native client's errors.
 */
public class Errno extends com.galvitor.fs.jni.Errno {
}
