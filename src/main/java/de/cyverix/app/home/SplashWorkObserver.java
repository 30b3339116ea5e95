/*
 * Observes a LiveData of lists and passes each emitted list, together with the held WorkManager,
 * to SplashActivity; index 0 routes to onWorkUpdate and any other index to onWorkResult. The value
 * is cast to a raw List, so element types are not checked here.
 */
package de.cyverix.app.home;

import androidx.lifecycle.Observer;
import androidx.work.WorkManager;

import java.util.List;

public final class SplashWorkObserver implements Observer {
    // selects the callback invoked on change
    public final int callbackIndex;
    public final SplashActivity activity;
    public final WorkManager work;

    public SplashWorkObserver(SplashActivity splashActivity, WorkManager work, int callbackIndex) {
        this.callbackIndex = callbackIndex;
        this.activity = splashActivity;
        this.work = work;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.callbackIndex) {
            case 0:
                SplashActivity.onWorkUpdate(this.activity, this.work, (List) obj);
                return;
            default:
                SplashActivity.onWorkResult(this.activity, this.work, (List) obj);
                return;
        }
    }
}
