/*
 * Builds a new network-utils instance from the shared SDK dependencies on every invoke, so it can
 * be passed wherever a no-argument factory function is expected. Secure storage, the crypto box,
 * the session manager and the JSON instance are shared from the dependencies. The crypto provider,
 * JWT generator and split-message cache are created fresh on each call.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.cache.SplitMessageCacheManager
import com.welraren.connectsdk.connection.OKXConnectNetworkUtils
import com.welraren.connectsdk.crypt.CryptoProvider
import com.welraren.connectsdk.crypt.JwtGenerator
import com.welraren.connectsdk.di.SDKDependencies
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal class NetworkUtilsFactory(private val dependencies: SDKDependencies) :
    () -> OKXConnectNetworkUtils {
    override fun invoke(): OKXConnectNetworkUtils {
        val cryptoProvider = CryptoProvider(dependencies.secureStorage)
        val jwtGenerator = JwtGenerator()
        val splitMessageCacheManager = SplitMessageCacheManager(
            context = dependencies.context,
            json = dependencies.json
        )
        // Each call also gets its own coroutine scope with a SupervisorJob, so one failed child
        // does not cancel its siblings in that scope.
        return OKXConnectNetworkUtils(
            secureStorage = dependencies.secureStorage,
            cryptoBox = dependencies.cryptoBox,
            jwtGenerator = jwtGenerator,
            sessionManager = dependencies.sessionManager,
            cryptoProvider = cryptoProvider,
            splitMessageCacheManager = splitMessageCacheManager,
            ioDispatcher = Dispatchers.IO,
            json = dependencies.json,
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        )
    }
}
