/*
 * Creates and holds the SDK's internal components by hand, from a context, config, dApp info and
 * secure storage. Each component is built lazily on first access and then reused. The crypto box
 * and session manager are passed into the network utilities, so they share the same instances. The
 * private HTTP client is used only by the chain manager. One json instance serves the
 * split-message cache, the network utilities and the chain manager.
 */
package com.welraren.connectsdk.di

import android.content.Context
import com.welraren.connectsdk.ConnectSDKConfig
import com.welraren.connectsdk.cache.SplitMessageCacheManager
import com.welraren.connectsdk.chains.ChainManager
import com.welraren.connectsdk.connection.OKXConnectNetworkUtils
import com.welraren.connectsdk.crypt.CryptoBox
import com.welraren.connectsdk.crypt.CryptoProvider
import com.welraren.connectsdk.crypt.JwtGenerator
import com.welraren.connectsdk.crypt.SecureStorage
import com.welraren.connectsdk.models.DAppInfo
import com.welraren.connectsdk.session.SessionManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.ClassDiscriminatorMode
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * SDK 内部依赖管理容器
 * 用于手动管理 SDK 内部依赖
 *
 * 注意：这是一个内部实现类，不对外暴露
 */
internal class SDKDependencies(
    val context: Context,
    val config: ConnectSDKConfig,
    val dappInfo: DAppInfo,
    val secureStorage: SecureStorage,
    val isInitialized: Boolean,
) {
    companion object {
        /**
         * Applied separately to the connect, read and write timeouts.
         */
        private const val DEFAULT_TIMEOUT_IN_MILLIS = 10000L // 10s
    }

    // 网络层（OkHttpClient 是内部数据源）
    private val networkClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(DEFAULT_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)
        .readTimeout(DEFAULT_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)
        .writeTimeout(DEFAULT_TIMEOUT_IN_MILLIS, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // 核心组件
    val cryptoBox: CryptoBox by lazy { CryptoBox() }
    /**
     * The network utilities receive this same instance, so session state is shared between them.
     */
    val sessionManager: SessionManager by lazy { SessionManager(secureStorage) }

    val networkUtils: OKXConnectNetworkUtils by lazy {
        val cryptoProvider = CryptoProvider(secureStorage)
        val jwtGenerator = JwtGenerator()
        // Using json before its declaration works because both properties are lazy: json is built
        // on first access, not in declaration order.
        val splitMessageCacheManager = SplitMessageCacheManager(context, json)
        // The SupervisorJob scope means one failing child coroutine does not cancel its siblings.
        OKXConnectNetworkUtils(
            secureStorage = secureStorage,
            cryptoBox = cryptoBox,
            jwtGenerator = jwtGenerator,
            sessionManager = sessionManager,
            cryptoProvider = cryptoProvider,
            splitMessageCacheManager = splitMessageCacheManager,
            ioDispatcher = Dispatchers.IO,
            json = json,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        )
    }

    val json: Json by lazy {
        Json {
            // No type discriminator field is written when encoding.
            classDiscriminatorMode = ClassDiscriminatorMode.NONE
            encodeDefaults = true
            // Unknown fields in incoming JSON are skipped instead of failing decoding.
            ignoreUnknownKeys = true
            // Null properties are left out when encoding, and missing nullable fields decode as
            // null.
            explicitNulls = false
        }
    }

    // 链管理器
    val chainManager: ChainManager by lazy {
        // Chain requests go through the 10-second-timeout client, which retries on connection
        // failure.
        ChainManager(
            networkClient = networkClient,
            json = json,
            ioDispatcher = Dispatchers.IO
        )
    }
}
