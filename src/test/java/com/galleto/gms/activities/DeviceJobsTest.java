/*
 * Robolectric tests of the jobs MainActivity does with device services: playing music from a
 * folder chosen through the system picker, asking for the camera permission and saving a route
 * photo in RouteCameraActivity, the foreground notification, and the compass fed by a sensor.
 * Robolectric's shadows record created media players, started activities, toasts, notifications
 * and permission requests, and each test reads them after GameFixture.idle has run the queued
 * work. The private helpers prepare shared storage, answer the folder picker, start a game on a
 * device with a single sensor, and open the camera from the area view; each helper must run at the
 * point in the test where the game expects that state.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import app.bait.GameData;
import app.core.BaitManager;
import app.core.ScreenNavigator;

import com.galleto.gms.FolderProvider;
import com.galleto.gms.GameFixture;
import com.galleto.gms.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** MainActivity's jobs on the device's parts: music, route camera, notification, compass. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    @Test
    public void musicButtonPlaysATrackOfTheChosenFolderAndStopsIt() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media player created during the test is collected, because the game may create
        // more than one and the test has to find the one playing the track.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Every sound lasts 3 minutes on this device (a looping track that ends spins Robolectric's player)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        // notes.txt sits next to the track as a file that is not music.
        musicFolderHolds("theme.mp3", "notes.txt");
        MainActivity main = GameFixture.start();
        GameFixture.moveTo(45.4642, 9.1900);
        chooseMusicFolder(main);
        View button = main.findViewById(R.id.music_button);
        button.performClick();
        GameFixture.idle();
        // The expected source is the picked tree URI plus the document id of theme.mp3; comparing
        // DataSources picks the player that was given this track.
        DataSource track = DataSource.toDataSource(main, DocumentsContract.buildDocumentUriUsingTree(
                FolderProvider.pick("Music", true), "primary:Music/theme.mp3"));
        ShadowMediaPlayer music = players.stream().filter(p -> track.equals(p.getDataSource())).findFirst().get();
        assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
        assertEquals(R.drawable.ic_music_on, shadowOf(button.getBackground()).getCreatedFromResId());

        button.performClick();
        GameFixture.idle();
        // A second press returns the player to IDLE and puts back the ic_emojimon background.
        assertEquals(ShadowMediaPlayer.State.IDLE, music.getState());
        assertEquals(R.drawable.ic_emojimon, shadowOf(button.getBackground()).getCreatedFromResId());
    }

    @Test
    public void musicButtonTellsWhyNothingPlays() throws Exception {
        musicFolderHolds("notes.txt");
        MainActivity main = GameFixture.start();
        View button = main.findViewById(R.id.music_button);
        button.performClick();
        GameFixture.idle();
        // With no folder chosen yet, the first press only shows a toast explaining why.
        assertEquals("Select a music folder inside the Preferences", ShadowToast.getTextOfLatestToast());
        button.performClick();
        chooseMusicFolder(main);
        button.performClick();
        GameFixture.idle();
        // A folder that holds only notes.txt produces a different toast from the one for having no
        // folder at all.
        assertEquals("The selected music folder does not contain music", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void routePhotoIsSavedInThePhotosFolder() throws Exception {
        MainActivity main = openCameraFromTheArea();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The permission is granted on the application before the result is sent to MainActivity,
        // so the check the game makes afterwards agrees with the result it receives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // The camera activity is built from the intent the game actually started; setup takes it
        // through create, start and resume so its save button works.
        RouteCameraActivity camera = Robolectric.buildActivity(RouteCameraActivity.class, startedCamera()).setup().get();
        camera.findViewById(R.id.save).performClick();
        GameFixture.idle();

        assertEquals("Saved photo!", ShadowToast.getTextOfLatestToast());
        String[] photos = new File(Environment.getExternalStorageDirectory(), "GPS Monster Scouter/GMS photos").list();
        assertEquals(1, photos.length);
        // The first 15 characters of the file name are left out of the comparison; the rest must
        // be the region key and point count joined with underscores.
        assertEquals("_" + BaitManager.region.getCacheKey() + "_" + BaitManager.region.getPointCount() + ".png",
                photos[0].substring(15));
        assertEquals(1, GameData.getPhotosTaken(0));
    }

    @Test
    public void refusedCameraOpensNoCamera() throws Exception {
        MainActivity main = openCameraFromTheArea();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        GameFixture.idle();
        assertEquals("Camera permission was not granted. Enable it and retry.", shadowOf(GameFixture.dialog()).getMessage().toString());
        // startedCamera drains all the started intents, so null here means no camera screen was
        // started at any point.
        assertNull(startedCamera());
    }

    @Test
    public void foregroundNotificationShowsTheRouteAfterAFix() throws Exception {
        MainActivity main = GameFixture.start();
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        // The notification already exists before any location fix, under id 88, the id looked up
        // again after the fix.
        Notification searching = shadowOf(manager).getNotification(88);
        assertEquals("gms_channel_v2", searching.getChannelId());
        assertEquals("(searching GPS signal)", searching.extras.getString(Notification.EXTRA_TEXT));

        GameFixture.moveTo(45.4642, 9.1900);
        Notification route = shadowOf(manager).getNotification(88);
        // After the fix, the title matches the version text on screen and the text names the
        // region and its route.
        assertEquals(((TextView) main.findViewById(R.id.version_text)).getText().toString(), route.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(BaitManager.region.getCacheKey() + " region - Route " + BaitManager.region.getPointCount(),
                route.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void rotationSensorTurnsTheCompass() throws Exception {
        // The device's top turned a quarter to the left, from north to west
        MainActivity main = startAndSense(Sensor.TYPE_ROTATION_VECTOR, 0, 0, (float) Math.sqrt(0.5), (float) Math.sqrt(0.5));
        assertEquals(270, MainActivity.getHeading(), 1);
        assertEquals("Compass: " + main.getString(R.string.direction_w), main.findViewById(R.id.compass_image).getContentDescription());
    }

    @Test
    public void withoutARotationVectorTheOrientationSensorTurnsIt() throws Exception {
        // The orientation sensor's first value is the azimuth, so 90 gives a heading of exactly 90
        // and the east description.
        MainActivity main = startAndSense(Sensor.TYPE_ORIENTATION, 90, 0, 0);
        assertEquals(90, MainActivity.getHeading(), 0);
        assertEquals("Compass: " + main.getString(R.string.direction_e), main.findViewById(R.id.compass_image).getContentDescription());
    }

    /** A game started with a device that has only this sensor, which then reports these values. */
    private static MainActivity startAndSense(int type, float... values) throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(type);
        // The sensor is added before the game starts so MainActivity finds it when it registers
        // listeners, and the event is sent only afterwards so it reaches them.
        shadowOf(sensors).addSensor(sensor);
        MainActivity main = GameFixture.start();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(1).build());
        return main;
    }

    /** The device's shared storage with a Music folder holding these files. */
    private static void musicFolderHolds(String... files) throws Exception {
        File shared = FolderProvider.install();
        new File(shared, "Music").mkdir();
        for (String name : files) {
            // Each file holds one byte, so it exists and is not empty.
            Files.write(new File(shared, "Music/" + name).toPath(), new byte[] {1});
        }
    }

    /** Options, music folder card, the system picker answers with the Music folder; back to the map. */
    private static void chooseMusicFolder(MainActivity main) throws Exception {
        ScreenNavigator.showOptions();
        GameFixture.idle();
        ((View) GameFixture.findText(main.findViewById(R.id.fopt_linear_main), "No music folder chosen. Tap to choose one.").getParent()).performClick();
        // The picker is never shown; its start intent is answered at once with RESULT_OK and the
        // Music tree URI, as the user's choice would be.
        shadowOf(main).receiveResult(shadowOf(main).peekNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(FolderProvider.pick("Music", true)));
        GameFixture.idle();
        ScreenNavigator.showMain();
        GameFixture.idle();
    }

    /** The camera screen the game started, if any. */
    private static Intent startedCamera() {
        // Each intent read is taken off the queue, including those that are not the camera, so a
        // second call finds only activities started after the first.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(RouteCameraActivity.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** On a device with a camera, long-press the area and take "Take Route photo". */
    private static MainActivity openCameraFromTheArea() throws Exception {
        MainActivity main = GameFixture.start();
        GameFixture.moveTo(45.4642, 9.1900);
        // The camera feature is turned on before the long press, so the menu includes "Take Route
        // photo" at index 1, which the assertion checks before clicking it.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        main.findViewById(R.id.area_view).performLongClick();
        GameFixture.idle();
        assertEquals("Take Route photo", shadowOf(GameFixture.dialog()).getItems()[1].toString());
        shadowOf(GameFixture.dialog()).clickOnItem(1);
        GameFixture.idle();
        return main;
    }
}
