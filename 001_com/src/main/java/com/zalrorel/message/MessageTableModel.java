package com.zalrorel.message;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

public class MessageTableModel extends AbstractTableModel {

	/**
	 * Loaded once at class initialization with Message.locale; later locale changes do not apply.
	 */
	static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
	private static Class<String> stringClass = String.class;

	/**
	 * Comparator to sort archive entries by order of {@link ArchiveEntry#docNumber}
	 * and then by {@link ArchiveEntry#docVersion}
	 */
	static final Comparator<ArchiveEntry> ROW_ORDER = new Comparator<ArchiveEntry>()
	{
		// Orders by docNumber, then docVersion, both ascending.
		public int compare(ArchiveEntry fa1, ArchiveEntry fa2)
		{
			int diff = fa1.entryId - fa2.entryId;
			if (diff == 0) return fa1.revision - fa2.revision;
			return diff;
		}
	};
	
	private static class SortComparator implements Comparator<ArchiveEntry>
	{
		private final int column;
		private final boolean ascending;
		MessageTableModel table;
		
		// Predefined date formats to use in sorting, by column index
		static Map<Integer, SimpleDateFormat> dateFormats = new HashMap<Integer, SimpleDateFormat>();
		/**
		 * Keys are column indexes in columnNames order, and each pattern must match that column's
		 * display text: 4 uploaded, 5 document date, 7 received by gateway, 8 gateway finished, 9
		 * downloaded, 10 updated.
		 */
		static
		{
			SimpleDateFormat dateTimeShort = new SimpleDateFormat("dd.MM.yy HH:mm");
			SimpleDateFormat dateOnly = new SimpleDateFormat("dd.MM.yyyy");
			SimpleDateFormat dateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
			dateFormats.put(4, dateTimeShort);
			dateFormats.put(5, dateOnly);
			dateFormats.put(7, dateOnly);
			dateFormats.put(8, dateTime);
			dateFormats.put(9, dateTime);
			dateFormats.put(10, dateTime);
		}

		SortComparator(MessageTableModel table, int column, boolean ascending)
		{
			this.table = table;
			this.column = column;
			this.ascending = ascending;
		}

		public int compare(ArchiveEntry fa1, ArchiveEntry fa2)
		{
			int result = 0;
			if (column == 0)
			{
				result = ROW_ORDER.compare(fa1, fa2);
			}
			else
			{
				String s = table.getDisplayValue(fa1, column);
				if (s == null) s = "";
				String s1 = table.getDisplayValue(fa2, column);
				if (s1 == null) s1 = "";
				if (dateFormats.containsKey(column))
				{
					SimpleDateFormat format = dateFormats.get(column);
					// With a ParsePosition, parse returns null on failure instead of throwing;
					// text after a parsed date is ignored.
					Date date = format.parse(s, new ParsePosition(0));
					Date date1 = format.parse(s1, new ParsePosition(0));
					// Unparsable dates sort after parsable ones. These early returns bypass the
					// ascending flag, so such rows stay last in both directions.
					if (date == null && date1 == null)
					{
						return 0;
					}
					else if (date == null)
					{
						return 1;
					}
					else if (date1 == null)
					{
						return -1;
					}
					else
					{
						result = date.compareTo(date1);
					}
				}
				else
				{
					// Plain string order, so "10" sorts before "9".
					result = s.compareTo(s1);
				}
			}

			return ascending ? result : -result;
		}
	}

	/*
	 * Sorts archive entries
	 * @param column Column index
	 * @param ascending True if sort in ascend order
	 */
	public void sort(int column, boolean ascending)
	{
		// After sorting, addRow searches with the same comparator to keep this order.
		currentOrder = new SortComparator(this, column, ascending);
		Collections.sort(rows, currentOrder);
		fireTableDataChanged();
	}
	
	public MessageTableModel(ArrayList<ArchiveEntry> rows)
	{
		this.rows = rows;
	}

	ArrayList<ArchiveEntry> rows = new ArrayList<ArchiveEntry>();

	/**
	 * Comparator the rows are currently ordered by
	 */
	private Comparator<ArchiveEntry> currentOrder = ROW_ORDER;


	/*
	 * Replaces archives in model with new ones
	 * @param rows Archives to set
	 */
	public void setRows(ArrayList<ArchiveEntry> newRows) {
		// Old rows are swapped for an empty list before the delete event, so listeners see a
		// consistent empty model between the two events. An empty newRows fires an insert for
		// range 0 to -1.
		int size = rows.size() ;
		rows = new ArrayList<ArchiveEntry>();
		if (size > 0) fireTableRowsDeleted(0, size - 1);
		rows = newRows;
		currentOrder = ROW_ORDER;
		fireTableRowsInserted(0, newRows.size() - 1);
	}
	
