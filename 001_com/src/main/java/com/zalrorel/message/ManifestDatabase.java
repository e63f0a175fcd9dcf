/*
 * Keeps an index of the directory's .manifest files in a fixed-width binary file, entries.db, so
 * entries can be listed and single fields changed without reparsing each manifest. The file is a
 * 5-byte header (an int version, then an integrity flag) followed by 651-byte records whose
 * columns follow Columns, columnTypes and columnWidths in step. A valid file is scanned into an
 * in-memory name-to-row map; an invalid one is deleted and rebuilt from the manifests. Each
 * operation acquires the shared RandomAccessFile through a reference-counted handler and releases
 * it in finally, so calls can nest.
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
import java.util.ResourceBundle;

public class ManifestDatabase {		
	/**
	 * Localized strings, used here only for the rebuild status message.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

	/**
	 * Record columns in on-disk order. Each ordinal indexes columnTypes and columnWidths, and a
	 * column's offset is the sum of the widths of all earlier ordinals.
	 */
	public enum Columns{
		ROW, DELETED, MANIFEST_NAME, DOCUMENT_NO, GW_ID, DOC_TYPE, STATUS, TEXT_DOCUMENT_NO, UPLOADED, DOCUMENT_DATE, RECEIVER_ID, RECEIVED_BY_GW, GW_FINISHED, DOWNLOADED, UPDATED;
		/**
		 * Throws IllegalArgumentException for a name that is not one of the constants.
		 */
		public static Columns parse(String s){
			return Columns.valueOf(Columns.class, s);}
		};
	/**
	 * Tells updateColumn how to write a column: BOOL as one byte, INT as four, BYTE_STRING as one
	 * byte per char, CHAR_STRING as two bytes per char.
	 */
	private enum Type{BOOL, INT, BYTE_STRING, CHAR_STRING;
		public static Type parse(String s){
			return Type.valueOf(Type.class, s);}};
	/**
	 * Parallel to Columns by ordinal: ROW and STATUS are ints, DELETED is a boolean,
	 * TEXT_DOCUMENT_NO and RECEIVER_ID are two-byte-char strings, and the rest are one-byte
	 * strings.
	 */
	private final static Type[] columnTypes = new Type[]{
										Type.INT, Type.BOOL, Type.BYTE_STRING, Type.BYTE_STRING, Type.BYTE_STRING, 
										Type.BYTE_STRING, Type.INT, Type.CHAR_STRING, Type.BYTE_STRING, Type.BYTE_STRING,
										Type.CHAR_STRING, Type.BYTE_STRING, Type.BYTE_STRING, Type.BYTE_STRING, Type.BYTE_STRING};
	/**
	 * Widths in bytes per column; a CHAR_STRING width of 200 holds 100 chars.
	 */
	final static int[] columnWidths = new int[]{4, 1, 100, 20, 10, 20, 4, 200, 14, 10, 200, 10, 19, 19,19};
	private static int recordSize;
	
	static{
		recordSize = 0;
		// The fifteen widths sum to 650, so with the newline added below every record is 651
		// bytes.
		for (int w : columnWidths) recordSize += w;
		recordSize++; // added to account for the newline char that occurs after every record
	}
	/**
	 * A file whose header holds any other version is treated as invalid and rebuilt.
	 */
	private final static int dbVersion = 2;
	/**
	 * The integrity flag sits right after the 4-byte version int, and the header ends one byte
	 * later.
	 */
	private final static int integrityFlagOffset = 4;
	private final static int headerSize = 5;
	
	/**
	 * Counts opens so that nested acquire/release pairs share one RandomAccessFile. The first open
	 * creates it in "rwd" mode, which writes content changes to storage synchronously, and the
	 * close that brings the count back to zero closes it.
	 */
	private class EntriesDbHandler{
		private int openCount;
		private RandomAccessFile file;
		
		RandomAccessFile open() throws FileNotFoundException{
			openCount++;
			if (openCount == 1)
				file = new RandomAccessFile(getDbFile(), "rwd");
			return file;
		}
		
		void close() throws IOException{
			openCount--;
			// The null check covers a close that follows a failed first open, where the count was
			// raised but file was never set.
			if (openCount == 0 && file != null){
				file.close();
				file = null;}}}
	
	private final File dir;	
	private final HashMap<String, Integer> index = new HashMap<String, Integer>();//manifests and the rows they occur on in the database
	private final EntriesDbHandler dbHandler = new EntriesDbHandler();
	
	public ManifestDatabase(String dir) throws Exception{
		this.dir = new File(dir);
		if (this.isDatabaseValid())
			this.loadIndex();
		else {
			// The delete is needed because opening an existing file with RandomAccessFile does not
			// truncate it, so stale bytes past the rebuilt records would otherwise remain.
			this.getDbFile().delete();
			this.createDatabase();}}	
	
	private File getDbFile(){return new File(dir, "entries.db");}
	private RandomAccessFile acquireFile() throws FileNotFoundException{return this.dbHandler.open();}
	private void releaseFile() throws IOException{this.dbHandler.close();}
	
	/**
	 * Callers can bracket several operations with openDatabase and closeDatabase so the file stays
	 * open between them; each call must be paired with the other.
	 */
	public void openDatabase() throws FileNotFoundException{this.acquireFile();}
	
	public void closeDatabase() throws IOException{this.releaseFile();}

			//////////////////////////////////
			// Database creation and validation begin
			/////////////////////////////////////	
	private void createDatabase() throws IOException{
		Message.getInstance().frame.setStatus(bundle.getString("Creating_archive_db"));
		try{
			RandomAccessFile file = acquireFile();
			file.writeInt(dbVersion);
			// The flag starts false and is set true only after every record is written, so a
			// rebuild that stops partway is detected and redone at the next construction.
			file.writeBoolean(false);
			// Rows are numbered from 1, in whatever order listFiles returns the manifests.
			int entryCounter = 1;
			File[] manifests = this.dir.listFiles(new FileFilter(){public boolean accept(File file){return file.getName().endsWith(".manifest");}});
			// listFiles returns null when dir is not a readable directory, and the database then
			// holds only the header.
			if (manifests != null)
				for (File manifest: manifests){
					Properties p = new Properties();
					FileInputStream fis = null;
					try{
						fis = new FileInputStream(manifest);
						p.load(fis);}
					finally{
						if (fis != null)try{fis.close();}catch(Exception e){}}
					String name = manifest.getName();
					System.out.println("Adding entry for " + name);
					// writeEntryRecord writes at the current position, which after the header and
					// each earlier record is the end of the file.
					writeEntryRecord(file, entryCounter, name, p);
					this.index.put(name, entryCounter);
					entryCounter++;}
			file.seek(integrityFlagOffset);
			file.writeBoolean(true);}
		finally{
			this.releaseFile();}}
	
	/**
	 * The database is valid only when the file exists, its version equals dbVersion and its
	 * integrity flag is true.
	 */
	private boolean isDatabaseValid() throws IOException{
		// check database existance
		boolean valid = true;
		if (!this.getDbFile().exists()) valid = false;		
		else{
			try{
				RandomAccessFile file = acquireFile();
					// check db version
				int version = file.readInt();
				System.out.println("DB version: "+version);
				if (version != dbVersion) valid = false;
					// check integrity flag
				boolean integrityFlag = file.readBoolean();
				System.out.println("DB integrity: "+integrityFlag);
				if (!integrityFlag) valid = false;}
			finally{this.releaseFile();}}
		
		return valid;}
	
	/**
	 * Maps each record's trimmed name to the row number stored in its first 4 bytes. Records whose
	 * deleted flag is set are skipped.
	 */
	private void loadIndex() throws IOException{
		int entryCounter = 0;
		// Records start after the 5-byte header and step by recordSize. The row number is read
		// from each record, not taken from its position.
		int row = headerSize + entryCounter * recordSize;
		byte[] buf = new byte[columnWidths[Columns.MANIFEST_NAME.ordinal()]];
		try{
			RandomAccessFile file = acquireFile();
			long len = file.length();
			while (row < len){
				file.seek(row);
				int rowNum = file.readInt();
				boolean deleted = file.readBoolean();
				int nameOffset = 0;
				// nameOffset is the ROW and DELETED widths, 4 + 1 = 5, and it comes out the same
				// on every pass.
				for (int i=0; i<Columns.MANIFEST_NAME.ordinal(); i++) nameOffset += columnWidths[i];
				file.seek(row + nameOffset);
				file.read(buf);
				// new String(buf) decodes with the platform default charset; trimming strips the
				// space padding.
				if (!deleted) this.index.put(new String(buf).trim(), rowNum);
				entryCounter++;
				row = headerSize + entryCounter * recordSize;}}
		finally{this.releaseFile();}}


			//////////////////////////////////
			// Database creation and validation end
			/////////////////////////////////////	

			//////////////////////////////////
			// Database writing begin
			/////////////////////////////////////
	private static void appendSpaces(StringBuilder b, int numSpaces){
		// A negative count means the value is longer than its column, so the builder is cut back
		// by that much. For example, a 105-char name in a 100-byte column loses its last 5 chars.
		// The loop runs only for a positive count.
		if (numSpaces < 0) b.setLength(b.length() + numSpaces);
		for (int i=0; i<numSpaces; i++) b.append(" ");}
	
	/**
	 * Reads each non-deleted record in file order into an ArchiveEntry bound to w and to the file
	 * of the same name in dir. The order of the reads below must match the column order used by
	 * writeEntryRecord.
	 */
	public synchronized List<ArchiveEntry> readEntries(ArchiveSource w) throws Exception{
		List<ArchiveEntry> entries = new ArrayList<ArchiveEntry>();
		// 1000 bytes covers the widest column, which is 200.
		byte[] buffer = new byte[1000];
		try{
			RandomAccessFile file = acquireFile();
			file.seek(headerSize);
			long len = file.length();
			while (file.getFilePointer() < len){
				int rowNumber = file.readInt();
				// Row r starts at 5 + (r - 1) * 651, so for a deleted record 5 + r * 651 is the
				// start of the next one.
				if (file.readBoolean())// deleted
					file.seek(headerSize + rowNumber * recordSize);
				else{
					file.read(buffer, 0, columnWidths[Columns.MANIFEST_NAME.ordinal()]);
					ArchiveEntry entry = new ArchiveEntry(w, new File(this.dir, new String(buffer, 0, columnWidths[Columns.MANIFEST_NAME.ordinal()]).trim()));
					file.read(buffer, 0, columnWidths[Columns.DOCUMENT_NO.ordinal()]);
					entry.invoiceNo = new String(buffer, 0, columnWidths[Columns.DOCUMENT_NO.ordinal()]).trim();
					file.read(buffer, 0, columnWidths[Columns.GW_ID.ordinal()]);
					entry.gwId = new String(buffer, 0, columnWidths[Columns.GW_ID.ordinal()]).trim();
					file.read(buffer, 0, columnWidths[Columns.DOC_TYPE.ordinal()]);
					entry.docType = new String(buffer, 0, columnWidths[Columns.DOC_TYPE.ordinal()]).trim();
					// STATUS is stored as a raw 4-byte int rather than as text.
					entry.status = file.readInt();
					file.read(buffer, 0, columnWidths[Columns.TEXT_DOCUMENT_NO.ordinal()]);
					// UTF-16 decoding without a byte-order mark reads big-endian, which matches
					// the two-byte chars that writeChars produces.
					entry.textInvoiceNo = new String(buffer, 0, columnWidths[Columns.TEXT_DOCUMENT_NO.ordinal()], "UTF16").trim();
					file.read(buffer, 0, columnWidths[Columns.UPLOADED.ordinal()]);
					entry.uploadTime = new String(buffer, 0, columnWidths[Columns.UPLOADED.ordinal()]).trim();
					file.read(buffer, 0, columnWidths[Columns.DOCUMENT_DATE.ordinal()]);
					entry.textDocDate = new String(buffer, 0, columnWidths[Columns.DOCUMENT_DATE.ordinal()]).trim();
					file.read(buffer, 0, columnWidths[Columns.RECEIVER_ID.ordinal()]);
					entry.receiverId = new String(buffer, 0, columnWidths[Columns.RECEIVER_ID.ordinal()], "UTF16").trim();
					file.read(buffer, 0, columnWidths[Columns.RECEIVED_BY_GW.ordinal()]);
					entry.receivedByGw = new String(buffer, 0, columnWidths[Columns.RECEIVED_BY_GW.ordinal()]).trim();
					file.read(buffer, 0, columnWidths[Columns.GW_FINISHED.ordinal()]);
					entry.gwFinished = new String(buffer, 0, columnWidths[Columns.GW_FINISHED.ordinal()]).trim();
					file.read(buffer, 0, columnWidths[Columns.DOWNLOADED.ordinal()]);
					entry.downloadDate = new String(buffer, 0, columnWidths[Columns.DOWNLOADED.ordinal()]).trim();
					file.read(buffer, 0, columnWidths[Columns.UPDATED.ordinal()]);
					entry.lastUpdate = new String(buffer, 0, columnWidths[Columns.UPDATED.ordinal()]).trim();
					file.skipBytes(1); // skip the newline delimiter
					entries.add(entry);}}}
		finally{this.releaseFile();}
		return entries;}
	
	/**
	 * Only the deleted flag is set; the record's bytes stay in the file and both readEntries and
	 * loadIndex skip it. Dropping the name from the index makes later updateColumn calls for it
	 * return false and makes updateEntry append a fresh record.
	 */
	public synchronized void removeEntry(ArchiveEntry entry) throws IOException{
		this.updateColumn(entry, Columns.DELETED, true);
		this.index.remove(entry.file.getName());}

	public synchronized void updateEntry(ArchiveEntry entry) throws IOException{
		String manifestFileName = entry.file.getName();
		Integer row = this.index.get(manifestFileName);
		// An entry that is not in the index is appended as a new row.
		if (row == null) this.addEntry(entry);
		else{
			try{
				RandomAccessFile file = this.acquireFile();
				// The whole record is rewritten in place at its 1-based row and keeps the same row
				// number.
				file.seek(headerSize + (row - 1) * recordSize);
				this.writeEntryRecord(file, row, manifestFileName, entry.getProperties());}
			finally{this.releaseFile();}}}
	
	public synchronized void addEntry(ArchiveEntry entry) throws IOException{
		String manifestFileName = entry.file.getName();
		this.appendEntry(manifestFileName, entry.getProperties());}
	
	public synchronized void appendEntry(String manifestFileName, Properties props) throws IOException{
		// The new row is one past the number stored in the last record, so numbers keep rising
		// even after deletions. With only the header present, lastEntryNumber gives 0 and the
		// first row is 1.
		int row = this.lastEntryNumber() + 1;
		try{
			RandomAccessFile file = this.acquireFile();
			// writeEntryRecord writes at the current position, so seeking to the length appends.
			file.seek(file.length());
			this.writeEntryRecord(file, row, manifestFileName, props);
			this.index.put(manifestFileName, row);}
		finally{this.releaseFile();}}
	
	/**
	 * Builds the whole record in memory and writes it in one call at the file's current position,
	 * which the caller must set. appendSpaces cuts a value longer than its column to the column
	 * width for a negative count, so the record keeps its fixed size.
	 */
	private synchronized void writeEntryRecord(RandomAccessFile file, int row, String manifestFileName, Properties props) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream(recordSize);
		DataOutputStream out = new DataOutputStream(baos);
		// Values go out in Columns order, each padded with spaces or cut to its width.
		out.writeInt(row);
		out.writeBoolean(false); // not deleted
		
		String s = manifestFileName;
		StringBuilder b = new StringBuilder();
		b.append(s);
		appendSpaces(b, columnWidths[Columns.MANIFEST_NAME.ordinal()] - s.length());
		// writeBytes keeps only the low 8 bits of each char, so byte columns hold one byte per
		// char.
		out.writeBytes(b.toString());
		
		s = props.getProperty("invoiceNo", "");
		b = new StringBuilder();
		b.append(s);
		appendSpaces(b, columnWidths[Columns.DOCUMENT_NO.ordinal()] - s.length());
		out.writeBytes(b.toString());
		
		s = props.getProperty("gwId", "");
		b = new StringBuilder();
		b.append(s);
		appendSpaces(b, columnWidths[Columns.GW_ID.ordinal()] - s.length());
		out.writeBytes(b.toString());
		
		s = props.getProperty("DocType", "");
		b = new StringBuilder();
		b.append(s);
		appendSpaces(b, columnWidths[Columns.DOC_TYPE.ordinal()] - s.length());
		out.writeBytes(b.toString());
		
		// A missing Status makes parseInt(null) throw NumberFormatException as well, so both
		// absent and non-numeric values are stored as 0.
		String intStr = props.getProperty("Status");
		int status = 0;
		try{
			status = Integer.parseInt(intStr);}
		catch(NumberFormatException e){}
		out.writeInt(status);
		
		s = props.getProperty("TextInvoiceNo", "");
		b = new StringBuilder();
		b.append(s);
		// Char columns are padded to half their byte width, 100 chars, because writeChars emits
		// two bytes per char.
		appendSpaces(b, columnWidths[Columns.TEXT_DOCUMENT_NO.ordinal()]/2 - s.length());
		out.writeChars(b.toString());
		
		s = props.getProperty("UploadTime", "");
		b = new StringBuilder();
		b.append(s);
		appendSpaces(b, columnWidths[Columns.UPLOADED.ordinal()] - s.length());
		out.writeBytes(b.toString());
		
		s = props.getProperty("TextDocDate", "");
		b = new StringBuilder();
		b.append(s);
		appendSpaces(b, columnWidths[Columns.DOCUMENT_DATE.ordinal()] - s.length());
		out.writeBytes(b.toString());
		
		s = props.getProperty("ReceiverId", "");
		b = new StringBuilder();
		b.append(s);
		appendSpaces(b, columnWidths[Columns.RECEIVER_ID.ordinal()]/2 - s.length());
		out.writeChars(b.toString());
		
		s = props.getProperty("RecvByGw", "");
		b = new StringBuilder();
		b.append(s);
		appendSpaces(b, columnWidths[Columns.RECEIVED_BY_GW.ordinal()] - s.length());
		out.writeBytes(b.toString());
		
		s = props.getProperty("GwFinished", "");
		b = new StringBuilder();
		b.append(s);
		appendSpaces(b, columnWidths[Columns.GW_FINISHED.ordinal()] - s.length());
		out.writeBytes(b.toString());
		
		s = props.getProperty("DownloadDate", "");
		b = new StringBuilder();
		b.append(s);
		appendSpaces(b, columnWidths[Columns.DOWNLOADED.ordinal()] - s.length());
		out.writeBytes(b.toString());
		
		s = props.getProperty("LastUpdate", "");
		b = new StringBuilder();
		b.append(s);
		appendSpaces(b, columnWidths[Columns.UPDATED.ordinal()] - s.length());
		out.writeBytes(b.toString());
		
		out.writeBytes("\n");

		// The record goes out in a single write, so a failure while building it leaves the file
		// untouched.
		file.write(baos.toByteArray());
		out.close();}
	
	
	private synchronized int lastEntryNumber() throws IOException{
		int row = 0;
		try{
			RandomAccessFile file = this.acquireFile();
			// The last record starts recordSize bytes before the end, and its first 4 bytes hold
			// its row number.
			row = (int)(file.length() - recordSize);
			// A file holding only the 5-byte header gives 5 - 651 < 0, so 0 is returned; the
			// finally still releases the file.
			if (row < 0) return 0;
			file.seek(row);
			row = file.readInt();}
		finally{this.releaseFile();}
		return row;}
	
	/**
	 * Overwrites one column of the entry's record, or returns false without writing when the name
	 * is not indexed. value must be a Boolean for BOOL, an Integer for INT and a String for string
	 * columns, or the cast throws. The integrity flag is cleared first and set again last, so an
	 * interrupted update forces a rebuild at the next construction.
	 */
	public synchronized boolean updateColumn(ArchiveEntry entry, Columns column, Object value) throws IOException{
		if (!(index).containsKey(entry.file.getName())) return false;
		try{
			RandomAccessFile file = this.acquireFile();
				// invalidate db before updating the entry
			file.seek(integrityFlagOffset);
			file.writeBoolean(false);
			// Example: for row 3 the base is 5 + 2 * 651 = 1307; for the STATUS column the loop
			// then adds 4+1+100+20+10+20 = 155, giving 1462.
			int offset = headerSize + (index.get(entry.file.getName()) - 1) * recordSize;
			for (int i=0; i<column.ordinal(); i++) offset += columnWidths[i];
			file.seek(offset);
			if (columnTypes[column.ordinal()] == Type.BOOL)
				file.writeBoolean((Boolean)value);
			else if (columnTypes[column.ordinal()] == Type.INT)
				file.writeInt((Integer)value);
			else if (columnTypes[column.ordinal()] == Type.BYTE_STRING || columnTypes[column.ordinal()] == Type.CHAR_STRING){
				StringBuilder sb = new StringBuilder();
				String val = (String)value;
				sb.append(val);
				if (columnTypes[column.ordinal()] == Type.BYTE_STRING){
					appendSpaces(sb, columnWidths[column.ordinal()] - val.length());
					file.writeBytes(sb.toString());}
				else if (columnTypes[column.ordinal()] == Type.CHAR_STRING){
					// A char column takes width/2 chars, each written as two bytes.
					appendSpaces(sb, columnWidths[column.ordinal()]/2 - val.length());
					file.writeChars(sb.toString());}}
						// make db valid again
			file.seek(integrityFlagOffset);
			file.writeBoolean(true);}
		finally{
			this.releaseFile();}
		return true;}
	
	/**
	 * Scans every indexed name, so the cost grows with the index. A name matches when it starts
	 * with exportDirName plus "_" and the part before its last '_' ends with "_" plus the number.
	 * For example, dir "exp" and number 17 match "exp_17_a.manifest", whose part before the last
	 * '_' is "exp_17".
	 */
	public synchronized boolean hasEntry(String exportDirName, int invoiceNumber){
		boolean exists = false;
		for (String manifestFileName: this.index.keySet()){
			if (manifestFileName.startsWith(exportDirName + "_"))
				if (manifestFileName.substring(0, manifestFileName.lastIndexOf('_')).endsWith("_" + invoiceNumber)){
					exists = true;
					break;}}
		return exists;}
	
			//////////////////////////////////
			// Database writing end
			/////////////////////////////////////
}
