/*
 * Fragment that builds the settings screen from code: buildOptionList clears the container and
 * appends section headers, one row per option and a music folder card. Each option is stored in
 * GameData under one of the static key strings below. Single-choice rows store the index of the
 * chosen value, and the one multi-value row, the second sound key, stores an array of flags.
 * Picking a value saves it, shows a toast, rebuilds the whole list so every summary is current,
 * and then runs the side effect tied to that key in the row's click handler.
 */
package com.galleto.gms.activities;

import app.bait.BackupManager;
import app.bait.GameData;
import app.cards.Action;
import app.cards.AppUtils;
import app.cards.DebouncedClickListener;
import app.cards.FightHelper;
import app.core.BaitManager;
import app.core.DialogHelper;
import app.core.EncounterSlots;
import app.core.MusicPlayer;
import app.core.ScreenNavigator;
import app.core.SpeciesData;

import com.galleto.gms.R;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class OptionsActivity extends Fragment {
    private FragmentActivity hostActivity;
    private RelativeLayout rootView;
    LinearLayout optionsContainer;
    Button closeButton;
    /**
     * These strings are both the GameData storage keys and the values the click handler compares,
     * ignoring case, to pick a side effect, so renaming one moves where its value is stored.
     */
    public static String imageStyleKey = "imgstyl";
    public static String imageFilterKey = "imgfilt";
    public static String notificationStateKey = "notifst";
    public static String soundSelectKey = "soundsel";
    public static String secondSoundSelectKey = "soundsel2";
    public static String networkMapKey = "netmap";
    public static String dexKey = "dex";
    public static String dexTypeKey = "dextype";
    public static String newDexKey = "newdex";
    public static String teamPreviewKey = "teampr";
    public static String behaviorNotifyKey = "behavnot";
    public static String badgeHiderKey = "badgehider";
    public static String swarmActivateKey = "swarmact";
    public static String locationTrackKey = "loctrk";
    public static String visibleWildKey = "viswild";
    public static String screenOnKey = "screenon";
    public static String battleBackgroundKey = "battlebg";
    public static String npcBattleKey = "npcbattle";
    public static String boxManagerKey = "boxmng";
    public static String statusAccessKey = "statusacs";
    public static String abilitySpanKey = "abkspan";
    public static String measureSystemKey = "meassys";
    public static String monsterNamesKey = "monnames";

    /**
     * Static bridges the row listeners use to reach this fragment's private helpers.
     */
    static boolean isSecondSoundSelectFor(OptionsActivity activity, String key) {
        return activity.isSecondSoundSelect(key);
    }

    static String summarizeSelection(OptionsActivity activity, String key, String[] choices, boolean[] flags) {
        return activity.buildSelectionSummary(key, choices, flags);
    }

    static String formatMessage(OptionsActivity activity, int resId, Object[] args) {
        return activity.formatText(resId, args);
    }

    static void rebuildOptions(OptionsActivity activity) {
        activity.buildOptionList();
    }

    /**
     * Card that shows the music folder, preferring the path of the stored Uri over the stored
     * plain path; with neither it shows the no-folder text and omits the track count.
     */
    private void addProfileCard() {
        LinearLayout card = new LinearLayout(this.hostActivity);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.setMargins(this.toPixels(5), this.toPixels(5), this.toPixels(5), this.toPixels(10));
        card.setLayoutParams(cp);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(this.toPixels(10), this.toPixels(10), this.toPixels(10), this.toPixels(10));
        card.setBackgroundResource(R.drawable.simple_card_background);

        String path = null;
        Uri dataUri = GameData.getMusicFolderUri();
        if(dataUri != null) {
            path = dataUri.getPath();
        } else {
            String path2 = GameData.getMusicFolderPath();
            if(path2 != null) {
                path = path2;
            }
        }

        TextView label = new TextView(this.hostActivity);
        label.setText(path == null ? this.formatText(R.string.conf_dir_nodir) : this.formatText(R.string.conf_dir_showdir, path));
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(-1, -2);
        card.addView(label, labelParams);

        // The track count line is added only when a folder is known.
        if(path != null) {
            int trackCount = MusicPlayer.getTrackCount();
            TextView countView = new TextView(this.hostActivity);
            countView.setText(this.formatText(R.string.conf_folder_label, Integer.valueOf(trackCount)));
            LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-1, -2);
            card.addView(countView, countParams);
        }

        card.setClickable(true);
        card.setOnClickListener(new DebouncedClickListener() {
            private void rebuild() {
                OptionsActivity.rebuildOptions(OptionsActivity.this);
            }

            @Override
            public void onDebouncedClick(View clickedView) {
                // The chooser gets a callback that rebuilds the list, which updates this card's
                // folder label and track count.
                MusicPlayer.chooseFolder(() -> rebuild());
            }
        });
        card.setEnabled(true);
        this.optionsContainer.addView(card);
    }

    /**
     * Single-value row: the stored option is one index into the values.
     */
    private void addChoiceOption(String optionKey, String[] choices) {
        this.addOptionRow(optionKey, choices, false);
    }

    // choices[0] is the option title, the remaining entries are the selectable values
    private void addOptionRow(String optionKey, String[] choices, boolean multiValue) {
        LinearLayout row = (LinearLayout)this.hostActivity.getLayoutInflater().inflate(R.layout.view_options, null);
        TextView title = (TextView)row.findViewById(R.id.vopt_option_header);
        TextView value = (TextView)row.findViewById(R.id.vopt_option_option);
        title.setText(choices[0]);

        String summary;
        if(!multiValue) {
            // Stored index i maps to choices[i + 1]; with {title, A, B}, index 1 shows B and index
            // 2 falls back to A.
            int idx = GameData.getOptionIndex(optionKey);
            // Fall back to the first value when the stored index is out of range
            summary = choices[idx + 1 >= choices.length ? 1 : idx + 1];
        } else {
            // Multi-value rows show a summary of every selected value instead of one entry.
            summary = this.buildSelectionSummary(optionKey, choices, GameData.getOptionFlags(optionKey));
        }

        // The chosen text is wrapped by the app_butbr_show string before display.
        value.setText(this.formatText(R.string.app_butbr_show, summary));
        row.setClickable(true);
        row.setOnClickListener(new DebouncedClickListener() {
            // Saves index idx for the key, toasts the title with choices[idx + 1], and rebuilds
            // the list before any side effect, so the side effects see the new stored value.
            private void cycleOption(String key, int idx, String[] choices) {
                GameData.setOptionIndex(key, idx);
                DialogHelper.showToast(OptionsActivity.formatMessage(OptionsActivity.this, R.string.conf_set_single, new Object[]{choices[0], choices[idx + 1]}));
                OptionsActivity.rebuildOptions(OptionsActivity.this);

                // Only the first matching branch runs, and keys not named here, such as newdex or
                // npcbattle, only save and rebuild.
                if(key.equalsIgnoreCase(OptionsActivity.locationTrackKey) ||
                        key.equalsIgnoreCase(OptionsActivity.imageStyleKey) ||
                        key.equalsIgnoreCase(OptionsActivity.imageFilterKey) ||
                        key.equalsIgnoreCase(OptionsActivity.measureSystemKey) ||
                        key.equalsIgnoreCase(OptionsActivity.networkMapKey)) {
                    BaitManager.resetUi();
                } else if(key.equalsIgnoreCase(OptionsActivity.dexKey)) {
                    DexActivity.clearState();
                } else if(key.equalsIgnoreCase(OptionsActivity.teamPreviewKey)) {
                    MainActivity.clearCircleMode();
                } else if(key.equalsIgnoreCase(OptionsActivity.behaviorNotifyKey)) {
                    MainActivity.updateTimerVisibility();
                } else if(key.equalsIgnoreCase(OptionsActivity.abilitySpanKey)) {
                    BackupManager.updateInterval();
                } else if(key.equalsIgnoreCase(OptionsActivity.screenOnKey)) {
                    // Only index 1 keeps the screen on; any other index turns it off.
                    MainActivity.setKeepScreenOn(idx == 1);
                } else if(key.equalsIgnoreCase(OptionsActivity.battleBackgroundKey)) {
                    FightHelper.clearRowViews();
                } else if(key.equalsIgnoreCase(OptionsActivity.swarmActivateKey)) {
                    BaitManager.loadSeekingFlag();
                } else if(key.equalsIgnoreCase(OptionsActivity.dexTypeKey)) {
                    SpeciesData.updateDisplay();
                    DexActivity.requestReset();
                } else if(key.equalsIgnoreCase(OptionsActivity.visibleWildKey)) {
                    MainActivity.resetAreaMonsterMarkers();
                    // After the markers reset, encounter slots are regenerated only for indices 0
                    // and 1 and only once BaitManager reports ready.
                    if(idx < 2 && BaitManager.ready) {
                        EncounterSlots.generateAll();
                    }
                } else if(key.equalsIgnoreCase(OptionsActivity.monsterNamesKey)) {
                    SpeciesData.updateDisplay();
                    DexActivity.requestReset();
                    MainActivity.requestTimerRefresh();
                    MainActivity.activateSelectedCell();
                }
            }

            // Saves the flag array for the key, toasts the title with the new summary and rebuilds
            // the list; only the second sound key also refreshes the music player.
            private void applySelection(String key, boolean[] flags, String[] choices) {
                GameData.setOptionFlags(key, flags);
                DialogHelper.showToast(OptionsActivity.formatMessage(OptionsActivity.this, R.string.conf_set_single, new Object[]{choices[0], OptionsActivity.summarizeSelection(OptionsActivity.this, key, choices, flags)}));
                OptionsActivity.rebuildOptions(OptionsActivity.this);

                if(key.equalsIgnoreCase(OptionsActivity.secondSoundSelectKey)) {
                    MusicPlayer.refreshSettings();
                }
            }

            @Override
            public void onDebouncedClick(View clickedView) {
                if(!multiValue) {
                    String header = OptionsActivity.formatMessage(OptionsActivity.this, R.string.conf_set_message, new Object[]{choices[0]});
                    int len = choices.length;
                    // The display arrays drop the title, so dialog entry i is value choices[i + 1]
                    // and stored index i.
                    String[] displayChoices = new String[len - 1];
                    Action[] actions = new Action[len - 1];
                    for(int i = 0; i < len - 1; i++) {
                        // A per-iteration copy of i lets each lambda keep its own index.
                        int capturedValue = i;
                        displayChoices[i] = choices[capturedValue + 1];
                        actions[i] = () -> cycleOption(optionKey, capturedValue, choices);
                    }
                    DialogHelper.showItemsDialog(header, displayChoices, actions, null);
                } else {
                    String header = OptionsActivity.formatMessage(OptionsActivity.this, R.string.conf_multi_message, new Object[]{choices[0]});
                    int len = choices.length;
                    String[] displayChoices = new String[len - 1];
                    System.arraycopy(choices, 1, displayChoices, 0, len - 1);
                    // Flags start from the saved array; entries past its end default to true for
                    // the second sound key and false otherwise, so 4 values with 2 saved flags
                    // give {saved0, saved1, true, true}.
                    boolean[] flags = new boolean[len - 1];
                    boolean[] saved = GameData.getOptionFlags(optionKey);
                    for(int i = 0; i < len - 1; i++) {
                        if(saved != null && i < saved.length) {
                            flags[i] = saved[i];
                        } else {
                            flags[i] = OptionsActivity.this.isSecondSoundSelect(optionKey);
                        }
                    }
                    // The confirm action hands this same flags array to applySelection, which
                    // saves it.
                    DialogHelper.showMultiChoiceDialog(header, null, displayChoices, flags,
                            OptionsActivity.formatMessage(OptionsActivity.this, R.string.conf_skip_hint, new Object[0]), false,
                            () -> applySelection(optionKey, flags, choices), null);
                }
            }
        });

        // Margins are applied when the row is added because the view was inflated with no parent.
        row.setEnabled(true);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.setMargins(this.toPixels(5), this.toPixels(5), this.toPixels(5), this.toPixels(10));
        this.optionsContainer.addView(row, rowParams);
    }

    /**
     * Bold left-aligned label that starts a group of rows.
     */
    private void addSectionHeader(String text) {
        TextView header = new TextView(this.hostActivity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(this.toPixels(8), this.toPixels(10), this.toPixels(8), this.toPixels(4));
        header.setLayoutParams(params);
        header.setGravity(Gravity.LEFT);
        header.setTypeface(null, Typeface.BOLD);
        header.setText(text);
        this.optionsContainer.addView(header);
    }

    /**
     * Reads a string array resource, filled in with args, which places the option title at index
     * 0.
     */
    private String[] getOptionChoices(int resId, Object... args) {
        return AppUtils.getFormattedStringArray(resId, args);
    }

    /**
     * Also the default for any flag missing from the saved array: true only for the second sound
     * key.
     */
    private boolean isSecondSoundSelect(String key) {
        return key.equalsIgnoreCase(OptionsActivity.secondSoundSelectKey);
    }

    /**
     * Builds the multi-value summary: all values selected gives conf_all_selected, none gives
     * conf_none_selected, otherwise the first selected name followed by each later one wrapped in
     * stxt_and. With {T, A, B, C} and flags {true, false, true}, the result is "A" plus stxt_and
     * applied to "C". With no values the loop never runs and the all-selected text is returned.
     */
    private String buildSelectionSummary(String key, String[] choices, boolean[] flags) {
        List selectedIndices = new ArrayList();
        boolean allSelected = true;
        boolean noneSelected = true;

        for(int i = 0; i < choices.length - 1; i++) {
            boolean selected = flags != null && i < flags.length ? flags[i] : this.isSecondSoundSelect(key);
            if(selected) {
                noneSelected = false;
            } else {
                allSelected = false;
            }
            if(selected) {
                // Storing i + 1 lets the indices point straight into choices, skipping the title.
                selectedIndices.add(Integer.valueOf(i + 1));
            }
        }

        if(allSelected) {
            return this.formatText(R.string.conf_all_selected);
        }

        if(noneSelected) {
            return this.formatText(R.string.conf_none_selected);
        }

        StringBuilder result = new StringBuilder();
        for(int i = 0; i < selectedIndices.size(); i++) {
            if(i == 0) {
                result.append(choices[((Integer)selectedIndices.get(i)).intValue()]);
            } else {
                result.append(this.formatText(R.string.stxt_and, choices[((Integer)selectedIndices.get(i)).intValue()]));
            }
        }
        return result.toString();
    }

    private String formatText(int resId, Object... args) {
        return AppUtils.getString(resId, args);
    }

    private int toPixels(int dp) {
        return AppUtils.dpToPxWith(dp, this.getResources());
    }

    /**
     * Row order here is the order on screen; some rows appear only when their data or platform
     * condition holds, so a stored index is only shown when its row exists.
     */
    private void buildOptionList() {
        this.optionsContainer.removeAllViews();

        this.addSectionHeader(this.formatText(R.string.conf_game_header));
        this.addChoiceOption(dexKey, this.getOptionChoices(R.array.dexoptions));
        if(SpeciesData.shinyEnabled) {
            this.addChoiceOption(dexTypeKey, this.getOptionChoices(R.array.shinyinfooptions));
        }
        this.addChoiceOption(newDexKey, this.getOptionChoices(R.array.newinfooptions));

        this.addSectionHeader(this.formatText(R.string.conf_phone_header));
        this.addChoiceOption(teamPreviewKey, this.getOptionChoices(R.array.teamoptions, SpeciesData.ppKeyword));
        this.addChoiceOption(behaviorNotifyKey, this.getOptionChoices(R.array.behaviornotificationoptions));
        // The literal "badgehider" matches badgeHiderKey.
        if(GameData.isOptionEnabled("badgehider")) {
            this.addChoiceOption(badgeHiderKey, this.getOptionChoices(R.array.badgehideroptions, AppUtils.capitalize(SpeciesData.badgeKeyword), AppUtils.toLowerLocale(SpeciesData.badgeKeyword)));
        }
        this.addChoiceOption(swarmActivateKey, this.getOptionChoices(R.array.swarmoptions));
        this.addChoiceOption(locationTrackKey, this.getOptionChoices(R.array.locationoptions));
        this.addChoiceOption(visibleWildKey, this.getOptionChoices(R.array.visiblewildoptions));

        this.addSectionHeader(this.formatText(R.string.conf_misc_header));
        this.addChoiceOption(screenOnKey, this.getOptionChoices(R.array.screenaonoptions));
        this.addChoiceOption(battleBackgroundKey, this.getOptionChoices(R.array.battlebgoptions));
        this.addChoiceOption(npcBattleKey, this.getOptionChoices(R.array.npcbattleoptions));
        this.addChoiceOption(boxManagerKey, this.getOptionChoices(R.array.boxmanagedoptions));
        this.addChoiceOption(statusAccessKey, this.getOptionChoices(R.array.statusoptions));
        this.addChoiceOption(abilitySpanKey, this.getOptionChoices(R.array.abilityspanoptions));
        this.addChoiceOption(measureSystemKey, this.getOptionChoices(R.array.measuresystemoptions));
        // Monster name styles are added after the built-in values, so with base {title, X, Y} and
        // two styles, stored index 2 selects the first style; without styles the row is left out.
        List nameStyles = SpeciesData.monsterNameStyles;
        if(nameStyles != null) {
            int n = nameStyles.size();
            String[] baseOptions = this.getOptionChoices(R.array.monsternameoptions);
            String[] combined = new String[baseOptions.length + n];
            System.arraycopy(baseOptions, 0, combined, 0, baseOptions.length);
            for(int i = 0; i < n; i++) {
                // Each style contributes the second element of its Pair as the displayed name.
                combined[baseOptions.length + i] = (String)((Pair)SpeciesData.monsterNameStyles.get(i)).second;
            }
            this.addChoiceOption(monsterNamesKey, combined);
        }

        this.addSectionHeader(this.formatText(R.string.conf_visual_header));
        String[] customStyles = SpeciesData.imageStyles;
        // Custom image styles are added after the built-in ones the same way; when they are null
        // the image style row is not shown at all.
        if(customStyles != null) {
            int cn = customStyles.length;
            String[] baseStyles = this.getOptionChoices(R.array.imagestyleoptions);
            String[] mergedStyles = new String[baseStyles.length + cn];
            System.arraycopy(baseStyles, 0, mergedStyles, 0, baseStyles.length);
            System.arraycopy(SpeciesData.imageStyles, 0, mergedStyles, baseStyles.length, cn);
            this.addChoiceOption(imageStyleKey, mergedStyles);
        }
        this.addChoiceOption(imageFilterKey, this.getOptionChoices(R.array.imagefilteroptions));
        // The notification option is shown only on API level 23 and above.
        if(Build.VERSION.SDK_INT >= 23) {
            this.addChoiceOption(notificationStateKey, this.getOptionChoices(R.array.notificationstateoptions, SpeciesData.monsterKeyword));
        }

        this.addSectionHeader(this.formatText(R.string.conf_music_header));
        // The only multi-value row, followed directly by the music folder card.
        this.addOptionRow(secondSoundSelectKey, this.getOptionChoices(R.array.musicsoptions), true);
        this.addProfileCard();

        this.addSectionHeader(this.formatText(R.string.conf_other_header));
        this.addChoiceOption(networkMapKey, this.getOptionChoices(R.array.networkmapoptions));
    }

    public void onOptionsChanged() {
    }

    /**
     * Public way to rebuild the whole options list.
     */
    public void refresh() {
        this.buildOptionList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Like the items screen, this only inflates and binds views; the list is empty until
        // refresh or rebuildOptions runs.
        this.hostActivity = super.getActivity();
        this.rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_options, container, false);
        this.optionsContainer = (LinearLayout)this.rootView.findViewById(R.id.fopt_linear_main);
        this.closeButton = (Button)this.rootView.findViewById(R.id.fopt_close_button);
        this.closeButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                ScreenNavigator.showMain();
            }
        });

        return this.rootView;
    }
}
