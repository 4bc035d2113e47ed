/*
 * Reports a double click when two clicks reach this listener at most 300 ms apart, and gives no
 * callback for single clicks. After a double click the timer goes back to zero, so a quick third
 * click starts a new pair instead of firing again.
 */
package app.cards;

import android.os.SystemClock;
import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener
{
    private long lastClickTime = 0;
    private final long intervalMillis = 300; // Max time between clicks

    @Override
    public void onClick(View v)
    {
        long clickTime = SystemClock.elapsedRealtime();

        if (lastClickTime != 0 && (clickTime - lastClickTime) <= intervalMillis)
        {
            lastClickTime = 0;
            onDoubleClick(v);
        }
        else
        {
            lastClickTime = clickTime;
        }
    }

    public abstract void onDoubleClick(View v);
}
