package com.galleto.gms;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.core.ArrowPayloadCodec;
import app.core.DataPackStorage;

import com.galleto.gms.activities.InitialActivity;
import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.services.LocationService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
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

    /**
     * Accepts the privacy policy, grants the permissions asked for, declines the background
     * warning once (legacy storage needs no folder picker); the pack chooser is then on screen.
     */
    public static void reachPackChooser(ActivityController<MainActivity> controller) throws Exception {
        MainActivity main = controller.get();
        expectTitle("Privacy Policy");
        press(AlertDialog.BUTTON_POSITIVE);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        shadowOf(main.getSystemService(ActivityManager.class)).setBackgroundRestricted(true);
        // The system's permission screen closes: the result comes, then the activity resumes
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked, new int[asked.length]);
        controller.pause().resume();
        expectTitle("Android Restrictions");
        press(AlertDialog.BUTTON_NEGATIVE);
        expectTitle("Choose datapack file");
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
