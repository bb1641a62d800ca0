/*
 * Where a saved phone binding stands, so a resume skips steps already done.
 */
package com.alvonix.tenantphone.core

enum class PhoneBindingStage {
    /** Completion issued; prepare and verify still to run. */
    Issued,

    /** The appliance verified the binding and gave the SMS address; confirmation remains. */
    Verified,
}
