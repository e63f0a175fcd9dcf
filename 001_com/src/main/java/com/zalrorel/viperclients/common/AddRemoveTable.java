/*
 * A Swing table for editing rows of strings, with two narrow icon columns in front of the caller's
 * columns. A click on the icon in column 0, row 0 appends a blank row. A click in column 1 deletes
 * that row, or only blanks it when it is the last one, so the table always keeps at least one row.
 * The model stores just the caller's values, so every view column index is shifted by two before
 * it reaches the row lists. setData and getData pass straight through to the model.
 */
package com.zalrorel.viperclients.common;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class AddRemoveTable
extends JTable {
    private final AddRemoveTableModel model;

    public AddRemoveTable(Icon add, Icon remove, String[] columns) {
        // The starting data is one row with an empty string per caller column, so the table opens
        // with a single blank row.
        String[] data = new String[columns.length];
        for (int i = 0; i < data.length; ++i) {
            data[i] = "";
        }
        this.model = new AddRemoveTableModel(new String[][]{data}, columns);
        this.setModel(this.model);
        this.addMouseListener(new MouseAdapter(){

            @Override
            public void mouseClicked(MouseEvent e) {
                int col = AddRemoveTable.this.columnAtPoint(e.getPoint());
                int row = AddRemoveTable.this.rowAtPoint(e.getPoint());
                // Only row 0 of column 0 shows the add icon, so only that cell adds a row; clicks
                // on the blank cells below it do nothing.
                if (col == 0 && row == 0) {
                    AddRemoveTable.this.model.addRow();
                } else if (col == 1) {
                    // With one row left it is cleared in place instead of removed, which keeps the
                    // model from ever reaching zero rows.
                    if (AddRemoveTable.this.model.getRowCount() == 1) {
                        AddRemoveTable.this.model.fillRow("", row);
                    } else {
                        AddRemoveTable.this.model.removeRow(row);
                    }
                }
            }
        });
        AddDeleteColumnsCellRenderer addDeleteColumnsCellRenderer = new AddDeleteColumnsCellRenderer(add, remove);
        // Columns 0 and 1 are the model's two action columns; both share one renderer and are
        // pinned to a fixed 17 pixels.
        TableColumn addColumnColumn = this.getColumnModel().getColumn(0);
        addColumnColumn.setCellRenderer(addDeleteColumnsCellRenderer);
        addColumnColumn.setResizable(false);
        addColumnColumn.setPreferredWidth(17);
        addColumnColumn.setMaxWidth(17);
        addColumnColumn.setMinWidth(17);
        TableColumn removeColumnColumn = this.getColumnModel().getColumn(1);
        removeColumnColumn.setCellRenderer(addDeleteColumnsCellRenderer);
        removeColumnColumn.setResizable(false);
        removeColumnColumn.setPreferredWidth(17);
        removeColumnColumn.setMaxWidth(17);
        removeColumnColumn.setMinWidth(17);
        // The click handler and the renderer compare view column indexes with 0 and 1, so column
        // reordering must stay off to keep view and model indexes equal.
        this.getTableHeader().setReorderingAllowed(false);
    }

    public void setData(String[][] data) {
        this.model.setData(data);
    }

    public String[][] getData() {
        return this.model.getData();
    }

    /**
     * Returns one of three shared labels chosen only by row and column; value, selection and focus
     * are ignored.
     */
    static class AddDeleteColumnsCellRenderer
    extends DefaultTableCellRenderer {
        private final JLabel blankLabel;
        private final JLabel addLabel;
        private final JLabel removeLabel;

        public AddDeleteColumnsCellRenderer(Icon add, Icon remove) {
            this.blankLabel = new JLabel();
            this.addLabel = new JLabel(add);
            this.removeLabel = new JLabel(remove);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (column == 0) {
                if (row == 0) {
                    return this.addLabel;
                }
                return this.blankLabel;
            }
            return this.removeLabel;
        }
    }

    /**
     * columnNames holds two extra empty names in front, while each row list holds only the
     * caller's values; that is why cell access subtracts 2 from the column.
     */
    static class AddRemoveTableModel
    extends AbstractTableModel {
        private final String[] columnNames;
        private List<List<String>> rows;

        public AddRemoveTableModel(String[][] data, String[] columns) {
            this.columnNames = new String[columns.length + 2];
            // Example: columns {"Name","Value"} give columnNames {"","","Name","Value"} and rows
            // of length 2.
            System.arraycopy(columns, 0, this.columnNames, 2, columns.length);
            this.columnNames[0] = "";
            this.columnNames[1] = "";
            this.setData(data);
        }

        /**
         * Each input row is copied into its own mutable list, so later edits do not write back
         * into the caller's arrays. Row lengths are taken as given.
         */
        public final void setData(String[][] data) {
            this.rows = new ArrayList<List<String>>();
            for (String[] rowData : data) {
                this.rows.add(new ArrayList<String>(Arrays.asList(rowData)));
            }
            // An empty array still yields one blank row, which keeps the model's one-row minimum.
            if (data.length == 0) {
                ArrayList<String> row = new ArrayList<String>();
                for (int i = 0; i < this.columnNames.length - 2; ++i) {
                    row.add("");
                }
                this.rows.add(row);
            }
            this.fireTableDataChanged();
        }

        @Override
        public String getColumnName(int col) {
            return this.columnNames[col];
        }

        @Override
        public Object getValueAt(int row, int col) {
            if (col == 0 || col == 1) {
                return "";
            }
            return this.rows.get(row).get(col - 2);
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // The two action columns are never editable, so setValueAt is only reached for caller
            // columns, where column - 2 is in range.
            return col != 0 && col != 1;
        }

        @Override
        public int getColumnCount() {
            return this.columnNames.length;
        }

        @Override
        public int getRowCount() {
            return this.rows.size();
        }

        @Override
        public void setValueAt(Object aValue, int row, int column) {
            this.rows.get(row).set(column - 2, (String)aValue);
            this.fireTableCellUpdated(row, column);
        }

        /**
         * Overwrites every cell of the row with the same value; the click handler uses it with ""
         * to blank the last remaining row.
         */
        public void fillRow(String value, int row) {
            List<String> list = this.rows.get(row);
            for (int i = 0; i < list.size(); ++i) {
                list.set(i, value);
            }
            this.fireTableRowsUpdated(row, row);
        }

        public void addRow() {
            // The old size is the index of the new last row, which is the index reported to
            // listeners.
            int row = this.rows.size();
            ArrayList<String> newRow = new ArrayList<String>(this.columnNames.length - 2);
            for (int i = 0; i < this.columnNames.length - 2; ++i) {
                newRow.add("");
            }
            this.rows.add(newRow);
            this.fireTableRowsInserted(row, row);
        }

        public void removeRow(int row) {
            this.rows.remove(row);
            this.fireTableRowsDeleted(row, row);
        }

        public String[][] getData() {
            // Builds fresh arrays on each call, so the caller may change the result without
            // touching the model.
            String[][] data = new String[this.rows.size()][this.columnNames.length - 2];
            for (int i = 0; i < this.rows.size(); ++i) {
                data[i] = new String[this.columnNames.length - 2];
                // toArray fills and returns the presized array when the row fits; a longer row
                // yields a new array instead.
                data[i] = this.rows.get(i).toArray(data[i]);
            }
            return data;
        }
    }

}
