/*
 * Records analytics events in a persisted pending list and posts each one as JSON on an IO
 * coroutine. An event leaves the list only after a successful response. trackEvent appends under
 * the instance lock, which persists the whole list through the setter, and then launches the POST.
 * Sends go through one OkHttp client whose interceptor receives a primary URL and a backup URL. A
 * failed send leaves the event stored and only prints a message.
 */
package com.welraren.connectsdk.track

import com.welraren.connectsdk.crypt.SecureStorage
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private const val EVENT_TRACK_URL = "https://www.tracker.example/dappstat/wallet-connect"

private const val EVENT_TRACK_BACKUP_URL = "https://www.tracker-backup.example/dappstat/wallet-connect"

/**
 * Used separately for the connect, read and write timeouts.
 */
private const val TIMEOUT_IN_SECONDS = 5L

private const val ANDROID = "android"

private const val DAPP = "dapp"

/** JVM system properties that point the track URLs elsewhere; the URLs above are the defaults. */
private const val TRACK_URL_PROPERTY = "connectsdk.track.url"

private const val BACKUP_TRACK_URL_PROPERTY = "connectsdk.track.backupUrl"

/**
 * The property is read on every call. A change made after construction alters the request URL but
 * not the URLs already given to the interceptor.
 */
private fun trackUrl(property: String, default: String): String = System.getProperty(property) ?: default

internal const val EVENT_TRACK_STORAGE_KEY = "EVENT_TRACK_STORAGE_KEY"

// URLs for Track Event
internal const val TRACK_URL = "https://www.primary-track.example/dappstat/wallet-connect"

internal const val RESERVE_TRACK_URL = "https://www.backup-track.example/dappstat/wallet-connect"

/**
 * With SupervisorJob in the default scope, one failed launch does not cancel the others.
 */
class EventTrackManager(internal val json: Json, private val ioScope: CoroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob()), private val secureStorage: SecureStorage) {

    /**
     * The client is built once per manager and shared by all of its sends.
     */
    internal val networkClient = OkHttpClient.Builder()
        .addInterceptor(UrlSwitchInterceptor(trackUrl(TRACK_URL_PROPERTY, EVENT_TRACK_URL), trackUrl(BACKUP_TRACK_URL_PROPERTY, EVENT_TRACK_BACKUP_URL)))
        .connectTimeout(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // Events not yet delivered, persisted so they survive restarts
    internal var untrackedEvents: List<TrackEvent> = try {
        // A missing or malformed stored list ends in the catch, and tracking starts from an empty
        // list.
        val savedString = secureStorage.getString(EVENT_TRACK_STORAGE_KEY, "") ?: ""
        json.decodeFromString<List<TrackEvent>>(savedString)
    } catch (e: Exception) {
        emptyList()
    }
        set(value) {
            // Every assignment rewrites the full list to storage, so each write grows with the
            // number of pending events.
            field = value
            secureStorage.putString(EVENT_TRACK_STORAGE_KEY, json.encodeToString(value))
        }

    fun trackEvent(event: TrackEvent) {
        // The copy, append and assign happen under the lock so that concurrent callers do not drop
        // each other's additions.
        synchronized(this) {
            val curUntrackedEvents = untrackedEvents.toMutableList()
            curUntrackedEvents.add(event)
            untrackedEvents = curUntrackedEvents
        }

        ioScope.launch {
            try {
                // The body holds only this event, not the pending list.
                val requestBody = json.encodeToString(event).toRequestBody("application/json".toMediaTypeOrNull())
                val request = Request.Builder()
                    .url(trackUrl(TRACK_URL_PROPERTY, EVENT_TRACK_URL))
                    .post(requestBody)
                    .build()
                // execute blocks an IO thread, bounded by the timeouts.
                val response = networkClient.newCall(request).execute()
                if (response.isSuccessful) {
                    // This removes every pending entry equal to event, including duplicates.
                    synchronized(this@EventTrackManager) { untrackedEvents = untrackedEvents.filter { it != event } }
                } else { // bad response
                    println("Failed to send event: ${response.code}")
                }
                // Closing the response releases its connection back to the client.
                response.close()
            } catch (exception: Exception) { // network error
                // An exception also leaves the event in the stored list.
                println("Exception while sending event: ${exception.message}")
            }
        }
    }
}
