/*
 * Implements a command-line shell for a MapR file system as a Hadoop Tool. run reads the first
 * argument as a command flag and either handles it directly or passes the remaining arguments to
 * doall, which applies the command to each one in turn. List commands map to bits in lsFlag and
 * then flow from the first ls (glob or fid lookup), to shellListStatus (one level of expansion,
 * sorted by path), to the second ls (column output). The second ls then calls fidmap for block
 * locations, printTablets for tables, and itself again for directories and dereferenced symlinks.
 * The static fs handle is set only as a side effect of isMapRFsPath, so that call must come before
 * any other use of fs, and close releases it.
 */
package com.galvitor.fs.clicommands;

import com.galvitor.baseutils.Errno;
import com.galvitor.fs.MapRBlockLocation;
import com.galvitor.fs.MapRFileStatus;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.jni.JNIFileStatus;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.ipc.RPC;
import org.apache.hadoop.ipc.RemoteException;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * Each instance keeps its own configuration and symlink-depth counter, but the file system handle
 * is a static field shared by every instance.
 */
@SuppressWarnings("deprecation")
public class MapRCliCommands extends Configured implements Tool {

  /**
   * Depth limit for following symlinks under -Lsr. When eight links are already being followed,
   * the second ls prints a message instead of recursing, which stops a cycle of links from
   * recursing forever.
   */
  private static final int MAX_SYMLINK_HEIGHT = 8;
  /**
   * Caps each block-location request at block size times 100 bytes. For example, a 65536-byte
   * block size gives windows of 6553600 bytes.
   */
  private static final int MAX_BLOCKS_IN_ONE_GO = 100;

  private static final Log LOG = LogFactory.getLog(MapRCliCommands.class);

  /**
   * Current nesting of symlink dereferencing. The second ls raises it before listing a link target
   * and lowers it afterwards, so it returns to its old value when that call returns normally.
   */
  private int symlinkHeight;
  
  /**
   * Pairs the sorted statuses from shellListStatus with the number of directories that could not
   * be listed. The second ls starts its own error count from that number.
   */
  private static final class ShellListResult {
    private final int lsErrors;
    private final MapRFileStatus[] lsResult;

    private ShellListResult(final MapRFileStatus[] lsResult, final int lsErrors) {
      this.lsResult = lsResult;
      this.lsErrors = lsErrors;
    }
  }

  /**
   * These bits are ORed into lsFlag, and run and doall pick one combination per command. For
   * example, -lssr passes RecursiveBit|DiskBlockOnlyBit, which is 0x05, and -lsfid passes
   * DirOnlyBit|FidBit, which is 0x22.
   */
  public static int RecursiveBit     = 0x01;  // list recursively
  public static int DirOnlyBit       = 0x02;  // list directories only
  public static int DiskBlockOnlyBit = 0x04;  // list disk block number
  public static int DereferenceSymlinkBit = 0x08;  // derefrence symbolic links
  public static int SingleVolumeBit  = 0x10;  // do not descend into volume links
  public static int FidBit = 0x20;   // path is given as a fid

  /**
   * Static handle that isMapRFsPath replaces whenever it resolves a maprfs path. Every listing,
   * set and link method reads it afterwards, and the constructor and close reset it to null.
   */
  protected static MapRFileSystem fs = null;

  /**
   * Set from the constructor argument or, if that is null, taken from getConf in init.
   */
  private Configuration conf;

  /**
   * Resolves user names to a uid and group ids for the credential builders.
   */
  private static UnixUserGroupHelper ui = new UnixUserGroupHelper();

  /**
   * Formats modification times in the second ls to minute precision in the JVM's default time
   * zone.
   */
  public static final SimpleDateFormat dateForm = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  /**
   * Same pattern with seconds. The static block sets its zone to UTC, unlike dateForm.
   */
  protected static final SimpleDateFormat modifFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Orders statuses by the full path string, comparing characters by code, so "/a/B" sorts before
   * "/a/a".
   */
  private static final Comparator<MapRFileStatus> fileStatusComparator;
  
  static {
    modifFmt.setTimeZone(TimeZone.getTimeZone("UTC"));
    fileStatusComparator = new Comparator<MapRFileStatus>() {
        public int compare(MapRFileStatus f1, MapRFileStatus f2) {
          return f1.getPath().toString().compareTo(f2.getPath().toString());
        }
    };
  }

  /**
   * The main constructor.
   * @param conf - Hadoop configuration.
   */
  public MapRCliCommands(Configuration conf) {
    // Configured stores conf for getConf. Clearing the static fs drops any handle left over from
    // an earlier instance.
    super(conf);
    fs = null;
    this.conf = conf;
  }  

  public MapRCliCommands() {
    // Starts with no configuration. main relies on ToolRunner to supply one through setConf, and
    // init then reads it with getConf.
    this(null);
  }

  /**
   * Called by run before any command is dispatched. Quiet mode stops the Configuration from
   * logging the resources it loads.
   */
  protected void init() throws IOException {
    if (conf == null) {
      conf = getConf();
    }
    conf.setQuietMode(true);
  }

  /**
   * Resolves the file system for the path's scheme; a path with no scheme uses the configuration's
   * default. Only when the scheme is "maprfs" is the result cast and stored in fs. Otherwise it
   * returns false and leaves fs as it was.
   */
  private boolean isMapRFsPath(Path p) throws IOException {
    FileSystem f = p.getFileSystem(conf);
    if (f.getUri().getScheme().equals("maprfs")) {
      fs = (MapRFileSystem) f;
      return true;
    }
    return false;
  }

