/*
 * Holds one Server-Sent Event's fields, with data defaulting to an empty string and comments to a
 * new mutable list.
 */
package com.genexus.android.core.externalobjects.helpers.httpclient

data class ServerSentEvent(
    var id: String? = null,
    var event: String? = null,
    var retry: Int? = null,
    var data: String = "",
    val comments: MutableList<String> = mutableListOf()
)
