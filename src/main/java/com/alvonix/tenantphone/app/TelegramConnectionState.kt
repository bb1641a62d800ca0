package com.alvonix.tenantphone.app

/** [state] is empty when the appliance reports none. */
data class TelegramConnectionState(
    val state: String,
    val groupRevision: Long?,
    val writerBotUsername: String?,
    val pairingPhrase: String?,
    val pairingExpiresAt: String?,
    val lastCheckedAt: String?,
    val errorCode: String?,
)