  /**
   * Turns one command-line argument into statuses and lists them. With FidBit the argument is a
   * fid string, which is mapped to its mount path; otherwise it is globbed. Any error count from
   * the second ls is reduced to 0 for success or -1.
   */
  private int ls(String cmd, String srcf, int lsFlag) throws Exception {
    if (LOG.isDebugEnabled()) {
      LOG.debug(cmd + " srcf=" + srcf + " flag=" + lsFlag);
    }

    FileStatus[] srcs = null;
    if ((lsFlag & FidBit) != 0) {
      // Initialize fs from a dummy maprfs path.
      isMapRFsPath(new Path("maprfs:///dummy"));
      // A fid with no mount path is reported as not found and does not reach the listing code.
      String mntPath = fs.getMountPathFid(srcf);
      if (mntPath == null) {
        throw new FileNotFoundException(srcf + ": No path for fid");
      }
      srcs = new FileStatus[] { fs.getFileStatus(new Path(mntPath)) };
    } else {
      Path srcPath = new Path(srcf);
      if (!isMapRFsPath(srcPath)) {
        throw new FileNotFoundException("Not a MapRFs uri " + srcf);
      }
      // A null result is reported as not found below. An empty array prints nothing and returns 0.
      srcs = fs.globStatus(srcPath);
    }

    if (srcs == null) {
      throw new FileNotFoundException("Cannot access " + srcf
          + ": No such file or directory.");
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("globStatus: " + srcs.length);
    }

    int numOfErrors = ls(cmd, srcs, lsFlag);
    return (numOfErrors == 0 ? 0 : -1);
  }

