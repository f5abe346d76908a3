/*
 * Limits an upstream flow of subscribe states to one topic by collecting it through a
 * HandleReconnectionFilterCollector wrapped around the caller's collector.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.connection.SubscribeState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HandleReconnectionFilterFlow(
    private val upstream: Flow<SubscribeState>,
    private val topic: String
): Flow<SubscribeState> {
    override suspend fun collect(collector: FlowCollector<SubscribeState>) {
        upstream.collect(HandleReconnectionFilterCollector(collector, topic))
    }
}
