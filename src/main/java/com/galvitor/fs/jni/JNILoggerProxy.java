/*
 * Lets the native layer report errors, warnings and debug messages, and ask whether debug output
 * is wanted.
 */
package com.galvitor.fs.jni;

public abstract interface JNILoggerProxy
{
  public abstract void error(Object message);

  public abstract boolean isDebugEnabled();

  public abstract void debug(Object message);

  public abstract void warn(Object message);
}
