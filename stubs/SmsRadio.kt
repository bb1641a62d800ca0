// Stand-in for the phone's radio and telephony stack, which Robolectric does not have: it turns an
// incoming SMS into the SMS_RECEIVED broadcast Android sends (a GSM SMS-DELIVER PDU with a UCS-2
// body), for tests and for running the app. Not for production.
package com.alvonix.tenantphone.stubs

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import java.time.LocalDateTime
import org.robolectric.Shadows.shadowOf

object SmsRadio {
    /** The PDU of an SMS from a numeric [sender], sent at [sentAt] (UTC). */
    fun pdu(sender: String, body: String, sentAt: LocalDateTime): ByteArray {
        val address = semiOctets(sender + if (sender.length % 2 == 1) "F" else "")
        val stamp = with(sentAt) {
            semiOctets(listOf(year % 100, monthValue, dayOfMonth, hour, minute, second, 0).joinToString("") { "%02d".format(it) })
        }
        val text = body.toByteArray(Charsets.UTF_16BE)
        // Always one PDU, with an empty service centre address and a zero time zone; a real
        // network splits bodies longer than 70 UCS-2 characters across several PDUs.
        return byteArrayOf(0, 4, sender.length.toByte(), 0x81.toByte()) + address +
            byteArrayOf(0, 8) + stamp + byteArrayOf(text.size.toByte()) + text
    }

    /** Broadcasts the SMS as received on SIM [subscriptionId] and runs the main looper until it is delivered. */
    fun receive(
        context: Context,
        sender: String,
        body: String,
        subscriptionId: Int,
        sentAt: LocalDateTime = LocalDateTime.of(2026, 12, 16, 10, 0),
    ) {
        context.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", arrayOf<Any>(pdu(sender, body, sentAt)))
                .putExtra("format", "3gpp")
                .putExtra("subscription", subscriptionId),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Digit pairs with their nibbles swapped, as GSM writes numbers and times. */
    private fun semiOctets(digits: String): ByteArray =
        digits.chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }.toByteArray()
}
