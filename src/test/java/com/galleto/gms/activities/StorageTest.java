/*
 * Tests how the app finds, checks and moves data pack and backup files while starting, with
 * GameFixture installing a pack and launching MainActivity under Robolectric. FolderProvider
 * serves a shared folder whose documents the picker tests return. Each test lays out files on disk
 * and walks the dialogs the app shows: the pack chooser, Create/Load and the storage setup. It
 * then checks folder contents, persisted permissions or MainActivity.ready. The picker tests rely
 * on pickerReturns, which answers the app's pending activity-for-result request with a chosen
 * document URI.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.ArrowPayloadCodec;

import com.galleto.gms.FolderProvider;
import com.galleto.gms.GameFixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

/** Packs opened from the game folder, the folders chosen, and files imported into them. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * The name the chooser lists for the fixture's pack, with the same ".gmsdp.dat" ending as the
     * files written in the refusal test.
     */
    private static final String PACK_FILE = GameFixture.PACK + ".gmsdp.dat";

    /**
     * String.valueOf turns a dialog without a message into "null", so the assert fails with a
     * readable value instead of throwing.
     */
    private static String message() {
        return String.valueOf(shadowOf(GameFixture.dialog()).getMessage());
    }

    /**
     * File.list gives no set order, so sorting lets tests compare with fixed arrays; a missing
     * folder gives null, and Arrays.sort then throws.
     */
    private static String[] names(File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    /** The picker answers the request the app made with the given document. */
    private static void pickerReturns(ActivityController<MainActivity> controller, int requestCode, Uri picked) throws Exception {
        // Takes the most recent started-for-result intent and checks its request code first, so a
        // picker opened for another purpose fails here.
        IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // The result arrives between pause and resume, as when the activity comes back from
        // another one.
        controller.pause();
        shadowOf(controller.get()).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        controller.resume();
        // Idling lets the work started by the result finish before the caller checks files and
        // dialogs.
        GameFixture.idle();
    }

    @Test
    public void refusedPacksShowTheirMessageThenTheChooserAgain() throws Exception {
        File packs = GameFixture.installPack(false);
        // Bytes no pack reader can accept.
        Files.write(new File(packs, "a_data.gmsdp.dat").toPath(), "not a pack".getBytes());
        // A readable pack that asks for minAppVersion 999, which the app refuses as incompatible.
        Files.write(new File(packs, "b_data.gmsdp.dat").toPath(),
                ArrowPayloadCodec.encodeArrow("{\"packName\":\"b_data\",\"minAppVersion\":999,\"images\":{}}"));
        GameFixture.reachPackChooser(GameFixture.launch());
        String[] expected = {"This data pack seems unreadable, choose another one.",
                "This data pack isn't compatible with your app version.\n\nUpdate the app or choose a different pack."};
        // Item i is expected to be the i-th file written, so index 0 gets the unreadable message
        // and index 1 the version message.
        for (int i = 0; i < expected.length; i++) {
            AlertDialog chooser = GameFixture.dialog();
            shadowOf(chooser.getListView()).performItemClick(i);
            // The check compares by identity, so it waits until some other dialog replaces the
            // chooser that was clicked.
            GameFixture.waitFor(() -> GameFixture.dialog() != chooser);
            assertEquals(expected[i], message());
            GameFixture.press(AlertDialog.BUTTON_POSITIVE);
            GameFixture.expectTitle("Choose datapack file");
        }
        // Both packs were refused, so the game never becomes ready.
        assertFalse(MainActivity.ready);
    }

    @Test
    public void packsAndBackupsInDownloadsAreMovedIn() throws Exception {
        File packs = GameFixture.installPack(true);
        File downloads = GameFixture.downloads();
        // Once the pack is moved away the packs folder is empty, so the chooser can only list it
        // if the app takes it from downloads.
        Files.move(new File(packs, PACK_FILE).toPath(), new File(downloads, PACK_FILE).toPath());
        String backup = "backup_demo_data_202301010000.gmsbk.dat";
        // One byte is enough; only the backup's file name is looked at here.
        Files.write(new File(downloads, backup).toPath(), new byte[]{1});
        GameFixture.reachPackChooser(GameFixture.launch());
        assertEquals(PACK_FILE, GameFixture.dialog().getListView().getAdapter().getItem(0));
        shadowOf(GameFixture.dialog().getListView()).performItemClick(0);
        GameFixture.waitFor(() -> String.valueOf(shadowOf(GameFixture.dialog()).getTitle()).startsWith("Create/Load"));
        // The negative button of Create/Load leads to the backup chooser.
        GameFixture.press(AlertDialog.BUTTON_NEGATIVE);
        GameFixture.expectTitle("Choose backup file");
        // Backups go into backups/demo_data beside the packs folder.
        assertArrayEquals(new String[]{backup}, names(new File(packs.getParentFile(), "backups/demo_data")));
        // Downloads ends up empty: both files were moved, not copied.
        assertEquals(0, names(downloads).length);
    }

    @Test
    public void importPickerCopiesAPackIntoTheFolder() throws Exception {
        // The shared root that FolderProvider's picked URIs point into.
        File shared = FolderProvider.install();
        File packs = GameFixture.installPack(true);
        new File(shared, "Download").mkdir();
        Files.move(new File(packs, PACK_FILE).toPath(), new File(shared, "Download/" + PACK_FILE).toPath());
        ActivityController<MainActivity> controller = GameFixture.launch();
        GameFixture.reachPackChooser(controller);
        // Background restriction is turned off before the picker starts; the folder setup test
        // does the same before its picker.
        shadowOf(controller.get().getSystemService(ActivityManager.class)).setBackgroundRestricted(false);
        ViewGroup buttons = (ViewGroup) shadowOf(GameFixture.dialog()).getView();
        // The import button is the last child of the chooser's custom view.
        View importButton = buttons.getChildAt(buttons.getChildCount() - 1);
        assertEquals("Import datapacks from storage", ((TextView) importButton).getText().toString());
        importButton.performClick();
        pickerReturns(controller, 88, FolderProvider.pick("Download/" + PACK_FILE, false));
        // The packs folder now holds exactly the imported pack.
        assertArrayEquals(new String[]{PACK_FILE}, names(packs));
        GameFixture.expectTitle("Choose datapack file");
        assertEquals(PACK_FILE, GameFixture.dialog().getListView().getAdapter().getItem(0));
    }

    @Test
    public void newUserChoosesTheGameFolderAndStartsFromThePackInIt() throws Exception {
        File shared = FolderProvider.install();
        File packs = GameFixture.installPack(true);
        // With legacy external storage off, launching reaches the storage setup dialog instead of
        // the pack chooser.
        ShadowEnvironment.setIsExternalStorageLegacy(false);
        // The pack is placed in the datapacks subfolder of the folder the picker will return.
        new File(shared, "Games/datapacks").mkdirs();
        Files.move(new File(packs, PACK_FILE).toPath(), new File(shared, "Games/datapacks/" + PACK_FILE).toPath());
        ActivityController<MainActivity> controller = GameFixture.launch();
        GameFixture.reachStorageSetup(controller);
        GameFixture.idle();
        assertEquals("Ok, I'm ready!", GameFixture.dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        shadowOf(controller.get().getSystemService(ActivityManager.class)).setBackgroundRestricted(false);
        pickerReturns(controller, 77, FolderProvider.pick("Games", true));
        // Exactly one URI permission is persisted: the one for the chosen folder.
        assertEquals(1, RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions().size());
        // The app creates these four folders inside the chosen one; "GMS photos" sorts first
        // because of its capital letter.
        assertArrayEquals(new String[]{"GMS photos", "backups", "datapacks", "sounds"}, names(new File(shared, "Games")));
        GameFixture.expectTitle("Choose datapack file");
        shadowOf(GameFixture.dialog().getListView()).performItemClick(0);
        GameFixture.waitFor(() -> String.valueOf(shadowOf(GameFixture.dialog()).getTitle()).startsWith("Create/Load"));
        // The positive button of Create/Load starts the game with this pack.
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        GameFixture.waitFor(() -> MainActivity.ready);
        File backups = new File(shared, "Games/backups/demo_data");
        // The backups folder may not exist yet, and list() then returns null, hence the null check
        // before the count of one.
        GameFixture.waitFor(() -> backups.list() != null && backups.list().length == 1);
    }
}
