/*
 * Binds MessageListItem entries to list rows showing an avatar or photo thumbnail, a
 * gender-colored nickname and age, the unread count, a friend or block badge, the elapsed time and
 * a one-line last message. Callers change the list from getItems() in place and then call
 * notifyDataSetChanged, which here also sorts it. Photo state is fetched lazily: while an item is
 * unchecked, a PhotoCheckTask stores its result on the item and notifies again, so a later bind
 * loads the thumbnail through the shared ImageLoader.
 */
package kr.co.brabevex.chat.message.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.chatstore.FriendManager;
import kr.co.brabevex.chat.common.PhotoActivity;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.billing.TimeFormatter;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.message.model.MessageList;
import kr.co.brabevex.chat.message.model.MessageListItem;
import kr.co.brabevex.chat.profile.photo.PhotoInfo;
import kr.co.brabevex.chat.profile.task.PhotoCheckTask;

public class MessageListAdapter extends BaseAdapter {
	private Context context;
	private MessageList items;
	private LayoutInflater inflater;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Rows show the empty drawable while loading, for a missing URI and on failure;
	 * resetViewBeforeLoading clears a recycled row's old image, and loaded images are cached in
	 * memory and on disk.
	 */
	private DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.empty)
		.showImageForEmptyUri(R.drawable.empty)
		.showImageOnFail(R.drawable.empty)
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.resetViewBeforeLoading(true)
		.delayBeforeLoading(0)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();
	
	public MessageListAdapter(Context context, MessageList items) {
		this.context = context;
		this.items = items;
		
		initialize();
	}
	
	/**
	 * A null list is replaced by an empty one, so getCount and getItems never see null. The shared
	 * ImageLoader is set up here when it is not yet initialized, since displayImage needs an
	 * initialized loader.
	 */
	private void initialize() {
		if (items == null) {
			items = new MessageList();
		}
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = ImageLoader.getInstance();
		
		if (!imageLoader.isInited()) {
            DeviceUtils.initImageLoader(context);
		}
	}
	
	public MessageListItem getItemAt(int position) {
		return items.get(position);
	}

    public MessageList getItems() {
        return items;
    }
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they change whenever sortItems reorders the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		// Rows are recycled: a new row stores its views in a ViewHolder tag and a reused row reads
		// them back, so every field below has to be set on each bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_message_list, parent, false);
			
			holder = new ViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.photo_iv);
			holder.photoCheck = (TextView) convertView.findViewById(R.id.photo_check_tv);
			holder.unConfirmCount = (TextView) convertView.findViewById(R.id.un_confirm_cnt_tv);
			holder.messageLayout = (LinearLayout) convertView.findViewById(R.id.msg_ll);
			holder.nickname = (TextView) convertView.findViewById(R.id.nickname_tv);
			holder.profile = (TextView) convertView.findViewById(R.id.profile_tv);
			holder.distance = (TextView) convertView.findViewById(R.id.distance_tv);
			holder.friendBadge = (TextView) convertView.findViewById(R.id.friend_tv);
			holder.regDate = (TextView) convertView.findViewById(R.id.reg_date_tv);
			holder.content = (TextView) convertView.findViewById(R.id.content_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final MessageListItem item = getItemAt(position);

		// Resets the photo and placeholder visibility, because a reused row may still hide the
		// photo for an earlier item.
		holder.photo.setVisibility(View.VISIBLE);
		holder.photoCheck.setVisibility(View.GONE);
		
		// gender "M" is male, anything else shows as female. A null gender throws.
		if (item.gender.equals("M")) {
			holder.photo.setImageResource(R.drawable.avatar_m);
			holder.nickname.setTextColor(Color.parseColor("#6699FF"));
			holder.profile.setText(String.format("남%s세", DeviceUtils.ageFromBirthYear(item.birthYear)));
		} else {
			holder.photo.setImageResource(R.drawable.avatar_f);
			holder.nickname.setTextColor(Color.parseColor("#FF66FF"));
			holder.profile.setText(String.format("여%s세", DeviceUtils.ageFromBirthYear(item.birthYear)));
		}

		// A recycled ImageView may still be loading another item's photo; cancelling it keeps that
		// late image off this row.
		if (imageLoader.getLoadingUriForView(holder.photo) != null) {
			imageLoader.cancelDisplayTask(holder.photo);
		}
		holder.photo.setOnClickListener(null);
		
		// photoChecked means the photo check has finished; until then every bind starts a new
		// PhotoCheckTask, so one item can start several before the first returns.
		if (item.photoChecked) {
			// photoYN "Y" with photoConfirmYN "Y" loads the thumbnail; "Y" with anything else shows
			// the placeholder text; otherwise the default avatar stays.
			if (item.photoYN.equals("Y")) {
				if (item.photoConfirmYN.equals("Y")) {
					PhotoInfo photoInfo = new PhotoInfo();
					photoInfo.buildPhotoUrl(item.targetId, item.photoDate);
					
					// The list loads the thumbnail by appending "&type=thumbNail", while a tap
					// opens PhotoActivity with the full photoUrl.
					final String photoUrl = photoInfo.photoUrl;
					
					imageLoader.displayImage(photoInfo.photoUrl + "&type=thumbNail", holder.photo, displayOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							super.onLoadingComplete(imageUri, view, loadedImage);
							
							// The click listener is set only after a load; each bind clears the
							// earlier row's.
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
					holder.photo.setVisibility(View.GONE);
					holder.photoCheck.setVisibility(View.VISIBLE);
				}
			}
		} else {
			new PhotoCheckTask(context, item.targetId, new Callback<PhotoCheckTask>() {
				@Override
				public void accept(PhotoCheckTask c) {
					// Only success marks the item as checked; on failure nothing is stored, so the
					// next bind starts another check. The notify rebinds the rows, and this item
					// then takes the checked branch.
					if (c.isSuccess()) {
						item.photoChecked = true;
						item.photoYN = c.getPhotoYN();
						item.photoConfirmYN = c.getPhotoConfirmYN();
						item.photoDate = c.getPhotoDate();
						
						MessageListAdapter.this.notifyDataSetChanged();
					}
				}
			}).execute();
		}
		
		// Zero unread hides the counter and uses the off background; any other count is shown and
		// switches to the on background.
		if (item.unreadCount == 0) {
			holder.unConfirmCount.setVisibility(View.GONE);
			holder.messageLayout.setBackgroundResource(R.drawable.chat_item_bg_off);
		} else {
			holder.unConfirmCount.setVisibility(View.VISIBLE);
			holder.unConfirmCount.setText(Integer.toString(item.unreadCount));
			holder.messageLayout.setBackgroundResource(R.drawable.chat_item_bg_on);
		}
		
		holder.nickname.setText(item.nickname);
		holder.distance.setText(item.distance);

        // A blocked target shows the red block badge even if it is also a friend; friends get the
        // orange badge and everyone else gets none.
        if (FriendManager.isBlocked(item.targetId)) {
            holder.friendBadge.setVisibility(View.VISIBLE);
            holder.friendBadge.setTextColor(Color.parseColor("#FF0000"));
            holder.friendBadge.setText("※차단");
        } else {
            if (FriendManager.isFriend(item.targetId)) {
                holder.friendBadge.setVisibility(View.VISIBLE);
                holder.friendBadge.setTextColor(Color.parseColor("#FF6600"));
                holder.friendBadge.setText("♥친구");
            } else {
                holder.friendBadge.setVisibility(View.GONE);
            }
        }
		
		// sentTime holds the regDate string copied from the chatList table, and TimeFormatter
		// turns it into elapsed-time text.
		TimeFormatter timeFormatter = new TimeFormatter();
		timeFormatter.setTime(item.sentTime);
		String formattedTime = timeFormatter.formatElapsed();
		holder.regDate.setText(formattedTime);
		// Newlines become spaces so the last message stays on a single line.
		holder.content.setText(item.lastMessage.replace("\n", " "));
		
		return convertView;
	}
	
	class ViewHolder {
		ImageView photo;
		TextView photoCheck;
		TextView unConfirmCount;
		LinearLayout messageLayout;
		TextView nickname;
		TextView profile;
		TextView distance;
        TextView friendBadge;
		TextView regDate;
		TextView content;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		items.sortItems();
	}
}
