package com.zalrorel.message;

import com.v2.util.PasswordCipher;
import com.v2.util.TextUtils;
import com.zalrorel.message.naming.NameEntry;
import com.zalrorel.message.util.HexCodec;
import com.zalrorel.viperclients.common.MailSettings;
import com.zalrorel.viperclients.common.GeneralSettings;
import com.zalrorel.viperclients.common.TimeoutSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

public class GatewayConfig extends HashMap<String, Properties> {
	public static final String[] UNIT_NAMES = { "inch", "mm", "point" };

	public static final double[] UNIT_SCALES = { 72.27D, 2.8452756D, 1.0D };

	private static int lastInvoiceNo = 0;

	public LinkedList<ArchiveRequest> senders = new LinkedList<ArchiveRequest>();

	public boolean spoolDirHasSubdirs;

	String archivePath = null;

	String receiverId = null;

	boolean useProxy = false;

	String proxyAddr = null;

	int proxyPort = -1;

	boolean runEvery = false;

	int pollInterval = 0;

	boolean runAt = false;

	int runAtMinutes = 0;

	public OutputOptions serverSettings = new OutputOptions();

	boolean proxyAuth = false;

	String proxyUser = "";

	String proxyPass = "";

	boolean splitFiles = false;

	String language = null;

	int port = 8872;

	String psPageStart = "";

	String psPageEnd = "";

	int usePsSplit = 0;

	boolean enabled = true;

	public TreeMap<String, NameEntry> namingByGateway = new TreeMap<String, NameEntry>();

	boolean usePdf;

	public String pdf2psCommand;

	static final String FORMAT_ASC = "ASC";

	public static final String FORMAT_TXT = "TXT";

	public static final String FORMAT_PS = "PS";

	public static final String FORMAT_PCL = "PCL";

	public static final String FORMAT_PDF = "PDF";

	public static final String FORMAT_HTML = "HTML";

	public static final String[] FORMATS = { FORMAT_ASC, FORMAT_TXT, FORMAT_PS, FORMAT_PCL, FORMAT_PDF, FORMAT_HTML };

	static final String EXT_PCL = ".pcl";

	public static final String EXT_TXT = ".txt";

	public static final String EXT_PS = ".ps";

	static final String EXT_ASC = ".asc";

	static final String EXT_PDF = ".pdf";

	static final String EXT_HTML = ".html";

	public static final String[] EXTENSIONS = { EXT_ASC, EXT_TXT, EXT_PS, EXT_PCL, EXT_PDF, EXT_HTML };

	public static final String INTERNAL_PREFIX = "internal_";

	public static final String INTERNAL_SUFFIX = "_internal";

	GeneralSettings printSettings = new GeneralSettings();

	public HtmlPrintingSettings psSettings = new HtmlPrintingSettings();

	String logPath = "";

	boolean dontAskPasswd = false;

	MailSettings commonSettings = new MailSettings();

	public PclFontSettings pdfSettings = new PclFontSettings();

	String attachmentsFolderPath = "";

	boolean allowAttachments;

	boolean askForAttachments;

	boolean attMatchedByFirstNChars;

	short attMatchingCharCount;

	TimeoutSettings timeoutSettings;

	boolean ignoreGsErr;

	ArrayList<IpMatcher> allowedIps;

	AutoExportSettings reportSettings;

	boolean allowRemoteByUser;

	Map<String, FieldGroup> remoteUsers;

	static final PasswordCipher CIPHER = new PasswordCipher();

	public boolean convPdfAttToPs;

	boolean sendPdfDirectly;

	public GatewayConfig() {
		this.timeoutSettings = new TimeoutSettings();
		this.allowedIps = new ArrayList<IpMatcher>();
		this.reportSettings = new AutoExportSettings();
		this.remoteUsers = new HashMap<String, FieldGroup>();
	}

	private static void applyInvoiceNo(Properties properties) throws MessageException {
		String value = properties.getProperty("invoiceNo");
		if (value != null) {
			lastInvoiceNo = 0;
			try {
				lastInvoiceNo = Integer.parseInt(value);
			} catch (Exception ex) {
				throw new MessageException(Message.bundle.getString("Invalid_Invoice_NO"), ex);
			}
			if (lastInvoiceNo < 0) {
				throw new MessageException(Message.bundle.getString("Invalid_Invoice_NO"));
			}
		}
	}