  // print out the list of files
  private int ls(String cmd, FileStatus[] src, int lsFlag) throws Exception {
    boolean dironly =       ((lsFlag & DirOnlyBit) != 0);
    boolean recursive =     ((lsFlag & RecursiveBit) != 0);
    boolean followlinks =   ((lsFlag & DereferenceSymlinkBit) != 0);
    boolean singleVolume =  ((lsFlag & SingleVolumeBit) != 0);

    // Expands each status by one level only. Deeper levels come from the recursive call further
    // down, which passes a single directory at a time, so each directory's children print directly
    // after the directory's own lines.
    ShellListResult res = shellListStatus(cmd, src, dironly, recursive);
    MapRFileStatus[] items = res.lsResult;
    int numOfErrors = res.lsErrors;
    // The "Found" header appears only for non-recursive listings with at least one entry, so
    // nested recursive calls print bare rows.
    if (!recursive && items.length != 0) {
      System.out.println("Found " + items.length + " items");
    }
    // The first pass finds the widest text of each field so the columns line up. Replication,
    // length and block size start at minimum widths of 3, 10 and 10. For example, lengths of 5 and
    // 12345678901 bytes give maxLen 11.
    int maxReplication = 3, maxLen = 10, maxBlockLen = 10;
    int maxOwner = 0;
    int maxGroup = 0;
    boolean getBlockError = false;
    for (int i = 0; i < items.length; i++) {
      MapRFileStatus stat = items[i];
      int replication = String.valueOf(stat.getReplication()).length();
      int len = String.valueOf(stat.getLen()).length();
      int blockLen = String.valueOf(stat.getBlockSize()).length();
      int owner = String.valueOf(stat.getOwner()).length();
      int group = String.valueOf(stat.getGroup()).length();

      if (replication > maxReplication)
        maxReplication = replication;
      if (len > maxLen)
        maxLen = len;
      if (blockLen > maxBlockLen)
        maxBlockLen = blockLen;
      if (owner > maxOwner)
        maxOwner = owner;
      if (group > maxGroup)
        maxGroup = group;
    }

    for (int i = 0; i < items.length; i++) {

      // initialize volume related params
      int vCid = 0, vCinum = 0, vUniq = 0, volLinkAttrType = 0;
      String volName = null;
      long totalDiskBlocks = 0;
      MapRBlockLocation[] blocks = null;

      MapRFileStatus stat = items[i];
      String fileType;
      // The volume test comes first, so a volume directory is shown as "v" rather than "d".
      // Reordering these branches would change the type letters.
      boolean isVolumeDir = stat.isVol();
      if (isVolumeDir) {
        fileType = "v";
        // populate volume related params
        JNIFileStatus.VolumeInfo volInfo = stat.getVolumeInfo();
        vCid = volInfo.getCid();
        vCinum = volInfo.getCinum();
        vUniq = volInfo.getUniq();
        volName = volInfo.getName();
        volLinkAttrType = volInfo.getVolLinkAttrType();
      } else if (stat.isDir()) {
        fileType = "d";
      } else if (stat.isSymlink()) {
        fileType = "l";
      } else if (stat.isTable()) {
        fileType = "t";
      } else {
        fileType = "-";
      }

      Path cur = stat.getPath();
      String mdate = dateForm.format(new Date(stat.getModificationTime()));
      // Prints the row for everything except a symlink that is being dereferenced. Such a link
      // gets no row of its own; its target is listed instead.
      if (!followlinks || !stat.isSymlink()) {
        System.out.print(fileType);
        System.out.print(stat.getPermission());
        System.out.print(stat.getCompressString());
        System.out.print(stat.getWireSecurity());
        System.out.print(" ");
        // Directories show "-" in the replication column, padded to the same width as the numbers.
        System.out.printf("%" + maxReplication + "s ",
                          (!stat.isDir() ? Short.valueOf(stat.getReplication()) : "-"));
        if (maxOwner > 0)
          System.out.printf("%-" + maxOwner + "s ", stat.getOwner());
        if (maxGroup > 0)
          System.out.printf("%-" + maxGroup + "s ", stat.getGroup());
        System.out.printf("%" + maxLen + "d ", stat.getLen());
        System.out.print(mdate + " ");
        System.out.printf("%" + maxBlockLen + "d ", stat.getBlockSize());

        if (stat.isSymlink()) {
          System.out.println(cur.toUri().getPath() + " -> " + stat.getSymlink().toString());
        } else {
          System.out.println(cur.toUri().getPath());
        }
      
        // print fid mapping at this point
        long blockIndex = 0L;
        long startOffset = 0L;
        long fileLengthInOneGo, endOffset;
        // A block size of zero or less would give an empty window, so the whole file length is
        // requested at once instead.
        if(stat.getBlockSize() > 0) {
          fileLengthInOneGo = stat.getBlockSize() * MAX_BLOCKS_IN_ONE_GO;
        } else {
          fileLengthInOneGo = stat.getLen();
        }
        do {
          try {
            blocks = null;
            blocks = fs.getMapRFileBlockLocations(stat,
                                                  startOffset, fileLengthInOneGo, true, true);
            // Disk blocks are summed across every window, but only for -lss and -lssr.
            if (blocks != null && (lsFlag & DiskBlockOnlyBit) != 0) {
              for (MapRBlockLocation b : blocks) {
                totalDiskBlocks += b.getNumDiskBlocks();
              }
            }
            // blockIndex carries the count from earlier windows, so block numbering continues
            // across requests.
            fidmap(blocks, maxLen, volName, volLinkAttrType, 
                   vCid, vCinum, vUniq, (lsFlag & DiskBlockOnlyBit) != 0, blockIndex);
          } catch (Exception e) {
            System.out.println("\nException while fetching blocklocations for "
                               + cur.toUri().getPath() + ", error: " + e.getMessage());
            numOfErrors++;
            getBlockError = true;
            break;
          }
          // Only regular files move on to the next window. Directories, tables and other types get
          // a single request.
          if (stat.isRegular() && blocks != null) {
            MapRBlockLocation b = blocks[blocks.length - 1];
            endOffset = b.getOffset() + b.getLength() - 1;
            startOffset = endOffset + 1;
            blockIndex += blocks.length;
          } else {
            break;
          }
        } while (startOffset < stat.getLen());
        
        if (getBlockError) {
          getBlockError = false;
          continue;
        }
        
        if ((lsFlag & DiskBlockOnlyBit) != 0)  {
          System.out.println("\t       Total Disk Blocks : " + totalDiskBlocks);
        }

        // if a recursive listing was asked for, recurse on directories;
        // with -lsrv, volume links are not followed
        boolean skipVolumeLs = isVolumeDir && singleVolume;
        if (recursive && stat.isDir() && !skipVolumeLs) {
          // Passing the directory as a single-element array makes shellListStatus list its
          // children, and this method prints them and recurses further. The nested error count is
          // added here.
          numOfErrors += ls(cmd, new MapRFileStatus[] {stat}, lsFlag);
        }

        // lets check if this is a Table; if it is, get list of tablets
        else if (stat.isTable()) {
          try {
            printTablets(cur);
          } catch (Exception e) {
            System.out.println("\nCannot display tablets for " + cur 
                               + ", Error: " + e.getMessage());
            numOfErrors++;
            continue;
          }
        }
      } else {
        // follow the symbolic link, up to a maximum depth
        if (symlinkHeight < MAX_SYMLINK_HEIGHT) {
          Path symlinkPath = stat.getSymlink();
          String symlinkStr;
          if (symlinkPath.isAbsolute()) {
            symlinkStr = symlinkPath.toString();
          } else {
            symlinkStr = new Path(cur.getParent(), symlinkPath).toString();
          }
          symlinkHeight++;
          numOfErrors += ls(cmd, symlinkStr, lsFlag);
          symlinkHeight--;
        } else {
          System.out.println("Cannot access " + cur + ": Too many levels of symbolic links");
        }
      }
    }
    return numOfErrors;
  }

  /**
   * Builds the list for one level. Each directory is replaced by its children unless only
   * directories are wanted, and everything else is kept as it is. The merged list is sorted by
   * path, so the output does not depend on argument or server order.
   */
  private static ShellListResult shellListStatus(final String cmd,
      final FileStatus[] statusArray, final boolean dironly, final boolean recursive) {
    int lsErrors = 0;
    final List<MapRFileStatus> result = new LinkedList<MapRFileStatus>();

    for (FileStatus src : statusArray) {
      Path path = src.getPath();
      // A directory that cannot be listed is reported and counted as an error.
      if (src.isDir() && !dironly) {
        try {
          // If a listing fails, the error is counted and printed, and the other inputs are still
          // processed.
          MapRFileStatus[] files = fs.listMapRStatus(path, true, !recursive);
          if (files == null) {
            lsErrors++;
            System.err.println(cmd + ": could not get listing for '" + path + "'");
          } else {
            for (MapRFileStatus f : files) {
              result.add(f);
            }
          }
        } catch (IOException e) {
          lsErrors++;
          // Only the first line of a multi-line server message is printed.
          System.err.println(cmd + ": could not get listing for '" + path + "' : "
                             + e.getMessage().split("\n")[0]);
        }
      } else {
        // Files, and directories when only directories are listed, are added as they are.
        result.add((MapRFileStatus) src);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Adding path to result: dir=" + src.isDir() + " " + path);
        }
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("ShellListResult: statuses=" + result.size() + " errors=" + lsErrors);
    }

    // Construct and return a sorted array of file statuses
    MapRFileStatus[] resultArray = new MapRFileStatus[result.size()];
    result.toArray(resultArray);
    Arrays.sort(resultArray, fileStatusComparator);
    return new ShellListResult(resultArray, lsErrors);
  }

