package com.galleto.gms.activities;

import app.cards.AppUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galleto.gms.R;

/**
 * Splash screen that opens MainActivity shortly after it shows.
 */
public class InitialActivity extends Activity {
    private Thread thread;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.configureSystemBars(this);
        setContentView(R.layout.initial);
        AppUtils.adjustPanelHeights(
                findViewById(R.id.initalPanel2),
                findViewById(R.id.initalPanelL1),
                findViewById(R.id.initalPanelR1)
        );
    }

    @Override
    public void onResume() {
        super.onResume();

        final Activity activity = this;

        // Waits 500 ms off the UI thread, then hands over and closes. Leaving first ends the wait,
        // and coming back starts it again.
        thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    sleep(500);
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                } catch (InterruptedException e) {
                    // left before the wait ended
                }
            }
        };
        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        thread.interrupt();
    }
}
