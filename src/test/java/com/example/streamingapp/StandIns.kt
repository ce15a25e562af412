package com.example.streamingapp

import android.content.Context
import android.os.Looper
import com.example.streamingapp.utils.setFirebaseRemoteConfig
import com.google.firebase.FirebaseApp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiServer
import java.io.File

/**
 * Starts the API stand-in once per test run on a free port and saves the remote config the way
 * SplashActivity does, with app_base_url pointing at that port. It also plays the system's part
 * of starting Firebase, whose init provider Robolectric does not run.
 */
object StandIns {
    private val server by lazy { ApiServer.start(0) }

    val baseUrl: String get() = "http://localhost:${server.address.port}/api/"

    /** Saves stubs/remote-config.json through setFirebaseRemoteConfig, with [overrides] applied. */
    fun configure(context: Context, vararg overrides: Pair<String, Any>) {
        if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
        val config = JsonParser().parse(File("stubs/remote-config.json").readText()) as JsonObject
        config.addProperty("app_base_url", baseUrl)
        for ((key, value) in overrides) config.addProperty(key, value.toString())
        val file = File.createTempFile("remote-config", ".json").apply { deleteOnExit() }
        file.writeText(config.toString())
        System.setProperty("remoteconfig.file", file.path)
        setFirebaseRemoteConfig(context)
        idle()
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
