/*
 * Builds the drawer's menu rows entirely in code from a list of MenuItem. getView ignores
 * convertView and creates a new row on every call, and an item's id is just its position.
 */
package app.cards;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Drawer menu adapter: each row shows the MenuItem's icon (its index is a drawable id), title and
 * description. Rows are rebuilt on every call, so notifyDataSetChanged shows renamed items.
 */
public class SimpleListAdapter extends BaseAdapter {
	private final Context context;
	private final List<MenuItem> items;

	public SimpleListAdapter(Context context, List<MenuItem> items) {
		this.context = context;
		// The list is kept by reference, so changes made to it appear after notifyDataSetChanged.
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public MenuItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids follow positions, so they change when items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem item = items.get(position);
		// This is an 8 dp base padding; the sides get twice that, 16 dp.
		int pad = AppUtils.dpToPx(8);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad * 2, pad, pad * 2, pad);
		// An index of 0 or below means no icon, and the text then starts at the row's left
		// padding.
		if (item.index > 0) {
			ImageView icon = new ImageView(context);
			icon.setImageResource(item.index);
			// The icon is a fixed 32 by 32 dp square, with a 16 dp gap before the text.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppUtils.dpToPx(32), AppUtils.dpToPx(32));
			params.rightMargin = pad * 2;
			row.addView(icon, params);
		}
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		TextView title = new TextView(context);
		title.setText(item.title);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		texts.addView(title);
		// Without a description, only the title is shown.
		if (item.description != null) {
			TextView description = new TextView(context);
			description.setText(item.description);
			description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			texts.addView(description);
		}
		row.addView(texts);
		return row;
	}
}
