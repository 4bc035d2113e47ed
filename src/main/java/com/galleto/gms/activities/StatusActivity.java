/*
 * Shows one pet's full status screen as a fragment and turns taps and swipes on it into requests
 * on a shared PetCard session. The pet and session sit in static fields that setCreature fills and
 * release clears. updateAll re-reads the pet from the session and repaints every section, and most
 * click handlers pass it to the session as the callback to run when their request finishes. Swipes
 * on the sprite are sorted into four directions, and each change of direction triggers a throttled
 * performAction, which plays the sprite and calls session.evolvePet. The session also calls back
 * through the static instance to redraw only the count bar or the info block.
 */
package com.galleto.gms.activities;

import com.daimajia.androidanimations.library.Techniques;

import androidx.core.view.GestureDetectorCompat;

import app.core.DialogHelper;
import app.core.ImageLoader;
import app.core.ItemCatalog;
import app.core.SpeciesData;
import app.core.ScreenNavigator;

import app.cards.Action;
import app.cards.AppUtils;
import app.cards.Creature;
import app.cards.DebouncedClickListener;
import app.cards.EvolutionInfo;
import app.cards.Pet;
import app.cards.PetCard;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galleto.gms.R;

import java.util.Date;
import java.util.List;

/**
 * The view fields below are bound in onCreateView, and updateAll, updateProgress and
 * updateInfoViews write to them without null checks, so none of these may run before the view
 * exists.
 */
public class StatusActivity extends Fragment {
    /**
     * Host activity, taken in onCreateView and used to build the dynamic TextViews, the date
     * formatter and the gesture detector.
     */
    private FragmentActivity context;
    private RelativeLayout rootLayout;
    private RelativeLayout topLayout;
    private RelativeLayout backgroundLayout;

    Button closeButton;

    ImageView imageButton;
    ImageView spriteImage;
    ImageView fadeImage;
    ImageView statusIcon;
    ImageView happyIcon;

    TextView nameText;
    TextView levelText;
    TextView extraLevelText;

    LinearLayout statusLayout;
    ImageView statusStateIcon;
    ImageView statusSecondIcon;

    TextView numberText;

    TextView originText;
    TextView mapText;
    TextView hpText;
    TextView labelText;
    TextView countText;
    TextView statusText;
    TextView affinityTypeText;
    TextView secondAffinityText;

    TextView typeText;
    TextView secondaryTypeText;

    ImageView elementIcon;
    ImageView secondaryElementIcon;
    ImageView locationIcon;

    TextView ratingText;
    TextView skillText;
    TextView infoTitleText;
    TextView infoText;
    TextView learnAffinityText;
    TextView heldItemText;
    LinearLayout infoHeaderLayout;
    LinearLayout affinityLayout;
    LinearLayout learnLayout;
    LinearLayout learnTagsLayout;
    LinearLayout typesLayout;
    LinearLayout statsBarsLayout;
    LinearLayout heldItemLayout;
    TextView affinityLabel;
    ImageView affinityIcon;
    ImageView toggleIcon;
    ImageView lockIcon;
    ImageView infoIcon;

    ProgressBar hpBar;
    ProgressBar countProgressBar;
    ProgressBar infoProgressBar;

    /**
     * hpBarDrawable serves the exp bar below level 100, and a copy of it fills the empty count bar
     * for eggs; fullHpBarDrawable is used at level 100 or more; countBarDrawable is used for the
     * normal count bar.
     */
    private Drawable hpBarDrawable;
    private Drawable fullHpBarDrawable;
    private Drawable countBarDrawable;

    private RelativeLayout actionLayout;
    private RelativeLayout toggleLayout;
    private RelativeLayout lockLayout;
    private RelativeLayout affinityInfoLayout;
    private RelativeLayout infoLayout;

    /**
     * Static, so every instance of this fragment shares it; setCreature sets it and release clears
     * it, and fetchCreature, performAction and the click handlers all dereference it.
     */
    private static PetCard session;
    /**
     * The pet being shown; null means nothing to show, and updateAll, performAction, endTouch and
     * most click handlers return early or do nothing in that case.
     */
    private static Pet creature;
    /**
     * Millisecond timestamp of the last accepted action, or -1 before any; being static, the 800
     * ms throttle in performAction also carries across fragment instances.
     */
    private static long lastActionTime = -1L;
    /**
     * The fragment whose view is currently live, so the session callbacks installed by the static
     * setCreature can reach it; onDestroyView clears it.
     */
    private static StatusActivity instance;

    private GestureDetectorCompat gestureDetector;
    /**
     * -1 while no swipe is being tracked; otherwise the band chosen in onScroll: 0 right, 1 left,
     * 2 down, 3 up.
     */
    private int direction = -1;


