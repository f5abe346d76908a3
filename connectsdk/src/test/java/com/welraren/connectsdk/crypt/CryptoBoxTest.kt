package com.welraren.connectsdk.crypt

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoBoxTest {
    private val box = CryptoBox()

    @Test
    fun oneSideEncryptsAndTheOtherDecrypts() {
        val dApp = box.generateSessionKeyPair()
        val wallet = box.generateSessionKeyPair()

        val sealed = box.encrypt("""{"method":"personal_sign"}""", dApp.prvKey, wallet.pubKey)

        assertNotEquals(sealed, box.encrypt("""{"method":"personal_sign"}""", dApp.prvKey, wallet.pubKey))
        assertEquals("""{"method":"personal_sign"}""", box.decrypt(sealed, wallet.prvKey, dApp.pubKey))
        val stranger = box.generateSessionKeyPair()
        assertThrows(RuntimeException::class.java) { box.decrypt(sealed, stranger.prvKey, dApp.pubKey) }
    }
}
