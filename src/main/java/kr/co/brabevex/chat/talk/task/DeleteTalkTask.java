package kr.co.brabevex.chat.talk.task;

import android.content.Context;

import kr.co.brabevex.chat.common.SessionTask;
import kr.co.brabevex.chat.common.session.Callback;

import org.json.JSONObject;

/**
 * Deletes one of the user's own talks (DeleteMarketTask: market posts). The callback runs on every
 * outcome.
 */
public class DeleteTalkTask extends SessionTask {

	private String board;
	private String postId;

	public DeleteTalkTask(Context context, String talkId, Callback<DeleteTalkTask> callback) {
		// Talks use the "talk" action, so the id goes as "talkid".
		this(context, "talk", talkId, callback);
	}

	/** board is the action ("talk" or "market"); the id goes as board + "id". */
	protected DeleteTalkTask(Context context, String board, String postId, Callback<?> callback) {
		super(context, callback, "삭제 중 오류가 발생하였습니다.");
		this.board = board;
		this.postId = postId;
	}

	@Override
	protected JSONObject request() throws Exception {
		// E.g. board "talk" sends talk/delete with "talkid"; board "market" sends market/delete
		// with "marketid".
		return json(this.board, "delete").put(this.board + "id", this.postId);
	}
}
