// Stand-in for the Fotoapparat camera library: a camera error.
package io.fotoapparat.exception.camera

class CameraException(message: String) : RuntimeException(message)
