/*
 * Exposes three native functions that return strings, loading their native library the first time
 * the object is used.
 */
package com.welraren.connectsdk.android.value

import androidx.annotation.Keep

@Keep
object CommonData {
    init {
        // Runs before any external call, since the native methods cannot be bound until the
        // library is loaded.
        System.loadLibrary("common_data")
    }
    @Keep
    external fun k(): String

    @Keep
    external fun i(): String
    @Keep
    external fun f(): String
}
