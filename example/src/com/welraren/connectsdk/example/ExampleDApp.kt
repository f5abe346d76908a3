package com.welraren.connectsdk.example

import android.os.Looper
import com.welraren.connectsdk.ConnectSDKConfig
import com.welraren.connectsdk.OKXConnectSDKFactory
import com.welraren.connectsdk.android.AndroidSecureStorage
import com.welraren.connectsdk.chains.EthMethod
import com.welraren.connectsdk.chains.Method
import com.welraren.connectsdk.chains.SolanaMethod
import com.welraren.connectsdk.models.ConnectParams
import com.welraren.connectsdk.models.DAppInfo
import com.welraren.connectsdk.models.Request.RequestAccounts.Namespace
import com.welraren.connectsdk.models.RequestParamsMethod
import com.welraren.connectsdk.stubs.AndroidKeyStoreStandIn
import com.welraren.connectsdk.stubs.RelayStandIn
import com.welraren.connectsdk.stubs.RpcNodeStandIn
import com.welraren.connectsdk.stubs.WalletStandIn
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A dApp that connects to the wallet stand-in through the relay stand-in, asks it to sign, reads
 * a chain through the RPC node stand-in and disconnects, printing what each step returned.
 * Robolectric is its Android host.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleDApp {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        val relay = RelayStandIn().startAndWait()
        val node = RpcNodeStandIn()
        val wallet = WalletStandIn(relay.url)
        System.setProperty("connectsdk.relay.urls", relay.url)
        val sdk = OKXConnectSDKFactory.create(
            app, ConnectSDKConfig(""), DAppInfo("https://example.dapp", "Example dApp"), AndroidSecureStorage(app), true,
        )

        var connected: String? = null
        val params = ConnectParams(
            requiredNamespaces = listOf(Namespace("eip155", listOf("eip155:1"), rpcMap = mapOf("eip155:1" to node.url))),
            optionalNamespaces = listOf(Namespace("solana", listOf(SOLANA))),
        )
        sdk.connect(params, { session, _ -> connected = "accounts ${session.connectedCaipChains}" }, { connected = "error $it" })
        wallet.connect(await { shadowOf(app).nextStartedActivity?.dataString })
        println("connect: ${await { connected }}")

        fun ask(step: String, method: Method, chainId: String) {
            var result: Result<Method.Response>? = null
            sdk.request(RequestParamsMethod(method, chainId)) { result = it }
            println("$step: ${await { result }.fold({ describe(it) }, { "error $it" })}")
        }
        ask("personal_sign", EthMethod.PersonalSign("Hello from the example dApp"), "eip155:1")
        ask("eth_chainId", EthMethod.ChainId(), "eip155:1")
        ask("eth_blockNumber", EthMethod.EvmRPCMethod("eth_blockNumber", JsonArray(emptyList())), "eip155:1")
        ask("solana_signMessage", SolanaMethod.SignMessage("3yZe7d"), SOLANA)

        sdk.disconnect()
        await { wallet.dappDisconnected.takeIf { it } }
        println("disconnect: ${sdk.connectionState.value}, wallet told: ${wallet.dappDisconnected}")

        wallet.close()
        relay.stop()
        node.close()
    }

    /** The typed responses are plain classes: their fields are printed by reflection. */
    private fun describe(response: Method.Response): String =
        response.javaClass.simpleName + response.javaClass.declaredFields.joinToString(", ", "(", ")") { field ->
            field.isAccessible = true
            "${field.name}=${field.get(response)}"
        }

    private fun <T : Any> await(value: () -> T?): T {
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            value()?.let { return it }
            Thread.sleep(10)
        }
        error("No answer within 15 s")
    }

    private companion object {
        const val SOLANA = "solana:5eykt4UsFv8P8NJdTREpY1vzqKqZKvdp"
    }
}
