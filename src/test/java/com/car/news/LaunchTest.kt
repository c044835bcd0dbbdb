/*
 * Covers the launch path: SplashActivity, the privacy policy gate and the flags kept in the
 * app_prefs preferences. The tests check the splash text and its 1.5 second delay, and that a
 * recreated or backed-out splash still opens the next screen only once. They check that agreeing
 * stores privacy_agreed and that a later launch then goes straight to MainActivity. They also
 * check that cancel finishes without storing the flag, and that an app_info answer that is not
 * JSON shows the fetch-failure text. openPolicy starts a splash and builds the policy screen from
 * the intent the splash started.
 */
package com.car.news

import android.content.Context
import android.os.Looper
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.car.news.TestServer.appInfo
import com.car.news.TestServer.json
import com.car.news.TestServer.serve
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    /**
     * The same preferences file the app reads, so flags written here steer the screens under test.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    private fun openPolicy(): PrivacyPolicyActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Read with no looper idling, so it works only in tests that set show_splash to false
        // first.
        val next = shadowOf(splash).nextStartedActivity
        return Robolectric.buildActivity(PrivacyPolicyActivity::class.java, next).setup().get()
    }

    @Test
    fun splashShowsForOneAndAHalfSecondsThenOpensTheConsentGate() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val content = splash.findViewById<ViewGroup>(android.R.id.content)
        assertEquals("NovaLab", (content.getChildAt(0) as TextView).text)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400))
        assertNull(shadowOf(splash).nextStartedActivity)
        // 1400 ms start nothing, and the next 100 ms reach 1500 ms, when the policy screen is
        // started and the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(PrivacyPolicyActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aSplashThatIsRotatedOrLeftOpensTheNextScreenOnlyOnce() {
        // The first splash is recreated, and the second is backed out and destroyed, both before
        // the delay runs out.
        Robolectric.buildActivity(SplashActivity::class.java).setup().recreate()
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        left.get().onBackPressed()
        left.pause().stop().destroy()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // The application collects the starts of every activity; a null on the second read proves
        // exactly one start happened.
        assertEquals(PrivacyPolicyActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertNull(app.nextStartedActivity)
    }

    @Test
    fun agreeingStoresTheFlagOpensHomeAndTheNextLaunchPassesTheGate() {
        serve("app_info.php" to appInfo())
        // Skips the splash delay so openPolicy finds the next intent at once.
        prefs.edit().putBoolean("show_splash", false).commit()
        val policy = openPolicy()
        val text = policy.findViewById<TextView>(R.id.txtPolicy)
        waitUntil { text.text == "隐私政策正文" }

        policy.findViewById<Button>(R.id.btnAgree).performClick()
        assertTrue(prefs.getBoolean("privacy_agreed", false))
        assertEquals(MainActivity::class.java.name, shadowOf(policy).nextStartedActivity.component!!.className)

        // A second launch, with the flag now stored, opens MainActivity instead of the policy
        // screen.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun cancelLeavesTheAppAndAFailedFetchSaysSo() {
        serve("app_info.php" to json("not json"))
        prefs.edit().putBoolean("show_splash", false).commit()
        val policy = openPolicy()
        val text = policy.findViewById<TextView>(R.id.txtPolicy)
        waitUntil { text.text == "隐私政策拉取失败，请退出重试" }

        policy.findViewById<Button>(R.id.btnCancel).performClick()
        assertTrue(policy.isFinishing)
        // Cancel must not store agreement.
        assertFalse(prefs.getBoolean("privacy_agreed", false))
    }
}
