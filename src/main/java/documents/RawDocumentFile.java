/*
 * Maps each document operation straight onto java.io.File. Children are wrapped as new
 * RawDocumentFile objects with this one as their parent, and names and URIs come from the file
 * path. Deletion clears a directory's contents depth first before removing the entry itself.
 */
package documents;

import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Support for filesystem files.
 */
class RawDocumentFile extends DocumentFile {
    private File file;

    RawDocumentFile(DocumentFile parent, File file) {
        super(parent);
        this.file = file;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public DocumentFile createFile(String mimeType, String displayName) {
        // Appends the extension MimeTypeMap knows for the type, so "image/png" with "a" gives
        // "a.png"; an unknown type leaves the name as given.
        final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (extension != null) {
            displayName += "." + extension;
        }

        final File target = new File(file, displayName);
        try {
            // createNewFile returning false for an existing file still yields a wrapper for it;
            // only an IOException gives null.
            target.createNewFile();
            return new RawDocumentFile(this, target);
        } catch (IOException e) {
            Log.w("DocumentFile", "Failed to createFile: " + e);
            return null;
        }
    }

    public DocumentFile createDirectory(String displayName) {
        File target = new File(file, displayName);
        // An existing directory counts as success, so repeated calls return a wrapper rather than
        // null.
        if (target.isDirectory() || target.mkdir()) {
            return new RawDocumentFile(this, target);
        } else {
            return null;
        }
    }

    public Uri getUri() {
        return Uri.fromFile(file);
    }

    public String getName() {
        return file.getName();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public boolean exists() {
        return file.exists();
    }

    public DocumentFile[] listFiles() {
        final ArrayList<DocumentFile> results = new ArrayList<>();
        final File[] files = file.listFiles();
        // File.listFiles returns null for a non-directory or an I/O error, which becomes an empty
        // array here.
        if (files != null) {
            for (File file : files) {
                results.add(new RawDocumentFile(this, file));
            }
        }
        return results.toArray(new DocumentFile[results.size()]);
    }

    public long length() {
        return file.length();
    }

    public boolean delete() {
        // The result of clearing the contents is ignored; File.delete then fails anyway if the
        // directory is not empty.
        deleteContents(file);
        return file.delete();
    }

    private static boolean deleteContents(File dir) {
        File[] files = dir.listFiles();
        boolean success = true;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Recurses first so each subdirectory is empty before its own delete; any
                    // failure clears success but the walk continues.
                    success &= deleteContents(file);
                }
                if (!file.delete()) {
                    Log.w("DocumentFile", "Failed to delete " + file);
                    success = false;
                }
            }
        }
        return success;
    }
}
