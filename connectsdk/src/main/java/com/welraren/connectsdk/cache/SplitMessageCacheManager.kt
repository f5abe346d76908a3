package com.welraren.connectsdk.cache

import android.content.Context
import com.welraren.connectsdk.connection.CachedSplitData
import com.welraren.connectsdk.connection.Data
import com.welraren.connectsdk.connection.SplitMessage
import kotlinx.serialization.json.Json

/**
 * Keeps the packages of split messages that have arrived until every package of a group is
 * there, then joins them into one message.
 */
@Suppress("UNUSED_PARAMETER")
internal class SplitMessageCacheManager(context: Context, private val json: Json) {

    private val groups = mutableMapOf<String, MutableMap<Int, CachedSplitData>>()

    /**
     * Returns [data] itself when it is not a package, null while its group is incomplete, and
     * the joined message once the last package has arrived.
     */
    @Synchronized
    fun receive(data: Data): Data? {
        val message = decodePackage(data.message) ?: return data
        val group = groups.getOrPut(message.packageGroupId) { mutableMapOf() }
        group[message.index] = CachedSplitData(data.messageId, data.topic, message, data.publishedAt)
        if (group.size < message.totalCount) return null
        groups.remove(message.packageGroupId)
        val packages = group.values.sortedBy { it.message.index }
        return Data(
            messageId = message.packageGroupId,
            topic = data.topic,
            message = packages.joinToString("") { it.message.content },
            publishedAt = packages.maxOf { it.publishedAt },
        )
    }

    private fun decodePackage(message: String): SplitMessage? {
        if (!message.contains(PACKAGE_MARKER)) return null
        return runCatching { json.decodeFromString(SplitMessage.serializer(), message) }.getOrNull()
    }

    private companion object {
        const val PACKAGE_MARKER = "\"packageGroupId\""
    }
}
