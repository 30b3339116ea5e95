/*
 * Shows a bottom sheet where the user switches a meeting's audio feature on or off, downloads the
 * module's audio files into a per-meeting folder under the app's external music directory, and
 * plays or stops them. The module arrives as a Serializable argument and is read in onCreate. The
 * host activity is captured in onAttach. onCreateView asks the view model to check which files are
 * already on disk, then initTheme styles the views, wires the buttons and calls subscribeUi. From
 * then on, LiveData from the view model drives progress, button states and whether the sheet can
 * be dismissed. A file counts as local only when a file named by FileNames.encode of its link
 * exists with exactly the declared size.
 */
package de.cyverix.app.audioexperience

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import de.cyverix.app.R
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.dom.AudioExperience
import de.cyverix.app.common.dom.I18N
import de.cyverix.app.common.dom.TrackingModule
import de.cyverix.app.databinding.FragmentAudioexperienceSettingsBinding
import de.cyverix.app.tracking.TrackingActivity
import fileutil.FileNames
import java.io.File

class AudioExperienceDialogFragment : BottomSheetDialogFragment() {
    /**
     * Assigned in onAttach and read from onCreateView onward, so it is set before any view code
     * runs.
     */
    private lateinit var activity: MeetingBaseActivity
    private lateinit var binding: FragmentAudioexperienceSettingsBinding
    private val model: AudioExperienceDialogViewModel by viewModels()
    /**
     * Stays null when no arguments were given; then the counts are 0, allFilesDownloaded is false
     * and the view model check is skipped.
     */
    private var module: TrackingModule? = null

    companion object {
        /**
         * The module is stored under the same key that onCreate reads, so the fragment survives
         * recreation with its arguments.
         */
        fun newInstance(module: TrackingModule): AudioExperienceDialogFragment {
            val fragment = AudioExperienceDialogFragment()
            val bundle = Bundle()
            bundle.putSerializable(TrackingActivity.KEY_TRACKING_MODULE_CONFIG, module)
            fragment.arguments = bundle
            return fragment
        }

        /** Plays the downloaded files */
        @JvmStatic
        fun onPlayClick(fragment: AudioExperienceDialogFragment, v: View) {
            // Both the music directory and the meeting id are forced non-null, so this throws if
            // external storage is unavailable or no meeting is set.
            fragment.model.play(fragment.requireContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!, fragment.activity.mikaApplication.meetingId!!)
        }

        /** Stops playing */
        @JvmStatic
        fun onStopClick(fragment: AudioExperienceDialogFragment, v: View) {
            fragment.model.stop()
        }

        /** Play is offered while not playing, stop while playing */
        @JvmStatic
        fun onPlayingChanged(fragment: AudioExperienceDialogFragment, playing: Boolean) {
            // Play stays disabled while playing or while no file is local; this requires
            // numberOfLocalFiles to already hold a value.
            fragment.binding.playButton.isEnabled = !playing && fragment.model.numberOfLocalFiles.value!!.isNotEmpty()
            fragment.binding.stopButton.isEnabled = playing
        }

        /** The downloaded files (routes) can be played once there are any */
        @JvmStatic
        fun onRoutesChanged(fragment: AudioExperienceDialogFragment, routes: List<*>) {
            // Comparing with != true treats a null isPlaying as not playing.
            fragment.binding.playButton.isEnabled = routes.isNotEmpty() && fragment.model.isPlaying.value != true
        }
    }

