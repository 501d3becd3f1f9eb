// Stand-in for the Fotoapparat camera library: the view of its preview.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/** Shows the stand-in camera's frame while the camera is started. */
class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs)
