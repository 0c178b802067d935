/*
 * Sends one MMS, made of a text part and a JPEG image, to a single destination through the
 * platform SmsManager. sendTextWithImage first checks the permission and the device feature. It
 * then has buildMmsPdu assemble a SendReq, whose body holds a SMIL layout, the UTF-8 text and the
 * image, and has PduComposer encode it. The encoded PDU is written to a cache file, exposed as a
 * FileProvider URI and granted for reading. A broadcast PendingIntent with the destination, route
 * label and PDU URI goes with the send, so MmsSentReceiver can report the outcome and delete the
 * file.
 */
package com.example.callbacksms.sms

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.example.callbacksms.media.ImageAttachmentStore
import com.example.callbacksms.mms.pdu.EncodedStringValue
import com.example.callbacksms.mms.pdu.PduBody
import com.example.callbacksms.mms.pdu.PduComposer
import com.example.callbacksms.mms.pdu.PduPart
import com.example.callbacksms.mms.pdu.SendReq
import java.io.File

object MmsSender {
    /**
     * The layout splits a 960x1280 canvas into a 900-high image region on top and a 380-high text
     * region starting at 900, so 900 + 380 fills the height; the src names must equal the content
     * locations given to the image and text parts.
     */
    private const val SMIL = """<smil>
<head><layout><root-layout width="960px" height="1280px"/><region id="Image" left="0" top="0" width="960px" height="900px"/><region id="Text" left="0" top="900px" width="960px" height="380px"/></layout></head>
<body><par dur="5000ms"><img src="image.jpg" region="Image"/><text src="text.txt" region="Text"/></par></body>
</smil>"""

    fun sendTextWithImage(
        context: Context,
        destination: String,
        text: String,
        imageUri: Uri,
        selectedSubscriptionId: Int,
        selectedSubscriptionLabel: String,
    ): SmsSendResult {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return SmsSendResult(false, "MMS 발송 권한이 허용되지 않았습니다.")
        }
        if (!context.packageManager.hasSystemFeature(SmsManagerProvider.messagingFeature)) {
            return SmsSendResult(false, "이 기기는 MMS 발송 기능을 지원하지 않습니다.")
        }

        // An exception from reading, composing, writing, granting or sending becomes a failed
        // result, while the early returns inside this inline lambda leave the whole function with
        // their own message.
        return runCatching {
            val imageBytes = ImageAttachmentStore.readMmsBytes(context, imageUri)
                ?: return SmsSendResult(false, "첨부 이미지를 읽을 수 없습니다.")
            val pduBytes = buildMmsPdu(context, destination, text, imageBytes)
                ?: return SmsSendResult(false, "MMS 본문 생성에 실패했습니다.")
            val pduUri = writePduFile(context, pduBytes)
            grantCommonMmsReaders(context, pduUri)

            val routeLabel = selectedSubscriptionLabel.ifBlank { SmsManagerProvider.routeLabel(selectedSubscriptionId) }
            // Truncated to Int; calls made in different milliseconds get different request codes,
            // so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier send that is
            // still pending.
            val requestCode = System.currentTimeMillis().toInt()
            val sentIntent = Intent(context, MmsSentReceiver::class.java).apply {
                action = MmsSentReceiver.ACTION_MMS_SENT
                putExtra(MmsSentReceiver.EXTRA_DESTINATION, destination)
                putExtra(MmsSentReceiver.EXTRA_ROUTE_LABEL, routeLabel)
                putExtra(MmsSentReceiver.EXTRA_PDU_URI, pduUri.toString())
            }
            val sentPendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                sentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or pendingIntentMutabilityFlag(),
            )
            val smsManager = SmsManagerProvider.get(context, selectedSubscriptionId)
            smsManager.sendMultimediaMessage(context, pduUri, null, null, sentPendingIntent)
            SmsSendResult(true, "MMS 발송 요청 완료 (${routeLabel})")
        }.getOrElse { throwable ->
            SmsSendResult(false, throwable.localizedMessage ?: "MMS 발송 요청 중 오류가 발생했습니다.")
        }
    }

    private fun pendingIntentMutabilityFlag(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_MUTABLE
        } else {
            0
        }

    private fun buildMmsPdu(
        context: Context,
        destination: String,
        text: String,
        imageBytes: ByteArray,
    ): ByteArray? {
        val request = SendReq().apply {
            addTo(EncodedStringValue(destination))
            setSubject(EncodedStringValue("푸른숲 콜백문자"))
            // The PDU date is in seconds since the epoch, hence milliseconds divided by 1000.
            setDate(System.currentTimeMillis() / 1000)
            // 129 = normal priority
            setPriority(129)
        }
        val body = PduBody().apply {
            addPart(part("application/smil", "smil.xml", SMIL.toByteArray(Charsets.UTF_8), "smil"))
            addPart(part("text/plain", "text.txt", text.toByteArray(Charsets.UTF_8), "text") {
                // 106 = UTF-8 (IANA MIBenum)
                it.setCharset(106)
            })
            addPart(part("image/jpeg", "image.jpg", imageBytes, "image"))
        }
        request.setBody(body)
        // A null from the composer is passed up, and sendTextWithImage turns it into a failure
        // result.
        return PduComposer(context, request).make()
    }

    private fun part(
        contentType: String,
        name: String,
        data: ByteArray,
        contentId: String,
        decorate: (PduPart) -> Unit = {},
    ): PduPart = PduPart().apply {
        // One name serves as content location, name and filename, which is how the SMIL src
        // attributes find the part.
        setContentType(contentType.toByteArray(Charsets.US_ASCII))
        setContentLocation(name.toByteArray(Charsets.US_ASCII))
        setName(name.toByteArray(Charsets.US_ASCII))
        setFilename(name.toByteArray(Charsets.US_ASCII))
        setContentId(contentId.toByteArray(Charsets.US_ASCII))
        setData(data)
        // Runs last, so a caller can add fields such as the text part's charset on top of these
        // defaults.
        decorate(this)
    }

    private fun writePduFile(context: Context, bytes: ByteArray): Uri {
        val dir = File(context.cacheDir, "mms")
        dir.mkdirs()
        val file = File(dir, "callback-${System.currentTimeMillis()}.pdu")
        file.writeBytes(bytes)
        // Throws if no FileProvider is configured for this authority and path, which
        // sendTextWithImage reports as a failure.
        return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    }

    // Lets the known MMS handlers and all system packages read the PDU file.
    private fun grantCommonMmsReaders(context: Context, uri: Uri) {
        val packages = mutableSetOf(
            "android",
            "com.android.phone",
            "com.android.providers.telephony",
            "com.android.mms",
            "com.android.mms.service",
            "com.samsung.android.messaging",
            "com.samsung.android.mms",
            "com.google.android.apps.messaging",
            "com.skt.prod.dialer",
        )
        // If the system package query throws, only the fixed list above is granted.
        runCatching {
            context.packageManager.getInstalledPackages(PackageManager.MATCH_SYSTEM_ONLY).forEach { info ->
                packages += info.packageName
            }
        }
        packages.forEach { pkg ->
            runCatching {
                // Each grant is attempted on its own, so one failing package does not skip the
                // rest.
                context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }
}
