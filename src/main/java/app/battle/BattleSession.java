package app.battle;

import app.cards.Action;
import app.cards.ArrayCallback;
import app.cards.Creature;
import app.cards.FightHelper;
import app.cards.IntCallback;
import app.cards.Pet;

import android.util.SparseIntArray;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import java.util.Random;

/**
 * A session of fights that lasts until one side has nobody left. Every member starts at 100%;
 * the loser of a fight is out and the winner stays with the percent it kept. The opponent's next
 * member comes out first, then the player picks any member still standing. With probability
 * skill the opponent sends the member that beats most of the player's side, else the next one.
 * The last fight's stats carry the score: members left standing on each side.
 */
public class BattleSession extends BattleRunner {
    private final double skill;
    private final IntCallback onStep;
    private final Action onReady;
    private final boolean cancellable;
    private final int[] teamDamage;
    private final int[] opponentPercent;
    private final SparseIntArray picks = new SparseIntArray();
    // Seeded from the opponents, so the same line-up always plays the same way.
    private final Random random;
    private int opponent = -1;
    private int fights;
    private FightHelper.FightRowHolder row;

    public BattleSession(Pet[] team, Creature[] opponents, FragmentActivity activity, LinearLayout container, HorizontalScrollView scroll, ImageView[][] slotImages, boolean exhibit, boolean bait, String baitId, int itemChance, double skill, ArrayCallback onFinished, IntCallback onStep, Action onReady, boolean cancellable) {
        super(team, opponents, activity, container, scroll, slotImages, exhibit, bait, baitId, itemChance, onFinished);
        this.skill = skill;
        this.onStep = onStep;
        this.onReady = onReady;
        this.cancellable = cancellable;
        this.teamDamage = new int[team.length];
        this.opponentPercent = new int[opponents.length];
        long seed = 0L;
        for (int i = 0; i < opponents.length; i++) {
            this.opponentPercent[i] = 100;
            seed = seed * 31L + opponents[i].getSpeciesId().hashCode() + opponents[i].getLevel();
        }
        this.random = new Random(seed);
    }

    private int standing(boolean playerSide) {
        int count = 0;
        if (playerSide) {
            for (int damage : teamDamage) {
                if (damage < 100) {
                    count++;
                }
            }
        } else {
            for (int percent : opponentPercent) {
                if (percent > 0) {
                    count++;
                }
            }
        }
        return count;
    }

    private int chooseOpponent() {
        int first = -1;
        int best = -1;
        int bestWins = -1;
        for (int o = 0; o < opponents.length; o++) {
            if (opponentPercent[o] <= 0) {
                continue;
            }
            if (first < 0) {
                first = o;
            }
            int wins = 0;
            for (int f = 0; f < team.length; f++) {
                if (teamDamage[f] < 100 && !FightHelper.computeOutcome(team[f], opponents[o], 100 - teamDamage[f], opponentPercent[o]).won) {
                    wins++;
                }
            }
            if (wins > bestWins) {
                best = o;
                bestWins = wins;
            }
        }
        return random.nextDouble() < skill ? best : first;
    }

    @Override
    public void advance() {
        if (standing(true) == 0 || standing(false) == 0) {
            finish();
            return;
        }
        // The row stays when a pick is cancelled, so asking again shows the same opponent.
        if (row == null) {
            if (opponent < 0 || opponentPercent[opponent] <= 0) {
                opponent = chooseOpponent();
            }
            row = FightHelper.resetRow(fights, exhibit, container, scroll);
            FightHelper.bindFishRow(row, opponents[opponent], opponentPercent[opponent], exhibit, bait);
        }
        FightHelper.buildReadyDialog(fights, team, teamDamage, picks, this::fight, onReady, cancellable);
    }

    private void fight(int fighter) {
        final int devF = 100 - teamDamage[fighter];
        final int devO = opponentPercent[opponent];
        final FightHelper.FightStats stats = newStats();
        FightHelper.bindFighterRow(row, team[fighter], devF, exhibit);
        FightHelper.animateFight(fights, row, team[fighter], opponents[opponent], devF, devO, true, exhibit, bait, baitId, itemChance, stats, () -> {
            if (stats.leftWon) {
                opponentPercent[opponent] = 0;
                teamDamage[fighter] = 100 - Math.min(devF, stats.leftPercent);
            } else {
                teamDamage[fighter] = 100;
                opponentPercent[opponent] = Math.min(devO, stats.rightPercent);
            }
            if (teamDamage[fighter] >= 100) {
                dimSlot(0, fighter);
            }
            if (opponentPercent[opponent] <= 0) {
                dimSlot(1, opponent);
            }
            row = null;
            fights++;
            int left = standing(true);
            int right = standing(false);
            if (left == 0 || right == 0) {
                stats.setSteps(new int[]{left, right});
                finish();
            } else if (onStep != null) {
                onStep.accept(fights);
            } else {
                advance();
            }
        });
    }
}
