package com.cynotro.workout

import android.app.Application
import android.os.Looper
import com.cynotro.workout.data.Workout
import com.cynotro.workout.data.WorkoutSettings
import java.net.InetAddress
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app-level tests: a MockWebServer in place of the workout server, the app's
 * composition root rebuilt around it, paired with token "tok".
 * [routes] maps "METHOD /path-after-/workout" (query left out) to a response; unrouted calls get 404.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: MockWebServer
    lateinit var app: Application
    val routes = mutableMapOf<String, () -> MockResponse>()
    val requests = mutableListOf<RecordedRequest>()

    @Before
    fun startApp() {
        server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                synchronized(requests) { requests += request }
                val path = request.path!!.substringBefore('?').removePrefix("/workout")
                return routes["${request.method} $path"]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        app = RuntimeEnvironment.getApplication()
        WorkoutSettings::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Workout.resetForTest()
        settings().baseUrl = server.url("/workout").toString()
        settings().token = "tok"
    }

    @After
    fun stopApp() {
        idle()
        server.shutdown()
        Workout.resetForTest()
    }

    fun settings(): WorkoutSettings = Workout.settings(app)

    fun json(body: String, code: Int = 200): MockResponse =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    fun route(key: String, code: Int = 200, body: () -> String) {
        routes[key] = { json(body(), code) }
    }

    /** Requests seen so far as "METHOD /path" (prefix removed, query kept). */
    fun seen(): List<String> = synchronized(requests) {
        requests.map { "${it.method} ${it.path!!.removePrefix("/workout")}" }
    }

    /** Runs the main looper and waits for background work until [done] holds (10 s at most). */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done() || System.currentTimeMillis() > end) return
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }
}
