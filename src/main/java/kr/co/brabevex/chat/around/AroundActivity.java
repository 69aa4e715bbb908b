package kr.co.brabevex.chat.around;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.network.http.MultipartUploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.common.BaseActivity;
import kr.co.brabevex.chat.common.SessionTask;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.message.MessageActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The users near ChatConfig.latitude/longitude, nearest first, as the server lists them; a tap
 * opens MessageActivity with targetInfo "id///nickname///M or F///age///distance".
 */
public class AroundActivity extends BaseActivity {

	private Context context = this;
	private ListView aroundListView;
	private TextView headerText;
	private ArrayList<Map<String, String>> users = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DeviceUtils.setSecureFlag(this);
		setContentView(R.layout.activity_around);

		View headerView = View.inflate(this, R.layout.list_header, null);
		headerText = (TextView) headerView.findViewById(R.id.header_tv);

		aroundListView = (ListView) findViewById(R.id.around_lv);
		aroundListView.addHeaderView(headerView);
		adapter = new SimpleAdapter(context, users, R.layout.item_around,
				new String[]{"nickname", "profile", "distance"},
				new int[]{R.id.nickname_tv, R.id.profile_tv, R.id.distance_tv});
		aroundListView.setAdapter(adapter);

		aroundListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = aroundListView.getItemAtPosition(position);
				if (item instanceof Map) {
					Intent intent = new Intent(context, MessageActivity.class);
					intent.putExtra("targetInfo", ((Map<String, String>) item).get("targetInfo"));
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadUsers();
	}

	private void loadUsers() {
		// without a position there is nobody to measure from
		if (ChatConfig.latitude <= 0.0 || ChatConfig.longitude <= 0.0) {
			users.clear();
			adapter.notifyDataSetChanged();
			headerText.setVisibility(View.VISIBLE);
			headerText.setText("\n단말기에서 위치정보를 받아오지 못하였습니다.\n\n단말기 설정에서 위치정보 사용을 허용하신 후에 이용하여 주십시오.\n");
			return;
		}
		new AroundTask().execute();
	}

	/**
	 * Asks the server (action around) for the users near the phone.
	 */
	class AroundTask extends SessionTask {
		AroundTask() {
			super(AroundActivity.this, null, null);
		}

		@Override
		protected JSONObject request() throws Exception {
			JSONObject json = new JSONObject();
			json.put("action", "around");
			json.put("userid", session.getUserId());
			json.put("latitude", ChatConfig.latitude);
			json.put("longitude", ChatConfig.longitude);
			return json;
		}

		@Override
		protected MultipartUploader connector(JSONObject json) throws Exception {
			MultipartUploader connector = super.connector(json);
			connector.setReferer(ChatConfig.chatUrl);
			return connector;
		}

		@Override
		protected void onPostExecute(String result) {
			users.clear();
			try {
				JSONObject json = new JSONObject(result);
				if (!json.getString("result").equals("success")) {
					throw new Exception(json.optString("msg"));
				}
				JSONArray list = json.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject u = list.getJSONObject(i);
					String sex = u.getString("sex").equals("M") ? "M" : "F";
					String distance = u.getString("distance") + "km";
					Map<String, String> row = new HashMap<String, String>();
					row.put("nickname", u.getString("nickname"));
					row.put("profile", (sex.equals("M") ? "남" : "여") + u.getInt("age"));
					row.put("distance", distance);
					row.put("targetInfo", u.getString("userid") + "///" + u.getString("nickname") + "///" + sex + "///" + u.getInt("age") + "///" + distance);
					users.add(row);
				}
				if (users.size() == 0) {
					headerText.setVisibility(View.VISIBLE);
					headerText.setText("주변에 회원이 없습니다.");
				} else {
					headerText.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				headerText.setVisibility(View.VISIBLE);
				headerText.setText("\n접속자가 많아 서비스가 지연되고 있습니다.\n잠시 후에 다시 시도하여 주십시오.\n");
			}
			adapter.notifyDataSetChanged();
		}
	}
}
