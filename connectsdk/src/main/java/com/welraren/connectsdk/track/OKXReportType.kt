/*
 * Lists the report kinds, each paired with its lowercase wire string.
 */
package com.welraren.connectsdk.track

enum class OKXReportType(val type: String) {
    PAGE_IN("page_in"),
    PAGE_OUT("page_out"),
    CLICK("click"),
    LOG("log")
}
