// Stand-in for the Unity Ads SDK, which no registry here serves: it fetches and shows no ad. It
// logs each call under the tag "UnityAds" and reports each one done at once.
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import android.util.Log

object UnityAds {
    private const val TAG = "UnityAds"
    private var initialized = false

    enum class UnityAdsInitializationError
    enum class UnityAdsLoadError
    enum class UnityAdsShowError
    enum class UnityAdsShowCompletionState { COMPLETED }

    fun initialize(context: Context, gameId: String, testMode: Boolean, listener: IUnityAdsInitializationListener) {
        Log.i(TAG, "initialize $gameId testMode=$testMode")
        initialized = true
        listener.onInitializationComplete()
    }

    fun isInitialized(): Boolean = initialized

    fun load(placementId: String, listener: IUnityAdsLoadListener) {
        Log.i(TAG, "load $placementId")
        listener.onUnityAdsAdLoaded(placementId)
    }

    fun show(activity: Activity, placementId: String, listener: IUnityAdsShowListener) {
        Log.i(TAG, "show $placementId")
        listener.onUnityAdsShowStart(placementId)
        listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED)
    }
}
