/*
 * Throws IllegalStateException unless called on the Android main looper's thread.
 */
package com.draratix.android.sdk.assert_

import android.os.Looper

class ThreadAssert {
    fun runningOnMainThread() {
        check(Looper.getMainLooper().isCurrentThread) { "Must be called on the main thread" }
    }
}
