/*
 * Builds every list row in code from the item's own fields, instead of from a layout resource. A
 * row holds an optional 40dp icon, a text column that takes the spare width, and, for a
 * ChoiceItem, a value on the right. A row's enabled state comes from isEnabled, which also sets
 * its alpha. Plain ListItems are always enabled.
 */
package app.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ImageLoader;

import java.util.List;

/**
 * List adapter for choice dialogs: each row shows the item's image and label, plus the subtitle,
 * details and value of a ChoiceItem. Rows are built in code, padding is the vertical row padding.
 */
public class CheckListAdapter extends BaseAdapter {
	private final List<? extends ListItem> items;
	private final int padding;
	/**
	 * Size in sp of the main text and value; subtitle and details use 3sp less, and subclasses may
	 * change it.
	 */
	protected int textSize = 16;

	public CheckListAdapter(List<? extends ListItem> items, int padding) {
		this.items = items;
		this.padding = padding;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift when the list changes.
		return position;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because ChoiceItems can be disabled; the list then asks isEnabled for each row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		ListItem item = items.get(position);
		return !(item instanceof ChoiceItem) || ((ChoiceItem) item).enabled;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused, so each call builds a new row.
		Context context = parent.getContext();
		ListItem item = items.get(position);
		int side = AppUtils.dpToPx(16);
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(side, padding, side, padding);
		row.setMinimumHeight(AppUtils.dpToPx(40));

		Drawable drawable = null;
		// A positive resource id wins over the image name, and the named image is scaled to a 40dp
		// height with its width left free.
		if (item.imageRes > 0) {
			drawable = context.getDrawable(item.imageRes);
		} else if (item.image != null) {
			drawable = ImageLoader.getBitmapDrawableSized(item.image, -1, AppUtils.dpToPx(40));
		}
		if (drawable != null) {
			ImageView icon = new ImageView(context);
			icon.setImageDrawable(drawable);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(40), AppUtils.dpToPx(40));
			iconParams.rightMargin = AppUtils.dpToPx(12);
			row.addView(icon, iconParams);
		}

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		// Width 0 with weight 1 makes the text column take the space between the icon and the
		// value.
		row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		texts.addView(newText(context, item.text, textSize));

		if (item instanceof ChoiceItem) {
			ChoiceItem choice = (ChoiceItem) item;
			if (choice.subtitle != null) {
				TextView subtitle = newText(context, choice.subtitle, textSize - 3);
				// -1 keeps the default text colour.
				if (choice.subtitleColor != -1) {
					subtitle.setTextColor(choice.subtitleColor);
				}
				texts.addView(subtitle);
			}
			if (choice.details != null) {
				texts.addView(newText(context, choice.details, textSize - 3));
			}
			if (choice.value != null) {
				// Added to the row after the text column, so the value sits at the right edge.
				row.addView(newText(context, String.valueOf(choice.value), textSize));
			}
			// Disabled rows are faded to 0.4 here, and isEnabled keeps them from being picked.
			row.setAlpha(choice.enabled ? 1f : 0.4f);
		}
		return row;
	}

	private static TextView newText(Context context, String text, int size) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		return view;
	}
}
