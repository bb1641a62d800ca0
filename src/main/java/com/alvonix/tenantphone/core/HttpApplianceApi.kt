package com.alvonix.tenantphone.core

import org.json.JSONObject

/** [ApplianceApi] over HTTP: JSON bodies, device and session tokens as bearer tokens. */
class HttpApplianceApi(
    connectTimeoutMs: Int = 10_000,
    readTimeoutMs: Int = 15_000,
) : ApplianceApi {
    private val http = JsonHttp(connectTimeoutMs, readTimeoutMs)

    override fun health(baseUrl: String, expectedShopId: String): ApplianceApi.Health {
        val shopId = get(baseUrl, "/api/health", null).optString("shop_id", "").trim()
        return ApplianceApi.Health(if (shopId.isEmpty()) null else shopId.equals(expectedShopId, ignoreCase = true))
    }

    override fun login(origin: String, password: String): String =
        post(origin, "/api/auth/login", null, JSONObject().put("password", password)).text("session_token")

    override fun mintDeviceToken(origin: String, sessionToken: String, deviceLabel: String): String =
        post(origin, "/api/auth/device-tokens", sessionToken, JSONObject().put("label", deviceLabel)).text("token")

    override fun endSession(origin: String, sessionToken: String) {
        post(origin, "/api/auth/logout", sessionToken, JSONObject())
    }

    override fun ingestSecret(origin: String, token: String): String =
        get(origin, "/api/sms/ingest-secret", token).text("secret")

    override fun status(origin: String, token: String): ApplianceStatus =
        ApplianceStatus.parse(get(origin, "/api/status", token).toString())

    override fun submitCaptcha(origin: String, token: String, challengeId: String, answer: String) {
        post(origin, "/api/login-challenge/captcha", token, answer(challengeId, answer))
    }

    override fun submitReddyCode(origin: String, token: String, challengeId: String, answer: String) {
        post(origin, "/api/login-challenge/reddy-code", token, answer(challengeId, answer))
    }

    override fun preparePhoneBinding(
        applianceOrigin: String,
        completion: MobileCompletion,
        credentialId: String,
        candidateToken: String,
        deviceLabel: String,
    ) {
        post(
            applianceOrigin, "/api/phone-binding/prepare", null,
            binding(completion.binding, credentialId, candidateToken)
                .put("completion_id", completion.completionId)
                .put("completion_code", completion.completionCode)
                .put("device_label", deviceLabel),
        )
    }

    override fun verifyPhoneBinding(
        applianceOrigin: String,
        binding: MobileAttemptBinding,
        credentialId: String,
        candidateToken: String,
    ): ApplianceApi.SmsConfig {
        val answer = post(applianceOrigin, "/api/phone-binding/verify", null, binding(binding, credentialId, candidateToken))
        return ApplianceApi.SmsConfig(answer.text("sms_ingest_url"), answer.text("sms_ingest_secret"))
    }

    override fun confirmPhoneBinding(
        applianceOrigin: String,
        binding: MobileAttemptBinding,
        credentialId: String,
        candidateToken: String,
    ): String = post(applianceOrigin, "/api/phone-binding/confirm", null, binding(binding, credentialId, candidateToken))
        .text("origin")

    override fun forwardSms(origin: String, secret: String, smsId: String, sender: String, body: String, receivedAtEpochMs: Long) {
        http.call(
            "POST", "${origin.trimEnd('/')}/api/sms/ingest",
            JSONObject().put("sms_id", smsId).put("sender", sender).put("body", body).put("received_at_ms", receivedAtEpochMs),
            mapOf("X-Ingest-Secret" to secret),
        )
    }

    private fun get(origin: String, path: String, token: String?): JSONObject =
        http.call("GET", origin.trimEnd('/') + path, null, auth(token))

    private fun post(origin: String, path: String, token: String?, body: JSONObject): JSONObject =
        http.call("POST", origin.trimEnd('/') + path, body, auth(token))

    private fun auth(token: String?): Map<String, String> =
        token?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty()

    private fun answer(challengeId: String, answer: String) =
        JSONObject().put("challenge_id", challengeId).put("answer", answer)

    private fun binding(binding: MobileAttemptBinding, credentialId: String, candidateToken: String) = JSONObject()
        .put("binding", JSONObject()
            .put("job_id", binding.jobId)
            .put("deployment_id", binding.deploymentId)
            .put("enrollment_id", binding.enrollmentId)
            .put("registration_id", binding.registrationId)
            .put("attempt_generation", binding.attemptGeneration)
            .put("delivery_id", binding.deliveryId))
        .put("credential_id", credentialId)
        .put("candidate_token", candidateToken)

    /** A required non-blank field of a 2xx answer; a missing one is an [ApiException] like any bad answer. */
    private fun JSONObject.text(key: String): String =
        optString(key, "").takeIf { it.isNotBlank() } ?: throw ApiException("answer lacks $key")
}
