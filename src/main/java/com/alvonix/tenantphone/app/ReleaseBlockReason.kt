package com.alvonix.tenantphone.app

/** Why releasing the withdrawal worker must wait. */
enum class ReleaseBlockReason { CURRENT_WORK, WORKER_OFFLINE, SETUP_FINISHING }
