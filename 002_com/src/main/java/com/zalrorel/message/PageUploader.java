/*
 * Sends documents and control requests for one sender to an HTTP gateway, either directly or
 * through an HTTP proxy. The constructor picks an HttpTransport or a ProxyTransport, and every
 * public call is forwarded to it. The transport posts to a "viper" command URL resolved against
 * the gateway URL. An upload takes two requests: an Authenticate call whose encrypted reply is
 * RSA-decrypted into a secret, then an Upload call that carries the base64-encoded data with that
 * secret. Before each connection the proxy choice is written into or removed from JVM-wide system
 * properties, so it changes process-wide state.
 */
package com.zalrorel.message;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.util.codec.Base64Codec;
import com.zalrorel.viperclients.common.util.IoUtils;

import lombok.SneakyThrows;

public class PageUploader {
	/**
	 * Loaded once at class initialisation with Message.locale; the error texts thrown during
	 * upload come from it.
	 */
	static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", Message.locale);
	/**
	 * Takes effect only when useProxy is also true; see uploadStream.
	 */
	private final boolean chunkedUpload;

	private final boolean useProxy;
	private Transport transport;
	private final String senderId;
	private final String configKey;
	private final boolean appendLe;
	private static Logger log = LoggerFactory.getLogger(PageUploader.class);

	public PageUploader(AppConfig config, String senderId, String configKey) {
		this(config, senderId, configKey, false);
	}

	/**
	 * The gateway URL comes from the password field of the credentials for configKey. A failed
	 * transport call is retried once on the credentials' backup URL, or rethrown when there is
	 * none. The timeouts are stored here and applied to each new connection.
	 */
	public PageUploader(AppConfig config, String senderId, String configKey, boolean appendLe) {
		this.configKey = configKey;
		this.appendLe = appendLe;

		ProxySettings proxySettings = config.getProxy();
		chunkedUpload = proxySettings.isSplitFiles();
		this.senderId = senderId;

		// The lookup has to find an entry, because the following lines dereference the credentials
		// without a check.
		Credentials credentials = config.getGateways().get(configKey);
		useProxy = proxySettings.isUseProxy();
		String fallbackGateway = credentials.getPassword();
		if(useProxy) {
			transport = new ProxyTransport(proxySettings.getProxyAddress(), proxySettings.getProxyPort(), proxySettings.isProxyAuth(), proxySettings.getProxyUser(), proxySettings.getProxyPass(), fallbackGateway, credentials.getBackupUrl());
		} else {
			transport = new HttpTransport(fallbackGateway, credentials.getBackupUrl());
		}

		transport.setConnectTimeout(config.getTimeoutSettings().getConnectTimeout());
		transport.setReadTimeout(config.getTimeoutSettings().getReadTimeout());
	}

	/**
	 * sends the key exchange request
	 * @param toServer the data sent to the server
	 * @return the decoded server response
	 */
	public InputStream exchangeCertificates(byte[] toServer) {
		return transport.exchangeCertificates(toServer);
	}

