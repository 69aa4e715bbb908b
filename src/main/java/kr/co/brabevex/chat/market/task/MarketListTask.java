package kr.co.brabevex.chat.market.task;

import android.content.Context;
import android.os.AsyncTask;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.common.billing.TimeFormatter;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.market.model.Market;
import kr.co.brabevex.chat.market.model.MarketList;

import com.network.http.MultipartUploader;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of market posts of a category from the given offset into the list (cleared first
 * at offset 0). The callback runs on every outcome; isSuccess() tells whether the list was filled.
 */
public class MarketListTask extends AsyncTask<Object, Object, String> {

	private Context context;
	private MarketList items;
	private String category;
	private int pageSize;
	private int offset;
	private Callback<MarketListTask> callback;
	private UserPrefs session;
	private boolean succeeded = false;
	private int resultCount = 0;

	public MarketListTask(Context context, MarketList items, String category, int pageSize, int offset, Callback<MarketListTask> callback) {
		this.context = context;
		this.items = items;
		this.category = category;
		this.pageSize = pageSize;
		this.offset = offset;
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
	protected String doInBackground(Object... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "market");
			json.put("actionType", "list");
			json.put("userid", this.session.getUserId());
			json.put("category", this.category);
			json.put("pageSize", this.pageSize);
			json.put("offset", this.offset);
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
				if (this.offset == 0)
					this.items.clear();

				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					Market item = new Market();
					item.id = o.getString("id");
					item.userId = o.getString("userid");
					item.nickname = o.optString("nickname", "");
					item.sex = o.optString("sex", "");
					item.age = o.optString("age", "");
					item.category = o.optString("category", "");
					item.content = o.optString("content", "");
					item.photo = o.optString("photo", "");
					item.distance = o.optString("distance", "0");
					item.time = new TimeFormatter(o.optString("regDate", "")).formatElapsed();
					this.items.add(item);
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
