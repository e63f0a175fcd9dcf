/*
 * Checks a loaded AppConfig before it is used and stops at the first problem by throwing an
 * Exception whose message comes from the Message resource bundle. validate runs the checks in a
 * fixed order. They cover paths, sender and receiver IDs, proxy, poll interval, gateways, page
 * splitting, PDF conversion, naming collisions, mail, PCL fonts, attachments and archive export,
 * and some are delegated to the settings objects themselves. Progress is shown in the status line
 * of Message's frame before and after the checks, so the closing status only appears when all of
 * them pass.
 */
package com.zalrorel.message;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codecimpl.TIFFImage;
import com.sun.media.jai.codecimpl.TIFFImageDecoder;
import com.zalrorel.message.filter.ConversionOptions;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.naming.NamingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigChecker {
	private static Logger LOG = LoggerFactory
			.getLogger(ConfigChecker.class);

	/**
	 * Each failed check throws at once, so later settings are not examined until earlier ones are
	 * corrected. The sender loop also records whether any sender uses the archive, which decides
	 * whether the archive path is checked.
	 */
	@SuppressWarnings("boxing")
	static void validate(AppConfig config) throws Exception {
		Message.getInstance().frame.setStatus(Message.bundle
				.getString("Checking_settings_"));
		// logPath
		File f;
		f = new File(config.getLogPath());
		if (!f.exists() || !f.isDirectory()) {
			throw new Exception(Message.bundle.getString("Invalid_log_path"));
		}
		// senders
		if (config.getSenders().isEmpty()) {
			throw new Exception(
					Message.bundle.getString("Error_at_least_one_sender_required"));
		}
		boolean archive = false;
		for (ArchiveRequest v : config.getSenders()) {
			archive |= v.useArchive;
			f = new File(v.folder);
			if (!f.exists() || !f.isDirectory()) {
				throw new Exception(
						Message.bundle.getString("Invalid_local_path"));
			}
			try {
				// fails on a missing sender ID
				v.senderId.equals("Is it null?");
				// IDs must have exactly two underscore-separated integer parts: "12_3" passes,
				// while "12_3_4" and "a_3" fail. StringTokenizer skips empty tokens, so "12__3"
				// also counts as two parts. Every failure is reported as Invalid_Sender_ID by the
				// catch below.
				StringTokenizer senderId = new StringTokenizer(v.senderId, "_");
                if (senderId.countTokens() != 2) {
					throw new Exception(Message.bundle.getString("Invalid_Sender_ID"));
				}
				int senderGroupId = Integer.parseInt(senderId.nextToken());
				int senderRoutingId = Integer.parseInt(senderId.nextToken());
			} catch (Throwable t) {
				throw new Exception(Message.bundle.getString("Invalid_Sender_ID"));
			}

			// A null company paper is an error, but an empty one means no paper and skips the
			// image checks. The second company paper is only checked when the first one is set.
			if (v.companyPaper == null) {
				throw new Exception(
						Message.bundle.getString("Invalid_company_paper"));
			}
			if (!v.companyPaper.equals("")) {
				f = new File(v.companyPaper);
				try {
					checkTiffPaper(f);
				} catch (Exception e) {
					throw new Exception(e.getMessage() + " (" + f.getAbsolutePath() + ")");
				}

				if (v.companyPaper2 != null && !v.companyPaper2.equals("")) {
					f = new File(v.companyPaper2);
					try {
						checkTiffPaper(f);
					} catch (Exception e) {
						throw new Exception(e.getMessage() + " ("
								+ f.getAbsolutePath() + ")");
					}
				}
			}

			// watermarkPaper is compared without a null check; load sets it to an empty string
			// when no key exists.
			if (!v.watermarkPaper.equals("")) {
				f = new File(v.watermarkPaper);
				try {
					checkTiffPaper(f);
				} catch (Exception e) {
					throw new Exception(e.getMessage() + " (" + f.getAbsolutePath() + ")");
				}
			}
		}

		if (archive) {
			f = new File(config.getArchive().getArchivePath());
			if (!f.exists() || !f.isDirectory()) {
				throw new Exception(
						Message.bundle.getString("Invalid_archive_path"));
			}
		}
		// The receiver ID follows the same two-integer rule as sender IDs; null is turned into an
		// exception so it reaches the same catch and message.
		try {
			if (config.getReceiverID() == null) {
				throw new NullPointerException();
			}
			StringTokenizer receiverId = new StringTokenizer(config.getReceiverID(), "_");
            if (receiverId.countTokens() != 2) {
				throw new Exception();
			}
			int recGroupId = Integer.parseInt(receiverId.nextToken());
			int recRoutingId = Integer.parseInt(receiverId.nextToken());
		} catch (Throwable t) {
			throw new Exception(Message.bundle.getString("Invalid_Receiver_ID"));
		}

		// proxy
		if (config.getProxy().isUseProxy()) {
			try {
                InetAddress.getByName(config.getProxy().getProxyAddress());
				if (config.getProxy().getProxyPort() <= 0) {
					throw new Exception();
				}
			} catch (Throwable t) {
				throw new Exception(Message.bundle.getString("Invalid_proxy"));
			}
		}
		// time interval
		if (config.getPoll().getPollInterval() < 0
				|| config.getPoll().getPollInterval() > 12 * 3600 * 1000) {
			// Reached for intervals below 0 or above 12 * 3600 * 1000 = 43,200,000; both bounds
			// themselves pass.
			throw new Exception(
					Message.bundle.getString("Invalid_pollInterval"));
		}

		// output settings
		config.getPrintSettings().validate();

		// gateways
		if (config.getGateways().isEmpty()) {
			throw new Exception(Message.bundle.getString("ID_is_required"));
		}
		// Every gateway URL, held in the password field, must be an http URL with a host, and the
		// error names the gateway by its username, which holds the ID.
		for (Credentials v : config.getGateways().values()) {
			if (!isHttpUrl(v.getPassword())) {
				throw new Exception(
						Message.bundle.getString("Invalid_description1") + " "
								+ v.getUsername()
								+ Message.bundle.getString("_incorect_url_"));
			}
		}

		// With page splitting on, the marker for the chosen split position must be non-empty:
		// START needs the page start text and END the page end text.
		if (config.getPageRange().isPageSplit()) {
			PsSplitSettings psr = config.getPageRange();

			if ((psr.getSplitPosition() == PsSplitSettings.SplitPosition.START)
					&& (psr.getPsPageStart() == null || psr.getPsPageStart()
							.isEmpty())) {
				throw new Exception(
						Message.bundle.getString("Invalid_pageStart"));
			} else if ((psr.getSplitPosition() == PsSplitSettings.SplitPosition.END)
					&& (psr.getPsPageEnd() == null || psr.getPsPageEnd()
							.isEmpty())) {
				throw new Exception(Message.bundle.getString("Invalid_pageEnd"));
			}
		}
		checkPdf2Ps(config);

		// Prefixes / sufixes
		ArrayList<String> prfxs = new ArrayList<String>();
		// prfxs and sfxs hold, at the same index, the prefix and suffix of every active format
		// accepted so far across gateways that are not removed. A new pair clashes when its prefix
		// overlaps an earlier one, meaning either is empty or one starts with the other, and its
		// suffix overlaps by the same test. "7_" with ".pdf" clashes with "7_A_" with ".pdf", but
		// ".pdf" and ".ps" do not overlap.
		ArrayList<String> sfxs = new ArrayList<String>();
		for (final ConversionOptions cSettings : config.getNamingMap().values()) {
			if (cSettings.isGatewayRemoved()) {
				// GW deleted
				continue;
			}

			for (String format : AppConfig.FORMATS) {
				if (!cSettings.isActive(format))
					continue;

				String prefix = cSettings.getPrefix(format);
				String sufix = cSettings.getSuffix(format);

				boolean foundEmptyPrfx = prefix.equals("");
				boolean foundEmptySfx = sufix.equals("");
				for (int i = 0; i < prfxs.size(); i++) {
					String prfx2 = prfxs.get(i);
					String sfx2 = sfxs.get(i);
					if ((foundEmptyPrfx || prfx2.equals("") || prefix
							.startsWith(prfx2)) || prfx2.startsWith(prefix)) {
						if (foundEmptySfx || sfx2.equals("") ||
								sufix.startsWith(sfx2) || sfx2.startsWith(sufix)) {
							throw new Exception(MessageFormat.format(
									Message.bundle
											.getString("Naming_identifier_sufix_repeats_configuration_error"),prefix,sufix,prfx2,sfx2));
						}
					}
				}
				prfxs.add(prefix);
				sfxs.add(sufix);
			}
		}
		// Lookup and address errors from the mail settings become localized messages, and a naming
		// failure keeps its cause.
		try{
			config.getMailSettings().validate();
		}catch(UnknownHostException uhe){
			throw new Exception(Message.bundle.getString("Invalid_mail_server"));
		}catch(AddressException ae){
			throw new Exception(Message.bundle.getString("Invalid_mail_address"));
		}catch(NamingException ne){
			throw new Exception(Message.bundle.getString("Automatic_mail_server_discovery_failure"),ne);
		}

		config.getPclSettings().validateFonts();
		// this conversion method needs the pdf2ps settings
		if (config.getPclSettings().conversionMethod == 1) {
			checkPdf2Ps(config);
		}
		// Attachments
		AttachmentSettings at = config.getAttachments();
		// The folder checks only run when attachments are allowed, the user is not asked for them,
		// and the spool folder has no subdirectories.
		if (at.isAllowAttachments()) {

			if (!at.isAskForAttachments() && !config.isSpoolDirHasSubdirs()) {
				File atf = new File(at.getAttachmentsFolderPath());
				if (!atf.exists() || !atf.isDirectory()) {
					throw new Exception(
							Message.bundle.getString("Invalid_attachments_folder"));
				}
				// check that attachments folder is different than any sender input folder
				for (final ArchiveRequest v : config.getSenders()) {
					File inputFolder = new File(v.folder);

					// Paths are compared with File.equals on the path names as configured.
					if (atf.equals(inputFolder)) {
						throw new Exception(
							String.format(
								Message.bundle.getString("configuration.error.attachments.folder.identical_with_sender_input"),
								v.senderId));
					}
				}
				// The number of leading characters used for matching must lie in 1..999.
				if (at.isMatchFirstNChars()) {
					if (  (at.getNoCharsForAttMatching() < 1)
					   || (at.getNoCharsForAttMatching() > 999) ) {
						throw new Exception(
							Message.bundle.getString("Error_invalid_value_no_chars_attachments_matching"));
					}
				}
			}
		}

		// The export folder only has to exist when automatic archive export is on.
		if (config.getArchive().getMailSettings().exportArchives) {
			final String exportArchivePath = config.getArchive().getMailSettings().exportFolder;
			final File exportArchiveFolder = new File(exportArchivePath);
			if (!exportArchiveFolder.exists() || !exportArchiveFolder.isDirectory()) {
				throw new Exception(
						Message.bundle.getString("Invalid_auto_exp_folder"));
			}
		}

		Message.getInstance().frame
				.setStatus(Message.bundle.getString("Configuration_checks"));
	}

	/**
	 * Returns true only for a parseable URL whose scheme is http in any letter case and whose host
	 * is non-empty. null, malformed text and https URLs all give false.
	 */
	private static boolean isHttpUrl(String url) {
		boolean ok = false;
		if (url != null) {
			URL lUrl;
			try {
				lUrl = new URL(url);
				ok = "http".equalsIgnoreCase(lUrl.getProtocol())
						&& !lUrl.getHost().isEmpty();
			} catch (MalformedURLException __fool4java) {
				ok = false;
			}
		}
		return ok;
	}

	/**
	 * pdf2ps is required when PDF is used but not sent directly, or when PDF attachments are
	 * converted; && binds tighter than ||, so attachment conversion alone is enough. A null or
	 * blank command fails.
	 */
	private static void checkPdf2Ps(AppConfig config) throws Exception {
		PdfSettings pdf2Ps = config.getPdfSettings();
		if (pdf2Ps.isUsePdf() && !pdf2Ps.isSendPdfDirectly()
				|| pdf2Ps.isConvertPdfAttachments()) {
			if (pdf2Ps.getPdf2psCommand() == null
					|| pdf2Ps.getPdf2psCommand().trim().isEmpty()) {
				throw new Exception(Message.bundle.getString("Invalid_pdf2ps_path"));
			}
		}
	}

	/*
	 * Check for the TIFF image: (1) that it is a good color model (2) that the height and width are
	 * 2480x3508 (+/-10) (3) it's 300dpi = > throws an exception that includes, in text, the reason
	 * the file is bad
	 */
    private static void checkTiffPaper(File in) throws Exception {
		// A missing file is reported as Invalid_company_paper, also for watermark papers. The
		// image is decoded from page 0, and the stream is closed in finally whatever the outcome.
		if (in.exists()) {
			SeekableStream s = null;
            try {
				s = new FileSeekableStream(in);
				TIFFImageDecoder decoder = (TIFFImageDecoder) ImageCodec
						.createImageDecoder("tiff", s, null);

				TIFFImage image = (TIFFImage) decoder.decodeAsRenderedImage(0);
				// check that pixel value 0 maps to opaque white
				int transparentPixel = image.getColorModel().getRGB(0);
				if (-1 != transparentPixel) {
					throw new Exception(Message.bundle.getString("InvalidColorModel"));

				}
				// Check that the resolution is exactly 300dpi
				long[] docDPI;
				// Reads the first rational value of directory fields 282 and 283 and requires the
				// numerator to equal 300 times the denominator: 300/1 and 600/2 pass, 72/1 fails.
				// A missing field or directory also ends up as badDPI, because every exception
				// here is caught.
				try {
					docDPI = ((TIFFDirectory)image.getProperty("tiff_directory")).getField(282).getAsRational(0);
					if(docDPI[1]*300 != docDPI[0]){
						throw new Exception("bad dpi");
					}
					docDPI = ((TIFFDirectory)image.getProperty("tiff_directory")).getField(283).getAsRational(0);
					if(docDPI[1]*300 != docDPI[0]){
						throw new Exception("bad dpi");
					}
				} catch (Exception e) {
					throw new Exception(Message.bundle.getString("badDPI"));
				}

				// Check that height and width are within 10 pixels of 3508x2480
				if (Math.abs(image.getHeight() - 3508) >= 10
						|| Math.abs(image.getWidth() - 2480) >= 10) {
					// Accepts heights 3499..3517 and widths 2471..2489, since a difference of
					// exactly 10 fails. The log shows the height first, then the width.
					LOG.error("Bad company paper image dimensions {}x{} ", image.getHeight(), image.getWidth());
					throw new Exception(Message.bundle.getString("badImageDimensions"));
				}

			} catch (Exception e) {
				throw e;
			} finally {
				if (s != null) {
					s.close();
				}
			}
		} else {
			throw new Exception(Message.bundle.getString("Invalid_company_paper"));
		}
	}
}
