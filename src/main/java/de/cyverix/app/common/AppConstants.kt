package de.cyverix.app.common

import java.util.Locale

/**
 * Constants shared by the screens, the API calls and push.
 */
object AppConstants {

    const val INTENT_KEY_MODULE_NAME = "moduleName"
    const val INTENT_KEY_PARTICIPANT_ID = "participantId"
    const val INTENT_KEY_MEETING_ID = "meetingId"
    const val INTENT_KEY_VIDEO_STREAM_URL = "videoStreamUrl"

    /** The device language, sent with every API call that returns texts. */
    @JvmField
    val PARAM_USER_LANG: String = Locale.getDefault().language

    const val AWS_TOPIC_PREFIX = "mika-"

    enum class AppEnvironmentEnum { TEST, STAGE, PROD }

    object UI {
        /** Horizontal padding of an event label, in px */
        const val EVENT_LABEL_PADDING = 12
    }
}
