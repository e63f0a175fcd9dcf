/*
 * Maintains a fixed-width binary index file, entries.db, with one row per .manifest file in a
 * directory, so archive entries can be listed without opening each manifest. The constructor
 * checks a 5-byte header: a version int followed by an integrity boolean. If the file is missing,
 * has another version or has the flag false, it is deleted and rebuilt from the manifests;
 * otherwise the in-memory name-to-id map is loaded from it. Rows are written whole by writeRecord,
 * are found by id at HEADER_SIZE + (id - 1) * rowSize, and are patched column by column in
 * writeField. Reads and writes share a reference-counted RandomAccessFile handle.
 */
package com.zalrorel.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fixed-width record file ("entries.db") indexing the manifest files of a
 * directory. Header: version (int) and integrity flag (bool), followed by
 * one row per manifest.
 */
public class EntryDatabase
{

	/**
	 * Storage kind of a column: BOOL takes 1 byte, INT 4 bytes, BYTE_STRING one byte per char and
	 * CHAR_STRING two bytes per char.
	 */
	private enum ColumnType
	{
		BOOL, INT, BYTE_STRING, CHAR_STRING;
		public static ColumnType fromString(String value)
		{
			return ColumnType.valueOf(ColumnType.class, value);
		}
	}

	/**
	 * Columns in row order. The ordinal indexes columnTypes and columnWidths, so this order must
	 * match both arrays.
	 */
	public enum Column
	{
		ROW, DELETED, MANIFEST_NAME, DOCUMENT_NO, GW_ID, DOC_TYPE, STATUS, TEXT_DOCUMENT_NO, UPLOADED, DOCUMENT_DATE, RECEIVER_ID, RECEIVED_BY_GW, GW_FINISHED, DOWNLOADED, UPDATED;

		public static Column fromString(String value)
		{
			return Column.valueOf(Column.class, value);
		}
	}

	private static final ColumnType columnTypes[] =
	{ ColumnType.INT, ColumnType.BOOL, ColumnType.BYTE_STRING,
			ColumnType.BYTE_STRING, ColumnType.BYTE_STRING,
			ColumnType.BYTE_STRING, ColumnType.INT, ColumnType.CHAR_STRING,
			ColumnType.BYTE_STRING, ColumnType.BYTE_STRING,
			ColumnType.CHAR_STRING, ColumnType.BYTE_STRING,
			ColumnType.BYTE_STRING, ColumnType.BYTE_STRING,
			ColumnType.BYTE_STRING };
	/**
	 * Byte widths per column. The 200-byte CHAR_STRING columns hold 100 characters.
	 */
	static final int columnWidths[] =
	{ 4, 1, 100, 20, 10, 20, 4, 200, 14, 10, 200, 10, 19, 19, 19 };
	private static int rowSize = 0;
	/**
	 * The widths sum to 650 bytes; with the trailing newline each row is 651 bytes.
	 */
	static
	{
		for (int width : columnWidths)
		{
			rowSize = rowSize + width;
		}
		rowSize++; // 1 for the \n character
	}
	private static Logger log = LoggerFactory.getLogger(EntryDatabase.class);

	private static final int DB_VERSION = 2;
	/**
	 * Offset of the integrity flag, directly after the 4-byte version int.
	 */
	private static final int INTEGRITY_OFFSET = 4;
	private static final int HEADER_SIZE = 5;
	private final File directory;
	/**
	 * Maps each manifest file name to the 1-based row id of its non-deleted row. update,
	 * writeField and hasEntry rely on it to find rows.
	 */
	private final HashMap<String, Integer> indexByName = new HashMap<String, Integer>();
	private final FileHandle fileHandle = new FileHandle();

	/**
	 * Only the first open creates the RandomAccessFile, and only the close that brings the count
	 * back to zero closes it. Calls made between the public open() and close() therefore reuse one
	 * handle instead of reopening the file each time.
	 */
	private class FileHandle
	{
		private RandomAccessFile file;
		private int openCount;

