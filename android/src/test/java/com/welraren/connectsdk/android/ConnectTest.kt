/*
 * Exercises SdkHarness.connect end to end. A successful connect yields a session built from the
 * wallet's accounts across the required and optional namespaces, plus the answer to the sign
 * method sent along with the connect. A refusing wallet, bad parameters and an uninitialized SDK
 * each end in their own error. A listener sees state changes only while it is registered.
 */
package com.welraren.connectsdk.android

import com.welraren.connectsdk.ConnectionStateListener
import com.welraren.connectsdk.chains.EthMethod
import com.welraren.connectsdk.connection.OKConnectionState
import com.welraren.connectsdk.connection.OKXConnectException.ErrorType
import com.welraren.connectsdk.models.RequestConnectAndSignMethod
import com.welraren.connectsdk.models.wallet.Response
import com.welraren.connectsdk.session.SessionInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val harness = SdkHarness()

    @After
    fun tearDown() = harness.close()

    @Test
    fun connectMakesASessionWithTheWalletsAccounts() {
        val states = mutableListOf<OKConnectionState>()
        // Added before connect so that it can record the CONNECTED transition; its calls may come
        // after connect returns, which is why the check at the end waits with awaitTrue.
        harness.sdk.addConnectionStateListener(object : ConnectionStateListener {
            override fun onConnectionStateChange(state: OKConnectionState, session: SessionInfo?) {
                states += state
            }
        })

        val connected = harness.connect()

        val session = connected.session!!
        // Required chains come before optional ones, each in namespace:reference:address form, and
        // the required chain ids are kept apart from the optional ones.
        assertEquals(
            listOf("$ETH:${harness.wallet.evmAddress}", "$POLYGON:${harness.wallet.evmAddress}", "$SOLANA:${harness.wallet.solanaAddress}"),
            session.connectedCaipChains,
        )
        assertEquals(setOf(ETH, POLYGON), session.requiredConnectedChainIds)
        assertEquals(setOf(SOLANA), session.optionalConnectedChainIds)
        assertEquals("Stand-in Wallet", session.walletInfo.walletName)
        // The single response answers the personal_sign on ETH from the default params; its
        // signature must not appear in any captured log line.
        val signed = connected.responses!!.single() as Response.Accounts.ConnectRequestMethodResponse.Success
        assertTrue(signed.result.startsWith("0x"))
        assertTrue(ShadowLog.getLogs().none { signed.result in it.msg })
        assertEquals(OKConnectionState.CONNECTED, harness.sdk.connectionState.value)
        assertTrue(harness.sdk.isConnected())
        awaitTrue { states.contains(OKConnectionState.CONNECTED) }
    }

    @Test
    fun walletRefusalIsUserRejected() {
        harness.wallet.refuse = true

        val connected = harness.connect()

        assertEquals(ErrorType.USER_REJECTED, connected.error!!.errorType)
        assertEquals(OKConnectionState.CONNECT_FAILURE, harness.sdk.connectionState.value)
        assertFalse(harness.sdk.isConnected())
    }

    @Test
    fun badParamsAndUninitializedSdkAreRefused() {
        // With no namespaces and no methods, connect fails as BAD_REQUEST before any deep link
        // opens, so walletAnswers is false; otherwise connect would wait for a link that never
        // comes.
        val empty = harness.connect(harness.params(required = emptyList(), optional = null, methods = null), walletAnswers = false)
        assertEquals(ErrorType.BAD_REQUEST, empty.error!!.errorType)

        // A method may only target a required chain; SOLANA is only optional in the default
        // params, so these params are refused too.
        val methodOutsideRequired = harness.params(methods = listOf(RequestConnectAndSignMethod(EthMethod.PersonalSign("hi"), SOLANA)))
        assertEquals(ErrorType.BAD_REQUEST, harness.connect(methodOutsideRequired, walletAnswers = false).error!!.errorType)

        val uninitialized = harness.connect(sdk = harness.newSdk(isInitialized = false), walletAnswers = false)
        assertEquals("Failed to initialize SDK", uninitialized.error!!.message)
    }

    @Test
    fun removedListenerIsNoLongerCalled() {
        val states = mutableListOf<OKConnectionState>()
        val listener = object : ConnectionStateListener {
            override fun onConnectionStateChange(state: OKConnectionState, session: SessionInfo?) {
                states += state
            }
        }
        harness.sdk.addConnectionStateListener(listener)
        // Lets any call that registration posts run before the listener is removed, so the count
        // taken next already includes it.
        idle()
        harness.sdk.removeConnectionStateListener(listener)
        val before = states.size

        harness.connect()

        assertEquals(before, states.size)
    }
}
