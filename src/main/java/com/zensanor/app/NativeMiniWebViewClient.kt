package com.zensanor.app

import android.webkit.WebViewClient

/** Простой клиент мини-WebView без собственных обработчиков. */
class NativeMiniWebViewClient : WebViewClient()
