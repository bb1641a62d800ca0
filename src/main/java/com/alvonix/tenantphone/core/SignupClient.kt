/*
 * Speaks the setup service's HTTP API for the phone's registration flow. Each call builds a
 * JSONObject body, sends it through JsonHttp with the signup's token as a bearer credential, and
 * turns the answer into core types. Reading an answer always runs inside parse, so a malformed 2xx
 * answer becomes an ApiException, while errors raised by the HTTP call itself reach the caller as
 * JsonHttp throws them. Every field is read through the strict field helper rather than org.json's
 * coercing getters.
 */
package com.alvonix.tenantphone.core

import com.alvonix.tenantphone.core.MobileSetupGateway.ChallengeSnapshot
import com.alvonix.tenantphone.core.MobileSetupGateway.ContinueSetup
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

/** The setup service over HTTP, at [baseUrl]. */
class SignupClient(private val baseUrl: String) : MobileSetupGateway {
    /**
     * One JSON-over-HTTP helper shared by every call; call() yields the answer as a JSONObject.
     */
    private val http = JsonHttp()
    /**
     * A base ending in one or more slashes loses them, so "$base/api/..." never holds a double
     * slash.
     */
    private val base = baseUrl.trimEnd('/')

    override fun register(
        signup: FiledSignup,
        appInstallId: String,
        appVersion: String,
        managementId: String,
        continueExisting: Boolean,
    ): SignupState {
        val body = JSONObject()
            .put("registration_id", signup.registrationId)
            .put("token", signup.token)
            .put("app_install_id", appInstallId)
            .put("app_version", appVersion)
            .put("management_id", managementId)
            .put("continue_existing", continueExisting)
        // The signup's token both travels in the body and authorises the request; the answer is
        // read as a SignupState.
        return state(http.call("POST", "$base/api/mobile/registrations", body, auth(signup)))
    }

    override fun continueStatus(managementId: String): ContinueSetup {
        // The management id is form-encoded into the query, e.g. "shop a" becomes "shop+a". This
        // call sends no Authorization header.
        val answer = http.call("GET", "$base/api/mobile/continue?management_id=${URLEncoder.encode(managementId, "UTF-8")}")
        return parse {
            // A status outside the three known words is thrown as JSONException, which parse turns
            // into an ApiException instead of guessing a status.
            val status = when (val wire = answer.field<String>("status")) {
                "ready" -> ContinueSetupStatus.Ready
                "unavailable" -> ContinueSetupStatus.Unavailable
                "continue_available" -> ContinueSetupStatus.ContinueAvailable
                else -> throw JSONException("unknown continue status $wire")
            }
            // isNull is true for a missing key and for JSON null alike, so either gives a null
            // operator URL; a present non-string value still fails field().
            ContinueSetup(status, if (answer.isNull("operator_url")) null else answer.field<String>("operator_url"))
        }
    }

    override fun status(signup: FiledSignup): SignupState =
        state(http.call("GET", registration(signup, "status"), headers = auth(signup)))

    override fun sendAccountInput(
        signupSession: FiledSignup,
        managementPassword: String,
        reddyUsername: String,
        expectedReceiverName: String,
        walletPhone: String,
        walletType: WalletType,
        requestId: String,
    ) {
        val body = JSONObject()
            .put("management_password", managementPassword)
            .put("reddy_username", reddyUsername)
            .put("expected_receiver_name", expectedReceiverName)
            .put("wallet_phone", walletPhone)
            .put("wallet_type", walletType.wireValue)
            .put("request_id", requestId)
        // The answer body is ignored. requestId goes with the input, so a resend of the same input
        // carries the same id.
        http.call("POST", registration(signupSession, "account-input"), body, auth(signupSession))
    }

    override fun answerLoginChallenge(signup: FiledSignup, challenge: MobileLoginChallenge, answer: String) {
        // The generations and ids are echoed from the challenge being answered, which ties the
        // answer to that exact challenge.
        val body = JSONObject()
            .put("attempt_generation", challenge.attemptGeneration)
            .put("challenge_generation", challenge.challengeGeneration)
            .put("mobile_delivery_id", challenge.mobileDeliveryId)
            .put("source_challenge_id", challenge.sourceChallengeId)
            .put("answer", answer)
        http.call("POST", registration(signup, "login-challenge/answer"), body, auth(signup))
    }

