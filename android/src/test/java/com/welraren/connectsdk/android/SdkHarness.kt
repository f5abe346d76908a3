/*
 * Provides what every Android test here shares. SdkHarness starts a relay, a wallet and an RPC
 * node on loopback, points the SDK at the relay through a system property, and builds the SDK over
 * one AndroidSecureStorage. connect and request turn the SDK's callbacks into return values by
 * polling. idle and awaitValue drive Robolectric's main looper from the test thread, so work
 * posted to the main thread runs only while a test waits in them.
 */
package com.welraren.connectsdk.android

import android.app.Application
import android.os.Looper
import com.welraren.connectsdk.ConnectSDKConfig
import com.welraren.connectsdk.ConnectWebSocketController
import com.welraren.connectsdk.OKXConnectSDK
import com.welraren.connectsdk.OKXConnectSDKFactory
import com.welraren.connectsdk.chains.EthMethod
import com.welraren.connectsdk.chains.Method
import com.welraren.connectsdk.connection.OKXConnectException
import com.welraren.connectsdk.models.ConnectParams
import com.welraren.connectsdk.models.DAppInfo
import com.welraren.connectsdk.models.Request.RequestAccounts.Namespace
import com.welraren.connectsdk.models.RequestConnectAndSignMethod
import com.welraren.connectsdk.models.RequestParamsMethod
import com.welraren.connectsdk.models.wallet.Response
import com.welraren.connectsdk.session.SessionInfo
import com.welraren.connectsdk.stubs.AndroidKeyStoreStandIn
import com.welraren.connectsdk.stubs.RelayStandIn
import com.welraren.connectsdk.stubs.RpcNodeStandIn
import com.welraren.connectsdk.stubs.WalletStandIn
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Chain ids in namespace:reference form shared by the tests.
 */
const val ETH = "eip155:1"
const val POLYGON = "eip155:137"
const val SOLANA = "solana:5eykt4UsFv8P8NJdTREpY1vzqKqZKvdp"

/**
 * The host of the SDK in tests: the relay, wallet and RPC node stand-ins on loopback, and the
 * SDK started as a dApp starts it, over the project's own AndroidSecureStorage.
 */
class SdkHarness(walletProtocolVersion: Int = 2) : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Started and awaited before anything reads its url.
     */
    val relay = RelayStandIn().startAndWait()
    val node = RpcNodeStandIn()
    val storage: AndroidSecureStorage
    val wallet: WalletStandIn
    val sdk: OKXConnectSDK

    init {
        // The key store is installed before the storage is built, and the relay URL is set before
        // the SDK is built, so these steps keep this order.
        AndroidKeyStoreStandIn.install()
        System.setProperty("connectsdk.relay.urls", relay.url)
        storage = AndroidSecureStorage(app)
        wallet = WalletStandIn(relay.url, walletProtocolVersion)
        sdk = newSdk()
    }

    /**
     * Every SDK built here shares the harness's storage, so a new instance finds the sessions an
     * earlier one saved; with isInitialized false, connect fails with "Failed to initialize SDK".
     */
    fun newSdk(isInitialized: Boolean = true): OKXConnectSDK =
        OKXConnectSDKFactory.create(app, ConnectSDKConfig(""), DAppInfo("https://dapp.test", "Test dApp"), storage, isInitialized)

    /**
     * Defaults: ETH and POLYGON required, with only ETH given an RPC node; SOLANA optional; and
     * one personal_sign on ETH to run along with the connect.
     */
    fun params(
        required: List<Namespace>? = listOf(Namespace("eip155", listOf(ETH, POLYGON), rpcMap = mapOf(ETH to node.url))),
        optional: List<Namespace>? = listOf(Namespace("solana", listOf(SOLANA))),
        methods: List<RequestConnectAndSignMethod>? = listOf(RequestConnectAndSignMethod(EthMethod.PersonalSign("hello"), ETH)),
    ) = ConnectParams(required, optional, methods)

    /**
     * Either session and responses are set or error is set, depending on which callback fired.
     */
    class Connected(val session: SessionInfo?, val responses: List<Response.Accounts.ConnectRequestMethodResponse>?, val error: OKXConnectException?)

    /** Connects [sdk]; the wallet answers the deep link unless [walletAnswers] is false. */
    fun connect(params: ConnectParams = params(), sdk: OKXConnectSDK = this.sdk, walletAnswers: Boolean = true): Connected {
        var result: Connected? = null
        sdk.connect(params, { session, responses -> result = Connected(session, responses, null) }, { result = Connected(null, null, it) })
        // Waits for the SDK to start an activity whose URI carries topic=, and hands that URI to
        // the wallet so that it joins and answers.
        if (walletAnswers) wallet.connect(awaitValue { shadowOf(app).nextStartedActivity?.dataString?.takeIf { "topic=" in it } })
        return awaitValue { result }
    }

    fun request(method: Method, chainId: String, sdk: OKXConnectSDK = this.sdk): Result<Method.Response> {
        var result: Result<Method.Response>? = null
        sdk.request(RequestParamsMethod(method, chainId)) { result = it }
        return awaitValue { result }
    }

    override fun close() {
        (sdk as ConnectWebSocketController).stopWebSocketOnly()
        idle()
        wallet.close()
        relay.stop()
        node.close()
    }
}

/** Runs the main looper for 10 ms of its clock, so that the SDK's delays pass too. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)

/** Runs the main looper until [value] gives non-null, for at most 15 s. */
fun <T : Any> awaitValue(value: () -> T?): T {
    // The 15 s limit is wall-clock time, while each idle advances the looper's clock by 10 ms, so
    // delayed SDK work keeps running between checks.
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        idle()
        value()?.let { return it }
        Thread.sleep(10)
    }
    // fail always throws, but it is not declared to return Nothing, so the throw after it is what
    // satisfies the return type.
    fail("Timed out")
    throw AssertionError()
}

fun awaitTrue(condition: () -> Boolean) {
    // Maps false to null so that awaitValue keeps waiting until the condition holds.
    awaitValue { condition().takeIf { it } }
}
