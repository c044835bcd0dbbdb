/*
 * Checks the API client against the test server. One test parses a served list of two
 * announcements into titles and like counts. The other checks that a like request carries an
 * X-Signature header equal to the SHA-256 hex digest of its form pairs in name order with the key
 * appended.
 */
package com.car.news

import com.car.news.TestServer.announcement
import com.car.news.TestServer.json
import com.car.news.TestServer.requests
import com.car.news.TestServer.serve
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ApiTest {

    @Test
    fun theAnnouncementListIsParsed() {
        serve("announcement.php" to json("[${announcement(1)},${announcement(2)}]"))
        val list = RetrofitClient.apiService.getAnnouncements().execute().body()!!
        assertEquals(listOf("标题1" to 1, "标题2" to 2), list.map { it.title to it.likeCount })
    }

    @Test
    fun theSignatureIsTheHashOfTheSortedPairsAndTheSecret() {
        serve("like_announcement.php" to json(""))
        RetrofitClient.apiService.likeAnnouncement(LikeRequest(7, 1)).execute()
        // Each byte is formatted as two lowercase hex digits, giving a 64-character string.
        val expected = MessageDigest.getInstance("SHA-256").digest("id=7&like=1YOUR_SECRET_KEY".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, requests.single().getHeader("X-Signature"))
    }
}
