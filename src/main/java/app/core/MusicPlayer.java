/*
 * Plays one looping mp3 track from a music folder the user chose, given either as a storage-access
 * tree URI or as a plain directory path. The two loaders fill the track list and count,
 * pickRandomTrack chooses an index, and startPlayback feeds that track to a shared MediaPlayer.
 * Playback needs both musicEnabled, flipped by toggleMusic, and musicOption, read from settings by
 * refreshSettings. reset must run first because it is the only place the player and equalizer are
 * created.
 */
package app.core;

import app.bait.GameData;

import app.cards.Action;
import app.cards.TonePlayer;

import android.media.MediaPlayer;
import android.net.Uri;

import com.galleto.gms.activities.MainActivity;
import com.galleto.gms.activities.OptionsActivity;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public abstract class MusicPlayer {
    /**
     * User toggle flipped by toggleMusic.
     */
    private static boolean musicEnabled;
    /**
     * Setting flag at index 0 of the sound option; refreshSettings starts or stops playback when
     * it changes.
     */
    private static boolean musicOption;
    /**
     * Index into trackUris or trackNames; -1 means nothing chosen, which startPlayback skips.
     */
    private static int currentTrack;
    private static String musicFolder;
    private static MediaPlayer player;
    private static int trackCount;
    private static String[] trackNames;
    private static TonePlayer equalizer;
    private static Uri folderUri;
    private static Uri[] trackUris;

    public static void refreshSettings() {
        // Compares the old and new setting so playback is only started or stopped on a change, not
        // on every refresh.
        boolean wasDisabled = !musicOption;
        musicOption = GameData.getSettingFlag(OptionsActivity.secondSoundSelectKey, 0, true);
        if (wasDisabled && musicOption) {
            startPlayback();
        } else if (!wasDisabled && !musicOption) {
            stopPlayback();
        }
        boolean z = false;
        TonePlayer tonePlayer = equalizer;
        // The equalizer is enabled only when music is on and the setting flag at index 1 is set.
        if (musicEnabled && GameData.getSettingFlag(OptionsActivity.secondSoundSelectKey, 1, true)) {
            z = true;
        }
        tonePlayer.setEnabled(z);
        Analytics.setMusicEnabled(musicEnabled);
    }

    public static int getTrackCount() {
        return trackCount;
    }

    public static void reset() {
        musicFolder = null;
        folderUri = null;
        trackCount = 0;
        trackNames = null;
        trackUris = null;
        currentTrack = 0;
        player = new MediaPlayer();
        equalizer = new TonePlayer();
        musicEnabled = false;
        musicOption = false;
    }

    // A saved tree URI takes precedence over a plain folder path
    public static void loadSavedFolder() {
        // Loads on a separate thread so folder listing does not block the caller.
        new Thread() {
            public void run() {
                Uri treeUri = GameData.getMusicFolderUri();
                if (treeUri != null) {
                    MusicPlayer.loadTracksFromUri(treeUri);
                } else {
                    MusicPlayer.loadTracksFromPath(GameData.getMusicFolderPath());
                }
            }
        }.start();
    }

    public static void selectFolderUri(Uri treeUri) {
        GameData.setMusicFolderUri(treeUri);
        loadTracksFromUri(treeUri);
        pickRandomTrack();
        startPlayback();
    }

    /**
     * When folderUri is set, the track is read from trackUris; otherwise it is built from the
     * folder path and file name. Any failure resets the player so a later setDataSource can be
     * called again.
     */
    public static synchronized void startPlayback() {
        if (musicEnabled && musicOption) {
            try {
                stopPlayback();
                if (trackCount > 0 && currentTrack >= 0) {
                    if (folderUri != null) {
                        player.setDataSource(MainActivity.instance, trackUris[currentTrack]);
                    } else {
                        player.setDataSource(musicFolder + "/" + trackNames[currentTrack]);
                    }
                    player.setLooping(true);
                    player.setVolume(0.8f, 0.8f);
                    player.prepare();
                    player.start();
                }
            } catch (Exception e) {
                e.printStackTrace();
                player.reset();
            }
        }
    }

    public static void chooseFolder(Action callback) {
        // Opens the picker at the current tree URI when there is one, else at primary storage.
        DataPackStorage.requestFolderAccess("Select music folder", folderUri == null ? DataPackStorage.primaryStorageUri() : folderUri, 99, callback);
    }

    public static void pickRandomTrack() {
        // With no tracks, or while BaitManager is not ready, the index becomes -1 and
        // startPlayback plays nothing.
        if (!BaitManager.ready || trackCount == 0) {
            currentTrack = -1;
        } else {
            currentTrack = BaitManager.newRandom().nextInt(trackCount);
        }
    }

    /**
     * A null URI clears the URI source. An unreadable or non-directory tree leaves the previous
     * state unchanged. Only names ending in ".mp3" are kept.
     */
    public static synchronized void loadTracksFromUri(Uri uri) {
        DocumentFile tree = null;
        if (uri == null) {
            folderUri = null;
            trackCount = 0;
            trackUris = null;
            return;
        }
        try {
            tree = DocumentFile.fromTreeUri(MainActivity.instance, uri);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (tree != null && tree.exists() && tree.isDirectory()) {
            folderUri = uri;
            List tracks = new ArrayList();
            for (DocumentFile documentFile : tree.listFiles()) {
                if (documentFile.getName() != null && documentFile.getName().endsWith(".mp3")) {
                    tracks.add(documentFile.getUri());
                }
            }
            trackCount = tracks.size();
            trackUris = (Uri[]) tracks.toArray(new Uri[0]);
        }
    }

    /**
     * A path that does not exist, is not a directory, or cannot be listed leaves the previous
     * track list and count unchanged.
     */
    public static synchronized void loadTracksFromPath(String path) {
        if (path == null) {
            musicFolder = null;
            trackCount = 0;
            trackNames = null;
            return;
        }
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            musicFolder = path;
            String[] files = dir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".mp3");
                }
            });
            if (files != null) {
                trackCount = files.length;
                trackNames = files;
            }
        }
    }

    public static void setEqualizerLevel(int bandIndex, int level) {
        equalizer.setLevel(bandIndex, level);
    }

    /**
     * Stops and resets the player only while it is playing.
     */
    private static void stopPlayback() {
        if (player.isPlaying()) {
            player.stop();
            player.reset();
        }
    }

    public static boolean toggleMusic() {
        musicEnabled = !musicEnabled;
        if (musicEnabled) {
            // The toasts are informational; startPlayback is still called and does nothing without
            // tracks.
            if (folderUri == null && musicFolder == null) {
                DialogHelper.showToast("Select a music folder inside the Preferences");
            } else if (trackCount <= 0) {
                DialogHelper.showToast("The selected music folder does not contain music");
            }
            startPlayback();
        } else {
            stopPlayback();
        }
        // Pushes the new state to the equalizer and Analytics.
        refreshSettings();
        return musicEnabled;
    }
}
