package kr.co.brabevex.chat.common.billing;

/**
 * Outcome of a billing call: response 0 is success, -1005 a purchase the user cancelled,
 * 7 an item already owned.
 */
public class BillingResult {
	private int response;
	private String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/**
	 * Only 0 is success. Already owned (7) and cancelled (-1005) report false here.
	 */
	public boolean isSuccess() {
		return response == 0;
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}
}
