/*
 * Replacement of the app's backend for local runs and tests.
 *
 * A small HTTP server (JDK HttpServer + org.json) bound to 127.0.0.1 on a free port. Every answer is
 * computed from the requests, the config file (re-read on every request) and the build folders
 * (<buildsDir>/<version>/, the newest version is the current build).
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Collections
import java.util.Properties
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class BackendServer(val buildsDir: File, val configFile: File) {

    /** Bodies of the register calls received. */
    val registrations: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())

    /** Bearer token -> last push token. */
    val pushTokens: MutableMap<String, String> = Collections.synchronizedMap(mutableMapOf())

    private val knownTokens: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var baseUrl = ""

    /** Starts the server on a free port and returns its base URL. */
    fun start(): String {
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "backend").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(HOST, 0), 0)
        http.executor = pool
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        executor = pool
        baseUrl = "http://$HOST:${http.address.port}"
        return baseUrl
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** Name of the newest build folder, or null when there is none. */
    fun currentVersion(): String? = versions().maxWithOrNull(::compareVersions)

    private fun handle(exchange: HttpExchange) {
        try {
            val method = exchange.requestMethod
            val path = exchange.requestURI.path
            when {
                method == "POST" && path == "/api/register" -> register(exchange)
                method == "POST" && path == "/api/push/token" -> pushToken(exchange)
                method == "GET" && path == "/api/ping" -> send(exchange, 204)
                method == "GET" && path.startsWith("/web/") -> web(exchange, path.removePrefix("/web/"))
                method == "GET" && path == "/api/build/package" -> buildPackage(exchange)
                method == "POST" && path == "/api/build/update" -> buildUpdate(exchange)
                method == "GET" && path == "/api/build/diff" -> buildDiff(exchange)
                else -> send(exchange, 404)
            }
        } catch (e: JSONException) {
            send(exchange, 400)
        } catch (e: Exception) {
            send(exchange, 500)
        } finally {
            exchange.close()
        }
    }

    private fun register(exchange: HttpExchange) {
        val body = readJson(exchange)
        registrations.add(body)
        val token = (body.opt("bearer_token") as? String)?.takeIf { it in knownTokens }
            ?: UUID.randomUUID().toString().also { knownTokens.add(it) }
        (body.opt("push_token") as? String)?.takeIf { it.isNotEmpty() }?.let { pushTokens[token] = it }
        val config = Properties().apply { configFile.inputStream().use { load(it) } }
        val answer = JSONObject()
            .put("bearer_token", token)
            .put("start_url", "$baseUrl/web/index.html")
            .put("billing_mode", config.getProperty("billing_mode") ?: JSONObject.NULL)
            .put("build_package_enabled", config.getProperty("build_package_enabled", "false").trim().toBoolean())
            .put("live_build_enabled", config.getProperty("live_build_enabled", "false").trim().toBoolean())
            .put("build_diff_url", "$baseUrl/api/build/diff?from={from}&to={to}")
            .put("build_version", currentVersion() ?: JSONObject.NULL)
        send(exchange, 200, answer.toString().toByteArray(), "application/json")
    }

    private fun pushToken(exchange: HttpExchange) {
        val body = readJson(exchange)
        val bearer = bearer(exchange) ?: return send(exchange, 401)
        val token = body.opt("token") as? String
        if (token.isNullOrEmpty()) return send(exchange, 400)
        pushTokens[bearer] = token
        send(exchange, 200, JSONObject().put("ok", true).toString().toByteArray(), "application/json")
    }

    private fun web(exchange: HttpExchange, path: String) {
        val dir = currentVersion()?.let { File(buildsDir, it).canonicalFile } ?: return send(exchange, 404)
        val file = File(dir, path).canonicalFile
        if (!file.isFile || !file.path.startsWith(dir.path + File.separator)) return send(exchange, 404)
        send(exchange, 200, file.readBytes(), contentType(file.extension))
    }

    private fun buildPackage(exchange: HttpExchange) {
        val version = currentVersion() ?: return send(exchange, 404)
        val zip = zip(filesOf(File(buildsDir, version)))
        send(exchange, 200, zip, "application/zip", mapOf("X-Build-Version" to version))
    }

    private fun buildUpdate(exchange: HttpExchange) {
        val body = readJson(exchange)
        bearer(exchange) ?: return send(exchange, 401)
        val version = currentVersion() ?: return send(exchange, 404)
        val current = filesOf(File(buildsDir, version))
        val index = body.optJSONObject("files") ?: JSONObject()
        val hashes = index.keys().asSequence().associateWith { index.optString(it) }
        val changed = current.filter { (path, file) -> hashes[path] != sha256(file.readBytes()) }
        sendChanges(exchange, version, changed, hashes.keys - current.keys)
    }

    private fun buildDiff(exchange: HttpExchange) {
        val query = queryOf(exchange)
        val from = query["from"]?.takeIf { it in versions() } ?: return send(exchange, 404)
        val to = query["to"]?.takeIf { it in versions() } ?: return send(exchange, 404)
        val old = filesOf(File(buildsDir, from))
        val new = filesOf(File(buildsDir, to))
        val changed = new.filter { (path, file) -> old[path]?.readBytes()?.contentEquals(file.readBytes()) != true }
        sendChanges(exchange, to, changed, old.keys - new.keys)
    }

    /** 204 when nothing changed, else a zip of the changed files with the version and deleted paths as headers. */
    private fun sendChanges(exchange: HttpExchange, version: String, changed: Map<String, File>, deleted: Set<String>) {
        if (changed.isEmpty() && deleted.isEmpty()) return send(exchange, 204)
        val headers = mutableMapOf("X-Build-Version" to version)
        if (deleted.isNotEmpty()) headers["X-Delete-Files"] = deleted.sorted().joinToString(",")
        send(exchange, 200, zip(changed), "application/zip", headers)
    }

    private fun send(
        exchange: HttpExchange,
        code: Int,
        body: ByteArray? = null,
        type: String? = null,
        headers: Map<String, String> = emptyMap(),
    ) {
        headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        if (type != null) exchange.responseHeaders.set("Content-Type", type)
        if (body == null || body.isEmpty()) {
            exchange.sendResponseHeaders(code, -1)
        } else {
            exchange.sendResponseHeaders(code, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    private fun readJson(exchange: HttpExchange): JSONObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return JSONObject(text.ifBlank { "{}" })
    }

    /** The bearer token of the request when it is one this server issued. */
    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }
            ?.substring("Bearer ".length)
            ?.trim()
            ?.takeIf { it in knownTokens }

    private fun queryOf(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&")
            .map { it.split("=", limit = 2) }
            .filter { it.size == 2 }
            .associate { (name, value) -> decode(name) to decode(value) }

    private fun decode(text: String): String = URLDecoder.decode(text, Charsets.UTF_8)

    private fun versions(): List<String> =
        buildsDir.listFiles()?.filter { it.isDirectory }?.map { it.name }.orEmpty()

    private fun compareVersions(a: String, b: String): Int {
        val numberA = a.toBigIntegerOrNull()
        val numberB = b.toBigIntegerOrNull()
        return if (numberA != null && numberB != null) numberA.compareTo(numberB) else a.compareTo(b)
    }

    /** All files of a build folder by relative path with '/'. */
    private fun filesOf(dir: File): Map<String, File> =
        dir.walkTopDown().filter { it.isFile }.associateBy { it.relativeTo(dir).invariantSeparatorsPath }.toSortedMap()

    private fun zip(files: Map<String, File>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            files.forEach { (path, file) ->
                zip.putNextEntry(ZipEntry(path))
                zip.write(file.readBytes())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun contentType(extension: String): String = when (extension.lowercase()) {
        "html" -> "text/html; charset=utf-8"
        "js" -> "application/javascript; charset=utf-8"
        "css" -> "text/css; charset=utf-8"
        "json" -> "application/json"
        "png" -> "image/png"
        else -> "application/octet-stream"
    }

    private companion object {
        const val HOST = "127.0.0.1"
    }
}
