package com.welraren.connectsdk.android

import java.security.KeyStore

object SafeAndroidKeyStore {
    const val KEYSTORE_PROVIDER: String = "AndroidKeyStore"

    /**
     * Returns a loaded Android Keystore instance.
     *
     * @return The Android Keystore instance.
     */
    @Synchronized
    fun getInstance(): KeyStore? {
        // load(null) must run before the Android Keystore can be queried; it reads no file.
        return KeyStore.getInstance(KEYSTORE_PROVIDER).apply {
            load(null)
        }
    }
}
