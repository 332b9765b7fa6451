/*
 * Builds the HTTP client for the consent server: Retrofit with a Gson converter turns
 * ConsentApiService into callable requests. register posts the consent payload as a JSON body with
 * identifying query parameters, and fetch reads whatever endpoint it is given. Both answer with
 * StateResponse. The ID provider and dispatcher are kept as public properties for callers.
 */
package unnamed

import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * The consent server at baseUrl; requests run on dispatcher.
 */
class ConsentRemoteDataSource(
    baseUrl: String,
    val registrationIdProvider: () -> String,
    val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {
    /**
     * Built once per instance at construction; Retrofit throws IllegalArgumentException here for a
     * malformed base URL or one with a path that lacks a trailing slash.
     */
    val apiService: ConsentApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ConsentApiService::class.java)
}

interface ConsentApiService {
    /**
     * The relative path resolves against the base URL; Retrofit leaves a null deviceInfo out of
     * the query string.
     */
    @POST("register")
    fun register(
        @Query("registrationId") registrationId: String,
        @Query("deviceInfo") deviceInfo: String?,
        @Query("appToken") appToken: String,
        @Query("serial") serial: String,
        @Body request: RegistrationRequest
    ): Call<StateResponse>

    @GET
    fun fetch(@Url endpoint: String): Call<StateResponse>
}

/**
 * Gson writes this as a "consent" object; with default Gson settings a null payload is omitted
 * from the body.
 */
data class RegistrationRequest(@SerializedName("consent") val consent: ConsentPayload?)

/**
 * Every field is nullable because Gson leaves keys missing from the JSON as null.
 */
data class StateResponse(
    @SerializedName("status") val status: Int?,
    @SerializedName("baseUrl") val baseUrl: String?,
    @SerializedName("html") val html: String?
)
