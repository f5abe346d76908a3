/*
 * Creates and uses the SDK's key material: X25519 session key pairs with libsodium Box encryption
 * and decryption, Ed25519 key pairs for WebSocket JWTs, and MD5 hex digests. encrypt and decrypt
 * take both keys as hex text and share one wire format, Base64 of the hex text of a 24-byte random
 * nonce followed by the Box output. The private hex helpers connect the hex key strings and that
 * format to raw bytes.
 */
package com.welraren.connectsdk.crypt

import android.util.Base64
import android.util.Log
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.libsodium.jni.NaCl
import org.libsodium.jni.crypto.Box
import org.libsodium.jni.keys.KeyPair
import org.libsodium.jni.keys.PrivateKey
import org.libsodium.jni.keys.PublicKey

class CryptoBox {
    init {
        // Runs before any key or Box work so the libsodium native binding is ready when the other
        // methods call into it.
        NaCl.sodium()
    }

    companion object {
        private const val TAG = "CryptoBox"
        private const val NONCE_LENGTH = 24
        /**
         * ISO-8859-1 maps each byte value 0 to 255 to exactly one char, so raw key bytes survive a
         * round trip through a String.
         */
        val charset = Charsets.ISO_8859_1
    }


    /**
     * Generates a session-specific X25519 key pair.
     */
    fun generateSessionKeyPair(): X25519KeyPair {
        // Failures are logged and rethrown unchanged, so callers always get either a key pair or
        // the original exception.
        return try {
            val keyPair = KeyPair()
            val publicKeyStr = keyPair.publicKey.toString()
            val privateKeyStr = keyPair.privateKey.toString()
            X25519KeyPair(publicKeyStr, privateKeyStr)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to generate session key pair", e)
            throw e
        }
    }

    /**
     * Encrypts a plain text string using the provided private and public keys.
     */
    fun encrypt(plainText: String, clientPrvKey: String, dAppPubKey: String): String {
        try {
            // A fresh random nonce is drawn for each call, and decrypt reads it back from the
            // first 24 bytes of the payload.
            val nonce = ByteArray(NONCE_LENGTH)
            SecureRandom().nextBytes(nonce)

            val privKeyBytes = clientPrvKey.hexToByteArray()
            val pubKeyBytes = dAppPubKey.hexToByteArray()

            val privateKey = PrivateKey(privKeyBytes)
            val publicKey = PublicKey(pubKeyBytes)

            val box = Box(publicKey, privateKey)
            val encrypted = box.encrypt(nonce, plainText.toByteArray(StandardCharsets.UTF_8))

            // Layout is nonce then Box output, so the combined length is 24 plus the Box output
            // length.
            val combined = ByteArray(nonce.size + encrypted.size)
            System.arraycopy(nonce, 0, combined, 0, nonce.size)
            System.arraycopy(encrypted, 0, combined, nonce.size, encrypted.size)

            // Each byte becomes two lowercase hex chars, and the hex text is then Base64-encoded,
            // so a 40-byte combined array gives 80 hex chars and 108 Base64 chars.
            val hexString = combined.toHexString()
            return Base64.encodeToString(hexString.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "Encryption failed", e)
            throw RuntimeException("Encryption failed: ${e.message}", e)
        }
    }

    /**
     * Decrypts a Base64 encoded string using the provided private and public keys.
     */
    fun decrypt(cipherText: String, clientPrvKey: String, dAppPubKey: String): String {
        try {
            // The reverse of encrypt: Base64 of the hex text of nonce and box output.
            val encryptedData = String(Base64.decode(cipherText, Base64.NO_WRAP), StandardCharsets.UTF_8).hexToByteArray()
            // Inputs that decode to fewer than 24 bytes make copyOfRange throw, and that exception
            // is logged and rethrown.
            val nonce = encryptedData.copyOfRange(0, NONCE_LENGTH)
            val cipherTextBytes = encryptedData.copyOfRange(NONCE_LENGTH, encryptedData.size)

            val privKey = PrivateKey(clientPrvKey.hexToByteArray())
            val pubKey = PublicKey(dAppPubKey.hexToByteArray())
            val box = Box(pubKey, privKey)

            val decrypted = box.decrypt(nonce, cipherTextBytes)
            return String(decrypted, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            Log.e(TAG, "Decryption failed", e)
            throw e
        }
    }

    private fun ByteArray.toHexString() = joinToString("") { "%02x".format(it) }

    /**
     * Reads the string two hex digits at a time: "0aff" becomes bytes 0x0a and 0xff. An odd length
     * makes the last this[i + 1] read out of range and throw.
     */
    private fun String.hexToByteArray(): ByteArray {
        val len = this.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(this[i], 16) shl 4) + Character.digit(this[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    fun generateWebSocketJwtKeyPair(): Ed25519KeyPair? {
        return try {
            val generator = Ed25519KeyPairGenerator()

            // Initialize the generator with parameters (using a secure RNG)
            generator.init(Ed25519KeyGenerationParameters(SecureRandom()))

            // Generate the key pair
            val keyPair = generator.generateKeyPair()

            val pubParams = keyPair.public as Ed25519PublicKeyParameters
            val publicBytes: ByteArray = pubParams.encoded
            // Encoded Ed25519 keys are 32 raw bytes, so each string is 32 chars. Reading them back
            // to the same bytes needs ISO-8859-1 again.
            val publicString = String(publicBytes, charset)

            val privParams = keyPair.private as Ed25519PrivateKeyParameters
            val privateBytes: ByteArray = privParams.encoded
            val privateString = String(privateBytes, charset)

            Ed25519KeyPair(publicKey = publicString, privateKey = privateString)
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Failed to generate webSocketKeyPair - ${e.message}",
                e
            )
            // Unlike generateSessionKeyPair, a failure here is swallowed and reported as null.
            null
        }
    }

    fun calculateMD5Hash(input: String): String? {
        return try {
            val md = MessageDigest.getInstance("MD5")
            val messageDigest = md.digest(input.toByteArray())
            // Signum 1 keeps the digest value non-negative, so toString(16) has no minus sign but
            // drops leading zero nibbles.
            val number = BigInteger(1, messageDigest)

            var hashText = number.toString(16)

            // Pads back to the 32 hex chars of a 16-byte digest: a digest starting with byte 0x0a
            // prints 31 chars, and one "0" is added.
            while (hashText.length < 32) {
                hashText = "0$hashText"
            }

            hashText
        } catch (e: Exception) {
            Log.e(TAG, "calculateMD5Hash", e)
            null
        }
    }
}
