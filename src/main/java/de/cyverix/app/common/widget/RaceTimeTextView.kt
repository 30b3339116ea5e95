/*
 * Shows a participant's running race time, a countdown or a status text on one ellipsized line.
 * startRaceTimeUpdates observes the participant's split-result LiveData, and updateText turns each
 * status into either a fixed text or a 100 ms Timer whose ticks post timerRunnable to the UI
 * thread. startTimer sets the shared timer, baseTime and isCountingUp, stopTimer clears timer and
 * baseTime, and timerRunnable reads them.
 */
package de.cyverix.app.common.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.google.android.material.textview.MaterialTextView

import de.cyverix.app.R
import de.cyverix.app.common.AppUtils
import de.cyverix.app.common.MeetingBaseActivity
import de.cyverix.app.common.dom.I18N
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.tracking.TrackingGpsService

import org.joda.time.DateTime
import org.joda.time.Interval

import java.util.Timer
import java.util.TimerTask

class RaceTimeTextView : MaterialTextView, CustomFontAwareView {

    private var timer: Timer? = null
    private var baseTime: DateTime? = null
    private var isCountingUp: Boolean = true
    private var raceTimeData: LiveData<SplitResultData?>? = null

    /**
     * Runs on the UI thread. A null baseTime means the timer was stopped after this tick was
     * queued, so the text stays as it is.
     */
    private val timerRunnable: Runnable = Runnable {
        if (baseTime == null) {
            return@Runnable
        }

        val now = DateTime()

        try {
            // Never let the interval cross the current time
            val interval = if (isCountingUp) {
                // Clamping avoids an end before the start, which Interval rejects: a start 5 s in
                // the future gives the interval now..now and shows 0.
                Interval(baseTime?.coerceAtMost(now), now)
            } else {
                // A target 90 s ahead shows 90 seconds. Once the target has passed, the end is
                // clamped to now and 0 is shown.
                Interval(now, baseTime?.coerceAtLeast(now))
            }
            // Integer division truncates, so 1999 ms shows as 1 second.
            text = AppUtils.formatRaceTime(interval.toDurationMillis() / 1000)

        } catch (e: IllegalArgumentException) {
            Log.d(logTag, "Interval exception -> set to zero")
            setToZero()
        }
    }

    constructor(context: Context) : super(context) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }

    /**
     * This casts on every access, so the view's context must be a MeetingBaseActivity or a
     * ClassCastException is thrown.
     */
    private val activity: MeetingBaseActivity
        get() = context as MeetingBaseActivity

    private val logTag: String
        get() = "${activity.tag}.${RaceTimeTextView::class.java}"

    private fun setToZero() {
        stopTimer()
        text = context.getString(R.string.hhmmss_zero)
    }

    private fun startTimer(baseTime: DateTime, countdown: Boolean = false) {
        stopTimer()
        isCountingUp = !countdown
        this.baseTime = baseTime

        timer = Timer("RaceTimeCounter")
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer's background thread. If no activity is found for this view,
                // the tick is skipped.
                AppUtils.getContextAsActivity(this@RaceTimeTextView)?.runOnUiThread(timerRunnable)
            }
        }, 0L, 100)
    }

    private fun stopTimer() {
        timer?.let {
            it.cancel()
            timer = null
        }

        // Clearing baseTime makes the next status "A" restart the timer even if the start time is
        // the same.
        baseTime = null
    }

    private fun updateText(splitResult: SplitResultData) {
        val status = splitResult.getStatusConsideringTracking(activity.meetingId)
        when (status) {
            "A" -> splitResult.startDateTime?.let {
                // While GPS tracking runs for this meeting, its overwritten start time replaces
                // the reported one when it is set.
                val actualStartTime = if (TrackingGpsService.trackingMeetingId == activity.meetingId) {
                    TrackingGpsService.overwriteStartTime ?: it
                } else {
                    it
                }
                val baseTime = DateTime(actualStartTime)
                // Repeated emissions with the same start keep the running timer instead of
                // restarting it.
                if (baseTime != this.baseTime) {
                    startTimer(baseTime)
                }
            }
                ?: run {
                    Log.w(logTag, "No startDateTime given (${splitResult.idParticipant})!")
                    setToZero()
                }
            "S" -> {
                stopTimer(); text = context.getString(R.string.hhmmss_zero)
            }
            "F" -> {
                stopTimer(); text = splitResult.finishTimeNet
            }
            "a" -> {
                stopTimer(); text = activity.getI18nString(I18N.Key.GLOBAL_RACETIME_FORCE_DNF)
            }
            "s" -> {
                stopTimer(); text = activity.getI18nString(I18N.Key.GLOBAL_RACETIME_FORCE_DNS)
            }
            else -> {
                stopTimer(); text = "-"
            }
        }
    }

    override fun init(context: Context) {
        AppUtils.initTextViewFont(context, this)
        setSingleLine()
        ellipsize = TextUtils.TruncateAt.END
    }

    fun startCountdown(targetTime: DateTime) {
        startTimer(targetTime, true)
    }

    fun startRaceTimeUpdates(participantId: String) {
        stopRaceTimeUpdates()

        raceTimeData = activity.splitResultRepository.getSplitResult(participantId)
        // Applies the value already held so the text is right at once. LiveData delivers that
        // value again on observe, and the baseTime check absorbs it.
        raceTimeData?.value?.also { updateText(it) }

        raceTimeData?.observe(activity, Observer {
            it?.let { updateText(it) }
        })
    }

    fun stopRaceTimeUpdates() {
        // removeObservers with an owner removes every observer this activity has on the data, not
        // just the one from this view.
        raceTimeData?.removeObservers(activity)
        stopTimer()
    }
}
