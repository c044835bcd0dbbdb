package com.car.news

// API Models
data class BaseRequest(
    val timestamp: Long = System.currentTimeMillis() / 1000
)
