/*
 * Runs the startup sequence behind the splash screen: privacy policy acceptance, runtime
 * permissions, a background-restriction warning, storage folder setup, pack selection, and then
 * either loading existing save data or creating it from scratch or from a backup. Each step calls
 * the next only after its dialog is answered, so the chain is driven by callbacks rather than a
 * loop. Several steps re-enter earlier ones on cancel or retry. Dialogs go through queueDialog,
 * which keeps one pending dialog action in static state. The activity is stored statically when
 * the view is created, and loadGameOnUi hands control to MainActivity.startGame on the UI thread.
 */
package com.galleto.gms.activities;

import com.galleto.gms.R;

import app.cards.Action;
import app.cards.AppUtils;
import app.cards.BackupInfo;
import app.cards.ListCallback;

import app.core.AppPrefs;
import app.core.DataPackStorage;
import app.core.DialogHelper;
import app.core.DialogHelper.DialogBuilder;
import app.core.ScreenNavigator;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.documentfile.provider.DocumentFile;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the splash layout. Most steps are static so that dialog callbacks and the
 * backup reader thread can continue the chain without a fragment instance.
 */
public class SplashActivity extends Fragment {

    /**
     * Set in onCreateView. Permission handling, showBackupPicker, loadGameOnUi and
     * hideSplashLayout read it, so it must be set before any of them runs.
     */
    private static MainActivity mainActivity;
    /**
     * The inflated view returned from onCreateView. hideSplashLayout does not use this field; it
     * looks the layout up by id through the activity instead.
     */
    private RelativeLayout splashLayout;
    /**
     * The single dialog action held by queueDialog, replaced each time a non-null dialog is
     * queued.
     */
    private static Action pendingDialog;

    /**
     * Tags this fragment's permission request so that onRequestPermissionsResult handles only its
     * own results and passes any other code to the superclass.
     */
    private final int permissionRequestCode = 124;

    /**
     * Lists backups for the pack, also accepting the names in compatibleBackups. If backups exist
     * it shows the picker. Null and empty results are treated alike: a message is shown, and its
     * Ok goes back to checkSaveData, so the user returns to the new-or-load choice.
     */
    private static void loadBackupFile(final BackupInfo selectedPack) {
        List<DocumentFile> backupFiles = DataPackStorage.listBackups(selectedPack.packName, selectedPack.compatibleBackups, false);
        if (backupFiles == null || backupFiles.isEmpty()) {
            //There isn't any file, you fool
            DialogHelper.showMessageDialog(
                    "No backup found.\n\nMake sure you create a backup using a recent version of the game.",
                    "Ok",
                    () -> checkSaveData(selectedPack)
            );
        } else {
            showBackupPicker(backupFiles, selectedPack);
        }
    }

    /**
     * Makes sure a base storage folder exists before packs are loaded. initStorage runs first on
     * every call, including the call from onFolderPicked, so hasStorageFolder sees a folder that
     * was just stored.
     */
    private static void setupStorage() {
        DataPackStorage.initStorage();

        if (!DataPackStorage.hasStorageFolder()) {
            // On API 30 and later, the user selects the folder in a picker. onFolderPicked stores
            // a chosen Uri and calls this method again, so once a folder is saved the check above
            // passes and pack loading follows.
            if (Build.VERSION.SDK_INT >= 30) {
                DialogHelper.showMessageDialog(
                        "Due to android 11+ restrictions, the user has to manually select a folder for the game files.\n\n" +
                        "In the next screen, create or select a folder in which the game will save files.\n" +
                        "We suggest creating a folder named \"GPS Monster Scouter\".",
                        "Ok, I'm ready!",
                        () -> DataPackStorage.requestFolderAccess("Select game folder", DataPackStorage.primaryStorageUri(), 77, null)
                );
            } else {
                // Below API 30 there is no picker path, so the chain stops at this message with no
                // follow-up action.
                DialogHelper.showMessageDialog("App storage directories could not be created on this device. Contact the author for more informations.", "Ok", null);
            }
        } else pickStorageFolder();
    }

