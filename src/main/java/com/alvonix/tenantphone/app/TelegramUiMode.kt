package com.alvonix.tenantphone.app

enum class TelegramUiMode {
    PREPARING,
    NOT_CONNECTED,
    WAITING_FOR_PHRASE,
    CHECKING,
    WAITING_FOR_PHONE,
    CONNECTED,
    ATTENTION,
    EMPTY,
}
