/*
 * Tests ServerSentEventProcessor on small in-memory text streams, reading them both as whole
 * events and as single fields. A handler on the logger that Services.Log writes to collects every
 * warning message, so tests can assert what was warned about. The handler is attached before each
 * test and removed after it.
 */
package com.genexus.android.core.externalobjects.helpers.httpclient

import com.genexus.android.core.base.services.Services
import com.genexus.android.core.externalobjects.helpers.httpclient.ServerSentEventProcessor.Field
import com.genexus.android.core.externalobjects.helpers.httpclient.ServerSentEventProcessor.FieldName
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

class ServerSentEventProcessorTest {

    private val warnings = mutableListOf<String>()
    /**
     * Uses the same logger name as Services.Log, so getLogger returns the logger that receives its
     * warnings.
     */
    private val logger = Logger.getLogger(Services::class.java.name)
    private val handler = object : Handler() {
        override fun publish(record: LogRecord) { warnings.add(record.message) }
        override fun flush() {}
        override fun close() {}
    }

    @BeforeTest fun attach() = logger.addHandler(handler)
    @AfterTest fun detach() = logger.removeHandler(handler)

    private fun events(text: String): List<ServerSentEvent> {
        val processor = ServerSentEventProcessor(text.byteInputStream())
        // Stops at the first empty Optional, because orElse(null) ends the sequence; take(10) caps
        // the read so a processor that never reports the end still lets the test finish.
        return generateSequence { processor.readEvent().orElse(null) }.take(10).toList()
    }

    @Test
    fun readsEventsSeparatedByBlankLines() {
        // The two data lines are joined as "a\nb", and the comment is kept as "hello", without its
        // colon.
        val text = "id: 1\nevent: greet\nretry: 3000\n: hello\ndata: a\ndata: b\n\ndata: second\n\n"
        assertEquals(listOf(ServerSentEvent("1", "greet", 3000, "a\nb", mutableListOf("hello")), ServerSentEvent(data = "second")), events(text))
        assertEquals(emptyList(), warnings)
    }

    @Test
    fun readsEachLineAsATrimmedField() {
        // A name without ": " gives UNKNOWN with the whole line, and the blank line gives UNKNOWN
        // with an empty value.
        val processor = ServerSentEventProcessor("data:  a b \nevent: e\nretry: 5\nid: 7\n: note\ndata:x\n\n".byteInputStream())
        val fields = generateSequence { processor.readField().orElse(null) }.take(10).toList()
        assertEquals(listOf(Field(FieldName.DATA, "a b"), Field(FieldName.EVENT, "e"), Field(FieldName.RETRY, "5"), Field(FieldName.ID, "7"),
            Field(FieldName.COMMENT, "note"), Field(FieldName.UNKNOWN, "data:x"), Field(FieldName.UNKNOWN, "")), fields)
    }

    @Test
    fun endOfStreamReturnsUnterminatedEventOrEmpty() {
        assertEquals(emptyList(), events(""))
        // An event at the end of input with no closing blank line is still returned.
        assertEquals(listOf(ServerSentEvent("1", data = "x")), events("id: 1\ndata: x"))
    }

    @Test
    fun warnsAndGoesOnForBadRetryAndUnknownField() {
        // The unparsable retry keeps the earlier 10, and the foo line is skipped, each with one
        // warning.
        assertEquals(listOf(ServerSentEvent(retry = 10, data = "x")), events("retry: 10\nretry: soon\nfoo: bar\ndata: x\n\n"))
        assertEquals(listOf("Invalid/Unparsable retry value for Server-Sent Event Retry Field: soon", "Unknown Server-Sent Event Field: foo: bar"), warnings)
    }

    @Test
    fun leadingBlankLineAndEmptyDataAreDropped() {
        // Data stays "x" rather than "\nx".
        assertEquals(listOf(ServerSentEvent(data = "x")), events("\ndata: \ndata: x\n\n"))
    }
}
