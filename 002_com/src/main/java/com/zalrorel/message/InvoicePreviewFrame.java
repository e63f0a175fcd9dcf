package com.zalrorel.message;

import com.app.ui.EscapeCloser;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoicePreviewFrame extends JFrame {
	static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes",Message.locale);

	public static final float[] zoomLevels = new float[] { .25f, .5f, .75f, 1, 1.5f, 2, 3};
	final String[] zoomLabels = new String[] { "  25% ","  50% ","  75% ","  100% ","  150% ","  200% ","  300% " };
	JPanel bottomPanel = new JPanel();
  JButton closeButton = new JButton();
	JPanel centerPanel = new JPanel();
  BorderLayout centerLayout = new BorderLayout();
  JScrollPane scrollPane = new JScrollPane();
	PageViewer pageView = new PageViewer(bundle);
	JButton nextPageButton = new JButton();
	JButton prevPageButton = new JButton();
	JButton nextInvoiceButton = new JButton();
	JButton prevInvoiceButton = new JButton();
	Vector<byte[]> pages = new Vector<byte[]>();
	int currentIndex=0;
	JComboBox<String> zoomComboBox = new JComboBox<String>(zoomLabels);
	private static Logger logger = LoggerFactory.getLogger(InvoicePreviewFrame.class);
	public InvoicePreviewFrame() {
		super(bundle.getString("Invoice_preview"));
		setIconImage(Icons.icon);
		try {
			initComponents();
			EscapeCloser.installEscapeClose(this);
		}
		catch (Exception ex) {
			logger.error("Initializing",ex);
		}
	}
	
	public void addDocument(byte[] data){
		pages.add(data);
		if(pages.size()==1)
			showDocument(0);
		updateButtons();
	}
	
	private void showDocument(int index){
		// wrap around in both directions
		index = (index + pages.size()) % pages.size();
		currentIndex=index;
		byte[] data = pages.get(index);
		pageView.loadImage(data);
		pageView.showPage(0);
		updateButtons();
	}
	
  private void initComponents() {
    closeButton.setText(bundle.getString("jButton1_Text1"));
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        onClose(e);
      }
    });
    centerPanel.setLayout(centerLayout);
    nextPageButton.setText(bundle.getString("jbtnNextPage_Text"));
    nextPageButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        nextPage(e);
      }
    });
    prevPageButton.setText(bundle.getString("jbtnPrevPage_Text"));
    prevPageButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        prevPage(e);
      }
    });
    nextInvoiceButton.setText(bundle.getString("jbtnNextInv_Text"));
    nextInvoiceButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        nextInvoice(e);
      }
    });
    prevInvoiceButton.setText(bundle.getString("jbtnPrevInv_Text"));
    prevInvoiceButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        prevInvoice(e);
      }
    });
    getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    zoomComboBox.setPrototypeDisplayValue("  300 %");
	zoomComboBox.setEditable(false);
	zoomComboBox.setSelectedItem(zoomLabels[3]);
	zoomComboBox.addActionListener(new ActionListener(){
		public void actionPerformed(ActionEvent e) {
			zoomChanged(e);			
		}
	});
	bottomPanel.add(zoomComboBox, null);
    bottomPanel.add(prevInvoiceButton, null);
    bottomPanel.add(prevPageButton, null);
    bottomPanel.add(nextPageButton, null);
    bottomPanel.add(nextInvoiceButton, null);
    bottomPanel.add(closeButton, null);
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    centerPanel.add(scrollPane, BorderLayout.CENTER);
    scrollPane.getViewport().add(pageView, null);
  }


  void onClose(ActionEvent e) {
    this.setVisible(false);
    this.dispose();
  }
  void nextPage(ActionEvent e) {
	  pageView.showPage((pageView.pageIndex+1)%pageView.getPageCount());
	  updateButtons();
  }
  
  void updateButtons(){
	  nextPageButton.setEnabled((pageView.pageIndex+1)%pageView.getPageCount()!=0);
	  prevPageButton.setEnabled(pageView.pageIndex>0);
	  nextInvoiceButton.setEnabled(currentIndex<(pages.size()-1));
	  prevInvoiceButton.setEnabled(currentIndex>0);
	  pageView.revalidate();
	  repaint();
  }
  
  void prevPage(ActionEvent e){
	  pageView.showPage((pageView.pageIndex-1));
	  updateButtons();
  }
  
  void nextInvoice(ActionEvent e){
	  showDocument(currentIndex+1);
	  updateButtons();
  }

  void prevInvoice(ActionEvent e){
	  showDocument(currentIndex-1);
	  updateButtons();
  }
  
  void zoomChanged(ActionEvent e){
	  int index = zoomComboBox.getSelectedIndex();
	  if(index>6||index<0)
		  return;
	  pageView.zoomTo(zoomLevels[index]);
	  
  }
}
