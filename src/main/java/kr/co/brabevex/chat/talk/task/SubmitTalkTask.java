package kr.co.brabevex.chat.talk.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;

import com.network.http.MultipartUploader;

import org.json.JSONObject;

/**
 * Sends a new talk: the text, the profile-photo flag, the position and the attached pictures as
 * files. The callback runs on every outcome.
 */
public class SubmitTalkTask extends AsyncTask<Object, Object, String> {

	private Context context;
	private String content;
	private boolean showProfilePhoto;
	private LinkedHashMap<String, File> images;
	private Callback<SubmitTalkTask> callback;
	private UserPrefs session;
	private boolean succeeded = false;

	public SubmitTalkTask(Context context, String content, boolean showProfilePhoto, LinkedHashMap<String, File> images, Callback<SubmitTalkTask> callback) {
		this.context = context;
		this.content = content;
		this.showProfilePhoto = showProfilePhoto;
		this.images = images;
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
			json.put("actionType", "write");
			json.put("userid", this.session.getUserId());
			json.put("content", this.content);
			json.put("showProfilePhoto", this.showProfilePhoto ? "Y" : "N");
			json.put("latitude", ChatConfig.latitude);
			json.put("longitude", ChatConfig.longitude);

			String v = Crypto.encode(new Crypto(this.session.getToken()).encrypt(json.toString()));

			MultipartUploader connector = new MultipartUploader(context);
			connector.setUrl(ChatConfig.chatUrl);
			connector.setMultipart(true);
			connector.addParam("v", v);
			connector.addParam("t", this.session.getUserId());

			int i = 0;
			for (Map.Entry<String, File> entry : this.images.entrySet()) {
				connector.addFile("photo" + i + "," + entry.getKey() + ".png", new FileInputStream(entry.getValue()));
				i++;
			}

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

			if (json.has("point"))
				ChatSocket.retryCount = json.getInt("point");

			if (json.getString("result").equals("success")) {
				this.succeeded = true;
			} else {
				Toast.makeText(context, json.optString("msg", "토크 등록 중 오류가 발생하였습니다.2"), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();

			Toast.makeText(context, "토크 등록 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		if (this.callback != null)
			this.callback.accept(this);
	}
}
