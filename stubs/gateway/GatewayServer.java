// Stand-in for the gateway server, for local runs and tests. Not part of the program: it answers
// the requests PageUploader sends (KeyExchange, Authenticate, Upload, StatusRequest, StatusRetrieve).
package gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Usage: GatewayServer &lt;port&gt; &lt;folder&gt;. Listens on 127.0.0.1 at /viper (and
 * /&lt;anything&gt;/viper). The folder holds the gateway key and certificate, the sender
 * certificates, the uploads under &lt;sender&gt;/ and gateway.log.
 */
public class GatewayServer {
	private static final String SECRET_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private final File folder;
	private final PrivateKey privateKey;
	private final X509Certificate certificate;
	/** secret -> {sender, accountId}; each secret serves one upload */
	private final Map<String, String[]> secrets = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	/** A request the gateway turns down with a 4xx code. */
	static class RefusedException extends Exception {
		RefusedException(String message) {
			super(message);
		}
	}

	public static void main(String[] args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		GatewayServer gateway = new GatewayServer(new File(args[1]));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", gateway::handle);
		server.start();
		System.out.println("Gateway stand-in listening on http://127.0.0.1:" + args[0] + "/viper, folder " + gateway.folder.getAbsolutePath());
	}

	/** Loads the key and certificate from the folder, or creates them on the first start. */
	GatewayServer(File folder) throws Exception {
		this.folder = folder;
		folder.mkdirs();
		File keyFile = new File(folder, "gateway.key");
		File certFile = new File(folder, "gateway.cer");
		if(!keyFile.exists() || !certFile.exists()) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair keyPair = generator.generateKeyPair();
			X500Principal dnName = new X500Principal("CN=Gateway stand-in");
			X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();
			certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
			certGen.setIssuerDN(dnName);
			certGen.setNotBefore(new Date());
			certGen.setNotAfter(new Date(System.currentTimeMillis() + 60*60*24*1000l*365*10)); // 10 years
			certGen.setSubjectDN(dnName);
			certGen.setPublicKey(keyPair.getPublic());
			certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");
			Files.write(certFile.toPath(), certGen.generate(keyPair.getPrivate(), "BC").getEncoded());
			Files.write(keyFile.toPath(), keyPair.getPrivate().getEncoded());
		}
		privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile.toPath())));
		certificate = readCertificate(Files.readAllBytes(certFile.toPath()));
	}

	private void handle(HttpExchange exchange) throws IOException {
		int code = 200;
		byte[] reply;
		try {
			Map<String, String> query = new HashMap<>();
			String rawQuery = exchange.getRequestURI().getQuery();
			for(String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
			}
			// raw body: base64 holds + / =, so it is never form-parsed
			byte[] body = exchange.getRequestBody().readAllBytes();
			String command = query.get("Command");
			String sender = query.get("SenderID");
			log(command + " SenderID=" + sender + (query.containsKey("le") ? " le=" + query.get("le") : ""));
			if(!exchange.getRequestURI().getPath().endsWith("/viper"))
				throw new RefusedException("no such endpoint: " + exchange.getRequestURI().getPath());
			switch(String.valueOf(command)) {
				case "KeyExchange": reply = keyExchange(sender, body); break;
				case "Authenticate": reply = authenticate(sender, new String(body, "UTF-8")); break;
				case "Upload": reply = upload(query.get("Secret"), body); break;
				case "StatusRequest":
					Files.write(new File(senderFolder(sender), "StatusRequest.xml").toPath(), body);
					reply = "0".getBytes();
					break;
				case "StatusRetrieve": reply = statusXml(sender); break;
				default: throw new RefusedException("unknown command " + command);
			}
		} catch(RefusedException e) {
			code = 403;
			reply = e.getMessage().getBytes();
			log("refused: " + e.getMessage());
		} catch(Exception e) {
			code = 500;
			reply = String.valueOf(e).getBytes();
			log("error: " + e);
			e.printStackTrace();
		}
		exchange.sendResponseHeaders(code, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	/** Keeps the sender's certificate and answers with the gateway's own, both base64 DER. */
	private byte[] keyExchange(String sender, byte[] body) throws Exception {
		X509Certificate senderCertificate = readCertificate(Base64.getMimeDecoder().decode(body));
		Files.write(new File(folder, sender + ".cer").toPath(), senderCertificate.getEncoded());
		log("certificate of " + sender + ": " + senderCertificate.getSubjectX500Principal());
		return Base64.getEncoder().encode(certificate.getEncoded());
	}

	/** Body accountId\nmillis; answers the new secret encrypted with the sender's public key. */
	private byte[] authenticate(String sender, String body) throws Exception {
		X509Certificate senderCertificate = senderCertificate(sender);
		if(senderCertificate == null)
			throw new RefusedException("unknown sender " + sender);
		String accountId = body.indexOf('\n') < 0 ? body : body.substring(0, body.indexOf('\n'));
		StringBuilder secret = new StringBuilder();
		for(int i = 0; i < 16; i++)
			secret.append(SECRET_CHARS.charAt(random.nextInt(SECRET_CHARS.length())));
		secrets.put(secret.toString(), new String[]{sender, accountId});
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, senderCertificate.getPublicKey());
		return Base64.getEncoder().encode(cipher.doFinal(secret.toString().getBytes()));
	}

	private byte[] upload(String secret, byte[] body) throws Exception {
		String[] account = secrets.remove(secret);
		if(account == null)
			throw new RefusedException("unknown secret " + secret);
		String sender = account[0];
		String accountId = account[1];
		File dir = senderFolder(sender);
		byte[] data = Base64.getMimeDecoder().decode(body);
		Files.write(new File(dir, accountId).toPath(), data);
		log("stored " + sender + "/" + accountId + " (" + data.length + " bytes)");
		if(accountId.endsWith(".zip.0")) // a new chunked upload replaces an earlier joined one
			new File(dir, accountId.substring(0, accountId.length() - 2)).delete();
		if(accountId.endsWith(".zip")) {
			checkPackage(sender, accountId, data);
		} else if(accountId.endsWith(".done")) {
			joinChunks(sender, accountId.substring(0, accountId.length() - 5) + ".zip");
		} else if(accountId.endsWith(".ascdone")) {
			joinChunks(sender, accountId.substring(0, accountId.length() - 8) + ".zip");
		}
		return "OK".getBytes();
	}

	/** After the done marker, joins chunks name.0, name.1, ... into name and checks it. */
	private void joinChunks(String sender, String zipName) throws Exception {
		File dir = senderFolder(sender);
		if(new File(dir, zipName).exists() || !new File(dir, zipName + ".0").exists())
			return;
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for(int k = 0; new File(dir, zipName + "." + k).exists(); k++)
			joined.write(Files.readAllBytes(new File(dir, zipName + "." + k).toPath()));
		Files.write(new File(dir, zipName).toPath(), joined.toByteArray());
		log("joined chunks into " + sender + "/" + zipName);
		checkPackage(sender, zipName, joined.toByteArray());
	}

	private void checkPackage(String sender, String zipName, byte[] data) {
		String outputName = zipName.substring(0, zipName.length() - 4);
		try {
			log(sender + "/" + zipName + ": " + UploadPackage.check(data, outputName, privateKey,
					senderCertificate(sender), new File(senderFolder(sender), outputName)));
		} catch(Exception e) {
			log(sender + "/" + zipName + ": unreadable package: " + e);
		}
	}

	/**
	 * Answers &lt;viper&gt;&lt;status&gt;&lt;sender Id/&gt;&lt;gateway number&gt;&lt;Invoice .../&gt;...
	 * with one Invoice per uploaded zip of the sender (Status 2, received and processing; 10, sent and
	 * downloaded, once its done marker came) and one
	 * per invoice asked for in the last StatusRequest that never arrived (Status -1).
	 */
	private byte[] statusXml(String sender) throws Exception {
		File dir = senderFolder(sender);
		Document request = null;
		File requestFile = new File(dir, "StatusRequest.xml");
		if(requestFile.exists())
			request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(requestFile);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element viper = doc.createElement("viper");
		doc.appendChild(viper);
		Element status = doc.createElement("status");
		viper.appendChild(status);
		Element senderElement = doc.createElement("sender");
		senderElement.setAttribute("Id", sender);
		status.appendChild(senderElement);
		Element gateway = doc.createElement("gateway");
		NodeList requestGateways = request == null ? null : request.getElementsByTagName("gateway");
		if(requestGateways != null && requestGateways.getLength() > 0)
			gateway.setAttribute("number", ((Element) requestGateways.item(0)).getAttribute("number"));
		status.appendChild(gateway);
		Map<String, Element> invoices = new LinkedHashMap<>();
		File[] files = dir.listFiles((d, name) -> name.endsWith(".zip"));
		Arrays.sort(files);
		for(File file : files) {
			// <sender>_<receiver>_<dd.MM.yyyy>_<invoice>_<version>[.asc].zip
			String name = file.getName().replaceAll("(\\.asc)?\\.zip$", "");
			if(name.startsWith(sender + "_"))
				name = name.substring(sender.length() + 1);
			String[] tokens = name.split("_");
			if(tokens.length < 4)
				continue;
			Element invoice = doc.createElement("Invoice");
			invoice.setAttribute("InvoiceNumber", tokens[tokens.length - 2]);
			invoice.setAttribute("Status", "2");
			invoice.setAttribute("RealStatus", "2");
			invoice.setAttribute("RecvByGw", new SimpleDateFormat("dd.MM.yyyy").format(new Date(file.lastModified())));
			invoice.setAttribute("LastUpdate", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(file.lastModified())));
			invoice.setAttribute("ReceiverId", String.join("_", Arrays.copyOf(tokens, tokens.length - 3)));
			// the stand-in reads no document: it reports the upload's number and date as the document's
			invoice.setAttribute("TextInvoiceNo", tokens[tokens.length - 2]);
			invoice.setAttribute("TextDocDate", tokens[tokens.length - 3]);
			// a package completed by its done marker counts as sent and downloaded by the receiver then
			String base = file.getName().substring(0, file.getName().length() - 4);
			File done = new File(dir, base + (base.endsWith(".asc") ? ".ascdone" : ".done"));
			if(done.exists()) {
				String at = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(done.lastModified()));
				invoice.setAttribute("Status", "10");
				invoice.setAttribute("RealStatus", "10");
				invoice.setAttribute("GwFinished", at);
				invoice.setAttribute("DownloadDate", at);
			}
			invoices.put(tokens[tokens.length - 2], invoice);
		}
		NodeList asked = request == null ? null : request.getElementsByTagName("Invoice");
		for(int i = 0; asked != null && i < asked.getLength(); i++) {
			String number = ((Element) asked.item(i)).getAttribute("InvoiceNumber");
			if(!invoices.containsKey(number)) {
				Element invoice = doc.createElement("Invoice");
				invoice.setAttribute("InvoiceNumber", number);
				invoice.setAttribute("Status", "-1");
				invoice.setAttribute("RealStatus", "-1");
				invoices.put(number, invoice);
			}
		}
		for(Element invoice : invoices.values())
			gateway.appendChild(invoice);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(baos));
		log("status for " + sender + ": " + invoices.size() + " invoice(s)");
		return baos.toByteArray();
	}

	private X509Certificate senderCertificate(String sender) throws Exception {
		File file = new File(folder, sender + ".cer");
		return file.exists() ? readCertificate(Files.readAllBytes(file.toPath())) : null;
	}

	private static X509Certificate readCertificate(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	private File senderFolder(String sender) {
		File dir = new File(folder, sender);
		dir.mkdirs();
		return dir;
	}

	private void log(String line) {
		line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date()) + line;
		System.out.println(line);
		try(PrintStream out = new PrintStream(new FileOutputStream(new File(folder, "gateway.log"), true))) {
			out.println(line);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
}
