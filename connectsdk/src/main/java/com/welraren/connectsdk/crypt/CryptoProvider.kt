/*
 * Keeps the WebSocket JWT and its Ed25519 key pair in memory, backed by SecureStorage. Both values
 * are read once at construction, and each update writes through to storage. The setters are
 * private, so only the two update methods change them.
 */
package com.welraren.connectsdk.crypt

import com.welraren.connectsdk.utils.KtSerializerHelper

internal const val KEY_OKX_CONNECT_SDK_JWT = "KEY_OKX_CONNECT_SDK_JWT"
internal const val KEY_OKX_CONNECT_SDK_JWT_KEYPAIR = "KEY_OKX_CONNECT_SDK_JWT_KEYPAIR"

internal class CryptoProvider(private val secureStorage: SecureStorage) {

    /**
     * Null when nothing is stored under the JWT key.
     */
    var webSocketJwt: String? = secureStorage.getString(KEY_OKX_CONNECT_SDK_JWT, null)
        private set(value) {
            field = value
            secureStorage.putString(KEY_OKX_CONNECT_SDK_JWT, value)
        }

    /**
     * Stored as serialized Ed25519KeyPair text. Any decode failure leaves the property null
     * instead of failing construction.
     */
    var webSocketJwtKeypair: Ed25519KeyPair? = try {
        KtSerializerHelper.decodeFromString(
            Ed25519KeyPair.serializer(),
            secureStorage.getString(KEY_OKX_CONNECT_SDK_JWT_KEYPAIR, "") ?: ""
        )
    } catch (e: Exception) {
        null
    }
        private set(value) {
            field = value
            // A null pair reaches storage as null rather than as serialized text.
            val encoded = value?.let {
                KtSerializerHelper.encodeToString(Ed25519KeyPair.serializer(), it)
            }
            secureStorage.putString(KEY_OKX_CONNECT_SDK_JWT_KEYPAIR, encoded)
        }

    fun updateWebSocketJwtKeyPair(keyPair: Ed25519KeyPair?) {
        webSocketJwtKeypair = keyPair
    }

    fun updateWebSocketJwt(newJwt: String) {
        webSocketJwt = newJwt
    }
}
