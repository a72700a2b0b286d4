/*
 * Base activity whose base context is swapped for the TvScale.wrap result before onCreate runs.
 */
package com.zensanor.app

import android.app.Activity
import android.content.Context

/**
 * Базовая активити большого экрана: оборачивает базовый Context в TvScale.
 */
open class TvActivity : Activity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(TvScale.wrap(newBase))
    }
}
