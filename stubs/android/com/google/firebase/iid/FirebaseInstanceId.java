/*
 * Stand-in for Firebase Cloud Messaging's FirebaseInstanceId (the push service cannot be reached here):
 * hands out one random push token for this install, made on first request.
 */
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private String token;

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public synchronized String getToken() {
		// Never null, unlike Firebase before its token exists.
		if (token == null) {
			byte[] bytes = new byte[32];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
			token = sb.toString();
		}
		return token;
	}
}
