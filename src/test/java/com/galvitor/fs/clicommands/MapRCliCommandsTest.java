/*
 * Runs the mfs command class through ToolRunner as its main would, and compares exit codes and
 * printed text with expectations. connect builds one tree under a fresh base: directory d with a
 * 5-byte file f and a 150000-byte file big written with different chunk sizes, an empty file e, a
 * symlink l, a mounted volume v holding one file, and a table t. run captures stdout and stderr.
 * plain then replaces the host name, owner and group, base path, date-times and fids with tokens,
 * so expected output can be written literally. Tests that make new paths put them in siblings
 * named base plus a suffix.
 */
package com.galvitor.fs.clicommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.ToolRunner;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galvitor.fs.MapRFileSystem;

/** The mfs program on the stand-in cluster: files, a directory, a symlink, a volume and a table. */
public class MapRCliCommandsTest {
  static MapRFileSystem fs;
  static String base, owner, host, out, err;

  @BeforeClass
  public static void connect() throws Exception {
    Configuration conf = new Configuration();
    conf.set("fs.maprfs.impl", MapRFileSystem.class.getName());
    fs = (MapRFileSystem) FileSystem.get(URI.create("maprfs:///"), conf);
    base = "/cli-" + System.nanoTime();
    fs.mkdirs(new Path(base + "/d"));
    // With a 65536-byte chunk size, big spans 65536 + 65536 + 18928 bytes, the three chunk lines
    // that -lss prints.
    write(base + "/d/f", 5, 268435456);
    write(base + "/d/big", 150000, 65536);
    fs.create(new Path(base + "/e")).close();
    // The target d/f is relative, so it resolves from base, the link's directory; -Lsr on l lands
    // on B/d/f.
    fs.createSymlink(new Path("d/f"), new Path(base + "/l"), false);
    // base.substring(5) drops "/cli-", so the volume name is v followed by the nanoTime digits.
    // plain never replaces it, and the -ls expectation spells it out in full.
    fs.mountVolume(null, "v" + base.substring(5), base + "/v", System.getProperty("user.name"));
    fs.create(new Path(base + "/v/inside")).close();
    fs.createTable(new Path(base + "/t"), new byte[][] { "m".getBytes() }, false);
    FileStatus st = fs.getFileStatus(new Path(base));
    // The spaces on both sides confine the replacement to the owner and group column pair.
    owner = " " + st.getOwner() + " " + st.getGroup() + " ";
    host = InetAddress.getLocalHost().getHostName();
  }

  static void write(String p, int size, long chunk) throws IOException {
    try (FSDataOutputStream o = fs.create(new Path(p), true, 4096, (short) 3, chunk)) {
      o.write(new byte[size]);
    }
  }

  /** Runs mfs as its main does; out and err get what it printed, dates, hosts and fids made plain. */
  static int run(String... args) throws Exception {
    // Four generic -D options come first so ToolRunner's parser sets the scheme mapping and
    // default file system. The command's own arguments start at index 4, so run("-ls", base)
    // yields six entries.
    String[] argv = new String[args.length + 4];
    argv[0] = argv[2] = "-D";
    argv[1] = "fs.maprfs.impl=" + MapRFileSystem.class.getName();
    argv[3] = "fs.defaultFS=maprfs:///";
    System.arraycopy(args, 0, argv, 4, args.length);
    ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
    PrintStream so = System.out, se = System.err;
    System.setOut(new PrintStream(o, true));
    System.setErr(new PrintStream(e, true));
    try {
      return ToolRunner.run(new MapRCliCommands(), argv);
    } finally {
      System.setOut(so);
      System.setErr(se);
      out = plain(o.toString());
      err = plain(e.toString());
    }
  }

  /** What -lsd prints for p. */
  static String listed(String p) throws Exception {
    run("-lsd", p);
    return out;
  }

  /**
   * Base is replaced before the date and fid patterns. The fid pattern matches any three
   * dot-separated numbers.
   */
  static String plain(String s) {
    return s.replace(host, "H").replace(owner, " U ").replace(base, "B")
        .replaceAll("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d", "DATE").replaceAll("\\d+\\.\\d+\\.\\d+", "FID");
  }

