/*
 * Shows tax lines from Properties as a read-only Swing table of string cells with three localized
 * columns: taxable amount, tax percent and tax amount. The constructor counts rows by probing
 * Tax0.TaxAmount, Tax1.TaxAmount and so on, then copies each row's three values into a String
 * array. The rows never change afterwards, because cells are not editable and setValueAt does
 * nothing.
 */
package com.zalrorel.message;

import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.table.AbstractTableModel;

public class TaxTableModel extends AbstractTableModel {
	static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

	private final String[] columnNames = new String[] {
			bundle.getString("Taxable_Amount"),
			bundle.getString("Tax_Percent"),
			bundle.getString("Tax_Amount"),
	};

	private static Class<?> columnClass = "".getClass(); // String.class;

	private final ArrayList<String[]> rows = new ArrayList<String[]>();

	public TaxTableModel(Properties p) {
		int maxRows = countTaxRows(p);
		for (int i = 0; i < maxRows; i++) {
			String[] st = new String[3];
			st[0] = getTaxField(p, i, 0);
			st[1] = getTaxField(p, i, 1);
			st[2] = getTaxField(p, i, 2);
			rows.add(st);
		}
	}

	public TaxTableModel() {
		this(new Properties());
	}

	public int getRowCount() {
		return rows.size();
	}

	private int countTaxRows(Properties p) {
		int i = 0;
		// Counting stops at the first gap. With Tax0 and Tax2 present but not Tax1, only one row
		// is shown.
		while (p.containsKey("Tax" + i + ".TaxAmount"))
			i++;
		return i;
	}

	public int getColumnCount() {
		return columnNames.length;
	}

	public Object getValueAt(int row, int col) {
		return rows.get(row)[col];
	}

	private String getTaxField(Properties p, int row, int col) {
		String st = "";
		try {
			// getProperty returns null for a missing key, so a row that has TaxAmount but lacks
			// the other keys shows null cells there.
			switch (col) {
			case 0:
				st = p.getProperty("Tax" + row + ".TaxableAmt");
				break;
			case 1:
				st = p.getProperty("Tax" + row + ".TaxPercent");
				break;
			case 2:
				st = p.getProperty("Tax" + row + ".TaxAmount");
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return st;
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public Class<?> getColumnClass(int c) {
		return columnClass;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int colIndex) {
		return false;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {

	}
}
