/*
 * Sends a profile update, with an optional new photo, behind a cancellable progress dialog.
 * onPreExecute shows the dialog. sendProfile builds a token-encrypted JSON of the URL-encoded
 * fields and attaches the photo file when one is flagged as new. onPostExecute copies the fields
 * the server returns into UserPrefs. Both onPostExecute and onCancelled dismiss the dialog and
 * then run the callback, so callers check isSucceeded to tell the outcomes apart.
 */
package kr.co.brabevex.chat.profile.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.profile.photo.PhotoInfo;

import com.network.http.MultipartUploader;
import kr.co.brabevex.chat.common.billing.Crypto;

import org.json.JSONObject;

public class ProfileModifyTask extends AsyncTask<Object, Object, String> {

	private Context context;
	/**
	 * Created only in onPreExecute; both completion paths dismiss it, relying on onPreExecute
	 * having run first.
	 */
	private ProgressDialog progressDialog;
	private Callback<ProfileModifyTask> callback;
	private HashMap<String, String> params;
	private PhotoInfo photoInfo;
	private UserPrefs session;
	private boolean succeeded = false;
	
	public ProfileModifyTask(Context context, HashMap<String, String> params, PhotoInfo photoInfo, Callback<ProfileModifyTask> callback) {
		this.context = context;
		this.params = params;
		this.photoInfo = photoInfo;
		this.callback = callback;
		
		this.session = UserPrefs.getInstance(context);
	}
	
	protected String sendProfile(Object[] objs) {
		try {
			JSONObject json = new JSONObject();
			json.put("action", "profile");
			json.put("actionType", "modify");
			json.put("userid", this.session.getUserId());

			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Each value is URL-encoded as UTF-8 before encryption; for example "a b" is sent
				// as "a+b", so the server must decode it.
				json.put(entry.getKey(), URLEncoder.encode(entry.getValue(), "UTF-8"));
			}

			Crypto c = new Crypto(this.session.getToken());
			String v = Crypto.encode(c.encrypt(json.toString())); 
			
			MultipartUploader connector = new MultipartUploader(context);
			connector.setUrl(ChatConfig.chatUrl);
			connector.setReferer(ChatConfig.chatUrl);
			connector.setMultipart(true);
			
			connector.addParam("v", v);
			connector.addParam("t", this.session.getUserId());

			// Here photoUrl must be a file URI for File(URI) to accept it; buildPhotoUrl sets
			// hasNewPhoto false, so a server URL built there is never read as a file.
			if (photoInfo != null && photoInfo.hasNewPhoto) {
				FileInputStream fs = new FileInputStream(new File(new URI(photoInfo.photoUrl)));
				// The part name joins "photo" and the Base64 photo name with a comma.
				connector.addFile("photo,"+photoInfo.photoName, fs);
			}

			connector.execute();
			return connector.getResponse();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public boolean isSucceeded() {
		return this.succeeded;
	}

	@Override
	protected String doInBackground(Object... params) {
		return this.sendProfile(params);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		// Runs instead of onPostExecute after cancel, so succeeded stays false and the session is
		// untouched.
		this.progressDialog.dismiss();
		
		if (this.callback != null)
			this.callback.accept(this);
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		
		try {
			JSONObject json = new JSONObject(result);
			
			// Only fields present in the reply update the session; birthYear is turned into an age
			// before it is stored.
			if (json.getString("result").equals("success")) {
				if (json.has("nickname"))
					this.session.setNickname(json.optString("nickname", ""));
				if (json.has("sex"))
					this.session.setSex(json.optString("sex", ""));
				if (json.has("birthYear"))
					this.session.setAge(DeviceUtils.ageFromBirthYear(json.optInt("birthYear", 0)));
				if (json.has("intro"))
					this.session.setIntro(json.optString("intro", ""));
				
				this.succeeded = true;
			} else {
				Toast toast = json.has("msg") ? Toast.makeText(context, json.getString("msg"), Toast.LENGTH_SHORT) :
								Toast.makeText(context, "프로필 수정 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT);
				toast.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			
			Toast.makeText(context, "프로필 수정 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
		}
		
		// Dismissed after parsing and before the callback, on success and on error alike.
		this.progressDialog.dismiss();
		if (this.callback != null)
			this.callback.accept(this);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		this.progressDialog = new ProgressDialog(this.context);
		this.progressDialog.setMessage("데이터를 서버로 전송중입니다.");
		this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "취소", new DialogInterface.OnClickListener() {  
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// cancel(true) also interrupts the background thread and routes completion to
	        	// onCancelled.
	        	ProfileModifyTask.this.cancel(true);
	        }  
	    });

		this.progressDialog.show();
	}

}
