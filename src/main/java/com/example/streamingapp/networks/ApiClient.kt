package com.example.streamingapp.networks

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.streamingapp.utils.SessionManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ApiClient(private val context: Context) {

    /**
     * Built on the app_base_url saved from the remote config, so that must be saved first. The
     * bearer token saved at this moment, if any, goes with every call as Authorization.
     */
    fun apiService(): ApiService {
        val sessionManager = SessionManager(context)
        val token = sessionManager.getBearerToken()
        val client = baseClient.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request()
                chain.proceed(
                    if (token == null) request
                    else request.newBuilder().header("Authorization", "Bearer $token").build()
                )
            }
            .build()

        return Retrofit.Builder()
            .baseUrl(sessionManager.getConfigString("app_base_url")!!)
            .client(client)
            // Scalars first, so a Call<String> gets the raw body; Gson takes every other type.
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            // Retrofit picks the main thread only when it detects Android by the VM name, which
            // Robolectric does not give, so callbacks are posted to the main looper here.
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(ApiService::class.java)
    }

    companion object {
        /** One connection pool and dispatcher for every call; each service adds its own token. */
        private val baseClient = OkHttpClient()
    }
}
