/*
 * Binds one pet's state to a card view and runs the card's menu actions. The view is either
 * inflated from box_layout or reused from a recycled layout. bindViews repaints the whole card by
 * calling the four update methods with callbacks off, then applying experience, images, item,
 * labels and the evolution badge. Each action (item, nickname, hatch, evolve, learn or forget a
 * move, release, PP restore) first shows a confirmation or picker dialog. Its positive callback
 * changes GameData, often re-reads the pet through refreshPet, repaints with bindViews, and then
 * runs the caller's optional callback. Six boolean flags record what the views currently show, so
 * the periodic update methods change a view only when its state flips.
 */
package app.cards;

import app.core.BaitManager;
import app.core.DialogHelper;
import app.core.GiftCodeLookup;
import app.core.GridMath;
import app.core.ImageLoader;
import app.core.ItemCatalog;
import app.core.ScreenNavigator;
import app.core.SpeciesData;

import app.bait.GameData;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galleto.gms.R;
import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.activities.OptionsActivity;
import com.galleto.gms.activities.StatusActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class PetCard {

    /**
     * Top-level view of the card: the recycled layout when one is given, otherwise a fresh
     * inflation of box_layout. updateTimer, updateStatus and updateDistance change its background
     * and enabled state.
     */
    public RelativeLayout            root;
    private TextView                 timerText;
    private TextView                 distanceText;
    private ProgressBar              healthBar;
    private ProgressBar              energyBar;
    private ImageButton              actionButton;
    private ImageView                petImage;
    private ImageView                evolveIcon;
    private ImageView                itemIcon;
    private TextView                 eggLabel;
    private LinearLayout             detailsLayout;
    private TextView                 nameText;
    private TextView                 levelText;
    private TextView                 extraText;
    private ImageView                typeIcon;
    private ImageView                statusBadge;
    /**
     * These flags mirror what the views currently show, so each updater sets a background,
     * drawable or visibility only when the state flips. They start false on every new card, which
     * is why the constructor resets a recycled layout to match.
     */
    private boolean                  highlighted = false;
    private boolean                  progressTinted = false;
    private boolean                  timerShown = false;
    private boolean                  energyShown = false;
    /**
     * True for an egg in box 0 that has not yet reached its distance requirement. Set on every
     * updateStatus pass and read by isBusy.
     */
    private boolean                  trainable = false;
    private boolean                  distanceShown = false;
    /**
     * refreshPet can replace this with the instance GameData returns, so getPet may return a
     * different object from the one passed to the constructor.
     */
    private Pet                      pet;
    /**
     * Called without a null check after a successful release in confirmRelease, so a card that can
     * be released needs a non-null value here.
     */
    private Callback                 onDone;
    private Activity                 activity;

    /**
     * Optional hooks. Each one runs whenever its update method is called with triggerCallback
     * true, whether or not anything on the card changed.
     */
    public Callback                  onStatusChanged;
    public Callback                  onTimeout;
    public Callback                  onEnergyFull;
    public Callback                  onDistanceChanged;

    /**
     * Always inflates a fresh box_layout, because the recycled layout argument is null.
     */
    public PetCard(Activity activity, Pet pet, Callback onDone, int cardType) {
        this(activity, pet, onDone, cardType, null);
    }

    /**
     * baseLayout must be a RelativeLayout containing the box_layout view ids, because it is cast
     * and searched exactly like a fresh inflation.
     */
    public PetCard(Activity activity, Pet pet, Callback onDone, int cardType, View baseLayout) {
        this.activity = activity;
        this.pet = pet;
        this.onDone = onDone;
        
        this.onStatusChanged = null;
        this.onTimeout = null;
        this.onEnergyFull = null;
        this.onDistanceChanged = null;
        
        if (baseLayout != null) {
            this.root = (RelativeLayout) baseLayout;
        } else {
            this.root = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.box_layout, null);
        }
        
        this.timerText = (TextView) this.root.findViewById(R.id.box_layout_time_text);
        this.distanceText = (TextView) this.root.findViewById(R.id.box_layout_distance_text);
        this.healthBar = (ProgressBar) this.root.findViewById(R.id.box_layout_progressbar);
        this.energyBar = (ProgressBar) this.root.findViewById(R.id.box_layout_energybar);
        this.actionButton = (ImageButton) this.root.findViewById(R.id.box_layout_button);
        // Card types above 1 have no action button. setClickActions also treats types 1 and 3
        // differently on long press.
        if (cardType > 1) {
            actionButton.setVisibility(ViewGroup.GONE);
        }
        this.petImage = (ImageView) this.root.findViewById(R.id.box_layout_image);
        this.evolveIcon = (ImageView) this.root.findViewById(R.id.box_layout_evolve_icon);
        this.itemIcon = (ImageView) this.root.findViewById(R.id.box_layout_item_icon);
        this.eggLabel = (TextView) this.root.findViewById(R.id.box_layout_egg_name);
        this.detailsLayout = (LinearLayout) this.root.findViewById(R.id.box_layout_details_layout);
        // These four views are looked up inside the details layout rather than from root.
        this.nameText = (TextView) this.detailsLayout.findViewById(R.id.box_layout_name);
        this.levelText = (TextView) this.detailsLayout.findViewById(R.id.box_layout_level);
        this.extraText = (TextView) this.detailsLayout.findViewById(R.id.box_layout_extra);
        this.typeIcon = (ImageView) this.detailsLayout.findViewById(R.id.box_layout_icon);
        this.statusBadge = (ImageView) this.root.findViewById(R.id.box_layout_status_badge);
        
        // a recycled layout is reset to its initial state before binding
        if (baseLayout != null) {
            this.root.setEnabled(true);
            this.actionButton.setEnabled(true);
            this.root.setBackgroundResource(R.drawable.bkg_box1);
            // The reset restores the state the fresh flags assume. For example, timerShown is
            // false, so updateTimer would never hide a timer text left visible by a previous pet;
            // it has to start hidden here.
            this.timerText.setText("");
            this.timerText.setVisibility(ViewGroup.GONE);
            this.distanceText.setText("");
            this.distanceText.setVisibility(ViewGroup.GONE);
            // Egg cards swap this drawable for pb_egg in updateStatus, so the medium HP drawable
            // is put back before binding.
            this.healthBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.pb_hp_medium));
            this.healthBar.setMax(0);
            this.healthBar.setProgress(0);
            this.energyBar.setMax(0);
            this.energyBar.setProgress(0);
            this.energyBar.setVisibility(ViewGroup.GONE);
            this.petImage.setImageDrawable(null);
            this.evolveIcon.setVisibility(ViewGroup.GONE);
            this.itemIcon.setVisibility(ViewGroup.GONE);
            this.eggLabel.setText("");
            this.eggLabel.setVisibility(ViewGroup.INVISIBLE);
            this.detailsLayout.setVisibility(ViewGroup.INVISIBLE);
            this.nameText.setText("");
            this.levelText.setText("");
            this.extraText.setText("");
            this.extraText.setVisibility(ViewGroup.GONE);
            this.typeIcon.setVisibility(ViewGroup.GONE);
            this.statusBadge.setVisibility(ViewGroup.GONE);
        }
        
        // The first bind runs with every flag false, so each update method applies whatever state
        // the pet currently has.
        bindViews();
    }

    /**
     * Looks the pet up again by box number and uid. When the lookup returns null, the current
     * object and its values are kept unchanged.
     */
    private void refreshPet() {
        Pet updated = GameData.findPet(pet.getBoxNumber(), pet.getUid());
        if (updated != null) {
            // The old object receives the stored ready time, mission flag and distance before the
            // card switches to the looked-up object, so the old reference also carries these three
            // values.
            pet.setReady(updated.getReady());
            pet.setMission(updated.isOnMission());
            pet.setDistance(updated.getDistance());
            pet = updated;
        }
    }

    /**
     * Builds one list entry per action, with the entries list and the actions array kept in the
     * same order so the dialog can pair them by index.
     */
    private void showItemPicker(final boolean allowRemove, final Callback callback) {
        Map<String, Integer> items = GameData.getItems();
        // A null item map is treated the same as an empty one: count becomes 0.
        List<String> names = items != null ? new ArrayList<String>(items.keySet()) : null;
        int count = names != null ? names.size() : 0;
        // The remove entry is offered only when the caller allows it and the pet holds an item.
        int extras = (allowRemove && pet.getItem() != null) ? 1 : 0;
        // With nothing to give and nothing to remove, a two-second message is shown and no dialog
        // opens.
        if (count <= 0 && extras == 0) {
            DialogHelper.showTimedMessage("No items available", 2000L);
            return;
        }
        int total = count + extras;
        List<ListItem> entries = new ArrayList<ListItem>();
        Callback[] actions = new Callback[total];
        int index = 0;
        // The remove entry always takes index 0, ahead of the sorted items.
        if (extras != 0) {
            entries.add(new ListItem(null, "Remove \"" + pet.getItem() + "\""));
            actions[index++] = new Callback() {
                public void call() {
                    removeItem();
                    if (callback != null) {
                        callback.call();
                    }
                }
            };
        }
        if (count > 0) {
            // Item names are sorted alphabetically. Example: with items {Potion=3, Berry=1} and a
            // held item X, the entries read "Remove \"X\"", "Berry (1)", "Potion (3)".
            Collections.sort(names);
            for (int i = 0; i < count; ++i) {
                final String name = names.get(i);
                entries.add(new ListItem(name, name + " (" + items.get(name) + ")"));
                actions[index++] = new Callback() {
                    public void call() {
                        // Each closure captures its own final name, so the entry gives exactly the
                        // item it shows. The card is then repainted with bindViews.
                        GameData.giveItem(name, pet);
                        bindViews();
                        if (callback != null) {
                            callback.call();
                        }
                    }
                };
            }
        }
        CheckListAdapter adapter = new CheckListAdapter(entries, AppUtils.dpToPx(6));
        DialogHelper.showChoiceDialog("Choose item", adapter, actions, null);
    }

    /**
     * Builds the side-by-side view for the evolve dialog. The left half shows the current pet; the
     * right half shows the target described by info. It needs MainActivity.instance to be set,
     * because that instance supplies both the inflater and the context for the type chips.
     */
    public static LinearLayout createDetailView(Pet pet, final EvolutionInfo info) {
        LinearLayout layout = (LinearLayout) MainActivity.instance.getLayoutInflater().inflate(R.layout.evolving_layout, null);
        ImageView leftImage = (ImageView) layout.findViewById(R.id.evolving_pet_b1_image);
        TextView leftName = (TextView) layout.findViewById(R.id.evolving_pet_b1_name);
        LinearLayout leftTypes = (LinearLayout) layout.findViewById(R.id.evolving_pet_b1_type_m_layout);
        TextView leftLevel = (TextView) layout.findViewById(R.id.evolving_pet_b1_level);
        ImageView leftStatus = (ImageView) layout.findViewById(R.id.evolving_pet_b1_status_badge);
        TextView leftStatusText = (TextView) layout.findViewById(R.id.evolving_pet_b1_type_text);
        ImageView leftStatusIcon = (ImageView) layout.findViewById(R.id.evolving_pet_b1_type_icon);
        ImageView rightImage = (ImageView) layout.findViewById(R.id.evolving_pet_b2_image);
        TextView rightName = (TextView) layout.findViewById(R.id.evolving_pet_b2_name);
        LinearLayout rightTypes = (LinearLayout) layout.findViewById(R.id.evolving_pet_b2_type_m_layout);
        TextView rightLevel = (TextView) layout.findViewById(R.id.evolving_pet_b2_level);
        ImageView rightStatus = (ImageView) layout.findViewById(R.id.evolving_pet_b2_status_badge);
        TextView rightStatusText = (TextView) layout.findViewById(R.id.evolving_pet_b2_type_text);
        ImageView rightStatusIcon = (ImageView) layout.findViewById(R.id.evolving_pet_b2_type_icon);
        // The image keeps the layout default when no drawable is found for the pet's image name.
        BitmapDrawable drawable = ImageLoader.getBitmapDrawableSized(pet.getImageName(), AppUtils.dpToPx(60), Color.WHITE);
        if (drawable != null) {
            leftImage.setImageDrawable(drawable);
        }
        String name = pet.displayName();
        int status = pet.getTier();
        leftName.setText(name);
        leftLevel.setText(AppUtils.getString(R.string.pet_list_level, pet.getLevel()));
        // Gender 0 shows the men icon and gender 1 the women icon. Any higher value leaves the
        // badge as the layout set it.
        if (pet.getGender() <= 1) {
            leftStatus.setImageResource(pet.getGender() == 0 ? R.drawable.ic_men : R.drawable.ic_women);
            leftStatus.setVisibility(ViewGroup.VISIBLE);
        }
        String[] affinities = pet.getTypeNames();
        // A null affinity array adds no chips.
        for (int i = 0; affinities != null && i < affinities.length; ++i) {
            String[] parts = SpeciesData.getNameParts(affinities[i]);
            // getNameParts must give the label at index 1 and a color string at index 2. Entries
            // without a label are skipped.
            if (parts == null || parts[1] == null) {
                continue;
            }
            TextView typeView = new TextView(MainActivity.instance);
            typeView.setBackgroundResource(R.drawable.white_border);
            // Gravity 17 is CENTER.
            typeView.setGravity(17);
            typeView.setPadding(AppUtils.dpToPx(5), 0, AppUtils.dpToPx(5), 0);
            typeView.setTextColor(Color.WHITE);
            typeView.setTextSize(10.0f);
            typeView.setText(parts[1]);
            ((GradientDrawable) typeView.getBackground().mutate()).setColor(Color.parseColor(parts[2]));
            // -2 is WRAP_CONTENT. Every chip after array index 0 gets a 2dp left margin as a gap.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) {
                params.setMargins(AppUtils.dpToPx(2), 0, 0, 0);
            }
            leftTypes.addView(typeView, params);
        }
        leftStatusText.setText(AppUtils.getStatusLabel(status));
        // A null icon resource hides the icon instead of leaving an older image in place.
        Integer leftIconRes = AppUtils.getIconResource(status);
        leftStatusIcon.setVisibility(leftIconRes != null ? ViewGroup.VISIBLE : ViewGroup.GONE);
        if (leftIconRes != null) {
            leftStatusIcon.setImageResource(leftIconRes.intValue());
        }
        // The target's real image is shown only when the first dex flag for its species is set;
        // otherwise the unknown icon is shown.
        if (GameData.getDexFlags(info.speciesId, false)[0]) {
            BitmapDrawable rightDrawable = ImageLoader.getBitmapDrawableSized(info.getImageName(), AppUtils.dpToPx(60), Color.WHITE);
            if (rightDrawable != null) {
                rightImage.setImageDrawable(rightDrawable);
            }
        } else {
            rightImage.setImageResource(R.drawable.ic_unknown);
        }
        String rightNameValue = info.getName();
        int rightStatusValue = info.getStatus();
        rightName.setText(rightNameValue);
        // The right half shows the same level and gender badge as the current pet. Only the name,
        // types, image and status come from info.
        rightLevel.setText(AppUtils.getString(R.string.pet_list_level, pet.getLevel()));
        if (pet.getGender() <= 1) {
            rightStatus.setImageResource(pet.getGender() == 0 ? R.drawable.ic_men : R.drawable.ic_women);
            rightStatus.setVisibility(ViewGroup.VISIBLE);
        }
        String[] rightAffinities = info.getAffinities();
        // Unlike the left half, this loop has no null guard on the array, so getAffinities must
        // return a non-null array.
        for (int i = 0; i < rightAffinities.length; ++i) {
            String[] parts = SpeciesData.getNameParts(rightAffinities[i]);
            if (parts == null || parts[1] == null) {
                continue;
            }
            TextView typeView = new TextView(MainActivity.instance);
            typeView.setBackgroundResource(R.drawable.white_border);
            typeView.setGravity(17);
            typeView.setPadding(AppUtils.dpToPx(5), 0, AppUtils.dpToPx(5), 0);
            typeView.setTextColor(Color.WHITE);
            typeView.setTextSize(10.0f);
            typeView.setText(parts[1]);
            ((GradientDrawable) typeView.getBackground().mutate()).setColor(Color.parseColor(parts[2]));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            if (i > 0) {
                params.setMargins(AppUtils.dpToPx(2), 0, 0, 0);
            }
            rightTypes.addView(typeView, params);
        }
        rightStatusText.setText(AppUtils.getStatusLabel(rightStatusValue));
        Integer rightIconRes = AppUtils.getIconResource(rightStatusValue);
        rightStatusIcon.setVisibility(rightIconRes != null ? ViewGroup.VISIBLE : ViewGroup.GONE);
        if (rightIconRes != null) {
            rightStatusIcon.setImageResource(rightIconRes.intValue());
        }
        return layout;
    }

    /**
     * Runs the evolution in GameData and re-reads the pet before repainting, so the card shows the
     * stored result of the evolution.
     */
    private void applyItem(EvolutionInfo info, final Callback callback) {
        GameData.evolve(pet, info);
        refreshPet();
        bindViews();
        if (callback != null) {
            callback.call();
        }
    }

    /**
     * Uses one elixir and then restores the pet's PP before repainting.
     */
    private void restoreHealth(Callback callback) {
        GameData.useElixir();
        GameData.restorePp(pet);
        bindViews();
        if (callback != null) {
            callback.call();
        }
    }

    /**
     * Full repaint of the card. The four update calls pass false, so no public hook fires during a
     * bind.
     */
    private void bindViews() {
        updateStatus(false, false);
        updateDistance(false);
        // updateStatus and updateTimer both set the root background. Because the timer runs later
        // in this pass, its background wins when both states change at once.
        updateTimer(System.currentTimeMillis(), false);
        updateEnergy(false);
        if (!pet.isEgg()) {
            // Level 100 and above switches to the large HP drawable. The bar then shows experience
            // out of the pet's maximum.
            healthBar.setProgressDrawable(activity.getResources().getDrawable(pet.getLevel() < 100 ? R.drawable.pb_hp_medium : R.drawable.pb_hp_large));
            healthBar.setMax(pet.getMaxExp());
            healthBar.setProgress(pet.getExp());
        }
        // The same 60dp image sets the button's pressed color and is drawn in petImage. A null
        // drawable falls back to the plain circular button and clears the image.
        Drawable drawable = ImageLoader.getBitmapDrawableSized(pet.getImageName(), AppUtils.dpToPx(60), Color.WHITE);
        if (drawable == null) {
            actionButton.setBackgroundResource(R.drawable.bkg_button_circular);
        } else {
            // tint the pressed/focused button state with the pet's image color
            int color = AppUtils.averageColor(AppUtils.drawableToBitmap(drawable), 0.8f);
            // mutate keeps the color change off the shared focused drawable, so other cards are
            // not recolored.
            GradientDrawable focused = (GradientDrawable) activity.getResources().getDrawable(R.drawable.bkg_button_circular_focused).mutate();
            focused.setColor(color);
            StateListDrawable state = new StateListDrawable();
            // A StateListDrawable uses the first state set that matches. Pressed and focused are
            // therefore listed before plain enabled, and the empty set comes last as the catch-all
            // for the disabled button.
            state.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_pressed}, focused);
            state.addState(new int[] {android.R.attr.state_enabled, android.R.attr.state_focused}, focused);
            state.addState(new int[] {android.R.attr.state_enabled}, activity.getResources().getDrawable(R.drawable.bkg_button_circular_up));
            state.addState(new int[0], activity.getResources().getDrawable(R.drawable.bkg_button_circular_disabled));
            actionButton.setBackgroundDrawable(state);
            // Bounds of 60 by 48 dp are set on the drawable before it is handed to petImage.
            drawable.setBounds(new Rect(0, 0, AppUtils.dpToPx(60), AppUtils.dpToPx(48)));
        }
        petImage.setImageDrawable(drawable);
        // The evolve icon appears only for a hatched pet whose canEvolve is true.
        evolveIcon.setVisibility(!pet.isEgg() && pet.canEvolve() ? ViewGroup.VISIBLE : ViewGroup.GONE);
        if (pet.getItem() != null) {
            Drawable itemDrawable = ItemCatalog.getDrawable(pet.getItem(), true);
            itemIcon.setImageDrawable(itemDrawable);
            // The item icon's background is mutated and tinted with the item image's average
            // color, so only this card's badge changes.
            Drawable bg = itemIcon.getBackground().mutate();
            ((GradientDrawable) bg).setColor(AppUtils.averageColor(AppUtils.drawableToBitmap(itemDrawable), 0.5f));
            itemIcon.setBackgroundDrawable(bg);
            itemIcon.setVisibility(ViewGroup.VISIBLE);
        } else {
            itemIcon.setVisibility(ViewGroup.GONE);
        }
        // Both label areas are hidden first, and then exactly one of them is shown: the egg label
        // for eggs, the details block otherwise.
        eggLabel.setVisibility(ViewGroup.INVISIBLE);
        detailsLayout.setVisibility(ViewGroup.INVISIBLE);
        if (pet.isEgg()) {
            eggLabel.setText(pet.displayName());
            eggLabel.setVisibility(ViewGroup.VISIBLE);
        } else {
            nameText.setText(pet.displayName());
            levelText.setText(AppUtils.getString(R.string.pet_list_level, pet.getLevel()));
            // The extra line appears only when getLevelX is positive. Nothing in this method hides
            // it again.
            if (pet.getLevelX() > 0) {
                extraText.setText(AppUtils.getString(R.string.pet_list_capture_rate, pet.getLevelX()));
                extraText.setVisibility(ViewGroup.VISIBLE);
            }
            if (pet.getGender() <= 1) {
                typeIcon.setImageResource(pet.getGender() == 0 ? R.drawable.ic_men : R.drawable.ic_women);
                typeIcon.setVisibility(ViewGroup.VISIBLE);
            } else {
                typeIcon.setVisibility(ViewGroup.GONE);
            }
            detailsLayout.setVisibility(ViewGroup.VISIBLE);
        }
        // The badge starts hidden and is shown by the first matching case: available, then
        // pending, then possible.
        statusBadge.setVisibility(ViewGroup.GONE);
        EvolutionInfo info = pet.getShelter();
        if (info != null) {
            if (info.isAvailable()) {
                statusBadge.setImageResource(R.drawable.ic_pet_evolving);
                statusBadge.setVisibility(ViewGroup.VISIBLE);
            } else if (info.isPending()) {
                // A pending evolution shows the bonus icon when inBag is set and the queue icon
                // otherwise.
                statusBadge.setImageResource(info.inBag ? R.drawable.ic_pet_bonus : R.drawable.ic_pet_queue);
                statusBadge.setVisibility(ViewGroup.VISIBLE);
            } else if (info.isPossible()) {
                // A possible evolution shows the trade icon when holdingExact is set. Otherwise it
                // picks bonus or queue the same way as the pending case.
                statusBadge.setImageResource(info.holdingExact ? R.drawable.ic_pet_trade : info.inBag ? R.drawable.ic_pet_bonus : R.drawable.ic_pet_queue);
                statusBadge.setVisibility(ViewGroup.VISIBLE);
            }
        }
    }

    /**
     * Wording depends on the pet: eggs use the abandon keyword and mention a nickname when there
     * is one, while hatched pets use the release keyword with name and level.
     */
    public void confirmRelease(final Callback callback) {
        boolean egg = pet.isEgg();
        String message;
        if (egg) {
            message = "Do you really want to " + AppUtils.toLowerLocale(SpeciesData.abandonKeyword) + " "
                    + (pet.getNickname() != null ? "the " + AppUtils.toLowerLocale(SpeciesData.eggKeyword)
                            + " nicknamed " + pet.getNickname() : "this " + AppUtils.toLowerLocale(SpeciesData.eggKeyword))
                    + "? Seriously?";
        } else {
            message = "Do you really want to " + AppUtils.toLowerLocale(SpeciesData.releaseKeyword) + " "
                    + pet.displayName() + ", " + AppUtils.getString(R.string.pet_list_level, pet.getLevel()) + "?";
        }
        // The positive button uses the danger style and is labeled with the same keyword as the
        // question. "Keep" dismisses the dialog.
        new DialogHelper.DialogBuilder(message, egg ? SpeciesData.abandonKeyword : SpeciesData.releaseKeyword, "Keep")
                .setPositiveStyleDanger()
                .setPositiveAction(new Callback() {
                    public void call() {
                        // onDone and the caller's callback run only when GameData reports that the
                        // release succeeded.
                        if (GameData.releasePet(pet, true)) {
                            onDone.call();
                            if (callback != null) {
                                callback.call();
                            }
                        }
                    }
                })
                .show2();
    }

    /**
     * Reads the first two slots of getTms, so the array needs at least two entries. A null slot
     * gives a null label and a null callback.
     */
    public void chooseForget(final Callback callback) {
        String[] moves = pet.getTms();
        final String[] labels = new String[2];
        Callback local;
        Callback[] callbacks = new Callback[2];
        for (int i = 0; i < 2; ++i) {
            final String move = i == 0 ? moves[0] : moves[1];
            // The label uses part 0 of the move's name parts followed by the TM keyword.
            labels[i] = move == null ? null : "Forget " + SpeciesData.getNameParts(move)[0] + " " + SpeciesData.tmKeyword;
            local = labels[i] == null ? null : new Callback() {
                public void call() {
                    String message = "Do you really want " + pet.displayName()
                            + " to forget the " + SpeciesData.getNameParts(move)[0] + " " + SpeciesData.tmKeyword
                            + "?\nYou won't get the " + SpeciesData.tmKeyword + " item back!";
                    // Forgetting needs a second confirmation with the danger style. Only its
                    // positive action changes GameData, re-reads the pet and repaints.
                    new DialogHelper.DialogBuilder(message, "Yes, proceed!", "Don't...")
                            .setPositiveStyleDanger()
                            .setPositiveAction(new Callback() {
                                public void call() {
                                    GameData.forgetMove(pet, move);
                                    refreshPet();
                                    bindViews();
                                    if (callback != null) {
                                        callback.call();
                                    }
                                }
                            })
                            .show2();
                }
            };
            callbacks[i] = local;
        }
        // only the existing entries are offered
        int count = labels[0] == null || labels[1] == null ? 1 : 2;
        // The list is compacted so the dialog only sees filled slots. Example: moves {null, "X"}
        // gives count 1, and index 0 takes labels[1] because labels[0] is null. With both slots
        // filled, the order stays 0 then 1.
        String[] dialogLabels = new String[count];
        Callback[] dialogCallbacks = new Callback[count];
        for (int i = 0; i < count; ++i) {
            dialogLabels[i] = (i == 1 || labels[0] == null) ? labels[1] : labels[0];
            dialogCallbacks[i] = (i == 1 || callbacks[0] == null) ? callbacks[1] : callbacks[0];
        }
        DialogHelper.showItemsDialog("Choose what to forget", dialogLabels, dialogCallbacks, null);
    }

    /**
     * The move argument is only checked through getLearnError. The dialog text names the held
     * item, and GameData.learnMove receives only the pet.
     */
    public void learnMove(final String move, final Callback callback) {
        final String error = pet.getLearnError(move);
        // A non-null error is shown in a message dialog and nothing is learned.
        if (error != null) {
            DialogHelper.showMessageDialog(error, "Ok", null);
        } else {
            new DialogHelper.DialogBuilder("Do you really want " + pet.displayName() + " to learn a " + pet.getItem() + "?",
                    "Learn " + pet.getItem() + "!", "Don't...")
                    .setPositiveStyleDefault()
                    .setPositiveAction(new Callback() {
                        public void call() {
                            GameData.learnMove(pet);
                            refreshPet();
                            bindViews();
                            if (callback != null) {
                                callback.call();
                            }
                        }
                    })
                    .show2();
        }
    }

    /**
     * Shows the whole seconds left until the pet's ready time. Example: a ready time 2400 ms ahead
     * rounds to 2 and shows "2s", while 400 ms ahead rounds to 0 and hides the timer.
     */
    public void updateTimer(long now, boolean triggerCallback) {
        // A null ready time counts as 0 seconds left. A ready time in the past gives a negative
        // count, which is also treated as done.
        int remaining = pet.getReady() == null ? 0 : Math.round((pet.getReady() - now) / 1000.0f);
        if (remaining > 0) {
            timerText.setText(remaining + "s");
            if (!timerShown) {
                // While the timer is shown, the card uses the status background; when it ends,
                // bkg_box1 is restored.
                root.setBackgroundResource(R.drawable.bkg_status);
                timerText.setVisibility(ViewGroup.VISIBLE);
                timerShown = true;
            }
        } else if (timerShown) {
            timerText.setVisibility(ViewGroup.GONE);
            root.setBackgroundResource(R.drawable.bkg_box1);
            timerShown = false;
        }
        // The hook fires on every call with triggerCallback set, not only when the timer ends.
        if (triggerCallback && onTimeout != null) {
            onTimeout.call();
        }
    }

    /**
     * Handles egg-specific display: the egg progress drawable, distance progress, the trainable
     * flag and the highlight once the distance is met. checkBox allows a re-read of the pet first.
     */
    public void updateStatus(boolean checkBox, boolean triggerCallback) {
        boolean egg = pet.isEgg();
        if (egg) {
            // Switching back to an HP drawable picks medium or large by level, the same way
            // bindViews does.
            if (!progressTinted) {
                healthBar.setProgressDrawable(activity.getResources().getDrawable(R.drawable.pb_egg));
                progressTinted = true;
            }
        } else if (progressTinted) {
            healthBar.setProgressDrawable(activity.getResources().getDrawable(pet.getLevel() < 100 ? R.drawable.pb_hp_medium : R.drawable.pb_hp_large));
            progressTinted = false;
        }
        // The re-read happens only for eggs in box 0 that still need distance, so the progress
        // below uses the stored distance.
        if (checkBox && egg && !pet.hasEnoughDistance() && pet.getBoxNumber() == 0) {
            refreshPet();
        }
        if (egg) {
            int steps = pet.getDistanceRequirement();
            // Progress is capped at the requirement. Example: a requirement of 5000 and a distance
            // of 6200 set max 5000 and progress 5000.
            int current = Math.min(pet.getDistance(), steps);
            healthBar.setMax(steps);
            healthBar.setProgress(current);
        }
        // Recomputed on every call, so an egg that reaches its distance or leaves box 0 stops
        // counting as busy.
        trainable = egg && !pet.hasEnoughDistance() && pet.getBoxNumber() == 0;
        // An egg that has enough distance gets the highlighted background. Any other case restores
        // bkg_box1, but only if the highlight was on.
        if (egg && pet.hasEnoughDistance()) {
            if (!highlighted) {
                root.setBackgroundResource(R.drawable.bkg_highlighted);
                highlighted = true;
            }
        } else if (highlighted) {
            root.setBackgroundResource(R.drawable.bkg_box1);
            highlighted = false;
        }
        if (triggerCallback && onStatusChanged != null) {
            onStatusChanged.call();
        }
    }

    /**
     * While the pet is on a mission, shows a rough distance between the mission position and
     * GridMath.currentPoint. The card and its button are disabled during that time.
     */
    public void updateDistance(boolean triggerCallback) {
        BaitManager.MissionSlot mission = pet.isOnMission() ? pet.getSpeciesInfo() : null;
        if (mission != null) {
            String distance;
            GeoLocation position = GridMath.currentPoint;
            // Without a current position, the text is the fixed "Somewhere...".
            if (position == null) {
                distance = "Somewhere...";
            } else {
                long meters = mission.position.distanceTo(position);
                // Option index 0 uses metric wording. Any other index converts to yards and miles.
                int system = GameData.getOptionIndex(OptionsActivity.measureSystemKey);
                String appendix = "";
                if (system == 0) {
                    // Above 1000 m the text is a lower bound in km; otherwise it is one of three
                    // near phrases. Example: 23456 m falls in the 50000 band, giving (23455 /
                    // 10000) * 10 = 20, so the text is "Over 20km away...".
                    if (meters > 1000L) {
                        // large values are scaled down with a "k" prefix per step
                        while (meters > 1000000L) {
                            // Each division by 1000 adds one "k" ahead of a single space. Example:
                            // 2,500,000 m becomes 2500 with appendix "k ", and 2500 falls in the
                            // first band, giving "Over 1k km away...".
                            meters /= 1000L;
                            if (appendix.isEmpty()) {
                                appendix = " ";
                            }
                            appendix = "k" + appendix;
                        }
                        if (meters <= 5000L) {
                            distance = "Over 1" + appendix + "km away...";
                        } else if (meters <= 10000L) {
                            distance = "Over 5" + appendix + "km away...";
                        } else if (meters <= 50000L) {
                            // Subtracting 1 before the integer division keeps an exact boundary in
                            // the lower step. Example: 20000 m gives 19999 / 10000 * 10 = 10, so
                            // "Over 10km".
                            distance = "Over " + ((meters - 1L) / 10000L * 10L) + appendix + "km away...";
                        } else if (meters <= 500000L) {
                            distance = "Over " + ((meters - 1L) / 50000L * 50L) + appendix + "km away...";
                        } else {
                            distance = "Over " + ((meters - 1L) / 100000L * 100L) + appendix + "km away...";
                        }
                    } else if (meters > 100L) {
                        // From 101 to 500 m the text reads "fairly near", from 501 to 1000 m "not
                        // too far", and 100 m or less "very near".
                        if (meters <= 500L) {
                            distance = "Seems fairly near...";
                        } else {
                            distance = "Shouldn't be too far...";
                        }
                    } else {
                        distance = "Seems very near...";
                    }
                } else {
                    long yards = AppUtils.metersToYards(meters);
                    if (yards > 1760L) {
                        // Yards are converted to whole miles by truncation. Example: 10000 yd is
                        // 5.68 mi, truncated to 5, which falls in the first band and reads "Over
                        // 1mi away...".
                        long miles = (long) ((float) yards / 1760.0f);
                        while (miles > 1000L) {
                            miles /= 1000L;
                            if (appendix.isEmpty()) {
                                appendix = " ";
                            }
                            appendix = "k" + appendix;
                        }
                        if (miles <= 5L) {
                            distance = "Over 1" + appendix + "mi away...";
                        } else if (miles <= 10L) {
                            distance = "Over 5" + appendix + "mi away...";
                        } else if (miles <= 50L) {
                            // Miles use the same banding as kilometres. Example: 37 mi gives (36 /
                            // 10) * 10 = 30, so "Over 30mi away...".
                            distance = "Over " + ((miles - 1L) / 10L * 10L) + appendix + "mi away...";
                        } else if (miles <= 500L) {
                            distance = "Over " + ((miles - 1L) / 50L * 50L) + appendix + "mi away...";
                        } else {
                            distance = "Over " + ((miles - 1L) / 100L * 100L) + appendix + "mi away...";
                        }
                    } else if (yards > 176L) {
                        if (yards <= 880L) {
                            distance = "Seems fairly near...";
                        } else {
                            distance = "Shouldn't be too far...";
                        }
                    } else {
                        distance = "Seems very near...";
                    }
                }
            }
            distanceText.setText(distance);
            // The distance text is set on every call, but visibility and the disabled state change
            // only when the mission state first appears.
            if (!distanceShown) {
                distanceText.setVisibility(ViewGroup.VISIBLE);
                root.setEnabled(false);
                actionButton.setEnabled(false);
                distanceShown = true;
            }
        } else if (distanceShown) {
            distanceText.setVisibility(ViewGroup.GONE);
            root.setEnabled(true);
            actionButton.setEnabled(true);
            distanceShown = false;
            // When a mission ends, the pet is re-read and the timer redrawn, so a ready time set
            // by the mission shows at once.
            refreshPet();
            updateTimer(System.currentTimeMillis(), false);
        }
        if (triggerCallback && onDistanceChanged != null) {
            onDistanceChanged.call();
        }
    }

    /**
     * The bar appears only while getCurrentPp is positive, and it shows max minus that value. A
     * value of 0 hides the bar, and restoreWithItem treats 0 as full.
     */
    public void updateEnergy(boolean triggerCallback) {
        int energy = pet.getCurrentPp();
        if (energy > 0) {
            int max = pet.getMaxPp();
            energyBar.setMax(max);
            // Example: a max of 20 and a current value of 5 give progress 15 out of 20.
            energyBar.setProgress(max - energy);
            if (!energyShown) {
                energyBar.setVisibility(ViewGroup.VISIBLE);
                energyShown = true;
            }
        } else if (energyShown) {
            energyBar.setVisibility(ViewGroup.GONE);
            energyShown = false;
        }
        // Like the other hooks, this fires on every call with triggerCallback set, regardless of
        // the energy value.
        if (triggerCallback && onEnergyFull != null) {
            onEnergyFull.call();
        }
    }

    public Pet getPet() {
        return pet;
    }

    /**
     * A card is busy while any of the timer, energy bar, trainable egg state or mission distance
     * is active.
     */
    public boolean isBusy() {
        return timerShown || energyShown || trainable || distanceShown;
    }

    public boolean isTimerShown() {
        return timerShown;
    }

    public boolean isTrainable() {
        return trainable;
    }

    public boolean isDistanceShown() {
        return distanceShown;
    }

    public boolean isEnergyShown() {
        return energyShown;
    }

    /**
     * onOpen must be non-null; a plain click runs it, and the action button always opens the
     * status screen.
     */
    public void setClickActions(final Callback onOpen, final int cardType) {
        root.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOpen.call();
            }
        });
        actionButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openStatus();
            }
        });
        root.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Long press opens the status screen directly for card types 1 and 3, and the
                // action menu for every other type.
                if (cardType != 1 && cardType != 3) {
                    showMenu();
                } else {
                    openStatus();
                }
                return true;
            }
        });
    }

    /**
     * Builds parallel label and callback arrays sized exactly to the entries added below, so the
     * count and the add order must change together.
     */
    public void showMenu() {
        boolean egg = pet.isEgg();
        boolean showHatch = egg && pet.hasEnoughDistance();
        EvolutionInfo evolution = pet.getShelter();
        boolean showEvolve = evolution != null && evolution.isAvailable();
        String title = pet.displayName();
        if (!egg) {
            title = title + " " + AppUtils.getString(R.string.pet_list_level, pet.getLevel());
        }
        final String tm = SpeciesData.getTmName(pet.getItem());
        boolean showLearn = !egg && tm != null;
        String[] moves = pet.getTms();
        boolean showForget = moves[0] != null || moves[1] != null;
        // The base count covers the fixed entries. An egg gets 3 (Status, Nickname, release); a
        // hatched pet gets 4 (with Assign Item), or 5 when it also holds an item (Remove Item).
        int count = 4;
        if (!egg) {
            count = pet.getItem() != null ? 5 : 4;
        }
        count = egg ? 3 : count;
        if (showHatch) {
            ++count;
        }
        if (showEvolve) {
            ++count;
        }
        if (showLearn) {
            ++count;
        }
        if (showForget) {
            ++count;
        }
        // A gift entry for the pet's uid adds one more item at the end of the menu.
        final String[] gift = GiftCodeLookup.findGiftEntry(pet.getUid());
        if (gift != null) {
            ++count;
        }
        String[] labels = new String[count];
        Callback[] callbacks = new Callback[count];
        int index = 0;
        labels[index] = "Status";
        callbacks[index] = new Callback() {
            public void call() {
                openStatus();
            }
        };
        ++index;
        labels[index] = pet.getNickname() == null ? "Give Nickname" : "Change Nickname";
        callbacks[index] = new Callback() {
            public void call() {
                promptNickname(null);
            }
        };
        ++index;
        if (!egg) {
            labels[index] = "Assign Item";
            callbacks[index] = new Callback() {
                public void call() {
                    assignItem(false, null);
                }
            };
            ++index;
            if (pet.getItem() != null) {
                labels[index] = "Remove Item";
                callbacks[index] = new Callback() {
                    public void call() {
                        removeItem();
                    }
                };
                ++index;
            }
        }
        // The hatch entry calls releasePet, which shows the hatch confirmation.
        if (showHatch) {
            labels[index] = SpeciesData.hatchKeyword;
            callbacks[index] = new Callback() {
                public void call() {
                    releasePet(null);
                }
            };
            ++index;
        }
        // The evolve entry calls tradeItem, which builds the comparison view and the evolve
        // confirmation.
        if (showEvolve) {
            labels[index] = SpeciesData.evolveKeyword;
            callbacks[index] = new Callback() {
                public void call() {
                    tradeItem(null);
                }
            };
            ++index;
        }
        if (showLearn) {
            labels[index] = "Learn " + pet.getItem();
            callbacks[index] = new Callback() {
                public void call() {
                    learnMove(tm, null);
                }
            };
            ++index;
        }
        if (showForget) {
            labels[index] = "Forget " + SpeciesData.tmKeyword;
            callbacks[index] = new Callback() {
                public void call() {
                    chooseForget(null);
                }
            };
            ++index;
        }
        // The release or abandon entry is always present, just before the optional gift entry.
        labels[index] = egg ? SpeciesData.abandonKeyword : SpeciesData.releaseKeyword;
        callbacks[index] = new Callback() {
            public void call() {
                confirmRelease(null);
            }
        };
        ++index;
        if (gift != null) {
            // The gift entry is read as item name, amount and code. The amount is parsed with
            // Integer.parseInt, so a non-numeric value throws NumberFormatException when the menu
            // is built.
            final String itemName = gift[0];
            final int amount = Integer.parseInt(gift[1]);
            final String code = gift[2];
            labels[index] = "Get Gift: " + itemName + " x" + amount;
            callbacks[index] = new Callback() {
                public void call() {
                    // Claiming a gift adds the items, marks the code as claimed and shows a toast.
                    // The card is not repainted.
                    GameData.addItem(itemName, amount);
                    GameData.markGiftClaimed(code);
                    DialogHelper.showToast("Received gift: " + itemName + " x" + amount);
                }
            };
        }
        DialogHelper.showItemsDialog(title, labels, callbacks, null);
    }

    /**
     * Passes both the pet and this card to StatusActivity before navigating, so the status screen
     * can act through this card.
     */
    public void openStatus() {
        StatusActivity.setCreature(pet, this);
        ScreenNavigator.showStatus();
    }

    /**
     * Returns without any message when no evolution is available. The confirmation embeds
     * createDetailView, and its positive action runs applyItem.
     */
    public void tradeItem(final Callback callback) {
        EvolutionInfo evolution = pet.getShelter();
        if (evolution == null || !evolution.isAvailable()) {
            return;
        }
        String message = SpeciesData.evolveKeyword + " " + pet.displayName() + " into " + evolution.getName() + "?";
        final LinearLayout detailView = createDetailView(pet, evolution);
        String positive = SpeciesData.evolveKeyword + "!";
        // A positive coin cost adds a REQUIRED line to the message and puts the cost in the
        // positive button label.
        if (evolution.coinCost > 0) {
            message = message + "\n\nREQUIRED: " + evolution.coinCost + " COINS";
            positive = SpeciesData.evolveKeyword + " with " + evolution.coinCost + " coins!";
        }
        new DialogHelper.DialogBuilder(message, positive, "Don't...")
                .setCustomView(detailView)
                .setPositiveAction(new Callback() {
                    public void call() {
                        applyItem(evolution, callback);
                    }
                })
                .show2();
    }

    /**
     * Despite its name, this confirms hatching the egg. On yes, it passes the loaded region's
     * cache key and point count to hatchEgg, or null and -1 when no region is loaded.
     */
    public void releasePet(final Callback callback) {
        String message = SpeciesData.hatchKeyword + " this " + AppUtils.toLowerLocale(SpeciesData.eggKeyword) + "?";
        new DialogHelper.DialogBuilder(message, SpeciesData.hatchKeyword + "!", "Don't...")
                .setPositiveStyleDefault()
                .setPositiveAction(new Callback() {
                    public void call() {
                        String regionName = null;
                        int cluster = -1;
                        if (BaitManager.regionLoaded) {
                            regionName = BaitManager.region.getCacheKey();
                            cluster = BaitManager.region.getPointCount();
                        }
                        GameData.hatchEgg(pet, regionName, cluster);
                        refreshPet();
                        bindViews();
                        if (callback != null) {
                            callback.call();
                        }
                    }
                })
                .show2();
    }

    /**
     * Opens the item picker without a remove entry when allowRemove is false.
     */
    public void assignItem(boolean allowRemove, Callback callback) {
        showItemPicker(allowRemove, callback);
    }

    /**
     * Repaints right after GameData clears the item, so the item icon is hidden.
     */
    public void removeItem() {
        GameData.removeItem(pet);
        bindViews();
    }

    /**
     * Eggs, a missing player name and a pet without a trainer name all skip the trainer check.
     */
    public void promptNickname(final Callback callback) {
        String trainerName = GameData.getPlayerName();
        // only the original trainer may rename a hatched pet
        if (pet.isEgg() || trainerName == null || pet.getTrainerName() == null || pet.getTrainerName().equalsIgnoreCase(trainerName)) {
            // The input starts with the current nickname, or empty when there is none.
            DialogHelper.showLimitedInputDialog("Choose a nickname for " + pet.displayName(),
                    pet.getNickname() == null ? "" : pet.getNickname(), "Give this nickname",
                    new StringCallback() {
                        public void accept(String text) {
                            // Null or empty input is stored as null, which clears the nickname and
                            // brings back the "Give Nickname" label in the menu.
                            GameData.setNickname(text == null || text.isEmpty() ? null : text, pet);
                            bindViews();
                            if (callback != null) {
                                callback.call();
                            }
                        }
                    });
        } else {
            DialogHelper.showMessageDialog("Only the original trainer can give or change a nickname!", "Ok", null);
        }
    }

    public void restoreWithItem(final Callback callback) {
        // A current PP of 0 counts as full, so nothing is offered.
        if (pet.getCurrentPp() == 0) {
            DialogHelper.showMessageDialog(SpeciesData.ppKeyword + "s are full, no need to restore them.", "Ok", null);
        } else {
            int pp = GameData.getElixirCount();
            // With no elixirs left, only a message is shown. Otherwise the confirmation shows the
            // count owned, and its positive action goes through restoreHealth.
            if (pp == 0) {
                DialogHelper.showMessageDialog(SpeciesData.ppKeyword + " could be restored, but you have no more " + SpeciesData.ppElixirKeyword + "s.\nPurchase them in the shop!", "Ok", null);
            } else {
                new DialogHelper.DialogBuilder("Do you want to use a " + SpeciesData.ppElixirKeyword + " to restore all the " + SpeciesData.ppKeyword + "s?\n(" + SpeciesData.ppElixirKeyword + "s owned: " + pp + ")", "Restore " + SpeciesData.ppKeyword + "s", "No")
                        .setPositiveStyleDefault()
                        .setPositiveAction(new Callback() {
                            public void call() {
                                restoreHealth(callback);
                            }
                        })
                        .show2();
            }
        }
    }

    /**
     * Saves the pet's current object to GameData and repaints; it does not re-read the pet first.
     */
    public void evolvePet() {
        GameData.updatePet(pet);
        bindViews();
    }
}
