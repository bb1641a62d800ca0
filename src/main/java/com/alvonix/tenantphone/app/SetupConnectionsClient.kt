/*
 * Talks to a setup HTTP API and turns its JSON into typed snapshot objects. The fetch method reads
 * the connections state, and post sends an action guarded by a request id and an expected
 * revision. Both go through call, which opens a single connection per request. It throws
 * SetupApiException with the status and a vetted error code on non-2xx, and wraps other failures
 * inside its try in the same exception. Every string read from a response passes through length,
 * control-character and pattern checks, and a field that fails them becomes null or empty.
 */
package com.alvonix.tenantphone.app

import java.net.HttpURLConnection
import java.net.URL
import java.time.OffsetDateTime
import java.util.Locale
import org.json.JSONObject

internal class SetupConnectionsClient(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000
) {
    /**
     * The whole response body goes to parseSnapshot, so a malformed body surfaces as
     * SetupApiException.
     */
    fun fetch(origin: String, token: String): SetupConnectionsSnapshot {
        return parseSnapshot(call("GET", origin, CONNECTIONS_PATH, token, null))
    }

    /**
     * Any response body is read and discarded; only success or an exception reaches the caller.
     */
    fun post(
        origin: String,
        token: String,
        action: SetupAction,
        requestId: String,
        expectedRevision: Long,
        extras: Map<String, String> = emptyMap()
    ) {
        val body = JSONObject()
            .put("request_id", requestId)
            .put("expected_revision", expectedRevision)
        // Extras are put after the fixed fields, so an extra keyed "request_id" or
        // "expected_revision" replaces that value.
        for ((key, value) in extras) body.put(key, value)
        call("POST", origin, action.path, token, body.toString())
    }

    @Suppress("NestedBlockDepth")
    private fun call(
        method: String,
        origin: String,
        path: String,
        token: String,
        body: String?
    ): String {
        val normalizedOrigin = origin.trimEnd('/')
        // Built before the try, so a malformed origin raises the URL exception itself rather than
        // SetupApiException.
        val url = URL("$normalizedOrigin$path")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Origin", normalizedOrigin)
                setRequestProperty("Cache-Control", "no-store")
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            // Reading responseCode sends the request if it has not gone yet and blocks until the
            // status line arrives or the read timeout expires.
            val status = connection.responseCode
            if (status !in 200..299) {
                val payload = connection.errorStream
                    ?.bufferedReader()
                    ?.use { it.readText() }
                    .orEmpty()
                throw SetupApiException(status, parseErrorCode(payload))
            }
            return connection.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty()
        } catch (error: SetupApiException) {
            throw error
        } catch (error: Exception) {
            throw SetupApiException(cause = error)
        } finally {
            connection.disconnect()
        }
    }

    private fun parseSnapshot(payload: String): SetupConnectionsSnapshot {
        // Payloads that are not a JSON object, including an empty body, fail here.
        val root = try {
            JSONObject(payload)
        } catch (error: Throwable) {
            throw SetupApiException(cause = error)
        }
        val telegram = root.optJSONObject("telegram")
        val withdrawal = root.optJSONObject("withdrawal")
        val eligible = root.optJSONArray("eligible_workers")
        val workers = mutableListOf<EligibleWithdrawalWorker>()
        if (eligible != null) {
            // The cap limits indices examined, not workers kept. With 150 entries only the first
            // 100 are read, and skipped ones still use up slots.
            for (index in 0 until eligible.length().coerceAtMost(MAX_WORKERS)) {
                val worker = eligible.optJSONObject(index) ?: continue
                val id = safeString(worker, "worker_id", MAX_IDENTIFIER, SAFE_IDENTIFIER) ?: continue
                val label = safeString(worker, "label", MAX_LABEL) ?: continue
                val rail = safeString(worker, "rail", MAX_RAIL, SAFE_STATE) ?: continue
                // Only these two rails are kept. A worker with any other rail is dropped even if
                // its other fields are valid.
                if (rail !in setOf("telebirr", "ebirr")) continue
                workers.add(
                    EligibleWithdrawalWorker(
                        workerId = id,
                        label = label,
                        rail = rail,
                        online = worker.optBoolean("online", false)
                    )
                )
            }
        }
        return SetupConnectionsSnapshot(
            revision = root.optLong("revision", 0L).coerceAtLeast(0L),
            telegram = TelegramConnectionState(
                state = safeState(telegram),
                groupRevision = telegram?.takeIf { it.has("group_revision") && !it.isNull("group_revision") }
                    ?.optLong("group_revision")
                    ?.takeIf { it >= 0L },
                writerBotUsername = safeString(telegram, "writer_bot_username", MAX_USERNAME)
                    ?.removePrefix("@")
                    ?.takeIf { SAFE_TELEGRAM_USERNAME.matches(it) },
                pairingPhrase = safeString(telegram, "pairing_phrase", MAX_PHRASE),
                pairingExpiresAt = safeTimestamp(telegram, "pairing_expires_at"),
                lastCheckedAt = safeTimestamp(telegram, "last_checked_at"),
                errorCode = safeString(telegram, "error_code", MAX_ERROR_CODE, SAFE_STATE)
            ),
            withdrawal = WithdrawalConnectionState(
                state = safeState(withdrawal),
                walletType = safeString(withdrawal, "wallet_type", MAX_RAIL, SAFE_STATE),
                workerId = safeString(withdrawal, "worker_id", MAX_IDENTIFIER, SAFE_IDENTIFIER),
                workerLabel = safeString(withdrawal, "worker_label", MAX_LABEL),
                otpExpiresAt = safeTimestamp(withdrawal, "otp_expires_at"),
                lastCheckedAt = safeTimestamp(withdrawal, "last_checked_at"),
                errorCode = safeString(withdrawal, "error_code", MAX_ERROR_CODE, SAFE_STATE)
            ),
            eligibleWorkers = workers
        )
    }

    private fun safeState(value: JSONObject?): String {
        // A missing, invalid or overlong state becomes an empty string instead of null.
        return safeString(value, "state", MAX_STATE, SAFE_STATE)?.lowercase(Locale.ROOT).orEmpty()
    }

    private fun safeString(
        value: JSONObject?,
        key: String,
        maxLength: Int,
        pattern: Regex? = null
    ): String? {
        if (value == null || !value.has(key) || value.isNull(key)) return null
        // Length and pattern are checked on the trimmed text, so surrounding spaces neither count
        // nor fail the match.
        val text = value.optString(key, "").trim()
        if (text.isBlank() || text.length > maxLength) return null
        if (text.any { it.isISOControl() }) return null
        if (pattern != null && !pattern.matches(text)) return null
        return text
    }

    private fun safeTimestamp(value: JSONObject?, key: String): String? {
        // The text must parse as a timestamp with a zone offset; a value without one yields null.
        return safeString(value, key, MAX_TIMESTAMP)?.takeIf {
            runCatching { OffsetDateTime.parse(it) }.isSuccess
        }
    }

    private fun parseErrorCode(payload: String): String? {
        return try {
            val root = JSONObject(payload)
            val detail = root.optJSONObject("detail")
            // Lookup order is top-level error_code, then detail.error_code, then detail.code.
            val raw = root.optString("error_code", "").ifBlank {
                detail?.optString("error_code", "")?.ifBlank {
                    detail.optString("code", "")
                }.orEmpty()
            }.lowercase(Locale.ROOT)
            // An empty code fails the pattern because it needs at least one character, so no code
            // gives null, not an empty string.
            raw.takeIf { it.length <= MAX_ERROR_CODE && SAFE_STATE.matches(it) }
        } catch (_: Throwable) {
            null
        }
    }

    private companion object {
        const val CONNECTIONS_PATH = "/api/setup/connections"
        const val MAX_ERROR_CODE = 64
        const val MAX_IDENTIFIER = 120
        const val MAX_LABEL = 120
        const val MAX_PHRASE = 160
        const val MAX_RAIL = 16
        const val MAX_STATE = 48
        const val MAX_TIMESTAMP = 64
        const val MAX_USERNAME = 32
        const val MAX_WORKERS = 100
        val SAFE_STATE = Regex("^[a-z0-9_]+$")
        val SAFE_IDENTIFIER = Regex("^[A-Za-z0-9._:-]+$")
        val SAFE_TELEGRAM_USERNAME = Regex("^[A-Za-z][A-Za-z0-9_]{4,31}$")
    }
}
