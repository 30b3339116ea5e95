/*
 * Registers the device with Amazon SNS for push and manages topic subscriptions. init reads the
 * environment name from saved preferences, picks an optional endpoint override and builds a
 * Cognito credentials provider on an IO coroutine. Each SNS method then builds a fresh client from
 * those credentials through createSNSClient, and catches RuntimeException, logging it and
 * returning null or false. A device token becomes a platform endpoint, which is subscribed to
 * topics named by the getTopicNameFor methods from a prefix, the environment name and ids.
 */
package de.cyverix.app.push

import android.content.Context
import android.os.Build
import android.util.Log

import com.amazonaws.auth.AnonymousAWSCredentials
import com.amazonaws.auth.CognitoCachingCredentialsProvider
import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.regions.RegionUtils
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient
import com.amazonaws.services.sns.AmazonSNSClient
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest
import com.amazonaws.services.sns.model.DeleteEndpointRequest

import de.cyverix.app.R
import de.cyverix.app.common.AppConstants
import de.cyverix.app.common.SharedPrefsManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

interface AWSUtilsBase {

    var credentialsProvider: CognitoCredentialsProvider?

    var environmentName: String?

    private fun createSNSClient(): AmazonSNSClient {
        // Throws until init's coroutine has assigned the provider, or when the provider gives no
        // credentials. Every caller catches this as a RuntimeException, so an early call yields
        // null or false rather than a crash.
        if (credentialsProvider?.credentials == null) throw IllegalStateException("Call AWSUtils.init() first")
        val basicSessionCredentials = credentialsProvider!!.credentials
        val snsClient = AmazonSNSClient(basicSessionCredentials)
        snsClient.setRegion(RegionUtils.getRegion(AWSUtils.REGION.getName()))
        // The endpoint is set after the region, so an override replaces the regional address the
        // region would give.
        AWSUtils.endpoint?.let { snsClient.setEndpoint(it) }
        return snsClient
    }

    fun init(context: Context) {
        Log.d(TAG, "Initializing...")

        // The when is exhaustive over the enum, so a new environment value must be mapped here
        // before the code compiles. The name is part of every topic name below.
        environmentName = when (SharedPrefsManager.getAppEnvironment(context)) {
            AppConstants.AppEnvironmentEnum.TEST -> "testing"
            AppConstants.AppEnvironmentEnum.STAGE -> "staging"
            AppConstants.AppEnvironmentEnum.PROD -> "production"
        }

        // A JVM system property takes precedence over the string resource. A blank resource
        // becomes null, which leaves the SDK's default AWS addresses in place.
        AWSUtils.endpoint = System.getProperty(AWSUtils.PROPERTY_ENDPOINT)
            ?: context.getString(R.string.aws_endpoint).takeIf { it.isNotBlank() }

        // The credentials provider is created off the calling thread.
        CoroutineScope(Dispatchers.IO).launch {
            // Assigned asynchronously, so init returns before credentialsProvider is set, and SNS
            // calls made in that gap fail in createSNSClient.
            credentialsProvider = AWSUtils.endpoint?.let {
                // Cognito answers at the same endpoint as SNS
                val cognitoClient = AmazonCognitoIdentityClient(AnonymousAWSCredentials()).apply { setEndpoint(it) }
                CognitoCachingCredentialsProvider(context, null, AWSUtils.COGNITO_IDENTITY_POOL_ID, null, null, cognitoClient, null)
            } ?: CognitoCachingCredentialsProvider(context, AWSUtils.COGNITO_IDENTITY_POOL_ID, AWSUtils.REGION)
        }
    }

