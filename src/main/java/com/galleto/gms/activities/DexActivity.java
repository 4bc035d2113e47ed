/*
 * Shows a collection screen as a Fragment in one of two layouts picked by an option: a grid with
 * five cells per row, or a list with one row per entry. refreshEntries walks the keys from
 * SpeciesData up to the last seen one. It builds rows, fills the Seen and Obtained counters and
 * records where each key landed, so a selection queued through setPending can be scrolled to and
 * clicked after layout. Grid cell clicks here, and list row clicks in RowSelectListener, fill a
 * detail area whose text pages come from the static namesA or namesB arrays behind two pagers.
 * onCreateView must run before refreshEntries.
 */
package com.galleto.gms.activities;

import app.bait.GameData;

import app.cards.Action;
import app.cards.AppUtils;
import app.cards.ChoiceItem;
import app.cards.DebouncedClickListener;
import app.cards.EntryListAdapter;
import app.cards.FormData;
import app.cards.SpeciesInfo;

import app.core.Analytics;
import app.core.DialogHelper;
import app.core.ImageLoader;
import app.core.SpeciesData;
import app.core.ScreenNavigator;

import com.galleto.gms.R;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.adapter.FragmentViewHolder;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static fields carry state shared with RowSelectListener, the page fragments and later instances.
 * Instance fields hold the views bound in onCreateView.
 */
public class DexActivity extends Fragment {
    /**
     * -1 means nothing is pending. The grid click handler compares this value with
     * FormData.getFormIndex, and the layout callback in refreshEntries resets it to -1 after use.
     */
    private static int pendingRowIndex = -1;
    /**
     * Compared with FormData.getVariantKind when a strip variant is picked for a pending
     * selection; -1 sets no kind constraint.
     */
    private static int pendingChildIndex = -1;
    /**
     * True for the five-per-row grid, false for the single-row list. Each refresh derives it from
     * cachedMode, and every value other than 1 means grid.
     */
    private static boolean pagerMode = true;
    /**
     * Passed to every GameData lookup and FormData image resolution. It is true when the
     * dexTypeKey option index is 1.
     */
    private static boolean localizedNames = false;
    /**
     * Copied from SpeciesData.dexEnabled on each refresh. It gates the extra-panel toggle,
     * collapseDetails and the list layout's bottom panel.
     */
    private static boolean showExtras = false;
    private static boolean showCounts = false;
    /**
     * True while extraPanel is showing. The toggle makes the panel visible when this is false and
     * then flips it, and collapseDetails hides the panel and sets it back to false.
     */
    private static boolean detailsCollapsed = false;
    /**
     * Set by requestReset; the next refreshEntries clears both detail areas and then resets it.
     */
    private static boolean needsReset = false;
    /**
     * Key to scroll to and open on the next refresh. It is looked up exactly in rowIndexByKey and
     * compared ignoring case against cell keys, and it also enables recording into rowIndexByKey.
     */
    private static String selectedKey = null;
    /**
     * Grid pager adapter reading namesA. It is created in onCreateView and notified by the cell
     * click handler and the reset block.
     */
    private static PageAdapter pagerAdapter;
    /**
     * Page texts for the grid detail pager (namesA) and the list detail pager (namesB). A null
     * array yields zero pages.
     */
    private static String[] namesA;
    private static String[] namesB;
    /**
     * Read from the options once and kept until clearState nulls it, so a changed layout option is
     * only picked up after clearState.
     */
    private static Integer cachedMode = null;
    private static PageAdapter secondaryPagerAdapter;
    /**
     * Maps an entry key to {row index in rowsA or rowsB, child index or null}. It is filled only
     * while selectedKey is set and read once at the end of refreshEntries.
     */
    private Map rowIndexByKey = new HashMap();
    private RelativeLayout rootView;
    private RelativeLayout panelA;
    private RelativeLayout panelB;
    private ScrollView scrollA;
    private ScrollView scrollB;
    private LinearLayout rowsA;
    private ImageView iconA;
    private TextView titleB;
    private TextView labelB;
    private ImageView arrowB;
    private TextView subtitleB;
    private LinearLayout tagsRow;
    private LinearLayout panelHeaderA;
    private TextView tagLabelA;
    private TextView tagLabelB;
    private ImageView entryImageB;
    private LinearLayout linksRow;
    private TextView linksLabel;
    private RelativeLayout extraPanel;
    private TextView pageIndicatorA;
    private ViewPager2 pagerA;
    private HorizontalScrollView tagScroll;
    private LinearLayout pagerRowsB;
    private TextView seenCountA;
    private TextView obtainedCountA;
    private ConstraintLayout toggleLayout;
    private LinearLayout rowsB;
    private ImageView entryImageA;
    private TextView entryTitleA;
    private TextView editIndicatorA;
    private LinearLayout detailIconRowA;
    private LinearLayout extraBlockB;
    private TextView subtitleA;
    private TextView detailTitleA;
    private ImageView badgeImageA;
    private LinearLayout extraBlockA;
    private TextView detailSubtitleA;
    private RelativeLayout bottomPanelB;
    private TextView pageIndicatorB;
    private Button actionButton;
    private ViewPager2 pagerB;
    private TextView seenCountB;
    private TextView obtainedCountB;
    private FragmentActivity hostContext;
    /**
     * List row currently tinted by RowSelectListener. It is nulled on each refresh because the
     * rows it pointed into are removed.
     */
    private View selectedRow;

    private int dp(int value) {
        return AppUtils.dpToPxWith(value, getResources());
    }

