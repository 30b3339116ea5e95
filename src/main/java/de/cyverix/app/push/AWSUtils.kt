package de.cyverix.app.push

import com.amazonaws.auth.CognitoCredentialsProvider
import com.amazonaws.regions.Regions

/**
 * Holds the state that init() sets, shared by every SNS call in the app.
 */
object AWSUtils : AWSUtilsBase {

    const val PLATFORM_APPLICATION_ARN = "YOUR_PLATFORM_APPLICATION_ARN"
    const val COGNITO_IDENTITY_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID"
    /**
     * Used for both the Cognito provider and the SNS client, keeping them in one region.
     */
    val REGION = Regions.EU_CENTRAL_1

    override var credentialsProvider: CognitoCredentialsProvider? = null

    override var environmentName: String? = null

    /** Where the SNS and Cognito calls go, set by init(); null for AWS itself */
    var endpoint: String? = null

    const val PROPERTY_ENDPOINT = "mika.awsEndpoint"

}
