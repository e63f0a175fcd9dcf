package com.zalrorel.message;

import com.util.codec.Base64Codec;
import com.zalrorel.viperclients.common.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Sends files and requests for one channel to that channel's server over HTTP, either directly or
 * through a configured proxy, and falls back to the channel's backup URL when a request to the
 * primary URL fails.
 */
public class MessageUploader
{
	static ResourceBundle messages=ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
    private final boolean chunked;
    private final boolean proxied;
    private AbstractClient client;
    private final String senderId;
    private final String channelName;


    /**
     * The channel's properties supply "url" and an optional "backupUrl". With no "backupUrl" every
     * request has only one attempt.
     */
    public MessageUploader(GatewayConfig config, String senderId, String channelName)
    {
        this.channelName = channelName;
        chunked=config.splitFiles;
        this.senderId=senderId;

        Properties props=config.get(channelName);
        proxied=config.useProxy;
        String url=props.getProperty("url");
        String  backupUrl=props.getProperty("backupUrl");
        if (config.useProxy)
        {
           client=new ProxiedHttpClient(config.proxyAddr, config.proxyPort, config.proxyAuth, config.proxyUser, config.proxyPass, url, backupUrl);
        }
        else
        {
           client=new DirectHttpClient(url, backupUrl);
        }

        client.setConnectTimeout(config.timeoutSettings.getConnectTimeout());
        client.setReadTimeout(config.timeoutSettings.getReadTimeout());

    }

    public InputStream exchangeKeys(byte[] key) throws Exception
    {
        return client.exchangeKeys(key);
    }

    public void uploadFile(File file, String destFilename) throws Exception
    {
        FileInputStream fin=null;
        try
        {
	        fin=new FileInputStream(file);
	        // The file's length decides whether the upload is split into parts.
	        uploadStream(fin, file.length(), destFilename);
	    }
        finally
        {
            if (fin!=null)
            try
            {
                fin.close();
            } catch (Exception ignored)
            {
            }
        }
    }

    public void uploadBytes(byte[] buf, String destFilename) throws Exception
    {
       ByteArrayInputStream is=new ByteArrayInputStream(buf);
       uploadStream(is, buf.length, destFilename);
       is.close();
    }


    /**
     * A part's length is at most 102400, so each recursive call takes the single-request branch.
     * Example: 250000 bytes through a proxy with chunking on are sent as name.0 (102400), name.1
     * (102400) and name.2 (45200). Each part holds the bytes of one read.
     */
    private void uploadStream(InputStream is, long length, String destFilename) throws Exception
    {
        System.err.println("Upload "+destFilename);
        // through a proxy, large uploads are sent as numbered 100 KB parts
        if(length>102400 && proxied && chunked)
        {
            int loadLength;
            int file_index=0;

            byte[] buf=new byte[102400];

            while ((loadLength=is.read(buf))>0)
            {
                InputStream inn=null;
                if (loadLength<102400)
                {
                   // A short read is copied into an exact-size array because the upload reads the
                   // stream to its end. Wrapping the whole buffer would also send the stale bytes
                   // after loadLength.
                   byte[] buf2=new byte[loadLength];
                   System.arraycopy(buf, 0, buf2, 0, loadLength);
                   inn=new ByteArrayInputStream(buf2);
                }
                else
                {
                   // buf is overwritten by the next read, so this part must be fully sent before
                   // the loop continues. The recursive call returns only after sending it.
                   inn=new ByteArrayInputStream   (buf);
                }
                uploadStream(inn, loadLength, destFilename+"."+(file_index++));
                inn.close();
            }
        }
        else
        {
            client.upload(is, length, destFilename);
            System.err.println("Upload completed");
        }
    }

    public void reset()
    {
        client.reset();
    }

    public void sendArchiveRequest(byte[] buff) throws Exception
    {
        client.sendArchiveRequest(buff);
    }

    public byte[] retrieveArchiveStatus() throws Exception
    {
        return client.retrieveArchiveStatus();
    }

