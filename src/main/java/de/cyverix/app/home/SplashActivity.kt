package de.cyverix.app.home

import android.app.ActivityManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import de.cyverix.app.R
import de.cyverix.app.common.BaseActivity
import de.cyverix.app.meetings.MeetingListActivity
import java.util.UUID

/**
 * The launcher: loads the configs through a worker, then opens the current meeting's home, or the
 * meeting list when no meeting is chosen.
 */
class SplashActivity : BaseActivity() {

    companion object {
        const val CONFIG_WORK = "config"

        /** Shows whether the config work still runs. */
        @JvmStatic
        fun onWorkListChanged(activity: SplashActivity, workManager: WorkManager, workInfos: List<WorkInfo>) {
            val running = workInfos.any { !it.state.isFinished }
            activity.findViewById<View>(R.id.splash_progress).visibility = if (running) View.VISIBLE else View.INVISIBLE
        }

        /** Shows the state of the config work. */
        @JvmStatic
        fun onWorkUpdate(activity: SplashActivity, workManager: WorkManager, workInfos: List<WorkInfo>) {
            workInfos.firstOrNull()?.let {
                activity.findViewById<TextView>(R.id.splash_text).text =
                    if (it.state == WorkInfo.State.FAILED) activity.getString(R.string.config_error) else activity.getString(R.string.app_name)
            }
        }

        /** Opens the next screen when the configs are loaded, else tells what failed. */
        @JvmStatic
        fun onWorkResult(activity: SplashActivity, workManager: WorkManager, workInfos: List<WorkInfo>) {
            // only this screen's own load counts, not one that finished before it
            val workInfo = workInfos.firstOrNull { it.id == activity.workId }?.takeIf { it.state.isFinished } ?: return
            when {
                workInfo.state == WorkInfo.State.SUCCEEDED -> activity.openNextScreen()
                workInfo.outputData.getBoolean(ConfigWorker.KEY_GLOBAL_LOADED, false) -> activity.showMeetingFailedDialog()
                else -> activity.showConfigFailedAlert()
            }
        }

        /** The configs could not be loaded: retry, or close the app */
        @JvmStatic
        fun onAlertClick(activity: SplashActivity, dialogInterface: DialogInterface, which: Int) {
            if (which == DialogInterface.BUTTON_POSITIVE) activity.loadConfig() else activity.finish()
        }

        /** The chosen meeting could not be loaded: retry, or drop it for the meeting list */
        @JvmStatic
        fun onDialogClick(activity: SplashActivity, dialogInterface: DialogInterface, which: Int) {
            if (which != DialogInterface.BUTTON_POSITIVE) activity.mikaApplication.resetMeetingId()
            activity.loadConfig()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let { SystemBarsHelper.clearLightStatusBars(it) }
            // tells whether the app was ended in the background last time, which drops its configs
            ActivityManagerHelper.getHistoricalExitReasons(getSystemService(ActivityManager::class.java))
                .firstOrNull()?.let { Log.i(tag, "last exit: $it") }
        }
        val workManager = WorkManager.getInstance(this)
        val workInfos = workManager.getWorkInfosForUniqueWorkLiveData(CONFIG_WORK)
        workInfos.observe(this, SplashListObserver(this, workManager as WorkManagerImpl))
        workInfos.observe(this, SplashWorkObserver(this, workManager, 0))
        workInfos.observe(this, SplashWorkObserver(this, workManager, 1))
        loadConfig()
    }

    /** The config work this screen waits for */
    private var workId: UUID? = null

    /** Enqueues the config work; the observers of onCreate follow it. */
    private fun loadConfig() {
        val request = OneTimeWorkRequest.from(ConfigWorker::class.java)
        workId = request.id
        WorkManager.getInstance(this).enqueueUniqueWork(CONFIG_WORK, ExistingWorkPolicy.REPLACE, request)
    }

    private fun openNextScreen() {
        val next = if (mikaApplication.meetingId == null) MeetingListActivity::class.java else HomeActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }

    private fun showConfigFailedAlert() {
        val listener = SplashDialogClickListener(this, 0)
        AlertDialog.Builder(this)
            .setMessage(R.string.config_error)
            .setPositiveButton(R.string.retry, listener)
            .setNegativeButton(R.string.close, listener)
            .setCancelable(false)
            .show()
    }

    private fun showMeetingFailedDialog() {
        val listener = HomeDialogClickListener(this, 1)
        AlertDialog.Builder(this)
            .setMessage(R.string.meeting_error)
            .setPositiveButton(R.string.retry, listener)
            .setNegativeButton(R.string.meetings, listener)
            .setCancelable(false)
            .show()
    }
}
