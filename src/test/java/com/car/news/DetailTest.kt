/*
 * Drives the announcement detail screen by way of the home screen. openDetail starts MainActivity,
 * waits until its list has rows, taps the first row and builds the detail activity from the intent
 * the home screen started. The tests cover three cases. The detail screen shows the served
 * announcement and sends one request naming its id. A failed detail load toasts, and the back
 * arrow finishes the screen. A like changes the count and icon at once, and a second tap, answered
 * with 500, unlikes and then toasts the failure.
 */
package com.car.news

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.car.news.TestServer.announcement
import com.car.news.TestServer.appInfo
import com.car.news.TestServer.bodies
import com.car.news.TestServer.json
import com.car.news.TestServer.serve
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetailTest {

    /** Taps the home screen's first row and opens the screen it asks for. */
    private fun openDetail(): AnnouncementDetailActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = home.findViewById<RecyclerView>(R.id.recyclerAnnouncements)
        // Rows come from an asynchronous app_info call, so tapping before this would find an empty
        // list.
        waitUntil { list.adapter!!.itemCount > 0 }
        rows(list)[0].performClick()
        // Robolectric does not launch started activities itself; nextStartedActivity pops the
        // recorded intent so the screen can be built here.
        return Robolectric.buildActivity(AnnouncementDetailActivity::class.java,
            shadowOf(home).nextStartedActivity).setup().get()
    }

    private fun likeIcon(detail: AnnouncementDetailActivity) =
        shadowOf(detail.findViewById<ImageView>(R.id.btnLike).drawable).createdFromResId

    @Test
    fun aTappedRowShowsTheServersAnnouncement() {
        serve("app_info.php" to appInfo(announcements = "[${announcement(3)}]"),
            "announcement_detail.php" to json(announcement(3, "全文")))
        val detail = openDetail()
        waitUntil { detail.findViewById<TextView>(R.id.txtContent).text == "全文" }
        assertEquals(listOf("发布者3", "12-03", "3"), listOf(R.id.txtNickname, R.id.txtTime, R.id.txtLikes)
            .map { detail.findViewById<TextView>(it).text.toString() })
        // The detail is requested exactly once, with the id as a JSON body.
        assertEquals(listOf("""{"announcementId":3}"""), bodies("announcement_detail.php"))
    }

    @Test
    fun aFailedDetailToastsAndBackCloses() {
        serve("app_info.php" to appInfo(), "announcement_detail.php" to json("", 500))
        val detail = openDetail()
        waitUntil { ShadowToast.getTextOfLatestToast() == "加载详情失败" }
        detail.findViewById<ImageView>(R.id.imgBack).performClick()
        assertTrue(detail.isFinishing)
    }

    @Test
    fun likeTogglesTheCountAndIconAndTellsTheServer() {
        val info = "app_info.php" to appInfo(announcements = "[${announcement(3)}]")
        val detailAnswer = "announcement_detail.php" to json(announcement(3))
        serve(info, detailAnswer, "like_announcement.php" to json(""))
        val detail = openDetail()
        val likes = detail.findViewById<TextView>(R.id.txtLikes)
        waitUntil { likes.text == "3" }

        detail.findViewById<ImageView>(R.id.btnLike).performClick()
        // Checked straight after the click, with no waiting, so the count and icon must change
        // before the server replies.
        assertEquals("4", likes.text)
        assertEquals(R.drawable.ic_like_liked, likeIcon(detail))
        waitUntil { bodies("like_announcement.php") == listOf("""{"id":3,"like":1}""") }

        // serve clears the recorded requests, so the body list checked below holds only the second
        // click.
        serve(info, detailAnswer, "like_announcement.php" to json("", 500))
        detail.findViewById<ImageView>(R.id.btnLike).performClick()
        // The unlike shows at once, before the failing reply arrives; that reply is reported only
        // by the toast awaited next.
        assertEquals("3", likes.text)
        assertEquals(R.drawable.ic_like_default, likeIcon(detail))
        waitUntil { ShadowToast.getTextOfLatestToast() == "服务器更新失败" }
        assertEquals(listOf("""{"id":3,"like":0}"""), bodies("like_announcement.php"))
    }
}
