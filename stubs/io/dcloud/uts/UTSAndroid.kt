// Stand-in for the uni-app x UTS runtime's Android bridge: only the members this project calls.
package io.dcloud.uts

import android.app.Activity

object UTSAndroid {
    @Volatile
    private var currentActivity: Activity? = null

    /** The host's current activity, or null if the host has not set one. */
    @JvmStatic
    fun getUniActivity(): Activity? {
        return currentActivity
    }

    /** Called by the host when its current activity changes. */
    @JvmStatic
    fun setUniActivity(activity: Activity?) {
        currentActivity = activity
    }
}