    override fun getTheme(): Int {
        return R.style.Theme_MikaBottomSheetDialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the host is any other activity type.
        this.activity = context as MeetingBaseActivity
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            module = requireArguments().getSerializable(TrackingActivity.KEY_TRACKING_MODULE_CONFIG) as TrackingModule?
        }
    }

    private fun initTheme() {
        // Every step below, including subscribeUi, runs only when screenHome config exists;
        // without it the views keep their layout defaults and get no listeners from here.
        activity.meetingConfig?.global?.screenHome?.let {
            it.getColor(3, Color.LTGRAY).let { col ->
                binding.root.setBackgroundColor(col)
            }
            dialog?.window?.navigationBarColor = activity.globalConfig!!.getColor(19, Color.BLACK)
            binding.pushCategoryList.setBackgroundColor(it.getColor(4, Color.WHITE))

            binding.pushSettingsTitle.text = activity.getI18nString(I18N.Key.TRACKING_AUDIOEXP_SETTINGS_TITLE)
            binding.pushSettingsTitle.setTextColor(it.getColor(5, Color.BLACK))

            binding.text.text = activity.getI18nString(I18N.Key.TRACKING_AUDIOEXP_SETTINGS_TEXT)
            binding.text.setTextColor(it.getColor(6, Color.LTGRAY))

            // Each countLocalFiles call checks every file on disk again, and may delete
            // mismatched files.
            binding.downloadProgressText.text = "${getProgress(countLocalFiles())} %"
            // Example: with 4 entries of which 3 are local, the bar shows 75.
            binding.downloadBar.progress = getProgress(countLocalFiles())
            binding.downloadBar.trackColor = it.getColor(14, Color.LTGRAY)
            binding.downloadBar.setIndicatorColor(it.getColor(13, Color.YELLOW))

            val enabled = intArrayOf(android.R.attr.state_enabled)
            val disabled = intArrayOf(-android.R.attr.state_enabled)
            val contrastButton = ColorStateList(
                    arrayOf(enabled, disabled),
                    intArrayOf(it.getColor(10, Color.WHITE), Color.TRANSPARENT)
            )
            val contrastStroke = ColorStateList(
                    arrayOf(enabled, disabled),
                    intArrayOf(it.getColor(11, Color.BLACK), Color.LTGRAY)
            )
            val contrastText = ColorStateList(
                    arrayOf(enabled, disabled),
                    intArrayOf(it.getColor(12, Color.BLACK), Color.LTGRAY)
            )
            binding.downloadButton.backgroundTintList = contrastButton
            binding.downloadButton.strokeColor = contrastStroke
            binding.downloadButton.setTextColor(contrastText)
            // The "%@" placeholder is replaced by the total size of the distinct files.
            binding.downloadButton.text = activity.getI18nString(I18N.Key.TRACKING_AUDIOEXP_BUTTON_DOWNLOAD).replace("%@", getDownloadSize())
            // If meetingPrefs is null, the download button starts disabled.
            binding.downloadButton.isEnabled = activity.mikaApplication.meetingPrefs?.audioExperienceEnabled == true
            binding.downloadButton.setOnClickListener {
                binding.downloadButton.text = activity.getI18nString(I18N.Key.TRACKING_AUDIOEXP_BUTTON_IN_PROGRESS)
                binding.downloadButton.isEnabled = false
                binding.loadingIndicator.visibility = View.VISIBLE
                // Only missing entries are downloaded; because fileIsAvailableLocal deletes files
                // whose size does not match, those are fetched again too. The !! throws if the
                // module has no audio list.
                val audioExpFiles = module?.content?.audioExperience!!.filter {
                    !fileIsAvailableLocal(it)
                }.toList()
                // If the directory or meetingId is null, nothing is downloaded, and the button
                // stays disabled with the spinner visible.
                activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC)?.let { destFolder ->
                    activity.meetingId?.run {
                        model.downloadFiles(audioExpFiles, destFolder, this)
                    }
                }
            }

            binding.closeButton.backgroundTintList = contrastButton
            binding.closeButton.strokeColor = contrastStroke
            binding.closeButton.setTextColor(contrastText)
            binding.closeButton.text = activity.getI18nString(I18N.Key.TRACKING_AUDIOEXP_CLOSE)
            binding.closeButton.setOnClickListener {
                dismiss()
            }
            // While the feature is on and files are missing, the dialog cannot be closed by button
            // or back press, and only the download is offered. This overrides the enabled state set
            // on the download button above.
            if (activity.mikaApplication.meetingPrefs?.audioExperienceEnabled == true) {
                // Each allFilesDownloaded call compares the view model's current list size with
                // the module's entry count.
                binding.closeButton.isEnabled = allFilesDownloaded()
                binding.downloadButton.isEnabled = !allFilesDownloaded()
                isCancelable = allFilesDownloaded()
                if (allFilesDownloaded()) {
                    binding.downloadButton.text = activity.getI18nString(I18N.Key.TRACKING_AUDIOEXP_BUTTON_FINISHED)
                }
            }


            binding.switchAudioExperience.text = activity.getI18nString(I18N.Key.TRACKING_AUDIOEXP_LABEL_SWITCH)
            binding.switchAudioExperience.setTextColor(it.getColor(5, Color.BLACK))
            binding.switchAudioExperience.isChecked = activity.mikaApplication.meetingPrefs?.audioExperienceEnabled == true
            // The switch only writes to the view model; the isAudioExperienceEnabled observer then
            // updates the activity and buttons, so setAudioExperience runs twice per toggle.
            binding.switchAudioExperience.setOnCheckedChangeListener { _, isChecked ->
                model.isAudioExperienceEnabled.value = isChecked
                activity.setAudioExperience(isChecked)
            }

            binding.downloadProgressText.setTextColor(it.getColor(6, Color.GRAY))

            subscribeUi()
        }
    }

    /**
     * Returns 0 when the module or its list is missing; otherwise it counts entries, so two
     * entries with the same link count twice.
     */
    private fun countLocalFiles(): Int {
        var res = 0
        module?.content?.audioExperience?.let {
            res = it.count() { audioExperience ->
                fileIsAvailableLocal(audioExperience)
            }
        }
        return res
    }

    private fun fileIsAvailableLocal(audioExperience: AudioExperience): Boolean {
        val fileNameLocal = FileNames.encode(audioExperience.link)
        val path = requireContext().getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!.path + "/" + activity.mikaApplication.meetingId + "/" + fileNameLocal
        val file = File(path)
        if (file.exists()) {
            // A null declared size never equals the file length, so such a file is always deleted
            // and reported as missing.
            if (file.length() == audioExperience.size) {
                return true
            } else {
                // incomplete or outdated file, remove it so it gets downloaded again
                file.delete()
            }
        }
        return false
    }

    /**
     * Sums the sizes of distinct links only. Example: entries A(1024), A(1024) and B(2048) give
     * 3072 bytes, which are then formatted.
     */
    private fun getDownloadSize(): String {
        var res = 0L
        module?.content?.audioExperience?.let {
            HashSet<String?>().let { seenLinks ->
                // count each link only once
                val audioExperiences = mutableListOf<AudioExperience>()
                for (e in it) {
                    // HashSet.add returns false for a link already seen, and this includes a
                    // repeated null link.
                    if (seenLinks.add(e.link)) audioExperiences.add(e)
                }
                audioExperiences.forEach { a ->
                    res += a.size!!
                }
            }
        }

        return AppUtils.humanReadableByteCountBin(res)
    }

    private fun getProgress(localFileCount: Int): Int {
        // Uses the full entry count, duplicates included. Example: 100 / 4.0 * 3 = 75.0 → 75. With
        // an empty list, 100 / 0.0 is Infinity, and Infinity * 0 is NaN, which toInt turns into 0.
        return (100 / (module?.content?.audioExperience?.size!!.toDouble()) * localFileCount).toInt()
    }

    private fun subscribeUi() {
        // Every new list of local files recomputes the progress and the close lock. The switch-off
        // branch below runs last, so it wins over the lock.
        model.numberOfLocalFiles.observe(this) { localFilesList ->
            binding.downloadProgressText.text = "${getProgress(localFilesList.size)} %"
            binding.downloadBar.progress = getProgress(localFilesList.size)
            binding.closeButton.isEnabled = allFilesDownloaded()
            isCancelable = allFilesDownloaded()
            if (allFilesDownloaded()) {
                binding.downloadButton.text = activity.getI18nString(I18N.Key.TRACKING_AUDIOEXP_BUTTON_FINISHED)
                binding.loadingIndicator.visibility = View.GONE
            }
            // While the switch is off, closing is always allowed, the download is blocked, and any
            // files already on disk are removed.
            if (!binding.switchAudioExperience.isChecked) {
                binding.downloadButton.text = activity.getI18nString(I18N.Key.TRACKING_AUDIOEXP_BUTTON_DOWNLOAD).replace("%@", getDownloadSize())
                binding.closeButton.isEnabled = true
                binding.downloadButton.isEnabled = false
                isCancelable = true
                // Deletion is requested only when some files are local, so an empty list triggers
                // no further delete.
                if (localFilesList.isNotEmpty()) {
                    activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC)?.let {
                        model.deleteLocalFiles(it, activity.mikaApplication.meetingId)
                    }
                }
            }
        }

        // Runs for each new switch value, and again when the fragment starts if the LiveData
        // already holds a value.
        model.isAudioExperienceEnabled.observe(this) {
            activity.setAudioExperience(it)
            binding.downloadButton.isEnabled = it
            // Turning the feature off removes the meeting's downloaded files, hides the spinner
            // and unlocks closing.
            if (!it) {
                activity.getExternalFilesDir(Environment.DIRECTORY_MUSIC)?.let {
                    model.deleteLocalFiles(it, activity.mikaApplication.meetingId)
                }
                binding.downloadButton.text = activity.getI18nString(I18N.Key.TRACKING_AUDIOEXP_BUTTON_DOWNLOAD).replace("%@", getDownloadSize())
                binding.closeButton.isEnabled = true
                binding.loadingIndicator.visibility = View.GONE
                isCancelable = true
            } else {
                // Turning it on locks the sheet until every entry is local.
                binding.closeButton.isEnabled = allFilesDownloaded()
                isCancelable = allFilesDownloaded()
            }
        }
    }

    /**
     * False when there is no module; throws if numberOfLocalFiles has no value yet.
     */
    private fun allFilesDownloaded(): Boolean {
        return module?.content?.audioExperience?.let {
            model.numberOfLocalFiles.value!!.size == it.size
        } ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentAudioexperienceSettingsBinding.inflate(inflater, container, false)
        // The check runs before initTheme, which reads numberOfLocalFiles.value with !! through
        // allFilesDownloaded and onPlayingChanged.
        if (module != null) {
            if (activity.meetingId != null) {
                val fileList = module!!.content!!.audioExperience!!
                val externalFilesDir = requireActivity().getExternalFilesDir(Environment.DIRECTORY_MUSIC)!!
                val meetingId = activity.meetingId!!
                model.checkCurrentLocalFiles(fileList, externalFilesDir, meetingId)
            }
        }
        initTheme()
        // The play and stop buttons and these two observers are wired outside initTheme, so they
        // are set even when screenHome config is missing.
        binding.playButton.setOnClickListener(AudioExperienceClickRouter(0, this))
        binding.stopButton.setOnClickListener(ClickHandlerRouter(0, this))
        model.isPlaying.observe(this, LiveDataObserver(0, this))
        model.numberOfLocalFiles.observe(this, ListChangeObserver(0, this))
        return binding.root
    }
}
