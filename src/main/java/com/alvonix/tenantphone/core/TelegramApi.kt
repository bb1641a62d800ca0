package com.alvonix.tenantphone.core

/** Sends a Telegram message. */
interface TelegramApi {
    /**
     * This returns nothing, so a caller learns of a failure only through an exception.
     */
    fun sendMessage(botToken: String, chatId: String, text: String)
}
