package com.example.streamingapp

import android.content.Context
import android.os.Looper
import android.view.View
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.utils.SessionManager
import com.example.streamingapp.utils.setFirebaseRemoteConfig
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.iab.omid.library.applovin.Omid
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiServer
import java.io.File
import java.util.Base64

/**
 * Starts the API stand-in once per test run on a free port and saves the remote config the way
 * SplashActivity does, with app_base_url pointing at that port. It also plays the system's part
 * of starting Firebase, whose init provider Robolectric does not run.
 */
object StandIns {
    private val server by lazy { ApiServer.start(0) }

    val baseUrl: String get() = "http://localhost:${server.address.port}/api/"

    /** An API address where nothing listens: every call fails there as without a network. */
    const val unreachableUrl = "http://localhost:1/api/"

    /** Saves stubs/remote-config.json through setFirebaseRemoteConfig, with [overrides] applied. */
    fun configure(context: Context, vararg overrides: Pair<String, Any>) {
        // AppLovin's SDK outlives the test that started it and posts Omid.activate to the main looper
        // seconds later; landing in a later test's set-up, before its ActivityThread exists, that
        // post fails. Omid.activate does nothing once Omid is active, so activate it here first.
        Omid.activate(context)
        startFirebase(context)
        val config = JsonParser().parse(File("stubs/remote-config.json").readText()) as JsonObject
        config.addProperty("app_base_url", baseUrl)
        for ((key, value) in overrides) config.addProperty(key, value.toString())
        val file = File.createTempFile("remote-config", ".json").apply { deleteOnExit() }
        file.writeText(config.toString())
        System.setProperty("remoteconfig.file", file.path)
        setFirebaseRemoteConfig(context)
        idle()
    }

    /** A Google ID token as the stand-in reads it: only the payload's claims count. */
    fun idToken(sub: String, name: String = sub): String {
        val claims = """{"sub":"$sub","name":"$name","email":"$sub@example.com"}"""
        return "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".s"
    }

    /** Signs [sub] in at the stand-in through the app's ApiService and saves the bearer token, as LoginActivity does. */
    fun signIn(context: Context, sub: String) = SessionManager(context).saveBearerToken(
        ApiClient(context).apiService().postMemberLogin("test", idToken(sub)).execute().body()!!.token
    )

    /** Measures and lays [view] out in a 1080 px wide window of [height], so a list binds its rows. */
    fun <T : View> laidOut(view: T, height: Int = 4000): T {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, height)
        return view
    }

    /** Starts Firebase as the manifest's FirebaseInitProvider does on a device. */
    fun startFirebase(context: Context) {
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
    }

    /**
     * A fresh process's Firebase: an earlier test's Firebase statics would outlive its application,
     * so they are cleared before the init provider runs again.
     */
    fun restartFirebase() {
        FirebaseApp.clearInstancesForTest()
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches")
            .apply { isAccessible = true }.invoke(null)
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.example.streamingapp.firebaseinitprovider")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [done] holds: network answers arrive from OkHttp's threads. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
