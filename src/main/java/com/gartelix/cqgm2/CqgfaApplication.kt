package com.gartelix.cqgm2

import android.app.Application

class CqgfaApplication : Application() {
    companion object {
        /**
         * Null until onCreate runs. Only this class assigns it, so readers guard with ?. or !!.
         */
        var tokenHolder: TokenHolder? = null
            private set
    }

    /** Keeps the latest push token, which MiscBridge hands to the page. */
    class TokenHolder {
        var token: String? = null
            private set

        fun applyToken(token: String) {
            this.token = token
        }
    }

    override fun onCreate() {
        super.onCreate()
        tokenHolder = TokenHolder()
    }
}
