/*
 * Exercises MainActivity against the test server. The tests cover the announcement list and its
 * refresh timing, the placeholder rows for failed or empty answers, and offline mode. They also
 * cover the drawer with the read-only policy screen, the settings switches, the notification
 * permission request, the update button's version check and a forced-update dialog. home builds
 * the activity, and loadedHome also waits until the connection status leaves its connecting text,
 * which happens once the first app_info answer is handled. The rows helper turns each laid-out row
 * into its four texts plus whether read-more is visible.
 */
package com.car.news

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.car.news.TestServer.announcement
import com.car.news.TestServer.appInfo
import com.car.news.TestServer.json
import com.car.news.TestServer.requests
import com.car.news.TestServer.serve
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    private fun home() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun loadedHome(): MainActivity {
        val home = home()
        // The connecting text is replaced only when the first answer, success or failure, is
        // handled.
        waitUntil { home.findViewById<TextView>(R.id.txtConnectionStatus).text != "正在连接服务器" }
        return home
    }

    /** Each row's texts: title, publisher, time, content, and whether read-more shows. */
    private fun rows(home: MainActivity) = rows(home.findViewById(R.id.recyclerAnnouncements)).map { row ->
        listOf(R.id.titleTextView, R.id.txtPublisherName, R.id.txtPublishTime, R.id.txtContent)
            .map { row.findViewById<TextView>(it).text.toString() } +
            (row.findViewById<View>(R.id.txtReadMore).visibility == View.VISIBLE)
    }

    private fun status(home: MainActivity) = home.findViewById<TextView>(R.id.txtConnectionStatus).text

    private fun updateButton(home: MainActivity) = home.findViewById<Button>(R.id.btnCheckUpdate)

    @Test
    fun listsTheServersAnnouncementsAndRefreshesEveryMinute() {
        // One character past the 50 the first row uses, so only the second row is cut to 50
        // characters and shows read-more.
        val long = "长".repeat(51)
        serve("app_info.php" to appInfo(announcements = "[${announcement(1, "短".repeat(50))},${announcement(2, long)}]"))
        val home = loadedHome()
        assertEquals("服务器连接成功", status(home))
        assertEquals(listOf(listOf("标题1", "发布者1", "12-01", "短".repeat(50), false),
            listOf("标题2", "发布者2", "12-02", "长".repeat(50), true)), rows(home))

        waitUntil { requests.size == 2 } // onCreate and onResume
        // Ten seconds of looper time bring a third request along with the refresh toast, and sixty
        // more bring a fourth.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitUntil { ShadowToast.getTextOfLatestToast() == "刷新啦" && requests.size == 3 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitUntil { requests.size == 4 }
    }

    @Test
    fun aFailedOrEmptyAnswerShowsThePlaceholderRow() {
        // A 500 answer leaves the status failed and the list with a single failure row.
        serve("app_info.php" to json("", 500))
        var home = loadedHome()
        assertEquals("连接失败", status(home))
        assertEquals("公告加载失败", rows(home)[0][0])

        // A successful answer with an empty list gives a different placeholder row, with system as
        // publisher and time.
        serve("app_info.php" to appInfo(announcements = "[]"))
        home = loadedHome()
        assertEquals("服务器连接成功", status(home))
        assertEquals(listOf("暂无公告", "系统", "系统", "无法获取最新公告，请检查网络。", false), rows(home)[0])
    }

    @Test
    fun offlineModeSendsNothingAndFallsBackAfterTenSeconds() {
        serve("app_info.php" to appInfo())
        // commit writes synchronously, so the flag is stored before the activity reads it in
        // onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0).edit()
            .putBoolean("offline_mode", true).commit()
        val home = home()
        assertEquals("离线模式", status(home))
        // With no network call, the failure row appears only after ten seconds of looper time, and
        // its title differs from the online failure title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals("公告加载失败！", rows(home)[0][0])
        assertEquals("离线模式", status(home))
        assertTrue(requests.isEmpty())
    }

    @Test
    fun theDrawerShowsTheVersionAndThePolicyReadOnly() {
        serve("app_info.php" to appInfo())
        val home = loadedHome()
        home.findViewById<ImageView>(R.id.imgAvatar).performClick()
        // Lets the open request run before the frame is drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The drawer slides as it is drawn.
        home.window.decorView.draw(Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START))
        assertEquals("当前版本：NovaLab-2.1.1.250630-8th-bate", home.findViewById<TextView>(R.id.txtVersion).text)

        home.findViewById<Button>(R.id.btnPrivacyPolicy).performClick()
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java,
            shadowOf(home).nextStartedActivity).setup().get()
        assertEquals("隐私政策正文", policy.findViewById<TextView>(R.id.txtPolicy).text)
        // Opened from the drawer, the policy screen hides cancel and relabels agree as a back
        // button.
        assertEquals(View.GONE, policy.findViewById<Button>(R.id.btnCancel).visibility)
        val back = policy.findViewById<Button>(R.id.btnAgree)
        assertEquals("返回", back.text)
        back.performClick()
        assertTrue(policy.isFinishing)
    }

    @Test
    fun settingsShowAndStoreTheSwitches() {
        serve("app_info.php" to appInfo())
        val home = home()
        home.findViewById<Button>(R.id.btnSettings).performClick()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java,
            shadowOf(home).nextStartedActivity).setup().get()
        val splash = settings.findViewById<Switch>(R.id.switchSplash)
        val offline = settings.findViewById<Switch>(R.id.switchOffline)
        // With nothing stored, splash starts on and offline starts off.
        assertTrue(splash.isChecked)
        assertFalse(offline.isChecked)

        splash.performClick()
        offline.performClick()
        val prefs = settings.getSharedPreferences("app_prefs", 0)
        // The defaults passed here are the opposite of the expected values, so the asserts pass
        // only if the clicks stored them.
        assertFalse(prefs.getBoolean("show_splash", true))
        assertTrue(prefs.getBoolean("offline_mode", false))
        settings.findViewById<ImageView>(R.id.imgBack).performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun homeAsksForNotificationsAndToastsADenial() {
        serve("app_info.php" to appInfo())
        val home = home()
        val asked = shadowOf(home).lastRequestedPermission
        // Robolectric records the request without showing any prompt, so the test feeds a denial
        // back by hand.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("未授予通知权限，将不会显示下载完成通知", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theUpdateButtonFollowsTheServersVersion() {
        // The cases show that a fourth version part makes a version newer, while an equal or lower
        // version does not.
        for ((version, newer) in listOf("2.1.2" to true, "2.1.1.1" to true, "2.1.1" to false, "2.0.9" to false)) {
            serve("app_info.php" to appInfo(version))
            val home = loadedHome()
            val button = updateButton(home)
            // The first argument is only the failure message, so a failing case names its version.
            assertEquals(version, if (newer) "有新版本啦" else "已是最新版本", button.text)
            val tint = if (newer) R.color.teal_700 else R.color.gray
            // Newer versions tint the button teal_700 and the rest gray.
            assertEquals(home.getColor(tint), button.backgroundTintList!!.defaultColor)
            button.performClick()
            if (newer) {
                val update = shadowOf(home).nextStartedActivity
                assertEquals(UpdateActivity::class.java.name, update.component!!.className)
                assertEquals(TestServer.apkUrl, update.getStringExtra("apkUrl"))
            } else {
                assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast())
            }
        }
    }

    @Test
    fun aForcedUpdateShowsADialogThatBackCannotClose() {
        // A higher version with force_update set.
        serve("app_info.php" to appInfo("2.2", force = true))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val home = controller.get()
        waitUntil { updateButton(home).text == "强制更新" }
        // The dialog uses the flags held when the screen returns.
        controller.pause().resume()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Back is pressed on the dialog itself and must leave it open.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        // Leaving and returning brings it back.
        controller.pause().resume()
        val again = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(again.isShowing)
        again.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the click handler posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(UpdateActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
