package de.cyverix.app.common

/** The app's version name, as sent in the User-Agent header. */
fun interface VersionInfo {
    fun getVersionName(): String
}