    /**
     * Loads the available packs and queues the dialog that loadPacks returns. The callback reruns
     * the whole load when it receives a null pack; otherwise it moves on to the save data check
     * for the chosen pack.
     */
    private static void pickStorageFolder() {
        queueDialog(DataPackStorage.loadPacks(selectedPack -> {
            if (selectedPack == null) pickStorageFolder();
            else checkSaveData(selectedPack);
        }));
    }

    /**
     * Warns about background restriction only on API 28 and later, where
     * ActivityManager.isBackgroundRestricted is available. Older versions and apps that are not
     * restricted go straight to setupStorage.
     */
    private static void checkBackgroundRestriction() {
        if (Build.VERSION.SDK_INT >= 28) {
            ActivityManager am = (ActivityManager) MainActivity.instance.getSystemService(Context.ACTIVITY_SERVICE);
            if (am.isBackgroundRestricted()) {
                // Queue setup storage dialog
                if (AppPrefs.isDontAskBackground()) {
                    // The user chose earlier not to be asked again, so the warning is skipped
                    // while the restriction stays on.
                    setupStorage();
                } else {
                    // Every button leads on to setupStorage except the settings button. That
                    // button opens the app details screen, and the chain resumes only when
                    // onResume restarts it after the user returns.
                    queueDialog(
                            new DialogBuilder(
                                    "<br/>Attention!<br/>" +
                                            "The game is currently restricted by Android, and won't receive GPS positions while in background.<br/><br/>" +
                                            "To make it work in background, you need to change the settings:<br/>" +
                                            "1) Enter the <b>Battery section</b><br/>" +
                                            "2) Turn <b>ON</b> the setting <b>\"Allow background activity\"</b><br/>" +
                                            "3) Come back to the game<br/>",
                                    "Take me to the settings!", "No thanks.")
                                    .setHtmlMessage().setTitle("Android Restrictions")
                                    .setPositiveStyleDefault()
                                    .setPositiveAction(new Action() {
                                        @Override
                                        public void call() {
                                            Intent i = new Intent();
                                            i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            i.setData(Uri.fromParts("package", MainActivity.instance.getPackageName(), null));

                                            // Clears the dismissed flag so that the next No thanks
                                            // counts as a first refusal again.
                                            AppPrefs.setBackgroundDismissed(false);

                                            MainActivity.instance.startActivity(i);
                                        }
                                    })
                                    .setNegativeAction(new Action() {
                                        @Override
                                        public void call() {
                                            // Refusal takes two steps. The first No thanks sets
                                            // the dismissed flag and continues. A second No
                                            // thanks, while the flag is still set, asks whether to
                                            // remember the choice. Example: refuse, reopen the
                                            // app, refuse again, and the remember prompt appears.
                                            if (AppPrefs.isBackgroundDismissed()) {
                                                queueDialog(
                                                        new DialogBuilder("Do you want the game to remember this choice?", "Keep asking", "Don't ask again")
                                                                .setNegativeStyleDanger().setPositiveAction(new Action() {
                                                                    @Override
                                                                    public void call() {
                                                                        // Keep asking leaves both flags unchanged, so the
                                                                        // next run shows the warning and then the remember
                                                                        // prompt again.
                                                                        setupStorage();
                                                                    }
                                                                }).setNegativeAction(new Action() {
                                                                    @Override
                                                                    public void call() {
                                                                        // With this flag stored, the check at the top skips
                                                                        // the warning on later runs for as long as the
                                                                        // restriction stays on.
                                                                        AppPrefs.setDontAskBackground(true);
                                                                        setupStorage();
                                                                    }
                                                                })
                                                                .show2()
                                                );
                                            } else {
                                                AppPrefs.setBackgroundDismissed(true);
                                                setupStorage();
                                            }
                                        }
                                    }).show2()
                    );
                }
            } else {
                // The app is not restricted, so both flags are reset. If the restriction is turned
                // on again, the warning and its two-step refusal start fresh.
                AppPrefs.setBackgroundDismissed(false);
                AppPrefs.setDontAskBackground(false);
                setupStorage();
            }
        } else setupStorage();
    }

