/*
 * Builds the in-game store screen as a Fragment. rebuildItems empties a vertical list and refills
 * it with titled sections of purchase rows. Most rows are enabled only when the coin balance read
 * at the start of that rebuild covers their price. Each add…Row method inflates the same
 * store_item layout and fills in a name, a price, an optional icon and an optional help dialog. A
 * debounced tap opens a confirm dialog whose positive action updates GameData, charges coins,
 * shows a toast and calls rebuildItems, so every row is redrawn against the new balance. Selling
 * goes through showSellDialog, confirmSellStack and sellStack, which remove items, credit coins,
 * rebuild and reopen the list.
 */
package com.galleto.gms.activities;

import app.bait.GameData;

import app.cards.Action;
import app.cards.AppUtils;
import app.cards.ChoiceItem;
import app.cards.Creature;
import app.cards.DebouncedClickListener;
import app.cards.EntryListAdapter;

import app.core.BaitManager;
import app.core.CalendarUtils;
import app.core.DialogHelper;
import app.core.ImageLoader;
import app.core.ItemCatalog;
import app.core.ScreenNavigator;
import app.core.SpeciesData;

import com.galleto.gms.R;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment that implements the coin-purchase storefront.
 */
public class StoreActivity extends Fragment {
    /**
     * Coin prices for the fixed rows built in rebuildItems. The four catch-item rows use
     * mediumEggCost, largeEggCost, hugeEggCost and giantEggCost for 1, 3, 5 and 10 units. The two
     * elixir rows use singleRareCost and bulkRareCost for 1 and 10 units.
     */
    private int mediumEggCost = 30;
    private int largeEggCost = 85;
    private int hugeEggCost = 140;
    private int giantEggCost = 270;
    private int singleRareCost = 5;
    private int bulkRareCost = 45;
    /**
     * packCost is charged by each of the two daily pack rows, upgradeCost by the daily upgrade
     * row, eggCost by the random-egg row and catchCost by the timer row. None of these pass
     * through scaleCost.
     */
    private int packCost = 200;
    private int upgradeCost = 1000;
    private int eggCost = 15;
    private int catchCost = 10;
    /**
     * Per-unit sell values used by showSellDialog. defaultSellValue applies when an item's
     * probability is zero or below, maxSellValue when the item has a tm name, and minSellValue for
     * the fixed low-frequency list.
     */
    private int defaultSellValue = 30;
    private int maxSellValue = 100;
    private int minSellValue = 1;
    /**
     * Poster, meeting-poster and type-food bundle prices; every one goes through scaleCost before
     * display and charge, so each can drop to a tenth. baseFeeSingle and baseFeeBulk price the
     * daily type-food rows; the other fields here price the poster section.
     */
    private int posterCost = 10;
    private int posterBulkCost = 95;
    private int baseFeeSingle = 20;
    private int baseFeeBulk = 190;
    private int localSingleCost = 10;
    private int localBulkCost = 95;
    private int regionalSingleCost = 20;
    private int regionalBulkCost = 190;
    /**
     * Root view inflated in onCreateView; the three view fields below are looked up inside it.
     */
    private RelativeLayout rootView;
    /**
     * Host activity captured in onCreateView. It is the Context for every header TextView and the
     * source of the layout inflater for every row, so no row can be built before onCreateView has
     * run.
     */
    private FragmentActivity activity;
    /**
     * Coin balance label, rewritten with the cash_format string at the start of every
     * rebuildItems.
     */
    TextView balanceView;
    /**
     * Container for all section headers and rows. rebuildItems clears it before refilling, so rows
     * from an earlier rebuild never accumulate.
     */
    LinearLayout itemList;
    /**
     * Bound to the menubutton view; its debounced tap calls ScreenNavigator.showMain.
     */
    Button refreshButton;

    /**
     * Renders a section header and its items from a JSON-defined store section.
     *
     * @param coins       current coin balance for affordability checks
     * @param sectionData JSON object containing the section name and items array
     */
    private void addJsonSection(int coins, JSONObject sectionData) {
        // A section whose items array is missing or empty adds nothing, not even its header.
        JSONArray items=sectionData.optJSONArray("items");
        if(items != null && items.length()>0)
        {
            TextView monsterTypeTitle = new TextView(activity);
            monsterTypeTitle.setGravity(Gravity.CENTER);
            // Falls back to the section_default string when the section object has no section
            // name.
            monsterTypeTitle.setText(sectionData.optString("section", getString(R.string.section_default)));
            monsterTypeTitle.setTextColor(Color.WHITE);
            monsterTypeTitle.setBackgroundResource(R.drawable.ic_border_monster_type);
            LinearLayout.LayoutParams buttonparallingParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 2 dp negative bottom margin pulls the first row up against the header. Every
            // header built in rebuildItems uses the same margins.
            buttonparallingParam.setMargins(toPixels(15), toPixels(15), toPixels(15), toPixels(-2));
            monsterTypeTitle.setLayoutParams(buttonparallingParam);
            itemList.addView(monsterTypeTitle);
            // Each entry is either a plain item with its own name and price, or a group with a
            // nested items array from which amount distinct entries are drawn at random. A group
            // whose nested array is empty adds no rows.
            for(int i=0;i<items.length();i++)
            {
                JSONObject item=items.optJSONObject(i);
                if(item != null)
                {
                    JSONArray subItems = item.optJSONArray("items");
                    // Plain items missing a name or a price still reach addItemRow, which drops
                    // them because the defaults passed here are null and -1.
                    if (subItems == null) {
                        //Plain item.
                        addItemRow(coins, item.optString("name", null), item.optInt("price", -1));
                    } else if (subItems.length() > 0) {
                        //Pick random sub items.
                        int[] date = CalendarUtils.getCurrentDate();
                        // The seed depends only on the product of the three date fields, so a
                        // group draws the same sub-items on every rebuild while the date values
                        // stay the same. nextInt(Integer.MAX_VALUE) + 1 keeps the derived seed
                        // between 1 and Integer.MAX_VALUE.
                        long randomSeed = new Random(date[0]*date[1]*date[2]).nextInt(Integer.MAX_VALUE)+1;
                        Random random = new Random(randomSeed);
                        int len = subItems.length();
                        // The total weight is the sum of every non-null sub-item's prob,
                        // defaulting to 1.0, each rounded half-up to five decimals. Building
                        // BigDecimal from the string form keeps the decimal digits exact while
                        // summing. Example: probs 0.2, 0.3 and one missing prob give a total of
                        // 1.5.
                        BigDecimal totalProb = new BigDecimal(0);
                        for(int j = 0; j < len; j++)
                        {
                            JSONObject subItem = subItems.optJSONObject(j);
                            if(subItem != null)
                            {
                                BigDecimal prob = new BigDecimal(String.valueOf(subItem.optDouble("prob", 1.0))).setScale(5, BigDecimal.ROUND_HALF_UP);
                                totalProb = totalProb.add(prob);
                            }
                        }
                        // Holds the indices already shown. A draw that lands on one of them is
                        // discarded, so no sub-item appears twice within a group.
                        Set<Integer> selectedItems = new HashSet<>();
                        // Number of distinct sub-items to show, default 1. The do-while keeps
                        // making whole draws until selectedItems holds this many indices.
                        int count = item.optInt("amount", 1);
                        do{
                            double cumProb = 0.0; //cumulative probability of event
                            // Roulette-wheel pick: a uniform point in [0, total) is compared
                            // against running sums of the unrounded probs. With probs 0.2, 0.3 and
                            // 1.0 and a point of 0.45, the sums are 0.2 and then 0.5, so index 1
                            // is chosen.
                            double selectedProb = random.nextDouble() * totalProb.doubleValue();
                            for(int j = 0; j < len; j++)
                            {
                                JSONObject subItem = subItems.optJSONObject(j);
                                if(subItem != null)
                                {
                                    cumProb += subItem.optDouble("prob", 1.0);
                                    if(selectedProb < cumProb)
                                    {
                                        // A row is added only on the first hit of an index. Later
                                        // hits on the same index just break out and start a new
                                        // draw.
                                        if(!selectedItems.contains(j)) {
                                            addItemRow(coins, subItem.optString("name", null), subItem.optInt("price", -1));
                                            selectedItems.add(j);
                                        }
                                        break;
                                    }
                                }
                            }
                        } while(selectedItems.size() < count);
                    }
                }
            }
        }
    }

