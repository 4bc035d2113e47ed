/*
 * Runs the fight rows of a battle screen. It builds choice dialogs that preview matchups, scores
 * each fight from tiers, type matches and level deviations, and animates a row in timed stages.
 * startFight resets a row, binds the fighter side, and 500 ms later binds the wild side and calls
 * animateFight. animateFight then posts two more 500 ms stages before it records the result
 * through GameData and runs the callback. Static maps keyed by row id hold the inflated views, the
 * enabled and hidden flags and the active baits, and CatchClickListener, refreshRow and
 * refreshAllRows read and change them.
 */
package app.cards;

import app.core.DialogHelper;
import app.core.ImageLoader;
import app.core.SpeciesData;

import app.bait.GameData;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galleto.gms.R;
import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.activities.OptionsActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import androidx.core.graphics.ColorUtils;

public abstract class FightHelper {
    /**
     * Chance that a won bait fight takes O's held item. It is compared against Math.random(), so
     * about one win in four qualifies when O holds an item.
     */
    private static final BigDecimal EXTRA_ITEM_CHANCE = new BigDecimal("0.25");
    /**
     * Inflated row views keyed by row id. resetRow fills this map, FightRowHolder looks its views
     * up here, and updateRowUi finds the bait controls through it.
     */
    private static SparseArray rowViews = new SparseArray();
    /**
     * Set for a row when a won bait fight makes it catchable. updateRowUi enables the catch
     * container only when this flag is true, the row is not hidden and baits remain.
     */
    private static SparseBooleanArray enabledRows = new SparseBooleanArray();
    /**
     * Rows whose creature has been caught, set by CatchClickListener. updateRowUi then shows the
     * caught label instead of the bait image and count.
     */
    private static SparseBooleanArray hiddenRows = new SparseBooleanArray();
    /**
     * ActiveBait entries keyed by row id, added when a row becomes catchable and read by
     * hasActiveBait.
     */
    private static SparseArray activeBaits = new SparseArray();

    /**
     * Lists every unused fighter. Each subtitle counts how many unused wilds that fighter would
     * beat (plus) or lose to (minus) by comparing scoreOf values from the best type match in each
     * direction. Equal scores count as neither. Choosing an entry marks the fighter used, stores
     * its index under index in selectedIndices, and then calls listener.
     */
    public static Action buildPickDialog(int index, Pet[] fighters, Creature[] wilds, boolean[] usedFighters, boolean[] usedWilds, SparseIntArray selectedIndices, IntCallback listener, Action cancelFunc, boolean cancellable) {
        List entries = new ArrayList();
        List actions = new ArrayList();
        for (int i = 0; i < fighters.length; i++) {
            if (!usedFighters[i]) {
                Pet fighter = fighters[i];
                int fighterBonus = fighter.getTier();
                String[][] fighterTypes = fighter.getTypes();
                int wins = 0;
                int losses = 0;
                for (int j = 0; j < wilds.length; j++) {
                    if (!usedWilds[j]) {
                        String[][] wildTypes = wilds[j].getTypes();
                        SpeciesData.TypeMatch fTm = SpeciesData.findBestMatch(fighterTypes, wildTypes[0]);
                        int fHp = scoreOf(fighterBonus + fTm.penalty, fTm.probability);
                        int wildBonus = wilds[j].getTier();
                        SpeciesData.TypeMatch wTm = SpeciesData.findBestMatch(wildTypes, fighterTypes[0]);
                        int diff = fHp - scoreOf(wildBonus + wTm.penalty, wTm.probability);
                        if (diff > 0) {
                            wins++;
                        } else if (diff < 0) {
                            losses++;
                        }
                    }
                }
                // With 2 wins and 1 loss this joins the plus text, the slash and the minus text.
                // The slash appears only when both counts are nonzero, and with no wins and no
                // losses the summary is empty.
                String summary = (wins > 0 ? AppUtils.getString(R.string.plus_matchups, new Object[]{Integer.valueOf(wins)}) : "") + ((wins <= 0 || losses <= 0) ? "" : AppUtils.getString(R.string.slash)) + (losses > 0 ? AppUtils.getString(R.string.minus_matchups, new Object[]{Integer.valueOf(losses)}) : "");
                // The hue starts at 56 and moves 50/6 per win up and 50/6 per loss down. For
                // example, 3 wins and 0 losses give 56 + 25 = 81, and 0 wins and 3 losses give 31.
                float greenVal = (wins * 50.0f) / 6.0f;
                entries.add(new ChoiceItem(fighter.getIcon(), fighter.displayName()).setSubtitle(summary, ColorUtils.HSLToColor(new float[]{(56.0f + greenVal) - ((losses * 50.0f) / 6.0f), 0.78f, 0.47f})).setDetails(fighter.getLevel(), fighter.getRarity(), fighter.isShiny(), fighter.getHeldItem()));
                // Copies the loop index so that each action captures its own fighter index.
                final int idx = i;
                actions.add((Action) () -> {
                    usedFighters[idx] = true;
                    selectedIndices.put(index, idx);
                    listener.accept(idx);
                });
            }
        }
        // Index 0 picks the fighter title and any other index the fish title. The actions array
        // follows the same order as entries, so a tapped row runs the matching action.
        return DialogHelper.showCancelableChoiceDialog(AppUtils.getString(index == 0 ? R.string.title_choose_fighter : R.string.title_choose_fish), new EntryListAdapter(entries, 0), (Action[]) actions.toArray(new Action[0]), cancelFunc, cancellable);
    }

    /**
     * Five points per tier-plus-penalty unit and ten per log2 step of the probability. For
     * example, O = 2 with P = 2 gives 10 + 10 = 20, and with P = 0.5 gives 10 - 10 = 0.
     */
    public static int scoreOf(int O, BigDecimal P) {
        return (O * 5) + (log2Steps(P) * 10);
    }

    /**
     * Zero and positive values get a plus sign, so 0 is shown as "+0".
     */
    private static String formatSigned(int value) {
        if (value < 0) {
            return String.valueOf(value);
        }
        return "+" + value;
    }

    /**
     * Maps a percentage to a hue of percent + 6 at fixed saturation and lightness, so 0 gives hue
     * 6 and 100 gives hue 106.
     */
    private static int levelColor(int percent) {
        return ColorUtils.HSLToColor(new float[]{percent + 6.0f, 0.78f, 0.47f});
    }

