/*
 * Stand-in for the file-name helper library that the audio experience names (no registry serves
 * it): turns a download link into a safe, stable local file name.
 */
package fileutil

import java.net.URLEncoder

object FileNames {

    /** The link, URL-encoded, so that it holds no path separator and maps to one name only */
    @JvmStatic
    fun encode(link: String?): String = URLEncoder.encode(link ?: "", "UTF-8")
}