    /**
     * Adds a purchasable item row with an info icon and optional item image.
     *
     * @param coins current coin balance for affordability checks
     * @param item item name shown in the row
     * @param price item purchase price
     */
    private void addItemRow(final int coins, final String item,final int price) {
        // A null name or a negative price (the JSON defaults) skips the row entirely. A price of 0
        // still gets a row.
        if(item == null || price <0) {
            return;
        }
        RelativeLayout buttonLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.store_item, null);
        RelativeLayout itemlayout = buttonLayout.findViewById(R.id.layoutitem);
        final TextView quantityTextView = (TextView) buttonLayout.findViewById(R.id.nameview);
        final TextView textView = (TextView) buttonLayout.findViewById(R.id.textView2);
        ImageView imageView = (ImageView) buttonLayout.findViewById(R.id.imageView2);
        ImageView helpview=(ImageView)buttonLayout.findViewById(R.id.helpview);
        // Shows the name, a unit count of 1 and the amount already owned, read from GameData at
        // build time.
        quantityTextView.setText(getString(R.string.stack_format, item, 1, GameData.getItemCount(item)));
        textView.setText(getString(R.string.coin_value_format, price));
        // setCompoundDrawables draws with the drawable's existing bounds, so balanceIcon must already
        // have its bounds set or it does not appear.
        textView.setCompoundDrawables(null, null, MainActivity.balanceIcon, null);
        // The image is set and made visible only when the catalog returns a drawable. Only then
        // does the name get 2 dp of left padding to sit beside it.
        Drawable icon = ItemCatalog.getDrawable(item, true);
        if (icon != null) {
            imageView.setImageDrawable(icon);
            imageView.setVisibility(View.VISIBLE);
            quantityTextView.setPadding(toPixels(2),0,0,0);
        }
        String desc = ItemCatalog.getDescription(item);
        // The help icon becomes visible and tappable only when the catalog has a description for
        // this exact name.
        if(desc!=null)
        {
            helpview.setOnClickListener(v -> showEggInfo(item, desc, v));
            helpview.setVisibility(View.VISIBLE);
        }
        itemlayout.setClickable(true);
        // The purchase listener is attached only when the balance captured for this rebuild covers
        // the price. Otherwise the row stays clickable but disabled. Every purchase ends in
        // rebuildItems, so the captured balance is replaced after each buy.
        if(coins>=price) {
            itemlayout.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    // Plural quantity 1 selects the singular prompt form; the format arguments are
                    // the count, the name and the price.
                    String prompt = getResources().getQuantityString(R.plurals.store_item_purchase_prompt, 1, 1, item, price);
                    String title = getString(R.string.confirmpopuptitle);
                    String positiveText = getString(R.string.ok);
                    new DialogHelper.DialogBuilder(prompt, title, positiveText)
                            .setPositiveStyleDefault()
                            .setPositiveAction(() -> purchase(item, price))
                            .show2();
                }

