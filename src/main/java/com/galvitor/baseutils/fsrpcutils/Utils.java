package com.galvitor.baseutils.fsrpcutils;

import com.galvitor.fs.proto.Common;

public class Utils
{
    /**
     * The server's addresses as "a.b.c.d:port" text, for log messages; an IPv4 address is held
     * as an int with the first octet in the high byte.
     */
    public static String PrintServerIpAddress(Common.Server s)
    {
        // Empty when the server lists no addresses.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.getIpsCount(); i++)
        {
            int h = s.getIps(i).getHost();
            if (i > 0)
                sb.append(", ");
            sb.append((h >>> 24) & 0xff).append('.').append((h >>> 16) & 0xff).append('.')
              .append((h >>> 8) & 0xff).append('.').append(h & 0xff)
              .append(':').append(s.getIps(i).getPort());
        }
        return sb.toString();
    }
}
