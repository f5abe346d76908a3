package com.welraren.connectsdk.crypt

/**
 * Key-value storage that keeps the SDK's session, JWT, key pair and relay URL safe at rest.
 */
interface SecureStorage {
    fun getString(key: String, defaultValue: String?): String?

    /** A null value removes the key. */
    fun putString(key: String, value: String?)

    fun remove(key: String)

    fun clear()
}
