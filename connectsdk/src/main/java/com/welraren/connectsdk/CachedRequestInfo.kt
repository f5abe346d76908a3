/*
 * Bundles a chain id, a callback taking a Method.Response result, and a Unit-valued deferred.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.chains.Method
import kotlinx.coroutines.CompletableDeferred

data class CachedRequestInfo(
    val chainId: String,
    val callback: (Result<Method.Response>) -> Unit,
    val responseDeferred: CompletableDeferred<Unit>
)
