/*
 * Holds the optional required and optional namespaces, connect-and-sign request methods and
 * session settings for a connect call; every field defaults to null.
 */
package com.welraren.connectsdk.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
data class ConnectParams(
    val requiredNamespaces: List<Request.RequestAccounts.Namespace>? = null,
    val optionalNamespaces: List<Request.RequestAccounts.Namespace>? = null,
    val connectRequestMethods: List<RequestConnectAndSignMethod>? = null,
    val sessionConfig: SessionConfig? = null,
)
