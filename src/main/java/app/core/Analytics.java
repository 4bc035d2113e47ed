package app.core;

import android.media.MediaPlayer;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The data pack's sound effects (cries and the rare-spawn sound) and their playback. Sounds come
 * as bytes by name from a pack file, or as Base64 inside the pack JSON. Each channel plays one
 * sound at a time; a new sound on a channel replaces the one playing there.
 */
public abstract class Analytics {

    /** A sound to play: its name in the pack and the channel it plays on. */
    public static class StatEntry {
        final String name;
        final int channel;

        public StatEntry(String name, int channel) {
            this.name = name;
            this.channel = channel;
        }
    }

    private static HashMap soundBytes = null;
    private static JSONObject jsonSounds = null;
    private static boolean musicEnabled = false;
    private static final Map<Integer, MediaPlayer> players = new HashMap<>();

    public static void setSoundData(String packName, HashMap sounds) {
        reset();
        soundBytes = sounds;
    }

    public static void setJsonSounds(String packName, JSONObject sounds) {
        reset();
        jsonSounds = sounds;
    }

    /** Effects play at half volume while music plays. */
    public static void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }

    public static boolean exists(String name) {
        return name != null && (soundBytes != null ? soundBytes.containsKey(name) : jsonSounds != null && jsonSounds.has(name));
    }

    /** True while no effect is playing. */
    public static synchronized boolean isActive() {
        for (MediaPlayer player : players.values()) {
            if (player.isPlaying()) {
                return false;
            }
        }
        return true;
    }

    /** Plays the sound, replacing what its channel plays. */
    public static synchronized void log(StatEntry entry) {
        play(entry);
    }

    /** Plays the sound unless its channel is already playing. */
    public static synchronized void track(StatEntry entry) {
        MediaPlayer player = players.get(entry.channel);
        if (player == null || !player.isPlaying()) {
            play(entry);
        }
    }

    /** Stops every effect and forgets the pack's sounds. */
    public static synchronized void reset() {
        for (MediaPlayer player : players.values()) {
            player.release();
        }
        players.clear();
        soundBytes = null;
        jsonSounds = null;
    }

    private static byte[] bytesOf(String name) {
        if (soundBytes != null) {
            return (byte[]) soundBytes.get(name);
        }
        String encoded = jsonSounds == null ? null : jsonSounds.optString(name, null);
        return encoded == null ? null : Base64.decode(encoded, Base64.DEFAULT);
    }

    private static void play(StatEntry entry) {
        byte[] bytes = exists(entry.name) ? bytesOf(entry.name) : null;
        if (bytes == null || DataPackStorage.appContext == null) {
            return;
        }
        MediaPlayer old = players.remove(entry.channel);
        if (old != null) {
            old.release();
        }
        try {
            File file = new File(DataPackStorage.appContext.getCacheDir(), "sound_" + entry.channel);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            MediaPlayer player = new MediaPlayer();
            try {
                player.setDataSource(file.getPath());
                float volume = musicEnabled ? 0.5f : 1f;
                player.setVolume(volume, volume);
                player.prepare();
                player.start();
            } catch (IOException | RuntimeException e) {
                player.release();
                throw e;
            }
            players.put(entry.channel, player);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }
}
