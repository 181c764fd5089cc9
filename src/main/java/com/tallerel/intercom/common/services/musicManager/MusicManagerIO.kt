/*
 * Pauses other audio with stop and lets it continue with resume.
 */
package com.tallerel.intercom.common.services.musicManager

interface MusicManagerIO {

    fun stop()
    fun resume()

}