    // Number of doublings or halvings needed to reach 1; negative for values below 1
    private static int log2Steps(BigDecimal p) {
        int direction = p.compareTo(BigDecimal.ONE);
        if (direction == 0) {
            return 0;
        }
        BigDecimal two = new BigDecimal("2");
        // Works on a copy, so the caller's value is left as it was.
        BigDecimal t = new BigDecimal(p.toString());
        int steps = 0;
        // The loop stops once t reaches or crosses 1, so a value that is not a power of two counts
        // the crossing step. For example, 3 becomes 1.5 and then 0.75, giving 2, and 0.3 becomes
        // 0.6 and then 1.2, giving -2.
        while (t.compareTo(BigDecimal.ONE) == direction) {
            // Halving keeps five decimals rounded down, while doubling is exact.
            t = direction < 0 ? t.multiply(two) : t.divide(two, 5, RoundingMode.DOWN);
            steps++;
        }
        return steps * (direction < 0 ? -1 : 1);
    }

    /**
     * The required level gap (oLevel - fLevel) shrinks as the probability's log2 step falls. Two
     * or more steps need 20, one step needs 15, zero needs 10, minus one needs 5, and minus two or
     * lower needs 0. For example, one step with a gap of 12 falls through to the final check and
     * returns false.
     */
    public static boolean isFavored(BigDecimal probability, int fLevel, int oLevel) {
        int log2 = log2Steps(probability);
        int levelBonus = oLevel - fLevel;
        if (log2 >= 2 && levelBonus >= 20) {
            return true;
        }
        if (log2 == 1 && levelBonus >= 15) {
            return true;
        }
        if (log2 != 0 || levelBonus < 10) {
            return (log2 == -1 && levelBonus >= 5) || (log2 <= -2 && levelBonus >= 0);
        }
        return true;
    }

    /**
     * Returns false at once when no catch items remain. Otherwise it returns true if any stored
     * ActiveBait is still catchable, and an empty map gives false.
     */
    public static boolean hasActiveBait() {
        if (GameData.getCatchItemCount() > 0) {
            for (int i = 0; i < activeBaits.size(); i++) {
                ActiveBait eb = (ActiveBait) activeBaits.valueAt(i);
                if (eb != null && eb.isActive()) {
                    return true;
                }
            }
        }
        return false;
    }

    private static float luckyMultiplier(String listItem) {
        // A held item named "Lucky Egg", compared without regard to case, gives 1.5; any other
        // item or null gives 1.0.
        return (listItem == null || !listItem.equalsIgnoreCase("Lucky Egg")) ? 1.0f : 1.5f;
    }

    /**
     * Maps O's tier to an XP factor: -1 gives 5, 0 gives 10, 1 gives 20, 2 gives 30, 3 gives 40,
     * and any other value gives 45.
     */
    private static int baseDelay(int level) {
        if (level == -1) {
            return 5;
        }
        if (level == 0) {
            return 10;
        }
        if (level != 1) {
            return level != 2 ? level != 3 ? 45 : 40 : 30;
        }
        return 20;
    }

