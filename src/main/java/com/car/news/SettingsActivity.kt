/*
 * Lets the user toggle the show_splash and offline_mode flags in app_prefs, and each switch writes
 * its flag as soon as it changes. SplashActivity reads show_splash to decide whether to skip its
 * delay and layout.
 */
package com.car.news

import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageView
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var switchSplash: Switch
    private lateinit var switchOffline: Switch
    private lateinit var imgBack: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        imgBack = findViewById(R.id.imgBack)
        switchSplash = findViewById(R.id.switchSplash)
        switchOffline = findViewById(R.id.switchOffline)

        // 初始化开关状态
        switchSplash.isChecked = prefs.getBoolean("show_splash", true)
        switchOffline.isChecked = prefs.getBoolean("offline_mode", false)

        // The back icon only closes the screen, because each switch has already saved its value.
        imgBack.setOnClickListener { finish() }

        // 开屏开关
        switchSplash.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("show_splash", isChecked).apply()
        }

        // 离线模式
        switchOffline.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("offline_mode", isChecked).apply()
        }
    }
}
