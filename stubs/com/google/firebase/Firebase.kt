// Stand-in for the Firebase SDK's entry point (com.google.firebase.Firebase), a client of Google's
// cloud services; its product instances hang off it as extensions.
package com.google.firebase

object Firebase
