package com.galleto.gms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ArrowPayloadCodec;
import app.core.DataPackStorage;

import androidx.documentfile.provider.DocumentFile;

import com.galleto.gms.activities.InitialActivity;
import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.services.LocationService;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Does the host's part for tests: a device with legacy external storage, the shipped data pack
 * (src/main/datapack) encoded into the game folder's datapacks/, the launcher start and the first
 * run answered as a new user. GameFixture.start() returns MainActivity with a game loaded.
 */
public final class GameFixture {
    public static final String PACK = "demo_data";

    private GameFixture() {
    }

    /** The whole start: pack in the folder, launcher, first run, new game. */
    public static MainActivity start() throws Exception {
        installPack(true);
        ActivityController<MainActivity> controller = launch();
        answerFirstRun(controller);
        return controller.get();
    }

    /**
     * A fresh device: external storage as a plain temp directory, the game folder with the pack
     * encoded by the app's own codec in datapacks/ (none when withPack is false).
     */
    public static File installPack(boolean withPack) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File external = RuntimeEnvironment.getTempDirectory().create("external").toFile();
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        File packs = new File(external, DataPackStorage.getAppFolderName() + "/datapacks");
        packs.mkdirs();
        // A new process: the app's storage statics start empty, the codec reads the shipped asset
        DataPackStorage.appContext = null;
        Field storageRoot = DataPackStorage.class.getDeclaredField("storageRoot");
        storageRoot.setAccessible(true);
        storageRoot.set(null, null);
        DataPackStorage.assetManager = app.getAssets();
        if (withPack) {
            String json = new String(Files.readAllBytes(new File("src/main/datapack/" + PACK + ".json").toPath()), StandardCharsets.UTF_8);
            Files.write(new File(packs, PACK + ".gmsdp.dat").toPath(), ArrowPayloadCodec.encodeArrow(json));
        }
        return packs;
    }

    /** The launcher opens InitialActivity, which starts MainActivity; LocationService binds. */
    public static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(InitialActivity.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Answers the first run as a new user up to a started game. */
    public static void answerFirstRun(ActivityController<MainActivity> controller) throws Exception {
        reachPackChooser(controller);
        shadowOf(dialog().getListView()).performItemClick(0);
        waitFor(() -> titleStartsWith("Create/Load"));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> MainActivity.ready);
    }

    /** The first run up to the pack chooser (legacy storage needs no folder picker). */
    public static void reachPackChooser(ActivityController<MainActivity> controller) throws Exception {
        reachStorageSetup(controller);
        expectTitle("Choose datapack file");
    }

    /**
     * Accepts the privacy policy, grants the permissions asked for, declines the background
     * warning once; the storage setup then runs.
     */
    public static void reachStorageSetup(ActivityController<MainActivity> controller) throws Exception {
        MainActivity main = controller.get();
        expectTitle("Privacy Policy");
        press(AlertDialog.BUTTON_POSITIVE);
        shadowOf(main.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        // The system's permission screen closes: the result comes, then the activity resumes
        answerPermissions(main, true);
        controller.pause().resume();
        expectTitle("Android Restrictions");
        press(AlertDialog.BUTTON_NEGATIVE);
    }

    /** The Downloads folder the app imports from (it reads the place once, as on a device). */
    public static File downloads() throws Exception {
        Field field = DataPackStorage.class.getDeclaredField("downloadsRoot");
        field.setAccessible(true);
        File downloads = new File(((DocumentFile) field.get(null)).getUri().getPath());
        downloads.mkdirs(); // a device always has it
        return downloads;
    }

    /**
     * The app's next start on this device: a new process, the launcher, the background warning
     * declined for good; the last pack and its save load. Returns the new MainActivity.
     */
    public static MainActivity relaunch() throws Exception {
        DataPackStorage.appContext = null;
        ActivityController<MainActivity> controller = launch();
        expectTitle("Android Restrictions");
        press(AlertDialog.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> MainActivity.ready);
        return controller.get();
    }

    /** Sets the trainer name on the profile (both confirmations) and goes back to the map. */
    public static void nameTrainer(String name) throws Exception {
        MainActivity main = MainActivity.instance;
        main.findViewById(R.id.drawer_header).performClick();
        idle();
        main.findViewById(R.id.card_name).performClick();
        idle();
        ((EditText) shadowOf(dialog()).getView()).setText(name);
        for (int i = 0; i < 3; i++) {
            press(AlertDialog.BUTTON_POSITIVE);
        }
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    /** Opens the drawer menu entry with this title. */
    public static void openMenu(String title) throws Exception {
        ListView list = MainActivity.instance.findViewById(R.id.drawer_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), title)) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    /** The Preferences screen's row of the option with this title. */
    public static View option(String title) {
        ViewGroup list = MainActivity.instance.findViewById(R.id.fopt_linear_main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView header = list.getChildAt(i).findViewById(R.id.vopt_option_header);
            if (header != null && header.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no option " + title);
    }

    /** Whether the view, or a view inside it, shows exactly this text. */
    public static boolean shows(View view, String text) {
        return findText(view, text) != null;
    }

    /** The view, or the first view inside it, that shows exactly this text, or null. */
    public static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the innermost enabled, clickable view inside root that shows exactly this text. */
    public static void tap(View root, String text) throws Exception {
        View target = control(root, text);
        if (target == null) {
            throw new AssertionError("nothing to tap shows " + text);
        }
        target.performClick();
        idle();
    }

    private static View control(View view, String text) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = control(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return view.isEnabled() && view.hasOnClickListeners() && shows(view, text) ? view : null;
    }

    /** Picks the entry of the list dialog on screen that shows exactly this text. */
    public static void choose(String text) throws Exception {
        idle();
        ListView list = dialog().getListView();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            if (shows(list.getAdapter().getView(i, null, list), text)) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    /** Types into the input dialog on screen and presses its positive button. */
    public static void enter(String text) throws Exception {
        idle();
        ((android.widget.EditText) shadowOf(dialog()).getView()).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * The system's permission screen answers the activity's last request as its result, which
     * also ends the request (an activity asking again while one is open gets a cancellation).
     */
    public static void answerPermissions(Activity activity, boolean grant) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadowOf(activity).receiveResult(activity.getPackageManager().buildRequestPermissionsIntent(asked), Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** A GPS fix at the given place, as the device's receiver delivers it. */
    public static void moveTo(double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) MainActivity.instance.getSystemService(android.content.Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        idle();
    }

    /** Fixes at one place until the game's mean of the last three fixes stands there. */
    public static void stayAt(double latitude, double longitude) throws Exception {
        for (int i = 0; i < 3; i++) {
            moveTo(latitude, longitude);
        }
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean titleStartsWith(String title) {
        return dialog() != null && dialog().isShowing() && String.valueOf(shadowOf(dialog()).getTitle()).startsWith(title);
    }

    /** Fails unless the dialog on screen has this title. */
    public static void expectTitle(String title) throws Exception {
        idle();
        if (!titleStartsWith(title)) {
            throw new AssertionError("expected dialog \"" + title + "\", on screen: "
                    + (dialog() == null ? null : shadowOf(dialog()).getTitle()));
        }
    }

    /** Presses a button of the dialog on screen. */
    public static void press(int which) throws Exception {
        idle();
        dialog().getButton(which).performClick();
        idle();
    }

    /** Runs what the main thread has queued, with a second of clock (the app drops clicks within 500 ms). */
    public static void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for the app's worker threads, running the main thread meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
