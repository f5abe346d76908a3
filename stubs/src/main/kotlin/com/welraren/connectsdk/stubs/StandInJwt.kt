/*
 * Part of the stand-ins (see README): the EdDSA JWT with which a client logs in to the relay
 * stand-in; the issuer is the Base64url of the Ed25519 public key that verifies it.
 */
package com.welraren.connectsdk.stubs

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

internal object StandInJwt {
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    fun sign(key: Ed25519PrivateKeyParameters): String {
        val now = System.currentTimeMillis() / 1000
        val issuer = issuer(key)
        val header = encoder.encodeToString("""{"alg":"EdDSA","typ":"JWT"}""".toByteArray())
        val payload = encoder.encodeToString("""{"iss":"$issuer","iat":$now,"exp":${now + 3600}}""".toByteArray())
        val signer = Ed25519Signer().apply { init(true, key) }
        val input = "$header.$payload".toByteArray()
        signer.update(input, 0, input.size)
        return "$header.$payload.${encoder.encodeToString(signer.generateSignature())}"
    }

    fun issuer(key: Ed25519PrivateKeyParameters): String = encoder.encodeToString(key.generatePublicKey().encoded)

    /** The issuer of a JWT whose signature and expiry hold, else null. */
    fun verifiedIssuer(token: String): String? = runCatching {
        val (header, payload, signature) = token.split(".").also { require(it.size == 3) }
        val claims = Json.parseToJsonElement(String(decoder.decode(payload))).jsonObject
        val issuer = claims.getValue("iss").jsonPrimitive.content
        val verifier = Ed25519Signer().apply { init(false, Ed25519PublicKeyParameters(decoder.decode(issuer), 0)) }
        val input = "$header.$payload".toByteArray()
        verifier.update(input, 0, input.size)
        val fresh = claims.getValue("exp").jsonPrimitive.long > System.currentTimeMillis() / 1000
        issuer.takeIf { fresh && verifier.verifySignature(decoder.decode(signature)) }
    }.getOrNull()
}