    public byte[] getVersion(String cmd) throws Exception
    {
        return client.getVersion(cmd);
    }

    /**
     * Timeouts are applied to each connection as it is opened, so they must be set before the
     * first request.
     */
    private abstract class AbstractClient
    {
        protected int connectTimeout;
        protected int readTimeout;

        void setConnectTimeout(int connectTimeout)
        {
            this.connectTimeout = connectTimeout;
        }

        void setReadTimeout(int readTimeout)
        {
            this.readTimeout = readTimeout;
        }

        abstract void upload(InputStream is, long length, String destFilename) throws Exception;
        abstract InputStream exchangeKeys(byte[] key) throws Exception;
        /**
         * Neither client overrides this, so reset has no effect.
         */
        void reset()
        {
        }
        abstract void sendArchiveRequest(byte[] buff) throws Exception;
        abstract byte[] retrieveArchiveStatus() throws Exception;
        abstract byte[] getVersion(String cmd) throws Exception;
    }

    private class DirectHttpClient extends AbstractClient
    {
        private final String primaryUrl;
        private final String backupUrl;

        @Override
        byte[] getVersion(String cmd) throws Exception
        {
            System.err.println("Get version: "+cmd);
            byte[] versione;

            clearProxy();
            String scmd="";
            if (cmd!=null) scmd="&File="+cmd;

            URLConnection conn=openConnection(new URL(new URL(primaryUrl), "viper?Command=GetVersion&Software=Message"+scmd));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.getOutputStream().write((System.currentTimeMillis()+"").getBytes());
            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            conn.connect();
            versione=IoUtils.readAll(conn.getInputStream(), true);

            return versione;
        }

        DirectHttpClient(String primaryUrl, String backupUrl)
        {
            this.primaryUrl = primaryUrl;
            this.backupUrl = backupUrl;
        }

        /**
         * The backup URL is tried once, after any failure on the primary. If that also fails, its
         * exception is thrown and the primary's is only printed.
         */
        @Override
        InputStream exchangeKeys(byte[] key) throws Exception
        {
           try
           {
               System.err.println("exchangeCertificates->trying with url: "+primaryUrl);
               return sendKeyExchange(key, primaryUrl);
           } catch (Exception e)
           {
               //if there is no back-up url let it fail
               if (backupUrl==null)
                   throw e;
               //now try back up url
               e.printStackTrace();
               System.err.println("exchangeCertificates->trying with url: "+backupUrl);
               return sendKeyExchange(key, backupUrl);
           }
        }

        /**
         * The key is sent Base64-encoded and the response is decoded as it is read. The caller
         * must close the returned stream.
         */
        private InputStream sendKeyExchange(byte[] key, String url) throws Exception
        {
            System.err.println("KeyExchange http");


            clearProxy();

            URLConnection conn=openConnection(new URL(new URL(url),"viper?Command=KeyExchange&SenderID="+senderId));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.getOutputStream().write(Base64Codec.encode(key).getBytes());
            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            conn.connect();
            InputStream in=conn.getInputStream();
            Base64Codec.DecodingInputStream din=new Base64Codec.DecodingInputStream(in);
            BufferedInputStream bin=new BufferedInputStream(din);

            System.err.println("KeyExchange: "+channelName+":http done");

           return bin;
        }

        @Override
        void upload(InputStream is, long length, String destFilename) throws Exception
        {
            if (backupUrl!=null)
            {
                if (!is.markSupported())
                    is=new BufferedInputStream(is);
                is.mark(Integer.MAX_VALUE);
            }
            try
            {
                System.err.println("upload->trying with url: "+primaryUrl);
                uploadTo(is, length, destFilename, primaryUrl);
            } catch (Exception e)
            {
                //if there is no back-up url let it fail
                if (backupUrl==null)
                    throw e;
                //now try back up url
                e.printStackTrace();
                System.err.println("upload->trying with url: "+backupUrl);
                is.reset();
                uploadTo(is, length, destFilename, backupUrl);
            }
        }

