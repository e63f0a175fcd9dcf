/*
 * Shows naming settings as an editable table with one row per format for each group, and converts
 * between that table and a TreeMap of NameEntry objects. setNameMap flattens each entry into a
 * block of consecutive rows and records each block's inclusive row range by group name. getNameMap
 * rebuilds entries by walking the rows in blocks of one row per format. Each row holds six values,
 * but the table shows five columns; the hidden sixth is a disabled flag that greys out and locks
 * the row. setFilterGroup and disableGroup add, rename, re-enable or disable whole blocks through
 * the recorded ranges.
 */
package com.zalrorel.message.naming;

import com.zalrorel.message.GatewayConfig;
import com.zalrorel.message.Message;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class NameFilterPanel extends JPanel
{
  NameFilterTableModel model;
  JTable table;
  /**
   * Static initializers run in textual order, so this bundle must stay above the columnHeaders
   * block that reads it.
   */
  static ResourceBundle bundle = ResourceBundle.getBundle(
      "com.zalrorel.message.MessageRes", Message.locale );

  static class NameFilterTableModel extends AbstractTableModel
  {

    /**
     * Five headers, so the JTable shows row indexes 0 to 4 only and index 5 of every row stays
     * hidden.
     */
    private final String columnNames[] =
    {
        bundle.getString("Name_filter_active"),
        bundle.getString("Name_filter_gateway"),
        bundle.getString("Name_filter_filetype"),
        bundle.getString("Name_filter_identifier"),
        bundle.getString("Name_filter_suffix")
    };
    /**
     * Row layout: 0 active flag, 1 group name, 2 localized format label, 3 identifier, 4 suffix, 5
     * disabled flag.
     */
    private List<List<Object>> rows;
    /**
     * Group name mapped to the inclusive first and last row index of its block.
     */
    private HashMap<String, int[]> groupRanges;

    public NameFilterTableModel(List<List<Object>> rows)
    {
      super();
      setData(rows, new HashMap<String, int[]>());
    }

    public void setData(List<List<Object>> rows,
        HashMap<String, int[]> groupRanges)
    {
      this.rows = rows;
      this.groupRanges = groupRanges;
      fireTableDataChanged();
    }

    public List<? extends List<Object>> getRows()
    {
      return rows;
    }
    
    public void updateGroup(String newGroupName, String oldGroupName) 
    {
      if (oldGroupName == null)  // group added, or an existing one re-enabled
      {
        // Re-enabling clears only the disabled flag; the active checkboxes stay unchecked, as
        // disableGroupRows left them.
        if (groupRanges.containsKey(newGroupName) )
        {
          int[] range = groupRanges.get(newGroupName);
          for ( int r = range[0]; r <= range[1]; ++r )
          {
            rows.get(r).set(5, false);
          }
          fireTableRowsUpdated(range[0], range[1]);
        } else
        {          
          // A new block is appended at the end: with three formats and 6 existing rows, it takes
          // rows 6 to 8 and records {6, 8}. Its defaults are active, an identifier of the name
          // plus underscore, and the suffix from EXTENSIONS at the same index.
          int rowCount = this.rows.size();
          String[] formats = GatewayConfig.FORMATS;
          String identifier = newGroupName+"_";
          for ( int f=0; f< formats.length; ++f )
          {            
            List<Object> row = new ArrayList<Object>();
            row.add( Boolean.TRUE );
            row.add( newGroupName );
            row.add( columnHeaders[f] );
            row.add( identifier );
            row.add( GatewayConfig.EXTENSIONS[f] );
            row.add( false );
            rows.add(row);
          }
          groupRanges.put( newGroupName, new int[]
          { rowCount, rowCount + formats.length - 1 } );
          fireTableRowsInserted(rowCount, rowCount + formats.length - 1);
        }

      } else
      {
        // Renaming rewrites the group column on every row in the block, but changes an identifier
        // only where it still equals the old default: "A" to "B" turns "A_" into "B_" and leaves a
        // custom value alone. The old group must have a range, otherwise range is null and the
        // loop throws.
        String oldIdentifier = oldGroupName+"_";
        String newIdentifier = newGroupName+"_";
        
        int[] range = groupRanges.get(oldGroupName);
        for ( int r=range[0]; r<= range[1]; ++r )
        {
          List<Object> row = rows.get(r);
          row.set(1,newGroupName);
          if ( oldIdentifier.equals( row.get(3)) )
          {
            row.set(3,newIdentifier);
          }
        }
        groupRanges.remove(oldGroupName);
        groupRanges.put(newGroupName, range);

        fireTableRowsUpdated(range[0], range[1]);
      }
    }

    public void disableGroupRows(String groupId)
    {
      // Rows stay in the table with their values; unchecking active and setting the flag greys
      // them, locks them, and carries gatewayRemoved true into getNameMap.
      int[] range = groupRanges.get(groupId);
      for ( int r=range[0]; r<= range[1]; ++r )
      {
        rows.get(r).set(0, false);
        rows.get(r).set(5, true);
      }
      fireTableRowsUpdated(range[0], range[1]);
    }

    public boolean isRowDisabled(int rowIndex)
    {
      return (Boolean) rows.get(rowIndex).get(5);
    }

    @Override
    public String getColumnName(int columnIndex)
    {
      return columnNames[columnIndex];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
      return rows.get(rowIndex).get(columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
      // Group and format columns are never editable; the other columns are editable only while the
      // row is not disabled.
      if (columnIndex==1 || columnIndex==2 )
        return false;
      
      return !((Boolean) rows.get(rowIndex).get(5));
    }

    @Override
    public int getColumnCount()
    {
      return columnNames.length;
    }

    @Override
    public int getRowCount()
    {
      return rows.size();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
      // Reporting Boolean for column 0 tells JTable the column holds booleans; the constructor
      // also installs an explicit checkbox editor and renderer for it.
      if (columnIndex == 0)
        return Boolean.class;

      return String.class;
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
      // Writes straight into the shared row list, so getNameMap sees edits without any extra
      // copying.
      this.rows.get(rowIndex).set(columnIndex, aValue);
      fireTableCellUpdated(rowIndex, columnIndex);
    }
  }

  /**
   * One localized label per format, in GatewayConfig.FORMATS order, used as the text of column 2.
   */
  private static final String[] columnHeaders = new String[GatewayConfig.FORMATS.length];
  static
  {
    String[] formats = GatewayConfig.FORMATS;
    for ( int i = 0; i < formats.length; ++i )
    {
      columnHeaders[i] = bundle.getString(formats[i]);
    }
  }

  public NameFilterPanel()
  {
    super();
    setLayout(new BorderLayout());
    model = new NameFilterTableModel(new ArrayList<List<Object>>());
    table = new JTable(model);
    table.setColumnSelectionAllowed(false);
    table.setRowSelectionAllowed(false);

    table.getTableHeader().setReorderingAllowed(false);

    TableColumn tc = table.getColumnModel().getColumn(0);
    JCheckBox checkBox = new JCheckBox();
    checkBox.setBackground(table.getBackground());
    checkBox.setForeground(table.getForeground());
    checkBox.setHorizontalAlignment(SwingConstants.CENTER);

    tc.setCellEditor(new DefaultCellEditor(checkBox));

    // A single checkbox is reused for every cell and reset on each call; it is greyed for disabled
    // rows. Its initializer reads table, so this must stay after the JTable is created.
    tc.setCellRenderer(new DefaultTableCellRenderer()
    {
      private final JCheckBox checkBox = new JCheckBox();
      {
        checkBox.setBackground(table.getBackground());
        checkBox.setForeground(table.getForeground());
        checkBox.setHorizontalAlignment(SwingConstants.CENTER);
      }

      @Override
      public Component getTableCellRendererComponent(JTable table,
          Object value, boolean isSelected, boolean hasFocus, int row, int col)
      {
        checkBox.setSelected((Boolean) value);
        checkBox.setEnabled(!model.isRowDisabled(row));

        return checkBox;
      }
    });

    table.setDefaultRenderer(String.class, new DefaultTableCellRenderer()
    {
      @Override
      public Component getTableCellRendererComponent(JTable table,
          Object value, boolean isSelected, boolean hasFocus, int row, int col)
      {
        Component me = super
            .getTableCellRendererComponent(table, value, isSelected, hasFocus,
                row, col);
        // Greys every String cell of a disabled row, matching the checkbox column.
        me.setEnabled(!model.isRowDisabled(row));
        return me;
      }
    });

    add(new JScrollPane(table), BorderLayout.CENTER);
  }

  /**
   * Replaces rows but clears the group ranges, so group operations cannot find these rows until
   * setNameMap runs. The rows must use the six-value layout in blocks of one row per format for
   * getNameMap to work.
   */
  public void setRows(List<List<Object>> rows)
  {
    model.setData(rows, new HashMap<String, int[]>());
  }

  public void setNameMap(TreeMap<String, NameEntry> nameMap)
  {
    List<List<Object>> rows = new ArrayList<List<Object>>();
    HashMap<String, int[]> groupRanges = new HashMap<String, int[]>();

    // Blocks follow the map's key order; with three formats, the first group gets {0, 2} and the
    // second {3, 5}.
    int rowID = 0;
    String formats[] = GatewayConfig.FORMATS;
    for ( Map.Entry<String, NameEntry> grps : nameMap.entrySet() )
    {
      String identity = grps.getKey();
      groupRanges.put(identity, new int[]
      { rowID, (rowID + formats.length - 1) });

      NameEntry ne = grps.getValue();
      for ( int i = 0; i < formats.length; ++i )
      {
        List<Object> row = new ArrayList<Object>();
        // isActive unboxes, so every entry needs an active flag for each format, or this throws.
        row.add(ne.isActive(formats[i]));
        row.add(identity);
        row.add(columnHeaders[i]);
        row.add(ne.getIdentifier(formats[i]));
        row.add(ne.getSuffix(formats[i]));
        row.add(ne.isGatewayRemoved());

        rows.add(row);
      }

      rowID += formats.length;
    }
    model.setData(rows, groupRanges);
  }

  public TreeMap<String, NameEntry> getNameMap()
  {
    // Commits an edit in progress, so typed but unconfirmed text is in the model before it is
    // read.
    if (table.getCellEditor() != null)
    {
      table.getCellEditor().stopCellEditing();
    }
    TreeMap<String, NameEntry> nameMap = new TreeMap<String, NameEntry>();

    List<? extends List<Object>> rows = model.getRows();

    String[] formats = GatewayConfig.FORMATS;
    // Assumes the row count is a multiple of the format count; blocks start at rows 0, n, 2n and
    // so on.
    for ( int i = 0; i < rows.size(); i += formats.length )
    {
      List<Object> firstRow = rows.get(i);
      // The name comes from the block's first row; if two blocks share a name, the later block
      // replaces the earlier in the map.
      String name = firstRow.get(1).toString();
      NameEntry ne = new NameEntry(name);
      for ( int n = 0; n < formats.length; ++n )
      {
        List<Object> row = rows.get(i + n);
        Boolean active = (Boolean) row.get(0);
        ne.setActive(formats[n], active);
        // toString throws NullPointerException on a null identifier or suffix.
        ne.setIdentifier(formats[n], row.get(3).toString());
        ne.setSuffix(formats[n], row.get(4).toString());
        // Set once per row, so the block's last row wins; group operations always set the flag on
        // a whole block together.
        ne.setGatewayRemoved((Boolean) row.get(5));
      }

      nameMap.put(name, ne);
    }

    return nameMap;
  }

  public void setFilterGroup(String newGroupName, String oldGroupName)
  {
    model.updateGroup(newGroupName,oldGroupName);
  }

  public void disableGroup(String groupId)
  {
    model.disableGroupRows(groupId);
  }
}
