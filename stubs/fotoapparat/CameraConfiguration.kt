// Stand-in for the Fotoapparat camera library: the selectors a camera is configured with.
package io.fotoapparat.configuration

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution

/** A preview frame, as a frame processor receives it. */
class Frame

data class CameraConfiguration(
    val flashMode: Iterable<Flash>.() -> Flash?,
    val focusMode: Iterable<FocusMode>.() -> FocusMode?,
    val previewFpsRange: Iterable<FpsRange>.() -> FpsRange?,
    val previewResolution: Iterable<Resolution>.() -> Resolution?,
    val frameProcessor: ((Frame) -> Unit)? = null
)
