/*
 * Stand-in for a Firebase Cloud Messaging message: its data and, when it has one, its
 * notification's title and body.
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}