        /**
         * First phase: the Authenticate response is decrypted into a secret. Second phase: that
         * secret goes into the Upload request URL.
         */
        private void uploadTo(InputStream is, long length, String destFilename, String url) throws Exception
        {
            clearProxy();

            URLConnection conn;


            String authentication_phase_result=null;


            System.err.println("Phase1:authentication");

            conn=openConnection(new URL(new URL(url),"viper?Command=Authenticate&SenderID="+senderId));
            conn.setDoOutput(true);
            conn.setDoInput(true);


            conn.getOutputStream().write((destFilename+"\n").getBytes());
            conn.getOutputStream().write((System.currentTimeMillis()+"").getBytes());


            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            conn.connect();

            InputStream in=null;

            try
            {
               in=new Base64Codec.DecodingInputStream(conn.getInputStream());
               byte[] readbuff=new byte[128];
               // Reads until the 128-byte buffer is full or the stream ends, then decrypts it.
               in.readNBytes(readbuff, 0, readbuff.length);

               byte[] ufss;
               try
               {
                    ufss=Message.getInstance().rsaDecrypt(readbuff);
               }
               catch(Exception e)
               {
                   e.printStackTrace();
                   throw new Exception(messages.getString("Authentication_failure")+": "+e.getMessage());
               }

               // Decoded with the platform default charset.
               authentication_phase_result=new String(ufss);
            }
            finally
            {
               if (in!=null)
               try
               {
                   in.close();
               } catch (Exception ignored)
               {
               }
            }
            System.err.println("Phase2:upload");
            conn=openConnection(new URL(new URL(url),"viper?Command=Upload&SenderID="+senderId+"&Secret="+authentication_phase_result));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // The file data is Base64-encoded while it is written. Closing the encoder writes the
            // padding and closes the request stream, so all encoded output reaches the body.
            Base64Codec.EncodingOutputStream dout=new Base64Codec.EncodingOutputStream(conn.getOutputStream());
            byte[] buff=new byte[102400];
            int loadLength;

            // The body size follows the stream's end; the length argument is not used here.
            while( (loadLength=is.read(buff)) > 0)
            {
                dout.write(buff, 0, loadLength);
            }
            dout.close();
            conn.connect();

            InputStream uin=null;
            try
            {
                uin=conn.getInputStream();
                // HttpURLConnection.getInputStream throws for 4xx and 5xx statuses, so the check
                // below only catches other codes, such as 204 or 3xx.
                uin.read();

				// Only http and https URLs give an HttpURLConnection; any other scheme fails this
				// cast.
				HttpURLConnection httpconn=(HttpURLConnection)conn;
                int respCode=httpconn.getResponseCode();
                if (respCode!=HttpURLConnection.HTTP_OK &&
                    respCode!=HttpURLConnection.HTTP_ACCEPTED &&
                    respCode!=HttpURLConnection.HTTP_CREATED)
                {
                    throw new Exception(messages.getString("bad_http")+": "+httpconn.getResponseCode()+" "+httpconn.getResponseMessage());
                }
            }
            finally
            {
                if (uin!=null)
                try
                {
                    uin.close();
                } catch (Exception ignored)
                {
                }
            }
        }

        /**
         * These are JVM-wide system properties, so this affects every HTTP connection in the
         * process. Every request path calls this first, so settings left by a proxied client do
         * not carry over. Only the http.* keys are touched; https URLs read https.proxyHost
         * instead.
         */
        protected void clearProxy()
        {
            System.err.println("No proxy");
            Properties props = System.getProperties();
            props.remove("http.proxyHost");
            props.remove("http.proxyPort");
        }

        protected URLConnection openConnection(URL url) throws IOException
        {
            URLConnection result = url.openConnection();
            result.setConnectTimeout(connectTimeout);
            result.setReadTimeout(readTimeout);
            result.setUseCaches(false);
            result.setRequestProperty("Cache-Control", "no-cache");
            result.setRequestProperty("Pragma", "no-cache");
            return result;
        }

