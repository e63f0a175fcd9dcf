/*
 * Checks a gateway configuration before it is used and stops at the first problem by throwing an
 * Exception that carries a localized message. It checks folders on disk, sender and receiver IDs,
 * paper TIFF files, proxy, poll interval, server URLs, page-split markers, naming formats, mail,
 * PDF and attachment settings, in that order. The status bar shows a message when checking starts
 * and another when every check has passed.
 */
package com.zalrorel.message;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codecimpl.TIFFImage;
import com.sun.media.jai.codecimpl.TIFFImageDecoder;
import com.zalrorel.message.naming.NameEntry;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.internet.AddressException;
import javax.naming.NamingException;

public class ConfigValidator {
	static void validate(GatewayConfig gc) throws Exception{
		Message.getInstance().frame.setStatus(Message.bundle.getString("Checking_settings_"));
		File logPath = new File(gc.logPath);
		if (!(logPath.exists() && logPath.isDirectory())){
			throw new Exception(Message.bundle.getString("Invalid_log_path"));
		}
		if (gc.senders.size() == 0){
			throw new Exception(Message.bundle.getString("Error_at_least_one_sender_required"));
		}
        // Set when any sender uses the archive, so the archive path is only checked when something
        // will write to it.
        boolean atLeastOneArchiver = false;
		for (ArchiveRequest sc : gc.senders){
            atLeastOneArchiver |= sc.useArchive;
			File localPath = new File(sc.folder);
			if (!(localPath.exists() && localPath.isDirectory())){
				throw new Exception(Message.bundle.getString("Invalid_local_path"));
			}

			try {
				// Makes a null ID throw a NullPointerException, which the catch below turns into
				// the same Invalid_Sender_ID message.
				sc.senderId.equals("Is it null?"); 
				StringTokenizer t = new StringTokenizer(sc.senderId, "_");
				if (t.countTokens() != 2){
					throw new Exception(Message.bundle.getString("Invalid_Sender_ID"));
				}
				// The ID must have two underscore-separated integer parts, e.g. "12_345"; "12_ab"
				// fails here and "12" fails the count check.
				Integer.parseInt(t.nextToken());
				Integer.parseInt(t.nextToken());
			} catch (Throwable t){
				throw new Exception(Message.bundle.getString("Invalid_Sender_ID"));
			}
			
			// null is an error, while an empty string means no company paper, so the backup paper
			// is then not checked either.
			if (sc.companyPaper == null){
				throw new Exception(Message.bundle.getString("Invalid_company_paper"));
			} else if (!sc.companyPaper.equals("")){
				File companyPaperFile = new File(sc.companyPaper);
				try {
					checkTiffFile(companyPaperFile);
				} catch (Exception x){
					// Adds the absolute path to the message so the user can see which file failed.
					throw new Exception(x.getMessage() + " (" + companyPaperFile.getAbsolutePath() + ")");
				}

				if (sc.companyPaper2 != null && !sc.companyPaper2.equals("")){
					File companyPaperBackupFile = new File(sc.companyPaper2);
					try {
						checkTiffFile(companyPaperBackupFile);
					} catch (Exception x){
						throw new Exception(x.getMessage() + " (" + companyPaperBackupFile.getAbsolutePath() + ")");
					}
				} 
			} 

			if (!sc.watermarkPaper.equals("")){
				File letterheadFile = new File(sc.watermarkPaper);
				try {
					checkTiffFile(letterheadFile);
				} catch (Exception x){
					throw new Exception(x.getMessage() + " (" + letterheadFile.getAbsolutePath() + ")");
				}
			}
		}

        // The archive folder is only required when at least one sender sets useArchive.
        if (atLeastOneArchiver) {
            File archivePath = new File(gc.archivePath);
            if (!(archivePath.exists() && archivePath.isDirectory())){
				throw new Exception(Message.bundle.getString("Invalid_archive_path"));
			}
        }

		try {       
			// The receiver ID follows the same two-integer rule as sender IDs.
			gc.receiverId.equals("Is it null?"); 
			StringTokenizer t = new StringTokenizer(gc.receiverId, "_");
			if (t.countTokens() != 2){
				throw new Exception();
			}
			Integer.parseInt(t.nextToken());
			Integer.parseInt(t.nextToken());
		} catch (Throwable t){
			throw new Exception(Message.bundle.getString("Invalid_Receiver_ID"));
		}

		if (gc.useProxy){
			try {       
				// Throws UnknownHostException when the proxy name cannot be resolved; that
				// exception and a zero or negative port both end up as Invalid_proxy.
				InetAddress.getByName(gc.proxyAddr);
				if (gc.proxyPort <= 0){
					throw new Exception(); 
				}
			} catch (Throwable t){
				throw new Exception(Message.bundle.getString("Invalid_proxy"));
			}
		}

		// Allows 0 up to 12*3600*1000 = 43,200,000 inclusive.
		if (gc.pollInterval < 0 || gc.pollInterval > 12*3600*1000){
			throw new Exception(Message.bundle.getString("Invalid_pollInterval"));
		}

		gc.serverSettings.validate();

		Iterator<String> i = gc.keySet().iterator();
		while (i.hasNext()){
			String id = i.next();
			Properties serverProperties = gc.get(id);
			String url = serverProperties.getProperty("url");
			if (url == null || !url.toLowerCase().startsWith("http://")){
				throw new Exception(Message.bundle.getString("Invalid_description1")+ " " + id + Message.bundle.getString("_incorect_url_"));
			}
			String backupUrl = serverProperties.getProperty("backupUrl");
			if (backupUrl != null && !backupUrl.toLowerCase().startsWith("http://")){
				throw new Exception(Message.bundle.getString("Invalid_description1")+ " " + id + Message.bundle.getString("_incorect_url_"));
			}
		}

		// Split mode 1 needs a page-start marker and mode 2 needs a page-end marker; other modes
		// need neither.
		if (gc.usePsSplit == 1){
			if (gc.psPageStart == null || gc.psPageStart.length() < 1){
				throw new Exception(Message.bundle.getString("Invalid_pageStart"));
			}
		} else if (gc.usePsSplit == 2){
			if (gc.psPageEnd == null || gc.psPageEnd.length() < 1){
				throw new Exception(Message.bundle.getString("Invalid_pageEnd"));
			}
		}

		checkPdf2psPath(gc);

		//-------------------------------------------------------------
		//check naming formats
        ArrayList<String> identifiers = new ArrayList<String>();
        ArrayList<String> suffixes = new ArrayList<String>();
		// Finds active formats whose file names could be confused. Two entries clash when their
		// identifiers are both non-empty and neither is a prefix of the other fails, that is, when
		// either is empty or one is a prefix of the other, and their suffixes clash in the same
		// way. For example, "INV" with ".pdf" and "INV2" with "" clash, because "INV" is a prefix
		// of "INV2" and one suffix is empty.
		for (NameEntry ne : gc.namingByGateway.values()){
			if (ne.isGatewayRemoved()){
				continue;
			}
			for (String format : GatewayConfig.FORMATS){
				if (!ne.isActive(format)){
					continue;
				}

                String identifier = ne.getIdentifier(format);
                String suffix = ne.getSuffix(format);

				boolean identifierIsEmpty = identifier.equals("");
				boolean sufixIsEmpty = suffix.equals("");

                // Compares against every entry kept so far, across all gateways and formats, so
                // the check costs quadratic time in the number of active entries.
                for (int j = 0; j < identifiers.size(); j++) {
                    String previousIdentifier = identifiers.get(j);
                    String previousSuffix = suffixes.get(j);
                    if ( (identifierIsEmpty
                            || previousIdentifier.equals("")
                            || identifier.startsWith(previousIdentifier)
                            || previousIdentifier.startsWith(identifier))

                            &&

                            (sufixIsEmpty
                            || previousSuffix.equals("")
                            || suffix.startsWith(previousSuffix)
                            || previousSuffix.startsWith(suffix))
                       ){
                        throw new Exception(
                                        MessageFormat.format(Message.bundle.getString("Naming_identifier_sufix_repeats_configuration_error"),
                                                             identifier,
                                                             suffix,
                                                             previousIdentifier,
                                                             previousSuffix
                                        ));
                    }
                }
                // The two lists grow together, so index j always pairs an identifier with its own
                // suffix.
                identifiers.add(identifier);
                suffixes.add(suffix);

          }
		}

		// Turns the mail-validation exceptions into user messages; only the naming failure keeps
		// its cause.
		try {
			gc.commonSettings.validate();
		} catch (UnknownHostException x){
			throw new Exception(Message.bundle.getString("Invalid_mail_server"));
		} catch (AddressException x){
			throw new Exception(Message.bundle.getString("Invalid_mail_address"));
		} catch (NamingException x){
            throw new Exception(Message.bundle.getString("Automatic_mail_server_discovery_failure"), x);
        }
		
		gc.pdfSettings.validate();
		// With conversion method 1 and the gateway disabled, the pdf2ps command is checked a
		// second time.
		if (gc.pdfSettings.conversionMethod == 1){
			if (!gc.enabled){
				checkPdf2psPath(gc);
			}
		}

		// The attachments folder and the match-length limits only matter when attachments are
		// taken without asking and the spool folder has no subfolders.
		if (gc.allowAttachments && !gc.askForAttachments){
			if (!gc.spoolDirHasSubdirs){
				File attachmentsPath = new File(gc.attachmentsFolderPath);
				if (!(attachmentsPath.exists() && attachmentsPath.isDirectory())){
					throw new Exception(Message.bundle.getString("Invalid_attachments_folder"));
				}
				// The prefix length must be between 1 and 999 when attachments are matched by
				// their first N characters.
				if (gc.attMatchedByFirstNChars && (gc.attMatchingCharCount < 1 || gc.attMatchingCharCount > 999)){
					throw new Exception(Message.bundle.getString("Error_invalid_value_no_chars_attachments_matching"));
				}
			}
		}
		
		if (gc.reportSettings.exportArchives){
			File exportPath = new File(gc.reportSettings.exportFolder);
			if (!(exportPath.exists() && exportPath.isDirectory())){
				throw new Exception(Message.bundle.getString("Invalid_auto_exp_folder"));
			}
		}
		
		Message.getInstance().frame.setStatus(Message.bundle.getString("Configuration_checks"));
	}

