package com.car.news

import java.io.Serializable

// 公告数据
data class Announcement(
    val id: Int,
    val title: String,
    val content: String,
    val author_name: String,
    val author_avatar: String,
    val created_at: String,
    val avatarUrl: String,
    val nickname: String,
    val publishTime: String,
    val liked: Boolean = false,
    val likeCount: Int = 0,
    val likes : Int,
    val level : Int = 9999
) : Serializable
