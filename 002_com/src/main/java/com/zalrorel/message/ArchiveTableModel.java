/*
 * Swing table model that shows a list of ArchiveEntry rows, with every cell rendered as text by
 * cellText. Rows are kept in the order of a current comparator: defaultOrder (by entryId, then
 * revision) until sort installs a ColumnComparator. insertRow binary-searches with that same
 * comparator, so single inserts keep the list sorted. setRows swaps in a whole new list and resets
 * the order to defaultOrder. Date columns are parsed with fixed patterns when sorting, so they
 * sort by time and not by text.
 */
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

public class ArchiveTableModel extends AbstractTableModel {
  /**
   * Supplies the column titles and the localized document-type labels, loaded for Message.locale.
   */
  static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
  /**
   * Every column reports String, matching cellText, which returns only strings.
   */
  private static Class<String> stringClass = String.class;

  /**
   * Orders by entryId, then revision. insertRow binary-searches with it until sort picks another
   * order, so rows must start out sorted this way.
   */
  static final Comparator<ArchiveEntry> defaultOrder = new Comparator() {
    public int compareEntries(ArchiveEntry o1, ArchiveEntry o2) {
      // Example: entries (5, rev 2) and (5, rev 3) give diff 0, then 2 - 3 = -1, so the older
      // revision sorts first.
      int diff = o1.entryId - o2.entryId;
      return diff == 0 ? o1.revision - o2.revision : diff;
    }

    public int compare(Object o1, Object o2) {
      return compareEntries((ArchiveEntry) o1, (ArchiveEntry) o2);
    }
  };

  /**
   * The constructor that takes a list and setRows both keep the caller's list itself, so later
   * changes to it show through this model.
   */
  ArrayList<ArchiveEntry> rows = new ArrayList<ArchiveEntry>();

  /**
   * Must match how rows is currently arranged, since insertRow binary-searches with it.
   */
  private Comparator<ArchiveEntry> order = defaultOrder;

  private static class ColumnComparator implements Comparator {
    private final int column;
    private final boolean ascending;

    ArchiveTableModel table; // outer class instance reference

    ColumnComparator(ArchiveTableModel table0, int column0, boolean ascending0) {
      table = table0;
      column = column0;
      ascending = ascending0;
    }

    /**
     * Column 0 is compared with defaultOrder rather than its text, because that cell shows either
     * invoiceNo or entryId. Other columns compare cell text, with null taken as empty. For date
     * columns, text that does not parse returns 1 or -1 before the negation below, so such rows
     * stay last in both directions.
     */
    public int compareRows(ArchiveEntry row1, ArchiveEntry row2) {
      int result = 0;
      if (column == 0) {
        result = defaultOrder.compare(row1, row2);
      } else {
        String t1 = table.cellText(row1, column);
        t1 = t1 != null ? t1 : "";
        String t2 = table.cellText(row2, column);
        t2 = t2 != null ? t2 : "";
        if (dateFormats.containsKey(column)) {
          SimpleDateFormat format = dateFormats.get(column);
          // With a ParsePosition, parse returns null instead of throwing when text does not match,
          // e.g. for "" or "N/A".
          Date d1 = format.parse(t1, new ParsePosition(0));
          Date d2 = format.parse(t2, new ParsePosition(0));
          if (d1 == null && d2 == null) {
            return 0;
          }
          if (d1 == null) {
            return 1;
          }
          if (d2 == null) {
            return -1;
          }
          result = d1.compareTo(d2);
        } else {
          // Plain lexical, case-sensitive comparison, so "10" sorts before "9".
          result = t1.compareTo(t2);
        }
      }
      if (!ascending) {
        result = -result;
      }
      return result;
    }

    public int compare(Object o1, Object o2) {
      return compareRows((ArchiveEntry) o1, (ArchiveEntry) o2);
    }

    /**
     * Maps a column index to the pattern its cell text uses: column 4 has a two-digit year with
     * minutes, 5 and 7 hold dates only, and 8 to 10 include seconds. Columns not listed here
     * compare as text.
     */
    static Map<Integer, SimpleDateFormat> dateFormats = new HashMap<Integer, SimpleDateFormat>();

    static {
      SimpleDateFormat datesTimeFormatShort = new SimpleDateFormat("dd.MM.yy HH:mm");
      SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
      SimpleDateFormat datesTimeFormatLong = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
      dateFormats.put(4, datesTimeFormatShort);
      dateFormats.put(5, dateFormat);
      dateFormats.put(7, dateFormat);
      dateFormats.put(8, datesTimeFormatLong);
      dateFormats.put(9, datesTimeFormatLong);
      dateFormats.put(10, datesTimeFormatLong);
    }
  }

  /**
   * The new comparator stays in effect, so later insertRow calls place rows by this column and
   * direction.
   */
  public void sort(int column, boolean ascending) {
    order = new ColumnComparator(this, column, ascending);
    Collections.sort(rows, order);
    fireTableDataChanged();
  }

