/*
 * An attachments dialog that previews content as text in a wrapping JTextArea, with an empty panel
 * as its footer.
 */
package com.zalrorel.message;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class TextAttachmentsDialog extends AttachmentsDialog 
{
	/**
	 * Assigned during the base constructor through createPreviewComponent, so it is already set
	 * when this constructor's body runs.
	 */
	private JTextArea textArea;
	
	TextAttachmentsDialog(JFrame parent)
	{
		super(parent);
		//set it to wrap the text
		textArea.setLineWrap(true);
	}
	
	/**
	 * @see com.zalrorel.message.AttachmentsDialog#createPreviewComponent()
	 */
	@Override
	protected JComponent createPreviewComponent() {
		textArea = new JTextArea();
		return textArea;
	}
	
	/**
	 * @see com.zalrorel.message.AttachmentsDialog#createFooterComponent()
	 */
	@Override
	protected JComponent createFooterComponent() 
	{
		return new JPanel();
	}

	/**
	 * @see com.zalrorel.message.AttachmentsDialog#setPreviewContent(byte[])
	 */
	@Override
	protected void setPreviewContent(byte[] content) 
	{
		// The bytes are decoded with the platform default charset.
		textArea.setText(new String(content));
	}
}