  /**
   * Prints one indented line per block. Each line holds the block number, a volume prefix for
   * volume directories, the block fid as cid.cinum.uniq, an optional disk-block count, and then
   * the master host followed by the other hosts.
   */
  private void fidmap(MapRBlockLocation[] blocks, int maxLen,
                      String volName, int volLinkAttrType, 
                      int vCid, int vCinum, int vUniq, 
                      boolean needNumDiskBlocks, long startBlock)
      throws IOException {
    if (blocks == null || blocks.length == 0) {
      return;
    }

    String volLinkAttrName = null;
    if (volName != null) {
      // Attribute codes 1 and 2 name writeable and mirror links; any other value is shown as
      // default.
      if (volLinkAttrType == 1) {
        volLinkAttrName = "writeable";
      } else if (volLinkAttrType == 2) {
        volLinkAttrName = "mirror";
      } else {
        volLinkAttrName = "default";
      }
    }

    for (int i = 0; i < blocks.length; i++) {
      // block index
      System.out.print("\t       " + (startBlock == 0 ? "p" : startBlock - 1) + " ");

      // if block belongs to volume link, print vol details first
      if (volName != null) {
        System.out.print(volName + " "
            + volLinkAttrName + " "
            + vCid + "." + vCinum + "." + vUniq
            + " -> ");
      }

      System.out.print(blocks[i].getCid() + "." +
          blocks[i].getCinum() + "." + blocks[i].getUniq()+ "  ");
      // The disk-block column appears only for non-volume entries under -lss/-lssr, with width
      // 2*(maxLen-1). For example, maxLen 10 gives "%18d".
      if (volName == null && needNumDiskBlocks) {
        System.out.printf( "%" + 2 * (maxLen - 1) + "d ", blocks[i].getNumDiskBlocks());
      }
      String master = blocks[i].getMaster();
      // Hosts print only when a master is known. The master comes first, and names matching it
      // case-insensitively are skipped, so it does not appear twice.
      if (master != null && !master.isEmpty()) {
        System.out.print(master + " ");
        for (String host : blocks[i].getNames()) {
          if (!host.equalsIgnoreCase(master)) {
            System.out.print(host + " ");
          }
        }
      }
      System.out.println("");
      startBlock++;
    }
  }

  /**
   * Reads tablets from the table's scanner batch by batch until nextSet returns null. For each
   * tablet it prints the tablet fid, the primary node as hostname:port from the master server's
   * first address, and the secondary nodes.
   */
  private void printTablets(Path path) throws Exception {
    MapRTabletScanner scanner = fs.getTabletScanner(path);
    List<Dbserver.TabletDesc> nextSet;
    /*
     * Look up the container hosts of each tablet through the CLDB.
     */
    while ((nextSet = scanner.nextSet()) != null) {
      // The container ids are collected in tablet order, so the lookup results can be matched back
      // to tablets by position.
      List<Integer> cidList = new ArrayList<Integer>();
      for (Dbserver.TabletDesc tablet : nextSet) {
        cidList.add(tablet.getFid().getCid());
      }

      List<CLDBProto.ContainerInfo> containers = getContainersForCids(path, cidList);
      // The position-based pairing below needs exactly one container per tablet. Any other count
      // throws, which the second ls reports as a tablet error for this table.
      if (containers == null || containers.size() != nextSet.size()) {
        throw new IOException("Container lookup response has no containers in it ");
      }

      int i = 0;
      for (Dbserver.TabletDesc tablet : nextSet) {
        System.out.print("\t       r " + tablet.getFid().getCid() + "." +
                         tablet.getFid().getCinum() + "." + tablet.getFid().getUniq() + "  ");
        CLDBProto.ContainerInfo cInfo = containers.get(i++);
        String primaryNode = cInfo.getMServer().getIpsList().get(0).getHostname() + ":"
                             + cInfo.getMServer().getIpsList().get(0).getPort();
        System.out.println(primaryNode + " " + getSecondaryNodes(cInfo));
      }
    }
  }

  /**
   * Splits the ids into batches of NUM_CONTAINERS_PER_RPC and keeps the replies in order. With a
   * batch size of 100 and 250 ids, the loop fetches [0,100) and [100,200), then the tail fetches
   * [200,250). With exactly 200 ids, the loop fetches only [0,100), because toIndex 200 is not
   * less than 200, and the tail fetches [100,200). An empty list makes no call and returns an
   * empty list.
   */
  private List<CLDBProto.ContainerInfo> getContainersForCids(Path path, List<Integer> cidList)
      throws Exception {
    List<CLDBProto.ContainerInfo> containers = new ArrayList<CLDBProto.ContainerInfo>();
    int fromIndex = 0, toIndex = MapRConstants.NUM_CONTAINERS_PER_RPC;
    while (toIndex < cidList.size()) {
      containers.addAll(fetchContainersFromCLDB(path, cidList.subList(fromIndex, toIndex)));
      fromIndex = toIndex;
      toIndex = fromIndex + MapRConstants.NUM_CONTAINERS_PER_RPC;
    }
    if (fromIndex < cidList.size()) {
      containers.addAll(
          fetchContainersFromCLDB(path, cidList.subList(fromIndex, cidList.size())));
    }
    return containers;
  }

