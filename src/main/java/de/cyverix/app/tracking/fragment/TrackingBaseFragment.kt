package de.cyverix.app.tracking.fragment

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import de.cyverix.app.MikaApplication
import de.cyverix.app.common.data.AppDatabase
import de.cyverix.app.common.data.RaceInfoData
import de.cyverix.app.common.dom.MyRace
import de.cyverix.app.common.dom.SplitResultData
import de.cyverix.app.common.dom.TrackingModule
import de.cyverix.app.tracking.TrackingActivity

/**
 * A part of the tracking screen: the tracking module, the race info config and the logged-in
 * participant's split result and local race info.
 */
open class TrackingBaseFragment : Fragment() {

    /** The tracking screen that holds this part */
    @get:JvmName("getTrackingActivity")
    protected lateinit var activity: TrackingActivity

    lateinit var module: TrackingModule

    lateinit var myRace: MyRace

    protected val mikaApplication: MikaApplication
        get() = activity.mikaApplication

    protected val loggedInSplitResultData: LiveData<SplitResultData?> by lazy {
        activity.splitResultRepository.getSplitResult(activity.loginId ?: "")
    }

    protected val raceInfoData: LiveData<RaceInfoData?> by lazy {
        AppDatabase.getInstance(activity).raceInfoDao().getRaceInfoData(activity.loginId ?: "")
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as TrackingActivity
    }

    /** Stops what this part keeps running */
    open fun cleanUp() {
    }
}
