package kr.co.brabevex.chat.common.billing;

import java.nio.charset.Charset;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Request cipher: AES/ECB/PKCS5Padding keyed with the key string's UTF-8 bytes. */
public class Crypto {
	private final SecretKeySpec key;

	public Crypto(String key) {
		// The key string's UTF-8 length must be 16, 24 or 32 bytes, or cipher.init in encrypt
		// throws.
		this.key = new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), "AES");
	}

	public byte[] encrypt(String text) throws Exception {
		// ECB uses no IV: the same text and key always give the same bytes.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return cipher.doFinal(text.getBytes(Charset.forName("UTF-8")));
	}

	/** URL-safe Base64 without padding or line breaks (it also travels in query strings). */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
