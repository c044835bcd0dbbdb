/*
 * Shows the privacy policy either read-only or as a consent step, chosen by the showOnly extra.
 * Read-only mode displays the privacyContent extra, and its one button just closes the screen.
 * Consent mode fetches the text through RetrofitClient, and agreeing writes privacy_agreed to the
 * app_prefs file that SplashActivity checks, then opens MainActivity.
 */
package com.car.news

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PrivacyPolicyActivity : AppCompatActivity() {

    private lateinit var prefs: SharedPreferences
    private lateinit var txtPolicy: TextView
    private lateinit var btnAgree: Button
    private lateinit var btnCancel: Button

    private var showOnly = false
    private var privacyContent = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy_policy)

        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        txtPolicy = findViewById(R.id.txtPolicy)
        btnAgree = findViewById(R.id.btnAgree)
        btnCancel = findViewById(R.id.btnCancel)

        // Missing extras mean consent mode and, for read-only mode, a blank policy.
        showOnly = intent.getBooleanExtra("showOnly", false)
        privacyContent = intent.getStringExtra("privacyContent") ?: ""

        if (showOnly) {
            // 仅查看模式
            txtPolicy.text = privacyContent
            btnCancel.visibility = View.GONE
            btnAgree.text = "返回"
            btnAgree.setOnClickListener { finish() }
        } else {
            // 同意模式
            loadPrivacyPolicy()
            btnAgree.setOnClickListener {
                prefs.edit().putBoolean("privacy_agreed", true).apply()
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
            btnCancel.setOnClickListener {
                // Closes this activity and any beneath it in the task without storing consent.
                finishAffinity()
            }
        }
    }

    private fun loadPrivacyPolicy() {
        // Callbacks arrive on the main thread through RetrofitClient's callback executor, so the
        // TextView can be set directly.
        RetrofitClient.apiService.getAppInfo().enqueue(object : Callback<AppInfoResponse> {
            override fun onResponse(call: Call<AppInfoResponse>, response: Response<AppInfoResponse>) {
                if (response.isSuccessful && response.body() != null) {
                    // A body whose privacy_policy is null falls back to a short failure text.
                    txtPolicy.text = response.body()?.privacy_policy ?: "加载失败"
                } else {
                    txtPolicy.text = "隐私政策加载失败，请退出重试"
                }
            }

            override fun onFailure(call: Call<AppInfoResponse>, t: Throwable) {
                txtPolicy.text = "隐私政策拉取失败，请退出重试"
            }
        })
    }
}
