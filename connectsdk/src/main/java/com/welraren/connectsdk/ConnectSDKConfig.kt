package com.welraren.connectsdk

/**
 * @param appSecret The associated APP secret.
 */
data class ConnectSDKConfig(
    val appSecret: String,
)