  @Test
  public void ls() throws Exception {
    assertEquals(0, run("-ls", base));
    assertEquals("Found 5 items\n"
        + "drwxr-xr-xUU   - U          0 DATE  268435456 B/d\n\t       p FID  H H:5660 \n"
        + "-rwxr-xr-xUU   3 U          0 DATE  268435456 B/e\n\t       p FID  H H:5660 \n"
        + "lrwxrwxrwxUU   3 U          0 DATE  268435456 B/l -> d/f\n\t       p FID  H H:5660 \n"
        + "trwxr-xr-xUU   3 U          0 DATE  268435456 B/t\n\t       p FID  H H:5660 \n"
        + "\t       r FID  H:5660 \n\t       r FID  H:5660 \n"
        + "vrwxr-xr-xUU   - U          0 DATE  268435456 B/v\n"
        + "\t       p v" + base.substring(5) + " default FID -> FID  H H:5660 \n", out);
    // A missing first path makes the run return -1 even though the later path exists, with the
    // error on stderr.
    assertEquals("a later path that exists", -1, run("-ls", base + "/nope", base + "/e"));
    assertEquals("ls: Cannot access B/nope: No such file or directory.\n", err);
  }

  @Test
  public void lsr() throws Exception {
    assertEquals(0, run("-lsr", base));
    // -lsr prints no Found header, and it descends into both d and the volume v.
    assertFalse(out.startsWith("Found"));
    assertTrue(out, out.contains(" B/d/big\n") && out.contains(" B/v\n") && out.contains(" B/v/inside\n"));
  }

  @Test
  public void lsrv() throws Exception {
    assertEquals(0, run("-lsrv", base));
    // -lsrv lists v itself but not inside, the file within it.
    assertTrue(out, out.contains(" B/d/big\n") && out.contains(" B/v\n") && !out.contains("B/v/inside"));
  }

  @Test
  public void lsrFollowsSymlinks() throws Exception {
    assertEquals(0, run("-Lsr", base + "/l"));
    assertTrue(out, out.startsWith("-rw-r--r--UU   3 U          5 DATE  268435456 B/d/f\n"));
    // The link points at itself. -Lsr still exits 0 and prints the loop error on stdout.
    fs.createSymlink(new Path(base + "-loop"), new Path(base + "-loop"), false);
    assertEquals(0, run("-Lsr", base + "-loop"));
    assertEquals("Cannot access maprfs:B-loop: Too many levels of symbolic links\n", out);
  }

  @Test
  public void lsd() throws Exception {
    assertEquals(0, run("-lsd", base + "/d"));
    assertEquals("Found 1 items\ndrwxr-xr-xUU   - U          0 DATE  268435456 B/d\n"
        + "\t       p FID  H H:5660 \n", out);
  }

  @Test
  public void lsfid() throws Exception {
    String d = listed(base + "/d");
    assertEquals(0, run("-lsfid", fs.mkdirsFid(new Path(base + "/d"))));
    // -lsfid given d's fid prints exactly what -lsd prints for d.
    assertEquals(d, out);
    // A fid with two parts is refused; with no fid at all the run returns 0 but prints usage on
    // stderr.
    assertEquals(-1, run("-lsfid", "1.2"));
    assertEquals("lsfid: 1.2: Invalid fid format\n", err);
    assertEquals(0, run("-lsfid"));
    assertEquals("Usage: mfs [-lsfid <cid.cinum.uniq>]\n", err);
  }

  @Test
  public void lss() throws Exception {
    assertEquals(0, run("-lss", base + "/d"));
    // Block counts per chunk add up to the total: 8 + 8 + 3 = 19 for big, and 1 for the 5-byte f.
    assertEquals("Found 2 items\n-rw-r--r--UU   3 U     150000 DATE      65536 B/d/big\n"
        + "\t       p FID                   8 H H:5660 \n\t       0 FID                   8 H H:5660 \n"
        + "\t       1 FID                   3 H H:5660 \n\t       Total Disk Blocks : 19\n"
        + "-rw-r--r--UU   3 U          5 DATE  268435456 B/d/f\n"
        + "\t       p FID                   1 H H:5660 \n\t       Total Disk Blocks : 1\n", out);
  }

