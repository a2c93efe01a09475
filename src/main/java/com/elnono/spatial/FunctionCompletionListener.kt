/*
 * Adapts a Kotlin function to MediaPlayer's completion callback, passing the finished player
 * straight to it.
 */
package com.elnono.spatial

import android.media.MediaPlayer

internal class FunctionCompletionListener(private val callback: (MediaPlayer) -> Unit) :
    MediaPlayer.OnCompletionListener {
    override fun onCompletion(player: MediaPlayer) {
        callback(player)
    }
}
