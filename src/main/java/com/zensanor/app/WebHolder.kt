package com.zensanor.app

import android.webkit.WebView
import java.lang.ref.WeakReference

/** Хранилище слабой ссылки на WebView. */
object WebHolder {
    var ref: WeakReference<WebView>? = null
}
