/*
 * Describes one network entry: either an IPv4 network given by a dotted address and a prefix
 * length, or a single host given by name, with a description and a set of strings kept alongside.
 * The constructor decides the mode: text that parses stores the network part of the address, and
 * anything else is kept as a host name. matches tests an address in the chosen mode, and
 * getNetwork and getNetmask turn the stored bits back into dotted text.
 */
package com.zalrorel.message;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpNetmask {
    static ResourceBundle messages =
        ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
    private int networkValue;
    private int hostBits;
    /**
     * Non-null only in host name mode; matches uses it to choose its branch.
     */
    String hostName = null;
    private HashSet<String> hosts = new HashSet<>();
    private String description = "";
    private static Logger log = LoggerFactory.getLogger(IpNetmask.class);

    public IpNetmask(String netAddr, String netMask) {
        int[] adr = new int[4];
        StringTokenizer st = new StringTokenizer(netAddr, ".");
        try {
            for (int i = 0; i < 4; i++) {
                adr[i] = Integer.parseInt(st.nextToken());
            }
            int val = 0;
            val = (val << 8) | adr[0];
            val = (val << 8) | adr[1];
            val = (val << 8) | adr[2];
            val = (val << 8) | adr[3];
            hostBits = 32 - Integer.parseInt(netMask);
            this.networkValue = (int) ((val & 0xFFFFFFFFL) >>> hostBits);
        } catch (Exception ex) {
            // not a dotted IPv4 address: treat it as a host name
            this.networkValue = 0;
            hostBits = 32;
            // Any failure lands here, including fewer than four parts or a non-numeric prefix, and
            // the whole address text becomes the host name.
            hostName = netAddr;
        }
    }

    public void setHosts(HashSet<String> hosts) {
        this.hosts = hosts;
    }

    public HashSet<String> getHosts() {
        return hosts;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    /**
     * In host name mode the name is resolved on every call and compared with equals; a name that
     * does not resolve matches nothing.
     */
    public boolean matches(InetAddress ip) {
        if (hostName == null) {
            if (!(ip instanceof Inet4Address)) {
                return false;
            }
            String s = ip.getHostAddress();
            log.info("Checking ip: " + s);

            int[] adr = new int[4];
            StringTokenizer st = new StringTokenizer(s, ".");
            for (int i = 0; i < 4; i++) {
                adr[i] = Integer.parseInt(st.nextToken());
            }
            int val = 0;
            val = (val << 8) | adr[0];
            val = (val << 8) | adr[1];
            val = (val << 8) | adr[2];
            val = (val << 8) | adr[3];
            return ((int) ((val & 0xFFFFFFFFL) >>> hostBits) == networkValue);
        } else {
            try {
                InetAddress addr = InetAddress.getByName(hostName);
                return ip.equals(addr);
            } catch (UnknownHostException ex) {
                return false;
            }
        }
    }

    public String getNetwork() {
        // Shifting back puts the network bits in place with zero host bits: 0xC0A801 << 8 is
        // 0xC0A80100, read out byte by byte from the low end as 192.168.1.0. In host name mode
        // networkValue is 0, which gives 0.0.0.0.
        int val = networkValue << hostBits;
        int[] res = new int[4];
        for (int i = 3; i >= 0; i--) {
            res[i] = val & 255;
            val = val >>> 8;
        }
        return "" + res[0] + "." + res[1] + "." + res[2] + "." + res[3];
    }

    public String getNetmask() {
        // For hostBits 8 the mask is 0xFFFFFF00, which is 255.255.255.0. The shift is done on a
        // long, so prefix 0 (hostBits 32) gives 0.0.0.0.
        int val = (int) (0xFFFFFFFFL >>> hostBits << hostBits);
        int[] res = new int[4];
        for (int i = 3; i >= 0; i--) {
            res[i] = val & 255;
            val = val >>> 8;
        }
        return "" + res[0] + "." + res[1] + "." + res[2] + "." + res[3];
    }

    public static int toPrefixLength(String netMask) {
        try {
            int[] adr = new int[4];
            StringTokenizer st = new StringTokenizer(netMask, ".");
            for (int i = 0; i < 4; i++) {
                adr[i] = Integer.parseInt(st.nextToken());
            }
            int val = 0;
            val = (val << 8) | adr[0];
            val = (val << 8) | adr[1];
            val = (val << 8) | adr[2];
            val = (val << 8) | adr[3];
            for (int i = 0; i < 33; i++) {
                if (((val >> i) & 1) == 1) {
                    return 32 - i;
                }
            }
            return 0;
        } catch (Throwable ex) {
            throw new NumberFormatException(messages.getString("Invalid_netmask"));
        }
    }
}
