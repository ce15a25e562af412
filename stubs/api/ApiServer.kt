/*
 * Stands in for the app's own backend, the server behind ApiService, which can't be had here.
 * It answers exactly the paths ApiService declares (under /api/), computing every answer from
 * catalog.json beside it and from state kept in memory while it runs (members, tokens, favorites,
 * history, requests). It also serves the placeholder images and the sample video of the catalog,
 * whose relative paths it turns into absolute URLs on the address the client used.
 */
package stubs.api

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class Catalog(
    val page_size: Int,
    val request_quota: Int,
    val genres: List<CatalogGenre>,
    /** Genre ids, one home section each. */
    val sections: List<Int>,
    val members: List<Member>,
    /** Requests already made, oldest first; member is the member's sub. */
    val requests: List<CatalogRequest>,
    /** Video id of the "fb" media type to the path of a playable file. */
    val media: Map<String, String>,
    /** Setting page name to its HTML. */
    val settings: Map<String, String>,
    val movies: List<CatalogMovie>,
)

class CatalogGenre(val id: Int, val name: String)

class CatalogMovie(
    val id: Int, val name: String, val rating: String, val views: Int, val image: String,
    val description: String, val genres: List<Int>, val is_completed: Int, val ongoing: Int,
    val type: String, val episode_update: String, val episodes: List<CatalogEpisode>,
)

class CatalogEpisode(
    val id: Int, val name: String, val type: String, val video_url: String, val video_url_alt: String,
    val fb_video_id: String, val facebook_page_id: String, val updated_at: String,
)

/** status -1 marks a banned member. */
class Member(var id: Int, val sub: String, val email: String, val name: String, val picture: String, val status: Int)

class CatalogRequest(val member: String, val name: String, val notes: String, val status: Int, val created_at: String)

class MovieRequest(val id: Int, val memberId: Int, val name: String, val notes: String, val status: Int, val createdAt: String)

class HttpError(val code: Int, message: String) : Exception(message)

/**
 * One server instance with its state. Requests are handled one at a time on the server's
 * dispatcher thread (no executor is set), so the state needs no locking.
 */
class ApiServer(private val dir: File) {
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val catalog = gson.fromJson(File(dir, "catalog.json").readText(), Catalog::class.java)
    private val size = catalog.page_size
    private val members = catalog.members.toMutableList().onEachIndexed { i, m -> m.id = i + 1 }
    private val tokens = mutableMapOf<String, Member>()
    /** Member id to movie ids, newest first. */
    private val favorites = mutableMapOf<Int, MutableList<Int>>()
    /** Member id to episode ids, latest watched first. */
    private val histories = mutableMapOf<Int, MutableList<Int>>()
    /** Oldest first. */
    private val requests = mutableListOf<MovieRequest>()
    private val episodes = catalog.movies.flatMap { m -> m.episodes.map { it.id to (m to it) } }.toMap()
    /** Where this request came in, e.g. http://localhost:8089/, for absolute image and video URLs. */
    private var base = ""

    init {
        catalog.requests.forEach { r ->
            val member = members.first { it.sub == r.member }
            requests += MovieRequest(requests.size + 1, member.id, r.name, r.notes, r.status, r.created_at)
        }
    }

