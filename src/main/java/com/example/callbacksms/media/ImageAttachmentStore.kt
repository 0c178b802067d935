package com.example.callbacksms.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Keeps the one image attached to callback MMS messages, as a JPEG in the app's private storage.
 */
object ImageAttachmentStore {
    /** The image region of MmsSender's SMIL layout. */
    private const val MAX_WIDTH = 960
    private const val MAX_HEIGHT = 900
    /** Carriers commonly accept 300 KB MMS messages; the text and headers need a little room. */
    private const val MAX_JPEG_BYTES = 280 * 1024
    private const val FILE_NAME = "mms_attachment.jpg"

    /**
     * Stores the picked image, scaled to the MMS image region and compressed under MAX_JPEG_BYTES,
     * in place of the earlier one, and returns the stored file's Uri. Throws with a user-facing
     * message when the image can't be read.
     */
    fun saveForMms(context: Context, sourceUri: Uri): Uri {
        val source = context.contentResolver.openInputStream(sourceUri)?.use { it.readBytes() }
            ?: throw IllegalStateException("선택한 이미지를 열 수 없습니다.")
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(source, 0, source.size, bounds)
        // Decodes a large photo at a power-of-two fraction that still covers the image region.
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= MAX_WIDTH && bounds.outHeight / (sampleSize * 2) >= MAX_HEIGHT) sampleSize *= 2
        val decoded = BitmapFactory.decodeByteArray(source, 0, source.size, BitmapFactory.Options().apply { inSampleSize = sampleSize })
            ?: throw IllegalStateException("이미지 파일이 아니거나 손상된 이미지입니다.")
        var scale = minOf(1f, MAX_WIDTH.toFloat() / decoded.width, MAX_HEIGHT.toFloat() / decoded.height)
        var jpeg: ByteArray
        do {
            val width = (decoded.width * scale).toInt().coerceAtLeast(1)
            val height = (decoded.height * scale).toInt().coerceAtLeast(1)
            val bitmap = Bitmap.createScaledBitmap(decoded, width, height, true)
            jpeg = compress(bitmap)
            scale *= 0.75f
        } while (jpeg.size > MAX_JPEG_BYTES && width > 1 && height > 1)
        val file = File(context.filesDir, FILE_NAME)
        file.writeBytes(jpeg)
        return Uri.fromFile(file)
    }

    /** Lowers the JPEG quality until it fits, down to a floor that still reads well. */
    private fun compress(bitmap: Bitmap): ByteArray {
        var quality = 90
        while (true) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (out.size() <= MAX_JPEG_BYTES || quality <= 40) return out.toByteArray()
            quality -= 10
        }
    }

    fun readMmsBytes(context: Context, uri: Uri): ByteArray? =
        runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
}
