/*
 * Defines the two camera setups the app can open, each pairing a lens selector with a Fotoapparat
 * configuration. Both ask for the highest preview frame rate, the largest wide-ratio preview size
 * with a standard-ratio fallback, and flash off. They differ only in focus preference and in the
 * back camera's frame processor.
 */
package com.prilavo.app

import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.characteristic.LensPosition
import io.fotoapparat.selector.autoFocus
import io.fotoapparat.selector.back
import io.fotoapparat.selector.continuousFocusPicture
import io.fotoapparat.selector.off
import io.fotoapparat.selector.firstAvailable
import io.fotoapparat.selector.fixed
import io.fotoapparat.selector.front
import io.fotoapparat.selector.highestFps
import io.fotoapparat.selector.highestResolution
import io.fotoapparat.selector.standardRatio
import io.fotoapparat.selector.wideRatio

/**
 * lensPosition is an extension function that picks one lens from the available ones, and it
 * returns null when none matches.
 */
sealed class Camera(
    val lensPosition: Iterable<LensPosition>.() -> LensPosition?,
    val configuration: CameraConfiguration
) {

    /**
     * Prefers fixed focus and falls back to autofocus only when the front lens does not offer
     * fixed focus.
     */
    object Front : Camera(
        lensPosition = front(),
        configuration = (CameraConfiguration(
            previewFpsRange = highestFps(),
            previewResolution = firstAvailable(
                wideRatio(highestResolution()),
                standardRatio(highestResolution())
            ),
            focusMode = firstAvailable(
                fixed(),
                autoFocus()
            ),
            flashMode = off()
        ))
    )

    /**
     * Prefers continuous picture focus, with autofocus as the fallback.
     */
    object Back : Camera(
        lensPosition = back(),
        configuration = (CameraConfiguration(
            previewFpsRange = highestFps(),
            previewResolution = firstAvailable(
                wideRatio(highestResolution()),
                standardRatio(highestResolution())
            ),
            focusMode = firstAvailable(
                continuousFocusPicture(),
                autoFocus()
            ),
            flashMode = off(),
            // Frames are received but not processed
            frameProcessor = { }
        ))
    )
}
