/*
 * Holds the application's whole configuration, reading it from a Java properties file in load and
 * writing it back in save. load parses the sender entries, the receiver ID, the gateways and the
 * per-gateway file naming itself. It then hands the same Properties object to each settings object
 * (proxy, poll, print, PDF, mail, PCL and others) to read its own keys, and save mirrors this.
 * Senders and naming rules are stored under indexed keys, and the parallel FORMATS and EXTENSIONS
 * arrays drive the per-format naming keys. The invoice number read by load is kept in a static
 * field, so every instance shares it.
 */
package com.zalrorel.message;

import com.v2.util.PasswordCipher;
import com.zalrorel.message.filter.ConversionOptions;
import com.zalrorel.message.files.HexUtils;
import com.zalrorel.viperclients.common.GeneralSettings;
import com.zalrorel.viperclients.common.MailSettings;
import com.zalrorel.viperclients.common.TimeoutSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

public class AppConfig {

	/**
	 * Default next document ID for senders that have no per-sender invoiceNo key. It is static, so
	 * a load on one instance changes it for all instances, and it keeps its last value when a
	 * later file has no invoiceNo key.
	 */
	private static int invoiceNo = 0;
	/**
	 * One entry per configured sender, in the index order of the senderID.N keys. The other
	 * per-sender keys (companyPaper.N, watermarkPaper.N, useArchive.N, keysExchanged.N.M) are
	 * matched to entries by their position in this list.
	 */
	private List<ArchiveRequest> senders = new LinkedList<ArchiveRequest>();
	private String logPath = "";
	private String language;
	private boolean spoolDirHasSubdirs;
	private boolean dontAskPasswd = false;
	private boolean ignoreGSErr;
	private TimeoutSettings timeoutSettings = new TimeoutSettings();
	private ProxySettings proxy = new ProxySettings();
	private PollSettings poll = new PollSettings();
	private MessageConfig archive = new MessageConfig();
	private PrintSettings printSettings = new PrintSettings();
	private GeneralSettings general = new GeneralSettings();
	private HtmlPrintSettings htmlSettings = new HtmlPrintSettings();
	private MailSettings mailSettings = new MailSettings();
	private PclSettings pclSettings = new PclSettings();
	private PdfSettings pdfSettings = new PdfSettings();
	private PsSplitSettings pageRange = new PsSplitSettings();
	private AttachmentSettings attachments = new AttachmentSettings();

	/**
	 * Attachments find settings.
	 * 
	 * @return Attachments find settings.
	 */
	public final AttachmentSettings getAttachments() {
		return attachments;
	}

	public final void setAttachments(final AttachmentSettings attachments) {
		this.attachments = attachments;
	}

	public final boolean isSpoolDirHasSubdirs() {
		return spoolDirHasSubdirs;
	}

	public final void setSpoolDirHasSubdirs(boolean spoolDirHasSubdirs) {
		this.spoolDirHasSubdirs = spoolDirHasSubdirs;
	}

	/** Receiver ID 
	 * @return Receiver ID */
	public final String getReceiverID() {
		return receiverID;
	}

	public final void setReceiverID(String receiverID) {
		this.receiverID = receiverID;
	}

	/**
	 * Senders list
	 * 
	 * @return senders list
	 */
	public final List<ArchiveRequest> getSenders() {
		// Returns the live list rather than a copy, so changes made through it are what save
		// writes.
		return senders;
	}

	public final void setSenders(List<ArchiveRequest> senders) {
		this.senders = senders;
	}

	public final String getLogPath() {
		return logPath;
	}

	public final void setLogPath(String logPath) {
		this.logPath = logPath;
	}

	/** Language 
	 * @return Langauge */
	public final String getLanguage() {
		return language;
	}

	public final void setLanguage(String language) {
		this.language = language;
	}

	/** Don't ask for password
	 * @return true if the password is not asked for */
	public final boolean isDontAskPasswd() {
		return dontAskPasswd;
	}

	public final void setDontAskPasswd(boolean dontAskPasswd) {
		this.dontAskPasswd = dontAskPasswd;
	}

	/**
	 * @return whether GS errors are ignored
	 */
	public final boolean isIgnoreGSErr() {
		return ignoreGSErr;
	}

	public final void setIgnoreGSErr(boolean ignoreGSErr) {
		this.ignoreGSErr = ignoreGSErr;
	}

	/** Timeout settings */
	public final TimeoutSettings getTimeoutSettings() {
		return timeoutSettings;
	}

