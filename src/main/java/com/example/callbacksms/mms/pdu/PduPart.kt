package com.example.callbacksms.mms.pdu

/**
 * One part of a multipart MMS body. Header values are raw bytes, as MmsSender hands them over.
 */
class PduPart {
    var contentType: ByteArray? = null
        private set
    var contentLocation: ByteArray? = null
        private set
    var name: ByteArray? = null
        private set
    var filename: ByteArray? = null
        private set
    var contentId: ByteArray? = null
        private set
    var data: ByteArray? = null
        private set

    /** IANA MIBenum of the text's charset, 0 when none is set. */
    var charset: Int = 0
        private set

    fun setContentType(value: ByteArray) { contentType = value }
    fun setContentLocation(value: ByteArray) { contentLocation = value }
    fun setName(value: ByteArray) { name = value }
    fun setFilename(value: ByteArray) { filename = value }
    fun setContentId(value: ByteArray) { contentId = value }
    fun setData(value: ByteArray) { data = value }
    fun setCharset(value: Int) { charset = value }
}
