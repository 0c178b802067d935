package com.example.callbacksms

import android.net.Uri
import com.example.callbacksms.media.ImageAttachmentStore

private fun MainActivity.saveImageForMms(sourceUri: Uri): Uri {
    return try {
        ImageAttachmentStore.saveForMms(this, sourceUri)
    } catch (throwable: Throwable) {
        // Every Throwable, even an Error, is rethrown as IllegalArgumentException keeping its
        // message.
        throw IllegalArgumentException(throwable.localizedMessage ?: "이미지를 처리할 수 없습니다.")
    }
}
