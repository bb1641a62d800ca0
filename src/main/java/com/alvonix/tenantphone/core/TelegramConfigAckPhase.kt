/*
 * Maps each acknowledgement phase to a lowercase wire string, which differs from the uppercase
 * constant name.
 */
package com.alvonix.tenantphone.core

enum class TelegramConfigAckPhase(val wireValue: String) {
    STAGED("staged"),
    COMMITTED("committed"),
}
