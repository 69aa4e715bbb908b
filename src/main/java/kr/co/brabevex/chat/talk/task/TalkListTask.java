/*
 * Pages through talks by id: request() sends "talk"/"list" with the category, page size, lastId
 * and the ChatConfig position; onSuccess() maps each row of the reply's "list" into a Talk and
 * appends it to the caller's TalkList. A lastItemId of 0 marks the first page and clears the list
 * first, so a refresh replaces the rows and later pages add to them. resultCount tells the caller
 * how many rows this page brought.
 */
package kr.co.brabevex.chat.talk.task;

import android.content.Context;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.SessionTask;
import kr.co.brabevex.chat.common.billing.TimeFormatter;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.talk.model.Talk;
import kr.co.brabevex.chat.talk.model.TalkList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one page of talks below lastItemId into the given list (cleared first when lastItemId is
 * 0). The callback runs on every outcome; isSuccess() tells whether the list was filled.
 */
public class TalkListTask extends SessionTask {

	private TalkList talkList;
	private String category;
	private int pageSize;
	/**
	 * 0 asks for the first page; any other value goes to the server as lastId.
	 */
	private int lastItemId;
	private int resultCount = 0;

	public TalkListTask(Context context, TalkList talkList, String category, int pageSize, int lastItemId, Callback<TalkListTask> callback) {
		super(context, callback, null);
		this.talkList = talkList;
		this.category = category;
		this.pageSize = pageSize;
		this.lastItemId = lastItemId;
	}

	public int getResultCount() {
		return this.resultCount;
	}

	@Override
	protected JSONObject request() throws Exception {
		return json("talk", "list")
				.put("category", this.category)
				.put("pageSize", this.pageSize)
				.put("lastId", this.lastItemId)
				.put("latitude", ChatConfig.latitude)
				.put("longitude", ChatConfig.longitude);
	}

	@Override
	protected void onSuccess(JSONObject json) throws Exception {
		JSONArray list = json.getJSONArray("list");
		// Clearing waits until "list" was found, so a reply without it leaves the shown rows
		// alone.
		if (this.lastItemId == 0)
			this.talkList.clear();

		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Talk talk = new Talk();
			// id and userid are required: a missing one throws mid-loop, keeping the rows added so
			// far and leaving resultCount unchanged.
			talk.id = o.getString("id");
			talk.photoStatus = o.optString("photoStatus", "N");
			talk.usesProfilePhoto = o.optString("usesProfilePhoto", "N");
			talk.showProfilePhoto = o.optString("showProfilePhoto", "N");
			talk.profilePhotoApproved = o.optString("profilePhotoApproved", "N");
			talk.userId = o.getString("userid");
			// The key comes from the reply's "photoDate".
			talk.profilePhotoKey = o.optString("photoDate", "");
			talk.content = o.optString("content", "");
			talk.nickname = o.optString("nickname", "");
			// Sex "남" and age "25" give "남25세"; with both missing it is just "세", so Talk.getSex()
			// returns "세" and getAge() returns "".
			talk.subInfo = o.optString("sex", "") + o.optString("age", "") + "세";
			talk.infoPrefix = new TimeFormatter(o.optString("regDate", "")).formatElapsed();
			talk.distance = o.optString("distance", "0");
			this.talkList.add(talk);
		}
		// For example, 20 requested and 12 returned gives 12.
		this.resultCount = list.length();
	}
}
