/*
 * Makes timestamped copies of the save data in the backups folder and keeps a newest-first index
 * of them for automatic rotation. The three static fields are shared state: updateInterval sets
 * intervalMillis, loadBackupIndex rebuilds backupTimes and backupNames from the folder, and
 * autoBackup reads all three. autoBackup then writes an auto backup through createBackup and
 * writeBackup, records it at the front of the index and deletes the oldest files beyond three.
 * Index changes happen under the backupTimes lock, and the save read happens under the GameData
 * class lock, in that order when both are held.
 */
package app.bait;

import app.cards.BackgroundRunner;
import app.cards.ItemCallback;
import app.cards.ObjectCallback;
import app.cards.ValueHolder;
import app.core.ArrowPayloadCodec;
import app.core.DataPackStorage;
import app.core.SpeciesData;

import com.galleto.gms.activities.OptionsActivity;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Backup scheduling and rotation. Owns the {@code backupTimes}
 * sorted list, the {@code backupNames} map, the
 * {@code intervalMillis} state, and the three
 * backup methods: {@link #backupSaveFile()} copies the internal
 * save file to a timestamped backup; {@link #autoBackup()} runs if
 * enough time has passed since the last backup and enforces a cap
 * of 3 stored backups; {@link #updateInterval()} reads the user
 * preference from {@link GameData} and computes the interval
 * between backups.
 */
public abstract class BackupManager {

    /**
     * Gap between automatic backups in milliseconds; any value of zero or below, such as the -1
     * that updateInterval stores for "Never", makes autoBackup return without doing anything.
     */
    private static long intervalMillis = 43200000;// default to 12 hours
    /**
     * Backup creation times as Long milliseconds, kept newest first, so index 0 is the latest
     * backup and the last index is the one evicted first; each entry must have a matching key in
     * backupNames.
     */
    private final static List backupTimes = new ArrayList();
    private final static Map backupNames = new HashMap();

    /**
     * Package-level getters return the live shared objects, not copies, so callers must lock
     * backupTimes as autoBackup does before changing them.
     */
    static long getIntervalMillis() { return intervalMillis; }
    static Map getBackupNames() { return backupNames; }
    static List getBackupTimes() { return backupTimes; }

    // ── BackupEntry ──────────────────────────────────────────────────────────

    private static class BackupEntry {
        /**
         * Creation time in milliseconds, used as the key in backupNames and stored in backupTimes.
         */
        public long time;
        public String fileName;

        public BackupEntry(long time, String fileName) {
            this.time = time;
            this.fileName = fileName;
        }
    }

    // ── Backup logic ──────────────────────────────────────────────────────────

    /**
     * Writes a backup to the backups folder and returns a
     * {@link BackupEntry} of {time, fileName} on success, or null on failure.
     */
    static Object createBackup(boolean auto) {
        // Callers cast a non-null result to BackupEntry, as autoBackup does, to read its time and
        // file name.
        return writeBackup(auto);
    }

    /**
     * Backs up the internal "<setName>.savedata" text under a "crpt_backup_" name; unlike
     * writeBackup it takes no GameData lock, returns nothing and does not add the file to
     * backupTimes, so rotation never deletes it. Only FileNotFoundException is caught, and a null
     * encoding skips the write.
     */
    public static void backupSaveFile() {

        byte[] data;
        try {
            data = ArrowPayloadCodec.encodeArrow(
                    DataPackStorage.readInternalText(SpeciesData.setName + ".savedata")
            );
            if (data==null)
                return;

            long tCreated = System.currentTimeMillis();
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
            String backupName = "crpt_backup_"+SpeciesData.setName+ "_"+df.format(new Date(tCreated))+".gmsbk.dat";

            DataPackStorage.writeFile(data, backupName, DataPackStorage.FolderType.BACKUPS);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /** Loads the save if needed and backs up the current save file while holding the GameData lock. */
    private static Object writeBackup(boolean auto) {
        // The GameData class lock keeps the save from changing between loadIfNeeded and reading
        // the current file, so the encoded bytes match one consistent state.
        synchronized (GameData.class) {
            GameData.loadIfNeeded();
            // Write backup SYNCHRONOUSLY.
            String currentFile = GameData.currentSaveFile();
            if (currentFile == null) return null;
            byte[] data = ArrowPayloadCodec.encodeArrow(currentFile);
            if (data == null) return null;

            // The name holds the time only to the minute, in the same twelve-digit form that
            // loadBackupIndex parses back, so the index restored from disk loses seconds compared
            // with tCreated.
            long tCreated = System.currentTimeMillis();
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
            String backupName = (auto?"auto_":"")+ "backup_" + SpeciesData.setName + "_" + df.format(new Date(tCreated)) + ".gmsbk.dat";

            // A BackupEntry is returned only when writeFile reports success, so the caller never
            // records a file that was not written.
            if (DataPackStorage.writeFile(data, backupName, DataPackStorage.FolderType.BACKUPS))
                return new BackupEntry(tCreated, backupName);
            return null;
        }
    }

    /**
     * Creates a backup in the background and passes the result
     * to the supplied callback, if any, once done.
     */
    public static void createBackupAsync(final boolean auto, final ObjectCallback callback) {
        // The first callback stores createBackup's result in the holder and the second hands
        // holder.getValue() to the caller's callback, so the second must run after the first for
        // the callback to see the entry or null.
        final BackgroundRunner worker = new BackgroundRunner(
                new ItemCallback() {
                    @Override
                    public void accept(ValueHolder holder) {
                        Object entry = createBackup(auto);
                        holder.setValue(entry == null ? null : entry);
                    }
                },
                new ItemCallback() {
                    @Override
                    public void accept(ValueHolder holder) {
                        if (callback!=null)
                            callback.accept(holder.getValue());
                    }
                }
        );
        worker.run();
    }

    /**
     * Checked without a lock so no worker is built when backups are off or the newest backup is
     * younger than the interval; for example, with a 12-hour interval and a backup made 5 hours
     * ago, 18000000 is below 43200000 and the method returns.
     */
    public static void autoBackup() {
        if (intervalMillis<= 0 || (!backupTimes.isEmpty() && (System.currentTimeMillis() - (Long)backupTimes.get(0) < intervalMillis)))
            return;

        BackgroundRunner worker = new BackgroundRunner(
                new ItemCallback() {
                    @Override
                    public void accept(ValueHolder val) {
                        // The check is repeated under the backupTimes lock because another run may
                        // have recorded a backup after the outer check passed.
                        synchronized (getBackupTimes()) {
                            if (getIntervalMillis()<=0 || (!getBackupTimes().isEmpty() && (System.currentTimeMillis() - (Long)getBackupTimes().get(0) < getIntervalMillis())))
                                return;

                            Object result = createBackup(true);
                            if (result != null) {
                                BackupEntry entry = (BackupEntry) result;
                                getBackupNames().put(entry.time, entry.fileName);
                                // Adding at index 0 keeps the list newest first without
                                // re-sorting.
                                getBackupTimes().add(0, entry.time);
                                // Caps stored auto backups at three: with three entries already
                                // present, the new one makes four, so the entry at index 3 is
                                // removed, its name is taken from backupNames and that file is
                                // deleted.
                                while (getBackupTimes().size() > 3) {
                                    Long oldestTime = (Long) getBackupTimes().remove(getBackupTimes().size() - 1);
                                    String fileName = (String) getBackupNames().remove(oldestTime);
                                    DataPackStorage.deleteBackup(fileName, SpeciesData.setName);
                                }
                            }
                        }
                    }
                }
        );
        worker.run();
    }

    /**
     * Maps the stored option index to milliseconds; every product fits in an int, the largest
     * being one week, 3600000 * 24 * 7 = 604800000. Index 0 and any index not listed fall to the
     * 12-hour default.
     */
    public static void updateInterval() {

        switch (GameData.getOptionIndex(OptionsActivity.abilitySpanKey)) {
            case 1 // 30 minutes
                : {
                intervalMillis = 3600000 / 2;
                break;
            }
            case 2 // 1 hour
                : {
                intervalMillis = 3600000;
                break;
            }
            case 3 // 3 hours
                : {
                intervalMillis = 3600000 * 3;
                break;
            }
            case 4 // 6 hours
                : {
                intervalMillis = 3600000 * 6;
                break;
            }
            case 5 // 1 day
                : {
                // 3600000 * 12 * 2 = 86400000 ms, one day.
                intervalMillis = 3600000 * 12 * 2;
                break;
            }
            case 6 // 3 days
                : {
                intervalMillis = (3600000 * 12 * 2) * 3;
                break;
            }
            case 7 // 1 week
                : {
                intervalMillis = (3600000 * 12 * 2) * 7;
                break;
            }
            case 8 // Never
                : {
                // A negative interval turns off automatic backups, as autoBackup returns when
                // intervalMillis is zero or below.
                intervalMillis = -1;
                break;
            }
            default:// 12 hours
            {
                intervalMillis = 3600000 * 12;
                break;
            }
        }

    }

    /**
     * Rebuilds the index from the files in the backups folder; it clears both collections under
     * the backupTimes lock so autoBackup never sees them half filled.
     */
    public static void loadBackupIndex() {

        synchronized (backupTimes) {
            backupTimes.clear();
            backupNames.clear();

            String setName = SpeciesData.setName;

            List backups = DataPackStorage.listBackups(setName, null, true);
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
            for (Object backup1 : backups) {
                try {
                    DocumentFile backup = (DocumentFile) backup1;
                    String fileName = backup.getName();
                    if (fileName == null) continue;
                    // Gets the timestamp from the name; with setName "S" and "auto_backup_S_"
                    // followed by twelve digits and ".gmsbk.dat", the text after "_S" starts with
                    // "_", the next cut drops that "_", and the first 12 characters are the
                    // digits.
                    int i = fileName.indexOf("_"+setName);
                    fileName = fileName.substring(i + 1 + setName.length());
                    i = fileName.indexOf("_");
                    fileName = fileName.substring(i + 1);
                    fileName = fileName.substring(0, 12);
                    // Any name that is too short or whose cut text does not parse throws, and the
                    // catch below skips only that file.
                    Date date = df.parse(fileName);
                    if (date == null) continue;
                    long time = date.getTime();
                    backupNames.put(time, backup.getName());
                    backupTimes.add(time);
                } catch (Exception ignore) {
                }
            }

            // Descending order puts the newest time at index 0, which autoBackup relies on for the
            // elapsed-time check and for evicting from the end.
            Collections.sort(backupTimes, Collections.reverseOrder());
        }
    }
}
