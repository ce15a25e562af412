package com.example.streamingapp.networks

import com.example.streamingapp.models.Genre
import com.example.streamingapp.models.RequestMovie
import com.example.streamingapp.models.User
import com.example.streamingapp.networks.responses.BasicResponse
import com.example.streamingapp.networks.responses.DashboardResponse
import com.example.streamingapp.networks.responses.EpisodeDetailResponse
import com.example.streamingapp.networks.responses.EpisodeHistoryResponse
import com.example.streamingapp.networks.responses.EpisodeMediaResponse
import com.example.streamingapp.networks.responses.EpisodesResponse
import com.example.streamingapp.networks.responses.LoginResponse
import com.example.streamingapp.networks.responses.MoviesResponse
import com.example.streamingapp.networks.responses.RequestMoviesResponse
import com.example.streamingapp.networks.responses.StatusBooleanResponse
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's backend. Paths are relative to app_base_url. Calls marked member need the bearer
 * token and answer 401 without it; paged calls answer data plus last_page.
 */
interface ApiService {
    /** Signs in with a Google ID token, answering a new bearer token. */
    @FormUrlEncoded
    @POST("members/login")
    fun postMemberLogin(
        @Field("device_model") deviceModel: String,
        @Field("token") token: String,
    ): Call<LoginResponse>

    /** Member. */
    @GET("members/profile")
    fun getMemberProfile(): Call<User>

    @GET("dashboard")
    fun getMovieDashboard(): Call<DashboardResponse>

    /**
     * type is completed, ongoing, popular, movie or top-weekly; null lists the latest updates.
     */
    @GET("movies")
    fun getMovies(@Query("type") type: String?, @Query("page") page: Int): Call<MoviesResponse>

    @GET("genres")
    fun getGenres(): Call<List<Genre>>

    @GET("genres/{id}/movies")
    fun getGenreDetail(@Path("id") genreId: Int, @Query("page") page: Int): Call<MoviesResponse>

    @GET("movies/search")
    fun searchMovies(@Query("q") query: String, @Query("page") page: Int): Call<MoviesResponse>

    /** Member. */
    @GET("favorites")
    fun getMovieFavorites(@Query("page") page: Int): Call<MoviesResponse>

    /** Member; status is the new state, true when the movie is now a favorite. */
    @POST("favorites/{movie_id}/toggle")
    fun postToggleMovieFavorite(@Path("movie_id") movieId: Int): Call<StatusBooleanResponse>

    @GET("movies/{id}/episodes")
    fun getMovieEpisodes(@Path("id") movieId: Int, @Query("page") page: Int): Call<EpisodesResponse>

    @GET("episodes/{id}")
    fun getEpisodeDetail(@Path("id") episodeId: Int): Call<EpisodeDetailResponse>

    /** Resolves a video id of the given type ("fb") to a playable URL. */
    @GET("media/{type}")
    fun getEpisodeMedia(
        @Path("type") type: String,
        @Query("video_id") videoId: String?,
        @Query("page_id") pageId: String?,
    ): Call<EpisodeMediaResponse>

    /** Member. */
    @POST("histories/{episode_id}/add")
    fun postAddHistory(@Path("episode_id") episodeId: Int): Call<BasicResponse>

    /** Member. */
    @GET("histories")
    fun getEpisodeHistory(@Query("page") page: Int): Call<EpisodeHistoryResponse>

    /** Member. */
    @POST("histories/{episode_id}/remove")
    fun postRemoveHistory(@Path("episode_id") episodeId: Int): Call<StatusBooleanResponse>

    /** Member. */
    @POST("histories/clear")
    fun postClearHistory(): Call<BasicResponse>

    /** Member. */
    @GET("requests")
    fun getRequestMovies(@Query("page") page: Int): Call<RequestMoviesResponse>

    /** Member; answers an error status once the member's request quota is used. */
    @FormUrlEncoded
    @POST("requests")
    fun postStoreRequestMovies(
        @Field("name") name: String,
        @Field("notes") notes: String,
    ): Call<RequestMovie>

    /** Member. */
    @POST("requests/{id}/delete")
    fun postDeleteRequestMovies(@Path("id") requestId: Int): Call<BasicResponse>

    /** An HTML page: update_info, faq or privacy_policy. */
    @GET("settings/{name}")
    fun getSettingData(@Path("name") name: String): Call<String>
}