	public final void setTimeoutSettings(TimeoutSettings timeoutSettings) {
		this.timeoutSettings = timeoutSettings;
	}

	/**
	 * @return Proxy settings
	 */
	public final ProxySettings getProxy() {
		return proxy;
	}

	public final void setProxy(ProxySettings proxy) {
		this.proxy = proxy;
	}

	/**
	 * @return Polling settings
	 */
	public final PollSettings getPoll() {
		return poll;
	}

	public final void setPoll(PollSettings poll) {
		this.poll = poll;
	}

	/**
	 * @return archive configuration
	 */
	public final MessageConfig getArchive() {
		return archive;
	}

	public final void setArchive(MessageConfig archive) {
		this.archive = archive;
	}

	/**
	 * @return Text print settings
	 */
	public final PrintSettings getPrintSettings() {
		return printSettings;
	}

	public final void setPrintSettings(PrintSettings printSettings) {
		this.printSettings = printSettings;
	}

	/**
	 * @return general settings
	 */
	public final GeneralSettings getGeneral() {
		return general;
	}

	public final void setGeneral(GeneralSettings general) {
		this.general = general;
	}

	public final HtmlPrintSettings getHtmlSettings() {
		return htmlSettings;
	}

	public final void setHtmlSettings(HtmlPrintSettings htmlSettings) {
		this.htmlSettings = htmlSettings;
	}

	public final MailSettings getMailSettings() {
		return mailSettings;
	}

	public final void setMailSettings(MailSettings mailSettings) {
		this.mailSettings = mailSettings;
	}

	/**
	 * @return PCL conversion settings
	 */
	public final PclSettings getPclSettings() {
		return pclSettings;
	}

	public final void setPclSettings(PclSettings pclSettings) {
		this.pclSettings = pclSettings;
	}

	/** PDF to postscript settings */
	public final PdfSettings getPdfSettings() {
		return pdfSettings;
	}

	public final void setPdfSettings(PdfSettings pdfSettings) {
		this.pdfSettings = pdfSettings;
	}

	/**
	 * @return page range settings
	 */
	public final PsSplitSettings getPageRange() {
		return pageRange;
	}

	public final void setPageRange(PsSplitSettings pageRange) {
		this.pageRange = pageRange;
	}

	/**
	 * Indexed by gateway ID
	 */
	private SortedMap<String, ConversionOptions> namingMap = new TreeMap<String, ConversionOptions>();

	/**
	 * Sorted by gateway ID, so save numbers the naming.N entries in that order. load fills it from
	 * the naming keys and then adds a default rule for each gateway that has none.
	 */
	public final SortedMap<String, ConversionOptions> getNamingMap() {
		return namingMap;
	}

	public final void setNamingMap(
			SortedMap<String, ConversionOptions> namingMap) {
		this.namingMap = namingMap;
	}

	/**
	 * Two parts joined by an underscore, a format that ConfigChecker enforces. load replaces a
	 * missing or empty value with "0_0", so after load it is never null.
	 */
	private String receiverID;

	/**
	 * Gateways by GW ID
	 */
	private Map<String, Credentials> gateways = new HashMap<String, Credentials>();

	/**
	 * Keyed by gateway ID; load puts the ID into the Credentials username and the gateway's url
	 * key into its password field, and save and ConfigChecker read the URL back from there.
	 */
	final public Map<String, Credentials> getGateways() {
		return gateways;
	}

	public final void setGateways(Map<String, Credentials> gateways) {
		this.gateways = gateways;
	}

	
	public static final String FORMAT_ASC = "ASC";
	public static final String FORMAT_TXT = "TXT";
	public static final String FORMAT_PS = "PS";
	public static final String FORMAT_PCL = "PCL";
	public static final String FORMAT_PDF = "PDF";
	public static final String FORMAT_HTML = "HTML";
	
	/**
	 * Same order as EXTENSIONS. load and the default naming pick a format's default suffix by the
	 * shared index, so reordering one array without the other would give formats the wrong
	 * extensions.
	 */
	public static final String[] FORMATS = { FORMAT_ASC, FORMAT_TXT, FORMAT_PS,
		FORMAT_PCL, FORMAT_PDF, FORMAT_HTML };

	public static final String EXT_PCL = ".pcl";
	public static final String EXT_TXT = ".txt";
	public static final String EXT_PS = ".ps";
	public static final String EXT_ASC = ".asc";
	public static final String EXT_PDF = ".pdf";
	public static final String EXT_HTML = ".html";

