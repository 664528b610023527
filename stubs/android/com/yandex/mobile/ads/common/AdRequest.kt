// Plain stand-in for the Yandex Mobile Ads SDK (ad requests), written for this project.
package com.yandex.mobile.ads.common

/** One ad request for an ad unit. */
class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) {
        fun build(): AdRequest = AdRequest(adUnitId)
    }
}

/** Why an ad could not be loaded. */
class AdRequestError(val description: String) {
    override fun toString(): String = "AdRequestError($description)"
}

/** What an impression reports; the stand-in carries its data as a JSON text. */
class ImpressionData(val rawData: String)
