package com.welraren.connectsdk

import android.content.Context
import com.welraren.connectsdk.crypt.SecureStorage
import com.welraren.connectsdk.di.SDKDependencies
import com.welraren.connectsdk.models.DAppInfo

/**
 * Factory for creating OKXConnectSDK instances.
 */
object OKXConnectSDKFactory {
    /**
     * Creates an OKXConnectSDK instance with the provided dependencies.
     *
     * @param context Android application context
     * @param config SDK configuration (appSecret)
     * @param dappInfo DApp information for wallet connection
     * @param secureStorage Secure storage
     * @param isInitialized Initial initialization state
     * @return OKXConnectSDK instance
     */
    @JvmStatic
    fun create(
        context: Context,
        config: ConnectSDKConfig,
        dappInfo: DAppInfo,
        secureStorage: SecureStorage,
        isInitialized: Boolean,
    ): OKXConnectSDK {
        // Each call builds a fresh SDKDependencies from exactly these arguments. isInitialized
        // passes through unchanged, so the caller decides the starting initialization state.
        val dependencies = SDKDependencies(
            context = context,
            config = config,
            dappInfo = dappInfo,
            secureStorage = secureStorage,
            isInitialized = isInitialized,
        )
        // The concrete instance comes from OKXConnectManager, and callers see only the interface.
        return OKXConnectManager.create(dependencies)
    }
}
