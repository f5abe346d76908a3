package com.welraren.connectsdk.chains

import com.welraren.connectsdk.models.wallet.Response
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EvmChainHandlerTest {
    private val handler = EvmChainHandler(
        Response.Accounts.Account("eip155", listOf("eip155:137:0xpolygon", "eip155:1:0xmainnet"), emptyList()),
        object : EthResponseListener {
            override fun onResponse(methodName: EthMethodName, response: Result<EthMethodResponse>) = Unit
        },
        Json,
        Dispatchers.Unconfined,
        OkHttpClient(),
    )

    @Test
    fun accountsAreThoseOfTheRequestedChain() = runBlocking {
        val processed = handler.processMethod(EthMethod.RequestAccounts(listOf("eip155:1"), 0), "eip155:1").getOrThrow()

        val accounts = (processed as ProcessMethodResult.LocalResponse).response.getOrThrow() as EthMethodResponse.RequestAccounts
        assertEquals(listOf("0xmainnet"), accounts.accounts)
    }

    @Test
    fun processorForwardsASwitchToAnUnknownChain() = runBlocking {
        val processed = EvmMethodProcessor(EthMethod.WalletSwitchEthereumChain("0x38"), handler, "eip155:1").process().getOrThrow()

        assertTrue(processed is ProcessMethodResult.ForwardToWallet)
    }
}
