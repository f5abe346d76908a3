/*
 * Forwards a subscribe state to the downstream collector only when its topic equals the given
 * topic.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.connection.SubscribeState

import kotlinx.coroutines.flow.FlowCollector

class RequestFilterCollector(
    private val downstream: FlowCollector<SubscribeState>,
    private val topic: String
): FlowCollector<SubscribeState> {
    override suspend fun emit(value: SubscribeState) {
        // Any other topic is skipped, so downstream never sees it.
        if (value.topic == topic) {
            downstream.emit(value)
        }
    }
}
