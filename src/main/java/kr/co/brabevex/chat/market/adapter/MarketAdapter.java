/*
 * Adapts a MarketList to rows inflated from item_market, refilling recycled rows in getView. The
 * constructor reads the user's token, id, nickname, sex and age from UserPrefs once, so later
 * changes to those settings reach only a newly built adapter. Each row's button depends on whether
 * the post's userId equals the stored id. Own posts get a delete flow that removes the post from
 * the shared list after a successful DeleteMarketTask. Other posts get a message dialog filled
 * from the stored values and the post's fields. Pictures load asynchronously through the image
 * loader singleton.
 */
package kr.co.brabevex.chat.market.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.HashMap;

import kr.co.brabevex.chat.ChatConfig;
import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.common.PhotoActivity;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.market.dialog.PostDeleteDialog;
import kr.co.brabevex.chat.market.model.Market;
import kr.co.brabevex.chat.market.model.MarketList;
import kr.co.brabevex.chat.market.task.DeleteMarketTask;
import kr.co.brabevex.chat.message.dialog.MessageSendDialogs;

/**
 * List adapter for market posts: text, category, author, distance, time and the post's picture;
 * a delete button on the user's own posts, a message button on others'.
 */
public class MarketAdapter extends BaseAdapter {
	/**
	 * Keys must equal the category string a post carries; a key not in the map is shown as it is.
	 */
	private static final HashMap<String, String> CATEGORY_NAMES = new HashMap<String, String>();
	static {
		// Filled once when the class loads. Each pair maps a category key to its display label.
		String[][] names = { { "mobile", "모바일" }, { "computer", "컴퓨터" }, { "elecron", "가전" }, { "luxury", "명품" },
				{ "fashion", "패션" }, { "coupon", "쿠폰" }, { "living", "생활" }, { "beauty", "뷰티" }, { "book", "도서" },
				{ "game", "게임" }, { "etc", "기타" } };
		for (String[] n : names)
			CATEGORY_NAMES.put(n[0], n[1]);
	}

	private Context context;
	private MarketList items;
	private LayoutInflater inflater;
	private String userKey;
	private String userId;
	private String userInfo;
	private ImageLoader imageLoader;
	/**
	 * The empty drawable stands in while loading, for an empty URI and on failure. Results are
	 * cached in memory and on disk and downsampled by powers of two.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.empty)
			.showImageForEmptyUri(R.drawable.empty)
			.showImageOnFail(R.drawable.empty)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.build();

	public MarketAdapter(Context context, MarketList items) {
		this.context = context;
		// A null list becomes an empty one, so getCount and getOffset never see null.
		this.items = items != null ? items : new MarketList();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = ImageLoader.getInstance();
		// Only initialises when no one has yet; initImageLoader then records this context's
		// application.
		if (!imageLoader.isInited()) {
			DeviceUtils.initImageLoader(context);
		}
		UserPrefs prefs = UserPrefs.getInstance(context);
		this.userKey = prefs.getToken();
		this.userId = prefs.getUserId();
		// For example id "u1", nickname "abc", sex "남", age 25 gives "u1///abc///남///25", the
		// sender string handed to the message dialog.
		this.userInfo = userId + "///" + prefs.getNickname() + "///" + prefs.getSex() + "///" + prefs.getAge();
	}

	public MarketList getItems() {
		return this.items;
	}

	/** the offset of the next page: the posts loaded so far */
	public int getOffset() {
		// For example, with 20 posts loaded the next request starts at 20. A successful delete
		// shrinks the list, and with it this offset, by one.
		return this.items.size();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across deletions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row keeps its old listeners and picture, which is why the photo state is
		// reset below.
		if (v == null)
			v = inflater.inflate(R.layout.item_market, parent, false);
		ImageView photo = (ImageView) v.findViewById(R.id.photo_iv);
		TextView content = (TextView) v.findViewById(R.id.content_tv);
		TextView categoryView = (TextView) v.findViewById(R.id.category_tv);
		TextView info = (TextView) v.findViewById(R.id.info_tv);
		Button actionButton = (Button) v.findViewById(R.id.action_btn);

		final Market item = this.items.get(position);
		content.setText(item.content);
		String categoryName = CATEGORY_NAMES.get(item.category);
		// For example "book" shows "[도서]", while an unknown key "xyz" shows "[xyz]".
		categoryView.setText("[" + (categoryName != null ? categoryName : item.category) + "]");
		// Any value other than "남", including "", gets the second colour.
		String color = item.sex.equals("남") ? "#6699FF" : "#FF66FF";
		// Rounded to whole km, for example "3.6" becomes 4. A string that is not a double throws
		// NumberFormatException here.
		final long distance = Math.round(Double.parseDouble(item.distance));
		// Only the bracketed sex and age and the nickname take the colour; the time and distance
		// stay plain.
		info.setText(Html.fromHtml(item.time + " <font color=\"" + color + "\">[" + item.sex + item.age + "세]" + item.nickname + "</font> " + distance + "km"));

		// Cancelling the pending load and dropping the old click stop a recycled row from showing,
		// or opening, the previous post's picture.
		imageLoader.cancelDisplayTask(photo);
		photo.setOnClickListener(null);
		if (item.photo.length() > 0) {
			photo.setVisibility(View.VISIBLE);
			final String photoUrl = ChatConfig.marketImageUrl + item.photo;
			// The click to the full-screen viewer is attached only once loading completes, so a
			// failed or still-loading picture opens nothing.
			imageLoader.displayImage(photoUrl, photo, displayOptions, new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, PhotoActivity.class);
							intent.putExtra("url", photoUrl);
							context.startActivity(intent);
						}
					});
				}
			});
		} else {
			photo.setVisibility(View.GONE);
		}

		// An own post is recognised only by equal user ids, compared against the id stored when
		// the adapter was built.
		if (item.userId.equals(userId)) {
			actionButton.setText("삭제");
			actionButton.setTextColor(Color.parseColor("#CC0033"));
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PostDeleteDialog.showDeleteDialog(context, item, new Callback<DeleteMarketTask>() {
						@Override
						public void accept(DeleteMarketTask task) {
							// Looked up again by id when the delete finishes, because the post's
							// position may have moved since the click; -1 means it is already
							// gone, so nothing is removed.
							int pos = items.indexOfId(item.id);
							if (task.isSuccess() && pos != -1) {
								items.remove(pos);
								notifyDataSetChanged();
							}
						}
					});
				}
			});
		} else {
			actionButton.setText("쪽지쓰기");
			actionButton.setTextColor(Color.parseColor("#000000"));
			actionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String receiverInfo = item.nickname + " (" + item.sex + item.age + "세)";
					// The receiver string has the form "id///nickname///sex///age///distance",
					// using the rounded km.
					String receiver = item.userId + "///" + item.nickname + "///" + item.sex + "///" + item.age + "///" + distance;
					// For example a post with id 7 and a picture gives "#7\n[사진]\n내용: " followed
					// by the content and a newline.
					String postInfo = "#" + item.id + "\n" + (item.photo.length() > 0 ? "[사진]\n" : "") + "내용: " + item.content + "\n";
					// "Market" tells the dialog the message comes from the market list; userKey
					// and userInfo are the values read in the constructor.
					MessageSendDialogs.showSendWithReportPopup(context, receiverInfo, "Market", userKey, userInfo, receiver, postInfo);
				}
			});
		}
		return v;
	}
}
