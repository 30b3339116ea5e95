/*
 * Builds a tracking module's race-info sections and keeps their values current. initTheme creates
 * one view per entry of myRace.infoSection: the first goes into trackingInfoSection0 and every
 * later one goes into trackingRaceInfoSectionList at index i-1. Both update paths find views by
 * that same position. Split results, from LiveData or the repository, flow through
 * updateRaceInfoLayout(data). When the meeting config enables local data, RaceInfoData flows
 * through onRaceInfoChanged, and the split-result path then computes speed, pace and distance only
 * when that flag is false. Arguments must come from newInstance before onCreate, and initTheme
 * must run before either update path, since both stop at the first missing view.
 */
package de.cyverix.app.tracking.fragment

import androidx.lifecycle.lifecycleScope

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import de.cyverix.app.favorites.FavoritesLiveDataObserver
import de.cyverix.app.map.SwitchClickListener
import de.cyverix.app.map.fragments.ViewClickDispatcher

import coil.load

import de.cyverix.app.R
import de.cyverix.app.audioexperience.AudioExperienceDialogFragment
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.SharedPrefsManager
import de.cyverix.app.common.data.RaceInfoData
import de.cyverix.app.common.dom.I18N.Key
import de.cyverix.app.common.dom.MyRace
import de.cyverix.app.common.dom.Split
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.common.dom.TrackingModule
import de.cyverix.app.common.widget.MikaButton
import de.cyverix.app.common.widget.RaceTimeTextView
import de.cyverix.app.databinding.FragmentTrackingInfoBinding
import de.cyverix.app.databinding.InfoSectionButtonBinding
import de.cyverix.app.databinding.InfoSectionDefaultBinding
import de.cyverix.app.databinding.InfoSectionImageBinding
import de.cyverix.app.databinding.InfoSectionRaceTimeBinding
import de.cyverix.app.databinding.InfoSectionSwitchBinding
import de.cyverix.app.databinding.InfoSectionTextBinding
import de.cyverix.app.selfie.SelfieActivity
import de.cyverix.app.tracking.TrackingActivity
import de.cyverix.app.tracking.TrackingGpsService

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import org.joda.time.DateTime

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

