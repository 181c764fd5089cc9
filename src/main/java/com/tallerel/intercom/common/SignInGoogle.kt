/*
 * Builds and holds one Google sign-in client that requests an ID token, the email and the basic
 * profile, and signs that client out on request. initialize must run before logout, because the
 * client is lateinit and reading it earlier throws.
 */
package com.tallerel.intercom.common

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

/**
 * Gets Google signIn client
 */
object SignInGoogle {

    /** Google Client for Credentials Services */
    lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Initialize client
     */
    fun initialize(context: Context) {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        // Request a token for your server.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .requestProfile()
            .build()

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(context, gso)
    }

    /**
     * Logout from google
     */
    fun logout() {
        // The Task returned by signOut is not observed, so logout returns before sign-out has
        // finished.
        googleSignInClient.signOut()
    }

}
