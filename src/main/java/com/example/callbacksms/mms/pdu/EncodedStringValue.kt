package com.example.callbacksms.mms.pdu

/**
 * A header value that PduComposer writes as text: an address or a subject.
 */
class EncodedStringValue(val string: String)