    /**
     * Builds the detector that onTouch feeds; it needs context to be set first.
     */
    private void setupGestures() {
        gestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent start, MotionEvent end, float dx, float dy) {
                // The Y difference is taken start minus end because screen Y grows downward, so
                // the angle follows the usual math convention: a rightward drag gives 0, leftward
                // 180, upward 90 and downward -90.
                float angle = (float) Math.toDegrees(Math.atan2(start.getY() - end.getY(), end.getX() - start.getX()));

                // The bands are checked in order, so ties go to the first match: exactly 135 lands
                // in the left band and exactly -135 in the down band, while exactly -45 matches no
                // band at all.
                if (angle > -45 && angle <= 45) {
                    // An action fires only when the band changes, so a long drag in one direction
                    // triggers once; quick back-and-forth changes are further limited by the
                    // throttle in performAction.
                    if (direction != 0) performAction(false);
                    direction = 0;
                    return true;
                }
                // The left band spans both ends of atan2's range, 135 to 180 and -180 up to but
                // not including -135.
                if ((angle >= 135 && angle <= 180) || (angle < -135 && angle >= -180)) {
                    if (direction != 1) performAction(false);
                    direction = 1;
                    return true;
                }
                if (angle < -45 && angle >= -135) {
                    if (direction != 2) performAction(false);
                    direction = 2;
                    return true;
                }
                if (angle > 45 && angle <= 135) {
                    if (direction != 3) performAction(false);
                    direction = 3;
                    return true;
                }
                // Reached only for angles that fall between the bands, such as exactly -45;
                // direction keeps its previous value.
                return false;
            }
        });

    }

    //region Touch and animation

    private boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the detector first, so onScroll can update direction before the
        // ACTION_UP check below reads it.
        gestureDetector.onTouchEvent(event);
        // Only a lift that ends a recognised swipe resets the state and replays the sprite; a
        // plain tap leaves direction at -1 and is handled by the click listener.
        if (direction >= 0 && event.getAction() == MotionEvent.ACTION_UP) {
            direction = -1;
            endTouch();
        }
        // Returning false lets the view process the event as well, which is what keeps the
        // sprite's click listener working alongside the swipe handling.
        return false;
    }


    /**
     * Passed to a delayed Handler by updateAll so the sprite animation restarts once the new views
     * are in place.
     */
    private void restartSprite() {
        playSprite(false, true);
    }

    //endregion

    //region Creature actions

    private void performAction(boolean increaseCounter) {
        // Eggs and an empty screen ignore actions, so no animation and no session call happen for
        // them.
        if (creature == null || creature.isEgg()) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Example: an action accepted at t=1000 ms makes a call at 1500 ms return here (500 <
        // 800), while a call at 1900 ms is accepted; -1 marks that no action has happened yet.
        boolean shouldIncrement = lastActionTime >= 0 && currentTime - lastActionTime < 800;
        if (shouldIncrement) {
            return;
        }
        // The timestamp advances only for accepted actions, so ignored calls do not push the next
        // allowed time further out.
        lastActionTime = currentTime;
        playSprite(true, increaseCounter);
        // After the session call only the count bar is redrawn, and it reads the creature field as
        // it stands rather than fetching the pet again.
        session.evolvePet();
        updateProgress();
    }

    /**
     * Runs when a swipe ends and restores the sprite animation with a reset state; eggs are left
     * alone, as in performAction.
     */
    private void endTouch() {
        if (creature == null || creature.isEgg()) {
            return;
        }
        playSprite(false, true);
    }

    //endregion

    private int dp(int value) {
        return AppUtils.dpToPxWith(value, getResources());
    }

    /**
     * Fills the info block: its title, its sentence, the distance progress bar, and whether the
     * block can be clicked (its click calls session.releasePet).
     */
    private void updateInfoViews() {
        boolean isWild = !creature.isOwnedByPlayer();
        // Nonzero egg cycles on an owned pet select the hatch texts: a negative count gives the
        // where-and-when sentence, a positive count picks an egg description by the distance still
        // to go. Pets not owned by the player always get the catch or trade texts instead.
        boolean isEgg = creature.getEggCycles() != 0 && !isWild;
        // Shown as-is when none of the source fields are present.
        String infoTextValue = "-";
        if (isEgg) {
            infoTitleText.setText(SpeciesData.hatchKeyword + " Info");
            if (creature.getEggCycles() < 0) {
                String location = creature.getCatchRegion();
                Integer route = creature.getCatchRoute();
                Long date = creature.getCatchDate();
                // The sentence is built only if at least one piece is known, each piece appended
                // in turn; example: a region X with route 3 and no date gives hatchKeyword + "ed
                // in X, " + the lowercase route keyword + " 3".
                if (location != null || route != null || date != null) {
                    infoTextValue = SpeciesData.hatchKeyword + "ed";
                    if (location != null) {
                        infoTextValue += " in " + location;
                    }
                    if (route != null) {
                        infoTextValue += ", " + AppUtils.toLowerLocale(SpeciesData.routeKeyword) + " " + route;
                    }
                    if (date != null) {
                        infoTextValue += " on " + DateFormat.getDateFormat(context).format(new Date(date));
                    }
                }
            } else {
                // Remaining distance in the same units as getDistance; example: 50 cycles with no
                // distance gives 50 * stepSize remaining, over 40 steps, so eggDescription3; after
                // 45 * stepSize, 5 steps remain, which is not over 5, so eggDescription0.
                int xpTotal = creature.getEggCycles() * Creature.stepSize;
                int remaining = xpTotal - creature.getDistance();
                if (remaining > Creature.stepSize * 40) {
                    infoTextValue = SpeciesData.eggDescription3;
                } else if (remaining > Creature.stepSize * 10) {
                    infoTextValue = SpeciesData.eggDescription2;
                } else if (remaining > Creature.stepSize * 5) {
                    infoTextValue = SpeciesData.eggDescription1;
                } else {
                    infoTextValue = SpeciesData.eggDescription0;
                }
            }
            infoText.setText(infoTextValue);
        } else {
            infoTitleText.setText(SpeciesData.catchKeyword + " Info");
            if (!isWild) {
                String region = creature.getCatchRegion();
                Integer route = creature.getCatchRoute();
                Integer level = creature.getCatchLevel();
                Long date = creature.getCatchDate();
                // Same piecewise pattern as the hatch sentence; with only a route of 5 known the
                // text is "Met, " + the lowercase route keyword + " 5", and the level is formatted
                // through a string resource.
                if (region != null || route != null || level != null || date != null) {
                    infoTextValue = "Met";
                    if (region != null) {
                        infoTextValue = "Met in " + region;
                    }
                    if (route != null) {
                        infoTextValue += ", " + AppUtils.toLowerLocale(SpeciesData.routeKeyword) + " " + route;
                    }
                    if (level != null) {
                        infoTextValue += " at " + getString(2131820712, level);
                    }
                    if (date != null) {
                        infoTextValue += " on " + DateFormat.getDateFormat(context).format(new Date(date));
                    }
                }
            } else {
                // For pets not owned by the player, the text starts with "Received" and optionally
                // adds the trade level and date, and the original trainer name and id line is
                // always appended.
                Integer level = creature.getTradeLevel();
                Long date = creature.getTradeDate();
                infoTextValue = "Received";
                if (level != null) {
                    infoTextValue = "Received at " + getString(2131820712, level);
                }
                if (date != null) {
                    infoTextValue += " on " + DateFormat.getDateFormat(context).format(new Date(date));
                }
                infoTextValue += "\nOT: " + creature.getTrainerName() + " [" + creature.getTrainerId() + "]";
            }
            infoText.setText(infoTextValue);
        }
        // This check uses creature.isEgg() rather than the egg-cycle test above, so the bar and
        // the sentence can follow different rules.
        boolean isHidden = creature.isEgg();
        boolean hasEnoughDistance = creature.hasEnoughDistance();
        if (isHidden && !hasEnoughDistance) {
            int tripLength = creature.getDistanceRequirement();
            // Capped at the requirement so the bar never reads past full; example: requirement 500
            // with 620 travelled shows 500 of 500.
            int travelled = Math.min(creature.getDistance(), tripLength);
            infoProgressBar.setMax(tripLength);
            infoProgressBar.setProgress(travelled);
            infoProgressBar.setVisibility(View.VISIBLE);
        } else {
            infoProgressBar.setVisibility(View.GONE);
        }
        // The block is only clickable once hasEnoughDistance is true; INVISIBLE rather than GONE
        // keeps the icon's space so the layout does not shift.
        infoLayout.setBackgroundResource(hasEnoughDistance ? 2131231209 : 2131231207);
        infoLayout.setEnabled(hasEnoughDistance);
        infoIcon.setVisibility(hasEnoughDistance ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Redraws the count row; besides updateAll it is called after each accepted action, from the
     * session's onEnergyFull callback and after restoreWithItem.
     */
    private void updateProgress() {
        if (creature.isEgg()) {
            countText.setText("???");
            // A new drawable from the shared constant state keeps the count bar from using the
            // same drawable object as the exp bar; max and progress of 0 leave it empty.
            countProgressBar.setProgressDrawable(hpBarDrawable.getConstantState().newDrawable());
            countProgressBar.setMax(0);
            countProgressBar.setProgress(0);
            return;
        }
        int maxPp = creature.getMaxPp();
        // The bar shows what is left, not what is used; example: max 20 with current 5 shows "15 /
        // 20" and a bar at 15.
        int remaining = maxPp - creature.getCurrentPp();
        countText.setText(remaining + " / " + maxPp);
        countProgressBar.setProgressDrawable(countBarDrawable);
        countProgressBar.setMax(maxPp);
        countProgressBar.setProgress(remaining);
    }

    /**
     * Repaints every section from the pet; it runs on refresh and as the finish callback of most
     * click handlers, so each section first clears or resets what an earlier pass set.
     */
    private void updateAll() {
        if (creature == null) {
            return;
        }
        // An action may have read the pet again from the save, so the session's copy is taken.
        fetchCreature();
        boolean isHidden = creature.isEgg();
        String heldItem = creature.getHeldItemName();

        // The sprite is loaded at 80 dp, and the background takes the sprite's average colour from
        // AppUtils.averageColor with 0.8 as its second argument, or -1 when no image loads.
        BitmapDrawable drawable = ImageLoader.getBitmapDrawableSized(creature.getImageName(), -1, dp(80));
        spriteImage.setImageDrawable(drawable);
        backgroundLayout.setBackgroundColor(drawable != null
                ? AppUtils.averageColor(AppUtils.drawableToBitmap(drawable), 0.8f) : -1);
        if (isHidden) {
            numberText.setText("N°???");
        } else {
            numberText.setText("N°" + SpeciesData.getPaddedIndex(creature.getSpeciesId()));
        }

        // The icon follows the same cases, in the same order, as the dialogs in statusLayout's
        // click handler: available, needs an item, needs a learned TM, some other way, or no entry
        // at all.
        EvolutionInfo shelter = creature.getShelter();
        if (shelter != null) {
            if (shelter.isAvailable()) {
                statusStateIcon.setImageResource(2131230986);
            } else {
                if (shelter.needsItem()) {
                    statusStateIcon.setImageResource(shelter.inBag ? 2131230990 : 2131230991);
                } else {
                    if (shelter.needsLearning()) {
                        int icon = 2131230991;
                        // When a TM is needed, holding the exact TM wins over merely having it in
                        // the bag; neither gives the same icon as a missing item.
                        if (shelter.holdingExact) {
                            icon = 2131230988;
                        } else if (shelter.inBag) {
                            icon = 2131230990;
                        }
                        statusStateIcon.setImageResource(icon);
                    } else {
                        statusStateIcon.setImageResource(2131230987);
                    }
                }
            }
        } else {
            statusStateIcon.setImageResource(2131230989);
        }

        nameText.setText(creature.getSpeciesName());

        if (isHidden) {
            levelText.setVisibility(View.GONE);
        } else {
            levelText.setText(getString(2131820712, creature.getLevel()));
            levelText.setVisibility(View.VISIBLE);
        }
        // The extra level is shown whenever it is positive, even for eggs, unlike the main level.
        if (creature.getLevelX() > 0) {
            extraLevelText.setText(getString(2131820714, creature.getLevelX()));
            extraLevelText.setVisibility(View.VISIBLE);
        } else {
            extraLevelText.setVisibility(View.GONE);
        }

        // Gender values above 1 hide the icon; 0 picks one image and 1 the other.
        if (isHidden || creature.getGender() > 1) {
            statusIcon.setVisibility(View.GONE);
        } else {
            statusIcon.setImageResource(creature.getGender() == 0 ? 2131231075 : 2131231010);
            statusIcon.setVisibility(View.VISIBLE);
        }
        happyIcon.setVisibility(isHidden || !creature.isReadyToEvolve() ? View.GONE : View.VISIBLE);

        // The nickname fills originText; the held item is shown twice through two different
        // getters, getHeldItemName for the held-item row and getHeldItem for the toggle row.
        originText.setText(creature.getNickname() == null ? "-" : creature.getNickname());
        heldItemText.setText(heldItem == null ? "-" : heldItem);
        heldItemLayout.setVisibility(heldItem == null ? View.GONE : View.VISIBLE);
        mapText.setText(creature.getHeldItem() == null ? "-" : creature.getHeldItem());
        toggleLayout.setEnabled(!isHidden);
        toggleIcon.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);

        // The toggle row's icon comes from ItemCatalog for the same getHeldItem value and is
        // removed from layout when there is none.
        if (creature.getHeldItem() != null) {
            Drawable img = ItemCatalog.getDrawable(creature.getHeldItem(), true);
            locationIcon.setImageDrawable(img);
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }

        // Level 100 or more shows "MAX"; below that an egg shows its exp over "???".
        String expText = creature.getLevel() >= 100 ? "MAX" :
                creature.getExp() + " / " + (creature.isEgg() ? "???" : creature.getMaxExp());
        hpText.setText(expText);

        // The full-bar drawable marks level 100 or more; max and progress come from the same exp
        // values in both cases.
        Drawable hpDrawable = creature.getLevel() >= 100 ? fullHpBarDrawable : hpBarDrawable;
        hpBar.setProgressDrawable(hpDrawable);
        hpBar.setMax(creature.getMaxExp());
        hpBar.setProgress(creature.getExp());
        labelText.setText(SpeciesData.ppKeyword);

        updateProgress();

        statusText.setText(isHidden ? "???" : creature.getDescription());

        // Cleared on each pass because updateAll runs repeatedly and would otherwise keep stacking
        // type views.
        typesLayout.removeAllViews();

        // Each type name maps to a parts array whose index 0 is the label and index 2 a colour
        // string for Color.parseColor; the tag pills below also use index 1.
        String[] typeNames = creature.getTypeNames();
        String[][] types = null;
        if (typeNames != null) {
            types = new String[typeNames.length][];
            for (int i = 0; i < typeNames.length; i++) {
                String[] nameParts = SpeciesData.getNameParts(typeNames[i]);
                types[i] = nameParts;
            }
        }
        // mutate gives this view its own copy of the background, so recolouring it does not change
        // other views that use the same drawable resource.
        GradientDrawable gradientDrawable = (GradientDrawable) typesLayout.getBackground().mutate();
        // With no type data a single "???" cell fills the whole row.
        if (types == null) {
            typesLayout.setWeightSum(1.0f);
            gradientDrawable.setColor(-1);
            typesLayout.setBackgroundDrawable(gradientDrawable);
            TextView typeView = new TextView(context);
            typeView.setText("???");
            typeView.setTextColor(-16777216);
            typeView.setGravity(17);
            typeView.setBackgroundColor(0);
            typeView.setPadding(0, dp(1), 0, dp(1));
            typeView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
            typesLayout.addView(typeView);
        } else {
            // Example with two types: weight sum 2, each cell weight 1 so they split the width
            // evenly, the row background takes the second type's colour and the first cell paints
            // its own colour over its half.
            int typeCount = types.length;
            typesLayout.setWeightSum(typeCount);
            gradientDrawable.setColor(Color.parseColor(types[typeCount - 1][2]));
            typesLayout.setBackgroundDrawable(gradientDrawable);
            for (int i = 0; i < typeCount; i++) {
                String[] typeInfo = types[i];
                TextView typeView = new TextView(context);
                typeView.setText(typeInfo[0]);
                typeView.setTextColor(-1);
                typeView.setGravity(17);
                typeView.setEllipsize(TextUtils.TruncateAt.END);
                typeView.setSingleLine();
                typeView.setMaxLines(1);
                // The last cell stays transparent so the rounded row background, already set to
                // its colour, shows through at the end.
                typeView.setBackgroundColor(i == typeCount - 1 ? 0 : Color.parseColor(typeInfo[2]));
                typeView.setPadding(0, dp(1), 0, dp(1));
                typeView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                typesLayout.addView(typeView);
            }
        }

        // Both sections start hidden on each pass and are shown again only when TM data exists and
        // there is something to display.
        affinityLayout.setVisibility(View.GONE);
        learnLayout.setVisibility(View.GONE);
        if (SpeciesData.hasTmData()) {
            affinityLabel.setText(SpeciesData.tmKeyword + "s");
            learnAffinityText.setText(SpeciesData.tmKeyword + "s learning\nAffinity");
            affinityLayout.setVisibility(View.VISIBLE);
            affinityTypeText.setTextColor(-1);
            secondAffinityText.setVisibility(View.GONE);
            affinityInfoLayout.setEnabled(!isHidden);
            affinityIcon.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
            // The two TM slots are read by index; either may be null.
            String[] tagNames = creature.getTms();
            String[][] tagParts = new String[2][];
            if (tagNames[0] != null) {
                tagParts[0] = SpeciesData.getNameParts(tagNames[0]);
            }
            if (tagNames[1] != null) {
                tagParts[1] = SpeciesData.getNameParts(tagNames[1]);
            }
            // The first badge shows the first non-null slot, so with only slot 1 set it shows slot
            // 1; the second badge appears only when both slots are filled.
            if (tagParts[0] != null || tagParts[1] != null) {
                affinityTypeText.setText(tagParts[0] != null ? tagParts[0][0] : tagParts[1][0]);
                ((GradientDrawable) affinityTypeText.getBackground().mutate()).setColor(Color.parseColor(tagParts[0] != null ? tagParts[0][2] : tagParts[1][2]));
                if (tagParts[0] != null && tagParts[1] != null) {
                    secondAffinityText.setText(tagParts[1][0]);
                    ((GradientDrawable) secondAffinityText.getBackground().mutate()).setColor(Color.parseColor(tagParts[1][2]));
                    secondAffinityText.setVisibility(View.VISIBLE);
                }
            } else {
                // With no TM, the badge shows "-" on a transparent background with dark text; the
                // text colour was set back to -1 at the start of this block, so a later pass with
                // a TM shows its text in that colour again.
                affinityTypeText.setText("-");
                ((GradientDrawable) affinityTypeText.getBackground().mutate()).setColor(0);
                affinityTypeText.setTextColor(-16777216);
            }
            learnTagsLayout.removeAllViews();
            // Pills are built only for pets that are not hidden, and entries whose parts or index
            // 1 are null are skipped; learnLayout becomes visible only once at least one pill is
            // added.
            if (!isHidden) {
                List<String> tags = creature.getAffinityNames();
                for (int i = 0; tags != null && i < tags.size(); i++) {
                    String[] tagInfo = SpeciesData.getNameParts(tags.get(i));
                    if (tagInfo != null && tagInfo[1] != null) {
                        TextView tagView = new TextView(context);
                        tagView.setBackgroundResource(2131230879);
                        tagView.setGravity(17);
                        tagView.setPadding(dp(5), 0, dp(5), 0);
                        tagView.setTextColor(-1);
                        tagView.setTextSize(10.0f);
                        tagView.setText(tagInfo[1]);
                        GradientDrawable shape = (GradientDrawable) tagView.getBackground().mutate();
                        shape.setColor(Color.parseColor(tagInfo[2]));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                        // Every entry after the first gets a 2 dp left gap, counted by list
                        // position.
                        if (i > 0) {
                            params.setMargins(dp(2), 0, 0, 0);
                        }
                        learnTagsLayout.addView(tagView, params);
                        learnLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Tier and affinity tier each get a label and an optional icon; the icon is removed from
        // layout when getIconResource returns null.
        int priStatus = creature.getTier();
        typeText.setText(AppUtils.getStatusLabel(priStatus));
        Integer priIcon = AppUtils.getIconResource(priStatus);
        elementIcon.setVisibility(priIcon != null ? View.VISIBLE : View.GONE);
        if (priIcon != null) {
            elementIcon.setImageResource(priIcon);
        }

        int secStatus = creature.getAffinityTier();
        secondaryTypeText.setText(AppUtils.getModeLabel(secStatus));
        Integer secIcon = AppUtils.getIconResource(secStatus);
        secondaryElementIcon.setVisibility(secIcon != null ? View.VISIBLE : View.GONE);
        if (secIcon != null) {
            secondaryElementIcon.setImageResource(secIcon);
        }

        // The bars are rebuilt each pass and stay hidden for eggs.
        statsBarsLayout.removeAllViews();
        statsBarsLayout.setVisibility(View.GONE);
        skillText.setVisibility(View.GONE);

        if (isHidden) {
            ratingText.setText("???");
        } else {
            // The summed effects give both the rating label, through toSatisfactionLevel, and the
            // number of bars drawn.
            int[][] effects = creature.computeEffects();
            int totalEffect = creature.sumEffects(effects);
            int index = creature.toSatisfactionLevel(totalEffect);
            ratingText.setText(AppUtils.getLevelLabel(index));
            // Example: a total of 0 gives (0 + 175) / 25 = 7 bars, 125 gives 12, and -175 gives 0;
            // any lower total gives a negative count, so no bars are drawn.
            int barCount = (int) ((totalEffect + 175) / 25.0f);
            // Each bar follows a weight 3 spacer and has weight 5 itself, so the row alternates
            // gap and bar.
            for (int i = 0; i < barCount; i++) {
                View filler = new View(context);
                filler.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 3.0f));
                statsBarsLayout.addView(filler);

                View bar = new View(context);
                bar.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 5.0f));
                String color = "#E1F5FE";
                // Colour bands by bar index: 0 to 7, 8 to 11, 12 to 19, and 20 up.
                if (i >= 8) {
                    color = i < 12 ? "#81D4FA" : (i < 20 ? "#039BE5" : "#83F500");
                }
                bar.setBackgroundColor(Color.parseColor(color));
                statsBarsLayout.addView(bar);
            }
            statsBarsLayout.setVisibility(View.VISIBLE);

            String mood = creature.getHappinessMessage(effects);
            skillText.setText(mood);
            skillText.setVisibility(View.VISIBLE);
        }
        // Runs last so the info block is filled from the same freshly fetched pet.
        updateInfoViews();
        if (!creature.isEgg()) {
            // The restart is posted 100 ms later on the current thread's looper, and only for
            // non-eggs, matching endTouch.
            new Handler().postDelayed(() -> restartSprite(), 100);
        }
    }

    /**
     * Static so the session callbacks from setCreature can use it; it needs session to be set and
     * replaces whatever pet the field held.
     */
    private static void fetchCreature() {
        creature = session.getPet();
    }

    /**
     * Must run before the screen is refreshed, because updateAll and every session call read these
     * statics. It also installs the callbacks through which the session asks this screen to
     * redraw.
     */
    public static void setCreature(Pet c, PetCard gamesManager) {
        creature = c;
        session = gamesManager;
        // onTimeout and onDistanceChanged are cleared so only the two handlers set here remain on
        // the session.
        session.onTimeout = null;
        // The pet is re-fetched before redrawing; the null check skips the redraw when no view is
        // live but still updates the static pet.
        session.onEnergyFull = new Action() {
            @Override
            public void call() {
                fetchCreature();
                if (instance != null) instance.updateProgress();
            }
        };
        // Same pattern, redrawing only the info block.
        session.onStatusChanged = new Action() {
            @Override
            public void call() {
                fetchCreature();
                if (instance != null) instance.updateInfoViews();
            }
        };
        session.onDistanceChanged = null;
    }

    /**
     * fade flashes the overlay image for 700 ms; resetAnimation first puts the pet's animation
     * state to 4, so getAnimationIndex is read after the reset.
     */
    private void playSprite(boolean fade, boolean resetAnimation) {
        if (resetAnimation) {
            creature.setAnimationState(4);
        }
        AppUtils.playAnimationByIndex(spriteImage, creature.getAnimationIndex());
        if (fade) {
            AppUtils.playAnimation(fadeImage, Techniques.Flash, 700);
        }
    }

    /**
     * Detaches every session callback before dropping the session, so the session no longer calls
     * into this screen; afterwards updateAll returns at once because creature is null.
     */
    public void release() {
        creature = null;
        if (session != null) {
            session.onTimeout = null;
            session.onEnergyFull = null;
            session.onStatusChanged = null;
            session.onDistanceChanged = null;
        }
        session = null;
    }

    /**
     * Public entry for redrawing the whole screen.
     */
    public void refresh() {
        updateAll();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only clears the static reference if it still points here, so tearing down an older view
        // does not unregister a newer one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context must be set before setupGestures, which passes it to GestureDetectorCompat.
        this.context = super.getActivity();
        // Inflated without attaching, since the fragment hands the view back to the system; no
        // view is filled here, so views keep their inflated content until refresh runs.
        rootLayout = (RelativeLayout) inflater.inflate(2131492906, container, false);
        // Registered before any view exists, so session callbacks can reach this fragment as soon
        // as it is created.
        instance = this;

        setupGestures();


        // Views nested in a sub-layout are searched inside that parent rather than across the
        // whole root.
        topLayout = rootLayout.findViewById(R.id.topLayout);
        backgroundLayout = rootLayout.findViewById(R.id.backgroundLayout);
        closeButton = rootLayout.findViewById(R.id.closeButton);
        imageButton = rootLayout.findViewById(R.id.imageButton);
        spriteImage = rootLayout.findViewById(R.id.spriteImage);
        fadeImage = rootLayout.findViewById(R.id.fadeImage);

        nameText = rootLayout.findViewById(R.id.nameText);
        levelText = rootLayout.findViewById(R.id.levelText);
        extraLevelText = rootLayout.findViewById(R.id.extraLevelText);
        statusIcon = rootLayout.findViewById(R.id.statusIcon);
        happyIcon = rootLayout.findViewById(R.id.happyIcon);
        statusLayout = rootLayout.findViewById(R.id.statusLayout);
        statusStateIcon = statusLayout.findViewById(R.id.statusStateIcon);
        statusSecondIcon = statusLayout.findViewById(R.id.statusSecondIcon);
        numberText = rootLayout.findViewById(R.id.numberText);
        actionLayout = rootLayout.findViewById(R.id.actionLayout);
        originText = actionLayout.findViewById(R.id.originText);
        toggleLayout = rootLayout.findViewById(R.id.toggleLayout);
        locationIcon = toggleLayout.findViewById(R.id.locationIcon);
        mapText = toggleLayout.findViewById(R.id.mapText);
        toggleIcon = toggleLayout.findViewById(R.id.toggleIcon);
        hpText = rootLayout.findViewById(R.id.hpText);
        hpBar = rootLayout.findViewById(R.id.hpBar);
        labelText = rootLayout.findViewById(R.id.labelText);
        lockLayout = rootLayout.findViewById(R.id.lockLayout);
        countText = lockLayout.findViewById(R.id.countText);
        countProgressBar = lockLayout.findViewById(R.id.countProgressBar);
        lockIcon = lockLayout.findViewById(R.id.lockIcon);
        statusText = rootLayout.findViewById(R.id.statusText);
        typesLayout = rootLayout.findViewById(R.id.typesLayout);
        affinityLayout = rootLayout.findViewById(R.id.affinityLayout);
        affinityLabel = affinityLayout.findViewById(R.id.affinityLabel);
        affinityInfoLayout = affinityLayout.findViewById(R.id.affinityInfoLayout);
        affinityTypeText = affinityInfoLayout.findViewById(R.id.affinityTypeText);
        secondAffinityText = affinityInfoLayout.findViewById(R.id.secondAffinityText);
        affinityIcon = affinityInfoLayout.findViewById(R.id.affinityIcon);
        heldItemLayout = rootLayout.findViewById(R.id.heldItemLayout);
        heldItemText = heldItemLayout.findViewById(R.id.heldItemText);
        typeText = rootLayout.findViewById(R.id.typeText);
        elementIcon = rootLayout.findViewById(R.id.elementIcon);
        ratingText = rootLayout.findViewById(R.id.ratingText);
        statsBarsLayout = rootLayout.findViewById(R.id.statsBarsLayout);
        skillText = rootLayout.findViewById(R.id.skillText);
        infoHeaderLayout = rootLayout.findViewById(R.id.infoHeaderLayout);
        infoTitleText = infoHeaderLayout.findViewById(R.id.infoTitleText);
        infoLayout = infoHeaderLayout.findViewById(R.id.infoLayout);
        infoText = infoLayout.findViewById(R.id.infoText);
        infoProgressBar = infoLayout.findViewById(R.id.infoProgressBar);
        infoIcon = infoLayout.findViewById(R.id.infoIcon);
        learnLayout = rootLayout.findViewById(R.id.learnLayout);
        learnAffinityText = learnLayout.findViewById(R.id.learnAffinityText);
        learnTagsLayout = learnLayout.findViewById(R.id.learnTagsLayout);
        secondaryTypeText = rootLayout.findViewById(R.id.secondaryTypeText);
        secondaryElementIcon = rootLayout.findViewById(R.id.secondaryElementIcon);

        // Loaded once per view creation and shared by every later updateAll and updateProgress
        // call.
        hpBarDrawable = getResources().getDrawable(2131231004);
        fullHpBarDrawable = getResources().getDrawable(2131231005);
        countBarDrawable = getResources().getDrawable(2131231175);


        closeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                ScreenNavigator.showBoxesOrTeam();
            }
        });
        // A tap counts as an action with an animation reset, and it goes through the same 800 ms
        // throttle as swipes.
        spriteImage.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                performAction(true);
            }
        });
        // The touch listener runs before the click listener and returns false, so taps still
        // arrive here as clicks.
        spriteImage.setOnTouchListener((v, event) -> onTouch(v, event));
        imageButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // The session asks for confirmation and returns to the box or team screen only
                // through its callback.
                if (creature != null) {
                    session.confirmRelease(new Action() {
                        @Override
                        public void call() {
                            ScreenNavigator.showBoxesOrTeam();
                        }
                    });
                }
            }
        });
        statusLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (creature == null) {
                    return;
                }
                // The dialog cases mirror the icon cases in updateAll; only an available entry
                // starts a session request (tradeItem), and the screen is redrawn when it
                // finishes.
                EvolutionInfo shelter = creature.getShelter();
                if (shelter != null) {
                    if (shelter.isAvailable()) {
                        session.tradeItem(new Action() {
                            @Override
                            public void call() {
                                updateAll();
                            }
                        });
                        return;
                    } else if (shelter.needsItem()) {
                        String reason = "This " + SpeciesData.monsterKeyword + " can be " + AppUtils.toLowerLocale(SpeciesData.evolveKeyword) + "d with an item, " +
                            (shelter.inBag ? "and you have that item in your bag right now." :
                                "but you don't have that item in your bag right now.");
                        DialogHelper.showMessageDialog(reason, "Ok", null);
                        return;
                    } else if (shelter.needsLearning()) {
                        String reason = "This " + SpeciesData.monsterKeyword + " can be " + AppUtils.toLowerLocale(SpeciesData.evolveKeyword) + "d after learning a " + SpeciesData.tmKeyword + ", " +
                            (shelter.holdingExact ? "and it is exactly the " + SpeciesData.tmKeyword + " it is holding right now." :
                            shelter.inBag ? "and you have that " + SpeciesData.tmKeyword + " in your bag right now." :
                                "but you don't have that " + SpeciesData.tmKeyword + " in your bag right now.");
                        DialogHelper.showMessageDialog(reason, "Ok", null);
                        return;
                    } else {
                        String reason = "This " + SpeciesData.monsterKeyword + " can be " + AppUtils.toLowerLocale(SpeciesData.evolveKeyword) + "d.\nYou just need to discover how.";
                        DialogHelper.showMessageDialog(reason, "Ok", null);
                        return;
                    }
                } else {
                    String reason = "This " + SpeciesData.monsterKeyword + " can't be " + AppUtils.toLowerLocale(SpeciesData.evolveKeyword) + "d anymore.\nIt reached its final stage!";
                    DialogHelper.showMessageDialog(reason, "Ok", null);
                }
            }
        });
        // A plain listener rather than a debounced one; it queues the species, form and gender for
        // the dex screen before switching to it.
        numberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (creature != null) {
                    DexActivity.setPending(creature.getSpeciesId(), creature.getFormIndex(), creature.getGender());
                    ScreenNavigator.showDex();
                }
            }
        });
        actionLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (creature != null) {
                    // The screen is redrawn when the session's nickname prompt calls back.
                    session.promptNickname(new Action() {
                        @Override
                        public void call() {
                            updateAll();
                        }
                    });
                }
            }
        });
        affinityInfoLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (creature == null) {
                    return;
                }
                // Four cases: cannot learn and has a TM offers forgetting; cannot learn and has
                // none explains how; can learn with empty slots learns at once; can learn with a
                // TM asks whether to learn or forget.
                final String tmItem = SpeciesData.getTmName(creature.getHeldItem());
                // Learning needs a pet that is not an egg and a held item that getTmName maps to a
                // TM name.
                boolean canLearn = !creature.isEgg() && tmItem != null;
                boolean hasAffinity = false;
                String[] currentMoves = creature.getTms();
                if (currentMoves[0] != null || currentMoves[1] != null) {
                    hasAffinity = true;
                }
                if (!canLearn) {
                    if (hasAffinity) {
                        session.chooseForget(new Action() {
                            @Override
                            public void call() {
                                updateAll();
                            }
                        });
                    } else {
                        DialogHelper.showMessageDialog("To learn a " + SpeciesData.tmKeyword + ", first assign a " + SpeciesData.tmKeyword + " item to this " + SpeciesData.monsterKeyword + ".", "Ok", null);
                    }
                } else {
                    if (!hasAffinity) {
                        session.learnMove(tmItem, new Action() {
                            @Override
                            public void call() {
                                updateAll();
                            }
                        });
                    } else {
                        DialogHelper.DialogBuilder dialogBuilder = new DialogHelper.DialogBuilder("What do you want to do?", "Learn " + SpeciesData.tmKeyword, "Forget " + SpeciesData.tmKeyword);
                        dialogBuilder.setPositiveAction(new Action() {
                            @Override
                            public void call() {
                                session.learnMove(tmItem, new Action() {
                                    @Override
                                    public void call() {
                                        updateAll();
                                    }
                                });
                            }
                        }).setNegativeAction(new Action() {
                            @Override
                            public void call() {
                                session.chooseForget(new Action() {
                                    @Override
                                    public void call() {
                                        updateAll();
                                    }
                                });
                            }
                        }).show2();
                    }
                }
            }
        });
        toggleLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (creature != null) {
                    // Passes true to assignItem and redraws everything when it calls back.
                    session.assignItem(true, new Action() {
                        @Override
                        public void call() {
                            updateAll();
                        }
                    });
                }
            }
        });
        lockLayout.setOnClickListener(new DebouncedClickListener() {
            // Only the count row is redrawn after restoring, not the whole screen.
            private void refreshBar() {
                updateProgress();
            }

            @Override
            public void onDebouncedClick(View v) {
                if (creature != null) {
                    var self = this;
                    // Inside the lambda, self and this both refer to this listener, so refreshBar
                    // is reached either way.
                    session.restoreWithItem(() -> self.refreshBar());
                }
            }
        });
        infoLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (creature != null) {
                    // This block is only enabled once the pet has enough distance; see
                    // updateInfoViews.
                    session.releasePet(new Action() {
                        @Override
                        public void call() {
                            updateAll();
                        }
                    });
                }
            }
        });
        return rootLayout;
    }

}
