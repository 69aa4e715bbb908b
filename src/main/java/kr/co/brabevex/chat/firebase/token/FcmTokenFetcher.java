package kr.co.brabevex.chat.firebase.token;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.iid.FirebaseInstanceId;

import kr.co.brabevex.chat.common.session.Callback;

/** Gets this install's push token and hands it to the callback on the main thread. */
public class FcmTokenFetcher {
	private static final FcmTokenFetcher INSTANCE = new FcmTokenFetcher();

	public static FcmTokenFetcher getInstance() {
		return INSTANCE;
	}

	public void fetchToken(final Callback<String> callback) {
		// Posted even from the main thread, so the callback never runs inside fetchToken. getToken
		// can give null before a token exists.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.accept(FirebaseInstanceId.getInstance().getToken());
			}
		});
	}
}
