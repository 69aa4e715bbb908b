/*
 * Binds the entries of a TalkList to item_talk rows, each showing a photo or profile thumbnail, an
 * HTML info line with the rounded distance, and an action button. The constructor replaces a null
 * list with an empty one and caches the user's token, id and a "///"-joined info string. getView
 * reuses rows through ViewHolder and cancels image loads still running for the previous row. It
 * then picks which images to show from photoStatus and the profile flags, and chooses between
 * delete and message by comparing the talk's userId with the stored one. A confirmed delete goes
 * through removeTalk, which drops the entry by id and refreshes the list.
 */
package kr.co.brabevex.chat.talk.adapter;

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

import kr.co.brabevex.chat.R;
import kr.co.brabevex.chat.common.PhotoActivity;
import kr.co.brabevex.chat.common.billing.DeviceUtils;
import kr.co.brabevex.chat.common.session.Callback;
import kr.co.brabevex.chat.common.session.UserPrefs;
import kr.co.brabevex.chat.message.dialog.MessageSendDialogs;
import kr.co.brabevex.chat.profile.photo.PhotoInfo;
import kr.co.brabevex.chat.talk.model.Talk;
import kr.co.brabevex.chat.talk.model.TalkList;
import kr.co.brabevex.chat.talk.popup.PopupDialogs;
import kr.co.brabevex.chat.talk.task.DeleteTalkTask;