	/**
	 * Extensions by format (same index).
	 */
	public static final String[] EXTENSIONS = { EXT_ASC, EXT_TXT, EXT_PS,
		EXT_PCL, EXT_PDF, EXT_HTML };

	public static final String INTERNAL_PREFIX = "internal_";
	public static final String INTERNAL_SUFFIX = "_internal";



	/**
	 * Reads the global invoiceNo key into the static field. An absent key leaves the field
	 * unchanged. Text that is not an int, or a negative value, raises ConverterException with the
	 * Invalid_Invoice_NO message: "120" sets 120, while "-1" and "12a" both fail.
	 */
	private static void loadInvoiceNo(Properties p) throws ConverterException {
		String noStr = p.getProperty("invoiceNo");
		if (noStr != null) {
			invoiceNo = 0;
			try {
				invoiceNo = Integer.parseInt(noStr);
			} catch (Exception t) {
				throw new ConverterException(Message.bundle
						.getString("Invalid_Invoice_NO"), t);
			}
			if (invoiceNo < 0) {
				throw new ConverterException(Message.bundle
						.getString("Invalid_Invoice_NO"));
			}

		}
	}

	/**
	 * Reads the file into Properties and fills this object; the input stream is closed in the
	 * finally block, and any read failure is wrapped as ConverterException. Order matters: senders
	 * must exist before the paper, watermark and archive loops index them, and gateways must be
	 * loaded before naming, which checks gateway presence. Senders are appended to the current
	 * list, which is not cleared first.
	 */
	public void load(File from) throws ConverterException {
		Properties p = new Properties();
		try {
			FileInputStream in = new FileInputStream(from);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new ConverterException(Message.bundle
					.getString("Error_reading_config"), e);
		}
		loadInvoiceNo(p);

		// A plain senderID key selects the single-sender form. Otherwise senders are read from
		// senderID.0, senderID.1 and so on, stopping at the first missing index, so with only
		// senderID.0 and senderID.2 present a single sender is loaded.
		String senderId = p.getProperty("senderID");
		if (senderId == null) {
			int i = 0;
			while ((senderId = p.getProperty("senderID." + i)) != null) {
				String path = p.getProperty("spooldir." + i, "");
				ArchiveRequest sender = new ArchiveRequest(senderId, path);
				// A per-sender invoiceNo.N overrides the global number; when it is absent, the
				// sender starts from the static invoiceNo read above, with the same validation.
				String nostr = p.getProperty("invoiceNo." + i);
				if (nostr != null) {
					int invno = 0;
					try {
						invno = Integer.parseInt(nostr);
					} catch (Exception t) {
						throw new ConverterException(Message.bundle
								.getString("Invalid_Invoice_NO"), t);
					}
					if (invno < 0) {
						throw new ConverterException(Message.bundle
								.getString("Invalid_Invoice_NO"));
					}
					sender.nextDocumentId = invno;
				} else {
					sender.nextDocumentId = invoiceNo;
				}
				senders.add(sender);
				i++;
			}
		} else {
			String path = p.getProperty("spooldir", "");
			ArchiveRequest sender = new ArchiveRequest(senderId, path);
			sender.nextDocumentId = invoiceNo;
			senders.add(sender);
		}

		// parseBoolean gives false for a missing key, so this flag and the other boolean keys read
		// the same way below default to false.
		spoolDirHasSubdirs = Boolean.parseBoolean(p
				.getProperty("spoolDirHasSubdirs"));

		this.receiverID = p.getProperty("receiverID");
		if (receiverID == null) {
			receiverID = "0_0";
		}
		if (receiverID.equals("")) {
			receiverID = "0_0";
		}

		proxy.load(p);

		// A global companyPaper key applies to every sender, and companyPaper2 is then read only
		// in its global form. Without it, each sender reads companyPaper.N and companyPaper2.N,
		// and missing keys become empty strings.
		String cp = p.getProperty("companyPaper");
		if (cp != null) {
			String cp2 = p.getProperty("companyPaper2", "");
			for (ArchiveRequest s : senders) {
				s.companyPaper = cp;
				s.companyPaper2 = cp2;
			}
		} else {
			for (int i = 0; i < senders.size(); i++) {
				ArchiveRequest s = senders.get(i);
				s.companyPaper = p.getProperty("companyPaper." + i, "");
				s.companyPaper2 = p.getProperty("companyPaper2." + i, "");
			}
		}

		// Same global-over-indexed rule as the company paper; when no key exists, a sender's
		// watermark is the empty string.
		String wp = p.getProperty("watermarkPaper");
		if (wp != null) {
			for (ArchiveRequest s : senders) {
				s.watermarkPaper = wp;
			}
		} else {
			for (int i = 0; i < senders.size(); i++) {
				ArchiveRequest s = senders.get(i);
				s.watermarkPaper = p.getProperty("watermarkPaper." + i, "");
			}
		}

		String useArchive = p.getProperty("useArchive");
		if (useArchive != null) {
			boolean ua = Boolean.parseBoolean(useArchive);
			for (ArchiveRequest s : senders) {
				s.useArchive = ua;
			}
		} else {
			for (int i = 0; i < senders.size(); i++) {
				ArchiveRequest s = senders.get(i);
				s.useArchive = Boolean.parseBoolean(p.getProperty("useArchive." + i));
			}
		}
		// Each sender's exchanged gateway keys are read from keysExchanged.N.0, keysExchanged.N.1
		// and so on, up to the first missing index.
		for (int i = 0; i < senders.size(); i++) {
			ArchiveRequest s = senders.get(i);
			String key;
			int j = 0;
			while ((key = p.getProperty("keysExchanged." + i + "." + j)) != null) {
				s.exchangedGateways.add(key);
				j++;
			}
		}

		// GW
		String id = null;
		// Gateway keys start at index 1, unlike senders and naming, which start at 0, and save
		// numbers them the same way.
		int i = 1;
		while ((id = p.getProperty("gateway." + i + ".ID")) != null) {
			Credentials gw = new Credentials();
			gw.setUsername(id);
			gw.setPassword(p.getProperty("gateway." + i + ".url"));
			gw.setBackupUrl(p.getProperty("gateway." + i + ".backupUrl"));
			gateways.put(id, gw);
			i++;
		}

		// naming
		i = 0;
		// Reads naming.0., naming.1. and so on until a gwID is missing. For each format, the
		// active flag is true only if the gateway was loaded above and the key says true. A
		// missing prefix defaults to the gateway ID plus an underscore, and a missing suffix to
		// the format's extension. For gateway 7 with only naming.0.gwID=7 present, PDF gets prefix
		// "7_" and suffix ".pdf" and is inactive.
		do {
			String gatewayId;
			String prefx = "naming." + i + ".";
			gatewayId = p.getProperty(prefx + "gwID");
			if (gatewayId == null) {
				break;
			}
			i++;
			ConversionOptions aSettings = new ConversionOptions(gatewayId);
			String gatewayRemoved = p.getProperty(prefx + "gwRemoved");
			aSettings.setGatewayRemoved(Boolean.parseBoolean(gatewayRemoved));
			boolean gatewayAvailable = gateways.containsKey(gatewayId);
			for (int j = 0; j < FORMATS.length; j++) {
				String prefy = prefx + FORMATS[j];
				aSettings.setActive(
						FORMATS[j],
						(gatewayAvailable & Boolean.parseBoolean(p.getProperty(prefy
								+ ".active"))));
				String nPrefix = p.getProperty(prefy + ".prefix");
				if (nPrefix == null) {
					nPrefix = gatewayId + "_";
				}
				aSettings.setPrefix(FORMATS[j], nPrefix);
				String nSufix = p.getProperty(prefy + ".sufix");
				if (nSufix == null) {
					nSufix = EXTENSIONS[j];
				}
				aSettings.setSuffix(FORMATS[j], nSufix);
			}
			namingMap.put(gatewayId, aSettings);
		} while (true);

		// Internal naming
		for (String gwId : gateways.keySet()) {
			if (namingMap.containsKey(gwId)) {
				continue;
			}
			ConversionOptions aSettings = new ConversionOptions(gwId);
			aSettings.setGatewayRemoved(false);

			String prefx = gwId + "_";
			for (int j = 0; j < FORMATS.length; j++) {
				aSettings.setActive(FORMATS[j], true);
				aSettings.setPrefix(FORMATS[j], prefx);
				aSettings.setSuffix(FORMATS[j], EXTENSIONS[j]);
			}
			namingMap.put(gwId, aSettings);
		}
		// The remaining settings objects each read their own keys from the same Properties, and
		// the order among them carries no dependency in this method.
		poll.loadSettings(p);
		language = p.getProperty("language");
		pageRange.load(p);
		printSettings.loadFrom(p);
		general.load(p);
		pdfSettings.loadPdfSettings(p);
		logPath = p.getProperty("logPath", "");
		dontAskPasswd = Boolean.parseBoolean(p.getProperty("dontAskPasswd"));
		htmlSettings.loadFrom(p);
		mailSettings.load(p);
		pclSettings.loadProperties(p);
		attachments.load(p);
		timeoutSettings.load(p);
		ignoreGSErr = Boolean.parseBoolean(p.getProperty("ignoreGSErr"));
		archive.load(p);
	}

