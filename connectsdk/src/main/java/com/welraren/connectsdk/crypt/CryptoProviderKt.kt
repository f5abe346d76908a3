package com.welraren.connectsdk.crypt

/**
 * These are storage keys, and renaming them orphans values already saved.
 */
internal const val KEY_OKX_CONNECT_SDK_JWT = "KEY_OKX_CONNECT_SDK_JWT"
internal const val KEY_OKX_CONNECT_SDK_JWT_KEYPAIR = "KEY_OKX_CONNECT_SDK_JWT_KEYPAIR"
