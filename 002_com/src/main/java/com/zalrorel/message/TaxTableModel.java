/*
 * Presents the tax lines stored in a header Properties object as a read-only three-column table
 * (taxable amount, percent, tax amount). The constructor reads indexed keys Tax0., Tax1., … once
 * and copies them into rows, so later changes to the Properties do not show. Column titles come
 * from the localized bundle.
 */
package com.zalrorel.message;

import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class TaxTableModel extends AbstractTableModel {
  static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
  private final String[] columnNames = {
                                    messages.getString("Taxable_Amount"),
                                    messages.getString("Tax_Percent"),
                                    messages.getString("Tax_Amount") };
  /**
   * Every column reports String, so a JTable renders the cells as plain text.
   */
  private static Class<?> stringClass = "".getClass();
  private final ArrayList<String[]> rows = new ArrayList<String[]>();

  public TaxTableModel(Properties header) {
    int count = countTaxEntries(header);

    for (int i=0; i< count; i++) {
      String[] row = new String[3];
      row[0] = getTaxProperty(header, i, 0);
      row[1] = getTaxProperty(header, i, 1);
      row[2] = getTaxProperty(header, i, 2);
      rows.add(row);
    }
  }

  public TaxTableModel() {
    this(new Properties());
  }

  public int getRowCount() {
    return rows.size();
  }

  private int countTaxEntries(Properties header) {
    int i = 0;
    // Counting stops at the first missing index: with Tax0 and Tax1 present and Tax2 absent, only
    // 2 rows are made, even if Tax3 exists.
    while (header.containsKey("Tax"+i+".TaxAmount"))
      i++;
    return i;
  }

  public int getColumnCount() {
    return columnNames.length;
  }

  public Object getValueAt(int row, int col) {
    return rows.get(row)[col];
  }

  private String getTaxProperty(Properties header, int i, int type) {
    try {
      switch (type) {
        // getProperty returns null for a missing key, so a row can hold null cells. The "" below
        // is returned only for a type other than 0 to 2.
        case 0: return header.getProperty("Tax"+i+".TaxableAmt");
        case 1: return header.getProperty("Tax"+i+".TaxPercent");
        case 2: return header.getProperty("Tax"+i+".TaxAmount");
      }
    } catch (Exception ex) { }
    return "";
  }

  public String getColumnName(int col) {
    return columnNames[col];
  }

  public Class<?> getColumnClass(int col) {
    return stringClass;
  }

  public boolean isCellEditable(int row, int col) {
    return false;
  }

  /**
   * Edits are ignored, which matches isCellEditable always returning false.
   */
  public void setValueAt(Object value, int row, int col) { }
}
