/*
 * Fetches the split configurations for one meeting, event, sex and age group on a background
 * thread and delivers them to the EventSplitsLoader on the main thread. The constructor injects
 * ApiClient and Gson through the application component, so the Activity's application must be
 * MikaApplication. doInBackground returns null on a non-200 response, a missing body or any
 * exception. onPostExecute turns that null, like a null config list, into an empty list, so the
 * loader always gets a non-null list.
 */
package de.cyverix.app.leaderboard.task.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import de.cyverix.app.MikaApplication;
import de.cyverix.app.common.ApiClient;
import de.cyverix.app.common.AppConstants;
import de.cyverix.app.leaderboard.dom.EventSplitConfig;
import de.cyverix.app.leaderboard.dom.EventSplits;

import okhttp3.ResponseBody;

import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import retrofit2.Response;

public class EventSplitsAsyncTask extends AsyncTask<String, Void, EventSplits> {
    private final String TAG = "MIKA-PRL-1782-" + EventSplitsAsyncTask.class.getSimpleName();

    private final EventSplitsLoader eventSplitsLoader;

    @Inject
    ApiClient apiClient;
    @Inject
    Gson gson;

    /**
     * Callback for the loaded split configurations.
     */
    public interface EventSplitsLoader {
        void onEventSplitsLoaded(List<EventSplitConfig> eventSplitConfigs);
    }


    public EventSplitsAsyncTask(Activity activity, EventSplitsLoader eventSplitsLoader) {
        this.eventSplitsLoader = eventSplitsLoader;
        ((MikaApplication)activity.getApplication()).getComponent().inject(this);
    }

    /**
     * (non-Javadoc)
     *
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override
    public EventSplits doInBackground(String... strings) {
        // Arguments are positional and need at least four strings in this order; fewer throws
        // ArrayIndexOutOfBoundsException before the try block is reached.
        String meetingId = strings[0];
        String eventKey = strings[1];
        String sex = strings[2];
        String ageGroupKey = strings[3];

        Log.d(TAG, String.format("Load EventSplits for meetingId='%s'; eventKey='%s'; sex='%s'; ageGroupKey='%s'",
                meetingId, eventKey, sex, ageGroupKey));

        try {
            Response<ResponseBody> response = apiClient.getEventSplits(meetingId, eventKey, sex, ageGroupKey, AppConstants.PARAM_USER_LANG)
                    .execute();

            if (response != null &&
                    response.body() != null &&
                    response.code() == HttpURLConnection.HTTP_OK) {
                String json = response.body().string();
                // Gson may return null here, for example for an empty body; onPostExecute handles
                // that case.
                return gson.fromJson(json, EventSplits.class);

            } else {
                String codeStr = response != null ? "" + response.code() : "null";
                Log.w(TAG, String.format("Could not process Get-EventSplits for meetingId: %s and eventKey: %s; Response code: %s", meetingId, eventKey, codeStr));
            }

        } catch (Exception e) {
            Log.e(TAG, String.format("Could not process Get-EventSplits for meetingId: %s and eventKey: %s; ExceptionMsg: %s", meetingId, eventKey, e), e);
        }
        // Reached on both the warning and the exception path, so the caller cannot tell them
        // apart.
        return null;
    }

    /**
     * (non-Javadoc)
     *
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    public void onPostExecute(EventSplits eventSplits) {
        if (eventSplits != null &&
                eventSplits.getSplitConfigs() != null) {
            eventSplitsLoader.onEventSplitsLoaded(eventSplits.getSplitConfigs());
        } else {
            // For example, a 404 response ends here with an empty list, the same as a successful
            // response with no split configs.
            eventSplitsLoader.onEventSplitsLoaded(Collections.emptyList());
        }
    }
}
