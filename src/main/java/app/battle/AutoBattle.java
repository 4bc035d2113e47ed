package app.battle;

import app.cards.ArrayCallback;
import app.cards.Creature;
import app.cards.FightHelper;
import app.cards.Pet;

import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * The automatic mode: each team member fights the opponent in the same slot, in order, with no
 * input. A slot listener, when set, is asked to fill each later slot before it is fought.
 */
public class AutoBattle extends BattleRunner {
    private int slot;

    public AutoBattle(Pet[] team, Creature[] opponents, FragmentActivity activity, LinearLayout container, HorizontalScrollView scroll, ImageView[][] slotImages, boolean exhibit, boolean bait, String baitId, int itemChance, ArrayCallback onFinished) {
        super(team, opponents, activity, container, scroll, slotImages, exhibit, bait, baitId, itemChance, onFinished);
    }

    @Override
    public void advance() {
        if (slot >= Math.min(team.length, opponents.length)) {
            finish();
            return;
        }
        final int current = slot;
        final FightHelper.FightStats stats = newStats();
        setSlot(1, current, opponents[current]);
        FightHelper.startFight(current, container, scroll, team[current], opponents[current], exhibit, bait, baitId, itemChance, stats, () -> {
            dimSlot(stats.leftWon ? 1 : 0, current);
            slot = current + 1;
            if (slotListener != null && slot < Math.min(team.length, opponents.length)) {
                slotListener.accept(slot);
            } else {
                advance();
            }
        });
    }
}
