/*
 * Fetches age groups for each event key of one meeting on a background thread, making one blocking
 * API call per key in list order. Each event's parsed groups go to the partial callback on the
 * main thread as soon as they arrive. ApiClient and Gson are injected by the application component
 * in the constructor, so the task must be built from an Activity whose application is
 * MikaApplication before execute is called. The final callback gets true unless an exception
 * stopped the loop; a non-200 response or a body without age groups only skips that event.
 */
package de.cyverix.app.leaderboard.task.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import de.cyverix.app.MikaApplication;
import de.cyverix.app.common.ApiClient;
import de.cyverix.app.common.AppConstants;
import de.cyverix.app.common.dom.AgeGroup;
import de.cyverix.app.leaderboard.dom.AgeGroups;

import okhttp3.ResponseBody;

import java.net.HttpURLConnection;
import java.util.List;

import javax.inject.Inject;

import retrofit2.Response;

public class AgeGroupAsyncTask extends AsyncTask<Void, AgeGroup, Boolean> {
    private final String TAG = "MIKA-PRL-1782-" + AgeGroupAsyncTask.class.getSimpleName();
    private final String meetingId;
    private final List<String> eventKeyList;
    private final AgeGroupsPartialLoader partialLoader;
    private final AgeGroupsFinalLoader finalLoader;

    @Inject
    ApiClient apiClient;
    @Inject
    Gson gson;

    /**
     * Callback for age groups loaded for a single event.
     */
    public interface AgeGroupsPartialLoader {
        void onAgeGroupsPartiallyLoaded(AgeGroup... ageGroupData);
    }

    /**
     * Callback once all events have been processed.
     */
    public interface AgeGroupsFinalLoader {
        void onAgeGroupsLoadFinished(boolean success);
    }

    public AgeGroupAsyncTask(Activity activity, String meetingId, List<String> eventKeyList,
                             AgeGroupsPartialLoader partialLoader, AgeGroupsFinalLoader finalLoader) {
        this.partialLoader = partialLoader;
        this.finalLoader = finalLoader;
        this.meetingId = meetingId;
        this.eventKeyList = eventKeyList;

        ((MikaApplication) activity.getApplication()).getComponent().inject(this);
    }


    /**
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Object[])
     */
    @Override
    public Boolean doInBackground(Void... voids) {
        Log.d(TAG, String.format("Load AgeGroups for meetingId='%s'; eventKeys='%s'", meetingId, eventKeyList));

        try {
            // An empty eventKeyList makes no calls and still reports true.
            for (String eventKey : eventKeyList) {
                Response<ResponseBody> response = apiClient.getEventAgeGroups(meetingId, eventKey, AppConstants.PARAM_USER_LANG)
                        .execute();

                // Any status other than 200, or a missing body, logs a warning and moves on to the
                // next key without changing the result.
                if (response != null &&
                        response.body() != null &&
                        response.code() == HttpURLConnection.HTTP_OK) {
                    String json = response.body().string();
                    AgeGroups eventAgeGroups = gson.fromJson(json, AgeGroups.class);

                    // Gson leaves absent JSON fields null, so each level is checked; an event
                    // missing any of them publishes nothing.
                    if (eventAgeGroups != null &&
                            eventAgeGroups.getEventDefinition() != null &&
                            eventAgeGroups.getEventDefinition().getAgeGroups() != null) {
                        List<AgeGroup> ageGroups = eventAgeGroups.getEventDefinition().getAgeGroups();
                        // publishProgress hands this array to onProgressUpdate on the main thread,
                        // so three event keys give at most three partial callbacks, one array per
                        // event.
                        publishProgress(ageGroups.toArray(new AgeGroup[ageGroups.size()]));
                    }

                } else {
                    String codeStr = response != null ? "" + response.code() : "null";
                    Log.w(TAG, String.format("Could not process Get-AgeGroups for meetingId: %s and eventKey: %s; Response code: %s", meetingId, eventKey, codeStr));
                }
            }
        } catch (Exception e) {
            // An exception, such as an IO failure on the second key, ends the loop at once: arrays
            // already published stay delivered, but the final result becomes false.
            Log.e(TAG, String.format("Could not process Get-AgeGroups for meetingId: %s and eventKeys: %s; ExceptionMsg: %s", meetingId, eventKeyList, e), e);
            return false;
        }
        return true;
    }

    /**
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(Object)
     */
    @Override
    public void onPostExecute(Boolean result) {
        // The result is boxed, so a null is mapped to false instead of being unboxed.
        finalLoader.onAgeGroupsLoadFinished(result != null && result);
    }

    /**
     * Pass partially loaded data to the loader
     */
    @Override
    public void onProgressUpdate(AgeGroup... partialData) {
        partialLoader.onAgeGroupsPartiallyLoaded(partialData);
    }
}
