/*
 * Runs a modal dialog in which the user builds a list of TIFF or PDF file paths, previews them
 * with a double-click, and then confirms, cancels or deletes. Subclasses supply the content and
 * status panels during construction and fill them through loadData. A caller opens the dialog with
 * openWith, which blocks until the dialog is disposed, and then calls getFiles to take the result.
 * Previews are cached by path, and each one is closed when its entry leaves the list or the dialog
 * is disposed. TIFF files are checked when they are added and again on OK.
 */
package com.zalrorel.message;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codec.TIFFField;
import com.sun.media.jai.codecimpl.TIFFImage;
import com.sun.media.jai.codecimpl.TIFFImageDecoder;
import com.app.ui.EscapeCloser;
import com.zalrorel.message.util.MessageResources;
import com.zalrorel.message.util.TiffPieceFactory;
import com.zalrorel.viperclients.common.images.ImageSource;
import com.zalrorel.viperclients.common.utils.Closer;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map.Entry;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

public abstract class AttachmentsDialog extends JDialog {

	/**
	 * Both panel factories are called from this class's constructor, before any subclass
	 * constructor body or field initializer runs, so they must not rely on subclass fields.
	 */
	protected abstract JComponent createStatusPanel();

	protected abstract JComponent createContentPanel();

	/**
	 * The bundle is resolved once, when the class initializes, using Message.locale as it is at
	 * that moment.
	 */
	static ResourceBundle messages = ResourceBundle.getBundle(
			"com.zalrorel.message.MessageRes", Message.locale);

	private final JFileChooser fileChooser;

	/**
	 * This field is not final because getFiles swaps in a fresh empty model after every read.
	 */
	private LinkedListModel<String> attachments;

	private final JList attachmentList;

	/**
	 * OK sets this flag, while cancel and openWith clear it; getFiles throws unless it is true.
	 */
	private boolean accepted;

	/**
	 * Only the delete button sets this flag, and getFiles passes it into the RetryableException it
	 * throws.
	 */
	private boolean deleted;

	private final JFrame owner;

	private final AbstractAction cancelAction;

	private final JButton removeButton;

	/**
	 * The preview dialog is created on the first double-click and reused for every later preview.
	 */
	private AttachmentPreviewDialog previewDialog = null;

	/**
	 * Keys are the absolute paths held in the list. If the same path is added twice, both entries
	 * share one cached preview, and removing either entry closes it.
	 */
	private final HashMap<String, ImageSource> previewCache = new HashMap<String, ImageSource>();

