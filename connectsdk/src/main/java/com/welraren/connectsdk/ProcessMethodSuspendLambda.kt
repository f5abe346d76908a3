/*
 * Runs a method through its chain's handler and turns any thrown exception, including a failed
 * handler lookup, into a failed Result.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.chains.ChainManager
import com.welraren.connectsdk.chains.Method

suspend fun ProcessMethodSuspendLambda(chainManager: ChainManager, chainId: String, method: Method): Result<Any> {
    return runCatching { chainManager.getChainHandler(chainId).processMethod(method, chainId) }
}
