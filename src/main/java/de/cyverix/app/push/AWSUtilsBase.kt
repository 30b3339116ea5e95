package de.cyverix.app.push

import android.content.Context
import android.os.Build
import android.util.Log

import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.regions.RegionUtils
import com.amazonaws.services.sns.AmazonSNSClient
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest
import com.amazonaws.services.sns.model.DeleteEndpointRequest

import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.SharedPrefsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

interface AWSUtilsBase {

    var credentialsProvider: CognitoCredentialsProvider?

    var environmentName: String?

    private fun createSNSClient(): AmazonSNSClient {
        // init() assigns the provider asynchronously, so calls made before that finish throw here;
        // callers catch it as a RuntimeException.
        if (credentialsProvider?.a() == null) throw IllegalStateException("Call AWSUtils.init() first")
        val basicSessionCredentials = credentialsProvider!!.a()
        // A new client is built on every call; nothing is cached between requests.
        val snsClient = AmazonSNSClient(basicSessionCredentials)
        snsClient.g(RegionUtils.a(AWSUtils.REGION.r))
        return snsClient
    }

    fun init(context: Context) {
        Log.d(TAG, "Initializing...")

        // The when has no else branch, so a new enum constant will not compile until it is mapped
        // here.
        environmentName = when (SharedPrefsManager.getAppEnvironment(context)) {
            AppConstants.AppEnvironmentEnum.TEST -> "testing"
            AppConstants.AppEnvironmentEnum.STAGE -> "staging"
            AppConstants.AppEnvironmentEnum.PROD -> "production"
        }

        // The credentials provider is created off the calling thread.
        CoroutineScope(Dispatchers.IO).launch {
            credentialsProvider = CognitoCachingCredentialsProvider(context, AWSUtils.REGION)
        }
    }

    fun registerDeviceEndpoint(fcmToken: String, userDate: String?): String? {
        Log.v(TAG, "RegisterDeviceEndpoint('${fcmToken.substring(0, 50)}', '$userDate')")
        return try {
            var result: String? = null

            val snsClient = createSNSClient()
            val platformEndpointRequest = CreatePlatformEndpointRequest()
            platformEndpointRequest.u = fcmToken
            platformEndpointRequest.t = AWSUtils.PLATFORM_APPLICATION_ARN
            // Append userDate to the endpoint's user data when it is given
            if (!userDate.isNullOrBlank()) {
                platformEndpointRequest.v = Build.MANUFACTURER + ":" + Build.MODEL + ":" + userDate
            } else {
                platformEndpointRequest.v = Build.MANUFACTURER + ":" + Build.MODEL
            }

            val createPlatformEndpointResult = snsClient.i(platformEndpointRequest)
            result = createPlatformEndpointResult?.r // EndpointArn

            result
        } catch (ex: RuntimeException) {
            Log.e(TAG, "FAILED: RegisterDeviceEndpoint('${fcmToken.substring(0, 50)}', '$userDate')\n'${ex.message}'", ex)
            null
        }
    }

    fun unRegisterDeviceEndpoint(endpointARN: String) {
        Log.v(TAG, "UnRegisterDeviceEndpoint('$endpointARN')")
        try {
            val snsClient = createSNSClient()

            val deleteEndpointRequest = DeleteEndpointRequest()
            deleteEndpointRequest.t = endpointARN
            snsClient.k(deleteEndpointRequest)
        } catch (ex: RuntimeException) {
            Log.e(TAG, "FAILED: UnRegisterDeviceEndpoint('$endpointARN')\n'${ex.message}'", ex)
        }
    }

    fun createTopic(topicName: String): String? {
        Log.v(TAG, "CreateTopic('$topicName')")
        return try {
            createSNSClient().j(topicName)?.r // TopicArn
        } catch (ex: RuntimeException) {
            Log.e(TAG, "FAILED: CreateTopic('$topicName')\n'${ex.message}'", ex)
            null
        }
    }

    fun subscribeTopic(topicArn: String?, endpointARN: String): String? {
        Log.v(TAG, "SubscribeTopic '$topicArn', '$endpointARN'")
        return try {
            // topicArn may be null, since createTopic returns null on failure; it is passed
            // through unchecked.
            createSNSClient().m(topicArn, endpointARN)?.r // SubscriptionArn
        } catch (ex: RuntimeException) {
            Log.e(TAG, "FAILED: SubscribeTopic '$topicArn', '$endpointARN'\n'${ex.message}'", ex)
            null
        }
    }

    fun unSubscribeTopic(subscriptionArn: String): Boolean {
        Log.v(TAG, "UnSubscribeTopic('$subscriptionArn')")
        return try {
            // Returns true only when no RuntimeException is thrown.
            createSNSClient().n(subscriptionArn)
            true
        } catch (ex: RuntimeException) {
            Log.e(TAG, "FAILED: UnSubscribeTopic('$subscriptionArn')\n'${ex.message}'", ex)
            false
        }
    }

    fun getTopicNameForParticipant(meetingId: String, participantId: String): String {
        // Before init(), environmentName is null and appears as "null" in the name. With
        // "staging", meeting "M1" and participant "42", the result is prefix +
        // "staging-participant-M1-42".
        return AppConstants.AWS_TOPIC_PREFIX + "$environmentName-participant-$meetingId-$participantId"
    }

    fun getTopicNameForFavorite(meetingId: String, participantId: String): String {
        return AppConstants.AWS_TOPIC_PREFIX + "$environmentName-favorite-$meetingId-$participantId"
    }

    fun getTopicNameForPaidFavorite(meetingId: String, participantId: String): String {
        return AppConstants.AWS_TOPIC_PREFIX + "$environmentName-paidfavorite-$meetingId-$participantId"
    }

    fun getTopicNameForNews(meetingId: String, moduleName: String): String {
        // News names put moduleName before meetingId, the reverse of participant and favorite
        // names.
        return AppConstants.AWS_TOPIC_PREFIX + "$environmentName-news-$moduleName-$meetingId"
    }

    fun getTopicNameForParticipantNews(meetingId: String, moduleName: String): String {
        return AppConstants.AWS_TOPIC_PREFIX + "$environmentName-participantnews-$moduleName-$meetingId"
    }

    companion object {
        const val TAG = "APP-PRL-1782-AWSUtils"
    }
}
