/*
 * Edits a table of key, value and comment triples, exchanged with callers as a String[3][n] array
 * whose rows hold keys, values and comments. setData keeps the committed array and loads a working
 * copy into EncodingTableModel. OK commits the table through applyOrRevert(true), while Cancel and
 * closing the window reload the committed array and discard edits. In the first two columns, row 0
 * of column 0 adds a row and column 1 removes the clicked row. Browse reads a whole file and shows
 * it in a non-modal EncodingViewDialog that can redisplay the bytes under three decodings.
 */
package com.zalrorel.message;

import com.app.ui.EscapeCloser;
import com.zalrorel.message.converters.CodePageTables;
import com.zalrorel.viperclients.common.util.IoUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class CustomEncodingDialog extends JDialog {

	static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
	private final EncodingTableModel model;
	private final JTable table;
	/**
	 * Last committed data, shared with callers by reference through setData and getData; revert
	 * reloads it, so setData must run before the dialog is shown.
	 */
	private String[][] data;
	private final EncodingViewDialog viewDialog;
	private final JFileChooser fileChooser = new JFileChooser();

	public CustomEncodingDialog(JDialog dialog) {

		super(dialog, bundle.getString("title_CustomEncoding"), true);

		table = new JTable();
		// Three one-element rows give the model a single blank row until setData supplies real
		// data.
		model = new EncodingTableModel(new String[][]{{""}, {""}, {""}});
		table.setModel(model);
		table.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				final int column = table.columnAtPoint(event.getPoint());
				final int row = table.rowAtPoint(event.getPoint());
				// Only the add icon in the top row reacts in column 0; the blank cells below it do
				// nothing.
				if (column == 0 && row == 0) {
					model.addRow();
				} else if (column == 1) {
					// With one row left it is cleared rather than removed, so the table never
					// becomes empty and the add icon stays reachable.
					if (model.getRowCount() == 1) {
						// Clear the values, but keep the last row
						model.setValueAt("", row, 2);
						model.setValueAt("", row, 3);
						model.setValueAt("", row, 4);
					} else {
						model.removeRow(row);
					}
				}
			}
		});

		StatusIconRenderer iconRenderer = new StatusIconRenderer();
		TableColumn textColumn = table.getColumnModel().getColumn(0);
		textColumn.setCellRenderer(iconRenderer);
		textColumn.setResizable(false);
		textColumn.setPreferredWidth(17);
		textColumn.setMaxWidth(17);
		textColumn.setMinWidth(17);

		textColumn = table.getColumnModel().getColumn(1);
		textColumn.setCellRenderer(iconRenderer);
		textColumn.setResizable(false);
		textColumn.setPreferredWidth(17);
		textColumn.setMaxWidth(17);
		textColumn.setMinWidth(17);

		// The renderer and the click handler identify the icon columns by view index 0 and 1,
		// which reordering would break.
		table.getTableHeader().setReorderingAllowed(false);

		getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		JPanel panel = new JPanel();
		JButton okButton = new JButton(bundle.getString("jButton1_Text"), Icons.applyIcon);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Ends any open cell edit first so its text reaches the model before toArrays
				// reads it; on Cancel the edit is committed and then discarded by the reload.
				if (table.getCellEditor() != null) {
					table.getCellEditor().stopCellEditing();
				}
				applyOrRevert(true);
				setVisible(false);
			}
		});

		JButton cancel = new JButton(bundle.getString("jButtonCancel_Text"), Icons.cancelIcon);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (table.getCellEditor() != null) {
					table.getCellEditor().stopCellEditing();
				}
				applyOrRevert(false);
				setVisible(false);
			}
		});

		okButton.setPreferredSize(cancel.getPreferredSize());

		viewDialog = new EncodingViewDialog(this, bundle.getString("title_View"));

		JButton browseButton = new JButton(bundle.getString("label_Browse"), Icons.browseIcon);
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (fileChooser.showOpenDialog(CustomEncodingDialog.this) == JFileChooser.APPROVE_OPTION) {
					File f = fileChooser.getSelectedFile();
					// The buffer is sized from the file length; if fewer bytes arrive, the array
					// is trimmed to the count actually read, and bytes beyond the original length
					// are not read.
					byte[] b = new byte[(int)f.length()];
					FileInputStream fileInputStream = null;
					try {
						fileInputStream = new FileInputStream(f);
						int off = fileInputStream.readNBytes(b, 0, b.length);
						if (off < b.length) {
							b = Arrays.copyOf(b, off);
						}
					} catch (Exception exception1) {
						JOptionPane.showMessageDialog(CustomEncodingDialog.this, bundle.getString("customEncoding_open_file_error"),
								bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
						// Returns before the viewer is touched; the finally block still closes the
						// stream.
						return;
					} finally {
						IoUtils.closeQuietly(fileInputStream);
					}
					viewDialog.setContent(b);
					// One viewer is reused: it is shown the first time and brought to the front if
					// already open.
					if (!viewDialog.isVisible()) {
						viewDialog.setVisible(true);
					} else {
						viewDialog.toFront();
					}
				}
			}
		});

		panel.add(okButton);
		panel.add(cancel);
		panel.add(browseButton);
		getContentPane().add(panel, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent event) {
				if (table.getCellEditor() != null) {
					table.getCellEditor().stopCellEditing();
				}
				applyOrRevert(false);
				setVisible(false);
			}
		});

		setSize(400, 300);
	}

	public void setDirectory(File file) {
		fileChooser.setCurrentDirectory(file);
	}

	public File getDirectory() {
		return fileChooser.getCurrentDirectory();
	}

	public void setVisible(boolean b) {
		// OK, Cancel and window close all hide this dialog through here, so the file viewer is
		// hidden along with it.
		if (!b) {
			viewDialog.setVisible(false);
		}
		super.setVisible(b);
	}

	private void applyOrRevert(boolean apply) {
		if (apply) {
			// toArrays also deletes empty-key rows from the model's lists, and reloading then
			// rebuilds the table from the committed arrays, adding a blank row if none remain.
			data = model.toArrays();
			model.load(data);
		} else {
			model.load(data);
		}
	}

	public void setData(String[][] data) {
		this.data = data;
		model.load(data);
	}

	public String[][] getData() {
		return data;
	}

	static class StatusIconRenderer extends DefaultTableCellRenderer {

		/**
		 * The same three labels are returned for every cell, whatever the selection or focus
		 * state.
		 */
		private final JLabel addLabel = new JLabel(Icons.addIcon);
		private final JLabel removeLabel = new JLabel(Icons.removeIcon);
		private final JLabel emptyLabel = new JLabel();

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			if (column == 0) {
				// Column 0 shows the add icon only in row 0; the renderer is installed only on
				// columns 0 and 1, so any other column here is column 1 with the remove icon.
				return row == 0 ? addLabel : emptyLabel;
			} else {
				return removeLabel;
			}
		}
	}

	static class EncodingTableModel extends AbstractTableModel {
		private final String[] columnNames = new String[]{" ", " ", bundle.getString("customEncodingDlg_HeaderKey"),
				bundle.getString("customEncodingDlg_HeaderValue"), bundle.getString("customEncodingDlg_HeaderComment")};

		/**
		 * Parallel lists indexed by table row; every add, remove and load changes all three so
		 * their lengths stay equal.
		 */
		private List<String> keys;
		private List<String> vals;
		private List<String> comments;

		public EncodingTableModel(String[][] data) {
			load(data);
		}

		public final void load(String[][] data) {
			// Copies into ArrayLists because Arrays.asList is fixed-size and the model must add
			// and remove rows; this also keeps edits out of the caller's arrays. The three input
			// rows are expected to have the same length.
			keys = new ArrayList<String>(Arrays.asList(data[0]));
			vals = new ArrayList<String>(Arrays.asList(data[1]));
			comments = new ArrayList<String>(Arrays.asList(data[2]));
			// Empty data still yields one blank row, giving the add icon a row to sit in.
			if (data[0].length == 0) {
				keys.add("");
				vals.add("");
				comments.add("");
			}
			fireTableDataChanged();
		}

		public int getColumnCount() {
			return columnNames.length;
		}

		public int getRowCount() {
			return keys.size();
		}

		public String getColumnName(int col) {
			return columnNames[col];
		}

		public Object getValueAt(int row, int col) {
			switch (col) {
				case 0:
				case 1:
					return "";
				case 2:
					return keys.get(row);
				case 3:
					return vals.get(row);
				case 4:
					return comments.get(row);
				default:
					throw new AssertionError("Invalid column index " + col);
			}
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// Keys, values and comments can be edited
			return columnIndex != 0 && columnIndex != 1;
		}

		public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
			String value = aValue == null ? null : aValue.toString();
			switch (columnIndex) {
				case 2:
					keys.set(rowIndex, value);
					break;
				case 3:
					vals.set(rowIndex, value);
					break;
				case 4:
					comments.set(rowIndex, value);
					break;
				default:
			}
			fireTableCellUpdated(rowIndex, columnIndex);
		}

		public void addRow() {
			int last = keys.size();
			keys.add("");
			vals.add("");
			comments.add("");
			fireTableRowsInserted(last, last);
		}

		public void removeRow(int row) {
			keys.remove(row);
			vals.remove(row);
			comments.remove(row);
			fireTableRowsDeleted(row, row);
		}

		public String[][] toArrays() {
			// Remove rows with empty keys first
			int i = 0;
			// Removes rows in place; after a removal i stays put because the next row has moved
			// into it. Keys a, empty, b leave rows a and b.
			while (i < keys.size()) {
				if (keys.get(i).toString().equals("")) {
					keys.remove(i);
					vals.remove(i);
					comments.remove(i);
					continue;
				}
				i++;
			}

			// Rows of the result follow the setData layout: keys, values, comments, each sized to
			// the surviving row count.
			String[][] res = new String[3][keys.size()];

			res[0] = new String[keys.size()];
			keys.toArray(res[0]);

			res[1] = new String[keys.size()];
			vals.toArray(res[1]);

			res[2] = new String[keys.size()];
			comments.toArray(res[2]);

			return res;
		}
	}

	public static void main(String[] args) {
		// Standalone start with empty data, which the model shows as one blank row.
		CustomEncodingDialog dialog = new CustomEncodingDialog(new JDialog());
		dialog.setData(new String[3][0]);
		dialog.setVisible(true);
	}

	static class EncodingViewDialog extends JDialog {

		private final JScrollPane scrollPane;
		private final JTextArea textArea;
		private final JCheckBox wrapCheckBox;
		private byte[] bytes;
		/**
		 * The item order must match the indices switched on in updateText: 0 is the default
		 * decoding, 1 and 2 the two CodePageTables methods.
		 */
		private final JComboBox<String> encodingCombo = new JComboBox<String>(new String[]{bundle.getString("label_Encoding_default"),
				"OEM Dos", "OEM Unix"});

		EncodingViewDialog(JDialog owner, String title) {
			super(owner, title);
			textArea = new JTextArea();
			textArea.setEditable(false);
			textArea.setWrapStyleWord(true);
			textArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
			scrollPane = new JScrollPane(textArea);
			getContentPane().add(scrollPane, BorderLayout.CENTER);
			wrapCheckBox = new JCheckBox(bundle.getString("wrapText"));
			JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			panel.add(wrapCheckBox);
			panel.add(new JLabel(bundle.getString("label_Encoding")));
			panel.add(encodingCombo);

			encodingCombo.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Saves the position of the bar that matters for the wrap mode, swaps the
					// text, then restores the position in a later event so it applies after the
					// text area has taken on the new content.
					final JScrollBar scrollBar;
					if (wrapCheckBox.isSelected()) {
						scrollBar = scrollPane.getVerticalScrollBar();
					} else {
						scrollBar = scrollPane.getHorizontalScrollBar();
					}
					final int value = scrollBar.getValue();
					scrollBar.setValueIsAdjusting(true);
					updateText();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							scrollBar.setValue(value);
							scrollBar.setValueIsAdjusting(false);
						}
					});
				}
			});
			getContentPane().add(panel, BorderLayout.SOUTH);

			wrapCheckBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					textArea.setLineWrap(wrapCheckBox.isSelected());
				}
			});

			setSize(400, 300);
			EscapeCloser.installEscapeClose(this);
		}

		void setContent(byte[] b) {
			bytes = b;
			updateText();
			// Moves the caret to the start so a newly loaded file is shown from the top.
			textArea.setCaretPosition(0);
		}

		private void updateText() {
			String content;
			switch (encodingCombo.getSelectedIndex()) {
				case 0:
					// Decodes with the platform default charset.
					content = new String(bytes);
					break;
				case 1:
					content = CodePageTables.decodeCp437(bytes);
					break;
				case 2:
					content = CodePageTables.decodeCp850(bytes);
					break;
				default:
					content = null;
					break;
			}
			textArea.setText(content);
		}
	}
}