                // Adds one unit, charges the price, updates the main screen's counter, then
                // redraws the store so every row is gated against the reduced balance.
                private void purchase(String item, int price) {
                    GameData.addItem(item);
                    GameData.spendCoins(price);
                    DialogHelper.showToast(getResources().getQuantityString(R.plurals.store_item_bought_toast, 1, 1, item));
                    MainActivity.updateBallCount();
                    rebuildItems();
                }
            });
        }

        // Uses the same coins >= price test that gated the listener, so the enabled state and the
        // listener always agree.
        itemlayout.setEnabled(coins >= price);
        itemList.addView(buttonLayout);
    }

    /**
     * Adds a row that buys a fixed amount of one item.
     *
     * @param coins current coin balance for affordability checks
     * @param poster item name shown in the row
     * @param isShopItem flag passed by callers, not read here
     * @param amount number of items bought at once
     * @param price purchase price for the amount
     */
    private void addStackRow(final int coins, final String poster,final boolean isShopItem,final int amount,final int price)
    {
        RelativeLayout buttonLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.store_item, null);
        RelativeLayout itemlayout = buttonLayout.findViewById(R.id.layoutitem);
        final TextView quantityTextView = (TextView) buttonLayout.findViewById(R.id.nameview);
        final TextView textView = (TextView) buttonLayout.findViewById(R.id.textView2);
        ImageView imageView = (ImageView) buttonLayout.findViewById(R.id.imageView2);
        ImageView helpview=(ImageView)buttonLayout.findViewById(R.id.helpview);
        // Unlike addItemRow, this row shows amount as its unit count, so the 1-unit and 10-unit
        // rows of the same item can be told apart while showing the same owned total.
        quantityTextView.setText(getString(R.string.stack_format, poster, amount, GameData.getItemCount(poster)));
        textView.setText(getString(R.string.coin_value_format, price));
        textView.setCompoundDrawables(null, null, MainActivity.balanceIcon, null);
        Drawable icon = ItemCatalog.getDrawable(poster, true);
        if (icon != null) {
            imageView.setImageDrawable(icon);
            imageView.setVisibility(View.VISIBLE);
            quantityTextView.setPadding(toPixels(2),0,0,0);
        }
        String desc = ItemCatalog.getDescription(poster);
        if(desc!=null)
        {
            // Help for these rows opens showPosterInfo, titled with the item name.
            helpview.setOnClickListener(v -> showPosterInfo(poster, desc, v));
            helpview.setVisibility(View.VISIBLE);
        }
        itemlayout.setClickable(true);
        // The gate compares against the whole bundle price. For example, 10 posters at 95 need at
        // least 95 coins, or only 9 when scaleCost has divided the price.
        if(coins>=price) {
            itemlayout.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    // The plural form follows amount, so a 10-unit bundle gets the plural prompt.
                    String prompt = getResources().getQuantityString(R.plurals.store_item_purchase_prompt, amount, amount, poster, price);
                    String title = getString(R.string.confirmpopuptitle);
                    String positiveText = getString(R.string.ok);
                    new DialogHelper.DialogBuilder(prompt, title, positiveText)
                            .setPositiveStyleDefault()
                            .setPositiveAction(() -> purchase(poster, amount, price))
                            .show2();
                }

                // Grants all amount units in a single GameData call and charges the bundle price
                // once, not once per unit.
                private void purchase(String poster, int amount, int price) {
                    GameData.addItem(poster, amount);
                    GameData.spendCoins(price);
                    DialogHelper.showToast(getResources().getQuantityString(R.plurals.store_item_bought_toast, amount, amount, poster));
                    MainActivity.updateBallCount();
                    rebuildItems();
                }
            });
        }

        itemlayout.setEnabled(coins >= price);
        itemList.addView(buttonLayout);
    }

    /**
     * Adds a catch item purchase row.
     *
     * @param coins current coin balance for affordability checks
     * @param currentCount current owned quantity for the item
     * @param selectCount units granted by one purchase
     * @param price purchase price
     */
    private void addCatchItemRow(final int coins,final int currentCount,final int selectCount, final int price) {
        // All four catch rows receive the same currentCount, read once per rebuild, so each shows
        // the same owned total beside its own unit count.
        RelativeLayout buttonLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.store_item, null);
        RelativeLayout itemlayout = buttonLayout.findViewById(R.id.layoutitem);
        final TextView quantityTextView = (TextView) buttonLayout.findViewById(R.id.nameview);
        final TextView textView = (TextView) buttonLayout.findViewById(R.id.textView2);
        ImageView helpview=(ImageView)buttonLayout.findViewById(R.id.helpview);
        // The name argument is empty because goldIcon stands for the name.
        quantityTextView.setText(getString(R.string.stack_format, "", selectCount, currentCount));
        // goldIcon sits to the left of the empty name and stands in for it; this row does not use
        // the image view.
        quantityTextView.setCompoundDrawables(MainActivity.goldIcon, null, null, null);
        textView.setText(getString(R.string.coin_value_format, price));
        textView.setCompoundDrawables(null, null, MainActivity.balanceIcon, null);
        // The help text is looked up under the fixed key catchitem rather than under a display
        // name.
        String desc = ItemCatalog.getDescription("catchitem");
        if(desc!=null) {
            helpview.setOnClickListener(v -> showCatchItemInfo(desc, v));
            helpview.setVisibility(View.VISIBLE);
        }
        itemlayout.setClickable(true);
        if(coins>=price) {
            itemlayout.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    // The prompt names the item with SpeciesData.catchItemKeyword, and its plural
                    // form follows selectCount.
                    String prompt = getResources().getQuantityString(R.plurals.store_item_purchase_prompt, selectCount, selectCount, SpeciesData.catchItemKeyword, price);
                    String title = getString(R.string.confirmpopuptitle);
                    String positiveText = getString(R.string.ok);
                    new DialogHelper.DialogBuilder(prompt, title, positiveText)
                            .setPositiveStyleDefault()
                            .setPositiveAction(() -> purchase(selectCount, price))
                            .show2();
                }

                // Unlike the other purchases, this one calls MainActivity.updateItemCount in
                // addition to updateBallCount before the redraw.
                private void purchase(int selectCount, int price) {
                    GameData.addCatchItems(selectCount);
                    GameData.spendCoins(price);
                    DialogHelper.showToast(getResources().getQuantityString(R.plurals.store_item_bought_toast, selectCount, selectCount, SpeciesData.catchItemKeyword));
                    MainActivity.updateItemCount();
                    MainActivity.updateBallCount();
                    rebuildItems();
                }
            });
        }
        itemlayout.setEnabled(coins >= price);
        itemList.addView(buttonLayout);
    }

    /**
     * Adds the random-egg row; a confirmed purchase stores a randomly created egg.
     *
     * @param coins current coin balance for affordability checks
     * @param count daily slot value stored along with the date
     * @param date current in-game date used to persist purchase state
     */
    private void addRandomEggRow(final int coins,final int count, final int[] date) {
        RelativeLayout buttonLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.store_item, null);
        RelativeLayout itemlayout = buttonLayout.findViewById(R.id.layoutitem);
        final TextView textView = (TextView) buttonLayout.findViewById(R.id.nameview);
        TextView costTextView = (TextView) buttonLayout.findViewById(R.id.textView2);
        final ImageView imageView = (ImageView) buttonLayout.findViewById(R.id.imageView2);
        ImageView helpview=(ImageView)buttonLayout.findViewById(R.id.helpview);
        // The title is built from the egg keyword and is reused as the help dialog's title.
        String randomEggTitle = getString(R.string.random_egg_name_format, SpeciesData.eggKeyword);
        textView.setText(randomEggTitle);
        costTextView.setText(getString(R.string.coin_value_format, eggCost));
        costTextView.setCompoundDrawables(null, null, MainActivity.balanceIcon, null);
        // The thumbnail is cropped and padded through AppUtils before display. Without a thumbnail
        // the image view is left as inflated and the name gets no extra padding.
        final BitmapDrawable thumbnail = ImageLoader.getBitmapDrawable(SpeciesData.getEggImage());
        if (thumbnail != null) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(AppUtils.cropAndPad(AppUtils.drawableToBitmap(thumbnail), 3));
            imageView.setVisibility(View.VISIBLE);
            textView.setPadding(toPixels(2),0,0,0);
        }
        String desc = ItemCatalog.getDescription("randomegg");
        if(desc!=null)
        {
            helpview.setOnClickListener(v -> showRandomEggInfo(randomEggTitle, desc, v));
            helpview.setVisibility(View.VISIBLE);
        }
        itemlayout.setClickable(true);
        // The price is the eggCost field rather than a parameter, so the gate, the prompt, the
        // charge and the enabled state all read it.
        if(coins>=eggCost) {
            itemlayout.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    String prompt = getString(R.string.buy_random_egg_prompt, SpeciesData.eggKeyword, eggCost);
                    String title = getString(R.string.confirmpopuptitle);
                    String positiveText = getString(R.string.ok);
                    new DialogHelper.DialogBuilder(prompt, title, positiveText)
                            .setPositiveStyleDefault()
                            .setPositiveAction(() -> purchase(date, count))
                            .show2();
                }

                // The encounter is picked when the purchase runs, not when the row is built, so
                // the egg's species is not decided until the user confirms.
                private void purchase(int[] date, int count) {
                    JSONObject monsterName = SpeciesData.pickRandomEncounter();
                    // The created creature serves only as a source of attributes, which are passed
                    // one by one into GameData.addEgg.
                    Creature creature = SpeciesData.createEncounter(monsterName, 1, 1, false, true, null, false);
                    // date and the slot value 2 from rebuildItems are handed to addEgg together
                    // with the egg's attributes. rebuildItems hides this row when
                    // isDailySlotBought(date, 2) is true.
                    GameData.addEgg(creature.getSpeciesId(), creature.getLevel(), creature.getGender(), creature.getGene(), creature.getPersonality(), creature.isShiny(), creature.getEggCycles(), date, count);
                    GameData.spendCoins(eggCost);
                    DialogHelper.showToast(getString(R.string.egg_obtained_toast, SpeciesData.eggKeyword));
                    MainActivity.updateBallCount();
                    rebuildItems();
                }
            });
        }
        itemlayout.setEnabled(coins >= eggCost);
        itemList.addView(buttonLayout);
    }

    /**
     * Adds a daily item purchase row.
     *
     * @param coins current coin balance for affordability checks
     * @param packName item name granted on purchase
     * @param index daily slot index used to persist purchase state
     * @param date current in-game date used to persist purchase state
     */
    private void addPackRow(final int coins, final String packName, final int index, final int[] date) {
        RelativeLayout buttonLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.store_item, null);
        RelativeLayout itemlayout = buttonLayout.findViewById(R.id.layoutitem);
        final TextView quantityTextView = (TextView) buttonLayout.findViewById(R.id.nameview);
        final TextView textView = (TextView) buttonLayout.findViewById(R.id.textView2);
        ImageView imageView = (ImageView) buttonLayout.findViewById(R.id.imageView2);
        ImageView helpview=(ImageView)buttonLayout.findViewById(R.id.helpview);
        quantityTextView.setText(getString(R.string.stack_format, packName, 1, GameData.getItemCount(packName)));
        // Both daily pack rows charge the single packCost, whichever item was drawn for them.
        textView.setText(getString(R.string.coin_value_format, packCost));
        textView.setCompoundDrawables(null, null, MainActivity.balanceIcon, null);
        Drawable packIcon = ItemCatalog.getDrawable(packName, true);
        if (packIcon != null) {
            imageView.setImageDrawable(packIcon);
            imageView.setVisibility(View.VISIBLE);
            quantityTextView.setPadding(toPixels(2),0,0,0);
        }
        String desc = ItemCatalog.getDescription(packName);
        if(desc!=null)
        {
            helpview.setOnClickListener(v -> showPackInfo(packName, desc, v));
            helpview.setVisibility(View.VISIBLE);
        }
        itemlayout.setClickable(true);
        if(coins>=packCost) {
            itemlayout.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    String prompt = getResources().getQuantityString(R.plurals.store_item_purchase_prompt, 1, 1, packName, packCost);
                    String title = getString(R.string.confirmpopuptitle);
                    String positiveText = getString(R.string.ok);
                    new DialogHelper.DialogBuilder(prompt, title, positiveText)
                            .setPositiveStyleDefault()
                            .setPositiveAction(() -> purchase(packName, index, date))
                            .show2();
                }

                // Records the purchase with addDailyItem against index and date instead of
                // addItem. rebuildItems checks the same index with isDailySlotBought to decide
                // whether to show this row again.
                private void purchase(String packName, int index, int[] date) {
                    GameData.addDailyItem(packName, index, date);
                    GameData.spendCoins(packCost);
                    DialogHelper.showToast(getResources().getQuantityString(R.plurals.store_item_bought_toast, 1, 1, packName));
                    MainActivity.updateBallCount();
                    rebuildItems();
                }
            });
        }

        itemlayout.setEnabled(coins >= packCost);
        itemList.addView(buttonLayout);
    }

    /**
     * Adds an elixir purchase row.
     *
     * @param coins current coin balance for affordability checks
     * @param currentCount current owned quantity for the item
     * @param selectCount units granted by one purchase
     * @param price purchase price
     */
    private void addElixirRow(final int coins,final int currentCount,final int selectCount, final int price) {
        RelativeLayout buttonLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.store_item, null);
        RelativeLayout itemlayout = buttonLayout.findViewById(R.id.layoutitem);
        final TextView quantityTextView = (TextView) buttonLayout.findViewById(R.id.nameview);
        final TextView textView = (TextView) buttonLayout.findViewById(R.id.textView2);
        ImageView helpview=(ImageView)buttonLayout.findViewById(R.id.helpview);
        quantityTextView.setText(getString(R.string.stack_format, "", selectCount, currentCount));
        // typeIconD is drawn left of the empty name in place of a label.
        quantityTextView.setCompoundDrawables(MainActivity.typeIconD, null, null, null);
        textView.setText(getString(R.string.coin_value_format, price));
        textView.setCompoundDrawables(null, null, MainActivity.balanceIcon, null);
        // The description key is the fixed string ppelixir.
        String desc = ItemCatalog.getDescription("ppelixir");
        if(desc!=null) {
            helpview.setOnClickListener(v -> showElixirInfo(desc, v));
            helpview.setVisibility(View.VISIBLE);
        }
        itemlayout.setClickable(true);
        if(coins>=price) {
            itemlayout.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    String prompt = getResources().getQuantityString(R.plurals.store_item_purchase_prompt, selectCount, selectCount, SpeciesData.ppElixirKeyword, price);
                    String title = getString(R.string.confirmpopuptitle);
                    String positiveText = getString(R.string.ok);
                    new DialogHelper.DialogBuilder(prompt, title, positiveText)
                            .setPositiveStyleDefault()
                            .setPositiveAction(() -> purchase(selectCount, price))
                            .show2();
                }

                // Unlike the catch rows, only updateBallCount runs after an elixir purchase.
                private void purchase(int selectCount, int price) {
                    GameData.addElixirs(selectCount);
                    GameData.spendCoins(price);
                    DialogHelper.showToast(getResources().getQuantityString(R.plurals.store_item_bought_toast, selectCount, selectCount, SpeciesData.ppElixirKeyword));
                    MainActivity.updateBallCount();
                    rebuildItems();
                }
            });
        }
        itemlayout.setEnabled(coins >= price);
        itemList.addView(buttonLayout);
    }

    /**
     * Adds the swarm timer purchase row.
     *
     * @param coins current coin balance for affordability checks
     */
    private void addTimerRow(final int coins) {
        // The display name comes from a string resource and also serves as the catalog key for the
        // description.
        final String timerItem = getString(R.string.store_timed_item);
        RelativeLayout buttonLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.store_item, null);
        RelativeLayout itemlayout=buttonLayout.findViewById(R.id.layoutitem);
        final TextView quantityTextView = (TextView) buttonLayout.findViewById(R.id.nameview);
        final TextView textView = (TextView) buttonLayout.findViewById(R.id.textView2);
        ImageView imageView = (ImageView) buttonLayout.findViewById(R.id.imageView2);
        ImageView helpview = (ImageView) buttonLayout.findViewById(R.id.helpview);
        quantityTextView.setText(timerItem);
        textView.setText(getString(R.string.coin_value_format, catchCost));
        textView.setCompoundDrawables(null, null, MainActivity.balanceIcon, null);
        imageView.setImageResource(R.drawable.ic_timer_quare_black);
        // 12 dp of padding on every side shrinks the timer icon inside its frame.
        imageView.setPadding(toPixels(12),toPixels(12),toPixels(12),toPixels(12));
        imageView.setVisibility(View.VISIBLE);
        quantityTextView.setPadding(toPixels(2),0,0,0);
        String desc = ItemCatalog.getDescription(timerItem);
        if(desc!=null) {
            helpview.setOnClickListener(v -> showTimerInfo(timerItem, desc, v));
            helpview.setVisibility(View.VISIBLE);
        }
        itemlayout.setClickable(true);
        // The listener depends only on the balance. The enabled state set below also requires that
        // no swarm is active.
        if(coins>=catchCost) {
            itemlayout.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    // This plural format takes the name, the price and then the count, unlike
                    // store_item_purchase_prompt, which starts with the count.
                    String prompt = getResources().getQuantityString(R.plurals.store_timed_item_purchase_prompt, 1, timerItem, catchCost, 1);
                    String title = getString(R.string.confirmpopuptitle);
                    String positiveText = getString(R.string.ok);
                    new DialogHelper.DialogBuilder(prompt, title, positiveText)
                            .setPositiveStyleDefault()
                            .setPositiveAction(() -> purchase(timerItem))
                            .show2();
                }

                private void purchase(String timerItem) {
                    // The timer grants no item. The only effects are the coin charge, the
                    // timerActive flag and the swarm start.
                    GameData.spendCoins(catchCost);
                    DialogHelper.showTimedMessage(getResources().getQuantityString(R.plurals.store_timed_item_bought_toast, 1, timerItem, 1), 2000L);
                    MainActivity.updateBallCount();
                    // The static flag on MainActivity is set before the swarm start is recorded.
                    MainActivity.timerActive = true;
                    long actualStartTime = System.currentTimeMillis();
                    long nowSystemUptime = SystemClock.elapsedRealtime();
                    // fixMilli is the sub-second part of the wall-clock time; a reading ending in
                    // 345 ms gives 345. That amount is subtracted from the elapsedRealtime
                    // reading, and the result is stored as the swarm start.
                    long fixMilli = actualStartTime % 1000;
                    BaitManager.setSwarmStart(nowSystemUptime - fixMilli);
                    rebuildItems();
                }
            });
        }
        // A running swarm disables the row even when it is affordable, so the click listener does
        // not fire while BaitManager reports a swarm as active.
        itemlayout.setEnabled(!BaitManager.isSwarmActive() && coins>=catchCost);
        itemList.addView(buttonLayout);
    }

    /**
     * Adds the "sell for coins" row that opens the balloon list dialog.
     *
     * @param coins current coin balance (not used by this row)
     */
    private void addSellRow(final int coins) {
        final String sellitem = getString(R.string.store_sell_shop_item);
        final RelativeLayout buttonLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.store_item, null);
        RelativeLayout itemlayout=buttonLayout.findViewById(R.id.layoutitem);
        final TextView quantityTextView = (TextView) buttonLayout.findViewById(R.id.nameview);
        final TextView textView = (TextView) buttonLayout.findViewById(R.id.textView2);
        ImageView helpview = (ImageView) buttonLayout.findViewById(R.id.helpview);
        quantityTextView.setText(sellitem);
        // There is no fixed price: the amount earned depends on the chosen item and quantity, so
        // "+? " is shown instead.
        textView.setText("+? ");
        textView.setCompoundDrawables(null, null, MainActivity.balanceIcon, null);
        String desc = ItemCatalog.getDescription("sellitem");
        if(desc!=null) {
            helpview.setOnClickListener(v -> showSellInfo(desc, v));
            helpview.setVisibility(View.VISIBLE);
        }
        itemlayout.setClickable(true);
        // The listener is attached unconditionally and the row is always enabled, because selling
        // needs no coins.
        itemlayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                showSellDialog();
            }
        });
        itemlayout.setEnabled(true);
        itemList.addView(buttonLayout);
    }

    /**
     * Adds the daily TM item purchase row.
     *
     * @param coins current coin balance for affordability checks
     * @param tmName selected TM-derived item name
     * @param index daily slot index used to persist purchase state
     * @param date current in-game date used to persist purchase state
     */
    private void addUpgradeRow(final int coins, final String tmName, final int index, final int[] date) {
        RelativeLayout buttonLayout = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.store_item, null);
        RelativeLayout itemlayout = buttonLayout.findViewById(R.id.layoutitem);
        final TextView quantityTextView = (TextView) buttonLayout.findViewById(R.id.nameview);
        final TextView textView = (TextView) buttonLayout.findViewById(R.id.textView2);
        ImageView imageView = (ImageView) buttonLayout.findViewById(R.id.imageView2);
        ImageView helpview = (ImageView) buttonLayout.findViewById(R.id.helpview);
        // Shows the item name, a unit count of 1 and the owned amount, like the other single-unit
        // rows.
        quantityTextView.setText(getString(R.string.stack_format, tmName, 1, GameData.getItemCount(tmName)));
        textView.setText(getString(R.string.coin_value_format, upgradeCost));
        textView.setCompoundDrawables(null, null, MainActivity.balanceIcon, null);
        Drawable tmIcon = ItemCatalog.getDrawable(tmName, true);
        if (tmIcon != null) {
            imageView.setImageDrawable(tmIcon);
            imageView.setVisibility(View.VISIBLE);
            quantityTextView.setPadding(toPixels(2),0,0,0);
        }
        String desc = ItemCatalog.getDescription(tmName);
        if(desc!=null)
        {
            helpview.setOnClickListener(v -> showUpgradeInfo(tmName, desc, v));
            helpview.setVisibility(View.VISIBLE);
        }
        itemlayout.setClickable(true);
        // upgradeCost is the highest fixed price in the store; with 999 coins this row is
        // disabled.
        if(coins>=upgradeCost) {
            itemlayout.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    String prompt = getResources().getQuantityString(R.plurals.store_item_purchase_prompt, 1, 1, tmName, upgradeCost);
                    String title = getString(R.string.confirmpopuptitle);
                    String positiveText = getString(R.string.ok);
                    new DialogHelper.DialogBuilder(prompt, title, positiveText)
                            .setPositiveStyleDefault()
                            .setPositiveAction(() -> purchase(tmName, index, date))
                            .show2();
                }

                // Uses the slot index 3 passed by rebuildItems, the same slot that rebuildItems
                // checks for upgradePurchasedToday.
                private void purchase(String tmName, int index, int[] date) {
                    GameData.addDailyItem(tmName, index, date);
                    GameData.spendCoins(upgradeCost);
                    DialogHelper.showToast(getResources().getQuantityString(R.plurals.store_item_bought_toast, 1, 1, tmName));
                    MainActivity.updateBallCount();
                    rebuildItems();
                }
            });
        }
        itemlayout.setEnabled(coins >= upgradeCost);
        itemList.addView(buttonLayout);
    }

    /**
     * Shows the inventory selection dialog used to convert owned balloons into coins.
     */
    private void showSellDialog() {
        // The entry named by the controlled_name string is removed from the returned map before
        // the list is built, so it is never offered for sale.
        Map<String, Integer> map=GameData.getItems();
        if(map!=null)
        {
            map.remove(getString(R.string.controlled_name));
        }
        // A null map and an empty map both lead to the no_balloon message.
        List<String> balloonlist = map != null ? new ArrayList<>(map.keySet()) : null;
        int balloonCount = balloonlist != null ? balloonlist.size() : 0;
        if(balloonCount > 0) {
            // Sorting fixes one order for both the dialog entries and the actions array, which
            // must line up index by index.
            Collections.sort(balloonlist);
            List<String> typeNames = SpeciesData.getTypeNames();
            // Names valued at minSellValue: the monster food item, one food item per type name,
            // and the two items named by string resources.
            List<String> lowFrequencyBalloons = new ArrayList<>();
            lowFrequencyBalloons.add(SpeciesData.monsterKeyword + " " + AppUtils.capitalize(SpeciesData.foodKeyword));
            for (String q : typeNames) {
                lowFrequencyBalloons.add(getString(R.string.tm_name_format, SpeciesData.getNameParts(q)[0], AppUtils.capitalize(SpeciesData.foodKeyword)));
            }
            lowFrequencyBalloons.add(getString(R.string.getmonsterdata));
            lowFrequencyBalloons.add(getString(R.string.ppelixir_name));
            List<ChoiceItem> items = new ArrayList<>();
            Action[] actions = new Action[balloonCount];
            for (int i = 0; i < balloonCount; i++) {
                String balloon = balloonlist.get(i);
                double p = SpeciesData.getItemProbability(balloon);
                // Having a tm name takes priority over every other rule and gives maxSellValue,
                // even for names on the low-frequency list.
                boolean singleSpawn = SpeciesData.getTmName(balloon)!=null;
                boolean lowFrequency = lowFrequencyBalloons.contains(balloon);
                int value;
                // The tiers by spawn probability p are checked top-down: p <= 0 gives
                // defaultSellValue, then 30, 15, 10, 8 and 5 for the thresholds 0.5, 1.5, 3, 5 and
                // 12, and 3 above 12. Example: p = 2.0 fails 0.5 and 1.5 but passes 3, so each
                // unit sells for 10.
                if(singleSpawn){
                    value = maxSellValue;
                }else if (lowFrequency) {
                    value = minSellValue;
                } else if (p <= 0) {
                    value = defaultSellValue;
                } else if (p <= 0.5) {
                    //Ultra-rare balloon
                    value = 30;
                } else if (p <= 1.5) {
                    value = 15;
                } else if (p <= 3) {
                    value = 10;
                } else if (p <= 5) {
                    value = 8;
                } else if (p <= 12) {
                    value = 5;
                } else {
                    value = 3;
                }
                int finalValue = value;
                // Unboxes the owned count, which becomes both the label suffix and the picker's
                // maximum.
                int balloonCountValue = map.get(balloon);
                // The choice shows the name followed by the owned count in parentheses and carries
                // the per-unit value for the adapter.
                ChoiceItem choice = new ChoiceItem(balloon, balloon + " (" + balloonCountValue + ")").setValue(finalValue);
                items.add(choice);
                // Each action opens the quantity picker for its own item, and index i ties it to
                // the i-th choice.
                actions[i] = () -> confirmSellStack(balloon, balloonCountValue, finalValue);
            }
            // The list entries use 6 dp of spacing and text size 14; no negative action is passed.
            DialogHelper.showChoiceDialog(getString(R.string.confirm), new EntryListAdapter(items, AppUtils.dpToPx(6)).setTextSize(14), actions, null);
        }
        else
        {
            DialogHelper.showTimedMessage(getString(R.string.no_balloon), 2000L);
        }
    }

    /**
     * Divides the price by ten while the calendar range check holds, never going below one.
     */
    private int scaleCost(int price) {
        // Example: in range, 95 becomes 9 by integer division; out of range it stays 95. A price
        // of 5 in range becomes 0 and is raised to 1.
        return Math.max(1, price / (CalendarUtils.isInYearRange() ? 10 : 1));
    }

    /**
     * Each of these info helpers opens a titled message with only a cancel button; the tapped view
     * argument is not used.
     */
    private void showEggInfo(String eggName,String eggDesc, View v){
        DialogHelper.showTitledMessageDialog(eggName,eggDesc, getString(R.string.cancel), null);
    }

    private void showPosterInfo(String poster,String posterDesc, View v){
        DialogHelper.showTitledMessageDialog(poster,posterDesc, getString(R.string.cancel), null);
    }

    /**
     * The title here is the catch-item keyword rather than the row's text.
     */
    private void showCatchItemInfo(String itemDesc, View v){
        DialogHelper.showTitledMessageDialog(SpeciesData.catchItemKeyword,itemDesc, getString(R.string.cancel), null);
    }

    private void showRandomEggInfo(String title,String infoDesc, View v){
        DialogHelper.showTitledMessageDialog(title,infoDesc, getString(R.string.cancel), null);
    }

    private void showPackInfo(String title,String infoDesc, View v){
        DialogHelper.showTitledMessageDialog(title,infoDesc, getString(R.string.cancel), null);
    }

    /**
     * The title here is the elixir keyword rather than the row's text.
     */
    private void showElixirInfo(String itemDesc, View v){
        DialogHelper.showTitledMessageDialog(SpeciesData.ppElixirKeyword,itemDesc, getString(R.string.cancel), null);
    }

    private void showTimerInfo(String title,String itemDesc,View v){
        DialogHelper.showTitledMessageDialog(title,itemDesc, getString(R.string.cancel), null);
    }

    /**
     * The sell help dialog takes its title from a string resource, not from the row name.
     */
    private void showSellInfo(String infoDesc,View v){
        DialogHelper.showTitledMessageDialog(getString(R.string.store_sell_info_title),infoDesc, getString(R.string.cancel), null);
    }

    private void showUpgradeInfo(String title,String infoDesc,View v){
        DialogHelper.showTitledMessageDialog(title,infoDesc, getString(R.string.cancel), null);
    }

    /**
     * Picker for choosing how many copies of an owned item the user wants
     * to sell in a single transaction. Shown as a custom dialog view with
     * +/- buttons.
     */
    public static class QuantityPicker {

        /**
         * Item name shown in the label and passed through to the price text.
         */
        String text;
        /**
         * count is the chosen quantity and is kept between 1 and maxCount by the button handlers;
         * unitValue is the number of coins per unit.
         */
        int count, maxCount, unitValue;
        RelativeLayout root;
        TextView countLabel;
        ImageButton increaseButton;
        ImageButton decreaseButton;

        /**
         * The layout is inflated from MainActivity.instance rather than from a passed context, so
         * that instance must be set before a picker is built.
         */
        public QuantityPicker(String item, int maxCount, int unitPrice) {
            text = item;
            count = 1;
            this.maxCount = maxCount;
            unitValue = unitPrice;
            LayoutInflater inflater = MainActivity.instance.getLayoutInflater();
            root = (RelativeLayout) inflater.inflate(R.layout.quantity_select, null);
            countLabel = root.findViewById(R.id.quantityview);
            increaseButton = root.findViewById(R.id.increase);
            decreaseButton = root.findViewById(R.id.decrease);
            // The count starts at 1, so decrease starts out disabled. With a stack of one,
            // increase is disabled too and the picker stays fixed at 1.
            decreaseButton.setEnabled(false);
            if (this.maxCount == 1) {
                increaseButton.setEnabled(false);
            }
            refreshLabel();
            increaseButton.setOnClickListener(this::onIncrease);
            decreaseButton.setOnClickListener(this::onDecrease);
        }

        /**
         * Steps up by one until maxCount is reached, then disables increase. The first step above
         * 1 re-enables decrease. Example: with maxCount 3 the count goes 1, 2, 3 and the plus
         * button turns off at 3.
         */
        private void onIncrease(View v) {
            if (count < maxCount) {
                count++;
                refreshLabel();
                if (count == maxCount) {
                    increaseButton.setEnabled(false);
                }

                if (count > 1) {
                    decreaseButton.setEnabled(true);
                }
            }
        }

        /**
         * Mirror of onIncrease: it stops at 1 and re-enables increase as soon as the count is
         * below maxCount.
         */
        private void onDecrease(View v) {
            if (count > 1) {
                count--;
                refreshLabel();
                if (count == 1) {
                    decreaseButton.setEnabled(false);
                }

                if (count < maxCount) {
                    increaseButton.setEnabled(true);
                }
            }
        }

        /**
         * Updates the quantity label with total price.
         */
        private void refreshLabel() {
            // The plural form follows count, and the arguments are the total coins, the count and
            // the item name. For example, 4 units at 15 show a total of 60.
            countLabel.setText(MainActivity.instance.getResources().getQuantityString(R.plurals.points_sell_repeat, count, unitValue * count, count, text));
        }

        public int getCount() {
            return count;
        }

        public RelativeLayout getRoot() {
            return root;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity is stored here and used by every row builder, so the list must not be rebuilt
        // before this method has run.
        activity = getActivity();
        rootView = (RelativeLayout) inflater.inflate(R.layout.store, container, false);
        balanceView = (TextView) rootView.findViewById(R.id.cashview);
        itemList = (LinearLayout) rootView.findViewById(R.id.linearimagelayout);
        refreshButton = (Button) rootView.findViewById(R.id.menubutton);
        // Tapping this button leaves the store through ScreenNavigator.showMain.
        refreshButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                ScreenNavigator.showMain();
            }
        });
        // The list is not filled here; it stays empty until refresh() calls rebuildItems.
        return rootView;
    }

    public void onSelectionChanged() {
    }

    /**
     * Rebuilds the full store list and current coin balance display.
     */
    private void rebuildItems()
    {
        // Clearing first means each call replaces every header and row rather than appending to
        // them.
        itemList.removeAllViews();
        // The balance is read once and passed to every row builder, so all rows in one rebuild are
        // gated against the same value.
        int coins=GameData.getCoins();
        balanceView.setText(getString(R.string.cash_format, coins));
        balanceView.setCompoundDrawables(null, null, MainActivity.balanceIcon, null);
        int controlledCount=GameData.getCatchItemCount();
        TextView monsterTypeTitle = new TextView(activity);
        monsterTypeTitle.setGravity(Gravity.CENTER);
        monsterTypeTitle.setText(getString(R.string.special));
        monsterTypeTitle.setTextColor(Color.WHITE);
        monsterTypeTitle.setBackgroundResource(R.drawable.ic_border_special);
        LinearLayout.LayoutParams buttonparallingParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonparallingParam.setMargins(toPixels(15), toPixels(15), toPixels(15), toPixels(-2));
        monsterTypeTitle.setLayoutParams(buttonparallingParam);
        itemList.addView(monsterTypeTitle);
        // Catch rows: 1, 3, 5 and 10 units at 30, 85, 140 and 270 coins, none of them scaled.
        addCatchItemRow(coins, controlledCount,  1, mediumEggCost);
        addCatchItemRow(coins, controlledCount, 3, largeEggCost);
        addCatchItemRow(coins, controlledCount, 5, hugeEggCost);
        addCatchItemRow(coins, controlledCount, 10, giantEggCost);
        int ppelixir= GameData.getElixirCount();
        monsterTypeTitle = new TextView(activity);
        monsterTypeTitle.setGravity(Gravity.CENTER);
        // The section title is the elixir keyword with a plain "s" appended.
        monsterTypeTitle.setText(SpeciesData.ppElixirKeyword+"s");
        monsterTypeTitle.setTextColor(Color.WHITE);
        monsterTypeTitle.setBackgroundResource(R.drawable.ic_border_special_elixir);
        buttonparallingParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonparallingParam.setMargins(toPixels(15), toPixels(15), toPixels(15), toPixels(-2));
        monsterTypeTitle.setLayoutParams(buttonparallingParam);
        itemList.addView(monsterTypeTitle);
        // Elixir rows: 1 unit for 5 coins and 10 units for 45.
        addElixirRow(coins, ppelixir,  1, singleRareCost);
        addElixirRow(coins, ppelixir, 10, bulkRareCost);
        // One date value drives every daily check below and is passed into the daily rows, so
        // purchases are recorded against the same date that decided visibility.
        int[] date = CalendarUtils.getCurrentDate();
        // Daily slots: 0 and 1 are the two packs, 2 is the random egg and 3 is the upgrade. Each
        // row passes its slot back when it is bought.
        boolean randomEggsPurchasedToday = GameData.isDailySlotBought(date, 2);
        boolean upgradePurchasedToday = GameData.isDailySlotBought(date, 3);
        boolean secondPackPurchasedToday = GameData.isDailySlotBought(date, 1);
        boolean packPurchasedToday = GameData.isDailySlotBought(date, 0);
        // packsToday is indexed at 0 and 1 below, so a non-null result must hold at least two
        // names.
        String[] packsToday = SpeciesData.pickDailyItems();
        String tmItem = SpeciesData.pickRandomTmKey();
        boolean hasEggs = SpeciesData.hasEggs();
        String monsterItem = SpeciesData.monsterKeyword + " " + AppUtils.capitalize(SpeciesData.foodKeyword);
        // Only the first name part of a random type name is used. When it is null, neither
        // type-food row is built.
        String typeItem = SpeciesData.getNameParts(SpeciesData.pickRandomTypeName())[0];
        if (typeItem != null) {
            typeItem += " " + AppUtils.capitalize(SpeciesData.foodKeyword);
        }
        // The daily header appears when an unbought pack exists, when an unbought random egg is
        // available, or when a type-food item was picked. tmItem is not part of this test, so the
        // upgrade row only shows when one of those conditions holds.
        boolean hasDailyItem = (packsToday != null && (!packPurchasedToday || !secondPackPurchasedToday)) || (hasEggs && !randomEggsPurchasedToday) || typeItem != null;
        if (hasDailyItem) {
            monsterTypeTitle = new TextView(activity);
            monsterTypeTitle.setGravity(Gravity.CENTER);
            monsterTypeTitle.setText(getString(R.string.store_today_section));
            monsterTypeTitle.setTextColor(Color.WHITE);
            monsterTypeTitle.setBackgroundResource(R.drawable.ic_border_random);
            buttonparallingParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonparallingParam.setMargins(toPixels(15), toPixels(15), toPixels(15), toPixels(-2));
            monsterTypeTitle.setLayoutParams(buttonparallingParam);
            itemList.addView(monsterTypeTitle);
            if (packsToday != null && !packPurchasedToday) {
                addPackRow(coins, packsToday[0],0, date);
            }
            if (packsToday != null && !secondPackPurchasedToday) {
                addPackRow(coins, packsToday[1],1, date);
            }
            // The upgrade row is hidden only by slot 3, the same slot its purchase records.
            if (tmItem != null && !upgradePurchasedToday) {
                addUpgradeRow(coins, tmItem,3, date);
            }
            if (hasEggs && !randomEggsPurchasedToday) {
                // 2 here is the slot value and matches the isDailySlotBought(date, 2) check above.
                addRandomEggRow(coins, 2, date);
            }
            if (typeItem != null) {
                // No daily slot hides the type-food rows, so they reappear on every rebuild. Their
                // prices of 20 and 190 pass through scaleCost, giving 2 and 19 when the range
                // check holds.
                addStackRow(coins, typeItem, true,1, scaleCost(baseFeeSingle));
            }
            if (typeItem != null) {
                addStackRow(coins, typeItem, true,10, scaleCost(baseFeeBulk));
            }
        }
        // JSON-defined sections come from SpeciesData.shopItems, and each non-null object becomes
        // its own headed section through addJsonSection.
        if(SpeciesData.shopItems!=null)
        {
            int sections = SpeciesData.shopItems.length();
            for (int i = 0; i < sections; i++) {
                JSONObject item = SpeciesData.shopItems.optJSONObject(i);
                if(item!=null)
                {
                    addJsonSection(coins, item);
                }
            }
        }
        monsterTypeTitle= new TextView(activity);
        monsterTypeTitle.setGravity(Gravity.CENTER);
        monsterTypeTitle.setText(getString(R.string.gear));
        monsterTypeTitle.setTextColor(Color.WHITE);
        monsterTypeTitle.setBackgroundResource(R.drawable.ic_border_utility);
        buttonparallingParam= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonparallingParam.setMargins(toPixels(15),toPixels(15), toPixels(15), toPixels(-2));
        monsterTypeTitle.setLayoutParams(buttonparallingParam);
        itemList.addView(monsterTypeTitle);
        // The timer row sits alone under the gear header.
        addTimerRow(coins);
        monsterTypeTitle= new TextView(activity);
        monsterTypeTitle.setGravity(Gravity.CENTER);
        monsterTypeTitle.setText(getString(R.string.dump));
        monsterTypeTitle.setTextColor(Color.WHITE);
        monsterTypeTitle.setBackgroundResource(R.drawable.ic_border_rare);
        buttonparallingParam= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonparallingParam.setMargins(toPixels(15),toPixels(15), toPixels(15), toPixels(-2));
        monsterTypeTitle.setLayoutParams(buttonparallingParam);
        itemList.addView(monsterTypeTitle);
        // The sell row sits alone under the dump header and ignores the balance.
        addSellRow(coins);
        //POSTER
        monsterTypeTitle= new TextView(activity);
        monsterTypeTitle.setGravity(Gravity.CENTER);
        monsterTypeTitle.setText(getString(R.string.poster));
        monsterTypeTitle.setTextColor(Color.WHITE);
        monsterTypeTitle.setBackgroundResource(R.drawable.ic_border_poster);
        buttonparallingParam= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonparallingParam.setMargins(toPixels(15),toPixels(15), toPixels(15), toPixels(-2));
        monsterTypeTitle.setLayoutParams(buttonparallingParam);
        itemList.addView(monsterTypeTitle);
        // Poster rows offer 1 and 10 units for three items, and each price passes through
        // scaleCost. For example, the 10-unit monster food bundle costs 95, or 9 when the
        // year-range check holds.
        addStackRow(coins, monsterItem, false,1, scaleCost(posterCost));
        addStackRow(coins,monsterItem, false,10, scaleCost(posterBulkCost));
        addStackRow(coins, "Local Meeting poster", false,1, scaleCost(localSingleCost));
        addStackRow(coins, "Local Meeting poster", false,10, scaleCost(localBulkCost));
        addStackRow(coins, "Regional Meeting poster", false,1, scaleCost(regionalSingleCost));
        addStackRow(coins, "Regional Meeting poster", false,10, scaleCost(regionalBulkCost));
        // A 15 dp empty view pads the bottom of the list.
        View v=new View(activity);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,toPixels(15)));
        itemList.addView(v);
        // Every rebuild, including those after purchases and sales, stamps the last store visit
        // with the current wall-clock time.
        long time = System.currentTimeMillis();
        GameData.setLastStoreVisit(time);
    }

    /**
     * Shows a confirmation dialog with a quantity picker for selling balloons
     * back to coins.
     */
    private void confirmSellStack(String item, int stackSize, int unitValue) {
        // stackSize becomes the picker's maximum, so no more than the owned count read when the
        // sell list was built can be chosen.
        QuantityPicker picker = new QuantityPicker(item, stackSize, unitValue);
        String title = getString(R.string.confirmpopuptitle);
        String positiveText = getString(R.string.ok);
        // The positive action sells the picker's current count. Cancelling reopens the sell list
        // instead of ending the flow.
        new DialogHelper.DialogBuilder(picker.getRoot(), title, positiveText)
                .setPositiveStyleDefault()
                .setPositiveAction(() -> sellStack(picker, item, unitValue))
                .setNegativeAction(this::showSellDialog)
                .show2();
    }

    /**
     * Converts a picker selection into removed items and awarded coins.
     */
    private void sellStack(QuantityPicker picker, String item, int unitValue)
    {
        // Reads the quantity at confirm time, after any +/- taps.
        int count=picker.getCount();
        GameData.removeItems(item,count);
        // Coins earned are the per-unit value times the count; for example, 4 units at 15 give 60.
        int point = unitValue*count;
        GameData.addCoins(point);
        DialogHelper.showToast(getResources().getQuantityString(R.plurals.store_sell_selected, count, count, item, point));
        MainActivity.updateBallCount();
        // The rebuild refreshes the balance and the rows, then the sell list reopens with the
        // updated owned counts so selling can continue.
        rebuildItems();
        showSellDialog();
    }

    /**
     * Converts dp to pixels with this fragment's resources, so the fragment must be attached.
     * Every margin and padding in this class goes through it.
     */
    private int toPixels(int dp){
        return AppUtils.dpToPxWith(dp, getResources());
    }

    /**
     * Rebuilds the store list.
     */
    public void refresh() {
        // Public entry point for the host and the only non-private path into rebuildItems in this
        // class.
        rebuildItems();
    }
}