	public void load(File file) throws MessageException {
		Properties properties = new Properties();
		try {
			FileInputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			throw new MessageException(Message.bundle.getString("Error_reading_config"), ex);
		}
		applyInvoiceNo(properties);
		String senderId = properties.getProperty("senderID");
		int i;
		if (senderId == null) {
			i = 0;
			while ((senderId = properties.getProperty("senderID." + i)) != null) {
				ArchiveRequest sender = new ArchiveRequest(senderId, properties.getProperty("spooldir." + i, ""));
				String invoiceNo = properties.getProperty("invoiceNo." + i);
				if (invoiceNo != null) {
					int number = 0;
					try {
						number = Integer.parseInt(invoiceNo);
					} catch (Exception ex) {
						throw new MessageException(Message.bundle.getString("Invalid_Invoice_NO"), ex);
					}
					if (number < 0) {
						throw new MessageException(Message.bundle.getString("Invalid_Invoice_NO"));
					}
					sender.nextDocumentId = number;
				} else {
					sender.nextDocumentId = lastInvoiceNo;
				}
				this.senders.add(sender);
				i++;
			}
		} else {
			ArchiveRequest sender = new ArchiveRequest(senderId, properties.getProperty("spooldir", ""));
			sender.nextDocumentId = lastInvoiceNo;
			this.senders.add(sender);
		}
		this.spoolDirHasSubdirs = Boolean.parseBoolean(properties.getProperty("spoolDirHasSubdirs"));
		this.archivePath = properties.getProperty("archivePath", "");
		this.receiverId = properties.getProperty("receiverID");
		if (this.receiverId == null) {
			this.receiverId = "0_0";
		}
		if (this.receiverId.equals("")) {
			this.receiverId = "0_0";
		}
		try {
			this.proxyPort = Integer.parseInt("" + properties.getProperty("proxyPort"));
		} catch (NumberFormatException ex) {
			this.proxyPort = 8080;
		}
		String companyPaper = properties.getProperty("companyPaper");
		if (companyPaper != null) {
			String companyPaper2 = properties.getProperty("companyPaper2", "");
			for (ArchiveRequest sender : this.senders) {
				sender.companyPaper = companyPaper;
				sender.companyPaper2 = companyPaper2;
			}
		} else {
			for (i = 0; i < this.senders.size(); i++) {
				ArchiveRequest sender = this.senders.get(i);
				sender.companyPaper = properties.getProperty("companyPaper." + i, "");
				sender.companyPaper2 = properties.getProperty("companyPaper2." + i, "");
			}
		}
		String watermarkPaper = properties.getProperty("watermarkPaper");
		if (watermarkPaper != null) {
			for (ArchiveRequest sender : this.senders) {
				sender.watermarkPaper = watermarkPaper;
			}
		} else {
			for (i = 0; i < this.senders.size(); i++) {
				this.senders.get(i).watermarkPaper = properties.getProperty("watermarkPaper." + i, "");
			}
		}
		String useArchive = properties.getProperty("useArchive");
		if (useArchive != null) {
			boolean archiveEnabled = Boolean.parseBoolean(useArchive);
			for (ArchiveRequest sender : this.senders) {
				sender.useArchive = archiveEnabled;
			}
		} else {
			for (i = 0; i < this.senders.size(); i++) {
				this.senders.get(i).useArchive = Boolean.parseBoolean(properties.getProperty("useArchive." + i));
			}
		}
		this.useProxy = ("" + properties.getProperty("useProxy")).equals("true");
		this.proxyAddr = ("" + properties.getProperty("proxyAddr"));
		for (i = 1;; i++) {
			Properties gatewayProperties = new Properties();
			String gatewayId = properties.getProperty("gateway." + i + ".ID");
			if (gatewayId == null) {
				break;
			}
			String url = properties.getProperty("gateway." + i + ".url");
			gatewayProperties.setProperty("url", "" + url);
			String backupUrl = properties.getProperty("gateway." + i + ".backupUrl");
			if (backupUrl != null) {
				gatewayProperties.setProperty("backupUrl", backupUrl);
			}
			put(gatewayId, gatewayProperties);
		}
		int namingIndex = 0;
		while (true) {
			String keyPrefix = "naming." + namingIndex + ".";
			String gwId = properties.getProperty(keyPrefix + "gwID");
			if (gwId == null) {
				break;
			}
			NameEntry entry = new NameEntry(gwId);
			entry.setGatewayRemoved(Boolean.parseBoolean(properties.getProperty(keyPrefix + "gwRemoved")));
			boolean knownGateway = containsKey(gwId);
			for (int f = 0; f < FORMATS.length; f++) {
				String format = FORMATS[f];
				String formatKey = keyPrefix + format;
				entry.setActive(format, knownGateway & Boolean.parseBoolean(properties.getProperty(formatKey + ".active")));
				String prefix = properties.getProperty(formatKey + ".prefix");
				if (prefix == null) {
					prefix = gwId + "_";
				}
				entry.setIdentifier(format, prefix);
				String suffix = properties.getProperty(formatKey + ".sufix");
				if (suffix == null) {
					suffix = EXTENSIONS[f];
				}
				entry.setSuffix(format, suffix);
			}
			this.namingByGateway.put(gwId, entry);
			namingIndex++;
		}
		// Gateways without a naming entry get the default prefix and extensions
		for (String gatewayId : keySet()) {
			if (!this.namingByGateway.containsKey(gatewayId)) {
				NameEntry entry = new NameEntry(gatewayId);
				entry.setGatewayRemoved(false);
				String prefix = gatewayId + "_";
				for (int f = 0; f < FORMATS.length; f++) {
					String format = FORMATS[f];
					entry.setActive(format, true);
					entry.setIdentifier(format, prefix);
					entry.setSuffix(format, EXTENSIONS[f]);
				}
				this.namingByGateway.put(gatewayId, entry);
			}
		}
		String value = "" + properties.getProperty("pollInterval");
		try {
			this.pollInterval = Integer.parseInt(value);
		} catch (Exception ex) {
			this.pollInterval = 600000;
		}
		this.runEvery = ("" + properties.getProperty("runEvery")).equals("false") ? false : true;
		this.runAt = ("" + properties.getProperty("runAt")).equals("true");
		value = "" + properties.getProperty("runAtMinutes");
		try {
			this.runAtMinutes = Integer.parseInt(value);
		} catch (Exception ex) {
			this.runAtMinutes = 720;
		}
		try {
			this.proxyAuth = "true".equals(properties.getProperty("proxyAuth"));
			this.proxyUser = properties.getProperty("proxyUser");
			this.proxyPass = properties.getProperty("proxyPass");
			// A missing user or password throws here and resets proxy authentication
			this.proxyUser.length();
			this.proxyPass.length();
		} catch (Exception ex) {
			this.proxyAuth = false;
			this.proxyUser = "";
			this.proxyPass = "";
		}
		try {
			this.splitFiles = "true".equals(properties.getProperty("splitFiles"));
		} catch (Exception ex) {
			this.splitFiles = false;
		}
		this.language = properties.getProperty("language");
		String allowedIp = properties.getProperty("allowedIP");
		IpMatcher matcher;
		if (allowedIp == null) {
			this.allowedIps = new ArrayList<IpMatcher>();
			i = 0;
			while ((allowedIp = properties.getProperty("allowedIP." + i)) != null) {
				matcher = parseIpRule(allowedIp);
				StringTokenizer tokenizer = new StringTokenizer(properties.getProperty("allowedSenders." + i), ",;");
				HashSet senderIds = new HashSet();
				while (tokenizer.hasMoreTokens()) {
					senderIds.add(tokenizer.nextToken());
				}
				matcher.setNames(senderIds);
				matcher.setLabel(properties.getProperty("allowedIPComments." + i, ""));
				this.allowedIps.add(matcher);
				i++;
			}
		} else {
			this.allowedIps = parseIpList(allowedIp);
		}
		try {
			this.port = Integer.parseInt(properties.getProperty("port"));
		} catch (Throwable ex) {
		}
		this.usePsSplit = Integer.parseInt(properties.getProperty("usePSSplit", "0"));
		this.psPageEnd = properties.getProperty("psPageEnd", "");
		this.psPageStart = properties.getProperty("psPageStart", "");
		this.serverSettings.loadFromProperties(properties);
		this.printSettings.load(properties);
		this.usePdf = Boolean.parseBoolean(properties.getProperty("usePDF", "true"));
		this.pdf2psCommand = properties.getProperty("pdf2psCommand");
		this.logPath = properties.getProperty("logPath", "");
		this.dontAskPasswd = Boolean.parseBoolean(properties.getProperty("dontAskPasswd"));
		this.psSettings.loadFrom(properties);
		this.commonSettings.load(properties);
		this.pdfSettings.load(properties);
		this.askForAttachments = Boolean.parseBoolean(properties.getProperty("askForAttachments"));
		String allowAttachmentsValue = properties.getProperty("allowAttachments");
		if (allowAttachmentsValue == null) {
			// Without allowAttachments the askForAttachments value decides
			this.allowAttachments = this.askForAttachments;
			this.askForAttachments = true;
		} else {
			this.allowAttachments = Boolean.parseBoolean(allowAttachmentsValue);
		}
		this.attMatchedByFirstNChars = Boolean.parseBoolean(properties.getProperty("attInSpoolFolderMatchedByFirstNChars"));
		try {
			this.attMatchingCharCount = Short.parseShort(properties.getProperty("noCharsForAttMatching"));
		} catch (Exception ex) {
		}
		this.attachmentsFolderPath = properties.getProperty("attachmentsFolderPath", "");
		this.timeoutSettings.load(properties);
		this.ignoreGsErr = Boolean.parseBoolean(properties.getProperty("ignoreGSErr"));
		this.reportSettings.load(properties);
		this.allowRemoteByUser = Boolean.parseBoolean(properties.getProperty("allowRemoteByUser"));
		i = 0;
		this.remoteUsers = new HashMap<String, FieldGroup>();
		String remoteUser;
		while ((remoteUser = properties.getProperty("remoteUser." + i)) != null) {
			FieldGroup group = new FieldGroup();
			group.name = properties.getProperty("remotePasswd." + i);
			if (!group.name.equals("")) {
				group.name = new String(CIPHER.decrypt(HexCodec.fromHex(group.name)));
			}
			StringTokenizer tokenizer = new StringTokenizer(properties.getProperty("remoteAllowedSenders." + i), ",;");
			HashSet senderIds = new HashSet();
			while (tokenizer.hasMoreTokens()) {
				senderIds.add(tokenizer.nextToken());
			}
			group.values = senderIds;
			group.description = properties.getProperty("remoteUserComments." + i, "");
			this.remoteUsers.put(remoteUser, group);
			i++;
		}
		this.convPdfAttToPs = Boolean.parseBoolean(properties.getProperty("convPDFAtt2PS"));
		this.sendPdfDirectly = Boolean.parseBoolean(properties.getProperty("sendPDFDirectly"));
	}

