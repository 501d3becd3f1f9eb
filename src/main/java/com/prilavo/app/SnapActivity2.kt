/*
 * Lets the user photograph an expression with the back camera or pick an image from the gallery,
 * posts it as a base64 JPEG inside a JSON body to a remote LaTeX recognition endpoint, and shows
 * the returned LaTeX in an editable field. Work starts in a button listener or in
 * onActivityResult, moves to a background thread for the blocking HTTP call, and returns to the UI
 * thread to fill the field, hide the loader and set shouldSolve. The text is then passed by Intent
 * extras to SolveActivity through the sticky switch, or to DrawActivity. The camera is built in
 * onCreate and started and stopped with the lifecycle only while camera permission is held, and a
 * snap-count check at the end of onCreate may open the purchase screen.
 */
package com.prilavo.app

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.beust.klaxon.Klaxon
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.ybq.android.spinkit.SpinKitView

import io.fotoapparat.Fotoapparat
import io.fotoapparat.log.fileLogger
import io.fotoapparat.log.logcat
import io.fotoapparat.log.loggers
import io.fotoapparat.parameter.ScaleType
import io.fotoapparat.result.transformer.scaled
import io.fotoapparat.selector.back
import io.fotoapparat.view.CameraView
import io.ghyeok.stickyswitch.widget.StickySwitch

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * Holds the view references, permission flags and recognition state for one screen; every lateinit
 * view is looked up in onCreate, so none may be touched before it runs.
 */
class SnapActivity2 : AppCompatActivity() {

    lateinit var cameraView: CameraView
    private lateinit var fotoapparat: Fotoapparat
    lateinit var capture_btn: ImageView
    lateinit var open_gallery_btn: ImageView
    lateinit var snapped_value_txt: EditText
    lateinit var loaderCardView: CardView
    lateinit var snapped_image: ImageView
    lateinit var sticky_switch: StickySwitch
    lateinit var draw_btn: ImageView

    /**
     * Set to true only when a recognition call returns normally, which includes the error text
     * that sendToMathpix returns; it is never reset in this class.
     */
    var shouldSolve = false
    /**
     * Last URI from a successful pick, stored in onActivityResult.
     */
    var selectedPhotoUri: Uri? = null

    private val permissionsDelegate = PermissionsDelegate(this)
    /**
     * Read in onCreate and only ever changed to true, in onRequestPermissionsResult; it decides
     * whether the camera is started and stopped.
     */
    private var permissionsGranted = false
    private var galleryGranted = false

