/*
 * Drives backups through the real activities. It covers backups made from the drawer and from the
 * options menu, the rotation of automatic backups at start, and restoring from the backup picker
 * during a first run, including the refusal messages. Helpers write backup files straight into the
 * pack's backup folder, encoded with the app's own codec, so the picker and the loader treat them
 * as the app's own files. Tests that need a file there install the pack first and place the file
 * before launch, so the first run already sees it.
 */
package com.galleto.gms.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;

import androidx.documentfile.provider.DocumentFile;

import app.bait.GameData;
import app.core.ArrowPayloadCodec;
import app.core.DataPackStorage;

import com.galleto.gms.GameFixture;
import com.galleto.gms.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Backups of the save: written by hand or by the clock, listed, and restored into a save. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * The external storage root is the temp directory set by GameFixture.installPack, so this path
     * only means anything after that call.
     */
    private static File backupFolder() {
        return new File(Environment.getExternalStorageDirectory(), DataPackStorage.getAppFolderName() + "/backups/demo_data");
    }

    private static String[] names(String prefix) {
        // list returns null when the folder does not exist yet, so this helper is only called once
        // backups have been written.
        String[] names = backupFolder().list((dir, name) -> name.startsWith(prefix));
        // The names end in a fixed-width stamp, so within one prefix, name order runs from oldest
        // to newest.
        Arrays.sort(names);
        return names;
    }

    private static void write(String name, String save) throws Exception {
        backupFolder().mkdirs();
        // A null save writes bytes that are not an encoded payload, which sends the loader into
        // its error path.
        Files.write(new File(backupFolder(), name).toPath(), save == null ? "junk".getBytes() : ArrowPayloadCodec.encodeArrow(save));
    }

    private static String message() {
        // String.valueOf turns a missing message into "null", so the assertion reports a mismatch
        // instead of throwing.
        return String.valueOf(shadowOf(GameFixture.dialog()).getMessage());
    }

    /** First run up to the pack's create/load dialog, then "Load backup". */
    private static void loadBackup() throws Exception {
        // Stops before any pack is loaded, so no save exists yet. On the Create/Load question, the
        // negative button is the load-backup choice.
        GameFixture.reachPackChooser(GameFixture.launch());
        shadowOf(GameFixture.dialog().getListView()).performItemClick(0);
        GameFixture.waitFor(() -> String.valueOf(shadowOf(GameFixture.dialog()).getTitle()).startsWith("Create/Load"));
        GameFixture.press(AlertDialog.BUTTON_NEGATIVE);
    }

    @Test
    public void drawerAndMenuBackupsWriteTheSave() throws Exception {
        MainActivity main = GameFixture.start();
        GameData.addCoins(42);
        // Cleared so the wait below only sees the toast from this backup.
        ShadowToast.reset();
        GameFixture.openMenu("Backup save data");
        GameFixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Backup Completed", ShadowToast.getTextOfLatestToast());
        File written = new File(backupFolder(), names("backup_demo_data_")[0]);
        // Decodes the backup with the app's reader to check that the 42 coins added above were
        // written into it.
        JSONObject backup = new JSONObject(DataPackStorage.readPackString(DocumentFile.fromFile(written), 1));
        assertEquals(42, backup.getJSONObject("generalRecords").getInt("coins"));

        // Deleting the first backup leaves the folder empty, so names(...)[0] picks up the file
        // the menu item writes next.
        assertTrue(written.delete());
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.writeInitialData);
        GameFixture.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Backup Completed", ShadowToast.getTextOfLatestToast());
        written = new File(backupFolder(), names("backup_demo_data_")[0]);
        backup = new JSONObject(DataPackStorage.readPackString(DocumentFile.fromFile(written), 1));
        assertEquals(42, backup.getJSONObject("generalRecords").getInt("coins"));
    }

    @Test
    public void autoBackupAtStartKeepsTheThreeNewest() throws Exception {
        GameFixture.installPack(true);
        // Four automatic backups with rising stamps plus one manual backup. The start writes a
        // fifth automatic one and keeps three.
        for (String stamp : new String[]{"202001010000", "202101010000", "202201010000", "202301010000"}) {
            write("auto_backup_demo_data_" + stamp + ".gmsbk.dat", "{}");
        }
        write("backup_demo_data_201901010000.gmsbk.dat", "{}");
        GameFixture.answerFirstRun(GameFixture.launch());
        // The backup runs off the main thread, so the test waits for the count to settle.
        GameFixture.waitFor(() -> names("auto_").length == 3);
        String[] auto = names("auto_");
        // The two oldest presets are gone, so the first two left are the third and fourth presets.
        assertArrayEquals(new String[]{"auto_backup_demo_data_202201010000.gmsbk.dat", "auto_backup_demo_data_202301010000.gmsbk.dat"},
                Arrays.copyOf(auto, 2));
        // The third file left is the one written at start, and it holds a real save with
        // generalRecords.
        assertTrue(new JSONObject(DataPackStorage.readPackString(DocumentFile.fromFile(new File(backupFolder(), auto[2])), 1)).has("generalRecords"));
        assertEquals("a manual backup is not rotated", 1, names("backup_").length);
    }

    @Test
    public void backupIsListedAndRestoredIntoASave() throws Exception {
        GameFixture.installPack(true);
        write("backup_demo_data_202301021530.gmsbk.dat", "{\"generalRecords\":{\"packName\":\"demo_data\",\"coins\":77}}");
        loadBackup();
        GameFixture.expectTitle("Choose backup file");
        ListView list = GameFixture.dialog().getListView();
        assertEquals(1, list.getCount());
        // The label takes its time from the stamp in the file name: hour 15 and minute 30 show as
        // 3:30 PM.
        assertEquals("Backup 1/2/23 3:30 PM [demo]", list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        // Restoring both loads the backup into memory and writes it as the live save, as the two
        // checks below show.
        GameFixture.waitFor(() -> MainActivity.ready);
        assertEquals(77, GameData.getCoins());
        JSONObject save = new JSONObject(DataPackStorage.readInternalText("demo_data.savedata"));
        assertEquals(77, save.getJSONObject("generalRecords").getInt("coins"));
    }

    @Test
    public void refusedBackupsShowTheirMessageThenThePickerAgain() throws Exception {
        GameFixture.installPack(true);
        loadBackup();
        // With no backup files, the picker is replaced by this message, and OK returns to the
        // Create/Load question.
        assertEquals("No backup found.\n\nMake sure you create a backup using a recent version of the game.", message());
        GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        GameFixture.expectTitle("Create/Load");

        // Three backups, each broken in a different way: another pack's name, no generalRecords,
        // and a file that cannot be decoded. Their stamps put them newest first, as picker items
        // 0, 1 and 2.
        write("backup_demo_data_202303010000.gmsbk.dat", "{\"generalRecords\":{\"packName\":\"other_data\"}}");
        write("backup_demo_data_202302010000.gmsbk.dat", "{\"coins\":3}");
        write("backup_demo_data_202301010000.gmsbk.dat", null);
        GameFixture.press(AlertDialog.BUTTON_NEGATIVE);
        String[] expected = {"This backup is assigned to a different pack.\nPlease select a different backup.",
                "This backup has not an assigned pack.\nPlease create a new backup, or contact the game creator for assistance if you can't.",
                "An error occurred. Try again or contact the game creator for assistance."};
        for (int i = 0; i < expected.length; i++) {
            GameFixture.expectTitle("Choose backup file");
            AlertDialog picker = GameFixture.dialog();
            shadowOf(picker.getListView()).performItemClick(i);
            // Waits until the picker dialog has been replaced by the refusal dialog.
            GameFixture.waitFor(() -> GameFixture.dialog() != picker);
            assertEquals(expected[i], message());
            GameFixture.press(AlertDialog.BUTTON_POSITIVE);
        }
        GameFixture.expectTitle("Choose backup file");
        // None of the refusals left a save behind or finished loading a game.
        assertTrue(!DataPackStorage.internalFileExists("demo_data.savedata") && !MainActivity.ready);
    }
}
