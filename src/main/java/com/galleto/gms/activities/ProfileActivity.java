/*
 * Builds the trainer profile screen: the player's card (name, ID, three chosen titles with medals,
 * image, team, tier totals), a sectioned grid of achievements, and an expandable strip of other
 * trainers' cards. refreshContent drives each rebuild: it clears per-refresh state, recomputes
 * every achievement from GameData, ProgressStore and SpeciesData, fills the card and attaches
 * sections in a fixed order. Each achievement clones a base AchievementRule, and AchievementEntry
 * turns its value into a level, tier and progress band, which addAchievement counts and shows.
 * Static fields hold the other-cards views, hide mode, card count and rule tables, shared by every
 * instance and by static callers such as resetOtherCards.
 */
package com.galleto.gms.activities;

import app.bait.GameData;
import app.bait.ProgressStore;
import app.cards.Action;
import app.cards.AppUtils;
import app.cards.CardData;
import app.cards.ChoiceItem;
import app.cards.CollectionStats;
import app.cards.DebouncedClickListener;
import app.cards.EntryListAdapter;
import app.cards.Pet;
import app.cards.SpeciesInfo;
import app.cards.StringCallback;
import app.cards.TeamViews;
import app.core.AchievementText;
import app.core.AppPrefs;
import app.core.DialogHelper;
import app.core.GiftCodeRedeemer;
import app.core.ImageLoader;
import app.core.SpeciesData;
import app.core.ScreenNavigator;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galleto.gms.utilities.CircleProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileActivity extends Fragment {
   /**
    * These views are static so resetOtherCards and the card listeners can reach them; every
    * onCreateView reassigns them, so they refer to the most recently created view tree.
    */
   private static RelativeLayout otherCardsButton;
   private static ImageView otherCardsArrow;
   private static TextView otherCardsTitle;
   private static TextView otherCardsCount;
   private static RelativeLayout selectedCardContainer;
   private static HorizontalScrollView cardScroll;
   private static LinearLayout cardStrip;
   /**
    * Number of thumbnails in the strip; it is the offset for the next GameData.getCards page and
    * returns to 0 whenever the strip is cleared.
    */
   private static int loadedCards;
   /**
    * When true, hidden achievements are shown too, dimmed on a yellow background, and tapping any
    * entry toggles its hidden flag instead of claiming a level or showing a hint.
    */
   private static boolean hideMode;
   /**
    * Total of other cards, read only in reload; it enables the other-cards button and limits
    * paging in the scroll listener.
    */
   private static int cardCount;
   /**
    * Scroll listener attached by the expand tap, kept so resetOtherCards can detach it; null after
    * resetOtherCards.
    */
   private static ViewTreeObserver.OnScrollChangedListener registeredScrollListener;
   /**
    * Per-key int arrays {limit, firstStep, stepIncrement} written by addSpeciesAchievements;
    * computeTier applies as many of them as each array holds, so other cards' titles are scored
    * with the locally derived limits.
    */
   private static Map ruleOverrides = new HashMap<>();
   /**
    * Base rule per key or key prefix; prefixes ending in '_' or '-' serve every species, type or
    * region key built from them. getRule hands out clones, so this table is never changed after
    * the static block.
    */
   private static Map rules = new HashMap<>();
   /**
    * Tier counters cover every computed achievement, hidden ones included; refreshContent zeroes
    * them and unlock taps move entries between them.
    */
   private int tier1Count;
   Typeface cardFont;
   /**
    * Assigned in onCreateView and set by updateTeam only on team slots that show a sprite.
    */
   DebouncedClickListener teamClickListener;
   ViewTreeObserver.OnScrollChangedListener cardScrollListener;
   private FragmentActivity hostActivity;
   private RelativeLayout root;
   private ImageView trainerImage;
   private ImageView[] teamViews;
   /**
    * Title medals and texts are indexed by title slot: 0 is the main title, 1 and 2 the extra
    * ones.
    */
   private ImageView[] titleMedals;
   private TextView cardTitle;
   private TextView idNoText;
   private TextView nameText;
   private TextView tier3Text;
   private TextView tier2Text;
   private TextView tier1Text;
   private TextView[] titleTexts;
   private LinearLayout achievementList;
   private Button hideButton;
   private Button infoButton;
   /**
    * Section title to AchievementSection, filled as entries of each category arrive and replaced
    * on every refresh.
    */
   private Map sections;
   /**
    * Achievement keys chosen for the three title slots as returned by GameData.getTitleKeys; a
    * slot with no title holds null.
    */
   private String[] titleKeys;
   /**
    * Key to {maxLevel, tier} for every achievement computed in the current refresh, hidden or not;
    * updateTitles reads the tier, and the title picker reads both.
    */
   private Map achievementLevels;
   /**
    * Display order of the sections, also used as the order of choices in the title picker; a
    * section whose title is missing here is never attached.
    */
   private List sectionOrder;
   private int tier3Count;
   private int tier2Count;
   /**
    * Each counter bounds how many layout passes its listener acts on, judged by isReached; the
    * root-height listener starts from 1 and the text sizers from 2, and refreshContent resets all
    * of them.
    */
   private AppUtils.Counter rootLayoutCounter = new AppUtils.Counter(1);
   private AppUtils.Counter cardTitleSizeCounter = new AppUtils.Counter(2);
   private AppUtils.Counter idNoSizeCounter = new AppUtils.Counter(2);
   private AppUtils.Counter nameSizeCounter = new AppUtils.Counter(2);
   private AppUtils.Counter title1SizeCounter = new AppUtils.Counter(2);
   private AppUtils.Counter title2SizeCounter = new AppUtils.Counter(2);
   private AppUtils.Counter title3SizeCounter = new AppUtils.Counter(2);
   private AppUtils.Counter tier3SizeCounter = new AppUtils.Counter(2);
   private AppUtils.Counter tier2SizeCounter = new AppUtils.Counter(2);
   private AppUtils.Counter tier1SizeCounter = new AppUtils.Counter(2);

   static {
      // Forms: (category, scale) gives start and first step 5*scale, increment 10*scale and tiers
      // above levels 5 and 10; (category, start, firstStep, increment[, tier2, tier3]) defaults
      // the tiers to 5 and 10; the eight-argument form adds fractional tiers, a limit (-1 for
      // none) and merging of the last step. Example: spentcoins at scale 10 starts at 50 with step
      // 50 and increment 100, giving thresholds 100, 250, 500.
      rules.put("everowned_", new AchievementRule("Species", 0, 5, 5));
      rules.put("winscount_", new AchievementRule("Species", 15));
      // Fractional tier values are fractions of the number of levels, which exists only once
      // setLimit gives a limit; addSpeciesAchievements sets it to the relevant species count
      // before these rules are used.
      rules.put("totseen", new AchievementRule("General", 5, 5, 10, 0.3333333432674408, 0.6666666865348816, -1, true));
      rules.put("totobt", new AchievementRule("General", 5, 5, 10, 0.3333333432674408, 0.6666666865348816, -1, true));
      rules.put("totrare", new AchievementRule("General", 0, 1, 1, 0.3333333432674408, 0.6666666865348816, -1, true));
      rules.put("catchcount", new AchievementRule("General", 1));
      rules.put("evolvecount", new AchievementRule("General", 0, 5, 5));
      rules.put("hatchcount", new AchievementRule("General", 0, 5, 5));
      rules.put("tradecount", new AchievementRule("General", 0, 5, 5));
      rules.put("releasecount", new AchievementRule("General", 0, 5, 5));
      rules.put("specialcount", new AchievementRule("General", 0, 3, 2));
      // The -1 steps and the limit are replaced per type in addSpeciesAchievements by
      // setFirstStep, setStepIncrement and setLimit before entries are built.
      rules.put("typeseen-", new AchievementRule("Types", 0, -1, -1, 1.0, 2.0, -1, true));
      rules.put("typeobt-", new AchievementRule("Types", 0, -1, -1, 1.0, 2.0, -1, true));
      rules.put("totaldistance", new AchievementRule("General", 0, 10, 30, 10, 20));
      rules.put("maxdaydistance", new AchievementRule("General", 0, 5, 10));
      rules.put("itemsPickedUp", new AchievementRule("General", 1));
      rules.put("itemsPickedUpWM", new AchievementRule("General", 1));
      rules.put("itemsFoundIB", new AchievementRule("General", 1));
      rules.put("purchases", new AchievementRule("General", 1));
      rules.put("spentcoins", new AchievementRule("General", 10));
      rules.put("baitsUsed", new AchievementRule("General", 1));
      rules.put("TMsLearned", new AchievementRule("General", 1));
      rules.put("routePhotosTaken", new AchievementRule("General", 1));
      rules.put("teamPhotosTaken", new AchievementRule("General", 1));
      rules.put("photosTaken", new AchievementRule("General", 1));
      rules.put("redeemedRewards", new AchievementRule("General", 0, 1, 0, 1, 2));
      rules.put("regionexpl-", new AchievementRule("Regions", 0, 50, 0, 4.0, 8.0, -1, true));
      // Fixed limit 9 without merging: steps of 2 with no increment give thresholds 0, 2, 4, 6, 8
      // and the limit 9, so 5 levels, tier 2 above level 2 and tier 3 above level 4.
      rules.put("regionbadges-", new AchievementRule("Regions", 0, 2, 0, 2.0, 4.0, 9, false));
      rules.put("regionphd-", new AchievementRule("Regions", 0, 50, 0, 4.0, 8.0, -1, true));
      rules.put("regionswmcount", new AchievementRule("General", 0, 3, 2, 4, 8));
      rules.put("badgescount", new AchievementRule("General", 0, 3, 2));
      rules.put("champcount", new AchievementRule("General", 0, 1, 0, 2, 4));
      rules.put("visitedregions", new AchievementRule("General", 0, 3, 2, 4, 8));
      rules.put("phdregions", new AchievementRule("General", 0, 3, 2, 4, 8));
      rules.put("visitedareas", new AchievementRule("General", 0, 10, 30, 10, 20));
      rules.put("phdareas", new AchievementRule("General", 1));
      rules.put("trwinscount", new AchievementRule("General", 0, 5, 5));
      rules.put("trwinsmax", new AchievementRule("General", 0, 2, 1, 4, 8));
      // A first step of 0 makes the first threshold the start itself: 5, then 10, 20, 35 as the
      // gap grows by 5 each time.
      rules.put("trainerscount", new AchievementRule("General", 5, 0, 5, 4, 8));
   }

   // Shows the registered card team, or the current team dimmed if none is registered.
   private void updateTeam() {
      Pet[] team = GameData.getCardTeam();
      boolean registered = team != null;
      if (!registered) {
         team = GameData.getTeam(false, false, false);
      }
      int length = team.length;
      boolean pixelSprites = !SpeciesData.noPixelatedImages;
      // All six slot views are cleared first, so slots past the team length end up empty; members
      // past the sixth are not shown.
      for (int i = 0; i < 6; i++) {
         this.teamViews[i].setImageDrawable(null);
         this.teamViews[i].setOnClickListener(null);
         if (i < length) {
            String sprite = team[i].getSprite();
            if (sprite != null) {
               BitmapDrawable drawable = ImageLoader.getBitmapDrawableOpts(sprite, !pixelSprites);
               if (drawable != null) {
                  this.teamViews[i].setImageDrawable(drawable);
                  // Half opacity marks an unregistered current team; only slots with a drawn
                  // sprite get the register listener.
                  this.teamViews[i].setAlpha(registered ? 1.0F : 0.5F);
                  this.teamViews[i].setOnClickListener(this.teamClickListener);
               }
            }
         }
      }
   }

   /**
    * Shows the three saved title texts and picks each medal from the tier stored in
    * achievementLevels for the slot's key; a slot with no key, or a key not computed in this
    * refresh, keeps the image used for tier 1. It needs titleKeys and achievementLevels from the
    * current refresh, so refreshContent calls it after the entries are built.
    */
   private void updateTitles() {
      String[] titles = AchievementText.getTitles();
      for (int i = 0; i < 3; i++) {
         this.titleTexts[i].setText(titles[i]);
         ImageView medal = this.titleMedals[i];
         int resource = 2131230839;
         medal.setImageResource(2131230839);
         String[] keys = this.titleKeys;
         if (keys != null) {
            String key = keys[i];
            if (key != null && this.achievementLevels.containsKey(key)) {
               int tier = ((Integer[]) this.achievementLevels.get(this.titleKeys[i]))[1];
               if (tier != 1) {
                  resource = tier == 2 ? 2131230841 : tier >= 3 ? 2131230840 : -1;
               }
               this.titleMedals[i].setImageResource(resource);
            }
         }
      }
   }

   /**
    * Collapses the other-cards panel from outside the fragment: clears the selected card and the
    * strip, resets the paging offset and detaches the scroll listener recorded at expand time. It
    * uses the static views assigned in onCreateView, so one must have run before.
    */
   public static void resetOtherCards() {
      selectedCardContainer.removeAllViews();
      cardStrip.removeAllViews();
      loadedCards = 0;
      selectedCardContainer.setVisibility(8);
      cardScroll.setVisibility(8);
      if (registeredScrollListener != null) {
         cardScroll.getViewTreeObserver().removeOnScrollChangedListener(registeredScrollListener);
         registeredScrollListener = null;
      }
      otherCardsArrow.setImageResource(2131231038);
   }

   /**
    * Package-level entry points for the name dialog classes, which hold a ProfileActivity but
    * cannot call its private showNameDialog and updateTrainerCard directly.
    */
   static void openNameDialog(ProfileActivity activity, String name) {
      activity.showNameDialog(name);
   }

   static void refreshTrainerCard(ProfileActivity activity) {
      activity.updateTrainerCard();
   }

   /**
    * Only sets the flag and the button label; the list reflects the mode only after refreshContent
    * rebuilds it.
    */
   private void setHideMode(boolean enabled) {
      hideMode = enabled;
      this.hideButton.setText(enabled ? "Exit Hide Mode" : "Enter Hide Mode");
   }

   /**
    * Offers the trainer images of the species data as choices, each labeled by its file name
    * without the last extension, e.g. "hero.png" becomes "hero"; choosing one stores it and
    * redraws the card image at once.
    */
   private void setupTrainerImagePicker() {
      DebouncedClickListener listener = new DebouncedClickListener() {
         @Override
         public void onDebouncedClick(View view) {
            List images = SpeciesData.getTrainerImages();
            if (images == null) {
               DialogHelper.showTimedMessage("No " + AppUtils.toLowerLocale(SpeciesData.trainerKeyword) + " images available in this datapack.", 2000L);
               return;
            }
            int size = images.size();
            List items = new ArrayList<>();
            Action[] actions = new Action[size];
            for (int i = 0; i < size; i++) {
               String image = (String) images.get(i);
               String label = image.substring(0, image.lastIndexOf("."));
               items.add(new ChoiceItem(image, label));
               actions[i] = new Action() {
                  @Override
                  public void call() {
                     GameData.setTrainerImage(image);
                     updateTrainerImage();
                  }
               };
            }
            DialogHelper.showChoiceDialog("Choose trainer image", new EntryListAdapter(items, dp(8)), actions, null);
         }
      };
      this.trainerImage.setOnClickListener(listener);
   }

   /**
    * Binds the chooser for one title slot. Choices are collected at tap time, section by section
    * in sectionOrder and within a section in the order entries were added, leaving out hidden
    * keys, keys not computed in this refresh and keys whose stored level is 0.
    */
   private void setupTitlePicker(int slot) {
      DebouncedClickListener listener = new DebouncedClickListener() {
         @Override
         public void onDebouncedClick(View view) {
            List available = new ArrayList<>();
            if (sectionOrder != null) {
               for (int i = 0; i < sectionOrder.size(); i++) {
                  String sectionName = (String) sectionOrder.get(i);
                  if (sections.containsKey(sectionName)) {
                     List keys = ((AchievementSection) sections.get(sectionName)).keys;
                     if (keys != null) {
                        for (int j = 0; j < keys.size(); j++) {
                           String key = (String) keys.get(j);
                           if (!GameData.isHidden(key) && achievementLevels.containsKey(key)
                                 && GameData.getAchievementLevel(key) > 0) {
                              available.add(key);
                           }
                        }
                     }
                  }
               }
            }
            if (available.isEmpty()) {
               DialogHelper.showTimedMessage("No titles available", 2000L);
               return;
            }
            // Slot 0 gives "Choose Main Title", slot 1 "Choose Title 2" and slot 2 "Choose Title
            // 3", each followed by the current title on a new line.
            StringBuilder builder = new StringBuilder().append("Choose ");
            String suffix = "";
            StringBuilder titleBuilder = builder.append(slot == 0 ? "Main " : "").append("Title");
            if (slot == 1) {
               suffix = " 2";
            } else if (slot == 2) {
               suffix = " 3";
            }
            String message = titleBuilder.append(suffix).append("\nNow: ").append(AchievementText.getTitles()[slot]).toString();
            int size = available.size();
            List items = new ArrayList<>();
            Action[] actions = new Action[size];
            for (int i = 0; i < size; i++) {
               String key = (String) available.get(i);
               Integer[] levels = (Integer[]) achievementLevels.get(key);
               // The title text comes from maxLevel (index 0) and the medal from the tier (index
               // 1) recorded in achievementLevels.
               String title = AchievementText.getTitle(key, levels[0]);
               int resource = levels[1].intValue() == 1 ? 2131230839
                     : levels[1].intValue() == 2 ? 2131230841 : levels[1].intValue() >= 3 ? 2131230840 : -1;
               items.add(new ChoiceItem(resource, title));
               actions[i] = new Action() {
                  @Override
                  public void call() {
                     // Saving and then reloading titleKeys keeps the card medals in step with the
                     // new choice.
                     AchievementText.saveOption(slot, key, title);
                     loadTitleKeys();
                     updateTitles();
                  }
               };
            }
            DialogHelper.showChoiceDialog(message, new EntryListAdapter(items, dp(8)), actions, null);
         }
      };
      this.titleTexts[slot].setOnClickListener(listener);
   }

   /**
    * Computes the entry, counts its tier even when it is hidden and not shown, and records
    * {maxLevel, tier} for the title logic. A view is built only for visible entries or in hide
    * mode; its tap then toggles hidden in hide mode, claims the next level while reached levels
    * exceed the stored one, or else shows the achievement hint.
    */
   private void addAchievement(AchievementEntry entry) {
      entry.update();
      int tier = entry.tier;
      if (tier == 1) {
         this.tier1Count++;
      } else if (tier == 2) {
         this.tier2Count++;
      } else if (tier >= 3) {
         this.tier3Count++;
      }
      if (hideMode || !entry.hidden) {
         LinearLayout item = (LinearLayout) this.hostActivity.getLayoutInflater().inflate(2131493016, null);
         if (entry.hidden) {
            item.setBackgroundColor(Color.parseColor("#ffff88"));
            item.setAlpha(0.4F);
         }
         CircleProgressBar bar = (CircleProgressBar) item.findViewById(2131296938);
         bar.setStrokeWidth(6.0F);
         bar.setMin(entry.min);
         bar.setMax(entry.max);
         // The ring spans the band between the current level's threshold and the next one, so the
         // value shows progress inside that band, e.g. 30 in the band 25 to 50.
         bar.setProgress(entry.value);
         bar.setColorsWithMarker(Color.parseColor("#59cfba"), Color.parseColor("#dcdfdc"), -1);
         ImageView medal = (ImageView) item.findViewById(2131296939);
         int itemTier = entry.tier;
         // Tier 0 shows a separate image at 0.2 opacity; each higher tier has its own medal image.
         if (itemTier <= 0) {
            medal.setImageResource(2131231180);
            medal.setAlpha(0.2F);
         } else if (itemTier == 1) {
            medal.setImageResource(2131230839);
         } else if (itemTier == 2) {
            medal.setImageResource(2131230841);
         } else if (itemTier >= 3) {
            medal.setImageResource(2131230840);
         }
         TextView progressText = (TextView) item.findViewById(2131296941);
         progressText.setText(Html.fromHtml("<b>" + entry.value + "</b> / " + entry.max));
         TextView nameView = (TextView) item.findViewById(2131296942);
         nameView.setText(entry.name);
         if (entry.tier == 0) {
            nameView.setAlpha(0.2F);
         }
         TextView unlockHint = (TextView) item.findViewById(2131296940);
         unlockHint.setVisibility(8);
         item.setOnClickListener(null);
         if (hideMode) {
            item.setOnClickListener(new DebouncedClickListener() {
               @Override
               public void onDebouncedClick(View view) {
                  // Flips the entry's flag and stores it; tier counts stay as they are because
                  // hidden entries are counted anyway.
                  boolean hidden = entry.hidden ^= true;
                  GameData.setHidden(entry.key, hidden);
                  item.setBackgroundColor(entry.hidden ? Color.parseColor("#ffff88") : -1);
                  item.setAlpha(entry.hidden ? 0.4F : 1.0F);
               }
            });
         } else if (entry.canUnlock) {
            unlockHint.setVisibility(0);
            item.setOnClickListener(new DebouncedClickListener() {
               @Override
               public void onDebouncedClick(View view) {
                  // Each tap raises the stored level by exactly one, even when several levels are
                  // reached; update then derives band and tier from that stored level and clears
                  // canUnlock once the stored level equals the reached one.
                  GameData.setAchievementLevel(entry.key, entry.level + 1);
                  int previousTier = entry.tier;
                  entry.update();
                  bar.setMin(entry.min);
                  bar.setMax(entry.max);
                  bar.setProgress(entry.value);
                  if (entry.tier <= 0) {
                     medal.setImageResource(2131231180);
                     medal.setAlpha(0.2F);
                  } else {
                     medal.setAlpha(1.0F);
                     int newTier = entry.tier;
                     if (newTier == 1) {
                        medal.setImageResource(2131230839);
                     } else if (newTier == 2) {
                        medal.setImageResource(2131230841);
                     } else if (newTier >= 3) {
                        medal.setImageResource(2131230840);
                     }
                  }
                  // Moves the entry from its old tier counter to the new one; tier 0 has no
                  // counter.
                  if (previousTier != entry.tier) {
                     if (previousTier == 1) {
                        tier1Count--;
                     } else if (previousTier == 2) {
                        tier2Count--;
                     } else if (previousTier >= 3) {
                        tier3Count--;
                     }
                     int newTier = entry.tier;
                     if (newTier == 1) {
                        tier1Count++;
                     } else if (newTier == 2) {
                        tier2Count++;
                     } else if (newTier >= 3) {
                        tier3Count++;
                     }
                     updateTierCounts();
                  }
                  progressText.setText(Html.fromHtml("<b>" + entry.value + "</b> / " + entry.max));
                  nameView.setText(entry.name);
                  if (entry.tier == 0) {
                     nameView.setAlpha(0.2F);
                  } else {
                     nameView.setAlpha(1.0F);
                  }
                  // Refreshes the level record so the title picker and updateTitles see the new
                  // tier.
                  achievementLevels.put(entry.key, new Integer[]{entry.maxLevel, entry.tier});
                  // Once every reached level is claimed, the entry switches to the hint behavior;
                  // clearing the listener first drops the unlock handler.
                  if (!entry.canUnlock) {
                     unlockHint.setVisibility(8);
                     item.setOnClickListener(null);
                     item.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onDebouncedClick(View hintView) {
                           String hint = AchievementText.getDescription(entry.key);
                           DialogHelper.showTitledMessageDialog(entry.name, "Achievement hint:\n\n" + hint, "Ok!", null);
                        }
                     });
                  }
                  String title = AchievementText.getTitle(entry.key, entry.maxLevel);
                  String[] keys = GameData.getTitleKeys();
                  // First free title slot, or the slot already showing this achievement.
                  int slot = -1;
                  // The loop stops at the lowest index that is empty or already holds this key:
                  // with keys {other, null, this} the title goes to slot 1. With no match the
                  // title is only announced.
                  for (int i = 0; slot < 0 && i < 3; i++) {
                     String key = keys[i];
                     if (key == null || key.equalsIgnoreCase(entry.key)) {
                        slot = i;
                     }
                  }
                  if (slot >= 0) {
                     AchievementText.saveOption(slot, entry.key, title);
                     loadTitleKeys();
                     updateTitles();
                  }
                  DialogHelper.showMessageDialog("Title \"" + title + "\" unlocked!", "Great!", null);
               }
            });
         } else {
            item.setOnClickListener(new DebouncedClickListener() {
               @Override
               public void onDebouncedClick(View view) {
                  String hint = AchievementText.getDescription(entry.key);
                  DialogHelper.showTitledMessageDialog(entry.name, "Achievement hint:\n\n" + hint, "Ok!", null);
               }
            });
         }
         // Entries of category "Regions" go under the region word of the species data plus "s",
         // e.g. "Zones" for "zone"; sectionOrder uses the same string, so the section is attached.
         String sectionName;
         if (entry.rule.category.equalsIgnoreCase("Regions")) {
            sectionName = AppUtils.capitalize(SpeciesData.regionKeyword) + "s";
         } else {
            sectionName = entry.rule.category;
         }
         if (!this.sections.containsKey(sectionName)) {
            this.sections.put(sectionName, new AchievementSection(sectionName, this.achievementList, this));
         }
         ((AchievementSection) this.sections.get(sectionName)).add(item, entry.key);
      }
      // Recorded for hidden and unshown entries too, so titles built on them keep their medal
      // tier.
      this.achievementLevels.put(entry.key, new Integer[]{entry.maxLevel, entry.tier});
   }

   /**
    * Builds the entries from the GameData counters; some appear only from 5 upward (max day
    * distance, items found, baits, TMs and the photo counts), the rest always. Distances are
    * integer-divided by 1000, e.g. 12345 becomes 12.
    */
   private void addGeneralAchievements() {
      int totalDistance = (int) (GameData.getTotalDistance() / 1000L);
      addAchievement(new AchievementEntry("totaldistance", totalDistance, getRule("totaldistance")));
      int maxDayDistance = (int) (GameData.getMaxDayDistance() / 1000L);
      if (maxDayDistance >= 5) {
         addAchievement(new AchievementEntry("maxdaydistance", maxDayDistance, getRule("maxdaydistance")));
      }
      int itemsPickedUp = GameData.getItemsPickedUp();
      addAchievement(new AchievementEntry("itemsPickedUp", itemsPickedUp, getRule("itemsPickedUp")));
      int itemsPickedUpWM = GameData.getItemsPickedUpWM();
      addAchievement(new AchievementEntry("itemsPickedUpWM", itemsPickedUpWM, getRule("itemsPickedUpWM")));
      int itemsFoundIB = GameData.getItemsFoundIB();
      if (itemsFoundIB >= 5) {
         addAchievement(new AchievementEntry("itemsFoundIB", itemsFoundIB, getRule("itemsFoundIB")));
      }
      int purchases = GameData.getPurchases();
      addAchievement(new AchievementEntry("purchases", purchases, getRule("purchases")));
      int spentCoins = GameData.getSpentCoins();
      addAchievement(new AchievementEntry("spentcoins", spentCoins, getRule("spentcoins")));
      int baitsUsed = GameData.getBaitsUsed();
      if (baitsUsed >= 5) {
         addAchievement(new AchievementEntry("baitsUsed", baitsUsed, getRule("baitsUsed")));
      }
      int tmsLearned = GameData.getTMsLearned();
      if (tmsLearned >= 5) {
         addAchievement(new AchievementEntry("TMsLearned", tmsLearned, getRule("TMsLearned")));
      }
      int routePhotos = GameData.getPhotosTaken(0);
      if (routePhotos >= 5) {
         addAchievement(new AchievementEntry("routePhotosTaken", routePhotos, getRule("routePhotosTaken")));
      }
      int teamPhotos = GameData.getPhotosTaken(1);
      // The combined count can reach 5 while neither kind does on its own, e.g. 3 route and 3 team
      // photos add the photosTaken entry but neither of the others.
      int photos = routePhotos + teamPhotos;
      if (teamPhotos >= 5) {
         addAchievement(new AchievementEntry("teamPhotosTaken", teamPhotos, getRule("teamPhotosTaken")));
      }
      if (photos >= 5) {
         addAchievement(new AchievementEntry("photosTaken", photos, getRule("photosTaken")));
      }
      int redeemed = GameData.getRedeemedRewards();
      addAchievement(new AchievementEntry("redeemedRewards", redeemed, getRule("redeemedRewards")));
   }

   /**
    * One pass over the species names tallies seen, obtained and rare counts, per-type {seen,
    * obtained, total} arrays and summed activity counts, adding per-species entries on the way;
    * totals and per-type entries follow. Each derived limit and step is stored in ruleOverrides
    * for computeTier. A null species list adds nothing.
    */
   private void addSpeciesAchievements() {
      int specialTotal = 0;
      Integer zero = 0;
      List species = SpeciesData.getSpeciesNames();
      if (species != null) {
         int size = species.size();
         Map typeStats = new HashMap<>();
         int seen = 0;
         int obtained = 0;
         int rare = 0;
         int rareObtained = 0;
         int caught = 0;
         int evolved = 0;
         int hatched = 0;
         int traded = 0;
         int released = 0;
         for (int i = 0; i < size; i++) {
            String name = (String) species.get(i);
            boolean isRare = SpeciesData.isRareSpecies(name);
            SpeciesInfo info = new SpeciesInfo(name);
            CollectionStats stats = GameData.getSpeciesStats(name);
            if (isRare) {
               rare++;
            }
            if (stats.seen) {
               seen++;
            }
            if (stats.obtained) {
               obtained++;
               if (isRare) {
                  rareObtained++;
               }
            }
            // A species with two types counts toward both types' arrays.
            for (String type : info.data.types) {
               Integer[] counts;
               if (typeStats.containsKey(type)) {
                  counts = (Integer[]) typeStats.get(type);
               } else {
                  counts = new Integer[]{zero, zero, zero};
               }
               if (stats.seen) {
                  counts[0] = counts[0].intValue() + 1;
               }
               if (stats.obtained) {
                  counts[1] = counts[1].intValue() + 1;
               }
               counts[2] = counts[2].intValue() + 1;
               typeStats.put(type, counts);
            }
            // Ever-owned adds caught, gifted, hatched and traded-in; its entry appears from 5
            // owned, and the wins entry only from 120 wins.
            int everOwned = stats.caught + stats.gifted + stats.hatched + stats.tradedIn;
            if (everOwned >= 5) {
               addAchievement(new AchievementEntry("everowned_" + name, everOwned, getRule("everowned_")));
            }
            if (stats.wins >= 120) {
               addAchievement(new AchievementEntry("winscount_" + name, stats.wins, getRule("winscount_")));
            }
            caught += stats.caught;
            hatched += stats.hatched;
            evolved += stats.evolved;
            traded += stats.traded;
            released += stats.released;
            specialTotal += stats.specialCount;
         }
         // setLimit on the clone makes the final threshold the number of species, so full
         // completion lands exactly on the last level.
         addAchievement(new AchievementEntry("totseen", seen, getRule("totseen").setLimit(size)));
         ruleOverrides.put("totseen", new int[]{size});
         addAchievement(new AchievementEntry("totobt", obtained, getRule("totobt").setLimit(size)));
         ruleOverrides.put("totobt", new int[]{size});
         if (rare > 0) {
            addAchievement(new AchievementEntry("totrare", rareObtained, getRule("totrare").setLimit(rare)));
         }
         // The rare limit is recorded even when there are no rare species and no entry is built.
         ruleOverrides.put("totrare", new int[]{rare});
         if (caught >= 1) {
            addAchievement(new AchievementEntry("catchcount", caught, getRule("catchcount")));
         }
         if (evolved >= 1) {
            addAchievement(new AchievementEntry("evolvecount", evolved, getRule("evolvecount")));
         }
         if (hatched >= 1) {
            addAchievement(new AchievementEntry("hatchcount", hatched, getRule("hatchcount")));
         }
         if (traded >= 1) {
            addAchievement(new AchievementEntry("tradecount", traded, getRule("tradecount")));
         }
         if (released >= 1) {
            addAchievement(new AchievementEntry("releasecount", released, getRule("releasecount")));
         }
         if (SpeciesData.shinyEnabled && specialTotal >= 1) {
            addAchievement(new AchievementEntry("specialcount", specialTotal, getRule("specialcount")));
         }
         List types = new ArrayList<>(typeStats.keySet());
         int typeCount = types.size();
         // Sorted in natural String order so the per-type entries appear in that order in the
         // Types section.
         Collections.sort(types);
         for (int i = 0; i < typeCount; i++) {
            String type = (String) types.get(i);
            Integer[] counts = (Integer[]) typeStats.get(type);
            // The step is a sixth of the type's species, at least 1: 20 species give step 3,
            // thresholds 3, 9 and the merged limit 20, so 3 levels with tier 2 above level 1 and
            // tier 3 above level 2.
            int step = Math.max(counts[2].intValue() / 6, 1);
            if (counts[0].intValue() > 0) {
               addAchievement(new AchievementEntry("typeseen-" + type, counts[0],
                     getRule("typeseen-").setFirstStep(step).setStepIncrement(step).setLimit(counts[2])));
            }
            // Stored even when no entry is added, so another card's title for this type can still
            // be scored.
            ruleOverrides.put("typeseen-" + type, new int[]{counts[2], step, step});
            if (counts[1].intValue() > 0) {
               addAchievement(new AchievementEntry("typeobt-" + type, counts[1],
                     getRule("typeobt-").setFirstStep(step).setStepIncrement(step).setLimit(counts[2])));
            }
            ruleOverrides.put("typeobt-" + type, new int[]{counts[2], step, step});
         }
      }
   }

   /**
    * Turns every region summary into per-region entries for exploration, badges and completion and
    * into totals across regions; nothing is added when there are no summaries.
    */
   private void addRegionAchievements() {
      List regions = ProgressStore.getAllSummaries();
      if (regions != null && regions.size() > 0) {
         Collections.sort(regions);
         int regionsWithBadges = 0;
         int badgeTotal = 0;
         int championships = 0;
         int visitedRegions = 0;
         int visitedAreas = 0;
         int completedRegions = 0;
         int completedAreas = 0;
         int trainerWins = 0;
         int maxTrainerWins = 0;
         int trainers = 0;
         for (int i = 0; i < regions.size(); i++) {
            ProgressStore.RegionSummary region = (ProgressStore.RegionSummary) regions.get(i);
            int explored = region.visAreas;
            if (explored > 0) {
               visitedRegions++;
               visitedAreas += explored;
               // Per-region exploration and completion entries need at least 50 areas, and their
               // limit is the region's total area count.
               if (explored >= 50) {
                  addAchievement(new AchievementEntry("regionexpl-" + region.name, region.visAreas,
                        getRule("regionexpl-").setLimit(region.totAreas)));
               }
            }
            int badges = region.medalCount;
            if (badges > 0) {
               regionsWithBadges++;
               // Each region adds at most 8 badges to the total, while 9 or more in one region
               // also counts a championship: 10 badges add 8 and one championship.
               badgeTotal += Math.min(badges, 8);
               int regionBadges = region.medalCount;
               if (regionBadges >= 9) {
                  championships++;
               }
               if (regionBadges >= 2) {
                  addAchievement(new AchievementEntry("regionbadges-" + region.name, region.medalCount, getRule("regionbadges-")));
               }
            }
            int completed = region.phdAreas;
            if (completed > 0) {
               completedRegions++;
               completedAreas += completed;
               if (completed >= 50) {
                  addAchievement(new AchievementEntry("regionphd-" + region.name, region.phdAreas,
                        getRule("regionphd-").setLimit(region.totAreas)));
               }
            }
            // Each element of enhancementLevels is used as one trainer's win count: the list size
            // adds to trainers, the values sum into trainerWins and the largest becomes
            // maxTrainerWins.
            List wins = region.enhancementLevels;
            if (wins != null && wins.size() > 0) {
               trainers += region.enhancementLevels.size();
               for (int j = 0; j < region.enhancementLevels.size(); j++) {
                  int count = (Integer) region.enhancementLevels.get(j);
                  trainerWins += count;
                  if (count > maxTrainerWins) {
                     maxTrainerWins = count;
                  }
               }
            }
         }
         if (regionsWithBadges >= 3) {
            addAchievement(new AchievementEntry("regionswmcount", regionsWithBadges, getRule("regionswmcount")));
         }
         addAchievement(new AchievementEntry("badgescount", badgeTotal, getRule("badgescount")));
         if (championships >= 1) {
            addAchievement(new AchievementEntry("champcount", championships, getRule("champcount")));
         }
         if (visitedRegions >= 3) {
            addAchievement(new AchievementEntry("visitedregions", visitedRegions, getRule("visitedregions")));
         }
         if (completedRegions >= 3) {
            addAchievement(new AchievementEntry("phdregions", completedRegions, getRule("phdregions")));
         }
         addAchievement(new AchievementEntry("visitedareas", visitedAreas, getRule("visitedareas")));
         if (completedAreas >= 10) {
            addAchievement(new AchievementEntry("phdareas", completedAreas, getRule("phdareas")));
         }
         addAchievement(new AchievementEntry("trwinscount", trainerWins, getRule("trwinscount")));
         if (maxTrainerWins >= 2) {
            addAchievement(new AchievementEntry("trwinsmax", maxTrainerWins, getRule("trwinsmax")));
         }
         if (trainers >= 5) {
            addAchievement(new AchievementEntry("trainerscount", trainers, getRule("trainerscount")));
         }
      }
   }

   private void applyDefaultStyle(TextView view) {
      applyStyle(view, this.cardFont, Color.parseColor("#606060"), Color.parseColor("#d0d0c8"));
   }

   private void applyGrayStyle(TextView view, Typeface typeface) {
      applyStyle(view, typeface, Color.parseColor("#606060"), Color.parseColor("#d0d0c8"));
   }

   /**
    * Sets the font and color and adds a shadow of radius 1 offset by 1 px right and down in the
    * second color.
    */
   private void applyStyle(TextView view, Typeface typeface, int color, int shadowColor) {
      view.setTypeface(typeface);
      view.setTextColor(color);
      view.setShadowLayer(1.0F, 1.0F, 1.0F, shadowColor);
   }

   // Sizes the text to a percentage of the view height once the layout is known.
   private void autoSizeText(TextView view, AppUtils.Counter counter, int percent) {
      view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {
            // Passes with zero height are skipped without counting, so the listener waits for a
            // real layout.
            if (!counter.isReached() && view.getHeight() > 0) {
               // Unit 0 is pixels, so the size follows the measured height: a 40 px view at 70
               // percent gets 28 px text, with integer division dropping fractions.
               view.setTextSize(0, view.getHeight() * percent / 100);
               counter.increment();
               if (counter.isReached()) {
                  view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
               }
            }
         }
      });
   }

   /**
    * Fills a card layout that shares the view ids of the player's card from a CardData, with
    * fallbacks for a missing ID, name and image. With selected true it replaces the large card
    * above the strip and returns; otherwise it appends a tappable thumbnail and counts it in
    * loadedCards.
    */
   private void addCard(CardData card, boolean selected) {
      RelativeLayout cardView = (RelativeLayout) this.hostActivity.getLayoutInflater().inflate(2131493017, null);
      AppUtils.Flag layoutPending = new AppUtils.Flag(true);
      TextView titleView = (TextView) cardView.findViewById(2131296951);
      TextView idNoView = (TextView) cardView.findViewById(2131296956);
      TextView nameView = (TextView) cardView.findViewById(2131296964);
      ImageView[] medals = {(ImageView) cardView.findViewById(2131296952), (ImageView) cardView.findViewById(2131296953),
            (ImageView) cardView.findViewById(2131296954)};
      TextView[] titles = {(TextView) cardView.findViewById(2131296965), (TextView) cardView.findViewById(2131296966),
            (TextView) cardView.findViewById(2131296967)};
      TextView tier3View = (TextView) cardView.findViewById(2131296949);
      TextView tier2View = (TextView) cardView.findViewById(2131296950);
      TextView tier1View = (TextView) cardView.findViewById(2131296946);
      ImageView imageView = (ImageView) cardView.findViewById(2131296957);
      ImageView[] teamSlots = {(ImageView) cardView.findViewById(2131296958), (ImageView) cardView.findViewById(2131296959),
            (ImageView) cardView.findViewById(2131296960), (ImageView) cardView.findViewById(2131296961),
            (ImageView) cardView.findViewById(2131296962), (ImageView) cardView.findViewById(2131296963)};
      TextView tradesView = (TextView) cardView.findViewById(2131296955);
      TextView recordView = (TextView) cardView.findViewById(2131296945);
      applyStyle(titleView, this.cardFont, Color.parseColor("#f0d088"), Color.parseColor("#b0c890"));
      // Each card gets fresh counters, so its text sizes apart from the fragment's own counters.
      autoSizeText(titleView, new AppUtils.Counter(2), 90);
      applyGrayStyle(idNoView, this.cardFont);
      autoSizeText(idNoView, new AppUtils.Counter(2), 65);
      applyGrayStyle(nameView, this.cardFont);
      autoSizeText(nameView, new AppUtils.Counter(2), 70);
      applyGrayStyle(titles[0], this.cardFont);
      autoSizeText(titles[0], new AppUtils.Counter(2), 70);
      applyGrayStyle(titles[1], this.cardFont);
      autoSizeText(titles[1], new AppUtils.Counter(2), 70);
      applyGrayStyle(titles[2], this.cardFont);
      autoSizeText(titles[2], new AppUtils.Counter(2), 70);
      applyGrayStyle(tier3View, this.cardFont);
      autoSizeText(tier3View, new AppUtils.Counter(2), 70);
      applyGrayStyle(tier2View, this.cardFont);
      autoSizeText(tier2View, new AppUtils.Counter(2), 70);
      applyGrayStyle(tier1View, this.cardFont);
      autoSizeText(tier1View, new AppUtils.Counter(2), 70);
      applyGrayStyle(tradesView, this.cardFont);
      autoSizeText(tradesView, new AppUtils.Counter(2), 70);
      applyGrayStyle(recordView, this.cardFont);
      autoSizeText(recordView, new AppUtils.Counter(2), 70);
      titleView.setText(AppUtils.toUpperLocale(SpeciesData.trainerKeyword) + " CARD");
      StringBuilder builder = new StringBuilder().append("IDNo.");
      String idNo = card.cardId;
      idNoView.setText(builder.append(idNo == null ? "-----" : idNo).toString());
      String name = card.name;
      nameView.setText(name == null ? "???" : name);
      // For each of the three title slots, a null title id hides the medal; otherwise the card's
      // stored grade is scored by computeTier against the local rules.
      int i = 0;
      while (true) {
         int resource = -1;
         if (i >= 3) {
            break;
         }
         String key;
         if (i == 0) {
            key = card.titleId;
         } else if (i == 1) {
            key = card.titleId2;
         } else {
            key = card.titleId3;
         }
         if (key != null) {
            int tier = computeTier(key, i == 0 ? card.titleGrade : i == 1 ? card.titleGrade2 : card.titleGrade3);
            titles[i].setText(i == 0 ? card.title : i == 1 ? card.title2 : card.title3);
            ImageView medal = medals[i];
            if (tier == 1) {
               resource = 2131230839;
            } else if (tier == 2) {
               resource = 2131230841;
            } else if (tier >= 3) {
               resource = 2131230840;
            }
            medal.setImageResource(resource);
         } else {
            medals[i].setVisibility(8);
         }
         i++;
      }
      // The plural "s" is added for any count but 1: "1 trade", "0 trades".
      tradesView.setText(new StringBuilder().append(card.trades).append(" trade").append(card.trades != 1 ? "s" : "").toString());
      recordView.setText(new StringBuilder().append(card.wins).append(" win").append(card.wins != 1 ? "s" : "").append(" / ")
            .append(card.draws).append(" draw").append(card.draws != 1 ? "s" : "").append(" / ").append(card.losses).append(" losse")
            .append(card.losses != 1 ? "s" : "").toString());
      String image = card.cardImage;
      BitmapDrawable drawable;
      if (image != null) {
         drawable = ImageLoader.getBitmapDrawableOpts(image, true);
      } else {
         drawable = null;
      }
      if (drawable != null) {
         imageView.setImageDrawable(drawable);
         imageView.setAlpha(1.0F);
      } else {
         imageView.setImageResource(2131231241);
         imageView.setAlpha(0.5F);
      }
      List team = card.cards;
      if (team != null) {
         int size = team.size();
         boolean pixelSprites = !SpeciesData.noPixelatedImages;
         for (int j = 0; j < 6; j++) {
            teamSlots[j].setImageDrawable(null);
            if (j < size) {
               String sprite = ((Pet) team.get(j)).getSprite();
               if (sprite != null) {
                  BitmapDrawable spriteDrawable = ImageLoader.getBitmapDrawableOpts(sprite, !pixelSprites);
                  if (spriteDrawable != null) {
                     teamSlots[j].setImageDrawable(spriteDrawable);
                  }
               }
            }
         }
      }
      cardView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {
            // The flag makes the inner layout take the card's measured height only once before the
            // listener detaches.
            if (layoutPending.enabled) {
               ((LinearLayout) cardView.findViewById(2131296948))
                     .setLayoutParams(new RelativeLayout.LayoutParams(-1, cardView.getHeight()));
               layoutPending.enabled = false;
               cardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
         }
      });
      if (selected) {
         selectedCardContainer.removeAllViews();
         LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
         selectedCardContainer.addView(cardView, params);
         return;
      }
      // Thumbnails are the screen width divided by 3.3, e.g. 1080 px gives 327 px, plus 2 dp
      // margins on each side.
      ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams((int) (AppUtils.getScreenWidth() / 3.3F), -2);
      params.setMargins(AppUtils.dpToPx(2), 0, AppUtils.dpToPx(2), 0);
      cardStrip.addView(cardView, params);
      loadedCards++;
      cardView.setOnClickListener(new DebouncedClickListener() {
         @Override
         public void onDebouncedClick(View view) {
            // Tapping a thumbnail shows the same card as the selected one; the thumbnail stays in
            // the strip.
            addCard(card, true);
         }
      });
   }

   /**
    * Starts the name flow; NameInputListener handles the submitted text, and declining later
    * reopens this dialog through openNameDialog.
    */
   private void showNameDialog(String currentName) {
      DialogHelper.showInputDialog("Choose your " + AppUtils.toLowerLocale(SpeciesData.trainerKeyword) + " name:", currentName, 12,
            "This is my name!", new NameInputListener(this));
   }

   /**
    * Returns a copy so the setters used per entry and in computeTier never change the shared
    * table.
    */
   private AchievementRule getRule(String key) {
      return ((AchievementRule) rules.get(key)).clone();
   }

   // Tier (0-3) of an achievement shown on another trainer's card.
   private int computeTier(String key, int level) {
      // The rule key is the text up to and including the first '_', else up to the first '-', else
      // the whole key: "everowned_X" maps to "everowned_", "typeseen-X" to "typeseen-" and
      // "totseen" to itself.
      int separator = key.indexOf("_");
      String prefix;
      if (separator >= 0) {
         prefix = key.substring(0, separator + 1);
      } else {
         int dash = key.indexOf("-");
         prefix = dash >= 0 ? key.substring(0, dash + 1) : key;
      }
      AchievementRule rule = getRule(prefix);
      // Region exploration and completion keys get a fixed limit of 900; others take the limit and
      // steps recorded in ruleOverrides, so results depend on a local refresh having filled it.
      if (!key.startsWith("regionexpl-") && !key.startsWith("regionphd-")) {
         if (ruleOverrides.containsKey(key)) {
            int[] overrides = (int[]) ruleOverrides.get(key);
            if (overrides.length > 0) {
               rule.setLimit(overrides[0]);
            }
            if (overrides.length > 1) {
               rule.setFirstStep(overrides[1]);
            }
            if (overrides.length > 2) {
               rule.setStepIncrement(overrides[2]);
            }
         }
      } else {
         rule.setLimit(900);
      }
      double tier2Threshold = rule.tier2Threshold;
      double tier3Threshold;
      int tier2Level;
      int tier3Level;
      // Whole tier values are level numbers and need no threshold list; fractional ones are scaled
      // by the level count, which the loop below derives the way AchievementEntry.update does for
      // limited rules.
      if (tier2Threshold == Math.floor(tier2Threshold) && (tier3Threshold = rule.tier3Threshold) == Math.floor(tier3Threshold)) {
         tier2Level = (int) rule.tier2Threshold;
         tier3Level = (int) rule.tier3Threshold;
      } else {
         List thresholds = new ArrayList<>();
         thresholds.add(Integer.valueOf(0));
         int current = rule.start;
         int step = rule.firstStep;
         int done = 0;
         while (done == 0) {
            int next = current + step;
            int limit = rule.limit;
            if (limit >= 0 && (next >= limit || rule.mergeLastStep && limit - next < step)) {
               done = 1;
            } else {
               limit = next;
            }
            thresholds.add(Integer.valueOf(limit));
            if (done == 0) {
               step += rule.stepIncrement;
               current = next;
            }
         }
         double fraction2 = rule.tier2Threshold;
         // E.g. totseen with limit 100 gives thresholds 0, 10, 25, 50 and the merged 100, so 4
         // levels; (int)(4 × 0.333...) is 1 and (int)(4 × 0.666...) is 2.
         tier2Level = (int) (fraction2 == Math.floor(fraction2) ? rule.tier2Threshold : (thresholds.size() - 1) * rule.tier2Threshold);
         double fraction3 = rule.tier3Threshold;
         tier3Level = (int) (fraction3 == Math.floor(fraction3) ? rule.tier3Threshold : (thresholds.size() - 1) * rule.tier3Threshold);
      }
      // Grades strictly above the tier-3 level give 3, above the tier-2 level 2, any positive
      // grade 1 and grade 0 gives 0.
      if (level > tier3Level) {
         return 3;
      }
      if (level > tier2Level) {
         return 2;
      }
      if (level > 0) {
         return 1;
      }
      return 0;
   }

   private int dp(int value) {
      return AppUtils.dpToPxWith(value, getResources());
   }

   private void loadTitleKeys() {
      this.titleKeys = GameData.getTitleKeys();
   }

   /**
    * With no stored image, or one that fails to load, a fixed resource image is shown at half
    * opacity.
    */
   private void updateTrainerImage() {
      String image = GameData.getTrainerImage();
      BitmapDrawable drawable;
      if (image != null) {
         drawable = ImageLoader.getBitmapDrawableOpts(image, true);
      } else {
         drawable = null;
      }
      if (drawable != null) {
         this.trainerImage.setImageDrawable(drawable);
         this.trainerImage.setAlpha(1.0F);
         return;
      }
      this.trainerImage.setImageResource(2131231241);
      this.trainerImage.setAlpha(0.5F);
   }

   /**
    * Fills the title, ID and name on the player's card and decides whether tapping the name opens
    * the name dialog.
    */
   private void updateTrainerCard() {
      this.cardTitle.setText(AppUtils.toUpperLocale(SpeciesData.trainerKeyword) + " CARD");
      CardData card = GameData.getPlayerCard();
      TextView idNoView = this.idNoText;
      StringBuilder builder = new StringBuilder().append("IDNo.");
      String idNo = card.cardId;
      idNoView.setText(builder.append(idNo == null ? "-----" : idNo).toString());
      TextView nameView = this.nameText;
      String name = card.name;
      nameView.setText(name == null ? "(set name)" : name);
      this.nameText.setOnClickListener(null);
      // A card with a null uid skips the test below, so its name stays tappable and enabled.
      String registrationId = card.uid;
      // The name can be set once, except for one specific registration on one specific device.
      if (registrationId != null && (!registrationId.equalsIgnoreCase("REGISTRATION_ID_PLACEHOLDER")
            || !AppPrefs.getSupportCode().equalsIgnoreCase("SUPPORT_CODE_PLACEHOLDER"))) {
         this.nameText.setEnabled(false);
         return;
      }
      this.nameText.setOnClickListener(new DebouncedClickListener() {
         @Override
         public void onDebouncedClick(View view) {
            String playerName = GameData.getPlayerName();
            showNameDialog(playerName);
         }
      });
      this.nameText.setEnabled(true);
   }

   private void updateTierCounts() {
      this.tier3Text.setText("" + this.tier3Count);
      this.tier2Text.setText("" + this.tier2Count);
      this.tier1Text.setText("" + this.tier1Count);
   }

   /**
    * Full entry point: leaves hide mode, rereads the other-card count, which happens nowhere else,
    * and rebuilds everything.
    */
   public void reload() {
      setHideMode(false);
      cardCount = GameData.getCardCount();
      refreshContent();
   }

   /**
    * Binds the static and instance views, styles and auto-sizes the card text and installs the
    * listeners; it computes no content, which reload or refreshContent must supply afterwards.
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.hostActivity = super.getActivity();
      this.root = (RelativeLayout) inflater.inflate(2131492903, container, false);
      this.cardFont = Typeface.create(Typeface.createFromAsset(this.hostActivity.getAssets(), "adv_rem.ttf"), 0);
      this.cardTitle = (TextView) this.root.findViewById(2131296951);
      applyStyle(this.cardTitle, this.cardFont, Color.parseColor("#f0d088"), Color.parseColor("#b0c890"));
      autoSizeText(this.cardTitle, this.cardTitleSizeCounter, 90);
      this.idNoText = (TextView) this.root.findViewById(2131296956);
      applyDefaultStyle(this.idNoText);
      autoSizeText(this.idNoText, this.idNoSizeCounter, 65);
      this.nameText = (TextView) this.root.findViewById(2131296964);
      applyDefaultStyle(this.nameText);
      autoSizeText(this.nameText, this.nameSizeCounter, 70);
      this.titleMedals = new ImageView[3];
      this.titleMedals[0] = (ImageView) this.root.findViewById(2131296952);
      this.titleMedals[1] = (ImageView) this.root.findViewById(2131296953);
      this.titleMedals[2] = (ImageView) this.root.findViewById(2131296954);
      this.titleTexts = new TextView[3];
      this.titleTexts[0] = (TextView) this.root.findViewById(2131296965);
      applyDefaultStyle(this.titleTexts[0]);
      autoSizeText(this.titleTexts[0], this.title1SizeCounter, 70);
      this.titleTexts[1] = (TextView) this.root.findViewById(2131296966);
      applyDefaultStyle(this.titleTexts[1]);
      autoSizeText(this.titleTexts[1], this.title2SizeCounter, 70);
      this.titleTexts[2] = (TextView) this.root.findViewById(2131296967);
      applyDefaultStyle(this.titleTexts[2]);
      autoSizeText(this.titleTexts[2], this.title3SizeCounter, 70);
      this.tier3Text = (TextView) this.root.findViewById(2131296949);
      applyDefaultStyle(this.tier3Text);
      autoSizeText(this.tier3Text, this.tier3SizeCounter, 70);
      this.tier2Text = (TextView) this.root.findViewById(2131296950);
      applyDefaultStyle(this.tier2Text);
      autoSizeText(this.tier2Text, this.tier2SizeCounter, 70);
      this.tier1Text = (TextView) this.root.findViewById(2131296946);
      applyDefaultStyle(this.tier1Text);
      autoSizeText(this.tier1Text, this.tier1SizeCounter, 70);
      this.trainerImage = (ImageView) this.root.findViewById(2131296957);
      this.teamViews = new ImageView[6];
      this.teamViews[0] = (ImageView) this.root.findViewById(2131296958);
      this.teamViews[1] = (ImageView) this.root.findViewById(2131296959);
      this.teamViews[2] = (ImageView) this.root.findViewById(2131296960);
      this.teamViews[3] = (ImageView) this.root.findViewById(2131296961);
      this.teamViews[4] = (ImageView) this.root.findViewById(2131296962);
      this.teamViews[5] = (ImageView) this.root.findViewById(2131296963);
      otherCardsButton = (RelativeLayout) this.root.findViewById(2131296973);
      otherCardsTitle = (TextView) this.root.findViewById(2131296976);
      otherCardsCount = (TextView) this.root.findViewById(2131296977);
      otherCardsArrow = (ImageView) this.root.findViewById(2131296974);
      selectedCardContainer = (RelativeLayout) this.root.findViewById(2131296970);
      cardScroll = (HorizontalScrollView) this.root.findViewById(2131296971);
      cardStrip = (LinearLayout) this.root.findViewById(2131296972);
      loadedCards = 0;
      this.achievementList = (LinearLayout) this.root.findViewById(2131296935);
      this.hideButton = (Button) this.root.findViewById(2131296969);
      this.infoButton = (Button) this.root.findViewById(2131296943);
      // The pickers are bound once here, but their handlers read sections, sectionOrder and
      // achievementLevels at tap time, so they use the latest refresh.
      setupTitlePicker(0);
      setupTitlePicker(1);
      setupTitlePicker(2);
      setupTrainerImagePicker();
      // A long press on the ID opens the support menu; returning false when there is no support
      // code leaves the press unconsumed.
      this.idNoText.setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View view) {
            String supportCode = AppPrefs.getSupportCode();
            if (supportCode == null) {
               return false;
            }
            DialogHelper.showInputDialogFull("Support menu", "Support code:\n" + supportCode + "\n\n\nInsert gift code here:", "", 14, 12, "-", true,
                  "Activate gift code", "Copy support code in clipboard", null, new StringCallback() {
               @Override
               public void accept(String code) {
                  GiftCodeRedeemer.redeemGiftCode(code);
               }
            }, new StringCallback() {
               @Override
               public void accept(String input) {
                  ClipboardManager clipboard = (ClipboardManager) MainActivity.instance.getSystemService("clipboard");
                  if (clipboard != null) {
                     String text = supportCode;
                     clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
                     DialogHelper.showToast("Support code copied to clipboard");
                  }
               }
            }, null);
            return true;
         }
      });
      // Hide mode changes which entries are built and what their taps do, so the list is rebuilt
      // after each toggle.
      this.hideButton.setOnClickListener(new DebouncedClickListener() {
         @Override
         public void onDebouncedClick(View view) {
            setHideMode(!hideMode);
            refreshContent();
            if (hideMode) {
               DialogHelper.showTimedMessage("Tap achievements to set them as hidden.", 2000L);
            }
         }
      });
      this.infoButton.setOnClickListener(new DebouncedClickListener() {
         @Override
         public void onDebouncedClick(View view) {
            ScreenNavigator.showInfo();
         }
      });
      // Gives the card's inner layout the measured height of the header.
      this.root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
         @Override
         public void onGlobalLayout() {
            if (!rootLayoutCounter.isReached()) {
               View header = (RelativeLayout) root.findViewById(2131296944);
               ((LinearLayout) root.findViewById(2131296948))
                     .setLayoutParams(new RelativeLayout.LayoutParams(-1, header.getHeight()));
               rootLayoutCounter.increment();
               if (rootLayoutCounter.isReached()) {
                  root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
               }
            }
         }
      });
      // The dialog previews the current team; confirming saves it as the card team and redraws the
      // slots, with a warning when a registered team would be overwritten.
      this.teamClickListener = new DebouncedClickListener() {
         @Override
         public void onDebouncedClick(View view) {
            String message = new StringBuilder().append("Do you want to register your current team on the card?")
                  .append(GameData.hasCardTeam() ? "\n(The already registered team will be overwritten)" : "").toString();
            LinearLayout teamLayout = TeamViews.createTeamLayout(GameData.getTeam(false, false, false));
            new DialogHelper.DialogBuilder(message, "Yes!", "Maybe not.").setPositiveStyleDefault().setCustomView(teamLayout).setPositiveAction(new Action() {
               @Override
               public void call() {
                  GameData.saveCardTeam();
                  updateTeam();
               }
            }).show2();
         }
      };
      // Loads further cards when the strip is scrolled to its end.
      this.cardScrollListener = new ViewTreeObserver.OnScrollChangedListener() {
         @Override
         public void onScrollChanged() {
            // At the right end the child's right edge equals width plus scroll offset; each
            // trigger fetches up to 5 cards from offset loadedCards, which addCard advances, so
            // reaching the end again loads the next page.
            if (cardScroll != null && cardScroll.getChildAt(0).getRight()
                  == cardScroll.getWidth() + cardScroll.getScrollX()
                  && cardCount > loadedCards) {
               for (CardData card : (List<CardData>) GameData.getCards(loadedCards, 5)) {
                  addCard(card, false);
               }
            }
         }
      };
      return this.root;
   }

   public void refreshToolBar() {
   }

   /**
    * Rebuilds everything in an order the code relies on: titleKeys load before entries because
    * AchievementEntry.update rewrites chosen titles; species entries come first and fill
    * ruleOverrides; updateTitles follows the entries so achievementLevels is complete; sections
    * attach last in sectionOrder, independent of which entry arrived first.
    */
   public void refreshContent() {
      this.rootLayoutCounter.reset();
      this.cardTitleSizeCounter.reset();
      this.idNoSizeCounter.reset();
      this.nameSizeCounter.reset();
      this.title1SizeCounter.reset();
      this.title2SizeCounter.reset();
      this.title3SizeCounter.reset();
      this.tier3SizeCounter.reset();
      this.tier2SizeCounter.reset();
      this.tier1SizeCounter.reset();
      otherCardsTitle.setText("Other " + AppUtils.capitalize(SpeciesData.trainerKeyword) + "s");
      // Shows "(1 card)" for one card and "(N cards)" otherwise, e.g. "(0 cards)".
      otherCardsCount.setText(new StringBuilder().append("(").append(cardCount).append(" card").append(cardCount != 1 ? "s)" : ")").toString());
      View button = otherCardsButton;
      // With no cards the button is disabled, dimmed to 0.6 and left without a listener.
      button.setEnabled(cardCount > 0);
      otherCardsButton.setAlpha(cardCount > 0 ? 1.0F : 0.6F);
      otherCardsButton.setOnClickListener(null);
      if (cardCount > 0) {
         otherCardsButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
               // A hidden (GONE) selected-card area means the panel is collapsed: the tap expands
               // it and loads the first page, otherwise it collapses and clears.
               if (selectedCardContainer.getVisibility() == 8) {
                  boolean first = true;
                  for (CardData card : (List<CardData>) GameData.getCards(0, 5)) {
                     // The first card of the page is shown both as the selected card and as the
                     // first thumbnail.
                     if (first) {
                        addCard(card, true);
                        first = false;
                     }
                     addCard(card, false);
                  }
                  selectedCardContainer.setVisibility(0);
                  cardScroll.setVisibility(0);
                  // Recorded so resetOtherCards detaches this same listener.
                  cardScroll.getViewTreeObserver().addOnScrollChangedListener(cardScrollListener);
                  registeredScrollListener = cardScrollListener;
                  otherCardsArrow.setImageResource(2131231040);
                  return;
               }
               selectedCardContainer.removeAllViews();
               cardStrip.removeAllViews();
               loadedCards = 0;
               selectedCardContainer.setVisibility(8);
               cardScroll.setVisibility(8);
               cardScroll.getViewTreeObserver().removeOnScrollChangedListener(cardScrollListener);
               otherCardsArrow.setImageResource(2131231038);
            }
         });
      }
      // Removing the views and replacing the maps discards the previous refresh's sections; tier
      // counters restart at zero for addAchievement to refill.
      this.achievementList.removeAllViews();
      Map oldSections = this.sections;
      if (oldSections != null) {
         oldSections.clear();
      }
      this.sections = new HashMap<>();
      this.achievementLevels = new HashMap<>();
      this.sectionOrder = new ArrayList<>();
      this.sectionOrder.add("General");
      this.sectionOrder.add("Types");
      this.sectionOrder.add("Species");
      this.sectionOrder.add(AppUtils.capitalize(SpeciesData.regionKeyword) + "s");
      this.tier3Count = 0;
      this.tier2Count = 0;
      this.tier1Count = 0;
      loadTitleKeys();
      addSpeciesAchievements();
      addGeneralAchievements();
      addRegionAchievements();
      updateTrainerCard();
      updateTitles();
      updateTrainerImage();
      updateTeam();
      updateTierCounts();
      if (this.sectionOrder != null) {
         for (int i = 0; i < this.sectionOrder.size(); i++) {
            String sectionName = (String) this.sectionOrder.get(i);
            if (this.sections.containsKey(sectionName)) {
               ((AchievementSection) this.sections.get(sectionName)).attach();
            }
         }
      }
   }

   /**
    * Level thresholds of one achievement: the first is start plus firstStep and each later gap
    * grows by stepIncrement. A non-negative limit ends the sequence at the limit; otherwise it
    * runs one threshold past the value. Whole tier values are level numbers, fractional ones
    * fractions of the level count.
    */
   private static class AchievementRule {
      String category;
      int start;
      int firstStep;
      int stepIncrement;
      double tier2Threshold;
      double tier3Threshold;
      int limit;
      /**
       * When set, a step that would leave less than the current step before the limit ends the
       * sequence at the limit instead.
       */
      boolean mergeLastStep;

      /**
       * Scale 1 gives thresholds 10, 25, 50, 85 and so on, with tiers above levels 5 and 10.
       */
      public AchievementRule(String category, int scale) {
         this(category, scale * 5, scale * 5, scale * 10);
      }

      /**
       * Copies every field, so callers' setters act only on their own copy.
       */
      @Override
      public AchievementRule clone() {
         return new AchievementRule(this.category.substring(0), this.start, this.firstStep, this.stepIncrement,
               this.tier2Threshold, this.tier3Threshold, this.limit, this.mergeLastStep);
      }

      /**
       * The setters return this, so getRule(...).setFirstStep(...).setLimit(...) can chain.
       */
      public AchievementRule setFirstStep(int firstStep) {
         this.firstStep = firstStep;
         return this;
      }

      public AchievementRule setLimit(int limit) {
         this.limit = limit;
         return this;
      }

      public AchievementRule setStepIncrement(int stepIncrement) {
         this.stepIncrement = stepIncrement;
         return this;
      }

      public AchievementRule(String category, int start, int firstStep, int stepIncrement) {
         this(category, start, firstStep, stepIncrement, 5, 10);
      }

      /**
       * No limit (-1) and no merging, so thresholds extend just past the current value.
       */
      public AchievementRule(String category, int start, int firstStep, int stepIncrement, int tier2Threshold, int tier3Threshold) {
         this(category, start, firstStep, stepIncrement, tier2Threshold, tier3Threshold, -1, false);
      }

      public AchievementRule(String category, int start, int firstStep, int stepIncrement, double tier2Threshold,
            double tier3Threshold, int limit, boolean mergeLastStep) {
         this.category = category;
         this.start = start;
         this.firstStep = firstStep;
         this.stepIncrement = stepIncrement;
         this.tier2Threshold = tier2Threshold;
         this.tier3Threshold = tier3Threshold;
         this.limit = limit;
         this.mergeLastStep = mergeLastStep;
      }
   }

   /**
    * Lazily builds one section: a vertical container with a gray header and rows of three item
    * slots. Nothing reaches the parent until attach, and attach adds nothing for a section that
    * received no items.
    */
   private static class AchievementSection {
      private LinearLayout container = null;
      private int column = 0;
      private LinearLayout row = null;
      /**
       * Keys in the order their items were added; the title picker lists its choices in this
       * order.
       */
      private List keys = new ArrayList<>();
      private String title;
      private LinearLayout parent;
      private Fragment fragment;

      public AchievementSection(String title, LinearLayout parent, Fragment fragment) {
         this.title = title;
         this.parent = parent;
         this.fragment = fragment;
      }

      private void attach() {
         if (this.container != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            this.parent.addView(this.container, params);
         }
      }

      private int dp(int value) {
         return AppUtils.dpToPxWith(value, this.fragment.getResources());
      }

      // Adds an achievement view in rows of three under the section header.
      public void add(View view, String key) {
         // The container and header are created with the first item only.
         if (this.container == null) {
            this.container = new LinearLayout(MainActivity.instance);
            this.container.setOrientation(1);
            this.container.setBaselineAligned(false);
            TextView header = new TextView(MainActivity.instance);
            header.setText(this.title);
            header.setPadding(dp(5), dp(3), dp(5), dp(3));
            header.setGravity(3);
            header.setBackgroundColor(Color.parseColor("#aaaaaa"));
            header.setTextColor(-1);
            header.setTextSize(2, 12.0F);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            this.container.addView(header, params);
         }
         // Every third item starts a new horizontal row with weight sum 3, so each item (width 0,
         // weight 1) takes a third; a last row with fewer items leaves the rest empty.
         if (this.column == 0) {
            this.row = new LinearLayout(MainActivity.instance);
            this.row.setOrientation(0);
            this.row.setWeightSum(3.0F);
            this.row.setBaselineAligned(false);
            this.container.addView(this.row, new LinearLayout.LayoutParams(-1, -2));
         }
         if (this.row != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2);
            params.setMargins(dp(3), dp(3), dp(3), dp(6));
            // Gravity 80 is bottom, so items of different heights line up at their bottoms.
            params.gravity = 80;
            params.weight = 1.0F;
            this.row.addView(view, params);
            this.keys.add(key);
            if (++this.column >= 3) {
               this.column = 0;
            }
         }
      }
   }

   /**
    * One achievement: its key, value and rule are given, and update derives its level data.
    * Non-static because update reads and redraws the fragment's titleKeys and title views.
    */
   private class AchievementEntry {
      public int min;
      public int max;
      public int tier;
      /**
       * level is the stored level after update; maxLevel is the number of levels for a limited
       * rule, else -1.
       */
      public int level;
      public int maxLevel;
      public String name;
      public boolean canUnlock;
      public final String key;
      public final int value;
      public AchievementRule rule;
      public boolean hidden;

      public AchievementEntry(String key, int value, AchievementRule rule) {
         this.key = key;
         this.value = value;
         this.rule = rule;
         // hidden is read once here; the hide-mode tap flips it together with GameData.
         this.hidden = GameData.isHidden(key);
      }

      // Builds the level thresholds and derives the stored level, tier and progress range.
      public void update() {
         List thresholds = new ArrayList<>();
         int result = 0;
         thresholds.add(Integer.valueOf(0));
         AchievementRule current = this.rule;
         int previous = current.start;
         int step = current.firstStep;
         this.maxLevel = -1;
         int done = 0;
         int reached = 0;
         // With a limit, thresholds continue until the next would reach the limit (or, when
         // merging, leave less than a step), and the last threshold is the limit itself; without
         // one, thresholds are added up to the value and one more past it.
         while (done == 0) {
            int next = previous + step;
            AchievementRule checked = this.rule;
            int threshold = checked.limit;
            if (threshold >= 0) {
               if (next < threshold && (!checked.mergeLastStep || threshold - next >= step)) {
                  threshold = next;
               } else {
                  done = 1;
               }
            } else if (next <= this.value) {
               threshold = next;
            } else {
               threshold = next;
               done = 1;
            }
            // reached counts thresholds at or below the value: catchcount (start 5, step 5,
            // increment 10) with value 30 gives thresholds 0, 10, 25, 50 and reached 2.
            if (this.value >= threshold) {
               reached++;
            }
            thresholds.add(Integer.valueOf(threshold));
            // Only limited rules get a maxLevel, the index of their final threshold.
            if (this.rule.limit >= 0 && done != 0) {
               this.maxLevel = thresholds.size() - 1;
            }
            if (done == 0) {
               step += this.rule.stepIncrement;
               previous = next;
            }
         }
         double fraction2 = this.rule.tier2Threshold;
         // Same tier-level derivation as in computeTier.
         int tier2Level = (int) (fraction2 == Math.floor(fraction2) ? this.rule.tier2Threshold : (thresholds.size() - 1) * this.rule.tier2Threshold);
         double fraction3 = this.rule.tier3Threshold;
         int tier3Level = (int) (fraction3 == Math.floor(fraction3) ? this.rule.tier3Threshold : (thresholds.size() - 1) * this.rule.tier3Threshold);
         int stored = GameData.getAchievementLevel(this.key);
         this.level = stored;
         this.canUnlock = false;
         // A stored level above what the value now reaches is lowered and saved; a lower one only
         // marks the entry as claimable, so raising it takes a tap.
         if (reached < stored) {
            GameData.setAchievementLevel(this.key, reached);
            this.level = reached;
         } else if (reached > stored) {
            this.canUnlock = true;
         }
         int titleChanged;
         // If this key fills any title slot, that slot's saved title text is regenerated from
         // maxLevel and the card titles are redrawn.
         if (titleKeys != null) {
            titleChanged = 0;
            for (int i = 0; i < 3; i++) {
               if (titleKeys[i] != null && titleKeys[i].equalsIgnoreCase(this.key)) {
                  AchievementText.saveOption(i, this.key, AchievementText.getTitle(this.key, this.maxLevel));
                  titleChanged = 1;
               }
            }
         } else {
            titleChanged = 0;
         }
         if (titleChanged != 0) {
            loadTitleKeys();
            updateTitles();
         }
         int index;
         // At the last level of a limited rule the band steps back one so max stays the limit
         // instead of indexing past the list: regionbadges at level 5 shows the band 8 to 9.
         if (this.maxLevel >= 0 && this.level >= this.maxLevel) {
            index = this.level - 1;
         } else {
            index = this.level;
         }
         this.min = (Integer) thresholds.get(index);
         this.max = (Integer) thresholds.get(index + 1);
         int currentLevel = this.level;
         // The tier follows the stored level, not reached, so unclaimed levels do not raise it.
         if (currentLevel > tier3Level) {
            result = 3;
         } else if (currentLevel > tier2Level) {
            result = 2;
         } else if (currentLevel > 0) {
            result = 1;
         }
         this.tier = result;
         this.name = AchievementText.getLevelTitle(this.key, currentLevel, this.maxLevel);
      }
   }
}