import kotlin.math.floor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TrackingInfoFragment : TrackingBaseFragment() {

    /**
     * Assigned in onCreateView each time a view is created. Every method that reads section views
     * goes through it, so none of them may run before onCreateView.
     */
    lateinit var binding: FragmentTrackingInfoBinding

    companion object {
        /** Opens the audio experience dialog, as the "_audioExperience" button does */
        @JvmStatic
        fun showAudioExperienceClick(fragment: TrackingInfoFragment, v: View) {
            // with(fragment) makes module and activity resolve to the given fragment's members,
            // because this companion function has no instance of its own.
            with(fragment) {
                AudioExperienceDialogFragment.newInstance(module)
                    .show(activity.supportFragmentManager, "audioexperience_dialog_fragment")
            }
        }

        /** Opens the participant's results link, as the "_resultslink" button does */
        @JvmStatic
        fun shareLinkClick(fragment: TrackingInfoFragment, v: View) {
            with(fragment) {
                // meetingId and loginId are force-unwrapped, so a tap while either is null throws.
                // The last argument is passed empty.
                val sharingLink = AppUtils.getSharingLink(
                    activity.mikaApplication.baseURL,
                    activity.meetingId!!,
                    activity.loginId!!,
                    ""
                )
                // Opens the link with an ACTION_VIEW intent and lets the system pick the app that
                // handles it.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(sharingLink)))
            }
        }

        /** Shows the local race info in its sections */
        @JvmStatic
        fun onRaceInfoChanged(fragment: TrackingInfoFragment, data: RaceInfoData?) {
            with(fragment) {
                // A null update changes nothing, and the views keep their last values.
                if (data == null) {
                    return
                }

                // iterate to view and refresh
                for ((i, section) in myRace.infoSection!!.withIndex()) {
                    // the first section lives in its own container
                    val childView = (if (i == 0) {
                        binding.trackingInfoSection0.getChildAt(0)
                    } else {
                        // Sections after the first sit in the list at index i-1. If a view is
                        // missing, the ?: return ends the whole refresh, not just this section.
                        binding.trackingRaceInfoSectionList.getChildAt(i - 1)
                    }) ?: return

                    // Only speed, pace and distance are filled from local data. Other keys keep
                    // what updateRaceInfoLayout(data) wrote.
                    when (section.key) {
                        "_speed" -> {
                            // Multiplying by 3.6 turns metres per second into km/h, so 3 m/s gives
                            // "10.80". The unit caption is added only when the text doesn't start
                            // with "-", so negative values show without a unit. This format uses
                            // the default locale, so the decimal separator can differ from the
                            // Locale.US helpers below.
                            val content = if (SharedPrefsManager.areMetricUnitsEnabled(activity)) {
                                String.format("%.2f", data.speed * 3.6f) + if (!String.format(
                                        "%.2f",
                                        data.speed * 3.6f
                                    ).startsWith("-")
                                ) " ${activity.getI18nString(
                                    Key.TRACKING_CAPTION_KM_H
                                )}" else ""
                            } else {
                                // 2.236936 converts metres per second to mph, so 3 m/s gives
                                // "6.71". The same minus-sign check decides whether the unit
                                // caption is added.
                                String.format("%.2f", data.speed * 2.236936f) + if (!String.format(
                                        "%.2f",
                                        data.speed * 2.236936f
                                    ).startsWith("-")
                                ) " ${activity.getI18nString(
                                    Key.TRACKING_CAPTION_MILES_H
                                )}" else ""
                            }
                            childView.findViewById<TextView>(R.id.infoSectionContent).text =
                                content
                        }
                        "_pace" -> {
                            // toLong drops the fraction of data.pace, so 312.8 becomes 312.
                            // setScale(1) gives 312.0, and toLong returns 312 again before
                            // convertSecondsToTimeString. The min/km caption is used whatever the
                            // unit preference.
                            val content = String.format(
                                AppUtils.convertSecondsToTimeString(
                                    BigDecimal(data.pace.toLong()).setScale(
                                        1, RoundingMode.HALF_UP
                                    ).toLong()
                                ) + " " + activity.getI18nString(
                                    Key.TRACKING_CAPTION_MINKM
                                )
                            )

                            childView.findViewById<TextView>(R.id.infoSectionContent).text = content
                        }
                        "_distance" -> {
                            // totalDistance is passed as metres. formatDistance truncates the
                            // result to two decimals in the chosen unit.
                            val content = formatDistance(data.totalDistance)

                            childView.findViewById<TextView>(R.id.infoSectionContent).text = content
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun newInstance(module: TrackingModule, myRace: MyRace): TrackingInfoFragment {
            // Both objects travel through the arguments Bundle as Serializable, so they survive
            // fragment recreation and are read back in onCreate.
            val fragment = TrackingInfoFragment()
            val args = Bundle()
            args.putSerializable(TrackingActivity.KEY_TRACKING_MODULE_CONFIG, module)
            args.putSerializable(TrackingActivity.KEY_TRACKING_MY_RACE_CONFIG, myRace)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, module and myRace are not assigned here, yet initTheme and both
        // update paths read them.
        if (arguments != null) {
            module = requireArguments().getSerializable(TrackingActivity.KEY_TRACKING_MODULE_CONFIG) as TrackingModule
            myRace = requireArguments().getSerializable(TrackingActivity.KEY_TRACKING_MY_RACE_CONFIG) as MyRace
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentTrackingInfoBinding.inflate(inflater, container, false)

        // If the activity lacks configuration or a login, the empty layout is returned. No
        // sections are built, nothing is observed, and the EventBus registration is skipped.
        if (activity.missingConfig || activity.loginId.isNullOrBlank()) {
            return binding.root
        }

        // Must run before subscribeUi. LiveData can deliver a cached value as soon as the
        // lifecycle is started, and the update paths expect every section view to exist.
        initTheme()

        subscribeUi()

        // Registers onMessageEvent. The matching unregister happens in onDestroy, not when the
        // view is destroyed.
        EventBus.getDefault().register(this)

        return binding.root
    }

    /**
     * Releases the EventBus registration made in onCreateView.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()

        // Reloads the stored split result on every resume, so the sections catch up with results
        // that arrived while the fragment was paused.
        updateRaceInfoLayout()
    }

    private fun subscribeUi() {
        // Bound to the view's lifecycle, so the observer is removed with each view. Null values
        // are skipped rather than clearing the sections.
        loggedInSplitResultData.observe(
            viewLifecycleOwner, Observer { data ->
                if (data != null) {
                    updateRaceInfoLayout(data)
                }
            }
        )

        // A null config or null flag counts as off. The same flag, when explicitly false, enables
        // the speed, pace and distance branches of updateRaceInfoLayout(data), so each of those
        // values normally has one source.
        if (activity.meetingConfig?.global?.useLocalDataForRaceInfo == true) {
            raceInfoData.observe(viewLifecycleOwner, FavoritesLiveDataObserver(3, this))
        }
    }

    /**
     * Initialize the theme.
     */
    private fun initTheme() {
        binding.apply {
            // Each colour is looked up on the module by index, with the given fallback colour as
            // the second argument.
            trackingInfoMain.setBackgroundColor(module.getColor(12, Color.WHITE))
            trackingInfoSection0.setBackgroundColor(module.getColor(9, Color.LTGRAY))
        }

        // The order of the addView calls below must match the list order, because both update
        // methods locate a section's view only by its index.
        for ((i, section) in myRace.infoSection!!.withIndex()) {
            // The first section is built in one of three layouts: race time, countdown, or the
            // default caption-and-text layout.
            if (i == 0) {
                when (section.key) {
                    "_raceTime" -> {
                        val detailBinding = InfoSectionRaceTimeBinding.inflate(layoutInflater)

                        detailBinding.apply {
                            infoSectionHeader.setTextColor(module.getColor(11, Color.DKGRAY))
                            infoSectionRaceTimeTextView.setTextColor(
                                module.getColor(
                                    10,
                                    Color.BLACK
                                )
                            )
                            // The first section never shows a divider.
                            divider.isVisible = false
                        }

                        binding.trackingInfoSection0.addView(detailBinding.root)
                    }
                    "_raceCountdown" -> {
                        // now is read once, so the begin and end checks compare against the same
                        // instant.
                        val now = DateTime.now()

                        val detailBinding = InfoSectionRaceTimeBinding.inflate(layoutInflater)
                        detailBinding.apply {
                            infoSectionHeader.setTextColor(module.getColor(11, Color.DKGRAY))
                            infoSectionRaceTimeTextView.setTextColor(
                                module.getColor(
                                    10,
                                    Color.BLACK
                                )
                            )

                            val startConditions = module.startConditions
                            if (startConditions != null) {
                                // Vor dem Tracking
                                val trackingBegin = startConditions.trackingBegin
                                // Before trackingBegin, the header shows the "before" caption and
                                // the view counts down to the begin time.
                                if (trackingBegin != null) {
                                    val begin = DateTime(trackingBegin)
                                    if (now < begin) {
                                        infoSectionHeader.text =
                                            activity.getI18nString(Key.TRACKING_CAPTION_COUNTDOWN_BEFORE)
                                        infoSectionRaceTimeTextView.startCountdown(begin)
                                    }
                                }
                                val trackingEnd = startConditions.trackingEnd
                                // This is skipped while now is still before a known begin, so the
                                // "before" countdown stays. With no begin it applies at once.
                                // Example: with begin 10:00 and end 14:00, now 12:00 counts down
                                // to 14:00, and now 15:00 shows the race-over text.
                                if (trackingEnd != null && (trackingBegin == null || now >= DateTime(trackingBegin))) {
                                    val end = DateTime(trackingEnd)
                                    // Während des Tracking
                                    if (now < end) {
                                        infoSectionHeader.text =
                                            activity.getI18nString(Key.TRACKING_CAPTION_COUNTDOWN_DURING)
                                        infoSectionRaceTimeTextView.startCountdown(end)
                                    } else {
                                        // Nach dem Tracking
                                        infoSectionHeader.text =
                                            activity.getI18nString(Key.TRACKING_CAPTION_COUNTDOWN_AFTER)
                                        infoSectionRaceTimeTextView.text =
                                            activity.getI18nString(Key.TRACKING_CONTENT_RACEOVER)
                                    }
                                }
                            }
                            divider.isVisible = false
                            // Unlike the other two first-section layouts, this view is added
                            // inside apply. With no startConditions it is added with its inflated
                            // header and text unchanged.
                            binding.trackingInfoSection0.addView(detailBinding.root)
                        }

                    }
                    else -> {
                        val detailBinding = InfoSectionDefaultBinding.inflate(layoutInflater)
                        detailBinding.apply {
                            infoSectionHeader.setTextColor(module.getColor(11, Color.DKGRAY))
                            // "***" is the caption fallback for the header. The content is capped
                            // at two lines.
                            infoSectionHeader.text = activity.getI18nString(section.caption, "***")
                            infoSectionContent.setTextColor(module.getColor(10, Color.BLACK))
                            infoSectionContent.maxLines = 2
                            infoSectionContent.text = activity.getI18nString(section.text)
                            divider.isVisible = false
                        }

                        binding.trackingInfoSection0.addView(detailBinding.root)
                    }
                }
                continue
            }
            // Every later section is inserted into trackingRaceInfoSectionList at index i-1, which
            // matches the lookups in both update methods.
            when (section.key) {
                "_button" -> {
                    val detailBinding = InfoSectionButtonBinding.inflate(layoutInflater)
                    detailBinding.apply {
                        infoSectionHeader.text = activity.getI18nString(section.caption)
                        infoSectionHeader.setTextColor(module.getColor(13, Color.WHITE))
                        infoSectionContent.text = activity.getI18nString(section.text)
                        infoSectionContent.setTextColor(module.getColor(14, Color.WHITE))
                        infoSectionButton.text = activity.getI18nString(section.buttonText)
                        infoSectionButton.setTextColor(module.getColor(13, Color.WHITE))
                        // Module colours are set first. When buttonOptions is present, they are
                        // replaced by its colours and corner radius.
                        infoSectionButton.strokeColor = ColorStateList.valueOf(module.getColor(13, Color.WHITE))
                        if (section.buttonOptions != null) {
                            infoSectionButton.setBackgroundColor(section.buttonOptions.getColor(0, Color.WHITE))
                            infoSectionButton.strokeColor = ColorStateList.valueOf(section.buttonOptions.getColor(1, Color.YELLOW))
                            infoSectionButton.setTextColor(section.buttonOptions.getColor(2, Color.YELLOW))
                            infoSectionButton.cornerRadius = section.buttonOptions.cornerRadius
                        }
                        // The action picks the click handler. Any other non-null action is handed
                        // to the activity's static-URL listener. If that returns null, the button
                        // gets no click handler.
                        when (section.action) {
                            "_photosharing" -> {
                                infoSectionButton.setOnClickListener {
                                    val intent = Intent(activity, SelfieActivity::class.java)
                                    intent.putExtra(AppConstants.INTENT_KEY_MODULE_NAME, "selfie")
                                    startActivity(intent)
                                }
                            }
                            "_resultslink" -> {
                                infoSectionButton.setOnClickListener(ViewClickDispatcher(2, this@TrackingInfoFragment))
                            }
                            "_audioExperience" -> {
                                infoSectionButton.setOnClickListener(SwitchClickListener(4, this@TrackingInfoFragment))
                            }
                            else -> {
                                // e.g. staticlink
                                if (section.action != null) {
                                    val clickListener = activity.getStaticUrlOnClickListener(section.action)
                                    clickListener?.let { infoSectionButton.setOnClickListener(it) }
                                }
                            }
                        }


                        // Only the last section hides its divider. With four sections, only i = 3
                        // hides it, and the rest get a colour.
                        if (i >= (myRace.infoSection?.size ?: 0) - 1) {
                            divider.isVisible = false
                        } else {
                            divider.setBackgroundColor(module.getColor(14, Color.RED))
                        }
                    }

                    binding.trackingRaceInfoSectionList.addView(detailBinding.root, i - 1)
                }

                "_switch" -> {
                    val detailBinding = InfoSectionSwitchBinding.inflate(layoutInflater)
                    detailBinding.apply {
                        infoSectionSwitch.text =
                            activity.getI18nString(Key.TRACKING_HEADLINE_AUDIOFEEDBACK)
                        infoSectionSwitch.setTextColor(module.getColor(13, Color.WHITE))

                        infoSectionContent.text =
                            activity.getI18nString(Key.TRACKING_CONTENT_AUDIOFEEDBACK)
                        infoSectionContent.setTextColor(module.getColor(14, Color.LTGRAY))

                        // This colour is overwritten just below: the index-14 colour for inner
                        // sections, or the divider is hidden on the last one.
                        divider.setBackgroundColor(module.getColor(13, Color.WHITE))

                        if (section.action == "_audioFeedback") {
                            // The switch shows the stored meeting preference. Null prefs show it
                            // as off.
                            infoSectionSwitch.isChecked =
                                mikaApplication.meetingPrefs?.audioFeedbackEnabled == true
                            // Each toggle stores the choice for the meeting and, when mService is
                            // non-null, also applies it to the running service.
                            infoSectionSwitch.setOnCheckedChangeListener { _, checked ->
                                activity.meetingPrefsRepository.setAudioFeedback(activity.meetingId!!, checked)
                                activity.mService?.setAudioFeedbackEnabled(checked)
                            }
                        }

                        if (i >= (myRace.infoSection?.size ?: 0) - 1) {
                            divider.isVisible = false
                        } else {
                            divider.setBackgroundColor(module.getColor(14, Color.RED))
                        }
                    }

                    binding.trackingRaceInfoSectionList.addView(detailBinding.root, i - 1)
                }

                "_image" -> {
                    val detailBinding = InfoSectionImageBinding.inflate(layoutInflater)

                    val infoSectionImageButton = detailBinding.infoSectionImageButton
                    // The configured image is loaded now. updateRaceInfoLayout(data) replaces it
                    // when img names a data field instead of starting with "mtapp" or "http".
                    infoSectionImageButton.load(AppUtils.getImageUrl(section.img))
                    val clickListener = activity.getStaticUrlOnClickListener(section.action)
                    clickListener?.let { detailBinding.infoSectionImageButton.setOnClickListener(it) }

                    if (i >= (myRace.infoSection?.size ?: 0) - 1) {
                        detailBinding.divider.isVisible = false
                    } else {
                        detailBinding.divider.setBackgroundColor(module.getColor(14, Color.RED))
                    }

                    binding.trackingRaceInfoSectionList.addView(detailBinding.root, i - 1)
                }

                "_text" -> {
                    // Text sections show only their formatted caption, and
                    // updateRaceInfoLayout(data) leaves them untouched.
                    val detailBinding = InfoSectionTextBinding.inflate(layoutInflater)
                    detailBinding.apply {
                        infoSectionContent.text =
                            AppUtils.formatString(activity.getI18nString(section.caption))
                        infoSectionContent.setTextColor(module.getColor(14, Color.RED))

                        if (i >= (myRace.infoSection?.size ?: 0) - 1) {
                            divider.isVisible = false
                        } else {
                            divider.setBackgroundColor(module.getColor(14, Color.RED))
                        }
                    }

                    binding.trackingRaceInfoSectionList.addView(detailBinding.root, i - 1)
                }

                else -> {
                    val detailBinding = InfoSectionDefaultBinding.inflate(layoutInflater)

                    detailBinding.apply {
                        infoSectionContent.setTextColor(module.getColor(13, Color.WHITE))
                        infoSectionHeader.setTextColor(module.getColor(14, Color.LTGRAY))

                        // A caption is required here, and a null caption throws.
                        val definition = section.caption!!
                        // A comma-separated caption holds a metric and an imperial label. "a,b"
                        // shows "a" with metric units and "b" otherwise, and a single key is used
                        // as it is.
                        val strLabels = definition.split(",".toRegex())

                        // 0 = metric, 1 = imperial
                        val content = if (strLabels.size > 1) {
                            if (SharedPrefsManager.areMetricUnitsEnabled(activity)) {
                                activity.getI18nString(strLabels[0], "***")
                            } else {
                                activity.getI18nString(strLabels[1], "***")
                            }
                        } else {
                            activity.getI18nString(section.caption, "***")
                        }
                        infoSectionHeader.text = content
                        // The content shows "-" until a split result fills it, using the section
                        // key as a field name.
                        infoSectionContent.text = "-"

                        if (i >= (myRace.infoSection?.size ?: 0) - 1) {
                            divider.isVisible = false
                        } else {
                            divider.setBackgroundColor(module.getColor(14, Color.RED))
                        }
                    }

                    binding.trackingRaceInfoSectionList.addView(detailBinding.root, i - 1)
                }
            }
        }
    }

    /**
     * Reloads the sections when one of these two strings is posted on EventBus. Any other string
     * is ignored.
     */
    @Subscribe
    fun onMessageEvent(message: String) {
        when (message) {
            "_onNetStart", "_onManualAbort" -> {
                updateRaceInfoLayout()
            }
        }
    }

    private fun updateRaceInfoLayout() {
        // The repository read runs on the IO dispatcher. A null loginId or no stored result ends
        // the job without touching any view.
        CoroutineScope(Dispatchers.IO).launch {
            // load the stored split result in the background
            val storedSplitResult =
                activity.splitResultRepository.getSplitResultStatic(activity.loginId ?: return@launch)
                    ?: return@launch

            // launch updater
            this@TrackingInfoFragment.lifecycleScope.launch {
                // The view update is posted to the fragment's lifecycleScope, which runs on the
                // main thread and is cancelled once the fragment is destroyed.
                updateRaceInfoLayout(storedSplitResult)
            }
        }
    }

    /**
     * RaceInfo-Abschnitte anhand ihrer Keys aktualisieren
     */
    internal fun updateRaceInfoLayout(data: SplitResultData) {
        // A missing view ends the whole pass, so later sections keep their previous state.
        for ((i, e) in myRace.infoSection?.withIndex() ?: emptyList()) {
            // The status is the same for every section and is computed against the meeting being
            // tracked.
            val splitStatus =
                data.getStatusConsideringTracking(TrackingGpsService.trackingMeetingId)
            val section = if (i == 0) {
                // das erste element steht im Parent Container
                binding.trackingInfoSection0.getChildAt(0) ?: return
            } else {
                // die weiteren liegen auf den weiteren container
                binding.trackingRaceInfoSectionList.getChildAt(i - 1) ?: return
            }

            // hide sections that don't apply to the current race status
            if ((e.raceStatus?.isNotBlank() == true)
                && !e.raceStatus.split(",").contains(splitStatus)
            ) {
                section.isVisible = false
                continue
            }

            // Keys not matched below are treated as a field name on data, read by reflection, with
            // "-" as the default.
            when (e.key) {
                "_image" -> {
                    val image = section.findViewById<ImageView>(R.id.infoSectionImageButton)
                    // An img value that starts with neither "mtapp" nor "http" is a field name on
                    // data, resolved by reflection into an image path.
                    if (!e.img.startsWith("mtapp") && !e.img.startsWith("http")) {
                        image.load(AppUtils.getImageUrl(data.extractStringByReflection(e.img)))
                    }
                    // The action is resolved the same way. The listener captures the resolved
                    // value and ignores it when blank, and a null result leaves the listener from
                    // initTheme in place.
                    if (e.action != null && !e.action.startsWith("mtapp") && !e.action.startsWith(
                            "http"
                        )
                    ) {
                        data.extractStringByReflection(e.action)?.let { action ->
                            image.setOnClickListener {
                                if (action.isNotBlank()) {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action)))
                                }
                            }
                        }
                    }
                }
                "_pace" -> {
                    // An initial-speed estimate always shows "-" for pace and speed, whatever the
                    // local-data flag says.
                    if (data.estimatedPosSource == "estimated_initial_speed") {
                        section.findViewById<TextView>(R.id.infoSectionContent).text = "-"
                    } else if (activity.meetingConfig?.global?.useLocalDataForRaceInfo == false) {
                        // only computed here when the race info doesn't come from local data
                        var content = "-"
                        // Pace needs a finite, non-zero metres-per-hour rate. Otherwise the "-"
                        // set above is shown.
                        data.estimatedMetersH?.takeIf { !it.isInfinite() && !it.isNaN() && it != 0.0 }?.let {
                            if (SharedPrefsManager.areMetricUnitsEnabled(activity)) {
                                // 60000 divided by the rate gives minutes per km: 12000 m/h gives
                                // 5.0, and times 60 that is 300 seconds. Rounding to one decimal
                                // makes the result move in 6-second steps.
                                val estimatedPace: BigDecimal = BigDecimal(1 / it * 60000).setScale(
                                    1, RoundingMode.HALF_UP
                                )
                                val estimatedPaceSeconds = estimatedPace.multiply(BigDecimal(60))
                                val estimatedPaceString: String = AppUtils.convertSecondsToTimeString(
                                    estimatedPaceSeconds.toLong()
                                )
                                content = estimatedPaceString.plus(" ")
                                    .plus(activity.getI18nString(Key.TRACKING_CAPTION_MINKM))
                            } else {
                                // Converts metres per hour to mph, then 60 / mph gives minutes per
                                // mile. 12000 m/h is about 7.456 mph, and 8.047 rounds to 8.0,
                                // which is 480 seconds.
                                val estimatedMph = it / 1000.0 / 1.609344
                                val estimatedPace: BigDecimal = BigDecimal(1 / estimatedMph * 60)
                                    .setScale(1, RoundingMode.HALF_UP)
                                val estimatedPaceSeconds = estimatedPace.multiply(BigDecimal(60))
                                val estimatedPaceString: String = AppUtils.convertSecondsToTimeString(
                                    estimatedPaceSeconds.toLong()
                                )
                                content = estimatedPaceString.plus(" ")
                                    .plus(activity.getI18nString(Key.TRACKING_CAPTION_MINMILE))
                            }
                        }
                        section.findViewById<TextView>(R.id.infoSectionContent).text = content
                    }
                }
                "_speed" -> {
                    if (data.estimatedPosSource == "estimated_initial_speed") {
                        section.findViewById<TextView>(R.id.infoSectionContent).text = "-"
                    } else if (activity.meetingConfig?.global?.useLocalDataForRaceInfo == false) {
                        // only computed here when the race info doesn't come from local data
                        val content: String =
                            if (SharedPrefsManager.areMetricUnitsEnabled(activity)) {
                                // The helpers return "-" for a null or zero rate. The unit is
                                // added only to text not starting with "-", so "-" stands alone.
                                val kmh = calculateEstimatedMeters(data.estimatedMetersH)
                                kmh.plus(
                                    if (!kmh.startsWith("-")) " " + activity.getI18nString(
                                        Key.TRACKING_CAPTION_KM_H
                                    ) else ""
                                )
                            } else {
                                val miles = calculateEstimatedMiles(data.estimatedMetersH)
                                miles.plus(
                                    if (!miles.startsWith("-")) " " + activity.getI18nString(
                                        Key.TRACKING_CAPTION_MILES_H
                                    ) else ""
                                )
                            }
                        section.findViewById<TextView>(R.id.infoSectionContent).text = content
                    }
                }
                "_distance" -> {
                    if (activity.meetingConfig?.global?.useLocalDataForRaceInfo == false) {
                        // estimatedKm is turned back into metres for formatDistance, so 12.345 km
                        // shows "12.34 km".
                        section.findViewById<TextView>(R.id.infoSectionContent).text =
                            formatDistance((data.estimatedKm * 1000).toFloat())
                    }
                }
                "_raceTime" -> {
                    // The header switches to the finish caption once the status is "F". The time
                    // view then runs its own updates keyed by loginId, and a null loginId ends the
                    // whole pass here.
                    val content: String? =
                        activity.getI18nString(if (splitStatus != "F") Key.TRACKING_CAPTION_RACETIME else Key.TRACKING_CAPTION_FINISHTIME)
                    section.findViewById<TextView>(R.id.infoSectionHeader).text = content
                    val infoSectionRaceTimeTextView =
                        section.findViewById<RaceTimeTextView>(R.id.infoSectionRaceTimeTextView)
                    infoSectionRaceTimeTextView.startRaceTimeUpdates(activity.loginId ?: return)
                }
                "_raceCountdown" -> {
                    val now = DateTime.now()
                    val infoSectionRaceTimeTextView =
                        section.findViewById<RaceTimeTextView>(R.id.infoSectionRaceTimeTextView)

                    // Vor dem Tracking
                    val trackingBegin = DateTime(
                        module.startConditions?.trackingBegin
                            ?: data.raceScheduledStartDateTime
                    )
                    val trackingEnd =
                        DateTime(
                            module.startConditions?.trackingEnd
                                ?: data.raceScheduledEndDateTime
                        )

                    // Before begin the view counts down to begin, before end it counts down to
                    // end, and after end it shows the race-over text.
                    if (now < trackingBegin) {
                        section.findViewById<TextView>(R.id.infoSectionHeader).text =
                            activity.getI18nString(Key.TRACKING_CAPTION_COUNTDOWN_BEFORE)
                        infoSectionRaceTimeTextView.startCountdown(trackingBegin)
                    } else if (now < trackingEnd) {
                        // Während des Tracking
                        section.findViewById<TextView>(R.id.infoSectionHeader).text =
                            activity.getI18nString(Key.TRACKING_CAPTION_COUNTDOWN_DURING)
                        infoSectionRaceTimeTextView.startCountdown(trackingEnd)
                    } else if (now > trackingEnd) {
                        // Nach dem Tracking
                        section.findViewById<TextView>(R.id.infoSectionHeader).text =
                            activity.getI18nString(Key.TRACKING_CAPTION_COUNTDOWN_AFTER)
                        infoSectionRaceTimeTextView.text =
                            activity.getI18nString(Key.TRACKING_CONTENT_RACEOVER)
                    }
                }
                "_lastspotted" -> {
                    // Shows the name of the last timed split, or "-" when there is none.
                    val lastTimedSplit: Split? = data.lastTimedSplit
                    section.findViewById<TextView>(R.id.infoSectionContent).text =
                        if (lastTimedSplit != null) lastTimedSplit.name else "-"
                }
                "_text" -> {
                    // static content, nothing to update
                }
                "_switch" -> {
                    // ok, hier gibt's keine weitere Info
                }
                "_button" -> if (e.action != null && !e.action.startsWith("mtapp") && !e.action.startsWith(
                        "http"
                    )
                ) {
                    // Same reflection lookup as for images. A null result keeps the click handler
                    // set up in initTheme.
                    val action: String? = data.extractStringByReflection(e.action)
                    if (action != null) {
                        section.findViewById<MikaButton>(R.id.infoSectionButton)
                            .setOnClickListener {
                                if (action.isNotBlank()) {
                                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action)))
                                }
                            }
                    }
                }
                else -> section.findViewById<TextView>(R.id.infoSectionContent).text =
                    data.extractStringByReflection(e.key, "-")
            }
            // Reached by every section that passed the status filter, so a section hidden on an
            // earlier pass is shown again once its status matches.
            section.isVisible = true
        }
    }

    /**
     * Stoppt die Rennzeit-Aktualisierung des ersten Abschnitts
     */
    public override fun cleanUp() {
        // Finds the race-time view in the first section and stops its updates. When the first
        // section has a different layout, or no child exists yet, the ?. chain makes this do
        // nothing.
        binding.trackingInfoSection0.getChildAt(0)?.findViewById<RaceTimeTextView>(R.id.infoSectionRaceTimeTextView)
            ?.stopRaceTimeUpdates()
    }

    private fun formatDistance(distance: Float): String {
        // Truncates rather than rounds. 12345 m gives floor(1234.5) / 100 = 12.34 km. Miles use
        // the same steps after dividing by 1.609344, so 12345 m gives 7.67 mi.
        val extractedKm = floor((distance / 10).toDouble()).toFloat() / 100
        val formatted = if (SharedPrefsManager.areMetricUnitsEnabled(activity)) {
            String.format("%.2f km", extractedKm)
        } else {
            // 1 mile = 1.609344 km
            String.format("%.2f mi", ((floor((distance / 1.609344 / 10)) / 100)))
        }
        return formatted
    }

    private fun calculateEstimatedMeters(estimatedMetersH: Double?): String {
        return if (estimatedMetersH != null && estimatedMetersH != 0.0) {
            val estimatedKmH = estimatedMetersH / 1000.0
            // Locale.US keeps "." as the decimal separator. 9500 m/h gives "9.50".
            String.format(Locale.US, "%.2f", estimatedKmH)
        } else {
            "-"
        }
    }

    private fun calculateEstimatedMiles(estimatedMetersH: Double?): String {
        return if (estimatedMetersH != null && estimatedMetersH != 0.0) {
            val estimatedKmH = estimatedMetersH / 1000.0
            // 9500 m/h is 9.5 km/h, and 9.5 / 1.609344 gives "5.90".
            val estimatedMph = estimatedKmH / 1.609344
            String.format(Locale.US, "%.2f", estimatedMph)
        } else {
            "-"
        }
    }
}
