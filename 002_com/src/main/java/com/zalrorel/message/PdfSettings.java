package com.zalrorel.message;

import java.util.Properties;

/**
 * PDF options stored under the keys "usePDF", "pdf2psCommand", "convPDFAtt2PS" and
 * "sendPDFDirectly".
 */
public class PdfSettings
{

	/**
	 * If false, don't use PDF conversion.
	 */
	private boolean usePdf;

	/**
	 * If true, send native format PDF directly instead of converting to PostScript.
	 */
	private boolean sendPdfDirectly;

	/**
	 * If true, convert PDF to Postscript for attachments.
	 */
	private boolean convertPdfAttachments;

	/** Command used to convert PDF to PostScript, may be null. */
	private String pdf2psCommand;

	/**
	 * If false, don't use PDF conversion.
	 */
	public final boolean isUsePdf()
	{
		return usePdf;
	}

	/**
	 * If false, don't use PDF conversion.
	 */
	public final void setUsePdf(boolean usePdf)
	{
		this.usePdf = usePdf;
	}

	/**
	 * If true, send native format PDF directly instead of converting to PostScript.
	 */
	public final boolean isSendPdfDirectly()
	{
		return sendPdfDirectly;
	}

	/**
	 * If true, send native format PDF directly instead of converting to PostScript.
	 */
	public final void setSendPdfDirectly(boolean sendPdfDirectly)
	{
		this.sendPdfDirectly = sendPdfDirectly;
	}

	/**
	 * If true, convert PDF to Postscript for attachments.
	 */
	public final boolean isConvertPdfAttachments()
	{
		return convertPdfAttachments;
	}

	/**
	 * If true, convert PDF to Postscript for attachments.
	 */
	public final void setConvertPdfAttachments(boolean convertPdfAttachments)
	{
		this.convertPdfAttachments = convertPdfAttachments;
	}

	/**
	 * Command used to convert PDF to PostScript, may be null.
	 */
	public final String getPdf2psCommand()
	{
		return pdf2psCommand;
	}

	/**
	 * Command used to convert PDF to PostScript, may be null.
	 */
	public final void setPdf2psCommand(String pdf2psCommand)
	{
		this.pdf2psCommand = pdf2psCommand;
	}

	/**
	 * Fills parameters of PDF Settings to Properties object.
	 * @param props
	 *            the properties to fill.
	 */
	public void savePdfSettings(Properties props)
	{
		props.setProperty("usePDF", Boolean.toString(usePdf));
		// A null command is not written, so a later load leaves pdf2psCommand null again.
		if (pdf2psCommand != null)
		{
			props.setProperty("pdf2psCommand", pdf2psCommand);
		}

		props.setProperty("convPDFAtt2PS", String.valueOf(convertPdfAttachments));
		props.setProperty("sendPDFDirectly", String.valueOf(sendPdfDirectly));
	}

	public void loadPdfSettings(Properties props)
	{
		// usePDF defaults to true when the key is absent. The other flags default to false and the
		// command defaults to null.
		usePdf = Boolean.parseBoolean(props.getProperty("usePDF", "true"));
		pdf2psCommand = props.getProperty("pdf2psCommand");
		convertPdfAttachments = Boolean.parseBoolean(props.getProperty("convPDFAtt2PS"));
		sendPdfDirectly = Boolean.parseBoolean(props.getProperty("sendPDFDirectly"));
	}
}
