package com.welraren.connectsdk

/**
 * Marks API that the SDK's own modules share and that apps are not meant to call.
 */
@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class InternalOKXConnectApi
