/*
 * Holds talks in list order and finds the position of the first talk whose id equals the given id,
 * returning -1 when none match.
 */
package kr.co.brabevex.chat.talk.model;

import java.util.ArrayList;

public class TalkList extends ArrayList<Talk> {
	public int indexOfId(String id) {
		for (int i = 0; i < this.size(); i++) {
			if (this.get(i).id.equals(id))
				return i;
		}
		return -1;
	}
}