    /**
     * Fills an author label and shows or hides its block. An author id from the info, or else the
     * general id, takes priority: its JSON record supplies the name and links, and the method
     * returns even when that record has no name. Only when neither id exists do the info's plain
     * name and link apply, or else the general pair.
     */
    private void bindAuthor(TextView label, View block, SpeciesInfo info) {
        // The label is reused across selections, so a listener left by an earlier multi-link
        // author is dropped first.
        label.setOnClickListener(null);
        String authorId = info.authorId;
        if (authorId == null) {
            authorId = SpeciesData.generalAuthorId;
        }
        if (authorId != null) {
            JSONObject author = SpeciesData.getAuthor(authorId);
            final String name = author == null ? null : author.optString("name", null);
            if (name != null) {
                final JSONArray links = author.optJSONArray("links");
                String firstLink = null;
                // With no links the name is plain text. With exactly one link the name becomes an
                // anchor handled by LinkMovementMethod, if that entry has a link. With two or more
                // the name gets an anchor with an empty href, and a tap opens a choice dialog
                // listing every link.
                if (links != null && links.length() != 0) {
                    if (links.length() == 1) {
                        JSONObject firstObj = links.optJSONObject(0);
                        if (firstObj != null) firstLink = firstObj.optString("link", null);
                        if (firstLink == null) {
                            label.setText(name);
                        } else {
                            label.setText(Html.fromHtml("<a href=\"" + firstLink + "\">" + name + "</a>"));
                            label.setMovementMethod(LinkMovementMethod.getInstance());
                        }
                    } else {
                        label.setText(Html.fromHtml("<a href=\"\">" + name + "</a>"));
                        label.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DexActivity.openLinks(DexActivity.this, name + " links", links);
                            }
                        });
                    }
                } else {
                    label.setText(name);
                }
                block.setVisibility(View.VISIBLE);
            } else {
                block.setVisibility(View.GONE);
            }
            return;
        }
        String name = info.authorName;
        String link = info.authorLink;
        // Name and link fall back together, so an info link whose name is missing is replaced
        // along with the name.
        if (name == null) {
            name = SpeciesData.generalAuthorName;
            link = SpeciesData.generalAuthorLink;
        }
        if (name != null) {
            if (link == null) label.setText(name);
            else {
                label.setText(Html.fromHtml("<a href=\"" + link + "\">" + name + "</a>"));
                label.setMovementMethod(LinkMovementMethod.getInstance());
            }
            block.setVisibility(View.VISIBLE);
        } else {
            block.setVisibility(View.GONE);
        }
    }

    /**
     * Null arrays and out-of-range indexes give an empty string instead of throwing, so a position
     * bound after an array is replaced or nulled shows blank text.
     */
    private static String entryAt(int index, boolean first) {
        if (first) {
            if (namesA != null && namesA.length > index) return namesA[index];
            return "";
        }
        if (namesB != null && namesB.length > index) return namesB[index];
        return "";
    }

    /**
     * Zero for a null array, which leaves the pager with no pages.
     */
    private static int entryCount(boolean first) {
        return first ? (namesA != null ? namesA.length : 0) : (namesB != null ? namesB.length : 0);
    }

    /**
     * One page of a detail pager, showing the "entry" string from its arguments. Tapping it asks
     * the owning screen to collapse the extra panel.
     */
    public static class EntryFragment extends Fragment {
        private DexActivity activity;

        /**
         * The fragment framework uses this constructor when it recreates a page; activity is then
         * null and getOwner falls back to the parent fragment.
         */
        public EntryFragment() {
        }

        public EntryFragment(DexActivity activity) {
            this.activity = activity;
        }

        static DexActivity getOwner(EntryFragment fragment) {
            // The adapter is built from the DexActivity fragment, so FragmentStateAdapter adds
            // pages to its child fragment manager and the parent fragment is that DexActivity.
            return fragment.activity != null ? fragment.activity : (DexActivity) fragment.getParentFragment();
        }

        @Override
        public void onResume() {
            super.onResume();
            View v = this.getView();
            if (v != null) v.requestLayout();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EntryFragment.getOwner(EntryFragment.this).collapseDetails();
                }
            });
            // PageAdapter always sets arguments, so a page it created always shows its text.
            BaseBundle args = this.getArguments();
            if (args != null) {
                ((TextView) view.findViewById(R.id.text)).setText(args.getString("entry"));
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(2131492939, container, false);
        }
    }

    /**
     * Backs one of the two pagers. namesFlag true reads namesA and false reads namesB, so
     * replacing the array and calling notifyDataSetChanged repaginates the pager.
     */
    public static class PageAdapter extends FragmentStateAdapter {
        private DexActivity activity;
        private boolean namesFlag;

        public PageAdapter(DexActivity activity, boolean namesFlag) {
            // Built from the fragment, so the page fragments live in its child fragment manager.
            super(activity);
            this.activity = activity;
            this.namesFlag = namesFlag;
        }

        @Override
        public int getItemCount() {
            return DexActivity.getEntryCount(this.namesFlag);
        }

        @Override
        public Fragment createFragment(int index) {
            // Receives the owning DexActivity directly; the bundle carries only the page text.
            Fragment frag = new EntryFragment(this.activity);
            Bundle args = new Bundle();
            args.putString("entry", DexActivity.getEntry(index, this.namesFlag));
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onBindViewHolder(FragmentViewHolder holder, int position, List<Object> payloads) {
            super.onBindViewHolder(holder, position, payloads);
            TextView textView = (TextView) holder.itemView.findViewById(R.id.text);
            if (textView != null) {
                textView.setText(DexActivity.getEntry(position, this.namesFlag));
            }
        }
    }

    /**
     * Queues a selection for the next refreshEntries. row is matched against a form index and
     * child against a variant kind; a negative value sets no constraint, but at least one of them
     * must be non-negative for a grid variant to be opened.
     */
    public static void setPending(String key, int row, int child) {
        selectedKey = key;
        pendingRowIndex = row;
        pendingChildIndex = child;
    }

    /**
     * Builds a choice dialog with one row per JSON entry: an icon picked from its type and its
     * text, with missing fields read as empty strings. An action is created only where a link
     * exists, so rows without one leave a null slot at the same index in actions.
     */
    private void showLinks(String title, JSONArray links) {
        List items = new ArrayList();
        int count = links.length();
        Action[] actions = new Action[count];

        for (int i = 0; i < count; ++i) {
            JSONObject entry = links.optJSONObject(i);
            String text = entry == null ? "" : entry.optString("text", "");
            String type = entry == null ? "" : entry.optString("type", "");
            final String link = entry == null ? null : entry.optString("link", null);

            items.add(new ChoiceItem(iconForService(type), text));
            if (link != null) {
                actions[i] = new Action() {
                    @Override
                    public void call() {
                        // Opens the link with an ACTION_VIEW intent, leaving the choice of handler
                        // to the system.
                        Intent intent = new Intent("android.intent.action.VIEW").setData(Uri.parse(link));
                        DexActivity.this.startActivity(intent);
                    }
                };
            }
        }

        DialogHelper.showChoiceDialog(title, new EntryListAdapter(items, dp(10)), actions, null);
    }

    /**
     * Only sets a flag; the clearing happens inside the next refreshEntries.
     */
    public static void requestReset() {
        needsReset = true;
    }

    /**
     * Adds a 4dp bar with 3dp margins that stands in for a run of skipped entries in either
     * layout.
     */
    private void addSeparator(final ViewGroup container) {
        View separator = new View(this.hostContext);
        separator.setBackgroundResource(2131230980);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(4));
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        container.addView(separator, params);
    }

    /**
     * Writes a 1-based "current/total" to the indicator of the active layout only; both pagers'
     * callbacks end here. For example, index 1 with 3 entries gives "2/3", and a count of 0 or 1
     * gives blank text.
     */
    private void updatePageIndicator(int index) {
        String text;
        int count = entryCount(pagerMode);
        if (count > 1) {
            // Java evaluates left to right, so index + 1 is added as numbers before the string is
            // built.
            text = index + 1 + "/" + count;
        } else {
            text = "";
        }
        if (pagerMode) {
            this.pageIndicatorA.setText(text);
        } else {
            this.pageIndicatorB.setText(text);
        }
    }

    /**
     * Maps a link type string to a drawable; every unlisted type, including the empty string, gets
     * the last icon. A null argument would throw from the string switch.
     */
    private int iconForService(String service) {
        switch (service) {
            case "youtube":
                return 2131231252;
            case "reddit":
                return 2131231183;
            case "twitter":
                return 2131231246;
            case "instagram":
                return 2131231055;
            case "facebook":
                return 2131231008;
            case "deviantart":
                return 2131230967;
            default:
                return 2131231251;
        }
    }

    public void onPageHidden() {
    }

    /**
     * Runs when a detail page is tapped. It acts only in grid mode with extras enabled, and it
     * resets the flag so the next toggle shows the panel again.
     */
    public void collapseDetails() {
        if (pagerMode && showExtras) {
            this.extraPanel.setVisibility(View.GONE);
            detailsCollapsed = false;
        }
    }

    /**
     * Appends one list row 30dp high: a stamp icon, then the padded index followed by the display
     * form's name, or "???" when no form qualified.
     */
    private void addSingleRow(int index, String key, boolean[] attrs) {
        String prefix = SpeciesData.padIndex(index);
        // Info and forms are loaded only for seen entries. An unseen row's listener gets null
        // info, which resets the detail area to placeholders.
        SpeciesInfo info = attrs[0] ? new SpeciesInfo(key) : null;
        List formsList = attrs[0] ? GameData.getForms(key, localizedNames) : null;
        FormData displayForm = null;
        if (formsList != null) {
            // Picks the first form whose counts fit the entry's highest flag. With attrs[2],
            // counts[0] must exceed counts[1]; otherwise with attrs[1], counts[0] must be
            // positive; otherwise any form with counts fits when seen. For example, counts [0,0]
            // then [2,1] under attrs[2] selects the second form. A form with null counts never
            // qualifies.
            for (Pair pair : (List<Pair>) formsList) {
                Object streak = pair.second;
                if (streak != null && (attrs[2] && ((int[]) streak)[0] > ((int[]) streak)[1] || !attrs[2] && attrs[1] && ((int[]) streak)[0] > 0 || !attrs[2] && !attrs[1] && attrs[0])) {
                    displayForm = (FormData) pair.first;
                    break;
                }
            }
        }

        // Null when no form qualified; the row listener then has no image name to show.
        String imageName = displayForm != null ? displayForm.resolveImage(localizedNames, false) : null;
        LinearLayout row = new LinearLayout(this.hostContext);
        row.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(30)));
        row.setOrientation(LinearLayout.HORIZONTAL);
        ImageView stamp = new ImageView(this.hostContext);
        stamp.setImageDrawable(MainActivity.typeIconA);
        // Invisible rather than gone, so names stay aligned whether or not attrs[1] is set.
        stamp.setVisibility(attrs[1] ? View.VISIBLE : View.INVISIBLE);
        LinearLayout.LayoutParams stampParams = new LinearLayout.LayoutParams(dp(20), -1);
        stampParams.setMargins(dp(5), dp(10), dp(5), dp(10));
        row.addView(stamp, stampParams);
        TextView nameView = new TextView(this.hostContext);
        nameView.setGravity(16);
        nameView.setText((prefix != null ? prefix + " " : "") + (attrs[0] && displayForm != null ? displayForm.getName() : "???"));
        row.addView(nameView, new LinearLayout.LayoutParams(-2, -1));
        // The listener keeps the attrs array; its flags[1] later decides between full details and
        // placeholders.
        row.setOnClickListener(new RowSelectListener(this, row, info, displayForm, imageName, attrs));
        this.rowsB.addView(row);
    }

    /**
     * Adds one grid cell for an entry. It first merges forms that resolve to the same image, then
     * picks a display form and ranks the cell 0 to 3 from its flags.
     */
    private void addGroupedRow(int index, String key, boolean[] attrs, LinearLayout parent) {
        List formsList = attrs[0] ? GameData.getForms(key, localizedNames) : null;
        // Merging needs at least two forms; a single form is used as it is.
        if (formsList != null && formsList.size() > 1) {
            // Merge forms sharing the same image, summing their counts.
            List deduped = new ArrayList();
            Map seen = new HashMap();

            // For example, forms A and B that both resolve to image x with counts [1,0] and [2,1]
            // become one pair for A with [3,1], and A is marked favorite. A first pair without
            // counts is replaced by a pair carrying the later counts. Pairs whose form is null are
            // dropped.
            for (int j = 0; j < formsList.size(); ++j) {
                Pair pair = (Pair) formsList.get(j);
                if (pair.first != null) {
                    String img = ((FormData) pair.first).resolveImage(localizedNames, false);
                    if (seen.containsKey(img)) {
                        int idx = (Integer) seen.get(img);
                        Pair prev = (Pair) deduped.get(idx);
                        ((FormData) prev.first).favorite = true;
                        if (pair.second != null) {
                            if (prev.second == null) {
                                deduped.remove(idx);
                                deduped.add(idx, new Pair((FormData) prev.first, (int[]) pair.second));
                            } else {
                                ((int[]) prev.second)[0] += ((int[]) pair.second)[0];
                                ((int[]) prev.second)[1] += ((int[]) pair.second)[1];
                            }
                        }
                    } else {
                        deduped.add(pair);
                        // Stores the pair's position in deduped, so later forms with the same
                        // image merge into it.
                        seen.put(img, deduped.size() - 1);
                    }
                }
            }

            formsList = deduped;
        }

        // Same selection rule as addSingleRow, applied to the merged list.
        FormData displayForm = null;
        if (formsList != null) {
            for (Pair pair : (List<Pair>) formsList) {
                Object streak = pair.second;
                if (streak != null && (attrs[2] && ((int[]) streak)[0] > ((int[]) streak)[1] || !attrs[2] && attrs[1] && ((int[]) streak)[0] > 0 || !attrs[2] && !attrs[1] && attrs[0])) {
                    displayForm = (FormData) pair.first;
                    break;
                }
            }
        }

        // Rank 3 with attrs[2], 2 with attrs[1], 1 when only seen, 0 otherwise. addEntryCell uses
        // it for the cell background, the image, clickability and how much detail a click shows.
        int rank = attrs[2] ? 3 : (attrs[1] ? 2 : (attrs[0] ? 1 : 0));
        // compact is false, so the cell takes a weighted share of the row, and the merged list
        // lets the click build the variant strip.
        this.addEntryCell(index, key, displayForm, rank, false, parent, formsList);
    }

    /**
     * Inflates one cell into parent. Grid rows receive non-compact cells, while pagerRowsB
     * receives compact cells as a strip of variants. A cell with highlight 0 shows a dimmed
     * placeholder and gets no click handler; higher values show the form's image, and with a form
     * a click fills the grid detail area.
     */
    private void addEntryCell(final int index, final String key, final FormData form, final int highlight, final boolean compact, LinearLayout parent, final List variants) {
        LayoutInflater inflater = LayoutInflater.from(this.hostContext);
        View cell = inflater.inflate(2131492940, null);
        ImageView icon = (ImageView) cell.findViewById(R.id.variant_icon);
        // Each rank 0 to 3 has its own background; any other value keeps the inflated one.
        if (highlight == 0) {
            icon.setBackgroundResource(2131230974);
        } else if (highlight == 1) {
            icon.setBackgroundResource(2131230979);
        } else if (highlight == 2) {
            icon.setBackgroundResource(2131230971);
        } else if (highlight == 3) {
            icon.setBackgroundResource(2131230976);
        }
        // An image name is resolved only for a ranked cell with a form; it also feeds the click
        // handler.
        final String imageName = highlight > 0 && form != null ? form.resolveImage(localizedNames, false) : null;
        Drawable drawable;
        if (highlight > 0) {
            drawable = ImageLoader.getBitmapDrawableSized(imageName, -1, dp(60));
        } else {
            drawable = this.hostContext.getResources().getDrawable(2131231179);
        }
        // A null drawable leaves the inflated image and padding untouched.
        if (drawable != null) {
            if (highlight == 0) {
                // Alpha 20 of 255 makes the placeholder roughly 8% opaque.
                drawable.setAlpha(20);
                icon.setImageDrawable(drawable);
                SpeciesData.clearPadding(icon);
            } else {
                icon.setImageDrawable(drawable);
                SpeciesData.applyPaddingCapped(icon, SpeciesData.CounterHolder.count, 60, 2);
            }
        }
        ImageView badge = (ImageView) cell.findViewById(2131297081);
        // There are three badge cases. A cell given more than one variant gets a badge whose
        // background depends on whether every variant has counts[0] of at least 1. A compact cell
        // for a non-favorite form of kind 0 or 1 gets that kind's icon. Every other cell hides the
        // badge.
        if (variants != null && variants.size() > 1) {
            // One background when every form has been obtained, another otherwise.
            int badgeBackground = 2131230973;
            // Stops at the first variant with null counts or counts[0] below 1.
            for (Pair pair : (List<Pair>) variants) {
                Object counts = pair.second;
                if (counts == null || ((int[]) counts)[0] < 1) {
                    badgeBackground = 2131230972;
                    break;
                }
            }
            badge.setBackgroundResource(badgeBackground);
            badge.setImageResource(2131231197);
            badge.setVisibility(View.VISIBLE);
        } else if (form != null && compact && !form.favorite) {
            int kind = form.getVariantKind();
            if (kind >= 0 && kind <= 1) {
                badge.setBackgroundResource(2131230968);
                badge.setImageResource(kind == 1 ? 2131231010 : 2131231075);
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        } else {
            badge.setVisibility(View.GONE);
        }
        // Compact cells are fixed 60dp squares. Grid cells get width 0 and weight 1, so five cells
        // share a row whose weight sum is 5.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(compact ? dp(60) : 0, dp(60));
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        if (!compact) {
            params.weight = 1.0F;
        }
        parent.addView(cell, params);
        // Only cells with a form and a positive rank respond to taps.
        if (highlight > 0 && form != null) {
            icon.setClickable(true);
            icon.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onDebouncedClick(View clicked) {
                    // Index in pagerRowsB of the strip cell to pass the click to; -1 means none.
                    int target = -1;
                    // Only grid cells rebuild the variant strip. Strip cells skip this block, so a
                    // forwarded click cannot rebuild the strip or forward again.
                    if (!compact) {
                        DexActivity.getPagerRowsB(DexActivity.this).removeAllViews();
                        int size;
                        if (variants != null && (size = variants.size()) > 1) {
                            ((FrameLayout.LayoutParams) DexActivity.getPagerRowsB(DexActivity.this).getLayoutParams()).gravity = size > 5 ? 8388611 : 1;
                            // Each variant is ranked from its own counts: null gives 0, counts[0]
                            // above counts[1] gives 3, counts[0] above 0 gives 2, and anything
                            // else gives 1.
                            for (Pair pair : (List<Pair>) variants) {
                                Object counts = pair.second;
                                int rank;
                                if (counts == null) {
                                    rank = 0;
                                } else if (((int[]) counts)[0] > ((int[]) counts)[1]) {
                                    rank = 3;
                                } else if (((int[]) counts)[0] > 0) {
                                    rank = 2;
                                } else {
                                    rank = 1;
                                }
                                // Variants are added without their own list, so a strip cell shows
                                // at most a kind badge.
                                DexActivity.buildEntryCell(DexActivity.this, index, key, (FormData) pair.first, rank, true, DexActivity.getPagerRowsB(DexActivity.this), null);
                                // Remember the cell matching a pending selection.
                                if (DexActivity.getSelectedKey() != null && rank > 0
                                        && (DexActivity.getPendingRowIndex() >= 0 || DexActivity.getPendingChildIndex() >= 0)
                                        && DexActivity.getSelectedKey().equalsIgnoreCase(key) && (DexActivity.getPendingRowIndex() < 0
                                        || DexActivity.getPendingRowIndex() == ((FormData) pair.first).getFormIndex()
                                        && (DexActivity.getPendingRowIndex() != form.getFormIndex() || DexActivity.getPendingChildIndex() >= 0))) {
                                    // A variant matches when a selection is pending for this key,
                                    // it is shown (rank above 0), and either no form index is
                                    // pending, or it has the pending form index while the clicked
                                    // form has another index or a kind is also pending. When a
                                    // kind is pending, a variant with a known kind (0 or more) is
                                    // skipped unless it has that kind and the clicked form does
                                    // not.
                                    if (DexActivity.getPendingChildIndex() >= 0) {
                                        int kind = ((FormData) pair.first).getVariantKind();
                                        if (kind >= 0 && (DexActivity.getPendingChildIndex() != kind || DexActivity.getPendingChildIndex() == form.getVariantKind())) {
                                            continue;
                                        }
                                    }
                                    // The strip's last child is the cell just added. A later match
                                    // overwrites an earlier one, so the last matching variant
                                    // wins.
                                    target = DexActivity.getPagerRowsB(DexActivity.this).getChildCount() - 1;
                                }
                            }
                            // The strip is shown only when the entry has more than one variant.
                            DexActivity.getTagScroll(DexActivity.this).setVisibility(View.VISIBLE);
                        } else {
                            DexActivity.getTagScroll(DexActivity.this).setVisibility(View.GONE);
                        }
                    }
                    // Forwarding lets the matching strip cell's handler fill the detail area
                    // instead of this cell.
                    if (target >= 0) {
                        DexActivity.getPagerRowsB(DexActivity.this).getChildAt(target).findViewById(R.id.variant_icon).performClick();
                        return;
                    }
                    DexActivity.getSubtitleB(DexActivity.this).setText(SpeciesData.padIndex(index));
                    // A new SpeciesInfo is built from the key on every click.
                    final SpeciesInfo info = new SpeciesInfo(key);
                    // The info's dexIcon replaces the image name only when the cell had one.
                    String imageKey = imageName;
                    if (imageKey != null) {
                        String dexIcon = info.dexIcon;
                        if (dexIcon != null) {
                            imageKey = dexIcon;
                        }
                    }
                    // Loaded at an 80dp bound. If loading fails, iconA keeps the previous
                    // selection's image.
                    BitmapDrawable largeDrawable = ImageLoader.getBitmapDrawableSized(imageKey, -1, DexActivity.dpOf(DexActivity.this, 80));
                    if (largeDrawable != null) {
                        DexActivity.getIconA(DexActivity.this).setImageDrawable(largeDrawable);
                        SpeciesData.applyPaddingMax(DexActivity.getIconA(DexActivity.this), SpeciesData.CounterHolder.count, 2);
                    }
                    DexActivity.getIconA(DexActivity.this).setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onDebouncedClick(View view) {
                            Analytics.log(new Analytics.StatEntry(form.getCryOrDefault(info.cry), 4));
                        }
                    });
                    DexActivity.getTitleB(DexActivity.this).setText(form.getName());
                    DexActivity.getTitleB(DexActivity.this).setVisibility(View.VISIBLE);
                    // Invisible rather than gone, so the layout keeps its shape.
                    DexActivity.getLabelB(DexActivity.this).setVisibility(ImageLoader.isAutoImage(imageKey) ? View.VISIBLE : View.INVISIBLE);
                    // The arrow appears only for a non-favorite form of kind 0 or 1 that is a
                    // strip cell or a grid cell with several variants. A single-variant grid cell
                    // and a merged favorite form both hide it.
                    if (!form.favorite) {
                        if (!compact && (variants == null || variants.size() <= 1)) {
                            DexActivity.getArrowB(DexActivity.this).setVisibility(View.GONE);
                        } else {
                            int kind = form.getVariantKind();
                            if (kind == 0 || kind == 1) {
                                DexActivity.getArrowB(DexActivity.this).setImageResource(kind == 0 ? 2131231075 : 2131231010);
                                DexActivity.getArrowB(DexActivity.this).setVisibility(View.VISIBLE);
                            } else {
                                DexActivity.getArrowB(DexActivity.this).setVisibility(View.GONE);
                            }
                        }
                    } else {
                        DexActivity.getArrowB(DexActivity.this).setVisibility(View.GONE);
                    }
                    DexActivity.showAuthorFor(DexActivity.this, DexActivity.getLinksLabel(DexActivity.this), DexActivity.getLinksRow(DexActivity.this), info);
                    // Rank 2 or 3 shows types, attribute, power and text pages. Rank 1, seen only,
                    // shows "???" placeholders.
                    if (highlight > 1) {
                        // Each type's name parts supply the tag text (parts[0]) and a color string
                        // (parts[2]); Color.parseColor throws on a malformed color.
                        int typeCount = form.types.length;
                        String[][] typeParts = new String[typeCount][];
                        for (int i = 0; i < typeCount; ++i) {
                            typeParts[i] = SpeciesData.getNameParts(form.types[i]);
                        }
                        if (form.attribute != null) {
                            DexActivity.getTagLabelA(DexActivity.this).setText(form.attribute);
                        } else {
                            DexActivity.getTagLabelA(DexActivity.this).setText("");
                        }
                        DexActivity.getTagsRow(DexActivity.this).removeAllViews();
                        // The weight sum equals the type count and each tag has weight 1, so two
                        // types split the row in halves.
                        DexActivity.getTagsRow(DexActivity.this).setWeightSum(typeCount);
                        for (int i = 0; i < typeCount; ++i) {
                            String[] parts = typeParts[i];
                            TextView tag = new TextView(DexActivity.getHostContext(DexActivity.this));
                            tag.setText(parts[0]);
                            tag.setTextColor(-1);
                            tag.setGravity(17);
                            tag.setEllipsize(TextUtils.TruncateAt.END);
                            tag.setSingleLine();
                            tag.setMaxLines(1);
                            tag.setBackgroundColor(Color.parseColor(parts[2]));
                            tag.setPadding(0, DexActivity.dpOf(DexActivity.this, 3), 0, DexActivity.dpOf(DexActivity.this, 3));
                            tag.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
                            DexActivity.getTagsRow(DexActivity.this).addView(tag);
                        }
                        int power = form.power;
                        DexActivity.getTagLabelB(DexActivity.this).setText(AppUtils.getStatusLabel(power));
                        Integer badgeRes = AppUtils.getIconResource(power);
                        // The power icon is hidden when getIconResource returns null.
                        DexActivity.getEntryImageB(DexActivity.this).setVisibility(badgeRes != null ? View.VISIBLE : View.GONE);
                        if (badgeRes != null) {
                            DexActivity.getEntryImageB(DexActivity.this).setImageResource(badgeRes);
                        }
                        String[] entries = info.entriesFor(form);
                        // When the form has text entries, pagerA is repaginated and moved to the
                        // first page without animation.
                        if (entries != null) {
                            DexActivity.setNamesA(entries);
                            DexActivity.getPagerAdapter().notifyDataSetChanged();
                            DexActivity.getPagerA(DexActivity.this).setCurrentItem(0, false);
                            DexActivity.setPageIndicator(DexActivity.this, 0);
                        }
                    } else {
                        DexActivity.getTagsRow(DexActivity.this).removeAllViews();
                        DexActivity.getTagsRow(DexActivity.this).setWeightSum(1.0F);
                        TextView filler = new TextView(DexActivity.getHostContext(DexActivity.this));
                        filler.setText("???");
                        filler.setTextColor(-16777216);
                        filler.setGravity(17);
                        filler.setBackgroundColor(0);
                        filler.setPadding(0, DexActivity.dpOf(DexActivity.this, 3), 0, DexActivity.dpOf(DexActivity.this, 3));
                        filler.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
                        DexActivity.getTagsRow(DexActivity.this).addView(filler);
                        DexActivity.getTagLabelA(DexActivity.this).setText("???");
                        DexActivity.getTagLabelB(DexActivity.this).setText("???");
                        DexActivity.getEntryImageB(DexActivity.this).setVisibility(View.GONE);
                        // A single "???" page replaces the earlier pages.
                        DexActivity.setNamesA(new String[]{"???"});
                        DexActivity.getPagerAdapter().notifyDataSetChanged();
                        DexActivity.setPageIndicator(DexActivity.this, 0);
                    }
                    // Each detail fill logs the same stat entry that a tap on the large icon logs.
                    Analytics.log(new Analytics.StatEntry(form.getCryOrDefault(info.cry), 4));
                }
            });
        }
    }

    /**
     * Rebuilds the active layout from scratch. It clears rows and the key map, optionally resets
     * the detail areas, rereads the options, lays out entries up to the last seen one, updates the
     * counters and then schedules the queued selection. It needs the views and static adapters
     * created in onCreateView.
     */
    public void refreshEntries() {
        // One boxed 0 reused as a row or child index in the key map.
        Integer zero = 0;
        this.rowsA.removeAllViews();
        this.rowsB.removeAllViews();
        this.rowIndexByKey.clear();
        this.selectedRow = null;
        // Runs only after requestReset. It blanks both detail areas, empties both page arrays and
        // notifies both adapters, then clears the flag.
        if (needsReset) {
            this.entryImageA.setImageDrawable(null);
            this.entryImageA.setOnClickListener(null);
            this.entryTitleA.setText("");
            this.editIndicatorA.setVisibility(4);
            this.detailIconRowA.removeAllViews();
            // Each tag row gets a single blank filler at weight 1, the same shape the "???"
            // placeholder uses.
            this.detailIconRowA.setWeightSum(1.0F);
            TextView filler = new TextView(this.hostContext);
            filler.setText("");
            filler.setTextColor(-16777216);
            filler.setGravity(17);
            filler.setBackgroundColor(0);
            filler.setPadding(0, dp(3), 0, dp(3));
            filler.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
            this.detailIconRowA.addView(filler);
            this.subtitleA.setText("");
            this.extraBlockB.setVisibility(8);
            this.detailTitleA.setText("");
            this.badgeImageA.setVisibility(8);
            this.detailSubtitleA.setText("");
            this.extraBlockA.setVisibility(8);
            namesB = null;
            secondaryPagerAdapter.notifyDataSetChanged();
            this.iconA.setImageDrawable(null);
            this.iconA.setOnClickListener(null);
            this.titleB.setText("");
            this.titleB.setVisibility(4);
            // The title's trailing icon appears only when dexEnabled is set.
            this.titleB.setCompoundDrawablesWithIntrinsicBounds(0, 0, SpeciesData.dexEnabled ? 2131231054 : 0, 0);
            this.labelB.setVisibility(4);
            this.arrowB.setVisibility(8);
            this.subtitleB.setText("");
            this.extraPanel.setVisibility(8);
            detailsCollapsed = false;
            this.tagsRow.removeAllViews();
            this.tagsRow.setWeightSum(1.0F);
            filler = new TextView(this.hostContext);
            filler.setText("");
            filler.setTextColor(-16777216);
            filler.setGravity(17);
            filler.setBackgroundColor(0);
            filler.setPadding(0, dp(3), 0, dp(3));
            filler.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0F));
            this.tagsRow.addView(filler);
            this.tagLabelA.setText("");
            this.panelHeaderA.setVisibility(8);
            this.tagLabelB.setText("");
            this.entryImageB.setVisibility(8);
            this.linksLabel.setText("");
            this.linksRow.setVisibility(8);
            this.tagScroll.setVisibility(8);
            this.pagerRowsB.removeAllViews();
            namesA = null;
            pagerAdapter.notifyDataSetChanged();
            // Both page arrays are null here, so the count is 0 and the active indicator becomes
            // blank.
            this.updatePageIndicator(0);
            needsReset = false;
        }

        // A null key list produces no rows and counters of 0.
        List dex = SpeciesData.getSpeciesNames();
        if (cachedMode == null) {
            cachedMode = GameData.getOptionIndex(OptionsActivity.dexKey);
        }

        pagerMode = cachedMode.intValue() != 1;
        localizedNames = GameData.getOptionIndex(OptionsActivity.dexTypeKey) == 1;
        showExtras = SpeciesData.dexEnabled;
        showCounts = SpeciesData.attributesEnabled;
        // In grid mode panel A is shown, with its header depending on showCounts. In list mode
        // panel B is shown, with its bottom panel depending on showExtras and its extra block on
        // showCounts.
        if (pagerMode) {
            this.panelB.setVisibility(8);
            this.panelHeaderA.setVisibility(showCounts ? View.VISIBLE : View.GONE);
            this.panelA.setVisibility(View.VISIBLE);
        } else {
            this.panelA.setVisibility(8);
            this.bottomPanelB.setVisibility(showExtras ? View.VISIBLE : View.GONE);
            this.extraBlockB.setVisibility(showCounts ? View.VISIBLE : View.GONE);
            this.panelB.setVisibility(View.VISIBLE);
        }

        int totalSeen = 0;
        int totalObtained = 0;
        if (dex != null) {
            // Last seen entry; nothing after it is listed.
            int lastSeen = -2;
            // Scans from the end and stops at the first seen key. When nothing is seen, -2 remains
            // and the main loop runs zero times. Because lastSeen is itself seen, a look-ahead
            // that finds no seen entry always ends before it, so skipping four entries never runs
            // past the list.
            for (int cutoff = dex.size() - 1; cutoff >= 0 && lastSeen < 0; --cutoff) {
                if (GameData.getDexFlags((String) dex.get(cutoff), localizedNames)[0]) {
                    lastSeen = cutoff;
                }
            }

            LinearLayout currentRowA = null;
            boolean anySeen = false;
            // Number of cells in the current grid row, from 0 to 4.
            int groupCount = 0;
            // Length of the current stretch of list entries that are hidden or at risk of being
            // hidden.
            int unseenRun = 0;
            // Ensures one separator per skipped stretch; a shown row or new grid row clears it.
            boolean emptyInserted = false;
            for (int i = 0; i <= lastSeen; ++i) {
                String entryName = (String) dex.get(i);
                boolean[] attrs = GameData.getStatusFlags(entryName, localizedNames, true);
                boolean seen = attrs[0];
                if (seen) {
                    ++totalSeen;
                    anySeen = true;
                }

                if (attrs[1]) {
                    ++totalObtained;
                }

                // Entries before the first seen one get no row. A queued selection for one of them
                // maps to row 0 with no child, so the screen only scrolls. Grid rows therefore
                // start at the first seen entry rather than at multiples of five.
                if (!anySeen) {
                    if (selectedKey != null) {
                        this.rowIndexByKey.put(entryName, new Integer[]{zero, null});
                    }
                } else if (pagerMode) {
                    if (groupCount == 0) {
                        // A row of five is shown only if one of its entries has been seen.
                        boolean hasNext = seen;
                        for (int look = 1; !hasNext && look < 5; ++look) {
                            int check = i + look;
                            if (check > lastSeen) {
                                break;
                            }
                            hasNext = GameData.getDexFlags((String) dex.get(check), localizedNames)[0];
                        }

                        // A new row whose weight sum of 5 matches the five weighted cells.
                        if (hasNext) {
                            currentRowA = new LinearLayout(this.hostContext);
                            currentRowA.setOrientation(0);
                            currentRowA.setWeightSum(5.0F);
                            currentRowA.setBaselineAligned(false);
                            this.rowsA.addView(currentRowA, new LinearLayout.LayoutParams(-1, -2));
                            emptyInserted = false;
                        } else {
                            // All five entries are unseen. One separator covers a whole run of
                            // such blocks, and the four skipped keys map to it with no child, so a
                            // selection there only scrolls.
                            if (!emptyInserted) {
                                this.addSeparator(this.rowsA);
                                emptyInserted = true;
                            }

                            for (int look = i + 1; look <= i + 4; ++look) {
                                if (selectedKey != null) {
                                    this.rowIndexByKey.put((String) dex.get(look), new Integer[]{this.rowsA.getChildCount() - 1, null});
                                }
                            }

                            // Together with the loop's ++i this advances by five. currentRowA set
                            // to null keeps this entry from getting a cell.
                            i += 4;
                            currentRowA = null;
                        }
                    }

                    if (currentRowA != null) {
                        this.addGroupedRow(i, entryName, attrs, currentRowA);
                        ++groupCount;
                        // After the fifth cell, the next entry starts a new row.
                        if (groupCount >= 5) {
                            groupCount = 0;
                        }
                    }

                    // Row is the last child of rowsA, the current grid row or separator, and child
                    // is the cell just added or null. For example, with no separators, the seventh
                    // entry counted from the first seen one maps to row 1, child 1.
                    if (selectedKey != null) {
                        this.rowIndexByKey.put(entryName, new Integer[]{this.rowsA.getChildCount() - 1,
                                currentRowA != null ? Integer.valueOf(currentRowA.getChildCount() - 1) : null});
                    }
                } else {
                    // An entry resets the run when it is seen or when the entry two ahead, clamped
                    // to lastSeen, is seen. For example, with 0 and 11 seen and lastSeen 11:
                    // entries 1 and 2 show (run 1, 2), 3 to 8 collapse into one separator, and 9
                    // and 10 show again because 11 is seen.
                    if (seen || GameData.getDexFlags((String) dex.get(Math.min(i + 2, lastSeen)), localizedNames)[0]) {
                        unseenRun = 0;
                    } else {
                        ++unseenRun;
                    }

                    if (unseenRun <= 2) {
                        this.addSingleRow(i, entryName, attrs);
                        emptyInserted = false;
                    } else if (!emptyInserted) {
                        this.addSeparator(this.rowsB);
                        emptyInserted = true;
                    }

                    if (selectedKey != null) {
                        // Child 0 marks a real row that will be clicked; null marks a separator,
                        // which is only scrolled to.
                        this.rowIndexByKey.put(entryName, new Integer[]{this.rowsB.getChildCount() - 1, emptyInserted ? null : zero});
                    }
                }
            }
        }

        // Both totals cover only entries 0 to lastSeen.
        if (pagerMode) {
            this.seenCountA.setText("Seen: " + totalSeen);
            this.obtainedCountA.setText("Obtained: " + totalObtained);
        } else {
            this.seenCountB.setText("Seen: " + totalSeen);
            this.obtainedCountB.setText("Obtained: " + totalObtained);
        }

        String key = selectedKey;
        if (key != null) {
            Integer[] indexes = (Integer[]) this.rowIndexByKey.get(key);
            // A key missing from the map targets the last child of the active row container.
            int rowIndex = indexes != null ? indexes[0].intValue() : (pagerMode ? this.rowsA : this.rowsB).getChildCount() - 1;
            final Integer targetChild = indexes != null ? indexes[1] : null;
            final View targetRow = (pagerMode ? this.rowsA : this.rowsB).getChildAt(rowIndex);
            final ViewTreeObserver observer = targetRow.getViewTreeObserver();

            // Waits for a layout pass so getTop is known. The listener removes itself, so it runs
            // once.
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (DexActivity.isPagerMode()) {
                        DexActivity.getScrollA(DexActivity.this).scrollTo(0, targetRow.getTop());
                        if (targetChild != null) {
                            ((LinearLayout) targetRow).getChildAt(targetChild).findViewById(R.id.variant_icon).performClick();
                        }
                    } else {
                        DexActivity.getScrollB(DexActivity.this).scrollTo(0, targetRow.getTop());
                        if (targetChild != null) {
                            targetRow.performClick();
                        }
                    }

                    // The pending fields are cleared only after the simulated click, because the
                    // grid cell's handler reads them to choose a variant.
                    observer.removeOnGlobalLayoutListener(this);
                    DexActivity.setSelectedKey(null);
                    DexActivity.setPendingRowIndex(-1);
                    DexActivity.setPendingChildIndex(-1);
                }
            });
        }
    }

    /**
     * Inflates the layout, binds every view field, enables layout transitions and creates both
     * pager adapters as static fields; refreshEntries relies on all of these.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rows, tags and separators created later use this activity as their context.
        this.hostContext = super.getActivity();
        this.rootView = (RelativeLayout) inflater.inflate(2131492897, container, false);
        this.panelA = (RelativeLayout) this.rootView.findViewById(2131296489);
        this.panelB = (RelativeLayout) this.rootView.findViewById(2131296525);
        this.scrollA = (ScrollView) this.rootView.findViewById(2131296494);
        this.scrollB = (ScrollView) this.rootView.findViewById(2131296528);
        this.rowsA = (LinearLayout) this.rootView.findViewById(2131296495);
        this.toggleLayout = (ConstraintLayout) this.rootView.findViewById(2131296498);
        this.iconA = (ImageView) this.rootView.findViewById(2131296509);
        this.titleB = (TextView) this.rootView.findViewById(2131296510);
        this.labelB = (TextView) this.rootView.findViewById(2131296488);
        this.arrowB = (ImageView) this.rootView.findViewById(2131296508);
        this.subtitleB = (TextView) this.rootView.findViewById(2131296511);
        this.tagsRow = (LinearLayout) this.rootView.findViewById(2131296518);
        this.panelHeaderA = (LinearLayout) this.rootView.findViewById(2131296501);
        this.tagLabelA = (TextView) this.rootView.findViewById(2131296499);
        this.tagLabelB = (TextView) this.rootView.findViewById(2131296514);
        this.entryImageB = (ImageView) this.rootView.findViewById(2131296515);
        this.linksRow = (LinearLayout) this.rootView.findViewById(2131296504);
        this.linksLabel = (TextView) this.rootView.findViewById(2131296502);
        this.extraPanel = (RelativeLayout) this.rootView.findViewById(2131296497);
        this.pageIndicatorA = (TextView) this.rootView.findViewById(2131296507);
        this.pagerA = (ViewPager2) this.rootView.findViewById(2131296506);
        this.tagScroll = (HorizontalScrollView) this.rootView.findViewById(2131296490);
        this.pagerRowsB = (LinearLayout) this.rootView.findViewById(2131296491);
        this.seenCountA = (TextView) this.rootView.findViewById(2131296496);
        this.obtainedCountA = (TextView) this.rootView.findViewById(2131296493);
        // Ignored unless extras are enabled. It shows extraPanel when the flag is false, hides it
        // when the flag is true, then flips the flag.
        this.toggleLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                if (DexActivity.isExtrasShown()) {
                    DexActivity.getExtraPanel(DexActivity.this).setVisibility(DexActivity.isDetailsCollapsed() ? 8 : 0);
                    DexActivity.setDetailsCollapsed(!DexActivity.isDetailsCollapsed());
                }

            }
        });
        this.rowsB = (LinearLayout) this.rootView.findViewById(2131296529);
        this.entryImageA = (ImageView) this.rootView.findViewById(2131296541);
        this.entryTitleA = (TextView) this.rootView.findViewById(2131296542);
        this.editIndicatorA = (TextView) this.rootView.findViewById(2131296523);
        this.detailIconRowA = (LinearLayout) this.rootView.findViewById(2131296547);
        this.extraBlockB = (LinearLayout) this.rootView.findViewById(2131296534);
        this.subtitleA = (TextView) this.rootView.findViewById(2131296532);
        this.detailTitleA = (TextView) this.rootView.findViewById(2131296543);
        this.badgeImageA = (ImageView) this.rootView.findViewById(2131296544);
        this.extraBlockA = (LinearLayout) this.rootView.findViewById(2131296537);
        this.detailSubtitleA = (TextView) this.rootView.findViewById(2131296535);
        this.bottomPanelB = (RelativeLayout) this.rootView.findViewById(2131296539);
        this.pageIndicatorB = (TextView) this.rootView.findViewById(2131296540);
        this.pagerB = (ViewPager2) this.rootView.findViewById(2131296538);
        this.seenCountB = (TextView) this.rootView.findViewById(2131296530);
        this.obtainedCountB = (TextView) this.rootView.findViewById(2131296527);
        // Animates layout changes in these four containers, giving the enabled transition type a
        // 100 ms duration.
        this.scrollA.getLayoutTransition().enableTransitionType(4);
        this.scrollA.getLayoutTransition().setDuration(4, 100L);
        this.extraPanel.getLayoutTransition().enableTransitionType(4);
        this.extraPanel.getLayoutTransition().setDuration(4, 100L);
        this.tagScroll.getLayoutTransition().enableTransitionType(4);
        this.tagScroll.getLayoutTransition().setDuration(4, 100L);
        this.bottomPanelB.getLayoutTransition().enableTransitionType(4);
        this.bottomPanelB.getLayoutTransition().setDuration(4, 100L);
        // The grid pager reads namesA and the list pager reads namesB; both adapters are stored
        // statically and reached through the static getters.
        pagerAdapter = new PageAdapter(this, true);
        this.pagerA.setAdapter(pagerAdapter);
        this.pagerA.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Both pagers call the same method, which writes only to the indicator of the
                // active mode.
                DexActivity.setPageIndicator(DexActivity.this, position);
            }
        });
        secondaryPagerAdapter = new PageAdapter(this, false);
        this.pagerB.setAdapter(secondaryPagerAdapter);
        this.pagerB.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                DexActivity.setPageIndicator(DexActivity.this, position);
            }
        });
        this.actionButton = (Button) this.rootView.findViewById(2131296484);
        this.actionButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                ScreenNavigator.showMain();
            }
        });
        return this.rootView;
    }

    /**
     * Drops the cached layout option and restores the default flags, so the next refresh rereads
     * the option. Page arrays, the pending selection and needsReset are left unchanged.
     */
    public static void clearState() {
        cachedMode = null;
        pagerMode = true;
        localizedNames = false;
        showExtras = false;
        showCounts = false;
    }

    /**
     * The static accessors from here to the end give the listener classes and nested types access
     * to private fields and methods; each one only reads, writes or forwards.
     */
    static String getEntry(int index, boolean first) {
        return entryAt(index, first);
    }

    static int getEntryCount(boolean first) {
        return entryCount(first);
    }

    static FragmentActivity getHostContext(DexActivity activity) {
        return activity.hostContext;
    }

    static HorizontalScrollView getTagScroll(DexActivity activity) {
        return activity.tagScroll;
    }

    static LinearLayout getPagerRowsB(DexActivity activity) {
        return activity.pagerRowsB;
    }

    static ScrollView getScrollA(DexActivity activity) {
        return activity.scrollA;
    }

    static TextView getTagLabelA(DexActivity activity) {
        return activity.tagLabelA;
    }

    static TextView getLinksLabel(DexActivity activity) {
        return activity.linksLabel;
    }

    static LinearLayout getLinksRow(DexActivity activity) {
        return activity.linksRow;
    }

    static TextView getLabelB(DexActivity activity) {
        return activity.labelB;
    }

    static ViewPager2 getPagerA(DexActivity activity) {
        return activity.pagerA;
    }

    static ImageView getArrowB(DexActivity activity) {
        return activity.arrowB;
    }

    static RelativeLayout getExtraPanel(DexActivity activity) {
        return activity.extraPanel;
    }

    static ImageView getIconA(DexActivity activity) {
        return activity.iconA;
    }

    static TextView getTitleB(DexActivity activity) {
        return activity.titleB;
    }

    static TextView getSubtitleB(DexActivity activity) {
        return activity.subtitleB;
    }

    static TextView getTagLabelB(DexActivity activity) {
        return activity.tagLabelB;
    }

    static ImageView getEntryImageB(DexActivity activity) {
        return activity.entryImageB;
    }

    static LinearLayout getTagsRow(DexActivity activity) {
        return activity.tagsRow;
    }

    static ScrollView getScrollB(DexActivity activity) {
        return activity.scrollB;
    }

    static TextView getSubtitleA(DexActivity activity) {
        return activity.subtitleA;
    }

    static TextView getDetailSubtitleA(DexActivity activity) {
        return activity.detailSubtitleA;
    }

    static LinearLayout getExtraBlockA(DexActivity activity) {
        return activity.extraBlockA;
    }

    static TextView getEditIndicatorA(DexActivity activity) {
        return activity.editIndicatorA;
    }

    static ViewPager2 getPagerB(DexActivity activity) {
        return activity.pagerB;
    }

    static ImageView getEntryImageA(DexActivity activity) {
        return activity.entryImageA;
    }

    static TextView getEntryTitleA(DexActivity activity) {
        return activity.entryTitleA;
    }

    static TextView getDetailTitleA(DexActivity activity) {
        return activity.detailTitleA;
    }

    static ImageView getBadgeImageA(DexActivity activity) {
        return activity.badgeImageA;
    }

    static LinearLayout getDetailIconRowA(DexActivity activity) {
        return activity.detailIconRowA;
    }

    static View getSelectedRow(DexActivity activity) {
        return activity.selectedRow;
    }

    static void setSelectedRow(DexActivity activity, View row) {
        activity.selectedRow = row;
    }

    static void buildEntryCell(DexActivity activity, int index, String key, FormData form, int highlight, boolean compact, LinearLayout parent, List variants) {
        activity.addEntryCell(index, key, form, highlight, compact, parent, variants);
    }

    static int dpOf(DexActivity activity, int value) {
        return activity.dp(value);
    }

    static void setPageIndicator(DexActivity activity, int index) {
        activity.updatePageIndicator(index);
    }

    static void showAuthorFor(DexActivity activity, TextView label, View block, SpeciesInfo info) {
        activity.bindAuthor(label, block, info);
    }

    static void openLinks(DexActivity activity, String title, JSONArray links) {
        activity.showLinks(title, links);
    }

    static boolean isExtrasShown() {
        return showExtras;
    }

    static boolean isDetailsCollapsed() {
        return detailsCollapsed;
    }

    static PageAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    static boolean isPagerMode() {
        return pagerMode;
    }

    static PageAdapter getSecondaryPagerAdapter() {
        return secondaryPagerAdapter;
    }

    static String getSelectedKey() {
        return selectedKey;
    }

    static int getPendingChildIndex() {
        return pendingChildIndex;
    }

    static int getPendingRowIndex() {
        return pendingRowIndex;
    }

    static void setDetailsCollapsed(boolean collapsed) {
        detailsCollapsed = collapsed;
    }

    /**
     * Callers notify the matching adapter after replacing an array, so the pager picks up the new
     * pages.
     */
    static void setNamesA(String[] names) {
        namesA = names;
    }

    static void setNamesB(String[] names) {
        namesB = names;
    }

    static void setSelectedKey(String key) {
        selectedKey = key;
    }

    static void setPendingChildIndex(int index) {
        pendingChildIndex = index;
    }

    static void setPendingRowIndex(int index) {
        pendingRowIndex = index;
    }
}
