package kr.co.brabevex.chat.talk.task;

import android.content.Context;

import kr.co.brabevex.chat.common.SessionTask;
import kr.co.brabevex.chat.common.session.Callback;

import org.json.JSONObject;

/**
 * Asks for the user's last talk text, which prefills the write screen. The callback runs on every
 * outcome.
 */
public class TalkWriteInfoTask extends SessionTask {

	/**
	 * Stays empty unless a reply reaches onSuccess.
	 */
	private String defaultContent = "";

	public TalkWriteInfoTask(Context context, Callback<TalkWriteInfoTask> callback) {
		super(context, callback, null);
	}

	public String getDefaultContent() {
		return this.defaultContent;
	}

	@Override
	protected JSONObject request() throws Exception {
		return json("talk", "myTalk");
	}

	@Override
	protected void onSuccess(JSONObject json) throws Exception {
		// A reply without "content" leaves empty text, so the write screen starts blank.
		this.defaultContent = json.optString("content", "");
	}
}
