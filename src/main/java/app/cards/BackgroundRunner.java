package app.cards;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the work callback on a new thread, then the optional done callback on the main thread.
 * Both get the same ValueHolder, so the work can hand its result on.
 */
public class BackgroundRunner {

    private final ItemCallback work;
    private final ItemCallback done;

    public BackgroundRunner(ItemCallback work) {
        this(work, null);
    }

    public BackgroundRunner(ItemCallback work, ItemCallback done) {
        this.work = work;
        this.done = done;
    }

    public void run() {
        final ValueHolder holder = new ValueHolder();
        new Thread(() -> {
            work.accept(holder);
            if (done != null) {
                new Handler(Looper.getMainLooper()).post(() -> done.accept(holder));
            }
        }).start();
    }
}
