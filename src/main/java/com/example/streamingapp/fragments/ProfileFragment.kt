/*
 * Builds the profile tab once per view from whether a bearer token is saved. onCreateView chooses
 * the login or logout control, wires every row to a screen through launch, and for a member starts
 * loadProfile, whose callback fills the header. Login state is read only when the view is made, so
 * a token saved or removed later shows once the view is rebuilt. logout clears the token and
 * restarts MainActivity.
 */
package com.example.streamingapp.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import coil.load
import coil.transform.CircleCropTransformation
import com.example.streamingapp.AboutActivity
import com.example.streamingapp.FavoriteActivity
import com.example.streamingapp.HistoryActivity
import com.example.streamingapp.LoginActivity
import com.example.streamingapp.MainActivity
import com.example.streamingapp.R
import com.example.streamingapp.RequestActivity
import com.example.streamingapp.SettingActivity
import com.example.streamingapp.models.User
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.utils.SessionManager
import com.google.android.material.button.MaterialButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The profile tab: a guest sees the login button, a member the name, email and photo from
 * getMemberProfile and the logout row. Favorites, history and requests open LoginActivity for a
 * guest, as the drawer does.
 */
class ProfileFragment : Fragment() {
    /**
     * Created in onCreateView; logout later uses the same instance to remove the token.
     */
    private lateinit var sessionManager: SessionManager

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_profile, container, false)
        sessionManager = SessionManager(requireContext())
        // A null or empty token both count as a guest; only the token's presence is tested.
        val isLoggedIn = !sessionManager.getBearerToken().isNullOrEmpty()

        val btnLogin = rootView.findViewById<MaterialButton>(R.id.btn_profile_login)
        val layoutLogout = rootView.findViewById<View>(R.id.layout_profile_logout)
        if (isLoggedIn) {
            btnLogin.visibility = View.GONE
            layoutLogout.setOnClickListener { logout() }
            // The profile request starts only for a member, since getMemberProfile is a member
            // call.
            loadProfile(rootView)
        } else {
            layoutLogout.visibility = View.GONE
            btnLogin.setOnClickListener { launch(LoginActivity::class.java) }
        }

        // These three rows need a member; the map lets one loop give all of them the same guest
        // rule.
        val memberScreens = mapOf(
            R.id.layout_profile_favorite to FavoriteActivity::class.java,
            R.id.layout_profile_history to HistoryActivity::class.java,
            R.id.layout_profile_request to RequestActivity::class.java,
        )
        for ((id, screen) in memberScreens) {
            rootView.findViewById<View>(id).setOnClickListener {
                // The choice uses isLoggedIn as it was read when the view was made.
                launch(if (isLoggedIn) screen else LoginActivity::class.java)
            }
        }
        rootView.findViewById<View>(R.id.layout_profile_setting).setOnClickListener {
            launch(SettingActivity::class.java)
        }
        rootView.findViewById<View>(R.id.layout_profile_about).setOnClickListener {
            launch(AboutActivity::class.java)
        }
        return rootView
    }

    /**
     * Starts the screen from this fragment's context with no extras, leaving the current screen on
     * the back stack.
     */
    private fun launch(screen: Class<*>) {
        startActivity(Intent(requireContext(), screen))
    }

    /**
     * A failed call or an empty body leaves the guest texts of the layout in place.
     */
    private fun loadProfile(rootView: View) {
        val userName = rootView.findViewById<TextView>(R.id.tv_profile_user_name)
        val userEmail = rootView.findViewById<TextView>(R.id.tv_profile_user_email)
        val userPhoto = rootView.findViewById<ImageView>(R.id.iv_profile_user_photo)
        // The text views are looked up before the call, so the callback writes into the views of
        // the rootView that started it.
        ApiClient(requireContext()).apiService().getMemberProfile().enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {
                val user = response.body()
                // Both checks are needed because a successful response can still carry a null
                // body.
                if (response.isSuccessful && user != null) {
                    userName.text = user.name
                    userEmail.text = user.email
                    // Coil loads the photo URL in the background and crops it to a circle.
                    userPhoto.load(user.photo) {
                        transformations(CircleCropTransformation())
                    }
                }
            }

            override fun onFailure(call: Call<User>, t: Throwable) {}
        })
    }

    /**
     * Drops the bearer token and starts MainActivity in a new task, so every screen is rebuilt as
     * a guest's.
     */
    private fun logout() {
        // The token goes first, so the rebuilt screens find no token when ApiClient builds its
        // services.
        sessionManager.removeBearerToken()
        val intent = Intent(requireContext(), MainActivity::class.java)
        // CLEAR_TASK works only together with NEW_TASK; the pair finishes every activity in the
        // task before MainActivity starts.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }
}
