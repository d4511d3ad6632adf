/*
 * Stand-in for Firebase Analytics (com.google.firebase.analytics): keeps the collection switch
 * and collects nothing.
 */
package com.google.firebase.analytics


class FirebaseAnalytics {
    var collectionEnabled = false
        private set

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    companion object {
        internal val instance = FirebaseAnalytics()
    }
}
