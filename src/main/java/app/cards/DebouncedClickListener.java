/*
 * Passes a view click on to onDebouncedClick only when at least 500 ms of elapsed real time have
 * passed since the last click that got through. Dropped clicks do not restart the window, because
 * lastClickTime changes only on an accepted click.
 */
package app.cards;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedClickListener implements View.OnClickListener
{
    private long lastClickTime = 0;
    private final long intervalMillis = 500; // Debounce time

    @Override
    public void onClick(View v)
    {
        long clickTime = SystemClock.elapsedRealtime();

        if (clickTime - lastClickTime < intervalMillis)
            return;
        else
            lastClickTime = clickTime;

        onDebouncedClick(v);
    }

    public abstract void onDebouncedClick(View v);
}