    override fun loginChallenge(signup: FiledSignup): ChallengeSnapshot {
        val answer = http.call("GET", registration(signup, "login-challenge"), headers = auth(signup))
        return parse {
            // A missing or null challenge gives null; otherwise all five of its fields must be
            // present with the exact expected types.
            val challenge = if (answer.isNull("challenge")) null else answer.field<JSONObject>("challenge").let {
                MobileLoginChallenge(
                    attemptGeneration = it.field("attempt_generation"),
                    challengeGeneration = it.field("challenge_generation"),
                    mobileDeliveryId = it.field("mobile_delivery_id"),
                    sourceChallengeId = it.field("source_challenge_id"),
                    status = it.field("status"),
                )
            }
            // attempt_generation and answer_reentry_required are read from the top level, not from
            // inside the challenge object.
            ChallengeSnapshot(answer.field("attempt_generation"), challenge, answer.field("answer_reentry_required"))
        }
    }

    override fun issueCompletion(signup: FiledSignup): MobileCompletion {
        // The POST body is an empty JSON object. The binding block in the answer is required, and
        // any missing key inside it fails the whole answer.
        val answer = http.call("POST", registration(signup, "completion"), JSONObject(), auth(signup))
        return parse {
            val binding = answer.field<JSONObject>("binding")
            MobileCompletion(
                completionId = answer.field("completion_id"),
                completionCode = answer.field("completion_code"),
                operatorUrl = answer.field("operator_url"),
                binding = MobileAttemptBinding(
                    jobId = binding.field("job_id"),
                    deploymentId = binding.field("deployment_id"),
                    enrollmentId = binding.field("enrollment_id"),
                    registrationId = binding.field("registration_id"),
                    attemptGeneration = binding.field("attempt_generation"),
                    deliveryId = binding.field("delivery_id"),
                ),
            )
        }
    }

    /**
     * Builds registrations/<registrationId>/<action> under base, inserting the registration id as
     * is.
     */
    private fun registration(signup: FiledSignup, action: String) =
        "$base/api/mobile/registrations/${signup.registrationId}/$action"

    /**
     * Every per-registration call sends the signup's token as a bearer token.
     */
    private fun auth(signup: FiledSignup) = mapOf("Authorization" to "Bearer ${signup.token}")

    /**
     * Only "ready" reads further fields, host and management_id, and both are required. An unknown
     * word is an error, never a fallback to Waiting.
     */
    private fun state(answer: JSONObject): SignupState = parse {
        when (val wire = answer.field<String>("state")) {
            "waiting" -> SignupState.Waiting
            "account_input_required" -> SignupState.AccountInputRequired
            "challenge_required" -> SignupState.ChallengeRequired
            "connecting" -> SignupState.Connecting
            "phone_binding_required" -> SignupState.PhoneBindingRequired
            "ready" -> SignupState.Ready(answer.field("host"), answer.field("management_id"))
            else -> throw JSONException("unknown state $wire")
        }
    }

    /** Reads a 2xx answer; a missing, mistyped or unknown field is an [ApiException] with no status. */
    private inline fun <T> parse(read: () -> T): T = try {
        // Only JSONException is translated; anything else read() throws passes through unchanged.
        read()
    } catch (error: JSONException) {
        throw ApiException("setup service sent a malformed answer: ${error.message}", cause = error)
    }

    /** The field [name] exactly as type [T]; org.json's getters would coerce, e.g. null to "null". */
    private inline fun <reified T> JSONObject.field(name: String): T =
        get(name) as? T ?: throw JSONException("$name is not a ${T::class.simpleName}")

    /**
     * 32 bytes encode to 43 characters: 32 × 4 / 3 rounds up to 43 once padding is dropped.
     */
    companion object {
        // One SecureRandom shared by every newSecret call.
        private val random = SecureRandom()

        /** 32 random bytes, URL-safe Base64 without padding. */
        fun newSecret(): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
    }
}
