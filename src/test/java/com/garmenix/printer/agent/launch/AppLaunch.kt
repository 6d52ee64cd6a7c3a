/*
 * Runs the whole app end to end under Robolectric against loopback servers. launch() seeds the
 * backend with one LAN printer and a pairing code, starts the launcher activity, then loops,
 * advancing the main looper in 100 ms steps. follow() drains the activity and service starts the
 * app has queued since its last call. show() records each new activity controller and snapshots it
 * through snap(). The activities list is shared by all three, and its last entry is always the
 * screen in front, which is why the setup screen is read from it right after the first follow().
 */
package com.garmenix.printer.agent.launch

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.garmenix.printer.agent.GarmeNixApp
import com.garmenix.printer.agent.R
import java.io.File
import java.time.Duration
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import printer.LanPrinterStandIn
import stubs.backend.BackendStandIn

/**
 * The app's start in its host (tools/start.sh; kept out of the normal test run): starts the backend and
 * LAN printer stand-ins on loopback, launches MainActivity as the launcher would, follows the activities
 * and services the app starts, types the stand-in's URL and a pairing code into the setup screen and taps
 * connect, then keeps the main looper running for -Dlaunch.seconds. Each activity window it shows is
 * written to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class AppLaunch {
    /**
     * Wiped and recreated each time the class is built, so snap() numbers files from 01 on every
     * run.
     */
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    /**
     * Controllers in the order they were shown; launch() tears them down in reverse at the end.
     */
    private val activities = mutableListOf<ActivityController<out Activity>>()

    @Test
    fun launch() {
        // Falls back to 60 seconds when no launch.seconds property is given.
        val seconds = System.getProperty("launch.seconds", "60").toLong()
        val backend = BackendStandIn().start()
        val lan = LanPrinterStandIn(File("target/launch/lan-printer").apply { deleteRecursively(); mkdirs() })
        val lanPort = lan.start()
        // The store's staff have set up one receipt printer; the agent learns it from the backend.
        val printerId = backend.addPrinter(buildJsonObject {
            put("name", "Counter printer"); put("type", "receipt"); put("connection", "lan")
            put("ip_address", "127.0.0.1"); put("port", lanPort); put("paper_width", "80"); put("encoding", "utf-8")
        })
        val code = backend.issuePairingCode("Front counter")
        println("[launch] backend ${backend.baseUrl}, pairing code $code, LAN printer 127.0.0.1:$lanPort ($printerId)")

        val app = RuntimeEnvironment.getApplication() as GarmeNixApp
        // Resolves the launcher intent's component name to a class, so the first activity starts
        // as the launcher would start it.
        show(Robolectric.buildActivity(app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            .component!!.className.let { Class.forName(it) as Class<Activity> }).setup())
        follow(app)

        // The one user step: pair through the setup screen.
        val setup = activities.last().get()
        setup.findViewById<EditText>(R.id.et_url).setText(backend.baseUrl)
        setup.findViewById<EditText>(R.id.et_code).setText(code)
        setup.findViewById<Button>(R.id.btn_connect_code).performClick()

        val end = System.currentTimeMillis() + seconds * 1000
        var jobSent = false
        while (System.currentTimeMillis() < end) {
            // Advances Robolectric's clock by 100 ms and runs what is due, while the real sleep
            // gives network threads time between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
            follow(app)
            // The job is queued once, and only after the agent's printer cache has rows, which
            // means pairing and the printer sync have completed.
            if (!jobSent && app.db.let { kotlinx.coroutines.runBlocking { it.printerCacheDao().all() } }.isNotEmpty()) {
                jobSent = true
                backend.addJob(printerId, "test", buildJsonObject { put("source", "launch") })
                println("[launch] printer synced; a test job was put on the backend for $printerId")
            }
        }
        activities.filterNot { it.get().isFinishing }.forEach { snap(it.get()) }
        // Files of ten bytes or fewer are left out of the count.
        println("[launch] LAN printer received ${lan.received().count { it.length() > 10 }} job(s); " +
            "backend ACKs ${backend.acks()}; heartbeats ${backend.heartbeats().size}; screens in ${screens.path}")
        // runCatching keeps one controller's failure from stopping the teardown of the others.
        activities.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        lan.stop()
        backend.stop()
    }

    /** Starts what the app asked for since the last call, as the system would. */
    private fun follow(app: GarmeNixApp) {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedActivity ?: break
            val cls = Class.forName(intent.component!!.className) as Class<Activity>
            // The previous activity is paused and stopped unless it is already finishing, as the
            // system does when it moves an activity to the background.
            activities.lastOrNull()?.let { if (!it.get().isFinishing) it.pause().stop() }
            show(Robolectric.buildActivity(cls, intent).setup())
        }
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className) as Class<android.app.Service>
            // Each service class is created and started only the first time it is asked for; later
            // start requests for it are ignored.
            if (services.add(cls)) Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
    }

    /**
     * Declared after follow() but initialized with the instance, so it exists before any call.
     */
    private val services = mutableSetOf<Class<*>>()

    private fun show(controller: ActivityController<out Activity>) {
        activities += controller
        // Idling runs posted layout and start-up work, so the snapshot shows the drawn screen.
        shadowOf(Looper.getMainLooper()).idle()
        snap(controller.get())
        println("[launch] showing ${controller.get().javaClass.simpleName}")
    }

    /** Draws the activity's window into target/screens/NN-Name.png. */
    private fun snap(activity: Activity) {
        val view = activity.window.decorView
        // A window that is not laid out yet has no size, and a zero-sized bitmap cannot be
        // created, so nothing is written.
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Numbering comes from the files already present: with three screens written, the next one
        // is 04-Name.png.
        val n = screens.list()!!.size + 1
        File(screens, "%02d-%s.png".format(n, activity.javaClass.simpleName)).outputStream()
            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
