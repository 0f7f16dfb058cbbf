// Stand-in for the phone that runs the app (the README's start command): launches the app as
// Android would under Robolectric, the Application from the manifest, its launcher activity, then
// every activity and service the app starts, prints what each screen shows and writes a PNG of it.
package host

import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppHost {

    private val activities = mutableListOf<ActivityController<Activity>>()
    private val services = mutableListOf<Service>()

    @Test
    fun run() {
        val seconds = System.getProperty("host.seconds", "20").toLong()
        val app = RuntimeEnvironment.getApplication()
        Host.prepare(app, System.getProperty("host.androidId", Host.ANDROID_ID))
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("[host] ${app.javaClass.simpleName} started; launching ${launch.component!!.shortClassName}")
        @Suppress("UNCHECKED_CAST")
        activities.add(Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup())

        var shown = show(activities[0].get(), "")
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            startWhatTheAppStarted()
            shown = show(activities.lastOrNull { !it.get().isFinishing }?.get() ?: break, shown)
            Host.pump(200)
        }
        println("[host] done after $seconds s")
    }

    private fun startWhatTheAppStarted() {
        val shadowApp = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            val running = services.firstOrNull { cls.isInstance(it) }
            // startId here is services.size + 1, so repeated starts of the same service reuse one
            // id. Android gives each start request a new, increasing startId.
            if (running == null) services.add(Robolectric.buildService(cls, intent).create().startCommand(0, services.size + 1).get())
            else running.onStartCommand(intent, 0, services.size + 1)
            println("[host] service ${cls.simpleName} <- ${intent.action ?: "start"}")
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            val top = activities.lastOrNull { !it.get().isFinishing }
            // The top activity is reused only on a class match plus FLAG_ACTIVITY_SINGLE_TOP on
            // the intent. Android also honours a manifest singleTop launch mode and flags such as
            // FLAG_ACTIVITY_CLEAR_TOP, which this ignores.
            if (top != null && cls.isInstance(top.get()) && intent.flags and android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) {
                top.newIntent(intent)
            } else {
                activities.add(Robolectric.buildActivity(cls, intent).setup())
            }
            println("[host] activity ${cls.simpleName}")
        }
    }

    /** Prints the screen and writes its PNG when it differs from the one shown before. */
    private fun show(top: Activity, shown: String): String {
        val screen = "${top.javaClass.simpleName}: ${texts(top.window.decorView).joinToString(" | ").replace("\n", " / ")}"
        if (screen != shown) {
            println("[screen] $screen")
            snapshot(top)
        }
        return screen
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun snapshot(activity: Activity) {
        val root = activity.window.decorView
        if (root.width == 0 || root.height == 0) return
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/${activity.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[host] wrote ${file.path}")
    }
}
