/*
 * Fragment that lists the player's key items and normal items from GameData, each group under its
 * own colored header and sorted by name. onCreateView inflates the layout, binds the container,
 * empty text and close button, and leaves the list unfilled. populateItems, reached through
 * reloadItems or the static refreshItems that ToggleItemAction calls, clears and refills the
 * container. Key-item rows carry an ItemClickListener, normal-item rows are disabled, and both
 * show an icon and an info button only when ItemCatalog supplies them.
 */
package com.galleto.gms.activities;

import app.bait.GameData;
import app.cards.AppUtils;
import app.cards.DebouncedClickListener;
import app.core.DialogHelper;
import app.core.ItemCatalog;
import app.core.ScreenNavigator;

import com.galleto.gms.R;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ItemsActivity extends Fragment {
    private FragmentActivity hostActivity;
    private RelativeLayout rootView;
    LinearLayout itemsContainer;
    TextView emptyText;
    Button closeButton;

    /**
     * Static entry that ToggleItemAction uses after changing an item's state, so the private
     * populateItems can rebuild the rows.
     */
    static void refreshItems(ItemsActivity activity) {
        activity.populateItems();
    }

    /**
     * Builds one key-item row; for example name "Recall Whistle", count 2 and activated true gives
     * the label "Recall Whistle x2 (Activated)".
     */
    private void addActivatedItemRow(final String name, int count, boolean activated) {
        RelativeLayout v = (RelativeLayout)this.hostActivity.getLayoutInflater().inflate(R.layout.view_items, null);
        RelativeLayout rowRoot = (RelativeLayout)v.findViewById(R.id.ivitems_activeitem_root_linear_main);
        TextView label = (TextView)v.findViewById(R.id.ivitems_activeitem_text);
        ImageView icon = (ImageView)v.findViewById(R.id.ivitems_activeitem_image);
        ImageView infoButton = (ImageView)v.findViewById(R.id.ivitems_activeitem_info);
        label.setText(name + " x" + count + (activated ? " (Activated)" : ""));
        // Key rows ask ItemCatalog with false while normal rows pass true, so the two groups can
        // receive different drawables for the same name.
        Drawable drawable = ItemCatalog.getDrawable(name, false);
        if(drawable != null) {
            icon.setImageDrawable(drawable);
            icon.setVisibility(View.VISIBLE);
            // The 2dp left padding is only added when an icon is shown, keeping text flush left
            // otherwise.
            label.setPadding(this.toPixels(2), 0, 0, 0);
        }

        // The listener goes on the inner root layout, and it captures the activation state shown
        // in this label, which stays correct only because every toggle rebuilds the list.
        rowRoot.setOnClickListener(new ItemClickListener(this, name, activated));
        String description = ItemCatalog.getDescription(name);
        // Without a description the info button gets no listener and keeps the visibility it was
        // inflated with.
        if(description != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    DialogHelper.showTitledMessageDialog(name, description, "Ok", null);
                }
            });
            infoButton.setVisibility(View.VISIBLE);
        }

        this.itemsContainer.addView(v);
    }

    /**
     * Same layout as a key-item row, but the label has no activation suffix and the row takes no
     * tap.
     */
    private void addNormalItemRow(final String name, int count) {
        RelativeLayout row = (RelativeLayout)this.hostActivity.getLayoutInflater().inflate(R.layout.view_items, null);
        RelativeLayout rowRoot = (RelativeLayout)row.findViewById(R.id.ivitems_activeitem_root_linear_main);
        TextView label = (TextView)row.findViewById(R.id.ivitems_activeitem_text);
        ImageView iv = (ImageView)row.findViewById(R.id.ivitems_activeitem_image);
        ImageView infoButton = (ImageView)row.findViewById(R.id.ivitems_activeitem_info);
        label.setText(name + " x" + count);
        Drawable drawable = ItemCatalog.getDrawable(name, true);
        if(drawable != null) {
            iv.setImageDrawable(drawable);
            iv.setVisibility(View.VISIBLE);
            label.setPadding(this.toPixels(2), 0, 0, 0);
        }

        final String desc = ItemCatalog.getDescription(name);
        if(desc != null) {
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    DialogHelper.showTitledMessageDialog(name, desc, "Ok", null);
                }
            });
            infoButton.setVisibility(View.VISIBLE);
        }

        // Normal items cannot be activated, so the row is not clickable
        rowRoot.setEnabled(false);
        this.itemsContainer.addView(row);
    }

    /**
     * Converts dp to pixels with this fragment's resources, so it can run only while the fragment
     * is attached.
     */
    private int toPixels(int dp) {
        return AppUtils.dpToPxWith(dp, this.getResources());
    }

    /**
     * Rebuilds the whole list from scratch and needs onCreateView to have run first, since it uses
     * hostActivity, itemsContainer and emptyText.
     */
    private void populateItems() {
        this.itemsContainer.removeAllViews();
        this.emptyText.setVisibility(View.GONE);

        Map keyItems = GameData.getKeyItems();
        // A null map from GameData counts as empty, leaving kc at 0 so no key section is built.
        List kia = keyItems != null ? new ArrayList(keyItems.keySet()) : null;
        int kc = 0;
        if(kia != null) {
            kc = kia.size();
        }

        Map normalItems = GameData.getItems();
        List nia = normalItems != null ? new ArrayList(normalItems.keySet()) : null;
        int nc = 0;
        if(nia != null) {
            nc = nia.size();
        }

        // The empty text shows only when both groups are empty; one non-empty group is enough to
        // hide it.
        if(kc != 0 || nc != 0) {
            if(kc > 0) {
                TextView keyHeader = new TextView(this.hostActivity);
                // Gravity 17 is Gravity.CENTER, centering the header text.
                keyHeader.setGravity(17);
                keyHeader.setText("Key Items");
                keyHeader.setTextColor(Color.WHITE);
                keyHeader.setBackgroundResource(R.drawable.red_button_background);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the -2dp bottom margin pulls the
                // first row slightly under the header.
                LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(-1, -2);
                keyParams.setMargins(this.toPixels(15), this.toPixels(15), this.toPixels(15), this.toPixels(-2));
                keyHeader.setLayoutParams(keyParams);
                this.itemsContainer.addView(keyHeader);

                // Sorting a copy of the key set gives a stable alphabetical order, case-sensitive,
                // whatever the map's own order.
                Collections.sort(kia);
                for(int i = 0; i < kc; ++i) {
                    String itemName = (String)kia.get(i);
                    // [0] is the count, [1] is greater than zero while the item is activated
                    Integer[] counts = (Integer[])keyItems.get(itemName);
                    this.addActivatedItemRow(itemName, counts[0], counts[1] > 0);
                }
            }

            if(nc > 0) {
                TextView normalHeader = new TextView(this.hostActivity);
                normalHeader.setGravity(17);
                normalHeader.setText("Normal Items");
                normalHeader.setBackgroundResource(R.drawable.orange_button_background);
                LinearLayout.LayoutParams normalParams = new LinearLayout.LayoutParams(-1, -2);
                normalParams.setMargins(this.toPixels(15), this.toPixels(15), this.toPixels(15), this.toPixels(-2));
                normalHeader.setLayoutParams(normalParams);
                this.itemsContainer.addView(normalHeader);

                Collections.sort(nia);
                for(int i = 0; i < nc; ++i) {
                    String itemName = (String)nia.get(i);
                    // The map value is unboxed to the int count shown after "x".
                    this.addNormalItemRow(itemName, ((Integer)normalItems.get(itemName)).intValue());
                }
            }
        } else {
            this.emptyText.setVisibility(View.VISIBLE);
        }
    }

    public void onItemsChanged() {
    }

    /**
     * Public way for other screens to rebuild the list after the item data changes.
     */
    public void reloadItems() {
        this.populateItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity is kept for its layout inflater and as the context for the header
        // views made in populateItems.
        this.hostActivity = super.getActivity();
        this.rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_items, container, false);
        this.emptyText = (TextView)this.rootView.findViewById(R.id.fitems_noitems_text);
        this.itemsContainer = (LinearLayout)this.rootView.findViewById(R.id.fitems_activeitems_linear_main);
        this.closeButton = (Button)this.rootView.findViewById(R.id.fitems_close_button);
        this.closeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                ScreenNavigator.showMain();
            }
        });

        // The list is still empty here; rows appear only after reloadItems or refreshItems runs.
        return this.rootView;
    }
}
