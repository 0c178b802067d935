package com.example.callbacksms.mms.pdu

class PduBody {
    private val parts = mutableListOf<PduPart>()

    val partCount: Int
        get() = parts.size

    fun addPart(part: PduPart) {
        parts.add(part)
    }

    fun getPart(index: Int): PduPart = parts[index]
}
