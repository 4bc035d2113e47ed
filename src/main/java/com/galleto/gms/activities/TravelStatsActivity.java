/*
 * Shows the travel records from GameData as label and value rows in a screen built in code.
 * onCreateView creates the views; refresh clears the rows and adds them again from the current
 * values; onHidden scrolls the list back to the top. Distances are shown in metric or imperial
 * units, depending on the measure option.
 */
package com.galleto.gms.activities;

import app.bait.GameData;
import app.cards.AppUtils;
import app.cards.DebouncedClickListener;
import app.core.ScreenNavigator;
import app.core.SpeciesData;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * The "Stats" drawer screen: the travel records kept in the save (distances walked, items picked
 * up on the way, route photos). The view is built in code.
 */
public class TravelStatsActivity extends Fragment {

	/**
	 * Both fields are set only in onCreateView, so refresh and onHidden must run after it.
	 */
	private ScrollView scrollView;
	private LinearLayout rows;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context context = inflater.getContext();
		// 12 dp, converted with this context's display density.
		int pad = AppUtils.dpToPxWith(12, context.getResources());

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		// Taps must not reach the map below this screen.
		root.setClickable(true);

		TextView title = new TextView(context);
		title.setText("Travel Records");
		title.setTextSize(20);
		title.setTextColor(Color.BLACK);
		title.setPadding(pad, pad, pad, pad);
		root.addView(title);

		scrollView = new ScrollView(context);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		rows.setPadding(pad, 0, pad, pad);
		scrollView.addView(rows);
		// A height of 0 with weight 1 lets the list fill the space between the title and the back
		// button.
		root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

		Button back = new Button(context);
		back.setText("Back to map");
		back.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View view) {
				ScreenNavigator.showMain();
			}
		});
		root.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return root;
	}

	public void refresh() {
		// Clearing the rows first keeps repeated refreshes from stacking duplicate rows.
		rows.removeAllViews();
		// This single value feeds both the "Today" row and, through the first element of
		// splitDuration, the goal row.
		long today = GameData.getCurrentMillis();
		addRow("Total distance", formatDistance(GameData.getTotalDistance()));
		addRow("Best day", formatDistance(GameData.getMaxDayDistance()));
		addRow("Today", formatDistance(today));
		addRow("Today's goal", formatDistance(GameData.splitDuration(today)[0]));
		addRow("Items picked up", String.valueOf(GameData.getItemsPickedUp()));
		addRow("Items found by missions", String.valueOf(GameData.getItemsPickedUpWM()));
		// The label starts with the pack's route keyword, capitalized; the count is the one
		// GameData keeps at index 0.
		addRow(AppUtils.capitalize(SpeciesData.routeKeyword) + " photos", String.valueOf(GameData.getPhotosTaken(0)));
	}

	public void onHidden() {
		// The next visit starts at the top of the list.
		scrollView.scrollTo(0, 0);
	}

	private void addRow(String label, String value) {
		Context context = rows.getContext();
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		int pad = AppUtils.dpToPxWith(6, context.getResources());
		row.setPadding(0, pad, 0, pad);

		TextView labelView = new TextView(context);
		labelView.setText(label);
		labelView.setTextColor(Color.DKGRAY);
		// Width 0 with weight 1 lets the label take the leftover width, pushing the value to the
		// right edge.
		row.addView(labelView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

		TextView valueView = new TextView(context);
		valueView.setText(value);
		valueView.setTextColor(Color.BLACK);
		valueView.setGravity(Gravity.END);
		row.addView(valueView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		rows.addView(row);
	}

	/** Metres as "850 m" / "12.4 km", or yards and miles when the imperial option is set. */
	private static String formatDistance(long meters) {
		// Option index 0 is metric and any other index is imperial. For example, 850 gives "850 m"
		// and 12400 gives "12.4 km", with a decimal comma in locales that use one.
		if (GameData.getOptionIndex(OptionsActivity.measureSystemKey) == 0) {
			return meters < 1000L ? meters + " m" : String.format(Locale.getDefault(), "%.1f km", meters / 1000.0);
		}
		long feet = AppUtils.metersToFeet(meters);
		// Yards use integer division of feet: 3000 ft gives "1000 yd", while 5280 ft or more
		// switches to miles, as in "1.0 mi".
		return feet < 5280L ? (feet / 3L) + " yd" : String.format(Locale.getDefault(), "%.1f mi", feet / 5280.0);
	}
}
