/*
 * Shows name-filter settings in a Swing table with one row per filter and format, and converts
 * between that table and a TreeMap of ConversionOptions. setFilters flattens each filter into a
 * consecutive block of AppConfig.FORMATS.length rows and records each block's first and last row
 * index in rowRanges; getFilters reads the blocks back with the same stride. updateFilter and
 * disableFilter find a filter's block through rowRanges and edit its rows in place, so the row
 * list and rowRanges must stay in step. A sixth, hidden value per row marks a disabled filter,
 * which the renderers grey out and isCellEditable locks.
 */
package com.zalrorel.message.filter;

import com.zalrorel.message.AppConfig;
import com.zalrorel.message.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class NameFilterPanel extends JPanel {

    /**
     * Loaded once for the class with Message.locale; it supplies both the format headers and the
     * column titles.
     */
    static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

    private static final String[] headers;
    static {
        // Translates each AppConfig.FORMATS key into display text, so headers[i] labels format i
        // in the rows built by setFilters and updateFilter.
        String[] formats = AppConfig.FORMATS;
        headers = new String[formats.length];
        for (int i = 0; i < formats.length; i++) {
            headers[i] = bundle.getString(formats[i]);
        }
    }

    /**
     * Owns the row data; the renderers below ask it whether a row is disabled.
     */
    FilterTableModel tableModel;
    JTable table;

    public NameFilterPanel() {
        setLayout(new BorderLayout());

        // Starts with no rows and an empty range map until setFilters or setRows fills it.
        tableModel = new FilterTableModel(new ArrayList());
        table = new JTable(tableModel);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(false);
        table.getTableHeader().setReorderingAllowed(false);

        // Column 0 holds the active flag and gets a centred checkbox as both editor and renderer.
        final TableColumn column = table.getColumnModel().getColumn(0);
        JCheckBox checkBox = new JCheckBox();
        checkBox.setBackground(table.getBackground());
        checkBox.setForeground(table.getForeground());
        checkBox.setHorizontalAlignment(JCheckBox.CENTER);
        column.setCellEditor(new DefaultCellEditor(checkBox));
        // A custom renderer lets the checkbox also appear disabled for a locked row; the one
        // checkbox is styled once and reused for every cell.
        column.setCellRenderer(new DefaultTableCellRenderer() {
            private final JCheckBox checkBox = new JCheckBox();

            {
                checkBox.setBackground(table.getBackground());
                checkBox.setForeground(table.getForeground());
                checkBox.setHorizontalAlignment(JCheckBox.CENTER);
            }

            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The value must be a non-null Boolean, or the cast and unboxing throw.
                checkBox.setSelected(((Boolean) value).booleanValue());
                checkBox.setEnabled(!tableModel.isRowDisabled(row));
                return checkBox;
            }
        });

        // Every column other than 0 reports String.class, so this renderer greys out the name,
        // format, prefix and suffix cells of disabled rows.
        table.setDefaultRenderer(String.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable t, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                Component comp = super.getTableCellRendererComponent(t, value, isSelected, hasFocus, row, column);
                comp.setEnabled(!tableModel.isRowDisabled(row));
                return comp;
            }
        });

        add(new JScrollPane(table), BorderLayout.CENTER);
    }

    /**
     * Sets the table rows.
     */
    public void setRows(List<List<Object>> rows) {
        // Replaces the rows with an empty range map, so these rows have no entry in rowRanges:
        // updateFilter treats any name as new and disableFilter finds no range for them.
        tableModel.setData(rows, new HashMap());
    }

    /**
     * Set up the UI given the set of conversion options to display.
     *
     * @param filters the filters (one row per filter and format)
     */
    public void setFilters(SortedMap<String, ConversionOptions> filters) {
        // Row layout: 0 flag, 1 filter name, 2 format header, 3 prefix, 4 suffix, 5
        // isGatewayRemoved. A true value in column 5 greys out and locks the row.
        List<List<Object>> rows = new ArrayList();
        // Maps each filter name to its inclusive {first row, last row}.
        HashMap rowRanges = new HashMap();
        int start = 0;
        String[] formats = AppConfig.FORMATS;
        // SortedMap iteration is in ascending name order, so blocks appear sorted by filter name.
        for (Map.Entry<String, ConversionOptions> entry : filters.entrySet()) {
            String name = entry.getKey();
            // If FORMATS had 3 entries, the first filter would get {0, 2} and the second {3, 5}.
            rowRanges.put(name, new int[]{start, start + formats.length - 1});
            ConversionOptions c = entry.getValue();
            for (int i = 0; i < formats.length; i++) {
                List<Object> row = new ArrayList();
                row.add(c.isActive(formats[i]));
                row.add(name);
                row.add(headers[i]);
                row.add(c.getPrefix(formats[i]));
                row.add(c.getSuffix(formats[i]));
                // ConversionOptions keeps one gateway-removed value for all formats, so the same
                // value is copied into every row of the block.
                row.add(c.isGatewayRemoved());
                rows.add(row);
            }
            start += formats.length;
        }
        // Rows and ranges are replaced together so the indexes match the new list.
        tableModel.setData(rows, rowRanges);
    }

    public TreeMap<String, ConversionOptions> getFilters() {
        // Commits a cell still being edited, so its typed value is in the rows before they are
        // read.
        if (table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
        TreeMap<String, ConversionOptions> filters = new TreeMap();
        List<List<Object>> rows = (List) tableModel.getData();
        String[] formats = AppConfig.FORMATS;
        // Steps one block at a time; this relies on each block holding exactly FORMATS.length rows
        // in format order, as setFilters and updateFilter build them.
        for (int i = 0; i < rows.size(); i += formats.length) {
            // The name comes from the block's first row; column 1 is never editable, so each row
            // of a block holds the same name.
            String name = rows.get(i).get(1).toString();
            ConversionOptions c = new ConversionOptions(name);
            for (int j = 0; j < formats.length; j++) {
                List<Object> row = rows.get(i + j);
                Boolean flag = (Boolean) row.get(0);
                c.setActive(formats[j], flag.booleanValue());
                // toString needs a non-null prefix and suffix in every row.
                c.setPrefix(formats[j], row.get(3).toString());
                c.setSuffix(formats[j], row.get(4).toString());
                // Each row of the block sets the same single flag, so the last row's value wins;
                // the code here always writes one value to a whole block.
                c.setGatewayRemoved(((Boolean) row.get(5)).booleanValue());
            }
            // A repeated name would replace the options read from an earlier block.
            filters.put(name, c);
        }
        return filters;
    }

    /**
     * Adds or re-activates the filter with the given name, or renames the filter oldName to name
     * when oldName is set.
     */
    public void updateFilter(String name, String oldName) {
        // A null oldName means add or re-enable; note the model takes (newName, oldName) in that
        // order.
        tableModel.updateFilter(name, oldName);
    }

    public void disableFilter(String name) {
        tableModel.disableFilter(name);
    }

    /**
     * Each row is a six-item list, but only the first five are shown as columns; index 5 is the
     * disabled flag.
     */
    static class FilterTableModel extends AbstractTableModel {

        /**
         * Titles for columns 0 to 4; their count sets getColumnCount, which keeps the disabled
         * flag out of view.
         */
        private final String[] columnNames = {bundle.getString("Name_filter_active"),
                bundle.getString("Name_filter_gateway"),
                bundle.getString("Name_filter_filetype"),
                bundle.getString("Name_filter_identifier"),
                bundle.getString("Name_filter_suffix")};

        /**
         * Held by reference, so edits through setValueAt change the same list that setData
         * received and getData returns.
         */
        private List<List<Object>> rows;
        /**
         * Filter name to the inclusive {first, last} row index of its block.
         */
        private HashMap<String, int[]> rowRanges;

        public FilterTableModel(List<List<Object>> rows) {
            setData(rows, new HashMap());
        }

        public void setData(List<List<Object>> rows, HashMap<String, int[]> rowRanges) {
            this.rows = rows;
            this.rowRanges = rowRanges;
            // Tells the table every row may have changed so it resizes and repaints.
            fireTableDataChanged();
        }

        public List<? extends List<Object>> getData() {
            return rows;
        }

        /**
         * name is the old name; it is null when newName is being added or re-enabled.
         */
        public void updateFilter(String newName, String name) {
            if (name == null) {
                // A known name only loses its disabled mark; its active flags stay cleared, as
                // disableFilter left them.
                if (rowRanges.containsKey(newName)) {
                    int[] rowRange = rowRanges.get(newName);
                    for (int i = rowRange[0]; i <= rowRange[1]; i++) {
                        rows.get(i).set(5, false);
                    }
                    fireTableRowsUpdated(rowRange[0], rowRange[1]);
                } else {
                    // New blocks are appended after all existing rows, so the ranges already
                    // stored keep their indexes.
                    int start = rows.size();
                    String[] formats = AppConfig.FORMATS;
                    String suffix = newName + "_";
                    for (int i = 0; i < formats.length; i++) {
                        ArrayList<Object> row = new ArrayList();
                        row.add(true);
                        row.add(newName);
                        row.add(headers[i]);
                        // The default prefix is the name plus "_", e.g. "abc" gives "abc_".
                        // AppConfig.EXTENSIONS must have at least as many entries as FORMATS.
                        row.add(suffix);
                        row.add(AppConfig.EXTENSIONS[i]);
                        row.add(false);
                        rows.add(row);
                    }
                    // If rows held 6 entries and FORMATS had 3, the new block gets {6, 8}.
                    rowRanges.put(newName, new int[]{start, start + formats.length - 1});
                    fireTableRowsInserted(start, start + formats.length - 1);
                }
            } else {
                String oldSuffix = name + "_";
                String newSuffix = newName + "_";
                // The old name must be in rowRanges; the block keeps its position and only its key
                // changes.
                int[] rowRange = rowRanges.get(name);
                for (int i = rowRange[0]; i <= rowRange[1]; i++) {
                    List<Object> row = rows.get(i);
                    row.set(1, newName);
                    // Only a prefix still equal to the old default is renamed, e.g. "a_"
                    // becomes "b_". Edited values are kept.
                    if (oldSuffix.equals(row.get(3))) {
                        row.set(3, newSuffix);
                    }
                }
                // The range moves to the new key, so later calls must use the new name.
                rowRanges.remove(name);
                rowRanges.put(newName, rowRange);
                fireTableRowsUpdated(rowRange[0], rowRange[1]);
            }
        }

        /**
         * Unchecks each row of the block and marks it disabled, which greys it out and locks
         * editing; the rows stay in the table and getFilters still returns them.
         */
        public void disableFilter(String name) {
            int[] rowRange = rowRanges.get(name);
            for (int i = rowRange[0]; i <= rowRange[1]; i++) {
                rows.get(i).set(0, false);
                rows.get(i).set(5, true);
            }
            fireTableRowsUpdated(rowRange[0], rowRange[1]);
        }

        public boolean isRowDisabled(int row) {
            // Reads the hidden sixth value; the renderers call this for each painted cell.
            return (Boolean) rows.get(row).get(5);
        }

        @Override
        public String getColumnName(int column) {
            return columnNames[column];
        }

        @Override
        public Object getValueAt(int row, int column) {
            return rows.get(row).get(column);
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Name and format cells are never editable, which keeps each block's name and format
            // order intact for getFilters.
            if (column == 1 || column == 2) {
                return false;
            }
            // All other cells are editable only while the row is not disabled.
            return !(Boolean) rows.get(row).get(5);
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Other columns report String, so the String renderer set in the panel's constructor
            // applies to them.
            if (column == 0) {
                return Boolean.class;
            }
            return String.class;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // Stores the edited value in place; for column 0 the checkbox editor delivers a
            // Boolean.
            rows.get(row).set(column, value);
            fireTableCellUpdated(row, column);
        }
    }
}
