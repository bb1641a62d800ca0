// Stand-in for the setup service (the "brain" the phone files its registration with): a small
// loopback server with real state, for tests and for running the app. Not for production.
// Run it on its own: SetupServiceStub.main(--port N --shop ID=APPLIANCE_ORIGIN ... [--ready ID]).
package com.alvonix.tenantphone.stubs

import com.alvonix.tenantphone.core.ApiException
import com.alvonix.tenantphone.core.JsonHttp
import com.alvonix.tenantphone.core.SignupClient
import com.alvonix.tenantphone.core.WalletType
import java.net.URI
import java.util.UUID
import org.json.JSONObject

/** [shops] maps each Management ID to its appliance's origin; the [ready] shops already run. */
class SetupServiceStub(
    private val shops: Map<String, String>,
    ready: Set<String> = emptySet(),
    port: Int = 0,
) : StubServer(port) {
    private class Registration(val id: String, val token: String, val managementId: String) {
        var state = "account_input_required"
        val requestIds = mutableSetOf<String>()
        var input: JSONObject? = null
        var attemptGeneration = 0
        var challenge: JSONObject? = null
        var answerReentryRequired = false
        var answer: String? = null
    }

    private val ready = ready.toMutableSet()
    private val registrations = mutableMapOf<String, Registration>()

    /** Drops every registration of [managementId]: their later calls get 401, as stale ones do. */
    @Synchronized
    fun forget(managementId: String) {
        registrations.values.removeIf { it.managementId == managementId }
    }

    /** Replaces the challenge of [managementId]'s registration; the phone must answer anew. */
    @Synchronized
    fun rotateChallenge(managementId: String) {
        val rotated = registrations.values.filter { it.managementId == managementId && it.challenge != null }
        check(rotated.isNotEmpty()) { "no challenge to rotate for $managementId" }
        rotated.forEach {
            it.challenge = challenge(it.attemptGeneration, it.challenge!!.getInt("challenge_generation") + 1)
            it.answerReentryRequired = true
            if (it.state != "ready") it.state = "challenge_required"
        }
    }

    /** The shop of [managementId] now runs, and its registrations are ready. */
    @Synchronized
    fun markReady(managementId: String) {
        ready += managementId
        registrations.values.filter { it.managementId == managementId }.forEach { it.state = "ready" }
    }

    override fun handle(method: String, request: StubRequest): JSONObject {
        val body = request.body
        when ("$method ${request.path.joinToString("/")}") {
            "GET api/mobile/continue" -> return continueStatus(request.query("management_id").orEmpty())
            "POST api/mobile/registrations" -> return register(body)
        }
        if (request.path.size < 5 || request.path.take(3) != listOf("api", "mobile", "registrations")) {
            throw StubError(404, "not_found")
        }
        val registration = registrations[request.path[3]]?.takeIf { it.token == request.bearer }
            ?: throw StubError(401, "registration_unknown")
        return when ("$method ${request.path.drop(4).joinToString("/")}") {
            "GET status" -> state(registration)
            "POST account-input" -> accountInput(registration, body)
            "GET login-challenge" -> JSONObject()
                .put("attempt_generation", registration.attemptGeneration)
                .put("challenge", registration.challenge ?: JSONObject.NULL)
                .put("answer_reentry_required", registration.answerReentryRequired)
            "POST login-challenge/answer" -> answer(registration, body)
            "POST completion" -> completion(registration)
            else -> throw StubError(404, "not_found")
        }
    }

    private fun continueStatus(managementId: String): JSONObject {
        val origin = shops[managementId]
        val status = when {
            origin == null -> "unavailable"
            managementId in ready -> "ready"
            else -> "continue_available"
        }
        return JSONObject().put("status", status).put("operator_url", origin ?: JSONObject.NULL)
    }

    private fun register(body: JSONObject): JSONObject {
        val id = body.getString("registration_id")
        val token = body.getString("token")
        val managementId = body.getString("management_id")
        if (id.isBlank() || token.isBlank()) throw StubError(400, "registration_invalid")
        if (managementId !in shops) throw StubError(404, "unknown_management_id")
        registrations[id]?.let {
            if (it.token != token || it.managementId != managementId) throw StubError(409, "registration_conflict")
            return state(it)
        }
        if (!body.getBoolean("continue_existing") && managementId in ready) throw StubError(409, "shop_exists")
        return state(Registration(id, token, managementId).also { registrations[id] = it })
    }

    private fun state(registration: Registration) = JSONObject().put("state", registration.state).apply {
        if (registration.state == "ready") {
            put("host", URI(shops.getValue(registration.managementId)).host)
            put("management_id", registration.managementId)
        }
    }

    private fun accountInput(registration: Registration, body: JSONObject): JSONObject {
        val requestId = body.optString("request_id")
        if (requestId in registration.requestIds) return state(registration)
        if (registration.state != "account_input_required") throw StubError(409, "not_expecting_input")
        val fields =
            arrayOf("management_password", "reddy_username", "expected_receiver_name", "wallet_phone", "wallet_type")
        (fields + "request_id").firstOrNull { body.optString(it).isBlank() }
            ?.let { throw StubError(400, "${it}_required") }
        if (WalletType.entries.none { it.wireValue == body.getString("wallet_type") }) {
            throw StubError(400, "wallet_type_unknown")
        }
        registration.requestIds += requestId
        registration.input = JSONObject(body, fields)
        registration.attemptGeneration = 1
        registration.challenge = challenge(1, 1)
        registration.state = "challenge_required"
        return state(registration)
    }

    private fun answer(registration: Registration, body: JSONObject): JSONObject {
        val current = registration.challenge?.takeIf { it.getString("status") == "pending" }
        val keys = listOf("attempt_generation", "challenge_generation", "mobile_delivery_id", "source_challenge_id")
        if (current == null || keys.any { body.opt(it)?.toString() != current.get(it).toString() }) {
            throw StubError(409, "challenge_stale")
        }
        registration.answer = body.optString("answer").ifBlank { throw StubError(400, "answer_required") }
        current.put("status", "answer_ready")
        registration.answerReentryRequired = false
        registration.state = "phone_binding_required"
        return state(registration)
    }

    /** Issues a new completion, after telling the shop's appliance to expect it. */
    private fun completion(registration: Registration): JSONObject {
        if (registration.state != "phone_binding_required") throw StubError(409, "not_ready_for_phone")
        val origin = shops.getValue(registration.managementId)
        val binding = JSONObject().put("job_id", newId()).put("deployment_id", newId()).put("enrollment_id", newId())
            .put("registration_id", registration.id).put("attempt_generation", registration.attemptGeneration)
            .put("delivery_id", newId())
        val expected = JSONObject().put("completion_id", newId()).put("completion_code", SignupClient.newSecret())
            .put("binding", binding)
        try {
            JsonHttp(5_000, 5_000).call("POST", "$origin/api/phone-binding/expect", expected)
        } catch (error: ApiException) {
            throw StubError(502, "appliance_unreachable")
        }
        return expected.put("operator_url", origin)
    }

    private fun challenge(attemptGeneration: Int, challengeGeneration: Int) = JSONObject()
        .put("attempt_generation", attemptGeneration).put("challenge_generation", challengeGeneration)
        .put("mobile_delivery_id", newId()).put("source_challenge_id", newId()).put("status", "pending")

    private fun newId() = UUID.randomUUID().toString()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).map { it[0] to (it.getOrNull(1) ?: error("${it[0]} needs a value")) }
            fun all(name: String) = options.filter { it.first == name }.map { it.second }
            val shops = all("--shop").associate { it.substringBefore('=') to it.substringAfter('=', "").removeSuffix("/") }
            require(shops.isNotEmpty() && "" !in shops.values) { "--shop ID=ORIGIN is required" }
            val stub = SetupServiceStub(shops, all("--ready").toSet(), all("--port").lastOrNull()?.toInt() ?: 0).start()
            println("setup service stand-in for ${shops.keys.joinToString()} at ${stub.url}")
            Thread.currentThread().join()
        }
    }
}
