/*
 * A CheckListAdapter of ListItem rows that adds a text-size setter returning itself for chaining.
 */
package app.cards;

import java.util.List;

public class EntryListAdapter extends CheckListAdapter {

	public EntryListAdapter(List<? extends ListItem> items, int padding) {
		super(items, padding);
	}

	public EntryListAdapter setTextSize(int textSize) {
		this.textSize = textSize;
		return this;
	}
}
