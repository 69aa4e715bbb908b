/*
 * Sends, stores and syncs one-to-one chat messages between the local user and one partner, keeping
 * two SQLite tables in step with a remote server: chat holds message rows, and chatList holds one
 * summary row per partner with an unread count. Callers first fill the shared profile and message
 * fields through setMyInfo, setTargetInfo, setMessageContent and setPhotoPath, then call one
 * network or database operation. Each request is a JSON payload encrypted with cryptoKey through
 * Crypto and sent as v, beside a plain id in t. Text sends use MultipartUploader on an AsyncTask;
 * photos use the PhotoUploader thread, whose reply reaches resultHandler. The database opened in
 * the constructor is closed once each operation finishes its database work, and nothing here
 * reopens it.
 */
package kr.co.brabevex.chat.chatstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.common.billing.Crypto;
import kr.co.brabevex.chat.message.dialog.MessageSendDialogs;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessenger {
	
	Context context;
	private MemoDbHelper dbHelper;
	/**
	 * Key handed to a new Crypto for every outgoing payload; the same key serves sends, deletes,
	 * reports and receives.
	 */
	String cryptoKey;

	/**
	 * Profile of the local user, filled by setMyInfo; nickname keeps single quotes doubled and
	 * goes through unescapeQuotes before each local bind.
	 */
	String userId;
	String nickname;
	String sex;
	String birthYear;
	int age;
	/**
	 * Partner profile, filled by setTargetInfo with the same quote doubling; targetAge is the raw
	 * age and targetBirthYear is derived from it.
	 */
	String targetId;
	String targetNickname;
	String targetSex;
	String targetBirthYear;
	int targetAge;
	String distance;
	/**
	 * msgType and msg come from setMessageContent, with quotes in msg doubled; reportChat
	 * overwrites msg with the transcript it builds.
	 */
	String msgType;
	String msg;
	/**
	 * Local file read by PhotoUploader; sendPhoto does nothing while it is null.
	 */
	String photoPath;
	
	/**
	 * Endpoint for send, delete, receive and deleteAll requests; reportChat posts to
	 * ChatConfig.chatUrl instead.
	 */
	String serverUrl = ChatConfig.memoUrl;
	
	/**
	 * Sent unchanged as pushType with every text and photo send.
	 */
	String pushType = "title";
	
	/**
	 * Created on the main thread by PhotoUploader and dismissed by resultHandler.
	 */
	ProgressDialog progressDialog;
	private SQLiteDatabase database;

	/**
	 * Guards every public method except setPhotoPath; while it is false they return at once, and
	 * getUnreadCount returns 0.
	 */
	private boolean isDbReady = false;
	
	/**
	 * Handles the photo upload reply, which PhotoUploader posts as what 0. On success it records
	 * the sent photo locally, otherwise it reports the failure, and it closes the database in all
	 * cases. Built with no Looper argument, it runs on the looper of the thread that constructs
	 * this object.
	 */
	@SuppressLint("HandlerLeak")
	Handler resultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The dialog is dismissed before the reply is read, so it closes on every outcome.
				progressDialog.dismiss();
				try {
					// A null obj, sent when the upload throws, makes toString fail here, so the
					// catch shows the generic error toast.
					JSONObject resultObj = new JSONObject(msg.obj.toString());
					
					ChatSocket.point = resultObj.optInt("point", ChatSocket.point);
					
					if (resultObj.getString("result").equals("success")) {				
						// The row stores the server's photo value (empty when absent) in the msg
						// column and gets its regDate at once, so photos use no pending marker.
						String photo = resultObj.optString("photo", "");
						
						String sql = "INSERT INTO chat VALUES (null,?,?,?,?,?,?,?,?,?,?,?,datetime('now','localtime'),'Y');";
						database.execSQL(sql, new Object[]{userId, unescapeQuotes(nickname), sex, birthYear, targetId, unescapeQuotes(targetNickname), targetSex, targetBirthYear, distance, msgType, photo});
						
						// Upserts the partner's summary row: a new row starts at unread count 0,
						// and in both branches the preview is a fixed photo label rather than the
						// message text.
						Cursor cursor = database.rawQuery("SELECT idx FROM chatList where targetid=?", new String[]{targetId});
						Object[] args;
						if (cursor.getCount() == 0) {
							sql = "INSERT INTO chatList VALUES (null,?,?,?,?,?,'0',?,'사진',datetime('now','localtime'));";
							args = new Object[]{targetId, unescapeQuotes(targetNickname), targetSex, targetBirthYear, distance, msgType};
						} else {
							sql = "UPDATE chatList set targetNickname=?,targetSex=?,targetBirthYear=?,distance=?,msgType=?,msg='사진',regDate=datetime('now','localtime') WHERE targetid=?;";
							args = new Object[]{unescapeQuotes(targetNickname), targetSex, targetBirthYear, distance, msgType, targetId};
						}
						database.execSQL(sql, args);
						
						cursor.close();
					} else if (resultObj.getString("result").equals("close")) {
						// close means the partner deleted the conversation; context must be an
						// Activity, since it is cast in order to finish it.
						Toast.makeText(context, "상대방이 삭제한 쪽지이어서 답장을 보낼 수 없습니다.", Toast.LENGTH_SHORT).show();
						((Activity) context).finish();
					} else if (resultObj.getString("result").equals("charge")) {
						// charge means the user lacks points; both a toast and the charge-failure
						// dialog are shown.
						Toast.makeText(context, "포인트가 부족하여 쪽지를 보낼 수 없습니다.", Toast.LENGTH_SHORT).show();
						MessageSendDialogs.showChargeFailedAlert(context);
					} else {
						// Any other result shows the server's msg text, or a fallback when it is
						// absent.
						Toast.makeText(context, resultObj.optString("msg", "메세지 발송 중 오류가 발생하였습니다.2"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, "메세지 발송 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
				}
				
				database.close();
				
				break;
			}
		}
	};

	/**
	 * Opens the writable database once for the life of the instance. isDbReady is set before the
	 * call and cleared if opening throws, so a failed open turns every guarded operation into a
	 * no-op.
	 */
	public ChatMessenger(Context context, String cryptoKey) {
		this.context = context;
		this.cryptoKey = cryptoKey;
		dbHelper = new MemoDbHelper(context);
		
		try {
			isDbReady = true;
			database = dbHelper.getWritableDatabase();
		} catch (Exception e) {
			isDbReady = false;
		}
	}
	
	/**
	 * Sends the current msg to the target: it validates, stores a pending row locally, then posts
	 * the encrypted payload in the background and settles the pending row by the reply. setMyInfo,
	 * setTargetInfo and setMessageContent must run first, since userId, targetId and msg are
	 * dereferenced here.
	 */
	public void sendMessage() {
		
		if (!isDbReady) {
			return;
		}
		
		// Sending to oneself is dropped silently.
		if (userId.equals(targetId)) {
			return;
		}
		
		if (msg.equals("")) {
			Toast.makeText(context, "내용을 입력해주세요.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The age check runs only when msgType is not text. An adult (20 or over) messaging a
		// target aged 1 to 19 is blocked when the gap is 5 or more: age 25 with target 19 gives 6
		// and is blocked, while age 22 with target 18 gives 4 and is allowed. Each allowed path in
		// this branch shows the sent toast before any request is made.
		if (!msgType.equals("text")) {
			if (age >= 20) {
				if (targetAge > 0  && targetAge < 20) {
					if (age - targetAge >= 5) {
						Toast.makeText(context, "5살 이상 차이가 나는 미성년자에게는 쪽지를 보낼 수 없습니다.", Toast.LENGTH_SHORT).show();
						return;
					} else {
						Toast.makeText(context, "쪽지를 보냈습니다.", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, "쪽지를 보냈습니다.", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "쪽지를 보냈습니다.", Toast.LENGTH_SHORT).show();
			}
		}
		
		// The all-zero regDate marks the row as pending. onPostExecute finds it by userid,
		// targetid, msg and this marker, and markAsRead with isBackPress removes any that are
		// left.
		String sql = "INSERT INTO chat VALUES (null,?,?,?,?,?,?,?,?,?,?,?,'0000-00-00 00:00:00','Y');";
		database.execSQL(sql, new Object[]{userId, unescapeQuotes(nickname), sex, birthYear, targetId, unescapeQuotes(targetNickname), targetSex, targetBirthYear, distance, msgType, unescapeQuotes(msg)});
		
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				
				try {
					// The fields still hold doubled quotes here, so the server receives the
					// escaped form; only local binds pass through unescapeQuotes.
					String nicknameEcd = URLEncoder.encode(nickname, "UTF-8");
					String targetNicknameEcd = URLEncoder.encode(targetNickname, "UTF-8");
					String msgEcd = URLEncoder.encode(msg, "UTF-8");
					
					JSONObject json = new JSONObject();
					json.put("view", "action");
					json.put("action", "chat");
					json.put("actionType", "send");
					json.put("userid", userId);
					json.put("nickname", nicknameEcd);
					json.put("sex", sex);
					json.put("birthYear", birthYear);
					json.put("targetid", targetId);
					json.put("targetNickname", targetNicknameEcd);
					json.put("targetSex", targetSex);
					json.put("targetBirthYear", targetBirthYear);
					json.put("distance", distance);
					json.put("msgType", msgType);
					json.put("msg", msgEcd);
					json.put("pushType", pushType);
					json.put("resultType", "json");
					
					String jsonStr = json.toString();
					// The JSON is encrypted with cryptoKey, then passed through Crypto.encode
					// before it is sent as v.
					jsonStr = Crypto.encode(new Crypto(cryptoKey).encrypt(jsonStr));
					
					com.network.http.MultipartUploader requester = new com.network.http.MultipartUploader(context);
					requester.setUrl(serverUrl);
		    		requester.setMultipart(true);
		    		requester.addParam("v", jsonStr);
		    		// t carries the sender id in clear beside the encrypted body.
		    		requester.addParam("t", userId);
		    		requester.execute();
		    		return requester.getResponse();
				} catch (Exception e) {
					// A null return makes the JSON parse in onPostExecute throw, which takes the
					// failure path and deletes the pending row.
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				
				try {
					JSONObject resultObj = new JSONObject(result);
					
					// "point" is optional; when it is absent, the current ChatSocket.point is
					// kept.
					ChatSocket.point = resultObj.optInt("point", ChatSocket.point);
					
					if (resultObj.getString("result").equals("success")) {				
						// Stamps the pending row with the current time; two identical pending
						// messages to the same target would both match and both be stamped.
						String sql = "UPDATE chat SET regDate=datetime('now','localtime') where userid=? and targetid=? and msg=? and regDate='0000-00-00 00:00:00';";
						database.execSQL(sql, new Object[]{userId, targetId, unescapeQuotes(msg)});
						
						Cursor cursor = database.rawQuery("SELECT idx FROM chatList where targetid=?", new String[]{targetId});
						Object[] args;
						// Unlike the photo path, the summary preview here is the message text
						// itself.
						if (cursor.getCount() == 0) {
							sql = "INSERT INTO chatList VALUES (null,?,?,?,?,?,'0',?,?,datetime('now','localtime'));";
							args = new Object[]{targetId, unescapeQuotes(targetNickname), targetSex, targetBirthYear, distance, msgType, unescapeQuotes(msg)};
						} else {
							sql = "UPDATE chatList set targetNickname=?,targetSex=?,targetBirthYear=?,distance=?,msgType=?,msg=?,regDate=datetime('now','localtime') WHERE targetid=?;";
							args = new Object[]{unescapeQuotes(targetNickname), targetSex, targetBirthYear, distance, msgType, unescapeQuotes(msg), targetId};
						}
						database.execSQL(sql, args);
						
						cursor.close();
					} else {
						// Any result other than success removes the pending row, so an unsent
						// message does not stay in the conversation.
						String sql = "DELETE FROM chat where userid=? and targetid=? and msg=? and regDate='0000-00-00 00:00:00';";
						database.execSQL(sql, new Object[]{userId, targetId, unescapeQuotes(msg)});
						
						if (resultObj.getString("result").equals("close")) {
							Toast.makeText(context, "상대방이 삭제한 쪽지이어서 답장을 보낼 수 없습니다.", Toast.LENGTH_SHORT).show();
							((Activity) context).finish();
						} else if (resultObj.getString("result").equals("charge")) {
							Toast.makeText(context, "포인트가 부족하여 쪽지를 보낼 수 없습니다.", Toast.LENGTH_SHORT).show();
							MessageSendDialogs.showChargeFailedAlert(context);
						} else {
							Toast.makeText(context, resultObj.optString("msg", "메세지 발송 중 오류가 발생하였습니다.2"), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					// Parse failures and null replies land here and remove the pending row as
					// well.
					String sql = "DELETE FROM chat where userid=? and targetid=? and msg=? and regDate='0000-00-00 00:00:00';";
					database.execSQL(sql, new Object[]{userId, targetId, unescapeQuotes(msg)});
					
					Toast.makeText(context, "메세지 발송 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
				}
				
				database.close();
			}
			
		}.execute(null, null, null);
	}
	
	/**
	 * Parses info as fields separated by ///: id, nickname, sex and age. Sex becomes M for 남 or M
	 * and F for anything else. birthYear is currentYear minus age plus 1, so age 25 in year Y
	 * gives Y minus 24. Fewer than four fields, or a non-numeric age, throws.
	 */
	public void setMyInfo(String info) {
		if (!isDbReady) {
			return;
		}
		
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		String[] cell = info.split("///");
		this.userId = cell[0];
		// Doubling turns a'b into a''b; local inserts reverse this with unescapeQuotes, while
		// network payloads carry the doubled form.
		this.nickname = cell[1].replace("'", "''");
		this.sex = (cell[2].equals("남") || cell[2].equals("M")) ? "M" : "F";
		this.birthYear = (currentYear - Integer.parseInt(cell[3]) + 1) + "";
		this.age = Integer.parseInt(cell[3]);
	}
	
	/**
	 * Stores the type and the text with single quotes doubled, so it's becomes it''s; a msgType of
	 * text skips the age check in sendMessage.
	 */
	public void setMessageContent(String msgType, String msg) {
		if (!isDbReady) {
			return;
		}
		
		this.msgType = msgType;
		this.msg = msg.replace("'", "''");
	}
	
	/**
	 * Reverses the doubling done by the setters, turning each '' back into '; null passes through,
	 * so an unset field binds as SQL NULL.
	 */
	private static String unescapeQuotes(String value) {
		return value == null ? null : value.replace("''", "'");
	}
	
	/**
	 * Clears the unread count of one partner and marks the messages that partner sent as read. On
	 * back press it also deletes all pending rows, for every target, so unsettled sends do not
	 * persist.
	 */
	public void markAsRead(String targetId, boolean isBackPress) {
		
		if (!isDbReady) {
			return;
		}
		
		String sql = "UPDATE chatList SET unConfirmCnt=0 where targetid=?;";
		database.execSQL(sql, new Object[]{targetId});
		
		// userid is the sender column, so only the partner's incoming messages are marked.
		sql = "UPDATE chat SET confirmYN='Y' where userid=?;";
		database.execSQL(sql, new Object[]{targetId});
		
		if (isBackPress) {
			sql = "delete from chat where regDate='0000-00-00 00:00:00';";
			database.execSQL(sql);
		}
		
		database.close();
	}
	
	/**
	 * Uploads one file as a multipart POST on its own thread to the URL built by sendPhoto, then
	 * hands the first line of the reply to resultHandler as what 0.
	 */
	@SuppressLint("HandlerLeak")
	public class PhotoUploader extends Thread {
		String filePath, uploadUrl;
		
		public PhotoUploader (String uploadUrl, String filePath) {
			this.filePath = filePath;
			this.uploadUrl = uploadUrl;
		}
		
		public void run() {
			// The dialog must be built on the main thread, so its creation is posted there. When
			// this object was constructed on the main thread, resultHandler shares that queue, so
			// the dialog exists before it is dismissed.
			Handler mHandler = new Handler(Looper.getMainLooper()); 
            mHandler.postDelayed(new Runnable() {
                public void run() {
                	progressDialog = new ProgressDialog(context);
                	progressDialog.setMessage("사진 전송중입니다.");
                	progressDialog.setCancelable(false);
                	progressDialog.show();
                } 
            }, 0);
			
			try {     				
				FileInputStream mFileInputStream = new FileInputStream(filePath);
				
				URL connectUrl = new URL(uploadUrl);
				HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Connection", "Keep-Alive");
				String lineEnd = "\r\n";
				String twoHyphens = "--";
				// The boundary is fixed; the body has one part named uploadedfile whose filename
				// is the full local path.
				String boundary = "*****";
				
				conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

				// Only the connect timeout is set; reading the reply has no timeout here.
				conn.setConnectTimeout(30000);
				
				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + filePath + "\"" + lineEnd);
				dos.writeBytes(lineEnd);
				
				// Chunks are sized by available() and capped at 1024 bytes. The loop stops when
				// read returns 0 or -1, which also happens once available() reaches 0 and a
				// zero-length read is requested; an empty file sends an empty part.
				int bytesAvailable = mFileInputStream.available();
				int maxBufferSize = 1024;
				int bufferSize = Math.min(bytesAvailable, maxBufferSize);

				byte[] buffer = new byte[bufferSize];
				int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
				while (bytesRead > 0) {
					// Writes the bytes this read returned.
					dos.write(buffer, 0, bytesRead);
					bytesAvailable = mFileInputStream.available();
					bufferSize = Math.min(bytesAvailable, maxBufferSize);

					bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
				}
				
				dos.writeBytes(lineEnd);
				dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
				mFileInputStream.close();

				dos.flush();

				InputStream is = conn.getInputStream();

				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				// Only the first line of the reply is passed on, so resultHandler expects the
				// whole JSON on one line.
				String response = br.readLine();
				
				resultHandler.sendMessage(resultHandler.obtainMessage(0, response));
				
				dos.close();
				
			} catch (Exception e) {
				// no reply: resultHandler closes the dialog and reports the failure
				resultHandler.sendMessage(resultHandler.obtainMessage(0, null));
			}
		}
	}
	
	/**
	 * Builds the photo-send payload by string concatenation, encrypts it and puts it in the query
	 * string of the upload URL, while the file itself goes in the multipart body. Any failure,
	 * such as msg never having been set, ends the call silently with no dialog or toast.
	 */
	public void sendPhoto() {
		
		if (!isDbReady) {
			return;
		}
		
		if (userId.equals(targetId)) {
			return;
		}
		
		try {
			String nicknameEcd = URLEncoder.encode(nickname, "UTF-8");
			String targetNicknameEcd = URLEncoder.encode(targetNickname, "UTF-8");
			String msgEcd = URLEncoder.encode(msg, "UTF-8");
			
			// Values go in without JSON escaping: the nicknames and msg are URL-encoded first, but
			// ids, sex and distance are inserted as they are.
			String str = "{\"view\":\"action\",\"action\":\"chat\",\"actionType\":\"sendPhoto\",\"userid\":\""+userId+"\",\"nickname\":\""+nicknameEcd+"\",\"sex\":\""+sex+"\",\"birthYear\":\""+birthYear+"\",\"targetid\":\""+targetId+"\",\"targetNickname\":\""+targetNicknameEcd+"\",\"targetSex\":\""+targetSex+"\",\"targetBirthYear\":\""+targetBirthYear+"\",\"distance\":\""+distance+"\",\"msgType\":\""+msgType+"\",\"msg\":\""+msgEcd+"\",\"pushType\":\""+pushType+"\"}";
			str = Crypto.encode(new Crypto(cryptoKey).encrypt(str));

			// The encoded payload is appended to the URL as v, with the sender id as t.
			str = serverUrl+"?v="+str+"&t="+userId;
			
			if (photoPath != null) {        
				PhotoUploader photoUploader = new PhotoUploader(str, photoPath);
				photoUploader.start();
			}
	       
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Same /// format as setMyInfo, plus a fifth field for distance. Distance is normalised to end
	 * in km, so 3km and 3 both become 3km.
	 */
	public void setTargetInfo(String info) {
		if (!isDbReady) {
			return;
		}
		
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		String[] cell = info.split("///");
		this.targetId = cell[0];
		this.targetNickname = cell[1].replace("'", "''");
		this.targetSex = (cell[2].equals("남") || cell[2].equals("M")) ? "M" : "F";
		this.targetBirthYear = (currentYear - Integer.parseInt(cell[3]) + 1) + "";
		this.targetAge = Integer.parseInt(cell[3]);
		this.distance = cell[4].replace("km", "") + "km";
	}
	
	/**
	 * Asks the server to delete the conversation, and only on success removes it locally and
	 * closes the screen. The parameters shadow the fields, so both the request and the deletes use
	 * the ids passed in.
	 */
	public void deleteChat(String userId, String targetId) {
		
		if (!isDbReady) {
			return;
		}
		
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				
				try {
					JSONObject json = new JSONObject();
					json.put("view", "action");
					json.put("action", "chat");
					json.put("actionType", "delete");
					json.put("userid", userId);
					json.put("targetid", targetId);
					
					String jsonStr = json.toString();
					jsonStr = Crypto.encode(new Crypto(cryptoKey).encrypt(jsonStr));
					
					com.network.http.MultipartUploader requester = new com.network.http.MultipartUploader(context);
					requester.setUrl(serverUrl);
		    		requester.setMultipart(true);
		    		requester.addParam("v", jsonStr);
		    		requester.addParam("t", userId);
		    		requester.execute();
		    		return requester.getResponse();
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Unlike sendMessage, the reply is compared as a plain string rather than parsed
				// as JSON; a null reply falls through to the error toast.
				if ("success".equals(result)) {
					// Both arguments are targetId, so every row sent by or to the partner is
					// removed.
					String sql = "DELETE FROM chat WHERE userid=? or targetid=?;";
					database.execSQL(sql, new Object[]{targetId, targetId});
					
					sql = "DELETE FROM chatList where targetid=?;";
					database.execSQL(sql, new Object[]{targetId});
					
					((Activity) context).finish();
				} else {
					Toast.makeText(context, "삭제 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				}
				
				database.close();
			}
			
		}.execute(null, null, null);
	}
	
	/**
	 * Zeroes the unread count of every partner and marks every message read, then closes the
	 * database.
	 */
	public void markAllRead() {
		
		if (!isDbReady) {
			return;
		}
		
		String sql = "UPDATE chatList SET unConfirmCnt=0;";
		database.execSQL(sql);
		
		sql = "UPDATE chat SET confirmYN='Y';";
		database.execSQL(sql);
		
		database.close();
	}
	
	public void setPhotoPath(String path) {
		photoPath = path;
	}
	
	/**
	 * Builds a transcript of the latest 50 messages with the current partner and posts it as a
	 * report to ChatConfig.chatUrl. The database is read in the background and closed before the
	 * request is made.
	 */
	public void reportChat() {
		
		if (!isDbReady) {
			return;
		}
		
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				
				try {
					String sql = "select * from chat where userid=? or targetid=? order by idx desc limit 50;";
					Cursor cursor = database.rawQuery(sql, new String[]{targetId, targetId});
					
					cursor.moveToFirst();
					
					int leng = cursor.getCount();
					// This reuses the shared msg field, replacing the text set by
					// setMessageContent.
					msg = "";
					// Rows arrive newest first and each is prepended, so the text ends up oldest
					// first: idx 7, 6, 5 yield lines in the order 5, 6, 7. Rows sent by userId are
					// labelled as the user, all others as the partner.
					for (int i=0; i<leng; i++){
						if (cursor.getString(cursor.getColumnIndex("userid")).equals(userId)) {
							msg = "나:" + cursor.getString(cursor.getColumnIndex("msg")) + "\n" + msg;
						} else {
							msg = "상대방:" + cursor.getString(cursor.getColumnIndex("msg")) + "\n" + msg;
						}
						
						cursor.moveToNext();
					}
					
					cursor.close();
					database.close();
					
					String msgEcd = URLEncoder.encode(msg, "UTF-8");
					
					JSONObject json = new JSONObject();
					json.put("view", "action");
					json.put("action", "report");
					json.put("actionType", "chatting");
					json.put("userid", userId);
					json.put("targetid", targetId);
					json.put("msg", msgEcd);
					
					String jsonStr = json.toString();
					jsonStr = Crypto.encode(new Crypto(cryptoKey).encrypt(jsonStr));
					
					com.network.http.MultipartUploader requester = new com.network.http.MultipartUploader(context);
					requester.setUrl(ChatConfig.chatUrl);
		    		requester.setMultipart(true);
		    		requester.addParam("v", jsonStr);
		    		requester.addParam("t", userId);
		    		requester.execute();
		    		return requester.getResponse();
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String result) {
				
				try {
					JSONObject resultObj = new JSONObject(result);
					
					// The server's result text is shown directly as the toast.
					if (resultObj.has("result")) {
						Toast.makeText(context, resultObj.getString("result"), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, "신고 중 오류가 발생하였습니다.2", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(context, "신고 중 오류가 발생하였습니다.1", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			
		}.execute(null, null, null);		
	}
	
	/**
	 * Fetches pending incoming messages for the given id, with t set to that id, and applies each
	 * one to the local tables on the worker thread. An empty reply changes nothing; a null one
	 * throws and shows the error toast.
	 */
	public void receiveMessages(String targetId) {
		
		if (!isDbReady) {
			return;
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					JSONObject json = new JSONObject();
					json.put("view", "action");
					json.put("action", "chat");
					json.put("actionType", "receive");
					json.put("targetid", targetId);
					
					String jsonStr = json.toString();
					jsonStr = Crypto.encode(new Crypto(cryptoKey).encrypt(jsonStr));
					
					com.network.http.MultipartUploader requester = new com.network.http.MultipartUploader(context);
					requester.setUrl(serverUrl);
		    		requester.setMultipart(true);
		    		requester.addParam("v", jsonStr);
		    		requester.addParam("t", targetId);
		    		requester.execute();
		    		String resultStr = requester.getResponse();
		    		
		    		if (!resultStr.equals("")) {
		    			JSONArray resultObjs = new JSONArray(resultStr);
		    			
		    			for(int i=0; i<resultObjs.length(); i++) {
		    				JSONObject jsonObj = resultObjs.getJSONObject(i);
		    				
		    				// A delete entry wipes every local message to or from that sender,
		    				// along with its summary row.
		    				if (jsonObj.getString("msgType").equals("delete")) {
		    					String sql = "DELETE FROM chat WHERE userid=? or targetid=?;";
		    					database.execSQL(sql, new Object[]{jsonObj.getString("userid"), jsonObj.getString("userid")});
		    					
		    					sql = "DELETE FROM chatList WHERE targetid=?;";
		    					database.execSQL(sql, new Object[]{jsonObj.getString("userid")});
		    				} else {		    					
		    					// Entries from blocked senders are skipped without being stored.
		    					if (!FriendManager.isBlocked(jsonObj.getString("userid"))) {		    						
		    						String sql;
		    						Object[] args;
		    						// values from the server are bound, so quotes in them are stored as sent
		    						if (jsonObj.getString("msgType").equals("photo")) {
		    							// Incoming rows are stored unread with confirmYN N and the
		    							// server's regDate, with quotes stripped from the
		    							// nicknames.
		    							sql = "INSERT INTO chat VALUES (null,?,?,?,?,?,?,?,?,?,?,?,?,'N');";
		    							database.execSQL(sql, new Object[]{jsonObj.getString("userid"), jsonObj.getString("nickname").replace("'", ""), jsonObj.getString("sex"), jsonObj.getString("birthYear"), jsonObj.getString("targetid"), jsonObj.getString("targetNickname").replace("'", ""), jsonObj.getString("targetSex"), jsonObj.getString("targetBirthYear"), jsonObj.getString("distance"), jsonObj.getString("msgType"), jsonObj.getString("msg"), jsonObj.getString("regDate")});
		    							
		    							Cursor cursor = database.rawQuery("SELECT idx FROM chatList where targetid=?", new String[]{jsonObj.getString("userid")});
		    							// A new summary row starts at unread count 1 and an
		    							// existing one is incremented, so the count grows by one
		    							// per stored entry.
		    							if (cursor.getCount() == 0) {
		    								sql = "INSERT INTO chatList VALUES (null,?,?,?,?,?,'1',?,'사진',?);";
		    								args = new Object[]{jsonObj.getString("userid"), jsonObj.getString("nickname").replace("'", ""), jsonObj.getString("sex"), jsonObj.getString("birthYear"), jsonObj.getString("distance"), jsonObj.getString("msgType"), jsonObj.getString("regDate")};
		    							} else {
		    								sql = "UPDATE chatList SET targetNickname=?,targetSex=?,targetBirthYear=?,distance=?,unConfirmCnt=unConfirmCnt+1,msgType=?,msg='사진',regDate=? WHERE targetid=?;";
		    								args = new Object[]{jsonObj.getString("nickname").replace("'", ""), jsonObj.getString("sex"), jsonObj.getString("birthYear"), jsonObj.getString("distance"), jsonObj.getString("msgType"), jsonObj.getString("regDate"), jsonObj.getString("userid")};
		    							}
		    							database.execSQL(sql, args);
		    							
		    							cursor.close();
		    						} else {
		    							sql = "INSERT INTO chat VALUES (null,?,?,?,?,?,?,?,?,?,?,?,?,'N');";
		    							database.execSQL(sql, new Object[]{jsonObj.getString("userid"), jsonObj.getString("nickname").replace("'", ""), jsonObj.getString("sex"), jsonObj.getString("birthYear"), jsonObj.getString("targetid"), jsonObj.getString("targetNickname").replace("'", ""), jsonObj.getString("targetSex"), jsonObj.getString("targetBirthYear"), jsonObj.getString("distance"), jsonObj.getString("msgType"), jsonObj.getString("msg"), jsonObj.getString("regDate")});
		    							
		    							Cursor cursor = database.rawQuery("SELECT idx FROM chatList where targetid=?", new String[]{jsonObj.getString("userid")});
		    							if (cursor.getCount() == 0) {
		    								sql = "INSERT INTO chatList VALUES (null,?,?,?,?,?,'1',?,?,?);";
		    								args = new Object[]{jsonObj.getString("userid"), jsonObj.getString("nickname").replace("'", ""), jsonObj.getString("sex"), jsonObj.getString("birthYear"), jsonObj.getString("distance"), jsonObj.getString("msgType"), jsonObj.getString("msg"), jsonObj.getString("regDate")};
		    							} else {
		    								sql = "UPDATE chatList SET targetNickname=?,targetSex=?,targetBirthYear=?,distance=?,unConfirmCnt=unConfirmCnt+1,msgType=?,msg=?,regDate=? WHERE targetid=?;";
		    								args = new Object[]{jsonObj.getString("nickname").replace("'", ""), jsonObj.getString("sex"), jsonObj.getString("birthYear"), jsonObj.getString("distance"), jsonObj.getString("msgType"), jsonObj.getString("msg"), jsonObj.getString("regDate"), jsonObj.getString("userid")};
		    							}
		    							database.execSQL(sql, args);
		    							
		    							cursor.close();
		    						}
		    					}
		    				}
		    			}
		    		}
		    		
				} catch (Exception e) {
					// runs on a worker thread, so the toast is posted to the main thread
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, "메세지 수신 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				// Runs whether or not the loop failed; an exception part-way leaves earlier
				// entries stored and the rest unprocessed.
				database.close();
				
				return null;
			}
		}.execute(null, null, null);
	}
	
	/**
	 * Sums the unread counts over all summary rows, synchronously on the calling thread, and
	 * closes the database before returning.
	 */
	public int getUnreadCount() {
		if (!isDbReady) {
			return 0;
		}
		
		int unConfirmCnt = 0;
		Cursor cursor = database.rawQuery("select sum(unConfirmCnt) as unConfirmCnt from chatList;", null);
		cursor.moveToFirst();
		
		// An aggregate query with no GROUP BY yields one row even on an empty table, so this check
		// passes.
		if (cursor.getCount() != 0) {
			unConfirmCnt = cursor.getInt(cursor.getColumnIndex("unConfirmCnt"));
		}
		
		cursor.close();
		
		database.close();
		
		return unConfirmCnt;
	}
	
	/**
	 * Collects partners who are not friends, asks the server to delete those conversations, and on
	 * success deletes them locally.
	 */
	public void deleteNonFriendChats(String userId) {
		if (!isDbReady) {
			return;
		}
		
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				
				try {
					// Candidates are chosen by the friend table and then filtered again by
					// FriendManager.isFriend; their ids are joined with ///, so a and b give
					// a///b.
					Cursor cursor = database.rawQuery("SELECT targetid FROM chatList WHERE targetid NOT IN (SELECT targetid FROM friend WHERE type='friend');", null);
					cursor.moveToFirst();
					
					int leng = cursor.getCount();
					
					String targetIds = "";
					if (leng > 0) {
						for (int i=0; i<leng; i++){
							if (!FriendManager.isFriend(cursor.getString(cursor.getColumnIndex("targetid")))) {
								if (targetIds.length()<1) {
									targetIds += cursor.getString(cursor.getColumnIndex("targetid"));
								} else {
									targetIds += "///"+cursor.getString(cursor.getColumnIndex("targetid"));
								}
							}
							
							cursor.moveToNext();
						}
					} else {
						cursor.close();
						// With no candidates the request is skipped, and none tells onPostExecute
						// to do nothing and show nothing.
						return "none";
					}
					
					cursor.close();
					
					JSONObject json = new JSONObject();
					json.put("view", "action");
					json.put("action", "chat");
					json.put("actionType", "deleteAll");
					json.put("userid", userId);
					json.put("targetid", targetIds);
					
					String jsonStr = json.toString();
					jsonStr = Crypto.encode(new Crypto(cryptoKey).encrypt(jsonStr));
					
					com.network.http.MultipartUploader requester = new com.network.http.MultipartUploader(context);
					requester.setUrl(serverUrl);
		    		requester.setMultipart(true);
		    		requester.addParam("v", jsonStr);
		    		requester.addParam("t", userId);
		    		requester.execute();
		    		return requester.getResponse();
				} catch (Exception e) {
					// An empty string marks a failure and leads to the error toast.
					return "";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (result.equals("success")) {
					// The local delete uses only the friend table, not the FriendManager filter;
					// chat rows go only when neither side is a friend.
					String sql = "DELETE FROM chat WHERE userid NOT IN (SELECT targetid FROM friend WHERE type='friend') and targetid NOT IN (SELECT targetid FROM friend WHERE type='friend');";
					database.execSQL(sql);
					
					sql = "DELETE FROM chatList WHERE targetid NOT IN (SELECT targetid FROM friend WHERE type='friend');";
					database.execSQL(sql);
				} else if (!result.equals("none")) {
					Toast.makeText(context, "삭제 중 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				}
				
				database.close();
			}
			
		}.execute(null, null, null);
	}

}