		RandomAccessFile open() throws FileNotFoundException
		{
			openCount++;
			if (openCount == 1)
			{
				// "rwd": every update is written through to the device
				file = new RandomAccessFile(getDbFile(), "rwd");
			}
			return file;
		}

		void close() throws IOException
		{
			openCount--;
			if (openCount == 0 && file != null)
			{
				file.close();
				file = null;
			}
		}
	}

	public EntryDatabase(String directoryName) throws IOException
	{
		directory = new File(directoryName);
		// A missing, outdated or half-written file is discarded and rebuilt from the manifests.
		if (isValid())
		{
			loadIndex();
		}
		else
		{
			getDbFile().delete();
			create();
		}
	}

	private File getDbFile()
	{
		return new File(directory, "entries" + ".db");
	}

	private RandomAccessFile openFile() throws FileNotFoundException
	{
		return fileHandle.open();
	}

	private void closeFile() throws IOException
	{
		fileHandle.close();
	}

	public void open() throws FileNotFoundException
	{
		openFile();
	}

	public void close() throws IOException
	{
		closeFile();
	}

	private void create()
	{
		try
		{
			try
			{
				RandomAccessFile file = openFile();
				file.writeInt(DB_VERSION);
				// The flag stays false while rows are written and is set true only at the end, so
				// a rebuild that fails part-way leaves a file that isValid rejects next time.
				file.writeBoolean(false);
				File[] manifests = directory.listFiles(new FileFilter()
				{
					@Override
					public boolean accept(File file)
					{
						return file.getName().endsWith(".manifest");
					}
				});
				if (manifests != null)
				{
					// Ids start at 1 in listing order, so row id n sits at row position n - 1.
					int id = 1;
					for (File manifest : manifests)
					{
						Properties properties = new Properties();
						FileInputStream inputStream = null;
						try
						{
							inputStream = new FileInputStream(manifest);
							properties.load(inputStream);
						}
						finally
						{
							if (inputStream != null)
							{
								try
								{
									inputStream.close();
								}
								catch (Exception e)
								{
								}
							}
						}
						String manifestName = manifest.getName();
						log.info("Adding db entry for {}", manifestName);
						writeRecord(file, id, manifestName, properties);
						indexByName.put(manifestName, id);
						id++;
					}
				}
				// writeRecord has moved the pointer to the end, so it must seek back to the flag.
				file.seek(INTEGRITY_OFFSET);
				file.writeBoolean(true);
			}
			finally
			{
				closeFile();
			}
		}
		catch (Throwable t)
		{
			// rethrow lets checked exceptions such as IOException leave a method that does not
			// declare them.
			throw rethrow(t);
		}
	}

