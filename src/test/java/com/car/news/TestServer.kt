package com.car.news

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The server the tests answer from. RetrofitClient reads its base URL once, so there is one server
 * for the whole run and each test sets its routes (path without the leading slash to response).
 */
object TestServer {
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    @Volatile private var routes = mapOf<String, MockResponse>()

    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return routes[request.path!!.removePrefix("/")] ?: MockResponse().setResponseCode(404)
            }
        }
        start()
        System.setProperty("newsapp.base_url", url("/").toString())
    }

    val apkUrl get() = server.url("/update.apk").toString()

    fun serve(vararg routes: Pair<String, MockResponse>) {
        // Calls that an earlier test's screens still make arrive before the count starts.
        do {
            val seen = requests.size
            Thread.sleep(100)
        } while (requests.size != seen)
        this.routes = routes.toMap()
        requests.clear()
    }

    fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

    fun announcement(id: Int, content: String = "内容$id") =
        """{"id":$id,"title":"标题$id","content":"$content","nickname":"发布者$id","publishTime":"12-0$id",
           "avatarUrl":"","liked":false,"likeCount":$id}"""

    fun appInfo(version: String = "2.1.1", force: Boolean = false, announcements: String = "[${announcement(1)}]") =
        json("""{"version":"$version","apk_url":"$apkUrl","force_update":$force,
                 "announcements":$announcements,"privacy_policy":"隐私政策正文"}""")

    fun bodies(path: String) = requests.filter { it.path == "/$path" }.map { it.body.clone().readUtf8() }
}

/** Runs the main looper until the condition holds, as Retrofit's callbacks arrive there. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Lays the list out on a 320 x 470 screen and returns its rows. */
fun rows(list: RecyclerView): List<View> {
    list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 320, 470)
    return (0 until list.childCount).map { list.getChildAt(it) }
}