	AttachmentsDialog(final JFrame parent) {
		super(parent, messages.getString("title_Attachments"), true);
		owner = parent;
		final JPanel mainPanel = new JPanel(new GridLayout(1, 2));

		final JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(new JScrollPane(createContentPanel()),
				BorderLayout.CENTER);
		mainPanel.add(contentPanel);

		attachments = new LinkedListModel<String>();
		attachmentList = new JList(attachments);
		attachmentList
				.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		attachmentList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent e) {
				// Events that are still adjusting are skipped, so the remove button is updated
				// once per selection gesture.
				if (!e.getValueIsAdjusting())
					if (attachmentList.getSelectedIndices().length == 0)
						removeButton.setEnabled(false);
					else
						removeButton.setEnabled(true);
			}
		});

		attachmentList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(final MouseEvent event) {
				if (SwingUtilities.isLeftMouseButton(event)
						&& event.getClickCount() == 2) {
					final Point p = event.getPoint();
					final int index = attachmentList.locationToIndex(p);

					// locationToIndex returns the nearest cell even for a click below the last
					// item, so the cell bounds check makes sure the click actually hit an entry.
					if (index == -1
							|| !attachmentList.getCellBounds(index, index)
									.contains(p))
						return;

					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					final String fname = attachments.getElementAt(index);
					if (null == previewDialog) {
						previewDialog = new AttachmentPreviewDialog(
								AttachmentsDialog.this);
					}

					try {
						ImageSource is = null;
						// The first preview of a path is converted through TiffPieceFactory and
						// cached, and later double-clicks reuse the cached result. A failed
						// conversion is not cached, so the next double-click tries again.
						if (previewCache.containsKey(fname))
							is = previewCache.get(fname);
						else {
							is = TiffPieceFactory.convertPdfToTiff(fname);
							previewCache.put(fname, is);
						}
						
						previewDialog.showImage(is);
						previewDialog.setVisible(true);
					} catch (Exception e) {
						e.printStackTrace();
						JOptionPane.showMessageDialog(attachmentList,
								messages.getString("Error_previewing_attachment"),
								messages.getString("Error"),
								JOptionPane.ERROR_MESSAGE);
					} finally {
						// The cursor is restored in finally, so it returns to normal even when the
						// preview fails.
						setCursor(Cursor.getDefaultCursor());
					}
				}
			}
		});

		attachmentList.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE)
					removeSelected();
			}
		});

		final JPanel listPanel = new JPanel(new BorderLayout());
		listPanel.add(new JScrollPane(attachmentList), BorderLayout.CENTER);

		final JPanel buttonsPanel = new JPanel(new BorderLayout());

		final JButton addButton = new JButton(messages
				.getString("jButton5_Text"), Icons.browseIcon);
		addButton.setMargin(new Insets(0, 0, 0, 0));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Clearing the selection stops files from the previous pick from showing as
				// preselected.
				fileChooser.setSelectedFiles(null);
				int res = fileChooser.showOpenDialog(AttachmentsDialog.this);
				if (res == JFileChooser.APPROVE_OPTION) {
					final File[] files = fileChooser.getSelectedFiles();
					final LinkedList<String> names = new LinkedList<String>();
					for (File file : files) {
						String fname = file.getAbsolutePath();
						// Missing files are reported and skipped. Files with a TIFF extension are
						// validated, and a failure skips only that file. Other files, such as
						// PDFs, are added without checks, and the whole batch goes into the list
						// in one call.
						if (file.exists()) {
							if (fname.toLowerCase().endsWith(".tif")
									|| fname.toLowerCase().endsWith(".tiff")) {
								try {
									validateTiff(fname);
								} catch (Exception ex) {
									JOptionPane.showMessageDialog(attachmentList,
											ex.getMessage(),
											messages.getString("Error"),
											JOptionPane.ERROR_MESSAGE);
									continue;
								}
							}
							names.addLast(fname);
						} else
							JOptionPane.showMessageDialog(AttachmentsDialog.this,
									MessageResources.format("Error_adding_attachment",
											file.getAbsolutePath()), messages
											.getString("Error"),
									JOptionPane.ERROR_MESSAGE);
					}
					attachments.addAllItems(names);
				}
			}
		});

		removeButton = new JButton(messages.getString("jButton6_Text"),
				Icons.deleteIcon);
		removeButton.setMargin(new Insets(0, 0, 0, 0));
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				removeSelected();
			}
		});

		JPanel bPanel = new JPanel(new GridLayout(2, 1));
		bPanel.add(addButton);
		bPanel.add(removeButton);
		buttonsPanel.add(bPanel, BorderLayout.NORTH);

		listPanel.add(buttonsPanel, BorderLayout.EAST);

		mainPanel.add(listPanel);

		final JPanel centralPanel = new JPanel(new BorderLayout());
		centralPanel.add(mainPanel, BorderLayout.CENTER);
		centralPanel.add(createStatusPanel(), BorderLayout.SOUTH);
		getContentPane().add(centralPanel, BorderLayout.CENTER);

		final JButton okButton = new JButton(messages.getString("jButton1_Text"),
				Icons.applyIcon);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The flag is set before the checks. If the user declines the empty-list question
				// or validation fails, the dialog stays open with accepted still true until cancel
				// or openWith clears it.
				accepted = true;

				if (attachments.getSize() == 0) {
					if (JOptionPane.showConfirmDialog(AttachmentsDialog.this,
							messages.getString("Question_adding_attachments"),
							messages.getString("title_Attachments"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)

						dispose();

				} else {

					if (AttachmentsDialog.this.validateAll())
						dispose();

				}
			}
		});

		cancelAction = new AbstractAction(messages
				.getString("jButtonCancel_Text"), Icons.cancelIcon) {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		};

		final JButton cancelButton = new JButton(cancelAction);

		// Copying the cancel button's preferred size makes the two buttons the same size.
		okButton.setPreferredSize(cancelButton.getPreferredSize());

		final JButton deleteButton = new JButton(messages
				.getString("DeleteInputButton"), Icons.deleteIcon);
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(final ActionEvent e) {
				// Setting deleted before cancel makes getFiles throw RetryableException(true)
				// instead of returning files.
				deleted = true;
				cancel();
			}
		});
		final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.add(deleteButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		// The add-button listener uses fileChooser, which is only assigned here. That works
		// because the listener runs only on a later click. With the accept-all filter turned off,
		// the user can choose only TIFF or PDF files.
		fileChooser = new JFileChooser();
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(true);
		fileChooser.addChoosableFileFilter(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory())
					return true;

				final String name = f.getName();
				if (name.toLowerCase().endsWith(".tif")
						|| name.toLowerCase().endsWith(".tiff"))
					return true;

				return false;
			}

			public String getDescription() {
				return "Tiff(.tif,.tiff)";
			}
		});

		fileChooser.addChoosableFileFilter(new FileFilter() {
			public boolean accept(File f) {
				if (f.isDirectory())
					return true;

				final String name = f.getName();
				if (name.toLowerCase().endsWith(".pdf"))
					return true;

				return false;
			}

			public String getDescription() {
				return "PDF(.pdf)";
			}
		});

		// Closing the window behaves exactly like Cancel.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				cancel();
			}
		});

		EscapeCloser.installEscapeAction(this, cancelAction);
		setSize(720, 500);
		centerOnOwner();
	}

	/**
	 * Cached previews are looked up and closed while the selected indices are still valid, and
	 * only then are the rows removed.
	 */
	private void removeSelected() {
		int[] sels = attachmentList.getSelectedIndices();
		if (sels.length > 0) {
			for (int i : sels) {
				ImageSource is = previewCache.remove(attachments.getElementAt(i));
				if (null != is)
					Closer.closeQuietly(is);
			}
			attachments.removeIndices(sels);
			attachmentList.clearSelection();
			removeButton.setEnabled(false);
		}
	}

	private void cancel() {
		accepted = false;
		dispose();
		System.out.println("Dialog size: " + getSize());
	}

	/**
	 * The preview cache is closed and emptied on every dispose (OK, cancel or delete), so a
	 * reopened dialog rebuilds its previews from scratch.
	 */
	public void dispose() {
		Iterator<Entry<String, ImageSource>> it = previewCache.entrySet()
				.iterator();

		while (it.hasNext()) {
			Entry<String, ImageSource> e = it.next();
			Closer.closeQuietly(e.getValue());
			it.remove();
		}
		System.out.println("no left: " + previewCache.size());
		super.dispose();
	}

	protected abstract void loadData(byte[] data);

	/**
	 * The data is loaded first and the flags are reset before setVisible, because a modal
	 * setVisible(true) blocks until the dialog is disposed.
	 */
	void openWith(byte[] data) {
		loadData(data);
		removeButton.setEnabled(false);
		deleted = false;
		accepted = false;
		setVisible(true);
	}

	/**
	 * For example, an owner of 1000x800 at (100,50) and this 720x500 dialog give offsets
	 * x=(1000-720)/2=140 and y=150, so the dialog is placed at (240,200).
	 */
	private void centerOnOwner() {
		Dimension size = owner.getSize();
		Point location = owner.getLocation();
		int x = (size.width - getWidth()) / 2;
		int y = (size.height - getHeight()) / 2;
		this.setLocation(location.x + x, location.y + y);
	}

	/**
	 * The finally block always installs an empty model, so the next openWith starts with an empty
	 * list whether this call returns or throws.
	 */
	List<File> getFiles() throws RetryableException {
		List<File> files = new ArrayList<File>();
		try {
			if (!accepted)
				throw new RetryableException(deleted);
			for (String fName : attachments.getItems())
				files.add(new File(fName));
		} finally {
			attachments = new LinkedListModel<String>();
			attachmentList.setModel(attachments);
		}
		return files;
	}

	/**
	 * Validation stops at the first TIFF that fails. That file is shown with its message,
	 * selected, scrolled into view and given focus, and false keeps the dialog open.
	 */
	private boolean validateAll() {
		for (String fn : attachments.getItems()) {
			if (fn.toLowerCase().endsWith(".tif")
					|| fn.toLowerCase().endsWith(".tiff")) {
				try {
					validateTiff(fn);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, e.getMessage(),
							messages.getString("Error"),
							JOptionPane.ERROR_MESSAGE);
					attachmentList.setSelectedValue(fn, true);
					attachmentList.requestFocus();
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only the first image (page 0) is checked. InvalidTiffException is passed through with its
	 * specific message, and any other failure is wrapped in a generic "invalid TIFF" exception.
	 */
	private void validateTiff(String fn) throws Exception {
		SeekableStream ss = null;
		try {
			ss = new FileSeekableStream(fn);
			final TIFFImageDecoder decoder = (TIFFImageDecoder) ImageCodec
					.createImageDecoder("tiff", ss, null);
			final TIFFImage im1 = (TIFFImage) decoder
					.decodeAsRenderedImage(0);
			final ColorModel cm = im1.getColorModel();

			// getRGB returns a default ARGB int, and -1 is 0xFFFFFFFF, which is opaque white. A
			// palette that maps 0 to black therefore fails this check.
			if (-1 != cm.getRGB(0))// pixel value 0 must map to white
				throw new InvalidTiffException(
						MessageResources.format("InvalidColorModel_attached_tiff", fn));
			final TIFFDirectory d = (TIFFDirectory) im1
					.getProperty("tiff_directory");
			TIFFField xres = d.getField(282);

			long[] theRes = xres.getAsRational(0); // (numerator, denominator)

			// The rational must equal exactly 300. For example, (300,1) and (600,2) pass, since
			// 300*2 is 600, while (72,1) or (200,1) throw.
			if (300 * theRes[1] != theRes[0])
				throw new InvalidTiffException(MessageResources.format("badDPI_attached_tiff",
						fn));

			TIFFField yres = d.getField(283);

			theRes = yres.getAsRational(0); // (numerator, denominator)

			if (300 * theRes[1] != theRes[0])
				throw new InvalidTiffException(MessageResources.format("badDPI_attached_tiff",
						fn));
		} catch (InvalidTiffException e) {
			throw e;
		} catch (Exception e) {
			System.err.println(e.getMessage());
			throw new Exception(MessageResources.format("Invalid_tiff_attachement", fn), e);
		} finally {
			// The stream is closed on every path, including the rethrows above.
			if (ss != null)
				ss.close();
		}
	}

	static class InvalidTiffException extends Exception {

		public InvalidTiffException(String message) {
			super(message);
		}
	}
}
