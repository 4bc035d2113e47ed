/*
 * Turns touch-up events into single or double taps with their coordinates. With double taps
 * disabled, every tap is reported as single at once. With them enabled, a tap within 300 ms of the
 * previous unpaired tap is a double tap. Any other tap is held by a new background thread for 300
 * ms and reported as single only if no second tap paired with it in the meantime. lastTapTime is
 * the state shared between the touch thread and those delay threads, guarded by this object's
 * lock.
 */
package app.cards;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public abstract class DoubleTapListener implements View.OnTouchListener
{
    /**
     * Zero means no tap is waiting to be paired.
     */
    private long lastTapTime = 0;
    private final long doubleTapWindow = 300;
    private final boolean doubleTapEnabled;

    public DoubleTapListener(boolean doubleTapEnabled)
    {
        this.doubleTapEnabled = doubleTapEnabled;
    }

    public abstract void onSingleTap(View v, float x, float y);

    public abstract void onDoubleTap(View v, float x, float y);

    @Override
    public boolean onTouch(final View v, MotionEvent event)
    {

        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            long tapTime = SystemClock.elapsedRealtime();
            final float x = event.getX();
            final float y = event.getY();

            if(!doubleTapEnabled)
            {
                onSingleTap(v, x, y);
            }
            else
            {
                boolean isDoubleTap;
                synchronized (this)
                {
                    // For example, taps at 1000 and 1250 ms are 250 ms apart, so the second is a
                    // double tap and lastTapTime is cleared. Taps at 1000 and 1400 ms give two
                    // singles.
                    isDoubleTap = lastTapTime != 0 && (tapTime - lastTapTime) <= doubleTapWindow;
                    lastTapTime = isDoubleTap ? 0 : tapTime;
                }
                if (isDoubleTap)
                {
                    // Double-tap detected
                    onDoubleTap(v, x, y);
                } else
                {
                    // The single tap is reported from a new background thread after 300 ms.
                    // onSingleTap must not assume it runs on the UI thread.
                    // Delay single tap handling until we know it's not double
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                Thread.sleep(doubleTapWindow);
                            }
                            catch (InterruptedException e)
                            {
                                throw new RuntimeException(e);
                            }

                            boolean stillSingle;
                            synchronized (DoubleTapListener.this)
                            {
                                // A later tap either cleared lastTapTime (a double tap) or
                                // replaced it (a new pending tap), so this thread stays silent.
                                // Matching the exact tapTime means only the most recent pending
                                // tap gets reported.
                                stillSingle = lastTapTime == tapTime;
                                if (stillSingle)
                                {
                                    lastTapTime = 0;
                                }
                            }
                            if (stillSingle)
                            { // still single
                                onSingleTap(v, x, y);
                            }
                        }
                    }.start();
                }
            }
        }

        // The event then goes on to the view's own touch handling.
        return false; // don't consume the event
    }
}
