/*
 * Creates the single AppContainer when the process starts, before any activity can read container.
 */
package com.brarinex.app

import android.app.Application
import com.brarinex.app.data.AppContainer

class DramApplication : Application() {
    /**
     * Assigned only in onCreate, so reading it before then throws.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
