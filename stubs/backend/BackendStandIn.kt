// Stand-in for the station's backend ("signal database"): a small HTTP server on 127.0.0.1 that answers the app's GETs from JSON data files, stores its POSTs, and serves generated audio, images and an ICY live stream.
package standin.backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The backend the app reaches at SigDef's signalDbUrl, bound to 127.0.0.1 only.
 *
 * GET `<name>` or `<name>/` answers the collection `<name>`: the JSON text given by [put], else the
 * file `<name>.json` in [dataDir], with every `{base}` replaced by [url]; `Episode/<key>` answers the
 * episodes collection whatever the key, the empty one too. A collection with neither answers 404.
 * POST stats, iaps, download, emailsignup and shoutbox are kept (see [posts]) and answered "{}".
 * [reply] sets another answer for an endpoint's POSTs or a collection's GETs.
 * GET audio/<name>.wav answers a tone made in memory ([audioSeconds] long, or N seconds for a name
 * ending in "-Ns"), with Range support; img/<anything> a small PNG; live a redirect to [liveUrl].
 *
 * The live stream has a listener of its own because ExoPlayer looks the ICY header up as exactly
 * "icy-metaint", and the JDK's HTTP server would send it as "Icy-metaint", which the JVM's
 * HttpURLConnection (used under Robolectric) reports under that spelling only.
 */
class BackendStandIn(dataDir: File? = sampleDataDir(), private val port: Int = 0) {

    /** One POST as it arrived: its body and the headers the app sends. */
    data class Posted(val body: String, val apiKey: String?, val userID: String?, val contentType: String?)

    /** Folder of `<collection>.json` files, read on every request; null for none. */
    @Volatile var dataDir: File? = dataDir

    /** The title the live stream announces in its ICY metadata; a change is sent at the next block. */
    @Volatile var streamTitle: String = DEFAULT_STREAM_TITLE

    /** Audio bytes between two ICY metadata blocks (8192 bytes is about half a second). */
    @Volatile var icyMetaInt: Int = 8192

    /** Length of every generated audio file whose name does not say its own. */
    @Volatile var audioSeconds: Int = 90

    private var http: HttpServer? = null
    private var live: ServerSocket? = null
    private var pool: ExecutorService? = null
    @Volatile private var running = false
    private val liveClients: MutableSet<Socket> = ConcurrentHashMap.newKeySet()
    private val overrides = ConcurrentHashMap<String, String>()
    private val postLog = ConcurrentHashMap<String, MutableList<Posted>>()
    private val replies = ConcurrentHashMap<String, Pair<Int, String>>()
    private val getLog = CopyOnWriteArrayList<String>()
    private val audio = ConcurrentHashMap<String, ByteArray>()

    /** Base URL, ending in "/": what SigDef's signalDbUrl should be. */
    val url: String get() = "http://127.0.0.1:${checkNotNull(http) { "not started" }.address.port}/"

    /** The live stream's own address ([url] + "live" redirects here). */
    val liveUrl: String get() = "http://127.0.0.1:${checkNotNull(live) { "not started" }.localPort}/live"

