/*
 * Covers a session's life after connect. This includes the default chain per namespace,
 * disconnects started by the dApp, the wallet or the relay, and suspending and resuming. It also
 * covers stopping only the socket, recovering from a dropped socket, and restoring or expiring a
 * stored session in a new SDK over the same storage. The relay's connectionCount shows whether the
 * SDK's socket is open, since the wallet holds one connection of its own.
 */
package com.welraren.connectsdk.android

import com.welraren.connectsdk.ConnectWebSocketController
import com.welraren.connectsdk.OKXConnectError
import com.welraren.connectsdk.chains.EthMethod
import com.welraren.connectsdk.chains.EthMethodResponse
import com.welraren.connectsdk.connection.OKConnectionState
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val harness = SdkHarness()
    /**
     * The harness's SDK; tests that need a second instance build it with newSdk over the same
     * storage.
     */
    private val sdk = harness.sdk

    @After
    fun tearDown() = harness.close()

    private fun chainId() = (harness.request(EthMethod.ChainId(), ETH).getOrThrow() as EthMethodResponse.ChainId).chainId

    @Test
    fun defaultChainIsKeptPerNamespace() {
        harness.connect()
        assertEquals(ETH, sdk.getDefaultChain("eip155"))
        assertEquals(SOLANA, sdk.getDefaultChain("solana"))

        // Setting POLYGON with the node's URL makes it the eip155 default, and ChainId asked on
        // ETH then answers 137.
        sdk.setDefaultChain(POLYGON, harness.node.url)
        assertEquals(POLYGON, sdk.getDefaultChain("eip155"))
        assertEquals("137", chainId())
        // A value with an address after the chain id leaves the default at POLYGON.
        sdk.setDefaultChain("eip155:1:0xabc")
        assertEquals(POLYGON, sdk.getDefaultChain("eip155"))
        // A namespace with no chain in the session throws instead of returning null.
        assertThrows(OKXConnectError.ChainHandlerNotFoundError::class.java) { sdk.getDefaultChain("cosmos") }
    }

    @Test
    fun dAppDisconnectTellsTheWalletAndEndsTheSession() {
        harness.connect()

        sdk.disconnect()

        awaitTrue { harness.wallet.dappDisconnected }
        assertEquals(OKConnectionState.DISCONNECTED, sdk.connectionState.value)
        assertFalse(sdk.isConnected())
    }

    @Test
    fun walletDisconnectOrRelayDisconnectPushEndsTheSession() {
        harness.connect()
        // A session can end from outside in two ways: a disconnect message from the wallet, or the
        // relay ending the topic. Both leave DISCONNECTED, and the second connect shows that a new
        // session can follow.
        harness.wallet.sendDisconnect()
        awaitTrue { !sdk.isConnected() }
        assertEquals(OKConnectionState.DISCONNECTED, sdk.connectionState.value)

        harness.connect()
        harness.wallet.endTopic()
        awaitTrue { !sdk.isConnected() }
        assertEquals(OKConnectionState.DISCONNECTED, sdk.connectionState.value)
    }

    @Test
    fun suspendedConnectionResumesAndARequestResumesItToo() {
        harness.connect()

        sdk.suspendConnection()
        // Suspending closes the SDK's socket, leaving only the wallet's on the relay, while the
        // state keeps the session as CONNECTED_SUSPENDED.
        awaitTrue { sdk.connectionState.value == OKConnectionState.CONNECTED_SUSPENDED && harness.relay.connectionCount == 1 }
        sdk.resumeConnection()
        awaitTrue { sdk.connectionState.value == OKConnectionState.CONNECTED }

        sdk.suspendConnection()
        awaitTrue { sdk.connectionState.value == OKConnectionState.CONNECTED_SUSPENDED }
        // A request made while suspended resumes the connection by itself, so the state is
        // CONNECTED once the request is answered.
        harness.request(EthMethod.PersonalSign("hi"), ETH).getOrThrow()
        assertEquals(OKConnectionState.CONNECTED, sdk.connectionState.value)
    }

    @Test
    fun unreachableRelayEndsResumeInReconnectFailure() {
        harness.connect()
        sdk.suspendConnection()
        awaitTrue { sdk.connectionState.value == OKConnectionState.CONNECTED_SUSPENDED }
        // With the relay gone the resume cannot reopen the socket, and the state ends at
        // RECONNECT_FAILURE.
        harness.relay.stop()

        sdk.resumeConnection()

        awaitTrue { sdk.connectionState.value == OKConnectionState.RECONNECT_FAILURE }
    }

    @Test
    fun webSocketAloneStopsAndStarts() {
        harness.connect()
        val controller = sdk as ConnectWebSocketController

        // After the socket alone is stopped and started again, requests still work and the state
        // is CONNECTED.
        controller.stopWebSocketOnly()
        awaitTrue { harness.relay.connectionCount == 1 }
        controller.startWebSocketOnly()
        awaitTrue { harness.relay.connectionCount == 2 }

        harness.request(EthMethod.PersonalSign("hi"), ETH).getOrThrow()
        assertEquals(OKConnectionState.CONNECTED, sdk.connectionState.value)
    }

    @Test
    fun droppedSocketLogsInAgainAndHearsTheSession() {
        harness.connect()

        // Closes every relay connection except the wallet's; the count falling to 1 and then
        // returning to 2 shows the SDK reconnected, and the signed request shows it hears the
        // session's topic again.
        harness.relay.dropConnections(keep = harness.wallet.relayId)
        awaitTrue { harness.relay.connectionCount == 1 }
        awaitTrue { harness.relay.connectionCount == 2 }

        harness.request(EthMethod.PersonalSign("hi"), ETH).getOrThrow()
    }

    @Test
    fun newSdkOverTheSameStorageRestoresTheSession() {
        harness.connect()
        (sdk as ConnectWebSocketController).stopWebSocketOnly()

        // The old SDK's socket is stopped first; the new instance already counts as connected from
        // the stored session, and restoreSessionIfExit is what brings its socket back to
        // CONNECTED.
        val restored = harness.newSdk()
        assertTrue(restored.isConnected())
        restored.restoreSessionIfExit()

        awaitTrue { restored.connectionState.value == OKConnectionState.CONNECTED }
        harness.request(EthMethod.PersonalSign("hi"), ETH, restored).getOrThrow()
        (restored as ConnectWebSocketController).stopWebSocketOnly()
    }

    @Test
    fun sessionIdleForMoreThanSevenDaysIsRemovedAtStart() {
        harness.connect()
        (sdk as ConnectWebSocketController).stopWebSocketOnly()
        val stored = Json.parseToJsonElement(harness.storage.getString(SESSION_KEY, null)!!).jsonObject
        // Rewrites the stored session with lastActiveTimestamp eight days back, which the next SDK
        // must treat as expired.
        val idle = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)
        harness.storage.putString(SESSION_KEY, JsonObject(stored + ("lastActiveTimestamp" to JsonPrimitive(idle))).toString())

        // Building the SDK is enough: with no further call, the expired session is dropped and its
        // storage key removed.
        val restarted = harness.newSdk()

        awaitTrue { !restarted.isConnected() }
        assertEquals(null, harness.storage.getString(SESSION_KEY, null))
    }

    private companion object {
        /**
         * Storage key under which the SDK keeps its sessions.
         */
        const val SESSION_KEY = "KEY_OKXC_SESSION_LIST"
    }
}