        @Override
        void sendArchiveRequest(byte[] buff) throws Exception
        {
            try
            {
                System.err.println("sendArchiveRequests->trying with url: "+primaryUrl);
                sendArchiveRequestTo(buff, primaryUrl);
            } catch (Exception e)
            {
                //if there is no back-up url let it fail
                if (backupUrl==null)
                    throw e;
                //now try back up url
                e.printStackTrace();
                System.err.println("sendArchiveRequests->trying with url: "+backupUrl);
                sendArchiveRequestTo(buff, backupUrl);
            }
        }

        /**
         * The request bytes are sent as they are, without Base64. Only one response byte is read,
         * and the status is not checked beyond what getInputStream throws.
         */
        private void sendArchiveRequestTo(byte[] buff, String url) throws Exception
        {
            clearProxy();

            URLConnection conn=openConnection(new URL(new URL(url),"viper?Command=StatusRequest&SenderID="+senderId));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.getOutputStream().write(buff);
            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            conn.connect();
            InputStream uin=null;
            try
            {
                uin=conn.getInputStream();
                uin.read();
            }
            finally
            {
                if (uin!=null)
                try
                {
                    uin.close();
                } catch (Exception ignored)
                {
                }
            }
        }

        @Override
        byte[] retrieveArchiveStatus() throws Exception
        {
           try
           {
               System.err.println("retrieveArchiveStatus->trying with url: "+primaryUrl);
               return retrieveArchiveStatusFrom(primaryUrl);
           } catch (Exception e)
           {
                //if there is no back-up url let it fail
                if (backupUrl==null)
                    throw e;
                //now try back up url
                e.printStackTrace();
                System.err.println("retrieveArchiveStatus->trying with url: "+backupUrl);
                return retrieveArchiveStatusFrom(backupUrl);
            }
        }

        private byte[] retrieveArchiveStatusFrom(String url) throws Exception
        {
            byte[] buff;
            clearProxy();

            URLConnection conn=openConnection(new URL(new URL(url),"viper?Command=StatusRetrieve&SenderID="+senderId));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.getOutputStream().write(("senderRetrieve"+System.currentTimeMillis()).getBytes());
            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            conn.connect();

           buff=IoUtils.readAll(conn.getInputStream(), true);
           return buff;
        }

    }


    /**
     * Here clearProxy sets the JVM-wide proxy properties instead of removing them, so every
     * request of this client goes through the proxy.
     */
    private class ProxiedHttpClient extends DirectHttpClient
    {
        private final String proxyHost;
        private final int proxyPort;
        private final boolean proxyAuthEnabled;
        private final String proxyUser;
        private final String proxyPassword;

        ProxiedHttpClient(String proxyHost, int proxyPort, boolean proxyAuth, String proxyUser, String proxyPassword, String primaryUrl, String backupUrl)
        {
            super(primaryUrl, backupUrl);
            this.proxyAuthEnabled = proxyAuth;
            this.proxyHost = proxyHost;
            this.proxyPort=proxyPort;
            this.proxyUser = proxyUser;
            this.proxyPassword = proxyPassword;
        }

        @Override
        protected void clearProxy()
        {
            System.err.println("Proxy enabled");
            System.setProperty("http.proxyHost", proxyHost);
            System.setProperty("http.proxyPort", proxyPort+"");
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException
        {
            URLConnection proxyURLConnection = super.openConnection(url);

            if( proxyAuthEnabled )
            {
                System.err.println("Proxy Auth");
                // Basic scheme: user "a" and password "b" give "a:b", which encodes to "YTpi". The
                // bytes come from the platform default charset. The header is added to each
                // connection.
                String encodePassword = Base64Codec.encode((proxyUser+":"+proxyPassword).getBytes());
                proxyURLConnection.setRequestProperty("Proxy-Authorization", "Basic " + encodePassword );
            }

            return proxyURLConnection;

        }
    }

}
