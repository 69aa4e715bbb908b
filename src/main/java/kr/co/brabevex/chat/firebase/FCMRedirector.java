package kr.co.brabevex.chat.firebase;

/** Push hand-off state: ChatActivity sets fromGcm while a chat screen is open (resumed until destroyed). */
public class FCMRedirector {
	/**
	 * A process-wide static: it starts false again in a new process.
	 */
	public static boolean fromGcm = false;
}
