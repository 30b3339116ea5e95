/*
 * Tracks which audio experience files of a meeting are stored whole on the device, downloads
 * missing ones and plays the stored ones in turn. checkCurrentLocalFiles keeps the module's file
 * list, which localFiles filters on every later check, so it must run before downloadFiles can
 * report progress. Screens observe three LiveData values: the stored files, the enable switch and
 * the play state.
 */
package de.cyverix.app.audioexperience

import android.app.Application
import android.media.MediaPlayer
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import de.cyverix.app.MikaApplication
import de.cyverix.app.common.dom.AudioExperience
import fileutil.FileNames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * The audio experience files of a meeting: which are stored, their download, deletion and play.
 */
class AudioExperienceDialogViewModel(application: Application) : AndroidViewModel(application) {

    private val logTag = "MIKA-PRL-1782-AudioExperienceDialogViewModel"

    /** Starts as the meeting prefs have it */
    val isAudioExperienceEnabled = MutableLiveData((application as MikaApplication).meetingPrefs?.audioExperienceEnabled == true)

    /** The module's files that are stored whole */
    val numberOfLocalFiles = MutableLiveData<List<AudioExperience>>(emptyList())

    val isPlaying = MutableLiveData(false)

    private var files: List<AudioExperience> = emptyList()

    private var player: MediaPlayer? = null

    /**
     * Each meeting has its own subfolder, and the file name comes from FileNames.encode of the
     * link, so one link always maps to one file.
     */
    private fun localFile(folder: File, meetingId: String?, audioExperience: AudioExperience) =
        File(File(folder, meetingId ?: ""), FileNames.encode(audioExperience.link))

    /**
     * A file counts only when its length matches the expected size. A file cut off at 600 of 1000
     * bytes is left out, and a missing file reads as length 0.
     */
    private fun localFiles(folder: File, meetingId: String) =
        files.filter { localFile(folder, meetingId, it).length() == it.size }

    fun checkCurrentLocalFiles(files: List<AudioExperience>, folder: File, meetingId: String) {
        this.files = files
        numberOfLocalFiles.value = localFiles(folder, meetingId)
    }

    /**
     * Downloads each distinct link into the meeting's folder, telling the stored files after each,
     * and at the end the switch again, so that the download is offered again after a failure
     */
    fun downloadFiles(files: List<AudioExperience>, destFolder: File, meetingId: String) {
        val apiClient = getApplication<MikaApplication>().component.apiClient()
        viewModelScope.launch(Dispatchers.IO) {
            File(destFolder, meetingId).mkdirs()
            for (audioExperience in files.distinctBy { it.link }) {
                try {
                    // A failed call or an empty body writes nothing. A failure of one link is
                    // logged so the loop goes on with the next.
                    apiClient.getResponse(audioExperience.link!!).execute().body()?.byteStream()?.use { input ->
                        localFile(destFolder, meetingId, audioExperience).outputStream().use { input.copyTo(it) }
                    }
                } catch (e: Exception) {
                    Log.w(logTag, "Download of ${audioExperience.link} failed", e)
                }
                // postValue is used because this runs on an IO thread, and setting value directly
                // is only allowed on the main thread.
                numberOfLocalFiles.postValue(localFiles(destFolder, meetingId))
            }
            isAudioExperienceEnabled.postValue(isAudioExperienceEnabled.value)
        }
    }

    fun deleteLocalFiles(folder: File, meetingId: String?) {
        stop()
        // Without a meeting it returns before deleting, so the list keeps its files.
        File(folder, meetingId ?: return).deleteRecursively()
        numberOfLocalFiles.value = emptyList()
    }

    /** Plays the stored files one after the other */
    fun play(folder: File, meetingId: String) {
        stop()
        val queue = numberOfLocalFiles.value.orEmpty().map { localFile(folder, meetingId, it).path }.distinct().toMutableList()
        fun next() {
            val path = queue.removeFirstOrNull() ?: return stop()
            player = MediaPlayer().apply {
                setDataSource(path)
                // The finished player is freed first. Then next() starts the following file or,
                // once the queue is empty, calls stop().
                setOnCompletionListener { release(); next() }
                prepare()
                start()
            }
        }
        // This is set before next() because an empty queue makes next() call stop(), which turns
        // it back off.
        isPlaying.value = true
        next()
    }

    fun stop() {
        player?.release()
        player = null
        isPlaying.value = false
    }

    override fun onCleared() = stop()
}
