/*
 * Builds a scrollable list of cards from the ranked records that ProgressStore returns, after
 * sorting them, and expands the first card only. Each card shows a tier colour, a badge-count
 * label and a distance with a compass direction. Its header toggles medal rows, and each medal row
 * header toggles team sections. buildGymCard adds to the three counters while rebuildList runs, so
 * rebuildList zeroes them first and writes the header totals last. An expansion made while
 * scrolled to the end queues pendingScrollTop, which a layout listener consumes on the next layout
 * pass.
 */
package com.galleto.gms.activities;

import app.map.view.RegionMapView;

import app.bait.GameData;
import app.bait.ProgressStore;

import app.cards.AppUtils;
import app.cards.Creature;
import app.cards.DebouncedClickListener;
import app.cards.RankedCandidate;
import app.cards.RegionMap;
import app.cards.SlotBank;
import app.cards.ViewUpdater;

import app.core.BaitManager;
import app.core.DialogHelper;
import app.core.ImageLoader;
import app.core.SpeciesData;
import app.core.ScreenNavigator;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lucabl.gridviewpager.GridViewPager;
import com.galleto.gms.R;
import com.galleto.gms.utilities.RegionGridPager;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.maplibre.android.maps.MapView;

/**
 * Every view field is looked up in onCreateView, so refresh and the builders depend on that having
 * run first.
 */
public class TrainerActivity extends Fragment {

	private FragmentActivity hostActivity;
	private RelativeLayout rootView;
	TextView gymCountText, badgeCountText, hallOfFameCountText, emptyMessageText;
	ScrollView scrollView;
	LinearLayout listContainer;
    Button actionButton;
	DateFormat dateFormat;
	/**
	 * Running totals that buildGymCard fills while the list is rebuilt; rebuildList zeroes them
	 * before the cards are built.
	 */
	int gymCount, badgeCount, hallOfFameCount;
	/**
	 * A value of -1 means no scroll is queued; an expand handler sets it, and the global layout
	 * listener uses it once and then clears it.
	 */
	int pendingScrollTop = -1;

