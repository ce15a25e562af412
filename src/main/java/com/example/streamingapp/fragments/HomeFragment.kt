/*
 * Shows the home screen. It fetches a dashboard from the API, then stacks an info banner, the
 * latest-update list and the genre sections into one vertical list, and sends taps on to the
 * search, web view, movie list, genre or movie detail screens. A load starts in onViewCreated,
 * again on swipe-to-refresh and from the error view's retry button, and each successful response
 * with a body rebuilds all adapters from scratch. When the config enables ads, the combined
 * adapter is wrapped in an AppLovin MAX native ad adapter, which the fragment destroys before
 * replacing it and in onDestroyView. A user with status -1 gets a dialog that cannot be dismissed
 * and that ends the host activity.
 */
package com.example.streamingapp.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.adPlacer.MaxAdPlacer
import com.applovin.mediation.nativeAds.adPlacer.MaxAdPlacerSettings
import com.applovin.mediation.nativeAds.adPlacer.MaxRecyclerAdapter
import com.example.streamingapp.GenreDetailActivity
import com.example.streamingapp.MovieActivity
import com.example.streamingapp.R
import com.example.streamingapp.SearchActivity
import com.example.streamingapp.WebviewActivity
import com.example.streamingapp.adapters.HomeInfoAdapter
import com.example.streamingapp.adapters.HomeLatestAdapter
import com.example.streamingapp.adapters.HomeSectionAdapter
import com.example.streamingapp.models.Genre
import com.example.streamingapp.models.Movie
import com.example.streamingapp.models.User
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.networks.responses.DashboardResponse
import com.example.streamingapp.utils.enforceSingleScrollDirection
import com.example.streamingapp.utils.launchMovieDetailActivity
import com.example.streamingapp.utils.SessionManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HomeFragment : Fragment() {
    private lateinit var rootView: View
    private lateinit var homeRecycler: RecyclerView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    /**
     * Created once in onCreateView and reused by every rebuild of the list.
     */
    private lateinit var homeLayoutManager: RecyclerView.LayoutManager
    private lateinit var concatAdapter: ConcatAdapter
    private lateinit var layoutError: LinearLayout
    /**
     * Stays null until ads are enabled and configured, and is replaced on each rebuild.
     */
    private var maxNativeRecycler: MaxRecyclerAdapter? = null
    private lateinit var sessionManager: SessionManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_home, container, false)
        homeRecycler = rootView.findViewById(R.id.rv_home)
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_home)
        layoutError = rootView.findViewById(R.id.layout_error_view)
        sessionManager = SessionManager(requireContext())
        homeLayoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The spinner is turned on before the first request, so the screen shows loading rather
        // than an empty list.
        setLoading(true)
        requestDataApi()
        swipeRefresh.setOnRefreshListener {
            setLoading(true)
            requestDataApi()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        maxNativeRecycler?.destroy()
    }

    private fun requestDataApi() {
        // A new ApiClient is built for each request. Retrofit runs these callbacks on the main
        // thread, which is why they can touch views directly.
        ApiClient(requireContext()).apiService().getMovieDashboard()
            .enqueue(object : Callback<DashboardResponse> {
                override fun onResponse(call: Call<DashboardResponse>, response: Response<DashboardResponse>) {
                    // A non-success response or a null body only stops the spinner: no error view
                    // is shown, and any list already on screen stays.
                    if (response.isSuccessful) {
                        response.body()?.let { initViews(it) }
                    }
                    setLoading(false)
                }

                override fun onFailure(call: Call<DashboardResponse>, t: Throwable) {
                    Log.d("Error : ", t.message.toString())
                    // Only a transport failure shows the retry view.
                    showErrorView()
                    setLoading(false)
                }

            })
    }

    private fun initViews(dataDashboard: DashboardResponse) {
        checkUserStatus(dataDashboard.user)

        // A fresh ConcatAdapter on each success means a refresh replaces the list instead of
        // appending to it.
        concatAdapter = ConcatAdapter()

        val infoText = sessionManager.getConfigString("marquee_info_text")
        val infoAdapter = HomeInfoAdapter(infoText)

        val latestAdapter = HomeLatestAdapter(dataDashboard.latest_update)
        val sectionAdapter = HomeSectionAdapter(dataDashboard.sections)

        // The order of these calls is the on-screen order: info banner first, then latest updates,
        // then the genre sections.
        concatAdapter.addAdapter(infoAdapter)
        concatAdapter.addAdapter(latestAdapter)
        concatAdapter.addAdapter(sectionAdapter)

        homeRecycler.layoutManager = homeLayoutManager
        homeRecycler.adapter = concatAdapter
        homeRecycler.enforceSingleScrollDirection()

        val infoClickListener = object : HomeInfoAdapter.OnItemClickListener {
            override fun onInfoClick() {
                val url = sessionManager.getConfigString("marquee_info_url")
                // A null or empty configured url makes the info tap do nothing.
                if (url != null && url.isNotEmpty()) {
                    val intent = Intent(requireContext(), WebviewActivity::class.java)
                    intent.putExtra("title", getString(R.string.information_center))
                    intent.putExtra("url", url)
                    startActivity(intent)
                }
            }

            override fun onSearchClick() {
                val intent = Intent(requireContext(), SearchActivity::class.java)
                startActivity(intent)
            }
        }
        val latestClickListener = object : HomeLatestAdapter.OnItemClickListener {
            override fun onMovieClick(movie: Movie) {
                launchMovieDetailActivity(requireContext(), movie)
            }

            override fun onMovieMoreClick() {
                launchMovieActivity()
            }

        }
        val sectionClickListener = object : HomeSectionAdapter.OnItemClickListener {
            override fun onMovieSectionClick(movie: Movie) {
                launchMovieDetailActivity(requireContext(), movie)
            }

            override fun onMovieMoreClick(genre: Genre) {
                launchGenreDetailActivity(genre)
            }
        }
        // Listeners are attached after the adapters are created, and all taps inside the list
        // reach the fragment through them.
        infoAdapter.setOnItemClick(infoClickListener)
        latestAdapter.setOnItemClick(latestClickListener)
        sectionAdapter.setOnItemClick(sectionClickListener)
        // Must run last, because the ad wrapper takes the finished concatAdapter as its content.
        initAds()
    }

    private fun launchMovieActivity() {
        val intent = Intent(requireContext(), MovieActivity::class.java)
        intent.putExtra("title", getString(R.string.latest_update))
        startActivity(intent)
    }

    private fun launchTopWeeklyMovieActivity() {
        val intent = Intent(requireContext(), MovieActivity::class.java)
        intent.putExtra("title", getString(R.string.emoji_weekly_hot))
        intent.putExtra("type", "top-weekly")
        startActivity(intent)
    }

    /**
     * GenreDetailActivity receives the genre through the "id" and "name" extras.
     */
    private fun launchGenreDetailActivity(genre: Genre) {
        val intent = Intent(requireContext(), GenreDetailActivity::class.java)
        intent.putExtra("id", genre.id)
        intent.putExtra("name", genre.name)
        startActivity(intent)
    }

    private fun showErrorView() {
        // Each call sets a new click listener, which replaces the earlier one, so one retry tap
        // issues a single request.
        val errorRetry = layoutError.findViewById<MaterialButton>(R.id.btn_error_retry)
        layoutError.visibility = View.VISIBLE
        errorRetry.setOnClickListener {
            layoutError.visibility = View.GONE
            setLoading(true)
            requestDataApi()
        }
    }

    private fun checkUserStatus(user: User?) {
        Log.d("User", user.toString())
        user?.let {
            // Only status -1 triggers the ban dialog; any other status, or a null user, leaves the
            // screen as is.
            if (user.status == -1) {
                val joinCommunityUrl = sessionManager.getConfigString("join_community_url")
                val dialog = MaterialAlertDialogBuilder(requireContext())
                dialog.setTitle(R.string.account_banned)
                dialog.setMessage(R.string.desc_account_banned)
                // Exit closes the host activity, which removes this screen along with it.
                dialog.setPositiveButton(R.string.exit) { _, _ ->
                    activity?.finish()
                }

                // only offer contact when a url is configured
                if (joinCommunityUrl != null) {
                    // The activity is finished whether or not a browser could open the link.
                    dialog.setNegativeButton(R.string.contact_admin) { _, _ ->
                        try {
                            // The url is trimmed before parsing, so stray spaces in the config
                            // value do not break the Uri.
                            val url = joinCommunityUrl.trim()
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)
                        } catch (_: ActivityNotFoundException) {
                            Toast.makeText(
                                requireContext(),
                                "Sorry, link not available",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        activity?.finish()
                    }
                }
                // Because it cannot be cancelled, back presses and outside taps do nothing, and
                // only the dialog's buttons close it.
                dialog.setCancelable(false)
                dialog.show()
            }
        }
    }

    private fun setLoading(loading: Boolean) {
        // Turning loading on hides the error view; turning it off leaves the error view as it is,
        // so a failure shown just before stays visible.
        swipeRefresh.isRefreshing = loading
        if (loading)
            layoutError.visibility = View.GONE
    }

    private fun initAds() {
        // When the flag is off, the plain concatAdapter stays as the recycler's adapter.
        val enableAds = sessionManager.getConfigBoolean("ad_status_enable")
        if (enableAds)
            loadMaxNativeAd()
    }

    // AppLovin Max Native Ad List
    private fun loadMaxNativeAd() {
        val idNative = sessionManager.getConfigString("max_native_small_id")
        // Without a configured native ad id, no ads are placed.
        if (idNative != null) {
            val placerSettings = MaxAdPlacerSettings(idNative)
            // The first ad goes at list position 3, the fourth row. repeatingInterval 4 asks the
            // placer to keep adding ads at that spacing after it.
            placerSettings.addFixedPosition(3) // zero-based position
            placerSettings.repeatingInterval = 4
            // requireActivity would throw while the fragment is detached, so the ad setup is
            // skipped in that state.
            if (activity != null) {
                // A refresh builds a new ad adapter: the one before it is released first.
                maxNativeRecycler?.destroy()
                // The wrapper takes concatAdapter as its content and mixes ad rows into its
                // positions.
                maxNativeRecycler = MaxRecyclerAdapter(placerSettings, concatAdapter, requireActivity())
                maxNativeRecycler!!.setListener(object : MaxAdPlacer.Listener {
                    override fun onAdLoaded(position: Int) {
                    }

                    override fun onAdRemoved(position: Int) {
                    }

                    override fun onAdClicked(ad: MaxAd?) {
                    }

                    override fun onAdRevenuePaid(ad: MaxAd?) {
                    }

                })
                // Swaps the plain combined adapter for the wrapper, so content rows and ad rows
                // share one list.
                homeRecycler.adapter = maxNativeRecycler
                // Ads are requested only after the wrapper is attached, so placed ads can appear
                // in the visible list.
                maxNativeRecycler!!.loadAds()
            }
        }
    }
}
