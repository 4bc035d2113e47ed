/*
 * Handles a tap on a list-mode row. It moves the tint from the previously selected row to this one
 * and fills the list detail area from the info, form, image name and flags captured when
 * addSingleRow built the row. Full details need both info and form, and flags[1] then chooses
 * between the form's types, power and text pages or "???" placeholders. Without info or form,
 * every field is reset to placeholders. All access to DexActivity's private views goes through its
 * static accessors, and text pages go to namesB and the secondary pager adapter.
 */
package com.galleto.gms.activities;

import app.core.Analytics;
import app.core.ImageLoader;
import app.core.SpeciesData;

import app.cards.AppUtils;
import app.cards.DebouncedClickListener;
import app.cards.FormData;
import app.cards.SpeciesInfo;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class RowSelectListener extends DebouncedClickListener {
    final DexActivity host;
    final LinearLayout layout;
    /**
     * Null for rows of unseen entries.
     */
    final SpeciesInfo info;
    /**
     * Null when none of the entry's forms had qualifying counts.
     */
    final FormData form;
    /**
     * Image name resolved from the form; null when no form qualified.
     */
    final String name;
    /**
     * Status flags from refreshEntries; only flags[1] is read here.
     */
    final boolean[] flags;

    RowSelectListener(DexActivity host, LinearLayout layout, SpeciesInfo info, FormData form, String name, boolean[] flags) {
        this.host = host;
        this.layout = layout;
        this.info = info;
        this.form = form;
        this.name = name;
        this.flags = flags;
    }

    @Override
    public void onDebouncedClick(View view) {
        // Null on the first tap after a refresh, since refreshEntries drops the reference along
        // with the old rows.
        if (DexActivity.getSelectedRow(host) != null) {
            DexActivity.getSelectedRow(host).setBackgroundColor(Color.TRANSPARENT);
        }

        layout.setBackgroundColor(Color.parseColor("#b3ffb3"));
        DexActivity.setSelectedRow(host, layout);
        if (info != null && form != null) {
            // The info's dexIcon replaces the image name only when a name exists.
            String imageKey = name;
            if (imageKey != null) {
                String dexIcon = info.dexIcon;
                if (dexIcon != null) {
                    imageKey = dexIcon;
                }
            }

            // Loaded at an 80dp bound. A null result leaves the previous selection's image in
            // place.
            BitmapDrawable drawable = ImageLoader.getBitmapDrawableSized(imageKey, -1, DexActivity.dpOf(host, 80));
            if (drawable != null) {
                DexActivity.getEntryImageA(host).setImageDrawable(drawable);
                SpeciesData.applyPaddingMax(DexActivity.getEntryImageA(host), SpeciesData.CounterHolder.count, 2);
            }

            // Tapping the image logs the same stat entry that this tap logs.
            DexActivity.getEntryImageA(host).setOnClickListener(new DetailLinkListener(this));
            DexActivity.getEntryTitleA(host).setText(form.getName());
            // Invisible rather than gone, so the layout keeps its shape.
            DexActivity.getEditIndicatorA(host).setVisibility(ImageLoader.isAutoImage(imageKey) ? View.VISIBLE : View.INVISIBLE);
            DexActivity.showAuthorFor(host, DexActivity.getDetailSubtitleA(host), DexActivity.getExtraBlockA(host), info);
            // With flags[1] set, the form's types, attribute, power and text pages are shown;
            // otherwise the same slots get "???".
            if (flags[1]) {
                int typeCount = form.types.length;
                String[][] typeParts = new String[typeCount][];

                for (int i = 0; i < typeCount; ++i) {
                    typeParts[i] = SpeciesData.getNameParts(form.types[i]);
                }

                if (form.attribute != null) {
                    DexActivity.getSubtitleA(host).setText(form.attribute);
                } else {
                    DexActivity.getSubtitleA(host).setText("");
                }

                DexActivity.getDetailIconRowA(host).removeAllViews();
                // The weight sum equals the type count and each tag has weight 1, so three types
                // each take a third of the row.
                DexActivity.getDetailIconRowA(host).setWeightSum((float) typeCount);

                for (int i = 0; i < typeCount; ++i) {
                    String[] parts = typeParts[i];
                    TextView tag = new TextView(DexActivity.getHostContext(host));
                    tag.setText(parts[0]);
                    tag.setTextColor(-1);
                    tag.setGravity(17);
                    tag.setEllipsize(TextUtils.TruncateAt.END);
                    tag.setSingleLine();
                    tag.setMaxLines(1);
                    tag.setBackgroundColor(Color.parseColor(parts[2]));
                    tag.setPadding(0, DexActivity.dpOf(host, 3), 0, DexActivity.dpOf(host, 3));
                    tag.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
                    DexActivity.getDetailIconRowA(host).addView(tag);
                }

                int power = form.power;
                DexActivity.getDetailTitleA(host).setText(AppUtils.getStatusLabel(power));
                Integer badgeRes = AppUtils.getIconResource(power);
                // The power icon is hidden when getIconResource returns null.
                DexActivity.getBadgeImageA(host).setVisibility(badgeRes != null ? View.VISIBLE : View.GONE);
                if (badgeRes != null) {
                    DexActivity.getBadgeImageA(host).setImageResource(badgeRes);
                }

                String[] entries = info.entriesFor(form);
                // When the form has text entries, pagerB is repaginated and moved to page 0.
                // setPageIndicator writes to the active mode's indicator, which is the list one
                // here.
                if (entries != null) {
                    DexActivity.setNamesB(entries);
                    DexActivity.getSecondaryPagerAdapter().notifyDataSetChanged();
                    DexActivity.getPagerB(host).setCurrentItem(0, false);
                    DexActivity.setPageIndicator(host, 0);
                }
            } else {
                DexActivity.getDetailIconRowA(host).removeAllViews();
                DexActivity.getDetailIconRowA(host).setWeightSum(1.0F);
                TextView filler = new TextView(DexActivity.getHostContext(host));
                filler.setText("???");
                filler.setTextColor(-16777216);
                filler.setGravity(17);
                filler.setBackgroundColor(0);
                filler.setPadding(0, DexActivity.dpOf(host, 3), 0, DexActivity.dpOf(host, 3));
                filler.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
                DexActivity.getDetailIconRowA(host).addView(filler);
                DexActivity.getSubtitleA(host).setText("???");
                DexActivity.getDetailTitleA(host).setText("???");
                DexActivity.getBadgeImageA(host).setVisibility(8);
                DexActivity.setNamesB(new String[]{"???"});
                DexActivity.getSecondaryPagerAdapter().notifyDataSetChanged();
                DexActivity.setPageIndicator(host, 0);
            }

            // Logs a stat entry for each selection that has both info and form.
            Analytics.log(new Analytics.StatEntry(form.getCryOrDefault(info.cry), 4));
        } else {
            // Unlike the "???" branch above, this one also clears the image and its tap handler
            // and hides the author block.
            DexActivity.getEntryImageA(host).setImageDrawable(null);
            DexActivity.getEntryImageA(host).setOnClickListener(null);
            DexActivity.getEntryTitleA(host).setText("???");
            DexActivity.getEditIndicatorA(host).setVisibility(4);
            DexActivity.getDetailIconRowA(host).removeAllViews();
            DexActivity.getDetailIconRowA(host).setWeightSum(1.0F);
            TextView filler = new TextView(DexActivity.getHostContext(host));
            filler.setText("???");
            filler.setTextColor(-16777216);
            filler.setGravity(17);
            filler.setBackgroundColor(0);
            filler.setPadding(0, DexActivity.dpOf(host, 3), 0, DexActivity.dpOf(host, 3));
            filler.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
            DexActivity.getDetailIconRowA(host).addView(filler);
            DexActivity.getSubtitleA(host).setText("???");
            DexActivity.getDetailTitleA(host).setText("???");
            DexActivity.getBadgeImageA(host).setVisibility(8);
            DexActivity.getExtraBlockA(host).setVisibility(8);
            DexActivity.setNamesB(new String[]{"???"});
            DexActivity.getSecondaryPagerAdapter().notifyDataSetChanged();
            DexActivity.setPageIndicator(host, 0);
        }

    }
}
