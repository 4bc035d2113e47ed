/*
 * Robolectric tests of what happens before a game runs. They cover the launcher splash handing
 * over to MainActivity and a new game made from the pack GameFixture installs. They also cover the
 * flows that stop it: a declined privacy policy, refused permissions and an empty pack folder. One
 * more test ticks the main loop until an encounter starts its sound. Each test drives the activity
 * through GameFixture and inspects started intents, dialogs, the save file and MainActivity.ready.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.Analytics;

import com.galleto.gms.GameFixture;
import com.galleto.gms.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @Test
    public void launcherHandsOverToMainActivity() throws Exception {
        InitialActivity splash = Robolectric.buildActivity(InitialActivity.class).setup().get();
        // The handover is awaited rather than asserted at once, since the splash starts
        // MainActivity only after a wait.
        GameFixture.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // and closes, so leaving the main screen leaves the app
        GameFixture.waitFor(splash::isFinishing);

        // A splash left during its wait opens nothing
        Robolectric.buildActivity(InitialActivity.class).setup().pause();
        // Gives the paused splash time in which a handover would have started an activity; none
        // may appear.
        Thread.sleep(700);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void newUserStartsAGameFromThePackInTheFolder() throws Exception {
        MainActivity main = GameFixture.start();
        assertEquals("Demo Pack 1.0", ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.splashLayout).getVisibility());
        // The save is a JSON file named after the pack in the app's files folder, and it records
        // the pack's name.
        JSONObject save = new JSONObject(new String(Files.readAllBytes(new File(main.getFilesDir(), "demo_data.savedata").toPath())));
        assertEquals("demo_data", save.getJSONObject("generalRecords").getString("packName"));
    }

    @Test
    public void declinedPrivacyPolicyClosesTheApp() throws Exception {
        // true installs the pack in the folder; the first dialog shown is then the privacy policy.
        GameFixture.installPack(true);
        ActivityController<MainActivity> controller = GameFixture.launch();
        GameFixture.expectTitle("Privacy Policy");
        GameFixture.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(controller.get().isFinishing());
        // A declined policy finishes the activity before the game is marked ready.
        assertFalse(MainActivity.ready);
    }

    @Test
    public void refusedPermissionsStopTheFlow() throws Exception {
        GameFixture.installPack(true);
        MainActivity main = GameFixture.launch().get();
        // Accepting the first dialog leads the activity to request its permissions, which the
        // shadow records.
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Every requested permission is answered as denied, through the same callback and request
        // code the system would use.
        int[] denied = new int[asked.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        GameFixture.idle();
        assertEquals("Some permission was not granted. Enable them and retry.", shadowOf(GameFixture.dialog()).getMessage().toString());
    }

    @Test
    public void emptyFolderOffersNoPack() throws Exception {
        // false leaves the pack folder empty, so the chooser has nothing to list but its notice.
        GameFixture.installPack(false);
        GameFixture.reachPackChooser(GameFixture.launch());
        View chooser = shadowOf(GameFixture.dialog()).getView();
        assertEquals("No datapack found\nDownload or import one", ((TextView) ((ViewGroup) chooser).getChildAt(0)).getText().toString());
        assertFalse(MainActivity.ready);
    }

    @Test
    public void tickSchedulesAnEncounter() throws Exception {
        MainActivity main = GameFixture.start();
        GameFixture.moveTo(45.4642, 9.1900);
        // The device plays the cry the app writes for its encounter channel
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(main.getCacheDir(), "sound_2").getPath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        assertTrue(Analytics.isActive());
        // At most ten ticks are run. The loop stops early once Analytics reports inactive, which
        // the assertion reads as the encounter's cry playing.
        for (int tick = 0; tick < 10 && Analytics.isActive(); tick++) {
            MainActivity.callUpdateStatus(main);
        }
        assertFalse("an encounter's cry is playing", Analytics.isActive());
    }
}
