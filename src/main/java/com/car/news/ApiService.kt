/*
 * Declares the Retrofit endpoints, each a POST that sends its argument as the request body.
 * Callers enqueue the returned Call objects to get app info, announcement lists and details, and
 * to send like updates.
 */
package com.car.news

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {

    // 查询应用信息接口
    @POST("app_info.php")
    fun getAppInfo(@Body body: BaseRequest = BaseRequest()): Call<AppInfoResponse>

    // 查询公告列表
    @POST("announcement.php")
    fun getAnnouncements(@Body body: BaseRequest = BaseRequest()): Call<List<Announcement>>

    @POST("like_announcement.php")
    fun likeAnnouncement(@Body body: LikeRequest): Call<Void>

    // 查询公告详情
    @POST("announcement_detail.php")
    fun getAnnouncementDetail(@Body request: AnnouncementRequest): Call<Announcement>

}
