/*
 * Checks how long payloads cross the relay. A 70,000-character message goes to a
 * protocol-version-2 wallet as several packages carrying packageGroupId, and to a version-1 wallet
 * in one piece. A long answer that the wallet sends in packages is joined before its signatures
 * are decoded. Each test builds its own SdkHarness inside use, which closes it at the end.
 */
package com.welraren.connectsdk.android

import com.welraren.connectsdk.chains.EthMethod
import com.welraren.connectsdk.chains.SolanaMethod
import com.welraren.connectsdk.chains.SolanaMethodResponse
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplitMessageTest {
    private val longMessage = "x".repeat(70_000)

    /**
     * Counts the messages on the wallet's topic that carry packageGroupId, that is, the packages
     * of split messages.
     */
    private fun SdkHarness.packagesOnTopic() = relay.messagesOn(wallet.topic!!).count { "packageGroupId" in it }

    /**
     * Length of the message in the wallet's last request; if it equals the full length, the wallet
     * received the whole message.
     */
    private fun SdkHarness.signedMessageLength() =
        wallet.requests.last().getValue("params").jsonObject.getValue("message").jsonPrimitive.content.length

    @Test
    fun longMessageToAVersion2WalletGoesInPackagesAndArrivesJoined() = SdkHarness(walletProtocolVersion = 2).use {
        it.connect()

        it.request(EthMethod.PersonalSign(longMessage), ETH).getOrThrow()

        assertTrue(it.packagesOnTopic() > 1)
        assertEquals(longMessage.length, it.signedMessageLength())
    }

    @Test
    fun longMessageToAVersion1WalletGoesInOnePiece() = SdkHarness(walletProtocolVersion = 1).use {
        it.connect()

        it.request(EthMethod.PersonalSign(longMessage), ETH).getOrThrow()

        assertEquals(0, it.packagesOnTopic())
        assertEquals(longMessage.length, it.signedMessageLength())
    }

    @Test
    fun longAnswerInPackagesIsJoinedBeforeItIsHandled() = SdkHarness().use {
        it.connect()
        // 400 transactions make the SignAllTransactions answer long enough to arrive in packages,
        // as the package count below confirms.
        val transactions = List(400) { index -> SolanaMethod.SignTransaction("tx$index", null) }

        val signed = it.request(SolanaMethod.SignAllTransactions(transactions), SOLANA).getOrThrow()

        assertEquals(400, (signed as SolanaMethodResponse.SignAllTransactions).signatures.size)
        assertTrue(it.packagesOnTopic() > 1)
    }
}
