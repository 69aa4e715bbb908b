package com.rentanix.adlib.dlg;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentanix.adlib.AdlibConfig;
import com.rentanix.adlib.platform.AdPlatform;

import org.json.JSONObject;

/**
 * A configured dialog (AdlibConfig): its text, a button that sends its link (what 20, 30 or 40
 * with the URL) and a close button (what 10) to the handler.
 */
public class AdlibDialogView extends FrameLayout {
	private Handler handler;

	public AdlibDialogView(Context context, String type, String did, int dpWidth, int dpHeight) {
		super(context);
		final JSONObject dialog = AdlibConfig.getInstance().dialogs.get(did);
		AdPlatform platform = AdPlatform.getInstance();
		LinearLayout box = new LinearLayout(context);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(0xffffffff);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(platform.dpToPx(context, dpWidth), platform.dpToPx(context, dpHeight));
		lp.gravity = Gravity.CENTER;
		addView(box, lp);

		TextView text = new TextView(context);
		text.setText(dialog.optString("text"));
		box.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

		Button open = new Button(context);
		open.setText("OK");
		open.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send(dialog.optInt("linkType", 20), dialog.optString("url"));
			}
		});
		box.addView(open);

		Button close = new Button(context);
		close.setText("X");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send(10, null);
			}
		});
		box.addView(close);
	}

	private void send(int what, String url) {
		if (handler != null) {
			handler.sendMessage(Message.obtain(handler, what, url));
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void onDestroy() {
		handler = null;
		removeAllViews();
	}
}
