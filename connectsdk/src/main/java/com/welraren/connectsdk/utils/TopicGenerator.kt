package com.welraren.connectsdk.utils

import java.util.UUID

internal object TopicGenerator {
    /** A fresh random relay topic: 32 lowercase hex characters. */
    fun generateTopic(): String = UUID.randomUUID().toString().replace("-", "")
}
