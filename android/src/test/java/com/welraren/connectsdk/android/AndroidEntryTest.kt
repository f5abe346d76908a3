/*
 * Tests the Android entry point's create. An app whose package signature is not accepted gets an
 * instance that reports an error, fails connect and throws on request. The newest created instance
 * stops its relay socket when the process goes to the background and starts it again on
 * foreground. Each test drives an SdkHarness whose relay counts open sockets, so starting and
 * stopping a socket shows up as a change in relay.connectionCount.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.welraren.connectsdk.android

import android.app.Activity
import android.content.pm.Signature
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import com.welraren.connectsdk.ConnectWebSocketController
import com.welraren.connectsdk.OKXConnectError
import com.welraren.connectsdk.chains.EthMethod
import com.welraren.connectsdk.models.DAppInfo
import com.welraren.connectsdk.models.RequestParamsMethod
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidEntryTest {
    private val harness = SdkHarness()

    @After
    fun tearDown() = harness.close()

    @Test
    fun unlicensedAppGetsAnInstanceThatRefusesWork() {
        // Replaces the package signature in Robolectric's package manager before create runs, so
        // the check inside create sees a signature it refuses; the error callback then gets
        // SecurityUnauthorizedException and the success callback never runs.
        shadowOf(harness.app.packageManager).getInternalMutablePackageInfo(harness.app.packageName)
            .signatures = arrayOf(Signature("308201a4"))
        var error: Throwable? = null
        var succeeded = false

        val sdk = OKXConnectSDKAndroid.create(harness.app, DAppInfo(name = "Test dApp"), { succeeded = true }, { error = it })

        assertTrue(error is OKXConnectError.SecurityUnauthorizedException)
        assertFalse(succeeded)
        // The refused instance still takes calls: connect reports the uninitialized failure
        // through its error callback, while request throws InitializationError at once instead of
        // calling back.
        assertEquals("Failed to initialize SDK", harness.connect(sdk = sdk, walletAnswers = false).error!!.message)
        assertThrows(OKXConnectError.InitializationError::class.java) {
            sdk.request(RequestParamsMethod(EthMethod.ChainId(), ETH)) {}
        }
    }

    @Test
    fun backgroundStopsTheSocketAndForegroundStartsItAgain() {
        harness.connect()
        (harness.sdk as ConnectWebSocketController).stopWebSocketOnly()
        awaitTrue { harness.relay.connectionCount == 1 }
        // What the startup provider that lifecycle-process merges into an app's manifest does.
        ProcessLifecycleOwner.init(harness.app)
        // Created first and then superseded by the next create; the counts below show that only
        // the newer one follows the app, and both are stopped at the end.
        val replaced = OKXConnectSDKAndroid.create(harness.app, DAppInfo(name = "Test dApp"), {}, {})
        val sdk = OKXConnectSDKAndroid.create(harness.app, DAppInfo(name = "Test dApp"), {}, {})

        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        idle()
        assertEquals(1, harness.relay.connectionCount)

        activity.pause().stop()
        // ProcessLifecycleOwner dispatches ON_STOP only after TIMEOUT_MS with no resumed activity,
        // so the main looper's clock is advanced past twice that delay to deliver the background
        // event before the restart.
        shadowOf(Looper.getMainLooper()).idleFor(ProcessLifecycleOwner.TIMEOUT_MS * 2, TimeUnit.MILLISECONDS)
        activity.restart().resume()
        awaitTrue { harness.relay.connectionCount == 2 }
        // Gives a late second socket time to open; if the superseded instance also followed the
        // app, the count would reach 3 and the next assertion would fail.
        Thread.sleep(500)
        assertEquals("only the newest instance follows the app", 2, harness.relay.connectionCount)
        activity.pause().stop()
        awaitTrue { harness.relay.connectionCount == 1 }
        listOf(replaced, sdk).forEach { (it as ConnectWebSocketController).stopWebSocketOnly() }
    }
}
