package com.zalrorel.message;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Singleton exporter that packs archives into one zip, putting each archive under its own folder
 * named prefix-invoiceNo.
 */
public final class ManifestExporter
{
	/**
	 * Singleton instance
	 */
	private static ManifestExporter instance = new ManifestExporter();
	
	/**
	 * Initializes instance
	 */
	private ManifestExporter()
	{
	}

	/**
	 * Gets singleton instance of this exporter
	 * @return Instance
	 */
	public static ManifestExporter getInstance()
	{
		return instance;
	}
	
	/**
	 * Exports specified set of archives into one zip archive and
	 * writes manifest with information about export.
	 * @param zipFile File to write to
	 * @param archives Archives
	 * @param info General information about manifest
	 * @return Number of exported archives
	 * @throws Exception If IO error occurs
	 */
	public int exportWithManifest(File zipFile, List<ArchiveEntry> archives, ExportDialog.ExportOptions info) throws Exception
	{
		// Nothing to export
		if (archives.size() == 0) return 0;
		
		// Create output file with manifest
		ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
		int count;
		try
		{
			// The manifest is written first, so it is always the first zip entry and still counts as
			// content when no archive is exported.
			zipOut.putNextEntry(new ZipEntry("Export.manifest"));
			// getBytes() uses the platform default charset.
			zipOut.write(buildManifest(info).getBytes());
			zipOut.closeEntry();
			
			// Write assembled archives
			count = writeArchives(zipOut, archives);
		}
		catch (Exception e)
		{
			try { zipOut.close(); } catch (Exception ce) { /* ignore */ }
			zipFile.delete();
			throw e;
		}
		
		// Delete empty file
		if (count == 0)
		{
			// Finish and close zip (writeArchives has already closed it)
			try
			{
				// writeArchives closes the stream before returning, so these calls may fail;
				// failures are ignored because only the deletion below matters.
				zipOut.finish();
				zipOut.flush();
				zipOut.close();
			}
			catch (Exception e)
			{ /* ignore */ }
			
			// Remove file
			zipFile.delete();
		}
		return count;
	}
	
