/*
 * Runs a login exchange over open object streams and then gives the streams to the archive window.
 * The server sends a flag, and while it is true the user is prompted and the credentials go back
 * as one TextPair, answered by a new flag. A false flag leads to an ArchiveFrame over a
 * RemoteRetriever on the same streams.
 */
package com.zalrorel.message.client;

import com.zalrorel.message.Message;
import com.zalrorel.message.RemoteRetriever;
import com.zalrorel.message.messages.BooleanFlag;
import com.zalrorel.message.messages.TextPair;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class DlgProxy15
{
    static ResourceBundle res = ResourceBundle.getBundle("com.zalrorel.message.client.LtMessageRes");
    ArchiveFrame dlg=null;

    public DlgProxy15()
    {
    }

    public void doit(RemoteArchiveViewer frame,Socket s, ObjectInputStream in,ObjectOutputStream out,String lang,String country)
    {
        Locale locale=new Locale(lang,country);
        Locale.setDefault(locale);
        res=ResourceBundle.getBundle("com.zalrorel.message.client.LtMessageRes",locale);
        // Message.locale is static, so this sets the language for every later Message in the
        // process.
        Message.locale=locale;
        ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes",locale);
        try
        {
            boolean isFirst=true;
            BooleanFlag isAuth=(com.zalrorel.message.messages.BooleanFlag)in.readObject();
            JTextField tUsername=new JTextField();
            JPasswordField tPassword=new JPasswordField();
            Object[] w = new Object[4];
            w[0]=bundle.getString("Username");
            w[1]=tUsername;
            w[2]=bundle.getString("Password");
            w[3]=tPassword;
            while (isAuth.getFlag())
            {
                // The error shows from the second prompt on, after the server has answered a
                // submitted pair with true again.
                if (!isFirst)
                    JOptionPane.showMessageDialog(frame,bundle.getString("Error_incorrect_user"),bundle.getString("Error"),JOptionPane.ERROR_MESSAGE);
                else
                    isFirst=false;
                // Any choice but OK, including closing the dialog, closes the socket and exits
                // with code 0.
                if (JOptionPane.showConfirmDialog(frame,w,bundle.getString("title_Authentication"),JOptionPane.OK_CANCEL_OPTION)!=JOptionPane.OK_OPTION)
                {
                    try
                    {
                        s.close();
                    }
                    catch (Exception e)
                    {
                    }
                    frame.setVisible(false);
                    System.exit(0);
                }
                else
                {
                    // The flush sends the pair before the blocking readObject waits for the
                    // server's answer.
                    out.writeObject(new TextPair(tUsername.getText(),new String(tPassword.getPassword())));
                    out.flush();
                    isAuth=(com.zalrorel.message.messages.BooleanFlag)in.readObject();
                }
            }
            dlg=new ArchiveFrame(res.getString("Archive"));
            dlg.setIconImage(frame.getIconImage());
            // The retriever takes over both streams, so nothing else here reads or writes them.
            dlg.setContent(new RemoteRetriever(in,out));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(frame,res.getString("Connection_rejected"),res.getString("Archive"),JOptionPane.ERROR_MESSAGE);
            // The rethrow reaches the caller's error handling, and the connection frame stays
            // visible.
            throw new RuntimeException(res.getString("Connection_rejected"));
        }
        frame.setVisible(false);
        dlg.setVisible(true);
    }
}
