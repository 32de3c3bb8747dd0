package co.quarofen.scannerapp.utils

import android.app.Activity
import android.content.Context

/**
 * Stand-in for the ad service: the app initialises, loads and shows ads through it as it would, and no
 * ad is served.
 */
object AdManager {
    fun initialize(context: Context) {}

    fun load(activity: Activity) {}

    fun showAd(activity: Activity) {}
}
