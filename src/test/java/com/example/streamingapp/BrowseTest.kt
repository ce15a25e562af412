/*
 * Drives the browsing screens (movie lists, genres, genre detail, search, movie detail and
 * favorites) under Robolectric. Each test starts an activity from an intent built by start, then
 * polls with StandIns.waitFor until the asynchronous loads settle. The tests share the application
 * context and a SessionManager; setUp clears its bot flag before each test, and some tests set the
 * flag again to reach the gated paths. Paging checks go through pageFailsThenComesOnScroll, which
 * lets one page request fail before a later scroll succeeds. Pull-to-refresh goes through refresh,
 * which calls SwipeRefreshLayout's private listener.
 */
package com.example.streamingapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.utils.SessionManager
import com.example.streamingapp.utils.debounce
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /**
     * The same application context backs the intents, the SessionManager and each ApiClient built
     * in the tests.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Gives the tests read and write access to the bot flag and bearer token that the activities
     * consult.
     */
    private val session = SessionManager(context)

    /**
     * Runs before every test, so a flag or configuration that one test changes does not carry into
     * the next.
     */
    @Before
    fun setUp() {
        // Applies the configuration with show_image on; pageFailsThenComesOnScroll reapplies
        // exactly this after pointing the API elsewhere.
        StandIns.configure(context, "show_image" to true)
        // With the flag off, rows load real posters and episode taps open the episode unless a
        // test sets the flag itself.
        session.saveIsBotDetected(false)
    }

    /**
     * Reified so that T::class.java names the activity to build, both for the intent and for
     * Robolectric.
     */
    private inline fun <reified T : Activity> start(vararg extras: Pair<String, Any>): T {
        val intent = Intent(context, T::class.java)
        // Int and Boolean keep their types so the activity can read them with getIntExtra or
        // getBooleanExtra; anything else, such as the "rating" value "8.7", goes in as its
        // toString.
        for ((key, value) in extras) when (value) {
            is Int -> intent.putExtra(key, value)
            is Boolean -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value.toString())
        }
        // setup() takes the activity through its lifecycle to resumed and visible, so its views
        // exist and its first load has been requested before the test looks.
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** Lays the list out in a short window, so only its first rows are on screen. */
    private fun RecyclerView.settle(): RecyclerView = StandIns.laidOut(this, 700)

    /**
     * Only attached children are read, in on-screen order, so the result covers the visible rows
     * and not the whole adapter; rows without the given view, such as the loading row, are dropped
     * by mapNotNull.
     */
    private fun RecyclerView.texts(id: Int): List<String> = settle().let {
        (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }
    }

    /**
     * 100,000 px is far more than any list here, so the scroll lands on the last laid-out row;
     * idling then lets the page request that the scroll set off run.
     */
    private fun RecyclerView.scrollToEnd() {
        settle().scrollBy(0, 100_000)
        StandIns.idle()
    }

    /**
     * Needs at least one item: with an empty adapter the position is -1 and getChildAt returns
     * null.
     */
    private fun RecyclerView.lastIsLoadingRow(): Boolean {
        settle().scrollToPosition(adapter!!.itemCount - 1)
        // scrollToPosition only takes effect on the next layout, so a second settle is needed
        // before the last child is the last row.
        settle()
        return getChildAt(childCount - 1).findViewById<View>(R.id.pb_loading_row) != null
    }

    /**
     * The loading row comes into view and asks for the next page while the API can't be reached:
     * [loading] clears after the failure, so a later scroll asks again.
     */
    private fun RecyclerView.pageFailsThenComesOnScroll(loading: () -> Boolean, pageCame: () -> Boolean) {
        // The address is changed before the loading row comes into view, so the request it sets
        // off is the one that fails.
        StandIns.configure(context, "app_base_url" to StandIns.unreachableUrl)
        assertTrue(lastIsLoadingRow())
        // If the loading flag stayed set after the failure, the later scroll would not ask again
        // and pageCame would never hold.
        StandIns.waitFor { !loading() }
        StandIns.configure(context, "show_image" to true)
        // Going back to the top first lets the loading row enter view again on the next scroll,
        // which sets off a fresh request against the restored address.
        scrollToPosition(0)
        scrollToEnd()
        StandIns.waitFor(done = pageCame)
    }

    /**
     * SwipeRefreshLayout offers no public way to fire its listener, so the private mListener field
     * is read by reflection; this breaks with NoSuchFieldException if the library renames it.
     */
    private fun refresh(layout: SwipeRefreshLayout) {
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        // Set first, as a real swipe would, so that a test waiting for !isRefreshing sees the
        // screen itself clear the spinner after the reload.
        layout.isRefreshing = true
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Signs a new member in at the stand-in, as LoginActivity does, and keeps the token. */
    private fun signIn() = StandIns.signIn(context, "browse-${UUID.randomUUID()}")

    /**
     * Passes the extras a list row sends when it opens a movie; with is_completed 0 the header
     * shows "Ongoing", and the favorite default of false starts the heart black.
     */
    private fun detailOf(id: Int, name: String, favorite: Boolean = false, description: String = "A story.") =
        start<MovieDetailActivity>(
            "id" to id, "name" to name, "rating" to "8.7", "is_completed" to 0, "image" to "",
            "description" to description, "genres" to "Action, Fantasy", "is_favorite" to favorite,
        )

    @Test
    fun movieListShowsRowsPagesOnScrollAndOpensDetail() {
        val activity = start<MovieActivity>("type" to "popular")
        val rv = activity.findViewById<RecyclerView>(R.id.rv_movie)
        // The list is empty until the first page arrives, so nothing below may read rows before
        // this.
        StandIns.waitFor { rv.adapter!!.itemCount > 0 }
        assertEquals("Popular", activity.supportActionBar!!.title)
        // The spinner from the first load must be off once rows are shown.
        assertFalse(activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_movie).isRefreshing)

        val first = rv.settle().getChildAt(0)
        assertEquals("Moonlit Library", first.findViewById<TextView>(R.id.tv_movie_title_row).text)
        assertEquals("8.9", first.findViewById<TextView>(R.id.tv_movie_rating_row).text)
        assertEquals("210.5K", first.findViewById<TextView>(R.id.tv_movie_views_row).text)
        assertEquals("Episode 3", first.findViewById<TextView>(R.id.tv_movie_episode_row).text)
        assertTrue(first.findViewById<TextView>(R.id.tv_movie_date_row).text.endsWith("ago"))
        assertEquals("Ongoing", first.findViewById<TextView>(R.id.tv_movie_status_row).text)
        // At least one visible row is completed, so both status texts are shown.
        assertTrue(rv.texts(R.id.tv_movie_status_row).contains("Completed"))
        // show_image on: the poster load (Coil) ends with the fetched bitmap in place of the placeholder art
        val poster = first.findViewById<ImageView>(R.id.iv_movie_image_row)
        // Each poll advances the main looper by 10 ms so that the delivered image can be set; a
        // BitmapDrawable means the fetch replaced the placeholder.
        StandIns.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); poster.drawable is BitmapDrawable }

        // 12 movies, 10 a page: page 1 plus the loading row; page 2 comes only at the end
        assertEquals(11, rv.adapter!!.itemCount)
        // The page counts as arrived when there are 12 rows, that is, all 12 movies and no loading
        // row.
        rv.pageFailsThenComesOnScroll({ activity.isLoading }) { rv.adapter!!.itemCount == 12 }
        // After the last page the loading row is not added again.
        assertFalse(rv.lastIsLoadingRow())

        rv.scrollToPosition(0)
        rv.settle().getChildAt(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, next.component!!.className)
        // The first row is the movie with id 5, and its id and name travel as extras.
        assertEquals(5, next.getIntExtra("id", 0))
        assertEquals("Moonlit Library", next.getStringExtra("name"))
    }

    @Test
    fun movieListRefreshRestartsAtPageOne() {
        // With only a title extra, the action bar shows that title as given.
        val activity = start<MovieActivity>("title" to "Latest")
        assertEquals("Latest", activity.supportActionBar!!.title)
        val rv = activity.findViewById<RecyclerView>(R.id.rv_movie)
        // 11 means page 1's ten movies plus the loading row.
        StandIns.waitFor { rv.adapter!!.itemCount == 11 }
        // Snapshot of the visible first-page titles, to be compared after the refresh.
        val pageOne = rv.texts(R.id.tv_movie_title_row)
        // The API is reachable here, so this first scroll to the end brings page 2.
        rv.scrollToEnd()
        StandIns.waitFor { rv.adapter!!.itemCount == 12 }
        // Scrolls again so that the newly appended last movie is in view.
        rv.scrollToEnd()
        assertTrue(rv.texts(R.id.tv_movie_title_row).contains("Last Train to Kestrel"))

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_movie)
        refresh(swipe)
        StandIns.waitFor { !swipe.isRefreshing }
        // page 1 again, and the loading row: page 2 is still to come
        assertEquals(11, rv.adapter!!.itemCount)
        rv.scrollToPosition(0)
        assertEquals(pageOne, rv.texts(R.id.tv_movie_title_row))
        // replaced, not appended to: page 2's last movie is gone from the end
        rv.scrollToEnd()
        assertFalse(rv.texts(R.id.tv_movie_title_row).contains("Last Train to Kestrel"))
    }

    @Test
    fun movieListErrorStopsSpinnerAndLeavesListEmpty() {
        // An unknown type gets an error, and the list stays at zero items: not even a loading row
        // is added.
        val activity = start<MovieActivity>("type" to "unknown")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_movie)
        StandIns.waitFor { !swipe.isRefreshing }
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.rv_movie).adapter!!.itemCount)
    }

    @Test
    fun rowsKeepPlaceholderArtWhileBotFlagIsSet() {
        // Set before the activity starts, so the rows are bound with the flag already on.
        session.saveIsBotDetected(true)
        val rv = start<MovieActivity>("type" to "completed").findViewById<RecyclerView>(R.id.rv_movie)
        StandIns.waitFor { rv.adapter!!.itemCount > 0 }
        // The placeholder art is a GradientDrawable; a loaded poster would be a BitmapDrawable, as
        // the first test shows.
        assertTrue(rv.settle().getChildAt(0).findViewById<ImageView>(R.id.iv_movie_image_row).drawable is GradientDrawable)
    }

    @Test
    fun genresListByNameAndOpenGenreDetail() {
        val activity = start<GenreActivity>()
        val rv = activity.findViewById<RecyclerView>(R.id.rv_genre)
        // Waits for the adapter itself and not for a count, because the test expects the adapter
        // to be set once the genres arrive.
        StandIns.waitFor { rv.adapter != null }
        // Rows come sorted by name, each with its first letter alongside.
        assertEquals(listOf("Action", "Comedy", "Drama", "Fantasy"), rv.texts(R.id.tv_genre_list_name))
        assertEquals(listOf("A", "C", "D", "F"), rv.texts(R.id.tv_genre_list_alphabet))

        // Taps the name view of the third row (Drama), which both shows a toast and opens the
        // genre detail.
        rv.settle().getChildAt(2).findViewById<View>(R.id.tv_genre_list_name).performClick()
        assertEquals("Drama", ShadowToast.getTextOfLatestToast())
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(GenreDetailActivity::class.java.name, next.component!!.className)
        assertEquals(3, next.getIntExtra("id", 0))
        assertEquals("Drama", next.getStringExtra("name"))

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_genre)
        refresh(swipe)
        StandIns.waitFor { !swipe.isRefreshing }
        // Looked up again after the refresh; four rows means the reload replaced the list and did
        // not append to it.
        assertEquals(4, activity.findViewById<RecyclerView>(R.id.rv_genre).adapter!!.itemCount)
    }

    @Test
    fun genreDetailListsThatGenresMoviesAndOpensDetail() {
        // The id and name extras are what a genre row tap sends, as the previous test checks.
        val activity = start<GenreDetailActivity>("id" to 3, "name" to "Drama")
        assertEquals("Drama", activity.supportActionBar!!.title)
        val rv = activity.findViewById<RecyclerView>(R.id.rv_genre_detail)
        StandIns.waitFor { rv.adapter!!.itemCount > 0 }
        // the five Drama movies, latest first, on one page: no loading row follows them
        assertEquals(5, rv.adapter!!.itemCount)
        assertEquals("Moonlit Library", rv.texts(R.id.tv_movie_title_row).first())
        rv.scrollToEnd()
        // The last of the five, after a scroll, with no loading row below it.
        assertEquals("Quiet Summer Rain", rv.texts(R.id.tv_movie_title_row).last())

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_genre_detail)
        refresh(swipe)
        StandIns.waitFor { !swipe.isRefreshing }
        // Still five after a refresh: the rows were replaced, not added again.
        assertEquals(5, rv.adapter!!.itemCount)

        rv.scrollToPosition(0)
        // The first row is the movie with id 5, the same one the popular list leads with.
        rv.settle().getChildAt(0).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MovieDetailActivity::class.java.name, next.component!!.className)
        assertEquals(5, next.getIntExtra("id", 0))
    }

    @Test
    fun searchWaitsForPauseThenReplacesResultsAndPages() {
        val activity = start<SearchActivity>()
        val et = activity.findViewById<EditText>(R.id.et_search)
        val progress = activity.findViewById<View>(R.id.pb_search)
        val rv = activity.findViewById<RecyclerView>(R.id.rv_search_result)
        // Drives the main looper by hand so the tests can stop just short of, or just past, the
        // search delay.
        val looper = shadowOf(Looper.getMainLooper())
        // a task that another view of the window posted outlives the first key
        var posted = false
        // Due at 200 ms, well inside the delay that the first key starts.
        rv.postDelayed({ posted = true }, 200)

        // The padded query still matches the names that hold an "a".
        et.setText(" a ")
        // 999 ms is just short of the one-second delay, so the search has not started yet, but the
        // 200 ms task has run.
        looper.idleFor(Duration.ofMillis(999))
        assertTrue(posted)
        assertEquals(View.GONE, progress.visibility)
        // at one second the search starts; run only what is due, before the answer can come
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        // Runs one task at a time and stops as soon as the spinner shows, so the answer cannot
        // arrive and hide the spinner before the next check.
        while (progress.visibility == View.GONE && !looper.isIdle) looper.runOneTask()
        assertEquals(View.VISIBLE, progress.visibility)
        StandIns.waitFor { progress.visibility == View.GONE }
        // 11 names hold an "a": page 1 and the loading row, then page 2 after a scroll
        assertEquals(11, rv.adapter!!.itemCount)
        // The page counts as arrived when 11 rows remain but the last one is no longer the loading
        // row, so it holds the eleventh real result.
        rv.pageFailsThenComesOnScroll({ activity.isLoading }) { rv.adapter!!.itemCount == 11 && !rv.lastIsLoadingRow() }

        et.setText("kettle ")
        // A full second lets the debounced search start for the new text.
        looper.idleFor(Duration.ofSeconds(1))
        StandIns.waitFor { progress.visibility == View.GONE }
        // The single match takes the place of the earlier results rather than joining them.
        assertEquals(listOf("The Laughing Kettle"), rv.texts(R.id.tv_movie_title_row))

        // Text made only of blanks starts no search: the spinner stays hidden and the earlier
        // results stay.
        et.setText("   ")
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, progress.visibility)
        assertEquals(listOf("The Laughing Kettle"), rv.texts(R.id.tv_movie_title_row))

        rv.settle().getChildAt(0).performClick()
        // The Kettle row opens the movie with id 3.
        assertEquals(3, shadowOf(activity).nextStartedActivity.getIntExtra("id", 0))

        // Well past 127 edits, each edit still cancels the search that the one before it queued.
        repeat(130) { et.setText("kettl") }
        // 500 ms is under the delay, so none of the 130 edits has started a search.
        looper.idleFor(Duration.ofMillis(500))
        et.setText("kettle")
        // Now 1100 ms have passed since the 130 edits but only 600 ms since the last one, so
        // nothing is due if each edit cancelled the one before it; a search still left from the
        // earlier edits would show the spinner.
        ShadowSystemClock.advanceBy(Duration.ofMillis(600))
        while (progress.visibility == View.GONE && !looper.isIdle) looper.runOneTask()
        assertEquals(View.GONE, progress.visibility)

        // A field not yet in a window debounces too.
        var typed = ""
        // The field is built from the activity but never added to a layout; the callback gets the
        // field's text.
        EditText(activity).apply { debounce(1000) { typed = it.toString() } }.setText("offscreen")
        // One second after the edit, the callback has run with the new text.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals("offscreen", typed)
    }

    @Test
    fun movieDetailShowsHeaderEpisodesAndOpensEpisode() {
        // Signs in first, since the history calls below are made with the kept token.
        signIn()
        // Marks episode 102 as watched before the detail screen loads, so its row comes back
        // dimmed.
        ApiClient(context).apiService().postAddHistory(102).execute()
        val activity = detailOf(1, "Blade of the Morning Star")
        val rv = activity.findViewById<RecyclerView>(R.id.rv_movie_detail_episode)
        // More than one item means the header and at least one episode row are in place.
        StandIns.waitFor { rv.adapter!!.itemCount > 1 }

        // Position 0 is the header, built from the intent extras that detailOf sent.
        val header = rv.settle().getChildAt(0)
        assertEquals("Blade of the Morning Star", header.findViewById<TextView>(R.id.tv_movie_detail_title).text)
        assertEquals("8.7", header.findViewById<TextView>(R.id.tv_movie_detail_ratings).text)
        assertEquals("Action, Fantasy", header.findViewById<TextView>(R.id.tv_movie_detail_genre).text)
        assertEquals("Ongoing", header.findViewById<TextView>(R.id.tv_movie_detail_status).text)

        assertEquals(listOf("Episode 1", "Episode 2", "Episode 3"), rv.texts(R.id.tv_episode_row_title))
        assertEquals("30-11-2026", rv.texts(R.id.tv_episode_row_date)[0])
        // Episode 2 was watched: its title and date are dimmed
        assertEquals(listOf(1f, 0.5f, 1f), (1..3).map { rv.getChildAt(it).findViewById<View>(R.id.tv_episode_row_title).alpha })
        // Child 2 is that same watched row; its date is dimmed like its title.
        assertEquals(0.5f, rv.getChildAt(2).findViewById<View>(R.id.tv_episode_row_date).alpha)

        // Child 1 is the first episode (id 101); the image extra is passed on as the empty string
        // that detailOf sent.
        rv.getChildAt(1).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(EpisodeActivity::class.java.name, next.component!!.className)
        assertEquals("Blade of the Morning Star", next.getStringExtra("movie_title"))
        assertEquals("", next.getStringExtra("movie_image"))
        assertEquals(101, next.getIntExtra("episode_id", 0))

        // With the history cleared, the rows bound again are all at full opacity.
        ApiClient(context).apiService().postClearHistory().execute()
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_movie_detail)
        refresh(swipe)
        StandIns.waitFor { !swipe.isRefreshing }
        rv.settle()
        // Rows are found by adapter position rather than child index, so the check holds however
        // the rebound children are ordered.
        assertEquals(listOf(1f, 1f, 1f), (1..3).map { rv.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<View>(R.id.tv_episode_row_title).alpha })
    }

    @Test
    fun movieDetailDescriptionCollapsesToThreeLinesWithMore() {
        // Six lines joined with HTML line breaks, which is more than the three shown when
        // collapsed.
        val lines = (1..6).joinToString("<br>") { "Line number $it of the long description" }
        val activity = detailOf(2, "Harbor Lights", description = lines)
        val rv = activity.findViewById<RecyclerView>(R.id.rv_movie_detail_episode)
        val desc = rv.settle().getChildAt(0).findViewById<TextView>(R.id.tv_movie_detail_desc)
        // Idles so that the collapse, done after layout, has set the shortened text.
        StandIns.idle()
        assertEquals(View.VISIBLE, desc.visibility)
        // The text is given as the failure message, so a failed check shows what was displayed.
        assertTrue(desc.text.toString(), desc.text.endsWith("... More"))
        assertFalse(desc.text.contains("Line number 4"))

        // A tap expands the description to all six lines; a second tap collapses it again.
        desc.performClick()
        StandIns.idle()
        assertTrue(desc.text.contains("Line number 6"))
        assertTrue(desc.text.endsWith("Show less"))
        desc.performClick()
        StandIns.idle()
        assertTrue(desc.text.endsWith("... More"))
    }

    @Test
    fun episodeTapShowsSpamDialogWhileBotFlagIsSet() {
        val activity = detailOf(2, "Harbor Lights")
        val rv = activity.findViewById<RecyclerView>(R.id.rv_movie_detail_episode)
        StandIns.waitFor { rv.adapter!!.itemCount > 1 }
        // Set only after the episodes have loaded, so only the tap itself meets the flag.
        session.saveIsBotDetected(true)
        rv.settle().getChildAt(1).performClick()
        // Nothing is started; the dialog is shown instead.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Silahkan restart aplikasi untuk melakukan pengecekan spam ulang",
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun favoriteButtonSendsGuestToLogin() {
        // Without a token the visitor counts as a guest.
        session.removeBearerToken()
        val activity = detailOf(4, "Iron Orchard")
        activity.findViewById<View>(R.id.fab_movie_detail_favorite).performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun favoriteToggleFlipsStateAndFavoritesListFollows() {
        signIn()
        val api = ApiClient(context).apiService()
        // Favourites 10 of the 12 movies, leaving out 5 and 11, so adding 5 below brings the count
        // to 11.
        for (id in (1..12) - setOf(5, 11)) api.postToggleMovieFavorite(id).execute()
        val detail = detailOf(5, "Moonlit Library")
        val fab = detail.findViewById<FloatingActionButton>(R.id.fab_movie_detail_favorite)
        // A black filter marks a movie that is not a favourite; red marks a favourite.
        assertEquals(PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP), fab.colorFilter)
        fab.performClick()
        // The test waits for the button to be clickable again, which marks the end of the toggle
        // request.
        StandIns.waitFor { fab.isClickable }
        assertEquals("Added to Favorite", ShadowToast.getTextOfLatestToast())
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), fab.colorFilter)

        val favorites = start<FavoriteActivity>()
        val rv = favorites.findViewById<RecyclerView>(R.id.rv_favorites)
        // 11 favourites, newest first: page 1 and the loading row, then page 2 after a scroll
        StandIns.waitFor { rv.adapter!!.itemCount == 11 }
        // The page counts as arrived when 11 rows remain and the last is a movie, not the loading
        // row.
        rv.pageFailsThenComesOnScroll({ favorites.isLoading }) { rv.adapter!!.itemCount == 11 && !rv.lastIsLoadingRow() }
        // a refresh from the last page starts over with page 2 still to come
        val swipe = favorites.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_favorite)
        refresh(swipe)
        StandIns.waitFor { !swipe.isRefreshing }
        // After the refresh the count is back to page 1 plus the loading row.
        assertEquals(11, rv.adapter!!.itemCount)
        rv.scrollToPosition(0)
        // Movie 5 was favourited last, so it comes first.
        assertEquals("Moonlit Library", rv.texts(R.id.tv_movie_title_row).first())
        rv.settle().getChildAt(0).performClick()
        val next = shadowOf(favorites).nextStartedActivity
        assertEquals(5, next.getIntExtra("id", 0))
        // The favourites list sends is_favorite true, so the detail screen starts with the heart
        // red.
        assertTrue(next.getBooleanExtra("is_favorite", false))

        // opened from Favorites the heart starts red; toggling it off there empties the list on refresh
        val again = Robolectric.buildActivity(MovieDetailActivity::class.java, next).setup().get()
        val heart = again.findViewById<FloatingActionButton>(R.id.fab_movie_detail_favorite)
        assertEquals(PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), heart.colorFilter)
        heart.performClick()
        StandIns.waitFor { heart.isClickable }
        assertEquals("Removed to Favorite", ShadowToast.getTextOfLatestToast())
        assertEquals(PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP), heart.colorFilter)
        refresh(swipe)
        StandIns.waitFor { !swipe.isRefreshing }
        // With movie 5 removed, ten favourites remain and they fit on one page.
        assertEquals(10, rv.adapter!!.itemCount)
        rv.scrollToPosition(0)
        assertFalse(rv.texts(R.id.tv_movie_title_row).contains("Moonlit Library"))
    }
}
