/*
 * Shows a paged list of market posts filtered by category, with a list header for empty or error
 * messages and a footer button for the next page. Category buttons, the header, the footer and the
 * write screen's result all lead to loadPosts, which starts a MarketListTask with the current
 * category, pageSize and offset. loadCallback then refreshes the adapter and moves offset forward
 * from it. The chosen category is stored in UserPrefs so the list reopens on it, and every
 * category change resets offset to 0 before loading.
 */
package kr.co.brabevex.chat.market;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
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
import kr.co.brabevex.chat.market.adapter.MarketAdapter;
import kr.co.brabevex.chat.market.task.MarketListTask;

public class MarketActivity extends BaseActivity {

	private Context context = this;

	private MarketAdapter adapter;
	private ListView listView;
	private Button allButton;
	private HashMap<String, Button> categoryButtons;
	private Button footerButton;
	private TextView headerText;
	private UserPrefs userSession;

	
	/**
	 * Key of the current filter: "all" selects the all button, any other value should be one of
	 * the categoryButtons keys.
	 */
	private String category = "";
	private int pageSize = 100;
	/**
	 * Start position for the next MarketListTask; 0 means a fresh first page, and later values
	 * come from adapter.getOffset() after each successful load.
	 */
	private int offset = 0;

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DeviceUtils.setSecureFlag(this);
		setContentView(R.layout.activity_market);

