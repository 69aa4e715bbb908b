package kr.co.brabevex.chat.talk.task;

import android.content.Context;
import android.widget.Toast;

import java.net.URLEncoder;

import kr.co.brabevex.chat.common.SessionTask;
import kr.co.brabevex.chat.common.session.Callback;

import org.json.JSONObject;

/**
 * Reports a talk's author (MarketSendTask: a market post's): the post's text (postInfo) and the
 * user's report text. The reply's result is shown as a toast; the callback, when given, runs on
 * every outcome.
 */
public class TalkSendTask extends SessionTask {

	private String board;
	private String targetId;
	private String postInfo;
	private String reportText;

	public TalkSendTask(Context context, String targetId, String postInfo, String reportText, Callback<TalkSendTask> callback) {
		this(context, "talk", targetId, postInfo, reportText, callback);
	}

	/** board is the report's actionType ("talk" or "market"). */
	protected TalkSendTask(Context context, String board, String targetId, String postInfo, String reportText, Callback<?> callback) {
		super(context, callback, "신고 중 오류가 발생하였습니다.");
		this.board = board;
		this.targetId = targetId;
		this.postInfo = postInfo;
		this.reportText = reportText;
	}

	@Override
	protected JSONObject request() throws Exception {
		// The action is "report" and the sub-action is the board, "talk" or "market".
		return json("report", this.board)
				.put("targetid", this.targetId)
				.put("postInfo", URLEncoder.encode(this.postInfo, "UTF-8"))
				.put("msg", URLEncoder.encode(this.reportText, "UTF-8"));
	}

	@Override
	protected void onReply(JSONObject json) throws Exception {
		// Only the presence of "result" marks success, and its text is the toast. Any other reply
		// shows the error text ending in "2" and leaves succeeded false.
		if (json.has("result")) {
			Toast.makeText(context, json.getString("result"), Toast.LENGTH_SHORT).show();
			this.succeeded = true;
		} else {
			Toast.makeText(context, "신고 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
		}
	}
}
