package battle;

import app.battle.ManualBattle;
import app.cards.Action;
import app.cards.ActionConsumer;
import app.cards.ArrayCallback;
import app.cards.FightHelper;
import app.cards.IntCallback;
import app.cards.ObjectCallback;
import app.cards.Pet;
import app.core.DialogHelper;

import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

/**
 * A battle against another player's team over Bluetooth: a manual battle whose steps keep pace
 * with the other player's. Each start() reports the round this side is ready for; the pick for a
 * round is asked for only once the other side reported it too (setRound).
 */
public class BattleView extends ManualBattle {
    private int remoteRound;
    private boolean waiting;
    private ActionConsumer onDismiss;
    private IntCallback onProgress;
    private ObjectCallback onFinishedListener;

    public BattleView(Pet[] team, Pet[] opponents, FragmentActivity activity, LinearLayout container, HorizontalScrollView scroll, ImageView[][] slotImages, boolean exhibit, boolean bait, String baitId, int itemChance, ArrayCallback onFinished, Action onReady, boolean cancellable) {
        super(team, opponents, activity, container, scroll, slotImages, exhibit, bait, baitId, itemChance, onFinished, onReady, cancellable);
    }

    /**
     * Receives the dismiss action of each pick dialog.
     */
    public BattleView setOnDismiss(ActionConsumer listener) {
        onDismiss = listener;
        return this;
    }

    /**
     * Receives the round this side is ready for, to be sent to the other player.
     */
    public BattleView setOnProgress(IntCallback listener) {
        onProgress = listener;
        return this;
    }

    /**
     * Runs after the results were handed on, with the results.
     */
    public BattleView setOnFinished(ObjectCallback listener) {
        onFinishedListener = listener;
        return this;
    }

    public void start() {
        if (onProgress != null) {
            onProgress.accept(round);
        }
        if (remoteRound < round && round < rounds()) {
            waiting = true;
            DialogHelper.showToast("Waiting for the other player...");
            return;
        }
        waiting = false;
        advance();
        if (onDismiss != null && row != null) {
            onDismiss.accept(dismissPick);
        }
    }

    /**
     * The round the other player is ready for.
     */
    public void setRound(int value) {
        remoteRound = value;
        if (waiting && remoteRound >= round) {
            start();
        }
    }

    @Override
    protected void finish() {
        super.finish();
        if (onFinishedListener != null) {
            onFinishedListener.accept(results.toArray(new FightHelper.FightStats[0]));
        }
    }
}
