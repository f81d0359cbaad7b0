/*
 * Stand-in for Firebase Messaging, which can't be had here: it issues a random token once and keeps
 * it. The service's onNewToken does nothing, as in the real one.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val issuedToken = UUID.randomUUID().toString()

    val token: Task<String> get() = Tasks.forResult(issuedToken)

    companion object {
        private val single = FirebaseMessaging()

        @JvmStatic
        fun getInstance() = single
    }
}

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?) = null

    open fun onNewToken(token: String?) = Unit
}
