/*
 * Runs the update download end to end. openUpdate waits for the home screen to offer a newer
 * version, clicks the button and builds UpdateActivity from the intent that was started. One test
 * serves 100000 bytes as update.apk and checks the installer intent, the file's bytes, the
 * finished text and the single notification. The other leaves update.apk without a route, so the
 * test server answers 404 and the failure text and toast show.
 */
package com.car.news

import android.app.NotificationManager
import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.car.news.TestServer.appInfo
import com.car.news.TestServer.serve
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    /** Opens the update screen from the home screen's check-update button. */
    private fun openUpdate(): UpdateActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = home.findViewById<Button>(R.id.btnCheckUpdate)
        waitUntil { button.text == "有新版本啦" }
        button.performClick()
        return Robolectric.buildActivity(UpdateActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    @Test
    fun downloadsNotifiesAndHandsTheFileToTheInstaller() {
        // Bytes cycle through all 256 values, so a misplaced or dropped chunk changes the content.
        val apk = ByteArray(100_000) { it.toByte() }
        serve("app_info.php" to appInfo("2.2"), "update.apk" to MockResponse().setBody(Buffer().write(apk)))
        val update = openUpdate()
        // peek leaves the intent queued, so the next line can still pop it.
        waitUntil { shadowOf(update).peekNextStartedActivity() != null }

        val install = shadowOf(update).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // Masks out the other flags so only the read grant is compared.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals("content://com.car.news.fileprovider/update/update.apk", install.data.toString())
        assertArrayEquals(apk, File(update.filesDir, "update.apk").readBytes())
        assertEquals("下载完成", update.findViewById<TextView>(R.id.txtProgress).text)
        // single() fails unless exactly one notification was posted.
        val posted = shadowOf(update.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("下载完成", shadowOf(posted.single()).contentTitle)
    }

    @Test
    fun aServerErrorShowsTheFailure() {
        serve("app_info.php" to appInfo("2.2"))
        val update = openUpdate()
        waitUntil { update.findViewById<TextView>(R.id.txtProgress).text == "下载失败" }
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
    }
}
