/*
 * Reads and writes two settings, the app environment and metric units, in the default shared
 * preferences. Each getter falls back to a default when nothing is stored.
 */
package de.cyverix.app.common

import android.content.Context
import android.preference.PreferenceManager

/**
 * The app's own settings, kept in the default shared preferences.
 */
object SharedPrefsManager {

    const val KEY_APP_ENVIRONMENT = "appEnvironment"
    const val KEY_METRIC_UNITS = "metricUnits"

    /** An unknown or missing value counts as production. */
    fun getAppEnvironment(context: Context): AppConstants.AppEnvironmentEnum =
        PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_APP_ENVIRONMENT, null)
            ?.let { name -> AppConstants.AppEnvironmentEnum.values().firstOrNull { it.name == name } }
            ?: AppConstants.AppEnvironmentEnum.PROD

    /**
     * Stores the enum's name, which getAppEnvironment matches against the enum values when
     * reading.
     */
    fun setAppEnvironment(context: Context, environment: AppConstants.AppEnvironmentEnum) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_APP_ENVIRONMENT, environment.name).apply()

    /**
     * Units are metric until turned off, because a missing key reads as true.
     */
    fun areMetricUnitsEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_METRIC_UNITS, true)

    fun setMetricUnitsEnabled(context: Context, enabled: Boolean) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_METRIC_UNITS, enabled).apply()
}
