/*
 * Hosts the app's main screen. On creation it runs a chain of gates: an addition challenge when
 * the session is flagged as a bot, then network checks that show non-cancelable dialogs for an
 * active VPN or private DNS. When no VPN is seen, it calls initData, which builds the toolbar,
 * drawer, bottom navigation, notification prompt, update prompt and banner ads. Bottom-navigation
 * pages are swapped by tag through setFragmentLayout, and SessionManager config values choose the
 * ad provider and external links. IronSource banners are released in onPause and onDestroy, while
 * the Unity banner is released only in onDestroy.
 */
package com.example.streamingapp

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.example.streamingapp.fragments.HomeFragment
import com.example.streamingapp.fragments.MovieFragment
import com.example.streamingapp.fragments.OngoingFragment
import com.example.streamingapp.fragments.PopularFragment
import com.example.streamingapp.fragments.ProfileFragment
import com.example.streamingapp.models.User
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.utils.SessionManager
import com.example.streamingapp.utils.applyThemeStyle
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.sdk.LevelPlayBannerListener
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.UnityBannerSize
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    /**
     * Tags double as fragment-manager tags, so findFragmentByTag in setFragmentLayout can find an
     * already added page again.
     */
    companion object {
        private const val MENU_HOME = "home"
        private const val MENU_ONGOING = "ongoing"
        private const val MENU_POPULAR = "popular"
        private const val MENU_MOVIE = "movie"
        private const val MENU_PROFILE = "profile"
    }

    /**
     * Fragments whose tag is in this list are only hidden when the user leaves them. Any other
     * visible fragment is removed in setFragmentLayout.
     */
    private val dataMainMenu = listOf(MENU_HOME, MENU_ONGOING, MENU_POPULAR, MENU_MOVIE, MENU_PROFILE)
    /**
     * Both tags are written by setFragmentLayout: the tag of the last visible fragment it hid, and
     * the tag it just showed or added.
     */
    private var prevFragmentTag: String? = null
    private var currentFragmentTag : String? = null

    /**
     * Held so onDestroy can release the banner. It is set only when both Unity ids are configured.
     */
    private var unityBanner: BannerView? = null
    /**
     * Holds the current IronSource banner so that onPause, onDestroy and a reload can destroy it
     * before it is replaced.
     */
    private var ironSourceBanner: IronSourceBannerLayout? = null

    private lateinit var sessionManager: SessionManager
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerNavigation: NavigationView

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * which registerForActivityResult requires. A denial only shows a toast and is not retried
     * here.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (!isGranted) Toast.makeText(this, "App notification disabled", Toast.LENGTH_SHORT).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        bottomNavigation = findViewById(R.id.main_bottom_navigation)
        drawerLayout = findViewById(R.id.main_drawer_layout)
        drawerNavigation = findViewById(R.id.main_drawer_navigation)
        sessionManager = SessionManager(this)

        // Entry to the gate chain. Every path that reaches initData goes through here, so views
        // and ads are not set up until the bot and network checks are passed.
        showBotChecker()

        // Runs only on a fresh start, not after rotation or the recreate() in
        // onOptionsItemSelected, so a "url" extra opens its link once. An empty or missing extra
        // is ignored.
        if (savedInstanceState == null) {
            intent.extras?.getString("url").also { url ->
                if (!url.isNullOrEmpty()) {
                    applyThemeStyle()
                    val uri = Uri.parse(url)
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            }
        }

        // Replaces the default back behaviour, so back never closes the activity directly. Leaving
        // goes through the Exit button in showExitDialog.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { showExitDialog() }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // IronSource banners need IronSource.destroyBanner, while the Unity BannerView is released
        // through its own destroy().
        ironSourceBanner?.let { IronSource.destroyBanner(it) }
        unityBanner?.destroy()
    }

    override fun onPause() {
        super.onPause()
        ironSourceBanner?.let { IronSource.destroyBanner(it) }
    }

    override fun onResume() {
        super.onResume()
        val adStatus = sessionManager.getConfigBoolean("ad_status_enable")
        val adProvider = sessionManager.getConfigString("ad_provider")

        // Reloads the IronSource banner on each resume, pairing with the destroy in onPause. The
        // Unity banner is not touched here.
        if (adStatus && adProvider == "ironsource_mediation") {
            loadIronSourceBannerAd()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.main_toolbar_menu, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val nightMode = menu?.findItem(R.id.dark_mode)
        val lightMode = menu?.findItem(R.id.light_mode)

        // Hides the item for the mode already active, so only the switch to the other mode shows.
        // For example, in dark mode only the light-mode item remains.
        if (sessionManager.getIsDarkMode()) nightMode?.isVisible = false else lightMode?.isVisible = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.dark_mode -> {
                // The choice is saved before recreate(), so the rebuilt activity reads the new
                // value in onPrepareOptionsMenu.
                sessionManager.saveIsDarkMode(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                recreate()
            }
            R.id.donate_us -> launchExternalLink(sessionManager.getConfigString("donation_url"))
            R.id.light_mode -> {
                sessionManager.saveIsDarkMode(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                recreate()
            }
        }
        // Falls through to super even for handled items, so its default result is what gets
        // returned.
        return super.onOptionsItemSelected(item)
    }

    // Simple addition challenge shown when the session was flagged as a bot
    private fun showBotChecker() {
        // When the flag is not set, the challenge is skipped and the chain goes straight to the
        // network checks.
        if (sessionManager.getBotDetected()) {
            val dialog = AlertDialog.Builder(this).create()
            val dialogView = layoutInflater.inflate(R.layout.dialog_bot_check, null)
            val tvBotNumberFirst = dialogView.findViewById<TextView>(R.id.tv_dialog_bot_number_first)
            val tvBotNumberSecond = dialogView.findViewById<TextView>(R.id.tv_dialog_bot_number_second)
            val etBotInput = dialogView.findViewById<EditText>(R.id.et_dialog_bot_input)
            val btnSubmit = dialogView.findViewById<MaterialButton>(R.id.btn_dialog_bot_submit)
            val btnCancel = dialogView.findViewById<ImageButton>(R.id.btn_dialog_bot_cancel)

            // These are vars because a wrong answer rerolls them, and the submit lambda must
            // compare against the current pair.
            var botNumberFirst: Int; var botNumberSecond: Int

            dialog.setView(dialogView)
            // Not cancelable, so the dialog can be left only through the submit or cancel buttons.
            dialog.setCancelable(false)

            // Each operand is 1 to 10, so the expected sum is 2 to 20.
            botNumberFirst = (1..10).random()
            botNumberSecond = (1..10).random()
            tvBotNumberFirst.text = botNumberFirst.toString()
            tvBotNumberSecond.text = botNumberSecond.toString()

            // Cancel still continues to the network checks but leaves the bot flag set, so the
            // challenge appears again on the next creation.
            btnCancel.setOnClickListener {
                dialog.dismiss()
                checkConnectionData()
            }
            btnSubmit.setOnClickListener {
                // Input is compared as trimmed text against the sum's string. With 3 and 7, the
                // entry " 10 " passes, while "010" fails.
                val userInput = etBotInput.text.toString().trim()

                if (userInput.isEmpty()) {
                    etBotInput.error = "Masukkan nilai dengan benar"
                } else if (userInput == (botNumberFirst + botNumberSecond).toString()) {
                    // Clearing the flag first means later launches skip the challenge.
                    sessionManager.saveIsBotDetected(false)
                    checkConnectionData()
                    dialog.dismiss()
                } else {
                    // A wrong answer draws a new pair and clears the field, so guesses can't be
                    // retried against the same numbers.
                    botNumberFirst = (1..10).random()
                    botNumberSecond = (1..10).random()
                    tvBotNumberFirst.text = botNumberFirst.toString()
                    tvBotNumberSecond.text = botNumberSecond.toString()

                    etBotInput.error = "Nilai yang dimasukkan salah"
                    etBotInput.setText("")
                }
            }
            dialog.show()
        } else {
            checkConnectionData()
        }
    }

    private fun checkConnectionData() {
        // The network checks need API 23 APIs. Older devices skip them and go directly to
        // initData.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

            // With no active network, the capabilities are null and this counts as no VPN.
            val vpnActive = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false

            // Private DNS status is readable only from API 28. This dialog ends the activity on
            // OK, but it does not return, so the VPN check below still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (connectivityManager.getLinkProperties(connectivityManager.activeNetwork)?.isPrivateDnsActive == true) {
                    MaterialAlertDialogBuilder(this).apply {
                        setTitle("Custom DNS Terdeteksi!")
                        setMessage("Mohon maaf, custom atau private DNS terdeteksi. Demi kenyamanan penggunaan aplikasi, silahkan matikan custom DNS pada pengaturan. Terimakasih")
                        setCancelable(false)
                        setPositiveButton("OK") { _, _ -> finish() }
                        show()
                    }
                }
            }
            // An active VPN blocks initData entirely. The only exit from the dialog finishes the
            // activity.
            if (vpnActive) {
                MaterialAlertDialogBuilder(this).apply {
                    setTitle("VPN Terdeteksi!")
                    setMessage("Mohon maaf, demi kenyamanan penggunaan aplikasi, silahkan matikan terlebih dahulu VPN anda dan restart aplikasi")
                    setCancelable(false)
                    setPositiveButton("OK") { _, _ -> finish() }
                    show()
                }
            } else {
                initData()
            }
        } else {
            initData()
        }
    }

    /**
     * Order matters: the toolbar must be the action bar before the drawer toggle, and
     * initNavigationMenu adds the first page. The update prompt and ads come after the layout
     * exists.
     */
    private fun initData() {
        initViews()
        initNavigationDrawer()
        initNavigationMenu()
        askNotificationPermission()
        checkAppVersion()
        initAds()
    }

    private fun initViews() {
        val toolbar = findViewById<MaterialToolbar>(R.id.main_toolbar)

        setSupportActionBar(toolbar)
        // syncState draws the hamburger icon on the toolbar to match the drawer's current open or
        // closed state.
        ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close).syncState()
    }

    private fun initNavigationDrawer() {
        // Captured once, when the listener is set. A login made later is only reflected when this
        // method runs again.
        val isLoggedIn = !sessionManager.getBearerToken().isNullOrEmpty()

        drawerNavigation.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.drawer_home -> drawerLayout.close()
                R.id.drawer_completed -> {Intent(this, MovieActivity::class.java).apply {
                    putExtra("type", "completed")
                    startActivity(this)
                }}
                // Favorite, history and request all build a LoginActivity intent. They start it
                // only when not logged in; otherwise they start the target activity instead.
                R.id.drawer_favorite -> {Intent(this, LoginActivity::class.java).apply {
                    if (isLoggedIn) Intent(this@MainActivity, FavoriteActivity::class.java).apply { startActivity(this) }
                    else startActivity(this)
                }}
                R.id.drawer_history -> {Intent(this, LoginActivity::class.java).apply {
                    if (isLoggedIn) Intent(this@MainActivity, HistoryActivity::class.java).apply { startActivity(this) }
                    else startActivity(this)
                }}
                R.id.drawer_request -> {Intent(this, LoginActivity::class.java).apply {
                    if (isLoggedIn) Intent(this@MainActivity, RequestActivity::class.java).apply { startActivity(this) }
                    else startActivity(this)
                }}
                R.id.drawer_genre -> Intent(this, GenreActivity::class.java).apply { startActivity(this) }
                R.id.drawer_setting -> Intent(this, SettingActivity::class.java).apply { startActivity(this) }
                R.id.drawer_about -> Intent(this, AboutActivity::class.java).apply { startActivity(this) }
                R.id.drawer_info -> Intent(this, WebviewActivity::class.java).apply {
                    putExtra("title", "Update Information")
                    putExtra("data_setting","update_info")
                    startActivity(this)
                }
                R.id.drawer_faq -> Intent(this, WebviewActivity::class.java).apply {
                    putExtra("title", "Frequently Asked Question")
                    putExtra("data_setting","faq")
                    startActivity(this)
                }
                R.id.drawer_privacy -> Intent(this, WebviewActivity::class.java).apply {
                    putExtra("title", "Privacy & Policy")
                    putExtra("data_setting","privacy_policy")
                    startActivity(this)
                }
                R.id.drawer_instagram -> launchExternalLink(sessionManager.getConfigString("instagram_url"))
                R.id.drawer_support_us -> launchExternalLink(sessionManager.getConfigString("donation_url"))
                // Unlike the other WebviewActivity entries, this passes a configured "url" rather
                // than a "data_setting" key.
                R.id.drawer_banned_accounts -> Intent(this, WebviewActivity::class.java).apply {
                    putExtra("title", "Banned Accounts")
                    putExtra("url", sessionManager.getConfigString("banned_accounts_url"))
                    startActivity(this)
                }
            }
            // Returning true for every item marks it as the selected drawer entry, including
            // unmatched ids.
            true
        }
        setDrawerHeader()
    }

    private fun setDrawerHeader() {
        val sessionManager = SessionManager(this)
        val drawerHeaderView = drawerNavigation.getHeaderView(0)

        val btnLogin = drawerHeaderView.findViewById<MaterialButton>(R.id.drawer_btn_login)
        val userPhoto = drawerHeaderView.findViewById<ImageView>(R.id.drawer_user_photo)
        val userName = drawerHeaderView.findViewById<TextView>(R.id.drawer_user_name)
        val userEmail = drawerHeaderView.findViewById<TextView>(R.id.drawer_user_email)
        val headerUserName = findViewById<TextView>(R.id.main_toolbar_user_name)
        val headerPhoto = findViewById<ImageView>(R.id.main_toolbar_user_photo)

        // With no token, the login button stays visible and opens LoginActivity, and the header
        // keeps its default views.
        if (sessionManager.getBearerToken().isNullOrEmpty()) {
            btnLogin.setOnClickListener { Intent(this, LoginActivity::class.java).apply { startActivity(this) } }
        } else {
            btnLogin.visibility = View.GONE
            // The login button is hidden before the profile request answers. If the request fails
            // or returns no body, the header keeps its defaults, because onFailure does nothing.
            ApiClient(this).apiService().getMemberProfile().enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>, response: Response<User>) {
                    if (response.isSuccessful) {
                        val res = response.body()
                        if (res != null) {
                            userName.text = res.name
                            userEmail.text = res.email
                            // The same photo URL is loaded twice with a circle crop: once into the
                            // drawer header and once into the toolbar avatar.
                            val imageLoader = Coil.imageLoader(userPhoto.context)
                            val imageRequest = ImageRequest.Builder(userPhoto.context)
                                .data(res.photo)
                                .target(userPhoto)
                                .apply {
                                    transformations(CircleCropTransformation())
                                }.build()
                            imageLoader.enqueue(imageRequest)

                            headerUserName.text = res.name
                            val headerImageLoader = Coil.imageLoader(headerPhoto.context)
                            val headerImageRequest = ImageRequest.Builder(headerPhoto.context)
                                .data(res.photo)
                                .target(headerPhoto)
                                .apply {
                                    transformations(CircleCropTransformation())
                                }.build()
                            headerImageLoader.enqueue(headerImageRequest)
                        }
                    }
                }
                override fun onFailure(call: Call<User>, t: Throwable) {}
            })
        }
    }

    private fun initNavigationMenu() {
        // An empty reselect listener makes tapping the current tab do nothing, instead of running
        // the selected listener again.
        bottomNavigation.setOnItemReselectedListener { }
        bottomNavigation.setOnItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.page_home -> setFragmentLayout(HomeFragment(), MENU_HOME)
                R.id.page_ongoing -> setFragmentLayout(OngoingFragment(), MENU_ONGOING)
                R.id.page_popular -> setFragmentLayout(PopularFragment(), MENU_POPULAR)
                R.id.page_movie -> setFragmentLayout(MovieFragment(), MENU_MOVIE)
                R.id.page_profile -> setFragmentLayout(ProfileFragment(), MENU_PROFILE)
            }
            true
        }
        // Adds the home page directly, since setting the listener does not fire it for the
        // initially selected item.
        setFragmentLayout(HomeFragment(), MENU_HOME)
    }

    /**
     * The fragment argument is used only when no fragment with this tag exists yet. Otherwise the
     * existing instance is shown and the new one is discarded. For example, going home → popular →
     * home adds popular, hides home, and then shows the same home instance again.
     */
    private fun setFragmentLayout(fragment: Fragment, tag: String) {
        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        val fragmentTemp = supportFragmentManager.findFragmentByTag(tag)

        for (fm in supportFragmentManager.fragments) {
            if (fm.tag != tag && fm.isVisible) {
                fragmentTransaction.hide(fm)
                // Fragments outside the main menu tags are removed rather than kept hidden, so
                // they don't build up in the container.
                if (!dataMainMenu.contains(fm.tag)) fragmentTransaction.remove(fm)

                prevFragmentTag = fm.tag
            }
        }

        currentFragmentTag = tag
        if (fragmentTemp != null) fragmentTransaction.show(fragmentTemp)
        else fragmentTransaction.add(R.id.main_fragment_container, fragment, tag)

        // Allowing state loss lets tab switches commit even after the state has been saved, at the
        // cost of the change possibly not being restored.
        fragmentTransaction.commitAllowingStateLoss()
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // When the system says a rationale is due, an explanation dialog comes first. "No
                // thanks" dismisses it without asking.
                if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                    AlertDialog.Builder(this).apply {
                        setTitle(R.string.notification_permission)
                        setMessage(R.string.desc_notification_permission)
                        setNegativeButton(R.string.no_thanks, null)
                        setPositiveButton(R.string.ok) { _, _ -> requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
                        show()
                    }
                } else {
                    requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    private fun checkAppVersion() {
        // The dialog is shown only when the configured "latest_version" is greater than 50. It can
        // be cancelled, so updating is optional.
        if (sessionManager.getConfigInt("latest_version") > 50) {
            MaterialAlertDialogBuilder(this).apply {
                setTitle(R.string.update_available)
                setMessage(R.string.desc_app_update)
                setPositiveButton(R.string.update_app) { _, _ ->
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                    } catch (e: ActivityNotFoundException) {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                            )
                        )
                    }
                }
                show()
            }
        }
    }

    private fun showExitDialog() {
        val dialog = AlertDialog.Builder(this).create()
        val dialogView = layoutInflater.inflate(R.layout.dialog_exit_message, null)

        val btnCancel = dialogView.findViewById<MaterialButton>(R.id.btn_dialog_exit_cancel)
        val btnExit = dialogView.findViewById<MaterialButton>(R.id.btn_dialog_exit_exit)
        val btnRate = dialogView.findViewById<MaterialButton>(R.id.btn_dialog_exit_rate_us)
        val btnDonate = dialogView.findViewById<MaterialButton>(R.id.btn_dialog_exit_donate)

        dialog.setView(dialogView)
        btnCancel.setOnClickListener { dialog.dismiss() }
        // Exit finishes the activity directly. Cancel, or tapping outside the dialog, keeps the
        // app open.
        btnExit.setOnClickListener { finish() }
        btnRate.setOnClickListener {
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }
        btnDonate.setOnClickListener {
            launchExternalLink(sessionManager.getConfigString("donation_url"))
        }
        dialog.show()
    }

    private fun launchExternalLink(link: String?) {
        // Null and empty links give the same toast as a link no app can open, so callers can pass
        // config values unchecked.
        if (link.isNullOrEmpty()) {
            Toast.makeText(this, "Sorry, link not available", Toast.LENGTH_SHORT).show()
        } else {
            try {
                // The link is trimmed first, so stray whitespace from the config does not break
                // the URI.
                val uri = Uri.parse(link.trim())
                startActivity(Intent(Intent.ACTION_VIEW, uri))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, "Sorry, link not available", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun initAds() {
        val adStatus = sessionManager.getConfigBoolean("ad_status_enable")
        val adProvider = sessionManager.getConfigString("ad_provider")

        // Any provider value other than "ironsource_mediation", including a missing one, falls
        // back to Unity.
        if (adStatus) {
            if (adProvider == "ironsource_mediation") {
                loadIronSourceBannerAd()
            } else {
                loadUnityBannerAd()
            }
        }
    }

    private fun loadIronSourceBannerAd() {
        val bannerId = sessionManager.getConfigString("ironsource_banner_id")
        val adTag = "IS_AD_BANNER"

        // A missing IronSource banner id skips the banner entirely.
        if (bannerId != null) {
            val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
            )
            val bannerContainer = findViewById<FrameLayout>(R.id.view_ironsource_ad_banner)
            // Replaces the banner that initAds made
            ironSourceBanner?.let { IronSource.destroyBanner(it) }
            ironSourceBanner = IronSource.createBanner(this, ISBannerSize.BANNER)

            if (ironSourceBanner != null) {
                // Inserted at index 0 with match-width and wrap-height layout params, so it sits
                // first in the container at banner height.
                bannerContainer.addView(ironSourceBanner, 0, layoutParams)
                IronSource.loadBanner(ironSourceBanner)
                // The listener is attached after loadBanner and only logs events. It never changes
                // the layout.
                ironSourceBanner!!.setLevelPlayBannerListener(object : LevelPlayBannerListener {
                    override fun onAdLoaded(adInfo: AdInfo?) { Log.d(adTag, "onAdLoaded") }
                    override fun onAdLoadFailed(error: IronSourceError?) { Log.d(adTag, "onAdLoadFailed: $error") }
                    override fun onAdClicked(adInfo: AdInfo?) { Log.d(adTag, "onAdClicked") }
                    override fun onAdLeftApplication(adInfo: AdInfo?) { Log.d(adTag, "onAdLeftApplication") }
                    override fun onAdScreenPresented(adInfo: AdInfo?) { Log.d(adTag, "onAdScreenPresented") }
                    override fun onAdScreenDismissed(adInfo: AdInfo?) { Log.d(adTag, "onAdScreenDismissed") }
                })
            }
        }
    }

    private fun loadUnityBannerAd() {
        // Both ids must be present before the SDK is initialized or a banner is created.
        val gameId = sessionManager.getConfigString("unity_app_id")
        val bannerId = sessionManager.getConfigString("unity_banner_id")
        val bannerContainer = findViewById<RelativeLayout>(R.id.view_unity_ad_banner)

        val listenerUnity = object : IUnityAdsInitializationListener {
            override fun onInitializationComplete() { }
            override fun onInitializationFailed(error: UnityAds.UnityAdsInitializationError?, message: String?) { }
        }
        // The container is made visible only once a banner has loaded, so a failed load leaves it
        // in its layout state.
        val bannerListener = object : BannerView.Listener() {
            override fun onBannerLoaded(bannerAdView: BannerView) {
                bannerContainer.visibility = View.VISIBLE
            }
        }

        if (gameId != null && bannerId != null) {
            // The third argument turns test mode off.
            UnityAds.initialize(this, gameId, false, listenerUnity)
            // The banner is created and loaded right after initialize, without waiting for the
            // empty initialization listener.
            unityBanner = BannerView(this@MainActivity, bannerId, UnityBannerSize(320, 50))

            unityBanner?.listener = bannerListener
            unityBanner?.load()

            bannerContainer.addView(unityBanner)
        }
    }
}
