/*
 * Holds Market items and returns the index of the first item with a given id, or -1.
 */
package kr.co.brabevex.chat.market.model;

import java.util.ArrayList;

public class MarketList extends ArrayList<Market> {
    public int indexOfId(String itemId) {
        for (int i = 0; i < size(); i++) {
            if (this.get(i).id.equals(itemId))
                return i;
        }
        return -1;
    }
}
