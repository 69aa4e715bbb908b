package kr.co.brabevex.chat.talk.task;

import android.content.Context;
import android.os.AsyncTask;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;

import com.network.http.MultipartUploader;

import org.json.JSONObject;

/**
 * Asks for the user's last talk text, which prefills the write screen. The callback runs on every
 * outcome.
 */
public class TalkWriteInfoTask extends AsyncTask<Object, Object, String> {

	private Context context;
	private Callback<TalkWriteInfoTask> callback;
	private UserPrefs session;
	private boolean succeeded = false;
	private String defaultContent = "";

	public TalkWriteInfoTask(Context context, Callback<TalkWriteInfoTask> callback) {
		this.context = context;
		this.callback = callback;

		this.session = UserPrefs.getInstance(context);
	}

	public boolean isSuccess() {
		return this.succeeded;
	}

	public String getDefaultContent() {
		return this.defaultContent;
	}

	@Override
	protected String doInBackground(Object... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "myTalk");
			json.put("userid", this.session.getUserId());

			String v = Crypto.encode(new Crypto(this.session.getToken()).encrypt(json.toString()));

			MultipartUploader connector = new MultipartUploader(context);
			connector.setUrl(ChatConfig.chatUrl);
			connector.setMultipart(true);
			connector.addParam("v", v);
			connector.addParam("t", this.session.getUserId());

			connector.execute();
			return connector.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			JSONObject json = new JSONObject(result);

			if (json.getString("result").equals("success")) {
				this.defaultContent = json.optString("content", "");
				this.succeeded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (this.callback != null)
			this.callback.accept(this);
	}
}
