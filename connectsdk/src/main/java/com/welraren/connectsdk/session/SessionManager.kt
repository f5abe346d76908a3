/*
 * Keeps at most one SessionInfo, stored as a serialized string in secure storage and read back
 * when the manager is built. Every assignment to curSessionInfo writes the new value to storage or
 * removes it. checkSessionExpired stamps a missing last-active time and measures the elapsed time
 * against a limit given in days.
 */
package com.welraren.connectsdk.session

import com.welraren.connectsdk.crypt.SecureStorage
import com.welraren.connectsdk.utils.KtSerializerHelper
import kotlin.time.Duration.Companion.days

class SessionManager(private val secureStorage: SecureStorage) {

    private companion object {
        @Deprecated("")
        private const val KEY_OKXC_SESSION_LIST = "KEY_OKXC_SESSION_LIST"
    }

    // Restored from secure storage; falls back to null if missing or unreadable
    var curSessionInfo: SessionInfo? = try {
        val sessionInfoString = secureStorage.getString(KEY_OKXC_SESSION_LIST, "") ?: ""
        KtSerializerHelper.decodeFromString(SessionInfo.serializer(), sessionInfoString)
    } catch (e: Exception) {
        null
    }
        set(value) {
            field = value
            // Removing the key on null means the next manager built over the same storage also
            // starts with no session.
            if (value != null) {
                secureStorage.putString(KEY_OKXC_SESSION_LIST, KtSerializerHelper.encodeToString(SessionInfo.serializer(), value))
            } else {
                secureStorage.remove(KEY_OKXC_SESSION_LIST)
            }
        }

    var curConnectingTopic: String? = null

    fun checkSessionExpired(expiryDurationInDays: Int): Boolean {
        // With no session there is nothing to expire, so the result is false.
        val sessionInfo = curSessionInfo ?: return false
        val currentTimestampMs = System.currentTimeMillis()

        // The setter persists the stamped copy.
        if (sessionInfo.lastActiveTimestamp == null) {
            curSessionInfo = sessionInfo.copy(lastActiveTimestamp = currentTimestampMs)
        }

        // The local sessionInfo still holds the copy taken before the stamp. A first check
        // therefore counts elapsed time as zero.
        val lastActiveTimestamp = sessionInfo.lastActiveTimestamp ?: currentTimestampMs
        // For example, 30 days gives 2,592,000,000 ms.
        val durationMs = expiryDurationInDays.days.inWholeMilliseconds
        // The comparison is >=, so reaching the limit exactly counts as expired.
        return (currentTimestampMs - lastActiveTimestamp) >= durationMs
    }
}