	/**
	 * Exports specified set of archives into one zip archive.
	 * @param zipFile File to write to
	 * @param archives Archives to include
	 * @return Number of exported archives
	 * @throws Exception If IO error occurs
	 */
	public int exportArchives(File zipFile, List<ArchiveEntry> archives) throws Exception
	{
		// Nothing to export
		if (archives.size() == 0) return 0;
		
		// Create output file
		ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile));
		int count;
		try
		{
			count = writeArchives(zipOut, archives);
		}
		catch (Exception e)
		{
			try { zipOut.close(); } catch (Exception ce) { /* ignore */ }
			zipFile.delete();
			throw e;
		}
		
		// Delete empty file
		if (count == 0)
		{
			// zipOut has already been closed by writeArchives; errors from closing again are
			// ignored.
			try
			{
				zipOut.flush();
				zipOut.close();
			}
			catch (Exception e) 
			{ /* ignore */ }
			
			zipFile.delete();
		}
		return count;
	}
	
	/**
	 * Writes specified archives into opened zip archive (based on output stream)
	 * and closes the stream. Archives that can't be completed are skipped.
	 * @param zipOut Zip output stream
	 * @param archives Archives
	 * @return Number of exported archives
	 * @throws Exception If IO error occurs
	 */
	public int writeArchives(ZipOutputStream zipOut, List<ArchiveEntry> archives) throws Exception
	{
		// Always finishes and closes zipOut on normal return; if a write throws, the stream is
		// left open for the caller.
		System.err.println("Export multiple archives");
		// Process all files and compose summary manifest
		int success = 0, total = archives.size();
		for (int i = 0; i < total; i++)
		{
			String file = null;
			
			// Assemble archive
			ArchiveEntry arc = archives.get(i);
			// Any Throwable from complete() skips this archive without counting it, so one broken
			// archive does not stop the rest.
			try
			{
				arc.complete();
			}
			catch (Throwable e)
			{
				continue;
			}
			
			// Copy archive entries in zip file
			System.err.println("Adding files for archive which manifest is: " + arc.file.getName());
			Properties manifest = arc.getProperties();
			// A missing invoiceNo property throws here, outside the try above, and ends the whole
			// export rather than skipping this archive.
			String invoiceNo = manifest.getProperty("invoiceNo").toString();
			// Folder name for this archive's entries; prefix "A" and invoiceNo "123" give entries
			// under "A-123/". Two archives with the same prefix and invoiceNo produce duplicate
			// entry names, which ZipOutputStream rejects with a ZipException.
			file = arc.senderKey + '-' + invoiceNo;
			System.err.println("Archive's invoiceNo=" + invoiceNo);
			
			Iterator<Entry<String, byte[]>> pages = arc.getFileContents().entrySet().iterator();
			while (pages.hasNext())
			{
				Entry<String, byte[]> page = pages.next();
				String fn = page.getKey();
				System.err.println("File from archive: " + fn);
				System.err.println("Entry to add: " + file + "/" + fn);
				zipOut.putNextEntry(new ZipEntry(file + "/" + fn));
				zipOut.write(page.getValue());
				zipOut.closeEntry();
			}
			
			// Add manifest entry
			zipOut.putNextEntry(new ZipEntry(file + "/" + invoiceNo + ".xml"));
			String xmlManifest = buildInvoiceXml(manifest);
			zipOut.write(xmlManifest.getBytes("UTF-8"));
			zipOut.closeEntry();
			
			// Counts only archives whose every entry was written.
			success++;
		}
		
		zipOut.finish();
		zipOut.flush();
		zipOut.close();
		return success;
	}
	
	/**
	 * Escape invalid XML characters such as use in entity references
	 * @param xml Text to escape
	 * @return escaped string
	 */
	private String escapeXml(String xml)
	{
		// Replaces only the five predefined XML entities; every other character, control
		// characters included, passes through unchanged. A null argument throws.
		StringBuffer sb = new StringBuffer();
		char[] invalid = xml.toCharArray();
		for (char c : invalid)
		{
			if (c == '&')
			{
				sb.append("&amp;");
			}
			else if (c == '<')
			{
				sb.append("&lt;");
			}
			else if (c == '>')
			{
				sb.append("&gt;");
			}
			else if (c == '\'')
			{
				sb.append("&apos;"); 
			}
			else if (c == '"')
			{
				sb.append("&quot;");
			} 
			else
			{
				sb.append(c);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Build a minimum xml structure archive metadata
	 * @param info manifest data of the archive
	 * @return invoice metadata in xml format
	 */
	private String buildInvoiceXml(Properties info)
	{
		// Missing properties become empty elements, so the XML always has the same set of
		// elements.
		StringBuffer sb = new StringBuffer();
		
		sb.append("<Message1stbp>\n");
		sb.append("\t<Document>\n");
		
		//Header
		sb.append("\t\t<DocumentID>").append(escapeXml(info.getProperty("invoiceNo", ""))).append("</DocumentID>\n"); //header  

		//status block
		sb.append("\t\t<Status>\n");
		sb.append("\t\t\t<StatusID>").append(escapeXml(info.getProperty("Status", ""))).append("</StatusID>\n");
		sb.append("\t\t\t<LastUpdate>").append(escapeXml(info.getProperty("LastUpdate", ""))).append("</LastUpdate>\n");
		sb.append("\t\t\t<GatewayReceived>").append(escapeXml(info.getProperty("RecvByGw", ""))).append("</GatewayReceived>\n");
		sb.append("\t\t\t<GatewayFinished>").append(escapeXml(info.getProperty("GwFinished", ""))).append("</GatewayFinished>\n");
		sb.append("\t\t\t<DownloadDate>").append(escapeXml(info.getProperty("DownloadDate", ""))).append("</DownloadDate>\n");
		sb.append("\t\t\t<SentDate>").append(escapeXml(info.getProperty("UploadTime", ""))).append("</SentDate>\n");
		sb.append("\t\t</Status>\n");
		
		//summary block
		sb.append("\t\t<Summary>\n");
		sb.append("\t\t\t<DocumentNumber>").append(escapeXml(info.getProperty("TextInvoiceNo", ""))).append("</DocumentNumber>\n");
		sb.append("\t\t\t<DocumentDate>").append(escapeXml(info.getProperty("TextDocDate", ""))).append("</DocumentDate>\n");
		sb.append("\t\t\t<DocumentType>").append(escapeXml(info.getProperty("DocType", ""))).append("</DocumentType>\n");
		sb.append("\t\t\t<Total>").append(escapeXml(info.getProperty("SummaryTotal", ""))).append("</Total>\n");
		sb.append("\t\t\t<SubTotal>").append(escapeXml(info.getProperty("SummarySubTotal", ""))).append("</SubTotal>\n");
		sb.append("\t\t\t<Taxes>\n");
		
		//taxes block
		int count = 0;
		boolean  hasTax = true;
		// Reads Tax0, Tax1, ... and stops at the first index whose three values are all empty. A
		// gap ends the list: Tax0 and Tax2 yield only Tax0. With no Tax0, Taxes stays empty.
		while (hasTax)
		{
			String amount = escapeXml(info.getProperty("Tax" + count + ".TaxAmount", ""));
			String percent = escapeXml(info.getProperty("Tax" + count + ".TaxPercent", ""));
			String taxable = escapeXml(info.getProperty("Tax" + count + ".TaxableAmt", ""));
			hasTax = !(amount.equals("") && percent.equals("") && taxable.equals(""));
			if (hasTax)
			{
				sb.append("\t\t\t\t<Tax>\n");
				sb.append("\t\t\t\t\t<TaxAmount>").append(amount).append("</TaxAmount>\n");
				sb.append("\t\t\t\t\t<TaxPercent>").append(percent).append("</TaxPercent>\n");
				sb.append("\t\t\t\t\t<TaxableAmount>").append(taxable).append("</TaxableAmount>\n");
				sb.append("\t\t\t\t</Tax>\n");
			}
			count++;
		}

		sb.append("\t\t\t</Taxes>\n");
		sb.append("\t\t</Summary>\n");
		
		//additional info
		sb.append("\t\t<Receiver>\n");
		sb.append("\t\t\t<ID>").append(escapeXml(info.getProperty("ReceiverId", ""))).append("</ID>\n");
		sb.append("\t\t</Receiver>\n");
		sb.append("\t\t<Sender>\n");
		sb.append("\t\t\t<ID>").append(escapeXml(info.getProperty("senderID", ""))).append("</ID>\n");
		sb.append("\t\t</Sender>\n");
		
		//Msg1st specific information
		sb.append("\t\t<Internal>\n");
		sb.append("\t\t\t<GatewayID>").append(escapeXml(info.getProperty("gwId", ""))).append("</GatewayID>\n");
		sb.append("\t\t\t<FileName>").append(escapeXml(info.getProperty("filename", ""))).append("</FileName>\n");
		sb.append("\t\t</Internal>\n");
		
		sb.append("\t</Document>\n");
		sb.append("</Message1stbp>");
		
		return sb.toString();
	}
	
	/**
	 * Create manifest content. Content is defined by user filters
	 * which are propagated to manifest
	 * @param info General information about manifest
	 * @return String representation of manifest
	 */
	private String buildManifest(ExportDialog.ExportOptions info)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("SenderID=").append("0_0").append('\n');
		// A new formatter is made per call, so no SimpleDateFormat instance is shared between
		// calls.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy-HH:mm");
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		// Pattern dd.MM.yyyy-HH:mm in the default time zone.
		sb.append("ExportDate=").append(dateTimeFormat.format(new Date())).append('\n');
		sb.append("ExportVersion=Message 1.1\n");
		
		// ID range filter
		if (info.isIdEnabled())
		{
			sb.append("IDRange=")
			  .append(info.getStartValue()).append('-')
			  .append(info.getEndValue()).append('\n');
		}
		
		// Date range and field
		if (info.isDateEnabled())
		{
			sb.append("DateField=")
			  .append(info.getField()).append('\n');
			
			// Both dates use dd.MM.yyyy and are joined by '-'.
			sb.append("DateRange=")
			  .append(dateFormat.format(info.getStartDate())).append('-')
			  .append(dateFormat.format(info.getEndDate())).append('\n');
		}
		
		// Statuses
		if (info.isStatusEnabled())
		{
			sb.append("Statuses=");
			Object[] statuses = info.getStatuses();
			// An empty status array still writes the key, with an empty value.
			if (statuses.length > 0)
			{
				sb.append(statuses[0].toString());
				for (int i = 1; i < statuses.length; i++)
				{
					sb.append(',').append(statuses[i].toString());
				}
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
