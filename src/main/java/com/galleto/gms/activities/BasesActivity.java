/*
 * A fragment that lists each bait mark stored for the current grid point as an inflated row and
 * opens an options menu when a row is tapped. refreshList reads the records from BaitStore, sorts
 * them, and either shows the empty message or passes each one to addMarkRow. addMarkRow fills in
 * the icons, the distance and direction text and the alias, then attaches the menu listener. Each
 * menu action writes through BaitStore, has every region map page rebuild its labels, and then
 * rebuilds this list. onCreateView must run before reload, because it sets the activity and views
 * that the refresh uses.
 */
package com.galleto.gms.activities;

import app.bait.BaitStore;
import app.bait.GameData;
import app.cards.Action;
import app.cards.AppUtils;
import app.cards.BaitRecord;
import app.cards.ChoiceItem;
import app.cards.DebouncedClickListener;
import app.cards.EntryListAdapter;
import app.cards.RegionMap;
import app.cards.StringCallback;
import app.core.BaitManager;
import app.core.DialogHelper;
import app.core.GridMath;
import app.core.ScreenNavigator;
import app.core.SpeciesData;
import app.map.view.RegionMapView;

import com.galleto.gms.R;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Displays all marks within the grid with their specific bait etc.
public class BasesActivity extends Fragment {

	/**
	 * Set in onCreateView; its layout inflater builds each row.
	 */
	private FragmentActivity activity;
	private RelativeLayout root;
	DateFormat dateFormat;
	TextView emptyView;

	/**
	 * Container for the rows; it is emptied and refilled on every refresh.
	 */
	LinearLayout marksList;
	Button actionButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = super.getActivity();
		root = (RelativeLayout) inflater.inflate(R.layout.bases_layout, container, false);

		dateFormat = android.text.format.DateFormat.getDateFormat(activity);

		emptyView = root.findViewById(R.id.baseEmptyMsg);
		marksList = root.findViewById(R.id.baseMarksList);

		actionButton = root.findViewById(R.id.backToMapButton);
		actionButton.setOnClickListener(new DebouncedClickListener() { @Override public void onDebouncedClick(View v) {
			ScreenNavigator.showMain();
		}});

