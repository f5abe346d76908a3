/*
 * Forwards each Data item to the downstream collector only when its topic equals the given topic.
 */
package com.welraren.connectsdk

import com.welraren.connectsdk.connection.Data

import kotlinx.coroutines.flow.FlowCollector

class ListenForConnectResponseFilterCollector(
    private val downstream: FlowCollector<Data>,
    private val topic: String
): FlowCollector<Data> {
    override suspend fun emit(value: Data) {
        // Items for any other topic are dropped.
        if (value.topic == topic) {
            downstream.emit(value)
        }
    }
}
