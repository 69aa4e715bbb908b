package kr.co.brabevex.chat.talk.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;

import com.network.http.MultipartUploader;

import org.json.JSONObject;

/**
 * Deletes one of the user's own talks. The callback runs on every outcome.
 */
public class DeleteTalkTask extends AsyncTask<Object, Object, String> {

	private Context context;
	private String talkId;
	private Callback<DeleteTalkTask> callback;
	private UserPrefs session;
	private boolean succeeded = false;

	public DeleteTalkTask(Context context, String talkId, Callback<DeleteTalkTask> callback) {
		this.context = context;
		this.talkId = talkId;
		this.callback = callback;

		this.session = UserPrefs.getInstance(context);
	}

	public boolean isSuccess() {
		return this.succeeded;
	}

	@Override
	protected String doInBackground(Object... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "delete");
			json.put("userid", this.session.getUserId());
			json.put("talkid", this.talkId);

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
				this.succeeded = true;
			} else {
				Toast.makeText(context, json.optString("msg", "삭제 중 오류가 발생하였습니다.2"), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();

			Toast.makeText(context, "삭제 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		if (this.callback != null)
			this.callback.accept(this);
	}
}
