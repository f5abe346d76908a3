package com.welraren.connectsdk.crypt

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * Ed25519 key pair that signs the relay login JWT. Each key is its raw bytes as an ISO-8859-1
 * string (CryptoBox.charset).
 */
@Serializable
@Keep
data class Ed25519KeyPair(
    val publicKey: String,
    val privateKey: String,
)
