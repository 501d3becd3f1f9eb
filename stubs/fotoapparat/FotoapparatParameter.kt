// Stand-in for the Fotoapparat camera library: camera parameters.
package io.fotoapparat.parameter

data class Resolution(val width: Int, val height: Int)

data class FpsRange(val min: Int, val max: Int)

sealed class ScaleType {
    object CenterCrop : ScaleType()
}

sealed class FocusMode {
    object Fixed : FocusMode()
    object Auto : FocusMode()
    object ContinuousFocusPicture : FocusMode()
}

/**
 * The real Flash also offers On, Auto, Torch.
 */
sealed class Flash {
    object Off : Flash()
}
