/*
 * Static helpers that keep small app settings in private SharedPreferences files, with each group
 * of settings in its own named file: privacy acceptance, the generated id, last hemisphere, main
 * folder, pack data and the background-restriction prompt. Every method gets its Context from
 * MainActivity.instance, so none of them can run before that field is set. Writes use commit(),
 * which stores the change synchronously before returning, so a read later in the same call path
 * sees the new value. The gift-code classes read the id stored here and expect ensureAdvId to have
 * created it.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.galleto.gms.activities.MainActivity;

import java.util.Locale;
import java.util.UUID;

public abstract class AppPrefs {
    private static final String PRIVACY_PREF_NAME = "privacypolicy";
    private static final String PRIVACY_KEY = "accepted";
    /**
     * Stored as the accepted value; changing this constant makes isPrivacyPolicyAccepted return
     * false for anyone who accepted under the old value, so they are asked again.
     */
    private static final String PRIVACY_VERSION = "24sep2017";

    private static final String ADV_PREF_NAME = "advValues";
    private static final String ADV_ID_KEY = "advId";

    private static final String HEMISPHERE_PREF_NAME = "lastHemisphere";
    private static final String HEMISPHERE_KEY = "lastHemisphere";

    private static final String FOLDER_PREF_NAME = "mainFolderUri";
    private static final String FOLDER_KEY = "mainFolderUri";

    private static final String PACK_PREF_NAME = "packContent";
    private static final String PACK_CONTENT_KEY = "packContent";
    private static final String PACK_FILENAME_KEY = "fileName";

    private static final String BATTERY_PREF_NAME = "backgroundRestriction";
    private static final String BATTERY_KEY = "dontAsk";
    private static final String BATTERY_DISMISS_KEY = "dismissed";

    /**
     * Creates an id only when none is stored, so the same id survives later launches and repeated
     * calls change nothing.
     */
    public static void ensureAdvId() {
        String id = getAdvId();
        if (id == null) {
            generateAdvId();
        }
    }

    /**
     * Returns null until generateAdvId has stored a value.
     */
    public static String getAdvId() {
        SharedPreferences prefs = getActivity().getSharedPreferences(ADV_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(ADV_ID_KEY, null);
    }

    /** The device's support code: the start of its advertising id, which gift codes are made for. */
    public static String getSupportCode() {
        String id = getAdvId();
        // A UUID string starts with 8 hex digits, so an id like "3f2a9c1e-..." gives "3F2A9C1E";
        // Locale.ROOT keeps the upper-casing independent of the device language.
        return id == null ? null : id.substring(0, 8).toUpperCase(Locale.ROOT);
    }

    /**
     * Overwrites any stored id without checking, which changes the support code and stops gift
     * codes bound to the old id from matching.
     */
    public static void generateAdvId() {
        SharedPreferences prefs = getActivity().getSharedPreferences(ADV_PREF_NAME, Context.MODE_PRIVATE);
        String uuid = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ADV_ID_KEY, uuid);
        editor.commit();
    }

    /**
     * Yields "N", "S", or null if setLastHemisphere was never called.
     */
    public static String getLastHemisphere() {
        SharedPreferences prefs = getActivity().getSharedPreferences(HEMISPHERE_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(HEMISPHERE_KEY, null);
    }

    public static void setLastHemisphere(boolean northern) {
        SharedPreferences prefs = getActivity().getSharedPreferences(HEMISPHERE_PREF_NAME, Context.MODE_PRIVATE);
        String value = northern ? "N" : "S";
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(HEMISPHERE_KEY, value);
        editor.commit();
    }

    public static Uri getMainFolderUri() {
        SharedPreferences prefs = getActivity().getSharedPreferences(FOLDER_PREF_NAME, Context.MODE_PRIVATE);
        String uri = prefs.getString(FOLDER_KEY, null);
        // An empty stored string is treated the same as a missing one, so callers get null rather
        // than an empty Uri.
        return (uri == null || uri.isEmpty()) ? null : Uri.parse(uri);
    }

    public static void setMainFolderUri(Uri uri) {
        SharedPreferences prefs = getActivity().getSharedPreferences(FOLDER_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // uri must be non-null, because calling toString on null throws NullPointerException.
        editor.putString(FOLDER_KEY, uri.toString());
        editor.commit();
    }

    public static String getPackContent() {
        // The content and the file name share one preferences file, which lets clearPackContent
        // drop both in one edit.
        SharedPreferences prefs = getActivity().getSharedPreferences(PACK_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PACK_CONTENT_KEY, null);
    }

    public static String getPackFileName() {
        SharedPreferences prefs = getActivity().getSharedPreferences(PACK_PREF_NAME, Context.MODE_PRIVATE);
        return prefs.getString(PACK_FILENAME_KEY, null);
    }

    public static void setPackFileName(String name) {
        SharedPreferences prefs = getActivity().getSharedPreferences(PACK_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PACK_FILENAME_KEY, name);
        editor.commit();
    }

    public static void clearPackContent() {
        SharedPreferences prefs = getActivity().getSharedPreferences(PACK_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Both keys are removed in the same commit, so the content and the file name are never
        // left out of step.
        editor.remove(PACK_CONTENT_KEY);
        editor.remove(PACK_FILENAME_KEY);
        editor.commit();
    }

    public static boolean isPrivacyPolicyAccepted() {
        SharedPreferences prefs = getActivity().getSharedPreferences(PRIVACY_PREF_NAME, Context.MODE_PRIVATE);
        // The default "" never equals the version string, so this returns false until
        // acceptPrivacyPolicy has run; the comparison ignores case.
        String accepted = prefs.getString(PRIVACY_KEY, "");
        return PRIVACY_VERSION.equalsIgnoreCase(accepted);
    }

    public static void acceptPrivacyPolicy() {
        SharedPreferences prefs = getActivity().getSharedPreferences(PRIVACY_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PRIVACY_KEY, PRIVACY_VERSION);
        editor.commit();
    }

    public static boolean isDontAskBackground() {
        SharedPreferences prefs = getActivity().getSharedPreferences(BATTERY_PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so the background prompt is allowed until the user opts out.
        return prefs.getBoolean(BATTERY_KEY, false);
    }

    public static void setDontAskBackground(boolean value) {
        SharedPreferences prefs = getActivity().getSharedPreferences(BATTERY_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(BATTERY_KEY, value);
        editor.commit();
    }

    public static boolean isBackgroundDismissed() {
        SharedPreferences prefs = getActivity().getSharedPreferences(BATTERY_PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to false when the flag has never been written.
        return prefs.getBoolean(BATTERY_DISMISS_KEY, false);
    }

    public static void setBackgroundDismissed(boolean value) {
        SharedPreferences prefs = getActivity().getSharedPreferences(BATTERY_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(BATTERY_DISMISS_KEY, value);
        editor.commit();
    }

    private static Activity getActivity() {
        // If MainActivity has not set this static field, it returns null and every method above
        // throws NullPointerException on getSharedPreferences.
        return MainActivity.instance;
    }
}
