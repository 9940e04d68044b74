/*
 * Keeps the running Application in instance; reading it before onCreate throws.
 */
package com.pelsanex.framework.app

import android.app.Application

open class PelsaNexApplication : Application() {

    companion object {
        lateinit var instance: PelsaNexApplication
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }
}
