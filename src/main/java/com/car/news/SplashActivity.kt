package com.car.news

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)

        // 判断是否关闭开屏，直接跳转
        val showSplash = prefs.getBoolean("show_splash", true)
        // Returns before setContentView, so the splash layout never appears when it is disabled.
        if (!showSplash) {
            startNextScreenAndFinish()
            return
        }

        setContentView(R.layout.activity_splash)

        // 1.5秒后进入主页面
        handler.postDelayed({
            startNextScreenAndFinish()
        }, 1500)
    }

    // Rotation or Back destroys the splash before the delay ends; its pending start goes with it.
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Until privacy_agreed is set, the policy opens in consent mode instead of MainActivity.
     * finish() removes the splash from the back stack, so Back does not return to it.
     */
    private fun startNextScreenAndFinish() {
        val agreed = prefs.getBoolean("privacy_agreed", false)
        startActivity(Intent(this, if (agreed) MainActivity::class.java else PrivacyPolicyActivity::class.java))
        finish()
    }
}
