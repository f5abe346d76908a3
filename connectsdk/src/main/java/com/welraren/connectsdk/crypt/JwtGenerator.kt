package com.welraren.connectsdk.crypt

import android.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Makes the JWT with which the client logs in to the relay: EdDSA-signed, its issuer the
 * Base64url of the Ed25519 public key that verifies it.
 */
internal class JwtGenerator {

    fun generate(keyPair: Ed25519KeyPair, nowMillis: Long = System.currentTimeMillis()): String {
        val header = buildJsonObject {
            put("alg", "EdDSA")
            put("typ", "JWT")
        }
        val issuedAt = nowMillis / 1000
        val payload = buildJsonObject {
            put("iss", base64Url(keyPair.publicKey.toByteArray(CryptoBox.charset)))
            put("iat", issuedAt)
            put("exp", issuedAt + LIFETIME_IN_SECONDS)
        }
        val signingInput = base64Url(header.toString().toByteArray()) + "." +
            base64Url(payload.toString().toByteArray())
        val signer = Ed25519Signer().apply {
            init(true, Ed25519PrivateKeyParameters(keyPair.privateKey.toByteArray(CryptoBox.charset), 0))
            val input = signingInput.toByteArray()
            update(input, 0, input.size)
        }
        return signingInput + "." + base64Url(signer.generateSignature())
    }

    private fun base64Url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    private companion object {
        const val LIFETIME_IN_SECONDS = 24 * 60 * 60L
    }
}