	/**
	 * Initializes empty model
	 */
	public MessageTableModel() { rows = new ArrayList<ArchiveEntry>(); }

	/**
	 * Removes archive from model
	 * @param obj Archive to remove
	 */
	public void removeRow(ArchiveEntry obj) {
		int rowIndx = rows.indexOf(obj);
		if (rowIndx < 0) return;
		rows.remove(rowIndx);
		fireTableRowsDeleted(rowIndx, rowIndx);
	}

	/**
	 * Adds new archive into proper position in model
	 * @param row Archive to add
	 */
	public void addRow(ArchiveEntry row) {
		// Rows already present by equals() are ignored.
		if (rows.contains(row)) return;
		// Get row position without searching over all archives
		int pos = Collections.binarySearch(rows, row, currentOrder);
		int newRow = pos < 0 ? -pos - 1 : pos;
		rows.add(newRow, row);
		fireTableRowsInserted(newRow, newRow);
	}
	
	/**
	 * Gets number of archives in model
	 * @return Row (archive) count
	 */
	public int getRowCount() {
		return rows.size();
	}
	
	/**
	 * Gets number of columns in model
	 * @return Column count
	 */
	public int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * This order defines the column indexes used by getDisplayValue and SortComparator.
	 */
	String columnNames[] = {bundle.getString("ID"),
			bundle.getString("Doc_type"), 
			bundle.getString("Status"), 
			bundle.getString("Document_NO"), 
			bundle.getString("Uploaded"), 
			bundle.getString("Document_Date"),
			bundle.getString("Receiver"),
			bundle.getString("Received_by_Gateway"),
			bundle.getString("Gateway_Finished"), 
			bundle.getString("Downloaded"),
			bundle.getString("Updated")};
	
	/**
	 * Gets cell value
	 * @param row Row index
	 * @param column Column index
	 * @return String object or "N/A" if error happens 
	 */
	public Object getValueAt(int row, int column) {
		return getDisplayValue(rows.get(row), column);
	}

	/**
	 * Any exception, such as a null field, shows "N/A"; a column outside 0-10 shows "".
	 */
	public String getDisplayValue(ArchiveEntry f, int column) {
		try {
			switch (column) {
			
			case 0 : // ID
				// Falls back to docNumber when invoiceNo is empty.
				return f.invoiceNo.equals("")?""+f.entryId:f.invoiceNo;

			case 1 : // document type
				// Uses the localized label under "Doc_type_" + type when the bundle has it, else
				// the raw type.
				return f.docType.equals("")?"":((bundle.containsKey("Doc_type_" + f.docType))? bundle.getString("Doc_type_" + f.docType):f.docType);
				
			case 2 : // status
				return MessageStatusLabels.statusText(String.valueOf(f.status),!f.downloadDate.equals(""));
				
			case 3 : // document number
				return f.textInvoiceNo;

			case 4 : // uploaded
				return f.uploadTime;
			
			case 5 : // document date
				return f.textDocDate;
			
			case 6 : // receiver
				return f.getReceiverId();

			case 7 : // received by gateway
				return f.receivedByGw;

			case 8 : // gateway finished
				return f.gwFinished;

			case 9 : // downloaded
				return f.downloadDate;

			case 10 : // updated
				return f.lastUpdate;

			}
		} catch (Exception ex) {
			return "N/A";
		}
		return "";
	}
	

	public Icon getStatusIcon(int row) {
		ArchiveEntry arc = rows.get(row);
		return MessageStatusLabels.statusIcon(String.valueOf(arc.status),!arc.downloadDate.equals(""));
	}



	public String getColumnName(int column) { return columnNames[column]; }

	public Class<String> getColumnClass(int colIndx) { return stringClass; }

	public boolean isCellEditable(int row, int colIndx) { return false; }

	public void setValueAt(Object obj, int row, int colIndx) {}

	/**
	 * Gets archive at given row
	 * @param index Row index to access
	 * @return Archive
	 */
	public ArchiveEntry getRow(int index)
	{
		return rows.get(index);
	}
	
	/**
	 * Removes archive from model
	 * @param index Archive index to remove
	 */
	public void removeRowAt(int index)
	{
		rows.remove(index);
		super.fireTableRowsDeleted(index, index);
	}
	
	/**
	 * Notifies others that archive under this index is updated
	 * @param index Archive index that was updated
	 */
	void fireRowUpdated(int index)
	{
		super.fireTableRowsUpdated(index, index);
	}

	/**
	 * Gets item count in model
	 * @return Item count
	 */
	public int size() {
		return rows.size();
	}
	

}
