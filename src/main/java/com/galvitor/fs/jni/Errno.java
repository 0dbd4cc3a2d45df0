/*
 * Maps an errno from the native client, of either sign, to a message: small numbers index a fixed
 * table, a few larger ones are matched one by one, and any other number gets a generic text that
 * still shows it.
 */
package com.galvitor.fs.jni;

/**
 * Turns the errno numbers that the native client returns into readable text, as strerror does
 * on Linux.
 */
public class Errno
{
  /**
   * Indexed by the errno itself, so the entries must stay in order with no gaps from 0 to 40; a
   * new code above 40 belongs in the switch below unless every number up to it is also filled in.
   */
  private static final String[] messages = {
    "Success",                                  // 0
    "Operation not permitted",                  // 1 EPERM
    "No such file or directory",                // 2 ENOENT
    "No such process",                          // 3 ESRCH
    "Interrupted system call",                  // 4 EINTR
    "Input/output error",                       // 5 EIO
    "No such device or address",                // 6 ENXIO
    "Argument list too long",                   // 7 E2BIG
    "Exec format error",                        // 8 ENOEXEC
    "Bad file descriptor",                      // 9 EBADF
    "No child processes",                       // 10 ECHILD
    "Resource temporarily unavailable",         // 11 EAGAIN
    "Cannot allocate memory",                   // 12 ENOMEM
    "Permission denied",                        // 13 EACCES
    "Bad address",                              // 14 EFAULT
    "Block device required",                    // 15 ENOTBLK
    "Device or resource busy",                  // 16 EBUSY
    "File exists",                              // 17 EEXIST
    "Invalid cross-device link",                // 18 EXDEV
    "No such device",                           // 19 ENODEV
    "Not a directory",                          // 20 ENOTDIR
    "Is a directory",                           // 21 EISDIR
    "Invalid argument",                         // 22 EINVAL
    "Too many open files in system",            // 23 ENFILE
    "Too many open files",                      // 24 EMFILE
    "Inappropriate ioctl for device",           // 25 ENOTTY
    "Text file busy",                           // 26 ETXTBSY
    "File too large",                           // 27 EFBIG
    "No space left on device",                  // 28 ENOSPC
    "Illegal seek",                             // 29 ESPIPE
    "Read-only file system",                    // 30 EROFS
    "Too many links",                           // 31 EMLINK
    "Broken pipe",                              // 32 EPIPE
    "Numerical argument out of domain",         // 33 EDOM
    "Numerical result out of range",            // 34 ERANGE
    "Resource deadlock avoided",                // 35 EDEADLK
    "File name too long",                       // 36 ENAMETOOLONG
    "No locks available",                       // 37 ENOLCK
    "Function not implemented",                 // 38 ENOSYS
    "Directory not empty",                      // 39 ENOTEMPTY
    "Too many levels of symbolic links",        // 40 ELOOP
  };

  public static String toString(int errno)
  {
    // An errno may arrive negated, so the sign is dropped first: -2 and 2 both give "No such file
    // or directory".
    if (errno < 0) {
      errno = -errno;
    }
    // The table covers 0 through 40, since messages.length is 41; for example 13 gives "Permission
    // denied" and 0 gives "Success".
    if (errno < messages.length) {
      return messages[errno];
    }
    // Larger codes are matched singly, so -111 becomes 111 and gives "Connection refused", while a
    // number with no case, such as 50, falls to the default and gives "Unknown error 50".
    switch (errno) {
      case 61: return "No data available";
      case 95: return "Operation not supported";
      case 104: return "Connection reset by peer";
      case 110: return "Connection timed out";
      case 111: return "Connection refused";
      case 113: return "No route to host";
      case 116: return "Stale file handle";
      case 122: return "Disk quota exceeded";
      default: return "Unknown error " + errno;
    }
  }
}
