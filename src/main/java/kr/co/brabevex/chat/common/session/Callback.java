package kr.co.brabevex.chat.common.session;

/** Result hand-off used by the tasks and the push token fetcher. */
public interface Callback<T> {
	/**
	 * FcmTokenFetcher calls it on the main thread.
	 */
	void accept(T t);
}
