/*
 * Asks the server whether the session user may change sex now. doInBackground sends a
 * token-encrypted JSON with action "sexCheck" and the user id; onPostExecute stores the reply's
 * result and msg for the callback to read. It shows no toasts itself, so the caller decides how to
 * act on getResult.
 */
package kr.co.brabevex.chat.profile.task;

import android.content.Context;
import android.os.AsyncTask;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;

import com.network.http.MultipartUploader;
import kr.co.brabevex.chat.common.billing.Crypto;

import org.json.JSONObject;

public class SexCheckTask extends AsyncTask<Object, Object, String> {

	private Context context;
	private Callback<SexCheckTask> callback;
	/**
	 * Empty until a reply parses, and stays empty if the request or the parse fails.
	 */
	private String result = "";
	private String message = "";
	private UserPrefs session;
	
	public SexCheckTask(Context context, Callback<SexCheckTask> callback) {
		this.context = context;
		this.callback = callback;
		
		this.session = UserPrefs.getInstance(context);
	}
	
	public String getResult() {
		return this.result;
	}
	
	public String getMessage() {
		return this.message;
	}

	@Override
	protected String doInBackground(Object... params) {
		try {

			JSONObject json = new JSONObject();
			json.put("action", "sexCheck");
			json.put("userid", this.session.getUserId());
			
			Crypto c = new Crypto(this.session.getToken());
			String v = Crypto.encode(c.encrypt(json.toString()));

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

		// A null return makes the parse fail, leaving result and message as empty strings for the
		// callback.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		try {
			JSONObject json = new JSONObject(result);
			
			this.result = json.optString("result", "");
			// This default text is used only when a parsed reply has no msg field.
			this.message = json.optString("msg", "성별 변경은 일주일에 한번만 가능합니다.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (this.callback != null)
			this.callback.accept(this);
	}

}
