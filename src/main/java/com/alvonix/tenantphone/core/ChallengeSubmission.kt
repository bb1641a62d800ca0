package com.alvonix.tenantphone.core

/** What the phone does after submitting a challenge answer. */
enum class ChallengeSubmission {
    WaitingForWorker,
    WaitForChallenge,
    RetryAnswer,
}
