/*
 * Limits an upstream subscribe-state flow to one topic: collect wraps the caller's collector in a
 * RequestFilterCollector and collects upstream through it.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.connection.SubscribeState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RequestFilterFlow(
    private val upstream: Flow<SubscribeState>,
    private val topic: String
): Flow<SubscribeState> {
    override suspend fun collect(collector: FlowCollector<SubscribeState>) {
        upstream.collect(RequestFilterCollector(collector, topic))
    }
}
