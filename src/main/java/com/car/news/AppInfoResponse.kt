/*
 * Immutable response model holding the version, APK URL, force-update flag, announcements and
 * privacy policy.
 */
package com.car.news

data class AppInfoResponse(
    val version: String,
    val apk_url: String,
    val force_update: Boolean,
    val announcements: List<Announcement>,
    val privacy_policy: String
)
