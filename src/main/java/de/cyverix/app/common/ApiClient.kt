package de.cyverix.app.common

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * Retrofit service of the timing API. Every call answers with the raw body, which the callers read
 * with the application's Gson.
 */
interface ApiClient {

    @GET("config")
    fun getGlobalConfig(@Query("lang") lang: String): Call<ResponseBody>

    @GET("meetings/{meetingId}/config")
    fun getMeetingConfig(@Path("meetingId") meetingId: String, @Query("lang") lang: String): Call<ResponseBody>

    @GET("meetings/{meetingId}/events/{eventKey}/leaders")
    fun getLeader(
        @Path("meetingId") meetingId: String,
        @Path("eventKey") eventKey: String,
        @Query("split") splitKey: String,
        @Query("sex") sex: String?,
        @Query("age_group") ageGroupKey: String?,
        @Query("offset") offset: Int,
        @Query("length") length: Int,
        @Query("lang") lang: String
    ): Call<ResponseBody>

    @GET("meetings/{meetingId}/events/{eventKey}/agegroups")
    fun getEventAgeGroups(
        @Path("meetingId") meetingId: String,
        @Path("eventKey") eventKey: String,
        @Query("lang") lang: String
    ): Call<ResponseBody>

    @GET("meetings/{meetingId}/events/{eventKey}/splits")
    fun getEventSplits(
        @Path("meetingId") meetingId: String,
        @Path("eventKey") eventKey: String,
        @Query("sex") sex: String?,
        @Query("age_group") ageGroupKey: String?,
        @Query("lang") lang: String
    ): Call<ResponseBody>

    /** The split results of the given participants ("1001,1002") */
    @GET("meetings/{meetingId}/splitresults")
    fun getSplitResults(
        @Path("meetingId") meetingId: String,
        @Query("participants") participantIds: String,
        @Query("lang") lang: String
    ): Call<ResponseBody>

    /** A page of the participants whose name contains [search], of one event or all */
    @GET("meetings/{meetingId}/participants")
    fun searchParticipants(
        @Path("meetingId") meetingId: String,
        @Query("search") search: String,
        @Query("event") eventKey: String?,
        @Query("offset") offset: Int,
        @Query("length") length: Int,
        @Query("lang") lang: String
    ): Call<ResponseBody>

    /** Fetches any absolute URL, such as a news feed, through the same client. */
    @GET("meetings/{meetingId}/login")
    fun login(@Path("meetingId") meetingId: String, @Query("code") code: String): Call<ResponseBody>

    @POST("meetings/{meetingId}/positions/{api}")
    fun uploadPositions(@Path("meetingId") meetingId: String, @Path("api") api: String, @Body positions: RequestBody): Call<ResponseBody>

    @GET
    fun getResponse(@Url url: String): Call<ResponseBody>
}
