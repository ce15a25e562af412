/*
 * Drives SplashActivity and MainActivity under Robolectric against the API server that StandIns
 * starts, covering launch, the bot and connection checks, the home list, the bottom tabs, the
 * profile tab, the drawer, the toolbar, the exit dialog, the update prompt, the notification
 * permission and a notification url. Every test starts from setUp, which saves the remote config
 * and clears the bot flag. Every test ends in tearDown, which resets night mode and AppCompat's
 * activity registry. Tests act, then drain the main looper with StandIns.idle or waitFor until
 * network answers land, then call started() so each assertion sees only the intents started since
 * the previous call. Alerts are found by title and custom dialogs through the latest shown dialog.
 */
package com.example.streamingapp

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.applovin.sdk.AppLovinSdk
import com.example.streamingapp.fragments.MovieRowTabFragment
import com.example.streamingapp.utils.SessionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    /**
     * The application context, shared by the activities, SessionManager and StandIns, so config
     * and session state saved through it are what the activities read.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use shadows the current application and reads its queue of started
     * activities.
     */
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
    /**
     * Each use builds a new SessionManager over the same context; the tests rely on values saved
     * through one instance being read back through the next.
     */
    private val session get() = SessionManager(context)
    /**
     * The store link that the update prompt and the exit dialog's first rate click are expected to
     * open.
     */
    private val store = "market://details?id=com.example.streamingapp"

    @Before
    fun setUp() {
        // Saves the default remote config with app_base_url on the local server before any
        // activity is built.
        StandIns.configure(context)
        // The saved config leaves the bot flag set, so it is cleared here; otherwise every
        // MainActivity would open the bot dialog before the home list, and the bot tests set it
        // again themselves.
        session.saveIsBotDetected(false)
    }

    @After
    fun tearDown() {
        // Cleared before the night mode is reset, so that reset recreates no activity left over
        // from this or earlier tests.
        forgetEarlierActivities()
        // The default night mode is process-wide, so the dark mode that one test switches on would
        // otherwise reach the following tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
    }

    /** AppCompat recreates every activity it knows of on a night-mode switch, earlier tests' ones included. */
    private fun forgetEarlierActivities() = (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates")
        .apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()

    /**
     * Logs in at the server and saves the bearer token, so the next MainActivity sees a member.
     */
    private fun signIn(sub: String) = StandIns.signIn(context, sub)

    /**
     * setup() takes the activity through create, start, resume and visible; the optional intent
     * carries extras or flags, such as the restart intent after logout or the intent the splash
     * started.
     */
    private fun startMain(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Gives the view a real 1080 by 4000 px size, so a RecyclerView creates and binds child rows
     * that can be read and clicked.
     */
    private fun layout(view: View) = StandIns.laidOut(view)

    /** Activities started since the last call, oldest first. */
    private fun started(): List<Intent> = generateSequence { app.nextStartedActivity }.toList().reversed()

    /**
     * Turns ".MainActivity" into "MainActivity"; an implicit intent such as an ACTION_VIEW link
     * has no component and gives null.
     */
    private val Intent.screen get() = component?.shortClassName?.removePrefix(".")

    /** The showing alert dialog titled [title]. */
    private fun alert(title: String): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title }

    /**
     * Idles after the click, so work the button's listener posts to the main looper has run before
     * the caller asserts.
     */
    private fun AlertDialog.click(which: Int) {
        getButton(which).performClick()
        StandIns.idle()
    }

    /**
     * Searches only the most recently shown dialog, so the bot or exit dialog must be the latest
     * one when this is called.
     */
    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    /** Pulls [swipe] down as a finger does. */
    private fun pull(swipe: SwipeRefreshLayout) {
        // The layout gives the pull real distances to measure against; without it the gesture may
        // not reach the refresh threshold.
        layout(swipe)
        // Every event uses x = 500 and down time 0; only y changes through the gesture.
        fun touch(action: Int, y: Int) = swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 500f, y.toFloat(), 0))
        touch(MotionEvent.ACTION_DOWN, 10)
        // 38 moves, from y = 20 to y = 1500 in steps of 40 px, well past the distance that arms a
        // refresh.
        for (y in 20..1500 step 40) touch(MotionEvent.ACTION_MOVE, y)
        touch(MotionEvent.ACTION_UP, 1500)
        // The release has set refreshing on, but the listener has not run yet.
        assertTrue(swipe.isRefreshing)
        // The spinner calls the refresh listener when its settle animation ends, which Robolectric never draws.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(swipe.getChildAt(1))
    }

    // 1. launch

    private fun launchSplash(intent: Intent? = null): SplashActivity {
        // On a device the manifest's FirebaseInitProvider runs at process start; Robolectric installs no providers.
        StandIns.restartFirebase()
        // setup() runs the splash's onCreate, which saves the config and schedules the move to
        // MainActivity.
        return Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()
    }

    @Test
    fun splashSavesConfigSubscribesTopicAndOpensMainAfterThreeSeconds() {
        context.getSharedPreferences(context.getString(R.string.app_name), 0).edit().clear().commit()
        // Taken before the launch, so the delay before the splash finishes is measured from here.
        val start = System.currentTimeMillis()
        val splash = launchSplash()
        StandIns.idle()
        assertEquals(StandIns.baseUrl, session.getConfigString("app_base_url"))

        // The Timer's thread starts MainActivity, then finishes the splash.
        StandIns.waitFor { splash.isFinishing }
        // Three seconds at least must pass before the splash finishes.
        assertTrue(System.currentTimeMillis() - start >= 3_000)
        // The intent the splash started names MainActivity.
        assertEquals("MainActivity", app.nextStartedActivity.screen)
        // Firebase queues the topic; without Google Play services here it only logs and keeps it queued.
        val topics = context.getSharedPreferences("com.google.android.gms.appid", 0)
        // A 30 s limit instead of 10 s, since Firebase writes its topic queue from its own
        // threads.
        StandIns.waitFor(30_000) { topics.getString("topic_operation_queue", "")!!.contains("S!info") }
    }

    @Test
    fun splashSetsUpAppLovinOnlyWhenAdsAreOnAndNoBotIsFlagged() {
        // Ads on, so only the bot flag decides whether the splash sets up AppLovin.
        StandIns.configure(context, "ad_status_enable" to true)
        session.saveIsBotDetected(true)
        // "none" is a marker: if it survives the launch, the splash did not set AppLovin up.
        AppLovinSdk.getInstance(context).mediationProvider = "none"
        launchSplash()
        assertEquals("none", AppLovinSdk.getInstance(context).mediationProvider)
        session.saveIsBotDetected(false)
        launchSplash()
        // With the flag cleared, the launch sets the mediation provider to "max".
        assertEquals("max", AppLovinSdk.getInstance(context).mediationProvider)
        val intents = mutableListOf<Intent>()
        // Both splashes start MainActivity after their delay; waiting for both intents keeps
        // either timer from firing into a later test.
        StandIns.waitFor { intents += started(); intents.size == 2 }
    }

    // 2. bot check

    @Test
    fun botCheckCancelGoesOnAndAsksAgainUntilTheRightSumClearsTheFlag() {
        // The flag is set before the start, so MainActivity opens the bot dialog instead of the
        // home list.
        session.saveIsBotDetected(true)
        val first = startMain().get()
        // The home list is not inflated while the dialog is waiting.
        assertNull(first.findViewById<View>(R.id.rv_home))
        // Cancel closes the dialog and lets the home list load, but the flag stays set.
        dialogView(R.id.btn_dialog_bot_cancel).performClick()
        StandIns.idle()
        assertNotNull(first.findViewById<View>(R.id.rv_home))
        assertTrue(session.getBotDetected())

        // A new start shows the dialog again because the flag is still set.
        val main = startMain().get()
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialogView(R.id.et_dialog_bot_input) as EditText
        val submit = dialogView(R.id.btn_dialog_bot_submit)
        // The right answer is the sum of the two numbers the dialog shows.
        fun sum() = listOf(R.id.tv_dialog_bot_number_first, R.id.tv_dialog_bot_number_second)
            .sumOf { (dialogView(it) as TextView).text.toString().toInt() }
        // An empty input is refused with its own error text.
        submit.performClick()
        assertEquals("Masukkan nilai dengan benar", input.error)
        // A wrong sum gives a different error, empties the input and leaves the flag set.
        input.setText((sum() + 1).toString())
        submit.performClick()
        assertEquals("Nilai yang dimasukkan salah", input.error)
        assertEquals("", input.text.toString())
        assertTrue(session.getBotDetected())

        // The correct sum is given with spaces around it and still passes, so the input is trimmed
        // before the compare.
        input.setText(" ${sum()} ")
        submit.performClick()
        StandIns.idle()
        // The dialog closes, the flag is cleared and the home list is built.
        assertFalse(dialog.isShowing)
        assertFalse(session.getBotDetected())
        assertNotNull(main.findViewById<View>(R.id.rv_home))
    }

    // 3. connection check

    private val connectivity get() = context.getSystemService(ConnectivityManager::class.java)

    @Test
    fun privateDnsDialogShowsOverTheSetUpScreenButVpnBlocksTheSetUp() {
        // Only private DNS is on the active network, so the DNS alert shows over a home screen
        // that is already built.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { setUsePrivateDns(true) })
        val dns = startMain().get()
        assertNotNull(dns.findViewById<View>(R.id.rv_home))
        alert("Custom DNS Terdeteksi!")!!.click(AlertDialog.BUTTON_POSITIVE)
        // The alert's positive button finishes MainActivity.
        assertTrue(dns.isFinishing)

        // Private DNS is cleared, so only the VPN transport decides the next start.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties())
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        val vpn = startMain().get()
        // With a VPN the home list is never built and only the VPN alert appears.
        assertNull(vpn.findViewById<View>(R.id.rv_home))
        assertNull(alert("Custom DNS Terdeteksi!"))
        alert("VPN Terdeteksi!")!!.click(AlertDialog.BUTTON_POSITIVE)
        assertTrue(vpn.isFinishing)
    }

    // 4. home

    private fun homeList(main: MainActivity): RecyclerView {
        // The adapter is set only when the dashboard answer arrives from the network, hence the
        // wait before the layout.
        val rv = main.findViewById<RecyclerView>(R.id.rv_home)
        StandIns.waitFor { rv.adapter != null }
        layout(rv)
        return rv
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun homeShowsInfoSearchLatestAndGenreStripsThatOpenTheirScreens() {
        // started() drains whatever the launch itself started, so the intents read below come only
        // from the clicks.
        val rv = homeList(startMain().get())
        started()
        assertEquals("Welcome! New episodes every week.", rv.text(R.id.tv_home_info))
        rv.findViewById<View>(R.id.tv_home_info).performClick()
        rv.findViewById<View>(R.id.btn_home_search).performClick()
        // Child 0 is the row with the info text and search button; child 1 is the Latest Update
        // strip.
        val latest = rv.getChildAt(1)
        assertEquals("Latest Update", latest.text(R.id.tv_movies_section))
        // The inner list is laid out on its own before its first movie is clicked.
        latest.findViewById<RecyclerView>(R.id.rv_movies_section).run { layout(this); getChildAt(0).performClick() }
        latest.findViewById<View>(R.id.tv_movies_section_more).performClick()
        val section = rv.getChildAt(2)
        assertEquals("Action", section.text(R.id.tv_movies_section))
        section.findViewById<View>(R.id.tv_movies_section_more).performClick()

        // started() returns oldest first, so the five names follow the order of the five clicks.
        val (web, search, detail, more, genre) = started()
        assertEquals(listOf("WebviewActivity", "SearchActivity", "MovieDetailActivity", "MovieActivity", "GenreDetailActivity"),
            listOf(web, search, detail, more, genre).map { it.screen })
        assertEquals(session.getConfigString("marquee_info_url"), web.getStringExtra("url"))
        // The first Latest Update movie carries id 3.
        assertEquals(3, detail.getIntExtra("id", 0))
        assertEquals("Latest Update", more.getStringExtra("title"))
        assertEquals(1, genre.getIntExtra("id", 0))
        assertEquals("Action", genre.getStringExtra("name"))
    }

    @Test
    fun bannedMemberGetsTheBannedDialogThatOffersContactAndExit() {
        signIn("member-banned")
        val main = startMain().get()
        // The ban is known only after a network answer, hence the wait for the alert.
        StandIns.waitFor { alert("Akun Diblokir") != null }
        val dialog = alert("Akun Diblokir")!!
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        // The negative button opens the community link and finishes the activity.
        dialog.click(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("https://example.com/community", started().last().dataString)
        assertTrue(main.isFinishing)
    }

    @Test
    fun failedDashboardShowsErrorViewWhoseRetryLoadsAgain() {
        // Nothing listens at this address, so the dashboard call fails.
        StandIns.configure(context, "app_base_url" to StandIns.unreachableUrl)
        val main = startMain().get()
        val error = main.findViewById<View>(R.id.layout_error_view)
        StandIns.waitFor { error.visibility == View.VISIBLE }
        // The failed load leaves the home list without an adapter.
        assertNull(main.findViewById<RecyclerView>(R.id.rv_home).adapter)

        // The working config is restored before retry, so the second load succeeds.
        StandIns.configure(context)
        main.findViewById<View>(R.id.btn_error_retry).performClick()
        // The error view hides as soon as retry is clicked, before any answer arrives.
        assertEquals(View.GONE, error.visibility)
        homeList(main)
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun pullToRefreshLoadsTheDashboardAgain() {
        val main = startMain().get()
        val rv = homeList(main)
        // Kept so the refresh can be seen as a new adapter instance.
        val first = rv.adapter
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_home)
        pull(swipe)
        // The refresh is done when a different adapter is set and the spinner has stopped.
        StandIns.waitFor { rv.adapter !== first && !swipe.isRefreshing }
    }

    // 5. ongoing, popular and movie tabs

    /** Picks [item] in the bottom navigation and waits for the first page of its [list]. */
    private fun tab(main: MainActivity, item: Int, list: Int): RecyclerView {
        // Setting selectedItemId runs the navigation listener as a tap would.
        main.findViewById<BottomNavigationView>(R.id.main_bottom_navigation).selectedItemId = item
        StandIns.idle()
        val rv = main.findViewById<RecyclerView>(list)
        // The tab's first page comes from the network; the wait ends once the adapter has any
        // item.
        StandIns.waitFor { rv.adapter!!.itemCount > 0 }
        layout(rv)
        return rv
    }

    /**
     * Children without a view of that id, such as a loading row, are skipped.
     */
    private fun RecyclerView.rows(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id) }

    @Test
    fun ongoingTabListsOngoingMoviesUnderDayHeaders() {
        val rv = tab(startMain().get(), R.id.page_ongoing, R.id.rv_ongoing_fragment)
        // Six ongoing movies, in the order the list shows them.
        assertEquals(listOf("Skyward Caravan", "Blade of the Morning Star", "Starlight Bakery", "The Laughing Kettle",
            "Moonlit Library", "Cafe at the End of the Line"), rv.rows(R.id.tv_movie_title_ongoing).map { it.text.toString() })
        // A row whose day header is hidden maps to null; here only the sixth row has none.
        assertEquals(listOf("Minggu", "Senin", "Selasa", "Rabu", "Jumat", null),
            rv.rows(R.id.btn_movie_ongoing).map { if (it.visibility == View.VISIBLE) it.text.toString() else null })
        started()
        rv.getChildAt(0).performClick()
        // The first row opens MovieDetailActivity with id 7.
        assertEquals(7, started().single { it.screen == "MovieDetailActivity" }.getIntExtra("id", 0))
    }

    @Test
    fun popularTabPagesWithTheLoadingRowAndRefreshes() {
        val main = startMain().get()
        val rv = tab(main, R.id.page_popular, R.id.rv_popular_fragment)
        // The first page gives 11 items, with the loading row as the 11th.
        assertEquals(11, rv.adapter!!.itemCount)
        assertNotNull(rv.getChildAt(10).findViewById<View>(R.id.pb_loading_row))
        // The loading row is on screen, so the next page is asked for.
        StandIns.waitFor { rv.adapter!!.itemCount == 12 }
        pull(main.findViewById(R.id.swipe_refresh_popular))
        // The refresh drops back to the first page's 11 items.
        StandIns.waitFor { rv.adapter!!.itemCount == 11 }
        started()
        rv.getChildAt(0).performClick()
        // The first popular row hands the movie's title to the next screen as "name".
        assertEquals("Moonlit Library", started().single().getStringExtra("name"))

        // A next page that fails while the API can't be reached is asked for again on the next scroll.
        val popular = main.supportFragmentManager.findFragmentByTag("popular")!!
        // isLoading is private in MovieRowTabFragment, so it is read by reflection.
        val loading = MovieRowTabFragment::class.java.getDeclaredField("isLoading").apply { isAccessible = true }
        StandIns.configure(context, "app_base_url" to StandIns.unreachableUrl)
        // A 700 px window lets the list scroll, and 100 000 px reaches the end while the API
        // cannot be reached.
        StandIns.laidOut(rv, 700).scrollBy(0, 100_000)
        // The scroll asked for the next page at once.
        assertTrue(loading.get(popular) as Boolean)
        // The failed call clears isLoading again, so a later scroll can ask once more.
        StandIns.waitFor { !(loading.get(popular) as Boolean) }
        StandIns.configure(context)
        // Scrolling up and then down again gives a new scroll to the end, now with a working API.
        rv.scrollBy(0, -100_000)
        rv.scrollBy(0, 100_000)
        StandIns.waitFor { rv.adapter!!.itemCount == 12 }
    }

    @Test
    fun movieTabListsMoviesAndEveryTabStaysAliveWhenAnotherIsShown() {
        val main = startMain().get()
        val popular = tab(main, R.id.page_popular, R.id.rv_popular_fragment)
        // Switching to the movie tab after the popular one leaves both fragments in place.
        val rv = tab(main, R.id.page_movie, R.id.rv_movie_fragment)
        assertEquals(listOf("Iron Orchard", "Quiet Summer Rain", "Last Train to Kestrel"),
            rv.rows(R.id.tv_movie_title_row).map { it.text.toString() })
        val fragments = main.supportFragmentManager
        // One fragment per visited tab, kept in the order they were first shown.
        assertEquals(listOf("home", "popular", "movie"), fragments.fragments.map { it.tag })
        // Only the fragment on screen is not hidden.
        assertEquals(listOf(true, true, false), fragments.fragments.map { it.isHidden })
        // Going back to popular gives the same RecyclerView instance, so its fragment and view
        // were kept, not built again.
        assertTrue(popular === tab(main, R.id.page_popular, R.id.rv_popular_fragment))
        assertTrue(fragments.findFragmentByTag("movie")!!.isHidden)
    }

    // 6. profile tab

    private fun profile(main: MainActivity): View {
        main.findViewById<BottomNavigationView>(R.id.main_bottom_navigation).selectedItemId = R.id.page_profile
        StandIns.idle()
        // requireView fails if the profile fragment has no view yet.
        return main.supportFragmentManager.findFragmentByTag("profile")!!.requireView()
    }

    private fun clickAll(root: View, vararg ids: Int): List<String?> {
        // Drains earlier intents, so the returned list holds only those from these clicks, in
        // click order.
        started()
        ids.forEach { root.findViewById<View>(it).performClick() }
        return started().map { it.screen }
    }

    @Test
    fun profileTabShowsTheMemberAndAfterLogoutOffersLoginToTheGuest() {
        signIn("member-demo")
        var root = profile(startMain().get())
        // A member gets no login button.
        assertEquals(View.GONE, root.findViewById<View>(R.id.btn_profile_login).visibility)
        // The member's name arrives from the network.
        StandIns.waitFor { root.text(R.id.tv_profile_user_name) == "Demo Member" }
        assertEquals("demo@example.com", root.text(R.id.tv_profile_user_email))
        assertEquals(listOf("FavoriteActivity", "HistoryActivity", "RequestActivity"),
            clickAll(root, R.id.layout_profile_favorite, R.id.layout_profile_history, R.id.layout_profile_request))
        root.findViewById<View>(R.id.layout_profile_logout).performClick()
        // Logout removes the bearer token.
        assertNull(session.getBearerToken())
        val restart = started().single()
        assertEquals("MainActivity", restart.screen)
        // The restart intent carries exactly NEW_TASK and CLEAR_TASK, so the old task is cleared.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)

        // MainActivity is started from the restart intent, now as a guest.
        root = profile(startMain(restart).get())
        assertEquals(View.GONE, root.findViewById<View>(R.id.layout_profile_logout).visibility)
        // For a guest the login button and each member-only entry open LoginActivity, while
        // setting and about open their own screens.
        assertEquals(listOf("LoginActivity", "LoginActivity", "LoginActivity", "LoginActivity", "SettingActivity", "AboutActivity"),
            clickAll(root, R.id.btn_profile_login, R.id.layout_profile_favorite, R.id.layout_profile_history,
                R.id.layout_profile_request, R.id.layout_profile_setting, R.id.layout_profile_about))
    }

    // 7. drawer and header

    @Test
    fun drawerItemsOpenTheirScreensForAGuest() {
        // An empty instagram_url makes that drawer item show a toast instead of starting anything.
        StandIns.configure(context, "instagram_url" to "")
        val drawer = startMain().get().findViewById<NavigationView>(R.id.main_drawer_navigation)
        started()
        // 13 items are picked, but only 12 intents follow, since the instagram item starts
        // nothing.
        listOf(R.id.drawer_completed, R.id.drawer_favorite, R.id.drawer_history, R.id.drawer_request, R.id.drawer_genre,
            R.id.drawer_setting, R.id.drawer_about, R.id.drawer_info, R.id.drawer_faq, R.id.drawer_privacy,
            R.id.drawer_banned_accounts, R.id.drawer_support_us, R.id.drawer_instagram)
            .forEach { drawer.menu.performIdentifierAction(it, 0) }
        val intents = started()
        // The twelfth intent has no component: it is the ACTION_VIEW link of the support item.
        assertEquals(listOf("MovieActivity", "LoginActivity", "LoginActivity", "LoginActivity", "GenreActivity",
            "SettingActivity", "AboutActivity", "WebviewActivity", "WebviewActivity", "WebviewActivity", "WebviewActivity", null),
            intents.map { it.screen })
        // The completed item opens MovieActivity with type "completed".
        assertEquals("completed", intents[0].getStringExtra("type"))
        // The info, faq and privacy items all open WebviewActivity and differ only in
        // data_setting.
        assertEquals(listOf("update_info", "faq", "privacy_policy"), intents.subList(7, 10).map { it.getStringExtra("data_setting") })
        // The banned accounts item also opens WebviewActivity, with a url extra instead of
        // data_setting.
        assertEquals("https://example.com/banned-accounts", intents[10].getStringExtra("url"))
        assertEquals("https://example.com/donate", intents[11].dataString)
        assertEquals("Sorry, link not available", ShadowToast.getTextOfLatestToast())

        // The guest header's login button opens LoginActivity.
        drawer.getHeaderView(0).findViewById<View>(R.id.drawer_btn_login).performClick()
        assertEquals("LoginActivity", started().single().screen)
    }

    @Test
    fun memberHeaderShowsProfileAndDrawerOpensMemberScreens() {
        signIn("member-demo")
        val main = startMain().get()
        val drawer = main.findViewById<NavigationView>(R.id.main_drawer_navigation)
        val header = drawer.getHeaderView(0)
        assertEquals(View.GONE, header.findViewById<View>(R.id.drawer_btn_login).visibility)
        // The header's name arrives from the network.
        StandIns.waitFor { header.text(R.id.drawer_user_name) == "Demo Member" }
        assertEquals("demo@example.com", header.text(R.id.drawer_user_email))
        // The toolbar also shows the member's name.
        assertEquals("Demo Member", main.window.decorView.text(R.id.main_toolbar_user_name))
        started()
        listOf(R.id.drawer_favorite, R.id.drawer_history, R.id.drawer_request).forEach { drawer.menu.performIdentifierAction(it, 0) }
        assertEquals(listOf("FavoriteActivity", "HistoryActivity", "RequestActivity"), started().map { it.screen })
    }

    // 8. toolbar menu, exit dialog, update prompt, notification permission and url

    @Test
    fun toolbarSwitchesToDarkModeAndShowsOnlyTheOtherToggle() {
        val menu = startMain().get().findViewById<Toolbar>(R.id.main_toolbar).menu
        assertTrue(menu.findItem(R.id.dark_mode).isVisible)
        assertFalse(menu.findItem(R.id.light_mode).isVisible)
        // Cleared just before the switch, so the night-mode change recreates no activity from
        // earlier tests.
        forgetEarlierActivities()
        menu.performIdentifierAction(R.id.dark_mode, 0)
        // The choice is saved in the session as well as set as the default night mode.
        assertTrue(session.getIsDarkMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        // A new MainActivity started in dark mode shows only the light mode toggle.
        val again = startMain().get().findViewById<Toolbar>(R.id.main_toolbar).menu
        assertFalse(again.findItem(R.id.dark_mode).isVisible)
        assertTrue(again.findItem(R.id.light_mode).isVisible)
        again.performIdentifierAction(R.id.donate_us, 0)
        // The toolbar's donate item opens the donate link.
        assertEquals("https://example.com/donate", started().last().dataString)
    }

    @Test
    fun backShowsExitDialogWhoseButtonsRateWithHttpsFallbackDonateCancelAndExit() {
        val main = startMain().get()
        started()
        main.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        // The first rate click opens the store link, since Robolectric does not yet check whether
        // anything resolves it.
        dialogView(R.id.btn_dialog_exit_rate_us).performClick()
        dialogView(R.id.btn_dialog_exit_donate).performClick()
        // Without a store app the rating page opens over https.
        app.checkActivities(true)
        val browser = ComponentName("org.example.browser", "Browser")
        // The only resolver added is a browser for https VIEW intents.
        shadowOf(context.packageManager).addActivityIfNotPresent(browser)
        shadowOf(context.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        dialogView(R.id.btn_dialog_exit_rate_us).performClick()
        // In order: the first rate click, the donate click, then the https fallback.
        assertEquals(listOf(store, "https://example.com/donate", "https://play.google.com/store/apps/details?id=com.example.streamingapp"),
            started().map { it.dataString })
        dialogView(R.id.btn_dialog_exit_cancel).performClick()
        // Cancel closes the dialog and leaves MainActivity running.
        assertFalse(dialog.isShowing)
        assertFalse(main.isFinishing)
        // Back opens the dialog again, and its exit button finishes MainActivity.
        main.onBackPressedDispatcher.onBackPressed()
        dialogView(R.id.btn_dialog_exit_exit).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun newerVersionShowsUpdatePromptThatOpensTheStore() {
        // A latest_version of 51 is saved, which brings up the update prompt.
        StandIns.configure(context, "latest_version" to 51)
        startMain()
        started()
        alert("Update Available")!!.click(AlertDialog.BUTTON_POSITIVE)
        // Accepting the prompt opens the store link.
        assertEquals(store, started().single().dataString)
    }

    @Test
    fun asksForNotificationPermissionAndToastsOnDenial() {
        val main = startMain().get()
        // MainActivity asks for POST_NOTIFICATIONS during its start.
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // The denial is sent back under the same request code.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("App notification disabled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationUrlExtraReachesMainThroughSplashAndOpensInAViewerOnce() {
        // A notification's data reaches the launcher activity, which hands it on.
        launchSplash(Intent(context, SplashActivity::class.java).putExtra("url", "https://example.com/news"))
        // The splash starts MainActivity only after its delay.
        StandIns.waitFor { app.peekNextStartedActivity() != null }
        // MainActivity is started with the intent the splash built, so it gets the url passed on
        // from the splash.
        val controller = startMain(app.nextStartedActivity)
        // The url opens in exactly one ACTION_VIEW.
        assertEquals(listOf("https://example.com/news"), started().filter { it.action == Intent.ACTION_VIEW }.map { it.dataString })
        controller.recreate()
        // After recreation with the same intent, the url is not opened again.
        assertTrue(started().none { it.action == Intent.ACTION_VIEW })
    }
}
