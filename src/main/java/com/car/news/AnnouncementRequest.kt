package com.car.news

// 请求体
data class AnnouncementRequest(
    val announcementId: Int
)