		initViews();

	}

	/* 화면을 꾸미는 함수 */
	private void initViews() {

		userSession = UserPrefs.getInstance(context);
		// The stored value may not match any button; it is checked once the button map is filled
		// and replaced by "all" if unknown.
		category = userSession.getMarketCategory();

		allButton = (Button) findViewById(R.id.category_all_btn);
		allButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				category = "all";
				// Resetting offset before loadPosts makes the task fetch from the start and makes
				// the callback scroll back to the top.
				offset = 0;

				loadPosts();
				selectCategory(category, true);
			}
		});

		categoryButtons = new HashMap<String, Button>();
		categoryButtons.put("mobile",
				(Button) findViewById(R.id.category_mobile_btn));
		categoryButtons.put("computer",
				(Button) findViewById(R.id.category_computer_btn));
		categoryButtons.put("elecron",
				(Button) findViewById(R.id.category_electron_btn));
		categoryButtons.put("luxury",
				(Button) findViewById(R.id.category_luxury_btn));
		categoryButtons.put("fashion",
				(Button) findViewById(R.id.category_fashion_btn));
		categoryButtons.put("coupon",
				(Button) findViewById(R.id.category_coupon_btn));
		categoryButtons.put("living",
				(Button) findViewById(R.id.category_living_btn));
		categoryButtons.put("beauty",
				(Button) findViewById(R.id.category_beauty_btn));
		categoryButtons.put("book",
				(Button) findViewById(R.id.category_book_btn));
		categoryButtons.put("game",
				(Button) findViewById(R.id.category_game_btn));
		categoryButtons.put("etc", (Button) findViewById(R.id.category_etc_btn));

		
		// Each listener captures its own final key, so a click sets category to that button's key.
		for (Map.Entry<String, Button> entry : categoryButtons.entrySet()) {
			final String categoryKey = entry.getKey();
			Button btn = entry.getValue();
			
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					category = categoryKey;
					offset = 0;
					
					loadPosts();
					selectCategory(category, true);
				}
			});
		}

		// Runs after the map is filled so containsKey sees every button; for example, a stored ""
		// becomes "all".
		if (!category.equals("all") && !categoryButtons.containsKey(category)) {
			category = "all";
		}

		Button writeBtn = (Button) findViewById(R.id.write_btn);
		writeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, MarketWriteActivity.class);
				// MarketWriteActivity preselects this category, and request code 0 is what
				// onActivityResult checks when it returns.
				intent.putExtra("category", category);
				startActivityForResult(intent, 0);
			}
		});

		View header = View.inflate(this, R.layout.list_header, null);
		headerText = (TextView) header.findViewById(R.id.header_tv);
		headerText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the header shows the error text, tapping it retries the same load with
				// unchanged category and offset.
				loadPosts();
			}
		});

		View footer = View.inflate(this, R.layout.list_footer, null);
		footerButton = (Button) footer.findViewById(R.id.footer_btn);

		footerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Loads the next page, because offset already points past the items the adapter
				// holds.
				loadPosts();
			}
		});

		listView = (ListView) findViewById(R.id.marketListView);
		listView.addHeaderView(header);
		listView.addFooterView(footer);

		// The adapter starts empty; loadPosts hands adapter.getItems() to each MarketListTask, and
		// the callback only notifies the adapter afterwards.
		adapter = new MarketAdapter(context, null);
		listView.setAdapter(adapter);

		// The configured page size replaces the field default of 100 before the first load.
		pageSize = ChatConfig.marketPageSize;
		offset = 0;

		loadPosts();
		selectCategory(category, false);
	}

	Callback<MarketListTask> loadCallback = new Callback<MarketListTask>() {
		@Override
		public void accept(MarketListTask result) {
			if (result.isSuccess()) {
				adapter.notifyDataSetChanged();

				// offset still holds the value used for this request, so 0 marks a first page and
				// the list jumps to the top.
				if (offset == 0) {
					listView.setSelection(0);
					listView.smoothScrollToPosition(0);
				}

				// Must follow the check above; from here on offset reflects the items now held.
				offset = adapter.getOffset();

				if (adapter.getCount() == 0) {
					headerText.setVisibility(View.VISIBLE);
					headerText.setText("게시물이 존재하지 않습니다.");
				} else {
					headerText.setVisibility(View.GONE);
				}

				// A short page means no more items: with pageSize 20, a result of 13 hides the
				// footer, while exactly 20 shows it even if the next page turns out empty.
				if (result.getResultCount() < pageSize) {
					footerButton.setVisibility(View.GONE);
				} else {
					footerButton.setVisibility(View.VISIBLE);
				}

			} else {
				// On failure only the header changes to a retry message; the list and footer keep
				// their previous state.
				headerText.setVisibility(View.VISIBLE);
				headerText
						.setText(Html
								.fromHtml("<br/>접속자가 많아 서비스가 지연되고 있습니다<br/>잠시 후에 다시 시도하여 주십시오<br/><br/><font color=\"red\">[다시 시도하기]</font><br/>"));
			}
		}
	};

	private void loadPosts() {
		MarketListTask task = new MarketListTask(context, adapter.getItems(),
				category, pageSize, offset, loadCallback);
		task.execute(null, null, null);
	}

	/* 카테고리 버튼관련 */
	@SuppressWarnings("deprecation")
	public void selectCategory(String selected, Boolean save) {

		// Updates only the look of the category bar, so one button appears selected when selected
		// is "all" or a known key. save is true for user choices and false for the initial
		// display, which leaves the stored category as it was.
		if (save)
			userSession.setMarketCategory(selected);

		if (selected.equals("all")) {
			allButton.setTextColor(getResources().getColor(android.R.color.white));
			allButton.setBackgroundResource(R.drawable.market_category_left_on);
		} else {
			allButton.setTextColor(getResources().getColor(android.R.color.black));
			allButton.setBackgroundResource(R.drawable.market_category_left_off);
		}

		int small_paddingTop = DeviceUtils.dpToPx(context, 16);
		int xsmall_paddingLeft_Right = DeviceUtils.dpToPx(context, 12);

		// Padding is applied after setBackgroundResource, which can replace padding with the
		// drawable's own.
		allButton.setPadding(xsmall_paddingLeft_Right, small_paddingTop, xsmall_paddingLeft_Right, small_paddingTop);

		for (Map.Entry<String, Button> entry : categoryButtons.entrySet()) {
			String categoryKey = entry.getKey();
			Button btn = entry.getValue();
			if (categoryKey.equals(selected)) {
				btn.setTextColor(getResources().getColor(android.R.color.white));
				btn.setBackgroundColor(getResources().getColor(R.color.lightOrange));
			} else {
				btn.setTextColor(getResources().getColor(android.R.color.black));
				btn.setBackgroundColor(getResources().getColor(android.R.color.white));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a successful return from MarketWriteActivity reloads the list.
		if (resultCode == RESULT_OK && requestCode == 0) {
			// 저장했던 카테고리있다면 받아오기
			if (data.hasExtra("category") && !category.equals("all")) {
				// The returned category is used only when the list was not on "all"; from "all",
				// or without the extra, the list stays on "all".
				category = data.getStringExtra("category");
			} else {
				category = "all";
			}

			// Reloads from the first page so the new post can appear at the top.
			offset = 0;
			loadPosts();
			selectCategory(category, true);
		}
	}
}
