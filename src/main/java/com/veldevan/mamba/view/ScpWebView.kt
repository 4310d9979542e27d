/*
 * Wraps a WebView that initialize must configure before loadUrl is called, because loadUrl uses
 * the helper that initialize creates. With shouldLoadResources set, a finished page that loaded no
 * sub-resource is reloaded after one second, up to ten times per loadUrl call. After that the
 * listener gets both onPageFinished and onDocumentFailed. Resource URLs that carry a page
 * parameter of 10 or more report onDocumentEndReached. Other client events go straight to the
 * listener.
 */
package com.veldevan.mamba.view

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class ScpWebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs) {
    private var listener: Listener? = null
    private var documentLastPageLoaded = false
    private lateinit var resourceLoadingHelper: ResourceLoadingHelper

    private class ResourceLoadingHelper(var shouldLoadResources: Boolean = false) {
        var someResourceLoaded = false
        private val maxTries = 10
        private var tryCounter = 0

        val shouldTryAgain: Boolean
            get() = shouldLoadResources && !someResourceLoaded

        /**
         * Reading this property uses up a try: reads one through ten return true, while the
         * counter goes 0 to 9, and the eleventh returns false.
         */
        val canTryAgain: Boolean
            get() = tryCounter++ < maxTries

        /**
         * Only the try counter is cleared. someResourceLoaded keeps its value.
         */
        fun reset() {
            tryCounter = 0
        }
    }

    /**
     * Resetting here gives each newly loaded URL a fresh set of ten reload tries.
     */
    override fun loadUrl(url: String) {
        resourceLoadingHelper.reset()
        // PDFs are shown through Google's document viewer
        super.loadUrl(if (url.endsWith(".pdf")) "https://docs.google.com/gview?embedded=true&url=${Uri.encode(url)}" else url)
    }

    fun initialize(fitToScreen: Boolean, clearCache: Boolean, shouldLoadResources: Boolean = false, listener: Listener) {
        this.listener = listener
        this.resourceLoadingHelper = ResourceLoadingHelper(shouldLoadResources)

        if (clearCache) {
            clearCache(true)
        }

        settings.apply {
            javaScriptEnabled = true
            if (fitToScreen) {
                loadWithOverviewMode = true
                useWideViewPort = true
            }
        }

        // The callbacks use the non-null listener parameter, while onResourcesLoaded uses the
        // nullable field.
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                listener.onPageStarted(url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Reload while no sub-resource has been loaded, up to the retry limit
                if (resourceLoadingHelper.shouldTryAgain) {
                    if (resourceLoadingHelper.canTryAgain) {
                        // The reload ends in onPageFinished again, which repeats this check and
                        // forms the retry loop.
                        handler.postDelayed(reloadRunnable, 1000)
                    } else {
                        listener.onPageFinished(url)
                        listener.onDocumentFailed()
                    }
                } else {
                    listener.onPageFinished(url)
                }
            }

            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)
                // The view's own URL is the main document, so only other URLs count as
                // sub-resources.
                if (url != this@ScpWebView.url) {
                    resourceLoadingHelper.someResourceLoaded = true
                }
                onResourcesLoaded(url)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                super.onReceivedError(view, request, error)
                listener.onReceivedError(request, error)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A true result from the listener takes over the navigation. Otherwise the default
                // client decides.
                return listener.shouldOverrideUrlLoading(url) || super.shouldOverrideUrlLoading(view, url)
            }
        }
    }

    /**
     * A single instance lets onDetachedFromWindow remove a pending reload.
     */
    private val reloadRunnable = object : Runnable {
        override fun run() {
            reload()
        }
    }

    override fun onOverScrolled(scrollX: Int, scrollY: Int, clampedX: Boolean, clampedY: Boolean) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
    }

    private fun onResourcesLoaded(url: String) {
        // For a resource URL ending in "&page=12", the text after the last marker is "12". It is
        // all digits and at least 10, so the end is reported, while "&page=3" is not.
        if (url.contains("google") && url.contains("&page=")) {
            val page = url.split("&page=").last()
            if (TextUtils.isDigitsOnly(page) && Integer.parseInt(page) >= 10) {
                documentLastPageLoaded = true
                listener?.onDocumentEndReached()
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // This drops a reload still queued from onPageFinished, so it won't run after the view
        // leaves the window.
        handler.removeCallbacks(reloadRunnable)
    }

    /**
     * Every method has a default body, so implementers override only what they need, and
     * shouldOverrideUrlLoading defaults to false.
     */
    interface Listener {
        fun onPageStarted(url: String) { }
        fun onPageFinished(url: String) { }
        fun onDocumentFailed() { }
        fun onDocumentEndReached() { }
        fun onReceivedError(request: WebResourceRequest, error: WebResourceError) { }
        fun shouldOverrideUrlLoading(url: String?): Boolean {
            return false
        }
    }
}
