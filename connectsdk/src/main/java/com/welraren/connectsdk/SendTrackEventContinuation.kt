/*
 * Posts one tracking event as JSON to the stats endpoint through the manager's HTTP client and, on
 * a 2xx reply, drops that event from the manager's untracked list.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.track.EventTrackManager
import com.welraren.connectsdk.track.TrackEvent
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class SendTrackEventContinuation(
    private val manager: EventTrackManager,
    private val event: TrackEvent,
) {
    suspend operator fun invoke() {
        try {
            val requestBody = manager.json.encodeToString(event)
                .toRequestBody("application/json".toMediaTypeOrNull())

            val request = Request.Builder()
                .url("https://www.welraren.com/dappstat/wallet-connect")
                .post(requestBody)
                .build()

            // OkHttp's execute() blocks the calling thread until the response arrives, so this
            // suspend function never actually suspends here.
            val response = manager.networkClient.newCall(request)
                .execute()

            if (response.isSuccessful) {
                // Removal compares by equality, so every untracked entry equal to this event is
                // dropped, not just this instance; a non-2xx reply leaves the list unchanged.
                manager.untrackedEvents = manager.untrackedEvents.filter { it != event }
            } else {
                println("Failed to send event: ${response.code}")
            }
            response.close()
        } catch (e: Exception) {
            println("Exception while sending event: ${e.message}")
        }
    }
}
