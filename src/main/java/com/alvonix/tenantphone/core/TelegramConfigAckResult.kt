/*
 * Wraps a single Long revision; being a data class, two results compare equal by revision.
 */
package com.alvonix.tenantphone.core

data class TelegramConfigAckResult(val revision: Long)
