/*
 * Exposes a shared function value that releases any MediaPlayer handed to it, matching the
 * callback type FunctionCompletionListener takes.
 */
package com.elnono.spatial

import android.media.MediaPlayer

internal object PlayerReleaser {
    val instance: (MediaPlayer) -> Unit = PlayerReleaser::releasePlayer

    @JvmStatic
    private fun releasePlayer(player: MediaPlayer) {
        player.release()
    }
}
