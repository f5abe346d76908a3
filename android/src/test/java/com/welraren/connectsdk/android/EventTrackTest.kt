/*
 * Tests how EventTrackManager delivers tracked events. Each event is posted to a primary URL and
 * falls back to a backup URL when the primary answers with an error. It stays in secure storage
 * until one of the two accepts it. Two MockWebServer instances play the two URLs, whose addresses
 * are set as system properties before each manager is built, and storedActions reads back what is
 * still queued.
 */
package com.welraren.connectsdk.android

import com.welraren.connectsdk.stubs.AndroidKeyStoreStandIn
import com.welraren.connectsdk.track.EventTrackManager
import com.welraren.connectsdk.track.OKXReportItem
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EventTrackTest {
    private val primary = MockWebServer()
    private val backup = MockWebServer()
    /**
     * let makes sure the key store is installed before AndroidSecureStorage is constructed over
     * it.
     */
    private val storage = AndroidKeyStoreStandIn.install().let { AndroidSecureStorage(RuntimeEnvironment.getApplication()) }
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Only the id and the action vary, so stored events can be told apart and compared by action
     * alone.
     */
    private fun event(action: String) = OKXReportItem("id-$action", "1.0", "click", action, "{}", 1L, lang = "en", url = null, userAgent = null)

    private fun manager(): EventTrackManager {
        System.setProperty("connectsdk.track.url", primary.url("/track").toString())
        System.setProperty("connectsdk.track.backupUrl", backup.url("/track").toString())
        return EventTrackManager(json, secureStorage = storage)
    }

    /**
     * Parses the JSON array stored under EVENT_TRACK_STORAGE_KEY and returns each entry's action
     * in order; a missing key gives an empty list.
     */
    private fun storedActions() = storage.getString("EVENT_TRACK_STORAGE_KEY", null)
        ?.let { stored -> Json.parseToJsonElement(stored).jsonArray.map { it.jsonObject.getValue("action").jsonPrimitive.content } }
        .orEmpty()

    @After
    fun tearDown() {
        primary.shutdown()
        backup.shutdown()
    }

    @Test
    fun eventReachesThePrimaryUrlAndLeavesStorage() {
        primary.enqueue(MockResponse())

        manager().trackEvent(event("open"))

        val body = primary.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
        // The posted body is the item's own JSON encoding under the same Json settings the manager
        // was given.
        assertEquals(json.encodeToString(OKXReportItem.serializer(), event("open")), body)
        awaitTrue { storedActions().isEmpty() }
        assertEquals(0, backup.requestCount)
    }

    @Test
    fun failingPrimaryFallsBackToTheBackupUrl() {
        // The 500 from the primary is what sends the same event on to the backup.
        primary.enqueue(MockResponse().setResponseCode(500))
        backup.enqueue(MockResponse())

        manager().trackEvent(event("open"))

        assertEquals("/track", backup.takeRequest(5, TimeUnit.SECONDS)!!.path)
        awaitTrue { storedActions().isEmpty() }
    }

    @Test
    fun undeliveredEventsStayInStorageForTheNextManager() {
        val manager = manager()
        // Both servers are shut down after the manager is built, so every send fails and each
        // event has to stay in storage.
        primary.shutdown()
        backup.shutdown()

        manager.trackEvent(event("first"))
        Thread.sleep(500)
        // A second manager over the same storage appends its event after the first instead of
        // replacing the queue; the sleeps give each failing send time to finish before storage is
        // read.
        manager().trackEvent(event("second"))
        Thread.sleep(500)

        assertEquals(listOf("first", "second"), storedActions())
    }
}
