package app.battle;

import app.cards.Action;
import app.cards.ArrayCallback;
import app.cards.Creature;
import app.cards.FightHelper;
import app.cards.Pet;

import android.util.SparseIntArray;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * The manual mode: opponents come out in order and, for each, the player picks one team member
 * not used yet. Each advance is one step (a pick and its fight); onReady runs when the next step
 * may be asked for, also after the pick was cancelled.
 */
public class ManualBattle extends BattleRunner {
    protected final Action onReady;
    protected final boolean cancellable;
    protected final boolean[] usedFighters;
    protected final boolean[] usedOpponents;
    protected final SparseIntArray picks = new SparseIntArray();
    protected int round;
    protected FightHelper.FightRowHolder row;
    protected Action dismissPick;

    public ManualBattle(Pet[] team, Creature[] opponents, FragmentActivity activity, LinearLayout container, HorizontalScrollView scroll, ImageView[][] slotImages, boolean exhibit, boolean bait, String baitId, int itemChance, ArrayCallback onFinished, Action onReady, boolean cancellable) {
        super(team, opponents, activity, container, scroll, slotImages, exhibit, bait, baitId, itemChance, onFinished);
        this.onReady = onReady;
        this.cancellable = cancellable;
        this.usedFighters = new boolean[team.length];
        this.usedOpponents = new boolean[opponents.length];
    }

    protected int rounds() {
        return Math.min(team.length, opponents.length);
    }

    @Override
    public void advance() {
        if (round >= rounds()) {
            finish();
            return;
        }
        // The opponent's row stays when a pick is cancelled, so asking again shows the same one.
        if (row == null) {
            row = FightHelper.resetRow(round, exhibit, container, scroll);
            FightHelper.bindFishRow(row, opponents[round], 100, exhibit, bait);
        }
        dismissPick = FightHelper.buildPickDialog(round, team, opponents, usedFighters, usedOpponents, picks, this::fight, onReady, cancellable);
    }

    protected void fight(int fighter) {
        final int current = round;
        final FightHelper.FightStats stats = newStats();
        FightHelper.bindFighterRow(row, team[fighter], 100, exhibit);
        FightHelper.animateFight(current, row, team[fighter], opponents[current], 100, 100, false, exhibit, bait, baitId, itemChance, stats, () -> {
            usedOpponents[current] = true;
            if (stats.leftWon) {
                dimSlot(1, current);
            } else {
                dimSlot(0, fighter);
            }
            row = null;
            round = current + 1;
            if (round >= rounds()) {
                finish();
            } else if (onReady != null) {
                onReady.call();
            }
        });
    }
}
