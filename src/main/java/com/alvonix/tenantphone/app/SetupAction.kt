package com.alvonix.tenantphone.app

/** A setup step the operator can start; [path] is where it is posted on the appliance. */
enum class SetupAction(val path: String) {
    TELEGRAM_PAIR_START("/api/setup/telegram/pair/start"),
    TELEGRAM_PAIR_CHECK("/api/setup/telegram/pair/check"),
    WITHDRAWAL_LOGIN_START("/api/setup/withdrawal/login/start"),
    WITHDRAWAL_RELEASE("/api/setup/withdrawal/release"),
}
