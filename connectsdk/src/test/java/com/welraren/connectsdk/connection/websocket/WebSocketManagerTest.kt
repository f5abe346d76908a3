package com.welraren.connectsdk.connection.websocket

import com.welraren.connectsdk.crypt.SecureStorage
import com.welraren.connectsdk.stubs.RelayStandIn
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.java_websocket.framing.CloseFrame
import org.junit.After
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WebSocketManagerTest {
    private val relay = RelayStandIn().startAndWait()
    private val states = CopyOnWriteArrayList<OKWsConnectionState>()
    private val storage = object : SecureStorage {
        private val values = ConcurrentHashMap<String, String>()
        override fun getString(key: String, defaultValue: String?) = values[key] ?: defaultValue
        override fun putString(key: String, value: String?) {
            if (value == null) values.remove(key) else values[key] = value
        }
        override fun remove(key: String) {
            values.remove(key)
        }
        override fun clear() = values.clear()
    }
    private val manager = WebSocketManager(storage, WebSocketConfig(listOf(relay.url)), { states += it }, {})

    @After
    fun tearDown() {
        manager.stop()
        relay.stop()
    }

    @Test
    fun aSocketThatTheServerClosedStartsAgain() {
        manager.start()
        awaitTrue { states == listOf(OKWsConnectionState.OPEN) }

        relay.connections.forEach { it.close(CloseFrame.NORMAL) }
        awaitTrue { states.last() == OKWsConnectionState.CLOSED }
        manager.start()

        awaitTrue { states.last() == OKWsConnectionState.OPEN && relay.connectionCount == 1 }
    }

    private fun awaitTrue(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out")
            Thread.sleep(10)
        }
    }
}
