/*
 * Robolectric tests that drive the account screens end to end: Google sign-in in LoginActivity,
 * the history and request lists, settings, about and the web view. Each test builds real
 * activities, seeds server data through the app's own ApiClient, and then checks views, started
 * intents, dialogs and toasts. Answers that arrive asynchronously are awaited with
 * StandIns.waitFor or flushed with StandIns.idle before asserting. Seeding needs a signed-in
 * member, so newMember runs before any api() call that stores history or requests.
 */
package com.example.streamingapp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.utils.SessionManager
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.button.MaterialButton
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, so every use builds a new SessionManager over the application context and
     * reads what has been saved up to that moment, including writes made by the activities.
     */
    private val session get() = SessionManager(context)

    @Before
    fun setUp() {
        // configure with no pairs gives the configuration the screens normally run with. Tests
        // that pass pairs, such as an unreachable app_base_url, override single keys and call it
        // again bare to go back.
        StandIns.configure(context)
        session.saveIsBotDetected(false)
    }

    /** Signs a new member in at the stand-in and saves the bearer token, as LoginActivity does. */
    private fun newMember(sub: String = "account-" + System.nanoTime()) = StandIns.signIn(context, sub)

    /**
     * Builds a new ApiClient and service on each call. Tests use it to seed and check server data
     * without going through the screens.
     */
    private fun api() = ApiClient(context).apiService()

    /**
     * findViewHolderForAdapterPosition finds only rows that have been laid out, so the row helpers
     * lay the list out through StandIns before looking a row up.
     */
    private fun RecyclerView.laidOut(): RecyclerView = StandIns.laidOut(this)

    /**
     * The !! turns a row that is not bound, being off screen or not yet loaded, into a
     * NullPointerException instead of a null view.
     */
    private fun RecyclerView.row(position: Int): View = laidOut().findViewHolderForAdapterPosition(position)!!.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun RecyclerView.text(position: Int, id: Int) = row(position).text(id)

    /**
     * Used for confirmation dialogs. The cast throws ClassCastException when the latest dialog is
     * of another type.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog


    /**
     * Walks the whole sign-in path. The tap shows loading and disables the button, and Google's
     * sign-in activity is started. Its result leads to a saved bearer token, and MainActivity is
     * then restarted showing the member's name.
     */
    @Test
    fun googleSignInSavesTokenAndMainShowsMember() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = activity.findViewById<MaterialButton>(R.id.login_provider_google)
        button.performClick()
        // Loading is shown and the button disabled on the tap itself, before any result, so a
        // second tap gets no click while the first sign-in runs.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_login_loading).visibility)
        assertFalse(button.isEnabled)
        val signIn = shadowOf(activity).nextStartedActivity
        // The started component is the Play services sign-in hub, which the test answers itself
        // below with receiveResult.
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity", signIn.component?.className)

        // Google's part: the account picker answers with the signed-in account and its ID token.
        val account = GoogleSignInAccount.zaa(
            "g-1", StandIns.idToken("account-ada-" + System.nanoTime(), "Ada Lovelace"), "ada@example.com",
            "Ada Lovelace", "Ada", "Lovelace", null, 0L, "ada", emptySet(),
        )
        // receiveResult hands the result to LoginActivity as if the picker had returned. The
        // account goes under the extra key that the sign-in result is read from.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account))
        // The server login runs asynchronously, so the test polls until the token has been saved
        // instead of asserting straight away.
        StandIns.waitFor { session.getBearerToken() != null }

        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        // NEW_TASK together with CLEAR_TASK replaces the whole task, so the login screen does not
        // stay behind MainActivity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_login_loading).visibility)

        // MainActivity is built from the captured restart intent. Its toolbar name fills in
        // asynchronously, hence the wait on the header text.
        val main = Robolectric.buildActivity(MainActivity::class.java, restart).setup().get()
        val header = main.findViewById<TextView>(R.id.main_toolbar_user_name)
        StandIns.waitFor { header.text.toString() == "Ada Lovelace" }
        val drawer = main.findViewById<NavigationView>(R.id.main_drawer_navigation).getHeaderView(0)
        // The drawer header shows the same name and hides its login button once a member is signed
        // in.
        assertEquals("Ada Lovelace", drawer.text(R.id.drawer_user_name))
        assertEquals(View.GONE, drawer.findViewById<View>(R.id.drawer_btn_login).visibility)
    }

    /**
     * A cancelled result carrying a SIGN_IN_FAILED status must undo the loading state and leave no
     * token. The back button must still close the screen afterwards.
     */
    @Test
    fun failedSignInShowsMessageEndsLoadingAndBackReturns() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val button = activity.findViewById<MaterialButton>(R.id.login_provider_google)
        button.performClick()
        val signIn = shadowOf(activity).nextStartedActivity
        val status = Status(GoogleSignInStatusCodes.SIGN_IN_FAILED, "Sign-in failed")
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED,
            Intent().putExtra("googleSignInStatus", status))
        // StandIns.idle flushes pending work, so the toast and view changes made by the result
        // handler are in place before the asserts.
        StandIns.idle()

        // The toast text is the status code, a colon and a space, then the status message, all
        // taken from the Status built above.
        assertEquals("12500: Sign-in failed", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layout_login_loading).visibility)
        assertTrue(button.isEnabled)
        assertNull(session.getBearerToken())

        activity.findViewById<View>(R.id.btn_login_back).performClick()
        // isFinishing being true shows that the back control called finish on the activity.
        assertTrue(activity.isFinishing)
    }

    /**
     * A successful Google result whose token the server refuses must leave the member a visitor.
     * No token is saved and no restart of MainActivity is started.
     */
    @Test
    fun refusedServerLoginKeepsVisitorAndEndsLoading() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.login_provider_google).performClick()
        val signIn = shadowOf(activity).nextStartedActivity
        // An ID token without a sub claim: the server answers 401.
        val account = GoogleSignInAccount.zaa("g-2", "e30.e30.sig", null, null, null, null, null, 0L, "x", emptySet())
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK,
            Intent().putExtra("googleSignInAccount", account))
        val loading = activity.findViewById<View>(R.id.layout_login_loading)
        // The end of loading is the only visible sign that the refused login has been handled, so
        // the test waits on it before checking that nothing was saved.
        StandIns.waitFor { loading.visibility == View.GONE }

        assertNull(session.getBearerToken())
        // nextStartedActivity is null only if nothing was started after the sign-in hub, which was
        // already taken off the queue above.
        assertNull(shadowOf(activity).nextStartedActivity)
    }


    /**
     * History rows come newest first. Added as 101, 201, 102, they show 102 (Episode 2 of Blade of
     * the Morning Star), then 201, then 101, so tapping row 1 opens episode 201.
     */
    @Test
    fun historyListsEpisodesOpensOneAndDeletesRow() {
        newMember()
        // execute() blocks until the answer arrives, so all entries are stored before the screen
        // asks for its first page.
        for (id in listOf(101, 201, 102)) api().postAddHistory(id).execute()
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_history)
        StandIns.waitFor { rv.adapter!!.itemCount == 3 }

        assertEquals("Blade of the Morning Star", rv.text(0, R.id.tv_episode_movie_history_row))
        assertEquals("Episode 2", rv.text(0, R.id.tv_episode_title_history_row))
        rv.row(1).performClick()
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(EpisodeActivity::class.java.name, open.component?.className)
        assertEquals(201, open.getIntExtra("episode_id", 0))

        // Deleting row 0 (episode 102) leaves 201 on top, which belongs to Harbor Lights, and the
        // server then lists two entries.
        rv.row(0).findViewById<View>(R.id.btn_episode_history_delete_row).performClick()
        StandIns.waitFor { rv.adapter!!.itemCount == 2 }
        assertEquals("Harbor Lights", rv.text(0, R.id.tv_episode_movie_history_row))
        // Page 1 of the server's history holds both remaining entries, so the delete reached the
        // server and not only the list.
        assertEquals(2, api().getEpisodeHistory(1).execute().body()!!.data.size)
        // The row that moved up deletes itself, not the row now below it.
        rv.row(0).findViewById<View>(R.id.btn_episode_history_delete_row).performClick()
        StandIns.waitFor { rv.adapter!!.itemCount == 1 }
        assertEquals("Blade of the Morning Star", rv.text(0, R.id.tv_episode_movie_history_row))

        // Two rows deleted before the server answers either: each answer takes its own row.
        for (id in listOf(201, 301)) api().postAddHistory(id).execute()
        // A new screen loads the server's current list, newest first: 301, 201, 101.
        val again = Robolectric.buildActivity(HistoryActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv_history)
        StandIns.waitFor { again.adapter!!.itemCount == 3 }
        for (position in 0..1) {
            // Position 1 is tapped while row 0 is still shown, so it is entry 201. The two answers
            // must remove 301 and 201 and leave 101, even though both arrive after both taps.
            again.row(position).findViewById<View>(R.id.btn_episode_history_delete_row).performClick()
            // the first answer waits, unhandled, on the main looper while the next row is tapped
            Thread.sleep(300)
        }
        StandIns.waitFor { again.adapter!!.itemCount == 1 }
        assertEquals("Blade of the Morning Star", again.text(0, R.id.tv_episode_movie_history_row))
    }

    @Test
    fun historyPagesOnScrollAndRefreshRestartsAtFirstPage() {
        newMember()
        val ids = listOf(101, 102, 103, 201, 202, 301, 302, 401, 501, 502, 503, 601)
        for (id in ids) api().postAddHistory(id).execute()
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_history)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_history)
        // Eleven items are the first ten entries plus the loading row at position 10, which the
        // scrolls below bring into view. Two entries remain, so isLastPage is still false.
        StandIns.waitFor { rv.adapter!!.itemCount == 11 }
        assertFalse(activity.isLastPage)

        // While the server can't be reached the second page fails, and paging may ask again.
        StandIns.configure(context, "app_base_url" to StandIns.unreachableUrl)
        rv.laidOut().scrollToPosition(10)
        rv.laidOut()
        StandIns.waitFor { !activity.isLoading }
        StandIns.configure(context)
        // Scrolling back to the top and then down again brings the loading row into view anew,
        // which is what asks for the page again.
        rv.laidOut().scrollToPosition(0)

        // The loading row comes into view: the second page is asked for and appended.
        rv.laidOut().scrollToPosition(10)
        // scrollToPosition takes effect only at the next layout, so a second layout pass is needed
        // to bind the loading row that triggers the load.
        rv.laidOut()
        // Twelve items means all twelve entries and no loading row, since isLastPage is now true.
        StandIns.waitFor { rv.adapter!!.itemCount == 12 }
        assertTrue(activity.isLastPage)
        assertFalse(swipe.isRefreshing)

        // setRefreshing does not call the OnRefreshListener. The test therefore reads
        // SwipeRefreshLayout's private listener field and calls onRefresh itself, as a pull
        // gesture would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The activity's own refresh handler turns the spinner on before its request finishes.
        assertTrue(swipe.isRefreshing)
        StandIns.waitFor { !swipe.isRefreshing }
        // A refresh starts over from page 1: the list again holds ten entries plus the loading
        // row, and currentPage reads 2.
        assertEquals(11, rv.adapter!!.itemCount)
        assertEquals(2, activity.currentPage)
    }

    /**
     * Tapping clear only opens a confirmation whose message is desc_clear_history. The list stays
     * at two rows until the positive button is pressed, after which both the screen and the server
     * are empty.
     */
    @Test
    fun clearHistoryAsksFirstThenEmptiesList() {
        newMember()
        for (id in listOf(101, 102)) api().postAddHistory(id).execute()
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_history)
        StandIns.waitFor { rv.adapter!!.itemCount == 2 }

        activity.findViewById<View>(R.id.btn_history_clear).performClick()
        val dialog = latestAlert()
        assertEquals(activity.getString(R.string.desc_clear_history), dialog.window!!.decorView.text(android.R.id.message))
        assertEquals(2, rv.adapter!!.itemCount)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIns.waitFor { rv.adapter!!.itemCount == 0 }
        assertTrue(api().getEpisodeHistory(1).execute().body()!!.data.isEmpty())
    }


    @Test
    fun requestsShowDateAndStatusBadgesAndAttentionOpensBannedList() {
        // The catalog's demo member has an accepted and a rejected request.
        newMember("member-demo")
        val activity = Robolectric.buildActivity(RequestActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_request)
        StandIns.waitFor { rv.adapter!!.itemCount >= 2 }

        val accepted = rv.row(0)
        assertEquals("Paper Moon Express", accepted.text(R.id.tv_request_name_row))
        val date = accepted.text(R.id.tv_request_date_row)
        // The date must be non-empty and must differ from the raw timestamp string, so the screen
        // reformats the timestamp rather than showing it as stored.
        assertTrue(date.isNotEmpty() && date != "2026-11-20T18:40:00.000Z")
        val badge = accepted.findViewById<TextView>(R.id.tv_request_status_row)
        assertEquals("Accepted", badge.text.toString())
        // The badge colour is checked through its background tint list, not its background
        // drawable, so the colour must keep being applied as a tint.
        assertEquals(ContextCompat.getColor(activity, R.color.green_500), badge.backgroundTintList!!.defaultColor)
        val rejected = rv.row(1).findViewById<TextView>(R.id.tv_request_status_row)
        assertEquals("Rejected", rejected.text.toString())
        assertEquals(ContextCompat.getColor(activity, R.color.red_500), rejected.backgroundTintList!!.defaultColor)

        // The attention text opens WebviewActivity with the banned-accounts address in its url
        // extra.
        activity.findViewById<View>(R.id.tv_request_attention).performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, web.component?.className)
        assertEquals("https://example.com/banned-accounts", web.getStringExtra("url"))
    }

    @Test
    fun addRequestRequiresNameThenStoresAndListsIt() {
        newMember()
        val activity = Robolectric.buildActivity(RequestActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_request)
        // With nothing to list, the end of the refresh spinner is the signal that the first load
        // is over.
        StandIns.waitFor { !activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_request).isRefreshing }
        assertEquals(0, rv.adapter!!.itemCount)

        activity.findViewById<View>(R.id.btn_request_add).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val name = dialog.findViewById<EditText>(R.id.et_name_request_dialog)
        val submit = dialog.findViewById<View>(R.id.btn_submit_request_dialog)
        // A name of only spaces is refused with the Required error on the field. The list later
        // holds just one row, so the blank name was never stored.
        name.setText("   ")
        submit.performClick()
        assertEquals("Required", name.error.toString())

        name.setText("Night Harbor")
        dialog.findViewById<EditText>(R.id.et_notes_request_dialog).setText("Both seasons")
        submit.performClick()
        StandIns.waitFor { rv.adapter!!.itemCount == 1 }
        // A stored request closes the dialog and appears as the only row, with the status Sent.
        assertFalse(dialog.isShowing)
        assertEquals("Night Harbor", rv.text(0, R.id.tv_request_name_row))
        assertEquals("Sent", rv.text(0, R.id.tv_request_status_row))
    }

    @Test
    fun refusedRequestShowsQuotaMessage() {
        newMember()
        // Three requests are stored first, so the fourth, sent from the dialog, is refused by the
        // server.
        for (n in 1..3) api().postStoreRequestMovies("Movie $n", "").execute()
        val activity = Robolectric.buildActivity(RequestActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_request)
        StandIns.waitFor { rv.adapter!!.itemCount == 3 }

        activity.findViewById<View>(R.id.btn_request_add).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.et_name_request_dialog).setText("One Too Many")
        dialog.findViewById<View>(R.id.btn_submit_request_dialog).performClick()
        val info = dialog.findViewById<TextView>(R.id.tv_request_info)
        StandIns.waitFor { info.visibility == View.VISIBLE }

        // A refusal keeps the dialog open, shows the quota message in its info text and enables
        // the submit button again. The list keeps its three rows.
        assertEquals(activity.getString(R.string.desc_request_quota_exceed), info.text.toString())
        assertTrue(dialog.isShowing)
        assertTrue(dialog.findViewById<View>(R.id.btn_submit_request_dialog).isEnabled)
        assertEquals(3, rv.adapter!!.itemCount)
    }

    @Test
    fun deleteRequestAsksFirstThenRemovesRow() {
        newMember()
        for (n in 1..2) api().postStoreRequestMovies("Movie $n", "").execute()
        val activity = Robolectric.buildActivity(RequestActivity::class.java).setup().get()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_request)
        StandIns.waitFor { rv.adapter!!.itemCount == 2 }

        // Requests list newest first, so Movie 2 is row 0. After it is deleted, only Movie 1
        // remains, both on the screen and on the server.
        rv.row(0).findViewById<View>(R.id.btn_request_delete).performClick()
        val dialog = latestAlert()
        assertEquals(activity.getString(R.string.delete_requested_movie), dialog.window!!.decorView.text(android.R.id.message))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIns.waitFor { rv.adapter!!.itemCount == 1 }
        assertEquals("Movie 1", rv.text(0, R.id.tv_request_name_row))
        assertEquals(listOf("Movie 1"), api().getRequestMovies(1).execute().body()!!.data.map { it.name })
        rv.row(0).findViewById<View>(R.id.btn_request_delete).performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIns.waitFor { rv.adapter!!.itemCount == 0 }
        assertTrue(api().getRequestMovies(1).execute().body()!!.data.isEmpty())

        // Two rows deleted before the server answers either: each answer takes its own row.
        for (n in 3..5) api().postStoreRequestMovies("Movie $n", "").execute()
        // The three new requests show as Movie 5, Movie 4 and Movie 3. Deleting positions 0 and 1
        // before either answer is handled must remove 5 and 4 and leave Movie 3.
        val again = Robolectric.buildActivity(RequestActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv_request)
        StandIns.waitFor { again.adapter!!.itemCount == 3 }
        for (position in 0..1) {
            again.row(position).findViewById<View>(R.id.btn_request_delete).performClick()
            // Each delete needs its confirmation, so the positive button of the dialog just opened
            // is pressed inside the loop.
            latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            Thread.sleep(300)
        }
        StandIns.waitFor { again.adapter!!.itemCount == 1 }
        assertEquals("Movie 3", again.text(0, R.id.tv_request_name_row))
    }


    @Test
    fun settingShowsVersionAndDarkModeSavesAndRestarts() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertEquals("Version 3.5.0", activity.window.decorView.text(R.id.tv_setting_app_version))
        // performClick on the switch toggles it and runs the activity's handler. The handler saves
        // dark mode, applies it as the default night mode and restarts MainActivity in a new task.
        activity.findViewById<SwitchCompat>(R.id.sc_setting_dark_mode).performClick()
        assertTrue(session.getIsDarkMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)

        // The new screen shows the saved mode; its row turns it off again.
        val again = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        assertTrue(again.findViewById<SwitchCompat>(R.id.sc_setting_dark_mode).isChecked)
        again.findViewById<View>(R.id.layout_setting_dark_mode).performClick()
        assertFalse(session.getIsDarkMode())
        // Turning the mode off sets MODE_NIGHT_NO rather than following the system, and it also
        // restarts MainActivity.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun settingOpensPrivacyPolicyAndSharesStoreLink() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.layout_setting_privacy).performClick()
        val privacy = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, privacy.component?.className)
        // The privacy row opens WebviewActivity with the privacy policy address as its url extra.
        assertEquals("https://streamingapp.example/privacy", privacy.getStringExtra("url"))

        activity.findViewById<View>(R.id.layout_setting_share).performClick()
        // Share goes through a chooser. The ACTION_SEND intent wrapped inside it carries the store
        // page link as EXTRA_TEXT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra with only a key is deprecated on newer API levels, hence the
        // suppression.
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://play.google.com/store/apps/details?id=com.example.streamingapp",
            share.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * Registers, in Robolectric's package manager, an activity that handles a VIEW intent on this
     * URL so that resolving it succeeds. The URL also serves as the package name, which keeps each
     * registration distinct.
     */
    private fun installAppFor(url: String) = shadowOf(context.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = url; name = "App" } })

    @Test
    fun rateUsFallsBackToWebStoreWithoutStoreApp() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        val web = "https://play.google.com/store/apps/details?id=com.example.streamingapp"
        installAppFor(web)
        // With checkActivities on, startActivity throws ActivityNotFoundException when no activity
        // resolves the intent. Only the web link is registered so far, so the rate row must fall
        // back to it.
        shadowOf(context as Application).checkActivities(true)
        activity.findViewById<View>(R.id.layout_setting_rate_us).performClick()
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)

        // Once the market link resolves as well, the same row opens that link first.
        installAppFor("market://details?id=com.example.streamingapp")
        activity.findViewById<View>(R.id.layout_setting_rate_us).performClick()
        assertEquals("market", shadowOf(activity).nextStartedActivity.data?.scheme)
    }

    @Test
    fun aboutShowsVersion() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // The about screen shows the version name alone, without the word Version that the
        // settings screen puts before it.
        assertEquals("3.5.0", activity.window.decorView.text(R.id.tv_about_app_version))
    }


    /**
     * Starts WebviewActivity with string extras only; every pair becomes one putExtra call.
     */
    private fun webview(vararg extras: Pair<String, String>): WebviewActivity {
        val intent = Intent(context, WebviewActivity::class.java)
        for ((key, value) in extras) intent.putExtra(key, value)
        return Robolectric.buildActivity(WebviewActivity::class.java, intent).setup().get()
    }

    @Test
    fun webviewLoadsUrlOrFetchedSettingPage() {
        val page = webview("title" to "Banned List", "url" to "https://example.com/banned-accounts")
        // A title extra becomes the action bar title, and a url extra is loaded directly into the
        // web view.
        assertEquals("Banned List", page.supportActionBar?.title)
        assertEquals("https://example.com/banned-accounts",
            shadowOf(page.findViewById<WebView>(R.id.wv_webview_layout)).lastLoadedUrl)

        // With data_setting instead of url, the page content is fetched for that setting key and
        // arrives asynchronously.
        val faq = webview("title" to "FAQ", "data_setting" to "faq")
        val web = shadowOf(faq.findViewById<WebView>(R.id.wv_webview_layout))
        // loaded as text, not as a URL-encoded data: URL
        StandIns.waitFor { web.lastLoadDataWithBaseURL != null }
        assertTrue(web.lastLoadDataWithBaseURL.data.startsWith("<h3>Frequently Asked Questions</h3>"))
        // The HTML goes through loadDataWithBaseURL with UTF-8, which is what
        // lastLoadDataWithBaseURL records.
        assertEquals("UTF-8", web.lastLoadDataWithBaseURL.encoding)
    }

    @Test
    fun failedSettingFetchToasts() {
        // An unreachable base URL makes the setting fetch fail, and the screen reports the failure
        // only with a toast.
        StandIns.configure(context, "app_base_url" to StandIns.unreachableUrl)
        webview("data_setting" to "privacy_policy")
        StandIns.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Failed load resources", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linkOutsideBlogspotOpensInAnotherApp() {
        val activity = webview("url" to "https://news.blogspot.com/")
        val view = activity.findViewById<WebView>(R.id.wv_webview_layout)
        // Builds a minimal WebResourceRequest for a main-frame GET made with a gesture, and calls
        // the client's shouldOverrideUrlLoading directly, as a link tap would.
        fun tap(url: String) = view.webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

        // A blogspot.com subdomain in any letter case stays in the web view (false means not
        // overridden). notblogspot.com merely ends with the same letters, so it is handed to
        // another app as a VIEW intent.
        assertFalse(tap("https://Other.BLOGSPOT.com/post"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(tap("https://notblogspot.com/post"))
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://notblogspot.com/post", open.dataString)
    }
}
