/*
 * The shared failure callback for sign-in tasks, which writes the message and the exception's
 * stack trace under the GDRIVE tag.
 */
package com.elnono.spatial.geopackages

import android.util.Log
import com.google.android.gms.tasks.OnFailureListener

/** Logs a failed Google sign-in.  */
internal object SignInFailureListener : OnFailureListener {
   override fun onFailure(e: Exception) {
      Log.e(
         "GDRIVE",
         "Unable to sign in.", e
      )
   }
}
