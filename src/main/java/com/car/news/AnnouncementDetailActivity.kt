/*
 * Shows one announcement fetched by id and lets the user like or unlike it. onCreate binds the
 * views, reads the id from the intent and starts loadDetail, whose callback fills the text and
 * seeds liked and likeCount. toggleLike flips those fields, redraws through updateLikeUI, and then
 * sends the new state to the server. When the server fails it only shows a toast, and the local
 * toggle stays as it is. Both calls use Retrofit's enqueue, and their callbacks update the views
 * directly.
 */
package com.car.news

import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import coil.load
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AnnouncementDetailActivity : AppCompatActivity() {

    private lateinit var imgBack: ImageView
    private lateinit var imgAvatar: ImageView
    private lateinit var txtNickname: TextView
    private lateinit var txtTime: TextView
    private lateinit var txtContent: TextView
    private lateinit var btnLike: ImageView
    private lateinit var txtLikeCount: TextView

    /**
     * Stays 0 when the intent has no announcement_id extra, and that 0 is then sent in both
     * requests.
     */
    private var announcementId = 0
    /**
     * liked and likeCount are the screen's local copy of the like state, set from the detail
     * response and changed by toggleLike.
     */
    private var liked = false
    private var likeCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_announcement_detail)

        // 初始化控件
        imgBack = findViewById(R.id.imgBack)
        imgAvatar = findViewById(R.id.imgAvatar)
        txtNickname = findViewById(R.id.txtNickname)
        txtTime = findViewById(R.id.txtTime)
        txtContent = findViewById(R.id.txtContent)
        btnLike = findViewById(R.id.btnLike)
        txtLikeCount = findViewById(R.id.txtLikes)

        // 获取传入的公告 id
        announcementId = intent.getIntExtra("announcement_id", 0)

        // 加载公告详情
        loadDetail()

        // 返回按钮
        imgBack.setOnClickListener { onBackPressed() }

        // 点赞按钮点击事件
        btnLike.setOnClickListener { toggleLike() }
    }

    private fun loadDetail() {
        RetrofitClient.apiService.getAnnouncementDetail(
            AnnouncementRequest(announcementId)
        ).enqueue(object : Callback<Announcement> {
            override fun onResponse(call: Call<Announcement>, response: Response<Announcement>) {
                if (response.isSuccessful && response.body() != null) {
                    val data = response.body()!!
                    // 头像加载
                    imgAvatar.load(data.avatarUrl) {
                        crossfade(true)
                    }

                    txtNickname.text = data.nickname
                    txtTime.text = data.publishTime
                    txtContent.text = data.content

                    // These overwrite whatever toggleLike did before the response arrived. A tap
                    // made before loading finishes starts from false and 0, giving true and 1, and
                    // the server values then replace it.
                    liked = data.liked
                    likeCount = data.likeCount
                    updateLikeUI()
                } else {
                    Log.e("Detail", "empty body or error code ${response.code()}")
                    Toast.makeText(
                        this@AnnouncementDetailActivity,
                        "加载详情失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onFailure(call: Call<Announcement>, t: Throwable) {
                Log.e("Detail", "network error", t)
                Toast.makeText(
                    this@AnnouncementDetailActivity,
                    "加载详情失败",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    private fun toggleLike() {
        liked = !liked
        // The count moves with the flag. With liked=false and count=5, a tap gives liked=true and
        // count=6, and a second tap returns to 5.
        likeCount += if (liked) 1 else -1
        updateLikeUI()

        // 调后端接口更新点赞状态
        RetrofitClient.apiService.likeAnnouncement(
            LikeRequest(announcementId, if (liked) 1 else 0)
        ).enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // The request sent 1 for liked and 0 for unliked. A non-2xx reply only shows a
                // toast and does not undo the local flip.
                if (!response.isSuccessful) {
                    Toast.makeText(
                        this@AnnouncementDetailActivity,
                        "服务器更新失败",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                Log.e("DetailLike", "network error", t)
                Toast.makeText(
                    this@AnnouncementDetailActivity,
                    "网络错误",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    private fun updateLikeUI() {
        // Runs after each change to liked or likeCount, so the text and icon always show the
        // fields' current values.
        txtLikeCount.text = likeCount.toString()

        // 同步更新本地点赞按钮图标
        btnLike.setImageResource(if (liked) R.drawable.ic_like_liked else R.drawable.ic_like_default)
    }
}