  /**
   * Sends one lookup for the given ids. A null reply is treated as a connection failure, and a
   * nonzero status becomes an IOException carrying the Errno text. Otherwise the parsed container
   * list is returned.
   */
  private List<CLDBProto.ContainerInfo> fetchContainersFromCLDB(Path path, List<Integer> cidList)
      throws Exception {
    byte[] replyData = fs.getContainerInfo(path, cidList);
    if (replyData == null) {
      throw new IOException("Failed to connect to CLDB");
    }
 
    // Parse the response
    CLDBProto.ContainerLookupResponse resp = CLDBProto.ContainerLookupResponse.parseFrom(replyData);
    if (resp.getStatus() != 0) {
      throw new IOException("Container lookup failed. Error: "
                            + Errno.toString(resp.getStatus()));
    }

    return resp.getContainersList();
  }

  /**
   * Builds credentials for the logged-in user by delegating to the overload that takes a name.
   */
  private Security.CredentialsMsg getUserCredentials() {
    String user = ui.getLoggedinUsername();
    return getUserCredentials(user);
  }
  
  /**
   * Puts the user's uid and each of the user's group ids into a CredentialsMsg, keeping the order
   * returned by the helper.
   */
  private Security.CredentialsMsg getUserCredentials(String user) {
    int uid = ui.getUserId(user);
    int[] gids = ui.getGroups(user);
    Security.CredentialsMsg.Builder msg = Security.CredentialsMsg.newBuilder().setUid(uid);
    for (int gid : gids) {
      msg.addGids(gid);
    }
    return msg.build();
  }

  /**
   * Joins the replica servers as host:port with single spaces, skipping any server whose first
   * address matches the master's first address. A server's own hostname is preferred, and when it
   * is absent or empty the hostname of its first address is used. The result is an empty string
   * when no secondary remains.
   */
  private String getSecondaryNodes(CLDBProto.ContainerInfo containerInfo) {
    StringBuilder secondaryNodesBuilder = new StringBuilder();
    boolean first = true;
    for (Common.Server secondaryServers : containerInfo.getAServersList()) {
      if (compareIPAddress(containerInfo.getMServer().getIps(0), secondaryServers.getIps(0))) {
        continue;
      }
      if (!first) {
        secondaryNodesBuilder.append(" ");
      }
      String host = null;
      if (secondaryServers.hasHostname()) {
        host = secondaryServers.getHostname();
      }
      if(host == null || host.isEmpty()){
        host = secondaryServers.getIps(0).getHostname();
      }
      secondaryNodesBuilder.append(host + ":"
                                   + secondaryServers.getIps(0).getPort());
      first = false;
    }
    return secondaryNodesBuilder.toString();
  }

  /**
   * Addresses match when the ports are equal and either the hostnames are equal ignoring case or
   * the numeric host fields are equal. So two entries with different hostnames still match if they
   * share the host value and port. A null on either side never matches.
   */
  public static boolean compareIPAddress(Common.IPAddress a, Common.IPAddress b) {
    if (a == null || b == null) {
      return false;
    }

    if (a.getHostname().equalsIgnoreCase(b.getHostname()) ||
        (a.getHost() == b.getHost())) {

      if (a.getPort() == b.getPort()) {
        return true;
      }
    }

    return false;
  }

  /*
   * Set compression on a directory or a table
   */
  private int setcompression(String srcf, boolean val, String compType) throws IOException {
    // The result of the fs call becomes this argument's exit code in doall. compType is null for
    // plain on or off.
    Path srcPath = new Path(srcf);
    if (!isMapRFsPath(srcPath)) {
      throw new FileNotFoundException("Not a MapRFs uri " + srcf);
    }
    return fs.setCompression(srcPath, val, compType);
  }
  
  /**
   * Enables or disables wire security on one maprfs path and returns the fs call's result as the
   * exit code.
   */
  private int setnetworkencryption(String srcf, boolean val) throws IOException {
    Path srcPath = new Path(srcf);
    if (!isMapRFsPath(srcPath)) {
      throw new FileNotFoundException("Not a MapRFs uri " + srcf);
    }
    return fs.setWireSecurity(srcPath, val);
  }

  private int setchunksize(String srcf, long val) throws IOException {
    Path srcPath = new Path(srcf);
    if (!isMapRFsPath(srcPath))
      throw new FileNotFoundException("Not a MapRFs uri "+srcf);
    // The size must be a multiple of 65536. For example, 131072 passes, while 100000 fails because
    // 100000 % 65536 is 34464. Zero also passes this check.
    if (val % (64*1024) != 0) {
      throw new IOException("chunksize should be a multiple of 64K");
    }
    return fs.setChunkSize(srcPath, val);
  }
  
  /*
   * Create a Symlink at name <link> which points to <target>
   */
  private int ln(String target, String  link) throws IOException {
    // Only the link path must be a maprfs path. The target is passed through as a raw string.
    System.out.println("Creating Symlink: " + link + " -> " + target);
    Path srcPath = new Path(link);
    if (!isMapRFsPath(srcPath)) {
      throw new FileNotFoundException("Not a MapRFs uri " + link);
    }
    return fs.createSymlink(target, srcPath, true);
  }

