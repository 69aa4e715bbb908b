package kr.co.brabevex.chat.market.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.net.URLEncoder;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;

import com.network.http.MultipartUploader;

import org.json.JSONObject;

/**
 * Reports a market post's author: the post's text (postInfo) and the user's report text. The reply's
 * result is shown as a toast; the callback, when given, runs on every outcome.
 */
public class MarketSendTask extends AsyncTask<Object, Object, String> {

	private Context context;
	private String targetId;
	private String postInfo;
	private String reportText;
	private Callback<MarketSendTask> callback;
	private UserPrefs session;
	private boolean succeeded = false;

	public MarketSendTask(Context context, String targetId, String postInfo, String reportText, Callback<MarketSendTask> callback) {
		this.context = context;
		this.targetId = targetId;
		this.postInfo = postInfo;
		this.reportText = reportText;
		this.callback = callback;

		this.session = UserPrefs.getInstance(context);
	}

	public boolean isSuccess() {
		return this.succeeded;
	}

	@Override
	protected String doInBackground(Object... params) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "report");
			json.put("actionType", "market");
			json.put("userid", this.session.getUserId());
			json.put("targetid", this.targetId);
			json.put("postInfo", URLEncoder.encode(this.postInfo, "UTF-8"));
			json.put("msg", URLEncoder.encode(this.reportText, "UTF-8"));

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

			if (json.has("result")) {
				Toast.makeText(context, json.getString("result"), Toast.LENGTH_SHORT).show();
				this.succeeded = true;
			} else {
				Toast.makeText(context, "신고 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();

			Toast.makeText(context, "신고 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}

		if (this.callback != null)
			this.callback.accept(this);
	}
}
