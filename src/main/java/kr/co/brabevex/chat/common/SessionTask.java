package kr.co.brabevex.chat.common;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;

import com.network.http.MultipartUploader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request of the session user, in the style of profile/task: posts the JSON of request() to
 * ChatConfig.chatUrl, encrypted with the user's token into "v", with "t" = the user id, and hands
 * the reply to onReply(). The callback, when given, runs on every outcome.
 */
public abstract class SessionTask extends AsyncTask<Object, Object, String> {

	protected Context context;
	protected UserPrefs session;
	protected boolean succeeded = false;
	private Callback<?> callback;
	private String errorText;

	/** errorText + "1" (unreadable reply) or + "2" (failure without msg) is toasted; nothing when null. */
	protected SessionTask(Context context, Callback<?> callback, String errorText) {
		this.context = context;
		this.callback = callback;
		this.errorText = errorText;

		this.session = UserPrefs.getInstance(context);
	}

	public boolean isSuccess() {
		return this.succeeded;
	}

	protected abstract JSONObject request() throws Exception;

	/** The start of a board request: action, actionType and the user id. */
	protected JSONObject json(String action, String actionType) throws JSONException {
		return new JSONObject().put("action", action).put("actionType", actionType).put("userid", this.session.getUserId());
	}

	protected MultipartUploader connector(JSONObject json) throws Exception {
		MultipartUploader connector = new MultipartUploader(context);
		connector.setUrl(ChatConfig.chatUrl);
		connector.setMultipart(true);
		connector.addParam("v", Crypto.encode(new Crypto(this.session.getToken()).encrypt(json.toString())));
		connector.addParam("t", this.session.getUserId());
		return connector;
	}

	@Override
	protected String doInBackground(Object... params) {
		try {
			MultipartUploader connector = connector(request());
			connector.execute();
			return connector.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onPostExecute(String result) {
		super.onPostExecute(result);

		try {
			onReply(new JSONObject(result));
		} catch (Exception e) {
			e.printStackTrace();

			if (this.errorText != null)
				Toast.makeText(context, this.errorText + "1", Toast.LENGTH_SHORT).show();
		}

		// the callback's type is the running task's own class, as each constructor takes it
		if (this.callback != null)
			((Callback<Object>) this.callback).accept(this);
	}

	/** A "result" of success calls onSuccess and marks success; otherwise msg (or errorText + "2") is toasted. */
	protected void onReply(JSONObject json) throws Exception {
		if (json.getString("result").equals("success")) {
			onSuccess(json);
			this.succeeded = true;
		} else if (this.errorText != null) {
			Toast.makeText(context, json.optString("msg", this.errorText + "2"), Toast.LENGTH_SHORT).show();
		}
	}

	protected void onSuccess(JSONObject json) throws Exception {
	}
}