  /*
   * Implementation of the -help command for the fs
   */
  private void printHelp(String cmd) {
    String summary = "hadoop mfs is the command to execute MapR shell commands. The full syntax is: \n\n"
        + "hadoop mfs [-ls] [-lsr] [-lsrv] [-Lsr] [-lsd] [-lsfid] "
        + " [-lss] [-lssr] [-ln] [-setcompression]"
        + " [-setchunksize] [-setnetworkencryption] [-help [cmd]]\n";

    String ls = "-ls <path>: \t\t\tList the contents that match the specified file pattern. If\n"
        + "\t\t\t\tpath is not specified, the contents of /user/<currentUser>\n"
        + "\t\t\t\twill be listed. Directory entries are of the form \n"
        + "\t\t\t\t\tdirName (full path) <dir> \n"
        + "\t\t\t\tand file entries are of the form \n"
        + "\t\t\t\t\tfileName(full path) <r n> size \n"
        + "\t\t\t\twhere n is the number of replicas specified for the file \n"
        + "\t\t\t\tand size is the size of the file, in bytes.\n";

    String lsr = "-lsr <path>: \t\t\tRecursively list the contents that match the specified\n"
        + "\t\t\t\tfile pattern.  Behaves very similarly to hadoop fs -ls,\n"
        + "\t\t\t\texcept that the data is shown for all the entries in the\n"
        + "\t\t\t\tsubtree.\n";

    String lsrv = "-lsrv <path>: \t\t\tEquivalent to lsr; does not follow volume links\n";
    String Lsr = "-Lsr <path>: \t\t\tEquivalent to lsr; in addition derefernces symbolic links\n";

    String lsd = "-lsd <path>: \t\t\tList the properties of the directory that match the\n"
        + "\t\t\t\tspecified pattern.\n";
    String lsfid = "-lsfid <cid.cinum.uniq>: \t\t\tList the properties of the"
        + "\t\t\t\tpath specified by the fid. Requires root privileges.\n";
    String ln = "-ln <target> <link>: \t\tCreate a symbolic link to a target.\n";
    String setcompression = "-setcompression <on|off|lzf|lz4|zlib> <dir|table>: Set the"
        + " compression on a directory or a table.\n";
    String setnetworkencryption = "-setnetworkencryption <on|off> <file|dir|table>: Set"
        + " network encryption on a file or a directory or a table.\n";
    String setchunksize = "-setchunksize <size> <dir>: \tSet the Chunk Size in bytes"
        + " (multiple of 64K), on a directory.\n";

    String lss = "-lss <path>: \t\t\tList the contents that match the specified file pattern.\n"
        + "\t\t\t\tIn addition, list the number of disk-blocks (of size 8192 bytes) per block\n";
    String lssr = "-lssr <path>: \t\t\tRecursively list the contents that match the specified file pattern.\n"
        + "\t\t\t\tIn addition, list the number of disk-blocks (of size 8192 bytes) per block\n";
    String help = "-help [cmd]: \t\t\tDisplays help for given command or all commands if none\n"
        + "\t\t\t\tis specified.\n";

    // Help topics are matched without a leading dash, so "-help -ls" falls through to the full
    // help text.
    if ("ls".equals(cmd)) {
      System.out.println(ls);
    } else if ("lsr".equals(cmd)) {
      System.out.println(lsr);
    } else if ("lsrv".equals(cmd)) {
      System.out.println(lsrv);
    } else if ("Lsr".equals(cmd)) {
      System.out.println(Lsr);
    } else if ("lsd".equals(cmd)) {
      System.out.println(lsd);
    }   
    else if ("lsfid".equals(cmd)) {
      System.out.println(lsfid);
    } else if ("ln".equals(cmd)) {
      System.out.println(ln);
    }
    else if ("setcompression".equals(cmd)) {
      System.out.println(setcompression);
    }
    else if ("setnetworkencryption".equals(cmd)) {
      System.out.println(setnetworkencryption);
    } else if ("setchunksize".equals(cmd)) {
      System.out.println(setchunksize);
    } else if ("lss".equals(cmd)) {
      System.out.println(lss);
    } else if ("lssr".equals(cmd)) {
      System.out.println(lssr);
    } else if ("help".equals(cmd)) {
      System.out.println(help);
    } else {
      System.out.println(summary);
      System.out.println(ls);
      System.out.println(lsr);
      System.out.println(lsrv);
      System.out.println(Lsr);
      System.out.println(lsd);
      System.out.println(lsfid);
      System.out.println(lss);
      System.out.println(lssr);
      System.out.println(ln);
      System.out.println(setcompression);
      System.out.println(setnetworkencryption);
      System.out.println(setchunksize);
      System.out.println(help);
    }
  }

