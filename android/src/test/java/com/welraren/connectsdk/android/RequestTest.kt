/*
 * Tests how request routes a method after connect. Read-only account and chain methods are
 * answered by the SDK without reaching the wallet. Signing and wallet methods are forwarded to the
 * wallet and decoded into typed responses. Other EVM RPC methods go to the node in the chain's
 * rpcMap, and every failure arrives as a Result through the callback. The answer helper waits on
 * the harness and casts the response to the expected type.
 */
package com.welraren.connectsdk.android

import com.welraren.connectsdk.OKXConnectError
import com.welraren.connectsdk.chains.EthMethod
import com.welraren.connectsdk.chains.EthMethodResponse
import com.welraren.connectsdk.chains.Method
import com.welraren.connectsdk.chains.SolanaMethod
import com.welraren.connectsdk.chains.SolanaMethodResponse
import com.welraren.connectsdk.connection.OKXConnectException
import com.welraren.connectsdk.models.Request.RequestAccounts.Namespace
import com.welraren.connectsdk.models.RequestParamsMethod
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class RequestTest {
    private val harness = SdkHarness()

    @After
    fun tearDown() = harness.close()

    /**
     * The cast is unchecked because T is erased; a response of the wrong type surfaces as a
     * ClassCastException where the caller uses the result as that type.
     */
    private fun <T> answer(method: Method, chainId: String): T {
        @Suppress("UNCHECKED_CAST")
        return harness.request(method, chainId).getOrThrow() as T
    }

    @Test
    fun readOnlyMethodsAreAnsweredLocally() {
        harness.connect()
        // Requests the wallet has seen so far, connect included; forwarding any of the calls below
        // would raise this number.
        val asked = harness.wallet.requests.size

        assertEquals(listOf(harness.wallet.evmAddress), answer<EthMethodResponse.RequestAccounts>(EthMethod.RequestAccounts(listOf(ETH), 0), ETH).accounts)
        // ETH reports chain id 1. After switching to 0x89, which is 137 in decimal, the same
        // ChainId call on ETH reports 137, so the switch changes which chain the eip155 namespace
        // answers for.
        assertEquals("1", answer<EthMethodResponse.ChainId>(EthMethod.ChainId(), ETH).chainId)
        // 137 is POLYGON, already in the session, so this switch is answered without the wallet;
        // the switch to 0x38 in the next test is forwarded instead.
        answer<EthMethodResponse.WalletSwitchEthereumChain>(EthMethod.WalletSwitchEthereumChain("0x89"), ETH)
        assertEquals("137", answer<EthMethodResponse.ChainId>(EthMethod.ChainId(), ETH).chainId)

        assertEquals(asked, harness.wallet.requests.size)
    }

    @Test
    fun walletMethodsAreForwardedAndAnsweredTyped() {
        harness.connect()

        val signature = answer<EthMethodResponse.PersonalSign>(EthMethod.PersonalSign("hello"), ETH).signature
        assertTrue(signature.startsWith("0x"))
        assertTrue(ShadowLog.getLogs().none { signature in it.msg })
        assertTrue(answer<EthMethodResponse.SignTypedDataV4>(EthMethod.SignTypedDataV4("{}"), ETH).signature.startsWith("0x"))
        val tx = EthMethod.SendTransaction(from = harness.wallet.evmAddress, to = "0x0000000000000000000000000000000000000001", value = "0x1")
        // An EVM transaction hash is 0x followed by 64 hex digits, 66 characters in all.
        assertEquals(66, answer<EthMethodResponse.SendTransaction>(tx, ETH).txHash.length)
        val chain = EthMethod.WalletAddEthereumChain(listOf(), "0x38", "BNB", EthMethod.WalletAddEthereumChain.NativeCurrency("BNB", "BNB", 18), listOf())
        // 0x38 is 56 in decimal, so the added chain's account comes back as eip155:56 with the
        // wallet's EVM address.
        assertEquals("eip155:56:${harness.wallet.evmAddress}", answer<EthMethodResponse.WalletAddEthereumChain>(chain, ETH).caipAccount)
        val asset = EthMethod.WalletWatchAsset("ERC20", EthMethod.WalletWatchAsset.AssetOptions("0x01", "TKN", "", 18))
        assertTrue(answer<EthMethodResponse.WalletWatchAsset>(asset, ETH).isAdded)
        // Once the wallet has added 0x38, the switch to it goes to the wallet, as the method list
        // below records, and ChainId then reports 56.
        answer<EthMethodResponse.WalletSwitchEthereumChain>(EthMethod.WalletSwitchEthereumChain("0x38"), ETH)
        assertEquals("56", answer<EthMethodResponse.ChainId>(EthMethod.ChainId(), ETH).chainId)

        assertTrue(answer<SolanaMethodResponse.SignMessage>(SolanaMethod.SignMessage("3yZe7d"), SOLANA).signature.isNotEmpty())
        assertTrue(answer<SolanaMethodResponse.SignTransaction>(SolanaMethod.SignTransaction("AQID", null), SOLANA).signature.isNotEmpty())
        val all = SolanaMethod.SignAllTransactions(listOf(SolanaMethod.SignTransaction("AQ", null), SolanaMethod.SignTransaction("Ag", null)))
        // Two different transactions must give two different signatures.
        assertEquals(2, answer<SolanaMethodResponse.SignAllTransactions>(all, SOLANA).signatures.toSet().size)
        assertTrue(answer<SolanaMethodResponse.SignAndSendTransaction>(SolanaMethod.SignAndSendTransaction("AQID", null), SOLANA).txHash.isNotEmpty())

        // The wallet's record of forwarded methods in order; the ChainId calls are absent because
        // they are answered locally.
        assertEquals(
            listOf(
                "personal_sign", "eth_signTypedData_v4", "eth_sendTransaction", "wallet_addEthereumChain", "wallet_watchAsset",
                "wallet_switchEthereumChain", "solana_signMessage", "solana_signTransaction", "solana_signAllTransactions",
                "solana_signAndSendTransaction",
            ),
            harness.wallet.requests.map { it.getValue("method").jsonPrimitive.content },
        )
    }

    @Test
    fun requestsMadeTogetherAreEachAnswered() {
        harness.connect()
        val results = arrayOfNulls<Result<Method.Response>>(3)

        // All three requests go out before any answer; each callback fills its own slot, and three
        // distinct signatures show that no answer reached the wrong request.
        repeat(3) { i -> harness.sdk.request(RequestParamsMethod(EthMethod.PersonalSign("message $i"), ETH)) { results[i] = it } }

        awaitTrue { results.all { it != null } }
        assertEquals(3, results.map { (it!!.getOrThrow() as EthMethodResponse.PersonalSign).signature }.toSet().size)
    }

    @Test
    fun otherEvmMethodsGoToTheChainsRpcNode() {
        harness.connect()
        // The node keys balances by lowercased address and returns 0x2a, which is 42, as a hex
        // quantity.
        harness.node.balances[harness.wallet.evmAddress.lowercase()] = 0x2a

        val balance = EthMethod.EvmRPCMethod("eth_getBalance", JsonArray(listOf(JsonPrimitive(harness.wallet.evmAddress), JsonPrimitive("latest"))))
        assertEquals("0x2a", answer<EthMethodResponse.EvmRpcResponse>(balance, ETH).result.jsonPrimitive.content)

        // The node rejects an unknown method as RpcResponseError, while POLYGON has no rpcMap
        // entry in the default params, so a call on it finds no provider.
        val unknown = harness.request(EthMethod.EvmRPCMethod("eth_unknown", JsonArray(emptyList())), ETH)
        assertTrue(unknown.exceptionOrNull() is OKXConnectError.RpcResponseError)
        val noProvider = harness.request(EthMethod.EvmRPCMethod("eth_blockNumber", JsonArray(emptyList())), POLYGON)
        assertTrue(noProvider.exceptionOrNull() is OKXConnectError.RPCProviderNotFoundError)
    }

    @Test
    fun failedRequestsReachTheCallback() {
        // With no session yet, the request fails through the callback with this message.
        val noSession = harness.request(EthMethod.ChainId(), ETH)
        assertEquals("No active session", noSession.exceptionOrNull()!!.message)

        // Only ETH with personal_sign is granted here, so chain 56 has no handler and
        // eth_sendTransaction is outside the granted methods.
        harness.connect(harness.params(required = listOf(Namespace("eip155", listOf(ETH), methods = listOf("personal_sign")))))
        assertTrue(harness.request(EthMethod.ChainId(), "eip155:56").exceptionOrNull() is OKXConnectError.ChainHandlerNotFoundError)
        val unsupported = harness.request(EthMethod.SendTransaction(from = harness.wallet.evmAddress, to = "0x01"), ETH)
        assertTrue(unsupported.exceptionOrNull() is OKXConnectError.ChainMethodNotSupportError)

        harness.wallet.refuse = true
        val refused = harness.request(EthMethod.PersonalSign("hello"), ETH).exceptionOrNull() as OKXConnectException
        assertEquals(OKXConnectException.ErrorType.USER_REJECTED, refused.errorType)
    }

    @Test
    fun cancellingTheJobReportsCancelled() {
        harness.connect()
        // With the wallet closed nothing answers, so the request stays open until the job is
        // cancelled.
        harness.wallet.close()
        var result: Result<*>? = null

        val job = harness.sdk.request(RequestParamsMethod(EthMethod.PersonalSign("hello"), ETH)) { result = it }
        // Waits until the SDK opens the wallet's deep link, so the cancel lands while the request
        // is under way.
        awaitValue { shadowOf(harness.app).nextStartedActivity }
        job.cancel()

        assertEquals("Request cancelled by user", awaitValue { result }.exceptionOrNull()!!.message)
    }
}
