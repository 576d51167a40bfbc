package com.talvatix.viewer

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Receives the messaging token from the push service and stores it where MainActivity reads it
 * after sign-in (preferences "_", key "fb").
 */
class MessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        getSharedPreferences("_", Context.MODE_PRIVATE).edit().putString("fb", token).apply()
    }
}
