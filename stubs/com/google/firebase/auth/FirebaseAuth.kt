// Stand-in for Firebase Authentication (a sign-in service, not served by the registries here): no
// user is signed in unless a test sets currentUser.
package com.google.firebase.auth

class FirebaseUser(val uid: String, val displayName: String?)

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
