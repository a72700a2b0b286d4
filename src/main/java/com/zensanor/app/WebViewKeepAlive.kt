package com.zensanor.app

import android.content.Context
import android.view.View
import android.webkit.WebView

/**
 * WebView, который не приостанавливает сам себя.
 *
 * Переопределение onWindowVisibilityChanged → принудительно VISIBLE не даёт
 * WebView включить авто-паузу, когда окно уходит в фон.
 */
class WebViewKeepAlive(context: Context) : WebView(context) {

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(View.VISIBLE)
    }
}
