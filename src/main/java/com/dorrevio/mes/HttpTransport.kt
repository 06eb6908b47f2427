/*
 * Sends JSON requests to the server's /api/v1 endpoints on the IO dispatcher and returns the
 * parsed response body. The address is checked and normalized by normalizeServer first, then the
 * credentials and an optional idempotency key become headers. The response is read up to a size
 * cap and parsed as JSON, and any non-2xx status becomes an ApiFailure.
 */
package com.dorrevio.mes

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Plain http is accepted only when allowLocalHttp is true, which defaults to the debug build flag.
 */
class HttpTransport(
    private val allowLocalHttp: Boolean = BuildConfig.DEBUG,
) : Transport {
    override suspend fun request(
        server: String,
        path: String,
        method: String,
        body: JSONObject?,
        credentials: Credentials,
        key: String?
    ): JSONObject = withContext(Dispatchers.IO) {
        val normalized = normalizeServer(server, allowLocalHttp)
        val connection = (URL(normalized + "/api/v1" + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 12_000
            readTimeout = 20_000
            // With redirects off, a 3xx status reaches the non-2xx branch below, and the
            // credential headers are never resent elsewhere.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            // Headers are sent only for a non-blank token, and the admin flag picks the admin or
            // the station header pair.
            if (credentials.token.isNotBlank()) {
                setRequestProperty(if (credentials.admin) "X-Admin-User" else "X-Station-User", credentials.username)
                setRequestProperty(if (credentials.admin) "X-Admin-Token" else "X-Station-Token", credentials.token)
            }
            if (key != null) setRequestProperty("Idempotency-Key", key)
        }
        try {
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body must be written before responseCode is read, because reading it sends
                // the request.
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            // errorStream can be null, so the text becomes empty and the JSON parse below fails as
            // an invalid response.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Responses are capped at 4 MiB
                    if (output.size() + read > 4 * 1024 * 1024) {
                        throw ApiFailure(status, "RESPONSE_TOO_LARGE", "服务器响应过大，请缩小查询范围")
                    }
                    output.write(buffer, 0, read)
                }
                output.toString(Charsets.UTF_8.name())
            }.orEmpty()
            val parsed = try {
                JSONObject(text)
            } catch (_: Exception) {
                throw ApiFailure(status, "INVALID_RESPONSE", "$status），请检查 MES 地址")
            }
            if (status !in 200..299) {
                // For error bodies the code and message come from a detail object, falling back to
                // HTTP_ plus the status and to the bare status.
                val detail = parsed.obj("detail")
                throw ApiFailure(
                    status = status,
                    code = detail.text("code", "HTTP_$status"),
                    message = detail.text("message", "$status")
                )
            }
            parsed
        } finally {
            // Releases the connection after a return and after any exception.
            connection.disconnect()
        }
    }

    companion object {
        fun normalizeServer(input: String, allowLocalHttp: Boolean): String {
            val uri = try {
                // Whitespace and trailing slashes are stripped before parsing, so a trailing slash
                // never counts as a path.
                URI(input.trim().trimEnd('/'))
            } catch (_: Exception) {
                throw IllegalArgumentException("服务器地址格式无效")
            }
            require(uri.host != null && uri.userInfo == null && uri.query == null && uri.fragment == null) { "服务器地址需包含主机名，且不能带账号、查询或片段" }
            require(uri.scheme == "https" || (allowLocalHttp && uri.scheme == "http")) { "服务器地址须以 https:// 开头" }
            // Only a scheme, a host and an optional port pass, so anything after the host is
            // rejected.
            require(uri.path.isNullOrEmpty() || uri.path == "/") { "服务器地址不能包含路径" }
            return uri.toString().trimEnd('/')
        }
    }
}
