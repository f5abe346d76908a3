package com.welraren.connectsdk.android

import android.util.Base64
import com.welraren.connectsdk.android.value.CommonData
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json

/**
 * Store for verifying whether the current app is licensed to use the Connect SDK.
 *
 * The allowed app footprints are decrypted from the embedded data with AES-GCM on first use.
 * An empty set is used when the data is missing or cannot be decrypted.
 *
 * Footprint format: "packageName:signatureSHA256Hex"
 */
class ConnectLicensedAppStore {

    /**
     * Evaluated once per instance. Any failure, including ciphertext rejected by the GCM tag, is
     * cached as an empty set, so no footprint is then licensed.
     */
    private val footprintsLazy: Lazy<Set<String>> = lazy {
        try {

            val k = CommonData.k()
            val i = CommonData.i()
            val f = CommonData.f()
            if (k.isEmpty() || i.isEmpty() || f.isEmpty()) {
                emptySet()
            }
            else {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // The UTF-8 key must be 16, 24 or 32 bytes long, or init throws and the empty set
                // is used.
                val keySpec = SecretKeySpec(k.toByteArray(Charsets.UTF_8), "AES")
                val gcmSpec = GCMParameterSpec(128, i.toByteArray(Charsets.UTF_8))
                cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
                val decrypted = cipher.doFinal(Base64.decode(f, Base64.DEFAULT))
                Json.decodeFromString<Set<String>>(String(decrypted, Charsets.UTF_8))
            }
        } catch (e: Exception) {
            emptySet()
        }
    }

    /**
     * Checks whether the provided application footprint is allowed.
     *
     * @param footprint The app footprint in the form "packageName:signatureSHA256Hex".
     * @return true if the footprint is in the allowed/authorized list, false otherwise.
     */
    fun isAppLicensed(footprint: String): Boolean {
        // Exact string match, so the footprint must use the same lowercase hex and ':' separator
        // as buildAppFingerprint.
        return footprintsLazy.value.contains(footprint)
    }

    companion object {
        @Volatile
        private var instance: ConnectLicensedAppStore? = null

        fun getInstance(): ConnectLicensedAppStore {
            // Double-checked locking. The @Volatile field makes the published instance visible to
            // other threads once it is fully built.
            return instance ?: synchronized(this) {
                instance ?: ConnectLicensedAppStore().also { instance = it }
            }
        }
    }
}