	/**
	 * uploads a file
	 * @param file the file to be uploaded
	 * @param accountId the account id
	 * @throws FileNotFoundException
	 */
	public void upload(File file, String accountId) throws FileNotFoundException {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(file);
			// file.length() decides whether chunking applies. A missing file throws
			// FileNotFoundException before any request, and a failure while closing the file is
			// ignored.
			uploadStream(fis, file.length(), accountId);
		} finally {
			if(fis != null)
				try {fis.close();} catch(Exception e) {}
		}
	}

	/**
	 * uploads a document
	 * @param ba the document data in byte array format
	 * @param accountId the account id
	 * @throws IOException
	 */
	public void upload(byte[] ba, String accountId) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(ba);
		uploadStream(bais, ba.length, accountId);
		bais.close();
	}

	/**
	 * Used by all upload methods to upload a stream.
	 * When a proxy is used and file splitting is enabled, data larger than 100 KB is uploaded in separate chunks.
	 * @param is input stream to be uploaded
	 * @param length length of the data
	 * @param accountId account id
	 */
	@SneakyThrows
	private void uploadStream(InputStream is, long length, String accountId) {
		log.info("Upload {}", accountId);
		// The threshold is strict, so exactly 102400 bytes goes up in one piece. Example: 250000
		// bytes via proxy with splitting, where every read fills the buffer, become parts
		// accountId.0 (102400), accountId.1 (102400) and accountId.2 (45200). Each part is
		// authenticated and uploaded separately, and since no part exceeds 102400 the recursive
		// call never splits again.
		if(length > 102400 && useProxy /* client uses proxy for internet connection*/ && chunkedUpload) {
			byte[] buffer = new byte[102400];
			int len;
			int incr = 0;
			while ((len = is.read(buffer)) > 0) {
				ByteArrayInputStream bais = null;
				// A short read is copied so the part carries exactly len bytes. A full read wraps
				// the buffer itself, which works because that part is uploaded before the next
				// read overwrites it.
				if(len < 102400) {
					byte[] buffer_ = new byte[len];
					System.arraycopy(buffer, 0, buffer_, 0, len);
					bais = new ByteArrayInputStream(buffer_);
				} else {
					bais = new ByteArrayInputStream(buffer);
				}
				// The post-increment numbers parts from 0 in the order they are read.
				uploadStream(bais, len, accountId + "." + (incr++));
				bais.close();
			}
		} else {
			// Without splitting, the whole stream goes up under the unchanged accountId.
			transport.uploadStream(is, length, accountId);
			log.info("Upload completed");
		}
	}

	public void reset() {
		transport.reset();
	}

	public void sendArchiveRequest(byte[] data) {
		transport.sendArchiveRequest(data);

	}

	public byte[] retrieveArchiveStatus() {
		return transport.retrieveArchiveStatus();
	}

	/**
	 * Holds the per-connection timeouts that the constructor sets; each command is implemented by
	 * a subclass.
	 */
	private abstract class Transport {
		protected int connectTimeout;
		protected int readTimeout;

		void setConnectTimeout(int t) {
			connectTimeout = t;
		}

		void setReadTimeout(int t) {
			readTimeout = t;
		}
		abstract void uploadStream(InputStream is, long length, String accountId);
		abstract InputStream exchangeCertificates(byte[] data);
		/**
		 * The default does nothing, and neither HttpTransport nor ProxyTransport overrides it, so
		 * PageUploader.reset has no effect with either.
		 */
		void reset() {
			;
		}
		abstract void sendArchiveRequest(byte[] data);
		abstract byte[] retrieveArchiveStatus();
	}

	private class HttpTransport extends Transport {
		private final String primaryUrl;
		private final String backupUrl;

		HttpTransport(String primaryUrl, String backupUrl) {
			this.primaryUrl = primaryUrl;
			this.backupUrl = backupUrl;
		}

		@Override
		InputStream exchangeCertificates(byte[] data) {
			InputStream ret;
			try {
					log.info("exchangeCertificates->trying with url '{}'", primaryUrl);
					ret = requestKeyExchange(data, primaryUrl);
			} catch(Exception e) {
				// Only a thrown exception moves to the backup. If the backup attempt also throws,
				// that exception propagates and the primary's is only logged.
				if(backupUrl != null) {
					log.error("Exception", e);
					log.info("exchangeCertificates->trying with backup url '{}'", backupUrl);
					ret = requestKeyExchange(data, backupUrl);
				} else {
					throw e;
				}
			}
			return ret;
		}

		/**
		 * sends the key exchange request to the given url
		 * @param toServer the data sent to the server
		 * @param url the gateway url
		 * @return the decoded server response
		 */
		@SneakyThrows
		private InputStream requestKeyExchange(byte[] toServer, String url) {
			log.info("KeyExchange http");
			configureProxy();
			// The relative command is resolved by standard URL rules: a base path ending in
			// "/app/" gives "/app/viper?...", while "/app" replaces the last segment and gives
			// "/viper?...".
			URLConnection http = openConfiguredConnection(new URL(new URL(url), "viper?Command=KeyExchange&SenderID=" + senderId));
			http.setDoOutput(true);
			http.setDoInput(true);
			// convert the string to a base64 string, then back to bytes
			http.getOutputStream().write(Base64Codec.encode(toServer).getBytes());
			http.getOutputStream().flush();
			http.getOutputStream().close();

			// now get the response
			http.connect();
			InputStream raw = http.getInputStream();
			// The caller owns this stream; the reply is base64-decoded as it is read, not here,
			// and the connection's input stays open until the caller closes it.
			InputStream is = new BufferedInputStream(new Base64Codec.DecodingInputStream(raw));
			log.info("KeyExchange with {} done", configKey);
			return is;
		}

		private URL buildAuthenticateUrl(String url) throws MalformedURLException {
			StringBuilder authenticateUrl = new StringBuilder("viper?Command=Authenticate&SenderID=");
			authenticateUrl.append(senderId);
			// Example: with senderId "S1" and appendLe set, the relative URL is
			// "viper?Command=Authenticate&SenderID=S1&le=1".
			if(appendLe) {
				authenticateUrl.append("&le=1");
			}
			return new URL(new URL(url), authenticateUrl.toString());
		}

		@Override
		@SneakyThrows
		void uploadStream(InputStream is, long length, String accountId) {
			// The stream is marked only when a retry is possible, so the backup attempt can replay
			// it from the start instead of sending whatever the failed attempt left unread.
			if(backupUrl != null) {
				if(!is.markSupported()) {
					is = new BufferedInputStream(is);
				}
				// With a limit of Integer.MAX_VALUE the BufferedInputStream keeps every byte it
				// reads, so the whole upload may be held in memory until the call ends.
				is.mark(Integer.MAX_VALUE);
			}
			try {
				log.info("upload->trying with url: '{}'", primaryUrl);
				uploadWithAuth(is, length, accountId, primaryUrl);
			} catch(Exception e) {
				if(backupUrl != null) {
					log.error("Exception", e);
					log.info("upload->trying with backup url: '{}'", backupUrl);
					// Rewinds to the mark so the backup gateway receives the complete data.
					is.reset();
					uploadWithAuth(is, length, accountId, backupUrl);
				} else {
					throw e;
				}
			}
		}

		/**
		 * Runs one upload against a single gateway URL. Phase 1 posts the account id and time to
		 * Authenticate and decrypts the reply into a password. Phase 2 posts the data to Upload
		 * with that password as the Secret parameter. Any failure is thrown so that uploadStream
		 * can try the backup.
		 */
		@SneakyThrows
		private void uploadWithAuth(InputStream is, long length, String accountId, String url) {
			configureProxy();
			log.info("Phase1:authentication");
			URLConnection http = openConfiguredConnection(buildAuthenticateUrl(url));
			http.setDoOutput(true);
			http.setDoInput(true);
			// send the account name and the current time
			http.getOutputStream().write((accountId + "\n").getBytes());
			http.getOutputStream().write(("" + System.currentTimeMillis()).getBytes());
			http.getOutputStream().flush();
			http.getOutputStream().close();
			http.connect();

			InputStream authStream = null;
			String password = null;

			try {
				// get encrypted password
				authStream = new Base64Codec.DecodingInputStream(http.getInputStream());
				byte[] bytes = new byte[128];
				// readNBytes blocks until 128 decoded bytes arrive or the stream ends, so the RSA
				// input is at most 128 bytes.
				authStream.readNBytes(bytes, 0, bytes.length);
				// decrypt the password
				try {
					password = new String(Message.getInstance().rsaDecrypt(bytes));
				} catch(Exception e) {
					log.error("Authenticating", e);
					// The decrypt failure is logged with its stack trace and replaced by a
					// localized message that keeps only the cause's message text.
					throw new Exception(messages.getString("Authentication_failure") + ": " + e.getMessage());
				}
			} finally {
				if(authStream != null)
					try {
						authStream.close();
					} catch(Exception e) {}
			}

			log.info("Phase2:upload");
			URLConnection conn = openConfiguredConnection(new URL(new URL(url),
					"viper?Command=Upload&SenderID=" + senderId + "&Secret=" + password));

			conn.setDoOutput(true);
			conn.setDoInput(true);
			Base64Codec.EncodingOutputStream os = new Base64Codec.EncodingOutputStream(conn.getOutputStream());
			byte[] buf = new byte[1024 * 100];
			int len;
			// The data is read in 100 KB blocks and base64-encoded as it is written, so the
			// request body is larger than length.
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}

			os.close();
			// Read the response code
			conn.connect();
			InputStream isResponse = null;
			try {
				isResponse = conn.getInputStream();
				// Reading one byte forces the response. HttpURLConnection.getInputStream already
				// throws for status 400 and above, so the check below rejects the other codes
				// outside 200, 201 and 202, such as 204.
				isResponse.read();

				// The cast requires the gateway URL to use http or https.
				HttpURLConnection httpconn = (HttpURLConnection) conn;
				int h = httpconn.getResponseCode();
				if((h != 200 /* OK */) && (h != 202 /* Accepted */) && (h != 201 /* Created */)) {
					throw new Exception(messages.getString("bad_http") + ": " + httpconn.getResponseCode() + " " +httpconn.getResponseMessage());
				}
			} finally {
				if(isResponse != null)
					try { isResponse.close(); } catch(Exception e) { }
			}
		}

		protected void configureProxy() {
			log.info("No proxy");
			//reset the proxy settings in case it was set in prev step
			Properties prop = System.getProperties();
			// Only the http.* properties are touched; https.proxyHost and https.proxyPort stay as
			// they are.
			prop.remove("http.proxyHost");
			prop.remove("http.proxyPort");
		}

		@SneakyThrows
		protected URLConnection openConfiguredConnection(URL url) {
			URLConnection http = url.openConnection();
			// The timeouts come from the Transport fields on every call; a value of 0 means no
			// timeout for URLConnection.
			http.setConnectTimeout(connectTimeout);
			http.setReadTimeout(readTimeout);

			// disable caching
			http.setUseCaches(false);
			http.setRequestProperty("Cache-Control", "no-cache");
			http.setRequestProperty("Pragma", "no-cache");
			return http;
		}

		@Override
		void sendArchiveRequest(byte[] data) {
			try {
				log.info("sendArchiveRequests->trying with url: '{}'", primaryUrl);
				sendArchiveRequestTo(data, primaryUrl);
			} catch(Exception e) {
				if(backupUrl != null) {
					log.error("Exception", e);
					log.info("sendArchiveRequests->trying with backup url: '{}'", backupUrl);
					sendArchiveRequestTo(data, backupUrl);
				} else {
					throw e;
				}
			}
		}

		@SneakyThrows
		private void sendArchiveRequestTo(byte[] data, String url) {
			configureProxy();
			URLConnection http = openConfiguredConnection(new URL(new URL(url), "viper?Command=StatusRequest&SenderID=" + senderId));
			http.setDoOutput(true);
			http.setDoInput(true);
			// Unlike the key exchange, the status request body is sent raw, without base64
			// encoding.
			http.getOutputStream().write(data);
			http.getOutputStream().flush();
			http.getOutputStream().close();
			// now get the response
			http.connect();

			InputStream is = null;
			try {
				is = http.getInputStream();
				// not used
				is.read();
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch(Exception e) {;}
				}
			}

		}

		@Override
		byte[] retrieveArchiveStatus() {
			byte[] ret;
			try {
				log.info("retrieveArchiveStatus->trying with url: '{}'", primaryUrl);
				ret = retrieveArchiveStatusFrom(primaryUrl);
			} catch(Exception e) {
				if(backupUrl != null) {
					log.error("Exception", e);
					log.info("retrieveArchiveStatus->trying with backup url: {}", backupUrl);
					ret = retrieveArchiveStatusFrom(backupUrl);
				} else {
					throw e;
				}
			}
			return ret;
		}

		@SneakyThrows
		private byte[] retrieveArchiveStatusFrom(String url) {
			configureProxy();
			URLConnection http = openConfiguredConnection(new URL(new URL(url), "viper?Command=StatusRetrieve&SenderID=" + senderId));
			http.setDoOutput(true);
			http.setDoInput(true);
			// The body is "senderRetrieve" followed by the current time in milliseconds; the reply
			// is returned as raw bytes, with no base64 decoding.
			http.getOutputStream().write(("senderRetrieve" + System.currentTimeMillis()).getBytes());
			http.getOutputStream().flush();
			http.getOutputStream().close();
			http.connect();
			// now get the response

			return IoUtils.readAll(http.getInputStream(), true);
		}

	}

	/**
	 * Sends the same commands as HttpTransport and changes only the proxy properties and the
	 * authorization header.
	 */
	private class ProxyTransport extends HttpTransport {
		private final String proxyHost;
		private final int proxyPort;
		private final boolean proxyAuth;
		private final String proxyUser;
		private final String proxyPassword;

		ProxyTransport(String proxyHost, int proxyPort, boolean proxyAuth, String proxyUser, String proxyPassword, String primaryUrl, String backupUrl) {
			super(primaryUrl, backupUrl);
			this.proxyAuth = proxyAuth;
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
			this.proxyUser = proxyUser;
			this.proxyPassword = proxyPassword;
		}

		@Override
		protected void configureProxy() {
			log.info("Proxy enabled");
			// Sets the proxy JVM-wide; it stays set until a later HttpTransport call removes it.
			System.setProperty("http.proxyHost", proxyHost);
			System.setProperty("http.proxyPort", "" + proxyPort);
		}

		@Override
		protected URLConnection openConfiguredConnection(URL url) {
			URLConnection conn = super.openConfiguredConnection(url);
			if(proxyAuth) {
				log.info("Proxy Auth");
				// Builds an HTTP Basic credential: the base64 text of "user:password", for example
				// user "u" and password "p" encode "u:p".
				String authString = Base64Codec.encode((proxyUser + ":" + proxyPassword).getBytes());
				conn.setRequestProperty("Proxy-Authorization", "Basic " + authString);
			}

			return conn;

		}
	}
}
