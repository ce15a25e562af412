package com.example.streamingapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.Transformation
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.utils.SessionManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.provider.FirebaseInitProvider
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val app get() = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
    private val session get() = SessionManager(context)

    @Before
    fun setUp() {
        StandIns.configure(context)
        session.saveIsBotDetected(false)
    }

    @After
    fun tearDown() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

    // ---- helpers ----

    /** Signs [sub] in at the stand-in through the app's ApiService and saves the bearer token. */
    private fun signIn(sub: String) {
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"$sub"}""".toByteArray())
        val token = ApiClient(context).apiService().postMemberLogin("robolectric", "h.$payload.s").execute().body()!!.token
        session.saveBearerToken(token)
    }

    private fun startMain(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun layout(view: View) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 4000)
    }

    /** Waits for the dashboard and lays the home list out; returns it. */
    private fun homeList(main: Activity): RecyclerView {
        val rv = main.findViewById<RecyclerView>(R.id.rv_home)
        StandIns.waitFor { rv.adapter != null }
        layout(rv)
        return rv
    }

    /** Activities started since the last call, oldest first. */
    private fun startedIntents(): List<Intent> = generateSequence { app.nextStartedActivity }.toList().reversed()

    /** The showing alert dialog with [title]. */
    private fun alert(title: String): AlertDialog? = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .lastOrNull { it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title }

    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    // ---- 1. launch ----

    @Test
    fun splashSavesConfigSubscribesAndOpensMainAfterThreeSeconds() {
        // On a device the manifest's FirebaseInitProvider runs at process start; Robolectric installs no providers.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.example.streamingapp.firebaseinitprovider")
        context.getSharedPreferences(context.getString(R.string.app_name), 0).edit().clear().commit()
        val start = System.currentTimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        StandIns.idle()
        assertEquals(StandIns.baseUrl, session.getConfigString("app_base_url"))
        assertEquals("placeholder_max_native", session.getConfigString("max_native_small_id"))

        StandIns.waitFor { app.peekNextStartedActivity() != null }
        assertTrue(System.currentTimeMillis() - start >= 3_000)
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // Firebase queues the topic; without Google Play services here it only logs and keeps it queued.
        val topics = context.getSharedPreferences("com.google.android.gms.appid", 0)
        repeat(50) { StandIns.idle(); Thread.sleep(100) }
        println("DEBUG prefs " + topics.all)
        ShadowLog.getLogs().filter { it.tag != "LifecycleMonitor" }.forEach { println("DEBUG log ${it.tag}: ${it.msg} ${it.throwable}") }
        java.io.File(context.applicationInfo.dataDir, "shared_prefs").list()?.let { println("DEBUG files " + it.toList()) }
        StandIns.waitFor { topics.getString("topic_operation_queue", "")!!.contains("S!info") }
    }

    // ---- 2. bot check ----

    @Test
    fun botCheckRejectsEmptyAndWrongAnswersThenClearsTheFlag() {
        session.saveIsBotDetected(true)
        val main = startMain().get()
        assertNull(main.findViewById<RecyclerView>(R.id.rv_home))
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialogView(R.id.et_dialog_bot_input) as EditText
        val submit = dialogView(R.id.btn_dialog_bot_submit)
        fun sum() = listOf(R.id.tv_dialog_bot_number_first, R.id.tv_dialog_bot_number_second)
            .sumOf { (dialogView(it) as TextView).text.toString().toInt() }

        submit.performClick()
        assertEquals("Masukkan nilai dengan benar", input.error)
        input.setText((sum() + 1).toString())
        submit.performClick()
        assertEquals("Nilai yang dimasukkan salah", input.error)
        assertEquals("", input.text.toString())
        assertTrue(session.getBotDetected())

        input.setText(" ${sum()} ")
        submit.performClick()
        StandIns.idle()
        assertFalse(dialog.isShowing)
        assertFalse(session.getBotDetected())
        assertNotNull(main.findViewById<RecyclerView>(R.id.rv_home))
    }

    @Test
    fun botCheckCancelGoesOnButAsksAgainNextTime() {
        session.saveIsBotDetected(true)
        val main = startMain().get()
        dialogView(R.id.btn_dialog_bot_cancel).performClick()
        StandIns.idle()
        assertNotNull(main.findViewById<RecyclerView>(R.id.rv_home))
        assertTrue(session.getBotDetected())
        startMain()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_dialog_bot_submit))
    }

    // ---- 3. connection check ----

    private val connectivity get() = context.getSystemService(ConnectivityManager::class.java)

    @Test
    fun vpnBlocksTheAppAndOkCloses() {
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        val main = startMain().get()
        val dialog = alert("VPN Terdeteksi!")!!
        assertNull(main.findViewById<RecyclerView>(R.id.rv_home))
        assertNull(main.supportActionBar)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIns.idle()
        assertTrue(main.isFinishing)
    }

    @Test
    fun privateDnsDialogShowsOverTheSetUpScreen() {
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply { setUsePrivateDns(true) })
        val main = startMain().get()
        val dialog = alert("Custom DNS Terdeteksi!")!!
        assertNotNull(main.findViewById<RecyclerView>(R.id.rv_home))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIns.idle()
        assertTrue(main.isFinishing)
    }

    // ---- 4. home ----

    @Test
    fun homeShowsInfoSearchLatestAndGenreStripsThatOpenTheirScreens() {
        val main = startMain().get()
        val rv = homeList(main)
        startedIntents()
        val info = rv.findViewById<TextView>(R.id.tv_home_info)
        assertEquals("Welcome! New episodes every week.", info.text.toString())
        info.performClick()
        rv.findViewById<View>(R.id.btn_home_search).performClick()
        val latest = rv.getChildAt(1)
        assertEquals("Latest Update", latest.findViewById<TextView>(R.id.tv_movies_section).text.toString())
        val strip = latest.findViewById<RecyclerView>(R.id.rv_movies_section)
        layout(strip)
        strip.getChildAt(0).performClick()
        latest.findViewById<View>(R.id.tv_movies_section_more).performClick()
        val section = rv.getChildAt(2)
        assertEquals("Action", section.findViewById<TextView>(R.id.tv_movies_section).text.toString())
        section.findViewById<View>(R.id.tv_movies_section_more).performClick()

        val (web, search, detail, more, genre) = startedIntents()
        assertEquals(WebviewActivity::class.java.name, web.component!!.className)
        assertEquals(session.getConfigString("marquee_info_url"), web.getStringExtra("url"))
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        assertEquals(MovieDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(3, detail.getIntExtra("id", 0))
        assertEquals("The Laughing Kettle", detail.getStringExtra("name"))
        assertEquals(MovieActivity::class.java.name, more.component!!.className)
        assertEquals("Latest Update", more.getStringExtra("title"))
        assertEquals(GenreDetailActivity::class.java.name, genre.component!!.className)
        assertEquals(1, genre.getIntExtra("id", 0))
        assertEquals("Action", genre.getStringExtra("name"))
    }

    @Test
    fun bannedMemberGetsTheBannedDialogThatOffersContactAndExit() {
        signIn("member-banned")
        val main = startMain().get()
        StandIns.waitFor { alert("Akun Diblokir") != null }
        val dialog = alert("Akun Diblokir")!!
        assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        StandIns.idle()
        assertEquals("https://example.com/community", startedIntents().last().dataString)
        assertTrue(main.isFinishing)
    }

    @Test
    fun failedDashboardShowsErrorViewWhoseRetryLoadsAgain() {
        StandIns.configure(context, "app_base_url" to "http://localhost:1/api/")
        val main = startMain().get()
        val error = main.findViewById<View>(R.id.layout_error_view)
        StandIns.waitFor { error.visibility == View.VISIBLE }
        assertNull(main.findViewById<RecyclerView>(R.id.rv_home).adapter)

        StandIns.configure(context)
        main.findViewById<View>(R.id.btn_error_retry).performClick()
        assertEquals(View.GONE, error.visibility)
        homeList(main)
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun pullToRefreshLoadsTheDashboardAgain() {
        val main = startMain().get()
        val rv = homeList(main)
        val first = rv.adapter
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_home)
        layout(swipe)
        fun touch(action: Int, y: Float) = swipe.dispatchTouchEvent(
            android.view.MotionEvent.obtain(0, 0, action, 500f, y, 0))
        touch(android.view.MotionEvent.ACTION_DOWN, 10f)
        for (y in 20..1500 step 40) touch(android.view.MotionEvent.ACTION_MOVE, y.toFloat())
        touch(android.view.MotionEvent.ACTION_UP, 1500f)
        assertTrue(swipe.isRefreshing)
        // The spinner calls the refresh listener when its settle animation ends, which Robolectric never draws.
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(swipe.getChildAt(1))
        StandIns.waitFor { rv.adapter !== first }
        StandIns.waitFor { !swipe.isRefreshing }
    }

    // ---- 7. drawer and header ----

    @Test
    fun drawerItemsOpenTheirScreensForAGuest() {
        StandIns.configure(context, "instagram_url" to "")
        val main = startMain().get()
        val drawer = main.findViewById<NavigationView>(R.id.main_drawer_navigation)
        startedIntents()
        val items = listOf(R.id.drawer_completed, R.id.drawer_favorite, R.id.drawer_history, R.id.drawer_request,
            R.id.drawer_genre, R.id.drawer_setting, R.id.drawer_about, R.id.drawer_info, R.id.drawer_faq,
            R.id.drawer_privacy, R.id.drawer_banned_accounts, R.id.drawer_support_us, R.id.drawer_instagram)
        items.forEach { drawer.menu.performIdentifierAction(it, 0) }
        val started = startedIntents()
        assertEquals(listOf(MovieActivity::class, LoginActivity::class, LoginActivity::class, LoginActivity::class,
            GenreActivity::class, SettingActivity::class, AboutActivity::class, WebviewActivity::class,
            WebviewActivity::class, WebviewActivity::class, WebviewActivity::class).map { it.java.name },
            started.take(11).map { it.component!!.className })
        assertEquals("completed", started[0].getStringExtra("type"))
        assertEquals(listOf("update_info", "faq", "privacy_policy"), started.subList(7, 10).map { it.getStringExtra("data_setting") })
        assertEquals("https://example.com/banned-accounts", started[10].getStringExtra("url"))
        assertEquals("https://example.com/donate", started[11].dataString)
        assertEquals(12, started.size)
        assertEquals("Sorry, link not available", ShadowToast.getTextOfLatestToast())

        val header = main.findViewById<NavigationView>(R.id.main_drawer_navigation).getHeaderView(0)
        header.findViewById<View>(R.id.drawer_btn_login).performClick()
        assertEquals(LoginActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun memberHeaderShowsProfileAndDrawerOpensMemberScreens() {
        signIn("member-demo")
        val main = startMain().get()
        val header = main.findViewById<NavigationView>(R.id.main_drawer_navigation).getHeaderView(0)
        assertEquals(View.GONE, header.findViewById<View>(R.id.drawer_btn_login).visibility)
        StandIns.waitFor { header.findViewById<TextView>(R.id.drawer_user_name).text == "Demo Member" }
        assertEquals("demo@example.com", header.findViewById<TextView>(R.id.drawer_user_email).text.toString())
        assertEquals("Demo Member", main.findViewById<TextView>(R.id.main_toolbar_user_name).text.toString())
        startedIntents()
        val drawer = main.findViewById<NavigationView>(R.id.main_drawer_navigation)
        listOf(R.id.drawer_favorite, R.id.drawer_history, R.id.drawer_request).forEach { drawer.menu.performIdentifierAction(it, 0) }
        assertEquals(listOf(FavoriteActivity::class, HistoryActivity::class, RequestActivity::class).map { it.java.name },
            startedIntents().map { it.component!!.className })
    }

    // ---- 8. toolbar, exit, update, permission, notification url ----

    @Test
    fun toolbarSwitchesToDarkModeAndShowsOnlyTheOtherToggle() {
        val controller = startMain()
        val menu = controller.get().findViewById<androidx.appcompat.widget.Toolbar>(R.id.main_toolbar).menu
        assertTrue(menu.findItem(R.id.dark_mode).isVisible)
        assertFalse(menu.findItem(R.id.light_mode).isVisible)
        menu.performIdentifierAction(R.id.dark_mode, 0)
        assertTrue(session.getIsDarkMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val again = startMain().get().findViewById<androidx.appcompat.widget.Toolbar>(R.id.main_toolbar).menu
        assertFalse(again.findItem(R.id.dark_mode).isVisible)
        assertTrue(again.findItem(R.id.light_mode).isVisible)
        again.performIdentifierAction(R.id.donate_us, 0)
        assertEquals("https://example.com/donate", startedIntents().last().dataString)
    }

    @Test
    fun backShowsExitDialogWhoseButtonsCancelRateDonateAndExit() {
        val main = startMain().get()
        startedIntents()
        main.onBackPressedDispatcher.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialogView(R.id.btn_dialog_exit_rate_us).performClick()
        dialogView(R.id.btn_dialog_exit_donate).performClick()
        assertEquals(listOf("market://details?id=com.example.streamingapp", "https://example.com/donate"),
            startedIntents().map { it.dataString })
        dialogView(R.id.btn_dialog_exit_cancel).performClick()
        assertFalse(dialog.isShowing)
        assertFalse(main.isFinishing)
        main.onBackPressedDispatcher.onBackPressed()
        dialogView(R.id.btn_dialog_exit_exit).performClick()
        assertTrue(main.isFinishing)
    }

    @Test
    fun rateUsFallsBackToHttpsWithoutAStoreApp() {
        val main = startMain().get()
        startedIntents()
        app.checkActivities(true)
        val browser = android.content.ComponentName("org.example.browser", "Browser")
        shadowOf(context.packageManager).addActivityIfNotPresent(browser)
        shadowOf(context.packageManager).addIntentFilterForActivity(browser, android.content.IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https")
        })
        main.onBackPressedDispatcher.onBackPressed()
        dialogView(R.id.btn_dialog_exit_rate_us).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.example.streamingapp", startedIntents().single().dataString)
    }

    @Test
    fun newerVersionShowsUpdatePromptThatOpensTheStore() {
        StandIns.configure(context, "latest_version" to 51)
        startMain()
        val dialog = alert("Update Available")!!
        startedIntents()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        StandIns.idle()
        assertEquals("market://details?id=com.example.streamingapp", startedIntents().single().dataString)
    }

    @Test
    fun currentVersionShowsNoUpdatePrompt() {
        StandIns.configure(context, "latest_version" to 50)
        startMain()
        assertNull(alert("Update Available"))
    }

    @Test
    fun asksForNotificationPermissionAndToastsOnDenial() {
        val main = startMain().get()
        val request = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(android.content.pm.PackageManager.PERMISSION_DENIED))
        assertEquals("App notification disabled", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationUrlExtraOpensInAViewerOnce() {
        val intent = Intent(context, MainActivity::class.java).putExtra("url", "https://example.com/news")
        val controller = startMain(intent)
        val views = startedIntents().filter { it.action == Intent.ACTION_VIEW }
        assertEquals(listOf("https://example.com/news"), views.map { it.dataString })
        controller.recreate()
        assertTrue(startedIntents().none { it.action == Intent.ACTION_VIEW })
    }
}
