/*
 * Manages the app's storage: an external folder tree with four subfolders, private internal files
 * for save data and the last opened pack, and imports from Downloads. init must run first because
 * every stream goes through appContext, and initStorage then sets storageRoot; until it holds an
 * existing, writable folder, every folder lookup returns null. resolveFolder maps each FolderType
 * to a subfolder through getSubfolder or getNamedFolder, and the copy, move, write and list
 * methods build on it. loadPacks imports pack files, then either reuses the cached last pack or
 * builds a chooser whose actions run openPackFile on a new thread. openPackFile tries the v2 or v1
 * verified layout before a plain ArrowPayloadCodec decode, caches the result and hands a
 * BackupInfo to the callback.
 */
package app.core;

import app.cards.AppUtils;
import app.cards.Action;
import app.cards.BackgroundRunner;
import app.cards.BackupInfo;
import app.cards.ResultCallback;

import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;

import com.galleto.gms.activities.MainActivity;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Handles all file and folder operations for the app.
public abstract class DataPackStorage {

    /**
     * Set once by init; every content resolver, internal file and asset call goes through it, so
     * init must run before any other method here.
     */
    public static ContextWrapper appContext;
    /**
     * Taken from appContext in init; readAssetText opens assets through it.
     */
    public static AssetManager assetManager;
    /**
     * True only while restorePack runs; it is reset on success and failure alike because the catch
     * there swallows every exception.
     */
    public static boolean importing = false;

    /**
     * PACKS and PHOTOS map to fixed subfolders, while BACKUPS and SOUNDS map to a per-name child
     * folder inside their subfolder (see resolveFolder).
     */
    public enum FolderType { PACKS, BACKUPS, SOUNDS, PHOTOS }

    /**
     * File-backed view of the public Downloads directory, scanned by importPackFiles and
     * importBackups for files to move.
     */
    private static DocumentFile downloadsRoot = DocumentFile.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
    /**
     * Assigned by initStorage and null before it; usableStorageFolder ignores it unless it exists
     * and is writable.
     */
    private static DocumentFile storageRoot = null;
    /**
     * Stored by requestFolderAccess and run, then cleared, by runPendingCallback.
     */
    private static Action pendingCallback = null;

    /**
     * Returns true when images, sounds and config were all handed over, and false on any
     * exception. A null imagesMap means images come from the JSON "images" object, whose absence
     * throws and fails the restore; a non-null map supplies decoded bytes instead. Sounds follow
     * the same pattern, but the JSON "sounds" key is optional.
     */
    public static boolean restorePack(JSONObject json, HashMap imagesMap, HashMap soundsMap, HashSet knownGens) {
        boolean loaded;
        importing = true;
        try {
            AppPrefs.ensureAdvId();
            BackupInfo info = new BackupInfo(json, imagesMap, soundsMap);
            if (imagesMap == null) {
                ImageLoader.setJsonImages(info.packName, info.json.getJSONObject("images"));
            } else {
                ImageLoader.setImageBytes(info.packName, imagesMap);
            }
            if (soundsMap == null) {
                if (info.json.has("sounds")) {
                    Analytics.setJsonSounds(info.packName, info.json.getJSONObject("sounds"));
                }
            } else {
                Analytics.setSoundData(info.packName, soundsMap);
            }
            // Config data comes from "data" when present and otherwise from "data2"; if both are
            // missing, getJSONObject throws and the restore returns false.
            SpeciesData.loadConfig(info.packName, info.packPublicName, info.versionName, info.compatibleBackups, info.packGen, info.minAppVersion, knownGens,
                    info.json.has("data") ? info.json.getJSONObject("data") : info.json.getJSONObject("data2"));
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            loaded = false;
        }
        importing = false;
        return loaded;
    }

