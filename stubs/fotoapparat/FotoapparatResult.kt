// Stand-in for the Fotoapparat camera library: a taken picture and its transformations.
package io.fotoapparat.result

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import io.fotoapparat.parameter.Resolution
import java.io.File

class BitmapPhoto(val bitmap: Bitmap, val rotationDegrees: Int)

/** Hands its value to the callback on the main thread, as the camera's results arrive there. */
class PendingResult<T>(private val value: T) {
    fun whenAvailable(callback: (T) -> Unit) {
        Handler(Looper.getMainLooper()).post { callback(value) }
    }
}

class PhotoResult(private val bitmap: Bitmap, private val rotationDegrees: Int) {
    fun saveToFile(file: File): PendingResult<Unit> {
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return PendingResult(Unit)
    }

    fun toBitmap(sizeTransformer: (Resolution) -> Resolution = { it }): PendingResult<BitmapPhoto?> {
        val size = sizeTransformer(Resolution(bitmap.width, bitmap.height))
        return PendingResult(BitmapPhoto(Bitmap.createScaledBitmap(bitmap, size.width, size.height, true), rotationDegrees))
    }
}
