/*
 * Keeps string key-value pairs in Jetpack Security encrypted preferences whose master key is a
 * 256-bit AES-GCM key in the Android Keystore. The preferences are built lazily on first access
 * and then cached. If building fails, the keystore entry and the preferences file are wiped and
 * creation is tried once more. When that retry also fails, preferences stay null: reads return
 * null, and writes, removals and clears do nothing.
 */
package com.welraren.connectsdk.android

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.welraren.connectsdk.crypt.SecureStorage

/**
 * Secure storage implementation based on Android encrypted [SharedPreferences].
 *
 * This implementation uses Android Jetpack Security to perform encryption via SharedPreferences.
 *
 * @constructor Creates a new instance of AndroidSecureStorage.
 */
class AndroidSecureStorage(private val context: Context) : SecureStorage {

    /**
     * Lazy caches its outcome, including a null after two failures, so creation is attempted only
     * on the first access.
     */
    private val preferencesLazy = lazy {
        try {
            createPreferences()
        } catch (e: Exception) {
            Log.e("AndroidSecureStorage", "Resetting keys due to error: ${e.message}", e)
            // If the first method fails to create the preferences, reset the keys and try again
            try {
                val keyStore = SafeAndroidKeyStore.getInstance()
                // Deleting the entry lets the second attempt generate a fresh key under the same
                // alias.
                if (keyStore != null && keyStore.containsAlias("okx_connect_sdk")) {
                    keyStore.deleteEntry("okx_connect_sdk")
                }
            } catch (e: Exception) {
                Log.e("AndroidSecureStorage", "Failed to delete main key", e)
            }

            // Reset encrypted preference and try again
            try {
                // Clears the same file name that createPreferences uses, since entries encrypted
                // under the deleted key could not be read with the new one.
                context.getSharedPreferences("okx_connect_sdk_storage", Context.MODE_PRIVATE)
                    .edit()
                    .clear()
                    .apply()

                createPreferences()
            } catch (e: Exception) {
                Log.e("AndroidSecureStorage", "Failed creating encrypted prefs for the second time", e)
                // Null becomes the cached value, which turns every storage method into a no-op.
                null
            }
        }
    }

    private val preferences: SharedPreferences? by preferencesLazy

    override fun getString(key: String, defaultValue: String?): String? {
        // Returns null, not defaultValue, when the preferences could not be created.
        return preferences?.getString(key, defaultValue)
    }

    override fun putString(key: String, value: String?) {
        preferences?.edit()?.putString(key, value)?.apply()
    }

    override fun remove(key: String) {
        preferences?.edit()?.remove(key)?.apply()
    }

    override fun clear() {
        preferences?.edit()?.clear()?.apply()
    }

    @Synchronized
    private fun createPreferences(): SharedPreferences {
        val parameterSpec = KeyGenParameterSpec.Builder(
            "okx_connect_sdk",
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()

        val masterKey = MasterKey.Builder(context, "okx_connect_sdk")
            .setKeyGenParameterSpec(parameterSpec)
            .build()

        return EncryptedSharedPreferences.create(
            context,
            "okx_connect_sdk_storage",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }
}
