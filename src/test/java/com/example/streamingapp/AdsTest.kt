/*
 * Robolectric tests of when and where the screens load ads. Each test turns ads on through
 * StandIns.configure with ad_status_enable and ad_provider, clears the bot flag, and builds
 * screens from unstarted ActivityControllers. It then checks the banner containers, the MAX native
 * ad positions, interstitial shows counted from ShadowLog, the watch-ad step before a download,
 * and the splash topic subscription. Asynchronous loads are awaited with StandIns.waitFor or
 * StandIns.idle.
 */
package com.example.streamingapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.nativeAds.adPlacer.MaxRecyclerAdapter
import com.example.streamingapp.utils.SessionManager
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.unity3d.services.banners.BannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

/** The ad rules of every screen, with ads turned on in the saved config and the bot flag cleared. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built once per test instance, and JUnit makes a new instance for each test.
     */
    private val session = SessionManager(context)
    /**
     * Recomputed on each use. A base URL ending in api/ loses that suffix and gets
     * videos/sample.mp4 appended, so the video sits beside the API path rather than under it.
     */
    private val video get() = StandIns.baseUrl.removeSuffix("api/") + "videos/sample.mp4"

    /**
     * Both steps are needed: the saved ad settings switch ads on for the provider, and a set bot
     * flag would keep them off, as the first test checks.
     */
    private fun adsOn(provider: String) {
        StandIns.configure(context, "ad_status_enable" to true, "ad_provider" to provider)
        session.saveIsBotDetected(false)
    }

    private inline fun <reified T : Activity> build(vararg extras: Pair<String, Any>): ActivityController<T> {
        val intent = Intent(context, T::class.java)
        // Int values go in as Int extras and everything else as its string form, so "id" to 1 is
        // read as an int while names and URLs are strings.
        for ((key, value) in extras) if (value is Int) intent.putExtra(key, value) else intent.putExtra(key, "$value")
        // Returns the controller unstarted, so each test decides which lifecycle steps to run.
        return Robolectric.buildActivity(T::class.java, intent)
    }

    /** Every screen that shows a provider banner, with the extras it needs. */
    private fun adScreens(): List<ActivityController<out Activity>> = listOf(
        build<MainActivity>(),
        build<MovieActivity>("type" to "popular"),
        build<GenreDetailActivity>("id" to 1, "name" to "Action"),
        build<MovieDetailActivity>("id" to 1, "name" to "Blade of the Morning Star", "image" to ""),
        build<EpisodeActivity>("episode_id" to 101, "movie_title" to "Blade of the Morning Star"),
        build<PlayerActivity>("title" to "Episode 1", "url" to video),
        build<DownloadActivity>("title" to "Episode 1", "video_alt" to video),
    )

    private fun Activity.container(id: Int): ViewGroup = findViewById(id)

    /** Interstitials shown so far: the stand-ins log each show under their SDK's name. */
    private fun shows(tag: String) = ShadowLog.getLogsForTag(tag).size

    @Test
    fun nothingLoadsWhileAdsAreOffOrTheBotFlagIsSet() {
        // First ads on with the bot flag set, then ads off with the flag cleared.
        for (botFlag in listOf(true, false)) {
            // In both passes, none of the three banner containers may gain a child. This is
            // checked once the episode title shows that the screen has loaded.
            StandIns.configure(context, "ad_status_enable" to botFlag, "ad_provider" to "ironsource_mediation")
            session.saveIsBotDetected(botFlag)
            val episode = build<EpisodeActivity>("episode_id" to 101).setup().get()
            StandIns.waitFor { episode.findViewById<TextView>(R.id.iv_episode_title).text == "Episode 1" }
            for (id in listOf(R.id.view_ironsource_ad_banner, R.id.view_unity_ad_banner, R.id.view_max_ad_banner)) {
                assertEquals(0, episode.container(id).childCount)
            }
        }
    }

    @Test
    fun ironSourceBannersAreDestroyedOnPauseAndMadeAnewOnResume() {
        adsOn("ironsource_mediation")
        for (screen in adScreens()) {
            // setup runs create, start and resume, so by the wait both the onCreate and the
            // onResume banner requests have been made.
            val activity = screen.setup().get()
            val container = activity.container(R.id.view_ironsource_ad_banner)
            StandIns.waitFor { container.childCount > 0 }
            // onResume's banner takes the place of the one onCreate made
            assertEquals(activity.javaClass.simpleName, 1, container.childCount)
            val banner = container.getChildAt(0)
            assertTrue(banner is IronSourceBannerLayout)
            screen.pause()
            // Pausing takes the banner out of the container, and resuming adds a different
            // IronSourceBannerLayout instance, so the test requires a new banner after each
            // resume.
            assertNull(banner.parent)
            screen.resume()
            assertEquals(1, container.childCount)
            assertTrue(container.getChildAt(0) is IronSourceBannerLayout)
            assertNotSame(banner, container.getChildAt(0))
            // The Unity container stays empty while IronSource is the provider.
            assertEquals(0, activity.container(R.id.view_unity_ad_banner).childCount)
        }
    }

    @Test
    fun unityBannerContainerShowsOnceLoaded() {
        adsOn("unity")
        for (screen in adScreens()) {
            val activity = screen.setup().get()
            val container = activity.container(R.id.view_unity_ad_banner)
            StandIns.waitFor { container.childCount > 0 }
            assertTrue(container.getChildAt(0) is BannerView)
            // The container is expected visible only once the load has finished, so idle runs the
            // pending work before the visibility check.
            StandIns.idle()
            assertEquals(View.VISIBLE, container.visibility)
            assertEquals(0, activity.container(R.id.view_ironsource_ad_banner).childCount)
        }
    }

    @Test
    fun maxBannersLoadOnEpisodePlayerDownloadAndMovieDetail() {
        adsOn("unity")
        // drop(4) keeps EpisodeActivity, PlayerActivity and DownloadActivity. Their MAX banner is
        // in place right after setup, with no wait.
        for (screen in adScreens().drop(4)) {
            val activity = screen.setup().get()
            assertTrue(activity.container(R.id.view_max_ad_banner).getChildAt(0) is MaxAdView)
        }
        // The MAX interstitial loaded by the episode screen is shown on download only once ready.
        val episode = adScreens()[4].setup().get()
        StandIns.waitFor { episode.findViewById<TextView>(R.id.iv_episode_title).text == "Episode 1" }
        episode.findViewById<View>(R.id.btn_episode_download).performClick()
        assertEquals(DownloadActivity::class.java.name, shadowOf(episode).nextStartedActivity.component!!.className)
        // adScreens()[3] is MovieDetailActivity, whose MAX banner sits in the header row at the
        // top of the episode list rather than in the activity layout.
        val detail = adScreens()[3].setup().get()
        val list = detail.findViewById<RecyclerView>(R.id.rv_movie_detail_episode)
        StandIns.waitFor { list.adapter != null && list.adapter!!.itemCount > 1 }
        StandIns.laidOut(list, 1920)
        assertTrue(list.getChildAt(0).findViewById<ViewGroup>(R.id.view_max_ad_banner).getChildAt(0) is MaxAdView)
        // the header bound again keeps a single banner
        list.adapter!!.notifyDataSetChanged()
        StandIns.laidOut(list, 1920)
        assertEquals(1, list.getChildAt(0).findViewById<ViewGroup>(R.id.view_max_ad_banner).childCount)
    }

    @Test
    fun homePlacesMaxNativeAdsFromPositionThreeEveryFourRows() {
        adsOn("unity")
        val main = build<MainActivity>().setup().get()
        val home = main.findViewById<RecyclerView>(R.id.rv_home)
        StandIns.waitFor { home.adapter is MaxRecyclerAdapter }
        val placer = (home.adapter as MaxRecyclerAdapter).adPlacer
        // Of positions 0 to 12, only 3, 7 and 11 are ad slots: the first at 3, then one every four
        // positions.
        assertEquals(listOf(3, 7, 11), (0..12).filter { placer.isAdPosition(it) })
    }

    @Test
    fun episodeShowsAnAdEveryIntervalOnPrevNextAndPlayingForcesOneWithoutCounting() {
        // Each provider logs its interstitial shows under its own tag. Counts are taken relative
        // to before because the first pass's shows are still in the log during the second.
        for ((provider, tag) in listOf("ironsource_mediation" to "IronSource", "unity" to "UnityAds")) {
            adsOn(provider)
            val before = shows(tag)
            val episode = build<EpisodeActivity>("episode_id" to 101).setup().get()
            val title = episode.findViewById<TextView>(R.id.iv_episode_title)
            fun go(button: Int, name: String) {
                episode.findViewById<View>(button).performClick()
                StandIns.waitFor { title.text == name }
            }
            StandIns.waitFor { title.text == "Episode 1" }
            go(R.id.tv_episode_next, "Episode 2")
            go(R.id.tv_episode_next, "Episode 3")
            // Two moves, Next and Next, show nothing.
            assertEquals(0, shows(tag) - before)
            episode.findViewById<View>(R.id.iv_episode_play).performClick()
            StandIns.idle()
            assertEquals(PlayerActivity::class.java.name, shadowOf(episode).nextStartedActivity.component!!.className)
            // Play shows one ad before PlayerActivity starts, and that ad does not count toward
            // the interval. The next move, Prev to Episode 2, is the third move and shows one; the
            // fourth shows none.
            assertEquals(1, shows(tag) - before)
            go(R.id.tv_episode_prev, "Episode 2")
            assertEquals(2, shows(tag) - before)
            go(R.id.tv_episode_prev, "Episode 1")
            assertEquals(2, shows(tag) - before)
        }
    }

    @Test
    fun downloadAsksToWatchTheAdThenRelabelsAndDownloads() {
        for (provider in listOf("ironsource_mediation", "unity")) {
            adsOn(provider)
            val download = build<DownloadActivity>("title" to "Episode 1", "video_alt" to video).setup().get()
            StandIns.idle()
            val button = download.findViewById<TextView>(R.id.btn_download_multi_reso)
            // The first tap only asks, through a dialog with desc_watch_ads_to_download, and
            // starts nothing.
            button.performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals(download.getString(R.string.desc_watch_ads_to_download),
                dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
            assertNull(shadowOf(download).nextStartedActivity)
            // Accepting shows the ad. Afterwards the button reads click_again_to_download, and the
            // next tap starts an intent whose data is the video URL.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            StandIns.idle()
            assertEquals(download.getString(R.string.click_again_to_download), button.text.toString())
            button.performClick()
            assertEquals(video, shadowOf(download).nextStartedActivity.dataString)
        }
    }

    @Test
    fun splashSubscribesToTheInfoTopic() {
        StandIns.restartFirebase()
        adsOn("unity")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // firebase-messaging queues the subscription here; its outcome (and so the "FCM Subscribe"
        // log) needs Play services and Firebase's servers, which this machine does not have.
        val topics = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        // Waits until the preference that holds firebase-messaging's queued topic operations
        // contains the expected entry for the info topic.
        StandIns.waitFor { topics.getString("topic_operation_queue", "")!!.contains("S!info") }
    }
}
