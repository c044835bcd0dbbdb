/*
 * Shows server announcements in a list and a side drawer with settings, privacy policy and
 * update-check buttons. One request through ApiService fills the list and also refreshes the
 * version, APK link, privacy text and force-update flag, which the drawer buttons and the
 * force-update dialog then read. The starting values come from the launching Intent, and each
 * successful response overwrites them. A main-thread Handler runs a 10-second fallback that shows
 * a placeholder if no load has succeeded, and a refresh that starts after 10 seconds and repeats
 * every minute; onDestroy removes both. While forceUpdate and hasNewVersion are both true, a
 * non-cancelable dialog appears on each resume and is dismissed on pause.
 */
package com.car.news

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.math.max

class MainActivity : AppCompatActivity() {

    // UI 控件
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var imgAvatar: ImageView
    private lateinit var navigationView: NavigationView
    private lateinit var recyclerAnnouncements: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var txtConnectionStatus: TextView

    // 侧边栏控件
    private lateinit var imgSidebarAvatar: ImageView
    private lateinit var btnSettings: Button
    private lateinit var btnPrivacyPolicy: Button
    private lateinit var btnCheckUpdate: Button
    private lateinit var txtVersion: TextView

    // 数据
    private lateinit var prefs: SharedPreferences
    private var latestVersion = ""
    /**
     * Compared part by part in isNewerVersion and shown in the drawer label; its fourth
     * dot-separated part has non-digit characters, so it counts as 0 in that comparison.
     */
    private var currentVersion = "2.1.1.250630-8th-bate" // 只改这里！
    private var apkUrl = ""
    private var privacyPolicyContent = ""

    private var forceUpdate = false
    private var hasNewVersion = false
    /**
     * Kept so onPause can dismiss it; showForceUpdateDialog replaces it with a new dialog each
     * time it runs.
     */
    private var forceUpdateDialog: AlertDialog? = null

    // API
    private val apiService: ApiService = RetrofitClient.apiService

    // 每1分钟自动刷新
    private val handler = Handler(Looper.getMainLooper())


    /**
     * Set true only by a successful response and never reset, so after any successful load the
     * 10-second fallback does nothing.
     */
    private var isAnnouncementLoaded = false

    // 10秒后公告加载兜底
    private val loadTimeoutRunnable = Runnable {
        // On a failed request, showConnectionError has already shown a placeholder, and this
        // replaces it with a different title.
        if (!isAnnouncementLoaded) {
            showDefaultAnnouncements("公告加载失败！")
        }
    }

