/*
 * Shows a confirmation dialog for deleting a market post, using the shared popup_alert layout with
 * its title and message filled in. The content view's parent padding is zeroed after show(),
 * because that parent exists only once the shown dialog has installed its content.
 */
package kr.co.brabevex.chat.market.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.market.model.Market;
import kr.co.brabevex.chat.market.task.DeleteMarketTask;

public class PostDeleteDialog {
    public static void showDeleteDialog(final Context context,
    									final Market item,
    									final Callback<DeleteMarketTask> onCompleteDeleteListener) {
    	
    	String title = "장터 삭제";
    	String content = "게시물을 삭제하시겠습니까?";
    	
    	View v = View.inflate(context, R.layout.popup_alert, null);
    	
		TextView tvTitle = (TextView) v.findViewById(R.id.popup_title);
		TextView tvContent = (TextView) v.findViewById(R.id.popup_content);
		
		tvTitle.setText(title);
		tvContent.setText(content);

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setView(v)
        	.setPositiveButton("삭제",
							new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which) {
        			// Only the positive button starts a DeleteMarketTask, with the post's id and
        			// the caller's callback; the negative button just closes the dialog.
        			new DeleteMarketTask(context, item.id, onCompleteDeleteListener).execute(null, null, null);
				}
        	})
        	.setNegativeButton("취소", null);
		
		AlertDialog alert = builder.create();
        alert.show();
        
        ((View)v.getParent()).setPadding(0, 0, 0, 0);
    }
}