	private ArrayList<IpMatcher> parseIpList(String value) {
		ArrayList list = new ArrayList();
		for (StringTokenizer tokenizer = new StringTokenizer(value, ",; "); tokenizer.hasMoreElements();) {
			list.add(parseIpRule(tokenizer.nextToken()));
		}
		return list;
	}

	private IpMatcher parseIpRule(String rule) {
		int slash = rule.indexOf("/");
		if (slash < 0) {
			return new IpMatcher(rule, "32");
		}
		return new IpMatcher(rule.substring(0, slash), rule.substring(slash + 1));
	}

	void save(File file) throws IOException {
		Properties properties = new Properties();
		properties.setProperty("pollInterval", "" + this.pollInterval);
		properties.setProperty("runEvery", "" + this.runEvery);
		properties.setProperty("runAt", "" + this.runAt);
		properties.setProperty("runAtMinutes", "" + this.runAtMinutes);
		int i = 0;
		for (ArchiveRequest sender : this.senders) {
			properties.setProperty("senderID." + i, sender.senderId);
			properties.setProperty("spooldir." + i, sender.folder);
			properties.setProperty("companyPaper." + i, sender.companyPaper);
			properties.setProperty("companyPaper2." + i, sender.companyPaper2);
			properties.setProperty("watermarkPaper." + i, sender.watermarkPaper);
			properties.setProperty("useArchive." + i, "" + sender.useArchive);
			properties.setProperty("invoiceNo." + i, "" + sender.nextDocumentId);
			i++;
		}
		properties.setProperty("spoolDirHasSubdirs", String.valueOf(this.spoolDirHasSubdirs));
		properties.setProperty("archivePath", this.archivePath);
		properties.setProperty("receiverID", this.receiverId);
		properties.setProperty("useProxy", "" + this.useProxy);
		properties.setProperty("proxyAddr", "" + this.proxyAddr);
		properties.setProperty("proxyPort", "" + this.proxyPort);
		properties.setProperty("proxyAuth", "" + this.proxyAuth);
		properties.setProperty("proxyUser", this.proxyUser);
		properties.setProperty("proxyPass", "" + this.proxyPass);
		properties.setProperty("splitFiles", "" + this.splitFiles);
		i = 0;
		for (IpMatcher matcher : this.allowedIps) {
			if (matcher.rawAddress == null) {
				properties.setProperty("allowedIP." + i, matcher.getNetworkAddress() + "/" + IpMatcher.parseNetmask(matcher.getNetmask()));
			} else {
				properties.setProperty("allowedIP." + i, matcher.rawAddress);
			}
			StringBuilder builder = new StringBuilder();
			for (String name : matcher.getNames()) {
				builder.append(name).append(",");
			}
			String joined = "";
			if (builder.length() > 0) {
				joined = builder.toString().substring(0, builder.length() - 1);
			}
			properties.setProperty("allowedSenders." + i, joined);
			properties.setProperty("allowedIPComments." + i, matcher.getLabel());
			i++;
		}
		properties.setProperty("port", "" + this.port);
		properties.setProperty("usePSSplit", "" + this.usePsSplit);
		properties.setProperty("psPageStart", this.psPageStart);
		properties.setProperty("psPageEnd", this.psPageEnd);
		if (this.language != null) {
			properties.setProperty("language", this.language);
		}
		i = 1;
		for (String gatewayId : keySet()) {
			Properties gatewayProperties = get(gatewayId);
			String url = gatewayProperties.getProperty("url");
			String backupUrl = gatewayProperties.getProperty("backupUrl");
			properties.setProperty("gateway." + i + ".ID", gatewayId);
			properties.setProperty("gateway." + i + ".url", url);
			if (backupUrl != null) {
				properties.setProperty("gateway." + i + ".backupUrl", backupUrl);
			}
			i++;
		}
		i = 0;
		for (NameEntry entry : this.namingByGateway.values()) {
			String keyPrefix = "naming." + i + ".";
			properties.setProperty(keyPrefix + "gwID", entry.getName());
			properties.setProperty(keyPrefix + "gwRemoved", String.valueOf(entry.isGatewayRemoved()));
			for (String format : FORMATS) {
				String formatKey = keyPrefix + format;
				properties.setProperty(formatKey + ".active", Boolean.toString(entry.isActive(format)));
				properties.setProperty(formatKey + ".prefix", entry.getIdentifier(format));
				properties.setProperty(formatKey + ".sufix", entry.getSuffix(format));
			}
			i++;
		}
		this.serverSettings.storeToProperties(properties);
		this.printSettings.save(properties);
		properties.setProperty("usePDF", Boolean.toString(this.usePdf));
		if (this.pdf2psCommand != null) {
			properties.setProperty("pdf2psCommand", this.pdf2psCommand);
		}
		properties.setProperty("logPath", "" + this.logPath);
		properties.setProperty("dontAskPasswd", String.valueOf(this.dontAskPasswd));
		if (this.dontAskPasswd) {
			properties.setProperty("encryptedStorePassword", String.valueOf(true));
			String password = new String(Message.getKeyStorePassword());
			if (!password.equals("")) {
				password = HexCodec.toHex(CIPHER.encrypt(Message.getKeyStorePassword()));
			}
			properties.setProperty("storePassword", password);
		}
		this.psSettings.saveTo(properties);
		this.commonSettings.store(properties);
		this.pdfSettings.save(properties);
		properties.setProperty("allowAttachments", String.valueOf(this.allowAttachments));
		properties.setProperty("askForAttachments", String.valueOf(this.askForAttachments));
		properties.setProperty("attInSpoolFolderMatchedByFirstNChars", String.valueOf(this.attMatchedByFirstNChars));
		properties.setProperty("noCharsForAttMatching", String.valueOf(this.attMatchingCharCount));
		properties.setProperty("attachmentsFolderPath", this.attachmentsFolderPath);
		this.timeoutSettings.save(properties);
		properties.setProperty("ignoreGSErr", String.valueOf(this.ignoreGsErr));
		this.reportSettings.save(properties);
		properties.setProperty("allowRemoteByUser", String.valueOf(this.allowRemoteByUser));
		i = 0;
		for (Map.Entry<String, FieldGroup> entry : this.remoteUsers.entrySet()) {
			properties.setProperty("remoteUser." + i, entry.getKey());
			FieldGroup group = entry.getValue();
			String password = group.name;
			if (!group.name.equals("")) {
				password = TextUtils.bytesToHex(CIPHER.encrypt(group.name.toCharArray()));
			}
			properties.setProperty("remotePasswd." + i, password);
			StringBuilder builder = new StringBuilder();
			for (String name : group.values) {
				builder.append(name).append(",");
			}
			String joined = "";
			if (builder.length() > 0) {
				joined = builder.toString().substring(0, builder.length() - 1);
			}
			properties.setProperty("remoteAllowedSenders." + i, joined);
			properties.setProperty("remoteUserComments." + i, group.description);
			i++;
		}
		properties.setProperty("convPDFAtt2PS", String.valueOf(this.convPdfAttToPs));
		properties.setProperty("sendPDFDirectly", String.valueOf(this.sendPdfDirectly));
		FileOutputStream out = new FileOutputStream(file);
		try {
			properties.store(out, "FTP properties");
		} finally {
			out.close();
		}
	}
}
