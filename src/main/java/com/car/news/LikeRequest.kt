/*
 * Request model pairing an integer id with an integer like value.
 */
package com.car.news

data class LikeRequest(
    val id: Int,
    val like: Int
)
