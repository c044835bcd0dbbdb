/*
 * Builds the single Retrofit client behind apiService, whose OkHttp chain logs each call and adds
 * an X-Signature header to POST requests that have a body. Callbacks of enqueued calls are posted
 * to the main looper, so activities can touch views in them.
 */
package com.car.news

import android.os.Handler
import android.os.Looper

import java.security.MessageDigest

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {
    private const val BASE_URL = "https://www.newsapp.example/"
    private const val SECRET_KEY = "YOUR_SECRET_KEY"

    // 1. 日志拦截器
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
    }

    // 2. 签名拦截器
    private val signatureInterceptor = Interceptor { chain ->
        val original = chain.request()
        // Signing reads the JSON body, sorts its top-level keys, joins them as key=value with &,
        // appends SECRET_KEY and hex-encodes the SHA-256; for {"b":2,"a":1} the digest input is
        // a=1&b=2 followed by the key.
        val newRequest = if (original.method == "POST" && original.body != null) {
            // 读取POST参数，按字母顺序排序
            val buffer = okio.Buffer()
            original.body!!.writeTo(buffer)
            val paramString = buffer.readUtf8()

            // 简单处理：假设是JSON，按key排序
            val json = org.json.JSONObject(paramString)
            val sortedKeys = json.keys().asSequence().toList().sorted()
            val sortedData = sortedKeys.joinToString("&") { key ->
                "$key=${json.get(key)}"
            }

            // 签名计算
            val signature = sortedData + SECRET_KEY
            val sha256 = MessageDigest.getInstance("SHA-256")
            // %02x gives two lowercase hex digits per byte, so the 32-byte digest always becomes a
            // 64-character header.
            val signHex = sha256.digest(signature.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }

            // 添加请求头
            original.newBuilder()
                .header("X-Signature", signHex)
                .build()
        } else {
            original
        }
        chain.proceed(newRequest)
    }

    /**
     * Application interceptors run in the order added, so logging sees each request before
     * X-Signature is attached.
     */
    private val client = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .addInterceptor(signatureInterceptor)
        .build()

    private val retrofit = Retrofit.Builder()
        // A run on this machine points the app at its own server with -Dnewsapp.base_url.
        .baseUrl(System.getProperty("newsapp.base_url", BASE_URL))
        .addConverterFactory(GsonConverterFactory.create())
        .client(client)
        .callbackExecutor(Handler(Looper.getMainLooper())::post)
        .build()

    val apiService: ApiService = retrofit.create(ApiService::class.java)
}
