/*
 * Builds two alert dialogs on the shared popup_alert layout, with the title and body text set on
 * the inflated view before showing. One offers the talk-writing event and opens the write screen
 * on confirm. The other asks before deleting a talk and, on confirm, starts a background delete
 * task that reports to the caller's callback. After show(), both clear the padding of the view's
 * parent.
 */
package kr.co.brabevex.chat.talk.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.talk.TalkWriteActivity;
import kr.co.brabevex.chat.talk.task.DeleteTalkTask;
import kr.co.brabevex.chat.talk.model.Talk;

public class PopupDialogs {
	public static void showWritePrompt(final Context context) {
		// The amount shown is taken from ChatConfig.talkEventPoint; changing that value changes the
		// point figure in this prompt too.
		final String msg = "지금 토크를 쓰면 "+ChatConfig.talkEventPoint+" 포인트를 드립니다.\n지금 토크를 쓰시겠어요 ? ";
		View customView = View.inflate(context, R.layout.popup_alert, null);
		((TextView) customView.findViewById(R.id.popup_title)).setText("토크쓰기 이벤트");
		((TextView) customView.findViewById(R.id.popup_content)).setText(msg);
		new AlertDialog.Builder(context).setView(customView).setPositiveButton("확인", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(context, TalkWriteActivity.class);
						context.startActivity(intent);
					}
				}).setNegativeButton("취소", null).create().show();
		((View) customView.getParent()).setPadding(0, 0, 0, 0);
	}

	public static void showDeleteConfirm(final Context context, final Talk talk,
			final Callback<DeleteTalkTask> callback) {
		View customView = View.inflate(context, R.layout.popup_alert, null);
		TextView titleView = (TextView) customView.findViewById(R.id.popup_title);
		TextView contentsView = (TextView) customView.findViewById(R.id.popup_content);

		titleView.setText("토크 삭제");
		contentsView.setText("토크를 삭제하시겠습니까?");

		new AlertDialog.Builder(context).setView(customView).setPositiveButton("삭제", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Only the talk id is handed to the task; the delete outcome reaches the
						// caller through the callback, not through this dialog.
						new DeleteTalkTask(context, talk.id, callback).execute(null, null, null);
					}
				}).setNegativeButton("취소", null).create().show();
		((View) customView.getParent()).setPadding(0, 0, 0, 0);
	}
}
