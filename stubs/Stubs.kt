// Stand-in for the servers the app calls, run on this machine (README "Stand-ins (stubs/)").
// This file is the server program itself: HTTP on 127.0.0.1:80, HTTPS on :443 and the room
// WebSocket over TLS on :9501 (Rooms.kt), dispatching by Host header, plus the envelope the app's API
// objects speak (X-Sign, CryptoUtil's AES body with the same placeholder secrets, code/msg/data).
// stubs/hosts and the build's trust store point the code's own host names here.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.json.JSONObject

class Fail(val code: Int, msg: String) : Exception(msg)

fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)

fun obj(vararg p: Pair<String, Any?>) = JSONObject().apply { for ((k, v) in p) put(k, v ?: "") }

fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }.format(Date())

/** One request; [upload] holds the file part of a multipart body as (content type, bytes). */
class Call(val ex: HttpExchange) {
    val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
    val path: String = ex.requestURI.path
    val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
    val bytes: ByteArray = ex.requestBody.readBytes()
    val base get() = (if (ex is HttpsExchange) "https://" else "http://") + host
    var upload: Pair<String, ByteArray>? = null
    fun header(name: String): String? = ex.requestHeaders.getFirst(name)
    fun reply(status: Int, body: ByteArray, type: String, vararg headers: Pair<String, String>) {
        ex.responseHeaders.add("Content-Type", type)
        for ((k, v) in headers) ex.responseHeaders.add(k, v)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}

object Stubs {
    /** Handlers by Host name. Another stubs/ file adds its hosts here (and to stubs/hosts). */
    val routes = ConcurrentHashMap<String, (Call) -> Unit>()
    /** Served under /files/<name> on every host: uploads, share covers, the update package. */
    val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    val lock = Any()
    const val SECRET = "YOUR_API_SECRET"
    private var started = false
    private val random = SecureRandom()

    // Robolectric loads test classes once per sandbox; the servers and their state live in the
    // copy of this class that the JVM's own class loader holds, so the ports are bound once.
    private val home: Any by lazy {
        val sys = ClassLoader.getSystemClassLoader()
        if (javaClass.classLoader === sys) this
        else runCatching { sys.loadClass(javaClass.name).getField("INSTANCE").get(null) }.getOrDefault(this)
    }
    private fun fwd(name: String, vararg a: Any?) = home.javaClass.methods.first { it.name == name }.invoke(home, *a)

