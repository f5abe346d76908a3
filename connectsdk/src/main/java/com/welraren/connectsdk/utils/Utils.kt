package com.welraren.connectsdk.utils

internal fun String?.isNotNullOrEmptyOrBlank(): Boolean = !isNullOrBlank()

/** True when version [a] is at least version [b]. */
internal fun gte(a: Int, b: Int): Boolean = a >= b
