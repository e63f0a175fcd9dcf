/*
 * Builds an email from an error message or a throwable's stack trace and sends it over SMTP to one
 * administrator address, but only when the given MailSettings enables sending. Both sendError
 * variants print into an in-memory stream and hand the text to sendMessage, which does the
 * filtering. The same text in a row is mailed at most three times, and at most ten mails go out in
 * any rolling 24-hour window. The repeat counter, last text and send-time queue are instance
 * state, so one ErrorMailer must be reused for these limits to hold across calls.
 */
package com.zalrorel.viperclients.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class ErrorMailer {
    
    public ErrorMailer(String subject) {
        this.subject = subject;
    }
    
    private final String subject;
    /**
     * How many consecutive sendMessage calls carried the same text as lastText; it is reset to 1
     * when the text changes.
     */
    private int repeatCount;
    private String lastText;
    
    private static final int MAX_EMAILS_PER_DAY = 10; 
    private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;
    /**
     * Times of mails let through the daily limit, oldest first. It holds at most
     * MAX_EMAILS_PER_DAY entries, because a new one is added only when fewer are present.
     */
    private Deque<Long> sentTimes = new ArrayDeque<>(MAX_EMAILS_PER_DAY);
    
    public void sendError(MailSettings mailSettings, String msg, Throwable ex) {
        if (!mailSettings.isSendToAdmin())
            return;
        // The stack trace goes after the message line. The bytes are turned back into text with
        // the platform default charset, the same one PrintStream used to encode them.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        ps.println(msg);
        ex.printStackTrace(ps);
        ps.flush();
        ps.close();
        sendMessage(mailSettings, new String(baos.toByteArray()));
    }

    public void sendError(MailSettings mailSettings, Throwable ex) {
        if (!mailSettings.isSendToAdmin())
            return;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = new PrintStream(baos);
        ex.printStackTrace(ps);
        ps.flush();
        ps.close();
        sendMessage(mailSettings, new String(baos.toByteArray()));
    }

    public void sendMessage(MailSettings mailSettings, String errorMessage) {
        if (!mailSettings.isSendToAdmin())
            return;
        
        String fullMessage = "The following error occured: \n" + errorMessage;
        
        // Example: the same text arriving four times in a row gives repeatCount 1, 2, 3 and 4. The
        // first two are mailed plain, the third carries the final notice, and the fourth and later
        // calls return here. Any different text in between starts the count again at 1.
        if (errorMessage.equals(lastText)) {
            repeatCount++;
            if (repeatCount == 3) {
                fullMessage += "\n There will be no more notifications on this error";
            } else if (repeatCount > 3) {
                return;
            }
        } else {
            lastText = errorMessage;
            repeatCount = 1;
        }

        
        // send no more than 10 emails in any 24h period
        long currentMillis = System.currentTimeMillis();
        // Drops entries older than one day, so the queue counts only the rolling window. With ten
        // entries and the oldest 25 hours old, one is removed and this mail may go.
        while (!sentTimes.isEmpty() && currentMillis - sentTimes.getFirst() > ONE_DAY_MILLIS) {
            sentTimes.removeFirst();
        }
        if (sentTimes.size() == MAX_EMAILS_PER_DAY) {
            System.err.println("Number of emails per day limit reached. Message suppressed.");
            return;
        }
        // The slot is taken before sending, so a mail that later fails, including one with an
        // invalid address, still counts toward the ten.
        sentTimes.addLast(currentMillis);

        
        System.err.println("Sending mail with error to administrator");
        // This is the JVM-wide system properties object, so the SMTP host set here stays visible
        // to the rest of the process.
        Properties props = System.getProperties();
        props.put("mail.smtp.host", mailSettings.getMailServer());

        Session session = Session.getInstance(props);
        session.setDebug(true);
        Transport transport = null;
        try {
            MimeMessage message = new MimeMessage(session);

            InternetAddress mailAddress = null;
            try {
                mailAddress = new InternetAddress(mailSettings.getMailAddress());
            } catch (AddressException ex) {
                System.err.println("The following error occured when trying to send mail to administrator: inavlid email address " + mailSettings.getMailAddress());
                return;
            }

            // The same address is used as both sender and sole recipient.
            message.setFrom(mailAddress);
            message.setRecipients(Message.RecipientType.TO,
                    new InternetAddress[]{mailAddress});

            message.setSubject(subject, "UTF-8");
            message.setSentDate(new Date());
            message.setText(fullMessage, "UTF-8");

            transport = session.getTransport("smtp");

            transport.connect();

            transport.sendMessage(message, message.getAllRecipients());

        } catch (Exception ex) {
            System.err.println("The following error occured when trying to send mail to administrator:");
            ex.printStackTrace();
        } finally {
            // Closing runs even after a failed send, and an error on close is ignored.
            if (transport != null) {
                try {
                    transport.close();
                } catch (MessagingException e) {
                }
            }
        }
    }
}
