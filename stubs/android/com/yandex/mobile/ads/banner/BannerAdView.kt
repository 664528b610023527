// Plain stand-in for the Yandex Mobile Ads SDK (inline banners), written for this project.
// The banner is a plain placeholder view: a solid amber box with the word "Ad"; no ad network.
package com.yandex.mobile.ads.banner

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData

/** Banner size in dp; an inline banner fills [width] and is at most [height] tall. */
class BannerAdSize private constructor(val width: Int, val height: Int) {
    companion object {
        fun inlineSize(context: Context, width: Int, height: Int): BannerAdSize = BannerAdSize(width, height)
    }
}

interface BannerAdEventListener {
    fun onAdLoaded()
    fun onAdFailedToLoad(error: AdRequestError)
    fun onAdClicked()
    fun onImpression(impressionData: ImpressionData?)
}

class BannerAdView(context: Context) : FrameLayout(context) {
    private val main = Handler(Looper.getMainLooper())
    private var listener: BannerAdEventListener? = null
    private var adSize: BannerAdSize? = null
    private var loadedUnitId: String? = null
    private var impressionSent = false
    private var destroyed = false

    /** Number of [loadAd] calls; readable by tests. */
    var loadCount: Int = 0
        private set

    private val label = TextView(context).apply {
        text = "Ad"
        textSize = 18f
        setTextColor(Color.rgb(0x21, 0x21, 0x21))
        gravity = Gravity.CENTER
    }

    init {
        setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82))
        contentDescription = "Ad"
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener { if (loadedUnitId != null) listener?.onAdClicked() }
    }

    fun setAdSize(size: BannerAdSize) {
        adSize = size
        minimumHeight = (size.height * resources.displayMetrics.density).toInt()
    }

    fun setBannerAdEventListener(listener: BannerAdEventListener?) {
        this.listener = listener
    }

    /** Succeeds for any non-blank ad unit id; a blank one fails with an [AdRequestError]. */
    fun loadAd(request: AdRequest) {
        loadCount++
        main.post {
            if (destroyed) return@post
            if (request.adUnitId.isBlank()) {
                listener?.onAdFailedToLoad(AdRequestError("Ad unit id is blank"))
            } else {
                loadedUnitId = request.adUnitId
                label.text = "Ad · ${request.adUnitId}"
                listener?.onAdLoaded()
                if (isAttachedToWindow) sendImpression()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loadedUnitId != null) sendImpression()
    }

    private fun sendImpression() {
        if (impressionSent || destroyed) return
        impressionSent = true
        listener?.onImpression(ImpressionData("""{"adUnitId":"$loadedUnitId"}"""))
    }

    fun destroy() {
        destroyed = true
        listener = null
        main.removeCallbacksAndMessages(null)
    }
}
