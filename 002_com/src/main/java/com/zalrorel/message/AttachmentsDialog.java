/*
 * A modal dialog that serves as the base for attachment editors. Subclasses supply a preview
 * component, a footer, and a way to show content bytes; this class manages a list of attachment
 * file paths. Files are added through a chooser filtered to TIFF or PDF, and each TIFF is checked
 * for its color model and 300 dpi in both axes. Items are removed with a button or the Delete key,
 * and a double-click opens a cached preview. showAttachments resets the flags and blocks while the
 * dialog is shown. Afterwards getAttachments either returns the paths or throws FlaggedException
 * carrying the discard flag, and in both cases installs an empty list.
 */
package com.zalrorel.message;

import com.app.ui.EscapeCloser;
import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;
import com.sun.media.jai.codec.SeekableStream;
import com.sun.media.jai.codec.TIFFDirectory;
import com.sun.media.jai.codecimpl.TIFFImage;
import com.sun.media.jai.codecimpl.TIFFImageDecoder;
import com.zalrorel.message.files.MessageFormatter;
import com.zalrorel.message.util.TiffPieceFactory;
import com.zalrorel.viperclients.common.image.ImageSequence;
import com.zalrorel.viperclients.common.util.IoUtils;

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
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AttachmentsDialog extends JDialog
  {
  /**
   * Message.locale is read once when the class is initialized, so later changes to it do not
   * affect these strings.
   */
  static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

  private final JFileChooser fileChooser;
  /**
   * Not final because getAttachments swaps in a fresh empty model after every read.
   */
  private LinkedListModel<String> attachmentModel;
  private final JList<String> attachmentList;
  private boolean accepted;
  /**
   * Both flags are reset by showAttachments and read by getAttachments after the dialog closes.
   */
  private boolean discardRequested;
  private final AbstractAction cancelAction;
  private final JFrame parentFrame;
  private final JButton removeButton;
  private AttachmentPreviewDialog previewDialog = null;
  /**
   * Opened preview sequences keyed by file path. Each entry is closed when its list item is
   * removed or when the dialog is disposed.
   */
  private final HashMap<String, ImageSequence> previews = new HashMap<>();
  private static Logger log = LoggerFactory.getLogger(AttachmentsDialog.class);

  AttachmentsDialog(JFrame parent)
    {
    super(parent, messages.getString("title_Attachments"), true);
    this.parentFrame = parent;

    JPanel p = new JPanel(new GridLayout(1, 2));
    JPanel left = new JPanel(new BorderLayout());
    // This abstract call runs inside the base constructor, before the subclass constructor body.
    // It also runs before createFooterComponent, so a footer may use what the preview factory
    // created.
    left.add(new JScrollPane(createPreviewComponent()), BorderLayout.CENTER);
    p.add(left);

    attachmentModel = new LinkedListModel<>();
    attachmentList = new JList<>(attachmentModel);
    attachmentList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    attachmentList.addListSelectionListener(new ListSelectionListener()
      {
      @Override
      public void valueChanged(ListSelectionEvent e)
        {
        // Waits until the selection settles; remove is then enabled exactly while at least one
        // item is selected.
        if(!e.getValueIsAdjusting())
          {
          if(attachmentList.getSelectedIndices().length == 0)
            {
            removeButton.setEnabled(false);
            }
          else
            {
            removeButton.setEnabled(true);
            }
          }
        }
      });
    attachmentList.addMouseListener(new MouseAdapter()
      {
      @Override
      public void mouseClicked(MouseEvent e)
        {
        if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
          {
          // Get double-clicked list item.

          Point point = e.getPoint();
          int index = attachmentList.locationToIndex(point);
          // locationToIndex returns the nearest row even for a click below the last item, so the
          // bounds check confirms the click landed on the item itself.
          if(index != -1 && attachmentList.getCellBounds(index, index).contains(point))
            {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            String filePath = attachmentModel.getElementAt(index);
            // The preview dialog is created on the first double-click and reused afterwards.
            if(previewDialog == null)
              previewDialog = new AttachmentPreviewDialog(AttachmentsDialog.this);
            try
              {
              ImageSequence attachment = null;
              // A cached sequence is reused, so each path is opened at most once until it is
              // removed or the dialog is disposed.
              if(previews.containsKey(filePath))
                {
                attachment = previews.get(filePath);
                }
              else
                {
                attachment = TiffPieceFactory.create(filePath);
                // Cached as soon as it is created, so removal or dispose releases it.
                previews.put(filePath, attachment);
                }
              previewDialog.showAttachment(attachment);
              previewDialog.setVisible(true);
              }
            catch (Exception e1)
              {
              log.error("Attachments preview" , e1);
              // Any failure is logged and reported, and the finally block restores the cursor in
              // every case.
              JOptionPane.showMessageDialog(attachmentList, messages.getString("Error_previewing_attachment"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
              }
            finally
              {
              setCursor(Cursor.getDefaultCursor());
              }
            }
          }
        }
      });
    attachmentList.addKeyListener(new KeyAdapter()
      {
      @Override
      public void keyPressed(KeyEvent e)
        {
        // The Delete key does the same as the remove button.
        if(e.getKeyCode() == KeyEvent.VK_DELETE)
          removeSelected();
        }
      });

    JPanel listPanel = new JPanel(new BorderLayout());
    listPanel.add(new JScrollPane(attachmentList), BorderLayout.CENTER);

    JPanel sidePanel = new JPanel(new BorderLayout());
    JButton addButton = new JButton(messages.getString("jButton5_Text"), Icons.browseIcon);
    addButton.setMargin(new Insets(0, 0, 0, 0));
    addButton.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent e)
        {
        // Clears the previous selection so each add starts with nothing chosen.
        fileChooser.setSelectedFiles(null);
        if(fileChooser.showOpenDialog(AttachmentsDialog.this) != JFileChooser.APPROVE_OPTION)
          return;
        File[] files = fileChooser.getSelectedFiles();
        LinkedList<String> filesToAdd = new LinkedList<>();
        // A missing file is reported and skipped. A TIFF that fails validateTiff shows that
        // method's message and is skipped. Every other existing file, PDFs included, is queued by
        // its absolute path.
        for (File f : files)
          {
          String path = f.getAbsolutePath();
          if(f.exists())
            {
            if(path.toLowerCase().endsWith(".tif") || path.toLowerCase().endsWith(".tiff"))
              {
              try
                {
                validateTiff(path);
                }
              catch (Exception ex)
                {
                JOptionPane.showMessageDialog(attachmentList, ex.getMessage(), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                continue;
                }
              }
            filesToAdd.addLast(path);
            }
          else
            {
            JOptionPane.showMessageDialog(AttachmentsDialog.this, MessageFormatter.formatMessage("Error_adding_attachment", f.getAbsolutePath()), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
          }
        // Accepted files are added together after the loop.
        attachmentModel.addAllItems(filesToAdd);
        }
      });
    removeButton = new JButton(messages.getString("jButton6_Text"), Icons.removeIcon);
    removeButton.setMargin(new Insets(0, 0, 0, 0));
    removeButton.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent e)
        {
        removeSelected();
        }
      });
    JPanel tmp = new JPanel(new GridLayout(2, 1));
    tmp.add(addButton);
    tmp.add(removeButton);
    sidePanel.add(tmp, BorderLayout.NORTH);

    listPanel.add(sidePanel, BorderLayout.EAST);
    p.add(listPanel);

    JPanel contentPanel = new JPanel(new BorderLayout());
    contentPanel.add(p, BorderLayout.CENTER);
    contentPanel.add(createFooterComponent(), BorderLayout.SOUTH);

    getContentPane().add(contentPanel, BorderLayout.CENTER);

    JButton btOK = new JButton(messages.getString("jButton1_Text"), Icons.applyIcon);
    btOK.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent e)
        {
        // Set before the checks. If the dialog stays open, a later Cancel, Escape or window close
        // resets the flag through cancel().
        accepted = true;
        if(attachmentModel.getSize() == 0)
          {
          //not attached anything
          if(JOptionPane.showConfirmDialog(AttachmentsDialog.this, messages.getString("Question_adding_attachments"),
                                          messages.getString("title_Attachments"),
                                          JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION)
            {
            dispose();
            }
          }
        else
          {
          // The whole list is validated again, and the first invalid TIFF keeps the dialog open.
          if(validateTiffAttachments())
            {
            dispose();
            }
          }
        }
      });

    cancelAction = new AbstractAction(messages.getString("jButtonCancel_Text"), Icons.cancelIcon)
      {
      @Override
      public void actionPerformed(ActionEvent e)
        {
        cancel();
        }
      };
    JButton btCancel = new JButton(cancelAction);

    // Makes OK the same size as Cancel.
    btOK.setPreferredSize(btCancel.getPreferredSize());

    JButton btDel = new JButton(messages.getString("DeleteInputButton"), Icons.removeIcon);
    btDel.addActionListener(new ActionListener()
      {
      @Override
      public void actionPerformed(ActionEvent e)
        {
        // Closes like Cancel but sets discardRequested, which getAttachments passes into the
        // FlaggedException.
        discardRequested = true;
        cancel();
        }
      });

    p = new JPanel(new FlowLayout(FlowLayout.CENTER));
    p.add(btOK);
    p.add(btCancel);
    p.add(btDel);

    getContentPane().add(p, BorderLayout.SOUTH);

    fileChooser = new JFileChooser();
    // Only the TIFF and PDF filters below are offered; directories stay visible so the user can
    // navigate.
    fileChooser.setAcceptAllFileFilterUsed(false);
    fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    fileChooser.setMultiSelectionEnabled(true);
    fileChooser.addChoosableFileFilter(new FileFilter()
      {
      @Override
      public boolean accept(File f)
        {
        if(f.isDirectory())
          return true;
        // accept only TIFF files
        String filename = f.getName();
        if(filename.toLowerCase().endsWith(".tif") || filename.toLowerCase().endsWith(".tiff"))
          return true;
        return false;
        }

      @Override
      public String getDescription()
        {
        return "Tiff(.tif,.tiff)"; //$NON-NLS-1$
        }
      });
    fileChooser.addChoosableFileFilter(new FileFilter()
    {
    @Override
    public boolean accept(File f)
      {
      if(f.isDirectory())
        return true;
      // accept only PDF files
      String filename = f.getName();
      if(filename.toLowerCase().endsWith(".pdf"))
        return true;
      return false;
      }

    @Override
    public String getDescription()
      {
      return "PDF(.pdf)"; //$NON-NLS-1$
      }
    });
    addWindowListener(new WindowAdapter()
      {
      @Override
      public void windowClosing(WindowEvent e)
        {
        cancel();
        }
      });

    // Escape runs the same cancel path as the Cancel button and the window close.
    EscapeCloser.installEscapeAction(this, cancelAction);

    setSize(720, 500);
    // Placement uses the dialog size, so setSize must run first.
    centerOnParent();
    }

  /**
   * Each selected item's cached preview is closed and dropped before the model changes, because
   * the indices must still point at the same items when read.
   */
  private void removeSelected()
    {
    int[] selected = attachmentList.getSelectedIndices();
    if(selected.length > 0)
      {
      for (int index : selected)
        {
        ImageSequence attachmentImageSequence = previews.remove(attachmentModel.getElementAt(index));
        if(attachmentImageSequence != null)
          {
          IoUtils.closeQuietly(attachmentImageSequence);
          }
        }
      // Afterwards the selection is cleared and remove is disabled to match it.
      attachmentModel.removeIndices(selected);
      attachmentList.clearSelection();
      removeButton.setEnabled(false);
      }
    }

  private void cancel()
    {
    accepted = false;
    dispose();
    }

  /**
   * Removing through the iterator empties the cache while each sequence is closed, so a reused
   * dialog starts with no previews.
   */
  @Override
  public void dispose()
    {
    //release previews
    for (Iterator<Map.Entry<String, ImageSequence>> iterator = previews.entrySet().iterator(); iterator.hasNext();)
      {
      Map.Entry<String, ImageSequence> next = iterator.next();
      IoUtils.closeQuietly(next.getValue());
      iterator.remove();
      }
    super.dispose();
    }

  /**
   * The dialog is modal, so setVisible blocks until it closes; the caller then reads the result
   * through getAttachments.
   */
  void showAttachments(byte[] content)
    {
    setPreviewContent(content);
    removeButton.setEnabled(false);
    discardRequested = false;
    accepted = false;
    setVisible(true);
    }

  private void centerOnParent()
    {
    Dimension parentSize = parentFrame.getSize();
    Point pLoc = parentFrame.getLocation();
    // Centers the dialog on the parent. A 1000x800 parent at (100,50) with this 720x500 dialog
    // gives (100+140, 50+150) = (240,200).
    setLocation(pLoc.x + (parentSize.width - getWidth()) / 2, pLoc.y + (parentSize.height - getHeight()) / 2);
    }

  /**
   * The finally block installs a new empty model in both the field and the list. This happens
   * whether the paths are returned or FlaggedException is thrown, so the next showAttachments
   * starts with an empty list.
   */
  List<File> getAttachments() throws FlaggedException
    {
    List<File> files = new ArrayList<>();
    try
      {
      if(!accepted)
        throw new FlaggedException(discardRequested);
      for (String s : attachmentModel.getItems())
        files.add(new File(s));
      }
    finally
      {
      attachmentModel = new LinkedListModel<>();
      attachmentList.setModel(attachmentModel);
      }
    return files;
    }

  //returns false if one of the attachments is a tiff file and is invalid (wrong color model or not 300dpi)
  private boolean validateTiffAttachments()
    {
    for (String s : attachmentModel.getItems())
      {
      //ignore non tiff images
      if(s.toLowerCase().endsWith(".tif") || s.toLowerCase().endsWith(".tiff"))
        {
        try
          {
          validateTiff(s);
          }
        catch (Exception e)
          {
          // Shows the first failure, then selects and scrolls to that path and focuses the list so
          // the user can remove it.
          JOptionPane.showMessageDialog(this, e.getMessage(), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
          attachmentList.setSelectedValue(s, true);
          attachmentList.requestFocus();
          return false;
          }
        }
      }
    return true;
    }

  /**
   * Decodes the first page with JAI. ColorModel.getRGB(0) must equal -1, which is 0xFFFFFFFF,
   * opaque white for pixel value 0. TIFF tags 282 and 283 are XResolution and YResolution, stored
   * as rationals {numerator, denominator}. Each passes only when numerator == 300 * denominator,
   * so 600/2 passes and 72/1 fails.
   */
  private void validateTiff(String filename) throws Exception
    {
    SeekableStream s = null;
    try
      {
      s = new FileSeekableStream(filename);
      TIFFImageDecoder jaidec = (TIFFImageDecoder) ImageCodec.createImageDecoder("tiff", s, null);
      TIFFImage im = (TIFFImage) jaidec.decodeAsRenderedImage(0);
      if(-1 != im.getColorModel().getRGB(0))
        {
        throw new InvalidAttachmentException(MessageFormatter.formatMessage("InvalidColorModel_attached_tiff", filename));
        }
      long[] xresolution = ((TIFFDirectory) im.getProperty("tiff_directory")).getField(282).getAsRational(0);
      if(300 * xresolution[1] != xresolution[0])
        {
        throw new InvalidAttachmentException(MessageFormatter.formatMessage("badDPI_attached_tiff", filename));
        }
      long[] yresolution = ((TIFFDirectory) im.getProperty("tiff_directory")).getField(283).getAsRational(0);
      if(300 * yresolution[1] != yresolution[0])
        {
        throw new InvalidAttachmentException(MessageFormatter.formatMessage("badDPI_attached_tiff", filename));
        }
      }
    catch (InvalidAttachmentException ex)
      {
      throw ex;
      }
    catch (Exception ex)
      {
      log.error("Invalid attachment '{}'" , filename, ex);
      throw new Exception(MessageFormatter.formatMessage("Invalid_tiff_attachement", filename), ex);
      }
    finally
      {
      // The stream is closed on success and on every failure path.
      if(s != null)
        {
        s.close();
        }
      }
    }

  /**
   * Method to be implemented by sub class to create the component that will be displayed for attachments preview
   * 
   * @return A component for preview of attachments
   */
  abstract protected JComponent createPreviewComponent();

  /**
   * Method to be implemented by sub class to create the footer component
   */
  abstract protected JComponent createFooterComponent();

  /**
   * Sets the content to be previewed.
   */
  abstract protected void setPreviewContent(byte[] content);


  /**
   * Carries a user-ready message that callers show directly in an error dialog.
   */
  static class InvalidAttachmentException extends Exception
    {
    public InvalidAttachmentException(String message)
      {
      super(message);
      }
    }
  }
