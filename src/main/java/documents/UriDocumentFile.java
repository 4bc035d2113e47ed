/*
 * Wraps one document URI with no tree access. Metadata questions go to DocumentQueries with the
 * stored context and URI, and deletion goes through DocumentsContract. Creating files or
 * directories and listing children throw UnsupportedOperationException, so callers need a
 * tree-backed document for those.
 */
package documents;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * Support for a single document provider Uri.
 */
class UriDocumentFile extends DocumentFile {
    private Context context;
    private Uri uri;

    UriDocumentFile(DocumentFile parent, Context context, Uri uri) {
        super(parent);
        this.context = context;
        this.uri = uri;
    }

    public boolean isDirectory() {
        return DocumentQueries.isDirectory(context, uri);
    }

    public DocumentFile createFile(String mimeType, String displayName) {
        throw new UnsupportedOperationException();
    }

    public DocumentFile createDirectory(String displayName) {
        throw new UnsupportedOperationException();
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return DocumentQueries.getName(context, uri);
    }

    public boolean canWrite() {
        return DocumentQueries.canWrite(context, uri);
    }

    public boolean exists() {
        return DocumentQueries.exists(context, uri);
    }

    public DocumentFile[] listFiles() {
        throw new UnsupportedOperationException();
    }

    public long length() {
        return DocumentQueries.length(context, uri);
    }

    public boolean delete() {
        try {
            // Any exception from the provider is turned into false instead of reaching the caller.
            return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }
}
