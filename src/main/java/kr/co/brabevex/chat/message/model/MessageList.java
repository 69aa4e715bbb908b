/*
 * Holds message-list rows as an ArrayList with three extra operations. It can find a row by
 * targetId, sort rows with their own ordering, and drop every row whose targetId is not in a given
 * list.
 */
package kr.co.brabevex.chat.message.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class MessageList extends ArrayList<MessageListItem> {

    /**
     * Scans from the front and returns the first matching index, or -1 when no row matches.
     */
    public int indexOfId(String targetId) {
        for (int i = 0; i < size(); i++) {
            // Throws if an item's targetId is null; a null argument simply matches nothing.
            if (get(i).targetId.equals(targetId)) {
                return i;
            }
        }
        return -1;
    }

    public void sortItems() {
        Collections.sort(this);
    }

    /**
     * A null list leaves the rows unchanged, while an empty list removes them all. Removal goes
     * through the iterator so the list can shrink during the loop.
     */
    public void keepOnly(ArrayList<String> ids) {
        if (ids != null) {
            Iterator<MessageListItem> iterator = iterator();
            MessageListItem item;

            while (iterator.hasNext()) {
                item = iterator.next();

                if (!ids.contains(item.targetId)) {
                    iterator.remove();
                }
            }
        }
    }
}
