/*
 * Represents one conversation row of the message list. It can be passed between components as a
 * Parcelable and is ordered through Comparable. The no-arg constructor fills every field with a
 * default through reset(), and the Parcel constructor fills them through readFromParcel. The sort
 * order puts rows with unread messages first and, within each group, the latest sentTime first.
 */
package kr.co.brabevex.chat.message.model;

import android.os.Parcel;
import android.os.Parcelable;

import kr.co.brabevex.chat.common.billing.TimeFormatter;

public class MessageListItem implements Parcelable, Comparable {

    /**
     * Rebuilds items from a Parcel through the Parcel constructor, which reads fields in the order
     * writeToParcel wrote them.
     */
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

    public String targetId;
    public String nickname;
    public String gender;
    public int birthYear;
    public String distance;
    public int unreadCount;
    public String lastMessage;
    public String sentTime;
    /**
     * This flag is not written to the Parcel, so an unparcelled item always has it false.
     */
    public boolean photoChecked = false;
    public String photoYN;
    public String photoConfirmYN;
    public String photoDate;

    public MessageListItem() {
        reset();
    }

    public MessageListItem(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Rows with unread messages sort before rows without, and ties are broken by sentTime, newest
     * first. For example, if both rows are unread and parse to 2000 and 1000 millis, the 2000 row
     * returns -1 and comes first. Equal times return 0.
     */
    public int compareByUnread(MessageListItem other) {
        if (this.unreadCount > 0 && other.unreadCount == 0) {
            return -1;
        }

        if (this.unreadCount == 0 && other.unreadCount > 0) {
            return 1;
        }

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
        targetId = "";
        nickname = "";
        gender = "";
        birthYear = 0;
        distance = "";
        unreadCount = 0;
        lastMessage = "";
        sentTime = "";
        photoChecked = false;
        // photoYN and photoConfirmYN default to "N".
        photoYN = "N";
        photoConfirmYN = "N";
        photoDate = "";
    }

    /**
     * Any argument that is not a MessageListItem causes a ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        return compareByUnread((MessageListItem) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match readFromParcel field for field, and any change to one must be
     * mirrored in the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(targetId);
        dest.writeString(nickname);
        dest.writeString(gender);
        dest.writeInt(birthYear);
        dest.writeString(distance);
        dest.writeInt(unreadCount);
        dest.writeString(lastMessage);
        dest.writeString(sentTime);
        dest.writeString(photoYN);
        dest.writeString(photoConfirmYN);
        dest.writeString(photoDate);
    }

    public void readFromParcel(Parcel source) {
        targetId = source.readString();
        nickname = source.readString();
        gender = source.readString();
        birthYear = source.readInt();
        distance = source.readString();
        unreadCount = source.readInt();
        lastMessage = source.readString();
        sentTime = source.readString();
        photoYN = source.readString();
        photoConfirmYN = source.readString();
        photoDate = source.readString();
    }
}
