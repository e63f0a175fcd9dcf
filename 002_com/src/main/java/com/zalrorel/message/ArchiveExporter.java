/*
 * Writes archive entries into a ZIP file, each under a folder named from its sender key and
 * invoice number, holding its stored files and a generated XML summary of its properties.
 * exportWithManifest first adds a key=value manifest describing the export filters, while
 * exportToFile writes the entries alone. Both delegate to writeArchives, which finishes and closes
 * the stream on success. If writing fails or no entry is exported, the output file is deleted, and
 * checked exceptions are rethrown unchanged through sneakyThrow.
 */
package com.zalrorel.message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArchiveExporter
{
    /**
     * Created eagerly in the static block; the class has no instance fields, so the single
     * instance carries no state between exports.
     */
    private static ArchiveExporter instance;
    private static Logger log;
    
    static {
        ArchiveExporter.instance = new ArchiveExporter();
        ArchiveExporter.log = LoggerFactory.getLogger((Class)ArchiveExporter.class);
    }
    
    private ArchiveExporter() {
    }
    
    public static ArchiveExporter getInstance() {
        return ArchiveExporter.instance;
    }
    
    public int exportWithManifest(final File archiveFile, final List<ArchiveEntry> entries, final ExportDialog.ExportOptions options) throws IOException {
        // An empty list returns 0 before the file is opened, so no file is created or truncated.
        if (entries.size() == 0) {
            return 0;
        }
        // Opening the stream creates or truncates archiveFile.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archiveFile));
        final int exportedNumber;
        try {
            // The manifest is the first ZIP entry, encoded with the platform default charset by
            // getBytes(), unlike the UTF-8 XML files.
            zip.putNextEntry(new ZipEntry("Export.manifest"));
            final String manifest = this.buildManifest(options);
            zip.write(manifest.getBytes());
            zip.closeEntry();
            exportedNumber = this.writeArchives(zip, entries);
        }
        catch (Throwable t) {
            try {
                zip.close();
            }
            catch (Exception ex) {}
            archiveFile.delete();
            throw sneakyThrow(t);
        }
        // No entry could be completed, so the file holding only the manifest is removed.
        if (exportedNumber == 0) {
            // writeArchives has already closed the stream
            try {
                zip.finish();
                zip.flush();
                zip.close();
            }
            catch (Exception ex) {}
            archiveFile.delete();
        }
        return exportedNumber;
    }
    
    public int exportToFile(final File archiveFile, final List<ArchiveEntry> entries) throws FileNotFoundException {
        if (entries.size() == 0) {
            return 0;
        }
        // Only FileNotFoundException is declared here; IOExceptions raised while writing still
        // reach the caller through sneakyThrow.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archiveFile));
        final int exportedNumber;
        try {
            exportedNumber = this.writeArchives(zip, entries);
        }
        catch (Throwable t) {
            try {
                zip.close();
            }
            catch (Exception ex) {}
            archiveFile.delete();
            throw sneakyThrow(t);
        }
        // Zero exported entries leave a ZIP with no entries, which is deleted.
        if (exportedNumber == 0) {
            try {
                zip.flush();
                zip.close();
            }
            catch (Exception ex) {}
            archiveFile.delete();
        }
        return exportedNumber;
    }
    
    /**
     * Finishes and closes the stream itself, so callers cannot add entries afterwards. Returns the
     * number of entries written; entries whose complete() throws are skipped and not counted.
     */
    public int writeArchives(final ZipOutputStream zip, final List<ArchiveEntry> entries) {
        try {
            ArchiveExporter.log.info("Export multiple archives");
            final int eCount = entries.size();
            int exportedNum = 0;
            for (int i = 0; i < eCount; ++i) {
                final ArchiveEntry entry = entries.get(i);
                // An entry that cannot be completed is skipped without logging and is not counted.
                try {
                    entry.complete();
                }
                catch (Throwable t) {
                    continue;
                }
                ArchiveExporter.log.debug("Adding files for archive with manifest '{}'", (Object)entry.file);
                final Properties properties = entry.getProperties();
                // A missing invoiceNo throws here, outside the per-entry try, so it ends the whole
                // export through the outer catch instead of skipping the entry.
                final String invoiceNo = properties.getProperty("invoiceNo").toString();
                // The folder key joins senderKey, '-' and invoiceNo; every file of the entry and
                // the generated XML go under key/.
                final String key = entry.senderKey + '-' + invoiceNo;
                ArchiveExporter.log.debug("Archive's invoiceNo: {}", (Object)invoiceNo);
                final Iterator<Map.Entry<String, byte[]>> it = entry.getFileContents().entrySet().iterator();
                while (it.hasNext()) {
                    final Map.Entry<String, byte[]> e = it.next();
                    final String filename = e.getKey();
                    ArchiveExporter.log.debug("File from archive: {}", (Object)filename);
                    ArchiveExporter.log.debug("Entry to add: {}/{}", (Object)key, (Object)filename);
                    // ZipOutputStream rejects a duplicate entry name, so two entries with the same
                    // key and file name stop the export with a ZipException.
                    zip.putNextEntry(new ZipEntry(key + "/" + filename));
                    zip.write(e.getValue());
                    zip.closeEntry();
                }
                // The summary is named after the invoice number, e.g. invoiceNo 42 gives
                // key/42.xml, so a stored file of that name would clash with it.
                zip.putNextEntry(new ZipEntry(key + "/" + invoiceNo + ".xml"));
                zip.write(this.buildXmlMessage(properties).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                ++exportedNum;
            }
            zip.finish();
            zip.flush();
            zip.close();
            return exportedNum;
        }
        catch (Throwable t) {
            // Exceptions are rethrown unchanged and the stream is left open on this path; both
            // export methods close it in their own catch.
            throw sneakyThrow(t);
        }
    }
    
    /**
     * Replaces the five XML special characters with entities and copies all others, e.g. A&B<1>
     * becomes A&amp;B&lt;1&gt;. Every caller passes a getProperty result with a default, so value
     * is never null here.
     */
    private String escapeXml(final String value) {
        final StringBuffer sb = new StringBuffer();
        for (final char c : value.toCharArray()) {
            if (c == '&') {
                sb.append("&amp;");
            }
            else if (c == '<') {
                sb.append("&lt;");
            }
            else if (c == '>') {
                sb.append("&gt;");
            }
            else if (c == '\'') {
                sb.append("&apos;");
            }
            else if (c == '\"') {
                sb.append("&quot;");
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private String buildXmlMessage(final Properties p) {
        // Missing properties become empty elements, since each lookup defaults to empty text.
        final StringBuffer xml = new StringBuffer();
        xml.append("<Message1stbp>\n");
        xml.append("\t<Document>\n");
        xml.append("\t\t<DocumentID>").append(this.escapeXml(p.getProperty("invoiceNo", ""))).append("</DocumentID>\n");
        xml.append("\t\t<Status>\n");
        xml.append("\t\t\t<StatusID>").append(this.escapeXml(p.getProperty("Status", ""))).append("</StatusID>\n");
        xml.append("\t\t\t<LastUpdate>").append(this.escapeXml(p.getProperty("LastUpdate", ""))).append("</LastUpdate>\n");
        xml.append("\t\t\t<GatewayReceived>").append(this.escapeXml(p.getProperty("RecvByGw", ""))).append("</GatewayReceived>\n");
        xml.append("\t\t\t<GatewayFinished>").append(this.escapeXml(p.getProperty("GwFinished", ""))).append("</GatewayFinished>\n");
        xml.append("\t\t\t<DownloadDate>").append(this.escapeXml(p.getProperty("DownloadDate", ""))).append("</DownloadDate>\n");
        xml.append("\t\t\t<SentDate>").append(this.escapeXml(p.getProperty("UploadTime", ""))).append("</SentDate>\n");
        xml.append("\t\t</Status>\n");
        xml.append("\t\t<Summary>\n");
        xml.append("\t\t\t<DocumentNumber>").append(this.escapeXml(p.getProperty("TextInvoiceNo", ""))).append("</DocumentNumber>\n");
        xml.append("\t\t\t<DocumentDate>").append(this.escapeXml(p.getProperty("TextDocDate", ""))).append("</DocumentDate>\n");
        xml.append("\t\t\t<DocumentType>").append(this.escapeXml(p.getProperty("DocType", ""))).append("</DocumentType>\n");
        xml.append("\t\t\t<Total>").append(this.escapeXml(p.getProperty("SummaryTotal", ""))).append("</Total>\n");
        xml.append("\t\t\t<SubTotal>").append(this.escapeXml(p.getProperty("SummarySubTotal", ""))).append("</SubTotal>\n");
        xml.append("\t\t\t<Taxes>\n");
        // Tax entries are read from index 0 until the first index whose three values are all
        // empty. For example, with Tax0 and Tax1 present and Tax2 absent, two Tax elements are
        // written; a gap at Tax1 would hide Tax2 and every later one.
        int i = 0;
        boolean proceed = true;
        while (proceed) {
            final String taxAmount = this.escapeXml(p.getProperty("Tax" + Integer.toString(i) + ".TaxAmount", ""));
            final String taxPercent = this.escapeXml(p.getProperty("Tax" + Integer.toString(i) + ".TaxPercent", ""));
            final String taxableAmount = this.escapeXml(p.getProperty("Tax" + Integer.toString(i) + ".TaxableAmt", ""));
            proceed = (!taxAmount.equals("") || !taxPercent.equals("") || !taxableAmount.equals(""));
            if (proceed) {
                xml.append("\t\t\t\t<Tax>\n");
                xml.append("\t\t\t\t\t<TaxAmount>").append(taxAmount).append("</TaxAmount>\n");
                xml.append("\t\t\t\t\t<TaxPercent>").append(taxPercent).append("</TaxPercent>\n");
                xml.append("\t\t\t\t\t<TaxableAmount>").append(taxableAmount).append("</TaxableAmount>\n");
                xml.append("\t\t\t\t</Tax>\n");
            }
            ++i;
        }
        xml.append("\t\t\t</Taxes>\n");
        xml.append("\t\t</Summary>\n");
        xml.append("\t\t<Receiver>\n");
        xml.append("\t\t\t<ID>").append(this.escapeXml(p.getProperty("ReceiverId", ""))).append("</ID>\n");
        xml.append("\t\t</Receiver>\n");
        xml.append("\t\t<Sender>\n");
        xml.append("\t\t\t<ID>").append(this.escapeXml(p.getProperty("senderID", ""))).append("</ID>\n");
        xml.append("\t\t</Sender>\n");
        xml.append("\t\t<Internal>\n");
        xml.append("\t\t\t<GatewayID>").append(this.escapeXml(p.getProperty("gwId", ""))).append("</GatewayID>\n");
        xml.append("\t\t\t<FileName>").append(this.escapeXml(p.getProperty("filename", ""))).append("</FileName>\n");
        xml.append("\t\t</Internal>\n");
        xml.append("\t</Document>\n");
        xml.append("</Message1stbp>");
        return xml.toString();
    }
    
    /**
     * Builds newline-separated key=value lines: a fixed SenderID, the export time as
     * dd.MM.yyyy-HH:mm and a fixed version, then IDRange, DateField with DateRange, and Statuses,
     * each only when its option is enabled.
     */
    private String buildManifest(final ExportDialog.ExportOptions options) {
        final StringBuffer manifest = new StringBuffer();
        manifest.append("SenderID=").append("0_0").append('\n');
        final SimpleDateFormat df1 = new SimpleDateFormat("dd.MM.yyyy-HH:mm");
        final SimpleDateFormat df2 = new SimpleDateFormat("dd.MM.yyyy");
        manifest.append("ExportDate=").append(df1.format(new Date())).append('\n');
        manifest.append("ExportVersion=").append("Message 1.1").append('\n');
        if (options.isIdEnabled()) {
            manifest.append("IDRange=");
            manifest.append(options.getStartValue()).append('-').append(options.getEndValue()).append('\n');
        }
        if (options.isDateEnabled()) {
            manifest.append("DateField=").append(options.getField()).append('\n');
            manifest.append("DateRange=");
            manifest.append(df2.format(options.getStartDate())).append('-').append(df2.format(options.getEndDate())).append('\n');
        }
        if (options.isStatusEnabled()) {
            manifest.append("Statuses=");
            final String[] selected = options.getStatuses();
            // An empty status selection still writes an empty Statuses= line; otherwise the values
            // are comma-joined, e.g. A and B give Statuses=A,B.
            if (selected.length > 0) {
                manifest.append(selected[0].toString());
                for (int j = 1; j < selected.length; ++j) {
                    manifest.append(',').append(selected[j].toString());
                }
            }
            manifest.append('\n');
        }
        return manifest.toString();
    }
    
    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at each throw sneakyThrow(t) call, and the erased cast
        // performs no check, so any Throwable passes through; the RuntimeException return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
