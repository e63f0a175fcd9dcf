/*
 * Represents one archived message. Its identity comes from its manifest file name, and its
 * descriptive fields come from the manifest properties. The constructor parses the sender key,
 * receiver key, upload date, id and optional revision from the name. The cached fields are filled
 * later, either by loadProperties or directly by EntryDatabase.getEntries. Properties, file
 * contents, saving, deleting and completing are all delegated to the ArchiveSource passed in at
 * construction. The date getters turn the stored text fields into Date objects and return null
 * when a field is empty or does not parse.
 */
package com.zalrorel.message;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveEntry implements Serializable
{

	/**
	 * Localized column labels. getDateByLabel compares its argument against these texts, so the
	 * labels it accepts depend on Message.locale.
	 */
	private static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes",Message.locale);
    private static SimpleDateFormat fullDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private static SimpleDateFormat minuteDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

	String baseName;
	String senderKey;
	private final String receiverKey;
	String uploadDate;
	int entryId;
	int revision=0;
	/**
	 * Manifest properties. They stay null until getProperties reads them or loadProperties sets
	 * them, and are kept afterwards.
	 */
	private Properties properties;

    /**
     * Both fields are transient, so a deserialized entry has no store and no file contents.
     */
    transient HashMap<String,byte[]> fileContents;
	transient ArchiveSource store;

	// Properties cached from manifest file
	// These can be refreshed through the 'loadProperties' method
	File file;

	String invoiceNo;
	String gwId;
	String docType;
	/**
	 * Current status of the message
	 */
	int status;
	String textInvoiceNo;
	String receiverId;
	String uploadTime;
	String textDocDate; // used as document date
	String receivedByGw;
	String gwFinished;
	String downloadDate;
	String lastUpdate;
    static
    {
        // Non-lenient formats reject out-of-range fields such as a month of 13, so parse returns
        // null instead of rolling the value over.
        fullDateFormat.setLenient(false);// strict
        minuteDateFormat.setLenient(false);// strict
        dateFormat.setLenient(false);// strict
    }

	private static Logger log = LoggerFactory.getLogger(ArchiveEntry.class);

    /**
     * Create an archive entry based on the given file.
     * Note, this contructor does not fetch file contents or the
     * properties.
     */
    ArchiveEntry(ArchiveSource store, File file)
    {
        this.file = file;
        baseName = file.getName();
        this.store = store;

        // *_*_*_*_date_number.manifest -> strip the 9 character extension
        baseName = baseName.substring(0,baseName.length()-9);
        StringTokenizer st0 = new StringTokenizer(baseName,"_");
        senderKey = st0.nextToken()+"_"+st0.nextToken();
        receiverKey = st0.nextToken()+"_"+st0.nextToken();
        uploadDate = st0.nextToken();
        String idField = st0.nextToken();
        StringTokenizer st1 = new StringTokenizer(idField,".");
        entryId = Integer.parseInt(st1.nextToken());
        // -1 means the name has no ".n" revision suffix. toString and equals treat this
        // differently from revision 0.
        revision = -1;
        if (st1.hasMoreTokens())
        {
            revision = Integer.parseInt(st1.nextToken());
        }
    }


    /**
     * Returns the date shown under the given column label, or null.
     */
    public Date getDateByLabel(String label)
	{
        // Any exception, including a MissingResourceException for a label key absent from the
        // bundle, produces null.
        try
        {
            if(messages.getString("Uploaded").equals(label))
            {
                return getUploadDate();
            }
            if(messages.getString("Document_Date").equals(label))
            {
                return parseDate(textDocDate, dateFormat);
            }
            if(messages.getString("Received_by_Gateway").equals(label))
            {
                return parseDate(receivedByGw, dateFormat);
            }
            if(messages.getString("Gateway_Finished").equals(label))
            {
                return parseDate(gwFinished, fullDateFormat);
            }
            if(messages.getString("Downloaded").equals(label))
            {
                return parseDate(downloadDate, fullDateFormat);
            }
            if(messages.getString("Updated").equals(label))
            {
                return parseDate(lastUpdate, fullDateFormat);
            }
            return null;
        }
        catch (Exception ex)
        {
            return null;
        }
	}


	public Date getDownloadDate()
	{
        try
        {
            return parseDate(downloadDate, fullDateFormat);
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    
    /**
     * The ParsePosition overload returns null on unparseable text instead of throwing
     * ParseException. Null or empty input returns null without parsing.
     */
    private Date parseDate(String input, SimpleDateFormat df)
    {
        if (input != null && !input.equals(""))
        {
            Date d = df.parse(input, new ParsePosition(0));
            return d;
        }
        return null;
    }



    public Date getUploadDate()
	{
		GregorianCalendar gc;
		try
		{
			// The first three tokens are read as day, month and year. Any following time tokens
			// are ignored.
			StringTokenizer st = new StringTokenizer(uploadDate,
					" .:");
			int day = Integer.parseInt(st.nextToken());
			// GregorianCalendar months are zero-based, so month 1 becomes 0.
			int month = Integer.parseInt(st.nextToken()) - 1;
			int year = Integer.parseInt(st.nextToken());
			// The resulting time is midnight of that day in the default time zone.
			gc = new GregorianCalendar(year, month, day);
		}
		catch(Throwable t)
		{
			log.error("Upload date for entry '{}'", entryId, t);
			// if something goes wrong just the current time
			gc = new GregorianCalendar();
		}
		return gc.getTime();
	}

	public String toString()
	{
		// Gives "17_3" for entry 17, revision 3, and "17" when there is no revision.
		if (revision >= 0)
			return entryId + "_" + revision;
		return "" + entryId;
	}

	public Properties getProperties() throws IOException
	{
		if (properties != null)
		{
			return properties;
		}
		// Only the first call reads the manifest through the store. Later calls return the same
		// object until loadProperties replaces it.
		properties = store.readManifest(this);
		return properties;
	}

	/**
	 * Replaces the cached properties and refreshes the fields. Missing keys become "", except
	 * invoiceNo and uploadTime, which become null.
	 */
	public void loadProperties(Properties props)
	{
		properties = props;
		
		this.invoiceNo = properties.getProperty("invoiceNo");
		this.gwId = properties.getProperty("gwId","");
		this.docType = properties.getProperty("DocType","");
		this.status = 0;
		try
		{
			// Integer.parseInt throws NumberFormatException for a missing (null) or non-numeric
			// value, which leaves status at 0.
			this.status = Integer.parseInt(properties.getProperty("Status"));
		}
		catch(NumberFormatException mfe)
		{
			// ignored
		}

		this.textInvoiceNo = properties.getProperty("TextInvoiceNo","");
		this.uploadTime = properties.getProperty("UploadTime");
		this.textDocDate = properties.getProperty("TextDocDate","");
		this.receiverId = properties.getProperty("ReceiverId","");
		this.receivedByGw = properties.getProperty("RecvByGw","");
		this.gwFinished = properties.getProperty("GwFinished","");
		this.downloadDate = properties.getProperty("DownloadDate","");
		this.lastUpdate = properties.getProperty("LastUpdate","");
	}

	public String getReceiverId()
	{
		// Falls back to the receiver key parsed from the file name when the manifest gave no
		// ReceiverId.
		if(receiverId == null || receiverId.equals(""))
		{
			return receiverKey;
		}
		return receiverId;
	}

	public String getTextInvoiceNo()
	{
		return textInvoiceNo;
	}

	public HashMap<String,byte[]> getFileContents() throws IOException
	{
		// Reads through the store on every call; the fileContents field is not filled here.
		return store.readFiles(this);
	}



	public void delete()
	{
		store.deleteArchive(this);
	}

	public void write() throws IOException
	{
		store.saveArchive(this);
	}


	public void complete() throws Exception
	{
		store.fetchArchive(this);
	}

	/**
	 * The hash uses entryId and revision only, matching equals. Sender and receiver keys take no
	 * part, so entries from different senders with the same id and revision are equal.
	 */
	public int hashCode()
	{
		final int PRIME=31;
		int result=1;
		result = PRIME*result+ entryId;
		result = PRIME*result+ revision;
		return result;
	}

	public boolean equals(Object obj)
	{
		if (this ==obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() !=obj.getClass())
		{
			return false;
		}
		final ArchiveEntry other=(ArchiveEntry)obj;
		if (entryId !=other.entryId)
		{
			return false;
		}
		if (revision != other.revision)
		{
			return false;
		}
		return true;
	}

}
