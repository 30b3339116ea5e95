package de.cyverix.app.home;

import androidx.lifecycle.Observer;
import androidx.work.WorkManager;

import java.util.List;

import androidx.work.impl.WorkManagerImpl;

/**
 * A single-purpose observer. The WorkHandle is held as a v_2 and passed along with each emitted
 * list.
 */
public final class SplashListObserver implements Observer {
    public final SplashActivity activity;
    public final WorkManager work;

    public SplashListObserver(SplashActivity splashActivity, WorkManagerImpl workHandle) {
        this.activity = splashActivity;
        this.work = workHandle;
    }

    @Override
    public final void onChanged(Object obj) {
        List list = (List) obj;
        SplashActivity.onWorkListChanged(this.activity, this.work, list);
    }
}
