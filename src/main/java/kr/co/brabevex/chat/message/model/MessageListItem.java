package kr.co.brabevex.chat.message.model;

import android.os.Parcel;
import android.os.Parcelable;

import kr.co.brabevex.chat.common.billing.TimeFormatter;

/**
 * Orders with unread items first, then newest first by sentTime.
 */
public class MessageListItem implements Parcelable, Comparable {

    public static final Parcelable.Creator<MessageListItem> CREATOR = new Parcelable.Creator<MessageListItem>() {
        @Override
        public MessageListItem createFromParcel(Parcel source) {
            return new MessageListItem(source);
        }

        @Override
        public MessageListItem[] newArray(int size) {
            return new MessageListItem[size];
        }
    };

    public String messageId;
    public String senderName;
    public String content;
    public int type;
    public String imageUrl;
    public int unreadCount;
    public String title;
    public String sentTime;
    public boolean selected = false;
    public String readFlag;
    public String pinFlag;
    public String status;

    public MessageListItem() {
        reset();
    }

    public MessageListItem(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Items with unreadCount 0 sort after those with a positive count; inside each group a later
     * sentTime sorts first, and equal times compare as 0.
     */
    public int compareByUnread(MessageListItem other) {
        if (this.unreadCount > 0 && other.unreadCount == 0) {
            return -1;
        }

        if (this.unreadCount == 0 && other.unreadCount > 0) {
            return 1;
        }

        // Parses each time twice per comparison, so sorting large lists does that parsing work
        // again and again.
        if (TimeFormatter.parseMillis(this.sentTime) > TimeFormatter.parseMillis(
                other.sentTime)) {
            return -1;
        }

        if (TimeFormatter.parseMillis(this.sentTime) < TimeFormatter.parseMillis(
                other.sentTime)) {
            return 1;
        }

        return 0;
    }

    public void reset() {
        messageId = "";
        senderName = "";
        content = "";
        type = 0;
        imageUrl = "";
        unreadCount = 0;
        title = "";
        sentTime = "";
        selected = false;
        // readFlag and pinFlag default to "N".
        readFlag = "N";
        pinFlag = "N";
        status = "";
    }

    @Override
    public int compareTo(Object o) {
        return compareByUnread((MessageListItem) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(messageId);
        dest.writeString(senderName);
        dest.writeString(content);
        dest.writeInt(type);
        dest.writeString(imageUrl);
        dest.writeInt(unreadCount);
        dest.writeString(title);
        dest.writeString(sentTime);
        dest.writeString(readFlag);
        dest.writeString(pinFlag);
        dest.writeString(status);
    }

    /**
     * Must read fields in the same order and with the same types as writeToParcel, or every later
     * field gets the wrong data.
     */
    public void readFromParcel(Parcel source) {
        messageId = source.readString();
        senderName = source.readString();
        content = source.readString();
        type = source.readInt();
        imageUrl = source.readString();
        unreadCount = source.readInt();
        title = source.readString();
        sentTime = source.readString();
        readFlag = source.readString();
        pinFlag = source.readString();
        status = source.readString();
    }
}
