/*
 * Stand-in for the device's AndroidKeyStore (Robolectric has none): a JCA provider under that name
 * with a KeyStore and an AES KeyGenerator that honours KeyGenParameterSpec's alias and key size.
 * Keys live in memory for the process. The start and the tests install it; the app never does.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Generator and store share one static map of SecretKeySpec keys, whose raw bytes getEncoded
 * returns; the device key store never exposes key material.
 */
public final class AndroidKeyStoreProvider extends Provider {
	static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
		putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
		putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null));
	}

	/** Puts this provider in place, replacing one that another class loader put there. */
	public static void install() {
		Provider present = Security.getProvider("AndroidKeyStore");
		if (present == null || present.getClass() != AndroidKeyStoreProvider.class) {
			uninstall();
			Security.addProvider(new AndroidKeyStoreProvider());
		}
	}

	public static void uninstall() {
		Security.removeProvider("AndroidKeyStore");
	}

	public static final class Generator extends KeyGeneratorSpi {
		String alias;
		int bits = 256;
		SecureRandom random = new SecureRandom();

		@Override
		protected void engineInit(SecureRandom random) {
			throw new IllegalStateException("A KeyGenParameterSpec is required");
		}

		@Override
		protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			if (!(params instanceof KeyGenParameterSpec)) {
				throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
			}
			KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
			// Only the alias and key size are read; purposes, block modes and padding in the spec
			// are ignored, unlike the device key store, which enforces them when the key is used.
			alias = spec.getKeystoreAlias();
			if (spec.getKeySize() > 0) bits = spec.getKeySize();
			if (random != null) this.random = random;
		}

		@Override
		protected void engineInit(int keysize, SecureRandom random) {
			throw new IllegalStateException("A KeyGenParameterSpec is required");
		}

		@Override
		protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[bits / 8];
			random.nextBytes(bytes);
			SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(alias, key);
			return key;
		}
	}

	public static final class Store extends KeyStoreSpi {
		@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public int engineSize() { return KEYS.size(); }
		@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		@Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
		@Override public void engineLoad(InputStream stream, char[] password) {}
	}
}
