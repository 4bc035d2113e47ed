package app.cards;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A data pack as read from its file: the pack JSON with the images and sounds that came beside
 * it (null when they are inside the JSON), and the pack's header values.
 */
public class BackupInfo {
    public final JSONObject json;
    /** Images by name, or null. */
    public final HashMap lookupA;
    /** Sounds by name, or null. */
    public final HashMap lookupB;
    public final String packName;
    public final String packPublicName;
    public final String versionName;
    /** Other packs whose backups this pack can load. */
    public final List<String> compatibleBackups = new ArrayList<>();
    public final int packGen;
    public final int minAppVersion;
    /** The generations a new adventure may choose from, or null when the pack has none. */
    public final JSONArray gens;

    public BackupInfo(JSONObject json, HashMap images, HashMap sounds) {
        this.json = json;
        this.lookupA = images;
        this.lookupB = sounds;
        packName = json == null ? null : json.optString("packName", null);
        packPublicName = json == null ? null : json.optString("packPublicName", packName);
        versionName = json == null ? null : json.optString("versionName", "");
        JSONArray compatible = json == null ? null : json.optJSONArray("compatibleBackups");
        for (int i = 0; compatible != null && i < compatible.length(); i++) {
            compatibleBackups.add(compatible.optString(i));
        }
        packGen = json == null ? 1 : json.optInt("packGen", 1);
        minAppVersion = json == null ? -1 : json.optInt("minAppVersion", -1);
        gens = json == null ? null : json.optJSONArray("gens");
    }
}