  /**
   * Runs one command over argv from startindex. For the set commands, the first operand is the
   * setting and is consumed before the loop. With -setnetworkencryption, any value other than "on"
   * turns encryption off. An unknown compression value prints usage and returns -1 before any path
   * is touched.
   */
  private int doall(String cmd, String argv[], int startindex) {
    int exitCode = 0;
    boolean compress = false;
    boolean wiresecure = false;
    String compressiontype = null;
    long chunksize = 0;

    if ("-setnetworkencryption".equals(cmd))
    {
      if (argv[startindex].equals("on")) {
        wiresecure = true;
      } else {
        wiresecure = false;
      }
      startindex += 1;
    } else if ("-setcompression".equals(cmd)) {
      if (argv[startindex].equals("on")) {
        compress = true;
      } else if (argv[startindex].equals("off")) {
        compress = false;
      } else if (argv[startindex].equals("lzf") ||
          argv[startindex].equals("lz4") || argv[startindex].equals("zlib")) {
        compress = true;
        compressiontype = argv[startindex];
      } else {
        printUsage(cmd);
        return -1;
      }
      startindex += 1;
    } else if ("-setchunksize".equals(cmd)) {
      // A non-numeric size throws NumberFormatException. Nothing here catches it, so run's
      // IllegalArgumentException handler reports it with usage.
      chunksize = Long.valueOf(argv[startindex]);
      startindex += 1;
    }
    // Each path is run in turn, and the exit code is that of the last one that failed, so a later
    // success does not hide an earlier failure.
    int failed = 0;
    for (int i = startindex; i < argv.length; i++) {
      try {
        if ("-ls".equals(cmd)) {
          exitCode = ls(cmd, argv[i], 0);
        } else if ("-lsr".equals(cmd)) {
          exitCode = ls(cmd, argv[i], RecursiveBit);
        } else if ("-lsrv".equals(cmd)) {
          exitCode = ls(cmd, argv[i], RecursiveBit|SingleVolumeBit);
        } else if ("-Lsr".equals(cmd)) {
          exitCode = ls(cmd, argv[i], RecursiveBit|DereferenceSymlinkBit);
        } else if ("-lsd".equals(cmd)) {
          exitCode = ls(cmd, argv[i], DirOnlyBit);
        } else if ("-lsfid".equals(cmd)) {
          exitCode = ls(cmd, argv[i], DirOnlyBit|FidBit);
        } else if ("-lss".equals(cmd)) {
          exitCode = ls(cmd, argv[i], DiskBlockOnlyBit);
        } else if ("-lssr".equals(cmd)) {
          exitCode = ls(cmd, argv[i], RecursiveBit|DiskBlockOnlyBit);
        } else if ("-ln".equals(cmd)) {
          // -ln takes operands in target/link pairs and skips the link. An odd trailing operand
          // makes argv[i + 1] throw, which the general handler below reports as a failure.
          exitCode = ln(argv[i], argv[i + 1]);
          i += 1;
        }
        else if ("-setcompression".equals(cmd)) {
          exitCode = setcompression(argv[i], compress, compressiontype);
        }
        else if ("-setnetworkencryption".equals(cmd)) {
          exitCode = setnetworkencryption(argv[i], wiresecure);
        } else if ("-setchunksize".equals(cmd)) {
          exitCode = setchunksize(argv[i], chunksize);
        }

      } catch (RemoteException e) {
        exitCode = -1;
        try {
          String[] content;
          content = e.getLocalizedMessage().split("\n");
          System.err.println(cmd.substring(1) + ": " + content[0]);
        } catch (Exception ex) {
          System.err.println(cmd.substring(1) + ": " + ex.getLocalizedMessage());
        }
      } catch (IOException e) {
        exitCode = -1;
        String content = e.getLocalizedMessage();
        // Only the first line of a multi-line message is kept. A null message is printed as
        // "null".
        if (content != null) {
          content = content.split("\n")[0];
        }
        System.err.println(cmd.substring(1) + ": " + content);
      } catch (Exception e) {
        exitCode = -1;
        System.err.println(e.getLocalizedMessage());
      }
      if (exitCode != 0) {
        failed = exitCode;
      }
    }
    return failed;
  }

  /**
   * Prints usage for one command to stderr, or the full list when the command is unknown or empty.
   */
  private static void printUsage(String cmd) {
    String prefix = "Usage: mfs";
    if ("-ls".equals(cmd) || "-lsr".equals(cmd) || "-lsrv".equals(cmd) || "-Lsr".equals(cmd) ||
        "-lsd".equals(cmd)) {
      System.err.println(prefix + " [" + cmd + " <path>]");
    }  else if ("-lsfid".equals(cmd)) {
      System.err.println(prefix + " [" + cmd + " <cid.cinum.uniq>]");
    } else if ("-ln".equals(cmd)) {
      System.err.println(prefix + " [" + cmd + " <target> <symlink>]");
    }
    else if ("-setcompression".equals(cmd)) {
      System.err.println(prefix + " [" + cmd + " <on|off|lzf|lz4|zlib> <dir|table>]");
    }
    else if ("-setnetworkencryption".equals(cmd)) {
      System.err.println(prefix + " [" + cmd + " <on|off> <file|dir|table>]");
    } else if ("-setchunksize".equals(cmd)) {
      System.err.println(prefix + " [" + cmd + " <size> <dir>]");
    } else if ("-lss".equals(cmd) || "-lssr".equals(cmd)) {
      System.err.println(prefix + " [" + cmd + " < file>]");
    } else {
      System.err.println(prefix);
      System.err.println("           [-ls <path>]");
      System.err.println("           [-lsr <path>]");
      System.err.println("           [-lsrv <path>]");
      System.err.println("           [-Lsr <path>]");
      System.err.println("           [-lsd <path>]");
      System.err.println("           [-lsfid <cid.cinum.uniq>]");
      System.err.println("           [-lss <path>]");
      System.err.println("           [-lssr <path>]");
      System.err.println("           [-ln <target> <symlink>]");
      System.err.println("           [-setcompression <on|off|lzf|lz4|zlib>] <dir|table>");
      System.err.println("           [-setchunksize <size in bytes (multiple of 65536)> <dir>]");
      System.err.println("           [-setnetworkencryption <on|off> <file|dir|table>]");
      System.err.println("           [-help [cmd]]");
      System.err.println();
    }
  }

