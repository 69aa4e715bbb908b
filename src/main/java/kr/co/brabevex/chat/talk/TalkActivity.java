/*
 * Shows a paged list of talks filtered by a category kept in UserPrefs. initViews wires five
 * category buttons, a header, a footer and the write entry, then loads the first page. loadTalks
 * starts a TalkListTask that fills the adapter's list after lastItemId, and listCallback refreshes
 * the view, moves lastItemId forward and toggles the header and footer. A category change or an OK
 * result from the write screen resets lastItemId to 0 so the next load starts fresh. Header and
 * footer clicks keep the current lastItemId, to retry or to fetch the next page.
 */
package kr.co.brabevex.chat.talk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.common.BaseActivity;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.talk.adapter.TalkAdapter;
import kr.co.brabevex.chat.talk.task.TalkListTask;

public class TalkActivity extends BaseActivity {
	
	private Context context = this;
	private UserPrefs session;
	private String category = "";
	private HashMap<String, Button> categoryButtons;
	
	private ListView talkListView;
	private TextView headerText;
	private Button footerButton;
	private TalkAdapter talkAdapter;
	
	private int pageSize = 100;
	/**
	 * Zero marks a fresh load; listCallback scrolls to the top only in that case.
	 */
	private int lastItemId = 0;
	
	private void initViews() {

		this.session = UserPrefs.getInstance(context);
		this.category = session.getTalkCategory();
		
		this.categoryButtons = new HashMap<String, Button>();
		// These keys are the category strings that loadTalks checks and the session stores.
		this.categoryButtons.put("all", (Button) findViewById(R.id.category_all));
		this.categoryButtons.put("5km", (Button) findViewById(R.id.category_5km));
		this.categoryButtons.put("10km", (Button) findViewById(R.id.category_10km));
		this.categoryButtons.put("20km", (Button) findViewById(R.id.category_20km));
		this.categoryButtons.put("my", (Button) findViewById(R.id.category_my));
		
		
		for (final Map.Entry<String, Button> entry : this.categoryButtons.entrySet()) {
			final String key = entry.getKey();
			entry.getValue().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					category = key;
					updateCategoryButtons();
					
					// Reset so the new category loads from its first page.
					lastItemId = 0;
					loadTalks();
				}
			});
		}
		
		((LinearLayout) findViewById(R.id.write_ll)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Request code 0 is the one onActivityResult matches.
				startActivityForResult(new Intent(context, TalkWriteActivity.class), 0);
			}
		});

		View headerView = View.inflate(this, R.layout.list_header, null);
		this.headerText = (TextView) headerView.findViewById(R.id.header_tv);
		headerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Acts as the retry action for the failure and no-location messages shown in the
				// header.
				loadTalks();
			}
		});

		View footerView = View.inflate(this, R.layout.list_footer, null);
		this.footerButton = (Button) footerView.findViewById(R.id.footer_btn);
		footerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the page after the current lastItemId.
				loadTalks();
			}
		});

		this.talkListView = (ListView) findViewById(R.id.talk_lv);
		this.talkAdapter = new TalkAdapter(context, null);

		// Header and footer are added before setAdapter, which older Android versions require.
		this.talkListView.addHeaderView(headerView);
		this.talkListView.addFooterView(footerView);
		this.talkListView.setAdapter(this.talkAdapter);
		
		// Page size is taken from ChatConfig.talkPageSize, replacing the 100 default; the footer
		// logic compares against it.
		this.pageSize = ChatConfig.talkPageSize;
		this.lastItemId = 0;
		
		this.updateCategoryButtons();
		
		this.loadTalks();
	}
	
	Callback<TalkListTask> listCallback = new Callback<TalkListTask>() {
		@Override
		public void accept(TalkListTask task) {
			if (task.isSuccess()) {
				talkAdapter.notifyDataSetChanged();

				if (lastItemId == 0) {
					talkListView.setSelection(0);
					talkListView.smoothScrollToPosition(0);
				}
				
				// The next footer load continues after this id.
				lastItemId = talkAdapter.getLastTalkId();
				if (talkAdapter.getCount() == 0) {
					headerText.setVisibility(View.VISIBLE);
					headerText.setText("토크가 존재하지 않습니다.");
				} else {
					headerText.setVisibility(View.GONE);
				}
				
				// A short page means no more data; for example, with pageSize 100 and 37 results
				// the footer is hidden.
				if (task.getResultCount() < pageSize)
					footerButton.setVisibility(View.GONE);
				else
					footerButton.setVisibility(View.VISIBLE);
			} else {
				headerText.setVisibility(View.VISIBLE);
				// The red retry text works because a header click calls loadTalks again.
				headerText.setText(Html.fromHtml("<br/>접속자가 많아 서비스가 지연되고 있습니다<br/>잠시 후에 다시 시도하여 주십시오<br/><br/><font color=\"red\">[다시 시도하기]</font><br/>"));
			}
		}
	};

	private void loadTalks() {
		// distance categories need a known location
		if ((!(ChatConfig.latitude <= 0.0) && !(ChatConfig.longitude <= 0.0)) ||
				(!category.equals("5km") && !category.equals("10km") && !category.equals("20km"))) {
			new TalkListTask(context, this.talkAdapter.getTalkList(), category, pageSize, lastItemId, listCallback).execute(null, null, null);
		} else {
			headerText.setVisibility(View.VISIBLE);
			headerText.setText("\n단말기에서 위치정보를 받아오지 못하였습니다.\n\n단말기 설정에서 위치정보 사용을 허용하신 후에 이용하여 주십시오.\n");
			// Cleared so results from a previous category do not stay under the message.
			this.talkAdapter.getTalkList().clear();
			this.talkAdapter.notifyDataSetChanged();
		}
	}

	public void updateCategoryButtons() {
		// Saved so the next initViews restores this category.
		this.session.setTalkCategory(category);
		
		for (Map.Entry<String, Button> entry : this.categoryButtons.entrySet()) {
			String key = entry.getKey();
			Button button = entry.getValue();
			boolean selected = false;
			if (key.equals(category)) {
				button.setTextColor(Color.parseColor("#FF6600"));
				selected = true;
			} else {
				button.setTextColor(Color.parseColor("#6E6E6E"));
				selected = false;
			}
			
			button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the write screen reloads the list from the start.
		if (resultCode == Activity.RESULT_OK && requestCode == 0) {
			this.lastItemId = 0;
			this.loadTalks();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set before the layout is inflated, together with the rest of the window setup.
		DeviceUtils.setSecureFlag(this);
		setContentView(R.layout.activity_talk);
		
		this.initViews();
	}

}
