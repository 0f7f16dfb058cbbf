// Stand-in for the voice relay (ws://voice-relay.example:3000), which can't be had here: a small
// working replacement on Java-WebSocket. Every answer is computed from relay-data.json (channels,
// users, their permission per channel, talk-time limit) and the connected clients. Tests start it
// in-process; as a program it listens on 127.0.0.1:3000 and takes "USERID JSON" commands on stdin.
package relay

import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

class RelayServer(private val data: JSONObject, port: Int = 3000) : WebSocketServer(InetSocketAddress("127.0.0.1", port)) {

    private class Client(val conn: WebSocket, val user: JSONObject) {
        val userid: String = user.getString("device_id")
        val username: String = user.getString("username")
        var channel = 0
        var permission = ""
        @Volatile var speaking = false
        var lat = 0.0
        var lng = 0.0
        var limit: ScheduledFuture<*>? = null
    }

    private val clients = ConcurrentHashMap<WebSocket, Client>()
    private val timer = Executors.newSingleThreadScheduledExecutor()

    val started = java.util.concurrent.CountDownLatch(1)

    /** "USERID type" of every text message that reached the relay, in order. */
    val received = CopyOnWriteArrayList<String>()

    init { isReuseAddr = true }

    companion object {
        fun load(path: String = "stubs/relay-data.json") = JSONObject(File(path).readText())
    }

    private fun channels() = data.getJSONArray("channels").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun channel(id: Int) = channels().first { it.getInt("channel_id") == id }
    private fun permission(user: JSONObject, channelId: Int): String? = user.getJSONObject("channels").optString("$channelId").ifEmpty { null }
    private fun inChannel(id: Int) = clients.values.filter { it.channel == id }
    private fun msg(type: String, payload: Any) = JSONObject().put("type", type).put("payload", payload).toString()
    private fun toOthers(c: Client, text: String) = inChannel(c.channel).filter { it !== c }.forEach { it.conn.send(text) }
    /** Another client of c's channel who holds the floor. */
    private fun holder(c: Client) = inChannel(c.channel).firstOrNull { it.speaking && it !== c }
    private fun speaker(c: Client) = holder(c)?.let { JSONObject().put("userid", it.userid).put("username", it.username) }

    override fun onStart() {
        println("[relay] listening on $address")
        started.countDown()
    }
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
    override fun onError(conn: WebSocket?, ex: Exception) { println("[relay] error: ${ex.message}") }

