package de.cyverix.app.home;

import androidx.lifecycle.Observer;
import androidx.work.v_2;

import java.util.List;

import workimpl.WorkHandle;

/**
 * A single-purpose observer. The WorkHandle is held as a v_2 and passed along with each emitted
 * list.
 */
public final class SplashListObserver implements Observer {
    public final SplashActivity activity;
    public final v_2 work;

    public SplashListObserver(SplashActivity splashActivity, WorkHandle workHandle) {
        this.activity = splashActivity;
        this.work = workHandle;
    }

    @Override
    public final void onChanged(Object obj) {
        List list = (List) obj;
        SplashActivity.onWorkListChanged(this.activity, this.work, list);
    }
}
