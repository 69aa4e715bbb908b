package kr.co.brabevex.chat.market.task;

import android.content.Context;

import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.talk.task.TalkSendTask;

/**
 * Reports a market post's author, as TalkSendTask does a talk's. The reply's result is shown as a
 * toast; the callback, when given, runs on every outcome.
 */
public class MarketSendTask extends TalkSendTask {

	public MarketSendTask(Context context, String targetId, String postInfo, String reportText, Callback<MarketSendTask> callback) {
		// Sent as the report action "market"; postInfo and reportText go URL-encoded as UTF-8.
		super(context, "market", targetId, postInfo, reportText, callback);
	}
}
