package com.poc.global

import android.app.Application
import android.view.MotionEvent
import android.view.View
import host.Host
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import relay.RelayServer

/** The app started as the host starts it, against the relay stand-in on 127.0.0.1:3000. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        const val BUDI = "31416592653"
        const val SARI = "27182818284"
    }

    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var relay: RelayServer
    protected lateinit var service: PTTService
    protected open val talkLimitMs = 60000L
    private val clients = mutableListOf<Radio>()

    @Before
    fun startHost() {
        relay = startRelay()
        Host.prepare(app)
    }

    protected fun startRelay() = RelayServer(RelayServer.load().put("talk_limit_ms", talkLimitMs)).also {
        it.start()
        assertTrue(it.started.await(10, TimeUnit.SECONDS))
    }

    @After
    fun stopHost() {
        clients.forEach { it.closeBlocking() }
        WebSocketManager.getInstance(app).disconnect()
        // The app's singletons outlive a test: stop their audio threads and let the next test build new ones.
        PTTManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null)?.let { ptt ->
            (field(ptt, "audioRecorder") as AudioRecorder).release()
            (field(ptt, "audioPlayer") as AudioPlayer).stop()
        }
        listOf(WebSocketManager::class.java to "instance", PTTManager::class.java to "instance",
            AudioUtils::class.java to "instance", SoundManager::class.java to "INSTANCE").forEach { (cls, name) ->
            cls.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        relay.stop(1000)
    }

    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)

    /** PTTService as PocApplication started it, then Splash until it opens Main and the login's 1 s transition is over. */
    protected fun login(): ActivityController<MainActivity> {
        service = Robolectric.buildService(PTTService::class.java, shadowOf(app).nextStartedService).create().get()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertTrue(Host.until { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name })
        assertTrue(Host.until { !WebSocketManager.getInstance(app).isTransitioning })
        return Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    protected fun touch(view: View, action: Int) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
    }

    /** A second radio: a plain WebSocket client of the relay logged in as another user. */
    protected fun radio(userid: String = SARI): Radio = Radio(userid).also {
        clients.add(it)
        assertTrue(it.connectBlocking(5, TimeUnit.SECONDS))
        assertTrue(Host.until { it.of("login_success").isNotEmpty() })
    }

    class Radio(private val userid: String) : WebSocketClient(URI("ws://127.0.0.1:3000")) {
        val texts = CopyOnWriteArrayList<String>()
        val frames = CopyOnWriteArrayList<ByteArray>()
        override fun onOpen(handshake: ServerHandshake) { send(msg("login", JSONObject().put("userid", userid))) }
        override fun onMessage(message: String) { texts.add(message) }
        override fun onMessage(bytes: ByteBuffer) { frames.add(ByteArray(bytes.remaining()).also { bytes.get(it) }) }
        override fun onClose(code: Int, reason: String, remote: Boolean) {}
        override fun onError(ex: Exception) {}
        fun msg(type: String, payload: JSONObject) = JSONObject().put("type", type).put("payload", payload).toString()
        fun speaking(on: Boolean) = send(msg("user_speaking", JSONObject().put("speaking", on)))
        /** Messages of one type from the relay, their payload as text. */
        fun of(type: String) = texts.map { JSONObject(it) }.filter { it.getString("type") == type }.map { it.get("payload").toString() }
    }
}