  /**
   * The empty list goes in before the delete event, so any listener that queries the model during
   * that event sees zero rows. The new list is taken as already sorted by defaultOrder.
   */
  public void setRows(ArrayList<ArchiveEntry> rows) {
    int size = this.rows.size();
    this.rows = new ArrayList<ArchiveEntry>();
    if (size > 0) {
      fireTableRowsDeleted(0, size - 1);
    }
    this.rows = rows;
    order = defaultOrder;
    fireTableRowsInserted(0, rows.size() - 1);
  }

  public ArchiveTableModel() {
    rows = new ArrayList<ArchiveEntry>();
  }

  public ArchiveTableModel(ArrayList<ArchiveEntry> rows) {
    this.rows = rows;
  }

  public void removeRow(ArchiveEntry entry) {
    // indexOf matches by equals, and an entry that is not present leaves the model unchanged.
    int row = rows.indexOf(entry);
    if (row < 0) {
      return;
    }
    rows.remove(row);
    fireTableRowsDeleted(row, row);
  }

  public void insertRow(ArchiveEntry entry) {
    // An entry already present (by equals) is not added twice.
    if (rows.contains(entry)) {
      return;
    }
    int found = Collections.binarySearch(rows, entry, order);
    // binarySearch returns -(insertion point) - 1 when there is no match. For example, found = -3
    // gives pos 2. When an entry that orders equal is present, the new one goes in at that index,
    // ahead of it.
    int pos = found >= 0 ? found : -found - 1;
    rows.add(pos, entry);
    fireTableRowsInserted(pos, pos);
  }

  public int getRowCount() {
    return rows.size();
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  /**
   * The order of these titles fixes the column indices that cellText and dateFormats use, so there
   * are 11 columns (0 to 10).
   */
  String[] columnNames = {
          bundle.getString("ID"), bundle.getString("Doc_type"), bundle.getString("Status"),
          bundle.getString("Document_NO"), bundle.getString("Uploaded"), bundle.getString("Document_Date"),
          bundle.getString("Receiver"), bundle.getString("Received_by_Gateway"),
          bundle.getString("Gateway_Finished"), bundle.getString("Downloaded"),
          bundle.getString("Updated")
  };

  public Object getValueAt(int row, int column) {
    return cellText(rows.get(row), column);
  }

  public String cellText(ArchiveEntry entry, int column) {
    // Any exception while building a cell, such as a null field, yields "N/A". In date columns
    // that text fails to parse, so such rows sort last.
    try {
      switch (column) {
        case 0:
          // Example: with an empty invoiceNo and entryId 42, the cell shows "42".
          return entry.invoiceNo.equals("") ? "" + entry.entryId : entry.invoiceNo;

        case 1:
          if (entry.docType.equals("")) {
            return "";
          }

          // Uses a localized label when the bundle has the key "Doc_type_" plus the type;
          // otherwise it shows the raw type.
          if (bundle.containsKey("Doc_type_" + entry.docType)) {
            return bundle.getString("Doc_type_" + entry.docType);
          }

          return entry.docType;

        case 2:
          // The status text also depends on whether a download date is set, i.e. non-empty.
          return StatusDisplay.getStatusText(String.valueOf(entry.status), !entry.downloadDate.equals(""));
        case 3:
          return entry.textInvoiceNo;
        case 4:
          return entry.uploadTime;
        case 5:
          return entry.textDocDate;
        case 6:
          return entry.getReceiverId();
        case 7:
          return entry.receivedByGw;
        case 8:
          return entry.gwFinished;
        case 9:
          return entry.downloadDate;
        case 10:
          return entry.lastUpdate;
        default:
          return "";
      }
    } catch (Exception ex) {
      return "N/A";
    }
  }

  public Icon iconAt(int row) {
    ArchiveEntry entry = rows.get(row);
    // Passes the same status and downloaded flag as column 2, so the icon and the status text
    // agree.
    return StatusDisplay.getStatusIcon(String.valueOf(entry.status), !entry.downloadDate.equals(""));
  }

  public String getColumnName(int column) {
    return columnNames[column];
  }

  public Class<String> getColumnClass(int columnIndex) {
    return stringClass;
  }

  public boolean isCellEditable(int row, int column) {
    return false;
  }

  /**
   * Does nothing, since isCellEditable is false for every cell.
   */
  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
  }

  public ArchiveEntry rowAt(int row) {
    return rows.get(row);
  }

  public void removeRowAt(int row) {
    // Removes by index, unlike removeRow, which looks the entry up by equals.
    rows.remove(row);
    super.fireTableRowsDeleted(row, row);
  }

  /**
   * Callers that change an entry in place call this to repaint it. The row is not moved, so it may
   * no longer fit the current order.
   */
  void fireRowUpdated(int row) {
    super.fireTableRowsUpdated(row, row);
  }

  public int size() {
    return rows.size();
  }
}
