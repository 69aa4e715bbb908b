/*
 * Builds a "market"/"list" request from the category, page size, offset and the position held in
 * ChatConfig, then turns the reply's "list" array into Market items appended to the caller's
 * MarketList. The list belongs to the caller and is changed in place: an offset of 0 clears it
 * first, so a first page replaces the rows and later pages add to them. resultCount records how
 * many rows this page brought.
 */
package kr.co.brabevex.chat.market.task;

import android.content.Context;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.SessionTask;
import kr.co.brabevex.chat.common.billing.TimeFormatter;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.market.model.Market;
import kr.co.brabevex.chat.market.model.MarketList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of market posts of a category from the given offset into the list (cleared first
 * at offset 0). The callback runs on every outcome; isSuccess() tells whether the list was filled.
 */
public class MarketListTask extends SessionTask {

	private MarketList items;
	private String category;
	private int pageSize;
	private int offset;
	/**
	 * Stays 0 until onSuccess finishes, so a failed request reports no rows.
	 */
	private int resultCount = 0;

	public MarketListTask(Context context, MarketList items, String category, int pageSize, int offset, Callback<MarketListTask> callback) {
		super(context, callback, null);
		this.items = items;
		this.category = category;
		this.pageSize = pageSize;
		this.offset = offset;
	}

	public int getResultCount() {
		return this.resultCount;
	}

	@Override
	protected JSONObject request() throws Exception {
		// The position is read from the static ChatConfig fields at the moment the request is
		// built.
		return json("market", "list")
				.put("category", this.category)
				.put("pageSize", this.pageSize)
				.put("offset", this.offset)
				.put("latitude", ChatConfig.latitude)
				.put("longitude", ChatConfig.longitude);
	}

	@Override
	protected void onSuccess(JSONObject json) throws Exception {
		JSONArray list = json.getJSONArray("list");
		// This runs only after getJSONArray found "list", so a reply without it throws before the
		// caller's rows are touched.
		if (this.offset == 0)
			this.items.clear();

		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Market item = new Market();
			// id and userid are required: getString throws on a missing one, leaving the rows
			// added so far in the list and resultCount unchanged.
			item.id = o.getString("id");
			item.userId = o.getString("userid");
			item.nickname = o.optString("nickname", "");
			item.sex = o.optString("sex", "");
			item.age = o.optString("age", "");
			item.category = o.optString("category", "");
			item.content = o.optString("content", "");
			item.photo = o.optString("photo", "");
			item.distance = o.optString("distance", "0");
			// A missing regDate hands TimeFormatter an empty string.
			item.time = new TimeFormatter(o.optString("regDate", "")).formatElapsed();
			this.items.add(item);
		}
		// For example, pageSize 20 with 7 rows returned gives 7.
		this.resultCount = list.length();
	}
}
