package de.cyverix.app.home

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import de.cyverix.app.MikaApplication

/**
 * Loads the global config and the current meeting's config from the API. Its output tells
 * whether the global config is there, so that a failed meeting alone can be told apart.
 */
class ConfigWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val mikaApplication = applicationContext as MikaApplication
        return if (mikaApplication.loadConfig()) {
            Result.success()
        } else {
            Result.failure(workDataOf(KEY_GLOBAL_LOADED to (mikaApplication.globalConfig != null)))
        }
    }

    companion object {
        const val KEY_GLOBAL_LOADED = "globalLoaded"
    }
}
