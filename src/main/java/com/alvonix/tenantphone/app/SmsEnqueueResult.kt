package com.alvonix.tenantphone.app

import com.alvonix.tenantphone.core.ShopAccount

/** Outcome of enqueuing an SMS: whether the primary and Telegram copies were queued. */
data class SmsEnqueueResult(
    val primaryQueued: Boolean,
    val telegramQueued: Boolean,
    /**
     * The ShopAccount the SMS was matched to, or null if none matched.
     */
    val account: ShopAccount? = null,
)
