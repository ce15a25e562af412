/*
 * Signs the user in with Google, sends the resulting ID token to the app's server, and on success
 * stores the returned bearer token and starts MainActivity in a fresh task. A tap on the Google
 * button turns on the loading overlay and starts the sign-in screen; its result comes back through
 * activityResultLauncher, which calls loginServerWithToken. Each failure path, Google or server,
 * turns the overlay off again, so the button becomes usable once more.
 */
package com.example.streamingapp

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.example.streamingapp.networks.ApiClient
import com.example.streamingapp.networks.responses.LoginResponse
import com.example.streamingapp.utils.SessionManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.material.button.MaterialButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    private lateinit var btnLoginGoogle: MaterialButton
    private lateinit var layoutLoading: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        btnLoginGoogle = findViewById(R.id.login_provider_google)
        layoutLoading = findViewById(R.id.layout_login_loading)

        loginGoogleProvider()

        val btnBack: ImageButton = findViewById(R.id.btn_login_back)
        btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    private fun loginGoogleProvider() {
        // Asking for an ID token with the web client id yields a token the server can verify; the
        // email scope is requested as well.
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getResources().getString(R.string.google_web_client_id))
            .requestEmail()
            .build()
        val googleSignInClient: GoogleSignInClient = GoogleSignIn.getClient(this, gso)

        btnLoginGoogle.setOnClickListener {
            setLoading(true)

            val signInIntent: Intent = googleSignInClient.getSignInIntent()
            activityResultLauncher.launch(signInIntent)
        }
    }

    /**
     * Created as a property initializer so the launcher is registered while the activity is being
     * constructed, before it reaches STARTED, as the Activity Result API demands.
     */
    private val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultCallback { result: ActivityResult ->
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.getData())
            try {
                val account = task.getResult(ApiException::class.java)!!
                // The Google ID token, not the account itself, is what gets passed to the server.
                loginServerWithToken(account.idToken.toString())
            } catch (e: ApiException) {
                Log.e("Login Error", e.message.toString())
                Toast.makeText(this, e.message.toString(), Toast.LENGTH_LONG).show()

                setLoading(false)
            }
        }
    )

    private fun loginServerWithToken(token: String) {
        val deviceModel = Build.MODEL
        val sessionManager = SessionManager(this)

        val apiClient = ApiClient(this)
        val apiService = apiClient.apiService()

        apiService.postMemberLogin(deviceModel, token).enqueue(object : Callback<LoginResponse> {
                override fun onResponse(
                    call: Call<LoginResponse>,
                    response: Response<LoginResponse>
                ) {
                    if (response.isSuccessful) {
                        val data = response.body()
                        if (data != null) {
                            // Only a successful response with a body stores the token and leaves
                            // the screen; any other answer just clears the loading state.
                            sessionManager.saveBearerToken(data.token)
                            restartActivity()
                        }
                    }
                    setLoading(false)
                }

                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    Log.e("Login Error", t.message.toString())
                    Toast.makeText(this@LoginActivity, R.string.desc_something_error, Toast.LENGTH_LONG).show()
                    setLoading(false)
                }
            })
    }

    fun restartActivity() {
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK with CLEAR_TASK drops this login screen and everything under it, so back from
        // MainActivity cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
    }

    /**
     * Disabling the button as well as hiding behind the overlay stops a second sign-in from
     * starting while one is still pending.
     */
    fun setLoading(loading: Boolean) {
        layoutLoading.visibility = if (loading) View.VISIBLE else View.GONE
        btnLoginGoogle.isClickable = !loading
        btnLoginGoogle.isEnabled = !loading
    }
}
