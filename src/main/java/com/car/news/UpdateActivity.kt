/*
 * Downloads an update file over HTTP and moves the screen through progress, then failure or
 * completion. onCreate binds the two views and passes the URL extra to downloadApk. downloadApk
 * streams the response body into update.apk on OkHttp's background thread and posts every view
 * change back with runOnUiThread. A malformed URL, a non-success status or an IO error ends in
 * showFailure. A full copy ends in installApk, which posts a notification on the "update" channel
 * and starts a viewer intent for the file through a FileProvider URI.
 */
package com.car.news

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import java.io.File
import java.io.IOException

/**
 * Downloads the APK at the "apkUrl" extra into the app's files, then posts a download-complete
 * notification and hands the file to the system installer.
 */
class UpdateActivity : AppCompatActivity() {

    /**
     * Bound in onCreate before the download starts, because every callback writes to these two
     * views.
     */
    private lateinit var progressDownload: ProgressBar
    private lateinit var txtProgress: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update)

        progressDownload = findViewById(R.id.progressDownload)
        txtProgress = findViewById(R.id.txtProgress)

        // A missing extra becomes an empty string, which toHttpUrlOrNull rejects, so the screen
        // shows the failure instead of throwing.
        downloadApk(intent.getStringExtra("apkUrl") ?: "")
    }

    /**
     * OkHttp calls back on its own thread, so every view change goes through runOnUiThread.
     */
    private fun downloadApk(apkUrl: String) {
        // toHttpUrlOrNull returns null for anything that is not a well-formed http or https URL,
        // so such input never reaches OkHttp.
        val url = apkUrl.toHttpUrlOrNull()
        if (url == null) {
            showFailure()
            return
        }
        // Every download overwrites the same file in internal storage, and installApk later shares
        // it by this path.
        val apkFile = File(filesDir, "update.apk")
        OkHttpClient().newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // A non-2xx status is thrown as an IOException so that the catch below
                        // sends it down the same failure path as a network error.
                        if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                        val body = it.body!!
                        // contentLength is -1 when the server sends no length; the percent step
                        // then keeps the last shown value, so no progress is posted at all.
                        val total = body.contentLength()
                        val input = body.byteStream()
                        var done = 0L
                        // Starts at -1 so that the first computed percent, even 0, differs from it
                        // and is posted.
                        var shown = -1
                        val buffer = ByteArray(8192)
                        apkFile.outputStream().use { out ->
                            var read = input.read(buffer)
                            while (read >= 0) {
                                out.write(buffer, 0, read)
                                done += read
                                // 下载进度: posted only when the percentage changes
                                val percent = if (total > 0) (done * 100 / total).toInt() else shown
                                // For total 100000 and done 8192, percent is 8192 * 100 / 100000 =
                                // 8; the multiplication is done on Long before the division, so
                                // large files neither truncate to 0 nor overflow Int.
                                if (percent != shown) {
                                    shown = percent
                                    // percent is a val captured by the lambda, so a later chunk
                                    // cannot change the value this post shows.
                                    runOnUiThread { showProgress(percent) }
                                }
                                read = input.read(buffer)
                            }
                        }
                    }
                    // Runs only after both use blocks have closed the file and the response, so
                    // the installer gets a complete file.
                    runOnUiThread { installApk(apkFile) }
                } catch (e: IOException) {
                    // Reuses the callback's own failure handler, so HTTP errors and stream errors
                    // log and display alike.
                    onFailure(call, e)
                }
            }

            override fun onFailure(call: Call, e: IOException) {
                Log.e("Update", "download failed", e)
                runOnUiThread { showFailure() }
            }
        })
    }

    private fun showProgress(percent: Int) {
        progressDownload.progress = percent
        txtProgress.text = "正在下载 $percent%"
    }

    private fun showFailure() {
        txtProgress.text = "下载失败"
        Toast.makeText(this, "下载失败", Toast.LENGTH_SHORT).show()
    }

    // 下载完成：通知并交给系统安装器
    private fun installApk(apkFile: File) {
        // Set to 100 here because the loop posts nothing when the length is unknown.
        progressDownload.progress = 100
        txtProgress.text = "下载完成"

        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26; creating one with an existing id updates it, so running
        // this on every completion is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel("update", "更新下载", NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val notification = NotificationCompat.Builder(this, "update")
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("下载完成")
            .setContentText(apkFile.name)
            .build()
        // The id is fixed at 1, so a second completed download replaces the earlier notification
        // rather than adding one.
        manager.notify(1, notification)

        // getUriForFile throws IllegalArgumentException unless a provider with this authority
        // shares the directory holding the file.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // Grants the installer read access to this one content URI; without it the installer
            // cannot open the file.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }
}
