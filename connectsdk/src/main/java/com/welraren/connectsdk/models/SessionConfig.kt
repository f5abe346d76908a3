/*
 * Serializable session settings where redirect defaults to "none", matching REDIRECT_NONE, and
 * REDIRECT_BACK is the other named value.
 */
package com.welraren.connectsdk.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Serializable
@Keep
data class SessionConfig(val redirect: String = "none") {
    companion object {
        const val REDIRECT_NONE = "none"
        const val REDIRECT_BACK = "back"
    }
}
