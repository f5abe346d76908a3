/*
 * Defines the request payloads as a sealed, serializable type: every variant carries a name, an
 * account request adds optional namespace lists and connect methods, and other requests keep only
 * the name.
 */
package com.welraren.connectsdk.models

import androidx.annotation.Keep
import kotlinx.serialization.Serializable

@Keep
@Serializable
sealed interface Request {

    /**
     * Every variant overrides this, and it is the only field Unknown keeps.
     */
    val name: String

    /**
     * 账户请求
     * 
     * @property requiredNamespaces 必需的命名空间列表
     * @property optionalNamespaces 可选的命名空间列表
     * @property connectRequestMethods 连接请求方法列表，由 ConnectRequestMethodsSerializer 负责序列化
     */
    @Keep
    @Serializable
    data class RequestAccounts(
        override val name: String,
        val requiredNamespaces: List<Namespace>? = null,
        val optionalNamespaces: List<Namespace>? = null,
        @Serializable(with = ConnectRequestMethodsSerializer::class)
        val connectRequestMethods: List<RequestConnectAndSignMethod>? = null,
    ) : Request {
        /**
         * Decoding a namespace requires namespace and chains, while missing methods or rpcMap
         * default to null.
         */
        @Keep
        @Serializable
        data class Namespace(
            val namespace: String,
            val chains: List<String>,
            val methods: List<String>? = null,
            val rpcMap: Map<String, String>? = null,
        )
    }

    /**
     * 未识别的请求，只保留 name 字段
     */
    @Keep
    @Serializable
    data class Unknown(override val name: String) : Request

}
