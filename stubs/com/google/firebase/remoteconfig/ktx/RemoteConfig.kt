// Stand-in for firebase-config's ktx accessor Firebase.remoteConfig: Firebase Remote Config's server
// can't be had here (see FirebaseRemoteConfig.java); Firebase itself comes from firebase-common.
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()