    @Synchronized
    fun start(): BackendStandIn {
        if (running) return this
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "backend-stand-in").apply { isDaemon = true } }
        val server = HttpServer.create(InetSocketAddress(LOOPBACK, port), 0)
        server.createContext("/") { handle(it) }
        server.executor = threads
        server.start()
        val liveSocket = ServerSocket(0, 50, LOOPBACK)
        pool = threads; http = server; live = liveSocket; running = true
        threads.execute { acceptLive(liveSocket) }
        return this
    }

    @Synchronized
    fun stop() {
        if (!running) return
        running = false
        live?.close()
        liveClients.forEach { runCatching { it.close() } }
        http?.stop(0)
        pool?.shutdownNow()
    }

    /** Sets a collection's JSON text (it may use `{base}`), over the data folder's file. */
    fun put(collection: String, json: String) {
        overrides[checkName(collection)] = json
    }

    /** Sets a collection to these objects as Gson writes them (e.g. the app's own model classes). */
    fun put(collection: String, items: List<*>) = put(collection, Gson().toJson(items))

    /** The text a GET of the collection answers now, or null when it has none. */
    fun data(collection: String): String? {
        val text = overrides[collection]
            ?: dataDir?.let { File(it, "$collection.json") }?.takeIf { it.isFile }?.readText()
        return text?.replace("{base}", url)
    }

    /** Bodies POSTed to an endpoint (stats, iaps, download, emailsignup, shoutbox), oldest first. */
    fun posts(endpoint: String): List<String> = posted(endpoint).map { it.body }

    /** POSTs to an endpoint with their headers, oldest first. */
    fun posted(endpoint: String): List<Posted> = postLog[endpoint]?.toList() ?: emptyList()

    /** Waits up to [timeoutMs] for [count] POSTs to the endpoint (the app posts in the background). */
    fun awaitPosts(endpoint: String, count: Int = 1, timeoutMs: Long = 5000): List<String> {
        val end = System.currentTimeMillis() + timeoutMs
        while (posted(endpoint).size < count && System.currentTimeMillis() < end) Thread.sleep(20)
        return posts(endpoint)
    }

    /** Makes an endpoint's POSTs, or a collection's GETs, answer this instead (to test failures). */
    fun reply(endpoint: String, body: String, status: Int = 200) {
        replies[endpoint] = status to body
    }

    /** Request targets of the GETs received, oldest first (e.g. "/episodes", "/audio/ep1.wav"). */
    fun requests(): List<String> = getLog.toList()

    /** Forgets what [put], [reply] and the logs hold, and restores the default stream title. */
    fun reset() {
        overrides.clear(); replies.clear(); postLog.clear(); getLog.clear()
        streamTitle = DEFAULT_STREAM_TITLE
    }

    private fun handle(ex: HttpExchange) {
        try {
            val parts = (ex.requestURI.path ?: "/").split('/').filter { it.isNotEmpty() }
            when (ex.requestMethod.uppercase()) {
                "GET", "HEAD" -> get(ex, parts)
                "POST" -> post(ex, parts)
                else -> send(ex, 405, "method not allowed")
            }
        } catch (e: IOException) {
            // The client went away.
        } finally {
            ex.close()
        }
    }

    private fun get(ex: HttpExchange, parts: List<String>) {
        getLog += ex.requestURI.toString()
        val first = parts.firstOrNull()
        when {
            first == "audio" && parts.size == 2 && NAME.matches(parts[1]) && parts[1].endsWith(".wav") ->
                sendMedia(ex, audioFor(parts[1]), "audio/wav")
            first == "img" && parts.size >= 2 -> sendMedia(ex, Media.PNG, "image/png")
            first == "live" && parts.size == 1 -> {
                ex.responseHeaders.add("Location", liveUrl)
                send(ex, 302, "")
            }
            first == "Episode" && parts.size <= 2 -> sendCollection(ex, "episodes")
            first != null && parts.size == 1 && NAME.matches(first) -> sendCollection(ex, first)
            else -> send(ex, 404, "not found")
        }
    }

    private fun post(ex: HttpExchange, parts: List<String>) {
        val endpoint = parts.singleOrNull()
        if (endpoint !in POST_ENDPOINTS) return send(ex, 404, "not found")
        val h = ex.requestHeaders
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        postLog.computeIfAbsent(endpoint!!) { CopyOnWriteArrayList() }
            .add(Posted(body, h.getFirst("X-Api-Key"), h.getFirst("userID"), h.getFirst("Content-Type")))
        val (status, answer) = replies[endpoint] ?: (200 to "{}")
        send(ex, status, answer, JSON)
    }

    private fun sendCollection(ex: HttpExchange, collection: String) {
        replies[collection]?.let { (status, answer) -> return send(ex, status, answer, JSON) }
        val text = data(collection) ?: return send(ex, 404, "no data for $collection")
        send(ex, 200, text, JSON)
    }

    private fun send(ex: HttpExchange, status: Int, text: String, type: String = "text/plain; charset=utf-8") =
        sendBytes(ex, status, text.toByteArray(Charsets.UTF_8), type)

    private fun sendBytes(ex: HttpExchange, status: Int, bytes: ByteArray, type: String, from: Int = 0, length: Int = bytes.size) {
        ex.responseHeaders.add("Content-Type", type)
        if (ex.requestMethod.equals("HEAD", ignoreCase = true)) {
            ex.responseHeaders.add("Content-Length", length.toString())
            ex.sendResponseHeaders(status, -1)
            return
        }
        ex.sendResponseHeaders(status, if (length == 0) -1 else length.toLong())
        ex.responseBody.use { it.write(bytes, from, length) }
    }

    /** Answers the whole file, or the one byte range asked for ("bytes=a-b", "bytes=a-", "bytes=-n"). */
    private fun sendMedia(ex: HttpExchange, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        val total = bytes.size
        val m = ex.requestHeaders.getFirst("Range")?.let { RANGE.matchEntire(it.trim()) }
        if (m == null || (m.groupValues[1].isEmpty() && m.groupValues[2].isEmpty())) {
            return sendBytes(ex, 200, bytes, type)
        }
        val (a, b) = m.groupValues[1] to m.groupValues[2]
        val start: Long
        val end: Long
        if (a.isEmpty()) {
            start = maxOf(0L, total - b.toLong()); end = total - 1L
        } else {
            start = a.toLong(); end = if (b.isEmpty()) total - 1L else minOf(b.toLong(), total - 1L)
        }
        if (start >= total || start > end) {
            ex.responseHeaders.add("Content-Range", "bytes */$total")
            return sendBytes(ex, 416, ByteArray(0), type)
        }
        ex.responseHeaders.add("Content-Range", "bytes $start-$end/$total")
        sendBytes(ex, 206, bytes, type, start.toInt(), (end - start + 1).toInt())
    }

    private fun audioFor(name: String): ByteArray = audio.computeIfAbsent("$name@$audioSeconds") {
        val seconds = SECONDS_SUFFIX.find(name)?.groupValues?.get(1)?.toInt()?.coerceIn(1, 600) ?: audioSeconds
        Media.wav(name, seconds)
    }

    private fun acceptLive(socket: ServerSocket) {
        while (!socket.isClosed) {
            val client = try { socket.accept() } catch (e: IOException) { return }
            liveClients += client
            try {
                pool!!.execute { serveLive(client) }
            } catch (e: Exception) {
                liveClients -= client; client.close()
            }
        }
    }

    /** A plain HTTP/1.0 answer, written by hand so the header is sent as "icy-metaint". */
    private fun serveLive(client: Socket) {
        try {
            client.soTimeout = 10_000
            val lines = readHead(BufferedInputStream(client.getInputStream())) ?: return
            val request = lines.first().split(' ')
            val method = request.getOrNull(0)
            val target = request.getOrNull(1) ?: ""
            val headers = lines.drop(1).mapNotNull { line ->
                val colon = line.indexOf(':')
                if (colon > 0) line.substring(0, colon).trim().lowercase() to line.substring(colon + 1).trim() else null
            }.toMap()
            val out = BufferedOutputStream(client.getOutputStream())
            if (target.substringBefore('?') != "/live" || (method != "GET" && method != "HEAD")) {
                out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
                out.flush()
                return
            }
            getLog += "live:$target"
            val icy = headers["icy-metadata"] == "1"
            val metaInt = icyMetaInt
            val head = StringBuilder("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nCache-Control: no-cache\r\nConnection: close\r\n")
            if (icy) head.append("icy-metaint: $metaInt\r\n")
            out.write(head.append("\r\n").toString().toByteArray(Charsets.ISO_8859_1))
            out.flush()
            if (method == "GET") streamLive(out, if (icy) metaInt else 0)
        } catch (e: IOException) {
            // The listener went away, or the stand-in stopped.
        } catch (e: InterruptedException) {
            // The stand-in stopped.
        } finally {
            liveClients -= client
            runCatching { client.close() }
        }
    }

    /**
     * An endless WAV tone, sent [LIVE_LEAD_SECONDS] ahead and then at playing speed. With [metaInt]
     * above 0, a metadata block follows every [metaInt] bytes: the title when it is new to this
     * listener, else the empty block.
     */
    private fun streamLive(out: OutputStream, metaInt: Int) {
        var untilMeta = metaInt
        var sentTitle: String? = null
        fun write(bytes: ByteArray) {
            var off = 0
            while (off < bytes.size) {
                if (metaInt <= 0) { out.write(bytes, off, bytes.size - off); return }
                val n = minOf(untilMeta, bytes.size - off)
                out.write(bytes, off, n)
                off += n; untilMeta -= n
                if (untilMeta == 0) {
                    val title = streamTitle
                    out.write(Media.icyBlock(if (title != sentTitle) title else null))
                    sentTitle = title
                    untilMeta = metaInt
                }
            }
        }
        write(Media.wavHeader(Media.ENDLESS))
        val chunk = Media.SAMPLE_RATE / 10
        val buf = ByteArray(chunk * 2)
        val startNs = System.nanoTime()
        var sample = 0L
        while (running) {
            Media.tone(LIVE_FREQUENCY, sample, chunk, buf)
            write(buf)
            out.flush()
            sample += chunk
            val dueNs = (sample - LIVE_LEAD_SECONDS * Media.SAMPLE_RATE) * 1_000_000_000L / Media.SAMPLE_RATE
            val waitMs = (dueNs - (System.nanoTime() - startNs)) / 1_000_000
            if (waitMs > 0) Thread.sleep(waitMs)
        }
    }

    /** The request line and header lines, up to the blank line; null if the client sent none. */
    private fun readHead(input: InputStream): List<String>? {
        val bytes = java.io.ByteArrayOutputStream()
        var last4 = 0
        while (bytes.size() < 16_384) {
            val c = input.read()
            if (c < 0) break
            bytes.write(c)
            last4 = (last4 shl 8) or c
            if (last4 == 0x0D0A0D0A) break
        }
        val lines = bytes.toString(Charsets.ISO_8859_1).split("\r\n").filter { it.isNotEmpty() }
        return lines.ifEmpty { null }
    }

    companion object {
        const val DEFAULT_STREAM_TITLE = "Sample Artist - Sample Track"
        val POST_ENDPOINTS = setOf("stats", "iaps", "download", "emailsignup", "shoutbox")
        private const val LIVE_FREQUENCY = 440.0
        private const val LIVE_LEAD_SECONDS = 3
        private const val JSON = "application/json; charset=utf-8"
        private val LOOPBACK: InetAddress = InetAddress.getByName("127.0.0.1")
        private val NAME = Regex("[A-Za-z0-9._-]+")
        private val RANGE = Regex("bytes=(\\d*)-(\\d*)")
        private val SECONDS_SUFFIX = Regex("-(\\d+)s\\.wav$")

        private fun checkName(name: String): String = name.also { require(NAME.matches(it)) { "bad collection name: $it" } }

        /**
         * The sample data: the folder named by the system property "backend.data", else
         * stubs/backend/data in the working folder or the nearest parent that has one.
         */
        fun sampleDataDir(): File? {
            System.getProperty("backend.data")?.let { return File(it) }
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val candidate = File(dir, "stubs/backend/data")
                if (candidate.isDirectory) return candidate
                dir = dir.parentFile
            }
            return null
        }
    }
}

/** Runs the stand-in alone: `[port (default 8765)] [data folder (default the sample data)]`; blocks. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8765
    val dir = args.getOrNull(1)?.let { File(it) } ?: BackendStandIn.sampleDataDir()
    val backend = BackendStandIn(dir, port).start()
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    println("Backend stand-in at ${backend.url} with data from ${dir ?: "nowhere"}; live stream at ${backend.liveUrl}")
    CountDownLatch(1).await()
}