	private static void checkPdf2psPath(GatewayConfig gc) throws Exception {
		// A pdf2ps command is needed when PDFs are converted rather than sent directly, or when
		// PDF attachments are converted to PostScript.
		if ((gc.usePdf && !gc.sendPdfDirectly) || gc.convPdfAttToPs){ 
			if (gc.pdf2psCommand == null || gc.pdf2psCommand.trim().equals("")){
				throw new Exception(Message.bundle.getString("Invalid_pdf2ps_path"));
			}
		}
	}

	/**
	 * Accepts a paper file only when its first TIFF page has a colour model whose entry 0 is ARGB
	 * -1 (opaque white), both resolution rationals equal 300, and a height and width within 9
	 * pixels of 3508 and 2480.
	 */
	private static void checkTiffFile(File f) throws Exception {
		if (!f.exists()){
			throw new Exception(Message.bundle.getString("Invalid_company_paper"));
		}
		SeekableStream s = null;
		try {
			s = new FileSeekableStream(f);
			TIFFImageDecoder decoder = (TIFFImageDecoder)ImageCodec.createImageDecoder("tiff", s, null);
			TIFFImage image = (TIFFImage)decoder.decodeAsRenderedImage(0);

			if ( -1 != image.getColorModel().getRGB( 0)){
				throw new Exception(Message.bundle.getString("InvalidColorModel"));
			}
			try {
				// The rational is numerator/denominator, so 300/1 or 600/2 pass. A missing field
				// throws an exception that is caught here and reported as badDPI.
				long[] res = ((TIFFDirectory)image.getProperty("tiff_directory")).getField(282).getAsRational(0);
				if (300*res[1] != res[0])throw new Exception("bad dpi");
				res = ((TIFFDirectory)image.getProperty("tiff_directory")).getField(283).getAsRational(0);
				if (300*res[1] != res[0])throw new Exception("bad dpi");
			} catch (Exception e){				
				throw new Exception(Message.bundle.getString("badDPI"));
			}
			
			// For example, a height of 3500 (8 away) passes, while 3498 (10 away) fails.
			if (Math.abs(image.getHeight() - 3508) >= 10 || Math.abs(image.getWidth() - 2480) >= 10){
				System.err.println(" "+ image.getHeight() +"x"+ image.getWidth());
				throw new Exception(Message.bundle.getString("badImageDimensions"));							    
			}				
									    
		} catch (Exception x){
			throw x;
		} finally {
			if (s != null){
				s.close();
			}
		}
				
	}


}