	private boolean isValid()
	{
		try
		{
			if (!getDbFile().exists())
			{
				return false;
			}
			try
			{
				RandomAccessFile file = openFile();
				int version = file.readInt();
				log.info("DB version: {}", version);
				boolean integrity = file.readBoolean();
				log.info("DB integrity: {}", integrity);
				// Valid only when both the version matches and the last write completed.
				return version == DB_VERSION && integrity == true;
			}
			finally
			{
				closeFile();
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	private void loadIndex() throws IOException
	{
		int row = 0;
		int position = HEADER_SIZE + row * rowSize;
		// Only the manifest name column is read; it starts after the id and deleted columns, 4 + 1
		// = 5 bytes into the row.
		byte[] idBuffer = new byte[columnWidths[Column.MANIFEST_NAME.ordinal()]];
		try
		{
			RandomAccessFile file = openFile();
			long length = file.length();
			while (position < length)
			{
				file.seek(position);
				int id = file.readInt();
				boolean deleted = file.readBoolean();
				int offset = 0;
				for (int col = 0; col < Column.MANIFEST_NAME.ordinal(); col++)
				{
					offset = offset + columnWidths[col];
				}
				file.seek(position + offset);
				file.read(idBuffer);
				String manifestName = new String(idBuffer).trim();
				// Deleted rows stay in the file but are left out of the index.
				if (!deleted)
				{
					indexByName.put(manifestName, id);
				}
				row++;
				position = HEADER_SIZE + row * rowSize;
			}
		}
		finally
		{
			closeFile();
		}
	}

	/**
	 * Pads with spaces. A negative length truncates instead: a 25-char value in a 20-wide column
	 * gives -5, and setLength cuts the builder to 20.
	 */
	private static void appendPadding(StringBuilder o, int length)
	{
		if (length < 0)
		{
			o.setLength(o.length() + length);
		}
		for (int i = 0; i < length; i++)
		{
			o.append(" ");
		}
	}

	/**
	 * Reads rows sequentially. Each read advances the pointer, so the column order here must match
	 * the order writeRecord writes.
	 */
	public synchronized List<ArchiveEntry> getEntries(ArchiveService store)
			throws IOException
	{
		List<ArchiveEntry> list = new ArrayList<ArchiveEntry>();
		// 1000 bytes covers the widest column, which is 200 bytes.
		byte[] buffer = new byte[1000];
		try
		{
			RandomAccessFile file = openFile();
			file.seek(HEADER_SIZE);
			long length = file.length();
			while (file.getFilePointer() < length)
			{
				int id = file.readInt();
				boolean isDeleted = file.readBoolean();
				if (isDeleted)
				{
					// Row id sits at HEADER_SIZE + (id - 1) * rowSize, so this is the start of the
					// next row. For example, id 3 gives 5 + 3 * 651 = 1958, the start of row 4.
					file.seek(HEADER_SIZE + id * rowSize);
					continue;
				}
				file.read(buffer, 0, columnWidths[Column.MANIFEST_NAME.ordinal()]);
				File manifest = new File(directory, new String(buffer, 0,
						columnWidths[Column.MANIFEST_NAME.ordinal()]).trim());
				ArchiveEntry entry = new ArchiveEntry(store, manifest);
				file.read(buffer, 0, columnWidths[Column.DOCUMENT_NO.ordinal()]);
				entry.invoiceNo = new String(buffer, 0,
						columnWidths[Column.DOCUMENT_NO.ordinal()]).trim();
				file.read(buffer, 0, columnWidths[Column.GW_ID.ordinal()]);
				entry.gwId = new String(buffer, 0,
						columnWidths[Column.GW_ID.ordinal()]).trim();
				file.read(buffer, 0, columnWidths[Column.DOC_TYPE.ordinal()]);
				entry.docType = new String(buffer, 0,
						columnWidths[Column.DOC_TYPE.ordinal()]).trim();
				entry.status = file.readInt();
				file.read(buffer, 0,
						columnWidths[Column.TEXT_DOCUMENT_NO.ordinal()]);
				// "UTF16" without a byte-order mark decodes big-endian, matching the big-endian
				// chars written by writeChars.
				entry.textInvoiceNo = new String(buffer, 0, columnWidths[Column.TEXT_DOCUMENT_NO.ordinal()], "UTF16").trim();
				file.read(buffer, 0, columnWidths[Column.UPLOADED.ordinal()]);
				entry.uploadTime = new String(buffer, 0,
						columnWidths[Column.UPLOADED.ordinal()]).trim();
				file.read(buffer, 0,
						columnWidths[Column.DOCUMENT_DATE.ordinal()]);
				entry.textDocDate = new String(buffer, 0,
						columnWidths[Column.DOCUMENT_DATE.ordinal()]).trim();
				file.read(buffer, 0, columnWidths[Column.RECEIVER_ID.ordinal()]);
				entry.receiverId = new String(buffer, 0, columnWidths[Column.RECEIVER_ID.ordinal()], "UTF16").trim();
				file.read(buffer, 0, columnWidths[Column.RECEIVED_BY_GW.ordinal()]);
				entry.receivedByGw = new String(buffer, 0,
						columnWidths[Column.RECEIVED_BY_GW.ordinal()]).trim();
				file.read(buffer, 0, columnWidths[Column.GW_FINISHED.ordinal()]);
				entry.gwFinished = new String(buffer, 0,
						columnWidths[Column.GW_FINISHED.ordinal()]).trim();
				file.read(buffer, 0, columnWidths[Column.DOWNLOADED.ordinal()]);
				entry.downloadDate = new String(buffer, 0,
						columnWidths[Column.DOWNLOADED.ordinal()]).trim();
				file.read(buffer, 0, columnWidths[Column.UPDATED.ordinal()]);
				entry.lastUpdate = new String(buffer, 0,
						columnWidths[Column.UPDATED.ordinal()]).trim();
				// Skips the newline that ends every row, so the pointer lands on the next row's
				// id.
				file.skipBytes(1); // NL
				list.add(entry);
			}
		}
		finally
		{
			closeFile();
		}
		return list;
	}

	public synchronized void markDeleted(ArchiveEntry entry) throws IOException
	{
		// Only the flag in the row changes. Removing the name from the index means writeField no
		// longer finds it, and a later update appends a new row.
		writeField(entry, Column.DELETED, true);
		indexByName.remove(entry.file.getName());
	}

	public synchronized void update(ArchiveEntry store) throws IOException
	{
		String fileName = store.file.getName();
		Integer index = indexByName.get(fileName);
		if (index == null)
		{
			addEntry(store);
		}
		else
		{
			try
			{
				RandomAccessFile file = openFile();
				// Overwrites the whole row in place with the same id; writeRecord writes the
				// deleted flag as false.
				file.seek(HEADER_SIZE + (index - 1) * rowSize);
				writeRecord(file, index, fileName, store.getProperties());
			}
			finally
			{
				closeFile();
			}
		}
	}

	public synchronized void addEntry(ArchiveEntry store) throws IOException
	{
		String fileName = store.file.getName();
		Properties properties = store.getProperties();
		appendEntry(fileName, properties);
	}

	public synchronized void appendEntry(String artifact, Properties properties)
			throws IOException
	{
		// A new id is one more than the id of the last row, or 1 when the file holds only the
		// header.
		int id = lastIndex() + 1;
		try
		{
			RandomAccessFile file = openFile();
			// Skip to the end of file
			file.seek(file.length());
			writeRecord(file, id, artifact, properties);
			indexByName.put(artifact, id);
		}
		finally
		{
			closeFile();
		}
	}

	private synchronized void writeRecord(RandomAccessFile file, int id,
			String fileName, Properties properties) throws IOException
	{
		// The row is assembled in memory and then written with a single write call.
		ByteArrayOutputStream output = new ByteArrayOutputStream(rowSize);
		DataOutputStream data = new DataOutputStream(output);
		data.writeInt(id);
		// Rows are always written as not deleted.
		data.writeBoolean(false);
		String artifact = fileName;
		StringBuilder idFieldBuilder = new StringBuilder();
		idFieldBuilder.append(artifact);
		// appendPadding cuts the value to the column width for a negative length.
		appendPadding(idFieldBuilder, columnWidths[Column.MANIFEST_NAME.ordinal()] - artifact.length());
		// writeBytes keeps only the low byte of each char.
		data.writeBytes(idFieldBuilder.toString());

		String invoiceNo = properties.getProperty("invoiceNo", "");
		StringBuilder invoiceNoBuilder = new StringBuilder();
		invoiceNoBuilder.append(invoiceNo);
		appendPadding(invoiceNoBuilder,
				columnWidths[Column.DOCUMENT_NO.ordinal()] - invoiceNo.length());
		data.writeBytes(invoiceNoBuilder.toString());

		String gwId = properties.getProperty("gwId", "");
		StringBuilder gwIdBuilder = new StringBuilder();
		gwIdBuilder.append(gwId);
		appendPadding(gwIdBuilder,
				columnWidths[Column.GW_ID.ordinal()] - gwId.length());
		data.writeBytes(gwIdBuilder.toString());

		String docType = properties.getProperty("DocType", "");
		StringBuilder docTypeBuilder = new StringBuilder();
		docTypeBuilder.append(docType);
		appendPadding(docTypeBuilder,
				columnWidths[Column.DOC_TYPE.ordinal()] - docType.length());
		data.writeBytes(docTypeBuilder.toString());

		String statusProperty = properties.getProperty("Status");
		// A missing or non-numeric Status is stored as 0.
		int status = 0;
		try
		{
			status = Integer.parseInt(statusProperty);
		}
		catch (NumberFormatException nfe)
		{
			// ignored
		}
		data.writeInt(status);

		// Always write fixed lenght strings, eventually padd them!
		String textInvoiceNo = properties.getProperty("TextInvoiceNo", "");
		StringBuilder textInvoiceNoBuilder = new StringBuilder();
		textInvoiceNoBuilder.append(textInvoiceNo);
		// CHAR_STRING columns are padded to half their byte width in chars: 200 / 2 = 100.
		appendPadding(
				textInvoiceNoBuilder,
				(columnWidths[Column.TEXT_DOCUMENT_NO.ordinal()] / 2)
						- textInvoiceNo.length());
		data.writeChars(textInvoiceNoBuilder.toString());

		String uploaded = properties.getProperty("UploadTime", "");
		StringBuilder uploadedBuilder = new StringBuilder();
		uploadedBuilder.append(uploaded);
		appendPadding(uploadedBuilder,
				columnWidths[Column.UPLOADED.ordinal()] - uploaded.length());
		data.writeBytes(uploadedBuilder.toString());

		String docDate = properties.getProperty("TextDocDate", "");
		StringBuilder docDateBuilder = new StringBuilder();
		docDateBuilder.append(docDate);
		appendPadding(docDateBuilder,
				columnWidths[Column.DOCUMENT_DATE.ordinal()] - docDate.length());
		data.writeBytes(docDateBuilder.toString());

		String receiverId = properties.getProperty("ReceiverId", "");
		StringBuilder receiverIdBuilder = new StringBuilder();
		receiverIdBuilder.append(receiverId);
		appendPadding(
				receiverIdBuilder,
				(columnWidths[Column.RECEIVER_ID.ordinal()] / 2)
						- receiverId.length());
		data.writeChars(receiverIdBuilder.toString());

		String receivedByGw = properties.getProperty("RecvByGw", "");
		StringBuilder receivedByGwBuilder = new StringBuilder();
		receivedByGwBuilder.append(receivedByGw);
		appendPadding(
				receivedByGwBuilder,
				columnWidths[Column.RECEIVED_BY_GW.ordinal()] - receivedByGw.length());
		data.writeBytes(receivedByGwBuilder.toString());

		String gwFinished = properties.getProperty("GwFinished", "");
		StringBuilder gwFinishedBuilder = new StringBuilder();
		gwFinishedBuilder.append(gwFinished);
		appendPadding(gwFinishedBuilder,
				columnWidths[Column.GW_FINISHED.ordinal()] - gwFinished.length());
		data.writeBytes(gwFinishedBuilder.toString());

		String downloadDate = properties.getProperty("DownloadDate", "");
		StringBuilder downloadDateBuilder = new StringBuilder();
		downloadDateBuilder.append(downloadDate);
		appendPadding(
				downloadDateBuilder,
				columnWidths[Column.DOWNLOADED.ordinal()] - downloadDate.length());
		data.writeBytes(downloadDateBuilder.toString());

		String lastUpdate = properties.getProperty("LastUpdate", "");
		StringBuilder lastUpdateBuilder = new StringBuilder();
		lastUpdateBuilder.append(lastUpdate);
		appendPadding(lastUpdateBuilder,
				columnWidths[Column.UPDATED.ordinal()] - lastUpdate.length());
		data.writeBytes(lastUpdateBuilder.toString());

		// The trailing newline brings the row to rowSize bytes.
		data.writeBytes("\n");
		file.write(output.toByteArray());
		data.close();
	}

	private synchronized int lastIndex() throws IOException
	{
		try
		{
			RandomAccessFile file = openFile();
			// The last row starts rowSize bytes before the end. A header-only file of 5 bytes
			// gives a negative value, so the result is 0.
			int last = (int) (file.length() - rowSize);
			if (last < 0)
			{
				return 0;
			}
			else
			{
				file.seek(last);
				return file.readInt();
			}
		}
		finally
		{
			closeFile();
		}
	}

	public synchronized boolean writeField(ArchiveEntry entry, Column column,
			Object value) throws IOException
	{
		// A name that is unknown or already deleted returns false and nothing is written.
		if (!indexByName.containsKey(entry.file.getName()))
		{
			return false;
		}
		try
		{
			RandomAccessFile file = openFile();
			file.seek(INTEGRITY_OFFSET);
			// Clearing the flag before patching means an interrupted write leaves a database that
			// the next constructor rebuilds.
			file.writeBoolean(false);
			// Example: the STATUS column of id 2 is at 5 + 651 + (4 + 1 + 100 + 20 + 10 + 20) =
			// 811.
			int position = HEADER_SIZE
					+ (indexByName.get(entry.file.getName()) - 1) * rowSize;
			for (int col = 0; col < column.ordinal(); col++)
			{
				position = position + columnWidths[col];
			}
			file.seek(position);
			if (columnTypes[column.ordinal()] == ColumnType.BOOL)
			{
				// The value's runtime type must match the column type, for example Boolean for
				// DELETED and Integer for STATUS.
				file.writeBoolean((Boolean) value);
			}
			else if (columnTypes[column.ordinal()] == ColumnType.INT)
			{
				file.writeInt((Integer) value);
			}
			else if (columnTypes[column.ordinal()] == ColumnType.BYTE_STRING
					|| columnTypes[column.ordinal()] == ColumnType.CHAR_STRING)
			{
				StringBuilder builder = new StringBuilder();
				String val = (String) value;
				builder.append(val);
				if (columnTypes[column.ordinal()] == ColumnType.BYTE_STRING)
				{
					appendPadding(builder, columnWidths[column.ordinal()] - val.length());
					file.writeBytes(builder.toString());
				}
				else if (columnTypes[column.ordinal()] == ColumnType.CHAR_STRING)
				{
					appendPadding(builder, (columnWidths[column.ordinal()] / 2)
							- val.length());
					file.writeChars(builder.toString());
				}
			}
			file.seek(INTEGRITY_OFFSET);
			file.writeBoolean(true);
		}
		finally
		{
			closeFile();
		}
		return true;
	}

	/**
	 * Matches names that start with senderKey plus "_" and whose text before the last underscore
	 * ends with "_" plus the number. For "a_b_c_d_x_17.manifest" the compared text is "a_b_c_d_x",
	 * so the field just before the last underscore must equal the number.
	 */
	public synchronized boolean hasEntry(String senderKey, int invoiceNo)
	{
		for (String str : indexByName.keySet())
		{
			// SenderKey_ReceiverKey_...
			if (str.startsWith(senderKey + "_"))
			{
				String kTemp = str.substring(0, str.lastIndexOf('_'));
				if (kTemp.endsWith("_" + invoiceNo))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The cast to T is erased at runtime, so the original throwable is thrown unchanged without a
	 * checked declaration. The RuntimeException return type only lets callers write "throw
	 * rethrow(t)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(
			Throwable throwable) throws T
	{
		throw (T) throwable;
	}
}
