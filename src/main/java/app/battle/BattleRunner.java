/*
 * Holds the state and helpers that every battle mode shares, while each subclass supplies advance
 * to run its own turn order. A subclass calls newStats when a fight starts, fills the returned
 * stats through the fight code, and calls finish once no fight is left. finish then hands every
 * stats object to onFinished, in the order the fights began. setSlot and dimSlot keep the two rows
 * of slot icons in step with the battle. They post only the view changes to the UI thread. The
 * constructor fills the slot rows straight away, before any fight is started.
 */
package app.battle;

import app.cards.AppUtils;
import app.cards.ArrayCallback;
import app.cards.Creature;
import app.cards.FightHelper;
import app.cards.IntCallback;
import app.cards.Pet;
import app.core.ImageLoader;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The turn loop shared by every battle mode: the player's team (left) against the opponents
 * (right), one fight row per turn, a FightStats per fight, and the result handed on at the end.
 */
public abstract class BattleRunner {
    protected final Pet[] team;
    protected final Creature[] opponents;
    protected final FragmentActivity activity;
    protected final LinearLayout container;
    protected final HorizontalScrollView scroll;
    protected final ImageView[][] slotImages;
    protected final boolean exhibit;
    protected final boolean bait;
    protected final String baitId;
    protected final int itemChance;
    protected final ArrayCallback onFinished;
    /**
     * One entry per started fight, in start order, and never cleared, so a runner reports one
     * whole battle.
     */
    protected final List<FightHelper.FightStats> results = new ArrayList<>();
    /**
     * Null unless set; each subclass decides whether and when to ask it for a slot.
     */
    protected IntCallback slotListener;

    protected BattleRunner(Pet[] team, Creature[] opponents, FragmentActivity activity, LinearLayout container, HorizontalScrollView scroll, ImageView[][] slotImages, boolean exhibit, boolean bait, String baitId, int itemChance, ArrayCallback onFinished) {
        this.team = team;
        this.opponents = opponents;
        this.activity = activity;
        this.container = container;
        this.scroll = scroll;
        this.slotImages = slotImages;
        this.exhibit = exhibit;
        this.bait = bait;
        this.baitId = baitId;
        this.itemChance = itemChance;
        this.onFinished = onFinished;
        // This runs before a subclass constructor body, so showSlots may only use the fields set
        // above.
        showSlots();
    }

    /**
     * Called with the index of the next opponent slot before that slot is fought.
     */
    public void setSlotListener(IntCallback listener) {
        this.slotListener = listener;
    }

    public abstract void advance();

    protected FightHelper.FightStats newStats() {
        FightHelper.FightStats stats = new FightHelper.FightStats();
        // The stats are added before the caller's fight fills them, so finish reports the very
        // object that fight wrote to.
        results.add(stats);
        return stats;
    }

    protected void finish() {
        if (onFinished != null) {
            // With no onFinished the results are kept but never handed on; toArray with an empty
            // array returns a new array sized to the list.
            onFinished.accept(results.toArray(new FightHelper.FightStats[0]));
        }
    }

    /**
     * Shows both sides in the slot rows; a side's slots past its team stay empty.
     */
    protected void showSlots() {
        // A null slotImages means the screen has no slot rows; every slot helper returns early on
        // it.
        if (slotImages == null) {
            return;
        }
        // Side 0 is the player's team and side 1 the opponents, matching the first index of
        // slotImages.
        for (int side = 0; side < 2; side++) {
            Creature[] members = side == 0 ? team : opponents;
            for (int i = 0; i < slotImages[side].length; i++) {
                // For example, 3 members and 5 slot views give slots 3 and 4 a null member, which
                // hides them.
                setSlot(side, i, i < members.length ? members[i] : null);
            }
        }
    }

    protected void setSlot(int side, int index, Creature member) {
        // Skips indices past the row and slots with no view, so a side larger than its row does
        // not throw.
        if (slotImages == null || index >= slotImages[side].length || slotImages[side][index] == null) {
            return;
        }
        ImageView view = slotImages[side][index];
        int size = AppUtils.dpToPx(32);
        // The 32dp icon is decoded on the calling thread; only the view updates are posted.
        Drawable icon = member == null ? null : ImageLoader.getBitmapDrawableSized(member.getIcon(), size, -1);
        activity.runOnUiThread(() -> {
            view.setImageDrawable(icon);
            // Alpha goes back to full so a slot dimmed earlier shows plainly when it gets a new
            // member.
            view.setAlpha(1.0f);
            view.setVisibility(member == null ? View.GONE : View.VISIBLE);
        });
    }

    /**
     * Dims a beaten member's slot.
     */
    protected void dimSlot(int side, int index) {
        if (slotImages == null || index >= slotImages[side].length || slotImages[side][index] == null) {
            return;
        }
        ImageView view = slotImages[side][index];
        // 0.3 alpha marks the beaten member while keeping its icon visible.
        activity.runOnUiThread(() -> view.setAlpha(0.3f));
    }
}
