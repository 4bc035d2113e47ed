/*
 * Callback that receives a BackupInfo through accept.
 */
package app.cards;

public interface ResultCallback {
    void accept(BackupInfo info);
}