    /**
     * Collects the permissions still missing at this API level and requests them together. If none
     * are missing it goes straight to checkBackgroundRestriction; otherwise the answer arrives in
     * onRequestPermissionsResult.
     */
    private void requestPermissions() {
        final List<String> permissions = new ArrayList<>();
        boolean shouldRationale = false;

        if (ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);

            // Check if rationale should be shown to FINE LOCATION
            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION))
                shouldRationale = true;
        }

        // Storage write permission is requested only below API 33. From API 33 notification
        // permission is requested in its place.
        if (Build.VERSION.SDK_INT < 33 &&
                ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Check if rationale should be shown to WRITE_EXTERNAL_STORAGE
            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                shouldRationale = true;
        }

        if (Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(android.Manifest.permission.POST_NOTIFICATIONS);

            // Check if rationale should be shown to POST_NOTIFICATIONS
            if (ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, android.Manifest.permission.POST_NOTIFICATIONS))
                shouldRationale = true;
        }

        // shouldRationale is true when any missing permission reports that a rationale should be
        // shown, so a single explanation dialog covers all of them. Its negative button closes the
        // activity.
        if (permissions.size() > 0) {
            if (shouldRationale) {
                // There is at least one denied permission. If not allowed, app won't work fine.
                queueDialog(
                        new DialogBuilder("You need to grant access to GPS, Storage and Notifications, or the app won't work.", "Ok, fine", "Don't want to")
                                .setPositiveStyleDefault().setPositiveAction(new Action() {
                                    @Override
                                    public void call() {
                                        // The list is final so that this callback can still read
                                        // it after requestPermissions has returned.
                                        ActivityCompat.requestPermissions(mainActivity, permissions.toArray(new String[permissions.size()]), permissionRequestCode);
                                    }
                                }).setNegativeAction(() -> {
                                    // Close the app
                                    mainActivity.finish();
                                }).show2()
                );
            } else {
                // Immediately show permission request
                ActivityCompat.requestPermissions(mainActivity, permissions.toArray(new String[permissions.size()]), permissionRequestCode);
            }
        } else checkBackgroundRestriction();
    }

    /**
     * Shows the policy text from assets until it is accepted. After acceptance the method calls
     * itself, which now takes the else branch to requestPermissions, so permissions are never
     * requested before acceptance.
     */
    private void showPrivacyPolicy() {
        if (!AppPrefs.isPrivacyPolicyAccepted()) {
            queueDialog(
                new DialogBuilder(DataPackStorage.readAssetText("privacypolicy.txt"), "I accept", "Close application")
                    .setPositiveStyleDefault().setTitle("Privacy Policy").setHtmlMessage()
                    .setPositiveAction(new Action() {
                        @Override
                        public void call() {
                            AppPrefs.acceptPrivacyPolicy();
                            showPrivacyPolicy();
                        }
                    }).setNegativeAction(new Action() {
                        @Override
                        public void call() {
                            // Close the app
                            mainActivity.finish();
                        }
                    }).show2()
            );
        } else requestPermissions();
    }

    /**
     * Final step before the game starts. With existing save data it restores the pack at once
     * using the saved gens set; otherwise it asks whether to start fresh or load a backup. Backup
     * imports also come back here after writing the save file, which is why the file check comes
     * first.
     */
    private static void checkSaveData(final BackupInfo selectedPack) {
        // check if the savedata is present
        if (DataPackStorage.internalFileExists(selectedPack.packName + ".savedata")) {
            // Load the data
            final HashSet<Integer> savedGens = DataPackStorage.readSavedGens(selectedPack.packName);

            // restorePack must report success before the game starts; on failure nothing further
            // happens here. On this path the range passed to startGame is null, even when saved
            // gens exist.
            if (DataPackStorage.restorePack(selectedPack.json, selectedPack.lookupA, selectedPack.lookupB, savedGens)) {
                loadGameOnUi(null);
            }
        } else {
            String dlgTitle = "Create/Load save data\n(" + selectedPack.packPublicName + ")";

            // Queue the create savedata dialogue
            queueDialog(
                    new DialogBuilder("Looks like your adventure has yet to start!\n\nDo you want to load a previously saved backup, or start a new adventure?",
                            "Start new adventure!", "Load backup").setTitle(dlgTitle)
                            .setPositiveAction(() -> {
                                // Check if there are gens in selected pack, if any, show the dialog to choose.
                                if (selectedPack.gens == null) {
                                    // Packs without gens are restored with a null set and start
                                    // with no range. Packs with gens first ask which ones to
                                    // include.
                                    if (DataPackStorage.restorePack(selectedPack.json, selectedPack.lookupA, selectedPack.lookupB, null)) {
                                        loadGameOnUi(null);
                                    }
                                } else {
                                    queueDialog(AppUtils.showChoiceDialog(true, selectedPack.packPublicName, selectedPack.gens, null,
                                            new ListCallback() {
                                        @Override
                                        public void accept(List value) {
                                            // The chosen list becomes a set for restorePack, while
                                            // the original list is passed on as the range for
                                            // startGame.
                                            HashSet<Integer> gensSet = new HashSet<>(value);

                                            if (DataPackStorage.restorePack(selectedPack.json, selectedPack.lookupA, selectedPack.lookupB, gensSet)) {
                                                loadGameOnUi(value);
                                            }
                                        }
                                    }, new Action() {
                                        @Override
                                        public void call() {
                                            // Cancelling the gens choice returns to the splash
                                            // screen without restoring anything.
                                            ScreenNavigator.showSplash();
                                        }
                                    }));
                                }
                            })
                            .setNegativeAction(() -> loadBackupFile(selectedPack))
                            .setCancelAction(() -> {
                                // Cancelling the first dialog forgets the last pack before
                                // returning to the splash screen, so the pack list is offered
                                // again.
                                DataPackStorage.clearLastPack();
                                ScreenNavigator.showSplash();
                            }).show2()
            );
        }
    }

    /**
     * Orders backups newest first by the twelve-digit yyyyMMddHHmm stamp that follows "_data_" in
     * the file name. Names whose stamp cannot be read are compared in plain string order instead.
     */
    private static class AutoSaveDateComparator implements Comparator<DocumentFile> {
        @Override
        public int compare(DocumentFile documentFile1, DocumentFile documentFile2) {
            String f1 = documentFile1.getName();
            String f2 = documentFile2.getName();

            try {
                // If "_data_" is absent, indexOf returns -1 and the cut starts at index 5. A short
                // name throws IndexOutOfBoundsException; that exception, or a parse failure, falls
                // through to the name comparison.
                String date1 = f1.substring(f1.indexOf("_data_") + 6);
                String date2 = f2.substring(f2.indexOf("_data_") + 6);
                date1 = date1.substring(0, 12);
                date2 = date2.substring(0, 12);
                long d1 = backupDateFormat.parse(date1).getTime();
                long d2 = backupDateFormat.parse(date2).getTime();
                // The larger time comes first, which gives descending order, so the most recent
                // backup tops the picker.
                if (d1 > d2) return -1;
                else if (d1 < d2) return 1;
                else return 0;
            } catch (ParseException | IndexOutOfBoundsException e) {
                return f1.compareTo(f2);
            }
        }
    }

    /**
     * Shared by the comparator and the label builder. Locale.ENGLISH keeps parsing of the numeric
     * stamp independent of the device locale.
     */
    private static final DateFormat backupDateFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);

    /**
     * Sorts the list in place, then builds one label and one action per file at the same index. It
     * queues an items dialog whose cancel action goes back to checkSaveData.
     */
    private static void showBackupPicker(final List<DocumentFile> backupFiles, final BackupInfo selectedPack) {
        int len = backupFiles.size();

        Collections.sort(backupFiles, new AutoSaveDateComparator());
        String[] strs = new String[len];
        Action[] acts = new Action[len];
        String str;

        // Labels use the device's own date and time formats, while the stamp in the file name is
        // always parsed with backupDateFormat.
        java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(mainActivity);
        java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(mainActivity);

        DocumentFile sf;
        for (int i = 0; i < len; i++) {
            sf = backupFiles.get(i);

            str = sf.getName();

            //Only change format if it's good
            try {
                boolean auto = false;
                if (str.startsWith("auto_")) auto = true;
                // For a name containing "backup_", then a pack name, then "_data_", the text
                // between the two markers becomes the bracketed pack. A leading "auto_" adds the
                // [A] marker.
                String pack = str.substring(str.indexOf("backup_") + 7, str.indexOf("_data_"));
                String dateStr = str.substring(str.indexOf("_data_") + 6);

                // yyyyMMddHHmm
                dateStr = dateStr.substring(0, 12);
                Date date = backupDateFormat.parse(dateStr);
                str = (auto ? "[A] " : "") +
                        "Backup " + df.format(date) + " " + tf.format(date) + " [" + pack + "]";
            } catch (Exception e) {}

            // Any failure in the block above leaves str as the raw file name, so files with
            // unexpected names are still listed.
            strs[i] = str;
            // Each action keeps the whole list so that the error and cancel paths can rebuild this
            // picker.
            acts[i] = new BackupChoice(sf, selectedPack, backupFiles);
        }

        queueDialog(
                DialogHelper.showItemsDialog("Choose backup file\n(" + selectedPack.packPublicName + ")",
                strs, acts, () -> checkSaveData(selectedPack))
        );
    }

    /**
     * Holds at most one pending dialog action. A new non-null action first runs call() on the one
     * it replaces and then takes its place; null arguments leave the current one in place. The
     * method is synchronized because BackupReader queues dialogs from its own thread.
     */
    private static synchronized void queueDialog(Action dialog) {
        if (dialog != null) {
            if (pendingDialog != null) {
                pendingDialog.call();
            }
            pendingDialog = dialog;
        }
    }

    /**
     * Reached from BackupReader's thread through checkSaveData, so the view work is posted to the
     * UI thread. The splash is hidden before startGame runs.
     */
    private static void loadGameOnUi(final List<Integer> range) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideSplashLayout();
                mainActivity.startGame(range);
            }
        });
    }

    /**
     * Saves the folder Uri as the main folder and reruns setupStorage, which then finds the folder
     * and continues to pack loading.
     */
    public static void onFolderPicked(Uri result) {
        AppPrefs.setMainFolderUri(result);
        setupStorage();
    }

    /**
     * Item action for one backup file. It carries the pack and the full file list so that later
     * steps can reopen the picker.
     */
    private static class BackupChoice implements Action {
        final DocumentFile docFile;
        final BackupInfo selectedPack;
        final List<DocumentFile> backupFiles;

        BackupChoice(DocumentFile docFile, BackupInfo selectedPack, List<DocumentFile> backupFiles) {
            this.docFile = docFile;
            this.selectedPack = selectedPack;
            this.backupFiles = backupFiles;
        }

        @Override
        public void call() {
            // Reading and parsing the file run on a new thread, not on the thread that invoked the
            // action.
            Thread loader = new Thread(new BackupReader(this));
            loader.start();
        }
    }

    /**
     * Imports the chosen backup as this pack's save data, then re-enters checkSaveData, which
     * finds the new file and starts the game. Every failure branch shows a message whose Ok
     * reopens the picker.
     */
    private static class BackupReader implements Runnable {
        final BackupChoice choice;

        BackupReader(BackupChoice choice) {
            this.choice = choice;
        }

        @Override
        public void run() {
            try {
                // get the file and parse it
                String str = DataPackStorage.readPackString(choice.docFile, 1);

                // The file is read in mode 1 first, and in mode 0 only if that text does not
                // parse; str keeps whichever text was read last. If both parses return null, the
                // has call below throws and the catch shows the error dialog.
                JSONObject selectedJson = DataPackStorage.parseJson(str);
                if (selectedJson == null) {
                    str = DataPackStorage.readPackString(choice.docFile, 0);
                    selectedJson = DataPackStorage.parseJson(str);
                }

                JSONObject genRec;
                if (selectedJson.has("generalRecords")) genRec = selectedJson.getJSONObject("generalRecords");
                else genRec = new JSONObject();

                String lastPack;
                // A missing generalRecords object or a missing packName leaves lastPack null, and
                // the backup is then treated as having no owner pack.
                if (genRec.has("packName")) lastPack = genRec.getString("packName");
                else lastPack = null;

                // The owner check ignores case. An exact match saves the text unchanged. A
                // different owner listed in compatibleBackups is converted by rewriting packName
                // in the JSON.
                if (lastPack == null || !lastPack.equalsIgnoreCase(choice.selectedPack.packName)) {
                    if (lastPack != null && choice.selectedPack.compatibleBackups.contains(lastPack)) {
                        genRec.put("packName", choice.selectedPack.packName);
                        selectedJson.put("generalRecords", genRec);

                        // queue dialog only if gens available
                        if (choice.selectedPack.gens != null) {
                            // When the pack has gens, the file is written only after the user
                            // picks them, in GensSaver. Cancelling the choice reopens the picker.
                            queueDialog(
                                    AppUtils.showChoiceDialog(true, choice.selectedPack.packPublicName, choice.selectedPack.gens, null,
                                            new GensSaver(this, selectedJson),
                                            new ReshowBackupsOnCancel(this))
                            );
                        } else {
                            // Without gens, a backup whose owner starts with "pokegen", loaded
                            // into a pack starting with "poke7", keeps its generation: the eighth
                            // character is parsed, so "pokegen3" gives 3, stored as the gens array
                            // [3]. A non-digit there makes parseInt throw into the catch below.
                            if (lastPack.startsWith("pokegen") && choice.selectedPack.packName.startsWith("poke7")) {
                                int val = Integer.parseInt(lastPack.substring(7, 8));
                                JSONArray arr = new JSONArray();
                                arr.put(val);
                                selectedJson.put("gens", arr);
                            }

                            // Written under the selected pack's name, so checkSaveData finds it on
                            // its next check.
                            DataPackStorage.writeInternalText(choice.selectedPack.packName + ".savedata", selectedJson.toString());
                            checkSaveData(choice.selectedPack);
                        }
                    } else if (lastPack == null) {
                        // The backup has no owner pack and cannot be matched, so the user is sent
                        // back to the picker.
                        DialogHelper.showMessageDialog("This backup has not an assigned pack.\nPlease create a new backup, or contact the game creator for assistance if you can't.", "Ok",
                                new ReshowBackupsNoPack(this));
                    } else {
                        // The owner is set but is neither this pack nor one of its compatible
                        // packs.
                        DialogHelper.showMessageDialog("This backup is assigned to a different pack.\nPlease select a different backup.", "Ok",
                                new ReshowBackupsWrongPack(this));
                    }
                } else {
                    // Save the data as savedata file
                    DataPackStorage.writeInternalText(choice.selectedPack.packName + ".savedata", str);
                    checkSaveData(choice.selectedPack);
                }
            } catch (Exception e) {
                // Any failure ends here, including JSON errors, read failures and a bad generation
                // digit.
                e.printStackTrace();
                DialogHelper.showMessageDialog("An error occurred. Try again or contact the game creator for assistance.",
                        "Ok", new ReshowBackupsOnError(this));
            }
        }
    }

    /**
     * Completes a compatible-pack import once gens are picked. It stores them as the "gens" array
     * in the rewritten JSON, writes the save file and re-enters checkSaveData.
     */
    private static class GensSaver implements ListCallback {
        final BackupReader reader;
        final JSONObject selectedJson;

        GensSaver(BackupReader reader, JSONObject selectedJson) {
            this.reader = reader;
            this.selectedJson = selectedJson;
        }

        @Override
        public void accept(List value) {
            try {
                JSONArray arr = new JSONArray(value);
                selectedJson.put("gens", arr);
                DataPackStorage.writeInternalText(reader.choice.selectedPack.packName + ".savedata", selectedJson.toString());
                checkSaveData(reader.choice.selectedPack);
            } catch (JSONException e) {
                e.printStackTrace();
                DialogHelper.showMessageDialog("An error occurred. Try again or contact the game creator for assistance.",
                        "Ok", new SaveErrorRetry(this));
            }
        }
    }

    /**
     * Ok action after a GensSaver failure. It reopens the picker from the file list kept on the
     * original BackupChoice and does not retry the write.
     */
    private static class SaveErrorRetry implements Action {
        final GensSaver gensSaver;

        SaveErrorRetry(GensSaver gensSaver){
            this.gensSaver = gensSaver;
        }

        @Override
        public void call() {
            final BackupChoice bc = gensSaver.reader.choice;
            showBackupPicker(bc.backupFiles, bc.selectedPack);
        }
    }

    /**
     * Runs when the gens choice is cancelled and reopens the picker for the same pack and files.
     */
    private static class ReshowBackupsOnCancel implements Action {
        final BackupReader reader;

        ReshowBackupsOnCancel(BackupReader reader) {
            this.reader = reader;
        }

        @Override
        public void call() {
            final BackupChoice bc = reader.choice;
            showBackupPicker(bc.backupFiles, bc.selectedPack);
        }
    }

    /**
     * Same picker reopen, used as the Ok action of the message for a backup with no owner pack.
     */
    private static class ReshowBackupsNoPack implements Action {
        final BackupReader reader;

        ReshowBackupsNoPack(BackupReader reader) {
            this.reader = reader;
        }

        @Override
        public void call() {
            final BackupChoice bc = reader.choice;
            showBackupPicker(bc.backupFiles, bc.selectedPack);
        }
    }

    /**
     * Same picker reopen, used as the Ok action of the message for a backup owned by an
     * incompatible pack.
     */
    private static class ReshowBackupsWrongPack implements Action {
        final BackupReader reader;

        ReshowBackupsWrongPack(BackupReader reader) {
            this.reader = reader;
        }

        @Override
        public void call() {
            final BackupChoice bc = reader.choice;
            showBackupPicker(bc.backupFiles, bc.selectedPack);
        }
    }

    /**
     * Same picker reopen, used as the Ok action of the error message shown when reading or
     * converting fails.
     */
    private static class ReshowBackupsOnError implements Action {
        final BackupReader reader;

        ReshowBackupsOnError(BackupReader reader) {
            this.reader = reader;
        }

        @Override
        public void call() {
            final BackupChoice bc = reader.choice;
            showBackupPicker(bc.backupFiles, bc.selectedPack);
        }
    }

    /**
     * Looks the splash up by id through the activity rather than through splashLayout, which
     * static code cannot reach.
     */
    private static void hideSplashLayout(){
        mainActivity.findViewById(R.id.splashLayout).setVisibility(View.GONE);
    }

    /**
     * Locks the drawer closed and shows the splash, then starts the chain at the privacy policy
     * step.
     */
    public void unlockAndStart(){
        MainActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mainActivity.findViewById(R.id.splashLayout).setVisibility(View.VISIBLE);

        showPrivacyPolicy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == permissionRequestCode) {
            HashMap<String, Integer> res = new HashMap<>();

            // Permissions missing from the result were not requested, so they count as granted
            res.put(android.Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            if (Build.VERSION.SDK_INT < 33)
                res.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            if (Build.VERSION.SDK_INT >= 33)
                res.put(android.Manifest.permission.POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);

            // Actual results overwrite the defaults. Example: on API 33 with only
            // POST_NOTIFICATIONS requested and denied, location keeps its default of granted and
            // notifications read as denied, so the message below is shown.
            for (int i = 0; i < permissions.length; i++) {
                res.put(permissions[i], grantResults[i]);
            }

            // The version checks match requestPermissions: storage counts only below API 33, and
            // notifications only from API 33.
            if (res.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    (Build.VERSION.SDK_INT >= 33 ||
                            res.get(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                    (Build.VERSION.SDK_INT < 33 ||
                            res.get(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
                checkBackgroundRestriction();
            } else {
                // A denial ends the chain with a message and no follow-up action. onResume
                // restarts it from the privacy step while MainActivity.ready is false.
                DialogHelper.showMessageDialog("Some permission was not granted. Enable them and retry.", "Ok", null);
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The splash flow starts only while MainActivity.ready is false.
        if (!MainActivity.ready) {
            // This runs on every resume, so returning from the settings screens re-enters the
            // chain, and steps already satisfied pass straight through.
            unlockAndStart();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored in the static field before onResume starts any step that reads it.
        mainActivity = (MainActivity) super.getActivity();
        splashLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_splash, container, false);

        return splashLayout;
    }
}
