/*
 * Turns a numeric status code, passed as a string, into localized status text and a status icon
 * for display. Both methods parse the code the same way and try a table of exact codes first. They
 * then fall back to a rule on the last two digits, and otherwise return "unknown". The dl flag
 * chooses between the downloaded and the sent wording or icon for many channel codes. All text
 * comes from one bundle shared by the class.
 */
package com.zalrorel.message;

import java.util.ResourceBundle;

import javax.swing.Icon;

public class StatusDisplay {
  /**
   * Loaded once, when the class is initialized, with whatever Message.locale holds at that moment;
   * a later change to Message.locale does not reach this bundle.
   */
  private static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);

  // Return the status text based on the status code and type
  static String getStatusText(String status, boolean dl) {
    int s;

    try {
      // A missing status is treated as 0
      s = status == null ? 0 : Integer.parseInt(status);
      switch (s) {
        case -2: return messages.getString("status_Resent");
        case 2:
        case 20:
          return messages.getString("Processing");
        case 100011:	// Mail - Sent Incomplete
          // For mail codes the dl flag decides whether the text reports the sent result or still
          // shows it as processing.
          return dl ? messages.getString("Sent_Incomplete_Mail") : messages.getString("Processing");
        case 100010:	// Mail - Sent
          return dl ? messages.getString("Sent_Mail") : messages.getString("Processing");
        case 25: return messages.getString("Test_sent_to_receiver");
        case 26: return messages.getString("Status_sent_to_test_gateway");
        case 24: return messages.getString("Sent_back");
        case 27: return messages.getString("status_Sent_back_duplicate");
        case 11: return messages.getString("Sent_incomplete");
        case 10: return messages.getString("Sent");
        case 101010: return dl ? messages.getString("Sent_DM_dl") : messages.getString("Sent_DM");
        case 101011: return dl ? messages.getString("Sent_Incomplete_DM_dl") : messages.getString("Sent_Incomplete_DM");
        case 102010: return dl ? messages.getString("Sent_X400_dl") : messages.getString("Sent_X400");
        case 102011: return dl ? messages.getString("Sent_Incomplete_X400_dl") : messages.getString("Sent_Incomplete_X400");
        // Unlike the other channel codes, the fax codes return the same text whatever dl is.
        case 103010: return messages.getString("Sent_FAX");
        case 103011: return messages.getString("Sent_Incomplete_FAX");
        case 104010: return dl ? messages.getString("Sent_SAP_dl") : messages.getString("Sent_SAP");
        case 104011: return dl ? messages.getString("Sent_Incomplete_SAP_dl") : messages.getString("Sent_Incomplete_SAP");
        case 105010: return dl ? messages.getString("Sent_WebEdi_dl") : messages.getString("Sent_WebEdi");
        case 105011: return dl ? messages.getString("Sent_Incomplete_WebEdi_dl") : messages.getString("Sent_Incomplete_WebEdi");
        case 107010:  // AS2
        case 107011: return dl ? messages.getString("Sent_AS2_dl") : messages.getString("Sent_AS2");
        case -1: return messages.getString("Status_NotReceived");
        case 99: return messages.getString("Split");
        case 29: return messages.getString("status_Document_type_rejected");
      }

      // Special case for 110, 111, 2010, 3110 etc.
      if (s%100 == 10 || s%100 == 11) {
        return dl ? messages.getString("Status_downloaded") : messages.getString("Status_sent");
      }

      return messages.getString("Unknown");
    } catch (Exception ex) {
    }
    return messages.getString("Unknown");
  }

  // Return the status icon
  static Icon getStatusIcon(String status, boolean dl) {
    int s;

    try {
      // A missing status is treated as 0
      s = status == null ? 0 : Integer.parseInt(status);
      switch (s) {
        case 2:     // Processing
        case 20:
        case 25:    // Test sent to receiver
        case 26:    // Test sent to gateway
          return Icons.statusProcessingIcon;
        case 24:  // Sent back
        case 27:  // Sent back duplicate
        case 29:  // Document type rejected
          return Icons.statusSentBackIcon;
        case 10:    // Sent
        // 10 and 11 fall through to the fax case, so they get the downloaded icon whatever dl is.
        case 11:    // Sent incomplete
        case 103010: return Icons.statusDownloadedIcon;  // Sent Fax
        case 103011: return Icons.statusDownloadedIcon;
        case 99:
          return Icons.statusSplitIcon; // Split
        case 100011:	// Mail - Sent incomplete
        case 100010:	// Mail - Sent
        case 101010:    // DM
        case 101011:
        case 102010:    // X.400
        case 102011:
        case 104010:    // SAP
        case 104011:
        case 105010:    // WebEDI
        case 105011:
        case 107010:    // AS2
        case 107011:
          // For the channel codes the icon follows dl, matching the text choice in getStatusText.
          return dl ? Icons.statusDownloadedIcon : Icons.statusProcessingIcon;
      }

      // Special case for 110, 111, 2010, 3110 etc.
      if (s%100 == 10 || s%100 == 11) {
        return dl ? Icons.statusDownloadedIcon : Icons.statusProcessingIcon;
      }

      return Icons.statusUnknownIcon;
    } catch (Exception ex) {
    }
    return Icons.statusUnknownIcon;
  }

}