    // Reads the generations listed under "gens" in the save file of the given name.
    public static HashSet readSavedGens(String saveName) {
        // Returns null for a null name or a missing save file. Malformed JSON or a missing "gens"
        // array gives an empty set, so callers can tell "no save" from "no generations".
        if (saveName == null) {
            return null;
        }
        String fileName = saveName + ".savedata";
        String saveText = null;
        try {
            saveText = readInternalText(fileName);
        } catch (FileNotFoundException e) {
        }
        if (saveText == null) {
            return null;
        }
        HashSet gens = new HashSet<>();
        try {
            JSONArray genArray = new JSONObject(saveText).optJSONArray("gens");
            if (genArray != null) {
                for (int i = 0; i < genArray.length(); i++) {
                    gens.add(genArray.getInt(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gens;
    }

    /**
     * Opens the system picker for one openable file of the given MIME type, starting in Downloads
     * on API 26 and later; the result goes to MainActivity's activity-result handling under
     * request code 88.
     */
    private static void openImportPicker() {
        Intent picker = new Intent("android.intent.action.OPEN_DOCUMENT");
        picker.addFlags(3);
        picker.addCategory("android.intent.category.OPENABLE");
        picker.setType("application/octet-stream");
        if (Build.VERSION.SDK_INT >= 26) {
            picker.putExtra("android.provider.extra.INITIAL_URI", downloadsUri());
        }
        MainActivity.instance.startActivityForResult(picker, 88);
    }

    /**
     * True only when initStorage has set a root that still exists and is writable.
     */
    public static boolean hasStorageFolder() {
        return usableStorageFolder() != null;
    }

    private static boolean isBackupName(String name) {
        return name != null && name.endsWith(".gmsbk.dat");
    }

    /**
     * The pack token must appear between underscores. Example: with token "abc",
     * "backup_abc_<stamp>.gmsbk.dat" matches only when autoOnly is false, while
     * "auto_backup_abc_<stamp>.gmsbk.dat" always matches. Names starting with "crpt_backup_" fit
     * neither prefix, so they are never listed.
     */
    private static boolean isBackupOf(String name, String packToken, boolean autoOnly) {
        return isBackupName(name) && name.contains("_" + packToken + "_") && (name.startsWith("auto_backup_") || !autoOnly && name.startsWith("backup_"));
    }

    /**
     * Accepts the four pack suffixes, from .gmsdp.zip to .gmsdp2.bin; a null name is rejected.
     */
    private static boolean isPackName(String name) {
        return name != null && (name.endsWith(".gmsdp.zip") || name.endsWith(".gmsdp.dat") || name.endsWith(".gmsdp.bin") || name.endsWith(".gmsdp2.bin"));
    }

    private static boolean isFolderUsable(DocumentFile folder) {
        return folder != null && folder.exists() && folder.canWrite();
    }

    /**
     * Below API 29, or when the app still runs in legacy external-storage mode, initStorage uses a
     * plain file folder instead of a tree URI.
     */
    public static boolean isLegacyStorage() {
        return Build.VERSION.SDK_INT < 29 || Environment.isExternalStorageLegacy();
    }

    /**
     * Returns -1 for null JSON, 1 when minAppVersion is 263 or lower (a missing value defaults to
     * -1 and passes), and 0 otherwise. It also writes packGen 2 into the given object when packGen
     * is absent and minAppVersion is at least 226. Example: minAppVersion 250 without packGen
     * gains packGen 2 and returns 1; 300 gains packGen 2 and returns 0.
     */
    public static int checkCompatibility(JSONObject json) {
        int state = -1;
        if (json != null) {
            int requiredApp = json.optInt("minAppVersion", -1);
            if (!json.has("packGen") && requiredApp >= 226) {
                try {
                    json.put("packGen", 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            state = requiredApp <= 263 ? 1 : 0;
        }
        return state;
    }

    /**
     * Reads the whole file into memory with readFileBytes and passes the bytes and the token to
     * ArrowPayloadCodec.decodeArrow.
     */
    public static String readPackString(DocumentFile backupFile, int storageToken) {
        byte[] payload = readFileBytes(backupFile);
        String result = ArrowPayloadCodec.decodeArrow(payload, storageToken);
        return result;
    }

    /**
     * Three decoding attempts, in order: the verified v2 layout for .gmsdp2.bin, the verified v1
     * layout for other suffixes, and a plain decodeArrow of the whole file. Whichever attempt
     * yields JSON is cached, then checked: compatible packs reach the callback as a BackupInfo,
     * and otherwise a dialog shows on the UI thread and passes null to the callback when
     * dismissed. It is called from a background thread started by buildPackChooser.
     */
    private static void openPackFile(String fileName, ResultCallback callback) {
        JSONObject packJson = null;
        byte[] fileBytes;
        boolean isV2 = fileName.endsWith(".gmsdp2.bin");

        DocumentFile packFile = getFolder(FolderType.PACKS).findFile(fileName);
        HashMap imagesMap = null;
        HashMap soundsMap = null;
        String packString = null;
        try {
            if (isV2) {
                Object[] v2Result = parsePackFile(packFile);
                // The JSON text is assigned inside the condition so its packName can be passed to
                // KeyVerifier.verify with the payload hash and the verifier parsed as a
                // BigInteger; an empty verifier or a failed check leaves packJson null, and the
                // plain decode below runs.
                if (v2Result != null && !((String) v2Result[0]).isEmpty()
                        && KeyVerifier.verify(parseJson(packString = (String) v2Result[1]).getString("packName"), (Integer) v2Result[4], new BigInteger((String) v2Result[0]))) {
                    packString = (String) v2Result[1];
                    imagesMap = (HashMap) v2Result[2];
                    soundsMap = (HashMap) v2Result[3];
                    packJson = parseJson(packString);
                } else {
                    packString = null;
                    imagesMap = null;
                    soundsMap = null;
                }
            } else {
                String[] v1Result = readPackHeader(packFile);
                // The v1 check uses the stripped JSON text's hashCode as the hash. A null result
                // from readPackHeader throws on v1Result[0], and the catch below sends that case
                // to the plain decode.
                if (!v1Result[0].isEmpty() && KeyVerifier.verify(parseJson(packString = v1Result[1]).getString("packName"), packString.hashCode(), new BigInteger(v1Result[0]))) {
                    packString = v1Result[1];
                    packJson = parseJson(packString);
                }
                soundsMap = null;
                imagesMap = null;
            }
        } catch (Exception e) {
            packString = null;
            soundsMap = null;
            imagesMap = null;
        }
        // Plain decode: token 1 is tried first and token 0 only when the first result does not
        // parse as JSON.
        if (packJson == null) {
            fileBytes = readFileBytes(packFile);
            packString = ArrowPayloadCodec.decodeArrow(fileBytes, 1);
            packJson = parseJson(packString);
            if (packJson == null) {
                packString = ArrowPayloadCodec.decodeArrow(fileBytes, 0);
                packJson = parseJson(packString);
            }
        }
        int compat = -1;
        if (packJson != null) {
            // Runs before the compatibility check, so any pack that parsed becomes the cached last
            // pack; loadPacks checks compatibility again before reusing it.
            rememberLastPack(fileName, packString, imagesMap, soundsMap);
            compat = checkCompatibility(packJson);
        }
        if (compat > 0) {
            callback.accept(new BackupInfo(packJson, imagesMap, soundsMap));
        } else if (compat == 0) {
            MainActivity.instance.runOnUiThread(() -> {
                DialogHelper.showMessageDialog("This data pack isn't compatible with your app version.\n\nUpdate the app or choose a different pack.", "Ok", () -> callback.accept(null));
            });
        } else {
            MainActivity.instance.runOnUiThread(() -> {
                DialogHelper.showMessageDialog("This data pack seems unreadable, choose another one.", "Ok", () -> callback.accept(null));
            });
        }
    }

    // Returns the verifier stored after the last '}' of the file and the file content before it
    private static String[] readPackHeader(DocumentFile packFile) {
        // The first stream is used only to read the last bytes; the body is read through a second,
        // fresh stream below.
        try {
            InputStream stream = appContext.getContentResolver().openInputStream(packFile.getUri());
            if (stream == null) {
                return null;
            }
            long fileLen = packFile.length();
            // At most the last 200 bytes are scanned for the final '}', so a verifier must fit in
            // them; files shorter than that are read whole.
            int tailLen = Math.min(200, (int)fileLen);
            byte[] tail = new byte[tailLen];
            try {
                stream.skip(fileLen - tailLen);
                new DataInputStream(stream).readFully(tail);
            } finally {
                stream.close();
            }
            byte[] keyStart = "}".getBytes("UTF-8");
            // Despite its name, sigStart holds the verifier's length: the bytes after the last '}'
            // in the tail. Example: a 200-byte tail whose last '}' is at index 150 gives 200 - 150
            // - 1 = 49. Without any '}', findBytes returns -1 and the whole tail counts as the
            // verifier.
            int sigStart = tailLen - findBytes(tail, keyStart, true) - 1;
            // bodyLen + sigStart equals the file length, so the two reads below split the file
            // exactly: the body through the final '}', then the verifier.
            int bodyLen = (int)(fileLen - sigStart);
            InputStream bodyStream = appContext.getContentResolver().openInputStream(packFile.getUri());
            if (bodyStream == null) {
                return null;
            }
            String[] result = new String[2];
            byte[] bodyBuf = new byte[bodyLen];
            byte[] tailBuf = new byte[sigStart];
            try {
                new DataInputStream(bodyStream).readFully(bodyBuf, 0, bodyLen);
                new DataInputStream(bodyStream).readFully(tailBuf, 0, sigStart);
            } finally {
                bodyStream.close();
            }
            result[0] = new String(tailBuf, "UTF-8");
            // Tabs, carriage returns and line feeds are removed from the JSON text; in
            // openPackFile the v1 hash is taken from this stripped text.
            result[1] = new String(bodyBuf, "UTF-8").replaceAll("[\t\r\n]", "");
            return result;
        } catch(IOException e) {
            return null;
        }
    }

    // Splits a v2 pack file into the verifier after the last '}', the JSON text before the images,
    // the image and sound maps and the hash of the payload.
    private static Object[] parsePackFile(DocumentFile packFile) {
        // Equals the byte length of the separator '" : "' between a quoted name and its quoted
        // value, matching nameEnd + 5 below.
        Integer valueSkip = 5;
        try {
            // The whole file is loaded once to locate offsets, and the actual values are streamed
            // in a second pass below.
            int fileSize = (int)packFile.length();
            byte[] end = "}".getBytes("UTF-8");
            InputStream rawStream = appContext.getContentResolver().openInputStream(packFile.getUri());
            if (rawStream == null) {
                return null;
            }
            byte[] pack = new byte[fileSize];
            try {
                new DataInputStream(rawStream).readFully(pack);
            } finally {
                rawStream.close();
            }
            // Number of bytes after the last '}', i.e. the verifier's length.
            int sigLen = fileSize - findBytes(pack, end, true) - 1;
            // The hash covers bytes 0 through fileSize - sigLen - 1, the part before the verifier,
            // and goes back as element 4 of the result.
            int payloadHash = AppUtils.hashBytesExcluding(pack, 0, fileSize - sigLen - 1, null, null);
            byte lf = "\n".getBytes("UTF-8")[0];
            byte[] quote = "\"".getBytes("UTF-8");
            byte[] keySuffix = "\" : \"".getBytes("UTF-8");
            byte[] soundsKey = "sounds\"".getBytes("UTF-8");
            // Everything before this marker is the JSON text returned in element 1. The marker is
            // 14 bytes long, so +14 below starts the search just after its '{'.
            int imagesOffset = findBytes(pack, ",\n\t\"images\": {".getBytes("UTF-8"), false);
            if (imagesOffset < 0) {
                return null;
            }
            ArrayList<Integer[]> imageEntries = new ArrayList<>();
            int lastIndex = fileSize - 1;
            int searchPos = findBytesInRange(pack, quote, false, imagesOffset + 14, lastIndex);
            int searchFrom = 0;
            // Each pass finds an entry's opening quote and steps past it. A name starting with
            // 'sounds"' means the images object has ended; a quote search that returns -1 also
            // ends the loop.
            while (searchPos > 0) {
                searchPos++;
                if (matchesAt(pack, searchPos, soundsKey)) {
                    break;
                }
                int nameEnd = findBytesInRange(pack, keySuffix, false, searchPos, lastIndex);
                int valueStart = nameEnd + 5;
                int valueEnd = findBytesInRange(pack, quote, false, valueStart, lastIndex);
                if (imageEntries.isEmpty()) {
                    searchFrom = imagesOffset;
                }
                // Each entry stores offsets for the streaming pass: the skip from the previous
                // stream position to the name, the name length, the separator skip and the value
                // length. Example: marker at 1000, opening quote at 1017, name "a.png" at
                // 1018–1022, a 4-byte value from 1028 ending at the quote at 1032 gives {18, 5, 5,
                // 4}, and the next entry is measured from 1032.
                imageEntries.add(new Integer[]{searchPos - searchFrom, nameEnd - searchPos, valueSkip, valueEnd - valueStart});
                searchPos = findBytesInRange(pack, quote, false, valueEnd + 1, lastIndex);
                searchFrom = valueEnd;
            }
            // Searched from the last image value's closing quote (or from 0 without images);
            // without the marker the result's sound map is null.
            int soundsOffset = findBytesInRange(pack, ",\n\t\"sounds\": {".getBytes("UTF-8"), false, searchFrom, lastIndex);
            ArrayList<Integer[]> soundEntries;
            if (soundsOffset >= 0) {
                soundEntries = new ArrayList<>();
                int soundPos = findBytesInRange(pack, quote, false, soundsOffset + 14, lastIndex);
                int soundFrom = 0;
                while (soundPos > 0) {
                    soundPos++;
                    int nameEnd = findBytesInRange(pack, keySuffix, false, soundPos, lastIndex);
                    int valueStart = nameEnd + 5;
                    int valueEnd = findBytesInRange(pack, quote, false, valueStart, lastIndex);
                    if (soundEntries.isEmpty()) {
                        soundFrom = soundsOffset;
                    }
                    // Same offset layout as image entries; the first one is measured from
                    // soundsOffset.
                    soundEntries.add(new Integer[]{soundPos - soundFrom, nameEnd - soundPos, valueSkip, valueEnd - valueStart});
                    soundPos = findBytesInRange(pack, quote, false, valueEnd + 1, lastIndex);
                    soundFrom = valueEnd;
                }
            } else {
                soundEntries = null;
            }

            // Second pass: a new stream from the start, moved forward only by the recorded skips
            // and reads, so every skip depends on the previous read ending exactly at a value's
            // closing quote.
            InputStream packStream = appContext.getContentResolver().openInputStream(packFile.getUri());
            if (packStream == null) {
                return null;
            }
            try {
                // Two extra bytes hold a line feed and '}' to close the truncated top-level
                // object.
                byte[] dataJson = new byte[imagesOffset + 2];
                new DataInputStream(packStream).readFully(dataJson, 0, imagesOffset);
                dataJson[imagesOffset] = lf;
                dataJson[imagesOffset + 1] = end[0];

                HashMap imageMap = new HashMap();
                for (Integer[] ints : imageEntries) {
                    packStream.skip(ints[0].intValue());
                    byte[] nameBuf = new byte[ints[1].intValue()];
                    new DataInputStream(packStream).readFully(nameBuf, 0, ints[1].intValue());
                    String imgName = new String(nameBuf, "UTF-8");
                    packStream.skip(ints[2].intValue());
                    byte[] imgBuf = new byte[ints[3].intValue()];
                    new DataInputStream(packStream).readFully(imgBuf, 0, ints[3].intValue());
                    // Image values are Base64-decoded to bytes, while sound values below stay
                    // strings.
                    imageMap.put(imgName, Base64.decode(imgBuf, 0));
                }

                HashMap soundMap = null;
                if (soundEntries != null) {
                    soundMap = new HashMap();
                    // Moves from the last image's closing quote to soundsOffset, which assumes
                    // exactly four bytes lie between them.
                    packStream.skip(4L);
                    for (Integer[] ints : soundEntries) {
                        packStream.skip(ints[0].intValue());
                        byte[] nameBuf = new byte[ints[1].intValue()];
                        new DataInputStream(packStream).readFully(nameBuf, 0, ints[1].intValue());
                        String sndName = new String(nameBuf, "UTF-8");
                        packStream.skip(ints[2].intValue());
                        byte[] sndBuf = new byte[ints[3].intValue()];
                        new DataInputStream(packStream).readFully(sndBuf, 0, ints[3].intValue());
                        soundMap.put(sndName, new String(sndBuf, "UTF-8"));
                    }
                }

                // Assumes exactly six bytes lie between the last value's closing quote and the
                // verifier.
                packStream.skip(6L);

                byte[] sigBytes = new byte[sigLen];
                new DataInputStream(packStream).readFully(sigBytes, 0, sigLen);

                // openPackFile reads this array by index: 0 verifier, 1 stripped JSON, 2 image
                // map, 3 sound map or null, 4 payload hash.
                return new Object[]{new String(sigBytes, "UTF-8"), new String(dataJson, "UTF-8").replaceAll("[\t\r\n]", ""), imageMap, soundMap, payloadHash};
            } finally {
                packStream.close();
            }
        } catch(IOException e) {
            return null;
        }
    }

    /**
     * Removes the pack content kept in AppPrefs and the cached data and images files, so
     * loadLastPack has nothing to restore.
     */
    public static void clearLastPack() {
        AppPrefs.clearPackContent();
        deleteInternalFile("lastPackData.dp");
        deleteInternalFile("lastPackImages.dp");
    }

    /**
     * With a null subfolder name, BACKUPS and SOUNDS files go to the folder named by
     * SpeciesData.setName, created if missing.
     */
    public static boolean writeFile(byte[] bytes, String fileName, FolderType folderType) {
        return writeFileTo(bytes, fileName, folderType, null);
    }

    /**
     * Returns false when the folder cannot be resolved, the file cannot be created or opened, or
     * the write throws; a file already created is kept in that last case.
     */
    public static boolean writeFileTo(byte[] bytes, String fileName, FolderType folderType, String subFolderName) {
        try {
            DocumentFile folder = resolveFolder(folderType, subFolderName, true);
            if (folder == null) {
                return false;
            }
            DocumentFile newFile = folder.createFile("*/*", fileName);
            if (newFile == null) {
                return false;
            }
            OutputStream out = appContext.getContentResolver().openOutputStream(newFile.getUri());
            if (out == null) {
                return false;
            }
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the bitmap as PNG into the photos folder and returns the new document's URI, or null
     * on any failure; the folder is not created here.
     */
    public static Uri savePhoto(Bitmap photo, String fileName) {
        try {
            DocumentFile folder = getFolder(FolderType.PHOTOS);
            if (folder == null) {
                return null;
            }
            DocumentFile newFile = folder.createFile("*/*", fileName);
            if (newFile == null) {
                return null;
            }
            Uri uri = newFile.getUri();
            OutputStream out = appContext.getContentResolver().openOutputStream(uri);
            if (out == null) {
                return null;
            }
            try {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Encodes each save file, with the advId added when it is valid JSON, and writes it as a backup.
    public static void backupAll() {
        // The first lambda does the work and stores the overall result on ctx; the second reads it
        // back to show a toast.
        new BackgroundRunner(ctx -> {
            DateFormat tsFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
            String[] fileNames = appContext.fileList();
            boolean success = true;
            for (String fileName : fileNames) {
                // Requires at least one character before ".savedata"; that prefix becomes the pack
                // name and the backup folder name.
                int dotIdx = fileName.indexOf(".savedata");
                if (dotIdx > 0) {
                    String packName = fileName.substring(0, dotIdx);
                    String plain = null;
                    boolean encrypted = false;
                    try {
                        // Parsed saves gain the advId and use the "backup_" prefix. Text that is
                        // not valid JSON is backed up raw under "crpt_backup_", which isBackupOf
                        // never lists. A missing file leaves plain null and counts as a failure.
                        JSONObject saveJson = new JSONObject(readInternalText(fileName));
                        saveJson.put("advId", AppPrefs.getAdvId());
                        plain = saveJson.toString();
                        encrypted = true;
                    } catch (FileNotFoundException e) {
                    } catch (JSONException je) {
                        try {
                            plain = readInternalText(fileName);
                        } catch(FileNotFoundException fe) {
                            plain = null;
                        }
                    }
                    byte[] encoded = plain == null ? null : ArrowPayloadCodec.encodeArrow(plain);
                    // Example: pack "pk" gives "backup_pk_" plus a yyyyMMddHHmm stamp and
                    // ".gmsbk.dat", written into backups/pk, which is created if needed.
                    String backupName = (encrypted ? "" : "crpt_") + "backup_" + packName + "_" + tsFormat.format(new Date(System.currentTimeMillis())) + ".gmsbk.dat";
                    // Once a file fails, success stays false, but the loop still writes the
                    // remaining backups. With no save files at all, the result is true.
                    if (encoded != null && writeFileTo(encoded, backupName, FolderType.BACKUPS, packName) && success) {
                        success = true;
                    } else {
                        success = false;
                    }
                }
            }

            ctx.setValue(success);
        }, ctx -> {
            DialogHelper.showToast("Backup " + ((Boolean) ctx.getValue() ? "Completed" : "Failed"));
        }).run();
    }

    /**
     * Old images and sounds files are deleted first, so a pack without maps leaves none for
     * loadLastPack to pick up. The sounds file is written only inside the images branch, and the
     * pack file name goes to AppPrefs only when every write succeeds.
     */
    private static void rememberLastPack(String fileName, String jsonData, Object imagesMap, Object soundsMap) {
        deleteInternalFile("lastPackImages.dp");
        deleteInternalFile("lastPackSounds.dp");
        if (writeInternalText("lastPackData.dp", jsonData)
                && (imagesMap == null || writeInternalObject("lastPackImages.dp", imagesMap) && (soundsMap == null || writeInternalObject("lastPackSounds.dp", soundsMap)))) {
            AppPrefs.setPackFileName(fileName);
        }
    }

    private static boolean deleteInternalFile(String fileName) {
        return appContext.deleteFile(fileName);
    }

    /**
     * Builds the chooser dialog; each item opens its pack on a new thread because openPackFile
     * reads the file and may block.
     */
    private static Action buildPackChooser(String[] packNames, ResultCallback callback) {
        List nameList = Arrays.asList(packNames);
        int total = nameList.size();
        // Arrays.asList is backed by packNames, so sorting it also reorders the caller's array.
        Collections.sort(nameList);
        String[] displayNames = total > 0 ? new String[total] : null;
        Action[] actions = total > 0 ? new Action[total] : null;
        for(int idx = 0; idx < total; ++idx) {
            String packName = (String)nameList.get(idx);
            displayNames[idx] = packName;
            actions[idx] = () -> {
                new Thread(() -> {
                    openPackFile(packName, callback);
                }).start();
            };
        }
        LinearLayout listLayout = new LinearLayout(appContext);
        listLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        listLayout.setOrientation(LinearLayout.VERTICAL);
        // With no packs, the name and action arrays stay null and a message view is added above
        // the buttons.
        if (total == 0) {
            LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(200));
            TextView notFound = new TextView(appContext);
            notFound.setText("No datapack found\nDownload or import one");
            notFound.setGravity(17);
            listLayout.addView(notFound, msgParams);
        }
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(56));
        Button downloadBtn = new Button(appContext);
        downloadBtn.setText("Download datapacks from website");
        downloadBtn.setOnClickListener(v -> {
            MainActivity.openRegionSite();
        });
        listLayout.addView(downloadBtn, btnParams);
        // The storage import button appears only on API 30 and later.
        if (Build.VERSION.SDK_INT >= 30) {
            Button importBtn = new Button(appContext);
            importBtn.setText("Import datapacks from storage");
            importBtn.setOnClickListener(v -> {
                openImportPicker();
            });
            listLayout.addView(importBtn, btnParams);
        }
        return DialogHelper.showItemsWithViewDialog("Choose datapack file", displayNames, listLayout, actions);
    }

    /**
     * Folder names here must match those used by resolveFolder; existing folders are left
     * untouched.
     */
    private static void createFolders(DocumentFile folder) {
        if (folder.findFile("datapacks") == null) {
            folder.createDirectory("datapacks");
        }
        if (folder.findFile("backups") == null) {
            folder.createDirectory("backups");
        }
        if (folder.findFile("sounds") == null) {
            folder.createDirectory("sounds");
        }
        if (folder.findFile("GMS photos") == null) {
            folder.createDirectory("GMS photos");
        }

    }

    /**
     * createSub only affects the per-name BACKUPS and SOUNDS folders; the top-level subfolders are
     * only looked up, never created here.
     */
    private static DocumentFile resolveFolder(FolderType type, String name, boolean createSub) {
        switch(type) {
            case PACKS:
                return getSubfolder("datapacks");
            case BACKUPS:
                return getNamedFolder("backups", name, createSub);
            case SOUNDS:
                return getNamedFolder("sounds", name, createSub);
            case PHOTOS:
                return getSubfolder("GMS photos");
            default:
                return null;
        }
    }

    private static DocumentFile usableStorageFolder() {
        DocumentFile folder = null;
        if (isFolderUsable(storageRoot)) {
            folder = storageRoot;
        }

        return folder;
    }

    private static DocumentFile getFolder(FolderType type) {
        return resolveFolder(type, null, false);
    }

    /**
     * The source is deleted only after a successful copy, and the result is false if either step
     * fails.
     */
    private static boolean moveFile(DocumentFile source, DocumentFile target) {
        return copyFile(source, target) && source.delete();
    }

    /**
     * Creates a file with the source's name in target and streams the content in 8 KB chunks.
     * Returns false for a missing source or target, an unnamed source, a failed create or open, or
     * an exception during the copy, which both closes the streams and is rethrown into the outer
     * catch.
     */
    private static boolean copyFile(DocumentFile source, DocumentFile target) {
        boolean copied = false;
        if (source != null && target != null && source.exists()) {
            String sourceName = source.getName();
            if (sourceName != null) {
                DocumentFile newFile = target.createFile("*/*", sourceName);
                if (newFile == null) {
                    return false;
                } else {
                    try {
                        InputStream inputStream = appContext.getContentResolver().openInputStream(source.getUri());
                        OutputStream outputStream = appContext.getContentResolver().openOutputStream(newFile.getUri());
                        if (inputStream == null || outputStream == null) {
                            if (outputStream != null) {
                                outputStream.close();
                            }
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            return false;
                        }
                        try {
                            byte[] buf = new byte[8192];
                            int bytesRead;
                            while ((bytesRead = inputStream.read(buf)) != -1) {
                                outputStream.write(buf, 0, bytesRead);
                            }
                        } catch (Throwable err) {
                            try {
                                outputStream.close();
                            } catch (Throwable throwable) {
                                err.addSuppressed(throwable);
                            }
                            try {
                                inputStream.close();
                            } catch (Throwable throwable) {
                                err.addSuppressed(throwable);
                            }
                            throw err;
                        }
                        outputStream.close();
                        if (inputStream != null) {
                            inputStream.close();
                        }

                        copied = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return copied;
    }

    // Moves pack files found in Downloads into the datapacks folder.
    public static void importPackFiles() {
        DocumentFile packFolder = getFolder(FolderType.PACKS);
        // Does nothing when Downloads is absent or the storage root is not usable.
        if (downloadsRoot.exists() && packFolder != null) {
            for (DocumentFile child : downloadsRoot.listFiles()) {
                if (isPackName(child.getName())) {
                    moveFile(child, packFolder);
                }
            }
        }
    }

    /**
     * Copies rather than moves, so the picked document stays where it was; names without a pack
     * suffix are ignored.
     */
    public static void importFromUri(Uri uri) {
        DocumentFile incoming = DocumentFile.fromSingleUri(appContext, uri);
        if (incoming != null && isPackName(incoming.getName())) {
            copyFile(incoming, getFolder(FolderType.PACKS));
        }
    }

    // Moves backup files found in Downloads into the backup folder named in the file name.
    private static void importBackups() {
        if (downloadsRoot.exists()) {
            for (DocumentFile backup : downloadsRoot.listFiles()) {
                String fileName = backup.getName();
                if (isBackupName(fileName)) {
                    // The folder name runs from after "backup_" through "_data", so names must
                    // contain "_data" after the pack token. Example:
                    // "auto_backup_pk_data_<stamp>.gmsbk.dat" gives "pk_data", and that folder is
                    // created if missing.
                    int namePos = fileName.indexOf("backup_");
                    int dataPos = fileName.indexOf("_data");
                    String packName = fileName.substring(namePos + 7, dataPos + 5);
                    moveFile(backup, resolveFolder(FolderType.BACKUPS, packName, true));
                }
            }
        }
    }

    /**
     * Returns null when the parent subfolder is missing; a null childName falls back to
     * SpeciesData.setName, and the child is created only when missing and createIfMissing is set.
     */
    private static DocumentFile getNamedFolder(String parentName, String childName, boolean createIfMissing) {
        DocumentFile parent = getSubfolder(parentName);
        if (parent == null) {
            return null;
        }
        if (childName == null) {
            childName = SpeciesData.setName;
        }
        DocumentFile existing = parent.findFile(childName);
        if (existing == null && createIfMissing) {
            return parent.createDirectory(childName);
        }
        return existing;
    }

    /**
     * Looks up a direct child of the usable storage root and never creates it.
     */
    private static DocumentFile getSubfolder(String subName) {
        DocumentFile root = usableStorageFolder();
        return root != null ? root.findFile(subName) : null;
    }

    /**
     * Serializes obj with Java serialization into a private file; any IOException, including an
     * unserializable object, returns false.
     */
    public static boolean writeInternalObject(String fileName, Object obj) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(appContext.openFileOutput(fileName, Context.MODE_PRIVATE));
            try {
                out.writeObject(obj);
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Every failure, a missing file included, gives null, so loadLastPack gets null maps when the
     * cache files are absent.
     */
    private static Object readInternalObject(String fileName) {
        try {
            FileInputStream fileIn = openInternalFile(fileName);
            try {
                ObjectInputStream in = new ObjectInputStream(fileIn);
                Object obj = in.readObject();

                return obj;
            } finally {
                fileIn.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encodes with the platform default charset.
     */
    public static boolean writeInternalText(String fileName, String text) {
        return writeInternalBytes(fileName, text.getBytes());
    }

    /**
     * Returns an empty string when the asset cannot be opened.
     */
    public static String readAssetText(String assetName) {
        try {
            return readStream(assetManager.open(assetName));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Line breaks are dropped, because lines are appended without separators; on a read error, the
     * text read so far is returned.
     */
    private static String readStream(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder builder = new StringBuilder();
        try {
            try {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    builder.append(line);
                }
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * The buffer is sized from file.length(), and the method returns null on any failure.
     */
    private static byte[] readFileBytes(DocumentFile file) {
        try {
            ContentResolver resolver = appContext.getContentResolver();
            InputStream in = resolver.openInputStream(file.getUri());
            if (in == null) {
                if (in != null) {
                    in.close();
                }
                return null;
            }
            try {
                byte[] data = new byte[(int)file.length()];
                new DataInputStream(in).readFully(data);
                in.close();
                return data;
            } catch (Throwable t) {
                try {
                    in.close();
                } catch (Throwable suppressed) {
                    t.addSuppressed(suppressed);
                }
                throw t;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Throws only when the file cannot be opened; read errors are handled in readStream.
     */
    public static String readInternalText(String fileName) throws FileNotFoundException {
        return readStream(openInternalFile(fileName));
    }

    public static FileInputStream openInternalFile(String fileName) throws FileNotFoundException {
        return appContext.openFileInput(fileName);
    }

    public static boolean writeInternalBytes(String fileName, byte[] data) {
        try {
            FileOutputStream fos = appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
            return true;
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Content URI of the primary external storage root as a documents-provider document.
     */
    public static Uri primaryStorageUri() {
        return Uri.parse("content://com.android.externalstorage.documents/document/primary:");
    }

    /**
     * Folder created under the external storage root in legacy mode by initStorage.
     */
    public static String getAppFolderName() {
        return "GPS Monster Scouter";
    }

    /**
     * Starting location for the import picker.
     */
    public static Uri downloadsUri() {
        return Uri.parse("content://com.android.externalstorage.documents/document/primary:Download");
    }

    /**
     * Any parse failure gives null instead of an exception; callers test for null.
     */
    public static JSONObject parseJson(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Searches the whole array, and callers use reversed mode to find the last '}'.
     */
    private static int findBytes(byte[] data, byte[] targetBytes, boolean searchReversed) {
        return findBytesInRange(data, targetBytes, searchReversed, 0, data.length - 1);
    }

    // Returns the index of targetBytes inside data between rangeStart and rangeEnd,
    // searching from the end when searchReversed is set, or -1 when not found.
    private static int findBytesInRange(byte[] data, byte[] targetBytes, boolean searchReversed, int rangeStart, int rangeEnd) {
        int position = -1;
        if (data != null && data.length > 0 && targetBytes != null && targetBytes.length > 0) {
            if (searchReversed) {
                // Reversed mode compares the target's last byte with each position from rangeEnd
                // down to rangeStart, then checks the earlier bytes backward. It returns the
                // match's start index, so a target "}" in "ab}x}" gives 4.
                for(byte b = targetBytes[targetBytes.length - 1]; rangeEnd >= rangeStart; --rangeEnd) {
                    if (data[rangeEnd] == b) {
                        if (targetBytes.length == 1) {
                            position = rangeEnd;
                            break;
                        }

                        for(int i = 1; i < targetBytes.length && i <= rangeEnd; ++i) {
                            byte next = targetBytes[targetBytes.length - 1 - i];
                            int pos = rangeEnd - i;
                            if (next != data[pos]) {
                                break;
                            }
                            if (i == targetBytes.length - 1) {
                                return pos;
                            }
                        }
                    }
                }
            } else {
                // Forward mode compares the target's first byte at each position from rangeStart
                // up and then checks the following bytes; next set to -1 signals a full match and
                // stops the scan.
                byte b = targetBytes[0];

                while(rangeStart <= rangeEnd) {
                    if (data[rangeStart] == b) {
                        if (targetBytes.length == 1) {
                            position = rangeStart;
                            break;
                        }

                        int next;
                        int i;
                        for(next = 1; next < targetBytes.length && next <= rangeStart; ++next) {
                            i = targetBytes[next];
                            int pos = rangeStart + next;
                            if (i != data[pos]) {
                                break;
                            }

                            if (next == targetBytes.length - 1) {
                                position = rangeStart;
                                next = -1;
                                break;
                            }
                        }

                        if (next == -1) {
                            break;
                        }
                    }

                    ++rangeStart;
                }
            }
        }

        return position;
    }

    /**
     * An index past the array end is caught and gives false, so it can test near the buffer end
     * without bounds checks.
     */
    private static boolean matchesAt(byte[] data, int position, byte[] targetBytes) {
        boolean difference = false;
        try {
            for(int i = 0; !difference && i < targetBytes.length; ++i) {
                if (data[position + i] != targetBytes[i]) {
                    difference = true;
                }
            }

            return !difference;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * Returns null when the folder is missing or listing throws; the folder is never created.
     */
    public static DocumentFile[] listFolderEntries(FolderType type, String name) {
        try {
            DocumentFile folder = resolveFolder(type, name, false);
            if (folder != null) {
                DocumentFile[] result = folder.listFiles();

                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * First moves backups out of Downloads, then lists files in each named folder whose names
     * carry that folder name as the pack token; a name given twice lists its files twice.
     */
    public static List listBackups(String primaryName, List extraNames, boolean autoOnly) {
        importBackups();
        List names = new ArrayList();
        names.add(primaryName);
        if (extraNames != null) {
            names.addAll(extraNames);
        }
        List results = new ArrayList();
        for (Iterator iterator = names.iterator(); iterator.hasNext(); ) {
            String name = (String) iterator.next();
            DocumentFile folder = resolveFolder(FolderType.BACKUPS, name, false);
            if (folder != null && folder.exists()) {
                for (DocumentFile file : folder.listFiles()) {
                    if (isBackupOf(file.getName(), name, autoOnly)) {
                        results.add(file);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Returns null when the cached last pack was passed straight to the callback; otherwise it
     * returns the chooser action, so callers must handle null.
     */
    public static Action loadPacks(ResultCallback callback) {
        importPackFiles();
        DocumentFile packFolder = getFolder(FolderType.PACKS);
        List packNames = new ArrayList();
        if (packFolder != null && packFolder.exists()) {
            for (DocumentFile entry : packFolder.listFiles()) {
                if (entry != null) {
                    String name = entry.getName();
                    if (isPackName(name)) {
                        packNames.add(name);
                    }
                }
            }
        }
        // The names are copied to an array before the list is cleared.
        String[] packArray = (String[]) packNames.toArray(new String[0]);
        packNames.clear();
        String savedFile = AppPrefs.getPackFileName();
        int match = -1;
        // The stored file name matches case-insensitively and only if that file is still in the
        // packs folder.
        for (int i = 0; match < 0 && i < packArray.length && savedFile != null; ++i) {
            if (packArray[i].equalsIgnoreCase(savedFile)) {
                match = i;
            }
        }
        if (savedFile != null && match >= 0) {
            BackupInfo lastPack = loadLastPack();
            // The cached JSON may be null or no longer compatible, which gives 0 or -1 and shows
            // the chooser.
            if (checkCompatibility(lastPack.json) > 0) {
                callback.accept(lastPack);
                return null;
            }
            return buildPackChooser(packArray, callback);
        }
        return buildPackChooser(packArray, callback);
    }

    /**
     * Reads the cached last pack. When the data file is missing, the JSON comes from AppPrefs and
     * the maps stay null; the JSON is null when the text does not parse.
     */
    public static BackupInfo loadLastPack() {
        String dataText;
        HashMap imagesMap = null, soundsMap = null;
        try {
            dataText = readInternalText("lastPackData.dp");
            imagesMap = (HashMap) readInternalObject("lastPackImages.dp");
            soundsMap = (HashMap) readInternalObject("lastPackSounds.dp");
        } catch (FileNotFoundException fe) {
            dataText = AppPrefs.getPackContent();
        }
        return new BackupInfo(parseJson(dataText), imagesMap, soundsMap);
    }

    /**
     * Opens the folder-tree picker with an optional initial location on API 26 and later and a
     * prompt on API 23 and later. onResult is kept for runPendingCallback, and the caller chooses
     * the request code.
     */
    public static void requestFolderAccess(String hint, Uri defaultLocation, int requestCode, Action onResult) {
        Intent request = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        request.addFlags(195);
        if (defaultLocation != null && Build.VERSION.SDK_INT >= 26) {
            request.putExtra("android.provider.extra.INITIAL_URI", defaultLocation);
        }
        if (hint != null && Build.VERSION.SDK_INT >= 23) {
            request.putExtra("android.provider.extra.PROMPT", hint);
        }
        request.putExtra("android.content.extra.SHOW_ADVANCED", true);
        pendingCallback = onResult;
        MainActivity.instance.startActivityForResult(request, requestCode);
    }

    /**
     * A missing folder gives false, and a missing file makes deleteEntry call delete on null,
     * which its catch turns into false.
     */
    public static boolean deleteBackup(String displayName, String folderName) {
        DocumentFile folder = resolveFolder(FolderType.BACKUPS, folderName, false);
        if (folder == null) {
            return false;
        }
        return deleteEntry(folder.findFile(displayName));
    }

    public static boolean deleteEntry(DocumentFile entry) {
        try {
            return entry.delete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Only the first context is kept; later calls change nothing.
     */
    public static void init(ContextWrapper context) {
        if (appContext == null) {
            appContext = context;
            assetManager = appContext.getAssets();
        }

    }

    // Legacy storage: a folder on external storage. Otherwise: the saved SAF tree URI.
    public static void initStorage() {
        if (isLegacyStorage()) {
            File legacyDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getAppFolderName());
            // storageRoot is assigned inside the condition, so it changes only when the folder
            // exists or mkdir succeeds; the subfolders are created only when it is writable.
            if ((legacyDir.exists() || legacyDir.mkdir()) && isFolderUsable(storageRoot = DocumentFile.fromFile(legacyDir))) {
                createFolders(storageRoot);
            }
        } else {
            Uri treeUri = AppPrefs.getMainFolderUri();
            // storageRoot is assigned even when the tree turns out unusable, and
            // usableStorageFolder rechecks it on every lookup.
            if (treeUri != null && isFolderUsable(storageRoot = DocumentFile.fromTreeUri(MainActivity.instance, treeUri))) {
                createFolders(storageRoot);
            }
        }
    }

    /**
     * An IOException on close still means the file was opened, so it counts as existing.
     */
    public static boolean internalFileExists(String fileName) {
        try {
            openInternalFile(fileName).close();
            return true;
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * The callback is cleared after it runs, so a second call does nothing until
     * requestFolderAccess stores a new one.
     */
    public static void runPendingCallback() {
        if (pendingCallback != null) {
            pendingCallback.call();
            pendingCallback = null;
        }
    }

}
