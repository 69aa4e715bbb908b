/*
 * Posts a new talk in three steps: request() builds the "talk"/"write" JSON with the text, a
 * "Y"/"N" profile-photo flag and the ChatConfig position; connector() adds each picture from the
 * images map as a file part; onReply() picks up the point balance before the shared reply
 * handling. The images map belongs to the caller and is read when the connector is built.
 */
package kr.co.brabevex.chat.talk.task;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.chatstore.ChatSocket;
import kr.co.brabevex.chat.common.SessionTask;
import kr.co.brabevex.chat.common.session.Callback;

import com.network.http.MultipartUploader;

import org.json.JSONObject;

/**
 * Sends a new talk: the text, the profile-photo flag, the position and the attached pictures as
 * files. The callback runs on every outcome.
 */
public class SubmitTalkTask extends SessionTask {

	private String content;
	private boolean showProfilePhoto;
	/**
	 * The LinkedHashMap's insertion order fixes each picture's index in its part name; the key
	 * becomes the file name.
	 */
	private LinkedHashMap<String, File> images;

	public SubmitTalkTask(Context context, String content, boolean showProfilePhoto, LinkedHashMap<String, File> images, Callback<SubmitTalkTask> callback) {
		super(context, callback, "토크 등록 중 오류가 발생하였습니다.");
		this.content = content;
		this.showProfilePhoto = showProfilePhoto;
		this.images = images;
	}

	@Override
	protected JSONObject request() throws Exception {
		return json("talk", "write")
				.put("content", this.content)
				.put("showProfilePhoto", this.showProfilePhoto ? "Y" : "N")
				.put("latitude", ChatConfig.latitude)
				.put("longitude", ChatConfig.longitude);
	}

	@Override
	protected MultipartUploader connector(JSONObject json) throws Exception {
		MultipartUploader connector = super.connector(json);

		// Keys "a" then "b" give parts "photo0,a.png" and "photo1,b.png"; an empty map adds no
		// file parts.
		int i = 0;
		for (Map.Entry<String, File> entry : this.images.entrySet()) {
			// A missing file makes FileInputStream throw FileNotFoundException out of connector().
			connector.addFile("photo" + i + "," + entry.getKey() + ".png", new FileInputStream(entry.getValue()));
			i++;
		}
		return connector;
	}

	@Override
	protected void onReply(JSONObject json) throws Exception {
		// Only a reply carrying "point" changes the shared static balance in ChatSocket.
		if (json.has("point"))
			ChatSocket.point = json.getInt("point");

		// The balance is set before the shared reply handling runs.
		super.onReply(json);
	}
}
