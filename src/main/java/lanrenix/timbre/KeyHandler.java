/*
 * Loads signing material and caches it in static fields: a PKCS12 keystore, the private key and
 * first chain certificate of its first alias, and the hash that decides when to reload. Both
 * PKCS12 getters call loadPKCS12KeyStore first, which clears the cached key and certificate
 * whenever it reloads. getPrivateKeyPEM, used by Generador, parses PEM text and registers
 * BouncyCastle.
 */
package lanrenix.timbre;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;

class KeyHandler {

	private static KeyStore keyStore = null;
	private static String hash = "";
	private static PrivateKey privateKey = null;
	private static X509Certificate x509Certificate = null;

	/**
	 * The hash is the first line of a file named like FilePath with its last three characters
	 * replaced by "md5", so cert.p12 gives cert.md5. The store reloads when none is loaded or that
	 * line differs, ignoring case, from the previous one.
	 */
	static void loadPKCS12KeyStore(String FilePath, String password)
			throws FileNotFoundException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException {
		String lastHash = hash;
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(FilePath.substring(0,
					FilePath.length() - 3)
					+ "md5"));
			hash = in.readLine();
		} finally {
			if (in != null) {
				in.close();
			}
		}
		// An empty hash file yields null, which never matches and forces a reload. keyStore is
		// nulled before loading so that a failed load is retried on the next call.
		if (keyStore == null || !lastHash.equalsIgnoreCase(hash)) {
			keyStore = null;
			KeyStore loaded = KeyStore.getInstance("PKCS12");
			FileInputStream keyStoreIn = new FileInputStream(FilePath);
			try {
				loaded.load(keyStoreIn, password.toCharArray());
			} finally {
				keyStoreIn.close();
			}
			keyStore = loaded;
			privateKey = null;
			x509Certificate = null;
		}
	}

	static PrivateKey getPrivateKeyPKCS12(String FilePath, String password)
			throws FileNotFoundException, IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException,
			UnrecoverableKeyException {
		loadPKCS12KeyStore(FilePath, password);
		if (privateKey == null) {
			String alias = keyStore.aliases().nextElement();
			privateKey = (PrivateKey) keyStore.getKey(alias,
					password.toCharArray());
		}
		return privateKey;
	}


	static X509Certificate getX509CertificatePKCS12(String FilePath,
			String password) throws KeyStoreException, FileNotFoundException,
			IOException, NoSuchAlgorithmException, CertificateException {
		loadPKCS12KeyStore(FilePath, password);
		if (x509Certificate == null) {
			String alias = keyStore.aliases().nextElement();
			Certificate[] chain = keyStore.getCertificateChain(alias);
			x509Certificate = (X509Certificate) chain[0];
		}
		return x509Certificate;
	}

	/**
	 * Registers BouncyCastle as "BC" if absent, which signSHA1withRSA in Generador requires. The
	 * PEM text must parse to a KeyPair, otherwise the cast fails.
	 */
	static PrivateKey getPrivateKeyPEM(String pem) throws InvalidKeyException,
			IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		PEMReader pemReader = new PEMReader(new StringReader(pem));
		KeyPair keyPair = (KeyPair) pemReader.readObject();
		return keyPair.getPrivate();
	}

}
