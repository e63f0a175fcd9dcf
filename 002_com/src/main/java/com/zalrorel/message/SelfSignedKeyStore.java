/*
 * Manages one key entry, under a fixed alias and password, in a KeyStore the caller supplies. It
 * can create a self-signed RSA certificate with its private key, reissue that certificate once it
 * has expired, re-store the key under a new password, and read the key or certificate back. Every
 * operation works on the given KeyStore object in memory. Later getKey calls use the password
 * field, so changePassword keeps that field matched to the entry.
 */
package com.zalrorel.message;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfSignedKeyStore
{
	private final KeyStore keyStore;
	private final String alias;
	private char[] password;
	
	private static Logger logger = LoggerFactory.getLogger(SelfSignedKeyStore.class);
	
	public SelfSignedKeyStore(KeyStore keyStore, String alias, char[] password)
	{
		this.keyStore = keyStore;
		this.alias = alias;
		this.password = password;
	}
	
	public boolean hasEntry() throws KeyStoreException
	{
		return keyStore.containsAlias(alias);
	}
	
	/**
	 * Replaces any entry already under the alias. Logs and returns false when a security step
	 * fails; the generator is asked for provider "BC", so Bouncy Castle must be registered as a
	 * provider.
	 */
	public boolean createSelfSignedCertificate(String dn) 
	{
		logger.info("Generating key pair...");
		
		try
		{
			X500Principal  dnName = new X500Principal("CN=" + dn);

			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
			// A 1024-bit RSA pair; the one principal CN=dn is both issuer and subject, which makes
			// the certificate self-signed.
			keyPairGenerator.initialize(1024);

			KeyPair keyPair = keyPairGenerator.generateKeyPair();
			X509V3CertificateGenerator  certGen = new X509V3CertificateGenerator();

			certGen.setSerialNumber(BigInteger.valueOf(1));
			certGen.setIssuerDN(dnName);
			certGen.setNotBefore(new Date());
			// The 1000l makes the product long before it grows: 86,400,000 ms a day times 365
			// times 5 gives 157,680,000,000 ms, far past what int arithmetic could hold.
			certGen.setNotAfter(new Date(System.currentTimeMillis() + 60*60*24*1000l*365*5)); // 5 years
			certGen.setSubjectDN(dnName); // note: same as issuer
			certGen.setPublicKey(keyPair.getPublic());
			certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");

			X509Certificate cert = certGen.generate(keyPair.getPrivate(), "BC");
			
			keyStore.setKeyEntry(alias, keyPair.getPrivate(), password, new Certificate[]{cert});
		}
		catch (GeneralSecurityException e)
		{
			logger.error("Generating key pair", e);
			return false;
		}
		
		logger.info("Done");
		
		return true;

	}

	public boolean renewExpiredCertificate() 
	{

		try
		{
			X509Certificate existingCert = (X509Certificate) keyStore.getCertificate(alias);
			// Returns false and changes nothing when there is no certificate, when it has not yet
			// expired, or when issuer and subject differ; only an expired self-issued certificate
			// is reissued.
			if ( existingCert == null || existingCert.getNotAfter().before(new Date()) == false || !existingCert.getIssuerX500Principal().equals(existingCert.getSubjectX500Principal()) )
				return false;
			
			X509V3CertificateGenerator  certGen = new X509V3CertificateGenerator();

			// Keeps the serial number, name and public key, so the new certificate differs only in
			// its validity window and signature; the subject reuses the issuer name, which the
			// check above proved equal.
			certGen.setSerialNumber(existingCert.getSerialNumber());
			certGen.setIssuerDN(new X509Name(existingCert.getIssuerDN().getName()));
			certGen.setNotBefore(new Date());
			certGen.setNotAfter(new Date(System.currentTimeMillis() + 60*60*24*1000l*365*5)); // 5 years
			certGen.setSubjectDN(new X509Name(existingCert.getIssuerDN().getName())); // note: same as issuer
			certGen.setPublicKey(existingCert.getPublicKey());
			certGen.setSignatureAlgorithm("SHA256WithRSAEncryption");

			// Signs with the stored private key, read under the current password.
			PrivateKey privateKey = (PrivateKey)keyStore.getKey(alias, password);
			X509Certificate cert = certGen.generate(privateKey, "BC");
			
			keyStore.setKeyEntry(alias, privateKey, password, new Certificate[]{cert});

		}
		catch (Throwable e)
		{
			// sneakyThrow never returns; the throw keyword only tells the compiler that the method
			// ends here, and the original exception propagates unwrapped.
			throw sneakyThrow(e);
		}
		return true;
	}
	
	public void changePassword(char[] password)
	{
		try
		{
			if(hasEntry())
			{
				// The key has to be read with the old password before the field is replaced; with
				// no entry only the field changes, so a later create uses the new password.
				Key key = keyStore.getKey(alias, this.password);
				Certificate[] certChain = keyStore.getCertificateChain(alias);		
				keyStore.setKeyEntry(alias, key, password, certChain);
			}
			this.password = password;
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}
	
	public PrivateKey getPrivateKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		return (PrivateKey) keyStore.getKey(alias, password);
	}
	
	public X509Certificate getCertificate() throws KeyStoreException
	{
		return (X509Certificate) keyStore.getCertificate(alias);
	}

	// rethrows any exception unchanged, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
	
}
