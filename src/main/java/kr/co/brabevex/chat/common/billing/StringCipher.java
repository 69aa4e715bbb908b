package kr.co.brabevex.chat.common.billing;

import java.security.MessageDigest;

/** One-way digest answering the chat server's SD challenge: SHA-256 of the UTF-8 text, lower-case hex. */
public class StringCipher {
	public static String transform(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
