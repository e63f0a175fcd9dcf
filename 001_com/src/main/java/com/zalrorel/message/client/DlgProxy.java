/*
 * Checks the running Java version before starting DlgProxy15. doit parses java.version. If the
 * runtime is new enough, or the version cannot be parsed, it loads DlgProxy15 by name and forwards
 * the same arguments to it. Otherwise it shows a localized upgrade error, closes the socket and
 * exits. The second overload only shows a localized notice.
 */
package com.zalrorel.message.client;

import java.lang.reflect.Method;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * Checks the running JVM version before loading DlgProxy15 reflectively,
 * so that its classes are only loaded on a runtime that supports them.
 * On an older runtime an error is shown and the application exits.
 */
public class DlgProxy
{
    static ResourceBundle res=ResourceBundle.getBundle("com.zalrorel.message.client.LtMessageRes");
	MainFrame dlg=null;

    public DlgProxy()
    {
    }

    public void doit(RemoteArchiveViewer frame, Socket s, ObjectInputStream in,ObjectOutputStream out,String lang,String country) throws Exception
    {
        String version=System.getProperty("java.version");
        boolean isOk=true;
        if (version!=null && version.length()>0)
        {
            // Only the first two dot-separated tokens count: "1.5.0_22" gives 1 and 5 and is
            // rejected, while "1.8.0_202" and "11.0.2" pass.
            StringTokenizer st=new StringTokenizer(version,".");
            // A single-token version such as "17" makes the second nextToken throw, and the empty
            // catch leaves isOk true.
            try
            {
                int majorVersion=Integer.parseInt(st.nextToken());
                int minVersion=Integer.parseInt(st.nextToken());
                if (majorVersion<=1 && minVersion<6)
                    isOk=false;
            }
            catch (Exception e)
            {
            }
        }
        if (isOk)
        {
            // Loading by name keeps DlgProxy15 from being resolved until the check has passed;
            // anything it throws comes back wrapped by Method.invoke and propagates to the caller.
            Class cl=Class.forName("com.zalrorel.message.client.DlgProxy15",true,getClass().getClassLoader());
            Object o=cl.newInstance();
            Method m=cl.getMethod("doit",new Class[] { RemoteArchiveViewer.class, Socket.class,ObjectInputStream.class,ObjectOutputStream.class,String.class,String.class });
            m.invoke(o,new Object[] { frame, s,in,out,lang,country });
        }
        else
        {
            Locale locale=new Locale(lang,country);
            Locale.setDefault(locale);
            ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes",locale,getClass().getClassLoader());
            JOptionPane.showMessageDialog(frame,bundle.getString("Error_remote_archive_jvm_upgrade"),bundle.getString("Error"),JOptionPane.ERROR_MESSAGE);
            try
            {
                s.close();
            }
            catch (Exception e)
            {
            }
            // The socket is closed first, ignoring any failure, and exit code 1 marks the
            // unsupported runtime.
            System.exit(1);
        }
    }

    /**
     * Needs no socket and leaves the streams alone: it reloads res for the locale, shows the
     * Remote_updated text and prints any failure instead of throwing.
     */
    public void doit(RemoteArchiveViewer frame,ObjectInputStream in,ObjectOutputStream out,String lang,String country)
    {
        try
        {
            Locale locale=new Locale(lang,country);
            Locale.setDefault(locale);
            res=ResourceBundle.getBundle("com.zalrorel.message.client.LtMessageRes",locale);
            JOptionPane.showMessageDialog(frame,ResourceBundle.getBundle("com.zalrorel.message.MessageRes",locale).getString("Remote_updated"),res.getString("Archive"),JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
