/*
 * A dialog built in code with a caption, a time counting down to the begin and a close button. The
 * begin travels as epoch milliseconds in the arguments, so after recreation the countdown runs
 * toward the same moment. The countdown view is kept in a field only so its updates can be stopped
 * when the view is destroyed. The status line shows it instead of starting the service while the
 * begin is still ahead.
 */
package de.cyverix.app.tracking.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import de.cyverix.app.R
import de.cyverix.app.audioexperience.AudioExperienceClickRouter
import de.cyverix.app.common.widget.RaceTimeTextView
import org.joda.time.DateTime

/** Counts down to the begin of the tracking, which can't start before it */
class CountdownDialogFragment : DialogFragment() {

    companion object {
        private const val KEY_BEGIN = "begin"

        fun newInstance(begin: DateTime) = CountdownDialogFragment().apply {
            arguments = Bundle().apply { putLong(KEY_BEGIN, begin.millis) }
        }

        /** Closes the countdown */
        @JvmStatic
        fun onCountdownClick(fragment: CountdownDialogFragment, v: View) {
            fragment.dismiss()
        }
    }

    /**
     * Null until the view is created; onDestroyView uses it to stop the updates.
     */
    private var countdown: RaceTimeTextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val countdown = RaceTimeTextView(requireActivity()).apply { textSize = 36f }
        countdown.startCountdown(DateTime(requireArguments().getLong(KEY_BEGIN)))
        this.countdown = countdown
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val padding = resources.getDimensionPixelSize(R.dimen.default_content_padding)
            setPadding(padding, padding, padding, padding)
            addView(TextView(context).apply { setText(R.string.tracking_countdown) })
            addView(countdown)
            addView(Button(context).apply {
                setText(R.string.close)
                setOnClickListener(AudioExperienceClickRouter(11, this@CountdownDialogFragment))
            })
        }
    }

    override fun onDestroyView() {
        // Stops the countdown so it does not keep updating a view that is gone.
        countdown?.stopRaceTimeUpdates()
        super.onDestroyView()
    }
}
