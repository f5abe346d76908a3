/*
 * Continuation for the chain handler's suspending onRpcRequest. On each resume it saves the
 * incoming result, sets the sign bit of label, and calls onRpcRequest again with null arguments
 * and itself as the continuation, returning whatever comes back.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.welraren.connectsdk

import com.welraren.connectsdk.chains.EvmChainHandler
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class OnRpcRequestContinuation(
    private val handler: EvmChainHandler,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // OR with Int.MIN_VALUE sets only the sign bit and keeps the lower 31 bits, e.g. label 2
        // becomes -2147483646.
        label = label or Int.MIN_VALUE
        val outcome: Any? = handler.onRpcRequest(
            null, null, null, this
        )
        // Returning COROUTINE_SUSPENDED unchanged keeps the resumer suspended too.
        if (outcome === COROUTINE_SUSPENDED) {
            return outcome
        }
        // Any other value is the finished result, which the base machinery wraps in a Result
        return outcome
    }

}
