package documents;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Representation of a document backed by either a {@link File}
 * or a document provider {@link Uri}.
 */
public abstract class DocumentFile {
    private final DocumentFile parent;

    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }

    /**
     * Create a new document backed by a {@link File}.
     */
    public static DocumentFile fromFile(File file) {
        return new RawDocumentFile(null, file);
    }

    /**
     * Create a new document backed by a content {@link Uri}.
     */
    public static DocumentFile fromContentUri(Context context, Uri uri) {
        return new UriDocumentFile(null, context, uri);
    }

    /**
     * Create a new document backed by a content {@link Uri} for a tree.
     */
    public static DocumentFile fromTreeUri(Context context, Uri uri) {
        final String docId = DocumentsContract.getTreeDocumentId(uri);
        final String documentId = DocumentsContract.isDocumentUri(context, uri)
                ? DocumentsContract.getDocumentId(uri)
                : docId;
        final Uri treeDocUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);

        return new TreeUriDocumentFile(null, context, treeDocUri);
    }

    /**
     * Indicates if this document represents a directory that can contain
     * children.
     */
    public abstract boolean isDirectory();

    /**
     * Create a new document containing MIME type and display name.
     */
    public abstract DocumentFile createFile(String mimeType, String displayName);

    /**
     * Create a new document as a directory with given name.
     */
    public abstract DocumentFile createDirectory(String displayName);

    /**
     * Return a Uri for this document.
     */
    public abstract Uri getUri();

    /**
     * Get the filename of this document.
     */
    public abstract String getName();

    /**
     * Indicates if the filesystem can edit this document.
     */
    public abstract boolean canWrite();

    /**
     * Indicates if this document exists in the filesystem.
     */
    public abstract boolean exists();

    /**
     * List all children of this document.
     */
    public abstract DocumentFile[] listFiles();

    /**
     * Find the first instance of a filesystem document with a specific name.
     *
     * @param name the name of the item to search for
     * @return The file in this directory with this name, or null if none exists.
     */
    public DocumentFile findFile(String name) {
        for (final DocumentFile doc : listFiles()) {
            if (name.equals(doc.getName())) {
                return doc;
            }
        }
        return null;
    }

    public abstract long length();

    /**
     * Delete the document from the filesystem.
     *
     * @return True if the item is sucessfully deleted.
     */
    public abstract boolean delete();
}