    lateinit var spin_kit: SpinKitView
    /**
     * Sent to both SolveActivity and DrawActivity; nothing in this class reassigns it.
     */
    var typeOfSolution: String = "stepbystep"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_snap2)

        loaderCardView = findViewById(R.id.loaderCardView)
        spin_kit = findViewById(R.id.spin_kit)
        snapped_value_txt = findViewById(R.id.snapped_value_txt)

        cameraView = findViewById(R.id.camera_view)
        // Permissions are read before the camera is built, so the preview is shown at once only if
        // access was already allowed; otherwise the request result makes it visible later.
        permissionsGranted = permissionsDelegate.hasCameraPermission()
        galleryGranted = permissionsDelegate.hasGalleryPermission()

        if (permissionsGranted) {
            cameraView.visibility = View.VISIBLE
        } else {
            permissionsDelegate.requestCameraPermission()
        }

        if (!galleryGranted) {
            permissionsDelegate.requestGalleryPermission()
        }

        snapped_image = findViewById(R.id.snapped_image)

        sticky_switch = findViewById(R.id.sticky_switch)
        // A click before any recognition has returned does nothing, because shouldSolve is still
        // false.
        sticky_switch.setOnClickListener {
            if (shouldSolve) {
                openSolve()
            }
        }

        capture_btn = findViewById(R.id.capture_btn)
        capture_btn.setOnClickListener {
            loaderCardView.visibility = View.VISIBLE
            spin_kit.visibility = View.VISIBLE
            // fotoapparat is assigned later in onCreate; the lambda reads it only on a click,
            // after onCreate has finished, so the lateinit is set by then.
            val photoResult = fotoapparat
                .autoFocus()
                .takePicture()

            // The full-size JPEG goes to photos/photo.jpg in app-specific external storage, and
            // every capture uses the same file name.
            photoResult
                .saveToFile(File( getExternalFilesDir("photos"), "photo.jpg"))

            // The upload bitmap is scaled by 0.25 per side, so a 4000x3000 capture becomes
            // 1000x750.
            photoResult
                .toBitmap(scaled(scaleFactor = 0.25f))
                .whenAvailable { photo ->

                    if (photo != null) {
                        Log.i("Fotoapparat Example", "New photo captured. Bitmap length: ${photo.bitmap.byteCount}")

                        // The reported rotation is negated to turn the image upright: a photo
                        // reported at 90 degrees is rotated by -90.
                        val rot = -photo.rotationDegrees.toFloat()
                        val rotatedPhoto = photo.bitmap.rotate(rot)

                        snapped_image.setImageBitmap(rotatedPhoto)

                        // The HTTP call blocks and Android rejects network work on the UI thread,
                        // so it runs here, and views are touched only inside runOnUiThread.
                        Thread {
                            try {
                                val recognised = sendToMathpix(rotatedPhoto)
                                runOnUiThread {
                                    snapped_value_txt.setText(recognised)
                                    shouldSolve = true

                                    loaderCardView.visibility = View.GONE
                                    spin_kit.visibility = View.GONE

                                    Log.d("xxx", recognised)
                                }
                            } catch (exception: Exception) {
                                exception.printStackTrace()
                                runOnUiThread {
                                    snapped_value_txt.setText("Error: ${exception.message}")
                                    loaderCardView.visibility = View.GONE
                                    spin_kit.visibility = View.GONE
                                }
                            }

                        }.start()

                    } else {
                        Log.e("Fotoapparat Example", "Couldn't capture photo.")
                    }
                }
        }

        // Uses the back lens with a centre-cropped preview in cameraView and logs to both logcat
        // and a file; it must exist before onStart or onRequestPermissionsResult calls start().
        fotoapparat = Fotoapparat (
            context = this,
            view = cameraView,            // view which will draw the camera preview
            scaleType = ScaleType.CenterCrop,    // (optional) we want the preview to fill the view
            lensPosition = back(),      // (optional) we want back camera
            logger = loggers(           // (optional) we want to log camera events in 2 places at once
                logcat(),               // ... in logcat
                fileLogger(this)        // ... and to file
            ),
            cameraErrorCallback = { }   // camera errors are ignored
        )

        open_gallery_btn = findViewById(R.id.open_gallery_btn)
        open_gallery_btn.setOnClickListener {
            // Without gallery permission a click only asks for it again; the picker's result
            // arrives in onActivityResult.
            if (galleryGranted) {
                ImagePicker.with(this)
                    .crop()                    //Crop image(Optional)
                    .start()
            } else {
                permissionsDelegate.requestGalleryPermission()
            }
        }

        draw_btn = findViewById(R.id.draw_btn)
        draw_btn.setOnClickListener {
            var drawActivity = Intent(this, DrawActivity::class.java)
            // Passes the field's Editable as a CharSequence extra, while openSolve passes a String
            // made with toString().
            drawActivity.putExtra("equationToSolve", snapped_value_txt.text)
            drawActivity.putExtra("typeOfSolution", typeOfSolution)
            startActivity(drawActivity)
        }

        // The snap count is stored as a string under numberOfSnaps and defaults to 0. At 25 or
        // more, any subscribed value other than Yes opens the purchase screen. toInt throws if the
        // stored text is not a number.
        var sp: SharedPreferences = getSharedPreferences("snaps", MODE_PRIVATE)
        val number_of_snaps: String = sp.getString("numberOfSnaps", "0")!!
        if (number_of_snaps.toInt() >= 25) {
            val subbed: String? = sp.getString("subscribed", "No")
            when (subbed) {
                "Yes" -> {

                }
                else -> {
                    startActivity(Intent(this, PurchasesActivity::class.java))
                }
            }
        }

    }

    /**
     * Builds a new bitmap through Matrix.postRotate; createBitmap sizes the output to the rotated
     * bounds, so 90 or -90 degrees swaps width and height. The default angle is 180.
     */
    fun Bitmap.rotate(degrees: Float = 180f) =
        Bitmap.createBitmap(this, 0, 0, width, height, Matrix().apply { postRotate(degrees) }, false)

    /**
     * Any RESULT_OK is treated as a picked image. The URI's encoded path is used directly as a
     * file path, so a null intent or URI gives a null path and no upload starts.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            loaderCardView.visibility = View.VISIBLE
            spin_kit.visibility = View.VISIBLE

            val fileUri = data?.data
            selectedPhotoUri = fileUri

            snapped_image.setImageURI(fileUri)
            // Hiding the live preview leaves the picked image as the visible content.
            cameraView.visibility = View.GONE

            val path = fileUri?.encodedPath

            path?.let {
                // Follows the same pattern as the camera path. An IOException from reading the
                // file or from the call lands in the catch and is shown as error text.
                Thread {
                    try {
                        val recognised = sendGalleryImageToMathpix(it)

                        runOnUiThread {
                            snapped_value_txt.setText(recognised)

                            shouldSolve = true
                            loaderCardView.visibility = View.GONE
                            spin_kit.visibility = View.GONE
                        }
                        Log.d("xxx", recognised)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        runOnUiThread {
                            snapped_value_txt.setText("Error: ${e.message}")
                            loaderCardView.visibility = View.GONE
                            spin_kit.visibility = View.GONE
                        }
                    }
                }.start()
            }

        } else if (resultCode == ImagePicker.RESULT_ERROR) {
            // ImagePicker supplies its own error message through getError.
            Toast.makeText(this, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
        } else {
            // Every other result code, including a cancelled pick, is reported as a cancellation.
            Toast.makeText(this, "Task Cancelled", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Lives in the companion so it needs no activity instance; it touches no views and must be
     * called off the UI thread.
     */
    companion object {
        /**
         * Compresses the bitmap to a quality-100 JPEG and base64-encodes it without line breaks,
         * so it fits in one JSON string, then posts it as a data URI under src.
         */
        fun sendToMathpix(imageFile: Bitmap) : String {
            var s = "Error: Server connection error"
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to get
            // its own message. These errors come back as text for the result field instead of being thrown.
            return try {
                val baos = ByteArrayOutputStream()
                imageFile.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                val featuredPhotoData =
                    Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)

                // A new client is created for each call, and execute() below blocks until the
                // reply arrives.
                val client = OkHttpClient()

                val mediaType = "application/json".toMediaTypeOrNull()
                // The body is built by string interpolation. NO_WRAP base64 holds only letters,
                // digits, +, / and =, so the value needs no JSON escaping.
                val body = RequestBody.create(mediaType, "{ \"src\" : \"data:image/jpeg;base64,$featuredPhotoData\" }")
                val request = Request.Builder()
                    .url("https://api.mathpix.com/v3/latex")
                    .addHeader("content-type", "application/json")
                    .addHeader("app_id", "YOUR_MATHPIX_APP_ID")
                    .addHeader("app_key", "YOUR_MATHPIX_APP_KEY")
                    .post(body)
                    .build()

                val response = client.newCall(request).execute()

                // peekBody reads at most 900048 bytes; the response is closed once they are read.
                val returnedString = response.peekBody(900048).string()
                response.close()

                Log.d("klx", returnedString)

                println(returnedString)

                // Read the "latex" value of the JSON reply and strip padding; an error reply has no latex, only its "error"
                val reply = Klaxon().parseJsonObject(returnedString.reader())
                // Example: a latex value of x, two spaces, +, two spaces, 1 becomes x+1. If the
                // reply has neither latex nor error, the text reads Error: null.
                var returnedLatex = reply.string("latex")?.replace("  ", "")?.replace("log ", "log") ?: "Error: ${reply.string("error")}"

                s = when {
                    response == null -> {
                        "Error: Server connection error"
                    }
                    response.body == null -> {
                        "Error: Server connection error"
                    }
                    else -> {
                        returnedLatex
                    }
                }

                s
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                // These returns skip s. Exceptions other than IOException, such as a JSON parse
                // failure, still reach the caller's catch in the capture thread.
                return "Error: Image file does not exist"
            } catch (e: IOException) {
                e.printStackTrace()
                return "Error: Server connection error"
            }
        }
    }

    /**
     * Gallery counterpart of sendToMathpix. It encodes the file at filePath, then sends the same
     * request and applies the same LaTeX cleanup. It catches nothing, so file and network
     * IOExceptions reach the thread's catch in onActivityResult.
     */
    @Throws(IOException::class)
    fun sendGalleryImageToMathpix(filePath: String) : String {
        val fileB64 = encoder(filePath)

        val client = OkHttpClient()

        val mediaType = "application/json".toMediaTypeOrNull()
        val body = RequestBody.create(mediaType, "{ \"src\" : \"data:image/jpeg;base64,$fileB64\" }")
        val request = Request.Builder()
            .url("https://api.mathpix.com/v3/latex")
            .addHeader("content-type", "application/json")
            .addHeader("app_id", "YOUR_MATHPIX_APP_ID")
            .addHeader("app_key", "YOUR_MATHPIX_APP_KEY")
            .post(body)
            .build()

        val response = client.newCall(request).execute()

        val returnedString = response.peekBody(900048).string()
        response.close()

        Log.d("klx", returnedString)

        println(returnedString)

        // Read the "latex" value of the JSON reply and strip padding; an error reply has no latex, only its "error"
        val reply = Klaxon().parseJsonObject(returnedString.reader())
        var returnedLatex = reply.string("latex")?.replace("  ", "")?.replace("log ", "log") ?: "Error: ${reply.string("error")}"

        val s = when {
            response == null -> {
                "Error: Server connection error"
            }
            response.body == null -> {
                "Error: Server connection error"
            }
            else -> {
                returnedLatex
            }
        }

        return s
    }

    @Throws(IOException::class)
    fun encoder(filePath: String): String {
        val file = File(filePath)
        val bytes = file.readBytes()
        val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return base64
    }

    /**
     * Starts the preview only if permission is held; otherwise the camera is started in
     * onRequestPermissionsResult.
     */
    override fun onStart() {
        super.onStart()
        if (permissionsGranted) fotoapparat.start()
    }

    override fun onStop() {
        super.onStop()
        // Checks the same flag as onStart, so stop() is called for the camera only under the same
        // permission condition as start().
        if (permissionsGranted) fotoapparat.stop()
    }

    /**
     * Both delegate checks run on every result, because one callback may answer either request. A
     * camera grant starts the preview here, since onStart may already have run while the flag was
     * false.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (permissionsDelegate.resultGranted(requestCode, permissions, grantResults)) {
            permissionsGranted = true
            fotoapparat.start()
            cameraView.visibility = View.VISIBLE
        }

        if (permissionsDelegate.resultGalleryGranted(requestCode, permissions, grantResults)) {
            galleryGranted = true
        }
    }

    /**
     * Sends the field's current text as a String extra to SolveActivity. This includes any edits
     * the user made and any error text.
     */
    fun openSolve(){
        val intent = Intent(this, SolveActivity::class.java)
        val s = snapped_value_txt.text.toString()
        intent.putExtra("equationToSolve", s)
        intent.putExtra("typeOfSolution", typeOfSolution)
        startActivity(intent)
        Log.d("equation:", s)
    }

}
