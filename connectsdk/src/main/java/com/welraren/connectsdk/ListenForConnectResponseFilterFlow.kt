/*
 * Limits an upstream Data flow to one topic, and each collect call starts a fresh upstream
 * collection through a ListenForConnectResponseFilterCollector.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.connection.Data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ListenForConnectResponseFilterFlow(
    private val upstream: Flow<Data>,
    private val topic: String
): Flow<Data> {
    override suspend fun collect(collector: FlowCollector<Data>) {
        upstream.collect(ListenForConnectResponseFilterCollector(collector, topic))
    }
}
