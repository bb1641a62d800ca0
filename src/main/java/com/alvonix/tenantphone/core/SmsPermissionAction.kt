package com.alvonix.tenantphone.core

/**
 * What the SMS settings control should do, given where the user is in the
 * permission grant flow.
 */
enum class SmsPermissionAction {
    /** The permission is granted. */
    Granted,

    /** The control requests the OS permission prompt. */
    Request,

    /** The control opens app settings, where the permission can still be changed. */
    Settings,
}
