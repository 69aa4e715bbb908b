package kr.co.brabevex.chat.market.task;

import android.content.Context;

import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.talk.task.DeleteTalkTask;

/**
 * Deletes one of the user's own market posts, as DeleteTalkTask does talks. The callback runs on
 * every outcome.
 */
public class DeleteMarketTask extends DeleteTalkTask {

	public DeleteMarketTask(Context context, String marketId, Callback<DeleteMarketTask> callback) {
		// Goes out as the market "delete" action with the post id under "marketid".
		super(context, "market", marketId, callback);
	}
}
