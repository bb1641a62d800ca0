package com.alvonix.tenantphone.core

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * One JSON request over HttpURLConnection, as the HTTP clients make it. A
 * non-2xx answer throws [ApiException] with its status; no answer, or one that
 * is not JSON, throws it with a null status.
 */
internal class JsonHttp(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 15_000,
) {
    fun call(
        method: String,
        url: String,
        body: JSONObject? = null,
        headers: Map<String, String> = emptyMap(),
    ): JSONObject {
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (error: Exception) {
            throw ApiException("bad address $url", cause = error)
        }
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            headers.forEach(connection::setRequestProperty)
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            if (status !in 200..299) {
                val detail = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                throw ApiException("$method $url answered $status $detail".trim(), httpStatus = status)
            }
            val text = connection.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } catch (error: ApiException) {
            throw error
        } catch (error: Exception) {
            throw ApiException("$method $url failed: ${error.message}", cause = error)
        } finally {
            connection.disconnect()
        }
    }
}
