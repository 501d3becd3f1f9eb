// Stand-in for the Fotoapparat camera library: the selectors a camera is configured with.
package io.fotoapparat.configuration

import io.fotoapparat.parameter.Flash
import io.fotoapparat.parameter.FocusMode
import io.fotoapparat.parameter.FpsRange
import io.fotoapparat.parameter.Resolution

class Frame(val size: Resolution, val image: ByteArray, val rotation: Int)

data class CameraConfiguration(
    val flashMode: Iterable<Flash>.() -> Flash? = { firstOrNull() },
    val focusMode: Iterable<FocusMode>.() -> FocusMode? = { firstOrNull() },
    val previewFpsRange: Iterable<FpsRange>.() -> FpsRange? = { firstOrNull() },
    val previewResolution: Iterable<Resolution>.() -> Resolution? = { firstOrNull() },
    val frameProcessor: ((Frame) -> Unit)? = null
)