    private val refreshRunnable = object : Runnable {
        override fun run() {
            fetchAppInfo(showToast = true)
            // Reschedules itself, so refreshes repeat every 60 seconds until onDestroy removes it;
            // pausing does not stop them.
            handler.postDelayed(this, 60_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 绑定控件
        initializeViews()

        // Must be assigned before fetchAppInfo runs, because that method reads the offline_mode
        // flag from it.
        prefs = getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

        // 获取 Intent 参数
        apkUrl = intent.getStringExtra("apkUrl") ?: ""
        // Every successful response replaces these four values, with hasNewVersion recomputed from
        // the server version.
        hasNewVersion = intent.getBooleanExtra("hasNewVersion", false)
        forceUpdate = intent.getBooleanExtra("forceUpdate", false)
        privacyPolicyContent = intent.getStringExtra("privacyContent") ?: ""

        // Android 13 通知权限未授予则请求
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Runs only on API 33 and above, where posting notifications needs a runtime grant.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The launcher is registered in a field initializer, which runs before onCreate,
                // as AndroidX requires registration before the activity starts.
                requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        setupClickListeners()
        setupRecyclerView()

        // Together with the call in onResume, the first launch sends two requests.
        fetchAppInfo(showToast = false)
        handler.postDelayed(loadTimeoutRunnable, 10_000) // 10秒
        // 10秒后开始每1分钟自动刷新
        handler.postDelayed(refreshRunnable, 10_000)
    }

    override fun onResume() {
        super.onResume()
        // The call is asynchronous, so the dialog check below uses flags from the previous
        // response or from the Intent.
        fetchAppInfo(showToast = false)
        // 每次回到本页时弹窗（onPause 会关闭它）
        if (forceUpdate && hasNewVersion && !hasShownForceDialog) {
            showForceUpdateDialog()
            // Reset by onPause, which dismisses the dialog, so it appears again each time the
            // screen returns.
            hasShownForceDialog = true // 标记本次已显示
        }
    }

    /**
     * Reset in onPause so the dialog is shown again on the next resume.
     */
    private var hasShownForceDialog = false

    override fun onPause() {
        super.onPause()
        // Dismissing here lets the next onResume build a fresh dialog without stacking them.
        forceUpdateDialog?.dismiss()
        hasShownForceDialog = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing both runnables stops the Handler from calling into this activity after it is
        // destroyed.
        handler.removeCallbacks(refreshRunnable)
        handler.removeCallbacks(loadTimeoutRunnable)
    }

    // 初始化所有控件
    private fun initializeViews() {
        drawerLayout = findViewById(R.id.drawerLayout)
        imgAvatar = findViewById(R.id.imgAvatar)
        navigationView = findViewById(R.id.navigationView)
        recyclerAnnouncements = findViewById(R.id.recyclerAnnouncements)
        progressBar = findViewById(R.id.progressBar)
        txtConnectionStatus = findViewById(R.id.txtConnectionStatus)

        // 侧边栏控件
        val navHeader = navigationView.getHeaderView(0)
        imgSidebarAvatar = navHeader.findViewById(R.id.imgSidebarAvatar)
        btnSettings = navHeader.findViewById(R.id.btnSettings)
        btnPrivacyPolicy = navHeader.findViewById(R.id.btnPrivacyPolicy)
        btnCheckUpdate = navHeader.findViewById(R.id.btnCheckUpdate)
        txtVersion = navHeader.findViewById(R.id.txtVersion)
        txtVersion.text = "当前版本：NovaLab-$currentVersion"
    }

    // 按钮监听
    private fun setupClickListeners() {
        imgAvatar.setOnClickListener { drawerLayout.openDrawer(GravityCompat.START) }
        btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        btnPrivacyPolicy.setOnClickListener {
            // 跳转到隐私政策展示页（仅展示）
            val intent = Intent(this, PrivacyPolicyActivity::class.java).apply {
                putExtra("showOnly", true)
                // Passes the privacy text from the Intent or from the last successful response,
                // which may be empty.
                putExtra("privacyContent", privacyPolicyContent)
            }
            startActivity(intent)
        }
        btnCheckUpdate.setOnClickListener {
            // Reads the flag set by the last response, or by the Intent before any response
            // arrives.
            if (hasNewVersion) {
                val intent = Intent(this, UpdateActivity::class.java).apply {
                    putExtra("apkUrl", apkUrl)
                    putExtra("hasNewVersion", hasNewVersion)
                    putExtra("forceUpdate", forceUpdate)
                }
                startActivity(intent)
            } else {
                Toast.makeText(this, "已是最新版本", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun setupRecyclerView() {
        recyclerAnnouncements.layoutManager = LinearLayoutManager(this)
        // Starts empty, and each response or fallback installs a new adapter instead of updating
        // this one.
        recyclerAnnouncements.adapter = AnnouncementAdapter(emptyList())
    }

    // 获取公告
    private fun fetchAppInfo(showToast: Boolean) {
        // Offline mode returns before any request, leaving the list, the status text, the flags
        // and the progress bar as they were.
        val isOffline = prefs.getBoolean("offline_mode", false)
        if (isOffline) {
            txtConnectionStatus.text = "离线模式"
            return
        }

        apiService.getAppInfo(BaseRequest())
            .enqueue(object : Callback<AppInfoResponse> {
                override fun onResponse(
                    call: Call<AppInfoResponse>,
                    response: Response<AppInfoResponse>
                ) {
                    // On success errorBody() is null, so the log shows err=null.
                    Log.d("APP_INFO", "code=${response.code()}, err=${response.errorBody()?.string()}")
                    // A successful status with an empty body takes the failure branch.
                    if (response.isSuccessful && response.body() != null) {
                        isAnnouncementLoaded = true
                        response.body()!!.let { info ->
                            if (info.announcements.isNullOrEmpty()) {
                                showDefaultAnnouncements("暂无公告")
                            } else {
                                recyclerAnnouncements.adapter = AnnouncementAdapter(info.announcements)
                            }
                            txtConnectionStatus.text = "服务器连接成功"
                            latestVersion = info.version
                            apkUrl = info.apk_url
                            privacyPolicyContent = info.privacy_policy
                            forceUpdate = info.force_update
                            // Recomputed on every response, so a server version equal to or older
                            // than currentVersion clears the flag.
                            hasNewVersion = isNewerVersion(currentVersion, latestVersion)
                            updateCheckUpdateButton()
                            if (showToast) Toast.makeText(this@MainActivity, "刷新啦", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        showConnectionError()
                    }
                    // Hidden after either branch, and onFailure does the same.
                    progressBar.visibility = View.GONE
                }

                override fun onFailure(call: Call<AppInfoResponse>, t: Throwable) {
                    Log.e("APP_INFO", "fail", t)
                    showConnectionError()
                    progressBar.visibility = View.GONE
                }
            })
    }

    // 只允许升级，不允许降级
    private fun isNewerVersion(cur: String, lat: String): Boolean {
        // Example: "2.1.1" against "2.1.2" differ at the third part, 1 < 2, so the result is true.
        // "2.1" against "2.1.0" pads the missing part with 0, ends equal, and returns false.
        val cps = cur.split(".")
        val lps = lat.split(".")
        val max = max(cps.size, lps.size)
        for (i in 0 until max) {
            val c = cps.getOrNull(i)?.toIntOrNull() ?: 0
            val l = lps.getOrNull(i)?.toIntOrNull() ?: 0
            // The first part that differs decides the result, and later parts are not checked.
            if (l > c) return true
            if (l < c) return false
        }
        return false
    }

    // 弹窗逻辑（不能dismiss）
    private fun showForceUpdateDialog() {
        // setCancelable(false) blocks back presses and outside taps, so only the 更新 button or the
        // dismiss in onPause closes it.
        forceUpdateDialog = AlertDialog.Builder(this)
            .setIcon(0)

            .setTitle("当前版本过时！")
            .setMessage("请更新后继续使用。")
            .setCancelable(false)
            .setPositiveButton("更新") { _, _ ->
                val intent = Intent(this, UpdateActivity::class.java).apply {
                    // The fields are read when the button is pressed, so a refresh after the
                    // dialog opened is reflected.
                    putExtra("apkUrl", apkUrl)
                    putExtra("hasNewVersion", hasNewVersion)
                    putExtra("forceUpdate", forceUpdate)
                }
                startActivity(intent)
            }
            .show()
    }

    // 默认公告
    private fun showDefaultAnnouncements(msg: String) {
        // Placeholder row with id -1 from 系统, with no avatar. It replaces the whole list, so stale
        // announcements aren't kept.
        val defaultAnn = Announcement(
            id = -1,
            title = msg,
            content = "无法获取最新公告，请检查网络。",
            author_name = "系统",
            author_avatar = "",
            created_at = "系统",
            avatarUrl = "",
            nickname = "系统",
            publishTime = "系统",
            likes = 0
        )
        recyclerAnnouncements.adapter = AnnouncementAdapter(listOf(defaultAnn))
    }

    private fun showConnectionError() {
        txtConnectionStatus.text = "连接失败"
        // Only the status text and the list change, and hasNewVersion and the other flags keep
        // their last values.
        showDefaultAnnouncements("公告加载失败")
    }

    private fun updateCheckUpdateButton() {
        if (hasNewVersion) {
            // forceUpdate changes the label only when hasNewVersion is true.
            btnCheckUpdate.text = if (forceUpdate) "强制更新" else "有新版本啦"
            btnCheckUpdate.backgroundTintList = ContextCompat.getColorStateList(this, R.color.teal_700)
        } else {
            btnCheckUpdate.text = "已是最新版本"
            btnCheckUpdate.backgroundTintList = ContextCompat.getColorStateList(this, R.color.gray)
        }
    }

    // Android 13+通知权限
    private val requestNotificationPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (!isGranted) {
                // A denial only shows this Toast, and nothing else in the screen depends on it.
                Toast.makeText(this, "未授予通知权限，将不会显示下载完成通知", Toast.LENGTH_SHORT).show()
            }
        }
}
