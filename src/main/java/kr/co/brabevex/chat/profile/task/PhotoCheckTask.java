/*
 * Checks one user's profile photo status off the UI thread. doInBackground sends a JSON request,
 * encrypted with the session token, as multipart parameter "v", with the session's own user id as
 * "t". onPostExecute then parses the reply on the UI thread into the photo flags and date, or
 * shows an error toast. The callback always runs last, so callers should test isSuccess before
 * reading the getters, which stay null on failure.
 */
package kr.co.brabevex.chat.profile.task;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;

import com.network.http.MultipartUploader;
import kr.co.brabevex.chat.common.billing.Crypto;

import org.json.JSONObject;

public class PhotoCheckTask extends AsyncTask<Object, Object, String> {

	private Context context;
	private Callback<PhotoCheckTask> callback;
	private String userId;
	private String photoYN;
	private String photoConfirmYN;
	private String photoDate;
	private UserPrefs session;
	private boolean succeeded = false;
	
	public PhotoCheckTask(Context context, String userId, Callback<PhotoCheckTask> callback) {
		this.context = context;
		this.userId = userId;
		this.callback = callback;
		
		this.session = UserPrefs.getInstance(context);
	}
	
	protected String requestPhotoCheck(Object[] objs) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "profile");
			json.put("actionType", "photoCheck");
			// This is the user being checked, which may differ from the session user sent as "t"
			// below.
			json.put("userid", this.userId);
			
			// The session token is the key, so the server must decrypt with the same token it
			// issued to this session.
			Crypto c = new Crypto(this.session.getToken());
			String v = Crypto.encode(c.encrypt(json.toString())); 
			
			MultipartUploader connector = new MultipartUploader(context);
			connector.setUrl(ChatConfig.chatUrl);
			connector.setReferer(ChatConfig.chatUrl);
			connector.setMultipart(true);
			
			connector.addParam("v", v);
			connector.addParam("t", this.session.getUserId());

			connector.execute();
			return connector.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any exception in building or sending ends here; a null result makes the JSON parse in
		// onPostExecute fail, which gives the ".1" toast.
		return null;
	}
	
	public boolean isSuccess() {
		return this.succeeded;
	}
	
	public String getUserId() {
		return this.userId;
	}

	public String getPhotoYN() {
		return this.photoYN;
	}
	
	public String getPhotoConfirmYN() {
		return this.photoConfirmYN;
	}

	@Override
	protected String doInBackground(Object... params) {
		return this.requestPhotoCheck(params);
	}
	
	public String getPhotoDate() {
		return this.photoDate;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		try {
			JSONObject json = new JSONObject(result);
			
			// getString throws when "result" is absent, so a reply without it also lands in the
			// catch instead of this else branch.
			if (json.getString("result").equals("success")) {
				// Missing flags default to "N" and a missing date to an empty string, so a success
				// reply never leaves these null.
				this.photoYN = json.optString("photoYN", "N");
				this.photoConfirmYN = json.optString("photoConfirmYN", "N");
				this.photoDate = json.optString("photoDate", "");
				
				this.succeeded = true;
			} else {
				Toast toast = json.has("msg") ? Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT) :
								Toast.makeText(context, "정보를 불러오는 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT);
				toast.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			Toast.makeText(context, "정보를 불러오는 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		// Reached on success and on every failure path, so the caller must branch on isSuccess.
		if (this.callback != null)
			this.callback.accept(this);
	}



}
