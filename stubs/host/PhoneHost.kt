// Stand-in for the phone's part under Robolectric (the app's host here): a fresh process, the backend
// stand-in on this machine, a RadioService created for the app that runs the intents startService sends
// to it, and bindService handing back its binder. Shared by the start program and the tests.
package standin.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.TelmeZo.app.MainActivity
import com.TelmeZo.app.liveStream
import com.TelmeZo.app.player.RadioManager
import com.TelmeZo.app.player.RadioService
import com.bumptech.glide.Glide
import com.google.gson.Gson
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.backend.BackendStandIn
import java.time.Duration

object PhoneHost {
    val backend: BackendStandIn by lazy { BackendStandIn().start() }
    lateinit var app: Application
    lateinit var service: RadioService
    private var startId = 0
    private var binds = 0
    private val globals = listOf("com.TelmeZo.app.AudioServiceKt", "com.TelmeZo.app.LiveFragmentKt")
    private val firstValues = HashMap<java.lang.reflect.Field, String>()

    /** Boots the phone: a fresh process state pointed at the backend stand-in, and the radio service. */
    fun boot(): Application {
        app = RuntimeEnvironment.getApplication()
        System.setProperty("signalDbUrl", backend.url)
        backend.reset()
        freshProcess()
        Glide.tearDown()
        binds = 0
        liveStream = backend.url + "live"
        service = Robolectric.buildService(RadioService::class.java).create().get()
        val binder = service.onBind(Intent(app, RadioService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RadioService::class.java), binder)
        return app
    }

    /** Starts the app as the launcher does. */
    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Hands each intent sent with startService to the service that takes it (none takes other intents).
     * Robolectric records a bindService's intent among the started ones: those only bind.
     */
    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            if (intent.action == null && shadowOf(app).boundServiceConnections.size > binds) binds++
            else if (intent.component?.className == RadioService::class.java.name) service.onStartCommand(intent, 0, ++startId)
        }
    }

    /** Lets the phone run until the condition holds or the time is up; answers the condition. */
    fun runUntil(timeoutMs: Long = 10000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            deliver()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (condition()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }

    /** Lets the phone run for this long. */
    fun run(ms: Long) { runUntil(ms) { false } }

    // A new process starts with the app's top-level values as first set, no radio manager and no image cache.
    private fun freshProcess() {
        val gson = Gson()
        for (name in globals) for (field in Class.forName(name).declaredFields) {
            if (!java.lang.reflect.Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            val first = firstValues.getOrPut(field) { gson.toJson(field.get(null)) }
            field.set(null, gson.fromJson(first, field.genericType))
        }
        for (name in listOf("instance", "service")) RadioManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
}
