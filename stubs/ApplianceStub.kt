// Stand-in for a shop's appliance (the per-shop server the phone signs in to and forwards SMS to):
// a small loopback server with real state, for tests and for running the app. Not for production.
// Run it on its own: ApplianceStub.main(--port N --shop ID --password PW [--challenge captcha]).
package com.alvonix.tenantphone.stubs

import com.alvonix.tenantphone.core.SignupClient
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class ApplianceStub(
    private val shopId: String?,
    private val password: String,
    challengeType: String? = null,
    port: Int = 0,
) : StubServer(port) {
    private class Binding(val completionId: String, val code: String, val key: String) {
        var credentialId: String? = null
        var candidateToken: String? = null
        var secret: String? = null
        var stage = "expected"
        var expired = false
    }

    private val sessions = mutableSetOf<String>()
    private val deviceTokens = mutableMapOf<String, String>()
    private var ingestSecret = SignupClient.newSecret()
    private var challenge: Pair<String, String>? = null
    private val bindings = mutableListOf<Binding>()
    private val received = linkedMapOf<String, JSONObject>()
    private var lastSmsAt: Instant? = null
    private var revision = 1L
    private val requestIds = mutableSetOf<String>()
    private val telegram = JSONObject().put("state", "not_connected")
    private val withdrawal = JSONObject().put("state", "selectable").put("wallet_type", "telebirr")
    private val workers = JSONArray().put(
        JSONObject().put("worker_id", "w-1").put("label", "Worker 1").put("rail", "telebirr").put("online", true))

    init {
        challengeType?.let(::raiseChallenge)
    }

    /** The SMS received so far, oldest first. */
    @Synchronized fun received(): List<JSONObject> = received.values.toList()

    /** A login challenge (captcha or reddy_code) now waits for an answer. */
    @Synchronized fun raiseChallenge(type: String) {
        challenge = SignupClient.newSecret().take(12) to type
    }

    /** Every phone binding expires: its next step is answered 410. */
    @Synchronized fun expireBindings() = bindings.forEach { it.expired = true }

    /** A device token stops working. */
    @Synchronized fun revoke(token: String) { deviceTokens.remove(token) }

    override fun handle(method: String, request: StubRequest): JSONObject {
        val body = request.body
        return when ("$method ${request.path.joinToString("/")}") {
            "GET api/health" -> JSONObject().put("status", "ok").apply { shopId?.let { put("shop_id", it) } }
            "POST api/auth/login" -> {
                if (body.optString("password") != password) throw StubError(401, "bad_password")
                JSONObject().put("session_token", SignupClient.newSecret().also { sessions += it })
            }
            "POST api/auth/device-tokens" -> {
                if (request.bearer !in sessions) throw StubError(401, "no_session")
                val token = SignupClient.newSecret()
                deviceTokens[token] = body.getString("label")
                JSONObject().put("token", token)
            }
            "POST api/auth/logout" -> JSONObject().put("ended", sessions.remove(request.bearer))
            "GET api/sms/ingest-secret" -> device(request).let { JSONObject().put("secret", ingestSecret) }
            "GET api/status" -> device(request).let { status() }
            "POST api/login-challenge/captcha" -> device(request).let { answer("captcha", body) }
            "POST api/login-challenge/reddy-code" -> device(request).let { answer("reddy_code", body) }
            "POST api/phone-binding/expect" -> {
                val binding = body.getJSONObject("binding")
                bindings += Binding(body.getString("completion_id"), body.getString("completion_code"), key(binding))
                JSONObject()
            }
            "POST api/phone-binding/prepare" -> {
                val binding = bindings.lastOrNull { it.completionId == body.optString("completion_id") }
                    ?.takeIf { it.code == body.optString("completion_code") && it.key == key(body.getJSONObject("binding")) }
                    ?: throw StubError(403, "completion_invalid")
                if (binding.expired) throw StubError(410, "binding_expired")
                if (binding.credentialId != null && binding.credentialId != body.getString("credential_id")) {
                    throw StubError(409, "binding_conflict")
                }
                binding.credentialId = body.getString("credential_id")
                binding.candidateToken = body.getString("candidate_token")
                if (binding.stage == "expected") binding.stage = "prepared"
                JSONObject()
            }
            "POST api/phone-binding/verify" -> {
                val binding = prepared(body)
                if (binding.stage == "prepared") {
                    ingestSecret = SignupClient.newSecret()
                    binding.secret = ingestSecret
                    binding.stage = "verified"
                }
                JSONObject().put("sms_ingest_url", "${request.origin}/api/sms/ingest").put("sms_ingest_secret", binding.secret)
            }
            "POST api/phone-binding/confirm" -> {
                val binding = prepared(body)
                if (binding.stage == "prepared") throw StubError(409, "binding_not_verified")
                binding.stage = "confirmed"
                deviceTokens[binding.candidateToken!!] = "phone binding ${binding.completionId}"
                JSONObject().put("origin", request.origin)
            }
            "POST api/sms/ingest" -> ingest(request)
            "GET api/sms/received" -> device(request).let { JSONObject().put("items", JSONArray(received())) }
            "GET api/setup/connections" -> device(request).let { connections() }
            else -> {
                if (method == "POST" && request.path.take(2) == listOf("api", "setup")) {
                    device(request)
                    setupAction(request.path.drop(2).joinToString("/"), body)
                } else {
                    throw StubError(404, "not_found")
                }
            }
        }
    }

    private fun device(request: StubRequest) {
        if (request.bearer !in deviceTokens) throw StubError(401, "bad_token")
    }

    private fun status(): JSONObject = JSONObject()
        .put("session_status", "logged_in")
        .put("reddy_connected", challenge == null)
        .put("last_sms_received_at", lastSmsAt?.toString())
        .apply {
            challenge?.let { (id, type) ->
                put("login_challenge", JSONObject().put("challenge_id", id).put("challenge_type", type).put("status", "pending"))
                if (type == "captcha") put("captcha_image", Base64.getEncoder().encodeToString("captcha $id".toByteArray()))
            }
        }

    private fun answer(type: String, body: JSONObject): JSONObject {
        val (id, pending) = challenge ?: throw StubError(409, "no_challenge")
        if (id != body.optString("challenge_id") || pending != type) throw StubError(409, "challenge_mismatch")
        if (body.optString("answer").isBlank()) throw StubError(400, "answer_required")
        challenge = null
        return JSONObject().put("accepted", true)
    }

    private fun key(binding: JSONObject): String =
        listOf("job_id", "deployment_id", "enrollment_id", "registration_id", "attempt_generation", "delivery_id")
            .joinToString("|") { binding.get(it).toString() }

    /** The binding the body names, prepared with the same credential and candidate token. */
    private fun prepared(body: JSONObject): Binding {
        val binding = bindings.lastOrNull { it.key == key(body.getJSONObject("binding")) }
            ?: throw StubError(403, "binding_unknown")
        if (binding.expired) throw StubError(410, "binding_expired")
        if (binding.stage == "expected" || binding.credentialId != body.optString("credential_id") ||
            binding.candidateToken != body.optString("candidate_token")
        ) throw StubError(403, "binding_mismatch")
        return binding
    }

    private fun ingest(request: StubRequest): JSONObject {
        if (request.header("X-Ingest-Secret") != ingestSecret) throw StubError(401, "bad_secret")
        val sms = request.body
        val id = sms.optString("sms_id")
        if (id.isBlank() || sms.optString("sender").isBlank() || sms.optString("body").isBlank()) {
            throw StubError(422, "invalid_sms")
        }
        if (id in received) return JSONObject().put("duplicate", true)
        received[id] = JSONObject().put("sms_id", id).put("sender", sms.getString("sender"))
            .put("body", sms.getString("body")).put("received_at_ms", sms.getLong("received_at_ms"))
        lastSmsAt = Instant.now()
        return JSONObject().put("duplicate", false)
    }

    private fun connections(): JSONObject = JSONObject()
        .put("revision", revision)
        .put("telegram", telegram)
        .put("withdrawal", withdrawal)
        .put("eligible_workers", workers)

    private fun setupAction(action: String, body: JSONObject): JSONObject {
        val requestId = body.getString("request_id")
        if (requestId in requestIds) return connections()
        if (body.getLong("expected_revision") != revision) throw StubError(409, "stale_revision")
        val soon = OffsetDateTime.now(ZoneOffset.UTC).plusMinutes(10).toString()
        when (action) {
            "telegram/pair/start" -> telegram.put("state", "pairing")
                .put("pairing_phrase", "tenant-" + SignupClient.newSecret().take(6).lowercase())
                .put("pairing_expires_at", soon)
            "telegram/pair/check" -> {
                if (telegram.getString("state") != "pairing") throw StubError(409, "not_pairing")
                telegram.put("state", "ready").put("group_revision", 1).put("writer_bot_username", "tenant_writer_bot")
                    .remove("pairing_phrase")
            }
            "withdrawal/login/start" -> {
                val worker = (0 until workers.length()).map(workers::getJSONObject)
                    .firstOrNull { it.getString("worker_id") == body.optString("worker_id", "w-1") && it.getBoolean("online") }
                    ?: throw StubError(400, "unknown_worker")
                withdrawal.put("state", "login_queued").put("worker_id", worker.getString("worker_id"))
                    .put("worker_label", worker.getString("label"))
            }
            "withdrawal/release" -> withdrawal.put("state", "releasing")
            else -> throw StubError(404, "not_found")
        }
        requestIds += requestId
        revision++
        return connections()
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
            val stub = ApplianceStub(
                shopId = options["--shop"],
                password = options["--password"] ?: error("--password is required"),
                challengeType = options["--challenge"],
                port = options["--port"]?.toInt() ?: 0,
            ).start()
            println("appliance stand-in for shop ${options["--shop"]} at ${stub.url}")
        }
    }
}