	/**
	 * Adds one medal row to container and wires its header to add or remove team sections. A
	 * rank.index below 8 reads one primary slot; any other index gives the combined elite four and
	 * champion row, which lists five secondary slots and the optional extras.
	 */
	private void buildMemberRow(final RankedCandidate candidate, final RankedCandidate.Rank rank, final int index, final LinearLayout container) {
		RelativeLayout medal = (RelativeLayout) hostActivity.getLayoutInflater().inflate(R.layout.medal_row, null);
		RelativeLayout header = (RelativeLayout) medal.findViewById(R.id.header);
		TextView rankText = (TextView) medal.findViewById(R.id.rank_text);
		ImageView typeImage = (ImageView) medal.findViewById(R.id.type_image);
		TextView nameText = (TextView) medal.findViewById(R.id.name_text);
		TextView dateText = (TextView) medal.findViewById(R.id.date_text);
		ImageView expandImage = (ImageView) medal.findViewById(R.id.expand_image);
		LinearLayout teamLayout = (LinearLayout) medal.findViewById(R.id.team_layout);

        // The label comes from the row's position in the list, not from rank.index: index 0 gives
        // "1st", 2 gives "3rd", 4 gives "5th", and 8 gives "Last".
        final String rankString = "" + (index + 1);
        final String rankLabelText = ((index == 0)? rankString + "st" : (index == 1)? rankString + "nd" : (index == 2)? rankString + "rd" :
            (index == 8)? "Last" : rankString + "th");

        String timeString;
        // A non-null value is read as epoch milliseconds and formatted with the locale date format
        // set in onCreateView; a missing value shows "?".
        if (rank.value != null) {
            Date date = new Date(rank.value);
            timeString = dateFormat.format(date);
        } else {
            timeString = "?";
        }
        String classString, finalString, badgeString, badgePhrase;
        int color;
        // For a primary slot, the slot key picks the tint colour and the badge phrase. For the
        // combined row, the fixed colour and null class, badge and phrase values leave only the
        // title to show.
        if (rank.index < 8) {
            SlotBank.Slot slot = candidate.groups.primarySlots[rank.index];
            finalString = slot.title;
            classString = slot.primaryText;
            badgeString = slot.secondaryText;
            String typeString = slot.key;
            color = SpeciesData.getColor(typeString);
            badgePhrase = AppUtils.capitalize(typeString);
        } else {
            finalString = SpeciesData.eliteFourKeyword + " & " + AppUtils.capitalize(SpeciesData.championKeyword);
            classString = null;
            badgeString = null;
            badgePhrase = null;
            color = Color.parseColor("#68A090");
        }

        rankText.setText(rankLabelText + ":");
        // The type image is shown only when the slot gives an image name; otherwise the layout's
        // default visibility is kept.
        if (badgeString != null) {
            typeImage.setImageDrawable(ImageLoader.getBitmapDrawableSized(badgeString, -1, AppUtils.dpToPx(30)));
            typeImage.setVisibility(View.VISIBLE);
        }
        // With class text the name reads "class - title"; with only a type it reads "Type badge -
        // title"; with neither it is the title alone.
        nameText.setText((classString != null)? classString + " - " + finalString :
            (badgePhrase != null)? badgePhrase + " " + AppUtils.toLowerLocale(SpeciesData.badgeKeyword) + " - " + finalString : finalString);
        dateText.setText("(" + timeString + ")");
        tintBackground(rankText.getBackground(), color);

		header.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				// Child views are the expanded state, so collapsing removes them and each expand
				// builds them again from the candidate.
				if (teamLayout.getChildCount() > 0) {
					teamLayout.removeAllViews();
					expandImage.setImageResource(R.drawable.ic_cards_collapsed);
				} else {
                    // This checks whether the content's bottom matches the visible bottom, meaning
                    // the list is scrolled to the end. It is measured before any views are added,
                    // because the new sections change the height.
                    boolean atBottom = scrollView.getChildAt(0).getBottom() == scrollView.getHeight() + scrollView.getScrollY();
                    if (rank.index < 8) {
                    	SlotBank.Slot slot = candidate.groups.primarySlots[rank.index];
						// The team entry is chosen by the row's list position (index), while the
						// slot is chosen by rank.index.
						buildTeamSection(slot.title + "'s team", slot.entries[index], null, teamLayout);
                    } else {
                        // The combined row shows the first entry of each of five secondary slots,
                        // then the extras record with HP text when it exists.
                        for (int i = 0; i < 5; i++) {
							SlotBank.Slot slot = candidate.groups.secondarySlots[i];
                            buildTeamSection(slot.title + "'s team (" + AppUtils.capitalize(slot.key) + ")", slot.entries[0], null, teamLayout);
                        }
                        if (candidate.extras != null)
							buildTeamSection("Hall of Fame record", null, candidate.extras, teamLayout);
                    }
                    expandImage.setImageResource(R.drawable.ic_cards_expanded);

                    // Scroll to the expanded row once the new views have been laid out
                    if (atBottom)
                        pendingScrollTop = medal.getTop() + ((View) medal.getParent()).getTop() +
                            ((View) ((View) medal.getParent()).getParent()).getTop();
                }
			}
        });
        container.addView(medal);
    }

    /**
     * Inflates one card for candidate, updates the shared counters and adds the card to
     * listContainer. When expand is true, the medal rows are built at once and the region button
     * is shown.
     */
    private void buildGymCard(final RankedCandidate candidate, boolean expand) {
		RelativeLayout gymCard = (RelativeLayout) hostActivity.getLayoutInflater().inflate(R.layout.gym_card, null);
		RelativeLayout header = (RelativeLayout) gymCard.findViewById(R.id.gym_header);
        final RelativeLayout regionButton = (RelativeLayout) gymCard.findViewById(R.id.region_button);
        TextView gymCountText = (TextView) gymCard.findViewById(R.id.card_badge_count_text);
        TextView cityText = (TextView) gymCard.findViewById(R.id.city_text);
        TextView distanceText = (TextView) gymCard.findViewById(R.id.distance_text);
		ImageView expandImage = (ImageView) gymCard.findViewById(R.id.card_expand_image);
		final LinearLayout medalsLayout = (LinearLayout) gymCard.findViewById(R.id.medals_layout);

        // Each card adds at most 8 badges, and a count of 9 or more also counts one hall of fame
        // entry. For example, count 9 adds 8 badges and 1 hall of fame.
        gymCount++;
        int count = candidate.ranks.size();
        badgeCount += Math.min(count, 8);
        if (count >= 9) hallOfFameCount++;

        // Colour tiers: 9 or more, 7–8, 5–6, 3–4, then everything below 3.
        int color = (count >= 9)? Color.parseColor("#8347DD") : (count >= 7)? Color.parseColor("#3680E7") : (count >= 5)? Color.parseColor("#3BD0AB") :
            (count >= 3)? Color.parseColor("#67E751") : Color.parseColor("#DDD234");
        tintBackground(gymCountText.getBackground(), color);

        // The label is "1 badge" for 1, the champion word for 9, and "N badges" for 2 to 8; any
        // other count (0, or above 9) shows "?".
        String countString = (count == 1)? "1 " + AppUtils.toLowerLocale(SpeciesData.badgeKeyword) :
            (count == 9)? AppUtils.capitalize(SpeciesData.championKeyword) : (count > 1 && count < 9)? count + " " + AppUtils.toLowerLocale(SpeciesData.badgeKeyword) + "s" : "?";
        String distanceString = "(";
        // A null sortKey shows "(?)" and a negative one shows "(current)". Otherwise the key is
        // treated as metres, which is why the imperial branch converts it to yards.
        if (candidate.sortKey == null) {
            distanceString += "?)";
        } else if (candidate.sortKey < 0) {
			distanceString += "current)";
        } else {
            // A distance is shown only when matchIndex is not negative, because the direction
            // suffix is taken from it.
            if (candidate.matchIndex >= 0) {
            	long distance = candidate.sortKey;
                if (GameData.getOptionIndex(OptionsActivity.measureSystemKey) == 0) {
                    // Up to 950 m the value is rounded to the nearest 50. For example, 620 gives
                    // round(12.4)·50 = "600mt", and 20 rounds to 0, which gives "just".
                    if (distance <= 950) {
                        distance = Math.round(distance / 50.0) * 50;
                        if (distance == 0) distanceString += "just";
                        else distanceString += distance + "mt";
                    } else {
                        // Above 950 m the value is shown in whole kilometres: 960 gives 1 and 2400
                        // gives 2. Each pass of the loop divides values above 1000 by 1000 again
                        // and adds a "k", so 1,500,000 m becomes 1500 km, then 2 with "k ", giving
                        // "2k km".
                        distance = Math.round(distance / 1000.0);
                        String prefixString = "";
                        while (distance > 1000) {
                            distance = Math.round(distance / 1000.0);
                            prefixString = "k" + ((prefixString.isEmpty())? " " : prefixString);
                        }
                        distanceString += distance + prefixString + "km";
                    }
                } else {
                    // The imperial branch follows the same steps: up to 1760 yd it rounds to 50
                    // yd, and above that it shows whole miles with the same "k" scaling. For
                    // example, 3520 yd gives "2mi".
                    distance = AppUtils.metersToYards(distance);
                    if (distance <= 1760) {
                        distance = Math.round(distance / 50.0) * 50;
                        if (distance == 0) distanceString += "just";
                        else distanceString += distance + "yd";
                    } else {
                        distance = Math.round(distance / 1760.0);
                        String prefixString = "";
                        while (distance > 1000) {
                            distance = Math.round(distance / 1000.0);
                            prefixString = "k" + ((prefixString.isEmpty())? " " : prefixString);
                        }
                        distanceString += distance + prefixString + "mi";
                    }
                }
                // Direction index 0..7 maps to compass points clockwise from north
                distanceString += (candidate.matchIndex == 0)? " N)" : (candidate.matchIndex == 1)? " NE)" : (candidate.matchIndex == 2)? " E)" :
                    (candidate.matchIndex == 3)? " SE)" : (candidate.matchIndex == 4)? " S)" : (candidate.matchIndex == 5)? " SW)" :
                    (candidate.matchIndex == 6)? " W)" : (candidate.matchIndex == 7)? " NW)" : "";
            } else {
                distanceString += "?)";
            }
        }
        gymCountText.setText(countString);
        cityText.setText(candidate.generatedName + " " + AppUtils.toLowerLocale(SpeciesData.regionKeyword));
        distanceText.setText(distanceString);

        // rebuildList passes true only for the first card in sorted order.
        if (expand) {
            for (int i = 0; i < candidate.ranks.size(); i++) {
                RankedCandidate.Rank rank = (RankedCandidate.Rank) candidate.ranks.get(i);
                buildMemberRow(candidate, rank, i, medalsLayout);
            }
            expandImage.setImageResource(R.drawable.ic_cards_expanded_gold);
            regionButton.setVisibility(View.VISIBLE);
        }

		header.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				// Collapsing also hides the region button; expanding rebuilds every medal row and
				// shows the button again.
				if (medalsLayout.getChildCount() > 0) {
					medalsLayout.removeAllViews();
					expandImage.setImageResource(R.drawable.ic_cards_collapsed_gold);
                    regionButton.setVisibility(View.GONE);
				} else {
                    boolean atBottom = scrollView.getChildAt(0).getBottom() == scrollView.getHeight() + scrollView.getScrollY();
                    for (int i = 0; i < candidate.ranks.size(); i++) {
                        RankedCandidate.Rank rank = (RankedCandidate.Rank) candidate.ranks.get(i);
                        buildMemberRow(candidate, rank, i, medalsLayout);
                    }
                    expandImage.setImageResource(R.drawable.ic_cards_expanded_gold);
                    regionButton.setVisibility(View.VISIBLE);

                    // The card's top within listContainer becomes the scroll target, and the
                    // layout listener applies it after the new rows are laid out.
                    if (atBottom) pendingScrollTop = gymCard.getTop();
				}
			}
        });
        regionButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
				// Opens a dialog holding a 7×7 pager of region pages built from the candidate's
				// source, plus a map view and an info panel that ViewUpdater drives.
				RegionMap region = BaitManager.buildRegion(candidate.source, true, true, true);
                LinearLayout dialogLayout = (LinearLayout) hostActivity.getLayoutInflater().inflate(R.layout.expedition_map_content, null);
				ImageView itemImage = (ImageView) dialogLayout.findViewById(R.id.item_image);
				TextView titleText = (TextView) dialogLayout.findViewById(R.id.title_text);
				TextView firstText = (TextView) dialogLayout.findViewById(R.id.first_text);
				TextView secondText = (TextView) dialogLayout.findViewById(R.id.second_text);
				MapView expeditionMap = (MapView) dialogLayout.findViewById(R.id.expedition_map);
				ViewUpdater updater = new ViewUpdater(itemImage, titleText, firstText, secondText);
				RegionGridPager mapGrid = (RegionGridPager) dialogLayout.findViewById(R.id.map_grid);
                // The map is first fitted when the selected page is created. The flag then records
                // that the fit happened, and from then on each page selection fits the map again.
                final AppUtils.Flag started = new AppUtils.Flag(false);
				mapGrid.setup(hostActivity, 7, 7, true, new GridViewPager.PageFactory() {
					@Override
					public View createPage(int col, int row, GridViewPager parent) {
						// Grid cells map to offsets from the centre: columns 0..6 become x −3..3,
						// rows 0..6 become y 3..−3, and cell (3,3) is (0,0).
						return new RegionMapView(hostActivity, col - 3, 3 - row, updater, mapGrid.backgroundAlpha,
                            () -> AppUtils.fitMapToRegion(mapGrid, expeditionMap, false, true),
                            () -> AppUtils.updateBackgroundAlpha(mapGrid));
					}
				}, new GridViewPager.OnPageCreatedListener() {
					@Override
					public void onPageCreated(int col, int row, GridViewPager parent) {
						// The region data is applied again and the selected page re-activated each
						// time any page is created, so newly created pages get the data.
						mapGrid.applyRegionData();
						mapGrid.activateSelectedPage();
                        if (!started.enabled) {
                            int[] selected = mapGrid.getSelectedPosition();
							if (selected[0] == col && selected[1] == row) {
								AppUtils.fitMapToRegion(mapGrid, expeditionMap, false, true);
                                started.enabled = true;
                            }
                        }
                    }
                }, new GridViewPager.OnPageSelectedListener() {
                    @Override
                    public void onPageSelected(int col, int row, GridViewPager parent) {
                        // getPageAt can return null, which this check guards against, so the info
                        // panel is updated only for a page that exists.
                        RegionMapView regionPage = (RegionMapView) parent.getPageAt(col, row);
                        if (regionPage != null) regionPage.updateInfoPanel();
                        if (started.enabled) AppUtils.fitMapToRegion(mapGrid, expeditionMap, false, true);
                    }
                });
                // The region data is set after setup and before the dialog opens. The dialog title
                // combines the region's cache key with the region keyword.
                mapGrid.setRegionData(region);
                DialogHelper.showCustomDialog(region.getCacheKey() + " " + SpeciesData.regionKeyword, null, dialogLayout, "Close", null);
            }
        });
		listContainer.addView(gymCard);
	}

	/**
	 * Adds a titled section with exactly six creature rows. When oldTeam is given, its first six
	 * items supply the icon, HP and level; otherwise the team array supplies the icon and level,
	 * and no HP is shown. The chosen source must hold at least six entries.
	 */
	private void buildTeamSection(String titleString, final Creature[] team, final List oldTeam, final LinearLayout container) {
        final boolean hasOldTeam = (oldTeam != null);

		RelativeLayout teamSection = (RelativeLayout) hostActivity.getLayoutInflater().inflate(R.layout.team_section, null);
		TextView titleText = (TextView) teamSection.findViewById(R.id.section_title_text);
		LinearLayout attacksLayout = (LinearLayout) teamSection.findViewById(R.id.attacks_layout);
		titleText.setText(titleString);

		for (int i = 0; i < 6; i++) {
			RelativeLayout teamRow = (RelativeLayout) hostActivity.getLayoutInflater().inflate(R.layout.attack_row, null);
			ImageView attackImage = (ImageView) teamRow.findViewById(R.id.attack_image);
            TextView hpText = (TextView) teamRow.findViewById(R.id.hp_text);
            TextView levelText = (TextView) teamRow.findViewById(R.id.combat_level_text);
            String attackString;
            String hpString;
            String levelString;
            if (hasOldTeam) {
                Creature attackData = (Creature) oldTeam.get(i);
                attackString = attackData.getIconName();
                hpString = attackData.getHpText();
                levelString = getString(R.string.combat_level_text, attackData.getLevel());
            } else {
                Creature attackMonster = team[i];
                attackString = attackMonster.getIconName();
                levelString = getString(R.string.combat_level_text, attackMonster.getLevel());
                hpString = null;
            }
            attackImage.setImageDrawable(ImageLoader.getBitmapDrawableSized(attackString, -1, AppUtils.dpToPx(32)));
            SpeciesData.applyPaddingSized(attackImage, SpeciesData.CounterHolder.count, 32);
            if (hpString != null) {
                hpText.setText(hpString);
                hpText.setVisibility(View.VISIBLE);
            }
            levelText.setText(levelString);
			// A zero width with weight 1 makes the six rows share the section width equally.
			LinearLayout.LayoutParams attackLayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			attackLayout.weight = 1.0f;
			attacksLayout.addView(teamRow, attackLayout);
		}
		container.addView(teamSection);
	}

	/**
	 * Clears the list and the counters, loads records relative to the region centre when a region
	 * is loaded (null otherwise), sorts them by their natural order and builds one card each. An
	 * empty or null result shows the empty message instead.
	 */
	private void rebuildList() {
        listContainer.removeAllViews();
        emptyMessageText.setVisibility(View.GONE);
        gymCount = 0;
		badgeCount = 0;
        hallOfFameCount = 0;
        List<RankedCandidate> rankedCandidates = ProgressStore.getMedalRecords(BaitManager.regionLoaded? BaitManager.region.center : null);
        if (rankedCandidates == null || rankedCandidates.size() == 0) {
			emptyMessageText.setText("You haven't got a " + AppUtils.toLowerLocale(SpeciesData.badgeKeyword) + " yet.");
            emptyMessageText.setVisibility(View.VISIBLE);
        } else {
        	Collections.sort(rankedCandidates);
			for (int i = 0; i < rankedCandidates.size(); i++)
				buildGymCard(rankedCandidates.get(i), (i == 0));
        }
        // The totals are written after the loop because buildGymCard adds to them; an empty list
        // shows zero for each.
        gymCountText.setText(AppUtils.capitalize(SpeciesData.regionKeyword) + "s: " + gymCount);
        badgeCountText.setText(AppUtils.capitalize(SpeciesData.badgeKeyword) + "s: " + badgeCount);
        hallOfFameCountText.setText(AppUtils.capitalize(SpeciesData.championKeyword) + ": " + hallOfFameCount);
    }

    /**
     * Changes the colour of shape, gradient or plain colour backgrounds in place; any other
     * drawable type is left unchanged.
     */
    private void tintBackground(Drawable drawable, int color) {
		if (drawable instanceof ShapeDrawable) {
			((ShapeDrawable) drawable).getPaint().setColor(color);
		} else if (drawable instanceof GradientDrawable) {
			((GradientDrawable) drawable).setColor(color);
		} else if (drawable instanceof ColorDrawable) {
			((ColorDrawable) drawable).setColor(color);
		}
	}

    public void onHidden() {
	}

	/**
	 * Public entry point for rebuilding the list; it needs the views that onCreateView looks up.
	 */
	public void refresh() {
		rebuildList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Stores the host activity for the builders and takes the date format from the device's
		// locale settings, for the medal dates.
		hostActivity = super.getActivity();
		rootView = (RelativeLayout) inflater.inflate(R.layout.trainer_screen, container, false);
        dateFormat = android.text.format.DateFormat.getDateFormat(hostActivity);

		gymCountText = (TextView) rootView.findViewById(R.id.gym_count_text);
		badgeCountText = (TextView) rootView.findViewById(R.id.badge_count_text);
        hallOfFameCountText = (TextView) rootView.findViewById(R.id.hall_of_fame_count_text);
        emptyMessageText = (TextView) rootView.findViewById(R.id.empty_message_text);
		scrollView = (ScrollView) rootView.findViewById(R.id.scroll_view);
		listContainer = (LinearLayout) rootView.findViewById(R.id.list_container);
        actionButton = (Button) rootView.findViewById(R.id.action_button);
		actionButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onDebouncedClick(View v) {
				ScreenNavigator.showMain();
			}
		});
		// Registered while the list is attached to a window. It runs on every layout pass but acts
		// only when a scroll is queued.
		final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (pendingScrollTop >= 0) {
                    // The target is clamped to the largest scroll offset (content bottom minus
                    // view height) so a row near the end scrolls only as far as possible.
                    // Resetting to -1 makes each queued scroll run once.
                    scrollView.smoothScrollTo(0, Math.min(pendingScrollTop, scrollView.getChildAt(0).getBottom() - scrollView.getHeight()));
                    pendingScrollTop = -1;
                }
            }
        };
		// Tying the layout listener to attach and detach keeps it registered only while
		// listContainer is in a window, so a detached list's observer no longer holds it.
		listContainer.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			}
		});
		return rootView;
	}
}
