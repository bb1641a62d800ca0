package com.alvonix.tenantphone.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.alvonix.tenantphone.core.PaymentSmsIdentity
import com.alvonix.tenantphone.core.SmsMessage

/**
 * Receives SMS_RECEIVED: joins the message's parts and hands it to the
 * container's SmsForwarder on the container's SMS thread.
 */
class SmsReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
    val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
    val first = parts.firstOrNull() ?: return
    val sender = first.displayOriginatingAddress ?: return
    val body = parts.joinToString("") { it.displayMessageBody.orEmpty() }
    @Suppress("DEPRECATION")
    val pdus = (intent.extras?.get("pdus") as? Array<*>).orEmpty().filterIsInstance<ByteArray>()
    val sms = SmsMessage(
      smsId = PaymentSmsIdentity.create(sender, first.timestampMillis, body, pdus),
      sender = sender,
      body = body,
      receivedAtEpochMs = first.timestampMillis,
      subscriptionId = SimReader.subscriptionIdOf(intent),
    )
    val container = (context.applicationContext as PhoneApp).container
    val result = goAsync()
    container.smsThread.execute {
      try {
        container.smsForwarder.onSmsReceived(sms)
      } catch (error: Exception) {
        container.logger.e("sms ${sms.smsId} could not be forwarded", error)
      } finally {
        result.finish()
      }
    }
  }
}
