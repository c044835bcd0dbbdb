/*
 * Keeps a static handle to the running Application, set in onCreate, plus an in-memory offline
 * flag.
 */
package com.car.news

import android.app.Application

class MyApplication : Application() {
    companion object {
        lateinit var instance: MyApplication
    }
    var offlineMode: Boolean = false
    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