    /**
     * Scores both sides, picks the winner and derives level percentages, the spend and the XP
     * inputs. It then updates the row in three stages: at once, after 500 ms, and after another
     * 500 ms. Exceptions during setup are printed and the fight stops. The posted stages run
     * later, outside this try block.
     */
    public static void animateFight(int id, FightRowHolder row, Pet F, Creature O, int deviationF, int deviationO, boolean extraDelay, boolean exhibitOnly, boolean bait, String baitId, int itemChance, FightStats stats, Action callback) {
        int fBonus;
        int fLevelPctF;
        String[][] fTypes;
        String[][] oTypes;
        try {
            Drawable droppedFighterDrawable = null;
            Drawable droppedFishDrawable = null;
            boolean droppedF = F.canTransform();
            boolean droppedO = O.canTransform();
            // When only one side can transform, both sides use the other side's tier and types,
            // and the transforming side shows the other's picture. fLevelPctF carries the tier
            // used for O's score.
            if (droppedF && !droppedO) {
                droppedFighterDrawable = ImageLoader.getBitmapDrawableSized(O.getSprite(true), AppUtils.dpToPx(80), -1);
                fBonus = O.getTier();
                fTypes = O.getTypes();
                fLevelPctF = fBonus;
                oTypes = fTypes;
            } else if (!droppedF && droppedO) {
                droppedFishDrawable = ImageLoader.getBitmapDrawableSized(F.getIcon(), AppUtils.dpToPx(80), -1);
                fBonus = F.getTier();
                fTypes = F.getTypes();
                fLevelPctF = fBonus;
                oTypes = fTypes;
            } else {
                fBonus = F.getTier();
                fTypes = F.getTypes();
                fLevelPctF = O.getTier();
                oTypes = O.getTypes();
            }
            boolean wornOut = F.isWornOut();
            // Judging by the uses below, part 1 of the name parts is the tag text and part 2 is a
            // color string given to Color.parseColor.
            SpeciesData.TypeMatch tmF = SpeciesData.findBestMatch(fTypes, oTypes[0]);
            String[] fParts = SpeciesData.getNameParts(tmF.typeName);
            int fHp = scoreOf(fBonus + tmF.penalty, tmF.probability);
            String fHpStr = formatSigned(fHp);
            // The peak is half the level plus half the level scaled by the deviation percent. At
            // level 40, deviation 100 gives 20 + 20 = 40 and deviation 50 gives 20 + 10 = 30. The
            // final value then adds the bonus level and the score.
            int fPeak = Math.round((F.getLevel() / 2.0f) + ((F.getLevel() / 2.0f) * (deviationF / 100.0f)));
            int F_final = F.getBonusLevel() + fPeak + fHp;
            SpeciesData.TypeMatch tmO = SpeciesData.findBestMatch(oTypes, fTypes[0]);
            String[] oParts = SpeciesData.getNameParts(tmO.typeName);
            int oHp = scoreOf(fLevelPctF + tmO.penalty, tmO.probability);
            String oHpStr = formatSigned(oHp);
            int oPeak = Math.round((O.getLevel() / 2.0f) + ((O.getLevel() / 2.0f) * (deviationO / 100.0f)));
            int O_final = O.getBonusLevel() + oPeak + oHp;
            boolean isWinner;
            // Unequal finals decide the fight directly. A tie goes to seeded speed rolls in
            // exhibit fights and to a coin flip otherwise.
            if (F_final != O_final) {
                isWinner = F_final > O_final;
            } else if (exhibitOnly) {
                // Ties are broken by speed rolls seeded from each pet, so the same pair always ends the same way
                Random fRandom = new Random(F.getUid().hashCode() + (F.getReady() != null ? F.getReady().longValue() : 0L));
                // The exhibit tie-break casts O to Pet. If O is not a Pet, the cast throws and the
                // outer catch ends the fight.
                Random oRandom = new Random(((Pet) O).getUid().hashCode() + (((Pet) O).getReady() != null ? ((Pet) O).getReady().longValue() : 0L));
                int fSpeed = F.getSpeed();
                int oSpeed = ((Pet) O).getSpeed();
                double fBase = fSpeed + 2;
                // Each roll is speed + 2 plus a value in [0, 4).
                double fRoll = fBase + fRandom.nextDouble() * 4.0d;
                double oBase = oSpeed + 2;
                double oNext = oRandom.nextDouble();
                double oRoll;
                // Both rolls are drawn again until they differ, so the tie-break always has a
                // winner.
                while (true) {
                    oRoll = oBase + oNext * 4.0d;
                    if (fRoll != oRoll) {
                        break;
                    }
                    fRoll = fBase + fRandom.nextDouble() * 4.0d;
                    oNext = oRandom.nextDouble();
                }
                isWinner = fRoll > oRoll;
            } else {
                // Math.random() * 2 truncates to 0 or 1, so F wins about half of the other ties.
                isWinner = ((int) (Math.random() * 2.0d)) == 1;
            }
            int levelDifference = Math.abs(F_final - O_final);
            int fLevel = F.getLevel();
            int oLevel = O.getLevel();
            // This stays 100 unless F wins while not worn out. O's value below stays 100 unless F
            // loses.
            int F_levelPct = 100;
            if (isWinner && !wornOut) {
                // The percentage is 100 × (1 - min(diff, level) / level), rounded to two decimals.
                // At level 40, a diff of 10 gives 0.75 and so 75, and a diff of 40 or more gives
                // 0.
                F_levelPct = (int) (AppUtils.roundToDecimals(Math.min(1.0f, 1.0f - ((float) Math.min(levelDifference, fLevel) / fLevel)), 2) * 100.0f);
            }
            int O_levelPct = 100;
            if (!isWinner) {
                O_levelPct = (int) (AppUtils.roundToDecimals(Math.min(1.0f, 1.0f - ((float) Math.min(levelDifference, oLevel) / oLevel)), 2) * 100.0f);
            }
            int paoPct = 0;
            int F_pao = 0;
            if (!exhibitOnly) {
                // The level is capped at 25. A win subtracts min(diff, cap + 1) and a loss adds
                // min(diff, cap). At level 30, a win by 10 gives 15, a win by 30 gives -1, and a
                // loss by 40 gives 50.
                int boosted = Math.min(fLevel, 25);
                paoPct = boosted + (isWinner ? -Math.min(levelDifference, boosted + 1) : Math.min(levelDifference, boosted));
                if (isWinner && wornOut) {
                    // A worn-out win adds half of O's capped level to the floored value,
                    // never going past the cap. For example, 17 + 25/2 = 29 is cut to 25.
                    paoPct = Math.min(boosted, Math.max(paoPct, 0) + (Math.min(oLevel, 25) / 2));
                }
                if (wornOut) {
                    F_pao = 0;
                } else {
                    // The spend is 0 when worn out, 2 for a favored win and 1 otherwise.
                    F_pao = isWinner && isFavored(tmF.probability, F.getRank(), O.getRank()) ? 2 : 1;
                }
            }
            // Takes snapshots for the posted lambdas. Those lambdas can capture only effectively
            // final locals, and several of the originals are reassigned above.
            boolean isWinner2 = isWinner;
            int pao2 = paoPct;
            int F_levelPct2 = F_levelPct;
            int O_levelPct2 = O_levelPct;
            int F_pao2 = F_pao;
            Drawable drawable = droppedFighterDrawable;
            Drawable header = droppedFishDrawable;
            int oHp2 = oHp;
            int O_final2 = O_final;
            int oPeak2 = oPeak;
            // First stage: it swaps in a transformed picture if there is one, then shows each
            // side's type tag in its color and its signed score. A score of 0 keeps the plain
            // match background, and otherwise the sign chooses the lucky or the plain square.
            MainActivity.instance.runOnUiThread(() -> {
                Drawable drawable2 = drawable;
                if (drawable2 != null) {
                    row.fighterImage.setImageDrawable(drawable2);
                    SpeciesData.applyPaddingSized(row.fighterImage, SpeciesData.CounterHolder.count, 80);
                }
                Drawable header2 = header;
                if (header2 != null) {
                    row.secondaryImage.setImageDrawable(header2);
                    SpeciesData.applyPaddingSized(row.secondaryImage, SpeciesData.CounterHolder.count, 80);
                }
                String typeTag = fParts[1];
                // A null tag leaves the tag view at the GONE state set by resetRow.
                if (typeTag != null) {
                    row.fighterTagText.setText(AppUtils.getString(R.string.vs_string, new Object[]{typeTag}));
                    ((GradientDrawable) row.fighterTagText.getBackground().mutate()).setColor(Color.parseColor(fParts[2]));
                    row.fighterTagText.setVisibility(0);
                }
                row.tagValue.setText(AppUtils.getString(R.string.label_value, new Object[]{fHpStr}));
                if (fHp != 0) {
                    row.fighterTag.setBackgroundResource(fHp > 0 ? R.drawable.square_lucky : R.drawable.square);
                }
                row.fighterTag.setVisibility(0);
                String typeTag2 = oParts[1];
                if (typeTag2 != null) {
                    row.leftTag.setText(AppUtils.getString(R.string.vs_string, new Object[]{typeTag2}));
                    ((GradientDrawable) row.leftTag.getBackground().mutate()).setColor(Color.parseColor(oParts[2]));
                    row.leftTag.setVisibility(0);
                }
                row.leftValue.setText(AppUtils.getString(R.string.label_value, new Object[]{oHpStr}));
                if (oHp2 != 0) {
                    row.leftPanel.setBackgroundResource(oHp2 > 0 ? R.drawable.square_lucky : R.drawable.square);
                }
                row.leftPanel.setVisibility(0);
            });
            int O_final3 = O_final2;
            // Second stage: it shows both final values. The color changes only when the peak
            // differs from the level, which with deviation 100 does not happen because
            // round(level/2 + level/2) equals the level.
            new Handler().postDelayed(() -> {
                MainActivity.instance.runOnUiThread(() -> {
                    if (fPeak != F.getLevel()) {
                        row.rightLevel.setTextColor(-65536);
                    }
                    row.rightLevel.setText(AppUtils.getString(R.string.level_value, new Object[]{Integer.valueOf(F_final)}));
                    if (oPeak2 != O.getLevel()) {
                        row.leftLevel.setTextColor(-65536);
                    }
                    row.leftLevel.setText(AppUtils.getString(R.string.level_value, new Object[]{Integer.valueOf(O_final3)}));
                });
                int F_final2 = F_final;
                // Third stage: it updates the stats, records the fight, shows the result and bait
                // effects, applies XP and the spend, and then sends the message or runs the
                // callback.
                new Handler().postDelayed(() -> {
                    int xpGain;
                    if (stats != null) {
                        // FightStats receives the winner, both final values as leftHp and rightHp,
                        // and both level percentages.
                        stats.update(isWinner2, F_final2, O_final3, F_levelPct2, O_levelPct2);
                    }
                    GameData.recordFight(O.getSpeciesId(), O.getForm(), O.getRarity(), isWinner2, O.isShiny());
                    // Exhibit fights use a bait count of 0, so the catch branch below never runs
                    // for them.
                    int baitCount = exhibitOnly ? 0 : GameData.getCatchItemCount();
                    boolean leveledUp = false;
                    String scoreHeader = null;
                    if (!isWinner2) {
                        xpGain = 0;
                        MainActivity.instance.runOnUiThread(() -> {
                            row.resultLabel.setText(AppUtils.getString(R.string.fight_lost));
                            row.resultLabel.setBackgroundResource(R.drawable.label_lost_square);
                        });
                    } else {
                        xpGain = 0;
                        MainActivity.instance.runOnUiThread(() -> {
                            row.resultLabel.setText(AppUtils.getString(R.string.fight_won));
                            row.resultLabel.setBackgroundResource(R.drawable.label_won_square);
                        });
                        if (!exhibitOnly) {
                            // Only in bait fights where O holds an item, and with the 0.25 chance,
                            // the item moves to scoreHeader. It then goes to applyFightResult and
                            // to the result message, and O's picture and name are refreshed
                            // without it.
                            if (bait && O.getHeldItem() != null && Math.random() < EXTRA_ITEM_CHANCE.doubleValue()) {
                                scoreHeader = O.getHeldItem();
                                O.setHeldItem(null);
                                O.refresh();
                                MainActivity.instance.runOnUiThread(() -> {
                                    row.badgeImage.setVisibility(4);
                                    row.secondaryImage.setImageDrawable(ImageLoader.getBitmapDrawableSized(O.getIcon(), AppUtils.dpToPx(80), -1));
                                    row.nameText.setText(O.displayName());
                                });
                            }
                            // Makes the row catchable: it attaches a catch listener to the row's
                            // container, stores an ActiveBait and sets the enabled flag.
                            // refreshRow then enables the container, since baits remain.
                            if (bait && baitCount > 0) {
                                row.container.setOnClickListener(new CatchClickListener(O, baitId, itemChance, id));
                                activeBaits.put(id, new ActiveBait(O.getSpeciesId(), O.isShiny()));
                                enabledRows.put(id, true);
                                refreshRow(id);
                            }
                            // XP is O's level × baseDelay(O's tier) × bonusScale × lucky
                            // multiplier, rounded. For example, level 20, tier 1 and paoPct 15
                            // with cap 25 give 20 × 20 × 0.86 = 344, or 516 with a Lucky Egg.
                            xpGain = Math.round(O.getLevel() * baseDelay(O.getTier()) * bonusScale(pao2, Math.min(F.getLevel(), 25)) * luckyMultiplier(F.getHeldItem()));
                            if (row.expBar != null) {
                                // The secondary progress previews the XP after the gain, clamped
                                // to the bar's maximum.
                                int newXp = F.getExp() + xpGain;
                                int maxXp = F.getMaxExp();
                                MainActivity.instance.runOnUiThread(() -> {
                                    if (newXp >= maxXp) {
                                        row.expBar.setSecondaryProgress(maxXp);
                                    } else {
                                        row.expBar.setSecondaryProgress(newXp);
                                    }
                                });
                            }
                            if (row.hpBar != null) {
                                // The bar shows points already used, max minus current, plus this
                                // fight's spend.
                                MainActivity.instance.runOnUiThread(() -> row.hpBar.setProgress((F.getMaxPp() - F.getCurrentPp()) - F_pao2));
                            }
                        }
                    }
                    // Only when extraDelay is set does this show the loss in deviation for the
                    // losing level side. For example, deviationF 100 with F_levelPct 75 shows 25,
                    // and a result of 0 shows the no-deviation text.
                    if (extraDelay) {
                        MainActivity.instance.runOnUiThread(() -> {
                            if (isWinner2) {
                                int dF = Math.max(0, deviationF - F_levelPct2);
                                ((GradientDrawable) row.rightDelta.getBackground()).setColor(levelColor(dF));
                                row.rightDelta.setText(dF > 0 ? AppUtils.getString(R.string.percent_level, new Object[]{Integer.valueOf(dF)}) : AppUtils.getString(R.string.no_deviation));
                                row.rightDelta.setVisibility(0);
                            }
                            if (isWinner2) {
                                return;
                            }
                            int dO = Math.max(0, deviationO - O_levelPct2);
                            ((GradientDrawable) row.leftDelta.getBackground()).setColor(levelColor(dO));
                            row.leftDelta.setText(dO > 0 ? AppUtils.getString(R.string.percent_level, new Object[]{Integer.valueOf(dO)}) : AppUtils.getString(R.string.no_deviation));
                            row.leftDelta.setVisibility(0);
                        });
                    }
                    // applyFightResult returns the number of levels gained, which drives the
                    // level-up label and the message below.
                    int levelGain = GameData.applyFightResult(F, F_final2, O_final3, isWinner2, xpGain, pao2, F_pao2, scoreHeader);
                    // A transforming F keeps the other side's picture; otherwise F is refreshed
                    // and redrawn after the result is applied.
                    if (!droppedF) {
                        F.refresh();
                        MainActivity.instance.runOnUiThread(() -> {
                            row.fighterImage.setImageDrawable(ImageLoader.getBitmapDrawableSized(F.getSprite(true), AppUtils.dpToPx(80), -1));
                            row.fighterName.setText(F.displayName());
                        });
                    }
                    if (levelGain > 0) {
                        MainActivity.instance.runOnUiThread(() -> {
                            row.fighterBonus.setText(AppUtils.getString(R.string.level_up_format, new Object[]{Integer.valueOf(levelGain)}));
                            row.fighterBonus.setVisibility(0);
                        });
                    }
                    // The message is null when no item dropped and no level was gained. The
                    // callback then runs after 500 ms (0 in exhibit fights) instead of after the
                    // two-second message.
                    String msg = buildResultMessage(F, levelGain > 0 ? true : leveledUp, scoreHeader);
                    if (msg != null) {
                        DialogHelper.showTimedMessageWithCallback(msg, 2000L, callback);
                    } else if (callback != null) {
                        new Handler().postDelayed(() -> callback.call(), exhibitOnly ? 0 : 500);
                    }
                }, 500);
            }, 500);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prepares a row for a new fight. It clears the row's flags, posts a full reset of its views,
     * appends it to container and scrolls to it. The holder is returned before the posted reset
     * has run, and null is returned if an exception is caught.
     */
    public static FightRowHolder resetRow(int id, boolean exhibit, LinearLayout container, HorizontalScrollView scroll) {
        try {
            // A cached view is reused only while detached. One that still has a parent gets a
            // freshly inflated replacement, because Android refuses to add a view that already has
            // a parent.
            if (rowViews.get(id) == null || ((View) rowViews.get(id)).getParent() != null) {
                int layoutRes = GameData.getOptionIndex(OptionsActivity.battleBackgroundKey) == 1 ? R.layout.battle_row_2 : R.layout.battle_row;
                rowViews.put(id, MainActivity.instance.getLayoutInflater().inflate(layoutRes, null));
            }
            enabledRows.put(id, false);
            hiddenRows.put(id, false);
            refreshRow(id);
            // FightRowHolder looks its root up in rowViews, so it must be built after the put
            // above.
            FightRowHolder holder = new FightRowHolder(id);
            MainActivity.instance.runOnUiThread(() -> {
                if (holder.topPanel != null) {
                    holder.topPanel.setVisibility(4);
                }
                if (holder.fighterPanel != null) {
                    holder.fighterPanel.setVisibility(4);
                }
                holder.fighterImage.setImageDrawable(null);
                holder.fighterName.setText("");
                holder.fighterLevel.setText("");
                holder.fighterLevel.setVisibility(8);
                holder.fighterStat.setText("");
                holder.fighterExtra.setText("");
                holder.fighterExtra.setVisibility(8);
                holder.fighterBonus.setVisibility(8);
                holder.fighterBadge.setVisibility(8);
                holder.fighterRarity.setImageDrawable(null);
                holder.fighterRarity.setVisibility(8);
                // Exhibit rows skip hiding the bars here; bindFighterRow hides them for exhibit
                // fights.
                if (!exhibit) {
                    holder.expBar.setVisibility(4);
                    holder.hpBar.setVisibility(4);
                }
                holder.topIcon.setVisibility(4);
                holder.secondaryImage.setImageDrawable(null);
                holder.badgeImage.setVisibility(4);
                holder.nameText.setText("");
                holder.nameText.setCompoundDrawables(null, null, null, null);
                holder.levelBadge.setText("");
                holder.levelBadge.setVisibility(8);
                holder.statText.setText("");
                holder.extraText.setText("");
                holder.extraText.setVisibility(8);
                holder.rarityIcon.setImageDrawable(null);
                holder.rarityIcon.setVisibility(8);
                holder.fighterTag.setVisibility(4);
                holder.fighterTag.setBackgroundResource(R.drawable.match_combatant_square);
                holder.fighterTagText.setText("");
                holder.fighterTagText.setVisibility(8);
                holder.tagValue.setText("");
                holder.leftPanel.setVisibility(4);
                holder.leftPanel.setBackgroundResource(R.drawable.match_combatant_square);
                holder.leftTag.setText("");
                holder.leftTag.setVisibility(8);
                holder.leftValue.setText("");
                holder.resultLabel.setBackgroundResource(R.drawable.label_unfought_square);
                holder.resultLabel.setText("");
                holder.leftLevel.setTextColor(-13487566);
                holder.leftLevel.setText("");
                holder.rightLevel.setTextColor(-13487566);
                holder.rightLevel.setText("");
                holder.rightDelta.setText("");
                holder.rightDelta.setVisibility(8);
                holder.leftDelta.setText("");
                holder.leftDelta.setVisibility(8);
                holder.resultPanel.invalidate();
                holder.badgeImage.setImageDrawable(MainActivity.typeIconB);
                // Each row is one third of the screen wide and takes the parent's full height.
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(AppUtils.getScreenWidth() / 3, -1);
                container.addView(holder.root, rowParams);
                // Posting lets the layout pass finish first, so getRight() reflects the new row's
                // position.
                scroll.post(() -> scroll.smoothScrollTo(holder.root.getRight(), 0));
            });
            return holder;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads O's values off the UI thread and then posts the view updates. The item badge, shiny
     * icon and dex icon appear only in non-exhibit bait fights. Rarity 0 and 1 get an icon, and
     * the percent badge shows only when dev is below 100.
     */
    public static void bindFishRow(FightRowHolder holder, Creature O, int dev, boolean exhibit, boolean bait) {
        try {
            String oName = O.displayName();
            int oPct = O.getLevel();
            int oBonus = O.getBonusLevel();
            int oRarity = O.getRarity();
            boolean oShiny = O.isShiny();
            boolean oItem = O.getHeldItem() != null;
            Drawable oDrw = ImageLoader.getBitmapDrawableSized(O.getIcon(), AppUtils.dpToPx(80), -1);
            // Flag index 1 of the dex entry decides whether the small icon is placed beside the
            // name.
            boolean oShowBait = GameData.getDexFlags(O.getSpeciesId(), GameData.getOptionIndex(OptionsActivity.dexTypeKey) == 1)[1];
            MainActivity.instance.runOnUiThread(() -> {
                if (oDrw != null) {
                    holder.secondaryImage.setImageDrawable(oDrw);
                    SpeciesData.applyPaddingSized(holder.secondaryImage, SpeciesData.CounterHolder.count, 80);
                    O.showSparkles(3, 0.8f, oShiny);
                }
                if (!exhibit && bait) {
                    if (oItem) {
                        holder.badgeImage.setVisibility(0);
                    }
                    if (oShiny) {
                        holder.topIcon.setVisibility(0);
                    }
                    if (oShowBait) {
                        holder.nameText.setCompoundDrawables(null, null, MainActivity.smallIcon, null);
                    }
                }
                holder.nameText.setText(oName);
                holder.statText.setText(AppUtils.getString(R.string.lv_format, new Object[]{Integer.valueOf(oPct)}));
                if (oBonus > 0) {
                    holder.extraText.setText(AppUtils.getString(R.string.bonus_format, new Object[]{Integer.valueOf(oBonus)}));
                    holder.extraText.setVisibility(0);
                }
                if (oRarity <= 1) {
                    holder.rarityIcon.setImageResource(oRarity == 0 ? R.drawable.rare_icon : R.drawable.persist_legendary_icon);
                    holder.rarityIcon.setVisibility(0);
                }
                if (dev < 100) {
                    ((GradientDrawable) holder.levelBadge.getBackground()).setColor(levelColor(dev));
                    holder.levelBadge.setText(AppUtils.getString(R.string.percent_format, new Object[]{Integer.valueOf(dev)}));
                    holder.levelBadge.setVisibility(0);
                }
                if (holder.topPanel != null) {
                    holder.topPanel.setVisibility(0);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the fighter side. Exhibit fights hide both bars. Other fights show XP against the
     * maximum, the HP bar as points used (max minus current), and a badge when the fighter is worn
     * out.
     */
    public static void bindFighterRow(FightRowHolder holder, Pet F, int dev, boolean exhibit) {
        try {
            String name = F.displayName();
            int lvl = F.getLevel();
            int bonus = F.getBonusLevel();
            int rarity = F.getRarity();
            Drawable droppedFighterDrawable = ImageLoader.getBitmapDrawableSized(F.getSprite(true), AppUtils.dpToPx(80), -1);
            MainActivity.instance.runOnUiThread(() -> {
                if (droppedFighterDrawable != null) {
                    holder.fighterImage.setImageDrawable(droppedFighterDrawable);
                    SpeciesData.applyPaddingSized(holder.fighterImage, SpeciesData.CounterHolder.count, 80);
                }
                holder.fighterName.setText(name);
                holder.fighterStat.setText(AppUtils.getString(R.string.lv_format, new Object[]{Integer.valueOf(lvl)}));
                if (bonus > 0) {
                    holder.fighterExtra.setText(AppUtils.getString(R.string.bonus_format, new Object[]{Integer.valueOf(bonus)}));
                    holder.fighterExtra.setVisibility(0);
                }
                if (rarity <= 1) {
                    holder.fighterRarity.setImageResource(rarity == 0 ? R.drawable.rare_icon : R.drawable.persist_legendary_icon);
                    holder.fighterRarity.setVisibility(0);
                }
                if (dev < 100) {
                    ((GradientDrawable) holder.fighterLevel.getBackground()).setColor(levelColor(dev));
                    holder.fighterLevel.setText(AppUtils.getString(R.string.percent_format, new Object[]{Integer.valueOf(dev)}));
                    holder.fighterLevel.setVisibility(0);
                }
                if (exhibit) {
                    holder.expBar.setVisibility(4);
                    holder.hpBar.setVisibility(8);
                } else {
                    // Levels below 100 use the small XP drawable, and 100 and above use the large
                    // one.
                    holder.expBar.setProgressDrawable(MainActivity.instance.getResources().getDrawable(lvl < 100 ? R.drawable.progress_exp_small : R.drawable.progress_exp_large));
                    holder.expBar.setMax(F.getMaxExp());
                    holder.expBar.setProgress(F.getExp());
                    holder.expBar.setSecondaryProgress(0);
                    holder.expBar.setVisibility(0);
                    int totalHp = F.getMaxPp();
                    holder.hpBar.setMax(totalHp);
                    holder.hpBar.setProgress(totalHp - F.getCurrentPp());
                    holder.hpBar.setVisibility(0);
                    if (F.isWornOut()) {
                        holder.fighterBadge.setVisibility(0);
                    }
                }
                if (holder.fighterPanel != null) {
                    holder.fighterPanel.setVisibility(0);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Order matters: the row is reset and the fighter bound first, and 500 ms later the wild side
     * is bound and the fight animated. Both deviations are 100 and extraDelay is false, so
     * deviation badges and deltas stay hidden.
     */
    public static void startFight(int id, LinearLayout container, HorizontalScrollView scroll, Pet F, Creature O, boolean exhibit, boolean bait, String baitId, int itemChance, FightStats stats, Action callback) {
        try {
            FightRowHolder holder = resetRow(id, exhibit, container, scroll);
            bindFighterRow(holder, F, 100, exhibit);
            new Handler().postDelayed(() -> {
                bindFishRow(holder, O, 100, exhibit, bait);
                animateFight(id, holder, F, O, 100, 100, false, exhibit, bait, baitId, itemChance, stats, callback);
            }, 500L);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Scores a fight like animateFight but changes no views or game data. A tie counts as a loss
     * for F. The returned percentages are the level percentages capped by the given deviations.
     * For example, F_levelPct 75 with fLevelDev 60 gives 60.
     */
    public static FightOutcome computeOutcome(Pet F, Creature O, int fLevelDev, int oLevelDev) {
        String[][] fTypes;
        String[][] oTypes;
        boolean droppedF = F.canTransform();
        boolean droppedO = O.canTransform();
        int fBonus;
        int oBonus;
        if (droppedF && !droppedO) {
            fBonus = O.getTier();
            oBonus = fBonus;
            fTypes = O.getTypes();
            oTypes = fTypes;
        } else if (droppedF || !droppedO) {
            fBonus = F.getTier();
            oBonus = O.getTier();
            fTypes = F.getTypes();
            oTypes = O.getTypes();
        } else {
            fBonus = F.getTier();
            oBonus = fBonus;
            fTypes = F.getTypes();
            oTypes = fTypes;
        }
        boolean wornOut = F.isWornOut();
        SpeciesData.TypeMatch tmF = SpeciesData.findBestMatch(fTypes, oTypes[0]);
        int fHp = scoreOf(fBonus + tmF.penalty, tmF.probability);
        int fPeak = Math.round((F.getLevel() / 2.0f) + ((F.getLevel() / 2.0f) * (fLevelDev / 100.0f)));
        int F_final = F.getBonusLevel() + fPeak + fHp;
        SpeciesData.TypeMatch tmO = SpeciesData.findBestMatch(oTypes, fTypes[0]);
        int oHp = scoreOf(oBonus + tmO.penalty, tmO.probability);
        int oPeak = Math.round((O.getLevel() / 2.0f) + ((O.getLevel() / 2.0f) * (oLevelDev / 100.0f)));
        int O_final = O.getBonusLevel() + oPeak + oHp;
        boolean isWinner = F_final > O_final;
        int levelDifference = Math.abs(F_final - O_final);
        int fLevel = F.getLevel();
        int oLevel = O.getLevel();
        int F_levelPct = 100;
        if (isWinner && !wornOut) {
            F_levelPct = (int) (AppUtils.roundToDecimals(Math.min(1.0f, 1.0f - ((float) Math.min(levelDifference, fLevel) / fLevel)), 2) * 100.0f);
        }
        int O_levelPct = 100;
        if (!isWinner) {
            O_levelPct = (int) (AppUtils.roundToDecimals(Math.min(1.0f, 1.0f - ((float) Math.min(levelDifference, oLevel) / oLevel)), 2) * 100.0f);
        }
        int displayedF = Math.min(F_levelPct, fLevelDev);
        int displayedO = Math.min(O_levelPct, oLevelDev);
        return new FightOutcome(isWinner, displayedF, displayedO);
    }

    private static void refreshRow(int id) {
        updateRowUi(id, GameData.getCatchItemCount());
    }

    /**
     * Posts the update to the UI thread. A hidden row shows the caught label with no image or
     * count; any other row shows the catch item, keyword and bait count. The container is enabled
     * only with baits left, the enabled flag set and the row not hidden.
     */
    private static void updateRowUi(int id, int count) {
        MainActivity.instance.runOnUiThread(() -> {
            View row = (View) rowViews.get(id);
            if (row != null) {
                View cont = row.findViewById(R.id.container);
                ImageView img = (ImageView) cont.findViewById(R.id.bait_image);
                TextView action = (TextView) cont.findViewById(R.id.bait_action);
                TextView count2 = (TextView) cont.findViewById(R.id.bait_count);
                if (hiddenRows.get(id)) {
                    img.setImageDrawable(null);
                    img.setVisibility(8);
                    action.setText(R.string.hyper_catch_won);
                    count2.setText("");
                    count2.setVisibility(8);
                } else {
                    img.setImageDrawable(ImageLoader.getBitmapDrawable(SpeciesData.getCatchItemImage()));
                    img.setVisibility(0);
                    action.setText(AppUtils.getString(R.string.catch_keyword, new Object[]{SpeciesData.catchKeyword}));
                    count2.setText(AppUtils.getString(R.string.baits_count, new Object[]{Integer.valueOf(count)}));
                    count2.setVisibility(0);
                }
                cont.setEnabled(count > 0 && enabledRows.get(id) && !hiddenRows.get(id));
            }
        });
    }

    /**
     * Passes positions 0 to size - 1 as row ids, so only rows whose ids fall in that range are
     * refreshed.
     */
    public static void refreshAllRows() {
        int count = GameData.getCatchItemCount();
        for (int i = 0; i < rowViews.size(); i++) {
            updateRowUi(i, count);
        }
    }

    /**
     * A negative value counts as 0. Values up to the cap scale from 0.5 to 1.1, and anything above
     * the cap gives 1.0. With cap 25, 15 gives 0.86, 25 gives 1.1 and 26 gives 1.0.
     */
    private static float bonusScale(int F_pao, int cap) {
        int o = Math.max(F_pao, 0);
        if (o > cap) {
            return 1.0f;
        }
        return 0.5f + ((o * 0.6f) / cap);
    }

    /**
     * Package access for FightRowHolder, which reads each row's root view here.
     */
    static SparseArray getRowViews() {
        return rowViews;
    }

    /**
     * CatchClickListener writes to this map to mark a caught row.
     */
    static SparseBooleanArray getHiddenRows() {
        return hiddenRows;
    }

    public static void clearActiveBaits() {
        activeBaits.clear();
    }

    /**
     * After this, the next resetRow for any id inflates a new view.
     */
    public static void clearRowViews() {
        rowViews.clear();
    }

    /**
     * Builds up to two parts: an item line when an item dropped, and a level line with any bonus
     * level, plus an evolve line when the evolution needs no item or trade and is not locked. The
     * parts are joined by a blank line, and null is returned when neither applies.
     */
    private static String buildResultMessage(Pet winner, boolean leveledUp, String droppedItem) {
        String itemLine = null;
        if (droppedItem != null) {
            itemLine = "You found a " + droppedItem + " after the fight!";
        }
        if (leveledUp) {
            String name = winner.displayName();
            String levelInfo = name + " grew to level " + winner.getLevel() + (winner.getBonusLevel() > 0 ? "(+" + winner.getBonusLevel() + ")!" : "!");
            EvolutionInfo evo = SpeciesData.getEvolution(winner);
            if (evo != null && !evo.needsItem && !evo.needsTrade && !evo.locked) {
                levelInfo = levelInfo + "\n" + name + " can be " + AppUtils.toLowerLocale(SpeciesData.evolveKeyword) + "d into " + evo.getName() + "!";
            }
            if (itemLine != null) {
                return itemLine + "\n\n" + levelInfo;
            }
            return levelInfo;
        }
        return itemLine;
    }

    /**
     * Lists only fighters whose deviation is below 100, with the remaining 100 - deviation as a
     * colored percentage. Unlike buildPickDialog, choosing a fighter does not mark it used.
     */
    public static Action buildReadyDialog(int index, Pet[] fighters, int[] deviations, SparseIntArray selectedIndices, IntCallback listener, Action cancelFunc, boolean cancellable) {
        List<ChoiceItem> entries = new ArrayList<>();
        List<Action> actions = new ArrayList<>();
        for (int i = 0; i < fighters.length; i++) {
            if (deviations[i] < 100) {
                Pet fighter = fighters[i];
                int remaining = 100 - deviations[i];
                String summary = AppUtils.getString(R.string.percent_format, new Object[]{Integer.valueOf(Math.max(0, remaining))});
                entries.add(new ChoiceItem(fighter.getIcon(), fighter.displayName()).setSubtitle(summary, levelColor(Math.max(0, remaining))).setDetails(fighter.getLevel(), fighter.getRarity(), fighter.isShiny(), fighter.getHeldItem()));
                final int idx = i;
                actions.add((Action) () -> {
                    selectedIndices.put(index, idx);
                    listener.accept(idx);
                });
            }
        }
        return DialogHelper.showCancelableChoiceDialog(AppUtils.getString(index == 0 ? R.string.title_choose_fighter : R.string.title_choose_fish), new EntryListAdapter(entries, 0), (Action[]) actions.toArray(new Action[0]), cancelFunc, cancellable);
    }

    /**
     * Stores the species id and shiny flag of a catchable creature under the names shown. isActive
     * asks GameData on each call, so the answer can change over time.
     */
    private static class ActiveBait {
        private String baitName;
        private boolean useLucky;

        public ActiveBait(String baitName, boolean useLucky) {
            this.baitName = baitName;
            this.useLucky = useLucky;
        }

        public boolean isActive() {
            return GameData.isCatchable(this.baitName, this.useLucky);
        }
    }

    /**
     * won is F's result; leftPercent is F's displayed percentage and rightPercent is O's.
     */
    public static class FightOutcome {
        public boolean won;
        public int leftPercent;
        public int rightPercent;

        public FightOutcome(boolean won, int leftPercent, int rightPercent) {
            this.won = won;
            this.leftPercent = leftPercent;
            this.rightPercent = rightPercent;
        }
    }

    /**
     * Caches the views of one row. It must be built after resetRow has stored the row's root, and
     * the result panel's children are looked up inside that panel.
     */
    public static class FightRowHolder {
        public boolean leftSelected;
        public boolean rightSelected;
        public View root;
        public View container;
        public LinearLayout topPanel;
        public ImageView topIcon;
        public ImageView secondaryImage;
        public ImageView badgeImage;
        public TextView nameText;
        public TextView levelBadge;
        public TextView statText;
        public TextView extraText;
        public ImageView rarityIcon;
        public View leftPanel;
        public TextView leftTag;
        public TextView leftValue;
        public LinearLayout fighterPanel;
        public ImageView fighterImage;
        public TextView fighterName;
        public TextView fighterLevel;
        public TextView fighterStat;
        public TextView fighterExtra;
        public TextView fighterBonus;
        public TextView fighterBadge;
        public ImageView fighterRarity;
        public View fighterTag;
        public TextView fighterTagText;
        public TextView tagValue;
        public ProgressBar expBar;
        public ProgressBar hpBar;
        public RelativeLayout resultPanel;
        public TextView leftLevel;
        public TextView rightLevel;
        public TextView leftDelta;
        public TextView rightDelta;
        public TextView resultLabel;

        public FightRowHolder(int id) {
            this.leftSelected = false;
            this.rightSelected = false;
            this.root = (View) FightHelper.getRowViews().get(id);
            this.container = this.root.findViewById(R.id.container);
            this.topPanel = (LinearLayout) this.root.findViewById(R.id.pet_left_bar);
            this.topIcon = (ImageView) this.root.findViewById(R.id.pet_left_decoration);
            this.secondaryImage = (ImageView) this.root.findViewById(R.id.pet_left_pic);
            this.badgeImage = (ImageView) this.root.findViewById(R.id.pet_left_pic_2);
            this.nameText = (TextView) this.root.findViewById(R.id.pet_left_text);
            this.levelBadge = (TextView) this.root.findViewById(R.id.pet_left_match);
            this.statText = (TextView) this.root.findViewById(R.id.pet_left_stat);
            this.extraText = (TextView) this.root.findViewById(R.id.pet_left_extra);
            this.rarityIcon = (ImageView) this.root.findViewById(R.id.pet_left_rarity);
            this.leftPanel = this.root.findViewById(R.id.pet_left_card);
            this.leftTag = (TextView) this.root.findViewById(R.id.pet_match_TAG);
            this.leftValue = (TextView) this.root.findViewById(R.id.pet_match_TAGvalue);
            this.fighterPanel = (LinearLayout) this.root.findViewById(R.id.pet_right_bar);
            this.fighterImage = (ImageView) this.root.findViewById(R.id.pet_right_pic);
            this.fighterName = (TextView) this.root.findViewById(R.id.pet_right_text);
            this.fighterLevel = (TextView) this.root.findViewById(R.id.pet_right_level);
            this.fighterStat = (TextView) this.root.findViewById(R.id.pet_right_stat);
            this.fighterExtra = (TextView) this.root.findViewById(R.id.pet_right_extra);
            this.fighterBonus = (TextView) this.root.findViewById(R.id.pet_right_xp);
            this.fighterBadge = (TextView) this.root.findViewById(R.id.pet_right_xp_badge);
            this.fighterRarity = (ImageView) this.root.findViewById(R.id.pet_right_decoration);
            this.fighterTag = this.root.findViewById(R.id.pet_right_match);
            this.fighterTagText = (TextView) this.root.findViewById(R.id.pet_right_TAG);
            this.tagValue = (TextView) this.root.findViewById(R.id.pet_right_status_title);
            this.expBar = (ProgressBar) this.root.findViewById(R.id.pet_right_bar_1);
            this.hpBar = (ProgressBar) this.root.findViewById(R.id.pet_right_bar_2);
            this.resultPanel = (RelativeLayout) this.root.findViewById(R.id.match_result_panel);
            this.leftLevel = (TextView) this.resultPanel.findViewById(R.id.pet_left_value);
            this.rightLevel = (TextView) this.resultPanel.findViewById(R.id.pet_right_status_value);
            this.leftDelta = (TextView) this.resultPanel.findViewById(R.id.pet_left_delta);
            this.rightDelta = (TextView) this.resultPanel.findViewById(R.id.pet_right_delta);
            this.resultLabel = (TextView) this.resultPanel.findViewById(R.id.pet_center_bar);
        }
    }

    /**
     * Filled in animateFight's third stage: leftWon is F's result, leftHp and rightHp are the two
     * final values, and the percentages are the level percentages.
     */
    public static class FightStats {
        public boolean leftWon;
        public int leftHp;
        public int rightHp;
        public int leftPercent;
        public int rightPercent;
        public int[] steps = null;

        public void setSteps(int[] steps) {
            this.steps = steps;
        }

        public void update(boolean leftWon, int leftHp, int rightHp, int leftPercent, int rightPercent) {
            this.leftWon = leftWon;
            this.leftHp = leftHp;
            this.rightHp = rightHp;
            this.leftPercent = leftPercent;
            this.rightPercent = rightPercent;
        }
    }
}
