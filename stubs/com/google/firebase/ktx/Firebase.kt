/*
 * Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx.Firebase): the receiver of
 * the analytics and crashlytics extensions. This build collects nothing.
 */
package com.google.firebase.ktx

object Firebase