	/**
	 * Shared by all instances and used only by save to encrypt the key store password.
	 */
	private static final PasswordCipher cipher = new PasswordCipher();

	/**
	 * Writes every setting into a new Properties and stores it to the file, replacing its
	 * contents. Senders are always written in the indexed form with their current nextDocumentId,
	 * so a file read in single-sender form is saved back in indexed form, and the static invoiceNo
	 * is not written. Properties rejects null values, so fields written directly, such as
	 * receiverID, must not be null.
	 */
	void save(File to) throws java.io.IOException {
		Properties p = new Properties();

		poll.saveSettings(p);

		int i = 0;
		for (ArchiveRequest s : senders) {
			p.setProperty("senderID." + i, s.senderId);
			p.setProperty("spooldir." + i, s.folder);
			p.setProperty("companyPaper." + i, s.companyPaper);
			p.setProperty("companyPaper2." + i, s.companyPaper2);
			p.setProperty("watermarkPaper." + i, s.watermarkPaper);
			p.setProperty("useArchive." + i, "" + s.useArchive);
			p.setProperty("invoiceNo." + i, "" + s.nextDocumentId);
			int j = 0;
			for (String key : s.exchangedGateways) {
				p.setProperty("keysExchanged." + i + "." + j++, key);
			}
			i++;
		}

		p.setProperty("spoolDirHasSubdirs", String.valueOf(spoolDirHasSubdirs));

		p.setProperty("receiverID", receiverID);

		proxy.save(p);

		pageRange.save(p);

		if (language != null)
			p.setProperty("language", language);

		// Gateways are renumbered from 1 in HashMap iteration order, so their order in the file
		// can differ from the order loaded. Naming entries below are renumbered from 0 in sorted
		// gateway ID order.
		int ii = 1;
		for (String key : gateways.keySet()) {
			Credentials gw = gateways.get(key);
			p.setProperty("gateway." + ii + ".ID", key);
			p.setProperty("gateway." + ii + ".url", gw.getPassword());
			if (gw.getBackupUrl() != null)
				p.setProperty("gateway." + ii + ".backupUrl", gw.getBackupUrl());
			ii++;
		}
		ii = 0;
		for (final ConversionOptions aSettings : namingMap.values()) {
			String prfx = "naming." + ii + ".";
			p.setProperty(prfx + "gwID", aSettings.getName());
			p.setProperty(prfx + "gwRemoved",
					String.valueOf(aSettings.isGatewayRemoved()));
			for (String format : FORMATS) {
				String prfx2 = prfx + format;
				p.setProperty(prfx2 + ".active",
						Boolean.toString(aSettings.isActive(format)));
				p.setProperty(prfx2 + ".prefix",
						aSettings.getPrefix(format));
				p.setProperty(prfx2 + ".sufix",
						aSettings.getSuffix(format));
			}
			ii++;
		}
		printSettings.saveTo(p);
		general.save(p);
		pdfSettings.savePdfSettings(p);
		p.setProperty("logPath", "" + logPath);
		p.setProperty("dontAskPasswd", String.valueOf(dontAskPasswd));
		// The key store password is only written when the user chose not to be asked for it. A
		// non-empty password is encrypted with the shared cipher and hex-encoded, while an empty
		// one is stored as an empty string.
		if (dontAskPasswd) {
			p.setProperty("encryptedStorePassword", String.valueOf(true));
			String store = new String(Message.getKeyStorePassword());
			if (!store.equals("")) {
				store = HexUtils.bytesToHex(cipher.encrypt(Message
						.getKeyStorePassword()));
			}
			p.setProperty("storePassword", store);
		}
		htmlSettings.saveTo(p);
		mailSettings.store(p);
		pclSettings.saveProperties(p);
		attachments.save(p);
		timeoutSettings.save(p);
		p.setProperty("ignoreGSErr", String.valueOf(ignoreGSErr));
		archive.store(p);
		// The stream is closed in finally even if storing fails, and the IOException still reaches
		// the caller.
		FileOutputStream out = new FileOutputStream(to);
		try {
			p.store(out, "FTP properties");
		} finally {
			out.close();
		}
	}

}