  /**
   * Runs init first. If init fails, exitCode is still -1 and that is returned. For the list
   * commands, no operand means the current directory "."; -lsfid has no default and prints usage
   * instead. Exceptions that escape doall or ls are reported with the leading dash removed from
   * the command name.
   */
  @Override
  /**
   * Dispatch the commands that starts with '-', or prints usage if 
   * the command is unknown
   */
  public int run(String argv[]) throws Exception {
    if (argv.length < 1) {
      printUsage("");
      return -1;
    }
    int exitCode = -1;
    int i = 0;
    String cmd = argv[i++];
    try {
      init();
      exitCode = 0;
    } catch (RPC.VersionMismatch v) {
      System.err.println("Version Mismatch between client and server"
                         + "... command aborted.");
      return exitCode;
    } catch (IOException e) {
      System.err.println("Bad connection to FS. command aborted.");
      return exitCode;
    }

    try {
      if ("-help".equals(cmd)) {
        if (i < argv.length) {
          printHelp(argv[i]);
        } else {
          printHelp("");
        }
        return exitCode;
      }
      if ("-ls".equals(cmd)) {
        if (i < argv.length) {
          exitCode = doall(cmd, argv, i);
        } else {
          exitCode = ls(cmd, ".", 0);
        }
        return exitCode;
      }

      if ("-lsr".equals(cmd)) {
        if (i < argv.length) {
          exitCode = doall(cmd, argv, i);
        } else {
          exitCode = ls(cmd, ".", RecursiveBit);
        }
        return exitCode;
      }

      if ("-lsrv".equals(cmd)) {
        if (i < argv.length) {
          exitCode = doall(cmd, argv, i);
        } else {
          exitCode = ls(cmd, ".", RecursiveBit|SingleVolumeBit);
        }
        return exitCode;
      }

      if ("-Lsr".equals(cmd)) {
        if (i < argv.length) {
          exitCode = doall(cmd, argv, i);
        } else {
          exitCode = ls(cmd, ".", RecursiveBit|DereferenceSymlinkBit);
        }
        return exitCode;
      }

      if ("-lsd".equals(cmd)) {
        if (i < argv.length) {
          exitCode = doall(cmd, argv, i);
        } else {
          exitCode = ls(cmd, ".", DirOnlyBit);
        }
        return exitCode;
      }

      if ("-lsfid".equals(cmd)) {
        if (i < argv.length) {
          exitCode = doall(cmd, argv, i);
        } else {
          printUsage(cmd);
        }
        return exitCode;
      }

      if ("-lss".equals(cmd)) {
        if (i < argv.length) {
          exitCode = doall(cmd, argv, i);
        } else {
          exitCode = ls(cmd, ".", DiskBlockOnlyBit);
        }
        return exitCode;
      }

      if ("-lssr".equals(cmd)) {
        if (i < argv.length) {
          exitCode = doall(cmd, argv, i);
        } else {
          exitCode = ls(cmd, ".", RecursiveBit|DiskBlockOnlyBit);
        }
        return exitCode;
      }

      if ("-ln".equals(cmd)) {
        // argv.length includes the command itself, so a value below 3 means fewer than two
        // operands. For example, "-ln a" has length 2.
        if (argv.length < 3) {
          printUsage(cmd);
          return exitCode;
        }
        exitCode = doall(cmd, argv, i);
        return exitCode;
      } else if ("-setcompression".equals(cmd)) {
        if (argv.length < 3) {
          printUsage(cmd);
          return exitCode;
        }
        exitCode = doall(cmd, argv, i);
        return exitCode;
      } else if ("-setnetworkencryption".equals(cmd)) {
        if (argv.length < 3) {
          printUsage(cmd);
          return exitCode; 
        }
        exitCode = doall(cmd, argv, i);
        return exitCode;
      } else if ("-setchunksize".equals(cmd)) {
        if (argv.length < 3) {
          printUsage(cmd);
          return exitCode;
        }
        exitCode = doall(cmd, argv, i);
        return exitCode;
      }
      // not known, print the usage
      exitCode = -1;
      printUsage(cmd);
      return exitCode;
    } catch (IllegalArgumentException arge) {
      exitCode = -1;
      System.err.println(cmd.substring(1) + ": " + arge.getLocalizedMessage());
      printUsage(cmd);
      return exitCode;
    } catch (RemoteException e) {
      exitCode = -1;
      try {
        String[] content;
        content = e.getLocalizedMessage().split("\n");
        System.err.println(cmd.substring(1) + ": " + content[0]);
      } catch (Exception ex) {
        System.err.println(cmd.substring(1) + ": " + ex.getLocalizedMessage());
      }
    } catch (IOException e) {
      exitCode = -1;
      System.err.println(cmd.substring(1) + ": " + e.getLocalizedMessage());
      return exitCode;
    } catch (Exception re) {
      exitCode = -1;
      System.err.println(cmd.substring(1) + ": " + re.getLocalizedMessage());
      return exitCode;
    }
    return exitCode;
  }

  /**
   * Closes the shared static handle and clears it, so a second call does nothing.
   */
  public void close() throws IOException {
    if (fs != null) {
      fs.close();
      fs = null;
    }
  }

  /**
   * Runs the shell with the given arguments and exits with its result.
   * @param argv Command line parameters.
   * @exception Exception
   */
  public static void main(String[] argv) throws Exception {
    // The shell is closed in finally even if ToolRunner.run throws. The process exit status is the
    // value returned by run.
    MapRCliCommands shell = new MapRCliCommands();
    int res;
    try {
      res = ToolRunner.run(shell, argv);
    } finally {
      shell.close();
    }
    System.exit(res);
  }

}
