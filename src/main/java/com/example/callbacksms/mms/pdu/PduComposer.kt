package com.example.callbacksms.mms.pdu

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream

/**
 * Encodes a SendReq as an M-Send.req PDU (OMA MMS encapsulation, WAP binary header encoding).
 */
class PduComposer(context: Context, private val request: SendReq) {
    private val out = ByteArrayOutputStream()

    /** The encoded PDU, or null when the request can't be encoded. */
    fun make(): ByteArray? = try {
        val body = request.body ?: throw IllegalArgumentException("MMS body is missing")
        if (request.to.isEmpty()) throw IllegalArgumentException("MMS recipient is missing")
        out.reset()
        writeHeaders(body)
        writeBody(body)
        out.toByteArray()
    } catch (error: Exception) {
        Log.w(TAG, "PDU compose failed: ${error.message}", error)
        null
    }

    private fun writeHeaders(body: PduBody) {
        // Message type, transaction id and version come first, in this order.
        out.write(MESSAGE_TYPE); out.write(MESSAGE_TYPE_SEND_REQ)
        out.write(TRANSACTION_ID); writeText(out, "T${java.lang.Long.toHexString(System.currentTimeMillis())}".toByteArray())
        out.write(MMS_VERSION); out.write(0x80 or MMS_VERSION_1_2)
        out.write(DATE); writeLong(out, request.date)
        // From: value length 1, insert-address token (the MMSC fills in the sender).
        out.write(FROM); out.write(1); out.write(INSERT_ADDRESS_TOKEN)
        request.to.forEach { to ->
            out.write(TO); writeText(out, "${to.string}/TYPE=PLMN".toByteArray(Charsets.US_ASCII))
        }
        request.subject?.let { subject ->
            out.write(SUBJECT)
            writeWithLength(out) { writeShortInteger(it, CHARSET_UTF_8); writeText(it, subject.string.toByteArray(Charsets.UTF_8)) }
        }
        if (request.priority != 0) { out.write(PRIORITY); out.write(request.priority) }
        // Content-Type is the last header; start names the SMIL part, the first one.
        out.write(CONTENT_TYPE)
        writeWithLength(out) { type ->
            writeText(type, MULTIPART_RELATED)
            if (body.partCount > 0) {
                type.write(PARAM_START); writeText(type, contentId(body.getPart(0)))
                type.write(PARAM_TYPE); writeText(type, body.getPart(0).contentType ?: SMIL_TYPE)
            }
        }
    }

    private fun writeBody(body: PduBody) {
        writeUintvar(out, body.partCount.toLong())
        for (index in 0 until body.partCount) {
            val part = body.getPart(index)
            val data = part.data ?: throw IllegalArgumentException("MMS part $index has no data")
            val headers = ByteArrayOutputStream()
            writeWithLength(headers) { type ->
                writeText(type, part.contentType ?: throw IllegalArgumentException("MMS part $index has no content type"))
                if (part.charset != 0) { type.write(PARAM_CHARSET); writeInteger(type, part.charset.toLong()) }
                (part.name ?: part.filename)?.let { type.write(PARAM_NAME); writeText(type, it) }
            }
            part.contentLocation?.let { headers.write(CONTENT_LOCATION); writeText(headers, it) }
            part.contentId?.let { headers.write(CONTENT_ID); headers.write(QUOTE); writeText(headers, contentId(part)) }
            writeUintvar(out, headers.size().toLong())
            writeUintvar(out, data.size.toLong())
            headers.writeTo(out)
            out.write(data)
        }
    }

    /** The part's Content-ID in angle brackets, as the start parameter names it. */
    private fun contentId(part: PduPart): ByteArray {
        val id = String(part.contentId ?: return "<smil>".toByteArray(), Charsets.US_ASCII)
        return (if (id.startsWith("<")) id else "<$id>").toByteArray(Charsets.US_ASCII)
    }

    private fun writeText(stream: ByteArrayOutputStream, text: ByteArray) {
        // A text that starts with an 8-bit octet gets the quote octet 127 first.
        if (text.isNotEmpty() && text[0].toInt() and 0x80 != 0) stream.write(127)
        stream.write(text)
        stream.write(0)
    }

    private fun writeShortInteger(stream: ByteArrayOutputStream, value: Int) {
        stream.write(0x80 or value)
    }

    /** A short integer when it fits in 7 bits, else a long integer. */
    private fun writeInteger(stream: ByteArrayOutputStream, value: Long) {
        if (value < 0x80) writeShortInteger(stream, value.toInt()) else writeLong(stream, value)
    }

    private fun writeLong(stream: ByteArrayOutputStream, value: Long) {
        var bytes = 0
        var rest = value
        do { bytes++; rest = rest ushr 8 } while (rest != 0L)
        stream.write(bytes)
        for (shift in bytes - 1 downTo 0) stream.write((value ushr (shift * 8)).toInt() and 0xFF)
    }

    private fun writeUintvar(stream: ByteArrayOutputStream, value: Long) {
        var groups = 1
        while (groups < 5 && value ushr (7 * groups) != 0L) groups++
        for (group in groups - 1 downTo 0) {
            val bits = (value ushr (7 * group)).toInt() and 0x7F
            stream.write(if (group > 0) bits or 0x80 else bits)
        }
    }

    /** Writes a value-length, then what block writes. */
    private fun writeWithLength(stream: ByteArrayOutputStream, block: (ByteArrayOutputStream) -> Unit) {
        val value = ByteArrayOutputStream().also(block)
        if (value.size() < 31) stream.write(value.size()) else { stream.write(31); writeUintvar(stream, value.size().toLong()) }
        value.writeTo(stream)
    }

    companion object {
        private const val TAG = "PduComposer"
        private const val CONTENT_TYPE = 0x84
        private const val DATE = 0x85
        private const val FROM = 0x89
        private const val MESSAGE_TYPE = 0x8C
        private const val MMS_VERSION = 0x8D
        private const val PRIORITY = 0x8F
        private const val SUBJECT = 0x96
        private const val TO = 0x97
        private const val TRANSACTION_ID = 0x98
        private const val CONTENT_LOCATION = 0x8E
        private const val CONTENT_ID = 0xC0
        private const val MESSAGE_TYPE_SEND_REQ = 0x80
        private const val MMS_VERSION_1_2 = 0x12
        private const val INSERT_ADDRESS_TOKEN = 0x81
        private const val CHARSET_UTF_8 = 106
        private const val PARAM_CHARSET = 0x81
        private const val PARAM_NAME = 0x85
        private const val PARAM_TYPE = 0x89
        private const val PARAM_START = 0x8A
        private const val QUOTE = 0x22
        private val MULTIPART_RELATED = "application/vnd.wap.multipart.related".toByteArray(Charsets.US_ASCII)
        private val SMIL_TYPE = "application/smil".toByteArray(Charsets.US_ASCII)
    }
}
