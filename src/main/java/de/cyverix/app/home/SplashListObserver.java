package de.cyverix.app.home;

import androidx.lifecycle.Observer;
import androidx.work.WorkManager;

import java.util.List;

import androidx.work.impl.WorkManagerImpl;

/**
 * A single-purpose observer. The WorkManager is held and passed along with each emitted list.
 */
public final class SplashListObserver implements Observer {
    public final SplashActivity activity;
    public final WorkManager work;

    public SplashListObserver(SplashActivity splashActivity, WorkManagerImpl workManager) {
        this.activity = splashActivity;
        this.work = workManager;
    }

    @Override
    public final void onChanged(Object obj) {
        SplashActivity.onWorkListChanged(this.activity, this.work, (List) obj);
    }
}
