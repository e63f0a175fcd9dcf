// Stand-in for the gateway server, for local runs and tests: reads back the zip that
// Message.uploadPs/uploadAsc builds, decrypts its entries and verifies its signatures.
package gateway;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class UploadPackage {
	/**
	 * Decrypts every entry but Manifest and the .sign entries, writes them and the Manifest into
	 * dir, verifies the signatures with the sender's certificate and returns a one-line result.
	 * PS/PDF: outputName_1.tiff.sign over the TIFF, outputName.sign over TIFF and document. ASC:
	 * outputName.sign over the text and the optional outputName.tif attachment.
	 */
	static String check(byte[] zip, String outputName, PrivateKey key, X509Certificate sender, File dir) throws Exception {
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try(ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for(ZipEntry entry; (entry = zis.getNextEntry()) != null; )
				entries.put(entry.getName(), zis.readAllBytes());
		}
		dir.mkdirs();
		for(Map.Entry<String, byte[]> entry : entries.entrySet()) {
			String name = entry.getKey();
			if(name.endsWith(".sign"))
				continue;
			if(!name.equals("Manifest"))
				entry.setValue(decrypt(entry.getValue(), key));
			Files.write(new File(dir, name).toPath(), entry.getValue());
		}
		String tiff = outputName + "_1.tiff";
		List<String> failed = new ArrayList<>();
		int verified = 0;
		for(String name : entries.keySet()) {
			if(!name.endsWith(".sign"))
				continue;
			String[] signed;
			if(name.equals(tiff + ".sign"))
				signed = new String[]{tiff};
			else if(entries.containsKey(tiff))
				signed = new String[]{tiff, outputName};
			else
				signed = new String[]{outputName, outputName + ".tif"};
			Signature signature = Signature.getInstance("MD5withRSA");
			signature.initVerify(sender);
			for(String part : signed)
				if(entries.containsKey(part))
					signature.update(entries.get(part));
			if(signature.verify(entries.get(name)))
				verified++;
			else
				failed.add(name);
		}
		Properties manifest = new Properties();
		if(entries.containsKey("Manifest"))
			manifest.load(new ByteArrayInputStream(entries.get("Manifest")));
		return "signatures " + (!failed.isEmpty() ? "FAILED " + failed : verified > 0 ? "ok (" + verified + ")" : "missing")
				+ "; entries " + entries.keySet() + "; Manifest " + new TreeMap<>(manifest) + "; written to " + dir;
	}

	/** The first modulus/8 bytes hold the RSA-encrypted DESede key, the rest the DESede/CBC data. */
	private static byte[] decrypt(byte[] data, PrivateKey key) throws Exception {
		int keyLength = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, key);
		byte[] desKey = rsa.doFinal(data, 0, keyLength);
		Cipher des = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(desKey, "DESede"), new IvParameterSpec(new byte[8]));
		return des.doFinal(data, keyLength, data.length - keyLength);
	}
}
