// Stand-in for the maker's ad service (not served by any registry): an interstitial only logs its
// placement; a rewarded ad counts as watched and runs the reward callback at once.
package com.pelsanex.framework.ads

import android.app.Activity
import android.util.Log

object AdsHelper {
    private const val TAG = "AdsHelper"

    fun showInterstitial(activity: Activity, placement: String) {
        Log.i(TAG, "interstitial $placement")
    }

    fun showRewardedAd(activity: Activity, onRewarded: () -> Unit) {
        Log.i(TAG, "rewarded ad watched")
        onRewarded()
    }
}
