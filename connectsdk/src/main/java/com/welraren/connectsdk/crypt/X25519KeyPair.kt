package com.welraren.connectsdk.crypt

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

/**
 * X25519 密钥对
 * 包含公钥和私钥
 */
@Serializable
@Keep
public data class X25519KeyPair(
    val pubKey: String,
    val prvKey: String
)
