/*
 * Silences other apps' audio by taking exclusive transient audio focus and lets it continue by
 * giving that focus back. On Android O and later it uses the AudioFocusRequest API, and on older
 * versions it uses the stream-based calls. resume abandons exactly what stop requested, because
 * both use the same lazily built request, or a null listener on older versions.
 */
package com.tallerel.intercom.common.services.musicManager

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.annotation.RequiresApi

class MusicManager(val context: Context) : MusicManagerIO {

    private val audioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    /**
     * Null below API 26, where the legacy calls are used instead; one shared instance is needed
     * because abandoning matches the request that was granted.
     */
    private val focusRequest by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createFocusRequest()
        } else null
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createFocusRequest() : AudioFocusRequest {
        // Exclusive transient gain asks other players to pause rather than duck; no listener is
        // attached, so later focus changes are not reported here.
        return AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()
    }

    override fun stop() {
        // Request audio focus...
        if (!audioManager.isMusicActive) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O...
            focusRequest?.let { focusRequest ->
                audioManager.requestAudioFocus(focusRequest)
            }
        } else {
            // Legacy android...
            audioManager.requestAudioFocus(
                null,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
            )
        }
    }

    /**
     * Runs without checking whether stop took focus; on older versions the null listener matches
     * the null one used in the legacy request.
     */
    override fun resume() {
        // Abandon audio focus...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O...
            focusRequest?.let { focusRequest ->
                audioManager.abandonAudioFocusRequest(focusRequest)
            }
        } else {
            // Legacy android...
            audioManager.abandonAudioFocus(null)
        }
    }

}