  @Test
  public void lssr() throws Exception {
    assertEquals(0, run("-lssr", base));
    assertTrue(out, out.contains("\t       Total Disk Blocks : 19\n")
        && out.contains(" B/v/inside\n\t       p FID                   0 H H:5660 \n")
        && out.contains("default FID -> FID  H H:5660 \n\t       Total Disk Blocks : 0\n"));
  }

  @Test
  public void ln() throws Exception {
    assertEquals(0, run("-ln", "e", base + "-l/l2"));
    assertEquals("Creating Symlink: B-l/l2 -> e\n", out);
    assertEquals("e", fs.getFileLinkStatus(new Path(base + "-l/l2")).getSymlink().toString());
    // A second link at the same path returns 17.
    assertEquals(17, run("-ln", "e", base + "-l/l2"));
    assertEquals(-1, run("-ln", "e", base + "-l/l3", "odd"));
    assertEquals("Index 4 out of bounds for length 4\n", err);
  }

  @Test
  public void setcompression() throws Exception {
    fs.mkdirs(new Path(base + "-z"));
    assertEquals(0, run("-setcompression", "lz4", base + "-z"));
    // After lz4 the listing shows Z in the flag column where other entries show U.
    assertTrue(listed(base + "-z").contains("drwxr-xr-xZU "));
    // The exit codes differ by case: 1 for a plain file, -1 for an unknown algorithm, and the
    // cluster's error number for a missing path.
    assertEquals(1, run("-setcompression", "on", base + "/e"));
    assertEquals(-1, run("-setcompression", "gzip", base + "-z"));
    assertEquals("the cluster's error number", 2, run("-setcompression", "on", base + "/nope"));
  }

  @Test
  public void setnetworkencryption() throws Exception {
    fs.create(new Path(base + "-w")).close();
    assertEquals(0, run("-setnetworkencryption", "on", base + "-w"));
    run("-ls", base + "-w");
    // Network encryption shows as W in the same column.
    assertTrue(out, out.contains("-rwxr-xr-xUW "));
    assertEquals(2, run("-setnetworkencryption", "on", base + "/nope"));
  }

  @Test
  public void setchunksize() throws Exception {
    fs.mkdirs(new Path(base + "-c"));
    // 131072 is 2 × 65536 and is accepted, while 100000 is not a multiple of 65536 and is refused.
    assertEquals(0, run("-setchunksize", "131072", base + "-c"));
    assertTrue(listed(base + "-c").contains("     131072 B-c\n"));
    assertEquals(-1, run("-setchunksize", "100000", base + "-c"));
    assertEquals("setchunksize: chunksize should be a multiple of 64K\n", err);
    assertEquals(-1, run("-setchunksize", "abc", base + "-c"));
    // A non-numeric size reports the NumberFormatException text, then the usage line.
    assertEquals("setchunksize: For input string: \"abc\"\nUsage: mfs [-setchunksize <size> <dir>]\n", err);
    fs.mkdirs(new Path("/mapr/other.cluster.local" + base + "-o/c"));
    fs.createSymlink(new Path("/mapr/other.cluster.local" + base + "-o"), new Path(base + "-o"), false);
    // Setting the chunk size through a link into another cluster's /mapr path succeeds, and the
    // listing through the same path shows it.
    assertEquals("through a link to another cluster", 0, run("-setchunksize", "131072", base + "-o/c"));
    assertTrue(listed(base + "-o/c").contains("     131072 "));
  }

  @Test
  public void help() throws Exception {
    assertEquals(0, run("-help", "lsrv"));
    // -help with a command name prints only that command's line.
    assertEquals("-lsrv <path>: \t\t\tEquivalent to lsr; does not follow volume links\n\n", out);
    assertEquals(0, run("-help"));
    assertTrue(out.startsWith("hadoop mfs is the command to execute MapR shell commands."));
  }

  @Test
  public void usage() throws Exception {
    // No arguments and an unknown option both return -1 with usage on stderr.
    assertEquals(-1, run());
    assertTrue(err.startsWith("Usage: mfs\n           [-ls <path>]\n"));
    assertEquals(-1, run("-bogus"));
    assertTrue(err.startsWith("Usage: mfs\n"));
  }
}
