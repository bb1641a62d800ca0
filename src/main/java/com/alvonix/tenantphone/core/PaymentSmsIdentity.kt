/*
 * Derives a stable identifier for a received SMS: the canonical sender, source timestamp, body,
 * PDU count and each raw PDU go in that fixed order into one SHA-256 digest, returned as "sms:"
 * plus lowercase hex.
 */
package com.alvonix.tenantphone.core

import java.nio.ByteBuffer
import java.security.MessageDigest

object PaymentSmsIdentity {
    fun create(sender: String, sourceTimestampMs: Long, body: String, rawPdus: List<ByteArray>): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.updatePart(canonicalSender(sender).toByteArray(Charsets.UTF_8))
        // The timestamp and count are fixed-width, so they need no length prefix.
        digest.update(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(sourceTimestampMs).array())
        digest.updatePart(body.toByteArray(Charsets.UTF_8))
        digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(rawPdus.size).array())
        rawPdus.forEach { digest.updatePart(it) }
        // Masking with 0xff keeps negative bytes as two hex digits, giving 64 characters after the
        // prefix.
        return "sms:" + digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    // Senders like "+127" or "0127" all map to "127"; anything else is only trimmed.
    private fun canonicalSender(sender: String): String {
        val normalized = sender.trim()
        val withoutPlus = normalized.trimStart('+')
        return if (withoutPlus.trimStart('0') == SmsForwarder.PAYMENT_SENDER) SmsForwarder.PAYMENT_SENDER else normalized
    }

    // Length-prefixes each part so adjacent parts can't run together in the hash.
    private fun MessageDigest.updatePart(bytes: ByteArray) {
        update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
        update(bytes)
    }
}
