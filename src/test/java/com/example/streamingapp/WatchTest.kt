/*
 * Robolectric tests for the episode, player, web player and download screens, each opened through
 * an intent carrying the extras those screens read. setUp calls StandIns.configure on the shared
 * application context and clears the bot flag before every test; some tests call configure again
 * afterwards, so those settings apply only to requests made after that call. The helpers
 * openEpisode, openPlayer and openDownload build and set up the activities. Checks then go through
 * shared Robolectric state: started intents (consumed by next()), the latest dialog, toasts and
 * the shadow DownloadManager. Some tests also read or write the Room history table through
 * AppDatabase.getInstance, or query the server with ApiClient.
 */
package com.example.streamingapp

import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.example.streamingapp.db.AppDatabase
import com.example.streamingapp.db.HistoryEntity
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.utils.SessionManager
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.material.appbar.MaterialToolbar
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    /**
     * One application context serves setUp, every intent, the Room lookups and the API client.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val video get() = StandIns.baseUrl.removeSuffix("api/") + "videos/sample.mp4"

    @Before
    fun setUp() {
        // Runs before the bot flag is written, so that flag is stored under the configuration this
        // call sets.
        StandIns.configure(context)
        SessionManager(context).saveIsBotDetected(false)
    }

    /**
     * setup() drives the activity through create, start and resume. The check given to
     * StandIns.waitFor is a non-empty episode title, meaning the episode detail has been bound to
     * the views. The controller is returned so callers can replay lifecycle steps such as pause
     * and resume.
     */
    private fun openEpisode(movie: String, id: Int): ActivityController<EpisodeActivity> {
        val intent = Intent(context, EpisodeActivity::class.java)
            .putExtra("movie_title", movie).putExtra("episode_id", id)
        val controller = Robolectric.buildActivity(EpisodeActivity::class.java, intent).setup()
        StandIns.waitFor { controller.get().text(R.id.iv_episode_title).isNotEmpty() }
        return controller
    }

    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun android.app.Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * nextStartedActivity removes the intent it returns from the shadow's queue, so successive
     * calls yield successive launches and null when none is left.
     */
    private fun android.app.Activity.next() = shadowOf(this).nextStartedActivity
    /**
     * The cast fails if no dialog has been shown or if the latest one is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * runBlocking lets the DAO call be made from the test. The result is null for an episode with
     * no saved row, which callers handle with ?.
     */
    private fun saved(episode: Int) = runBlocking { AppDatabase.getInstance(context).historyDao().getByEpisodeId(episode) }

    @Test
    fun episodeShowsItsNameAndLoadsTheNeighbourTapped() {
        val episode = openEpisode("Blade of the Morning Star", 101).get()
        assertEquals("Blade of the Morning Star", episode.text(R.id.tv_episode_movie_name))
        assertEquals("Episode 1", episode.text(R.id.iv_episode_title))
        // The play button is visible only once loading has finished; compare the
        // unreachable-server test below.
        assertTrue(episode.shown(R.id.iv_episode_play))
        // Episode 1 is first, so it has no previous neighbour and its button stays hidden.
        assertFalse(episode.shown(R.id.tv_episode_prev))
        assertEquals("Episode 2", episode.text(R.id.tv_episode_next))

        // The neighbour loads in the same activity: only the title changes, and no new screen is
        // started.
        episode.findViewById<View>(R.id.tv_episode_next).performClick()
        StandIns.waitFor { episode.text(R.id.iv_episode_title) == "Episode 2" }
        assertTrue(episode.shown(R.id.tv_episode_prev))
        assertEquals("Episode 1", episode.text(R.id.tv_episode_prev))
        assertEquals("Episode 3", episode.text(R.id.tv_episode_next))

        // The last episode has no next button and the first no prev button.
        episode.findViewById<View>(R.id.tv_episode_next).performClick()
        StandIns.waitFor { episode.text(R.id.iv_episode_title) == "Episode 3" }
        assertFalse(episode.shown(R.id.tv_episode_next))
        // Walks back from episode 3 to episode 1, waiting for each load before the next tap.
        for (name in listOf("Episode 2", "Episode 1")) {
            episode.findViewById<View>(R.id.tv_episode_prev).performClick()
            StandIns.waitFor { episode.text(R.id.iv_episode_title) == name }
        }
        assertFalse(episode.shown(R.id.tv_episode_prev))
        assertTrue(episode.shown(R.id.tv_episode_next))
    }

    @Test
    fun recommendationOpensItsMovieDetail() {
        val episode = openEpisode("Harbor Lights", 201).get()
        val list = episode.findViewById<RecyclerView>(R.id.rv_episode_recommendation)
        // A RecyclerView has no child views until it is measured and laid out, and getChildAt(0)
        // below depends on that.
        StandIns.laidOut(list, 800)
        val first = list.getChildAt(0)
        first.performClick()
        val detail = episode.next()
        assertEquals(MovieDetailActivity::class.java.name, detail.component?.className)
        // The detail intent's "name" extra must equal the title text shown on the tapped card.
        assertEquals(first.findViewById<TextView>(R.id.tv_movie_title_small).text, detail.getStringExtra("name"))
    }

    @Test
    fun watchIsSentToTheServerHistory() {
        StandIns.signIn(context, "watch-tester")
        val api = ApiClient(context).apiService()
        // The freshly signed-in member starts with an empty history on page 1, so the later match
        // on 202 can only come from this screen.
        assertTrue(api.getEpisodeHistory(1).execute().body()!!.data.isEmpty())

        openEpisode("Harbor Lights", 202)
        // Only opening the episode happens here, with no play tap, so merely showing an episode is
        // enough to add it to the server history.
        StandIns.waitFor { api.getEpisodeHistory(1).execute().body()!!.data.any { it.id == 202 } }
    }

    @Test
    fun continueWatchingShowsTheSavedPositionAgainOnResume() {
        val controller = openEpisode("Harbor Lights", 201)
        val episode = controller.get()
        assertFalse(episode.shown(R.id.tv_episode_continue_watch))

        // The row is written straight to Room after the screen loaded, so the screen can only
        // learn of it by querying again on resume.
        runBlocking { AppDatabase.getInstance(context).historyDao().insertHistory(HistoryEntity(201, 90_000L, 1L)) }
        controller.pause().resume()
        StandIns.waitFor { episode.shown(R.id.tv_episode_continue_watch) }
        // 90 000 ms is 1 min 30 s, shown as "01:30".
        assertEquals("Continue watching at 01:30", episode.text(R.id.tv_episode_continue_watch))

        episode.findViewById<View>(R.id.iv_episode_play).performClick()
        // The saved position travels to the player as the last_position extra.
        assertEquals(90_000L, episode.next().getLongExtra("last_position", -1))

        // The next episode has no saved position. Its lookup is held until the screen is laid
        // out, and then hides the line without touching views off the main thread.
        val lookups = mutableListOf<Runnable>()
        // Disk-IO tasks are captured instead of run, which holds the next episode's history
        // lookup. Other work still goes through DefaultTaskExecutor.
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun executeOnDiskIO(runnable: Runnable) = synchronized(lookups) { lookups += runnable; Unit }
        })
        val failures = mutableListOf<Throwable>()
        // Exceptions left uncaught on any thread are collected, so a crash on a worker thread
        // fails the assertion at the end instead of passing unnoticed.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> failures += e }
        try {
            episode.findViewById<View>(R.id.tv_episode_next).performClick()
            // Waits until episode 2 is bound and at least one lookup has been captured.
            StandIns.waitFor { episode.text(R.id.iv_episode_title) == "Episode 2" && synchronized(lookups) { lookups.isNotEmpty() } }
            // Advances the main looper 100 ms so pending main-thread work, such as layout, runs
            // before the held lookups.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            // The default executor is restored before the lookups run, so anything they post goes
            // through it.
            ArchTaskExecutor.getInstance().setDelegate(null)
            // Room refuses queries on the main thread, which this test runs on.
            thread { synchronized(lookups) { lookups.forEach { it.run() } } }.join()
            StandIns.waitFor { !episode.shown(R.id.tv_episode_continue_watch) }
            // Gives exceptions from other threads time to reach the handler before the list is
            // checked.
            Thread.sleep(200)
            assertEquals(emptyList<Throwable>(), failures)
        } finally {
            ArchTaskExecutor.getInstance().setDelegate(null)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun shareSendsTheEpisodeTextThroughAChooser() {
        val episode = openEpisode("Iron Orchard", 401).get()
        episode.findViewById<View>(R.id.btn_episode_share).performClick()
        val chooser = episode.next()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload is newer than some supported APIs, so the
        // deprecated one is used.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The expected text is the value_share_episode resource formatted with "Iron Orchard -
        // Full Movie" and the application id.
        assertEquals(context.getString(R.string.value_share_episode, "Iron Orchard - Full Movie", "com.example.streamingapp"),
            send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun playOpensThePlayerOnTheEpisodeUrl() {
        val episode = openEpisode("Moonlit Library", 501).get()
        episode.findViewById<View>(R.id.iv_episode_play).performClick()
        val player = episode.next()
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        // The player title joins the movie name and the episode name with " - ".
        assertEquals("Moonlit Library - Episode 1", player.getStringExtra("title"))
        assertEquals(video, player.getStringExtra("url"))
        assertEquals(501, player.getIntExtra("episode_id", 0))
        // The episode has no saved position, so play passes 0.
        assertEquals(0L, player.getLongExtra("last_position", -1))
    }

    @Test
    fun facebookEpisodeResolvesItsServerBeforePlaying() {
        val episode = openEpisode("The Laughing Kettle", 302).get()
        val play = episode.findViewById<View>(R.id.iv_episode_play)
        // For this episode, play opens a source dialog instead of starting the player right away.
        play.performClick()
        var chooser = dialog()
        for (id in listOf(R.id.select_video_s1_hd, R.id.select_video_s1_sd, R.id.select_video_s2, R.id.select_video_alt)) {
            assertEquals(View.VISIBLE, chooser.findViewById<View>(id)!!.visibility)
        }
        // The SD choice closes the dialog at once. Its URL is fetched asynchronously, so the test
        // peeks (without consuming) until a launch appears and only then takes it with next().
        chooser.findViewById<View>(R.id.select_video_s1_sd)!!.performClick()
        assertFalse(chooser.isShowing)
        StandIns.waitFor { shadowOf(episode).peekNextStartedActivity() != null }
        val player = episode.next()
        assertEquals(PlayerActivity::class.java.name, player.component?.className)
        assertEquals(video, player.getStringExtra("url"))
        assertEquals("Playing video", ShadowToast.getTextOfLatestToast())

        play.performClick()
        chooser = dialog()
        // The alternative source opens the web player immediately, with no wait before next().
        chooser.findViewById<View>(R.id.select_video_alt)!!.performClick()
        val web = episode.next()
        assertEquals(PlayerWebviewActivity::class.java.name, web.component?.className)
        assertEquals(video, web.getStringExtra("url"))
    }

    @Test
    fun unreachableServerEndsLoadingAndSaysSo() {
        val episode = openEpisode("The Laughing Kettle", 301).get()
        // The base URL is switched only after the episode has loaded, so only the requests that
        // follow fail.
        StandIns.configure(context, "app_base_url" to StandIns.unreachableUrl)
        val error = context.getString(R.string.desc_something_error)
        // resolving the Facebook video, then loading the next episode
        episode.findViewById<View>(R.id.iv_episode_play).performClick()
        dialog().findViewById<View>(R.id.select_video_s1_hd)!!.performClick()
        // A failed resolution shows the play button again and shows the error toast.
        StandIns.waitFor { episode.shown(R.id.iv_episode_play) }
        assertEquals(error, ShadowToast.getTextOfLatestToast())
        episode.findViewById<View>(R.id.tv_episode_next).performClick()
        // Tapping next hides the play button synchronously, before the request fails.
        assertFalse(episode.shown(R.id.iv_episode_play))
        StandIns.waitFor { episode.shown(R.id.iv_episode_play) }
        assertFalse(episode.shown(R.id.pb_episode_play))
        // Robolectric counts toasts per test: one for the failed resolution and one for the failed
        // episode load.
        assertEquals(2, ShadowToast.shownToastCount())
    }

    @Test
    fun serverDialogHidesMissingSourcesAndListsAlternatives() {
        val single = openEpisode("Cafe at the End of the Line", 902).get()
        single.findViewById<View>(R.id.iv_episode_play).performClick()
        val chooser = dialog()
        // Episode 902 has only an HD source, so every other option, including the server 2 label,
        // is GONE.
        for (id in listOf(R.id.select_video_s1_sd, R.id.select_video_s2, R.id.select_video_s2_label, R.id.select_video_alt)) {
            assertEquals(View.GONE, chooser.findViewById<View>(id)!!.visibility)
        }
        assertEquals(View.VISIBLE, chooser.findViewById<View>(R.id.select_video_s1_hd)!!.visibility)

        val episode = openEpisode("Cafe at the End of the Line", 901).get()
        episode.findViewById<View>(R.id.iv_episode_play).performClick()
        dialog().findViewById<View>(R.id.select_video_alt)!!.performClick()
        val servers = dialog().listView
        assertEquals(listOf("Server 1", "Server 2"), (0 until servers.adapter.count).map { servers.adapter.getItem(it).toString() })
        // Position 1 ("Server 2") opens the web player.
        servers.performItemClick(null, 1, 1)
        assertEquals(PlayerWebviewActivity::class.java.name, episode.next().component?.className)
    }

    @Test
    fun withoutEpisodeIdNoRequestIsSent() {
        // Port 0 lets the system choose a free port. Nothing answers on it, but any connection the
        // app tries would still be accepted; use closes the socket at the end.
        ServerSocket(0).use { server ->
            StandIns.configure(context, "app_base_url" to "http://localhost:${server.localPort}/api/")
            val intent = Intent(context, EpisodeActivity::class.java).putExtra("movie_title", "Harbor Lights")
            val episode = Robolectric.buildActivity(EpisodeActivity::class.java, intent).setup().get()
            StandIns.idle()
            // With a 500 ms timeout, accept throws SocketTimeoutException when no client connects,
            // which is the passing path. The AssertionError is not caught by that catch.
            server.soTimeout = 500
            try {
                server.accept().close()
                throw AssertionError("a request was sent")
            } catch (expected: SocketTimeoutException) {
            }
            // Without an episode_id the progress bar stays and play never appears.
            assertTrue(episode.shown(R.id.pb_episode_play))
            assertFalse(episode.shown(R.id.iv_episode_play))
        }
    }

    private fun openPlayer(url: String, episode: Int, from: Long): ActivityController<PlayerActivity> {
        val intent = Intent(context, PlayerActivity::class.java).putExtra("title", "Harbor Lights - Episode 1")
            .putExtra("url", url).putExtra("episode_id", episode).putExtra("last_position", from)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
    }

    @Test
    fun playerPlaysFromTheLastPositionAndSavesItWhenStopped() {
        val controller = openPlayer(video, 202, 30_000L)
        val activity = controller.get()
        assertEquals("Harbor Lights - Episode 1", activity.text(R.id.exo_player_title))
        val player = activity.findViewById<StyledPlayerView>(R.id.exo_player_view).player!!
        assertEquals(video, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // The window allows up to 10 s of playback before this read; the player starts at 30 000
        // ms.
        assertTrue(player.currentPosition in 30_000L until 40_000L)
        // the player's thread runs on Robolectric's clock, which stands still unless advanced
        StandIns.waitFor(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); player.isPlaying }
        // Pausing through the button saves the current position, still within the same window.
        activity.findViewById<View>(com.google.android.exoplayer2.ui.R.id.exo_play_pause).performClick()
        StandIns.waitFor { saved(202)?.lastPosition in 30_000L until 40_000L }

        player.seekTo(95_000L)
        // The lifecycle pause saves the position exactly, after the seek to 95 000.
        controller.pause()
        StandIns.waitFor { saved(202)?.lastPosition == 95_000L }
        controller.stop().destroy()

        val episode = openEpisode("Harbor Lights", 202).get()
        StandIns.waitFor { episode.shown(R.id.tv_episode_continue_watch) }
        // 95 000 ms is 1 min 35 s, shown as "01:35".
        assertEquals("Continue watching at 01:35", episode.text(R.id.tv_episode_continue_watch))
    }

    @Test
    fun fullScreenButtonTurnsTheScreen() {
        val controller = openPlayer(video, 0, 0L)
        val activity = controller.get()
        val button = activity.findViewById<View>(com.google.android.exoplayer2.ui.R.id.exo_fullscreen)
        button.performClick()
        // The first tap forces landscape and the second returns the orientation to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        button.performClick()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        controller.pause().stop().destroy()
    }

    @Test
    fun basicAuthGoesOnlyToWhatboxVideos() {
        // The server's handler thread writes while the test thread reads, hence the synchronized
        // map. A missing header is stored as a null value, so the key still counts toward size.
        val headers = java.util.Collections.synchronizedMap(mutableMapOf<String, String?>())
        val server = HttpServer.create(InetSocketAddress(0), 0)
        server.createContext("/") { ex ->
            headers[ex.requestURI.path] = ex.requestHeaders.getFirst("Authorization")
            // A length of -1 sends the 404 with no body. Only the request headers matter here.
            ex.sendResponseHeaders(404, -1)
            ex.close()
        }
        server.start()
        try {
            StandIns.configure(context, "video_auth_token" to "dXNlcjpwYXNz")
            val base = "http://localhost:${server.address.port}"
            val players = listOf(openPlayer("$base/whatbox/a.mp4", 0, 0L), openPlayer("$base/other/b.mp4", 0, 0L))
            // Both players request their media on their own, so the test waits for two recorded
            // paths.
            StandIns.waitFor { headers.size == 2 }
            // Only the path containing "whatbox" gets the configured token prefixed with "Basic ".
            assertEquals("Basic dXNlcjpwYXNz", headers["/whatbox/a.mp4"])
            assertNull(headers["/other/b.mp4"])
            players.forEach { it.pause().stop().destroy() }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun webPlayerLoadsThePageWithItsClients() {
        val intent = Intent(context, PlayerWebviewActivity::class.java)
            .putExtra("title", "Kettle - Episode 2").putExtra("url", video)
        val activity = Robolectric.buildActivity(PlayerWebviewActivity::class.java, intent).setup().get()
        assertEquals("Kettle - Episode 2", activity.findViewById<MaterialToolbar>(R.id.player_webview_toolbar).title)
        val web = activity.findViewById<WebView>(R.id.wv_player_alternative)
        assertEquals(video, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        // The web view client claims every navigation when given a null request.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, null as WebResourceRequest?))

        val chrome = shadowOf(web).webChromeClient
        // No poster exists before a custom view has been shown.
        assertNull(chrome.defaultVideoPoster)
        var hidden = false
        val full = View(activity)
        chrome.onShowCustomView(full, WebChromeClient.CustomViewCallback { hidden = true })
        // The full-screen view is attached to the window's decor view.
        assertEquals(activity.window.decorView, full.parent)
        assertNotNull(chrome.defaultVideoPoster)
        chrome.onHideCustomView()
        // Hiding the custom view calls the callback and detaches the view.
        assertTrue(hidden)
        assertNull(full.parent)
    }

    /**
     * Every download screen gets the same title. Each extra is passed as a string key and value.
     */
    private fun openDownload(vararg extras: Pair<String, String>): DownloadActivity {
        val intent = Intent(context, DownloadActivity::class.java).putExtra("title", "Kettle - Episode 2")
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        return Robolectric.buildActivity(DownloadActivity::class.java, intent).setup().get()
    }

    /**
     * Taps the button, waits for the confirmation dialog, accepts it, and lets pending work run.
     * Exactly one request must reach the shadow DownloadManager; that request is returned.
     */
    private fun confirmDownload(activity: DownloadActivity, button: Int): DownloadManager.Request {
        activity.findViewById<View>(button).performClick()
        StandIns.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIns.idle()
        val manager = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, manager.requestCount)
        return manager.getRequest(0)
    }

    @Test
    fun downloadFromTheEpisodeEnqueuesTheResolvedVideo() {
        val episode = openEpisode("The Laughing Kettle", 302).get()
        episode.findViewById<View>(R.id.btn_episode_download).performClick()
        val intent = episode.next()
        // The episode screen passes the comma-joined ids "fb-302,fb-301" in a single extra.
        assertEquals("fb-302,fb-301", intent.getStringExtra("fb_video_id"))
        val activity = Robolectric.buildActivity(DownloadActivity::class.java, intent).setup().get()
        assertEquals("The Laughing Kettle - Episode 2", activity.findViewById<MaterialToolbar>(R.id.download_toolbar).subtitle)
        assertTrue(activity.text(R.id.tv_download_about).contains("Kualitas SD"))
        assertTrue(activity.shown(R.id.btn_download_limited_hd))

        val request = shadowOf(confirmDownload(activity, R.id.btn_download_limited_hd))
        assertEquals("The Laughing Kettle - Episode 2", request.title)
        assertEquals(video, request.uri.toString())
        // The file is named after the title, with an ".mp4" suffix.
        assertTrue(request.destination.path!!.endsWith("/The Laughing Kettle - Episode 2.mp4"))
        // The resolved URL is not under whatbox, so no Authorization header is added.
        assertTrue(request.requestHeaders.none { it.first == "Authorization" })
        // After the confirmation, a further dialog offering a notification button is shown.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_download_notification))
    }

    @Test
    fun downloadButtonsFollowTheVideoIds() {
        val single = openDownload("fb_video_id" to "fb-902")
        // With one id only the SD button shows; with no id, neither SD nor HD shows.
        assertTrue(single.shown(R.id.btn_download_limited_sd))
        assertFalse(single.shown(R.id.btn_download_limited_hd))
        assertFalse(single.shown(R.id.btn_download_multi_reso))
        val none = openDownload()
        assertFalse(none.shown(R.id.btn_download_limited_sd))
        assertFalse(none.shown(R.id.btn_download_limited_hd))
    }

    @Test
    fun whatboxDownloadCarriesTheAuthToken() {
        StandIns.configure(context, "video_auth_token" to "dXNlcjpwYXNz")
        val activity = openDownload("fb_video_id" to "fb-whatbox", "fb_page_id" to "page")
        val request = shadowOf(confirmDownload(activity, R.id.btn_download_limited_sd))
        // android.util.Pair compares both members, so the header must match exactly.
        assertTrue(request.requestHeaders.contains(android.util.Pair("Authorization", "Basic dXNlcjpwYXNz")))
    }

    @Test
    fun multiResolutionListsServersByHost() {
        val activity = openDownload("video_alt" to "https://mirror.example/a.mp4,not a url")
        activity.findViewById<View>(R.id.btn_download_multi_reso).performClick()
        val servers = dialog().listView
        // The first entry is a URL and is labelled by its host. The second does not parse as a URL
        // and is labelled by its position, "Server 2".
        assertEquals(listOf("mirror.example", "Server 2"), (0 until servers.adapter.count).map { servers.adapter.getItem(it).toString() })
        // Choosing an entry opens its URL with ACTION_VIEW instead of enqueuing a download.
        servers.performItemClick(null, 0, 0)
        val link = activity.next()
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://mirror.example/a.mp4", link.dataString)
    }
}