    /**
     * Starts the servers once per JVM; every test class and the start command call it. Settings
     * read on each request: -Dstubs.versionStatus (normal, update, force_update, group_update,
     * disabled), -Dstubs.latestVersion, -Dstubs.sourcesOff (kg,tx,kw,mg,wy or all).
     */
    @Synchronized
    fun start() {
        if (home !== this) { fwd("start"); return }
        if (started) return
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12", "SUN")
        FileInputStream(System.getProperty("stubs.keyStore", "target/stubs/server.p12")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(ks, pass) }
        // The first security provider's TLS (Conscrypt under Robolectric), its engine made now so
        // that the JDK's own TLS classes are not first set up after Conscrypt took over EC.
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null); createSSLEngine() }
        val lo = InetAddress.getByName(System.getProperty("stubs.ip", "127.0.0.1"))
        val https = HttpsServer.create(InetSocketAddress(lo, 443), 0).apply { httpsConfigurator = HttpsConfigurator(ssl) }
        for (s in listOf(HttpServer.create(InetSocketAddress(lo, 80), 0), https)) {
            s.createContext("/") { serve(it) }
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stubs-http").apply { isDaemon = true } }
            s.start()
        }
        Backend.install()
        Rooms.install()
        Music.install()
        Rooms.ws.setWebSocketFactory(DefaultSSLWebSocketServerFactory(ssl))
        Rooms.ws.start()
        started = true
    }

    /** Test hook: a signed-in account made without a verification code, in [role] (member, admin, super_admin); answers its login data. */
    fun newUser(name: String, role: String = "member"): String =
        if (home !== this) fwd("newUser", name, role) as String
        else synchronized(lock) { Backend.add(name, "$name@stub.example", "secret1").also { it.role = role }.login().toString() }

    private fun serve(ex: HttpExchange) = try {
        val c = Call(ex)
        val f = files[c.path.removePrefix("/files/")]
        when {
            c.path.startsWith("/files/") -> if (f != null) c.reply(200, f.second, f.first) else c.reply(404, ByteArray(0), "text/plain")
            else -> (routes[c.host] ?: { it.reply(404, "no stand-in for ${it.host}".toByteArray(), "text/plain") })(c)
        }
    } catch (e: Throwable) {
        e.printStackTrace()
        runCatching { ex.sendResponseHeaders(500, -1) }
    } finally {
        ex.close()
    }

    /** Keeps an upload under /files/ and answers the names the app's upload callers read. */
    fun store(c: Call): JSONObject {
        val (type, bytes) = c.upload ?: fail(400, "缺少文件")
        val name = "${files.size + 1}-${System.nanoTime() % 100000}." + type.substringAfter('/').replace("jpeg", "jpg")
        files[name] = type to bytes
        val url = "${c.base}/files/$name"
        return obj("url" to url, "cover_url" to url, "cover_path" to "/files/$name")
    }

    /**
     * The app's envelope around [fn] (action, request JSON, call → data, or null for an unknown
     * action): signed JSON bodies (AES when X-Encrypted-IV is sent, then the answer is AES too),
     * multipart upload_* actions, and the [unsigned] actions (GETs, plain POSTs); success answers
     * [ok] as code.
     */
    fun api(secret: String, ok: Int, unsigned: Set<String> = emptySet(), fn: (String, JSONObject, Call) -> Any?): (Call) -> Unit = { c ->
        val action = c.query["action"] ?: ""
        val iv = c.header("X-Encrypted-IV")
        val out = try {
            val upload = c.header("Content-Type")?.startsWith("multipart/") == true && action.startsWith("upload")
            val sign = c.header("X-Sign")
            if (sign == null && action !in unsigned && !upload) fail(401, "缺少签名")
            val body = when {
                upload -> multipart(c)
                c.ex.requestMethod == "GET" -> JSONObject(c.query)
                else -> {
                    val text = String(c.bytes, Charsets.UTF_8)
                    if (sign != null && sign != md5("${c.header("X-Timestamp")}${c.header("X-Nonce")}$text$secret")) fail(401, "签名校验失败")
                    // As a JSON server's parser does: a string may not hold a raw control character (a tab, a line break).
                    if (iv == null && Regex("\"(?:[^\"\\\\]|\\\\.)*\"").findAll(text).any { m -> m.value.any { it < ' ' } }) throw org.json.JSONException("控制字符")
                    JSONObject(if (iv != null) String(aes(Cipher.DECRYPT_MODE, secret, b64(iv), b64(text)), Charsets.UTF_8) else text.ifBlank { "{}" })
                }
            }
            val data = synchronized(lock) { fn(action, body, c) } ?: fail(404, "未知操作：$action")
            obj("code" to ok, "msg" to "success", "data" to data)
        } catch (f: Fail) {
            obj("code" to f.code, "msg" to f.message)
        } catch (e: org.json.JSONException) {
            obj("code" to 400, "msg" to "请求格式错误")
        }
        val text = out.toString().toByteArray()
        if (iv == null) c.reply(200, text, "application/json; charset=utf-8")
        else {
            val riv = ByteArray(16).also { random.nextBytes(it) }
            c.reply(200, b64(aes(Cipher.ENCRYPT_MODE, secret, riv, text)).toByteArray(), "text/plain",
                "X-Encrypted-Response" to "1", "X-Response-IV" to b64(riv))
        }
    }

    private fun multipart(c: Call): JSONObject {
        val s = String(c.bytes, Charsets.ISO_8859_1)
        val fields = JSONObject()
        for (part in s.split("--" + c.header("Content-Type")!!.substringAfter("boundary=")).drop(1).dropLast(1)) {
            val head = part.substringBefore("\r\n\r\n")
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("; name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if ("filename=" in head) c.upload = (Regex("Content-Type: *(\\S+)", RegexOption.IGNORE_CASE).find(head)?.groupValues?.get(1) ?: "application/octet-stream") to data
            else fields.put(name, String(data, Charsets.UTF_8))
        }
        return fields
    }

    fun md5(s: String): String = BigInteger(1, MessageDigest.getInstance("MD5").digest(s.toByteArray())).toString(16).padStart(32, '0')
    fun b64(s: String): ByteArray = Base64.getDecoder().decode(s)
    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
    fun aes(mode: Int, secret: String, iv: ByteArray, data: ByteArray): ByteArray = Cipher.getInstance("AES/CBC/PKCS5Padding").run {
        init(mode, SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret.toByteArray()), "AES"), IvParameterSpec(iv))
        doFinal(data)
    }

    /** Test hook: posts [json] to [host]'s [action] signed and encrypted as the app does (e.g. as a second account). */
    fun post(host: String, action: String, json: String, secret: String = SECRET): JSONObject {
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val body = b64(aes(Cipher.ENCRYPT_MODE, secret, iv, json.toByteArray()))
        val ts = (System.currentTimeMillis() / 1000).toString()
        val scheme = if (host == "rooms.example" || host == "share-api.example") "http" else "https"
        val conn = URL("$scheme://$host/index.php?action=$action").openConnection() as HttpURLConnection
        conn.doOutput = true
        for ((k, v) in listOf("X-Timestamp" to ts, "X-Nonce" to "stubs", "X-Sign" to md5(ts + "stubs" + body + secret), "X-Encrypted-IV" to b64(iv)))
            conn.setRequestProperty(k, v)
        conn.outputStream.use { it.write(body.toByteArray()) }
        val text = conn.inputStream.use { String(it.readBytes()) }
        return JSONObject(String(aes(Cipher.DECRYPT_MODE, secret, b64(conn.getHeaderField("X-Response-IV")), b64(text))))
    }

    /** Test hook: joins room [roomId] over the WebSocket as account [cid]; [received] collects what is pushed. */
    class WsUser(roomId: String, cid: String) : WebSocketClient(URI("wss://chat-server.example:9501")) {
        val received = CopyOnWriteArrayList<JSONObject>()
        private val join = obj("type" to "join", "room_id" to roomId, "ciyuanxi_id" to cid).toString()
        init { connectBlocking() }
        override fun onOpen(h: ServerHandshake) = send(join)
        override fun onMessage(text: String) { received += JSONObject(text) }
        override fun onClose(code: Int, reason: String, remote: Boolean) {}
        override fun onError(e: Exception) {}
    }
}
