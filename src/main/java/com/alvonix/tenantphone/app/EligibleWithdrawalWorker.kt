package com.alvonix.tenantphone.app

/**
 * One worker that can be chosen as the withdrawal source.
 */
data class EligibleWithdrawalWorker(
  val workerId: String,
  val label: String,
  val rail: String,
  val online: Boolean,
)
