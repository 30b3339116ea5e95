/*
 * Loads one page of leaders for a meeting, event, split, sex and age group on a background thread,
 * then passes the parsed Leaders to the LeaderLoader on the main thread. The constructor injects
 * ApiClient and Gson from the application component, so the Activity's application must be
 * MikaApplication. The seven positional string arguments are normalised first: null event and
 * split keys become "undefined", and an unparseable offset or length falls back to 0 or 20. Any
 * failure yields null, which reaches the loader unchanged.
 */
package de.cyverix.app.leaderboard.task.api;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import de.cyverix.app.MikaApplication;
import de.cyverix.app.common.ApiClient;
import de.cyverix.app.common.AppConstants;
import de.cyverix.app.leaderboard.dom.Leaders;

import okhttp3.ResponseBody;

import java.net.HttpURLConnection;
import java.util.Objects;

import javax.inject.Inject;

import retrofit2.Response;

public class LeaderAsyncTask extends AsyncTask<String, Void, Leaders> {
    private final String TAG = "MIKA-PRL-1782-" + LeaderAsyncTask.class.getSimpleName();

    private final LeaderLoader leaderLoader;

    @Inject
    ApiClient apiClient;
    @Inject
    Gson gson;

    /**
     * Callback for the loaded leaders.
     */
    public interface LeaderLoader {
        void onLeaderLoaded(Leaders leaderData);
    }


    public LeaderAsyncTask(Activity activity, LeaderLoader leaderLoader) {
        this.leaderLoader = leaderLoader;
        ((MikaApplication)activity.getApplication()).getComponent().inject(this);
    }

    /**
     * Integer.valueOf throws NumberFormatException, a RuntimeException, for null or non-numeric
     * text. For example, "5" gives 5, while null or "abc" logs a warning and returns defaultInt.
     */
    private int extractInt(String s, int defaultInt) {
        try {
            return Integer.valueOf(s);
        } catch (RuntimeException e) {
            Log.w(TAG, "Could not parse stringInt: " + s);
            return defaultInt;
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see AsyncTask#doInBackground(Object[])
     */
    @Override
    public Leaders doInBackground(String... strings) {
        // Needs at least seven arguments; fewer throws before the try block.
        String meetingId = strings[0];
        // Objects.toString replaces only null; an empty string is passed to the API as it is.
        String eventKey = Objects.toString(strings[1], "undefined");
        String splitKey = Objects.toString(strings[2], "undefined");
        String sex = strings[3];
        String ageGroupKey = strings[4];
        // For example, strings[5] = "40" and strings[6] = null give offset 40 and length 20.
        int offset = extractInt(strings[5], 0);
        int length = extractInt(strings[6], 20);

        Log.d(TAG, String.format("Load Leaders for meetingId='%s'; eventKey='%s'; splitKey='%s', sex='%s'; ageGroupKey='%s'",
                meetingId, eventKey, splitKey, sex, ageGroupKey));

        try {
            Response<ResponseBody> response = apiClient.getLeader(meetingId, eventKey, splitKey, sex, ageGroupKey, offset, length, AppConstants.PARAM_USER_LANG)
                    .execute();

            if (response != null &&
                    response.body() != null &&
                    response.code() == HttpURLConnection.HTTP_OK) {
                String json = response.body().string();
                return gson.fromJson(json, Leaders.class);

            } else {
                String codeStr = response != null ? "" + response.code() : "null";
                Log.w(TAG, String.format("Could not process Get-Leaders for meetingId: %s and eventKey: %s and splitKey='%s' and sex='%s'; Response code: %s",
                        meetingId, eventKey, splitKey, sex, codeStr));
            }

        } catch (Exception e) {
            Log.e(TAG, String.format("Could not process Get-Leaders for meetingId: %s and eventKey: %s and splitKey='%s' and sex='%s'; ExceptionMsg: %s",
                    meetingId, eventKey, splitKey, sex, e), e);
        }
        // One null covers a non-200 status, a missing body and an exception alike.
        return null;
    }

    /**
     * (non-Javadoc)
     *
     * @see AsyncTask#onPostExecute(Object)
     */
    @Override
    public void onPostExecute(Leaders leaders) {
        // leaders can be null, so the loader must handle a failed load itself.
        leaderLoader.onLeaderLoaded(leaders);
    }
}
