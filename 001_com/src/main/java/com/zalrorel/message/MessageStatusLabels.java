/*
 * Turns a message status code, given as a string, into display text or an icon. The dl flag picks
 * the downloaded form for some codes.
 */
package com.zalrorel.message;

import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class MessageStatusLabels {
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

	/**
	 * null is treated as status 0 and a non-numeric string makes parseInt throw; both end up as
	 * Unknown. Codes that are not listed fall to a last-two-digits rule: for example, 106010 % 100
	 * = 10 gives Status_downloaded or Status_sent, while 0 or -90 gives Unknown.
	 */
	static String statusText(String s, boolean dl){
		try {
			int status = (s == null) ? 0 : Integer.parseInt(s);
			switch (status) {
				case -2 : return bundle.getString("status_Resent");
				case -1 : return bundle.getString("Status_NotReceived");
				case 11 : return bundle.getString("Sent_incomplete");
				case 10 : return bundle.getString("Sent");
				case 24 : return bundle.getString("Sent_back");
				case 27 : return bundle.getString("status_Sent_back_duplicate");
				case 29 : return bundle.getString("status_Document_type_rejected");
				case 99  : return bundle.getString("Split");
				case 2 : return bundle.getString("Processing");
				case 20 : return bundle.getString("Processing");
				case 26 : return bundle.getString("Status_sent_to_test_gateway");
				case 25 : return bundle.getString("Test_sent_to_receiver");
				// For these two codes, dl=false shows Processing instead of a "sent" text.
				case 100010 : return dl ? bundle.getString("Sent_Mail") : bundle.getString("Processing");
				case 100011 : return dl ? bundle.getString("Sent_Incomplete_Mail") : bundle.getString("Processing");
				case 101010 : return dl ? bundle.getString("Sent_DM_dl") : bundle.getString("Sent_DM");
				case 101011 : return dl ? bundle.getString("Sent_Incomplete_DM_dl") :bundle.getString("Sent_Incomplete_DM");
				case 102010 : return dl ? bundle.getString("Sent_X400_dl") : bundle.getString("Sent_X400");
				case 102011 : return dl ? bundle.getString("Sent_Incomplete_X400_dl") : bundle.getString("Sent_Incomplete_X400");
				// Codes 103010 and 103011 ignore dl and always give the same text.
				case 103010 : return bundle.getString("Sent_FAX");
				case 103011 : return bundle.getString("Sent_Incomplete_FAX");
				case 104010 : return dl ? bundle.getString("Sent_SAP_dl") : bundle.getString("Sent_SAP");
				case 104011 : return dl ? bundle.getString("Sent_Incomplete_SAP_dl") : bundle.getString("Sent_Incomplete_SAP");
				case 105010 : return dl ? bundle.getString("Sent_WebEdi_dl") : bundle.getString("Sent_WebEdi");
				case 105011 : return dl ? bundle.getString("Sent_Incomplete_WebEdi_dl") : bundle.getString("Sent_Incomplete_WebEdi");
                // Both AS2 codes share one label, including the incomplete one.
                case 107010 :
                case 107011 : return dl ? bundle.getString("Sent_AS2_dl") : bundle.getString("Sent_AS2");
				default : {
					if (status%100 == 10 || status%100 == 11){
						return dl ? bundle.getString("Status_downloaded") : bundle.getString("Status_sent");
					}
				    return bundle.getString("Unknown");
				}
			}
		} catch (Exception e){
			return bundle.getString("Unknown");
		}
	}

	/**
	 * Follows the same parsing and last-two-digits fallback as statusText, so the icon and text
	 * stay aligned for unlisted codes. Resent and not-received codes (-2, -1) are not listed and
	 * get the unknown icon.
	 */
	static Icon statusIcon(String s, boolean dl){
		try {
			int status = (s == null) ? 0 : Integer.parseInt(s);
			switch (status) {
				case 11 :
				case 10 :
				// Code 25 shares the downloaded icon even though its text differs.
				case 25 :
			    case 103010 :
			    case 103011 : return Icons.statusDownloadedIcon;
				case 24 :
                case 27 :
				case 29 : return Icons.statusSentBackIcon;
				case 99 : return Icons.statusSplitIcon;
				case 2 :
				case 20 : 
				case 26 : return Icons.statusProcessingIcon;
				case 100010 :
				case 100011 :
				case 101010 :
				case 101011 :
				case 102010 :
				case 102011 :
				case 104010 :
				case 104011 :
				case 105010 :
				case 105011 :
                case 107010 :
                case 107011 : return dl ? Icons.statusDownloadedIcon : Icons.statusProcessingIcon;
				default : {
					if (status%100 == 10 || status%100 == 11){
						return dl ? Icons.statusDownloadedIcon : Icons.statusProcessingIcon;
					} 
				    return Icons.statusUnknownIcon;
				}
			}
		} catch (Exception e){
			return Icons.statusUnknownIcon;
		}
	}

}