    @Synchronized
    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        val c = clients.remove(conn) ?: return
        stopTalking(c, null)
        inChannel(c.channel).forEach { it.conn.send(msg("user_left", JSONObject().put("userid", c.userid))) }
    }

    /** Voice frames go to the others of the sender's channel while the sender holds the floor. */
    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        val c = clients[conn] ?: return
        if (!c.speaking) return
        val frame = ByteArray(message.remaining()).also { message.get(it) }
        inChannel(c.channel).filter { it !== c }.forEach { it.conn.send(frame) }
    }

    @Synchronized
    override fun onMessage(conn: WebSocket, text: String) {
        val json = JSONObject(text)
        val type = json.optString("type")
        val p = json.optJSONObject("payload") ?: JSONObject()
        if (type == "login") return login(conn, p)
        val c = clients[conn] ?: return
        received.add("${c.userid} $type")
        println("[relay] ${c.username}: $text")
        when (type) {
            "request_allowed_channels" -> conn.send(msg("allowed_channels", JSONArray(channels().mapNotNull { ch ->
                permission(c.user, ch.getInt("channel_id"))?.let { perm ->
                    JSONObject().put("channel_id", ch.getInt("channel_id")).put("name", ch.getString("name"))
                        .put("display_name", ch.getString("display_name")).put("is_default", ch.getBoolean("default")).put("permission", perm)
                }
            })))
            "switch_channel" -> {
                val id = p.optInt("channelId")
                val perm = permission(c.user, id) ?: return
                stopTalking(c, null)
                toOthers(c, msg("user_left", JSONObject().put("userid", c.userid)))
                join(c, id, perm)
                conn.send(msg("switch_channel_success", JSONObject().put("channelId", id)
                    .put("channelName", channel(id).getString("display_name")).put("permission", perm).put("active_speaker", speaker(c))))
            }
            "request_users_online" -> conn.send(msg("users_online", JSONArray(inChannel(c.channel).map {
                JSONObject().put("userid", it.userid).put("username", it.username).put("lat", it.lat).put("lng", it.lng)
            })))
            "user_speaking" -> if (p.optBoolean("speaking")) startTalking(c) else stopTalking(c, null)
            "update_location" -> {
                c.lat = p.optDouble("lat", 0.0); c.lng = p.optDouble("lng", 0.0)
                toOthers(c, msg("location_update", JSONObject().put("userid", c.userid).put("username", c.username).put("lat", c.lat).put("lng", c.lng)))
            }
        }
    }

    private fun login(conn: WebSocket, p: JSONObject) {
        val id = p.optString("userid")
        received.add("$id login")
        val users = data.getJSONArray("users")
        val user = (0 until users.length()).map { users.getJSONObject(it) }.firstOrNull { it.getString("device_id") == id }
        if (user == null) {
            println("[relay] unknown device id $id")
            conn.send(msg("login_failure", JSONObject().put("message", "Perangkat tidak terdaftar")))
            return
        }
        val last = p.optInt("last_channel", -1)
        val allowed = channels().filter { permission(user, it.getInt("channel_id")) != null }
        val ch = allowed.firstOrNull { it.getInt("channel_id") == last } ?: allowed.firstOrNull { it.getBoolean("default") } ?: allowed.first()
        val c = Client(conn, user)
        clients[conn] = c
        join(c, ch.getInt("channel_id"), permission(user, ch.getInt("channel_id"))!!)
        println("[relay] ${c.username} logged in to ${ch.getString("display_name")} (${c.permission})")
        conn.send(msg("login_success", JSONObject().put("username", c.username).put("channel_id", c.channel)
            .put("channel", ch.getString("display_name")).put("permission", c.permission).put("active_speaker", speaker(c))))
    }

    private fun join(c: Client, channelId: Int, perm: String) {
        c.channel = channelId
        c.permission = perm
        toOthers(c, msg("user_joined", JSONObject().put("userid", c.userid).put("username", c.username)))
    }

    /** One speaker per channel unless FULL DUPLEX; RX never talks; a talk ends at the data's limit. */
    private fun startTalking(c: Client) {
        val holder = holder(c)
        val refusal = when {
            c.permission == "RX" -> "Mode RX: Anda tidak diizinkan untuk bicara"
            holder != null && c.permission != "FULL DUPLEX" -> "Jalur sibuk: ${holder.username} sedang bicara"
            else -> null
        }
        if (refusal != null) return c.conn.send(msg("tx_interrupted", JSONObject().put("message", refusal)))
        if (c.speaking) return
        c.speaking = true
        speakingToChannel(c, null)
        c.limit = timer.schedule({ synchronized(this) { stopTalking(c, "timeout") } }, data.getLong("talk_limit_ms"), TimeUnit.MILLISECONDS)
    }

    private fun stopTalking(c: Client, reason: String?) {
        if (!c.speaking) return
        c.speaking = false
        c.limit?.cancel(false)
        speakingToChannel(c, reason)
    }

    private fun speakingToChannel(c: Client, reason: String?) {
        val payload = JSONObject().put("userid", c.userid).put("username", c.username).put("speaking", c.speaking)
        if (reason != null) payload.put("reason", reason)
        inChannel(c.channel).forEach { it.conn.send(msg("user_speaking", payload)) }
    }

    /** A server command (ping, tx_interrupted, update_permission, force_logout) to one user. */
    @Synchronized
    fun command(userid: String, json: String) {
        val cmd = JSONObject(json)
        clients.values.filter { it.userid == userid }.forEach { c ->
            if (cmd.optString("type") == "update_permission") c.permission = cmd.getJSONObject("payload").getString("permission")
            c.conn.send(json)
        }
    }

    override fun stop(timeout: Int) {
        timer.shutdownNow()
        super.stop(timeout)
    }
}

fun main(args: Array<String>) {
    val server = RelayServer(RelayServer.load(args.getOrElse(0) { "stubs/relay-data.json" }))
    server.start()
    while (true) {
        val line = readLine()?.trim() ?: break
        val parts = line.split(" ", limit = 2)
        if (parts.size == 2) server.command(parts[0], parts[1]) else if (line.isNotEmpty()) println("[relay] usage: USERID JSON")
    }
}
