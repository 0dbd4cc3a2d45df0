/*
 * Command-line login tool: main checks that a command was given and passes all arguments to
 * execute, which dispatches on the first one. The print command reads the local keyfile and prints
 * every ticket in it. Every other command first parses its options (defaulting to the current
 * cluster and logged-in Unix user), exits if security is off for that cluster, and then hands the
 * work to an HTTPS login client. Duration options go through getDesiredDurationInSecs, which ends
 * the process on bad input. The help printers write to stdout, and some also write to the log.
 */
package com.galvitor.login;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.client.MapRLoginClient;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.galvitor.login.common.GenTicketTypeRequest;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.BufferedReader;
import java.io.Console;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class MapRLogin {

    private static final Logger LOG = Logger.getLogger(MapRLogin.class);

    /*
     * Supported commands of MapRLogin.
     */

    /*
     * Generate credentials
     */
    private static final String PASSWORD = "password";
    private static final String PASSWORD_HELP =
            "authenticate to a mapr cluster using a valid password";
    private static final String KERBEROS = "kerberos";
    private static final String KERBEROS_HELP = "authenticate to a mapr cluster using kerberos";
    private static final String RENEW = "renew";
    private static final String RENEW_HELP = "renew existing credentials for a mapr cluster";

    /*
     * Other more lower level commands
     */
    private static final String PRINT = "print";
    private static final String PRINT_HELP =
            "print information on your existing credentials";
    private static final String AUTHTEST = "authtest";
    private static final String AUTHTEST_HELP =
            "test authentication as a generic client";
    private static final String GENERATE_TICKET = "generateticket";
    private static final String GENERATE_TICKET_HELP =
            "generate a ticket of particular type";

    /*
     * Undo the effects of a login command
     */
    private static final String END1 = "end";
    /**
     * END1 and END2 are aliases; both route to logout in execute and share one help text in
     * printHelp.
     */
    private static final String END2 = "logout";
    private static final String END_HELP = "logout of cluster";

    /**
     * In seconds: 24 * 3600 = 86400, one day. Used by password -checkvalidity to accept an
     * existing ticket only if it was created within the last day.
     */
    private static final long MAPRLOGIN_TICKET_GENERATION_INTERVAL = 24 * 3600;
    static {
        // Runs once when the class is initialised, so it always happens before main or execute
        // handles any command.
        ShimLoader.load();
    }

    /**
     * Shown by getDesiredDurationInSecs just before it exits with status 1 on a rejected value.
     */
    private static void printDurationUsage() {
        StringBuilder builder = new StringBuilder();
        builder.append("-duration|renewal [Days:]Hours:Minutes \n");
        builder.append("OR -duration|renewal seconds");
        System.out.println(builder.toString());
    }

    /**
     * The default user shown is the Unix user logged in when the help is printed, which is the
     * same default that execute uses for -user.
     */
    private static void printGenerateTicketHelp() {
        UnixUserGroupHelper unixUserGroupHelperObj = new UnixUserGroupHelper();
        String userName = unixUserGroupHelperObj.getLoggedinUsername();
        StringBuilder builder = new StringBuilder();
        builder.append(GENERATE_TICKET).append("\n");
        builder.append("\t").append("-type service/crosscluster").append("\n");
        builder.append("\t").append("[ -cluster mapr cluster name ]").append("\n");
        builder.append("\t").append("[ -user UNIX user name of service identity. default: '")
                .append(userName).append("' ]").append("\n");
        builder.append("\t").append("-out ticket location").append("\n");
        builder.append("\t").append("[ -duration [Days:]Hours:Minutes OR -duration Seconds."
                + "default: cluster's ticket duration setting ]").append("\n");
        builder.append("\t").append("[ -renewal [Days:]Hours:Minutes OR -duration Seconds."
                + "default: cluster's ticket duration setting ]");
        System.out.println(builder.toString());
        LOG.info(builder.toString());
    }

    /**
     * Like the other help printers, it lists one command's options; help is chosen by printHelp
     * when an option is not recognised.
     */
    private static void printPasswordHelp() {
        UnixUserGroupHelper unixUserGroupHelperObj = new UnixUserGroupHelper();
        String userName = unixUserGroupHelperObj.getLoggedinUsername();
        StringBuilder builder = new StringBuilder();
        builder.append(PASSWORD).append("\n");
        builder.append("\t").append("[ -cluster mapr cluster name ]").append("\n");
        builder.append("\t").append("[ -user UNIX user name on MapR cluster. default: '")
                .append(userName).append("' ]").append("\n");
        builder.append("\t").append("[ -duration desired ticket duration in seconds. "
                + "default: cluster's ticket duration setting ]");
        System.out.println(builder.toString());
        LOG.info(builder.toString());
    }

    private static void printKerberosHelp() {
        StringBuilder builder = new StringBuilder();
        builder.append(KERBEROS).append("\n");
        builder.append("\t").append("[ -cluster mapr cluster name ]").append("\n");
        builder.append("\t").append("[ -duration desired ticket duration in seconds. "
                + "default: cluster's ticket duration setting ]");
        System.out.println(builder.toString());
        LOG.info(builder.toString());
    }

    private static void printAuthTestHelp() {
        StringBuilder builder = new StringBuilder();
        builder.append(AUTHTEST).append("\n");
        builder.append("\t").append("[ -cluster mapr cluster name ]");
        System.out.println(builder.toString());
    }

    private static void printEndHelp() {
        StringBuilder builder = new StringBuilder();
        builder.append(END1).append(" / ").append(END2).append("\n");
        builder.append("\t").append("[ -cluster mapr cluster name ]");
        System.out.println(builder.toString());
    }

    private static void printPrintHelp() {
        StringBuilder builder = new StringBuilder();
        builder.append(PRINT).append("\n");
        System.out.println(builder.toString());
    }

    private static void printRenewHelp() {
        StringBuilder builder = new StringBuilder();
        builder.append(RENEW).append("\n");
        builder.append("\t").append("[ -cluster mapr cluster name ]").append("\n");
        builder.append("\t").append("[ -duration desired ticket renew duration in seconds. "
                + "default: cluster's ticket renew duration setting ]");
        System.out.println(builder.toString());
    }

    /**
     * Shown when main gets no arguments, when execute meets an unknown command, or via printHelp
     * for an unknown command name.
     */
    private static void printUsage() {
        StringBuilder builder = new StringBuilder();
        builder.append("List of commands: \n");
        builder.append("\n");
        builder.append("\t").append(PASSWORD).append("\t").append(PASSWORD_HELP);
        builder.append("\n");
        builder.append("\t").append(KERBEROS).append("\t").append(KERBEROS_HELP);
        builder.append("\n");
        builder.append("\t").append(PRINT).append("   ").append("\t").append(PRINT_HELP);
        builder.append("\n");
        builder.append("\t").append(AUTHTEST).append("   ").append("\t").append(AUTHTEST_HELP);
        builder.append("\n");
        builder.append("\t").append(END1).append(" / ").append(END2)
                .append("\t").append(END_HELP);
        builder.append("\n");
        builder.append("\t").append(RENEW).append("\t").append(RENEW_HELP);
        builder.append("\n");
        builder.append("\t").append(GENERATE_TICKET).append("\t").append(GENERATE_TICKET_HELP);
        System.out.println(builder.toString());
        LOG.info(builder.toString());
    }

    /**
     * Matching is exact and case-sensitive, so "Print" falls through to the full usage list.
     */
    private static void printHelp(String command) {
        if (command.equals(PRINT)) {
            printPrintHelp();
        } else if (command.equals(AUTHTEST)) {
            printAuthTestHelp();
        } else if (command.equals(KERBEROS)) {
            printKerberosHelp();
        } else if (command.equals(PASSWORD)) {
            printPasswordHelp();
        } else if (command.equals(END1) || command.equals(END2)) {
            printEndHelp();
        } else if (command.equals(RENEW)) {
            printRenewHelp();
        } else if (command.equals(GENERATE_TICKET)) {
            printGenerateTicketHelp();
        } else {
            printUsage();
        }
    }

    /*
     * Print a ticket to standard out.
     */
    private static void printTicket(String cluster, Security.TicketAndKey tk) throws MapRLoginException {
        // Expiry is already a long, so the later expiration * 1000 for Date cannot overflow int.
        long expiration = tk.getExpiryTime();
        int uid = tk.getUserCreds().getUid();

        List<Integer> gids = tk.getUserCreds().getGidsList();
        String user = tk.getUserCreds().getUserName();
        System.out.print(cluster + ": ");
        // Creation time is an int count of seconds, so it is cast to long before being multiplied
        // by 1000; in int arithmetic any value above 2,147,483 would overflow.
        String creationTime = new Date(((long) (tk.getCreationTimeSec())) * 1000).toString();
        String renewalMsg;
        // A maximum renewal duration of zero is reported as not renewable instead of computing a
        // renewal end time.
        if (tk.getMaxRenewalDurationSec() == 0) {
            renewalMsg = "Not renewable";
        } else {
            // Both are int seconds, so the sum is widened to long before times 1000.
            renewalMsg = "RenewalTill = '" + new Date(((long) tk.getCreationTimeSec()
                    + tk.getMaxRenewalDurationSec()) * 1000).toString() + "'";
        }
        System.out.print("user = " + user
                + ", created = '" + creationTime + "', expires = '"
                + new Date(expiration * 1000)
                + "', "
                + renewalMsg
                + ", uid = " + uid + ", gids = ");
        // Prints the gids separated by ", " with no trailing separator; an empty list leaves
        // nothing after "gids = ".
        Iterator<Integer> iter = gids.iterator();
        while (iter.hasNext()) {
            Integer gid = iter.next();
            System.out.print(gid);
            if (iter.hasNext()) {
                System.out.print(", ");
            }
        }
        System.out.println();
    }

    /*
     * Open the keyfile and print any ticket that's present.
     */
    private static void handlePrint() throws Exception {
        // Out-parameter filled by GetTicketAndKeyForCluster; a nonzero value signals a lookup
        // error.
        MutableInt err = new MutableInt();
        String loc = JNISecurity.GetUserTicketAndKeyFileLocation();
        System.out.println("Opening keyfile " + loc);
        File file = new File(loc);
        // Existence is checked first so a missing keyfile gives a clear message before the native
        // loader is called.
        if (!file.exists()) {
            throw new MapRLoginException("keyfile not found");
        }
        // Loads the keyfile so that the per-cluster lookups below can find its tickets; any
        // nonzero return is reported as the error code.
        int errno = com.galvitor.security.Security.SetTicketAndKeyFile(loc);
        if (errno != 0) {
            throw new MapRLoginException("Problem reading keyfile, error = " + errno);
        }
        // Closing the BufferedReader at the end of the try block also closes this stream through
        // the InputStreamReader.
        FileInputStream inraw = new FileInputStream(file);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(inraw, "UTF-8"))) {
            String line = in.readLine();
            while (line != null) {
                // Only the first space-separated token of each keyfile line is used, and it is
                // taken as the cluster name.
                String cluster = line.split(" ")[0];
                Security.TicketAndKey tk = com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.ServerKey, cluster, err);
                // The first unreadable ticket aborts the loop, so tickets for earlier lines have
                // already been printed.
                if (tk == null || err.GetValue() != 0) {
                    throw new MapRLoginException("Problem reading the ticket of cluster '" + cluster + "', error = " + err.GetValue());
                }
                printTicket(cluster, tk);
                line = in.readLine();
            }
        }
    }

    /*
     * Specified in any of 3 formats [x:y:z]
     * 1. x:y:z: (Days, hours and minutes to seconds)
     * 2. x:y (hours and minutes to seconds)
     * 3. z (seconds)
     */
    @SuppressWarnings("checkstyle:magicnumber")
    private static long getDesiredDurationInSecs(String desiredDuration) {
        // Null or empty input exits with status 1 instead of returning a value.
        if (desiredDuration == null || desiredDuration.isEmpty()) {
            System.out.println("Invalid input for -duration. Please enter a numeric value");
            System.exit(1);
        }
        // The number of colon-separated parts selects the format: "1:2:30" gives 86400 + 7200 +
        // 1800 = 95400, "2:30" gives 9000, and "3600" gives 3600. Trailing empty parts are dropped
        // by split, so "5:" is read as 5 seconds.
        String[] times = desiredDuration.split(":");
        long durationInSecs = 0;
        long days = 0;
        long hours = 0;
        long minutes = 0;
        try {
            switch(times.length) {
                case 3:
                    days = Long.parseLong(times[0]);
                    hours = Long.parseLong(times[1]);
                    minutes = Long.parseLong(times[2]);
                    if (days < 0) {
                        System.out.println("Invalid days specified");
                        printDurationUsage();
                        System.exit(1);
                    }
                    if (hours < 0) {
                        System.out.println("Invalid hours specified");
                        printDurationUsage();
                        System.exit(1);
                    }
                    // Minutes from 0 to 60 inclusive are accepted; hours and days have no upper
                    // bound.
                    if (minutes < 0 || minutes > 60) {
                        System.out.println("Invalid minutes specified");
                        printDurationUsage();
                        System.exit(1);
                    }
                    durationInSecs = (days * 24 * 3600) + (hours * 3600) + (minutes * 60);
                    break;
                case 2:
                    hours = Long.parseLong(times[0]);
                    minutes = Long.parseLong(times[1]);
                    if (hours < 0) {
                        System.out.println("Invalid hours specified");
                        printDurationUsage();
                        System.exit(1);
                    }
                    if (minutes < 0 || minutes > 60) {
                        System.out.println("Invalid minutes specified");
                        printDurationUsage();
                        System.exit(1);
                    }
                    durationInSecs = hours * 3600 + minutes * 60;
                    break;
                case 1:
                    // A single part is taken as seconds with no range check here; the check after
                    // the switch rejects zero and negative values.
                    durationInSecs = Long.parseLong(times[0]);
                    break;
                // Reached with four or more parts, such as "1:2:3:4".
                default:
                    System.out.println("Incorrect usage of duration.");
                    printDurationUsage();
                    System.exit(1);
                    break;
            }
        } catch (NumberFormatException nfe) {
            System.out.println("Invalid input for duration " + desiredDuration +
                    " Please enter a numeric value");
            printDurationUsage();
            System.exit(1);
        }

        // Rejects totals that are not positive, such as "0", "0:0" or "-5".
        if (durationInSecs <= 0) {
            System.out.println("Invalid time specified");
            printDurationUsage();
            System.exit(1);
        }
        return durationInSecs;
    }

    @SuppressWarnings("checkstyle:methodlength")
    public static void execute(String[] args) throws Exception {
        String command;
        // main guarantees at least one argument; calling execute directly with an empty array
        // would throw ArrayIndexOutOfBoundsException.
        command = args[0];
        // print skips option parsing, the cluster lookup and the security check, and ignores any
        // further arguments.
        if (command.equals(PRINT)) {
            handlePrint();
            return;
        } else {
            // Defaults: the current cluster and the logged-in Unix user; -cluster and -user
            // override them.
            String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
            boolean clusterNameSpecified = false;
            String user = new UnixUserGroupHelper().getLoggedinUsername();
            Long desiredDurationInSecs = null;
            Long renewalDurationInSecs = null;
            String ticketLocation = null;
            GenTicketTypeRequest.TicketType type = null;
            boolean checkTicketValidity = false;
            // Each option that takes a value consumes the next argument through i++. An option
            // given last with no value falls into the final else and exits 1. If an option is
            // repeated, the later value wins.
            for (int i = 1; i < args.length; i++) {
                if (args[i].equals("-cluster") && (i != args.length - 1)) {
                    clusterName = args[i + 1];
                    clusterNameSpecified = true;
                    i++;
                } else if (args[i].equals("-out") && (i != args.length - 1)) {
                    ticketLocation = args[i + 1];
                    i++;
                } else if (args[i].equals("-user") && (i != args.length - 1)) {
                    user = args[i + 1];
                    i++;
                } else if (args[i].equals("-type") && (i != args.length - 1)) {
                    // The value is upper-cased before valueOf, so "service" matches; an unknown
                    // name throws IllegalArgumentException, which main reports before exiting 1.
                    type = GenTicketTypeRequest.TicketType.valueOf(args[i + 1].toUpperCase());
                    i++;
                } else if (args[i].equals("-duration") && (i != args.length - 1)) {
                    try {
                        desiredDurationInSecs = getDesiredDurationInSecs(args[i + 1]);
                        i++;
                    } catch (NumberFormatException nfe) {
                        System.out.println("Invalid input for -duration. Please enter a numeric value.");
                        System.exit(1);
                    }
                } else if (args[i].equals("-renewal") && (i != args.length - 1)) {
                    try {
                        renewalDurationInSecs = getDesiredDurationInSecs(args[i + 1]);
                        i++;
                    } catch (NumberFormatException nfe) {
                        System.out.println("Invalid input for -renewal " + args[i + 1] +
                                ". Please enter a numeric value.");
                        System.exit(1);
                    }
                } else if (args[i].equals("-checkvalidity")) {
                    checkTicketValidity = true;
                } else {
                    // Invalid combination of arguments
                    printHelp(command);
                    System.exit(1);
                }

            }
            // Checked after parsing so that a -cluster override applies; when security is off the
            // process exits with status 0, not as an error.
            if (!JNISecurity.IsSecurityEnabled(clusterName)) {
                String error = "Security is not enabled on the cluster: " + clusterName +
                        ". Running maprlogin will not login. If you think security should be enabled - " +
                        " please check your cluster configuration.";
                System.out.println(error);
                System.exit(0);
            }

            MapRLoginClient client = new MapRLoginHttpsClient();

            // Kerberos needs the JAAS config system property to name a file that exists; otherwise
            // the process exits 1 before the client is called.
            if (command.equals(KERBEROS)) {
                // Check if java.security.auth.login.config is set. If not, bail out
                String kerberosConfigFilePath =
                        System.getProperty("java.security.auth.login.config");
                if (kerberosConfigFilePath == null || kerberosConfigFilePath.isEmpty()) {
                    String error = "Kerberos configuration file not specified. "
                            + "Please specify it via -Djava.security.auth.login.config.";
                    System.err.println(error);
                    LOG.error(error);
                    System.exit(1);
                } else {
                    File file = new File(kerberosConfigFilePath);
                    if (!file.exists()) {
                        String error = "Kerberos configuration does not exist: '"
                                + kerberosConfigFilePath + "'. Cannot proceed without it.";
                        System.err.println(error);
                        LOG.error(error);
                        System.exit(1);
                    }
                }
                // Turn off ugi checks
                client.setCheckUGI(false);
                // desiredDurationInSecs is null when -duration was not given, and it is passed on
                // as is.
                client.getMapRCredentialsViaKerberos(clusterName, desiredDurationInSecs);
            } else if (command.equals(PASSWORD)) {
                // Skips prompting when the stored ticket has not expired and was created within
                // the last 86400 s; for example, at now = 100000 it needs expiry > 100000 and
                // creation > 13600. On a lookup error it goes on to prompt.
                if (checkTicketValidity) {
                    MutableInt err = new MutableInt();
                    Security.TicketAndKey tk =
                            com.galvitor.security.Security.GetTicketAndKeyForCluster(
                                    Security.ServerKeyType.ServerKey, clusterName, err);
                    if (err.GetValue() == 0) {
                        long currentTime = System.currentTimeMillis() / 1000;
                        long prevTicketGenIntervalTime =
                                currentTime - MAPRLOGIN_TICKET_GENERATION_INTERVAL;
                        // tk is only read when err is 0.
                        if (tk.getExpiryTime() > currentTime
                                && tk.getCreationTimeSec() > prevTicketGenIntervalTime) {
                            LOG.info("A valid ticket is already present.");
                            System.exit(0);
                        }
                    }
                }

                String passwordPrompt = "Password for user '" + user + "' at cluster '" +
                        clusterName + "': ";
                // The console path is used first; if there is no console, or readPassword returns
                // null at end of input, the code falls back to piped stdin.
                char passwd[];
                Console cons;
                // if console is not null then we are running in interactive
                // mode
                if ((cons = System.console()) != null &&
                        (passwd = cons.readPassword("[%s] ", passwordPrompt)) != null) {
                    String password = new String(passwd);
                    // Blanks the char array once the password has been copied into the String.
                    java.util.Arrays.fill(passwd, ' ');
                    client.getMapRCredentialsViaPassword(clusterName, user, password,
                            desiredDurationInSecs);
                } else if (System.in.available() > 0) {
                    // Non-interative mode. Try reading password from
                    // redirected stdin.
                    int numAvailable = System.in.available();
                    // Reads only the bytes reported available at this moment. The bytes are
                    // decoded with the platform default charset, and trim removes surrounding
                    // whitespace such as a trailing newline from piped input.
                    byte[] bytes = new byte[numAvailable];
                    System.in.read(bytes);
                    String password = new String(bytes);
                    password = password.trim();
                    client.getMapRCredentialsViaPassword(clusterName, user, password,
                            desiredDurationInSecs);
                } else {
                    // Neither a console nor piped input supplied a password.
                    String error = "Error obtaining user password from console";
                    System.err.println(error);
                    LOG.error(error);
                    System.exit(1);
                }
            } else if (command.equals(AUTHTEST)) {
                System.out.println("Attempting to pick up default credentials for cluster " +
                        clusterName);
                // Uses whatever credentials are already present for the cluster and prints success
                // only if the call returns without throwing.
                client.authenticateIfNeeded(clusterName);
                System.out.println("Successfully obtained credentials.");
            } else if (command.equals(END1) || command.equals(END2)) {
                // With -cluster, only that cluster is logged out; otherwise the no-argument logOut
                // is called.
                if (clusterNameSpecified) {
                    client.logOut(clusterName);
                } else {
                    client.logOut();
                }
            } else if (command.equals(RENEW)) {
                // Uses the -duration value as the renew duration; it is null when the option is
                // absent.
                client.renew(clusterName, desiredDurationInSecs);
            } else if (command.equals(GENERATE_TICKET)) {
                // generateticket needs both -type and -out; each missing one prints its help and
                // exits 1.
                if (type == null) {
                    System.out.println("Specify the type of the ticket");
                    printGenerateTicketHelp();
                    System.exit(1);
                }
                if (ticketLocation == null || ticketLocation.isEmpty()) {
                    System.out.println("Specify the  of location of the ticket");
                    printGenerateTicketHelp();
                    System.exit(1);
                }
                // Renewal defaults to the duration, so "-duration 2:00" gives 7200 for both
                // values; "-duration 7200 -renewal 3600" is rejected below.
                if (renewalDurationInSecs == null) {
                    renewalDurationInSecs = desiredDurationInSecs;
                }
                // The null check on the duration keeps the comparison from unboxing null; once the
                // duration is non-null, renewal is non-null too because of the default above.
                if (desiredDurationInSecs != null &&
                        desiredDurationInSecs > renewalDurationInSecs) {
                    System.out.println("Duration value cannot be more than renewal value");
                    System.exit(1);
                }
                client.generateTicket(type, user, clusterName, desiredDurationInSecs,
                        renewalDurationInSecs, ticketLocation);
            } else {
                // Unknown commands are caught only here, after option parsing and the security
                // check have already run.
                printUsage();
                System.exit(1);
            }
        }
    }

    public static void main(String[] args) {
        // With no arguments it prints usage and returns normally, so the exit status is 0.
        if ((args == null) || (args.length < 1)) {
            printUsage();
            return;
        }

        // Any exception from execute is logged with its stack trace, and its message goes to
        // stderr before the process exits 1; System.exit calls inside execute end the process
        // directly.
        try {
            execute(args);
        } catch (Exception e) {
            LOG.error("Login exception", e);
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }
}
