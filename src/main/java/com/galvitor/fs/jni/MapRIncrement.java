package com.galvitor.fs.jni;

/**
 * Counter increments on one row, handed to the native increment call.
 */
public class MapRIncrement
{
}