		return root;
	}

	/**
	 * Public entry point that rebuilds the list from the stored records.
	 */
	public void reload(){
		refreshList();
	}

	public void onListUpdated(){
	}

	private int toPixels(int dp){
		return AppUtils.dpToPxWith(dp, getResources());
	}

	/**
	 * Static helpers that the menu callbacks use to convert dp and to rebuild the list of a given
	 * fragment instance.
	 */
	static int dpOf(BasesActivity a, int dp){
		return a.toPixels(dp);
	}
	static void refreshActivity(BasesActivity a){
		a.refreshList();
	}

	private void refreshList(){
		// Old rows are cleared and the empty message is hidden first, so repeated refreshes never
		// stack duplicate rows.
		marksList.removeAllViews();
		emptyView.setVisibility(View.GONE);

		List<BaitRecord> records = BaitStore.listAll(GridMath.currentPoint);

		// Rows are added in BaitRecord's natural ordering.
		Collections.sort(records);

		if(records == null || records.size() == 0){
			emptyView.setVisibility(View.VISIBLE);
		}
		else {
			for (int i = 0; i < records.size(); i++) {
				addMarkRow(records.get(i));
			}
		}
	}

	private void setMarkClickListener(View v, BaitRecord record, RegionMap region){
		v.setOnClickListener(new DebouncedClickListener() { @Override public void onDebouncedClick(View vw) {
			// Title shows the route abbreviation with the point count and the cache key, plus the
			// note in quotes on a second line when one is set.
			String menuTitle = "Mark options ("+ AppUtils.capitalize(SpeciesData.routeAbbrKeyword) +region.getPointCount()+", "+region.getCacheKey()+")"+(record.note != null ? ("\n\""+record.note+"\"") : "");
			int index = 0;

			// Captured once when the menu opens; it picks the first option and decides whether
			// removal asks for confirmation.
			final int status = BaitManager.getBaitState(record);

			// Four slots, one per option; index advances after each, so the order is fixed: bait
			// or status, name, type, remove.
			String[] options = new String[4];
			Action[] action = new Action[4];

			// With status 0, the first option opens the bait picker, whose callback rebuilds the
			// list once a bait is chosen.
			if(status == 0) {
				options[index] = "Set a Bait";
				action[index] = new Action() { @Override public void call() {
					BaitManager.showBaitPicker(record, new Action() { @Override public void call() {
						refreshActivity(BasesActivity.this);
					}});
				}};
			}
			// Check status
			else {
				options[index] = "Check Status";
				action[index] = new Action() { @Override public void call() {
					BaitManager.showBaitStatus(status, record);
				}};
			} index++;

			options[index] = "Change mark name";
			action[index] = new Action() { @Override public void call() {
				StringCallback nameCallback = new StringCallback() { @Override public void accept(String input) {
					// Empty input becomes null so the stored name is cleared; null input is passed
					// through unchanged.
					if(input != null){
						if(input.isEmpty())
							input = null; // erases old name
					}

					BaitStore.setName(record.id, input);
					// Every map page rebuilds its labels so the new name also appears on the map.
					for (View vu : MainActivity.regionGrid.getPagesList())
						((RegionMapView)vu).buildLabels(); // Go through every grid and rebuild their labels
					refreshActivity(BasesActivity.this);
				}};

				DialogHelper.showLimitedInputDialog("Choose mark name",record.note, "Give this name", nameCallback);
			}}; index++;

			options[index] = "Change mark type";
			action[index] = new Action() { @Override public void call() {
				List<ChoiceItem> items = new ArrayList<>();

				int unlockedCount = GameData.getUnlockedTypeCount();

				// With nothing unlocked, the first shape is left out, so there is one fewer
				// action; e.g. with 5 shape names and a count of 0, four actions cover shapes 1 to
				// 4.
				Action[] choiceActions = new Action[ unlockedCount <= 0 ? BaitManager.shapeNames.length - 1 : BaitManager.shapeNames.length ];

				// j counts filled action slots separately from i, keeping actions aligned with
				// items whether or not shape 0 is offered.
				int j = 0;

				if (unlockedCount > 0) {
					// Shape 0 is offered only when at least one type is unlocked.
					String baseType = BaitManager.shapeNames[j];

					items.add(new ChoiceItem(BaitManager.getDrawableId(baseType), AppUtils.capitalize(baseType)));

					choiceActions[j] = new Action() {
						@Override
						public void call() {
							BaitStore.setType(record.id, baseType);
							BaitManager.updateBait();
							for (View v : MainActivity.regionGrid.getPagesList())
								((RegionMapView) v).buildLabels();
							refreshActivity(BasesActivity.this);
						}
					};
					j++;
				}

				// Starts at 1 because shape 0 is handled above.
				for(int i = 1; i < BaitManager.shapeNames.length; i++)
				{
					String baseType = BaitManager.shapeNames[i];

					items.add(new ChoiceItem(BaitManager.getDrawableId(baseType), AppUtils.capitalize(baseType)));

					choiceActions[j] = new Action() {
						@Override
						public void call() {
							BaitStore.setType(record.id, baseType);
							BaitManager.updateBait();
							for (View v : MainActivity.regionGrid.getPagesList())
								((RegionMapView)v).buildLabels();
							refreshActivity(BasesActivity.this);
						}
					};
					j++;
				}

				// The 10dp value is converted to pixels before it reaches the adapter.
				EntryListAdapter listAdapter = new EntryListAdapter(items, dpOf(BasesActivity.this, 10));
				DialogHelper.showChoiceDialog("Choose mark type", listAdapter, choiceActions, null);
			}}; index++;

			options[index] = "Remove this mark";
			action[index] = new Action() { @Override public void call() {
				// A mark with a bait set asks for confirmation; only this path also refreshes
				// spawns after removal.
				if(status > 0){ // If there is an scheduled bait to check
					new DialogHelper.DialogBuilder("Are you sure?\n\nBy removing this marker, you'll also lose the bait inside.", "Yes, remove it.", "Don't!")
							.setPositiveStyleDanger().setPositiveAction(new Action() { @Override public void call() {
								// Saving with false is the call this option uses to remove the
								// mark.
								BaitStore.saveBase(record.id, record.key, false);

								BaitManager.updateBait();
								for(View v : MainActivity.regionGrid.getPagesList())
									((RegionMapView)v).buildLabels(); // Updates grids
								BaitManager.refreshSpawns();
								// Updates list of markers for BasesActivity
								refreshActivity(BasesActivity.this);
							}}).show2();
				}
				else{
					// Without a bait, the mark is removed at once.
					BaitStore.saveBase(record.id, record.key, false);

					BaitManager.updateBait();
					for(View v : MainActivity.regionGrid.getPagesList())
						((RegionMapView)v).buildLabels(); // Updates grids
					// Updates list of markers for BasesActivity
					refreshActivity(BasesActivity.this);
				}
			}};

			DialogHelper.showItemsDialog(menuTitle, options, action, null);

		}});
	}

	// Dynamically add marker to the list
	private void addMarkRow(BaitRecord record){
		// Inflated without a parent; its layout params are supplied when it is added to marksList.
		LinearLayout view = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.mark_row, null);

		ImageView poke = view.findViewById(R.id.markIcon);
		poke.setBackgroundResource(BaitManager.getDrawableId(record.key));

		ImageView icon = view.findViewById(R.id.markVitalIcon);
		int status = BaitManager.getBaitState(record);

		// Status 0 has no icon, 1 shows the green mark, 2 shows the log, and any other value shows
		// the ring.
		int markImgId = status == 0 ?
				0 : (
				status == 1 ?
						R.drawable.icon_mark_basic_dynamic_green : (
						status == 2 ?
								R.drawable.icon_mark_basic_log : // log
								R.drawable.shape_ring ));
		icon.setImageResource(markImgId);

		// INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned.
		icon.setVisibility(status == 0 ? View.INVISIBLE : View.VISIBLE);

		// Get region/route
		RegionMap regionMap = record.getRegion();

		// Distance handling
		String decodedDist = " (?)";

		// A null distance, or a negative direction, leaves the text as " (?)"; 5 m or less shows "
		// (here)".
		if (record.distance != null){
			long distance = record.distance;
			if(distance <= 5) decodedDist = " (here)";
				// handling meters or yards
			else if(record.direction >= 0) {
				String unit = "";

				// Option index 0 selects metres; any other value selects yards.
				if (GameData.getOptionIndex(OptionsActivity.measureSystemKey) == 0)
				{
					// Under 1000 m, the value is rounded to the nearest 5, e.g. 347 becomes "
					// (345mt".
					if (distance < 1000)
						decodedDist = " (" + Math.round(distance / 5.0) * 5 + "mt";
					else {
						// For example, 2600 m gives 3 km, while 1,500,000 m gives 1500, which the
						// loop turns into 2 with unit "k ", giving " (2k km".
						long rounded = Math.round(distance / 1000.0);
						// One "k" prefix for each further factor of a thousand
						while (rounded > 1000) {
							rounded = Math.round(rounded / 1000.0);
							if(unit.isEmpty())
								unit = " ";
							unit = "k" + unit;
						}
						decodedDist = " (" + rounded + unit + "km";
					}
				}
				else // convert to yards
				{
					long yards = AppUtils.metersToYards(distance);

					// Under one mile (1760 yd), the value is rounded to the nearest 5 yd.
					if (yards < 1760)
						decodedDist = " (" + Math.round(yards / 5.0) * 5 + "yd";
					else {
						// For example, 3000 yd / 1760 = 1.70, which rounds to " (2mi".
						long rounded = Math.round(yards / 1760.0);
						// One "k" prefix for each further factor of a thousand
						while (rounded > 1000) {
							rounded = Math.round(rounded / 1000.0);
							if(unit.isEmpty())
								unit = " ";
							unit = "k" + unit;
						}
						decodedDist = " (" + rounded + unit + "mi";
					}
				}

				// Direction codes 0 to 7 run clockwise from north, and each appends its compass
				// point and the closing parenthesis.
				if(record.direction == 0)
					decodedDist += " N)";
				else if(record.direction == 1)
					decodedDist += " NE)";
				else if(record.direction == 2)
					decodedDist += " E)";
				else if(record.direction == 3)
					decodedDist += " SE)";
				else if(record.direction == 4)
					decodedDist += " S)";
				else if(record.direction == 5)
					decodedDist += " SW)";
				else if(record.direction == 6)
					decodedDist += " W)";
				else if(record.direction == 7)
					decodedDist += " NW)";
			}
		}

		TextView name =  view.findViewById(R.id.markName);
		// Shows the cache key and region word, then the route word with the point count, followed
		// by the distance text.
		name.setText(regionMap.getCacheKey()+" "+AppUtils.toLowerLocale(SpeciesData.regionKeyword)+", "+AppUtils.capitalize(SpeciesData.routeKeyword)+" "+regionMap.getPointCount()+decodedDist);

		// When a note exists, it is shown as an alias and the name is cut to a top-aligned 26dp,
		// so both fit in the 54dp row.
		if(record.note != null) {
			TextView otherName = view.findViewById(R.id.markAlias);
			otherName.setText(record.note);
			otherName.setVisibility(View.VISIBLE);

			name.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(26)));
			name.setGravity(Gravity.TOP | Gravity.LEFT);
		}

		setMarkClickListener(view, record, regionMap);

		// Each row has a fixed 54dp height, 5dp margins and a 10dp bottom margin.
		LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toPixels(54));
		listParams.setMargins(toPixels(5), toPixels(5), toPixels(5), toPixels(10));

		marksList.addView(view, listParams);
	}
}
