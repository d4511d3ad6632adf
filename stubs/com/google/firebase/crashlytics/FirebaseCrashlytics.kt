/*
 * Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics): keeps the collection switch
 * and reports nothing.
 */
package com.google.firebase.crashlytics

class FirebaseCrashlytics {
    var collectionEnabled = false
        private set

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    companion object {
        internal val instance = FirebaseCrashlytics()
    }
}
