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

        // Waits 500 ms off the UI thread. Every resume starts another wait, so coming back here
        // launches MainActivity again.
        Thread thread = new Thread()
        {
            @Override
            public void run() {
                try {
                    sleep(500);
                    activity.startActivity(new Intent(activity, MainActivity.class));
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        thread.start();
    }
}
