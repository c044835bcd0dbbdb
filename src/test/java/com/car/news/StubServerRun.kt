package com.car.news

import android.os.Looper
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Not a test: the host's part of a run of the app against the server at -Dnewsapp.base_url (see
 * README). It starts the launcher, agrees to the policy as a user would and prints the home screen.
 */
@RunWith(RobolectricTestRunner::class)
class StubServerRun {

    @Test
    fun launch() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        val policy = Robolectric.buildActivity(PrivacyPolicyActivity::class.java,
            shadowOf(splash).nextStartedActivity).setup().get()
        val policyText = policy.findViewById<TextView>(R.id.txtPolicy)
        waitUntil { policyText.text != "正在加载隐私政策" }
        println("隐私政策: ${policyText.text}")
        policy.findViewById<Button>(R.id.btnAgree).performClick()

        val home = Robolectric.buildActivity(MainActivity::class.java,
            shadowOf(policy).nextStartedActivity).setup().get()
        val status = home.findViewById<TextView>(R.id.txtConnectionStatus)
        waitUntil { status.text != "正在连接服务器" }
        println("状态: ${status.text}")
        for (row in rows(home.findViewById(R.id.recyclerAnnouncements))) {
            println("公告: ${row.findViewById<TextView>(R.id.titleTextView).text}")
        }
        println("更新: ${home.findViewById<Button>(R.id.btnCheckUpdate).text}")
    }
}
