package com.alvonix.tenantphone.core

enum class ContinueSetupStatus {
    /** The shop already runs; its appliance is at the operator URL. */
    Ready,

    /** Nothing can be continued for this Management ID. */
    Unavailable,

    /** Setup can continue by filing a registration. */
    ContinueAvailable,
}
