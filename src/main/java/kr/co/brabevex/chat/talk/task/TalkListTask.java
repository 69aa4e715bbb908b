package kr.co.brabevex.chat.talk.task;

import android.content.Context;
import android.os.AsyncTask;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.common.billing.TimeFormatter;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.talk.model.Talk;
import kr.co.brabevex.chat.talk.model.TalkList;

import com.network.http.MultipartUploader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of talks below lastItemId into the given list (cleared first when lastItemId is
 * 0). The callback runs on every outcome; isSuccess() tells whether the list was filled.
 */
public class TalkListTask extends AsyncTask<Void, Object, String> {

	private Context context;
	private TalkList talkList;
	private String category;
	private int pageSize;
	private int lastItemId;
	private Callback<TalkListTask> callback;
	private UserPrefs session;
	private boolean succeeded = false;
	private int resultCount = 0;

	public TalkListTask(Context context, TalkList talkList, String category, int pageSize, int lastItemId, Callback<TalkListTask> callback) {
		this.context = context;
		this.talkList = talkList;
		this.category = category;
		this.pageSize = pageSize;
		this.lastItemId = lastItemId;
		this.callback = callback;

		this.session = UserPrefs.getInstance(context);
	}

	public boolean isSuccess() {
		return this.succeeded;
	}

	public int getResultCount() {
		return this.resultCount;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "talk");
			json.put("actionType", "list");
			json.put("userid", this.session.getUserId());
			json.put("category", this.category);
			json.put("pageSize", this.pageSize);
			json.put("lastId", this.lastItemId);
			json.put("latitude", ChatConfig.latitude);
			json.put("longitude", ChatConfig.longitude);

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
				JSONArray list = json.getJSONArray("list");
				if (this.lastItemId == 0)
					this.talkList.clear();

				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					Talk talk = new Talk();
					talk.id = o.getString("id");
					talk.photoStatus = o.optString("photoStatus", "N");
					talk.usesProfilePhoto = o.optString("usesProfilePhoto", "N");
					talk.showProfilePhoto = o.optString("showProfilePhoto", "N");
					talk.profilePhotoApproved = o.optString("profilePhotoApproved", "N");
					talk.userId = o.getString("userid");
					talk.profilePhotoKey = o.optString("photoDate", "");
					talk.content = o.optString("content", "");
					talk.nickname = o.optString("nickname", "");
					talk.subInfo = o.optString("sex", "") + o.optString("age", "") + "세";
					talk.infoPrefix = new TimeFormatter(o.optString("regDate", "")).formatElapsed();
					talk.distance = o.optString("distance", "0");
					this.talkList.add(talk);
				}
				this.resultCount = list.length();
				this.succeeded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (this.callback != null)
			this.callback.accept(this);
	}
}
