/*
 * Passes a dialog click to onSafeClick only when at least 500 ms of elapsed real time have passed
 * since the last accepted click. One instance keeps a single window for every which value it
 * receives.
 */
package app.cards;

import android.content.DialogInterface;
import android.os.SystemClock;

public abstract class SafeDialogClickListener implements DialogInterface.OnClickListener
{
    private long lastClickTime = 0;
    private final long intervalMillis = 500; // Debounce time

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (SystemClock.elapsedRealtime() - lastClickTime < intervalMillis)
            return;
        else
            lastClickTime = SystemClock.elapsedRealtime();

        onSafeClick(dialog, which);
    }

    public abstract void onSafeClick(DialogInterface dialog, int which);
}
