/*
 * Returns a stored gift entry only if it is bound to this device's id and its derived key has not
 * yet been marked used.
 */
package app.core;

import app.bait.GameData;

import java.util.HashMap;
import java.util.Map;

public abstract class GiftCodeLookup {
    private static Map entries = new HashMap();

    public static String[] findGiftEntry(String key) {
        if (!entries.containsKey(key)) return null;

        String[] values = (String[])entries.get(key);
        if (values == null) return null;

        String advId = AppPrefs.getAdvId();
        if (!values[0].equalsIgnoreCase(advId)) return null;

        // The key must have at least 24 characters; its tail after index 24 is joined to the
        // device's 8-character id prefix.
        String newKey = advId.substring(0, 8) + key.substring(24);
        if (GameData.isCodeUsed(newKey)) return null;

        return new String[] { values[1], values[2], newKey };
    }
}