    fun registerDeviceEndpoint(fcmToken: String, userData: String?): String? {
        Log.v(TAG, "RegisterDeviceEndpoint('${fcmToken.substring(0, 50)}', '$userData')")
        return try {
            var result: String? = null

            val snsClient = createSNSClient()
            val platformEndpointRequest = CreatePlatformEndpointRequest()
            platformEndpointRequest.token = fcmToken
            platformEndpointRequest.platformApplicationArn = AWSUtils.PLATFORM_APPLICATION_ARN
            // Append userData to the endpoint's user data when it is given
            if (!userData.isNullOrBlank()) {
                // For example, manufacturer "Google", model "Pixel 7" and userData "42" give
                // "Google:Pixel 7:42". Null or blank userData drops the third part.
                platformEndpointRequest.customUserData = Build.MANUFACTURER + ":" + Build.MODEL + ":" + userData
            } else {
                platformEndpointRequest.customUserData = Build.MANUFACTURER + ":" + Build.MODEL
            }

            val createPlatformEndpointResult = snsClient.createPlatformEndpoint(platformEndpointRequest)
            // Null when the SDK returns no result. The caller gets the endpoint ARN it later
            // passes to subscribeTopic and unRegisterDeviceEndpoint.
            result = createPlatformEndpointResult?.endpointArn

            result
        } catch (ex: RuntimeException) {
            Log.e(TAG, "FAILED: RegisterDeviceEndpoint('${fcmToken.substring(0, 50)}', '$userData')\n'${ex.message}'", ex)
            null
        }
    }

    fun unRegisterDeviceEndpoint(endpointARN: String) {
        Log.v(TAG, "UnRegisterDeviceEndpoint('$endpointARN')")
        try {
            val snsClient = createSNSClient()

            val deleteEndpointRequest = DeleteEndpointRequest()
            deleteEndpointRequest.endpointArn = endpointARN
            snsClient.deleteEndpoint(deleteEndpointRequest)
        } catch (ex: RuntimeException) {
            Log.e(TAG, "FAILED: UnRegisterDeviceEndpoint('$endpointARN')\n'${ex.message}'", ex)
        }
    }

    fun createTopic(topicName: String): String? {
        Log.v(TAG, "CreateTopic('$topicName')")
        return try {
            createSNSClient().createTopic(topicName)?.topicArn
        } catch (ex: RuntimeException) {
            Log.e(TAG, "FAILED: CreateTopic('$topicName')\n'${ex.message}'", ex)
            null
        }
    }

    fun subscribeTopic(topicArn: String?, endpointARN: String): String? {
        Log.v(TAG, "SubscribeTopic '$topicArn', '$endpointARN'")
        return try {
            // The "application" protocol delivers topic messages to the mobile platform endpoint
            // created by registerDeviceEndpoint.
            createSNSClient().subscribe(topicArn, "application", endpointARN)?.subscriptionArn
        } catch (ex: RuntimeException) {
            Log.e(TAG, "FAILED: SubscribeTopic '$topicArn', '$endpointARN'\n'${ex.message}'", ex)
            null
        }
    }

    fun unSubscribeTopic(subscriptionArn: String): Boolean {
        Log.v(TAG, "UnSubscribeTopic('$subscriptionArn')")
        return try {
            createSNSClient().unsubscribe(subscriptionArn)
            // Success means only that unsubscribe threw nothing, because its result is not read.
            true
        } catch (ex: RuntimeException) {
            Log.e(TAG, "FAILED: UnSubscribeTopic('$subscriptionArn')\n'${ex.message}'", ex)
            false
        }
    }

    fun getTopicNameForParticipant(meetingId: String, participantId: String): String {
        // For example, environment "production", meeting "7" and participant "12" give the prefix
        // followed by "production-participant-7-12". Before init sets environmentName, the
        // template inserts "null" instead.
        return AppConstants.AWS_TOPIC_PREFIX + "$environmentName-participant-$meetingId-$participantId"
    }

    fun getTopicNameForFavorite(meetingId: String, participantId: String): String {
        return AppConstants.AWS_TOPIC_PREFIX + "$environmentName-favorite-$meetingId-$participantId"
    }

    fun getTopicNameForPaidFavorite(meetingId: String, participantId: String): String {
        return AppConstants.AWS_TOPIC_PREFIX + "$environmentName-paidfavorite-$meetingId-$participantId"
    }

    fun getTopicNameForNews(meetingId: String, moduleName: String): String {
        // The news names put the module before the meeting id, while the participant and favorite
        // names put the meeting id first.
        return AppConstants.AWS_TOPIC_PREFIX + "$environmentName-news-$moduleName-$meetingId"
    }

    fun getTopicNameForParticipantNews(meetingId: String, moduleName: String): String {
        return AppConstants.AWS_TOPIC_PREFIX + "$environmentName-participantnews-$moduleName-$meetingId"
    }

    companion object {
        const val TAG = "APP-PRL-1782-AWSUtils"
    }
}
