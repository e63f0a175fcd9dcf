/*
 * Matches IPv4 addresses against a network given as a dotted address plus a prefix length, or,
 * when that input can't be parsed, against a host name resolved on each check. The constructor
 * stores the address already shifted right by 32 minus the prefix, so matches only shifts the
 * candidate the same way and compares. getNetworkAddress and getNetmask rebuild dotted strings
 * from those two fields, and parseNetmask turns a dotted mask into the prefix length the
 * constructor expects.
 */
package com.zalrorel.message;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class IpMatcher {
	static ResourceBundle messageBundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

    private int network;
    private int shift;
    /**
     * Set only when the constructor fails to parse; a non-null value switches matches to name
     * comparison.
     */
    String rawAddress = null;
    private HashSet<String> names = new HashSet<String>();
    private String label = "";
    public IpMatcher(String ip, String netmaskInBits) {
        int[] octets = new int[4];
        StringTokenizer st = new StringTokenizer(ip, ".");
        try {
            for (int i = 0; i < 4; i++) {
                octets[i] = Integer.parseInt(st.nextToken());
            }
            network = (octets[0] << 8 | octets[1]) << 8 | octets[2];
            network = network << 8 | octets[3];
            shift = 32 - Integer.parseInt(netmaskInBits);
            // Masking to a long before the unsigned shift lets a shift of 32 (prefix 0) yield 0
            // instead of leaving an int unchanged, so prefix 0 matches every IPv4 address.
            network = (int) ((network & 0xFFFFFFFFL) >>> shift);
        } catch (Exception ex) {
            // not a numeric address: match by host name instead
            network = 0;
            // Reached on a missing or non-numeric octet, and also on a non-numeric prefix.
            shift = 32;
            rawAddress = ip;
        }
    }

    /**
     * Stores the caller's set itself, so later changes to it show through getNames.
     */
    public void setNames(HashSet<String> names) {
        this.names = names;
    }

    public HashSet<String> getNames() {
        return names;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean matches(InetAddress ia) {
        if (rawAddress == null) {
            // IPv6 addresses never match a numeric network.
            if (!(ia instanceof Inet4Address)) {
                return false;
            }
            String ip = ia.getHostAddress();
            System.out.println("Checking ip: " + ip);
            System.out.println("IP matcher ip: " + getNetworkAddress() + " allowed " + network);
            System.out.println("IP matcher netmask: " + getNetmask() + " shift " + shift);
            int[] octets = new int[4];
            StringTokenizer st = new StringTokenizer(ip, ".");
            for (int i = 0; i < 4; i++) {
                octets[i] = Integer.parseInt(st.nextToken());
            }
            int hostAddress = (octets[0] << 8 | octets[1]) << 8 | octets[2];
            hostAddress = hostAddress << 8 | octets[3];
            return (int) ((hostAddress & 0xFFFFFFFFL) >>> shift) == network;
        } else {
            try {
                // Resolves the name on every call; an unresolvable name simply fails to match.
                return ia.equals(InetAddress.getByName(rawAddress));
            } catch (UnknownHostException ex) {
                return false;
            }
        }
    }

    /**
     * Shifts the stored bits back; e.g. 0xC0A801 shifted left by 8 gives 192.168.1.0.
     */
    public String getNetworkAddress() {
        int addr = network << shift;
        int[] octets = new int[4];
        for (int i = 3; i >= 0; i--) {
            octets[i] = addr & 0xFF;
            addr = addr >>> 8;
        }
        return "" + octets[0] + "." +
               octets[1] + "." + octets[2] + "." + octets[3];
    }

    public String getNetmask() {
        // With shift 8 the mask is 0xFFFFFF00, giving 255.255.255.0.
        int mask = (int) (0xFFFFFFFFL >>> shift << shift);
        int[] octets = new int[4];
        for (int i = 3; i >= 0; i--) {
            octets[i] = mask & 0xFF;
            mask = mask >>> 8;
        }
        return "" + octets[0] + "." +
               octets[1] + "." + octets[2] + "." + octets[3];

    }

    public static int parseNetmask(String mask) throws
            NumberFormatException {
        try {
            int[] octets = new int[4];
            StringTokenizer st = new StringTokenizer(mask, ".");
            for (int i = 0; i < 4; i++) {
                octets[i] = Integer.parseInt(st.nextToken());
            }
            int addr = (octets[0] << 8 | octets[1]) << 8 | octets[2];
            addr = addr << 8 | octets[3];
            for (int i = 0; i < 33; i++) {
                if (((addr >> i) & 1) == 1) {
                    return 32 - i;
                }
            }
            return 0;
        } catch (Throwable ex) {
            throw new NumberFormatException(messageBundle.getString("Invalid_netmask"));
        }
    }

    /**
     * Prints results for a /0 mask, under which the matcher's network and mask are both 0 and any
     * IPv4 address matches.
     */
    public static void selfTest(String[] args) throws Exception {
        System.out.println(InetAddress.getByName("testhost.example"));
        int n = parseNetmask("0.0.0.0");
        System.out.println(n);
        IpMatcher m = new IpMatcher("10.136.2.244", "" + n);
        System.out.println(m.getNetmask());
        System.out.println(m.getNetworkAddress());
        System.out.println(m.network);
        System.out.println(m.shift);
        System.out.println(m.matches(InetAddress.getByName("1.1.1.1")));
    }
}
