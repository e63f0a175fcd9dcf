/*
 * Holds server settings and moves them to and from a Properties object. The settings are the
 * archive path, the listen port, allowed IP networks with their permitted sender hosts, remote
 * users with passwords and senders, and AutoExportSettings. load accepts allowed IPs either as one
 * separated "allowedIP" list or as indexed allowedIP.N entries, while store always writes the
 * indexed form. Indexed groups are read from 0 upward until the first missing index. Passwords are
 * held as plain text in memory and written encrypted and hex-encoded. The getters return the live
 * collections, so callers change this object's state directly.
 */
package com.zalrorel.message;

import com.v2.util.PasswordCipher;
import com.zalrorel.message.files.HexUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class MessageConfig {

  private String archivePath = "";

  /**
   * Kept when the port property is missing or not a number, because load ignores the parse
   * failure.
   */
  private int port = 8872;

  private boolean allowRemoteByUser;

  /**
   * Keyed by user name. store numbers users in this map's iteration order, so remoteUser.N indices
   * can differ between saves.
   */
  private Map<String, SenderInfo> remoteUsers = new HashMap<String, SenderInfo>();

  private List<IpNetmask> allowedIPs = new ArrayList<IpNetmask>();

  private AutoExportSettings mailSettings = new AutoExportSettings();

  /**
   * The same static cipher encrypts in store and decrypts in load, so stored passwords round-trip
   * within this class.
   */
  private static final PasswordCipher crypter = new PasswordCipher();

  @SuppressWarnings({"PMD.MethodReturnsInternalArray"})
  public final String getArchivePath() {
    return archivePath;
  }

  public final void setArchivePath(final String archivePath) {
    this.archivePath = archivePath;
  }

  public final int getPort() {
    return port;
  }

  public final void setPort(final int port) {
    this.port = port;
  }

  public final boolean isAllowRemoteByUser() {
    return allowRemoteByUser;
  }

  public final void setAllowRemoteByUser(final boolean allowRemoteByUser) {
    this.allowRemoteByUser = allowRemoteByUser;
  }

  @SuppressWarnings({"PMD.MethodReturnsInternalArray"})
  public final Map<String, SenderInfo> getRemoteUsers() {
    return remoteUsers;
  }

  public final void setRemoteUsers(final Map<String, SenderInfo> remoteUsers) {
    this.remoteUsers = remoteUsers;
  }

  public final List<IpNetmask> getAllowedIPs() {
    return allowedIPs;
  }

  public final void setAllowedIPs(final List<IpNetmask> allowedIPs) {
    this.allowedIPs = allowedIPs;
  }

  @SuppressWarnings({"PMD.MethodReturnsInternalArray"})
  public final AutoExportSettings getMailSettings() {
    return mailSettings;
  }

  public final void setMailSettings(final AutoExportSettings mailSettings) {
    this.mailSettings = mailSettings;
  }

  public void load(final Properties props) {
    archivePath = props.getProperty("archivePath", "");

    String allowedIPsSerialized = props.getProperty("allowedIP");
    if (allowedIPsSerialized == null) {
      // indexed entries: allowedIP.N, allowedSenders.N, allowedIPComments.N
      allowedIPs = new ArrayList<IpNetmask>();
      int counter = 0;
      while (true) {
        // Reading stops at the first gap: with allowedIP.0, allowedIP.1 and allowedIP.3, only two
        // entries load.
        String ip = props.getProperty("allowedIP." + counter);
        if (ip == null) {
          break;
        }
        IpNetmask allowed = parseAllowedIP(ip);

        // Expects allowedSenders.N next to every allowedIP.N, as store writes. The value is split
        // on commas and semicolons, e.g. "hostA,hostB;hostC" gives three hosts.
        StringTokenizer tok = new StringTokenizer(props.getProperty("allowedSenders." + counter), ",;");
        HashSet<String> allowedHosts = new HashSet<String>();
        while (tok.hasMoreTokens()) {
          String s = tok.nextToken();
          allowedHosts.add(s);
        }
        allowed.setHosts(allowedHosts);
        allowed.setDescription(props.getProperty("allowedIPComments." + counter, ""));

        allowedIPs.add(allowed);

        counter++;
      }
    } else {
      // single separated list of addresses
      allowedIPs = parseAllowedIPs(allowedIPsSerialized);
    }

    try {
      // Integer.parseInt throws for a missing or malformed value, which leaves the port at its
      // previous value.
      port = Integer.parseInt(props.getProperty("port"));
    } catch (Throwable e) {
      // ignore
    }

    // Mail and export settings are read from the same Properties object.
    mailSettings.load(props);

    // A missing value, or anything other than "true" ignoring case, gives false.
    allowRemoteByUser = Boolean.parseBoolean(props.getProperty("allowRemoteByUser"));

    int myCounter = 0;
    // Replaced rather than merged, so users absent from props are dropped.
    remoteUsers = new HashMap<String, SenderInfo>();
    while (true) {
      String user = props.getProperty("remoteUser." + myCounter);
      if (user == null) {
        break;
      }

      SenderInfo si = new SenderInfo();
      // remotePasswd.N holds the password encrypted and hex-encoded,
      // and an empty value means no password.
      si.password = props.getProperty("remotePasswd." + myCounter);
      // Expects remotePasswd.N to be present for every remoteUser.N, as store writes it.
      if (!si.password.equals("")) {
        si.password = new String(crypter.decrypt(HexUtils.hexToBytes(si.password)));
      }

      StringTokenizer tok = new StringTokenizer(props.getProperty("remoteAllowedSenders." + myCounter), ",;");
      HashSet<String> allowedSenders = new HashSet<String>();
      while (tok.hasMoreTokens()) {
        String s = tok.nextToken();
        allowedSenders.add(s);
      }
      si.senders = allowedSenders;

      si.comment = props.getProperty("remoteUserComments." + myCounter, "");

      // If the same user name appears at two indices, the later one overwrites the earlier.
      remoteUsers.put(user, si);

      myCounter++;
    }
  }


  private List<IpNetmask> parseAllowedIPs(final String allowedIPs) {
    List<IpNetmask> result = new ArrayList<IpNetmask>();
    StringTokenizer tok = new StringTokenizer(allowedIPs, ",; ");
    while (tok.hasMoreElements()) {
      result.add(parseAllowedIP(tok.nextToken()));
    }
    return result;
  }


  // an address without a prefix length is taken as a single host (/32)
  private IpNetmask parseAllowedIP(final String allowed) {
    int sepIndex = allowed.indexOf("/");
    if (sepIndex < 0) {
      return new IpNetmask(allowed, "32");
    }
    return new IpNetmask(allowed.substring(0, sepIndex), allowed.substring(sepIndex + 1));
  }

  public void store(final Properties props) {
    props.setProperty("archivePath", archivePath);

    int counter = 0;
    for (IpNetmask ipn : allowedIPs) {
      // Entries with a hostName are saved by name. Others are saved as the network, a slash, and
      // toPrefixLength of the netmask, which is the form parseAllowedIP reads back.
      if (ipn.hostName == null) {
        props.setProperty("allowedIP." + counter, ipn.getNetwork() + "/" + IpNetmask.toPrefixLength(ipn.getNetmask()));
      } else {
        props.setProperty("allowedIP." + counter, ipn.hostName);
      }

      StringBuilder sb = new StringBuilder();
      for (String s : ipn.getHosts()) {
        sb.append(s).append(",");
      }
      String senderAddrs = "";
      if (sb.length() > 0) {
        // Drops the trailing comma, e.g. hosts {a, b} become "a,b". An empty set gives "", which
        // loads back as no hosts.
        senderAddrs = sb.toString().substring(0, sb.length() - 1);
      }
      props.setProperty("allowedSenders." + counter, senderAddrs);

      props.setProperty("allowedIPComments." + counter, ipn.getDescription());

      counter++;
    }

    // Written as a decimal string, which load parses with Integer.parseInt.
    props.setProperty("port", "" + port);

    mailSettings.save(props);

    props.setProperty("allowRemoteByUser", String.valueOf(allowRemoteByUser));

    // User indices restart at 0, separate from the allowedIP indices above.
    counter = 0;
    for (Map.Entry<String, SenderInfo> esi : remoteUsers.entrySet()) {
      props.setProperty("remoteUser." + counter, esi.getKey());

      SenderInfo si = esi.getValue();

      String password = si.password;
      // An empty password stays "", which load treats as no password; any other password is
      // encrypted, then hex-encoded.
      if (!si.password.equals("")) {
        password = HexUtils.bytesToHex(crypter.encrypt(si.password.toCharArray()));
      }
      props.setProperty("remotePasswd." + counter, password);

      StringBuilder sb = new StringBuilder();
      for (String s : si.senders) {
        sb.append(s).append(",");
      }
      String senderAddrs = "";
      if (sb.length() > 0) {
        senderAddrs = sb.toString().substring(0, sb.length() - 1);
      }
      // Uses the same comma-joined form that load splits on commas and semicolons.
      props.setProperty("remoteAllowedSenders." + counter, senderAddrs);

      props.setProperty("remoteUserComments." + counter, si.comment);

      counter++;
    }

  }

}
