package com.alvonix.tenantphone.app

enum class WithdrawalUiMode {
    PREPARING,
    ASSIGNING,
    CHOOSE_WORKER,
    READY_TO_LOGIN,
    VERIFYING,
    CODE_REQUIRED,
    CODE_EXPIRED,
    READY,
    RELEASING,
    ATTENTION,
    EMPTY,
}
