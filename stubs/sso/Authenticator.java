// Stand-in for the phone's biometric (FIDO) authenticator: the secure key store behind the
// fingerprint prompt. It makes an EC key pair per key id, keeps the private key for the life of the
// process, and signs a challenge as the device does once its enrolled user has touched the sensor.
package sso;

import android.os.CancellationSignal;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Authenticator {

	private static final Map<String, PrivateKey> KEYS = new ConcurrentHashMap<String, PrivateKey>();

	private Authenticator(){
	}

	public static PublicKey createKey(String keyId){
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
			generator.initialize(256);
			KeyPair pair = generator.generateKeyPair();
			KEYS.put(keyId, pair.getPrivate());
			return pair.getPublic();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** SHA256withECDSA signature of challenge, or null when the key is not on this device or the prompt was cancelled. */
	public static byte[] sign(String keyId, byte[] challenge, CancellationSignal prompt){
		PrivateKey key = keyId == null ? null : KEYS.get(keyId);
		if (key == null || prompt.isCanceled()) return null;
		try {
			Signature signature = Signature.getInstance("SHA256withECDSA");
			signature.initSign(key);
			signature.update(challenge);
			return signature.sign();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean hasKey(String keyId){
		return keyId != null && KEYS.containsKey(keyId);
	}

	public static void deleteKey(String keyId){
		if (keyId != null) KEYS.remove(keyId);
	}
}
