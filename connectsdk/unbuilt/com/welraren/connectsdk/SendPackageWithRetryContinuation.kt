/*
 * Continuation for the network utils' suspending sendPackageWithRetry. Each resume saves the
 * incoming result, sets the sign bit of label, and calls sendPackageWithRetry again with a null
 * entry, zero and itself. Its other public mutable fields are named for the network utils, split
 * entry, retry count, chunk index, ttl and expire time; this class never touches them itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.welraren.connectsdk

import com.welraren.connectsdk.connection.OKXConnectNetworkUtils
import com.welraren.connectsdk.connection.SplitMessageCache
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SendPackageWithRetryContinuation(
    private val owner: OKXConnectNetworkUtils,
    completion: Continuation<Any?>
) : ContinuationImpl(completion) {
    var networkUtils: OKXConnectNetworkUtils? = null
    var splitEntity: SplitMessageCache? = null
    var retryCount: Int = 0
    var chunkIndex: Int = 0
    var ttl: Int = 0
    var expireTime: Int = 0
    var result: Any? = null
    var label: Int = 0

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        label = label or Int.MIN_VALUE
        // Arguments are restored from this continuation when the state machine resumes
        return owner.sendPackageWithRetry(
            null, 0, this
        )
    }
}
