/*
 * Parses a text stream of Server-Sent Events into ServerSentEvent objects. readField turns one
 * line into a typed field by its prefix, and readEvent calls it repeatedly, gathering fields into
 * one event until a blank line or the end of the stream. Both read from one shared reader, so each
 * call resumes where the previous one stopped.
 */
package com.genexus.android.core.externalobjects.helpers.httpclient

import com.genexus.android.core.base.services.Services
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Optional

class ServerSentEventProcessor(inputStream: InputStream) {

    private val reader = BufferedReader(InputStreamReader(inputStream))

    enum class FieldName {
        EVENT,
        DATA,
        ID,
        RETRY,
        COMMENT,
        UNKNOWN
    }

    data class Field(val fieldName: FieldName, val fieldValue: String)

    fun readField(): Optional<Field> {
        val line = reader.readLine() ?: return Optional.empty()
        return when {
            // A prefix only matches with a space after the colon, so "data:x" falls through to
            // UNKNOWN.
            line.startsWith("data: ") -> {
                Optional.of(Field(FieldName.DATA, line.substring(6).trim()))
            }
            line.startsWith("event: ") -> {
                Optional.of(Field(FieldName.EVENT, line.substring(7).trim()))
            }
            line.startsWith("retry: ") -> {
                Optional.of(Field(FieldName.RETRY, line.substring(7).trim()))
            }
            line.startsWith("id: ") -> {
                Optional.of(Field(FieldName.ID, line.substring(4).trim()))
            }
            // The comment text is what follows the colon, trimmed, so ": ping" gives "ping".
            line.startsWith(": ") -> {
                Optional.of(Field(FieldName.COMMENT, line.substring(1).trim()))
            }
            else -> {
                // A blank line lands here with an empty value, which readEvent treats as the end
                // of an event.
                Optional.of(Field(FieldName.UNKNOWN, line.trim()))
            }
        }
    }

    fun readEvent(): Optional<ServerSentEvent> {
        var foundAnyField = false
        val event = ServerSentEvent()
        val dataBuilder = StringBuilder()
        while (true) {
            val field = readField()
            if (!field.isPresent) break

            val f = field.get()
            // An empty line terminates the current event
            if (f.fieldName == FieldName.UNKNOWN && f.fieldValue.isEmpty()) {
                // Without data nothing is returned: the event type is dropped, while id, retry and
                // comments go on into the next event, if one comes.
                if (dataBuilder.isEmpty()) { event.event = null; foundAnyField = false; continue }
                event.data = dataBuilder.toString().trimEnd { e -> e == '\n' }
                return Optional.of(event)
            }

            foundAnyField = true
            when (f.fieldName) {
                FieldName.ID -> event.id = f.fieldValue
                FieldName.EVENT -> event.event = f.fieldValue

                FieldName.RETRY -> {
                    // A non-numeric value leaves any earlier retry value unchanged.
                    val retry = f.fieldValue.toIntOrNull()
                    if (retry != null)
                        event.retry = retry
                    else
                        Services.Log.warning("Invalid/Unparsable retry value for Server-Sent Event Retry Field: ${f.fieldValue}")
                }

                FieldName.DATA -> {
                    // Multiple data lines are joined by newlines, so "data: a" then "data: b"
                    // gives "a\nb".
                    if (dataBuilder.isNotEmpty()) dataBuilder.append('\n')
                    dataBuilder.append(f.fieldValue)
                }

                FieldName.COMMENT -> event.comments.add(f.fieldValue)

                FieldName.UNKNOWN -> {
                    Services.Log.warning("Unknown Server-Sent Event Field: ${f.fieldValue}")
                }
            }
        }
        // At the end of the stream, fields read without a closing blank line still form an event,
        // and data is set only if some was read.
        if (!foundAnyField) {
            return Optional.empty()
        } else {
            if (dataBuilder.isNotEmpty()) event.data = dataBuilder.toString().trimEnd { e -> e == '\n' }
            return Optional.of(event)
        }
    }
}