public class TalkAdapter extends BaseAdapter {
    private Context context;
    private TalkList talkList;
    private LayoutInflater inflater;
    private String userKey;
    private String userId;
    private String userInfo;
    // image loader
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Every load shows R.drawable.empty while loading, for an empty URI and on failure.
     * resetViewBeforeLoading makes a recycled row drop the previous row's bitmap before the new
     * one arrives, and thumbnails are cached in memory and on disk.
     */
    protected DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.empty)
            .showImageForEmptyUri(R.drawable.empty)
            .showImageOnFail(R.drawable.empty)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .resetViewBeforeLoading(true)
            .delayBeforeLoading(0)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    public TalkAdapter(Context context, TalkList talkList) {
        this.context = context;
        this.talkList = talkList;
        initUserInfo();
    }

    /**
     * Called only from the constructor; everything it sets is read later by getView.
     */
    private void initUserInfo() {
        if (this.talkList == null) {
            this.talkList = new TalkList();
        }
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // image loader
        this.imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            DeviceUtils.initImageLoader(context);
        }
        UserPrefs userPrefs = UserPrefs.getInstance(context);
        this.userKey = userPrefs.getToken();
        this.userId = userPrefs.getUserId();
        // The fields are joined by "///". User "u1", nickname "n", sex "남" and age 25 give
        // "u1///n///남///25".
        this.userInfo = userId + "///" + userPrefs.getNickname() + "///" + userPrefs.getSex() + "///" + userPrefs.getAge();
    }

    public TalkList getTalkList() {
        return this.talkList;
    }

    /**
     * Finds the entry by talk id, not by position, so the right row is removed even after the list
     * has changed. The refresh runs even when the id is not found.
     */
    public void removeTalk(Talk talk) {
        int pos = talkList.indexOfId(talk.id);
        if (pos != -1) {
            talkList.remove(pos);
        }
        notifyDataSetChanged();
    }

    public Talk getTalk(int position) {
        return talkList.get(position);
    }

    /**
     * Reads the id of the last row, not the highest id, parsed as an int. If the last talk has id
     * "120" the result is 120; an empty list gives 0.
     */
    public int getLastTalkId() {
        if (getCount() > 0) {
            return Integer.parseInt(getTalk(getCount() - 1).id);
        }
        return 0;
    }

    @Override
    public int getCount() {
        return talkList.size();
    }

    @Override
    public Object getItem(int position) {
        return getTalk(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the row position, so item ids shift when a talk is removed.
        return position;
    }

    @Override
    public View getView(int position, final View convertView, final ViewGroup parent) {
        View v = convertView;
        final ViewHolder holder;
        if (convertView == null) {
            v = inflater.inflate(R.layout.item_talk, parent, false);
            holder = new ViewHolder();
            holder.photo = (ImageView) v.findViewById(R.id.photo_iv);
            holder.photoCheck = ((TextView) v.findViewById(R.id.photo_check_tv));
            holder.content = (TextView) v.findViewById(R.id.content_tv);
            holder.info = (TextView) v.findViewById(R.id.info_tv);
            holder.profilePhoto = (ImageView) v.findViewById(R.id.profile_photo_iv);
            holder.profilePhotoCheck = ((TextView) v.findViewById(R.id.profile_photo_check_tv));
            holder.actionButton = (Button) v.findViewById(R.id.action_btn);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        final Talk talk = getTalk(position);
        // Views are recycled, so an image load still running for an earlier row is cancelled,
        // and an earlier row's photo taps dropped, before this row is bound.
        if (imageLoader.getLoadingUriForView(holder.photo) != null) {
            imageLoader.cancelDisplayTask(holder.photo);
        }
        holder.photo.setOnClickListener(null);
        holder.profilePhoto.setOnClickListener(null);

        // Decides the main image slot. "Y" shows the attached photo and "C" shows only the check
        // label. Any other status falls back to the profile photo when both usesProfilePhoto and
        // showProfilePhoto are "Y": the image if it is approved, the check label if not. In every
        // other case both views are hidden.
        if (talk.photoStatus.equals("Y")) {
            holder.photo.setVisibility(View.VISIBLE);
            holder.photoCheck.setVisibility(View.GONE);
            final String photoUrl = talk.getPhotoUrl();
            // The thumbnail URL adds "&type=thumbNail", so photoUrl is expected to carry a query
            // string already; the full-size URL without the suffix goes to PhotoActivity. The tap
            // listener is attached only after a successful load, so a failed thumbnail cannot be
            // tapped.
            imageLoader.displayImage(photoUrl + "&type=thumbNail", holder.photo, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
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
        } else if (talk.photoStatus.equals("C")) {
            holder.photo.setVisibility(View.GONE);
            holder.photoCheck.setVisibility(View.VISIBLE);
        } else {
            if (talk.usesProfilePhoto.equals("Y") && talk.showProfilePhoto.equals("Y")) {
                if (talk.profilePhotoApproved.equals("Y")) {
                    holder.photo.setVisibility(View.VISIBLE);
                    holder.photoCheck.setVisibility(View.GONE);
                    PhotoInfo photoInfo = new PhotoInfo();
                    photoInfo.buildPhotoUrl(talk.userId, talk.profilePhotoKey);
                    final String photoUrl = photoInfo.photoUrl;
                    imageLoader.displayImage(photoUrl + "&type=thumbNail", holder.photo, displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);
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
            } else {
                holder.photo.setVisibility(View.GONE);
                holder.photoCheck.setVisibility(View.GONE);
            }
        }
        holder.content.setText(talk.content);
        String color = talk.getSex().equals("남") ? "#6699FF" : "#FF66FF";
        // The distance string is parsed and rounded half up, so "3.6" shows as 4km and "2.5" as
        // 3km. The same rounded value goes into the message receiver string.
        final long distance = Math.round(Double.parseDouble(talk.distance));
        // Only the nickname is wrapped in a font tag. Html.fromHtml turns the markup into coloured
        // text, and the sex string sets the colour.
        String text = talk.infoPrefix + " <font color=\"" + color + "\">" + talk.nickname + "</font> " + talk.subInfo + " " + distance + "km";
        holder.info.setText(Html.fromHtml(text));
        // 프로필 사진
        if (imageLoader.getLoadingUriForView(holder.profilePhoto) != null) {
            imageLoader.cancelDisplayTask(holder.profilePhoto);
        }
        // Both profile views are hidden first, so a recycled row never keeps the previous row's
        // state. This slot is decided from showProfilePhoto alone, independent of photoStatus, so
        // the same profile photo can appear in both slots.
        holder.profilePhoto.setVisibility(View.GONE);
        holder.profilePhotoCheck.setVisibility(View.GONE);
        if (talk.showProfilePhoto.equals("Y")) {
            if (talk.profilePhotoApproved.equals("Y")) {
                holder.profilePhoto.setVisibility(View.VISIBLE);
                PhotoInfo photoInfo = new PhotoInfo();
                photoInfo.buildPhotoUrl(talk.userId, talk.profilePhotoKey);
                final String photoUrl = photoInfo.photoUrl;
                imageLoader.displayImage(photoUrl + "&type=thumbNail", holder.profilePhoto, displayOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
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
                holder.profilePhotoCheck.setVisibility(View.VISIBLE);
            }
        }
        // Ownership is decided by comparing with the stored user id, not with the token.
        if (talk.userId.equals(userId)) {
            holder.actionButton.setText("삭제");
            holder.actionButton.setTextColor(Color.parseColor("#CC0033"));
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list changes only after the delete task reports success; a failed or
                    // cancelled delete leaves the row in place.
                    PopupDialogs.showDeleteConfirm(context, talk, new Callback<DeleteTalkTask>() {
                        @Override
                        public void accept(DeleteTalkTask task) {
                            if (task.isSuccess()) {
                                removeTalk(talk);
                            }
                        }
                    });
                }
            });
        } else {
            holder.actionButton.setText("쪽지쓰기");
            holder.actionButton.setTextColor(Color.parseColor("#000000"));
            holder.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String receiverInfo = talk.nickname + " (" + talk.subInfo + ")";
                    // The receiver fields are joined by "///" in the order id, nickname, sex, age,
                    // rounded distance, for example "u2///n///남///30///4".
                    String receiver = talk.userId + "///" + talk.nickname + "///" + talk.getSex() + "///" + talk.getAge() + "///" + distance;
                    // For any photo status other than "N", a "[사진]" line follows the "#id" line.
                    String content = "#" + talk.id + "\n";
                    if (!talk.photoStatus.equals("N")) {
                        content += "[사진]\n";
                    }
                    // The quoted text is read back from the row's views. info holds rendered HTML,
                    // so its toString gives plain text without the font tag.
                    content += "내용: " + holder.content.getText().toString() + "\n";
                    content += "작성자: " + holder.info.getText().toString() + "\n";
                    MessageSendDialogs.showSendWithReportPopup(context, receiverInfo, "Talk", userKey, userInfo, receiver, content);
                }
            });
        }
        return v;
    }

    /**
     * Holds one row's views, stored as the row's tag so a recycled row skips the findViewById
     * calls.
     */
    class ViewHolder {
        ImageView photo;
        TextView photoCheck;
        TextView info;
        TextView content;
        ImageView profilePhoto;
        TextView profilePhotoCheck;
        Button actionButton;
    }
}
