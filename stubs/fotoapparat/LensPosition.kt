// Stand-in for the Fotoapparat camera library: lens positions.
package io.fotoapparat.characteristic

sealed class LensPosition {
    object Front : LensPosition()
    object Back : LensPosition()
}
