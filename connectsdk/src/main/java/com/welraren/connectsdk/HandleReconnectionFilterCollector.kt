/*
 * Forwards each subscribe state to the downstream collector only when its topic matches the given
 * topic.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.connection.SubscribeState

import kotlinx.coroutines.flow.FlowCollector

class HandleReconnectionFilterCollector(
    private val downstream: FlowCollector<SubscribeState>,
    private val topic: String
): FlowCollector<SubscribeState> {
    override suspend fun emit(value: SubscribeState) {
        // States for other topics are dropped without reaching downstream.
        if (value.topic == topic) {
            downstream.emit(value)
        }
    }
}
