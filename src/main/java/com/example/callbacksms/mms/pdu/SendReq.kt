package com.example.callbacksms.mms.pdu

/**
 * The fields of an M-Send.req that PduComposer encodes.
 */
class SendReq {
    val to = mutableListOf<EncodedStringValue>()
    var subject: EncodedStringValue? = null
        private set
    /** Seconds since the epoch. */
    var date: Long = 0
        private set
    var priority: Int = 0
        private set
    var body: PduBody? = null
        private set

    fun addTo(value: EncodedStringValue) { to.add(value) }
    fun setSubject(value: EncodedStringValue) { subject = value }
    fun setDate(value: Long) { date = value }
    fun setPriority(value: Int) { priority = value }
    fun setBody(value: PduBody) { body = value }
}
