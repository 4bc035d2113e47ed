/*
 * Serves DocumentsContract queries, create and delete calls, and file opens from a temp directory,
 * so that DocumentFile code under Robolectric works on real files. install sets the shared base
 * directory and registers the provider, and pick builds the Uris that tests hand to the app. Each
 * later query, call or openFile maps a document id back to a File under base through file().
 * install has to run before anything else, because base stays null until it does.
 */
package com.galleto.gms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The device's part behind the system pickers: the shared storage documents provider
 * (com.android.externalstorage.documents) over a temp directory, answering the DocumentsContract
 * queries and calls that DocumentFile makes. Document ids are "primary:" + the path below it.
 */
public class FolderProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    /**
     * The static helpers and every instance share this directory. Each install replaces it, which
     * moves all later lookups into the new temp directory.
     */
    private static File base;

    /** Registers the provider over a new temp directory, which it returns. */
    public static File install() {
        base = RuntimeEnvironment.getTempDirectory().create("shared").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        Robolectric.buildContentProvider(FolderProvider.class).create(info);
        return base;
    }

    /** The Uri a picker returns for a folder (tree) or a file below the directory. */
    public static Uri pick(String path, boolean tree) {
        return tree ? DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + path)
                : DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
    }

    private static File file(String documentId) {
        // Drops everything up to and including the first colon. For example, "primary:saves/a.dat"
        // maps to base/saves/a.dat, and "primary:" maps to base itself.
        return new File(base, documentId.substring(documentId.indexOf(':') + 1));
    }

    private static String child(String parentId, String name) {
        // The root id "primary:" gets no slash, so child("primary:", "x") gives "primary:x" while
        // child("primary:d", "x") gives "primary:d/x".
        return parentId + (parentId.endsWith(":") ? "" : "/") + name;
    }

    private static void addRow(MatrixCursor cursor, String documentId) {
        File f = file(documentId);
        // Directories advertise that they can create children and files advertise that they can be
        // written; both can be deleted.
        int flags = Document.FLAG_SUPPORTS_DELETE | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_FLAGS, flags).add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = DocumentsContract.getDocumentId(uri);
        // Columns follow the caller's projection, and MatrixCursor ignores values added for
        // columns the projection does not name.
        MatrixCursor cursor = new MatrixCursor(projection);
        // Uris that list children end in /children. A missing id, or one that is not a directory,
        // lists nothing because list() returns null.
        if (uri.getPath().endsWith("/children")) {
            String[] names = file(id).list();
            for (int i = 0; names != null && i < names.length; i++) {
                addRow(cursor, child(id, names[i]));
            }
        } else if (file(id).exists()) {
            addRow(cursor, id);
        }
        return cursor;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Both handled methods carry their target Uri in the extras: the parent for create, and
        // the document itself for delete.
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String id = DocumentsContract.getDocumentId(uri);
        Bundle out = new Bundle();
        if (method.equals("android:createDocument")) {
            String created = child(id, extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                // The display name is used exactly as given. When mkdir or createNewFile returns
                // false, for instance because the name already exists, the returned Uri is null.
                boolean made = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                        ? file(created).mkdir() : file(created).createNewFile();
                out.putParcelable(DocumentsContract.EXTRA_URI, made ? DocumentsContract.buildDocumentUriUsingTree(uri, created) : null);
            } catch (IOException e) {
                // An IOException while creating returns no Bundle at all.
                return null;
            }
        } else if (method.equals("android:deleteDocument")) {
            file(id).delete();
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode string, such as "r" or "rw", is parsed into ParcelFileDescriptor flags, and the
        // file is opened directly under base.
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