    fun start(port: Int): HttpServer {
        val server = HttpServer.create(InetSocketAddress(port), 0)
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: HttpError) {
                sendJson(ex, e.code, mapOf("message" to e.message))
            } catch (e: Exception) {
                sendJson(ex, 500, mapOf("message" to e.toString()))
            }
        }
        server.start()
        return server
    }

    private fun handle(ex: HttpExchange) {
        base = "http://${ex.requestHeaders.getFirst("Host") ?: "localhost:${ex.localAddress.port}"}/"
        val path = ex.requestURI.path
        Regex("/(images|videos)/([\\w.-]+)").matchEntire(path)?.let { match ->
            val file = File(dir, match.groupValues[1] + "/" + match.groupValues[2])
            if (!file.isFile) throw HttpError(404, "Not found")
            val type = if (file.name.endsWith(".png")) "image/png" else "video/mp4"
            return send(ex, 200, file.readBytes(), type)
        }
        if (!path.startsWith("/api/")) throw HttpError(404, "Not found")

        val params = parse(ex.requestURI.rawQuery) + parse(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val page = params["page"]?.toIntOrNull() ?: 1
        val member = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        fun auth() = member ?: throw HttpError(401, "Unauthenticated")

        val segments = path.removePrefix("/api/").split("/")
        val id = segments.firstOrNull { it.isNotEmpty() && it.all(Char::isDigit) }?.toInt() ?: 0
        val route = ex.requestMethod + " " + segments.joinToString("/") { if (it.isNotEmpty() && it.all(Char::isDigit)) "{id}" else it }

        val answer: Any = when (route) {
            "POST members/login" -> login(params["token"].orEmpty())
            "GET members/profile" -> userJson(auth())
            "GET dashboard" -> mapOf(
                "user" to member?.let { userJson(it) },
                "latest_update" to moviesOf(null).take(size).map { movieJson(it, member) },
                "sections" to catalog.sections.map { genreId ->
                    mapOf(
                        "genre_id" to genreId,
                        "title" to genre(genreId).name,
                        "movies" to moviesOf(null).filter { genreId in it.genres }.take(size).map { movieJson(it, member) },
                    )
                },
            )
            "GET movies" -> page(moviesOf(params["type"]), page) { movieJson(it, member) }
            "GET movies/search" -> page(
                catalog.movies.filter { it.name.contains(params["q"].orEmpty().trim(), ignoreCase = true) }, page,
            ) { movieJson(it, member) }
            "GET genres" -> catalog.genres.sortedBy { it.name }.map { mapOf("id" to it.id, "name" to it.name) }
            "GET genres/{id}/movies" -> page(moviesOf(null).filter { genre(id).id in it.genres }, page) { movieJson(it, member) }
            "GET favorites" -> page(favorites[auth().id].orEmpty(), page) { movieJson(movie(it), member) }
            "POST favorites/{id}/toggle" -> {
                val list = favorites.getOrPut(auth().id) { mutableListOf() }
                val added = !list.remove(movie(id).id)
                if (added) list.add(0, id)
                mapOf("status" to added)
            }
            "GET movies/{id}/episodes" -> page(movie(id).episodes, page) { episodeJson(it, movie(id), member) }
            "GET episodes/{id}" -> episodeDetail(id, member)
            "POST histories/{id}/add" -> {
                val list = histories.getOrPut(auth().id) { mutableListOf() }
                episode(id)
                list.remove(id)
                list.add(0, id)
                mapOf("message" to "History saved")
            }
            "GET histories" -> page(histories[auth().id].orEmpty(), page) {
                val (movie, episode) = episode(it)
                episodeJson(episode, movie, member)
            }
            "POST histories/{id}/remove" -> mapOf("status" to (histories[auth().id]?.remove(id) == true))
            "POST histories/clear" -> {
                histories.remove(auth().id)
                mapOf("message" to "History cleared")
            }
            "GET requests" -> page(requests.filter { it.memberId == auth().id }.reversed(), page) { requestJson(it) }
            "POST requests" -> storeRequest(auth(), params["name"].orEmpty().trim(), params["notes"].orEmpty())
            "POST requests/{id}/delete" -> {
                if (!requests.removeIf { it.id == id && it.memberId == auth().id }) throw HttpError(404, "Request not found")
                mapOf("message" to "Request deleted")
            }
            else -> when {
                route == "GET media/fb" -> mapOf("url" to absolute(catalog.media[params["video_id"]] ?: throw HttpError(404, "Video not found")))
                route.startsWith("GET settings/") && segments.size == 2 -> {
                    val html = catalog.settings[segments[1]] ?: throw HttpError(404, "Not found")
                    return send(ex, 200, html.toByteArray(), "text/html; charset=utf-8")
                }
                else -> throw HttpError(404, "Not found")
            }
        }
        sendJson(ex, 200, answer)
    }

    /**
     * The token is a Google ID token: its claims (sub, email, name, picture) are read from the JWT
     * payload without a signature check, as there are no Google keys here.
     */
    private fun login(token: String): Any {
        val claims = try {
            gson.fromJson(String(Base64.getUrlDecoder().decode(token.split(".")[1])), JsonObject::class.java)
        } catch (e: Exception) {
            throw HttpError(401, "Invalid token")
        }
        fun claim(name: String) = claims.get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val sub = claim("sub").ifEmpty { throw HttpError(401, "Invalid token") }
        val member = members.firstOrNull { it.sub == sub }
            ?: Member(members.size + 1, sub, claim("email"), claim("name"), claim("picture").ifEmpty { "images/avatar.png" }, 1)
                .also { members += it }
        val bearer = UUID.randomUUID().toString()
        tokens[bearer] = member
        return mapOf("token" to bearer)
    }

    private fun episodeDetail(id: Int, member: Member?): Any {
        val (movie, episode) = episode(id)
        val index = movie.episodes.indexOf(episode)
        return mapOf(
            "episode" to episodeJson(episode, movie, member),
            "prev_episode" to movie.episodes.getOrNull(index - 1)?.let { episodeJson(it, movie, member) },
            "next_episode" to movie.episodes.getOrNull(index + 1)?.let { episodeJson(it, movie, member) },
            "suggested" to catalog.movies
                .filter { it.id != movie.id && it.genres.any { g -> g in movie.genres } }
                .sortedByDescending { it.views }.take(6).map { movieJson(it, member) },
        )
    }

    private fun storeRequest(member: Member, name: String, notes: String): Any {
        if (name.isEmpty()) throw HttpError(422, "The name field is required")
        if (requests.count { it.memberId == member.id } >= catalog.request_quota) {
            throw HttpError(429, "Request quota exceeded")
        }
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val request = MovieRequest((requests.maxOfOrNull { it.id } ?: 0) + 1, member.id, name, notes, 1, now)
        requests += request
        return requestJson(request)
    }

    /** null: latest updates; completed, ongoing (by weekday), popular, movie, top-weekly. */
    private fun moviesOf(type: String?): List<CatalogMovie> {
        val movies = catalog.movies
        return when (type) {
            null, "" -> movies.sortedByDescending { it.episode_update }
            "completed" -> movies.filter { it.is_completed == 1 }.sortedByDescending { it.episode_update }
            "ongoing" -> movies.filter { it.is_completed == 0 }.sortedBy { it.ongoing }
            "popular" -> movies.sortedByDescending { it.views }
            "movie" -> movies.filter { it.type == "movie" }.sortedByDescending { it.episode_update }
            "top-weekly" -> movies.filter { it.is_completed == 0 }.sortedByDescending { it.views }
            else -> throw HttpError(404, "Unknown type")
        }
    }

    private fun <T> page(items: List<T>, page: Int, json: (T) -> Any) = mapOf(
        "data" to items.drop((page - 1).coerceAtLeast(0) * size).take(size).map(json),
        "last_page" to maxOf(1, (items.size + size - 1) / size),
    )

    private fun genre(id: Int) = catalog.genres.firstOrNull { it.id == id } ?: throw HttpError(404, "Genre not found")

    private fun movie(id: Int) = catalog.movies.firstOrNull { it.id == id } ?: throw HttpError(404, "Movie not found")

    private fun episode(id: Int) = episodes[id] ?: throw HttpError(404, "Episode not found")

    private fun userJson(m: Member) = mapOf(
        "id" to m.id, "name" to m.name, "email" to m.email, "photo" to absolute(m.picture), "status" to m.status,
    )

    private fun movieJson(m: CatalogMovie, member: Member?) = mapOf(
        "id" to m.id, "name" to m.name, "rating" to m.rating, "views" to m.views, "image" to absolute(m.image),
        "description" to m.description, "genres" to m.genres.joinToString(", ") { genre(it).name },
        "is_completed" to m.is_completed, "ongoing" to m.ongoing, "type" to m.type, "last" to m.episodes.size,
        "episode_update" to m.episode_update,
        "is_favorite" to (member != null && favorites[member.id]?.contains(m.id) == true),
    )

    private fun episodeJson(e: CatalogEpisode, movie: CatalogMovie, member: Member?) = mapOf(
        "id" to e.id, "name" to e.name, "type" to e.type, "video_url" to absolute(e.video_url),
        "video_url_alt" to absolute(e.video_url_alt), "fb_video_id" to e.fb_video_id,
        "facebook_page_id" to e.facebook_page_id, "updated_at" to e.updated_at,
        "is_watched" to (member != null && histories[member.id]?.contains(e.id) == true),
        "movie" to movieJson(movie, member),
    )

    private fun requestJson(r: MovieRequest) = mapOf(
        "id" to r.id, "name" to r.name, "notes" to r.notes, "status" to r.status, "created_at" to r.createdAt,
    )

    /** Each comma-separated relative path becomes a URL on this server; absolute ones stay. */
    private fun absolute(paths: String) = paths.split(",").joinToString(",") {
        if (it.isEmpty() || it.startsWith("http")) it else base + it
    }

    private fun parse(text: String?): Map<String, String> = text.orEmpty().split("&").filter { "=" in it }
        .associate { it.substringBefore("=").decode() to it.substringAfter("=").decode() }

    private fun String.decode() = URLDecoder.decode(this, "UTF-8")

    private fun sendJson(ex: HttpExchange, code: Int, body: Any) =
        send(ex, code, gson.toJson(body).toByteArray(), "application/json")

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        /**
         * Starts the stand-in on the port given as the first argument or the api.port system
         * property (default 8089), serving the catalog in the api.dir folder (default stubs/api).
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("api.port", "8089").toInt()
            start(port)
            println("API stand-in on http://localhost:$port/api/")
        }

        fun start(port: Int, dir: File = File(System.getProperty("api.dir", "stubs/api"))): HttpServer =
            ApiServer(dir).start(port)
    }
}
