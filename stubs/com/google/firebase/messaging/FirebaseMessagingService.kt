/*
 * Stand-in for Firebase Cloud Messaging's service: an app's subclass, declared for
 * com.google.firebase.MESSAGING_EVENT, receives each push message through onMessageReceived.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
